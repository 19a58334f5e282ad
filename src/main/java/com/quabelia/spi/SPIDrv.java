/*
 * Drives a memory-mapped SPI master core by polling its status register. Registers are reached
 * either through a MasterService at baseAddr plus offset or through a SlaveService at the bare
 * offset, chosen by serviceType, which the constructors set. Every transfer keeps the same order:
 * a one-hot slave-select write, SSO set in control to hold the chip selected, one RX read to drop
 * stale data, a polled send/receive loop, a wait for TMT, then control cleared to release the
 * chip. setChipSelect and setBitWidth take effect on the next transfer, and bitWidth 32 (the
 * default) moves whole words while any other value moves single bytes.
 */
package com.quabelia.spi;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.SlaveService;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * @file SPIDrv.java
 * @info altera SPI Master Core drive -- only data I/O operation, supports byte mode and word mode. 
 * @descript REGISTER OFFSET | REGISTER <br/>
 *	0  | rxdata<br/>
 *	1  | txdata<br/>
 *	2  | status<br/>
 *	3  | control<br/>
 *	5  | slaveselect<br/>
 * 
 * */
public class SPIDrv {

	/**
	 * serviceType 0 routes every register access through masterService at baseAddr.
	 */
	public SPIDrv(MasterService service, int addr){
		serviceType = 0;
		masterService = service;
		baseAddr = addr;
	}
	/**
	 * serviceType 1 routes every register access through slaveService; baseAddr stays 0 and is not
	 * used on this path.
	 */
	public SPIDrv(SlaveService service){
		serviceType = 1;
		slaveService = service;
	}
	/**
	 * 传输数据（32位宽时按字传输，否则按字节传输）
	 * @param tBuf 等待写入的数据
	 * @param tLen 等待写入的数据数量
	 * @param rBuf 读出数据的缓冲区
	 * @param rLen 等待读出的数据数量
	 * @throws Exception 
	 */
	public void transfer(byte[] tBuf,int tLen, byte[] rBuf, int rLen) throws Exception{
		// Only exactly 32 selects word mode; 8, 16 or any other width falls through to byte mode.
		if(bitWidth==32){
			transferWords(tBuf, tLen, rBuf, rLen);
		}else{
			transferBytes(tBuf, tLen, rBuf, rLen);
		}
	}
	// In word mode no transfer is performed and a zero-filled buffer is returned
	public byte[] transfer(byte[] tBuf,int tLen, int rLen) throws Exception{
		byte[] rBuf = new byte[rLen];
		if(bitWidth!=32){
			rBuf = transferBytes(tBuf, tLen, rLen);
		}
		return rBuf;
	}

	/**
	 * Word-mode exchange in which tLen and rLen are byte counts but the loop moves 4 bytes per
	 * step. rxIgnores drops one received word per 4 bytes sent, so tLen 6 discards two words (6,
	 * then 2, then -2). txZeros is decremented once per zero word written.
	 */
	private void transferWords(byte[] tBuf, int tLen, byte[] rBuf, int rLen) throws Exception{
		int status = 0;
		int rxdata = 0;
		int txZeros = rLen;
		int rxIgnores = tLen;
		int txIndex = 0;
		int rxIndex = 0;
		int credits = 0;
		// Whole words are kept, so rLen 6 takes two words and rBuf gets the first 6 bytes.
		ByteBuffer rxByteBuffer = ByteBuffer.allocate((rLen + 3) / 4 * 4);
		// With one credit, only one word is in flight: a send spends the credit and the matching
		// receive returns it, so TX never runs ahead of RX.
		credits = 1;

		//SELECTION
		IOWR_ALTERA_AVALON_SPI_SLAVE_SEL(0x1 << chipSelect);
		// SSO keeps the slave select asserted across all words until control is written back to 0
		// at the end.
		IOWR_ALTERA_AVALON_SPI_CONTROL(ALTERA_AVALON_SPI_CONTROL_SSO_MSK);
		//CLEARRX
		IORD_ALTERA_AVALON_SPI_RXDATA();
		while (true) {
			status = IORD_ALTERA_AVALON_SPI_STATUS();
			// Spins until there is either room to send while credits remain, or a received word to
			// collect.
			if (!(((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 && credits != 0) || ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0)))
				continue;

			//SEND
			if (((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 ) && credits>0) {
				credits--;
				if (txIndex < tLen) {
					// Takes 4 bytes starting at txIndex, packed low byte first.
					int data = postBytesToInt(tBuf, txIndex);
					txIndex+=4;
					IOWR_ALTERA_AVALON_SPI_TXDATA(data);
				} else if (txZeros > 0) {
					txZeros--;
					IOWR_ALTERA_AVALON_SPI_TXDATA(0);
				}else{
					// A negative credit count keeps the send branch from running again once data
					// and zero padding are used up.
					credits = -ALTERA_AVALON_SPI_CONTROL_SSO_MSK;
				}
			}

			//REVEIVE	
			if ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0) {
				
				rxdata = IORD_ALTERA_AVALON_SPI_RXDATA();
				
				// A word holding byte 0x7B moves the end target to 8 bytes past the current index,
				// so the read can end earlier than the rLen passed in, but not past the buffer.
				if(intContainByte(rxdata, (byte)0x7B)){// "{"
					rLen = Math.min(rxIndex + 8, rxByteBuffer.capacity());//分配经找到rxd标识的数据
				}
				
				if (rxIgnores > 0) {
					rxIgnores-=4;
				} else {
					// ByteBuffer writes big-endian by default, so a received 0x04030201 is stored
					// as bytes 04 03 02 01.
					rxByteBuffer.putInt(rxdata);//用整形数据存储方式会让高低位发生交错，因此发送和接收数据要颠倒
					rxIndex += 4;
				}
				credits++;
				// Ends once all echo words of the command have been skipped and at least rLen
				// bytes are held; a null rBuf still runs the exchange but keeps nothing.
				if (rxIgnores <= 0 && rxIndex >= rLen) {
					if (rBuf != null) {
						System.arraycopy(rxByteBuffer.array(), 0, rBuf, 0, Math.min(rxIndex, rBuf.length));
					}
					break;
				}
			} 
		}

		//WAIT FOR TMT=0x1
		do{
			// TMT set means the last bit has left the shifter, so dropping SSO after this does not
			// cut the final word short.
			status = IORD_ALTERA_AVALON_SPI_STATUS();				
		}
		while((status & ALTERA_AVALON_SPI_STATUS_TMT_MSK)==0);

		IOWR_ALTERA_AVALON_SPI_CONTROL(0);
	}	

	/**
	 * Byte-mode exchange: tLen bytes are sent, then rLen zero bytes to clock the reply out. The
	 * first tLen received bytes are echoes and are skipped. For example, tLen 2 and rLen 3 send
	 * five bytes and store received bytes 3 to 5. A null tBuf works only with tLen 0.
	 */
	private void transferBytes(byte[] tBuf, int tLen, byte[] rBuf, int rLen) throws Exception{
		int status = 0;
		int rxdata = 0;
		int txZeros = rLen;
		int rxIgnores = tLen;
		int txIndex = 0;
		int rxIndex = 0;
		ByteBuffer rxByteBuffer = ByteBuffer.allocate(rLen);
		int credits = 1;

		//SELECTION
		IOWR_ALTERA_AVALON_SPI_SLAVE_SEL(0x1 << chipSelect);
		IOWR_ALTERA_AVALON_SPI_CONTROL(ALTERA_AVALON_SPI_CONTROL_SSO_MSK);
		//CLEARRX
		IORD_ALTERA_AVALON_SPI_RXDATA_8();
		while (true) {
			status = IORD_ALTERA_AVALON_SPI_STATUS();
			if (!(((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 && credits != 0) || ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0)))
				continue;

			//SEND
			if (((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 ) && credits>0) {
				credits--;
				if (txIndex < tLen) {
					IOWR_ALTERA_AVALON_SPI_TXDATA_8(tBuf[txIndex++]);
				} else if (txZeros > 0) {
					txZeros--;
					IOWR_ALTERA_AVALON_SPI_TXDATA_8(0x00);
				}else{
					// A negative credit count keeps the send branch from running again once data
					// and zero padding are used up.
					credits = -ALTERA_AVALON_SPI_CONTROL_SSO_MSK;
				}
			}
			//REVEIVE	
			if ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0) {
				// Reads the full 32-bit register; the cast below keeps only its low 8 bits.
				rxdata = IORD_ALTERA_AVALON_SPI_RXDATA();
				if (rxIgnores > 0) {
					rxIgnores--;
				} else {
					rxByteBuffer.put((byte)rxdata);
					rxIndex++;
				}
				credits++;
				// The exact equality relies on rxIndex rising by one per byte and rxIgnores
				// falling by one per byte.
				if (rxIgnores == 0 && rxIndex == rLen) {
					if (rBuf != null) {
						System.arraycopy(rxByteBuffer.array(), 0, rBuf, 0, Math.min(rxIndex, rBuf.length));
					}
					break;
				}
			} 
		}

		//WAIT FOR TMT=0x1
		do{
			status = IORD_ALTERA_AVALON_SPI_STATUS();				
			// Prints the TMT bit on every poll until the transmitter is empty.
			System.out.println(String.format("TMT = 0x%08X", status & ALTERA_AVALON_SPI_STATUS_TMT_MSK));
		}
		while((status & ALTERA_AVALON_SPI_STATUS_TMT_MSK)==0);

		IOWR_ALTERA_AVALON_SPI_CONTROL(0);
	}
	
	/**
	 * Same byte-mode exchange as the four-argument form, but it returns a fresh array of exactly
	 * rLen received bytes instead of filling a caller's buffer.
	 */
	private byte[] transferBytes(byte[] tBuf, int tLen, int rLen) throws Exception{
		int status = 0;
		int rxdata = 0;
		int txZeros = rLen;
		int rxIgnores = tLen;
		int txIndex = 0;
		int rxIndex = 0;
		byte[] rBuf = new byte[rLen];
		ByteBuffer rxByteBuffer = ByteBuffer.allocate(rLen);
		int credits = 1;

		//SELECTION
		IOWR_ALTERA_AVALON_SPI_SLAVE_SEL(0x1 << chipSelect);
		IOWR_ALTERA_AVALON_SPI_CONTROL(ALTERA_AVALON_SPI_CONTROL_SSO_MSK);
		//CLEARRX
		IORD_ALTERA_AVALON_SPI_RXDATA_8();
		while (true) {
			status = IORD_ALTERA_AVALON_SPI_STATUS();
			if (!(((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 && credits != 0) || ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0)))
				continue;

			//SEND
			if (((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK) != 0 ) && credits>0) {
				credits--;
				if (txIndex < tLen) {
					IOWR_ALTERA_AVALON_SPI_TXDATA_8(tBuf[txIndex++]);
				} else if (txZeros > 0) {
					txZeros--;
					IOWR_ALTERA_AVALON_SPI_TXDATA_8(0x00);
				}else{
					credits = -ALTERA_AVALON_SPI_CONTROL_SSO_MSK;
				}
			}
			//REVEIVE	
			if ((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK) != 0) {
				rxdata = IORD_ALTERA_AVALON_SPI_RXDATA_8();
				if (rxIgnores > 0) {
					rxIgnores--;
				} else {
					rxByteBuffer.put((byte)rxdata);
					rxIndex++;
				}
				credits++;
				if (rxIgnores == 0 && rxIndex == rLen) {
					// rxIndex equals rLen here, so the copy is the whole buffer.
					rBuf = Arrays.copyOf(rxByteBuffer.array(), rxIndex);// ByteBuffer to Byte[]
					break;
				}
			} 
		}
		
		//WAIT FOR TMT=0x1
		do{
			status = IORD_ALTERA_AVALON_SPI_STATUS();				
		}
		while((status & ALTERA_AVALON_SPI_STATUS_TMT_MSK)==0);

		IOWR_ALTERA_AVALON_SPI_CONTROL(0);
		return rBuf;
	}

	/**
	 * 传输一个字的数据
	 * @param txdata 等待写入的数据
	 * @return 读出的数据
	 */
	public int transferWord(int txdata) throws Exception {
		int status;
		int rxdata;

		// Select the chip for this transaction.
		IOWR_ALTERA_AVALON_SPI_SLAVE_SEL(0x1 << chipSelect);

		IOWR_ALTERA_AVALON_SPI_CONTROL(ALTERA_AVALON_SPI_CONTROL_SSO_MSK);
		// clear "Receive Data Register"
		IORD_ALTERA_AVALON_SPI_RXDATA();

		// wait untill TRDY == 1
		do{
			status = IORD_ALTERA_AVALON_SPI_STATUS();				
		}
		while((status & ALTERA_AVALON_SPI_STATUS_TRDY_MSK)==0);

		IOWR_ALTERA_AVALON_SPI_TXDATA(txdata);

		// wait untill there is data to be read returned
		do	{
			status = IORD_ALTERA_AVALON_SPI_STATUS();							
		}
		while((status & ALTERA_AVALON_SPI_STATUS_RRDY_MSK)==0);

		rxdata = IORD_ALTERA_AVALON_SPI_RXDATA();

		//end of slave select for single payload.
		// wait for TMT==1
		do{
			status = IORD_ALTERA_AVALON_SPI_STATUS();				
		}
		while((status & ALTERA_AVALON_SPI_STATUS_TMT_MSK)==0);

		IOWR_ALTERA_AVALON_SPI_CONTROL(0);
		return rxdata;
	}

	public void setChipSelect (int cs) { chipSelect = cs; }
	public void setBitWidth (int bits) { bitWidth = bits; }

	/**
	 * Tests each of the four bytes of i, lowest first; for example, 0x00207B00 matches 0x7B at
	 * byte 1.
	 */
	private boolean intContainByte(int i, byte b){
		boolean contain = false;
		for(int n=0; n<4; n++){
			byte data = (byte) ((i>>(8*n))&0xFF);
			if(data == b){
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Packs 4 bytes from index into an int, low byte first, so bytes 01 02 03 04 give 0x04030201.
	 * Each byte is masked so sign extension cannot leak into higher bits.
	 */
	int postBytesToInt(byte[] data, int index){
		int value;
		// Near the end of the array, the missing positions are filled with 'J'. For a 6-byte array
		// at index 4, bytes 4 and 5 are followed by two 'J' bytes.
		if(data.length < index+4){
			int i=0;
			byte[] tempByte = new byte[4];//补上所有位置
			while(index < data.length){
				tempByte[i++] = data[index++];
			}
			while(i < 4){
				tempByte[i] = 'J';
				i++;
			}
			value = tempByte[0] & 0xFF |  
					(tempByte[1] << 8) & 0xFF00 |  
					(tempByte[2] << 16) & 0xFF0000 |  
					(tempByte[3] << 24) & 0xFF000000; 
		}else{
			value = data[index] & 0xFF |  
					(data[index+1] << 8) & 0xFF00 |  
					(data[index+2] << 16) & 0xFF0000 |  
					(data[index+3] << 24) & 0xFF000000; 
		}
		return value;
	}
	
	private void IOWR_ALTERA_AVALON_SPI_SLAVE_SEL(int data) throws Exception{
		if(serviceType==0){
			// Register offset times 4 gives the byte address, so slave select (5) is at baseAddr +
			// 20.
			masterService.masterWrite32(baseAddr + ((ALTERA_AVALON_SPI_SLAVE_SEL_REG*4)<<0), data);
		}else{
			slaveService.slaveWrite32(((ALTERA_AVALON_SPI_SLAVE_SEL_REG*4)<<0), data);
		}
	}
	private void IOWR_ALTERA_AVALON_SPI_CONTROL(int data) throws Exception{
		if(serviceType==0){
			masterService.masterWrite32(baseAddr + ((ALTERA_AVALON_SPI_CONTROL_REG*4)<<0), data);
		}else{
			slaveService.slaveWrite32(((ALTERA_AVALON_SPI_CONTROL_REG*4)<<0), data);
		}
	}
	private int IORD_ALTERA_AVALON_SPI_STATUS() throws Exception{
		if(serviceType==0){
			return masterService.masterRead32(baseAddr + ((ALTERA_AVALON_SPI_STATUS_REG*4)<<0));
		}else{
			return slaveService.slaveRead32(((ALTERA_AVALON_SPI_STATUS_REG*4)<<0));
		}
	}
	/**
	 * 8-bit write to TXDATA, used only by the byte-mode loops.
	 */
	private void IOWR_ALTERA_AVALON_SPI_TXDATA_8(int data) throws Exception{
		if(serviceType==0){
			masterService.masterWrite8(baseAddr + ((ALTERA_AVALON_SPI_TXDATA_REG*4)<<0), data);
		}else{
			slaveService.slaveWrite8(((ALTERA_AVALON_SPI_TXDATA_REG*4)<<0), data);
		}
	}
	private void IOWR_ALTERA_AVALON_SPI_TXDATA(int data) throws Exception{
		if(serviceType==0){
			masterService.masterWrite32(baseAddr + ((ALTERA_AVALON_SPI_TXDATA_REG*4)<<0), data);
		}else{
			slaveService.slaveWrite32(((ALTERA_AVALON_SPI_TXDATA_REG*4)<<0), data);
		}
	}
	/**
	 * 8-bit read of RXDATA; reading it also clears RRDY, which is why each transfer starts with
	 * one discarded read.
	 */
	private int IORD_ALTERA_AVALON_SPI_RXDATA_8() throws Exception{
		if(serviceType==0){
			return masterService.masterRead8(baseAddr + ((ALTERA_AVALON_SPI_RXDATA_REG*4)<<0));
		}else{
			return slaveService.slaveRead8(((ALTERA_AVALON_SPI_RXDATA_REG*4)<<0));
		}
	}
	private int IORD_ALTERA_AVALON_SPI_RXDATA() throws Exception{
		if(serviceType==0){
			return masterService.masterRead32(baseAddr + ((ALTERA_AVALON_SPI_RXDATA_REG*4)<<0));
		}else{
			return slaveService.slaveRead32(((ALTERA_AVALON_SPI_RXDATA_REG*4)<<0));
		}
	}
	
	/**
	 * Read by every register accessor to pick the access path: 0 for master, anything else for
	 * slave.
	 */
	public int serviceType = 0;
	private int baseAddr;
	private MasterService masterService = null;
	private SlaveService slaveService = null;
	/**
	 * Index of the slave to drive, turned into the one-hot mask 1 << chipSelect, so index 2 writes
	 * 0x4.
	 */
	private int chipSelect = 0;
	private int bitWidth = 32; 						//数据位宽 32:32位模式  其它:8位模式
	// SPI core control/status bit masks
	private static final int ALTERA_AVALON_SPI_CONTROL_SSO_MSK 	= 0x400;
	private static final int ALTERA_AVALON_SPI_STATUS_TRDY_MSK 	= 0x040;
	private static final int ALTERA_AVALON_SPI_STATUS_RRDY_MSK 	= 0x080;
	private static final int ALTERA_AVALON_SPI_STATUS_TMT_MSK 	= 0x020;
	private static final int ALTERA_AVALON_SPI_STATUS_TOE_MSK	= 0x010;

	/**
	 * Register indices, multiplied by 4 to form byte offsets by the accessors.
	 */
	private static final int ALTERA_AVALON_SPI_RXDATA_REG	= 0;	// SPIDrv register offset
	private static final int ALTERA_AVALON_SPI_TXDATA_REG	= 1;	// SPIDrv register offset
	private static final int ALTERA_AVALON_SPI_STATUS_REG	= 2;	// SPIDrv register offset
	private static final int ALTERA_AVALON_SPI_CONTROL_REG	= 3;	// SPIDrv register offset
	private static final int ALTERA_AVALON_SPI_SLAVE_SEL_REG= 5;	// SPIDrv register offset
}
