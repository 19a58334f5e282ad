/*
 * Opens a separate window that lists nine board locations, each with a local and a remote
 * temperature, refreshed about once a second. The constructor builds and shows the window, then
 * starts a single-thread executor. The executor's task reads every location and swaps a new row
 * list into the table on the FX thread. Local readings come from a packet command chosen by the
 * row index; remote readings exist for only six of the locations. Hiding or closing the window
 * shuts the executor down and re-enables the power view's button.
 */
package com.quabelia.bts;

import com.quabelia.bts.pwr.Power;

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

public class LocalTemperature {
    public LocalTemperature(Power pwr) {
        power = pwr;
        // Nine rows of location, local and remote text. All entries start as null, so the first
        // table shows empty cells until the first update.
        tableContent = new String[9][3];
        // Builds and shows a Stage, which JavaFX allows only on its application thread, so this
        // constructor must be called there.
        initComponents(tableContent, 9);
        exec = new ScheduledThreadPoolExecutor(1);
        class localTempTask implements Runnable {
            @Override
            public void run() {
                updateTemperature();
            }
        }
        // The first read runs at once; each later one starts 1000 ms after the previous pass ends.
        exec.scheduleWithFixedDelay(new localTempTask(), 0, DELAY, TimeUnit.MILLISECONDS);
    }

    public void initComponents(String[][] contents, int size) {
        try {
            stage = new Stage();
            final Group rootGroup = new Group();
            // Each row gets 24 pixels, plus room for the header, so nine rows give a 250 by 241
            // scene.
            Scene scene = new Scene(rootGroup, 250.0, size * 24 + 25);
            scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());

            // Create tableview
            ObservableList<TempOfLocation> data = FXCollections.observableArrayList();
            for (int i = 0; i < size; i++) {
                data.add(new TempOfLocation(contents[i][0],
                        contents[i][1], contents[i][2]));
            }
            tableViewTemp.setPrefHeight(size * 24 + 27);
            tableViewTemp.setItems(data);

            // Create table columns
            TableColumn<TempOfLocation, String> tableColumnLocation = new TableColumn("location");
            tableColumnLocation.setMinWidth(80);
            tableColumnLocation.setCellValueFactory(
                    new PropertyValueFactory<>("location"));
            tableColumnLocation.setEditable(false);
            tableColumnLocation.setSortable(false);

            TableColumn<TempOfLocation, String> tableColumnLocalTemp = new TableColumn("local temp");
            tableColumnLocalTemp.setMinWidth(80);
            tableColumnLocalTemp.setCellValueFactory(
                    new PropertyValueFactory<>("localTemp"));
            tableColumnLocalTemp.setEditable(false);
            tableColumnLocalTemp.setSortable(false);

            TableColumn<TempOfLocation, String> tableColumnRemoteTemp = new TableColumn("remote temp");
            tableColumnRemoteTemp.setMinWidth(80);
            tableColumnRemoteTemp.setCellValueFactory(
                    new PropertyValueFactory<>("remoteTemp"));
            tableColumnRemoteTemp.setEditable(false);
            tableColumnRemoteTemp.setSortable(false);

            tableViewTemp.setItems(data);
            tableViewTemp.getColumns().addAll(tableColumnLocation, tableColumnLocalTemp, tableColumnRemoteTemp);

            AnchorPane anchorPane = new AnchorPane();
            anchorPane.getChildren().add(tableViewTemp);
            ((Group) scene.getRoot()).getChildren().addAll(anchorPane);

            stage.setScene(scene);
            stage.setTitle("Local Temperature");
            stage.sizeToScene();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
            stage.setMaximized(false);
            // Hiding and close requests both call winClose(); the second call finds exec null and
            // does nothing.
            stage.setOnHiding(event -> {
                power.powerView.buttonLocalTemp.setDisable(false);
                winClose();
            });
            stage.setOnCloseRequest(event -> {
                winClose();
            });

            // The table grows or shrinks by the same amount as the stage. Widening the stage from
            // 250 to 300 adds 50 to the table's preferred width. The first width, set during
            // show(), turns the unset (-1) preferred width into one pixel less than the stage's;
            // the first height is only taken as the base, since the table's height is set above.
            stage.widthProperty().addListener((observable) -> {
                double newWidth = stage.getWidth();
                tableViewTemp.setPrefWidth(newWidth - stageWidth + tableViewTemp.getPrefWidth());
                stageWidth = newWidth;
            });

            stage.heightProperty().addListener((observable) -> {
                double newHeight = stage.getHeight();
                if (stageHeight > 0) {
                    tableViewTemp.setPrefHeight(newHeight - stageHeight + tableViewTemp.getPrefHeight());
                }
                stageHeight = newHeight;
            });

            stage.show();

            // The size after show() becomes the base that the resize listeners compare against.
            stageWidth = stage.getWidth();
            stageHeight = stage.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a fresh row list each pass and swaps it in whole on the FX thread. A negative reading
     * means no value and is shown as "--". An exception ends the pass, and the next pass tries
     * again.
     */
    private void updateTemperature() {
        ObservableList<TempOfLocation> data = FXCollections.observableArrayList();
        try {
            // location, tableContent and the argument table in getLocalTemp all have nine entries,
            // so index i names the same place in each.
            for (int i = 0; i < location.length; i++) {
                tableContent[i][0] = location[i];
                double temp = getLocalTemp(i);
                
                if(temp < 0)
                    tableContent[i][1] = "--";
                else
                    tableContent[i][1] = 
                            String.format("%02.2f °C", temp);
                
                temp = getRemoteTemp(i);
                
                if(temp < 0)
                    tableContent[i][2] = "--";
                else
                    tableContent[i][2] = 
                            String.format("%02.2f °C", temp);
                
                data.add(new TempOfLocation(tableContent[i][0], tableContent[i][1], tableContent[i][2]));
            }
            // The list is built off the FX thread and handed over whole, so the table never sees a
            // half-filled list.
            Platform.runLater(() -> tableViewTemp.setItems(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private double getLocalTemp(int index) {
        // One argument set per location, in the same order as the location array.
        int[][] args = {{0x01}, {0x10001}, {0x20001}, {0x30001},
                        {0x40001}, {0x50001}, {0x70001}, {0x80001}, {0xa0001}};
        int[] ret = {0};
        double temp = -1.0;

        try {
            ret = power.packetService.packetSendCmd(0x19, args[index]);
            // A reply counts only if it has exactly two words and the first is 0x1000. The second
            // word is divided by 256, so 6784 gives 26.5. Any other reply, or an exception, leaves
            // -1, which is shown as "--".
            if ((ret.length == 2) && (ret[0] == 0x1000)) {
                temp = ret[1] / 256.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return temp;
    }
    
    private double getRemoteTemp(int index) {
        double temp = -1.0;

        // Core_L1, Core_L3 and Core_L4 match no case and return -1, so their remote column shows
        // "--". The value from readMAX31730 is returned unchanged.
        switch (location[index]) {
            case "Core_L0":
                temp = power.powerView.powerDriver.readMAX31730(0, 1);
                break;
            case "Core_L2":
                temp = power.powerView.powerDriver.readMAX31730(1, 1);
                break;
            case "12A_L5":
                temp = power.powerView.powerDriver.readMAX31730(0, 2);
                break;
            case "12C_L7":
                temp = power.powerView.powerDriver.readMAX31730(0, 3);
                break;
            case "13A_L8":
                temp = power.powerView.powerDriver.readMAX31730(1, 2);
                break;
            case "13C_L10":
                temp = power.powerView.powerDriver.readMAX31730(1, 3);
                break;
            default:
                break;
        }
        
        return temp;
    }

    private void winClose(){
        // Waits up to 2000 ms for a running pass to finish, then drops the executor so later calls
        // skip this block.
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }
    }
    
    protected Power power;
    private String[][] tableContent;
    private Stage stage;
    private ScheduledThreadPoolExecutor exec;
    private static final int DELAY = 1000;   // Unit: millisecond
    private double stageWidth;
    private double stageHeight;

    /**
     * Created once with the object. initComponents adds its columns, and updateTemperature
     * replaces its items.
     */
    private final TableView<TempOfLocation> tableViewTemp = new TableView<>();
    private String[] location = {"Core_L0", "Core_L1", "Core_L2", "Core_L3", "Core_L4",
                                 "12A_L5", "12C_L7", "13A_L8", "13C_L10"};

    /**
     * Table row for one location. Its getter names match the "location", "localTemp" and
     * "remoteTemp" keys given to PropertyValueFactory.
     */
    public class TempOfLocation {
        private final SimpleStringProperty location;
        private final SimpleStringProperty localTemp;
        private final SimpleStringProperty remoteTemp;

        public TempOfLocation(String loc, String temp, String remote) {
            this.location = new SimpleStringProperty(loc);
            this.localTemp = new SimpleStringProperty(temp);
            this.remoteTemp = new SimpleStringProperty(remote);
        }

        public String getLocation() {
            return location.get();
        }

        public void setLocation(String loc) {
            location.set(loc);
        }

        public String getLocalTemp() {
            return localTemp.get();
        }

        public void setLocalTemp(String temp) {
            localTemp.set(temp);
        }

        public String getRemoteTemp() {
            return remoteTemp.get();
        }

        public void setRemoteTemp(String temp) {
            remoteTemp.set(temp);
        }
    }
}
