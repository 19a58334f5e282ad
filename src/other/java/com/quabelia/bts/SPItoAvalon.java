package com.quabelia.bts;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class is to convert SPI Master to Avalon Master
 */
public class SPItoAvalon {
  /**
   * Every frame built by this class goes through this one driver.
   */
  private final SPIDrv spiMaster;

  public SPItoAvalon(int baseAddr, MasterService masterService) {
    spiMaster = new SPIDrv(baseAddr, masterService);
  }

  /**
   * The word goes out LSB first, so 0x12345678 is sent as 78 56 34 12.
   */
  public int write32(int addr, int data) throws Exception {
    byte[] bytes = intToBytes(data);
    return write(addr, bytes);
  }

  /**
   * If fewer than 4 bytes come back, the missing upper bytes read as zero.
   */
  public int read32(int addr) throws Exception {
    byte[] bytes = read(addr, 4);
    return bytesToInt(bytes);
  }

  /**
   * @param addr: Address
   * @param bytes: Bytes Data
   * @return LSB 32-bit Data Read Back
   * @throws Exception
   */
  public int write(int addr , byte[] bytes) throws Exception {
    int len = bytes.length;
    // The header carries the size in 16 bits, so longer payloads cannot be described.
    if (len > 0xFFFF) {
      throw new Exception("write size overtaken");
    }
    byte[] header = formatHeader(false, addr, len);
    // The packet is the 8-byte header followed by the payload.
    byte[] data = new byte[len + 8];
    for (int i = 0; i < 8; i++) {
      data[i] = header[i];
    }
    for (int i = 0; i < len; i++) {
      data[i + 8] = bytes[i];
    }
    byte[] resp = packet_to_byte_convert(data,4);
    return bytesToInt(resp);
  }

  /**
   * @param addr: Address
   * @param len: Read Length in Bytes
   * @return Read Data
   * @throws Exception
   */
  public byte[] read(int addr , int len) throws Exception {
    // len must fit in 16 bits, because formatHeader keeps only its low 16 bits.
    byte[] header = formatHeader(true, addr, len);
    return packet_to_byte_convert(header,len);
  }

  /**
   * @param isRead: Read true , write false
   * @param addr: Address
   * @param size: Size
   * @return data packets
   */
  private byte[] formatHeader(boolean isRead, int addr, int size) {
    byte[] header = new byte[8];
    // The size and address are big-endian here, so address 0x300840 becomes 00 30 08 40.
    header[0] = (byte) (isRead? 0x14 : 0x04);
    header[1] = (byte) 0x0; // channel
    header[2] = (byte) (size>>8 & 0xFF);       // Size high
    header[3] = (byte) (size & 0xFF);              // Size low
    header[4] = (byte) (addr >> 24 & 0xff);
    header[5] = (byte) (addr >> 16 & 0xff);
    header[6] = (byte) (addr >> 8 & 0xff);
    header[7] = (byte) (addr & 0xff);
    return header;
  }

  /**
   * For Packet 0x7a, 0x7b, 0x7c, 0x7d
   * For Byte 0x4a(SOP), 0x4d(Escape)
   * @param wBytes : Write Bytes
   * @param rLen : Read Length in bytes
   * @return : Read Bytes
   * @throws Exception
   */
  private byte[] packet_to_byte_convert(byte[] wBytes, int rLen) throws Exception {
    final byte SOP     =  (byte)0x7a;
    final byte EOP     =  (byte)0x7b;
    final byte CHANNEL =  (byte)0x7c;
    final byte ESC     =  (byte)0x7d;
    int bytesLen = wBytes.length;
    int wLen = 0;
    // Each response byte may arrive escaped as two bytes, plus 4 for framing, so rLen 4 gives 12.
    int maxRlen = rLen * 2 + 4;
    // This is the worst case: every byte escaped, plus SOP, CHANNEL, the channel number and EOP.
    ByteBuffer wBuf = ByteBuffer.allocate(bytesLen * 2 + 4);

    wBuf.put(SOP);
    wBuf.put(CHANNEL);
    // Add Channel, byte 2.
    wBuf.put((byte)0x0);
    wLen += 3;

    for (int i = 0; i < bytesLen; i++ ) {
      byte curByte = wBytes[i];
      // Add EOP before the last byte.
      if (i == bytesLen-1) {
        wBuf.put(EOP);
        wLen++;
      }
      // Add or Xor data bytes
      switch (curByte) {
        case SOP:
        case EOP:
        case CHANNEL:
        case ESC:
          wBuf.put(ESC);
          wBuf.put(xor20(curByte));
          wLen += 2;
          break;
        default:
          wBuf.put(curByte);
          wLen += 1;
          break;
      }
    }

    byte[] bytesToWrite = Arrays.copyOf(wBuf.array(), wLen);
    byte[] rBytes = byteToCoreConvert(bytesToWrite, maxRlen);
    ByteBuffer rBuf = ByteBuffer.allocate(maxRlen);
    int parseLen = 0;

    // Find SOP
    int i;
    // Bytes before the first SOP are dropped, and with no SOP nothing is parsed and an empty array
    // is returned.
    for (i = 0; i < rBytes.length ; i++) {
      if (rBytes[i] == SOP) {
        i++;
        break;
      }
    }

    for (; i < rBytes.length; i++) {
      byte curByte = rBytes[i];
      switch(curByte) {
        case EOP:
          // Last byte follows EOP, then stop parsing
          curByte = rBytes[++i];
          if (curByte == ESC || curByte == SOP || curByte == CHANNEL) {
            curByte = rBytes[++i];
            rBuf.put(xor20(curByte));
            parseLen++;
          } else {
            rBuf.put(curByte);
            parseLen++;
          }
          i = rBytes.length;
          break;
        case ESC:
          curByte = rBytes[++i];
          rBuf.put(xor20(curByte));
          parseLen++;
          break;
        default:
          rBuf.put(curByte);
          parseLen++;
          break;
      }
    }

    return Arrays.copyOf(rBuf.array(),parseLen);
  }

  /**
   * For byte 0x4a,0x4d data
   * @param bytes : Write Bytes
   * @param rLen : Read Length in bytes
   * @return : Read Bytes
   * @throws Exception
   */
  private byte[] byteToCoreConvert(byte[] bytes, int rLen) throws Exception {
    final byte IDLE      = 0x4A; //0x4A sync
    final byte ESCAPE    = 0x4D;

    int wLen = bytes.length;
    int toWriteLen = 0;
    // Double the length is requested because any returned byte may come back escaped.
    int maxRlen = rLen * 2;
    ByteBuffer wBuf = ByteBuffer.allocate(wLen * 2);
    ByteBuffer rBuf = ByteBuffer.allocate(maxRlen);

    for (int i = 0; i < wLen; i++ ) {
      byte b = bytes[i];
      switch (b) {
        // 0x4A and 0x4D are sent as 0x4D followed by the byte xor 0x20, so 0x4A becomes 4D 6A.
        case IDLE:
        case ESCAPE:
          wBuf.put(ESCAPE);
          wBuf.put(xor20(b));
          toWriteLen += 2;
          break;
        default:
          wBuf.put(b);
          toWriteLen += 1;
          break;
      }
    }
    byte[] toWriteBytes = Arrays.copyOf(wBuf.array(), toWriteLen);
    byte[] rBytes = spiMaster.transfer(0, toWriteBytes, maxRlen);
    int parseLen = 0;

    for (int i = 0; i < rBytes.length; i++) {
      byte b = rBytes[i];
      switch (b) {
        // Because idle fill is dropped, the result can be shorter than maxRlen.
        case IDLE:
          // idle bytes are skipped
          break;
        case ESCAPE:
          b = rBytes[++i];
          rBuf.put(xor20(b));
          parseLen++;
          break;
        default:
          rBuf.put(b);
          parseLen++;
          break;
      }
    }

    return Arrays.copyOf(rBuf.array(),parseLen);
  }

  /**
   * @param data : 32-bit needs to convert for Bytes
   * @return : Convert Bytes, LSB data at byte[0]
   */
  private byte[] intToBytes(int data) {
    byte[] bytes = new byte[4];
    for (int i = 0; i < 4; i++) {
      bytes[i] = (byte)(data >> (8 * i) & 0xFF);
    }
    return bytes;
  }

  /**
   * @param bytes : Data Bytes, LSB data at byte[0]
   * @return : 32-bit data
   */
  private int bytesToInt(byte[] bytes) {
    int data = 0;
    int len = bytes.length;

    for (int i = 0; i < len; i++) {
      byte b  = bytes[i];
      // The mask stops sign extension, which would turn byte 0x80 into 0xFFFFFF80 and corrupt the
      // upper bits.
      data += (b & 0xff) << (8*i);
    }
    return data;
  }

  /**
   * xOR, escape data transfer using xOR 0x20
   * @param data raw 8-bit data
   * @return XOR data
   */
  private byte xor20 (byte data) {
    // Applying the xor twice restores the original byte.
    return (byte)(data ^ 0x20);
  }
}
