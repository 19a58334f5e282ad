package com.quabelia.bts;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ChoiceDialog;

/**
 * Chooses the board to work with among those ClientApp.getMatchedBoardInfoArray keeps.
 */
public class JtagSelector {

    public JtagSelector(ClientApp cApp) {
        clientApp = cApp;
    }

    /**
     * Returns the JTAG cable name of the only matching board, or of the board the user picks when
     * there are several; "" when there is none or the user cancels.
     */
    public String getMainJtagCableName() {
        List<String> cableNames = new ArrayList<>();
        for (BoardInfo boardInfo : clientApp.getMatchedBoardInfoArray()) {
            cableNames.add(boardInfo.getJtagCableName());
        }
        if (cableNames.size() <= 1) {
            return cableNames.isEmpty() ? "" : cableNames.get(0);
        }
        String cableName = MsgBox.onFxThread(() -> {
            ChoiceDialog<String> dialog = new ChoiceDialog<>(cableNames.get(0), cableNames);
            dialog.setTitle("JTAG Cable");
            dialog.setHeaderText("More than one board is connected.");
            dialog.setContentText("Board:");
            return dialog.showAndWait().orElse("");
        });
        return null == cableName ? "" : cableName;
    }

    private final ClientApp clientApp;
}
