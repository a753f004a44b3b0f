/*
 * Drives one battle on map 3 by pressing keys and by reading and writing its fields through Game.
 * The battle comes from TowerTest.battle, which also unlocks all tactics. Every job shares the
 * static battle b and the first card array. The jobs run in name order, so each one starts on the
 * screen the previous job left: most end on screen 1, but job4 leaves the menu open on item 3 for
 * job5. The helpers menu, confirm and use wrap the key sequences, and enemies waits for a wave to
 * give targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle on map 3 with all ten tactics unlocked: the in-game menu and its items, the mission
 * panel, the tactics intro and every tactic card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TacticsTest {
    /**
     * Shared by every job, so the screen, card index and money left by one job are the next job's
     * starting point.
     */
    private static GameCanvas2 b;
    /**
     * Kept so that job3 can put the array back after setting the field to null, and so that job8
     * can check that a restart replaces it.
     */
    private static TacticalSkill[] cards;

    @BeforeClass
    public static void startBattle() {
        b = TowerTest.battle(3);
        // Profile bytes 20 to 29 are set by battle, so this array is expected to hold ten cards,
        // as job3 checks.
        cards = (TacticalSkill[]) Game.get(b, "cards");
    }

    /** Opens the in-game menu and moves its cursor to the given item. */
    static void menu(int item) {
        Game.press(Game.LEFT_SOFT);
        // Screen 4 is what these tests treat as the open menu; the cursor is only moved once it
        // shows.
        Game.waitInt(b, "screen", 4, 30000);
        // The item must be an index the cursor can reach, because this loop has no other exit.
        while (Game.getInt(b, "menuCursor") != item) {
            Game.press(Game.DOWN);
        }
    }

    /** Chooses the menu item, answers its question no, then chooses it again and answers yes. */
    static void confirm(int item) {
        menu(item);
        Game.press(Game.FIRE);
        assertTrue(box().isVisible());
        // Right soft answers no and must return to screen 4 with the cursor still on the item, so
        // the following fire asks the same question again and left soft answers yes.
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 4, 30000);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
    }

    static MessageBox box() {
        return (MessageBox) Game.get(b, "dialogBox");
    }

    @Test
    public void job1MenuOpensAndResumes() {
        menu(0);
        // Fire is pressed only once menuTransition has reached 5, so that the press is taken as
        // choosing item 0.
        Game.waitInt(b, "menuTransition", 5, 30000);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 1, 30000);
    }

    @Test
    public void job2MissionPanelShowsTheGoalsAndScrolls() {
        menu(1);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 10, 30000);
        assertEquals(0, Game.getInt(b, "scrollOffset"));
        // Map 3 has three goals, one flag each.
        assertEquals(3, b.requirementsMet.length);
        // the three goals of map 3 fit: down does not scroll, up brings scrolled text back
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt(b, "scrollOffset"));
        // Pushes the text two lines up, each line being lineHeight plus one pixel; one press of up
        // must bring the offset back to 0.
        Game.set(b, "scrollOffset", new Integer(-2 * (GraphicsUtil.lineHeight + 1)));
        Game.press(Game.UP);
        Game.waitInt(b, "scrollOffset", 0, 30000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 1, 30000);
    }

    @Test
    public void job3TacticsIntroBrowsesTheCards() {
        assertEquals(10, cards.length);
        menu(2);
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 13, 30000);
        // From card 0, down twice gives 2; up three times then stops at 0 instead of going to -1
        // or wrapping round.
        Game.press(Game.DOWN, 2);
        assertEquals(2, Game.getInt(b, "cardIndex"));
        Game.press(Game.UP, 3);
        assertEquals(0, Game.getInt(b, "cardIndex"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 4, 30000);
        // a battle without cards (map 0) says 目前无可用战术, and down must not stop the game
        Game.set(b, "cards", null);
        // The cursor is still on item 2 after right soft returned to screen 4, so fire opens the
        // intro again, this time with no cards.
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 13, 30000);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 4, 30000);
        // Puts the shared cards back for the later jobs.
        Game.set(b, "cards", cards);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 1, 30000);
    }

    @Test
    public void job4MusicItemTogglesTheMusic() {
        menu(3);
        // The current state is read first, so the job holds whether music was on or off: the first
        // press flips it and the second flips it back.
        boolean playing = MusicPlayer.getInstance().playing;
        Game.press(Game.FIRE);
        assertEquals(!playing, MusicPlayer.getInstance().playing);
        Game.press(Game.FIRE);
        assertEquals(playing, MusicPlayer.getInstance().playing);
    }

    @Test
    public void job5HelpShowsTheHelpBox() {
        // Relies on job4 leaving the cursor on item 3, so one press of down reaches item 4.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(box().isVisible());
        assertTrue(((String) Game.get(box(), "message")).indexOf("操作方法") >= 0);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(box().isVisible());
        // The first right soft only closed the box; this second one leaves the menu for screen 1.
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 1, 30000);
    }

    /** Makes the card ready (skipping its cooldown), selects it with '*' and uses it with 0. */
    static void use(int card) {
        // '*' steps forward with wrap from 9 to 0, as job6 shows, so this loop reaches any index
        // from 0 to 9.
        while (Game.getInt(b, "cardIndex") != card) {
            Game.press('*');
        }
        // Writing state 0 makes even a cooling card usable; after '0' the card must be in state 1
        // (in use).
        cards[card].setState(0);
        Game.press('0');
        assertEquals(1, cards[card].getState());
    }

    static PlaneEnemy[] enemies() {
        // Blocks for up to 40 s until at least two enemies are present, then copies them in list
        // order; later changes to the list do not reach the copy.
        Game.waitFor(40000, new Game.Condition() {
            public boolean met() {
                return b.monsterList.count() >= 2;
            }
        });
        PlaneEnemy[] list = new PlaneEnemy[b.monsterList.count()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (PlaneEnemy) b.monsterList.getItem(i);
        }
        return list;
    }

    @Test
    public void job6CardsAreChosenWithHashAndStarUsedWithZeroThenCoolDown() {
        // Expects cardIndex 0 here: '#' steps backwards and wraps to 9, then '*' wraps from 9 back
        // to 0.
        Game.press('#');
        assertEquals(9, Game.getInt(b, "cardIndex"));
        Game.press('*');
        assertEquals(0, Game.getInt(b, "cardIndex"));
        Game.press('*');
        assertEquals(1, Game.getInt(b, "cardIndex"));
        // a card still cooling down is not used
        Game.press('0');
        // Card 1 is in state 2 here, and '0' leaves it so.
        assertEquals(2, cards[1].getState());
        use(6);
        // After use, card 6 must reach state 2 with cooldownElapsed counting above 0, so the
        // cooldown begins only once the effect is over.
        Game.waitFor(5000, new Game.Condition() {
            public boolean met() {
                return cards[6].getState() == 2 && Game.getInt(cards[6], "cooldownElapsed") > 0;
            }
        });
    }

    @Test
    public void job7aEachTacticActsAsItsCodeSays() {
        // 飞机轰炸: every ground enemy loses a third of its health once the bombers have passed
        final PlaneEnemy[] bombed = enemies();
        use(0);
        Game.waitFor(10000, new Game.Condition() {
            public boolean met() {
                // The check waits for active to turn false, so the damage is tested only after the
                // effect has finished.
                return !((Boolean) Game.get(cards[0], "active")).booleanValue();
            }
        });
        for (int i = 0; i < bombed.length; i++) {
            // Example: for maxHealth 100, a third is 33 by integer division, so health must be 67
            // or less; enemies already dead pass.
            assertTrue(bombed[i].isDead || Game.getInt(bombed[i], "health") <= bombed[i].maxHealth - bombed[i].maxHealth / 3);
        }
        // 爆破音波: they stop
        final PlaneEnemy[] stopped = enemies();
        use(1);
        // The stun is checked once after a fixed 300 ms instead of being polled, so it must take
        // hold within that time.
        Game.sleep(300);
        for (int i = 0; i < stopped.length; i++) {
            assertTrue(stopped[i].isDead || stopped[i].isStunned);
        }
        // 医疗小队: the base heals each second
        Game.set(b, "baseHp", new Integer(5));
        use(2);
        Game.waitInt(b, "baseHp", 6, 30000);
        // 照明弹: hidden enemies are revealed
        final PlaneEnemy hidden = enemies()[b.monsterList.count() - 1];
        // Stealth and hidden are set by hand on the last enemy, so the flare has something to
        // reveal.
        hidden.isStealth = hidden.isHidden = true;
        use(3);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return !hidden.isHidden;
            }
        });
        // 毒气散播: they take damage each second
        final PlaneEnemy[] gassed = enemies();
        use(4);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                // Only the first enemy is checked; health below maxHealth shows that at least one
                // tick has landed.
                return gassed[0].hasFire && Game.getInt(gassed[0], "health") < gassed[0].maxHealth;
            }
        });
        // 催泪瓦斯: they walk at half speed
        final PlaneEnemy slowed = enemies()[0];
        use(5);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return slowed.hasSmoke && slowed.slowPercent == 50;
            }
        });
        // 立即输血: the base heals by 10
        Game.set(b, "baseHp", new Integer(2));
        use(6);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                // From 2, a heal of 10 gives 12; using >= lets any other healing add more.
                return Game.getInt(b, "baseHp") >= 12;
            }
        });
        // 狙击: one enemy dies
        enemies();
        use(7);
        // The index is read right after use, so it names the enemy the sniper chose, looked up in
        // the live list.
        final PlaneEnemy target = (PlaneEnemy) b.monsterList.getItem(Game.getInt(b, "targetMonsterIndex"));
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return target.isDead;
            }
        });
        // 工兵大队: the next upgrade is free
        use(8);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return GameCanvas2.freeUpgrade;
            }
        });
        // Adds a type 0 tower straight into the list at the cell under the camera, shifted by
        // offsetY, and selects it so that fire opens screen 6, the upgrade step also used in
        // TowerTest.
        b.towerList.addItem(new Projectile(b, new LevelData(b.cameraX + 8, b.cameraY + 8 + b.offsetY, 16, 16), b.towerTypes[0]));
        b.towerList.setSelected(b.findTowerAt(b.cameraX, b.cameraY));
        int money = b.money;
        Game.press(Game.FIRE);
        Game.waitInt(b, "screen", 6, 30000);
        Game.press(Game.FIRE);
        assertTrue(b.findTowerAt(b.cameraX, b.cameraY).upgrading);
        // The free upgrade costs nothing and clears the flag, so it applies only once.
        assertEquals(money, b.money);
        assertFalse(GameCanvas2.freeUpgrade);
        // 悬赏布告: kills pay double
        use(9);
        Game.waitFor(3000, new Game.Condition() {
            public boolean met() {
                return GameCanvas2.bountyActive;
            }
        });
        PlaneEnemy victim = enemies()[0];
        money = b.money;
        // A hit of maxHealth kills in one call; with the bounty on, the reward is twice
        // bonusValue, so a bonusValue of 10 pays 20.
        victim.onHit(victim.maxHealth, null);
        assertEquals(money + 2 * Game.getInt(victim, "bonusValue"), b.money);
    }

    @Test
    public void job7bSnipeWithNoEnemyLeftKeepsTheGameRunning() {
        // Stops the waves and empties the list, so the sniper has no target.
        Game.set(b, "waveRunning", Boolean.FALSE);
        b.monsterList.clear();
        // job7a ended on card 9, so two presses of '#' step back to card 7.
        Game.press('#', 2);
        cards[7].setState(0);
        Game.press('0');
        // With no target the card stays in state 0 instead of being spent, and the menu still
        // opens and closes, which shows the game loop is still running.
        assertEquals(0, cards[7].getState());
        Game.press(Game.LEFT_SOFT);
        Game.waitInt(b, "screen", 4, 30000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitInt(b, "screen", 1, 30000);
        Game.set(b, "waveRunning", Boolean.TRUE);
    }

    @Test
    public void job8RestartAsksThenStartsTheMapAgainWithFreshCards() {
        confirm(5);
        Game.waitInt(b, "screen", 1, 30000);
        assertEquals(0, b.stageIndex);
        assertEquals(0, b.towerList.count());
        assertFalse(((Boolean) Game.get(b, "waveRunning")).booleanValue());
        // A restart takes a new card array, the one the profile screen holds, instead of keeping
        // the used cards.
        assertNotSame(cards, Game.get(b, "cards"));
        assertSame(b.host.profileScreen.cardList, Game.get(b, "cards"));
    }

    @Test
    public void job9ExitAsksThenReturnsToTheMainMenu() {
        // Item 6 is exit, answered yes through the same no-then-yes sequence.
        confirm(6);
        Game.waitForScreen(GameMenuCanvas.class, 5000);
    }
}
