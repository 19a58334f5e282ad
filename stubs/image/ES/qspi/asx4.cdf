# stand-in image: chain description file that writes the QSPI flash (flash content only;
# it changes no running seeds)
