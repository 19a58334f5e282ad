package com.quabelia.bts.clk;

import com.quabelia.i2c.I2CCont;

import java.util.ArrayList;

/**
 * Si5392 jitter attenuator on I2C: 2 outputs, OUT0 and OUT1, which use register slots 3 and 4 of
 * the 12-output map (configuration 0x0112/0x0117, R divider 0x0250/0x0253), with the shared
 * Si539x register access.
 */
public class Si5392 extends Si539x {

    public Si5392(I2CCont i2c, int addr) {
        super(i2c, addr, new int[]{3, 4});
    }

    public void readSi5392() {
        readDevice();
    }

    /** Writes the frequencies (MHz, one per output, 0.0 = Unused) and latches the N dividers. */
    public void setCLKs(ArrayList<Double> mhz) {
        writeCLKs(mhz, true);
    }
}
