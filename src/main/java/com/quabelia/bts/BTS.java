/*
 * Drives the board test application from launch to shutdown. A splash window runs a background
 * task that connects a client to the console server and reads the JTAG chain. The main stage then
 * picks a cable, records the FPGA and system controller device indices and, by app type, opens the
 * clock tool, the power tool or the main board-test view. For the main view, test modules are
 * registered in groups by image type, the running FPGA design is detected, and only the matching
 * group is initialized. Restart and reflash paths close everything and rebuild it through
 * reconnect, reinit and initBts.
 */
package com.quabelia.bts;

import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.Constants.TabType;
import com.quabelia.bts.clk.Clock;
import com.quabelia.bts.pwr.Power;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Handler;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Passed as this to every module, view, tool and the programmer it creates, so its public fields
 * act as the shared state of one test session.
 */
public class BTS implements ProgrammerCallback {

    /**
     * The default is overwritten in the constructor by the static BtsApp.appType, not by a value
     * of the app instance.
     */
    public BtsApp.AppType appType = BtsApp.AppType.BTS;
    public String boardVersion;
    /**
     * Static and set only when the app supplies both chip and board, so without them it keeps its
     * earlier value, null at first.
     */
    public static String chipVersion;

    public static String quartusVersion;

    /**
     * Applied through CommandShell.setJtagClock at startup, after reconnect and again at the end
     * of closeConnections.
     */
    public String jtagFreq = "16M";
    public ClientApp clientApp = null;

    /**
     * Created only for the BTS app type, in startMainStage and again on each reconnect.
     */
    public HeartBeat heartBeat;
    private Pane vBoxSplashLayout;
    private ProgressBar progressBarLoading;
    private Label labelLoadingText;
    /**
     * Used to center the splash on screen and to size the progress bar 20 pixels narrower than the
     * splash.
     */
    private static final int SPLASH_WIDTH = 500;
    private static final int SPLASH_HEIGHT = 230;

    /**
     * Device indices on the JTAG chain, taken from the first FPGA entry and the first system
     * controller entry of the main board info; fpgaIndex stays 0 in PWR mode.
     */
    public int fpgaIndex, maxIndex;
    /**
     * Set by initBts from design detection; stopModules uses it to pick which module group to
     * close, so it must still hold the running type when stopModules runs.
     */
    public ImageType fpgaImageType = ImageType.UNKNOWN;
    public SysInfo sysInfo;
    public QsfpInfo qsfpInfo;

    public GPIO gpio;
    public FMC fmc;
    public QSFPDD800 qsfpdd800;
    public QSFPDDN qsfpddn0;
    public QSFPDDN qsfpddn1;
    public QSFPDDP qsfpddp0;
    public QSFPDDP qsfpddp1;
    public RAM ram0;
    public RAM ram1;
    public Factory factory;

    /**
     * One inner list per image type, in order of first registration; each inner list is created
     * with one module, so get(0) never fails and gives the group's type. The constructor argument
     * is only a capacity hint.
     */
    private ArrayList<ArrayList<BtsModule>> bmArrayLists = new ArrayList<>(ImageType.UNKNOWN.ordinal());

    /**
     * Registered once per session so a second main window cannot run; stopModules unregisters it
     * and clears the field.
     */
    private InstanceChecker btsInstanceChecker;
    public ProgrammerApp programmer;

    public Power power;
    public Clock clock;
    public boolean powerOpen = false;
    public boolean clockOpen = false;
    /**
     * powerGoing holds the keepGoing value saved by the outermost lock_p, and powerLocks counts
     * nested locks; both change only while holding powerLock.
     */
    private boolean powerGoing = false;
    private final Object powerLock = new Object();
    private int powerLocks = 0;

    /**
     * When set, shows the program menu and the alternate title image.
     */
    public boolean proMode = false;
    public boolean qsfpOpen = false;
    /**
     * Port index passed to the QSFP information queries in startQsfpInfo.
     */
    public int qsfpIdx = 0;

    /**
     * sysMasterService is filled from SysInfo when it starts and i2cModuleMasterService from
     * QsfpInfo.
     */
    public MasterService sysMasterService, i2cPwrMasterService, i2cPwr2MasterService, i2cModuleMasterService, i2cRdimmMasterService,
            i2cClkMasterService;

    /**
     * Set by flashImage and consumed once by closeConnections, which resets through sysInfo before
     * sysInfo is closed.
     */
    public boolean doFpgaReset = false;

    /**
     * pictureButtons and rectangles grow and clear together: each highlighted button has one
     * overlay rectangle on the board picture.
     */
    public ArrayList<Button> pictureButtons = new ArrayList<>();
    public ArrayList<Rectangle> rectangles = new ArrayList<>();

    public BtsView btsView;
    public Scene sceneMain;
    /**
     * When false, the warning and error dialogs in reconnect, startModules and initBts are
     * skipped; messages are still logged or shown in the text area.
     */
    public boolean warningEnabled = true;
    public static final boolean useOpenCore = false;

    public static boolean isI2cEnabled = false;

    /**
     * Reads the app type from the static BtsApp field; versions are copied and logged only when
     * both chip and board are non-null.
     */
    public BTS(BtsApp app) {
        appType = BtsApp.appType;
        if ((app.chip != null) && (app.board != null)) {
            chipVersion = app.chip;
            boardVersion = app.board;
            quartusVersion = app.quartus;

            QUARTUS.myLogger.info(String.format("Board version: %s, chip version: %s", boardVersion, chipVersion));
        }
    }

    /**
     * Must run on the JavaFX application thread: it builds the splash nodes, then runs the
     * connection task on a new thread. The task reports progress through updateMessage, which the
     * splash label shows through a binding. On a connection failure it shows a dialog and exits
     * the process, so the task never succeeds and the main stage is never started.
     */
    public void initialize() {
        ImageView imageViewSplash = new ImageView(
                new Image(getClass().getResourceAsStream("res/Splash.jpg")));
        //Splash layout
        progressBarLoading = new ProgressBar(-1.0f);
        progressBarLoading.setPrefWidth(SPLASH_WIDTH - 20);
        progressBarLoading.setPrefHeight(5);
        labelLoadingText = new Label("Wecolme to use Board Test System!");
        labelLoadingText.setTextFill(Color.WHITE);
        labelLoadingText.setStyle("-fx-padding: 2 0 2 5");
        vBoxSplashLayout = new VBox();
        vBoxSplashLayout.getChildren().addAll(imageViewSplash, progressBarLoading, labelLoadingText);
        labelLoadingText.setAlignment(Pos.CENTER);
        vBoxSplashLayout.getStyleClass().add("splashPane");
        vBoxSplashLayout.setEffect(new DropShadow());
        // Runs off the JavaFX thread; its message and state changes are delivered to the splash on
        // the application thread.
        final Task<Boolean> initTask = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                updateMessage("Set up connection to System Console server...");
                try {
                    clientApp = new ClientApp();
                    clientApp.setFpgaNameRegex(Constants.FPGA_NAME_REGEX);
                    clientApp.setMaxNameRegex(Constants.CPLD_NAME_REGEX);
                    clientApp.connect();
                } catch (IOException ex) {
                    MsgBox.exceptDialog("Exception", null,
                            "Failed to connect to System Console Server", ex);
                    QUARTUS.myLogger.severe(ex.toString());
                    System.exit(0);
                    return false;
                }
                updateMessage("Retrieve board information...");
                // Fills the client's board information, which startMainStage later reads for
                // device counts and indices.
                JtagInfo jtagInfo = new JtagInfo(clientApp);
                jtagInfo.retrieveBoardsInfo();
                updateMessage("Starting main stage...");
                return true;
            }
        };
        // The splash attaches its label binding and state listener here, before the thread starts,
        // so no task state change can be missed.
        showSplash(
                new Stage(),
                initTask,
                () -> {
                    startMainStage();
                }
        );
        new Thread(initTask).start();
    }

    /**
     * Shows a transparent splash window tied to the task. Only the SUCCEEDED state is handled: the
     * splash fades out over 0.2 s and then hides, while initEndHandler.end runs at once without
     * waiting for the fade. A failed or cancelled task leaves the splash on screen and never calls
     * the handler.
     */
    private void showSplash(
            final Stage initStage,
            Task<?> task,
            InitEndHandler initEndHandler) {
        labelLoadingText.textProperty().bind(task.messageProperty());
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(0.2), vBoxSplashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                fadeSplash.play();
                initEndHandler.end();
            }
        });
        Scene splashScene = new Scene(vBoxSplashLayout, Color.TRANSPARENT);
        splashScene.getStylesheets()
                .add(getClass().getResource("css/ControlStyle.css").toExternalForm());
        // Centers the splash on the primary screen; for a 1920 x 1080 screen at the origin, X =
        // 960 - 250 = 710 and Y = 540 - 115 = 425.
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
        initStage.setScene(splashScene);
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        // The stage style has to be set before show, since JavaFX rejects initStyle on a stage
        // that has already been shown.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.show();
    }

    /**
     * Runs on the JavaFX thread from the splash handler. If no cable is chosen, startFlag is false
     * and the selected tool or view still opens, but in a disconnected state with the client torn
     * down. Otherwise the cable and JTAG clock are set and the device indices are read before the
     * app-type switch builds the matching window.
     */
    private void startMainStage() {
        boolean startFlag = true;
        JtagSelector jtagSelector = new JtagSelector(clientApp);
        String jtagCableName = jtagSelector.getMainJtagCableName();
        // An empty cable name means no cable was detected or selected, which sends every app type
        // down the disconnected path.
        if (jtagCableName.isEmpty()) {
            startFlag = false;
        } else {
            QUARTUS.myLogger.info(String.format("Selected JTAG cable is: %s", jtagCableName));
            clientApp.setJtagCableName(jtagCableName);
            clientApp.getCableIndex();
            //set JTAG clock speed
            CommandShell.setJtagClock(jtagFreq);

            // The power tool skips the FPGA checks, so fpgaIndex keeps its default there.
            if (appType != BtsApp.AppType.PWR) {
                try {
                    // Equal counts mean every device on the chain is a system controller: for
                    // example, 1 device and 1 controller entry leaves no FPGA, and the process
                    // exits with code -2.
                    if (clientApp.getMainBoardInfo().getDeviceInfoArray().size() ==
                            clientApp.getMainBoardInfo().getMaxInfoArray().size()) {
                        MsgBox.errDialog("Error", "FPGA is not detected in the Jtag Chain.");
                        clientApp.tearDown();
                        System.exit(-2);
                    } else if (clientApp.getMainBoardInfo().getFpgaInfoArray().isEmpty()) {
                        MsgBox.errDialog("Error", String.format("FPGA is mismatched."));
                        clientApp.tearDown();
                        System.exit(-3);
                    } else {
                        fpgaIndex = clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getDeviceIndex();
                    }
                } catch (Exception ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
            // Read outside the try block and for every app type, including PWR.
            maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
            QUARTUS.myLogger.info(String.format("System MAX on index %d, FPGA device on index %d", maxIndex, fpgaIndex));
        }
        try {
            // Without a cable the client is torn down before any tool is built, and each tool
            // receives startFlag false.
            if (!startFlag) {
                clientApp.tearDown();
            }
            switch (appType) {
                case CLK:
                    clock = new Clock(this, true, startFlag);
                    if (startFlag) {
                        // Deferred with runLater so that init runs after the current event
                        // handling ends.
                        Platform.runLater(() -> {
                            clock.init();
                        });
                    }
                    break;
                case PWR:
                case PMU:
                    power = new Power(this, true, startFlag);
                    if (startFlag) {
                        Platform.runLater(() -> {
                            power.init();
                        });
                    }
                    break;
                case BTS:
                default:
                    heartBeat = new HeartBeat(this);
                    heartBeat.init();

                    // A failure to load the view throws out of this branch into the outer catch,
                    // which only logs it.
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("BtsView.fxml"));
                    Parent root = loader.load();

                    btsView = loader.getController();
                    // The loaded controller gets a back reference here; the later btsView calls
                    // depend on it.
                    btsView.bts = this;
                    if (proMode) {
                        btsView.imageViewTitle.setImage(new Image(getClass().getResourceAsStream("res/title-btsp.png")));
                    }
                    Stage stage = new Stage(StageStyle.UNDECORATED);
                    stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
                    sceneMain = new Scene(root);
                    stage.setScene(sceneMain);
                    stage.show();

                    btsView.updateQuartusVersionDisplay();
                    btsView.updateJtagclockDisplay();
                    if (startFlag) {
                        programmer = new ProgrammerApp(this, this);
                        programmer.getBoardIndexInfo();

                        // If another instance is already registered, the client is torn down and
                        // the process exits.
                        btsInstanceChecker = new InstanceChecker(this, InstanceChecker.GuiType.BTS); //not allow repeatedly run
                        if (!btsInstanceChecker.registerInstance()) {
                            clientApp.tearDown();
                            System.exit(0);
                        }

                        // The view is reset and the message set first; initBts is queued with
                        // runLater, so stage display and message are handled before the module
                        // setup.
                        resetView();
                        setMsgShow("Connecting to the target...\n\r");
                        Platform.runLater(() -> {
                            initBts();
                        });
                    } else {
                        setMsgShow("No USB Blaster is detected or selected.\r\n"
                                + "Please check connections and restart the program.");
                        MsgBox.errDialog("Error", null, "Board connection fails!",
                                "Please check with the following methods:\n"
                                        + "-Ensure your computer is connected to the right board with USB cable.\n"
                                        + "-Type \"jtagconfig --debug\" in NIOS command shell, "
                                        + "ensure both system MAX and FPGA are on JTAG chain.\n"
                                        + "-Restart this application.");
                    }
            }
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

    }

    /**
     * Closes the session in a fixed order. The child tools are closed through their close buttons,
     * then the heartbeat, then the running module group; the group is chosen by fpgaImageType, so
     * it must still be set. The optional reset goes through sysInfo before stopSysInfo clears it,
     * and the client is released last. Any exception is logged and skips the remaining steps.
     */
    public void closeConnections() {
        try {
            if (null != power) {
                power.powerView.buttonClose.fire();
            }
            if (null != clock) {
                clock.clockView.buttonClose.fire();
            }
            if (null != heartBeat) {
                heartBeat.close();
            }
            stopModules();
            if (doFpgaReset) {
                doFpgaReset = false;
                // The reset has to come before stopSysInfo, which closes sysInfo and sets it to
                // null.
                sysInfo.sReset();
            }
            stopSysInfo();

            if (null != clientApp) {
                clientApp.tearDown();
                clientApp.killJavaProcess();
            }
            CommandShell.setJtagClock(jtagFreq);
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

    }

    /**
     * Closes each handler attached to the shared logger without removing it from the logger.
     */
    public void closeLogHandler() {
        for (Handler h : QUARTUS.myLogger.getHandlers()) {
            h.close();
        }
    }

    /**
     * Shows a wait cursor while it closes all connections and reconnects. initBts and the
     * connected status run only when reinit succeeds, while the cursor is restored on both paths.
     * Returns the reinit result.
     */
    public boolean restart() {
        sceneMain.setCursor(Cursor.WAIT);
        QUARTUS.myLogger.info("Application restarting...");
        btsView.updateConnectionStatusDisplay(false);
        closeConnections();
        boolean status = reinit();
        if (status) {
            initBts();
            btsView.updateConnectionStatusDisplay(true);
        }
        sceneMain.setCursor(Cursor.DEFAULT);
        return status;
    }

    /**
     * Builds a new client on the cable name of the old one; on the restart path closeConnections
     * has already torn the old client down. Success needs at least one board and an FPGA on the
     * main board, and then rebuilds the programmer, device indices, JTAG clock and heartbeat. A
     * failed check shows an optional dialog; an IOException is only logged. Both return false.
     */
    public boolean reconnect() {
        try {
            String jtagCableName = clientApp.getJtagCableName();
            clientApp = new ClientApp(); //create a new client
            clientApp.setFpgaNameRegex(Constants.FPGA_NAME_REGEX);
            clientApp.setMaxNameRegex(Constants.CPLD_NAME_REGEX);
            clientApp.connect();
            clientApp.setJtagCableName(jtagCableName);

            JtagInfo jtagInfo = new JtagInfo(clientApp);
            jtagInfo.retrieveBoardsInfo();

            if (!clientApp.getBoardInfoArray().isEmpty() &&
                    !clientApp.getMainBoardInfo().getFpgaInfoArray().isEmpty()) {
                programmer = new ProgrammerApp(this, this);
                programmer.getBoardIndexInfo();
                fpgaIndex = clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getDeviceIndex();
                // Only the FPGA list is checked above, so this relies on the main board also
                // listing a system controller.
                maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
                //set JTAG clock speed
                CommandShell.setJtagClock(jtagFreq);
                heartBeat = new HeartBeat(this);
                heartBeat.init();
                return true;
            } else {
                setMsgShow("No USB Blaster is detected or selected.\r\n"
                        + "Please check connections and restart the program.");
                if (warningEnabled) {
                    MsgBox.errDialog("Error", null, "Board connection fails!",
                            "Please check with the following methods:\n"
                                    + "-Ensure your computer is connected to the right board with USB cable.\n"
                                    + "-Type \"jtagconfig --debug\" in NIOS command shell, "
                                    + "ensure both system MAX and FPGA are on JTAG chain.\n"
                                    + "-Restart this application.");
                }
            }
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return false;
    }

    /**
     * Reconnects, then registers the instance again and empties the module groups. A failed
     * registration tears the new client down and returns false, so restart skips initBts.
     */
    private boolean reinit() {
        boolean status = reconnect();
        if (!status) {
            return false;
        }
        btsInstanceChecker = new InstanceChecker(this, InstanceChecker.GuiType.BTS);
        if (!btsInstanceChecker.registerInstance()) {
            try {
                clientApp.tearDown();
            } catch (Exception ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            return false;
        }

        // Without a fresh list, registerAllModules in initBts would append a second set of modules
        // to the old groups, and startModules would initialize both sets.
        bmArrayLists = new ArrayList<>(ImageType.UNKNOWN.ordinal());
        return true;
    }

    /**
     * Undoes changeCssforPictureButton: each button goes back to the hidden animated style, and
     * each overlay rectangle is removed from the board picture before both lists are cleared.
     */
    public void clearCssforPictureButton() {
        for (Button button : pictureButtons) {
            button.getStyleClass().remove("runningButton");
            button.getStyleClass().add("aniBtn");
            button.setStyle("-fx-opacity:0.0");
        }
        pictureButtons.clear();
        rectangles.stream().forEach(rec -> {
            btsView.boardImgPane.getChildren().remove(rec);
        });
        rectangles.clear();
    }

    /**
     * Clears earlier highlights first, so only the given buttons end up marked. Each button
     * becomes fully visible and gets a transparent rectangle over its layout bounds that shows a
     * note on hover. For example, a button rotated 90 degrees gets no yellow blurred border but
     * still shows its note.
     */
    public void changeCssforPictureButton(ArrayList<Button> arrayList) {
        clearCssforPictureButton();
        for (Button button : arrayList) {
            button.getStyleClass().remove("aniBtn");
            button.getStyleClass().add("runningButton");
            button.setStyle("-fx-opacity:1.0");
            Rectangle rec = new Rectangle(
                    button.getLayoutX(), button.getLayoutY(), button.getWidth(), button.getHeight()
            );
            rec.setFill(Color.TRANSPARENT);
            // Exact comparison: only an unrotated button gets the stroke, since the rectangle is
            // built from unrotated layout bounds.
            if (button.getRotate() == 0.0) {
                rec.setStroke(Color.YELLOW);
                rec.setStrokeWidth(4.0);
                rec.setEffect(new GaussianBlur());
            }
            String buttonNote;
            // Maps the button id to the hover note; any id not listed gives an empty note.
            switch (button.getId()) {
                case "buttonCHIP":
                    buttonNote = "Agilex 7 M-Series FPGA";
                    break;
                case "buttonSystemMAX10":
                    buttonNote = "MAX 10 Below";
                    break;
                case "buttonLED":
                case "buttonModLED":
                    buttonNote = "GPIO LED (Upper)";
                    break;
                case "buttonDIMM":
                    buttonNote = "DIMM";
                    break;
                case "buttonCOMP":
                    buttonNote = "COMP";
                    break;
                case "buttonQSFPDD0":
                    buttonNote = "QSFPDD0";
                    break;
                case "buttonQSFPDD1":
                    buttonNote = "QSFPDD1";
                    break;
                case "buttonQSFPDD800":
                    buttonNote = "QSFPDD800";
                    break;
                case "buttonFMC":
                    buttonNote = "FMC";
                    break;
                default:
                    buttonNote = "";
                    break;
            }
            rec.setOnMouseEntered(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    btsView.labelNote.setText(buttonNote);
                }

            });
            rec.setOnMouseExited(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    btsView.labelNote.setText("");
                }
            });
            // Kept in rectangles so clearCssforPictureButton can remove it from the pane later.
            btsView.boardImgPane.getChildren().add(rec);
            rectangles.add(rec);
            pictureButtons.add(button);
        }
    }

    /**
     * Chooses the board parts to highlight for the detected image type. Both QSFPDD types pick
     * port 0 or 1 from the radio buttons. Any other type passes an empty list, which only clears
     * the old highlights.
     */
    private void setBoardPic() {
        ArrayList<Button> arrayList = new ArrayList<>();

        switch (fpgaImageType) {
            case CONFIG:
                arrayList.add(btsView.buttonLED);
                arrayList.add(btsView.buttonModLED);
                break;
            case FMC:
                arrayList.add(btsView.buttonFMC);
                break;
            case QSFPDD800:
                arrayList.add(btsView.buttonQSFPDD800);
                break;
            case QSFPDDN:
            case QSFPDDP:
                if (btsView.radioButtonPort0.isSelected()) {
                    arrayList.add(btsView.buttonQSFPDD0);
                } else {
                    arrayList.add(btsView.buttonQSFPDD1);
                }
                break;
            case RDIMM:
                arrayList.add(btsView.buttonDIMM);
                break;
            case COMP:
            case COMPLP:
                arrayList.add(btsView.buttonCOMP);
                break;
            case HBM2TOP:
            case HBM2BOTTOM:
                arrayList.add(btsView.buttonCHIP);
                break;
            default:
                break;
        }
        changeCssforPictureButton(arrayList);
    }

    /**
     * Brings the main view back to its idle state. Every tab is disabled except Home and System
     * Info, Home is selected, and tab titles, port selection and the transceiver widgets return to
     * their defaults. The port 0 label set by updateView is not reset here.
     */
    public void resetView() {
        int tabCnt = btsView.tabPaneMain.getTabs().size();
        for (int i = 0; i < tabCnt; i++) {
            btsView.tabPaneMain.getTabs().get(i).disableProperty().setValue(true);
        }
        btsView.tabPaneMain.getTabs().get(TabType.HOME.index).disableProperty().setValue(false);
        btsView.tabPaneMain.getTabs().get(TabType.SYSINFO.index).disableProperty().setValue(false);
        btsView.tabPaneMain.getSelectionModel().select(TabType.HOME.index);

        btsView.tabXCVR.setText("XCVR");
        btsView.tabRAM.setText("Memory");
        btsView.tabHbm2.setText("HBM2");
        btsView.radioButtonPort0.setSelected(true);
        btsView.radioButtonPort1.setVisible(true);
        btsView.progressBarXcvrRx.setVisible(true);
        btsView.progressBarXcvrTx.setVisible(true);
        btsView.labelXcvrRx.setVisible(true);
        btsView.labelXcvrTx.setVisible(true);
        btsView.labelXcvrRxRatio.setVisible(true);
        btsView.labelXcvrTxRatio.setVisible(true);
        btsView.buttonXcvrPma.setVisible(true);

        btsView.updateQuartusVersionDisplay();
    }

    /**
     * Adjusts the view labels for the detected image type before its modules start. Program menu
     * visibility follows proMode. The memory test size list is replaced only for COMP, with nine
     * sizes from 64KB, and COMPLP, with eight; selectLast then picks the largest, 4GB or 1GB.
     * Other types keep whatever list was set before.
     */
    public void updateView(ImageType imageType) {
        btsView.menuProgram.setVisible(proMode);
        btsView.menuSeparator.setVisible(proMode);
        btsView.buttonXcvrErrControlInfo.setVisible(true);
        btsView.radioButtonPort0.setVisible(true);
        btsView.radioButtonPort1.setVisible(true);
        switch (imageType) {
            case FMC:
                btsView.tabXCVR.setText("FMC+ NRZ");
                btsView.radioButtonPort0.setText("FMC+ x16");
                btsView.radioButtonPort1.setVisible(false);
                break;
            case QSFPDD800:
                btsView.tabXCVR.setText("QSFPDD800 PAM4");
                btsView.radioButtonPort0.setText("QSFPDD800 x8");
                btsView.radioButtonPort1.setVisible(false);
                break;
            case QSFPDDN:
                btsView.tabXCVR.setText("QSFPDD NRZ");
                btsView.radioButtonPort0.setText("QSFPDD0 x8");
                btsView.radioButtonPort1.setText("QSFPDD1 x8");
                break;
            case QSFPDDP:
                btsView.tabXCVR.setText("QSFPDD PAM4");
                btsView.radioButtonPort0.setText("QSFPDD0 x8");
                btsView.radioButtonPort1.setText("QSFPDD1 x8");
                break;
            case RDIMM:
                btsView.tabRAM.setText("RDIMM");
                break;
            case COMP:
                btsView.tabRAM.setText("COMP");
                btsView.comboBoxRamTestSize.setItems(FXCollections.observableArrayList(
                        "64KB", "256KB", "1MB", "4MB", "16MB", "64MB", "256MB", "1GB", "4GB"));
                btsView.comboBoxRamTestSize.getSelectionModel().selectLast();
                break;
            case COMPLP:
                btsView.tabRAM.setText("COMP LP");
                btsView.comboBoxRamTestSize.setItems(FXCollections.observableArrayList(
                        "64KB", "256KB", "1MB", "4MB", "16MB", "64MB", "256MB", "1GB"
                ));
                btsView.comboBoxRamTestSize.getSelectionModel().selectLast();
                break;
            case HBM2TOP:
                btsView.tabHbm2.setText("HBM2 Top");
                break;
            case HBM2BOTTOM:
                btsView.tabHbm2.setText("HBM2 Bottom");
                break;
            default:
                break;
        }
    }

    /**
     * Searches the groups in order by the type of each group's first module. A match appends bm to
     * that group; otherwise a new one-element group is added at the end, so there is never more
     * than one group per image type.
     */
    private void registerModule(BtsModule bm) {
        for (ArrayList<BtsModule> bmArrayList : bmArrayLists) {
            if (bmArrayList.get(0).getImageType().equals(bm.getImageType())) {
                bmArrayList.add(bm);
                return;
            }
        }
        ArrayList<BtsModule> bmArrayList = new ArrayList<>();
        bmArrayList.add(bm);
        bmArrayLists.add(bmArrayList);
    }

    /**
     * Initializes each module of the group that matches imageType, in registration order, and
     * enables its tab. The first module to succeed selects its tab and updates the board picture.
     * The closing message replaces the text area contents, including any progress text, for any
     * type but UNKNOWN.
     */
    private void startModules(ImageType imageType) {
        boolean selectTabFlag = true;
        for (ArrayList<BtsModule> bmArrayList : bmArrayLists) {
            if (bmArrayList.get(0).getImageType().equals(imageType)) {
                for (BtsModule btsModule : bmArrayList) {
                    setMsgShow("Initializing " + btsModule.getTabType().toString().toLowerCase() + " module...");
                    if (!btsModule.init()) {
                        // A failed init closes the whole group of fpgaImageType, which initBts set
                        // to this same type, resets the view and unregisters the instance checker.
                        stopModules();
                        String msg = String.format("Failed to initialize module %s.%n"
                                + "Please try to reprogram the design image or restart BTS GUI.", btsModule.getClass().getName());
                        if (warningEnabled) {
                            MsgBox.warnDialog("Warning", msg);
                        }
                        QUARTUS.myLogger.severe(msg);
                        // Leaves only the inner loop; since each image type has just one group, no
                        // other modules are initialized.
                        break;
                    } else {
                        btsView.tabPaneMain.getTabs().get(btsModule.getTabType().index).disableProperty().setValue(false);
                        if (selectTabFlag) {
                            btsView.tabPaneMain.getSelectionModel().select(btsModule.getTabType().index);
                            setBoardPic();
                            selectTabFlag = false;
                        }
                    }
                }
            }
        }
        if (ImageType.UNKNOWN != imageType) {
            setMsgShow(String.format("Detected %s on FPGA.", imageType.imageName));
        }
    }

    /**
     * Resets the view, closes every module in the group for fpgaImageType, and releases the
     * instance registration if one is held.
     */
    private void stopModules() {
        resetView();
        for (ArrayList<BtsModule> bmArrayList : bmArrayLists) {
            if (bmArrayList.get(0).getImageType().equals(fpgaImageType)) {
                for (BtsModule btsModule : bmArrayList) {
                    btsModule.close();
                }
            }
        }
        if (null != btsInstanceChecker) {
            btsInstanceChecker.unregisterInstance();
            btsInstanceChecker = null;
        }
    }

    /**
     * Creates and initializes the system information reader and keeps its master service for
     * shared use.
     */
    private void startSysInfo() {
        sysInfo = new SysInfo(this);
        sysInfo.init();
        sysMasterService = sysInfo.getMasterService();
    }

    private void stopSysInfo() {
        if (null != sysInfo) {
            sysInfo.close();
            sysInfo = null;
        }
    }

    /**
     * Starts the QSFP reader and takes its master service. keepGoing is held false while the
     * administrative and advertising information for port qsfpIdx is read, then set true again.
     */
    private void startQsfpInfo() {
        qsfpInfo = new QsfpInfo(this);
        qsfpInfo.init();
        i2cModuleMasterService = qsfpInfo.getMasterService();
        qsfpInfo.keepGoing = false;
        qsfpInfo.getQSFPAdministrativeInfo(qsfpIdx);
        qsfpInfo.getQSFPAdvertisingInfo(qsfpIdx);
        qsfpInfo.keepGoing = true;
    }

    /**
     * Closes the QSFP reader and clears the field; calling it with no reader does nothing.
     */
    private void stopQsfpInfo() {
        if (null != qsfpInfo) {
            qsfpInfo.close();
            qsfpInfo = null;
        }
    }

    /**
     * Registration order sets the order within each group, which startModules uses for init and
     * tab selection. For example, the QSFPDDN group holds port 0 before port 1, so port 0's tab is
     * selected if it starts.
     */
    private void registerAllModules() {
        gpio = new GPIO(this);
        registerModule(gpio);
        fmc = new FMC(this);
        registerModule(fmc);
        qsfpdd800 = new QSFPDD800(this);
        registerModule(qsfpdd800);
        qsfpddn0 = new QSFPDDN(this, 0);
        registerModule(qsfpddn0);
        qsfpddn1 = new QSFPDDN(this, 1);
        registerModule(qsfpddn1);
        qsfpddp0 = new QSFPDDP(this, 0);
        registerModule(qsfpddp0);
        qsfpddp1 = new QSFPDDP(this, 1);
        registerModule(qsfpddp1);
        ram0 = new RAM(this, ImageType.COMP);
        registerModule(ram0);
        ram1 = new RAM(this, ImageType.COMPLP);
        registerModule(ram1);
        Hbm2 hbm2Top = new Hbm2(this, ImageType.HBM2TOP);
        registerModule(hbm2Top);
        Hbm2 hbm2Bottom = new Hbm2(this, ImageType.HBM2BOTTOM);
        registerModule(hbm2Bottom);
    }

    /**
     * Registers the modules, starts system information, then reads the running design type before
     * updating the view. The module group starts only when loadLinkDesign accepts the type;
     * otherwise the tabs stay as resetView left them and an optional warning suggests
     * reconfiguring or restoring.
     */
    private void initBts() {
        registerAllModules();
        startSysInfo();
        DesignDetection designDetection = new DesignDetection(this);
        fpgaImageType = designDetection.readFpgaImageType();
        updateView(fpgaImageType);
        btsView.updateConnectionStatusDisplay(true);

        if (designDetection.loadLinkDesign(fpgaImageType)) {
            startModules(fpgaImageType);
        } else {
            setMsgShow(String.format("Detected %s on FPGA.", fpgaImageType.imageName));
            if (warningEnabled) {
                MsgBox.warnDialog("Warning", "The design running on device is incompatible with related design within image folder.\n"
                        + "Please reconfigure device through \"Configure\" menu or do factory restore through \"Restore\" menu.");
            }
        }
    }

    /**
     * Programs the chosen image; on success the restart is queued with runLater to run after the
     * current event handling, and on failure nothing else changes.
     */
    public void configureImage(ImageType type) {
        boolean status = programmer.startProgramming(type, false);
        if (status) {
            setMsgShow("Reinitialize BTS ...");
            Platform.runLater(() -> {
                restart();
            });
        }
    }

    /**
     * Programs the flash image. With flag 0 it only reports success and asks for a board power
     * cycle. Any other flag replaces the client on the same cable and board list, restarts system
     * information, sets doFpgaReset and queues a restart. A failed reconnect leaves a message and
     * returns before the restart.
     */
    public void flashImage(ImageType type, int flag) {
        boolean status = programmer.startProgramming(type, false);
        if (status) {
            if (flag == 0) {
                setMsgShow("Program QSPI Flash successfully!");
                MsgBox.infoDialog("Information", "Program QSPI Flash successfully!",
                        "Please power cycle the board, restart BTS GUI and check ASx4 configuration status.", null);
            } else {
                setMsgShow("Reconnecting to the target...\n\r");
                String jtagCableName = clientApp.getJtagCableName();
                ArrayList<BoardInfo> boardInfoArray = clientApp.getBoardInfoArray();
                try {
                    clientApp = new ClientApp();
                    clientApp.connect();
                    clientApp.setJtagCableName(jtagCableName);
                    // The stored board list is reused and no name patterns are set, so the chain
                    // is not scanned again here.
                    clientApp.setBoardInfoArray(boardInfoArray);
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                    setMsgShow("Failed to reconnect to the target.\r\n"
                            + "Please check connections and restart the program.");
                    return;
                }
                stopSysInfo();
                startSysInfo();
                // Consumed by closeConnections inside the queued restart, which resets through the
                // new sysInfo before closing it.
                doFpgaReset = true;
                btsView.updateConnectionStatusDisplay(false);
                setMsgShow("Reinitialize BTS ...");

                Platform.runLater(() -> {
                    restart();
                });
            }

        }
    }

    /**
     * Pushes the radio button state to the FMC module only when the two differ, so a repeated
     * selection causes no call.
     */
    public void selectFMCPort() {
        if (btsView.radioButtonPort0.isSelected() != fmc.isPortSelected()) {
            fmc.setPortSelected(btsView.radioButtonPort0.isSelected());
        }
    }

    public void selectQSFPDD800Port() {
        if (btsView.radioButtonPort0.isSelected() != qsfpdd800.isPortSelected()) {
            qsfpdd800.setPortSelected(btsView.radioButtonPort0.isSelected());
        }
    }

    /**
     * Returns the port 0 or port 1 module by radio button, or null when neither is selected.
     */
    public XCVR getSelectedQSFPDDN() {
        if (btsView.radioButtonPort0.isSelected()) {
            return qsfpddn0;
        } else if (btsView.radioButtonPort1.isSelected()) {
            return qsfpddn1;
        }
        return null;
    }

    public XCVR getSelectedQSFPDDP() {
        if (btsView.radioButtonPort0.isSelected()) {
            return qsfpddp0;
        } else if (btsView.radioButtonPort1.isSelected()) {
            return qsfpddp1;
        }
        return null;
    }

    /**
     * Each port module follows its own radio button separately; for example, with port 1 selected,
     * port 0 is set false and port 1 true, each only if it differs.
     */
    public void selectQSFPDDNPort() {
        if (btsView.radioButtonPort0.isSelected() != qsfpddn0.isPortSelected()) {
            qsfpddn0.setPortSelected(btsView.radioButtonPort0.isSelected());
        }
        if (btsView.radioButtonPort1.isSelected() != qsfpddn1.isPortSelected()) {
            qsfpddn1.setPortSelected(btsView.radioButtonPort1.isSelected());
        }
    }

    public void selectQSFPDDPPort() {
        if (btsView.radioButtonPort0.isSelected() != qsfpddp0.isPortSelected()) {
            qsfpddp0.setPortSelected(btsView.radioButtonPort0.isSelected());
        }
        if (btsView.radioButtonPort1.isSelected() != qsfpddp1.isPortSelected()) {
            qsfpddp1.setPortSelected(btsView.radioButtonPort1.isSelected());
        }
    }

    /**
     * Replaces the whole text area, unlike addMsgShow, which appends.
     */
    public void setMsgShow(String msg) {
        btsView.textAreaMain.setText(msg);
    }

    public void addMsgShow(String msg) {
        // The platform line separator comes before the message, so appending to an empty area
        // starts with a blank line.
        btsView.textAreaMain.appendText(System.getProperty("line.separator"));
        btsView.textAreaMain.appendText(msg);
    }

    /**
     * Pauses power polling and blocks the calling thread, checking every 10 ms, until the running
     * update finishes. Calls nest across threads: only the outermost lock_p saves the previous
     * keepGoing and stops polling, and only the matching last unlock_p restores it instead of
     * forcing it on. An interrupt is logged and the wait goes on.
     */
    public void lock_p() {
        if (power != null) {
            synchronized (powerLock) {
                // Nested example: the first call moves the count from 0 to 1 and saves keepGoing;
                // a second call only raises it to 2.
                if (powerLocks++ == 0) {
                    powerGoing = power.keepGoing;
                    power.keepGoing = false;
                }
            }
            // The wait runs outside the synchronized block, so other threads can enter lock_p or
            // unlock_p while this one polls.
            while (power.updating) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Lowers the nesting count and restores the saved keepGoing only when the count reaches zero.
     * For example, 2 goes to 1 with no change, then 1 goes to 0 and restores the value. With a
     * count already at zero it does nothing, so an extra call cannot drive the count below zero.
     */
    public void unlock_p() {
        if (power != null) {
            synchronized (powerLock) {
                if (powerLocks > 0 && --powerLocks == 0) {
                    power.keepGoing = powerGoing;
                }
            }
        }
    }

    /**
     * Callback run by showSplash once the init task succeeds; startMainStage passes a lambda that
     * starts the main stage.
     */
    public interface InitEndHandler {

        void end();
    }

}
