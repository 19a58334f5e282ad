package com.quabelia.spi;

import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SlaveService;

/* Object: the object of SPIs.
 *  */
public class SPICont {

	/**
	 * All transfers go through this driver. The chip select and bit width set in spi_config stay
	 * in force for every later call.
	 */
	private SPIDrv spiDrv;//the drive of spi device
	/*
	 * SPI Controller constructor, accessing the SPI core through a master service.
	 * @param service - master service used for register access
	 * @param addr - base address of the SPI core
	 * */
	public SPICont(MasterService service,int addr){
		spiDrv = new SPIDrv(service,addr);
	}
	public SPICont(SlaveService service){
		spiDrv = new SPIDrv(service);
	}
	
	/**
	 * Register read placeholder, does nothing.
	 * @param reg - 
	 * @param offset - 
	 * @return always 0
	 * */
	public int IORD(int reg , int offset) throws Exception  
	{
		return 0;
	}

	/*
	 * Register write placeholder, does nothing.
	 * @param	reg		-	
	 * @param	offset	-
	 * @param	data	-
	 * */
	public void IOWR(int reg , int offset , int data) throws Exception
	{
	}
	
	/*
	 * @info initialize SPI device (no-op)
	 * @return void
	**/
	public void spi_init()
	{}
	
	/**
	 * spi_config	- config the SPI Controller. 
	 * @param spiNum - chip select index of the slave (eg. 0,1,2...)
	 * @param bitWidth - bit width: 32 for word mode, otherwise byte mode
	 * 
	 * */
	public void spi_config(int spiNum, int bitWidth){
		// Any value other than 32 selects byte mode, which drives the core with 8-bit register
		// accesses.
		spiDrv.setChipSelect(spiNum);
		spiDrv.setBitWidth(bitWidth);
	}
	
	/**
	 * spi_sync	- synchronous mode for spi
	 * @param wdata	- the data to be send to spi device
	 * @return rData - if the data was read successfully, return the data. otherwise, return -1. 
	 * */
	public int spi_sync(int wdata){
		try{
		// Selects the chip, shifts one frame out and returns the frame shifted in during it.
		return spiDrv.transferWord(wdata);
		}catch(Exception ex){
			QUARTUS.myLogger.severe(ex.toString());
			return -1;
		}
	}
	
	/*
	 * spi_sync	- synchronous mode for spi, you can use this to read n bytes at an address.
	 * @param tbuf	- the source to be send to spi device
	 * @param tlen	- the number of bytes to be sent
	 * @param rbuf - the buffer for read data
	 * @param rlen - the number of bytes to be read
	 * @return 0 if the data was read successfully, otherwise, return -1. 
	 * */
	public int spi_sync(byte[] tbuf, int tlen, byte[] rbuf, int rlen){
		try{
			// The first tlen received bytes are dropped, so rbuf holds only what arrives after the
			// transmitted part.
			spiDrv.transfer(tbuf,tlen,rbuf,rlen);
			return 0;
		}catch(Exception ex){
			QUARTUS.myLogger.severe(ex.toString());
			return -1;
		}		
	}

	/**
	 * spi_sync	- synchronous mode for spi, you can use this to read n bytes at an address.
	 * @param tbuf	- the source to be send to spi device
	 * @param tlen	- the number of bytes to be sent
	 * @param rlen - the number of bytes to be read
	 * @return the data that was read if the transfer succeeded, otherwise, return null. 
	 * */
	public byte[] spi_sync(byte[] tbuf, int tlen, int rlen) throws Exception{
		try{
			// In word mode this returns a zero-filled array of rlen bytes without touching the
			// bus.
			return spiDrv.transfer(tbuf,tlen,rlen);		
		}catch(Exception ex){
			QUARTUS.myLogger.severe(ex.toString());
			return null;
		}		
	}
	
	/**
	 * spi_read	- only read data from generic device, 
	 * @param buf - buffer for read data
	 * @param len - the number of bytes to be read
	 * @return 0: if data read successfully. 
	 -1: if the transfer failed, 
	 * @throws Exception 
	 * */
	public int spi_read(byte[] buf, int len) throws Exception
	{
		try{
			// With nothing to send, rlen zero frames are clocked out to read rlen bytes.
			spiDrv.transfer(null, 0, buf, len);
			return 0;
		}catch(Exception ex){
			QUARTUS.myLogger.severe(ex.toString());
			return -1;
		}	

	}
	
	/**
	 * spi_write	- only write data to generic device, 
	 * @param buf - the data to be send to generic device 
	 * @param len - the number of data to be send
	 * @return 0: success 
	 -1: if the transfer failed, 
	 * @throws Exception 
	 * */
	public int spi_write(byte[] buf,int len) throws Exception
	{
		try{
			// With rlen of 0 every received byte is discarded. In word mode nothing is sent at
			// all.
			spiDrv.transfer(buf, len, 0);
			return 0;
		}catch(Exception ex){
			QUARTUS.myLogger.severe(ex.toString());
			return -1;
		}	
	}
	
}
