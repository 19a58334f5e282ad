package com.quabelia.bts.clk;

import com.quabelia.bts.QUARTUS;
import com.quabelia.i2c.I2CCont;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Si5391 clock generator on I2C: 12 outputs in the order OUT0A, OUT0 to OUT9, OUT9A (register
 * slots 0 to 11). Besides the shared Si539x register access, it can soft-reset the device and
 * re-plan its frequencies through the clock-planning tool's command line.
 */
public class Si5391 extends Si539x {

    public Si5391(I2CCont i2c, int addr) {
        super(i2c, addr, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
    }

    public void readSi5391() {
        readDevice();
    }

    public int getMux(int out) {
        return getMuxCached(out);
    }

    /** SOFT_RST_ALL: restarts the device with the current register values. */
    public void softReset() {
        wr(SOFT_RST, 0x01);
    }

    /**
     * Writes the frequencies (MHz, one per output, 0.0 = Unused); update latches the new N
     * dividers at once.
     */
    public void setCLKs(ArrayList<Double> mhz, boolean update) {
        writeCLKs(mhz, update);
    }

    /**
     * Writes the edit file for the tool's command line into dir: one line per output with its
     * state and frequency.
     */
    public void createEdits(ArrayList<OutMap> clks, String dir) throws IOException {
        StringBuilder sb = new StringBuilder("Clock,State,Frequency\n");
        for (int i = 0; i < clks.size() && i < NAMES.length; i++) {
            OutMap clk = clks.get(i);
            sb.append("OUT").append(NAMES[i]).append(',').append(clk.mode.name()).append(',');
            if (clk.mode != OutMode.Unused) {
                sb.append(BigDecimal.valueOf(clk.freq).stripTrailingZeros().toPlainString()).append(" MHz");
            }
            sb.append('\n');
        }
        Files.writeString(new File(dir, EDITS_FILE).toPath(), sb.toString());
    }

    /**
     * Applies the edit file to the project (the edited copy is saved in dir) and exports its
     * register map to dir/RegistersExport.txt.
     */
    public void cliSetCLKs(String projectFile, String dir) throws IOException, InterruptedException {
        String edited = new File(dir, EDITED_PROJECT).getPath();
        runTool(dir, "CBProProjectEdit", "--in-project", projectFile,
                "--edit-file", new File(dir, EDITS_FILE).getPath(), "--out-project", edited);
        runTool(dir, "CBProProjectRegistersExport", "--project", edited, "--format", "csv",
                "--outfile", new File(dir, "RegistersExport.txt").getPath());
    }

    /**
     * Runs one command (no shell) in dir, waiting at most TOOL_TIMEOUT_S; a start failure, timeout
     * or non-zero exit throws, and an unfinished process is killed.
     */
    private void runTool(String dir, String... cmd) throws IOException, InterruptedException {
        QUARTUS.myLogger.info("Run: " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).directory(new File(dir)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        boolean done;
        try {
            done = p.waitFor(TOOL_TIMEOUT_S, TimeUnit.SECONDS);
        } finally {
            if (p.isAlive()) {
                p.destroyForcibly();
            }
        }
        if (!done) {
            throw new IOException(cmd[0] + " timed out");
        }
        if (p.exitValue() != 0) {
            throw new IOException(cmd[0] + " exited with " + p.exitValue());
        }
    }

    private static final String[] NAMES = {"0A", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "9A"};
    private static final String EDITS_FILE = "Edits.txt";
    private static final String EDITED_PROJECT = "Edited.slabtimeproj";
    private static final int SOFT_RST = 0x001C;
    private static final long TOOL_TIMEOUT_S = 120;
}
