package com.quabelia.bts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class wraps System Console service related commands
 */
public class SysConService {

    /**
     * Enum for service type
     */
    public enum ServiceType {

        /**
         * ALT_XCVR_CUSTOM
         */
        ALT_XCVR_CUSTOM,
        /**
         * ALT_XCVR_RECONFIG_AEQ
         */
        ALT_XCVR_RECONFIG_AEQ,
        /**
         * ALT_XCVR_RECONFIG_DFE
         */
        ALT_XCVR_RECONFIG_DFE,
        /**
         * ALT_XCVR_RECONFIG_EYE_VIEWER
         */
        ALT_XCVR_RECONFIG_EYE_VIEWER,
        /**
         * ALT_XCVR_RECONFIG_MIFWRITER
         */
        ALT_XCVR_RECONFIG_MIFWRITER,
        /**
         * BYTESTREAM
         */
        BYTESTREAM,
        /**
         * DASHBOARD
         */
        DASHBOARD,
        /**
         * DATA_PATTERN_CHECKER
         */
        DATA_PATTERN_CHECKER,
        /**
         * DATA_PATTERN_GENERATOR
         */
        DATA_PATTERN_GENERATOR,
        /**
         * DESIGN
         */
        DESIGN,
        /**
         * DEVICE
         */
        DEVICE,
        /**
         * GDBSERVER
         */
        GDBSERVER,
        /**
         * IO_BUS
         */
        IO_BUS,
        /**
         * ISSP
         */
        ISSP,
        /**
         * JTAG_DEBUG
         */
        JTAG_DEBUG,
        /**
         * LOOPBACK
         */
        LOOPBACK,
        /**
         * MARKER
         */
        MARKER,
        /**
         * MASTER
         */
        MASTER,
        /**
         * MONITOR
         */
        MONITOR,
        /**
         * PACKET
         */
        PACKET,
        /**
         * PLUGIN
         */
        PLUGIN,
        /**
         * PROCESSOR
         */
        PROCESSOR,
        /**
         * SLAVE
         */
        SLAVE,
        /**
         * SLD
         */
        SLD,
        /**
         * TRACE
         */
        TRACE,
        /**
         * TRACE_DB
         */
        TRACE_DB,
        /**
         * TRANSCEIVER_CHANNEL_RX
         */
        TRANSCEIVER_CHANNEL_RX,
        /**
         * TRANSCEIVER_CHANNEL_TX
         */
        TRANSCEIVER_CHANNEL_TX,
        /**
         * TRANSCEIVER_DEBUG_LINK
         */
        TRANSCEIVER_DEBUG_LINK,
        /**
         * TRANSCEIVER_RECONFIG_ANALOG
         */
        TRANSCEIVER_RECONFIG_ANALOG
    }

    /**
     * Enum for access modes used when claiming services
     */
    public enum AccessMode {

        /**
         * READONLY
         */
        READONLY,
        /**
         * READWRITE
         */
        READWRITE,
        /**
         * EXCLUSIVE
         */
        EXCLUSIVE
    }

    /**
     * Enum for device class types
     */
    public enum DeviceType {

        /**
         * FPGA
         */
        FPGA,
        /**
         * MAX
         */
        MAX
    }
    protected ClientApp clientApp;
    private ServiceType serviceType;
    private DeviceType deviceType;
    private int deviceIndex;
    private String typeName;
    private String pathName;
    private int baseAddr;
    private int dataSize;
    private AccessMode accessMode;
    protected String servicePath;
    protected String claimedServicePath;
    private BoardInfo boardInfo;
    private String devicePath;

    /**
     *
     * @param capp Connected client app
     * @param stype Service Type of that application is interested to claim
     * @param dtype Device Type users selected, 'FPGA' or 'MAX'
     * @param dindex Device index users selected, an index for FPGA devices 0,1,2
     * or Index for MAX devices 0,1,2
     * @param typename Device Name that service belongs to
     * @param pathname Path Name for that service, usually a keyword contained
     * in service path for example master1 embedded in
     * /devices/@2:10(op=3)#1/(master1)jtag
     * @param addr base address, useful for master
     * @param size for master it is size
     * @param mode readonly, readwrite, or exclusive
     * @throws IOException Exceptions
     */
    public SysConService(ClientApp capp, ServiceType stype, DeviceType dtype, int dindex,
            String typename, String pathname, int addr, int size, AccessMode mode)
            throws IOException {

        clientApp = capp;
        serviceType = stype;
        deviceType = dtype;
        deviceIndex = dindex;
        typeName = typename;
        pathName = pathname;
        baseAddr = addr;
        dataSize = size;
        accessMode = mode;

        // The connection is checked before the board info is read, since that info comes from the
        // client app.
        if (clientApp.isConnected() == false) {
            throw new IOException("Failed to connect to System Console Server!\n");
        }

        boardInfo = clientApp.getMainBoardInfo();
        if (null == boardInfo) {
            throw new IOException("Board info is empty!\n");
        }

        // Any type other than FPGA is looked up among the MAX devices.
        switch (deviceType) {
            case FPGA:
                devicePath = getFpgaDevicePath();
                break;
            default:
                devicePath = getMaxDevicePath();
        }
        // The device path lookup runs outside the try, so an unknown index is not reported here.
        // It only surfaces through the service path search.
        try {
            servicePath = getServicePaths();
            if (!claimService()) {
                throw new IOException("Failed to claim service!\n");
            }
            String msg = String.format("Claim %s service succeed! "
                    + "Service path: %s, "
                    + "claimed path: %s.",
                    serviceType.toString().toLowerCase(),
                    servicePath,
                    claimedServicePath);
            QUARTUS.myLogger.info(msg);
        } catch (IOException ex) {
            // If the claim never succeeded, claimedServicePath is still null and this does
            // nothing. The original cause is logged here because the rethrown exception carries
            // only a generic message.
            closeService();
            QUARTUS.myLogger.severe(ex.toString());
            String msg = String.format("Claim %s service failed! "
                    + "Type: %s "
                    + "Path: %s ",
                    serviceType.toString().toLowerCase(),
                    typeName,
                    pathName);
            throw new IOException(msg);
        }
    }

    private String getFpgaDevicePath() {
        for (DeviceInfo fpgaInfo : boardInfo.getFpgaInfoArray()) {
            if (fpgaInfo.getDeviceIndex() == deviceIndex) {
                return fpgaInfo.getServicePath();
            }
        }
        // The first device with a matching index wins. With no match the device path is empty.
        return "";
    }

    private String getMaxDevicePath() {
        for (DeviceInfo maxInfo : boardInfo.getMaxInfoArray()) {
            if (maxInfo.getDeviceIndex() == deviceIndex) {
                return maxInfo.getServicePath();
            }
        }
        return "";
    }

    /*
      Lists the service types this class can claim.
     */
    private boolean isServiceTypeSupported(ServiceType stype) {
        switch (stype) {
            case MASTER:
            case SLAVE:
            case SLD:
            case DATA_PATTERN_CHECKER:
            case DATA_PATTERN_GENERATOR:
            case LOOPBACK:
            case IO_BUS:
            case ISSP:
            case PACKET:
                return true;
            default:
                return false;
        }
    }

    /*
      Finds the quoted service path matching the device, type and path name;
      the query used depends on the Quartus version.
     */
    private String getServicePaths() throws IOException {
        String sPath = "";
        ArrayList<String> sPathArray = new ArrayList<>();

        // Unsupported types are rejected before any command is sent to the server.
        if (!isServiceTypeSupported(serviceType)) {
            throw new IOException("Unsupported service type!");
        }

        String resp = "";
        String cmd;

        // From 14.1 on, the query is narrowed by device and, if given, by type name. PACKET always
        // takes the plain form, whatever the version.
        if ((QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1") >= 0)
                && (serviceType != ServiceType.PACKET)) {
            // device and type of service are allowed only if quartus version is 14.1 or above
            if (typeName.isEmpty()) {
                cmd = String.format("get_service_paths -device %s %s",
                        TclUtilities.tclQuote(devicePath),
                        serviceType.toString().toLowerCase());
            } else {
                cmd = String.format("get_service_paths -device %s -type %s %s",
                        TclUtilities.tclQuote(devicePath),
                        typeName,
                        serviceType.toString().toLowerCase());
            }
        } else {
            cmd = String.format("get_service_paths %s",
                    serviceType.toString().toLowerCase());
        }

        resp = clientApp.runCmd(cmd).trim();
        QUARTUS.myLogger.fine("Service Path:" + resp);

        // return only service paths that belong to devicePath because Quartus versions
        // older than 14.1 do not support the -device option of get_service_paths
        if (!resp.isEmpty()) {
            sPathArray = (ArrayList<String>) TclUtilities.splitTclList(resp);

            if (QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1") < 0) {
                ArrayList<String> tempSPathArray = new ArrayList<>();
                for (String tempSPath : sPathArray) {
                    // The trailing slash keeps one device from matching another whose path only
                    // extends it. For example, device "/devices/@2:10(op=3)#1" keeps
                    // "/devices/@2:10(op=3)#1/(master1)jtag" but not paths under "...#10".
                    if (tempSPath.contains(String.format("%s/", devicePath))) {
                        tempSPathArray.add(tempSPath);
                    }
                }
                sPathArray = tempSPathArray;
            }
        }

        for (String tempSPath : sPathArray) {

            // For an FPGA slave, each candidate is checked through its marker info. A candidate
            // without a matching FULL_HPATH is skipped and never reaches the generic path-name
            // match below.
            if ((ServiceType.SLAVE == serviceType) && (DeviceType.FPGA == deviceType)) {
                // slave is a catch all so it is necessary to do deeper search to make
                // sure that it has a type name and path that is queried for.
                Map sPathInfo = new MarkerGetInfo(clientApp).getInfo(tempSPath);

                // Before 14.1 the query could not filter by type, so TYPE_NAME is checked here
                // instead. A path whose info lacks TYPE_NAME is not excluded by this check.
                if (QuartusVersionChecker.versionCompare(clientApp.getQuartusVersion(), "14.1") < 0) {
                    if (sPathInfo.containsKey("TYPE_NAME")) {
                        String pathTypeName = (String) sPathInfo.get("TYPE_NAME");
                        if (!pathTypeName.contains(typeName)) {
                            continue;
                        }
                    }
                }

                if (sPathInfo.containsKey("FULL_HPATH")) {
                    String fullHpath = (String) sPathInfo.get("FULL_HPATH");
                    if (fullHpath.contains(pathName)) {
                        sPath = tempSPath.trim();
                        // Service paths are returned Tcl-quoted, and claimService puts servicePath
                        // into commands as it is.
                        return TclUtilities.tclQuote(sPath);
                    }
                }

                continue;
            }

            // packet service path has a name like packet/0otg71g55m9b4/claimGroup
            if (ServiceType.PACKET == serviceType) {
                // The first path containing "packet" is taken. The path name plays no part here.
                if (tempSPath.contains("packet")) {
                    sPath = tempSPath.trim();
                    return TclUtilities.tclQuote(sPath);
                } else {
                    continue;
                }
            }

            // The first path in list order that contains the path name wins, so a short path name
            // may match a longer sibling first.
            if (tempSPath.contains(String.format("%s", pathName))) {
                sPath = tempSPath.trim();
                return TclUtilities.tclQuote(sPath);
            }
        }

        String msg = String.format("Get %s service paths failed! "
                + "Device: %s "
                + "Type: %s ",
                serviceType.toString().toLowerCase(),
                TclUtilities.tclQuote(devicePath),
                typeName);

        // Reached when the response is empty or nothing matched. The constructor replaces this
        // message with its own.
        throw new IOException(msg);
    }

    private boolean claimService() {

        String resp = "";
        String cmd = "";

        switch (serviceType) {
            case MASTER:
                // With a size, the claim carries one address range. For example, base 4096, size
                // 256 and READWRITE give "{ { 0x00001000 256 READWRITE } }". A size of 0 claims
                // without a range.
                if (dataSize > 0) {
                    cmd = String.format("claim_service %s %s {} { { 0x%08x %d %s } }",
                            serviceType.toString().toLowerCase(),
                            servicePath,
                            baseAddr,
                            dataSize,
                            accessMode.toString());
                } else if (dataSize == 0) {
                    cmd = String.format("claim_service %s %s {}", serviceType.toString().toLowerCase(), servicePath);
                }
                break;
            case SLAVE:
            case SLD:
            case DATA_PATTERN_CHECKER:
            case DATA_PATTERN_GENERATOR:
            case LOOPBACK:
            case ISSP:
                cmd = String.format("claim_service %s %s {}", serviceType.toString().toLowerCase(), servicePath);
                break;
            case IO_BUS:
                // e.g. claim_service io_bus /devices/@2:10(op=3)#1/(io0)io_bus_0 kit {}
                cmd = String.format("claim_service %s %s kit {}", serviceType.toString().toLowerCase(), servicePath);
                break;
            case PACKET:
                // e.g. claim_service packet xxxxx claimGroup
                cmd = String.format("claim_service packet %s claimGroup", servicePath);
                break;
            default:
                break;
        }

        try {
            resp = clientApp.runCmd(cmd);
            // The trimmed response becomes the handle used by closeService. It is set only when
            // runCmd returns normally.
            claimedServicePath = resp.trim();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(String.format("Failed to claim service: %s", cmd));
            QUARTUS.myLogger.severe(ex.toString());
            // A failed claim is reported as false. The constructor turns this into an IOException.
            return false;
        }
        return true;
    }

    /**
     *
     * Send close service command to system console server
     */
    public final void closeService() {

        // Only a claimed service is closed. Errors are logged, not thrown, so this can run from
        // the constructor's failure path.
        if (null != claimedServicePath) {
            String cmd = String.format("close_service %s %s", 
                    serviceType.toString().toLowerCase(), 
                    TclUtilities.tclQuote(claimedServicePath));
            QUARTUS.myLogger.info(cmd);
            try {
                SysConService.this.clientApp.runCmd(cmd);
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
    }
}
