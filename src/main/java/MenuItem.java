/**
 * An entry of a MenuView: anything with a name to show.
 */
public interface MenuItem
{
	public String getName();
}
