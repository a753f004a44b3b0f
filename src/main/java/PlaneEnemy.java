/*
 * An enemy unit's health, reward, status effects and drawing. The constructor sets health, reward
 * and a movement duration from the speed modifier, then loads images into static fields that every
 * instance shares. draw paints, in order, the shadow, the body or a death animation, a health bar,
 * stun, smoke and fire overlays, and a rising reward number, but only inside a 240 by 320 area.
 * onHit subtracts damage; a kill credits money and may mark stage objectives, while a non-lethal
 * projectile may apply stun, fire or smoke. setState maps a state to a frame row and resizes the
 * unit's position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaneEnemy extends Component implements MissionData
{
	/**
	 * Static and reassigned by every constructor, so all enemies use the canvas passed to the most
	 * recent one.
	 */
	public static GameCanvas2 game;
	public int cellCol;
	public int cellRow;
	public int turnDelay;
	public long turnStart;
	public int turnDirection = 4;
	public int unitType;
	public int state;
	
	public boolean isHidden,isStealth,reachedBase;
	
	public int maxHealth, stepCounter;
	private int health;
	
	public static SpriteSheet animation;
	private static SpriteSheet deadEffect,airDeadEffect;
	private static SpriteSheet explosionEffect,fireEffect,smokeEffect;
	private static Image faintImage, moneyImage;
	public int frameIndex,animIndex;
	private int animTick,effectTick;
	
	public int deathFrame;
	public boolean isDead, isStunned;
	public int stunEndPhase, totalTime, slowPercent;
	public boolean hasSmoke;
	public int smokeTime;
	public boolean hasFire;
	public int fireTime;
	/**
	 * Starting at 100 keeps the reward number hidden, since draw shows it only while below 10;
	 * onHit resets it to 0 on death.
	 */
	private int bonusValue, moneyRise = 100;
	
	public int duration;
	public long moveRemainder;
	public long lastMoveTime;
	private static Image shadowImage;
	public static Image soldierImage;
	public PlaneEnemy(GameCanvas2 g, LevelData info, int maxHealthIn, int speedMod, int rewardIn, int monsterType)
	{
		super(info);
		game = g;
		
		health = maxHealthIn;
		maxHealth =maxHealthIn;
		bonusValue = rewardIn;
		GraphicsUtil.log("m_nBonus="+bonusValue);
		unitType = game.monsterTypes[monsterType].unitType;
		isStealth = isHidden = game.monsterTypes[monsterType].stealth;
		loadImages(monsterType);
		
		// For example, speedMod 2 gives 2500; a speedMod of 0 throws ArithmeticException.
		duration = 5000/speedMod;
		totalTime = 5000/speedMod;
		lastMoveTime = System.currentTimeMillis();
	}
	
	public final void draw(Graphics g)
	{
		if(animation == null){
			return;
		}
		
		// Skips all drawing unless the unit's box overlaps the 240 by 320 area.
		if(position.x >= -1 * position.width 
				&& position.x <= 240
				&& position.y >= -1 * position.height 
				&& position.y <= 320 )
		{
			
			// shadow under aircraft, oriented by state
			if (unitType == 2 && shadowImage != null
					&& position.x >= -1 * position.width 
					&& position.x <= 240
					&& position.y >= -1 * position.height
					&& position.y <= 320
					&& !isDead) 
			{
				// The shadow is drawn 15 pixels below the unit, with a different transform code
				// for states 1, 2 and 3 and code 0 otherwise.
				if (state == 1) 
				{
					GraphicsUtil.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 5, position.x, position.y + 15);
				} 
				else if (state == 2) 
				{
					GraphicsUtil.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 3, position.x, position.y + 15);
				} 
				else if (state == 3) 
				{
					GraphicsUtil.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 6, position.x, position.y + 15);
				}
				else
				{
					GraphicsUtil.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 0, position.x, position.y + 15);
				}
			}

			// death animation, held on its last frame
			if(isDead)
			{
				// animTick goes up once per draw and is clamped to the effect's last frame, so the
				// death animation stops and holds there.
				animTick++;
				// A unitType outside 0 to 2 draws nothing once dead.
				switch(unitType)
				{
					case 0:
						animTick = animTick >= deadEffect.getFrameCount(0)-1?deadEffect.getFrameCount(0)-1:animTick;
						deadEffect.draw(g,0,animTick,position.x,position.y+5);
						break;
					case 1:
						animTick = animTick >= explosionEffect.getFrameCount(1)-1?explosionEffect.getFrameCount(1)-1:animTick;
						explosionEffect.draw(g,1,animTick,position.x,position.y);
						break;
					case 2:
						animTick = animTick >= airDeadEffect.getFrameCount(0)-1?airDeadEffect.getFrameCount(0)-1:animTick;
						airDeadEffect.draw(g,0,animTick,position.x,position.y);
						break;
				}
			}
			else if(!isHidden)
				animation.draw(g,frameIndex,animIndex,position.x,position.y);
			
			// render health bar
			if( !isDead)
			{
				// Scaling by 100 keeps the halving exact: maxHealth 5 gives j/2 = 250, so health 3
				// (300) is green, while unscaled 5/2 would truncate to 2. Health above half is
				// green, above a quarter is yellow, and anything else is red.
				int i = health*100;
				int j = maxHealth*100;
				if(i > (j/2) && i <= j)
				{
					g.setColor(0x00ff00);
				}
				else if(i > (j/4) && i <= (j/2))
				{
					g.setColor(0x00ffff00);
				}
				else
				{
					g.setColor(0x00ff0000);
				}
				
				// Puts the bar 5 pixels above the top of the current frame.
				int barY = position.y- animation.getFrameSize(frameIndex, animIndex)[1]-2-3;
				// The filled width is proportional: health 30 of 120 gives 5 of the 20-pixel
				// outline.
				g.fillRect(position.x-10, barY, 20*health/maxHealth, 2);
				g.setColor(0);
				g.drawRect(position.x-10, barY, 20, 2);
			}
			
			if (isStunned && !isDead)
			{
				// Steps through three 18 by 13 cells of faintImage as animPhase advances.
				GraphicsUtil.drawRegion(g, position.x-5, position.y-13,faintImage,game.animPhase%3*18,0,18,13,Graphics.TOP|Graphics.LEFT);
			}

			if (hasSmoke && !isDead && smokeEffect != null) 
			{
				effectTick++;
				// The random offset taken mod 2 picks frame 0 or 1 on each draw, so the smoke
				// flickers.
				smokeEffect.draw(g,0, (effectTick + GraphicsUtil.random(0, 10)) % 2, position.x, position.y + 5);
			}
			// floating reward amount after death
			if (isDead && moneyRise < 10) 
			{
				// moneyRise counts from 0 to 9, so the text climbs 2 pixels per draw, up to 18,
				// and then stops showing.
				GraphicsUtil.drawRegion(g, position.x, position.y - (moneyRise << 1), moneyImage, 0, 80, 7, 8, Graphics.TOP|Graphics.LEFT);
				int tempbonus = bonusValue;
				// Shows the doubled amount while the bounty is active, matching what onHit credits.
				if (GameCanvas2.bountyActive)
				{
					tempbonus = bonusValue * 2;
				}
				GraphicsUtil.drawDigits(g, moneyImage, tempbonus + "", position.x + 7, position.y - (moneyRise << 1), 7, 8);
				moneyRise++;
			}
			
			if (hasFire && !isDead && fireEffect != null) {
				effectTick++;
				fireEffect.draw(g, 0, (effectTick + GraphicsUtil.random(0, 10)) % 2,position.x, position.y + 5);
			}
		}
		
	}
	
	/**
	 * The sprite sheet and soldier image are static, so only the first enemy loads them; later
	 * enemies reuse that sheet whatever their monsterType.
	 */
	private boolean loadImages(int soldierID)
	{
		try
		{
			// Once animation is set, later calls skip this block, so its images stay static and
			// shared.
			if(animation == null)
			{
			// ID 1 uses the soldier0 image, but its sheet is still named soldier1.
			if( soldierID == 1 )
				soldierImage = GraphicsUtil.loadImage(soldierImage, "/soldier/soldier0.png");
			else
				soldierImage = GraphicsUtil.loadImage(soldierImage, "/soldier/soldier"+soldierID+".png");
			
			animation = new SpriteSheet("/soldier","soldier"+soldierID,true,soldierImage);
			GraphicsUtil.log("m_aniSoldier = new Animation ******************************* "+animation);
			
			// load status images
			faintImage = GraphicsUtil.loadImage(faintImage, "/b_faint.png");
			moneyImage = GraphicsUtil.loadImage(moneyImage, "/add_money.png");
			}
			
			// death effect for this plane type
			if(unitType == 0)
			{
				if(deadEffect == null)
				deadEffect = new SpriteSheet("/missile","dead",true);
			}
			else if(unitType == 1)
			{
				if(explosionEffect == null)
				explosionEffect = new SpriteSheet("/missile","baozha",true);
			}
			else if(unitType == 2)
			{
				if(shadowImage == null)
				shadowImage = GraphicsUtil.loadImage(shadowImage, "/planeshadowup.png");
				
				if(airDeadEffect == null)
				airDeadEffect = new SpriteSheet("/missile","airdead",true);
			}
			
			if (smokeEffect == null) {
				smokeEffect = new SpriteSheet("/missile", "yanchanshen", true);
			}
			if (fireEffect == null) {
				fireEffect = new SpriteSheet("/missile", "fire", true);
			}
		}
		catch(Exception exception)
		{
			// The constructor ignores the false result; draw then returns early if animation is
			// still null.
			exception.printStackTrace();
			return false;
		}
		return true;
	}
	
	public final void setState(int s)
	{
		// Setting the same state again also skips the size recompute.
		if( state == s ) 
			return;
		
		// A value outside 0 to 3 keeps the old frameIndex but is still stored as state.
		switch( s )
		{
			case 0:
				frameIndex = 0;
				break;
			case 1:
				frameIndex = 1;
				break;
			case 2:
				frameIndex = 2;
				break;
			case 3:
				frameIndex = 3;
				break;
		}
		
		state = s;
		if(animation != null)
		{
			// Keeps the position box sized to the new frame for the on-screen test in draw.
			position.height = animation.computeFrameSize(frameIndex, animIndex)[1];
			position.width = animation.computeFrameSize(frameIndex, animIndex)[0];
		}
	}
	
	public final void onHit(int damage, Projectile projectile)
	{
		// Ignoring hits after death means the reward is credited only once.
		if( isDead )	
			return;
		
		health -= damage;
		if( health <= 0 )	
		{
			health = 0;
			isDead = true;
			// Assigned directly, not through setState, so frameIndex and the box size stay as they
			// were.
			state = 0;
			if (GameCanvas2.bountyActive) 
			{
				game.money += bonusValue * 2;
			} 
			else 
			{
				game.money += bonusValue;

			}
			// cash is capped at 9999
			if(game.money >= 9999)
				game.money = 9999;
			moneyRise = 0;
			// stage-specific side objectives completed by this kill
			switch (game.mapArea) {
			case 0:
				if (game.stageIndex == 14)
				{
					game.requirementsMet[1] = true;
					game.setStageAvailable(-99);
					byte[] mr = RecordStoreUtil.readRecord("mapInfor", 6, 0, 0);
					mr[0] = 1;
					RecordStoreUtil.writeRecord("mapInfor", 6, mr);
				}
				break;
			case 1:
				if (game.stageIndex == 19)
				{
					game.requirementsMet[2] = true;
					game.setStageAvailable(-99);
					byte[] mr=RecordStoreUtil.readRecord("mapInfor",6,0,0);
					mr[4]=1;
					RecordStoreUtil.writeRecord("mapInfor",6,mr);
					
					Score.honor+= 20;
					game.host.profileScreen.saveProfile();
				}
				
				break;
			case 3:
				if (game.stageIndex == 16)
				{
					game.requirementsMet[1] = true;
					// Unlike the other branches, this one passes the current stage index instead
					// of -99.
					game.setStageAvailable(game.stageIndex);
					Score.honor+= 25;
					game.host.profileScreen.saveProfile();
				}
				if (game.stageIndex == 24)
				{
					
					game.requirementsMet[2] = true;
					Score.honor+= 30;
					game.setStageAvailable(-99);
					game.host.profileScreen.saveProfile();
				}
				break;
			case 4:
				if (game.stageIndex == 18)
				{
					game.requirementsMet[2] = true;
					game.setStageAvailable(-99);
					Score.honor+= 45;
					game.host.profileScreen.saveProfile();
				}
				break;
			default:
				break;
			}
		}
		else
		{
			// A non-lethal hit with no projectile only removes health.
			if( projectile == null )	return;
			if (projectile.kind == 7) {
				if ( isStunned) 
				{
					return;
				}
					// Gives a roll from 0 to 99, so a table value of 30 stuns on rolls 0 to 29,
					// about 30 percent.
					int chance = Math.abs(game.random.nextInt()) % 100;
				if (chance < projectile.towerData.table[Constants.STUN_CHANCE][projectile.level]) {
					isStunned = true;
					// The effect time is scaled by 10 into animPhase units from the current phase.
					stunEndPhase = game.animPhase + 10 * projectile.towerData.table[Constants.EFFECT_TIME][projectile.level];
				}
			} else if (projectile.kind == 5)
			{
				// A burning unit keeps its current fireTime, so new fire hits do not extend it.
				if (hasFire)
				{
					return;
				}
				hasFire = true;
				fireTime = game.animPhase + 10 * projectile.towerData.table[Constants.EFFECT_TIME][projectile.level];
			}
			else if (projectile.kind == 6) {
				Math.abs(game.random.nextInt());
				slowPercent = projectile.towerData.table[Constants.SLOW_PERCENT][projectile.level];
				// A slow of 100 percent becomes a stun. Any other slow sets smoke, and each hit
				// moves its end time forward.
				if (slowPercent == 100)
				{
					isStunned = true;
					stunEndPhase = game.animPhase + 10 * projectile.towerData.table[Constants.EFFECT_TIME][projectile.level];
				}
				else {
					hasSmoke = true;
					smokeTime = game.animPhase + 10 * projectile.towerData.table[Constants.EFFECT_TIME][projectile.level];
				}
			}
		}
	}
		
}
