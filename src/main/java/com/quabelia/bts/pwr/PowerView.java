/*
 * Drives a JavaFX window that charts either one power rail's current or one temperature sensor,
 * fills a table of voltage, current and power for twelve rails, logs samples to CSV, and reads or
 * writes fan temperature ranges. Each updatePowerData call is one step. In power mode, readPower
 * fills the shared voltage, current and powerw fields, updateCurrentCharts pushes the smoothed
 * current into the data history, and recordLog writes the sample. In temperature mode,
 * updateTemperature copies the selected sensor into temperature and updateTempCharts pushes it.
 * Both modes share the data, ave_a, min_a and max_a buffers, so each tab, rail or sensor switch
 * clears them. register must supply bts and power, and powerDriver must be set from outside,
 * before any handler or update runs.
 */
package com.quabelia.bts.pwr;

import com.quabelia.bts.BTS;
import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.LocalTemperature;

import static com.quabelia.bts.MsgBox.errDialog;
import static com.quabelia.bts.MsgBox.infoDialog;
import static com.quabelia.bts.QUARTUS.myLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class PowerView implements Initializable {

    public BTS bts;
    public Power power;

    public Stage stagePower;
    /**
     * Offset from the cursor to the window's top-left corner, taken on mouse press and added back
     * on each drag.
     */
    public double dragX;
    public double dragY;

    private LocalTemperature tsd;

    /**
     * Plot size in pixels, measured on canvasPower in initialize; the temperature canvas is drawn
     * with the same size.
     */
    public int max_plot_x = 0;
    public int max_plot_y = 0;
    /**
     * Chart history, one value per pixel column, with index 0 the newest sample; it holds mA in
     * power mode and half-degrees in temperature mode.
     */
    public int[] data;
    /**
     * Units per pixel of the vertical scale, taken from scalar_buf in power mode and set to 1 in
     * temperature mode, so full scale is scalar_val * max_plot_y.
     */
    public int scalar_val;
    /**
     * Y values of the red maximum and yellow minimum lines; they copy max_a and min_a after each
     * stored sample.
     */
    private int high_val = 0;
    private int low_val = 100;
    /**
     * Latest readings shared by readPower, the charts and recordLog: voltage in mV, current in mA,
     * powerw in mW, temperature in °C.
     */
    public double current, voltage, powerw, temperature;
    /**
     * ave_a is a 16-slot moving-average window whose slot 0 holds the newest raw sample; ave_len
     * counts the filled slots, up to 16, and is the divisor.
     */
    private int ave_len = 0;
    private int[] ave_a = new int[16];
    /**
     * Largest and smallest raw sample since the last reset; a min_a of 0 counts as no minimum yet,
     * so a zero minimum is replaced by the next sample.
     */
    public int min_a, max_a;
    /**
     * Zero-length array used only as the monitor for the averaging block.
     */
    private byte[] lock = new byte[0];
    /**
     * Set to 1 by a table click; the next updateCurrentCharts call consumes it by resetting the
     * history and skipping that sample.
     */
    int rail_change = 0;
    /**
     * Number of further samples during which the autoscale may shrink the scale; reset sets it
     * back to 5 and each current sample decrements it.
     */
    int correct_flag = 5;
    /**
     * Full-scale current choices in mA, smallest first; the autoscale searches them in this order.
     */
    private final int currentScales[] = {400, 600, 800, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 16000, 20000, 40000, 80000};
    /**
     * scalar_buf[i] is currentScales[i] divided by the plot height with integer division, giving
     * mA per pixel; on a 200-pixel canvas, 10000 gives 50.
     */
    private int scalar_buf[] = new int[17];
    private final int fastDelay = 500;
    private final int mediumDelay = 1000;
    private final int slowDelay = 2000;
    /**
     * updatePowerData rebuilds the rail table once every five power-mode calls.
     */
    private final int TABLE_UPDATE_TIME = 5;
    public PowerDriver powerDriver;
    /**
     * Text for each rail row (name, voltage, current and power), rebuilt on each table refresh.
     */
    private String tableContent[][] = new String[12][5];
    /**
     * Rail names; an index here is the readPower rail number, the table row and the CSV rail
     * column.
     */
    private String railArrays[] = new String[]{"FPGA_VCC", "HBM_U50_U51_VCCIO", "P12V_AUX1_IN", "P12V_AUX2_FET", "P1V2_INPUT", "VCCEHT_UX_GDR_U10_U20_U22", "P5V0", "P1V8_IN", "VCC_HSSI_GDR_U20_U22", "3V3_STBY", "VCC_HSSI_GDR_U10", "VCCH"};
    /**
     * Sensor names; an index here matches the temp array built in updateTemperature and the
     * labelTempN click handlers.
     */
    private String tempArrays[] = new String[]{"FP_D", "DTS_D", "U12_RNR_D", "U10_GDR_D", "U20_GDR_D", "U22_GDR_D", "QSFPDD_0", "QSFPDD_1", "QSFPDD_800"};
    private int tempIndex = 0;
    private boolean tempCurve = false;

    private final int QSFP_NUM = 3;
    private boolean[] qsfpExeFlag = {true, true, true}; // QSFP read every cycle while the last read succeeded
    /**
     * Counts updateTemperature calls; a module whose last read returned -1 is retried only when
     * this count is a multiple of 30. Being static, it is shared by every PowerView.
     */
    private static int qsfpExeCnt = 0;

    /**
     * Rail index charted in power mode, changed by clicking a table row.
     */
    private int playIndex = 0;
    private int vout = 0;

    /**
     * Set from the record checkbox; recordLog writes only while it is true.
     */
    private boolean logRecording = false;
    public PrintWriter printWriter;
    /**
     * Counts power-mode calls since the last table refresh.
     */
    private int tableUpdate = 0;

    /**
     * Sizes the history to the canvas and builds the per-pixel scale table. It starts at scale
     * entry 12 (10000 mA) and sets scalar_val before the first paint, because paintComponent
     * divides by it.
     */
    public void initialize(URL url, ResourceBundle rb) {
        max_plot_x = (int) canvasPower.getWidth();
        data = new int[max_plot_x];
        max_plot_y = (int) canvasPower.getHeight();

        for (int i = 0; i < currentScales.length; i++) {
            scalar_buf[i] = currentScales[i] / (max_plot_y);
        }
        scalar_val = scalar_buf[12];
        paintComponent();

        // PropertyValueFactory looks up getRail, getVoltage, getCurrent and getPower on PowerData
        // by name, so these strings must match those getters.
        tableColumnRail.setCellValueFactory(new PropertyValueFactory<>("Rail"));
        tableColumnVoltage.setCellValueFactory(new PropertyValueFactory<>("Voltage"));
        tableColumnCurrent.setCellValueFactory(new PropertyValueFactory<>("Current"));
        tableColumnPower.setCellValueFactory(new PropertyValueFactory<>("Power"));

        // Each column gets clickable cells that select the charted rail.
        tableColumnRail.setCellFactory(new TaskCellFactory());
        tableColumnVoltage.setCellFactory(new TaskCellFactory());
        tableColumnCurrent.setCellFactory(new TaskCellFactory());
        tableColumnPower.setCellFactory(new TaskCellFactory());

        tableViewPowerData.addEventFilter(ScrollEvent.ANY, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent t) {
            }
        });
        
        // The window is undecorated, so moving, minimizing and closing are done by the title-pane
        // and button handlers below.
        stagePower = new Stage(StageStyle.UNDECORATED);
        stagePower.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/quabelia/bts/res/pwr-w.png")));
    }

    /**
     * Supplies the BTS and Power objects that the handlers and the fan-range code call into.
     */
    public void register(BTS bTS, Power p) {
        this.bts = bTS;
        this.power = p;
    }

    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- Power window minimize]");
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- Power window closing]");
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        stage.close();
        power.close();
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        // The offset stored on press keeps the grab point under the cursor. With the window at x
        // 100 and the press at screen x 130, dragX is -30; dragging to 180 moves the window to
        // 150.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) (event.getSource())).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML
    private void comboBoxSpeedOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- comboBoxSpeed On Action]");
        speed_changed();
    }

    @FXML
    private void buttonResetOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- buttonReset On Action]");
        reset();
    }

    @FXML
    private void buttonLocalTempOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- buttonLocalTemp On Action]");
        // Local FPGA temperature is offered only when the loaded image is COMP or RDIMM; any other
        // image gets an info dialog instead.
        if (power.fpgaImage != ImageType.COMP && power.fpgaImage != ImageType.RDIMM) {
            infoDialog("Information", "Please use BTS Configure Menu/Quartus Prime Programmer to program bts_comp.sof or bts_dimm.sof to get temperature of Agilex 7 FPGA.");
        } else {
            try {
                if (null != power) {
                    tsd = new LocalTemperature(power);
                    // The button is disabled only after LocalTemperature was built without an
                    // exception, so a failed attempt leaves it clickable.
                    buttonLocalTemp.setDisable(true);
                }
            } catch (Exception ex) {
                myLogger.severe(ex.toString());
            }
        }
    }

    @FXML
    private void checkboxDataRecordOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- checkboxDataRecord On Action]");
        logRecording = checkboxDataRecord.isSelected();
        try {
            if (logRecording) {
                // Each recording gets a new file named from the month, day and time to the second,
                // inside a log directory created if missing. The header matches the columns
                // recordLog writes.
                DateFormat format = new SimpleDateFormat("MMddHHmmss");
                String time = format.format(new Date());
                new File("log/").mkdir();
                File file = new File("log/PWR" + time + ".csv");
                printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                printWriter.println("Time,Rail,Voltage(mV),Current(mA),Power(mW)");
            } else {
                // logRecording is already false here, so recordLog writes no new rows; the
                // one-second sleep runs on the FX thread before the writer is closed and dropped.
                Thread.sleep(1000);
                printWriter.close();
                printWriter = null;
            }
        } catch (IOException | InterruptedException ex) {
            myLogger.severe(ex.toString());
        }
    }

    @FXML
    private void checkboxBetaCompOnAction(ActionEvent event) {
        myLogger.config("[Power Event -- MAX31730 checkBoxBetaCompensation On Action]");
        boolean en = checkboxBetaComp.isSelected();
        // Two MAX31730 chips are set. When enabling, the six beta values (chips 0 and 1, channels
        // 1 to 3) are logged on one line, each six characters wide.
        enableMAX31730BetaComp(2, en);
        if (en) {
            String logStr = "Beta Compensation Values:";
            for (int index = 0; index < 2; index++) {
                for (int chan = 1; chan < 4; chan++) {
                    logStr += String.format("%6d", powerDriver.readMAX31730BetaValue(index, chan));
                }
            }
            myLogger.info(logStr);
        }

        // The history is cleared so the curve restarts with readings taken under the new setting.
        reset();
    }

    @FXML
    private void labelTemp0OnMouseClicked(MouseEvent event) {
        myLogger.info("[Power Event -- label Temp0 On Mouse Clicked]");
        // reset runs before the index changes, so the old sensor's history is not drawn under the
        // new title.
        reset();
        tempIndex = 0;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp1OnMouseClicked(MouseEvent event) {
        myLogger.info("[Power Event -- label Temp1 On Mouse Clicked]");
        reset();
        tempIndex = 1;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp2OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp2 On Mouse Clicked]");
        reset();
        tempIndex = 2;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp3OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp3 On Mouse Clicked]");
        reset();
        tempIndex = 3;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp4OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp4 On Mouse Clicked]");
        reset();
        tempIndex = 4;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp5OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp5 On Mouse Clicked]");
        reset();
        tempIndex = 5;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp6OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp6 On Mouse Clicked]");
        reset();
        tempIndex = 6;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp7OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp7 On Mouse Clicked]");
        reset();
        tempIndex = 7;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void labelTemp8OnMouseClicked(MouseEvent event) {
        myLogger.config("[Power Event -- label Temp8 On Mouse Clicked]");
        reset();
        tempIndex = 8;
        labelTempChartTitle.setText(tempArrays[tempIndex]);
    }

    @FXML
    private void tabPwrOnSelectionChanged(Event event) {
        myLogger.info("[Power Event -- tabPWR selected on]");
        // Both tabs share the same history buffers, so switching modes resets them; otherwise mA
        // values would be drawn on the temperature scale.
        tempCurve = false;
        reset();
    }

    @FXML
    private void tabTempOnSelectionChanged(Event event) {
        myLogger.info("[Power Event -- tabTEMP selected on]");
        tempCurve = true;
        reset();
    }

    @FXML
    private void buttonFanRangeDefaultOnAction(ActionEvent event) {
        myLogger.info("[Power Event -- buttonFanRangeDefault On Action]");
        // Default ranges as low, high pairs: fan 0 runs 40 to 65 °C and fan 1 runs 60 to 75 °C.
        final byte[] tmp = {40, 65, 60, 75};
        // The wait cursor stays until the task's onSucceeded handler, which JavaFX runs on the FX
        // thread after call() returns normally.
        stagePower.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // The Nios lock is taken on a worker thread so the FX thread is not blocked. The
                // text fields change, on the FX thread, only when the write succeeded.
                if (power.srt.getlock(true)) {
                    myLogger.info("Get lock from Nios success.");
                    boolean ret = powerDriver.setFanParaToNios(tmp);
                    if (ret) {
                        Platform.runLater(() -> textFieldDispaly(tmp));
                    }
                    // The lock is released only when it was acquired.
                    power.srt.getlock(false);
                }
                return null;
            }
        };
        task.setOnSucceeded(workerEvent -> {
            stagePower.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void buttonFanRangeSetOnAction(ActionEvent event) {
        myLogger.info("[Power Event -- buttonFanRangeSet On Action]");
        stagePower.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                if (power.srt.getlock(true)) {
                    myLogger.info("Get lock from Nios success.");
                    // textField2Mailbox validates the fields and writes to Nios while the lock is
                    // held; its error dialog is posted back to the FX thread.
                    textField2Mailbox();
                }
                power.srt.getlock(false);
                return null;
            }
        };
        task.setOnSucceeded(workerEvent -> {
            stagePower.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void buttonPIDOnAction(ActionEvent event) {
        myLogger.info("[Power Event -- buttonPID On Action]");
    }

    /**
     * Throws with a message when a bound is outside 0 to 200 °C or low is not below high;
     * otherwise it returns false, so callers count a fan as valid when no exception is raised. For
     * example, 70 and 60 throws, while 60 and 70 returns false.
     */
    private boolean isFanRangeNotFeasible(int low, int high) throws Exception {
        // check range 0~200
        if (low < 0 || low > 200) {
            throw new Exception(String.format("low fan threshold %d°C exceed temp range 0~200°C", low));
        }

        if (high < 0 || high > 200) {
            throw new Exception(String.format("high fan threshold %d°C exceed temp range 0~200°C", high));
        }

        if (low >= high) {
            throw new Exception(String.format("low fan threshold %d°C higher than high fan threshold %d°C", low, high));
        }

        return false;
    }

    private void textField2Mailbox() {
        byte[] tmp = new byte[4];
        int num = 0;
        try {
            for (int idx = 0; idx < 2; idx++) {
                // getField finds only public fields, so the four fan-range text fields must stay
                // public and keep the names textFieldFanRangeL0, L1, H0 and H1.
                TextField textFieldFanRangeL = (TextField) this.getClass().getField("textFieldFanRangeL" + Integer.toString(idx)).get(this);
                TextField textFieldFanRangeH = (TextField) this.getClass().getField("textFieldFanRangeH" + Integer.toString(idx)).get(this);

                // NumberFormat.parse reads the leading number in the default locale and intValue
                // truncates, so 45.7 becomes 45; text that does not start with a number throws
                // ParseException.
                int low = NumberFormat.getInstance().parse(textFieldFanRangeL.getText()).intValue();
                int high = NumberFormat.getInstance().parse(textFieldFanRangeH.getText()).intValue();
                // num gains one for each fan that passes. The first invalid fan throws, which ends
                // the loop with num below 2, so nothing is written.
                num += isFanRangeNotFeasible(low, high) ? 0 : 1;
                // tmp holds fan 0 low, fan 0 high, fan 1 low, fan 1 high, as unsigned bytes.
                tmp[2 * idx] = (byte) low;
                // Values up to 200 still fit: 200 is stored as byte -56 and read back as 200 with
                // & 0xFF.
                tmp[2 * idx + 1] = (byte) high;
            }
        } catch (Exception ex) {
            myLogger.severe(ex.toString());
            // use Platform.runlater when invoke error message dialog
            Platform.runLater(() -> {
                errDialog("Error", "Input error value!\nYou should input digital number.\n" + ex.toString());
            });
        }

        // both fan low-high ranges valid, write range values to Nios
        if (num == 2) {
            myLogger.info(String.format("Set Fan Range to Mailbox: %d-%d, %d-%d(°C)", tmp[0] & 0xFF, tmp[1] & 0xFF, tmp[2] & 0xFF, tmp[3] & 0xFF));
            this.powerDriver.setFanParaToNios(tmp);
        }
    }

    /**
     * Fills the four fan-range fields from a low, high, low, high array read as unsigned bytes;
     * any other length is logged and ignored. A reflection failure for one fan is logged and the
     * other fan is still filled.
     */
    private void textFieldDispaly(byte[] temps) {
        if (temps.length != 4) {
            myLogger.severe("temp range para error!");
            return;
        }

        for (int idx = 0; idx < 2; idx++) {
            try {
                myLogger.info(String.format("fan[%d] temp range:%d-%d", idx, temps[2 * idx] & 0xFF, temps[2 * idx + 1] & 0xFF));
                TextField textFieldFanRangeL = (TextField) this.getClass().getField("textFieldFanRangeL" + Integer.toString(idx)).get(this);
                TextField textFieldFanRangeH = (TextField) this.getClass().getField("textFieldFanRangeH" + Integer.toString(idx)).get(this);
                textFieldFanRangeL.setText(String.format("%d", temps[2 * idx] & 0xFF));
                textFieldFanRangeH.setText(String.format("%d", temps[2 * idx + 1] & 0xFF));
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                myLogger.severe(ex.toString());
            }
        }

    }

    /**
     * Reads the fan ranges from Nios under the same lock the writers use, then shows them in the
     * text fields.
     */
    public void mailbox2TextField() {
        if (this.power.srt.getlock(true)) {
            myLogger.info("Get lock from Nios success.");
            byte[] temps = this.powerDriver.getFanParaFromNios();
            textFieldDispaly(temps);
        }
        this.power.srt.getlock(false);
    }

    /**
     * Holds the bts lock around the driver calls. A chip is written only when its channel 1 status
     * differs from the requested one, so repeating the same value makes no writes.
     */
    public void enableMAX31730BetaComp(int chipNum, boolean enable) {
        bts.lock_p();
        for (int i = 0; i < chipNum; i++) {
            if (enable != powerDriver.getMAX31730BetaCompStatus(i, 1)) {
                powerDriver.setMAX31730BetaCompStatus(i, enable);
            }
        }
        bts.unlock_p();
    }

    /**
     * Redraws the active canvas: dark background, a 10 by 10 grid, the red maximum and yellow
     * minimum lines, then the green trace. The +0.5 offsets put one-pixel lines on pixel centres
     * so they are drawn sharp. Either canvas is drawn with max_plot_x and max_plot_y, which were
     * measured on canvasPower.
     */
    public void paintComponent() {
        GraphicsContext g = tempCurve ? canvasTemp.getGraphicsContext2D() : canvasPower.getGraphicsContext2D();
        double width = (tempCurve ? canvasTemp.getWidth() : canvasPower.getWidth()) + 0.5;
        double height = (tempCurve ? canvasTemp.getHeight() : canvasPower.getHeight()) + 0.5;

        g.clearRect(0.5, 0.5, width, height);
        g.setFill(Color.rgb(20, 20, 20));
        g.fillRect(0.5, 0.5, max_plot_x + 0.5, max_plot_y + 0.5);

        g.setStroke(Color.rgb(0, 100, 100));
        for (int i = 0; i < 10; i++) {
            // max_plot_y / 10 is integer division, so on a 205-pixel canvas the grid lines fall
            // every 20 pixels.
            g.strokeLine(0.5, max_plot_y / 10 * i + 0.5, max_plot_x + 0.5, max_plot_y / 10 * i + 0.5);
            g.strokeLine(max_plot_x / 10 * i + 0.5, 0.5, max_plot_x / 10 * i + 0.5, max_plot_y + 0.5);
        }

        g.setStroke(Color.rgb(255, 0, 0));
        // A value v sits max_plot_y - v / scalar_val pixels down, using integer division: with
        // scale 80 and height 200, 8000 mA is drawn at y 100.
        g.strokeLine(0.5, (max_plot_y - high_val / scalar_val) + 0.5, max_plot_x + 0.5, (max_plot_y - high_val / scalar_val) + 0.5);

        g.setStroke(Color.rgb(255, 255, 0));
        g.strokeLine(0.5, (max_plot_y - low_val / scalar_val) + 0.5, max_plot_x + 0.5, (max_plot_y - low_val / scalar_val) + 0.5);

        g.setStroke(Color.rgb(0, 255, 0));
        // j walks the history from the oldest sample at x 0 to the newest at the right edge; each
        // step joins data[j] to data[j - 1] across one pixel.
        int j = max_plot_x - 1;
        for (int i = 0; i < max_plot_x - 1; i++) {
            int start_y = (max_plot_y - data[j--] / scalar_val);
            int end_y = (max_plot_y - data[j] / scalar_val);

            // Low values are clamped two pixels above the bottom edge so a zero trace stays
            // visible.
            if (start_y >= (max_plot_y - 2)) {
                start_y = max_plot_y - 2;
            }
            if (end_y >= (max_plot_y - 2)) {
                end_y = max_plot_y - 2;
            }

            g.strokeLine(i + 0.5, start_y + 0.5, i + 0.5 + 1, end_y + 0.5);
        }
    }

    /**
     * Takes one current sample: autoscale on the FX thread, push a 16-sample moving average into
     * the history, track the raw min and max, then refresh labels and repaint. A negative current,
     * shown as -- in the table, leaves the history untouched, but the labels and chart are still
     * refreshed.
     */
    public synchronized void updateCurrentCharts() {
        // A pending rail switch consumes this sample: the history is cleared and nothing is drawn
        // until the next call.
        if (rail_change > 0) {
            rail_change--;
            reset();
            return;
        } else if (current >= 0) {
            Platform.runLater(() -> {
                // Scales up when the sample passes 85% of full scale, choosing the first scale
                // whose 85% exceeds it. With height 200 and scale 50 (10000 mA), 9000 mA exceeds
                // 8500, so 80 (16000 mA, threshold 13600) is picked. Above the largest scale
                // nothing changes.
                if (current > ((double) max_plot_y * (double) scalar_val * 17 / 20)) {
                    for (int i = 0; i < scalar_buf.length; i++) {
                        if (current < ((double) max_plot_y * (double) scalar_buf[i] * 17 / 20)) {
                            scalar_val = scalar_buf[i];
                            break;
                        }
                    }
                }
                // Scales down only in the first five samples after reset, when the sample is under
                // 15% of full scale. It scans from the largest scale for the first whose 15% is
                // below the sample, or falls back to the smallest. correct_flag is decremented on
                // every sample because it is tested first.
                if ((0 < correct_flag--) && (current < ((double) max_plot_y * (double) scalar_val * 3 / 20))) {
                    for (int i = scalar_buf.length - 1; i >= 0; i--) {
                        if (current > ((double) max_plot_y * (double) scalar_buf[i] * 3 / 20) || i == 0) {
                            scalar_val = scalar_buf[i];
                            break;
                        }
                    }
                }
            });
            // Slot 0 takes the raw sample before averaging; the history shifts right one place,
            // dropping its oldest column.
            ave_a[0] = (int) current;
            for (int i = max_plot_x - 1; i > 0; i--) {
                data[i] = data[i - 1];
            }
            int ave = 0;
            synchronized (lock) {
                if (ave_len < 16) {
                    ave_len++;
                }
                for (int i = 0; i < ave_len; i++) {
                    ave += ave_a[i];
                }
                // Mean over the filled slots. After reset, samples 100 then 200 give 100 and then
                // (200 + 100) / 2 = 150, because the shift below copies each sample into slot 1.
                data[0] = ave / ave_len;
                for (int i = 15; i >= 1; i--) {
                    ave_a[i] = ave_a[i - 1];
                }
                // Min and max follow the raw sample in slot 0, not the average, so the labels can
                // show peaks that the green trace smooths out.
                if ((min_a > ave_a[0]) || (min_a == 0)) {
                    min_a = ave_a[0];
                }
                if (max_a < ave_a[0]) {
                    max_a = ave_a[0];
                }
                high_val = max_a;
                low_val = min_a;
            }
        }
        Platform.runLater(() -> {
            labelPowerRMS.setText(Integer.toString(data[0]) + " mA");
            labelPowerMax.setText(Integer.toString(high_val) + " mA");
            labelPowerMin.setText(Integer.toString(low_val) + " mA");
            // Scale labels show full scale and half scale: scale 80 on a 200-pixel canvas gives
            // 16000mA and 8000mA.
            labelPowerScaleHigh.setText(scalar_val * max_plot_y + "mA");
            labelPowerScaleMedium.setText(scalar_val * max_plot_y / 2 + "mA");
            paintComponent();
        });
    }

    /**
     * Uses the same moving average as updateCurrentCharts with a fixed scale of 1, storing twice
     * the temperature so each pixel is half a degree. Readings outside 0 to 100 °C are not stored,
     * but the labels and chart still refresh.
     */
    public synchronized void updateTempCharts() {
        if (temperature >= 0 && temperature <= 100) {
            scalar_val = 1;
            // The cast truncates: 37.6 °C becomes 75, shown as 37 °C after the / 2 in the labels.
            ave_a[0] = (int) (temperature * 2);
            for (int i = max_plot_x - 1; i > 0; i--) {
                data[i] = data[i - 1];
            }
            int ave = 0;
            synchronized (lock) {
                if (ave_len < 16) {
                    ave_len++;
                }
                for (int i = 0; i < ave_len; i++) {
                    ave += ave_a[i];
                }
                data[0] = ave / ave_len;
                for (int i = 15; i >= 1; i--) {
                    ave_a[i] = ave_a[i - 1];
                }
                if ((min_a > ave_a[0]) || (min_a == 0)) {
                    min_a = ave_a[0];
                }
                if (max_a < ave_a[0]) {
                    max_a = ave_a[0];
                }
                high_val = max_a;
                low_val = min_a;
            }
        }
        Platform.runLater(() -> {
            labelTempRMS.setText(Integer.toString(data[0] / 2) + " °C");
            labelTempMax.setText(Integer.toString(high_val / 2) + " °C");
            labelTempMin.setText(Integer.toString(low_val / 2) + " °C");
            // With scale 1, the top of a 200-pixel chart is 200 half-degrees, labelled 100°C, and
            // the middle is labelled 50°C.
            labelTempScaleHigh.setText(scalar_val * max_plot_y / 2 + "°C");
            labelTempScaleMedium.setText(scalar_val * max_plot_y / 4 + "°C");
            paintComponent();
        });
    }

    // shows the wait/hand cursor on the fan range buttons
    public void setButtonsStyle(String style) {
        buttonFanRangeDefault.setStyle(style);
        buttonFanRangeSet.setStyle(style);
    }

    /**
     * Reads six MAX31730 channels (chips 0 and 1, channels 1 to 3) and three QSFP modules through
     * the PCA9544 into a fresh array. It stores the selected one in temperature and posts all nine
     * to the labels. Any exception is logged and leaves temperature and the labels unchanged.
     */
    public synchronized void updateTemperature() {
        try {
            double[] temp = new double[9];
            temp[0] = powerDriver.readMAX31730(0, 1);
            temp[1] = powerDriver.readMAX31730(0, 2);
            temp[2] = powerDriver.readMAX31730(0, 3);
            temp[3] = powerDriver.readMAX31730(1, 1);
            temp[4] = powerDriver.readMAX31730(1, 2);
            temp[5] = powerDriver.readMAX31730(1, 3);
            for (int i = 0; i < QSFP_NUM; i++) {
                // A module is read on every call while its last read succeeded; after a -1 it is
                // retried only when qsfpExeCnt is a multiple of 30. Skipped modules keep 0.0 from
                // the new array, so their label shows 0.00 °C.
                if (qsfpExeFlag[i] || (qsfpExeCnt % 30) == 0) {
                    temp[6 + i] = powerDriver.readQSFPTempByPCA9544(i);
                    qsfpExeFlag[i] = temp[6 + i] == -1 ? false : true;
                }
            }
            qsfpExeCnt++;
            temperature = temp[tempIndex];

            Platform.runLater(() -> {
                labelTemp0.setText(String.format("%02.2f °C", temp[0]));
                labelTemp1.setText(String.format("%02.2f °C", temp[1]));
                labelTemp2.setText(String.format("%02.2f °C", temp[2]));
                labelTemp3.setText(String.format("%02.2f °C", temp[3]));
                labelTemp4.setText(String.format("%02.2f °C", temp[4]));
                labelTemp5.setText(String.format("%02.2f °C", temp[5]));
                labelTemp6.setText(String.format("%02.2f °C", temp[6]));
                labelTemp7.setText(String.format("%02.2f °C", temp[7]));
                labelTemp8.setText(String.format("%02.2f °C", temp[8]));
            });
        } catch (Exception ex) {
            myLogger.log(Level.SEVERE, "update temperature failed:{0}", ex.toString());
        }
    }

    /**
     * Appends one CSV row with the wall-clock time, the rail name for the index, and voltage,
     * current and power to three decimals; nothing is written unless recording is on.
     */
    private void recordLog(int rail, double voltage, double current, double power) {
        if (logRecording) {
            DateFormat format = new SimpleDateFormat("HH:mm:ss");
            String time = format.format(new Date());
            String rail_str = railArrays[rail];
            String record = String.format("%s,%s,%.3f,%.3f,%.3f", time, rail_str, voltage, current, power);
            printWriter.println(record);
        }
    }

    /**
     * Runs one update step for the visible tab. In power mode the charted rail is read first, and
     * table refreshes then read every rail again, so after a refresh voltage, current and powerw
     * hold rail 11's values until the next call.
     */
    public void updatePowerData() {
        if (tempCurve) {
            this.updateTemperature();
            this.updateTempCharts();
        } else {
            readPower(playIndex);
            this.updateCurrentCharts();
            recordLog(playIndex, voltage, current, powerw);

            // tableUpdate starts at 0 and is incremented after this test, so the first refresh
            // comes on the sixth call and later ones on every fifth call.
            if (tableUpdate >= TABLE_UPDATE_TIME) {
                tableUpdate = 0;
                // This local list shadows the int[] data history field for the rest of the block.
                ObservableList<PowerData> data = FXCollections.observableArrayList();
                for (int i = 0; i < railArrays.length; i++) {
                    readPower(i);
                    tableContent[i][0] = railArrays[i];
                    // Values above 1000 switch to volts, amps or watts: 12050 mV shows as
                    // 12.050000 V and 850 mV as 850.000 mV. Negative readings show --.
                    if (voltage < 0) {
                        tableContent[i][1] = "--";
                    } else if (voltage > 1000) {
                        tableContent[i][1] = String.format("%.6f V", (voltage / 1000));
                    } else {
                        tableContent[i][1] = String.format("%.3f mV", voltage);
                    }
                    // Rail 0 below 3000 mA is shown in mA with a (<3A) note. A negative reading
                    // there is clamped to 0 rather than shown as --, which also changes the
                    // current field.
                    if (i == 0 && current < 3000) {
                        if (current < 0) {
                            current = 0;
                        }
                        tableContent[i][2] = String.format("%.3f mA (<3A)", current);
                    } else {
                        if (current < 0) {
                            tableContent[i][2] = "--";
                        } else if (current > 1000) {
                            tableContent[i][2] = String.format("%.6f A", (current / 1000));
                        } else {
                            tableContent[i][2] = String.format("%.3f mA", current);
                        }
                    }
                    if (powerw < 0) {
                        tableContent[i][3] = "--";
                    } else if (powerw > 1000) {
                        tableContent[i][3] = String.format("%.6f W", (powerw / 1000));
                    } else {
                        tableContent[i][3] = String.format("%.3f mW", powerw);
                    }
                    data.add(new PowerData(tableContent[i][0], tableContent[i][1], tableContent[i][2], tableContent[i][3]));
                }
                // setItems replaces the whole list, so the selected row is saved and reselected
                // across refreshes, on the FX thread.
                Platform.runLater(() -> {
                    int idx = tableViewPowerData.getSelectionModel().getSelectedIndex();
                    tableViewPowerData.setItems(data);
                    tableViewPowerData.getSelectionModel().select(idx);
                });
            }
            tableUpdate++;
        }
    }

    /**
     * Triggers the driver read for one rail index from 0 to 11, then takes the driver's voltage
     * (mV) and current (mA) and derives power in mW: 900 mV at 2000 mA gives 1800 mW. Power is -1
     * when either reading is negative, and an index outside 0 to 11 issues no read.
     */
    public void readPower(int rail) {
        switch (rail) {
            case 0:
                powerDriver.readLTC3888(0);
                break;
            case 1:
                powerDriver.readLTC3888(1);
                break;
            case 2:
                powerDriver.readMAX16545(0);
                break;
            case 3:
                powerDriver.readMAX16545(1);
                break;
            case 4:
                powerDriver.readLT7182(0, 0);
                break;
            case 5:
                powerDriver.readLT7182(1, 0);
                break;
            case 6:
                powerDriver.readLT7182(2, 0);
                break;
            case 7:
                powerDriver.readLT7182(2, 1);
                break;
            case 8:
                powerDriver.readLTC7132(0, 0);
                break;
            case 9:
                powerDriver.readLTC7132(1, 0);
                break;
            case 10:
                powerDriver.readLTC7132(2, 0);
                break;
            case 11:
                powerDriver.readLTC7132(2, 1);
                break;
        }
        voltage = powerDriver.getVoltage();
        current = powerDriver.getCurrent();
        powerw = (voltage < 0 || current < 0) ? -1 : (voltage * current / 1000);
    }

    /**
     * Clears the history, averaging window and min/max, restores scale entry 12 (10000 mA), and
     * re-enables downscaling for five samples. high_val and low_val keep their old values until
     * the next stored sample.
     */
    public void reset() {
        for (int i = 0; i < max_plot_x; i++) {
            data[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            ave_a[i] = 0;
        }
        min_a = 0;
        max_a = 0;
        ave_len = 0;
        scalar_val = scalar_buf[12];
        correct_flag = 5;
    }

    /**
     * Maps the speed choice to a delay passed to power.setupChartUpdateThread: index 0 gives 500,
     * index 1 gives 1000, and anything else, including no selection (-1), gives 2000.
     */
    public void speed_changed() {
        int delay;
        switch (comboBoxSpeed.getSelectionModel().getSelectedIndex()) {
            case 0:
                delay = fastDelay;
                break;
            case 1:
                delay = mediumDelay;
                break;
            default:
                delay = slowDelay;
        }
        power.setupChartUpdateThread(delay);
    }

    /**
     * Builds text cells whose click changes the charted rail. The row index is the rail index
     * because the table is always rebuilt in railArrays order.
     */
    private class TaskCellFactory implements Callback<TableColumn<Task, String>, TableCell<Task, String>> {

        @Override
        public TableCell<Task, String> call(TableColumn<Task, String> param) {
            TextFieldTableCell<Task, String> cell = new TextFieldTableCell<>();

            // Clicking any cell of a filled row makes that rail the charted one; rail_change makes
            // the next update clear the history first. Empty rows are ignored.
            cell.setOnMouseClicked(event -> {
                int index = cell.getIndex();
                if (!cell.isEmpty() && index != playIndex) {
                    playIndex = index;
                    rail_change = 1;
                    labelPowerChartTitle.setText(railArrays[playIndex]);
                }
            });
            return cell;
        }
    }

    /**
     * Row model for the rail table; the four get methods are what the column value factories read.
     */
    public class PowerData {

        private final SimpleStringProperty rail;
        private final SimpleStringProperty voltage;
        private final SimpleStringProperty current;
        private final SimpleStringProperty power;

        public PowerData(String rai, String vol, String cur, String pwr) {
            this.rail = new SimpleStringProperty(rai);
            this.voltage = new SimpleStringProperty(vol);
            this.current = new SimpleStringProperty(cur);
            this.power = new SimpleStringProperty(pwr);
        }

        public String getRail() {
            return rail.get();
        }

        public void setRail(String rai) {
            rail.set(rai);
        }

        public String getVoltage() {
            return voltage.get();
        }

        public void setVoltage(String vol) {
            voltage.set(vol);
        }

        public String getCurrent() {
            return current.get();
        }

        public void setCurrent(String cur) {
            current.set(cur);
        }

        public String getPower() {
            return power.get();
        }

        public void setPower(String pwr) {
            power.set(pwr);
        }
    }

    @FXML
    public Tab tabPWR;
    @FXML
    public Tab tabTEMP;
    @FXML
    public TextField textFieldFanRangeL0;
    @FXML
    public TextField textFieldFanRangeL1;
    @FXML
    public TextField textFieldFanRangeH0;
    @FXML
    public TextField textFieldFanRangeH1;
    @FXML
    private Button buttonFanRangeDefault;
    @FXML
    private Button buttonFanRangeSet;
    @FXML
    private Button buttonPID;
    @FXML
    public Button buttonMinimize;
    @FXML
    public Button buttonClose;
    @FXML
    public Label labelPowerRMS;
    @FXML
    public Label labelPowerMax;
    @FXML
    public Label labelPowerMin;
    @FXML
    public Label labelTempRMS;
    @FXML
    public Label labelTempMax;
    @FXML
    public Label labelTempMin;
    @FXML
    public Label labelMaxVer;
    @FXML
    private Canvas canvasPower;
    @FXML
    private Canvas canvasTemp;
    @FXML
    private ComboBox<?> comboBoxSpeed;
    @FXML
    public Label labelContectionStatus;
    @FXML
    private TableView tableViewPowerData;
    @FXML
    private TableColumn tableColumnRail;
    @FXML
    private TableColumn tableColumnVoltage;
    @FXML
    private TableColumn tableColumnCurrent;
    @FXML
    private TableColumn tableColumnPower;
    @FXML
    private Label labelPowerChartTitle;
    @FXML
    private Label labelTempChartTitle;
    @FXML
    private Label labelPowerScaleHigh;
    @FXML
    private Label labelPowerScaleMedium;
    @FXML
    private Label labelTempScaleHigh;
    @FXML
    private Label labelTempScaleMedium;
    @FXML
    private CheckBox checkboxDataRecord;
    @FXML
    public CheckBox checkboxBetaComp;
    @FXML
    private Button buttonReset;
    @FXML
    private Button buttonTempReset;
    @FXML
    public Button buttonLocalTemp;
    @FXML
    public Button buttonCrtInfo;
    @FXML
    private Label labelTemp0;
    @FXML
    private Label labelTemp1;
    @FXML
    private Label labelTemp2;
    @FXML
    private Label labelTemp3;
    @FXML
    private Label labelTemp4;
    @FXML
    private Label labelTemp5;
    @FXML
    private Label labelTemp6;
    @FXML
    private Label labelTemp7;
    @FXML
    private Label labelTemp8;
}
