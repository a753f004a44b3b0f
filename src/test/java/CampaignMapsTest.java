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
        battle = Game.start().battleScreen;
        Game.waitForScreen(SettingsScreen.class, 20000);
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, -1, -1, -1, -1, -1, -1, -1, -1 });
    }

    /** Chooses the map in level select, skips its briefing and starts its battle from screen 6. */
    static void openBattle(Object select, int map) {
        Game.choose(select, map, Game.FIRE);
        Game.battle();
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
        // the exits are this map's alone, none left from a map loaded before it
        int[] rows = (int[]) Game.get(battle, "exitRows");
        int[] cols = (int[]) Game.get(battle, "exitCols");
        int exits = 0;
        for (int i = 0; i < terrain.length; i++) {
            if ((terrain[i] & 0xf) == 5) {
                assertEquals(i, rows[exits] * battle.mapCols + cols[exits++]);
            }
        }
        assertEquals(0, rows[exits] | cols[exits]);
        WaveInfo[] waves = (WaveInfo[]) Game.get(battle, "waveTable");
        assertTrue(entrances > 0 && waves.length > 0);
        for (int i = 0; i < waves.length; i++) {
            WaveInfo w = waves[i];
            assertTrue("wave " + i, w.count > 0 && w.health > 0 && w.speedDivisor > 0 && w.reward > 0 && w.baseDamage > 0);
            assertTrue("wave " + i, w.laneMode != 9 || entrances > 1);
            assertTrue("wave " + i, !battle.monsterTypes[w.monsterType].stealth || battle.mapArea >= 1); // radar
        }
        assertTrue(battle.towerTypes[0].table[Constants.COST][0] <= battle.money);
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
        Game.waitInt(battle, "screen", 3, 3000);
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
        Game.toMenu();
        openBattle(Game.levelSelect(), 1);
        battle.towerTypes[0].table[0] = new int[] { 5000, 5000, 5000 }; // waves 0-1 pass quickly
        Game.press(Game.FIRE); // start: the conversation opens
        Game.waitInt(battle, "screen", 2, 3000);
        Game.press(Game.FIRE, 6); // lines 0-5
        assertEquals(1, Game.getInt(battle, "screen"));
        assertEquals(6, battle.currentLevel);
        move(4, 4);
        build(4, 4, 4); // radar on the tutorial cell
        Game.waitInt(battle, "screen", 2, 3000);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        build(0, 3, 4); // sniper
        Game.waitInt(battle, "screen", 2, 3000);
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
    public void job4bMaps2To8LoadWithSoundData() {
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0 });
        Object select = CampaignTest.quitBattle();
        for (int map = 2; map <= 8; map++) {
            openBattle(select, map);
            select = CampaignTest.quitBattle();
        }
    }
}
