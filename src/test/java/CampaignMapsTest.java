import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4 of the campaign route: the battles of maps 1 to 8, opened from level select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignMapsTest {
    private static GameCanvas2 battle;

    @BeforeClass
    public static void startGame() {
        battle = Game.start().startScreen;
        Game.waitForScreen(SettingsScreen.class, 20000);
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, -1, -1, -1, -1, -1, -1, -1, -1 });
        Game.press(Game.RIGHT_SOFT);
    }

    /** Chooses the map in level select, skips its briefing and starts its battle from screen 6. */
    static void openBattle(Object select, int map) {
        CampaignTest.choose(select, map, Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(Score.class, 2000);
        Game.press(Game.LEFT_SOFT);
        CampaignTest.waitState(battle, "screen", 1, 5000);
        checkMapData();
    }

    /**
     * The loaded map can be won: every entrance leads along path cells to an exit, and every wave
     * has units that move, can be killed and seen, and enter where the map has an entrance.
     */
    static void checkMapData() {
        short[] terrain = (short[]) Game.get(battle, "terrain");
        int entrances = 0;
        for (int i = 0; i < terrain.length; i++) {
            if ((terrain[i] & 0xf) == 4) {
                entrances++;
                assertTrue("entrance " + i, reachesExit(terrain, i, new boolean[terrain.length]));
            }
        }
        WaveInfo[] waves = (WaveInfo[]) Game.get(battle, "waveTable");
        assertTrue(entrances > 0 && waves.length > 0);
        for (int i = 0; i < waves.length; i++) {
            WaveInfo w = waves[i];
            assertTrue("wave " + i, w.count > 0 && w.health > 0 && w.planeType > 0 && w.variant > 0 && w.baseDamage > 0);
            assertTrue("wave " + i, w.laneMode != 9 || entrances > 1);
            assertTrue("wave " + i, !battle.monsterTypes[w.monsterType].enabled || battle.mapArea >= 1); // radar
        }
        assertTrue(battle.towerTypes[0].table[Constants.KIND_3][0] <= battle.money);
    }

    static boolean reachesExit(short[] t, int cell, boolean[] seen) {
        int cols = battle.mapCols;
        seen[cell] = true;
        int[] next = { cell - cols, cell + cols, cell % cols > 0 ? cell - 1 : -1, cell % cols < cols - 1 ? cell + 1 : -1 };
        for (int i = 0; i < 4; i++) {
            int n = next[i];
            if (n >= 0 && n < t.length && !seen[n]
                    && ((t[n] & 0xf) == 5 || (t[n] & 0xf) == 1 && reachesExit(t, n, seen))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the buy panel on the cursor cell, picks the tower type and places it at (col, row). */
    static void build(int type, int col, int row) {
        Game.press(Game.FIRE);
        CampaignTest.waitState(battle, "screen", 3, 3000);
        while (Game.getInt(battle, "selectedTower") != type) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        move(col, row);
        Game.press(Game.FIRE);
    }

    static void move(int col, int row) {
        while (battle.cameraX / 16 != col) {
            Game.press(battle.cameraX / 16 < col ? Game.RIGHT : Game.LEFT);
        }
        while (battle.cameraY / 16 != row) {
            Game.press(battle.cameraY / 16 < row ? Game.DOWN : Game.UP);
        }
    }

    @Test
    public void job4aMap1TutorialRunsToItsEnd() {
        CampaignTest.openCampaign();
        Game.press(Game.RIGHT_SOFT);
        openBattle(CampaignTest.levelSelect(), 1);
        battle.towerTypes[0].table[0] = new int[] { 5000, 5000, 5000 }; // waves 0-1 pass quickly
        Game.press(Game.FIRE); // start: the conversation opens
        CampaignTest.waitState(battle, "screen", 2, 3000);
        Game.press(Game.FIRE, 6); // lines 0-5
        assertEquals(1, Game.getInt(battle, "screen"));
        assertEquals(6, battle.currentLevel);
        move(4, 4);
        build(4, 4, 4); // radar on the tutorial cell
        CampaignTest.waitState(battle, "screen", 2, 3000);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        build(0, 3, 4); // sniper
        CampaignTest.waitState(battle, "screen", 2, 3000);
        Game.press(Game.FIRE);
        assertFalse(battle.tutorialMode);
        Game.waitFor(90000, new Game.Condition() {
            public boolean met() {
                return Game.getInt(battle, "screen") == 2 && battle.currentLevel == 8;
            }
        });
        Game.press(Game.FIRE); // line 8: use the plane-bomb card
        assertEquals(10, battle.currentLevel);
        Game.press(Game.FIRE); // refused: only the card goes on
        assertFalse((Boolean) Game.get(battle, "waveRunning"));
        Game.press(48);
        TacticalSkill card = ((TacticalSkill[]) Game.get(battle, "cards"))[0];
        assertEquals(1, card.getState());
        Game.waitFor(10000, new Game.Condition() { // the bombing ends and the waves go on
            public boolean met() {
                return (Boolean) Game.get(battle, "waveRunning");
            }
        });
    }

    @Test
    public void job4bMap2PlaysToItsWin() {
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0 });
        openBattle(CampaignTest.quitBattle(), 2);
        battle.money = 9999;
        battle.towerTypes[0].table[0] = new int[] { 5000, 5000, 5000 }; // snipers kill at one shot
        WaveInfo[] waves = (WaveInfo[]) Game.get(battle, "waveTable");
        battle.stageIndex = waves.length - 2; // the first update moves on to the last wave
        Game.press(Game.FIRE);
        build(0, 4, 4);
        move(9, 8);
        build(0, 9, 8);
        CampaignTest.waitState(battle, "screen", 10, 60000); // mission panel: main goal met
        assertTrue(battle.requirementsMet[0]);
        Game.press(Game.RIGHT_SOFT);
        CampaignTest.waitState(battle, "screen", 12, 3000);
        assertEquals(1, CampaignTest.status()[2]);
        Game.press(Game.FIRE); // 下一战役
        assertEquals(4, CampaignTest.list(CampaignTest.levelSelect()).length); // tab 0: maps 0, 1, 2, 6
    }

    @Test
    public void job4cMaps3To8LoadWithSoundData() {
        Object select = Game.screen();
        for (int map = 3; map <= 8; map++) {
            openBattle(select, map);
            select = CampaignTest.quitBattle();
        }
    }
}
