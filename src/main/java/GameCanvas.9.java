import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private byte phase = 0;
    private byte phase2 = 0;
    private byte subState = 0;
    private byte dir = 0;
    private short timeLeft = 200;
    private int frameCount = 0;
    private byte cursor = 0;
    private byte animFrame2 = 0;
    private byte difficulty = 1;
    private int counter = 0;
    private byte boardPhase = 0;
    private short[][] cells = new short[60][7];
    private byte[][] boardOwner = new byte[25][7];
    private byte[][] boardType = new byte[25][7];
    private byte[][] boardFlags = new byte[25][7];
    private byte counter2 = 0;
    private byte moveCount = 0;
    private byte[][] moveHistory = new byte[50][2];
    private byte turn = 1;
    private byte otherSide = 0;
    private boolean[] enabled = new boolean[] {
        false, true, false };
    private int[] frameIndex = new int[] { -1, -1, -1 };
    private byte cursorCell = 30;
    private byte currentLevel = 1;
    private byte currentStage = 0;
    private byte pendingIndex = -1;
    private final int fontHeight = font.getHeight();
    private final int cellWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private byte animStep2 = 0;
    private byte fourCount = 0;
    private int focus = 0;
    private long frameCounter = 0L;
    private byte scrollOffset = 0;
    private Image[][] sprites = new Image[27][];
    private byte boardOffsetX = -30;
    private byte boardOffsetY = 10;
    private byte fieldX = 0;
    private byte bounceOffset = 5;
    private byte hold = 0;
    private byte animFrame = 0;
    private byte blink = 0;
    private int keyCode = 0;
    private byte bestScore;
    private boolean moveLocked;
    private short[] costs;
    private int lastAttackX;
    private int lastAttackY;
    private int baseX;
    private int panX;
    private int blueCount;
    private int redKilled;
    private int blueKilled;
    private int charX;
    private int blueMoves;
    private int bounceCount;
    private int combo;
    private int bounceSpeed;
    private int bounceDir;
    private int lineCountSaved;
    private int drawCount;
    private int[][] pieceOffsets;                  // 3 x/y pairs
    private int sceneTick;
    private final byte[] iconX;
    private final byte[] iconY;
    private int damage;
    private int damageStep;
    private int colCount;
    private final byte[][] sizes;
    private byte lastDirection;
    private byte nextDirection;
    private int focused;
    private short[] bgPixels;

    // ===================== draw the other side's sprite group, shaken =====================
    private void drawFrameTiles(int x, int y) {
        // Minus binds tighter than &. The step alternates 1 and 3 with the parity of sceneTick,
        // giving a 2 or 6 px jitter.
        int step = (sceneTick - 30 & 1) == 0 ? 1 : 3;
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x, y, 46, 0, 46, 48, 1, 1);
        // Each position is drawn twice, the second copy from source x 0 and shifted by the jitter.
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x + (step << 1), y, 0, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50, y, 138, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50 + (step << 1), y, 0, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 25, y + 30, 138, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 25 + (step << 1), y + 30, 0, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x, y + 55, 46, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x + (step << 1), y + 55, 0, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50, y + 55, 46, 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50 + (step << 1), y + 55, 0, 0, 46, 48, 1, 1);
    }

    // ===================== draw the current side's sprite group =====================
    private void drawRowOfTiles(int x, int y, int shift) {
        drawSprite(sprites[25][2 + frameIndex[turn]], x, y, 46 * shift, 0, 46, 48, 0, 0);
        drawSprite(sprites[25][2 + frameIndex[turn]], x + 50, y, 46 * shift, 0, 46, 48, 0, 0);
        drawSprite(sprites[25][2 + frameIndex[turn]], x + 25, y + 30, 46 * shift, 0, 46, 48, 0, 0);
        drawSprite(sprites[25][2 + frameIndex[turn]], x, y + 55, 46 * shift, 0, 46, 48, 0, 0);
        drawSprite(sprites[25][2 + frameIndex[turn]], x + 50, y + 55, 46 * shift, 0, 46, 48, 0, 0);
    }

    // ===================== draw the other side's sprite group, mirrored =====================
    private void drawMirroredTiles(int x, int y, int shift) {
        // The mirrored group reads frames in reverse, so shift 0..4 selects frame 4..0.
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x, y, 46 * (4 - shift), 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50, y, 46 * (4 - shift), 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 25, y + 30, 46 * (4 - shift), 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x, y + 55, 46 * (4 - shift), 0, 46, 48, 1, 1);
        drawSprite(sprites[25][2 + frameIndex[otherSide]], x - 50, y + 55, 46 * (4 - shift), 0, 46, 48, 1, 1);
    }

    // ===================== center the panel on the 240x320 screen =====================
    private void centerPanel() {
        // Shift binds looser than minus, so this is (240 - width) / 2 rounded down. A 280-wide
        // panel gives baseX -20, so it overhangs both screen edges by 20 px.
        baseX = 240 - lastAttackX >> 1;
        // Same centering vertically. A 128 + redKilled high panel with two 19 px text lines gives
        // (320 - 166) >> 1 = 77.
        panX = 320 - lastAttackY >> 1;
    }

    // ===================== init panel for an icon, starting above the screen =====================
    private final void initPanel(byte panel) {
        lastAttackX = 40 + sizes[panel][0];
        lastAttackY = 10 + sizes[panel][1];
        // The panel starts fully above the top edge, ready to slide down.
        blueKilled = -lastAttackY;
        centerPanel();
    }

    // ===================== draw panel with icon =====================
    private final void drawPanelIcon(byte icon) {
        drawWindow(baseX, blueKilled, lastAttackX, lastAttackY);
        int zeroX = 0;
        int zeroY = 0;
        int drawX = baseX + 20;
        int drawY = blueKilled + 5;
        graphics.drawImage(sprites[8][icon], drawX, drawY, 16 | 4);
    }

    // ===================== draw window (dark bg + border) =====================
    private final void drawWindow(int x, int y, int w, int h) {
        graphics.setColor(399130);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(995125);
        // Grid lines every 5 px. Their count is h / 5 - 1, so they stop short of the bottom and
        // right borders.
        for (int row = 0; row < h / 5 - 1; row++) {
            graphics.drawLine(x, y + 5 * row, x + w - 5, y + 5 * row);
        }
        for (int col = 0; col < w / 5 - 1; col++) {
            graphics.drawLine(x + 5 * col, y, x + 5 * col, y + h - 5);
        }
        graphics.setColor(6355192);
        int cols = w / 19;
        int rows = h / 19;
        int rowIndex = 0;
        // Edge tiles step by 19 px. A side under 19 px gets no edge tiles, only corners.
        for (int c = 0; c < cols; c++) {
            graphics.drawImage(sprites[4][1], x + c * 19, y, 16 | 4);
            graphics.drawImage(sprites[4][5], x + c * 19, y + h - 10, 16 | 4);
        }
        for (; rowIndex < rows; rowIndex++) {
            graphics.drawImage(sprites[4][7], x, y + rowIndex * 19, 16 | 4);
            graphics.drawImage(sprites[4][3], x + w - 10 - 1, y + rowIndex * 19, 16 | 4);
        }
        // Corners are drawn last so they cover the ends of the edge tiles.
        graphics.drawImage(sprites[4][0], x, y, 16 | 4);
        graphics.drawImage(sprites[4][2], x + w - 19, y, 16 | 4);
        graphics.drawImage(sprites[4][6], x, y + h - 19, 16 | 4);
        graphics.drawImage(sprites[4][4], x + w - 19, y + h - 19, 16 | 4);
    }

    // ===================== set up the scene panel from the tile type of a cell =====================
    private final void selectCard(byte simPhase, byte leftCell, int rightCell) {
        int flag = 0;
        if (difficulty == 0) {
            // Only values 0..3 of the 0..7 range show a card at difficulty 0. Any difficulty other
            // than 0 or 1 never shows one.
            if ((randomByte() & 7) < 4) {
                flag = 1;
            } else {
                lastDirection = -1;
            }
        }
        if (difficulty == 1 || flag != 0) {
            int spare = 0;
            byte tileType;
            if (this.currentLevel != 0) {
                tileType = boardType[cells[simPhase][4]][1];
            } else {
                tileType = boardType[cells[leftCell][4]][1];
            }
            // Types 3..11 map to 0..8 and type 2 maps to 9. Any other type leaves lastDirection as
            // it was.
            switch (tileType) {
                case 2: lastDirection = 9; break;
                case 3: lastDirection = 0; break;
                case 4: lastDirection = 1; break;
                case 5: lastDirection = 2; break;
                case 6: lastDirection = 3; break;
                case 7: lastDirection = 4; break;
                case 8: lastDirection = 5; break;
                case 9: lastDirection = 6; break;
                case 10: lastDirection = 7; break;
                case 11: lastDirection = 8; break;
                default: break;
            }
            // Java % keeps the sign of the dividend, so the spread is 0..2 only while randomByte()
            // is non-negative. rightCell 1 then gives 3..5.
            nextDirection = (byte) (rightCell * 3 + randomByte() % 3);
            loadImageSet(lastDirection + 13);
            loadImageFrame(25, 0);
            loadImageFrame(25, frameIndex[otherSide] + 2);
            // 0..8 show a taunt panel with text. 9 has its own pieces panel and no text.
            if (lastDirection >= 0 && lastDirection < 9) {
                loadImageFrame(25, frameIndex[turn] + 2);
                GameCanvas gc = this;
                damage = 101;
                gc.damageStep = 10;
                gc.colCount = 0;
                Object marker = null;
                // The index is lastDirection * 12 + nextDirection, e.g. 2 and 5 give 29.
                // nextDirection must stay below 12, which holds for rightCell up to 3.
                String s = gc.enemyTaunts[(gc.lastDirection << 2) * 3 + gc.nextDirection];
                gc.blueCount = 220;
                // Number of 220 px lines, assuming every character is cellWidth wide. This
                // division rounds down.
                gc.drawCount = gc.cellWidth * s.length() / gc.blueCount;
                // Rounds up when the floor count of lines holds fewer characters than the text.
                // Example: cellWidth 12 and 40 chars give 480/220 = 2; 2 lines hold 36 < 40, so 3.
                if (gc.drawCount * gc.blueCount / gc.cellWidth < s.length()) {
                    gc.drawCount++;
                }
                // Keeps the full line count before the cap of 3 visible lines below.
                gc.lineCountSaved = gc.drawCount;
                if (gc.drawCount > 3) {
                    gc.drawCount = 3;
                }
                // Text block height, with 3 px spacing per line.
                gc.redKilled = gc.drawCount * (gc.fontHeight + 3);
                gc.lastAttackX = 280;
                gc.lastAttackY = 128 + gc.redKilled;
                gc.blueKilled = -gc.lastAttackY;
                // The character starts off the left edge, its own cost entry plus 20 px out.
                gc.charX = -(gc.costs[gc.lastDirection] + 20);
                gc.blueMoves = 10;
                gc.centerPanel();
                return;
            }
            if (lastDirection == 9) {
                loadImageFrame(25, 1);
                loadImageFrame(25, frameIndex[turn] + 10);
                nextDirection = 0;
                GameCanvas gc = this;
                GameCanvas gc1 = this;
                pieceOffsets[0][0] = -55;
                gc1.pieceOffsets[0][1] = -35;
                gc1.pieceOffsets[1][0] = -123;
                gc1.pieceOffsets[1][1] = -28;
                gc1.pieceOffsets[2][0] = -97;
                gc1.pieceOffsets[2][1] = -91;
                gc.damage = 101;
                gc.damageStep = 10;
                gc.lastAttackX = 280;
                gc.lastAttackY = 128;
                gc.blueKilled = -gc.lastAttackY;
                gc.centerPanel();
            }
        }
    }

    private final void resetState() {
        // -1 means no card is selected.
        lastDirection = -1;
        nextDirection = 1;
        charX = 0;
        blueMoves = 0;
        blueKilled = 0;
        // These are the start values updateBounce needs for each slide-in.
        combo = 30;
        bounceSpeed = 10;
        bounceDir = 1;
        bounceCount = 0;
        focus = 0;
    }

    // ===================== swap levels (currentLevel <-> currentStage) =====================
    private final void swapOrientation() {
        // isStable and selectCard read currentLevel, so this switches which board they use.
        byte tmp = currentLevel;
        currentLevel = currentStage;
        currentStage = tmp;
    }

    // ===================== enable all flags =====================
    private void enableAll() {
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = true;
        }
    }

    // ===================== restore default enabled =====================
    private void setDefaultFlags() {
        enabled[0] = false;
        enabled[1] = true;
        enabled[2] = false;
    }

    // ===================== check rows 24..4 of the current level's board =====================
    private boolean isStable() {
        byte[][] rows = null;
        // currentLevel must be 0, 1 or 2, otherwise rows stays null.
        if (currentLevel == 1) {
            rows = boardType;
        } else if (currentLevel == 2) {
            rows = boardFlags;
        } else if (currentLevel == 0) {
            rows = boardOwner;
        }
        // Rows 0..3 are never checked.
        for (int i = 24; i >= 4; i--) {
            // Entries with a nonzero flag, or whose cell has state 3, are exempt.
            if (rows[i][2] != 0 || cells[rows[i][3]][2] == 3) {
                continue;
            }
            // Cells 55, 57 and 59 are accepted only if the cell five before them holds a board
            // entry whose type is 1.
            if (rows[i][3] == 55 || rows[i][3] == 57 || rows[i][3] == 59) {
                if (cells[rows[i][3] - 5][4] == -1) {
                    return false;
                }
                if (rows[cells[rows[i][3] - 5][4]][1] != 1) {
                    return false;
                }
            } else {
                // Cells 0, 2 and 4 need the same of the cell five after them. Any other cell makes
                // the board unstable.
                if (rows[i][3] == 0 || rows[i][3] == 2 || rows[i][3] == 4) {
                    if (cells[rows[i][3] + 5][4] == -1) {
                        return false;
                    }
                    if (rows[cells[rows[i][3] + 5][4]][1] != 1) {
                        return false;
                    }
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    // ===================== move cursor around the 60 cells, 5 per row =====================
    private final void moveCursor() {
        // Nokia arrow codes -1..-4 and the digit keys '2', '4', '6', '8' both steer.
        switch (keyCode) {
            case -4:
            case 54:
                // Left and right step linearly, so they wrap between rows of 5. For example, cell
                // 4 moves right to 5.
                cursorCell++;
                if (cursorCell > 59) {
                    cursorCell = 59;
                }
                break;
            case -3:
            case 52:
                cursorCell--;
                if (cursorCell < 0) {
                    cursorCell = 0;
                    return;
                }
                break;
            case -2:
            case 56:
                cursorCell += 5;
                // A vertical move off the grid is undone, so the cursor stays in place.
                if (cursorCell >= 60) {
                    cursorCell -= 5;
                    return;
                }
                break;
            case -1:
            case 50:
                cursorCell -= 5;
                if (cursorCell < 0) {
                    cursorCell += 5;
                    return;
                }
                break;
            default:
                return;
        }
    }

    // ===================== paint game scene (cells, cursor, tokens, panels) =====================
    private final void paintScene() {
        drawLogo();
        drawCellSprites(turn);
        drawCellSprites(otherSide);
        GameCanvas gc = this;
        short cx = gc.cells[gc.cursorCell][0];
        short cy = gc.cells[gc.cursorCell][1];
        // Two of every four frames draw whole brackets. The rest draw split halves spread 1 px
        // apart.
        if ((gc.frameCounter & 3L) < 2L) {
            gc.drawSprite(gc.sprites[6][9], cx - 14, cy, 0, 0, 10, 26, 0, 12);
            gc.drawSprite(gc.sprites[6][9], cx + 14, cy, 0, 0, 10, 26, 1, 12);
        } else {
            gc.drawSprite(gc.sprites[6][9], cx - 15, cy - 1, 0, 0, 10, 13, 0, 6);
            gc.drawSprite(gc.sprites[6][9], cx - 15, cy + 1, 0, 13, 10, 13, 0, 20);
            gc.drawSprite(gc.sprites[6][9], cx + 15, cy - 1, 0, 0, 10, 13, 1, 6);
            gc.drawSprite(gc.sprites[6][9], cx + 15, cy + 1, 0, 13, 10, 13, 1, 20);
        }
        GameCanvas gc1 = this;
        for (int i = 0; i < gc1.moveCount; i++) {
            // A history entry with tile -1 is skipped. moveCount must stay within the 50 history
            // slots.
            if (gc1.moveHistory[i][1] != -1) {
                byte cell = gc1.moveHistory[i][0];
                byte tile = gc1.moveHistory[i][1];
                byte cellIdx = (byte) cell;
                GameCanvas gc2 = gc1;
                short tx = gc1.cells[cellIdx][0];
                short ty = gc2.cells[cellIdx][1];
                switch (tile) {
                    case 0:
                        gc2.drawSprite(gc2.sprites[6][13], tx, ty, 0, 0, 11, 16, 2, 12);
                        break;
                    case 1:
                        gc2.graphics.drawImage(gc2.sprites[6][13], tx, ty, 3);
                        break;
                    case 2:
                        gc2.drawSprite(gc2.sprites[6][10], tx, ty, 0, 0, 16, 11, 1, 12);
                        break;
                    case 3:
                        gc2.graphics.drawImage(gc2.sprites[6][10], tx, ty, 3);
                        break;
                    case 4:
                        gc2.drawSprite(gc2.sprites[6][12], tx, ty, 0, 0, 13, 13, 2, 12);
                        break;
                    case 5:
                        gc2.drawSprite(gc2.sprites[6][11], tx, ty, 0, 0, 13, 13, 2, 12);
                        break;
                    case 6:
                        gc2.graphics.drawImage(gc2.sprites[6][12], tx, ty, 3);
                        break;
                    case 7:
                        gc2.graphics.drawImage(gc2.sprites[6][11], tx, ty, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        drawFooter(2);
        if (moveLocked) {
            GameCanvas gc2 = this;
            short tx = gc2.cells[gc2.bestScore][0];
            short ty = gc2.cells[gc2.bestScore][1];
            // animFrame2 picks a 44 px wide frame.
            gc2.drawSprite(gc2.sprites[6][14], tx, ty, gc2.animFrame2 * 44, 0, 44, 44, 0, 12);
        }
        switch (frameCount) {
            case 0:
                return;
            case 1:
                switch (cursor) {
                    case 3:
                        drawPanelIcon((byte) 0);
                        return;
                    case 4:
                        drawPanelIcon((byte) 1);
                        return;
                    case 5:
                        drawPanelIcon((byte) 2);
                        return;
                    case 6: {
                        GameCanvas gc2 = this;
                        int zeroX = 0;
                        int zeroY = 0;
                        int step = (gc2.sceneTick - 30 & 1) == 0 ? 1 : 3;
                        gc2.drawWindow(gc2.baseX, gc2.blueKilled, gc2.lastAttackX, gc2.lastAttackY);
                        gc2.graphics.drawImage(gc2.sprites[25][0], 0, gc2.blueKilled + 10, 16 | 4);
                        // With damage at its starting 101, shiftX is -96 and the mirrored group
                        // sits at x 336. Both start off the 240 px screen.
                        int shiftX = 5 - gc2.damage;
                        int textY = gc2.panX + 10 + 3;
                        int spare = 0;
                        int frame;
                        // Below tick 15 the frame toggles 0/1 every two frames. Up to 35 it
                        // alternates 0/2 every frame, then it holds 0.
                        if (gc2.sceneTick < 15) {
                            frame = (int) (gc2.frameCounter >> 1 & 1L);
                        } else if (gc2.sceneTick < 36) {
                            frame = (gc2.frameCounter & 1L) == 0L ? 0 : 2;
                        } else {
                            frame = 0;
                        }
                        if (gc2.lastDirection == 9) {
                            // The pieces animation only runs once the panel has come to rest at
                            // panX.
                            if (gc2.blueKilled == gc2.panX) {
                                if (gc2.sceneTick < 15) {
                                    gc2.drawMirroredTiles(235 + gc2.damage, gc2.panX + 10 + 3, frame);
                                } else if (gc2.sceneTick < 25) {
                                    gc2.drawFrameTiles(235 + gc2.damage - step, gc2.panX + 10 + 3);
                                }
                                if (gc2.sceneTick < 12) {
                                    for (int i7 = 0; i7 < 3; i7++) {
                                        gc2.drawSprite(gc2.sprites[25][10], gc2.pieceOffsets[i7][0], gc2.pieceOffsets[i7][1],
                                            (int) (gc2.frameCounter & 1L) * 53, 0, 53, 34, 0, 0);
                                    }
                                }
                                if (gc2.sceneTick >= 11) {
                                    for (int i7 = 0; i7 < 3; i7++) {
                                        // The source strip advances 31 px per tick.
                                        gc2.drawSprite(gc2.sprites[25][1], gc2.pieceOffsets[i7][0] + 53, gc2.pieceOffsets[i7][1] + 34,
                                            (gc2.sceneTick - 12) * 31, 0, 31, 33, 0, 3);
                                    }
                                    return;
                                }
                            }
                        } else if (gc2.sceneTick > 0) {
                            if (gc2.sceneTick < 30) {
                                gc2.drawRowOfTiles(shiftX, textY, frame);
                                gc2.drawMirroredTiles(235 + gc2.damage, gc2.panX + 10 + 3, frame);
                            } else if (gc2.focused == 3) {
                                gc2.drawRowOfTiles(shiftX, textY, frame);
                                if (gc2.sceneTick < 36) {
                                    gc2.drawFrameTiles(235 + gc2.damage - step, gc2.panX + 10 + 3);
                                }
                            } else if (gc2.focused == 1) {
                                if (gc2.sceneTick < 36) {
                                    gc2.drawGateFrame(shiftX, textY);
                                }
                                gc2.drawMirroredTiles(235 + gc2.damage, gc2.panX + 10 + 3, frame);
                            } else if (gc2.sceneTick < 36) {
                                gc2.drawGateFrame(shiftX, textY);
                                gc2.drawFrameTiles(235 + gc2.damage - step, gc2.panX + 10 + 3);
                            }
                            if (gc2.sceneTick > 36) {
                                gc2.drawPixels(gc2.bgPixels, 0, gc2.blueKilled + 10, 240, 108);
                                int px = gc2.charX + 20 + 2;
                                int py = gc2.panX + 108 + 10 - 1;
                                gc2.graphics.drawImage(gc2.sprites[gc2.lastDirection + 13][0], px, py, 32 | 4);
                                // nextDirection 0..2 (rightCell 0) shows frame 1 of the set.
                                // Anything higher shows frame 2.
                                if (gc2.nextDirection < 3) {
                                    // The x offset comes from iconY and the y offset from iconX.
                                    gc2.graphics.drawImage(gc2.sprites[gc2.lastDirection + 13][1], px + gc2.iconY[gc2.lastDirection],
                                        py - gc2.iconX[gc2.lastDirection], 32 | 4);
                                } else {
                                    gc2.graphics.drawImage(gc2.sprites[gc2.lastDirection + 13][2], px + gc2.iconY[gc2.lastDirection],
                                        py - gc2.iconX[gc2.lastDirection], 32 | 4);
                                }
                                if (gc2.sceneTick > 40) {
                                    gc2.graphics.setColor(6355192);
                                    int clipY = gc2.blueKilled + 15 + 108;
                                    // Reveals the text left to right. colCount 0..10 gives 0..220
                                    // px, e.g. 5 gives 110.
                                    gc2.graphics.setClip(10, clipY, gc2.blueCount * gc2.colCount / 10, gc2.redKilled);
                                    gc2.drawText(gc2.enemyTaunts[(gc2.lastDirection << 2) * 3 + gc2.nextDirection], gc2.focus, 10, clipY, gc2.blueCount, gc2.redKilled);
                                    // Restores the full screen clip so later drawing is not cut to
                                    // the text box.
                                    gc2.graphics.setClip(0, 0, 240, 320);
                                }
                            }
                        }
                        return;
                    }
                    case 7: {
                        GameCanvas gc2 = this;
                        // (320 - fontHeight - 36) >> 1 centers the message window. fontHeight 16
                        // gives 134.
                        int textY = 320 - gc2.fontHeight - 19 - 17 >> 1;
                        gc2.drawWindow(60, textY, 120, 38 + gc2.fontHeight);
                        gc2.graphics.drawString(new StringBuffer().append(gc2.gameMessages[5]).append(gc2.currentLevel).append(gc2.gameMessages[6]).toString(), 120, textY + 19, 17);
                        return;
                    }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // ===================== slide the panel in and let it bounce to rest =====================
    private final void updateBounce() {
        // This is the falling phase. After resetState the step grows by 50 per tick (30, 80, 130
        // ...). bounceSpeed still being 10 marks that the panel has not landed yet.
        blueKilled += combo;
        combo += 50;
        // The first overshoot snaps the panel 10 px above rest and moves bounceSpeed off 10, which
        // starts the bounce. Because combo keeps growing, every later tick overshoots and snaps
        // here too.
        if (blueKilled >= panX + bounceSpeed) {
            blueKilled = panX - bounceSpeed;
            bounceSpeed--;
        }
        // Worked run from the first landing: tick ends at panX-1, panX-17, panX-1, then panX.
        // After bounceSpeed reaches 0 it only decreases, so every later tick ends exactly at panX.
        if (bounceSpeed != 10) {
            blueKilled += bounceSpeed * bounceDir;
            bounceSpeed -= bounceCount;
            bounceCount++;
            bounceDir = -bounceDir;
            if (bounceSpeed <= 0) {
                blueKilled = panX;
            }
        }
    }

    // ===================== tick the timer; on expiry, raise event 5 =====================
    private final void updateTimer() {
        timeLeft--;
        // Unless timeLeft is reset, event 5 fires again on every later tick.
        if (timeLeft <= 0) {
            applyEvent((byte) 5);
        }
    }
}
