/*
 * Drives the clock window against the connected target through ordered tests, so each test
 * inherits the window, chip registers and temp files that earlier tests leave behind.
 * openClockAlone builds a BTS in clock-only mode and waits for the connection message and the
 * first Si5391 read. The shared BTS, Clock and ClockView then serve every test: private controls
 * are reached through Fx.field, UI work runs through Fx.call, waits poll through Fx.await, and the
 * dialog and answer helpers close any dialog that appears. Test 14 closes the window, so test 15
 * starts a main-window BTS of its own.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.clk.Clock;
import com.quabelia.bts.clk.ClockView;
import com.quabelia.bts.clk.Si5391;
import com.quabelia.bts.pwr.Power;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;


/**
 * Clock window jobs A0-A9 on one `-mode clk` window and J20 from the main window, then the rules
 * they rest on: the Si539x and Si5332 divider arithmetic, the mode bits, register-map parsing and
 * a refresh that leaves an open Power window polling.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClockWindowTest {

    /**
     * Bit masks passed to setOE_PDN and isOE_PDN; OE | PDN (0x03) names both bits in one call.
     */
    private static final int PDN = 0x01;
    private static final int OE = 0x02;
    /**
     * openClockAlone deletes this file before the BTS is built, so no file at this path exists
     * when initialize runs.
     */
    private static final Path FPGA_STATE = Paths.get("state/device_2.txt");
    /**
     * Shared by all tests and set once in openClockAlone; test 14 closes the window these fields
     * point at.
     */
    private static BTS bts;
    private static Clock clock;
    private static ClockView view;

    /**
     * Static, so one directory serves the whole class; every file made by write lands here and can
     * be overwritten by a later call with the same name.
     */
    @TempDir
    static Path tmp;

    @BeforeAll
    static void openClockAlone() throws Exception {
        Files.deleteIfExists(FPGA_STATE);
        // Must be set before the BTS is constructed so initialize opens only the clock window;
        // restore sets it back to BTS.
        BtsApp.appType = BtsApp.AppType.CLK;
        // Construction and initialize run on the FX thread, and Fx.call hands the built BTS back
        // to the test thread.
        bts = Fx.call(() -> {
            BTS b = new BTS(new BtsApp());
            b.initialize();
            return b;
        });
        // Ready only when the Clock, its view and the connection message all exist, so later field
        // reads do not see nulls.
        Fx.await("the clock window", () -> bts.clock != null && bts.clock.clockView != null
                && "Connected to the target".equals(bts.clock.clockView.textAreaMessage.getText()), 30);
        clock = bts.clock;
        view = clock.clockView;
        // The Fvco label shows "--MHz" until the first Si5391 has been read, so waiting for it to
        // change means test 1 can read real values.
        Fx.await("the first Si5391", () -> !"--MHz".equals(text("label5391aFvco")), 10);
    }

    @AfterAll
    static void restore() throws Exception {
        BtsApp.appType = BtsApp.AppType.BTS;
        // Test 14 closes the window and asserts sysMasterService is null, so after a full run this
        // close is skipped; it only runs when a run stops earlier.
        if (clock != null && clock.sysMasterService != null) {
            Fx.call(() -> {
                view.buttonClose.fire();
                return null;
            });
        }
    }

    @Test
    @Order(1)
    void modeClkOpensWindowAndReadsFirstSi5391() throws Exception {
        assertTrue(Fx.call(() -> view.stageClock.isShowing()));
        // The combo items are listed in the order Enabled, Disabled, Unused, so selected index 1
        // means Disabled and 2 means Unused in later tests.
        assertEquals("13.75000 GHz", Fx.call(() -> text("label5391aFvco")));
        assertEquals(Arrays.asList("Enabled", "Disabled", "Unused"), Fx.call(() -> view.comboBox5391aOUT0.getItems()));
        // Suffix "0A" names the first output's controls (comboBox5391aOUT0A), so combo OUTn drives
        // chip output n+1; OUT3 is chip output 4 in test 3.
        assertEquals(Arrays.asList("Unused", "Enabled", "Enabled", "Enabled", "Disabled", "Enabled", "Enabled", "Unused"),
                Fx.call(() -> modes("comboBox5391aOUT", "0A", "0", "1", "2", "3", "4", "5", "6")));
        assertEquals(Arrays.asList("N/A", "156.25000", "100.00000", "100.00000", "322.26563", "25.00000"),
                Fx.call(() -> texts("textField5391aOUT", "0A", "0", "2", "3", "4", "5")));
    }

    @Test
    @Order(2)
    void tabsReadTheirChipsAndReadRereads() throws Exception {
        // Selecting a tab starts the read of that tab's chip, so each check first waits for the
        // tab's Fvco label to change.
        select("tabSi5391b");
        Fx.await("U35", () -> !"--MHz".equals(text("label5391bFvco")), 10);
        assertEquals(Arrays.asList("322.26563", "156.25000", "N/A", "100.00000"),
                Fx.call(() -> texts("textField5391bOUT", "0A", "0", "1", "9A")));
        select("tabSi5395");
        Fx.await("Si5395", () -> "14.00000 GHz".equals(text("label5395Fvco")), 10);
        assertEquals(Arrays.asList("100.00000", "125.00000", "156.25000"),
                Fx.call(() -> texts("textField5395OUT", "0", "1", "2")));
        select("tabSi5392");
        Fx.await("Si5392", () -> "13.75000 GHz".equals(text("label5392Fvco")), 10);
        assertEquals(Arrays.asList("156.25000", "322.26563"), Fx.call(() -> texts("textField5392OUT", "0", "1")));

        // Clears only the OE bit of Si5392 output 0 behind the window's back; Read must then show
        // that combo at index 1, and the bit is set again after.
        clock.si5392.setOE_PDN(0, false, OE);
        fire("button5392Read");
        Fx.await("the re-read", () -> view.comboBox5392OUT0.getSelectionModel().getSelectedIndex() == 1, 10);
        clock.si5392.setOE_PDN(0, true, OE);
    }

    @Test
    @Order(3)
    void modeChangeAsksAndNoReverts() throws Exception {
        select("tabSi5391a");
        // Posted with runLater rather than Fx.call, so the test thread stays free to answer the
        // confirmation dialog the change raises.
        Platform.runLater(() -> view.comboBox5391aOUT3.getSelectionModel().select(0));
        answer(ButtonType.CANCEL);
        // Cancel must put the combo back to index 1 and leave chip output 4 without both bits set.
        Fx.await("the revert", () -> view.comboBox5391aOUT3.getSelectionModel().getSelectedIndex() == 1, 5);
        assertFalse(clock.si5391a.isOE_PDN(4, OE | PDN));

        // Choosing Unused (index 2) and confirming disables the text field; the re-read shows PDN
        // set, OE clear and mux 0 on chip output 4.
        Platform.runLater(() -> view.comboBox5391aOUT3.getSelectionModel().select(2));
        answer(ButtonType.OK);
        Fx.await("the write", () -> view.textField5391aOUT3.isDisabled(), 5);
        clock.si5391a.readSi5391();
        assertTrue(clock.si5391a.isOE_PDN(4, PDN));
        assertFalse(clock.si5391a.isOE_PDN(4, OE));
        assertEquals(0, clock.si5391a.getMux(4));
    }

    @Test
    @Order(4)
    void setWritesFrequenciesAndRereadsOrRefusesText() throws Exception {
        Fx.call(() -> {
            view.textField5391aOUT2.setText("200");
            return null;
        });
        fire("button5391aSet");
        Fx.await("the new frequency", () -> "200.00000".equals(view.textField5391aOUT2.getText()), 10);
        // OUT2 maps to chip output 3, hence getCLK(3).
        assertEquals(200.0, clock.si5391a.getCLK(3), 1e-9);

        Fx.call(() -> {
            view.textField5391aOUT2.setText("abc");
            return null;
        });
        fire("button5391aSet");
        // Text that is not a number raises an error dialog instead of a write; the re-read below
        // still shows the 200 MHz from the previous step.
        Fx.await("the input error", () -> dialog() != null, 10);
        assertTrue(Fx.call(() -> dialog().getContentText()).startsWith("Input error value!"));
        answer(ButtonType.OK);
        // The busy cursor must return to DEFAULT after the error is dismissed.
        Fx.await("the normal cursor", () -> view.stageClock.getScene().getCursor() == Cursor.DEFAULT, 10);
        clock.si5391a.readSi5391();
        assertEquals(200.0, clock.si5391a.getCLK(3), 1e-9);
    }

    @Test
    @Order(5)
    void defaultReloadsPowerUpConfiguration() throws Exception {
        // Default must undo tests 3 and 4: OUT2 back to 100 MHz and OUT3 back to Enabled.
        fire("button5391aDefault");
        Fx.await("the power-up plan", () -> "100.00000".equals(view.textField5391aOUT2.getText())
                && view.comboBox5391aOUT3.getSelectionModel().getSelectedIndex() == 1, 10);
        assertEquals("100.00000", Fx.call(() -> view.textField5391aOUT3.getText()));
    }

    @Test
    @Order(6)
    void importWritesRegisterMapAndBadFileFails() throws Exception {
        // Comment lines, the header and the delay line are mixed with two register writes, so
        // parsing must skip them and still succeed.
        File map = write("Si5392.txt", "# Si5392 register map\nAddress,Data\n# Delay 10 msec\n0x0250,0x04\n0x0112,0x00\n");
        assertTrue(clock.si5392.parseRegMapFile(map));
        // Called from the test thread, with the await below covering the window update.
        view.updateSi5392();
        Fx.await("the imported plan", () -> "93.75000".equals(view.textField5392OUT0.getText()), 10);
        assertEquals(1, (int) Fx.call(() -> view.comboBox5392OUT0.getSelectionModel().getSelectedIndex()));

        // A bad hex value, a file with only comments, and a missing file each make parseRegMapFile
        // return false; the re-read still shows the imported 93.75 MHz, so a failed parse leaves
        // the chip's plan in place.
        assertFalse(clock.si5392.parseRegMapFile(write("bad.txt", "Address,Data\n0x0250,0x05\n0x0112,zz\n")));
        assertFalse(clock.si5392.parseRegMapFile(write("empty.txt", "Address,Data\n# nothing\n")));
        assertFalse(clock.si5392.parseRegMapFile(tmp.resolve("missing.txt").toFile()));
        clock.si5392.readSi5392();
        assertEquals(93.75, clock.si5392.getCLK(0), 1e-9);
        // Like the other chip tests, ends with readFromNVM on the chip it changed.
        clock.si5392.readFromNVM();
    }

    @Test
    @Order(7)
    void cliSetReplansSi5391ThroughTheToolsCommandLine() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("cbpro"));
        // The project file is copied into the temp folder under a new name, and createEdits and
        // cliSetCLKs both work in that folder, so no shared file is changed.
        Path project = Files.copy(Paths.get("cbpro/project/Si5391.slabtimeproj"), dir.resolve("U93.slabtimeproj"));
        // The private plan builder is reached by reflection on the FX thread, after OUT2 is set to
        // 125, so the plan reflects that text.
        ArrayList<?> plan = Fx.call(() -> {
            view.textField5391aOUT2.setText("125");
            Method m = ClockView.class.getDeclaredMethod("getSi5391ClkPlan");
            m.setAccessible(true);
            return (ArrayList<?>) m.invoke(view);
        });
        clock.si5391a.createEdits(raw(plan), dir.toString());
        clock.si5391a.cliSetCLKs(project.toString(), dir.toString());
        // cliSetCLKs must leave RegistersExport.txt in the folder, and loading it must re-plan
        // only OUT2: other outputs and the 13.75 GHz Fvco stay the same.
        assertTrue(clock.si5391a.parseRegMapFile(dir.resolve("RegistersExport.txt").toFile()));
        view.updateSi5391(clock.si5391a);
        Fx.await("the re-planned Si5391", () -> "125.00000".equals(view.textField5391aOUT2.getText()), 10);
        assertEquals(Arrays.asList("N/A", "156.25000", "322.26563", "25.00000"),
                Fx.call(() -> texts("textField5391aOUT", "0A", "0", "4", "5")));
        assertEquals("13.75000 GHz", Fx.call(() -> text("label5391aFvco")));
        clock.si5391a.readFromNVM();
    }

    @Test
    @Order(8)
    void si5332OutputsFrequenciesAndInputPins() throws Exception {
        select("tabSi5332");
        Fx.await("Si5332", () -> "2500.000 MHz".equals(text("label5332Fvco")), 10);
        // Index 1 is Disabled; the write happens only after the dialog is confirmed.
        Platform.runLater(() -> view.comboBox5332OUT0.getSelectionModel().select(1));
        answer(ButtonType.OK);
        Fx.await("OUT0 off", () -> !clock.si5332.isOutEnabled(0), 5);
        // Selecting index 0 again inside Fx.call re-enables OUT0 with no dialog answered, and the
        // check follows at once.
        Fx.call(() -> {
            view.comboBox5332OUT0.getSelectionModel().select(0);
            return null;
        });
        assertTrue(clock.si5332.isOutEnabled(0));

        Fx.call(() -> {
            view.textField5332OUT1.setText("125");
            view.button5332Set.fire();
            return null;
        });
        Fx.await("the new frequency", () -> "125.00000".equals(view.textField5332OUT1.getText()), 10);

        // The OEB check box is private, so it is reached through Fx.field.
        CheckBox oeb = (CheckBox) Fx.field(view, "checkBoxOEB");
        Fx.call(() -> {
            oeb.fire();
            return null;
        });
        // Each click toggles the bits under mask 0x30 of the word read at 0x14: first 0x10, then
        // back to 0.
        assertEquals(0x10, clock.maxReadAccess(0x14) & 0x30);
        Fx.call(() -> {
            oeb.fire();
            return null;
        });
        assertEquals(0, clock.maxReadAccess(0x14) & 0x30);
    }

    @Test
    @Order(9)
    void si5518DefaultImportSoftResetAndFailures() throws Exception {
        // The Si5518 tab field is private, so it is fetched by name and selected through its own
        // TabPane.
        Fx.call(() -> {
            ((Tab) Fx.field(view, "tabSi5518")).getTabPane().getSelectionModel().select((Tab) Fx.field(view, "tabSi5518"));
            return null;
        });
        assertFalse(Fx.call(() -> view.button5518Import.isDisabled()));
        fire("button5518Default");
        // Default loads the NVM plan, shown as 153.6 MHz on OUT3 and 11.0592 GHz Fvco, with the
        // title switched to "Default Frequency (MHz)".
        Fx.await("the NVM plan", () -> "153.60000".equals(view.label5518OUT3.getText()), 5);
        assertEquals("11.05920 GHz", Fx.call(() -> text("label5518Fvco")));
        assertEquals("Default Frequency (MHz)", Fx.call(() -> view.labelFreqTitle.getText()));

        // Builds a report with Fvco 10 GHz and 18 output lines, all Unused except OUT3 at 100 MHz,
        // LVDS.
        StringBuilder report = new StringBuilder("Design Report\nFvco = 10 GHz\nOutputs\n");
        for (int i = 0; i < 18; i++) {
            report.append(i == 3 ? "  OUT3: 100 MHz\nEnabled, LVDS\n" : "  OUT" + i + ": Unused\n");
        }
        String rep = write("design_report.txt", report.toString()).getPath();
        String fw = write("prod_fw.boot.bin", "fw").getPath();
        String cfg = write("user_config.boot.bin", "cf").getPath();
        // compareAndSet(false, …) only ever moves the flag from false to true, so one progress
        // update off the FX thread keeps it true for the assertion.
        AtomicBoolean offFx = new AtomicBoolean();
        ProgressBar bar = importSi5518(fw, cfg, rep);
        Fx.call(() -> {
            bar.progressProperty().addListener((o, a, b) -> offFx.compareAndSet(false, !Platform.isFxApplicationThread()));
            ((Button) node("#buttonConfigure")).fire();
            return null;
        });
        answer(ButtonType.OK);
        // Done when OUT3 shows 100 MHz, the import window has closed (node finds no Configure
        // button) and the bar has reached 1.
        Fx.await("the imported plan", () -> "100.00000".equals(view.label5518OUT3.getText())
                && node("#buttonConfigure") == null && bar.getProgress() == 1, 20);
        assertFalse(offFx.get(), "progress set off the FX thread");
        assertEquals("10.00000 GHz", Fx.call(() -> text("label5518Fvco")));
        assertEquals("Frequency (MHz)", Fx.call(() -> view.labelFreqTitle.getText()));

        fire("button5518Default");
        Fx.await("the NVM plan again", () -> "153.60000".equals(view.label5518OUT3.getText()), 5);
        // Soft reset brings back the imported 100 MHz plan after Default showed the NVM one.
        fire("button5518SoftRst");
        Fx.await("the saved RAM plan", () -> "100.00000".equals(view.label5518OUT3.getText()), 5);

        clock.spiClkMasterService.masterWrite32(0x190, 1); // SPI core word +0x10: the stand-in's reference unlocks
        // The finally block writes 0 back to the same word even if an assertion fails, so the
        // failure condition ends with this block.
        try {
            // An empty report path together with the condition above must make the configure
            // thread fail with the exception dialog and leave hostLoadSuc false.
            importSi5518(fw, cfg, "");
            Fx.call(() -> {
                ((Button) node("#buttonConfigure")).fire();
                return null;
            });
            Fx.await("the failure", () -> dialog() != null, 20);
            assertEquals("Configuration thread encountered exception!", Fx.call(() -> dialog().getContentText()));
            answer(ButtonType.OK);
            Fx.call(() -> {
                ((Button) node("#buttonClose")).fire();
                return null;
            });
            assertFalse(clock.si5518.hostLoadSuc);
        } finally {
            clock.spiClkMasterService.masterWrite32(0x190, 0);
        }

        // "1x0" is not a number, so importing this report returns false; it also shows a dialog,
        // which answer closes.
        assertFalse(clock.si5518.importSi5518Report(write("bad_report.txt",
                "Fvco = 10 GHz\nOutputs\n  OUT0: 1x0 MHz\nEnabled, LVDS\n").getPath()));
        answer(ButtonType.OK);
    }

    /** Opens the Si5518 import window and fills in its three files. */
    private static ProgressBar importSi5518(String fw, String cfg, String report) throws Exception {
        // Posted with runLater, and the test then polls for the Configure button, which appears
        // only once the import window shows.
        Platform.runLater(() -> view.button5518Import.fire());
        Fx.await("the import window", () -> node("#buttonConfigure") != null, 5);
        return Fx.call(() -> {
            ((TextField) node("#textFieldFileNameFw")).setText(fw);
            ((TextField) node("#textFieldFileNameConfig")).setText(cfg);
            ((TextField) node("#textFieldFileNameReport")).setText(report);
            // Returned so the caller can watch the bar's progress.
            return (ProgressBar) node("#progressBarConfigure");
        });
    }

    @Test
    @Order(10)
    void refreshAndEmptyModeSelectionsLeaveOpenPowerWindowPolling() throws Exception {
        // A Power window set polling via keepGoing; each check below asserts the clock window's
        // actions leave it true.
        Power power = Fx.call(() -> new Power(bts, false, true));
        power.keepGoing = true;
        select("tabSi5391a");
        // Clears OE on chip output 1 (combo OUT0), so the refresh must move that combo to index 1.
        clock.si5391a.setOE_PDN(1, false, OE);
        bts.power = power;
        try {
            view.updateSi5391(clock.si5391a);
            Fx.await("the refreshed combo", () -> view.comboBox5391aOUT0.getSelectionModel().getSelectedIndex() == 1, 5);
            assertTrue(power.keepGoing);
            // A refresh that changes a selection must not ask, so no dialog may be open.
            assertNull(Fx.call(ClockWindowTest::dialog));
            // Clearing the selection leaves each combo with no item, and polling must still be on
            // afterwards.
            for (ComboBox<?> combo : Arrays.asList(view.comboBox5391aOUT0, view.comboBox5392OUT0, view.comboBox5395OUT0)) {
                Fx.call(() -> {
                    combo.getSelectionModel().clearSelection();
                    return null;
                });
                assertTrue(power.keepGoing, combo.getId());
            }
        } finally {
            bts.power = null;
            Fx.call(() -> { power.powerView.stagePower.close(); return null; });
            clock.si5391a.setOE_PDN(1, true, OE);
        }
    }

    @Test
    @Order(11)
    void si539xDividersRoundTripAndSixMultiSynthsWriteNothing() throws Exception {
        // Twelve outputs; zeros set outputs 0 and 5 to 11 to 0 and leave outputs 1 to 4 to
        // round-trip at a 14000 MHz Fvco.
        ArrayList<Double> f = new ArrayList<>(Arrays.asList(
                0.0, 312.5, 50.0, 161.1328125, 10.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        clock.si5395.setCLKs(f);
        clock.si5395.readSi5395();
        assertEquals(14000.0, clock.si5395.getFvco(), 1e-6);
        for (int i = 1; i < 5; i++) {
            assertEquals(f.get(i), clock.si5395.getCLK(i), 1e-6, "output " + i);
        }
        // Six different non-zero frequencies are refused as a whole: output 1 still reads 312.5
        // from the plan above.
        clock.si5395.setCLKs(new ArrayList<>(Arrays.asList(
                101.0, 103.0, 107.0, 109.0, 113.0, 127.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)));
        clock.si5395.readSi5395();
        assertEquals(312.5, clock.si5395.getCLK(1), 1e-6);
        clock.si5395.readFromNVM();
    }

    @Test
    @Order(12)
    void si5332DividersRoundTripAndNoFreeDividerWritesNothing() throws Exception {
        clock.si5332.readSi5332();
        // Output 2 is the only one with its skip flag set, so its frequency must be the same after
        // setCLKs2.
        double kept = clock.si5332.getCLK(2);
        ArrayList<Double> f = new ArrayList<>(Arrays.asList(200.0, 33.333333333, 50.0, 0.0, 125.0, 62.5, 10.0, 0.0));
        for (int i = 0; i < 8; i++) {
            clock.si5332.setSkipFlag(i, i == 2);
        }
        clock.si5332.setCLKs2(f);
        clock.si5332.readSi5332();
        assertEquals(2500.0, clock.si5332.getFvco(), 1e-6);
        assertEquals(kept, clock.si5332.getCLK(2), 1e-9);
        for (int i : new int[]{0, 1, 4, 5, 6}) {
            assertEquals(f.get(i), clock.si5332.getCLK(i), 1e-6, "output " + i);
        }
        // After these two changes the write is refused as a whole: output 4 still reads 125 and
        // output 1 its earlier 33.333333333.
        f.set(4, 133.333333333);
        f.set(5, 66.666666667);
        clock.si5332.setCLKs2(f);
        clock.si5332.readSi5332();
        assertEquals(125.0, clock.si5332.getCLK(4), 1e-6);
        assertEquals(33.333333333, clock.si5332.getCLK(1), 1e-6);
    }

    @Test
    @Order(13)
    void modeBitsChangeOnlyTheirMask() throws Exception {
        Si5391 u35 = clock.si5391b;
        u35.readSi5391();
        // Each call sets one mask on one output; reading back both bits set on outputs 0 and 2
        // shows the other bit kept its value.
        u35.setOE_PDN(0, true, PDN);
        u35.setOE_PDN(2, true, OE);
        u35.setMux(11, 3);
        u35.readSi5391();
        assertTrue(u35.isOE_PDN(0, PDN) && u35.isOE_PDN(0, OE));
        assertTrue(u35.isOE_PDN(2, PDN) && u35.isOE_PDN(2, OE));
        assertEquals(3, u35.getMux(11));
        u35.readFromNVM();
    }

    @Test
    @Order(14)
    void minimizeDragAndCloseReleaseTheServices() throws Exception {
        Stage stage = view.stageClock;
        double x = Fx.call(stage::getX);
        Fx.call(() -> {
            // The press at x+50 and the drag to x+90 move the stage by the 40 between their screen
            // X values.
            Event.fireEvent(view.paneTitle, mouse(MouseEvent.MOUSE_PRESSED, x + 50, 50));
            Event.fireEvent(view.paneTitle, mouse(MouseEvent.MOUSE_DRAGGED, x + 90, 50));
            return null;
        });
        assertEquals(x + 40, Fx.call(stage::getX), 1e-6);
        Fx.call(() -> {
            view.buttonMini.fire();
            // Close must hide the stage, null both master services and disconnect the client.
            view.buttonClose.fire();
            return null;
        });
        assertFalse(Fx.call(stage::isShowing));
        assertNull(clock.sysMasterService);
        assertNull(clock.i2cClkMasterService);
        assertFalse(bts.clientApp.isConnected());
    }

    @Test
    @Order(15)
    void clockButtonOpensWindowAndCloseEnablesIt() throws Exception {
        BtsApp.appType = BtsApp.AppType.BTS;
        BTS main = Fx.startBts();
        try {
            Fx.await("the main window", () -> main.btsView != null
                    && "Detected bts_config.sof on FPGA.".equals(main.btsView.textAreaMain.getText()), 30);
            Fx.call(() -> {
                main.btsView.buttonClock.fire();
                return null;
            });
            Fx.await("the clock window", () -> main.clock.clockView != null
                    && "Connected to the target".equals(main.clock.clockView.textAreaMessage.getText()), 10);
            // While the clock window is open its button stays disabled, but the Power button stays
            // enabled.
            assertTrue(Fx.call(() -> main.btsView.buttonClock.isDisabled()));
            assertFalse(Fx.call(() -> main.btsView.buttonPower.isDisabled()));
            assertTrue(Fx.call(() -> "13.75000 GHz".equals(((Label) Fx.field(main.clock.clockView, "label5391aFvco")).getText())));
            Fx.call(() -> {
                main.clock.clockView.buttonClose.fire();
                return null;
            });
            assertFalse(Fx.call(() -> main.btsView.buttonClock.isDisabled()));
            assertFalse(main.clockOpen);

            // An init that fails under the I2C lock releases it, and close after it returns.
            Power power = Fx.call(() -> new Power(main, false, true));
            // With the I2C service closed first, init on this new Clock fails; the Power window
            // must keep polling.
            power.keepGoing = true;
            main.power = power;
            main.i2cClkMasterService.closeService();
            Clock failed = new Clock(main, false);
            failed.clockView = main.clock.clockView;
            try {
                Fx.call(() -> {
                    failed.init();
                    return null;
                });
                assertTrue(power.keepGoing);
                // close runs on a daemon thread and gets 5000 ms to finish, so a close that never
                // returns fails the assertion instead of blocking the run.
                Thread closing = new Thread(failed::close);
                closing.setDaemon(true);
                closing.start();
                closing.join(5000);
                assertFalse(closing.isAlive(), "close after a failed init");
            } finally {
                main.power = null;
                Fx.call(() -> { power.powerView.stagePower.close(); return null; });
            }
        } finally {
            Fx.stopBts(main);
        }
    }

    /**
     * Local coordinates are 0 and the primary button is down; only screen X and Y vary, and the
     * drag test expects the stage to move by their difference.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double sx, double sy) {
        return new MouseEvent(type, 0, 0, sx, sy, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /** The plan list typed as createEdits takes it (its element type is package-private). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ArrayList raw(ArrayList<?> list) {
        return list;
    }

    /**
     * Files.writeString creates or truncates the file, so writing the same name again replaces its
     * text.
     */
    private static File write(String name, String text) throws Exception {
        return Files.writeString(tmp.resolve(name), text).toFile();
    }

    /**
     * The tab is fetched by field name and selected through its own TabPane on the FX thread.
     */
    private static void select(String tab) throws Exception {
        Fx.call(() -> {
            Tab t = (Tab) Fx.field(view, tab);
            t.getTabPane().getSelectionModel().select(t);
            return null;
        });
    }

    private static void fire(String button) throws Exception {
        Fx.call(() -> {
            ((Button) Fx.field(view, button)).fire();
            return null;
        });
    }

    /** Label text; on the FX thread. */
    private static String text(String label) throws Exception {
        return ((Label) Fx.field(view, label)).getText();
    }

    /**
     * String.valueOf turns a combo with no value into "null" instead of throwing.
     */
    private static ArrayList<String> modes(String prefix, String... outs) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (String o : outs) {
            list.add(String.valueOf(((ComboBox<?>) Fx.field(view, prefix + o)).getValue()));
        }
        return list;
    }

    private static ArrayList<String> texts(String prefix, String... outs) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (String o : outs) {
            list.add(((TextField) Fx.field(view, prefix + o)).getText());
        }
        return list;
    }

    /** A node of a showing window other than the clock window, looked up by CSS selector. */
    private static javafx.scene.Node node(String selector) {
        // Loops over a copy of the window list, so a window opening or closing meanwhile does not
        // disturb it; skipping the clock stage makes selectors such as #buttonClose hit the import
        // window, and null means no such window is showing.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w != view.stageClock && w.getScene().lookup(selector) != null) {
                return w.getScene().lookup(selector);
            }
        }
        return null;
    }

    /**
     * Returns the first showing window whose scene root is a DialogPane, or null, which the waits
     * use as "no dialog yet".
     */
    private static DialogPane dialog() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    private static void answer(ButtonType button) throws Exception {
        // Waits for a dialog first, so this can follow a runLater that only later opens one.
        Fx.await("a dialog", () -> dialog() != null, 10);
        Fx.call(() -> {
            ((Button) dialog().lookupButton(button)).fire();
            return null;
        });
    }
}
