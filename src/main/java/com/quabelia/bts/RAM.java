/*
 * Runs a memory traffic test through HYDRA on the FPGA and shows its results. init opens two
 * MasterService channels picked by the image type, shows the data rate and total size, checks the
 * traffic drivers, resets and reprograms the test engine and schedules a task every 500 ms. In
 * continuous mode start sets keepGoing, so each tick queues updateRAM on the FX thread, which runs
 * the engine once and adds to the success or error count; single mode queues one run. The
 * StopWatch redraws the clock through ring each second, and close stops the timer, shuts the
 * executor and releases both services.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.paint.Color;

public class RAM extends BtsModule
        implements StopWatch.TimerCallback {

    /**
     * Built in init for the image type; start, stop, updateRAM and generateNewBin all call into
     * it, so none of them can work before init has run.
     */
    public HYDRA hydra; // reference to HYDRA

    /**
     * The image type decides, in init, which sysconsole services are opened, which HYDRA setup is
     * built and which total memory size applies.
     */
    public RAM(BTS bts, Constants.ImageType imageType) {
        super(bts);
        this.btsImageType = imageType;
        this.btsTabType = Constants.TabType.RAM;
    }
    
    @Override
    public boolean init() {
        // Ticks once per second and calls ring on this module, which redraws the clock.
        ramStopWatch = new StopWatch(1000, this);
        clock = new DigitClock();
        clock.setLayoutX(10.0);
        clock.setLayoutY(10.0);
        btsView.paneRamTimer.getChildren().add(clock);
        clock.refreshDigits("00:00:00");

        try {
            // create hydra master service and init HYDRA
            if (this.btsImageType == Constants.ImageType.COMP) {
                // COMP image: HYDRA on phy_1 and the data-rate registers on phy_2, both claimed
                // exclusively; the COMPLP branch below moves them to phy_2 and phy_3.
                hydraMasterService = new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_1", 0, 0, SysConService.AccessMode.EXCLUSIVE);
                // create sysinfo master service to access emif registers
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_2", 0, 0, SysConService.AccessMode.EXCLUSIVE);
                hydra = new HYDRA(hydraMasterService, 1, "hydra_comp");
                this.totalSizeStr = "4GB";
                // The 4L forces long arithmetic; 4*1024*1024*1024 in int would overflow to 0.
                this.totalSize = 4L*1024*1024*1024;
                btsView.labelChanNum.setText("");
            } else if (this.btsImageType == Constants.ImageType.COMPLP) {
                hydraMasterService = new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_2", 0, 0, SysConService.AccessMode.EXCLUSIVE);
                // create sysinfo master service to access emif registers
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_3", 0, 0, SysConService.AccessMode.EXCLUSIVE);
                hydra = new HYDRA(hydraMasterService, 2, "hydra_complp");
                this.totalSizeStr = "1GB";
                btsView.labelChanNum.setText("x2");
                // 2^30 still fits in an int, so this product needs no long suffix before it is
                // widened.
                this.totalSize = 1024*1024*1024;
            }
            // Must come after the stopwatch and clock are created at the top of init, since it
            // stops the one and resets the other.
            clearResult();
            // Must follow the branch above, which sets the totalSizeStr this call puts in the
            // label that disableHydraControls later compares against.
            displayMemoryInfo();
            // PMON widgets start disabled; start only clears their values through
            // resetPMONControls.
            disablePMONControls(true);

            // enable hydra controls only when the hydra folder exists
            if (!hydra.checkFolderExist(String.format("hydra/%s",hydra.hydraPath))) {
                disableHydraControls(true);
            } else {
                disableHydraControls(false);
            }

            // test the traffic driver
            for (int i = 0; i < hydra.driverNum; i++) {
                // The first failing driver ends init: the run buttons are disabled, the error is
                // shown and logged, and false is returned before the engine is reset or the timer
                // task is scheduled.
                if (!hydra.testTrafficDriver(i)) {
                    btsView.buttonRamStart.setDisable(true);
                    btsView.buttonRamStop.setDisable(true);
                    btsView.buttonRamClear.setDisable(true);
                    String msg=String.format("(Driver%d)%s",i,"Mismatches on reads and writes, please check board/JTAG setup, traffic will not run.");
                    MsgBox.errDialog("Error", msg);
                    QUARTUS.myLogger.severe(msg);
                    return false;
                }
            }

            hydra.testengine_reset();
            // The engine is reset first, then loaded from the bin folder under hydra/<hydraPath>.
            hydra.testengine_reprogram(String.format("hydra/%s/bin",hydra.hydraPath));

            // Start and Clear become usable; Stop stays off until start enters continuous mode.
            btsView.buttonRamStart.setDisable(false);
            btsView.buttonRamStop.setDisable(true);
            btsView.buttonRamClear.setDisable(false);

            // add timer task
            exec = new ScheduledThreadPoolExecutor(1);
            // Runs on the executor thread and never touches the UI directly; it only queues
            // updateRAM on the FX thread while keepGoing is set.
            class ramTask implements Runnable { 
                public void run() { 
                    // use Platform.runLater to avoid UI exception. keepGoing is checked again on
                    // the FX thread, because stop() may clear it after this call is queued.
                    if (keepGoing) Platform.runLater(() -> { if (keepGoing) updateRAM(); }); 
                } 
            }
            // Starts at once and repeats 500 ms after each run returns; because run only queues
            // work, ticks keep arriving while a queued updateRAM is still busy on the FX thread.
            exec.scheduleWithFixedDelay(new ramTask(), 0, DELAY, TimeUnit.MILLISECONDS);
            return true;

        } catch (IOException exp) {
            // A failure to open a service or to talk to HYDRA is only logged; init then returns
            // false, and any services already opened stay held until close.
            QUARTUS.myLogger.severe(exp.toString());
        }
        return false;
    }

    /**
     * disable or enable PMON controls
     *
     * @param flag true to disable, false to enable
     */
    private void disablePMONControls(boolean flag) {
        btsView.labelRamWrite.setDisable(flag);           
        btsView.labelRamProgressWrite.setDisable(flag);   
        btsView.labelRamWritePercent.setDisable(flag);    
        btsView.progressBarRamWrite.setDisable(flag);     
        btsView.labelRamRead.setDisable(flag);            
        btsView.labelRamProgressRead.setDisable(flag);    
        btsView.labelRamReadPercent.setDisable(flag);     
        btsView.progressBarRamRead.setDisable(flag);      
        btsView.labelRamTotal.setDisable(flag);           
        btsView.labelRamProgressTotal.setDisable(flag);   
        btsView.labelRamTotalPercent.setDisable(flag);    
        btsView.progressBarRamTotal.setDisable(flag);     
    }

    /**
     * Clears the progress bars to zero, restores black text and puts "--" placeholders in every
     * percent and value label before each run.
     */
    private void resetPMONControls() {
        btsView.progressBarRamRead.setProgress(0);
        btsView.progressBarRamWrite.setProgress(0);
        btsView.progressBarRamTotal.setProgress(0);
        btsView.labelRamReadPercent.setTextFill(Color.BLACK);
        btsView.labelRamWritePercent.setTextFill(Color.BLACK);
        btsView.labelRamTotalPercent.setTextFill(Color.BLACK);
        btsView.labelRamReadPercent.setText("--%");
        btsView.labelRamWritePercent.setText("--%");
        btsView.labelRamTotalPercent.setText("--%");
        btsView.labelRamRead.setText("--");
        btsView.labelRamWrite.setText("--");
        btsView.labelRamTotal.setText("--");
    }

    /**
     * disable or enable HYDRA controls
     *
     * @param flag true to disable, false to enable
     */
    private void disableHydraControls(boolean flag) {
        btsView.comboBoxRamTestSize.setDisable(flag);
        btsView.comboBoxRamTestPattern.setDisable(flag);
        btsView.comboBoxRamTestProgram.setDisable(flag);
        btsView.labelRamStartAddress.setDisable(flag);
        btsView.labelRamTestSize.setDisable(flag);
        btsView.labelRamTestPattern.setDisable(flag);
        btsView.labelRamTestProgram.setDisable(flag);
        btsView.textFieldRamStartAddress.setDisable(flag);
        btsView.buttonRamGenerate.setDisable(flag);
        btsView.buttonRamUpdate.setDisable(flag);
        btsView.labelRamProgramName.setDisable(flag);
        btsView.textFieldRamProgramName.setDisable(flag);

        // On enable, narrow by program: the first program entry keeps size, pattern and address
        // but not the program name, and any other entry does the reverse.
        if (!flag) {
            int index = btsView.comboBoxRamTestProgram.getSelectionModel().getSelectedIndex();
            if (index == 0) {
                btsView.labelRamProgramName.setDisable(true);
                btsView.textFieldRamProgramName.setDisable(true);
                String sizeStr = btsView.comboBoxRamTestSize.getSelectionModel().getSelectedItem().toString();
                // disable start address when the total size is picked
                if (sizeStr.equals(btsView.labelRamTotalSize.getText())) {
                    btsView.labelRamStartAddress.setDisable(true);
                    btsView.textFieldRamStartAddress.setDisable(true);
                }
            } else {
                btsView.comboBoxRamTestSize.setDisable(true);
                btsView.comboBoxRamTestPattern.setDisable(true);
                btsView.textFieldRamStartAddress.setDisable(true);
                btsView.labelRamTestSize.setDisable(true);
                btsView.labelRamTestPattern.setDisable(true);
                btsView.labelRamStartAddress.setDisable(true);
            }
        }
    }

    /**
     * display total memory size and data rate
     */
    private void displayMemoryInfo() {        
        // Without the sysinfo service, which init opens only for COMP and COMPLP, neither label is
        // updated.
        if (sysMasterService == null) return;
        // Display EMIF data rate
        try {
            int ascii = sysMasterService.masterRead32(12);
            QUARTUS.myLogger.config(String.format("data rate asccii code is 0x%x", ascii));
            String dataRate="";
            // Shifts of 24, 16, 8 and 0 take the bytes from the most significant down, so a value
            // of 0x41424344 would give "ABCD".
            for (int i=0; i<4; i++) {
                dataRate += Character.toString((char) ((ascii >> (3-i)*8) & 0xff));
            }
            btsView.labelRamDataRate.setText(dataRate+" MBps");
            // Set only after a successful read, so after a read failure the total size label keeps
            // its old text and disableHydraControls compares against that.
            btsView.labelRamTotalSize.setText(totalSizeStr);
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    /**
     * run the hydra test engine once and update the result counters.
     */
    private void updateRAM() {
        // Both callers run this on the FX thread, so counters and labels change there; each call
        // resets the engine, runs it once and adds one to either the success or the error count.
        hydra.testengine_reset();
        hydra.testengine_run();
        checkDriverStatus(100);
        btsView.labelRamErrorCnt.setText(String.format("Errors : %d", errCnt));
        btsView.labelRamSuccessCnt.setText(String.format("Success : %d", sucCnt));
    }

    /** 
     * check hydra driver status and update errors and success value.
     */
    private void checkDriverStatus(int maxCnt) {
        // maxCnt goes straight to testengine_status; a true result counts as a success, anything
        // else as an error.
        if (hydra.testengine_status(maxCnt)) {
            sucCnt += 1;
        } else {
            errCnt += 1;
        }
    }

    /**
     * generate new hydra bin file according to the user specification.
     */
    public void generateNewBin() {
        try {
            // Index 0 is the configurable program: only then are offset, size and pattern taken
            // from the controls and passed to configTrafficPattern.
            int index = btsView.comboBoxRamTestProgram.getSelectionModel().getSelectedIndex();
            if (index == 0) {
                // Parsed as unsigned hex without a prefix, so "1000" is 4096 and "0x1000" throws
                // NumberFormatException, which the first catch reports in a dialog.
                long offset = Long.parseUnsignedLong(btsView.textFieldRamStartAddress.getText(), 16);
                String sizeStr = btsView.comboBoxRamTestSize.getValue().toString();
                int dataSizeIndex = 0;
                // dataSizeStrArray and dataSizeArray are parallel, so the index of the matching
                // label picks the byte count.
                for (dataSizeIndex = 0; dataSizeIndex < dataSizeArray.length; dataSizeIndex++) {
                    if (sizeStr.equals(dataSizeStrArray[dataSizeIndex])) {
                        break;
                    }
                }
                long size = dataSizeArray[dataSizeIndex];
                // E.g. with the COMPLP total of 0x40000000, offset 0x3FF00000 with 1MB sums to
                // exactly 0x40000000 and passes, while offset 0x3FF00001 is rejected before any
                // files change.
                if (offset + size > this.totalSize ) {
                    String msg=String.format("address exceed the max range (0x%x + 0x%x) > 0x%x.", offset, size, this.totalSize);
                    MsgBox.errDialog("Error", msg);
                    return;
                }
                String pattern = btsView.comboBoxRamTestPattern.getSelectionModel().getSelectedItem().toString();              
                hydra.configTrafficPattern(offset, size, pattern);
            }

            // check if bin folder exist
            if (hydra.checkFolderExist("bin")) {
                // Runs after the range check, so a rejected range leaves the previous bin folder
                // in place.
                hydra.deleteOriginalBin();
            }

            String program = btsView.comboBoxRamTestProgram.getSelectionModel().getSelectedItem().toString();
            // The user_prog entry stands for the name typed in the text field; any other entry is
            // passed as listed.
            if (program.equals("user_prog")) {
                program = btsView.textFieldRamProgramName.getText();
            }
            hydra.generateBinFolder(program);
        } catch (NumberFormatException | IOException ex) {
            // Parse and I/O errors are shown in a dialog as well as logged; other exceptions below
            // are only logged.
            MsgBox.errDialog("Error", ex.toString());
            QUARTUS.myLogger.severe(ex.toString());
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    public void clearResult() {
        // Resets both counters, the labels and the clock and stops the stopwatch, relying on init
        // having created them.
        errCnt = 0;
        sucCnt = 0;
        btsView.labelRamSuccessCnt.setText("Success : 0");
        btsView.labelRamErrorCnt.setText("Errors : 0");
        ramStopWatch.stop();
        clock.refreshDigits("00:00:00");
    }

    @Override
    public void ring() {
        // Called on the Swing timer thread, so the clock is redrawn through Platform.runLater.
        // E.g. 3,725,000 ms gives 3725 s, h 1, m 2, s 5 and "01:02:05"; hours wrap at 100.
        Integer ms = ramStopWatch.getMs();
        Integer seconds = ms / 1000;
        Integer h = (seconds / 3600) % 100;
        Integer m = (seconds % 3600) / 60;
        Integer s = ((seconds % 3600) % 60);
        Platform.runLater(() -> {
            clock.refreshDigits(String.format("%02d:%02d:%02d", h, m, s));
        });
    }

    public void start() {
        resetPMONControls();

        // Mode index 1 is continuous and index 0 a single run; any other index only clears the
        // PMON display.
        test_mode = btsView.comboBoxRamTestMode.getSelectionModel().getSelectedIndex();
        if (test_mode == 1) {
            // set button status
            btsView.buttonRamStart.setDisable(true);
            btsView.buttonRamStop.setDisable(false);
            btsView.buttonRamClear.setDisable(true);
            btsView.comboBoxRamTestMode.setDisable(true);
            disableHydraControls(true);

            // Setting keepGoing lets the scheduled task queue updateRAM from its next tick; the
            // stopwatch restarts from zero.
            keepGoing = true;
            ramStopWatch.start();
        }
        if (test_mode == 0) {
            // A single run zeroes the clock without starting the stopwatch and leaves the buttons
            // as they are.
            clock.refreshDigits("00:00:00");
            Platform.runLater(() -> { updateRAM(); }); 
        }
    }

    public void stop() {
        // Clearing keepGoing stops the task from queuing more runs; the executor itself keeps
        // ticking until close.
        keepGoing = false;
        ramStopWatch.stop();

        // Change button status
        btsView.buttonRamStart.setDisable(false);
        btsView.buttonRamStop.setDisable(true);
        btsView.buttonRamClear.setDisable(false);
        btsView.comboBoxRamTestMode.setDisable(false);
        // Hydra controls stay disabled when the hydra folder is missing, as in init(); enabling
        // them also applies the per-program disabling again.
        disableHydraControls(!hydra.checkFolderExist(String.format("hydra/%s",hydra.hydraPath)));
    }

    @Override
    public void close() {
        // Only a continuous run still in progress needs its flag, stopwatch and clock reset.
        if (keepGoing) {
            keepGoing = false;
            ramStopWatch.stop();
            clock.refreshDigits("00:00:00");
        }
        // init() adds a new clock on every start, so this one leaves the pane.
        btsView.paneRamTimer.getChildren().remove(clock);
        // close scheduleExecutorService
        if (null != exec && !exec.isShutdown()) {
            // Waits up to one second for a running tick, then drops the executor so a second close
            // skips this block.
            exec.shutdown();
            try {
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException exp) {
                QUARTUS.myLogger.severe(exp.toString());
            }
            exec = null;
        }
        // close service
        if (null != sysMasterService) {
            // Each service is closed and nulled, so a repeated close does nothing here.
            sysMasterService.closeService();
            sysMasterService = null;
        }
        if (null != hydraMasterService) {
            hydraMasterService.closeService();
            hydraMasterService = null;
        }
    }

    // Hydra
    private MasterService hydraMasterService; // access to sysconsole's hydra
    // SysInfo
    private MasterService sysMasterService; // access to get data rate and total size    
    /**
     * Set in init; shown in the total size label and matched against the chosen test size.
     */
    private String totalSizeStr = "";
    /**
     * Memory size in bytes for the image type, the upper bound for offset plus size in
     * generateNewBin.
     */
    private long totalSize;
    /**
     * Byte counts paired index by index with dataSizeStrArray; the L suffix keeps 2GB and larger
     * from overflowing int. At offset 0, 16GB and 32GB exceed both total sizes and are rejected.
     */
    private final long[] dataSizeArray = {64 * 1024, 256 * 1024, 1024 * 1024, 4 * 1024 * 1024, 16 * 1024 * 1024, 64 * 1024 * 1024, 256 * 1024 * 1024, 1024 * 1024 * 1024, 2L * 1024 * 1024 * 1024, 4L * 1024 * 1024 * 1024, 16L * 1024 * 1024 * 1024, 32L * 1024 * 1024 * 1024};
    private final String[] dataSizeStrArray = {"64KB", "256KB", "1MB", "4MB", "16MB", "64MB", "256MB", "1GB", "2GB", "4GB", "16GB", "32GB"};
    private ScheduledThreadPoolExecutor exec; // timer
    private static final int DELAY = 500; // milliseconds
    private StopWatch ramStopWatch;
    private DigitClock clock;
    /**
     * Written on the FX thread by start, stop and close and read by the executor thread, hence
     * volatile.
     */
    private volatile boolean keepGoing = false;
    private long errCnt = 0;
    private long sucCnt = 0;
    public int test_mode;
}
