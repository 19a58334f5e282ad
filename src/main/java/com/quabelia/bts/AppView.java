/*
 * JavaFX view that sends typed commands through a ClientApp and starts programming on a chosen
 * JTAG cable. postInit must run after FXML loading, since both handlers use clientApp. Each
 * command is echoed as "$ cmd" followed by either the reply or the exception text. The programmer
 * button gathers board info, picks the main cable, stores it on the ClientApp and then constructs
 * a Programmer.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

public class AppView extends BorderPane implements Initializable {

    @FXML
    public TextField textFieldCmd;
    @FXML
    private TextArea textAreaOutput;
    private ClientApp clientApp;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void postInit(ClientApp cApp) {
        this.clientApp = cApp;
        // set focus to field - so you can start typing right away
        textFieldCmd.requestFocus();
    }

    @FXML
    private void textFieldCmdOnAction(ActionEvent evt) {
        String resp = "";
        // The platform separator keeps each echoed command and its reply on separate lines.
        String enter = System.getProperty("line.separator");
        try {
            resp = clientApp.runCmd(textFieldCmd.getText());
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            textAreaOutput.appendText("$ " + textFieldCmd.getText() + enter + ex.toString() + enter);
            return;
        }
        textAreaOutput.appendText("$ " + textFieldCmd.getText() + enter + resp + enter);
    }

    // Program Button
    @FXML
    private void buttonProgrammerOnAction(ActionEvent evt) throws IOException {
        JtagInfo jtagInfo = new JtagInfo(clientApp);
        jtagInfo.retrieveBoardsInfo();
        JtagSelector jtagSelector = new JtagSelector(clientApp);
        String jtagCableName = jtagSelector.getMainJtagCableName();
        // An empty name means no cable was found, so the user is warned and nothing is stored on
        // the ClientApp.
        if (jtagCableName.isEmpty()) {
            MsgBox.warnDialog("Warning", "No device detected");
            return;
        }
        QUARTUS.myLogger.info(String.format("Selected JTAG cable is: %s", jtagCableName));
        clientApp.setJtagCableName(jtagCableName);
        new Programmer(clientApp);
    }
}
