/*
 * Drives one running BTS through the memory, HBM2, programming, version, About and Home features
 * in a fixed test order, each test inheriting the design and files the previous one left. The
 * version selector writes bts.ini and picks the chip image folder. Configure and Restore open the
 * Programmer window, whose programming is checked through the state files and the reconnection
 * awaited by awaitDesign. HYDRA register and traffic-program rules are checked both through the
 * RAM tab and directly on HYDRA objects. Menus and buttons that open windows are posted with
 * later, and the resulting windows or dialogs are found by a control id or a DialogPane root and
 * then operated or closed.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.SysConService.AccessMode;
import com.quabelia.bts.SysConService.DeviceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs J10-J12 and J14-J19 (memory and HBM2 tests, Configure and Restore, version selector, About,
 * Home page) on one running BTS, and the HYDRA, traffic-program, serial-number and
 * programming-file rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MemoryProgramTest {

    /**
     * Written by the version selector. Its earlier content is kept in ini and restored after the
     * class.
     */
    private static final Path INI = Paths.get("bts.ini");
    /**
     * Kept in compPatterns because generatorWritingMuchToStderrEnds prepends code to it, and
     * restored both there and in stopBts.
     */
    private static final Path COMP_PATTERNS = Paths.get("hydra/hydra_comp/hydra_sw/traffic_patterns.py");
    /**
     * The program file that traffic generation writes for driver 0 and that Update and the loop
     * test read.
     */
    private static final Path BIN = Paths.get("bin/driver0/csr/program.txt");
    private static BTS bts;
    private static String ini;
    private static String compPatterns;

    @BeforeAll
    static void startBts() throws Exception {
        // null records that there was no file, so stopBts deletes the file rather than rewriting
        // it.
        ini = Files.exists(INI) ? Files.readString(INI) : null;
        // Deleted so the first test can check the complete file the selector writes from scratch.
        Files.deleteIfExists(INI);
        compPatterns = Files.readString(COMP_PATTERNS);
        // With no FPGA state file, startup detects bts_config.sof, which the wait below requires.
        Files.deleteIfExists(Paths.get("state/device_2.txt"));
        bts = Fx.startBts();
        Fx.await("the main window", () -> bts.btsView != null
                && "Detected bts_config.sof on FPGA.".equals(bts.btsView.textAreaMain.getText()), 30);
    }

    @AfterAll
    static void stopBts() throws Exception {
        // Restores the files this class changes and deletes the device and flash state files that
        // Configure and Restore leave behind.
        Files.writeString(COMP_PATTERNS, compPatterns);
        if (ini == null) {
            Files.deleteIfExists(INI);
        } else {
            Files.writeString(INI, ini);
        }
        Files.deleteIfExists(Paths.get("state/device_1.txt"));
        Files.deleteIfExists(Paths.get("state/device_2.txt"));
        Files.deleteIfExists(Paths.get("state/flash_1.txt"));
        deleteBin();
        Fx.stopBts(bts);
    }

    @Test
    @Order(1)
    void versionSelectorSavesChipAndPicksImageFolder() throws Exception {
        // A serial number of 1200 selects PRD. The ini is saved with CRLF line ends, and the RAM
        // menu's Programmer then offers the PRD image.
        chooseVersion(false, "SN1200");
        assertEquals("Visible=OFF\r\nChip=PRD\r\nBoard=Rev B\r\nQuartus=22.4.0.94\r\n", Files.readString(INI));
        assertEquals("PRD", BTS.chipVersion);
        assertEquals("image/PRD/bts_comp.sof", programmerFile(() -> bts.btsView.menuItemRAM0.fire()));

        // Choosing the chip directly with combo index 0 returns to ES, which the later tests'
        // image paths rely on.
        chooseVersion(true, null);
        assertEquals("ES", BTS.chipVersion);
        assertTrue(Files.readString(INI).contains("Chip=ES\r\n"));
    }

    @Test
    @Order(2)
    void serialNumberRule() throws Exception {
        // 0331 maps to ES and 1000 to PRD, while 0500 is rejected with a range message after which
        // the selector closes and the chip stays unchanged.
        chooseVersion(false, "SN0331");
        assertEquals("ES", BTS.chipVersion);
        openVersion(false, "SN0500");
        assertEquals("The input serial number is not in the correct range.", closeDialog());
        awaitClosed("#radioButtonSerial");
        assertEquals("ES", BTS.chipVersion);
        chooseVersion(false, "SN1000");
        assertEquals("PRD", BTS.chipVersion);
        // A number with no digits is rejected with a different message and leaves the selector
        // open.
        openVersion(false, "SN");
        assertEquals("Please input correct serial number", closeDialog());
        // The selector stays open for a corrected number; closed here unsaved.
        Fx.call(() -> {
            findWindow("#radioButtonSerial").hide();
            return null;
        });
        awaitClosed("#radioButtonSerial");
        assertEquals("PRD", BTS.chipVersion);
        // Back to ES for the following tests.
        chooseVersion(true, null);
    }

    @Test
    @Order(3)
    void configureCompRestartsOnMemoryTest() throws Exception {
        // The RAM0 menu programs bts_comp.sof without changing the file name. The design then
        // reports its data rate and size, and the memory tab, index 4, is selected.
        configure(() -> bts.btsView.menuItemRAM0.fire(), null);
        awaitDesign(ImageType.COMP, "bts_comp.sof");
        assertTrue(Files.readString(Paths.get("state/device_2.txt")).contains("image/ES/bts_comp.sof"));
        assertEquals("5600 MBps", Fx.call(() -> bts.btsView.labelRamDataRate.getText()));
        assertEquals("4GB", Fx.call(() -> bts.btsView.labelRamTotalSize.getText()));
        assertEquals(4, (int) Fx.call(() -> bts.btsView.tabPaneMain.getSelectionModel().getSelectedIndex()));

        Fx.call(() -> {
            bts.btsView.buttonRamStart.fire();
            return null;
        });
        // One pass with no errors counts one success.
        Fx.await("one pass", () -> "Success : 1".equals(bts.btsView.labelRamSuccessCnt.getText()), 5);

        MasterService hydra = hydraMaster("phy_1");
        try {
            // Writing 1 to the HYDRA register at 0xC8 makes the next run count errors. The finally
            // block writes 0 again so later tests start error-free.
            hydra.masterWrite32(0xC8, 1);
            Fx.call(() -> {
                bts.btsView.comboBoxRamTestMode.getSelectionModel().select(1);
                bts.btsView.comboBoxRamTestProgram.getSelectionModel().select("user_prog");
                bts.btsView.buttonRamStart.fire();
                return null;
            });
            // The pattern matches counts starting with a digit from 2 to 9, so the error count has
            // to have grown past 1.
            Fx.await("errors counted", () -> bts.btsView.labelRamErrorCnt.getText().matches("Errors : [2-9]\\d*"), 5);
            Fx.await("the timer", () -> !"00:00:00".equals(timerText(bts.btsView.paneRamTimer)), 5);
            // Clear is disabled while the test runs. After Stop it is enabled, along with the
            // program label, while the pattern label stays disabled in this mode.
            assertTrue(Fx.call(() -> bts.btsView.buttonRamClear.isDisable()));
            Fx.call(() -> {
                bts.btsView.buttonRamStop.fire();
                return null;
            });
            assertTrue(Fx.call(() -> bts.btsView.labelRamTestPattern.isDisable()
                    && !bts.btsView.labelRamTestProgram.isDisable() && !bts.btsView.buttonRamClear.isDisable()));
            // Two readings 700 ms apart must match, so nothing keeps counting errors after Stop.
            Thread.sleep(700);
            String errors = Fx.call(() -> bts.btsView.labelRamErrorCnt.getText());
            Thread.sleep(700);
            assertEquals(errors, Fx.call(() -> bts.btsView.labelRamErrorCnt.getText()));
            Fx.call(() -> {
                bts.btsView.buttonRamClear.fire();
                return null;
            });
            // Clear zeroes both counters and the timer at once, without waiting for a refresh.
            assertEquals("Errors : 0", Fx.call(() -> bts.btsView.labelRamErrorCnt.getText()));
            assertEquals("Success : 0", Fx.call(() -> bts.btsView.labelRamSuccessCnt.getText()));
            assertEquals("00:00:00", Fx.call(() -> timerText(bts.btsView.paneRamTimer)));
        } finally {
            hydra.masterWrite32(0xC8, 0);
            hydra.closeService();
        }
    }

    @Test
    @Order(4)
    void hydraPassNeedsEveryDoneBitAndNoErrorBit() throws Exception {
        MasterService master = hydraMaster("phy_1");
        HYDRA two = new HYDRA(master, 2, "hydra_complp");
        try {
            // 0xA0 holds one done bit per driver and 0xC8 one error bit. Both done bits set and no
            // error give a pass for the two drivers.
            master.masterWrite32(0xA0, 0x3);
            assertTrue(two.testengine_status(3));
            assertTrue(two.testengine_status(1, 3));
            // Error bit 1 fails the whole check and the (1, 3) check, while (0, 3) still passes,
            // so the two-argument form looks at a single driver.
            master.masterWrite32(0xC8, 0x2);
            assertFalse(two.testengine_status(3));
            assertFalse(two.testengine_status(1, 3));
            assertTrue(two.testengine_status(0, 3));
            master.masterWrite32(0xC8, 0);
            // With only driver 0 done the whole check fails again, even with no error bits set.
            master.masterWrite32(0xA0, 0x1);
            assertFalse(two.testengine_status(3));
            assertFalse(two.testengine_status(1, 3));
        } finally {
            master.masterWrite32(0xA0, 0x1);
            master.closeService();
        }
    }

    @Test
    @Order(4)
    void reprogramLoadsDriverFoldersInNumberOrder() throws Exception {
        // Twelve drivers make driver10 and driver11 sort before driver2 by name, so this passes
        // only if folders are loaded by their number.
        assertReprogramLoads(12);
    }

    @Test
    @Order(4)
    void reprogramSkipsAnEntryWithoutCsrFolder() throws Exception {
        // A plain file named notes, with no csr folder, sits among the driver folders and must not
        // stop the loading.
        assertReprogramLoads(2, "notes");
    }

    @Test
    @Order(5)
    void generateWritesProgramAndUpdateLoadsIt() throws Exception {
        deleteBin();
        // Selects the first program, 64KB, prbs7 and start address 0. Generation reports through a
        // dialog that closeDialog answers.
        setProgram("64KB", "prbs7", "0");
        later(() -> bts.btsView.buttonRamGenerate.fire());
        assertEquals("Here is the standard output of the command:", closeDialog());
        List<String> lines = Files.readAllLines(BIN);
        // The first three lines are address and value pairs. The one at 0x1000 becomes 0x1001000
        // on driver 0 after Update, as read back below.
        assertEquals(List.of("0x100 0x4", "0x1000 0x11", "0x1004 0x800"), lines.subList(0, 3));

        MasterService hydra = hydraMaster("phy_1");
        try {
            Fx.call(() -> {
                bts.btsView.buttonRamUpdate.fire();
                return null;
            });
            assertEquals(0x11, hydra.masterRead32(0x1001000));
            assertEquals(0x800, hydra.masterRead32(0x1001004));
        } finally {
            hydra.closeService();
        }
    }

    @Test
    @Order(6)
    void trafficProgramRangeErrors() throws Exception {
        // 0xffff0001 + 64KB passes 2^32, so the address is refused.
        setProgram("64KB", "random", "FFFF0001");
        later(() -> bts.btsView.buttonRamGenerate.fire());
        assertEquals("address exceed the max range (0xffff0001 + 0x10000) > 0x100000000.", closeDialog());
        // 256KB is 0x40000, past the 0x10000 the generator accepts.
        setProgram("256KB", "random", "0");
        later(() -> bts.btsView.buttonRamGenerate.fire());
        assertTrue(closeDialog().startsWith("Test size over supported max value(0x10000)."));
        // A 0x prefix is refused with a NumberFormatException, so the field takes bare hex digits
        // as in the first case.
        setProgram("64KB", "random", "0x10");
        later(() -> bts.btsView.buttonRamGenerate.fire());
        assertTrue(closeDialog().startsWith("java.lang.NumberFormatException"));
        Fx.call(() -> {
            bts.btsView.comboBoxRamTestProgram.getSelectionModel().select("user_prog");
            bts.btsView.textFieldRamProgramName.setText("no_such_prog");
            return null;
        });
        later(() -> bts.btsView.buttonRamGenerate.fire());
        // An unknown user program fails generation and leaves no program file behind.
        assertTrue(closeDialog().startsWith("Generate bin failed.\nerror: no program 'no_such_prog'"));
        assertTrue(Files.notExists(BIN));
    }

    @Test
    @Order(7)
    void hbm2TestsRunAndFollowTheMasks() throws Exception {
        // The HBM2 Top design shows 16 channel rows, all running, and a Timeline in its private
        // timeLine field.
        configure(() -> fireMenu("HBM2 Top"), null);
        awaitDesign(ImageType.HBM2TOP, "bts_hbm2_top.sof");
        assertEquals(16, (int) Fx.call(() -> bts.btsView.tableViewHbm2.getItems().size()));
        assertEquals("Running", Fx.call(() -> hbm2Status(3)));
        Hbm2 top = (Hbm2) module(ImageType.HBM2TOP);
        Timeline shine = Fx.field(top, "timeLine");
        Timeline blink;
        MasterService hydra = hydraMaster("phy_16");
        try {
            // Error bit 3 fails only channel 3. The running Timeline is stopped and replaced by
            // another in timeLine, kept in blink, while channel 2 keeps running.
            hydra.masterWrite32(0xC8, 1 << 3);
            Fx.await("channel 3 failing", () -> "Fail".equals(hbm2Status(3)), 5);
            blink = Fx.field(top, "timeLine");
            assertEquals(Animation.Status.STOPPED, Fx.call(() -> shine.getStatus()));
            assertEquals("Running", Fx.call(() -> hbm2Status(2)));
            assertEquals("Test Status: Fail", Fx.call(() -> bts.btsView.labelHbm2Run.getText()));
            Fx.await("the timer", () -> !"00:00:00".equals(timerText(bts.btsView.paneHBM2Timer)), 5);

        } finally {
            hydra.closeService();
        }
        // Switching to HBM2 Bottom must leave one timer label in the pane and stop the Timeline
        // started for the failure.
        configure(() -> fireMenu("HBM2 Bottom"), null);
        awaitDesign(ImageType.HBM2BOTTOM, "bts_hbm2_bottom.sof");
        assertEquals(1, (int) Fx.call(() -> bts.btsView.paneHBM2Timer.getChildren().size()));
        assertEquals(Animation.Status.STOPPED, Fx.call(() -> blink.getStatus()));
        MasterService bottom = hydraMaster("phy_16");
        try {
            // Read through a fresh master because configuring HBM2 Bottom made a new connection.
            assertEquals(4, bottom.masterRead32(0x10000100));
        } finally {
            bottom.closeService();
        }
    }

    @Test
    @Order(8)
    void failedProgrammingShowsFailedAndDoesNotRestart() throws Exception {
        ClientApp client = bts.clientApp;
        // board.tcl replaces the image in the file field, and programming it fails with the
        // exception dialog.
        Window programmer = configure(() -> fireMenu("COMP LP"), "board.tcl");
        assertEquals("Programming thread encountered exception!", closeDialog());
        Fx.await("Failed!", () -> "Failed!".equals(((Label) programmer.getScene().lookup("#labelProgress")).getText()), 5);
        // Gives any restart a second to start. The client must still be the old disconnected one,
        // and the design type must stay HBM2 Bottom.
        Thread.sleep(1000);
        assertTrue(bts.clientApp == client && !client.isConnected());
        assertEquals(ImageType.HBM2BOTTOM, bts.fpgaImageType);
    }

    @Test
    @Order(9)
    void restoreMaxRestartsOnTheBoard() throws Exception {
        // Restoring the MAX image writes it to device 1 only. The FPGA design stays HBM2 Bottom
        // and the connection is made again.
        configure(() -> fireMenu("System MAX"), null);
        awaitDesign(ImageType.HBM2BOTTOM, "bts_hbm2_bottom.sof");
        assertTrue(Files.readString(Paths.get("state/device_1.txt")).contains("image/ES/max10.pof"));
        assertTrue(bts.clientApp.isConnected());
    }

    @Test
    @Order(10)
    void restoreQspiFlashAsksForPowerCycle() throws Exception {
        ClientApp client = bts.clientApp;
        // Programming the QSPI flash asks for a power cycle instead of reconnecting, so the old
        // client stays disconnected.
        configure(() -> fireMenu("QSPI Flash"), null);
        assertEquals("Please power cycle the board, restart BTS GUI and check ASx4 configuration status.",
                closeDialog());
        assertTrue(Files.readString(Paths.get("state/flash_1.txt")).contains("image/ES/qspi/asx4.cdf"));
        assertTrue(bts.clientApp == client && !client.isConnected());
        assertEquals("Program QSPI Flash successfully!", Fx.call(() -> bts.btsView.textAreaMain.getText()));
    }

    @Test
    @Order(11)
    void programmingPicksTheDeviceListOfTheImageType() throws Exception {
        ProgrammerApp app = bts.programmer;
        // The list is emptied to make the CPLD lookup fail, and restored in finally because the
        // BTS keeps using the same ProgrammerApp.
        ArrayList<Integer> max = app.maxIndexList;
        app.maxIndexList = new ArrayList<>();
        try {
            later(() -> app.startProgramming(ImageType.CPLD, false));
            assertTrue(closeDialog().startsWith("Failed to get this device."));
            // QSPI programming still finds its device with the MAX list empty, so it does not read
            // that list.
            assertEquals("image/ES/qspi/asx4.cdf", programmerFile(() -> app.startProgramming(ImageType.QSPI, false)));
        } finally {
            app.maxIndexList = max;
        }
    }

    @Test
    @Order(12)
    void aboutShowsBuildTimeAndVersion() throws Exception {
        later(() -> fireMenu("About"));
        Window about = awaitWindow("#labelBuildTime");
        assertTrue(Fx.call(() -> ((Label) about.getScene().lookup("#labelBuildTime")).getText())
                .matches("Build Time: \\w{3} \\d{2} \\d{4} \\d{2}:\\d{2}:\\d{2}"));
        // The version shown is the quartus value that Fx.startBts set on BtsApp.
        assertEquals("22.4.0.94", Fx.call(() -> ((Label) about.getScene().lookup("#labelQuatusVersion")).getText()));
        Fx.call(() -> {
            ((ButtonBase) about.getScene().lookup("#buttonOK")).fire();
            return null;
        });
        awaitClosed("#labelBuildTime");
    }

    @Test
    @Order(13)
    void homePageHoldsTheWelcomeText() throws Exception {
        // The page loads asynchronously, so its text is polled through the WebView's JavaScript
        // engine for up to 5 s.
        Fx.await("the home page", () -> {
            Object body = bts.btsView.webViewHome.getEngine().executeScript("document.body.innerText");
            return body != null && body.toString().contains("Development Kit Board Test System!");
        }, 5);
    }

    @Test
    @Order(14)
    void trafficProgramCoversASizeOfPartLoops() throws Exception {
        // hydra_complp moves 4096 bytes an iteration, at most 65536 iterations a command.
        Path patterns = Paths.get("hydra/hydra_complp/hydra_sw/traffic_patterns.py");
        String saved = Files.readString(patterns);
        // A HYDRA without a master is enough for generating files.
        HYDRA complp = new HYDRA(null, 2, "hydra_complp");
        try {
            // 131077 iterations of 4096 bytes need more than two commands of 65536, which leaves 5
            // for a third.
            complp.configTrafficPattern(0, 131077L * 4096, "prbs7");
            complp.generateBinFolder("tut_bts_prog");
            closeDialog();
            List<String> lines = Files.readAllLines(BIN);
            long written = 0;
            for (int i = 1; i + 1 < lines.size(); i += 4) {
                if ((Long.decode(lines.get(i).split(" ")[1]) & 7) == 1) {
                    written += Long.decode(lines.get(i + 1).split(" ")[1]);
                }
            }
            assertEquals(131077, written);
        } finally {
            Files.writeString(patterns, saved);
            deleteBin();
        }
    }

    @Test
    @Order(15)
    void generatorWritingMuchToStderrEnds() throws Exception {
        // The prepended lines write about 80,000 characters to stderr before the usual script
        // runs.
        Files.writeString(COMP_PATTERNS, "import sys\nsys.stderr.write(\"warning \" * 10000 + \"\\n\")\n" + compPatterns);
        try {
            FutureTask<Void> generate = new FutureTask<>(
                    () -> new HYDRA(null, 1, "hydra_comp").generateBinFolder("tut_wr_rd"), null);
            new Thread(generate).start();
            generate.get(20, TimeUnit.SECONDS);
            // Two dialogs appear after generation in no fixed order, and one must report the
            // failure with the stderr text.
            List<String> texts = List.of(closeDialog(), closeDialog());
            assertTrue(texts.stream().anyMatch(t -> t.startsWith("Generate bin failed.\nwarning warning")));
        } finally {
            Files.writeString(COMP_PATTERNS, compPatterns);
            deleteBin();
        }
    }

    /**
     * Writes driver folders n-1 down to 0 (register 0x1000 of driver k: 0x100 + k) beside the
     * extra files, reprograms a HYDRA of n drivers from them and reads the registers back.
     */
    private static void assertReprogramLoads(int n, String... extra) throws Exception {
        // Extra files are written before the driver folders, and those folders are made from n-1
        // down to 0, so creation order does not match driver order.
        Path bin = Files.createTempDirectory("bin");
        for (String name : extra) {
            Files.writeString(bin.resolve(name), "");
        }
        for (int k = n - 1; k >= 0; k--) {
            Path csr = Files.createDirectories(bin.resolve("driver" + k + "/csr"));
            Files.writeString(csr.resolve("program.txt"), String.format("0x1000 0x%x%n", 0x100 + k));
        }
        MasterService master = hydraMaster("phy_1");
        try {
            for (int k = 0; k < n; k++) {
                // Driver k's registers start at 0x1000000 × (k + 1). For k = 11 the register is
                // 0xC001000, cleared here and expected to read 0x10B after reprogramming.
                master.masterWrite32(0x1000000 * (k + 1) + 0x1000, 0);
            }
            new HYDRA(master, n, "hydra_comp").testengine_reprogram(bin.toString());
            for (int k = 0; k < n; k++) {
                assertEquals(0x100 + k, master.masterRead32(0x1000000 * (k + 1) + 0x1000), "driver" + k);
            }
        } finally {
            master.closeService();
            try (Stream<Path> files = Files.walk(bin)) {
                // Reverse order deletes every file before the folder that holds it.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    private static BtsModule module(ImageType type) throws Exception {
        // Reads the private bmArrayLists and matches each group on its first module's image type.
        for (ArrayList<BtsModule> group : Fx.<ArrayList<ArrayList<BtsModule>>>field(bts, "bmArrayLists")) {
            if (group.get(0).getImageType() == type) {
                return group.get(0);
            }
        }
        throw new AssertionError("no module for " + type);
    }

    private static void chooseVersion(boolean byChip, String serial) throws Exception {
        openVersion(byChip, serial);
        awaitClosed("#radioButtonSerial");
    }

    /** Opens Configure > Version..., picks the chip ES or types the serial number, presses OK. */
    private static void openVersion(boolean byChip, String serial) throws Exception {
        // Posted with later rather than Fx.call, which would wait for the menu handler to return
        // while it holds the selector window the test still has to use.
        later(() -> bts.btsView.menuItemVersion.fire());
        Scene scene = awaitWindow("#radioButtonSerial").getScene();
        Fx.call(() -> {
            if (byChip) {
                ((ButtonBase) scene.lookup("#radioButtonVersion")).fire();
                ((ComboBox<?>) scene.lookup("#comboBoxChip")).getSelectionModel().select(0);
            } else {
                ((ButtonBase) scene.lookup("#radioButtonSerial")).fire();
                ((TextField) scene.lookup("#textFieldChip")).setText(serial);
            }
            return null;
        });
        // OK is posted too. The caller either waits for the selector to close or reads the error
        // dialog it opens.
        later(() -> ((ButtonBase) scene.lookup("#buttonOK")).fire());
    }

    /** Opens the Programmer dialog, gives back its file and closes it without programming. */
    private static String programmerFile(Runnable open) throws Exception {
        later(open);
        Window programmer = awaitWindow("#buttonConfigure");
        return Fx.call(() -> {
            // The Programmer window is hidden before the file name is read, so no programming
            // starts.
            programmer.hide();
            return ((TextField) programmer.getScene().lookup("#textFieldFileName")).getText();
        });
    }

    private static Window configure(Runnable menu, String file) throws Exception {
        later(menu);
        Window programmer = awaitWindow("#buttonConfigure");
        Fx.call(() -> {
            // A null file keeps the file the menu item put in the field.
            if (file != null) {
                ((TextField) programmer.getScene().lookup("#textFieldFileName")).setText(file);
            }
            ((ButtonBase) programmer.getScene().lookup("#buttonConfigure")).fire();
            return null;
        });
        return programmer;
    }

    private static void awaitDesign(ImageType type, String sof) throws Exception {
        // Waits for the design type, a live connection and the detection text together, since each
        // settles at a different moment of the restart.
        Fx.await(sof, () -> bts.fpgaImageType == type && bts.clientApp.isConnected()
                && ("Detected " + sof + " on FPGA.").equals(bts.btsView.textAreaMain.getText()), 30);
    }

    private static MasterService hydraMaster(String path) throws Exception {
        // Opens a read-write master at the given HYDRA path on the FPGA, with both numeric
        // arguments 0.
        return new MasterService(bts.clientApp, DeviceType.FPGA, bts.fpgaIndex, path, 0, 0, AccessMode.READWRITE);
    }

    private static void setProgram(String size, String pattern, String address) throws Exception {
        Fx.call(() -> {
            // Program index 0 is picked before size, pattern and address.
            bts.btsView.comboBoxRamTestProgram.getSelectionModel().select(0);
            bts.btsView.comboBoxRamTestSize.getSelectionModel().select(size);
            bts.btsView.comboBoxRamTestPattern.getSelectionModel().select(pattern);
            bts.btsView.textFieldRamStartAddress.setText(address);
            return null;
        });
    }

    private static void deleteBin() throws Exception {
        if (Files.exists(Paths.get("bin"))) {
            try (Stream<Path> files = Files.walk(Paths.get("bin"))) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    private static String hbm2Status(int row) {
        return ((Hbm2.StatusOfChannel) bts.btsView.tableViewHbm2.getItems().get(row)).getStatus();
    }

    private static String timerText(javafx.scene.layout.Pane pane) {
        return ((Label) pane.getChildren().get(pane.getChildren().size() - 1)).getText();
    }

    /**
     * Searches only the items directly under each top-level menu. Callers post it with later so it
     * runs on the FX thread.
     */
    private static void fireMenu(String text) {
        for (Menu menu : bts.btsView.menuBarMain.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (text.equals(item.getText())) {
                    item.fire();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static void later(Runnable code) {
        // Platform.runLater needs a started toolkit, so start() comes first.
        Fx.start();
        Platform.runLater(code);
    }

    private static Window findWindow(String id) {
        // A copy of the window list is walked, and a window matches when its scene contains a node
        // with the given CSS id.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup(id) != null) {
                return w;
            }
        }
        return null;
    }

    private static Window awaitWindow(String id) throws Exception {
        Fx.await(id, () -> findWindow(id) != null, 10);
        return Fx.call(() -> findWindow(id));
    }

    private static void awaitClosed(String id) throws Exception {
        Fx.await(id + " closed", () -> findWindow(id) == null, 10);
    }

    /** Waits for a message dialog, presses its first button and gives back its content text. */
    private static String closeDialog() throws Exception {
        Fx.await("a dialog", () -> dialog() != null, 10);
        return Fx.call(() -> {
            DialogPane pane = dialog();
            String text = pane.getContentText();
            ((ButtonBase) pane.lookupButton(pane.getButtonTypes().contains(ButtonType.OK)
                    ? ButtonType.OK : pane.getButtonTypes().get(0))).fire();
            return text;
        });
    }

    private static DialogPane dialog() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            // Any showing window whose scene root is a DialogPane counts as a message dialog, and
            // the first one found is returned.
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }
}
