import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Screen 6, between a level's briefing and its battle: honour, the upgrades bought with it, the
 * unlocked tactic cards, all read from record 4.
 */
public class ProfileTest {

    @Test
    public void upgradesAndCardsCarryIntoTheBattle() {
        final GameCanvas canvas = Game.start();
        Game.waitForScreen(SettingsScreen.class, 20000);
        // 120 honour, maps 0 and 1 won, tactics 20 (飞机轰炸) and 24 (毒气散播) unlocked
        byte[] profile = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
        System.arraycopy(GraphicsUtil.intToBytes(120), 0, profile, 0, 4);
        profile[20] = 1;
        profile[24] = 1;
        RecordStoreUtil.writeRecord("mapInfor", 4, profile);
        RecordStoreUtil.writeRecord("mapInfor", 3, new byte[] { 1, 1, 0, 0, -1, -1, -1, -1, -1 });

        Game.toMenu();
        Game.choose(Game.levelSelect(), 2, Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(Score.class, 2000);

        assertEquals(120, Score.honor);
        Game.press(Game.FIRE);
        assertEquals(1, Score.powerLevel);
        assertEquals(70, Score.honor);
        Game.press(Game.FIRE);
        assertEquals(1, Score.powerLevel);
        assertEquals(70, Score.honor);
        assertEquals(2, canvas.profileScreen.countCards()); // the top bar's honour icon follows it

        Game.press(Game.LEFT_SOFT);
        Game.waitInt(canvas.battleScreen, "screen", 1, 20000);
        Constants sniper = canvas.battleScreen.towerTypes[0];
        assertEquals(16, sniper.table[0][0]);
        assertEquals(27, sniper.table[0][1]);
        TacticalSkill[] cards = (TacticalSkill[]) Game.get(canvas.battleScreen, "cards");
        assertEquals("飞机轰炸", cards[0].getName());
        assertEquals("毒气散播", cards[1].getName());
    }
}
