/*
 * FXML controller for the programmer window. The user picks an image file and a device, then
 * starts or stops programming through the object held in the public programmer field, which must
 * be set before any of these button handlers run. Pause and window closing both call cancel on
 * that object's cmdShell. The remaining handlers close, minimise or drag the window by its title
 * pane, using the stage found from the event source.
 */
package com.quabelia.bts;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ProgrammerView implements Initializable {

  @Override
  public void initialize(URL url, ResourceBundle rb) {
  }

  @FXML
  private void buttonConfigureOnAction(ActionEvent evt) {
    String filePath = textFieldFileName.getText();
    // A missing or empty file name is rejected here.
    if (null == filePath || filePath.isEmpty()) {
      MsgBox.warnDialog("Warning", "Image file is not specified!");
      return;
    }

    // The text is passed on as typed, with no existence check here; runProgram rejects a missing
    // file later.
    programmer.programerAction(filePath);
  }

  @FXML
  private void buttonPauseOnAction(ActionEvent evt) {
    // The running tool process is destroyed, not suspended.
    programmer.cmdShell.cancel();
  }

  public void windowClosing(WindowEvent evt) {
    programmer.cmdShell.cancel();
  }

  @FXML
  private void buttonFileChooserOnAction(ActionEvent evt) {
    FileChooser fileChooser = new FileChooser();

    //Set extension filter
    fileChooser.setTitle("Select Image File");
    fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("All files", "*.*"),
            new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
            new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof"));

    // The dialog opens in the folder of the last chosen file, or in the working directory when
    // none has been chosen yet.
    if (file != null) {
      fileChooser.setInitialDirectory(file.getParentFile());
    } else {
      fileChooser.setInitialDirectory(new File("."));
    }

    // Cancelling returns null and keeps the remembered file and its folder.
    File chosen = fileChooser.showOpenDialog(null);
    if (chosen != null) {
      file = chosen;
      textFieldFileName.setText(file.getAbsolutePath());
    }
  }

  @FXML
  private void comboBoxDeviceOnAction(ActionEvent evt) {
    String deviceName = comboBoxDevice.getSelectionModel().getSelectedItem().toString();
    // The device index is taken from the digits between "@" and "#" and parsed with
    // Integer.decode, so "dev@2#x" gives 2 and "dev@010#x" gives 8. An item without that pattern
    // is left whole by replaceAll and makes decode throw NumberFormatException.
    programmer.deviceIndex = Integer.decode(deviceName.replaceAll(".*\\@(\\d+)\\#.*", "$1"));
  }

  @FXML
  private AnchorPane paneTitle;
  @FXML
  private Button buttonClose;
  @FXML
  private Button buttonMinimize;
  @FXML
  public Button buttonPause;
  @FXML
  public Button buttonConfigure;
  @FXML
  public Label labelDevice;
  @FXML
  public ComboBox comboBoxDevice;
  @FXML
  public TextField textFieldFileName;
  @FXML
  private Button buttonFileChooser;
  @FXML
  public ProgressBar progressBarConfigure;
  @FXML
  public Label labelProgress;

  @FXML
  private void buttonCloseOnAction(ActionEvent event) {
    QUARTUS.myLogger.config("[Event -- Programmer window closing]");
    Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
    if (stage != null) {
      stage.close();
    }
  }

  @FXML
  private void buttonMinimizeOnAction(ActionEvent event) {
    QUARTUS.myLogger.config("[Event -- Programmer window minimize]");
    Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
    if (stage != null) {
      stage.setIconified(true);
    }
  } //End buttonMinimizeOnAction

  /**
   * Offset from the pointer to the window corner, recorded when the mouse is pressed on the title
   * pane.
   */
  private double dragX;
  private double dragY;

  @FXML
  private void paneTitleOnMouseDragged(MouseEvent event) {
    //Change stage coordinate for every mouse move
    Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
    if (stage != null) {
      // Adding the saved offset keeps the pointer at the same spot on the window. For example, a
      // window at x 100 pressed at 130 gives dragX -30, and moving the pointer to 200 puts the
      // window at 170.
      stage.setX(event.getScreenX() + dragX);
      stage.setY(event.getScreenY() + dragY);
    }
  } //End paneTitleOnMouseDragged

  @FXML
  private void paneTitleOnMousePressed(MouseEvent event) {
    Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
    if (stage != null) {
      dragX = stage.getX() - event.getScreenX();
      dragY = stage.getY() - event.getScreenY();
    }
  } //End paneTitleOnMousePressed

  public Programmer programmer;
  private File file;
}
