# Stand-in: the traffic programs of the hydra_comp test engine (one driver; burst length
# at most 1, at most 2048 iterations a command). main.py turns a program named here into
# register files; "Generate" in the memory tab inserts its tut_bts_prog block below.
from hydra_main import MemAxi4DriverProgramsBase, wait_writes, wait_reads


class MemAxi4DriverPrograms(MemAxi4DriverProgramsBase):
   def __init__(self):
      super().__init__(drivers=1, max_bl=1, max_iters=2048)
      # Basic tutorials
      #######
      self.tut_wr_rd = self.write_read()
