/*
 * Configures a clock device over SPI and keeps the per-output plan that a clock GUI reads. Each
 * command method builds a frame with getWrCmd, writes it, then polls through readWithCheck until
 * the status byte reads ready, throwing if it gives up. importSi5518BootFile runs the probe,
 * buffer-size query and restart on the caller's thread. It then loads firmware and config in
 * chunks, boots and waits for reference lock on a worker thread, while an executor reads the
 * shared volatile counters to drive the import window's progress bar. Report import, setNvm,
 * setRam and saveRam fill or swap the output list and fvco value that getCLK, getOutMode and
 * getFvco return.
 */
package com.quabelia.bts.clk;

import com.quabelia.bts.MsgBox;
import com.quabelia.bts.QUARTUS;
import com.quabelia.spi.SPICont;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Si5518{

    /**
     * Handed to the import window's controller in initImportView, so register has to be called
     * before that window opens.
     */
    private Clock clock;
    private ImportView importView;
    /**
     * A new executor is created for each import; updateStatus shuts it down and sets this to null
     * once the load has finished.
     */
    private ScheduledThreadPoolExecutor exec;

    /**
     * Carries every write and read in this class.
     */
    private SPICont spiCont;

    /**
     * Only stores the controller; no SPI traffic happens until init or a command method is called.
     */
    public Si5518(SPICont spi){
        spiCont = spi;
    }

    public void register (Clock clock) {
        this.clock = clock;
    }

    /**
     * No method in this class calls this, so the caller runs it before any command is sent.
     */
    public void init(){
        spiCont.spi_config(0, 8);
    }

    /**
     * Polls the status byte until it reads 0x80, at most 5 times. 0xA0 is an API error: a 3-byte
     * read fetches the two error bytes and the next try waits 3 s. Any other status waits delay
     * ms, 10 by default. Returns null after 5 attempts or on any exception, including an interrupt
     * during a sleep, which stays set on the thread. replyLen counts the status byte, which stays
     * at index 0 of the result.
     */
    private byte[] readWithCheck(int replyLen){
        try {
            int tryCnt = 5;
            // The post-decrement makes a start value of 5 give exactly five passes, with tryCnt at
            // 4, 3, 2, 1 and 0 inside the loop.
            while( tryCnt-- > 0 ){
                // A fresh read frame is built on each pass, because the error branch below uses
                // its own 3-byte length.
                byte[] rdCmd = getRdCmd(replyLen);
                byte[] reply = spiCont.spi_sync(rdCmd, 1, replyLen);

                if( reply[0] == (byte)0x80 ){
                    return reply;
                }else if( reply[0] == (byte)0xA0 ){
                    int replyLen_new = 3;
                    rdCmd = getRdCmd(replyLen_new);
                    reply = spiCont.spi_sync(rdCmd, 1, replyLen_new);
                    QUARTUS.myLogger.severe(String.format("API error (APIERR): 0x%02X, 0x%02X. Trying again in 3 seconds...", reply[2], reply[1]));
                    Thread.sleep(3000);
                }else{
                    QUARTUS.myLogger.severe(String.format("Chip is not ready. STATUS: 0x%02X", reply[0]));
                    Thread.sleep(delay);
                }
            }

            return null;
        }catch (Exception ex){
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            QUARTUS.myLogger.severe(ex.toString());
            return null;
        }
    }

    /**
     * Writes the frame C0 01 AB CD. Only a missing ready status throws; the returned bytes go to
     * the log next to the expected ones for comparison by eye.
     */
    public void sioTest() throws Exception{
        byte[] data = {(byte)0xAB, (byte)0xCD};
        byte[] sioCmdWr = getWrCmd(SIO_TEST, data);
        spiCont.spi_write(sioCmdWr, sioCmdWr.length);

        int replyLen = 4;
        byte[] sioResult = readWithCheck(replyLen);

        if( null == sioResult ){
            throw new Exception("SIO_TEST failed.");
        }else{
            QUARTUS.myLogger.config("SIO_TEST Reply:" + bytes2Str(sioResult) + "\tExpected: 0x80 0x01 0xAB 0xCD");
        }
    }

    public int sioInfo() throws Exception{
        byte[] sioCmdWr = getWrCmd(SIO_INFO);
        spiCont.spi_write(sioCmdWr, sioCmdWr.length);

        //Reply length: 4 bytes + 1 status byte
        int replyLen = 5;
        byte[] sioResult = readWithCheck(replyLen);

        if( null == sioResult ){
            throw new Exception(String.format("SIO_INFO (0x%02X) failed.", SIO_INFO));
        }else{
            // Little-endian 16-bit value from bytes 1 and 2, masked so a byte at or above 0x80 is
            // not sign-extended. Bytes 0x80 0x00 0x04 give (4 << 8) + 0 = 1024.
            int cmdBufSize = ((sioResult[2] & 0xFF) << 8) + (sioResult[1] & 0xFF);
            QUARTUS.myLogger.config("Command buffer size (byte): " + cmdBufSize);
            return cmdBufSize;
        }
    }

    /**
     * The option byte becomes the third byte of the frame; the import sequence passes 0x00. The
     * first status poll comes after a 10 ms pause.
     */
    public void restart(byte option) throws Exception{
        byte[] restartCmdWr = getWrCmd(RESTART, new byte[]{option});
        spiCont.spi_write(restartCmdWr, restartCmdWr.length);

        Thread.sleep(10);

        int replyLen = 1;
        byte[] restartResult = readWithCheck(replyLen);

        if( null == restartResult ){
            throw new Exception(String.format("RESTART (0x%02X) failed.", RESTART));
        }else{
            QUARTUS.myLogger.config(String.format("RESTART (0x%02X 0x%02X) sent.", RESTART, option));
        }
    }

    /**
     * Same write-then-poll pattern as the other commands, with a 2-byte frame and no payload.
     */
    public void softRst() throws Exception{
        byte[] restartCmdWr = getWrCmd(GLOBAL_SOFT_RESET);
        spiCont.spi_write(restartCmdWr, restartCmdWr.length);

        int replyLen = 1;
        byte[] restartResult = readWithCheck(replyLen);

        if( null == restartResult ){
            throw new Exception(String.format("GLOBAL_SOFT_RESET (0x%02X) failed.", GLOBAL_SOFT_RESET));
        }else{
            QUARTUS.myLogger.config(String.format("GLOBAL_SOFT_RESET (0x%02X) sent.", GLOBAL_SOFT_RESET));
        }
    }

    /**
     * Sends the whole file as successive HOST_LOAD frames, each polled to ready before the next
     * one goes out. An empty file gives zero chunks and sends nothing.
     */
    public void hostLoad(File file, int cmdBufSize)throws Exception{
        byte[] fileContents = Files.readAllBytes(file.toPath());
        // Each frame spends two bytes on the prefix and the command code. A 1024-byte buffer
        // therefore leaves 1022 bytes of data per chunk.
        cmdBufSize -= 2; //Maximum free bytes for data
        // Ceiling division. A 10000-byte file at 1022 bytes per chunk gives (10000 + 1021) / 1022
        // = 10 chunks, and the last holds 10000 - 9 * 1022 = 802 bytes.
        int numberOfChunks = (fileContents.length + cmdBufSize - 1) / cmdBufSize;

        //Send each chunk one by one
        for(int chunkNum = 0; chunkNum < numberOfChunks; chunkNum++){
            // Shared with updateStatus and counted over both files of an import. It is bumped
            // before the chunk is sent, so a chunk that then fails is still counted.
            cntChunk++;
            int chunkSize = cmdBufSize; //byte
            if(chunkNum == (numberOfChunks - 1)){
                //The last chunk might be smaller than the buffer size
                chunkSize = fileContents.length - chunkNum * cmdBufSize;
            }
            byte[] thisChunk = new byte[chunkSize];
            System.arraycopy(fileContents, chunkNum * cmdBufSize, thisChunk, 0, chunkSize);

            byte[] hostLoadCmdWr = getWrCmd(HOST_LOAD, thisChunk);
            spiCont.spi_write(hostLoadCmdWr, hostLoadCmdWr.length);

            int replyLen = 1;
            byte[] hostLoadResult = readWithCheck(replyLen);

            // Checked before the null test. readWithCheck restores the interrupt flag and returns
            // null when its sleep is interrupted, so this reports the stop as an interruption and
            // not as a failed command.
            if( Thread.currentThread().isInterrupted() ){
                throw new InterruptedException(String.format("chunkNum = %d, HOST_LOAD (0x%02X) is interrupted.", chunkNum, HOST_LOAD));
            }else if( null == hostLoadResult ){
                throw new Exception(String.format("chunkNum = %d, HOST_LOAD (0x%02X) failed.", chunkNum, HOST_LOAD));
            }
        }

        QUARTUS.myLogger.config(String.format("HOST_LOAD (0x%02X) sent.", HOST_LOAD));
    }

    /**
     * The import calls this only after both files have loaded.
     */
    public void boot() throws Exception{
        byte[] bootCmdWr = getWrCmd(BOOT);
        spiCont.spi_write(bootCmdWr, bootCmdWr.length);

        int replyLen = 1;
        byte[] bootResult = readWithCheck(replyLen);

        if( null == bootResult ){
            throw new Exception(String.format("BOOT (0x%02X) failed.", BOOT));
        }else{
            QUARTUS.myLogger.config(String.format("BOOT (0x%02X) sent.", BOOT));
        }
    }

    /**
     * Returns true only when the status byte is 0x80 and the four bytes after it are all zero; any
     * other set of values returns false without throwing.
     */
    public boolean referenceStatus() throws Exception{
        boolean ret = false;
        byte[] refStsCmdWr = getWrCmd(REFERENCE_STATUS);
        spiCont.spi_write(refStsCmdWr, refStsCmdWr.length);

        // Status byte plus four data bytes.
        int replyLen = 5;
        byte[] refStsResult = readWithCheck(replyLen);

        if( null == refStsResult ){
            throw new Exception(String.format("REFERENCE_STATUS (0x%02X) failed.", REFERENCE_STATUS));
        }else{
            QUARTUS.myLogger.config("REFERENCE_STATUS reply:" + bytes2Str(refStsResult) + "\tExpected reply: 0x80 0x00 0x00 0x00 0x00 0x00");
            ret = (refStsResult[0] == (byte)0x80)&&(refStsResult[1] == 0x00)&&(refStsResult[2] == 0x00)&&(refStsResult[3] == 0x00)&&(refStsResult[4] == 0x00);
        }

        return ret;
    }

    /**
     * Logs the 11-byte reply, status byte included. Any failure is logged and swallowed, so
     * callers never see an exception from this method.
     */
    public void getDeviceInfo(){
        try {
            byte[] deviceCmdWr = getWrCmd(DEVICE_INFO);
            spiCont.spi_write(deviceCmdWr, deviceCmdWr.length);

            int replyLen = 11;
            byte[] deviceResult = readWithCheck(replyLen);

            if (null == deviceResult) {
                throw new Exception(String.format("DEVICE_INFO (0x%02X) failed.", DEVICE_INFO));
            } else {
                QUARTUS.myLogger.config("DEVICE_INFO:" + bytes2Str(deviceResult));
            }
        }catch(Exception ex){
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Touches importView's controls and dialogs directly, while the worker thread goes through
     * Platform.runLater. Every failure path re-enables buttonConfigure; success leaves it disabled
     * and closes the stage.
     */
    public void importSi5518BootFile(String filePathFw, String filePathConfig){
        File fileFw = new File(filePathFw);
        if( fileFw.exists() && fileFw.isFile() ){
            File fileConfig = new File(filePathConfig);
            if( fileConfig.exists() && fileConfig.isFile() ){
                int cmdBufSize;
                // Reset before the executor starts, so that updateStatus does not see the previous
                // run's finished flag and shut itself down at once.
                cntChunk = 0;
                hostLoadFin = false;
                hostLoadSuc = false;

                int numberOfChunks;
                try {
                    // The probe, size query and restart run on the calling thread. A failure here
                    // ends the import before any thread or executor is created.
                    sioTest();
                    cmdBufSize = sioInfo();
                    restart((byte)0x00);
                    // Estimate for the progress bar: full chunks plus one per file, which is
                    // hostLoad's count unless a file fills its last chunk exactly. A 10000-byte
                    // firmware and a 3000-byte config with a 1024-byte buffer give 9 + 2 + 2 = 13.
                    numberOfChunks = (((int)Files.size(fileFw.toPath())/(cmdBufSize-2))+
                            ((int)Files.size(fileConfig.toPath())/(cmdBufSize-2))+
                            2
                    );
                }catch (Exception ex){
                    QUARTUS.myLogger.severe("Failed to import Si5518 user frequency plan! " + ex.toString());
                    importView.buttonConfigure.setDisable(false);
                    String errInfo = ex.toString() + "\n\nPlease power cycle the board, restart this application and try again!\nFor further information, please check \"bts_log.txt\" file.";
                    MsgBox.errDialog("Exception", null, "Failed to import Si5518 user frequency plan!", errInfo);
                    return;
                }

                // numberOfChunks is assigned only inside the try, and the catch returns. The local
                // class below can therefore capture it as effectively final.
                importView.progressBarConfigure.setProgress(0);

                // A single thread serves the progress task. The task runs first at once and then
                // 100 ms after each previous run ends, until updateStatus shuts the executor down.
                exec = new ScheduledThreadPoolExecutor(1);
                class StatusChecker implements Runnable {

                    @Override
                    public void run() {
                        updateStatus(numberOfChunks);
                    }
                }
                exec.scheduleWithFixedDelay(new StatusChecker(), 0, 100, TimeUnit.MILLISECONDS);

                // Sequence: firmware, then config, then BOOT, then up to 10 REFERENCE_STATUS polls
                // 50 ms apart; a reference still not locked fails the import.
                configThread = new Thread("Configuration Thread"){
                    @Override
                    public void run(){
                        try {
                            hostLoad(fileFw, cmdBufSize);
                            hostLoad(fileConfig, cmdBufSize);
                            boot();

                            // At most ten polls with a 50 ms sleep before each, which adds up to
                            // about 500 ms of sleeping on top of the SPI time.
                            int tryCnt = 10;
                            boolean refLocked = false;
                            while( !refLocked && tryCnt-- > 0 ){
                                // An interrupt from stopConfig during this sleep throws
                                // InterruptedException into the catch below, so the import is
                                // reported as failed.
                                Thread.sleep(50);
                                refLocked = referenceStatus();
                            }
                            if( !refLocked ){
                                throw new Exception(String.format("REFERENCE_STATUS (0x%02X): the reference is not locked.", REFERENCE_STATUS));
                            }

                            hostLoadFin = true;
                            hostLoadSuc = true;

                            QUARTUS.myLogger.info("The user frequency plan is imported successfully.");
                            // The dialog and the stage close run on the FX thread; closing the
                            // stage ends the showAndWait in initImportView.
                            Platform.runLater(() -> {
                                MsgBox.infoDialog("Information", "The user frequency plan is imported successfully.");
                                importStage.close();
                            });
                        }catch (Exception ex){
                            // Both flags are set on failure too, so the progress task can stop and
                            // show "Failed!".
                            hostLoadFin = true;
                            hostLoadSuc = false;
                            QUARTUS.myLogger.severe(ex.toString());
                            String errInfo = ex.toString() + "\n\nPlease power cycle the board, restart this application and try again!\nFor further information, please check \"bts_log.txt\" file.";
                            Platform.runLater(() -> {
                                MsgBox.errDialog("Exception", null, "Configuration thread encountered exception!", errInfo);
                                importView.buttonConfigure.setDisable(false);
                            });
                        }
                    }
                };
                // A non-daemon thread keeps the JVM running until the load ends, even if the
                // windows close.
                configThread.setDaemon(false);
                configThread.start();
            }else{
                importView.buttonConfigure.setDisable(false);
                MsgBox.errDialog("Error", "Configuration file doesn't exist or is not a file");
            }
        }else{
            importView.buttonConfigure.setDisable(false);
            MsgBox.errDialog("Error", "Firmware file doesn't exist or is not a file");
        }
    }

    /**
     * The worker notices the interrupt in hostLoad's check after each chunk, in readWithCheck's
     * sleeps, or in the lock-wait sleep. All three lead to the failure dialog.
     */
    public void stopConfig(){
        configThread.interrupt();
    }

    /**
     * Parses a text design report into outMapArray and fvco, with frequencies converted to MHz by
     * freqUnit. On any parse failure it clears both and returns false, so the previous plan is not
     * kept.
     */
    public boolean importSi5518Report(String filePathReport){
        File fileReport = new File(filePathReport);
        if( fileReport.exists() && fileReport.isFile() ){
            clearOutData();

            FileInputStream fstream = null;
            DataInputStream in = null;
            InputStreamReader insr = null;
            BufferedReader br = null;
            try {
                fstream = new FileInputStream(fileReport.getAbsolutePath());
                in = new DataInputStream(fstream);
                insr = new InputStreamReader(in);
                br = new BufferedReader(insr);

                String strLine;
                int lineNum = 0;
                int lineOutputs = 0;
                int index = 0;
                while ((strLine = br.readLine()) != null) {
                    lineNum++;

                    // Output lines are read only after this exact header line, while the Fvco line
                    // is accepted anywhere in the report.
                    if ( strLine.equals("Outputs") ) {
                        lineOutputs = lineNum;
                        continue;
                    }else if( strLine.matches("Fvco.*") ){
                        // A line such as "Fvco = 11.0592 GHz" splits into four tokens and gives
                        // 11.0592 * 1000 = 11059.2.
                        String[] fvcoVal = strLine.split("\\s+");
                        if( 4 == fvcoVal.length ){
                            fvco = Double.parseDouble(fvcoVal[2].trim()) * freqUnit(fvcoVal[3]);
                            continue;
                        }else{
                            QUARTUS.myLogger.severe(String.format("Fvco cannot be read from this line: %s", strLine));
                            break;
                        }
                    }else if ( 0 != lineOutputs ) {
                        // Indented lines split with an empty first token. So "  OUT3: 153.6 MHz"
                        // gives ["", "OUT3:", "153.6", "MHz"], which yields index 3 and 153.6, and
                        // "  OUT2: Unused" gives three tokens and an Unused entry at 0.
                        if( strLine.matches(".*OUT\\d+:.*") ) {
                            OutMode outMode = null;
                            double freq;
                            String[] outVal = strLine.split("\\s+");
                            if( 4 == outVal.length ){
                                index = Integer.valueOf(outVal[1].replaceAll("OUT", "").replaceAll(":", "").trim());
                                freq = Double.parseDouble(outVal[2].trim()) * freqUnit(outVal[3].trim());
                                // The output's mode is on the line after its frequency. If that
                                // line has no comma-separated second field, the line after it is
                                // used, and only its first field is checked.
                                strLine = br.readLine();
                                lineNum++;
                                String[] modeVal = strLine.split(",");
                                if(modeVal.length < 2){
                                    strLine = br.readLine();
                                    modeVal = strLine.split(",");
                                }
                                if (modeVal[0].trim().equals("Enabled")) {
                                    outMode = OutMode.Enabled;
                                } else if (modeVal[0].trim().equals("Disabled")) {
                                    outMode = OutMode.Disabled;
                                } else {
                                    QUARTUS.myLogger.severe(String.format("Output Mode = %s, which is not supported to display on Clock Controller GUI", modeVal[0].trim()));
                                    break;
                                }
                            } else if( 3 == outVal.length ){
                                index = Integer.valueOf(outVal[1].replaceAll("OUT", "").replaceAll(":", "").trim());
                                outMode = OutMode.Unused;
                                freq = 0;
                            } else{
                                QUARTUS.myLogger.severe(String.format("This line doesn't have the required information: %s", strLine));
                                break;
                            }
                            // Entries are appended in report order. The list position, not the
                            // parsed OUT number, is what getCLK and getOutMode index by.
                            OutMap outMap = new OutMap(outMode, freq);
                            outMapArray.add(outMap);
                        }
                    }

                    //The last output of the design report
                    if( index == getOutNum()-1 ){
                        break;
                    }
                }

                // Success requires that the last output parsed was OUT17. A report that ends at
                // OUT15 leaves index at 15, so the list is cleared and false is returned.
                if( index != getOutNum()-1 ) {
                    clearOutData();
                    Platform.runLater(() -> MsgBox.errDialog("Error", "The output frequencies cannot be read from the design report."));
                    return false;
                }
            } catch (IOException | NumberFormatException ex) {
                QUARTUS.myLogger.severe(ex.toString());
                clearOutData();
                Platform.runLater(() -> MsgBox.errDialog("Error", "The output frequencies cannot be read from the design report."));
                return false;
            }finally {
                try {
                    // The readers are closed outermost first, and each is skipped if its
                    // constructor never ran.
                    if(null != br) br.close();
                    if(null != insr) insr.close();
                    if(null != in) in.close();
                    if(null != fstream) fstream.close();
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }
            return true;
        } else {
            MsgBox.errDialog("Error", "The design report doesn't exist or is not a file");
            return false;
        }
    }

    /**
     * Runs on the executor thread and hands every change of the import window to the FX thread.
     * For example, 6 of 13 chunks gives about 0.46 and the label "46%". Updates stop at 0.99 until
     * the load finishes; then the bar shows 100% or "Failed!".
     */
    private void updateStatus(int numberOfChunks){
        // Integer division is avoided by the cast, so 6 chunks of 13 gives 0.4615 and not 0.
        double progress = 0;

        progress = (double) cntChunk / numberOfChunks;
        if( hostLoadFin ){
            if (hostLoadSuc) {
                Platform.runLater(() -> importView.progressBarConfigure.setProgress(1));
                Platform.runLater(() -> importView.labelProgress.setText("100%"));
            } else {
                Platform.runLater(() -> importView.progressBarConfigure.setProgress(0));
                Platform.runLater(() -> importView.labelProgress.setText("Failed!"));
            }

            // shutdown stops further scheduled runs, so this finished branch runs only once per
            // import.
            exec.shutdown();
            try {
                exec.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
            exec = null;
        }else if( 0.99 > progress ){
            // Copied into a local variable because the lambda needs an effectively final value and
            // progress is reassigned above.
            double shown = progress;
            Platform.runLater(() -> importView.progressBarConfigure.setProgress(shown));
            // Once the bar passes half way the label turns white, and nothing in this class sets
            // it back.
            if( progress > 0.5 ) Platform.runLater(() -> importView.labelProgress.setTextFill(Color.WHITE));
            // The percentage is read back from the bar inside the FX task, after the setProgress
            // call queued just before it.
            Platform.runLater(() -> importView.labelProgress.setText(Integer.toString((int)(importView.progressBarConfigure.getProgress()*100))+"%"));
        }
    }

    private Stage importStage;
    /**
     * Loads ImportView.fxml from the class's package, registers clock with its controller, and
     * keeps that controller in importView for the import code. showAndWait blocks the caller until
     * the stage closes, for example after a successful import.
     */
    public void initImportView(){
        try {
            importStage = new Stage();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ImportView.fxml"));
            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);
            importView = fxmlLoader.getController();
            importView.register(clock);
            importStage.setScene(scene);

            importStage.initStyle(StageStyle.UNDECORATED);
            importStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/quabelia/bts/res/clk-w.png")));

            importStage.showAndWait();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Two-byte frame: 0xC0 followed by the command code.
     */
    private byte[] getWrCmd(byte cmd){
        byte[] wrCmd = new byte[2];
        wrCmd[0] = (byte)0xC0;
        wrCmd[1] = cmd;
        return wrCmd;
    }

    /**
     * The payload follows the 0xC0 prefix and the command code. SIO_TEST with AB CD gives C0 01 AB
     * CD, which is 4 bytes.
     */
    private byte[] getWrCmd(byte cmd, byte[] data){
        int len = data.length;
        byte[] wrCmd = new byte[len+2];
        wrCmd[0] = (byte)0xC0;
        wrCmd[1] = cmd;

        System.arraycopy(data, 0, wrCmd, 2, len);

        return wrCmd;
    }

    /**
     * len + 1 bytes: the 0xD0 prefix followed by len zero bytes, sent through spi_sync with the
     * same len as the reply length.
     */
    private byte[] getRdCmd(int len){
        byte[] rdCmd = new byte[len+1];
        rdCmd[0] = (byte)0xD0;

        return rdCmd;
    }

    /**
     * Each byte adds a leading space, so {0x80, 0x01} gives " 0x80 0x01" and an empty array gives
     * "".
     */
    private String bytes2Str(byte[] arr){
        String str = "";
        for( byte rec : arr ){
            str += String.format(" 0x%02X", rec);
        }
        return str;
    }

    /**
     * After a report import the value is in MHz; it is 0 after clearOutData.
     */
    public double getFvco(){
        return fvco;
    }

    public int getOutNum(){
        return OUT_NUM;
    }

    /**
     * Sets the pause readWithCheck takes after a not-ready status; the 3 s wait after an API error
     * is not affected.
     */
    public void setDelay(int ms){
        delay = ms;
    }

    public void setNvm(){
        // Copies the list, so a later clearOutData or report import leaves the saved plan as it
        // was. The same holds for setRam and saveRam.
        outMapArray = new ArrayList<>(OUTMAP_ARRAY_NVM);
        fvco = FVCO_NVM;
    }

    public void setRam(){
        outMapArray = new ArrayList<>(outMapArrayRam);
        fvco = fvcoRam;
    }

    public void saveRam(){
        outMapArrayRam = new ArrayList<>(outMapArray);
        fvcoRam = fvco;
    }

    /**
     * Called before parsing and on each parse failure. Only the current list is emptied, since the
     * saved lists are separate copies.
     */
    private void clearOutData(){
        outMapArray.clear();
        fvco = 0;
    }

    /**
     * One output's mode and frequency; the frequency is 0 for Unused outputs and in MHz when
     * parsed from a report.
     */
    private class OutMap{
        private OutMode mode;
        private double freq;

        public OutMap(OutMode m, double f){
            mode = m;
            freq = f;
        }
        public void setOutMode(OutMode m){
            mode = m;
        }
        public void setFreq(double f){
            freq = f;
        }
        public OutMode getOutMode(){
            return mode;
        }
        public double getFreq(){
            return freq;
        }
    }

    /**
     * Returns the enum constant's name, such as "Enabled". An index beyond the current list size
     * throws IndexOutOfBoundsException.
     */
    public String getOutMode(int i){
        return outMapArray.get(i).getOutMode().name();
    }

    /**
     * Indexed by list position, which follows report order after an import.
     */
    public double getCLK(int index){
        return outMapArray.get(index).getFreq();
    }

    private enum OutMode {
        Enabled,
        Disabled,
        Unused,
    }

    /**
     * Converts a case-sensitive unit token to a factor that turns a value into MHz. "10 KHz"
     * becomes 0.01, and an unknown token such as "kHz" gives 0.
     */
    private double freqUnit(String unit){
        double factor = 0.0;
        switch(unit){
            case "mHz":
                factor = Math.pow(10, -9);
                break;
            case "Hz":
                factor = Math.pow(10, -6);
                break;
            case "KHz":
                factor = Math.pow(10, -3);
                break;
            case "MHz":
                factor = 1;
                break;
            case "GHz":
                factor = Math.pow(10, 3);
                break;
            default:
                break;
        }
        return factor;
    }

    /**
     * Set by each import and used by stopConfig to interrupt the worker.
     */
    private Thread configThread;
    /**
     * These three values are shared by the worker, the progress executor and the import method.
     * They are written by the import method only before the worker starts, and after that only by
     * the worker.
     */
    private volatile boolean hostLoadFin;
    public volatile boolean hostLoadSuc;
    private volatile int cntChunk;

    private int delay = 10;

    private double fvco = 0;
    /**
     * The copy of the plan kept by saveRam and restored by setRam.
     */
    private double fvcoRam = 0;
    private ArrayList<OutMap> outMapArray = new ArrayList<>();
    private ArrayList<OutMap> outMapArrayRam = new ArrayList<>();
    private static final double FVCO_NVM = 11059.2;
    /**
     * Built-in plan with one entry per output: 18 entries, matching OUT_NUM.
     */
    private final ArrayList<OutMap> OUTMAP_ARRAY_NVM = new ArrayList<>(Arrays.asList(
            new OutMap(OutMode.Enabled, 156.25),
            new OutMap(OutMode.Enabled, 156.25),
            new OutMap(OutMode.Unused, 0),
            new OutMap(OutMode.Enabled, 153.6),
            new OutMap(OutMode.Enabled, 153.6),
            new OutMap(OutMode.Unused, 0),
            new OutMap(OutMode.Enabled, 184.32),
            new OutMap(OutMode.Enabled, 184.32),
            new OutMap(OutMode.Enabled, 10),
            new OutMap(OutMode.Enabled, 1e-6),
            new OutMap(OutMode.Enabled, 1e-6),
            new OutMap(OutMode.Enabled, 10),
            new OutMap(OutMode.Enabled, 156.25),
            new OutMap(OutMode.Unused, 0),
            new OutMap(OutMode.Enabled, 156.25),
            new OutMap(OutMode.Unused, 0),
            new OutMap(OutMode.Unused, 0),
            new OutMap(OutMode.Unused, 0)
    ));

    /**
     * Each code goes in the second byte of a write frame.
     */
    private final static byte SIO_TEST = 0x01;
    private final static byte SIO_INFO = 0x02;
    private final static byte HOST_LOAD = 0x05;
    private final static byte BOOT = 0x07;
    private final static byte DEVICE_INFO = 0x08;
    private final static byte RESTART = (byte)0xF0;
    private final static byte GLOBAL_SOFT_RESET = 0x2B;
    private final static byte REFERENCE_STATUS = 0x16;
    /**
     * Report parsing stops at, and requires, output number OUT_NUM - 1 (that is, 17).
     */
    private final static int OUT_NUM = 18;
}
