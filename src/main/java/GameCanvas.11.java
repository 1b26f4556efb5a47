import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas drawn on a fixed 240x320 layout. Each save method writes one record into its
 * own record store, and the matching load method must read the same fields in the same order and
 * width.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private byte phase = 0;
    private byte phase2 = 0;
    private byte subState = 0;
    private short timeLeft = 200;
    private byte cursor = 0;
    private byte animFrame2 = 0;
    private int count = 0;
    private byte boardPhase = 0;
    /**
     * Only column 6 and column 4 of each row are persisted, as single bytes. Rows 30 to 59 also
     * feed the per-slot map save.
     */
    private short[][] cells = new short[60][7];
    private byte[][] boardOwner = new byte[25][7];
    private byte[][] boardType = new byte[25][7];
    private byte[] pieceStat = new byte[7];
    /**
     * Rows are addressed through the entries of directionVectors, so every such entry must stay
     * within 0..7.
     */
    private byte[][] ghostTable = new byte[8][7];
    private byte[][] directionVectors = new byte[4][2];
    private byte counter2 = 0;
    private byte moveCount = 0;
    private byte[][] moveHistory = new byte[50][2];
    private byte turn = 1;
    private int[] frameIndex = new int[]{-1, -1, -1};
    private byte currentLevel = 1;
    private byte currentStage = 0;
    /**
     * Only the first five entries are saved and loaded. stats[5] is shown on the stats screen but
     * is not part of the "saveinfo" record.
     */
    private int[] stats = new int[6];
    private final int fontHeight = font.getHeight();
    private final int cellWidth = font.charWidth('口');
    private Graphics graphics;
    /**
     * Indexed by stats[0], so stats[0] must stay within 0..8. The stats screen shows it as a level
     * from 1 to 9.
     */
    private String[] rankNames = new String[]{"工兵","排长","连长","营长","团长","旅长","师长","军长","司令"};
    private byte[] credits = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0};
    private byte balance = 0;
    private byte bonusTimer = 0;
    private byte deathTimer = 0;
    private long frameCounter = 0L;
    private int menuIndex = 0;
    private byte selEnemy = 0;
    private Image[][] sprites = new Image[27][];
    private boolean canSave = false;
    private byte[] garrison;
    private int panX;
    private int blueKilled;
    private int bounceSpeed;
    private int bounceDir;
    private int lineCountSaved;
    private int drawCount;
    private int rowCount;
    private int damage;
    private int damageStep;
    private int colCount;
    private int highlight;
    private int bonus;
    private int focused;
    private final short dialogHeight;
    private int elapsed;
    private final short dialogWidth2;
    private short cameraX2;
    private short cameraY2;
    private short[][] boardPositions;
    private final short[][] offsets;
    private short[][] effects;
    private int originX;
    private int x1;
    private int y1;
    private final byte[] menuItems;
    private final int boardWidth;
    private final int menuItemHeight;
    private final int panelWidth;
    private final int panelHeight;

    private void advanceStage() {
        // Layer A is used only when phase2 is 2 and the level is 2. Every other combination falls
        // back to layer B.
        if (phase2 == 2) {
            if (currentLevel == 2)
                applyMapLayerA((byte) 2);
            else
                applyMapLayerB();
        } else {
            applyMapLayerB();
        }
    }

    private final void drawMessage() {
        // Centres the dialog on the 240x320 screen.
        drawWindow((240 - dialogWidth2) >> 1, (320 - dialogHeight) >> 1, dialogWidth2, dialogHeight);
        // The two rows are fontHeight+2 apart, so the second row starts at the screen centre 160.
        // With fontHeight 16 the rows sit at y 142 and 160.
        int y = 160 - fontHeight - 2;
        graphics.setColor(4231368);
        for (int row = 0; row < 2; row++) {
            // Anchor 17 is HCENTER|TOP, so each row is centred on x 120.
            graphics.drawString(layoutMessages[row + 4], 120, y + row * (fontHeight + 2), 17);
        }
        drawFooter(14);
    }

    private final void resetCamera() {
        // These assignments follow resetState, so any value it gives these four fields is replaced
        // here.
        resetState();
        panX = 133;
        blueKilled = -53;
        cameraX2 = -60;
        cameraY2 = 300;
    }

    /**
     * Restores the board saved by saveGame. The record is 60*2 + 25*7 + 1 + 1 + 2 = 299 bytes and
     * must keep exactly this order. Returns false if the store or record 1 is missing or the data
     * runs short. Fields read before a failure keep their new values.
     */
    private final boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savechess", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            for (int index = 0; index < 60; index++) {
                // readByte sign-extends, so a stored -1 comes back as -1. A cell value outside
                // -128..127 does not come back as it was written.
                cells[index][6] = input.readByte();
                cells[index][4] = input.readByte();
            }
            for (int index = 0; index < 25; index++) {
                boardOwner[index][2] = input.readByte();
                boardOwner[index][3] = input.readByte();
                boardOwner[index][6] = input.readByte();
                boardOwner[index][5] = input.readByte();
                boardType[index][2] = input.readByte();
                boardType[index][3] = input.readByte();
                boardType[index][6] = input.readByte();
            }
            currentLevel = input.readByte();
            currentStage = input.readByte();
            // timeLeft is the only two-byte field and comes last.
            timeLeft = input.readShort();
            input.close();
            buf.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // On failure the store is closed here, and any error from closing it is ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    /**
     * Writes ghostTable (8 rows of 7 bytes), directionVectors (4 rows of 2 bytes) and counter2,
     * which is 65 bytes in all.
     */
    private final void saveRoster() {
        try {
            RecordStore store;
            boolean createNew = false;
            try {
                store = RecordStore.openRecordStore("savedf", false);
            } catch (RecordStoreNotFoundException e) {
                // Only a freshly created store gets addRecord. Its first record receives id 1,
                // which setRecord relies on in later saves.
                createNew = true;
                store = RecordStore.openRecordStore("savedf", true);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buf);
            for (int index = 0; index < 8; index++) {
                output.write(ghostTable[index], 0, ghostTable[index].length);
            }
            for (int index = 0; index < 4; index++) {
                output.write(directionVectors[index], 0, directionVectors[index].length);
            }
            // write(int) stores only the low 8 bits of counter2.
            output.write(counter2);
            if (createNew) {
                store.addRecord(buf.toByteArray(), 0, buf.size());
            } else {
                // An existing store must already hold record 1. Otherwise setRecord throws, the
                // exception is printed, and nothing is saved.
                store.setRecord(1, buf.toByteArray(), 0, buf.size());
            }
            // The streams are closed only after the bytes have been copied into the record.
            output.close();
            buf.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must mirror saveRoster. read(byte[]) does not throw when a short record leaves a row partly
     * filled. Only the final readByte fails once the data has run out.
     */
    private final boolean loadRoster() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savedf", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            for (int index = 0; index < 8; index++) {
                input.read(ghostTable[index]);
            }
            for (int index = 0; index < 4; index++) {
                input.read(directionVectors[index]);
            }
            // counter2 is restored here, and drawFormation and handleContinue branch on it.
            counter2 = input.readByte();
            input.close();
            buf.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    /**
     * Writes stats[0..4] as five big-endian ints, which is 20 bytes.
     */
    private final void saveStats() {
        try {
            RecordStore store;
            boolean createNew = false;
            try {
                store = RecordStore.openRecordStore("saveinfo", false);
            } catch (RecordStoreNotFoundException e) {
                createNew = true;
                store = RecordStore.openRecordStore("saveinfo", true);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buf);
            for (int index = 0; index < 5; index++) {
                output.writeInt(stats[index]);
            }
            if (createNew) {
                store.addRecord(buf.toByteArray(), 0, buf.size());
            } else {
                store.setRecord(1, buf.toByteArray(), 0, buf.size());
            }
            output.close();
            buf.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must read the same five ints that saveStats writes.
     */
    private final boolean loadStats() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("saveinfo", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            for (int index = 0; index < 5; index++) {
                stats[index] = input.readInt();
            }
            // Runs only after all five values are loaded, and is skipped when loading fails.
            computeSpeedFactor();
            input.close();
            buf.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    /**
     * Copies column 4 of cells 30..59 into garrison, then saves garrison under a store name per
     * slot. Slot 2, for example, uses "savamap2".
     */
    private final void saveMap(int slot) {
        for (int index = 0; index < 30; index++) {
            // 25 marks a slot with no piece
            if (cells[30 + index][4] != -1)
                garrison[index] = (byte) cells[30 + index][4];
            else
                garrison[index] = 25;
        }
        try {
            RecordStore store;
            boolean createNew = false;
            try {
                store = RecordStore.openRecordStore("savamap" + slot, false);
            } catch (RecordStoreNotFoundException e) {
                createNew = true;
                store = RecordStore.openRecordStore("savamap" + slot, true);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buf);
            // The whole garrison array is written, so the record length follows garrison.length
            // and not the 30 entries copied above.
            output.write(garrison, 0, garrison.length);
            if (createNew) {
                store.addRecord(buf.toByteArray(), 0, buf.size());
            } else {
                store.setRecord(1, buf.toByteArray(), 0, buf.size());
            }
            output.close();
            buf.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final boolean loadMap(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savamap" + slot, false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            // The bytes go back into garrison as stored. Empty slots read back as 25, not -1.
            input.read(garrison);
            input.close();
            buf.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    /**
     * Writes the 12 credit bytes followed by balance, which is 13 bytes.
     */
    private final void saveCredits() {
        try {
            RecordStore store;
            boolean createNew = false;
            try {
                store = RecordStore.openRecordStore("savacredit", false);
            } catch (RecordStoreNotFoundException e) {
                createNew = true;
                store = RecordStore.openRecordStore("savacredit", true);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buf);
            output.write(credits, 0, credits.length);
            output.write(balance);
            if (createNew) {
                store.addRecord(buf.toByteArray(), 0, buf.size());
            } else {
                store.setRecord(1, buf.toByteArray(), 0, buf.size());
            }
            output.close();
            buf.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final boolean loadCredits() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savacredit", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            // credits must be read before balance to match saveCredits.
            input.read(credits);
            balance = input.readByte();
            input.close();
            buf.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    private final void drawMarkers() {
        for (int index = 0; index < 15; index++) {
            // A marker is drawn only when effects[index][3] is non-zero. Column 2 selects a
            // 40-pixel frame, so frame 2 starts at source x 80.
            if (effects[index][3] != 0) {
                drawSprite(sprites[24][4], effects[index][0], effects[index][1],
                        effects[index][2] * 40, 0, 40, 40, 0, 0);
            }
        }
        for (int index = 0; index < 3; index++) {
            // The base image is drawn 1 pixel left of and 90 pixels below the board position.
            int x0 = boardPositions[index][0] - 1;
            int y0 = boardPositions[index][1] + 90;
            graphics.drawImage(sprites[24][1], x0, y0, 20);
            graphics.drawImage(sprites[24][0],
                    boardPositions[index][0], boardPositions[index][1], 20);
            // frameCounter & 1 toggles the source x between 0 and 54 on alternate frames, which
            // gives a two-frame flicker. The bars below use 0 and 32 the same way.
            drawSprite(sprites[24][2],
                    boardPositions[index][0] + offsets[0][0],
                    boardPositions[index][1] + offsets[0][1],
                    (int) (54 * (frameCounter & 1)), 0, 54, 6, 0, 0);
            drawSprite(sprites[24][3],
                    boardPositions[index][0] + offsets[1][0],
                    boardPositions[index][1] + offsets[1][1],
                    (int) (32 * (frameCounter & 1)), 0, 32, 6, 0, 0);
            drawSprite(sprites[24][3],
                    boardPositions[index][0] + offsets[2][0],
                    boardPositions[index][1] + offsets[2][1],
                    (int) (32 * (frameCounter & 1)), 0, 32, 6, 0, 0);
        }
    }

    private final void drawStatsScreen() {
        graphics.setColor(14073986);
        graphics.fillRect(0, 0, 240, 320);
        // The upper window is 228 pixels tall and the lower one 77, ending at 306. That leaves 14
        // pixels for the footer.
        drawWindow(0, 0, 240, 228);
        drawWindow(0, 228 + 1, 240, 91 - 14);
        graphics.drawImage(sprites[4][8], 0, 0, 20);
        drawSprite(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
        graphics.setColor(4231368);
        // Centres four text lines of fontHeight+1 each inside the 228-pixel window. With
        // fontHeight 16 this gives (228-68)>>1 = 80.
        int top = (228 - 4 * (fontHeight + 1)) >> 1;
        // stats[3] picks a 40-pixel frame from the strip.
        drawSprite(sprites[7][0], 50, top + 25, 40 * stats[3], 0, 40, 25, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Anchor 24 is TOP|RIGHT, so each label ends at x 135 and its value starts 5 pixels to
            // the right with TOP|LEFT.
            graphics.drawString(challengeLabels[i], 135, top + i * (fontHeight + 1), 24);
            switch (i) {
                case 0:
                    graphics.drawString("" + (stats[0] + 1), 135 + 5, top + 0 * (fontHeight + 1), 20);
                    break;
                case 1:
                    graphics.drawString(rankNames[stats[0]], 135 + 5, top + 1 * (fontHeight + 1), 20);
                    break;
                case 2:
                    graphics.drawString("" + stats[1], 135 + 5, top + 2 * (fontHeight + 1), 20);
                    break;
                case 3:
                    // Shows stats[2] over stats[5].
                    graphics.drawString(stats[2] + "/" + stats[5], 135 + 5, top + 3 * (fontHeight + 1), 20);
                    break;
                default:
                    break;
            }
        }
        int y = 228 + 1 + ((91 - fontHeight - 17) >> 1);
        int cx = 240 >> 1;
        graphics.drawString(challengeLabels[4], cx, y, 17);
        // subState 1 overlays the win popup and 2 the lose popup. Any other value shows only the
        // stats.
        if (subState == 1)
            drawWinPopup();
        else if (subState == 2)
            drawLosePopup();
        drawFooter(17);
    }

    private final void drawMenu() {
        drawBackground();
        drawSprite(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
        int top = 151 - fontHeight;
        for (int index = 0; index < 2; index++) {
            graphics.setColor(4231368);
            // The selected entry is drawn in the highlight colour and the others in the normal
            // text colour.
            if (menuIndex == index) graphics.setColor(6355192);
            graphics.drawString(challengeLabels[5 + index], 110, top + index * (fontHeight + 1), 20);
        }
        // The cursor moves down by fontHeight+1 for each menu index, in step with the text rows.
        graphics.drawImage(sprites[4][9], 80, top + ((fontHeight - 5 - 1) >> 1) + menuIndex * (fontHeight + 1), 20);
        drawFooter(18);
    }

    private final void updateTargets() {
        // Both frames and boardPhase come from the row pairs in directionVectors[0], so those two
        // entries must be valid ghostTable rows.
        frameIndex[0] = ghostTable[directionVectors[0][1]][5];
        frameIndex[1] = ghostTable[directionVectors[0][0]][5];
        boardPhase = ghostTable[directionVectors[0][1]][3];
    }

    private final void drawFormation() {
        graphics.setColor(14073986);
        graphics.fillRect(0, 0, 240, 320);
        drawWindow(0, 0, 240, 91);
        drawWindow(0, 91 + 1, 240, 214);
        graphics.drawImage(sprites[4][8], 0, 0, 20);
        drawSprite(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
        graphics.setColor(4231368);
        int top = (91 - 2 * fontHeight) >> 1;
        // counter2 == 1 chooses label 11 instead of label 8. The same flag enables the extra
        // markers further down.
        if (counter2 == 1)
            graphics.drawString(challengeLabels[11], (240) >> 1, top, 17);
        else
            graphics.drawString(challengeLabels[8], (240) >> 1, top, 17);
        graphics.drawString(
                challengeLabels[9]
                        + stats[4]
                        + challengeLabels[10],
                (240) >> 1,
                top + fontHeight + 1,
                17);
        // Four rows 43 pixels apart starting at y 116. The left column uses
        // directionVectors[index][0] and the right column uses directionVectors[index][1].
        for (int index = 0; index < 4; index++) {
            graphics.drawImage(sprites[11][0], 58, 116 + index * 43, 20);
            graphics.drawImage(sprites[11][0], 182, 116 + index * 43, 24);
        }
        for (int index = 0; index < 4; index++) {
            // Only the first left slot uses source x 20. Every other slot uses source x 0.
            if (index == 0)
                drawSprite(sprites[12][0],
                        95, 116, 5 * 4, 0, 20, 19, 0, 0);
            else
                drawSprite(sprites[12][0],
                        95, 116 + index * 43, 5 * 0, 0, 20, 19, 0, 0);
            drawSprite(sprites[12][0],
                    125, 116 + index * 43, 5 * 0, 0, 20, 19, 0, 0);
        }
        graphics.setColor(2052176);
        for (int index = 0; index < 4; index++) {
            graphics.fillRect(95 + 8, 116 + index * 43 + 20 + 2 + 2, 34, 3);
            graphics.drawImage(sprites[9][0], 95, 116 + index * 43 + 20 + 2, 20);
            drawSprite(sprites[9][0], 95 + 8 + 34, 116 + index * 43 + 20 + 2, 0, 0, 8,
                    5, 1, 0);
        }
        for (int index = 0; index < 4; index++) {
            // Column 2 equal to 2 selects the alternate sprite strip. Column 5 selects a 40-pixel
            // frame within it.
            if (ghostTable[directionVectors[index][0]][2] == 2)
                drawSprite(sprites[7][1],
                        52, 116 + index * 43,
                        40 * ghostTable[directionVectors[index][0]][5], 0, 40, 25, 0, 0);
            else
                drawSprite(sprites[7][0],
                        52, 116 + index * 43,
                        40 * ghostTable[directionVectors[index][0]][5], 0, 40, 25, 0, 0);
            if (ghostTable[directionVectors[index][1]][2] == 2)
                drawSprite(sprites[7][1],
                        154, 116 + index * 43,
                        40 * ghostTable[directionVectors[index][1]][5], 0, 40, 25, 0, 0);
            else
                drawSprite(sprites[7][0],
                        154, 116 + index * 43,
                        40 * ghostTable[directionVectors[index][1]][5], 0, 40, 25, 0, 0);
        }
        for (int index = 0; index < 4; index++) {
            if (ghostTable[directionVectors[index][0]][2] == 2)
                graphics.drawImage(sprites[9][2],
                        52 - 16, 116 + index * 43, 3);
            if (ghostTable[directionVectors[index][1]][2] == 2)
                graphics.drawImage(sprites[9][2],
                        204, 116 + index * 43, 3);
            if (counter2 == 1) {
                // A value of 1 uses the frame at source x 0 and a value of 0 the frame at 21.
                // Other values draw no marker.
                if (ghostTable[directionVectors[index][0]][2] == 1)
                    drawSprite(sprites[9][1],
                            52 - 16, 116 + index * 43,
                            0, 0,
                            21, 22, 0, 12);
                else if (ghostTable[directionVectors[index][0]][2] == 0)
                    drawSprite(sprites[9][1],
                            52 - 16, 116 + index * 43,
                            21, 0,
                            21, 22, 0, 12);

                if (ghostTable[directionVectors[index][1]][2] == 1)
                    drawSprite(sprites[9][1],
                            204, 116 + index * 43,
                            0, 0,
                            21, 22, 0, 12);
                else if (ghostTable[directionVectors[index][1]][2] == 0)
                    drawSprite(sprites[9][1],
                            204, 116 + index * 43,
                            21, 0,
                            21, 22, 0, 12);
            }
        }
        for (int index = 0; index < 4; index++) {
            drawSprite(sprites[9][4], 21, 133 + index * 43, 11 * 0, 0, 11, 11, 0, 0);
            drawSprite(sprites[9][4], 39, 133 + index * 43, 11 * 1, 0, 11, 11, 0, 0);
            drawSprite(sprites[9][4], 192, 133 + index * 43, 11 * 0, 0, 11, 11, 0, 0);
            drawSprite(sprites[9][4], 210, 133 + index * 43, 11 * 1, 0, 11, 11, 0, 0);
            // Columns 1 and 0 are drawn as single 5-pixel-wide digit frames, so values above 9 run
            // past a ten-frame strip.
            drawSprite(sprites[9][3],
                    15, 133 + index * 43 + 2,
                    5 * ghostTable[directionVectors[index][0]][1], 0, 5, 8, 0, 0);
            drawSprite(sprites[9][3],
                    33, 133 + index * 43 + 2,
                    5 * ghostTable[directionVectors[index][0]][0], 0, 5, 8, 0, 0);
            drawSprite(sprites[9][3],
                    186, 133 + index * 43 + 2,
                    5 * ghostTable[directionVectors[index][1]][1], 0, 5, 8, 0, 0);
            drawSprite(sprites[9][3],
                    204, 133 + index * 43 + 2,
                    5 * ghostTable[directionVectors[index][1]][0], 0, 5, 8, 0, 0);
        }
        drawFooter(20);
    }

    private final void drawPanel() {
        int px = (240 - boardWidth) >> 1;
        int py = (320 - menuItemHeight) >> 1;
        drawWindow(px, py, boardWidth, menuItemHeight);
        // subState 0 shows the menu, 1 the win popup, and any other value the lose popup.
        if (subState == 1) {
            drawWinPopup();
        } else if (subState == 0) {
            graphics.drawImage(sprites[4][9], px + 10 + 4, py + 10 + 4 + ((fontHeight - 5 - 1) >> 1) + menuIndex * (fontHeight + 1), 20);
            // The text is centred on a column five characters wide, located to the right of the
            // cursor.
            int textX = px + 19 + 15 + ((cellWidth * 5) >> 1);
            int textY = py + 10 + 4;
            int index = 0;
            for (; index < menuItems.length; index++) {
                graphics.setColor(4231368);
                if (menuIndex == index) graphics.setColor(6355192);
                // Each menuItems entry is an index into menuLabels, not a label position.
                graphics.drawString(menuLabels[(menuItems[index])], textX, textY + index * (fontHeight + 1), 17);
            }
            drawFooter(21);
        } else {
            drawLosePopup();
        }
    }

    private final void drawWinPopup() {
        drawWindow((240 - panelWidth) >> 1, (320 - panelHeight) >> 1, panelWidth, panelHeight);
        graphics.setColor(4231368);
        graphics.drawString(layoutMessages[6], 122, 153, 17);
        drawFooter(-1);
    }

    private final void drawLosePopup() {
        drawWindow((240 - panelWidth) >> 1, (320 - panelHeight) >> 1, panelWidth, panelHeight);
        graphics.setColor(4231368);
        graphics.drawString(layoutMessages[7], 122, 153, 17);
        drawFooter(-1);
    }

    private void handleContinue() {
        // counter2 == 1 means saveGame has already stored the board, so no further write happens
        // here.
        if (counter2 == 1) {
            subState = 1;
        } else if (canSave) {
            // counter2 is cleared before saveRoster, so the roster record stores the cleared flag.
            counter2 = 0;
            saveStats();
            saveRoster();
            subState = 1;
        } else {
            // Without canSave, nothing is written and mode 3 is entered.
            enterMode(3);
        }
    }

    private void saveGame() {
        if (canSave) {
            // The flag must be set before saveRoster so that the stored roster marks a saved
            // board. loadRoster then restores it.
            counter2 = 1;
            saveRoster();
            saveStats();
            GameCanvas canvas = this;
            boolean createNew = false;
            try {
                RecordStore store;
                try {
                    store = RecordStore.openRecordStore("savechess", false);
                } catch (RecordStoreNotFoundException e) {
                    createNew = true;
                    store = RecordStore.openRecordStore("savechess", true);
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buf);
                // Must match the read order in loadGame. writeByte keeps only the low 8 bits of
                // each short cell value.
                for (int index = 0; index < 60; index++) {
                    output.writeByte(canvas.cells[index][6]);
                    output.writeByte(canvas.cells[index][4]);
                }
                for (int index = 0; index < 25; index++) {
                    output.writeByte(canvas.boardOwner[index][2]);
                    output.writeByte(canvas.boardOwner[index][3]);
                    output.writeByte(canvas.boardOwner[index][6]);
                    output.writeByte(canvas.boardOwner[index][5]);
                    output.writeByte(canvas.boardType[index][2]);
                    output.writeByte(canvas.boardType[index][3]);
                    output.writeByte(canvas.boardType[index][6]);
                }
                output.writeByte(canvas.currentLevel);
                output.writeByte(canvas.currentStage);
                output.writeShort(canvas.timeLeft);
                if (createNew) {
                    store.addRecord(buf.toByteArray(), 0, buf.size());
                } else {
                    store.setRecord(1, buf.toByteArray(), 0, buf.size());
                }
                output.close();
                buf.close();
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // subState 1 is set even when the board write failed, because that exception is only
            // printed.
            subState = 1;
        } else {
            enterMode(3);
        }
    }
}
