import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that runs the game as a state machine on phase. pushState and undo keep a
 * stack of earlier phases, so going back returns to the screen the player came from.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private byte phase = 0;
    private byte phase2 = 0;
    private byte subState = 0;
    private byte dir = 0;
    private short timeLeft = 200;
    private byte counter2 = 0;
    private byte turn = 1;
    private byte otherSide = 0;
    /**
     * Indexed by side number 0..2, the same range used by turn, otherSide, currentLevel and
     * currentStage. Any value outside that range throws.
     */
    private boolean[] enabled = {false, true, false};
    /**
     * Holds the sheet slot per side that loadLevel reads, with -1 meaning no slot is chosen yet.
     * loadLevel must not run while turn or otherSide still maps to -1, because it would then
     * request negative frame numbers.
     */
    private int[] frameIndex = {-1, -1, -1};
    private byte cursor2 = 0;
    private byte currentLevel = 1;
    private byte currentStage = 0;
    /**
     * Stack of earlier phases used by undo, with animStep as its depth. Nesting can't go past 100
     * pushes. An undo at depth 0 reads index -1, so every undo must match an earlier pushState.
     */
    private byte[] commandHistory = new byte[100];
    private byte animStep = 0;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one full-width CJK glyph. The box widths in the constructor are a character count
     * times this value plus padding.
     */
    private final int cellWidth = font.charWidth('口');
    private String[] formationNames = {"\u9635\u578b\u4e00", "\u9635\u578b\u4e8c", "\u9635\u578b\u4e09", "\u9635\u578b\u56db",
            "\u9635\u578b\u4e94"};
    private String[] rankNames = {"\u5de5\u5175", "\u6392\u957f", "\u8fde\u957f", "\u8425\u957f", "\u56e2\u957f",
            "\u65c5\u957f", "\u5e08\u957f", "\u519b\u957f", "\u53f8\u4ee4"};
    private String[] medalTexts = {"\u6218\u4e89\u4f18\u5f02\u52cb\u7ae0: \n\u521d\u6218\u80dc\u5229",
            "\u8840\u79e9\u5e8f\u8363\u8a89\u52cb\u7ae0: \n\u6740\u5149\u5bf9\u65b9\u53ef\u52a8\u68cb\u5b50",
            "\u52c7\u58eb\u8363\u8a89\u52cb\u7ae0: \n\u5de5\u5175\u6210\u529f\u6316\u6389\u5bf9\u65b9\u519b\u65d7",
            "\u9ec4\u91d1\u8363\u8a89\u52cb\u7ae0: \n\u53f8\u4ee4\u54031\u519b\u957f2\u5e08\u957f",
            "\u767d\u94f6\u8363\u8a89\u52cb\u7ae0: \n\u519b\u957f\u54032\u5e08\u957f",
            "\u9752\u94dc\u8363\u8a89\u52cb\u7ae0: \n\u5e08\u957f\u54032\u65c5\u957f",
            "\u540d\u5c06\u8363\u8a89\u52cb\u7ae0: \n\u8fde\u80dc5\u5c40",
            "\u519b\u795e\u8363\u8a89\u52cb\u7ae0: \n\u664b\u7ea7\u6a21\u5f0f\u8fde\u80dc\u901a\u5173",
            "\u5fe0\u8bda\u670d\u52a1\u52cb\u7ae0: \n\u5de5\u5175\u6210\u529f\u6392\u9664\u6240\u6709\u5730\u96f7",
            "\u4f18\u79c0\u72d9\u6740\u52cb\u7ae0: \n2\u70b8\u5f39\u70b8\u6b7b\u519b\u957f\u548c\u53f8\u4ee4",
            "\u4f18\u79c0\u57cb\u4f0f\u52cb\u7ae0: \n\u5730\u96f7\u70b8\u6b7b\u519b\u957f\u548c\u53f8\u4ee4",
            "\u7ec8\u751f\u8363\u8a89\u52cb\u7ae0: \n\u79ef\u5206\u8fbe\u5230500\uff0c\u7ea7\u522b\u8fbe\u5230\u53f8\u4ee4",
            "\u83b7\u5f97\u6218\u4e89\u4f18\u5f02\u52cb\u7ae0", "\u83b7\u5f97\u8840\u79e9\u5e8f\u8363\u8a89\u52cb",
            "\u83b7\u5f97\u52c7\u58eb\u8363\u8a89\u52cb\u7ae0", "\u83b7\u5f97\u9ec4\u91d1\u8363\u8a89\u52cb\u7ae0",
            "\u83b7\u5f97\u767d\u94f6\u8363\u8a89\u52cb\u7ae0", "\u83b7\u5f97\u9752\u94dc\u8363\u8a89\u52cb\u7ae0",
            "\u83b7\u5f97\u540d\u5c06\u8363\u8a89\u52cb\u7ae0", "\u83b7\u5f97\u519b\u795e\u8363\u8a89\u52cb\u7ae0",
            "\u83b7\u5f97\u5fe0\u8bda\u670d\u52a1\u52cb\u7ae0", "\u83b7\u5f97\u4f18\u79c0\u72d9\u6740\u52cb\u7ae0",
            "\u83b7\u5f97\u4f18\u79c0\u57cb\u4f0f\u52cb\u7ae0", "\u83b7\u5f97\u7ec8\u751f\u8363\u8a89\u52cb\u7ae0"};
    private byte[] credits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte choice = 0;
    private byte dropDelay = 0;
    private byte downPressed = 0;
    private byte chainCount = 0;
    private byte balance = 0;
    private byte bonusTimer = 0;
    private byte deathTimer = 0;
    private byte fourCount = 0;
    private int lineCount = 0;
    private int lastTick;
    private int focus = 0;
    private int elapsed3;
    private final int lineHeight = fontHeight + 2;
    private String cachedText = "";
    private int[] lineStarts = new int[200];
    private final int[] colorPalette = {6305566, 32260, 255, 13516032, 9240762};
    private int[] colorMarks = new int[21];
    private Random random;
    private boolean initialized = true;
    private long frameCounter = 0L;
    private boolean frameStarted = false;
    private int menuIndex = 0;
    private byte scrollOffset = 0;
    private int loopCounter;
    private int loadPercent;
    private boolean dirty;
    private Image[][] sprites = new Image[27][];
    /**
     * Parallel to resourcePaths and sprites: entry i is the frame count of sheet i, so all three
     * must keep 27 entries in the same order. Sheet 23 has 41 = 1 + 8*5 frames and sheet 26 has 16
     * = 8*2. This matches the per-side layout that loadLevel reads for frameIndex values 0..7.
     */
    private final byte[] frameCounts = {12, 8, 2, 2, 13, 1, 17, 2, 3, 5, 12, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 41, 5, 18, 16};
    private final String[] resourcePaths = {"/menu", "/sflogo", "/ld", "/ui", "/menubg", "/chessboard", "/chess", "/flag", "/win", "/df", "/xz", "/flagbg", "/vs", "/npc1", "/npc2", "/npc3", "/npc4", "/npc5", "/npc6", "/npc7", "/npc8", "/npc9", "/npc10", "/ef", "/start", "/newnpc", "/enemy"};
    private final int[][] objectTable = new int[30][6];
    private final byte[] menuOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private byte boardOffsetX = -30;
    private byte boardOffsetY = 10;
    private byte fieldX = 0;
    private byte bounceOffset = 5;
    private byte hold = 0;
    private final byte[] stepsForward = {1, 4, 3, 2};
    private final byte[] stepsBackward = {1, 2, 3, 4};
    private byte animFrame = 0;
    private byte blink = 0;
    private boolean enabled2 = true;
    private int introTicks = 0;
    private Image backgroundImage;
    private int introStage;
    private final byte[] laneWidths = {87, 18, 9};
    private int laneGap;
    private int offsetY;
    private int[] laneX = new int[3];
    private boolean gameOver;
    /**
     * Pairs of (first frame, frame count). Each start is the previous start plus its count, e.g.
     * 14 + 7 = 21, so inserting a run means shifting every later start.
     */
    private final byte[] animFrames = {0, 5, 5, 5, 10, 4, 14, 7, 21, 4, 25, 3, 28, 3, 31, 4, 35, 3, 38, 4, 42, 4, 46, 4, 50, 4, 54, 3, 57, 3, 60, 4, 64, 2, 66, 2, 68, 4, 72, 4, 76, 5};
    private byte bestIndex;
    private int[][] boardCells = new int[26][7];
    private Image[] images;
    private VolumeControl volumeControl;
    private int frameRate = 60;
    private static String[] soundFiles = {"/sfstart.mid", "/sfquit.mid", "/mainmenu.mid", "/start.wav", "/select.wav", "/eat.wav", "/pileup.wav", "/byeat.wav", "/flag.wav", "/alldie.wav", "/bomb.wav", "/win.mid", "/lose.mid", "/goal.mid", "/move.wav"};
    private InputStream soundStream;
    private Player player;
    private int fromSquare = -1;
    private int currentTrack = -1;
    private int keyCode = 0;
    private int hoverY = 0;
    private int frameCounter2;
    private boolean firstRun = true;
    private boolean itemOwned = false;
    private boolean canSave = false;
    private boolean helpSeen = false;
    private int animTick = 0;
    private final int[][] offsetTable;
    private int animFrame3;
    private int animStep3;
    private byte bestScore;
    private boolean moveLocked;
    private byte[] playerOrder;
    private byte[] garrison;
    private int cameraX;
    private int cameraY;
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
    private int[][] pieceOffsets;
    private int rowTotal;
    private final byte[] iconX;
    private final byte[] iconY;
    private int damage;
    private int damageStep;
    private int colCount;
    private final byte[][] sizes;
    private byte lastDirection;
    private byte nextDirection;
    private int highlight;
    private int bonus;
    private int focused;
    private final byte[] slotCounts;
    private final short dialogWidth;
    private final short dialogHeight;
    private byte resetFlag;
    private final short helpPanelWidth;
    private final short boxWidth;
    private final short boxHeight;
    private int elapsed;
    private final short dialogWidth2;
    private short dialogX;
    private short dialogY;
    private short cameraX2;
    private short cameraY2;
    private short[][] boardPositions;
    private final short[][] defaultRects;
    private final short[][] offsets;
    private byte aiState;
    private short[][] effects;
    private int originX;
    private int elapsed2;
    private int particleLife;
    private final byte[] visibleLanes;
    private final int boardWidth;
    private final int menuItemHeight;
    private byte[] effectSounds;
    private final int panelWidth;
    private final int panelHeight;
    private int scrollIndex;
    private byte[] dialogIcons;
    private byte[] dialogOptions;
    /**
     * One five-entry weight row per difficulty. The three rows are parallel and must stay the same
     * length.
     */
    private final byte[] easyWeights;
    private final byte[] mediumWeights;
    private final byte[] hardWeights;
    private byte queueSize;
    private byte[][] candidates;
    private final byte[] cellCodes;
    /**
     * Read as a row-major grid five columns wide, these are the eight neighbours of a cell. -6, -5
     * and -4 are the row above, -1 and 1 the same row, and 4, 5 and 6 the row below.
     */
    private final byte[] deltas;
    private int boardSize;
    private short[][] nodes;
    private short openCount;
    private short[][] closedList;
    private short closedCount;
    private short[][] moveCoords;
    private boolean confirmPending;
    private String message;
    private boolean rechargeNeeded;
    private final String[] promptTexts;
    private int buyIndex;
    private int buyCount;
    private byte dirtyFlags;
    private int lastKey;
    private byte accountFlag;
    private String defaultPhone;
    private String contactCode;
    private byte saveFlags;
    private String phoneNumber;
    private String helpUrl;
    private boolean soundOn;
    private boolean adsShown;
    private String greeting;
    private boolean hasSignature;
    private String signature;
    private int dateStamp;
    private Date currentDate;
    private Calendar calendar;
    private boolean notifyEnabled;
    private short[] bgPixels;

    // Records the current state in the history and switches to the new one, loading its resources.
    private void pushState(byte b) {
        // The current phase is saved before it is replaced, so undo can restore it. The depth is
        // raised after the write, so animStep always names the next free slot.
        this.commandHistory[this.animStep] = this.phase;
        this.phase = b;
        this.animStep = (byte) (this.animStep + 1);
        // Each phase loads the image sheets it draws. The switch is the last step here, so return
        // and break behave the same.
        switch (this.phase) {
            case 3:
                loadImages(4);
                return;
            case 4:
            case 5:
            case 7:
                this.focus = 0;
                this.subState = (byte) 0;
                loadImages(3);
                loadImages(4);
                break;
            case 10:
                // Sheet 0 is dropped on entering phase 10. reset reloads it when undo returns to
                // phase 1.
                releaseImages(0);
                loadImages(7);
                loadImages(11);
                loadImages(3);
                loadImages(4);
                this.cursor2 = (byte) 0;
                clearLaneSlots();
                return;
            case 11:
                this.menuIndex = 0;
                this.subState = (byte) 0;
                this.counter2 = (byte) 1;
                releaseImages(9);
                // The previous sides' sheets are released first, because loadLevel only adds
                // frames for the sides now in frameIndex.
                releaseLevelImages();
                loadLevel();
                loadImages(6);
                loadImages(5);
                return;
            case 15:
                releaseLevelImages();
                loadLevel();
                loadImages(6);
                loadImages(5);
                loadImages(7);
                loadImages(11);
                loadImages(12);
                return;
            case 16:
            case 22:
                this.menuIndex = 0;
                this.scrollOffset = (byte) 0;
                this.subState = (byte) 0;
                return;
            case 17:
                this.subState = (byte) 0;
                loadImages(3);
                loadImages(4);
                loadImages(7);
                return;
            case 18:
                loadImages(3);
                loadImages(4);
                return;
            case 20:
                this.menuIndex = 0;
                this.scrollOffset = (byte) 0;
                this.subState = (byte) 0;
                loadImages(7);
                loadImages(11);
                loadImages(12);
                loadImages(9);
                return;
            case 24:
                // Marks both chosen sides as unavailable. Both indexes must be in 0..2 or the
                // access throws.
                this.enabled[this.currentLevel] = false;
                this.enabled[this.currentStage] = false;
                return;
            case 25:
            case 27:
            case 28:
                loadImages(3);
                loadImages(4);
                loadImages(10);
                loadImages(11);
                return;
            case 33:
                this.aiState = (byte) 0;
                for (int i = 0; i < 3; i++) {
                    for (int i2 = 0; i2 < 2; i2++) {
                        // Copies values rather than the row reference, so later moves in
                        // boardPositions leave defaultRects unchanged.
                        this.boardPositions[i][i2] = this.defaultRects[i][i2];
                    }
                }
                for (int i3 = 0; i3 < 15; i3++) {
                    // Fifteen particles in three bands of five. x is in 0..239, and y falls in
                    // 213..318, 106..211 and 0..105 in turn, provided randomByte returns a
                    // non-negative value.
                    this.effects[i3][0] = (short) (randomByte() % 240);
                    if (i3 < 5) {
                        this.effects[i3][1] = (short) ((randomByte() % 106) + 213);
                    } else if (i3 < 10) {
                        this.effects[i3][1] = (short) ((randomByte() % 106) + 106);
                    } else {
                        this.effects[i3][1] = (short) (randomByte() % 106);
                    }
                    this.effects[i3][2] = 0;
                    this.effects[i3][3] = 0;
                    this.particleLife = 5;
                }
                loadImages(24);
                return;
            default:
                break;
        }
    }

    /**
     * Loads only the frames the current pair of sides needs. That is frame 0 of sheet 23, five
     * frames per side from sheet 23, and two frames of the opposing side from sheet 26.
     */
    private void loadLevel() {
        loadImageFrame(23, 0);
        for (int i = 0; i < 5; i++) {
            // Side slot s uses frames 5s+1 to 5s+5, e.g. slot 2 gives frames 11..15.
            loadImageFrame(23, (this.frameIndex[this.turn] * 5) + 1 + i);
            loadImageFrame(23, (this.frameIndex[this.otherSide] * 5) + 1 + i);
        }
        // Slot s uses frames 2s and 2s+1 here, e.g. slot 2 gives frames 4 and 5.
        loadImageFrame(26, this.frameIndex[this.otherSide] << 1);
        loadImageFrame(26, (this.frameIndex[this.otherSide] << 1) + 1);
    }

    private void releaseLevelImages() {
        releaseImages(23);
        releaseImages(26);
    }

    // Returns to the previously recorded state.
    private void undo() {
        // Decrement before reading: animStep names the next free slot, so the last saved phase
        // sits at animStep - 1.
        this.animStep = (byte) (this.animStep - 1);
        this.phase = this.commandHistory[this.animStep];
        switch (this.phase) {
            case 1:
                playMusic(2, -1);
                reset();
                break;
            case 10:
                this.cursor2 = (byte) 0;
                // Re-seeds the selection from turn and otherSide, so the screen restarts from the
                // sides last confirmed.
                this.currentLevel = this.turn;
                this.currentStage = this.otherSide;
                clearLaneSlots();
                return;
            case 11:
            case 22:
                this.subState = (byte) 0;
                this.counter2 = (byte) 1;
                return;
            case 17:
                this.counter2 = (byte) 0;
                return;
            default:
                break;
        }
    }

    private void reset() {
        loadImages(0);
        playMusic(2, -1);
    }

    /**
     * Field initializers, including fontHeight and cellWidth, run before this body, so the sizes
     * computed here can already use them. layoutMessages must hold at least six entries, because
     * indexes 0, 3 and 5 are read.
     */
    public GameCanvas() {
        byte[][] anchorPoints = {new byte[]{49, 28}, new byte[]{94, 52}, new byte[]{91, 41}, new byte[]{4, 11}, new byte[]{16, 11}};
        this.offsetTable = new int[][]{new int[]{14, 10}, new int[]{9, 13}, new int[]{8, 11}, new int[]{6, 12}, new int[]{5, 12}, new int[]{4, 12}, new int[]{3, 12}, new int[]{2, 12}, new int[]{1, 12}, new int[]{0, 12}, new int[]{7, 15}};
        this.animFrame3 = 0;
        this.animStep3 = 0;
        this.bestScore = (byte) 0;
        this.moveLocked = false;
        this.playerOrder = new byte[]{1, 0, 2, 3, 4, 5, 6, 7};
        this.garrison = new byte[30];
        this.costs = new short[]{63, 63, 69, 79, 63, 62, 67, 62, 67};
        this.lastAttackX = 0;
        this.lastAttackY = 0;
        this.baseX = 0;
        this.panX = 0;
        this.blueCount = 0;
        this.redKilled = 0;
        this.blueKilled = 0;
        this.charX = 0;
        this.blueMoves = 0;
        this.bounceCount = 0;
        this.combo = 30;
        this.bounceSpeed = 10;
        this.bounceDir = 1;
        this.lineCountSaved = 0;
        this.drawCount = 0;
        this.pieceOffsets = new int[3][2];
        this.rowTotal = 0;
        this.iconX = new byte[]{17, 5, 18, 17, 22, 18, 26, 29, 19};
        this.iconY = new byte[]{25, 21, 30, 37, 26, 25, 33, 36, 21};
        this.damage = 0;
        this.damageStep = 0;
        this.colCount = 0;
        short[][] tilePositions = {new short[]{7, 1}, new short[]{50, 0}, new short[]{99, 0}, new short[]{1, 51}, new short[]{50, 56}, new short[]{100, 54}, new short[]{0, 92}, new short[]{51, 93}, new short[]{101, 96}};
        short[][] tileShifts = {new short[]{-7, 0}, new short[]{-9, -21}, new short[]{-7, -26}, new short[]{-9, -29}, new short[]{-10, -31}, new short[]{-8, -35}, new short[]{-8, -41}, new short[]{-4, -44}, new short[]{-4, -45}};
        short[][] tileSizes = {new short[]{27, 26}, new short[]{45, 48}, new short[]{52, 49}, new short[]{47, 41}, new short[]{46, 30}, new short[]{49, 33}, new short[]{48, 33}, new short[]{45, 32}, new short[]{44, 28}};
        this.sizes = new byte[][]{new byte[]{77, 62}, new byte[]{73, 57}, new byte[]{79, 57}};
        this.lastDirection = (byte) -1;
        this.nextDirection = (byte) 1;
        this.highlight = 0;
        this.bonus = 0;
        this.focused = 0;
        this.slotCounts = new byte[]{0, 0, 0, 1, 1, 1, 2, 2};
        // Text width plus padding: a four-character message with cellWidth 12 gives 4*12 + 40 + 15
        // = 103 pixels.
        this.dialogWidth = (short) ((this.layoutMessages[0].length() * this.cellWidth) + 40 + 15);
        // Two text lines plus 30 pixels of padding, so fontHeight 12 gives 54.
        this.dialogHeight = (short) ((2 * this.fontHeight) + 30);
        this.resetFlag = (byte) 0;
        this.helpPanelWidth = (short) ((this.layoutMessages[3].length() * this.cellWidth) + 40);
        // formationNames[0] is three characters long, so with cellWidth 12 this is 3*12 + 38 + 60
        // = 134.
        this.boxWidth = (short) ((this.formationNames[0].length() * this.cellWidth) + 38 + 60);
        this.boxHeight = (short) (this.fontHeight + 20);
        this.elapsed = 0;
        this.dialogWidth2 = (short) ((this.layoutMessages[5].length() * this.cellWidth) + 40);
        this.dialogX = (short) 70;
        this.dialogY = (short) 169;
        this.cameraX2 = (short) 0;
        this.cameraY2 = (short) 0;
        this.boardPositions = new short[3][2];
        // Starting positions, copied into boardPositions element by element on entering phase 33.
        this.defaultRects = new short[][]{new short[]{70, 320}, new short[]{0, 453}, new short[]{137, 526}};
        this.offsets = new short[][]{new short[]{41, 3}, new short[]{15, 35}, new short[]{90, 35}};
        this.aiState = (byte) 0;
        this.effects = new short[15][4];
        this.originX = 0;
        this.elapsed2 = 0;
        this.particleLife = 5;
        this.visibleLanes = new byte[]{0, 1, 2, 4, 5};
        // Room for five glyphs plus 53 pixels of padding: cellWidth 12 gives 60 + 53 = 113.
        // panelWidth uses the same formula.
        this.boardWidth = (this.cellWidth * 5) + 38 + 15;
        // Five rows, each one pixel taller than the font, plus 30: fontHeight 12 gives 13*5 + 30 =
        // 95. panelHeight uses the same formula.
        this.menuItemHeight = ((this.fontHeight + 1) * 5) + 30;
        this.effectSounds = new byte[]{9, 6, 7, 8, 1, 2, 5};
        this.panelWidth = (this.cellWidth * 5) + 38 + 15;
        this.panelHeight = (this.fontHeight + 1) * 5 + 30;
        this.scrollIndex = 0;
        this.dialogIcons = new byte[]{11, 13};
        this.dialogOptions = new byte[]{9, 0, 1, 10, 12, 2, 3, 5};
        this.easyWeights = new byte[]{50, 50, 10, 20, 40};
        this.mediumWeights = new byte[]{60, 70, 5, 30, 50};
        this.hardWeights = new byte[]{100, 100, 0, 40, 100};
        this.queueSize = (byte) 0;
        // Fixed capacity: a candidate list longer than 500 entries throws.
        this.candidates = new byte[500][2];
        this.cellCodes = new byte[]{11, 13, 17, 21, 23, 36, 38, 42, 46, 48};
        this.deltas = new byte[]{-6, -5, -4, -1, 1, 4, 5, 6};
        this.boardSize = 16;
        // The node, closed and move tables hold 1000 entries each, and a search that needs more
        // throws.
        this.nodes = new short[1000][7];
        this.openCount = (short) 0;
        this.closedList = new short[1000][7];
        this.closedCount = (short) 0;
        this.moveCoords = new short[1000][2];
        this.confirmPending = false;
        this.message = "\u672c\u6e38\u620f4\u5143\u7ec8\u8eab\u5f00\u542f\uff0c\u5728\u6b64\u4e4b\u524d\uff0c\u60a8\u53ef\u4ee5\u514d\u8d39\u8bd5\u73a9\u4e00\u6b21\u3002";
        this.promptTexts = new String[]{"\u8bd5\u73a9\u7ed3\u675f\uff01\u662f\u5426\u6c38\u4e45\u5f00\u901a\u672c\u6e38\u620f\uff1f\u8d44\u8d394\u5143\u5c06\u53d1\u90012\u6761\u77ed\u4fe1\u30022\u5143/1\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u6bcf\u6b21\u6d88\u8d39\u5c06\u8d60\u90013\u6b21\u6094\u68cb\uff0c\u662f\u5426\u7ee7\u7eed\uff1f\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
                "\u7acb\u5373\u83b7\u5f9720\u6b21\u6094\u68cb\u6b21\u6570\uff01\u672c\u670d\u52a1\u8d44\u8d392\u5143\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\u30022\u5143/1\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u6bcf\u6b21\u6d88\u8d39\u5c06\u8d60\u90013\u6b21\u6094\u68cb\uff0c\u662f\u5426\u7ee7\u7eed\uff1f\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
                "\u7535\u8111\u660e\u68cb\uff01\u672c\u670d\u52a1\u8d44\u8d392\u5143\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\u30022\u5143/1\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u6bcf\u6b21\u6d88\u8d39\u5c06\u8d60\u90013\u6b21\u6094\u68cb\uff0c\u662f\u5426\u7ee7\u7eed\uff1f\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
                "\u6c38\u4e45\u5f00\u542f\u4fdd\u5b58\u6e38\u620f\u529f\u80fd\uff01\u672c\u670d\u52a1\u8d44\u8d392\u5143\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\u30022\u5143/1\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u6bcf\u6b21\u6d88\u8d39\u5c06\u8d60\u90013\u6b21\u6094\u68cb\uff0c\u662f\u5426\u7ee7\u7eed\uff1f\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
                "\u6c38\u4e45\u5f00\u542f\u5e03\u5c40\u5b58\u68632-5,\u4ee5\u4fbf\u4fdd\u5b58\u66f4\u591a\u7ecf\u5178\u5e03\u5c40\uff01\u672c\u670d\u52a1\u8d44\u8d392\u5143\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\u30022\u5143/1\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u6bcf\u6b21\u6d88\u8d39\u5c06\u8d60\u90013\u6b21\u6094\u68cb\uff0c\u662f\u5426\u7ee7\u7eed\uff1f\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
                "\u68c0\u67e5\u66f4\u65b0\u4e2d\u2026\u2026", "\u53d1\u9001\u4e2d\u2026\u2026",
                "wap.mirror.example\u7834\u89e3", "\u8d2d\u4e70\u5931\u8d25\uff01\u662f\u5426\u91cd\u8bd5\uff1f",
                "\u53d1\u9001\u77ed\u4fe1\u4e0d\u6210\u529f\uff0c\u53ef\u80fd\u56e0\u4e3a\u60a8\u4f7f\u7528\u7684\u4e0d\u662f\u5b98\u65b9\u7248\u672c\u3002\u4e0b\u8f7d\u5b98\u65b9\u7248\u672c\u8bf7\u624b\u673a\u8bbf\u95eewap.vendor.example",
                "\u5546\u5e97", "\u66f4\u591a\u6e38\u620f", "\u89c6\u9891\u4e0b\u8f7d"};
        this.defaultPhone = "106000000";
        this.contactCode = "J PRODUCT_ID_PLACEHOLDER";
        byte[] pickValues = {3, 68, 23, 14, 5};
        updateDate();
        loadSettings();
        // Set after loadSettings, so any phase it leaves behind is replaced. Construction always
        // ends in phase 0 with an empty history.
        this.phase = 0;
        resetGameVars();
        this.introStage = 2;
    }
}
