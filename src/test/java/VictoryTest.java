import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Winning a battle: progress in records 3 and 4 across a restart, side objectives and honour, the
 * win screen's three choices, and the credits after map 8. The waves themselves are skipped by
 * setting the wave index; what follows the last wave runs through the game's code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryTest {
    private static GameCanvas2 battle;

    @BeforeClass
    public static void startGame() {
        Game.start();
        // maps 0 to 3 won; 4 playable
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 1, 1, 0, -1, -1, -1, -1 });
        toMenu();
    }

    /** From the logos or the title to the main menu list. */
    static void toMenu() {
        Game.waitFor(20000, new Game.Condition() {
            public boolean met() {
                Object s = Game.screen();
                if (s instanceof SettingsScreen) {
                    Game.press(Game.RIGHT_SOFT);
                }
                return s instanceof GameMenuCanvas && Game.getInt(s, "state") == 1;
            }
        });
        Game.press(Game.FIRE);
        battle = Game.canvas().startScreen;
    }

    /** Main menu item 1, its cut-scene skipped, then a level's briefing and preparation screen. */
    static void chooseLevel(int tab, int row) {
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        waitForState(MovieIntroScreen.class, "mode", 1);
        Game.press(Game.RIGHT_SOFT);
        waitForState(LevelSelectScene.class, "state", 1);
        Game.press(Game.RIGHT, tab);
        Game.press(Game.DOWN, row);
        Game.press(Game.FIRE);
        waitForState(IntroScene.class, "state", 1);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(Score.class, 2000);
    }

    /** From the preparation screen: the battle loads, starts, and its opening mission panel shows. */
    static void startBattle() {
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameCanvas2.class, 2000);
        waitForSub(1, 10000);
        Game.press(Game.FIRE);
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                if (Game.getInt(battle, "screen") == 2) {
                    Game.press(Game.FIRE);
                }
                return Game.getInt(battle, "screen") == 10;
            }
        });
    }

    static void waitForSub(final int sub, long millis) {
        Game.waitFor(millis, new Game.Condition() {
            public boolean met() {
                return Game.getInt(battle, "screen") == sub;
            }
        });
    }

    static void waitForState(final Class type, final String field, final int state) {
        Game.waitForScreen(type, 5000);
        final Object s = Game.screen();
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                return Game.getInt(s, field) == state;
            }
        });
    }

    /** Skips to the end of the given wave, its units gone, and closes the mission panel. */
    static void skipTo(int stage) {
        battle.stageIndex = stage;
        Game.set(battle, "waveTick", Integer.valueOf(127));
        battle.monsterList.clear();
        Game.press(Game.RIGHT_SOFT);
    }

    /** From the mission panel straight to the end of the last wave, then past its panel. */
    static void quickWin() {
        skipTo(((Object[]) Game.get(battle, "waveTable")).length - 1);
        waitForSub(10, 3000);
        Game.press(Game.RIGHT_SOFT);
    }

    static int honourSaved() {
        return GraphicsUtil.readInt(0, RecordStoreUtil.readRecord("mapInfor", 4, 0, 0));
    }

    @Test
    public void job1WinIsSavedAndSurvivesARestart() {
        chooseLevel(1, 1);
        startBattle();
        assertEquals(4, battle.mapArea);
        quickWin();
        waitForSub(12, 3000);
        assertEquals(1, RecordStoreUtil.readRecord("mapInfor", 3, 0, 0)[4]);
        byte[] profile = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
        assertEquals(1, profile[22]);
        assertEquals(1, profile[26]);
        // the program starts again as MainMidlet does after its splash
        TryMidlet.current.initialize();
        TryMidlet.current.showScreen();
        toMenu();
        chooseLevel(1, 1);
        byte[] levels = (byte[]) Game.get(Game.get(Game.canvas(), "battleScreen"), "status");
        assertEquals(1, levels[4]);
        assertEquals(0, levels[5]);
        TacticalSkill[] cards = Game.canvas().menuCanvas.cardList;
        assertEquals("医疗小队", cards[0].getName());
        assertEquals("立即输血", cards[1].getName());
    }

    @Test
    public void job2SideObjectivesPayHonour() {
        startBattle();
        assertEquals(4, battle.mapArea);
        skipTo(17);
        // a strong sniper for the boss of wave 18
        Game.press(Game.RIGHT_SOFT);
        waitForSub(3, 3000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Projectile tower = (Projectile) battle.towerList.getItem(0);
        Game.set(tower, "damage", Integer.valueOf(3000));
        tower.attackRadius = 400;
        int honour = Score.honor;
        waitForSub(10, 30000);
        assertTrue(battle.requirementsMet[2]);
        assertEquals(honour + 45, Score.honor);
        assertEquals(honour + 45, honourSaved());
        Game.waitFor(5000, new Game.Condition() {
            public boolean met() {
                return ((boolean[]) Game.get(battle, "unlockedFlags"))[2];
            }
        });
        // the last wave ends with at least 200 money
        skipTo(19);
        waitForSub(10, 5000);
        assertTrue(battle.requirementsMet[1]);
        Game.press(Game.RIGHT_SOFT);
        waitForSub(12, 3000);
        assertEquals(honour + 70, Score.honor);
        assertEquals(honour + 70, honourSaved());
    }

    @Test
    public void job3WinScreenChoices() {
        // 重新开始: the same map again, empty
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        waitForSub(1, 10000);
        assertEquals(4, battle.mapArea);
        assertEquals(0, battle.towerList.count());
        Game.press(Game.FIRE);
        waitForSub(2, 3000);
        Game.press(Game.FIRE, 3);
        waitForSub(10, 3000);
        quickWin();
        waitForSub(12, 3000);
        // 下一战役: level select
        Game.press(Game.FIRE);
        waitForState(LevelSelectScene.class, "state", 1);
        Game.press(Game.RIGHT_SOFT);
        toMenu();
        chooseLevel(1, 1);
        startBattle();
        quickWin();
        waitForSub(12, 3000);
        // 返回菜单
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitForScreen(GameMenuCanvas.class, 2000);
    }

    @Test
    public void job4CreditsAfterMap8EndInTheMenu() {
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0 });
        toMenu();
        chooseLevel(1, 4);
        startBattle();
        assertEquals(8, battle.mapArea);
        quickWin();
        waitForSub(14, 3000);
        // "$$" in /result/tg.txt is a blank line
        assertEquals("", ((String[]) Game.get(battle, "creditLines"))[1]);
        final int y = Game.getInt(battle, "creditY");
        Game.sleep(500);
        assertTrue(Game.getInt(battle, "creditY") < y);
        Game.waitForScreen(GameMenuCanvas.class, 40000);
        // a new story battle then starts afresh and waits for the fire key
        toMenu();
        Game.press(Game.FIRE);
        waitForState(IntroScene.class, "state", 1);
        Game.press(Game.RIGHT_SOFT);
        waitForSub(1, 10000);
        Game.sleep(1000);
        assertEquals(1, Game.getInt(battle, "screen"));
        assertEquals(0, battle.monsterList.count());
    }
}
