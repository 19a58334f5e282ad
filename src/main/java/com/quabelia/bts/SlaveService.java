package com.quabelia.bts;

import java.io.IOException;

/**
 * This class wraps the interface functions for "slave" service type
 * .
 */
public class SlaveService extends SysConService {

    /**
     * Claims the slave service whose type is typeName and whose FULL_HPATH contains pathName.
     * Base address, size and access mode play no part in a slave claim, so none is taken.
     */
    public SlaveService(final ClientApp capp,
                        final SysConService.DeviceType dtype,
                        final int dindex,
                        final String typeName,
                        final String pathName) throws IOException {
        super(capp, ServiceType.SLAVE, dtype, dindex, typeName, pathName, 0, 0, AccessMode.READWRITE);
    }

    /**
     * Read uint32 from slave service by giving offset
     *
     * @param addr  Byte offset within the slave
     * @return      uint32 data read from given offset
     * @throws      IOException
     */
    public int slaveRead32(final int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("slave_read_32 %s %s 1",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL)));
        return Long.decode(resp).intValue();
    }

    /**
     * Write uint32 data to slave service by giving offset
     *
     * @param addr  Byte offset within the slave
     * @param data  Data to write to that offset
     * @throws      IOException
     */
    public void slaveWrite32(final int addr, final int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL = data & 0xFFFFFFFFL;
        clientApp.runCmd(String.format("slave_write_32 %s %s %s",
                                       TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),Long.toString(dataL)));
    }

    /**
     * Read uint8 from slave service by giving offset
     *
     * @param addr  Byte offset within the slave
     * @return      uint8 data (0..255) read from given offset
     * @throws      IOException
     */
    public int slaveRead8(final int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("slave_read_8 %s %s 1",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL)));
        // Masked so that callers can join bytes, e.g. (high<<8)|low.
        return Long.decode(resp).intValue() & 0xFF;
    }

    /**
     * Write uint8 data to slave service by giving offset
     *
     * @param addr  Byte offset within the slave
     * @param data  Data to write; only the low 8 bits are sent
     * @throws      IOException
     */
    public void slaveWrite8(final int addr, final int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        long dataL = data & 0x000000FFL;
        clientApp.runCmd(String.format("slave_write_8 %s %s %s",
                                       TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),Long.toString(dataL)));
    }
}
