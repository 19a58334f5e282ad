/*
 * Reads voltage, current and temperature from power regulators, temperature sensors and modules
 * over four I2C controllers, and passes fan thresholds to the board through Power's SRT. The
 * constructor wraps each of the four I2C master services held by Power, so Power must have claimed
 * them first. Most regulator reads select a page, wait, read raw 16-bit words, byte-swap them and
 * decode them with the conv_ helpers. The results land in the voltage and current fields, which
 * callers fetch with getVoltage and getCurrent after the read returns. Temperature reads return
 * their value directly, and -1 marks a failed or invalid read.
 */
package com.quabelia.bts.pwr;

import com.quabelia.bts.QUARTUS;
import com.quabelia.i2c.I2CCont;
import com.quabelia.msg.FanPara;

public class PowerDriver {

    private I2CCont i2cPwrCont;
    private I2CCont i2cPwr2Cont;
    private I2CCont i2cModuleCont;
    private I2CCont i2cRdimmCont;

    public PowerDriver(Power power) {
        this.power = power;

        try {
            // Each controller's offset matches the base of the service it wraps, and init gets
            // 50000000 and 0. An exception here is logged and leaves this controller and every
            // later one null.
            i2cPwrCont = new I2CCont(power.i2cPwrMasterService, 0x80);
            i2cPwrCont.init((int) 50e6, 0);

            // Init power2 I2C controller.
            i2cPwr2Cont = new I2CCont(power.i2cPwr2MasterService, 0xC0);
            i2cPwr2Cont.init((int) 50e6, 0);

            // Init module I2C controller.
            i2cModuleCont = new I2CCont(power.i2cModuleMasterService, 0x140);
            i2cModuleCont.init((int) 50e6, 0);
            
            // Init DIMM I2C controller.
            i2cRdimmCont = new I2CCont(power.i2cRdimmMasterService, 0x1C0);
            i2cRdimmCont.init((int) 50e6, 0);
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * LINEAR16 with a fixed exponent, scaled by 1000. Example: tmp 0x1000 with exponent -12 gives
     * 4096 / 4096 * 1000 = 1000.
     */
    public double conv_16L(int tmp, int exponent) {
        double factor = Math.pow(2, exponent) * 1000;
        // The mask makes the mantissa unsigned, so a sign-extended input still yields a positive
        // result.
        return factor * (tmp & 0xFFFF);
    }

    /**
     * Decodes the 16-bit LINEAR11 form. The low 11 bits are a two's-complement mantissa and bits
     * 15-11 a five-bit two's-complement exponent. Example: 0xD3C0 has exponent field 26, which
     * becomes -6, and mantissa 960, giving 960 / 64 = 15.0.
     */
    public double conv_11L(int tmp) {
        int y = (tmp & 0x7FF);
        double factor = 1;
        if ((y & 0x400) == 0x400) {
            // Sign-extends the 11-bit mantissa, so 0x7FF becomes -1 and 0x400 becomes -1024.
            y = -1 * (0x7FF - y + 1);
        }

        // Callers in this class pass swap16 output, which is already 16 bits wide, so n holds only
        // the five exponent bits.
        int n = (tmp >> 11);
        if ((n & 0x10) == 0x10) {
            // A set sign bit turns n into the size of the negative exponent, and the loop then
            // halves instead of doubling.
            n = 0x1F - n + 1;
            for (int i = 0; i < n; i++) {
                factor = factor / 2;
            }
        } else {
            for (int i = 0; i < n; i++) {
                factor = factor * 2;
            }
        }
        return factor * y;
    }

    /**
     * Decodes IEEE 754 half precision: bit 15 is the sign, bits 14-10 the exponent biased by 15,
     * and bits 9-0 the fraction with the leading 1 added back. Example: 0x3C00 gives 1.0 and
     * 0xC000 gives -2.0.
     */
    public double conv_IEEE(int tmp) {
        int s = (tmp & 0x8000) >> (16 - 1);
        int n = (tmp & 0x7C00) >> 10;
        int m = tmp & 0x03FF;
        double b1 = Math.pow(-1, s);
        double b2 = Math.pow(2, n - 15);
        double b3 = (double) (m + 1024) / 1024;
        return b1 * b2 * b3;
    }

    /**
     * Swaps the two low bytes and drops everything above them, so 0x1234 becomes 0x3412.
     */
    public int swap16(int data) {
        return ((((data & 0x00FF) << 8) + ((data & 0xFF00) >> 8)) & 0xFFFF);
    }

    /**
     * Reverses all four bytes, so 0x12345678 becomes 0x78563412. The >>> keeps the top byte from
     * carrying the sign into the result.
     */
    public int swap32(int data) {
        return (((data & 0xFF) << 24)
                + ((data & 0xFF00) << 8)
                + ((data & 0xFF0000) >> 8)
                + ((data & 0xFF000000) >>> 24)) & 0xFFFFFFFF;
    }

    /**
     * Takes bytes from least significant upward and keeps only printable ASCII from 0x20 to 0x7E.
     * So 0x41424344 gives "DCBA", and zero bytes are dropped.
     */
    public String code2ASCII(int data) {
        String str = "";
        for (int i = 0; i < 4; i++) {
            int temp = (data >> (i * 8)) & 0xFF;
            if (temp >= 0x20 && temp <= 0x7E) {
                str += (char) temp;
            }
        }
        return str;
    }

    /**
     * A code whose bits 23 and 22 are both set or both clear gets -1. Any other code is shifted
     * right by 6, offset by 131072 and scaled by refv / 131072, then made positive. Example:
     * 0xA00000 gives 163840 - 131072 = 32768, which is refv / 4.
     */
    public double code2voltage(double refv, int code) {
        // Special codes
        if ((code & 0xC00000) == 0xC00000 || (code & 0xC00000) == 0) {
            return -1.0;
        } else {
            code = (code >> 6) - 131072;
            double volt = code * refv;
            volt /= 131072;
            return Math.abs(volt);
        }
    }

    /**
     * @param index int
     * @param page int
     * @return int
     */
    public int readLT7182(int index, int page) {
        // index picks from LT7182ADDRS and must be 0 to 2. Output voltage and current are read as
        // half-precision words and stored times 1000, or -1 after a failed read. The method always
        // returns 0, so a caller sees a failure only as a stored -1.
        int dev_addr = LT7182ADDRS[index];
        try {
            i2cPwrCont.writeReg8(dev_addr, PAGE, page);
            // Each call sleeps 200 ms after the page write and 300 ms between the two reads, so it
            // blocks for at least half a second.
            Thread.sleep(200);
            int readVout = i2cPwrCont.readReg16(dev_addr, READ_VOUT);
            if (readVout == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
                voltage = -1;
            } else {
                readVout = swap16(readVout);
                voltage = conv_IEEE(readVout) * 1000;
            }

            Thread.sleep(300);
            int readIout = i2cPwrCont.readReg16(dev_addr, READ_IOUT);
            if (readIout == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
                current = -1;
            } else {
                readIout = swap16(readIout);
                current = conv_IEEE(readIout) * 1000;
            }
        } catch (InterruptedException ex) {
            // On interrupt, a field already read keeps this call's value and the other keeps its
            // earlier one.
            QUARTUS.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * @param index int
     * @param page int
     * @return int
     */
    public int readLT7182Debug(int index, int page) {
        // Logs the manufacturer ID as text and the model word. It stores nothing and always
        // returns 0.
        int dev_addr = LT7182ADDRS[index];
        String str = "";
        try {
            i2cPwrCont.writeReg8(dev_addr, PAGE, page);
            Thread.sleep(200);
            int mfrID = i2cPwrCont.readReg32(dev_addr, MFG_ID);
            if (mfrID == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
            } else {
                // The 32-bit ID is reversed first, because code2ASCII reads bytes lowest first.
                mfrID = swap32(mfrID);
                str = code2ASCII(mfrID);
                QUARTUS.myLogger.info(String.format(
                        "LT7182[%d] MFR_ID: " + str, index));
            }

            Thread.sleep(300);
            int mfr_model = i2cPwrCont.readReg16(dev_addr, MFR_MODEL);
            if (mfr_model == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
            } else {
                mfr_model = swap16(mfr_model);
                QUARTUS.myLogger.info(String.format(
                        "LT7182[%d] MFR_MODEL: 0x%16x", index, mfr_model));
            }
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * @param index int
     * @param page int
     * @return int
     */
    public int readLTC7132(int index, int page) {
        // Same sequence as readLT7182, but voltage is decoded as LINEAR16 with exponent -12, which
        // conv_16L already scales by 1000, and current as LINEAR11 times 1000.
        int dev_addr = LTC7132ADDRS[index];
        try {
            i2cPwrCont.writeReg8(dev_addr, PAGE, page);
            Thread.sleep(200);
            int readVout = i2cPwrCont.readReg16(dev_addr, READ_VOUT);
            if (readVout == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
                voltage = -1;
            } else {
                readVout = swap16(readVout);
                voltage = conv_16L(readVout, -12);
            }

            Thread.sleep(300);
            int readIout = i2cPwrCont.readReg16(dev_addr, READ_IOUT);
            if (readIout == -1) {
                QUARTUS.myLogger.severe("I2C: NO ACK");
                current = -1;
            } else {
                readIout = swap16(readIout);
                current = conv_11L(readIout) * 1000;
            }
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * @param page int
     * @return int
     */
    public int readLTC3888(int page) {
        try {
            // Uses the second power controller and one fixed address. Unlike the LT reads it
            // returns -1 on a bad read, and a failed current read leaves voltage already updated
            // by this call.
            i2cPwr2Cont.writeReg8(LTC3888ADDR, PAGE, page);
            Thread.sleep(200);

            // Read_Vout.
            int read_vout = i2cPwr2Cont.readReg16(LTC3888ADDR, READ_VOUT);
            // A low byte of 0xFF counts as a failed read, and -1 matches this test too.
            if ((read_vout & 0x00FF) == 0x00FF) {
                System.out.println(String.format(
                        "Read LTC3888 voltage error: 0x%x", read_vout));
                return -1;
            }
            read_vout = swap16(read_vout);
            voltage = conv_16L(read_vout, -12);

            // Read_Iout.
            int read_iout = i2cPwr2Cont.readReg16(LTC3888ADDR, 0xE1);
            // A low byte of 0xFF, or a negative failed-read result, counts as an error.
            if ((read_iout & 0x00FF) == 0x00FF || read_iout < 0) {
                System.out.println(String.format(
                        "Read LTC3888 current error: 0x%x ", read_iout));
                return -1;
            }
            read_iout = swap16(read_iout);
            current = conv_11L(read_iout) * 1000;
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, is logged, and the method still
            // returns 0.
            QUARTUS.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * @param index int
     * @return int
     */
    public int readMAX16545(int index) {
        // No page is selected. index picks from MAX16545ADDRS and must be 0 or 1.
        int dev_addr = MAX16545ADDRS[index];
        try {
            int readVout = i2cPwr2Cont.readReg16(dev_addr, READ_VOUT);
            // Bits 2-7 of the raw low byte become bits 10-15 after swap16, so any of them set
            // means the value does not fit the 10-bit field. -1 always fails this test and is
            // logged as no acknowledge.
            if ((readVout & 0xFC) != 0) {
                if (readVout == -1) {
                    QUARTUS.myLogger.severe("I2C: NO ACK");
                } else {
                    QUARTUS.myLogger.severe(
                            String.format("READ_VOUT wrong: 0x%X", readVout));
                }
                voltage = -1;
            } else {
                readVout = swap16(readVout);
                // Example: a field of 758 gives 758 * 100 / 7578, about 10.003, stored as about
                // 10003.
                voltage = (readVout & 0x3FF) * 100.0 / 7578 * 1000; // mV
            }

            Thread.sleep(300);
            int readIout = i2cPwr2Cont.readReg16(dev_addr, READ_IOUT);
            if ((readIout & 0xFC) != 0) {
                if (readIout == -1) {
                    QUARTUS.myLogger.severe("I2C: NO ACK");
                } else {
                    QUARTUS.myLogger.severe(
                            String.format("READ_IOUT wrong: 0x%X", readIout));
                }
                current = -1;
            } else {
                readIout = swap16(readIout);
                // Example: a field of 0 gives 4300 / 3.824 / 13, about 86.5.
                current = ((readIout & 0x3FF) * 1000.0 + 4300) / 3.824 / 13;
            }
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return 0;
    }

    /**
     * @param n int
     * @param chan int
     * @return double
     */
    public double readMAX31730(int n, int chan) {
        // Channel chan is read from register chan * 2 with no byte swap, and the word is divided
        // by 256, so 0x1900 gives 25.0. A word with either byte 0xFF, which includes -1, returns
        // -1. n must be 0 or 1.
        int read_temp = i2cPwr2Cont.readReg16(MAX31730ADDRS[n], chan * 2);
        if ((read_temp & 0x00FF) == 0x00FF || (read_temp & 0xFF00) == 0xFF00) {
            System.out.println(String.format("Read MAX31730 value error: 0x%x",
                    read_temp));
            return -1;
        }
        return read_temp / 256.0;
    }

    /**
     * @param n int
     * @param en boolean
     */
    public void setMAX31730BetaCompStatus(int n, boolean en) {
        // Read-modify-write of bits 1-3 of the beta configuration register, keeping bit 0 and bits
        // 4-7. Example: 0x31 becomes 0x3F with en true, and 0x3F becomes 0x31 with en false.
        try {
            // if en set 1110, off it 0
            int mask = 0x0E;
            int data = en ? 0x0E : 0x0;
            int val = i2cPwr2Cont.readReg8(MAX31730ADDRS[n],
                    MAX31730_REG_BETA_CFG);
            data = ((val & (~mask)) | (data & mask)) & 0xFF;

            i2cPwr2Cont.writeReg8(MAX31730ADDRS[n], MAX31730_REG_BETA_CFG,
                    data);
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * @param n int
     * @param chan int
     * @return boolean
     */
    public boolean getMAX31730BetaCompStatus(int n, int chan) {
        // True when bit chan of the beta configuration register is set. init() tests n 0 with chan
        // 1.
        return (i2cPwr2Cont.readReg8(MAX31730ADDRS[n], MAX31730_REG_BETA_CFG)
                & (1 << chan)) == (1 << chan);
    }

    /**
     * @param n int
     * @param chan int
     * @return int
     */
    public int readMAX31730BetaValue(int n, int chan) {
        // Beta compensation value registers of channels 1 to 3
        int valueRegs[] = {0x1A, 0x1B, 0x1C};
        // chan must be 1 to 3, otherwise the array index throws. Only the register's low four bits
        // are returned.
        return i2cPwr2Cont.readReg8(MAX31730ADDRS[n], valueRegs[chan - 1])
                & 0x0F;
    }

    /**
     * @param n int
     */
    public void readMAX31730Status(int n) {
        // Prints the three registers to standard output and returns nothing.
        int val = i2cPwr2Cont.readReg8(MAX31730ADDRS[n], MAX31730_REG_MFG_ID);
        System.out.println(String.format(
                "MAX31730[%d] Manufacturer ID: 0x%x", n, val));
        val = i2cPwr2Cont.readReg8(MAX31730ADDRS[n], MAX31730_REG_CFG);
        System.out.println(String.format(
                "MAX31730[%d] Configuration: 0x%x", n, val));
        val = i2cPwr2Cont.readReg8(MAX31730ADDRS[n], MAX31730_REG_DIODE_FLT);
        System.out.println(String.format(
                "MAX31730[%d] Diode Fault Status: 0x%x", n, val));
    }

    /**
     * @param w_data byte[]
     * @return boolean
     */
    public boolean setFanParaToNios(byte w_data[]) {
        // Only a 4-byte array is sent: bytes 0-1 fill the first FanPara and bytes 2-3 the second.
        // Any other length returns false without calling srt, which Power.init() creates.
        boolean ret = false;
        if (w_data.length == 4) {
            FanPara[] paraArray = new FanPara[2];
            paraArray[0] = new FanPara(w_data[0], w_data[1], (byte) 10,
                    (byte) 0, (byte) 0);
            paraArray[1] = new FanPara(w_data[2], w_data[3], (byte) 10,
                    (byte) 0, (byte) 0);
            ret = power.srt.setFanPara((byte) 2, (byte) 3, paraArray);
        }
        return ret;
    }

    /**
     * @return byte[]
     */
    public byte[] getFanParaFromNios() {
        // Starts as four zeros and is returned as is when srt gives null or not exactly two
        // entries. Otherwise it holds the low then high threshold of each entry, the layout
        // setFanParaToNios takes.
        byte[] temp = new byte[4];
        FanPara[] paraArray;
        paraArray = power.srt.getFanPara((byte) 2, (byte) 3);
        if (paraArray != null) {
            if (paraArray.length == 2) {
                temp[0] = paraArray[0].getLowThreshold();
                temp[1] = paraArray[0].getHighThreshold();
                temp[2] = paraArray[1].getLowThreshold();
                temp[3] = paraArray[1].getHighThreshold();
            }
        }
        return temp;
    }

    /**
     * @param chan int
     * @return double
     */
    public double readQSFPTempByPCA9544(int chan) {
        // Writes 0x04 + chan to the PCA9544 first, so the reading comes from the module chan
        // selects. Decoding and the -1 checks match readMAX31730.
        i2cModuleCont.i2cWrite8(PCA9544ADDR, 0x04 + chan);
        int read_temp = i2cModuleCont.readReg16(QSFPADDR, QSFP_TEMP_REG);
        if ((read_temp & 0x00FF) == 0x00FF || (read_temp & 0xFF00) == 0xFF00) {
            System.out.println(String.format("Read QSFP value error: 0x%x",
                    read_temp));
            return -1;
        }
        return read_temp / 256.0;
    }

    /**
     * @return double
     */
    public double getCurrent() {
        return current;
    }

    /**
     * @return double
     */
    public double getVoltage() {
        return voltage;
    }

    protected Power power;
    /**
     * voltage and current hold the last result a read method stored, in that method's units, or -1
     * after a failed read.
     */
    private double current;
    private double voltage;
    /**
     * Device addresses, indexed by the index or n argument of the matching read method. An index
     * out of range throws.
     */
    private static final int[] LT7182ADDRS = new int[]{72, 76, 79};
    private static final int[] LTC7132ADDRS = new int[]{119, 51, 68};
    private static final int[] MAX31730ADDRS = new int[]{28, 29};
    private static final int[] MAX16545ADDRS = new int[]{66, 64};
    private static final int LTC3888ADDR = 85;
    private static final int M24128ADDR = 87;
    private static final int PCA9544ADDR = 112;
    private static final int QSFPADDR = 80;
    /**
     * PMBus command codes written in decimal, so 139 is READ_VOUT, 0x8B, and PAGE is command 0.
     */
    private static final int PAGE = 0;
    private static final int READ_VIN = 136;
    private static final int READ_IIN = 137;
    private static final int READ_VOUT = 139;
    private static final int READ_IOUT = 140;
    private static final int READ_TEMP_EXT = 141;
    private static final int READ_TEMP_INT = 142;
    private static final int QSFP_TEMP_REG = 14;
    private static final int MFG_ID = 0x99;
    private static final int MFR_MODEL = 0xD1;

    // MAX31730
    public static final int MAX31730_REG_CFG = 0x13;
    public static final int MAX31730_REG_BETA_CFG = 0x19;
    public static final int MAX31730_REG_DIODE_FLT = 0x36;
    public static final int MAX31730_REG_MFG_ID = 0x50;
}
