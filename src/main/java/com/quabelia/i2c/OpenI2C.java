package com.quabelia.i2c;

import java.io.IOException;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.SlaveService;

/**
 * Driver for the OpenCores I2C master core. Each call writes TXR and a command to CR, then waits
 * until the transfer-in-progress flag drops. Every poll gives up after POLLS register reads.
 */
public class OpenI2C extends I2CDrv
{
    //---< Registers (32-bit word index) >---//-----------------------------------------------------//
    private static final int PRER_LO    = 0;
    private static final int PRER_HI    = 1;
    private static final int CTR        = 2;
    private static final int TXR        = 3;    // write: TXR, read: RXR
    private static final int CR         = 4;    // write: CR, read: SR

    private static final int CTR_EN     = 0x80;
    private static final int CR_STA     = 0x80;
    private static final int CR_STO     = 0x40;
    private static final int CR_RD      = 0x20;
    private static final int CR_WR      = 0x10;
    private static final int CR_ACK     = 0x08;
    private static final int SR_RXACK   = 0x80;
    private static final int SR_BUSY    = 0x40;
    private static final int SR_TIP     = 0x02;

    private static final int POLLS      = 100;

    public OpenI2C(MasterService ms, int base)
    {
        this.masterService = ms;
        this.baseAddr = base;
        this.serviceType = 0;
    }

    public OpenI2C(SlaveService ss)
    {
        this.slaveService = ss;
        this.serviceType = 1;
    }

    /**
     * clk is the core's input clock in Hz; speed 0 gives 100 kHz, any other value 400 kHz. The
     * prescaler is written while the core is disabled, then the core is enabled.
     */
    @Override
    public void init(int clk, int speed) throws Exception
    {
        int prescale = clk / (5 * ((speed == 0) ? 100000 : 400000)) - 1;
        IOWR(CTR, 0);
        IOWR(PRER_LO, prescale & 0xFF);
        IOWR(PRER_HI, (prescale >> 8) & 0xFF);
        IOWR(CTR, CTR_EN);
    }

    @Override
    public void exit() throws Exception
    {
        IOWR(CTR, 0);
    }

    /**
     * Sends a (repeated) start and the 7-bit address; read 1 selects read direction.
     */
    @Override
    public int start(int addr, int read) throws Exception
    {
        IOWR(TXR, ((addr & 0x7F) << 1) | (read & 1));
        IOWR(CR, CR_STA | CR_WR);
        return waitAck();
    }

    /**
     * Sends one byte, with a stop after it when last is 1.
     */
    @Override
    public int write(int data, int last) throws Exception
    {
        IOWR(TXR, data & 0xFF);
        IOWR(CR, CR_WR | (last == 1 ? CR_STO : 0));
        return waitAck();
    }

    /**
     * Reads one byte; with last 1 it answers NACK and sends a stop.
     */
    @Override
    public int read(int last) throws Exception
    {
        IOWR(CR, CR_RD | (last == 1 ? CR_ACK | CR_STO : 0));
        waitAck();
        return IORD(TXR) & 0xFF;
    }

    @Override
    public void stop() throws Exception
    {
        IOWR(CR, CR_STO);
        for (int i = 0; i < POLLS; i++)
        {
            if ((IORD(CR) & SR_BUSY) == 0)
            {
                return;
            }
        }
        throw new IOException("I2C stop timeout");
    }

    //---< Private Methods >---//---------------------------------------------------------------------//
    /**
     * Waits for the transfer to finish and returns I2C_NOACK when the slave did not acknowledge.
     */
    private int waitAck() throws Exception
    {
        for (int i = 0; i < POLLS; i++)
        {
            int sr = IORD(CR);
            if ((sr & SR_TIP) == 0)
            {
                return ((sr & SR_RXACK) != 0) ? I2C_NOACK : I2C_ACK;
            }
        }
        throw new IOException("I2C transfer timeout");
    }
}
