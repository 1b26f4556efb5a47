/*
 * Plays a two-player game on the shared canvas, with the tests in name order, each continuing from
 * the screen the last one left. handOver checks that the hand-over screen (24) hides both sides
 * and that after SELECT only the side now to move is revealed through sideRevealed. arrange takes
 * one side through the new-layout screens until the hand-over follows. The tests then play single
 * moves, refuse undo, and end the game by emptying player 2's table.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two players on one phone: both pick and arrange with a hand-over screen between them, play
 * hands over after every move, undo is refused, and game over reveals the board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerJobsTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.title();
    }

    private static boolean shown(int side) {
        return Game.at(game, "sideRevealed", side) == 1;
    }

    /** The hand-over screen, then the next player sees only his own pieces. */
    private static void handOver(int side) {
        Game.awaitState(24, 5);
        assertFalse(shown(1) || shown(2));
        Game.key(Game.SELECT);
        assertEquals(side, Game.num(game, "currentSide"));
        assertTrue(shown(side));
        // 3 - side is the other player: 1 for side 2 and 2 for side 1.
        assertFalse(shown(3 - side));
    }

    private static void arrange() {
        Game.awaitState(11, 5);
        Game.key(Game.SELECT);
        Game.awaitState(2, 5);
        Game.key(Game.LEFT_SOFT);
        Game.awaitState(31, 5);
        Game.key(Game.SELECT);
        Game.awaitState(12, 5);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void a_bothPickAndArrangeWithAHandOverBetween() {
        Game.key(Game.DOWN, Game.DOWN, Game.SELECT); // item 2
        Game.awaitState(53, 5);
        Game.key(Game.SELECT);
        Game.awaitState(10, 5);
        // After player 1 picks, currentSide is 2, so the next SELECT is player 2's choice, and
        // gameMode then reads 2.
        Game.key(Game.SELECT); // player 1's general
        assertEquals(2, Game.num(game, "currentSide"));
        Game.key(Game.SELECT); // player 2's
        assertEquals(2, Game.num(game, "gameMode"));
        handOver(1);
        arrange();
        handOver(2);
        // In this mode the upper half belongs to side 2, so cell 29 holds a player 2 piece.
        assertEquals(2, Game.at(game, "cells", 29, 6));
        arrange();
        handOver(1);
        Game.introToPlay();
        assertEquals(1, Game.num(game, "playPhase"));
    }

    @Test
    public void b_everyMoveHandsThePhoneOver() {
        // Player 1 moves from 35 into camp 36 and player 2 from 20 into camp 21, and each move is
        // followed by the hand-over.
        Game.cursorTo(35);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT, Game.SELECT);
        assertEquals(1, Game.at(game, "cells", 36, 6));
        handOver(2);
        Game.cursorTo(20);
        Game.key(Game.SELECT);
        Game.key(Game.RIGHT, Game.SELECT); // into camp 21
        assertEquals(2, Game.at(game, "cells", 21, 6));
        handOver(1);
    }

    @Test
    public void c_undoIsRefusedWithTwoPlayersEvenWithCredits() {
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.SELECT); // the shop
        Game.awaitState(32, 5);
        Game.key(Game.SELECT); // undo, no credits yet: the offer
        Game.buy();
        // The purchase leaves itemCredits at 23, and the refused undo (message 10) changes neither
        // the credits nor the board.
        assertEquals(23, Game.num(game, "itemCredits"));
        Game.awaitState(32, 5);
        Game.key(Game.SELECT);
        Game.awaitState(30, 5);
        assertEquals(10, Game.num(game, "messageId"));
        assertEquals(23, Game.num(game, "itemCredits"));
        assertEquals(1, Game.at(game, "cells", 36, 6));
        Game.key(Game.SELECT);
        Game.awaitState(32, 5);
        // RIGHT_SOFT leaves the shop, then DOWN and SELECT on the in-game menu continue play
        // (state 2).
        Game.key(Game.RIGHT_SOFT, Game.DOWN, Game.SELECT);
        Game.awaitState(2, 5);
    }

    @Test
    public void d_aSideLeftWithNoMoveLosesAndTheBoardIsRevealed() {
        // Player 2 is left with only the flag and mines.
        short[][] cells = (short[][]) Game.get(game, "cells");
        byte[][] rival = (byte[][]) Game.get(game, "rivalPieces");
        // Pieces 4 to 24 are taken off the board and marked taken, leaving only 0 to 3, the flag
        // and mines in RulesTest's numbering.
        for (int piece = 4; piece < 25; piece++) {
            if (rival[piece][3] >= 0) {
                cells[rival[piece][3]][4] = -1;
                cells[rival[piece][3]][6] = -1;
            }
            rival[piece][2] = 1;
            rival[piece][3] = -1;
        }
        // Player 1 moves back from 36 to 35 so that the turn passes to player 2, who has no move.
        Game.cursorTo(36);
        Game.key(Game.SELECT);
        Game.key(Game.LEFT, Game.SELECT); // back to 35
        Game.awaitState(24, 5);
        Game.key(Game.SELECT); // player 2 has no move
        // turnState 7 shows both sides, and closing it ends the free game with the offer (state
        // 50).
        Game.waitUntil(() -> Game.num(game, "turnState") == 7, 5);
        assertTrue(shown(1) && shown(2));
        Game.key(Game.SELECT);
        Game.awaitState(50, 5); // the free game is over
    }
}
