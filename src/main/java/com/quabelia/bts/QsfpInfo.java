/*
 * Reads QSFP module data over I2C through a PCA9544 bus switch and shows it on the BTS view. init
 * opens an exclusive MasterService on the MAX device, builds the I2C controller on it and starts a
 * single-thread executor. That executor calls updateStatusInfo every DELAY ms after each run ends,
 * reading state, fault, temperature and voltage for bts.qsfpIdx and posting the labels to the
 * JavaFX thread. The two info methods read identity fields from pages 0 and 1 on request. Every
 * read first sets the switch to route the bus to the chosen port, and close stops the poll before
 * it releases the service and the controller.
 */
package com.quabelia.bts;

import com.quabelia.i2c.I2CCont;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;

public class QsfpInfo extends BtsModule {

    public QsfpInfo(BTS bts) {
        super(bts);

        btsTabType = Constants.TabType.QSFPINFO;
    }

    @Override
    public boolean init() {
        try {
            QUARTUS.myLogger.info("[QsfpInfo->init]: Claim qsfpinfo master service.");
            // Exclusive access is requested on the MAX device at bts.maxIndex; the I2C controller
            // below uses the same 0x140 base.
            masterService = new MasterService(clientApp,
                    SysConService.DeviceType.MAX,
                    bts.maxIndex,
                    "VT",
                    0x140, 64,
                    SysConService.AccessMode.EXCLUSIVE);

            i2cModuleCont = new I2CCont(masterService, 0x140);
            i2cModuleCont.init(50000000, 0);
            // A single thread means two status polls never overlap, and the initial delay of 0
            // makes the first poll start at once.
            exec = new ScheduledThreadPoolExecutor(1);
            Runnable qsfpStatusTask = new qsfpStatusTask();
            exec.scheduleWithFixedDelay(qsfpStatusTask, 0, DELAY, TimeUnit.MILLISECONDS);
            return  true;
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
            // Any failure, including one after the service was opened, gives false; close() still
            // releases whatever was created because it checks each field for null.
            return false;
        }
    }

    /**
     * Read eeprom.
     */
    public void getQSFPAdministrativeInfo(int addr) {
        int i, read_value;

        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        // Read QSFP info: Administrative Information
        String str = "";
        // 7Fh[ Page Select Byte
        i2cModuleCont.writeReg8(QSFPADDR, 0x7F, 0x00);
        // The page select byte is read back only so that it can be logged.
        read_value = i2cModuleCont.readReg8(QSFPADDR, 0x7F);
        QUARTUS.myLogger.log(Level.INFO, String.format("QSFP[%d] Page select:%d", addr, read_value));
        // 00h[ 16bytes,129-144( 81H-90H) ASCII] VendorName
        for (i = 0; i< 16; i++) {
            read_value = i2cModuleCont.readReg8(QSFPADDR, 129+i);
            // Bytes become chars one by one with no trimming, so any padding in the field stays in
            // the label.
            str += (char) read_value;
        }
        System.out.println(String.format("QSFP[%d] VendorName:" + str, addr));
        bts.btsView.labelVendorName.setText(str);

        // 00 -- VendorPN
        str = "";
        // 00h[ 16bytes,148-163( 94H-A3H) ASCII] VendorPN
        for (i = 0; i< 16; i++) {
            read_value = i2cModuleCont.readReg8(QSFPADDR, 148+i);
            str += (char) read_value;
        }
        // Revision
        str += "Rev";
        // The two revision bytes at 164 and 165 are added to the part number after the literal
        // "Rev".
        for (i = 0; i< 2; i++) {
            read_value = i2cModuleCont.readReg8(QSFPADDR, 164 + i);
            str += (char) read_value;
        }
        System.out.println(String.format("QSFP[%d] VendorPN&VendorRev:" + str, addr));
        bts.btsView.labelVendorPN.setText(str);

        // 00 -- VendorSN
        str = "";
        // 00h[ 16bytes,166-181( A6H-B5H) ASCII] VendorSN
        for (i = 0; i< 16; i++) {
            read_value = i2cModuleCont.readReg8(QSFPADDR, 166+i);
            str += (char) read_value;
        }
        System.out.println(String.format("QSFP[%d] VendorSN:" + str, addr));
        bts.btsView.labelVendorSN.setText(str);

        str = "";
        // 00h[ 8bytes,182-189( B6H-BDH) ASCII] DateCode
        for (i=0; i<8; i++) {
            read_value = i2cModuleCont.readReg8(QSFPADDR, 182+i);
            str += (char) read_value;
        }
        System.out.println(String.format("QSFP[%d] DateCode:" + str, addr));
        bts.btsView.labelDateCode.setText(str);

    }

    /**
     * Convert link length to String.
     */
    private String code2LinkLength(int code) {
        int num = 0;
        int length = code & 0x3F;
        int unit = (code >> 6) & 0x3;
        switch (unit) {
            case 0x00: // * 0.1
                num = length / 10;
                break;
            case 0x01:
                num = length;
                break;
            case 0x02: // * 10
                num = length * 10;
                break;
            default:
                num = 0;
                break;
        }
        return  String.format("%d km", num);
    }
    /**
     * Read eeprom.
     */
    public void getQSFPAdvertisingInfo(int addr) {
        int read_value;

        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        // Read QSFP info: Advertising Information
        String str = "";
        // 01h[ Page Select Byte
        // 7Fh[ Page Select Byte
        i2cModuleCont.writeReg8(QSFPADDR, 0x7F, 0x01);
        read_value = i2cModuleCont.readReg8(QSFPADDR, 0x7F);
        System.out.println();
        QUARTUS.myLogger.log(Level.INFO, String.format("QSFP[%d] Page select:%d", addr, read_value));

        // Hardware Revision (130-131)
        read_value = i2cModuleCont.readReg8(QSFPADDR, 130);
        str += String.format("%d.", read_value);
        read_value = i2cModuleCont.readReg8(QSFPADDR, 131);
        str += String.format("%d", read_value);
        System.out.println(String.format("QSFP[%d] HW Revision:" + str, addr));
        bts.btsView.labelHardware.setText(str);

        //Distance Support (132)
        read_value = i2cModuleCont.readReg8(QSFPADDR, 132);
        bts.btsView.labelLinkLenSMF.setText(code2LinkLength(read_value));
        //Wavelength (138, 16 bit)
        read_value = i2cModuleCont.readReg16(QSFPADDR, 138);
        // The unit is 0.05 nm per count, e.g. raw 26200 gives "1310.00 nm".
        bts.btsView.labelWaveLength.setText(String.format("%02.02f nm", 0.05 * read_value));
    }

    /**
     * Returns -1 if both bytes are 0xFF, which is taken as a failed read. Otherwise the unit is
     * 1/256 °C, e.g. raw 0x1A80 (6784) gives 26.5.
     */
    private double readQSFPTempByPCA9544(int addr) {
        int read_value;
        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        read_value = i2cModuleCont.readReg16(QSFPADDR, 0x0e);
        if ((read_value & 0xFFFF) == 0xFFFF){
            System.out.println(String.format("Read QSFP value error: 0x%x", read_value));
            return -1;
        } else {
            return  read_value / 256.0;
        }
    }
    /**
     * Same flow as the temperature read. Raw 0xFFFF gives -1; otherwise the unit is 0.1 mV, e.g.
     * raw 33000 gives 3.3.
     */
    private double readQSFPVolByPCA9544(int addr) {
        int read_value;

        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        read_value = i2cModuleCont.readReg16(QSFPADDR, 0x10);
        if ((read_value & 0xFFFF) == 0xFFFF){
            System.out.println(String.format("Read QSFP value error: 0x%x", read_value));
            return -1;
        } else {
            return  read_value / 10000.0;
        }
    }

    /**
     * Returns the raw fault byte, or -1 when the low byte is 0xFF or bits 15–8 are all set.
     */
    private int readQSFPFaultByPCA9544(int addr) {
        int read_value;

        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        read_value = i2cModuleCont.readReg8(QSFPADDR, 0x29);

        if ((((read_value & 0xFF) == 0xFF) || ((read_value & 0xFF00) == 0xFF00))){
            System.out.println(String.format("Read QSFP value error: 0x%x", read_value));
            return -1;
        } else {
            return  read_value;
        }
    }

    /**
     * Maps the fault code to text. Codes outside 0–3, including the -1 read failure, give "-".
     */
    private String code2Fault(int code) {
        String fault = "-";
        switch (code) {
            case 0:
                fault = "No Fault detected (or field not supported)";
                break;
            case 1:
                fault = "TEC runaway";
                break;
            case 2:
                fault = "Data memory corrupted";
                break;
            case 3:
                fault = "Program memory corrupted";
                break;
            default:
                fault = "-";
                break;
        }
        return fault;
    }

    /**
     * Returns the raw state byte, or -1 under the same read-failure test as the fault read.
     */
    private int readQSFPStateByPCA9544(int addr) {
        int read_value;

        //chosen QSFP port
        i2cModuleCont.i2cWrite8(PCA9544ADDR, addr + 4);
        read_value = i2cModuleCont.readReg8(QSFPADDR, 0x03);

        if ((((read_value & 0xFF) == 0xFF) || ((read_value & 0xFF00) == 0xFF00))){
            System.out.println(String.format("Read QSFP value error: 0x%x", read_value));
            return -1;
        } else {
            return  read_value;
        }
    }

    /**
     * Maps the 3-bit module state to a name; 0, 6, 7 and any other value give "-".
     */
    private String code2State(int code) {
        String module_state = "-";
        switch (code) {
            case 1:
                module_state = "ModuleLowPwr";
                break;
            case 2:
                module_state = "ModulePwrUp";
                break;
            case 3:
                module_state = "ModuleReady";
                break;
            case 4:
                module_state = "ModulePwrDn";
                break;
            case 5:
                module_state = "ModuleFault";
                break;
            default:
                module_state = "-";
                break;
        }
        return module_state;
    }

    /**
     * Does nothing when keepGoing is false or the BTS reports the QSFP view closed. All four I2C
     * reads run on the executor thread, and only the final values are passed to Platform.runLater,
     * because JavaFX labels must be changed on the FX thread.
     */
    private void updateStatusInfo() {

        if ((keepGoing) && (bts.qsfpOpen)) {
            try {
                int state;
                double tempVal;
                double volVal;
                int faultVal;

                state = readQSFPStateByPCA9544(bts.qsfpIdx);
                faultVal = readQSFPFaultByPCA9544(bts.qsfpIdx);
                tempVal = readQSFPTempByPCA9544(bts.qsfpIdx);
                volVal = readQSFPVolByPCA9544(bts.qsfpIdx);
                final int fState = state;
                final int fFault = faultVal;
                final double fTemp = tempVal;
                final double fVol = volVal;

                Platform.runLater(()->{
                    // Bits 3–1 hold the module state and bit 0 the interrupt flag. For example
                    // 0x07 gives state 3, "ModuleReady", and "Interrupt not asserted". A -1 read
                    // gives state 7, shown as "-".
                    bts.btsView.labelState.setText(code2State((fState >> 1) & 0x7));
                    bts.btsView.labelInterrupt.setText(((fState & 0x1) == 0x1)?"Interrupt not asserted":"Interrupt asserted");
                    bts.btsView.labelFault.setText(code2Fault(fFault));
                    bts.btsView.labelTemp.setText(String.format("%02.2f °C", fTemp));
                    bts.btsView.labelVoltage.setText(String.format("%02.2f V", fVol));
                });

            } catch (Exception ex) {
                // Catching every exception here keeps the scheduled task alive; an exception
                // escaping run() would stop further polls.
                QUARTUS.myLogger.log(Level.SEVERE, "update temperature failed:{0}", ex.toString());
            }
        }
    }

    /**
     * Adapts updateStatusInfo to the Runnable that the executor schedules.
     */
    class qsfpStatusTask implements Runnable {
        @Override
        public void run() {
            updateStatusInfo();
        }
    }


    public MasterService getMasterService() {
        return masterService;
    }

    @Override
    public void close() {
        // The poll is stopped before the service and the controller are released below, so that a
        // later poll does not use them after they are closed.
        if (null != exec && !exec.isShutdown()) {
            exec.shutdown();
            try {
                // Waits up to 1 s for a running poll to return.
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }
        try {
            if(null != masterService) {
                masterService.closeService();
                masterService = null;
            }
            if(null != i2cModuleCont) {
                i2cModuleCont.exit();
                i2cModuleCont = null;
            }
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Public so that other code can pause polling without closing the module.
     */
    public boolean keepGoing = true;
    private MasterService masterService = null;
    private I2CCont i2cModuleCont;
    private ScheduledThreadPoolExecutor exec;
    /**
     * Bus address of the PCA9544 switch; each read writes port + 4 to it, e.g. port 1 writes 5.
     */
    private static final int PCA9544ADDR = 0x70;
    /**
     * Bus address of the QSFP module behind the switch.
     */
    private static final int QSFPADDR = 0x50;
    /**
     * Milliseconds between the end of one status poll and the start of the next.
     */
    private static final int DELAY = 1000;
}
