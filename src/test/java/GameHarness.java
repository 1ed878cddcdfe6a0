import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once per test class in MicroEmulator's headless host, and plays it
 * by sending keys through the host's event queue, as the emulator's keypad does.
 */
public abstract class GameHarness {

    static final long LIMIT = 60000;

    /** What the player's castle earns each tick before any income building. */
    static final int INCOME = 8;

    static SiegeGame game;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"})).start();
        // initGame starts the canvas's thread before the display shows it; a key sent before that is lost
        waitFor("the canvas", () -> SiegeGame.instance != null && GameMIDlet.instance.canvas != null
                && GameMIDlet.instance.canvas.isShown());
        game = SiegeGame.instance;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
    }

    /** Runs r on the host's event thread, after every key sent before, and waits for it. */
    static void onEventThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(LIMIT, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("event thread stalled");
        }
    }

    static void hold(int key) throws Exception {
        display().keyPressed(key);
        onEventThread(() -> { });
    }

    static void release(int key) throws Exception {
        display().keyReleased(key);
        onEventThread(() -> { });
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + LIMIT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game thread has begun its next frame of play, so the one under way has ended. */
    static void nextFrame() throws Exception {
        int tick = game.tickCount;
        waitFor("the next frame", () -> game.tickCount != tick);
    }

    /** Lets the game thread run a few frames. */
    static void settle() throws Exception {
        Thread.sleep(300);
    }

    static void toMenu() throws Exception {
        while (game.screenState < 2) {
            press(53);
        }
    }

    /**
     * Loads the demo and stays on the loading screen, where nothing ticks: the rules can then be
     * run on sides of a test's own, beside the game's loaded ones.
     */
    static void parkOnLoading() throws Exception {
        toMenu();
        press(53, 53);
        waitFor("the demo's loading", () -> game.assetsLoaded);
    }

    /** From the main menu, through the demo and out of it with 7, to level select. */
    static void skipDemo() throws Exception {
        parkOnLoading();
        press(53);
        waitFor("the demo", () -> game.screenState == 15);
        press(55);
    }

    /** From level select (demo off), through story and loading into play of the chosen level. */
    static void startLevel(int level) throws Exception {
        while (game.levelCursor != level) {
            press(-2);
        }
        press(53, -6);
        waitFor("loading", () -> game.assetsLoaded);
        press(53);
        waitFor("play", () -> game.screenState == 9);
    }

    static void toPlay() throws Exception {
        skipDemo();
        startLevel(0);
    }

    static Building find(java.util.Vector slots, int id) {
        // a copy, as the game thread may be adding or removing slots
        for (Object slot : slots.toArray()) {
            if (((Building) slot).buildingId == id) {
                return (Building) slot;
            }
        }
        return null;
    }

    static Building selected() throws Exception {
        boolean first = (Boolean) field(game, "onFirstList");
        return (Building) (first ? game.cityScreen.slotsPrimary : game.cityScreen.slotsSecondary).elementAt(game.cellIndex);
    }

    /** Moves the selection with a key until it rests on the building with this id. */
    static void select(int key, int id) throws Exception {
        for (int i = 0; i < 20 && selected().buildingId != id; i++) {
            press(key);
        }
    }

    /**
     * Builds a building of the player's upper list by keys, waiting for its funds and its end. As
     * completeBuild sets the flag before it adds the successors, it also waits for that frame's end.
     */
    static void build(int id) throws Exception {
        waitFor("building " + id, () -> {
            Building b = find(game.cityScreen.slotsPrimary, id);
            if (b != null && b.state == 1) {
                select(-2, id);
                press(53);
                Thread.sleep(200);
            }
            return game.cityScreen.flags[id] && (b == null || b.state == 3);
        });
        nextFrame();
    }

    /** The price that the building's description states. */
    static int price(Building b) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\u4EF7\u683C(\\d+)").matcher(b.description);
        m.find();
        return Integer.parseInt(m.group(1));
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static String message() throws Exception {
        return String.join("", (String[]) field(game, "textLines"));
    }
}
