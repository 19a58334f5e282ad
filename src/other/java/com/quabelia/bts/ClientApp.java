/*
 * Starts a server process, reads the TCP port it prints and creates a ClientLib for that port.
 * connect must succeed before runCmd, which sends one command at a time and blocks on the reply.
 * The class also holds selection state shared with callers: the chosen cable name, the board list
 * and the name regexes used to filter boards. getMainBoardInfo and the index and name helpers
 * built on it rely on that state having been set. tearDown closes the client and destroys the
 * process.
 */
package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientApp {

    /**
     * If no port line is read, attachServer returns 65536, which fails this check. The process is
     * destroyed before the throw.
     */
    public ClientApp() throws IOException {
        serverPort = attachServer();
        if (maxPort < serverPort) {
            if (null != proc) {
                proc.destroy();
            }
            String msg = String.format("ServerPort %s is not a valid TCP port.", serverPort);
            throw new IOException(msg);
        }
        clientLib = new ClientLib(serverPort);
    }

    private int attachServer() {
        BufferedReader stdInput = null;
        // This value is one past the largest TCP port. It is returned when no port is parsed or an
        // exception occurs.
        int port = maxPort + 1;
        String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
        // Versions below 21.3 use the sopc_builder folder, and later versions use the sibling
        // syscon folder.
        String syscon_dir = ((QuartusVersionChecker.versionCompare(quartusVersion, "21.3")) < 0) ? "sopc_builder" : "../syscon";
        String[] commands = {String.format("%s/%s/bin/system-console", quartus_rootdir, syscon_dir), "--server"};
        // The label lets the inner break leave the whole try once a port is found, while finally
        // still closes the reader.
        loop:
        try {
            QUARTUS.myLogger.info(Arrays.toString(commands));
            ProcessBuilder pb = new ProcessBuilder(commands);
            proc = pb.start();
            Thread.sleep(10); // wait until server is ready by sleeping 10ms
            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            QUARTUS.myLogger.info("Here is the standard output of the command:");
            String output;
            // Reads lines until one contains "TCP PORT:" and a digit run; the first run is taken,
            // e.g. "TCP PORT: 38765" gives 38765. Without such a line this loops until stdout
            // ends.
            while ((output = stdInput.readLine()) != null) {
                QUARTUS.myLogger.info(output);
                Matcher matcher = Pattern.compile("TCP PORT:").matcher(output);
                if (matcher.find()) {
                    Matcher matcherPort = Pattern.compile("(\\d+)").matcher(output);
                    if (matcherPort.find()) {
                        port = Integer.valueOf(matcherPort.group(1));
                        break loop;
                    }
                }
            }
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        } finally {
            if (null != stdInput) {
                try {
                    stdInput.close();
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        return port;
    }

    public void connect() throws IOException {
        clientLib.connect();
    }

    public void tearDown() throws Exception {
        if (null != clientLib) {
            clientLib.close();
        }
        if (null != proc) {
            proc.destroy();
        }
    }

    public boolean isConnected() {
        if (null != clientLib) {
            return clientLib.isConnected();
        }
        return false;
    }

    /**
     * Synchronized, so only one command is in flight at a time. Any failure is logged at fine
     * level and rethrown as an IOException that names only the command.
     */
    public synchronized String runCmd(String cmd) throws IOException {
        String result;
        if ((null == clientLib) || (!clientLib.isConnected())) {
            throw new IOException("[CMD ERROR]: clientLib is null or not connected!");
        }
        try {
            Future<String> future = clientLib.sendCommand(cmd);
            result = future.get();
            QUARTUS.myLogger.fine(String.format("CMD: %s%nRESULT: %s%n", cmd, result));
        } catch (IOException | InterruptedException | ExecutionException ex) {
            QUARTUS.myLogger.fine(String.format("CMD: %s%nException: %s%n", cmd, ex.toString()));
            String msg = String.format("[CMD ERROR]: %s", cmd);
            throw new IOException(msg);
        }

        return result;
    }

    public void setFpgaNameRegex(String nameRegex) {
        this.fpgaNameRegex = nameRegex;
    }

    public String getFpgaNameRegex() {
        return fpgaNameRegex;
    }

    public void setMaxNameRegex(String nameRegex) {
        this.maxNameRegex = nameRegex;
    }

    public String getMaxNameRegex() {
        return maxNameRegex;
    }

    public void setJtagCableName(String cableName) {
        this.jtagCableName = cableName;
    }

    public String getJtagCableName() {
        return jtagCableName;
    }

    public void setBoardInfoArray(ArrayList<BoardInfo> bdInfoArray) {
        this.boardInfoArray = bdInfoArray;
    }

    public ArrayList<BoardInfo> getBoardInfoArray() {
        return boardInfoArray;
    }

    /**
     * Names are tested with the text from the last "@" removed, so "ABC@1" is tested as "ABC". A
     * board is kept when a max entry matches maxNameRegex and either an FPGA entry matches
     * fpgaNameRegex or it has no FPGA entries. A board with no max entries is never kept.
     */
    public ArrayList<BoardInfo> getMatchedBoardInfoArray() {
        ArrayList<BoardInfo> matchedBoardInfoArray = new ArrayList<>();
        for (BoardInfo boardInfo : boardInfoArray) {
            boolean maxMatched = false;
            boolean fpgaMatched = false;
            for (DeviceInfo maxInfo : boardInfo.getMaxInfoArray()) {
                if (maxInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1").matches(maxNameRegex)) {
                    maxMatched = true;
                    break;
                }
            }
            for (DeviceInfo fpgaInfo : boardInfo.getFpgaInfoArray()) {
                if (fpgaInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1").matches(fpgaNameRegex)) {
                    fpgaMatched = true;
                    break;
                }
            }
            QUARTUS.myLogger.info(String.format("System Max matched: %s, Fpga matched: %s", (maxMatched) ? "true" : "false", (fpgaMatched) ? "true" : "false"));
            if (boardInfo.getFpgaInfoArray().isEmpty()) {
                fpgaMatched = true;
            }
            if (maxMatched && fpgaMatched) {
                matchedBoardInfoArray.add(boardInfo);
            }
        }
        return matchedBoardInfoArray;
    }

    /**
     * Returns the first board whose cable name equals the selected name, or null if none does.
     */
    public BoardInfo getMainBoardInfo() {
        for (BoardInfo boardInfo : boardInfoArray) {
            if (jtagCableName.equals(boardInfo.getJtagCableName())) {
                return boardInfo;
            }
        }
        return null;
    }

    /**
     * Strips parentheses, "on localhost " and braces from the selected name. It then returns the
     * 1-based position of the first listed cable that contains this name once brackets are
     * removed, or 0 if no cable does.
     */
    private int getCableIndexFromRemoteHosts() {
        CommandShell cmdShell = new CommandShell();
        ArrayList<String> cableList = cmdShell.listCables();
        String usbBlasterName = getJtagCableName().replaceAll("\\((.*)\\)", "$1").replaceAll("on localhost ", "").replaceAll("\\{(.*)\\}", "$1").trim();
        for (String cable : cableList) {
            if (cable.replaceAll("\\[(.*)\\]", "$1").trim().contains(usbBlasterName)) {
                return (cableList.indexOf(cable) + 1);
            }
        }
        return 0; // not found
    }

    /**
     * Builds a key in the form getCableIndex produces: "l" plus the USB number for localhost
     * names, "r" otherwise. For example, "USB-1 on localhost" gives "l1".
     */
    private String getUsbIndexString(String jCableName) {
        if (jCableName.contains("localhost")) {
            return String.format("l%s", jCableName.replaceAll(".*USB-(\\d+).*", "$1"));
        }
        return String.format("r%s", jCableName.replaceAll(".*USB-(\\d+).*", "$1"));
    }

    /**
     * Each numbered "N) ..." line becomes "r"+number if it contains " on ", "l"+number if it
     * contains USB, else "no". The result is the selected key's 1-based position: with keys [l1,
     * r2], a remote USB-2 gives 2, and a missing key gives 0.
     */
    public int getCableIndex() {
        String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
        ArrayList<String> usbIdxStrArray = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(binDir + "jtagconfig").start();
            Thread.sleep(10);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.matches("\\d+\\) .*")) {
                    QUARTUS.myLogger.info(line); // Print the data.
                    if (line.contains(" on ")) {
                        usbIdxStrArray.add(String.format("r%s", line.replaceAll(".*USB-(\\d+).*", "$1")));
                    } else if (line.contains("USB")) {
                        usbIdxStrArray.add(String.format("l%s", line.replaceAll(".*USB-(\\d+).*", "$1")));
                    } else {
                        usbIdxStrArray.add("no");
                    }
                }
            }
            br.close();
            process.destroy();
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        // Get USB Index from index string (ex: l1/r2/...)
        String usbIdxStr = getUsbIndexString(jtagCableName);
        return (usbIdxStrArray.indexOf(usbIdxStr) + 1);
    }

    public ArrayList<Integer> getFpgaIndexList() {
        ArrayList<Integer> deviceIndexList = new ArrayList<>();
        for (DeviceInfo deviceInfo : getMainBoardInfo().getFpgaInfoArray()) {
            deviceIndexList.add(deviceInfo.getDeviceIndex());
        }
        return deviceIndexList;
    }

    public ArrayList<Integer> getMaxIndexList() {
        ArrayList<Integer> deviceIndexList = new ArrayList<>();
        for (DeviceInfo deviceInfo : getMainBoardInfo().getMaxInfoArray()) {
            deviceIndexList.add(deviceInfo.getDeviceIndex());
        }
        return deviceIndexList;
    }

    /**
     * Walks device indices from 1 upward, skipping gaps, until it has one name per device. For
     * example, a list with indices 3, 1, 2 yields names in 1, 2, 3 order.
     */
    public ArrayList<String> getDeviceNameList() {
        ArrayList<String> devNameList = new ArrayList<>();
        int size = getMainBoardInfo().getDeviceInfoArray().size();
        int i = 0;
        while (devNameList.size() < size) {
            DeviceInfo devinfo = getMainBoardInfo().getDeviceInfo(i + 1);
            if (null != devinfo) {
                devNameList.add(devinfo.getDeviceName());
            }
            i++;
        }
        return devNameList;
    }

    public String getQuartusVersion() {
        return quartusVersion;
    }

    /**
     * Errors are only logged, so the caller gets no sign of failure.
     */
    public void refreshConnections() {
        try {
            runCmd("refresh_connections");
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    private int serverPort = 0;
    private ClientLib clientLib = null;
    private static final int maxPort = 65535;
    private Process proc;
    private String maxNameRegex = ".*5M.*|.*10M.*|.*VT.*"; // defaults to ".*5M.*|.*10M.*|.*VT.*"
    private String fpgaNameRegex = ".*10A.*|.*1S.*|.*10C.*|.*AG.*"; // defaults to ".*10A.*|.*1S.*|.*10C.*|.*AG.*"
    private String jtagCableName = "";  // selected Jtag name ex. USB-0 [1-1.2]
    private ArrayList<BoardInfo> boardInfoArray; // list of JTAG info needed! (see jtagconfig)

    /**
     * Field initializers run before the constructor body, so attachServer can already use this
     * value to choose the server path.
     */
    private final String quartusVersion = QuartusVersionChecker.getQuartusVersion();
}
