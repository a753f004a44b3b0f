/**
 * Lets an implementer receive a new x, y position through setPosition.
 */
public interface DialogListener
{
	public void onDialogResult (int dialog, int button);
}
