/*
 * Runs a continuous HBM2 traffic test on one FPGA and shows the results in the HBM2 tab. init()
 * claims an exclusive master service and builds a HYDRA object for the top or bottom image. It
 * then checks every channel's traffic driver before it starts a stopwatch clock, a pulsing status
 * circle and a once-a-second poll. Each poll runs the test engine on the FX thread, marks failed
 * channels and changes the pulse speed when the failure count changes. close() stops all of this
 * and releases the services.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class Hbm2 extends BtsModule implements StopWatch.TimerCallback{

    public HYDRA hydra;

    private MasterService sysMasterService;
    private MasterService hydraMasterService;
    private ScheduledThreadPoolExecutor exec;
    private static final int DELAY = 1000;

    private StopWatch hbm2StopWatch;
    private DigitClock clock;

    public Hbm2(BTS bts, Constants.ImageType imageType) {
        super(bts);
        this.btsImageType = imageType;
        this.btsTabType = Constants.TabType.HBM2;
    }

    @Override
    public boolean init(){

        btsView.labelHbm2Size.setText("HBM2 Size: 16GB");
        btsView.labelHbm2Rate.setText("Data Rate: 2800 MBps");

        // The columns read rows through getChannel() and getStatus(). StatusOfChannel has no
        // property accessors, so PropertyValueFactory cannot observe it and a cell does not follow
        // later setter calls; updateHbm2 therefore replaces whole rows.
        tableView = btsView.tableViewHbm2;
        data = FXCollections.observableArrayList();
        for (int i = 0; i < chanNumb; i++) {
            data.add(new StatusOfChannel(String.valueOf(i), "Running"));
        }
        tableView.setItems(data);
        btsView.tableColumnHbm2Channel.setCellValueFactory(new PropertyValueFactory<>("channel"));
        btsView.tableColumnHbm2Status.setCellValueFactory(new PropertyValueFactory<>("status"));

        hbm2StopWatch = new StopWatch(DELAY, this);
        clock = new DigitClock();
        clock.setLayoutX(10.0);
        clock.setLayoutY(10.0);
        btsView.paneHBM2Timer.getChildren().add(clock);

        try {
            hydraMasterService =
                    new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_16",
                                      0, 0, SysConService.AccessMode.EXCLUSIVE);

            if(btsImageType == Constants.ImageType.HBM2TOP)
                hydra = new HYDRA(hydraMasterService, chanNumb, "hydra_hbm2top");
            else if(btsImageType == Constants.ImageType.HBM2BOTTOM)
                hydra = new HYDRA(hydraMasterService, chanNumb, "hydra_hbm2bottom");

            // If any driver fails, init returns false before the clock, pulse and poll are
            // started, so no update pass runs against a failed setup.
            for(int i = 0; i < chanNumb; i++){
                if(!hydra.testTrafficDriver(i)){
                    String msg = String.format("(Driver%d)Mismatches on reads and writes, please check board/JTAG setup, traffic will not run.", i);
                    MsgBox.errDialog("Error", msg);
                    QUARTUS.myLogger.severe(msg);
                    return false;
                }
            }
            hydra.testengine_reset();
            hydra.testengine_reprogram(String.format("hydra/%s/bin", hydra.hydraPath));

            clock.refreshDigits("00:00:00");
            keepGoing = true;
            hbm2StopWatch.start();
            // setCircleShine creates the timeLine that updateHbm2 stops, so it must run before the
            // poll is scheduled.
            setCircleShine();

            exec = new ScheduledThreadPoolExecutor(1);
            class hbm2Task implements Runnable {
                @Override
                public void run() {
                    // The executor thread only posts the work; the hardware calls in updateHbm2
                    // run on the FX thread. keepGoing is checked both here and in updateHbm2, so a
                    // pass posted just before close() returns without touching the engine.
                    if (keepGoing)
                        Platform.runLater(() -> {
                            updateHbm2();
                        });
                }
            }

            exec.scheduleWithFixedDelay(new hbm2Task(), 0, DELAY, TimeUnit.MILLISECONDS);

            return true;

        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }
    }

    private void updateHbm2(){
        if (!keepGoing)
            return;

        // Replacing rows with data.set can disturb the table's selection, so the selected index is
        // saved here and selected again at the end.
        int idx = btsView.tableViewHbm2.getSelectionModel().getSelectedIndex();
        int cntFail = 0;

        hydra.testengine_reset();
        hydra.testengine_run();

        for (int i = 0; i < chanNumb; i++) {
            if (!hydra.testengine_status(i, 100)) {
                cntFail++;
                data.set(i, new StatusOfChannel(String.valueOf(i), "Fail"));
            }
        }

        // The pulse is rebuilt only when the failure count differs from the last one shown. Each
        // fade lasts 800 ms less 100 ms per failed channel, with a floor of 100 ms: 3 failures
        // give 500 ms, and 7 or more give 100 ms.
        if(cntFail != channelFail){
            int interval = 800 - (100 * cntFail);
            interval = interval > 100 ? interval : 100;
            btsView.labelHbm2Run.setText("Test Status: Fail");
            circle.setFill(Color.RED);
            // The earlier blink stops before its replacement starts.
            timeLine.stop();
            timeLine = new Timeline();
            timeLine.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO, new KeyValue(circle.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(interval), new KeyValue(circle.opacityProperty(), 0.6))
            );
            timeLine.setAutoReverse(true);
            timeLine.setCycleCount(Timeline.INDEFINITE);
            timeLine.play();
            channelFail = cntFail;
        }

        btsView.tableViewHbm2.getSelectionModel().select(idx);
    }

    /**
     * Starts the circle pulsing between full and 0.6 opacity every 800 ms, the same fade that
     * updateHbm2's formula gives for zero failures. The circle and timeline are stored for
     * updateHbm2 to replace.
     */
    private void setCircleShine() {
        circle = btsView.circleHbm2;
        timeLine = new Timeline();
        timeLine.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO, new KeyValue(circle.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(800), new KeyValue(circle.opacityProperty(), 0.6))
        );
        timeLine.setAutoReverse(true);
        timeLine.setCycleCount(Timeline.INDEFINITE);
        timeLine.play();
    }

    @Override
    public void ring() {
        // 3,725,000 ms gives 3725 s, which splits into 1 h, 2 min and 5 s and shows as "01:02:05".
        // Hours are taken modulo 100 to stay two digits, so 100 hours shows as 00.
        Integer ms = hbm2StopWatch.getMs();
        Integer seconds = ms / 1000;
        Integer h = (seconds / 3600) % 100;
        Integer m = (seconds % 3600) / 60;
        Integer s = (seconds % 3600) % 60;

        Platform.runLater(() ->
                clock.refreshDigits(String.format("%02d:%02d:%02d", h, m, s))
        );

    }

    @Override
    public void close(){
        // keepGoing is cleared first, so any pass already posted to the FX thread returns at its
        // check.
        if(keepGoing){
            keepGoing = false;
            hbm2StopWatch.stop();
            clock.refreshDigits("00:00:00");
        }
        // init() starts a new blink on every start.
        if (null != timeLine) {
            timeLine.stop();
        }
        // init() adds a new clock on every start, so this one leaves the pane.
        btsView.paneHBM2Timer.getChildren().remove(clock);

        // Waits up to 2000 ms for a running task to end. exec is then nulled, so a second close()
        // skips this block.
        if(null != exec && !exec.isShutdown()){
            exec.shutdown();
            try {
                exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }

        if (null != sysMasterService) {
            sysMasterService.closeService();
            sysMasterService = null;
        }

        if(null != hydraMasterService){
            hydraMasterService.closeService();
            hydraMasterService = null;
        }
    }

    /**
     * volatile because the executor thread in hbm2Task reads it as well as the FX thread.
     */
    private volatile boolean keepGoing = false;
    private final int chanNumb = 16;
    private TableView tableView;
    private ObservableList<StatusOfChannel> data;
    private Circle circle;
    private Timeline timeLine;

    private int channelFail = 0;

    /**
     * Table row for one channel. Its getter names match the "channel" and "status" keys given to
     * PropertyValueFactory.
     */
    public class StatusOfChannel {
        private final SimpleStringProperty channel;
        private final SimpleStringProperty status;

        public StatusOfChannel(String chan, String stat) {
            this.channel = new SimpleStringProperty(chan);
            this.status = new SimpleStringProperty(stat);
        }

        public String getChannel() {
            return channel.get();
        }

        public void setChannel(String chan) {
            channel.set(chan);
        }

        public String getStatus() {
            return status.get();
        }

        public void setStatus(String stat) {
            status.set(stat);
        }
    }
}
