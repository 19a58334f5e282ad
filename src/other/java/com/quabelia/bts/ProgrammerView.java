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
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
  * FXML Controller class
 */
public class ProgrammerView implements Initializable {
    private double dragX;   // => Stage locationX - event.ScreenX 
    private double dragY;   // => Stage locationY - event.ScreenY
    
    /**
     * The stage is undecorated, so this title pane and the close and minimize buttons stand in for
     * the window frame.
     */
    @FXML private AnchorPane paneTitle;
    @FXML private Button buttonClose;
    @FXML private Button buttonMinimize;
    @FXML public   Button buttonPause;
    @FXML public   Button buttonConfigure;
    @FXML public   Label  labelDevice;
    @FXML public   ComboBox comboBoxDevice;
    @FXML private  Button buttonFileChooser;
    @FXML public   TextField textFieldFileName;
    @FXML public   ProgressBar progressBarConfigure;
    @FXML public   Label labelProgress;  
    
    public Programmer programmer;
    // Last file chosen in the file chooser
    private File file; 
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /**
     * buttonConfigureOnAction
     * 
     * <li>The system displays a warning if no filename is given</li>
     * <li>otherwise triggers {@link Programmer#programerAction} </li>
     * 
     * @param evt ActionEvent
     */
    @FXML
    private void buttonConfigureOnAction (final ActionEvent evt) {
        final String filePath = textFieldFileName.getText();
       
        // A missing or empty file name is rejected here. A nonexistent path reaches
        // programerAction, which reports it.
        if (null == filePath || filePath.isEmpty()) {
            MsgBox.warnDialog("Warning", "Image file is not specified!");
            return;
        }

        programmer.programerAction(filePath);
    }
    
    /**
     * buttonPauseOnAction
     * [Event - Pause Button action]
     * 
     * <p> Cancels the running programming command </p>
     * 
     * @param evt ActionEvent
     */
    @FXML
    private void buttonPauseOnAction (final ActionEvent evt) {
        // This is the same cancel that closing the window triggers.
        programmer.cmdShell.cancel();
    }
    
    
    /**
     * windowClosing
     * 
     * <p> When Programmer dialog is closing action {@code programmer.cmdShell.cancel()} </p>
     * 
     * @param evt WindowEvent
     */
    public void windowClosing(final WindowEvent evt) {
        // Wired to the stage's close request in Programmer.initComponent.
        programmer.cmdShell.cancel();
    }
    
    
    /**
     * buttonFileChooserOnAction
     * 
     * <p>
     * Pops up a "Select Image File" dialog in order to choose the target file which you want to burn
     * </p>
     * 
     * @param evt ActionEvent
     */
    @FXML
    private void buttonFileChooserOnAction (final ActionEvent evt) {
        final FileChooser fileChooser = new FileChooser();
        
        fileChooser.setTitle("Select Image File"); 
             
        final ExtensionFilter sofFilter = new ExtensionFilter("SRAM object file", "*.sof");
        final ExtensionFilter pofFilter = new ExtensionFilter("Programmer Object Files", "*.pof");
        final ExtensionFilter anyFilter = new ExtensionFilter("All files", "*.*");
        
        fileChooser.getExtensionFilters().addAll(anyFilter, sofFilter, pofFilter);
        // The dialog starts in the last chosen file's folder, otherwise in the working directory.
        if (file != null) {
            fileChooser.setInitialDirectory(file.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File("."));            
        }
        
        // A cancelled dialog returns null and keeps file, so the next dialog starts in its folder.
        // The text field keeps its old value.
        final File chosen = fileChooser.showOpenDialog(null); // open file chooser dialog
        if (chosen != null) {
            file = chosen;
            textFieldFileName.setText(file.getAbsolutePath());
        }
    }
    
    /**
     * [Event - Action on device comboBox triggered action] 
     * <p>
     * When selected a different device from comboBoxDevice, programmer will update the
     * device index
     * </p>
     * 
     * @param evt ActionEvent 
     */
    @FXML
    private void comboBoxDeviceOnAction (final ActionEvent evt) {
        final String deviceName = comboBoxDevice.getSelectionModel().getSelectedItem().toString();
        // Takes the digits between '@' and '#', as in the Programmer tab constructor. A name
        // without them makes Integer.decode throw NumberFormatException.
        programmer.deviceIndex = Integer.decode(deviceName.replaceAll(".*\\@(\\d+)\\#.*", "$1"));
    }

    /**
     * buttonCloseOnAction
     * 
     * <p>
     * <li> Once the close button is pressed, record  a configuration message </li>
     * <li> Close the window </li>
     * </p>
     * 
     * @param event
     */
    @FXML
    private void buttonCloseOnAction (final ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Programmer window closing]");
        final Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Stage.close does not raise a close request, so windowClosing and its cancel do not run
        // from this button.
        stage.close();
    }
    
    /**
     * buttonMinimizeOnAction
     * 
     * <p>
     * <li> Once the minimize button is pressed, record a configuration message </li>
     * <li> Minimize the window </li>
     * </p>
     * 
     * @param event ActionEvent
     */
    @FXML
    private void buttonMinimizeOnAction (final ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Programmer window minimize]");
        final Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }
    
    /** 
     * paneTitleOnMouseDragged
     * <p>
     * Moves the window along with the mouse while the title pane is dragged
     * </p>
     * @param event
     */
    @FXML
    private void paneTitleOnMouseDragged (final MouseEvent event) {   
        // Get the window and set as stage
        final Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        // Uses the offset recorded on press. With the window at x=100 and the press at screen
        // x=130, dragX is -30, so dragging to 200 puts the window at 170.
        stage.setX(event.getScreenX() + dragX);
        stage.setY(event.getScreenY() + dragY);
    }
    
    /**
     * paneTitleOnMousePressed
     * <p>
     * Records the offset between the window and the mouse position for dragging
     * </p>
     * @param event
     */
    @FXML
    private void paneTitleOnMousePressed (final MouseEvent event) {
        // Get the window and set as stage
        final Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
        dragX =  stage.getX() - event.getScreenX();
        dragY =  stage.getY() - event.getScreenY();
    }
}
