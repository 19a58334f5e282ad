/*
 * Builds the board list from the device service paths the client reports. Each path is queried for
 * its properties, and only devices with a JTAG cable name are kept. Those devices are then grouped
 * by cable name into BoardInfo entries. A device whose name matches the client's MAX or FPGA regex
 * is also added to the matching list of its board. retrieveBoardsInfo runs both steps in order and
 * then hands the board list to the client. Neither list field is ever cleared, so calling it again
 * appends to the earlier results.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JtagInfo {

  public JtagInfo(ClientApp cApp) {
    clientApp = cApp;
  }

  public void retrieveBoardsInfo() {
    createDeviceInfoMapArray();
    createBoardInfoArray();
    clientApp.setBoardInfoArray(boardInfoArray);
  }

  private void createDeviceInfoMapArray() {
    try {
      // The response is a Tcl list of paths. Each path is queried through a new MarkerGetInfo, and
      // the path itself is stored under SERVICE_PATH.
      String resp = clientApp.runCmd("get_service_paths device");
      if (!resp.isEmpty()) {
        List<String> devicePathArray = TclUtilities.splitTclList(resp);
        for (String devicePath : devicePathArray) {
          Map deviceInfoMap = new MarkerGetInfo(clientApp).getInfo(devicePath);
          if (deviceInfoMap.containsKey("JTAG_CABLE_NAME")) {
            deviceInfoMap.put("SERVICE_PATH", devicePath);
            deviceInfoMapArray.add(deviceInfoMap);
          }
        }
        // The count logged covers every path returned, including the devices dropped for lacking a
        // cable name.
        QUARTUS.myLogger.info(String.format("%d device(s) detected: %s", devicePathArray.size(), resp));
      } else {
        QUARTUS.myLogger.severe("No device detected!");
      }
    } catch (IOException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    }

  }

  private void createBoardInfoArray() {
    for (Map deviceInfoMap : deviceInfoMapArray) {
      if (deviceInfoMap.containsKey("JTAG_CABLE_NAME") && deviceInfoMap.containsKey("DEVICE_NAME")) {
        String jtagCableName = deviceInfoMap.get("JTAG_CABLE_NAME").toString();
        // The greedy pattern removes the last "@" and everything after it. For example, "dev@1"
        // becomes "dev" and "a@b@c" becomes "a@b"; a name without "@" stays unchanged.
        String deviceName = deviceInfoMap.get("DEVICE_NAME").toString().replaceAll("(.*)\\@.*", "$1");
        BoardInfo boardInfo = null;
        // A linear search by cable name, so boards keep the order in which their cables first
        // appear.
        for (BoardInfo bdInfo : boardInfoArray) {
          if (bdInfo.getJtagCableName().equals(jtagCableName)) {
            boardInfo = bdInfo;
            break;
          }
        }
        if (null == boardInfo) {
          boardInfo = new BoardInfo(jtagCableName);
          boardInfoArray.add(boardInfo);
        }
        boardInfo.addDeviceInfo(deviceInfoMap);
        // matches needs the whole name to fit the regex. A name that fits both regexes is added to
        // both the MAX and the FPGA list.
        if (deviceName.matches(clientApp.getMaxNameRegex())) {
          boardInfo.addMaxInfo(deviceInfoMap);
        }
        if (deviceName.matches(clientApp.getFpgaNameRegex())) {
          boardInfo.addFpgaInfo(deviceInfoMap);
        }
      }
    }

    // The log summary numbers boards from 1 and lists each board's MAX and FPGA device names with
    // the "@" suffix stripped.
    String str = "Board Info";
    for (int i = 0; i < boardInfoArray.size(); i++) {
      str += String.format("\n    %d) %s", i + 1, boardInfoArray.get(i).getJtagCableName());
      for (int m = 0; m < boardInfoArray.get(i).getMaxInfoArray().size(); m++) {
        str += String.format("\n      System MAX: %s",
                boardInfoArray.get(i).getMaxInfoArray().get(m).getDeviceName().replaceAll("(.*)\\@.*", "$1"));
      }
      for (int n = 0; n < boardInfoArray.get(i).getFpgaInfoArray().size(); n++) {
        str += String.format("\n      FPGA: %s",
                boardInfoArray.get(i).getFpgaInfoArray().get(n).getDeviceName().replaceAll("(.*)\\@.*", "$1"));
      }
    }
    QUARTUS.myLogger.info(str);
  }

  public ArrayList<BoardInfo> getBoardInfoArray() {
    return boardInfoArray;
  }

  private final ClientApp clientApp;
  private final ArrayList<Map> deviceInfoMapArray = new ArrayList<>();
  private final ArrayList<BoardInfo> boardInfoArray = new ArrayList<>();
}
