/*
 * Plays main menu item 0 from start to win, with each test picking up the battle where the
 * previous one left it. The tests share one game and its battle screen and run in name order.
 * Tutorial steps are read from currentLevel and battle phases from the private screen field. The
 * record checks at the end tie the win to the map status, the profile and level select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu item 0 (历史再现): the Warsaw text, the battle on map 0 with its tutorial, the first
 * wave and the win, as a user plays them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryBattleTest {
    private static GameCanvas2 battle;

    @BeforeClass
    public static void startGame() {
        battle = Game.start().battleScreen;
        Game.toMenu();
    }

    @Test
    public void job1StoryTextScrollsSkipsAndTheMapLoads() {
        // The menu opens on item 0, so FIRE starts the story text.
        Game.press(Game.FIRE);
        Object intro = Game.waitState(IntroScene.class, "state", 1);
        int y = Game.getInt(intro, "scrollY");
        Game.sleep(500);
        assertTrue(Game.getInt(intro, "scrollY") < y);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameCanvas2.class, 2000);
        assertEquals(0, battle.mapArea);
        // Loading can pass several steps between two polls, so the wait keeps the highest loadStep
        // it sees; at least step 3 must show before screen 1.
        final int[] steps = new int[1];
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                steps[0] = Math.max(steps[0], Game.getInt(battle, "loadStep"));
                return Game.getInt(battle, "screen") == 1;
            }
        });
        assertTrue(steps[0] >= 3);
        // Map 0 has 16 waves, numbered 0 to 15, which stageIndex counts through in job4.
        assertEquals(16, ((Object[]) Game.get(battle, "waveTable")).length);
        assertTrue(battle.tutorialMode);
    }

    /**
     * Returns the message only while the box is visible, otherwise null, so an expected text also
     * proves the box was open; RIGHT_SOFT must then close it.
     */
    static String boxText() {
        MessageBox box = (MessageBox) Game.get(battle, "dialogBox");
        String text = box.isVisible() ? (String) Game.get(box, "message") : null;
        Game.press(Game.RIGHT_SOFT);
        assertFalse(box.isVisible());
        return text;
    }

    @Test
    public void job2ConversationAndTutorialFirstTower() {
        Game.press(Game.FIRE);
        Game.waitInt(battle, "screen", 2, 3000);
        // The pause lets the first line of the conversation appear before it is read.
        Game.sleep(300);
        assertEquals("波军指挥官", Game.get(battle, "speakerName"));
        assertEquals("德军已兵临华沙城下！", Game.get(battle, "currentLine"));
        Game.press(Game.FIRE);
        assertEquals("先熟悉一下作战指挥。", Game.get(battle, "currentLine"));
        Game.press(Game.FIRE);
        assertEquals("主线任务:按照教学提示", boxText());
        // The tutorial steps from 7 to 8, and FIRE returns to the map (screen 1).
        Game.press(Game.RIGHT_SOFT);
        assertEquals(7, battle.currentLevel);
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt(battle, "screen"));
        assertEquals(8, battle.currentLevel);
        // the buy screen offers only the sniper, and only on the blinking cell
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 3, 3000);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("您现在只能升级M1891-30 狙击步枪手！", boxText());
        // Back on the sniper, FIRE enters placing (screen 5); the cursor is not on the allowed
        // cell, so canBuild is false and FIRE builds nothing.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(5, Game.getInt(battle, "screen"));
        assertFalse(((Boolean) Game.get(battle, "canBuild")).booleanValue());
        Game.press(Game.FIRE);
        assertEquals(0, battle.towerList.count());
        // Two UP presses reach the allowed cell, where the tower is built and money falls to 270.
        Game.press(Game.UP, 2);
        Game.press(Game.FIRE);
        assertEquals(1, battle.towerList.count());
        assertEquals(270, battle.money);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("您现在只能升级M1891-30狙击步枪手！", boxText());
        // Screen 6 opens on the tower, and FIRE there buys level 1 for 25, from 270 to 245.
        Game.press(Game.FIRE);
        assertEquals(6, Game.getInt(battle, "screen"));
        Game.press(Game.FIRE);
        assertEquals(245, battle.money);
        Game.waitInt(battle, "screen", 2, 8000);
        assertEquals(1, ((Projectile) battle.towerList.getItem(0)).level);
        assertEquals(8, battle.currentLevel);
    }

    @Test
    public void job3WaveWalksIsShotAndHurtsTheBase() {
        // FIRE ends the tutorial and lets the first wave enter.
        Game.press(Game.FIRE);
        assertFalse(battle.tutorialMode);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return battle.monsterList.count() > 0;
            }
        });
        // The first unit enters at the centre of column 6 (6 * 16 + 8 = 104) in the top row; its
        // health is raised so that it survives to reach the base.
        PlaneEnemy first = (PlaneEnemy) battle.monsterList.getItem(0);
        assertEquals(6 * 16 + 8, first.getX());
        assertTrue(first.getY() < 16);
        Game.set(first, "health", Integer.valueOf(100000));
        Game.set(first, "totalTime", Integer.valueOf(10));
        Game.set(first, "duration", Integer.valueOf(10));
        final int money = battle.money;
        // The wait needs both a kill reward and a hit on the base; every reward is a multiple of
        // 5, and one unit takes base HP from 15 to 14.
        Game.waitFor(20000, new Game.Condition() {
            public boolean met() {
                return battle.money > money && Game.getInt(battle, "baseHp") < 15;
            }
        });
        assertEquals(0, (battle.money - money) % 5);
        assertEquals(14, Game.getInt(battle, "baseHp"));
    }

    @Test
    public void job4LastWavesWinAndClearTheMap() {
        Game.waitInt(battle, "screen", 2, 30000);
        assertEquals(9, battle.currentLevel);
        Game.press(Game.FIRE);
        // the rest of the tutorial is skipped; a strong sniper meets the King Tiger of wave 14
        battle.currentLevel = 15;
        battle.tutorialMode = false;
        battle.stageIndex = 13;
        Projectile tower = (Projectile) battle.towerList.getItem(0);
        Game.set(tower, "damage", Integer.valueOf(2000));
        Game.set(tower, "attackInterval", Integer.valueOf(200));
        // Screen 10 shows after that wave with stageIndex 14; requirement 1 is met and byte 0 of
        // record 6 becomes 1.
        Game.waitInt(battle, "screen", 10, 30000);
        assertEquals(14, battle.stageIndex);
        assertTrue(battle.requirementsMet[1]);
        assertEquals(1, RecordStoreUtil.readRecord("mapInfor", 6, 0, 0)[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 2, 10000);
        assertEquals(15, battle.stageIndex);
        // Three FIRE presses go on to the last wave, at stageIndex 15; screen 10 shows again with
        // requirement 0 met.
        Game.press(Game.FIRE, 3);
        Game.waitInt(battle, "screen", 10, 40000);
        assertTrue(battle.requirementsMet[0]);
        // Screen 12 follows the win: record 3 marks map 0 won, and byte 20 of record 4, the first
        // tactic unlock that Score reads, is set.
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 12, 3000);
        assertEquals(1, RecordStoreUtil.readRecord("mapInfor", 3, 0, 0)[0]);
        assertEquals(1, RecordStoreUtil.readRecord("mapInfor", 4, 0, 0)[20]);
        // 下一战役: level select offers map 1
        Game.press(Game.FIRE);
        Object levels = Game.waitState(LevelSelectScene.class, "state", 1);
        // Two entries mean that maps 0 and 1 are now listed on tab 0.
        assertEquals(2, ((String[]) Game.get(levels, "list")).length);
    }

    @Test
    public void job5KingTigerGivesMoneyOnTheNextMap() {
        Game.choose(Game.screen(), 1, Game.FIRE);
        Game.battle();
        assertEquals(1, battle.mapArea);
        // The battle on map 1 starts with 255 money, 250 plus 5, so the win adds money to the next
        // map.
        assertEquals(250 + 5, battle.money);
    }
}
