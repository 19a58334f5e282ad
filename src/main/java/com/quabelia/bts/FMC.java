package com.quabelia.bts;

public class FMC extends XCVR {
    /**
     * FMC  constructor.
     */
    public FMC(BTS bts) {
        super(bts);

        btsTabType = Constants.TabType.FMC;
        btsImageType = Constants.ImageType.FMC;
        // One x16 NRZ link on a single port.
        channelNumber = 16;
        bitWidth = 64;
        xcvrType = XCVR_TYPE.F_TILE_NRZ;
        // Reverses the order inside each group of four channels, as the QSFPDD classes do.
        channelMap = new int[] {3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12};
        // One row of four values (vod, preTap1, preTap2, postTap1) per channel.
        bestPmaList = new int[channelNumber][];
        for (int i = 0; i < channelNumber; i++) {
            bestPmaList[i] = new int[] {19, 11, 0, 0};
        }
        useBestPma = true;
        // Every path list is filled in the same order, so list index i refers to test instance i.
        for (int i = 0; i < channelNumber; i++) {
            dataGeneratorPathNameArray.add(String.format("fmc_xcvr_test_%d|xcvr_test_system_0|data_pattern_generator_0", i));
            dataCheckerPathNameArray.add(String.format("fmc_xcvr_test_%d|xcvr_test_system_0|data_pattern_checker_0", i));
            freqCounterPathNameArray.add(String.format("fmc_xcvr_test_%d|freq_counter_0", i));
            xcvrConduitPathNameArray.add(String.format("fmc_xcvr_test_%d|xcvr_conduit_ctrl_0", i));
            reconfigPathNameArray.add(String.format("fmc_xcvr_test_%d|directphy_f_0", i));
            channelTypeArray.add("F-Tile FGT");
        }
        // Only the port 0 radio button is read; this class has one port.
        setPortSelected(btsView.radioButtonPort0.isSelected());
    }

}
