/*
 * Counts elapsed time in fixed steps with a Swing Timer: each tick adds the period to the counter
 * and calls the callback on the Swing event thread.
 */
package com.quabelia.bts;

import javax.swing.Timer;

/**
 * StopWatch
 */
public class StopWatch {

    public StopWatch(int ms, TimerCallback callBack) {
        timer = new Timer(ms, evt -> {
            milliSeconds += ms;
            callBack.ring();
        });
    }

    public void start() {
        // The counter restarts from zero only here; stop keeps it.
        milliSeconds = 0;
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    public Integer getMs() {
        return milliSeconds;
    }

    public interface TimerCallback { 
        void ring();
    }


    // Instance Variables
    private Integer milliSeconds = 0;
    private final Timer timer;
}
