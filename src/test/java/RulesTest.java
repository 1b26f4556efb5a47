/*
 * Checks moving, combat, the end of a game and the computer's moves by calling GameCanvas's own
 * methods on canvases the test builds, while the emulator from Game.running() supplies the device.
 * emptyBoard resets a game, then clears every cell and marks every piece of both tables taken, so
 * each test places only the pieces it names. place writes the board and the piece table together.
 * canMove and attack call tryMove and resolveMove by reflection. The computer tests instead run
 * the canvas's frame loop on their own thread and switch gameState between 2 and 99 so exactly one
 * computer move happens.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, checked on boards set up in a GameCanvas of their own (the
 * device is the running emulator's): moving, combat, the end of a game and the computer's moves.
 */
public class RulesTest {
    /**
     * A new canvas for each test; cells is read after resetGame, so it is the array the game
     * itself uses.
     */
    private GameCanvas game;
    private short[][] cells;

    @BeforeClass
    public static void device() {
        Game.running();
    }

    /** A new game against the computer with side 1 to move and an empty board. */
    private void emptyBoard() {
        game = new GameCanvas();
        // A seeded Random, so resetGame's layout and the computer's choices repeat from run to
        // run.
        Game.set(game, "random", new Random(7));
        Game.call(game, "resetGame");
        cells = (short[][]) Game.get(game, "cells");
        for (short[] cell : cells) {
            // Column 4 holds the piece number and column 6 the side, and -1 in both means an empty
            // cell.
            cell[4] = -1;
            cell[6] = -1;
        }
        for (int side = 0; side < 2; side++) {
            for (byte[] piece : table(side)) {
                // Column 2 set to 1 marks a piece taken, and column 3 set to -1 gives it no cell,
                // so no piece counts for either side until it is placed.
                piece[2] = 1;
                piece[3] = -1;
            }
        }
    }

    private byte[][] table(int side) {
        // Side 0 is the computer's table and side 1 the player's.
        return (byte[][]) Game.get(game, side == 0 ? "aiPieces" : "playerPieces");
    }

    /** Puts a piece of side on cell c: 0 flag, 1-3 mines, 4-5 bombs, 6-8 engineers, 9-24 up. */
    private void place(int side, int piece, int c) {
        // The cell names the piece and side, and the table row is marked not taken with that cell,
        // so the two structures stay consistent.
        cells[c][4] = (short) piece;
        cells[c][6] = (short) side;
        table(side)[piece][2] = 0;
        table(side)[piece][3] = (byte) c;
    }

    private boolean canMove(int from, int to) {
        return (Boolean) Game.call(game, "tryMove", (byte) from, (byte) to);
    }

    private int attack(int from, int to) {
        // Legality is asserted first, so a test fails at the move itself rather than on the result
        // of an illegal one.
        assertTrue(canMove(from, to));
        // Results asserted below: 5 the attacker wins and moves in, 1 both pieces go, 2 the
        // attacker is lost, 3 the flag is taken.
        return (Integer) Game.call(game, "resolveMove", (byte) from, (byte) to);
    }

    @Test
    public void roadsTakeOneStepAndRailwaysStraightRunsThatAnyPieceBlocks() {
        emptyBoard();
        // From road cell 37 only single orthogonal steps are legal: 32 and 42, but not 27 two rows
        // up or 31 diagonally.
        place(1, 22, 37); // a road cell
        assertTrue(canMove(37, 32));
        assertTrue(canMove(37, 42));
        assertFalse("two steps on a road", canMove(37, 27));
        assertFalse("no diagonal off a camp", canMove(37, 31));

        // 45 and 5 lie on the left railway with 25 between them. Piece 21 runs freely until the
        // computer's 12 stands on 25; it can still stop there to take it, but cannot turn at the
        // corner toward 54.
        place(1, 21, 45); // the left railway
        assertTrue(canMove(45, 5));
        place(0, 12, 25);
        assertFalse("a piece on the way blocks the run", canMove(45, 5));
        assertTrue("up to the blocking piece and take it", canMove(45, 25));
        assertFalse("only engineers turn on the railway", canMove(45, 54));
    }

    @Test
    public void engineersFollowAnyFreeRailwayPathRoundCorners() {
        emptyBoard();
        // Engineer 6 turns corners, going from 45 down to the back row or up and along the far
        // row. Its own pieces 20 on 50 and 19 on 40 then close both ways.
        place(1, 6, 45);
        assertTrue(canMove(45, 54)); // down the left line, along the back railway row
        assertTrue(canMove(45, 9)); // up the left line and along the far railway row
        place(1, 20, 50);
        place(1, 19, 40);
        assertFalse("boxed in on the railway", canMove(45, 54));
    }

    @Test
    public void campsAreSafeAndFlagAndMinesNeverMove() {
        emptyBoard();
        place(1, 22, 37);
        // Piece 22 cannot enter camp 36 while an enemy sits in it. The mine on 50 and the flag on
        // 56 cannot step even onto free cells.
        place(0, 12, 36); // an enemy in a camp
        assertFalse(canMove(37, 36));
        place(1, 1, 50);
        place(1, 0, 56);
        assertFalse("a mine stays", canMove(50, 45));
        assertFalse("the flag stays", canMove(56, 51));
        place(1, 9, 32);
        assertFalse("nothing moves onto its own piece", canMove(37, 32));
    }

    @Test
    public void combatGoesByRankWithBombsAndMines() {
        emptyBoard();
        place(1, 22, 37);
        place(0, 12, 32);
        // Piece 22 beats 12, stands on 32 and marks 12 taken. Against 21 on 27 both go: 27 ends
        // empty and 22 is marked taken too.
        assertEquals("higher rank takes lower", 5, attack(37, 32));
        assertEquals(22, cells[32][4]);
        assertEquals(1, table(0)[12][2]);

        place(0, 21, 27);
        assertEquals("equal ranks both go", 1, attack(32, 27));
        assertEquals(-1, cells[27][4]);
        assertEquals(1, table(1)[22][2]);

        // Bomb 4 against 24 removes both. Mine 1 on 30 stops 23 and keeps its cell, while engineer
        // 6 takes the mine and stands on 30.
        place(1, 4, 37);
        place(0, 24, 32);
        assertEquals("a bomb takes both", 1, attack(37, 32));
        assertEquals(-1, cells[32][4]);
        assertEquals(1, table(0)[24][2]);

        place(1, 23, 35);
        place(0, 1, 30);
        assertEquals("a mine stops the commander's deputy", 2, attack(35, 30));
        assertEquals(1, cells[30][4]);
        assertEquals(1, table(1)[23][2]);
        place(1, 6, 35);
        assertEquals("but not the engineer", 5, attack(35, 30));
        assertEquals(6, cells[30][4]);
    }

    @Test
    public void takingTheFlagWinsAndASideWithNoMoveLoses() {
        emptyBoard();
        // Player piece 9 stepping from 6 onto the flag on 1 gives result 3. On the second board,
        // side 0 holds only its flag and a mine, so it has no movable piece until piece 9 is added
        // on 12.
        place(0, 0, 1);
        place(1, 9, 6);
        assertEquals(3, attack(6, 1));

        emptyBoard();
        place(0, 0, 1);
        place(0, 1, 0);
        Game.set(game, "currentSide", (byte) 0);
        assertTrue("only the flag and a mine left", (Boolean) Game.call(game, "hasNoMovablePieces"));
        place(0, 9, 12);
        assertFalse((Boolean) Game.call(game, "hasNoMovablePieces"));
    }

    @Test
    public void theTwoHundredthMoveEndsInADraw() {
        emptyBoard();
        // With movesLeft at 2, the first countDownMoves leaves turnState 0 and the second ends in
        // 5, the draw.
        Game.set(game, "movesLeft", (short) 2);
        Game.call(game, "countDownMoves");
        assertEquals(0, Game.num(game, "turnState"));
        Game.call(game, "countDownMoves");
        assertEquals(5, Game.num(game, "turnState"));
    }

    @Test
    public void theComputerMovesOnlyLegallyAtEachStrength() throws Exception {
        game = new GameCanvas();
        Game.set(game, "random", new Random(3));
        // Animation and sound are off, so no combat panel waits for keys. State 99 keeps the loop
        // idle until computerMoves sets state 2.
        Game.set(game, "battleAnimMode", (byte) 2);
        Game.set(game, "soundEnabled", false);
        Game.set(game, "gameState", (byte) 99); // a state the frame loop leaves alone
        // The canvas is Runnable, and this thread runs its frame loop. Clearing running at the end
        // stops it, and join waits for it.
        Thread loop = new Thread(game);
        loop.start();
        for (int level = 0; level < 3; level++) {
            for (int board = 0; board < 4; board++) {
                Game.call(game, "resetGame");
                // Deep copies taken before the move. The move changes the live arrays, so these
                // copies are put back and legality is checked against the starting position.
                short[][] before = copy((short[][]) Game.get(game, "cells"));
                byte[][] ai = copy((byte[][]) Game.get(game, "aiPieces"));
                byte[][] player = copy((byte[][]) Game.get(game, "playerPieces"));
                Game.set(game, "aiLevel", (byte) level);
                computerMoves();
                // Lets two more frames pass before the stored move is read.
                long frame = (Long) Game.get(game, "frameCounter");
                Game.waitUntil(() -> (Long) Game.get(game, "frameCounter") > frame + 1, 5);

                // Index 3 of savedFromCell and savedToCell is read as the computer's last move, as
                // VersusJobsTest also reads it.
                int from = Game.at(game, "savedFromCell", 3);
                int to = Game.at(game, "savedToCell", 3);
                Game.set(game, "cells", cells = before);
                Game.set(game, "aiPieces", ai);
                Game.set(game, "playerPieces", player);
                // currentSide goes back to 0, because tryMove is checked for the computer, whose
                // piece must stand on from.
                Game.set(game, "currentSide", (byte) 0);
                String move = "level " + level + ": " + from + " -> " + to;
                assertEquals(move, 0, cells[from][6]);
                assertTrue(move, canMove(from, to));
            }
        }
        Game.set(game, "running", false);
        loop.join();
    }

    @Test
    public void withItsLanesClosedTheComputerMovesNoPieceIntoAStrongerOnesReach() {
        emptyBoard();
        place(0, 0, 1);
        place(0, 13, 0); // its one step, 5, is in reach of the commander down the left railway
        place(0, 12, 2);
        place(0, 1, 7); // a mine closes piece 12's lane
        place(0, 10, 6);
        place(0, 9, 4);
        place(0, 11, 9);
        place(1, 0, 56);
        place(1, 24, 25);
        // Only entry 3 of easyAiChances keeps any weight (100), and aiLevel 0 makes the computer
        // choose with these chances.
        System.arraycopy(new byte[] {0, 0, 0, 100, 0}, 0, Game.get(game, "easyAiChances"), 0, 5);
        Game.set(game, "aiLevel", (byte) 0);
        Game.set(game, "battleAnimMode", (byte) 2);
        Game.set(game, "soundEnabled", false);
        Game.set(game, "gameState", (byte) 99);
        Thread loop = new Thread(game);
        loop.setDaemon(true); // left running: its end would shut the MIDlet down
        loop.start();
        computerMoves();
        // The turn has passed (currentSide 1), piece 13 is still on 0, and cell 5 is empty.
        assertEquals("piece 13 holds back", 0, table(0)[13][3]);
        assertEquals(-1, cells[5][4]);
    }

    /** With the frame loop running, lets the computer make one move, then holds the loop in 99. */
    private void computerMoves() {
        // playPhase 1 with side 0 to move after side 1 sets up the computer's turn, and state 2
        // lets the frame loop play it. The wait ends when the side passes to 1, then state 99
        // freezes the loop again.
        Game.set(game, "playPhase", 1);
        Game.set(game, "currentSide", (byte) 0);
        Game.set(game, "previousSide", (byte) 1);
        Game.set(game, "gameState", (byte) 2);
        Game.waitUntil(() -> Game.num(game, "currentSide") == 1, 10);
        Game.set(game, "gameState", (byte) 99);
    }

    private static short[][] copy(short[][] rows) {
        // Each row is cloned, so later changes to the live board never reach the copy.
        short[][] copy = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = rows[i].clone();
        }
        return copy;
    }

    private static byte[][] copy(byte[][] rows) {
        byte[][] copy = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = rows[i].clone();
        }
        return copy;
    }
}
