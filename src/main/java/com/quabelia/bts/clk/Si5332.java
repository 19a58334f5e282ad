package com.quabelia.bts.clk;

import com.quabelia.bts.QUARTUS;
import com.quabelia.i2c.I2CCont;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Si5332 (8-output package) clock generator on I2C; 8-bit register addresses, no pages.
 * Fvco = Fxtal / P_VAL (0x75) * M, M from IDPA (0x67). A divider value is stored as
 * INTG + RES / DEN = value * 128 (15-bit little-endian fields). Five integer dividers HSDIV0-4
 * (bank A 0x2B + 2k, bank B 0x2C + 2k) and two fractional dividers ID0 (banks 0x36/0x42) and ID1
 * (0x4E/0x5A) divide Fvco; 0x35 selects bank B per divider (bits 0-4 HSDIV, 6-7 ID). Output mux
 * OMUXg (0x25 + g, bits 6:4: 0-4 HSDIVk, 5 ID0, 6 ID1, 7 reference per bits 1:0) feeds output
 * group g; each output divides by OUTn_DIV (1-63) and is enabled by its OE bit (0xB6/0xB7).
 * Output n uses register slot SLOT[n] (configuration at 0x7A + 5 * slot). Frequencies in MHz.
 * An I2C read failure is logged and leaves the cached values as they were.
 */
public class Si5332 {

    public Si5332(I2CCont i2c, int addr) {
        this.i2c = i2c;
        this.addr = addr;
    }

    public void readSi5332() {
        try {
            int p = Math.max(1, rd(0x75) & 0x1F);
            double vco = XTAL_MHZ / p * div(0x67);
            int sel = rd(DIV_SEL);
            double[] src = new double[8];
            for (int k = 0; k < 5; k++) {
                int h = rd(0x2B + 2 * k + ((sel >> k) & 1));
                src[k] = h == 0 ? 0 : vco / h;
            }
            for (int k = 0; k < 2; k++) {
                double n = div(ID_BASE[k][(sel >> (6 + k)) & 1]);
                src[5 + k] = n == 0 ? 0 : vco / n;
            }
            int[] mux = new int[6];
            for (int g = 0; g < 6; g++) {
                mux[g] = rd(0x25 + g);
            }
            int oe = rd(0xB6) | rd(0xB7) << 8;
            double[] clk = new double[OUT_NUM];
            for (int i = 0; i < OUT_NUM; i++) {
                int m = mux[GROUP[i]];
                int s1 = (m >> 4) & 7;
                int s0 = m & 3;
                src[7] = s0 == 0 ? XTAL_MHZ : s0 == 1 ? XTAL_MHZ / p : 0; // CLKIN_2/3 unknown
                int d = rd(outReg(i) + 1) & 0x3F;
                clk[i] = d == 0 ? 0 : src[s1] / d;
            }
            fvco = vco;
            srcFreq = src;
            divSel = sel;
            omux = mux;
            oeBits = oe;
            outClk = clk;
        } catch (Si539x.I2CFail ex) {
            fail(ex);
        }
    }

    public double getFvco() {
        return fvco;
    }

    public boolean isOutEnabled(int out) {
        return ((oeBits >> SLOT[out]) & 1) != 0;
    }

    public double getCLK(int out) {
        return outClk[out];
    }

    /** A flagged output is left alone by setCLKs2. */
    public void setSkipFlag(int out, boolean skip) {
        skipFlag[out] = skip;
    }

    public void setOUTEnable(int out, boolean en) {
        try {
            int reg = 0xB6 + SLOT[out] / 8;
            int bit = 1 << (SLOT[out] % 8);
            int v = rd(reg);
            wr(reg, en ? (v | bit) : (v & ~bit));
            oeBits = en ? (oeBits | 1 << SLOT[out]) : (oeBits & ~(1 << SLOT[out]));
        } catch (Si539x.I2CFail ex) {
            fail(ex);
        }
    }

    /**
     * Writes the eight frequencies (MHz) except for outputs flagged to skip or asking for 0, keeping
     * Fvco. A mux group whose outputs are all written gets a source frequency that each of them
     * divides to (an HSDIV if Fvco divides to it, else an ID); a group with a skipped output keeps
     * its source and only its output dividers change. Dividers are written to the inactive bank,
     * which is then selected. If a group finds no free divider, nothing is written.
     */
    public void setCLKs2(ArrayList<Double> mhz) {
        if (fvco <= 0) {
            QUARTUS.myLogger.severe(String.format("0x%02X: Fvco unknown, frequencies not set.", addr));
            return;
        }
        double[] src = srcFreq.clone();
        boolean[] taken = new boolean[7];
        boolean[] plan = new boolean[6];
        for (int g = 0; g < 6; g++) {
            boolean any = false;
            boolean skipped = false;
            for (int i = 0; i < OUT_NUM; i++) {
                if (GROUP[i] == g) {
                    any |= !skipFlag[i] && mhz.get(i) > 0;
                    skipped |= skipFlag[i];
                }
            }
            plan[g] = any && !skipped;
            int s1 = (omux[g] >> 4) & 7;
            if (!plan[g] && s1 < 7) {
                taken[s1] = true; // source still in use
            }
        }
        int sel = divSel;
        int[] mux = omux.clone();
        boolean[] fresh = new boolean[7];
        for (int g = 0; g < 6; g++) {
            if (plan[g]) {
                int s = pickSource(g, mhz, src, taken);
                if (s < 0) {
                    QUARTUS.myLogger.severe(String.format("0x%02X: no divider for output group %d, nothing written.", addr, g));
                    return;
                }
                fresh[s] |= !taken[s];
                taken[s] = true;
                mux[g] = (mux[g] & 0x03) | s << 4;
            }
        }
        try {
            for (int s = 0; s < 7; s++) {
                if (fresh[s]) {
                    sel = writeSource(s, fvco / src[s], sel);
                }
            }
            wr(DIV_SEL, sel);
            for (int g = 0; g < 6; g++) {
                wr(0x25 + g, mux[g]);
            }
            for (int i = 0; i < OUT_NUM; i++) {
                int s1 = (mux[GROUP[i]] >> 4) & 7;
                double f = mhz.get(i);
                if (skipFlag[i] || f <= 0 || s1 == 7) {
                    continue;
                }
                long d = Math.round(src[s1] / f);
                if (d < 1 || d > 63 || Math.abs(src[s1] / d - f) > 1e-9 * f) {
                    QUARTUS.myLogger.severe(String.format("0x%02X: OUT%d %.6f MHz cannot be made.", addr, i, f));
                    continue;
                }
                int reg = outReg(i) + 1;
                wr(reg, (rd(reg) & ~0x3F) | (int) d);
            }
        } catch (Si539x.I2CFail ex) {
            fail(ex);
        }
    }

    public boolean parseRegMapFile(File file) {
        return Si539x.writeRegMap(file, addr, this::wr);
    }

    /**
     * Chooses the source for group g: the lowest frequency (at most SRC_MAX) that every requested
     * output of the group divides by 1-63, preferring a source already at that frequency, then a
     * free HSDIV with an integer ratio, then a free ID. Sets src[] for a new source; -1 if none.
     */
    private int pickSource(int g, List<Double> mhz, double[] src, boolean[] taken) {
        double fMax = 0;
        for (int i = 0; i < OUT_NUM; i++) {
            if (GROUP[i] == g) {
                fMax = Math.max(fMax, mhz.get(i));
            }
        }
        int idFree = -1;
        double idFreq = 0;
        for (int d = 1; d <= 63 && fMax * d <= SRC_MAX; d++) {
            double s = fMax * d;
            if (!dividesAll(g, mhz, s)) {
                continue;
            }
            for (int k = 0; k < 7; k++) {
                if (taken[k] && near(src[k], s)) {
                    return k;
                }
            }
            double h = fvco / s;
            for (int k = 0; k < 5; k++) {
                if (!taken[k] && near(h, Math.rint(h)) && h <= 255) {
                    src[k] = fvco / Math.rint(h);
                    return k;
                }
            }
            for (int k = 5; k < 7 && idFree < 0; k++) {
                if (!taken[k]) {
                    idFree = k;
                    idFreq = s;
                }
            }
        }
        if (idFree >= 0) {
            src[idFree] = idFreq;
        }
        return idFree;
    }

    private boolean dividesAll(int g, List<Double> mhz, double s) {
        for (int i = 0; i < OUT_NUM; i++) {
            double f = mhz.get(i);
            if (GROUP[i] == g && f > 0 && !near(s / f, Math.rint(s / f))) {
                return false;
            }
        }
        return true;
    }

    /** Writes divider value n of source s into its inactive bank; returns 0x35 with that bank selected. */
    private int writeSource(int s, double n, int sel) {
        int bit = s < 5 ? s : s + 1;
        int bank = ((sel >> bit) & 1) ^ 1;
        if (s < 5) {
            wr(0x2B + 2 * s + bank, (int) Math.round(n));
        } else {
            int base = ID_BASE[s - 5][bank];
            double x = n * 128;
            long intg = (long) Math.floor(x);
            long[] pq = ratio(x - intg, 0x7FFF);
            if (pq[0] == pq[1]) {
                intg++;
                pq = new long[]{0, 1};
            }
            wr16(base, intg);
            wr16(base + 2, pq[0]);
            wr16(base + 4, pq[1]);
        }
        return sel ^ (1 << bit);
    }

    /** Best fraction p/q (q <= maxDen) for 0 <= x < 1, by continued fractions. */
    private static long[] ratio(double x, long maxDen) {
        long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
        double r = x;
        for (int k = 0; k < 64; k++) {
            long a = (long) Math.floor(r);
            long p2 = a * p1 + p0, q2 = a * q1 + q0;
            if (q2 > maxDen) {
                break;
            }
            p0 = p1;
            q0 = q1;
            p1 = p2;
            q1 = q2;
            if (r - a < 1e-12) {
                break;
            }
            r = 1 / (r - a);
        }
        return new long[]{p1, q1};
    }

    /** Divider value (INTG + RES / DEN) / 128 of the fields at base. */
    private double div(int base) {
        int intg = rd16(base);
        int res = rd16(base + 2);
        int den = rd16(base + 4);
        return (intg + (den == 0 ? 0 : (double) res / den)) / 128;
    }

    private int rd16(int reg) {
        return (rd(reg) | rd(reg + 1) << 8) & 0x7FFF;
    }

    private void wr16(int reg, long val) {
        wr(reg, (int) val);
        wr(reg + 1, (int) (val >> 8) & 0x7F);
    }

    private int rd(int reg) {
        int v = i2c.readReg8(addr, reg);
        if (v < 0) {
            throw new Si539x.I2CFail(reg);
        }
        return v & 0xFF;
    }

    private void wr(int reg, int val) {
        i2c.writeReg8(addr, reg & 0xFF, val & 0xFF);
    }

    private static int outReg(int out) {
        return 0x7A + 5 * SLOT[out];
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) <= 1e-9 * Math.abs(b);
    }

    private void fail(Si539x.I2CFail ex) {
        QUARTUS.myLogger.severe(String.format("0x%02X: I2C read of register 0x%02X failed.", addr, ex.reg));
    }

    private static final int OUT_NUM = 8;
    /** Register slot of each output of the 8-output package. */
    private static final int[] SLOT = {0, 1, 3, 4, 6, 7, 9, 10};
    /** Output mux group of each output. */
    private static final int[] GROUP = {0, 1, 2, 2, 3, 3, 4, 5};
    private static final int[][] ID_BASE = {{0x36, 0x42}, {0x4E, 0x5A}};
    private static final int DIV_SEL = 0x35;
    /** Board crystal on XA/XB. */
    private static final double XTAL_MHZ = 50.0;
    /** Highest divider output frequency planned. */
    private static final double SRC_MAX = 334.0;

    private final I2CCont i2c;
    private final int addr;
    private final boolean[] skipFlag = new boolean[OUT_NUM];
    private double fvco;
    private double[] srcFreq = new double[8];
    private int divSel;
    private int[] omux = new int[6];
    private int oeBits;
    private double[] outClk = new double[OUT_NUM];
}
