/*
 * Plays the campaign on one shared GameCanvas. The tests run in name order because each one leaves
 * the screen where the next one begins: pick a general and start the first level, buy the save and
 * save during play, return to the title and continue, then win. The static savedBoard carries the
 * piece column of all 60 cells from the save test to the continue test, which compares them cell
 * by cell. The class setup uses Game.title(), so sound and combat animation are already off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign as a player plays it: a general picked and kept, a level begun, the match saved
 * in the middle of play and continued later, a won level scored, and the next opponent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignJobsTest {
    private static GameCanvas game;
    /**
     * Column 4, the piece, of each of the 60 board cells at the moment of the save; b_ fills it
     * and c_ checks it, so c_ cannot pass when run alone.
     */
    private static short[] savedBoard = new short[60];

    @BeforeClass
    public static void start() {
        game = Game.title();
    }

    @Test
    public void a_theGeneralPickedIsKeptAndTheFirstLevelBegins() {
        Game.key(Game.SELECT); // item 0
        Game.awaitState(53, 5);
        Game.key(Game.SELECT);
        Game.awaitState(10, 5);
        Game.key(Game.RIGHT, Game.RIGHT, Game.SELECT);
        Game.awaitState(17, 5);
        // Two RIGHT presses from the first general make 2 the value kept both in profile[3] and in
        // byte 15 of the saveinfo record.
        assertEquals(2, Game.at(game, "profile", 3));
        assertEquals("saveinfo holds the general", 2, Game.record("saveinfo")[15]);
        assertEquals(65, Game.record("savedf").length);
        Game.key(Game.SELECT);
        Game.awaitState(20, 5); // the level map
        // profile[4] reads 1 on the level map; d_ expects 2 after the next opponent is chosen.
        assertEquals(1, Game.at(game, "profile", 4));
        Game.key(Game.SELECT);
        Game.arrangeAndPlay();
    }

    @Test
    public void b_savingInPlayNeedsPurchase3AndThenKeepsTheMatch() {
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(3, 5);
        Game.key(Game.DOWN, Game.DOWN, Game.SELECT); // save the game
        // buy() answers paid for this one purchase, and canSave then reads 1, but no savechess
        // record exists until the save item is chosen again.
        Game.buy();
        assertEquals(1, Game.num(game, "canSave"));
        Game.awaitState(3, 5);
        // The purchase alone writes no savechess record; only the following SELECT on the save
        // item does.
        assertNull(Game.record("savechess"));
        Game.key(Game.SELECT);
        Game.waitUntil(() -> Game.num(game, "subState") == 1, 5); // "saved"
        assertEquals(1, Game.num(game, "matchInProgress"));
        assertNotNull(Game.record("savechess"));
        // Copied right after the save, so c_ compares the continued board with exactly this
        // position.
        for (int c = 0; c < 60; c++) {
            savedBoard[c] = (short) Game.cell(c, 4);
        }
        Game.key(Game.SELECT); // the notice closes on the menu
        Game.awaitState(3, 5);
    }

    @Test
    public void c_theSavedMatchContinuesAfterAReturnToTheTitle() {
        // Three UP presses from the save item reach the main-menu item. Leaving the free game
        // opens the offer, which is bought here, so fullVersion turns 1 and the title (state 1)
        // comes back.
        Game.key(Game.UP, Game.UP, Game.UP, Game.SELECT); // back to the main menu: the free game is over
        Game.buy();
        assertEquals(1, Game.num(game, "fullVersion"));
        Game.awaitState(1, 5);

        Game.key(Game.SELECT);
        Game.awaitState(18, 5); // new or continue
        // DOWN picks continue on state 18, and the intro then leads back into play on the saved
        // board.
        Game.key(Game.DOWN, Game.SELECT);
        Game.awaitState(17, 5);
        Game.key(Game.SELECT);
        Game.introToPlay();
        for (int c = 0; c < 60; c++) {
            assertEquals("cell " + c, savedBoard[c], Game.cell(c, 4));
        }
    }

    @Test
    public void d_aWonLevelIsScoredAndLeadsToTheNextOpponent() {
        // takeTheFlag moves a player piece next to the computer's flag and takes it, ending the
        // level as a win.
        Game.takeTheFlag();
        Game.awaitState(26, 5); // score and experience
        // After the first win, profile[1] is 2, profile[2] equals expGained (at least 10), and
        // achievements[0] is set; the medal screen (27) follows.
        assertEquals(2, Game.at(game, "profile", 1));
        assertEquals(Game.num(game, "expGained"), Game.at(game, "profile", 2));
        assertTrue(Game.num(game, "expGained") >= 10);
        assertEquals(1, Game.at(game, "achievements", 0));
        Game.key(Game.SELECT);
        Game.awaitState(27, 5); // the medal for the first win
        Game.key(Game.SELECT);
        Game.awaitState(20, 5);
        // Selecting on the level map moves profile[4] from 1 to 2.
        Game.key(Game.SELECT); // on to the next opponent
        assertEquals(2, Game.at(game, "profile", 4));
    }
}
