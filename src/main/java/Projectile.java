/*
 * A placed tower that keeps a list of enemies in its range, turns toward the first one, and at a
 * set interval sends a WeaponEffect at every listed enemy. Its stats come from rows of the
 * Constants table, indexed by level: DAMAGE, RANGE (radius), INTERVAL (in tenths of a second),
 * COST and TARGET_LIMIT. attackTick picks and keeps targets and
 * updateTargets fires at them. startUpgrade, tickUpgrade and finishUpgrade carry out a timed
 * upgrade, and sell refunds half the cost. The game canvas, a sprite cache for each tower type and
 * the badge and upgrade images are static and shared by all towers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile extends Component
  implements MissionData
{
  /**
   * Shared by every tower; each constructor call replaces it with the canvas it was given.
   */
  private static GameCanvas2 game;
  public Constants towerData;
  public int kind;
  /**
   * Indexed by tower type and filled lazily by loadImages. Its size is fixed from
   * game.towerTypes.length the first time a tower is built.
   */
  private static SpriteSheet[] frames;
  private static SpriteSheet upgradeAnim;
  private CompositeComponent targets;
  private int damage;
  private int attackInterval;
  public int attackRadius;
  private long lastAttackTime;
  private int animState;
  private int spriteIndex;
  private int frameCounter;
  public int level;
  private int upgradeTicksDone;
  private int upgradeFrame;
  public boolean upgrading;
  private long lastUpgradeTime;
  private static Image levelImage;
  /**
   * The number of tickUpgrade calls an upgrade takes from each level. For example, from level 0 it
   * takes 3 calls.
   */
  private static int[] upgradeTicks = { 3, 4, 5, 6, 7 };

  public Projectile(GameCanvas2 gameCanvas, LevelData levelData, Constants constants)
  {
    super(levelData);
    new ItemList();
    game = gameCanvas;
    this.towerData = constants;
    if (frames == null)
      frames = new SpriteSheet[game.towerTypes.length];
    this.kind = constants.category;
    this.damage = constants.table[Constants.DAMAGE][0];
    // The table holds tenths of a second, so a value of 8 gives 800 ms.
    this.attackInterval = (constants.table[Constants.INTERVAL][0] * 100);
    this.attackRadius = constants.table[Constants.RANGE][0];
    this.facing = 1;
    // facing holds the direction that aimAt sets (0 up, 1 right, 2 down, 3 left) and starts
    // facing right.
    this.spriteIndex = spriteFrame(this.facing, this.animState);
    int[] targetLimits = constants.table[Constants.TARGET_LIMIT];
    // Capacity is the last TARGET_LIMIT entry, the target limit at the highest level, so the list is
    // large enough for every level.
    this.targets = new CompositeComponent(targetLimits[(targetLimits.length - 1)]);
    loadImages(this.kind);
  }

  public final void draw(Graphics graphics)
  {
    if (frames == null) return;
    // Skips towers fully outside the 240x320 drawing area.
    if ((this.position.x + this.position.width <= 0) || (this.position.x > 240) || (this.position.y + this.position.height <= 0) || (this.position.y > 320)) {
      return;
    }
    // Type 4 moves to its next frame on every draw; the other types advance frameCounter only in
    // updateTargets.
    if (this.kind == 4) {
      this.frameCounter += 1;
      if (this.frameCounter >= frames[this.kind].getFrameCount(0)) this.frameCounter = 0;
    }
    frames[this.kind].draw(graphics, this.spriteIndex, this.frameCounter, this.position.x, this.position.y);
    GraphicsUtil.drawRegion(graphics, this.position.x - 2 + (this.position.width >> 1), this.position.y - 3 + (this.position.height >> 1), levelImage, 0, 7 * this.level, 10, 7, 40);

    if (this.upgrading) {
      upgradeAnim.draw(graphics, 0, this.upgradeFrame, this.position.x, this.position.y + 3);
      // Spreads the upgrade animation over the upgrade length in seconds. From level 0 with 6
      // frames this is 3*1000/6 = 500 ms a frame, and the frame then stops at the last one.
      long frameDelay = upgradeTicks[this.level] * 1000 / upgradeAnim.getFrameCount(0);
      long now;
      if ((now = System.currentTimeMillis()) - this.lastUpgradeTime >= frameDelay) {
        this.lastUpgradeTime = now;
        this.upgradeFrame += 1;
        this.upgradeFrame = (this.upgradeFrame >= upgradeAnim.getFrameCount(0) - 1 ? upgradeAnim.getFrameCount(0) - 1 : this.upgradeFrame);
      }
      graphics.setColor(65280);
      // Progress bar up to 24 px wide. With upgradeTicksDone 2 at level 0 it is 24*2/3 = 16 px.
      graphics.fillRect(this.position.x - 12, this.position.y + 10, 24 * this.upgradeTicksDone / upgradeTicks[this.level], 2);
      graphics.setColor(0);
      graphics.drawRect(this.position.x - 12, this.position.y + 10, 24, 2);
    }
  }

  /**
   * Loads the sprites for this tower type only once, but loads the upgrade sheet again on every
   * call. Returns false on any exception, and the constructor ignores the result.
   */
  private static boolean loadImages(int type)
  {
    try {
      levelImage = GraphicsUtil.loadImage(levelImage, "/level.png");
      if (frames[type] == null) {
        frames[type] = new SpriteSheet("/tower", new StringBuffer().append("tower").append(type).toString(), true);

      }

      upgradeAnim = new SpriteSheet("/missile", "towercreate", true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final void updateTargets()
  {
    if (this.upgrading) return;
    // Removes null, dead, out-of-range and active targets. i steps back after each removal so the
    // same index is checked again.
    for (int i = 0; i < this.targets.items.size; i++) {
      PlaneEnemy enemy;
      if (((enemy = (PlaneEnemy)this.targets.getItem(i)) == null) || (enemy.isDead) || (outOfRange(enemy)) || (enemy.reachedBase)) {
        this.targets.removeItem(enemy);
        i--;
        // A stealth enemy that a type 4 tower drops gets isHidden set back to true.
        if ((this.kind == 4) && (enemy != null) && (enemy.isStealth)) {
          enemy.isHidden = true;
        }
      }
    }

    PlaneEnemy target;
    // Type 4 never fires. It only keeps isHidden false on the stealth enemies it still holds.
    if (this.kind == 4) {
      for (int i = 0; i < this.targets.items.size; i++)
        if (((PlaneEnemy)this.targets.getItem(i)).isStealth)
          ((PlaneEnemy)this.targets.getItem(i)).isHidden = false;
    }
    else if (((target = (PlaneEnemy)this.targets.getItem(0)) == null) || (target.isDead) || (outOfRange(target)) || (target.reachedBase))
    {
      // The leading target is invalid, so the tower shows its idle frame.
      this.animState = 0;
      this.spriteIndex = spriteFrame(this.facing, this.animState);
      if (this.kind != 4)
        this.frameCounter = 0;
    }
    else
    {
      // When the interval has passed, each target gets one hit. The hit is damage scaled by that
      // enemy type's percentage and rounded up, so damage 15 at 50 percent gives ceilDiv(750,100)
      // = 8.
      if (this.lastAttackTime + this.attackInterval <= System.currentTimeMillis()) {
        this.lastAttackTime = System.currentTimeMillis();
        for (int i = 0; i < this.targets.items.size; i++) {
          PlaneEnemy victim = (PlaneEnemy)this.targets.getItem(i);
          int j = this.towerData.damagePercent[victim.unitType];
          int k = GraphicsUtil.ceilDiv(this.damage * j, 100);
          WeaponEffect effect = new WeaponEffect(this, victim, k);
          game.projectileList.addItem(effect);
        }
        // State 1 selects the firing frames for the current direction.
        this.animState = 1;
      }
      this.spriteIndex = spriteFrame(this.facing, this.animState);
      this.frameCounter += 1;
      // When the firing animation ends, frameCounter wraps and the tower goes back to its idle
      // state.
      if (this.frameCounter >= frames[this.kind].getFrameCount(this.spriteIndex)) {
        this.frameCounter %= frames[this.kind].getFrameCount(this.spriteIndex);
        this.animState = 0;
      }
    }
  }

  public final void damageNearby(PlaneEnemy center, int radius)
  {
    // Compares squared distances, so no square root is needed.
    int i = radius * radius;
    for (int j = 0; j < game.monsterList.items.size; j++) {
      PlaneEnemy enemy;
      if ((enemy = (PlaneEnemy)game.monsterList.getItem(j)) == center) continue;
      // Skips the center enemy, enemies outside the radius, and enemy types with a zero
      // percentage.
      int k; if (((k = (enemy.position.x - center.position.x) * (enemy.position.x - center.position.x) + (enemy.position.y - center.position.y) * (enemy.position.y - center.position.y)) > i) || ((k = this.towerData.damagePercent[enemy.unitType]) == 0)) continue;
      // Splash damage rounds down, unlike the direct hit, so damage 20 at 30 percent gives 6.
      int m = this.damage * k / 100;
      enemy.onHit(m, this);
      GraphicsUtil.log(new StringBuffer().append("(").append(this.kind).append(")周边伤害：").append(m).toString());
    }
  }

  private boolean outOfRange(PlaneEnemy enemy)
  {
    // Uses a strict greater-than, so an enemy exactly on the radius is in range. With radius 50,
    // dx 30 and dy 40 give 2500, which is still in range.
    return (this.position.x - enemy.position.x) * (this.position.x - enemy.position.x) + (this.position.y - enemy.position.y) * (this.position.y - enemy.position.y) > this.attackRadius * this.attackRadius;
  }

  private void fillTargets()
  {
    // The target limit for the current level; the scan stops once the list holds that many.
    int targetLimit = this.towerData.table[Constants.TARGET_LIMIT][this.level];
    for (int j = 0; j < game.monsterList.items.size; j++) {
      PlaneEnemy enemy = (PlaneEnemy)game.monsterList.getItem(j);
      // Types 6 and 4 also take enemy types whose damage percentage is zero.
      if ((outOfRange(enemy)) || ((this.towerData.damagePercent[enemy.unitType] == 0) && (this.kind != 6) && (this.kind != 4))) continue;
      if (enemy == null)
        throw new IllegalArgumentException("ArrayList cannot contain a null element.");
      // Add the enemy only if it is not targeted yet (identity comparison)
      int index = -1;
      for (int k = 0; k < this.targets.items.size; k++) {
        if (this.targets.items.elements[k] == enemy) {
          index = k;
          break;
        }
      }
      if (index == -1)
        this.targets.addItem(enemy);
      if (this.targets.items.size >= targetLimit)
        return;
      // Keeps scanning only while there are fewer targets than monsters.
      if (this.targets.items.size < game.monsterList.items.size)
        continue;
      return;
    }
  }

  public final void attackTick()
  {
    for (int i = 0; i < this.targets.items.size; i++) {
      PlaneEnemy enemy;
      // Unlike updateTargets, this pass also drops hidden enemies.
      if (((enemy = (PlaneEnemy)this.targets.getItem(i)) == null) || (enemy.isDead) || (outOfRange(enemy)) || (enemy.reachedBase) || (enemy.isHidden)) {
        this.targets.removeItem(enemy);
        i--;
      }
    }

    PlaneEnemy current = (PlaneEnemy)this.targets.getItem(0);
    int k = this.towerData.table[Constants.TARGET_LIMIT][this.level];
    if ((current != null) && (!current.isDead) && (!current.reachedBase) && (!outOfRange(current)))
    {
      // Turns toward the target only on every fourth animPhase value.
      if (game.animPhase % 4 == 0)
        aimAt(current);
      // Adds more targets only while the list is under the level limit and smaller than the
      // monster list.
      if ((k <= this.targets.items.size) || (this.targets.items.size >= game.monsterList.items.size))
        return;
      fillTargets();
      return;
    }
    // No valid target left: pick the nearest attackable enemy
    int j = 90000;
    PlaneEnemy nearest = null;
    for (int i = 0; i < game.monsterList.items.size; i++) {
      PlaneEnemy candidate = (PlaneEnemy)game.monsterList.getItem(i);
      // Only type 4 can pick hidden enemies, and types 6 and 4 ignore the zero-percentage rule.
      if ((outOfRange(candidate)) || (candidate.isDead) || ((this.kind != 4) && (candidate.isHidden)) || ((this.towerData.damagePercent[candidate.unitType] == 0) && (this.kind != 6) && (this.kind != 4))) continue;
      int distance = (candidate.position.x - this.position.x) * (candidate.position.x - this.position.x) + (candidate.position.y - this.position.y) * (candidate.position.y - this.position.y);
      if (j > distance) {
        j = distance;
        nearest = candidate;
      }
    }
    if (nearest == null) return;
    // Reaching this point means the pruning emptied the list, so the nearest enemy becomes entry
    // 0.
    this.targets.addItem(nearest);
    aimAt((PlaneEnemy)this.targets.getItem(0));
    fillTargets();
  }

  private void aimAt(PlaneEnemy target) {
    // Towers whose flag is 1 never turn.
    if (this.towerData.fixedFacing == 1) return;
    if (target == null) return;
    int i = this.position.x - target.position.x;
    int j = this.position.y - target.position.y;
    // When the vertical gap is larger the tower faces up or down, otherwise left or right, and
    // ties go to left or right. For a tower at (100,100) and a target at (80,150): dx=20, dy=-50,
    // so it faces 2, down.
    if (Math.abs(i) < Math.abs(j))
    {
      if (j > 0)
        this.facing = 0;
      else
        this.facing = 2;
    }
    else if (i > 0)
      this.facing = 3;
    else {
      this.facing = 1;
    }
    this.spriteIndex = spriteFrame(this.facing, this.animState);
  }

  private int spriteFrame(int direction, int state)
  {
    // Type 6 has one frame row per state and ignores direction, and type 4 always uses row 0.
    if (this.kind == 6) return state;
    if (this.kind == 4) return 0;
    int i = 0;
    // Two rows per direction, so direction 3 while firing gives row 7.
    return i = (direction << 1) + state;
  }

  public final void tickUpgrade() {
    if (this.upgrading) {
      this.upgradeTicksDone += 1;
      // The threshold uses the level before the upgrade, so going from level 0 to level 1 ends on
      // the third tick.
      if (this.upgradeTicksDone >= upgradeTicks[this.level])
        finishUpgrade();
    }
  }

  public final void startUpgrade()
  {
    this.upgradeFrame = 0;
    this.upgrading = true;
    this.upgradeTicksDone = 0;
    // The cost is the COST entry for the next level. It is taken off the money only when
    // GameCanvas2.freeUpgrade is false, and neither the level limit nor the balance is
    // checked here.
    int i = this.towerData.table[Constants.COST][(this.level + 1)];
    if (!GameCanvas2.freeUpgrade) game.money -= i;
    GraphicsUtil.log(new StringBuffer().append("炮塔升级 \n 等级 ").append(this.level).append(" to ").append(this.level + 1).append("\n 攻击 ").append(this.towerData.table[Constants.DAMAGE][this.level]).append(" to ").append(this.towerData.table[Constants.DAMAGE][(this.level + 1)]).append("\n 花钱：").append(i).toString());

    this.lastUpgradeTime = System.currentTimeMillis();
  }

  public final void finishUpgrade()
  {
    this.upgrading = false;
    this.level += 1;
    // The new level's damage, radius and interval replace the old ones. A zero interval entry
    // keeps the previous interval.
    this.damage = this.towerData.table[Constants.DAMAGE][this.level];
    if (this.towerData.table[Constants.INTERVAL][this.level] != 0)
      this.attackInterval = (this.towerData.table[Constants.INTERVAL][this.level] * 100);
    this.attackRadius = this.towerData.table[Constants.RANGE][this.level];
    // Selects again whatever tower is under the camera position.
    Projectile selected = game.findTowerAt(game.cameraX, game.cameraY);
    game.towerList.setSelected(selected);
    // These checks match the first upgrade of tower types 0, 1 and 2 in levels 8, 11 and 12 of map
    // area 0. Each one switches the game screen and clears a flag for that case.
    if ((game.currentLevel == 8) && (this.kind == 0) && (this.level == 1) && (game.mapArea == 0)) {
      game.setScreen(2);
      // Sets currentLevel to 8 again after setScreen(2) has run.
      game.currentLevel = 8;
      game.mustUpgradeMortar = false;
    }
    if ((game.currentLevel == 11) && (this.kind == 1) && (this.level == 1) && (game.mapArea == 0)) {
      game.setScreen(1);
      game.tutorialMode = false;
    }
    if ((game.currentLevel == 12) && (this.kind == 2) && (this.level == 1) && (game.mapArea == 0)) {
      game.setScreen(1);
      game.tutorialMode = false;
      game.mustUpgradeAntiAir = false;
    }
  }

  public final void sell() {
    int i = 0;
    // Adds the cost of every level bought so far. For costs 100 and 60 at level 1 the refund is
    // 160/2 = 80, and an odd total rounds down.
    for (int j = 0; j <= this.level; j++) {
      i += this.towerData.table[Constants.COST][j];
    }
    game.money += i / 2;
    game.towerList.removeItem(this);
    GraphicsUtil.log(new StringBuffer().append("卖堡成功，得钱：").append(i / 2).toString());
  }
}
