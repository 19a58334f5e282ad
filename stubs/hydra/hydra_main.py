# Stand-in for the traffic-program generator of the memory test engine (hydra/<design>/hydra_sw/
# main.py links here). Run from the working directory as
#   main.py --ipdir=hydra/<design>/ip/ed_synth --prog=<name>
# it reads the design's hydra_sw/traffic_patterns.py, takes the program <name> (a list built with
# gencmd, wait_writes and wait_reads) and writes it for every driver of the design as
# bin/driver<k>/csr/program.txt, lines "0x<offset> 0x<value>" (offsets from the driver's base):
#   0x100            number of commands
#   0x1000 + 16*i    command i: op (1 write, 2 read, 3 wait for writes, 4 wait for reads)
#                    | resume << 3 | pattern << 4 | (burst length - 1) << 8
#   0x1004 + 16*i    iterations
#   0x1008 + 16*i    start address, low word
#   0x100C + 16*i    start address, high word
# Errors (unknown program, bad argument, missing folder) go to stderr with exit code 1.
import argparse
import importlib.util
import os
import sys

PATTERNS = ["random", "prbs7", "prbs15", "prbs31"]
OPS = {"wr": 1, "rd": 2, "wait_writes": 3, "wait_reads": 4}


def wait_writes():
    return {"op": "wait_writes"}


def wait_reads():
    return {"op": "wait_reads"}


class MemAxi4DriverProgramsBase:
    """Holds the design's limits; gencmd checks a command against them."""

    def __init__(self, drivers, max_bl, max_iters):
        self.drivers = drivers
        self.max_bl = max_bl
        self.max_iters = max_iters

    def gencmd(self, cmd, iters, bl, data, addr_range, resume=False):
        if cmd not in ("wr", "rd"):
            raise ValueError("unknown command %r" % cmd)
        if not 1 <= bl <= self.max_bl:
            raise ValueError("burst length %d outside 1..%d" % (bl, self.max_bl))
        if not 1 <= iters <= self.max_iters:
            raise ValueError("iters %d outside 1..%d" % (iters, self.max_iters))
        if data not in PATTERNS:
            raise ValueError("unknown data pattern %r" % data)
        if not 0 <= addr_range[0] < addr_range[1]:
            raise ValueError("bad address range (0x%x, 0x%x)" % tuple(addr_range))
        return [{"op": cmd, "iters": iters, "bl": bl, "data": data,
                 "addr": addr_range[0], "resume": resume}]

    def write_read(self, data="random"):
        """Writes the design's largest block from address 0, then reads it back."""
        span = (0, self.max_iters * self.max_bl * 32 - 1)
        return [*self.gencmd("wr", self.max_iters, self.max_bl, data, span), wait_writes(),
                *self.gencmd("rd", self.max_iters, self.max_bl, data, span), wait_reads()]


def registers(program):
    lines = ["0x100 0x%x" % len(program)]
    for i, c in enumerate(program):
        word = OPS[c["op"]]
        if "iters" in c:
            word |= (1 if c["resume"] else 0) << 3
            word |= PATTERNS.index(c["data"]) << 4 | (c["bl"] - 1) << 8
        base = 0x1000 + 16 * i
        lines.append("0x%x 0x%x" % (base, word))
        lines.append("0x%x 0x%x" % (base + 4, c.get("iters", 0)))
        lines.append("0x%x 0x%x" % (base + 8, c.get("addr", 0) & 0xFFFFFFFF))
        lines.append("0x%x 0x%x" % (base + 12, c.get("addr", 0) >> 32))
    return lines


def main():
    args = argparse.ArgumentParser()
    args.add_argument("--ipdir", required=True)
    args.add_argument("--prog", required=True)
    opts = args.parse_args()
    if not os.path.isdir(opts.ipdir):
        sys.exit("error: IP folder %s not found" % opts.ipdir)
    script = os.path.join(opts.ipdir, "..", "..", "hydra_sw", "traffic_patterns.py")
    spec = importlib.util.spec_from_file_location("traffic_patterns", script)
    patterns = importlib.util.module_from_spec(spec)
    try:
        spec.loader.exec_module(patterns)
        progs = patterns.MemAxi4DriverPrograms()
    except (OSError, SyntaxError, ValueError) as ex:
        sys.exit("error: %s: %s" % (script, ex))
    program = getattr(progs, opts.prog, None)
    if not isinstance(program, list) or not program:
        sys.exit("error: no program %r in %s" % (opts.prog, script))
    lines = registers(program)
    for k in range(progs.drivers):
        csr = os.path.join("bin", "driver%d" % k, "csr")
        os.makedirs(csr, exist_ok=True)
        with open(os.path.join(csr, "program.txt"), "w") as f:
            f.write("\n".join(lines) + "\n")
    print("%s: %d commands for %d driver(s) written to bin/" % (opts.prog, len(program), progs.drivers))


if __name__ == "__main__":
    main()
