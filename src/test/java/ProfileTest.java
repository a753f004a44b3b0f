import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Screen 6, between a level's briefing and its battle: honour, the upgrades bought with it, the
 * unlocked tactic cards, and the profile kept in record 4.
 */
public class ProfileTest {

    @Test
    public void upgradesAndCardsCarryIntoTheBattleAndTheProfileIsKept() {
        final GameCanvas canvas = Game.start();
        Game.waitForScreen(SettingsScreen.class, 20000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameMenuCanvas.class, 2000);
        // 120 honour, maps 0 and 1 won, tactics 20 (飞机轰炸) and 24 (毒气散播) unlocked
        byte[] profile = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
        System.arraycopy(GraphicsUtil.intToBytes(120), 0, profile, 0, 4);
        profile[20] = 1;
        profile[24] = 1;
        RecordStoreUtil.writeRecord("mapInfor", 4, profile);
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 0, 0, -1, -1, -1, -1, -1 });

        final Object menu = Game.screen();
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                return Game.getInt(menu, "state") == 1;
            }
        });
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(MovieIntroScreen.class, 2000);
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                Game.press(Game.RIGHT_SOFT);
                return Game.screen() instanceof LevelSelectScene;
            }
        });
        final Object levels = Game.screen();
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                return Game.getInt(levels, "state") == 1;
            }
        });
        int[] tab0 = (int[]) Game.get(levels, "ii");
        int row = 0;
        while (tab0[row] != 2) {
            row++;
        }
        Game.press(Game.DOWN, row);
        Game.press(Game.FIRE);
        assertEquals(2, canvas.startScreen.mapArea);
        Game.waitForScreen(IntroScene.class, 2000);
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                Game.press(Game.RIGHT_SOFT);
                return Game.screen() instanceof Score;
            }
        });

        assertEquals(120, Score.honor);
        Game.press(Game.FIRE);
        assertEquals(1, Score.powerLevel);
        assertEquals(70, Score.honor);
        Game.press(Game.FIRE);
        assertEquals(1, Score.powerLevel);
        assertEquals(70, Score.honor);
        assertEquals(2, canvas.menuCanvas.cardCount);

        Game.press(Game.LEFT_SOFT);
        Game.waitFor(20000, new Game.Condition() {
            public boolean met() {
                return Game.getInt(canvas.startScreen, "screen") == 1;
            }
        });
        Constants sniper = canvas.startScreen.towerTypes[0];
        assertEquals(16, sniper.table[0][0]);
        assertEquals(27, sniper.table[0][1]);
        TacticalSkill[] cards = (TacticalSkill[]) Game.get(canvas.startScreen, "cards");
        assertEquals("飞机轰炸", cards[0].getName());
        assertEquals("毒气散播", cards[1].getName());

        // honour won in the battle is saved, and a new start of the program reads it back
        Score.honor += 25;
        canvas.menuCanvas.saveProfile();
        Score.honor = 0;
        Score.powerLevel = 0;
        new Score(canvas);
        assertEquals(95, Score.honor);
        assertEquals(1, Score.powerLevel);
        assertTrue(RecordStoreUtil.readRecord("mapInfor", 4, 0, 0)[24] == 1);
    }
}
