package com.quabelia.bts;

import java.io.IOException;

import com.quabelia.bts.Constants.ImageType;

/**
 * Identifies the running FPGA image, either from product-info words read through a master service
 * or from the loaded design name.
 */
public class DesignDetection {
	/** Declare related parameters */
	protected BTS bts;
	private final ClientApp clientApp;

	public DesignDetection(BTS bts) {
		this.bts = bts;
		this.clientApp = bts.clientApp;
	}

	// Detection for production ES.

	public ImageType readFpgaImageType()
	{
		try {
			QUARTUS.myLogger.info("[DesignDetection->readFpgaImageType]: Claim FPGA master service to read design type.");
			int product = 0;
			int board = 0;
			int image = 0;
			int product_id = Constants.PRODUCTION_ID_ES;
			// Masters are tried in this order, and the first whose word 0 equals the production ID
			// wins.
			String[] masterNames = new String[] { "phy_0", "phy_2", "phy_3", "phy_17" };

			for (int tryCnt = 0; tryCnt < masterNames.length; tryCnt++)
			{
				String path = masterNames[tryCnt];
				MasterService productInfoService = new MasterService(clientApp, SysConService.DeviceType.FPGA,
						bts.fpgaIndex, path, 0, 16, SysConService.AccessMode.READONLY);
				// Four words from offset 0: [0] product ID, [1] board ID, [2] image type.
				int productionInfoArray[];
				// An IOException from any master ends the search in the catch below; later masters
				// are not tried. The service is closed either way.
				try {
					productionInfoArray = productInfoService.masterReadWords(Constants.PROD_INFO_ADDR, 4);
				} finally {
					productInfoService.closeService();
				}

				if (productionInfoArray[0] == product_id) {
					product = productionInfoArray[0];
					board = productionInfoArray[1];
					image = productionInfoArray[2];
					break;
				}
			}

			// If no master matched, product is still 0, and the message shows 0x00000000.
			if (product != product_id) {
				bts.setMsgShow(
						String.format("The production ID 0x%08x of this SOF is not matched with this BTS GUI. Expected production ID is 0x%08x.", product, product_id));
				return ImageType.UNKNOWN;
			}

			if (board != Constants.BOARD_ID) {
				bts.setMsgShow(
						String.format("The board ID 0x%08x of this SOF is not matched with this BTS GUI. Expected board ID is 0x%08x.", board, Constants.BOARD_ID));
				return ImageType.UNKNOWN;
			}

			switch (image) {

			case Constants.IMAGE_TYPE_CONFIG:
				return ImageType.CONFIG;
			case Constants.IMAGE_TYPE_FMC:
				return ImageType.FMC;
			case Constants.IMAGE_TYPE_RDIMM:
				return ImageType.RDIMM;
			case Constants.IMAGE_TYPE_QSFPDD800:
				return ImageType.QSFPDD800;
			case Constants.IMAGE_TYPE_QSFPDDN:
				return ImageType.QSFPDDN;
			case Constants.IMAGE_TYPE_QSFPDDP:
				return ImageType.QSFPDDP;
			case Constants.IMAGE_TYPE_COMP:
				return ImageType.COMP;
			case Constants.IMAGE_TYPE_COMPLP:
				return ImageType.COMPLP;
			case Constants.IMAGE_TYPE_HBM2_TOP:
				return ImageType.HBM2TOP;
			case Constants.IMAGE_TYPE_HBM2_BOTTOM:
				return ImageType.HBM2BOTTOM;
			default:
				bts.setMsgShow(String.format("This FPGA design image is incompatible with this BTS GUI.\r\n"
						+ "The SOF ID read from this sof is 0x%08x.\r\n"
						+ "Please select compatible FPGA design from Configure option in the menu bar.\r\n", image));
				return ImageType.UNKNOWN;
			}

		} catch (IOException ex) {
			bts.setMsgShow("Failed to read production information from this SOF in the FPGA.\r\n"
					+ "Please select compatible FPGA design from Configure option in the menu bar.\r\n"
					+ "If you still meet this issue, please try to restart the BTS GUI.");
			QUARTUS.myLogger.severe("This FPGA design image is incompatible with this BTS GUI.");
			QUARTUS.myLogger.severe(ex.toString());
			return ImageType.UNKNOWN;
		}
	}


	/**
	 * It will just check if there is a design running in the FPGA and which version the design is, but will not parse
	 * the actual design info. For actually parsing the FPGA design info, please use readFpgaImageType() defined above.
	 */

	public ImageType getFpgaImageType() {
		// Get all running design names from FPGA

		clientApp.refreshConnections();
		// The first FPGA whose design name matches an image name wins; null or empty names are
		// skipped.
		for (DeviceInfo deviceInfo : clientApp.getMainBoardInfo().getFpgaInfoArray()) {
			DeviceGetDesign design = new DeviceGetDesign(clientApp);
			String designName = design.getDesignName(deviceInfo.getServicePath());

			if (designName == null || designName.isEmpty()) {
				continue;
			}

			for (ImageType imageType : ImageType.values()) {
				// For example, "/designs/bts_fmc.sof" maps to FMC.
				if (designName.equals(String.format("/designs/%s", imageType.imageName))) {
					return imageType;
				}
			}
		}
		bts.setMsgShow("This FPGA design image is incompatible with this BTS GUI.\r\n"
				+ "Please select compatible FPGA design from Configure option in the menu bar.\r\n");
		QUARTUS.myLogger.severe("This FPGA design image is incompatible with this BTS GUI.\r\n");

		return ImageType.UNKNOWN;
	}

	// Load the image for the chip version and link it to the first FPGA
	public boolean loadLinkDesign(ImageType imageType) {
		// UNKNOWN loads nothing and still reports success.
		boolean ret = true;
		if (!imageType.equals(ImageType.UNKNOWN)) {
			String chipFolder =  BTS.chipVersion;
			// For example, chip version "ES" with FMC gives "image/ES/bts_fmc.sof".
			String fileName = String.format("image/%s/%s", chipFolder, imageType.imageName);
			// Load design
			DesignLoader loader = new DesignLoader(clientApp, fileName);
			String design = loader.loadDesign();
			// Link design
			DesignLink link = new DesignLink(clientApp, design,
					clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getServicePath());
			ret = link.linkDesign();
		}

		return ret;
	}
}
