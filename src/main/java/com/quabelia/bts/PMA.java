/*
 * Shows a JavaFX window for viewing and changing per-channel transceiver PMA settings: VOD, pre-
 * and post-taps, EQ, AC, DC, VGA and serial loopback. It keeps them in one PmaData record per
 * channel. refresh reads every channel's registers into pmaData and then has the PMAView
 * controller redraw. The view edits pmaData and writePmaReg pushes it back, while setBestPma takes
 * values from xcvr.bestPmaList and writes them straight away. Each xcvrType (L, H, E and F tiles)
 * has its own register map, access path and bit layout, so the reads, the writes and the PmaData
 * encoders and decoders all switch on the type. PmaData pairs each field's encoder (RegRecover)
 * with a decoder (RegSave) that converts between raw register bits and signed or indexed values.
 */
package com.quabelia.bts;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Extends Stage so each instance is its own window; all hardware access goes through the XCVR
 * passed to the constructor, whose service arrays are indexed by channel position.
 */
public class PMA extends Stage {

    /**
     * Copies the channel count, channel map and tile type from xcvr once, so these stay fixed for
     * this window even if xcvr changes later.
     */
    public PMA(XCVR xcvr) {
        this.xcvr = xcvr;
        this.channelNumber = xcvr.channelNumber;
        this.channelMap = xcvr.channelMap;
        this.xcvrType = xcvr.xcvrType;
        
        // One record per channel position i, which is not the channelMap value; every field starts
        // at zero and loopback at false until a read fills it.
        this.pmaData = new PmaData[this.channelNumber];
        for (int i = 0; i < this.pmaData.length; i++) {
            this.pmaData[i] = new PmaData();
        }

        // The FXML is resolved relative to this class's package. The controller's back-reference
        // and counts are set before adjustComponents so that it can lay itself out for this tile
        // type and channel count.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("PMAView.fxml"));
        try {
            this.root = loader.load();
            this.pmaView = loader.getController();
            this.pmaView.pma = this;
            this.pmaView.channelNumber = this.channelNumber;
            this.pmaView.xcvrType = this.xcvrType;
            this.pmaView.adjustComponents();
            Scene scene = new Scene(this.root);
            this.setResizable(false);
            this.setTitle("PMA Setting");
            this.setScene(scene);
            this.getIcons().add(new Image(this.getClass().getResourceAsStream("res/bts-w.png")));
            // JavaFX only allows initStyle before a stage is first shown, which holds here because
            // the constructor runs before any show.
            this.initStyle(StageStyle.UNDECORATED);
        } catch (IOException ex) {
            // If loading fails, the error is only logged: the stage gets no scene and pmaView
            // stays null.
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Reads the hardware first so that updateView draws current values; Apply starts disabled
     * because nothing has been edited yet, and only then is the window shown.
     */
    public void refresh() {
        readPmaReg();
        this.pmaView.updateView();
        this.pmaView.btnApply.setDisable(true);
        show();
    }

    /**
     * Read-modify-write of register 0x46C on each channel that clears bit 3 and keeps the other
     * bits, e.g. 0x0F becomes 0x07. A failed channel is logged and the loop moves on to the next.
     */
    private void setFourStage() {
        for (int c = 0; c < this.channelNumber; c++) {
            try {
                int stageMode = this.xcvr.getReconfigServiceArray().get(c).slaveRead8(0x46C);
                this.xcvr.getReconfigServiceArray().get(c).slaveWrite8(0x46C, stageMode & ~(1 << 3));
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            } 
        }
    }
    
    /**
     * Fills pmaData from the default-PMA services rather than the live reconfig ones, at offsets
     * 0x4 to 0x2C. Every channel goes through the same path whatever the tile type, but the
     * RegSave decoders still decode by xcvrType. Loopback is reset to false.
     */
    public void readDefaultPmaReg() {
        for (int i = 0; i < this.channelNumber; i++) {
            try {
                this.vodReg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x4);
                this.preTap1Reg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x8);
                this.preTap2Reg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0xC);
                this.postTap1Reg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x10);
                this.postTap2Reg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x14);
                this.eqReg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x20);
                this.dcReg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x24);
                // The byte at 0x28 becomes bits 8-15 of the DC value; dcRegSave then looks only at
                // the low 12 bits.
                this.dcReg |= this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x28) << 8;
                this.vgaReg = this.xcvr.getDefaultPmaServiceArray().get(i).slaveRead8(0x2C);
                this.pmaData[i].loopback = false;
                this.pmaData[i].vodRegSave(this.vodReg);
                this.pmaData[i].preTap1RegSave(this.preTap1Reg);
                this.pmaData[i].preTap2RegSave(this.preTap2Reg);
                this.pmaData[i].postTap1RegSave(this.postTap1Reg);
                this.pmaData[i].postTap2RegSave(this.postTap2Reg);
                this.pmaData[i].eqRegSave(this.eqReg);
                this.pmaData[i].dcRegSave(this.dcReg);
                this.pmaData[i].vgaRegSave(this.vgaReg);
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * Reads every channel's live settings into pmaData, using one branch per tile type. The raw
     * values pass through the *Reg fields and are overwritten on each pass. In the L-, H- and
     * F-tile branches every register read comes before the first store into pmaData, so an
     * IOException leaves that channel's earlier values in place; it is logged and the next channel
     * is read.
     */
    private void readPmaReg() {
        for (int i = 0; i < this.channelNumber; i++) {
            try {
                switch (this.xcvrType) {
                    case L_TILE:
                        this.vodReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VOD_BASE);
                        this.preTap1Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP1_BASE);
                        this.preTap2Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP2_BASE);
                        this.postTap1Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP1_BASE);
                        this.postTap2Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP2_BASE);
                        this.eqReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(EQ_BASE);
                        // For L tiles the 12-bit DC code is split: DC_BASE gives bits 0-7 and the
                        // low bits of the HT_EQ_BASE2 byte give bits 8-11. For example, 0xC0 and
                        // 0x0F combine to 0xFC0, which is DC index 2.
                        this.dcReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(DC_BASE);
                        this.dcReg |= this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE2) << 8;
                        this.vgaReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VGA_BASE);
                        // Any nonzero word at offset 0x0 counts as loopback on; writePmaReg writes
                        // the setting at offset 0x4.
                        this.pmaData[i].loopback = this.xcvr.getLoopbackContServiceArray().get(i).slaveRead32(0x0) != 0;
                        this.pmaData[i].vodRegSave(this.vodReg);
                        this.pmaData[i].preTap1RegSave(this.preTap1Reg);
                        this.pmaData[i].preTap2RegSave(this.preTap2Reg);
                        this.pmaData[i].postTap1RegSave(this.postTap1Reg);
                        this.pmaData[i].postTap2RegSave(this.postTap2Reg);
                        this.pmaData[i].eqRegSave(this.eqReg);
                        this.pmaData[i].dcRegSave(this.dcReg);
                        this.pmaData[i].vgaRegSave(this.vgaReg);
                        break;
                    case H_TILE:
                        this.vodReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VOD_BASE);
                        this.preTap1Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP1_BASE);
                        this.postTap1Reg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP1_BASE);
                        // In auto mode, EQ, AC and VGA come from the adaptation readback. Those
                        // values are already decoded, so the code below stores them directly and does
                        // not pass them through the RegSave decoders.
                        if (DFE_AUTO_MODE) {
                            this.eqReg = getAdapValue(i, PMARegName.EQ);
                            this.acReg = getAdapValue(i, PMARegName.AC);
                            this.vgaReg = getAdapValue(i, PMARegName.VGA);
                        } else {
                            // Bit 7 of HT_EQ_BASE1 lands in bit 15 of eqReg, where eqRegSave picks
                            // it up as EQ bit 5 next to bits 0-4 from HT_EQ_BASE2.
                            this.eqReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE1) << 8;
                            this.eqReg |= this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE2);
                            this.acReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_AC_BASE);
                            // Bit 0 of HT_VGA_BASE1 becomes bit 8, and vgaRegSave reads it as VGA
                            // bit 4 above the low nibble of HT_VGA_BASE2.
                            this.vgaReg = this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_VGA_BASE1) << 8;
                            this.vgaReg |= this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_VGA_BASE2);
                        }
                        this.pmaData[i].loopback = this.xcvr.getLoopbackContServiceArray().get(i).slaveRead32(0x0) != 0;
                        this.pmaData[i].vodRegSave(this.vodReg);
                        this.pmaData[i].preTap1RegSave(this.preTap1Reg);
                        this.pmaData[i].postTap1RegSave(this.postTap1Reg);
                        if (DFE_AUTO_MODE) {
                            this.pmaData[i].eq = this.eqReg;
                            this.pmaData[i].ac = this.acReg;
                            this.pmaData[i].vga = this.vgaReg;
                        } else {
                            this.pmaData[i].eqRegSave(this.eqReg);
                            this.pmaData[i].acRegSave(this.acReg);
                            this.pmaData[i].vgaRegSave(this.vgaReg);
                        }
                        break;
                    case E_TILE_NRZ:
                        // E-tile fields are read through xcvr request helpers. Each read's data is
                        // the matching write data in writePmaReg plus 0x100, with the same top hex
                        // digit per field. Loopback is not read here, so pmaData[i].loopback keeps
                        // whatever it held before.
                        this.vodReg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x4100);
                        this.preTap1Reg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x0100);
                        this.preTap2Reg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0xC100);
                        this.preTap3Reg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x3100);
                        this.postTap1Reg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x8100);
                        this.eqReg = this.xcvr.etileRequestNrzRet(this.xcvr.getReconfigServiceArray().get(i), 0x126, 0xB00);
                        this.pmaData[i].vodRegSave(this.vodReg);
                        this.pmaData[i].preTap1RegSave(this.preTap1Reg);
                        this.pmaData[i].preTap2RegSave(this.preTap2Reg);
                        this.pmaData[i].preTap3RegSave(this.preTap3Reg);
                        this.pmaData[i].postTap1RegSave(this.postTap1Reg);
                        this.pmaData[i].eqRegSave(this.eqReg);
                        break;
                    case E_TILE_PAM4:
                        // The PAM4 helpers address a channel by its entry in xcvr.addrArray, not
                        // by a reconfig service.
                        int ch_addr = this.xcvr.addrArray.get(i);
                        this.vodReg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x15, 0x4100);
                        this.preTap1Reg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x15, 0x0100);
                        this.preTap2Reg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x15, 0xC100);
                        this.preTap3Reg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x15, 0x3100);
                        this.postTap1Reg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x15, 0x8100);
                        this.eqReg = this.xcvr.etileRequestPam4Ret(ch_addr, 0x126, 0xB00);
                        this.pmaData[i].vodRegSave(this.vodReg);
                        this.pmaData[i].preTap1RegSave(this.preTap1Reg);
                        this.pmaData[i].preTap2RegSave(this.preTap2Reg);
                        this.pmaData[i].preTap3RegSave(this.preTap3Reg);
                        this.pmaData[i].postTap1RegSave(this.postTap1Reg);
                        this.pmaData[i].eqRegSave(this.eqReg);
                        break;
                    case F_TILE_NRZ:
                    case F_TILE_PAM4_FGT:
                        int loopback = 0;
                        int txEqReg = 0;
                        // F-tile channels are reached in groups of four through the service of the
                        // group's first position, 4*(i/4), with 0x8000 bytes per lane of
                        // channelMap[i] % 4. For example, i=5 with channelMap[5]=6 uses service 4
                        // and offset 0x10000, so TX_EQ_REG resolves to 0x57830.
                        int offset = (this.channelMap[i] % 4) * 0x8000;
                        loopback = this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveRead32(
                                LOOPBACK_BASE_FGT + offset);
                        txEqReg = this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveRead32(
                                TX_EQ_REG + offset);
                        QUARTUS.myLogger.fine(String.format("TxEqReg = 0x%x", txEqReg));
                        // FGT layout of the TX EQ word: postTap1 in bits 0-4, preTap1 in 5-9, vod
                        // in 10-15 and preTap2 in 16-18; loopback is bit 1 of its register. These
                        // fields are stored unsigned and skip the RegSave decoders.
                        this.pmaData[i].loopback = (loopback & 0x02) == 0x02;
                        this.pmaData[i].vod = (txEqReg >> 10) & 0x3F;
                        this.pmaData[i].preTap1 = (txEqReg >> 5) & 0x1F;
                        this.pmaData[i].preTap2 = (txEqReg >> 16) & 0x7;
                        this.pmaData[i].postTap1 = txEqReg & 0x1F;
                        break;
                    case F_TILE_PAM4_FHT:
                        int offset_fht = (this.channelMap[i] % 4) * 0x8000;
                        int loopback_fht = this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveRead32(
                                LOOPBACK_BASE_FHT + offset_fht);
                        int txEqReg1 = this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveRead32(
                                TX_EQ_REG1 + offset_fht);
                        int txEqReg2 = this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveRead32(
                                TX_EQ_REG2 + offset_fht);
                        // FHT layout: loopback is bit 14. Word 1 holds preTap2 in bits 2-7,
                        // preTap1 in 8-13, vod in 14-20 and postTap1 in 21-26. Word 2 holds
                        // postTap2 in 0-5, postTap3 in 6-11, postTap4 in 12-17 and preTap3 in
                        // 18-23.
                        this.pmaData[i].loopback = (loopback_fht & 0x4000) == 0x4000;
                        this.pmaData[i].vod = (txEqReg1 >> 14) & 0x7F;
                        this.pmaData[i].preTap1 = (txEqReg1 >> 8) & 0x3F;
                        this.pmaData[i].preTap2 = (txEqReg1 >> 2) & 0x3F;
                        this.pmaData[i].postTap1 = (txEqReg1 >> 21) & 0x3F;
                        this.pmaData[i].postTap2 = txEqReg2 & 0x3F;
                        this.pmaData[i].postTap3 = (txEqReg2 >> 6) & 0x3F;
                        this.pmaData[i].postTap4 = (txEqReg2 >> 12) & 0x3F;
                        this.pmaData[i].preTap3 = (txEqReg2 >> 18) & 0x3F;
                        break;
                }
            } catch (IOException ex) {
                QUARTUS.myLogger.severe(ex.toString());
            }
        }
    }

    /**
     * Copies xcvr.bestPmaList[i] into pmaData and writes only the TX fields at once, with no
     * loopback or EQ write. The column order depends on the tile: E tiles use vod, preTap1,
     * preTap2, preTap3, postTap1; FGT/NRZ uses vod, preTap1, preTap2, postTap1; FHT uses eight
     * columns ending in postTap2-4 and preTap3. L and H tiles match no case, so nothing happens
     * for them.
     */
    public void setBestPma() {
        for (int i = 0; i < this.channelNumber; i++) {
            switch (this.xcvrType) {
                case E_TILE_NRZ:
                    this.pmaData[i].vod = this.xcvr.bestPmaList[i][0];
                    this.pmaData[i].preTap1 = this.xcvr.bestPmaList[i][1];
                    this.pmaData[i].preTap2 = this.xcvr.bestPmaList[i][2];
                    this.pmaData[i].preTap3 = this.xcvr.bestPmaList[i][3];
                    this.pmaData[i].postTap1 = this.xcvr.bestPmaList[i][4];
                    // The RegRecover calls turn negative E-tile values into two's-complement
                    // bytes, e.g. -3 becomes 0xFD, which is ORed below the field's top digit.
                    this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x4000 | this.pmaData[i].vodRegRecover());
                    this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x0000 | this.pmaData[i].preTap1RegRecover());
                    this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0xC000 | this.pmaData[i].preTap2RegRecover());
                    this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x3000 | this.pmaData[i].preTap3RegRecover());
                    this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x8000 | this.pmaData[i].postTap1RegRecover());
                    break;
                case E_TILE_PAM4:
                    this.pmaData[i].vod = this.xcvr.bestPmaList[i][0];
                    this.pmaData[i].preTap1 = this.xcvr.bestPmaList[i][1];
                    this.pmaData[i].preTap2 = this.xcvr.bestPmaList[i][2];
                    this.pmaData[i].preTap3 = this.xcvr.bestPmaList[i][3];
                    this.pmaData[i].postTap1 = this.xcvr.bestPmaList[i][4];
                    int ch_addr = this.xcvr.addrArray.get(i);
                    this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x4000 | this.pmaData[i].vodRegRecover());
                    this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x0000 | this.pmaData[i].preTap1RegRecover());
                    this.xcvr.etileRequestPam4(ch_addr, 0x15, 0xC000 | this.pmaData[i].preTap2RegRecover());
                    this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x3000 | this.pmaData[i].preTap3RegRecover());
                    this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x8000 | this.pmaData[i].postTap1RegRecover());
                    break;
                case F_TILE_NRZ:
                case F_TILE_PAM4_FGT:
                    this.pmaData[i].vod = this.xcvr.bestPmaList[i][0];
                    this.pmaData[i].preTap1 = this.xcvr.bestPmaList[i][1];
                    this.pmaData[i].preTap2 = this.xcvr.bestPmaList[i][2];
                    this.pmaData[i].postTap1 = this.xcvr.bestPmaList[i][3];
                    // This is the same bit layout readPmaReg decodes. The masks cut each value to
                    // its field width, so preTap2 = 9 is written as 1.
                    int txEqReg = ((0x3F & this.pmaData[i].vod) << 10) |
                            (0x1F & this.pmaData[i].postTap1) |
                            ((0x7 & this.pmaData[i].preTap2) << 16) |
                            ((0x1F & this.pmaData[i].preTap1) << 5);
                    try {
                        this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(
                                TX_EQ_REG + 0x8000 * (this.channelMap[i] % 4), txEqReg);
                    } catch (IOException ex) {
                        QUARTUS.myLogger.severe(ex.toString());
                    }
                    break;
                case F_TILE_PAM4_FHT: 
                    this.pmaData[i].vod = this.xcvr.bestPmaList[i][0];
                    this.pmaData[i].preTap1 = this.xcvr.bestPmaList[i][1];
                    this.pmaData[i].preTap2 = this.xcvr.bestPmaList[i][2];
                    this.pmaData[i].postTap1 = this.xcvr.bestPmaList[i][3];
                    this.pmaData[i].postTap2 = this.xcvr.bestPmaList[i][4];
                    this.pmaData[i].postTap3 = this.xcvr.bestPmaList[i][5];
                    this.pmaData[i].postTap4 = this.xcvr.bestPmaList[i][6];
                    this.pmaData[i].preTap3 = this.xcvr.bestPmaList[i][7];
                    int txEqReg1 = ((0x7F & this.pmaData[i].vod) << 14) |((0x3F & this.pmaData[i].preTap1) << 8) |((0x3F & this.pmaData[i].preTap2) << 2) |((0x3F & this.pmaData[i].postTap1) << 21);
                    int txEqReg2 =  (0x3F & this.pmaData[i].postTap2) | ((0x3F & this.pmaData[i].preTap3) << 18) | ((0x3F & this.pmaData[i].postTap3) << 6) | ((0x3F & this.pmaData[i].postTap4) << 12);
                    try {
                        this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(TX_EQ_REG1 + 0x8000 * (this.channelMap[i] % 4), txEqReg1);
                        this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(TX_EQ_REG2 + 0x8000 * (this.channelMap[i] % 4), txEqReg2);
                        // Both EQ words are written before word 1 is written a second time with
                        // bit 0 set; keep this order so that the bit-0 write comes after the new
                        // values are in place.
                        this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(TX_EQ_REG1 + 0x8000 * (this.channelMap[i] % 4), txEqReg1|0x01);
                    } catch (IOException ex) {
                        QUARTUS.myLogger.severe(ex.toString());
                    }
                    break;
            }
        }

    }

    /**
     * Pushes every channel's pmaData to the hardware. A single try surrounds the loop, so an
     * IOException or interrupt in the L-, H- or E-tile branches stops the remaining channels. The
     * F-tile register writes have their own try and continue with the next channel.
     */
    public void writePmaReg() {
        try {
            for (int i = 0; i < this.channelNumber; i++) {
                switch (this.xcvrType) {
                    case L_TILE:
                        // Loopback is written to offset 0x4 of the loopback service as 1 or 0,
                        // although readPmaReg reads it back from offset 0x0.
                        this.xcvr.getLoopbackContServiceArray().get(i).slaveWrite32(0x4, this.pmaData[i].loopback ? 0x1 : 0x0);
                        // The masks keep the bits outside each field from the channel's register as
                        // read just before the write and take the field from pmaData. For example,
                        // 0xFFFFFFE0 replaces only bits 0-4 of VOD.
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(VOD_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VOD_BASE) & 0xFFFFFFE0) | this.pmaData[i].vodRegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(PRE_TAP1_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP1_BASE) & 0xFFFFFFC0) | this.pmaData[i].preTap1RegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(PRE_TAP2_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP2_BASE) & 0xFFFFFFE0) | this.pmaData[i].preTap2RegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(POST_TAP1_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP1_BASE) & 0xFFFFFF80) | this.pmaData[i].postTap1RegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(POST_TAP2_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP2_BASE) & 0xFFFFFFC0) | this.pmaData[i].postTap2RegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(EQ_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(EQ_BASE) & 0xFFFFFFC1) | this.pmaData[i].eqRegRecover());
                        // Only the low byte of the DC code reaches DC_BASE, because the final &
                        // 0xFF drops the dcReg term. For dc = 2 (code 0xFC0), DC_BASE gets 0xC0.
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(DC_BASE, ((this.dcReg & 0xFFFFF000) | this.pmaData[i].dcRegRecover()) & 0xFF);
                        // The byte is shifted up so the 0xFFFFF000 mask keeps its top nibble, then
                        // code bits 8-11 replace the low nibble. For code 0xFC0 the byte keeps
                        // bits 4-7 and gets 0xF in bits 0-3.
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_EQ_BASE2, ((((this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE2) << 8) & 0xFFFFF000) | this.pmaData[i].dcRegRecover()) >> 8) & 0xFF);
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(VGA_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VGA_BASE) & 0xFFFFFFF1) | this.pmaData[i].vgaRegRecover());
                        break;
                    case H_TILE:
                        this.xcvr.getLoopbackContServiceArray().get(i).slaveWrite32(0x4, this.pmaData[i].loopback ? 0x1 : 0x0);
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(VOD_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(VOD_BASE) & 0xFFFFFFE0) | this.pmaData[i].vodRegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(PRE_TAP1_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(PRE_TAP1_BASE) & 0xFFFFFFC0) | this.pmaData[i].preTap1RegRecover());
                        this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(POST_TAP1_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(POST_TAP1_BASE) & 0xFFFFFF80) | this.pmaData[i].postTap1RegRecover());
                        // In auto mode EQ, AC and VGA come from adaptation and are not written, so
                        // edits to them in pmaData have no effect on the hardware.
                        if (!DFE_AUTO_MODE) {
                            // HT_AC_BASE and HT_VGA_BASE2 are both 0x468: AC fills bits 4-7 and
                            // VGA bits 0-3. Because each write re-reads the byte, the AC value
                            // survives the later VGA write.
                            this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_AC_BASE, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_AC_BASE) & 0xFFFFFF0F) | this.pmaData[i].acRegRecover());
                            // eqRegRecover puts EQ bit 5 in bit 15, so shifting by 8 places it on
                            // bit 7, the only bit this mask clears.
                            this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_EQ_BASE1, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE1) & 0xFFFFFF7F) | (this.pmaData[i].eqRegRecover() >> 8));
                            this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_EQ_BASE2, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_EQ_BASE2) & 0xFFFFFFE0) | this.pmaData[i].eqRegRecover());
                            // vgaRegRecover puts VGA bit 4 in bit 8, so shifting by 8 lands it on
                            // bit 0 of HT_VGA_BASE1.
                            this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_VGA_BASE1, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_VGA_BASE1) & 0xFFFFFFFE) | (this.pmaData[i].vgaRegRecover() >> 8));
                            this.xcvr.getReconfigServiceArray().get(i).slaveWrite8(HT_VGA_BASE2, (this.xcvr.getReconfigServiceArray().get(i).slaveRead8(HT_VGA_BASE2) & 0xFFFFFFF0) | this.pmaData[i].vgaRegRecover());
                        }
                        break;
                    case E_TILE_NRZ:
                        // NRZ sets loopback through a service and sends the EQ request (0x0A)
                        // every time. PAM4 below addresses the channel through addrArray instead.
                        this.xcvr.setSerialLoopback(this.xcvr.getReconfigServiceArray().get(i), this.pmaData[i].loopback);
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x4000 | this.pmaData[i].vodRegRecover());
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x0000 | this.pmaData[i].preTap1RegRecover());
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0xC000 | this.pmaData[i].preTap2RegRecover());
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x3000 | this.pmaData[i].preTap3RegRecover());
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x15, 0x8000 | this.pmaData[i].postTap1RegRecover());
                        this.xcvr.etileRequestNrz(this.xcvr.getReconfigServiceArray().get(i), 0x0A, this.pmaData[i].eqRegRecover());
                        break;
                    case E_TILE_PAM4:
                        int ch_addr = this.xcvr.addrArray.get(i);
                        this.xcvr.setSerialLoopback(ch_addr, this.pmaData[i].loopback);
                        this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x4000 | this.pmaData[i].vodRegRecover());
                        this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x0000 | this.pmaData[i].preTap1RegRecover());
                        this.xcvr.etileRequestPam4(ch_addr, 0x15, 0xC000 | this.pmaData[i].preTap2RegRecover());
                        this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x3000 | this.pmaData[i].preTap3RegRecover());
                        this.xcvr.etileRequestPam4(ch_addr, 0x15, 0x8000 | this.pmaData[i].postTap1RegRecover());
                        // eqRegRecover maps the stored EQ to 0 or 6 (or passes 1 and 2 through). A
                        // stored 3 therefore becomes 6 and is sent, followed by a 1.5 s pause
                        // before the next channel; 0 and 1 send nothing.
                        if (this.pmaData[i].eqRegRecover() > 0x01) {
                            this.xcvr.etileRequestPam4(ch_addr, 0x0A, this.pmaData[i].eqRegRecover());
                            Thread.sleep(1500);
                        }
                        break;
                    case F_TILE_NRZ:
                    case F_TILE_PAM4_FGT:
                        // F-tile loopback goes through the CPI request handshake first, and then
                        // the TX EQ word is written.
                        this.setSerialLoopback4(i, this.pmaData[i].loopback);
                        int txEqReg = ((0x3F & this.pmaData[i].vod) << 10) |
                                ((0x1F & this.pmaData[i].preTap1) << 5) |
                                ((0x7 & this.pmaData[i].preTap2) << 16) |
                                (0x1F & this.pmaData[i].postTap1);
                        try {
                            this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(
                                    TX_EQ_REG + 0x8000 * (this.channelMap[i] % 4), txEqReg);
                        } catch (IOException ex) {
                            QUARTUS.myLogger.severe(ex.toString());
                        }
                        QUARTUS.myLogger.fine(String.format("Write NRZ/PAM4 FGT TX EQ = 0x%x", txEqReg));
                        break;
                    case F_TILE_PAM4_FHT:
                        this.setSerialLoopback_fht(i, this.pmaData[i].loopback);               
                        // Shift binds tighter than |, so postTap1 lands in bits 21-26 even without
                        // inner parentheses.
                        int txEqReg1 = ((0x7F & this.pmaData[i].vod) << 14) |
                                ((0x3F & this.pmaData[i].preTap1) << 8) |
                                ((0x3F & this.pmaData[i].preTap2) << 2) |
                                (0x3F & this.pmaData[i].postTap1) << 21;
                        int txEqReg2 = ((0x3F & this.pmaData[i].postTap2)) |
                                (0x3F & this.pmaData[i].preTap3) << 18 |
                                (0x3F & this.pmaData[i].postTap3) << 6 |
                                (0x3F & this.pmaData[i].postTap4) << 12;
                        
                        QUARTUS.myLogger.fine(String.format("Write PAM4 FHT TX EQ1 = 0x%x  TX EQ2 = 0x%x", txEqReg1,txEqReg2));
                        try {
                            this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(
                                    TX_EQ_REG1 + 0x8000 * (this.channelMap[i] % 4), txEqReg1);
                            this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(
                                    TX_EQ_REG2 + 0x8000 * (this.channelMap[i] % 4),txEqReg2);
                            // As in setBestPma, the bit-0 rewrite of word 1 must come after word 2
                            // has been written.
                            this.xcvr.getReconfigServiceArray().get(4 * (i / 4)).slaveWrite32(
                                    TX_EQ_REG1 + 0x8000 * (this.channelMap[i] % 4), txEqReg1|0x01);
                        } catch (IOException ex) {
                            QUARTUS.myLogger.severe(ex.toString());
                        }
                        break;
                }
            }
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }

    }

    /**
     * Changes one F-tile lane's loopback through a request/de-request handshake on the quad's CPI
     * registers. The conduit register of position ch is set to 2 for the duration and to 0
     * afterwards. Each wait polls the PHY-side register every 1 ms for at most 101 reads. A
     * timeout is not reported; the sequence simply continues.
     */
    public void setSerialLoopback4(int ch, boolean enable) {
        try {
            // Request the specific channel in Link Mng. side
            int loop = 0;
	    // The enable flag selects the base word, and the lane channelMap[ch] & 3 is placed in bits
	    // 8-9; lane 2 adds 0x200.
	    int cpi_request    = (enable ? 0x6A040 : 0xA040) | ((channelMap[ch]&3) << 8);
	    int cpi_derequest  = (enable ? 0x62040 : 0x2040) | ((channelMap[ch]&3) << 8);
            int status;
            this.xcvr.getXcvrConduitServiceArray().get(ch).slaveWrite32(0, 2);
            this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveWrite32(LINK_MNG_SIDE_CPI_REG, cpi_request);
            loop = 0;
            do {
                Thread.sleep(1);
                // (port_o[15]):0=previous request in progress,1=finished previous request
                // (port_o[14]):0=sucessful,1=slave error
                status = this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveRead32(PHY_SIDE_CPI_REG);
            } while (((status & 0xC000) != 0x8000) && (loop++ < 100));

            this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveWrite32(LINK_MNG_SIDE_CPI_REG, cpi_derequest);

            loop = 0;
            do {
                Thread.sleep(1);
                status = this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveRead32(PHY_SIDE_CPI_REG);
            } while (((status & 0xC000) != 0x0) && (loop++ < 100));
            this.xcvr.getXcvrConduitServiceArray().get(ch).slaveWrite32(0, 0);
            // A fixed 100 ms pause after releasing the conduit, before the caller writes the TX
            // EQ.
            Thread.sleep(100);
        } catch (IOException | InterruptedException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Read-modify-write of bit 14 in the lane's FHT loopback register; every other bit is written
     * back unchanged. A failed read or write is only logged.
     */
    public void setSerialLoopback_fht(int ch, boolean enable) {
        try {
            int status = this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveRead32(LOOPBACK_BASE_FHT + (0x8000 * (channelMap[ch] % 4)));
            QUARTUS.myLogger.fine(String.format("PAM4 FHT channel%d loopback reg 0x45800 read value:0x%x", ch, status));
            status = enable ? (status | 0x4000) : (status & ~0x4000);
            QUARTUS.myLogger.fine(String.format("PAM4 FHT channel%d loopback reg 0x45800 write value:0x%x", ch, status));
            this.xcvr.getReconfigServiceArray().get(4 * (ch / 4)).slaveWrite32(LOOPBACK_BASE_FHT + (0x8000 * (channelMap[ch] % 4)), status);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Keeps bits 0 and 5-7 of the mux select byte and forces bits 1-4 to 0b1011 (0x16), e.g. 0xFF
     * becomes 0xF7. getAdapValue calls this before selecting the statistic.
     */
    private void doSelectAdapMux(int channel) {
        try {
            int tmp = this.xcvr.getReconfigServiceArray().get(channel).slaveRead8(ADAP_MUX_SEL_BASE);
            tmp = (tmp & 0xE1) | (0x16);
            this.xcvr.getReconfigServiceArray().get(channel).slaveWrite8(ADAP_MUX_SEL_BASE, tmp);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Sets the low six bits of the stat-select byte to the code for the requested value and keeps
     * bits 6-7. Names without a code select 0.
     */
    private void doSelectAdapStat(int channel, PMARegName name) {
        int data = 0;
        switch (name) {
            case VGA:
                data = 5;
                break;
            case EQ:
                data = 4;
                break;
            case AC:
                data = 3;
                break;
            case DFETAP1:
                data = 7;
                break;
            default:
                break;
        }
        try {
            int tmp = this.xcvr.getReconfigServiceArray().get(channel).slaveRead8(ADAP_STAT_SEL_BASE);
            tmp = (tmp & 0xC0) | data;
            this.xcvr.getReconfigServiceArray().get(channel).slaveWrite8(ADAP_STAT_SEL_BASE, tmp);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /**
     * Reads the adaptation byte and extracts the field: VGA takes bits 0-4, EQ bits 0-5 and AC
     * bits 3-6 shifted down, so 0x58 gives AC 11. A failed read is logged and leaves the byte at
     * 0.
     */
    private int doReadAdapValue(int channel, PMARegName name) {
        int data = 0;
        try {
            data = this.xcvr.getReconfigServiceArray().get(channel).slaveRead8(ADAP_VALUE_BASE);
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
        switch (name) {
            case VGA:
                data = data & 0x1F;
                break;
            case EQ:
                data = data & 0x3F;
                break;
            case AC:
                data = (data & 0x78) >> 3;
                break;
            case DFETAP1:
                // Bit 6 is the sign and bits 0-5 the magnitude, so 0x45 decodes to -5.
                if ((data & 0x40) == 0) {
                    data = data & 0x3F;
                } else {
                    data = -1 * (data & 0x3f);
                }
                break;
            default:
                break;
        }
        return data;
    }

    /**
     * The mux and stat selects must be written before the value is read, since the value register
     * shows whatever they select. The result is already decoded.
     */
    private int getAdapValue(int channel, PMARegName name) {
        doSelectAdapMux(channel);
        doSelectAdapStat(channel, name);
        return doReadAdapValue(channel, name);
    }

    /**
     * Names for PMA fields. Within this class only EQ, AC and VGA are passed to getAdapValue, and
     * DFETAP1 also has select and decode cases.
     */
    public enum PMARegName {
        VOD,
        PRE_TAP1,
        PRE_TAP2,
        PRE_TAP3,
        POST_TAP1,
        POST_TAP2,
        AC,
        DC,
        EQ,
        VGA,
        PRE_CDR_S_LPBK,
        POST_CDR_S_LPBK,
        DFETAP1
    }

    /**
     * A non-static inner class, so every encoder and decoder reads the enclosing PMA's current
     * xcvrType. The fields hold decoded values whose meaning and range depend on that tile type.
     */
    public class PmaData {

        public boolean loopback;
        public int vod;
        public int preTap1;
        public int preTap2;
        public int preTap3;
        public int postTap1;
        public int postTap2;
        public int postTap3;
        public int postTap4;
        public int dc;
        public int ac;
        public int eq;
        public int vga;
        public int preCdrSLpbk;
        public int postCdrSLpbk;

        public PmaData() {

        }

        /**
         * Encoding returns vod unmasked, while decoding keeps only bits 0-4. F tiles skip both and
         * read and write vod directly.
         */
        public int vodRegRecover() {
            return this.vod;
        }

        public void vodRegSave(int reg) {
            this.vod = reg & 0x1F;
        }

        public int preTap1RegRecover() {
            // L and H tiles use sign-magnitude, with the sign in bit 5: -5 encodes as 5|0x20 =
            // 0x25. Zero fails the > 0 test and is written as 0x20, which decodes back to 0.
            // Magnitudes above 31 are not masked. Other tiles use a two's-complement byte: -3 +
            // 256 = 253.
            return (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE)
                    ? (this.preTap1 > 0 ? this.preTap1 : (Math.abs(this.preTap1) | 0x20))
                    : (this.preTap1 < 0 ? (this.preTap1 + 256) : this.preTap1);
        }

        public void preTap1RegSave(int reg) {
            if (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE) {
                // The mirror of the encoder: 0x25 decodes to -5. For other tiles the raw byte is
                // kept, so 253 stays 253 and encodes back unchanged.
                this.preTap1 = ((reg & 0x20) == 0) ? (reg & 0x1F) : (-1 * (reg & 0x1F));
            } else {
                this.preTap1 = reg;
            }
        }

        public int preTap2RegRecover() {
            // Like preTap1, but the L/H sign is bit 4: -3 encodes as 0x13 and 0 as 0x10.
            return (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE)
                    ? (this.preTap2 > 0 ? this.preTap2 : (Math.abs(this.preTap2) | 0x10))
                    : (this.preTap2 < 0 ? (this.preTap2 + 256) : this.preTap2);
        }

        public void preTap2RegSave(int reg) {
            if (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE) {
                // The L/H magnitude is only bits 0-2, so 0x13 decodes to -3 and bit 3 is ignored.
                this.preTap2 = ((reg & 0x10) == 0) ? (reg & 0x07) : (-1 * (reg & 0x07));
            } else {
                this.preTap2 = reg;
            }
        }

        public int preTap3RegRecover() {
            // preTap3 exists only on E and F tiles, so it always uses the two's-complement byte
            // form: -1 encodes as 255.
            return (this.preTap3 < 0 ? (this.preTap3 + 256) : this.preTap3);
        }

        public void preTap3RegSave(int reg) {
            this.preTap3 = reg;
        }

        public int postTap1RegRecover() {
            // The L/H sign bit is 0x40, so -7 encodes as 0x47 and 0 as 0x40; other tiles again use
            // a two's-complement byte.
            return (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE)
                    ? (this.postTap1 > 0 ? this.postTap1 : (Math.abs(this.postTap1) | 0x40))
                    : (this.postTap1 < 0 ? (this.postTap1 + 256) : this.postTap1);
        }

        public void postTap1RegSave(int reg) {
            if (xcvrType == XCVR.XCVR_TYPE.L_TILE || xcvrType == XCVR.XCVR_TYPE.H_TILE) {
                // Keeps the magnitude in bits 0-4, so 0x47 decodes to -7 and bit 5 is ignored.
                this.postTap1 = ((reg & 0x40) == 0) ? (reg & 0x1F) : (-1 * (reg & 0x1F));
            } else {
                this.postTap1 = reg;
            }
        }

        public int postTap2RegRecover() {
            // Sign-magnitude with the sign in bit 5 for every tile, since only L tiles read and
            // write it through this pair. Zero encodes as 0x20.
            return this.postTap2 > 0 ? this.postTap2 : (Math.abs(this.postTap2) | 0x20);
        }

        public void postTap2RegSave(int reg) {
            // The magnitude is only bits 0-3, so 0x2A decodes to -10.
            this.postTap2 = ((reg & 0x20) == 0) ? (reg & 0x0F) : (-1 * (reg & 0x0F));
        }

        public int eqRegRecover() {
            // L tiles keep EQ in bits 1-5, hence the doubling. H tiles move EQ bit 5 to bit 15, so
            // 40 (0x28) becomes 0x8008. Other tiles send 6 for any value above 2: 3 gives 6, and
            // 0, 1 or 2 pass through.
            switch (xcvrType) {
                case L_TILE:
                    return this.eq * 2;
                case H_TILE:
                    int rt = ((this.eq >> 5) & 0x1) << 15;
                    return rt | (this.eq & 0x1F);
                default:
                    return this.eq > 2 ? 6 : this.eq;
            }
        }

        public void eqRegSave(int reg) {
            switch (xcvrType) {
                case L_TILE:
                    // Bit 0 of the L-tile byte is dropped, so 0x0B decodes to 5. The H-tile value
                    // is capped at 47: 0x8011 gives 32|17 = 49 and is stored as 47.
                    this.eq = reg / 2;
                    break;
                case H_TILE:
                    this.eq = ((reg >> 15) & 0x1) << 5;
                    this.eq |= (reg & 0x1F);
                    this.eq = this.eq > 47 ? 47 : this.eq;
                    break;
                case E_TILE_NRZ:
                case E_TILE_PAM4:
                    // Either of bits 5-6 set means 3, otherwise 0: 0x40 gives 3 and 0x1F gives 0.
                    // F tiles match no case, so eq is left as it was.
                    this.eq = (reg & 0x60) > 0 ? 3 : 0;
                    break;
            }
        }

        public int dcRegRecover() {
            // DC index 0-4 maps to a 12-bit code, each step setting more high-order bits. Any
            // other index encodes as 0.
            switch (this.dc) {
                case 0:
                    return 0;
                case 1:
                    return 0xE00;
                case 2:
                    return 0xFC0;
                case 3:
                    return 0xFF8;
                case 4:
                    return 0xFFF;
                default:
                    return 0;
            }
        }

        public void dcRegSave(int reg) {
            // Only an exact match of the low 12 bits decodes: 0x1FC0 gives 2, while an unlisted
            // code such as 0xF00 falls back to 0.
            switch (reg & 0xFFF) {
                case 0:
                    this.dc = 0;
                    break;
                case 0xE00:
                    this.dc = 1;
                    break;
                case 0xFC0:
                    this.dc = 2;
                    break;
                case 0xFF8:
                    this.dc = 3;
                    break;
                case 0xFFF:
                    this.dc = 4;
                    break;
                default:
                    this.dc = 0;
            }
        }

        public int acRegRecover() {
            // AC occupies bits 4-7 of its byte: 5 encodes as 0x50 and decodes back from 0x5F as 5.
            return this.ac << 4;
        }

        public void acRegSave(int reg) {
            this.ac = (reg >> 4) & 0xF;
        }

        public int vgaRegRecover() {
            // L tiles keep VGA in bits 1-3. Other tiles move VGA bit 4 to bit 8, so 19 (0x13)
            // encodes as 0x103 and that decodes back to 19.
            return xcvrType == XCVR.XCVR_TYPE.L_TILE 
                    ? (this.vga * 2) 
                    : (((this.vga >> 4) & 0x1) << 8) | (this.vga & 0xF);
        }

        public void vgaRegSave(int reg) {
            if (xcvrType == XCVR.XCVR_TYPE.L_TILE) {
                // Dropping bit 0 means an L-tile byte of 7 decodes to 3 and encodes back as 6.
                this.vga = reg / 2;
            } else {
                this.vga = ((reg >> 8) & 0x1) << 4;
                this.vga |= (reg & 0xF);
            }
        }

    }

    private XCVR xcvr = null;
    public XCVR.XCVR_TYPE xcvrType;
    /**
     * Channel position i indexes pmaData and the per-channel services. channelMap[i] gives the
     * lane number used for F-tile offsets and CPI requests.
     */
    public final int channelNumber;
    public final int[] channelMap;
    public Parent root;
    private PMAView pmaView;
    public PmaData[] pmaData;

    /* L-Tile registers base */
    private static final int VOD_BASE = 0x424;
    /**
     * DC_BASE, HT_AC_BASE and HT_VGA_BASE2 are all 0x468, and HT_EQ_BASE2 also holds the L-tile DC
     * high bits, so writes to these addresses must keep the other fields' bits.
     */
    private static final int PRE_TAP1_BASE = 0x41C;
    private static final int PRE_TAP2_BASE = 0x420;
    private static final int POST_TAP1_BASE = 0x414;
    private static final int POST_TAP2_BASE = 0x418;
    private static final int DC_BASE = 0x468;
    /* H-Tile registers base */
    private static final int HT_AC_BASE = 0x468;
    private static final int EQ_BASE = 0x59C;
    private static final int HT_EQ_BASE2 = 0x470;
    private static final int HT_EQ_BASE1 = 0x478;
    private static final int VGA_BASE = 0x580;
    private static final int HT_VGA_BASE1 = 0x47C;
    private static final int HT_VGA_BASE2 = 0x468;
    private static final int ADAP_MUX_SEL_BASE = 0x5C4;
    private static final int ADAP_STAT_SEL_BASE = 0x524;
    private static final int ADAP_VALUE_BASE = 0x5F8;
    /**
     * A static flag, so it affects every PMA window. It chooses the H-tile EQ/AC/VGA source in
     * readPmaReg and whether writePmaReg writes those fields, so changing it between a read and a
     * write changes which values reach the hardware.
     */
    public static boolean DFE_AUTO_MODE = true;

    /* F-Tile registers base */
    private static final int TX_EQ_REG = 0x47830;
    private static final int TX_EQ_REG1 = 0x45080;
    private static final int TX_EQ_REG2 = 0x45084;
    /**
     * The F-tile addresses are for lane 0; each lane adds 0x8000 times its lane number.
     */
    private static final int LOOPBACK_BASE_FGT= 0x4781C;
    private static final int LOOPBACK_BASE_FHT =0x45800;
    /* F-Tile CPI registers base */
    private static final int LINK_MNG_SIDE_CPI_REG = 0x9003C;
    private static final int PHY_SIDE_CPI_REG = 0x90040;

    /* PMA reg values */
    private int vodReg;
    /**
     * Scratch raw values shared by the read methods. They are overwritten for each channel and
     * afterwards hold the last channel read.
     */
    private int preTap1Reg;
    private int preTap2Reg;
	private int preTap3Reg;
    private int postTap1Reg;
    private int postTap2Reg;
    private int eqReg;
    private int dcReg;
    private int vgaReg;
    private int acReg;
}
