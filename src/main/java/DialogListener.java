/**
 * Receives which button closed a MessageBox dialog: onDialogResult(dialog id, button flag).
 */
public interface DialogListener
{
	public void onDialogResult (int dialog, int button);
}
