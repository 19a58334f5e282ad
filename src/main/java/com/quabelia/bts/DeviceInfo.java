package com.quabelia.bts;

import java.util.Map;

/**
 * One JTAG device: the marker map of JtagInfo with DEVICE_NAME, JTAG_CABLE_NAME and SERVICE_PATH.
 */
public class DeviceInfo {

    public DeviceInfo(Map devInfoMap) {
        deviceInfoMap = devInfoMap;
    }

    public String getDeviceName() {
        return deviceInfoMap.get("DEVICE_NAME").toString();
    }

    /**
     * The device path used with get_service_paths -device.
     */
    public String getServicePath() {
        return deviceInfoMap.get("SERVICE_PATH").toString();
    }

    /**
     * The 1-based JTAG chain position: the digits between '@' and '#' of the device name, e.g.
     * "AGM039@2#1-3" gives 2. A name without them throws NumberFormatException.
     */
    public int getDeviceIndex() {
        return Integer.parseInt(getDeviceName().replaceAll(".*\\@(\\d+)\\#.*", "$1"));
    }

    private final Map deviceInfoMap;
}
