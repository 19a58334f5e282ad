/*
 * Sets up the XCVR base for an eight-channel F-tile PAM4 FGT test at 128-bit width on port 0 or
 * port 1. It fixes the tab and image type, the channel order and a stored PMA row per channel. It
 * then adds data-pattern, frequency, conduit and reconfiguration paths for each channel and
 * applies the chosen port's radio button state.
 */
package com.quabelia.bts;

public class QSFPDDP extends XCVR {
    /**
     * QSFPDDP  constructor.
     */
    public QSFPDDP(BTS bts, int port) {
        super(bts);

        btsTabType = Constants.TabType.QSFPDDP;
        btsImageType = Constants.ImageType.QSFPDDP;
        channelNumber = 8;
        bitWidth = 128;
        xcvrType = XCVR_TYPE.F_TILE_PAM4_FGT;
        // Reverses channel order within each group of four, e.g. entry 4 is 7.
        channelMap = new int[] {3, 2, 1, 0, 7, 6, 5, 4};
        bestPmaList = new int[][] {
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0},
                {19, 11,  0,  0}};
        useBestPma = true;
        // Any port value other than 0 is handled as port 1, both for the instance numbers and for
        // the radio button read below.
        for (int i = 0; i < channelNumber; i++) {
            // port 1 uses test instances 8..15
            int j = (port == 0) ? i:(i + 8);
            dataGeneratorPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_test_system_0|data_pattern_generator_0", j));
            dataCheckerPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_test_system_0|data_pattern_checker_0", j));
            freqCounterPathNameArray.add(String.format("ftile_xcvr_test_%d|freq_counter_0", j));
            xcvrConduitPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_conduit_ctrl_0", j));
            reconfigPathNameArray.add(String.format("ftile_xcvr_test_%d|directphy_f_0", j));
            channelTypeArray.add("F-Tile FGT");
        }
        // Called after every per-channel list is filled.
        setPortSelected(port==0?btsView.radioButtonPort0.isSelected():btsView.radioButtonPort1.isSelected());
    }

}
