import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for a fixed 240 x 320 screen. paint draws the screen chosen by phase.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    //变量定义
    private byte phase = 0;
    private byte phase2 = 0;
    private byte subState = 0;
    private byte resourceCount = 0;
    private byte animFrame2 = 0;
    private byte difficulty = 1;
    private byte boardPhase = 0;
    private byte boardType[][] = new byte[25][7];
    private byte counts[] = new byte[7];
    private byte opponentFlags[] = new byte[7];
    /**
     * Per-piece record as read in paint: [0] and [1] screen position, [3] == -1 hides it, [4] row
     * in boardType, [6] side index into enabled and frameIndex.
     */
    private short fromRow[] = new short[7];
    private short opponentPos[] = new short[7];
    private byte counter2 = 0;
    private byte turn = 1;
    private byte otherSide = 0;
    /**
     * Indexed by side 0..2, the same index as frameIndex.
     */
    private boolean enabled[] = {
        false, true, false
    };
    private int frameIndex[] = {
        -1, -1, -1
    };
    private byte cursor2 = 0;
    private byte currentLevel = 1;
    private byte pendingIndex = -1;
    /**
     * Monospace face (32), plain style (0), small size (8).
     */
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    /**
     * The width of this one glyph is used everywhere as the per-character cell width.
     */
    private final int cellWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private byte animStep2 = 0;
    private byte leftPressed = 0;
    private String formationNames[] = {
        "\u9635\u578b\u4e00", "\u9635\u578b\u4e8c", "\u9635\u578b\u4e09", "\u9635\u578b\u56db", "\u9635\u578b\u4e94"
    };
    /**
     * One flag per cell of the 12-cell medal grid. 1 draws the cell's overlay image.
     */
    private byte credits[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0
    };
    private byte choice = 0;
    private int focus = 0;
    private long frameCounter = 0L;
    private int menuIndex = 0;
    private byte scrollOffset = 0;
    private boolean dirty;
    private Image sprites[][] = new Image[27][];
    private final int objectTable[][] = new int[30][6];
    private final byte menuOrder[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    private byte boardOffsetX = -30;
    private byte boardOffsetY = 10;
    private byte fieldX = 0;
    private byte bounceOffset = 5;
    private byte hold = 0;
    /**
     * Indexed by hold, which must be 0..3.
     */
    private final byte stepsForward[] = {
        1, 4, 3, 2
    };
    private final byte stepsBackward[] = {
        1, 2, 3, 4
    };
    private byte animFrame = 0;
    private byte blink = 0;
    private boolean enabled2 = true;
    private Image backgroundImage;
    private int introStage;
    private int animTick = 0;
    private final int[][] offsetTable;
    private int blueKilled;
    private int bounceDir;
    private int damageStep;
    private int colCount;
    private int highlight;
    private int bonus;
    private int focused;
    private final byte slotCounts[];
    private final short dialogWidth;
    private final short dialogHeight;
    private final short helpPanelWidth;
    private final short boxWidth;
    private final short boxHeight;
    private int elapsed;
    private short cameraX2;
    private short cameraY2;
    private int originX;
    private int elapsed2;
    private final int menuItemHeight;
    private byte effectSounds[];
    private final int panelWidth;
    private final int panelHeight;
    private int scrollIndex;
    private byte dialogIcons[];
    private String message;
    private final String promptTexts[];
    private int buyIndex;
    private byte accountFlag;
    private short bgPixels[];

    public final void paint(Graphics g) {
        try {
            graphics = g;
            // Fetched on every paint because it wraps the Graphics passed to this call.
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setFont(font);
            // While dirty is set, only the loading bar is drawn.
            if (dirty) {
                drawLoadBar();
                return;
            }
            GameCanvas c = this;
            if (dirty) {
                c.drawLoadBar();
                return;
            }
            switch (c.phase) {
            case 0:
                // In phase 0, introStage 2 shows sprites. Otherwise the background image is
                // centred on white, and nothing is drawn while it is null.
                if (c.introStage == 2) {
                    c.drawSprites();
                    return;
                }
                if (c.backgroundImage != null) {
                    c.graphics.setClip(0, 0, 240, 320);
                    c.graphics.setColor(0xffffff);
                    c.graphics.fillRect(0, 0, 240, 320);
                    // Shift binds looser than minus, so this is (240 - width) >> 1, which centres
                    // the image. A 200 px wide image lands at x = 20.
                    c.graphics.drawImage(c.backgroundImage, 240 - c.backgroundImage.getWidth() >> 1, 320 - c.backgroundImage.getHeight() >> 1, 0);
                    return;
                }
                break;

            case 1: {
                GameCanvas view = c;
                c.graphics.setClip(0, 0, 240, 320);
                view.graphics.setColor(0x151530);
                view.graphics.fillRect(0, 0, 240, 320);
                // On even frames, and only while boardOffsetY is 0, the image is lifted by
                // bounceOffset. It gives a one-frame bob.
                view.graphics.drawImage(view.sprites[0][0], 0, (view.frameCounter & 1L) == 0L ? view.boardOffsetY != 0 ? 0 : -view.bounceOffset : 0, 20);
                if (view.blink == 1 || view.blink == 3 || view.blink == 7) {
                    view.graphics.setColor(0xe6a671);
                    view.graphics.drawLine(108, 203, 125, 186);
                    view.graphics.drawLine(117, 188, 125, 180);
                    view.graphics.drawLine(131, 174, 143, 162);
                } else {
                    view.graphics.drawImage(view.sprites[0][10], 86, 207, 20);
                }
                if (view.animFrame <= 5 && view.animFrame % 2 == 0) {
                    view.graphics.drawImage(view.sprites[0][11], 169, 186, 20);
                }
                // The source offset steps by 17 per menuOrder entry, matching the height 17
                // passed, e.g. entry 3 starts at 51.
                view.drawSprite(view.sprites[0][9], 120, 308, 0, view.menuOrder[view.menuIndex] * 17, 64, 17, 0, 12);
                // The two 15 px arrows sit symmetrically about the centre and both move one pixel
                // outward on odd frames.
                view.drawSprite(view.sprites[0][2], 56 + ((view.frameCounter & 1L) == 0L ? 15 : 16), 308, 0, 0, 15, 7, 0, 12);
                view.drawSprite(view.sprites[0][2], 120 - ((view.frameCounter & 1L) == 0L ? 15 : 16) + 64, 308, 0, 0, 15, 7, 1, 12);
                switch (view.fieldX) {
                case 0:
                    view.playMusic(10, 1);
                    view.graphics.drawImage(view.sprites[0][3], 56, 51, 20);
                    break;

                case 1:
                    view.graphics.drawImage(view.sprites[0][4], 35, 36, 20);
                    break;

                case 2:
                    view.graphics.drawImage(view.sprites[0][5], -3, 4, 20);
                    break;

                case 3:
                    view.graphics.drawImage(view.sprites[0][5], -3, 4, 20);
                    view.graphics.drawImage(view.sprites[0][6], 37, 32, 20);
                    // On even frames this image is raised by boardOffsetY, so a nonzero
                    // boardOffsetY makes it shake.
                    view.graphics.drawImage(view.sprites[0][7], 101, view.boardOffsetX - ((view.frameCounter & 1L) == 0L ? view.boardOffsetY : (byte) 0), 20);
                    if (view.boardOffsetY == 0) {
                        if (view.bounceOffset != 0) {
                            view.playMusic(5, 1);
                        }
                        view.graphics.drawImage(view.sprites[0][1], 93, 55, 20);
                    }
                    if (view.bounceOffset == 0) {
                        view.playMusic(2, -1);
                        // hold must stay in 0..3, the length of both step tables. Each step picks
                        // a 13 px frame, e.g. stepsForward[1] = 4 gives source x 52.
                        view.drawSprite(view.sprites[0][8], 109, 32, 13 * view.stepsForward[view.hold], 0, 13, 9, 0, 0);
                        view.drawSprite(view.sprites[0][8], 131, 29, 13 * view.stepsBackward[view.hold], 0, 13, 9, 0, 0);
                    }
                    break;

                default:
                    break;
                }
                GameCanvas target = view;
                // objectTable rows: [0] x, [1] y, [4] side of a square, [5] RGB colour. Columns 2
                // and 3 are not read here.
                for (int i = 0; i < 30; i++) {
                    target.graphics.setColor(target.objectTable[i][5]);
                    target.graphics.fillRect(target.objectTable[i][0], target.objectTable[i][1], target.objectTable[i][4], target.objectTable[i][4]);
                }
                return;
            }

            case 2:
                c.paintScene();
                return;

            case 3:
                c.paintScene();
                c.paintPanel();
                return;

            case 4: {
                GameCanvas view = c;
                c.drawBackground();
                view.drawSprite(view.sprites[4][10], 5, 6, 0, 96, 61, 16, 0, 0);
                view.graphics.setColor(0x4090c8);
                view.drawText(view.infoTexts[1], view.focus, 15, 30, 210, 270);
                view.drawScrollArrow();
                view.drawFooter(4);
                return;
            }

            case 5: {
                GameCanvas view = c;
                c.drawBackground();
                view.drawSprite(view.sprites[4][10], 5, 6, 0, 80, 61, 16, 0, 0);
                view.graphics.setColor(0x4090c8);
                view.drawText(view.infoTexts[0], view.focus, 20, 30, 200, 270);
                view.drawScrollArrow();
                view.drawFooter(5);
                return;
            }

            case 7: {
                GameCanvas view = c;
                c.drawBackground();
                view.drawSprite(view.sprites[4][10], 5, 6, 0, 64, 61, 16, 0, 0);
                if (view.subState == 0) {
                    // Left arrow x centres a box two glyphs wide. cellWidth 12 gives x = 108.
                    int x = 240 - (view.cellWidth << 1) >> 1;
                    // The 7 px arrow is vertically centred on the first text line.
                    int arrowY = 160 - view.fontHeight - 20 + (view.fontHeight - 7 >> 1);
                    if (view.focus == 0) {
                        view.graphics.setColor(0x60f8f8);
                        view.graphics.drawImage(view.sprites[4][12], x + ((view.frameCounter & 1L) == 0L ? 0 : 1), arrowY, 20);
                        // The right arrow sits 4 * (cellWidth + 4) px to the right of the left
                        // one, e.g. 64 for cellWidth 12.
                        view.drawSprite(view.sprites[4][12], x + (view.cellWidth + 4 << 2) + ((view.frameCounter & 1L) == 0L ? 1 : 0), arrowY, 0, 0, 5, 7, 1, 0);
                    } else {
                        view.graphics.setColor(0x4090c8);
                        view.graphics.drawImage(view.sprites[4][12], x, arrowY, 20);
                        view.drawSprite(view.sprites[4][12], x + (view.cellWidth + 4 << 2), arrowY, 0, 0, 5, 7, 1, 0);
                    }
                    int labelY = 160 - view.fontHeight - 20;
                    // Anchor 24 (TOP | RIGHT) ends the label at x. The value after it is centred
                    // between the two arrows with TOP | HCENTER.
                    view.graphics.drawString(view.infoTexts[5], x, labelY, 24);
                    view.graphics.drawString(view.infoTexts[7 + view.difficulty], x + (view.cellWidth + 4 << 1) + 2, labelY, 17);
                    if (view.focus == 1) {
                        view.graphics.setColor(0x60f8f8);
                        view.graphics.drawImage(view.sprites[4][12], x + ((view.frameCounter & 1L) == 0L ? 0 : 1), 150 + (view.fontHeight - 7 >> 1), 20);
                        view.drawSprite(view.sprites[4][12], x + (view.cellWidth + 4 << 2) + ((view.frameCounter & 1L) == 0L ? 1 : 0), 150 + (view.fontHeight - 7 >> 1), 0, 0, 5, 7, 1, 0);
                    } else {
                        view.graphics.setColor(0x4090c8);
                        view.graphics.drawImage(view.sprites[4][12], x, 150 + (view.fontHeight - 7 >> 1), 20);
                        view.drawSprite(view.sprites[4][12], x + (view.cellWidth + 4 << 2), 150 + (view.fontHeight - 7 >> 1), 0, 0, 5, 7, 1, 0);
                    }
                    view.graphics.drawString(view.infoTexts[6], x, 150, 24);
                    view.graphics.drawString(view.infoTexts[8 + (view.enabled2 ? 0 : 1)], x + (view.cellWidth + 4 << 1) + 2, 150, 17);
                } else {
                    view.graphics.setColor(0x4090c8);
                    view.graphics.drawString(view.infoTexts[10], 120, 160, 33);
                }
                view.drawFooter(7);
                break;
            }

            case 8: {
                GameCanvas view = c;
                c.graphics.setClip(0, 0, 240, 320);
                view.graphics.setColor(0x06171a);
                view.graphics.fillRect(0, 0, 240, 320);
                // Centring by length * cellWidth relies on the monospace font giving every glyph
                // the same width.
                int x = 240 - view.infoTexts[2].length() * view.cellWidth >> 1;
                int y = 320 - view.fontHeight >> 1;
                view.graphics.setColor(0x4090c8);
                view.graphics.drawString(view.infoTexts[2], x, y, 0);
                view.graphics.setColor(0x60f8f8);
                view.graphics.drawString(view.infoTexts[3], 0, 320 - view.fontHeight, 0);
                // One cellWidth from the right edge leaves room for a one-glyph label.
                view.graphics.drawString(view.infoTexts[4], 240 - view.cellWidth, 320 - view.fontHeight, 0);
                return;
            }

            case 9:
                c.drawSprites();
                return;

            case 10: {
                // phase2 picks a 16 px header strip, headerIndex << 4, e.g. 3 gives 48. Other
                // screens pass fixed rows of the same strip.
                byte headerIndex = c.phase2;
                GameCanvas view = c;
                c.graphics.setColor(0xd6c082);
                view.graphics.fillRect(0, 0, 240, 320);
                view.drawWindow(0, 0, 240, 128);
                view.drawWindow(0, 129, 240, 178);
                view.graphics.drawImage(view.sprites[4][8], 0, 0, 20);
                view.drawSprite(view.sprites[4][10], 5, 6, 0, headerIndex << 4, 61, 16, 0, 0);
                view.drawFooter(10);
                view.graphics.setColor(0x4090c8);
                view.graphics.drawString(view.gameMessages[view.currentLevel], 120, 62, 33);
                if (view.currentLevel == 0) {
                    view.graphics.drawString(view.gameMessages[3], 100, 66, 24);
                    // The bound uses <=, so slotCounts[cursor2] + 1 icons are drawn, e.g. 2 gives
                    // icons at x 120, 135 and 150.
                    for (int i = 0; i <= view.slotCounts[view.cursor2]; i++) {
                        view.graphics.drawImage(view.sprites[11][3], 120 + 15 * i, 69, 17);
                    }
                }
                // Eight slots in two rows of four, 53 px apart, with the rows at y 168 and 236.
                // cursor2 must be 0..7 here.
                for (int k = 0; k < 8; k++) {
                    if (k < 4) {
                        view.graphics.drawImage(view.sprites[11][0], 25 + 53 * k, 168, 20);
                    } else {
                        view.graphics.drawImage(view.sprites[11][0], 25 + 53 * (k - 4), 236, 20);
                    }
                }
                if (view.cursor2 < 4) {
                    view.graphics.drawImage(view.sprites[11][2], 25 + 53 * view.cursor2 + 12, 168 - ((view.frameCounter & 1L) == 0L ? 7 : 8), 20);
                    view.graphics.drawImage(view.sprites[11][1], 25 + 53 * view.cursor2, 168, 20);
                } else {
                    view.graphics.drawImage(view.sprites[11][2], 25 + 53 * (view.cursor2 - 4) + 12, 236 - ((view.frameCounter & 1L) == 0L ? 7 : 8), 20);
                    view.graphics.drawImage(view.sprites[11][1], 25 + 53 * (view.cursor2 - 4), 236, 20);
                }
                for (int l = 0; l < 8; l++) {
                    if (l < 4) {
                        // frameIndex[1] marks the slot drawn from the highlighted sheet. Each
                        // slot's image is a 40 px strip at l * 40.
                        if (view.frameIndex[1] == l) {
                            view.drawSprite(view.sprites[7][1], 25 + 53 * l + 14, 184, l * 40, 0, 40, 25, 0, 12);
                        } else {
                            view.drawSprite(view.sprites[7][0], 25 + 53 * l + 14, 184, l * 40, 0, 40, 25, 0, 12);
                        }
                    } else if (view.frameIndex[1] == l) {
                        view.drawSprite(view.sprites[7][1], 25 + 53 * (l - 4) + 14, 252, l * 40, 0, 40, 25, 0, 12);
                    } else {
                        view.drawSprite(view.sprites[7][0], 25 + 53 * (l - 4) + 14, 252, l * 40, 0, 40, 25, 0, 12);
                    }
                }
                return;
            }

            case 11: {
                c.paintScene();
                GameCanvas view = c;
                int x = 240 - view.dialogWidth >> 1;
                int y = 320 - view.dialogHeight >> 1;
                view.drawWindow(x, y, view.dialogWidth, view.dialogHeight);
                view.graphics.drawImage(view.sprites[4][9], x + 10 + 4, y + 10 + 4 + (view.fontHeight - 6 >> 1) + view.menuIndex * (view.fontHeight + 1), 20);
                // Two rows, fontHeight + 2 apart, starting here straddle the screen middle at 160.
                int top = 160 - view.fontHeight - 2;
                for (int i = 0; i < 2; i++) {
                    view.graphics.setColor(0x4090c8);
                    if (view.menuIndex == i) {
                        view.graphics.setColor(0x60f8f8);
                    }
                    view.graphics.drawString(view.layoutMessages[i], 130, top + i * (view.fontHeight + 2), 17);
                }
                view.drawFooter(11);
                return;
            }

            case 12: {
                c.paintScene();
                GameCanvas view = c;
                int x = 240 - view.helpPanelWidth >> 1;
                int y = 320 - view.dialogHeight >> 1;
                view.drawWindow(x, y, view.helpPanelWidth, view.dialogHeight);
                view.graphics.setColor(0x60f8f8);
                view.graphics.drawString(view.layoutMessages[3], 120, y + (view.dialogHeight - view.fontHeight >> 1), 17);
                view.drawFooter(12);
                return;
            }

            case 13:
            case 16: {
                c.paintScene();
                GameCanvas view = c;
                int x = 240 - view.boxWidth >> 1;
                int y = 320 - view.boxHeight >> 1;
                view.drawWindow(x, y, view.boxWidth, view.boxHeight);
                int textY = y + 10 + 1;
                view.graphics.setColor(0x60f8f8);
                // menuIndex selects one of the five names. The arrows hide at 0 and 4, so it must
                // stay in 0..4.
                view.graphics.drawString(view.formationNames[view.menuIndex], 120, textY, 17);
                int arrowX = x + 10 + 4;
                int arrowY = textY + (view.fontHeight - 5 >> 1);
                if (view.menuIndex != 0) {
                    view.graphics.drawImage(view.sprites[4][12], arrowX + ((view.frameCounter & 1L) == 0L ? 0 : 1), arrowY, 20);
                }
                if (view.menuIndex != 4) {
                    view.drawSprite(view.sprites[4][12], arrowX + ((view.frameCounter & 1L) == 0L ? 1 : 0) + view.boxWidth - 20 - 8 - 7, arrowY, 0, 0, 5, 7, 1, 0);
                }
                view.drawFooter(13);
                return;
            }

            case 14:
                c.paintScene();
                c.drawMessage();
                return;

            case 15: {
                c.paintScene();
                GameCanvas view = c;
                // blueKilled is used as the y of this window and of the image drawn last.
                view.drawWindow(96, view.blueKilled, 47, 53);
                view.drawWindow(view.cameraX2 - 30, 123, 60, 73);
                short leftX = view.cameraX2;
                view.graphics.drawImage(view.sprites[11][0], leftX, 135, 17);
                // turn and otherSide index frameIndex, which has three entries, so they must be
                // 0..2.
                view.drawSprite(view.sprites[7][0], leftX, 135, view.frameIndex[view.turn] * 40, 0, 40, 25, 0, 20);
                view.drawSprite(view.sprites[12][0], leftX, 165, view.turn * 20, 0, 20, 19, 0, 20);
                view.drawWindow(view.cameraY2 - 30, 123, 60, 73);
                short rightX = view.cameraY2;
                view.graphics.drawImage(view.sprites[11][0], rightX, 135, 17);
                view.drawSprite(view.sprites[7][0], rightX, 135, view.frameIndex[view.otherSide] * 40, 0, 40, 25, 0, 20);
                view.drawSprite(view.sprites[12][0], rightX, 165, view.otherSide * 20, 0, 20, 19, 0, 20);
                view.graphics.drawImage(view.sprites[12][1], 96, view.blueKilled, 20);
                return;
            }

            case 17:
                c.drawStatsScreen();
                return;

            case 18:
                c.drawMenu();
                return;

            case 19: {
                GameCanvas view = c;
                c.graphics.setColor(0xd6c082);
                view.graphics.fillRect(0, 0, 240, 320);
                view.drawWindow(0, 0, 240, 306);
                view.graphics.drawImage(view.sprites[4][8], 0, 0, 20);
                view.drawSprite(view.sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
                view.graphics.setColor(0x4090c8);
                view.drawText(view.challengeLabels[7], 0, 60 - view.cellWidth, 160 - (view.fontHeight << 1), 120 + (view.cellWidth << 1), 5 * view.fontHeight);
                view.drawFooter(18);
                return;
            }

            case 20:
                c.drawFormation();
                return;

            case 21:
                c.drawFormation();
                c.drawPanel();
                return;

            case 22: {
                c.paintScene();
                GameCanvas view = c;
                int x = 240 - view.panelWidth >> 1;
                int y = 320 - view.panelHeight >> 1;
                view.drawWindow(x, y, view.panelWidth, view.panelHeight);
                if (view.subState == 0) {
                    view.graphics.drawImage(view.sprites[4][11], x + view.panelWidth - 19 - 2, y + ((view.frameCounter & 1L) == 0L ? 0 : 1) + view.panelHeight - 19, 20);
                    view.drawSprite(view.sprites[4][11], x + view.panelWidth - 19 - 2, y + ((view.frameCounter & 1L) == 0L ? 1 : 0) + view.panelHeight - 19 - 10 - 2, 0, 0, 7, 5, 2, 0);
                    view.graphics.drawImage(view.sprites[4][9], x + 10 + 4, y + 10 + 4 + (view.fontHeight - 6 >> 1) + (view.menuIndex - view.scrollOffset) * (view.fontHeight + 1), 20);
                    int textX = x + 19 + 15 + (view.cellWidth * 5 >> 1);
                    int textY = y + 10 + 4;
                    // Five rows are visible. effectSounds needs at least scrollOffset + 5 entries,
                    // and the pointer row is menuIndex - scrollOffset.
                    for (int i = 0; i < 5; i++) {
                        view.graphics.setColor(0x4090c8);
                        if (view.menuIndex == i + view.scrollOffset) {
                            view.graphics.setColor(0x60f8f8);
                        }
                        view.graphics.drawString(view.menuLabels[view.effectSounds[i + view.scrollOffset]], textX, textY + i * (view.fontHeight + 1), 17);
                    }
                    view.drawFooter(22);
                    break;
                }
                // subState 0 shows the list, 1 the win popup, anything else the lose popup.
                if (view.subState == 1) {
                    view.drawWinPopup();
                    break;
                }
                view.drawLosePopup();
                return;
            }

            case 23: {
                c.paintScene();
                GameCanvas view = c;
                // fromRow[3] == -1 means nothing beyond the scene is drawn, not even the footer.
                if (c.fromRow[3] != -1) {
                    short x = view.fromRow[0];
                    short y = view.fromRow[1];
                    // State 0 blinks on 4 of every 8 frames. Other states show on 5 of 8, via
                    // (frameCounter & 7) < 5.
                    if (view.counts[0] == 0) {
                        // blinking marker
                        if ((view.frameCounter & 7L) < 4L) {
                            // A side that is not enabled, with counts[5] not 1, uses its own image
                            // from sprites[6] at index frameIndex << 1. Otherwise the side's 40 px
                            // strip in sprites[7][0] is used.
                            if (!view.enabled[view.fromRow[6]] && view.counts[5] != 1) {
                                view.drawSprite(view.sprites[6][view.frameIndex[view.fromRow[6]] << 1], x, y, 0, 0, 28, 18, 0, 12);
                            } else {
                                view.drawSprite(view.sprites[7][0], x, y, 40 * view.frameIndex[view.fromRow[6]], 0, 40, 25, 0, 12);
                            }
                        }
                    } else if ((view.frameCounter & 7L) < 5L) {
                        if (!view.enabled[view.fromRow[6]] && view.counts[5] != 1) {
                            if (view.difficulty == 2) {
                                view.drawSprite(view.sprites[6][view.frameIndex[view.fromRow[6]]], x, y, 0, 0, 28, 18, 0, 12);
                            } else {
                                // sprites[26] holds two images per frameIndex value, at 2f and 2f
                                // + 1. sprites[23] holds five per value, at 5f + 1 .. 5f + 5,
                                // after a shared entry 0.
                                view.graphics.drawImage(view.sprites[26][view.frameIndex[view.fromRow[6]] << 1], x - 10, y, 3);
                                view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
                                view.graphics.drawImage(view.sprites[26][(view.frameIndex[view.fromRow[6]] << 1) + 1], x - 6 + 15, y - 2 + 3, 3);
                            }
                        } else if (view.difficulty == 2) {
                            view.drawSprite(view.sprites[6][view.frameIndex[view.fromRow[6]]], x, y, 28, 0, 28, 18, 0, 12);
                            // counts[1] must be at least 1, because row counts[1] - 1 of
                            // offsetTable is read. With 0 the lookup throws, and the catch at the
                            // end drops the rest of the frame.
                            view.drawSprite(view.sprites[6][8], x - 6, y - 2, view.offsetTable[view.counts[1] - 1][0] * 11, 0, 11, 12, 0, 12);
                            view.drawSprite(view.sprites[6][8], x + 6, y - 2, view.offsetTable[view.counts[1] - 1][1] * 11, 0, 11, 12, 0, 12);
                        } else {
                            if (view.boardType[view.fromRow[4]][1] == 2) {
                                view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 2], x - 6 - 2, y - 2 + 2, 0, 0, 23, 28, 0, 12);
                            } else if (view.boardType[view.fromRow[4]][1] == 1) {
                                view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 3], x - 6 - 2, y - 2 + 2, 0, 0, 20, 15, 0, 12);
                            } else if (view.boardType[view.fromRow[4]][1] > 2) {
                                view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 4], x - 6 - 2, y - 2 + 5, 0, 0, 17, 12, 0, 12);
                                view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 5], x - 6 - 4, y - 2 - 6, (view.boardType[view.fromRow[4]][1] - 3) * 23, 0, 23, 23, 0, 12);
                            }
                            view.drawSprite(view.sprites[23][view.frameIndex[view.fromRow[6]] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
                            // The 13 px frame starts at (value - 1) * 13, e.g. value 2 gives 13.
                            view.drawSprite(view.sprites[23][0], x - 6 + 13, y - 2 + 1, (view.boardType[view.fromRow[4]][1] - 1) * 13, 0, 13, 13, 0, 12);
                        }
                    }
                    // This block repeats the one above for the other piece, with opponentFlags and
                    // opponentPos in place of counts and fromRow. opponentFlags[0] == -1 hides it.
                    if (view.opponentFlags[0] != -1) {
                        short x2 = view.opponentPos[0];
                        short y2 = view.opponentPos[1];
                        if (view.opponentFlags[0] == 0) {
                            if (!view.enabled[view.opponentPos[6]] && view.opponentFlags[5] != 1) {
                                if ((view.frameCounter & 7L) < 4L) {
                                    view.drawSprite(view.sprites[6][view.frameIndex[view.opponentPos[6]] << 1], x2, y2, 0, 0, 28, 18, 0, 12);
                                }
                            } else if ((view.frameCounter & 7L) < 4L) {
                                view.drawSprite(view.sprites[7][0], x2, y2, 40 * view.frameIndex[view.opponentPos[6]], 0, 40, 25, 0, 12);
                            }
                        } else if (!view.enabled[view.opponentPos[6]] && view.opponentFlags[5] != 1) {
                            if ((view.frameCounter & 7L) < 5L) {
                                if (view.difficulty == 2) {
                                    view.drawSprite(view.sprites[6][view.frameIndex[view.opponentPos[6]]], x2, y2, 0, 0, 28, 18, 0, 12);
                                } else {
                                    view.graphics.drawImage(view.sprites[26][view.frameIndex[view.opponentPos[6]] << 1], x2 - 10, y2, 3);
                                    view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 1], x2 - 6 + 15, y2 - 2 + 3, 44, 0, 22, 20, 0, 12);
                                    view.graphics.drawImage(view.sprites[26][(view.frameIndex[view.opponentPos[6]] << 1) + 1], x2 - 6 + 15, y2 - 2 + 3, 3);
                                }
                            }
                        } else if ((view.frameCounter & 7L) < 5L) {
                            if (view.difficulty == 2) {
                                view.drawSprite(view.sprites[6][view.frameIndex[view.opponentPos[6]]], x2, y2, 28, 0, 28, 18, 0, 12);
                                view.drawSprite(view.sprites[6][8], x2 - 6, y2 - 2, view.offsetTable[view.opponentFlags[1] - 1][0] * 11, 0, 11, 12, 0, 12);
                                view.drawSprite(view.sprites[6][8], x2 + 6, y2 - 2, view.offsetTable[view.opponentFlags[1] - 1][1] * 11, 0, 11, 12, 0, 12);
                            } else {
                                if (view.boardType[view.opponentPos[4]][1] == 2) {
                                    view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 2], x2 - 6 - 2, y2 - 2 + 2, 0, 0, 23, 28, 0, 12);
                                } else if (view.boardType[view.opponentPos[4]][1] == 1) {
                                    view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 3], x2 - 6 - 2, y2 - 2 + 2, 0, 0, 20, 15, 0, 12);
                                } else if (view.boardType[view.opponentPos[4]][1] > 2) {
                                    view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 4], x2 - 6 - 2, y2 - 2 + 5, 0, 0, 17, 12, 0, 12);
                                    view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 5], x2 - 6 - 4, y2 - 2 - 6, (view.boardType[view.opponentPos[4]][1] - 3) * 23, 0, 23, 23, 0, 12);
                                }
                                view.drawSprite(view.sprites[23][view.frameIndex[view.opponentPos[6]] * 5 + 1], x2 - 6 + 15, y2 - 2 + 3, 44, 0, 22, 20, 0, 12);
                                view.drawSprite(view.sprites[23][0], x2 - 6 + 13, y2 - 2 + 1, (view.boardType[view.opponentPos[4]][1] - 1) * 13, 0, 13, 13, 0, 12);
                            }
                        }
                    }
                    view.drawFooter(-1);
                }
                return;
            }

            case 24: {
                c.paintScene();
                GameCanvas view = c;
                // Roughly centres a box of height fontHeight + 38, e.g. fontHeight 14 gives y =
                // 135.
                int y = 320 - view.fontHeight - 19 - 17 >> 1;
                view.drawWindow(0, y, 240, 38 + view.fontHeight);
                view.graphics.setColor(0x4090c8);
                view.graphics.drawString(new StringBuffer().append(view.gameMessages[4]).append(view.currentLevel).toString(), 120, y + 19, 17);
                return;
            }

            case 25: {
                GameCanvas view = c;
                c.graphics.setColor(0xd6c082);
                view.graphics.fillRect(0, 0, 240, 320);
                view.drawWindow(0, 0, 240, 128);
                view.drawWindow(0, 129, 240, 178);
                view.graphics.drawImage(view.sprites[4][8], 0, 0, 20);
                view.drawSprite(view.sprites[4][10], 5, 6, 0, 48, 61, 16, 0, 0);
                view.graphics.setColor(0x4090c8);
                view.drawText(view.medalTexts[view.cursor2], 0, 20, 30, 200, 3 * (view.fontHeight + 3));
                for (int k = 0; k < 12; k++) {
                    // Twelve cells in a 4 x 3 grid: column k & 3, row k >> 2. For example k = 6
                    // sits at (143, 215). credits[k] == 1 adds the overlay image, and cursor2 must
                    // be 0..11.
                    view.graphics.drawImage(view.sprites[11][0], 51 + (k & 3) * 46, 174 + (k >> 2) * 41, 3);
                    if (view.credits[k] == 1) {
                        view.graphics.drawImage(view.sprites[10][k], 51 + (k & 3) * 46, 174 + (k >> 2) * 41, 3);
                    }
                }
                view.graphics.drawImage(view.sprites[11][2], 48 + (view.cursor2 & 3) * 46, 160 - ((view.frameCounter & 1L) == 0L ? 7 : 8) + (view.cursor2 >> 2) * 41, 20);
                view.graphics.drawImage(view.sprites[11][1], 51 + (view.cursor2 & 3) * 46, 174 + (view.cursor2 >> 2) * 41, 3);
                view.drawFooter(25);
                return;
            }

            case 26: {
                c.paintScene();
                GameCanvas view = c;
                // Shift binds looser than plus, so the height is (10 + fontHeight) * 2. The box
                // spans the same distance above and below y = 151, e.g. fontHeight 14 puts it from
                // 127 to 175.
                c.drawWindow(60, 151 - (10 + view.fontHeight), 120, 10 + view.fontHeight << 1);
                view.graphics.setColor(0x4090c8);
                // Anchor 33 (BOTTOM | HCENTER) puts this line just above y = 151, and the next
                // line's anchor 17 (TOP | HCENTER) puts it just below, so the two values stack
                // around the box centre.
                view.graphics.drawString(new StringBuffer().append(view.challengeLabels[2]).append(view.highlight).toString(), 120, 151, 33);
                view.graphics.drawString(new StringBuffer().append(view.challengeLabels[3]).append(view.bonus).toString(), 120, 151, 17);
                view.drawFooter(-1);
                return;
            }

            case 27:
            case 28: {
                GameCanvas view = c;
                // Centres the box within the 303 px above the footer row.
                int y = 303 - (20 + view.fontHeight + 28) >> 1;
                view.drawWindow(240 - 10 * view.cellWidth - 20 >> 1, y, 10 * view.cellWidth + 20, 20 + view.fontHeight + 28 + 5);
                view.graphics.setColor(0x4090c8);
                view.graphics.drawImage(view.sprites[11][0], 120, y + 10 + view.fontHeight, 17);
                // Phase 28 always shows text 19 with medal image 7. Phase 27 picks both by choice.
                if (view.phase == 28) {
                    view.graphics.drawString(view.medalTexts[19], 120, y + 10, 17);
                    view.graphics.drawImage(view.sprites[10][7], 120, y + 10 + view.fontHeight + 2, 17);
                } else {
                    view.graphics.drawString(view.medalTexts[12 + view.choice], 120, y + 10, 17);
                    view.graphics.drawImage(view.sprites[10][view.choice], 120, y + 10 + view.fontHeight + 2, 17);
                }
                view.drawFooter(-1);
                return;
            }

            case 29: {
                GameCanvas view = c;
                int x = 240 - view.boxWidth >> 1;
                int y = 320 - view.boxHeight >> 1;
                view.drawWindow(x, y, view.boxWidth, view.boxHeight);
                view.graphics.setColor(0x4090c8);
                view.graphics.drawString(view.layoutMessages[9], 120, y + 10 + 1, 17);
                return;
            }

            case 30: {
                GameCanvas view = c;
                // Wrap estimate at 160 px per line. For example, 20 glyphs * 12 px = 240 gives 2
                // lines. An exact multiple, such as 160 px, also counts one extra line.
                int lines = c.gameMessages[7 + view.leftPressed].length() * view.cellWidth / 160 + 1;
                int h = 34 + view.fontHeight * lines;
                int y = 132 - (h >> 1);
                view.drawWindow(30, y, 180, h);
                view.graphics.setColor(0x4090c8);
                // A single line is drawn centred directly. The break leads to the same final
                // return as the wrapped path.
                if (lines == 1) {
                    view.graphics.drawString(view.gameMessages[7 + view.leftPressed], 120, y + 19, 17);
                    break;
                }
                // The text area is two lines high, (fontHeight + 2) * 2.
                view.drawText(view.gameMessages[7 + view.leftPressed], 0, 49, y + 19, 156, view.fontHeight + 2 << 1);
                return;
            }

            case 31: {
                GameCanvas view = c;
                int x = 240 - view.helpPanelWidth >> 1;
                int y = 320 - view.dialogHeight >> 1;
                view.drawWindow(x, y, view.helpPanelWidth, view.dialogHeight);
                view.graphics.setColor(0x4090c8);
                view.graphics.drawString(view.layoutMessages[2], 120, y + (view.dialogHeight - view.fontHeight >> 1), 17);
                view.drawFooter(12);
                return;
            }

            case 32: {
                c.paintScene();
                GameCanvas view = c;
                int x = 240 - view.panelWidth >> 1;
                int y = 320 - view.panelHeight >> 1;
                view.drawWindow(x, y, view.panelWidth, view.panelHeight);
                view.graphics.drawImage(view.sprites[4][9], x + 10 + 4, y + 10 + 4 + (view.fontHeight - 6 >> 1) + view.scrollIndex * (view.fontHeight + 1), 20);
                int textX = x + 19 + 15 + (view.cellWidth * 5 >> 1);
                int textY = y + 10 + 4;
                // Unlike the five-row list, every dialogIcons entry is drawn, with no scrolling.
                for (int i = 0; i < view.dialogIcons.length; i++) {
                    view.graphics.setColor(0x4090c8);
                    if (view.scrollIndex == i) {
                        view.graphics.setColor(0x60f8f8);
                    }
                    // Entry 11 also shows animTick in parentheses.
                    if (view.dialogIcons[i] == 11) {
                        view.graphics.drawString(new StringBuffer().append(view.menuLabels[view.dialogIcons[i]]).append("(").append(view.animTick).append(")").toString(), textX, textY + i * (view.fontHeight + 1), 17);
                    } else {
                        view.graphics.drawString(view.menuLabels[view.dialogIcons[i]], textX, textY + i * (view.fontHeight + 1), 17);
                    }
                }
                view.drawFooter(3);
                return;
            }

            case 33:
                c.drawLogo();
                c.drawCellSprites(c.turn);
                c.drawCellSprites(c.otherSide);
                // Draw order matters: the full-screen pixel buffer goes over the logo and cells,
                // and the markers go last, on top.
                c.drawPixels(c.bgPixels, 0, 0, 240, 320);
                c.drawMarkers();
                return;

            case 50:
            case 51:
            case 52: {
                GameCanvas view = c;
                view.clearScreen();
                view.graphics.setClip(0, 0, 240, 320);
                // s stays empty when accountFlag is outside 0..2, and then lines comes out as 1.
                String s = "";
                switch (view.phase) {
                case 50:
                    switch (view.accountFlag) {
                    case 0:
                        // buyIndex selects among the leading prompts. Indices 5 to 8 are used by
                        // the fixed prompts in the other branches.
                        s = view.promptTexts[0 + view.buyIndex];
                        break;
                    case 1:
                        // Painting resets focus here, so account prompts 1 and 2 are always drawn
                        // from their start whatever scrolling was done before.
                        view.focus = 0;
                        s = view.promptTexts[7];
                        break;
                    case 2:
                        view.focus = 0;
                        s = view.promptTexts[8];
                        break;
                    default:
                        break;
                    }
                    break;
                case 51:
                    s = view.promptTexts[6];
                    break;
                case 52:
                    s = view.promptTexts[5];
                    break;
                default:
                    break;
                }
                // Estimated line count at 200 px per line. top centres that many lines plus one
                // spare. With fontHeight 14 and a 450 px string: 3 lines, top = (320 - 56) >> 1 =
                // 132.
                int lines = view.font.stringWidth(s) / 200 + 1;
                int top = 320 - (lines + 1) * view.fontHeight >> 1;
                // Long text would give a small or negative top, so it is clamped to half a line
                // below the screen top.
                int y = top < view.fontHeight >> 1 ? view.fontHeight >> 1 : top;
                view.graphics.setColor(0x4090c8);
                view.drawText(s, view.focus, 20, y, 200, 300);
                GameCanvas target = view;
                view.graphics.setColor(0x60f8f8);
                target.graphics.drawString(target.infoTexts[3], 0, 320 - target.fontHeight, 0);
                target.graphics.drawString(target.infoTexts[4], 240 - target.cellWidth, 320 - target.fontHeight, 0);
                target.graphics.setClip(0, 0, 240, 320);
                return;
            }

            case 53: {
                GameCanvas view = c;
                c.clearScreen();
                view.graphics.setColor(0x4090c8);
                int lines = view.font.stringWidth(view.message) / 200 + 1;
                int top = 320 - (lines + 1) * view.fontHeight >> 1;
                // Same centring as the prompts, but clamped 20 px lower.
                int y = top < 20 + (view.fontHeight >> 1) ? 20 + (view.fontHeight >> 1) : top;
                view.drawText(view.message, 0, 20, y, 200, 280);
                return;
            }

            default:
                break;
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }
}
