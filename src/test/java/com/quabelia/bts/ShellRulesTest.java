/*
 * Checks the rules under the shell jobs against one connected ClientApp shared by all tests. Tcl
 * quoting and list splitting are round-tripped through the live interpreter, a netstat-style
 * listing is parsed for a PID, and version ordering, cable index lookup and board matching are
 * checked. Master reads and writes are checked at several widths, along with the claim and release
 * of master and slave services and their failure messages. connect sets up the connection, board
 * info and main cable once; tests that change the cable name or the board list put them back in
 * finally blocks so that later tests still see the main cable.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quabelia.bts.SysConService.AccessMode;
import com.quabelia.bts.SysConService.DeviceType;
import com.quabelia.bts.SysConService.ServiceType;

/**
 * Rules under the Quartus Shell jobs: Tcl quoting and lists, version order, cable index, board
 * matching, master commands and their decoding, service claims and their failures.
 */
class ShellRulesTest {

    /**
     * This is the cable that setup is expected to select, and tests that try other names reset to
     * it.
     */
    private static final String CABLE = "USB-JTAG on localhost (1-3)";
    private static ClientApp clientApp;

    @BeforeAll
    static void connect() throws Exception {
        clientApp = new ClientApp();
        clientApp.connect();
        new JtagInfo(clientApp).retrieveBoardsInfo();
        clientApp.setJtagCableName(new JtagSelector(clientApp).getMainJtagCableName());
    }

    @AfterAll
    static void close() throws Exception {
        if (null != clientApp) {
            clientApp.tearDown();
        }
    }

    @Test
    void tclQuoteAndSplitAgreeWithTcl() throws Exception {
        List<String> words = List.of(CABLE, "/devices/AGM039@2#1-3/(link)/JTAG/phy_0/master",
                "a{b c", "}x", "p\\q", "say \"hi\"", "$x [y]; z", "", "tab\there");
        // Builds a Tcl list command with every word quoted by tclQuote; correct quoting makes the
        // interpreter see one element per word, including the empty string and words with braces,
        // quotes, backslashes, $, brackets and semicolons.
        StringBuilder cmd = new StringBuilder("list");
        for (String w : words) {
            cmd.append(' ').append(TclUtilities.tclQuote(w));
        }
        // llength counts the elements on the Tcl side, and the next line checks that splitting the
        // echoed list gives back the same words.
        assertEquals(words.size(), Integer.parseInt(clientApp.runCmd("llength [" + cmd + "]")));
        assertEquals(words, TclUtilities.splitTclList(clientApp.runCmd(cmd.toString())));

        // This local check of splitTclList shows that any whitespace separates words and that
        // double quotes group and unescape \". Braces group their content as written, keeping
        // nested braces and a backslash before a brace.
        assertEquals(List.of("a", "b c", "d {e f}", "x\"y", "g", "x\\}y"),
                TclUtilities.splitTclList(" a \"b c\"\t{d {e f}}\n\"x\\\"y\"  g {x\\}y}"));
    }

    @Test
    void serverPidIsTakenFromItsOwnListeningPort() throws Exception {
        Path listing = Path.of("state/netstat.txt");
        Files.createDirectories(listing.getParent());
        // The first line listens on port 38120, whose text starts with 3812; expecting 4567 shows
        // that the port must match as a whole number, not as a substring.
        Files.writeString(listing, "tcp        0      0 0.0.0.0:38120    0.0.0.0:*    LISTEN      111/other\n"
                + "tcp        0      0 127.0.0.1:3812   0.0.0.0:*    LISTEN      4567/tclsh\n");
        try {
            assertEquals(4567, clientApp.getJavaPIDLinux(3812));
        } finally {
            Files.delete(listing);
        }
    }

    @Test
    void versionCompareIsNumericPerPart() {
        // Parts compare as numbers from the left: 23 > 21 decides the first case and 9 < 14 rules
        // out string order. 21.10 > 21.3 because 10 > 3, and 14.1 ranks below 14.1.2 when the
        // shared parts are equal.
        assertEquals(1, QuartusVersionChecker.versionCompare("23.4.0 Build 79", "21.3"));
        assertEquals(-1, QuartusVersionChecker.versionCompare("20.1", "21.3"));
        assertEquals(0, QuartusVersionChecker.versionCompare("21.3", "21.3"));
        assertEquals(-1, QuartusVersionChecker.versionCompare("9.1", "14.1"));
        assertEquals(1, QuartusVersionChecker.versionCompare("21.10", "21.3"));
        assertEquals(-1, QuartusVersionChecker.versionCompare("14.1", "14.1.2"));
    }

    @Test
    void cableIndexFromJtagconfig() {
        // A different port, a different host or no bracketed part all give index 0, and the static
        // mainCableIndex follows the latest lookup.
        try {
            clientApp.setJtagCableName("USB-JTAG on localhost (2-1)");
            assertEquals(0, clientApp.getCableIndex());
            clientApp.setJtagCableName("USB-JTAG on remote (1-3)");
            assertEquals(0, clientApp.getCableIndex());
            clientApp.setJtagCableName("USB-JTAG");
            assertEquals(0, clientApp.getCableIndex());
            assertEquals(0, ClientApp.mainCableIndex);
        } finally {
            // Restored in finally so that a failed assertion still leaves the shared cable in
            // place for the other tests.
            clientApp.setJtagCableName(CABLE);
        }
        assertEquals(1, clientApp.getCableIndex());
        assertEquals(1, ClientApp.mainCableIndex);
    }

    /**
     * Each device goes into the device list, and then into the MAX list if its name starts with
     * 10M, 5M or VT, otherwise into the FPGA list.
     */
    private static BoardInfo board(String cable, String... devices) {
        BoardInfo b = new BoardInfo(cable);
        for (String d : devices) {
            Map<String, String> m = Map.of("DEVICE_NAME", d, "JTAG_CABLE_NAME", cable);
            b.addDeviceInfo(m);
            if (d.matches("(10M|5M|VT).*")) {
                b.addMaxInfo(m);
            } else {
                b.addFpgaInfo(m);
            }
        }
        return b;
    }

    @Test
    void boardsMatchedByMaxAndFpgaNames() {
        // The real board list is saved so that the finally block can put it back.
        ArrayList<BoardInfo> found = clientApp.getBoardInfoArray();
        BoardInfo both = board("c1", "10M50DA@1#1-1", "1SG280@2#1-1");
        BoardInfo maxOnly = board("c2", "5M570Z@1#1-2");
        BoardInfo fpgaOnly = board("c3", "AGFB014@1#1-3");
        BoardInfo otherFpga = board("c4", "VTMAX@1#1-4", "EP4CE22@2#AG-4");
        try {
            clientApp.setBoardInfoArray(new ArrayList<>(List.of(both, maxOnly, fpgaOnly, otherFpga)));
            // maxOnly matches with no FPGA at all, but otherFpga is rejected despite its VTMAX
            // device, so an FPGA name, when present, decides too: 1SG280 is accepted and EP4CE22
            // is not.
            assertEquals(List.of(both, maxOnly), clientApp.getMatchedBoardInfoArray());
            clientApp.setBoardInfoArray(new ArrayList<>(List.of(fpgaOnly, otherFpga)));
            // When no board matches, the selector returns an empty cable name instead of throwing.
            assertEquals("", new JtagSelector(clientApp).getMainJtagCableName());
        } finally {
            clientApp.setBoardInfoArray(found);
        }
    }

    @Test
    void masterCommandsAndDecoding() throws Exception {
        // The FPGA master phy_17 is claimed exclusively, and closeService in finally releases it
        // even if an assertion fails.
        MasterService ms = new MasterService(clientApp, DeviceType.FPGA, 2, "phy_17", 0, 0, AccessMode.EXCLUSIVE);
        try {
            ms.masterWrite32(0x100, 0xDEADBEEF);
            assertEquals(0xDEADBEEF, ms.masterRead32(0x100));
            ms.masterWrite16(0x104, 0xFFFE);
            assertEquals(0xFFFE, ms.masterRead16(0x104));
            // An 8-bit write of 0x1FF keeps only the low 8 bits, so 0xFF reads back.
            ms.masterWrite8(0x106, 0x1FF);
            assertEquals(0xFF, ms.masterRead8(0x106));

            ms.masterWriteWords(0x200, new int[] {0x11223344, -1});
            assertArrayEquals(new int[] {0x11223344, -1}, ms.masterReadWords(0x200, 2));
            // Bytes come back lowest address first: word 0x11223344 gives 44 33 22 11, and the
            // fifth byte is the low byte of -1, which is 0xFF, or -1 as a Java byte.
            assertArrayEquals(new byte[] {0x44, 0x33, 0x22, 0x11, -1}, ms.masterReadBytes(0x200, 5));
            ms.masterWriteBytes(0x208, new byte[] {(byte) 0x80, 1, 2, (byte) 0xFF});
            // The bytes 80 01 02 FF at 0x208 read back as the word 0xFF020180, again with the
            // lowest address in the low byte.
            assertEquals(0xFF020180, ms.masterRead32(0x208));
            ms.masterWriteHalfWords(0x20C, new int[] {0xBEEF, -2});
            // Half-words read back unsigned, so -2 returns as 0xFFFE.
            assertArrayEquals(new int[] {0xBEEF, 0xFFFE}, ms.masterReadHalfWords(0x20C, 2));
        } finally {
            ms.closeService();
        }
    }

    @Test
    void claimsAndTheirFailures() throws Exception {
        // a spans 0xC0 to 0xFF and c spans 0x100 to 0x13F; a 64-byte claim at 0xA0 covers 0xA0 to
        // 0xDF, which overlaps a and is refused, but it succeeds once a is closed.
        MasterService a = new MasterService(clientApp, DeviceType.MAX, 1, "VT", 0xC0, 64, AccessMode.EXCLUSIVE);
        MasterService c = new MasterService(clientApp, DeviceType.MAX, 1, "VT", 0x100, 64, AccessMode.EXCLUSIVE);
        IOException refused = assertThrows(IOException.class,
                () -> new MasterService(clientApp, DeviceType.MAX, 1, "VT", 0xA0, 64, AccessMode.EXCLUSIVE));
        assertTrue(refused.getMessage().startsWith("Claim master service failed!"), refused.getMessage());
        a.closeService();
        MasterService b = new MasterService(clientApp, DeviceType.MAX, 1, "VT", 0xA0, 64, AccessMode.EXCLUSIVE);
        b.closeService();
        c.closeService();

        SlaveService s = new SlaveService(clientApp, DeviceType.FPGA, 2, "altera_avalon_pio.s1", "pio_qsfp_ctrl");
        // The first word of servicePath is passed to MarkerGetInfo, whose FULL_HPATH is expected
        // to be the requested name.
        Map info = new MarkerGetInfo(clientApp).getInfo(TclUtilities.splitTclList(s.servicePath).get(0));
        assertEquals("pio_qsfp_ctrl", info.get("FULL_HPATH"));
        s.closeService();

        // pio_led requested under the SPI slave type is expected to fail the claim.
        assertThrows(IOException.class,
                () -> new SlaveService(clientApp, DeviceType.FPGA, 2, "altera_avalon_spi.spi_control_port", "pio_led"));
        IOException unsupported = assertThrows(IOException.class, () -> new SysConService(clientApp,
                ServiceType.DASHBOARD, DeviceType.FPGA, 2, "", "phy_0", 0, 0, AccessMode.READWRITE));
        assertTrue(unsupported.getMessage().startsWith("Claim dashboard service failed!"));
        try {
            // A cable with no board info makes the constructor fail with the board-info message.
            clientApp.setJtagCableName("USB-JTAG on localhost (9-9)");
            IOException noBoard = assertThrows(IOException.class,
                    () -> new MasterService(clientApp, DeviceType.MAX, 1, "VT", 0, 0, AccessMode.READWRITE));
            assertEquals("Board info is empty!\n", noBoard.getMessage());
        } finally {
            clientApp.setJtagCableName(CABLE);
        }

        // A ClientApp that was never connected makes the claim fail with the connection message,
        // and tearDown still runs in finally.
        ClientApp unconnected = new ClientApp();
        try {
            IOException notConnected = assertThrows(IOException.class,
                    () -> new MasterService(unconnected, DeviceType.MAX, 1, "VT", 0, 0, AccessMode.READWRITE));
            assertEquals("Failed to connect to System Console Server!\n", notConnected.getMessage());
        } finally {
            unconnected.tearDown();
        }
    }
}
