import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 game canvas
 游戏画面
**/
public final class GameCanvas extends FullCanvas implements Runnable {

    private byte phase = 0;
    private byte confirmFlag = 0;
    private short distance = 200;
    private byte icon_selectBar = 0;
    private byte icon_selectBarCount = 0;
    private byte level = 1;
    // DirectGraphics transforms, indexed by the rotate argument of paintImg
    private static int[] SCREEN_OFFSET = {0, 8192, 16384, 24576, 8462, 270, 90, 8282};
    private byte boardCount = 0;
    private byte card = 1;
    private final Font FONT_SMALL = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Graphics g;
    private DirectGraphics directGraphics;
    private byte icon_setAni = 0;
    private int totalLines = 0;
    private int visibleLines;
    private int settingRow = 0;
    private int textLength;
    private final int lineHeight = fontHeight + 2;
    private String textPrefix = "";
    private int[] mapSize = new int[200];
    private final int[] dataConut = {0x60371E, 0x007E04, 0x0000FF, 0xCE3D00,
            0x8D00BA};
    private int[] data2 = new int[21]; // pairs of (text offset, color); the last slot holds the pair count
    private Random generator;
    private long checkTime = 0L;
    private Image[][] bmZhengshou = new Image[27][];
    private boolean boolChose = true;
    private int mode = 0;

    private void paintImg(Image image,
        int col, int row,
        int left, int top, int right, int bottom,
        int rotate, int anchor) {
        // anchor bits: 4 = horizontal centre, 8 = vertical centre, 1 = right, 2 = bottom
        if ((anchor & 4) != 0) {
            // With anchor 4 and a frame 12 wide, col moves left by 6.
            col -= right >> 1;
        }
        if ((anchor & 8) != 0) {
            row -= bottom >> 1;
        }
        if ((anchor & 1) != 0) {
            col -= right;
        }
        if ((anchor & 2) != 0) {
            row -= bottom;
        }

        // The clip limits drawing to the frame, and the whole sheet is drawn shifted by (left,
        // top) so only that frame shows. The clip is then reset to the full 240x320 screen.
        g.setClip(col, row, right, bottom);

        if (rotate == 0) {
            g.drawImage(image, col - left, row - top, 0);
        } else {
            directGraphics.drawImage(image, col - left, row - top,
                    0, SCREEN_OFFSET[rotate]);
        }
        g.setClip(0, 0, 240, 320);
    }

    private void paintBGBottom(int num) {
        g.drawImage(bmZhengshou[3][0], 0, 303, Graphics.TOP | Graphics.LEFT);
        // Rotate 1 flips the same image horizontally to make the right half of the bottom bar.
        paintImg(bmZhengshou[3][0], 120, 303, 0, 0, 120, 17, 1, 0);

        switch (num) {
            case -1:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 21:
                icon_setAni = 1;
                break;
            case 2:
            case 20:
                icon_setAni = 2;
                break;
            default:
                icon_setAni = 1;
                break;
        }

        paintImg(bmZhengshou[3][1], 4, 307, 0, 0, 12, 11, 0, 0);
        // Icon frames are 12 pixels wide, so frame 2 starts at x = 24 in the sheet.
        paintImg(bmZhengshou[3][1], 226, 307,
                12 * icon_setAni, 0, 12, 11, 0, 0);
    }

    private void paintBackGround() {
        g.setColor(0xD6C082);
        g.fillRect(0, 0, 240, 320);
        menuBox(0, 0, 240, 306);
        g.drawImage(bmZhengshou[4][8], 0, 0, 0x14);
    }

    private void setScrollFlag() {
        if (totalLines - visibleLines > 0) {
            // The arrows move one pixel with the parity of checkTime. The vertically flipped copy
            // is drawn 12 pixels higher.
            g.drawImage(bmZhengshou[4][11], 240 - 22, 270
                    + ((checkTime & 1L) == 0L ? 0 : 1), 0x14);
            paintImg(bmZhengshou[4][11], 240 - 22, 270
                    + ((checkTime & 1L) == 0L ? 1 : 0) - 10 - 2, 0, 0, 7, 5, 2, 0);
        }
    }

    private void keyPro() {
        switch (mode) {
            case -7:
                confirmFlag = 0;
                undo();
                break;
            case '5':
            case -5:
            case -6:
                // The first confirm saves the settings and the second one leaves the screen. If
                // saving throws, the error is only printed and confirmFlag stays 1.
                if (confirmFlag == 0) {
                    confirmFlag = 1;
                    try {
                        RecordStore rs;
                        boolean add;
                        try {
                            rs = RecordStore.openRecordStore("SetOption", false);
                            add = false;
                        } catch (RecordStoreNotFoundException noStore) {
                            // In a newly created store the first added record is record 1, so
                            // later saves overwrite it with setRecord(1).
                            rs = RecordStore.openRecordStore("SetOption", true);
                            add = true;
                        }
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        DataOutputStream dios = new DataOutputStream(bout);
                        // Record layout is the music flag followed by the level byte. Whatever
                        // reads it must use the same order.
                        dios.writeBoolean(boolChose);
                        dios.writeByte(level);
                        if (add) {
                            rs.addRecord(bout.toByteArray(), 0, bout.size());
                        } else {
                            rs.setRecord(1, bout.toByteArray(), 0, bout.size());
                        }
                        dios.close();
                        bout.close();
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    confirmFlag = 0;
                    undo();
                }

                break;
            case '6':
            case -4:
                // Row 0 cycles level through 0..2, and row 1 toggles music, which is stopped when
                // switched off.
                if (settingRow == 0) {
                    level += 1;
                    if (level > 2) {
                        level = 0;
                    }
                } else {
                    boolChose = !boolChose;
                    if (!boolChose) {
                        stopMusic();
                    }
                }
                break;
            case '4':
            case -3:
                if (settingRow == 0) {
                    level -= 1;
                    if (level < 0) {
                        level = 2;
                    }
                } else {
                    boolChose = !boolChose;
                    if (!boolChose) {
                        stopMusic();
                    }
                }
                break;
            case '8':
            case -2:
                settingRow += 1;
                if (settingRow > 1) {
                    settingRow = 0;
                }
                break;
            case '2':
            case -1:
                settingRow -= 1;
                if (settingRow < 0) {
                    settingRow = 1;
                }
                break;
            default:
                break;
        }
    }

    // Draws wrapped text starting at line firstLine; line starts and colour marks
    // are recomputed only when the text differs from the last one drawn.
    private final void cent2(String text, int firstLine, int x, int y,
                             int maxWidth, int maxHeight) {
        char[] string = text.toCharArray();
        int end = string.length;
        // The text counts as unchanged only if its length matches and, for texts over 10
        // characters, its first 10 characters match the last text drawn; otherwise line starts and
        // colour marks are rebuilt from the start of the text.
        boolean isNew = !(textLength == end
                && (end <= 10 || textPrefix.compareTo(text.substring(0, 10)) == 0));
        if (isNew && end > 10) {
            textPrefix = text.substring(0, 10);
        }
        int h;
        int off;
        if (isNew) {
            textLength = end;
            h = 0;
            off = 0;
        } else {
            // mapSize[n] holds the character offset where wrapped line n starts, so mapSize needs
            // room for totalLines + 1 entries.
            h = mapSize[firstLine];
            off = h;
        }
        int c = 0;
        int lineCount = maxHeight / lineHeight;
        visibleLines = lineCount;
        int size = isNew ? 0 : firstLine;
        if (!isNew) {
            // Scanning stops at the start of the first line below the window. For example,
            // firstLine 3, lineCount 5 and totalLines 20 give end = mapSize[8].
            end = Math.min(mapSize[Math.min(totalLines, firstLine
                    + Math.min(totalLines, lineCount))], end);

            // Replays every colour mark that lies before the first visible line, so that line
            // starts in the right colour.
            for (int k = 0; k < data2[data2.length - 1] && h > data2[k << 1]; k++) {
                g.setColor(data2[(k << 1) + 1]);
            }
        } else {
            mapSize[0] = 0;
            data2[data2.length - 1] = 0;
        }
        while (h < end) {
            int drawY = y + lineHeight * (size - firstLine);
            char ch = string[h];

            if (ch == '\n') {
                // The h > off test skips drawing for an empty line, but the line is still counted.
                if (size >= firstLine && size < firstLine + lineCount && h > off) {
                    g.drawChars(string, off, h - off, x, drawY, 0);
                }
                ++size;
                ++h;

                if (isNew) {
                    mapSize[size] = h;
                }

                c = 0;
                off = h;
                continue;
            }
            // A '$' must be followed by a letter from 'a' to 'e', which selects a colour from
            // dataConut. Setting off past the letter keeps both characters from being drawn.
            if (ch == '$') {
                ++h;
                g.setColor(dataConut[string[h] - 'a']);

                off = h + 1;
                if (isNew) {
                    data2[data2[data2.length - 1] << 1] = h;
                    data2[(data2[data2.length - 1] << 1) + 1] = dataConut[string[h]
                            - 'a'];
                    ++data2[data2.length - 1];
                }
            } else {
                c += FONT_SMALL.charWidth(ch);
            }
            // h is not advanced here, so the character that overflowed becomes the first character
            // of the next line.
            if (c > maxWidth) {
                if (size >= firstLine && size < firstLine + lineCount) {
                    g.drawChars(string, off, h - off, x, drawY, 0);
                }
                ++size;

                if (isNew) {
                    mapSize[size] = h;
                }

                c = 0;
                off = h;
                continue;
            }
            ++h;
        }
        if (h > off) {
            if (size >= firstLine && size < firstLine + lineCount) {
                g.drawChars(string, off, h - off, x,
                              y + lineHeight * (size - firstLine), 0);
            }

            ++size;

            if (isNew) {
                mapSize[size] = h;
            }

        }
        if (isNew) {
            totalLines = size;
        }
    }

    private final void draw(short[] data, int x, int y, int width, int height) {
        if (data != null) {
            // Draws a strip 240 pixels wide from row y. data must hold at least 240 * height ARGB
            // 4444 values.
            directGraphics.drawPixels(data, true, 0, 240, 0, y, 240, height, 0,
                                      DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    private final int randomByte() {
        // Returns a value from 0 to 255.
        return generator.nextInt() & 0xff;
    }

}
