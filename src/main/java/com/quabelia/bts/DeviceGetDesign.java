package com.quabelia.bts;

import java.io.IOException;

/**
 * Asks the server which design is linked to a device (device_get_design).
 */
public class DeviceGetDesign {
    private final ClientApp clientApp;

    public DeviceGetDesign(ClientApp capp) {
        this.clientApp = capp;
    }

    /**
     * @param devicePath service path of the device
     * @return the design name, e.g. "/designs/bts_fmc.sof"; "" when none or on failure
     */
    public String getDesignName(String devicePath) {
        try {
            return clientApp.runCmd(String.format("device_get_design %s",
                    TclUtilities.tclQuote(devicePath))).trim();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return "";
        }
    }
}
