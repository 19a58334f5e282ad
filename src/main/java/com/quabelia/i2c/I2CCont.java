/*
 * Drives an I2C master through one of two register-level drivers chosen at construction, an
 * OpenCore-style driver or an Avalon one, and offers fixed-width and byte-sequence reads and
 * writes, register reads and writes, and address probes. Each public wrapper tests coreFlag and
 * forwards to the matching Open or Avalon method, which builds the bus transaction from start,
 * write, read and stop calls on the shared i2cDrv. The Open methods pause for delay milliseconds
 * between steps and send a stop after any refused start before retrying. The Avalon methods wrap
 * each attempt in enable and disable and turn any refusal into an exception that moves on to the
 * next attempt. The transfer methods other than the probes give up after five attempts and log
 * each failure rather than throwing.
 */
package com.quabelia.i2c;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SlaveService;

public class I2CCont
{
    /**
     * Only the OpenCore methods sleep on this value, once after each bus step; the Avalon methods
     * never read it. A negative value makes Thread.sleep throw, which those methods catch and log
     * as a failed transfer.
     */
    private int delay           = 10; //I2C控制延时(ms), 0: for System Debug, 10: for EVB Debug
    /**
     * Set once by a constructor. The concrete driver must override the overloads its path calls,
     * because the I2CDrv defaults return 0, which equals I2C_ACK.
     */
    private I2CDrv i2cDrv;

    //---< openCore i2c Control >---//-----------------------------------------------------------------//
    public int i2cReadOpen(int slaveAddr, int width)
    {
        try
        {
            // tryCnt is incremented in the condition, so the body sees 1 to 5 and the log reports
            // the attempt number counting from 1.
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                // The address goes out in read direction; a refused address is closed with a stop
                // before the next attempt.
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 1)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);
                int data    = 0;
                // Bytes arrive most significant first, and last=1 marks only the final one. For
                // width 16 and bytes 0x12 then 0x34, 0x12 is shifted to 0x1200 and OR 0x34 gives
                // 0x1234. With width 32 the first byte fills the sign bit, so values from
                // 0x80000000 up come back negative.
                for (int i = width; i > 0; i -= 8)
                {
                    data <<= 8;
                    data |= i2cDrv.read(i == 8 ? 1 : 0);
                    Thread.sleep(delay);
                }
                return data;
            }
            // Five refused starts and any exception both yield 0, the same value a device can
            // return.
            return 0;
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
            return 0;
        }
    }

    /**
     * Reads length bytes in read direction into a new array, with last=1 only on the final byte.
     * Returns null when all five starts are refused or an exception occurs.
     */
    private int[] i2cSequenceReadOpen(int slaveAddr, int length)
    {
        int[] data = new int[length];

        try
        {
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 1)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);
                // For length 0 the start is still sent and an empty array is returned.
                for (int i = 0; i < length; i++)
                {
                    data[i] = i2cDrv.read(i == length - 1 ? 1 : 0);
                    Thread.sleep(delay);
                }
                return data;
            }
            return null;
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
            return null;
        }
    }

    /**
     * Sends the array in reverse index order: data[length-1] goes first and data[0] last with
     * last=1. The acknowledges of the data bytes are not checked, and after five refused starts
     * the method returns with only the log lines.
     */
    private void i2cSequenceWriteOpen(int slaveAddr, byte[] data)
    {
        int length = data.length;
        try
        {
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 0)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);
                for (int i = length - 1; i >= 0; i--)
                {
                    i2cDrv.write(data[i], i == 0 ? 1 : 0);
                    Thread.sleep(delay);
                }
                // Leaves the retry loop after the first accepted start, whatever the byte writes
                // returned.
                break;
            }
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Writes the low width bits of data, most significant byte first.
     */
    public void i2cWriteOpen(int slaveAddr, int data, int width)
    {
        try
        {
            retry:
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 0)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // For width 16 and data 0x1234: i=16 sends (0x1234>>8)&0xff = 0x12 with last=0,
                // then i=8 sends 0x34 with last=1.
                for (int i = width; i > 0; i -= 8)
                {
                    int ack = i2cDrv.write((data >> (i - 8)) & 0xff, i == 8 ? 1 : 0);
                    // A refused byte before the last one sends a stop and restarts the whole
                    // transfer as a new attempt. The labelled continue is needed because a plain
                    // continue would only skip to the next byte. A refusal on the final byte is
                    // accepted.
                    if ((i > 8) && (i2cDrv.I2C_NOACK == ack))
                    {
                        i2cDrv.stop();
                        QUARTUS.myLogger.info(String.format("I2C write no ack: %d", tryCnt));
                        continue retry;
                    }
                    Thread.sleep(delay);
                }
                break;
            }
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Writes reg after the address, then sends a second start in read direction and reads width
     * bits most significant byte first, with no delay between the data bytes. Returns -1 when all
     * five attempts fail and -2 on an exception.
     */
    public int readRegOpen(int slaveAddr, int reg, int width)
    {
        int data    = -1;

        try
        {
            int i = 0;
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 0)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // The register address goes out with last=0 because the transaction continues with
                // the restart below.
                if (i2cDrv.I2C_NOACK == i2cDrv.write(reg, 0)) //Reg Address
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C write no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 1)) //Restart Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C restart no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // data is reset to 0 here so the -1 sentinel is not shifted into the result; bytes
                // 0x12 then 0x34 for width 16 give 0x1234.
                for (i = width, data = 0; i > 0; i -= 8)
                {
                    data <<= 8;
                    data |= i2cDrv.read(i == 8 ? 1 : 0);
                }
                return data;
            }
            QUARTUS.myLogger.info("readReg16: I2C read no ack!");
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
            data = -2;
        }
        return data;
    }

    /**
     * Sends reg, then the data bytes least significant first, the reverse of the order
     * i2cWriteOpen uses.
     */
    public void writeRegOpen(int slaveAddr, int reg, int data, int width)
    {
        try
        {
            retry:
            for (int tryCnt = 0; tryCnt++ < 5;)
            {
                if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 0)) //Start Bit
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C start no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                if (i2cDrv.I2C_NOACK == i2cDrv.write(reg, 0)) //Reg Address
                {
                    i2cDrv.stop();
                    QUARTUS.myLogger.info(String.format("I2C write no ack: %d", tryCnt));
                    continue;
                }
                Thread.sleep(delay);

                // Each step passes data>>i without a mask. For width 16 and data 0x1234 the calls
                // carry 0x1234 and then 0x12, the second with last=1.
                for (int i = 0; i < width; i += 8)
                {
                    int ack = i2cDrv.write((data >> i), i == width - 8 ? 1 : 0);
                    // As in i2cWriteOpen, a refusal on any byte but the last restarts the attempt
                    // from the start, and the acknowledge of the final byte is ignored.
                    if ((i != width - 8) && (i2cDrv.I2C_NOACK == ack))
                    {
                        i2cDrv.stop();
                        QUARTUS.myLogger.info(String.format("I2C write no ack: %d", tryCnt));
                        continue retry;
                    }
                    Thread.sleep(delay);
                }
                break;
            }
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * A single probe with no retry. Returns 1 when the address is acknowledged in read direction
     * and 0 when it is refused. Stop is sent either way. A driver exception is logged and gives 0.
     */
    public int i2cScanOpen(int slaveAddr)
    {
        try
        {
            if (i2cDrv.I2C_NOACK == i2cDrv.start(slaveAddr, 1)) //Start Bit
            {
                i2cDrv.stop();
                return 0;
            }
            i2cDrv.stop();
        }
        catch (Exception ex)
        {
            QUARTUS.myLogger.severe(ex.toString());
            return 0;
        }
        return 1;
    }

    //---< Avalon i2c Control >---//------------------------------------------------------------------//
    public int i2cReadAvalon(int slaveAddr, int width)
    {
        int data    = 0;
        for(int tryCnt = 0; tryCnt++<5;)
        {
            try
            {
                // Cleared at the start of each attempt so that bytes shifted in by a failed
                // attempt do not carry into the next result.
                data = 0;
                i2cDrv.enable();
                // Starts with read direction and the restart flag set. A refusal is thrown so that
                // the catch logs it and the finally disables the core before the next attempt.
                int ack = i2cDrv.start(slaveAddr, true, true); //Start Bit
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                // Issues one zero-byte write per byte to be read, with the stop flag on the last
                // one, before any read call; the reads then collect the bytes most significant
                // first.
                for(int i= width; i>0; i-=8)
                {
                    i2cDrv.write(0, i==8); //dummy data, Generate Stop for last Byte
                }

                for(int i= width; i>0; i-=8)
                {
                    data <<= 8;
                    data |= i2cDrv.read();
                }
                // checkStatus runs before the return, so an error it throws discards the value
                // that was read and counts as a failed attempt.
                i2cDrv.checkStatus();
                return data;
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x %s ", slaveAddr, ex.toString()));
            }
            finally
            {
                // The finally block runs on every attempt, including the successful return, so the
                // core is disabled after each transaction. A failure inside it is logged and not
                // rethrown.
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        // Returns -1 after five failed attempts, where i2cReadOpen returns 0 for the same case.
        return -1;
    }

    /**
     * Unlike i2cReadAvalon, each dummy write is followed at once by its read, byte by byte, with
     * the stop flag on the final byte. The array is shared by all attempts, and a successful
     * attempt rewrites every slot. Returns null after five failures.
     */
    private int[] i2cSequenceReadAvalon(int slaveAddr, int length)
    {
        int tryCnt  = 0;
        int[] data = new int[length];

        while (tryCnt++ < 5)
        {
            try
            {
                i2cDrv.enable();
                int ack = i2cDrv.start(slaveAddr, true, true); //Start Bit
                if (i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }
                for (int i = 0; i < length; i++)
                {
                    i2cDrv.write(0, i == length - 1); //dummy data, Generate Stop for last Byte
                    data[i] = i2cDrv.read();
                }

                i2cDrv.checkStatus();
                return data;
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x %s ", slaveAddr, ex.toString()));
            }
            finally
            {
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        return null;
    }

    /**
     * Avalon form of the reverse-order sequence write: data[length-1] goes first and data[0] last
     * with the stop. Unlike the Open form, a refused data byte throws and retries the whole
     * attempt.
     */
    private void i2cSequenceWriteAvalon(int slaveAddr, byte[] data)
    {
        int tryCnt  = 0;
        int length = data.length;

        while (tryCnt++ < 5)
        {
            try
            {
                i2cDrv.enable();
                int ack  = i2cDrv.start(slaveAddr, false, false); //Start Bit
                if (i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                for (int i = length - 1; i >= 0; i--)
                {
                    ack = i2cDrv.write(data[i], i == 0);  //Generate Stop for last Byte
                    if (i2cDrv.I2C_NOACK == ack)
                    {
                        throw new Exception("Write, NO ACK");
                    }
                }

                i2cDrv.checkStatus();
                return;
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x %s ", slaveAddr, ex.toString()));
            }
            finally
            {
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Synchronized, like readRegAvalon and writeRegAvalon, so these three cannot interleave
     * transactions on one instance; the other Avalon methods are not synchronized.
     */
    public synchronized void i2cWriteAvalon(int slaveAddr, int data, int width)
    {
        for(int tryCnt = 0; tryCnt++<5;)
        {
            try
            {
                i2cDrv.enable();
                int ack = i2cDrv.start(slaveAddr, false, false); //Start Bit
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                for(int i= width; i>0; i-=8)
                {
                    // Most significant byte first, masked to 8 bits, with the stop on the last
                    // byte. Here even a refusal of the final byte fails the attempt, unlike in
                    // i2cWriteOpen.
                    ack = i2cDrv.write((data>>(i-8))&0xff, i==8);  //Generate Stop for last Byte
                    if(i2cDrv.I2C_NOACK == ack)
                    {
                        throw new Exception("Write, NO ACK");
                    }
                }

                i2cDrv.checkStatus();
                return;
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x, data 0x%x, %s ", slaveAddr, data, ex.toString()));
            }
            finally
            {
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
    }

    public synchronized int readRegAvalon(int slaveAddr, int reg, int width)
    {
        // This loop counts 0 to 4 in the usual way and still runs five attempts.
        for(int tryCnt = 0; tryCnt<5; tryCnt++)
        {
            try
            {
                i2cDrv.enable();
                int ack = i2cDrv.start(slaveAddr, false, false); //Start Bit
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                // The register address is written without the stop flag because the transaction
                // continues with the read-direction start below.
                ack = i2cDrv.write(reg, false); //Reg Address
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Write, NO ACK");
                }

                ack = i2cDrv.start(slaveAddr, true, true); //Restart Bit
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                // Same dummy-write-then-read sequence as i2cReadAvalon: width 16 issues two
                // writes, the second with the stop, then two reads.
                for(int i= width; i>0; i-=8)
                {
                    i2cDrv.write(0, i==8); //dummy data, Generate Stop for last Byte
                }

                int data    = 0;
                for(int i= width; i>0; i-=8)
                {
                    data <<= 8;
                    data |= i2cDrv.read();
                }
                i2cDrv.checkStatus();
                return data;
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x, reg 0x%x %s ", slaveAddr, reg, ex.toString()));
            }
            finally
            {
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        // Returns -1 after five failed attempts. The Open path also returns -1 in that case but
        // returns -2 for an exception.
        return -1;
    }

    public synchronized void writeRegAvalon(int slaveAddr, int reg, int data, int width)
    {
        for(int tryCnt = 0; tryCnt < 5; tryCnt++)
        {
            try
            {
                i2cDrv.enable();
                int ack = i2cDrv.start(slaveAddr, false, false); //Start Bit
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Start, NO ACK");
                }

                ack = i2cDrv.write(reg, false); //Reg Address
                if(i2cDrv.I2C_NOACK == ack)
                {
                    throw new Exception("Write0, NO ACK");
                }

                // Data bytes go least significant first, each masked to 8 bits: width 16 and data
                // 0x1234 send 0x34, then 0x12 with the stop.
                for(int i= 0; i<width; i+=8)
                {
                    ack = i2cDrv.write((data >> i) & 0xff, i==width-8);  //Generate Stop for last Byte
                    if(i2cDrv.I2C_NOACK == ack)
                    {
                        throw new Exception("Write1, NO ACK, width:"+width+", data:"+data);
                    }
                }

                i2cDrv.checkStatus();
                return;
            }
            catch(Exception ex)
            {
                QUARTUS.myLogger.severe(String.format("addr 0x%x, reg 0x%x, data 0x%x, %s", slaveAddr, reg, data, ex.toString()));
            }
            finally
            {
                try
                {
                    i2cDrv.disable();
                }
                catch (Exception ex)
                {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
    }

    /**
     * Makes one attempt only: a start in write direction, an optional 50 ms pause, then the
     * register address with the stop flag. Returns 1 only if both are acknowledged and checkStatus
     * does not throw. Any refusal or exception gives 0, and the core is disabled in every case.
     */
    public int i2cScanAvalon(int slaveAddr,  boolean wait, int regAddr)
    {
        try
        {
            i2cDrv.enable();
            int ack = i2cDrv.start(slaveAddr, false, false); //Start Bit
            if(i2cDrv.I2C_NOACK == ack)
            {
                return 0;
            }

            if(wait) //delay 50ms
            {
                Thread.sleep(50);
            }

            ack = i2cDrv.write(regAddr, true); //Reg Address
            if(i2cDrv.I2C_NOACK == ack)
            {
                return 0;
            }
            i2cDrv.checkStatus();
            return 1;
        }
        catch(Exception ex)
        {
            QUARTUS.myLogger.severe(String.format("I2C scan addr 0x%x failed", slaveAddr));
            return 0;
        }
        finally
        {
            try
            {
                i2cDrv.disable();
            }
            catch (Exception ex)
            {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
    }

    //---< User Control Interface >---///////////////////////////////////////////////////////////////////////
    public void init(int clk, int speed) throws Exception
    {
        // Passes clk and speed to the driver unchanged; any exception reaches the caller.
        i2cDrv.init(clk, speed);
    }
    public void exit() throws Exception
    {
        i2cDrv.exit();
    }

    /**
     * Every wrapper below sends coreFlag 0 to the Open method and any other value to the Avalon
     * one. The failure values differ: a failed read gives 0 on the Open path and -1 on the Avalon
     * path.
     */
    public int i2cRead8(int slaveAddr)
    {
        if (coreFlag==0)
            return i2cReadOpen(slaveAddr, 8);
        else
            return i2cReadAvalon(slaveAddr, 8);
    }

    public int i2cRead16(int slaveAddr)
    {
        if (coreFlag==0)
            return i2cReadOpen(slaveAddr, 16);
        else
            return i2cReadAvalon(slaveAddr, 16);
    }

    public int i2cRead24(int slaveAddr)
    {
        if (coreFlag==0)
            return i2cReadOpen(slaveAddr, 24);
        else
            return i2cReadAvalon(slaveAddr, 24);
    }

    public int i2cRead32(int slaveAddr)
    {
        if (coreFlag==0)
            return i2cReadOpen(slaveAddr, 32);
        else
            return i2cReadAvalon(slaveAddr, 32);
    }

    public void i2cWrite8(int slaveAddr, int data)
    {
        if (coreFlag==0)
            i2cWriteOpen(slaveAddr, data, 8);
        else
            i2cWriteAvalon(slaveAddr, data, 8);
    }

    public void i2cWrite16(int slaveAddr, int data)
    {
        if (coreFlag==0)
            i2cWriteOpen(slaveAddr, data, 16);
        else
            i2cWriteAvalon(slaveAddr, data, 16);
    }

    public void i2cWrite24(int slaveAddr, int data)
    {
        if (coreFlag==0)
            i2cWriteOpen(slaveAddr, data, 24);
        else
            i2cWriteAvalon(slaveAddr, data, 24);
    }

    public void i2cWrite32(int slaveAddr, int data)
    {
        if (coreFlag==0)
            i2cWriteOpen(slaveAddr, data, 32);
        else
            i2cWriteAvalon(slaveAddr, data, 32);
    }

    /**
     * A null result means the read failed, on either path.
     */
    public int[] i2cSequenceRead(int slaveAddr, int length)
    {
        if (coreFlag == 0)
            return i2cSequenceReadOpen(slaveAddr, length);
        else
            return i2cSequenceReadAvalon(slaveAddr, length);
    }

    /**
     * On both paths the bytes go out from the highest index down to index 0.
     */
    public void i2cSequenceWrite(int slaveAddr, byte[] data)
    {
        if (coreFlag == 0)
            i2cSequenceWriteOpen(slaveAddr, data);
        else
           i2cSequenceWriteAvalon(slaveAddr, data);
    }

    /**
     * A failed register read gives -1 or -2 on the Open path and -1 on the Avalon path.
     */
    public int readReg8(int slaveAddr, int reg)
    {
        if (coreFlag==0)
            return readRegOpen(slaveAddr, reg, 8);
        else
            return readRegAvalon(slaveAddr, reg, 8);
    }

    public int readReg16(int slaveAddr, int reg)
    {
        if (coreFlag==0)
            return readRegOpen(slaveAddr, reg, 16);
        else
            return readRegAvalon(slaveAddr, reg, 16);
    }

    public int readReg32(int slaveAddr, int reg)
    {
        if (coreFlag==0)
            return readRegOpen(slaveAddr, reg, 32);
        else
            return readRegAvalon(slaveAddr, reg, 32);
    }

    public void writeReg8(int slaveAddr, int reg, int data)
    {
        if (coreFlag==0)
            writeRegOpen(slaveAddr, reg, data, 8);
        else
            writeRegAvalon(slaveAddr, reg, data, 8);
    }

    public void writeReg16(int slaveAddr, int reg, int data)
    {
        if (coreFlag==0)
            writeRegOpen(slaveAddr, reg, data, 16);
        else
            writeRegAvalon(slaveAddr, reg, data, 16);
    }

    public void writeReg32(int slaveAddr, int reg, int data)
    {
        if (coreFlag==0)
            writeRegOpen(slaveAddr, reg, data, 32);
        else
            writeRegAvalon(slaveAddr, reg, data, 32);
    }

    /**
     * On the Open path, wait and regAddr are ignored and the address is probed in read direction
     * with no data byte.
     */
    public int i2cScan(int slaveAddr, boolean wait, int regAddr)
    {
        if (coreFlag==0)
            return i2cScanOpen(slaveAddr);
        else
            return i2cScanAvalon(slaveAddr, wait, regAddr);
    }

    /**
     * Changes only the pauses of the Open path.
     */
    public void setDelay(int ms)
    {
        delay = ms;
    }

    /**
     * Without a core argument the Avalon driver is built and coreFlag keeps its default of 1, so
     * the wrappers route to the Avalon methods.
     */
    public I2CCont(MasterService ms, int base)
    {
        i2cDrv = new AvalonI2C(ms, base);
    }

    public I2CCont(SlaveService ss)
    {
        i2cDrv = new AvalonI2C(ss);
    }

    /**
     * core 0 selects OpenI2C and any other value selects AvalonI2C, which matches the coreFlag==0
     * test in the wrappers.
     */
    public I2CCont(int core, MasterService ms, int base)
    {
        coreFlag = core;
        if(core == 0)
        {
            i2cDrv = new OpenI2C(ms, base);
        }
        else
        {
            i2cDrv = new AvalonI2C(ms, base);
        }
    }

    public I2CCont(int core, SlaveService ss)
    {
        coreFlag = core;
        if(core == 0)
        {
            i2cDrv = new OpenI2C(ss);
        }
        else
        {
            i2cDrv = new AvalonI2C(ss);
        }
    }

    /**
     * Field initializers run before any constructor body, so the constructors that assign core
     * override this default even though it is declared last.
     */
    private int coreFlag        = 1; //0-OpenCore, 1-AvalonI2C
}
