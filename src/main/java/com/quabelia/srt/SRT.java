package com.quabelia.srt;

import java.io.IOException;

import com.quabelia.bts.ClientApp;
import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SysConService;
import com.quabelia.msg.FanPara;

/**
 * Mailbox shared with the Nios on the system MAX, reached through a MAX master service.
 * <p>
 * Layout (absolute addresses, MAILBOX_BASE = 0x200, MAILBOX_SIZE = 0x40):
 * <pre>
 * 0x200  LOCK     0 = free, else the token of the host holding the mailbox
 * 0x204  COMMAND  bits 7-0 first id byte, bits 15-8 second id byte, bits 23-16 CMD_SET/CMD_GET
 * 0x208  COUNT    number of FanPara entries in PAYLOAD
 * 0x210  PAYLOAD  COUNT entries of FanPara.SIZE bytes each (low, high, three more bytes)
 * </pre>
 * setFanPara writes PAYLOAD, COUNT and then COMMAND; getFanPara writes COMMAND and reads COUNT
 * and PAYLOAD, so a plain memory returns what was last set.
 */
public class SRT {
    private static final int MAILBOX_BASE = 0x200;
    private static final int MAILBOX_SIZE = 0x40;
    private static final int LOCK_ADDR = MAILBOX_BASE;
    private static final int COMMAND_ADDR = MAILBOX_BASE + 0x4;
    private static final int COUNT_ADDR = MAILBOX_BASE + 0x8;
    private static final int PAYLOAD_ADDR = MAILBOX_BASE + 0x10;
    private static final int MAX_ENTRIES = (MAILBOX_BASE + MAILBOX_SIZE - PAYLOAD_ADDR) / FanPara.SIZE;
    private static final int CMD_SET = 1;
    private static final int CMD_GET = 2;
    /** Lock attempts and the pause between them. */
    private static final int LOCK_TRIES = 10;
    private static final int LOCK_WAIT_MS = 50;

    private final ClientApp clientApp;
    private final int token;
    private MasterService masterService;

    public SRT(ClientApp capp) {
        this.clientApp = capp;
        // The lock token identifies this host process; it is never 0 (free).
        int pid = (int) ProcessHandle.current().pid();
        this.token = (pid == 0) ? 1 : pid;
    }

    /**
     * Claims the mailbox range on the MAX master.
     *
     * @param dindex   MAX device index
     * @param pathName master path name, e.g. "VT"
     * @throws IOException if the claim fails
     */
    public void init(int dindex, String pathName) throws IOException {
        QUARTUS.myLogger.info("[SRT->init]: Claim MAX master service for the mailbox.");
        masterService = new MasterService(clientApp, SysConService.DeviceType.MAX, dindex, pathName,
                MAILBOX_BASE, MAILBOX_SIZE, SysConService.AccessMode.READWRITE);
    }

    public void close() {
        if (null != masterService) {
            masterService.closeService();
            masterService = null;
        }
    }

    /**
     * @param acquire true takes the mailbox lock, false releases it
     * @return true if the lock was taken (or released); false if another host holds it, no
     *         service is claimed or an access failed
     */
    public synchronized boolean getlock(boolean acquire) {
        if (null == masterService) {
            return false;
        }
        try {
            if (!acquire) {
                int owner = masterService.masterRead32(LOCK_ADDR);
                if (owner == token) {
                    masterService.masterWrite32(LOCK_ADDR, 0);
                }
                return owner == token || owner == 0;
            }
            for (int i = 0; i < LOCK_TRIES; i++) {
                int owner = masterService.masterRead32(LOCK_ADDR);
                if (owner == 0 || owner == token) {
                    masterService.masterWrite32(LOCK_ADDR, token);
                    if (masterService.masterRead32(LOCK_ADDR) == token) {
                        return true;
                    }
                }
                Thread.sleep(LOCK_WAIT_MS);
            }
            QUARTUS.myLogger.warning("[SRT->getlock]: Mailbox is locked by another host.");
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Writes fan parameters to the mailbox.
     *
     * @return true if written
     */
    public synchronized boolean setFanPara(byte id0, byte id1, FanPara[] paraArray) {
        if (null == masterService || null == paraArray || paraArray.length > MAX_ENTRIES) {
            return false;
        }
        byte[] payload = new byte[paraArray.length * FanPara.SIZE];
        for (int i = 0; i < paraArray.length; i++) {
            System.arraycopy(paraArray[i].toBytes(), 0, payload, i * FanPara.SIZE, FanPara.SIZE);
        }
        try {
            masterService.masterWriteBytes(PAYLOAD_ADDR, payload);
            masterService.masterWrite32(COUNT_ADDR, paraArray.length);
            masterService.masterWrite32(COMMAND_ADDR, command(CMD_SET, id0, id1));
            return true;
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }
    }

    /**
     * Reads fan parameters from the mailbox.
     *
     * @return the entries, or null if none are there or an access failed
     */
    public synchronized FanPara[] getFanPara(byte id0, byte id1) {
        if (null == masterService) {
            return null;
        }
        try {
            masterService.masterWrite32(COMMAND_ADDR, command(CMD_GET, id0, id1));
            int count = masterService.masterRead32(COUNT_ADDR);
            if (count <= 0 || count > MAX_ENTRIES) {
                return null;
            }
            byte[] payload = masterService.masterReadBytes(PAYLOAD_ADDR, count * FanPara.SIZE);
            if (payload.length != count * FanPara.SIZE) {
                return null;
            }
            FanPara[] paraArray = new FanPara[count];
            for (int i = 0; i < count; i++) {
                int p = i * FanPara.SIZE;
                paraArray[i] = new FanPara(payload[p], payload[p + 1], payload[p + 2], payload[p + 3], payload[p + 4]);
            }
            return paraArray;
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return null;
        }
    }

    private static int command(int cmd, byte id0, byte id1) {
        return (cmd << 16) | ((id1 & 0xFF) << 8) | (id0 & 0xFF);
    }
}
