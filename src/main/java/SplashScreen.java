/*
 * Shows three logo images in turn, then hands over to screen 1. Each update raises a tick counter:
 * the first call loads the images, and ticks 20, 40 and 60 move on to the second logo, the third
 * logo and the next screen. render draws a black loading screen in state 0, and otherwise the
 * current logo centered on white.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements MissionData, Updatable {
	private int tick;
	private Image bg1;
	private Image bg2;
	private Image bg3;
	private GameCanvas screenManager;
	private Graphics g;
	private int state = 0;

	public SplashScreen(GameCanvas manager) {
		screenManager = manager;
	}

	public final void render(Graphics graphics) {
		g = graphics;
		switch (state) {
			case 0 : {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("\u8bfb\u53d6\u4e2d", 120, 160, 17);
				break;
			}
			case 1 : {
				fillBackground();
				g.drawImage(bg1, 120, 160, 3);
				break;
			}
			case 2 : {
				fillBackground();
				g.drawImage(bg2, 120, 160, 3);
				break;
			}
			case 3 : {
				fillBackground();
				g.drawImage(bg3, 120, 160, 3);
				break;
			}
		}
	}

	public final void onEnter() {
	}

	public final void update() {
		tick++;
		switch (state) {
			case 0 : {
				try {
					bg1 = GraphicsUtil.loadImage(bg1, "/logo/logo1.png");
					bg2 = GraphicsUtil.loadImage(bg2, "/logo/logo2.png");
					bg3 = GraphicsUtil.loadImage(bg3, "/logo/logo3.png");
				} catch (Exception e) {
					GraphicsUtil.log("\u8bfb\u53d6logo\u56fe\u7247\u51fa\u9519" + e.toString());
				}
				state = 1;
				break;
			}
			case 1 : {
				// These checks use ==, so each change happens only on its exact tick; the first
				// update already leaves tick at 1.
				if (tick == 20) {
					state = 2;
				}
				break;
			}
			case 2 : {
				if (tick == 40) {
					state = 3;
				}
				break;
			}
			case 3 : {
				if (tick == 60) {
					screenManager.switchScreen(1);
				}
				break;
			}
		}
	}

	public final void onExit() {
		bg1 = null;
		bg2 = null;
		bg3 = null;
	}

	private void fillBackground() {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
	}
}
