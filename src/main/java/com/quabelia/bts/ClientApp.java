/*
 * Starts a system-console server process, links a ClientLib to its TCP port and sends Tcl-style
 * commands through it, while also finding JTAG cable and board device indices for the configured
 * cable. The constructor must run first: it picks the console folder from the Quartus version,
 * reads the port from the server's output, rejects a bad port, then looks up the PID listening on
 * that port. connect() must succeed before runCmd, which refuses to send while the client is not
 * connected. Board data comes from setBoardInfoArray and the cable name from setJtagCableName, and
 * the board and index queries read those two fields. External tools (system-console, jtagconfig,
 * netstat, kill or taskkill) are started as child processes, and their output is parsed line by
 * line.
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

public class ClientApp{
    /**
     * Holds 0 until attachServer returns; any value above maxPort means the server could not be
     * started or its port was not found.
     */
    private int serverPort = 0;
    private ClientLib clientLib = null;
    private static final int maxPort = 65535;
    /**
     * The system-console server process; it stays running after the constructor and is destroyed
     * only by tearDown or when the port is rejected.
     */
    private Process proc;
    /**
     * Device names, with any "@..." suffix removed, are matched whole against these alternations,
     * so "10M50DA" matches ".*10M.*".
     */
    private String maxNameRegex = ".*5M.*|.*10M.*|.*VT.*";
    private String fpgaNameRegex = ".*10A.*|.*1S.*|.*10C.*|.*AG.*";
    /**
     * Empty until set, so getMainBoardInfo finds no board and getCableIndex logs an invalid cable
     * name until a real name is given.
     */
    private String jtagCableName = "";
    private ArrayList<BoardInfo> boardInfoArray;
    private final String quartusVersion;
    /**
     * PID of the process that netstat reports listening on serverPort; -1 when the lookup failed,
     * which makes killJavaProcess do nothing.
     */
    private int javaPID = -1;
    /**
     * Static and public, so every instance and other classes share the value last written by
     * getCableIndex; it is 0 when the cable was not found.
     */
    static public int mainCableIndex = 1;
    
    public ClientApp() throws IOException{
        // The version is read before attachServer, because attachServer uses it to choose the
        // system-console folder.
        quartusVersion = QuartusVersionChecker.getQuartusVersion();
        serverPort = attachServer();
        if(maxPort < serverPort){
            // The server process may have started even though no usable port was read, so it is
            // stopped before the failure is reported.
            if(null != proc){
                proc.destroy();
            }
            String msg = String.format("ServerPort %s is not a valid TCP port.", serverPort);
            throw new IOException(msg);
        }
        clientLib = new ClientLib(serverPort);
        
        // A failed PID lookup is only logged; construction still succeeds with javaPID left at -1.
        javaPID = getJavaPID(serverPort);
        if(-1 == javaPID){
           String msg = String.format("get java process PID failed.");
           QUARTUS.myLogger.severe(msg);
        }
        else{
            String msg = String.format("java process PID is %d.", javaPID);
            QUARTUS.myLogger.info(msg);
        }
    }

    /** Starts system-console in server mode and returns its TCP port, or a port above the valid range on failure. */
    private int attachServer(){
        String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
        // Versions before 21.3 keep system-console under "sopc_builder" in the root dir, and later
        // ones under "../syscon", one level above it.
        String syscon_dir = QuartusVersionChecker.versionCompare(quartusVersion, "21.3") < 0 ? "sopc_builder" : "../syscon";
        String[] commands = {
            String.format("%s/%s/bin/system-console", quartus_rootdir, syscon_dir),
            "--server"
        };
        BufferedReader stdInput = null;
        try{
            QUARTUS.myLogger.info("CMD: " + Arrays.toString(commands));
            proc = new ProcessBuilder(commands).start();
            Thread.sleep(10);
            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String output;
            // Reading stops at the first line containing "TCP PORT:"; if the stream ends without
            // such a line, the loop ends and the sentinel below is returned.
            while ((output = stdInput.readLine()) != null) {
                QUARTUS.myLogger.info("Here is the standard output of the command: " + output);
                Matcher matcher = Pattern.compile("TCP PORT:").matcher(output);
                if(true == matcher.find()){
                    // The first run of digits on that line is taken, so output such as "TCP PORT:
                    // 1234" gives 1234.
                    matcher = Pattern.compile("(\\d+)").matcher(output);
                    if(true == matcher.find()){
                        return Integer.valueOf(matcher.group(1));
                    }
                }
            }
        }catch(IOException | InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }finally{
            if(null != stdInput){
                try{
                    stdInput.close();
                }
                catch(IOException ex){
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        // 65536 is one above maxPort, so the constructor treats it as a failure and throws.
        return 65536;
    }
    
    public void connect() throws IOException{
        clientLib.connect();
    }
    
    public void tearDown() throws Exception{
        if(null != clientLib){
            // The client is closed before the server process is destroyed; either step is skipped
            // if it was never created.
            clientLib.close();
        }
        if(null != proc){
            proc.destroy();
        }
    }
    
    public boolean isConnected(){
        if(null != clientLib){
            return clientLib.isConnected();
        }
        else{
            return false;
        }
    }
    
    /**
     * Synchronized, so only one command per instance is in flight at a time; it waits on the
     * Future until sendCommand's result arrives, passing 30 as the timeout.
     */
    synchronized public String runCmd(String cmd) throws IOException{
        String result;
        if(null == clientLib || (!clientLib.isConnected())){
            throw new IOException("[CMD ERROR]: clientLib is null or not connected!");
        }
        else{
            try {
                Future<String> future = clientLib.sendCommand(cmd, 30);
                result = future.get();
                QUARTUS.myLogger.fine(String.format("CMD: %s%nRESULT: %s%n", cmd, result));
                return result;
            } catch (IOException | InterruptedException | ExecutionException ex) {
                QUARTUS.myLogger.severe(String.format("CMD: %s%nException: %s%n", cmd, ex.toString()));
                String msg = String.format("[CMD ERROR]: %s", cmd);
                throw new IOException(msg);
            }
        }
    }
    
    /**
     * Same as runCmd(String), except the caller supplies the timeout that is handed to
     * sendCommand.
     */
    synchronized public String runCmd(String cmd, int timeoutSeconds) throws IOException{
        String result;
        if(null == clientLib || (!clientLib.isConnected())){
            throw new IOException("[CMD ERROR]: clientLib is null or not connected!");
        }
        else{
            try {
                Future<String> future = clientLib.sendCommand(cmd, timeoutSeconds);
                result = future.get();
                QUARTUS.myLogger.fine(String.format("CMD: %s%nRESULT: %s%n", cmd, result));
                return result;
            } catch (IOException | InterruptedException | ExecutionException ex) {
                QUARTUS.myLogger.severe(String.format("CMD: %s%nException: %s%n", cmd, ex.toString()));
                String msg = String.format("[CMD ERROR]: %s", cmd);
                throw new IOException(msg);
            }
        }
    }
    
    public void setFpgaNameRegex(String nameRegex){
        fpgaNameRegex = nameRegex;
    }
    
    public String getFpgaNameRegex(){
        return fpgaNameRegex;
    }
    
    public void setMaxNameRegex(String nameRegex){
        maxNameRegex = nameRegex;
    }
    
    public String getMaxNameRegex(){
        return maxNameRegex;
    }
    
    public void setJtagCableName(String cableName){
        jtagCableName = cableName;
    }
    
    public String getJtagCableName(){
        return jtagCableName;
    }
    
    public void setBoardInfoArray(ArrayList<BoardInfo> bdInfoArray){
        boardInfoArray = bdInfoArray;
    }
    
    public ArrayList<BoardInfo> getBoardInfoArray(){
        return boardInfoArray;
    }
    
    /**
     * Requires setBoardInfoArray to have been called first; a board is kept when at least one of
     * its MAX devices matches maxNameRegex and either one FPGA matches fpgaNameRegex or the board
     * has no FPGA devices.
     */
    public ArrayList<BoardInfo> getMatchedBoardInfoArray(){
        ArrayList<BoardInfo> matchedBoardInfoArray = new ArrayList<BoardInfo>();
        for(BoardInfo boardInfo : boardInfoArray){
            boolean maxMatched = false;
            boolean fpgaMatched = false;
            for(DeviceInfo  maxInfo : boardInfo.getMaxInfoArray()){
                // The greedy group keeps everything before the last "@", so "10M50DA@1" becomes
                // "10M50DA", and a name with no "@" is left unchanged.
                String maxName = maxInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1");
                if(maxName.matches(maxNameRegex)){
                    maxMatched = true;
                    break;
                }
            }
            
            for(DeviceInfo  fpgaInfo : boardInfo.getFpgaInfoArray()){
                String fpgaName = fpgaInfo.getDeviceName().replaceAll("(.*)\\@.*", "$1");
                if(fpgaName.matches(fpgaNameRegex)){
                    fpgaMatched = true;
                    break;
                }
            }
            
            QUARTUS.myLogger.info(String.format("System MAX matched: %s, FPGA matched: %s", maxMatched ? "true" : "false", fpgaMatched ? "true" : "false"));
            // A board with no FPGAs counts as matched on that side, so a MAX-only board is still
            // returned; the log line above shows the raw result from before this adjustment.
            if(boardInfo.getFpgaInfoArray().isEmpty()){
                fpgaMatched = true;
            }
            if(maxMatched && fpgaMatched){
                matchedBoardInfoArray.add(boardInfo);
            }
        }
        return matchedBoardInfoArray;
    }
    
    /**
     * Returns the first board whose cable name equals jtagCableName exactly, or null when none
     * does.
     */
    public BoardInfo getMainBoardInfo(){
        for(BoardInfo boardInfo : boardInfoArray){
            if(jtagCableName.equals(boardInfo.getJtagCableName())){
                return boardInfo;
            }
        }
        return null;
    }
    
    private int getCableIndexFromRemoteHosts(){
        CommandShell cmdShell = new CommandShell();
        ArrayList<String> cableList = cmdShell.listCables();
        // Strips the parentheses, the "on localhost " text and the braces from the configured
        // name, leaving the bare cable text to search for.
        String usbBlasterName = getJtagCableName().replaceAll("\\((.*)\\)", "$1").replaceAll("on localhost ", "").replaceAll("\\{(.*)\\}", "$1").trim();
        for(String cable : cableList){
            String cableStr = cable.replaceAll("\\[(.*)\\]", "$1").trim();
            if(cableStr.contains(usbBlasterName)){
                // indexOf finds the first equal entry, so the result is a 1-based position in
                // listCables' order; 0 means no entry contains the name.
                return cableList.indexOf(cable) + 1;
            }
        }
        return 0;
    }
    
    private String getUsbIndexString(String jCableName){
        String usbIndexStr;
        // Only names with a "(...)" part are accepted; "X on localhost (A)" gives "l_A", any other
        // host gives "r_A", and a name with no parentheses gives an error string that no
        // jtagconfig entry can equal.
        if(jCableName.matches(".*\\(.*\\).*")){
            if(jCableName.contains("localhost")){
                usbIndexStr = String.format("l_%s", jCableName.substring(jCableName.indexOf("(") + 1, jCableName.indexOf(")")));
            }
            else{
                usbIndexStr = String.format("r_%s", jCableName.substring(jCableName.indexOf("(") + 1, jCableName.indexOf(")")));
            } 
        }
        else{
            usbIndexStr = String.format("invalid cable name %s", jCableName);
            QUARTUS.myLogger.severe(usbIndexStr);
        }
        return usbIndexStr;
    }
    
    public int getCableIndex(){
        String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
        String binaryDirName = QuartusVersionChecker.getBinaryFolderName();
        String binDir = quartus_rootdir + "/" + binaryDirName + "/";
        ArrayList<String> usbIdxStrArray = new ArrayList<String>();
        Process process = null;
        BufferedReader br = null;
        
        try{
            // jtagconfig is run from the Quartus binary folder, and its numbered cable lines are
            // turned into keys in the same "l_"/"r_" form as getUsbIndexString.
            process = new ProcessBuilder(binDir + "jtagconfig").start();
            Thread.sleep(10);
            
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer strBuf = new StringBuffer();
            String line = "";
            
            while ((line = br.readLine()) != null) {
                // Only lines that start with "<number>) " are cable lines; each one adds exactly
                // one entry, so a cable's list position follows the order in which jtagconfig
                // printed it.
                if(line.matches("\\d+\\) .*")){
                    strBuf.append(line).append("\n");
                    if(line.matches(".*\\[.*].*")){
                        if(line.contains(" on ")){
                            // For a line such as "1) USB-Blaster [1-3]" the bracket text "1-3"
                            // becomes "l_1-3"; a line containing " on " becomes "r_" with the same
                            // bracket text.
                            usbIdxStrArray.add(String.format("r_%s", line.substring(line.indexOf("[") + 1, line.indexOf("]"))));
                        }
                        else{
                            usbIdxStrArray.add(String.format("l_%s", line.substring(line.indexOf("[") + 1, line.indexOf("]"))));
                        }
                    }
                    else{
                        // A cable line without brackets still adds a placeholder so that later
                        // cables keep their positions.
                        usbIdxStrArray.add("no");
                    }
                }
            }
            if(!strBuf.toString().equals("")){
                // Drops the trailing newline so the logged block does not end with an empty line.
                strBuf.deleteCharAt(strBuf.length() - 1);
            }
            QUARTUS.myLogger.info(strBuf.toString());
            
        }catch(IOException | InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }finally{
            if(null != br){
                try {
                    br.close();
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
            if(null != process){
                process.destroy();
            }
        }
        String usbIdxStr = getUsbIndexString(jtagCableName);
        // indexOf gives -1 when no key matches, so the 1-based index becomes 0; with keys
        // ["l_1-3","r_2"] and cable key "r_2" the result is 2.
        mainCableIndex = usbIdxStrArray.indexOf(usbIdxStr) + 1;
        QUARTUS.myLogger.info(String.format("Selected cable index is %d", mainCableIndex));
        return mainCableIndex;
    }
    
    /**
     * Collects the indices of the main board's FPGA devices in the board's order; the list is
     * empty when no board matches jtagCableName.
     */
    public ArrayList<Integer> getFpgaIndexList(){
        ArrayList<Integer> deviceIndexList = new ArrayList<Integer>();
        BoardInfo boardInfo = getMainBoardInfo();
        if(null != boardInfo){
            for(DeviceInfo deviceInfo : boardInfo.getFpgaInfoArray()){
                deviceIndexList.add(deviceInfo.getDeviceIndex());
            }
        }
        return deviceIndexList;
    }

    public ArrayList<Integer> getMaxIndexList(){
        ArrayList<Integer> deviceIndexList = new ArrayList<Integer>();
        BoardInfo boardInfo = getMainBoardInfo();
        if(null != boardInfo){
            for(DeviceInfo deviceInfo : boardInfo.getMaxInfoArray()){
                deviceIndexList.add(deviceInfo.getDeviceIndex());
            }
        }
        return deviceIndexList;
    }
    
    public ArrayList<String> getDeviceNameList(){
        ArrayList<String> devNameList = new ArrayList<String>();
        BoardInfo boardInfo = getMainBoardInfo();
        if(null != boardInfo){
            DeviceInfo devinfo;
            // Device indices are 1-based, and null lookups are skipped, so the loop keeps raising
            // i until it has as many names as the board has devices.
            for(int i = 0, size = boardInfo.getDeviceInfoArray().size(); devNameList.size() < size; ++i){
                devinfo = boardInfo.getDeviceInfo(i + 1);
                if(null != devinfo){
                    devNameList.add(devinfo.getDeviceName());
                }
            }
        }
        return devNameList;
    }
    
    public String getQuartusVersion(){
        return quartusVersion;
    }
    
    /**
     * Errors are only logged, so a disconnected client makes this a logged no-op instead of an
     * exception.
     */
    public void refreshConnections(){
        try{
            runCmd("refresh_connections");
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public int getJavaPIDWindows(int tcpPort){
        String[] commands = {
            "cmd",
            String.format("/c netstat -aon| findstr %d", tcpPort)
        };
        BufferedReader stdInput = null;
        BufferedReader errInput = null;
        Process process = null;
        try{
            try{
                QUARTUS.myLogger.info("CMD: " + Arrays.toString(commands));
                process = new ProcessBuilder(commands).start();
                Thread.sleep(10);
                stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errInput = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                String output;
                Matcher matcher;
                
                while ((output = stdInput.readLine()) != null) {
                    QUARTUS.myLogger.info(output);
                    // findstr matches the port digits anywhere, so the local address must end in
                    // ":<port>" as well.
                    matcher = Pattern.compile(String.format(":%d\\s.*LISTENING", tcpPort)).matcher(output);
                    if(true == matcher.find()){
                        String[] strArray = output.trim().split("\\s+");
                        // The PID is the last whitespace-separated column of the first LISTENING
                        // line on that local port.
                        matcher = Pattern.compile("(\\d+)").matcher(strArray[strArray.length - 1]);
                        if(true == matcher.find()){
                            return Integer.valueOf(matcher.group(1));
                        }
                    }
                }
                // stderr is read only after stdout ends; its lines are logged and the result is
                // -1.
                while ((output = errInput.readLine()) != null) {
                    QUARTUS.myLogger.severe(output);
                }
                return -1;
            }finally{
                if(null != process){
                    process.destroy();
                }
                if(null != stdInput){
                    stdInput.close();
                }
                if(null != errInput){
                    errInput.close();
                }
            }
        }catch(IOException | InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
        return -1;
    }
    
    public int getJavaPIDLinux(int tcpPort){
        String[] commands = {
            "netstat",
            "-ntpl"
        };
        BufferedReader stdInput = null;
        BufferedReader errInput = null;
        Process process = null;
        try{
            try{
                QUARTUS.myLogger.info("CMD: " + Arrays.toString(commands));
                process = new ProcessBuilder(commands).start();
                Thread.sleep(10);
                stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errInput = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                String output;
                Matcher matcher;
                
                while ((output = stdInput.readLine()) != null) {
                    // Only the line whose local address ends in ":<port>" counts, so another
                    // listener whose port or PID merely contains the digits is passed over.
                    matcher = Pattern.compile(String.format(":%d\\s", tcpPort)).matcher(output);
                    if(true == matcher.find()){
                        QUARTUS.myLogger.info(output);
                        String[] strArray = output.trim().split("\\s+");
                        // The last column looks like "5678/java", and the first run of digits
                        // gives 5678; a "-" column has no digits, so the search goes on to later
                        // lines.
                        matcher = Pattern.compile("(\\d+)").matcher(strArray[strArray.length - 1]);
                        if(true == matcher.find()){
                            return Integer.valueOf(matcher.group(1));
                        }
                    }
                }
                while ((output = errInput.readLine()) != null) {
                    QUARTUS.myLogger.severe(output);
                }
                return -1;
            }finally{
                if(null != process){
                    process.destroy();
                }
                if(null != stdInput){
                    stdInput.close();
                }
                if(null != errInput){
                    errInput.close();
                }
            }
        }catch(IOException | InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
        return -1;
    }
    
    public int getJavaPID(int tcpPort){
        // Any os.name containing "Windows" uses netstat -aon with findstr; every other OS uses
        // netstat -ntpl.
        if(System.getProperty("os.name").contains("Windows")){
            return getJavaPIDWindows(tcpPort);
        }
        else{
            return getJavaPIDLinux(tcpPort);
        }
    }
    
    /**
     * Force-kills the process recorded as javaPID with taskkill /f on Windows or kill -9
     * elsewhere; when javaPID is -1 it only logs and returns.
     */
    public void killJavaProcess(){
        if(-1 == javaPID){
            QUARTUS.myLogger.info("javaPID is invalid\n");
            return;
        }
        
        String[] cmd;
        if(System.getProperty("os.name").contains("Windows")){
            cmd = new String[]{ "cmd.exe", String.format("/c taskkill /f /pid %d", javaPID)};
        }
        else{
            cmd = new String[]{ "kill", "-9", String.format("%d", javaPID)};
        }
        BufferedReader bufReader = null;
        BufferedReader errBufReader = null;
        Process process = null;
        try{
            try{
                process = new ProcessBuilder(cmd).start();
                Thread.sleep(10);
                bufReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errBufReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                StringBuffer strBuf = new StringBuffer();
                StringBuffer errorStrBuf = new StringBuffer();
                String line = "";
                
                // The full stdout is read before stderr; stdout lines are joined without
                // separators and shown in a single log entry.
                while ((line = bufReader.readLine()) != null) {
                    strBuf.append(line);
                }
                
                while ((line = errBufReader.readLine()) != null) {
                    // Blank stderr lines are skipped, so the severe log entry is written only when
                    // there is real error text.
                    if(line.equals("")){
                        continue;
                    }
                    errorStrBuf.append(line).append("\n");
                }
      
                if(strBuf.toString().equals("")){
                    QUARTUS.myLogger.info(String.format("CMD: %s", Arrays.toString(cmd)));
                }
                else{
                    QUARTUS.myLogger.info(String.format("CMD: %s\n%s", Arrays.toString(cmd), strBuf.toString()));
                }
                if(!errorStrBuf.toString().equals("")){
                    QUARTUS.myLogger.severe(String.format("CMD: %s\n%s", Arrays.toString(cmd), errorStrBuf.toString()));
                }
            }finally{
                if(null != process){
                    process.destroy();
                }
                if(null != bufReader){
                    bufReader.close();
                }
                if(null != errBufReader){
                    errBufReader.close();
                }
            }
        }catch(IOException | InterruptedException ex){
            // Errors from starting the command, waiting or closing the readers are logged together
            // with the command, and nothing is thrown to the caller.
            QUARTUS.myLogger.severe(String.format("CMD: %s\nError: %s ", Arrays.toString(cmd), ex));
        }
    }
}
