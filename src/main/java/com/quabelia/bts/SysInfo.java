/*
 * Shows board information read from the MAX device and offers two reset pulses. init claims the VT
 * service, reads register 0 for the board revision and MAX version, and lists the service path of
 * each MAX and FPGA device. sReset and cpuReset write through the same service, so they need init
 * to have succeeded. close releases this service and the five I2C services kept on the BTS object.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.ArrayList;

import javafx.scene.control.Label;

public class SysInfo extends BtsModule {

    public SysInfo(BTS bts) {
        super(bts);
        this.btsTabType = Constants.TabType.SYSINFO;
    }

    @Override
    public boolean init() {
        try {
            // System Info
            QUARTUS.myLogger.info("[SysInfo->init]: Claim sysinfo master service.");
            // Claimed for read and write; if this throws, init logs it and returns false without
            // reading any versions.
            masterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0, 24, SysConService.AccessMode.READWRITE);
            // Each version read catches and logs its own IOException, so init still returns true
            // when a read fails.
            getBoardVersion(btsView.labelBoardRev);
            getMaxVersion(btsView.labelMaxVer);
            getJtagChainInfo();
            return true;
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
            return false;
        }
    }    

    /**
     * MAX devices are listed first, then FPGA devices, numbered from 1; at least one device must
     * exist, because entry 0 is read unconditionally.
     */
    private void getJtagChainInfo() {
        ArrayList<String> connections = new ArrayList<>();
        for (DeviceInfo deviceInfo : clientApp.getMainBoardInfo().getMaxInfoArray()) {
            connections.add(deviceInfo.getServicePath());
        }
        for (DeviceInfo deviceInfo : clientApp.getMainBoardInfo().getFpgaInfoArray()) {
            connections.add(deviceInfo.getServicePath());
        }
        
        int cnt;
        btsView.textAreaJtagChain.setText("1 )  " + connections.get(0));
        for (cnt = 1; cnt < connections.size(); cnt++) {
            // E.g. two MAX devices and one FPGA give lines "1 )  a", "2 )  b" and "3 )  c", joined
            // with the platform line separator.
            btsView.textAreaJtagChain.appendText(System.getProperty("line.separator") + String.valueOf(cnt + 1) + " )  " + connections.get(cnt));
        }
    }

    /**
     * Read register in max10
     *
     * @return 32bits read value
     * @throws IOException service read exception
     */
    private int maxReadAccess(int address) throws IOException {
        return masterService.masterRead32(address);
    }

    /**
     * Write register in max10
     *
     * @param val 32bits value to write
     * @throws IOException service write exception
     */
    private void maxWriteAccess(int address, int val) throws IOException {
        masterService.masterWrite32(address, val);
    }

    /**
     * Read register in max10 and display the board version
     * 
     * @param label label to be displayed
     */
    private void getBoardVersion(Label label) {
        try {
            // The top byte of register 0 is shown as one character, so a value of 0x41010203 would
            // show "A".
            int maxVersion = maxReadAccess(0);
            label.setText(String.format("%s",
                    (char)((maxVersion >> 24) & 0xff)
            ));
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    /**
     * Read register in max10 and display max version
     * @param label label to be displayed
     */
    private void getMaxVersion(Label label) {
        try {
            int maxVersion = maxReadAccess(0);            
            // The lower three bytes become two-digit hex fields, so the same 0x41010203 would show
            // "01.02.03".
            label.setText(String.format("%02x.%02x.%02x",
                    (maxVersion >> 16) & 0xff,
                    (maxVersion >> 8) & 0xff,
                    (maxVersion >> 0) & 0xff
            ));
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    public MasterService getMasterService() {
        return masterService;
    }

    /**
     * Writes 0 and then 1 to register 12, a low-then-high pulse; if the first write fails, the
     * second is skipped.
     */
    public void sReset() {
        try {
            maxWriteAccess(12, 0x00);
            maxWriteAccess(12, 0x01);
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    /**
     * The same pulse on register 8.
     */
    public void cpuReset() {
        try {
            maxWriteAccess(8, 0x00);
            maxWriteAccess(8, 0x01);
        } catch (IOException exp) {
            QUARTUS.myLogger.severe(exp.toString());
        }
    }

    @Override
    public void close() {
        //close service
        if (null != masterService) {
            masterService.closeService();
            masterService = null;
        }
        if (null != bts.i2cPwrMasterService) {
            bts.i2cPwrMasterService.closeService();
            bts.i2cPwrMasterService = null;
        }
        if (null != bts.i2cPwr2MasterService) {
            bts.i2cPwr2MasterService.closeService();
            bts.i2cPwr2MasterService = null;
        }
        if (null != bts.i2cModuleMasterService) {
            bts.i2cModuleMasterService.closeService();
            bts.i2cModuleMasterService = null;
        }
        if (null != bts.i2cRdimmMasterService) {
            bts.i2cRdimmMasterService.closeService();
            bts.i2cRdimmMasterService = null;
        }
        if (null != bts.i2cClkMasterService) {
            bts.i2cClkMasterService.closeService();
            bts.i2cClkMasterService = null;
        }

    }

    
    private MasterService masterService = null; // access to VT
    public String boardName; // generic tool name
    public String boardPN; // equipment PN
    public String boardSN; // equipment SN
    public String boardRev; // tool revision
    public String fpgaMac0;
    public String fpgaMac1;
    public byte [] hpsMac;
}
