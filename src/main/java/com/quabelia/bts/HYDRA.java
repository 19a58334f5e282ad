/*
 * Drives a HYDRA traffic-generator engine over a 32-bit register master. It loads per-driver
 * register images from csr text files, starts the whole engine or single drivers, and polls
 * control, done and error registers to report pass or fail. Each driver owns a register block at
 * 0x1000000 times (index + 1), while the engine-wide status word and the run, done and error
 * bitmasks sit at fixed low addresses. It can also rewrite the traffic program inside
 * traffic_patterns.py and run quartus_py on main.py to build new images from it. Registers must be
 * loaded before a driver is reset and run, and status polling only sees results after a run.
 */
package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

public class HYDRA {

    public HYDRA(MasterService masterSevice,int chanNum, String filePath) {
        hydraMasterService = masterSevice;
        driverNum = chanNum;
        hydraPath = filePath;

        // The "hydra_comp" layout gets much smaller program limits: one 32-byte unit per
        // iteration, 2048 iterations and one loop, so at most 1*32*2048*1 = 0x10000 bytes. The
        // defaults allow 128*32*65536*16 = 0x100000000 bytes.
        if(filePath.equals("hydra_comp")){
            maxBurstLen = 1;
            maxIters = 2048;
            maxLoops = 1;
        }
    }

    public boolean testTrafficDriver(int index) {

        // The scratchpad is at offset 0x70 inside the driver's block, so index 0 tests 0x1000070
        // and index 2 tests 0x3000070. The null check returns false before any bus access.
        int testAddr = DRIVER_BASE_FACTOR * (index + 1) + DRIVER_MEM_SCRATCHPAD_LO;
        if (hydraMasterService == null) {
            return false;
        }

        try {
            // write a known pattern to the scratchpad and read it back

            hydraMasterService.masterWrite32(testAddr,  0x1234abcd);
            int data = hydraMasterService.masterRead32(testAddr);
            
            // Any read value other than the written pattern counts as a failure. An IOException on
            // either access is logged and also returns false.
            if (data == 0x1234abcd) {
                return true;
            }
            
            QUARTUS.myLogger.severe(String.format("HYDRA driver%d test failed. Read returned 0x%x. Expecting 0x1234ABCD", index, data));
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

        return false;
    }



    //uses the kernel reset for the selected driver
    private void assertDriverReset(int index, boolean flag) {
        // Writes 1 to the driver's control/status register when flag is true and 0 when it is
        // false. The write replaces the whole register value. Callers pulse it by writing 1 and
        // then 0 (reset), or release it with 0 before loading registers.
        int driverAddr;
        int val;

        driverAddr = DRIVER_BASE_FACTOR * (index + 1) + DRIVER_MEM_CTRL_STAT_LO;
        val = flag == true ? 0x1 : 0x0;

        try {
            hydraMasterService.masterWrite32(driverAddr, val);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    //start the engine for the selected driver
    public void runTrafficDriver(int index) {
        int driverAddr;

        // Writing 0x4 replaces the whole control/status word, so it also clears the 0x1 reset
        // value that uploadTrafficPatternAndRerun writes just before this call.
        driverAddr = DRIVER_BASE_FACTOR * (index + 1) + DRIVER_MEM_CTRL_STAT_LO;

        try {
            hydraMasterService.masterWrite32(driverAddr, 0x4);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }


    public boolean readDriverStatus(int index, int maxCnt) {

        int driverAddr;
        // data starts at 0x4 so that bit 3 is clear and the loop runs at least once. If maxCnt is
        // 0 or less, no read happens and the result is reported as not completed.
        int data = 0x4;
        int cnt = 0;

        driverAddr = DRIVER_BASE_FACTOR * (index + 1) + DRIVER_MEM_CTRL_STAT_LO;

        try {
            // Polls about every 10 ms until bit 3 (done) is set, for at most maxCnt reads. With
            // maxCnt 500 this waits roughly 5 seconds before giving up.
            while (((data & 0x8) != 0x8) && (cnt < maxCnt)) {
                cnt++;
                data = hydraMasterService.masterRead32(driverAddr);
                Thread.sleep(10);
            }
            
            //spin until global done pass/fail is set

            if ((data & 0x8) != 0x8) {
                QUARTUS.myLogger.severe(String.format("Driver%d traffic generation didn't complete[result:0x%x]", index, data));
                return false;
            } else if ((data & 0x10) == 0x10) {
                QUARTUS.myLogger.severe(String.format("Driver%d encountered an error[result:0x%x]", index, data));
                return false;
            } else if (data != 0xc) {
                QUARTUS.myLogger.severe(String.format("Driver%d undefined HYDRA result: 0x%x", index, data));
                return false;
            }

        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }

        return true;
    }

    public void testengine_reset() {
        try {
       
            int status = hydraMasterService.masterRead32(HYDRA_CTRL_STATUS_0);
            // Bit 2 of the engine status word records that traffic has been started. Clearing it
            // lets testengine_run start traffic again.
            hydraMasterService.masterWrite32(HYDRA_CTRL_STATUS_0, status & ~(0x1<<2)); //clear the traffic already run bit

            for (int index = 0; index < driverNum; index++){
                assertDriverReset(index, true);//reset all drivers
            }
    
            // All drivers get the reset written first, and only then is it released for all of
            // them.
            for (int index = 0; index < driverNum; index++){
                assertDriverReset(index, false);//de-assert kernel reset to all drivers
            }
    
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

    }

    public void testengine_reprogram(String filePath){

        try {
            // Writing 0 releases every driver before updateHydraInstInRam writes the new register
            // images. The testengine_reset call afterwards pulses the reset on each driver and
            // clears the run bit again.
            for (int index = 0; index < driverNum; index++){
                assertDriverReset(index, false);//de-assert kernel reset to all drivers, release the kernel to accept the new program
            }
    
            int status = hydraMasterService.masterRead32(HYDRA_CTRL_STATUS_0);
            hydraMasterService.masterWrite32(HYDRA_CTRL_STATUS_0, status & ~(0x1<<2)); //clear the traffic already run bit
    
            updateHydraInstInRam(filePath);
    
            this.testengine_reset();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        
    }

    //set the run bit of every driver in run_0/run_1, then start the engine for all enabled drivers
    public void testengine_run() {
        try {

            int run_mask0 = hydraMasterService.masterRead32(DRIVER_RUN_BITMASK_0);
            int run_mask1 = hydraMasterService.masterRead32(DRIVER_RUN_BITMASK_1);
            // The low word is masked with 0xffffffffL so that its sign bit does not spread into
            // the high half. The same two-register-to-long merge is used for the done and error
            // masks.
            long run_mask = ((long)run_mask1) << 32 | (run_mask0 & 0xffffffffL);

            long mask = 0;

            // Sets bits 0 to driverNum-1. For example, driverNum 3 gives mask 0b111, which is
            // OR-ed into the existing run mask, so bits already set stay set.
            for (int index = 0; index < driverNum; index++){
                // DRIVER_RUN_BITMASK_0|DRIVER_RUN_BITMASK_1 Register
                mask |= 0x1L << index;
            }
    
            //update the run_bit mask
            run_mask |= mask;

            // The cast keeps the low 32 bits for register _0, and the 32-bit shift sends the high
            // half to register _1.
            hydraMasterService.masterWrite32(DRIVER_RUN_BITMASK_0, (int)run_mask & ~0);
            hydraMasterService.masterWrite32(DRIVER_RUN_BITMASK_1, (int)(run_mask >> 32 & ~0L));

            int status = hydraMasterService.masterRead32(HYDRA_CTRL_STATUS_0);
            // The run mask is already written back before this check. If bit 2 is set, the engine
            // is not triggered a second time; the method prints a message and returns.
            if ((status & (0x1<<2)) == (0x1<<2)){
                System.out.println("Traffic has already been run.");
                return;
            }

            // Setting bit 2 of the status word both starts the engine and marks traffic as already
            // run.
            hydraMasterService.masterWrite32(HYDRA_CTRL_STATUS_0, status | (0x1<<2));

        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

    }

    public boolean testengine_status(int maxCnt) {

        try {/*
             * wait until the done bit is set for all enabled drivers.
             * a driver passes when its done bit is set and its error bit is clear.
             */
            int done_cnt = 0;
            int pass_cnt = 0;
            int fail_cnt = 0;
            int cnt = 0;

            // All three counters are rebuilt from fresh register reads on every poll, so they
            // reflect only the latest poll. The loop ends when every enabled driver shows done or
            // after maxCnt polls about 10 ms apart.
            while ((done_cnt != driverNum) && (cnt < maxCnt)) {
                pass_cnt = 0;
                fail_cnt = 0;
                done_cnt = 0;

                // DRIVER_DONE_BITMASK_0|DRIVER_DONE_BITMASK_1 Register
                int done_mask0 = hydraMasterService.masterRead32(DRIVER_DONE_BITMASK_0);
                int done_mask1 = hydraMasterService.masterRead32(DRIVER_DONE_BITMASK_1);
                long done_mask= ((long)done_mask1) << 32 | (done_mask0 & 0xffffffffL);


                int error_mask0 = hydraMasterService.masterRead32(DRIVER_ERROR_BITMASK_0);
                int error_mask1 = hydraMasterService.masterRead32(DRIVER_ERROR_BITMASK_1);
                long error_mask= ((long)error_mask1) << 32 | (error_mask0 & 0xffffffffL);

                int done = 0;
                for (int index = 0; index < driverNum; index++){
                    if ((done_mask & (0x1L << index)) != 0) {
                        done_cnt = done_cnt + 1;
                        done = 1;
                    } else {
                        done = 0;
                    }

                    // An error bit counts as a failure whether or not the done bit is set. A pass
                    // needs done with no error. For example, done 0b111 and error 0b010 give done
                    // 3, fail 1 and pass 2, which returns false.
                    if ((error_mask & (0x1L << index)) != 0) {
                        fail_cnt = fail_cnt + 1;
                    } else if (done == 1) {
                        pass_cnt = pass_cnt + 1;
                    }
                }

                cnt = cnt + 1;
                Thread.sleep(10);
            }

            // With driverNum 0 the loop never runs, so done_cnt equals driverNum and pass_cnt 0
            // equals driverNum, which returns true.
            if (done_cnt == driverNum) {//passed all
                return pass_cnt == driverNum;
            } else if ((done_cnt == 0) && (fail_cnt == 0)) {
                //no traffic may have been triggered if neither done_mask nor fail_mask is set
                
                int status = hydraMasterService.masterRead32(HYDRA_CTRL_STATUS_0);
                // Both paths return false. The "No Traffic was run" message is printed only when
                // the run bit is clear.
                if ((status & (0x1<<2)) == (0x1<<2)){ //the above bit is to have an indicator that it is something to read from if the traffic was already started before waiting
                    return false;
                }

                System.out.println("No Traffic was run.");
                return false;
            }

            return false;
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

        return false;
    }


    public boolean testengine_status(int index, int maxCnt) {

        try {
            int cnt = 0;
            
            
            // Checks only the bit for index in each poll and returns on the first poll that shows
            // error (false) or done (true). Error is tested first, so a driver with both bits set
            // fails.
            while ((cnt < maxCnt)) {
                // DRIVER_DONE_BITMASK_0|DRIVER_DONE_BITMASK_1 Register
                int done_mask0 = hydraMasterService.masterRead32(DRIVER_DONE_BITMASK_0);
                int done_mask1 = hydraMasterService.masterRead32(DRIVER_DONE_BITMASK_1);
                long done_mask= ((long)done_mask1) << 32 | (done_mask0 & 0xffffffffL);


                int error_mask0 = hydraMasterService.masterRead32(DRIVER_ERROR_BITMASK_0);
                int error_mask1 = hydraMasterService.masterRead32(DRIVER_ERROR_BITMASK_1);
                long error_mask= ((long)error_mask1) << 32 | (error_mask0 & 0xffffffffL);

                int done = 0;

                if ((done_mask & (0x1L << index)) != 0) {
                    done = 1;
                } else {
                    done = 0;
                }

                if ((error_mask & (0x1L << index)) != 0) {
                    return false; //failed
                } else if (done == 1) {
                    return true; //passed
                }
                

                cnt = cnt + 1;
                Thread.sleep(10);
            }

            // After a timeout, the message is printed only when the run bit shows that traffic was
            // never started. The result is false in every timeout case.
            if (cnt == maxCnt) {
                int status = hydraMasterService.masterRead32(HYDRA_CTRL_STATUS_0);
                if ((status & (0x1<<2)) != (0x1<<2)){ //the above bit is to have an indicator that it is something to read from if the traffic was already started before waiting
                    System.out.println("No Traffic was run.");
                    return false;
                }
            }

            return false;
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

        return false;
    }

    public void generateBinFolder(String program) {
        Process proc = null;
        BufferedReader stdInput = null;
        BufferedReader errInput = null;
        String[] commands;
        String quartus_rootdir;
        String bin_dir;
        quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
        bin_dir = System.getProperty("os.name").contains("Windows") ? "bin64" : "bin";
        // Runs quartus_py from QUARTUS_ROOTDIR, under bin64 on Windows and bin elsewhere. It
        // passes main.py and the ed_synth IP directory of this HYDRA layout, with paths relative
        // to the working directory, and adds the program name as --prog.
        commands = new String[]{String.format("%s/%s/quartus_py", quartus_rootdir, bin_dir), String.format("hydra/%s/hydra_sw/main.py", hydraPath), String.format("--ipdir=hydra/%s/ip/ed_synth", hydraPath), "--prog=" + program};

        try {
            QUARTUS.myLogger.info("CMD: " + Arrays.toString(commands));
            proc = new ProcessBuilder(commands).start();
            Thread.sleep(10);
            stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            errInput = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            String readLine;
            String output = null;
            String errOutput = null;

            // stderr is drained on its own thread while stdout is read here, so a full pipe never
            // blocks the generator.
            BufferedReader errReader = errInput;
            // The task gathers stderr into one string, with a newline after each line. It returns
            // null when stderr printed nothing, and that null is what decides whether the error
            // dialog is shown.
            FutureTask<String> errTask = new FutureTask<>(() -> {
                String errLine;
                String errText = null;
                while ((errLine = errReader.readLine()) != null) {
                    errText = errText == null ? errLine : errText + errLine;
                    errText += "\n";
                }
                return errText;
            });
            new Thread(errTask).start();

            while ((readLine = stdInput.readLine()) != null) {
                output = output == null ? readLine : output + readLine;
                output += "\n";
            }

            // get() blocks until stderr reaches end of stream, which happens after stdout has been
            // read to its end.
            errOutput = errTask.get();

            // Both dialogs can appear: any stderr text shows an error and any stdout text shows
            // success. Platform.runLater places them on the JavaFX application thread.
            if (errOutput != null) {
                String errInfo = "Generate bin failed.\n" + errOutput;
                Platform.runLater(() -> MsgBox.errDialog("Error", errInfo));
            }
            if (output != null) {
                String info  = output;
                Platform.runLater(() -> MsgBox.infoDialog("Info", "Generate new traffic generator succeed.", "Here is the standard output of the command:", info));
            }

        } catch (IOException | InterruptedException | ExecutionException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        finally {

            if (null != stdInput) {
                try {
                    stdInput.close();
                } catch (IOException ex) {
                    QUARTUS.myLogger.severe(ex.toString());
                }
            }

            if (null != proc) {
                // destroy() runs after both streams have been read to their end, or after an
                // exception, so the child process is not left running.
                proc.destroy();
            }
        }
    }

    private void update2py(File file, long size, long offset, String pattern) throws Exception {
        int fileLen = (int) file.length();
        System.out.println(fileLen);
        // An empty or missing file returns here, before the size limit is checked and before
        // anything is written.
        if (fileLen <= 0) {
            return;
        }
        // One iteration moves maxBurstLen * 32 bytes. With the defaults, 0x40000000 bytes / 4096 =
        // 262144 iters, which splits into loops = 4 and iters = 65536. Iters past the last whole
        // loop go into one more resumed command of rest iters.
        long iters = size / (maxBurstLen * unitBurstSize);
        long loops = 1;
        long rest = 0;
        // When the iterations fit in one command, loops stays 1 and rest stays 0. Otherwise iters
        // is capped at maxIters and the quotient and remainder give the number of full commands
        // and the extra iterations.
        if (iters > maxIters) {
            loops = iters / maxIters;
            rest = iters % maxIters;
            iters = maxIters;
        }

        System.out.println(String.format(" 0x%x = %d*%d*%d*32", size, loops, iters, maxBurstLen));
        // Exactly maxLoops full loops are allowed, but not one more partial loop. For hydra_comp,
        // 0x10000 bytes gives iters 2048, loops 1 and rest 0, which passes. 0x10020 gives iters
        // 2049, so loops 1 and rest 1, which is rejected.
        if (loops > maxLoops || (loops == maxLoops && rest > 0)) {
            long maxSize = (long) maxLoops * maxIters * maxBurstLen * unitBurstSize;
            String str = String.format("Test size over supported max value(0x%x).\nQuartus 24.1 only support maxc to 2^16.", maxSize);
            Platform.runLater(() -> MsgBox.errDialog("Error", str));
            throw  new RuntimeException(str);
        }

        String btsProgram = "";
        btsProgram += "      self.tut_bts_prog = []\n";
        // The generated program is one fresh write command, then loops-1 resumed write commands in
        // a Python for loop, then an optional rest command, then wait_writes. The read half
        // mirrors this and ends with wait_reads. With loops 1 the for line stays but range(0) runs
        // nothing.
        btsProgram += String.format("      self.tut_bts_prog.append(*self.gencmd(cmd='wr', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff)))\n", iters, maxBurstLen, pattern, offset);
        btsProgram += String.format("      for i in range(%d):\n", loops - 1);
        btsProgram += String.format("          self.tut_bts_prog.append(*self.gencmd(cmd='wr', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff), resume=True))\n", iters, maxBurstLen, pattern, offset);
        if (rest > 0) {
            btsProgram += String.format("      self.tut_bts_prog.append(*self.gencmd(cmd='wr', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff), resume=True))\n", rest, maxBurstLen, pattern, offset);
        }
        btsProgram += String.format("      self.tut_bts_prog.append(wait_writes())\n");
        btsProgram += "\n";
        btsProgram += String.format("      self.tut_bts_prog.append(*self.gencmd(cmd='rd', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff)))\n", iters, maxBurstLen, pattern, offset);
        btsProgram += String.format("      for i in range(%d):\n", loops - 1);
        btsProgram += String.format("          self.tut_bts_prog.append(*self.gencmd(cmd='rd', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff), resume=True))\n", iters, maxBurstLen, pattern, offset);
        if (rest > 0) {
            btsProgram += String.format("      self.tut_bts_prog.append(*self.gencmd(cmd='rd', iters=%d, bl=%d, data=\"%s\", addr_range=(0x%x, 0xfffffffffff), resume=True))\n", rest, maxBurstLen, pattern, offset);
        }
        btsProgram += String.format("      self.tut_bts_prog.append(wait_reads())\n");


        // A first pass counts the lines containing self.tut_bts_prog. Zero means no program was
        // inserted before; otherwise the second pass replaces the old block.
        int sumCount = 0;
        try (FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("self.tut_bts_prog")) {
                    sumCount++;
                }
            }
        }

        int count = 0;
        // The rewritten text is kept in memory, whatever its length, until the whole file is read.
        try (FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                StringWriter fw = new StringWriter();
                BufferedWriter bw = new BufferedWriter(fw);) {
            String line;
            while ((line = br.readLine()) != null) {
                // Without an existing block, the lines are copied unchanged. The program goes
                // right after the first ####### line that follows, in this order, lines containing
                // MemAxi4DriverPrograms, def __init__ and Basic tutorials. If that chain never
                // completes, the file is written back unchanged.
                if (0 == (sumCount)) {//task1
                    bw.append(line + "\n");
                    if (line.contains("MemAxi4DriverPrograms")) {
                        count = 1;
                    }

                    if (1 == count && line.contains("def __init__")) {
                        count = 2;
                    }

                    if (2 == count && line.contains("Basic tutorials")) {
                        count = 3;
                    }

                    if (3 == count && line.contains("#######")) {
                        count += 1;
                    }

                    // count moves past 4 at once, so the program is inserted only one time.
                    if (4 == count) {
                        bw.append(btsProgram);
                        count += 1;
                    }

                } else {
                    // From the first marker line to the last one, every line is dropped, including
                    // the for and blank lines between them. The new program is written when the
                    // last marker line is reached. Lines before the first marker and after the
                    // last marker are kept.
                    if (line.contains("self.tut_bts_prog")) {
                        count += 1;
                    }

                    if ((0 != count) && (count <= sumCount)) {
                        if (count == sumCount) {
                            bw.append(btsProgram);
                            count += 1;
                        }
                    } else {
                        bw.append(line + "\n");
                    }
                }
            }

            // Replaces the file's content with the rewritten text.
            bw.flush();
            // The file is truncated and written only after the whole text has been rebuilt. A
            // failure during the read passes leaves the file as it was.
            FileWriter fwClean = new FileWriter(file, false);
            fwClean.write(fw.toString());
            fwClean.close();
        }
    }

    public void configTrafficPattern(long offset, long size, String pattern) throws Exception {
        // When traffic_patterns.py does not exist, nothing happens and no error is raised. A
        // RuntimeException, such as the size-limit error, is wrapped once more, and other
        // exceptions from update2py pass through unchanged.
        try {
            File file = new File(String.format("hydra/%s/hydra_sw/traffic_patterns.py", hydraPath));
            if (file.exists()) {
                QUARTUS.myLogger.info("file exist!");
                update2py(file, size, offset, pattern);
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void deleteFileByPath(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        // Files are deleted as they are visited, and each directory is deleted in
        // postVisitDirectory after its contents are gone, so a whole tree can be removed from the
        // bottom up.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public void deleteOriginalBin() {
        try {
            // The path is relative to the working directory. If bin is missing, the walk raises an
            // IOException, which is logged here.
            deleteFileByPath("bin");
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    private void writeRegToRam(ArrayList<RegMap> regMapArray, int index) throws IOException {
        for (RegMap regMap : regMapArray) {
            // Each address from the file is an offset inside the driver's block. For example,
            // index 2 with offset 0x68 writes to 0x3000068. Entries are written in file order.
            int addr = DRIVER_BASE_FACTOR * (index + 1) + regMap.getAddr();
            int data = regMap.getData();
            hydraMasterService.masterWrite32(addr, data);
        }

    }

    private boolean parseRegMapFile(File regMapFile, int index) {
        FileInputStream fstream = null;
        DataInputStream in = null;
        InputStreamReader insr = null;
        BufferedReader br = null;

        try {
            fstream = new FileInputStream(regMapFile.getAbsolutePath());
            in = new DataInputStream(fstream);
            insr = new InputStreamReader(in);
            br = new BufferedReader(insr);

            String strLine;

            // read regMap File line by line
            ArrayList<RegMap> regMapArray = new ArrayList<RegMap>();
            while ((strLine = br.readLine()) != null) {

                // Only lines that start with 0x and split on single spaces into exactly two tokens
                // are used, such as "0x68 0x4". All other lines are skipped without an error.
                if (strLine.matches("0x.*")) {
                    String[] regVal = strLine.split(" ");

                    if (2 == regVal.length) {
                        // Long.decode also accepts decimal and negative values. An unparsable
                        // token throws NumberFormatException, which ends the method before
                        // writeRegToRam, so nothing from that file reaches the device.
                        long addr = Long.decode(regVal[0].trim());
                        long data = Long.decode(regVal[1].trim());

                        // The int casts keep the low 32 bits of each value.
                        RegMap regMap = new RegMap((int) (addr & 0xFFFFFFFF), (int) (data & 0xFFFFFFFF));
                        regMapArray.add(regMap);
                    }
                }
            }

            // The bus writes happen only after the whole file has parsed. An IOException during
            // writing leaves the earlier entries written.
            writeRegToRam(regMapArray, index);

            return true;
        } catch (IOException | NumberFormatException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        } finally {
            try {

                if (null != br) {
                    br.close();
                }

                if (null != insr) {
                    insr.close();
                }

                if (null != in) {
                    in.close();
                }

                if (null != fstream) {
                    fstream.close();
                }
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
    }

    private boolean updateHydraInstInRam(String filePath) {
        int index = 0;
        boolean loaded = true;

        try {
            File topDir = new File(filePath);
            // If filePath is not a readable directory, listFiles returns null and the method
            // returns true without writing anything.
            File[] subDirs = topDir.listFiles();

            if (subDirs != null) {
                // The driver index is the subdirectory's position in the listing, sorted by name
                // length and then by name, so driver2 comes before driver10.
                Arrays.sort(subDirs, Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));
                for (File subdir : subDirs) {
                    String path = String.format("%s/csr", subdir.toString());
                    QUARTUS.myLogger.info(path);

                    File dir = new File(path);

                    File[] files = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // The .txt files in one csr folder are processed in the order
                            // listFiles returns them, which is not sorted here.
                            return name.toLowerCase().endsWith(".txt");
                        }
                    });

                    // An entry without a csr folder holds no driver and takes no index.
                    if (files == null) {
                        continue;
                    }

                    for (File file : files) {
                        // The &= keeps processing the remaining files after a failure, but one
                        // false result makes the whole load report false.
                        loaded &= parseRegMapFile(file, index);//write the register values to the driver
                    }

                    index += 1;
                }
            }
        } catch (Exception ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return false;
        }
        return loaded;
    }

    private void checkDriverStatus(int maxCnt, boolean notifyFlag) {
        boolean allSuccess = true;

        // Drivers are checked one after another, and each can wait up to maxCnt polls. Every
        // driver is still checked after a failure, so each failing driver gets its own log entry.
        for (int i = 0; i < driverNum; i++) {
            if (!readDriverStatus(i,maxCnt)) {
                allSuccess = false;
            }
        }

        if (allSuccess) {
            String msg  = String.format("All drivers update successfully.");
            QUARTUS.myLogger.info(msg);
            // The success dialog depends on notifyFlag, while the failure dialog is always shown.
            if(notifyFlag) {
                MsgBox.infoDialog("Info", msg);
            }
        } else {
            String msg = String.format("update traffic pattern failed!");
            MsgBox.errDialog("Error", msg);
            QUARTUS.myLogger.severe(msg);
        }

    }

    public void uploadTrafficPatternAndRerun(String filePath, boolean notifyFlag) {
        if (!checkFolderExist(filePath)) {
            String msg = String.format("%s doesn't exist, please check the path, traffic pattern will not update.", filePath);
            MsgBox.errDialog("Error", msg);
            QUARTUS.myLogger.severe(msg);
            return;
        }

        // Releasing the reset on every driver comes before the register images are written. If
        // loading fails, the method returns with the drivers released and not started.
        for (int i = 0; i < driverNum; i++) {
            assertDriverReset(i, false);
        }

        if (!updateHydraInstInRam(filePath)) {
            String msg = "update traffic pattern failed!";
            MsgBox.errDialog("Error", msg);
            QUARTUS.myLogger.severe(msg);
            return;
        }

        for (int i = 0; i < driverNum; i++) {
            // Each driver gets control value 1 and then 0x4 (run). Its result is then polled for
            // up to 500 reads of about 10 ms each.
            assertDriverReset(i, true);
            runTrafficDriver(i);
        }

        checkDriverStatus(500, notifyFlag);
    }

    public boolean checkFolderExist(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isDirectory();
    }

    /**
     * Holds one address/data pair read from a csr file. The address is an offset inside a driver's
     * block, and writeRegToRam adds the block base to it.
     */
    private class RegMap {

        private int addr;
        private int data;

        public RegMap(int a, int d) {
            addr = a;
            data = d;
        }

        public void setAddr(int a) {
            addr = a;
        }

        public void setData(int d) {
            data = d;
        }

        public int getAddr() {
            return addr;
        }

        public int getData() {
            return data;
        }
    }


    //param burstsize is scalled by this value, used for calculation hydra compiler input parameters
    private final int unitBurstSize = 32;

    //support by quartus 24.1 only (traffic gen program segment size)
    private int maxBurstLen = 128;
    /**
     * These three limits feed update2py's split of a test size into iterations, loops and a
     * remainder. The constructor lowers them for hydra_comp.
     */
    private int maxIters = 65536;
    private int maxLoops = 16;

    /**
     * The number of drivers that the loops, masks and status checks cover, indices 0 to
     * driverNum-1, set from the constructor's chanNum.
     */
    public int driverNum = 0;
    public String hydraPath = "";

    private final MasterService hydraMasterService;
    /**
     * Driver n's registers start at this factor times (n + 1), so no driver block begins at
     * address 0, where the engine registers live.
     */
    private final int DRIVER_BASE_FACTOR = 0x1000000;

    //driver CSR
    private final int DRIVER_MEM_CTRL_STAT_LO = 0x68;
    //driver SCRATCHPAD_REGISTER
    private final int DRIVER_MEM_SCRATCHPAD_LO = 0x70;

    //testengine CSR
    private final int HYDRA_CTRL_STATUS_0 = 0x78;
    /**
     * Each group of two registers forms one 64-bit mask, with bit n for driver n. Register _0
     * holds bits 0 to 31 and register _1 holds bits 32 to 63.
     */
    private final int DRIVER_RUN_BITMASK_0 = 0x80;
    private final int DRIVER_RUN_BITMASK_1 = 0x84;


    private final int DRIVER_DONE_BITMASK_0 = 0xa0;
    private final int DRIVER_DONE_BITMASK_1 = 0xa4;



    private final int DRIVER_ERROR_BITMASK_0 = 0xc8;
    private final int DRIVER_ERROR_BITMASK_1 = 0xcc;

}
