package com.quabelia.bts;

import java.io.IOException;

/**
 * Links a loaded design to a device with the server's design_link command.
 */
public class DesignLink {
    private final ClientApp clientApp;
    private final String design;
    private final String devicePath;

    /**
     * @param capp       connected client
     * @param design     design handle returned by design_load, or null when loading failed
     * @param devicePath service path of the device to link the design to
     */
    public DesignLink(ClientApp capp, String design, String devicePath) {
        this.clientApp = capp;
        this.design = design;
        this.devicePath = devicePath;
    }

    /**
     * @return true if the link succeeded; false without a design or when the command fails
     */
    public boolean linkDesign() {
        if (design == null) {
            QUARTUS.myLogger.severe("[DesignLink->linkDesign]: No design loaded.");
            return false;
        }
        try {
            clientApp.runCmd(String.format("design_link %s %s",
                    TclUtilities.tclQuote(design), TclUtilities.tclQuote(devicePath)));
            return true;
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }
    }
}
