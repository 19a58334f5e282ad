/*
 * Controls the settings dialog that edits bts.ini. initialize reads the Visible, Chip, Board and
 * Quartus lines into the public strings, then preselects the chip and board combo boxes and the
 * checkbox from them. Pressing OK takes the chip either from the combo box or from a typed serial
 * number, saves all four values and closes the window; a bad serial number shows an error and
 * keeps the dialog open. The title pane handlers move the window by dragging.
 */
package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 * This class provides the functions to edit the settings stored in bts.ini
 */
public class VersionSelector implements Initializable {

    /**
     * read initial script file
     */
    private void readInifile() {
        try {
            // A missing file raises FileNotFoundException, an IOException, so it is logged and the
            // field defaults stay.
            FileReader fr = new FileReader("bts.ini");
            BufferedReader br = new BufferedReader(fr);
            String s;
            // Each line containing a key sets that field to the text after "Key=", so "  Chip=ES2
            // " becomes "ES2"; a later line with the same key overrides an earlier one.
            while ((s = br.readLine()) != null) {
                if (s.contains("Visible=")) {
                    visible = s.trim().replaceAll("Visible=(.*)", "$1");
                }
                if (s.contains("Chip=")) {
                    chip = s.trim().replaceAll("Chip=(.*)", "$1");
                }
                if (s.contains("Board=")) {
                    board = s.trim().replaceAll("Board=(.*)", "$1");
                }
                if (s.contains("Quartus=")) {
                    quartus = s.trim().replaceAll("Quartus=(.*)", "$1");
                }
            }
            fr.close();
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
            System.out.println("Failed to read bts.ini file");
        }
    }    

    /**
     * write initial script file.
     */
    private void writeInifile() {
        try {
            // Truncates the file and writes the four keys in a fixed order with CRLF endings, so
            // any other lines in the file are lost.
            FileWriter fw = new FileWriter("bts.ini");
            fw.write("Visible=" + visible + "\r\n");
            fw.write("Chip=" + chip + "\r\n");
            fw.write("Board=" + board + "\r\n");
            fw.write("Quartus=" + quartus + "\r\n");
            fw.flush();
            fw.close();
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    @FXML // when title pane is pressing
    private void anchorPaneTitleOnMousePressed(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Stores the offset from the pointer to the window corner; e.g. a window at x 100 pressed
        // at 150 gives -50, so dragging to 300 puts the window at 250.
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    @FXML // when title pane is dragging
    private void anchorPaneTitelOnMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }

    @FXML // when OK button is pressed, update ini file and close the dialog
    private void buttonOKOnAction(ActionEvent event) {
        // A ticked checkbox means Visible=OFF, the inverse of what initialize applies.
        visible = checkBoxVisible.isSelected() ? "OFF" : "ON";
        if (radioButtonVersion.isSelected()) {
            chip = comboBoxChip.getSelectionModel().getSelectedItem().toString();
        } else {
            try {
                byte[] boardSn = textFieldChip.getText().trim().getBytes(Charset.forName("UTF-8"));
                // The greedy match keeps the digits after the last non-digit, so "SN1200" yields
                // 1200 and PRD, while "AB0100" yields 100 and ES; an all-digit entry does not
                // match and is kept whole.
                String snStr = new String(boardSn, "UTF-8").replaceAll(".*\\D(\\d*)", "$1");
                // An entry ending in a letter leaves an empty string here, which throws and goes
                // to the error dialog.
                int snDigital = Integer.parseInt(snStr, 10);
                if (snDigital < 332) {
                    chip = "ES";
                } else if (999 < snDigital) {
                    chip = "PRD";
                } else {
                    // For 332 to 999 only a warning appears; chip keeps its old value, and the
                    // settings are still saved and the dialog closed.
                    MsgBox.warnDialog("Warning", "The input serial number is not in the correct range.");
                }
            } catch (UnsupportedEncodingException | NumberFormatException ex) {
                MsgBox.errDialog("Error", "Please input correct serial number");
                QUARTUS.myLogger.severe(ex.toString());
                // Nothing is saved and the dialog stays open, so the serial number can be fixed.
                return;
            }
        }
        board = comboBoxBoard.getSelectionModel().getSelectedItem().toString();
        writeInifile();
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML // when pick version radio button, make Chip combo box available.
    private void radioButtonVersionOnAction(ActionEvent event) {
        comboBoxChip.setDisable(false);
        textFieldChip.setDisable(true);
    }

    @FXML // when pick Serial number radio button, make serial number text field available.
    private void radioButtonSerialOnAction(ActionEvent event) {
        comboBoxChip.setDisable(true);
        textFieldChip.setDisable(false);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The group is built here, so choosing one radio button clears the other.
        ToggleGroup vsGroup = new ToggleGroup();
        radioButtonVersion.setToggleGroup(vsGroup);
        radioButtonSerial.setToggleGroup(vsGroup);

        // Must run before the switches below so the controls show the saved values or the
        // defaults.
        readInifile();

        // update the chip combo box
        switch (chip) {
            case "ES":
                comboBoxChip.getSelectionModel().select(0);
                break;
            case "ES2":
                comboBoxChip.getSelectionModel().select(1);
                break;
            case "PRD":
                comboBoxChip.getSelectionModel().select(2);
                break;
            default:
                break;
        }
        // update the board combo box
        switch (board) {
            case "Rev A":
                comboBoxBoard.getSelectionModel().select(0);
                break;
            case "Rev B":
                comboBoxBoard.getSelectionModel().select(1);
                break;
            case "Rev C":
                comboBoxBoard.getSelectionModel().select(2);
                break;
            default:
                break;
        }
        // Visible=ON leaves the box unticked; any other value ticks it.
        checkBoxVisible.setSelected(!visible.equals("ON"));
    }

    // settings stored in bts.ini
    public String visible = "OFF"; // visible
    public String chip = "ES"; // chip
    public String board = "Rev B"; // board
    public String quartus = "22.4.0.94"; // quartus version

    private double dragX;
    private double dragY;
    @FXML
    private RadioButton radioButtonVersion;
    @FXML
    private RadioButton radioButtonSerial;
    @FXML
    private ComboBox comboBoxChip;
    @FXML
    private ComboBox comboBoxBoard;
    @FXML
    private CheckBox checkBoxVisible;
    @FXML
    private TextField textFieldChip;
    @FXML
    private Button buttonOK;
    @FXML
    private AnchorPane anchorPaneTitle;
    @FXML
    private Label labelBoard;
}
