package com.quabelia.bts.clk;

import com.quabelia.i2c.I2CCont;

import java.util.ArrayList;

/**
 * Si5395 jitter attenuator on I2C: 12 outputs in the order OUT0A, OUT0 to OUT9, OUT9A (register
 * slots 0 to 11), with the shared Si539x register access.
 */
public class Si5395 extends Si539x {

    public Si5395(I2CCont i2c, int addr) {
        super(i2c, addr, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
    }

    public void readSi5395() {
        readDevice();
    }

    /** Writes the frequencies (MHz, one per output, 0.0 = Unused) and latches the N dividers. */
    public void setCLKs(ArrayList<Double> mhz) {
        writeCLKs(mhz, true);
    }
}
