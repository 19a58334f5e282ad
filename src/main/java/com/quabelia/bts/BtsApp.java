package com.quabelia.bts;

import java.util.logging.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BtsApp extends Application {

	public enum AppType {
		BTS, CLK, PWR, PMU
	}

	public static AppType appType = AppType.BTS;
	public String board = null;
	public String chip = null;
	public String quartus = null;

	public static void main(String[] args) {
		// Arguments are parsed before launch() so appType and the logger level are already fixed
		// when start() reads them.
		parseArgs(args);
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		int jtagFlag;

		// Identify the OS
		System.out.println(String.format("Starting application on %s...", System.getProperty("os.name")));

		// Check JTAG configuration, if there are Intel FPGA devices connected to this host PC
		CommandShell.killJtagServer();
		jtagFlag = CommandShell.checkJtagConfig();

		// The scan result is overridden so the application does not exit here
		jtagFlag = 1;

		if (jtagFlag == 0) {
			// The case of no JTAG-based device is connected
			MsgBox.warnDialog("Warning", "Error when scanning hardware - No devices!\nPlease check your board connection!");
			System.exit(0);
		}

		// Verify compatibility between the BTS GUI and the installed Quartus version
		if (QuartusVersionChecker.versionCompare(QuartusVersionChecker.getQuartusVersion(), "14.1") < 0) {
			MsgBox.warnDialog("Warning", null, "Current Quartus Version is not compatible!", "Current Quartus version is v"
					+ QuartusVersionChecker.getQuartusVersion() + ". It is not compatible with this application.\n"
					+ "Quartus version should be newer than v14.1.\n");
			System.exit(0);
		} else if ( (appType!=AppType.CLK ) && (appType!=AppType.PWR ) &&
				(QuartusVersionChecker.versionCompare(QuartusVersionChecker.getQuartusVersion(), "19.4") < 0)) {
			MsgBox.warnDialog("Warning", null, "This Quartus Version doesn't support Agilex 7 device family!\nRecommand to use version newer than v19.4!",
					"Current Quartus version is v" + QuartusVersionChecker.getQuartusVersion() + ".\n"
							+ "This version doesn't support Agilex 7 device family.\n"
							+ "Quartus version should be newer than v19.4 \n" );
			System.exit(0);
		} else {
			// Continue to run the main BTS window
			FXMLLoader loader = new FXMLLoader(getClass().getResource("VersionSelector.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);

			VersionSelector vsController = loader.getController();
			
			// When the selector is hidden, the controller's initial board, chip and quartus values
			// are used as they are.
			if (vsController.visible.equals("ON") ) {
				
				Stage vsStage = new Stage();
				vsStage.setScene(scene);
				vsStage.initStyle(StageStyle.UNDECORATED);
				vsStage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
				// showAndWait blocks until the selector closes, so the fields read below hold the
				// user's choice.
				vsStage.showAndWait();
				
			} 
			
			// Read the selections once the selector window has been closed
			board = vsController.board;
			chip = vsController.chip;
			quartus = vsController.quartus;

			// board, chip and quartus are assigned before this instance is handed to BTS.
			BTS bts = new BTS(this);
			bts.initialize();
		}

	}

	/**
	 * Parse and set command line options: user can use this function to set the expected Application flow and logger
	 * level when just assign it any value
	 */
	public static void parseArgs(String[] args) {
		int i = 0;
		boolean vflag = false;

		// CONFIG is the default level, kept unless a valid -log option follows.
		QUARTUS.myLogger.setLevel(Level.CONFIG);

		// Options are consumed until the first argument without a leading dash.
		while (i < args.length && args[i].startsWith("-")) {
			String arg = args[i++];

			// use this type of check for "wordy" arguments
			if (arg.equals("-verbose")) {
				System.out.println("verbose mode on");
				vflag = true;
			} else if (arg.equals("-mode")) {
				if (i < args.length) {
					String mode = args[i++];
					// An unrecognised mode name is ignored, and appType keeps its previous value,
					// BTS by default.
					if (mode.equals("clk")) {
						BtsApp.appType = BtsApp.AppType.CLK;
					} else if (mode.equals("pwr")) {
						BtsApp.appType = BtsApp.AppType.PWR;
					} else if (mode.equals("pmu")) {
						BtsApp.appType = BtsApp.AppType.PMU;
					}

					// -verbose only affects options after it; "-mode clk -verbose" prints no mode
					// line.
					if (vflag)
						System.out.println("mode = " + mode);
				} else {
					System.err.println("-mode requires a mode name [clk, pwr, pmu].\r\n");
					// Returning here keeps settings already applied, and main still launches the
					// application.
					return;
				}
			} else if (arg.equals("-log")) {
				if (i < args.length) {
					String str = args[i++];
					Level l = null;

					if (str.equals("SEVERE")) {
						l = Level.SEVERE;
					} else if (str.equals("WARNING")) {
						l = Level.WARNING;
					} else if (str.equals("INFO")) {
						l = Level.INFO;
					} else if (str.equals("CONFIG")) {
						l = Level.CONFIG;
					} else if (str.equals("FINE")) {
						l = Level.FINE;
					} else if (str.equals("FINER")) {
						l = Level.FINER;
					} else if (str.equals("FINEST")) {
						l = Level.FINEST;
					} else if (str.equals("ALL")) {
						l = Level.ALL;
					} else if (str.equals("OFF")) {
						l = Level.OFF;
					} else {
						System.err.println("-log requires a log name:\n    ALL\n    SEVERE\n    WARNING\n    INFO\n    CONFIG\n    FINE\n    FINER\n    FINEST\n    OFF\r\n");
						return;
					}

					QUARTUS.myLogger.setLevel(l);
					if (vflag)
						System.out.println("log level = " + str);
				} else {
					System.err.println("-log requires a log name:\n    ALL\n    SEVERE\n    WARNING\n    INFO\n    CONFIG\n    FINE\n    FINER\n    FINEST\n    OFF\r\n");
					return;
				}
			} else {
				System.err.println("Usage: java -jar bts.jar [-verbose] [-mode modename] [-log levelname]");
				return;
			}
		}

		// Any remaining non-option arguments are not supported
		if (i != args.length) {
			System.err.println("Usage: java -jar bts.jar [-verbose] [-mode modename] [-log levelname]");
		} else {
			System.out.println("Success!");
		}
	}

}
