/*
 * Plays a game against the computer from the choice of generals to a win, on the shared canvas,
 * with the tests in name order and each starting on the screen the last one left. It checks the
 * placement rules through swap, the layout saved to savamap0 and loaded back in a later game, the
 * in-game menu and shop, and the offer and refused payment once the free game is used. It then
 * plays a bought game drawn by setting movesLeft to 1, and a win that carries winStreak from 4 to
 * 5. Cells 0-29 are the computer's half and 30-59 the player's, and the board is built with ten
 * camps left empty.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game against the computer as a player plays it, in order: the free game with arranging,
 * layouts, play and the in-game menus, then the shop, and a bought game that loads the saved
 * layout and ends in the 200-move draw, then a win that keeps the streak of wins going.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusJobsTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.title();
    }

    /** Picks the piece on cell a and then cell b while arranging; returns the message shown. */
    private static int swap(int a, int b) {
        Game.cursorTo(a);
        Game.key(Game.SELECT);
        Game.cursorTo(b);
        Game.key(Game.SELECT);
        // Only a refused swap opens state 30, so -1 means the swap was made. After a refusal the
        // message is closed and a is selected again to drop the piece still held.
        if (Game.state(game) != 30) {
            return -1;
        }
        int message = Game.num(game, "messageId");
        Game.key(Game.SELECT); // close the message
        Game.cursorTo(a);
        Game.key(Game.SELECT); // drop the selection
        assertEquals(-1, Game.num(game, "selectedCell"));
        return message;
    }

    @Test
    public void a_pickingBothGeneralsSetsTheComputersStrengthAndBuildsTheBoard() {
        Game.key(Game.DOWN, Game.SELECT); // item 1
        Game.awaitState(53, 5); // the one free game is announced
        Game.key(Game.SELECT);
        Game.awaitState(10, 5);
        Game.key(Game.SELECT); // your general 0
        // Five RIGHT presses give the computer general 6. chosenCharacters[0] holds its pick and
        // [1] the player's 0, and general 6 sets aiLevel 2.
        Game.key(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT);
        Game.awaitState(11, 5);
        assertEquals(0, Game.at(game, "chosenCharacters", 1));
        assertEquals(6, Game.at(game, "chosenCharacters", 0));
        assertEquals("general 6 plays hard", 2, Game.num(game, "aiLevel"));
        for (int c = 0; c < 60; c++) {
            // The ten camp cells are empty. Every other cell holds a piece, of side 0 below 30 and
            // of side 1 from 30 on.
            boolean camp = c == 11 || c == 13 || c == 17 || c == 21 || c == 23 || c == 36
                    || c == 38 || c == 42 || c == 46 || c == 48;
            assertEquals("cell " + c, camp, Game.cell(c, 4) == -1);
            assertEquals("cell " + c, camp ? -1 : c < 30 ? 0 : 1, Game.cell(c, 6));
        }
        Game.key(Game.SELECT); // a new layout
        Game.awaitState(2, 5);
        assertEquals(0, Game.num(game, "playPhase"));
    }

    @Test
    public void b_arrangingSwapsObeyThePlacementRulesAndSayWhyWhenRefused() {
        // 30 and 31 swap freely: pieces 17 and 9 trade cells, and playerPieces[17][3] follows to
        // 30.
        assertEquals(-1, swap(30, 31));
        assertEquals(17, Game.cell(30, 4));
        assertEquals(9, Game.cell(31, 4));
        assertEquals(30, Game.at(game, "playerPieces", 17, 3));
        assertEquals("a bomb not in the front row", 2, swap(40, 30));
        assertEquals("the flag only in a headquarters", 1, swap(58, 57));
        assertEquals("mines only in the last two rows", 3, swap(53, 47));
        assertEquals("nothing into a camp", 5, swap(47, 42));
        assertEquals("not the other side's pieces", 4, swap(30, 25));
        // The flag may move from headquarters 58 to headquarters 56, and piece 16 goes to 58 in
        // its place.
        assertEquals(-1, swap(58, 56));
        assertEquals(0, Game.cell(56, 4));
        assertEquals(16, Game.cell(58, 4));
    }

    @Test
    public void c_theLayoutIsSavedToTheFreeFirstSlotAndOtherSlotsAskForPurchase4() {
        Game.key(Game.LEFT_SOFT);
        Game.awaitState(31, 5); // finish the layout?
        Game.key(Game.SELECT);
        Game.awaitState(12, 5); // save it?
        Game.key(Game.SELECT);
        Game.awaitState(13, 5);
        // DOWN in the slot list opens the offer for purchase 4. RIGHT_SOFT declines it and returns
        // with menuIndex 0, the free slot.
        Game.key(Game.DOWN);
        Game.awaitState(50, 5);
        assertEquals(4, Game.num(game, "purchaseItem"));
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(13, 5);
        assertEquals(0, Game.num(game, "menuIndex"));
        Game.key(Game.SELECT, Game.SELECT);
        byte[] slot = Game.record("savamap0");
        assertEquals(30, slot.length);
        for (int i = 0; i < 30; i++) {
            // Byte i of the slot is the piece on cell 30 + i, with 25 stored for an empty camp.
            assertEquals(Game.cell(30 + i, 4) == -1 ? 25 : Game.cell(30 + i, 4), slot[i]);
        }
        assertNull(Game.record("savamap1"));
        Game.introToPlay();
        assertEquals(1, Game.num(game, "playPhase"));
        assertEquals("the free game is used", 0, Game.num(game, "trialMode"));
    }

    @Test
    public void d_aMoveIsPlayedAndTheComputerAnswersWithALegalOne() {
        // Each exchange of moves takes 2 from movesLeft, as checked below.
        int turns = Game.num(game, "movesLeft");
        Game.cursorTo(58);
        Game.key(Game.SELECT);
        assertEquals("a piece in a headquarters stays", 0, Game.num(game, "turnState"));
        Game.cursorTo(35);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT, Game.SELECT); // into camp 36
        assertEquals(22, Game.cell(36, 4));
        assertEquals(-1, Game.cell(35, 4));
        // The player's move and the computer's reply have both happened once the side is back to
        // 1, turnState is 0, movesLeft is down by 2 and no clash is showing.
        Game.waitUntil(() -> Game.num(game, "currentSide") == 1 && Game.num(game, "turnState") == 0
                && Game.num(game, "movesLeft") == turns - 2 && Game.num(game, "clashShowing") == 0, 10);
        int from = Game.at(game, "savedFromCell", 3);
        int to = Game.at(game, "savedToCell", 3);
        // The cell the computer moved from is left empty.
        assertTrue("the computer moved its own piece", from >= 0 && from != to);
        assertEquals(-1, Game.cell(from, 4));
    }

    @Test
    public void e_theInGameMenuShowsTheLastMoveRefusesSavingAndSellsUndoCredits() {
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT); // view the last move
        Game.awaitState(23, 5);
        Game.key(Game.SELECT);
        Game.awaitState(2, 5);

        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.DOWN, Game.DOWN, Game.SELECT); // save: the campaign only
        Game.awaitState(30, 5);
        assertEquals(6, Game.num(game, "messageId"));
        Game.key(Game.SELECT);
        Game.awaitState(3, 5);

        Game.key(Game.UP, Game.UP, Game.SELECT); // the shop
        Game.awaitState(32, 5);
        Game.key(Game.SELECT); // undo without credits
        Game.awaitState(50, 5);
        // Undo without credits opens the offer as purchaseItem 1, where the full game after the
        // free one is purchaseItem 0.
        assertEquals(1, Game.num(game, "purchaseItem"));
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(32, 5);
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.DOWN, Game.SELECT); // continue
        Game.awaitState(2, 5);
    }

    @Test
    public void f_afterTheFreeGameTheOfferOpensAndTheUnpaidAnswerBringsTheRetryPrompt() {
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.UP, Game.SELECT); // back to the main menu
        Game.awaitState(50, 5);
        // The unpaid answer sets purchaseState 2 and stays on state 50 as the retry prompt. A
        // second try is unpaid too, so fullVersion and itemCredits stay 0.
        assertEquals(0, Game.num(game, "purchaseItem"));
        Game.key(Game.SELECT);
        Game.waitUntil(() -> Game.num(game, "purchaseState") == 2, 5);
        assertEquals("the retry prompt", 50, Game.state(game));
        Game.key(Game.SELECT); // retry, unpaid again
        Game.waitUntil(() -> Game.state(game) == 50 && Game.num(game, "purchaseState") == 2, 5);
        assertEquals(0, Game.num(game, "fullVersion"));
        assertEquals(0, Game.num(game, "itemCredits"));
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(1, 5);

        // With the free game used, a new game from the title opens only the offer.
        Game.key(Game.SELECT); // a new game: only the offer opens
        Game.awaitState(50, 5);
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(1, 5);
    }

    @Test
    public void g_aPaidGameLoadsTheSavedLayoutAndEndsInTheDrawAfter200Moves() {
        Game.key(Game.SELECT);
        // Paid this time: fullVersion becomes 1 and three undo credits are added.
        Game.buy();
        assertEquals(1, Game.num(game, "fullVersion"));
        assertEquals(3, Game.num(game, "itemCredits"));
        Game.awaitState(1, 5);

        Game.key(Game.DOWN, Game.SELECT);
        Game.awaitState(10, 5);
        Game.key(Game.SELECT, Game.SELECT);
        Game.awaitState(11, 5);
        // DOWN on the layout question loads a layout, state 16 lists the slots, and SELECT takes
        // slot 0.
        Game.key(Game.DOWN, Game.SELECT); // load a layout
        Game.awaitState(16, 5);
        Game.key(Game.SELECT);
        Game.awaitState(2, 5);
        byte[] slot = Game.record("savamap0");
        for (int i = 0; i < 30; i++) {
            // This reverses the save mapping: 25 becomes the empty cell value -1.
            assertEquals(slot[i] == 25 ? -1 : slot[i], Game.cell(30 + i, 4));
        }
        Game.key(Game.LEFT_SOFT);
        Game.awaitState(31, 5);
        Game.key(Game.SELECT);
        Game.awaitState(12, 5);
        Game.key(Game.RIGHT_SOFT);
        Game.introToPlay();

        // movesLeft 1 makes this move the last, so turnState 5, the draw, follows, and its panel
        // leads back to the title.
        Game.set(game, "movesLeft", (short) 1);
        Game.cursorTo(35);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT, Game.SELECT);
        Game.waitUntil(() -> Game.num(game, "turnState") == 5, 5);
        Game.waitUntil(() -> Game.num(game, "panelY") == Game.num(game, "panelTargetY"), 5);
        Game.key(Game.SELECT);
        Game.awaitState(1, 5);
    }

    @Test
    public void h_theWinStreakLastsIntoTheNextGameAndTheFifthWinEarnsMedal6() {
        // winStreak is set directly. A new game keeps it, and the win raises it to 5, which keeps
        // medal 6 in savacredit[6], while byte 12 reads 5 like the streak.
        Game.set(game, "winStreak", (byte) 4); // four games won before
        Game.key(Game.DOWN, Game.SELECT); // item 1
        Game.awaitState(10, 5);
        Game.key(Game.SELECT, Game.SELECT);
        Game.awaitState(11, 5);
        assertEquals("a new game keeps the streak", 4, Game.num(game, "winStreak"));
        Game.arrangeAndPlay();
        Game.takeTheFlag();
        Game.awaitState(27, 5); // the medal popup
        assertEquals(5, Game.num(game, "winStreak"));
        byte[] credits = Game.record("savacredit");
        assertEquals("medal 6 kept", 1, credits[6]);
        assertEquals(5, credits[12]);
    }
}
