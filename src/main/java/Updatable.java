import javax.microedition.lcdui.Graphics;

/**
 * Screen contract: render draws to a Graphics, update advances state, plus onEnter and onExit
 * hooks.
 */
public interface Updatable {	
	public void render(Graphics graphics);
	public void update();	
	public void onEnter();
	public void onExit();
}
