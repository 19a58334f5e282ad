/*
 * Acts as the JavaFX controller for the main board-test window. FXMLLoader injects the @FXML
 * fields and calls initialize. Apart from the home-tab handler, the handlers use bts without a
 * null check, so bts must be assigned before they fire. Menu, button, tab and radio handlers turn
 * user actions into calls on bts, choosing the target (image to configure, transceiver, RAM
 * tester, QSFP index) from bts.fpgaImageType. Tab handlers pass lists of board-picture overlay
 * buttons to bts.changeCssforPictureButton and keep bts.qsfpOpen current. Hover handlers fade
 * overlays in and out through inline opacity unless the selected tab or loaded image already
 * claims that overlay.
 */
package com.quabelia.bts;

import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.Constants.TabType;
import com.quabelia.bts.clk.Clock;
import com.quabelia.bts.pwr.Power;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class BtsView implements Initializable {

    /**
     * Back-reference to the application object. Handlers read its fpgaImageType and drive its
     * gpio, ram, transceiver and qsfpInfo objects. Nothing in this class assigns it, so it is null
     * until set from outside.
     */
    public  BTS                     bts;
    /**
     * dragX and dragY hold the offset from the mouse's screen position to the window's top-left
     * corner. They are captured on press and added back on every drag. Example: window x=100 and
     * press at screen x=150 give dragX=-50; dragging to screen x=300 then places the window at
     * x=250.
     */
    public  double                  dragX;
    public  double                  dragY;

    /**
     * Title area whose press and drag handlers move the window. buttonClose and buttonMinimize
     * next to it act as the window controls.
     */
    @FXML public AnchorPane         paneTitle;
    @FXML public Button             buttonClose;
    @FXML public Button             buttonMinimize;
    @FXML public TabPane            tabPaneMain;
    @FXML public AnchorPane         paneSysInfo;
    @FXML public Label              labelBoardName;
    @FXML public Label              labelBoardRev;
    @FXML public TextArea           textAreaJtagChain;
    /**
     * Rows must expose desc and address, as properties or getters, because initialize binds the
     * two columns below by those names through PropertyValueFactory.
     */
    @FXML public TableView          tableViewQsysMap;
    @FXML public TableColumn        tablecColumnQsysDesc;
    @FXML public TableColumn        tablecColumnQsysAddress;
    @FXML public Label              labelMaxVer;
    @FXML public Pane               boardImgPane;
    @FXML public ImageView          boardView;
    @FXML public TextArea           textAreaMain;
    @FXML public Label              labelNote;
    @FXML public Label              labelXcvrPllLock;
    @FXML public Label              labelXcvrPatternSync;
    @FXML public Button             buttonXcvrDetail;
    /**
     * Choosing an entry here calls setDataPatternType on whichever transceiver xcvrType resolves
     * for the loaded image.
     */
    @FXML public ComboBox<String>   comboBoxXcvrDataType;
    @FXML public Label              labelXcvrDetectError;
    @FXML public Label              labelXcvrInsertError;
    @FXML public Label              labelXcvrBitErrorRate;
    @FXML public ProgressBar        progressBarXcvrTx;
    @FXML public ProgressBar        progressBarXcvrRx;
    /**
     * Its selected state decides start or stop in buttonXcvrStartOnAction. Its CSS id flips
     * between startButton and stopButton to match.
     */
    @FXML public ToggleButton       buttonXcvrStart;
    @FXML public Label              labelXcvrBits;
    @FXML public Label              labelXcvrDataRate;
    @FXML public Button             buttonXcvrErrControlInfo;
    @FXML public Label              labelRamErrorCnt;
    @FXML public Label              labelRamSuccessCnt;
    @FXML public Button             buttonRamClear;
    @FXML public Button             buttonRamGenerate;
    @FXML public Button             buttonRamUpdate;
    @FXML public Button             buttonRamStart;
    @FXML public Button             buttonRamStop;
    @FXML public Label              labelRamWrite;
    @FXML public Label              labelRamRead;
    @FXML public Label              labelRamTotal;
    @FXML public ProgressBar        progressBarRamWrite;
    @FXML public ProgressBar        progressBarRamRead;
    @FXML public ProgressBar        progressBarRamTotal;
    @FXML public Label              labelRamProgressWrite;
    @FXML public Label              labelRamProgressRead;
    @FXML public Label              labelRamProgressTotal;
    /**
     * Each LED image forwards a click to bts.gpio.setLED with its own fixed index, 0 through 9.
     */
    @FXML public ImageView          imageViewLed0;
    @FXML public ImageView          imageViewLed1;
    @FXML public ImageView          imageViewLed2;
    @FXML public ImageView          imageViewLed3;
    @FXML public ImageView          imageViewLed4;
    @FXML public ImageView          imageViewLed5;
    @FXML public ImageView          imageViewLed6;
    @FXML public ImageView          imageViewLed7;
    @FXML public ImageView          imageViewLed8;
    @FXML public ImageView          imageViewLed9;
    @FXML public ImageView          imageViewQSFP0;
    @FXML public ImageView          imageViewQSFP1;
    @FXML public ImageView          imageViewQSFP2;
    @FXML public Menu               menuConfigure;
    @FXML public MenuItem           menuItemConfig;
    @FXML public MenuItem           menuItemXCVR0;
    @FXML public MenuItem           menuItemXCVR1;
    @FXML public MenuItem           menuItemXCVR2;
    @FXML public MenuItem           menuItemXCVR3;
    @FXML public MenuItem           menuItemRAM0;
    @FXML public MenuItem           menuItemRAM1;
    @FXML public MenuItem           menuItemOthers;
    @FXML public MenuItem           menuItemVersion;
    @FXML public MenuItem           menuItemExit;
    @FXML public WebView            webViewHome;
    /**
     * Overlay buttons on the board picture. Hover handlers set their inline opacity to 0.7 and
     * back to 0.0, and bts.changeCssforPictureButton highlights the ones tied to the selected tab
     * or image.
     */
    @FXML public Button             buttonCHIP;
    @FXML public Button             buttonSystemMAX10;
    @FXML public Button             buttonLED;
    @FXML public Button             buttonModLED;
    @FXML public Button             buttonDIMM;
    @FXML public Button             buttonCOMP;
    @FXML public Button             buttonQSFPDD0;
    @FXML public Button             buttonQSFPDD1;
    @FXML public Button             buttonQSFPDD800;
    @FXML public Button             buttonPowerInlet;
    @FXML public Button             buttonJTAG;
    @FXML public Button             buttonSwitch;
    @FXML public Button             buttonFMC;
    @FXML public AnchorPane         AnchorPaneBoardInfo;
    @FXML public AnchorPane         AnchorPaneQsysMap;
    /**
     * Port 0 and port 1 share one ToggleGroup set up in initialize. tabXcvrOnSelectionChanged
     * treats "port 0 not selected" as port 1.
     */
    @FXML public RadioButton        radioButtonPort0;
    @FXML public RadioButton        radioButtonPort1;
    @FXML public Tab                tabXCVR;
    @FXML public Button             buttonXcvrInsert;
    @FXML public Button             buttonXcvrClear;
    @FXML public Label              labelXcvrRx;
    @FXML public Label              labelXcvrTx;
    @FXML public Button             buttonXcvrPma;
    @FXML public Label              labelXcvrTxRatio;
    @FXML public Label              labelXcvrRxRatio;
    @FXML public ImageView          imageViewTitle;
    @FXML public Menu               menuProgram;
    @FXML public Menu               menuHelp;
    @FXML public Tab                tabHome;
    @FXML public Tab                tabSysInfo;
    @FXML private Tab               tabGpio;
    @FXML public MenuBar            menuBarMain;
    @FXML public AnchorPane         paneMain;
    @FXML public Button             buttonClock;
    @FXML public Button             buttonPower;
    /**
     * Its CSS id changes together with its text, so a stylesheet can color the status by id.
     */
    @FXML private Label             labelConnectionStatus;
    @FXML private Label             labelQuartusVersion;
    @FXML private Label             labelJtagClock;
    @FXML public Button             buttonDataRate;
    /**
     * initialize detaches this tab from tabPaneMain, so it is not shown after startup unless added
     * back. The field keeps the reference.
     */
    @FXML public Tab                tabQSFP;
    @FXML public AnchorPane         AnchorPaneQsfpLowMemInfo;
    @FXML public AnchorPane         AnchorPaneQsfpPage00Info;
    @FXML public AnchorPane         AnchorPaneQsfpPage01Info;
    /**
     * The three QSFP radio buttons share one ToggleGroup. Their handlers select QSFP index 0, 1 or
     * 2.
     */
    @FXML public RadioButton        radioButtonQsfp0;
    @FXML public RadioButton        radioButtonQsfp1;
    @FXML public RadioButton        radioButtonQsfp2;
    @FXML public Label              labelVendorName;
    @FXML public Label              labelVendorPN;
    @FXML public Label              labelVendorSN;
    @FXML public Label              labelDateCode;
    @FXML public Label              labelState;
    @FXML public Label              labelInterrupt;
    @FXML public Label              labelFault;
    @FXML public Label              labelTemp;
    @FXML public Label              labelVoltage;
    @FXML public Label              labelHardware;
    @FXML public Label              labelLinkLenSMF;
    @FXML public Label              labelWaveLength;
    @FXML public Tab                tabRAM;
    @FXML public Label              labelRamWritePercent;
    @FXML public Label              labelRamReadPercent;
    @FXML public Label              labelRamTotalPercent;
    @FXML public TextField          textFieldRamStartAddress;
    @FXML public TextField          textFieldRamProgramName;
    /**
     * Its text is compared with the chosen test size to detect a whole-memory test.
     */
    @FXML public Label              labelRamTotalSize;
    @FXML public Label              labelChanNum;
    /**
     * These combo boxes are raw-typed, so their values are read through toString, as in
     * comboBoxRamTestSizeOnAction.
     */
    @FXML public ComboBox           comboBoxRamTestSize;
    @FXML public ComboBox           comboBoxRamTestPattern;
    @FXML public ComboBox           comboBoxRamTestMode;
    @FXML public Pane               paneRamTimer;
    @FXML public Label              labelRamDataRate;
    @FXML public Line               menuSeparator;
    @FXML public ComboBox           comboBoxRamTestProgram;
    @FXML public Label              labelRamStartAddress;
    @FXML public Label              labelRamTestSize;
    @FXML public Label              labelRamTestPattern;
    @FXML public Label              labelRamTestProgram;
    @FXML public Label              labelRamProgramName;
    @FXML public Tab                tabHbm2;
    @FXML public Label              labelHbm2Size;
    @FXML public Label              labelHbm2Rate;
    @FXML public Label              labelHbm2Run;
    @FXML public TableColumn        tableColumnHbm2Channel;
    @FXML public TableColumn        tableColumnHbm2Status;
    @FXML public TableView          tableViewHbm2;
    @FXML public Pane               paneHBM2Timer;
    @FXML public Circle             circleHbm2;

    /**
     * Replaces the button's entire inline style with one opacity rule, so any other inline style
     * on the button is dropped. Example: 0.7 yields "-fx-opacity:0.7" and 0.0 yields
     * "-fx-opacity:0.0".
     */
    private void setButtonCssOpacity(Button btn, double opacity) {
        String style = "-fx-opacity:"+opacity;
        btn.setStyle(style);
    }

    /**
     * Both the id and the text change. The two id values must match selectors in the stylesheet
     * for the state to be styled.
     */
    public void updateConnectionStatusDisplay(boolean connected) {
        if (connected) {
            labelConnectionStatus.setId("labelConnectedStatus");
            labelConnectionStatus.setText("System Connected");
        } else {
            labelConnectionStatus.setId("labelDisconnectedStatus");
            labelConnectionStatus.setText("System Disconnected");
        }
    }

    /**
     * Reads the installed tool version, then marks the label good or bad through its CSS id. The
     * tooltip stating the minimum is attached only in the bad branch. The good branch sets it to
     * null, so a warning from an earlier bad check is cleared.
     */
    public void updateQuartusVersionDisplay() {
        String quartusVerion = QuartusVersionChecker.getQuartusVersion();
        Tooltip tooltip = new Tooltip("Quartus Version should be "+
            BTS.quartusVersion+" or newer");
        tooltip.setFont(new Font("Arial", 12));

        // Compared part by part as numbers. An installed version equal to BTS.quartusVersion
        // counts as good, an unread (empty) one as bad.
        if (!quartusVerion.isEmpty() &&
            QuartusVersionChecker.versionCompare(quartusVerion, BTS.quartusVersion) >= 0) {
            labelQuartusVersion.setId("labelQuartusVersionGood");
            labelQuartusVersion.setTooltip(null);
        } else {
            labelQuartusVersion.setId("labelQuartusVersionBad");
            labelQuartusVersion.setTooltip(tooltip);
        }
        // Runs after both branches. An empty version leaves nothing after the prefix.
        labelQuartusVersion.setText("Quartus Version: "+quartusVerion);
    }

    /**
     * Appends "Hz" to the returned string verbatim; no unit scaling happens here. Any scaling or
     * prefix must already be in the text CommandShell.getJtagClock returns.
     */
    public void updateJtagclockDisplay() {
        String jtagClock = CommandShell.getJtagClock();
        labelJtagClock.setText("JTAG: "+jtagClock+"Hz");
    }

    /**
     * Touches only injected controls, never bts, because the loader calls it while bts is still
     * unset.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // "desc" and "address" are looked up by name at render time. A row class lacking them
        // shows empty cells rather than failing here.
        tablecColumnQsysDesc.setCellValueFactory(
                new PropertyValueFactory<>("desc"));
        tablecColumnQsysAddress.setCellValueFactory(
                new PropertyValueFactory<>("address"));
        // load the html content for the HOME page
        webViewHome.getEngine().loadContent("<html>"
            + "<h3>Welcome to the Intel"
            + "<small><sup>\u00ae</sup></small> Agilex"
            + "<small><sup>\u00ae</sup></small> 7 M-Series HBM2e "
            + "Development Kit Board Test System!</h3>\n"
            + "<p>The Intel"
            + "<small><sup>\u00ae</sup></small> Agilex"
            + "<small><sup>\u00ae</sup></small> 7 M-Series HBM2e Development "
            + "Kit Board Test "
            + "System enables you to experiment with several pre-built designs "
            + "that you can download to your Intel Agilex 7 M-Series HBM2e "
            + "Development Kit through a USB cable.</p>\n"
            + "<p>To download pre-configured designs into the Development Kit, "
            + "you must download the Intel Quartus"
            + "<small><sup>\u00ae</sup></small> Prime software programmer and "
            + "USB device driver. Download and install the programmer and "
            + "device driver from the Download Center website.</p>\n"
            + "<p>After the programmer loads, you will be prompted to install "
            + "the USB driver. If you have not completed the driver "
            + "installation, ensure that both the programmer and USB driver "
            + "are installed.</p>\n"
            + "<p>You also have  the option to design and download your own "
            + "designs into the Intel Agilex 7 M-Series HBM2e Development "
            + "Kit by installing the complete suite of Intel Quartus Prime "
            + "software tool from the Download Center page.</p> \n"
            + "</html>");

        // One ToggleGroup makes the two port buttons mutually exclusive. Without it both could be
        // on, and the port-0-else-port-1 test in tabXcvrOnSelectionChanged would misreport.
        ToggleGroup xcvrGroup = new ToggleGroup();
        radioButtonPort0.setToggleGroup(xcvrGroup);
        radioButtonPort1.setToggleGroup(xcvrGroup);

        // Same grouping for the three QSFP cages, so exactly one index is chosen at a time once
        // any is picked.
        ToggleGroup qsfpGroup = new ToggleGroup();
        radioButtonQsfp0.setToggleGroup(qsfpGroup);
        radioButtonQsfp1.setToggleGroup(qsfpGroup);
        radioButtonQsfp2.setToggleGroup(qsfpGroup);

        // Removes the QSFP tab from view at startup but keeps the field. Selection events cannot
        // reach tabQsfpOnSelectionChanged while the tab is out of the pane, so bts.qsfpOpen is not
        // set to true by it.
        tabPaneMain.getTabs().remove(tabQSFP);
        
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemConfigOnAction(ActionEvent event) {
        // Each configure item logs the event at config level, then asks bts.configureImage for one
        // ImageType. These are the same values the handlers below compare with bts.fpgaImageType.
        // This item maps to CONFIG.
        QUARTUS.myLogger.config("[Event -- menuItemConfig clicked]");
        bts.configureImage(ImageType.CONFIG);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemXCVR0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemXCVR0 On Action]");
        // Maps XCVR0 to FMC, the image whose transceiver xcvrType returns from bts.fmc.
        bts.configureImage(ImageType.FMC);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemXCVR1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemXCVR1 On Action]");
        // XCVR1 maps to QSFPDD800, not QSFPDDN. The menu numbering does not follow the ImageType
        // order.
        bts.configureImage(ImageType.QSFPDD800);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemXCVR2OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemXCVR2 On Action]");
        // XCVR2 maps to QSFPDDN, whose transceiver is picked per port through
        // bts.getSelectedQSFPDDN.
        bts.configureImage(ImageType.QSFPDDN);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemXCVR3OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemXCVR3 On Action]");
        // XCVR3 maps to QSFPDDP, the other per-port QSFPDD image.
        bts.configureImage(ImageType.QSFPDDP);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemRAM0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemRAM0 On Action]");
        // RAM0 maps to COMP, which the RAM handlers route to bts.ram0.
        bts.configureImage(ImageType.COMP);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemRAM1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemRAM1 On Action]");
        // RAM1 maps to COMPLP, which the RAM handlers route to bts.ram1.
        bts.configureImage(ImageType.COMPLP);
    }

    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemHBM0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemHBM0 On Action]");
        // HBM0 and HBM1 map to the two HBM2 images; tabHbm2OnSelectionChanged highlights the chip
        // overlay for both.
        bts.configureImage(ImageType.HBM2TOP);
    }
    
    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemHBM1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemHBM1 On Action]");
        bts.configureImage(ImageType.HBM2BOTTOM);
    }
    
    /**
     * Configure menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemOthersOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemOthers On Action]");
        // UNKNOWN matches no case in xcvrType or in the RAM switches, so transceiver and RAM
        // controls do nothing for it.
        bts.configureImage(ImageType.UNKNOWN);
    }

    /**
     * Version menu on action.
     *
     * @param event the event
     */
    @FXML
    public void menuItemVersionOnAction(ActionEvent event) {
        // Loads the version selector from FXML and shows it as its own undecorated window. The
        // selector's chip and board values are copied only after that window closes.
        try {
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("VersionSelector.fxml"));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            VersionSelector vsController = loader.getController();

            Stage vsStage = new Stage();
            vsStage.setScene(scene);
            vsStage.initStyle(StageStyle.UNDECORATED);
            vsStage.getIcons().add(
                new Image(getClass().getResourceAsStream("res/bts-w.png")));
            // Blocks this handler until the stage is hidden. Being undecorated, the stage has no
            // system title bar to close it from.
            vsStage.showAndWait();

            // Read after showAndWait returns, so these are the selector's final values.
            // chipVersion is static on BTS, while boardVersion belongs to this bts instance.
            BTS.chipVersion = vsController.chip;
            bts.boardVersion = vsController.board;

        } catch (IOException ex) {
            // On a load failure the error is logged and both version fields keep their earlier
            // values.
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Exit menu on action.
     *
     * MenuItemExit - On Action
     *
     * @param event the event
     */
    @FXML
    public void menuItemExitOnAction(ActionEvent event) {
        // closeConnections runs before closeLogHandler, so it still runs while logging is open.
        // System.exit then ends the JVM without returning to JavaFX.
        QUARTUS.myLogger.config("[Event -- menuItemExit On Action]");
        bts.closeConnections();
        bts.closeLogHandler();
        System.exit(0);
    }

    /**
     * Menu item max on action.
     *
     * @param event the event
     */
    @FXML
    private void menuItemMAXOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemMAX On Action]");
        // Maps MAX to CPLD through the same configureImage path as the other items.
        bts.configureImage(ImageType.CPLD);
    }

    /**
     * Menu item q flash on action.
     *
     * @param event the event
     */
    @FXML
    private void menuItemQFLASHOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemQFLASH On Action]");
        // Unlike the configure items, this goes through bts.flashImage with QSPI and a second
        // argument of 0.
        bts.flashImage(ImageType.QSPI, 0);
    }

    /**
     * Menu item UG On Action
     * 
     * @param event 
     */
    @FXML
    private void menuItemUGOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- menuItemUG On Action]");
        try {
            Runtime rt = Runtime.getRuntime();
            // Relative path with backslash separators, resolved against the process working
            // directory two levels up. It names a file only on Windows and only when launched from
            // the matching folder depth.
            String pdfPath  = "..\\..\\documents\\"
                + "ug_agilex_fpga_dev_kit.pdf";
            File pdfFile=new File(pdfPath);
            // If the local guide exists, an info dialog is shown, then the file is opened through
            // the Windows command shell, whose /c switch hands it to the default file association.
            // Otherwise the user is warned and a documentation page opens in the default browser.
            if (pdfFile.exists()) {
                MsgBox.infoDialog("Information",
                    "Please refer to chapter 6 of User Guide.");
                pdfPath = "cmd.exe /c "+pdfPath;
                rt.exec(pdfPath);
            } else {
                MsgBox.warnDialog("Warning",
                    "No User Guide in documents folder!");
                Desktop.getDesktop().browse(new URI(
                        "https://www.fpga-vendor.example/support/literature/lit-devkits.html"));
            }
        } catch (IOException |URISyntaxException ex) {
            // Failures from exec, browse or URI parsing are printed to stderr only; the user gets
            // no error dialog for them.
            ex.printStackTrace();
        }
    }

    /**
     * About menu on action. 
     * 
     * @param event 
     */
    @FXML
    private void menuItemAboutOnAction(ActionEvent event) {
        // Unlike the version selector, the about window uses show, so this handler returns at
        // once. The window is undecorated and set always on top.
        QUARTUS.myLogger.config("[Event -- menuItemAbout On Action]");
        // The stage is created before the try, but on a load failure it is never given a scene or
        // shown.
        Stage stage = new Stage();
        try {
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("AboutBox.fxml"));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            AboutBox controller = loader.getController();

            stage.setScene(scene);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setAlwaysOnTop(true);
            stage.getIcons().add(
                new Image(getClass().getResourceAsStream("res/bts-w.png")));
            stage.show();

        } catch(IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Exit button on action.
     *
     * @param event the event
     */
    @FXML
    public void buttonCloseOnAction(ActionEvent event) {
        // Same shutdown sequence as menuItemExitOnAction: connections first, then the log handler,
        // then process exit.
        QUARTUS.myLogger.config("[Event -- Main window closing]");
        bts.closeConnections();
        bts.closeLogHandler();
        System.exit(0);
    }

    /**
     * Minimize button on action.
     *
     * @param event the event
     */
    @FXML
    public void buttonMinimizeOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- Main window minimize]");
        // Finds the window from the clicked node's scene instead of a stored stage reference.
        // setIconified(true) minimizes it.
        Stage stage = (Stage)((Node)event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * Pane title on mouse dragged.
     * paneTitle - On Mouse Dragged -> for moving window
     * @param event the event
     */
    @FXML
    public void paneTitleOnMouseDragged(MouseEvent event) {
        // Adds the offsets captured on press to the current screen position. The grab point
        // therefore stays fixed relative to the window instead of the corner jumping to the
        // cursor.
        Stage stage = (Stage)((Node)event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX()+dragX);
        stage.setY(event.getScreenY()+dragY);
    }

    /**
     * Pane title on mouse pressed.
     * paneTitle - On Mouse Pressed -> for moving window
     * @param event the event
     */
    @FXML
    public void paneTitleOnMousePressed(MouseEvent event) {
        // Must fire before any drag. Until it does, dragX and dragY keep their previous values
        // (0.0 at first) and the first drag would snap the corner to the cursor.
        Stage stage = (Stage)((Node)event.getSource()).getScene().getWindow();
        dragX = stage.getX() - event.getScreenX();
        dragY = stage.getY() - event.getScreenY();
    }

    /**
     * Clock button on action
     *
     * @param event the event
     */
    @FXML
    private void buttonClockOnAction(ActionEvent event) {
        // Each click builds a new Clock bound to bts and stores it in bts.clock, replacing any
        // earlier one.
        QUARTUS.myLogger.info("[Event -- paneClock On Clicked]");
        bts.clock = new Clock(bts, false, true);
        // runLater queues init on the FX thread, so it runs after this handler returns and after
        // both buttons below are disabled.
        Platform.runLater(()-> {
            bts.clock.init();
        });
        // Disables both clock and power, so neither tool can be opened again from here. Nothing in
        // this class re-enables them or clears bts.clockOpen.
        buttonClock.setDisable(true);
        buttonPower.setDisable(true);
        bts.clockOpen = true;
    }

    /**
     * Power button on action
     *
     * @param event the event
     */
    @FXML
    private void buttonPowerOnAction(ActionEvent event) {
        QUARTUS.myLogger.info("[Event -- panePower On Clicked]");
        // Same pattern as the clock button: a new Power in bts.power, init deferred with runLater,
        // both buttons disabled and bts.powerOpen set.
        bts.power = new Power(bts, false, true);
        Platform.runLater(()-> {
            bts.power.init();
        });
        buttonClock.setDisable(true);
        buttonPower.setDisable(true);
        bts.powerOpen = true;
    }

    /**
     * Main window closing
     *
     * @param evt
     */
    public void windowClosing(WindowEvent evt) {
        // Shutdown entry for a window-close event. It repeats the exit sequence and never lets the
        // close proceed normally, since System.exit ends the process first.
        QUARTUS.myLogger.config("[Event -- Main window closing]");
        bts.closeConnections();
        bts.closeLogHandler();
        System.exit(0);
    }

    /*
     * Hyperlink Action
     */
    @FXML
    public void hyperlinkHomePageOnAction(ActionEvent event) {
        // Each hyperlink handler opens one fixed page in the desktop's default browser. A
        // malformed URI or a browser failure is printed to stderr only.
        try {
            Desktop.getDesktop().browse(
                new URI("https://www.fpga-vendor.example/"
                    + "products/boards_and_kits/all-development-kits.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same open-in-browser pattern as the home-page link, with a different fixed page.
     */
    @FXML
    public void hyperlinkOverViewOnAction(ActionEvent event) {
        try {
            Desktop.getDesktop().browse(
                new URI("https://www.fpga-vendor.example/products/"
                    + "details/fpga/agilex/i-series.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void hyperlinkFeatureOnAction(ActionEvent event) {
        try {
            Desktop.getDesktop().browse(
                new URI("https://www.fpga-vendor.example/"
                    + "pdfs/literature/pt/agilex-i-series-product-table.pdf"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void hyperlinkVideoOnAction(ActionEvent event) {
        try {
            Desktop.getDesktop().browse(
                new URI("https://www.fpga-vendor.example/products/"
                    + "programmable/agilex-intro.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void hyperlinkSupportOnAction(ActionEvent event) {
        try {
            Desktop.getDesktop().browse(
                new URI("https://www.fpga-vendor.example/"
                    + "products/agilex-series/ag/support/documentation.html"));
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Mouse Clicked Events
     */
    @FXML
    public void imageViewLed0OnMouseClicked(MouseEvent event) {
        // The index 0 here matches imageViewLed0. What setLED does to that LED, such as toggling
        // it, is decided by bts.gpio.
        QUARTUS.myLogger.config("[Event -- imageViewLed0 On Mouse Clicked]");
        bts.gpio.setLED(0);
    }

    @FXML
    public void imageViewLed1OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed1 On Mouse Clicked]");
        bts.gpio.setLED(1);
    }

    @FXML
    public void imageViewLed2OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed2 On Mouse Clicked]");
        bts.gpio.setLED(2);
    }

    @FXML
    public void imageViewLed3OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed3 On Mouse Clicked]");
        bts.gpio.setLED(3);
    }

    @FXML
    public void imageViewLed4OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed4 On Mouse Clicked]");
        bts.gpio.setLED(4);
    }

    @FXML
    public void imageViewLed5OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed5 On Mouse Clicked]");
        bts.gpio.setLED(5);
    }

    @FXML
    public void imageViewLed6OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed6 On Mouse Clicked]");
        bts.gpio.setLED(6);
    }

    @FXML
    public void imageViewLed7OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed7 On Mouse Clicked]");
        bts.gpio.setLED(7);
    }

    @FXML
    public void imageViewLed8OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed8 On Mouse Clicked]");
        bts.gpio.setLED(8);
    }

    @FXML
    public void imageViewLed9OnMouseClicked(MouseEvent event) {
        QUARTUS.myLogger.config("[Event -- imageViewLed9 On Mouse Clicked]");
        bts.gpio.setLED(9);
    }

    /**
     * One call for all LEDs, rather than ten setLED calls.
     */
    @FXML
    public void buttonLedAllOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonLedAll On Action]");
        bts.gpio.setLEDAll();
    }

    /*
     * ComboBox OnAction
     */
    @FXML
    public void comboBoxXcvrDataTypeOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- comboBoxXcvrDataType On Action]");
        // xcvrType returns null for images without a transceiver, after logging a severe message,
        // so the pattern change is skipped.
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            xcvr.setDataPatternType();
        }
    }

    /*
     * Button-XCVR Action Implementation
     */
    @FXML
    private void buttonXcvrDetailOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonXcvrDetail On Action]");
        // A new XCVRStatus is built with the current transceiver on every click. This class keeps
        // no reference to it.
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            new XCVRStatus(xcvr);
        }
    }

    @FXML
    private void radioButtonPort0OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- radioButtonPort0 On Action]");
        // Each case calls the bts port selector for the loaded image and lists the overlay for
        // that port. For any other image the list stays empty, and changeCssforPictureButton
        // receives an empty list.
        ArrayList<Button> buttons = new ArrayList<>();
        switch (bts.fpgaImageType) {
            case FMC:
                bts.selectFMCPort();
                buttons.add(buttonFMC);
                break;
            case QSFPDDN:
                // selectQSFPDDNPort is called from both port handlers with no port argument, so
                // which port it picks is decided inside bts, not passed from here.
                bts.selectQSFPDDNPort();
                buttons.add(buttonQSFPDD0);
                break;
            case QSFPDDP:
                bts.selectQSFPDDPPort();
                buttons.add(buttonQSFPDD0);
                break;
            case QSFPDD800:
                bts.selectQSFPDD800Port();
                buttons.add(buttonQSFPDD800);
                break;
            default:
                break;
        }
        bts.changeCssforPictureButton(buttons);
    }

    @FXML
    private void radioButtonPort1OnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- radioButtonPort1 On Action]");
        // FMC and QSFPDD800 have no case here, so for them port 1 does nothing beyond passing an
        // empty highlight list.
        ArrayList<Button> buttons = new ArrayList<>();
        switch (bts.fpgaImageType) {
            case QSFPDDN:
                bts.selectQSFPDDNPort();
                buttons.add(buttonQSFPDD1);
                break;
            case QSFPDDP:
                bts.selectQSFPDDPPort();
                buttons.add(buttonQSFPDD1);
                break;
            default:
                break;
        }
        bts.changeCssforPictureButton(buttons);
    }

    @FXML
    private void buttonXcvrPmaOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonXcvrPma On Action]");
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            // Assumes the resolved transceiver's pma is non-null.
            xcvr.pma.refresh();
        }
    }

    @FXML
    private void buttonXcvrInsertOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonXcvrInsert On Action]");
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            // Only the null check guards this call. Images without a transceiver log a severe
            // message in xcvrType and skip it.
            xcvr.insertError();
        }
    }

    @FXML
    private void buttonXcvrClearOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonXcvrClear On Action]");
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            // Same dispatch as insert: the current image's transceiver clears its error state.
            xcvr.clearError();
        }
    }

    @FXML
    private void buttonXcvrStartOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonXcvrStart On Action]");
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        if (null != xcvr) {
            // A ToggleButton has already flipped when its action fires, so isSelected true means
            // the user just pressed start. If xcvr is null, the toggle stays flipped but its id is
            // left unchanged.
            if (buttonXcvrStart.isSelected()) {
                xcvr.start();
                buttonXcvrStart.setId("stopButton");
            } else {
                xcvr.stop();
                buttonXcvrStart.setId("startButton");
            }
        }
    }

    @FXML
    private void buttonDataRateOnAction() {
        QUARTUS.myLogger.config("[Event -- buttonDataRate On Action]");
        XCVR xcvr = xcvrType(bts.fpgaImageType);
        try {
            if (null != xcvr) {
                // Opens a DataRate for the transceiver and keeps it in xcvr.dataRate. The button
                // is disabled only after the constructor succeeds, so an exception is logged and
                // leaves the button enabled. Nothing here re-enables it.
                xcvr.dataRate = new DataRate(xcvr);
                buttonDataRate.setDisable(true);
            }
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /*
     * Event -- buttonRamStart On Action
     */
    @FXML
    public void buttonRamStartOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonRamStart On Action]");
        // COMP routes to ram0 and COMPLP to ram1. For any other image the click only produces the
        // log line.
        switch (bts.fpgaImageType) {
            case COMP:
                bts.ram0.start();
                break;
            case COMPLP:
                bts.ram1.start();
                break;
            default:
                break;
        }
    }

    /*
     * Event -- buttonRamStop On Action
     */
    @FXML
    public void buttonRamStopOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonRamStop On Action]");
        // Same image-to-tester mapping as start: COMP stops ram0 and COMPLP stops ram1.
        switch (bts.fpgaImageType) {
            case COMP:
                bts.ram0.stop();
                break;
            case COMPLP:
                bts.ram1.stop();
                break;
            default:
                break;
        }
    }

    /*
     * Event -- buttonRamClear On Action
     */
    @FXML
    public void buttonRamClearOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonRamClear On Action]");
        // Clears results on the tester for the loaded image, with the same COMP/COMPLP mapping.
        switch (bts.fpgaImageType) {
            case COMP:
                bts.ram0.clearResult();
                break;
            case COMPLP:
                bts.ram1.clearResult();
                break;
            default:
                break;
        }
    }

    /*
     * Event -- buttonRamGenerate On Action
     */
    @FXML
    public void buttonRamGenerateOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonRamGenerate On Action]");
        // The button is disabled before the call and re-enabled after it in the same handler. If
        // generateNewBin throws, the re-enable line is skipped and the button stays disabled.
        buttonRamGenerate.setDisable(true);
        switch (bts.fpgaImageType) {
            case COMP:
                bts.ram0.generateNewBin();
                break;
            case COMPLP:
                bts.ram1.generateNewBin();
                break;
            default:
                break;
        }
        buttonRamGenerate.setDisable(false);
    }

    /*
     * Event -- buttonRamUpdate On Action
     */
    @FXML
    public void buttonRamUpdateOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- buttonRamUpdate On Action]");
        buttonRamUpdate.setDisable(true);
        switch (bts.fpgaImageType) {
            case COMP:
                // Resets the test engine before reprogramming it from "bin". The order is reset
                // first, then reprogram.
                bts.ram0.hydra.testengine_reset();
                bts.ram0.hydra.testengine_reprogram("bin");
                break;
            case COMPLP:
                bts.ram1.hydra.testengine_reset();
                bts.ram1.hydra.testengine_reprogram("bin");
                break;
            default:
                break;
        }
        // Like the generate handler, re-enabling is skipped if reset or reprogram throws.
        buttonRamUpdate.setDisable(false);
    }

    @FXML
    private void comboBoxRamTestProgramOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- comboBoxRamTestProgram On Action]");
        // Index 0 selects the built-in test: size, pattern and start address editable, program
        // name off. Any other index, including -1 when nothing is selected, flips all eight
        // controls.
        int index = comboBoxRamTestProgram.getSelectionModel().getSelectedIndex();

        if (0 == index) {
            comboBoxRamTestSize.setDisable(false);
            comboBoxRamTestPattern.setDisable(false);
            textFieldRamStartAddress.setDisable(false);
            textFieldRamProgramName.setDisable(true);
            labelRamProgramName.setDisable(true);
            labelRamTestSize.setDisable(false);
            labelRamTestPattern.setDisable(false);
            labelRamStartAddress.setDisable(false);
        } else {
            comboBoxRamTestSize.setDisable(true);
            comboBoxRamTestPattern.setDisable(true);
            textFieldRamStartAddress.setDisable(true);
            textFieldRamProgramName.setDisable(false);
            labelRamProgramName.setDisable(false);
            labelRamTestSize.setDisable(true);
            labelRamTestPattern.setDisable(true);
            labelRamStartAddress.setDisable(true);
        }
    }

    @FXML
    private void comboBoxRamTestSizeOnAction(ActionEvent event) {
        QUARTUS.myLogger.config("[Event -- comboBoxRamTestSize On Action]");
        // A null value, seen when the selection is cleared, changes nothing.
        if (comboBoxRamTestSize.getValue() != null) {
            String sizeStr = comboBoxRamTestSize.getValue().toString();
            // An exact string match with the total size means the test covers the whole memory, so
            // the start address is disabled. Example: if both read "1024", the field is disabled;
            // "512" re-enables it. Differently formatted equal sizes count as a mismatch.
            if (sizeStr.equals(labelRamTotalSize.getText())) {
                labelRamStartAddress.setDisable(true);
                textFieldRamStartAddress.setDisable(true);
            } else {
                labelRamStartAddress.setDisable(false);
                textFieldRamStartAddress.setDisable(false);
            }
        }
    }

    /**
     * Text field ram program name on action.
     *
     * @param event the event
     */
    @FXML
    private void textFieldRamProgramNameOnAction(MouseEvent event) {
        // Bound to a mouse event, so every click on the field empties it, including clicks meant
        // to place the cursor.
        QUARTUS.myLogger.config("[Event -- textFieldRamProgramName On Action]");
        textFieldRamProgramName.setText("");
    }

    /**
     * Home tab on selection changed.
     *
     * @param event the event
     */
    @FXML
    private void homeTabOnSelectionChanged(Event event) {
        // Returns early while bts is unset. JavaFX fires onSelectionChanged for both the tab
        // gaining and the tab losing selection, so this also runs when leaving the home tab.
        if (bts == null) {
            return;
        }
        // Clears every overlay highlight, unlike the other tabs, which pass a list of overlays to
        // highlight.
        bts.clearCssforPictureButton();
        bts.qsfpOpen = false;
    }

    /**
     * System info tab on selection changed.
     *
     * @param event the event
     */
    @FXML
    private void tabSysInfoOnSelectionChanged(Event event) {
        // There is no isSelected test, so these calls also run when the tab is left. The list
        // highlights the system controller and the FPGA chip.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonSystemMAX10);
        buttons.add(buttonCHIP);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpOpen = false;
    }

    /**
     * GPIO tab on selection changed.
     *
     * @param event the event
     */
    @FXML
    private void tabGpioOnSelectionChanged(Event event) {
        // The two LED overlays are highlighted together; buttonLEDOnMouseEntered and
        // buttonLEDOnMouseExited also treat them as one pair.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonLED);
        buttons.add(buttonModLED);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpOpen = false;
    }

    @FXML
    private void tabXcvrOnSelectionChanged(Event event) {
        // Unlike most tab handlers, this acts only on the selection half of the event. The three
        // tooltips are rebuilt on every selection.
        if (tabXCVR.isSelected()) {
            Tooltip tooltip = new Tooltip("Please try to change PMA settings " +
                "(like 1st Pre or 1st Post) if low BER happens to individual channel.");
            tooltip.setFont(new Font("Arial", 12));
            buttonXcvrErrControlInfo.setTooltip(tooltip);

            Tooltip drTooltip = new Tooltip("XCVR data rate based on " +
                "default reference clock frequency.");
            drTooltip.setFont(new Font("Arial", 12));
            buttonDataRate.setTooltip(drTooltip);

            Tooltip berTooltip = new Tooltip("Bit Error Rate should be " +
                "less than 1.0E-5.");
            berTooltip.setFont(new Font("Arial", 12));
            labelXcvrBitErrorRate.setTooltip(berTooltip);
            
            ArrayList<Button> buttons = new ArrayList<>();
            switch (bts.fpgaImageType) {
                case FMC:
                    buttons.add(buttonFMC);
                    break;
                case QSFPDDN:
                case QSFPDDP:
                    // If neither port is selected, the else branch highlights port 1's cage.
                    if (radioButtonPort0.isSelected()) {
                        buttons.add(buttonQSFPDD0);
                    } else {
                        buttons.add(buttonQSFPDD1);
                    }
                    break;
                case QSFPDD800:
                    buttons.add(buttonQSFPDD800);
                    break;
                default:
                    break;
            }
            bts.changeCssforPictureButton(buttons);
            bts.qsfpOpen = false;
        }
    }

    @FXML
    private void tabRamOnSelectionChanged(Event event) {
        ArrayList<Button> buttons = new ArrayList<>();
        // COMP lists buttonDIMM and COMPLP lists buttonCOMP. The DIMM and COMP hover handlers
        // exclude these images so the highlight is not faded by the mouse.
        switch (bts.fpgaImageType) {
            case COMP:
                buttons.add(buttonDIMM);
                break;
            case COMPLP:
                buttons.add(buttonCOMP);
                break;
            default:
                break;
        }
        bts.changeCssforPictureButton(buttons);
        bts.qsfpOpen = false;
     }

    @FXML
    private void tabHbm2OnSelectionChanged(Event event) {
        ArrayList<Button> buttons = new ArrayList<>();
        // Both HBM2 images highlight the chip overlay. Other images pass an empty list.
        switch (bts.fpgaImageType) {
            case HBM2TOP:
            case HBM2BOTTOM:
                buttons.add(buttonCHIP);
                break;
            default:
                break;
        }
        bts.changeCssforPictureButton(buttons);
        bts.qsfpOpen = false;
    }

    @FXML
    private void tabQsfpOnSelectionChanged(Event event) {
        // Highlights all three cages and marks qsfpOpen. keepGoing is cleared while qsfpIdx is
        // reset to 0, then set again, the same bracket the QSFP radio handlers use.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonQSFPDD0);
        buttons.add(buttonQSFPDD1);
        buttons.add(buttonQSFPDD800);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpOpen = true;
        bts.qsfpInfo.keepGoing = false;
        bts.qsfpIdx = 0;
        bts.qsfpInfo.keepGoing = true;
    }

    @FXML
    private void radioButtonQsfp0OnAction(ActionEvent event) {
        // Sets the index, then, with keepGoing cleared, reads administrative and advertising info
        // for cage 0 on the FX thread before setting keepGoing back. If either read throws,
        // keepGoing stays false.
        QUARTUS.myLogger.config("[Event -- radioButtonQsfp0 On Action]");
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonQSFPDD0);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpIdx = 0;
        bts.qsfpInfo.keepGoing = false;
        bts.qsfpInfo.getQSFPAdministrativeInfo(0);
        bts.qsfpInfo.getQSFPAdvertisingInfo(0);
        bts.qsfpInfo.keepGoing = true;
    }

    @FXML
    private void radioButtonQsfp1OnAction(ActionEvent event) {
        // Same bracket for cage 1; the index passed to both reads must match qsfpIdx.
        QUARTUS.myLogger.config("[Event -- radioButtonQsfp1 On Action]");
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonQSFPDD1);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpIdx = 1;
        bts.qsfpInfo.keepGoing = false;
        bts.qsfpInfo.getQSFPAdministrativeInfo(1);
        bts.qsfpInfo.getQSFPAdvertisingInfo(1);
        bts.qsfpInfo.keepGoing = true;
    }

    @FXML
    private void radioButtonQsfp2OnAction(ActionEvent event) {
        // Same bracket for cage 2, the QSFPDD800 overlay.
        QUARTUS.myLogger.config("[Event -- radioButtonQsfp800 On Action]");
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(buttonQSFPDD800);
        bts.changeCssforPictureButton(buttons);
        bts.qsfpIdx = 2;
        bts.qsfpInfo.keepGoing = false;
        bts.qsfpInfo.getQSFPAdministrativeInfo(2);
        bts.qsfpInfo.getQSFPAdvertisingInfo(2);
        bts.qsfpInfo.keepGoing = true;
    }

    @FXML
    public void buttonLEDOnMouseEntered(MouseEvent event) {
        // The GPIO tab keeps both LED overlays highlighted, so hover changes their opacity only on
        // other tabs. The note text is set regardless.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
            TabType.GPIO.index) {
            setButtonCssOpacity(buttonLED, 0.7);
            setButtonCssOpacity(buttonModLED, 0.7);
        }
        labelNote.setText("GPIO LED (Upper)");
    }

    @FXML
    public void buttonLEDOnMouseExited(MouseEvent event) {
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
            TabType.GPIO.index) {
            setButtonCssOpacity(buttonLED, 0.0);
            setButtonCssOpacity(buttonModLED, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    public void buttonDIMMOnMouseEntered(MouseEvent event) {
        // Hover styling is skipped for RDIMM and COMP, whose highlights include the DIMM overlay
        // (COMP's from the RAM tab), so hover leaves it alone.
        if (bts.fpgaImageType != ImageType.RDIMM &&
            bts.fpgaImageType != ImageType.COMP) {
            setButtonCssOpacity(buttonDIMM, 0.7);
        }
        labelNote.setText("DIMM");
    }

    /**
     * Mirror of the entered handler: for RDIMM and COMP the overlay's opacity is left untouched on
     * exit.
     */
    @FXML
    public void buttonDIMMOnMouseExited(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.RDIMM &&
            bts.fpgaImageType != ImageType.COMP) {
            setButtonCssOpacity(buttonDIMM, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonCOMPOnMouseEntered(MouseEvent event) {
        // COMPLP highlights this overlay from the RAM tab, and COMP is excluded as well, so hover
        // leaves the overlay alone for both.
        if (bts.fpgaImageType != ImageType.COMPLP &&
            bts.fpgaImageType != ImageType.COMP) {
            setButtonCssOpacity(buttonCOMP, 0.7);
        }
        labelNote.setText("COMP");
    }

    @FXML
    private void buttonCOMPOnMouseExited(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.COMPLP &&
            bts.fpgaImageType != ImageType.COMP) {
            setButtonCssOpacity(buttonCOMP, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonCHIPOnMouseExited(MouseEvent event) {
        // Unlike most hover pairs, the note text is set and cleared only away from the system-info
        // tab, where the chip overlay stays highlighted.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
                TabType.SYSINFO.index) {
            setButtonCssOpacity(buttonCHIP, 0.0);
            labelNote.setText("");
        }
    }

    @FXML
    private void buttonCHIPOnMouseEntered(MouseEvent event) {
        // Matching guard to the exit handler, so on the system-info tab hovering the chip changes
        // neither opacity nor note.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
                TabType.SYSINFO.index) {
            setButtonCssOpacity(buttonCHIP, 0.7);
            labelNote.setText("Agilex 7 M-Series FPGA");
        }
    }

    @FXML
    private void buttonMAX10OnMouseExited(MouseEvent event) {
        // Opacity is guarded by the system-info tab, but the note is cleared on every exit.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
                TabType.SYSINFO.index) {
            setButtonCssOpacity(buttonSystemMAX10, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonMAX10OnMouseEntered(MouseEvent event) {
        // The system-info tab highlights this overlay, so hover opacity applies only elsewhere,
        // while the note text always updates.
        if (tabPaneMain.getSelectionModel().getSelectedIndex() !=
                TabType.SYSINFO.index) {
            setButtonCssOpacity(buttonSystemMAX10, 0.7);
        }
        labelNote.setText("system MAX 10");
    }

    @FXML
    private void buttonQSFPDD0OnMouseExited(MouseEvent event) {
        // QSFPDDN and QSFPDDP, which highlight these cages, protect this overlay from hover.
        if (bts.fpgaImageType != ImageType.QSFPDDN &&
            bts.fpgaImageType != ImageType.QSFPDDP) {
            setButtonCssOpacity(buttonQSFPDD0, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonQSFPDD0OnMouseEntered(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.QSFPDDN &&
            bts.fpgaImageType != ImageType.QSFPDDP) {
            setButtonCssOpacity(buttonQSFPDD0, 0.7);
        }
        labelNote.setText("QSFPDD0");
    }

    @FXML
    private void buttonQSFPDD1OnMouseExited(MouseEvent event) {
        // Same rule as QSFPDD0: QSFPDDN and QSFPDDP keep the highlight on mouse exit.
        if (bts.fpgaImageType != ImageType.QSFPDDN &&
            bts.fpgaImageType != ImageType.QSFPDDP) {
            setButtonCssOpacity(buttonQSFPDD1, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonQSFPDD1OnMouseEntered(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.QSFPDDN &&
            bts.fpgaImageType != ImageType.QSFPDDP) {
            setButtonCssOpacity(buttonQSFPDD1, 0.7);
        }
        labelNote.setText("QSFPDD1");
    }

    @FXML
    private void buttonQSFPDD800OnMouseExited(MouseEvent event) {
        // Only the QSFPDD800 image protects this overlay from hover; the tab and the QSFPDD image
        // types do not.
        if (bts.fpgaImageType != ImageType.QSFPDD800) {
            setButtonCssOpacity(buttonQSFPDD800, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonQSFPDD800OnMouseEntered(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.QSFPDD800) {
            setButtonCssOpacity(buttonQSFPDD800, 0.7);
        }
        labelNote.setText("QSFPDD800");
    }

    @FXML
    private void buttonFMCOnMouseExited(MouseEvent event) {
        // The FMC image owns this overlay; for any other image hover fades it in and out.
        if (bts.fpgaImageType != ImageType.FMC) {
            setButtonCssOpacity(buttonFMC, 0.0);
        }
        labelNote.setText("");
    }

    @FXML
    private void buttonFMCOnMouseEntered(MouseEvent event) {
        if (bts.fpgaImageType != ImageType.FMC) {
            setButtonCssOpacity(buttonFMC, 0.7);
        }
        labelNote.setText("FMC+");
    }

    @FXML
    private void buttonJTAGOnMouseExited(MouseEvent event) {
        // No tab or image highlights the JTAG, switch or power-inlet overlays, so their hover
        // handlers change opacity unconditionally.
        setButtonCssOpacity(buttonJTAG, 0.0);
        labelNote.setText("");
    }

    @FXML
    private void buttonJTAGOnMouseEntered(MouseEvent event) {
        setButtonCssOpacity(buttonJTAG, 0.7);
        labelNote.setText("JTAG Header");
    }

    @FXML
    private void buttonSwitchOnMouseExited(MouseEvent event) {
        setButtonCssOpacity(buttonSwitch, 0.0);
        labelNote.setText("");
    }

    @FXML
    private void buttonSwitchOnMouseEntered(MouseEvent event) {
        setButtonCssOpacity(buttonSwitch, 0.7);
        labelNote.setText("Power Switch");
    }

    @FXML
    private void buttonPowerInletOnMouseExited(MouseEvent event) {
        setButtonCssOpacity(buttonPowerInlet, 0.0);
        labelNote.setText("");
    }

    @FXML
    private void buttonPowerInletOnMouseEntered(MouseEvent event) {
        setButtonCssOpacity(buttonPowerInlet, 0.7);
        labelNote.setText("Power Inlet");
    }

    /**
     * Maps the loaded image to its transceiver. FMC and QSFPDD800 are fixed fields of bts, while
     * the two QSFPDD images go through bts getters for the currently selected port. Every other
     * image logs a severe message and returns null, and each caller in this class checks for null.
     * A null imgType throws NullPointerException at the switch.
     */
    private XCVR xcvrType(ImageType imgType) {
        XCVR xcvr = null;
        switch (imgType) {
            case FMC:
                xcvr = bts.fmc;
                break;
            case QSFPDDN:
                xcvr = bts.getSelectedQSFPDDN();
                break;
            case QSFPDDP:
                xcvr = bts.getSelectedQSFPDDP();
                break;
            case QSFPDD800:
                xcvr = bts.qsfpdd800;
                break;
            default:
                QUARTUS.myLogger.severe("XCVR not Found!");
        }
        return xcvr;
    }
}
