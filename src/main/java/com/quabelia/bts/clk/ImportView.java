/*
 * Controller for the Si5518 import window: it collects paths to a firmware boot file, a
 * configuration boot file and an optional design report, then passes them to clock.si5518.
 * register must supply the Clock before Configure is pressed, because that action reaches
 * clock.si5518 and clock.clockView. The three file-chooser handlers share the file field, so each
 * dialog opens in the folder of the file last picked in any of them. The title-pane mouse handlers
 * move the window by keeping the pointer's offset from the window corner.
 */
package com.quabelia.bts.clk;

import com.quabelia.bts.MsgBox;
import com.quabelia.bts.QUARTUS;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * This class implements the actions from FXML object
 */
public class ImportView implements Initializable {

    /** Constructor */
    public ImportView() {     
    }

    /**
     * Stores the Clock whose si5518 device and clockView the Configure action uses; without it,
     * that action fails on a null clock.
     */
    public void register(Clock clock) {
        this.clock = clock; 
    } /* register() */

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /** When Configure button is clicked */
    @FXML
    private void buttonConfigureOnAction(ActionEvent evt) {
        QUARTUS.myLogger.config("[Clock Event -- Si5518 buttonConfigure On Action]");
        String filePathFw = textFieldFileNameFw.getText();
        String filePathConfig = textFieldFileNameConfig.getText();
        String filePathReport = textFieldFileNameReport.getText();
        // Both boot files are required and the report is optional; a path made only of spaces is
        // not empty and passes this check.
        if (filePathFw.isEmpty() || filePathConfig.isEmpty()) {
            MsgBox.warnDialog("Warning", "Boot file is not specified!");
             return;
        } /* if */
        QUARTUS.myLogger.info(String.format("You choose to import firmware boot file %s\n"
                                 + "      and configuraton boot file %s.", filePathFw, filePathConfig));
        // The button is disabled before the import starts, so while it stays disabled a second
        // click cannot start another import from this window.
        buttonConfigure.setDisable(true);
        clock.si5518.importSi5518BootFile(filePathFw, filePathConfig);
        if (!filePathReport.isEmpty()) {
            // The view is refreshed and the frequency heading is set only when the report import
            // returns true.
            if (clock.si5518.importSi5518Report(filePathReport)) {
                clock.clockView.updateSi5518(clock.si5518);
                clock.clockView.labelFreqTitle.setText("Frequency (MHz)");
            }        
        }
    } // buttonConfigureOnAction    

    @FXML
    private void buttonFileChooserOnActionFw(ActionEvent evt) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Firmware Boot File");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Firmware boot file", "*prod_fw.boot.bin"),
            new FileChooser.ExtensionFilter("All files", "*.*"));
        // Starts in the folder of the last chosen file from any of the three choosers, or in the
        // working directory when no file is set.
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        } /* if */
        // A cancelled dialog returns null, which is stored as well, so the next chooser opens in
        // the working directory again.
        file = fileChooser.showOpenDialog(null);
        if (file != null) {
            textFieldFileNameFw.setText(file.toPath().toString());
        } /* if */
    } /* buttonFileChooserOnActionFw(ActionEvent) */

    @FXML
    private void buttonFileChooserOnActionConfig(ActionEvent evt) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Configuration Boot File");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Config boot file", "*user_config.boot.bin"),
            new FileChooser.ExtensionFilter("All files", "*.*"));
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        } /* if */
        file = fileChooser.showOpenDialog(null);
        if (file != null) {
            textFieldFileNameConfig.setText(file.getAbsolutePath());
        } /* if */
    } /* buttonFileChooserOnActionConfig(ActionEvent) */

    @FXML
    private void buttonFileChooserOnActionReport(ActionEvent evt) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Design Report File");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Text", "*design_report.txt"),
            new FileChooser.ExtensionFilter("All files", "*.*"));
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));
        } /* if */
        file = fileChooser.showOpenDialog(null);
        if (file != null) {
            textFieldFileNameReport.setText(file.getAbsolutePath());
        } /* if */
    } /* buttonFileChooserOnActionReport(ActionEvent) */

    @FXML
    private void buttonCloseOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Import window closing]");
        // The window is found from the clicked node's scene, so the handler needs no stored Stage.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        if (stage != null)
            stage.close();
    } /* buttonCloseOnAction(ActionEvent) */
    
    @FXML
    private void buttonMinimizeOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Import window minimize]");
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        if (stage != null)
            stage.setIconified(true);
    } /* buttonMinimizeOnAction(ActionEvent) */

    @FXML
    private void paneTitleOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        if (stage != null) {
            // Adds the offset saved on press: with the window at (450, 280) and a press at (500,
            // 300), the offset is (-50, -20), so dragging the pointer to (600, 350) puts the
            // window at (550, 330).
            stage.setX(event.getScreenX() + dragX);
            stage.setY(event.getScreenY() + dragY);
        } /* if */
    } /* paneTitleOnMouseDragged(MouseEvent) */

    @FXML
    private void paneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        if (stage != null) {
            // The offset from the pointer to the window corner lets the drag handler keep the grab
            // point under the pointer.
            dragX = stage.getX() - event.getScreenX();
            dragY = stage.getY() - event.getScreenY();
        } /* if */
    } /* paneTitleOnMousePressed(MouseEvent) */

    /* public data */
    public Clock clock;
    private double dragX;
    private double dragY;
    /**
     * Last file picked in any chooser; it is used only to set the next dialog's starting folder.
     */
    private File file;

    /* FXML data */
    @FXML public Button buttonConfigure;
    @FXML public TextField textFieldFileNameFw;
    @FXML public TextField textFieldFileNameConfig;
    @FXML public TextField textFieldFileNameReport;
    @FXML public ProgressBar progressBarConfigure;
    @FXML public Label labelProgress;

    /* Title */
    @FXML private AnchorPane paneTitle;
    @FXML private Button buttonClose;
    @FXML private Button buttonMinimize;

    /* File Chooser */
    @FXML private Button buttonFileChooserFw;
    @FXML private Button buttonFileChooserConfig;
    @FXML private Button buttonFileChooserReport;

} /* ImportView */
