/*
 * Sends a command as a list of 32-bit words to the claimed packet service path and returns the
 * reply words as ints. The first word is a header built from the command code and the argument
 * count, followed by one word per argument.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.ArrayList;

public class PacketService extends SysConService {

  public PacketService(ClientApp capp, DeviceType dtype, int dindex, String sname, int addr, int size, AccessMode mode) throws IOException {
    super(capp, ServiceType.PACKET, dtype, dindex, "", sname, addr, size, mode);
  }

  public String getServicePaths() {
    return claimedServicePath;
  }

  public int[] packetSendCmd(int cmd, int[] args) throws IOException {
    // The command code fills bits 0 to 10 and the argument count fills bits 12 to 22, each masked
    // to 11 bits. For example, cmd 5 with 3 args gives (3 << 12) + 5 = 0x3005.
    int header = (((args.length & 0x7ff) << 12) + (cmd & 0x7ff));

    StringBuilder buf = new StringBuilder();
    buf.append(String.format("0x%08x", header));
    for (int arg : args) {
      buf.append(' ');
      buf.append(String.format("0x%08x", arg));
    }
    String str = buf.toString();

    String resp = clientApp.runCmd(String.format("packet_send_command -format 32 %s {%s}", TclUtilities.tclQuote(claimedServicePath), str)).trim();
    ArrayList<String> sResponseArray = new ArrayList<>();
    QUARTUS.myLogger.fine("packet_send_command response:" + resp);
    if (!resp.isEmpty()) {
      sResponseArray = (ArrayList<String>) TclUtilities.splitTclList(resp);
    }
    int size = sResponseArray.size();
    int ret[] = new int[size];
    for (int i = 0; i < size; i++) {
      // Long.decode accepts hex, "#", octal and decimal forms. Taking intValue keeps the low 32
      // bits, so "0xffffffff" becomes -1.
      ret[i] = Long.decode(sResponseArray.get(i)).intValue();
    }
    return ret;
  }

}
