/*
 * Runs command-line tools from a folder under QUARTUS_ROOTDIR and turns their text output into
 * results: a cable list, a cable check, a JTAG clock value, programming of an image file, a status
 * line read from a board terminal, and killing the JTAG server process. The instance methods share
 * the proc field, which holds the process started most recently, so cancel() can stop whichever
 * one is running. The static methods rebuild the tool path from the environment on each call and
 * use ClientApp.mainCableIndex as the cable. Every method except getBupPrint waits a fixed time
 * after starting a process. All of them read its output line by line, destroy the process
 * afterwards and log any errors; only runProgram passes IOException on to its caller.
 */
package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Run command line programs and return the output.
 */
public class CommandShell {

  /**
   * Runs the tool with -l and keeps each trimmed stdout line that begins with digits followed by
   * ")". For example, "1) cable A" is kept and a heading line is dropped. The list comes back
   * empty when the tool cannot start, is interrupted, or prints no such line.
   */
  public ArrayList<String> listCables() {
    ArrayList<String> cables = new ArrayList<>();
    String[] commands = {binPath + "quartus_pgm", "-l"};

    BufferedReader stdInput = null;
    try {
      // Keeping the process in proc lets cancel() stop this listing as well.
      proc = new ProcessBuilder(commands).start();
      QUARTUS.myLogger.info(Arrays.toString(commands));

      // The read loop below still blocks until the tool closes its output, so this pause only
      // delays the start of reading.
      Thread.sleep(2000);

      stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      String output;
      while ((output = stdInput.readLine()) != null) {
        QUARTUS.myLogger.info(output);
        if (output.trim().matches("^\\s*\\d+\\).*")) {
          cables.add(output.trim());
        }
      }
    } catch (IOException | InterruptedException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    } finally {
      if (null != stdInput) {
        try {
          stdInput.close();
        } catch (IOException ex) {
          QUARTUS.myLogger.severe(ex.toString());
        }
      }
      // The process is destroyed on every path, including a normal end of stream, so it does not
      // outlive the call.
      if (null != proc) {
        proc.destroy();
      }
    }

    return cables;
  }

  /**
   * Passes freq unchanged as the JtagClock value for cable ClientApp.mainCableIndex. The output is
   * never read, and the process is destroyed after one second whether or not it has finished. A
   * failure is only logged, and the caller gets no result.
   */
  public static void setJtagClock(String freq) {
    String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
    try {
      String[] clockcmd = {binDir + "jtagconfig", "--setparam", Integer.toString(ClientApp.mainCableIndex), "JtagClock", freq};
      Process process = new ProcessBuilder(clockcmd).start();
      Thread.sleep(1000);
      process.destroy();
    } catch (IOException | InterruptedException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    }
  }

  /**
   * Returns the first stdout line of the --getparam call as it stands. It returns null when the
   * tool cannot start, the thread is interrupted, or the tool prints nothing.
   */
  public static String getJtagClock() {
    String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
    String freq = null;
    try {
      String[] clockcmd = {binDir + "jtagconfig", "--getparam", Integer.toString(ClientApp.mainCableIndex), "JtagClock"};
      Process process = new ProcessBuilder(clockcmd).start();
      Thread.sleep(500);
      BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
      freq = stdInput.readLine();
      stdInput.close();
      process.destroy();
    } catch (IOException | InterruptedException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    }

    return freq;
  }

  /**
   * Returns 1 if any output line of plain jtagconfig matches digits, ")" and a space, such as "1)
   * cable A"; otherwise it returns 0, including when the tool cannot start. Unlike listCables,
   * lines are not trimmed, so indented lines never count and the space after ")" is required.
   */
  public static int checkJtagConfig() {
    String binDir = System.getenv("QUARTUS_ROOTDIR") + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
    String jtagConfig = "";
    int availFlag = 0;
    try {
      Process process = new ProcessBuilder(binDir + "jtagconfig").start();
      Thread.sleep(500);

      BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
      while ((jtagConfig = stdInput.readLine()) != null) {
        if (jtagConfig.matches("\\d+\\) .*")) {
          availFlag = 1;
        }
      }

      stdInput.close();
      process.destroy();
    } catch (IOException | InterruptedException ex) {
      QUARTUS.myLogger.severe(ex.toString());
    }
    return availFlag;
  }

  /**
   * Starts one of three commands chosen by the file name, then scans stdout line by line for
   * failure words. The first failing line ends the run with an IOException, after the output so
   * far has been logged. A run that ends with no failure line and at least one output line returns
   * normally.
   */
  public void runProgram(int cableIndex, int deviceIndex, String filePath) throws IOException, InterruptedException {
    File f = new File(filePath);
    // A missing path or a directory is rejected before any process is started.
    if (!f.exists() || !f.isFile()) {
      throw new IOException("The image file does not exist!\n");
    }

    // The test matches ".flash" anywhere in the path, not only at the end, and it is checked
    // before ".cdf". So "a.flash.cdf" takes the flash branch.
    if (filePath.contains(".flash")) {
      String[] commands = {binPath + "/nios2-flash-programmer", "-c", Integer.toString(cableIndex), "--base=0x0", filePath.trim()};
      proc = new ProcessBuilder(commands).start();
      QUARTUS.myLogger.info(Arrays.toString(commands));
    } else if (filePath.contains(".cdf")) {
      String[] commands = {binPath + "quartus_pgm", "-c", Integer.toString(cableIndex), filePath.trim()};
      proc = new ProcessBuilder(commands).start();
      QUARTUS.myLogger.info(Arrays.toString(commands));
    } else {
      // The operation argument joins the path and the device index; for example, "/img/top.sof"
      // with device 2 gives "P;/img/top.sof@2".
      String[] commands = {binPath + "quartus_pgm", "-c", Integer.toString(cableIndex),
                           "-m", "JTAG", "-o",
                           String.format("P;%s@%d", filePath.trim(), deviceIndex)
      };
      proc = new ProcessBuilder(commands).start();
      QUARTUS.myLogger.info(Arrays.toString(commands));
    }

    Thread.sleep(10);

    BufferedReader stdInput = null;
    // Every IOException from here on, including those built from tool output, is logged in the
    // outer catch and passed on to the caller.
    try {
      try {
        // Only stdout is read, decoded as UTF-8; stderr is never read here.
        stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
        StringBuffer strBuffer = new StringBuffer();
        String output;
        while ((output = stdInput.readLine()) != null) {
          strBuffer.append(output).append("\n");
          // "not supported" is tested before the generic failure words, so a line containing both
          // gets the upgrade message.
          if (output.contains("not supported")) {
            stdInput.close();
            proc.destroy();
            QUARTUS.myLogger.severe(strBuffer.toString());

            // "latest version" stays as the text when README.TXT, found relative to the working
            // directory, cannot be read or has no marker line. If several lines match, the last
            // one wins. For example, "  Quartus Version N" gives "N".
            String version = "latest version";
            FileReader fr = null;
            BufferedReader br = null;
            try {
              try {
                fr = new FileReader("README.TXT");
                br = new BufferedReader(fr);
                String s;
                while ((s = br.readLine()) != null) {
                  if (s.contains("Quartus Version ")) {
                    version = s.trim().replaceAll(".*Quartus Version (.*)", "$1");
                  }
                }
              } finally {
                if (br != null) {
                  br.close();
                }
                if (fr != null) {
                  fr.close();
                }
              }
            } catch (IOException ex) {
              QUARTUS.myLogger.severe("Failed to read README.TXT!\n" + ex.toString());
            }
            output = String.format("Device is not supported! We recommend that you upgrade Quartus to %s. And make sure "
                    + "\"QUARTUS_ROOTDIR\" environment variable point to correct directory.", version);
            throw new IOException(output);
          } else if (output.contains("software expired")
                  || output.contains("unsuccessful")
                  || (output.contains("fail") && !output.contains("failures"))) {
            stdInput.close();
            proc.destroy();
            QUARTUS.myLogger.severe(strBuffer.toString());
            // The exception carries only the failing line; the full output up to that line was
            // logged just above.
            throw new IOException(output);
          }
        }
        // A tool that ended before printing a line reported no success. Otherwise drops the final
        // "\n" appended after the last line.
        if (strBuffer.length() == 0) {
          throw new IOException("The programming tool printed nothing!\n");
        }
        strBuffer.deleteCharAt(strBuffer.length() - 1);
        QUARTUS.myLogger.info(strBuffer.toString());
      } finally {
        if (null != stdInput) {
          stdInput.close();
        }
        if (null != proc) {
          proc.destroy();
        }
      }
    } catch (IOException ex) {
      QUARTUS.myLogger.severe(ex.toString());
      throw ex;
    }

  }

  /**
   * Runs the terminal tool with --quit-after=10 and returns a fixed status string for the first
   * recognised line, checked in this order: IP address, missing MAC, cable disconnected. If the
   * output ends with none of these, "clock tick" yields "Connecting ...". Otherwise fewer than
   * nine lines yields the Refresh hint and nine or more yields "Ethernet Cable Disconnected". For
   * example, five lines with no marker return the Refresh hint.
   */
  public String getBupPrint(int cableIndex, int deviceIndex) throws IOException, InterruptedException {
    String[] cmd = {binPath + "nios2-terminal", "-c", Integer.toString(cableIndex), "-d", Integer.toString(deviceIndex), "--quit-after=10"};
    QUARTUS.myLogger.info(Arrays.toString(cmd));

    try {
      BufferedReader buffReader = null;
      StringBuffer strBuffer = new StringBuffer();
      String line;

      try {
        proc = new ProcessBuilder(cmd).start();
        buffReader = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
        // count also includes the blank lines that are skipped below, so blank lines push the
        // result toward the nine-line threshold.
        int count = 0;
        connectFlag = 0;
        while ((line = buffReader.readLine()) != null) {
          count++;
          if (line.equals("")) {
            continue;
          }

          strBuffer.append(line).append("\n");
          if (line.contains("IP address :")) {
            QUARTUS.myLogger.info(line);
            // The whole line containing "IP address :" is returned, not just the address. The
            // finally block still logs the collected text and destroys the process.
            return line;
          } else if (line.contains("signature mismatch")
                  || line.contains("Please enter")) {
            QUARTUS.myLogger.severe(line);
            return "No Mac Address";
          } else if (line.contains("Ethernet Cable Disconnected")
                  || line.contains("Link could not established")) {
            QUARTUS.myLogger.severe(line);
            return "Ethernet Cable Disconnected";
          } else if (line.contains("clock tick")) {
            // connectFlag is cleared at the start of each call, so only this call's lines count.
            connectFlag = 1;
          }
        }

        if (connectFlag == 1) {
          return "Connecting ...";
        } else if (count < 9) {
          return "Please click Refresh to get IP address";
        } else {
          return "Ethernet Cable Disconnected";
        }
      } finally {
        QUARTUS.myLogger.info(strBuffer.toString());
        if (proc != null) {
          proc.destroy();
        }
        if (buffReader != null) {
          buffReader.close();
        }
      }
    } catch (IOException ex) {
      QUARTUS.myLogger.severe(String.format("Command: %s\nError: %s ", Arrays.toString(cmd), ex));
      return "IOException occurs";
    }

  }

  /**
   * On Windows it force-kills jtagserver.exe through cmd.exe and taskkill. It logs stdout as info,
   * or stderr as severe when stdout is empty. On other systems it runs killall jtagd and destroys
   * that process after one second without reading its output. Nothing is returned, and failures
   * are only logged.
   */
  public static void killJtagServer() {
    if (System.getProperty("os.name").contains("Windows")) {
      String[] cmd = {"cmd.exe", "/c taskkill /f /im jtagserver.exe"};
      BufferedReader bufferedReader = null;
      BufferedReader errorBufferedReader = null;
      Process process = null;
      try {
        try {
          process = new ProcessBuilder(cmd).start();
          Thread.sleep(10);
          bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
          errorBufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
          StringBuffer stringBuffer = new StringBuffer();
          StringBuffer errorStringBuffer = new StringBuffer();
          String line;
          // stdout is read to its end before stderr, and its lines are joined without separators.
          // Empty stdout is what marks the kill as failed below.
          while ((line = bufferedReader.readLine()) != null) {
            stringBuffer.append(line);
          }
          while ((line = errorBufferedReader.readLine()) != null) {
            if (line.equals("")) {
              continue;
            }
            errorStringBuffer.append(line).append("\n");
          }
          if (stringBuffer.toString().equals("")) {
            QUARTUS.myLogger.severe("Run command: cmd.exe /c taskkill /f /im jtagserver.exe\n" + errorStringBuffer.toString());
          } else {
            QUARTUS.myLogger.info("Run command: cmd.exe /c taskkill /f /im jtagserver.exe\n" + stringBuffer.toString());
          }
        } finally {
          if (process != null) {
            process.destroy();
          }
          if (bufferedReader != null) {
            bufferedReader.close();
          }
          if (errorBufferedReader != null) {
            errorBufferedReader.close();
          }
        }
      } catch (IOException | InterruptedException ex) {
        QUARTUS.myLogger.severe(String.format("Command: %s\nError: %s ", Arrays.toString(cmd), ex));
      }
    } else {
      try {
        String[] cmd = {"killall", "jtagd"};
        Process process = new ProcessBuilder(cmd).start();
        Thread.sleep(1000);
        process.destroy();
      } catch (IOException | InterruptedException ex) {
        QUARTUS.myLogger.severe(ex.toString());
      }
    }
  }

  /**
   * Destroys the process that an instance method of this object started last. It does nothing
   * before any process has been started.
   */
  public void cancel() {
    if (null != proc) {
      proc.destroy();
    }
  }

  /**
   * The variable is read once, at construction. If it is unset, getenv returns null and binPath
   * begins with "null/".
   */
  private final String quartus_rootdir = System.getenv("QUARTUS_ROOTDIR");
  private final String binPath = quartus_rootdir + "/" + QuartusVersionChecker.getBinaryFolderName() + "/";
  private Process proc;
  /**
   * The field is static, so it is shared by every instance. getBupPrint resets it at the start of
   * each call.
   */
  private static int connectFlag = 0;
}
