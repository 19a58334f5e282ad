/*
 * Registers the running GUI by claiming an exclusive master service on the system MAX device, at
 * an address chosen by GUI type, and releases it on unregister. The board-test GUI and the power
 * or clock GUI use different addresses, so each type holds its own claim while it runs.
 */
package com.quabelia.bts;

import java.io.IOException;

public class InstanceChecker {
    /**
     * Pairs the name used in log lines with the claim address for that GUI type.
     */
    public enum GuiType {
        BTS("Board Test System GUI", BTS_CLAIM_ADDR),
        I2C("Power or Clock GUI", I2C_CLAIM_ADDR);

        GuiType(String name, int addr) {
            this.appName = name;
            this.sysAddr = addr;
        }

        public String getType() {
            return appName;
        }

        public int getAddr(){
            return sysAddr;
        }

        private final String appName;
        private final int sysAddr;
    }

    public InstanceChecker(BTS bts, GuiType gt){
        this.bts = bts;
        this.guiType = gt;
    }
    
    public boolean registerInstance(){
        try{
            QUARTUS.myLogger.info(String.format("Application Register. Type: %s",
                    guiType.getType()));

            QUARTUS.myLogger.info("[InstanceChecker->registerInstance]: Claim MAX master service.");
            // The exclusive claim is held until unregisterInstance() closes it. Registering
            // returns true as soon as the service is created.
            masterService =
                    new MasterService(bts.clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT",
                                      guiType.getAddr(), 0x04, SysConService.AccessMode.EXCLUSIVE);

            return true;

        }catch (IOException ex){
            String helpMsg =
"Please make sure the following settings are correct:" +
"\n-Make sure SW19[2:4] is OFF/ON/ON" +
"\n-Make sure device list on JTAG chain is correct." +
"\n-Only one application instance is opened." +
"\n-All service is closed which is opened or claimed by system-console." +
"\n-Connect the board through on board USB-Blaster II.\n" +
"\nIf all settings are correct and still have the problem, " +
"you can try the following methods:" +
"\n-End jtagserver.exe process on Windows Task Manager then " +
"restart this application." +
"\n-Power cycle the board and then restart this application." +
"\n-Restart your computer and then restart this application." +
"\n-Reconfigure the system MAX image then restart this application.";

            QUARTUS.myLogger.severe(ex.toString());
            // The dialog is shown only while bts.warningEnabled is set; HeartBeat sets it after a
            // successful read and clears it before a restart. The failure is logged and false is
            // returned either way.
            if(bts.warningEnabled)
                MsgBox.errDialog("Error", null,
                        "Failed to register GUI application!", helpMsg);
            return false;
        }
    }

    public void unregisterInstance(){
        // Nulling the service makes a second call a no-op.
        if(null != masterService){
            masterService.closeService();
            masterService = null;
        }
    }

    private final GuiType guiType;
    private MasterService masterService = null;
    private final BTS bts;

    private static final int BTS_CLAIM_ADDR = 0x18;
    private static final int I2C_CLAIM_ADDR = 0x3C;
}
