/*
 * Sets up the XCVR base for an eight-channel F-tile PAM4 FHT test at 256-bit width. The
 * constructor fixes the tab and image type, the channel order and a stored PMA row per channel. It
 * then adds one set of design path names per channel and finally applies the port-0 radio button
 * state.
 */
package com.quabelia.bts;

public class QSFPDD800 extends XCVR {
    /**
     * QSFPDD800  constructor.
     */
    public QSFPDD800(BTS bts) {
        // Runs first because the code below uses btsView and the path lists that the superclass
        // provides.
        super(bts);

        btsTabType = Constants.TabType.QSFPDD800;
        btsImageType = Constants.ImageType.QSFPDD800;
        channelNumber = 8;
        bitWidth = 256;
        xcvrType = XCVR_TYPE.F_TILE_PAM4_FHT;
        // Reverses channel order within each group of four, e.g. entry 1 is 2 and entry 5 is 6.
        channelMap = new int[] {3, 2, 1, 0, 7, 6, 5, 4};
        bestPmaList = new int[][] {
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0},
            {44, 56,  0, 60, 56, 0, 0, 0}};
        useBestPma = true;
        // Lists are appended in channel order, so index i of each list is channel i's instance
        // only when the lists start empty.
        for (int i = 0; i < channelNumber; i++) {
            xcvrConduitPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_conduit_ctrl_0", i));
            reconfigPathNameArray.add(String.format("ftile_xcvr_test_%d|directphy_f_0", i));
            dataCheckerPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_test_system_0|prbs_pattern_checker_0", i));
            dataGeneratorPathNameArray.add(String.format("ftile_xcvr_test_%d|xcvr_test_system_0|prbs_pattern_generator_0", i));
            freqCounterPathNameArray.add(String.format("ftile_xcvr_test_%d|freq_counter_0", i));
            channelTypeArray.add("F-TILE FHT");
        }
        // Called after every list is filled.
        setPortSelected(btsView.radioButtonPort0.isSelected());
    }

}
