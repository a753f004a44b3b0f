/*
 * Abstract drawable base holding a LevelData position, kept by reference when passed in and
 * changed in place; subclasses implement draw.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component {

	
	public LevelData position;
	public int facing;

	public Component() {
		this.position = new LevelData(0, 0);
	}
	public Component(LevelData position) {
		this.position = position;
	}
	public abstract void draw(Graphics graphics);
	/**
	 * Subtracts the deltas, so move(3, -2) turns (5, 5) into (2, 7).
	 */
	public void move(int dx, int dy) {
		position.x -= dx;
		position.y -= dy;
	}

	public final int getX() {
		return position.x;
	}

	public final void setX(int x) {
		this.position.x = x;
	}

	public final int getY() {
		return position.y;
	}

	public final void setY(int y) {
		this.position.y = y;
	}
	
	
}
