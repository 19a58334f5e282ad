/*
 * The owner sets pma, channelNumber and xcvrType, then calls adjustComponents before updateView,
 * because updateView reads the checkbox and spinner lists that adjustComponents builds. The fields
 * list chosen per transceiver type drives the grid columns, the spinner ranges and the flat
 * spinner index used by updateView and Apply. Setting maps each column to one PmaData member in
 * both directions, so loading and storing go through the same switch. Dragging the title label
 * moves the pma window.
 */
package com.quabelia.bts;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

/**
 * Controller of PMAView.fxml, shown in the PMA stage. adjustComponents builds one row per channel:
 * a loopback box and a spinner for each setting the transceiver type has. Any edit enables Apply;
 * Apply stores the rows into pma.pmaData and writes them to the hardware.
 */
public class PMAView {
    /**
     * Its pmaData is indexed by channel and must hold at least channelNumber entries, since
     * updateView and Apply index it directly.
     */
    public PMA pma;
    /**
     * Changing this after the rows are built needs another adjustComponents call, or the loops
     * index past the built lists.
     */
    public int channelNumber;
    public XCVR.XCVR_TYPE xcvrType;

    @FXML public Button btnApply;
    @FXML private Button btnClose;
    @FXML private GridPane gridPma;
    @FXML private Label labelTitle;

    /**
     * Replaced on each adjustComponents; it is empty for types with no case, leaving only the
     * channel and loopback columns.
     */
    private List<Field> fields = new ArrayList<>();
    private final List<CheckBox> loopbackBoxes = new ArrayList<>();
    /** Spinner of channel ch and field f at index ch * fields.size() + f. */
    private final List<Spinner<Integer>> spinners = new ArrayList<>();
    /**
     * Pointer position inside the scene at press. On drag it is subtracted from the screen
     * position, so pressing at scene x 40 and dragging to screen x 300 puts the window at x 260.
     */
    private double xOffset;
    private double yOffset;

    /** PmaData members shown in the view. */
    private enum Setting {
        VOD("VOD"), PRE_TAP1("Pre-Tap1"), PRE_TAP2("Pre-Tap2"), PRE_TAP3("Pre-Tap3"),
        POST_TAP1("Post-Tap1"), POST_TAP2("Post-Tap2"), POST_TAP3("Post-Tap3"), POST_TAP4("Post-Tap4"),
        EQ("EQ"), AC("AC"), DC("DC"), VGA("VGA");

        final String title;

        Setting(String title) {
            this.title = title;
        }

        /**
         * The default branch serves VGA, so a new constant without its own case would read and
         * write vga.
         */
        int get(PMA.PmaData d) {
            switch (this) {
                case VOD: return d.vod;
                case PRE_TAP1: return d.preTap1;
                case PRE_TAP2: return d.preTap2;
                case PRE_TAP3: return d.preTap3;
                case POST_TAP1: return d.postTap1;
                case POST_TAP2: return d.postTap2;
                case POST_TAP3: return d.postTap3;
                case POST_TAP4: return d.postTap4;
                case EQ: return d.eq;
                case AC: return d.ac;
                case DC: return d.dc;
                default: return d.vga;
            }
        }

        void set(PMA.PmaData d, int v) {
            switch (this) {
                case VOD: d.vod = v; break;
                case PRE_TAP1: d.preTap1 = v; break;
                case PRE_TAP2: d.preTap2 = v; break;
                case PRE_TAP3: d.preTap3 = v; break;
                case POST_TAP1: d.postTap1 = v; break;
                case POST_TAP2: d.postTap2 = v; break;
                case POST_TAP3: d.postTap3 = v; break;
                case POST_TAP4: d.postTap4 = v; break;
                case EQ: d.eq = v; break;
                case AC: d.ac = v; break;
                case DC: d.dc = v; break;
                default: d.vga = v;
            }
        }
    }

    /** A setting and the range its register field holds. */
    private record Field(Setting setting, int min, int max) {}

    /**
     * Builds the rows for channelNumber and xcvrType. The settings and ranges follow the register
     * fields PMA reads and writes for each type; E-tile taps keep the raw register value, so their
     * range covers both signed and raw values.
     */
    public void adjustComponents() {
        switch (xcvrType) {
            case L_TILE:
                fields = List.of(new Field(Setting.VOD, 0, 31), new Field(Setting.PRE_TAP1, -31, 31),
                        new Field(Setting.PRE_TAP2, -7, 7), new Field(Setting.POST_TAP1, -31, 31),
                        new Field(Setting.POST_TAP2, -15, 15), new Field(Setting.EQ, 0, 31),
                        new Field(Setting.DC, 0, 4), new Field(Setting.VGA, 0, 7));
                break;
            case H_TILE:
                fields = List.of(new Field(Setting.VOD, 0, 31), new Field(Setting.PRE_TAP1, -31, 31),
                        new Field(Setting.POST_TAP1, -31, 31), new Field(Setting.EQ, 0, 47),
                        new Field(Setting.AC, 0, 15), new Field(Setting.VGA, 0, 31));
                break;
            case E_TILE_NRZ:
            case E_TILE_PAM4:
                fields = List.of(new Field(Setting.VOD, 0, 31), new Field(Setting.PRE_TAP1, -128, 255),
                        new Field(Setting.PRE_TAP2, -128, 255), new Field(Setting.PRE_TAP3, -128, 255),
                        new Field(Setting.POST_TAP1, -128, 255), new Field(Setting.EQ, 0, 3));
                break;
            case F_TILE_NRZ:
            case F_TILE_PAM4_FGT:
                // F-tile fields are unsigned, so the ranges start at 0.
                fields = List.of(new Field(Setting.VOD, 0, 63), new Field(Setting.PRE_TAP1, 0, 31),
                        new Field(Setting.PRE_TAP2, 0, 7), new Field(Setting.POST_TAP1, 0, 31));
                break;
            case F_TILE_PAM4_FHT:
                fields = List.of(new Field(Setting.VOD, 0, 127), new Field(Setting.PRE_TAP1, 0, 63),
                        new Field(Setting.PRE_TAP2, 0, 63), new Field(Setting.PRE_TAP3, 0, 63),
                        new Field(Setting.POST_TAP1, 0, 63), new Field(Setting.POST_TAP2, 0, 63),
                        new Field(Setting.POST_TAP3, 0, 63), new Field(Setting.POST_TAP4, 0, 63));
                break;
            default:
                fields = List.of();
        }

        // All three are cleared together so the index ch * fields.size() + f stays in step with
        // the new grid; leftover spinners would shift every index.
        gridPma.getChildren().clear();
        loopbackBoxes.clear();
        spinners.clear();
        gridPma.addRow(0, new Label("Channel"), new Label("Loopback"));
        for (int f = 0; f < fields.size(); f++) {
            // Columns 0 and 1 hold the channel name and loopback box, so field f goes in column f
            // + 2.
            gridPma.add(new Label(fields.get(f).setting().title), f + 2, 0);
        }
        for (int ch = 0; ch < channelNumber; ch++) {
            CheckBox loopback = new CheckBox();
            // Fires on any change, including the values updateView sets.
            loopback.selectedProperty().addListener((obs, o, n) -> btnApply.setDisable(false));
            loopbackBoxes.add(loopback);
            gridPma.addRow(ch + 1, new Label(String.format("CH%d", ch)), loopback);
            for (int f = 0; f < fields.size(); f++) {
                // Starts at 0, which every range above contains; updateView later loads the stored
                // values.
                Spinner<Integer> spinner = new Spinner<>(fields.get(f).min(), fields.get(f).max(), 0);
                spinner.setEditable(true);
                spinner.setPrefWidth(80);
                spinner.valueProperty().addListener((obs, o, n) -> btnApply.setDisable(false));
                // Typed text changes the value only on commit, so this listener enables Apply as
                // soon as the user types.
                spinner.getEditor().textProperty().addListener((obs, o, n) -> btnApply.setDisable(false));
                spinners.add(spinner);
                gridPma.add(spinner, f + 2, ch + 1);
            }
        }
        // Disabled after a rebuild until something is edited.
        btnApply.setDisable(true);
    }

    /**
     * Shows pma.pmaData of every channel.
     */
    public void updateView() {
        for (int ch = 0; ch < channelNumber; ch++) {
            PMA.PmaData data = pma.pmaData[ch];
            loopbackBoxes.get(ch).setSelected(data.loopback);
            for (int f = 0; f < fields.size(); f++) {
                // The integer value factory clamps to the field range, so a stored 40 in an L-tile
                // VOD column shows as 31.
                spinners.get(ch * fields.size() + f).getValueFactory().setValue(fields.get(f).setting().get(data));
            }
        }
    }

    @FXML
    private void btnApplyOnAction(ActionEvent event) {
        for (int ch = 0; ch < channelNumber; ch++) {
            PMA.PmaData data = pma.pmaData[ch];
            data.loopback = loopbackBoxes.get(ch).isSelected();
            for (int f = 0; f < fields.size(); f++) {
                Spinner<Integer> spinner = spinners.get(ch * fields.size() + f);
                // Typed text counts only once committed; text that is no number is dropped.
                try {
                    spinner.commitValue();
                } catch (NumberFormatException ex) {
                    // Cancelling resets the editor text, so getValue keeps the last committed
                    // number.
                    spinner.cancelEdit();
                }
                // Settings outside this type's fields keep their previous values in pmaData.
                fields.get(f).setting().set(data, spinner.getValue());
            }
        }
        // Written once after every channel is stored, so the hardware gets the complete set of
        // rows; Apply stays disabled until the next edit.
        pma.writePmaReg();
        btnApply.setDisable(true);
    }

    @FXML
    private void btnCloseOnAction(ActionEvent event) {
        // Only hides; the built rows and the pma data stay for the next time the window is shown.
        pma.hide();
    }

    @FXML
    private void labelTitleOnMousePressed(MouseEvent event) {
        xOffset = event.getSceneX();
        yOffset = event.getSceneY();
    }

    @FXML
    private void labelTitleOnMouseDragged(MouseEvent event) {
        pma.setX(event.getScreenX() - xOffset);
        pma.setY(event.getScreenY() - yOffset);
    }
}
