/*
 * Runs the title screens of the one launched midlet in order, each test starting where the last
 * one left off: logos, sound, settings, help and about, medals, pause and resume, exit, and
 * finally a fresh CMidlet after its manager destroyed one. It reads and sets GameCanvas fields
 * through Game, checks the MMAPI Player for the music, and reads the SetOption and savacredit
 * record stores to see that choices were kept. It starts with Game.running() rather than title(),
 * so sound is answered on here and the settings are changed by c_ itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import javax.microedition.media.Player;
import org.microemu.MIDletBridge;

/**
 * The jobs reached from the title menu without a game: start, settings, help and about, medals,
 * sound, pause and resume, and exit, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Game.running();
    }

    @Test
    public void a_startShowsBothLogosThenTitleLoadingAndTheSoundQuestion() {
        boolean[] logos = new boolean[2];
        // Checked on every poll: introStage 0 or 1 with a background image loaded marks that logo
        // as shown, and the wait ends on state 8 within 40 s.
        Game.waitUntil(() -> {
            int stage = Game.num(game, "introStage");
            if (stage < 2 && Game.get(game, "backgroundImage") != null) {
                logos[stage] = true;
            }
            return Game.state(game) == 8;
        }, 40);
        assertTrue("both logos shown", logos[0] && logos[1]);
        assertNotNull("all image packs loaded", ((Object[]) Game.get(game, "sprites"))[26]);
        // LEFT_SOFT answers the sound question with sound on, the opposite of title()'s
        // RIGHT_SOFT.
        Game.key(Game.LEFT_SOFT);
        Game.awaitState(1, 5);
        assertEquals(1, Game.num(game, "soundEnabled"));
    }

    @Test
    public void b_soundOnPlaysTheTitleMusicThroughMmapi() {
        // once the title settles, its music loops
        Game.waitUntil(() -> Game.num(game, "currentTrack") == 2 && playing(), 5);
    }

    private static boolean playing() {
        Player player = (Player) Game.get(game, "player");
        // The player must be STARTED, not merely created.
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void c_settingsChangeAnimationAndSoundAndKeepThemInSetOption() {
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
        Game.awaitState(7, 5);
        Game.key(Game.RIGHT); // animation 1 (on) -> 2 (off)
        // DOWN goes to the sound row and LEFT turns sound off, which clears the player field right
        // away.
        Game.key(Game.DOWN, Game.LEFT); // sound off
        assertNull("music stops with sound off", Game.get(game, "player"));
        Game.key(Game.SELECT);
        assertEquals("the 'settings done' notice", 1, Game.num(game, "subState"));
        // SetOption holds two bytes, 0 and 2, which a new canvas's loadOptions reads back as sound
        // off and animation 2.
        assertArrayEquals(new byte[] {0, 2}, Game.record("SetOption"));
        Game.key(Game.SELECT);
        Game.awaitState(1, 5);

        // This canvas never ran, so the values it shows can only come from the record store.
        GameCanvas next = new GameCanvas();
        assertEquals(true, Game.call(next, "loadOptions"));
        assertEquals(2, Game.num(next, "battleAnimMode"));
        assertEquals(0, Game.num(next, "soundEnabled"));
    }

    @Test
    public void d_helpAndAboutScrollTheirText() {
        Game.key(Game.DOWN, Game.SELECT); // item 5, help
        Game.awaitState(5, 5);
        assertTrue("help is longer than a page",
                Game.num(game, "textLineCount") > Game.num(game, "visibleLines"));
        Game.key(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.num(game, "scrollLine"));
        Game.key(Game.UP);
        assertEquals(1, Game.num(game, "scrollLine"));
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(1, 5);
        Game.key(Game.DOWN, Game.SELECT); // item 6, about
        Game.awaitState(4, 5);
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(1, 5);
    }

    @Test
    public void e_medalsShowTheTwelveAndAnEarnedOneIsKeptAndAnnounced() {
        // awardMedal on a separate canvas writes savacredit and moves that canvas to state 27,
        // leaving the running one on the title.
        GameCanvas other = new GameCanvas();
        Game.call(other, "awardMedal", 3);
        assertEquals("popup", 27, Game.state(other));
        byte[] credits = Game.record("savacredit");
        assertEquals(1, credits[3]);

        Game.key(Game.UP, Game.UP, Game.UP, Game.SELECT); // item 3, medals
        Game.awaitState(25, 5);
        // Each UP moves one row of four up the twelve medals, wrapping from the top row to the
        // third, so six UPs come back to 0 before RIGHT.
        Game.key(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.RIGHT); // 0 -> 8 -> 4 -> 0 -> 1
        assertEquals(1, Game.num(game, "gridCursor"));
        // loadMedals re-reads achievements from savacredit on the running canvas, so the medal set
        // through the other canvas shows here.
        Game.call(game, "loadMedals");
        assertEquals("read back from savacredit", 1, Game.at(game, "achievements", 3));
        Game.key(Game.RIGHT_SOFT);
        Game.awaitState(1, 5);
    }

    @Test
    public void f_pauseStopsTheMusicAndResumeOnTheTitleBringsItBack() throws Exception {
        // soundEnabled is also set directly. pauseApp then clears the player, and startApp brings
        // back track 2 because the title is showing.
        Game.key(Game.DOWN, Game.RIGHT); // sound back on in settings
        Game.set(game, "soundEnabled", true);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(Game.get(game, "player"));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(playing());
        assertEquals(2, Game.num(game, "currentTrack"));
    }

    @Test
    public void g_exitPlaysItsAnimationAndEndsTheMidlet() throws Exception {
        // From item 0, UP wraps to item 7. State 9 plays the exit animation, after which running
        // goes false and CMidlet.instance becomes null.
        Game.set(game, "menuIndex", 0);
        Game.key(Game.UP, Game.SELECT); // item 7, exit
        Game.awaitState(9, 5);
        Game.waitUntil(() -> !(Boolean) Game.get(game, "running"), 15);
        java.lang.reflect.Field instance = CMidlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Game.waitUntil(() -> {
            try {
                return instance.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5);
    }

    @Test
    public void h_aMidletItsManagerDestroyedStartsAfreshWhenLaunchedAgain() throws Exception {
        // A CMidlet destroyed by its manager must not stop the next instance from building its own
        // screen when started.
        CMidlet first = new CMidlet();
        first.destroyApp(true); // ended by the manager, not through shutdown
        CMidlet next = new CMidlet();
        next.startApp();
        next.pauseApp();
        java.lang.reflect.Field screen = CMidlet.class.getDeclaredField("screen");
        screen.setAccessible(true);
        assertNotNull("it built its own screen", screen.get(next));
    }
}
