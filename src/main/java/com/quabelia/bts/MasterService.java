package com.quabelia.bts;

import java.io.IOException;

/**
 * This class wraps the interface functions for "master" service type
 * .
 */
public class MasterService extends SysConService {
    
    /**
     * Adds no state of its own. Every method below builds one command string and sends it through
     * clientApp.runCmd against claimedServicePath.
     */
    public MasterService(final ClientApp capp, 
                         final DeviceType dtype,
                         final int dindex,
                         final String memName,                        
                         final int startAddress,
                         final int size,
                         final SysConService.AccessMode mode) throws IOException {
        // The service type is always MASTER here, and an empty string fills the argument between
        // dindex and memName.
        super(capp, ServiceType.MASTER, dtype, dindex, "", memName, startAddress, size, mode);
    }
    
    /**
     * Get list of claimed service paths
     *
     * @return String of service paths. Each path is separated by space ' '
     */
    public String getServicePaths() {
        return claimedServicePath;
    }
    
    /**
     * Read uint32 from master service by giving address
     * 
     * @param addr  Uint32-format hex address
     * @return      uint32 data read from given address
     * @throws      IOException
     */
    public int masterRead32(final int addr) throws IOException {
        // Masking into a long sends the address as unsigned decimal. For example, int 0x80000000
        // (-2147483648) goes out as 2147483648. Every method in this class does the same.
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_32 %s %s 1",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL)));
        // Long.decode accepts a 0x-prefixed reply and values above Integer.MAX_VALUE. intValue
        // then keeps the low 32 bits, so a reply of 0xFFFFFFFF is returned as -1.
        return Long.decode(resp).intValue();
    }
    
    /**
     * Write uint32 data to master service by giving address
     *
     * @param addr  Uint32-format hex address
     * @param data  Data to write to certain address
     * @throws      IOException
     */
    public void masterWrite32(final int addr, final int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Data is masked the same way, so a negative int is written as its unsigned 32-bit value.
        long dataL = data & 0xFFFFFFFFL;
        
        clientApp.runCmd(String.format("master_write_32 %s %s %s",
                                       TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),Long.toString(dataL)));
    }
    
    /**
     * Read uint16 from master service by giving address
     * 
     * @param addr  Uint16-format hex Address
     * @return      uint16 data read from given address
     * @throws      IOException
     */
    public int masterRead16(final int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_16 %s %s 1",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL)));
        // The result is not masked and holds whatever value the reply decodes to.
        return Long.decode(resp).intValue();
    }
    
    /**
     * Write uint16 data to master service by giving address
     *
     * @param addr  Uint16-format hex address
     * @param data  Data to write to certain address
     * @throws      IOException
     */
    public void masterWrite16(final int addr, final int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Only the low 16 bits are sent, so 0x12345 is written as 0x2345 (9029).
        long dataL = data & 0x0000FFFFL;
        clientApp.runCmd(String.format("master_write_16 %s %s %s",
                                       TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),Long.toString(dataL)));
    }
    
    /**
     * Read uint8 from master service by giving address
     * 
     * @param addr  Uint8-format hex Address
     * @return      uint8 data read from given address
     * @throws      IOException
     */
    public int masterRead8(final int addr) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_8 %s %s 1",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL)));
        return Long.decode(resp).intValue();
    }
    
    /**
     * Write uint8 data to master service by giving address
     *
     * @param addr  Uint8-format hex address
     * @param data  Data to write to certain address
     * @throws      IOException
     */
    public void masterWrite8(final int addr, final int data) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // Only the low 8 bits are sent, so 0x1FF is written as 255.
        long dataL = data & 0x000000FFL;
        
        clientApp.runCmd(String.format("master_write_8 %s %s %s",
                                       TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),Long.toString(dataL)));
    }
    
    /**
     * Read one or more uint8 from master service by giving address
     *
     * @param addr  uint8-format hex address
     * @param size  size of bytes to read
     * @return      Array of bytes
     * @throws      IOException
     */
    public byte[] masterReadBytes(final int addr, final int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // size is the element count. The returned array takes its length from the reply, not from
        // size.
        String resp = clientApp.runCmd(String.format("master_read_8 %s %s %d",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),size));
        
        // Values are expected to be separated by single spaces. Each token is decoded on its own,
        // and a token that cannot be parsed throws NumberFormatException.
        final String[] respStrArray = resp.trim().split(" ");
        final byte[] respBytes = new byte[respStrArray.length];
        
        int counter = 0;
        for(String respStr:respStrArray) {
            // byteValue keeps the low 8 bits, so a reply of 0xff becomes -1 in the array.
            respBytes[counter++] = Integer.decode(respStr).byteValue();
        }
        
        return respBytes;
    }
    
    /**
     * Write one or more uint8 to master service by giving address
     *
     * @param addr      uint8-format hex address
     * @param dataArray data array to write to
     * @throws          IOException
     */
    public void masterWriteBytes(final int addr, final byte dataArray[]) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        // An empty array sends no command at all.
        if (0 != dataArray.length) {
            final StringBuilder buf = new StringBuilder();
            for (byte data : dataArray) {
                // The mask undoes sign extension so each byte goes out as 0..255; byte -1 is sent
                // as 255.
                int dataL = data & 0x000000FF;
                buf.append(Integer.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();
            // The values go inside braces as one list argument. The trailing space before the
            // closing brace is only list whitespace.
            clientApp.runCmd(String.format("master_write_8 %s %s { %s }",
                                           TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),dataStr));
        }
    }
    
    /**
     * Read one or more uint16 from master service by giving address
     *
     * @param addr  uint16-format hex address
     * @param size  size of uint16 elements to read
     * @return      array of uint16 data (0x0000 - 0xFFFF)
     * @throws      IOException
     */
    public int[] masterReadHalfWords(final int addr, final int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_16 %s %s %d",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),size));
        
        final String[] respStrArray = resp.trim().split(" ");
        final int[] respWords = new int[respStrArray.length];
        
        int counter = 0;
        for (String respStr:respStrArray) {
            // Values are not masked; each int holds the reply's value as decoded.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        return respWords;
    }
    
    /**
     * Write one or more uint16 to master service by giving address
     *
     * @param addr  uint16-format hex address
     * @param dataArray data array to write to
     * @throws      IOException
     */
    public void masterWriteHalfWords(final int addr, final int dataArray[]) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        if (0 != dataArray.length) {
            final StringBuilder buf = new StringBuilder();
            for (int data: dataArray) {
                // Only the low 16 bits are sent, so -1 goes out as 65535.
                long dataL = data & 0x0000FFFF;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();
            clientApp.runCmd(String.format("master_write_16 %s %s { %s }",
                                           TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),dataStr));
        }
    }
    
    /**
     * Read one or more uint32 from master service by giving address
     *
     * @param addr  uint32-format hex address
     * @param size  size of uint32 elements to read
     * @return      array of uint32 data (0x00000000 - 0xFFFFFFFF)
     * @throws      IOException
     */
    public int[] masterReadWords(final int addr, final int size) throws IOException {
        long addL = addr & 0xFFFFFFFFL;
        String resp = clientApp.runCmd(String.format("master_read_32 %s %s %d",
                                                     TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),size));
        
        final String[] respStrArray = resp.trim().split(" ");
        final int[] respWords = new int[respStrArray.length];
        
        int counter = 0;
        for(String respStr : respStrArray) {
            // intValue keeps the low 32 bits, so 0xFFFFFFFF is returned as -1.
            respWords[counter++] = Long.decode(respStr).intValue();
        }
        
        return respWords;
    }
    
    /**
     * Write one or more uint32 to master service by giving address
     *
     * @param addr       uint32-format hex address
     * @param dataArray  data array to write to
     * @throws IOException
     */
    public void masterWriteWords(final int addr, final int[] dataArray) throws IOException {
        long addL = addr & 0XFFFFFFFFL;
        if (0 != dataArray.length) {
            final StringBuilder buf = new StringBuilder();
            for(int data :dataArray) {
                // Each word is sent as its unsigned value, so -1 goes out as 4294967295.
                long dataL = data & 0XFFFFFFFFL;
                buf.append(Long.toString(dataL));
                buf.append(" ");
            }
            String dataStr = buf.toString();
            clientApp.runCmd(String.format("master_write_32 %s %s { %s }",
                                           TclUtilities.tclQuote(claimedServicePath),Long.toString(addL),dataStr));
        }
    }
}
