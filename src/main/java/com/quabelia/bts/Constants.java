/*
 * Shared constants for device-name patterns, register base addresses, identifiers compared with
 * words read from a running FPGA design, and timing values. Two enums map each tab to a position
 * and each image to a file name and progress duration.
 */
package com.quabelia.bts;

public class Constants {
	public static final String FPGA_NAME_REGEX = ".*FP82.*|.*AGM.*";
	public static final String FPGA_NAME_KEY = "phy_0/master";
	public static final String CPLD_NAME_REGEX = ".*VT.*";
	public static final String CPLD_NAME_KEY = "VT";
	public static final int SYS_INFO_ADDR = 0;
	/**
	 * The I2C and SPI base addresses are spaced 0x40 apart: 128 here equals 0x80, followed by
	 * 0xC0, 0x100, 0x140, 0x180 and 0x1C0.
	 */
	public static final int AVALON_I2C_PWR_ADDR = 128;
	public static final int AVALON_I2C_PWR2_ADDR = 0xC0;
	public static final int AVALON_I2C_MODULE_ADDR = 0x140;
	public static final int AVALON_I2C_RDIMM_ADDR = 0x1C0;
	public static final int AVALON_I2C_CLK_ADDR = 0x100;
	public static final int AVALON_SPI_CLK_ADDR = 0x180;
	public static final int SI5332_CTRL_ADDR = 20;
	public static final int PROD_INFO_ADDR = 0;
	public static final int PRODUCTION_ID_ES = 69899; // 0x0001110B
	/**
	 * DesignDetection.readFpgaImageType compares the second and third words of the product-info
	 * block with BOARD_ID and with these IMAGE_TYPE values; an image word that matches none of
	 * them yields UNKNOWN.
	 */
	public static final int BOARD_ID = 1095191896;
	public static final int IMAGE_TYPE_CONFIG = 1196443983;
	public static final int IMAGE_TYPE_FMC = 1179468587;
	public static final int IMAGE_TYPE_QSFPDD800 = 1346456930;
	public static final int IMAGE_TYPE_QSFPDDN = 1314019937;
	public static final int IMAGE_TYPE_QSFPDDP = 1346456929;
	public static final int IMAGE_TYPE_RDIMM = 1145328180;
	public static final int IMAGE_TYPE_COMP = 1145328181;
	public static final int IMAGE_TYPE_COMPLP = 1280332341;
	public static final int IMAGE_TYPE_HBM2_BOTTOM = 1212304706;
	public static final int IMAGE_TYPE_HBM2_TOP = 1212304724;
	public static final int MEM_TEST_MODE_SINGLE_RW = 0;
	public static final int MEM_TEST_MODE_INFINITE_RW = 1;
	public static final int FPGA_CONFIG_TIME = 40;
	public static final int QSPI_PROGRAM_TIME = 270;

	public static final int CMD_READ_VIN = 0x88;
	public static final int CMD_READ_IIN = 0x89;
	public static final int CMD_READ_VOUT = 0x8B;
	public static final int CMD_READ_IOUT = 0x8C;

	/**
	 * FMC and the three QSFPDD variants all carry index 3, so they resolve to the same tab
	 * position and their index alone cannot tell them apart.
	 */
	public enum TabType {
		HOME(0),
		SYSINFO(1),
		GPIO(2),
		FMC(3),
		QSFPDD800(3),
		QSFPDDN(3),
		QSFPDDP(3),
		RAM(4),
		HBM2(5),
		QSFPINFO(6),
		FACTORY(7);

		public final int index;

		TabType(int idx) {
			index = idx;
		}
	}

	/**
	 * Each image pairs a file name with a progress duration; getFpgaImageType matches the name as
	 * /designs/<name>, and loadLinkDesign loads it from image/<chip version>/. CPLD and UNKNOWN
	 * both carry a duration of 0.
	 */
	public enum ImageType {
		CONFIG("bts_config.sof", FPGA_CONFIG_TIME),
		FMC("bts_fmc.sof", FPGA_CONFIG_TIME),
		QSFPDD800("bts_qsfpdd800.sof", FPGA_CONFIG_TIME),
		QSFPDDN("bts_qsfpddn.sof", FPGA_CONFIG_TIME),
		QSFPDDP("bts_qsfpddp.sof", FPGA_CONFIG_TIME),
		RDIMM("bts_dimm.sof", FPGA_CONFIG_TIME),
		COMP("bts_comp.sof", FPGA_CONFIG_TIME),
		COMPLP("bts_complp.sof", FPGA_CONFIG_TIME),
		HBM2TOP("bts_hbm2_top.sof", FPGA_CONFIG_TIME),
		HBM2BOTTOM("bts_hbm2_bottom.sof", FPGA_CONFIG_TIME),
		CPLD("max10.pof", 0),
		QSPI("qspi/asx4.cdf", QSPI_PROGRAM_TIME),
		UNKNOWN("", 0);

		public final String imageName;
		public final int progressTime;

		private ImageType(String imageName, int progressTime){
			this.imageName = imageName;
			this.progressTime = progressTime;
		}
	}
}
