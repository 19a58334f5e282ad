/*
 * Loads FPGA or CPLD images onto the board's devices through a Programmer built from a cable index
 * and a device index. getBoardIndexInfo copies the cable index and the FPGA and MAX device index
 * lists from the BTS's ClientApp, and it must run before either programming method or getMessage,
 * because those lists start null. Each programming method builds an image path from the chip
 * version and the image type, and asks the user for a file when the type names no image. It then
 * programs device devIdx of the matching list and returns the Programmer's result; getMessage
 * reads a text report from the first FPGA.
 */
package com.quabelia.bts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

/**
 * Class of Programmer application.
 *
 */
public class ProgrammerApp {

    /**
     * Keeps the BTS's ClientApp for later index queries, and keeps the callback so it can be
     * handed to each interactive Programmer.
     */
    public ProgrammerApp(BTS bts, ProgrammerCallback pcb) {
        clientApp = bts.clientApp;
        callback = pcb;
    }

    public void getBoardIndexInfo() {
        cableIndex = clientApp.getCableIndex();
        fpgaIndexList = clientApp.getFpgaIndexList();
        maxIndexList = clientApp.getMaxIndexList();
    }

    /**
     * Returns true only when the Programmer reports success. The image type's progressTime,
     * autoMode and the callback all go to the Programmer. A CPLD image targets maxIndexList and
     * every other type targets fpgaIndexList, in both cases at position devIdx.
     */
    public boolean startProgramming(Constants.ImageType imageType, boolean autoMode) {
        int time = imageType.progressTime;
        String chipFolder = BTS.chipVersion;
        // Default path under the chip folder, e.g. chip folder A and image name b.sof give
        // image/A/b.sof; it is replaced below when the image name is empty.
        fileName = String.format("image/%s/%s", chipFolder, imageType.imageName);
        if(imageType.imageName.isEmpty()) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select New Programming File");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All files", "*.*"),
                    new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
                    new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof"));
            fileChooser.setInitialDirectory(new File(String.format("image/%s", chipFolder)));
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                fileName = file.getAbsolutePath();
            } else {
                // A cancelled dialog leaves fileName empty, so the method returns false at the end
                // without showing a warning.
                fileName = "";
            }
        }
        if(!fileName.isEmpty()) {
            if(imageType==Constants.ImageType.CPLD) {
                if (!maxIndexList.isEmpty()) {
                    Programmer  programmer = new Programmer(cableIndex, maxIndexList.get(devIdx), fileName, callback, time, autoMode);
                    return programmer.getProgramResult();
                }
            }
            else {
                if (!fpgaIndexList.isEmpty()) {
                    Programmer programmer = new Programmer(cableIndex, fpgaIndexList.get(devIdx), fileName, callback, time, autoMode);
                    return programmer.getProgramResult();
                }
            }
            // Reached only when the device list for this image type is empty.
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is " +
                    "closed. Close this GUI and check the board connection.");
            return false;
        }
        return false;
    }

    /**
     * Follows the same flow as startProgramming, but the Programmer gets no callback, progress
     * time or auto mode. CPLD images are taken straight from image/ rather than from the chip
     * folder.
     */
    public boolean startBackstageProgramming(Constants.ImageType imageType) {
        String chipFolder = BTS.chipVersion;
        if (imageType.equals(Constants.ImageType.CPLD))
            fileName = String.format("image/%s", imageType.imageName);
        else
            fileName = String.format("image/%s/%s", chipFolder, imageType.imageName);
        if(imageType.imageName.isEmpty()) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select New Programming File");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All files", "*.*"),
                    new FileChooser.ExtensionFilter("SRAM object file", "*.sof"),
                    new FileChooser.ExtensionFilter("Programmer Object Files", "*.pof"));
            fileChooser.setInitialDirectory(new File(String.format("image/%s", chipFolder)));
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                fileName = file.getAbsolutePath();
            } else {
                fileName = "";
            }
        }
        if(!fileName.isEmpty()) {
            if(imageType==Constants.ImageType.CPLD) {
                if (!maxIndexList.isEmpty()) {
                    Programmer  programmer = new Programmer(cableIndex, maxIndexList.get(devIdx), fileName);
                    return programmer.getProgramResult();
                }
            }
            else {
                if (!fpgaIndexList.isEmpty()) {
                    Programmer programmer = new Programmer(cableIndex, fpgaIndexList.get(devIdx), fileName);
                    return programmer.getProgramResult();
                }
            }
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is " +
                    "closed. Close this GUI and check the board connection.");
            return false;
        }
        return false;
    }

    /**
     * Returns the CommandShell report for the first FPGA on the cable. When there is no FPGA, or
     * when the read throws IOException (which is logged and then falls through), it shows the
     * warning and returns null; an InterruptedException is logged and also gives null.
     */
    public String getMessage() {
        try {
            CommandShell cmdShell = new CommandShell();
            if(0 != fpgaIndexList.size()) {
                try {
                    return cmdShell.getBupPrint(cableIndex,fpgaIndexList.get(0));
                } catch (IOException ex) {
                    Logger.getLogger(ProgrammerApp.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            MsgBox.warnDialog("Warning", "Failed to get this device. Please make sure system console is " +
                    "closed. Close this GUI and check the board connection.");
            return null;
        } catch (InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
            return null;
        }
    }

    public ClientApp clientApp;
    private final ProgrammerCallback callback;
    /**
     * Last resolved image path; empty means no file was chosen or none could be built.
     */
    private String fileName = "";
    int cableIndex;
    /**
     * Position in the device index list that both programming methods target.
     */
    int devIdx = 0;
    ArrayList<Integer> fpgaIndexList;
    ArrayList<Integer> maxIndexList;
}
