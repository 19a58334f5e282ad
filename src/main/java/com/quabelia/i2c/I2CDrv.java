/*
 * Base class for the register-level I2C drivers that I2CCont uses. It carries two families of
 * transfer methods, one taking int flags for the OpenCore path and one taking booleans for the
 * Avalon path. Every default here does nothing and returns 0, so each subclass overrides the
 * family it supports. IORD and IOWR reach the core's 32-bit registers through either a master or a
 * slave service, chosen by serviceType.
 */
package com.quabelia.i2c;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.SlaveService;

public abstract class I2CDrv
{
    //---< Public Fields >---//-----------------------------------------------------------------------//
    public final int I2C_OK         = 0;
    /**
     * I2C_ACK shares the value 0 with I2C_OK and with every default return below, so an overload
     * that a subclass does not override reports success.
     */
    public final int I2C_ACK        = 0;
    public final int I2C_NOACK      = 1;

    public MasterService masterService = null;
    public SlaveService slaveService = null;
    public int serviceType = 0;

    public int baseAddr;

    //---< Public Methods >---//----------------------------------------------------------------------//
    public abstract void init(int clk, int speed) throws Exception;
    public abstract void exit() throws Exception;

    public int start(int addr, int read) throws Exception
    {
        return 0;
    }

    public int start(int addr, boolean isRead, boolean isRestart) throws Exception
    {
        return 0;
    }

    public int read(int last) throws Exception
    {
        return 0;
    }

    public int read() throws Exception
    {
        return 0;
    }

    public int write(int data, int last) throws Exception
    {
        return 0;
    }

    public int write(int data, boolean stop) throws Exception
    {
        return 0;
    }

    public void stop() throws Exception 
    {
    }

    public void checkStatus() throws Exception
    {
    }

    public void enable() throws Exception 
    {
    }

    public void disable() throws Exception 
    {
    }

    //---< Protected Methods >---//------------------------------------------------------------------//
    protected int IORD(int offset) throws Exception 
    {
        // offset is a word index, so offset 3 becomes byte 12. serviceType 0 adds baseAddr and
        // goes through the master service; any other value passes the bare byte offset to the
        // slave service.
        if(this.serviceType == 0)
        {
            return this.masterService.masterRead32(this.baseAddr+(offset<<2));
        }
        else
        {
            return this.slaveService.slaveRead32(offset<<2);
        }
    }

    protected void IOWR(int offset, int data) throws Exception 
    {

        if(this.serviceType == 0)
        {
            this.masterService.masterWrite32(this.baseAddr+(offset<<2), data);
        }
        else
        {
            this.slaveService.slaveWrite32(offset<<2, data);
        }
    }
}
