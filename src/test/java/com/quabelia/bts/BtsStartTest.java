/*
 * Runs the checks in a fixed order against one BTS started in startBts and stopped in stopBts.
 * Every test shares the static bts, and some tests replace bts.clientApp or restart it, so later
 * tests depend on what earlier ones leave behind. Register tests write through their own
 * MasterService handles and restore the original words in finally blocks. The heartbeat test
 * changes the server's behaviour by redefining its master_read_32 command over runCmd. The helpers
 * at the end pack tag words, read the injected failure counter and inspect the window's labels,
 * tabs and alerts.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.SysConService.AccessMode;
import com.quabelia.bts.SysConService.DeviceType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs J1-J4 and J21 (BTS start, design detection, system info, watchdog, close) on one running
 * BTS, and the detection, decoding, heartbeat and single-instance rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BtsStartTest {

    /**
     * Text the main window shows once the config design is detected; start-up, restart and
     * reconnect all wait on it as the sign that they have finished.
     */
    private static final String CONFIG_DETECTED = "Detected bts_config.sof on FPGA.";
    private static final Path FPGA_STATE = Paths.get("state/device_2.txt");
    private static BTS bts;

    @BeforeAll
    static void startBts() throws Exception {
        // Both state files are removed before the start, so the run begins without files left by
        // an earlier run.
        Files.deleteIfExists(FPGA_STATE);
        Files.deleteIfExists(Paths.get("state/jtagclock_1.txt"));
        bts = Fx.startBts();
        // Checks btsView for null first, because the view may not exist yet when polling begins.
        Fx.await("the main window", () -> bts.btsView != null
                && CONFIG_DETECTED.equals(bts.btsView.textAreaMain.getText()), 30);
    }

    @AfterAll
    static void stopBts() throws Exception {
        Files.deleteIfExists(FPGA_STATE);
        Fx.stopBts(bts);
    }

    @Test
    @Order(1)
    void startUpShowsConnectedMainWindow() throws Exception {
        assertTrue(Fx.call(() -> bts.sceneMain.getWindow().isShowing()));
        assertEquals("System Connected", Fx.call(() -> label("labelConnectionStatus").getText()));
        assertEquals("Quartus Version: " + QuartusVersionChecker.getQuartusVersion(),
                Fx.call(() -> label("labelQuartusVersion").getText()));
        assertEquals("labelQuartusVersionGood", Fx.call(() -> label("labelQuartusVersion").getId()));
        assertEquals("JTAG: 16MHz", Fx.call(() -> label("labelJtagClock").getText()));
        // These match the JTAG chain asserted in test 3: VTMAX at index 1 and AGM039 at index 2.
        assertEquals(1, bts.maxIndex);
        assertEquals(2, bts.fpgaIndex);
    }

    @Test
    @Order(2)
    void configDesignStartsGpioModule() throws Exception {
        assertEquals(ImageType.CONFIG, bts.fpgaImageType);
        assertEquals(List.of(0, 1, 2), Fx.call(BtsStartTest::enabledTabs));
        assertEquals(2, (int) Fx.call(() -> bts.btsView.tabPaneMain.getSelectionModel().getSelectedIndex()));
    }

    @Test
    @Order(3)
    void sysInfoDecodesMaxWord() throws Exception {
        // These values come from the word 0x42010203, which is also restored at the end of this
        // test: the top byte 0x42 is ASCII 'B', and the low three bytes give "01.02.03".
        assertEquals("B", Fx.call(() -> bts.btsView.labelBoardRev.getText()));
        assertEquals("01.02.03", Fx.call(() -> bts.btsView.labelMaxVer.getText()));
        String nl = System.lineSeparator();
        assertEquals("1 )  /devices/VTMAX@1#1-3" + nl + "2 )  /devices/AGM039@2#1-3",
                Fx.call(() -> bts.btsView.textAreaJtagChain.getText()));

        MasterService vt = new MasterService(bts.clientApp, DeviceType.MAX, bts.maxIndex, "VT", 0, 4,
                AccessMode.READWRITE);
        SysInfo sysInfo = new SysInfo(bts);
        try {
            vt.masterWrite32(0, 0xE4A0B0FF);
            assertTrue(Fx.call(sysInfo::init));
            assertEquals("\u00e4", Fx.call(() -> bts.btsView.labelBoardRev.getText()));
            assertEquals("a0.b0.ff", Fx.call(() -> bts.btsView.labelMaxVer.getText()));
        } finally {
            // Restores the original word, so that a later restart still shows "B" and "01.02.03".
            sysInfo.close();
            vt.masterWrite32(0, 0x42010203);
            vt.closeService();
        }
    }

    @Test
    @Order(4)
    void productWordsMapToImageTypes() throws Exception {
        // The same value appears as the expected production ID 0x0001110b in test 7's message.
        int product = 0x0001110B;
        int board = word("AGMX");
        DesignDetection detection = new DesignDetection(bts);
        MasterService phy0 = new MasterService(bts.clientApp, DeviceType.FPGA, bts.fpgaIndex, "phy_0", 0, 16,
                AccessMode.READWRITE);
        MasterService phy17 = new MasterService(bts.clientApp, DeviceType.FPGA, bts.fpgaIndex, "phy_17", 0, 16,
                AccessMode.READWRITE);
        try {
            // The product and board words stay fixed while only the third word changes, so each
            // tag alone selects the image type.
            Object[][] designs = {{"GPIO", ImageType.CONFIG}, {"FMC+", ImageType.FMC},
                {"PAMb", ImageType.QSFPDD800}, {"NRZa", ImageType.QSFPDDN}, {"PAMa", ImageType.QSFPDDP},
                {"DDR4", ImageType.RDIMM}, {"DDR5", ImageType.COMP}, {"LPR5", ImageType.COMPLP},
                {"HBMT", ImageType.HBM2TOP}, {"HBMB", ImageType.HBM2BOTTOM}};
            for (Object[] d : designs) {
                writeInfo(phy0, product, board, word((String) d[0]));
                assertEquals(d[1], Fx.call(detection::readFpgaImageType), (String) d[0]);
            }

            // phy_0 is cleared, so detection must find the FMC+ info in phy_17's block instead.
            writeInfo(phy0, 0, 0, 0);
            writeInfo(phy17, product, board, word("FMC+"));
            assertEquals(ImageType.FMC, Fx.call(detection::readFpgaImageType));
            writeInfo(phy17, 0, 0, 0);

            // word("AGMY") is 0x41474d59. A wrong board word gives UNKNOWN and a message that
            // quotes both IDs in lowercase hex.
            writeInfo(phy0, product, word("AGMY"), word("GPIO"));
            assertEquals(ImageType.UNKNOWN, Fx.call(detection::readFpgaImageType));
            assertEquals("The board ID 0x41474d59 of this SOF is not matched with this BTS GUI. "
                    + "Expected board ID is 0x41474d58.", Fx.call(() -> bts.btsView.textAreaMain.getText()));

            writeInfo(phy0, product, board, word("XXXX"));
            assertEquals(ImageType.UNKNOWN, Fx.call(detection::readFpgaImageType));
            assertTrue(Fx.call(() -> bts.btsView.textAreaMain.getText())
                    .contains("The SOF ID read from this sof is 0x58585858."));
        } finally {
            // Puts the GPIO config back in phy_0 and clears phy_17, so later restarts detect the
            // config design again.
            writeInfo(phy0, product, board, word("GPIO"));
            writeInfo(phy17, 0, 0, 0);
            phy0.closeService();
            phy17.closeService();
        }
    }

    @Test
    @Order(5)
    void secondInstanceIsRefused() throws Exception {
        // The second client starts its own server and is set up like the main one, with the same
        // cable, so both clients see the same board.
        ClientApp second = new ClientApp();
        try {
            second.setFpgaNameRegex(".*FP82.*|.*AGM.*");
            second.setMaxNameRegex(".*VT.*");
            second.connect();
            second.setJtagCableName(bts.clientApp.getJtagCableName());
            new JtagInfo(second).retrieveBoardsInfo();
            BTS other = new BTS(new BtsApp());
            other.clientApp = second;
            other.maxIndex = bts.maxIndex;
            other.warningEnabled = false;

            // A second BTS registration is refused while the running BTS holds one. A registration
            // of the I2C type on the same board is accepted, then removed so it does not remain.
            assertFalse(new InstanceChecker(other, InstanceChecker.GuiType.BTS).registerInstance());
            InstanceChecker i2c = new InstanceChecker(other, InstanceChecker.GuiType.I2C);
            assertTrue(i2c.registerInstance());
            i2c.unregisterInstance();
        } finally {
            second.tearDown();
        }
    }

    @Test
    @Order(6)
    void heartBeatClosesOnlyAfterTwoFailedReads() throws Exception {
        ClientApp oldClient = bts.clientApp;
        bts.warningEnabled = false;
        // The wrapper decrements ::hbfail on each read of address 384 and throws while the result
        // is still at least 0. With ::hbfail set to 1, only the first such read fails (1 to 0),
        // and later reads keep counting down.
        oldClient.runCmd("rename master_read_32 ::hb_read; proc master_read_32 {h addr {n 1}} "
                + "{if {$addr == 384 && [incr ::hbfail -1] >= 0} {error \"injected read failure\"}; "
                + "::hb_read $h $addr $n}; set ::hbfail 1");
        // Reaching -2 means the failing read and two more reads have run. After one failed read,
        // the connection must still be up and warningEnabled must be true again.
        Fx.await("two more heartbeat reads", () -> hbFail(oldClient) <= -2, 5);
        assertTrue(bts.warningEnabled);
        assertEquals("System Connected", Fx.call(() -> label("labelConnectionStatus").getText()));

        // With 2, the next two reads both fail (2 to 1, then 1 to 0). The counter must then stay
        // at 0 for 2.5 s, meaning the old client makes no further read, and a new client is
        // expected.
        oldClient.runCmd("set ::hbfail 2");
        Fx.await("both reads of one check failing", () -> hbFail(oldClient) <= 0, 5);
        Thread.sleep(2500);
        assertEquals(0, hbFail(oldClient));
        Fx.await("the restarted BTS", () -> bts.clientApp != oldClient
                && CONFIG_DETECTED.equals(bts.btsView.textAreaMain.getText()), 30);
    }

    @Test
    @Order(7)
    void mismatchedProductLeavesOnlyHomeAndSysInfo(@TempDir Path dir) throws Exception {
        Path image = dir.resolve("foreign.sof");
        Files.writeString(image, "# stand-in image: foreign product\n"
                + "foreach {a v} {0 0x0002220C 4 0x41474D58 8 0x4750494F} {seed phy_0/master $a $v}\n");
        Files.createDirectories(FPGA_STATE.getParent());
        // The image path goes into FPGA_STATE before the restart. The finally block removes the
        // file even if the restart fails.
        Files.writeString(FPGA_STATE, image.toAbsolutePath() + "\n", StandardCharsets.UTF_8);
        try {
            assertTrue(Fx.call(bts::restart));
        } finally {
            Files.deleteIfExists(FPGA_STATE);
        }
        assertEquals(ImageType.UNKNOWN, bts.fpgaImageType);
        assertEquals("The production ID 0x00000000 of this SOF is not matched with this BTS GUI. "
                + "Expected production ID is 0x0001110b.", Fx.call(() -> bts.btsView.textAreaMain.getText()));
        // With an unknown image type, only tabs 0 and 1 stay enabled.
        assertEquals(List.of(0, 1), Fx.call(BtsStartTest::enabledTabs));
        assertEquals("System Connected", Fx.call(() -> label("labelConnectionStatus").getText()));
    }

    @Test
    @Order(8)
    void lostServerIsReconnected() throws Exception {
        ClientApp oldClient = bts.clientApp;
        // The server reports its own pid through runCmd. Destroying that process makes the BTS see
        // the connection drop.
        ProcessHandle server = ProcessHandle.of(Long.parseLong(oldClient.runCmd("pid").trim())).orElseThrow();
        server.destroy();
        Fx.await("the Connection Lost! alert", BtsStartTest::connectionLostShown, 10);
        Fx.await("the reconnect message", () -> "Reconnecting to board...".equals(bts.btsView.textAreaMain.getText()), 10);
        Fx.await("the reconnected BTS", () -> bts.clientApp != oldClient
                && CONFIG_DETECTED.equals(bts.btsView.textAreaMain.getText()), 30);
        assertEquals("System Connected", Fx.call(() -> label("labelConnectionStatus").getText()));
        assertEquals(List.of(0, 1, 2), Fx.call(BtsStartTest::enabledTabs));
        // The alert must be gone once the reconnect has finished.
        assertFalse(Fx.call(BtsStartTest::connectionLostShown));
    }

    @Test
    @Order(9)
    void closeConnectionsStopsEverything() throws Exception {
        ProcessHandle server = ProcessHandle.of(Long.parseLong(bts.clientApp.runCmd("pid").trim())).orElseThrow();
        HeartBeat heartBeat = bts.heartBeat;
        GPIO gpio = bts.gpio;
        Fx.call(() -> {
            bts.closeConnections();
            return null;
        });
        // Fx.field reads private fields by name. closeConnections must clear both executors, the
        // GPIO LED service and sysInfo.
        assertNull(Fx.field(heartBeat, "exec"));
        assertNull(Fx.field(gpio, "exec"));
        assertNull(Fx.field(gpio, "pioLedSlaveService"));
        assertNull(bts.sysInfo);
        assertFalse(bts.clientApp.isConnected());
        assertEquals(List.of(0, 1), Fx.call(BtsStartTest::enabledTabs));
        // Fails with a TimeoutException if the server process has not exited within 5 seconds.
        server.onExit().get(5, TimeUnit.SECONDS);
    }

    private static void writeInfo(MasterService m, int product, int board, int image) throws Exception {
        m.masterWrite32(0, product);
        m.masterWrite32(4, board);
        m.masterWrite32(8, image);
    }

    /**
     * Packs four ASCII characters big-endian, so "AGMX" gives 0x41474D58. Each byte must be below
     * 0x80, because a negative byte would sign-extend over the higher bytes.
     */
    private static int word(String tag) {
        byte[] b = tag.getBytes(StandardCharsets.US_ASCII);
        return (b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
    }

    private static int hbFail(ClientApp client) throws Exception {
        // Reads the counter set by the wrapper in test 6, for example "-2" after two reads past
        // the failure.
        return Integer.parseInt(client.runCmd("set ::hbfail").trim());
    }

    private static boolean connectionLostShown() {
        // The loop runs over a copy, so changes to the live window list during the loop do not
        // affect it.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                    && "Connection Lost!".equals(((DialogPane) w.getScene().getRoot()).getHeaderText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the indices of the enabled tabs, for example [0, 1, 2] with the config design
     * running and [0, 1] after close or an unknown design.
     */
    private static List<Integer> enabledTabs() {
        List<Integer> enabled = new ArrayList<>();
        for (int i = 0; i < bts.btsView.tabPaneMain.getTabs().size(); i++) {
            if (!bts.btsView.tabPaneMain.getTabs().get(i).isDisable()) {
                enabled.add(i);
            }
        }
        return enabled;
    }

    private static Label label(String name) throws Exception {
        return (Label) Fx.field(bts.btsView, name);
    }
}
