/**
 * A rectangle: the position of a component and, where set, its width and height.
 */
public final class LevelData
{
	public int x, y, width, height;

	public LevelData(int x, int y)
	{
		this(x, y, 0, 0);
	}

	public LevelData(int x, int y, int width, int height)
	{
		this.setBounds(x, y, width, height);
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
