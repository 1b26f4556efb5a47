import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas drawn on a fixed 240x320 layout. Each save method writes one record into its
 * own record store, and the matching load method must read the same fields in the same order and
 * width.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * This is the screen the frame loop runs, and each screen handles its own keys in run(). It is
     * changed through pushState everywhere except the sound prompt (8) and the main menu exit item,
     * which assign it directly.
     */
    private byte gameState = 0;
    /**
     * 0 is the campaign with profile and entrants, 1 is side 1 against the computer (side 0), and 2
     * is side 1 against side 2 on one device. Saving a match is only allowed in 0, and undo is
     * refused in 2.
     */
    private byte gameMode = 0;
    private byte subState = 0;
    private byte exitPending = 0;
    /**
     * Starts at 200, well inside short's range of up to 32767.
     */
    private short movesLeft = 200;
    /**
     * 0 while the sides arrange their pieces, 1 during play.
     */
    private int playPhase = 0;
    /**
     * During play: 0 pick a piece, 1 pick its target, 2 the computer's move, and 3/4/5 the result
     * screen (3 scored as a win, 4 as a loss, 5 as neither). 6 is the battle card panel, and 7
     * the game-over wait.
     */
    private byte turnState = 0;
    private byte delayTicks = 0;
    /**
     * 2 skips the battle card animation, 1 plays it, and 0 plays it at random.
     */
    private byte battleAnimMode = 1;
    // DirectGraphics transforms, indexed by the rotate argument of paintImg
    private static int[] transforms = {0, 8192, 16384, 24576, 8462, 270, 90, 8282};
    private int playFrames = 0;
    private int playSeconds = 0;
    private byte aiLevel = 0;
    /**
     * The 60 cells are numbered row by row, five per row, so ±1 is a horizontal neighbour and ±5
     * the cell above or below; cells 50 to 59 are the last row. Per cell: [2] cell type (pieces on
     * type 3 never move), [4] piece index or -1 when empty, [5] the attribute the swap rules
     * check, [6] owning side.
     */
    private short[][] cells = new short[60][7];
    /**
     * Each piece table holds 25 pieces of 7 bytes, one table per side. currentSide and
     * previousSide select a table with 0 for aiPieces, 1 for playerPieces and 2 for rivalPieces. Per
     * piece: [0] is its own index, [1] its rank, [2] is set to 1 when removed, [3] is its cell or
     * -1, [4] is its side code, and [6] is the rank of the last aiPieces piece it beat. Entry
     * 0's [5] is set to 1 when that side loses a rank 11 piece.
     */
    private byte[][] aiPieces = new byte[25][7];
    private byte[][] playerPieces = new byte[25][7];
    private byte[][] rivalPieces = new byte[25][7];
    // snapshot of the last move, restored by undoMove()
    private byte[] savedMover = new byte[7];
    private byte[] savedTarget = new byte[7];
    /**
     * From-cell copy as read in paint: [0] and [1] screen position, [3] == -1 hides it, [4] row
     * in playerPieces, [6] side index into sideRevealed and chosenCharacters.
     */
    private short[] savedFromCell = new short[7];
    private short[] savedToCell = new short[7];
    private byte[] playerSavedMover = new byte[7];
    private byte[] playerSavedTarget = new byte[7];
    private short[] playerSavedFromCell = new short[7];
    private short[] playerSavedToCell = new short[7];
    /**
     * Rows are addressed through the entries of pairings, so every such entry must stay
     * within 0..7.
     */
    private byte[][] entrants = new byte[8][7];
    private byte[][] pairings = new byte[4][2];
    private byte matchInProgress = 0;
    private byte pathStepCount = 0;
    /**
     * Fifty pairs of bytes, so each half of an entry is limited to -128..127.
     */
    private byte[][] pathSteps = new byte[50][2];
    private byte firstSide = 1;
    private byte secondSide = 0;
    /**
     * Indexed by side, this marks which sides are shown. Side 1 starts shown. Screen 24 shows the
     * side to move and hides the previous one, and buying item 2 sets side 0.
     */
    private boolean[] sideRevealed = {false, true, false};
    /**
     * Holds the sheet slot per side that loadCharacterFrames reads, with -1 meaning no slot is chosen yet.
     * loadCharacterFrames must not run while firstSide or secondSide still maps to -1, because it would then
     * request negative frame numbers.
     */
    private int[] chosenCharacters = {-1, -1, -1};
    private byte gridCursor = 0;
    /**
     * 30 is the first cell of the seventh row (30 / 5 = 6).
     */
    private byte boardCursor = 30;
    private byte currentSide = 1;
    private byte previousSide = 0;
    private byte selectedCell = -1;
    /**
     * [0] level, capped at 8; [1] score, +2 per campaign win and −2 per loss with no floor; [2]
     * experience; [3] campaign character or -1; [4] round of the campaign tournament, reset to 1
     * when it restarts; [5] experience needed to level up.
     */
    private int[] profile = new int[6];
    /**
     * Stack of earlier phases used by popState, with historyDepth as its depth. Nesting can't go past 100
     * pushes. A popState at depth 0 reads index -1, so every popState must match an earlier pushState.
     */
    private byte[] stateHistory = new byte[100];
    private byte historyDepth = 0;
    /**
     * 32, 0 and 8 are Font.FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);
    /**
     * Must stay below font: instance initialisers run in declaration order, and naming font
     * before its declaration does not compile.
     */
    private final int fontHeight = font.getHeight();
    /**
     * Width of one full-width CJK glyph. The box widths in the constructor are a character count
     * times this value plus padding.
     */
    private final int glyphWidth = font.charWidth('口');
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private byte rightIconFrame = 0;
    private String[] infoTexts = {"\u6e38\u620f\u63cf\u8ff0:\n\u7206\u7b11\u7684\u8bed\u8a00\u3001\u534e\u4e3d\u7684\u6548\u679c\uff0c\u7206\u7b11\u519b\u65d7-\u8363\u8a89\u52cb\u7ae0\u8be0\u91ca\u4e0d\u4e00\u6837\u7684\u519b\u68cb\u5927\u6218\uff01\u60f3\u542c\u542c\u53f8\u4ee4\uff0c\u519b\u957f\uff0c\u5e08\u957f\u8fd9\u4e9b\u719f\u6089\u7684\u540d\u5b57\u7684\u6b7b\u524d\u9057\u8a00\u5417\uff1f\u672c\u4f5c\u8ba9\u60a8\u4e0e\u5bbf\u654c\u4e00\u51b3\u9ad8\u4e0b\uff0c\u5728\u5feb\u4e50\u4e2d\u627e\u5230\u519b\u68cb\u6e38\u620f\u7684\u771f\u8c1b!\n\u6e38\u620f\u89c4\u5219:\n\u884c\u8d70\u8def\u7ebf\u5305\u62ec\u516c\u8def\u7ebf\u548c\u94c1\u8def\u7ebf\uff0c\u663e\u793a\u8f83\u7ec6\u7684\u662f\u516c\u8def\u7ebf\uff0c\u4efb\u4f55\u68cb\u5b50\u5728\u516c\u8def\u7ebf\u4e0a\u53ea\u80fd\u8d70\u4e00\u6b65\uff0c\u663e\u793a\u4e3a\u7c97\u9ed1\u7684\u4e3a\u94c1\u8def\u7ebf\uff0c\u94c1\u8def\u4e0a\u6ca1\u6709\u969c\u788d\u65f6\uff0c\u5de5\u5175\u53ef\u5728\u94c1\u8def\u7ebf\u4e0a\u4efb\u610f\u884c\u8d70\uff0c\u5176\u5b83\u68cb\u5b50 \u5728\u94c1\u8def\u7ebf\u4e0a\u53ea\u80fd\u76f4\u8d70\uff0c\u4e0d\u80fd\u8f6c\u76f4\u89d2\u5f2f\uff1b\u68cb\u5b50\u843d\u70b9\u5305\u62ec\u7ed3\u70b9\u3001\u884c\u8425\u3001\u4e24\u4e2a\u5927\u672c\u8425\uff0c\u884c\u8425\u662f\u4e2a\u5b89\u5168\u5c9b\uff0c\u8fdb\u5165\u4ee5\u540e\uff0c\u654c\u65b9\u68cb\u5b50\u4e0d\u80fd\u5403\u884c \u8425\u4e2d\u7684\u68cb\u5b50\uff0c\u519b\u68cb\u5fc5\u987b\u653e\u5728\u5927\u672c\u8425\u4e2d\uff0c\u8fdb\u5165\u4efb\u4f55\u5927\u672c\u8425\u7684\u68cb\u5b50\u4e0d\u80fd\u518d\u79fb\u52a8;\u4e24\u767e\u6b65\u540e\u4e3a\u548c\u68cb\u3002\n\u68cb\u5b50\u5e03\u5c40\u7684\u9650\u5236:\n\u70b8\u5f39\u4e0d\u80fd\u653e\u5728\u7b2c\u4e00\u884c\uff0c\u5730\u96f7\u53ea\u80fd\u653e\u5728\u6700\u540e\u4e24\u884c\uff0c\u519b\u68cb\u53ea\u80fd\u653e\u5728\u5927\u672c\u8425\u3002\n\u6e38\u620f\u64cd\u4f5c:\n\u5de6\u529f\u80fd\u952e:\u786e\u5b9a/\u53eb\u51fa\u83dc\u5355\n\u53f3\u529f\u80fd\u952e:\u8fd4\u56de/\u53d6\u6d88\n\u786e\u5b9a\u952e/5\u53f7\u952e:\u786e\u5b9a\n\u4e0a\u65b9\u5411\u952e/2:\u5411\u4e0a\u9009\u62e9\n\u4e0b\u65b9\u5411\u952e/8:\u5411\u4e0b\u9009\u62e9\n\u5de6\u65b9\u5411\u952e/4:\u5411\u5de6\u9009\u62e9\n\u53f3\u65b9\u5411\u952e/6:\u5411\u53f3\u9009\u62e9",
            "\u7248\u6743\u6240\u6709:\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u7f51\u5740:\nwww.game.example\n\u624b\u673a\u4e0a\u7f51\uff1a\nwap.game.example\n\u5ba2\u670d\u7535\u8bdd:4000000000\n\u7248\u672c:V1.0\n\u5236\u4f5c\u4eba:\u7532\u67d0\n\u7b56\u5212:\u4e59\u67d0\n\u7a0b\u5e8f\u534f\u52a9:\u7532\u67d0\n\u7a0b\u5e8f\u8bbe\u8ba1:\u4e19\u67d0\n\u7f8e\u672f\u8bbe\u8ba1:\u4e01\u67d0\n\u6d4b\u8bd5:\u620a\u67d0\u3001\u5df1\u67d0\u3001\u5e9a\u67d0",
            "\u662f\u5426\u5f00\u542f\u58f0\u97f3", "\u662f", "\u5426", "\u52a8\u753b:", "\u58f0\u97f3:",
            "\u51e0\u7387\u64ad\u653e", "\u5f00", "\u5173", "\u8bbe\u7f6e\u5b8c\u6210"};
    private String[] menuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
            "\u9000\u51fa\u6bd4\u8d5b", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u7ee7\u7eed\u5e03\u5c40",
            "\u5e03\u5c40\u5b8c\u6210", "\u8f7d\u5165\u5e03\u5c40", "\u4f5c\u5f0a", "\u67e5\u770b\u4e0a\u4e00\u6b65",
            "\u6094\u68cb", "\u8363\u8a89\u52cb\u7ae0", "\u7535\u8111\u68cb\u5b50\u5168\u5f00"};
    //文本变量
    private String[] enemyTaunts = {
        "哈哈……偷到一颗雷.",
        "我终于找到我的人生目标了——一颗雷！",
        "地雷也不藏好点，哈哈……",
        "哇……连工兵你都打,你还是不是人啊……",
        "哇……工兵的命真苦。",
        "难道我的命就这么贱吗？",
        "哇……竟然不是雷!!!",
        "刚刚明明动过还叫我撞，工兵不是人啊？",
        "好好的一条人命就这样被你轻易的送出去了！",
        "哇……竟然不是雷!!!",
        "为什么工兵总是要去碰炸弹呢？",
        "人家三角雷，看你怎么办……",
        "哈……你小子想偷雷啊?偷西瓜还差不多!",
        "哈……抓到一个工兵！",
        "居然比我还小，你真行",
        "啊！难道排长就天生薄命吗？",
        "等等啊，让我吃个工兵再死啊……",
        "你是怎么摆棋的？让我那么容易被人干？",
        "什么？刚刚那子明明是工兵的啊，作弊啊！",
        "你会不会下？排长能拿来冲锋陷阵？",
        "下的好，明知道这个子肯定比我大",
        "没想到我也能做出贡献……兄弟门，我遇到炸弹了",
        "炸弹年年有，今年特别多……啊，又一颗……",
        "为什么排长总是要碰炸弹呢？",
        "嘿嘿……小喽喽去死吧……",
        "排长都敢出来混？",
        "我可不是排长工兵级的人物！",
        "等等，我还没准备好呢……",
        "搞什么？我死了可是一个大损失啊……",
        "居然把我暴露在敌人的视野中，你真狠",
        "什么?难道你是隐藏人物",
        "你以为连长很大么？",
        "我一定还会回来的！",
        "这世界上又少了一颗炸弹了……",
        "这世界上又少了一个连长……",
        "居然拿连长去抗炸弹？你到底会不？",
        "我营我最帅，丑的统统去死吧!",
        "看到我美丽的容颜了么？",
        "是不是被我绝世容颜给迷倒了呢？",
        "没想到居然还有比我帅的!",
        "你居然那么狠心下得了手？",
        "辣手摧花……说的就是你这种人……",
        "可恶啊……我美丽的容颜就这样被击败了么",
        "居然被那么丑的人击败了",
        "娇花是需要保护的，而不是像你一样摧残的……",
        "竟然还有和我一样帅的，你……也是营长?",
        "怎么那么多和我一样帅的？",
        "哎呀……是炸弹……不要毁我的容啊……",
        "看过我的团长我的团没？那才叫牛!",
        "团长不发威，你当我团子啊……",
        "看我的嘴唇，多性感",
        "人生不如意事，十之八九……",
        "哇靠……你竟然歧视黑人？",
        "你就这么狠心让我我迷人的嘴唇永久地从人间消失？",
        "可惜我不是那个团长啊!",
        "我的例子验证了一句话——小不忍则乱大谋",
        "你就这么狠心让我我迷人的嘴唇永久地从人间消失？",
        "炸弹……还是团长……你到底是什么子啊……",
        "人生不如意事，十之八九……",
        "你居然和我有一样迷人的嘴唇？",
        "别紧张,我不是什么好人......",
        "有时候吃子就是这么简单。",
        "和你说了多少次，别把我当好人",
        "什么？你居然说我是个好人？啊……",
        "啊……我又一次收到好人卡了……",
        "坏人的下场为什么每次都是这样？",
        "啊……为什么旅长的下场都是这样……",
        "啊。又是一张好人卡……",
        "喂，别乱来啊……",
        "难道你也是旅长？该不会是……炸弹吧",
        "啊……这次居然收到了炸弹？",
        "啊。居然和我一样坏……",
        "师长也是你能战胜的?",
        "就这点本事，还敢出来献丑……",
        "长的丑出来吓人就是你不对",
        "啊?我怎么会输?",
        "怎么回事？司令居然会出现在我的面前？",
        "很明显，那个是司令……",
        "炸弹……炸弹……我是师长，军长司令在这，快来炸……",
        "你下的什么？居然叫我去吃司令？",
        "很明显,那个是司令……",
        "师长的权利也只有这些么……",
        "死之前也要抓一个垫背的……",
        "师长就这样去了，你不觉得亏吗？",
        "想当年我拳打南山敬老院，脚踢北海幼儿园，一米以下全撂倒,怕了吧！",
        "我曾经在太平间里一跺脚:不服气的给我站起来，没一个敢喘气的。",
        "不是司令的都给我滚出来",
        "可恶的司令……我做鬼都不会放过你的!",
        "我居然就这样不明不白的挂了……",
        "是司令……炸弹都吃米田共去啦？",
        "不要……我还没当上司令啊!",
        "这家伙……比幼儿园的强太多了……",
        "你居然把我往司令枪口上撞？",
        "大家都是同一种军衔的人，何必呢……",
        "如果你不是炸弹该多好……",
        "我做鬼都不会放过你……",
        "不要怪我太坦白!就凭这你们这几个滥番薯,臭鸡蛋,想要赢我,未免太过儿戏吧!",
        "你们老大来了,识相的快闪开!",
        "司令在此!聪明的叫你们老大出来!",
        "其实司令也是人，碰到炸弹也会痛的……哎呀，又是炸弹……",
        "曾经有个军长我没有忍心下手……",
        "没想到炸弹都可以藏的那么隐蔽，我失策了……",
        "你也是司令？大家半斤八两么，不亏不亏!",
        "和你一样大，我觉得真丢人……",
        "我就这样随随便便的挂了……",
        "哎呀……我一世英名就毁在这颗地雷上了么!",
        "怎么可能，居然叫司令撞地雷？",
        "为什么司令不能挖雷？"
    };
    private byte messageId = 0;
    /**
     * The prompt telling the player to press the left soft key carries the only hint about that
     * key. FullCanvas draws no soft-key labels of its own.
     */
    private String[] gameMessages = {
        "选择电脑旗帜",
        "选择已方旗帜",
        "玩家2选择旗帜",
        "难度:",
        "请交给玩家",
        "玩家",
        "胜利",
        "此步违规",
        "军棋只能放在大本营中",
        "炸弹不能放第一排",
        "地雷只能放在后两排",
        "正在布局,请按左软键开始游戏",
        "布局时无法将棋子放入行营中",
        "只能在晋级模式下保存游戏",
        "双人对战中不能悔棋",
        "无效操作",
        "电脑棋子已开,无需再次购买!",
        "无棋可悔"
    };
    private String[] layoutMessages = {
        "重新布局",
        "载入布局",
        "是否完成布局?",
        "是否保存布局?",
        "是否保存",
        "到此存档?",
        "保存完毕！",
        "是否保存游戏",
        "剩余步数:",
        "存档为空"
    };
    //阵型名称
    private String[] formationNames = {
        "阵型一",
        "阵型二",
        "阵型三",
        "阵型四",
        "阵型五"
    };
    //晋级模式文本
    private String[] challengeLabels = {
        "等级:",
        "称号:",
        "得分:",
        "经验:",
        "是否开始挑战？",
        "新的挑战",
        "读取存档",
        "开始新挑战需要删除存档,是否继续?",
        "对阵形势",
        "第",
        "轮",
        "对阵结果"
    };
    /**
     * Indexed by profile[0], so profile[0] must stay within 0..8. The stats screen shows it as a level
     * from 1 to 9.
     */
    private String[] rankNames = new String[]{"工兵","排长","连长","营长","团长","旅长","师长","军长","司令"};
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
    /**
     * Twelve flags, 0 until unlocked. From this file: 0 is the first win, 1 the computer side
     * defeated or left without a move, 6 five wins in a row, 7 the final campaign reward, and 11
     * level 8 with a score of 500 or more.
     */
    private byte[] achievements = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte lastMedal = 0;
    private byte commanderCaptures = 0;
    private byte corpsCommanderCaptures = 0;
    private byte divisionCommanderCaptures = 0;
    private byte winStreak = 0;
    private byte minesCleared = 0;
    private byte commandersBombed = 0;
    private byte commandersMined = 0;
    private int textLineCount = 0;
    private int visibleLines;
    private int scrollLine = 0;
    private int textLength;
    private final int lineHeight = fontHeight + 2;
    private String cachedText = "";
    private int[] lineStarts = new int[200];
    private final int[] colorPalette = {6305566, 32260, 255, 13516032, 9240762};
    private int[] colorMarks = new int[21]; // pairs of (text offset, color); the last slot holds the pair count
    private Random random;
    private boolean running = true;
    private long frameCounter = 0L;
    private boolean frameDrawn = false;
    private int menuIndex = 0;
    private byte menuTop = 0;
    private int loopCounter;
    private int loadProgress;
    private boolean drawingLoadBar;
    private Image[][] sprites = new Image[27][];
    /**
     * Parallel to resourcePaths and sprites: entry i is the frame count of sheet i, so all three
     * must keep 27 entries in the same order. Sheet 23 has 41 = 1 + 8*5 frames and sheet 26 has 16
     * = 8*2. This matches the per-side layout that loadCharacterFrames reads for chosenCharacters values 0..7.
     */
    private final byte[] frameCounts = {12, 8, 2, 2, 13, 1, 17, 2, 3, 5, 12, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 41, 5, 18, 16};
    private final String[] resourcePaths = {"/menu", "/sflogo", "/ld", "/ui", "/menubg", "/chessboard", "/chess", "/flag", "/win", "/df", "/xz", "/flagbg", "/vs", "/npc1", "/npc2", "/npc3", "/npc4", "/npc5", "/npc6", "/npc7", "/npc8", "/npc9", "/npc10", "/ef", "/start", "/newnpc", "/enemy"};
    /**
     * Per star: [0] x, [1] y, [2] x step, [3] y step.
     */
    private final int[][] particles = new int[30][6];
    private final byte[] mainMenuItems = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * titleY starts 51 above its rest position of 21 and falls 30 per frame. titleSpeed and then
     * titleDelay count down before the menu takes keys.
     */
    private byte titleY = -30;
    private byte titleSpeed = 10;
    private byte titleStep = 0;
    private byte titleDelay = 5;
    private byte titleFrame = 0;
    /**
     * Indexed by titleFrame, which must be 0..3.
     */
    private final byte[] stepsForward = {
        1, 4, 3, 2
    };
    private final byte[] stepsBackward = {1, 2, 3, 4};
    private byte cloudFrame = 0;
    private byte glowFrame = 0;
    private boolean soundEnabled = true;
    private int introTicks = 0;
    private Image backgroundImage;
    private int introStage;
    private final byte[] titleRowHeights = {87, 18, 9};
    private int titleGap;
    private int titleX;
    private int[] titleRowY = new int[3];
    private boolean titleReady;
    /**
     * Pairs of (left x, pixel width). Each x is the previous x plus its width, e.g.
     * 14 + 7 = 21, so inserting a run means shifting every later start.
     */
    private final byte[] letterOffsets = {0, 5, 5, 5, 10, 4, 14, 7, 21, 4, 25, 3, 28, 3, 31, 4, 35, 3, 38, 4, 42, 4, 46, 4, 50, 4, 54, 3, 57, 3, 60, 4, 64, 2, 66, 2, 68, 4, 72, 4, 76, 5};
    private byte spriteCount;
    // per sprite: x, y, motion type, steps or frames, two motion parameters, frame width or letter index
   private int[][] spriteRecords = new int[26][7];
    private Image[] spriteImages;
    private VolumeControl volumeControl;
    private int volume = 60;
    private static String[] soundFiles = {"/sfstart.mid", "/sfquit.mid", "/mainmenu.mid", "/start.wav", "/select.wav", "/eat.wav", "/pileup.wav", "/byeat.wav", "/flag.wav", "/alldie.wav", "/bomb.wav", "/win.mid", "/lose.mid", "/goal.mid", "/move.wav"};
    private InputStream soundStream;
    private Player player;
    private int lastTrack = -1;
    private int currentTrack = -1;
    private int keyCode = 0;
    private int keyState = 0;
    private int frameCounter2;
    /**
     * This grants one free game. Main menu items 0 to 2 stay open while it is set, and it is
     * cleared and saved when that game's intro or result is confirmed. fullVersion makes it
     * irrelevant.
     */
    private boolean trialMode = true;
    private boolean fullVersion = false;
    private boolean canSave = false;
    private boolean allSlotsUnlocked = false;
    /**
     * One credit is spent per undo bought in the shop. A completed purchase adds 3, and item 1
     * adds 20 more.
     */
    private int itemCredits = 0;
    private final int[][] rankDigits;
    private int selectedFrame;
    private int selectedStep;
    private byte clashCell;
    private boolean clashShowing;
    private byte[] playerOrder;
    private byte[] layoutBuffer;
    private int layoutColumns;
    private int layoutRows;
    private short[] portraitWidths;
    private int slidePanelWidth;
    private int slidePanelHeight;
    private int slidePanelX;
    private int panelTargetY;
    private int cardTextWidth;
    private int cardTextHeight;
    private int panelY;
    private int portraitX;
    private int portraitEndX;
    private int bounceCount;
    private int fallStep;
    private int bounceSpeed;
    private int bounceDir;
    private int cardLineCount;
    private int cardVisibleLines;
    private int[][] effectPoints; // 3 x/y pairs
    private int sceneTick;
    private final byte[] overlayOffsetY;
    private final byte[] overlayOffsetX;
    private int slideOffset;
    private int slideStep;
    private int panelFrame;
    private final byte[][] resultIconSizes;
    private byte battleCard;
    private byte tauntLine;
    private int scoreDelta;
    private int expGained;
    private int clashResult;
    /**
     * Indexed by grid position 0 to 7, this gives aiLevel for the computer's character.
     */
    private final byte[] characterAiLevels;
    private final short dialogWidth;
    private final short dialogHeight;
    private byte savedHistoryDepth;
    private final short layoutConfirmWidth;
    private final short boxWidth;
    private final short boxHeight;
    private int messageTicks;
    private final short saveConfirmWidth;
    private short introLeftTarget;
    private short introRightTarget;
    private short introLeftX;
    private short introRightX;
    private short[][] startSpritePositions;
    private final short[][] startSpriteOrigins;
    private final short[][] offsets;
    private byte battleIntroTick;
    private short[][] sparkles;
    private int shakeX;
    private int shakeY;
    private int shakeAmplitude;
    private final byte[] pauseMenuItems;
    private final int pauseMenuWidth;
    private final int pauseMenuHeight;
    private byte[] gameMenuItems;
    private final int panelWidth;
    private final int panelHeight;
    private int shopIndex;
    private byte[] shopItems;
    private byte[] optionsMenuItems;
    /**
     * These chance tables hold percents, compared with randomByte() % 100. The search reads [0]
     * for the fallback move, [1] for captures, [3] for plain moves and retreats, and [4] for
     * attacks by pieces 6 to 8.
     */
    private final byte[] easyAiChances;
    private final byte[] normalAiChances;
    private final byte[] hardAiChances;
    private byte candidateCount;
    /**
     * [0] is the source cell and [1] the target cell. These are moves passed over on a failed
     * roll; one is played at random when no rule moved.
     */
    private byte[][] candidateMoves;
    private final byte[] campCells;
    /**
     * Read as a row-major grid five columns wide, these are the eight neighbours of a cell. -6, -5
     * and -4 are the row above, -1 and 1 the same row, and 4, 5 and 6 the row below.
     */
    private final byte[] neighbourOffsets;
    private int boardSize;
    private short[][] nodes;
    private short openCount;
    private short[][] closedList;
    private short closedCount;
    private short[][] moveCoords;
    private boolean pathFound;
    private String message;
    private boolean rechargeNeeded;
    private final String[] promptTexts;
    private int storeState;
    private int purchaseItem;
    private byte dirtyFlags;
    private int purchaseTicks;
    private byte purchaseState;
    private String defaultPhone;
    private String contactCode;
    private byte saveFlags;
    private String phoneNumber;
    private String helpUrl;
    private boolean firstRun2;
    private boolean adsShown;
    private String greeting;
    private boolean hasSignature;
    private String signature;
    private int dateStamp;
    private Date currentDate;
    private Calendar calendar;
    private boolean notifyEnabled;
    private short[] bgPixels;

    /**
     * Field initializers, including fontHeight and glyphWidth, run before this body, so the sizes
     * computed here can already use them. layoutMessages must hold at least six entries, because
     * indexes 0, 3 and 5 are read.
     */
    public GameCanvas() {
        this.rankDigits = new int[][]{new int[]{14, 10}, new int[]{9, 13}, new int[]{8, 11}, new int[]{6, 12}, new int[]{5, 12}, new int[]{4, 12}, new int[]{3, 12}, new int[]{2, 12}, new int[]{1, 12}, new int[]{0, 12}, new int[]{7, 15}};
        this.selectedFrame = 0;
        this.selectedStep = 0;
        this.clashCell = 0;
        this.clashShowing = false;
        this.playerOrder = new byte[]{1, 0, 2, 3, 4, 5, 6, 7};
        this.layoutBuffer = new byte[30];
        this.portraitWidths = new short[]{63, 63, 69, 79, 63, 62, 67, 62, 67};
        this.slidePanelWidth = 0;
        this.slidePanelHeight = 0;
        this.slidePanelX = 0;
        this.panelTargetY = 0;
        this.cardTextWidth = 0;
        this.cardTextHeight = 0;
        this.panelY = 0;
        this.portraitX = 0;
        this.portraitEndX = 0;
        this.bounceCount = 0;
        this.fallStep = 30;
        this.bounceSpeed = 10;
        this.bounceDir = 1;
        this.cardLineCount = 0;
        this.cardVisibleLines = 0;
        this.effectPoints = new int[3][2];
        this.sceneTick = 0;
        this.overlayOffsetY = new byte[]{17, 5, 18, 17, 22, 18, 26, 29, 19};
        this.overlayOffsetX = new byte[]{25, 21, 30, 37, 26, 25, 33, 36, 21};
        this.slideOffset = 0;
        this.slideStep = 0;
        this.panelFrame = 0;
        this.resultIconSizes = new byte[][]{new byte[]{77, 62}, new byte[]{73, 57}, new byte[]{79, 57}};
        this.battleCard = -1;
        this.tauntLine = 1;
        this.scoreDelta = 0;
        this.expGained = 0;
        this.clashResult = 0;
        this.characterAiLevels = new byte[]{0, 0, 0, 1, 1, 1, 2, 2};
        // Text width plus padding: a four-character message with glyphWidth 12 gives 4*12 + 40 + 15
        // = 103 pixels.
        this.dialogWidth = (short) ((this.layoutMessages[0].length() * this.glyphWidth) + 40 + 15);
        // Two text lines plus 30 pixels of padding, so fontHeight 12 gives 54.
        this.dialogHeight = (short) ((2 * this.fontHeight) + 30);
        this.savedHistoryDepth = 0;
        this.layoutConfirmWidth = (short) ((this.layoutMessages[3].length() * this.glyphWidth) + 40);
        // formationNames[0] is three characters long, so with glyphWidth 12 this is 3*12 + 38 + 60
        // = 134.
        this.boxWidth = (short) ((this.formationNames[0].length() * this.glyphWidth) + 38 + 60);
        this.boxHeight = (short) (this.fontHeight + 20);
        this.messageTicks = 0;
        this.saveConfirmWidth = (short) ((this.layoutMessages[5].length() * this.glyphWidth) + 40);
        this.introLeftTarget = 70;
        this.introRightTarget = 169;
        this.introLeftX = 0;
        this.introRightX = 0;
        this.startSpritePositions = new short[3][2];
        // Starting positions, copied into startSpritePositions element by element on entering phase 33.
        this.startSpriteOrigins = new short[][]{new short[]{70, 320}, new short[]{0, 453}, new short[]{137, 526}};
        this.offsets = new short[][]{new short[]{41, 3}, new short[]{15, 35}, new short[]{90, 35}};
        this.battleIntroTick = 0;
        this.sparkles = new short[15][4];
        this.shakeX = 0;
        this.shakeY = 0;
        this.shakeAmplitude = 5;
        this.pauseMenuItems = new byte[]{0, 1, 2, 4, 5};
        // Room for five glyphs plus 53 pixels of padding: glyphWidth 12 gives 60 + 53 = 113.
        // panelWidth uses the same formula.
        this.pauseMenuWidth = (this.glyphWidth * 5) + 38 + 15;
        // Five rows, each one pixel taller than the font, plus 30: fontHeight 12 gives 13*5 + 30 =
        // 95. panelHeight uses the same formula.
        this.pauseMenuHeight = ((this.fontHeight + 1) * 5) + 30;
        this.gameMenuItems = new byte[]{9, 6, 7, 8, 1, 2, 5};
        this.panelWidth = (this.glyphWidth * 5) + 38 + 15;
        this.panelHeight = (this.fontHeight + 1) * 5 + 30;
        this.shopIndex = 0;
        this.shopItems = new byte[]{11, 13};
        this.optionsMenuItems = new byte[]{9, 0, 1, 10, 12, 2, 3, 5};
        this.easyAiChances = new byte[]{50, 50, 10, 20, 40};
        this.normalAiChances = new byte[]{60, 70, 5, 30, 50};
        this.hardAiChances = new byte[]{100, 100, 0, 40, 100};
        this.candidateCount = 0;
        // Fixed capacity: a candidate list longer than 500 entries throws.
        this.candidateMoves = new byte[500][2];
        this.campCells = new byte[]{11, 13, 17, 21, 23, 36, 38, 42, 46, 48};
        this.neighbourOffsets = new byte[]{-6, -5, -4, -1, 1, 4, 5, 6};
        this.boardSize = 16;
        // The node, closed and move tables hold 1000 entries each, and a search that needs more
        // throws.
        this.nodes = new short[1000][7];
        this.openCount = 0;
        this.closedList = new short[1000][7];
        this.closedCount = 0;
        this.moveCoords = new short[1000][2];
        this.pathFound = false;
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
        updateDate();
        loadSettings();
        // Set after loadSettings, so any phase it leaves behind is replaced. Construction always
        // ends in phase 0 with an empty history.
        this.gameState = 0;
        resetProfile();
        this.introStage = 0;
    }

    // Records the current state in the history and switches to the new one, loading its resources.
    private void pushState(byte b) {
        // The current phase is saved before it is replaced, so popState can restore it. The depth is
        // raised after the write, so historyDepth always names the next free slot.
        this.stateHistory[this.historyDepth] = this.gameState;
        this.gameState = b;
        this.historyDepth = (byte) (this.historyDepth + 1);
        // Each phase loads the image sheets it draws. The switch is the last step here, so return
        // and break behave the same.
        switch (this.gameState) {
            case 3:
                loadImageSet(4);
                return;
            case 4:
            case 5:
            case 7:
                this.scrollLine = 0;
                this.subState = 0;
                loadImageSet(3);
                loadImageSet(4);
                break;
            case 10:
                // Sheet 0 is dropped on entering phase 10. reloadMenu reloads it when popState returns to
                // phase 1.
                unloadImageSet(0);
                loadImageSet(7);
                loadImageSet(11);
                loadImageSet(3);
                loadImageSet(4);
                this.gridCursor = 0;
                clearChosenCharacters();
                return;
            case 11:
                this.menuIndex = 0;
                this.subState = 0;
                this.matchInProgress = 1;
                unloadImageSet(9);
                // The previous sides' sheets are released first, because loadCharacterFrames only adds
                // frames for the sides now in chosenCharacters.
                releaseCharacterFrames();
                loadCharacterFrames();
                loadImageSet(6);
                loadImageSet(5);
                return;
            case 15:
                releaseCharacterFrames();
                loadCharacterFrames();
                loadImageSet(6);
                loadImageSet(5);
                loadImageSet(7);
                loadImageSet(11);
                loadImageSet(12);
                return;
            case 16:
            case 22:
                this.menuIndex = 0;
                this.menuTop = 0;
                this.subState = 0;
                return;
            case 17:
                this.subState = 0;
                loadImageSet(3);
                loadImageSet(4);
                loadImageSet(7);
                return;
            case 18:
                loadImageSet(3);
                loadImageSet(4);
                return;
            case 20:
                this.menuIndex = 0;
                this.menuTop = 0;
                this.subState = 0;
                loadImageSet(7);
                loadImageSet(11);
                loadImageSet(12);
                loadImageSet(9);
                return;
            case 24:
                // Hides the pieces of both sides. Both indexes must be in 0..2 or the
                // access throws.
                this.sideRevealed[this.currentSide] = false;
                this.sideRevealed[this.previousSide] = false;
                return;
            case 25:
            case 27:
            case 28:
                loadImageSet(3);
                loadImageSet(4);
                loadImageSet(10);
                loadImageSet(11);
                return;
            case 33:
                this.battleIntroTick = 0;
                for (int i = 0; i < 3; i++) {
                    for (int i2 = 0; i2 < 2; i2++) {
                        // Copies values rather than the row reference, so later moves in
                        // startSpritePositions leave startSpriteOrigins unchanged.
                        this.startSpritePositions[i][i2] = this.startSpriteOrigins[i][i2];
                    }
                }
                for (int i3 = 0; i3 < 15; i3++) {
                    // Fifteen particles in three bands of five. x is in 0..239, and y falls in
                    // 213..318, 106..211 and 0..105 in turn, provided randomByte returns a
                    // non-negative value.
                    this.sparkles[i3][0] = (short) (randomByte() % 240);
                    if (i3 < 5) {
                        this.sparkles[i3][1] = (short) ((randomByte() % 106) + 213);
                    } else if (i3 < 10) {
                        this.sparkles[i3][1] = (short) ((randomByte() % 106) + 106);
                    } else {
                        this.sparkles[i3][1] = (short) (randomByte() % 106);
                    }
                    this.sparkles[i3][2] = 0;
                    this.sparkles[i3][3] = 0;
                    this.shakeAmplitude = 5;
                }
                loadImageSet(24);
                return;
            default:
                break;
        }
    }

    /**
     * Loads only the frames the current pair of sides needs. That is frame 0 of sheet 23, five
     * frames per side from sheet 23, and two frames of the opposing side from sheet 26.
     */
    private void loadCharacterFrames() {
        loadImageFrame(23, 0);
        for (int i = 0; i < 5; i++) {
            // Side slot s uses frames 5s+1 to 5s+5, e.g. slot 2 gives frames 11..15.
            loadImageFrame(23, (this.chosenCharacters[this.firstSide] * 5) + 1 + i);
            loadImageFrame(23, (this.chosenCharacters[this.secondSide] * 5) + 1 + i);
        }
        // Slot s uses frames 2s and 2s+1 here, e.g. slot 2 gives frames 4 and 5.
        loadImageFrame(26, this.chosenCharacters[this.secondSide] << 1);
        loadImageFrame(26, (this.chosenCharacters[this.secondSide] << 1) + 1);
    }

    private void releaseCharacterFrames() {
        unloadImageSet(23);
        unloadImageSet(26);
    }

    // Returns to the previously recorded state.
    private void popState() {
        // Decrement before reading: historyDepth names the next free slot, so the last saved phase
        // sits at historyDepth - 1.
        this.historyDepth = (byte) (this.historyDepth - 1);
        this.gameState = this.stateHistory[this.historyDepth];
        switch (this.gameState) {
            case 1:
                playMusic(2, -1);
                reloadMenu();
                break;
            case 10:
                this.gridCursor = 0;
                // Re-seeds the selection from firstSide and secondSide, so the screen restarts from the
                // sides last confirmed.
                this.currentSide = this.firstSide;
                this.previousSide = this.secondSide;
                clearChosenCharacters();
                return;
            case 11:
            case 22:
                this.subState = 0;
                this.matchInProgress = 1;
                return;
            case 17:
                this.matchInProgress = 0;
                return;
            default:
                break;
        }
    }

    private void reloadMenu() {
        loadImageSet(0);
        playMusic(2, -1);
    }

    public final void paint(Graphics g) {
        try {
            graphics = g;
            // Fetched on every paint because it wraps the Graphics passed to this call.
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setFont(font);
            // While drawingLoadBar is set, only the loading bar is drawn.
            if (drawingLoadBar) {
                drawLoadBar();
                return;
            }
            switch (this.gameState) {
            case 0:
                // In phase 0, introStage 2 shows sprites. Otherwise the background image is
                // centred on white, and nothing is drawn while it is null.
                if (this.introStage == 2) {
                    this.drawSprites();
                    return;
                }
                if (this.backgroundImage != null) {
                    this.graphics.setClip(0, 0, 240, 320);
                    this.graphics.setColor(0xffffff);
                    this.graphics.fillRect(0, 0, 240, 320);
                    // Shift binds looser than minus, so this is (240 - width) >> 1, which centres
                    // the image. A 200 px wide image lands at x = 20.
                    this.graphics.drawImage(this.backgroundImage, 240 - this.backgroundImage.getWidth() >> 1, 320 - this.backgroundImage.getHeight() >> 1, 0);
                    return;
                }
                break;

            case 1: {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0x151530);
                this.graphics.fillRect(0, 0, 240, 320);
                // On even frames, and only while titleSpeed is 0, the image is lifted by
                // titleDelay. It gives a one-frame bob.
                this.graphics.drawImage(this.sprites[0][0], 0, (this.frameCounter & 1L) == 0L ? this.titleSpeed != 0 ? 0 : -this.titleDelay : 0, 20);
                if (this.glowFrame == 1 || this.glowFrame == 3 || this.glowFrame == 7) {
                    this.graphics.setColor(0xe6a671);
                    this.graphics.drawLine(108, 203, 125, 186);
                    this.graphics.drawLine(117, 188, 125, 180);
                    this.graphics.drawLine(131, 174, 143, 162);
                } else {
                    this.graphics.drawImage(this.sprites[0][10], 86, 207, 20);
                }
                if (this.cloudFrame <= 5 && this.cloudFrame % 2 == 0) {
                    this.graphics.drawImage(this.sprites[0][11], 169, 186, 20);
                }
                // The source offset steps by 17 per mainMenuItems entry, matching the height 17
                // passed, e.g. entry 3 starts at 51.
                this.paintImg(this.sprites[0][9], 120, 308, 0, this.mainMenuItems[this.menuIndex] * 17, 64, 17, 0, 12);
                // The two 15 px arrows sit symmetrically about the centre and both move one pixel
                // inward on odd frames.
                this.paintImg(this.sprites[0][2], 56 + ((this.frameCounter & 1L) == 0L ? 15 : 16), 308, 0, 0, 15, 7, 0, 12);
                this.paintImg(this.sprites[0][2], 120 - ((this.frameCounter & 1L) == 0L ? 15 : 16) + 64, 308, 0, 0, 15, 7, 1, 12);
                switch (this.titleStep) {
                case 0:
                    this.playMusic(10, 1);
                    this.graphics.drawImage(this.sprites[0][3], 56, 51, 20);
                    break;

                case 1:
                    this.graphics.drawImage(this.sprites[0][4], 35, 36, 20);
                    break;

                case 2:
                    this.graphics.drawImage(this.sprites[0][5], -3, 4, 20);
                    break;

                case 3:
                    this.graphics.drawImage(this.sprites[0][5], -3, 4, 20);
                    this.graphics.drawImage(this.sprites[0][6], 37, 32, 20);
                    // On even frames this image is raised by titleSpeed, so a nonzero
                    // titleSpeed makes it shake.
                    this.graphics.drawImage(this.sprites[0][7], 101, this.titleY - ((this.frameCounter & 1L) == 0L ? this.titleSpeed : 0), 20);
                    if (this.titleSpeed == 0) {
                        if (this.titleDelay != 0) {
                            this.playMusic(5, 1);
                        }
                        this.graphics.drawImage(this.sprites[0][1], 93, 55, 20);
                    }
                    if (this.titleDelay == 0) {
                        this.playMusic(2, -1);
                        // titleFrame must stay in 0..3, the length of both step tables. Each step picks
                        // a 13 px frame, e.g. stepsForward[1] = 4 gives source x 52.
                        this.paintImg(this.sprites[0][8], 109, 32, 13 * this.stepsForward[this.titleFrame], 0, 13, 9, 0, 0);
                        this.paintImg(this.sprites[0][8], 131, 29, 13 * this.stepsBackward[this.titleFrame], 0, 13, 9, 0, 0);
                    }
                    break;

                default:
                    break;
                }
                // particles rows: [0] x, [1] y, [4] side of a square, [5] RGB colour. Columns 2
                // and 3 are not read here.
                for (int i = 0; i < 30; i++) {
                    this.graphics.setColor(this.particles[i][5]);
                    this.graphics.fillRect(this.particles[i][0], this.particles[i][1], this.particles[i][4], this.particles[i][4]);
                }
                return;
            }

            case 2:
                this.paintScene();
                return;

            case 3:
                this.paintScene();
                this.drawPlayMenu();
                return;

            case 4: {
                this.paintBackGround();
                this.paintImg(this.sprites[4][10], 5, 6, 0, 96, 61, 16, 0, 0);
                this.graphics.setColor(0x4090c8);
                this.drawWrappedText(this.infoTexts[1], this.scrollLine, 15, 30, 210, 270);
                this.drawScrollArrows();
                this.paintBGBottom(4);
                return;
            }

            case 5: {
                this.paintBackGround();
                this.paintImg(this.sprites[4][10], 5, 6, 0, 80, 61, 16, 0, 0);
                this.graphics.setColor(0x4090c8);
                this.drawWrappedText(this.infoTexts[0], this.scrollLine, 20, 30, 200, 270);
                this.drawScrollArrows();
                this.paintBGBottom(5);
                return;
            }

            case 7: {
                this.paintBackGround();
                this.paintImg(this.sprites[4][10], 5, 6, 0, 64, 61, 16, 0, 0);
                if (this.subState == 0) {
                    // Left arrow x centres a box two glyphs wide. glyphWidth 12 gives x = 108.
                    int x = 240 - (this.glyphWidth << 1) >> 1;
                    // The 7 px arrow is vertically centred on the first text line.
                    int arrowY = 160 - this.fontHeight - 20 + (this.fontHeight - 7 >> 1);
                    if (this.scrollLine == 0) {
                        this.graphics.setColor(0x60f8f8);
                        this.graphics.drawImage(this.sprites[4][12], x + ((this.frameCounter & 1L) == 0L ? 0 : 1), arrowY, 20);
                        // The right arrow sits 4 * (glyphWidth + 4) px to the right of the left
                        // one, e.g. 64 for glyphWidth 12.
                        this.paintImg(this.sprites[4][12], x + (this.glyphWidth + 4 << 2) + ((this.frameCounter & 1L) == 0L ? 1 : 0), arrowY, 0, 0, 5, 7, 1, 0);
                    } else {
                        this.graphics.setColor(0x4090c8);
                        this.graphics.drawImage(this.sprites[4][12], x, arrowY, 20);
                        this.paintImg(this.sprites[4][12], x + (this.glyphWidth + 4 << 2), arrowY, 0, 0, 5, 7, 1, 0);
                    }
                    int labelY = 160 - this.fontHeight - 20;
                    // Anchor 24 (TOP | RIGHT) ends the label at x. The value after it is centred
                    // between the two arrows with TOP | HCENTER.
                    this.graphics.drawString(this.infoTexts[5], x, labelY, 24);
                    this.graphics.drawString(this.infoTexts[7 + this.battleAnimMode], x + (this.glyphWidth + 4 << 1) + 2, labelY, 17);
                    if (this.scrollLine == 1) {
                        this.graphics.setColor(0x60f8f8);
                        this.graphics.drawImage(this.sprites[4][12], x + ((this.frameCounter & 1L) == 0L ? 0 : 1), 150 + (this.fontHeight - 7 >> 1), 20);
                        this.paintImg(this.sprites[4][12], x + (this.glyphWidth + 4 << 2) + ((this.frameCounter & 1L) == 0L ? 1 : 0), 150 + (this.fontHeight - 7 >> 1), 0, 0, 5, 7, 1, 0);
                    } else {
                        this.graphics.setColor(0x4090c8);
                        this.graphics.drawImage(this.sprites[4][12], x, 150 + (this.fontHeight - 7 >> 1), 20);
                        this.paintImg(this.sprites[4][12], x + (this.glyphWidth + 4 << 2), 150 + (this.fontHeight - 7 >> 1), 0, 0, 5, 7, 1, 0);
                    }
                    this.graphics.drawString(this.infoTexts[6], x, 150, 24);
                    this.graphics.drawString(this.infoTexts[8 + (this.soundEnabled ? 0 : 1)], x + (this.glyphWidth + 4 << 1) + 2, 150, 17);
                } else {
                    this.graphics.setColor(0x4090c8);
                    this.graphics.drawString(this.infoTexts[10], 120, 160, 33);
                }
                this.paintBGBottom(7);
                break;
            }

            case 8: {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0x06171a);
                this.graphics.fillRect(0, 0, 240, 320);
                // Centring by length * glyphWidth relies on the monospace font giving every glyph
                // the same width.
                int x = 240 - this.infoTexts[2].length() * this.glyphWidth >> 1;
                int y = 320 - this.fontHeight >> 1;
                this.graphics.setColor(0x4090c8);
                this.graphics.drawString(this.infoTexts[2], x, y, 0);
                this.graphics.setColor(0x60f8f8);
                this.graphics.drawString(this.infoTexts[3], 0, 320 - this.fontHeight, 0);
                // One glyphWidth from the right edge leaves room for a one-glyph label.
                this.graphics.drawString(this.infoTexts[4], 240 - this.glyphWidth, 320 - this.fontHeight, 0);
                return;
            }

            case 9:
                this.drawSprites();
                return;

            case 10: {
                // gameMode picks a 16 px header strip, headerIndex << 4, e.g. 3 gives 48. Other
                // screens pass fixed rows of the same strip.
                byte headerIndex = this.gameMode;
                this.graphics.setColor(0xd6c082);
                this.graphics.fillRect(0, 0, 240, 320);
                this.drawWindow(0, 0, 240, 128);
                this.drawWindow(0, 129, 240, 178);
                this.graphics.drawImage(this.sprites[4][8], 0, 0, 20);
                this.paintImg(this.sprites[4][10], 5, 6, 0, headerIndex << 4, 61, 16, 0, 0);
                this.paintBGBottom(10);
                this.graphics.setColor(0x4090c8);
                this.graphics.drawString(this.gameMessages[this.currentSide], 120, 62, 33);
                if (this.currentSide == 0) {
                    this.graphics.drawString(this.gameMessages[3], 100, 66, 24);
                    // The bound uses <=, so characterAiLevels[gridCursor] + 1 icons are drawn, e.g. 2 gives
                    // icons at x 120, 135 and 150.
                    for (int i = 0; i <= this.characterAiLevels[this.gridCursor]; i++) {
                        this.graphics.drawImage(this.sprites[11][3], 120 + 15 * i, 69, 17);
                    }
                }
                // Eight slots in two rows of four, 53 px apart, with the rows at y 168 and 236.
                // gridCursor must be 0..7 here.
                for (int k = 0; k < 8; k++) {
                    if (k < 4) {
                        this.graphics.drawImage(this.sprites[11][0], 25 + 53 * k, 168, 20);
                    } else {
                        this.graphics.drawImage(this.sprites[11][0], 25 + 53 * (k - 4), 236, 20);
                    }
                }
                if (this.gridCursor < 4) {
                    this.graphics.drawImage(this.sprites[11][2], 25 + 53 * this.gridCursor + 12, 168 - ((this.frameCounter & 1L) == 0L ? 7 : 8), 20);
                    this.graphics.drawImage(this.sprites[11][1], 25 + 53 * this.gridCursor, 168, 20);
                } else {
                    this.graphics.drawImage(this.sprites[11][2], 25 + 53 * (this.gridCursor - 4) + 12, 236 - ((this.frameCounter & 1L) == 0L ? 7 : 8), 20);
                    this.graphics.drawImage(this.sprites[11][1], 25 + 53 * (this.gridCursor - 4), 236, 20);
                }
                for (int l = 0; l < 8; l++) {
                    if (l < 4) {
                        // chosenCharacters[1] marks the slot drawn from the highlighted sheet. Each
                        // slot's image is a 40 px strip at l * 40.
                        if (this.chosenCharacters[1] == l) {
                            this.paintImg(this.sprites[7][1], 25 + 53 * l + 14, 184, l * 40, 0, 40, 25, 0, 12);
                        } else {
                            this.paintImg(this.sprites[7][0], 25 + 53 * l + 14, 184, l * 40, 0, 40, 25, 0, 12);
                        }
                    } else if (this.chosenCharacters[1] == l) {
                        this.paintImg(this.sprites[7][1], 25 + 53 * (l - 4) + 14, 252, l * 40, 0, 40, 25, 0, 12);
                    } else {
                        this.paintImg(this.sprites[7][0], 25 + 53 * (l - 4) + 14, 252, l * 40, 0, 40, 25, 0, 12);
                    }
                }
                return;
            }

            case 11: {
                this.paintScene();
                int x = 240 - this.dialogWidth >> 1;
                int y = 320 - this.dialogHeight >> 1;
                this.drawWindow(x, y, this.dialogWidth, this.dialogHeight);
                this.graphics.drawImage(this.sprites[4][9], x + 10 + 4, y + 10 + 4 + (this.fontHeight - 6 >> 1) + this.menuIndex * (this.fontHeight + 1), 20);
                // Two rows, fontHeight + 2 apart, starting here straddle the screen middle at 160.
                int top = 160 - this.lineHeight;
                for (int i = 0; i < 2; i++) {
                    this.graphics.setColor(0x4090c8);
                    if (this.menuIndex == i) {
                        this.graphics.setColor(0x60f8f8);
                    }
                    this.graphics.drawString(this.layoutMessages[i], 130, top + i * this.lineHeight, 17);
                }
                this.paintBGBottom(11);
                return;
            }

            case 12: {
                this.paintScene();
                int x = 240 - this.layoutConfirmWidth >> 1;
                int y = 320 - this.dialogHeight >> 1;
                this.drawWindow(x, y, this.layoutConfirmWidth, this.dialogHeight);
                this.graphics.setColor(0x60f8f8);
                this.graphics.drawString(this.layoutMessages[3], 120, y + (this.dialogHeight - this.fontHeight >> 1), 17);
                this.paintBGBottom(12);
                return;
            }

            case 13:
            case 16: {
                this.paintScene();
                int x = 240 - this.boxWidth >> 1;
                int y = 320 - this.boxHeight >> 1;
                this.drawWindow(x, y, this.boxWidth, this.boxHeight);
                int textY = y + 10 + 1;
                this.graphics.setColor(0x60f8f8);
                // menuIndex selects one of the five names. The arrows hide at 0 and 4, so it must
                // stay in 0..4.
                this.graphics.drawString(this.formationNames[this.menuIndex], 120, textY, 17);
                int arrowX = x + 10 + 4;
                int arrowY = textY + (this.fontHeight - 5 >> 1);
                if (this.menuIndex != 0) {
                    this.graphics.drawImage(this.sprites[4][12], arrowX + ((this.frameCounter & 1L) == 0L ? 0 : 1), arrowY, 20);
                }
                if (this.menuIndex != 4) {
                    this.paintImg(this.sprites[4][12], arrowX + ((this.frameCounter & 1L) == 0L ? 1 : 0) + this.boxWidth - 20 - 8 - 7, arrowY, 0, 0, 5, 7, 1, 0);
                }
                this.paintBGBottom(13);
                return;
            }

            case 14:
                this.paintScene();
                this.drawSaveSlotPrompt();
                return;

            case 15: {
                this.paintScene();
                // panelY is used as the y of this window and of the image drawn last.
                this.drawWindow(96, this.panelY, 47, 53);
                this.drawWindow(this.introLeftX - 30, 123, 60, 73);
                short leftX = this.introLeftX;
                this.graphics.drawImage(this.sprites[11][0], leftX, 135, 17);
                // firstSide and secondSide index chosenCharacters, which has three entries, so they must be
                // 0..2.
                this.paintImg(this.sprites[7][0], leftX, 135, this.chosenCharacters[this.firstSide] * 40, 0, 40, 25, 0, 20);
                this.paintImg(this.sprites[12][0], leftX, 165, this.firstSide * 20, 0, 20, 19, 0, 20);
                this.drawWindow(this.introRightX - 30, 123, 60, 73);
                short rightX = this.introRightX;
                this.graphics.drawImage(this.sprites[11][0], rightX, 135, 17);
                this.paintImg(this.sprites[7][0], rightX, 135, this.chosenCharacters[this.secondSide] * 40, 0, 40, 25, 0, 20);
                this.paintImg(this.sprites[12][0], rightX, 165, this.secondSide * 20, 0, 20, 19, 0, 20);
                this.graphics.drawImage(this.sprites[12][1], 96, this.panelY, 20);
                return;
            }

            case 17:
                this.drawStatsScreen();
                return;

            case 18:
                this.drawChallengeMenu();
                return;

            case 19: {
                this.graphics.setColor(0xd6c082);
                this.graphics.fillRect(0, 0, 240, 320);
                this.drawWindow(0, 0, 240, 306);
                this.graphics.drawImage(this.sprites[4][8], 0, 0, 20);
                this.paintImg(this.sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
                this.graphics.setColor(0x4090c8);
                this.drawWrappedText(this.challengeLabels[7], 0, 60 - this.glyphWidth, 160 - (this.fontHeight << 1), 120 + (this.glyphWidth << 1), 5 * this.fontHeight);
                this.paintBGBottom(18);
                return;
            }

            case 20:
                this.drawBracket();
                return;

            case 21:
                this.drawBracket();
                this.drawPauseMenu();
                return;

            case 22: {
                this.paintScene();
                int x = 240 - this.panelWidth >> 1;
                int y = 320 - this.panelHeight >> 1;
                this.drawWindow(x, y, this.panelWidth, this.panelHeight);
                if (this.subState == 0) {
                    this.graphics.drawImage(this.sprites[4][11], x + this.panelWidth - 19 - 2, y + ((this.frameCounter & 1L) == 0L ? 0 : 1) + this.panelHeight - 19, 20);
                    this.paintImg(this.sprites[4][11], x + this.panelWidth - 19 - 2, y + ((this.frameCounter & 1L) == 0L ? 1 : 0) + this.panelHeight - 19 - 10 - 2, 0, 0, 7, 5, 2, 0);
                    this.graphics.drawImage(this.sprites[4][9], x + 10 + 4, y + 10 + 4 + (this.fontHeight - 6 >> 1) + (this.menuIndex - this.menuTop) * (this.fontHeight + 1), 20);
                    int textX = x + 19 + 15 + (this.glyphWidth * 5 >> 1);
                    int textY = y + 10 + 4;
                    // Five rows are visible. gameMenuItems needs at least menuTop + 5 entries,
                    // and the pointer row is menuIndex - menuTop.
                    for (int i = 0; i < 5; i++) {
                        this.graphics.setColor(0x4090c8);
                        if (this.menuIndex == i + this.menuTop) {
                            this.graphics.setColor(0x60f8f8);
                        }
                        this.graphics.drawString(this.menuLabels[this.gameMenuItems[i + this.menuTop]], textX, textY + i * (this.fontHeight + 1), 17);
                    }
                    this.paintBGBottom(22);
                    break;
                }
                // subState 0 shows the list, 1 the win popup, anything else the lose popup.
                if (this.subState == 1) {
                    this.drawSavedNotice();
                    break;
                }
                this.drawSaveGamePrompt();
                return;
            }

            case 23: {
                this.paintScene();
                // savedFromCell[3] == -1 means nothing beyond the scene is drawn, not even the footer.
                if (this.savedFromCell[3] != -1) {
                    short x = this.savedFromCell[0];
                    short y = this.savedFromCell[1];
                    // State 0 blinks on 4 of every 8 frames. Other states show on 5 of 8, via
                    // (frameCounter & 7) < 5.
                    if (this.savedMover[0] == 0) {
                        // blinking marker
                        if ((this.frameCounter & 7L) < 4L) {
                            // A side that is not sideRevealed, with savedMover[5] not 1, uses its own image
                            // from sprites[6] at index chosenCharacters << 1. Otherwise the side's 40 px
                            // strip in sprites[7][0] is used.
                            if (!this.sideRevealed[this.savedFromCell[6]] && this.savedMover[5] != 1) {
                                this.paintImg(this.sprites[6][this.chosenCharacters[this.savedFromCell[6]] << 1], x, y, 0, 0, 28, 18, 0, 12);
                            } else {
                                this.paintImg(this.sprites[7][0], x, y, 40 * this.chosenCharacters[this.savedFromCell[6]], 0, 40, 25, 0, 12);
                            }
                        }
                    } else if ((this.frameCounter & 7L) < 5L) {
                        if (!this.sideRevealed[this.savedFromCell[6]] && this.savedMover[5] != 1) {
                            if (this.battleAnimMode == 2) {
                                this.paintImg(this.sprites[6][this.chosenCharacters[this.savedFromCell[6]]], x, y, 0, 0, 28, 18, 0, 12);
                            } else {
                                // sprites[26] holds two images per chosenCharacters value, at 2f and 2f
                                // + 1. sprites[23] holds five per value, at 5f + 1 .. 5f + 5,
                                // after a shared entry 0.
                                this.graphics.drawImage(this.sprites[26][this.chosenCharacters[this.savedFromCell[6]] << 1], x - 10, y, 3);
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
                                this.graphics.drawImage(this.sprites[26][(this.chosenCharacters[this.savedFromCell[6]] << 1) + 1], x - 6 + 15, y - 2 + 3, 3);
                            }
                        } else if (this.battleAnimMode == 2) {
                            this.paintImg(this.sprites[6][this.chosenCharacters[this.savedFromCell[6]]], x, y, 28, 0, 28, 18, 0, 12);
                            // savedMover[1] must be at least 1, because row savedMover[1] - 1 of
                            // rankDigits is read. With 0 the lookup throws, and the catch at the
                            // end drops the rest of the frame.
                            this.paintImg(this.sprites[6][8], x - 6, y - 2, this.rankDigits[this.savedMover[1] - 1][0] * 11, 0, 11, 12, 0, 12);
                            this.paintImg(this.sprites[6][8], x + 6, y - 2, this.rankDigits[this.savedMover[1] - 1][1] * 11, 0, 11, 12, 0, 12);
                        } else {
                            if (this.playerPieces[this.savedFromCell[4]][1] == 2) {
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 2], x - 6 - 2, y - 2 + 2, 0, 0, 23, 28, 0, 12);
                            } else if (this.playerPieces[this.savedFromCell[4]][1] == 1) {
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 3], x - 6 - 2, y - 2 + 2, 0, 0, 20, 15, 0, 12);
                            } else if (this.playerPieces[this.savedFromCell[4]][1] > 2) {
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 4], x - 6 - 2, y - 2 + 5, 0, 0, 17, 12, 0, 12);
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 5], x - 6 - 4, y - 2 - 6, (this.playerPieces[this.savedFromCell[4]][1] - 3) * 23, 0, 23, 23, 0, 12);
                            }
                            this.paintImg(this.sprites[23][this.chosenCharacters[this.savedFromCell[6]] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
                            // The 13 px frame starts at (value - 1) * 13, e.g. value 2 gives 13.
                            this.paintImg(this.sprites[23][0], x - 6 + 13, y - 2 + 1, (this.playerPieces[this.savedFromCell[4]][1] - 1) * 13, 0, 13, 13, 0, 12);
                        }
                    }
                    // This block repeats the one above for the other piece, with savedTarget and
                    // savedToCell in place of savedMover and savedFromCell. savedTarget[0] == -1 hides it.
                    if (this.savedTarget[0] != -1) {
                        short toX = this.savedToCell[0];
                        short toY = this.savedToCell[1];
                        if (this.savedTarget[0] == 0) {
                            if (!this.sideRevealed[this.savedToCell[6]] && this.savedTarget[5] != 1) {
                                if ((this.frameCounter & 7L) < 4L) {
                                    this.paintImg(this.sprites[6][this.chosenCharacters[this.savedToCell[6]] << 1], toX, toY, 0, 0, 28, 18, 0, 12);
                                }
                            } else if ((this.frameCounter & 7L) < 4L) {
                                this.paintImg(this.sprites[7][0], toX, toY, 40 * this.chosenCharacters[this.savedToCell[6]], 0, 40, 25, 0, 12);
                            }
                        } else if (!this.sideRevealed[this.savedToCell[6]] && this.savedTarget[5] != 1) {
                            if ((this.frameCounter & 7L) < 5L) {
                                if (this.battleAnimMode == 2) {
                                    this.paintImg(this.sprites[6][this.chosenCharacters[this.savedToCell[6]]], toX, toY, 0, 0, 28, 18, 0, 12);
                                } else {
                                    this.graphics.drawImage(this.sprites[26][this.chosenCharacters[this.savedToCell[6]] << 1], toX - 10, toY, 3);
                                    this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 1], toX - 6 + 15, toY - 2 + 3, 44, 0, 22, 20, 0, 12);
                                    this.graphics.drawImage(this.sprites[26][(this.chosenCharacters[this.savedToCell[6]] << 1) + 1], toX - 6 + 15, toY - 2 + 3, 3);
                                }
                            }
                        } else if ((this.frameCounter & 7L) < 5L) {
                            if (this.battleAnimMode == 2) {
                                this.paintImg(this.sprites[6][this.chosenCharacters[this.savedToCell[6]]], toX, toY, 28, 0, 28, 18, 0, 12);
                                this.paintImg(this.sprites[6][8], toX - 6, toY - 2, this.rankDigits[this.savedTarget[1] - 1][0] * 11, 0, 11, 12, 0, 12);
                                this.paintImg(this.sprites[6][8], toX + 6, toY - 2, this.rankDigits[this.savedTarget[1] - 1][1] * 11, 0, 11, 12, 0, 12);
                            } else {
                                if (this.playerPieces[this.savedToCell[4]][1] == 2) {
                                    this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 2], toX - 6 - 2, toY - 2 + 2, 0, 0, 23, 28, 0, 12);
                                } else if (this.playerPieces[this.savedToCell[4]][1] == 1) {
                                    this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 3], toX - 6 - 2, toY - 2 + 2, 0, 0, 20, 15, 0, 12);
                                } else if (this.playerPieces[this.savedToCell[4]][1] > 2) {
                                    this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 4], toX - 6 - 2, toY - 2 + 5, 0, 0, 17, 12, 0, 12);
                                    this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 5], toX - 6 - 4, toY - 2 - 6, (this.playerPieces[this.savedToCell[4]][1] - 3) * 23, 0, 23, 23, 0, 12);
                                }
                                this.paintImg(this.sprites[23][this.chosenCharacters[this.savedToCell[6]] * 5 + 1], toX - 6 + 15, toY - 2 + 3, 44, 0, 22, 20, 0, 12);
                                this.paintImg(this.sprites[23][0], toX - 6 + 13, toY - 2 + 1, (this.playerPieces[this.savedToCell[4]][1] - 1) * 13, 0, 13, 13, 0, 12);
                            }
                        }
                    }
                    this.paintBGBottom(-1);
                }
                return;
            }

            case 24: {
                this.paintScene();
                // Roughly centres a box of height fontHeight + 38, e.g. fontHeight 14 gives y =
                // 135.
                int y = 320 - this.fontHeight - 19 - 17 >> 1;
                this.drawWindow(0, y, 240, 38 + this.fontHeight);
                this.graphics.setColor(0x4090c8);
                this.graphics.drawString(new StringBuffer().append(this.gameMessages[4]).append(this.currentSide).toString(), 120, y + 19, 17);
                return;
            }

            case 25: {
                this.graphics.setColor(0xd6c082);
                this.graphics.fillRect(0, 0, 240, 320);
                this.drawWindow(0, 0, 240, 128);
                this.drawWindow(0, 129, 240, 178);
                this.graphics.drawImage(this.sprites[4][8], 0, 0, 20);
                this.paintImg(this.sprites[4][10], 5, 6, 0, 48, 61, 16, 0, 0);
                this.graphics.setColor(0x4090c8);
                this.drawWrappedText(this.medalTexts[this.gridCursor], 0, 20, 30, 200, 3 * (this.fontHeight + 3));
                for (int k = 0; k < 12; k++) {
                    // Twelve cells in a 4 x 3 grid: column k & 3, row k >> 2. For example k = 6
                    // sits at (143, 215). achievements[k] == 1 adds the overlay image, and gridCursor must
                    // be 0..11.
                    this.graphics.drawImage(this.sprites[11][0], 51 + (k & 3) * 46, 174 + (k >> 2) * 41, 3);
                    if (this.achievements[k] == 1) {
                        this.graphics.drawImage(this.sprites[10][k], 51 + (k & 3) * 46, 174 + (k >> 2) * 41, 3);
                    }
                }
                this.graphics.drawImage(this.sprites[11][2], 48 + (this.gridCursor & 3) * 46, 160 - ((this.frameCounter & 1L) == 0L ? 7 : 8) + (this.gridCursor >> 2) * 41, 20);
                this.graphics.drawImage(this.sprites[11][1], 51 + (this.gridCursor & 3) * 46, 174 + (this.gridCursor >> 2) * 41, 3);
                this.paintBGBottom(25);
                return;
            }

            case 26: {
                this.paintScene();
                // Shift binds looser than plus, so the height is (10 + fontHeight) * 2. The box
                // spans the same distance above and below y = 151, e.g. fontHeight 14 puts it from
                // 127 to 175.
                this.drawWindow(60, 151 - (10 + this.fontHeight), 120, 10 + this.fontHeight << 1);
                this.graphics.setColor(0x4090c8);
                // Anchor 33 (BOTTOM | HCENTER) puts this line just above y = 151, and the next
                // line's anchor 17 (TOP | HCENTER) puts it just below, so the two values stack
                // around the box centre.
                this.graphics.drawString(new StringBuffer().append(this.challengeLabels[2]).append(this.scoreDelta).toString(), 120, 151, 33);
                this.graphics.drawString(new StringBuffer().append(this.challengeLabels[3]).append(this.expGained).toString(), 120, 151, 17);
                this.paintBGBottom(-1);
                return;
            }

            case 27:
            case 28: {
                // Centres the box within the 303 px above the footer row.
                int y = 303 - (20 + this.fontHeight + 28) >> 1;
                this.drawWindow(240 - 10 * this.glyphWidth - 20 >> 1, y, 10 * this.glyphWidth + 20, 20 + this.fontHeight + 28 + 5);
                this.graphics.setColor(0x4090c8);
                this.graphics.drawImage(this.sprites[11][0], 120, y + 10 + this.fontHeight, 17);
                // Phase 28 always shows text 19 with medal image 7. Phase 27 picks both by lastMedal.
                if (this.gameState == 28) {
                    this.graphics.drawString(this.medalTexts[19], 120, y + 10, 17);
                    this.graphics.drawImage(this.sprites[10][7], 120, y + 10 + this.fontHeight + 2, 17);
                } else {
                    this.graphics.drawString(this.medalTexts[12 + this.lastMedal], 120, y + 10, 17);
                    this.graphics.drawImage(this.sprites[10][this.lastMedal], 120, y + 10 + this.fontHeight + 2, 17);
                }
                this.paintBGBottom(-1);
                return;
            }

            case 29: {
                int x = 240 - this.boxWidth >> 1;
                int y = 320 - this.boxHeight >> 1;
                this.drawWindow(x, y, this.boxWidth, this.boxHeight);
                this.graphics.setColor(0x4090c8);
                this.graphics.drawString(this.layoutMessages[9], 120, y + 10 + 1, 17);
                return;
            }

            case 30: {
                // Wrap estimate at 160 px per line. For example, 20 glyphs * 12 px = 240 gives 2
                // lines. An exact multiple, such as 160 px, also counts one extra line.
                int lines = this.gameMessages[7 + this.messageId].length() * this.glyphWidth / 160 + 1;
                int h = 34 + this.fontHeight * lines;
                int y = 132 - (h >> 1);
                this.drawWindow(30, y, 180, h);
                this.graphics.setColor(0x4090c8);
                // A single line is drawn centred directly. The break leads to the same final
                // return as the wrapped path.
                if (lines == 1) {
                    this.graphics.drawString(this.gameMessages[7 + this.messageId], 120, y + 19, 17);
                    break;
                }
                // The text area is two lines high, (fontHeight + 2) * 2.
                this.drawWrappedText(this.gameMessages[7 + this.messageId], 0, 49, y + 19, 156, this.lineHeight << 1);
                return;
            }

            case 31: {
                int x = 240 - this.layoutConfirmWidth >> 1;
                int y = 320 - this.dialogHeight >> 1;
                this.drawWindow(x, y, this.layoutConfirmWidth, this.dialogHeight);
                this.graphics.setColor(0x4090c8);
                this.graphics.drawString(this.layoutMessages[2], 120, y + (this.dialogHeight - this.fontHeight >> 1), 17);
                this.paintBGBottom(12);
                return;
            }

            case 32: {
                this.paintScene();
                int x = 240 - this.panelWidth >> 1;
                int y = 320 - this.panelHeight >> 1;
                this.drawWindow(x, y, this.panelWidth, this.panelHeight);
                this.graphics.drawImage(this.sprites[4][9], x + 10 + 4, y + 10 + 4 + (this.fontHeight - 6 >> 1) + this.shopIndex * (this.fontHeight + 1), 20);
                int textX = x + 19 + 15 + (this.glyphWidth * 5 >> 1);
                int textY = y + 10 + 4;
                // Unlike the five-row list, every shopItems entry is drawn, with no scrolling.
                for (int i = 0; i < this.shopItems.length; i++) {
                    this.graphics.setColor(0x4090c8);
                    if (this.shopIndex == i) {
                        this.graphics.setColor(0x60f8f8);
                    }
                    // Entry 11 also shows itemCredits in parentheses.
                    if (this.shopItems[i] == 11) {
                        this.graphics.drawString(new StringBuffer().append(this.menuLabels[this.shopItems[i]]).append("(").append(this.itemCredits).append(")").toString(), textX, textY + i * (this.fontHeight + 1), 17);
                    } else {
                        this.graphics.drawString(this.menuLabels[this.shopItems[i]], textX, textY + i * (this.fontHeight + 1), 17);
                    }
                }
                this.paintBGBottom(3);
                return;
            }

            case 33:
                this.drawChessboard();
                this.drawCellSprites(this.firstSide);
                this.drawCellSprites(this.secondSide);
                // Draw order matters: the full-screen pixel buffer goes over the logo and cells,
                // and the markers go last, on top.
                this.drawPixelRows(this.bgPixels, 0, 0, 240, 320);
                this.drawMarkers();
                return;

            case 50:
            case 51:
            case 52: {
                this.clearScreen();
                this.graphics.setClip(0, 0, 240, 320);
                // s stays empty when purchaseState is outside 0..2, and then lines comes out as 1.
                String s = "";
                switch (this.gameState) {
                case 50:
                    switch (this.purchaseState) {
                    case 0:
                        // purchaseItem selects among the leading prompts. Indices 5 to 8 are used by
                        // the fixed prompts in the other branches.
                        s = this.promptTexts[0 + this.purchaseItem];
                        break;
                    case 1:
                        // Painting resets focus here, so account prompts 1 and 2 are always drawn
                        // from their start whatever scrolling was done before.
                        this.scrollLine = 0;
                        s = this.promptTexts[7];
                        break;
                    case 2:
                        this.scrollLine = 0;
                        s = this.promptTexts[8];
                        break;
                    default:
                        break;
                    }
                    break;
                case 51:
                    s = this.promptTexts[6];
                    break;
                case 52:
                    s = this.promptTexts[5];
                    break;
                default:
                    break;
                }
                // Estimated line count at 200 px per line. top centres that many lines plus one
                // spare. With fontHeight 14 and a 450 px string: 3 lines, top = (320 - 56) >> 1 =
                // 132.
                int lines = this.font.stringWidth(s) / 200 + 1;
                int top = 320 - (lines + 1) * this.fontHeight >> 1;
                // Long text would give a small or negative top, so it is clamped to half a line
                // below the screen top.
                int y = top < this.fontHeight >> 1 ? this.fontHeight >> 1 : top;
                this.graphics.setColor(0x4090c8);
                this.drawWrappedText(s, this.scrollLine, 20, y, 200, 300);
                this.graphics.setColor(0x60f8f8);
                this.graphics.drawString(this.infoTexts[3], 0, 320 - this.fontHeight, 0);
                this.graphics.drawString(this.infoTexts[4], 240 - this.glyphWidth, 320 - this.fontHeight, 0);
                this.graphics.setClip(0, 0, 240, 320);
                return;
            }

            case 53: {
                this.clearScreen();
                this.graphics.setColor(0x4090c8);
                int lines = this.font.stringWidth(this.message) / 200 + 1;
                int top = 320 - (lines + 1) * this.fontHeight >> 1;
                // Same centring as the prompts, but clamped 20 px lower.
                int y = top < 20 + (this.fontHeight >> 1) ? 20 + (this.fontHeight >> 1) : top;
                this.drawWrappedText(this.message, 0, 20, y, 200, 280);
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

    private void paintImg(Image image,
        int x, int y,
        int srcX, int srcY, int width, int height,
        int transform, int anchor) {
        // anchor bits: 4 = horizontal centre, 8 = vertical centre, 1 = right, 2 = bottom
        if ((anchor & 4) != 0) {
            // With anchor 4 and a frame 12 wide, x moves left by 6.
            x -= width >> 1;
        }
        if ((anchor & 8) != 0) {
            y -= height >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= width;
        }
        if ((anchor & 2) != 0) {
            y -= height;
        }

        // The clip limits drawing to the frame, and the whole sheet is drawn shifted by (srcX,
        // srcY) so only that frame shows. The clip is then reset to the full 240x320 screen.
        graphics.setClip(x, y, width, height);

        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            directGraphics.drawImage(image, x - srcX, y - srcY,
                    0, transforms[transform]);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void paintBGBottom(int screen) {
        graphics.drawImage(sprites[3][0], 0, 303, Graphics.TOP | Graphics.LEFT);
        // Rotate 1 flips the same image horizontally to make the right half of the bottom bar.
        paintImg(sprites[3][0], 120, 303, 0, 0, 120, 17, 1, 0);

        switch (screen) {
            case -1:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 21:
                rightIconFrame = 1;
                break;
            case 2:
            case 20:
                rightIconFrame = 2;
                break;
            default:
                rightIconFrame = 1;
                break;
        }

        paintImg(sprites[3][1], 4, 307, 0, 0, 12, 11, 0, 0);
        // Icon frames are 12 pixels wide, so frame 2 starts at x = 24 in the sheet.
        paintImg(sprites[3][1], 226, 307,
                12 * rightIconFrame, 0, 12, 11, 0, 0);
    }

    private void paintBackGround() {
        graphics.setColor(0xD6C082);
        graphics.fillRect(0, 0, 240, 320);
        drawWindow(0, 0, 240, 306);
        graphics.drawImage(sprites[4][8], 0, 0, 0x14);
    }

    private void drawScrollArrows() {
        if (textLineCount - visibleLines > 0) {
            // The arrows move one pixel with the parity of frameCounter. The vertically flipped copy
            // is drawn 12 pixels higher.
            graphics.drawImage(sprites[4][11], 240 - 22, 270
                    + ((frameCounter & 1L) == 0L ? 0 : 1), 0x14);
            paintImg(sprites[4][11], 240 - 22, 270
                    + ((frameCounter & 1L) == 0L ? 1 : 0) - 10 - 2, 0, 0, 7, 5, 2, 0);
        }
    }

    private void handleSettingsKeys() {
        switch (keyCode) {
            case -7:
                subState = 0;
                popState();
                break;
            case '5':
            case -5:
            case -6:
                // The first confirm saves the settings and the second one leaves the screen. If
                // saving throws, the error is only printed and subState stays 1.
                if (subState == 0) {
                    subState = 1;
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
                        DataOutputStream dataOut = new DataOutputStream(bout);
                        // Record layout is the sound flag followed by the animation byte. Whatever
                        // reads it must use the same order.
                        dataOut.writeBoolean(soundEnabled);
                        dataOut.writeByte(battleAnimMode);
                        if (add) {
                            rs.addRecord(bout.toByteArray(), 0, bout.size());
                        } else {
                            rs.setRecord(1, bout.toByteArray(), 0, bout.size());
                        }
                        dataOut.close();
                        bout.close();
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    subState = 0;
                    popState();
                }

                break;
            case '6':
            case -4:
                // Row 0 cycles animation through 0..2, and row 1 toggles music, which is stopped when
                // switched off.
                if (scrollLine == 0) {
                    battleAnimMode += 1;
                    if (battleAnimMode > 2) {
                        battleAnimMode = 0;
                    }
                } else {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopMusic();
                    }
                }
                break;
            case '4':
            case -3:
                if (scrollLine == 0) {
                    battleAnimMode -= 1;
                    if (battleAnimMode < 0) {
                        battleAnimMode = 2;
                    }
                } else {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopMusic();
                    }
                }
                break;
            case '8':
            case -2:
                scrollLine += 1;
                if (scrollLine > 1) {
                    scrollLine = 0;
                }
                break;
            case '2':
            case -1:
                scrollLine -= 1;
                if (scrollLine < 0) {
                    scrollLine = 1;
                }
                break;
            default:
                break;
        }
    }

    // Draws wrapped text starting at line firstLine; line starts and colour marks
    // are recomputed only when the text differs from the last one drawn.
    private final void drawWrappedText(String text, int firstLine, int x, int y,
                             int maxWidth, int maxHeight) {
        char[] chars = text.toCharArray();
        int end = chars.length;
        // The text counts as unchanged only if its length matches and, for texts over 10
        // characters, its first 10 characters match the last text drawn; otherwise line starts and
        // colour marks are rebuilt from the start of the text.
        boolean isNew = !(textLength == end
                && (end <= 10 || cachedText.compareTo(text.substring(0, 10)) == 0));
        if (isNew && end > 10) {
            cachedText = text.substring(0, 10);
        }
        int pos;
        int segmentStart;
        if (isNew) {
            textLength = end;
            pos = 0;
            segmentStart = 0;
        } else {
            // lineStarts[n] holds the character offset where wrapped line n starts, so lineStarts needs
            // room for textLineCount + 1 entries.
            pos = lineStarts[firstLine];
            segmentStart = pos;
        }
        int lineWidth = 0;
        int lineCount = maxHeight / lineHeight;
        visibleLines = lineCount;
        int line = isNew ? 0 : firstLine;
        if (!isNew) {
            // Scanning stops at the start of the first line below the window. For example,
            // firstLine 3, lineCount 5 and textLineCount 20 give end = lineStarts[8].
            end = Math.min(lineStarts[Math.min(textLineCount, firstLine
                    + Math.min(textLineCount, lineCount))], end);

            // Replays every colour mark that lies before the first visible line, so that line
            // starts in the right colour.
            for (int k = 0; k < colorMarks[colorMarks.length - 1] && pos > colorMarks[k << 1]; k++) {
                graphics.setColor(colorMarks[(k << 1) + 1]);
            }
        } else {
            lineStarts[0] = 0;
            colorMarks[colorMarks.length - 1] = 0;
        }
        while (pos < end) {
            int drawY = y + lineHeight * (line - firstLine);
            char ch = chars[pos];

            if (ch == '\n') {
                // The pos > segmentStart test skips drawing for an empty line, but the line is still counted.
                if (line >= firstLine && line < firstLine + lineCount && pos > segmentStart) {
                    graphics.drawChars(chars, segmentStart, pos - segmentStart, x, drawY, 0);
                }
                ++line;
                ++pos;

                if (isNew) {
                    lineStarts[line] = pos;
                }

                lineWidth = 0;
                segmentStart = pos;
                continue;
            }
            // A '$' must be followed by a letter from 'a' to 'e', which selects a colour from
            // colorPalette. Setting segmentStart past the letter keeps both characters from being drawn.
            if (ch == '$') {
                ++pos;
                graphics.setColor(colorPalette[chars[pos] - 'a']);

                segmentStart = pos + 1;
                if (isNew) {
                    colorMarks[colorMarks[colorMarks.length - 1] << 1] = pos;
                    colorMarks[(colorMarks[colorMarks.length - 1] << 1) + 1] = colorPalette[chars[pos]
                            - 'a'];
                    ++colorMarks[colorMarks.length - 1];
                }
            } else {
                lineWidth += font.charWidth(ch);
            }
            // pos is not advanced here, so the character that overflowed becomes the first character
            // of the next line.
            if (lineWidth > maxWidth) {
                if (line >= firstLine && line < firstLine + lineCount) {
                    graphics.drawChars(chars, segmentStart, pos - segmentStart, x, drawY, 0);
                }
                ++line;

                if (isNew) {
                    lineStarts[line] = pos;
                }

                lineWidth = 0;
                segmentStart = pos;
                continue;
            }
            ++pos;
        }
        if (pos > segmentStart) {
            if (line >= firstLine && line < firstLine + lineCount) {
                graphics.drawChars(chars, segmentStart, pos - segmentStart, x,
                              y + lineHeight * (line - firstLine), 0);
            }

            ++line;

            if (isNew) {
                lineStarts[line] = pos;
            }

        }
        if (isNew) {
            textLineCount = line;
        }
    }

    private final void drawPixelRows(short[] pixels, int x, int y, int width, int height) {
        if (pixels != null) {
            // Draws a strip 240 pixels wide from row y. pixels must hold at least 240 * height ARGB
            // 4444 values.
            directGraphics.drawPixels(pixels, true, 0, 240, 0, y, 240, height, 0,
                                      DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    private final int randomByte() {
        // Returns a value from 0 to 255.
        return random.nextInt() & 0xff;
    }

    /**
     * This is the frame loop. One pass handles the current state once, clears keyCode, repaints
     * and waits until at least 100 ms have passed since the pass began, so it runs at about 10
     * frames per second at most. All timings in frames below assume that rate. The loop runs until
     * running is false.
     */
    public final void run() {
        while (running) {
            try {
                long startTime = System.currentTimeMillis();
                frameDrawn = false;
                // keyState counts frames while it is zero or positive; a negative value stops the
                // count.
                if (keyState >= 0) {
                    keyState++;
                }
                // The switch is labelled so a handler can leave the whole state switch with break
                // frame. That skips the rest of its own state's code, but not the key clearing,
                // repaint and wait after the switch.
                frame: switch (gameState) {
                    case 0:
                        updateIntro();
                        break;
                    case 1:
                        {
                            // Star x moves by [2] and is reset to randomByte() % 240 past 240.
                            // Star y moves up by [3] and is reset to randomByte() % 80 + 80 below
                            // 0.
                            for (int i = 0; i < 30; i++) {
                                particles[i][0] += particles[i][2];
                                if (particles[i][0] > 240) {
                                    particles[i][0] = randomByte() % 240;
                                }
                                particles[i][1] -= particles[i][3];
                                if (particles[i][1] < 0) {
                                    particles[i][1] = randomByte() % 80 + 80;
                                }
                            }
                            // cloudFrame cycles 0 to 19 and glowFrame cycles 0 to 14.
                            cloudFrame++;
                            glowFrame++;
                            if (cloudFrame >= 20) {
                                cloudFrame = 0;
                            }
                            if (glowFrame >= 15) {
                                glowFrame = 0;
                            }
                            // From 0, titleStep counts 1, 2 and is then held at 3, so the title
                            // starts moving on the third frame. Only a value of 5 escapes the
                            // clamp, and only for one frame.
                            if (++titleStep >= 3 && titleStep != 5) {
                                titleStep = 3;
                            }
                            // titleY goes -30, 0, and then clamps at 21. titleSpeed then drops by
                            // 2 per frame (10 to 0 in five frames), followed by titleDelay by 1
                            // per frame (5 to 0). With the declared starting values, keys are
                            // first read on the twelfth frame of this state, about 1.2 s. titleY
                            // stays within byte range, since it never exceeds 21 + 30 = 51.
                            if (titleStep == 3) {
                                titleY += 30;
                                if (titleY >= 21) {
                                    titleY = 21;
                                    titleSpeed -= 2;
                                    if (titleSpeed <= 0) {
                                        titleSpeed = 0;
                                        titleDelay--;
                                        if (titleDelay <= 0) {
                                            titleDelay = 0;
                                            // titleFrame cycles 0 to 3, and only once the title
                                            // has settled.
                                            if (++titleFrame > 3) {
                                                titleFrame = 0;
                                            }
                                            // the main menu only reacts once the title animation is done
                                            switch (keyCode) {
                                                // -6, -5 and 53 are FullCanvas.KEY_SOFTKEY1,
                                                // KEY_SOFTKEY3 and the '5' key, and this set means
                                                // select throughout the loop. -7 is KEY_SOFTKEY2 and
                                                // is used as back. -1 to -4 are the up, down, left
                                                // and right arrows, and 50, 52, 54 and 56 are the
                                                // '2', '4', '6' and '8' keys.
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // Items 0 to 2 start a game. Without the full
                                                    // version, once the free game is used, the purchase
                                                    // prompt opens and break frame skips all setup
                                                    // below.
                                                    switch (mainMenuItems[menuIndex]) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                            if (!fullVersion && !trialMode) {
                                                                enterMode(0);
                                                                break frame;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Side 1 always moves first. secondSide 0 is the
                                                    // computer, whose turn runs the search in state 2.
                                                    // secondSide 2 is a second person sharing the device
                                                    // through hand-over screen 24.
                                                    switch (mainMenuItems[menuIndex]) {
                                                        case 0:
                                                            {
                                                                clearGame();
                                                                scrollLine = 0;
                                                                gridCursor = 0;
                                                                gameMode = 0;
                                                                firstSide = 1;
                                                                secondSide = 0;
                                                                currentSide = 1;
                                                                previousSide = secondSide;
                                                                matchInProgress = 0;
                                                                resetSides();
                                                                loadStats();
                                                                // profile[3] stays -1 until a character is chosen on
                                                                // screen 10. Without one, selection comes first;
                                                                // otherwise the continue/new choice (18) opens.
                                                                if (profile[3] == -1) {
                                                                    pushState((byte) 10);
                                                                } else {
                                                                    menuIndex = 0;
                                                                    pushState((byte) 18);
                                                                }
                                                                unloadImageSet(0);
                                                                break;
                                                            }
                                                        case 1:
                                                            clearGame();
                                                            firstSide = 1;
                                                            secondSide = 0;
                                                            currentSide = 1;
                                                            previousSide = secondSide;
                                                            initVersusMatch();
                                                            gameMode = 1;
                                                            pushState((byte) 10);
                                                            scrollLine = 0;
                                                            gridCursor = 0;
                                                            resetSides();
                                                            unloadImageSet(0);
                                                            break;
                                                        case 2:
                                                            clearGame();
                                                            resetSides();
                                                            firstSide = 1;
                                                            secondSide = 2;
                                                            currentSide = 1;
                                                            previousSide = secondSide;
                                                            initVersusMatch();
                                                            gameMode = 2;
                                                            pushState((byte) 10);
                                                            gridCursor = 0;
                                                            scrollLine = 0;
                                                            unloadImageSet(0);
                                                            break;
                                                        case 3:
                                                            gridCursor = 0;
                                                            pushState((byte) 25);
                                                            break;
                                                        case 4:
                                                            scrollLine = 0;
                                                            pushState((byte) 7);
                                                            break;
                                                        case 5:
                                                            pushState((byte) 5);
                                                            scrollLine = 0;
                                                            break;
                                                        case 6:
                                                            pushState((byte) 4);
                                                            scrollLine = 0;
                                                            break;
                                                        case 7:
                                                            // state is assigned directly instead of through
                                                            // pushState. State 9 plays 70 exit frames and then
                                                            // ends the loop.
                                                            gameState = 9;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // This runs after the setup above, so state 53 is
                                                    // set last, after the screen the mode chose.
                                                    switch (mainMenuItems[menuIndex]) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                            if (!fullVersion && trialMode) {
                                                                pushState((byte) 53);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case -4:
                                                case -2:
                                                case 56:
                                                    // menuIndex wraps over 0 to 7, the eight entries of
                                                    // mainMenuItems.
                                                    if (++menuIndex > mainMenuItems.length - 1) {
                                                        menuIndex = 0;
                                                    }
                                                    break;
                                                case -3:
                                                case -1:
                                                case 50:
                                                    if (--menuIndex < 0) {
                                                        menuIndex = mainMenuItems.length - 1;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            switch (playPhase) {
                                case 0:
                                    // arranging the pieces before the battle
                                    moveCursor();
                                    advanceAnimation();
                                    updateTimers();
                                    // -6 opens state 31, whose confirmation calls startPlay, and -7
                                    // opens game menu 22. Both are checked before the selection
                                    // below, which reacts only to -5 and 53 in this phase.
                                    if (keyCode == -6) {
                                        pushState((byte) 31);
                                    }
                                    if (keyCode == -7) {
                                        pushState((byte) 22);
                                    }
                                    switch (turnState) {
                                        case 0:
                                            switch (keyCode) {
                                                case -5:
                                                case 53:
                                                    // Only a cell holding a piece of the side now
                                                    // arranging can be picked. Occupied means [4] != -1,
                                                    // and [6] is the owning side.
                                                    if (cells[boardCursor][4] != -1 && (currentSide == 1 && cells[boardCursor][6] == 1
                                                            || currentSide == 2 && cells[boardCursor][6] == 2
                                                            || currentSide == 0 && cells[boardCursor][6] == 0)) {
                                                        selectedCell = boardCursor;
                                                        turnState = 1;
                                                        playMusic(4, 1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            switch (keyCode) {
                                                case -5:
                                                case 53:
                                                    if (cells[boardCursor][4] != -1) {
                                                        // Picking the other side's piece shows message 4 and
                                                        // keeps the selection.
                                                        if (currentSide == firstSide && cells[boardCursor][6] == secondSide
                                                                || currentSide == secondSide && cells[boardCursor][6] == firstSide) {
                                                            messageId = 4;
                                                            pushState((byte) 30);
                                                            break;
                                                        }
                                                        if (currentSide == 1 && cells[boardCursor][6] == 1
                                                                || currentSide == 2 && cells[boardCursor][6] == 2
                                                                || currentSide == 0 && cells[boardCursor][6] == 0) {
                                                            // Picking the selected cell again just drops the
                                                            // selection.
                                                            byte target = boardCursor;
                                                            if (selectedCell != target) {
                                                                byte source = selectedCell;
                                                                byte[][] pieces;
                                                                // Side 1 arranges playerPieces; any other side
                                                                // arranges rivalPieces.
                                                                if (currentSide == 1) {
                                                                    pieces = playerPieces;
                                                                } else {
                                                                    pieces = rivalPieces;
                                                                }
                                                                short sourcePiece = cells[source][4];
                                                                short targetPiece = cells[target][4];
                                                                int swapResult;
                                                                // Swap rules use rank ([1]). If either piece has
                                                                // rank 0, both cells must be type 3, or message 1 is
                                                                // shown. Otherwise, if either piece has rank 1, both
                                                                // cells need [5] == 2, or message 3 is shown.
                                                                // Otherwise, if either piece has rank 2 and either
                                                                // cell has [5] == 1, message 2 is shown. Example:
                                                                // ranks 5 and 2, with the target cell's [5] at 1,
                                                                // give message 2.
                                                                swap: {
                                                                    if (pieces[sourcePiece][1] != 0 && pieces[targetPiece][1] != 0) {
                                                                        if (pieces[sourcePiece][1] != 1 && pieces[targetPiece][1] != 1) {
                                                                            if ((pieces[sourcePiece][1] == 2 || pieces[targetPiece][1] == 2)
                                                                                    && (cells[source][5] == 1
                                                                                    || cells[target][5] == 1)) {
                                                                                swapResult = 2;
                                                                                break swap;
                                                                            }
                                                                        } else if (cells[source][5] != 2
                                                                                || cells[target][5] != 2) {
                                                                            swapResult = 3;
                                                                            break swap;
                                                                        }
                                                                    } else if (cells[source][2] != 3 || cells[target][2] != 3) {
                                                                        swapResult = 1;
                                                                        break swap;
                                                                    }
                                                                    // Both the board entries and each piece's own cell
                                                                    // field are swapped, so board[c][4] and pieces[p][3]
                                                                    // keep pointing at each other.
                                                                    cells[source][4] = cells[target][4];
                                                                    cells[target][4] = sourcePiece;
                                                                    pieces[sourcePiece][3] = target;
                                                                    pieces[targetPiece][3] = source;
                                                                    swapResult = -1;
                                                                }
                                                                // -1 means the swap happened. Any other value is the
                                                                // message to show, and the selection stays so
                                                                // another target can be tried.
                                                                messageId = (byte) swapResult;
                                                                if (messageId != -1) {
                                                                    pushState((byte) 30);
                                                                    break;
                                                                }
                                                            }
                                                            selectedCell = -1;
                                                            turnState = 0;
                                                            playMusic(14, 1);
                                                        }
                                                        break;
                                                    }
                                                    // An empty target cell shows message 5. A cell owned
                                                    // by neither side falls through without any effect.
                                                    messageId = 5;
                                                    pushState((byte) 30);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    // delayTicks advances only on even frameCounter, so its 5 steps
                                    // take 9 or 10 frames, about one second. Nothing else in play
                                    // runs meanwhile.
                                    if (clashShowing) {
                                        if ((frameCounter & 1L) == 0L) {
                                            delayTicks++;
                                        }
                                        if (delayTicks >= 5) {
                                            delayTicks = 0;
                                            clashShowing = false;
                                        }
                                    }
                                    if (!clashShowing) {
                                        // A pending battle card takes the turn over until its
                                        // panel closes.
                                        if (!clashShowing && battleCard != -1) {
                                            turnState = 6;
                                        } else if (turnState != 3 && turnState != 4 && turnState != 5 && turnState != 7) {
                                            // Side 0 is the computer. If it can no longer play,
                                            // the game ends with code 3 and achievement 1;
                                            // otherwise it moves this frame in turnState 2.
                                            if (currentSide == 0) {
                                                if (hasNoMovablePieces()) {
                                                    if (achievements[1] == 0) {
                                                        awardMedal(1);
                                                    }
                                                    endRound((byte) 3);
                                                } else {
                                                    turnState = 2;
                                                }
                                            } else if (currentSide == 1) {
                                                if (hasNoMovablePieces()) {
                                                    // In two-player games, a defeated side leads to the
                                                    // revealed board and the game-over wait (turnState
                                                    // 7) instead of a scored result.
                                                    if (gameMode == 2) {
                                                        swapSides();
                                                        revealAllSides();
                                                        turnState = 7;
                                                    } else {
                                                        endRound((byte) 4);
                                                    }
                                                }
                                            } else if (currentSide == 2 && hasNoMovablePieces() && gameMode == 2) {
                                                revealAllSides();
                                                swapSides();
                                                turnState = 7;
                                            }
                                        }
                                        switch (turnState) {
                                            case 0:
                                            case 1:
                                                updateTimers();
                                                moveCursor();
                                                // -7 opens in-game menu 3 at its first item.
                                                switch (keyCode) {
                                                    case -7:
                                                        menuIndex = 0;
                                                        menuTop = 0;
                                                        subState = 0;
                                                        pushState((byte) 3);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        switch (turnState) {
                                            case 0:
                                                switch (keyCode) {
                                                    case -6:
                                                    case -5:
                                                    case 53:
                                                        // Only a piece with index above 3, standing off type
                                                        // 3 cells and owned by the side to move, can be
                                                        // picked. Unlike arrangement, -6 also selects here.
                                                        if (cells[boardCursor][4] > 3 && cells[boardCursor][2] != 3 && (currentSide
                                                                == 1 && cells[boardCursor][6] == 1
                                                                || currentSide == 2 && cells[boardCursor][6] == 2
                                                                || currentSide == 0 && cells[boardCursor][6] == 0)) {
                                                            selectedCell = boardCursor;
                                                            turnState = 1;
                                                            playMusic(4, 1);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (keyCode) {
                                                    case -6:
                                                    case -5:
                                                    case 53:
                                                        {
                                                            byte target = boardCursor;
                                                            // Choosing another of one's own pieces not on a type
                                                            // 3 cell moves the selection to it instead of
                                                            // moving.
                                                            if (cells[target][6] == currentSide && cells[boardCursor][2] != 3) {
                                                                selectedCell = target;
                                                                playMusic(4, 1);
                                                                break;
                                                            }
                                                            if (selectedCell != target) {
                                                                if (tryMove(selectedCell, target)) {
                                                                    int result;
                                                                    // Among resolveMove results, 3 and 4 end the game,
                                                                    // and 6 and 7 reveal the board and enter the
                                                                    // game-over wait. Any other result just ends the
                                                                    // move.
                                                                    if ((result = resolveMove(selectedCell, target)) == 3) {
                                                                        endRound((byte) 3);
                                                                    } else if (result == 4) {
                                                                        endRound((byte) 4);
                                                                    } else if (result != 6 && result != 7) {
                                                                        selectedCell = -1;
                                                                        turnState = 0;
                                                                    } else {
                                                                        revealAllSides();
                                                                        swapSides();
                                                                        turnState = 7;
                                                                        playMusic(11, 1);
                                                                    }
                                                                    // Every completed move passes the turn. In
                                                                    // two-player games, hand-over screen 24 follows; it
                                                                    // switches which side is shown.
                                                                    countDownMoves();
                                                                    swapSides();
                                                                    if (gameMode == 2) {
                                                                        pushState((byte) 24);
                                                                    }
                                                                    break;
                                                                }
                                                                // If tryMove refuses, message 0 is shown and the
                                                                // selection stays.
                                                                messageId = 0;
                                                                pushState((byte) 30);
                                                                break;
                                                            }
                                                            selectedCell = -1;
                                                            turnState = 0;
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                {
                                                    // computer turn: try the move rules in order of priority
                                                    candidateCount = 0;
                                                    for (int i = 0; i < 500; i++) {
                                                        candidateMoves[i][0] = -1;
                                                        candidateMoves[i][1] = -1;
                                                    }
                                                    // roll is reused. Later rules overwrite it with
                                                    // fresh rolls, so the chances[0] test near the end
                                                    // compares against the most recent roll, not this
                                                    // first value.
                                                    int roll = randomByte() % 100;
                                                    byte[] chances = null;
                                                    // Only levels 0, 1 and 2 pick a table. For any other
                                                    // aiLevel, chances stays null, and the rules below
                                                    // index it.
                                                    switch (aiLevel) {
                                                        case 0:
                                                            chances = easyAiChances;
                                                            break;
                                                        case 1:
                                                            chances = normalAiChances;
                                                            break;
                                                        case 2:
                                                            chances = hardAiChances;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Player piece 0's cell is the first target. Any
                                                    // computer piece from 23 down to 4 that can move
                                                    // onto it does so. Piece 24 is not tried by this
                                                    // rule.
                                                    byte keyCell = playerPieces[0][3];
                                                    int attacker = 23;
                                                    int result;
                                                    // search ends with result holding a
                                                    // resolveMove-style code, or -1 when no move was
                                                    // found. Every way out of tactics, whether a plain
                                                    // break in its body or break tactics, lands on the
                                                    // break after that loop, which then leaves search.
                                                    search: while (true) {
                                                        if (attacker >= 4) {
                                                            if (aiPieces[attacker][2] == 0) {
                                                                byte[] piece = aiPieces[attacker];
                                                                if (tryMove(piece[3], keyCell)) {
                                                                    result = resolveMove(piece[3], keyCell);
                                                                    break;
                                                                }
                                                            }
                                                            attacker--;
                                                            continue;
                                                        }
                                                        // This is the cell one row below computer piece 0
                                                        // (cell + 5). If side 1 holds it, the first defender
                                                        // from 24 down to 4 that can reach it captures it,
                                                        // provided its rank is at least the intruder's or
                                                        // its rank is 2. Precondition: computer piece 0 is
                                                        // not in the last row, so this index stays below 60.
                                                        byte guardCell = (byte) (aiPieces[0][3] + 5);
                                                        if (cells[guardCell][4] != -1 && cells[guardCell][6] == 1) {
                                                            for (int defender = 24; defender >= 4; defender--) {
                                                                if (aiPieces[defender][2] == 0
                                                                        && cells[aiPieces[defender][3]][2] != 3
                                                                        && tryMove(aiPieces[defender][3], guardCell) && (aiPieces[defender][1]
                                                                        >= playerPieces[cells[guardCell][4]][1]
                                                                        || aiPieces[defender][1] == 2)) {
                                                                    result = resolveMove(aiPieces[defender][3], guardCell);
                                                                    break search;
                                                                }
                                                            }
                                                        }
                                                        // engineer is a piece index. Pieces 6, 7 and 8 are tried
                                                        // in turn and advanced by continue; the code after
                                                        // that part runs once. Each may step into the empty
                                                        // cell above player piece 0 if isCellSafe accepts
                                                        // its rank there.
                                                        int engineer = 6;
                                                        tactics: while (true) {
                                                            if (engineer <= 8) {
                                                                byte[] piece = aiPieces[engineer];
                                                                if (aiPieces[engineer][2] == 0 && cells[piece[3]][2] != 3) {
                                                                    byte frontCell = (byte) (playerPieces[0][3] - 5);
                                                                    if (cells[frontCell][4] == -1 && tryMove(piece[3], frontCell)
                                                                            && isCellSafe(aiPieces[engineer][1], frontCell)) {
                                                                        // The result of this call is ignored; the same pair
                                                                        // is checked again right before resolveMove.
                                                                        // Throughout this search, resolveMove always follows
                                                                        // a tryMove of the same source and target, with no
                                                                        // other tryMove or isCellSafe call in between. Keep
                                                                        // that order when adding or reordering rules.
                                                                        tryMove(piece[3], frontCell);
                                                                        result = resolveMove(piece[3], frontCell);
                                                                        break;
                                                                    }
                                                                }
                                                                engineer++;
                                                                continue;
                                                            }
                                                            // This is a second try for the cell above player
                                                            // piece 0. If that cell is empty and safe for one of
                                                            // pieces 6 to 8, any rank in neighbourOffsets that
                                                            // moveEngineerNear can bring there is used.
                                                            for (int pieceIndex = 6; pieceIndex <= 8; pieceIndex++) {
                                                                byte[] piece = aiPieces[pieceIndex];
                                                                if (aiPieces[pieceIndex][2] == 0 && cells[piece[3]][2] != 3) {
                                                                    byte frontCell = (byte) (playerPieces[0][3] - 5);
                                                                    if (cells[frontCell][4] == -1
                                                                            && isCellSafe(aiPieces[pieceIndex][1], frontCell)) {
                                                                        for (int dir = 0; dir < neighbourOffsets.length; dir++) {
                                                                            int adjacentMove;
                                                                            if ((adjacentMove = moveEngineerNear(neighbourOffsets[dir], frontCell)) != -1) {
                                                                                result = adjacentMove;
                                                                                break tactics;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // moveOntoCell, moveEngineerNear, moveToFreeCamp and
                                                            // chooseBestMove return -1 when they find no move,
                                                            // and the move's result code otherwise. Neighbours
                                                            // of player piece 0 are tried in the order left,
                                                            // right, above. Example: piece 0 on cell 57 gives
                                                            // 56, 58 and 52. These offsets need player piece 0
                                                            // at least one row from the top.
                                                            int reach;
                                                            if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 1))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            if ((reach = moveOntoCell((byte) (playerPieces[0][3] + 1))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 5))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            // The piece counts as surrounded when all three
                                                            // neighbours are occupied, by either side. In that
                                                            // case the wider ring below is skipped.
                                                            int surrounded = 0;
                                                            if (cells[playerPieces[0][3] - 1][4] != -1
                                                                    && cells[playerPieces[0][3] + 1][4] != -1
                                                                    && cells[playerPieces[0][3] - 5][4] != -1) {
                                                                surrounded = 1;
                                                            }
                                                            if (surrounded == 0) {
                                                                // These are cells of the next ring around player
                                                                // piece 0. With piece 0 on 57, the first three are
                                                                // 51, 53 and 47.
                                                                if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 1 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = moveOntoCell((byte) (playerPieces[0][3] + 1 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 5 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 5 - 1)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = moveOntoCell((byte) (playerPieces[0][3] - 5 + 1)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                            }
                                                            // Cells 0 to 9 are the first two rows. A side-1
                                                            // piece there, not on a type 3 or type 2 cell, is
                                                            // captured by the first defender from 24 down to 4
                                                            // that can reach it. The defender's rank must be at
                                                            // least the intruder's, or be 2.
                                                            for (int ownCell = 0; ownCell < 10; ownCell++) {
                                                                if (cells[ownCell][4] != -1 && cells[ownCell][6] == 1
                                                                        && cells[ownCell][2] != 3 && cells[ownCell][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && cells[aiPieces[defender][3]][2] != 3
                                                                                && tryMove(aiPieces[defender][3], (byte) ownCell)
                                                                                && (aiPieces[defender][1]
                                                                                >= playerPieces[cells[ownCell][4]][1]
                                                                                || aiPieces[defender][1] == 2)) {
                                                                            result = resolveMove(aiPieces[defender][3], (byte) ownCell);
                                                                            break tactics;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // This handles the same intruders when no capture
                                                            // was possible. The code looks for a cell that both
                                                            // the intruder and a qualifying defender can reach.
                                                            // If that cell is empty, the defender moves there.
                                                            // If it holds a side-1 piece whose rank is not above
                                                            // the defender's, the defender takes it. Each
                                                            // intruder costs up to 21 defenders × 60 cells of
                                                            // tryMove pairs.
                                                            for (int ownCell = 0; ownCell < 10; ownCell++) {
                                                                if (cells[ownCell][4] != -1 && cells[ownCell][6] == 1
                                                                        && cells[ownCell][2] != 3 && cells[ownCell][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && cells[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1]
                                                                                >= playerPieces[cells[ownCell][4]][1]
                                                                                || aiPieces[defender][1] == 2)) {
                                                                            for (int cell = 0; cell < 60; cell++) {
                                                                                if (tryMove((byte) ownCell, (byte) cell)
                                                                                        && tryMove(aiPieces[defender][3], (byte) cell)) {
                                                                                    if (cells[cell][4] == -1) {
                                                                                        result = resolveMove(aiPieces[defender][3], (byte) cell);
                                                                                        break tactics;
                                                                                    }
                                                                                    if (cells[cell][6] == 1 && aiPieces[defender][1]
                                                                                            >= playerPieces[cells[cell][4]][1]) {
                                                                                        result = resolveMove(aiPieces[defender][3], (byte) cell);
                                                                                        break tactics;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Pieces 6 to 8 attack player pieces 1 to 3 that
                                                            // they can reach, each with chance chances[4]. A
                                                            // failed roll just moves on and records nothing.
                                                            for (int pieceIndex = 6; pieceIndex <= 8; pieceIndex++) {
                                                                byte[] piece = aiPieces[pieceIndex];
                                                                if (aiPieces[pieceIndex][2] == 0 && cells[piece[3]][2] != 3) {
                                                                    for (int enemy = 1; enemy <= 3; enemy++) {
                                                                        if (playerPieces[enemy][2] == 0
                                                                                && tryMove(piece[3], playerPieces[enemy][3])
                                                                                && (roll = randomByte() % 100) < chances[4]) {
                                                                            result = resolveMove(piece[3], playerPieces[enemy][3]);
                                                                            break tactics;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Player pieces 1 to 3 still in play are then
                                                            // approached by each rank in neighbourOffsets, in order.
                                                            for (int enemy = 1; enemy <= 3; enemy++) {
                                                                if (playerPieces[enemy][2] == 0) {
                                                                    for (int dir = 0; dir < neighbourOffsets.length; dir++) {
                                                                        int adjacentMove;
                                                                        if ((adjacentMove = moveEngineerNear(neighbourOffsets[dir],
                                                                                playerPieces[enemy][3])) != -1) {
                                                                            result = adjacentMove;
                                                                            break tactics;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Pieces 9 to 16 take player piece 5, then player
                                                            // piece 4, whenever they can reach it. No roll is
                                                            // made.
                                                            for (int pieceIndex = 9; pieceIndex < 17; pieceIndex++) {
                                                                byte[] piece = aiPieces[pieceIndex];
                                                                if (aiPieces[pieceIndex][2] == 0 && cells[piece[3]][2] != 3) {
                                                                    for (int enemy = 5; enemy >= 4; enemy--) {
                                                                        if (playerPieces[enemy][2] == 0
                                                                                && tryMove(piece[3], playerPieces[enemy][3])) {
                                                                            result = resolveMove(piece[3], playerPieces[enemy][3]);
                                                                            break tactics;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Computer pieces on the last row (cells 50 to 59),
                                                            // other than rank 11, look at side-1 pieces on that
                                                            // row whose [6] is -1. When playerPieces[0][5] is 1,
                                                            // side-1 pieces on type 3 cells are left out.
                                                            for (int pieceIndex = 24; pieceIndex >= 4; pieceIndex--) {
                                                                byte[] piece = aiPieces[pieceIndex];
                                                                if (aiPieces[pieceIndex][2] == 0 && cells[piece[3]][2] != 3
                                                                        && piece[1] != 11 && piece[3] >= 50) {
                                                                    targets: for (int enemy = 24; enemy >= 0; enemy--) {
                                                                        if (playerPieces[enemy][2] == 0 && playerPieces[enemy][3] >= 50
                                                                                && (playerPieces[0][5] != 1
                                                                                || cells[playerPieces[enemy][3]][2] != 3)
                                                                                && playerPieces[enemy][6] == -1
                                                                                && tryMove(piece[3], playerPieces[enemy][3])) {
                                                                            // If the computer piece's rank is not above the
                                                                            // enemy's, or the enemy's rank is 1 or 2, it does
                                                                            // not attack. It tries moveToFreeCamp first. Failing
                                                                            // that, it moves to the lowest-numbered empty,
                                                                            // reachable, non-type-3 cell with chance chances[3];
                                                                            // on a miss it records that move and goes on to the
                                                                            // next enemy.
                                                                            if (piece[1] <= playerPieces[enemy][1]
                                                                                    || playerPieces[enemy][1] == 2
                                                                                    || playerPieces[enemy][1] == 1) {
                                                                                int escapeMove;
                                                                                if ((escapeMove = moveToFreeCamp(piece[3])) != -1) {
                                                                                    result = escapeMove;
                                                                                    break tactics;
                                                                                }
                                                                                int cell = 0;
                                                                                while (true) {
                                                                                    if (cell >= 60) {
                                                                                        continue targets;
                                                                                    }
                                                                                    if (cells[cell][2] != 3 && cells[cell][4] == -1
                                                                                            && tryMove(piece[3], (byte) cell)) {
                                                                                        if ((roll = randomByte() % 100) < chances[3]) {
                                                                                            result = resolveMove(piece[3], (byte) cell);
                                                                                            break tactics;
                                                                                        }
                                                                                        addCandidateMove(piece[3], (byte) cell);
                                                                                        continue targets;
                                                                                    }
                                                                                    cell++;
                                                                                }
                                                                            }
                                                                            // Otherwise the computer piece attacks with chance
                                                                            // chances[1]. A miss records the capture as a
                                                                            // candidate, and the next enemy is tried.
                                                                            if ((roll = randomByte() % 100) < chances[1]) {
                                                                                result = resolveMove(piece[3], playerPieces[enemy][3]);
                                                                                break tactics;
                                                                            }
                                                                            addCandidateMove(piece[3], playerPieces[enemy][3]);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // This rule covers side-1 pieces 24 down to 4 whose
                                                            // [6] is not -1 and that stand on cells of neither
                                                            // type 3 nor type 2. They are attacked by a
                                                            // reachable defender of at least their rank. A
                                                            // rank-2 defender also qualifies, but only against
                                                            // pieces 19 to 24. The roll is chances[1]; misses
                                                            // become candidates.
                                                            for (int enemy = 24; enemy >= 4; enemy--) {
                                                                byte[] enemyPiece;
                                                                if ((enemyPiece = playerPieces[enemy])[2] == 0 && enemyPiece[6] != -1
                                                                        && cells[enemyPiece[3]][2] != 3
                                                                        && cells[enemyPiece[3]][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && cells[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1] >= enemyPiece[1]
                                                                                || enemy >= 19 && aiPieces[defender][1] == 2)
                                                                                && tryMove(aiPieces[defender][3], enemyPiece[3])) {
                                                                            if ((roll = randomByte() % 100) < chances[1]) {
                                                                                result = resolveMove(aiPieces[defender][3], enemyPiece[3]);
                                                                                break tactics;
                                                                            }
                                                                            addCandidateMove(aiPieces[defender][3], enemyPiece[3]);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The same enemy pieces are handled again when no
                                                            // capture was rolled. A qualifying defender moves
                                                            // onto an empty cell that the enemy piece can also
                                                            // reach. This move has no roll.
                                                            for (int enemy = 24; enemy >= 4; enemy--) {
                                                                byte[] enemyPiece;
                                                                if ((enemyPiece = playerPieces[enemy])[2] == 0 && enemyPiece[6] != -1
                                                                        && cells[enemyPiece[3]][2] != 3
                                                                        && cells[enemyPiece[3]][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && cells[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1] >= enemyPiece[1]
                                                                                || enemy >= 19 && aiPieces[defender][1] == 2)) {
                                                                            for (int cell = 0; cell < 60; cell++) {
                                                                                if (cells[cell][4] == -1
                                                                                        && tryMove(enemyPiece[3], (byte) cell)
                                                                                        && tryMove(aiPieces[defender][3], (byte) cell)) {
                                                                                    result = resolveMove(aiPieces[defender][3], (byte) cell);
                                                                                    break tactics;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The fallback is tried here at most once per turn.
                                                            // fallbackTried stops the last step from calling
                                                            // chooseBestMove a second time.
                                                            int fallbackTried = 0;
                                                            // This is the latest roll from any earlier rule that
                                                            // rolled, or the first roll if none did. A different
                                                            // rule order therefore changes how often the
                                                            // fallback is tried.
                                                            if (roll < chances[0]) {
                                                                fallbackTried = 1;
                                                                int fallback;
                                                                if ((fallback = chooseBestMove()) != -1) {
                                                                    result = fallback;
                                                                    break;
                                                                }
                                                            }
                                                            // This rule covers pieces 17 to 24 and 6 to 8 on
                                                            // cells of neither type 3 nor type 2. For each
                                                            // piece, enemies 24 down to 9 with a higher rank are
                                                            // tested with tryMove from this piece to the enemy's
                                                            // cell. On the first hit, the piece tries
                                                            // moveToFreeCamp, then the highest-numbered empty,
                                                            // reachable, non-type-3 cell that isCellSafe
                                                            // accepts.
                                                            for (int pieceIndex = 24; pieceIndex >= 6; pieceIndex--) {
                                                                if ((pieceIndex >= 17 || pieceIndex >= 6 && pieceIndex <= 8)
                                                                        && aiPieces[pieceIndex][2] == 0
                                                                        && cells[aiPieces[pieceIndex][3]][2] != 3
                                                                        && cells[aiPieces[pieceIndex][3]][2] != 2) {
                                                                    byte[] piece = aiPieces[pieceIndex];
                                                                    byte pieceRank = piece[1];
                                                                    byte pieceCell = piece[3];
                                                                    int enemy = 24;
                                                                    while (true) {
                                                                        int safe;
                                                                        if (enemy > 8) {
                                                                            if (playerPieces[enemy][2] != 0 || playerPieces[enemy][1] <= pieceRank
                                                                                    || !tryMove(pieceCell, playerPieces[enemy][3])) {
                                                                                enemy--;
                                                                                continue;
                                                                            }
                                                                            safe = 0;
                                                                        } else {
                                                                            safe = 1;
                                                                        }
                                                                        // a stronger enemy can reach this piece: move it away
                                                                        if (safe == 0) {
                                                                            int escapeMove;
                                                                            if ((escapeMove = moveToFreeCamp(piece[3])) != -1) {
                                                                                result = escapeMove;
                                                                                break tactics;
                                                                            }
                                                                            for (int cell = 59; cell >= 0; cell--) {
                                                                                if (cells[cell][4] == -1
                                                                                        && cells[cell][2] != 3
                                                                                        && tryMove(piece[3], (byte) cell)
                                                                                        && isCellSafe(piece[1], cell)) {
                                                                                    // The same pair is checked again just before
                                                                                    // resolveMove, because isCellSafe ran after tryMove
                                                                                    // in the condition; see the note in the first
                                                                                    // tactics rule.
                                                                                    tryMove(piece[3], (byte) cell);
                                                                                    result = resolveMove(piece[3], (byte) cell);
                                                                                    break tactics;
                                                                                }
                                                                            }
                                                                        }
                                                                        // Only the first higher-ranked enemy found is acted
                                                                        // on; the loop then goes to the next piece.
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            int openLanes = 0;
                                                            for (int pieceIndex = 24; pieceIndex >= 4; pieceIndex--) {
                                                                if (aiPieces[pieceIndex][2] == 0
                                                                        && cells[aiPieces[pieceIndex][3]][2] != 3
                                                                        && aiPieces[pieceIndex][3] + 5 <= 59) {
                                                                    if (cells[aiPieces[pieceIndex][3] + 5][4] == -1) {
                                                                        openLanes++;
                                                                    } else if (aiPieces[cells[aiPieces[pieceIndex][3] + 5][4]][1] != 1) {
                                                                        openLanes++;
                                                                    }
                                                                }
                                                            }
                                                            // With fewer than 5 counted, each piece in play off
                                                            // type 3 cells looks for the highest-numbered empty,
                                                            // reachable, non-type-3 cell that isCellSafe
                                                            // accepts. It moves there with chance chances[3].
                                                            // Otherwise it records that cell and stops looking
                                                            // for this piece, so each piece adds at most one
                                                            // candidate here.
                                                            if (openLanes < 5) {
                                                                for (int pieceIndex = 24; pieceIndex >= 4; pieceIndex--) {
                                                                    if (aiPieces[pieceIndex][2] == 0
                                                                            && cells[aiPieces[pieceIndex][3]][2] != 3) {
                                                                        byte[] piece = aiPieces[pieceIndex];
                                                                        for (int cell = 59; cell >= 0; cell--) {
                                                                            if (cells[cell][4] == -1 && cells[cell][2] != 3
                                                                                    && tryMove(piece[3], (byte) cell)
                                                                                    && isCellSafe(piece[1], cell)) {
                                                                                if (randomByte() % 100 < chances[3]) {
                                                                                    // The same pair is checked again just before
                                                                                    // resolveMove, because isCellSafe ran after tryMove
                                                                                    // in the condition.
                                                                                    tryMove(piece[3], (byte) cell);
                                                                                    result = resolveMove(piece[3], (byte) cell);
                                                                                    break tactics;
                                                                                }
                                                                                addCandidateMove(piece[3], (byte) cell);
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // This is the last rule. Every reachable empty
                                                            // non-type-3 cell of every piece is rolled against
                                                            // chances[3], and every miss is recorded, so this
                                                            // step can add far more candidates than the others.
                                                            for (int pieceIndex = 24; pieceIndex >= 4; pieceIndex--) {
                                                                if (aiPieces[pieceIndex][2] == 0
                                                                        && cells[aiPieces[pieceIndex][3]][2] != 3) {
                                                                    byte[] piece = aiPieces[pieceIndex];
                                                                    for (int cell = 59; cell >= 0; cell--) {
                                                                        if (cells[cell][4] == -1 && cells[cell][2] != 3
                                                                                && tryMove(piece[3], (byte) cell)) {
                                                                            if (randomByte() % 100 < chances[3]) {
                                                                                result = resolveMove(piece[3], (byte) cell);
                                                                                break tactics;
                                                                            }
                                                                            addCandidateMove(piece[3], (byte) cell);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // nothing chosen yet: play one of the recorded candidates at random
                                                            if (candidateCount != 0) {
                                                                int pick = randomByte() % candidateCount;
                                                                // The candidate was recorded earlier, so its pair is
                                                                // checked again here; the last tryMove call belonged
                                                                // to some other pair.
                                                                tryMove(candidateMoves[pick][0], candidateMoves[pick][1]);
                                                                result = resolveMove(candidateMoves[pick][0], candidateMoves[pick][1]);
                                                                break;
                                                            }
                                                            // -1 here means the computer has no move at all.
                                                            // Below, that counts as its defeat, exactly like
                                                            // hasNoMovablePieces for side 0, including achievement
                                                            // 1.
                                                            result = fallbackTried == 0 ? chooseBestMove() : -1;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    // Codes 3 and 4 end the game. Any other code passes
                                                    // the turn to side 1 with nothing selected.
                                                    // countDownMoves runs in every case.
                                                    if (result == 3) {
                                                        endRound((byte) 3);
                                                    } else if (result == 4) {
                                                        endRound((byte) 4);
                                                    } else if (result == -1) {
                                                        if (achievements[1] == 0) {
                                                            awardMedal(1);
                                                        }
                                                        endRound((byte) 3);
                                                    } else {
                                                        swapSides();
                                                        turnState = 0;
                                                        selectedCell = -1;
                                                    }
                                                    countDownMoves();
                                                    break;
                                                }
                                            case 3:
                                            case 4:
                                            case 5:
                                                updateBounce();
                                                updateResultAnimation();
                                                // Keys are ignored until the result animation
                                                // reaches its end.
                                                if (panelY == panelTargetY) {
                                                    switch (keyCode) {
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            // Without the full version, the free game ends here.
                                                            // trialMode is cleared and saved, and the purchase
                                                            // prompt opens over the main menu.
                                                            if (fullVersion) {
                                                                unloadImageSet(8);
                                                                resetPanelAnimation();
                                                                // In the campaign (mode 0), matchInProgress tells
                                                                // state 20 the level has been played. Screen 20 is
                                                                // set first and score screen 26 last, after the
                                                                // profile is updated.
                                                                if (gameMode == 0) {
                                                                    matchInProgress = 1;
                                                                    if (turnState == 3) {
                                                                        playRound((byte) 1);
                                                                        winStreak++;
                                                                        pushState((byte) 20);
                                                                        if (achievements[6] == 0 && winStreak >= 5) {
                                                                            awardMedal(6);
                                                                        }
                                                                        if (achievements[0] == 0) {
                                                                            awardMedal(0);
                                                                        }
                                                                    } else if (turnState == 4) {
                                                                        playRound((byte) 0);
                                                                        winStreak = 0;
                                                                        pushState((byte) 20);
                                                                    } else {
                                                                        // turnState 5 builds a new board, places saved layout 0
                                                                        // if it loads, opens the new/load choice 11 and
                                                                        // resets the win streak.
                                                                        resetGame();
                                                                        if (loadMap(0)) {
                                                                            placeLowerUnits();
                                                                        }
                                                                        pushState((byte) 11);
                                                                        winStreak = 0;
                                                                    }
                                                                    if (turnState == 3) {
                                                                        profile[1] += 2;
                                                                        // Experience for a win is 10 × (level value −
                                                                        // profile[0] / 3), and at least 10. Example: value 4
                                                                        // at profile level 5 gives 10 × (4 − 1) = 30. Value
                                                                        // 1 at level 8 gives −10, which is raised to 10.
                                                                        expGained = Math.max(10,
                                                                                10 * (entrants[pairings[0][1]][3]
                                                                                - profile[0] / 3));
                                                                        scoreDelta = 2;
                                                                        profile[2] += expGained;
                                                                        // Crossing profile[5] raises the level once per win,
                                                                        // capped at 8; computeExpNeeded is still called at the cap.
                                                                        if (profile[2] >= profile[5]) {
                                                                            if (++profile[0] > 8) {
                                                                                profile[0] = 8;
                                                                            }
                                                                            computeExpNeeded();
                                                                        }
                                                                        if (achievements[11] == 0 && profile[0] == 8
                                                                                && profile[1] >= 500) {
                                                                            awardMedal(11);
                                                                        }
                                                                    } else if (turnState == 4) {
                                                                        // A loss lowers the score by 2 with no floor and
                                                                        // gives no experience.
                                                                        profile[1] -= 2;
                                                                        scoreDelta = -2;
                                                                        expGained = 0;
                                                                    } else {
                                                                        scoreDelta = 0;
                                                                        expGained = 0;
                                                                    }
                                                                    turnState = 0;
                                                                    pushState((byte) 26);
                                                                } else {
                                                                    returnToMenu();
                                                                    // Outside the campaign, only games against the
                                                                    // computer change the win streak; two-player results
                                                                    // leave it alone.
                                                                    if (gameMode != 2) {
                                                                        if (turnState == 3) {
                                                                            if (achievements[0] == 0) {
                                                                                awardMedal(0);
                                                                            }
                                                                            winStreak++;
                                                                            if (achievements[6] == 0 && winStreak >= 5) {
                                                                                awardMedal(6);
                                                                            }
                                                                        } else {
                                                                            winStreak = 0;
                                                                        }
                                                                    }
                                                                }
                                                                if (achievements[6] == 0) {
                                                                    saveMedals();
                                                                }
                                                                break;
                                                            }
                                                            trialMode = false;
                                                            saveSettings();
                                                            returnToMenu();
                                                            enterMode(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 6:
                                                {
                                                    // Two-player games and battleAnimMode 2 skip the
                                                    // effect. Resources 13 + battleCard and 25 are
                                                    // released at once, and play continues.
                                                    if (gameMode == 2) {
                                                        resetPanelAnimation();
                                                        turnState = 0;
                                                        unloadImageSet(battleCard + 13);
                                                        unloadImageSet(25);
                                                        break;
                                                    }
                                                    // If the computer is to move, turnState 2 lets it
                                                    // move on the next frame.
                                                    if (battleAnimMode == 2) {
                                                        unloadImageSet(battleCard + 13);
                                                        unloadImageSet(25);
                                                        resetPanelAnimation();
                                                        if (currentSide == 0) {
                                                            turnState = 2;
                                                            break;
                                                        }
                                                        turnState = 0;
                                                        break;
                                                    }
                                                    updateBounce();
                                                    if (panelY == panelTargetY) {
                                                        sceneTick++;
                                                        // slideOffset falls by slideStep on ticks 2 to 12 and
                                                        // stops at 0.
                                                        if (sceneTick > 1 && sceneTick < 13) {
                                                            slideOffset -= slideStep;
                                                            if (slideOffset < 0) {
                                                                slideOffset = 0;
                                                            }
                                                        }
                                                        // Effect 9 keeps its own timeline and reads no keys.
                                                        // The sound plays at tick 12. Each point's [0] grows
                                                        // by 21 and [1] by 16 on ticks 1 to 11, 231 and 176
                                                        // in all. The effect closes itself after tick 25,
                                                        // about 2.6 s.
                                                        if (battleCard == 9) {
                                                            if (sceneTick == 12) {
                                                                playMusic(10, 1);
                                                            }
                                                            delayTicks++;
                                                            if (sceneTick < 12) {
                                                                for (int i = 0; i < 3; i++) {
                                                                    effectPoints[i][0] += 21;
                                                                    effectPoints[i][1] += 16;
                                                                }
                                                            }
                                                            if (sceneTick > 25) {
                                                                unloadImageSet(battleCard + 13);
                                                                unloadImageSet(25);
                                                                resetPanelAnimation();
                                                                if (currentSide == 0) {
                                                                    turnState = 2;
                                                                } else {
                                                                    turnState = 0;
                                                                }
                                                                sceneTick = 0;
                                                            }
                                                            break;
                                                        }
                                                        // From tick 37 the character slides 30 per frame until
                                                        // portraitX reaches slidePanelX and portraitEndX
                                                        // reaches slidePanelX + 20 +
                                                        // portraitWidths[battleCard]. panelFrame stops at
                                                        // 10.
                                                        if (sceneTick > 36) {
                                                            portraitX += 30;
                                                            portraitEndX += 30;
                                                            if (++panelFrame >= 10) {
                                                                panelFrame = 10;
                                                            }
                                                            if (portraitX >= slidePanelX) {
                                                                portraitX = slidePanelX;
                                                            }
                                                            if (portraitEndX >= slidePanelX + 20 + portraitWidths[battleCard]) {
                                                                portraitEndX = slidePanelX + 20 + portraitWidths[battleCard];
                                                            }
                                                        }
                                                        // close the card panel on its own after a while
                                                        if (sceneTick >= 400) {
                                                            // 400 ticks is about 40 s. The faked -5 takes the
                                                            // closing path below, since the tick is past 36 by
                                                            // then.
                                                            keyCode = -5;
                                                        }
                                                        switch (keyCode) {
                                                            case -7:
                                                            case -6:
                                                            case -5:
                                                            case 53:
                                                                // A key during the fade jumps to tick 36 with the
                                                                // effect fully faded, which starts the panel. A
                                                                // later key closes it.
                                                                if (sceneTick < 36) {
                                                                    sceneTick = 36;
                                                                    slideOffset = 0;
                                                                    break;
                                                                }
                                                                // Effect resources are numbered 13 + battleCard and
                                                                // are released together with 25 on every way out.
                                                                unloadImageSet(battleCard + 13);
                                                                unloadImageSet(25);
                                                                resetPanelAnimation();
                                                                sceneTick = 0;
                                                                if (currentSide == 0) {
                                                                    turnState = 2;
                                                                    break;
                                                                }
                                                                turnState = 0;
                                                                break;
                                                            case -2:
                                                            case 56:
                                                                // Scrolling stops once the last cardVisibleLines
                                                                // lines are shown.
                                                                if (scrollLine < cardLineCount - cardVisibleLines) {
                                                                    scrollLine++;
                                                                }
                                                                break;
                                                            case -1:
                                                            case 50:
                                                                if (scrollLine > 0) {
                                                                    scrollLine--;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 7:
                                                switch (keyCode) {
                                                    case -7:
                                                    case -6:
                                                    case -5:
                                                    case 53:
                                                        // As after a result, confirming without the full
                                                        // version uses up the free game.
                                                        if (fullVersion) {
                                                            returnToMenu();
                                                            break;
                                                        }
                                                        trialMode = false;
                                                        saveSettings();
                                                        returnToMenu();
                                                        enterMode(0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        advanceAnimation();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 3:
                        {
                            // subState 0 is the list, 1 the notice after saving, and 2 the
                            // save-and-quit question.
                            if (subState == 0) {
                                switch (keyCode) {
                                    case -7:
                                        popState();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Entries are item ids taken from optionsMenuItems, so the
                                        // ids hold whatever order the list has.
                                        switch (optionsMenuItems[menuIndex]) {
                                            case 0:
                                                popState();
                                                break;
                                            case 1:
                                                if (gameMode == 0) {
                                                    saveGame();
                                                    break;
                                                }
                                                messageId = 6;
                                                pushState((byte) 30);
                                                break;
                                            case 2:
                                                pushState((byte) 7);
                                                break;
                                            case 3:
                                                pushState((byte) 5);
                                                break;
                                            case 5:
                                                // Quitting without the full version uses up the free
                                                // game, just like finishing it.
                                                if (!fullVersion) {
                                                    trialMode = false;
                                                    saveSettings();
                                                    returnToMenu();
                                                    enterMode(0);
                                                    break;
                                                }
                                                if (gameMode == 0) {
                                                    subState = 2;
                                                    break;
                                                }
                                                returnToMenu();
                                                break;
                                            case 9:
                                                shopIndex = 0;
                                                scrollLine = 0;
                                                pushState((byte) 32);
                                                break;
                                            case 10:
                                                // savedFromCell[3] is -1 until a move is recorded; both
                                                // viewing and undoing need one.
                                                if (savedFromCell[3] != -1) {
                                                    popState();
                                                    pushState((byte) 23);
                                                    break;
                                                }
                                                messageId = 8;
                                                pushState((byte) 30);
                                                break;
                                            case 11:
                                                // Undo is refused in two-player games with message
                                                // 7.
                                                if (gameMode != 2) {
                                                    if (savedFromCell[3] != -1) {
                                                        undoMove();
                                                        popState();
                                                        break;
                                                    }
                                                    messageId = 8;
                                                    pushState((byte) 30);
                                                    break;
                                                }
                                                messageId = 7;
                                                pushState((byte) 30);
                                                break;
                                            case 12:
                                                pushState((byte) 25);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (++menuIndex > optionsMenuItems.length - 1) {
                                            menuIndex = 0;
                                        }
                                        // This keeps a five-line window on the list, with menuTop
                                        // = max(0, menuIndex − 4). Example: index 7 shows items 3
                                        // to 7.
                                        menuTop = (byte) Math.max(0, menuIndex - 5 + 1);
                                        break;
                                    case -1:
                                    case 50:
                                        if (--menuIndex < 0) {
                                            menuIndex = optionsMenuItems.length - 1;
                                        }
                                        menuTop = (byte) Math.max(0, menuIndex - 5 + 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (subState == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        // exitPending is set by the save-and-quit choice, so the
                                        // acknowledgement after saving leaves for the menu.
                                        if (exitPending == 1) {
                                            exitPending = 0;
                                            returnToMenu();
                                        }
                                        subState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // On page 2, -7 quits without saving, and select saves and sets
                            // exitPending.
                            switch (keyCode) {
                                case -7:
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    saveGame();
                                    exitPending = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 4:
                    case 5:
                        switch (keyCode) {
                            case -7:
                            case -6:
                                popState();
                                break;
                            case -2:
                            case 56:
                                // textLineCount − visibleLines is the highest first line. If the
                                // text fits the screen, scrolling never starts.
                                if (scrollLine < textLineCount - visibleLines) {
                                    scrollLine++;
                                }
                                break;
                            case -1:
                            case 50:
                                if (scrollLine > 0) {
                                    scrollLine--;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                    case 7:
                        handleSettingsKeys();
                        break;
                    case 8:
                        {
                            switch (keyCode) {
                                case -7:
                                    // Sound choice: -7 declines and either other soft key accepts.
                                    // State 1 is set directly.
                                    soundEnabled = false;
                                    gameState = 1;
                                    break;
                                case -6:
                                case -5:
                                    gameState = 1;
                                    soundEnabled = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 9:
                        // The exit animation runs for 70 frames, about 7 s, and then the loop
                        // ends.
                        if (++introTicks <= 70) {
                            updateSprites(1, introTicks);
                            break;
                        }
                        running = false;
                        break;
                    case 10:
                        {
                            // Mode 0 stores the campaign character. Mode 1 takes side 1's pick,
                            // then the computer's, which sets aiLevel. Mode 2 takes side 1's pick,
                            // then side 2's. The second pick may not equal chosenCharacters[1].
                            byte mode = gameMode;
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                    switch (mode) {
                                        case 0:
                                            profile[3] = gridCursor;
                                            saveStats();
                                            initTournament();
                                            saveRoster();
                                            pushState((byte) 17);
                                            resetGame();
                                            break;
                                        case 1:
                                            if (currentSide == 0) {
                                                if (gridCursor != chosenCharacters[1]) {
                                                    chosenCharacters[0] = gridCursor;
                                                    aiLevel = characterAiLevels[gridCursor];
                                                    pushState((byte) 11);
                                                    menuIndex = 0;
                                                    resetGame();
                                                }
                                                break;
                                            }
                                            chosenCharacters[currentSide] = gridCursor;
                                            swapSides();
                                            break;
                                        case 2:
                                            if (currentSide == 2) {
                                                if (gridCursor != chosenCharacters[1]) {
                                                    chosenCharacters[2] = gridCursor;
                                                    aiLevel = characterAiLevels[gridCursor];
                                                    resetGame();
                                                    pushState((byte) 11);
                                                    pushState((byte) 24);
                                                    menuIndex = 0;
                                                }
                                                break;
                                            }
                                            chosenCharacters[currentSide] = gridCursor;
                                            swapSides();
                                            break;
                                        default:
                                            break;
                                    }
                                    // After a pick the cursor moves one cell on, which also moves
                                    // it off the character just taken.
                                    if (++gridCursor >= 8) {
                                        gridCursor = 0;
                                    }
                                    break;
                                case -4:
                                case 54:
                                    gridCursor++;
                                    if (gridCursor >= 8) {
                                        gridCursor = 7;
                                    }
                                    // Left and right clamp to 0 to 7. Landing on side 1's
                                    // character takes one extra step, and stepping past 7 wraps to
                                    // 0.
                                    if (chosenCharacters[1] != -1 && gridCursor == chosenCharacters[1] && ++gridCursor >= 8) {
                                        gridCursor = 0;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    gridCursor--;
                                    if (gridCursor < 0) {
                                        gridCursor = 0;
                                    }
                                    if (chosenCharacters[1] != -1 && gridCursor == chosenCharacters[1] && --gridCursor < 0) {
                                        gridCursor = 3;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    // Up and down switch between the two rows of four, adding or
                                    // subtracting 4 modulo 8. Example: 6 down gives 2.
                                    gridCursor += 4;
                                    if (gridCursor >= 8) {
                                        gridCursor -= 8;
                                    }
                                    if (chosenCharacters[1] != -1 && gridCursor == chosenCharacters[1] && ++gridCursor >= 8) {
                                        gridCursor = 0;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    gridCursor -= 4;
                                    if (gridCursor < 0) {
                                        gridCursor += 8;
                                    }
                                    if (chosenCharacters[1] != -1 && gridCursor == chosenCharacters[1] && ++gridCursor >= 8) {
                                        gridCursor = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 11:
                        {
                            switch (keyCode) {
                                case -6:
                                case -5:
                                case 53:
                                    // 0 starts a new arrangement and 1 opens the load list.
                                    switch (menuIndex) {
                                        case 0:
                                            playPhase = 0;
                                            turnState = 0;
                                            enterBoardScreen();
                                            break;
                                        case 1:
                                            menuIndex = 0;
                                            playPhase = 0;
                                            turnState = 0;
                                            pushState((byte) 16);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    if (++menuIndex > 1) {
                                        menuIndex = 0;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (--menuIndex < 0) {
                                        menuIndex = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 12:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    // In two-player arranging, the battle intro follows side 2's
                                    // arrangement. After side 1's, arrangement screen 11 opens for
                                    // the other side. In both cases hand-over screen 24 is set
                                    // last, and the turn passes.
                                    if (gameMode == 2) {
                                        if (currentSide == 2) {
                                            prepareVersusIntro();
                                            pushState((byte) 15);
                                            pushState((byte) 24);
                                        } else {
                                            pushState((byte) 11);
                                            pushState((byte) 24);
                                        }
                                        swapSides();
                                        break;
                                    }
                                    // Other modes go to intro 15 with effect screen 33 set after
                                    // it.
                                    prepareVersusIntro();
                                    pushState((byte) 15);
                                    pushState((byte) 33);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    popState();
                                    menuIndex = 0;
                                    pushState((byte) 13);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 13:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    if (gameMode == 2) {
                                        if (currentSide == 2) {
                                            prepareVersusIntro();
                                            pushState((byte) 15);
                                            pushState((byte) 24);
                                        } else {
                                            pushState((byte) 11);
                                            pushState((byte) 24);
                                        }
                                        swapSides();
                                        break;
                                    }
                                    prepareVersusIntro();
                                    pushState((byte) 15);
                                    pushState((byte) 33);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    pushState((byte) 14);
                                    break;
                                case -4:
                                case -2:
                                case 56:
                                    if (++menuIndex > 4) {
                                        menuIndex = 0;
                                    }
                                    // Only slot 0 is free. Reaching another slot without
                                    // allSlotsUnlocked snaps back to 0 and offers purchase 4.
                                    if (!allSlotsUnlocked && menuIndex != 0) {
                                        menuIndex = 0;
                                        enterMode(4);
                                    }
                                    break;
                                case -3:
                                case -1:
                                case 50:
                                    if (--menuIndex < 0) {
                                        menuIndex = 4;
                                    }
                                    if (!allSlotsUnlocked && menuIndex != 0) {
                                        menuIndex = 0;
                                        enterMode(4);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 14:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    {
                                        // Both the confirmation and the slot list are closed
                                        // before saving to the slot picked in state 13 (0 to 4).
                                        popState();
                                        popState();
                                        saveMap(menuIndex);
                                        if (gameMode == 2) {
                                            if (currentSide == 2) {
                                                prepareVersusIntro();
                                                pushState((byte) 15);
                                                pushState((byte) 24);
                                            } else {
                                                pushState((byte) 11);
                                                pushState((byte) 24);
                                            }
                                            swapSides();
                                            break;
                                        }
                                        prepareVersusIntro();
                                        pushState((byte) 15);
                                        pushState((byte) 33);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 15:
                        {
                            // The sound plays on the first frame only, while the left part is
                            // still at -60.
                            if (introLeftX == -60) {
                                playMusic(3, 1);
                            }
                            introLeftX += 30;
                            introRightX -= 30;
                            // Both parts snap to their targets together once the left one arrives;
                            // only then does the animation step.
                            if (introLeftX >= introLeftTarget) {
                                introLeftX = introLeftTarget;
                                introRightX = introRightTarget;
                                updateBounce();
                            }
                            if (panelY == panelTargetY) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Starting a match from the intro uses up the free game.
                                        if (trialMode) {
                                            trialMode = false;
                                            saveSettings();
                                        }
                                        popState();
                                        unloadImageSet(12);
                                        resetPanelAnimation();
                                        enterBoardScreen();
                                        playPhase = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case 16:
                        {
                            switch (keyCode) {
                                case -7:
                                    menuIndex = 0;
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // Moving through the list previews each usable slot. An
                                    // unusable slot brings up short notice 29 instead.
                                    if (loadMap(menuIndex)) {
                                        placeLoadedLayout();
                                        enterBoardScreen();
                                        break;
                                    }
                                    pushState((byte) 29);
                                    break;
                                case -4:
                                case -2:
                                case 56:
                                    if (++menuIndex > 4) {
                                        menuIndex = 0;
                                    }
                                    if (loadMap(menuIndex)) {
                                        placeLoadedLayout();
                                        break;
                                    }
                                    pushState((byte) 29);
                                    break;
                                case -3:
                                case -1:
                                case 50:
                                    if (--menuIndex < 0) {
                                        menuIndex = 4;
                                    }
                                    if (loadMap(menuIndex)) {
                                        placeLoadedLayout();
                                        break;
                                    }
                                    pushState((byte) 29);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 17:
                        {
                            switch (keyCode) {
                                case -7:
                                    // -7 asks first (page 2), and a second -7 leaves for the menu.
                                    if (subState == 0) {
                                        subState = 2;
                                        break;
                                    }
                                    subState = 0;
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    if (subState == 0) {
                                        if (matchInProgress == 0) {
                                            pushState((byte) 20);
                                            break;
                                        }
                                        // To resume the level, a new board is built, both sides'
                                        // piece tables are reset and the saved match is loaded before
                                        // intro 15 and effect 33.
                                        resetGame();
                                        turnState = 0;
                                        setupCurrentMatch();
                                        resetSelection();
                                        initPieceTable(firstSide);
                                        initPieceTable(secondSide);
                                        loadGame();
                                        prepareVersusIntro();
                                        pushState((byte) 15);
                                        pushState((byte) 33);
                                        break;
                                    }
                                    if (subState == 2) {
                                        saveCampaignProgress();
                                        break;
                                    }
                                    subState = 0;
                                    returnToMenu();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 18:
                        {
                            switch (keyCode) {
                                case -7:
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    switch (menuIndex) {
                                        case 0:
                                            pushState((byte) 19);
                                            break;
                                        case 1:
                                            {
                                                selectedCell = -1;
                                                loadStats();
                                                if (profile[3] == -1) {
                                                    pushState((byte) 10);
                                                    break;
                                                }
                                                // Continuing changes nothing if loadRoster
                                                // fails.
                                                if (loadRoster()) {
                                                    setupCurrentMatch();
                                                    pushState((byte) 17);
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    menuIndex = 0;
                                    break;
                                case -4:
                                case -2:
                                case 56:
                                    if (++menuIndex > 1) {
                                        menuIndex = 0;
                                    }
                                    break;
                                case -3:
                                case -1:
                                case 50:
                                    if (--menuIndex < 0) {
                                        menuIndex = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 19:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // The campaign, entrants and stats are wiped before a new
                                    // character is chosen.
                                    deleteSavedMatch();
                                    initTournament();
                                    resetProfile();
                                    matchInProgress = 0;
                                    saveStats();
                                    saveRoster();
                                    popState();
                                    pushState((byte) 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 20:
                        {
                            if (matchInProgress == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        {
                                            matchInProgress = 0;
                                            // 0: next level, 1: campaign done, 2: campaign done with the final reward
                                            int outcome = 0;
                                            // entrants[i][2] == 2 marks an entrant out. If the
                                            // player entry was already out, the tournament
                                            // restarts at round 1. Seven of the eight out
                                            // also ends it, with outcome 2 when achievement 7 is
                                            // not yet earned and the player entry's [0] is 0.
                                            if (entrants[pairings[0][0]][2] == 2) {
                                                initTournament();
                                                profile[4] = 1;
                                                outcome = 1;
                                            } else {
                                                int cleared = 0;
                                                for (int i = 0; i < 8; i++) {
                                                    if (entrants[i][2] == 2) {
                                                        cleared++;
                                                    }
                                                }
                                                if (cleared == 7) {
                                                    outcome = 1;
                                                    if (achievements[7] == 0 && entrants[pairings[0][0]][0] == 0) {
                                                        outcome = 2;
                                                    }
                                                    initTournament();
                                                    profile[4] = 1;
                                                }
                                            }
                                            // Outcome 0 moves on to the next level and position;
                                            // outcome 2 also opens reward screen 28 and unlocks
                                            // achievement 7.
                                            int rewardFinal = 0;
                                            if (outcome == 0) {
                                                pairNextRound();
                                                profile[4]++;
                                            } else if (outcome == 2) {
                                                rewardFinal = 1;
                                            }
                                            setupCurrentMatch();
                                            // Position 1 means the sequence just restarted, so
                                            // play goes back to level map 17.
                                            if (profile[4] == 1) {
                                                pushState((byte) 17);
                                            }
                                            if (rewardFinal != 0 && achievements[7] == 0) {
                                                achievements[7] = 1;
                                                saveMedals();
                                                pushState((byte) 28);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Before a level (matchInProgress 0), -7 pauses. Select builds a new
                            // board, places saved layout 0 if it loads and opens the new/load choice.
                            switch (keyCode) {
                                case -7:
                                    menuIndex = 0;
                                    pushState((byte) 21);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    resetGame();
                                    if (loadMap(0)) {
                                        placeLowerUnits();
                                    }
                                    pushState((byte) 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 21:
                        {
                            if (subState == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (exitPending == 1) {
                                            exitPending = 0;
                                            returnToMenu();
                                        }
                                        subState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (subState == 0) {
                                switch (keyCode) {
                                    case -7:
                                        popState();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Items are picked by position, not through
                                        // pauseMenuItems. Every item leaves with break frame,
                                        // except items 3 and 4 when the level is finished, which
                                        // fall through to returnToMenu below.
                                        switch (menuIndex) {
                                            case 0:
                                                popState();
                                                break frame;
                                            case 1:
                                                if (matchInProgress != 1) {
                                                    saveCampaignProgress();
                                                }
                                                break frame;
                                            case 2:
                                                pushState((byte) 7);
                                                break frame;
                                            case 3:
                                                if (matchInProgress != 1) {
                                                    menuIndex = 0;
                                                    menuTop = 0;
                                                    popState();
                                                    popState();
                                                    pushState((byte) 17);
                                                    break frame;
                                                }
                                                break;
                                            case 4:
                                                if (matchInProgress != 1) {
                                                    subState = 2;
                                                    break frame;
                                                }
                                                break;
                                            default:
                                                break frame;
                                        }
                                        returnToMenu();
                                        break;
                                    case -2:
                                    case 56:
                                        if (++menuIndex > pauseMenuItems.length - 1) {
                                            menuIndex = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (--menuIndex < 0) {
                                            menuIndex = pauseMenuItems.length - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (keyCode) {
                                case -7:
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // Nothing is saved once the level is finished, and exitPending
                                    // is set only when a save happened.
                                    if (matchInProgress != 1) {
                                        saveCampaignProgress();
                                        exitPending = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 22:
                        {
                            if (subState == 0) {
                                switch (keyCode) {
                                    case -7:
                                        popState();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Item ids come from gameMenuItems, as in the options
                                        // menu.
                                        switch (gameMenuItems[menuIndex]) {
                                            case 1:
                                                if (gameMode == 0) {
                                                    saveGame();
                                                    break;
                                                }
                                                messageId = 6;
                                                pushState((byte) 30);
                                                break;
                                            case 2:
                                                pushState((byte) 7);
                                                break;
                                            case 5:
                                                if (gameMode == 0) {
                                                    subState = 2;
                                                    break;
                                                }
                                                returnToMenu();
                                                break;
                                            case 6:
                                                popState();
                                                break;
                                            case 7:
                                                popState();
                                                pushState((byte) 12);
                                                break;
                                            case 8:
                                                pushState((byte) 16);
                                                break;
                                            case 9:
                                                shopIndex = 0;
                                                scrollLine = 0;
                                                pushState((byte) 32);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (++menuIndex > gameMenuItems.length - 1) {
                                            menuIndex = 0;
                                        }
                                        // This is the same five-line window as the options menu.
                                        menuTop = (byte) Math.max(0, menuIndex - 5 + 1);
                                        break;
                                    case -1:
                                    case 50:
                                        if (--menuIndex < 0) {
                                            menuIndex = gameMenuItems.length - 1;
                                        }
                                        menuTop = (byte) Math.max(0, menuIndex - 5 + 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (subState == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (exitPending == 1) {
                                            exitPending = 0;
                                            returnToMenu();
                                        }
                                        subState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (keyCode) {
                                case -7:
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    saveGame();
                                    exitPending = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 23:
                        {
                            switch (keyCode) {
                                case -7:
                                case -6:
                                case -5:
                                case 53:
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 24:
                        {
                            switch (keyCode) {
                                case -7:
                                case -6:
                                case -5:
                                case 53:
                                    // The side about to move is shown and the one that just moved
                                    // is hidden. If both are the same side, the second write wins.
                                    sideRevealed[currentSide] = true;
                                    sideRevealed[previousSide] = false;
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 25:
                        {
                            switch (keyCode) {
                                case -7:
                                case -6:
                                    gridCursor = 0;
                                    unloadImageSet(10);
                                    popState();
                                    break;
                                case -4:
                                case 54:
                                    gridCursor++;
                                    // The grid has 12 cells in rows of four. Left and right clamp
                                    // to 0 to 11, and up and down wrap modulo 12. Example: 1 up
                                    // gives 9.
                                    if (gridCursor >= 12) {
                                        gridCursor = 11;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    gridCursor--;
                                    if (gridCursor < 0) {
                                        gridCursor = 0;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    gridCursor += 4;
                                    if (gridCursor >= 12) {
                                        gridCursor -= 12;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    gridCursor -= 4;
                                    if (gridCursor < 0) {
                                        gridCursor += 12;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 26:
                    case 30:
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                popState();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 27:
                    case 28:
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                unloadImageSet(10);
                                popState();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 29:
                        {
                            // The notice closes itself after 6 frames, about 0.6 s.
                            if (++messageTicks > 5) {
                                messageTicks = 0;
                                popState();
                            }
                            break;
                        }
                    case 31:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    popState();
                                    // With a second person (mode 2), startPlay runs only while side
                                    // 2 is arranging; in other modes it always runs. Screen 12
                                    // follows in both cases.
                                    if (secondSide != 0) {
                                        if (currentSide == secondSide && secondSide == 2) {
                                            startPlay((byte) 1);
                                        }
                                        pushState((byte) 12);
                                        break;
                                    }
                                    startPlay((byte) 1);
                                    pushState((byte) 12);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 32:
                        {
                            switch (keyCode) {
                                case -7:
                                    popState();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    switch (shopItems[shopIndex]) {
                                        case 11:
                                            // A credit is spent only when an undo is possible: not
                                            // in mode 2, and with a recorded move. The shop and
                                            // the menu under it both close. With no credits,
                                            // purchase prompt 1 opens.
                                            if (itemCredits > 0) {
                                                if (gameMode != 2 && savedFromCell[3] != -1) {
                                                    itemCredits--;
                                                    undoMove();
                                                    saveSettings();
                                                    popState();
                                                    popState();
                                                    break;
                                                }
                                                messageId = 10;
                                                pushState((byte) 30);
                                                break;
                                            }
                                            if (itemCredits == 0) {
                                                enterMode(1);
                                            }
                                            break;
                                        case 13:
                                            // Buying item 2 sets sideRevealed[0]; once it is set,
                                            // message 9 is shown instead.
                                            if (!sideRevealed[0]) {
                                                enterMode(2);
                                                break;
                                            }
                                            messageId = 9;
                                            pushState((byte) 30);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    if (++shopIndex > shopItems.length - 1) {
                                        shopIndex = 0;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (--shopIndex < 0) {
                                        shopIndex = shopItems.length - 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 33:
                        {
                            // The intro effect timeline, in frames: three sprites rise 40 per
                            // frame. Sparkle i starts at tick i + 5 (ticks 5 to 19) and, with its
                            // counter at 0, lives 13 frames. The shake starts at tick 12. The
                            // screen closes once no sparkle is active, at tick 32.
                            battleIntroTick++;
                            for (int i = 0; i < 3; i++) {
                                short[] sprite = startSpritePositions[i];
                                sprite[1] = (short) (sprite[1] - 40);
                            }
                            for (int i = 0; i < 15; i++) {
                                if (sparkles[i][3] != 0 && ++sparkles[i][2] >= 13) {
                                    sparkles[i][2] = 0;
                                    sparkles[i][3] = 0;
                                }
                            }
                            // While shakeX is non-zero, it flips sign on frames where tick − 5 is
                            // odd and shrinks by 1 on even ones. Example: amplitude 4 started at
                            // tick 12 gives −4, −3, +3, −2, +2, −1, +1, 0, after which it stays
                            // off.
                            if (shakeX != 0) {
                                if ((battleIntroTick - 5 & 1) == 1) {
                                    shakeX = -shakeX;
                                } else if ((battleIntroTick - 5 & 1) == 0) {
                                    shakeAmplitude--;
                                    shakeX = -shakeAmplitude;
                                }
                            }
                            // The shake starts only if none is running; an amplitude of 0 means no
                            // shake.
                            if (battleIntroTick == 12 && shakeX == 0) {
                                shakeX = -shakeAmplitude;
                                shakeY = 0;
                            }
                            if (battleIntroTick == 7) {
                                playMusic(10, 1);
                            }
                            if (battleIntroTick >= 5 && battleIntroTick < 20) {
                                sparkles[battleIntroTick - 5][3] = 1;
                            }
                            int finished = 1;
                            for (int i = 0; i < 15; i++) {
                                if (sparkles[i][3] != 0) {
                                    finished = 0;
                                }
                            }
                            // Ticks 1 to 4 have no sparkle active yet, so the tick > 8 guard keeps
                            // the screen from closing at once.
                            if (finished != 0 && battleIntroTick > 8) {
                                battleIntroTick = 0;
                                shakeX = 0;
                                shakeY = 0;
                                unloadImageSet(24);
                                popState();
                            }
                            break;
                        }
                    case 50:
                        {
                            // purchaseState 0 is the offer text (scrollable), 1 follows a
                            // completed purchase, and 2 is another start/cancel prompt. Only state
                            // 1 grants anything.
                            switch (purchaseState) {
                                case 0:
                                    switch (keyCode) {
                                        case -7:
                                            popState();
                                            // When closing lands back on title state 1, sound 2 is
                                            // started again with -1.
                                            if (gameState == 1) {
                                                playMusic(2, -1);
                                            }
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            pushState((byte) 51);
                                            startPurchase();
                                            break;
                                        case -2:
                                        case 56:
                                            if (scrollLine < textLineCount - visibleLines) {
                                                scrollLine++;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (scrollLine > 0) {
                                                scrollLine--;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    purchaseTicks = 0;
                                    switch (keyCode) {
                                        case -7:
                                        case -6:
                                        case -5:
                                        case 53:
                                            popState();
                                            // Item 0 is the full version (the trial ends too), 1
                                            // adds 20 credits, 2 reveals side 0, 3 sets
                                            // canSave and 4 unlocks all save slots.
                                            switch (purchaseItem) {
                                                case 0:
                                                    fullVersion = true;
                                                    trialMode = false;
                                                    break;
                                                case 1:
                                                    itemCredits += 20;
                                                    break;
                                                case 2:
                                                    sideRevealed[0] = true;
                                                    break;
                                                case 3:
                                                    canSave = true;
                                                    break;
                                                case 4:
                                                    allSlotsUnlocked = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Every completed purchase adds 3 credits on top of
                                            // its item, and then all store flags are saved.
                                            itemCredits += 3;
                                            saveSettings();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    purchaseTicks = 0;
                                    switch (keyCode) {
                                        case -7:
                                            popState();
                                            if (gameState == 1) {
                                                playMusic(2, -1);
                                            }
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            pushState((byte) 51);
                                            startPurchase();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 53:
                        {
                            switch (keyCode) {
                                case -7:
                                case -6:
                                case -5:
                                case 53:
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // keyCode is cleared after every state, so a press acts in one frame only. A frame
                // that throws before this line skips the clearing, and the same key is handled
                // again in the next frame.
                keyCode = 0;
                // serviceRepaints waits for the pending paint, so the frame is drawn before the
                // 100 ms wait is measured out.
                repaint();
                serviceRepaints();
                Thread.sleep(10L);
                Thread.yield();
                // hold each frame to at least 100 ms
                while (System.currentTimeMillis() - startTime < 100L) {
                    Thread.yield();
                }
                // This counts only frames that complete; a frame that throws leaves it unchanged.
                // Its low bit paces clashShowing.
                frameCounter += 1L;
            } catch (Exception e) {
                // a failing frame is skipped
            }
        }
        // This runs after the loop ends. In this file running is only set false at the end of exit
        // state 9.
        CMidlet.shutdown();
    }

   private final void updateLoadBar(int percent) {
      if (percent == 0) {
         this.loadImageSet(2);
      }
      // Advances one percent per repaint, and serviceRepaints blocks until each frame is painted
      // with drawingLoadBar set. A target at or below the current progress paints nothing.
      while(this.loadProgress < percent) {
         ++this.loadProgress;
         this.drawingLoadBar = true;
         this.repaint();
         this.serviceRepaints();
         this.drawingLoadBar = false;
      }
      // Reaching 100 resets progress and frees the bar sprites, so the next bar must start with
      // updateLoadBar(0).
      if (this.loadProgress >= 100) {
         this.loadProgress = 0;
         this.unloadImageSet(2);
      }
   }

   private final void drawLoadBar() {
      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 240, 320);
      if (this.loadProgress > 0) {
         int barX = 240 - this.sprites[2][0].getWidth() >> 1;
         // Centered vertically, then moved down by 10 pixels.
         int barY = 320 - this.sprites[2][0].getHeight() + 20 >> 1;
         // Filled width: 45 percent of a 200-pixel bar is 90 pixels.
         int fillWidth = this.loadProgress * this.sprites[2][0].getWidth() / 100;
         this.graphics.setColor(538728);
         this.graphics.fillRect(barX, barY, this.sprites[2][0].getWidth(), this.sprites[2][0].getHeight());
         this.graphics.setColor(4772088);
         this.graphics.fillRect(barX, barY, 2, this.sprites[2][0].getHeight());
         this.graphics.fillRect(barX + this.sprites[2][0].getWidth() - 2, barY, 2, this.sprites[2][0].getHeight());
         this.graphics.drawString(new StringBuffer().append(this.loadProgress).append("%").toString(), barX + this.sprites[2][0].getWidth() + 2, barY - (this.fontHeight - 5 >> 1), 20);
         // The clip reveals only the filled part of the full bar image.
         this.graphics.setClip(barX, barY, fillWidth, this.sprites[2][0].getHeight());
         this.graphics.drawImage(this.sprites[2][0], barX, barY, 0);
         this.graphics.setClip(0, 0, 240, 320);
         // Bit 1 of progress picks one of two marker frames, so the marker at the fill edge
         // alternates every two percent.
         this.paintImg(this.sprites[2][1], barX + fillWidth, barY - 1, ((this.loadProgress >> 1 & 1) == 0 ? 0 : 1) * (this.sprites[2][1].getWidth() >> 1), 0, this.sprites[2][1].getWidth() >> 1, this.sprites[2][1].getHeight(), 0, 6);
         // From 82 on, each painted frame adds one more percent, so the last stretch takes about
         // half as many repaints.
         if (this.loadProgress >= 82) {
            ++this.loadProgress;
         }
      }
   }

   private void loadAllImageSets() {
      for (int setIndex = 1; setIndex < 27; ++setIndex) {
         if (setIndex != 0 && setIndex != 1 && setIndex != 2) {
            // Sets 0 to 2 are loaded elsewhere. Progress runs from 13 for set 3 to 82 for set 26,
            // and each value is shown before its set loads.
            this.updateLoadBar(setIndex * 80 / 27 + 5);
            this.loadImageSet(setIndex);
         }
      }
   }

   private void resetGame() {
      this.movesLeft = 200;
      this.playPhase = 0;
      this.turnState = 0;
      this.currentSide = this.firstSide;
      this.previousSide = this.secondSide;
      this.boardCursor = 30;
      this.selectedCell = -1;
      this.clearBackup();
      this.initPieceTable(this.firstSide);
      this.initPieceTable(this.secondSide);
      this.clearMoveQueue();
      this.initCellTable();
      this.commandersMined = this.commandersBombed = this.minesCleared = this.divisionCommanderCaptures = this.corpsCommanderCaptures = this.commanderCaptures = 0;
      this.resetRevealedSides();
      // The upper half comes from a map picked by randomByte() % 22. Map 2 is loaded afterwards
      // for the lower half, so each load must precede its apply.
      this.loadPresetLayout(this.randomByte() % 22);
      this.placeUpperUnits(this.secondSide);
      this.loadPresetLayout(2);
      this.placeLowerUnits();
   }

   private void loadImageSet(int setIndex) {
      // Returns on any existing array, even one only partly filled by loadImageFrame or by a load
      // that failed midway.
      if (this.sprites[setIndex] != null) {
         return;
      }
      try {
         this.sprites[setIndex] = new Image[this.frameCounts[setIndex]];
         InputStream inputStream = this.getClass().getResourceAsStream(this.resourcePaths[setIndex]);
         byte[] data = null;
         for (int frame = 0; frame < this.frameCounts[setIndex]; ++frame) {
            // Each image is stored as a 2-byte little-endian length followed by that many bytes of
            // image data. The buffer grows only for a longer record.
            short frameLength = readShortLE(inputStream);
            if (data == null || data.length < frameLength) {
               data = new byte[frameLength];
            }
            inputStream.read(data, 0, frameLength);
            this.sprites[setIndex][frame] = Image.createImage(data, 0, frameLength);
         }
         inputStream.close();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         return;
      }
   }

   private void loadImageFrame(int setIndex, int frame) {
      try {
         if (this.sprites[setIndex] != null && this.sprites[setIndex][frame] != null) {
            return;
         }
         // Creates the set array so a single frame can load alone. After that, loadImageSet treats
         // the set as loaded and leaves its other frames empty.
         if (this.sprites[setIndex] == null) {
            this.sprites[setIndex] = new Image[this.frameCounts[setIndex]];
         }
         InputStream inputStream = this.getClass().getResourceAsStream(this.resourcePaths[setIndex]);
         byte[] data = null;
         int count = 0;
         // Skips the earlier records by their length prefixes to reach the frame.
         while (count < frame) {
            inputStream.skip(readShortLE(inputStream));
            ++count;
         }
         data = new byte[count = readShortLE(inputStream)];
         inputStream.read(data, 0, count);
         this.sprites[setIndex][frame] = Image.createImage(data, 0, count);
         inputStream.close();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         return;
      }
   }

   private void unloadImageSet(int setIndex) {
      // Only sets 0, 1 and 2 are ever released; other indices are ignored.
      if (setIndex == 0 || setIndex == 1 || setIndex == 2) {
         if (this.sprites[setIndex] == null) {
            return;
         }
         this.sprites[setIndex] = null;
         System.gc();
      }
   }

   private final void initParticles() {
      for (int i = 0; i < 30; ++i) {
         this.particles[i][0] = this.randomByte() % 240;
         this.particles[i][1] = this.randomByte() % 80 + 80;
         this.particles[i][2] = this.randomByte() & 1;
         this.particles[i][3] = this.randomByte() % 3 + 1;
         this.particles[i][4] = this.randomByte() % 3 + 1;
         this.particles[i][5] = 16753474;
      }
   }

   private void clearChosenCharacters() {
      for (int i = 0; i < this.chosenCharacters.length; ++i) {
         this.chosenCharacters[i] = -1;
      }
   }

   private void updateSprites(int sequence, int frame) {
      if (!this.titleReady) {
         this.loadImageSet(1);
         // With row heights 87, 18 and 9: total 114, gap min(15, 206 >> 2 = 51) = 15, top (320 -
         // 114 - 30) >> 1 = 88. That gives rows at 131 (center of row 0), 190 and 223.
         int total = this.titleRowHeights[0] + this.titleRowHeights[1] + this.titleRowHeights[2];
         this.titleGap = Math.min(15, Math.abs(320 - total >> 2));
         int top = 320 - total - (this.titleGap << 1) >> 1;
         this.titleRowY[0] = top + (this.titleRowHeights[0] >> 1);
         this.titleRowY[1] = top + this.titleRowHeights[0] + this.titleGap;
         this.titleRowY[2] = this.titleRowY[1] + this.titleRowHeights[1] + this.titleGap;
         this.titleX = 240 - this.sprites[1][7].getWidth() >> 1;
         this.titleReady = true;
      }
      int slot = this.spriteCount - 1;
      while (slot >= 0) {
         int[] sprite = this.spriteRecords[slot];
         switch (sprite[2]) {
            case 1: {
               if (sprite[3] > 0) {
                  // Moves 1/[3] of the remaining distance each frame. The last step divides by 1,
                  // so the sprite lands exactly on the target whatever was lost to rounding
                  // before.
                  sprite[0] += (sprite[4] - sprite[0]) / sprite[3];
                  sprite[1] += (sprite[5] - sprite[1]) / sprite[3];
                  --sprite[3];
               }
               break;
            }
            case 2: {
               // Counts down to 1 and then holds the last frame.
               if (sprite[4] > 1) {
                  --sprite[4];
               }
               break;
            }
            case 3: {
               if (sprite[3] > 0) {
                  int stepX = (sprite[4] - sprite[0]) / sprite[3];
                  int stepY = (sprite[5] - sprite[1]) / sprite[3];
                  sprite[0] += stepX;
                  sprite[1] += stepY;
                  // Keeps the direction of the final step as ±8 for the bounce.
                  if (--sprite[3] == 0) {
                     sprite[4] = stepX > 0 ? 8 : (stepX < 0 ? -8 : 0);
                     sprite[5] = stepY > 0 ? 8 : (stepY < 0 ? -8 : 0);
                  }
                  break;
               }
               // After arrival only sprites whose last step had no horizontal part bounce, and [5]
               // holds ±8 in the direction of travel. Worked from y 320 to 223 in 4 steps: the
               // arrival step is -25, so [5] is -8, and y then goes 215, 223, 227 (after halving
               // to -4), 223. It stays there while [3] keeps falling below -3.
               if (sprite[4] == 0) {
                  switch (sprite[3]) {
                     // Falls through into case 0 on purpose, so the fourth bounce frame moves
                     // forward by the halved amount.
                     case -3: {
                     }
                     case 0: {
                        sprite[0] += sprite[4];
                        sprite[1] += sprite[5];
                        break;
                     }
                     // Halves the offset, then falls through into case -1 to step back by the
                     // half.
                     case -2: {
                        sprite[4] >>= 1;
                        sprite[5] >>= 1;
                     }
                     case -1: {
                        sprite[0] -= sprite[4];
                        sprite[1] -= sprite[5];
                        break;
                     }
                  }
                  --sprite[3];
               }
               break;
            }
            case 4: {
               if (sprite[3] > 0) {
                  // One diagonal step per frame around a diamond. The four steps sum to zero, so
                  // each full cycle returns to the start; [3] counts the cycles left.
                  switch (sprite[5]) {
                     case 0: {
                        sprite[0] -= sprite[4];
                        sprite[1] += sprite[4];
                        break;
                     }
                     case 1: {
                        sprite[0] -= sprite[4];
                        sprite[1] -= sprite[4];
                        break;
                     }
                     case 2: {
                        sprite[0] += sprite[4];
                        sprite[1] -= sprite[4];
                        break;
                     }
                     case 3: {
                        sprite[0] += sprite[4];
                        sprite[1] += sprite[4];
                        break;
                     }
                  }
                  if (++sprite[5] >= 4) {
                     sprite[5] = 0;
                     --sprite[3];
                  }
               }
               break;
            }
         }
         --slot;
      }
      // Mode 0 stops at frame 35, so this branch runs only in other modes. There letters 8 to 20
      // rise from the bottom edge instead of appearing in place.
      if (sequence != 0 && frame >= 18) {
         if (frame >= 18 && frame < 31) {
            this.addSprite(null, this.titleX + this.letterOffsets[frame - 10 << 1], 320, 3, 0, 4, this.titleX + this.letterOffsets[frame - 10 << 1], this.titleRowY[2], frame - 10, -1);
         }
         switch (frame) {
            case 50: {
               this.setSpriteState(2, 2, 4, 4, 4, 1);
               break;
            }
            case 51: {
               this.setSpriteState(3, 2, 4, 4, 4, 1);
               break;
            }
            case 52: {
               this.setSpriteState(4, 2, 4, 4, 4, 1);
               break;
            }
            case 58: {
               // A single step to (1000, 1000) moves sprite 0 off-screen at once.
               this.setSpriteState(0, 1, 0, 1, 1000, 1000);
               this.setSpriteState(1, 2, 4, 4, 4, 1);
               break;
            }
            case 63: {
               this.setSpriteState(15, 3, 0, 4, -10, this.titleRowY[2]);
               break;
            }
         }
         // Frames 53 to 62 send sprites 5 to 14 off the left edge and 25 down to 16 off the right,
         // one pair per frame; sprite 15 goes at frame 63.
         if (frame > 52 && frame < 63) {
            int offset = frame - 52;
            this.setSpriteState(offset + 4, 3, 0, 4, -10, this.titleRowY[2]);
            this.setSpriteState(26 - offset, 3, 0, 4, 240, this.titleRowY[2]);
         }
      } else {
         switch (frame) {
            case 1: {
               if (sequence == 0) {
                  this.playMusic(0, 1);
               } else {
                  this.playMusic(1, 1);
               }
               this.addSprite(this.sprites[1][1], 120, 0, 1, 12, 4, 120, this.titleRowY[0], 0 , -1);
               break;
            }
            case 5: {
               this.removeSprite(0);
               this.addSprite(this.sprites[1][0], 120, this.titleRowY[0], 2, 12, 4, 4, 0, 0, -1);
               break;
            }
            case 8: {
               this.addSprite(this.sprites[1][5], 120, this.titleRowY[0] + 2, 0, 12, 0, 0, 0, 0, 0);
               this.addSprite(this.sprites[1][2], 90, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.sprites[1][3], 120, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.sprites[1][4], 150, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.sprites[1][6], 15, this.titleRowY[1], 1, 12, 3, this.titleX, this.titleRowY[2], 0, -1);
               break;
            }
            case 10: {
               // Slot 5 is the last one here, so the lower indices stay put. The letter sprite
               // that takes slot 5 is then given one diamond cycle of 2-pixel steps.
               this.removeSprite(5);
               this.addSprite(null, this.titleX, this.titleRowY[2], 3, 0, 0, 0, 0, 0, -1);
               this.setSpriteState(5, 4, 0, 1, 2, 0);
               break;
            }
            case 14: {
               // Frames 14 and 15 push the first three letters left of their places, and frame 17
               // sets them back exactly.
               this.setSpriteState(5, 3, 0, 3, this.titleX - 8, this.titleRowY[2]);
               this.setSpriteState(6, 3, 0, 3, this.titleX + this.letterOffsets[2] - 4, this.titleRowY[2]);
               break;
            }
            case 15: {
               this.setSpriteState(7, 3, 0, 2, this.titleX + this.letterOffsets[4] - 2, this.titleRowY[2]);
               break;
            }
            case 17: {
               this.setSpriteState(5, 3, 0, 3, this.titleX, this.titleRowY[2]);
               this.setSpriteState(6, 3, 0, 3, this.titleX + this.letterOffsets[2], this.titleRowY[2]);
               this.setSpriteState(7, 3, 0, 2, this.titleX + this.letterOffsets[4], this.titleRowY[2]);
               break;
            }
         }
         if (frame >= 10 && frame < 13) {
            // Letters 1 to 3 slide in from the right edge at frames 10 to 12.
            this.addSprite(null, 240, this.titleRowY[2], 3, 0, 4, this.titleX + this.letterOffsets[frame - 9 << 1], this.titleRowY[2], frame - 9, -1);
            return;
         }
         if (frame >= 14 && frame <= 17) {
            this.addSprite(null, this.titleX + this.letterOffsets[frame - 10 << 1], 320, 3, 0, 4, this.titleX + this.letterOffsets[frame - 10 << 1], this.titleRowY[2], frame - 10, -1);
            return;
         }
         // Frames 25 to 31 place letters 8 to 20 in pairs with no motion. Frame 31 adds only
         // letter 20, the last of the 21 letters in the offset table.
         if (frame >= 25 && frame <= 31) {
            int letter = (frame - 25 << 1) + 8;
            this.addSprite(null, this.titleX + this.letterOffsets[letter << 1], this.titleRowY[2], 3, 0, 0, this.titleX + this.letterOffsets[letter << 1], this.titleRowY[2], letter, -1);
            if (frame < 31) {
               this.addSprite(null, this.titleX + this.letterOffsets[letter + 1 << 1], this.titleRowY[2], 3, 0, 0, this.titleX + this.letterOffsets[letter + 1 << 1], this.titleRowY[2], letter + 1, -1);
            }
            return;
         }
      }
   }

   private void drawSprites() {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, 240, 320);
      for (int slot = 0; slot < this.spriteCount; ++slot) {
         int[] sprite = this.spriteRecords[slot];
         int x = sprite[0];
         int y = sprite[1];
         if (sprite[2] == 3 || sprite[2] == 4) {
            // Draws the whole letter strip shifted so that letter [6] lands on the sprite x,
            // clipped to that letter's width.
            x -= this.letterOffsets[sprite[6] << 1];
            this.graphics.setClip(x + this.letterOffsets[sprite[6] << 1], y, this.letterOffsets[(sprite[6] << 1) + 1], 320);
            this.graphics.drawImage(this.sprites[1][7], x, y, 0);
         } else if (sprite[2] == 2) {
            // [4] counts down to 1, so the frame index runs from [3]-[4] up to [3]-1. When [5] is
            // 1 the index counts the other way.
            int frame = sprite[3] - sprite[4];
            if (sprite[5] == 1) {
               frame = sprite[3] - frame - 2;
            }
            // Shifts the strip left by the frame offset and clips to one frame width at the sprite
            // position, so only that frame shows.
            x -= sprite[6] * frame;
            this.graphics.setClip(x + sprite[6] * frame, y, sprite[6], 320);
         }
         if (sprite[2] != 3 && sprite[2] != 4) {
            this.graphics.drawImage(this.spriteImages[slot], x, y, 0);
         }
         this.graphics.setClip(0, 0, 240, 320);
      }
   }

   private void addSprite(Image image, int x, int y, int type, int anchor, int steps, int targetX, int targetY, int letter, int slot) {
      if (this.spriteImages == null) {
         this.spriteImages = new Image[26];
      }
      if (this.spriteCount < 26) {
         int[] sprite = this.spriteRecords[this.spriteCount];
         // A valid index puts the new sprite in that slot and moves the old occupant to the end.
         // Slots are drawn in order, so the new sprite goes underneath the later ones.
         if (slot >= 0 && slot < this.spriteCount) {
            this.spriteRecords[this.spriteCount] = this.spriteRecords[slot];
            this.spriteImages[this.spriteCount] = this.spriteImages[slot];
            this.spriteImages[slot] = image;
            this.spriteRecords[slot] = sprite;
            sprite = this.spriteRecords[slot];
         } else {
            this.spriteImages[this.spriteCount] = image;
         }
         // Only type 3 may pass a null image; every other type reads the image size.
         if (type == 3) {
            sprite[6] = letter;
         } else {
            int width = image.getWidth();
            int height = image.getHeight();
            if (type == 2) {
               width /= steps;
               sprite[6] = width;
            }
            int shiftX = 0;
            int shiftY = 0;
            // Anchor bits: 1 puts the right edge at x and 4 centers horizontally; 2 puts the
            // bottom row at y and 8 centers vertically. A 40-pixel frame with bit 4 moves left by
            // 20.
            if ((anchor & 1) != 0) {
               shiftX = 0 - width;
            } else if ((anchor & 4) != 0) {
               shiftX = 0 - (width >> 1);
            }
            if ((anchor & 2) != 0) {
               shiftY = 0 - (height - 1);
            } else if ((anchor & 8) != 0) {
               shiftY = 0 - ((height >> 1) - 1);
            }
            x += shiftX;
            y += shiftY;
            // Type 1 targets get the same anchor shift, so the sprite arrives aligned the way it
            // started.
            if (type == 1) {
               targetX += shiftX;
               targetY += shiftY;
            }
         }
         sprite[0] = x;
         sprite[1] = y;
         sprite[2] = type;
         sprite[3] = steps;
         sprite[4] = targetX;
         sprite[5] = targetY;
         ++this.spriteCount;
      }
   }

   private void setSpriteState(int slot, int type, int anchor, int steps, int targetX, int targetY) {
      if (slot < this.spriteCount) {
         int[] sprite = this.spriteRecords[slot];
         if (type == 1) {
            int width = this.spriteImages[slot].getWidth();
            int height = this.spriteImages[slot].getHeight();
            if ((anchor & 1) != 0) {
               targetX -= width;
            } else if ((anchor & 4) != 0) {
               targetX -= width >> 1;
            }
            if ((anchor & 2) != 0) {
               targetY -= height - 1;
            } else if ((anchor & 8) != 0) {
               targetY -= (height >> 1) - 1;
            }
         }
         sprite[2] = type;
         sprite[3] = steps;
         sprite[4] = targetX;
         sprite[5] = targetY;
      }
   }

   private void removeSprite(int slot) {
      if (slot >= 0) {
         if (slot < this.spriteCount) {
            int[] sprite = this.spriteRecords[slot];
            // Fills the hole with the last sprite, so removing any slot but the last changes that
            // sprite's index.
            this.spriteRecords[slot] = this.spriteRecords[--this.spriteCount];
            this.spriteRecords[this.spriteCount] = sprite;
            this.spriteImages[slot] = null;
            this.spriteImages[slot] = this.spriteImages[this.spriteCount];
            this.spriteImages[this.spriteCount] = null;
         }
      } else {
         // A negative index clears every sprite and drops the image array, which addSprite
         // recreates.
         this.spriteCount = 0;
         this.spriteImages = null;
      }
   }

   private void returnToMenu() {
      this.reloadMenu();
      this.gameState = 1;
      this.menuIndex = 0;
      this.savedHistoryDepth = 0;
      this.historyDepth = 0;
   }

   private static short readShortLE(InputStream inputStream) throws IOException {
      // Two bytes, low first: 0x34 then 0x12 gives 0x1234. The result is a signed short, so only
      // lengths up to 32767 come out positive.
      return (short)(inputStream.read() & 255 | inputStream.read() << 8 & 65280);
   }

   private void playMusic(int track, int loopCount) {
      if (!this.soundEnabled) {
         return;
      }
      // With sound off, neither lastTrack nor currentTrack changes.
      this.lastTrack = this.currentTrack;
      this.currentTrack = track;
      try {
         // The same track with a live player is restarted without being reloaded.
         if (this.lastTrack != this.currentTrack || this.player == null) {
            this.stopMusic();
            if (soundFiles[track].endsWith(".mid")) {
               this.soundStream = this.getClass().getResourceAsStream(soundFiles[track]);
               this.player = Manager.createPlayer(this.soundStream, "audio/midi");
            } else {
               this.soundStream = this.getClass().getResourceAsStream(soundFiles[track]);
               this.player = Manager.createPlayer(this.soundStream, "audio/x-wav");
            }
            this.player.realize();
            this.player.prefetch();
         }
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.volumeControl.setLevel(this.volume);
         // setLoopCount throws while the player is already started, so it is guarded on its own
         // and start still runs.
         try {
            this.player.setLoopCount(loopCount);
         } catch (Exception exception) {}
         this.player.start();
      } catch (Exception exception) {
         return;
      }
   }

   private void stopMusic() {
      try {
         // Each release step has its own try, so one failure does not skip the others. The cleared
         // references make playMusic build a new player.
         if (this.player != null) {
            try {
               // Only a running player is stopped.
               if (this.player.getState() == Player.STARTED) {
                  try {
                     this.player.stop();
                  } catch (Exception exception) {}
               }
            } catch (Exception exception) {}
            try {
               this.player.deallocate();
            } catch (Exception exception) {}
            try {
               this.player.close();
            } catch (Exception exception) {}
            try {
               this.soundStream.close();
            } catch (Exception exception) {}
            this.player = null;
            this.soundStream = null;
         }
      } catch (Exception exception) {
         return;
      }
   }

   private final boolean loadOptions() {
      RecordStore recordStore = null;
      try {
         recordStore = RecordStore.openRecordStore("SetOption", false);
         byte[] byArray = recordStore.getRecord(1);
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
         DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         // Record 1 holds a boolean for sound, then a byte for the animation. If the animation read fails,
         // soundEnabled has already changed.
         this.soundEnabled = dataInputStream.readBoolean();
         this.battleAnimMode = dataInputStream.readByte();
         dataInputStream.close();
         byteArrayInputStream.close();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception exception) {
         // A missing store or record returns false; otherwise only the reads above change the
         // fields.
         if (recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception exception2) {
            }
         }
         return false;
      }
   }

   protected final void keyPressed(int key) {
      try {
         this.keyCode = key;
         // 0 marks a held key and keyReleased sets -1; keyCode keeps the last key after release.
         this.keyState = 0;
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   protected final void keyReleased(int key) {
      this.keyState = -1;
   }

   private final void updateIntro() {
      if (this.introStage == 2) {
         if (this.introTicks == 0) {
            // Forced on for the title music; loadOptions later replaces it with the stored setting
            // if one exists.
            this.soundEnabled = true;
         }
         // The title animation runs for frames 1 to 35, then the loading sequence below runs once.
         if (++this.introTicks <= 35) {
            this.updateSprites(0, this.introTicks);
            return;
         }
         this.removeSprite(-1);
         this.titleReady = false;
         this.loadProgress = 0;
         this.introTicks = 0;
         // Title sprites are freed before the bar sprites load, so the two sets are never held at
         // once.
         this.unloadImageSet(1);
         this.updateLoadBar(0);
         this.random = new Random();
         this.random.setSeed(System.currentTimeMillis());
         this.running = true;
         this.updateLoadBar(5);
         this.loopCounter = 0;
         this.frameDrawn = false;
         this.initParticles();
         this.loadImageSet(0);
         this.loadAllImageSets();
         // Progress is already at least 82 here, so this call paints nothing.
         this.updateLoadBar(80);
         this.loadOptions();
         this.loadMedals();
         this.buildShadowMask();
         this.updateLoadBar(100);
         this.gameState = 8;
         return;
      }

      // Each logo image is loaded once. If loading fails it stays null and is tried again next
      // frame.
      if (this.backgroundImage == null) {
         try {
            this.backgroundImage = Image.createImage(new StringBuffer().append("/l").append(this.introStage).append(".png").toString());
         } catch (Exception exception) {}
      }
      // Each of the two logos lasts 11 updates.
      if (++this.introTicks > 10 && this.introStage < 2) {
         this.backgroundImage = null;
         ++this.introStage;
         this.introTicks = 0;
      }
   }

   private final void drawChessboard() {
      this.graphics.drawImage(this.sprites[5][0], 0, 0, 20);
   }

   private final void resetPlayTimer() {
      this.playFrames = 0;
      this.playSeconds = 0;
   }

  /**
   * side must be 0, 1 or 2; any other value leaves the table null. Units with column 2 non-zero are
   * skipped, and every other unit must already hold a cell index in column 3.
   */
  private void drawCellSprites(byte side) {
    byte[][] pieces = null;
    switch (side) {
      case 0: pieces = aiPieces; break;
      case 1: pieces = playerPieces; break;
      case 2: pieces = rivalPieces; break;
    }
    for (int index = 0; index < 25; ++index) {
      byte[] piece;
      if ((piece = pieces[index])[0x2] != 0) continue;
      final int x = cells[piece[0x3]][0] + shakeX,
          y = cells[piece[0x3]][0x1];
      if (index == 0) {
        if (!sideRevealed[side] && piece[0x5] != 1) {
          if (battleAnimMode == 2) {
            paintImg(sprites[6][chosenCharacters[side]], x, y, 0, 0, 28, 18, 0, 12);
          } else {
            graphics.drawImage(sprites[26][chosenCharacters[side] << 1], x - 10, y, Graphics.HCENTER | Graphics.VCENTER);
            paintImg(sprites[23][chosenCharacters[side] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
            graphics.drawImage(sprites[26][(chosenCharacters[side] << 1) + 1], x - 6 + 15, y - 2 + 3,
                Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if (selectedCell == cells[piece[0x3]][0x3]) {
          // The selected unit shows on 4 of every 8 frames.
          if ((frameCounter & 7) < 4) {
            paintImg(sprites[7][0], x, y, 40 * chosenCharacters[side], 0, 40, 25, 0, 12);
          }
        } else {
          paintImg(sprites[7][0], x, y, 40 * chosenCharacters[side], 0, 40, 25, 0, 12);
          graphics.drawImage(sprites[6][16], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (!sideRevealed[side] && piece[0x5] != 1) {
        if (battleAnimMode == 2) {
          paintImg(sprites[6][chosenCharacters[side]], x, y, 0, 0, 28, 18, 0, 12);
        } else {
          graphics.drawImage(sprites[26][chosenCharacters[side] << 1], x - 10, y, Graphics.HCENTER | Graphics.VCENTER);
          paintImg(sprites[23][chosenCharacters[side] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
          graphics.drawImage(sprites[26][(chosenCharacters[side] << 1) + 1], x - 6 + 15, y - 2 + 3,
              Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (selectedCell == cells[piece[0x3]][0x3]) {
        if (battleAnimMode == 2) {
          // blink the selected unit
          if ((frameCounter & 7) < 5) {
            paintImg(sprites[6][chosenCharacters[side]], x, y, 28, 0, 28, 18, 0, 12);
            paintImg(sprites[6][0x8], x - 6, y - 2,
                rankDigits[piece[0x1] - 0x1][0x0] * 11, 0, 11, 12, 0, 12);
            paintImg(sprites[6][0x8], x + 6, y - 2,
                rankDigits[piece[0x1] - 0x1][0x1] * 11, 0, 11, 12, 0, 12);
          }
        } else {
          if (piece[0x1] == 0x2) {
            paintImg(sprites[23][chosenCharacters[side] * 5 + 0x2], x - 6 - 2, y - 2 + 2,
                selectedFrame * 23, 0, 23, 28, 0, 12);
          } else if (piece[0x1] == 0x1) {
            paintImg(sprites[23][chosenCharacters[side] * 5 + 0x3], x - 6 - 2, y - 2 + 2,
                selectedFrame * 20, 0, 20, 15, 0, 12);
          } else if (piece[0x1] > 0x2) {
            paintImg(sprites[23][chosenCharacters[side] * 5 + 0x4], x - 6 - 2, y - 2 + 5,
                selectedFrame * 17, 0, 17, 12, 0, 12);
            paintImg(sprites[23][chosenCharacters[side] * 5 + 0x5], x - 6 - 4,
                y - 2 - 6 + ((selectedFrame & 0x1) == 1 ? -1 : 0),
                (piece[0x1] - 0x3) * 23, 0, 23, 23, 0, 12);
          }
          // Steps 2 and 3 pick frames 0 and 1; from step 4 the frame holds at 2, source x 44, and
          // the rank badge is drawn too.
          if (selectedStep >= 0x2) {
            paintImg(sprites[23][chosenCharacters[side] * 5 + 0x1], x - 6 + 15, y - 2 + 3,
                (selectedStep <= 3 ? selectedStep - 0x2 : 0x2) * 22, 0, 22, 20, 0, 12);
            if (selectedStep > 3) {
              paintImg(sprites[23][0], x - 6 + 13, y - 2 + 1,
                  (piece[0x1] - 0x1) * 13, 0, 13, 13, 0, 12);
            }
          }
        }
      } else if (battleAnimMode == 2) {
        paintImg(sprites[6][chosenCharacters[side]], x, y, 28, 0, 28, 18, 0, 12);
        paintImg(sprites[6][0x8], x - 6, y - 2,
            rankDigits[piece[0x1] - 0x1][0] * 11, 0, 11, 12, 0, 12);
        paintImg(sprites[6][0x8], x + 6, y - 2,
            rankDigits[piece[0x1] - 0x1][1] * 11, 0, 11, 12, 0, 12);
      } else {
        if (piece[0x1] == 0x2) {
          paintImg(sprites[23][chosenCharacters[side] * 5 + 0x2], x - 6 - 2, y - 2 + 2, 0, 0, 23, 28, 0, 12);
        } else if (piece[0x1] == 0x1) {
          paintImg(sprites[23][chosenCharacters[side] * 5 + 0x3], x - 6 - 2, y - 2 + 2, 0, 0, 20, 15, 0, 12);
        } else if (piece[0x1] > 0x2) {
          paintImg(sprites[23][chosenCharacters[side] * 5 + 0x4], x - 6 - 2, y - 2 + 5, 0, 0, 17, 12, 0, 12);
          paintImg(sprites[23][chosenCharacters[side] * 5 + 0x5], x - 6 - 4, y - 2 - 6,
              (piece[0x1] - 0x3) * 23, 0, 23, 23, 0, 12);
        }
        paintImg(sprites[23][chosenCharacters[side] * 5 + 0x1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
        paintImg(sprites[23][0], x - 6 + 13, y - 2 + 1,
            (piece[0x1] - 0x1) * 13, 0, 13, 13, 0, 12);
      }
      if (cells[piece[0x3]][0x2] == 0x2) {
        graphics.drawImage(sprites[6][15], x + 10, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private final void advanceAnimation() {
    if (battleAnimMode != 2) {
      // selectedFrame advances every second frame and cycles 0 to 3; selectedStep cycles 0 to 7 on every
      // call. The mode with difficulty 2 uses neither.
      if ((frameCounter & 0x1) == 0 && ++selectedFrame > 0x3) {
        selectedFrame = 0;
      }
      if (++selectedStep > 7) {
        selectedStep = 0;
      }
    }
  }

  private final void showClash(byte cell) {
    clashCell = cell;
    clashShowing = true;
  }

  private final void initCellTable() {
    for (int i = 0x0; i < 30 * 2; ++i) {
      // screen position of the cell, the lower half shifted down
      cells[i][0x0] = (short) (32 + i % 5 * 45);
      // Example: cell 31 is column 1, row 6, giving x = 77 and y = 14 + 144 + 18 = 176.
      cells[i][0x1] = (short) (14 + i / 5 * 24 + (i > 29 ? 18 : 0));
      cells[i][0x2] = 0;
      cells[i][0x3] = (short) i;
      cells[i][0x4] = -1;
      cells[i][0x6] = -1;
      // Column 5 is 2 for the two outer rows at each end, 1 for the middle rows 5 and 6, 0
      // otherwise.
      if (i > 9 && i < 50) {
        if (i >= 25 && i <= 34) {
          cells[i][0x5] = 1;
        } else {
          cells[i][0x5] = 0;
        }
      } else {
        cells[i][0x5] = 2;
      }
    }
    for (int i = 0; i < 5; ++i) {
      cells[5 + i][0x2] = 0x1;
      cells[25 + i][0x2] = 0x1;
      cells[30 + i][0x2] = 0x1;
      cells[50 + i][0x2] = 0x1;
    }
    for (int i = 0; i < 10; ++i) {
      cells[5 + 5 * i][0x2] = 0x1;
      cells[9 + 5 * i][0x2] = 0x1;
    }
    // These special cells come after the border loops so their values are the last ones written.
    cells[1][0x2] = 0x3;
    cells[3][0x2] = 0x3;
    cells[56][0x2] = 0x3;
    cells[58][0x2] = 0x3;
    cells[11][0x2] = 0x2;
    cells[13][0x2] = 0x2;
    cells[17][0x2] = 0x2;
    cells[21][0x2] = 0x2;
    cells[23][0x2] = 0x2;
    cells[48][0x2] = 0x2;
    cells[46][0x2] = 0x2;
    cells[42][0x2] = 0x2;
    cells[38][0x2] = 0x2;
    cells[36][0x2] = 0x2;
  }

  /**
   * Row i keeps its own index in column 0, its layer in column 4 and a rank in column 1. Rank 0
   * belongs to unit 0 only, which has its own branch in drawCellSprites and so never indexes
   * rankDigits with rank - 1.
   */
  private final void initPieceTable(byte side) {
    byte[][] pieces = null;
    switch(side) {
      case 0x0: pieces = aiPieces; break;
      case 0x1: pieces = playerPieces; break;
      case 0x2: pieces = rivalPieces; break;
    }
    for (int i = 0x0; i < 25; ++i) {
      byte[] piece;
      (piece = pieces[i])[0x0] = (byte) i;
      piece[0x2] = 0x0;
      piece[0x3] = -1;
      piece[0x4] = side;
      piece[0x5] = 0x0;
      piece[0x6] = -1;
      int rank = -1;
      switch(i) {
        case 0x0: rank = 0x0; break;
        case 0x1:
        case 0x2:
        case 0x3: rank = 0x1; break;
        case 0x4:
        case 0x5: rank = 0x2; break;
        case 0x6:
        case 0x7:
        case 0x8: rank = 0x3; break;
        case 0x9:
        case 0xA:
        case 0xB: rank = 0x4; break;
        case 0xC:
        case 0xD:
        case 0xE: rank = 0x5; break;
        case 0xF:
        case 0x10: rank = 0x6; break;
        case 0x11:
        case 0x12: rank = 0x7; break;
        case 0x13:
        case 0x14: rank = 0x8; break;
        case 0x15:
        case 0x16: rank = 0x9; break;
        case 0x17: rank = 0xA; break;
        case 0x18: rank = 0xB; break;
      }
      piece[0x1] = (byte) rank;
    }
  }

  private final void clearMoveQueue() {
    for (int i = 0x0; i < 50; ++i) {
      pathStepCount = 0x0;
      pathSteps[i][0x0] = -1;
      pathSteps[i][0x1] = -1;
    }
  }

  /**
   * Stores a step from cell fromCell to cell toCell on the 5-wide grid. With givenDirection == -1 the direction comes
   * from the index difference: -5 is 0, +5 is 1, -1 is 2, +1 is 3, then -6, -4, +4, +6 are 4 to 7.
   * Any other difference stays -1, and fromCell == toCell stores nothing. At most 50 steps fit between two
   * clears.
   */
  private final void addMove(byte fromCell, byte toCell, byte givenDirection) {
    if (fromCell == toCell) return;
    byte direction = givenDirection;
    if (givenDirection == -1) {
      if (fromCell - 0x1 == toCell) direction = 0x2;
      else if (fromCell + 0x1 == toCell) direction = 0x3;
      else if (fromCell - 0x5 == toCell) direction = 0x0;
      else if (fromCell + 0x5 == toCell) direction = 0x1;
      else if (fromCell - 0x6 == toCell) direction = 0x4;
      else if (fromCell - 0x4 == toCell) direction = 0x5;
      else if (fromCell + 0x4 == toCell) direction = 0x6;
      else if (fromCell + 0x6 == toCell) direction = 0x7;
    }
    pathSteps[pathStepCount][0x0] = fromCell;
    pathSteps[pathStepCount][0x1] = direction;
    ++pathStepCount;
  }

  private final void resetProfile() {
    profile[0x0] = 0x0;
    profile[0x1] = 0x0;
    profile[0x2] = 0x0;
    profile[0x5] = 0x0;
    profile[0x3] = -1;
    // computeExpNeeded runs after profile[0] is cleared, so profile[5] ends at 10.
    profile[0x4] = 0x1;
    computeExpNeeded();
    matchInProgress = 0x0;
  }

  private final void initTournament() {
    for (int i = 0x0; i < 8; ++i) {
      entrants[i][0x1] = 0x0;
      entrants[i][0x0] = 0x0;
      entrants[i][0x2] = -1;
      entrants[i][0x4] = 0x0;
      entrants[i][0x6] = 0x0;
      // Entries 1 and profile[3] swap their ids in column 5; every other entry keeps its own index.
      if (i == 1) {
        entrants[0x1][0x5] = (byte) profile[0x3];
      } else {
        if (i == profile[0x3])
          entrants[i][0x5] = 0x1;
        else entrants[i][0x5] = (byte) i;
      }
      int strength = 0x0;
      // Strength per entry grows with the level in profile[0]; levels other than 0 to 2 leave every
      // strength at 0.
      switch ((byte) profile[0x0]) {
        case 0x0:
          switch(i) {
            case 0x0:
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5: strength = 0x0; break;
            case 0x6:
            case 0x7: strength = 0x1; break;
          }
          break;
        case 0x1:
          switch(i) {
            case 0x0:
            case 0x1: strength = 0x0; break;
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5: strength = 0x1; break;
            case 0x6:
            case 0x7: strength = 0x2; break;
          }
          break;
        case 0x2:
          switch(i) {
            case 0x0:
            case 0x2: strength = 0x1; break;
            case 0x1: strength = 0x0; break;
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7: strength = 0x2; break;
          }
          break;
      }
      entrants[i][0x3] = (byte) strength;
    }
    shufflePairings();
    setupCurrentMatch();
  }

  private final void shufflePairings() {
    for (int i = 0x1; i < 8; ++i) {
      // Slot 0 never moves; j falls in 1..7 only while randomByte() is non-negative.
      int j = 0x1 + randomByte() % 7;
      byte b = playerOrder[j];
      playerOrder[j] = playerOrder[i];
      playerOrder[i] = b;
    }
    // Order entries 2k and 2k+1 become pair k, so playerOrder needs at least 8 entries.
    for (int i = 0x0; i < 8; ++i) pairings[i >> 1][i & 0x1] = playerOrder[i];
  }

  /**
   * Plays pair 0 with a given result: result == 1 means slot 0 wins, otherwise slot 1 wins. Pairs 1 to
   * 3 are decided by strength in column 3, with ties split on the low four bits of randomByte(), 8
   * of 16 values going to slot 0.
   */
  private final void playRound(byte result) {
    // Pair 0 is skipped once its second entry is already out.
    if (entrants[pairings[0x0][0x1]][0x2] != 0x2) {
      ++entrants[pairings[0x0][0x0]][result];
      entrants[pairings[0x0][0x0]][0x2] = result;
      ++entrants[pairings[0x0][0x1]][result == 0x1 ? 0x0 : 0x1];
      entrants[pairings[0x0][0x1]][0x2] = (byte)(result == 0x1 ? 0x0 : 0x1);
      if (result == 0x1) {
        if (entrants[pairings[0x0][0x1]][0x4] == 0x0) {
          entrants[pairings[0x0][0x1]][0x4] = 0x1;
        } else entrants[pairings[0x0][0x1]][0x2] = 0x2;
      } else {
        if (entrants[pairings[0x0][0x0]][0x4] == 0x0) {
          entrants[pairings[0x0][0x0]][0x4] = 0x1;
        } else entrants[pairings[0x0][0x0]][0x2] = 0x2;
      }
    }
    for (int i = 0x1; i < 0x4; ++i) {
      // A pair with an entry already out plays no match.
      if (entrants[pairings[i][0x0]][0x2] == 0x2 ||
          entrants[pairings[i][0x1]][0x2] == 0x2) continue;
      if (entrants[pairings[i][0x0]][0x3] > entrants[pairings[i][0x1]][0x3]) {
        firstOfPairWins(i);
      } else if (entrants[pairings[i][0x0]][0x3] == entrants[pairings[i][0x1]][0x3]) {
        if ((randomByte() & 0xf) < 8) firstOfPairWins(i);
        else secondOfPairWins(i);
      } else {
        secondOfPairWins(i);
      }
    }
  }

  /**
   * Pair slot 0 wins here: it gains a win in column 1 and state 1, slot 1 gains a loss in column
   * 0. A first loss only sets the flag in column 4; a second loss sets state 2, which keeps that
   * entry out of all later pairings.
   */
  private final void firstOfPairWins(int i) {
    ++entrants[pairings[i][0x0]][0x1];
    entrants[pairings[i][0x0]][0x2] = 0x1;
    ++entrants[pairings[i][0x1]][0x0];
    entrants[pairings[i][0x1]][0x2] = 0x0;
    if (entrants[pairings[i][0x1]][0x4] == 0x0) {
      entrants[pairings[i][0x1]][0x4] = 0x1;
    } else entrants[pairings[i][0x1]][0x2] = 0x2;
  }

  private final void secondOfPairWins(int i) {
    ++entrants[pairings[i][0x1]][0x1];
    entrants[pairings[i][0x1]][0x2] = 0x1;
    ++entrants[pairings[i][0x0]][0x0];
    entrants[pairings[i][0x0]][0x2] = 0x0;
    if (entrants[pairings[i][0x0]][0x4] == 0x0) {
      entrants[pairings[i][0x0]][0x4] = 0x1;
    } else entrants[pairings[i][0x0]][0x2] = 0x2;
  }

  /**
   * Fills the four pairs. Pair 0 always holds entry 1; the others start from the first unreserved
   * entry, preferring entries with no loss, then entries with one loss still in play, then any.
   * Column 6 marks an entry as taken for this round and is cleared after.
   */
  private final void pairNextRound() {
    for (int pair = 0x0; pair < 4; ++pair) {
      byte first;
      byte second;
      if (pair != 0x0) {
        first = 0x0;
        // first free entrant: unbeaten ones, then those still in play, then any
        search: {
          for (int j = 0x0; j < 8; ++j) {
            if (entrants[j][0x4] == 0x0 && entrants[j][0x6] == 0x0) {
              entrants[j][0x6] = 0x1;
              first = (byte) j;
              break search;
            }
          }
          for (int j = 0x0; j < 8; ++j) {
            if (entrants[j][0x4] == 0x1 && entrants[j][0x6] == 0x0 && entrants[j][0x2] != 0x2) {
              entrants[j][0x6] = 0x1;
              first = (byte) j;
              break search;
            }
          }
          for (int j = 0x0; j < 8; ++j) {
            if (entrants[j][0x6] == 0x0) {
              entrants[j][0x6] = 0x1;
              first = (byte) j;
              break search;
            }
          }
        }
        second = pickOpponent(first);
      } else {
        first = 0x1;
        second = pickOpponent(0x1);
      }
      pairings[pair][0x0] = first;
      pairings[pair][0x1] = second;
      entrants[first][0x6] = 0x1;
      entrants[second][0x6] = 0x1;
    }
    for (int i = 0x0; i < 8; ++i) entrants[i][0x6] = 0x0;
    // When entry 1 is still in play but was paired with an entry already out, the other pairs are
    // played and pairing is redone until that no longer holds.
    if (!(entrants[pairings[0x0][0x0]][0x2] != 0x2 &&
        entrants[pairings[0x0][0x1]][0x2] == 0x2)) return;
    playRound((byte) 0x0);
    pairNextRound();
  }

  /**
   * Picks a partner for entry i, preferring the same loss flag with either both out or an
   * identical win and loss record. After that the choice depends on how many are out: with 4 or 5
   * out, an entry with no loss may take one that is out; with 6 out, any entry still in play is
   * taken; with 5 out, one with the same flag still in play. Otherwise the first unreserved entry
   * is taken, and 0 when none is left.
   */
  private final byte pickOpponent(int i) {
    int outCount = 0;
    byte candidate = 0x0;
    for (candidate = 0x0; candidate < 8; ++candidate) {
      if (entrants[candidate][0x2] == 0x2) ++outCount;
    }
    for (candidate = 0x0; candidate < 8; ++candidate) {
      if (entrants[candidate][0x6] == 0x1 || candidate == i ||
          entrants[i][0x4] != entrants[candidate][0x4]) continue;
      if (entrants[i][0x2] == 0x2 && entrants[candidate][0x2] == 0x2) {
        if (entrants[candidate][0x6] != 0x1) {
          entrants[candidate][0x6] = 0x1;
          return candidate;
        }
      } else {
        if (entrants[i][0x1] == entrants[candidate][0x1] && entrants[i][0x0] == entrants[candidate][0x0]) {
          if (entrants[candidate][0x6] != 0x1) {
            entrants[candidate][0x6] = 0x1;
            return candidate;
          }
        }
      }
    }
    for (candidate = 0x0; candidate < 8; ++candidate) {
      if (outCount == 4 ||
          outCount == 5) { if (candidate != i && entrants[i][0x4] == 0x0) {
          if (entrants[candidate][0x2] == 0x2 && entrants[candidate][0x6] != 0x1) {
            entrants[candidate][0x6] = 0x1;
            return candidate;
          }
        }
      } else if (outCount == 6 && candidate != i && entrants[candidate][0x2] != 0x2 &&
          entrants[candidate][0x6] != 0x1) {
        entrants[candidate][0x6] = 0x1;
        return candidate;
      }
    }
    for (candidate = 0x0; candidate < 8; ++candidate) {
      if (outCount != 5 || candidate == i ||
          entrants[i][0x4] != entrants[candidate][0x4]) continue;
      if (entrants[i][0x2] != 0x2 && entrants[candidate][0x2] != 0x2 &&
          entrants[candidate][0x6] != 0x1) {
        entrants[candidate][0x6] = 0x1;
        return candidate;
      }
    }
    for (candidate = 0x0; candidate < 8; ++candidate) {
      if (entrants[candidate][0x6] == 0x0) {
        entrants[candidate][0x6] = 0x1;
        return candidate;
      }
    }
    return 0x0;
  }

  private final void computeExpNeeded() {
    int multiplier = 1;
    for (int i = 0; i < profile[0x0]; ++i) {
      multiplier <<= 1;
    }
    // 10 times 2 to the power of profile[0], for example 40 at level 2. The max keeps it from going
    // below 10 once the shift overflows.
    profile[0x5] = Math.max(10, 10 * multiplier);
  }

  /**
   * Reads two little-endian shorts and then their product in bytes into layoutBuffer, which must be at
   * least that long. An exception stops the read and is ignored, leaving what was already read in
   * place.
   */
  private final void loadPresetLayout(int mapIndex) {
    InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/map").append(mapIndex).toString());
    try {
      layoutColumns = readShortLE(inputstream);
      layoutRows = readShortLE(inputstream);
      int size = layoutColumns * layoutRows;
      inputstream.read(layoutBuffer, 0x0, size);
      inputstream.close();
    } catch(Exception exception) {
    }
  }

  private final void placeUpperUnits(byte side) {
    byte[][] pieces;
    if (side == 0x0) pieces = aiPieces;
    else pieces = rivalPieces;
    for (int i = 0x0; i < 30; ++i) {
      // 25 marks an empty slot
      if (layoutBuffer[29 - i] != 25) {
        // Column 6 records which layer owns the cell and column 4 the unit's index in that layer.
        cells[i][0x6] = side;
        cells[i][0x4] = layoutBuffer[29 - i];
        pieces[layoutBuffer[29 - i]][0x3] = (byte) i;
      }
    }
  }

  private final void placeLowerUnits() {
    for (int i = 0x0; i < 30; ++i) {
      if (layoutBuffer[i] == 25) continue;
      cells[30 + i][0x6] = 0x1;
      cells[30 + i][0x4] = layoutBuffer[i];
      // Column 3 of the unit links it back to its cell, here 30 to 59.
      playerPieces[layoutBuffer[i]][0x3] = (byte) (i + 30);
    }
  }

  private void drawFirstTroopsShaken(int x, int y) {
    // step alternates 1 and 3 with the parity of sceneTick, so the second copy is shifted by 2 or 6
    // pixels to shimmer.
    int step = (sceneTick - 30 & 0x1) == 0x0 ? 0x1 : 0x3;
    // Five 46 by 48 tiles at (0,0), (50,0), (25,30), (0,55) and (50,55) around the given corner.
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x, y, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x + 0x32, y, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x + 0x19, y + 0x1e, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x, y + 0x37, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x + 0x32, y + 0x37, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    x += step << 1;
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x, y, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x + 0x32, y, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], (x + 0x19), y + 0x1e, 0xb8, 0x0,
        0x2e, 0x30, 0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x, y + 0x37, 0xb8, 0x0, 0x2e, 0x30,
        0x0, 0x0);
    paintImg(sprites[0x19][0x2 + chosenCharacters[firstSide]], x + 0x32, y + 0x37, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
  }

    // ===================== draw the other side's sprite group, shaken =====================
    private void drawSecondTroopsShaken(int x, int y) {
        // Minus binds tighter than &. The step alternates 1 and 3 with the parity of sceneTick,
        // giving a 2 or 6 px jitter.
        int step = (sceneTick - 30 & 1) == 0 ? 1 : 3;
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x, y, 46, 0, 46, 48, 1, 1);
        // Each position is drawn twice, the second copy from source x 0 and shifted by the jitter.
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x + (step << 1), y, 0, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50, y, 138, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50 + (step << 1), y, 0, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 25, y + 30, 138, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 25 + (step << 1), y + 30, 0, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x, y + 55, 46, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x + (step << 1), y + 55, 0, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50, y + 55, 46, 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50 + (step << 1), y + 55, 0, 0, 46, 48, 1, 1);
    }

    // ===================== draw the current side's sprite group =====================
    private void drawFirstTroops(int x, int y, int frame) {
        paintImg(sprites[25][2 + chosenCharacters[firstSide]], x, y, 46 * frame, 0, 46, 48, 0, 0);
        paintImg(sprites[25][2 + chosenCharacters[firstSide]], x + 50, y, 46 * frame, 0, 46, 48, 0, 0);
        paintImg(sprites[25][2 + chosenCharacters[firstSide]], x + 25, y + 30, 46 * frame, 0, 46, 48, 0, 0);
        paintImg(sprites[25][2 + chosenCharacters[firstSide]], x, y + 55, 46 * frame, 0, 46, 48, 0, 0);
        paintImg(sprites[25][2 + chosenCharacters[firstSide]], x + 50, y + 55, 46 * frame, 0, 46, 48, 0, 0);
    }

    // ===================== draw the other side's sprite group, mirrored =====================
    private void drawSecondTroops(int x, int y, int frame) {
        // The mirrored group reads frames in reverse, so frame 0..4 selects image 4..0.
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x, y, 46 * (4 - frame), 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50, y, 46 * (4 - frame), 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 25, y + 30, 46 * (4 - frame), 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x, y + 55, 46 * (4 - frame), 0, 46, 48, 1, 1);
        paintImg(sprites[25][2 + chosenCharacters[secondSide]], x - 50, y + 55, 46 * (4 - frame), 0, 46, 48, 1, 1);
    }

    // ===================== center the panel on the 240x320 screen =====================
    private void centerPanel() {
        // Shift binds looser than minus, so this is (240 - width) / 2 rounded down. A 280-wide
        // panel gives slidePanelX -20, so it overhangs both screen edges by 20 px.
        slidePanelX = 240 - slidePanelWidth >> 1;
        // Same centering vertically. A 128 + cardTextHeight high panel with two 19 px text lines gives
        // (320 - 166) >> 1 = 77.
        panelTargetY = 320 - slidePanelHeight >> 1;
    }

    // ===================== init panel for an icon, starting above the screen =====================
    private final void initPanel(byte panel) {
        slidePanelWidth = 40 + resultIconSizes[panel][0];
        slidePanelHeight = 10 + resultIconSizes[panel][1];
        // The panel starts fully above the top edge, ready to slide down.
        panelY = -slidePanelHeight;
        centerPanel();
    }

    // ===================== draw panel with icon =====================
    private final void drawPanelIcon(byte icon) {
        drawWindow(slidePanelX, panelY, slidePanelWidth, slidePanelHeight);
        int drawX = slidePanelX + 20;
        int drawY = panelY + 5;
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

    // ===================== set up the battle card from the rank of the player piece =====================
    private final void selectCard(byte fromCell, byte toCell, int tauntGroup) {
        int showCard = 0;
        if (battleAnimMode == 0) {
            // Only values 0..3 of the 0..7 range show a card at setting 0. Any setting other
            // than 0 or 1 never shows one.
            if ((randomByte() & 7) < 4) {
                showCard = 1;
            } else {
                battleCard = -1;
            }
        }
        if (battleAnimMode == 1 || showCard != 0) {
            byte rank;
            if (this.currentSide != 0) {
                rank = playerPieces[cells[fromCell][4]][1];
            } else {
                rank = playerPieces[cells[toCell][4]][1];
            }
            // Types 3..11 map to 0..8 and type 2 maps to 9. Any other type leaves battleCard as
            // it was.
            switch (rank) {
                case 2: battleCard = 9; break;
                case 3: battleCard = 0; break;
                case 4: battleCard = 1; break;
                case 5: battleCard = 2; break;
                case 6: battleCard = 3; break;
                case 7: battleCard = 4; break;
                case 8: battleCard = 5; break;
                case 9: battleCard = 6; break;
                case 10: battleCard = 7; break;
                case 11: battleCard = 8; break;
                default: break;
            }
            // Java % keeps the sign of the dividend, so the spread is 0..2 only while randomByte()
            // is non-negative. tauntGroup 1 then gives 3..5.
            tauntLine = (byte) (tauntGroup * 3 + randomByte() % 3);
            loadImageSet(battleCard + 13);
            loadImageFrame(25, 0);
            loadImageFrame(25, chosenCharacters[secondSide] + 2);
            // 0..8 show a taunt panel with text. 9 has its own pieces panel and no text.
            if (battleCard >= 0 && battleCard < 9) {
                loadImageFrame(25, chosenCharacters[firstSide] + 2);
                slideOffset = 101;
                this.slideStep = 10;
                this.panelFrame = 0;
                // The index is battleCard * 12 + tauntLine, e.g. 2 and 5 give 29.
                // tauntLine must stay below 12, which holds for tauntGroup up to 3.
                String taunt = this.enemyTaunts[(this.battleCard << 2) * 3 + this.tauntLine];
                this.cardTextWidth = 220;
                // Number of 220 px lines, assuming every character is glyphWidth wide. This
                // division rounds down.
                this.cardVisibleLines = this.glyphWidth * taunt.length() / this.cardTextWidth;
                // Rounds up when the floor count of lines holds fewer characters than the text.
                // Example: glyphWidth 12 and 40 chars give 480/220 = 2; 2 lines hold 36 < 40, so 3.
                if (this.cardVisibleLines * this.cardTextWidth / this.glyphWidth < taunt.length()) {
                    this.cardVisibleLines++;
                }
                // Keeps the full line count before the cap of 3 visible lines below.
                this.cardLineCount = this.cardVisibleLines;
                if (this.cardVisibleLines > 3) {
                    this.cardVisibleLines = 3;
                }
                // Text block height, with 3 px spacing per line.
                this.cardTextHeight = this.cardVisibleLines * (this.fontHeight + 3);
                this.slidePanelWidth = 280;
                this.slidePanelHeight = 128 + this.cardTextHeight;
                this.panelY = -this.slidePanelHeight;
                // The character starts off the left edge, its own width entry plus 20 px out.
                this.portraitX = -(this.portraitWidths[this.battleCard] + 20);
                this.portraitEndX = 10;
                this.centerPanel();
                return;
            }
            if (battleCard == 9) {
                loadImageFrame(25, 1);
                loadImageFrame(25, chosenCharacters[firstSide] + 10);
                tauntLine = 0;
                effectPoints[0][0] = -55;
                this.effectPoints[0][1] = -35;
                this.effectPoints[1][0] = -123;
                this.effectPoints[1][1] = -28;
                this.effectPoints[2][0] = -97;
                this.effectPoints[2][1] = -91;
                this.slideOffset = 101;
                this.slideStep = 10;
                this.slidePanelWidth = 280;
                this.slidePanelHeight = 128;
                this.panelY = -this.slidePanelHeight;
                this.centerPanel();
            }
        }
    }

    private final void resetPanelAnimation() {
        // -1 means no card is selected.
        battleCard = -1;
        tauntLine = 1;
        portraitX = 0;
        portraitEndX = 0;
        panelY = 0;
        // These are the start values updateBounce needs for each slide-in.
        fallStep = 30;
        bounceSpeed = 10;
        bounceDir = 1;
        bounceCount = 0;
        scrollLine = 0;
    }

    // ===================== swap sides (currentSide <-> previousSide) =====================
    private final void swapSides() {
        // hasNoMovablePieces and selectCard read currentSide, so this switches which board they use.
        byte tmp = currentSide;
        currentSide = previousSide;
        previousSide = tmp;
    }

    // ===================== reveal all sides =====================
    private void revealAllSides() {
        for (int i = 0; i < sideRevealed.length; i++) {
            sideRevealed[i] = true;
        }
    }

    // ===================== restore default sideRevealed =====================
    private void resetRevealedSides() {
        sideRevealed[0] = false;
        sideRevealed[1] = true;
        sideRevealed[2] = false;
    }

    // ===================== check pieces 24..4 of the current side's table =====================
    private boolean hasNoMovablePieces() {
        byte[][] rows = null;
        // currentSide must be 0, 1 or 2, otherwise rows stays null.
        if (currentSide == 1) {
            rows = playerPieces;
        } else if (currentSide == 2) {
            rows = rivalPieces;
        } else if (currentSide == 0) {
            rows = aiPieces;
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
                boardCursor++;
                if (boardCursor > 59) {
                    boardCursor = 59;
                }
                break;
            case -3:
            case 52:
                boardCursor--;
                if (boardCursor < 0) {
                    boardCursor = 0;
                    return;
                }
                break;
            case -2:
            case 56:
                boardCursor += 5;
                // A vertical move off the grid is undone, so the cursor stays in place.
                if (boardCursor >= 60) {
                    boardCursor -= 5;
                    return;
                }
                break;
            case -1:
            case 50:
                boardCursor -= 5;
                if (boardCursor < 0) {
                    boardCursor += 5;
                    return;
                }
                break;
            default:
                return;
        }
    }

    // ===================== paint game scene (cells, cursor, tokens, panels) =====================
    private final void paintScene() {
        drawChessboard();
        drawCellSprites(firstSide);
        drawCellSprites(secondSide);
        short cx = this.cells[this.boardCursor][0];
        short cy = this.cells[this.boardCursor][1];
        // Two of every four frames draw whole brackets. The rest draw split halves spread 1 px
        // apart.
        if ((this.frameCounter & 3L) < 2L) {
            this.paintImg(this.sprites[6][9], cx - 14, cy, 0, 0, 10, 26, 0, 12);
            this.paintImg(this.sprites[6][9], cx + 14, cy, 0, 0, 10, 26, 1, 12);
        } else {
            this.paintImg(this.sprites[6][9], cx - 15, cy - 1, 0, 0, 10, 13, 0, 6);
            this.paintImg(this.sprites[6][9], cx - 15, cy + 1, 0, 13, 10, 13, 0, 20);
            this.paintImg(this.sprites[6][9], cx + 15, cy - 1, 0, 0, 10, 13, 1, 6);
            this.paintImg(this.sprites[6][9], cx + 15, cy + 1, 0, 13, 10, 13, 1, 20);
        }
        for (int i = 0; i < this.pathStepCount; i++) {
            // A history entry with direction -1 is skipped. pathStepCount must stay within the 50 history
            // slots.
            if (this.pathSteps[i][1] != -1) {
                byte cell = this.pathSteps[i][0];
                byte direction = this.pathSteps[i][1];
                short tx = this.cells[cell][0];
                short ty = this.cells[cell][1];
                switch (direction) {
                    case 0:
                        this.paintImg(this.sprites[6][13], tx, ty, 0, 0, 11, 16, 2, 12);
                        break;
                    case 1:
                        this.graphics.drawImage(this.sprites[6][13], tx, ty, 3);
                        break;
                    case 2:
                        this.paintImg(this.sprites[6][10], tx, ty, 0, 0, 16, 11, 1, 12);
                        break;
                    case 3:
                        this.graphics.drawImage(this.sprites[6][10], tx, ty, 3);
                        break;
                    case 4:
                        this.paintImg(this.sprites[6][12], tx, ty, 0, 0, 13, 13, 2, 12);
                        break;
                    case 5:
                        this.paintImg(this.sprites[6][11], tx, ty, 0, 0, 13, 13, 2, 12);
                        break;
                    case 6:
                        this.graphics.drawImage(this.sprites[6][12], tx, ty, 3);
                        break;
                    case 7:
                        this.graphics.drawImage(this.sprites[6][11], tx, ty, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        paintBGBottom(2);
        if (clashShowing) {
            short tx = this.cells[this.clashCell][0];
            short ty = this.cells[this.clashCell][1];
            // delayTicks picks a 44 px wide frame.
            this.paintImg(this.sprites[6][14], tx, ty, this.delayTicks * 44, 0, 44, 44, 0, 12);
        }
        switch (playPhase) {
            case 0:
                return;
            case 1:
                switch (turnState) {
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
                        int step = (this.sceneTick - 30 & 1) == 0 ? 1 : 3;
                        this.drawWindow(this.slidePanelX, this.panelY, this.slidePanelWidth, this.slidePanelHeight);
                        this.graphics.drawImage(this.sprites[25][0], 0, this.panelY + 10, 16 | 4);
                        // With slideOffset at its starting 101, shiftX is -96 and the mirrored group
                        // sits at x 336. Both start off the 240 px screen.
                        int shiftX = 5 - this.slideOffset;
                        int groupY = this.panelTargetY + 10 + 3;
                        int frame;
                        // Below tick 15 the frame toggles 0/1 every two frames. Up to 35 it
                        // alternates 0/2 every frame, then it holds 0.
                        if (this.sceneTick < 15) {
                            frame = (int) (this.frameCounter >> 1 & 1L);
                        } else if (this.sceneTick < 36) {
                            frame = (this.frameCounter & 1L) == 0L ? 0 : 2;
                        } else {
                            frame = 0;
                        }
                        if (this.battleCard == 9) {
                            // The pieces animation only runs once the panel has come to rest at
                            // panelTargetY.
                            if (this.panelY == this.panelTargetY) {
                                if (this.sceneTick < 15) {
                                    this.drawSecondTroops(235 + this.slideOffset, this.panelTargetY + 10 + 3, frame);
                                } else if (this.sceneTick < 25) {
                                    this.drawSecondTroopsShaken(235 + this.slideOffset - step, this.panelTargetY + 10 + 3);
                                }
                                if (this.sceneTick < 12) {
                                    for (int i7 = 0; i7 < 3; i7++) {
                                        this.paintImg(this.sprites[25][10], this.effectPoints[i7][0], this.effectPoints[i7][1],
                                            (int) (this.frameCounter & 1L) * 53, 0, 53, 34, 0, 0);
                                    }
                                }
                                if (this.sceneTick >= 11) {
                                    for (int i7 = 0; i7 < 3; i7++) {
                                        // The source strip advances 31 px per tick.
                                        this.paintImg(this.sprites[25][1], this.effectPoints[i7][0] + 53, this.effectPoints[i7][1] + 34,
                                            (this.sceneTick - 12) * 31, 0, 31, 33, 0, 3);
                                    }
                                    return;
                                }
                            }
                        } else if (this.sceneTick > 0) {
                            if (this.sceneTick < 30) {
                                this.drawFirstTroops(shiftX, groupY, frame);
                                this.drawSecondTroops(235 + this.slideOffset, this.panelTargetY + 10 + 3, frame);
                            } else if (this.clashResult == 3) {
                                this.drawFirstTroops(shiftX, groupY, frame);
                                if (this.sceneTick < 36) {
                                    this.drawSecondTroopsShaken(235 + this.slideOffset - step, this.panelTargetY + 10 + 3);
                                }
                            } else if (this.clashResult == 1) {
                                if (this.sceneTick < 36) {
                                    this.drawFirstTroopsShaken(shiftX, groupY);
                                }
                                this.drawSecondTroops(235 + this.slideOffset, this.panelTargetY + 10 + 3, frame);
                            } else if (this.sceneTick < 36) {
                                this.drawFirstTroopsShaken(shiftX, groupY);
                                this.drawSecondTroopsShaken(235 + this.slideOffset - step, this.panelTargetY + 10 + 3);
                            }
                            if (this.sceneTick > 36) {
                                this.drawPixelRows(this.bgPixels, 0, this.panelY + 10, 240, 108);
                                int px = this.portraitX + 20 + 2;
                                int py = this.panelTargetY + 108 + 10 - 1;
                                this.graphics.drawImage(this.sprites[this.battleCard + 13][0], px, py, 32 | 4);
                                // tauntLine 0..2 (tauntGroup 0) shows frame 1 of the set.
                                // Anything higher shows frame 2.
                                if (this.tauntLine < 3) {
                                    // The x offset comes from overlayOffsetX and the y offset from overlayOffsetY.
                                    this.graphics.drawImage(this.sprites[this.battleCard + 13][1], px + this.overlayOffsetX[this.battleCard],
                                        py - this.overlayOffsetY[this.battleCard], 32 | 4);
                                } else {
                                    this.graphics.drawImage(this.sprites[this.battleCard + 13][2], px + this.overlayOffsetX[this.battleCard],
                                        py - this.overlayOffsetY[this.battleCard], 32 | 4);
                                }
                                if (this.sceneTick > 40) {
                                    this.graphics.setColor(6355192);
                                    int clipY = this.panelY + 15 + 108;
                                    // Reveals the text left to right. panelFrame 0..10 gives 0..220
                                    // px, e.g. 5 gives 110.
                                    this.graphics.setClip(10, clipY, this.cardTextWidth * this.panelFrame / 10, this.cardTextHeight);
                                    this.drawWrappedText(this.enemyTaunts[(this.battleCard << 2) * 3 + this.tauntLine], this.scrollLine, 10, clipY, this.cardTextWidth, this.cardTextHeight);
                                    // Restores the full screen clip so later drawing is not cut to
                                    // the text box.
                                    this.graphics.setClip(0, 0, 240, 320);
                                }
                            }
                        }
                        return;
                    }
                    case 7: {
                        // (320 - fontHeight - 36) >> 1 centers the message window. fontHeight 16
                        // gives 134.
                        int textY = 320 - this.fontHeight - 19 - 17 >> 1;
                        this.drawWindow(60, textY, 120, 38 + this.fontHeight);
                        this.graphics.drawString(new StringBuffer().append(this.gameMessages[5]).append(this.currentSide).append(this.gameMessages[6]).toString(), 120, textY + 19, 17);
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
        // This is the falling phase. After resetPanelAnimation the step grows by 50 per tick (30, 80, 130
        // ...). bounceSpeed still being 10 marks that the panel has not landed yet.
        panelY += fallStep;
        fallStep += 50;
        // The first overshoot snaps the panel 10 px above rest and moves bounceSpeed off 10, which
        // starts the bounce. Because fallStep keeps growing, every later tick overshoots and snaps
        // here too.
        if (panelY >= panelTargetY + bounceSpeed) {
            panelY = panelTargetY - bounceSpeed;
            bounceSpeed--;
        }
        // Worked run from the first landing: tick ends at panelTargetY-1, panelTargetY-17, panelTargetY-1, then panelTargetY.
        // After bounceSpeed reaches 0 it only decreases, so every later tick ends exactly at panelTargetY.
        if (bounceSpeed != 10) {
            panelY += bounceSpeed * bounceDir;
            bounceSpeed -= bounceCount;
            bounceCount++;
            bounceDir = -bounceDir;
            if (bounceSpeed <= 0) {
                panelY = panelTargetY;
            }
        }
    }

    // ===================== count down moves; at zero, draw result 5 =====================
    private final void countDownMoves() {
        movesLeft--;
        // Unless movesLeft is reset, event 5 fires again on every later tick.
        if (movesLeft <= 0) {
            endRound((byte) 5);
        }
    }

    /**
     * This alternates between saving historyDepth and restoring it, and savedHistoryDepth 0 means nothing is
     * saved. A historyDepth of 0 therefore cannot be saved, and the next call saves again. Restoring
     * does not clear savedHistoryDepth, so once a nonzero value is saved, every later call restores.
     */
    private void enterBoardScreen() {
        if (this.savedHistoryDepth == 0) {
            this.savedHistoryDepth = this.historyDepth;
            pushState((byte) 2);
            return;
        }
        this.gameState = 2;
        this.historyDepth = this.savedHistoryDepth;
    }

    /**
     * Rank 0 and rank 1 pieces never move. A cell holding an own piece is never a target, and an
     * occupied kind 2 cell cannot be attacked. True is returned only after the steps are queued.
     */
    private final boolean tryMove(byte from, byte to) {
        byte[][] pieces = null;
        if (this.currentSide == 1) {
            pieces = this.playerPieces;
        } else if (this.currentSide == 2) {
            pieces = this.rivalPieces;
        } else if (this.currentSide == 0) {
            pieces = this.aiPieces;
        }
        short piece = this.cells[from][4];
        if (pieces[piece][1] == 1 || pieces[piece][1] == 0) {
            return false;
        }
        if (this.cells[to][4] != -1 && this.cells[to][6] == this.currentSide) {
            return false;
        }
        if (this.cells[to][4] != -1 && this.cells[to][2] == 2) {
            return false;
        }
        if (this.cells[from][4] == 24 && this.cells[to][4] == 0) {
            return false;
        }
        // Corner and top or bottom row cells get their own neighbour sets, so from - 1 and from ±
        // 5 stay inside 0 to 59. These branches return early, so a piece in row 0 or row 11 only
        // ever gets single orthogonal steps, whatever its cell kind.
        if (from == 0) {
            if (from + 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from <= 3) {
            if (from + 1 == to || from + 5 == to || from - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 4) {
            if (from - 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 55) {
            if (from + 1 == to || from - 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from >= 55 && from <= 58) {
            if (from + 1 == to || from - 5 == to || from - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 59) {
            if (from - 1 == to || from - 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[from][2] == 0) {
            if (from - 1 == to || from - 5 == to || from + 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // Kind 2 cells add the diagonals. From 12 these are 6 (-6), 8 (-4), 16 (+4) and 18 (+6).
        if (this.cells[from][2] == 2) {
            if (from - 1 == to || from - 5 == to || from + 1 == to || from + 5 == to || from - 1 - 5 == to || from - 5 + 1 == to || from + 1 + 5 == to || from + 5 - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // same neighbourhood checks, seen from the target cell
        if (to == 0) {
            if (to + 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to <= 3) {
            if (to + 1 == from || to + 5 == from || to - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 4) {
            if (to - 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 55) {
            if (to + 1 == from || to - 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to >= 55 && to <= 58) {
            if (to + 1 == from || to - 5 == from || to - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 59) {
            if (to - 1 == from || to - 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[to][2] == 0) {
            if (to - 1 == from || to - 5 == from || to + 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[to][2] == 2) {
            if (to - 1 == from || to - 5 == from || to + 1 == from || to + 5 == from || to - 1 - 5 == from || to - 5 + 1 == from || to + 1 + 5 == from || to + 5 - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // When both ends are kind 1, rank 3 may follow any path findPath returns. Other ranks move
        // only in straight lines.
        if (this.cells[from][2] == 1 && this.cells[to][2] == 1) {
            if (pieces[piece][1] == 3) {
                if (findPath(from, to, (short) 5, (short) 5)) {
                    short target = to;
                    short start = from;
                    clearMoveQueue();
                    // moveCoords[0][0] counts the points stored from index 1. The first point is
                    // the last node in closedList.
                    short last = (short) (this.closedCount - 1);
                    this.moveCoords[0][0] = 0;
                    this.moveCoords[0][1] = 0;
                    this.moveCoords[0][0] = (short) (this.moveCoords[0][0] + 1);
                    this.moveCoords[this.moveCoords[0][0]][0] = this.closedList[last][0];
                    this.moveCoords[this.moveCoords[0][0]][1] = this.closedList[last][1];
                    short node = this.closedList[last][5];
                    byte prevCell = (byte) start;
                    int steps = 0;
                    // walk the found path back through its parent links and turn each point into a cell move
                    for (; this.closedCount > 0 && node >= 0; node = this.nodes[node][5]) {
                        // When moveCoords is full, the newest point overwrites the last slot
                        // instead of extending the list.
                        if (this.moveCoords[0][0] >= this.moveCoords.length - 1) {
                            this.moveCoords[this.moveCoords[0][0]][0] = this.nodes[node][0];
                            this.moveCoords[this.moveCoords[0][0]][1] = this.nodes[node][1];
                        } else {
                            this.moveCoords[0][0] = (short) (this.moveCoords[0][0] + 1);
                            this.moveCoords[this.moveCoords[0][0]][0] = this.nodes[node][0];
                            this.moveCoords[this.moveCoords[0][0]][1] = this.nodes[node][1];
                        }
                        short x = this.moveCoords[this.moveCoords[0][0]][0];
                        short y = this.moveCoords[this.moveCoords[0][0]][1];
                        for (byte cell = 0; cell < 60; cell++) {
                            // A point belongs to the first cell whose 28 by 18 rect contains it.
                            // Points inside no cell add no move.
                            if (isWithinRect(x, y, this.cells[cell][0], this.cells[cell][1], (short) 28, (short) 18)) {
                                byte previous = prevCell;
                                prevCell = cell;
                                // The first matched cell is joined to target with connectCells.
                                // Each later one queues a move from itself to the cell matched
                                // just before it, so steps are queued from the target end back
                                // toward the start.
                                if (steps == 0) {
                                    connectCells(cell, target);
                                } else {
                                    addMove(prevCell, previous, (byte) -1);
                                }
                                steps++;
                                break;
                            }
                        }
                    }
                    // If no path point fell inside a cell, start is joined to target directly.
                    if (steps == 0) {
                        connectCells(start, target);
                    }
                    return true;
                }
                return false;
            }
            int rowFrom = from / 5;
            int rowTo = to / 5;
            int colFrom = from % 5;
            int colTo = to % 5;
            boolean moved = false;
            if (colFrom == colTo) {
                // A straight column run is refused when either end is one of these cells. Cells
                // between the ends are not checked against this list.
                if (from == 26 || from == 28 || from == 31 || from == 33 || from == 6 || from == 7 || from == 8 || from == 51 || from == 52 || from == 53 || to == 26 || to == 28 || to == 31 || to == 33 || to == 6 || to == 7 || to == 8 || to == 51 || to == 52 || to == 53) {
                    return false;
                }
                clearMoveQueue();
                int step;
                int cell;
                if (rowFrom < rowTo) {
                    // Each intermediate cell is queued before it is tested, and any occupied one
                    // empties the whole queue. From 10 to 25 this tests 15 and 20, then queues 25
                    // untested, since an occupied target was already limited to an enemy piece
                    // above. The direction codes are 1 down, 0 up, 3 right, 2 left.
                    for (step = 1; step < rowTo - rowFrom; step++) {
                        cell = from + 5 * step;
                        addMove((byte) (cell - 5), (byte) cell, (byte) 1);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from + 5 * step;
                    addMove((byte) (cell - 5), (byte) cell, (byte) 1);
                } else {
                    for (step = 1; step < rowFrom - rowTo; step++) {
                        cell = from - 5 * step;
                        addMove((byte) (cell + 5), (byte) cell, (byte) 0);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from - 5 * step;
                    addMove((byte) (cell + 5), (byte) cell, (byte) 0);
                }
                moved = true;
            } else if (rowFrom == rowTo && (rowFrom == 1 || rowFrom == 5 || rowFrom == 6 || rowFrom == 10)) {
                clearMoveQueue();
                int step;
                int cell;
                if (colFrom < colTo) {
                    for (step = 1; step < colTo - colFrom; step++) {
                        cell = from + step;
                        addMove((byte) (cell - 1), (byte) cell, (byte) 3);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from + step;
                    addMove((byte) (cell - 1), (byte) cell, (byte) 3);
                } else {
                    for (step = 1; step < colFrom - colTo; step++) {
                        cell = from - step;
                        addMove((byte) (cell + 1), (byte) cell, (byte) 2);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from - step;
                    addMove((byte) (cell + 1), (byte) cell, (byte) 2);
                }
                moved = true;
            }
            return moved;
        }
        return false;
    }

    /**
     * Returns 0 for a move onto an empty cell, 1 when both pieces go, 2 when the attacker is
     * removed and 5 when it wins. When the defender has rank 0, it returns 3, 4, 6 or 7 by the
     * pair of sides; other pairs give 8 in the win branch and 1 in the trade branch.
     */
    private final int resolveMove(byte from, byte to) {
        // The snapshot is taken before any change so undoMove can revert this call. The second
        // copy is refreshed only when currentSide is 1.
        clearBackup();
        byte[][] attackerBackup = null;
        byte[][] defenderBackup = null;
        if (this.currentSide == 1) {
            attackerBackup = this.playerPieces;
        } else if (this.currentSide == 2) {
            attackerBackup = this.rivalPieces;
        } else if (this.currentSide == 0) {
            attackerBackup = this.aiPieces;
        }
        if (this.previousSide == 1) {
            defenderBackup = this.playerPieces;
        } else if (this.previousSide == 2) {
            defenderBackup = this.rivalPieces;
        } else if (this.previousSide == 0) {
            defenderBackup = this.aiPieces;
        }
        int idx;
        for (idx = 0; idx < 7; idx++) {
            this.savedFromCell[idx] = this.cells[from][idx];
            this.savedToCell[idx] = this.cells[to][idx];
            if (this.currentSide == 1) {
                this.playerSavedFromCell[idx] = this.cells[from][idx];
                this.playerSavedToCell[idx] = this.cells[to][idx];
            }
        }
        for (idx = 0; idx < 7; idx++) {
            this.savedMover[idx] = attackerBackup[this.cells[from][4]][idx];
            if (this.currentSide == 1) {
                this.playerSavedMover[idx] = attackerBackup[this.cells[from][4]][idx];
            }
            // With an empty target, savedTarget keeps the -1 marker from clearBackup.
            if (this.cells[to][4] != -1) {
                this.savedTarget[idx] = defenderBackup[this.cells[to][4]][idx];
                if (this.currentSide == 1) {
                    this.playerSavedTarget[idx] = defenderBackup[this.cells[to][4]][idx];
                }
            }
        }
        byte[][] attackers = null;
        byte[][] defenders = null;
        if (this.currentSide == 1) {
            attackers = this.playerPieces;
        } else if (this.currentSide == 2) {
            attackers = this.rivalPieces;
        } else if (this.currentSide == 0) {
            attackers = this.aiPieces;
        }
        if (this.previousSide == 1) {
            defenders = this.playerPieces;
        } else if (this.previousSide == 2) {
            defenders = this.rivalPieces;
        } else if (this.previousSide == 0) {
            defenders = this.aiPieces;
        }
        short piece = this.cells[from][4];
        if (this.cells[to][4] == -1) {
            attackers[piece][3] = to;
            this.cells[to][4] = piece;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            this.cells[to][6] = this.currentSide;
            playMusic(14, 1);
            return 0;
        }
        short enemy = this.cells[to][4];
        // Rank 2 on either side, or equal ranks, removes both pieces.
        if (attackers[piece][1] == 2 || defenders[enemy][1] == 2 || attackers[piece][1] == defenders[enemy][1]) {
            // both pieces are removed
            this.clashResult = 2;
            if (attackers[piece][1] == 11) {
                attackers[0][5] = 1;
                playMusic(8, 1);
            } else {
                playMusic(9, 1);
            }
            if (defenders[enemy][1] == 11) {
                defenders[0][5] = 1;
                playMusic(8, 1);
            } else {
                playMusic(9, 1);
            }
            // For a pair of sides not listed here, control falls through and the trade returns 1.
            if (defenders[enemy][1] == 0) {
                showClash(to);
                attackers[piece][3] = -1;
                attackers[piece][2] = 1;
                this.cells[from][4] = -1;
                this.cells[from][6] = -1;
                defenders[enemy][3] = -1;
                defenders[enemy][2] = 1;
                this.cells[to][4] = -1;
                this.cells[to][6] = -1;
                if (this.currentSide == 1 && this.previousSide == 0) {
                    if (attackers[piece][1] == 3 && this.achievements[2] == 0) {
                        awardMedal(2);
                    }
                    return 3;
                }
                // This pair also resets currentSide to 1 and previousSide to 0 before returning.
                if (this.previousSide == 1 && this.currentSide == 0) {
                    this.currentSide = 1;
                    this.previousSide = 0;
                    return 4;
                }
                if (this.currentSide == 1 && this.previousSide == 2) {
                    return 6;
                }
                if (this.currentSide == 2 && this.previousSide == 1) {
                    return 7;
                }
            }
            if ((this.currentSide == 1 && attackers[piece][1] == 11 && defenders[enemy][1] == 2) || (this.currentSide == 0 && attackers[piece][1] == 2 && defenders[enemy][1] == 11)) {
                selectCard(from, to, 1);
            } else if ((this.currentSide == 1 && attackers[piece][1] == 11 && defenders[enemy][1] == 11) || (this.currentSide == 0 && attackers[piece][1] == 11 && defenders[enemy][1] == 11)) {
                selectCard(from, to, 2);
            } else {
                selectCard(from, to, 3);
            }
            boolean sniperMedalEarned = false;
            // commandersBombed counts trades between a rank 2 piece and a rank 11 or 10 piece with
            // aiPieces involved. The second such trade raises event 9.
            if ((this.currentSide == 1 && this.previousSide == 0 && attackers[piece][1] == 2 && (defenders[enemy][1] == 11 || defenders[enemy][1] == 10)) || (this.currentSide == 0 && (attackers[piece][1] == 11 || attackers[piece][1] == 10) && defenders[enemy][1] == 2)) {
                this.commandersBombed = (byte) (this.commandersBombed + 1);
                if (this.achievements[9] == 0 && this.commandersBombed == 2) {
                    sniperMedalEarned = true;
                }
            }
            attackers[piece][3] = -1;
            attackers[piece][2] = 1;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            defenders[enemy][3] = -1;
            defenders[enemy][2] = 1;
            this.cells[to][4] = -1;
            this.cells[to][6] = -1;
            if (sniperMedalEarned) {
                awardMedal(9);
            }
            showClash(to);
            return 1;
        }
        // Higher or equal rank wins, except that a rank 1 defender is beaten only by rank 3. Equal
        // ranks never reach here.
        if (attackers[piece][1] >= defenders[enemy][1] && (attackers[piece][1] == 3 || defenders[enemy][1] != 1)) {
            // the attacker wins
            if (defenders[enemy][1] == 0 && attackers[piece][1] != 11) {
                attackers[piece][3] = to;
                this.cells[to][4] = piece;
                this.cells[from][4] = -1;
                this.cells[from][6] = -1;
                this.cells[to][6] = this.currentSide;
                defenders[enemy][3] = -1;
                defenders[enemy][2] = 1;
                showClash(to);
                playMusic(7, 1);
                if (this.currentSide == 1 && this.previousSide == 0) {
                    if (attackers[piece][1] == 3 && this.achievements[2] == 0) {
                        awardMedal(2);
                    }
                    return 3;
                }
                if (this.previousSide == 1 && this.currentSide == 0) {
                    this.currentSide = 1;
                    this.previousSide = 0;
                    return 4;
                }
                if (this.currentSide == 1 && this.previousSide == 2) {
                    return 6;
                }
                if (this.currentSide == 2 && this.previousSide == 1) {
                    return 7;
                }
                return 8;
            }
            if (this.currentSide == 1) {
                this.clashResult = 3;
                selectCard(from, to, 0);
            } else {
                this.clashResult = 1;
                selectCard(from, to, 1);
            }
            playMusic(5, 1);
            boolean goldMedalEarned = false;
            boolean silverMedalEarned = false;
            boolean bronzeMedalEarned = false;
            boolean mineClearMedalEarned = false;
            // Event counters count only battles involving the aiPieces side, from the other
            // side's view. Here its winner beat a aiPieces piece; in the loss branch a
            // aiPieces attacker lost. Rank 11 beating 10 or 9 counts toward commanderCaptures in both
            // directions. Each counter earns its medal at the count its == test names.
            // The == test together with a 0 credit makes each event fire once.
            if (this.previousSide == 0) {
                attackers[piece][6] = defenders[enemy][1];
                if (attackers[piece][1] == 11 && (defenders[enemy][1] == 10 || defenders[enemy][1] == 9)) {
                    this.commanderCaptures++;
                    if (this.achievements[3] == 0 && this.commanderCaptures == 3) {
                        goldMedalEarned = true;
                    }
                }
                if (attackers[piece][1] == 10 && defenders[enemy][1] == 9) {
                    this.corpsCommanderCaptures = (byte) (this.corpsCommanderCaptures + 1);
                    if (this.achievements[4] == 0 && this.corpsCommanderCaptures == 2) {
                        silverMedalEarned = true;
                    }
                }
                if (attackers[piece][1] == 9 && defenders[enemy][1] == 8) {
                    this.divisionCommanderCaptures++;
                    if (this.achievements[5] == 0 && this.divisionCommanderCaptures == 2) {
                        bronzeMedalEarned = true;
                    }
                }
                if (attackers[piece][1] == 3 && defenders[enemy][1] == 1) {
                    this.minesCleared++;
                    if (this.achievements[8] == 0 && this.minesCleared == 3) {
                        mineClearMedalEarned = true;
                    }
                }
            }
            // Credits are raised only after the cells and piece tables reflect the battle, so
            // awardMedal's saveMedals and state 27 run after the board change.
            attackers[piece][3] = to;
            this.cells[to][4] = piece;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            this.cells[to][6] = this.currentSide;
            defenders[enemy][3] = -1;
            defenders[enemy][2] = 1;
            if (goldMedalEarned) {
                awardMedal(3);
            }
            if (silverMedalEarned) {
                awardMedal(4);
            }
            if (bronzeMedalEarned) {
                awardMedal(5);
            }
            if (mineClearMedalEarned) {
                awardMedal(8);
            }
            showClash(to);
            return 5;
        }
        // the attacker loses
        if (attackers[piece][1] == 11) {
            attackers[0][5] = 1;
        }
        if (this.currentSide == 1) {
            this.clashResult = 1;
            if (attackers[piece][1] == 11 &&
                    defenders[enemy][1] == 1) {
                selectCard(from, to, 3);
            } else {
                selectCard(from, to, 2);
            }
        } else {
            this.clashResult = 3;
            selectCard(from, to, 0);
        }
        playMusic(6, 1);
        boolean goldMedalEarned = false;
        boolean silverMedalEarned = false;
        boolean bronzeMedalEarned = false;
        boolean ambushMedalEarned = false;
        if (this.currentSide == 0) {
            defenders[enemy][6] = attackers[piece][1];
            if (attackers[piece][1] == 10 || attackers[piece][1] == 9) {
                if (defenders[enemy][1] == 11) {
                    this.commanderCaptures++;
                    if (this.achievements[3] == 0 && this.commanderCaptures == 3) {
                        goldMedalEarned = true;
                    }
                }
                if (attackers[piece][1] == 9 &&
                        defenders[enemy][1] == 10) {
                    this.corpsCommanderCaptures++;
                    if (this.achievements[4] == 0 && this.corpsCommanderCaptures == 2) {
                        silverMedalEarned = true;
                    }
                }
            }
            if (attackers[piece][1] == 8 && defenders[enemy][1] == 9) {
                this.divisionCommanderCaptures++;
                if (this.achievements[5] == 0 && this.divisionCommanderCaptures == 2) {
                    bronzeMedalEarned = true;
                }
            }
            // Rank 11 and rank 10 attackers lose to rank 1, following the rule above.
            if ((attackers[piece][1] == 11 || attackers[piece][1] == 10) && defenders[enemy][1] == 1) {
                this.commandersMined++;
                if (this.achievements[10] == 0 && this.commandersMined == 2) {
                    ambushMedalEarned = true;
                }
            }
        }
        // Only the attacker is removed; the defender keeps its cell.
        attackers[piece][3] = -1;
        attackers[piece][2] = 1;
        this.cells[from][4] = -1;
        this.cells[from][6] = -1;
        if (goldMedalEarned) {
            awardMedal(3);
        }
        if (silverMedalEarned) {
            awardMedal(4);
        }
        if (bronzeMedalEarned) {
            awardMedal(5);
        }
        if (ambushMedalEarned) {
            awardMedal(10);
        }
        showClash(to);
        return 2;
    }

    // marks the move snapshot as empty
    private final void clearBackup() {
        // Element 3 of a saved cell and element 0 of a saved piece hold indices, so -1 there marks
        // that part empty.
        this.savedFromCell[3] = -1;
        this.savedToCell[3] = -1;
        this.savedMover[0] = -1;
        this.savedTarget[0] = -1;
        if (this.currentSide == 1) {
            this.playerSavedMover[0] = -1;
            this.playerSavedTarget[0] = -1;
            this.playerSavedFromCell[3] = -1;
            this.playerSavedToCell[3] = -1;
        }
    }

    // restores the board from the move snapshot
    private final void undoMove() {
        // Two snapshots are undone. The primary one holds the most recent move. The second one
        // (playerSavedFromCell, playerSavedToCell, playerSavedMover, playerSavedTarget) is written only while currentSide is 1.
        // After a side 1 move and a reply, one call reverts the reply first and then the side 1
        // move. This order matters because both moves can touch the same cells and pieces.
        clearMoveQueue();
        byte[][] movedPieces = null;
        byte[][] hitPieces = null;
        // Element 4 of a saved piece row picks its table: 1 for playerPieces, 0 for aiPieces, the
        // same codes currentSide uses.
        if (this.savedMover[4] == 1) {
            movedPieces = this.playerPieces;
        } else if (this.savedMover[4] == 0) {
            movedPieces = this.aiPieces;
        }
        // savedTarget[0] stays -1 when the move went to an empty cell, and then there is no hit
        // piece to restore.
        if (this.savedTarget[0] != -1) {
            if (this.savedTarget[4] == 1) {
                hitPieces = this.playerPieces;
            } else if (this.savedTarget[4] == 0) {
                hitPieces = this.aiPieces;
            }
        }
        int idx;
        for (idx = 0; idx < 7; idx++) {
            // Each saved row goes back to the cell named by its own element 3, so cells[c][3] must
            // hold c. Likewise, element 0 of a piece row must hold that piece's index.
            this.cells[this.savedFromCell[3]][idx] = this.savedFromCell[idx];
            this.cells[this.savedToCell[3]][idx] = this.savedToCell[idx];
        }
        for (idx = 0; idx < 7; idx++) {
            movedPieces[this.savedMover[0]][idx] = this.savedMover[idx];
            // Restoring a rank 11 piece clears the marker on entry 0 that resolveMove sets when a
            // rank 11 piece is lost.
            if (movedPieces[this.savedMover[0]][1] == 11) {
                movedPieces[0][5] = 0;
            }
            if (this.savedTarget[0] != -1) {
                hitPieces[this.savedTarget[0]][idx] = this.savedTarget[idx];
                if (hitPieces[this.savedTarget[0]][1] == 11) {
                    hitPieces[0][5] = 0;
                }
            }
        }
        for (idx = 0; idx < 7; idx++) {
            this.cells[this.playerSavedFromCell[3]][idx] = this.playerSavedFromCell[idx];
            this.cells[this.playerSavedToCell[3]][idx] = this.playerSavedToCell[idx];
        }
        for (idx = 0; idx < 7; idx++) {
            this.playerPieces[this.playerSavedMover[0]][idx] = this.playerSavedMover[idx];
            if (this.playerSavedTarget[0] != -1) {
                this.aiPieces[this.playerSavedTarget[0]][idx] = this.playerSavedTarget[idx];
                if (this.aiPieces[this.playerSavedTarget[0]][1] == 11) {
                    this.aiPieces[0][5] = 0;
                }
            }
        }
        // The side roles come back from firstSide and secondSide, not from the snapshot.
        this.currentSide = this.firstSide;
        this.previousSide = this.secondSide;
        clearBackup();
    }

    /**
     * Results 3, 4 and 5 show result screens 0, 1 and 2, and only 3 and 4 also start music. Any
     * other value only resets state. turnState is written after the cleanup calls.
     */
    private final void endRound(byte result) {
        resetPlayTimer();
        resetPanelAnimation();
        resetSelection();
        showClash((byte) 8);
        switch (result) {
            case 3:
                initPanel((byte) 0);
                playMusic(11, 1);
                break;
            case 4:
                initPanel((byte) 1);
                playMusic(12, 1);
                break;
            case 5:
                initPanel((byte) 2);
                break;
            default:
                break;
        }
        this.turnState = result;
    }

    private final void startPlay(byte mode) {
        this.boardCursor = 30;
        this.selectedCell = -1;
        this.turnState = 0;
        this.playPhase = 1;
    }

    /**
     * id must be 0 to 11, the size of achievements. The flag is saved before state 27 runs.
     */
    private final void awardMedal(int id) {
        this.achievements[id] = 1;
        this.lastMedal = (byte) id;
        saveMedals();
        pushState((byte) 27);
    }

    private void placeLoadedLayout() {
        // The upper half is used only when gameMode is 2 and currentSide is 2. Every other combination
        // falls back to the lower half.
        if (gameMode == 2) {
            if (currentSide == 2)
                placeUpperUnits((byte) 2);
            else
                placeLowerUnits();
        } else {
            placeLowerUnits();
        }
    }

    private final void drawSaveSlotPrompt() {
        // Centres the dialog on the 240x320 screen.
        drawWindow((240 - saveConfirmWidth) >> 1, (320 - dialogHeight) >> 1, saveConfirmWidth, dialogHeight);
        // The two rows are fontHeight+2 apart, so the second row starts at the screen centre 160.
        // With fontHeight 16 the rows sit at y 142 and 160.
        int y = 160 - lineHeight;
        graphics.setColor(4231368);
        for (int row = 0; row < 2; row++) {
            // Anchor 17 is HCENTER|TOP, so each row is centred on x 120.
            graphics.drawString(layoutMessages[row + 4], 120, y + row * lineHeight, 17);
        }
        paintBGBottom(14);
    }

    private final void prepareVersusIntro() {
        // These assignments follow resetPanelAnimation, so any value it gives these four fields is replaced
        // here.
        resetPanelAnimation();
        panelTargetY = 133;
        panelY = -53;
        introLeftX = -60;
        introRightX = 300;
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
                aiPieces[index][2] = input.readByte();
                aiPieces[index][3] = input.readByte();
                aiPieces[index][6] = input.readByte();
                aiPieces[index][5] = input.readByte();
                playerPieces[index][2] = input.readByte();
                playerPieces[index][3] = input.readByte();
                playerPieces[index][6] = input.readByte();
            }
            currentSide = input.readByte();
            previousSide = input.readByte();
            // movesLeft is the only two-byte field and comes last.
            movesLeft = input.readShort();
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
     * Writes entrants (8 rows of 7 bytes), pairings (4 rows of 2 bytes) and matchInProgress,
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
                output.write(entrants[index], 0, entrants[index].length);
            }
            for (int index = 0; index < 4; index++) {
                output.write(pairings[index], 0, pairings[index].length);
            }
            // write(int) stores only the low 8 bits of matchInProgress.
            output.write(matchInProgress);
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
                input.read(entrants[index]);
            }
            for (int index = 0; index < 4; index++) {
                input.read(pairings[index]);
            }
            // matchInProgress is restored here, and drawBracket and saveCampaignProgress branch on it.
            matchInProgress = input.readByte();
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
     * Writes profile[0..4] as five big-endian ints, which is 20 bytes.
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
                output.writeInt(profile[index]);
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
                profile[index] = input.readInt();
            }
            // Runs only after all five values are loaded, and is skipped when loading fails.
            computeExpNeeded();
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
     * Copies column 4 of cells 30..59 into layoutBuffer, then saves layoutBuffer under a store name per
     * slot. Slot 2, for example, uses "savamap2".
     */
    private final void saveMap(int slot) {
        for (int index = 0; index < 30; index++) {
            // 25 marks a slot with no piece
            if (cells[30 + index][4] != -1)
                layoutBuffer[index] = (byte) cells[30 + index][4];
            else
                layoutBuffer[index] = 25;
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
            // The whole layoutBuffer array is written, so the record length follows layoutBuffer.length
            // and not the 30 entries copied above.
            output.write(layoutBuffer, 0, layoutBuffer.length);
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
            // The bytes go back into layoutBuffer as stored. Empty slots read back as 25, not -1.
            input.read(layoutBuffer);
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
     * Writes the 12 medal bytes followed by winStreak, which is 13 bytes.
     */
    private final void saveMedals() {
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
            output.write(achievements, 0, achievements.length);
            output.write(winStreak);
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

    private final boolean loadMedals() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savacredit", false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            // achievements must be read before winStreak to match saveMedals.
            input.read(achievements);
            winStreak = input.readByte();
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
            // A marker is drawn only when sparkles[index][3] is non-zero. Column 2 selects a
            // 40-pixel frame, so frame 2 starts at source x 80.
            if (sparkles[index][3] != 0) {
                paintImg(sprites[24][4], sparkles[index][0], sparkles[index][1],
                        sparkles[index][2] * 40, 0, 40, 40, 0, 0);
            }
        }
        for (int index = 0; index < 3; index++) {
            // The base image is drawn 1 pixel left of and 90 pixels below the board position.
            int x0 = startSpritePositions[index][0] - 1;
            int y0 = startSpritePositions[index][1] + 90;
            graphics.drawImage(sprites[24][1], x0, y0, 20);
            graphics.drawImage(sprites[24][0],
                    startSpritePositions[index][0], startSpritePositions[index][1], 20);
            // frameCounter & 1 toggles the source x between 0 and 54 on alternate frames, which
            // gives a two-frame flicker. The bars below use 0 and 32 the same way.
            paintImg(sprites[24][2],
                    startSpritePositions[index][0] + offsets[0][0],
                    startSpritePositions[index][1] + offsets[0][1],
                    (int) (54 * (frameCounter & 1)), 0, 54, 6, 0, 0);
            paintImg(sprites[24][3],
                    startSpritePositions[index][0] + offsets[1][0],
                    startSpritePositions[index][1] + offsets[1][1],
                    (int) (32 * (frameCounter & 1)), 0, 32, 6, 0, 0);
            paintImg(sprites[24][3],
                    startSpritePositions[index][0] + offsets[2][0],
                    startSpritePositions[index][1] + offsets[2][1],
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
        paintImg(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
        graphics.setColor(4231368);
        // Centres four text lines of fontHeight+1 each inside the 228-pixel window. With
        // fontHeight 16 this gives (228-68)>>1 = 80.
        int top = (228 - 4 * (fontHeight + 1)) >> 1;
        // profile[3] picks a 40-pixel frame from the strip.
        paintImg(sprites[7][0], 50, top + 25, 40 * profile[3], 0, 40, 25, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Anchor 24 is TOP|RIGHT, so each label ends at x 135 and its value starts 5 pixels to
            // the right with TOP|LEFT.
            graphics.drawString(challengeLabels[i], 135, top + i * (fontHeight + 1), 24);
            switch (i) {
                case 0:
                    graphics.drawString("" + (profile[0] + 1), 135 + 5, top + 0 * (fontHeight + 1), 20);
                    break;
                case 1:
                    graphics.drawString(rankNames[profile[0]], 135 + 5, top + 1 * (fontHeight + 1), 20);
                    break;
                case 2:
                    graphics.drawString("" + profile[1], 135 + 5, top + 2 * (fontHeight + 1), 20);
                    break;
                case 3:
                    // Shows profile[2] over profile[5].
                    graphics.drawString(profile[2] + "/" + profile[5], 135 + 5, top + 3 * (fontHeight + 1), 20);
                    break;
                default:
                    break;
            }
        }
        int y = 228 + 1 + ((91 - fontHeight - 17) >> 1);
        int cx = 240 >> 1;
        graphics.drawString(challengeLabels[4], cx, y, 17);
        // subState 1 overlays the win popup and 2 the lose popup. Any other value shows only the
        // profile.
        if (subState == 1)
            drawSavedNotice();
        else if (subState == 2)
            drawSaveGamePrompt();
        paintBGBottom(17);
    }

    private final void drawChallengeMenu() {
        paintBackGround();
        paintImg(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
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
        paintBGBottom(18);
    }

    private final void setupCurrentMatch() {
        // Both frames and aiLevel come from the row pairs in pairings[0], so those two
        // entries must be valid entrants rows.
        chosenCharacters[0] = entrants[pairings[0][1]][5];
        chosenCharacters[1] = entrants[pairings[0][0]][5];
        aiLevel = entrants[pairings[0][1]][3];
    }

    private final void drawBracket() {
        graphics.setColor(14073986);
        graphics.fillRect(0, 0, 240, 320);
        drawWindow(0, 0, 240, 91);
        drawWindow(0, 91 + 1, 240, 214);
        graphics.drawImage(sprites[4][8], 0, 0, 20);
        paintImg(sprites[4][10], 5, 6, 0, 0, 61, 16, 0, 0);
        graphics.setColor(4231368);
        int top = (91 - 2 * fontHeight) >> 1;
        // matchInProgress == 1 chooses label 11 instead of label 8. The same flag enables the extra
        // markers further down.
        if (matchInProgress == 1)
            graphics.drawString(challengeLabels[11], (240) >> 1, top, 17);
        else
            graphics.drawString(challengeLabels[8], (240) >> 1, top, 17);
        graphics.drawString(
                challengeLabels[9]
                        + profile[4]
                        + challengeLabels[10],
                (240) >> 1,
                top + fontHeight + 1,
                17);
        // Four rows 43 pixels apart starting at y 116. The left column uses
        // pairings[index][0] and the right column uses pairings[index][1].
        for (int index = 0; index < 4; index++) {
            graphics.drawImage(sprites[11][0], 58, 116 + index * 43, 20);
            graphics.drawImage(sprites[11][0], 182, 116 + index * 43, 24);
        }
        for (int index = 0; index < 4; index++) {
            // Only the first left slot uses source x 20. Every other slot uses source x 0.
            if (index == 0)
                paintImg(sprites[12][0],
                        95, 116, 5 * 4, 0, 20, 19, 0, 0);
            else
                paintImg(sprites[12][0],
                        95, 116 + index * 43, 5 * 0, 0, 20, 19, 0, 0);
            paintImg(sprites[12][0],
                    125, 116 + index * 43, 5 * 0, 0, 20, 19, 0, 0);
        }
        graphics.setColor(2052176);
        for (int index = 0; index < 4; index++) {
            graphics.fillRect(95 + 8, 116 + index * 43 + 20 + 2 + 2, 34, 3);
            graphics.drawImage(sprites[9][0], 95, 116 + index * 43 + 20 + 2, 20);
            paintImg(sprites[9][0], 95 + 8 + 34, 116 + index * 43 + 20 + 2, 0, 0, 8,
                    5, 1, 0);
        }
        for (int index = 0; index < 4; index++) {
            // Column 2 equal to 2 selects the alternate sprite strip. Column 5 selects a 40-pixel
            // frame within it.
            if (entrants[pairings[index][0]][2] == 2)
                paintImg(sprites[7][1],
                        52, 116 + index * 43,
                        40 * entrants[pairings[index][0]][5], 0, 40, 25, 0, 0);
            else
                paintImg(sprites[7][0],
                        52, 116 + index * 43,
                        40 * entrants[pairings[index][0]][5], 0, 40, 25, 0, 0);
            if (entrants[pairings[index][1]][2] == 2)
                paintImg(sprites[7][1],
                        154, 116 + index * 43,
                        40 * entrants[pairings[index][1]][5], 0, 40, 25, 0, 0);
            else
                paintImg(sprites[7][0],
                        154, 116 + index * 43,
                        40 * entrants[pairings[index][1]][5], 0, 40, 25, 0, 0);
        }
        for (int index = 0; index < 4; index++) {
            if (entrants[pairings[index][0]][2] == 2)
                graphics.drawImage(sprites[9][2],
                        52 - 16, 116 + index * 43, 3);
            if (entrants[pairings[index][1]][2] == 2)
                graphics.drawImage(sprites[9][2],
                        204, 116 + index * 43, 3);
            if (matchInProgress == 1) {
                // A value of 1 uses the frame at source x 0 and a value of 0 the frame at 21.
                // Other values draw no marker.
                if (entrants[pairings[index][0]][2] == 1)
                    paintImg(sprites[9][1],
                            52 - 16, 116 + index * 43,
                            0, 0,
                            21, 22, 0, 12);
                else if (entrants[pairings[index][0]][2] == 0)
                    paintImg(sprites[9][1],
                            52 - 16, 116 + index * 43,
                            21, 0,
                            21, 22, 0, 12);

                if (entrants[pairings[index][1]][2] == 1)
                    paintImg(sprites[9][1],
                            204, 116 + index * 43,
                            0, 0,
                            21, 22, 0, 12);
                else if (entrants[pairings[index][1]][2] == 0)
                    paintImg(sprites[9][1],
                            204, 116 + index * 43,
                            21, 0,
                            21, 22, 0, 12);
            }
        }
        for (int index = 0; index < 4; index++) {
            paintImg(sprites[9][4], 21, 133 + index * 43, 11 * 0, 0, 11, 11, 0, 0);
            paintImg(sprites[9][4], 39, 133 + index * 43, 11 * 1, 0, 11, 11, 0, 0);
            paintImg(sprites[9][4], 192, 133 + index * 43, 11 * 0, 0, 11, 11, 0, 0);
            paintImg(sprites[9][4], 210, 133 + index * 43, 11 * 1, 0, 11, 11, 0, 0);
            // Columns 1 and 0 are drawn as single 5-pixel-wide digit frames, so values above 9 run
            // past a ten-frame strip.
            paintImg(sprites[9][3],
                    15, 133 + index * 43 + 2,
                    5 * entrants[pairings[index][0]][1], 0, 5, 8, 0, 0);
            paintImg(sprites[9][3],
                    33, 133 + index * 43 + 2,
                    5 * entrants[pairings[index][0]][0], 0, 5, 8, 0, 0);
            paintImg(sprites[9][3],
                    186, 133 + index * 43 + 2,
                    5 * entrants[pairings[index][1]][1], 0, 5, 8, 0, 0);
            paintImg(sprites[9][3],
                    204, 133 + index * 43 + 2,
                    5 * entrants[pairings[index][1]][0], 0, 5, 8, 0, 0);
        }
        paintBGBottom(20);
    }

    private final void drawPauseMenu() {
        int px = (240 - pauseMenuWidth) >> 1;
        int py = (320 - pauseMenuHeight) >> 1;
        drawWindow(px, py, pauseMenuWidth, pauseMenuHeight);
        // subState 0 shows the menu, 1 the win popup, and any other value the lose popup.
        if (subState == 1) {
            drawSavedNotice();
        } else if (subState == 0) {
            graphics.drawImage(sprites[4][9], px + 10 + 4, py + 10 + 4 + ((fontHeight - 5 - 1) >> 1) + menuIndex * (fontHeight + 1), 20);
            // The text is centred on a column five characters wide, located to the right of the
            // cursor.
            int textX = px + 19 + 15 + ((glyphWidth * 5) >> 1);
            int textY = py + 10 + 4;
            int index = 0;
            for (; index < pauseMenuItems.length; index++) {
                graphics.setColor(4231368);
                if (menuIndex == index) graphics.setColor(6355192);
                // Each pauseMenuItems entry is an index into menuLabels, not a label position.
                graphics.drawString(menuLabels[(pauseMenuItems[index])], textX, textY + index * (fontHeight + 1), 17);
            }
            paintBGBottom(21);
        } else {
            drawSaveGamePrompt();
        }
    }

    private final void drawSavedNotice() {
        drawWindow((240 - panelWidth) >> 1, (320 - panelHeight) >> 1, panelWidth, panelHeight);
        graphics.setColor(4231368);
        graphics.drawString(layoutMessages[6], 122, 153, 17);
        paintBGBottom(-1);
    }

    private final void drawSaveGamePrompt() {
        drawWindow((240 - panelWidth) >> 1, (320 - panelHeight) >> 1, panelWidth, panelHeight);
        graphics.setColor(4231368);
        graphics.drawString(layoutMessages[7], 122, 153, 17);
        paintBGBottom(-1);
    }

    private void saveCampaignProgress() {
        // matchInProgress == 1 means saveGame has already stored the board, so no further write happens
        // here.
        if (matchInProgress == 1) {
            subState = 1;
        } else if (canSave) {
            // matchInProgress is cleared before saveRoster, so the roster record stores the cleared flag.
            matchInProgress = 0;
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
            matchInProgress = 1;
            saveRoster();
            saveStats();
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
                    output.writeByte(this.cells[index][6]);
                    output.writeByte(this.cells[index][4]);
                }
                for (int index = 0; index < 25; index++) {
                    output.writeByte(this.aiPieces[index][2]);
                    output.writeByte(this.aiPieces[index][3]);
                    output.writeByte(this.aiPieces[index][6]);
                    output.writeByte(this.aiPieces[index][5]);
                    output.writeByte(this.playerPieces[index][2]);
                    output.writeByte(this.playerPieces[index][3]);
                    output.writeByte(this.playerPieces[index][6]);
                }
                output.writeByte(this.currentSide);
                output.writeByte(this.previousSide);
                output.writeShort(this.movesLeft);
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

    private void drawPlayMenu()
    {
        // Centres the panel on the 240x320 screen; for example, panelWidth 200 gives windowX 20.
        int windowX = (240-panelWidth)>>1;
        int windowY = (320-panelHeight)>>1;
        drawWindow(windowX,windowY,panelWidth,panelHeight);
        // The title bar sits above the panel and leaves a 2-pixel gap before it.
        drawWindow(windowX,windowY-20-fontHeight-6,panelWidth,20+fontHeight+4);

        graphics.setColor(0x4090c8);
        graphics.drawString(layoutMessages[8] +movesLeft,120,(windowY-10-fontHeight-3),Graphics.TOP|Graphics.HCENTER);

        if(subState==0)
        {
            // The two sprites bob in opposite phase on alternate frames.
            graphics.drawImage(sprites[4][11],windowX+panelWidth-19-2, windowY+((frameCounter&1)==0?0:1)+panelHeight-19 ,Graphics.TOP|Graphics.LEFT);

            paintImg(sprites[4][ 11 ],windowX+panelWidth-19-2,windowY+(((frameCounter&1)==0?1:0))+panelHeight-19-10-2,0,0,7, 5, 2, 0);
        
            graphics.drawImage(sprites[4][9], windowX+10+4,windowY+10+4+((fontHeight-6)>>1)+((menuIndex-menuTop)*(fontHeight+1)),Graphics.LEFT|Graphics.TOP);
            int centerX=windowX+19+15+((5*glyphWidth)>>1);
            int startY=windowY+10+4;
            
            // Shows five rows starting at menuTop, so optionsMenuItems needs at least
            // menuTop+5 entries.
            for(int i=0;i<5;++i)
            {
                graphics.setColor(0x4090c8);
                if(menuIndex==i+menuTop)
                    graphics.setColor(0x60f8f8);

                graphics.drawString(menuLabels[optionsMenuItems[i+menuTop]],centerX , startY+i*(fontHeight+1) ,Graphics.TOP|Graphics.HCENTER);
            }

            paintBGBottom(3);
        }
        else if(subState==1)
            drawSavedNotice();
        else
            drawSaveGamePrompt();
    }

    /**
     * candidateCount indexes candidateMoves directly, so candidateMoves needs a free row for every step added
     * before candidateCount is cleared.
     */
    private final void addCandidateMove(byte fromCell,byte toCell)
    {
        candidateMoves[candidateCount][0]=fromCell;
        candidateMoves[candidateCount][1]=toCell;
        ++candidateCount;
    }

    /**
     * Scans aiPieces slots 23 down to 4 and makes the first move onto targetIndex that
     * isCellSafe accepts. It returns -1 if none qualifies.
     */
    private final int moveOntoCell(byte targetIndex)
    {
        byte[] piece=null;
        for(int i=23;i>=4;--i)
        {
            piece=aiPieces[ i ];
            if(piece[2]==0&&cells[piece[3]][2]!=3)
            {
                if(tryMove(piece[3],targetIndex))
                {
                    if(cells[targetIndex][4]==-1)
                    {
                        if(isCellSafe(piece[1],targetIndex))
                        {
                            // isCellSafe runs tryMove for other pieces in between, so tryMove is
                            // called again for this piece just before resolveMove.
                            tryMove(piece[3],targetIndex);
                            return resolveMove(piece[3],targetIndex);
                        }
                    }else
                    {
                        byte targetRank=playerPieces[cells[targetIndex][4]][1];
                        // An occupied target is taken only if its level is not above this piece's
                        // and is neither 1 nor 2, or if this piece is level 3 and the target is
                        // level 1.
                        if((piece[1]>=targetRank&&targetRank!=1&&targetRank!=2)||(piece[1]==3&&targetRank==1))
                        {
                            if(isCellSafe(piece[1],targetIndex))
                            {
                                tryMove(piece[3],targetIndex);
                                return resolveMove(piece[3],targetIndex);
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns false if any active playerPieces piece in slots 9 to 24 with a level above the given
     * one can move onto targetIndex.
     */
    private final boolean isCellSafe(int level,int targetIndex)
    {
        for(int i=24;i>8;--i)
        {
            if(playerPieces[i][2]==0&&playerPieces[i][1]>level&&tryMove(playerPieces[i][3],(byte)targetIndex))
            {
                return false;
            }
        }
        return true;
    }

    private final int moveToFreeCamp(int fromCell){
        byte campIndex;
        for(int i=0;i<campCells.length;++i)
        {
            campIndex=campCells[i];
            if(cells[campIndex][4]==-1&&tryMove((byte)fromCell,campIndex))
                return resolveMove((byte)fromCell,campIndex);
        }
        return -1;
    }

    /**
     * offset is added to each piece's cell index as an offset. The resulting cell must lie in
     * 0..59, be empty, and reach targetCell through findPath before the move is tried.
     */
    private final int moveEngineerNear(int offset,int targetCell){
        if(cells[targetCell][2]==1)
        {
            for(int i=6;i<=8;++i)
            {
                if(aiPieces[i][2]!=0||cells[aiPieces[i][3]][2]==3)
                    continue;

                int index=aiPieces[i][3]+offset;
                if(index<0||index>=60||cells[index][4]!=-1||!findPath((short)index,(short)targetCell,(short)5,(short)5))
                    continue;
                if(tryMove(aiPieces[i][3],(byte)index))
                    if(isCellSafe(aiPieces[i][1],index))
                    {
                        tryMove(aiPieces[i][3],(byte)index);
                        return resolveMove(aiPieces[i][3],(byte)index);
                    }

            }
        }
        return -1;
    }

    /**
     * Move passes run in a fixed priority order, and each returns on the first accepted move.
     * aiLevel must be 0, 1 or 2; otherwise chances stays null and the first weight lookup throws.
     */
    private final int chooseBestMove()
    {
        int roll=0;
        randomByte();

        byte[] chances=null;
        byte[] piece=null;
        switch(aiLevel)
        {
            case 0:
                chances=easyAiChances;
                break;
            case 1:
                chances=normalAiChances;
                break;
            case 2:
                chances=hardAiChances;
                break;

        }

        for(int i=4;i<=5;++i)
        {
            piece=aiPieces[i];
            if(aiPieces[i][2]!=0||cells[piece[3]][2]==3)
                continue;
            for(int j=24;j>=19;--j)
            {
                if(playerPieces[j][2]!=0||cells[playerPieces[j][3]][2]==3)
                    continue;
                if(tryMove(piece[3],playerPieces[j][3])){
                    // A target whose [6] is 9 or more is taken at once, without a random draw.
                    if(playerPieces[j][6]>=9)
                        return resolveMove(piece[3],playerPieces[j][3]);
                    else{
                        // A draw below the weight accepts the move, so a weight of 30 accepts
                        // draws 0 to 29.
                        roll=randomByte()%100;
                        if(roll<chances[1])
                            return resolveMove(piece[3],playerPieces[j][3]);
                        else
                            addCandidateMove(piece[3],playerPieces[j][3]);
                    }
                }
            }
        }

        for(int i=6;i<=8;++i)
        {
            piece=aiPieces[i];
            if(aiPieces[i][2]!=0||cells[piece[3]][2]==3)
                continue;

            for(int j=4;j<=8;++j)
            {
                if(playerPieces[j][2]!=0||cells[playerPieces[j][3]][2]==3)continue;
                if(playerPieces[j][6]==-1)
                {
                    if(tryMove(piece[3],playerPieces[j][3]))
                    {
                        roll=randomByte()%100;
                        if(roll<chances[2])
                            return resolveMove(piece[3],playerPieces[j][3]);
                    }
                }
            }
        }

        for(int i=24;i>8;--i)
        {
            piece=aiPieces[i];
            if(aiPieces[i][2]!=0||cells[piece[3]][2]==3)continue;
            
            for(int j=24;j>=6;--j)
            {
                if(playerPieces[j][2]!=0||cells[playerPieces[j][3]][2]==3)
                    continue;
                if(playerPieces[j][6]==-1)
                {
                    if(tryMove(piece[3],playerPieces[j][3]))
                    {
                        // A piece that is not stronger than the target uses weight [2]. A stronger
                        // one uses weight [1] and is remembered as a fallback when the draw fails.
                        if(piece[1]<=playerPieces[j][1])
                        {
                            roll=randomByte()%100;
                            if(roll<chances[2])
                                return resolveMove(piece[3],playerPieces[j][3]);
                        }
                        else
                        {
                            roll=randomByte()%100;
                            if(roll<chances[1])
                                return resolveMove(piece[3],playerPieces[j][3]);
                            else
                                addCandidateMove(piece[3],playerPieces[j][3]);
                        }
                    }
                }
            }
        }

        for(int i=9;i<=16;++i)
        {
            piece=aiPieces[i];
            if(aiPieces[i][2]!=0||cells[piece[3]][2]==3)continue;

            // Unlike the passes above, this one does not skip targets standing on a cells[][2]==3
            // cell.
            for(int j=3;j>=1;--j)
            {
                if(playerPieces[j][2]!=0||playerPieces[j][6]!=-1)
                    continue;
                if(tryMove(piece[3],playerPieces[j][3]))
                {
                    roll=randomByte()%100;
                    if(roll<chances[2])
                        return resolveMove(piece[3],playerPieces[j][3]);
                }
            }
        }

        // fall back to a random move remembered above
        if(candidateCount!=0)
        {
            // The candidateCount check above keeps the modulo from dividing by zero. candidateCount is not
            // reset in this method, so steps remembered by earlier calls stay eligible.
            roll=randomByte()%candidateCount;
            tryMove(candidateMoves[roll][0],candidateMoves[roll][1]);
            return resolveMove(candidateMoves[roll][0],candidateMoves[roll][1]);
        }
        return -1;
    }

    private static int indexOfNode(short[][] nodes, int count, short x , short y)
    {
        for(int i=0;i<count;++i)
        {
            if(nodes[i][0]==x&&nodes[i][1]==y) return i;
        }
        return (-1);
    }

    /**
     * Inclusive box test with half-resultIconSizes width>>1 and height>>1; offsets of 5 allow a
     * difference of up to 2 on each axis.
     */
    private static boolean isWithinRect(short x1,short y1, short x2, short y2, short width, short height)
    {
        if(x1 >=(x2-(width>>1))
           &&x1 <=(x2+(width>>1))
           &&y1 >=(y2-(height>>1))
           &&y1 <=(y2+(height>>1)))
            return (true);
        return (false);
    }

    private static short manhattanDistance(short x1, short y1, short x2, short y2)
    {
        return ((short)(Math.abs(x1-x2) +Math.abs(y1-y2)));
    }

    /**
     * A* search over the 60-cell board, five cells per row. It returns true once a neighbour's
     * coordinates fall within 2 of the target's in both axes, and false on no path, on the
     * iteration cap, or on any exception. The start cell must have cells[][2]==1; the start is not
     * checked for being free.
     */
    private boolean findPath(short startIndex, short targetIndex, short offsetX, short offsetY)
    {
        try{
            if(cells[startIndex][2]!=1)
                return (false);

            this.pathFound = false;

            short nextIndex = (-1);
            short nextX = 0;
            short nextY = 0;

            short startX  = cells[startIndex][0];
            short startY  = cells[startIndex][1];

            short targetX = cells[targetIndex][0];
            short targetY = cells[targetIndex][1];

            int loop = 0;

            //初始化open表
            this.closedCount  = 0;
            this.openCount  = 0;

            // Node rows hold [0],[1] the coordinates copied from cells, [2] F, [3] G, [4] H, [5]
            // the parent's open-table index, and [6] 0 while open or 2 once closed.
            nodes[this.openCount][0] = startX;//row
            nodes[this.openCount][1] = startY;//col
            nodes[this.openCount][3] = 0;//G
            nodes[this.openCount][4] = manhattanDistance(nodes[this.openCount][0],nodes[this.openCount][1],targetX,targetY);//H
            nodes[this.openCount][2] = (short)(nodes[this.openCount][3]+nodes[this.openCount][4]);//F = G + H
            nodes[this.openCount][5] = (-1);
            nodes[this.openCount][6] = 0;//used

            short currentIndex = startIndex;
            short openIndex = this.openCount;
            ++this.openCount;

            while(!pathFound&&this.nodes[openIndex][6]==0)
            {
                // The cap only sets pathFound, so the iteration in progress runs to its end.
                // A target hit in that last pass still returns true.
                if((++loop)>100)
                    pathFound=true;

                for(int dir=0;dir<4;++dir)
                {
                    boolean validCheck=true;
                    
                    switch(dir)
                    {
                        // Cases 0 and 2 together cut the links between cells 26 and 31 and between
                        // 28 and 33 in both directions.
                        case 0:         
                            if(currentIndex!=26&&currentIndex!=28)
                                nextIndex = (short)(currentIndex+5);
                            else
                                validCheck=false;
                            break;

                        case 1:
                            // The %5 tests stop a sideways step from wrapping into the next row;
                            // for example, cell 10 has no left neighbour even though cell 9
                            // exists.
                            if((currentIndex%5)!=0)
                                nextIndex = (short)(currentIndex-1);
                            else
                                validCheck=false;
                            break;

                        case 2:
                            if(currentIndex!=31&&currentIndex!=33)
                                nextIndex = (short)(currentIndex-5);
                            else 
                                validCheck=false;
                            break;

                        case 3:
                            if((currentIndex%5)!=4)
                                nextIndex = (short)(currentIndex+1);
                            else 
                                validCheck=false;
                            break;
                    }

                    // When a direction is rejected, nextX and nextY keep the previous neighbour's
                    // values, and the target test below uses them.
                    if(validCheck&&nextIndex>=0&&nextIndex<60)
                    {
                        nextX=cells[nextIndex][0];
                        nextY=cells[nextIndex][1];
                    }

                    if(validCheck)
                    {
                        //已经在closed表中, 就不再对它进行检测
                        if(nextIndex>=0&&nextIndex<60&&cells[nextIndex][2]==1&&cells[nextIndex][4]==-1
                           &&indexOfNode(this.closedList,this.closedCount, nextX, nextY) == -1)
                        {
                            int found = indexOfNode(this.nodes,this.openCount, nextX, nextY);
                            if(found != -1)
                            {
                                // Every step costs boardSize>>1. An open node is relinked to the
                                // current node only when that makes its G strictly smaller.
                                if(this.nodes[found][3]>this.nodes[openIndex][3]+(boardSize>>1))
                                {
                                    this.nodes[found][3] = (short)(this.nodes[openIndex][3]+(boardSize>>1));
                                    this.nodes[found][2] = (short)(this.nodes[found][3]+this.nodes[found][4]);
                                    this.nodes[found][5] = openIndex;
                                }
                            }else
                            {
                                //不在open表中, 把它追加进去
                                this.nodes[this.openCount][0] = nextX;
                                this.nodes[this.openCount][1] = nextY;
                                this.nodes[this.openCount][3] = (short)(this.nodes[openIndex][3]+(boardSize>>1));
                                this.nodes[this.openCount][4] = manhattanDistance(this.nodes[this.openCount][0],this.nodes[this.openCount][1],targetX,targetY);
                                this.nodes[this.openCount][2] = (short)(this.nodes[this.openCount][3]+this.nodes[this.openCount][4]);
                                this.nodes[this.openCount][5] = openIndex;
                                this.nodes[this.openCount][6] = 0;
                                ++this.openCount;
                            }
                        }
                    }

                    // This test ignores whether the neighbour is walkable or occupied, so a target
                    // cell holding a piece still counts as reached.
                    if(isWithinRect(nextX,nextY,targetX,targetY,(short)5,(short)5))
                    {
                        pathFound=true;
                        for(int i=0;i<nodes[openIndex].length;++i)
                            this.closedList[this.closedCount][i]=this.nodes[openIndex][i];
                        this.nodes[openIndex][6] = 2;
                        closedCount++;
                        return pathFound;
                    }
                }

                //把刚搜索过的节点放到closed表里面
                for(int i=0;i<nodes[openIndex].length;++i)
                    this.closedList[this.closedCount][i]=this.nodes[openIndex][i];
                this.nodes[openIndex][6] = 2;
                ++this.closedCount;

                // 下面我们把F值最小的节点作为新的出发点
                int minF = 1000000;

                // If no open node is left, openIndex keeps pointing at the node just closed. Its
                // [6] is 2, so the while loop ends and the method returns false.
                for(int i=0;i<openCount;++i)
                {
                    if(this.nodes[i][6] != 2&&this.nodes[i][2] < minF)
                    {
                        minF = this.nodes[i][2];
                        openIndex = (short)i;
                    }
                }

                short bestX=nodes[openIndex][0];
                short bestY=nodes[openIndex][1];
                // Coordinates are mapped back to a cell index by taking the first cell within ±14
                // and ±9 of them. Cell coordinates must be spaced so that only the intended cell
                // matches.
                for(int i=0;i<60;++i)
                {
                    if(isWithinRect(bestX,bestY,cells[i][0],cells[i][1],(short) 28,(short)18))
                    {
                        currentIndex=(short)i;
                        break;
                    }
                }
            }
            return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queues a move as two single steps when start and target are diagonal neighbours (index
     * difference 4 or 6) or two apart in a line. The middle cell is picked to avoid the cut links
     * near 26, 28, 31 and 33. Any other pair becomes one direct move.
     */
    private final void connectCells(short startIndex,short targetIndex)
    {
        if(targetIndex-6==startIndex)
        {
            // For example, 26 to 32 goes through 27, right first, because the step from 26 down to
            // 31 is cut.
            if(startIndex==26||startIndex==28||startIndex==8||startIndex==33)
            {
                addMove((byte)startIndex,(byte)(targetIndex-5),(byte)-1);
                addMove((byte)(targetIndex-5),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(targetIndex-1),(byte)-1);
                addMove((byte)(targetIndex-1),(byte)targetIndex,(byte)-1);
            }
        }
        else if(targetIndex-4==startIndex)
        {
            // For example, 26 to 30 goes through 25, left first, for the same reason.
            if(startIndex==26||startIndex==28||startIndex==6||startIndex==31)
            {
                addMove((byte)startIndex,(byte)(targetIndex-5),(byte)-1);
                addMove((byte)(targetIndex-5),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(targetIndex+1),(byte)-1);
                addMove((byte)(targetIndex+1),(byte)targetIndex,(byte)-1);
            }

        }
        else if(targetIndex+4==startIndex)
        {
            // For example, 31 to 27 goes through 32, right first, because the step from 31 up to
            // 26 is cut.
            if(startIndex==31||startIndex==33||startIndex==53||startIndex==28)
            {
                addMove((byte)startIndex,(byte)(startIndex+1),(byte)-1);
                addMove((byte)(startIndex+1),(byte)targetIndex,(byte)-1);
            }
            else{
                addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
                addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
            }
        }
        else if(targetIndex+6==startIndex)
        {
            if(startIndex==31||startIndex==33||startIndex==51||startIndex==26)
            {
                addMove((byte)startIndex,(byte)(startIndex-1),(byte)-1);
                addMove((byte)(startIndex-1),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
                addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
            }
        }
        else if(startIndex%5==targetIndex%5&&startIndex+10==targetIndex)
        {
            addMove((byte)startIndex,(byte)(startIndex+5),(byte)-1);
            addMove((byte)(startIndex+5),(byte)targetIndex,(byte)-1);
        }
        else if(startIndex%5==targetIndex%5&&startIndex-10==targetIndex)
        {
            addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
            addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
        }
        else if(startIndex/5==targetIndex/5&&startIndex+2==targetIndex)
        {
            // A two-column jump queues a move only in rows 1, 5, 6 and 10; in any other row it
            // queues nothing.
            if((startIndex/5)==1||(startIndex/5)==5||(startIndex/5)==6||(startIndex/5)==10)
            {
                addMove((byte)startIndex,(byte)(startIndex+1),(byte)-1);
                addMove((byte)(startIndex+1),(byte)targetIndex,(byte)-1);
            }
        }
        else if(startIndex/5==targetIndex/5&&startIndex-2==targetIndex)
        {
            if((startIndex/5)==1||(startIndex/5)==5||(startIndex/5)==6||(startIndex/5)==10)
            {
                addMove((byte)startIndex,(byte)(startIndex-1),(byte)-1);
                addMove((byte)(startIndex-1),(byte)targetIndex,(byte)-1);
            }
        }
        else
        {

            addMove((byte)startIndex,(byte)targetIndex,(byte)-1);
        }
    }

    private final void clearScreen()
    {
        // The clip is reset first so that a clip left over from earlier drawing cannot limit the
        // clear.
        graphics.setClip(0,0,240,320);    
        graphics.setColor(0x06171a);
        graphics.fillRect(0,0,240,320);
    }

    /**
     * The first call loads settings and the date, sets firstRun2 and calls itself once; the repeat
     * call then runs command 50. The recursion is at most one level deep.
     */
    private void enterMode(int mode)
    {
        final int NAMED_ENTRY=50;
        if(mode==0)
            rechargeNeeded=true;
        else rechargeNeeded=false;

        // The byte cast wraps mode values above 127; for example, 200 becomes -56.
        purchaseItem=(byte)mode;
        if(firstRun2){
            purchaseState=0;
            pushState((byte)NAMED_ENTRY);
        }else{
            loadSettings();
            updateDate();
            firstRun2=true;
            enterMode(mode);
        }
        
    }

    /**
     * Sends the purchase of purchaseItem by SMS, two messages for the full version (item 0) and
     * one for each other item. Paid, beginTurn() closes the sending screen on a completed purchase;
     * otherwise purchaseState 2 brings the retry prompt.
     */
    private void startPurchase()
    {
        for (int sent = purchaseItem == 0 ? 0 : 1; sent < 2; sent++) {
            if (!SmsBilling.send(phoneNumber, helpUrl)) {
                purchaseState = 2;
                popState();
                return;
            }
        }
        beginTurn();
    }

    private void beginTurn()
    {
        // hideNotify treats purchaseState 1 as an active turn.
        purchaseState =1;
        popState();
    }

    private final void updateDate()
    {
        calendar=Calendar.getInstance();
        currentDate=new Date();
        currentDate.setTime(System.currentTimeMillis());
        calendar.setTime(currentDate);
        // Calendar.MONTH counts from 0, so January adds 0 and December adds 1100.
        dateStamp =calendar.get(Calendar.YEAR)*10000;
        dateStamp +=calendar.get(Calendar.MONTH)*100;
        dateStamp +=calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The field order here must match loadSettings exactly. Optional strings are written only when
     * their flag is true. Any failure, including writeUTF on a null string, is swallowed and
     * nothing is written.
     */
    private void saveSettings(){
        try{
            RecordStore recordStore;
            boolean isNewRecord;
            try{
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",false);
                isNewRecord=false;
            }catch(RecordStoreNotFoundException e){
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",true);
                isNewRecord=true;
            }
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(dateStamp);

            dataOutputStream.writeUTF(phoneNumber);

            dataOutputStream.writeUTF(helpUrl);
        
            dataOutputStream.writeBoolean(adsShown);
            if(adsShown)
                dataOutputStream.writeUTF(greeting);
        
            dataOutputStream.writeBoolean(hasSignature);
            if(hasSignature)
                dataOutputStream.writeUTF(signature);
        
            dataOutputStream.writeBoolean(notifyEnabled);
            dataOutputStream.writeInt(itemCredits);
            dataOutputStream.writeBoolean(canSave);
            dataOutputStream.writeBoolean(allSlotsUnlocked);
            dataOutputStream.writeBoolean(trialMode);
            dataOutputStream.writeBoolean(fullVersion);
            // A newly created store receives its first record as id 1, which setRecord and
            // getRecord use afterwards.
            if(isNewRecord)
                recordStore.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
            else recordStore.setRecord(1,byteOutputStream.toByteArray(), 0, byteOutputStream.size());

            dataOutputStream.close();
            byteOutputStream.close();
            recordStore.closeRecordStore();
        }catch(Exception e){
            }
    }

    private final void loadSettings(){
        try{
            RecordStore recordStore=null;
            try{
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",false);

                byte[] response  = recordStore.getRecord(1);

                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(response);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                // the stored date stamp is skipped
                dataInputStream.readInt();

                phoneNumber = dataInputStream.readUTF();
                helpUrl=dataInputStream.readUTF();

                adsShown=dataInputStream.readBoolean();
                if(adsShown)
                    greeting=dataInputStream.readUTF();

                hasSignature=dataInputStream.readBoolean();
                if(hasSignature)    
                    signature=dataInputStream.readUTF();
        
                notifyEnabled=dataInputStream.readBoolean();
                itemCredits=dataInputStream.readInt();
                canSave=dataInputStream.readBoolean();
                allSlotsUnlocked=dataInputStream.readBoolean();
                trialMode=dataInputStream.readBoolean();
                fullVersion=dataInputStream.readBoolean();

                dataInputStream.close();
                byteInputStream.close();
                recordStore.closeRecordStore();
            }catch(RecordStoreNotFoundException e){
                // If the store is missing, the defaults are used and written at once. For other
                // failures, fields read before the failure keep their new values.
                phoneNumber=defaultPhone;
                helpUrl=contactCode;
                saveSettings();
            }
            }catch(java.lang.Exception e){
            }
    }

    /**
     * The whole image is one fill, so every pixel ends up the same. The low 12 bits hold colour;
     * when they are non-zero, the alpha nibble is cut down to its 0x4 bit (0xF123 becomes 0x4123),
     * otherwise the pixel becomes fully transparent. The table holds 76,800 shorts.
     */
    private final void buildShadowMask(){
        bgPixels=new short[240*320];

        Graphics imageGraphics;
        Image img=DirectUtils.createImage(240,320,0);
        DirectGraphics dg=DirectUtils.getDirectGraphics(imageGraphics=img.getGraphics());

        imageGraphics.setColor(0x1e2223);
        imageGraphics.fillRect(0,0,240,320);
        dg.getPixels(bgPixels,0,240,0,0,240,320,DirectGraphics.TYPE_USHORT_4444_ARGB);

        int m=bgPixels.length;
        while(--m>=0)
            if((bgPixels[m]&0xfff)!=0)
                bgPixels[m]&=0x4fff;
            else
                bgPixels[m]=0;
            
        // Requested after dropping the temporary full-screen image.
        System.gc();
    }

    // Empties the board's cells before a game from the main menu is set up.
    private void clearGame() {
        initCellTable();
    }

    // Puts back which sides' pieces are shown: only side 1's.
    private void resetSides() {
        resetRevealedSides();
    }

    // Nothing is left to prepare here: the characters are cleared by pushState(10) and the board,
    // sides and counters by resetGame at the character pick.
    private void initVersusMatch() {
    }

    // A new challenge deletes the saved match; the roster and profile are written anew after it.
    private void deleteSavedMatch() {
        try {
            RecordStore.deleteRecordStore("savechess");
        } catch (Exception e) {
        }
    }

    // Drops the cell picked for a move.
    private void resetSelection() {
        selectedCell = -1;
    }

    // Counts the frames of arranging and play in playFrames and the whole seconds (ten 100 ms
    // frames) in playSeconds; resetPlayTimer clears both when the round ends.
    private void updateTimers() {
        if (++playFrames % 10 == 0) {
            playSeconds++;
        }
    }

    // Nothing else moves on the result screen: updateBounce slides its panel in.
    private void updateResultAnimation() {
    }

    protected final void hideNotify()
    {
        if(soundEnabled)
            stopMusic();
        menuIndex=0;
        frameCounter2 =0;
        // A pending turn or key press sets bit 2 in saveFlags when storeState is 1500, otherwise in
        // dirtyFlags. With neither pending, every saveFlags bit except bit 0 is cleared.
        if(purchaseState ==1||purchaseTicks!=0)
        {
            if(storeState==1500)
                saveFlags|=2;
            else
                dirtyFlags|=2;
        }else
        {
            saveFlags&=1;
        }
        // Cleared so that the next hide does not see a stale key.
        purchaseTicks=0;
    }

    protected final void showNotify()
    {
        // Music is restarted only in phase 1.
        if(gameState==1){
            playMusic(2,-1);
        }
    }
}
