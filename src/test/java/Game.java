import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in process in MicroEmulator's Headless host, started from TryMidlet, and gives
 * it keys the way the emulator does. Each test JVM runs one game.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    /** Starts the emulator once and waits until the game canvas is shown. */
    public static GameCanvas start() {
        if (TryMidlet.current == null) {
            System.setProperty("java.awt.headless", "true");
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                            "--rms", "memory", "--appclassloader", "system", "TryMidlet" });
                }
            }).start();
        }
        waitFor(30000, new Condition() {
            public boolean met() {
                return TryMidlet.current != null && Display.getDisplay(TryMidlet.current).getCurrent() instanceof GameCanvas;
            }
        });
        return canvas();
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(TryMidlet.current).getCurrent();
    }

    /** The screen GameCanvas runs now. */
    public static Object screen() {
        return get(canvas(), "screen");
    }

    /** Presses and releases a key as the emulator's keypad does, then lets two frames pass. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess(TryMidlet.current).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(TryMidlet.current).getDisplayAccess().keyReleased(key);
        sleep(250);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    /** Waits until the given screen class runs. */
    public static void waitForScreen(final Class type, long millis) {
        waitFor(millis, new Condition() {
            public boolean met() {
                return type.isInstance(screen());
            }
        });
    }

    /** Waits until the int field of the target holds the value. */
    public static void waitInt(final Object target, final String field, final int value, long millis) {
        waitFor(millis, new Condition() {
            public boolean met() {
                return getInt(target, field) == value;
            }
        });
    }

    /** Waits until the given screen class runs and its int field holds the value; returns the screen. */
    public static Object waitState(Class type, String field, int value) {
        waitForScreen(type, 5000);
        Object screen = screen();
        waitInt(screen, field, value, 10000);
        return screen;
    }

    /** From the logos, the sound prompt (answered with sound off) or the title to the main menu list. */
    public static void toMenu() {
        waitFor(20000, new Condition() {
            public boolean met() {
                Object s = screen();
                if (s instanceof SettingsScreen) {
                    press(RIGHT_SOFT);
                }
                return s instanceof GameMenuCanvas && getInt(s, "state") == 1;
            }
        });
        press(FIRE);
    }

    /** Main menu item 1 with its cut-scene skipped: level select, its lists loaded. */
    public static Object levelSelect() {
        press(DOWN);
        press(FIRE);
        waitState(MovieIntroScreen.class, "mode", 1);
        press(RIGHT_SOFT);
        return waitState(LevelSelectScene.class, "state", 1);
    }

    /** Moves to the map's row in level select (its tab first), chooses it with the key and waits for its briefing. */
    public static void choose(Object select, int map, int key) {
        int tab = map >= 3 && map != 6 ? 1 : 0;
        while (getInt(select, "activeTab") != tab) {
            press(RIGHT);
        }
        int[] onTab = (int[]) get(select, tab == 0 ? "tab0Levels" : "tab1Levels");
        for (int i = 0; onTab[getInt(select, "selectedIndex")] != map; i++) {
            if (i > 9) {
                throw new AssertionError("map " + map + " is not in level select");
            }
            press(DOWN);
        }
        press(key);
        waitState(IntroScene.class, "state", 1);
        if (canvas().battleScreen.mapArea != map) {
            throw new AssertionError("map " + canvas().battleScreen.mapArea + " chosen for " + map);
        }
    }

    /** Skips the briefing to screen 6 and starts the battle there; it then waits for the fire key. */
    public static GameCanvas2 battle() {
        press(RIGHT_SOFT);
        waitForScreen(Score.class, 2000);
        press(LEFT_SOFT);
        GameCanvas2 battle = canvas().battleScreen;
        waitInt(battle, "screen", 1, 10000);
        return battle;
    }

    /** Starts the waves and closes the opening conversation; the mission panel then shows. */
    public static void openingTalk(final GameCanvas2 battle) {
        press(FIRE);
        waitFor(10000, new Condition() {
            public boolean met() {
                if (getInt(battle, "screen") == 2) {
                    press(FIRE);
                }
                return getInt(battle, "screen") == 10;
            }
        });
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
