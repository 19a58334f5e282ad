/*
 * Drives a transceiver bit-error-rate test through FPGA slave services and mirrors its state into
 * JavaFX labels. init() builds one service per configured path, or for E_TILE_PAM4 one shared
 * service addressed by the offsets in addrArray. It then restores the run state from the hardware
 * and starts a 500 ms timer that posts updateXcvr() onto the JavaFX thread while the port is
 * selected. start(), stop(), insertError(), clearError() and setDataPatternType() drive generators
 * and checkers, whose counters and lock bits each tick reads back. runFlag, updateTimeCnt and
 * freqRead are shared by the timer and these calls, and close() stops the timer and releases the
 * services.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.paint.Color;

//******************************************************************************************************************************************************
//******************************************************************************************************************************************************
public class XCVR extends BtsModule {

    //--------------------------------------------------------
    public enum XCVR_TYPE {L_TILE, H_TILE, E_TILE_NRZ, E_TILE_PAM4, F_TILE_NRZ, F_TILE_PAM4_FGT, F_TILE_PAM4_FHT, CMOS};
    //--------------------------------------------------------

    //------------- Content Part ---------------
    //--------------------------------------------------------
    //  XCVR_Conduit_Ctrl Property
    //--------------------------------------------------------
    protected ArrayList<String> xcvrConduitPathNameArray = new ArrayList<>();
    /**
     * Each path list in this group becomes one SlaveService per entry in init(), in list order,
     * paired with the matching type name below; for checkers, conduit and loopback services the
     * list position is also the bit that service takes in the status masks.
     */
    protected ArrayList<String> reconfigPathNameArray = new ArrayList<>();
    /**
     * Checker order sets the channel index used for errorsArray, errorsRateArray and the
     * pattern-sync mask bits.
     */
    protected ArrayList<String> dataCheckerPathNameArray = new ArrayList<>();
    protected ArrayList<String> dataGeneratorPathNameArray = new ArrayList<>();
    /**
     * Counters here fill freqArray by position, and their sum is divided by channelNumber, not by
     * the list size, to give the average rate.
     */
    protected ArrayList<String> freqCounterPathNameArray = new ArrayList<>();
    protected ArrayList<String> loopbackContPathNameArray = new ArrayList<>();
    protected ArrayList<String> defaultPmaPathNameArray = new ArrayList<>();
    protected String productInfoPathName;
    //--------------------------------------------------------
    protected String xcvrConduitTypeName = "xcvr_conduit_ctrl.csr";
    /**
     * A type name and a path together locate one slave service; these names are used for every
     * type except E_TILE_PAM4.
     */
    protected String reconfigTypeName = "direct_phy.slave";
    protected String dataCheckerTypeName = "data_pattern_checker.csr_slave";
    protected String dataGeneratorTypeName = "data_pattern_generator.csr_slave";
    protected String freqCounterTypeName = "freq_counter.csr";
    protected String loopbackContTypeName = "nativePHY_loopback_cont.csr";
    protected String defaultPmaTypeName = "default_pma_settings_conf.avalon_slave";   
    /**
     * For F_TILE_PAM4_FHT these two replace the data pattern generator and checker type names in
     * init(); the same register offsets are then used on them.
     */
    protected String prbsCheckerTypeName = "prbs_pattern_checker.avalon_slave_0";
    protected String prbsGeneratorTypeName = "prbs_pattern_generator.avalon_slave_0";
    //--------------------------------------------------------
    //  E-Tile PAM4 Property
    //--------------------------------------------------------
    protected String admeTypeName = "altera_xcvr_native_s10_ftile.slave";
    /**
     * Besides locating the single E_TILE_PAM4 service, this value picks the lane configuration:
     * only the exact string osfp_u0 selects pam4ConfigureOsfp, and any other value selects
     * pam4ConfigureQsfpdd.
     */
    protected String admePathName = "alt_xcvr_native_optional_rcfg_logic";
    /**
     * Used only for E_TILE_PAM4, where one counter gives the rate for all channels instead of one
     * counter per channel.
     */
    protected String freqCounterPathName = "freq_counter_0";
    //--------------------------------------------------------
    private final ArrayList<SlaveService> xcvrConduitServiceArray = new ArrayList<>();
    /**
     * Protected and also returned by getReconfigServiceArray, so callers outside this class work
     * on the same list; close() empties it.
     */
    protected final ArrayList<SlaveService> reconfigServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> dataPtnCheckerSlaveServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> dataPtnGenSlaveServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> freqCounterServiceArray = new ArrayList<>();
    protected final ArrayList<SlaveService> loopbackContServiceArray = new ArrayList<>();
    private final ArrayList<SlaveService> defaultPmaServiceArray = new ArrayList<>();
    /**
     * Created only on the E_TILE_PAM4 path of init(); every etileRequestPam4, admeMaskWrite and
     * PAM4 status read goes through it, so those methods need init() to have taken that path.
     */
    private SlaveService admeSlaveService;
    private SlaveService freqCounterSlaveService;
    
    //--------------------------------------------------------
    // All channels have a fixed and common XCVR type.
    //--------------------------------------------------------
    protected XCVR_TYPE xcvrType;
    protected ArrayList<String> channelTypeArray = new ArrayList<>();
    /**
     * Base offsets of the E_TILE_PAM4 channels within the shared service; each request adds fixed
     * register offsets to them, and a channel's position here is its bit in the sync and lock
     * masks and its index in errorsArray.
     */
    protected ArrayList<Integer> addrArray = new ArrayList<>();
    //--------------------------------------------------------
    public int channelNumber;
    public int[] channelMap;
    //--------------------------------------------------------
    // All channels have a fixed and common bit width.
    //--------------------------------------------------------
    protected int bitWidth;

    //----------------------------------------
    private ScheduledThreadPoolExecutor exec;
    /**
     * Tick period in milliseconds. The E_TILE_PAM4 bit estimate in updateXcvrCnt multiplies by
     * DELAY as one tick's length.
     */
    private static final int DELAY = 500;
    private boolean keepGoing = true;
    //----------------------------------------
    private int insertErrCnt;
    //----------------------------------------
    private long freqRead;
    /**
     * Per-counter line rate, count times bitWidth divided by 1000, filled only for types other
     * than E_TILE_PAM4.
     */
    public float[] freqArray;
    //----------------------------------------
    public DataRate dataRate;
    /**
     * Rebuilt on every running tick; it is the divisor of the mean error rate and the numerator of
     * the receive ratio.
     */
    private int ptnLockCnt;
    //----------------------------------------
    private int updateTimeCnt = 0;
    /**
     * Replaced on every init(); other code reaches the PMA settings through this public field.
     */
    public PMA pma;
    /**
     * One-hot pattern select written to both generator and checker: bit n stands for combo box
     * index n, so the default 8 is index 3. For E_TILE_PAM4 it holds the set_prbsX argument
     * instead, 5 after init() and 0 after setDataPatternType().
     */
    private int dataTypeValue = 8;
    /**
     * Read by the timer thread: only a selected port gets hardware reads and label updates on each
     * tick.
     */
    private boolean portSelected = false;
    /**
     * True from the end of start() until stop(); it chooses between live counters and frozen
     * values in updateXcvr, and lets the timer keep counting ticks for a running port that is not
     * shown.
     */
    private boolean runFlag = false;
    /**
     * These totals cover pattern-locked channels only; they are rebuilt on each running tick and
     * kept when stopped so updateXcvrCntStatic can still show them.
     */
    private BigInteger numOfBitsTotal = BigInteger.ZERO;
    private BigInteger errorsTotal = BigInteger.ZERO;
    protected BigInteger[] errorsArray;
    protected BigDecimal[] errorsRateArray;
    private BigDecimal errorRateTotal = BigDecimal.ZERO;
    //----------------------------------------
    public int[][] bestPmaList;
    /**
     * Checked once in init(), right after the PMA object is created.
     */
    public boolean useBestPma = false;
    /**
     * When true, start() also runs ftile_reset() for every type except E_TILE_PAM4, which needs at
     * least channelNumber conduit services.
     */
    public boolean ftileRst = true;

    
    //------------- Definition Part ------------
    //----------------------
    // Macros
    //----------------------
    private static final int TRY_CNT = 5;
    private static final int PLL_LOCK_MASK = 1;
    //
    // DATA PATTERN PACKAGE REGISTERS ADDRESS
    //
    // DataPatternGen
    //
    private static final int ENABLE_REGISTER_OFFSET = 0;
    /**
     * Bit 0 of register 0 enables a generator or checker; isRunning reads it back from the
     * generators only.
     */
    private static final int ENABLE_BIT = 0;
    /**
     * The same offset holds the one-hot pattern select on both the generator and the checker.
     */
    private static final int PATTERN_SET_REGISTER_OFFSET = 4;
    private static final int INJECT_ERROR_REGISTER_OFFSET = 8;
    private static final int INJECT_ERROR_BIT = 0;
    //
    // DataPatternChecker
    //
    private static final int IS_LOCKED_OFFSET = 1;
    /**
     * Writing 1 << SNAP_COUNTERS_BIT here comes before each counter read, and 1 <<
     * RESET_COUNTERS_BIT clears the counters in clearError().
     */
    private static final int COUNTER_CONTROL_REGISTER_OFFSET = 8;
    private static final int SNAP_COUNTERS_BIT = 0;
    private static final int RESET_COUNTERS_BIT = 1;
    private static final int VALID_BIT = 8;
    /**
     * The bit and error counters are 64-bit values split across low and high 32-bit registers.
     */
    private static final int BITS_COUNTER_L_REGISTER_OFFSET = 12;
    private static final int BITS_COUNTER_H_REGISTER_OFFSET = 16;
    private static final int ERROR_COUNTER_L_REGISTER_OFFSET = 20;
    private static final int ERROR_COUNTER_H_REGISTER_OFFSET = 24;
    
    //------------- Methods Part ---------------
    //*****************************************************************************************************************************************************
    public XCVR(BTS bts) {
        // Construction only hands the owner to the superclass; services and arrays are made later
        // in init(), so channelNumber, xcvrType and the path lists must be filled between the two
        // calls.
        super(bts);
    }

    //*****************************************************************************************************************************************************
    @Override
    public  boolean init() {
        try {
            //---------------------------------------------------------------------------
            // Initialize
            //---------------------------------------------------------------------------
            insertErrCnt = 0;
            // Per-channel arrays are sized from channelNumber, and the error entries start at zero
            // so a channel that never locks still shows a value.
            errorsArray = new BigInteger[channelNumber];
            errorsRateArray = new BigDecimal[channelNumber];
            freqArray = new float[channelNumber];
            
            for (int i=0; i<channelNumber; i++){
                errorsArray[i] = BigInteger.ZERO;
                errorsRateArray[i] = BigDecimal.ZERO;
            }
            //---------------------------------------------------------------------------
            // Data pattern
            //---------------------------------------------------------------------------
            if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
                for (String sDataGeneratorPathName : dataGeneratorPathNameArray) {
                    // Each generator gets the PRBS type only for F_TILE_PAM4_FHT; every later
                    // access uses the same offsets whichever type was picked.
                    if(xcvrType == XCVR_TYPE.F_TILE_PAM4_FHT)
                        dataPtnGenSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, prbsGeneratorTypeName, sDataGeneratorPathName));
                    else
                        dataPtnGenSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, dataGeneratorTypeName, sDataGeneratorPathName));
                }
                for (String sDataCheckerPathName : dataCheckerPathNameArray) {
                    if(xcvrType == XCVR_TYPE.F_TILE_PAM4_FHT)
                        dataPtnCheckerSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, prbsCheckerTypeName, sDataCheckerPathName));
                    else
                        dataPtnCheckerSlaveServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, dataCheckerTypeName, sDataCheckerPathName));
                }
                //---------------------------------------------------------------------------
                // Freq counter
                //---------------------------------------------------------------------------
                for (String sFreqCounterPathName : freqCounterPathNameArray) {
                    freqCounterServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, freqCounterTypeName, sFreqCounterPathName));
                }
                //---------------------------------------------------------------------------
                // Loopback control
                //---------------------------------------------------------------------------
                for (String sLoopbackContPathName : loopbackContPathNameArray) {
                    loopbackContServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, loopbackContTypeName, sLoopbackContPathName));
                }
                //---------------------------------------------------------------------------
                // Reconfig
                //---------------------------------------------------------------------------
                for (String sReconfigPathName : reconfigPathNameArray) {
                    reconfigServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, reconfigTypeName, sReconfigPathName));
                }
                //---------------------------------------------------------------------------
                // Default PMA
                //---------------------------------------------------------------------------
                for (String sDefaultPmaPathName : defaultPmaPathNameArray) {
                    defaultPmaServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, defaultPmaTypeName, sDefaultPmaPathName));
                }
                //---------------------------------------------------------------------------
                // Xcvr Conduit
                //---------------------------------------------------------------------------
                for (String sXcvrConduitPathName : xcvrConduitPathNameArray) {
                    xcvrConduitServiceArray.add(new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, xcvrConduitTypeName, sXcvrConduitPathName));
                }
            }
            //---------------------------------------------------------------------------
            // For E-Tile PAM4
            //---------------------------------------------------------------------------
            else{
                // E_TILE_PAM4 uses one service for all channels plus a single frequency counter,
                // and each base offset in addrArray is configured at once, before the run-state
                // check below.
                admeSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, admeTypeName, admePathName);
                freqCounterSlaveService = new SlaveService(clientApp, SysConService.DeviceType.FPGA, bts.fpgaIndex, freqCounterTypeName, freqCounterPathName);
                
                addrArray.forEach(addr -> {
                    if (admePathName.equals("osfp_u0")) {//distinguish OSFP from QSFP-DD
                        pam4ConfigureOsfp(addr);
                    } else{
                        pam4ConfigureQsfpdd(addr);
                    }
                });
            }
            //---------------------------------------------------------------------------
            if (isRunning()){ // Rechecking while init() to ensure the flag consistency
                runFlag = true;
                if (portSelected){
                    // The start button is restored only when this port is the one shown.
                    btsView.buttonXcvrStart.setId("stopButton");
                    btsView.buttonXcvrStart.setSelected(true);
                }
            }
            else{
                if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
                    // Stopping first means the pattern select is written while generators and
                    // checkers are disabled; the current dataTypeValue, 8 on first use, then goes
                    // to every generator and checker.
                    stop();
                    for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                        dataPtnGenSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, dataTypeValue);
                    }
                    for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                        dataPtnCheckerSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, dataTypeValue);
                    }
                }
                else{
                    // Every PAM4 address gets set_prbsX argument 5 and then initial equalization;
                    // each equalization blocks 1.5 s, so four addresses hold init() for at least 6
                    // s.
                    dataTypeValue = 5;
                    addrArray.forEach(addr -> set_prbsX(addr,dataTypeValue));
                    for(int addr:addrArray){
                        runInitialEqualization(addr);
                    }
                }
            }
            
            //--- Update UI
            if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
                // The checker's pattern register is read back so the combo box follows the
                // hardware, which needs at least one checker service. The loop finds the set bit:
                // a value of 8 stops at index 3, and a value with no single bit among the lowest
                // eight leaves the index at 8.
                dataTypeValue = dataPtnCheckerSlaveServiceArray.get(0).slaveRead32(PATTERN_SET_REGISTER_OFFSET);
                int currentDataTypeIndex;
                for (currentDataTypeIndex=0; currentDataTypeIndex<8; currentDataTypeIndex++){
                    if (1 << currentDataTypeIndex == dataTypeValue){
                        break;
                    }
                }
                if (portSelected){
                    btsView.comboBoxXcvrDataType.getSelectionModel().select(currentDataTypeIndex);
                }
            }
            //---------------------------------------------------------------------------
            else{
                if (portSelected){
                }
            }
            //*******************************************************************************************************************************************

            //---- BER test Start
            pma = new PMA(this);
            if (useBestPma) pma.setBestPma();
            
            //**************************************************************************************************************************************
            // Periodic UI update timer; it updates only while the port is selected.
            //--------------------------------------------------------------------------------------------------------------------------------------           
            keepGoing = true;
            // A single worker thread runs the ticks one after another.
            exec = new ScheduledThreadPoolExecutor(1);
            // The task itself touches no hardware: it either posts updateXcvr() to the JavaFX
            // thread or counts a tick.
            class xcvrTask implements Runnable {
                @Override
                public void run() {
                    // Ticks keep firing while the port is unselected; they then only count the
                    // running time for the E_TILE_PAM4 bit estimate, so a hidden port costs no
                    // hardware reads.
                    if (keepGoing && portSelected) {
                        //-------------------------------------------------------------------------------------------------
                        Platform.runLater(() ->{
                            if (keepGoing) updateXcvr();
                        });
                    }
                    else if (keepGoing && runFlag) {
                        updateTimeCnt ++;
                    }
                }
            }
            // The first tick runs at once; each later one starts 500 ms after the previous tick
            // returns.
            exec.scheduleWithFixedDelay(new xcvrTask(), 0, DELAY, TimeUnit.MILLISECONDS);
            
            // True is returned even if later tick reads fail, since those are logged inside the
            // updates; only an IOException during the setup above yields false.
            return true;
        } catch (IOException ex) {
            // A failure while creating services or reading state is logged and init() returns
            // false without starting the timer.
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }
    }
    //*****************************************************************************************************************************************************
    private void updateXcvr(){
        // Order matters: updateXcvrCnt uses freqRead for the E_TILE_PAM4 bit estimate before
        // updateFreq refreshes it, so that estimate uses the rate read on the previous tick, which
        // is 0 on the first running tick after construction.
        if (runFlag){
            updateXcvrCnt();
            updateFreq();
        }
        else{
            // When stopped, the totals from the last run stay on screen and the data rate shows 0.
            updateXcvrCntStatic();
            clearFreq();
        }

        //-----
        updatePtnStatus();
        // PLL status, like the pattern sync just above, is read on every tick whether or not a
        // test runs.
        updatePllStatus();
        
    }
    //*****************************************************************************************************************************************************
    private void updateXcvrCnt(){
        // Totals restart at zero on each call because the hardware counters are cumulative; only
        // locked channels are added back.
        numOfBitsTotal = BigInteger.ZERO;
        errorsTotal = BigInteger.ZERO;
        errorRateTotal = BigDecimal.ZERO;
        ptnLockCnt = 0;
        int channelNum = 0;
        // Set when any single locked channel reaches a rate of 1e-5, which turns the rate label
        // red even if the mean stays below that.
        int chanErrorFlag = 0;
        
        try {
            if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
                //------------------------------------------------------------------
                // Detect error
                //------------------------------------------------------------------
                long bitsLow, bitsHigh;
                BigInteger bitsValue, errorsValue;
                long errorsLow, errorsHigh;
                BigDecimal errorRate;
                BigDecimal e,b;
                int i;
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    //------------------------------------------------------------------
                    // Latch cnt, combine cnt and get error rate
                    //------------------------------------------------------------------
                    dataPtnCheckerSlaveService.slaveWrite32(COUNTER_CONTROL_REGISTER_OFFSET, 1 << SNAP_COUNTERS_BIT);
                    // Waits 10 ms after the snap write before reading the four counter halves.
                    Thread.sleep(10);
                    // Masking with 0xffffffffL keeps each 32-bit read unsigned, so a read of -1
                    // becomes 4294967295 instead of sign-extending into the high half.
                    bitsLow = dataPtnCheckerSlaveService.slaveRead32(BITS_COUNTER_L_REGISTER_OFFSET) & 0xffffffffL;
                    bitsHigh = dataPtnCheckerSlaveService.slaveRead32(BITS_COUNTER_H_REGISTER_OFFSET) & 0xffffffffL;
                    // High and low halves join into one 64-bit count: high 2 and low 5 give 2 ×
                    // 2^32 + 5 = 8589934597.
                    bitsValue = BigInteger.valueOf((bitsHigh << 32) | bitsLow);
                    errorsLow = dataPtnCheckerSlaveService.slaveRead32(ERROR_COUNTER_L_REGISTER_OFFSET) & 0xffffffffL;
                    errorsHigh = dataPtnCheckerSlaveService.slaveRead32(ERROR_COUNTER_H_REGISTER_OFFSET) & 0xffffffffL;
                    errorsValue = BigInteger.valueOf((errorsHigh << 32) | errorsLow);
                    //
                    if (BigInteger.ZERO.equals(bitsValue)) {
                        // A channel with no counted bits gets rate 0 instead of a division by
                        // zero.
                        errorRate = BigDecimal.ZERO;
                    }
                    else{
                        e = new BigDecimal(errorsValue);
                        b = new BigDecimal(bitsValue);
                        // The rate keeps five significant digits: 1 error over 3,000,000 bits
                        // gives 3.3333E-7.
                        errorRate = e.divide(b, new MathContext(5));
                    }
                    //-------------------------------------------------------------------------------------------------
                    // Count the number of pattern locked channels.
                    //-------------------------------------------------------------------------------------------------
                    i = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                    // Bit 1 of the enable register marks pattern lock; an unlocked channel adds
                    // nothing to the totals and keeps its previous errorsArray and errorsRateArray
                    // entries.
                    if (1 == ((i >> IS_LOCKED_OFFSET) & 0x1)) {
                        ptnLockCnt ++;
                        numOfBitsTotal = numOfBitsTotal.add(bitsValue);
                        errorsTotal = errorsTotal.add(errorsValue);
                        errorsArray[channelNum] = errorsValue;
                        errorsRateArray[channelNum] = errorRate;
                        errorRateTotal = errorRateTotal.add(errorRate);
                        // compareTo greater than -1 means the rate is at least 1e-5.
                        if (errorRate.compareTo(BigDecimal.valueOf(1e-5)) > -1){
                            chanErrorFlag = 1;
                        }
                    }   
                    // channelNum advances for every checker, locked or not, so the array index
                    // always matches the list position.
                    channelNum ++;
                }
            }
            else{
                //------------------------------------------------------------------
                // Pattern checker: read only
                // Counter clear: By clearError()
                // Timer: By this file
                //------------------------------------------------------------------
                updateTimeCnt ++;
                //------------------------------------------------------------------
                // Latch cnt for all channel
                //------------------------------------------------------------------
                int error1; // unneed <<0
                int error2;
                int error3;
                int error4;

                BigInteger bitsValue;
                BigInteger errorsValue;

                BigDecimal errorRate;
                // Per address: request 0x18, then two 0x1a requests, reading two bytes from
                // addr+0x220 and addr+0x224 after each; these are the result registers
                // etileRequestPam4Ret reads, and the two reads give bytes 0–1 and then 2–3 of the
                // error count.
                for(int addr:addrArray){
                    etileRequestPam4(addr, 0x18, 0x3);
                    // Each request gets 2 ms before the next access, the same wait
                    // etileRequestPam4Ret leaves before reading its result.
                    Thread.sleep(2);
                    etileRequestPam4(addr, 0x1a, 0x0);
                    Thread.sleep(2);
                    error1 = admeSlaveService.slaveRead8(addr+0x220); // unneed << 0
                    error2 = admeSlaveService.slaveRead8(addr+0x224);
                    //
                    etileRequestPam4(addr, 0x1a, 0x0);
                    Thread.sleep(2);
                    error3 = admeSlaveService.slaveRead8(addr+0x220);
                    error4 = admeSlaveService.slaveRead8(addr+0x224);
                    //
                    bitsValue = BigInteger.valueOf(freqRead * bitWidth * updateTimeCnt * DELAY);
                    // Bytes join low byte first: 0x10, 0x02, 0x01, 0x00 give 16 + 512 + 65536 =
                    // 66064.
                    errorsValue = BigInteger.valueOf((error1) + (error2 << 8) + (error3 << 16) + (error4 << 24));
                    //
                    if (BigInteger.ZERO.equals(bitsValue)){
                        errorRate = BigDecimal.ZERO;
                    }
                    else{
                        BigDecimal e = new BigDecimal(errorsValue);
                        BigDecimal b = new BigDecimal(bitsValue);
                        errorRate = e.divide(b,new MathContext(5));
                    }
                    //--------------------------------------------------------------
                    // Count the number of pattern locked channels, update counters and latest error rate
                    //--------------------------------------------------------------
                    for (int i=0; i<TRY_CNT; i++){
                        int rvalue1 = admeSlaveService.slaveRead8(addr+0x100200);
                        if (0 == (rvalue1 & 0x1)){
                            break;
                        }
                        else if (i == TRY_CNT-1){
                            ptnLockCnt ++;
                            numOfBitsTotal = numOfBitsTotal.add(bitsValue);
                            errorsTotal = errorsTotal.add(errorsValue);
                            errorsArray[channelNum] = errorsValue;
                            errorsRateArray[channelNum] = errorRate;
                            errorRateTotal = errorRateTotal.add(errorRate);
                            if (errorRate.compareTo(BigDecimal.valueOf(1e-5)) > -1){
                                chanErrorFlag = 1;
                            }
                        }          
                        else{
                            Thread.sleep(1);
                        }
                    }
                    channelNum ++;
                }//Read cnt for all channels + update latest error rate
            }
            // The overall rate is the mean of per-channel rates over locked channels, not total
            // errors over total bits: rates 1E-6 and 3E-6 give 2E-6. With no locked channel it
            // stays 0.
            if (0 != ptnLockCnt){
                errorRateTotal = errorRateTotal.divide(new BigDecimal(ptnLockCnt), new MathContext(10));
            }
            //---------------------------------------------------------------------------------------------------------------------------------
            btsView.labelXcvrBits.setText("Bits : " + numOfBitsTotal);
            btsView.labelXcvrDetectError.setText("Detected Errors : " + errorsTotal);
            btsView.labelXcvrInsertError.setText("Inserted Errors : " + insertErrCnt);
            //---------------------------------------------------------------------------------------------------------------------------------
            if (chanErrorFlag == 0 && errorRateTotal.compareTo(BigDecimal.valueOf(1e-5)) <= -1){
                // Dark grey only when no locked channel reached 1e-5 and the mean is below it;
                // otherwise red.
                btsView.labelXcvrBitErrorRate.setTextFill(Color.web("#333333"));
            }
            else{
                btsView.labelXcvrBitErrorRate.setTextFill(Color.RED);
            }
            btsView.labelXcvrBitErrorRate.setText("Bit Error Rate : " + errorRateTotal);
            //---------------------------------------------------------------------------------------------------------------------------------
            btsView.progressBarXcvrTx.setProgress(1);
            // The transmit side is shown full whenever this method runs; only the receive side
            // reflects measured lock.
            btsView.labelXcvrTxRatio.setTextFill(Color.WHITE);
            btsView.labelXcvrTxRatio.setText("100%");
            //---------------------------------------------------------------------------------------------------------------------------------
            btsView.progressBarXcvrRx.setProgress((float)ptnLockCnt / (float)channelNumber);
            // The receive bar is the locked share: 3 of 4 channels gives 0.75, white text above
            // one half, and 75% from integer division 100 × 3 / 4. channelNumber must be nonzero,
            // since the resulting ArithmeticException is not caught here.
            btsView.labelXcvrRxRatio.setTextFill(((float)ptnLockCnt / (float)channelNumber) > 0.5 ? Color.WHITE:Color.BLACK);
            btsView.labelXcvrRxRatio.setText(String.format("%d%%", 100 * ptnLockCnt / channelNumber));
        } catch (IOException | InterruptedException ex) {
            // Only I/O and interrupt failures are logged; labels already written on this tick keep
            // their new text.
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    //*****************************************************************************************************************************************************
    private void updateXcvrCntStatic(){
        // Shows the totals kept from the last run while both bars and ratios read zero.
        btsView.labelXcvrBits.setText(String.format("Bits : %s", numOfBitsTotal));
        btsView.labelXcvrDetectError.setText(String.format("Detected Errors : %s", errorsTotal));
        btsView.labelXcvrInsertError.setText(String.format("Inserted Errors : %d", insertErrCnt));
        btsView.labelXcvrBitErrorRate.setText(String.format("Bit Error Rate : %s", errorRateTotal));          
        //----
        btsView.progressBarXcvrTx.setProgress(0);
        btsView.progressBarXcvrRx.setProgress(0);
        btsView.labelXcvrTxRatio.setTextFill(Color.BLACK);
        btsView.labelXcvrTxRatio.setText("0%");
        btsView.labelXcvrRxRatio.setTextFill(Color.BLACK);
        btsView.labelXcvrRxRatio.setText("0%");
    }
    
    //*****************************************************************************************************************************************************
    private void updateFreq(){        
        try {
            // E_TILE_PAM4 reads one shared counter; other types sum every counter, store each
            // one's rate in freqArray and average over channelNumber.
            if (xcvrType == XCVR_TYPE.E_TILE_PAM4){
                freqRead = freqCounterSlaveService.slaveRead32(0);
            }
            else {
                freqRead = 0;
                int i =0;
                for (SlaveService freqCounterService : freqCounterServiceArray) {
                    long data = freqCounterService.slaveRead32(0);
                    // Each entry is count × bitWidth / 1000 computed in float.
                    freqArray[i++] = ((float)data * bitWidth) / 1000;
                    freqRead += data;
                }
                // Divides by channelNumber rather than the counter count, and the long division
                // truncates.
                freqRead = freqRead / channelNumber;
            }
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        //---
        float freq = (float)freqRead * bitWidth / 1000;
        // Above 1000 the value is shown divided by 1000 with the Gbps label: freqRead 156250 with
        // bitWidth 40 gives 6,250,000 / 1000 = 6250, shown as 6.25000 Gbps, while 500 shows as
        // 500.00 Mbps.
        if (freq > 1000){
            btsView.labelXcvrDataRate.setText(String.format("Data Rate : %.5f Gbps", freq/1000));
        }
        else{
            btsView.labelXcvrDataRate.setText(String.format("Data Rate : %.2f Mbps", freq));
        }
    }
    //*****************************************************************************************************************************************************

    //*****************************************************************************************************************************************************
    private void clearFreq(){
        btsView.labelXcvrDataRate.setText(String.format("Data Rate : %d Mbps", 0));
    }

    //*****************************************************************************************************************************************************
    //
    // Bit0 Bit1 Bit2 Bit3 ...... : Ch0  Ch1  Ch2  Ch3 ......
    //
    //*****************************************************************************************************************************************************
    public int getPtnStatus(){
        // Bit n of the result is channel n: the checker's list position, or the address's position
        // in addrArray. A read failure is logged and the bits gathered so far are returned.
        int ptnSyncFlag = 0;
        try {
            if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    int i;
                    i = dataPtnCheckerSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET);
                    // Uses the same lock bit as updateXcvrCnt, but counts every checker whether or
                    // not a test runs.
                    if (1 == ((i >> IS_LOCKED_OFFSET) & 0x1)) { 
                        ptnSyncFlag |= (1 << dataPtnCheckerSlaveServiceArray.indexOf(dataPtnCheckerSlaveService));
                    }
                }
            }
            else{
                for(int addr : addrArray){
                    // Same five-read rule as updateXcvrCnt: one read with bit 0 clear means not
                    // synced.
                    for (int i=0; i<TRY_CNT; i++){
                        int rvalue = admeSlaveService.slaveRead8(addr+0x100200);//prbsx_pattern_detect
                        if (0 == (rvalue & 0x1)){
                            break;
                        }
                        else if (i == TRY_CNT-1){
                            ptnSyncFlag |= (1 << addrArray.indexOf(addr));
                        }
                        else{
                            Thread.sleep(1);
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return ptnSyncFlag;
    }
    //*****************************************************************************************************************************************************
    private void updatePtnStatus(){
        // With channelNumber 4 the full mask is 0xF: 0x0 shows Not Synced, 0xF All Synced and 0x5
        // Partially Synced. The zero case is checked first, so channelNumber 0 reads as Not
        // Synced.
        int ptnSyncFlag = getPtnStatus();
        //---
        if (0 == ptnSyncFlag){
            btsView.labelXcvrPatternSync.setText("Pattern Sync : Not Synced");
        }
        else if ((1 << channelNumber) - 1 == ptnSyncFlag){
            btsView.labelXcvrPatternSync.setText("Pattern Sync : All Synced");
        }
        else{
            btsView.labelXcvrPatternSync.setText("Pattern Sync : Partially Synced");
        }
    }
    
    //*****************************************************************************************************************************************************
    // 
    // E_TILE_PAM4, F_TILE_NRZ, F_TILE_PAM4, loopbackContNativePHY: 0001 (0x1)
    // Other types without loopback control: XCVR_Conduit_Ctrl 0100 (0x4)
    //
    //*****************************************************************************************************************************************************
    public int getPllStatus() {
        // Bit n is set when service or address n reports its lock bit; the register and bit depend
        // on xcvrType as in the branches below, and on a read failure the bits gathered so far are
        // returned.
        int pllLockFlag = 0;
        try {
            if (xcvrType == XCVR_TYPE.F_TILE_NRZ || xcvrType == XCVR_TYPE.F_TILE_PAM4_FGT || xcvrType == XCVR_TYPE.F_TILE_PAM4_FHT){
                //-----------------------------------------------------------------------
                // XCVR_Conduit_Ctrl for FTILE NRZ and PAM4:
                //    read <.CSR Base Address> + 0x04, "bit_0" -> "1" = Locked
                //-----------------------------------------------------------------------
                for (SlaveService xcvrConduitService : xcvrConduitServiceArray) {
                    if (0 != (xcvrConduitService.slaveRead32(4) & 0x1)){
                        pllLockFlag |= 1 << xcvrConduitServiceArray.indexOf(xcvrConduitService);
                    }
                }
            } 
            else if (xcvrType == XCVR_TYPE.E_TILE_PAM4){
                //-----------------------------------------------------------------------
                // Direct_PHY
                //-----------------------------------------------------------------------
                
                for(int addr : addrArray){
                    // E_TILE_PAM4 uses bit 0 of addr+0x100204, next to the pattern-detect register
                    // read in getPtnStatus.
                    if (0 != (admeSlaveService.slaveRead8(addr+0x100204) & 0x1)){
                        pllLockFlag |= 1 << addrArray.indexOf(addr);
                    }
                }
            } 
            else {
                //-----------------------------------------------------------------------
                // Loopback Control Native PHY
                //-----------------------------------------------------------------------
                if (loopbackContServiceArray.size() > 0){
                    
                    // Types other than F-tile and E_TILE_PAM4 use the loopback services whenever
                    // any exist; the conduit register is read only when the loopback list is
                    // empty.
                    for (SlaveService loopbackContService : loopbackContServiceArray) {
                        if (0 != (loopbackContService.slaveRead32(4) & 0x1)){
                            pllLockFlag |= 1 << loopbackContServiceArray.indexOf(loopbackContService);
                        }
                    }
                }
                //-----------------------------------------------------------------------
                // XCVR_Conduit_Ctrl for LH-TILE: 
                //    read <.CSR Base Address> + 0x08, "bit_2" -> "1" = Locked
                //-----------------------------------------------------------------------
                else{
                    for (SlaveService xcvrConduitService : xcvrConduitServiceArray) {
                        if (0 != (xcvrConduitService.slaveRead32(8) & 0x4)){
                            pllLockFlag |= 1 << xcvrConduitServiceArray.indexOf(xcvrConduitService);
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        return pllLockFlag;
    }
    
    //*****************************************************************************************************************************************************
    private void updatePllStatus(){
        int pllLockFlag = getPllStatus();
        //---
        if (0 == pllLockFlag){
            // An empty mask reads NA for CMOS and Not Locked otherwise; the All and Partial cases
            // use the same (1 << channelNumber) - 1 mask as the sync label.
            btsView.labelXcvrPllLock.setText("PLL Lock : " + (xcvrType == XCVR_TYPE.CMOS ? "NA":"Not Locked"));
        }
        else if ((1 << channelNumber) - 1 == pllLockFlag){
            btsView.labelXcvrPllLock.setText("PLL Lock : All Locked");
        }
        else{
            btsView.labelXcvrPllLock.setText("PLL Lock : Partially Locked");
        }
    }
    
    //*****************************************************************************************************************************************************
    private void updateDataType(){
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            // Compares the stored one-hot value with the combo box and moves the box to the lowest
            // set bit when they differ: dataTypeValue 8 with index 1 shown (value 2) moves it to
            // index 3, and a zero value leaves i at 8.
            int oldDataTypeValue = 1 << btsView.comboBoxXcvrDataType.getSelectionModel().getSelectedIndex();
            if (dataTypeValue != oldDataTypeValue){
                // Something changed outside, resync
                int i;
                for (i=0; i<8; i++){
                    if (((dataTypeValue >> i) & 0x1) == 0x1){
                        break;
                    }
                }
                btsView.comboBoxXcvrDataType.getSelectionModel().select(i);
            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        else{
            // For E_TILE_PAM4 nothing in the UI is changed.
            int oldDataTypeValue = 0;
            if (dataTypeValue != oldDataTypeValue){
            }
        }
    }

    //*****************************************************************************************************************************************************
    public void start() {
        // Stopping first gives a known state, and setDataPatternType then writes a changed pattern
        // before anything is enabled again.
        stop();
        setDataPatternType();
        //---
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            try {
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    dataPtnGenSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0x1);
                }
                // Generators are enabled 100 ms before the checkers.
                Thread.sleep(100);
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    dataPtnCheckerSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0x1);
                }
            } catch (InterruptedException | IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            
            //--- for F tile start & stop
            if (ftileRst) ftile_reset();
        }
        else {
            // E_TILE_PAM4 sends request 0x3 with 0x203 to each address; stop() sends 0x3 with 0x0,
            // and set_prbsX ends with the same 0x203 request.
            addrArray.forEach(addr-> etileRequestPam4(addr, 0x3, 0x203));            
        }
        // Counters are cleared after enabling and runFlag is set last, so the next running tick
        // starts from cleared counters and, for E_TILE_PAM4, an updateTimeCnt of 0.
        clearError();
        runFlag = true;
        //---
    }
    
    //*****************************************************************************************************************************************************
    public void stop() {
        // runFlag drops first, so any tick from here on takes the frozen-value branch.
        runFlag = false;
        //---
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            try {
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    dataPtnGenSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0x0);
                }
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    dataPtnCheckerSlaveService.slaveWrite32(ENABLE_REGISTER_OFFSET, 0x0);
                }
            } 
            catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
        else {
            addrArray.forEach(addr-> etileRequestPam4(addr, 0x3, 0x0));
        }
    }

    //*****************************************************************************************************************************************************
    public boolean isRunning() {
        // Returns true if any generator's enable bit is set, so one running generator is enough;
        // after a read failure the bits seen so far decide. E_TILE_PAM4 always reports false.
        int val = 0;
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            try {
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    int data = dataPtnGenSlaveService.slaveRead32(ENABLE_REGISTER_OFFSET) & (1 << ENABLE_BIT);
                    val |= data;
                }
            }
            catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            return val != 0;
        }
        else {
            return false;
        }
    }
    
    //*****************************************************************************************************************************************************
    public void setDataPatternType() {
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            // Combo index n becomes 1 << n, so index 3 gives 8; nothing is written when the value
            // is unchanged.
            int newDataTypeValue = 1 << btsView.comboBoxXcvrDataType.getSelectionModel().getSelectedIndex();
            if (dataTypeValue != newDataTypeValue){
                dataTypeValue = newDataTypeValue;
                //------------------------------------------------------------------
                // Reset ptn & BER counters
                //------------------------------------------------------------------
                if (btsView.buttonXcvrStart.isSelected()){
                    // If a test is running, the start button is fired and its id set to match its
                    // new selected state before the new pattern is written.
                    btsView.buttonXcvrStart.fire();
                    if (btsView.buttonXcvrStart.isSelected()){
                        btsView.buttonXcvrStart.setId("stopButton");
                    }
                    else{
                        btsView.buttonXcvrStart.setId("startButton");
                    }
                }
                //------------------------------------------------------------------------------------------
                try {
                    for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                        dataPtnGenSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, dataTypeValue);
                    }
                    for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                        dataPtnCheckerSlaveService.slaveWrite32(PATTERN_SET_REGISTER_OFFSET, dataTypeValue);
                    }
                } 
                catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        else{
            // For E_TILE_PAM4 the target is fixed at 0: the first call after init(), where the
            // value is 5, sends set_prbsX argument 0 to each address, and later calls do nothing.
            int newDataTypeValue = 0;
            if (dataTypeValue != newDataTypeValue){
                dataTypeValue = newDataTypeValue;
                //------------------------------------------------------------------
                // Reset ptn & BER counters
                //------------------------------------------------------------------
                if (btsView.buttonXcvrStart.isSelected()){
                    btsView.buttonXcvrStart.setId("stopButton");
                    btsView.buttonXcvrStart.fire();
                }
                //------------------------------------------------------------------
                addrArray.forEach(addr-> set_prbsX(addr, dataTypeValue));
            }
        }
    }
    
    //*****************************************************************************************************************************************************
    public void insertError() {
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            try {
                // --- Wait until a previous injection has completed, giving up after 5 reads
                for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) {
                    int counter = 0;
                    int v;
                    do {
                        // Reads the inject bit until it is clear, then writes it once for this
                        // generator.
                        v = dataPtnGenSlaveService.slaveRead32(INJECT_ERROR_REGISTER_OFFSET);
                        if(++counter > 5) {
                            QUARTUS.myLogger.severe("TransceiverGXBCustom.ClockNotRunning");
                            // Returning here skips the remaining generators and the insertErrCnt
                            // update, although generators earlier in the list already got an
                            // injection.
                            return;
                        }
                    } while (((v >> INJECT_ERROR_BIT) & 0x1) == 0x1);
                    dataPtnGenSlaveService.slaveWrite32(INJECT_ERROR_REGISTER_OFFSET, 1 << INJECT_ERROR_BIT);
                }
            } 
            catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
        else {
            // E_TILE_PAM4 sends request 0x1b with 0x1 to each address and waits for no completion.
            addrArray.forEach(addr-> etileRequestPam4(addr, 0x1b, 0x1));
        }
        // One inserted error is counted per channel: with 4 channels each call adds 4.
        insertErrCnt += channelNumber;
    }
    
    //*****************************************************************************************************************************************************
    public void clearError() {
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            try {
                //--- Reset counters
                for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) {
                    // Writes only the reset bit, with the snap bit left 0.
                    dataPtnCheckerSlaveService.slaveWrite32(COUNTER_CONTROL_REGISTER_OFFSET, 1 << RESET_COUNTERS_BIT);
                }
            } 
            catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
        else {
            addrArray.forEach(addr-> etileRequestPam4(addr, 0x17, 0x0));
            // Resetting the tick count restarts the E_TILE_PAM4 bit estimate together with the
            // 0x17 request sent to each address.
            updateTimeCnt = 0;
        }
        //---
        insertErrCnt = 0;
        // numOfBitsTotal and the per-channel arrays are not reset here; the next running tick
        // rebuilds them.
        errorsTotal = BigInteger.ZERO;
        errorRateTotal = BigDecimal.ZERO;
        //---
        btsView.labelXcvrInsertError.setText(String.format("Inserted Errors : %d", insertErrCnt));
        btsView.labelXcvrBitErrorRate.setTextFill(Color.web("#333333"));
        //---
    }
    
    //*****************************************************************************************************************************************************
    public void setPortSelected(boolean select){
        // Selecting a port aligns the start button with runFlag and resyncs the pattern combo;
        // deselecting only changes the flag, after which ticks skip hardware reads.
        portSelected = select;
        //---
        if (portSelected){
            btsView.buttonXcvrStart.setSelected(runFlag);
            if (btsView.buttonXcvrStart.isSelected()){
                btsView.buttonXcvrStart.setId("stopButton");
            }
            else{
                btsView.buttonXcvrStart.setId("startButton");
            }
            updateDataType();
        }  
    }
    
    public boolean isPortSelected(){
        return portSelected;
    }
    
    /**
     * These getters return the live lists, so callers see close() emptying them.
     */
    public ArrayList<SlaveService> getLoopbackContServiceArray(){
        return loopbackContServiceArray;
    }

    public ArrayList<SlaveService> getReconfigServiceArray(){
        return reconfigServiceArray;
    }
    
    public ArrayList<SlaveService> getDefaultPmaServiceArray(){
        return defaultPmaServiceArray;
    }
    
    public ArrayList<SlaveService> getXcvrConduitServiceArray(){
        return xcvrConduitServiceArray;
    }
    //========================================
    
    public void runInitialEqualization(SlaveService ss){
        try {
            // The NRZ variant sends request 0xa with 0x1 and waits 2 ms; the PAM4 variant below
            // sends the same request but waits 1500 ms.
            etileRequestNrz(ss, 0xa, 0x1);
            Thread.sleep(2);
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public void runInitialEqualization(int addr){
        try {
            etileRequestPam4(addr, 0xa, 0x1);
            // Blocks the calling thread for 1.5 s per address.
            Thread.sleep(1500);
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public void setSerialLoopback(SlaveService ss, boolean enable){
        try {
            // 0x101 or 0x100 selects the enable state, and initial equalization follows whether
            // enabling or disabling.
            etileRequestNrz(ss, 0x8, enable ? 0x101 : 0x100);
            Thread.sleep(2);
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        runInitialEqualization(ss);
    }
    
    public void setSerialLoopback(int addr, boolean enable){
        try {
            if (enable){
                // Enabling first rewrites the four bytes at addr+0x800 to addr+0x80c with full
                // masks, sets bit 0 at addr+0x244 and reapplies the lane configuration; disabling
                // skips all of this.
                admeMaskWrite(addr+0x800, 0xff, 0x00);
                admeMaskWrite(addr+0x804, 0xff, 0x00);
                admeMaskWrite(addr+0x808, 0xff, 0x00);
                admeMaskWrite(addr+0x80c, 0xff, 0x81);
                admeMaskWrite(addr+0x244, 0x1, 0x1);
                if (admePathName.equals("osfp_u0")) {
                    pam4ConfigureOsfp(addr);
                }
                else{
                    pam4ConfigureQsfpdd(addr);
                }
            }
            // Pattern argument 5 is set in both directions, as in init(); with the 100 ms wait and
            // the 1.5 s equalization, each call blocks at least 1.6 s.
            set_prbsX(addr, 5);
            etileRequestPam4(addr, 0x8, enable ? 0x101:0x100);
            Thread.sleep(100);
            
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        runInitialEqualization(addr);
    }
    
    public void set_prbsX(int base_addr, int x){
        try{
            // x is added to both request data words: x = 5 sends 0x125 then 0x235, followed by the
            // same 0x3 with 0x203 request start() sends, each step 2 ms apart.
            etileRequestPam4(base_addr, 0x2, 0x120+x);
            Thread.sleep(2);
            etileRequestPam4(base_addr, 0x2, 0x230+x);
            Thread.sleep(2);
            etileRequestPam4(base_addr, 0x3, 0x203);
            Thread.sleep(2);
        }
        catch (InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public void admeMaskWrite(int addr, int mask, int val){
        try {
            // Read-modify-write of one byte: bits in mask take val, others keep their value.
            // Current 0x3C, mask 0x01, val 0x01 gives 0x3D, and mask 0xff writes val outright. A
            // failed read skips the write.
            int value = admeSlaveService.slaveRead8(addr);
            value = value & (~mask & 0xff);
            value = value | (val & mask);
            admeSlaveService.slaveWrite8(addr, value);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Five requests, each followed by 20 ms, so each call takes at least 100 ms; it differs from
     * pam4ConfigureOsfp only in the data of requests 0x05 and 0x06.
     */
    public void pam4ConfigureQsfpdd(int addr){
        try{
            etileRequestPam4(addr, 0x11, 0x3);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x2b, 0x2);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x05, 0x1092);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x06, 0x92);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x14, 0xee);
            Thread.sleep(20);
        }
        catch(InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    /**
     * Same five-request sequence as pam4ConfigureQsfpdd, with different data for requests 0x05 and
     * 0x06.
     */
    public void pam4ConfigureOsfp(int addr){
        try{
            etileRequestPam4(addr, 0x11, 0x3);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x2b, 0x2);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x05, 0x10a5);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x06, 0xa5);
            Thread.sleep(20);
            etileRequestPam4(addr, 0x14, 0xee);
            Thread.sleep(20);
        }
        catch(InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public void etileRequestNrz(SlaveService ss, int code, int data){//code: address in hex
        try {
            // Data and code go out as low and high bytes at 0x84 to 0x87, and 1 is written to 0x90
            // after all four: data 0x101 becomes 0x01 then 0x01, code 0x8 becomes 0x08 then 0x00.
            ss.slaveWrite8(0x84, data & 0xff);
            ss.slaveWrite8(0x85, (data >> 8) & 0xff);
            ss.slaveWrite8(0x86, code & 0xff);
            ss.slaveWrite8(0x87, (code >> 8) & 0xff);
            ss.slaveWrite8(0x90, 0x1);
        }
        catch (IOException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    
    public int etileRequestNrzRet(SlaveService ss, int code, int data){//code: address in hex
        try {
            int bytel, byteh, value;
            ss.slaveWrite8(0x84, data & 0xff);
            ss.slaveWrite8(0x85, (data >> 8) & 0xff);
            ss.slaveWrite8(0x86, code & 0xff);
            ss.slaveWrite8(0x87, (code >> 8) & 0xff);
            ss.slaveWrite8(0x90, 0x1);
            // The result is read 2 ms after the write to 0x90, from 0x88 (low byte) and 0x89 (high
            // byte).
            Thread.sleep(2);
            bytel = ss.slaveRead8(0x88);
            byteh = ss.slaveRead8(0x89);
            value = (byteh << 8) | bytel;
            // 0xFFFE becomes 65534 − 65536 = −2 while 0x7FFF stays 32767; a failure returns 0, the
            // same as a real zero result.
            value = (value & 0x8000) == 0 ? value : value - 65536; // convert to 16-bit twos complement value
            return (value);
        }
        catch (IOException|InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
            return 0;
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    public void etileRequestPam4(int addr, int code, int data){//code: address in hex
        try {
            // Same protocol as etileRequestNrz on the shared service, with byte registers 4 apart
            // from addr+0x210 and the trigger written last at addr+0x240.
            admeSlaveService.slaveWrite8(addr + 0x210, data & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x214, (data >> 8) & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x218, code & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x21c, (code >> 8) & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x240, 0x1);
        }
        catch (IOException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }
    
    public int etileRequestPam4Ret(int addr, int code, int data){//code: address in hex
        try {
            int bytel, byteh, value;
            admeSlaveService.slaveWrite8(addr + 0x210, data & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x214, (data >> 8) & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x218, code & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x21c, (code >> 8) & 0xff);
            admeSlaveService.slaveWrite8(addr + 0x240, 0x1);
            Thread.sleep(2);
            // Reads the same result registers updateXcvrCnt uses for the error bytes.
            bytel = admeSlaveService.slaveRead8(addr + 0x220);
            byteh = admeSlaveService.slaveRead8(addr + 0x224);
            value = (byteh << 8) | bytel;
            value = (value & 0x8000) == 0 ? value : value - 65536; // convert to 16-bit twos complement value
            return (value);
        }
        catch (IOException|InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
            return 0;
        }
    }
    //-----------------------------------------------------------------------------------------------------------------
    public void ftile_reset(){
        try {
            int i = 0;
            int loop = 0;
            int status = 0;
            // For each of the first channelNumber conduit services: write 0x3 to register 0, poll
            // register 4 every 20 ms until bits 0x110 are both set, write 0x0, then poll every 10
            // ms until register 4 equals 0x227 exactly. Each poll gives up after 11 reads without
            // reporting it, so a stuck channel costs about 220 ms plus 110 ms before the loop
            // moves on.
            for (i=0; i<channelNumber; i++){
                // Needs at least channelNumber conduit services, since get(i) past the end throws
                // IndexOutOfBoundsException, which this catch does not handle; an IOException ends
                // the reset for all later channels.
                xcvrConduitServiceArray.get(i).slaveWrite32(0x0, 0x3);
                loop =0;
                do{
                    Thread.sleep(20);
                    status = xcvrConduitServiceArray.get(i).slaveRead32(4);
                }
                while((status & 0x110) != 0x110 && loop++ <10);
                xcvrConduitServiceArray.get(i).slaveWrite32(0x0, 0x0);
                loop =0;
                do{
                    Thread.sleep(10);
                    status = xcvrConduitServiceArray.get(i).slaveRead32(4);
                }
                while(status != 0x227 && loop++ <10);
            }
        }
        catch (IOException|InterruptedException ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    
    //*****************************************************************************************************************************************************
    @Override
    public void close() {
        // Cleared before shutdown, so a tick that still runs posts nothing and an update already
        // posted does nothing.
        keepGoing = false;
        //---
        if (null != exec && !exec.isShutdown()){
            // Waits up to 1 s for a running tick to finish before the services it uses are closed.
            exec.shutdown();
            try {
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            // Clearing the reference lets a second close() skip this block.
            exec = null;
        }
        //---
        if (xcvrType != XCVR_TYPE.E_TILE_PAM4){
            for (SlaveService dataPtnGenSlaveService : dataPtnGenSlaveServiceArray) { 
                if (null != dataPtnGenSlaveService){
                    dataPtnGenSlaveService.closeService();
                    dataPtnGenSlaveService = null;
                }
            }
            for (SlaveService dataPtnCheckerSlaveService : dataPtnCheckerSlaveServiceArray) { 
                if (null != dataPtnCheckerSlaveService){
                    dataPtnCheckerSlaveService.closeService();
                    dataPtnCheckerSlaveService = null;
                }
            }
            for (SlaveService freqCounterService : freqCounterServiceArray) { 
                if (null != freqCounterService){
                    freqCounterService.closeService();
                    freqCounterService = null;
                }
            }
            for (SlaveService loopbackContService : loopbackContServiceArray) { 
                if (null != loopbackContService){
                    loopbackContService.closeService();
                    loopbackContService = null;
                }
            }
            for (SlaveService reconfigService : reconfigServiceArray) { 
                if (null != reconfigService){
                    reconfigService.closeService();
                    reconfigService = null;
                }
            }
            for (SlaveService defaultPmaService : defaultPmaServiceArray) { 
                if (null != defaultPmaService){
                    defaultPmaService.closeService();
                    defaultPmaService = null;
                }
            }
            for (SlaveService xcvrConduitService : xcvrConduitServiceArray) { 
                if (null != xcvrConduitService){
                    xcvrConduitService.closeService();
                    xcvrConduitService = null;
                }
            }
            // The lists are emptied because init() appends to them; without this a second init()
            // would add new services after the closed ones.
            dataPtnGenSlaveServiceArray.clear();
            dataPtnCheckerSlaveServiceArray.clear();
            freqCounterServiceArray.clear();
            loopbackContServiceArray.clear();
            reconfigServiceArray.clear();
            defaultPmaServiceArray.clear();
            xcvrConduitServiceArray.clear();
        }
        else{
            // E_TILE_PAM4 closes only its two services; init() never filled the path-based lists
            // on this path.
            if (null != admeSlaveService){
                admeSlaveService.closeService();
                admeSlaveService = null;
            }
            if (null != freqCounterSlaveService){
                freqCounterSlaveService.closeService();
                freqCounterSlaveService = null;
            }
        }
    }
}
//******************************************************************************************************************************************************
//******************************************************************************************************************************************************
