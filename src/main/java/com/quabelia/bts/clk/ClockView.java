/*
 * A JavaFX controller for a clock window with one tab per device object held by clock: Si5391 (two
 * instances, a and b), Si5392, Si5395, Si5332 and Si5518. After initialize builds the undecorated
 * stage, register must supply bts and clock, because almost every handler uses both. Button and
 * tab handlers call the device objects, often on a background Task thread with a wait cursor. The
 * update methods then read the device under bts.lock_p and post the widget changes back with
 * Platform.runLater. Output widgets are found by building field names from an output index and
 * looking them up with reflection. The quiet flag stops the mode handlers from acting when code,
 * not the user, changes a combo selection.
 */
package com.quabelia.bts.clk;

import com.quabelia.bts.BTS;
import com.quabelia.bts.Constants;
import com.quabelia.bts.MsgBox;
import com.quabelia.bts.QUARTUS;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ClockView implements Initializable {

    // <editor-fold defaultstate="collapsed" desc="Variables Declaraton">
    public BTS bts;
    /**
     * clock holds the device objects used by each tab, plus the SPI services, fpgaImage and
     * sysMasterService that the Si5518 and Si5332 code consults.
     */
    public Clock clock;

    /**
     * Built in initialize, but its scene is set elsewhere. Handlers call stageClock.getScene() to
     * switch the cursor, so the stage must have a scene before any handler runs.
     */
    public Stage stageClock;
    /**
     * Offset from the pointer to the window's top-left corner, captured on mouse press and reused
     * on every drag event.
     */
    private double dragX, dragY;
    /**
     * Shared by every file chooser in this class, so each chooser opens in the parent folder of
     * the last choice. A cancelled dialog stores null here, so the next chooser starts in the
     * working directory ".".
     */
    private File file;

    /**
     * Maps an Si5391/Si5395 output index to its field-name suffix: index 0 gives "0A", index 1
     * gives "0", index 10 gives "9" and index 11 gives "9A". The Si5392 lookups append the bare
     * index instead.
     */
    private final String[] outName539x
            = {"0A", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "9A"};
    /**
     * Bit mask passed to isOE_PDN and setOE_PDN. When the bit is set, the output reads as Unused
     * regardless of the OE bit.
     */
    private static final int Si539x_PDN_MASK = 0x01;
    /**
     * Bit mask for the OE bit. It is checked only when PDN is clear: set means Enabled, clear
     * means Disabled.
     */
    private static final int Si539x_OE_MASK = 0x02;

    /**
     * Preferences node derived from this class's package. Every import and the CLI set store the
     * chosen file's absolute path under the key "path" and flush it at once.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    /** Set while code selects a Si539x mode combo; see selectQuietly. */
    private boolean quiet;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="FXML Declaraton">
    //<editor-fold defaultstate="collapsed" desc="@FXML public Node Declaration">
    @FXML
    public AnchorPane paneTitle;
    /**
     * Shows the import notice for the selected tab, or the Si5518 programming hint.
     */
    @FXML
    public TextArea textAreaMessage;

    @FXML
    public Button buttonMini, buttonClose;

    @FXML
    public TabPane tabPaneClock;

    /**
     * Tab whose selection handler loads the Si5395 values the first time it is shown.
     */
    @FXML
    public Tab tabSi5395;
    /**
     * These fields are read by name through getClass().getField, which finds only public fields.
     * They must stay public and keep the prefix-plus-suffix naming, or the lookup throws
     * NoSuchFieldException, which the callers log.
     */
    @FXML
    public TextField textField5395OUT0A, textField5395OUT0,
            textField5395OUT1, textField5395OUT2, textField5395OUT3,
            textField5395OUT4, textField5395OUT5, textField5395OUT6,
            textField5395OUT7, textField5395OUT8, textField5395OUT9,
            textField5395OUT9A;
    /**
     * The selected index in each combo is taken as an OutMode ordinal. updateSi5395 writes
     * mode.ordinal() back, so the item order in the view must match the enum order.
     */
    @FXML
    public ComboBox<?> comboBox5395OUT0A, comboBox5395OUT0,
            comboBox5395OUT1, comboBox5395OUT2, comboBox5395OUT3,
            comboBox5395OUT4, comboBox5395OUT5, comboBox5395OUT6,
            comboBox5395OUT7, comboBox5395OUT8, comboBox5395OUT9,
            comboBox5395OUT9A;
    /**
     * Private because it is used directly rather than through reflection. Its text "--MHz" marks a
     * tab not yet loaded in this window.
     */
    @FXML
    private Label label5395Fvco;
    @FXML
    private Button button5395CliSet, button5395Default, button5395Read,
            button5395Set, button5395Import;

    @FXML
    public Tab tabSi5392;
    /**
     * Only two Si5392 outputs exist, named by the bare indices 0 and 1 in the reflective lookups.
     */
    @FXML
    public TextField textField5392OUT0, textField5392OUT1;
    @FXML
    public ComboBox<?> comboBox5392OUT0, comboBox5392OUT1;
    @FXML
    public Label label5392Fvco;
    @FXML
    public Button button5392Default, button5392Read, button5392Set, button5392Import;

    @FXML
    public Tab tabSi5391a;
    /**
     * Same layout as the Si5395 fields, with a "5391a" prefix. It is used while tabSi5391a is
     * selected.
     */
    @FXML
    public TextField textField5391aOUT0A, textField5391aOUT0, textField5391aOUT1,
            textField5391aOUT2, textField5391aOUT3, textField5391aOUT4,
            textField5391aOUT5, textField5391aOUT6, textField5391aOUT7,
            textField5391aOUT8, textField5391aOUT9, textField5391aOUT9A;
    @FXML
    public ComboBox<?> comboBox5391aOUT0A, comboBox5391aOUT0, comboBox5391aOUT1,
            comboBox5391aOUT2, comboBox5391aOUT3, comboBox5391aOUT4,
            comboBox5391aOUT5, comboBox5391aOUT6, comboBox5391aOUT7,
            comboBox5391aOUT8, comboBox5391aOUT9, comboBox5391aOUT9A;
    @FXML
    private Label label5391aFvco;
    @FXML
    private Button button5391aCliSet, button5391aDefault, button5391aRead,
            button5391aSet, button5391aImport;

    @FXML
    public Tab tabSi5391b;
    /**
     * "5391b" counterparts. updateSi5391, selectSi5391Mode and getSi5391ClkPlan choose between the
     * a and b prefixes from the tab selection at the time of the call.
     */
    @FXML
    public TextField textField5391bOUT0A, textField5391bOUT0, textField5391bOUT1,
            textField5391bOUT2, textField5391bOUT3, textField5391bOUT4,
            textField5391bOUT5, textField5391bOUT6, textField5391bOUT7,
            textField5391bOUT8, textField5391bOUT9, textField5391bOUT9A;
    @FXML
    public ComboBox<?> comboBox5391bOUT0A, comboBox5391bOUT0, comboBox5391bOUT1,
            comboBox5391bOUT2, comboBox5391bOUT3, comboBox5391bOUT4,
            comboBox5391bOUT5, comboBox5391bOUT6, comboBox5391bOUT7,
            comboBox5391bOUT8, comboBox5391bOUT9, comboBox5391bOUT9A;
    @FXML
    private Label label5391bFvco;
    @FXML
    private Button button5391bCliSet, button5391bDefault, button5391bRead,
            button5391bSet, button5391bImport;

    @FXML
    public Tab tabSi5332;
    /**
     * Eight Si5332 outputs, indexed 0 to 7. In the matching combos, index 0 means enabled and any
     * other index means disabled.
     */
    @FXML
    public TextField textField5332OUT0, textField5332OUT1, textField5332OUT2,
            textField5332OUT3, textField5332OUT4, textField5332OUT5,
            textField5332OUT6, textField5332OUT7;
    @FXML
    public ComboBox<?> comboBox5332OUT0, comboBox5332OUT1, comboBox5332OUT2,
            comboBox5332OUT3, comboBox5332OUT4, comboBox5332OUT5,
            comboBox5332OUT6, comboBox5332OUT7;
    @FXML
    public Label label5332Fvco;
    /**
     * Mirror bits 4 (OEB) and 5 (SSC) of the 32-bit word at address 0x14 of sysMasterService.
     * getSi5332Input reads them and setSi5332Input writes them.
     */
    @FXML
    private CheckBox checkBoxOEB, checkBoxSSC;
    @FXML
    public Button button5332Read, button5332Set, button5332Import;

    @FXML
    private Tab tabSi5518;
    /**
     * Switched between "Default Frequency (MHz)" and "Frequency (MHz)", depending on whether the
     * Si5518 values came from setNvm or from a soft reset or import.
     */
    @FXML
    public Label labelFreqTitle;
    @FXML
    private Label label5518Fvco;
    /**
     * Eighteen output labels, found by the name "label5518OUT" plus the index. updateSi5518
     * reaches only as many as si5518.getOutNum() reports.
     */
    @FXML
    public Label label5518OUT0, label5518OUT1, label5518OUT2, label5518OUT3,
            label5518OUT4, label5518OUT5, label5518OUT6, label5518OUT7,
            label5518OUT8, label5518OUT9, label5518OUT10, label5518OUT11,
            label5518OUT12, label5518OUT13, label5518OUT14, label5518OUT15,
            label5518OUT16, label5518OUT17;
    /**
     * Mode text for each Si5518 output. A label reading "Unused" is also disabled.
     */
    @FXML
    public Label label5518OUTMode0, label5518OUTMode1, label5518OUTMode2,
            label5518OUTMode3, label5518OUTMode4, label5518OUTMode5,
            label5518OUTMode6, label5518OUTMode7, label5518OUTMode8,
            label5518OUTMode9, label5518OUTMode10, label5518OUTMode11,
            label5518OUTMode12, label5518OUTMode13, label5518OUTMode14,
            label5518OUTMode15, label5518OUTMode16, label5518OUTMode17;
    /**
     * The tab selection handler enables or disables the Default, SoftRst and Import buttons
     * according to whether the SPI path is ready.
     */
    @FXML
    public Button button5518Default, button5518SoftRst,
            button5518Set, button5518Import;
    //</editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods initialize">
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The window is undecorated, so minimize, close and drag are supplied by the handlers on
        // paneTitle and the title buttons.
        stageClock = new Stage();
        stageClock.initStyle(StageStyle.UNDECORATED);
        // The icon is loaded from the classpath. If the resource is missing, getResourceAsStream
        // returns null and the Image constructor fails here.
        stageClock.getIcons().add(new Image(getClass().getResourceAsStream("/com/quabelia/bts/res/clk-w.png")));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods register & Set Styles">
    public void register(BTS bts, Clock clock) {
        // Stores the shared references as given. Later handlers and tasks read these fields from
        // both the FX thread and background threads.
        this.bts = bts;
        this.clock = clock;
    }

    /**
     * Applies a style string to the Si5391, Si5392, Si5395, Si5518 and Si5332 buttons. Callers
     * pass "-fx-cursor: wait" while work runs and "-fx-cursor: hand" afterwards. Buttons left out,
     * such as button5518Set and button5395CliSet, keep their own style.
     */
    public void setButtonsStyle(String style) {
        button5391aDefault.setStyle(style);
        button5391aRead.setStyle(style);
        button5391aSet.setStyle(style);
        button5391aImport.setStyle(style);
        button5391aCliSet.setStyle(style);

        button5391bDefault.setStyle(style);
        button5391bRead.setStyle(style);
        button5391bSet.setStyle(style);
        button5391bImport.setStyle(style);
        button5391bCliSet.setStyle(style);

        button5395Default.setStyle(style);
        button5395Read.setStyle(style);
        button5395Set.setStyle(style);
        button5395Import.setStyle(style);

        button5392Default.setStyle(style);
        button5392Read.setStyle(style);
        button5392Set.setStyle(style);
        button5392Import.setStyle(style);

        button5518Default.setStyle(style);
        button5518SoftRst.setStyle(style);
        button5518Import.setStyle(style);

        button5332Read.setStyle(style);
        button5332Set.setStyle(style);
        button5332Import.setStyle(style);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event Handlers and Listeners Top">
    @FXML
    private void buttonMiniOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Clock window minimize]");
        // Takes the window from the button's scene rather than from stageClock, so it minimizes
        // whatever window actually hosts the button.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Clock window closing]");
        // Closes stageClock and then the window holding the button, which may be the same stage.
        // clock.close() runs last, after both windows are shut.
        stageClock.close();
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
        clock.close();
    }

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // New position = pointer position + stored offset. For example, a window at x=100 pressed
        // at screenX 150 stores dragX = -50; dragging to screenX 300 moves the window to x = 250.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // The offset is window minus pointer, so the point grabbed stays under the cursor for the
        // whole drag.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event Handlers and Listeners Si5391a">
    @FXML
    private void tabSi5391aOnSelectionChanged(Event event) {
        // Returns while stageClock is still null, that is, for selection events raised before
        // initialize has built the stage.
        if (null == stageClock) {
            return;
        }
        if (tabSi5391a.isSelected()) {
            // Loads the tab only while the label still reads "--MHz". Once updateSi5391 writes a
            // GHz or MHz value, later selections skip the hardware read, and the Read button is
            // needed to refresh.
            if (label5391aFvco.getText().equals("--MHz")) { //to avoid the first time effect
                stageClock.getScene().setCursor(Cursor.WAIT);
                // The read runs on a background thread, so the window stays responsive.
                // updateSi5391 does the device read on this thread and queues the widget changes
                // with runLater.
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        updateSi5391(clock.si5391a);
                        return null;
                    }
                };
                // setOnSucceeded runs on the FX thread only when call returns normally. It
                // restores the default cursor set before the task started.
                task.setOnSucceeded(e -> {
                    stageClock.getScene().setCursor(Cursor.DEFAULT);
                });
                // Each first-time load starts its own unnamed thread. No executor or cancellation
                // is involved.
                new Thread(task).start();
            }
        }
        // Sits outside the isSelected check, so the notice is written when this tab is selected
        // and also when it is deselected.
        textAreaMessage.setText("Si5391(U93) Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
    }

    @FXML
    private void tabSi5391bOnSelectionChanged(Event event) {
        if (null == stageClock) {
            return;
        }
        if (tabSi5391b.isSelected()) {
            // Same first-load rule as tab a, but checked against label5391bFvco. Each instance is
            // loaded independently.
            if (label5391bFvco.getText().equals("--MHz")) { //to avoid the first time effect
                stageClock.getScene().setCursor(Cursor.WAIT);
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        updateSi5391(clock.si5391b);
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    stageClock.getScene().setCursor(Cursor.DEFAULT);
                });
                new Thread(task).start();
            }
        }
        textAreaMessage.setText("Si5391(U35) Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
    }

    @FXML
    private void comboBox5391OUT0AOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0A On Action]");
        // Both Si5391 tabs share this handler. selectSi5391Mode picks the a or b combo by the
        // current tab and the suffix outName539x[0], which is "0A".
        selectSi5391Mode(this, 0);
    }

    @FXML
    private void comboBox5391OUT0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        selectSi5391Mode(this, 1);
    }

    @FXML
    private void comboBox5391OUT1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT1 On Action]");
        selectSi5391Mode(this, 2);
    }

    @FXML
    private void comboBox5391OUT2OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT2 On Action]");
        selectSi5391Mode(this, 3);
    }

    @FXML
    private void comboBox5391OUT3OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT3 On Action]");
        selectSi5391Mode(this, 4);
    }

    @FXML
    private void comboBox5391OUT4OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT4 On Action]");
        selectSi5391Mode(this, 5);
    }

    @FXML
    private void comboBox5391OUT5OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT5 On Action]");
        selectSi5391Mode(this, 6);
    }

    @FXML
    private void comboBox5391OUT6OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT6 On Action]");
        selectSi5391Mode(this, 7);
    }

    @FXML
    private void comboBox5391OUT7OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT7 On Action]");
        selectSi5391Mode(this, 8);
    }

    @FXML
    private void comboBox5391OUT8OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT8 On Action]");
        selectSi5391Mode(this, 9);
    }

    @FXML
    private void comboBox5391OUT9OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT9 On Action]");
        selectSi5391Mode(this, 10);
    }

    @FXML
    private void comboBox5391OUT9AOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT9A On Action]");
        // Index 11 maps to suffix "9A", the last entry of outName539x.
        selectSi5391Mode(this, 11);
    }

    /**
     * Runs on the FX thread without a Task, so the window does not respond until the external set
     * and import finish. The device is chosen from the tab selected at click time.
     */
    @FXML
    private void button5391CliSetOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5391CliSet On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        try {
            FileChooser chooser = new FileChooser();
            // Only project files with the .slabtimeproj extension are offered. The chosen file's
            // folder becomes the working folder for the edits and the exported register file.
            chooser.getExtensionFilters()
                    .addAll(new FileChooser.ExtensionFilter("Project File", "*.slabtimeproj"));
            chooser.setTitle("Select CBPro Project File\n");
            if (file != null) {
                chooser.setInitialDirectory(file.getParentFile());
            } else {
                chooser.setInitialDirectory(new File("."));
            }
            // Passing null as owner gives a dialog with no parent window. Its result overwrites
            // the shared file field, including with null on cancel.
            file = chooser.showOpenDialog(null);
            // On cancel, the cursor and button style are restored here, because the return skips
            // the common reset at the end of the method.
            if (null == file) { //cancel clicked
                stageClock.getScene().setCursor(Cursor.DEFAULT);
                setButtonsStyle("-fx-cursor: hand");
                return;
            }

            // Builds the plan before taking the lock. A non-numeric output field throws
            // NumberFormatException, which reaches the outer catch without any lock being held.
            ArrayList<Si5391.OutMap> clks = getSi5391ClkPlan();

            QUARTUS.myLogger.info(String.format("You choose to edit the project %s.",
                    file.getName()));
            try {
                // The lock spans the preference write, the edits, the cliSetCLKs call and the
                // register-map parse, so no other device access interleaves with the external run.
                bts.lock_p();
                prefs.put("path", file.getAbsolutePath());
                prefs.flush();
                // createEdits receives the whole plan and the project's folder. cliSetCLKs then
                // receives the project's absolute path and the same folder.
                si5391.createEdits(clks, file.getParent());
                si5391.cliSetCLKs(file.getAbsolutePath(), file.getParent());

                // Expects a file named RegistersExport.txt in the project's folder after
                // cliSetCLKs returns, and parses it as the register map.
                File regFile = new File(file.getParent() + "/RegistersExport.txt");
                boolean status = si5391.parseRegMapFile(regFile);
                if (!status) {
                    MsgBox.errDialog("Error", "Failed to import Si5391 Register Map!");
                } else {
                    // The success dialog is queued with runLater, while the failure dialog is
                    // shown directly on this thread.
                    Platform.runLater(()
                            -> MsgBox.infoDialog("Information", "Si5391 Register Map is imported successfully."));
                }
            } catch (IOException | InterruptedException | BackingStoreException ex) {
                QUARTUS.myLogger.severe(ex.toString());
                MsgBox.errDialog("Error", "Failed to use CBPro CLI to change Si5391 frequencies!");
            }
            // Reached after both the normal path and the inner catch, so the lock is released
            // whether or not the CLI call failed.
            bts.unlock_p();
        } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            Platform.runLater(() -> MsgBox.errDialog("Error",
                    "Input error value!\nYou should input digital number."));
        }
        // The refresh also runs after an input error caught by the outer catch. The view then
        // shows the device's current state rather than the rejected entries.
        updateSi5391(si5391);
        stageClock.getScene().setCursor(Cursor.DEFAULT);
        setButtonsStyle("-fx-cursor: hand");
    }

    @FXML
    private void button5391DefaultOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5391Default On Action]");
        // The device is fixed at click time by the selected tab, even if the user switches tabs
        // while the task runs.
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                bts.lock_p();
                // readFromNVM runs under the lock. The lock is released before updateSi5391, which
                // takes it again for its own read.
                si5391.readFromNVM();
                bts.unlock_p();
                updateSi5391(si5391);
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5391ReadOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5391Read On Action]");
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // Only instance a is soft-reset before the refresh. On tab b, Read is a plain
                // re-read.
                if (tabSi5391a.isSelected()) {
                    si5391.softReset();
                }
                updateSi5391(si5391);
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5391SetOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5391Set On Action]");
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    // Reads all combos and text fields from this background thread, then keeps the
                    // first getOutNum() frequencies. Unused outputs contribute 0.0; for example,
                    // OUT1 set to Unused puts 0.0 at index 2.
                    ArrayList<Si5391.OutMap> outMaps = getSi5391ClkPlan();
                    ArrayList<Double> freqs = new ArrayList<>();
                    int outNum = si5391.getOutNum();
                    for (int i = 0; i < outNum; i++) {
                        freqs.add(outMaps.get(i).freq);
                    }
                    bts.lock_p();
                    // The second argument is passed as true here. The Si5392 and Si5395 setCLKs
                    // calls take only the frequency list.
                    si5391.setCLKs(freqs, true);
                    bts.unlock_p();
                    updateSi5391(si5391);
                } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException ex) {
                    // call runs off the FX thread, so the error dialog is queued with runLater
                    // rather than shown here.
                    Platform.runLater(() -> MsgBox.errDialog("Error",
                            "Input error value!\nYou should input digital number."));
                }
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5391ImportOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5391Import On Action]");
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        stageClock.getScene().setCursor(Cursor.WAIT);
        // Runs on the FX thread. The chooser blocks here until closed, and the wait cursor is
        // cleared only afterwards.
        importSi5391RegMapFile(si5391);
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event handlers and Listeners Si5392">
    @FXML
    private void tabSi5392OnSelectionChanged(Event event) {
        // Unlike the Si5391 tabs, there is no null check on stageClock before its scene is used.
        if (tabSi5392.isSelected()) {
            if (label5392Fvco.getText().equals("--MHz")) {
                stageClock.getScene().setCursor(Cursor.WAIT);
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        updateSi5392();
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    stageClock.getScene().setCursor(Cursor.DEFAULT);
                });
                new Thread(task).start();
            }
        }
        textAreaMessage.setText("Si5392 Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
    }

    @FXML
    private void comboBox5392OUT0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        // Si5392 outputs take the bare index. The combo name becomes "comboBox5392OUT0".
        selectSi5392Mode(this, 0);
    }

    @FXML
    private void comboBox5392OUT1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT1 On Action]");
        selectSi5392Mode(this, 1);
    }

    @FXML
    private void button5392CliSetOnAction(ActionEvent event) {
    }

    @FXML
    private void button5392DefaultOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5392Default On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // The device is fetched inside call, so it is whatever clock.si5392 references
                // when the task starts.
                Si5392 si5392 = clock.si5392;
                bts.lock_p();
                si5392.readFromNVM();
                bts.unlock_p();
                updateSi5392();
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5392ReadOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5392Read On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                // A plain refresh: one read under the lock, then widget updates queued on the FX
                // thread.
                updateSi5392();
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5392SetOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5392Set On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                Si5392 si5392 = clock.si5392;
                try {
                    // The plan is built on the background thread. Out-of-range text throws
                    // NumberFormatException before the lock is taken.
                    ArrayList<Si5392.OutMap> outMaps = getSi5392ClkPlan();
                    ArrayList<Double> freqs = new ArrayList<>();
                    int outNum = si5392.getOutNum();
                    for (int i = 0; i < outNum; i++) {
                        freqs.add(outMaps.get(i).freq);
                    }
                    bts.lock_p();
                    // setCLKs receives the frequencies in output order, with 0.0 for any output
                    // whose combo says Unused.
                    si5392.setCLKs(freqs);
                    bts.unlock_p();
                    updateSi5392();
                } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException ex) {
                    Platform.runLater(() -> MsgBox.errDialog("Error",
                            "Input error value!\nYou should input digital number."));
                }
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5392ImportOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5392Import On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        // Rewrites the notice because an import can start without a tab change having set it.
        textAreaMessage.setText("Si5392 Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
        Si5392 si5392 = clock.si5392;
        // The chooser, parse and dialogs run synchronously here. On success, importSi5392RegMap
        // calls updateSi5392 on the FX thread.
        importSi5392RegMap(si5392);
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event Handlers and Listeners Si5395">
    @FXML
    private void tabSi5395OnSelectionChanged(Event event) {
        if (tabSi5395.isSelected()) {
            // First-load check for the Si5395 tab; the read runs on a background Task as for the
            // other tabs.
            if (label5395Fvco.getText().equals("--MHz")) {
                stageClock.getScene().setCursor(Cursor.WAIT);
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        updateSi5395();
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    stageClock.getScene().setCursor(Cursor.DEFAULT);
                });
                new Thread(task).start();
            }
        }
        textAreaMessage.setText("Si5395 Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
    }

    @FXML
    private void comboBox5395OUT0AOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0A On Action]");
        // Same index-to-suffix rule as Si5391: index 0 is "0A" and index 11 is "9A".
        selectSi5395Mode(this, 0);
    }

    @FXML
    private void comboBox5395OUT0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        selectSi5395Mode(this, 1);
    }

    @FXML
    private void comboBox5395OUT1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT1 On Action]");
        selectSi5395Mode(this, 2);
    }

    @FXML
    private void comboBox5395OUT2OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT2 On Action]");
        selectSi5395Mode(this, 3);
    }

    @FXML
    private void comboBox5395OUT3OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT3 On Action]");
        selectSi5395Mode(this, 4);
    }

    @FXML
    private void comboBox5395OUT4OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT4 On Action]");
        selectSi5395Mode(this, 5);
    }

    @FXML
    private void comboBox5395OUT5OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT5 On Action]");
        selectSi5395Mode(this, 6);
    }

    @FXML
    private void comboBox5395OUT6OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT6 On Action]");
        selectSi5395Mode(this, 7);
    }

    @FXML
    private void comboBox5395OUT7OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT7 On Action]");
        selectSi5395Mode(this, 8);
    }

    @FXML
    private void comboBox5395OUT8OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT8 On Action]");
        selectSi5395Mode(this, 9);
    }

    @FXML
    private void comboBox5395OUT9OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT9 On Action]");
        selectSi5395Mode(this, 10);
    }

    @FXML
    private void comboBox5395OUT9AOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT9A On Action]");
        selectSi5395Mode(this, 11);
    }

    @FXML
    private void button5395CliSetOnAction(ActionEvent event) {
    }

    @FXML
    private void button5395DefaultOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5395Default On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                Si5395 si5395 = clock.si5395;
                bts.lock_p();
                // readFromNVM is followed by a full refresh, so the view shows the values the
                // device holds after the reload.
                si5395.readFromNVM();
                bts.unlock_p();
                updateSi5395();
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5395ReadOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5395Read On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                updateSi5395();
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5395SetOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5395Set On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        setButtonsStyle("-fx-cursor: wait");
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                Si5395 si5395 = clock.si5395;
                try {
                    // Collects the twelve Si5395 entries with the 0A…9A suffixes. Unused outputs
                    // are not parsed and send 0.0.
                    ArrayList<Si5395.OutMap> outMaps = getSi5395ClkPlan();
                    ArrayList<Double> freqs = new ArrayList<>();
                    int outNum = si5395.getOutNum();
                    for (int i = 0; i < outNum; i++) {
                        freqs.add(outMaps.get(i).freq);
                    }
                    bts.lock_p();
                    si5395.setCLKs(freqs);
                    bts.unlock_p();
                    updateSi5395();
                } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException ex) {
                    Platform.runLater(() -> MsgBox.errDialog("Error",
                            "Input error value!\nYou should input digital number."));
                }
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            stageClock.getScene().setCursor(Cursor.DEFAULT);
            setButtonsStyle("-fx-cursor: hand");
        });
        new Thread(task).start();
    }

    @FXML
    private void button5395ImportOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5395Import On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        textAreaMessage.setText("Si5395 Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
        Si5395 si5395 = clock.si5395;
        // Synchronous like the Si5392 import. The wait cursor stays until the chooser and any
        // dialog close.
        importSi5395RegMap(si5395);
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event Handlers and Listeners Si5332">
    @FXML
    private void tabSi5332OnSelectionChanged(Event event) {
        if (tabSi5332.isSelected()) {
            if (label5332Fvco.getText().equals("--MHz")) {
                stageClock.getScene().setCursor(Cursor.WAIT);
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        // The Si5332 first load reads on a background Task. updateSi5332 queues
                        // its widget changes with runLater.
                        updateSi5332(clock.si5332);
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    stageClock.getScene().setCursor(Cursor.DEFAULT);
                });
                new Thread(task).start();
            }
        }
        textAreaMessage.setText("Si5332 Import Notice: Use ClockBuilder Pro software to generate a register map file. "
                + "The file type should be Comma Separated Values (CSV) File. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
    }

    @FXML
    private void comboBox5332OUT0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT0 On Action]");
        // The Si5332 combos call enable5332Clock directly. There is no quiet check, because a
        // matching selection already does nothing there.
        enable5332Clock(this, 0);
    }

    @FXML
    private void comboBox5332OUT1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT1 On Action]");
        enable5332Clock(this, 1);
    }

    @FXML
    private void comboBox5332OUT2OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT2 On Action]");
        enable5332Clock(this, 2);
    }

    @FXML
    private void comboBox5332OUT3OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT3 On Action]");
        enable5332Clock(this, 3);
    }

    @FXML
    private void comboBox5332OUT4OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT4 On Action]");
        enable5332Clock(this, 4);
    }

    @FXML
    private void comboBox5332OUT5OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT5 On Action]");
        enable5332Clock(this, 5);
    }

    @FXML
    private void comboBox5332OUT6OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT6 On Action]");
        enable5332Clock(this, 6);
    }

    @FXML
    private void comboBox5332OUT7OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- comboBoxOUT7 On Action]");
        enable5332Clock(this, 7);
    }

    @FXML
    private void checkBoxOEBOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("checkBoxOEB On Action");
        // setSi5332Input already refreshes the view, so this second call makes a checkbox toggle
        // read the device twice.
        setSi5332Input();
        updateSi5332(clock.si5332);
    }

    @FXML
    private void checkBoxSSCOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("checkBoxSSC On Action");
        setSi5332Input();
        updateSi5332(clock.si5332);
    }

    @FXML
    private void button5332ReadOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5332Read On Action]");
        // Runs on the FX thread. The device read inside updateSi5332 happens here, and only the
        // widget changes are queued.
        updateSi5332(clock.si5332);
    }

    @FXML
    private void button5332SetOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5332Set On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        try {
            ArrayList<Double> outputList = new ArrayList<>();
            // Walks all eight outputs in a fixed order, so the list index equals the output number
            // expected by setCLKs2.
            for (int i = 0; i < 8; i++) {
                TextField textField = (TextField) getClass().getField("textField5332OUT" + i).get(this);
                // Parses with the default locale's separators. NumberFormat.parse stops at the
                // first character it cannot use, so "125.0 MHz" gives 125.0, and empty text throws
                // ParseException.
                double out = NumberFormat.getInstance().parse(textField.getText()).doubleValue();
                outputList.add(out);
                ComboBox comboBoxOUT = (ComboBox) getClass().getField("comboBox5332OUT" + i).get(this);
                // Combo index 0 means enabled. Every other output is flagged to be skipped, but
                // its parsed frequency is still added to the list.
                boolean enable = (comboBoxOUT.getSelectionModel().getSelectedIndex() == 0);
                clock.si5332.setSkipFlag(i, !enable);
            }
            // Sends all eight frequencies at once after every skip flag is set, then re-reads the
            // device to show what it accepted.
            clock.si5332.setCLKs2(outputList);
            updateSi5332(clock.si5332);
        } catch (NoSuchFieldException | IllegalAccessException | ParseException | NumberFormatException ex) {
            MsgBox.errDialog("Error", "Input error value!\nYou should input digital number.");
        }
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void button5332ImportOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5332Import On Action]");
        importSi5332RegMapFile(clock.si5332);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Event Handlers and Listeners Si5518">
    @FXML
    private void tabSi5518OnSelectionChanged() {
        if (tabSi5518.isSelected()) {
            if (label5518Fvco.getText().equals("--MHz")) {
                // Not ready when neither SPI service exists, or when the FPGA image is not CONFIG.
                // For example, a master service with another image still counts as not ready.
                boolean spiNotReady = (clock.spiClkMasterService == null && clock.spiClkSlaveService == null)
                        || clock.fpgaImage != Constants.ImageType.CONFIG;
                // Disables the three buttons while not ready and re-enables them once ready. This
                // happens only while the Fvco label still reads "--MHz".
                button5518Default.setDisable(spiNotReady);
                button5518SoftRst.setDisable(spiNotReady);
                button5518Import.setDisable(spiNotReady);
                // When not ready, the hint is written to the message area and also shown as a
                // blocking dialog on the FX thread.
                if (spiNotReady) {
                    textAreaMessage.setText("Please use BTS Configure Menu/Quartus Prime "
                            + "Programmer to program bts_config.sof to control Si5518.");
                    MsgBox.infoDialog("Information", "Please use BTS Configure Menu/Quartus Prime "
                            + "Programmer to program bts_config.sof to control Si5518.");
                } else {
                    textAreaMessage.setText("Si5518 Import Notice: Use ClockBuilder Pro software to generate boot files and the design report. "
                            + "The boot file should be binary while the design report is text. "
                            + "ClockBuilder Pro can be downloaded on Skyworks website.");
                }
            }
        }
    }

    @FXML
    private void button5518DefaultOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5518Default On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        try {
            // restart is called with the byte 0x01, then setNvm. The title switches to the
            // default-frequency wording before the labels are refreshed.
            clock.si5518.restart((byte) 0x01);
            clock.si5518.setNvm();
            labelFreqTitle.setText("Default Frequency (MHz)");
            updateSi5518(clock.si5518);
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void button5518SoftRstOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5518SoftRst On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        try {
            // softRst is followed by setRam, so the refresh shows the values reported after the
            // reset.
            clock.si5518.softRst();
            clock.si5518.setRam();
            labelFreqTitle.setText("Frequency (MHz)");
            updateSi5518(clock.si5518);
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void button5518ImportOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Clock Event -- button5518Import On Action]");
        stageClock.getScene().setCursor(Cursor.WAIT);
        textAreaMessage.setText("Si5518 Import Notice: Use ClockBuilder Pro software to generate boot "
                + "files and the design report. The boot file should be binary while the design report is text. "
                + "ClockBuilder Pro can be downloaded on Skyworks website.");
        try {
            // initImportView runs first. Its outcome is read from hostLoadSuc, which decides
            // between refreshing and clearing the labels.
            clock.si5518.initImportView();
            if (clock.si5518.hostLoadSuc) {
                labelFreqTitle.setText("Frequency (MHz)");
                updateSi5518(clock.si5518);
                // updateSi5518 only queues the label changes. Because this handler runs on the FX
                // thread, saveRam runs before the labels change.
                clock.si5518.saveRam();
            } else {
                labelFreqTitle.setText("Frequency (MHz)");
                // On a failed load, the outputs are cleared to "--" instead of keeping values from
                // an earlier load.
                clearViewSi5518(clock.si5518);
            }
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        stageClock.getScene().setCursor(Cursor.DEFAULT);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Update Methods">
    public void updateSi5391(Si5391 si5391) {
        // The tab is sampled once at entry. The labels, combos and fields written later belong to
        // that tab, so callers must pass the instance that matches the selected tab.
        boolean tabSi5391a_sel = tabSi5391a.isSelected();
        bts.lock_p();
        // The hardware read happens on the calling thread, either a Task thread or the FX thread.
        si5391.readSi5391();
        bts.unlock_p();
        // Widget changes must run on the FX thread. The block reads si5391 again there, after the
        // first lock has been released.
        Platform.runLater(() -> {
            Label labelFvco = tabSi5391a_sel ? label5391aFvco : label5391bFvco;
            // Strictly greater than 1000 MHz switches to GHz: 12000.0 shows "12.00000 GHz", while
            // exactly 1000.0 shows "1000.00000 MHz". The Si5392 and Si5395 updates use >= instead.
            if (si5391.getFvco() > 1000.0) {
                labelFvco.setText(String.format("%.5f GHz", si5391.getFvco() / 1000.0));
            } else {
                labelFvco.setText(String.format("%.5f MHz", si5391.getFvco()));
            }

            // Locks again on the FX thread for the per-output isOE_PDN and getCLK calls.
            bts.lock_p();
            int outNum = si5391.getOutNum();
            try {
                Si5391.OutMode mode;
                for (int i = 0; i < outNum; i++) {
                    // PDN is checked first, so an output with both bits set reads as Unused.
                    if (si5391.isOE_PDN(i, Si539x_PDN_MASK)) { //check PDN
                        mode = Si5391.OutMode.Unused;
                    } else if (si5391.isOE_PDN(i, Si539x_OE_MASK)) { //check OE
                        mode = Si5391.OutMode.Enabled;
                    } else {
                        mode = Si5391.OutMode.Disabled;
                    }

                    ComboBox comboBoxOUT = (ComboBox) getClass()
                            .getField((tabSi5391a_sel ? "comboBox5391aOUT" : "comboBox5391bOUT") + outName539x[i])
                            .get(this);
                    // Selecting by ordinal also fires the combo's action handler, which returns at
                    // once while quiet is set, so it takes no second lock.
                    selectQuietly(comboBoxOUT, mode.ordinal());
                    TextField textFieldOUT = (TextField) getClass()
                            .getField((tabSi5391a_sel ? "textField5391aOUT" : "textField5391bOUT") + outName539x[i])
                            .get(this);
                    // Unused outputs show "N/A" and are disabled. Other outputs show the clock in
                    // MHz with five decimals, for example "156.25000".
                    textFieldOUT.setText(mode == Si5391.OutMode.Unused ? "N/A"
                            : String.format("%.5f", si5391.getCLK(i)));
                    textFieldOUT.setDisable(mode == Si5391.OutMode.Unused);
                }
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            // Reached after both the loop and the catch, so the second lock is released even when
            // a lookup fails.
            bts.unlock_p();
        });
    }

    public void updateSi5392() {
        Si5392 si5392 = clock.si5392;
        bts.lock_p();
        si5392.readSi5392();
        bts.unlock_p();
        Platform.runLater(() -> {
            // At exactly 1000.0 this shows "1.00000 GHz".
            if (si5392.getFvco() >= 1000.0) {
                label5392Fvco.setText(String.format("%.5f GHz", si5392.getFvco() / 1000.0));
            } else {
                label5392Fvco.setText(String.format("%.5f MHz", si5392.getFvco()));
            }

            bts.lock_p();
            int outNum = si5392.getOutNum();
            try {
                Si5392.OutMode mode;
                for (int i = 0; i < outNum; i++) {
                    if (si5392.isOE_PDN(i, Si539x_PDN_MASK)) { //check PDN
                        mode = Si5392.OutMode.Unused;
                    } else if (si5392.isOE_PDN(i, Si539x_OE_MASK)) { //check OE
                        mode = Si5392.OutMode.Enabled;
                    } else {
                        mode = Si5392.OutMode.Disabled;
                    }

                    // Field names use the bare index. With two outputs, the lookups are
                    // "comboBox5392OUT0" and "comboBox5392OUT1".
                    ComboBox comboBoxOUT = (ComboBox) getClass().getField("comboBox5392OUT" + i).get(this);
                    selectQuietly(comboBoxOUT, mode.ordinal());
                    TextField textFieldOUT = (TextField) getClass().getField("textField5392OUT" + i).get(this);
                    textFieldOUT.setText(mode == Si5392.OutMode.Unused ? "N/A" : String.format("%.5f", si5392.getCLK(i)));
                    textFieldOUT.setDisable(mode == Si5392.OutMode.Unused);
                }
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            bts.unlock_p();
        });
    }

    public void updateSi5395() {
        Si5395 si5395 = clock.si5395;
        bts.lock_p();
        si5395.readSi5395();
        bts.unlock_p();
        Platform.runLater(() -> {
            if (si5395.getFvco() >= 1000.0) {
                label5395Fvco.setText(String.format("%.5f GHz", si5395.getFvco() / 1000.0));
            } else {
                label5395Fvco.setText(String.format("%.5f MHz", si5395.getFvco()));
            }

            bts.lock_p();
            int outNum = si5395.getOutNum();
            try {
                Si5395.OutMode mode;
                for (int i = 0; i < outNum; i++) {
                    if (si5395.isOE_PDN(i, Si539x_PDN_MASK)) { //check PDN
                        mode = Si5395.OutMode.Unused;
                    } else if (si5395.isOE_PDN(i, Si539x_OE_MASK)) { //check OE
                        mode = Si5395.OutMode.Enabled;
                    } else {
                        mode = Si5395.OutMode.Disabled;
                    }

                    // The suffix comes from outName539x, so Si5395 output 0 is written to
                    // comboBox5395OUT0A.
                    ComboBox comboBoxOUT = (ComboBox) getClass()
                            .getField("comboBox5395OUT" + outName539x[i])
                            .get(this);
                    selectQuietly(comboBoxOUT, mode.ordinal());
                    TextField textFieldOUT = (TextField) getClass()
                            .getField("textField5395OUT" + outName539x[i])
                            .get(this);
                    textFieldOUT.setText(mode == Si5395.OutMode.Unused ? "N/A"
                            : String.format("%.5f", si5395.getCLK(i)));
                    textFieldOUT.setDisable(mode == Si5395.OutMode.Unused);
                }
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            bts.unlock_p();
        });
    }

    public void updateSi5332(Si5332 si5332) {
        bts.lock_p();
        si5332.readSi5332();
        bts.unlock_p();
        Platform.runLater(() -> {
            // Always shown in MHz with three decimals, with no GHz branch.
            label5332Fvco.setText(String.format("%.3f MHz", si5332.getFvco()));
            // Fixed at eight outputs, matching the eight Si5332 field pairs, rather than asking
            // the device for a count.
            for (int i = 0; i < 8; i++) {
                // The try sits inside the loop, so a failed lookup affects only that output.
                try {
                    boolean outEnable = si5332.isOutEnabled(i);
                    TextField textFieldOUT = (TextField) getClass().getField("textField5332OUT" + i)
                            .get(this);
                    // The frequency is shown even for disabled outputs; the field is only greyed
                    // out.
                    textFieldOUT.setText(String.format("%.5f", si5332.getCLK(i)));
                    textFieldOUT.setDisable(!outEnable);

                    ComboBox comboBoxOUT = (ComboBox) getClass().getField("comboBox5332OUT" + i)
                            .get(this);
                    // This select is not wrapped in selectQuietly, so it fires the combo's action
                    // handler. enable5332Clock then finds the selection equal to isOutEnabled and
                    // does nothing.
                    comboBoxOUT.getSelectionModel().select(outEnable ? 0 : 1);
                } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        });
    }

    /**
     * Takes no bts lock and performs no read. It formats whatever si5518 reports and queues the
     * label changes on the FX thread.
     */
    public void updateSi5518(Si5518 si5518) {
        Platform.runLater(() -> {
            // An Fvco of exactly 0.0 skips the whole update, leaving every label as it was.
            if (si5518.getFvco() != 0.0) {
                if (si5518.getFvco() > 1000.0) {
                    label5518Fvco.setText(String.format("%.5f GHz", si5518.getFvco() / 1000.0));
                } else {
                    label5518Fvco.setText(String.format("%.5f MHz", si5518.getFvco()));
                }
                int outNum = si5518.getOutNum();
                for (int i = 0; i < outNum; i++) {
                    try {
                        String mode = si5518.getOutMode(i);
                        Label labelMode = (Label) getClass().getField("label5518OUTMode" + i).get(this);
                        labelMode.setText(mode);
                        labelMode.setDisable(mode.equals("Unused"));

                        Label labelOut = (Label) getClass().getField("label5518OUT" + i).get(this);
                        double outClk = si5518.getCLK(i);
                        // Clocks of 1 MHz or more get five decimals, for example "100.00000".
                        // Clocks between 0 and 1 get seven, for example 0.032768 becomes
                        // "0.0327680".
                        if (outClk >= 1.0) {
                            labelOut.setText(String.format("%.5f", outClk));
                        } else if (outClk > 0.0) {
                            labelOut.setText(String.format("%.7f", outClk));
                        } else if (outClk == 0.0) {
                            labelOut.setText("--");
                        }
                        // Disabled state follows the mode text, so an "Unused" output greys out
                        // both its mode and frequency labels.
                        labelOut.setDisable(mode.equals("Unused"));
                    } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                        QUARTUS.myLogger.severe(ex.toString());
                    }
                }
            }
        });
    }

    private void clearViewSi5518(Si5518 si5518) {
        Platform.runLater(() -> {
            // Uses MHz with no GHz branch. Every output's mode reads "Enabled" and its frequency
            // "--", and the disabled state is left as it was.
            label5518Fvco.setText(String.format("%.5f MHz", si5518.getFvco()));
            int outNum = si5518.getOutNum();
            for (int i = 0; i < outNum; i++) {
                try {
                    Label labelMode = (Label) getClass().getField("label5518OUTMode" + i).get(this);
                    labelMode.setText("Enabled");

                    Label labelOut = (Label) getClass().getField("label5518OUT" + i).get(this);
                    labelOut.setText("--");
                } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Methods">
    private void selectSi5391Mode(ClockView cv, int index) {
        // Set only inside selectQuietly, while updateSi5391 or a revert below changes the combo.
        if (quiet) {
            return;
        }
        // Reads the current tab again rather than taking a device argument, so this handler serves
        // both Si5391 tabs.
        boolean tabSi5391a_sel = tabSi5391a.isSelected();
        Si5391 si5391 = tabSi5391a_sel ? clock.si5391a : clock.si5391b;
        int outNum = si5391.getOutNum();
        // Guards outName539x and the device calls against an index beyond the device's output
        // count. Returns before the lock is taken.
        if (index < 0 || index >= outNum) {
            QUARTUS.myLogger.severe(String.format(
                    "Array index is out of bounds [0, %d].", outNum - 1));
            return;
        }

        try {
            bts.lock_p();
            ComboBox comboBoxOUT = (ComboBox) cv.getClass()
                    .getField((tabSi5391a_sel ? "comboBox5391aOUT" : "comboBox5391bOUT")
                            + outName539x[index])
                    .get(cv);
            // The combo index maps to OutMode by ordinal. An empty selection gives -1, and the
            // resulting index exception is caught below, where the lock is released.
            int newModeIndex = comboBoxOUT.getSelectionModel().getSelectedIndex();
            Si5391.OutMode newMode = Si5391.OutMode.values()[newModeIndex];
            Si5391.OutMode mode;
            // Derives the hardware mode with the same PDN-then-OE rule as updateSi5391, so the
            // comparison below matches what the view shows.
            if (si5391.isOE_PDN(index, Si539x_PDN_MASK)) { //check PDN
                mode = Si5391.OutMode.Unused;
            } else if (si5391.isOE_PDN(index, Si539x_OE_MASK)) { //check OE
                mode = Si5391.OutMode.Enabled;
            } else {
                mode = Si5391.OutMode.Disabled;
            }
            // Selections set by code (updateSi5391 and the revert below) return at the top while
            // quiet is set; a user selection matching the hardware returns here without a dialog.
            if (newMode == mode) {
                bts.unlock_p();
                return;
            }

            // The confirmation is modal on the FX thread and is shown while the bts lock is held.
            boolean result = MsgBox.confirmDialog("Clock mode", "Are you sure you want to change the mode of clock"
                    + outName539x[index] + " output?");
            if (!result) {
                // The revert fires this handler again, which returns at once while quiet is set.
                selectQuietly(comboBoxOUT, mode.ordinal());
                bts.unlock_p();
                return;
            }

            // Writes PDN before OE in each case. Unused: PDN on, OE off. Disabled: both off.
            // Enabled: PDN off, OE on.
            switch (newMode) {
                case Unused:
                    si5391.setOE_PDN(index, true, Si539x_PDN_MASK);
                    si5391.setOE_PDN(index, false, Si539x_OE_MASK);
                    if (tabSi5391a_sel) {
                        // Only instance a also resets the output's mux to 0 when it becomes
                        // Unused.
                        si5391.setMux(index, 0); //Si5391(U93)
                    }
                    break;
                case Disabled:
                    si5391.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5391.setOE_PDN(index, false, Si539x_OE_MASK);
                    break;
                case Enabled:
                    si5391.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5391.setOE_PDN(index, true, Si539x_OE_MASK);
                    break;
                default:
                    throw new AssertionError();
            }
            TextField textFieldOUT = (TextField) cv.getClass()
                    .getField((tabSi5391a_sel ? "textField5391aOUT" : "textField5391bOUT")
                            + outName539x[index])
                    .get(cv);
            // Only the field's disabled state changes. Its text keeps its old value, such as
            // "N/A", until the next refresh.
            textFieldOUT.setDisable(newMode == Si5391.OutMode.Unused);
            bts.unlock_p();
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException | IndexOutOfBoundsException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            // Releases the lock taken in the try, including after a -1 selection that fails on
            // OutMode.values().
            bts.unlock_p();
        }
    }

    /**
     * Copies the mux setting within the paired outputs: index 0 takes the value of 1, 1 takes 0,
     * 10 takes 11, and 11 takes 10. Any other index is left unchanged.
     */
    private void setSi5391Mux(int index) {
        Si5391 si5391 = tabSi5391a.isSelected() ? clock.si5391a : clock.si5391b;
        switch (index) {
            case 0:
                si5391.setMux(0, si5391.getMux(1));
                break;
            case 1:
                si5391.setMux(1, si5391.getMux(0));
                break;
            case 10:
                si5391.setMux(10, si5391.getMux(11));
                break;
            case 11:
                si5391.setMux(11, si5391.getMux(10));
                break;
            default:
                break;
        }
    }

    /**
     * Si5392 version of the mode selector. It uses the bare index in field names and always resets
     * the mux when an output becomes Unused.
     */
    private void selectSi5392Mode(ClockView cv, int index) {
        if (quiet) {
            return;
        }
        Si5392 si5392 = clock.si5392;
        int outNum = si5392.getOutNum();
        if (index < 0 || index >= outNum) {
            QUARTUS.myLogger.severe(String.format(
                    "Array index is out of bounds [0, %d].", outNum - 1));
            return;
        }

        try {
            bts.lock_p();
            ComboBox comboBoxOUT = (ComboBox) cv.getClass().getField("comboBox5392OUT" + index)
                    .get(cv);
            int newModeIndex = comboBoxOUT.getSelectionModel().getSelectedIndex();
            Si5392.OutMode newMode = Si5392.OutMode.values()[newModeIndex];
            Si5392.OutMode mode;
            if (si5392.isOE_PDN(index, Si539x_PDN_MASK)) { //check PDN
                mode = Si5392.OutMode.Unused;
            } else if (si5392.isOE_PDN(index, Si539x_OE_MASK)) { //check OE
                mode = Si5392.OutMode.Enabled;
            } else {
                mode = Si5392.OutMode.Disabled;
            }
            if (newMode == mode) {
                bts.unlock_p();
                return;
            }

            // The prompt names the output by its numeric index, for example "clock 1 output".
            boolean result = MsgBox.confirmDialog("Clock mode", String.format(
                    "Are you sure you want to change the mode of clock %d output?", index));
            if (!result) {
                // The revert re-fires this handler, which returns at once because quiet is set.
                selectQuietly(comboBoxOUT, mode.ordinal());
                bts.unlock_p();
                return;
            }

            switch (newMode) {
                case Unused:
                    si5392.setOE_PDN(index, true, Si539x_PDN_MASK);
                    si5392.setOE_PDN(index, false, Si539x_OE_MASK);
                    si5392.setMux(index, 0);
                    break;
                case Disabled:
                    si5392.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5392.setOE_PDN(index, false, Si539x_OE_MASK);
                    break;
                case Enabled:
                    si5392.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5392.setOE_PDN(index, true, Si539x_OE_MASK);
                    break;
                default:
                    throw new AssertionError();
            }

            TextField textFieldOUT = (TextField) cv.getClass().getField("textField5392OUT" + index)
                    .get(cv);
            textFieldOUT.setDisable(newMode == Si5392.OutMode.Unused);
            bts.unlock_p();
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException | IndexOutOfBoundsException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            bts.unlock_p();
        }
    }

    /**
     * Si5395 version. It uses the outName539x suffixes like Si5391, but has a single instance and
     * always resets the mux for Unused.
     */
    private void selectSi5395Mode(ClockView cv, int index) {
        if (quiet) {
            return;
        }
        Si5395 si5395 = clock.si5395;
        int outNum = si5395.getOutNum();
        if (index < 0 || index >= outNum) {
            QUARTUS.myLogger.severe(String.format(
                    "Array index is out of bounds [0, %d].", outNum - 1));
            return;
        }

        try {
            bts.lock_p();
            ComboBox comboBoxOUT = (ComboBox) cv.getClass()
                    .getField("comboBox5395OUT" + outName539x[index])
                    .get(cv);
            int newModeIndex = comboBoxOUT.getSelectionModel().getSelectedIndex();
            // Index -1 from an empty selection throws ArrayIndexOutOfBoundsException, which the
            // IndexOutOfBoundsException catch below handles.
            Si5395.OutMode newMode = Si5395.OutMode.values()[newModeIndex];
            Si5395.OutMode mode;
            if (si5395.isOE_PDN(index, Si539x_PDN_MASK)) { //check PDN
                mode = Si5395.OutMode.Unused;
            } else if (si5395.isOE_PDN(index, Si539x_OE_MASK)) { //check OE
                mode = Si5395.OutMode.Enabled;
            } else {
                mode = Si5395.OutMode.Disabled;
            }
            if (newMode == mode) {
                bts.unlock_p();
                return;
            }

            boolean result = MsgBox.confirmDialog("Clock mode", "Are you sure you want to change the mode of clock"
                    + outName539x[index] + " output?");
            if (!result) {
                selectQuietly(comboBoxOUT, mode.ordinal());
                bts.unlock_p();
                return;
            }

            switch (newMode) {
                case Unused:
                    si5395.setOE_PDN(index, true, Si539x_PDN_MASK);
                    si5395.setOE_PDN(index, false, Si539x_OE_MASK);
                    // Unlike instance b of Si5391, every Si5395 output moved to Unused gets mux 0.
                    si5395.setMux(index, 0);
                    break;
                case Disabled:
                    si5395.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5395.setOE_PDN(index, false, Si539x_OE_MASK);
                    break;
                case Enabled:
                    si5395.setOE_PDN(index, false, Si539x_PDN_MASK);
                    si5395.setOE_PDN(index, true, Si539x_OE_MASK);
                    break;
                default:
                    throw new AssertionError();
            }

            TextField textFieldOUT = (TextField) cv.getClass()
                    .getField("textField5395OUT" + outName539x[index])
                    .get(cv);
            textFieldOUT.setDisable(newMode == Si5395.OutMode.Unused);
            bts.unlock_p();
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException | IndexOutOfBoundsException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            bts.unlock_p();
        }
    }

    /**
     * Offers only *.txt files. On success, the dialog is shown first and then updateSi5391
     * re-reads the device on the FX thread.
     */
    private void importSi5391RegMapFile(Si5391 si5391) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters()
                .addAll(new FileChooser.ExtensionFilter("Comma Separated Values (CSV) File", "*.txt"));
        chooser.setTitle("Select Register Map File\n");
        if (file != null) {
            chooser.setInitialDirectory(file.getParentFile());
        } else {
            chooser.setInitialDirectory(new File("."));
        }
        file = chooser.showOpenDialog(null);
        if (null == file) { //cancel clicked
            return;
        }
        QUARTUS.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
        try {
            // If flush throws BackingStoreException, the file is not parsed at all and the warning
            // below is shown.
            prefs.put("path", file.getAbsolutePath());
            prefs.flush();

            boolean status = si5391.parseRegMapFile(file);
            if (!status) {
                MsgBox.warnDialog("Warning", "Failed to import Si5391 Register Map!");
            } else {
                MsgBox.infoDialog("Information", "Si5391 Register Map is imported successfully.");
                updateSi5391(si5391);
            }
        } catch (BackingStoreException ex) {
            MsgBox.warnDialog("Warning", "Failed to import Si5391 Register Map!");
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    private void importSi5392RegMap(Si5392 si5392) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Register Map File");
        // Lists an "All files" filter alongside the .txt filter, so a register map with another
        // extension can also be chosen.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*"),
                new FileChooser.ExtensionFilter("Comma Separated Values (CSV) File", "*.txt"));
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }
        file = fileChooser.showOpenDialog(null);
        if (null == file) { //cancel clicked
            return;
        }
        QUARTUS.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
        try {
            prefs.put("path", file.getAbsolutePath());
            prefs.flush();
            boolean status = si5392.parseRegMapFile(file);
            if (!status) {
                // The result dialogs are queued with runLater. On success, updateSi5392 runs
                // before the queued dialog appears.
                Platform.runLater(()
                        -> MsgBox.warnDialog("Warning", "Failed to import Si5392 Register Map!"));
            } else {
                Platform.runLater(()
                        -> MsgBox.infoDialog("Information", "Si5392 Register Map is imported successfully."));
                updateSi5392();
            }
        } catch (Exception ex) {
            MsgBox.warnDialog("Warning", "Failed to import Si5392 Register Map!");
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    private void importSi5395RegMap(Si5395 si5395) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Register Map File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All files", "*.*"),
                new FileChooser.ExtensionFilter("Comma Separated Values (CSV) File", "*.txt"));
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        }
        file = fileChooser.showOpenDialog(null);
        if (null == file) { //cancel clicked
            return;
        }
        QUARTUS.myLogger.info(String.format("You choose to import reg map file %s.", file.getName()));
        try {
            prefs.put("path", file.getAbsolutePath());
            prefs.flush();
            // A false return from parseRegMapFile gives a warning. Only a successful parse
            // triggers the refresh.
            boolean status = si5395.parseRegMapFile(file);
            if (!status) {
                Platform.runLater(()
                        -> MsgBox.warnDialog("Warning", "Failed to import Si5395 Register Map!"));
            } else {
                Platform.runLater(()
                        -> MsgBox.infoDialog("Information", "Si5395 Register Map is imported successfully."));
                updateSi5395();
            }
        } catch (Exception ex) {
            MsgBox.warnDialog("Warning", "Failed to import Si5395 Register Map!");
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    private void importSi5332RegMapFile(Si5332 si5332) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters()
                .addAll(new FileChooser.ExtensionFilter("Si5332 Register Map File", "*.txt"));
        chooser.setTitle("Select Register Map File\n");
        if (file != null) {
            chooser.setInitialDirectory(file.getParentFile());
        } else {
            chooser.setInitialDirectory(new File("."));
        }
        file = chooser.showOpenDialog(null);
        if (null == file) { //cancel clicked
            return;
        }
        QUARTUS.myLogger.info(String.format("You choose to import reg map file %s.",
                file.getName()));
        try {
            prefs.put("path", file.getAbsolutePath());
            prefs.flush();

            // On success, the dialog is shown first and updateSi5332 runs after it is dismissed.
            boolean status = si5332.parseRegMapFile(file);
            if (status) {
                MsgBox.infoDialog("Information", "Si5332 Register Map is imported successfully.");
                updateSi5332(si5332);
            } else {
                MsgBox.warnDialog("Warning", "Failed to import Si5332 Register Map!");
            }
        } catch (Exception ex) {
            MsgBox.warnDialog("Warning", "Failed to import Si5332 Register Map!");
            // Unlike the other imports, the exception goes to standard output instead of the
            // shared logger.
            System.out.println(ex.toString());
        }
    }

    /**
     * Applies a combo change to one Si5332 output. It acts only when the selection differs from
     * isOutEnabled, which makes code-driven selections that already match do nothing.
     */
    private void enable5332Clock(ClockView cv, int index) {
        try {
            ComboBox comboBoxOUT = (ComboBox) cv.getClass().getField("comboBox5332OUT" + index)
                    .get(cv);
            boolean enable = (comboBoxOUT.getSelectionModel().getSelectedIndex() == 0);

            if (enable != clock.si5332.isOutEnabled(index)) {
                // Only disabling asks for confirmation. Switching an output to enabled is applied
                // at once.
                if (!enable) {
                    boolean result = MsgBox.confirmDialog("Clock disable",
                            String.format("Are you sure you want to disable clock%d output?", index));
                    if (!result) {
                        // Reverting to index 0 re-enters this method. That call finds enabled ==
                        // isOutEnabled, because the hardware was never changed, and returns
                        // without effect.
                        comboBoxOUT.getSelectionModel().select(0);
                        return;
                    }
                }
                // setOUTEnable runs without bts.lock_p, unlike the Si539x mode writes.
                clock.si5332.setOUTEnable(index, enable);
                TextField textFieldOUT = (TextField) cv.getClass().getField("textField5332OUT" + index)
                        .get(cv);
                textFieldOUT.setDisable(!enable);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Builds one OutMap per output from the combo mode and the text field of the current Si5391
     * tab. Callers index the result by output number.
     */
    private ArrayList<Si5391.OutMap> getSi5391ClkPlan()
            throws NoSuchFieldException, IllegalAccessException {
        ArrayList<Si5391.OutMap> clks = new ArrayList<>();
        boolean tabSi5391a_sel = tabSi5391a.isSelected();
        Si5391 si5391 = tabSi5391a_sel ? clock.si5391a : clock.si5391b;
        int outNum = si5391.getOutNum();
        String str = "";
        for (int i = 0; i < outNum; i++) {
            ComboBox comboBoxOUT = (ComboBox) getClass()
                    .getField((tabSi5391a_sel ? "comboBox5391aOUT" : "comboBox5391bOUT")
                            + outName539x[i])
                    .get(this);
            TextField textFieldOUT = (TextField) getClass()
                    .getField((tabSi5391a_sel ? "textField5391aOUT" : "textField5391bOUT")
                            + outName539x[i])
                    .get(this);
            // The combo index is used directly as the OutMode ordinal.
            Si5391.OutMode mode = Si5391.OutMode.values()[comboBoxOUT.getSelectionModel().getSelectedIndex()];
            double freq;
            // Unused outputs get 0.0 without their text being parsed, so "N/A" in such a field
            // causes no error.
            if (mode == Si5391.OutMode.Unused) {
                freq = 0.0;
            } else {
                // Double.parseDouble ignores the locale, accepts only a plain number, and throws
                // NumberFormatException on "N/A" or empty text. An output switched from Unused to
                // Enabled still shows "N/A" until a refresh, so it fails here.
                freq = Double.parseDouble(textFieldOUT.getText());
            }
            Si5391.OutMap clk = si5391.new OutMap(mode, freq);
            clks.add(clk);
            // Builds the log line one entry per output, for example " 100.00000 0.00000
            // 156.25000".
            str += String.format(" %.5f", freq);
        }
        QUARTUS.myLogger.info("Clock Plan (MHz):" + str);
        return clks;
    }

    /**
     * Si5392 plan with bare-index field names. Parsing and the Unused rule match the Si5391
     * version.
     */
    private ArrayList<Si5392.OutMap> getSi5392ClkPlan() throws NoSuchFieldException, IllegalAccessException {
        ArrayList<Si5392.OutMap> clks = new ArrayList<>();
        Si5392 si5392 = clock.si5392;
        int outNum = si5392.getOutNum();
        String str = "";
        for (int i = 0; i < outNum; i++) {
            ComboBox comboBoxOUT = (ComboBox) getClass().getField("comboBox5392OUT" + i).get(this);
            TextField textFieldOUT = (TextField) getClass().getField("textField5392OUT" + i).get(this);
            Si5392.OutMode mode = Si5392.OutMode.values()[comboBoxOUT.getSelectionModel().getSelectedIndex()];
            double freq;
            if (mode == Si5392.OutMode.Unused) {
                freq = 0.0;
            } else {
                freq = Double.parseDouble(textFieldOUT.getText());
            }
            Si5392.OutMap clk = si5392.new OutMap(mode, freq);
            clks.add(clk);

            str += String.format(" %.5f", freq);
        }
        QUARTUS.myLogger.info("Clock Plan (MHz):" + str);

        return clks;
    }

    /**
     * Si5395 plan over the twelve outName539x suffixes. The result list has one entry per output
     * in index order.
     */
    private ArrayList<Si5395.OutMap> getSi5395ClkPlan()
            throws NoSuchFieldException, IllegalAccessException {
        ArrayList<Si5395.OutMap> clks = new ArrayList<>();
        Si5395 si5395 = clock.si5395;
        int outNum = si5395.getOutNum();
        String str = "";
        for (int i = 0; i < outNum; i++) {
            ComboBox comboBoxOUT = (ComboBox) getClass()
                    .getField("comboBox5395OUT" + outName539x[i])
                    .get(this);
            TextField textFieldOUT = (TextField) getClass()
                    .getField("textField5395OUT" + outName539x[i])
                    .get(this);
            Si5395.OutMode mode = Si5395.OutMode.values()[comboBoxOUT.getSelectionModel().getSelectedIndex()];
            double freq;
            if (mode == Si5395.OutMode.Unused) {
                freq = 0.0;
            } else {
                freq = Double.parseDouble(textFieldOUT.getText());
            }
            Si5395.OutMap clk = si5395.new OutMap(mode, freq);
            clks.add(clk);

            str += String.format(" %.5f", freq);
        }
        QUARTUS.myLogger.info("Clock Plan (MHz):" + str);

        return clks;
    }

    /**
     * Selects index in combo without running its mode handler: the handler returns at once while
     * quiet is set, so a refresh or revert holding bts.lock_p never locks a second time.
     */
    private void selectQuietly(ComboBox<?> combo, int index) {
        // Relies on select running the combo's action handler before it returns, so the handler
        // sees quiet set.
        quiet = true;
        combo.getSelectionModel().select(index);
        // Cleared right after select, so the next user selection reaches the mode handler
        // normally.
        quiet = false;
    }

    private void setSi5332Input() {
        try {
            // Read-modify-write of the 32-bit word at address 0x14. Only bits 4 and 5 change.
            int data = clock.sysMasterService.masterRead32(0x14);
            // Clears bits 4 and 5 before setting them, so unchecking a box writes a 0. For
            // example, 0x3F with OEB checked and SSC unchecked becomes 0x0F | 0x10 = 0x1F.
            data &= 0xFFFFFFCF; //~0x00000030
            data |= (checkBoxOEB.isSelected() ? 1 : 0) << 4
                    | (checkBoxSSC.isSelected() ? 1 : 0) << 5;
            // Writes the word back, then refreshes the Si5332 view so the output states reflect
            // the new inputs.
            clock.sysMasterService.masterWrite32(0x14, data);
            updateSi5332(clock.si5332);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * The inverse of setSi5332Input, with public access for use outside this class. For example, a
     * word of 0x20 clears checkBoxOEB and checks checkBoxSSC. A read failure is only logged and
     * leaves both boxes as they were.
     */
    public void getSi5332Input() {
        try {
            int data = clock.sysMasterService.masterRead32(0x14);
            checkBoxOEB.setSelected(((data >> 4) & 1) == 1);
            checkBoxSSC.setSelected(((data >> 5) & 1) == 1);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    // </editor-fold>

}
