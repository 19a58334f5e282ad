/*
 * Opens the power-monitor window and keeps its readings refreshing until it is closed. The
 * constructor loads PowerView from FXML and links the controller back to this object. init() then
 * gets the MAX system-info master, four I2C master services and, when launched from BTS, an FPGA
 * packet service. It builds a PowerDriver over them and starts a single-thread executor that calls
 * powerView.updatePowerData() every second. The services live in public fields that PowerDriver
 * reads, so they must be in place before the driver is built. close() stops the executor before it
 * releases anything.
 */
package com.quabelia.bts.pwr;

import com.quabelia.bts.BTS;
import com.quabelia.bts.ClientApp;
import com.quabelia.bts.Constants;
import com.quabelia.bts.InstanceChecker;
import com.quabelia.bts.MasterService;
import com.quabelia.bts.PacketService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SysConService;
import com.quabelia.srt.SRT;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;

public class Power {

    /**
     * @param bts BTS
     * @param mode boolean
     * @param normal boolean
     */
    public Power(BTS bts, boolean mode, boolean normal) {
        // mode selects alone mode. When normal is false the window still opens, but only to show
        // the no-USB-Blaster error, and the single-instance check is skipped.
        this.bts = bts;
        clientApp = bts.clientApp;
        aloneMode = mode;

        if (aloneMode && normal) {    // Avoid opening this GUI twice in alone mode
            // If another instance is already registered, the constructor returns before any view
            // is loaded. powerView then stays null, and init() does nothing.
            powerInstanceChecker = new InstanceChecker(
                    bts, InstanceChecker.GuiType.I2C);
            if (!powerInstanceChecker.registerInstance()) {
                return;
            }
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(
                    "PowerView.fxml"));
            // The controller is fetched only after load() succeeds. If loading throws, powerView
            // stays null and init() returns at once.
            Parent root = loader.load();
            Scene scene = new Scene(root);
            powerView = loader.getController();
            // Links the controller to bts and to this object before the stage is shown.
            powerView.register(bts, this);

            powerView.stagePower.setScene(scene);
            powerView.stagePower.show();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return;
        }

        if (normal) {
            powerView.labelContectionStatus.setText(
                    "Connecting to the target board...\n\r");
        } else {
            powerView.labelContectionStatus.setText(
                    "Error: No USB Blaster is detected or selected.");
        }
    }

    /**
     * Call once after the constructor. An IOException from any service call is logged, and every
     * step after it is skipped, including starting the refresh executor.
     */
    public void init() {
        // No view was loaded (see the constructor), so there is nothing to connect.
        if (null == powerView) {
            return;
        }
        try {
            // In alone mode there are no BTS-held services to share, so all five masters are
            // claimed here. The system master is READWRITE with offset 0 and size 16. The four I2C
            // masters are EXCLUSIVE with size 64, at 0x80, 0xC0, 0x140 and 0x1C0.
            if (aloneMode) {
                QUARTUS.myLogger.info(
                        "[PowerView->init]: Claim MAX sysinfo master service.");
                sysMasterService = new MasterService(
                        clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0,
                        16, SysConService.AccessMode.READWRITE);

                // Claim Power I2C master.
                QUARTUS.myLogger.info(
                        "[PowerView->init]: Claim MAX I2C master service.");
                i2cPwrMasterService = new MasterService(
                        clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0x80,
                        64,
                        SysConService.AccessMode.EXCLUSIVE);

                // Claim Power I2C2 master.
                i2cPwr2MasterService = new MasterService(
                        clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0xC0,
                        64,
                        SysConService.AccessMode.EXCLUSIVE);

                // Claim Module I2C master.
                i2cModuleMasterService = new MasterService(
                        clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0x140,
                        64,
                        SysConService.AccessMode.EXCLUSIVE);

                // Claim RDIMM I2C master.
                i2cRdimmMasterService = new MasterService(
                        clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0x1C0,
                        64,
                        SysConService.AccessMode.EXCLUSIVE);

            } else {
                // In BTS mode the system master comes from bts. The four I2C masters are claimed
                // only by the first window and then cached on bts, so reopening the window reuses
                // them instead of claiming EXCLUSIVE access again.
                fpgaImage = bts.fpgaImageType;

                sysMasterService = bts.sysMasterService;

                // i2cPwrMasterService alone marks the cache, because all four are stored on bts
                // together below.
                if (bts.i2cPwrMasterService != null) {
                    i2cPwrMasterService = bts.i2cPwrMasterService;
                    i2cPwr2MasterService = bts.i2cPwr2MasterService;
                    i2cModuleMasterService = bts.i2cModuleMasterService;
                    i2cRdimmMasterService = bts.i2cRdimmMasterService;
                } else {
                    // Claim Power I2C master.
                    QUARTUS.myLogger.info(
                            "[PowerView->init]: Claim MAX I2C master service.");
                    i2cPwrMasterService = new MasterService(
                            clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                            0x80,
                            64,
                            SysConService.AccessMode.EXCLUSIVE);

                    // Claim Power I2C2 master.
                    i2cPwr2MasterService = new MasterService(
                            clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                            0xC0,
                            64,
                            SysConService.AccessMode.EXCLUSIVE);

                    // Claim Module I2C master.
                    i2cModuleMasterService = new MasterService(
                            clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                            0x140,
                            64,
                            SysConService.AccessMode.EXCLUSIVE);

                    // Claim RDIMM I2C master.
                    i2cRdimmMasterService = new MasterService(
                            clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                            0x1C0,
                            64,
                            SysConService.AccessMode.EXCLUSIVE);

                    // Stored on bts so they outlive this window. close() releases them only in
                    // alone mode.
                    bts.i2cPwrMasterService = i2cPwrMasterService;
                    bts.i2cPwr2MasterService = i2cPwr2MasterService;
                    bts.i2cModuleMasterService = i2cModuleMasterService;
                    bts.i2cRdimmMasterService = i2cRdimmMasterService;
                }

                // Claim FPGA packet service for the local temperature window; close() releases it.
                QUARTUS.myLogger.info(
                        "[PowerView->init]: Claim FPGA packet service.");
                packetService = new PacketService(
                        clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "packet", 0,
                        0,
                        SysConService.AccessMode.READWRITE);
            }

            // 0 and -1 are taken as no answer and leave the label as it was. Otherwise only the
            // low byte is shown, so 0x00000107 displays 7.
            Integer ver = sysMasterService.masterRead32(0);
            if (ver != 0 && ver != -1) {
                int sysMaxVer = ver & 0x0FF;
                powerView.labelMaxVer.setText("MAX Version:  " + sysMaxVer);
            }

            // Init Power GUI.
            powerView.powerDriver = new PowerDriver(this);

            powerView.labelContectionStatus.setId("labelConnectedStatus");
            powerView.labelContectionStatus.setText("Connected to the target");
            // SRT uses the same client and is initialised with 1 and "VT". PowerDriver's
            // fan-parameter methods go through this field, so it must exist before they are used.
            srt = new SRT(clientApp);
            srt.init(1, "VT");
            powerView.mailbox2TextField();

            Tooltip tooltip = new Tooltip("Notice that current value of VCCL "
                    + "is not accurate at low power, especially < 3A.");
            tooltip.setFont(new Font("Arial", 12));
            powerView.buttonCrtInfo.setTooltip(tooltip);

            // Either way the checkbox ends up ticked. enableMAX31730BetaComp(2, true) is called
            // only when the driver reports sensor 1 of MAX31730 index 0 as disabled.
            if (!powerView.powerDriver.getMAX31730BetaCompStatus(0, 1)) { // test MAX31730_0 sensor 1 enabled
                powerView.enableMAX31730BetaComp(2, true);
            }
            powerView.checkboxBetaComp.setSelected(true);

            // Power data periodic update thread.
            setupChartUpdateThread(1000);

            // In BTS mode only, the clock button's disabled state follows bts.clockOpen.
            if (!aloneMode) {
                bts.btsView.buttonClock.setDisable(bts.clockOpen);
            }
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Runs on the executor thread. keepGoing lets a stop take effect on a run that is already
     * queued; updating is true only while a refresh is in progress. A refresh that throws is
     * logged, so the later runs still come.
     */
    private class PowerMonitorTask implements Runnable {

        @Override
        public void run() {
            if (keepGoing) {
                updating = true;
                try {
                    powerView.updatePowerData();
                } catch (RuntimeException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
                updating = false;
            }
        }
    }

    /**
     * Replaces any existing executor with a new one that fires every delay milliseconds, the first
     * run at once. keepGoing is cleared before shutdown so that an already queued run exits
     * without refreshing. It is set again only after the old executor has terminated.
     */
    public void setupChartUpdateThread(int delay) {
        keepGoing = false;
        if (null != exec && !exec.isTerminated()) {
            exec.shutdown();
            try {
                // Waits, 8 s at a time, until a running refresh has finished, so the new
                // executor's refreshes never overlap it.
                while (!exec.awaitTermination(8000, TimeUnit.MILLISECONDS)) {
                    // The refresh is still running; wait on.
                }
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        keepGoing = true;
        // With one thread, refreshes run in order and never at the same time as each other.
        exec = new ScheduledThreadPoolExecutor(1);
        exec.scheduleAtFixedRate(new PowerMonitorTask(),
                0, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The executor is shut down and awaited first. A refresh in progress therefore finishes before
     * the print writer, packet service, SRT and master services are closed.
     */
    public void close() {
        keepGoing = false;
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                while (!exec.awaitTermination(8000, TimeUnit.MILLISECONDS)) {
                    // The refresh is still running; wait on.
                }
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        if (null != powerInstanceChecker) {
            powerInstanceChecker.unregisterInstance();
        }
        if (null != powerView && powerView.printWriter != null) {
            powerView.printWriter.close();
        }
        // The packet service is claimed only in BTS mode, but it belongs to this window, so it is
        // closed whatever the mode.
        if (null != packetService) {
            packetService.closeService();
            packetService = null;
        }
        if (null != srt) {
            srt.close();
        }
        // Alone mode owns the masters, the heartbeat and the client connection, so it releases all
        // of them. Each service field is nulled so that a second close() does not close it again.
        if (aloneMode) {
            if (null != sysMasterService) {
                sysMasterService.closeService();
                sysMasterService = null;
            }
            if (null != i2cPwrMasterService) {
                i2cPwrMasterService.closeService();
                i2cPwrMasterService = null;
            }
            if (null != i2cPwr2MasterService) {
                i2cPwr2MasterService.closeService();
                i2cPwr2MasterService = null;
            }
            if (null != i2cModuleMasterService) {
                i2cModuleMasterService.closeService();
                i2cModuleMasterService = null;
            }
            if (null != i2cRdimmMasterService) {
                i2cRdimmMasterService.closeService();
                i2cRdimmMasterService = null;
            }
            if (null != bts.heartBeat) {
                bts.heartBeat.close();
            }

            try {
                if (null != clientApp) {
                    clientApp.tearDown();
                }
            } catch (Exception ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        } else {
            // BTS mode leaves the cached I2C masters open on bts and only clears the open flag and
            // re-enables the button, so BTS can open the window again.
            bts.powerOpen = false;
            bts.btsView.buttonPower.setDisable(false);
        }
    }

    /**
     * keepGoing is read on the executor thread and written by setupChartUpdateThread and close().
     * updating is set by PowerMonitorTask around each refresh.
     */
    public boolean keepGoing = true;
    public boolean updating = false;

    // True if this GUI was opened by itself; it then claims and releases its own services.
    private final boolean aloneMode;

    // InstanceChecker to avoid launching this GUI more than once
    private InstanceChecker powerInstanceChecker;

    public final BTS bts;
    private final ClientApp clientApp;

    ////////////////////////////////////////////////////////////////////////////
    // The followings are service related variables.
    public Constants.ImageType fpgaImage = Constants.ImageType.UNKNOWN;

    // Registered master services.
    public MasterService i2cPwrMasterService;
    public MasterService i2cPwr2MasterService;
    public MasterService i2cModuleMasterService;
    public MasterService i2cRdimmMasterService;
    /**
     * Used by init() for the version read. In BTS mode it is bts's own master and is never closed
     * here.
     */
    public MasterService sysMasterService;
    public PacketService packetService;

    // Kernel
    public SRT srt;

    // Scheduled threads
    private ScheduledThreadPoolExecutor exec;

    // Power GUI
    public PowerView powerView;

}
