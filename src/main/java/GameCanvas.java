import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * FullCanvas covers the whole screen and rejects addCommand, so soft keys can only arrive as raw
 * key codes.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private byte ph = 0;
    private byte ph2 = 0;
    private byte back = 0;
    private byte dir = 0;
    /**
     * Starts at 200, well inside short's range of up to 32767.
     */
    private short timeLeft = 200;
    private int flag = 0;
    private byte cursor = 0;
    private byte ph3 = 0;
    private byte difficulty = 1;
    // DirectGraphics flip/rotation combinations
    private static int[] transforms = {0, 8192, 16384, 24576, 8462, 270, 90, 8282};

    private int tt = 0;
    private int counter = 0;
    private byte Ph = 0;
    /**
     * The second dimension of 7 recurs in every table and single array below; grid alone has 60
     * rows and holds shorts rather than bytes.
     */
    private short[][] grid = new short[60][7];
    /**
     * Byte cells limit each stored value to -128..127; a larger value wraps silently on the cast.
     */
    private byte[][] fOo = new byte[25][7];
    private byte[][] posRule = new byte[25][7];
    private byte[][] stat = new byte[25][7];
    private byte[] avl = new byte[7];
    private byte[] status = new byte[7];
    private short[] from = new short[7];
    private short[] dest = new short[7];
    private byte[] uridx = new byte[7];
    private byte[] urstat = new byte[7];
    private short[] showX = new short[7];
    private short[] showY = new short[7];
    private byte[][] urDest = new byte[8][7];

    private byte[][] avlDir = new byte[4][2];

    private byte avlCounter = 0;
    private byte moveCounter = 0;
    /**
     * Fifty pairs of bytes, so each half of an entry is limited to -128..127.
     */
    private byte[][] rec = new byte[50][2];
    private byte turn = 1;
    private byte who = 0;

    /**
     * The three entries here line up with the three in urstat2.
     */
    private boolean[] urstat1 = {false, true, false};

    private int[] urstat2 = {-1, -1, -1};

    private byte cursor2 = 0;
    private byte home = 30;
    private byte jiangFlag = 1;
    private byte jiangStatus = 0;
    private byte savemn = -1;
    private int[] _i = new int[6];

    /**
     * Fixed at 100 entries; this array never grows.
     */
    private byte[] tobeocc = new byte[100];

    private byte jiang = 0;
    private final Font fontS = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Must stay below fontS: instance initialisers run in declaration order, and naming fontS
     * before its declaration does not compile.
     */
    private final int fontLineH = fontS.getHeight();
    /**
     * Measured once from fontS, like fontLineH, so changing the font's face or size changes both.
     */
    private final int fontShi = fontS.charWidth('\u53e3');
    private Graphics g;
    private DirectGraphics dg;
    private byte tobeocc2 = 0;
    private String[] info = {"\u6e38\u620f\u63cf\u8ff0:\n\u7206\u7b11\u7684\u8bed\u8a00\u3001\u534e\u4e3d\u7684\u6548\u679c\uff0c\u7206\u7b11\u519b\u65d7-\u8363\u8a89\u52cb\u7ae0\u8be0\u91ca\u4e0d\u4e00\u6837\u7684\u519b\u68cb\u5927\u6218\uff01\u60f3\u542c\u542c\u53f8\u4ee4\uff0c\u519b\u957f\uff0c\u5e08\u957f\u8fd9\u4e9b\u719f\u6089\u7684\u540d\u5b57\u7684\u6b7b\u524d\u9057\u8a00\u5417\uff1f\u672c\u4f5c\u8ba9\u60a8\u4e0e\u5bbf\u654c\u4e00\u51b3\u9ad8\u4e0b\uff0c\u5728\u5feb\u4e50\u4e2d\u627e\u5230\u519b\u68cb\u6e38\u620f\u7684\u771f\u8c1b!\n\u6e38\u620f\u89c4\u5219:\n\u884c\u8d70\u8def\u7ebf\u5305\u62ec\u516c\u8def\u7ebf\u548c\u94c1\u8def\u7ebf\uff0c\u663e\u793a\u8f83\u7ec6\u7684\u662f\u516c\u8def\u7ebf\uff0c\u4efb\u4f55\u68cb\u5b50\u5728\u516c\u8def\u7ebf\u4e0a\u53ea\u80fd\u8d70\u4e00\u6b65\uff0c\u663e\u793a\u4e3a\u7c97\u9ed1\u7684\u4e3a\u94c1\u8def\u7ebf\uff0c\u94c1\u8def\u4e0a\u6ca1\u6709\u969c\u788d\u65f6\uff0c\u5de5\u5175\u53ef\u5728\u94c1\u8def\u7ebf\u4e0a\u4efb\u610f\u884c\u8d70\uff0c\u5176\u5b83\u68cb\u5b50 \u5728\u94c1\u8def\u7ebf\u4e0a\u53ea\u80fd\u76f4\u8d70\uff0c\u4e0d\u80fd\u8f6c\u76f4\u89d2\u5f2f\uff1b\u68cb\u5b50\u843d\u70b9\u5305\u62ec\u7ed3\u70b9\u3001\u884c\u8425\u3001\u4e24\u4e2a\u5927\u672c\u8425\uff0c\u884c\u8425\u662f\u4e2a\u5b89\u5168\u5c9b\uff0c\u8fdb\u5165\u4ee5\u540e\uff0c\u654c\u65b9\u68cb\u5b50\u4e0d\u80fd\u5403\u884c \u8425\u4e2d\u7684\u68cb\u5b50\uff0c\u519b\u68cb\u5fc5\u987b\u653e\u5728\u5927\u672c\u8425\u4e2d\uff0c\u8fdb\u5165\u4efb\u4f55\u5927\u672c\u8425\u7684\u68cb\u5b50\u4e0d\u80fd\u518d\u79fb\u52a8;\u4e24\u767e\u6b65\u540e\u4e3a\u548c\u68cb\u3002\n\u68cb\u5b50\u5e03\u5c40\u7684\u9650\u5236:\n\u70b8\u5f39\u4e0d\u80fd\u653e\u5728\u7b2c\u4e00\u884c\uff0c\u5730\u96f7\u53ea\u80fd\u653e\u5728\u6700\u540e\u4e24\u884c\uff0c\u519b\u68cb\u53ea\u80fd\u653e\u5728\u5927\u672c\u8425\u3002\n\u6e38\u620f\u64cd\u4f5c:\n\u5de6\u529f\u80fd\u952e:\u786e\u5b9a/\u53eb\u51fa\u83dc\u5355\n\u53f3\u529f\u80fd\u952e:\u8fd4\u56de/\u53d6\u6d88\n\u786e\u5b9a\u952e/5\u53f7\u952e:\u786e\u5b9a\n\u4e0a\u65b9\u5411\u952e/2:\u5411\u4e0a\u9009\u62e9\n\u4e0b\u65b9\u5411\u952e/8:\u5411\u4e0b\u9009\u62e9\n\u5de6\u65b9\u5411\u952e/4:\u5411\u5de6\u9009\u62e9\n\u53f3\u65b9\u5411\u952e/6:\u5411\u53f3\u9009\u62e9",
            "\u7248\u6743\u6240\u6709:\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u7f51\u5740:\nwww.game.example\n\u624b\u673a\u4e0a\u7f51\uff1a\nwap.game.example\n\u5ba2\u670d\u7535\u8bdd:4000000000\n\u7248\u672c:V1.0\n\u5236\u4f5c\u4eba:\u7532\u67d0\n\u7b56\u5212:\u4e59\u67d0\n\u7a0b\u5e8f\u534f\u52a9:\u7532\u67d0\n\u7a0b\u5e8f\u8bbe\u8ba1:\u4e19\u67d0\n\u7f8e\u672f\u8bbe\u8ba1:\u4e01\u67d0\n\u6d4b\u8bd5:\u620a\u67d0\u3001\u5df1\u67d0\u3001\u5e9a\u67d0",
            "\u662f\u5426\u5f00\u542f\u58f0\u97f3", "\u662f", "\u5426", "\u52a8\u753b:", "\u58f0\u97f3:",
            "\u51e0\u7387\u64ad\u653e", "\u5f00", "\u5173", "\u8bbe\u7f6e\u5b8c\u6210"};
    private String[] menuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
            "\u9000\u51fa\u6bd4\u8d5b", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u7ee7\u7eed\u5e03\u5c40",
            "\u5e03\u5c40\u5b8c\u6210", "\u8f7d\u5165\u5e03\u5c40", "\u4f5c\u5f0a", "\u67e5\u770b\u4e0a\u4e00\u6b65",
            "\u6094\u68cb", "\u8363\u8a89\u52cb\u7ae0", "\u7535\u8111\u68cb\u5b50\u5168\u5f00"};
}
