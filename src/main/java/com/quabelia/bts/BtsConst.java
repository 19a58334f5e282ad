package com.quabelia.bts;

/**
 * All fields are compile-time constants, so Java copies their values into classes that use them,
 * and those classes must be recompiled when a value here changes.
 */
public class BtsConst {
  // Regex should be used for FPGA name to find match.
  public static final String FPGA_NAME_REGEX = ".*034B.*|AGI.*"; // 034B for ES, AGI for Production
  // RO core info addr and register
  public static final int SYS_INFO_ADDR           = 0x300840;
  public static final int FPGA_CORE_TEMP          = 0x20;
  // Avalon Address should be used for i2c Master
  public static final int AVALON_I2C_ADDR         = 0x300040;    // For Rdimm and Temp I2C
  public static final int AVALON_I2C_ADDR_THERMAL = 0x300080;    // For Shen1, Shen2, PD1, PD2, PD3 and PD4
  // User Flash Memory Address from region 0x000000 ~ 0x01FFFF
  public static final int PROD_INFO_ADDR        = 0;
  // Production ID for BTS board
  public static final int PRODUCTION_ID_ES      = 0x0000443F;   // ES production id
  public static final int PRODUCTION_ID_ES2     = 0x00013B97;   // ES2 production id
  public static final int PRODUCTION_ID_ES3     = 0x00012728;   // ES3 production id
  public static final int PRODUCTION_ID_PRD     = 0x00005E81;   // Production production id
  /**
   * PRD2 has the same value as PRD, so a switch cannot list both as case labels, and a comparison
   * cannot tell the two batches apart.
   */
  public static final int PRODUCTION_ID_PRD2    = 0x00005E81;   // should be same as PRD if from same batch while there could be new batch.
  // Board ID: AGI8
  public static final int BOARD_ID = 0x41474938;

  // Product Image Data Field name
  public static final int IMAGE_TYPE_CONFIG     = 0x4750494F;   // GPIO
  public static final int IMAGE_TYPE_QSFPDD     = 0x204E525A;   // " NRZ"
  public static final int IMAGE_TYPE_QSFPDDP    = 0x50414D34;   // PAM4
  public static final int IMAGE_TYPE_RAM0       = 0x434F4D30;   // COM0
  public static final int IMAGE_TYPE_RAM1       = 0x434F4D31;   // COM1
  public static final int IMAGE_TYPE_RAM2_DIMS  = 0x44494D53;   // DIMS
  public static final int IMAGE_TYPE_RAM2_DIDM  = 0x44494D44;   // DIMD
  public static final int IMAGE_TYPE_RAM2_DIM3  = 0x44494D33;   // DIM3
  public static final int IMAGE_TYPE_RAM3_DIMS  = 0x44494D54;   // DIMT

  public static final int MEM_TEST_MODE_SINGLE_RW   = 0x00000002;
  public static final int MEM_TEST_MODE_INFINITE_RW = 0x00000003;

  public static final int MEM_TEST_PATTERN_PRBS     = 0x00000000;
  public static final int MEM_TEST_PATTERN_CONST    = 0x00000001;
  public static final int MEM_TEST_PATTERN_ALL0     = 0x00000002;
  public static final int MEM_TEST_PATTERN_ALL1     = 0x00000003;

  /**
   * ImageType repeats these seconds as literals, so a change here does not reach the enum progress
   * times.
   */
  public static final int FPGA_CONFIG_TIME = 25;   // FPGA ~25s to configure itself
  public static final int QSPI_PROGRAM_TIME = 270;  // 4:30 Minutes to erase QSPI.

  // PMBus commands
  public final static int CMD_READ_VIN  = 0x88;
  public final static int CMD_READ_IIN  = 0x89;
  public final static int CMD_READ_VOUT = 0x8B;
  public final static int CMD_READ_IOUT = 0x8C;

  // Image name and the time will be used to progress bar and so on.
  public static enum ImageType {
    CONFIG  ("bts_config.sof",     25),
    QSFPDD  ("bts_qsfpdd.sof",     25),
    QSFPDDP ("bts_qsfpddp.sof",    25),
    RAM0    ("bts_comp0.sof",      25),
    RAM1    ("bts_comp1.sof",      25),
    RAM2    ("bts_rdimm.sof",      25),
    RAM3    ("bts_rdimm1.sof",      25),   // 1 MAX10 for 3 ports
    DUMMY   ("bts_dummy.sof",     25),   // Dummy SOF File for FPGA Image checker.
    /**
     * MAX has progressTime 0, so code that scales progress by this time must handle zero.
     */
    MAX     ("max5.pof",            0),   // MAX update should not include in FPGA Image updater,
    QSPI    ("qspi/asx4.cdf",     270),   // MAX uses jtag_cable as default while FPGA updates use synth_cable.
    /**
     * UNKNOWN has an empty imageName and a progressTime of 0.
     */
    UNKNOWN (         "",           0)
    ;
    public final String imageName;
    public final int progressTime;

    private ImageType(String name, int time) {
      this.imageName = name;
      this.progressTime = time;
    }
  }

  // Tab identities
  public static enum TabType {
    HOME(0),
    SYSINFO(1),
    GPIO(2) ,
    /**
     * QSFPDD, QSFPDDP and FMC share index 3, so mapping an index back to a constant cannot tell
     * these three apart.
     */
    QSFPDD(3),
    QSFPDDP(3),
    FMC(3),
    RAM(4)
    ,
    FACTORY(5)
    ;
    public final int index;
    private TabType(int idx) {
      this.index = idx;
    }
  }
}
