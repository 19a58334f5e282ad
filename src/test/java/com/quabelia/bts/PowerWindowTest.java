/*
 * Drives the Power window end to end against a running BTS, first opened alone in PWR mode and
 * then from the main window with the COMP image detected, and finally checks the PowerDriver
 * conversion helpers on their own. The ordered tests share one started application through the
 * static bts, power and view fields, which test 2 fills and test 17 closes, so they must run in
 * @Order sequence. Most tests first pause the poller with pausePolling, act on the widgets, then
 * set keepGoing back so later tests see fresh samples. Alerts are found and closed by closeDialog,
 * and listeners from onChange record whether each change came off the FX thread.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.pwr.Power;
import com.quabelia.bts.pwr.PowerDriver;
import com.quabelia.bts.pwr.PowerView;
import com.quabelia.i2c.I2CCont;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs B0-B8 and J20 (the Power window, alone and from the main window with the COMP design),
 * and the conversion, fan-threshold and CSV rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PowerWindowTest {

    /**
     * The main window reads this file at start; holding the absolute path of bts_comp.sof is what
     * makes it report that image as detected in test 2, and stopBts deletes it afterwards.
     */
    private static final Path FPGA_STATE = Paths.get("state/device_2.txt");
    private static final String CONNECTED = "Connected to the target";
    private static BTS bts;
    private static Power power;
    private static PowerView view;

    @AfterAll
    static void stopBts() throws Exception {
        // Cleanup undoes what the tests changed: the state file, the application type, and the
        // instance started in test 2.
        Files.deleteIfExists(FPGA_STATE);
        BtsApp.appType = BtsApp.AppType.BTS;
        Fx.stopBts(bts);
    }

    @Test
    @Order(1)
    void modePwrOpensAloneAndRefusesLocalTemperature() throws Exception {
        // PWR is set only around this start and put back once the call returns, so the start in
        // test 2 opens the main window instead.
        BtsApp.appType = BtsApp.AppType.PWR;
        BTS alone = Fx.startBts();
        BtsApp.appType = BtsApp.AppType.BTS;
        Fx.await("the Power window", () -> alone.power != null && alone.power.powerView.stagePower.isShowing()
                && CONNECTED.equals(alone.power.powerView.labelContectionStatus.getText()), 30);
        PowerView v = alone.power.powerView;
        assertEquals("labelConnectedStatus", Fx.call(() -> v.labelContectionStatus.getId()));
        assertEquals("MAX Version:  3", Fx.call(() -> v.labelMaxVer.getText()));
        assertTrue(Fx.call(() -> v.tabPWR.isSelected() && v.checkboxBetaComp.isSelected()));
        assertEquals("0", Fx.call(() -> v.textFieldFanRangeH1.getText()));
        assertEquals(400, v.max_plot_x);
        assertEquals(200, v.max_plot_y);

        // Posted with runLater instead of waiting on it, so this thread stays free to find and
        // close the alert the press opens.
        Platform.runLater(v.buttonLocalTemp::fire);
        assertTrue(closeDialog().startsWith("Please use BTS Configure Menu"));
        assertFalse(Fx.call(() -> v.buttonLocalTemp.isDisable()));

        // Closing the lone window must also drop its client connection, which the last assertion
        // checks.
        fire(v.buttonClose);
        assertFalse(v.stagePower.isShowing());
        assertFalse(alone.clientApp.isConnected());
    }

    @Test
    @Order(2)
    void powerButtonOpensWindowFromMainWindow() throws Exception {
        Files.createDirectories(FPGA_STATE.getParent());
        // A single line holding the image path, ended by a newline, is enough for the start to
        // detect the COMP image.
        Files.writeString(FPGA_STATE, new File("image/ES/bts_comp.sof").getAbsolutePath() + "\n");
        bts = Fx.startBts();
        Fx.await("the main window", () -> bts.btsView != null
                && "Detected bts_comp.sof on FPGA.".equals(bts.btsView.textAreaMain.getText()), 30);
        fire(bts.btsView.buttonPower);
        Fx.await("the Power window", () -> bts.power.powerView != null
                && CONNECTED.equals(bts.power.powerView.labelContectionStatus.getText()), 30);
        power = bts.power;
        view = power.powerView;
        assertTrue(bts.powerOpen);
        // While the Power window is open its button stays disabled, but other tool buttons such as
        // Clock stay usable.
        assertTrue(Fx.call(() -> bts.btsView.buttonPower.isDisable()));
        assertFalse(Fx.call(() -> bts.btsView.buttonClock.isDisable()));
        assertTrue(view.stagePower.isShowing());
        assertNotNull(power.packetService);
        assertEquals(Constants.ImageType.COMP, power.fpgaImage);
    }

    @Test
    @Order(3)
    void pollingSpeedRestartsPollerAndResetClearsChart() throws Exception {
        ComboBox<?> speed = Fx.field(view, "comboBoxSpeed");
        // Index 1 is the preselected speed; choosing index 0 below must swap in a new executor
        // object and leave polling on.
        assertEquals(1, (int) Fx.call(() -> speed.getSelectionModel().getSelectedIndex()));
        // Polling is paused first so no sample lands between the reset and the two zero checks.
        pausePolling();
        Object oldExec = Fx.field(power, "exec");
        fire((Button) Fx.field(view, "buttonReset"));
        assertEquals(0, view.max_a);
        assertEquals(0, view.data[0]);
        Fx.call(() -> {
            speed.getSelectionModel().select(0);
            return null;
        });
        assertTrue(oldExec != Fx.field(power, "exec"));
        assertTrue(power.keepGoing);
        // 31250 matches the FPGA_VCC current of 31.25 A in the rail table, given in mA, so the
        // first chart slot holds a fresh sample again.
        Fx.await("polling after the change", () -> view.data[0] == 31250, 15);
    }

    @Test
    @Order(4)
    void fanDefaultFillsFieldsOnFxThread() throws Exception {
        // The listener is attached before the fields are cleared, so the clearing itself is
        // recorded too and must also be on the FX thread.
        List<Boolean> offFx = onChange(view.textFieldFanRangeL0.textProperty());
        setFanFields("", "", "", "");
        fire((Button) Fx.field(view, "buttonFanRangeDefault"));
        // Waiting for the cursor to leave WAIT makes sure the default task has finished, not just
        // set the first field.
        Fx.await("the default thresholds", () -> "40 65 60 75".equals(fanFields())
                && view.stagePower.getScene().getCursor() != javafx.scene.Cursor.WAIT, 10);
        assertFalse(offFx.contains(true), "a field was set off the FX thread");
        setFanFields("", "", "", "");
    }

    @Test
    @Order(5)
    void fanThresholdsDefaultAndSetReadBack() throws Exception {
        fire((Button) Fx.field(view, "buttonFanRangeDefault"));
        Fx.await("the default thresholds", () -> "40 65 60 75".equals(fanFields()), 10);

        // The second pair is set above the first, inside the range the next test's messages name,
        // so the device holds values that differ from the defaults.
        setFanFields("50", "70", "150", "180");
        fire((Button) Fx.field(view, "buttonFanRangeSet"));
        Fx.await("the Set task", () -> view.stagePower.getScene().getCursor() != javafx.scene.Cursor.WAIT, 10);
        // The fields are emptied before reading back so the result can only come from the device,
        // not from text left in the fields.
        setFanFields("", "", "", "");
        assertEquals("50 70 150 180", readBackFans());
    }

    @Test
    @Order(6)
    void badFanThresholdsShowErrorAndWriteNothing() throws Exception {
        // Each row gives the low and high value for the second pair and a piece of the expected
        // alert text; the first pair stays valid at 40 and 65.
        String[][] bad = {{"70", "65", "low fan threshold 70°C higher than high fan threshold 65°C"},
            {"40", "321", "high fan threshold 321°C exceed temp range 0~200°C"},
            {"x", "65", "ParseException"}};
        for (String[] b : bad) {
            setFanFields("40", "65", b[0], b[1]);
            Platform.runLater(((Button) Fx.field(view, "buttonFanRangeSet"))::fire);
            assertTrue(closeDialog().contains(b[2]), b[2]);
        }
        // After all three rejected attempts the device still holds what test 5 wrote.
        assertEquals("50 70 150 180", readBackFans());
    }

    @Test
    @Order(7)
    void temperatureTabShowsNineSensorsAndChartsChosenOne() throws Exception {
        pausePolling();
        // The tab switch and the click on the fifth label happen in one call while polling is
        // paused, so the chart is switched before the next refresh.
        Fx.call(() -> {
            view.tabPWR.getTabPane().getSelectionModel().select(view.tabTEMP);
            click(label("labelTemp4"));
            return null;
        });
        power.keepGoing = true;
        assertEquals("U20_GDR_D", Fx.call(() -> label("labelTempChartTitle").getText()));
        String want = "45.50 °C 46.25 °C 47.00 °C 44.50 °C 48.25 °C 43.75 °C 35.00 °C 35.00 °C 35.00 °C";
        // The fifth value, 48.25 °C, belongs to U20_GDR_D, the sensor whose chart shows 48 °C as
        // both RMS and maximum.
        Fx.await("the temperatures", () -> want.equals(temps()), 15);
        Fx.await("the chart of U20_GDR_D", () -> "48 °C".equals(view.labelTempRMS.getText())
                && "48 °C".equals(view.labelTempMax.getText()), 15);
    }

    @Test
    @Order(8)
    void betaCompensationSwitchesBothSensors() throws Exception {
        pausePolling();
        try {
            // The first fire clears the checkbox and the second sets it again, and each time both
            // chips, 0 and 1, must follow.
            fire(view.checkboxBetaComp);
            assertFalse(view.powerDriver.getMAX31730BetaCompStatus(0, 1));
            assertFalse(view.powerDriver.getMAX31730BetaCompStatus(1, 3));
            fire(view.checkboxBetaComp);
            assertTrue(view.powerDriver.getMAX31730BetaCompStatus(0, 2));
            assertTrue(view.powerDriver.getMAX31730BetaCompStatus(1, 1));
        } finally {
            power.keepGoing = true;
        }
    }

    @Test
    @Order(9)
    void localTemperatureWindowShowsLocalAndRemote() throws Exception {
        pausePolling();
        try {
            fire(view.buttonLocalTemp);
            // The button stays disabled while the local temperature window is open and is enabled
            // again once that window is hidden.
            assertTrue(Fx.call(() -> view.buttonLocalTemp.isDisable()));
            LocalTemperature lt = Fx.field(view, "tsd");
            TableView<LocalTemperature.TempOfLocation> t = Fx.field(lt, "tableViewTemp");
            List<Boolean> offFx = onChange(t.itemsProperty());
            // Rows without a remote reading show "--"; the remote values that are present are the
            // same readings the temperature tab shows, for example 48.25 °C for 13A_L8.
            String want = "Core_L0 45.00 °C 45.50 °C|Core_L1 46.50 °C --|Core_L2 44.25 °C 44.50 °C|"
                    + "Core_L3 45.50 °C --|Core_L4 47.00 °C --|12A_L5 43.50 °C 46.25 °C|"
                    + "12C_L7 46.00 °C 47.00 °C|13A_L8 44.75 °C 48.25 °C|13C_L10 45.25 °C 43.75 °C";
            // Requiring at least two item changes makes sure the off-thread check below covers
            // real refreshes, not just the first fill.
            Fx.await("the local temperatures", () -> want.equals(rows(t)) && offFx.size() >= 2, 10);
            Fx.call(() -> {
                ((Stage) Fx.field(lt, "stage")).hide();
                return null;
            });
            assertFalse(Fx.call(() -> view.buttonLocalTemp.isDisable()));
            assertFalse(offFx.contains(true), "the rows were swapped off the FX thread");
        } finally {
            power.keepGoing = true;
        }
    }

    @Test
    @Order(11)
    void max16545WordsConvertOrMarkError() throws Exception {
        pausePolling();
        // A second bus handle on the same master service writes the device's registers directly,
        // so the driver then reads back chosen words.
        I2CCont bus = new I2CCont(bts.i2cPwr2MasterService, 0xC0);
        try {
            bus.init((int) 50e6, 0);
            writeMax16545(bus, 0x00, 0x00, 0x00);
            view.powerDriver.readMAX16545(0);
            assertEquals(0.0, view.powerDriver.getVoltage(), 1e-9);
            // All-zero words still give a nonzero current, while the voltage comes out as zero.
            assertEquals(4300 / 3.824 / 13, view.powerDriver.getCurrent(), 1e-9);
            // These words must be marked as an error: both voltage and current come back as -1.0.
            writeMax16545(bus, 0xFF, 0x0B, 0x0C);
            view.powerDriver.readMAX16545(0);
            assertEquals(-1.0, view.powerDriver.getVoltage());
            assertEquals(-1.0, view.powerDriver.getCurrent());
        } finally {
            // Restoring the earlier register words in finally keeps the readings in later tests,
            // such as the rail table, unchanged even if an assertion here fails.
            writeMax16545(bus, 0x8D, 0x03, 0x01);
            power.keepGoing = true;
        }
        view.powerDriver.readMAX16545(0);
        // This last read, made after the restore, checks the voltage that the restored words give.
        assertEquals(909 * 100.0 / 7578 * 1000, view.powerDriver.getVoltage(), 1e-9);
    }

    @Test
    @Order(12)
    void railTableAndChartOfClickedRail() throws Exception {
        TableView<PowerView.PowerData> table = Fx.field(view, "tableViewPowerData");
        Fx.call(() -> {
            view.tabPWR.getTabPane().getSelectionModel().select(view.tabPWR);
            return null;
        });
        // The table has twelve rails; only the six rows listed in at are compared.
        Fx.await("the rail table", () -> table.getItems().size() == 12, 20);
        // Values under 1 V are shown in mV with three decimals and others in V with six, and power
        // is voltage times current, for example 11.995249 V × 5.296508 A ≈ 63.532933 W.
        String[][] rows = {{"FPGA_VCC", "800.049 mV", "31.250000 A", "25.001526 W"},
            {"P12V_AUX1_IN", "11.995249 V", "5.296508 A", "63.532933 W"},
            {"P1V2_INPUT", "1.200195 V", "2.117188 A", "2.541039 W"},
            {"P5V0", "5.000000 V", "1.067383 A", "5.336914 W"},
            {"3V3_STBY", "3.300049 V", "1.101563 A", "3.635210 W"},
            {"VCCH", "850.098 mV", "8.406250 A", "7.146133 W"}};
        int[] at = {0, 2, 4, 6, 9, 11};
        for (int i = 0; i < at.length; i++) {
            PowerView.PowerData d = table.getItems().get(at[i]);
            assertArrayEquals(rows[i], new String[] {d.getRail(), d.getVoltage(), d.getCurrent(), d.getPower()});
        }

        // The cells are laid out on a later pulse than the items arrive, so the click is retried.
        Fx.await("a click on the P12V_AUX1_IN row", () -> {
            // Only the first cell found at index 2 is clicked, since one click per try is enough
            // to select the row.
            for (Node n : table.lookupAll(".table-cell")) {
                if (((TableCell<?, ?>) n).getIndex() == 2) {
                    click(n);
                    break;
                }
            }
            return "P12V_AUX1_IN".equals(label("labelPowerChartTitle").getText());
        }, 10);
        // The 5.296508 A reading is charted as 5296 mA, so the fraction of a mA is dropped.
        Fx.await("the chart of P12V_AUX1_IN", () -> "5296 mA".equals(view.labelPowerMax.getText())
                && "5296 mA".equals(view.labelPowerRMS.getText()), 15);
    }

    @Test
    @Order(13)
    void clickOnEmptyRowKeepsChartedRail() throws Exception {
        TableView<?> table = Fx.field(view, "tableViewPowerData");
        Fx.call(() -> {
            TableCell<?, ?> empty = null;
            for (Node n : table.lookupAll(".table-cell")) {
                // Index 12 is the first row below the twelve rails, so its cells are empty.
                if (((TableCell<?, ?>) n).getIndex() == 12 && ((TableCell<?, ?>) n).isEmpty()) {
                    empty = (TableCell<?, ?>) n;
                }
            }
            assertNotNull(empty, "an empty cell below the rails");
            click(empty);
            return null;
        });
        assertEquals("P12V_AUX1_IN", Fx.call(() -> label("labelPowerChartTitle").getText()));
        // After the click on the empty row, the charted rail and its table index 2 must be
        // unchanged.
        assertEquals(2, (int) Fx.field(view, "playIndex"));
    }

    @Test
    @Order(14)
    void railTableIsRefreshedOnFxThread() throws Exception {
        TableView<?> table = Fx.field(view, "tableViewPowerData");
        // itemsProperty changes only when the whole list is replaced, so any refresh that swaps
        // the list is recorded.
        List<Boolean> offFx = onChange(table.itemsProperty());
        Fx.await("a table refresh", () -> !offFx.isEmpty(), 20);
        assertFalse(offFx.contains(true), "the table was refreshed off the FX thread");
    }

    @Test
    @Order(15)
    void csvLogHoldsChartedRailRows() throws Exception {
        CheckBox record = Fx.field(view, "checkboxDataRecord");
        // Resetting and starting the recording in one call makes the new log start right after the
        // chart is cleared.
        Fx.call(() -> {
            ((Button) Fx.field(view, "buttonReset")).fire();
            record.fire();
            return null;
        });
        // The file the recording just opened is taken to be the newest in the log folder.
        File log = newestLog();
        try {
            Fx.await("three samples", () -> view.data[2] != 0, 20);
        } finally {
            // Recording is turned off in finally so the writer is closed even if the wait times
            // out; the null check below relies on this.
            fire(record);
        }
        assertNull(view.printWriter);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("Time,Rail,Voltage(mV),Current(mA),Power(mW)", lines.get(0));
        assertTrue(lines.size() >= 3);
        for (String row : lines.subList(1, lines.size())) {
            // Each row holds a time of day, the charted rail, and values in milli-units with three
            // decimals, for example 11.995249 V written as 11995.249.
            assertTrue(row.matches("\\d\\d:\\d\\d:\\d\\d,P12V_AUX1_IN,11995\\.249,5296\\.508,63532\\.933"), row);
        }
        assertTrue(log.getName().matches("PWR\\d{10}\\.csv"), log.getName());
        Files.delete(log.toPath());
    }

    @Test
    @Order(16)
    void overlappingClockLocksFromTwoThreadsLeavePolling() throws Exception {
        assertTrue(power.keepGoing);
        // Two locks from different threads must nest: one unlock leaves polling stopped, and only
        // the second resumes it.
        onOwnThread(bts::lock_p);
        onOwnThread(bts::lock_p);
        onOwnThread(bts::unlock_p);
        assertFalse(power.keepGoing, "the outer lock still holds");
        onOwnThread(bts::unlock_p);
        assertTrue(power.keepGoing);
        // The reset clears data[0], so a nonzero value there proves the poller really runs again.
        fire((Button) Fx.field(view, "buttonReset"));
        Fx.await("a new sample", () -> view.data[0] != 0, 15);
    }

    @Test
    @Order(17)
    void closeReleasesWindowAndEnablesPowerButton() throws Exception {
        fire(view.buttonClose);
        assertFalse(view.stagePower.isShowing());
        assertFalse(bts.powerOpen);
        assertFalse(Fx.call(() -> bts.btsView.buttonPower.isDisable()));
        assertNull(power.packetService);
        assertNull(Fx.field(power, "exec"));
        // Closing drops the packet service and executor, but the main window's power I2C service
        // stays in place.
        assertNotNull(bts.i2cPwrMasterService);
        // The test then clears the shared reference to the closed Power object.
        bts.power = null;
    }

    @Test
    void pmbusConversions() {
        // The conversion helpers are run on a driver built with no bus service.
        PowerDriver d = new PowerDriver(null);
        assertEquals(850.098, d.conv_16L(0x0D9A, -12), 1e-3);
        assertEquals(31.25, d.conv_11L(0xDBE8), 1e-9);
        assertEquals(-2.0, d.conv_11L(0x07FE), 1e-9);
        assertEquals(192.0, d.conv_11L(0x1818), 1e-9);
        assertEquals(1.2001953125, d.conv_IEEE(0x3CCD), 1e-12);
        assertEquals(-5.0, d.conv_IEEE(0xC500), 1e-12);
        // Bits above the low 16 are expected to be dropped and the two low bytes swapped.
        assertEquals(0x3412, d.swap16(0xAB1234));
    }

    /** Records, for each later change of the value, whether it came off the FX thread. */
    private static List<Boolean> onChange(ObservableValue<?> value) throws Exception {
        // A copy-on-write list because the listener may add from any thread while the test thread
        // reads the list.
        List<Boolean> offFx = new CopyOnWriteArrayList<>();
        Fx.call(() -> {
            value.addListener((o, a, b) -> offFx.add(!Platform.isFxApplicationThread()));
            return null;
        });
        return offFx;
    }

    private static void writeMax16545(I2CCont bus, int b8b, int b8c, int b8d) {
        // The three words go to registers 0x8B, 0x8C and 0x8D of device 0x42, in that order.
        bus.writeReg8(0x42, 0x8B, b8b);
        bus.writeReg8(0x42, 0x8C, b8c);
        bus.writeReg8(0x42, 0x8D, b8d);
    }

    private static void onOwnThread(Runnable code) throws InterruptedException {
        // Each call runs on a fresh thread and is joined before returning, so lock calls come from
        // distinct threads yet in a fixed order.
        Thread t = new Thread(code);
        t.start();
        t.join();
    }

    private static void pausePolling() throws Exception {
        power.keepGoing = false;
        // Clearing keepGoing stops new refreshes; waiting for updating to fall lets a refresh
        // already running finish before the test reads or writes.
        Fx.await("the running refresh", () -> !power.updating, 15);
    }

    private static void fire(ButtonBase b) throws Exception {
        Fx.call(() -> {
            b.fire();
            return null;
        });
    }

    private static void click(Node n) {
        // A synthesized single primary click at 0,0 with no pick result, fired straight at the
        // node instead of through the scene.
        n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    private static String readBackFans() throws Exception {
        return Fx.call(() -> {
            // Fills the four fields from the values read from the device, then joins them in the
            // order L0, H0, L1, H1.
            view.mailbox2TextField();
            return fanFields();
        });
    }

    private static String fanFields() {
        return view.textFieldFanRangeL0.getText() + " " + view.textFieldFanRangeH0.getText() + " "
                + view.textFieldFanRangeL1.getText() + " " + view.textFieldFanRangeH1.getText();
    }

    private static void setFanFields(String l0, String h0, String l1, String h1) throws Exception {
        Fx.call(() -> {
            view.textFieldFanRangeL0.setText(l0);
            view.textFieldFanRangeH0.setText(h0);
            view.textFieldFanRangeL1.setText(l1);
            view.textFieldFanRangeH1.setText(h1);
            return null;
        });
    }

    private static String temps() throws Exception {
        List<String> t = new ArrayList<>();
        // Nine labels, labelTemp0 through labelTemp8, joined by single spaces.
        for (int i = 0; i < 9; i++) {
            t.add(label("labelTemp" + i).getText());
        }
        return String.join(" ", t);
    }

    private static String rows(TableView<LocalTemperature.TempOfLocation> t) {
        List<String> r = new ArrayList<>();
        for (LocalTemperature.TempOfLocation l : t.getItems()) {
            // Each row becomes location, local and remote text joined by spaces, and rows are
            // joined by "|".
            r.add(l.getLocation() + " " + l.getLocalTemp() + " " + l.getRemoteTemp());
        }
        return String.join("|", r);
    }

    private static File newestLog() {
        File newest = null;
        // The newest file by last-modified time is returned; an empty log folder gives null.
        for (File f : new File("log").listFiles()) {
            if (newest == null || f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    /** Waits for an alert, returns its text and closes it. */
    private static String closeDialog() throws Exception {
        String[] text = new String[1];
        Fx.await("an alert", () -> {
            // The window list is copied because hiding a window changes it during the loop; only
            // the first showing dialog is closed.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    text[0] = ((DialogPane) w.getScene().getRoot()).getContentText();
                    w.hide();
                    return true;
                }
            }
            return false;
        }, 10);
        return text[0];
    }

    private static Label label(String name) throws Exception {
        // Labels are read from the view's fields by name, so the name must match a field of
        // PowerView.
        return Fx.field(view, name);
    }

}
