package com.quabelia.bts;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A Singleton type of Logger
 */
public class MyLogger {

    private static final Logger log = Logger.getLogger(MyLogger.class.getName());
    private static FileHandler fileHandler;
    
    /**
     * getInstance
     * 
     * @param xmlFormat True is XML format; otherwise simple text format
     * @return the shared logger
     */
    public static Logger getInstance(boolean xmlFormat) {
        // The handler is attached once per process. The format of the first successful call
        // decides the file, and later arguments are ignored. If creation failed, fileHandler stays
        // null and the next call tries again.
        if(null == fileHandler) {
            addFileHandler(log, xmlFormat);
        }
        
        return log;
    }

    /**
     * Add File Handler to logger
     * 
     * @param log The logger to be attached
     * @param xmlFormat True is XML format; otherwise simple text format
     */
    private static void addFileHandler(Logger log, boolean xmlFormat) {
        try {
            if (xmlFormat) {
                // XML handler uses its default formatter
                fileHandler = new FileHandler("bts_log.xml");
            } else {
                fileHandler = new FileHandler("bts_log.txt");
                fileHandler.setFormatter(new SimpleFormatter());
            }
           
        } catch (IOException | SecurityException ex) {
            // A creation failure is reported through this same logger, which has no file handler
            // at that point.
            log.severe(ex.getMessage());
        }
        
        // add the handler to logger
        if (null != fileHandler) {
            log.addHandler(fileHandler);
        }
    }

}
