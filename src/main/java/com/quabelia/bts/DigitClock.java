package com.quabelia.bts;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

/**
 * Elapsed-time display showing "HH:MM:SS". Used on the FX thread only.
 */
public class DigitClock extends Label {

    public DigitClock() {
        super("00:00:00");
        setFont(Font.font("Monospaced", 28));
    }

    /**
     * @param digits text to show, "HH:MM:SS"
     */
    public void refreshDigits(String digits) {
        setText(digits);
    }
}
