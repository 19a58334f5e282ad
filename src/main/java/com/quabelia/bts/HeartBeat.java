/*
 * Watches the board link by reading a heartbeat register once a second through a read-only master
 * service. When two reads in a row fail, it shuts its own poll down. Depending on the application
 * type, it then closes the clock or power view with a message, or starts a reconnect countdown
 * with a warning. The countdown calls bts.restart() about every six seconds until a restart
 * succeeds, then closes the warning.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.Timer;

public class HeartBeat {
    public HeartBeat(BTS bts){
        this.bts = bts;
    }

    public void init(){
        try{
            QUARTUS.myLogger.info("[HeartBeat->init]: Claim MAX master service.");
            masterService =
                    new MasterService(bts.clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                                      HEART_BEAT_ADDR, 0x04, SysConService.AccessMode.READONLY);

            keepGoing = true;
            exec = new ScheduledThreadPoolExecutor(1);

            class HeartBeatThread implements Runnable{

                @Override
                public void run() {
                    pollThread = Thread.currentThread();
                    if(keepGoing)
                        checkConnection();
                }
            }

            // DELAY is in seconds here, so each pass starts one second after the previous one
            // ends.
            exec.scheduleWithFixedDelay(new HeartBeatThread(), 0, DELAY, TimeUnit.SECONDS);

        }catch (IOException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    public void checkConnection(){
        // Try reading twice; if both reads fail, report the lost connection.
        for(int i = 0; i < 2; i++){
            try {
                // The value read is ignored; only whether the read throws matters. A success sets
                // warningEnabled, which InstanceChecker checks before it shows its error dialog.
                masterService.masterRead32(HEART_BEAT_ADDR);
                bts.warningEnabled = true;
                return;
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }

        // Stops further polls and releases the read-only service before the failure is reported.
        close();

        switch(bts.appType){
            case CLK:
                bts.clock.close();
                Platform.runLater(() -> {
                    bts.clock.clockView.textAreaMessage.setText(
                            "Board connection broken! \n"
                          + "Please check connections and restart the program.");
                });
            break;

            case PWR:
            case PMU:
                bts.power.close();
                Platform.runLater(() -> {
                    bts.power.powerView.labelContectionStatus.setText(
                            "Board connection broken! "
                          + "Please check connections and restart the program.");
                });
            break;

            default:
                startReconnect();

                // runLater runs tasks in the order they are posted, so alert is assigned here
                // before restartBts's later task can close it.
                Platform.runLater(() -> {
                    alert = MsgBox.alertBox(Alert.AlertType.WARNING, "Warning",
                            "Connection Lost!",
                            "Lost connection to board, please check the connection.");
                    alert.show();
                });
            break;
        }
    }

    private void restartBts(){
        // Clearing warningEnabled stops InstanceChecker from showing its error dialog until a
        // heartbeat read succeeds again.
        bts.warningEnabled = false;
        tickTimer.stop();
        Platform.runLater(() -> {
            if(bts.restart())
                alert.close();
            else{
                // If the restart fails, the countdown starts over from zero.
                tick = 0;
                tickTimer.start();
            }
        });
    }

    private void startReconnect(){
        // Each tick adds 1000 ms. The fifth tick brings tick to 5000, which passes the 4000
        // threshold and shows the reconnect message. The sixth tick, at 6000, also passes 5000 and
        // calls restartBts.
        tickTimer = new Timer(1000, actionEvent ->  {
            tick += 1000;

            if(tick > RECONNECT_CNT - 1000){
                Platform.runLater(() -> {
                    bts.setMsgShow("Reconnecting to board...");
                });
            }

            if(tick > RECONNECT_CNT){
                restartBts();
            }
        });

        tick = 0;
        tickTimer.start();
    }

    public void close(){
        keepGoing = false;

        if(null != exec && !exec.isShutdown()){
            exec.shutdown();
            try {
                // The poll task calls close itself after a lost connection; it skips the wait
                // for its own end.
                if (Thread.currentThread() != pollThread)
                    exec.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }

        if (null != masterService) {
            masterService.closeService();
            masterService = null;
        }
    }

    private final BTS bts;
    private MasterService masterService = null;
    private ScheduledThreadPoolExecutor exec;
    private Thread pollThread;
    private static final int HEART_BEAT_ADDR = 0x180;
    private static final int DELAY = 1;
    private boolean keepGoing = true;
    private Alert alert;
    private javax.swing.Timer tickTimer;
    private int tick;
    private final int RECONNECT_CNT = 5000;    // 5S
}
