/*
 * Holds the devices found behind one JTAG cable in three lists, fed by addMaxInfo, addFpgaInfo and
 * addDeviceInfo. Each of these wraps the given map in a new DeviceInfo. The getters hand out the
 * field lists themselves, so anything a caller adds to them changes this board.
 */
package com.quabelia.bts;

import java.util.ArrayList;
import java.util.Map;

public class BoardInfo {

    public BoardInfo(String jCableName) {
        jtagCableName = jCableName;
    }

    public String getJtagCableName() {
        return jtagCableName;
    }

    public void addMaxInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        maxInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getMaxInfoArray() {
        return maxInfoArray;
    }

    public void addFpgaInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        fpgaInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getFpgaInfoArray() {
        return fpgaInfoArray;
    }

    public void addDeviceInfo(Map devInfoMap) {
        DeviceInfo devInfo = new DeviceInfo(devInfoMap);
        deviceInfoArray.add(devInfo);
    }

    public ArrayList<DeviceInfo> getDeviceInfoArray() {
        return deviceInfoArray;
    }

    /**
     * Searches only the general device list, in order, and returns the first entry with this
     * index. Returns null when none matches, for example index 3 on a board holding devices 1 and
     * 2.
     */
    public DeviceInfo getDeviceInfo(int index) {
        for (DeviceInfo deviceInfo : deviceInfoArray) {
            if (deviceInfo.getDeviceIndex() == index) {
                return deviceInfo;
            }
        }
        return null;
    }

    private final String jtagCableName;
    private final ArrayList<DeviceInfo> maxInfoArray = new ArrayList<>();
    private final ArrayList<DeviceInfo> fpgaInfoArray = new ArrayList<>();
    private final ArrayList<DeviceInfo> deviceInfoArray = new ArrayList<>();

}
