/*
 * Polls FPGA PIO registers on one background thread and mirrors their bits onto LED and QSFP
 * status images in the view, while letting callers toggle LED bits through read-modify-write.
 * init() opens the slave services, fills the address table and then starts the repeating task.
 * close() clears keepGoing, shuts the executor down and only then closes and nulls each service,
 * so polling stops before its services are released. Image changes are posted with
 * Platform.runLater because the updates run off the JavaFX thread.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class GPIO extends BtsModule {
	
	private SlaveService pioLedSlaveService;
	private SlaveService moduleLedSlaveService;
	private SlaveService qsfpCtrlSlaveService;
	private SlaveService statusCtrlSlaveService;
	public  SlaveService spiSlaveService;
	
	/**
	 * LEDs 0 to 3 are bits 0 to 3 of the pio_led register, and LEDs 4 to 9 are bits 0 to 5 of the
	 * module_led register.
	 */
	private final static int FPGA_LED_NUM = 4;
	private final static int QSFP_LED_NUM = 6;
	private final static int QSFP_STATUS_NUM = 3;
	
	private ScheduledThreadPoolExecutor exec;
	
	public GPIO(BTS thisBts) {
		super(thisBts);
		this.btsTabType = Constants.TabType.GPIO;
		this.btsImageType = Constants.ImageType.CONFIG;
	}
	
	@Override
	public boolean init() {
		
		try {
			//Fetch services
			pioLedSlaveService = new SlaveService(this.clientApp, 
					SysConService.DeviceType.FPGA, 
					this.bts.fpgaIndex,
					"altera_avalon_pio.s1", "pio_led");
			
			moduleLedSlaveService = new SlaveService(this.clientApp, 
					SysConService.DeviceType.FPGA, 
					this.bts.fpgaIndex,
					"altera_avalon_pio.s1", "module_led");

			qsfpCtrlSlaveService = new SlaveService(this.clientApp, 
					SysConService.DeviceType.FPGA, 
					this.bts.fpgaIndex,
					"altera_avalon_pio.s1", "pio_qsfp_ctrl");
			
			statusCtrlSlaveService = new SlaveService(this.clientApp, 
					SysConService.DeviceType.FPGA, 
					this.bts.fpgaIndex,
					"altera_avalon_pio.s1", "pio_status");
			
			spiSlaveService = new SlaveService(this.clientApp, 
					SysConService.DeviceType.FPGA, 
					this.bts.fpgaIndex,
					"altera_avalon_spi.spi_control_port", "spi_0");
			
			
			// The table is filled before polling starts, and a failure above skips it.
			this.qsysMapFill();
			
			//Authorize updateGPIO to run
			this.keepGoing = true;
			//Create the screen updater thread.
			this.exec = new ScheduledThreadPoolExecutor(1);
			//Link the Runnable class in the timer.
			class gpioTask implements Runnable 
			{ 
		        @Override
		        public void run() 
		        { 
		        	//If keepGoing is cleared by close(), skip the update
		        	//so the thread can close in orderly fashion.
		        	if(keepGoing)  updateGPIO(); 
		        }
			}
			// The first run starts at once, and each later run starts 200 ms after the previous
			// one ends, so slow register reads never overlap.
			this.exec.scheduleWithFixedDelay(new gpioTask(), 0, DELAY, TimeUnit.MILLISECONDS);
		}
		catch (IOException ex) 
		{
			// Any IOException aborts init with false. Services opened before the failure stay
			// assigned, and close() releases every one that is non-null.
			QUARTUS.myLogger.severe(ex.toString());
			return false;
		}
		return true;
	}
	
	
	private static final int DELAY = 200;
	/**
	 * Checked at the start of every scheduled run, so clearing it stops updates without
	 * interrupting a read already in progress.
	 */
	private boolean keepGoing = true;
	private void updateGPIO()
	{
		// Each update catches its own IOException, so a failed LED read does not skip the QSFP
		// refresh.
		updateLED();
		updateQSFP();
	}
	
	private void updateLED()
	{
		int data1;
		int data2;
		try
		{
			//Read LEDs
			data1 = pioLedSlaveService.slaveRead32(0);
			// Both registers are read before any image changes. If either read fails, the whole
			// LED refresh is skipped for this cycle.
			data2 = moduleLedSlaveService.slaveRead32(0);
		}
		catch (IOException ex) 
		{
			QUARTUS.myLogger.severe(ex.toString());
			return;
		}

		for(int i=0; i<FPGA_LED_NUM + QSFP_LED_NUM; i++)
		{
			try
			{
				// Looks up the public fields imageViewLed0 to imageViewLed9 by reflection. A
				// missing field is logged and the loop moves on to the next LED.
				ImageView imageViewLed = (ImageView)
						btsView.getClass().getField("imageViewLed" + i).get(btsView);
				int data = (i<FPGA_LED_NUM)?data1:data2;
				// For example, i = 6 uses the module register with offset 2, which is bit 2.
				int offset = (i<FPGA_LED_NUM)?i:i-FPGA_LED_NUM;
				if( 1 == ((data >> offset) &1) )
				{
					Platform.runLater(() -> imageViewLed.setImage(new Image(getClass().getResourceAsStream( "res/ledOnG.jpg"))));
				}
				else
				{
					Platform.runLater(() -> imageViewLed.setImage(new Image(getClass().getResourceAsStream( "res/ledOff.jpg"))));
				}
			}
			catch (NoSuchFieldException | SecurityException | 
					IllegalArgumentException | IllegalAccessException ex) 
			{
				QUARTUS.myLogger.severe(ex.toString());
			}
		}
	}
	
	public void setLED(int num)
	{
		try
		{
			// num 0 to 9 selects the register and bit the same way as updateLED. For example, num
			// 5 flips bit 1 of module_led.
			SlaveService ledSlaveService = ((num<FPGA_LED_NUM)? pioLedSlaveService:moduleLedSlaveService);
			int data = ledSlaveService.slaveRead32(0);
			int offset = (num<FPGA_LED_NUM)? num:num-FPGA_LED_NUM;
			// Toggles the bit: a set bit is cleared, a clear bit is set. The other bits are
			// written back unchanged.
			if(1 == ((data >> offset) &1)  ) data &= ~( 1 << offset);
			else  data |= (1 << offset);
			ledSlaveService.slaveWrite32(0, data);
		} 
		catch (IOException ex) 
		{
			QUARTUS.myLogger.severe(ex.toString());
		}
	}
	
	public void setLEDAll()
	{
		try
		{
			int data = pioLedSlaveService.slaveRead32(0);
			// Writes the complement of the whole 32-bit word, which inverts every bit, including
			// those that have no displayed LED.
			pioLedSlaveService.slaveWrite32(0, ~data);
			data = moduleLedSlaveService.slaveRead32(0);
			moduleLedSlaveService.slaveWrite32(0, ~data);
		} 
		catch (IOException ex) 
		{
			QUARTUS.myLogger.severe(ex.toString());
		}
	}

	private void updateQSFP()
	{
		int data;
		try
		{
			//Read QSFP Status
			data = statusCtrlSlaveService.slaveRead32(0);
		}
		catch (IOException ex) 
		{
			QUARTUS.myLogger.severe(ex.toString());
			return;
		}
		//Update QSFP LEDs
		for(int i=0; i<QSFP_STATUS_NUM; i++)
		{
			try
			{
				ImageView imageViewLed = (ImageView)
						btsView.getClass().getField("imageViewQSFP" + i).get(btsView);
				// A set bit shows gray and a clear bit shows green. For example, data 0b010 makes
				// QSFP1 gray and QSFP0 and QSFP2 green.
				if( 1 == ((data >> i) &1) )
				{
					Platform.runLater(() -> imageViewLed.setImage(new Image(getClass().getResourceAsStream( "res/gray-light.png"))));
				}
				else
				{
					Platform.runLater(() -> imageViewLed.setImage(new Image(getClass().getResourceAsStream( "res/green-light.png"))));
				}
			}
			catch (NoSuchFieldException | SecurityException | 
					IllegalArgumentException | IllegalAccessException ex) 
			{
				QUARTUS.myLogger.severe(ex.toString());
			}
		}
	}
	
    /**
     * One row of the address table, with a description and an address range held as JavaFX string
     * properties.
     */
    public class QsysMap {

        private final SimpleStringProperty desc;
        private final SimpleStringProperty address;

        public QsysMap(String des, String addr) {
            this.desc = new SimpleStringProperty(des);
            this.address = new SimpleStringProperty(addr);
        }

        public String getDesc() {
            return desc.get();
        }

        public void setDesc(String des) {
            desc.set(des);
        }

        public String getAddress() {
            return address.get();
        }

        public void setAddress(String addr) {
            address.set(addr);
        }
    }

    private void qsysMapFill()
    {
        ObservableList<QsysMap> data = FXCollections.observableArrayList(
                new QsysMap("Product Info", "0000.0000 - 0000.000F"),
                new QsysMap("I2C 0", "0000.0080 - 0000.00BF"),
                new QsysMap("I2C 1", "0000.0100 - 0000.013F"),
                new QsysMap("I2C 3", "0000.0200 - 0000.023F"),
                new QsysMap("I2C 4", "0000.0280 - 0000.02BF"),
                new QsysMap("SPI 0", "0000.0180 - 0000.019f"),
                new QsysMap("STATUS", "0000.0010 - 0000.001F"),
                new QsysMap("Module LED", "0000.0020 - 0000.002F"),
                new QsysMap("User LED", "0000.0030 - 0000.003F"),
                new QsysMap("QSFP CTRL", "0000.0040 - 0000.004F")
            );
        // Replaces any items already in the table.
        btsView.tableViewQsysMap.setItems(data);
	}


	@Override
	public void close() 
	{
		//Notify updateGPIO to stop
		this.keepGoing = false;
		//Wait for the thread to close
		if(null != exec )
		 if(!exec.isShutdown()) 
		 { 
			exec.shutdown(); 
			try 
			{
				// Waits up to 400 ms, twice the polling delay. Closing continues even if the task
				// has not finished within that time.
				exec.awaitTermination(DELAY*2, TimeUnit.MILLISECONDS);
			} 
			catch (InterruptedException ex) 
			{
				QUARTUS.myLogger.severe(ex.toString());
			}
			exec = null;
		 }
		if(null != pioLedSlaveService)
		{
			// Services are closed only after the executor has been shut down, so a scheduled run
			// does not start on a closed service.
			pioLedSlaveService.closeService();
			pioLedSlaveService=null;
		}
		if(null != moduleLedSlaveService)
		{
			moduleLedSlaveService.closeService();
			moduleLedSlaveService=null;
		}
		if(null != qsfpCtrlSlaveService)
		{
			qsfpCtrlSlaveService.closeService();
			qsfpCtrlSlaveService=null;
		}
		if(null != statusCtrlSlaveService)
		{
			statusCtrlSlaveService.closeService();
			statusCtrlSlaveService=null;
		}
		if(null != spiSlaveService)
		{
			spiSlaveService.closeService();
			spiSlaveService=null;
		}
	}
}
