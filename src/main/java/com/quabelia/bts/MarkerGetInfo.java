package com.quabelia.bts;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the marker information of a device or service path with marker_get_info.
 */
public class MarkerGetInfo {

    public MarkerGetInfo(ClientApp cApp) {
        clientApp = cApp;
    }

    /**
     * Returns the flat key/value list of the reply as a mutable map of String values, e.g.
     * "DEVICE_NAME VTMAX@1#1-3 JTAG_CABLE_NAME {USB-JTAG on localhost (1-3)}".
     */
    public Map getInfo(String path) throws IOException {
        String resp = clientApp.runCmd(String.format("marker_get_info %s", TclUtilities.tclQuote(path)));
        List<String> items = TclUtilities.splitTclList(resp);
        Map<String, String> info = new HashMap<>();
        for (int i = 0; i + 1 < items.size(); i += 2) {
            info.put(items.get(i), items.get(i + 1));
        }
        return info;
    }

    private final ClientApp clientApp;
}
