package com.quabelia.msg;

/**
 * Fan parameters exchanged through the SRT mailbox: low and high temperature thresholds in °C
 * and three further bytes that travel with them unchanged. In the mailbox a FanPara is these five
 * bytes in constructor order.
 */
public class FanPara {
    /** Bytes of one FanPara in the mailbox. */
    public static final int SIZE = 5;

    private final byte lowThreshold;
    private final byte highThreshold;
    private final byte para2;
    private final byte para3;
    private final byte para4;

    public FanPara(byte low, byte high, byte para2, byte para3, byte para4) {
        this.lowThreshold = low;
        this.highThreshold = high;
        this.para2 = para2;
        this.para3 = para3;
        this.para4 = para4;
    }

    public byte getLowThreshold() {
        return lowThreshold;
    }

    public byte getHighThreshold() {
        return highThreshold;
    }

    /**
     * @return the five bytes in mailbox order
     */
    public byte[] toBytes() {
        return new byte[] {lowThreshold, highThreshold, para2, para3, para4};
    }
}
