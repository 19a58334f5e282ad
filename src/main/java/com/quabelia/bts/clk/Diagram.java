/*
 * FXML controller for a window that shows a diagram image in an ImageView and closes its own
 * window when the close button fires.
 */
package com.quabelia.bts.clk;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class Diagram {

  @FXML
  private Button buttonClose;

  @FXML
  public ImageView imageViewDiagram;

  @FXML
  private void buttonCloseOnAction(ActionEvent event) {
    // The window is reached through the button that raised the event, so no stage reference has to
    // be stored in this controller.
    Stage stage = (Stage)((Node)event.getSource()).getScene().getWindow();
    stage.close();
  }

}
