/*
 * Exercises one running BTS through its main window in a fixed test order: the GPIO LEDs on the
 * config design, then transceiver designs with Start, Insert, Clear, per-port state, the Detail,
 * Data Rate and PMA windows, and how bit counts, error rates, lock, sync and data rate are summed
 * from per-channel registers. The static bts and v are shared, so each test inherits the design,
 * run state and register values the previous one left. UI work runs on the FX thread through
 * Fx.call, waitFor polls the labels until they match, and tcl seeds or SlaveService reads device
 * registers over the BTS connection.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.quabelia.bts.SysConService.DeviceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Main-window jobs J5-J9 and J22 on one running BTS: GPIO on the CONFIG design, then the
 * transceiver designs loaded as the stand-in's programmed image (restart per design), and the
 * LED mapping, bit-error-rate, data-rate and lock/sync rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {

    /**
     * restartWith writes the absolute path of the design to report into this file before calling
     * restart. With the file absent, startup ends on the bts_config.sof detection that startBts
     * waits for.
     */
    private static final Path FPGA_STATE = Paths.get("state/device_2.txt");
    /**
     * Path of the pattern checker of channel %d. Offsets 12 and 16 hold the low and high halves of
     * its bit count and offset 20 its error count (see counters). Offset 0 is seeded with 0 or 0x1
     * to take a channel out of the sums or out of sync, and 0x3 puts it back.
     */
    private static final String CHK = "ftile_xcvr_test_%d|xcvr_test_system_0|data_pattern_checker_0";
    /**
     * Set once in startBts and shared by every test, so the order annotations decide which design
     * and run state each test starts from.
     */
    private static BTS bts;
    private static BtsView v;

    @BeforeAll
    static void startBts() throws Exception {
        // Removed before startup so no design left over from an earlier run is read.
        Files.deleteIfExists(FPGA_STATE);
        bts = Fx.startBts();
        // The view is created after initialize returns, so the condition checks both that it
        // exists and that its main text names the detected config design.
        waitFor(() -> bts.btsView != null && "Detected bts_config.sof on FPGA.".equals(bts.btsView.textAreaMain.getText()));
        v = bts.btsView;
        bts.warningEnabled = false;
    }

    @AfterAll
    static void stopBts() throws Exception {
        // Cleared again so the next BTS startup does not read the last design switched to here.
        Files.deleteIfExists(FPGA_STATE);
        if (bts != null) {
            Fx.call(() -> {
                // Hiding a window removes it from Window.getWindows(), so the loop walks a copy to
                // avoid changing the list it iterates.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    w.hide();
                }
                return null;
            });
        }
        Fx.stopBts(bts);
    }

    // ---- J5, J22 on the CONFIG design ------------------------------------------------------

    @Test
    @Order(1)
    void gpioLedsShowRegistersAndClicksWriteThem() throws Exception {
        // Three PIO slaves on the config design: the LED register, the module LED register and the
        // status register that drives the three QSFP lights.
        SlaveService led = slave("altera_avalon_pio.s1", "pio_led");
        SlaveService mod = slave("altera_avalon_pio.s1", "module_led");
        SlaveService status = slave("altera_avalon_pio.s1", "pio_status");
        try {
            // LEDs 0 to 9 read left to right, 1 where the image is green. This is the pattern on
            // startup before any click.
            waitFor(() -> lit().equals("1010010010"));
            Fx.call(() -> {
                // Each click handler is called directly with a null event. The registers are
                // checked right after, because the write happens inside the handler, while the
                // images only change on a later GPIO tick, hence the waitFor that follows.
                v.imageViewLed1OnMouseClicked(null);
                v.imageViewLed4OnMouseClicked(null);
                return null;
            });
            assertEquals(0x7, led.slaveRead32(0));
            assertEquals(0x13, mod.slaveRead32(0));
            waitFor(() -> lit().equals("1110110010"));
            Fx.call(() -> {
                v.buttonLedAllOnAction(null);
                return null;
            });
            // Led All writes the bitwise complement of both registers, 0x7 becoming ~0x7, and the
            // LED pattern turns into the exact complement of the previous one.
            assertEquals(~0x7, led.slaveRead32(0));
            assertEquals(~0x13, mod.slaveRead32(0));
            waitFor(() -> lit().equals("0001001101"));
            // The QSFP lights come from the status register. Writing 0x5 to it is expected to flip
            // all three lights.
            assertEquals("green gray green", Fx.call(MainWindowJobsTest::qsfpLights));
            status.slaveWrite32(0, 0x5);
            waitFor(() -> qsfpLights().equals("gray green gray"));
        } finally {
            // Closed in finally so a failed assertion still frees the three services.
            led.closeService();
            mod.closeService();
            status.closeService();
        }
    }

    @Test
    @Order(1)
    void gpioTicksSetTheLedImagesOnTheFxThread() throws Exception {
        // The listener runs on whatever thread sets the image while the test thread reads the
        // list, so a copy-on-write list is used.
        List<Boolean> onFx = new CopyOnWriteArrayList<>();
        ChangeListener<Object> l = (o, a, b) -> onFx.add(Platform.isFxApplicationThread());
        Fx.call(() -> {
            v.imageViewLed0.imageProperty().addListener(l);
            v.imageViewQSFP0.imageProperty().addListener(l);
            return null;
        });
        // Four changes across the two images span more than one GPIO tick, so every recorded
        // thread has to be the FX thread.
        waitFor(() -> onFx.size() >= 4);
        Fx.call(() -> {
            v.imageViewLed0.imageProperty().removeListener(l);
            v.imageViewQSFP0.imageProperty().removeListener(l);
            return null;
        });
        assertFalse(onFx.contains(false), "LED images set off the FX thread");
    }

    @Test
    @Order(1)
    void qsfpInfoCloseStopsItsPolling() throws Exception {
        // init must succeed before close is tried. exec is the private executor QsfpInfo polls on,
        // and it must finish within 2 s of close.
        QsfpInfo q = new QsfpInfo(bts);
        assertTrue(q.init());
        ScheduledThreadPoolExecutor exec = Fx.field(q, "exec");
        q.close();
        assertTrue(exec.awaitTermination(2, TimeUnit.SECONDS), "polling thread still running after close");
    }

    @Test
    @Order(2)
    void boardPictureHighlightsTheTestedPartAndNamesItOnHover() throws Exception {
        // On the config design the board picture highlights the two LED buttons, and hovering over
        // the first highlight shows the upper LED note.
        assertEquals(List.of(v.buttonLED, v.buttonModLED), bts.pictureButtons);
        assertEquals("GPIO LED (Upper)", hover(0));

        // After switching to QSFPDDN the highlight follows the selected port: QSFPDD0 for port 0,
        // QSFPDD1 for port 1.
        restartWith("bts_qsfpddn.sof");
        assertEquals(List.of(v.buttonQSFPDD0), bts.pictureButtons);
        fire(v.radioButtonPort1);
        assertEquals(List.of(v.buttonQSFPDD1), bts.pictureButtons);
        assertEquals("QSFPDD1", hover(0));
        fire(v.radioButtonPort0);
        assertEquals(List.of(v.buttonQSFPDD0), bts.pictureButtons);
    }

    // ---- J6-J9 and the XCVR rules on QSFPDDN ---------------------------------------------------

    @Test
    @Order(3)
    void berTestRunsCountsInsertsClearsAndStopsPerPort() throws Exception {
        // Runs on the QSFPDDN design left by the previous test, with port 0 selected last.
        assertEquals("QSFPDD NRZ", Fx.call(v.tabXCVR::getText));
        assertEquals("QSFPDD0 x8 QSFPDD1 x8", Fx.call(() -> v.radioButtonPort0.getText() + " " + v.radioButtonPort1.getText()));
        fire(v.buttonXcvrStart);
        // Eight channels at 10,000,000,000 bits each give the 80000000000 shown. All channels
        // locked and synced also bring both ratio labels to 100%.
        waitFor(() -> shows("Bits : 80000000000", "Detected Errors : 0", "Bit Error Rate : 0",
                "Data Rate : 25.78125 Gbps", "PLL Lock : All Locked", "Pattern Sync : All Synced")
                && v.labelXcvrTxRatio.getText().equals("100%") && v.labelXcvrRxRatio.getText().equals("100%"));
        // Two presses give 16 inserted errors, eight per press. Clear then brings the count back
        // to 0.
        fire(v.buttonXcvrInsert);
        fire(v.buttonXcvrInsert);
        waitFor(() -> shows("Inserted Errors : 16"));
        fire(v.buttonXcvrClear);
        waitFor(() -> shows("Inserted Errors : 0"));

        // gen8 belongs to channel 8, the first channel of port 1, and gen0 to channel 0 of port 0.
        // Offset 4 holds the data type and offset 0 the run state.
        SlaveService gen8 = slave("data_pattern_generator.csr_slave", "ftile_xcvr_test_8|xcvr_test_system_0|data_pattern_generator_0");
        SlaveService gen0 = slave("data_pattern_generator.csr_slave", "ftile_xcvr_test_0|xcvr_test_system_0|data_pattern_generator_0");
        try {
            fire(v.radioButtonPort1);
            // Run state is kept per port: port 1 shows as stopped while port 0 keeps running.
            assertFalse(Fx.call(v.buttonXcvrStart::isSelected));
            Fx.call(() -> {
                // With port 1 selected, data type index 5 is written as 0x20 only to port 1's
                // generator. Port 0's generator keeps 0x8 from its index 3.
                v.comboBoxXcvrDataType.getSelectionModel().select(5);
                return null;
            });
            assertEquals(0x20, gen8.slaveRead32(4));
            assertEquals(0x8, gen0.slaveRead32(4));
            fire(v.radioButtonPort0);
            // Going back to port 0 restores its own data-type index and its started toggle.
            assertEquals(3, (int) Fx.call(v.comboBoxXcvrDataType.getSelectionModel()::getSelectedIndex));
            assertTrue(Fx.call(v.buttonXcvrStart::isSelected));
            // The toggle now stops port 0. Its generator's offset 0 reads 0 right away, and the
            // labels fall to 0 Mbps and 0% on a later refresh.
            fire(v.buttonXcvrStart);
            assertEquals(0, gen0.slaveRead32(0));
            waitFor(() -> shows("Data Rate : 0 Mbps") && v.labelXcvrTxRatio.getText().equals("0%"));
        } finally {
            gen8.closeService();
            gen0.closeService();
        }
    }

    @Test
    @Order(4)
    void detailWindowShowsChannelsAndRefreshes() throws Exception {
        // The previous test ended with the test stopped, so it is started again before opening the
        // detail window.
        fire(v.buttonXcvrStart);
        fire(v.buttonXcvrDetail);
        Stage detail = window("PLL and Pattern Status");
        TableView<?> table = (TableView<?>) detail.getScene().getRoot().lookup(".table-view");
        // Row 0 of the detail table yields Channel, PllLock, PtnSync, Errors and ErrorsRate. Its
        // beans have no Type or Freq getter, so row() skips those.
        assertEquals("0 Locked Synced 0 0", Fx.call(() -> row(table, 0)));
        // Channel 5's conduit control is seeded so it shows Not Locked, and checker 3 gets 1000
        // errors. Over its 10,000,000,000 bits that is 1000 / 1e10 = 1E-7 in row 3.
        tcl("seed {ftile_xcvr_test_5|xcvr_conduit_ctrl_0} 4 0x226; seed {" + String.format(CHK, 3) + "} 20 1000");
        waitFor(() -> row(table, 5).equals("5 Not Locked Synced 0 0") && row(table, 3).equals("3 Locked Synced 1000 1E-7"));
        Fx.call(() -> {
            // hide() alone does not fire WINDOW_CLOSE_REQUEST, so the event is fired first to run
            // the window's close handling, then the window is hidden.
            detail.fireEvent(new WindowEvent(detail, WindowEvent.WINDOW_CLOSE_REQUEST));
            detail.hide();
            return null;
        });
        // Puts channel 5's lock value and checker 3's error count back to what the later tests
        // expect.
        tcl("seed {ftile_xcvr_test_5|xcvr_conduit_ctrl_0} 4 0x227; seed {" + String.format(CHK, 3) + "} 20 0");
    }

    @Test
    @Order(5)
    void dataRateWindowListsEachChannelsRate() throws Exception {
        fire(v.buttonDataRate);
        // The Data Rate button stays disabled while its window is open and is enabled again once
        // the window is hidden.
        assertTrue(Fx.call(v.buttonDataRate::isDisabled));
        Stage rates = window("Data Rate");
        TableView<?> table = (TableView<?>) rates.getScene().getRoot().lookup(".table-view");
        List<Boolean> onFx = new CopyOnWriteArrayList<>();
        Fx.call(() -> {
            // Each refresh replaces the table's items, so the listener records the thread of every
            // replacement.
            table.itemsProperty().addListener((o, a, b) -> onFx.add(Platform.isFxApplicationThread()));
            return null;
        });
        // Row 7 yields Channel, Type and Freq. At least two replacements must be seen before the
        // window is closed.
        waitFor(() -> row(table, 7).equals("7 F-Tile FGT 25.78125 Gbps") && onFx.size() >= 2);
        Fx.call(() -> {
            rates.hide();
            return null;
        });
        assertFalse(Fx.call(v.buttonDataRate::isDisabled));
        assertFalse(onFx.contains(false), "rows set off the FX thread");
    }

    @Test
    @Order(6)
    void pmaDialogShowsRegistersAndAppliesEdits() throws Exception {
        fire(v.buttonXcvrPma);
        Stage pma = window("PMA Setting");
        // The controls are looked up only once and read again after the dialog is reopened at 344.
        // This holds only while reopening shows the same stage and controls.
        List<Spinner<Integer>> spinners = nodes(pma, ".spinner");
        List<CheckBox> loopbacks = nodes(pma, ".check-box");
        Button apply = (Button) pma.getScene().lookup("#btnApply");
        assertEquals(List.of(19, 11, 0, 0), Fx.call(() -> List.of(spinners.get(0).getValue(), spinners.get(1).getValue(),
                spinners.get(2).getValue(), spinners.get(3).getValue())));
        assertFalse(Fx.call(loopbacks.get(1)::isSelected));
        // Apply stays disabled until a value differs from what was read from the registers, and
        // becomes enabled after the edits below.
        assertTrue(Fx.call(apply::isDisabled));
        Fx.call(() -> {
            spinners.get(0).getValueFactory().setValue(25);
            loopbacks.get(1).setSelected(true);
            return null;
        });
        assertFalse(Fx.call(apply::isDisabled));
        fire(apply);
        Fx.call(() -> {
            pma.hide();
            return null;
        });

        // After Apply and a reopen, the edited value and loopback are read back, and channel 0's
        // loopback is still off.
        fire(v.buttonXcvrPma);
        assertEquals(25, (int) Fx.call(spinners.get(0)::getValue));
        assertTrue(Fx.call(loopbacks.get(1)::isSelected));
        assertFalse(Fx.call(loopbacks.get(0)::isSelected));
        SlaveService phy = slave("direct_phy.slave", "ftile_xcvr_test_0|directphy_f_0");
        try {
            // Lanes are 0x8000 apart and channel 0 sits on lane 3, so the register is 0x47830 +
            // 0x18000 = 0x5F830. Bits 10-15 hold the spinner value 25.
            assertEquals(25, (phy.slaveRead32(0x47830 + 3 * 0x8000) >> 10) & 0x3F, "channel 0 is lane 3");
            // Channel 1 sits on lane 2, so its loopback is bit 1 of 0x4781C + 0x10000 = 0x5781C.
            assertEquals(0x2, phy.slaveRead32(0x4781C + 2 * 0x8000) & 0x2, "channel 1 is lane 2");
        } finally {
            phy.closeService();
        }
        Fx.call(() -> {
            pma.hide();
            return null;
        });
    }

    @Test
    @Order(7)
    void bitErrorRateIsTheMeanOfLockedChannelsAndOneBadChannelTurnsItRed() throws Exception {
        // Channel 0 gets 1,000,000 bits and 3 errors while seven channels keep 1e10 bits. Bits are
        // 7e10 + 1e6 = 70001000000, and the rate is (3/1e6 + 0 × 7) / 8 = 3.75E-7, still shown in
        // the dark text color.
        tcl(counters(0, 1000000, 3));
        waitFor(() -> shows("Bit Error Rate : 3.75E-7", "Detected Errors : 3", "Bits : 70001000000"));
        assertEquals(Color.web("#333333"), Fx.call(v.labelXcvrBitErrorRate::getTextFill));
        // Channel 1 adds 20 errors in 1,000,000 bits, so the rate is (3e-6 + 2e-5) / 8 = 2.875e-6,
        // shown in red, and detected errors total 23.
        tcl(counters(1, 1000000, 20));
        waitFor(() -> shows("Bit Error Rate : 0.000002875", "Detected Errors : 23", "Bits : 60002000000"));
        assertEquals(Color.RED, Fx.call(v.labelXcvrBitErrorRate::getTextFill));
        // With channel 2's checker state at 0 its 1e10 bits drop out and the mean is taken over
        // seven channels: 2.3e-5 / 7 ≈ 3.285714286e-6.
        tcl("seed {" + String.format(CHK, 2) + "} 0 0");
        waitFor(() -> shows("Bit Error Rate : 0.000003285714286", "Bits : 50002000000"));
        // Puts channel 2 back and gives channels 0 and 1 1e10 bits and no errors, so the totals
        // return to the clean 80000000000.
        tcl("seed {" + String.format(CHK, 2) + "} 0 0x3; " + counters(0, 10_000_000_000L, 0) + "; " + counters(1, 10_000_000_000L, 0));
        waitFor(() -> shows("Bit Error Rate : 0", "Detected Errors : 0", "Bits : 80000000000"));
    }

    @Test
    @Order(8)
    void lockAndSyncSummariesCountChannels() throws Exception {
        // One unlocked channel (4) and one unsynced channel (6) give the partial summaries. The RX
        // ratio of 87% matches 7 of 8 channels, 87.5% shown without its fraction.
        tcl("seed {ftile_xcvr_test_4|xcvr_conduit_ctrl_0} 4 0x226; seed {" + String.format(CHK, 6) + "} 0 0x1");
        waitFor(() -> shows("PLL Lock : Partially Locked", "Pattern Sync : Partially Synced")
                && v.labelXcvrRxRatio.getText().equals("87%"));
        // Every channel unlocked and unsynced leaves nothing to sum, so bits and error rate both
        // read 0 and the RX ratio 0%.
        tcl("for {set i 0} {$i < 8} {incr i} {seed ftile_xcvr_test_$i|xcvr_conduit_ctrl_0 4 0; "
                + "seed ftile_xcvr_test_$i|xcvr_test_system_0|data_pattern_checker_0 0 0x1}");
        waitFor(() -> shows("PLL Lock : Not Locked", "Pattern Sync : Not Synced", "Bits : 0", "Bit Error Rate : 0")
                && v.labelXcvrRxRatio.getText().equals("0%"));
        // Restores lock and sync on all eight channels for the next test.
        tcl("for {set i 0} {$i < 8} {incr i} {seed ftile_xcvr_test_$i|xcvr_conduit_ctrl_0 4 0x227; "
                + "seed ftile_xcvr_test_$i|xcvr_test_system_0|data_pattern_checker_0 0 0x3}");
        waitFor(() -> shows("PLL Lock : All Locked", "Pattern Sync : All Synced"));
    }

    @Test
    @Order(9)
    void dataRateIsTheMeanCountTimesBitWidth() throws Exception {
        // Counts of 10000 on seven channels and 18000 on channel 7 become 640 and 1152 in
        // freqArray. The label is their mean: (7 × 640 + 1152) / 8 = 704 Mbps.
        tcl("for {set i 0} {$i < 8} {incr i} {seed ftile_xcvr_test_$i|freq_counter_0 0 10000}; "
                + "seed ftile_xcvr_test_7|freq_counter_0 0 18000");
        waitFor(() -> shows("Data Rate : 704.00 Mbps"));
        assertEquals(1152f, bts.qsfpddn0.freqArray[7]);
        assertEquals(640f, bts.qsfpddn0.freqArray[0]);
    }

    // ---- the other three transceiver designs --------------------------------------------------

    @Test
    @Order(10)
    void eachTransceiverDesignRunsWithItsLabelsAndWidth() throws Exception {
        // Each row gives the image, tab text, port 0 label, expected bits, expected rate and
        // highlighted button. FMC has 16 channels, so its bits are 16 × 1e10.
        Object[][] designs = {
            {"bts_fmc.sof", "FMC+ NRZ", "FMC+ x16", "Bits : 160000000000", "Data Rate : 25.78125 Gbps", v.buttonFMC},
            {"bts_qsfpddp.sof", "QSFPDD PAM4", "QSFPDD0 x8", "Bits : 80000000000", "Data Rate : 53.12499 Gbps", v.buttonQSFPDD0},
            {"bts_qsfpdd800.sof", "QSFPDD800 PAM4", "QSFPDD800 x8", "Bits : 80000000000", "Data Rate : 106.24998 Gbps",
                v.buttonQSFPDD800}};
        for (Object[] d : designs) {
            restartWith((String) d[0]);
            assertEquals(d[1] + " " + d[2], Fx.call(() -> v.tabXCVR.getText() + " " + v.radioButtonPort0.getText()));
            // The port 1 radio button is visible only for bts_qsfpddp.sof.
            assertEquals(d[0].equals("bts_qsfpddp.sof"), Fx.call(v.radioButtonPort1::isVisible));
            assertEquals(List.of(d[5]), bts.pictureButtons);
            // the F-tile reset polling (about 0.25 s per channel) was run on QSFPDDN above
            ((XCVR) (d[0].equals("bts_fmc.sof") ? bts.fmc : d[0].equals("bts_qsfpddp.sof") ? bts.qsfpddp0 : bts.qsfpdd800))
                    .ftileRst = false;
            // Started, checked, then stopped again so the next design begins from a stopped test.
            fire(v.buttonXcvrStart);
            waitFor(() -> shows((String) d[3], (String) d[4], "PLL Lock : All Locked", "Pattern Sync : All Synced"));
            fire(v.buttonXcvrStart);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static void restartWith(String image) throws Exception {
        // The state directory may be missing, since startBts only deletes the file.
        Files.createDirectories(FPGA_STATE.getParent());
        Files.writeString(FPGA_STATE, Paths.get("image/ES", image).toAbsolutePath() + "\n");
        // restart must report success, and the main text must then name the image just written.
        assertTrue(Fx.call(bts::restart));
        assertEquals("Detected " + image + " on FPGA.", Fx.call(v.textAreaMain::getText));
    }

    /** Tcl seeding bits and errors of checker i of port 0. */
    private static String counters(int i, long bits, long errors) {
        // Worked example: 10,000,000,000 bits split into low word 1410065408 at offset 12 and high
        // word 2 at offset 16.
        String c = "{" + String.format(CHK, i) + "}";
        return String.format("seed %s 12 %d; seed %s 16 %d; seed %s 20 %d", c, bits & 0xffffffffL, c, bits >> 32,
                c, errors);
    }

    private static String tcl(String cmd) throws Exception {
        // Runs a Tcl command over the BTS connection. Each seed takes a component path, a byte
        // offset and a value.
        return bts.clientApp.runCmd(cmd);
    }

    private static void fire(javafx.scene.control.ButtonBase b) throws Exception {
        Fx.call(() -> {
            b.fire();
            return null;
        });
    }

    /** Enters the first highlight rectangle and returns the note it shows. */
    private static String hover(int index) throws Exception {
        return Fx.call(() -> {
            Rectangle r = bts.rectangles.get(index);
            // The handler is called directly with a null event, as the rectangle would call it on
            // mouse entry.
            r.getOnMouseEntered().handle(null);
            return v.labelNote.getText();
        });
    }

    private static boolean shows(String... texts) {
        // The order of the texts does not matter, but every one must appear on one of the seven
        // XCVR labels.
        return labels().containsAll(List.of(texts));
    }

    private static List<String> labels() {
        List<String> shown = new ArrayList<>();
        for (Labeled l : List.of(v.labelXcvrBits, v.labelXcvrDetectError, v.labelXcvrInsertError,
                v.labelXcvrBitErrorRate, v.labelXcvrDataRate, v.labelXcvrPllLock, v.labelXcvrPatternSync)) {
            shown.add(l.getText());
        }
        return shown;
    }

    private static Stage window(String title) throws Exception {
        return Fx.call(() -> {
            for (Window w : Window.getWindows()) {
                // Returns null when no showing stage has the title.
                if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()) {
                    return (Stage) w;
                }
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> nodes(Stage stage, String selector) throws Exception {
        return Fx.call(() -> {
            List<T> out = new ArrayList<>();
            // Casts each match unchecked to the caller's type. A wrong selector surfaces only as a
            // ClassCastException when an element is used.
            for (Node n : stage.getScene().getRoot().lookupAll(selector)) {
                out.add((T) n);
            }
            return out;
        });
    }

    /** The cells of a table row joined by spaces (read through the row beans' getters). */
    private static String row(TableView<?> table, int i) throws Exception {
        Object item = table.getItems().get(i);
        List<String> cells = new ArrayList<>();
        // The same helper serves both tables: getters a row bean lacks are skipped, so a row joins
        // only the columns its window has.
        for (String g : List.of("getChannel", "getPllLock", "getType", "getPtnSync", "getErrors", "getErrorsRate", "getFreq")) {
            try {
                cells.add(String.valueOf(item.getClass().getMethod(g).invoke(item)));
            } catch (NoSuchMethodException absent) {
                // the other window's column
            }
        }
        return String.join(" ", cells);
    }

    private static SlaveService slave(String type, String path) throws Exception {
        // Opens a slave of the given type and path on the BTS's FPGA index, over its current
        // connection.
        return new SlaveService(bts.clientApp, DeviceType.FPGA, bts.fpgaIndex, type, path);
    }

    /** "1" per LED showing the on image, LEDs 0-9. */
    private static String lit() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Reads the public fields imageViewLed0 to imageViewLed9 by name through reflection.
            s.append(green((ImageView) BtsView.class.getField("imageViewLed" + i).get(v)) ? '1' : '0');
        }
        return s.toString();
    }

    private static String qsfpLights() {
        List<String> out = new ArrayList<>();
        for (ImageView i : List.of(v.imageViewQSFP0, v.imageViewQSFP1, v.imageViewQSFP2)) {
            out.add(green(i) ? "green" : "gray");
        }
        return String.join(" ", out);
    }

    private static boolean green(ImageView view) {
        // Samples the pixel at the image center, where the on and off images differ in color.
        Color c = view.getImage().getPixelReader().getColor((int) view.getImage().getWidth() / 2,
                (int) view.getImage().getHeight() / 2);
        // The image counts as green only when its green component exceeds red by more than 0.2.
        return c.getGreen() > c.getRed() + 0.2;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives 30 s in 100 ms polls. On timeout the failure message carries the XCVR label texts
        // to show what the window displayed.
        long end = System.currentTimeMillis() + 30_000;
        while (!Fx.call(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time; XCVR labels: " + Fx.call(MainWindowJobsTest::labels));
            }
            Thread.sleep(100);
        }
    }
}
