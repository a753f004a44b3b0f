/*
 * Plays one battle on map 2 through buying, upgrading and selling a tower, a run of waves against
 * several tower types, and the lose menu. The static battle, also used by TacticsTest, writes
 * record 3 so that only the chosen map is playable and sets profile bytes 20 to 29 in record 4. It
 * then goes through level select and closes the opening talk and the mission panel. The jobs share
 * b and run in name order, so the money, camera position and tower left by job1 are what job2 and
 * job3 work on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle on map 2, reached by the campaign route: buy, upgrade and sell a tower, every tower and
 * enemy kind in the waves, then losing and the lose menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {
    private static GameCanvas2 b;

    /**
     * Unlocks only the given map and every tactic, takes the campaign route to its battle,
     * starts the waves and closes the opening conversation and the mission panel.
     */
    static GameCanvas2 battle(int map) {
        Game.start();
        Game.waitForScreen(SettingsScreen.class, 20000);
        // Nine slots, one for each map from 0 to 8; only the chosen map gets 0, the value
        // VictoryTest also writes for a playable map.
        byte[] status = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        status[map] = 0;
        RecordStoreUtil.writeRecord("mapInfor", 3, status);
        byte[] profile = RecordStoreUtil.readRecord("mapInfor", 4, 0, 0);
        // Ten bytes set to 1, matching the ten tactic cards that TacticsTest expects.
        for (int i = 20; i < 30; i++) {
            profile[i] = 1;
        }
        RecordStoreUtil.writeRecord("mapInfor", 4, profile);
        Game.toMenu();
        Game.choose(Game.levelSelect(), map, Game.FIRE);
        GameCanvas2 battle = Game.battle();
        Game.openingTalk(battle);
        // Right soft closes the mission panel that follows the talk; screen 1 is the normal play
        // screen.
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(battle, "screen", 1, 3000);
        return battle;
    }

    static MessageBox box() {
        return (MessageBox) Game.get(b, "dialogBox");
    }

    /** Asserts the message box shows text containing the given part, then closes it. */
    static void closeBox(String part) {
        assertTrue(box().isVisible());
        // The message also serves as the failure text, so a failed check shows what the box
        // actually said.
        assertTrue((String) Game.get(box(), "message"), ((String) Game.get(box(), "message")).indexOf(part) >= 0);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(box().isVisible());
    }

    @BeforeClass
    public static void startBattle() {
        b = battle(2);
    }

    @Test
    public void job1BuyBrowsesUnlockedTypesAndBuildsOnFreeCells() {
        // Right soft goes to screen 3 and back; fire then opens screen 3 too, and the job stays
        // there to browse.
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 3, 30000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 1, 30000);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 3, 30000);
        // Right steps only through the unlocked types, passing over 5, and wraps from 6 to 0; left
        // then goes from 0 back to 6, and two presses of right leave type 1 selected.
        int[] order = { 1, 2, 3, 4, 6, 0 };
        for (int i = 0; i < order.length; i++) {
            Game.press(Game.RIGHT);
            assertEquals(order[i], Game.getInt(b, "selectedTower"));
        }
        Game.press(Game.LEFT);
        assertEquals(6, Game.getInt(b, "selectedTower"));
        Game.press(Game.RIGHT, 2);
        // Type 1 costs 40 (250 becomes 210 below), so 39 is one short; the box appears and screen
        // 3 stays.
        b.money = 39;
        Game.press(Game.FIRE);
        closeBox("您的金钱不足");
        assertEquals(3, Game.getInt(b, "screen"));
        b.money = 250;
        Game.press(Game.FIRE);
        assertEquals(5, Game.getInt(b, "screen"));
        assertTrue(((Boolean) Game.get(b, "canBuild")).booleanValue());
        Game.press(Game.DOWN);
        assertFalse(((Boolean) Game.get(b, "canBuild")).booleanValue());
        Game.press(Game.FIRE);
        // Fire on a cell where canBuild is false builds nothing.
        assertEquals(0, b.towerList.count());
        // far from the road, so the tower earns no kill money in the next jobs
        Game.press(Game.RIGHT, 6);
        Game.press(Game.DOWN, 5);
        assertTrue(((Boolean) Game.get(b, "canBuild")).booleanValue());
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt(b, "screen"));
        assertEquals(210, b.money);
        assertEquals(1, b.findTowerAt(b.cameraX, b.cameraY).kind);
    }

    @Test
    public void job2UpgradeTakesItsCostAndRaisesTheStatsAfterItsDelay() {
        // This is the tower job1 built, still under the camera.
        final Projectile tower = b.findTowerAt(b.cameraX, b.cameraY);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 6, 30000);
        Game.press(Game.FIRE);
        // The first upgrade costs 30: 210 becomes 180.
        assertEquals(180, b.money);
        assertTrue(tower.upgrading);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 6, 30000);
        Game.press(Game.FIRE);
        // A second request while the first upgrade is still running is refused.
        closeBox("上次升级尚未完成");
        Game.press(Game.RIGHT_SOFT);
        // Level 1 arrives only after the upgrade delay, and its attack radius is 48.
        Game.waitInt(tower, "level", 1, 30000);
        assertEquals(48, tower.attackRadius);
        // The next upgrade costs 45, so 44 is refused; with 100, paying leaves 55.
        b.money = 44;
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 6, 30000);
        Game.press(Game.FIRE);
        closeBox("升级防御塔需要金钱45");
        b.money = 100;
        Game.press(Game.FIRE);
        assertEquals(55, b.money);
        Game.waitInt(tower, "level", 2, 30000);
        assertEquals(52, tower.attackRadius);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 6, 30000);
        Game.press(Game.FIRE);
        // Level 2 is the top, so a further request is refused and the screen stays at 6.
        closeBox("已经升到顶级了");
        assertEquals(6, Game.getInt(b, "screen"));
    }

    @Test
    public void job3SellPaysBackTheHalfItShows() {
        // Left soft on the tower's screen 6, where job2 ended, offers the sale.
        Game.press(Game.LEFT_SOFT);
        // 40 + 30 + 45 spent: half of 115, as the box says and as paid
        closeBoxWithYes("您将获得金钱：57");
        assertEquals(1, Game.getInt(b, "screen"));
        assertEquals(0, b.towerList.count());
        // Integer half of 115 is 57, added to the 55 left after job2.
        assertEquals(55 + 57, b.money);
    }

    @Test
    public void job4TowersHitWhatTheirTablesAllowAndEnemiesDieOrReachTheBase() {
        // a flame tower (two targets) takes both infantry in its range, behind two out of it
        b.setScreen(10);
        b.monsterList.clear();
        // The flame tower is not added to towerList; attackTick is called by hand with exactly
        // these four infantry present.
        Projectile flame = new Projectile(b, new LevelData(120, 152, 16, 16), b.towerTypes[5]);
        for (int i = 0; i < 4; i++) {
            // The first two stand at x 10; the last two stand at 128 and 132, next to the tower at
            // 120. Each has health 100.
            b.monsterList.addItem(new PlaneEnemy(b, new LevelData(i < 2 ? 10 : 120 + 4 * i, 152, 0, 0), 100, 1, 1, 0));
        }
        flame.attackTick();
        assertEquals(2, ((CompositeComponent) Game.get(flame, "targets")).count());
        b.setScreen(1);
        // anti-air, radar, burn, gas, stun and missile towers along the road
        int[][] towers = { { 4, 6, 3 }, { 2, 2, 4 }, { 1, 2, 5 }, { 3, 4, 6 }, { 6, 4, 7 }, { 8, 2, 8 } };
        for (int i = 0; i < towers.length; i++) {
            LevelData cell = new LevelData(towers[i][0] * 16 + 8, towers[i][1] * 16 + 8, 16, 16);
            b.towerList.addItem(new Projectile(b, cell, b.towerTypes[towers[i][2]]));
        }
        // every stun roll succeeds
        b.random = new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        };
        // waves 4 (aircraft), 5 (hidden infantry) and 6 (vehicles) come next
        b.monsterList.clear();
        // With stageIndex set back to 3 and waveTick at 99, the loop below polls every 50 ms until
        // stageIndex reaches 7 or 90 s pass.
        b.stageIndex = 3;
        Game.set(b, "waveTick", new Integer(99));
        int hp = Game.getInt(b, "baseHp");
        int money = b.money;
        // Tags for what was seen; cases that do not match add an empty string, which no check
        // looks for.
        java.util.Set seen = new java.util.HashSet();
        for (long end = System.currentTimeMillis() + 90000; b.stageIndex < 7 && System.currentTimeMillis() < end;) {
            for (int i = 0; i < b.monsterList.count(); i++) {
                PlaneEnemy m = (PlaneEnemy) b.monsterList.getItem(i);
                // Each enemy adds "dead" plus its unitType if it has died, or "revealed" if it is
                // stealthy but no longer hidden.
                seen.add(m == null ? "" : m.isDead ? "dead" + m.unitType : m.isStealth && !m.isHidden ? "revealed" : "");
                seen.add(m != null && m.hasFire ? "fire" : "");
                seen.add(m != null && m.hasSmoke ? "smoke" : "");
                seen.add(m != null && m.isStunned ? "stun" : "");
            }
            for (int i = 0; i < b.projectileList.count(); i++) {
                WeaponEffect e = (WeaponEffect) b.projectileList.getItem(i);
                seen.add(e == null ? "" : "hit" + e.tower.kind);
                // Each projectile adds its tower kind, and the kind paired with the target's
                // unitType; the never list below uses these pairs, so kind 5 must never hit
                // unitType 2.
                seen.add(e == null ? "" : "hit" + e.tower.kind + "/" + e.target.unitType);
            }
            seen.add(((Boolean) Game.get(b, "messageShowing")).booleanValue() ? "saved" : "");
            // Base damage counts only while stageIndex is 5, the aircraft wave.
            seen.add(b.stageIndex == 5 && Game.getInt(b, "baseHp") < hp ? "aircraft reached the base" : "");
            Game.sleep(50);
        }
        String[] expected = { "dead0", "dead1", "dead2", "revealed", "fire", "smoke", "stun", "hit3/2", "hit8", "saved",
                "aircraft reached the base" };
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i], seen.contains(expected[i]));
        }
        String[] never = { "hit5/2", "hit7/2", "hit3/0", "hit3/1", "hit4" };
        for (int i = 0; i < never.length; i++) {
            assertFalse(never[i], seen.contains(never[i]));
        }
        // Kills during the waves must have raised the money.
        assertTrue("money " + b.money, b.money > money);
    }

    @Test
    public void job5AtZeroHpTheLoseMenuResumesRestartsOrQuits() {
        // the next wave is aircraft again, and no tower stops them
        b.towerList.clear();
        b.monsterList.clear();
        b.stageIndex = 7;
        Game.set(b, "waveTick", new Integer(99));
        Game.set(b, "baseHp", new Integer(1));
        Game.waitInt(b, "screen", 11, 30000);
        assertEquals(0, Game.getInt(b, "baseHp"));
        // 从存储点开始: back to the checkpoint stored after wave 4
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 1, 30000);
        // The checkpoint brings back the six towers from job4 and the base HP stored in
        // savedBaseHp.
        assertEquals(6, b.towerList.count());
        assertEquals(Game.getInt(b, "savedBaseHp"), Game.getInt(b, "baseHp"));
        assertTrue(b.stageIndex == 4 || b.stageIndex == 5);
        // 重新开始: the map from its start, with fresh cards
        Object cards = Game.get(b, "cards");
        // setScreen(11) reopens the lose menu directly, and one press of down selects the second
        // item.
        b.setScreen(11);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 1, 30000);
        assertEquals(0, b.stageIndex);
        assertEquals(0, b.towerList.count());
        assertNotSame(cards, Game.get(b, "cards"));
        // As in TacticsTest, the new cards are the array the profile screen holds.
        assertTrue(b.host.profileScreen.cardList == Game.get(b, "cards"));
        // 返回菜单
        b.setScreen(11);
        // Two presses of down reach the third item.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitForScreen(GameMenuCanvas.class, 3000);
    }

    /**
     * Unlike closeBox, this does not first check that the box is visible, and it answers with left
     * soft, the yes key.
     */
    static void closeBoxWithYes(String part) {
        assertTrue(((String) Game.get(box(), "message")).indexOf(part) >= 0);
        Game.press(Game.LEFT_SOFT);
        assertFalse(box().isVisible());
    }
}
