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
        Game.toMenu();
    }

    /** Chooses the map in level select, starts its battle and its waves; its mission panel then shows. */
    static void play(Object select, int map) {
        Game.choose(select, map, Game.FIRE);
        battle = Game.battle();
        Game.openingTalk(battle);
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
        Game.waitInt(battle, "screen", 10, 3000);
        Game.press(Game.RIGHT_SOFT);
    }

    static int honourSaved() {
        return GraphicsUtil.readInt(0, RecordStoreUtil.readRecord("mapInfor", 4, 0, 0));
    }

    @Test
    public void job1WinIsSavedAndSurvivesARestart() {
        play(Game.levelSelect(), 4);
        quickWin();
        Game.waitInt(battle, "screen", 12, 3000);
        assertEquals(1, RecordStoreUtil.readRecord("mapInfor", 3, 0, 0)[4]);
        byte[] profile = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
        assertEquals(1, profile[22]);
        assertEquals(1, profile[26]);
        // the program starts again as MainMidlet does after its splash
        TryMidlet.current.initialize();
        TryMidlet.current.showScreen();
        Game.toMenu();
        Game.choose(Game.levelSelect(), 4, Game.FIRE);
        byte[] levels = (byte[]) Game.get(Game.get(Game.canvas(), "levelSelectScreen"), "status");
        assertEquals(1, levels[4]);
        assertEquals(0, levels[5]);
        battle = Game.battle();
        TacticalSkill[] cards = battle.host.profileScreen.cardList;
        assertEquals("医疗小队", cards[0].getName());
        assertEquals("立即输血", cards[1].getName());
    }

    @Test
    public void job2SideObjectivesPayHonour() {
        Game.openingTalk(battle);
        skipTo(17);
        // a strong sniper for the boss of wave 18
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 3, 3000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Projectile tower = (Projectile) battle.towerList.getItem(0);
        Game.set(tower, "damage", Integer.valueOf(3000));
        tower.attackRadius = 400;
        int honour = Score.honor;
        Game.waitInt(battle, "screen", 10, 30000);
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
        Game.waitInt(battle, "screen", 10, 5000);
        assertTrue(battle.requirementsMet[1]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 12, 3000);
        assertEquals(honour + 70, Score.honor);
        assertEquals(honour + 70, honourSaved());
    }

    @Test
    public void job3WinScreenChoices() {
        // 重新开始: the same map again, empty
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitInt(battle, "screen", 1, 10000);
        assertEquals(4, battle.mapArea);
        assertEquals(0, battle.towerList.count());
        Game.press(Game.FIRE);
        Game.waitInt(battle, "screen", 2, 3000);
        Game.press(Game.FIRE, 3);
        Game.waitInt(battle, "screen", 10, 3000);
        quickWin();
        Game.waitInt(battle, "screen", 12, 3000);
        // 下一战役: level select
        Game.press(Game.FIRE);
        play(Game.waitState(LevelSelectScene.class, "state", 1), 4);
        quickWin();
        Game.waitInt(battle, "screen", 12, 3000);
        // 返回菜单
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitForScreen(GameMenuCanvas.class, 2000);
    }

    @Test
    public void job4CreditsAfterMap8EndInTheMenu() {
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0 });
        Game.toMenu();
        play(Game.levelSelect(), 8);
        quickWin();
        Game.waitInt(battle, "screen", 14, 3000);
        // "$$" in /result/tg.txt is a blank line
        assertEquals("", ((String[]) Game.get(battle, "creditLines"))[1]);
        final int y = Game.getInt(battle, "creditY");
        Game.sleep(500);
        assertTrue(Game.getInt(battle, "creditY") < y);
        Game.waitForScreen(GameMenuCanvas.class, 40000);
        // a new story battle then starts afresh and waits for the fire key
        Game.toMenu();
        Game.press(Game.FIRE);
        Game.waitState(IntroScene.class, "state", 1);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 1, 10000);
        Game.sleep(1000);
        assertEquals(1, Game.getInt(battle, "screen"));
        assertEquals(0, battle.monsterList.count());
    }
}
