/*
 * Walks the game from the splash to exit in the order a user meets them. The tests share one game
 * and run in name order. The cache test sorts first, so it runs while the logos still show, and
 * job6 must stay last, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the splash to the main menu: logos, sound prompt, title, menu, settings, help, about and
 * exit, in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.start();
    }

    @Test
    public void imageCacheCountsStayWithTheirImagesWhenOneLeaves() {
        // releaseImage takes the name without its leading slash and returns the count left:
        // money.png, loaded once, gives 0, while cursor.png, loaded twice, gives 1, then 0, then
        // -1 once it is gone.
        GraphicsUtil.getCachedImage("/money.png");
        GraphicsUtil.getCachedImage("/cursor.png");
        GraphicsUtil.getCachedImage("/cursor.png");
        assertEquals(0, GraphicsUtil.releaseImage("money.png"));
        assertEquals(1, GraphicsUtil.releaseImage("cursor.png"));
        assertEquals(0, GraphicsUtil.releaseImage("cursor.png"));
        assertEquals(-1, GraphicsUtil.releaseImage("cursor.png"));
    }

    @Test
    public void job1LogosMoveOnToTheSoundPrompt() {
        Game.waitForScreen(SplashScreen.class, 5000);
        Game.waitForScreen(SettingsScreen.class, 15000);
    }

    @Test
    public void job2SoundPromptSetsTheMusicAndOpensTheMenu() {
        // LEFT_SOFT answers the sound prompt with sound on.
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameMenuCanvas.class, 2000);
        assertTrue(MusicPlayer.getInstance().playing);
        // Screen 1 brings the prompt back, so the RIGHT_SOFT answer can be checked to turn the
        // music off.
        canvas.switchScreen(1);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameMenuCanvas.class, 2000);
        assertFalse(MusicPlayer.getInstance().playing);
    }

    @Test
    public void job3TitleThenMenuWrapsAround() {
        Object menu = Game.screen();
        // State 1 is the title; FIRE moves to state 2, the menu, and UP from item 0 wraps to item
        // 5, so the menu has six items.
        Game.waitInt(menu, "state", 1, 10000);
        Game.press(Game.FIRE);
        assertEquals(2, Game.getInt(menu, "state"));
        Game.press(Game.UP);
        assertEquals(5, Game.getInt(menu, "menuIndex"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt(menu, "menuIndex"));
    }

    @Test
    public void job4SettingsResetAndSound() {
        Object menu = Game.screen();
        // Maps 0 and 1 are marked won so that the reset has something to clear.
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 0, 0, -1, -1, -1, -1, -1 });
        // Two DOWN presses reach item 2, settings (state 3); the first FIRE there resets progress,
        // which puts byte 1 of record 3 back to -1.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(3, Game.getInt(menu, "state"));
        Game.press(Game.FIRE);
        assertEquals(-1, RecordStoreUtil.readRecord("mapInfor", 3, 0, 0)[1]);
        MessageBox box = (MessageBox) Game.get(menu, "messageBox");
        assertTrue(box.isVisible());
        Game.press(Game.RIGHT_SOFT);
        assertFalse(box.isVisible());
        assertEquals(3, Game.getInt(menu, "state"));

        // job2 left the sound off, so the first FIRE on this line turns it on and the second turns
        // it off.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(MusicPlayer.getInstance().playing);
        Game.press(Game.FIRE);
        assertFalse(MusicPlayer.getInstance().playing);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Game.getInt(menu, "state"));
    }

    @Test
    public void job5HelpAndAboutScrollAndReturn() {
        Object menu = Game.screen();
        // Items 3 and 4 open states 4 and 5; the scroll array is read once and checked again after
        // 500 ms, so the screen must change element 1 in place.
        for (int item = 3; item <= 4; item++) {
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(item + 1, Game.getInt(menu, "state"));
            int[] scroll = (int[]) Game.get(menu, item == 3 ? "helpScroll" : "aboutScroll");
            int start = scroll[1];
            Game.sleep(500);
            assertTrue(scroll[1] < start);
            Game.press(Game.RIGHT_SOFT);
            assertEquals(2, Game.getInt(menu, "state"));
        }
    }

    @Test
    public void job6ExitEndsTheMidlet() {
        // One DOWN from item 4 reaches item 5, exit; the wait ends when the bridge no longer has a
        // context for the MIDlet.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return org.microemu.MIDletBridge.getMIDletContext(TryMidlet.current) == null;
            }
        });
    }
}
