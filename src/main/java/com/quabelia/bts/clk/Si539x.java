package com.quabelia.bts.clk;

import com.quabelia.bts.QUARTUS;
import com.quabelia.i2c.I2CCont;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Register code shared by the Si5391, Si5392 and Si5395, which use one paged register layout.
 * The page register is 0x01 on every page; a 16-bit register address is page (high byte) and
 * offset (low byte). Output slots follow the 12-output map: slot s has its configuration byte at
 * 0x0103 + 5s (bit0 PDN, bit1 OE, bit2 RDIV_FORCE2), its N-divider select at 0x0106 + 5s (bits 2:0)
 * and its R divider at 0x0247 + 3s (24 bits, divide = 2 * (R_REG + 1)).
 * Fvco = Fxtal / 2^PXAXB * M_NUM / M_DEN (0x0206, 0x0235, 0x023B); output = Fvco / N / R with
 * Nk = NUM / DEN at 0x0302 + 11k and 0x0308 + 11k. All frequencies are in MHz.
 * An I2C read failure is logged and leaves the cached values as they were.
 */
abstract class Si539x {

    public enum OutMode {
        Enabled,
        Disabled,
        Unused,
    }

    /** One output of a clock plan. */
    public class OutMap {
        public OutMode mode;
        public double freq;

        public OutMap(OutMode mode, double freq) {
            this.mode = mode;
            this.freq = freq;
        }
    }

    /**
     * @param slots register slot of each output, in output-index order
     */
    protected Si539x(I2CCont i2c, int addr, int[] slots) {
        this.i2c = i2c;
        this.addr = addr;
        this.slots = slots;
        outCfg = new int[slots.length];
        outMux = new int[slots.length];
        outClk = new double[slots.length];
    }

    public int getOutNum() {
        return slots.length;
    }

    public double getFvco() {
        return fvco;
    }

    public double getCLK(int out) {
        return outClk[out];
    }

    /** True if any bit of mask (PDN 0x01, OE 0x02) is set in the output's cached configuration. */
    public boolean isOE_PDN(int out, int mask) {
        return (outCfg[out] & mask) != 0;
    }

    public void setOE_PDN(int out, boolean on, int mask) {
        try {
            int reg = CFG_BASE + 5 * slots[out];
            int cfg = rd(reg);
            cfg = on ? (cfg | mask) : (cfg & ~mask);
            wr(reg, cfg);
            outCfg[out] = cfg;
        } catch (I2CFail ex) {
            fail(ex);
        }
    }

    /** Selects the N divider (0-4) that feeds the output. */
    public void setMux(int out, int val) {
        try {
            int reg = MUX_BASE + 5 * slots[out];
            wr(reg, (rd(reg) & ~0x07) | (val & 0x07));
            outMux[out] = val & 0x07;
        } catch (I2CFail ex) {
            fail(ex);
        }
    }

    /** N divider (0-4) selected for the output at the last read. */
    protected int getMuxCached(int out) {
        return outMux[out];
    }

    /** Reloads the power-up configuration from NVM (hard reset), then reads the device. */
    public void readFromNVM() {
        wr(HARD_RST, 0x02);
        wr(HARD_RST, 0x00);
        page = -1; // the reset sets the page register back to 0
        waitReady();
        readDevice();
    }

    /**
     * Writes a clock-planning tool register map (CSV lines "0x0B24,0xC0"; header, comment and
     * blank lines skipped; "# Delay N msec" comments honoured). Returns false if the file cannot
     * be read or holds no register line.
     */
    public boolean parseRegMapFile(File file) {
        return writeRegMap(file, addr, this::wr);
    }

    /** Reads Fvco, the configuration, mux and frequency of every output into the cache. */
    protected void readDevice() {
        try {
            int px = rd(0x0206) & 0x03;
            long mNum = rdLE(0x0235, 6) & MASK44;
            long mDen = rdLE(0x023B, 4);
            double vco = mDen == 0 ? 0 : XTAL_MHZ / (1 << px) * mNum / mDen;
            int n = slots.length;
            int[] cfg = new int[n];
            int[] mux = new int[n];
            double[] clk = new double[n];
            double[] nDiv = {-1, -1, -1, -1, -1};
            for (int i = 0; i < n; i++) {
                int s = slots[i];
                cfg[i] = rd(CFG_BASE + 5 * s);
                mux[i] = rd(MUX_BASE + 5 * s) & 0x07;
                if ((cfg[i] & PDN) != 0 || mux[i] >= N_NUM) {
                    continue; // powered down: no frequency
                }
                int m = mux[i];
                if (nDiv[m] < 0) {
                    long num = rdLE(N_BASE + 11 * m, 6) & MASK44;
                    long den = rdLE(N_BASE + 11 * m + 6, 4);
                    nDiv[m] = den == 0 ? 0 : (double) num / den;
                }
                long r = (cfg[i] & FORCE2) != 0 ? 2 : 2 * (rdLE(R_BASE + 3 * s, 3) + 1);
                clk[i] = nDiv[m] > 0 ? vco / nDiv[m] / r : 0;
            }
            fvco = vco;
            outCfg = cfg;
            outMux = mux;
            outClk = clk;
        } catch (I2CFail ex) {
            fail(ex);
        }
    }

    /**
     * Plans and writes the N and R dividers for the requested output frequencies (MHz, 0 = leave
     * the output alone), keeping Fvco. Outputs share an N divider when its MultiSynth frequency is
     * an even multiple of theirs; at most five N dividers. update sets each written N divider's
     * update bit so the new value takes effect at once.
     */
    protected void writeCLKs(List<Double> mhz, boolean update) {
        if (fvco <= 0) {
            QUARTUS.myLogger.severe(String.format("0x%02X: Fvco unknown, frequencies not set.", addr));
            return;
        }
        int n = Math.min(mhz.size(), slots.length);
        double[] fms = new double[N_NUM];
        int used = 0;
        int[] nSel = new int[n];
        long[] rDiv = new long[n];
        for (int i = 0; i < n; i++) {
            double f = mhz.get(i);
            nSel[i] = -1;
            if (f <= 0) {
                continue;
            }
            int k = 0;
            while (k < used && !evenMultiple(fms[k], f)) {
                k++;
            }
            if (k == used) {
                if (used == N_NUM) {
                    QUARTUS.myLogger.severe(String.format("0x%02X: more than %d MultiSynth frequencies needed, nothing written.", addr, N_NUM));
                    return;
                }
                fms[used++] = f * 2 * Math.max(1, (long) Math.floor(FMS_TARGET / (2 * f)));
            }
            nSel[i] = k;
            rDiv[i] = Math.round(fms[k] / f);
        }
        try {
            for (int k = 0; k < used; k++) {
                wrLE(N_BASE + 11 * k, Math.round(fvco / fms[k] * N_DEN), 6);
                wrLE(N_BASE + 11 * k + 6, N_DEN, 4);
                if (update) {
                    wr(N_BASE + 11 * k + 10, 0x01);
                }
            }
            for (int i = 0; i < n; i++) {
                if (nSel[i] < 0) {
                    continue;
                }
                int s = slots[i];
                int mr = MUX_BASE + 5 * s;
                wr(mr, (rd(mr) & ~0x07) | nSel[i]);
                int cfg = rd(CFG_BASE + 5 * s);
                wr(CFG_BASE + 5 * s, rDiv[i] == 2 ? (cfg | FORCE2) : (cfg & ~FORCE2));
                wrLE(R_BASE + 3 * s, rDiv[i] / 2 - 1, 3);
            }
        } catch (I2CFail ex) {
            fail(ex);
        }
    }

    /**
     * Writes the register map of file through wr, honouring its delay comments; false if
     * readRegMap gives none. Shared with Si5332.
     */
    static boolean writeRegMap(File file, int addr, BiConsumer<Integer, Integer> wr) {
        List<int[]> regs = readRegMap(file);
        if (regs == null) {
            return false;
        }
        for (int[] r : regs) {
            if (r[0] < 0) {
                sleep(r[1]);
            } else {
                wr.accept(r[0], r[1]);
            }
        }
        QUARTUS.myLogger.info(String.format("0x%02X: register map %s written.", addr, file.getName()));
        return true;
    }

    /**
     * Reads a register-map CSV: {reg, value} per register line, {-1, ms} per delay comment.
     * Returns null (logged) on a read or format error or when no register line is found.
     */
    static List<int[]> readRegMap(File file) {
        List<int[]> regs = new ArrayList<>();
        try {
            boolean any = false;
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                Matcher delay = DELAY.matcher(line);
                if (delay.find()) {
                    regs.add(new int[]{-1, Integer.parseInt(delay.group(1))});
                } else if (line.toLowerCase().startsWith("0x")) {
                    String[] f = line.split(",");
                    regs.add(new int[]{Integer.decode(f[0].trim()), Integer.decode(f[1].trim()) & 0xFF});
                    any = true;
                }
            }
            if (any) {
                return regs;
            }
            QUARTUS.myLogger.severe("No register line in " + file.getName());
        } catch (IOException | RuntimeException ex) {
            QUARTUS.myLogger.severe(file.getName() + ": " + ex.toString());
        }
        return null;
    }

    /** Sleeps at most 10 s; an interrupt ends the sleep and stays flagged. */
    static void sleep(int ms) {
        try {
            Thread.sleep(Math.min(ms, 10000));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Register read; an I2C failure (-1) throws I2CFail. */
    protected int rd(int reg) {
        setPage(reg >> 8);
        int v = i2c.readReg8(addr, reg & 0xFF);
        if (v < 0) {
            throw new I2CFail(reg);
        }
        return v & 0xFF;
    }

    protected void wr(int reg, int val) {
        setPage(reg >> 8);
        i2c.writeReg8(addr, reg & 0xFF, val & 0xFF);
        if ((reg & 0xFF) == PAGE) {
            page = val & 0xFF;
        }
    }

    /** Little-endian multi-byte field: lowest address holds the least significant byte. */
    private long rdLE(int reg, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | rd(reg + i);
        }
        return v;
    }

    private void wrLE(int reg, long val, int len) {
        for (int i = 0; i < len; i++) {
            wr(reg + i, (int) (val >> (8 * i)));
        }
    }

    private void setPage(int p) {
        if (p != page) {
            i2c.writeReg8(addr, PAGE, p);
            page = p;
        }
    }

    /** Waits (at most about 0.5 s) for DEVICE_READY to read 0x0F. */
    private void waitReady() {
        for (int i = 0; i < 50; i++) {
            int v = i2c.readReg8(addr, DEVICE_READY); // present on every page
            if (v == 0x0F) {
                return;
            }
            sleep(10);
        }
        QUARTUS.myLogger.warning(String.format("0x%02X: device not ready after reset.", addr));
    }

    protected void fail(I2CFail ex) {
        QUARTUS.myLogger.severe(String.format("0x%02X: I2C read of register 0x%04X failed.", addr, ex.reg));
    }

    private static boolean evenMultiple(double fms, double f) {
        double r = fms / f;
        long ri = Math.round(r);
        return ri >= 2 && ri % 2 == 0 && Math.abs(r - ri) < 1e-9 * r;
    }

    /** Unchecked signal of a failed register read; caught inside this package. */
    static class I2CFail extends RuntimeException {
        final int reg;

        I2CFail(int reg) {
            super(null, null, false, false);
            this.reg = reg;
        }
    }

    /** Board crystal on XA/XB of the Si539x parts. */
    private static final double XTAL_MHZ = 48.0;
    /** MultiSynth frequency aimed at when a new N divider is planned. */
    private static final double FMS_TARGET = 1000.0;
    private static final long MASK44 = (1L << 44) - 1;
    private static final long N_DEN = 0x80000000L;
    private static final int N_NUM = 5;
    private static final int PAGE = 0x01;
    private static final int HARD_RST = 0x001E;
    private static final int DEVICE_READY = 0xFE;
    private static final int CFG_BASE = 0x0103;
    private static final int MUX_BASE = 0x0106;
    private static final int R_BASE = 0x0247;
    private static final int N_BASE = 0x0302;
    private static final int PDN = 0x01;
    private static final int FORCE2 = 0x04;
    private static final Pattern DELAY = Pattern.compile("(?i)^#.*delay\\s+(\\d+)\\s*msec");

    protected final I2CCont i2c;
    protected final int addr;
    private final int[] slots;
    private int page = -1;
    private double fvco;
    private int[] outCfg;
    private int[] outMux;
    private double[] outClk;
}
