/*
 * Loads a design file through the client's command channel on a background thread while a small
 * window with a progress bar is shown. loadDesign blocks in showAndWait until that window closes,
 * then returns the command's response. It returns null if the command threw or answered with text
 * starting with "error". The task's success handler shuts down the timer executor and closes the
 * window on the FX thread. The result field is not reset between calls on the same instance.
 */
package com.quabelia.bts;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class DesignLoader {

  public DesignLoader(ClientApp capp, String filePath) {
    clientApp = capp;
    designFilePath = filePath;
  }

  /**
   * result is set only for a response that does not start with "error". An IOException is logged
   * and leaves result as it was.
   */
  private void doLoadDesign() {
    try {
      File designFile = new File(designFilePath);
      // Backslashes become forward slashes, and the path is quoted as one Tcl word, so brackets,
      // "$" or double quotes in it are not substituted.
      String resp = clientApp.runCmd(String.format("design_load %s",
              TclUtilities.tclQuote(designFile.getAbsolutePath().replaceAll("\\\\", "/"))), 60);
      QUARTUS.myLogger.info(String.format("design_load %s%nResult: %s", designFilePath, resp));
      if (!resp.matches("error.*")) {
        result = resp;
      }
    } catch (IOException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    }
  }

  public String loadDesign() {
    stage = new Stage();
    pb = new ProgressBar();
    Task<Void> task = new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        doLoadDesign();
        return null;
      }
    };

    // Only the task's success closes the window; the close is posted with Platform.runLater so it
    // happens on the FX thread.
    task.setOnSucceeded((event) -> {
      pb.progressProperty().unbind();
      pb.setProgress(1);
      exec.shutdown();
      Platform.runLater(() -> {
        stage.close();
      });
    });

    pb.progressProperty().unbind();
    pb.progressProperty().bind(task.progressProperty());

    StackPane root = new StackPane();
    root.getChildren().add(pb);

    Scene scene = new Scene(root, 300, 120);
    scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());
    stage.setScene(scene);
    stage.setTitle("Loading design..");

    exec = new ScheduledThreadPoolExecutor(1);
    class StatusChecker implements Runnable {

      public void run() {
        pb.setProgress(-1.0);
      }
    }
    exec.scheduleWithFixedDelay(new StatusChecker(), 0, 1000, TimeUnit.MILLISECONDS);

    Thread thread = new Thread(task);
    thread.start();
    // Closing the window by hand also ends this wait, so result can be returned before the design
    // has finished loading.
    stage.showAndWait();

    return result;
  }

  private final String designFilePath;
  private final ClientApp clientApp;
  private String result = null;
  private Stage stage = null;
  private ProgressBar pb = null;
  private ScheduledThreadPoolExecutor exec;
}
