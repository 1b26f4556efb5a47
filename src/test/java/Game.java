/*
 * Drives the real midlet for the tests. running() starts MicroEmulator's headless device once and
 * keeps the GameCanvas it shows, and every other helper shares it through the static canvas. Keys
 * go to the emulator's display as press and release pairs, and each press waits until the canvas
 * frameCounter has advanced by two. Game fields and methods are read, written and called by
 * reflection on GameCanvas, and record stores are read directly through RMS. Helpers such as
 * title, arrangeAndPlay and takeTheFlag chain these into screen sequences, and each one expects to
 * start on a given gameState.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real CMidlet once in MicroEmulator's headless 240x320 device and drives its
 * GameCanvas as a player does, with key codes, one key a frame.
 */
final class Game {
    /**
     * Key codes as the emulator's device delivers them: negative values for the two soft keys,
     * select and the four arrows.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;

    /**
     * Set once by running(). Helpers without a GameCanvas argument act on it, so running() or
     * title() must be called first.
     */
    private static GameCanvas canvas;

    /** The running game's canvas, started on first use. */
    static synchronized GameCanvas running() {
        // The method is synchronized around this null check, so test classes run in one JVM share
        // a single launched midlet.
        if (canvas == null) {
            // Records live in memory, the midlet is loaded by the system class loader so the cast
            // to GameCanvas below matches the test's class, and the large device gives the 240x320
            // screen.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "CMidlet"});
            // Up to 20 s for the logos and loading before the display shows the canvas.
            waitUntil(() -> display() != null && display().getCurrent() instanceof GameCanvas, 20);
            canvas = (GameCanvas) display().getCurrent();
        }
        return canvas;
    }

    /**
     * The running game on its title menu, reached as a player does: sound off, and combat
     * animation off in the settings, so that no combat panel waits for keys.
     */
    static GameCanvas title() {
        running();
        // State 8 is the sound question reached after loading. RIGHT_SOFT answers it with sound
        // off, where TitleJobsTest's LEFT_SOFT leaves sound on.
        awaitState(8, 40);
        key(RIGHT_SOFT);
        awaitState(1, 5);
        frames(14); // the title settles before it reads keys
        // Four UP presses from item 0 wrap round the eight menu items to item 4, the settings
        // (state 7), which TitleJobsTest reaches with four DOWN presses.
        key(UP, UP, UP, UP, SELECT);
        awaitState(7, 5);
        // RIGHT moves animation from 1 to 2 (off), and the two SELECTs close the settings and then
        // their done notice.
        key(RIGHT, SELECT, SELECT);
        // After the title returns, menuIndex is set back to 0 directly, so every test class counts
        // its menu presses from the first item.
        awaitState(1, 5);
        set(canvas, "menuIndex", 0);
        return canvas;
    }

    /** Moves the board cursor from where it is to cell c. */
    static void cursorTo(int c) {
        // Cells are numbered row by row, five to a row, so c / 5 is the row and c % 5 the column.
        // For example, 35 to 58 is rows 7 to 11 and columns 0 to 3: four DOWN presses, then three
        // RIGHT presses. The check afterwards throws if the cursor did not end on c.
        int from = num(canvas, "boardCursor");
        for (int i = 0; i < Math.abs(c / 5 - from / 5); i++) {
            key(c > from ? DOWN : UP);
        }
        for (int i = 0; i < Math.abs(c % 5 - from % 5); i++) {
            key(c % 5 > from % 5 ? RIGHT : LEFT);
        }
        if (num(canvas, "boardCursor") != c) {
            throw new AssertionError("cursor at " + num(canvas, "boardCursor") + ", not " + c);
        }
    }

    /** The versus intro takes a key once its badge has come to rest; play begins. */
    static void introToPlay() {
        // Allows up to 10 s for the versus intro (state 15) after the screen before it.
        awaitState(15, 10);
        waitUntil(() -> num(canvas, "panelY") == num(canvas, "panelTargetY"), 5);
        key(SELECT);
        awaitState(2, 5);
    }

    /** From the layout question (state 11): a new layout, not saved, and on into play. */
    static void arrangeAndPlay() {
        // Screens in order: 11 the layout question, 2 arranging, 31 finish the layout, 12 save it;
        // RIGHT_SOFT on the last one declines saving.
        awaitState(11, 5);
        key(SELECT); // a new layout
        awaitState(2, 5);
        key(LEFT_SOFT);
        awaitState(31, 5);
        key(SELECT);
        awaitState(12, 5);
        key(RIGHT_SOFT); // no layout saved
        introToPlay();
    }

    /** Wins the game in play by taking the computer's flag, left open to a piece of yours,
     * and leaves the result screen. */
    static void takeTheFlag() {
        // Piece 0 is the flag, and column 3 of a piece row is its cell; the cell five higher is
        // the one in the next row, in the same column.
        int flag = at(canvas, "aiPieces", 0, 3);
        int next = flag + 5;
        short[][] cells = (short[][]) get(canvas, "cells");
        // Player piece 9 is moved there by hand. Its old cell is cleared, any computer piece
        // already on next is marked taken in column 2, and the board and playerPieces[9][3] are
        // both updated so they agree.
        int piece = 9;
        int old = at(canvas, "playerPieces", piece, 3);
        if (cells[next][4] != -1) {
            ((byte[][]) get(canvas, "aiPieces"))[cells[next][4]][2] = 1;
        }
        cells[old][4] = -1;
        cells[old][6] = -1;
        cells[next][4] = (short) piece;
        cells[next][6] = 1;
        ((byte[][]) get(canvas, "playerPieces"))[piece][3] = (byte) next;
        // The move from next onto the flag is then played with the cursor; RulesTest shows such a
        // move resolves to 3, the flag taken.
        cursorTo(next);
        key(SELECT);
        cursorTo(flag);
        key(SELECT);
        // turnState 3 follows the capture. The result panel takes the closing key only after it
        // has slid to panelTargetY.
        waitUntil(() -> num(canvas, "turnState") == 3, 5);
        waitUntil(() -> num(canvas, "panelY") == num(canvas, "panelTargetY"), 5);
        key(SELECT);
    }

    /**
     * Buys the item on the open offer (state 50) with the billing stand-in answering paid for
     * this one purchase, and closes the thanks.
     */
    static void buy() {
        awaitState(50, 5);
        // paid is set for this purchase only and cleared in finally, so a failed wait cannot leave
        // later offers answered as paid.
        SmsBilling.paid = true;
        try {
            key(SELECT);
            // purchaseState 1 is the thanks, and the second SELECT closes it.
            waitUntil(() -> num(canvas, "purchaseState") == 1, 5);
            key(SELECT);
        } finally {
            SmsBilling.paid = false;
        }
    }

    private static DisplayAccess display() {
        // Null until the emulator has a midlet running; running() polls through this method while
        // the midlet starts.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the frame loop has handled it. */
    static void key(int... codes) {
        for (int code : codes) {
            // Waiting for two frames makes sure at least one whole frame began after the press
            // before the next key is sent.
            long frame = frames();
            display().keyPressed(code);
            display().keyReleased(code);
            waitUntil(() -> frames() >= frame + 2, 5);
        }
    }

    /** Lets the frame loop run n more frames. */
    static void frames(int n) {
        long frame = frames();
        // The timeout grows by one second for every five frames asked for.
        waitUntil(() -> frames() >= frame + n, 5 + n / 5);
    }

    private static long frames() {
        return ((Number) get(canvas, "frameCounter")).longValue();
    }

    /** Lets frames run until the screen state is state. */
    static void awaitState(int state, int seconds) {
        waitUntil(() -> state(canvas) == state, seconds);
    }

    static int state(GameCanvas game) {
        return ((Number) get(game, "gameState")).intValue();
    }

    static int num(GameCanvas game, String field) {
        Object value = get(game, field);
        // Boolean fields read as 1 or 0, so tests compare flags and counters alike as ints.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** Column column of board cell c in the running game: [4] piece, [6] side. */
    static int cell(int c, int column) {
        return at(canvas, "cells", c, column);
    }

    /** One element of an array field, as an int. */
    static int at(GameCanvas game, String field, int... index) {
        Object value = get(game, field);
        // Each index goes one array dimension deeper; for example, at(game, "cells", 36, 6) reads
        // cells[36][6].
        for (int i : index) {
            value = Array.get(value, i);
        }
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Object get(GameCanvas game, String field) {
        try {
            return field(field).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(GameCanvas game, String field, Object value) {
        try {
            field(field).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Only fields declared on GameCanvas itself are found; a wrong name becomes an
        // AssertionError in get and set.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls one of the game's own methods by name (arguments by their boxed types). */
    static Object call(GameCanvas game, String name, Object... args) {
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count are not told apart. invoke unboxes the arguments, so callers pass exact types
        // such as (byte).
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The first record of a record store, or null when the store is missing. */
    static byte[] record(String store) {
        try {
            // false means a missing store is not created; opening it then throws, as does a store
            // without record 1, and both return null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void waitUntil(java.util.function.BooleanSupplier condition, int seconds) {
        // A condition that is already true returns at once; otherwise it is checked again every 20
        // ms until the deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
