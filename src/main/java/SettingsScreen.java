/*
 * Sound prompt screen: each update reads the canvas's pending key, where -6 turns MusicPlayer
 * playback on and -7 turns it off, and both switch the canvas to screen 3.
 */
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen implements MissionData, Updatable {

	private GameCanvas game;
	private Graphics graphics;
	private int pendingCommand;
	private int fadeLevel;	


	public SettingsScreen(GameCanvas game) {
		this.game = game;
	}

	public final void render(Graphics graphics) {
		this.graphics = graphics;		
		this.graphics.setFont(GraphicsUtil.font);				
		this.graphics.setColor(0);
		this.graphics.setFont(GraphicsUtil.font);
		this.graphics.fillRect(0, 0, 240, 320);		
		// Grey level is twice |fadeLevel|, from 0 to 254; anchors 33, 36 and 40 are HCENTER, LEFT
		// and RIGHT, each combined with BOTTOM.
		this.graphics.setColor(Math.abs(fadeLevel) << 1, Math.abs(fadeLevel) << 1, Math.abs(fadeLevel) << 1);
		this.graphics.drawString("是否开启声音", 120, 160, 33);
		this.graphics.drawString("是", 0, 320, 36);
		this.graphics.drawString("否", 240, 320, 40);
	}

	public final void update() {
		pendingCommand = game.pendingKey;
		switch (pendingCommand) {
			case -6 :
				MusicPlayer.getInstance().playing = true;

				switchTo(3);
				break;
			case -7 :
				MusicPlayer.getInstance().playing = false;

				switchTo(3);
				break;
		}

		pendingCommand = 0;
	}


	public final void onEnter() {
		// Steps by 10 per call and wraps below -127 to 127, so -120 becomes -130 and then 127.
		fadeLevel -= 10;
		if (fadeLevel < -127)
			fadeLevel = 127;
	}

	public final void onExit() {
	


	}
	
	private void switchTo(int screen) {
		game.switchScreen(3);
	}
}
