/*
 * Exercises I2CCont and SPICont against one connected ClientApp whose services are claimed once
 * for all tests. Two exclusive MAX master windows, at 0xC0 and 0x140, each back an I2C core; the
 * SPI tests claim an FPGA slave or master themselves and close it afterwards. Most calls run
 * through severeDuring, which collects the SEVERE messages QUARTUS.myLogger publishes and fails
 * the call after 30 seconds. The tests therefore check both the returned values and the driver's
 * logged errors, and several I2C failures show up as -1 or 0 plus log lines rather than as
 * exceptions.
 */
package com.quabelia.i2c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quabelia.bts.ClientApp;
import com.quabelia.bts.JtagInfo;
import com.quabelia.bts.JtagSelector;
import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SlaveService;
import com.quabelia.bts.SysConService.AccessMode;
import com.quabelia.bts.SysConService.DeviceType;
import com.quabelia.spi.SPICont;

/**
 * I2C/SPI library calls L1-L5 as the Power and Clock windows and GPIO make them, and their error
 * paths.
 */
class I2cSpiTest {

    /**
     * This slave type is used to claim the SPI cores by name.
     */
    private static final String SPI_TYPE = "altera_avalon_spi.spi_control_port";
    /**
     * The bound is enforced preemptively, so a hung transfer fails the test instead of blocking
     * the run.
     */
    private static final Duration BOUND = Duration.ofSeconds(30);
    private static ClientApp clientApp;
    private static int maxIndex;
    private static int fpgaIndex;
    private static MasterService pwr2Service;
    private static MasterService moduleService;
    private static I2CCont pwr2;
    private static I2CCont module;

    @BeforeAll
    static void claim() throws Exception {
        clientApp = new ClientApp();
        clientApp.connect();
        new JtagInfo(clientApp).retrieveBoardsInfo();
        clientApp.setJtagCableName(new JtagSelector(clientApp).getMainJtagCableName());
        // The device indexes come from the first MAX and first FPGA on the main board, so board
        // info and the main cable must be set first.
        maxIndex = clientApp.getMainBoardInfo().getMaxInfoArray().get(0).getDeviceIndex();
        fpgaIndex = clientApp.getMainBoardInfo().getFpgaInfoArray().get(0).getDeviceIndex();
        // Each I2C core gets its own exclusive 64-byte window, and the base passed to I2CCont
        // repeats that window's base.
        pwr2Service = new MasterService(clientApp, DeviceType.MAX, maxIndex, "VT", 0xC0, 64, AccessMode.EXCLUSIVE);
        moduleService = new MasterService(clientApp, DeviceType.MAX, maxIndex, "VT", 0x140, 64, AccessMode.EXCLUSIVE);
        pwr2 = new I2CCont(pwr2Service, 0xC0);
        // The first test's messages read these arguments as a 50 MHz input clock and a 100 kHz
        // bus.
        pwr2.init(50000000, 0);
        module = new I2CCont(moduleService, 0x140);
        module.init(50000000, 0);
    }

    @AfterAll
    static void release() throws Exception {
        if (null != clientApp) {
            clientApp.tearDown();
        }
    }

    /** The SEVERE messages logged while code runs. */
    private static List<String> severeDuring(Runnable code) {
        // The list is synchronized because the handler runs on whichever thread logs, including
        // threads that the code under test starts.
        List<String> logged = Collections.synchronizedList(new ArrayList<>());
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // getMessage gives the raw message, not one formatted with its parameters.
                if (r.getLevel() == Level.SEVERE) {
                    logged.add(r.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally, so it stops collecting even after a timeout.
        QUARTUS.myLogger.addHandler(h);
        try {
            // assertTimeoutPreemptively runs the code on another thread and abandons it after
            // BOUND.
            assertTimeoutPreemptively(BOUND, code::run);
        } finally {
            QUARTUS.myLogger.removeHandler(h);
        }
        return logged;
    }

    @Test
    void initAndRegisterReadsMsbFirst() throws Exception {
        // These are the registers at word offsets 8, 9 and 10: 50 MHz / 100 kHz gives 500 cycles
        // per bit, split into 300 low and 200 high, plus 15 cycles of SDA hold.
        assertEquals(300, pwr2Service.masterRead32(0xC0 + 4 * 8), "SCL low at 50 MHz, 100 kHz");
        assertEquals(200, pwr2Service.masterRead32(0xC0 + 4 * 9), "SCL high");
        assertEquals(15, pwr2Service.masterRead32(0xC0 + 4 * 10), "SDA hold");
        int[] got = new int[3];
        assertTrue(severeDuring(() -> {
            got[0] = pwr2.readReg8(0x1C, 0x02);
            got[1] = pwr2.readReg16(0x1C, 0x02);
            got[2] = pwr2.readReg32(0x42, 0x8B);
        }).isEmpty());
        // Multi-byte reads are built most significant byte first: register 2 gives 0x2D and
        // register 3 gives 0x80, so the 16-bit read yields 0x2D80.
        assertArrayEquals(new int[] {0x2D, 0x2D80, 0x8D030100}, got);
        // Bit 0 of the word at offset 2 must be clear once the transfer ends.
        assertEquals(0, pwr2Service.masterRead32(0xC0 + 4 * 2) & 1, "core disabled after the transfer");
    }

    @Test
    void twoThreadsOnOneCoreEachGetTheirOwnDevice() throws Exception {
        List<Integer> wrong = Collections.synchronizedList(new ArrayList<>());
        Thread other = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                int v = pwr2.readReg32(0x42, 0x8B);
                if (v != 0x8D030100) {
                    wrong.add(v);
                }
            }
        });
        List<String> errors = severeDuring(() -> {
            other.start();
            for (int i = 0; i < 20; i++) {
                int v = pwr2.readReg8(0x1C, 0x02);
                if (v != 0x2D) {
                    wrong.add(v);
                }
            }
            try {
                // The join happens inside severeDuring so that the other thread's errors are
                // captured before the handler is removed.
                other.join();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(errors.isEmpty(), errors.toString());
        assertTrue(wrong.isEmpty(), wrong.toString());
    }

    @Test
    void writeReg8ThenReadBack() {
        int[] got = new int[2];
        assertTrue(severeDuring(() -> {
            got[0] = pwr2.readReg8(0x1D, 0x19);
            pwr2.writeReg8(0x1D, 0x19, 0x01);
            got[1] = pwr2.readReg8(0x1D, 0x19);
        }).isEmpty());
        assertArrayEquals(new int[] {0x0E, 0x01}, got);
    }

    @Test
    void muxChannelSelectThenQsfpTemperature() {
        int[] got = new int[1];
        assertTrue(severeDuring(() -> {
            // A single byte 0x04 written to address 0x70 comes before the 16-bit read of register
            // 14 at 0x50, and the expected 0x2300 depends on it.
            module.i2cWrite8(0x70, 0x04);
            got[0] = module.readReg16(0x50, 14);
        }).isEmpty());
        assertEquals(0x2300, got[0]);
    }

    @Test
    void absentDeviceFailsAfterFiveTries() {
        int[] got = new int[2];
        // No device answers at 0x1E, so readReg8 returns -1 after logging one SEVERE line per
        // attempt, five in all; the first line names the address in lowercase hex.
        List<String> readErrors = severeDuring(() -> got[0] = pwr2.readReg8(0x1E, 0x02));
        assertEquals(-1, got[0]);
        assertEquals(5, readErrors.size(), readErrors.toString());
        assertTrue(readErrors.get(0).contains("addr 0x1e"), readErrors.get(0));

        // A write to the absent address 0x71 also logs five failures.
        assertEquals(5, severeDuring(() -> module.i2cWrite8(0x71, 0x04)).size());
        // The next read from a present device gets 0x2D with no errors.
        assertTrue(severeDuring(() -> got[1] = pwr2.readReg8(0x1C, 0x02)).isEmpty(), "the NACK is cleared");
        assertEquals(0x2D, got[1]);
    }

    @Test
    void retriedReadKeepsOnlyTheRetrysByte() throws Exception {
        // The stand-in never fails a read once it has started, so the driver fails its first check.
        I2CCont cont = new I2CCont(pwr2Service, 0xC0);
        // The private i2cDrv field is swapped by reflection for an AvalonI2C whose checkStatus
        // throws exactly once, which forces one retry of the next transfer.
        java.lang.reflect.Field drv = I2CCont.class.getDeclaredField("i2cDrv");
        drv.setAccessible(true);
        drv.set(cont, new AvalonI2C(pwr2Service, 0xC0) {
            private boolean failed;

            @Override
            public void checkStatus() throws Exception {
                if (!failed) {
                    failed = true;
                    throw new IOException("bus error on the first attempt");
                }
                super.checkStatus();
            }
        });
        int[] got = new int[2];
        // The logged messages are not checked here, since the forced failure may log; pwr2 first
        // sets the device's register pointer to 2 through the shared core.
        severeDuring(() -> {
            got[0] = pwr2.readReg8(0x1C, 0x02);
            got[1] = cont.i2cRead8(0x1C); // 0x80 (reg 3) on the failed attempt, 0x2E (reg 4) on the retry
        });
        assertArrayEquals(new int[] {0x2D, 0x2E}, got);
    }

    @Test
    void coreZeroScanOverAClosedServiceFindsNothing() throws Exception {
        // The window at 0x80 is claimed for core 0 and then closed before use, so driver calls on
        // it fail.
        MasterService pwrService = new MasterService(clientApp, DeviceType.MAX, maxIndex, "VT", 0x80, 64, AccessMode.EXCLUSIVE);
        I2CCont core0 = new I2CCont(0, pwrService, 0x80);
        pwrService.closeService();
        int[] got = new int[1];
        // i2cScan(0x48, false, 0) is expected to log at least one SEVERE line and still return 0.
        assertTrue(severeDuring(() -> got[0] = core0.i2cScan(0x48, false, 0)).size() > 0, "the driver threw");
        assertEquals(0, got[0]);
    }

    @Test
    void spiWriteAndSync() throws Exception {
        SlaveService spiSlave = new SlaveService(clientApp, DeviceType.FPGA, fpgaIndex, SPI_TYPE, "spi_0");
        MasterService spiMaster = new MasterService(clientApp, DeviceType.FPGA, fpgaIndex, "phy_0/master", 384, 48,
                AccessMode.EXCLUSIVE);
        try {
            SPICont bySlave = new SPICont(spiSlave);
            bySlave.spi_config(0, 8);
            byte[][] replies = new byte[2][];
            // spi_write returns 0, and the last byte sent is then readable at slave offset 4.
            int written = assertTimeoutPreemptively(BOUND, () -> bySlave.spi_write(new byte[] {0x11, 0x22}, 2));
            assertEquals(0, written);
            assertEquals(0x22, spiSlave.slaveRead8(4), "last byte sent through TXDATA");
            // One byte is sent and three reply bytes come back; afterwards register 0x14 holds 1
            // and control at 0xC is back to 0.
            replies[0] = assertTimeoutPreemptively(BOUND, () -> bySlave.spi_sync(new byte[] {(byte) 0xD0}, 1, 3));
            assertEquals(1, spiSlave.slaveRead32(0x14), "chip select 0");
            assertEquals(0, spiSlave.slaveRead32(0xC), "control released");

            // The same core is reached through the master window at 384, with its registers at
            // 0x180, which is 384, and it must give the same 0x80 replies.
            SPICont byMaster = new SPICont(spiMaster, 0x180);
            byMaster.spi_config(0, 8);
            replies[1] = assertTimeoutPreemptively(BOUND, () -> byMaster.spi_sync(new byte[] {(byte) 0xD0}, 1, 2));
            assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80}, replies[0]);
            assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x80}, replies[1]);
        } finally {
            spiSlave.closeService();
            spiMaster.closeService();
        }
        // spi_9 names no core, so the claim is expected to fail.
        assertThrows(IOException.class,
                () -> new SlaveService(clientApp, DeviceType.FPGA, fpgaIndex, SPI_TYPE, "spi_9"));
    }

    @Test
    void spiWordModeReadOfSixBytes() throws Exception {
        SlaveService spiSlave = new SlaveService(clientApp, DeviceType.FPGA, fpgaIndex, SPI_TYPE, "spi_0");
        try {
            SPICont words = new SPICont(spiSlave);
            // With 32 as the second argument, six bytes span two words; the first word's 0x80
            // lands in its last byte, so words unpack most significant byte first and the second
            // word is cut to two bytes.
            words.spi_config(0, 32);
            byte[] six = new byte[6];
            assertEquals(0, (int) assertTimeoutPreemptively(BOUND, () -> words.spi_read(six, 6)));
            assertArrayEquals(new byte[] {0, 0, 0, (byte) 0x80, 0, 0}, six);
            assertEquals(0, spiSlave.slaveRead32(0xC), "control released");
        } finally {
            spiSlave.closeService();
        }
    }

    @Test
    void spiWordModeReplyMarkerEndsWithinTheRequestedLength() throws Exception {
        SlaveService spiSlave = new SlaveService(clientApp, DeviceType.FPGA, fpgaIndex, SPI_TYPE, "spi_0");
        SPICont bytes = new SPICont(spiSlave);
        bytes.spi_config(0, 8);
        try {
            // The stand-in Si5518 answers a REFERENCE_STATUS read with the low byte of word 0x10:
            // from the second reply word on, every received word holds the 0x7B marker.
            bytes.spi_write(new byte[] {(byte) 0xC0, 0x16}, 2);
            // The marker 0x7B is written to offset 0x10, and finally resets that offset to 0.
            spiSlave.slaveWrite32(0x10, 0x7B);
            SPICont words = new SPICont(spiSlave);
            words.spi_config(0, 32);
            byte[] eight = new byte[8];
            // Four bytes go out and eight come back: the first reply word ends in 0x80 and the
            // second ends in the marker, inside the requested eight bytes.
            assertEquals(0, (int) assertTimeoutPreemptively(BOUND,
                    () -> words.spi_sync(new byte[] {(byte) 0xD0, 0, 0, 0}, 4, eight, 8)));
            assertArrayEquals(new byte[] {0, 0, 0, (byte) 0x80, 0, 0, 0, 0x7B}, eight);
            assertEquals(0, spiSlave.slaveRead32(0xC), "control released");
        } finally {
            // The marker register and the device are reset before closeService, because both
            // resets still need the claim open.
            spiSlave.slaveWrite32(0x10, 0);
            bytes.spi_write(new byte[] {(byte) 0xC0, 0x00}, 2);
            spiSlave.closeService();
        }
    }
}
