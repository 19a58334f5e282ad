/*
 * Shows a live per-channel status table for one XCVR in its own window. The constructor reads the
 * PLL and pattern bitmasks and the error arrays into tableContent, builds the window through
 * initComponents, then starts a single-thread executor that calls updateXcvrStatus every second.
 * Each update rebuilds the rows off the JavaFX thread and swaps them into tableViewStatus with
 * Platform.runLater. Closing the window runs winClose, which stops the executor. tableContent and
 * tableViewStatus are shared by the executor thread and the JavaFX thread.
 */
package com.quabelia.bts;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class XCVRStatus {

    private XCVR currentXcvr;
    private final int channelNumber;
    /**
     * One row per channel with five text cells in column order: index, PLL text, pattern text,
     * error count and error rate. The constructor fills it, and the executor thread rewrites it in
     * place on each update.
     */
    private String[][] tableContent;
    private ScheduledThreadPoolExecutor exec;
    /**
     * Milliseconds between the end of one updateXcvrStatus run and the start of the next, because
     * the executor uses a fixed delay rather than a fixed rate.
     */
    private static final int DELAY = 1000;    
    /**
     * Last seen stage size; the resize listeners subtract it from the new size to get the change
     * they apply to the table.
     */
    private double stageWidth, stageHeight;     
    private final TableView<Status> tableViewStatus = new TableView();

    public XCVRStatus(XCVR xcvr) {
        this.currentXcvr = xcvr;
        this.channelNumber = xcvr.channelNumber;

        // Each status is read once as a bitmask in which bit i holds channel i; for example, a PLL
        // mask of 0b0101 marks channels 0 and 2 Locked and channels 1 and 3 Not Locked.
        int pllLockStatus = xcvr.getPllStatus();
        int ptnSyncStatus = xcvr.getPtnStatus();                
        
        tableContent = new String[channelNumber][5];
        for (int i=0; i<channelNumber; i++) {          
            tableContent[i][0] = Integer.toString(i);
            tableContent[i][1] = (0 != (pllLockStatus & (1 << i))) ? "Locked" : "Not Locked";
            tableContent[i][2] = (0 != (ptnSyncStatus & (1 << i))) ? "Synced" : "Not Synced";
            // %s gives the element's toString, or the text null for a null element.
            tableContent[i][3] = String.format("%s",xcvr.errorsArray[i]);
            tableContent[i][4] = String.format("%s",xcvr.errorsRateArray[i]);
        }
        
        initComponents(tableContent, channelNumber);
        
        // A single thread means updates never overlap; the first run starts at once, with delay 0,
        // after the window has been built.
        exec = new ScheduledThreadPoolExecutor(1);
        exec.scheduleWithFixedDelay(this::updateXcvrStatus, 0, DELAY, TimeUnit.MILLISECONDS);
    }

    public void initComponents(String[][] tableContents, int size) {
        try {
            Stage stage = new Stage();
            // The height allows 24 px per row plus 25; for 4 channels it is 4*24+25 = 121 px, the
            // same value later given to the table's preferred height.
            Scene scene = new Scene(new Group(), 450, (size*24)+25);           

            scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());
            
            final ObservableList<Status> data = FXCollections.observableArrayList();
           
            for (int i=0; i<size; i++){
                data.add(new Status(tableContents[i][0], tableContents[i][1], tableContents[i][2], tableContents[i][3], tableContents[i][4]));
            }  
            
            tableViewStatus.setPrefHeight((size*24)+25);
            tableViewStatus.setItems(data);

            TableColumn<Status, String> tableColumnChannel = new TableColumn("Channel");
            tableColumnChannel.setMinWidth(70);
            // PropertyValueFactory reaches the value through the Status getter with the matching
            // name, so each string here must stay in step with a getter such as getChannel.
            tableColumnChannel.setCellValueFactory(new PropertyValueFactory("channel"));
                    
            TableColumn<Status, String> tableColumnPllLock = new TableColumn("PLL Lock Status");
            tableColumnPllLock.setMinWidth(110);
            tableColumnPllLock.setCellValueFactory(new PropertyValueFactory("pllLock"));
                    
            TableColumn<Status, String> tableColumnPtnSync = new TableColumn("Pattern Sync Status");
            tableColumnPtnSync.setMinWidth(130);
            tableColumnPtnSync.setCellValueFactory(new PropertyValueFactory("ptnSync"));
                    
            TableColumn<Status, String> tableColumnErrors = new TableColumn("Errors");
            tableColumnErrors.setMinWidth(60);
            tableColumnErrors.setCellValueFactory(new PropertyValueFactory("errors"));
                    
            TableColumn<Status, String> tableColumnErrorsRate= new TableColumn("Error Rate");
            tableColumnErrorsRate.setMinWidth(60);
            tableColumnErrorsRate.setCellValueFactory(new PropertyValueFactory("errorsRate"));
            
            tableViewStatus.setItems(data);
            tableViewStatus.getColumns().addAll(tableColumnChannel, tableColumnPllLock, tableColumnPtnSync, tableColumnErrors, tableColumnErrorsRate);

            AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().add(tableViewStatus);
            ((Group) scene.getRoot()).getChildren().addAll(anchorPane);
        
            stage.setScene(scene);
            stage.setTitle("PLL and Pattern Status");
            stage.sizeToScene();
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
            stage.setMaximized(false);
            // Any close request on the window stops the update executor.
            stage.setOnCloseRequest(evt -> winClose());
            
            stage.widthProperty().addListener(obsWidth -> {
                double newWidth = stage.getWidth();
                // Adds the change in stage width to the table's preferred width; if the stage
                // grows from 450 to 500, the table gains 50.
                tableViewStatus.setPrefWidth(newWidth - stageWidth + tableViewStatus.getPrefWidth());
                stageWidth = newWidth;
            });    
            
            stage.heightProperty().addListener(obsHeight -> {
                double newHeight = stage.getHeight();
                // The first height, set during show(), becomes the baseline without a shift.
                if (stageHeight > 0) tableViewStatus.setPrefHeight(newHeight - stageHeight + tableViewStatus.getPrefHeight());
                stageHeight = newHeight;
            }); 

            stage.show();   
            
            // The size after show() becomes the baseline for later resizes.
            stageWidth = stage.getWidth();
            stageHeight = stage.getHeight();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    /**
     * Runs on the executor thread, rewriting tableContent and building a fresh list. Only the
     * final setItems goes to the JavaFX thread through Platform.runLater, because scene nodes may
     * only change there. An exception thrown here cancels all later scheduled runs.
     */
    private void updateXcvrStatus(){
        final ObservableList<Status> data = FXCollections.observableArrayList();
        for (int i=0; i<channelNumber; i++) {           
            tableContent[i][0] = Integer.toString(i);
            // The status masks are read again for each channel, so the rows of one update may come
            // from different reads.
            tableContent[i][1] = (0 != (currentXcvr.getPllStatus() & (1 << i))) ? "Locked" : "Not Locked";
            tableContent[i][2] = (0 != (currentXcvr.getPtnStatus() & (1 << i))) ? "Synced" : "Not Synced";
            tableContent[i][3] = String.format("%s",currentXcvr.errorsArray[i]);
            tableContent[i][4] = String.format("%s",currentXcvr.errorsRateArray[i]);
            data.add(new Status(tableContent[i][0],tableContent[i][1], tableContent[i][2], tableContent[i][3], tableContent[i][4]));
        } 
        Platform.runLater(() -> tableViewStatus.setItems(data));
    }
    
    /**
     * Shuts the executor down, waits up to 2000 ms for a running update to finish, then clears
     * exec so that a repeated call does nothing.
     */
    private void winClose() {
        if (null != exec) {
            if (!exec.isShutdown()) {
                exec.shutdown();
                try {
                    exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                } /* try */
                exec = null;
            } /* if */
        } /* if */
    }    
    
    /**
     * Row model with one string property per column; the table columns read its values through the
     * getters.
     */
    public class Status {

        private final SimpleStringProperty channel;
        private final SimpleStringProperty pllLock;
        private final SimpleStringProperty ptnSync;
        private final SimpleStringProperty errors;
        private final SimpleStringProperty errorsRate;
        
        public Status(String chan, String pll, String ptn, String err, String errRate) {
            this.channel = new SimpleStringProperty(chan);
            this.pllLock = new SimpleStringProperty(pll);
            this.ptnSync = new SimpleStringProperty(ptn);
            this.errors = new SimpleStringProperty(err);
            this.errorsRate = new SimpleStringProperty(errRate); 
        }

        public String getChannel() {
            return channel.get();
        }

        public void setChannel(String chan) {
            channel.set(chan);
            
        }

        public String getPllLock() {
            return pllLock.get();
        }

        public void setPllLock(String pll) {
            pllLock.set(pll);
        }

        public String getPtnSync() {
            return ptnSync.get();
        }

        public void setPtnSync(String ptn) {
            ptnSync.set(ptn);
        }
        
        public String getErrors() {
            return errors.get();
        }

        public void setErrors(String err) {
            errors.set(err);
        }
        
        public String getErrorsRate() {
            return errorsRate.get();
        }

        public void setErrorsRate(String err) {
            errorsRate.set(err);
        }

    }  
}
