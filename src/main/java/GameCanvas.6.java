import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * This is the screen the frame loop runs, and each screen handles its own keys in run(). It is
     * changed through setState everywhere except the sound prompt (8) and the main menu exit item,
     * which assign it directly.
     */
    private byte state = 0;
    /**
     * 0 is the campaign with profile and levels, 1 is side 1 against the computer (side 0), and 2
     * is side 1 against side 2 on one device. Saving a match is only allowed in 0, and undo is
     * refused in 2.
     */
    private byte gameMode = 0;
    private byte menuPage = 0;
    private byte exitPending = 0;
    private short turnLimit = 200;
    /**
     * 0 while the sides arrange their pieces, 1 during play.
     */
    private int playPhase = 0;
    /**
     * During play: 0 pick a piece, 1 pick its target, 2 the computer's move, and 3/4/5 the result
     * screen (3 scored as a win, 4 as a loss, 5 as neither). 6 is the skill effect panel, and 7
     * the game-over wait.
     */
    private byte turnState = 0;
    private byte delayTicks = 0;
    /**
     * 2 skips the skill effect animation; any other value plays it.
     */
    private byte battleAnimMode = 1;
    private int bonusPoints = 0;
    private int bonusLevel = 0;
    private byte aiLevel = 0;
    /**
     * The 60 cells are numbered row by row, five per row, so ±1 is a horizontal neighbour and ±5
     * the cell above or below; cells 50 to 59 are the last row. Per cell: [2] cell type (pieces on
     * type 3 never move), [4] piece index or -1 when empty, [5] the attribute the swap rules
     * check, [6] owning side.
     */
    private short[][] board = new short[60][7];
    /**
     * Rows are piece indices 0 to 24. Per piece: [1] rank, [2] 0 while in play, [3] board cell.
     * Pieces 0 to 3 are never moved: selection needs an index above 3, and the computer's loops
     * stop at 4.
     */
    private byte[][] aiPieces = new byte[25][7];
    private byte[][] playerPieces = new byte[25][7];
    private byte[][] rivalPieces = new byte[25][7];
    private byte[] moveRecord = new byte[7];
    private short[] lastMove = new short[7];
    private byte[] pieceCounts = new byte[7];
    private byte[][] levels = new byte[8][7];
    private byte[][] levelSlots = new byte[4][2];
    private byte levelFinished = 0;
    private byte roundCount = 0;
    private byte firstSide = 1;
    private byte secondSide = 0;
    /**
     * Indexed by side, this marks which sides are shown. Side 1 starts shown. Screen 24 shows the
     * side to move and hides the previous one, and buying item 2 sets side 0.
     */
    private boolean[] sideRevealed = {false, true, false};
    /**
     * The character chosen per side, -1 until picked. The selection cursor skips side 1's pick.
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
     * experience; [3] campaign character or -1; [4] position in the level sequence, reset to 1
     * when it restarts; [5] experience needed to level up.
     */
    private int[] profile = new int[6];
    private byte frameIndex = 0;
    /**
     * 32, 0 and 8 are Font.FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private Graphics graphics;
    private byte scrollOffset = 0;
    private byte messageId = 0;
    /**
     * Twelve flags, 0 until unlocked. From this file: 0 is the first win, 1 the computer side
     * defeated or left without a move, 6 five wins in a row, 7 the final campaign reward, and 11
     * level 8 with a score of 500 or more.
     */
    private byte[] achievements = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte hintIndex = 0;
    private byte flashTimer = 0;
    private byte effectIndex = 0;
    private byte effectTimer = 0;
    private byte winStreak = 0;
    private byte shakeTimer = 0;
    private byte popupTimer = 0;
    private int textLineCount = 0;
    private int visibleLines;
    private int scrollLine = 0;
    private boolean running = true;
    private long tickCount = 0L;
    private boolean frameDrawn = false;
    private int menuIndex = 0;
    private byte menuTop = 0;
    /**
     * Per star: [0] x, [1] y, [2] x step, [3] y step.
     */
    private final int[][] stars = new int[30][6];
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
    private byte cloudFrame = 0;
    private byte glowFrame = 0;
    private boolean soundEnabled = true;
    private int exitTicks = 0;
    private int keyCode = 0;
    private int idleTicks = 0;
    /**
     * This grants one free game. Main menu items 0 to 2 stay open while it is set, and it is
     * cleared and saved when that game's intro or result is confirmed. fullVersion makes it
     * irrelevant.
     */
    private boolean trialMode = true;
    private boolean fullVersion = false;
    private boolean extraUnlocked = false;
    private boolean allSlotsUnlocked = false;
    /**
     * One credit is spent per undo bought in the shop. A completed purchase adds 3, and item 1
     * adds 20 more.
     */
    private int itemCredits = 0;
    private byte levelPage;
    private boolean waitingDelay;
    private short[] effectHeights;
    private int panelTargetY;
    private int animEnd;
    private int animPos;
    private int panelY;
    private int panelBottom;
    private int skillX;
    private int skillY;
    private int skillLineCount;
    private int skillVisibleLines;
    private int[][] effectPoints;
    private int effectTick;
    private int effectAlpha;
    private int fadeStep;
    private int panelFrame;
    private byte skillEffect;
    private int scoreDelta;
    private int expGained;
    /**
     * Indexed by grid position 0 to 7, this gives aiLevel for the computer's character.
     */
    private final byte[] characterAiLevels;
    private int messageTicks;
    private short introLeftTarget;
    private short introRightTarget;
    private short introLeftX;
    private short introRightX;
    private short[][] risingSprites;
    private byte battleIntroTick;
    private short[][] sparkles;
    private int shakeX;
    private int shakeY;
    private int shakeAmplitude;
    private final byte[] pauseMenuItems;
    private final int displayWidth;
    private byte[] gameMenuItems;
    private final int displayHeight;
    private int shopIndex;
    private byte[] shopItems;
    private byte[] optionsMenuItems;
    /**
     * These chance tables hold percents, compared with nextRandom() % 100. The search reads [0]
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
    /**
     * The ranks tryRankToward tries, in this order.
     */
    private final byte[] attackRanks;
    private int storeState;
    private int purchaseItem;
    private int purchaseTicks;
    private byte purchaseState;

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
                // idleTicks counts frames while it is zero or positive; a negative value stops the
                // count.
                if (idleTicks >= 0) {
                    idleTicks++;
                }
                // The switch is labelled so a handler can leave the whole state switch with break
                // frame. That skips the rest of its own state's code, but not the key clearing,
                // repaint and wait after the switch.
                frame: switch (state) {
                    case 0:
                        updateSplash();
                        break;
                    case 1:
                        {
                            // Star x moves by [2] and is reset to nextRandom() % 240 past 240.
                            // Star y moves up by [3] and is reset to nextRandom() % 80 + 80 below
                            // 0.
                            for (int i = 0; i < 30; i++) {
                                stars[i][0] += stars[i][2];
                                if (stars[i][0] > 240) {
                                    stars[i][0] = nextRandom() % 240;
                                }
                                stars[i][1] -= stars[i][3];
                                if (stars[i][1] < 0) {
                                    stars[i][1] = nextRandom() % 80 + 80;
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
                                                                showPurchasePrompt(0);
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
                                                                levelFinished = 0;
                                                                resetSides();
                                                                loadCampaign();
                                                                // profile[3] stays -1 until a character is chosen on
                                                                // screen 10. Without one, selection comes first;
                                                                // otherwise the continue/new choice (18) opens.
                                                                if (profile[3] == -1) {
                                                                    setState((byte) 10);
                                                                } else {
                                                                    menuIndex = 0;
                                                                    setState((byte) 18);
                                                                }
                                                                releaseResource(0);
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
                                                            setState((byte) 10);
                                                            scrollLine = 0;
                                                            gridCursor = 0;
                                                            resetSides();
                                                            releaseResource(0);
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
                                                            setState((byte) 10);
                                                            gridCursor = 0;
                                                            scrollLine = 0;
                                                            releaseResource(0);
                                                            break;
                                                        case 3:
                                                            gridCursor = 0;
                                                            setState((byte) 25);
                                                            break;
                                                        case 4:
                                                            scrollLine = 0;
                                                            setState((byte) 7);
                                                            break;
                                                        case 5:
                                                            setState((byte) 5);
                                                            scrollLine = 0;
                                                            break;
                                                        case 6:
                                                            setState((byte) 4);
                                                            scrollLine = 0;
                                                            break;
                                                        case 7:
                                                            // state is assigned directly instead of through
                                                            // setState. State 9 plays 70 exit frames and then
                                                            // ends the loop.
                                                            state = 9;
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
                                                                setState((byte) 53);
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
                                                    if (++menuIndex > 7) {
                                                        menuIndex = 0;
                                                    }
                                                    break;
                                                case -3:
                                                case -1:
                                                case 50:
                                                    if (--menuIndex < 0) {
                                                        menuIndex = 7;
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
                                    updateEffects();
                                    updateTimers();
                                    // -6 opens state 31, whose confirmation calls concede, and -7
                                    // opens game menu 22. Both are checked before the selection
                                    // below, which reacts only to -5 and 53 in this phase.
                                    if (keyCode == -6) {
                                        setState((byte) 31);
                                    }
                                    if (keyCode == -7) {
                                        setState((byte) 22);
                                    }
                                    switch (turnState) {
                                        case 0:
                                            switch (keyCode) {
                                                case -5:
                                                case 53:
                                                    // Only a cell holding a piece of the side now
                                                    // arranging can be picked. Occupied means [4] != -1,
                                                    // and [6] is the owning side.
                                                    if (board[boardCursor][4] != -1 && (currentSide == 1 && board[boardCursor][6] == 1
                                                            || currentSide == 2 && board[boardCursor][6] == 2
                                                            || currentSide == 0 && board[boardCursor][6] == 0)) {
                                                        selectedCell = boardCursor;
                                                        turnState = 1;
                                                        playSound(4, 1);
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
                                                    if (board[boardCursor][4] != -1) {
                                                        // Picking the other side's piece shows message 4 and
                                                        // keeps the selection.
                                                        if (currentSide == firstSide && board[boardCursor][6] == secondSide
                                                                || currentSide == secondSide && board[boardCursor][6] == firstSide) {
                                                            messageId = 4;
                                                            setState((byte) 30);
                                                            break;
                                                        }
                                                        if (currentSide == 1 && board[boardCursor][6] == 1
                                                                || currentSide == 2 && board[boardCursor][6] == 2
                                                                || currentSide == 0 && board[boardCursor][6] == 0) {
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
                                                                short sourcePiece = board[source][4];
                                                                short targetPiece = board[target][4];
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
                                                                                    && (board[source][5] == 1
                                                                                    || board[target][5] == 1)) {
                                                                                swapResult = 2;
                                                                                break swap;
                                                                            }
                                                                        } else if (board[source][5] != 2
                                                                                || board[target][5] != 2) {
                                                                            swapResult = 3;
                                                                            break swap;
                                                                        }
                                                                    } else if (board[source][2] != 3 || board[target][2] != 3) {
                                                                        swapResult = 1;
                                                                        break swap;
                                                                    }
                                                                    // Both the board entries and each piece's own cell
                                                                    // field are swapped, so board[c][4] and pieces[p][3]
                                                                    // keep pointing at each other.
                                                                    board[source][4] = board[target][4];
                                                                    board[target][4] = sourcePiece;
                                                                    pieces[sourcePiece][3] = target;
                                                                    pieces[targetPiece][3] = source;
                                                                    swapResult = -1;
                                                                }
                                                                // -1 means the swap happened. Any other value is the
                                                                // message to show, and the selection stays so
                                                                // another target can be tried.
                                                                messageId = (byte) swapResult;
                                                                if (messageId != -1) {
                                                                    setState((byte) 30);
                                                                    break;
                                                                }
                                                            }
                                                            selectedCell = -1;
                                                            turnState = 0;
                                                            playSound(14, 1);
                                                        }
                                                        break;
                                                    }
                                                    // An empty target cell shows message 5. A cell owned
                                                    // by neither side falls through without any effect.
                                                    messageId = 5;
                                                    setState((byte) 30);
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
                                    // delayTicks advances only on even tickCount, so its 5 steps
                                    // take 9 or 10 frames, about one second. Nothing else in play
                                    // runs meanwhile.
                                    if (waitingDelay) {
                                        if ((tickCount & 1L) == 0L) {
                                            delayTicks++;
                                        }
                                        if (delayTicks >= 5) {
                                            delayTicks = 0;
                                            waitingDelay = false;
                                        }
                                    }
                                    if (!waitingDelay) {
                                        // A pending skill effect takes the turn over until its
                                        // panel closes.
                                        if (!waitingDelay && skillEffect != -1) {
                                            turnState = 6;
                                        } else if (turnState != 3 && turnState != 4 && turnState != 5 && turnState != 7) {
                                            // Side 0 is the computer. If it can no longer play,
                                            // the game ends with code 3 and achievement 1;
                                            // otherwise it moves this frame in turnState 2.
                                            if (currentSide == 0) {
                                                if (isSideDefeated()) {
                                                    if (achievements[1] == 0) {
                                                        unlockAchievement(1);
                                                    }
                                                    finishGame((byte) 3);
                                                } else {
                                                    turnState = 2;
                                                }
                                            } else if (currentSide == 1) {
                                                if (isSideDefeated()) {
                                                    // In two-player games, a defeated side leads to the
                                                    // revealed board and the game-over wait (turnState
                                                    // 7) instead of a scored result.
                                                    if (gameMode == 2) {
                                                        nextTurn();
                                                        revealBoard();
                                                        turnState = 7;
                                                    } else {
                                                        finishGame((byte) 4);
                                                    }
                                                }
                                            } else if (currentSide == 2 && isSideDefeated() && gameMode == 2) {
                                                revealBoard();
                                                nextTurn();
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
                                                        menuPage = 0;
                                                        setState((byte) 3);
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
                                                        if (board[boardCursor][4] > 3 && board[boardCursor][2] != 3 && (currentSide
                                                                == 1 && board[boardCursor][6] == 1
                                                                || currentSide == 2 && board[boardCursor][6] == 2
                                                                || currentSide == 0 && board[boardCursor][6] == 0)) {
                                                            selectedCell = boardCursor;
                                                            turnState = 1;
                                                            playSound(4, 1);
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
                                                            if (board[target][6] == currentSide && board[boardCursor][2] != 3) {
                                                                selectedCell = target;
                                                                playSound(4, 1);
                                                                break;
                                                            }
                                                            if (selectedCell != target) {
                                                                if (canMove(selectedCell, target)) {
                                                                    int result;
                                                                    // Among performMove results, 3 and 4 end the game,
                                                                    // and 6 and 7 reveal the board and enter the
                                                                    // game-over wait. Any other result just ends the
                                                                    // move.
                                                                    if ((result = performMove(selectedCell, target)) == 3) {
                                                                        finishGame((byte) 3);
                                                                    } else if (result == 4) {
                                                                        finishGame((byte) 4);
                                                                    } else if (result != 6 && result != 7) {
                                                                        selectedCell = -1;
                                                                        turnState = 0;
                                                                    } else {
                                                                        revealBoard();
                                                                        nextTurn();
                                                                        turnState = 7;
                                                                        playSound(11, 1);
                                                                    }
                                                                    // Every completed move passes the turn. In
                                                                    // two-player games, hand-over screen 24 follows; it
                                                                    // switches which side is shown.
                                                                    refreshBoard();
                                                                    nextTurn();
                                                                    if (gameMode == 2) {
                                                                        setState((byte) 24);
                                                                    }
                                                                    break;
                                                                }
                                                                // If canMove refuses, message 0 is shown and the
                                                                // selection stays.
                                                                messageId = 0;
                                                                setState((byte) 30);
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
                                                    int roll = nextRandom() % 100;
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
                                                    // performMove-style code, or -1 when no move was
                                                    // found. Every way out of tactics, whether a plain
                                                    // break in its body or break tactics, lands on the
                                                    // break after that loop, which then leaves search.
                                                    search: while (true) {
                                                        if (attacker >= 4) {
                                                            if (aiPieces[attacker][2] == 0) {
                                                                byte[] piece = aiPieces[attacker];
                                                                if (canMove(piece[3], keyCell)) {
                                                                    result = performMove(piece[3], keyCell);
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
                                                        if (board[guardCell][4] != -1 && board[guardCell][6] == 1) {
                                                            for (int defender = 24; defender >= 4; defender--) {
                                                                if (aiPieces[defender][2] == 0
                                                                        && board[aiPieces[defender][3]][2] != 3
                                                                        && canMove(aiPieces[defender][3], guardCell) && (aiPieces[defender][1]
                                                                        >= playerPieces[board[guardCell][4]][1]
                                                                        || aiPieces[defender][1] == 2)) {
                                                                    result = performMove(aiPieces[defender][3], guardCell);
                                                                    break search;
                                                                }
                                                            }
                                                        }
                                                        // row is a piece index. Pieces 6, 7 and 8 are tried
                                                        // in turn and advanced by continue; the code after
                                                        // that part runs once. Each may step into the empty
                                                        // cell above player piece 0 if isSafeCell accepts
                                                        // its rank there.
                                                        int row = 6;
                                                        tactics: while (true) {
                                                            if (row <= 8) {
                                                                byte[] piece = aiPieces[row];
                                                                if (aiPieces[row][2] == 0 && board[piece[3]][2] != 3) {
                                                                    byte frontCell = (byte) (playerPieces[0][3] - 5);
                                                                    if (board[frontCell][4] == -1 && canMove(piece[3], frontCell)
                                                                            && isSafeCell(aiPieces[row][1], frontCell)) {
                                                                        // The result of this call is ignored; the same pair
                                                                        // is checked again right before performMove.
                                                                        // Throughout this search, performMove always follows
                                                                        // a canMove of the same source and target, with no
                                                                        // other canMove or isSafeCell call in between. Keep
                                                                        // that order when adding or reordering rules.
                                                                        canMove(piece[3], frontCell);
                                                                        result = performMove(piece[3], frontCell);
                                                                        break;
                                                                    }
                                                                }
                                                                row++;
                                                                continue;
                                                            }
                                                            // This is a second try for the cell above player
                                                            // piece 0. If that cell is empty and safe for one of
                                                            // pieces 6 to 8, any rank in attackRanks that
                                                            // tryRankToward can bring there is used.
                                                            for (int pieceIndex = 6; pieceIndex <= 8; pieceIndex++) {
                                                                byte[] piece = aiPieces[pieceIndex];
                                                                if (aiPieces[pieceIndex][2] == 0 && board[piece[3]][2] != 3) {
                                                                    byte frontCell = (byte) (playerPieces[0][3] - 5);
                                                                    if (board[frontCell][4] == -1
                                                                            && isSafeCell(aiPieces[pieceIndex][1], frontCell)) {
                                                                        for (int rank = 0; rank < attackRanks.length; rank++) {
                                                                            int rankMove;
                                                                            if ((rankMove = tryRankToward(attackRanks[rank], frontCell)) != -1) {
                                                                                result = rankMove;
                                                                                break tactics;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // tryReachCell, tryRankToward, tryCaptureFrom and
                                                            // pickFallbackMove return -1 when they find no move,
                                                            // and the move's result code otherwise. Neighbours
                                                            // of player piece 0 are tried in the order left,
                                                            // right, above. Example: piece 0 on cell 57 gives
                                                            // 56, 58 and 52. These offsets need player piece 0
                                                            // at least one row from the top.
                                                            int reach;
                                                            if ((reach = tryReachCell((byte) (playerPieces[0][3] - 1))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            if ((reach = tryReachCell((byte) (playerPieces[0][3] + 1))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            if ((reach = tryReachCell((byte) (playerPieces[0][3] - 5))) != -1) {
                                                                result = reach;
                                                                break;
                                                            }
                                                            // The piece counts as surrounded when all three
                                                            // neighbours are occupied, by either side. In that
                                                            // case the wider ring below is skipped.
                                                            int surrounded = 0;
                                                            if (board[playerPieces[0][3] - 1][4] != -1
                                                                    && board[playerPieces[0][3] + 1][4] != -1
                                                                    && board[playerPieces[0][3] - 5][4] != -1) {
                                                                surrounded = 1;
                                                            }
                                                            if (surrounded == 0) {
                                                                // These are cells of the next ring around player
                                                                // piece 0. With piece 0 on 57, the first three are
                                                                // 51, 53 and 47.
                                                                if ((reach = tryReachCell((byte) (playerPieces[0][3] - 1 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = tryReachCell((byte) (playerPieces[0][3] + 1 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = tryReachCell((byte) (playerPieces[0][3] - 5 - 5)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = tryReachCell((byte) (playerPieces[0][3] - 5 - 1)))
                                                                        != -1) {
                                                                    result = reach;
                                                                    break;
                                                                }
                                                                if ((reach = tryReachCell((byte) (playerPieces[0][3] - 5 + 1)))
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
                                                                if (board[ownCell][4] != -1 && board[ownCell][6] == 1
                                                                        && board[ownCell][2] != 3 && board[ownCell][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && board[aiPieces[defender][3]][2] != 3
                                                                                && canMove(aiPieces[defender][3], (byte) ownCell)
                                                                                && (aiPieces[defender][1]
                                                                                >= playerPieces[board[ownCell][4]][1]
                                                                                || aiPieces[defender][1] == 2)) {
                                                                            result = performMove(aiPieces[defender][3], (byte) ownCell);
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
                                                            // canMove pairs.
                                                            for (int ownCell = 0; ownCell < 10; ownCell++) {
                                                                if (board[ownCell][4] != -1 && board[ownCell][6] == 1
                                                                        && board[ownCell][2] != 3 && board[ownCell][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && board[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1]
                                                                                >= playerPieces[board[ownCell][4]][1]
                                                                                || aiPieces[defender][1] == 2)) {
                                                                            for (int cell = 0; cell < 60; cell++) {
                                                                                if (canMove((byte) ownCell, (byte) cell)
                                                                                        && canMove(aiPieces[defender][3], (byte) cell)) {
                                                                                    if (board[cell][4] == -1) {
                                                                                        result = performMove(aiPieces[defender][3], (byte) cell);
                                                                                        break tactics;
                                                                                    }
                                                                                    if (board[cell][6] == 1 && aiPieces[defender][1]
                                                                                            >= playerPieces[board[cell][4]][1]) {
                                                                                        result = performMove(aiPieces[defender][3], (byte) cell);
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
                                                                if (aiPieces[pieceIndex][2] == 0 && board[piece[3]][2] != 3) {
                                                                    for (int enemy = 1; enemy <= 3; enemy++) {
                                                                        if (playerPieces[enemy][2] == 0
                                                                                && canMove(piece[3], playerPieces[enemy][3])
                                                                                && (roll = nextRandom() % 100) < chances[4]) {
                                                                            result = performMove(piece[3], playerPieces[enemy][3]);
                                                                            break tactics;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Player pieces 1 to 3 still in play are then
                                                            // approached by each rank in attackRanks, in order.
                                                            for (int enemy = 1; enemy <= 3; enemy++) {
                                                                if (playerPieces[enemy][2] == 0) {
                                                                    for (int rank = 0; rank < attackRanks.length; rank++) {
                                                                        int rankMove;
                                                                        if ((rankMove = tryRankToward(attackRanks[rank],
                                                                                playerPieces[enemy][3])) != -1) {
                                                                            result = rankMove;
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
                                                                if (aiPieces[pieceIndex][2] == 0 && board[piece[3]][2] != 3) {
                                                                    for (int enemy = 5; enemy >= 4; enemy--) {
                                                                        if (playerPieces[enemy][2] == 0
                                                                                && canMove(piece[3], playerPieces[enemy][3])) {
                                                                            result = performMove(piece[3], playerPieces[enemy][3]);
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
                                                                if (aiPieces[pieceIndex][2] == 0 && board[piece[3]][2] != 3
                                                                        && piece[1] != 11 && piece[3] >= 50) {
                                                                    targets: for (int enemy = 24; enemy >= 0; enemy--) {
                                                                        if (playerPieces[enemy][2] == 0 && playerPieces[enemy][3] >= 50
                                                                                && (playerPieces[0][5] != 1
                                                                                || board[playerPieces[enemy][3]][2] != 3)
                                                                                && playerPieces[enemy][6] == -1
                                                                                && canMove(piece[3], playerPieces[enemy][3])) {
                                                                            // If the computer piece's rank is not above the
                                                                            // enemy's, or the enemy's rank is 1 or 2, it does
                                                                            // not attack. It tries tryCaptureFrom first. Failing
                                                                            // that, it moves to the lowest-numbered empty,
                                                                            // reachable, non-type-3 cell with chance chances[3];
                                                                            // on a miss it records that move and goes on to the
                                                                            // next enemy.
                                                                            if (piece[1] <= playerPieces[enemy][1]
                                                                                    || playerPieces[enemy][1] == 2
                                                                                    || playerPieces[enemy][1] == 1) {
                                                                                int capture;
                                                                                if ((capture = tryCaptureFrom(piece[3])) != -1) {
                                                                                    result = capture;
                                                                                    break tactics;
                                                                                }
                                                                                int cell = 0;
                                                                                while (true) {
                                                                                    if (cell >= 60) {
                                                                                        continue targets;
                                                                                    }
                                                                                    if (board[cell][2] != 3 && board[cell][4] == -1
                                                                                            && canMove(piece[3], (byte) cell)) {
                                                                                        if ((roll = nextRandom() % 100) < chances[3]) {
                                                                                            result = performMove(piece[3], (byte) cell);
                                                                                            break tactics;
                                                                                        }
                                                                                        addCandidate(piece[3], (byte) cell);
                                                                                        continue targets;
                                                                                    }
                                                                                    cell++;
                                                                                }
                                                                            }
                                                                            // Otherwise the computer piece attacks with chance
                                                                            // chances[1]. A miss records the capture as a
                                                                            // candidate, and the next enemy is tried.
                                                                            if ((roll = nextRandom() % 100) < chances[1]) {
                                                                                result = performMove(piece[3], playerPieces[enemy][3]);
                                                                                break tactics;
                                                                            }
                                                                            addCandidate(piece[3], playerPieces[enemy][3]);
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
                                                                        && board[enemyPiece[3]][2] != 3
                                                                        && board[enemyPiece[3]][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && board[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1] >= enemyPiece[1]
                                                                                || enemy >= 19 && aiPieces[defender][1] == 2)
                                                                                && canMove(aiPieces[defender][3], enemyPiece[3])) {
                                                                            if ((roll = nextRandom() % 100) < chances[1]) {
                                                                                result = performMove(aiPieces[defender][3], enemyPiece[3]);
                                                                                break tactics;
                                                                            }
                                                                            addCandidate(aiPieces[defender][3], enemyPiece[3]);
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
                                                                        && board[enemyPiece[3]][2] != 3
                                                                        && board[enemyPiece[3]][2] != 2) {
                                                                    for (int defender = 24; defender >= 4; defender--) {
                                                                        if (aiPieces[defender][2] == 0
                                                                                && board[aiPieces[defender][3]][2] != 3
                                                                                && (aiPieces[defender][1] >= enemyPiece[1]
                                                                                || enemy >= 19 && aiPieces[defender][1] == 2)) {
                                                                            for (int cell = 0; cell < 60; cell++) {
                                                                                if (board[cell][4] == -1
                                                                                        && canMove(enemyPiece[3], (byte) cell)
                                                                                        && canMove(aiPieces[defender][3], (byte) cell)) {
                                                                                    result = performMove(aiPieces[defender][3], (byte) cell);
                                                                                    break tactics;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The fallback is tried here at most once per turn.
                                                            // fallbackTried stops the last step from calling
                                                            // pickFallbackMove a second time.
                                                            int fallbackTried = 0;
                                                            // This is the latest roll from any earlier rule that
                                                            // rolled, or the first roll if none did. A different
                                                            // rule order therefore changes how often the
                                                            // fallback is tried.
                                                            if (roll < chances[0]) {
                                                                fallbackTried = 1;
                                                                int fallback;
                                                                if ((fallback = pickFallbackMove()) != -1) {
                                                                    result = fallback;
                                                                    break;
                                                                }
                                                            }
                                                            // This rule covers pieces 17 to 24 and 6 to 8 on
                                                            // cells of neither type 3 nor type 2. For each
                                                            // piece, enemies 24 down to 9 with a higher rank are
                                                            // tested with canMove from this piece to the enemy's
                                                            // cell. On the first hit, the piece tries
                                                            // tryCaptureFrom, then the highest-numbered empty,
                                                            // reachable, non-type-3 cell that isSafeCell
                                                            // accepts.
                                                            for (int pieceIndex = 24; pieceIndex >= 6; pieceIndex--) {
                                                                if ((pieceIndex >= 17 || pieceIndex >= 6 && pieceIndex <= 8)
                                                                        && aiPieces[pieceIndex][2] == 0
                                                                        && board[aiPieces[pieceIndex][3]][2] != 3
                                                                        && board[aiPieces[pieceIndex][3]][2] != 2) {
                                                                    byte[] piece = aiPieces[pieceIndex];
                                                                    byte pieceRank = piece[1];
                                                                    byte pieceCell = piece[3];
                                                                    int enemy = 24;
                                                                    while (true) {
                                                                        int safe;
                                                                        if (enemy > 8) {
                                                                            if (playerPieces[enemy][2] != 0 || playerPieces[enemy][1] <= pieceRank
                                                                                    || !canMove(pieceCell, playerPieces[enemy][3])) {
                                                                                enemy--;
                                                                                continue;
                                                                            }
                                                                            safe = 0;
                                                                        } else {
                                                                            safe = 1;
                                                                        }
                                                                        // a stronger enemy can reach this piece: move it away
                                                                        if (safe == 0) {
                                                                            int capture;
                                                                            if ((capture = tryCaptureFrom(piece[3])) != -1) {
                                                                                result = capture;
                                                                                break tactics;
                                                                            }
                                                                            for (int cell = 59; cell >= 0; cell--) {
                                                                                if (board[cell][4] == -1
                                                                                        && board[cell][2] != 3
                                                                                        && canMove(piece[3], (byte) cell)
                                                                                        && isSafeCell(piece[1], cell)) {
                                                                                    // The same pair is checked again just before
                                                                                    // performMove, because isSafeCell ran after canMove
                                                                                    // in the condition; see the note in the first
                                                                                    // tactics rule.
                                                                                    canMove(piece[3], (byte) cell);
                                                                                    result = performMove(piece[3], (byte) cell);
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
                                                                        && board[aiPieces[pieceIndex][3]][2] != 3
                                                                        && pieceIndex + 5 <= 59) {
                                                                    if (board[pieceIndex + 5][4] == -1) {
                                                                        openLanes++;
                                                                    } else if (aiPieces[board[pieceIndex + 5][4]][1] != 1) {
                                                                        openLanes++;
                                                                    }
                                                                }
                                                            }
                                                            // With fewer than 5 counted, each piece in play off
                                                            // type 3 cells looks for the highest-numbered empty,
                                                            // reachable, non-type-3 cell that isSafeCell
                                                            // accepts. It moves there with chance chances[3].
                                                            // Otherwise it records that cell and stops looking
                                                            // for this piece, so each piece adds at most one
                                                            // candidate here.
                                                            if (openLanes < 5) {
                                                                for (int pieceIndex = 24; pieceIndex >= 4; pieceIndex--) {
                                                                    if (aiPieces[pieceIndex][2] == 0
                                                                            && board[aiPieces[pieceIndex][3]][2] != 3) {
                                                                        byte[] piece = aiPieces[pieceIndex];
                                                                        for (int cell = 59; cell >= 0; cell--) {
                                                                            if (board[cell][4] == -1 && board[cell][2] != 3
                                                                                    && canMove(piece[3], (byte) cell)
                                                                                    && isSafeCell(piece[1], cell)) {
                                                                                if (nextRandom() % 100 < chances[3]) {
                                                                                    // The same pair is checked again just before
                                                                                    // performMove, because isSafeCell ran after canMove
                                                                                    // in the condition.
                                                                                    canMove(piece[3], (byte) cell);
                                                                                    result = performMove(piece[3], (byte) cell);
                                                                                    break tactics;
                                                                                }
                                                                                addCandidate(piece[3], (byte) cell);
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
                                                                        && board[aiPieces[pieceIndex][3]][2] != 3) {
                                                                    byte[] piece = aiPieces[pieceIndex];
                                                                    for (int cell = 59; cell >= 0; cell--) {
                                                                        if (board[cell][4] == -1 && board[cell][2] != 3
                                                                                && canMove(piece[3], (byte) cell)) {
                                                                            if (nextRandom() % 100 < chances[3]) {
                                                                                result = performMove(piece[3], (byte) cell);
                                                                                break tactics;
                                                                            }
                                                                            addCandidate(piece[3], (byte) cell);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // nothing chosen yet: play one of the recorded candidates at random
                                                            if (candidateCount != 0) {
                                                                int pick = nextRandom() % candidateCount;
                                                                // The candidate was recorded earlier, so its pair is
                                                                // checked again here; the last canMove call belonged
                                                                // to some other pair.
                                                                canMove(candidateMoves[pick][0], candidateMoves[pick][1]);
                                                                result = performMove(candidateMoves[pick][0], candidateMoves[pick][1]);
                                                                break;
                                                            }
                                                            // -1 here means the computer has no move at all.
                                                            // Below, that counts as its defeat, exactly like
                                                            // isSideDefeated for side 0, including achievement
                                                            // 1.
                                                            result = fallbackTried == 0 ? pickFallbackMove() : -1;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                    // Codes 3 and 4 end the game. Any other code passes
                                                    // the turn to side 1 with nothing selected.
                                                    // refreshBoard runs in every case.
                                                    if (result == 3) {
                                                        finishGame((byte) 3);
                                                    } else if (result == 4) {
                                                        finishGame((byte) 4);
                                                    } else if (result == -1) {
                                                        if (achievements[1] == 0) {
                                                            unlockAchievement(1);
                                                        }
                                                        finishGame((byte) 3);
                                                    } else {
                                                        nextTurn();
                                                        turnState = 0;
                                                        selectedCell = -1;
                                                    }
                                                    refreshBoard();
                                                    break;
                                                }
                                            case 3:
                                            case 4:
                                            case 5:
                                                stepAnimation();
                                                updateResultAnimation();
                                                // Keys are ignored until the result animation
                                                // reaches its end.
                                                if (animPos == animEnd) {
                                                    switch (keyCode) {
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            // Without the full version, the free game ends here.
                                                            // trialMode is cleared and saved, and the purchase
                                                            // prompt opens over the main menu.
                                                            if (fullVersion) {
                                                                releaseResource(8);
                                                                resetAnimation();
                                                                // In the campaign (mode 0), levelFinished tells
                                                                // state 20 the level has been played. Screen 20 is
                                                                // set first and score screen 26 last, after the
                                                                // profile is updated.
                                                                if (gameMode == 0) {
                                                                    levelFinished = 1;
                                                                    if (turnState == 3) {
                                                                        recordResult((byte) 1);
                                                                        winStreak++;
                                                                        setState((byte) 20);
                                                                        if (achievements[6] == 0 && winStreak >= 5) {
                                                                            unlockAchievement(6);
                                                                        }
                                                                        if (achievements[0] == 0) {
                                                                            unlockAchievement(0);
                                                                        }
                                                                    } else if (turnState == 4) {
                                                                        recordResult((byte) 0);
                                                                        winStreak = 0;
                                                                        setState((byte) 20);
                                                                    } else {
                                                                        // turnState 5 saves progress, clears saved slot 0 if
                                                                        // it is usable, opens the new/load choice 11 and
                                                                        // resets the win streak.
                                                                        saveProgress();
                                                                        if (isSlotUsable(0)) {
                                                                            clearSavedGame();
                                                                        }
                                                                        setState((byte) 11);
                                                                        winStreak = 0;
                                                                    }
                                                                    if (turnState == 3) {
                                                                        profile[1] += 2;
                                                                        // Experience for a win is 10 × (level value −
                                                                        // profile[0] / 3), and at least 10. Example: value 4
                                                                        // at profile level 5 gives 10 × (4 − 1) = 30. Value
                                                                        // 1 at level 8 gives −10, which is raised to 10.
                                                                        expGained = Math.max(10,
                                                                                10 * (levels[levelSlots[0][1]][3]
                                                                                - profile[0] / 3));
                                                                        scoreDelta = 2;
                                                                        profile[2] += expGained;
                                                                        // Crossing profile[5] raises the level once per win,
                                                                        // capped at 8; levelUp is still called at the cap.
                                                                        if (profile[2] >= profile[5]) {
                                                                            if (++profile[0] > 8) {
                                                                                profile[0] = 8;
                                                                            }
                                                                            levelUp();
                                                                        }
                                                                        if (achievements[11] == 0 && profile[0] == 8
                                                                                && profile[1] >= 500) {
                                                                            unlockAchievement(11);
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
                                                                    setState((byte) 26);
                                                                } else {
                                                                    returnToMenu();
                                                                    // Outside the campaign, only games against the
                                                                    // computer change the win streak; two-player results
                                                                    // leave it alone.
                                                                    if (gameMode != 2) {
                                                                        if (turnState == 3) {
                                                                            if (achievements[0] == 0) {
                                                                                unlockAchievement(0);
                                                                            }
                                                                            winStreak++;
                                                                            if (achievements[6] == 0 && winStreak >= 5) {
                                                                                unlockAchievement(6);
                                                                            }
                                                                        } else {
                                                                            winStreak = 0;
                                                                        }
                                                                    }
                                                                }
                                                                if (achievements[6] == 0) {
                                                                    saveAchievements();
                                                                }
                                                                break;
                                                            }
                                                            trialMode = false;
                                                            saveStoreData();
                                                            returnToMenu();
                                                            showPurchasePrompt(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 6:
                                                {
                                                    // Two-player games and battleAnimMode 2 skip the
                                                    // effect. Resources 13 + skillEffect and 25 are
                                                    // released at once, and play continues.
                                                    if (gameMode == 2) {
                                                        resetAnimation();
                                                        turnState = 0;
                                                        releaseResource(skillEffect + 13);
                                                        releaseResource(25);
                                                        break;
                                                    }
                                                    // If the computer is to move, turnState 2 lets it
                                                    // move on the next frame.
                                                    if (battleAnimMode == 2) {
                                                        releaseResource(skillEffect + 13);
                                                        releaseResource(25);
                                                        resetAnimation();
                                                        if (currentSide == 0) {
                                                            turnState = 2;
                                                            break;
                                                        }
                                                        turnState = 0;
                                                        break;
                                                    }
                                                    stepAnimation();
                                                    if (animPos == animEnd) {
                                                        effectTick++;
                                                        // effectAlpha falls by fadeStep on ticks 2 to 12 and
                                                        // stops at 0.
                                                        if (effectTick > 1 && effectTick < 13) {
                                                            effectAlpha -= fadeStep;
                                                            if (effectAlpha < 0) {
                                                                effectAlpha = 0;
                                                            }
                                                        }
                                                        // Effect 9 keeps its own timeline and reads no keys.
                                                        // The sound plays at tick 12. Each point's [0] grows
                                                        // by 21 and [1] by 16 on ticks 1 to 11, 231 and 176
                                                        // in all. The effect closes itself after tick 25,
                                                        // about 2.6 s.
                                                        if (skillEffect == 9) {
                                                            if (effectTick == 12) {
                                                                playSound(10, 1);
                                                            }
                                                            delayTicks++;
                                                            if (effectTick < 12) {
                                                                for (int i = 0; i < 3; i++) {
                                                                    effectPoints[i][0] += 21;
                                                                    effectPoints[i][1] += 16;
                                                                }
                                                            }
                                                            if (effectTick > 25) {
                                                                releaseResource(skillEffect + 13);
                                                                releaseResource(25);
                                                                resetAnimation();
                                                                if (currentSide == 0) {
                                                                    turnState = 2;
                                                                } else {
                                                                    turnState = 0;
                                                                }
                                                                effectTick = 0;
                                                            }
                                                            break;
                                                        }
                                                        // From tick 37 the panel slides 30 per frame until
                                                        // panelY reaches panelTargetY and panelBottom
                                                        // reaches panelTargetY + 20 +
                                                        // effectHeights[skillEffect]. panelFrame stops at
                                                        // 10.
                                                        if (effectTick > 36) {
                                                            panelY += 30;
                                                            panelBottom += 30;
                                                            if (++panelFrame >= 10) {
                                                                panelFrame = 10;
                                                            }
                                                            if (panelY >= panelTargetY) {
                                                                panelY = panelTargetY;
                                                            }
                                                            if (panelBottom >= panelTargetY + 20 + effectHeights[skillEffect]) {
                                                                panelBottom = panelTargetY + 20 + effectHeights[skillEffect];
                                                            }
                                                        }
                                                        // close the skill panel on its own after a while
                                                        if (effectTick >= 400) {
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
                                                                if (effectTick < 36) {
                                                                    effectTick = 36;
                                                                    effectAlpha = 0;
                                                                    break;
                                                                }
                                                                // Effect resources are numbered 13 + skillEffect and
                                                                // are released together with 25 on every way out.
                                                                releaseResource(skillEffect + 13);
                                                                releaseResource(25);
                                                                resetAnimation();
                                                                effectTick = 0;
                                                                if (currentSide == 0) {
                                                                    turnState = 2;
                                                                    break;
                                                                }
                                                                turnState = 0;
                                                                break;
                                                            case -2:
                                                            case 56:
                                                                // Scrolling stops once the last skillVisibleLines
                                                                // lines are shown.
                                                                if (scrollLine < skillLineCount - skillVisibleLines) {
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
                                                        saveStoreData();
                                                        returnToMenu();
                                                        showPurchasePrompt(0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        updateEffects();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 3:
                        {
                            // menuPage 0 is the list, 1 the notice after saving, and 2 the
                            // save-and-quit question.
                            if (menuPage == 0) {
                                switch (keyCode) {
                                    case -7:
                                        closeScreen();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Entries are item ids taken from optionsMenuItems, so the
                                        // ids hold whatever order the list has.
                                        switch (optionsMenuItems[menuIndex]) {
                                            case 0:
                                                closeScreen();
                                                break;
                                            case 1:
                                                if (gameMode == 0) {
                                                    saveMatch();
                                                    break;
                                                }
                                                messageId = 6;
                                                setState((byte) 30);
                                                break;
                                            case 2:
                                                setState((byte) 7);
                                                break;
                                            case 3:
                                                setState((byte) 5);
                                                break;
                                            case 5:
                                                // Quitting without the full version uses up the free
                                                // game, just like finishing it.
                                                if (!fullVersion) {
                                                    trialMode = false;
                                                    saveStoreData();
                                                    returnToMenu();
                                                    showPurchasePrompt(0);
                                                    break;
                                                }
                                                if (gameMode == 0) {
                                                    menuPage = 2;
                                                    break;
                                                }
                                                returnToMenu();
                                                break;
                                            case 9:
                                                shopIndex = 0;
                                                scrollLine = 0;
                                                setState((byte) 32);
                                                break;
                                            case 10:
                                                // lastMove[3] is -1 until a move is recorded; both
                                                // viewing and undoing need one.
                                                if (lastMove[3] != -1) {
                                                    closeScreen();
                                                    setState((byte) 23);
                                                    break;
                                                }
                                                messageId = 8;
                                                setState((byte) 30);
                                                break;
                                            case 11:
                                                // Undo is refused in two-player games with message
                                                // 7.
                                                if (gameMode != 2) {
                                                    if (lastMove[3] != -1) {
                                                        undoMove();
                                                        closeScreen();
                                                        break;
                                                    }
                                                    messageId = 8;
                                                    setState((byte) 30);
                                                    break;
                                                }
                                                messageId = 7;
                                                setState((byte) 30);
                                                break;
                                            case 12:
                                                setState((byte) 25);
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
                            if (menuPage == 1) {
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
                                        menuPage = 0;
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
                                    saveMatch();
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
                                closeScreen();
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
                        updateLogoScreens();
                        break;
                    case 8:
                        {
                            switch (keyCode) {
                                case -7:
                                    // Sound choice: -7 declines and either other soft key accepts.
                                    // State 1 is set directly.
                                    soundEnabled = false;
                                    state = 1;
                                    break;
                                case -6:
                                case -5:
                                    state = 1;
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
                        if (++exitTicks <= 70) {
                            drawExitStep(1, exitTicks);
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
                                    closeScreen();
                                    break;
                                case -6:
                                case -5:
                                    switch (mode) {
                                        case 0:
                                            profile[3] = gridCursor;
                                            initLevel();
                                            resetLevels();
                                            saveLevels();
                                            setState((byte) 17);
                                            saveProgress();
                                            break;
                                        case 1:
                                            if (currentSide == 0) {
                                                if (gridCursor != chosenCharacters[1]) {
                                                    chosenCharacters[0] = gridCursor;
                                                    aiLevel = characterAiLevels[gridCursor];
                                                    setState((byte) 11);
                                                    menuIndex = 0;
                                                    saveProgress();
                                                }
                                                break;
                                            }
                                            chosenCharacters[currentSide] = gridCursor;
                                            nextTurn();
                                            break;
                                        case 2:
                                            if (currentSide == 2) {
                                                if (gridCursor != chosenCharacters[1]) {
                                                    chosenCharacters[2] = gridCursor;
                                                    aiLevel = characterAiLevels[gridCursor];
                                                    saveProgress();
                                                    setState((byte) 11);
                                                    setState((byte) 24);
                                                    menuIndex = 0;
                                                }
                                                break;
                                            }
                                            chosenCharacters[currentSide] = gridCursor;
                                            nextTurn();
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
                                            beginMatch();
                                            break;
                                        case 1:
                                            menuIndex = 0;
                                            playPhase = 0;
                                            turnState = 0;
                                            setState((byte) 16);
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
                                    closeScreen();
                                    // In two-player arranging, the battle intro follows side 2's
                                    // arrangement. After side 1's, arrangement screen 11 opens for
                                    // the other side. In both cases hand-over screen 24 is set
                                    // last, and the turn passes.
                                    if (gameMode == 2) {
                                        if (currentSide == 2) {
                                            prepareBattleIntro();
                                            setState((byte) 15);
                                            setState((byte) 24);
                                        } else {
                                            setState((byte) 11);
                                            setState((byte) 24);
                                        }
                                        nextTurn();
                                        break;
                                    }
                                    // Other modes go to intro 15 with effect screen 33 set after
                                    // it.
                                    prepareBattleIntro();
                                    setState((byte) 15);
                                    setState((byte) 33);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    closeScreen();
                                    menuIndex = 0;
                                    setState((byte) 13);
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
                                    closeScreen();
                                    if (gameMode == 2) {
                                        if (currentSide == 2) {
                                            prepareBattleIntro();
                                            setState((byte) 15);
                                            setState((byte) 24);
                                        } else {
                                            setState((byte) 11);
                                            setState((byte) 24);
                                        }
                                        nextTurn();
                                        break;
                                    }
                                    prepareBattleIntro();
                                    setState((byte) 15);
                                    setState((byte) 33);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    setState((byte) 14);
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
                                        showPurchasePrompt(4);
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
                                        showPurchasePrompt(4);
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
                                    closeScreen();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    {
                                        // Both the confirmation and the slot list are closed
                                        // before saving to the slot picked in state 13 (0 to 4).
                                        closeScreen();
                                        closeScreen();
                                        saveToSlot(menuIndex);
                                        if (gameMode == 2) {
                                            if (currentSide == 2) {
                                                prepareBattleIntro();
                                                setState((byte) 15);
                                                setState((byte) 24);
                                            } else {
                                                setState((byte) 11);
                                                setState((byte) 24);
                                            }
                                            nextTurn();
                                            break;
                                        }
                                        prepareBattleIntro();
                                        setState((byte) 15);
                                        setState((byte) 33);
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
                                playSound(3, 1);
                            }
                            introLeftX += 30;
                            introRightX -= 30;
                            // Both parts snap to their targets together once the left one arrives;
                            // only then does the animation step.
                            if (introLeftX >= introLeftTarget) {
                                introLeftX = introLeftTarget;
                                introRightX = introRightTarget;
                                stepAnimation();
                            }
                            if (animPos == animEnd) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Starting a match from the intro uses up the free game.
                                        if (trialMode) {
                                            trialMode = false;
                                            saveStoreData();
                                        }
                                        closeScreen();
                                        releaseResource(12);
                                        resetAnimation();
                                        beginMatch();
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
                                    closeScreen();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // Moving through the list previews each usable slot. An
                                    // unusable slot brings up short notice 29 instead.
                                    if (isSlotUsable(menuIndex)) {
                                        previewSlot();
                                        beginMatch();
                                        break;
                                    }
                                    setState((byte) 29);
                                    break;
                                case -4:
                                case -2:
                                case 56:
                                    if (++menuIndex > 4) {
                                        menuIndex = 0;
                                    }
                                    if (isSlotUsable(menuIndex)) {
                                        previewSlot();
                                        break;
                                    }
                                    setState((byte) 29);
                                    break;
                                case -3:
                                case -1:
                                case 50:
                                    if (--menuIndex < 0) {
                                        menuIndex = 4;
                                    }
                                    if (isSlotUsable(menuIndex)) {
                                        previewSlot();
                                        break;
                                    }
                                    setState((byte) 29);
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
                                    if (menuPage == 0) {
                                        menuPage = 2;
                                        break;
                                    }
                                    menuPage = 0;
                                    returnToMenu();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    if (menuPage == 0) {
                                        if (levelFinished == 0) {
                                            setState((byte) 20);
                                            break;
                                        }
                                        // To start the level, progress is stored, both sides'
                                        // resources are released and the pieces are set up before
                                        // intro 15 and effect 33.
                                        saveProgress();
                                        turnState = 0;
                                        storeProgress();
                                        resetSelection();
                                        releaseResource(firstSide);
                                        releaseResource(secondSide);
                                        setupPieces();
                                        prepareBattleIntro();
                                        setState((byte) 15);
                                        setState((byte) 33);
                                        break;
                                    }
                                    if (menuPage == 2) {
                                        saveCampaignGame();
                                        break;
                                    }
                                    menuPage = 0;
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
                                            setState((byte) 19);
                                            break;
                                        case 1:
                                            {
                                                selectedCell = -1;
                                                loadCampaign();
                                                if (profile[3] == -1) {
                                                    setState((byte) 10);
                                                    break;
                                                }
                                                // Continuing changes nothing if loadSavedProgress
                                                // fails.
                                                if (loadSavedProgress()) {
                                                    storeProgress();
                                                    setState((byte) 17);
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
                                    closeScreen();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // The campaign, levels and stats are wiped before a new
                                    // character is chosen.
                                    resetCampaign();
                                    resetLevels();
                                    resetStats();
                                    levelFinished = 0;
                                    initLevel();
                                    saveLevels();
                                    closeScreen();
                                    setState((byte) 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 20:
                        {
                            if (levelFinished == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        {
                                            levelFinished = 0;
                                            // 0: next level, 1: campaign done, 2: campaign done with the final reward
                                            int outcome = 0;
                                            // levels[i][2] == 2 marks a cleared level. If the
                                            // current level was already cleared, the sequence
                                            // restarts at position 1. Seven of the eight cleared
                                            // also ends it, with outcome 2 when achievement 7 is
                                            // not yet earned and the current level's [0] is 0.
                                            if (levels[levelSlots[0][0]][2] == 2) {
                                                resetLevels();
                                                profile[4] = 1;
                                                outcome = 1;
                                            } else {
                                                int cleared = 0;
                                                for (int i = 0; i < 8; i++) {
                                                    if (levels[i][2] == 2) {
                                                        cleared++;
                                                    }
                                                }
                                                if (cleared == 7) {
                                                    outcome = 1;
                                                    if (achievements[7] == 0 && levels[levelSlots[0][0]][0] == 0) {
                                                        outcome = 2;
                                                    }
                                                    resetLevels();
                                                    profile[4] = 1;
                                                }
                                            }
                                            // Outcome 0 moves on to the next level and position;
                                            // outcome 2 also opens reward screen 28 and unlocks
                                            // achievement 7.
                                            int rewardFinal = 0;
                                            if (outcome == 0) {
                                                advanceLevel();
                                                profile[4]++;
                                            } else if (outcome == 2) {
                                                rewardFinal = 1;
                                            }
                                            storeProgress();
                                            // Position 1 means the sequence just restarted, so
                                            // play goes back to level map 17.
                                            if (profile[4] == 1) {
                                                setState((byte) 17);
                                            }
                                            if (rewardFinal != 0 && achievements[7] == 0) {
                                                achievements[7] = 1;
                                                saveAchievements();
                                                setState((byte) 28);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Before a level (levelFinished 0), -7 pauses. Select saves, clears
                            // slot 0 if it is usable and opens the new/load choice.
                            switch (keyCode) {
                                case -7:
                                    menuIndex = 0;
                                    setState((byte) 21);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    saveProgress();
                                    if (isSlotUsable(0)) {
                                        clearSavedGame();
                                    }
                                    setState((byte) 11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 21:
                        {
                            if (menuPage == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (exitPending == 1) {
                                            exitPending = 0;
                                            returnToMenu();
                                        }
                                        menuPage = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (menuPage == 0) {
                                switch (keyCode) {
                                    case -7:
                                        closeScreen();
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
                                                closeScreen();
                                                break frame;
                                            case 1:
                                                if (levelFinished != 1) {
                                                    saveCampaignGame();
                                                }
                                                break frame;
                                            case 2:
                                                setState((byte) 7);
                                                break frame;
                                            case 3:
                                                if (levelFinished != 1) {
                                                    menuIndex = 0;
                                                    menuTop = 0;
                                                    closeScreen();
                                                    closeScreen();
                                                    setState((byte) 17);
                                                    break frame;
                                                }
                                                break;
                                            case 4:
                                                if (levelFinished != 1) {
                                                    menuPage = 2;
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
                                    if (levelFinished != 1) {
                                        saveCampaignGame();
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
                            if (menuPage == 0) {
                                switch (keyCode) {
                                    case -7:
                                        closeScreen();
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Item ids come from gameMenuItems, as in the options
                                        // menu.
                                        switch (gameMenuItems[menuIndex]) {
                                            case 1:
                                                if (gameMode == 0) {
                                                    saveMatch();
                                                    break;
                                                }
                                                messageId = 6;
                                                setState((byte) 30);
                                                break;
                                            case 2:
                                                setState((byte) 7);
                                                break;
                                            case 5:
                                                if (gameMode == 0) {
                                                    menuPage = 2;
                                                    break;
                                                }
                                                returnToMenu();
                                                break;
                                            case 6:
                                                closeScreen();
                                                break;
                                            case 7:
                                                closeScreen();
                                                setState((byte) 12);
                                                break;
                                            case 8:
                                                setState((byte) 16);
                                                break;
                                            case 9:
                                                shopIndex = 0;
                                                scrollLine = 0;
                                                setState((byte) 32);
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
                            if (menuPage == 1) {
                                switch (keyCode) {
                                    case -7:
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (exitPending == 1) {
                                            exitPending = 0;
                                            returnToMenu();
                                        }
                                        menuPage = 0;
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
                                    saveMatch();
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
                                    closeScreen();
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
                                    closeScreen();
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
                                    releaseResource(10);
                                    closeScreen();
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
                                closeScreen();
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
                                releaseResource(10);
                                closeScreen();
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
                                closeScreen();
                            }
                            break;
                        }
                    case 31:
                        {
                            switch (keyCode) {
                                case -7:
                                    closeScreen();
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    closeScreen();
                                    // With a second person (mode 2), concede runs only while side
                                    // 2 is arranging; in other modes it always runs. Screen 12
                                    // follows in both cases.
                                    if (secondSide != 0) {
                                        if (currentSide == secondSide && secondSide == 2) {
                                            concede((byte) 1);
                                        }
                                        setState((byte) 12);
                                        break;
                                    }
                                    concede((byte) 1);
                                    setState((byte) 12);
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
                                    closeScreen();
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
                                                if (gameMode != 2 && lastMove[3] != -1) {
                                                    itemCredits--;
                                                    undoMove();
                                                    saveStoreData();
                                                    closeScreen();
                                                    closeScreen();
                                                    break;
                                                }
                                                messageId = 10;
                                                setState((byte) 30);
                                                break;
                                            }
                                            if (itemCredits == 0) {
                                                showPurchasePrompt(1);
                                            }
                                            break;
                                        case 13:
                                            // Buying item 2 sets sideRevealed[0]; once it is set,
                                            // message 9 is shown instead.
                                            if (!sideRevealed[0]) {
                                                showPurchasePrompt(2);
                                                break;
                                            }
                                            messageId = 9;
                                            setState((byte) 30);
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
                                short[] sprite = risingSprites[i];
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
                                playSound(10, 1);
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
                                releaseResource(24);
                                closeScreen();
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
                                            closeScreen();
                                            // When closing lands back on title state 1, sound 2 is
                                            // started again with -1.
                                            if (state == 1) {
                                                playSound(2, -1);
                                            }
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            setState((byte) 51);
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
                                            closeScreen();
                                            // Item 0 is the full version (the trial ends too), 1
                                            // adds 20 credits, 2 reveals side 0, 3 sets
                                            // extraUnlocked and 4 unlocks all save slots.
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
                                                    extraUnlocked = true;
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
                                            saveStoreData();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    purchaseTicks = 0;
                                    switch (keyCode) {
                                        case -7:
                                            closeScreen();
                                            if (state == 1) {
                                                playSound(2, -1);
                                            }
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            setState((byte) 51);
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
                                    closeScreen();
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
                // Its low bit paces waitingDelay.
                tickCount += 1L;
            } catch (Exception e) {
                // a failing frame is skipped
            }
        }
        // This runs after the loop ends. In this file running is only set false at the end of exit
        // state 9.
        CMidlet.exitApp();
    }
}
