package com.quabelia.bts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * This is GUI of ProgrammerView dialog.
 */
public class Programmer {
    public final CommandShell cmdShell = new CommandShell(); // cmdShell instance to program

    private Stage stage;
    private int cableIndex;
    public int deviceIndex;
    // A callback interface to "closeConnections"    
    private ProgrammerCallback callback = null;
    
    private ScheduledThreadPoolExecutor exec;
    private Thread programThread;       // program (background) thread
    private volatile boolean programFinished = false;
    private volatile boolean programResult = false;
    
    private ProgrammerView controller;          // GUI controller

    /**
     * Estimated progress time in seconds
     * if equal to zero it is estimated by getEstimateProgressTime(filePath)
     */
    public long progressTime = 0;
    
    /**
     * Initialize Component
     * 
     * <p> Loads the dialog from ProgrammerView.fxml and sets up the stage </p>
     */
    public void initComponent() {
        // On any failure the exception is only printed, which leaves stage or controller null. The
        // constructors use controller right after this call.
        try {
            this.stage = new Stage();
            
            final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("ProgrammerView.fxml"));
            final Parent root = fxmlLoader.load();
            
            final Scene scene = new Scene(root);
            controller = fxmlLoader.getController();
            // This back-reference lets the view's event handlers reach this programmer and its
            // cmdShell.
            controller.programmer = this;
            
            this.stage.setScene(scene);
            this.stage.initStyle(StageStyle.UNDECORATED);
            this.stage.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
            this.stage.setOnCloseRequest((WindowEvent evt) -> controller.windowClosing(evt));
          
        } catch(Exception e) {
            e.printStackTrace();
        }     
    }
    
    /**
     * Constructor for ProgrammerView mode
     * 
     * @param cIndex    The index of JTAG cable to program 
     * @param dIndex    The index of JTAG device to program 
     * @param filePath
     * @param cBack the callback interface to close connections before programming
     * @param time       Progress time
     * @param autoRun
     */
    public Programmer(final int cIndex,
                      final int dIndex,
                      final String filePath,
                      final ProgrammerCallback cBack,
                      final int time,
                      final boolean autoRun) {
        
        cableIndex = cIndex;
        deviceIndex = dIndex;
        progressTime = time;
        callback    = cBack;
        
        initComponent();
        
        controller.labelDevice.setVisible(false);
        controller.comboBoxDevice.setVisible(false);
        controller.buttonPause.setDisable(true);

        controller.textFieldFileName.setText(filePath);
        if (autoRun) {
            // With autoRun set, programming starts before the dialog is shown.
            programerAction(filePath);
        }
        // This blocks until the dialog closes, so the constructor returns only afterwards.
        stage.showAndWait();
    }
    
    /**
     * Constructor for Command Line mode (without GUI)
     *
     * @param cIndex
     * @param dIndex
     * @param filePath
     */
    public Programmer(final int cIndex, final int dIndex, final String filePath){
        
        // No window is built here, so stage and controller stay null. runProgram runs on the
        // calling thread, and afterwards only getProgramResult is meaningful.
        try {
            cmdShell.runProgram(cIndex, dIndex, filePath);
            programFinished = true;
            programResult = true;

        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            programFinished = true;
            programResult = false; 
        }    

    }
    
    /**
     * Constructor for Programmer Tab
     * 
     * @param capp
     */
    public Programmer(final ClientApp capp) {
        cableIndex = capp.getCableIndex();
        final ArrayList<String> deviceNameList = capp.getDeviceNameList();
        // Takes the digits between '@' and '#' of the first device name; for example, "dev@3#x"
        // gives 3. An empty list, or a name without that pattern, throws an exception.
        deviceIndex = Integer.decode(deviceNameList.get(0).replaceAll(".*\\@(\\d+)\\#.*", "$1"));

        initComponent();

        controller.comboBoxDevice.getItems().addAll(deviceNameList);
        controller.comboBoxDevice.setValue(deviceNameList.get(0));
        controller.buttonPause.setDisable(true);
        stage.showAndWait();
        
    }
    
    /**
     * updateStatus
     * 
     * <p>
     * Update the GUI for Quartus programing progress/status once every 1% progress time 
     * </p>
     * 
     * @see #progressTime
     */
    public void updateStatus() {
        double progress = 0;
        
        // Runs on the scheduler thread every delay ms; the controls are changed on the FX thread.
        // Once the program thread sets programFinished, the bar jumps to 1.0 or 0.0 and the
        // schedule is stopped.
        if (programFinished) {
            if (programResult) {
                //  Finished to program
                Platform.runLater(() -> controller.progressBarConfigure.setProgress(1.0));
                
                //  Sets text value when the progress bar is 100%
                Platform.runLater(() -> controller.labelProgress.setText("100%"));
                
            } else {
                //  Failed to program
                Platform.runLater(() -> controller.progressBarConfigure.setProgress(0.0));
                
                //  Sets text value to show the failure
                Platform.runLater(() -> controller.labelProgress.setText("Failed!"));
                
            }
            
            // stop schedule            
            exec.shutdown();
            try {
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
            
        } else if (0.99 > (progress = controller.progressBarConfigure.getProgress())) {
            
            // Each tick adds 1% until the bar reaches about 0.99, so only a finished run shows
            // 100%.
            final double next = progress + 0.01;
            Platform.runLater(() -> controller.progressBarConfigure.setProgress(next)); // 1  ~ 100
            // Past the halfway point the label text switches to white and stays that way.
            if (progress > 0.5) {
                Platform.runLater(() -> controller.labelProgress.setTextFill(Color.WHITE));
            }
            Platform.runLater(() -> controller.labelProgress.setText(
                                    Integer.toString(
                                    (int)(controller.progressBarConfigure.getProgress() * 100.0)) + "%"));       
        }
    }
    
    /**
     * getEstimateProgressTime
     * 
     * <p>
     * Returns an estimated programming progress time based on the file size {@code filePath} 
     * </p>
     * 
     * @param filePath
     * @return the estimated programming progress time
     * @see #progressTime
     */
    public int getEstimateProgressTime(final String filePath) {
        int time=0;
        // Returns seconds. The suffix is the text after the last dot. A path with no dot yields
        // the whole path, falls to default and gives 0.
        final String suffix = filePath.substring(filePath.lastIndexOf(".")+1);
        File file = new File(filePath);
        
        switch (suffix) {
            case "sof":             
                // The minimum is 1 s; for example, a 4,419,000-byte .sof gives 3 s.
                time = (file.length() > 1473000)?
                        (int)(file.length()/1473000L) : 1;
                break;
                
            case "pof":
                // Files under 6390 bytes give 0; a 639,000-byte .pof gives 100 s.
                time = (int)(file.length()/6390L);
                break;
                
            case "cdf":
                // A .cdf is timed from the .pof with the same base name, otherwise from the .jic.
                // If that is missing too, File.length returns 0 and so does the estimate.
                file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".pof");
                if (file.exists()) {
                    time = (int)(file.length()/468400L);
                } else {
                    file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".jic");
                    time = (int)(file.length()/479300L);
                }
                break;
                
            default:
                break;
        }
        
        return time;
    }
    
    /**
     * Runs the programming and records the result, then closes the window.
     * A short sleep follows a successful run before the window is closed.
     * 
     * @param filePath image file path
     * 
     */
    public void doProgram(final String filePath) {
        try {
            // Runs on the program thread. These flags are what updateStatus polls to end the
            // progress schedule.
            programFinished = false;
            programResult   = false;
            // run programming through the command shell
            cmdShell.runProgram(cableIndex, deviceIndex, filePath);
            
            // The result is set first, so updateStatus never sees a finished run without it.
            programResult   = true;
            programFinished = true;
            // sleep half a second before closing window
            Thread.sleep(500);
        } catch (IOException | InterruptedException ex) {
            programFinished = true;
            programResult = false;
            String errInfo = ex.toString() + "\n\n" +
                    "Please power cycle the board, restart this application and try again!\n" +
                    "For further information, please check \"bts_log.txt\" file.";
            
            Platform.runLater(() -> MsgBox.errDialog("Exception", null, "Programming thread encountered exception!", errInfo));
        }
        
        // The window closes on both success and failure. runLater keeps its order, so any error
        // dialog is queued before the close.
        Platform.runLater(() -> stage.close()); 
    }
    
    /**
     * programerAction
     * 
     * <li> Check Exception </li>
     * <li> setup thread </li>
     * <li> do program </li>
     * 
     * @param filePath
     */
    public void programerAction(final String filePath) {
        final File file = new File(filePath);
        if(file.exists() && file.isFile()) {
            if (callback != null) {
                // Connections are closed before programming starts.
                callback.closeConnections();
            }

            programFinished = false;
            programResult = false;
            controller.progressBarConfigure.setProgress(0);
            exec = new ScheduledThreadPoolExecutor(1);

            if (progressTime == 0) {
                // The estimate can still be 0 (an unknown suffix or a small .pof), hence the clamp
                // below. There is one tick per 1% of progressTime seconds, so 45 s gives a 450 ms
                // delay.
                progressTime = getEstimateProgressTime(filePath);
            }
            // the scheduler rejects a zero delay
            final long delay = Math.max(1L, (progressTime * 1000) / 100);

            class StatusChecker implements Runnable {
                // This method is called once every 1% event until the task is canceled. 
                @Override
                public void run() {
                    //  Updates the status of a working ProgressBar
                    updateStatus();
                    
                }
            }

            // This causes a StatusChecker() to be the first task to be executed,
            // while subsequent tasks are executed at a specific delay.
            exec.scheduleWithFixedDelay(new StatusChecker(), 0, delay, TimeUnit.MILLISECONDS);

            // Configure FPGA using JTAG port on a separate thread
            programThread = new Thread("Program Thread") {
                @Override
                public void run() {
                    doProgram(filePath);
                }
            };
            
            // The thread is non-daemon, so the JVM does not exit while programming is in progress.
            programThread.setDaemon(false);
            programThread.start();
            
            // Configure stays disabled and Pause enabled while the program thread runs.
            controller.buttonConfigure.setDisable(true);
            controller.buttonPause.setDisable(false);
        } else
            MsgBox.errDialog("Error", "File doesn't exist or is not a file");
    }

    /**
     * Get Program Result
     * 
     * @return status 
     */
    public boolean getProgramResult() {
        // True only after a run has both finished and succeeded.
        return programFinished && programResult;
    }
}
