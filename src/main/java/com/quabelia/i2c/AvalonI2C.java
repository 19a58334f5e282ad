package com.quabelia.i2c;

import java.io.IOException;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.SlaveService;

/**
 * Driver for the Avalon I2C master core. Every bus step is one command word pushed into the
 * TFR_CMD FIFO: bit 9 sends a (repeated) start, bit 8 a stop after the byte, bits 7:0 hold the
 * address byte or the data. After a read-direction start each command reads one byte into the RX
 * FIFO instead of sending one. Every poll gives up after POLLS register reads.
 */
public class AvalonI2C extends I2CDrv
{
    //---< Registers (32-bit word index) >---//-----------------------------------------------------//
    private static final int TFR_CMD            = 0;
    private static final int RX_DATA            = 1;
    private static final int CTRL               = 2;
    private static final int ISER               = 3;
    private static final int ISR                = 4;
    private static final int TFR_CMD_FIFO_LVL   = 6;
    private static final int RX_DATA_FIFO_LVL   = 7;
    private static final int SCL_LOW            = 8;
    private static final int SCL_HIGH           = 9;
    private static final int SDA_HOLD           = 10;

    private static final int CMD_STA            = 0x200;
    private static final int CMD_STO            = 0x100;
    private static final int CTRL_EN            = 0x01;
    private static final int CTRL_BUS_SPEED     = 0x02;
    private static final int ISR_NACK_DET       = 0x04;
    private static final int ISR_ARBLOST_DET    = 0x08;
    private static final int ISR_RX_OVER        = 0x10;

    private static final int POLLS              = 100;

    /**
     * CTRL value with the core disabled; init sets the bus speed bit here.
     */
    private int ctrl = 0;
    /**
     * True after a read-direction start, so that write() queues read commands.
     */
    private boolean reading = false;

    public AvalonI2C(MasterService ms, int base)
    {
        this.masterService = ms;
        this.baseAddr = base;
        this.serviceType = 0;
    }

    public AvalonI2C(SlaveService ss)
    {
        this.slaveService = ss;
        this.serviceType = 1;
    }

    /**
     * clk is the core's input clock in Hz. speed 0 gives standard mode (100 kHz), any other
     * value fast mode (400 kHz). SCL low takes 3/5 of the period, SDA is held 0.3 us after SCL
     * falls. The core is left disabled with its interrupts off and its error flags cleared.
     */
    @Override
    public void init(int clk, int speed) throws Exception
    {
        ctrl = (speed == 0) ? 0 : CTRL_BUS_SPEED;
        int period = clk / ((speed == 0) ? 100000 : 400000);
        int low = period * 3 / 5;

        IOWR(CTRL, ctrl);
        IOWR(ISER, 0);
        IOWR(SCL_LOW, low);
        IOWR(SCL_HIGH, period - low);
        IOWR(SDA_HOLD, clk / 1000000 * 3 / 10);
        IOWR(ISR, ISR_NACK_DET | ISR_ARBLOST_DET | ISR_RX_OVER);
    }

    @Override
    public void exit() throws Exception
    {
        IOWR(CTRL, ctrl);
    }

    @Override
    public void enable() throws Exception
    {
        IOWR(CTRL, ctrl | CTRL_EN);
    }

    @Override
    public void disable() throws Exception
    {
        IOWR(CTRL, ctrl);
    }

    /**
     * Sends a start (a repeated start when a transfer is open) and the 7-bit address with the
     * direction bit. isRestart needs no handling: the core repeats the start by itself.
     */
    @Override
    public int start(int addr, boolean isRead, boolean isRestart) throws Exception
    {
        reading = isRead;
        command(CMD_STA | ((addr & 0x7F) << 1) | (isRead ? 1 : 0));
        return ack();
    }

    /**
     * In write direction sends data and returns the slave's ACK/NOACK. After a read-direction
     * start it queues one byte read instead (data is ignored) and returns I2C_ACK. stop ends the
     * transfer after this byte.
     */
    @Override
    public int write(int data, boolean stop) throws Exception
    {
        int sto = stop ? CMD_STO : 0;
        if (reading)
        {
            command(sto);
            return I2C_ACK;
        }
        command(sto | (data & 0xFF));
        return ack();
    }

    /**
     * Returns the next byte of the RX FIFO, waiting for one to arrive.
     */
    @Override
    public int read() throws Exception
    {
        for (int i = 0; i < POLLS; i++)
        {
            if (IORD(RX_DATA_FIFO_LVL) > 0)
            {
                return IORD(RX_DATA) & 0xFF;
            }
        }
        throw new IOException("I2C read timeout");
    }

    /**
     * Throws when the core has seen a NACK or lost arbitration, clearing the flag first.
     */
    @Override
    public void checkStatus() throws Exception
    {
        int err = IORD(ISR) & (ISR_NACK_DET | ISR_ARBLOST_DET);
        if (err != 0)
        {
            IOWR(ISR, err);
            throw new IOException((err & ISR_NACK_DET) != 0 ? "I2C NACK" : "I2C arbitration lost");
        }
    }

    //---< Private Methods >---//---------------------------------------------------------------------//
    /**
     * Pushes one command and waits until the core has taken it from the FIFO.
     */
    private void command(int cmd) throws Exception
    {
        IOWR(TFR_CMD, cmd);
        for (int i = 0; i < POLLS; i++)
        {
            if (IORD(TFR_CMD_FIFO_LVL) == 0)
            {
                return;
            }
        }
        throw new IOException("I2C command timeout");
    }

    /**
     * I2C_NOACK when a NACK or an arbitration loss was flagged (the flags are cleared), else
     * I2C_ACK.
     */
    private int ack() throws Exception
    {
        int err = IORD(ISR) & (ISR_NACK_DET | ISR_ARBLOST_DET);
        if (err != 0)
        {
            IOWR(ISR, err);
            return I2C_NOACK;
        }
        return I2C_ACK;
    }
}
