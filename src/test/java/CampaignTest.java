/*
 * Tests for the campaign route. They run in name order on one shared game, and each test starts on
 * the screen the previous one left. startGame turns sound on at the prompt and opens main menu
 * item 1, then waits until the cut-scene reaches mode 1, so job1 begins with the movie running.
 * Record 3 of "mapInfor" holds one status byte per map, 0 to 8; the tests write and expect 1 for
 * won, 0 for open and -1 for locked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign route from main menu item 1: cut-scene, level select with its unlock cascade, the
 * briefing, screen 6 and the battle of the chosen map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    /**
     * Shared by the tests; job2 calls switchScreen(5) on it to make level select read record 3
     * again.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.start();
        Game.waitForScreen(SettingsScreen.class, 20000);
        Game.press(Game.LEFT_SOFT); // sound on: the cut-scene waits for its track
        Game.toMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitState(MovieIntroScreen.class, "mode", 1);
    }

    /**
     * Read through reflection, the private list holds the names shown on the active tab, so its
     * length counts that tab's maps.
     */
    static String[] list(Object select) {
        return (String[]) Game.get(select, "list");
    }

    static byte[] status() {
        return RecordStoreUtil.readRecord("mapInfor", 3, 0, 0);
    }

    /** Field 2 of a line of /map/maplist.txt: the briefing of that level. */
    static String briefing(int map) throws Exception {
        // Reads the whole resource, splits it into lines and takes line map, then takes index 1 of
        // that line's '|' fields; for map 8 it returns the second field of the ninth line.
        InputStream in = CampaignTest.class.getResourceAsStream("/map/maplist.txt");
        byte[] data = new byte[in.available()];
        in.read(data);
        return new String(data, "UTF-8").split("\n")[map].split("\\|")[1];
    }

    @Test
    public void job1CutScenePlaysToItsEndOrIsSkipped() {
        // Holds the movie screen so that the wait ends as soon as any other screen replaces it.
        final Object movie = Game.screen();
        Game.waitFor(60000, new Game.Condition() { // no key: the four captions and the cg track end
            public boolean met() {
                return Game.screen() != movie;
            }
        });
        // Once level select has loaded, RIGHT_SOFT leaves it, and toMenu and levelSelect reopen it
        // with the cut-scene skipped, so job2 starts on level select.
        Game.waitState(LevelSelectScene.class, "state", 1);
        Game.press(Game.RIGHT_SOFT);
        Game.toMenu();
        Game.levelSelect();
    }

    @Test
    public void job2LevelSelectTabsListAndUnlockCascade() {
        Object select = Game.screen();
        // The memory record store starts fresh: map 0 is open and the rest are locked, so tab 0
        // lists one map and tab 1 none.
        assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, -1, -1, -1, -1 }, status());
        assertEquals(1, list(select).length);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt(select, "activeTab"));
        assertEquals(0, list(select).length);
        Game.press(Game.LEFT);
        assertEquals(0, Game.getInt(select, "activeTab"));

        // maps 0 and 1 won: the cascade opens 2 (Allied) and 3 (Soviet)
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, -1, -1, -1, -1, -1, -1, -1 });
        // Leaving and reopening level select makes it reread record 3; the status asserted next
        // shows that it wrote back the maps it unlocked.
        Game.press(Game.RIGHT_SOFT);
        Game.toMenu();
        select = Game.levelSelect();
        assertArrayEquals(new byte[] { 1, 1, 0, 0, -1, -1, -1, -1, -1 }, status());
        assertEquals(3, list(select).length);
        // Three DOWN presses on a three-entry list stop at index 2 instead of wrapping to 0.
        Game.press(Game.DOWN, 3);
        assertEquals(2, Game.getInt(select, "selectedIndex"));
        Game.press(Game.UP);
        assertEquals(1, Game.getInt(select, "selectedIndex"));
        // A tab change resets the selection to 0; after the first cascade, tab 1 holds map 3
        // alone.
        Game.press(Game.RIGHT);
        assertEquals(1, list(select).length);
        assertEquals(0, Game.getInt(select, "selectedIndex"));

        // Each row of won is written, level select is reloaded, and the same row of open must then
        // be in record 3; row 1, with maps 0-5 won, opens maps 6 and 7.
        byte[][] won = { { 1, 1, 1, 1, 1, 0, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, 1, 1, -1 } };
        byte[][] open = { { 1, 1, 1, 1, 1, 0, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, 0, 0, -1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 0 } };
        for (int i = 0; i < won.length; i++) {
            RecordStoreUtil.writeRecord("mapInfor", 3, won[i]);
            canvas.switchScreen(5);
            Game.waitState(LevelSelectScene.class, "state", 1);
            assertArrayEquals(open[i], status());
        }
        // With maps 0-7 won and map 8 open, tab 0 lists maps 0, 1, 2 and 6, and tab 1 lists maps
        // 3, 4, 5, 7 and 8, the split that Game.choose uses.
        assertEquals(4, list(select).length);
        Game.press(Game.RIGHT);
        assertEquals(5, list(select).length);
    }

    /** Leaves the battle through the in-game menu's 退出游戏, then opens level select again. */
    static Object quitBattle() {
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        Game.toMenu();
        return Game.levelSelect();
    }

    @Test
    public void job3BriefingScrollsOrIsSkippedThenScreen6OpensTheBattle() throws Exception {
        // Map 8 is chosen with LEFT_SOFT rather than FIRE; choose moves to tab 1 first, because 8
        // is at least 3 and is not 6.
        Game.choose(Game.screen(), 8, Game.LEFT_SOFT);
        Object intro = Game.screen();
        assertEquals(1, Game.getInt(intro, "mode")); // Soviet picture
        assertTrue(Game.get(intro, "image") != null);
        assertEquals(briefing(8), Game.get(intro, "text"));
        // A smaller scrollY after 300 ms shows that the briefing text is moving up.
        int y = Game.getInt(intro, "scrollY");
        Game.sleep(300);
        assertTrue(Game.getInt(intro, "scrollY") < y);
        // No key is pressed here; the briefing must hand over to Score by itself.
        Game.waitForScreen(Score.class, 30000); // scrolled to its end
        // The level select player is taken before the battle starts, because Score's left soft key
        // closes it; a state of 0 is Player.CLOSED.
        Object cg = Game.get(MusicPlayer.getInstance(), "player");
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameCanvas2.class, 2000);
        Game.waitInt(canvas.battleScreen, "screen", 1, 5000);
        assertEquals(8, canvas.battleScreen.mapArea);
        assertEquals(0, ((javax.microedition.media.Player) cg).getState()); // level select music closed

        // quitBattle leaves the map 8 battle and returns level select, where map 2 is chosen on
        // tab 0.
        Game.choose(quitBattle(), 2, Game.FIRE);
        assertEquals(0, Game.getInt(Game.screen(), "mode")); // Allied
        assertEquals(briefing(2), Game.get(Game.screen(), "text"));
        Game.battle();
        assertEquals(2, canvas.battleScreen.mapArea);
    }
}
