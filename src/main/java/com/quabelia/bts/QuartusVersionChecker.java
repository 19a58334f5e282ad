/*
 * Reads Quartus install details from the directory named by the QUARTUS_ROOTDIR environment
 * variable: the version string in version.txt, and whether the bin64 or bin tool folder fits the
 * JVM bit mode. A static method orders dotted version strings numerically. When a lookup fails, a
 * warning dialog is shown and an empty string or false is returned.
 */
package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class QuartusVersionChecker {
    
    /**
     * Returns "bin64" only for a 64-bit JVM with a bin64 folder under the root, and may show the
     * bit-mode warning dialog.
     */
    public static String getBinaryFolderName() {
        if (isQuartus64BitMode()) {
            return "bin64";
        } else {
            return "bin";
        }
    }
    
    /**
     * Read Quartus "version" string from $QUARTUS_ROOTDIR/version.txt
     * 
     * @return version string; otherwise an empty string
     */
    public static String getQuartusVersion() {
        
        final String quartusRootDir = System.getenv("QUARTUS_ROOTDIR");

        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        
        try{
            // If the variable is unset, the path becomes "null/version.txt"; a missing file goes
            // straight to the warning below.
            if (new File(String.format("%s/version.txt", quartusRootDir)).exists()) {
                fstream = new FileInputStream(quartusRootDir + "/version.txt");
                in = new DataInputStream(fstream);
                br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    if(strLine.startsWith("Version=")) {
                        // The first "Version=" line decides, e.g. "Version=14.1.0 Build 186" gives
                        // "14.1.0 Build 186"; the finally block still closes the readers on this
                        // return.
                        String version = strLine.trim().replaceAll("Version=(\\d+\\..*)", "$1");
                        if (!version.isEmpty()) {
                            return version;
                        }
                    }
                }
            }
        } catch(IOException e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            try {
                if (null != br)    br.close();
                if (null != in)    in.close();
                if (null != fstream)   fstream.close();  
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }

        // Reached when the file is missing, has no usable Version= line, or reading failed.
        MsgBox.warnDialog("Warning", null, "Failed to read version from $QUARTUS_ROOTDIR.", 
                "Please use Quartus v14.1 or newer and check $QUARTUS_ROOTDIR environment variable.\n"
                + "$QUARTUS_ROOTDIR should be pointed to the correct Quartus directory.\n"
                + "Current $QUARTUS_ROOTDIR = " + quartusRootDir);
        return "";
    }
    
    public static boolean isQuartus64BitMode() {
        String quartusRootDir = System.getenv("QUARTUS_ROOTDIR");
        String bitMode = System.getProperty("sun.arch.data.model");
        
        // Values containing neither 32 nor 64 fall through to the warning and false.
        if(bitMode.matches(".*32.*")) {
            return false;
        } else if(bitMode.matches(".*64.*")) {
            if (new File(String.format("%s/bin64", quartusRootDir)).exists()) {
                return true;
            } else {
                return false;
            }
        }
        
        MsgBox.warnDialog("Warning", null, "Failed to identify the system bit mode.", 
                "System bit mode value is " + bitMode + "\nCurrent $QUARTUS_ROOTDIR = " + quartusRootDir);
        return false;
    }
    
    /**
     * Compares two version strings part by part.
     *
     * @return -1, 0 or 1 as str1 is older than, equal to or newer than str2
     */
    public static Integer versionCompare(String str1, String str2){
        // Splits at every non-digit, so "14.1.0" becomes [14, 1, 0]; the loop then skips equal
        // leading parts.
        String[] vals1 = str1.trim().split("\\D");
        String[] vals2 = str2.trim().split("\\D");

        int i = 0;
        while(i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
        {
            i++;
        }

        // If one list runs out first, the longer one counts as newer, e.g. "14.1.1" vs "14.1"
        // gives 1.
        if (i < vals1.length && i < vals2.length) {
            try {

                // The first differing part decides, e.g. "14.1" vs "15.0" stops at i=0 and returns
                // -1; an empty part from adjacent separators throws here and yields 0.
                int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
                return Integer.signum(diff);
            } catch (NumberFormatException ex) {
                QUARTUS.myLogger.severe(ex.toString());
                return 0;
            }

        }
        else return Integer.signum(vals1.length - vals2.length);

    }
}
