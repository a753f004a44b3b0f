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
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.start();
        Game.waitForScreen(SettingsScreen.class, 20000);
        Game.press(Game.LEFT_SOFT); // sound on: the cut-scene waits for its track
        openCampaign();
    }

    /** From the main menu (loading or title) to the cut-scene, with real keys. */
    static void openCampaign() {
        Game.waitForScreen(GameMenuCanvas.class, 5000);
        final Object menu = Game.screen();
        waitState(menu, "state", 1, 10000);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(MovieIntroScreen.class, 2000);
        waitState(Game.screen(), "mode", 1, 5000);
    }

    static void waitState(final Object screen, final String field, final int value, long millis) {
        Game.waitFor(millis, new Game.Condition() {
            public boolean met() {
                return Game.getInt(screen, field) == value;
            }
        });
    }

    /** Waits until level select has loaded its lists. */
    static Object levelSelect() {
        Game.waitForScreen(LevelSelectScene.class, 5000);
        Object select = Game.screen();
        waitState(select, "state", 1, 5000);
        return select;
    }

    static String[] list(Object select) {
        return (String[]) Game.get(select, "list");
    }

    static byte[] status() {
        return RecordStoreUtil.readRecord("mapInfor", 3, 0, 0);
    }

    /** Field 2 of a line of /map/maplist.txt: the briefing of that level. */
    static String briefing(int map) throws Exception {
        InputStream in = CampaignTest.class.getResourceAsStream("/map/maplist.txt");
        byte[] data = new byte[in.available()];
        in.read(data);
        return new String(data, "UTF-8").split("\n")[map].split("\\|")[1];
    }

    @Test
    public void job1CutScenePlaysToItsEndOrIsSkipped() {
        final Object movie = Game.screen();
        Game.waitFor(60000, new Game.Condition() { // no key: the four captions and the cg track end
            public boolean met() {
                return Game.screen() != movie;
            }
        });
        levelSelect();
        Game.press(Game.RIGHT_SOFT);
        openCampaign();
        Game.press(Game.RIGHT_SOFT);
        levelSelect();
    }

    @Test
    public void job2LevelSelectTabsListAndUnlockCascade() {
        Object select = Game.screen();
        assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, -1, -1, -1, -1 }, status());
        assertEquals(1, list(select).length);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt(select, "activeTab"));
        assertEquals(0, list(select).length);
        Game.press(Game.LEFT);
        assertEquals(0, Game.getInt(select, "activeTab"));

        // maps 0 and 1 won: the cascade opens 2 (Allied) and 3 (Soviet)
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, -1, -1, -1, -1, -1, -1, -1 });
        Game.press(Game.RIGHT_SOFT);
        openCampaign();
        Game.press(Game.RIGHT_SOFT);
        select = levelSelect();
        assertArrayEquals(new byte[] { 1, 1, 0, 0, -1, -1, -1, -1, -1 }, status());
        assertEquals(3, list(select).length);
        Game.press(Game.DOWN, 3);
        assertEquals(2, Game.getInt(select, "selectedIndex"));
        Game.press(Game.UP);
        assertEquals(1, Game.getInt(select, "selectedIndex"));
        Game.press(Game.RIGHT);
        assertEquals(1, list(select).length);
        assertEquals(0, Game.getInt(select, "selectedIndex"));

        byte[][] won = { { 1, 1, 1, 1, 1, 0, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, 1, 1, -1 } };
        byte[][] open = { { 1, 1, 1, 1, 1, 0, -1, -1, -1 }, { 1, 1, 1, 1, 1, 1, 0, 0, -1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 0 } };
        for (int i = 0; i < won.length; i++) {
            RecordStoreUtil.writeRecord("mapInfor", 3, won[i]);
            canvas.switchScreen(5);
            levelSelect();
            assertArrayEquals(open[i], status());
        }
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
        openCampaign();
        Game.press(Game.RIGHT_SOFT);
        return levelSelect();
    }

    /** Moves to the map's row in level select (its tab first) and chooses it with the key. */
    static void choose(Object select, int map, int key) {
        int tab = map >= 3 && map != 6 ? 1 : 0;
        while (Game.getInt(select, "activeTab") != tab) {
            Game.press(Game.RIGHT);
        }
        int[] onTab = (int[]) Game.get(select, tab == 0 ? "ii" : "gg");
        for (int i = 0; onTab[Game.getInt(select, "selectedIndex")] != map; i++) {
            assertTrue(i < 9);
            Game.press(Game.DOWN);
        }
        Game.press(key);
        Game.waitForScreen(IntroScene.class, 2000);
        assertEquals(map, Game.canvas().startScreen.mapArea);
        waitState(Game.screen(), "state", 1, 3000);
    }

    @Test
    public void job3BriefingScrollsOrIsSkippedThenScreen6OpensTheBattle() throws Exception {
        choose(Game.screen(), 8, Game.LEFT_SOFT);
        Object intro = Game.screen();
        assertEquals(1, Game.getInt(intro, "mode")); // Soviet picture
        assertTrue(Game.get(intro, "image") != null);
        assertEquals(briefing(8), Game.get(intro, "title"));
        int y = Game.getInt(intro, "scrollY");
        Game.sleep(300);
        assertTrue(Game.getInt(intro, "scrollY") < y);
        Game.waitForScreen(Score.class, 30000); // scrolled to its end
        Object cg = Game.get(MusicPlayer.getInstance(), "player");
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameCanvas2.class, 2000);
        waitState(canvas.startScreen, "screen", 1, 5000);
        assertEquals(8, canvas.startScreen.mapArea);
        assertEquals(0, ((javax.microedition.media.Player) cg).getState()); // level select music closed

        choose(quitBattle(), 2, Game.FIRE);
        assertEquals(0, Game.getInt(Game.screen(), "mode")); // Allied
        assertEquals(briefing(2), Game.get(Game.screen(), "title"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(Score.class, 2000);
        Game.press(Game.LEFT_SOFT);
        waitState(canvas.startScreen, "screen", 1, 5000);
        assertEquals(2, canvas.startScreen.mapArea);
    }
}
