# Stand-in: the traffic programs of the hydra_hbm2bottom test engine (16 drivers, bottom stack; burst length
# at most 128, at most 65536 iterations a command). main.py turns a program named here into
# register files; "Generate" in the memory tab inserts its tut_bts_prog block below.
from hydra_main import MemAxi4DriverProgramsBase, wait_writes, wait_reads


class MemAxi4DriverPrograms(MemAxi4DriverProgramsBase):
   def __init__(self):
      super().__init__(drivers=16, max_bl=128, max_iters=65536)
      # Basic tutorials
      #######
      self.tut_wr_rd = self.write_read()
