package com.quabelia.bts;

/**
 * ProgrammerCallback
 * 
 * <p> "ProgrammerCallback" is a callback Interface </p>
 */
public interface ProgrammerCallback {
    
    /**
     * A callback to close connections before programming
     */
    void closeConnections();
    
}
