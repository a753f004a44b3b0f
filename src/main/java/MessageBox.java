/*
 * Draws a centered modal dialog on a fixed 240 by 320 screen and turns key codes into
 * DialogListener results. setup or showMessage fills the fields and shows the box. paint draws the
 * framed panel, the message and the button labels chosen by bit flags. handleKey reports a flag
 * and then hides the box. The static textOffset keeps the scroll position from one paint to the
 * next and is shared by every instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	/**
	 * Vertical shift added to wrapped text; paint lowers it by 3 per frame while scrolling and
	 * rewrites it when the text fits.
	 */
	public static int textOffset;

	private int dialogId;
	private String message;
	private int buttonFlags;
	private int width;
	private int height;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static Font font = GraphicsUtil.font;
	private static int fontHeight = font.getHeight();
	private DialogListener listener;
	private boolean visible;

	public MessageBox() {
	}

	/**
	 * Calling this again replaces the content and shows the box even if it is already visible.
	 */
	public final void setup(int dialog, String message, int buttons, DialogListener listener, int width, int height) {
		this.dialogId = dialog;
		this.message = message;
		this.buttonFlags = buttons;
		this.listener = listener;
		this.width = width;
		this.height = height;
		visible = true;
	}

	public final void showMessage(String message, int buttons, DialogListener listener) {
		setup(-1, message, 4, listener, screenWidth, screenHeight);
	}

	/**
	 * Returns false without drawing while hidden, and true otherwise.
	 */
	public final boolean paint(Graphics g) {
		if (!visible) {
			return false;
		}
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;

		g.setColor(0x381e2a);
		g.fillRect(x, y, width, height);
		g.setColor(24, 23, 23);
		g.fillRect(x + 2, y + 2, width - 4, 2);
		g.setColor(102, 96, 97);
		g.fillRect(x + 2, y + 4, width - 4, 2);
		g.setColor(54, 54, 54);
		g.fillRect(x + 2, y + 8, width - 4, height - 16);
		g.setColor(24, 23, 23);
		g.fillRect(x + 2, y + height - 4, width - 4, 2);
		g.setColor(102, 96, 97);
		g.fillRect(x + 2, y + height - 6, width - 4, 2);
		// draw message text
		g.setColor(0xffffff);
		// Height kept free below the text for the button labels; a 16-pixel font leaves 26 pixels.
		int gap = fontHeight + 10;
		x = x + 2;
		y = y + 8;
		int boxWidth = width - 4;
		int boxHeight = height - 16;
		// Messages as wide as the panel, or holding '$', take the wrap path; the rest are drawn as
		// one line centered in the text area.
		if (font.stringWidth(message) >= boxWidth || message.indexOf('$') != -1) {
			g.setClip(x, y, boxWidth, boxHeight - gap);
			int textTop = boxHeight - gap + textOffset;
			g.setFont(font);

			int start = 0;
			int line = 0;
			int w = 0;
			int i;
			for (i = 0; i < message.length(); i++) {
				w = font.stringWidth(message.substring(start, i));
				// When the slice overflows, stepping i back one ends the line before the character
				// that overflowed.
				if (w > boxWidth) {
					i = i - 1;
				}
				// "$" forces a line break
				boolean newline = message.substring(i, i + 1).equals("$");
				if (w >= boxWidth || newline) {
					g.drawString(message.substring(start, i), x, y + line * (fontHeight + 1) + textTop, 20);
					start = i;
					line++;
				}
				if (newline) {
					start++;
				}
			}
			// Draws whatever remains after the last break.
			if (w < boxWidth || start < i) {
				g.drawString(message.substring(start, i), x, y + line * (fontHeight + 1) + textTop, 20);
				line++;
			}
			// scroll text that does not fit, otherwise center it vertically
			if (line * (fontHeight + 1) > boxHeight - gap) {
				textOffset -= 3;
				// Once the last line has scrolled above the top, resetting to 0 restarts the text
				// just below the area, since textTop then equals the area height.
				if (line * (fontHeight + 1) + textTop < 0) {
					textOffset = 0;
				}
			} else {
				// Text that fits is centered; subtracting the box height cancels the same term in
				// textTop.
				textOffset = (boxHeight - gap - line * (fontHeight + 1)) / 2 - (boxHeight - gap);
			}

			// Restores the full-screen clip so later drawing isn't cut to the text area.
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.drawString(message, x + boxWidth / 2, y + (boxHeight - gap) / 2, 17);
			font.getHeight();
		}

		int boxX = (screenWidth - width) / 2;
		int boxY = (screenHeight - height) / 2;
		int boxBottom = boxY + height;
		// Flag 8 labels the bottom-left corner; flags 16 and 4 both use the bottom-right corner.
		if ((buttonFlags & 8) == 8) {
			drawOutlinedText(g, 0x381e2a, 0xfcc917, "\u662f", boxX + 10, boxBottom - 10, 36);
		}

		if ((buttonFlags & 16) == 16) {
			drawOutlinedText(g, 0x381e2a, 0xfcc917, "\u5426", boxX + width - 10, boxBottom - 10, 40);
		}

		if ((buttonFlags & 4) == 4) {
			drawOutlinedText(g, 0x381e2a, 0xfcc917, "\u8fd4\u56de", boxX + width - 10, boxBottom - 10, 40);
		}

		return true;
	}

	/**
	 * Returns true whenever the box is visible, so every key is consumed while it shows. Key -7
	 * reports the first of flags 16, 4 and 2 that is set, and key -6 reports flag 8. The box hides
	 * only when a flag was reported.
	 */
	public final boolean handleKey(int keyCode) {
		if (!visible) {
			return false;
		}
		switch (keyCode) {
			case -7: {
				boolean handled;
				if ((buttonFlags & 16) == 16) {
					listener.onDialogResult(dialogId, 16);
					handled = true;
				} else if ((buttonFlags & 4) == 4) {
					listener.onDialogResult(dialogId, 4);
					handled = true;
				} else if ((buttonFlags & 2) == 2) {
					listener.onDialogResult(dialogId, 2);
					handled = true;
				} else {
					handled = false;
				}
				visible = !handled;
				break;
			}
			case -6: {
				boolean handled;
				if ((buttonFlags & 8) == 8) {
					listener.onDialogResult(dialogId, 8);
					handled = true;
				} else {
					handled = false;
				}
				visible = !handled;
				break;
			}
			default:
				break;
		}

		return true;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Eight copies offset by one pixel in shadowColor, then the text on top, give a one-pixel
	 * outline.
	 */
	private static void drawOutlinedText(Graphics g, int shadowColor, int textColor, String s, int x, int y, int anchor) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);

		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}
}
