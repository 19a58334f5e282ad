package com.quabelia.bts.clk;

import com.quabelia.bts.BTS;
import com.quabelia.bts.ClientApp;
import com.quabelia.bts.Constants;
import com.quabelia.bts.DesignDetection;
import com.quabelia.bts.InstanceChecker;
import com.quabelia.bts.MasterService;
import com.quabelia.bts.QUARTUS;
import com.quabelia.bts.SlaveService;
import com.quabelia.bts.SysConService;
import com.quabelia.i2c.I2CCont;
import com.quabelia.spi.SPICont;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Clock controller that sets up the I2C and SPI attached clock devices, either standalone with its
 * own services or inside BTS with shared ones.
 */
public class Clock {

    /** Constructor */
    public Clock(BTS bts, boolean mode, boolean normal) {
        // In standalone normal mode, a second instance returns before any window exists, leaving
        // clockView null.
        this.bts = bts; // Keep a reference to master controller
        this.clientApp = bts.clientApp; // Get a handler of the client application
        aloneMode = mode;
        if (aloneMode && normal) {
            /* check if this program has running already */
            clockInstanceChecker = new InstanceChecker(bts, InstanceChecker.GuiType.I2C);
            if (!clockInstanceChecker.registerInstance())
                return;
        } /* if */

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ClockView.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            clockView = loader.getController();
            clockView.register(bts, this); // Give the bts and clock controllers to clockView
            clockView.stageClock.setScene(scene);
            clockView.stageClock.show();
        } catch (IOException ex) {
            System.out.println(ex.toString());
            return; 
        } /* try */

        if (normal) {
            clockView.textAreaMessage.setText("Connecting to the target board...\n\r");
        } else {
            // With no blaster present, init() is never reached. Setting the flag here lets close()
            // proceed instead of waiting.
            initFlag = true;
            clockView.textAreaMessage.setText(
                    "Error: No USB Blaster is detected or selected.\r\n" +
                            "Please check connections and restart the program." );
        } /* if */
    }

    /**
     * Creates no window. It registers the instance in every mode and ignores the result.
     */
    public Clock(BTS bts, boolean mode) {
        /* connect java object with master controller */
        this.bts = bts;

        /* connect to the client application */
        clientApp = bts.clientApp;

        /* alone mode : flag for run in standalone mode */
        aloneMode = mode;

        /* register this program instance */
        clockInstanceChecker = new InstanceChecker(bts, InstanceChecker.GuiType.I2C);
        clockInstanceChecker.registerInstance();
    }

    /**
     * init method that performs services claiming and
     * initializes the clock devices.
     */

    public void init () {
        // Every failure below is only logged. initFlag is set when the sequence ends, whether it
        // completed or failed, so close() can release what was claimed.
        try {
            /* put cursor on wait state */
            clockView.stageClock.getScene().setCursor(Cursor.WAIT);
            if (aloneMode) {
                /* alone mode: claim services */
                QUARTUS.myLogger.info("[ClockView->init]: Claim MAX SysInfo master service.");
                // In standalone mode all three services are owned here, and close() releases them.
                sysMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 0, 48, SysConService.AccessMode.READWRITE);

                QUARTUS.myLogger.info("[ClockView->init]: Claim MAX I2C master service.");
                i2cClkMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 256, 48, SysConService.AccessMode.EXCLUSIVE);

                QUARTUS.myLogger.info("[ClockView->init]: Claim FPGA SPI master service.");
                try {
                    spiClkMasterService = new MasterService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, "phy_0/master", 384, 48, SysConService.AccessMode.EXCLUSIVE);
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                } /* try */
            } else {
                /* connected mode: get handlers from BTS */
                sysMasterService = bts.sysMasterService;

                // When the I2C service is claimed here, it is stored back on bts so later users
                // share the same service.
                if (bts.i2cClkMasterService == null) {
                    QUARTUS.myLogger.info("[ClockView->init]: Claim MAX I2C master service.");
                    i2cClkMasterService = new MasterService(clientApp, SysConService.DeviceType.MAX, bts.maxIndex, "VT", 256, 48, SysConService.AccessMode.EXCLUSIVE);
                    bts.i2cClkMasterService = i2cClkMasterService;
                } else {
                    i2cClkMasterService = bts.i2cClkMasterService;
                } /* if */

                QUARTUS.myLogger.info("[ClockView->init]: Claim FPGA SPI slave service.");
                if (bts.gpio.spiSlaveService != null) {
                    spiClkSlaveService = bts.gpio.spiSlaveService;
                } else {
                    QUARTUS.myLogger.severe( "SPI slave service has not been claimed." );
                } /* if */
            } /* if */
            
            /* read register 0; the value itself is not used */
            sysMasterService.masterRead32(0);
            
            /* lock I2C access */
            bts.lock_p();
            /* I2C controller */
            I2CCont i2cCont = new I2CCont(i2cClkMasterService, 256);
            try {
                i2cCont.init(50000000, 0);
                i2cCont.setDelay(0);
            } finally {
                /* unlock I2C access */
                bts.unlock_p();
            } /* try */

            /* initialize Si5518 clock controller */
            SPICont spiCont = null;
            if (spiClkMasterService != null || spiClkSlaveService != null) {
                if (aloneMode) {
                    DesignDetection designDetection = new DesignDetection(bts);
                    fpgaImage = designDetection.readFpgaImageType();
                } else {
                    fpgaImage = bts.fpgaImageType;
                } /* if */
                // The Si5518 is only created for the CONFIG image. For any other image, si5518
                // stays null.
                if (fpgaImage == Constants.ImageType.CONFIG) {
                    if (aloneMode) {
                        spiCont = new SPICont(spiClkMasterService, 384);
                    } else {
                        spiCont = new SPICont(spiClkSlaveService);
                    } /* if */
                    si5518 = new Si5518(spiCont);
                    si5518.init(); // initialize Si5518
                    si5518.register(this);
                } /* if */
            } /* if */

            /* initialize si5391a */
            si5391a = new Si5391(i2cCont, SI5391A_ADDR);
            clockView.updateSi5391(si5391a);

            /* initialize si5391b */
            si5391b = new Si5391(i2cCont, SI5391B_ADDR);
            
            /* creat a si5395 object */
            si5395 = new Si5395(i2cCont, SI5395_ADDR);
            
            /* creat a si5392 object */
            si5392 = new Si5392(i2cCont, SI5392_ADDR);
            
            /* creat a si5332 object */
            si5332 = new Si5332(i2cCont, SI5332_ADDR);
           
            initFlag = true;
            clockView.textAreaMessage.setText("Connected to the target");
            
            // in BTS mode, update the POWER button in BTS window
            if (!aloneMode)
                bts.btsView.buttonPower.setDisable(bts.powerOpen);

            // release the cursor
            clockView.stageClock.getScene().setCursor(Cursor.DEFAULT);

        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
            initFlag = true;
        } /* try */
    } /* init() */

    /** Close and exit clock controller */
    public void close() {

        /* do cleanups only if initialization has finished */
        while (!initFlag) {
            // Polls every 100 ms until initFlag is set, either by init() (done or failed) or by the
            // no-blaster constructor path.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            } /* try */
        } /* while */
        
        /* checker for running instance of this program */
        if (null != clockInstanceChecker)
           clockInstanceChecker.unregisterInstance();
        /* In alone mode, exit (and clean up), otherwise release resources only */
        if (aloneMode) {
            // Each service is closed once and nulled, so a repeated close does not close it again.
            if (null != sysMasterService) {
                sysMasterService.closeService();
                sysMasterService = null;
            } /* if */
            if (null != i2cClkMasterService) {
                i2cClkMasterService.closeService();
                i2cClkMasterService = null;
            } /* if */                            
            if (null != spiClkMasterService) {
                spiClkMasterService.closeService();
                spiClkMasterService = null;
            } /* if */
            if (null != bts.heartBeat)
                bts.heartBeat.close();
            try {
                if (null != clientApp)
                    clientApp.tearDown();
            } catch (Exception ex) {
                QUARTUS.myLogger.severe(ex.toString());
            } /* try */
        } else {
            /* In BTS mode, release SPI slave service & enable 'Clock' button in BTS GUI */
            bts.clockOpen = false;
            // In BTS mode the shared services belong to bts and are left open. Only this reference
            // is dropped.
            spiClkSlaveService = null;
            bts.btsView.buttonClock.setDisable(false);
        } /* if */
    } /* close */

    public int maxReadAccess(int address) throws IOException {
        return sysMasterService.masterRead32(address);
    }

    public void maxWriteAccess(int address, int val) throws IOException {
        sysMasterService.masterWrite32(address, val);
    }

    /* flag to keep initialization ended (complete or failed); close() runs on other threads too */
    private volatile boolean initFlag = false;

    /* public data */
    public InstanceChecker clockInstanceChecker;
    public MasterService sysMasterService;
    public MasterService i2cClkMasterService;
    public MasterService spiClkMasterService;
    public SlaveService spiClkSlaveService;
    public Si5391 si5391a;
    public Si5391 si5391b;
    public Si5392 si5392;
    public Si5395 si5395;
    public Si5332 si5332;
    public Si5518 si5518;
    public Constants.ImageType fpgaImage = Constants.ImageType.UNKNOWN;

    /** I2C addresses of the clock devices */
    private static final int SI5391A_ADDR = 0x75;
    private static final int SI5391B_ADDR = 0x76;
    private static final int SI5395_ADDR = 0x68;
    private static final int SI5392_ADDR = 0x69;
    private static final int SI5332_ADDR = 0x6A;

    /** Important client application objects */
    private final ClientApp clientApp;

    public ClockView clockView;
    private final BTS bts;
    
    public final boolean aloneMode;

}
