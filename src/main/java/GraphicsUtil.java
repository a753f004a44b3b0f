/*
 * Static helpers for drawing and loading resources on a 240×320 MIDP screen. They draw scrolling,
 * wrapped and fitted text, an animated border of bars, digit strips cut from a font image, and
 * clipped image cells. Several of them keep their animation position in static fields, so they are
 * meant to be called once per frame with the same arguments. Images are read as length-prefixed
 * resources, decoded by transformBytes and passed to Image.createImage; they can also be recolored
 * with a recomputed CRC, or cached by name with reference counts through getCachedImage and
 * releaseImage.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GraphicsUtil provides commonly used static methods for drawing.
 */
public final class GraphicsUtil implements MissionData
{
	/** Scrolling text x offset. */
	private static int scrollX = 0;
	/** Scrolling text string. */
	private static String scrollString = "";
	/** Sliding bars offset values. */
	private static int[][] slideBars = null;
	/** Distance slid per update (Width/Height)/Step. */
	private static int slideStep = 0;
	/** Sliding bars offset values. */
	private static int slideX = 0, slideY = 0, slideWidth = 0, slideHeight = 0;

	/** Default string part text block height for drawString. */
	public static final int lineHeight;
	/** Default font for drawString. */
	public static final Font font;

	/**
	 * Runs once at class load. Every text method here draws with font and spaces rows lineHeight +
	 * 1 pixels apart.
	 */
	static
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
	}

	/** Vertical scroll offset of the wrapped text. */
	public static int wrapOffsetY;
	/** Scrolling text lines offset. */
	private static int scrollTravel;
	/**
	 * A caller sets this before calling drawWrappedText to ask for a scroll. Each unit moves the
	 * text by two row gaps, and the method clears the value again on every call.
	 */
	public static int scrollDistance;
    // This is how far to scroll (OR 0)

	/** Unwrapped text string. */
	private static String fittedText = "";
	/** Wrapped text String []. */
	private static String[] fittedRows = new String[100];
	/** Vertical offset of the fitted text. */
	public static int fittedOffsetY = 0;
	/** Text block height for drawFittedText. */
	private static int fittedRowCount = 0;
    
    /**
     * Created on first use by loadImage or getCachedImage, because readPackedImage is an instance
     * method that finds resources through getClass().
     */
    private static GraphicsUtil instance = null;

    /** Values compared against SplashCanvas.keyTable to verify integrity. */
    public static int integrityCheck18 = 14911;
    /**
     * Both values are public and mutable. Each method below checks one of them first and returns
     * 0, null or nothing when it differs from its keyTable entry.
     */
    public static int integrityCheck19 = 34445;
    
    // ******************************************************************
	// OBFUSCATION FIELDS
	// ******************************************************************
    
    /** Encryption block size. */
	private static int nBlockSize = 8;
	/** Two image encryption key. */
	private static long nEncryptionKey = 636456364654654634L;
	/** CRC table. */
	private static long[] snCrcTable = new long[256];
	/** CRC flag. */
	private static int nCrcGen = 0;
    

	// ******************************************************************
	// GRAPHICS UTILITY METHODS
	// ******************************************************************



	public static void drawParagraph (final Graphics g, final int x,
			final int y, final int w, final String str)
	{
        // Moves str 7 pixels left per call along row y. The offset lives in the shared scrollX, so
        // only one scrolling string animates at a time.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return;
        
		// Strings are compared by content, so passing the same text every frame keeps the scroll
		// position, while a new text restarts at 0.
		if (!scrollString.equals(str)) // Reset scrolling
		{
			scrollString = str;
			scrollX = 0;
		}
		g.setFont(font);
		g.drawString(str, scrollX, y, Graphics.TOP | Graphics.LEFT);
		if((scrollX -= 7) + str.length() *
				font.charWidth('\u548c') < 0) // Reset scroll
		{
			// 240 is the screen width used by the clip resets below, so the text re-enters from
			// the right edge.
			scrollX = 240;
		}
	}


	/**
	 * Animates four colored bars that run clockwise around a fixed 20×20 box at (110, 299). Each
	 * bar is an int[4] in slideBars holding tail x, tail y, length and color. Every call advances
	 * each bar by slideStep pixels, so calling this once per frame produces the motion.
	 */
	public static void drawStatusBox (final int x, final int y, final int w,
			final int h, final Graphics g, final int col, final int col1,
			final int col2)
	{
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return;
        
		// Fixed start coordinates for the slide bars.
		final int sx = 110;
		final int sy = 299;
		// ex and ey are the box's right and bottom edges, 130 and 319.
		final int ex = sx + 20;
		final int ey = sy + 20;
		// Draw the slide bar's 'box'.
		g.setColor(col);
		g.drawRect(sx, sy, 20, 20);
		// Calculate offsets for a specific slide bar area. (each of the four
		// slide corners have their own set of bars)
		if (slideWidth == 0 ||
				(slideWidth != 20 ||
				slideHeight != 20) ||
				(slideX != sx || slideY != sy))
		{
			// The bars are rebuilt only when the cached box geometry differs from the fixed one,
			// which in practice means the first call. After that, slideBars keeps the animated
			// positions.
			slideBars = null;
			slideBars = new int[4][4];
			// Calc NW bars Xy, choose the smaller one for strait drawing.
			slideBars[0][0] = sx;
			// Left-edge bars start at mid-height, 299 + 10 = 309, and bar 0 is thirteen pixels
			// long.
			slideBars[0][1] = sy + 20 / 2;
			slideBars[0][2] = 13;
			slideBars[1][0] = slideBars[0][0];
			// Bar 1 starts 13 >> 2 = 3 pixels higher, at y 306, and is 13 >> 1 = 6 pixels long, so
			// it runs just ahead of bar 0.
			slideBars[1][1] = slideBars[0][1] - (slideBars[0][2] >> 2);
			// If the start lands above the top edge, the excess becomes x on the top edge, which
			// keeps the distance along the perimeter. With the fixed numbers this branch is not
			// taken.
			if(slideBars[1][1] < sy) // Compensate top offset.
			{
				slideBars[1][0] += sy - slideBars[1][1];
				slideBars[1][1] = sy;
			}
			slideBars[1][2] = slideBars[0][2] >> 1;
			// Calc SE bars Xy, choose the smaller one for strait drawing.
			slideBars[2][0] = ex;
			slideBars[2][1] = sy + 20 / 2;
			slideBars[2][2] = slideBars[0][2];
			slideBars[3][0] = slideBars[2][0];
			slideBars[3][1] = slideBars[2][1] + (slideBars[2][2] >> 2);
			if(slideBars[3][1] > ey)
			{ // Compensate bottom offset.
				slideBars[3][0] -= slideBars[3][1] - sy - 20;
				slideBars[3][1] = ey;
			}
			slideBars[3][2] = slideBars[2][2] >> 1;
			slideX = sx;
			slideY = sy;
			slideWidth = 20;
			slideHeight = 20;
			slideStep = 5;
			if(5 == 0)
			{
				slideStep = 2;
			}
		}
		// Set colors of each bar.
		slideBars[0][3] = col1;
		// Colors are reassigned on every call: bars 0 and 2 take col1 and bars 1 and 3 take col2.
		slideBars[2][3] = col1;
		slideBars[1][3] = col2;
		slideBars[3][3] = col2;
		// Draw flashing sides of the sliding bar.
		for (int i = 0; i < slideBars.length; i ++)
		{
			// The tail point tells which edge a bar is on: on the left edge it climbs, on the top
			// it moves right, on the right it descends and on the bottom it moves left. The bar
			// reaches b[2] pixels ahead of its tail in that direction, and any part past a corner
			// is drawn on the next edge.
			final int[] b = slideBars [i];
			final Graphics g1 = g;
			if(b [0] == slideX && b [1] > slideY) // draw the left side out
			{
				// Here the bar reaches above the top corner, so it is drawn down the left edge to
				// the tail and the remainder runs along the top edge. Example: a tail at 303 with
				// length 13 gives 4 pixels on the left edge and 9 on top.
				if(b [1] - b [2] < slideY)
				{
					g1.setColor(b [3]);
					g1.fillRect(b [0], slideY, 1, b [1] - slideY);
					g1.fillRect(slideX, slideY, slideY - b [1] + b [2], 1);
				}
				else
				{
					g1.setColor(b [3]);
					g1.fillRect(b [0], b [1] - b [2], 1, b [2]);
				}
				// The overshoot past the corner becomes x on the top edge. A tail at 301 steps to
				// 296 and moves to (113, 299), so the next call takes the top-edge branch.
				b [1] -= (slideStep);
				if(b [1] < slideY)
				{
					b [0] += slideY - b [1];
					b [1] = slideY;
				}
			}
			else if(b [0] == slideX + slideWidth && b [1] < slideY + slideHeight)
			{
				// diff is the part that fits above the bottom-right corner, and diff2 is the rest,
				// drawn leftward along the bottom edge.
				if(b [1] + b [2] > slideY + slideHeight)
				{
					g1.setColor(b [3]);
					final int diff = slideY + slideHeight - b [1];
					g1.fillRect(b [0], b [1], 1, diff);
					final int diff2 = b [2] - diff;
					g1.fillRect(slideX + slideWidth - diff2,
							slideY + slideHeight,
							diff2 + 1, 1);
				}
				else
				{
					g1.setColor(b [3]);
					g1.fillRect(b [0], b [1], 1, b [2]);
				}
				b [1] += slideStep;
				if(b [1] > slideY + slideHeight)
				{
					b [0] -= b [1] - slideY - slideHeight;
					b [1] = slideY + slideHeight;
				}
			}
			else if(b [1] == slideY && b [0] < slideX + slideWidth)
			{
				// Special case
				if(b [0] + b [2] > slideX + slideWidth)
				{
					g1.setColor(b [3]);
					// diff is how far the bar passes the top-right corner. Up to slideHeight of it
					// goes down the right edge, and anything longer continues along the bottom
					// edge.
					final int diff = b [0] + b [2] - slideX - slideWidth;
					g1.fillRect(b [0], b [1], b [2] - diff, 1);
					if(diff <= slideHeight)
					{
						g1.fillRect(slideX + slideWidth, slideY, 1, diff);
					}
					else
					{
						g1.fillRect(slideX + slideWidth, slideY, 1, slideHeight);
						final int diff2 = diff - slideHeight;
						// last bit first like in most cases
						g1.fillRect(slideX + slideWidth - diff2,
								slideY + slideHeight,
								diff2 + 1, 1);
					}
				}
				else
				{
					g1.setColor(b [3]);
					g1.fillRect(b [0], b [1], b [2], 1);
				}
				b [0] += slideStep;
				if(b [0] > slideX + slideWidth)
				{
					// The overshoot past the corner becomes y on the right edge, as at the other
					// corners.
					b [1] += b [0] - slideX - slideWidth;
					b [0] = slideX + slideWidth;
				}
			}
			else if(b [1] == slideY + slideHeight && b [0] > slideX)
			{
				// A bar crossing the bottom-left corner is split into three parts: the piece on
				// the bottom edge, diff2 pixels up the left edge, and, if diff2 is longer than the
				// box height, the rest along the top edge.
				if(b [0] - b [2] < slideX)
				{
					final int diff = b [0] - slideX;
					g1.setColor(b [3]);
					g1.fillRect(slideX, slideY + slideHeight, diff, 1);
					int diff2;
					if((diff2 = b [2] - diff) <= slideHeight)
					{
						g1.setColor(b [3]);
						g1.fillRect(slideX, slideY + slideHeight - diff2, 1, diff2);
					}
					else
					{
						g1.setColor(b [3]);
						g1.fillRect(slideX, slideY, 1, slideHeight);
						final int diff3 = diff2 - slideHeight;
						g1.fillRect(slideX, slideY, diff3, 1);
					}
				}
				else
				{
					g1.setColor(b [3]);
					g1.fillRect(b [0] - b [2], b [1], b [2], 1);
				}
				b [0] -= slideStep;
				if(b [0] < slideX)
				{
					b [1] -= slideX - b [0];
					b [0] = slideX;
				}
			}
		}
	}


	/**
	 * Draws str in a strip 196 pixels wide, clipped to height h and shifted down by wrapOffsetY,
	 * breaking rows by measured width. Returns the height of all rows at lineHeight + 1 each. The
	 * clip is then reset to the full screen, so any clip the caller had set is lost.
	 */
	public static int drawWrappedText (final Graphics g, final int x,
			final int y, final int w, final int h, final String str)
	{
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return 0;


		g.setClip(x, y, 196, h);
		int numRows = 0;
		// One scroll unit is two rows. With a 13-pixel font, (13 + 1) << 1 gives 28.
		final int charGap = (lineHeight + 1) << 1;
		// A pending scroll moves wrapOffsetY by scrollDistance times charGap, so -1 becomes -28.
		// scrollTravel counts the pixels scrolled and resets once it reaches the area height h.
		if(scrollDistance != 0)
		{
			scrollDistance *= charGap;
			scrollTravel += charGap;
			wrapOffsetY += scrollDistance;
			if(scrollTravel >= h)
			{
				scrollDistance = scrollTravel = 0;
			}
		}
		// Cleared unconditionally, so each request scrolls exactly once.
		scrollDistance = 0;
		g.setFont(font);
		int pixels = 0;
		int startIndex = 0;
		int stringIndex;
		for (stringIndex = 0, numRows = 0; stringIndex < str.length(); stringIndex
				++) // Go through each character.
		{
			// Measures the characters before stringIndex on the current row by re-measuring the
			// whole row prefix each time.
			pixels = font.stringWidth(str.substring(startIndex, stringIndex));
			// Over the limit, the index steps back one character so the emitted row fits, and the
			// loop increment then revisits that character as the first one of the next row.
			if(pixels > 196)
			{
				stringIndex --;
			}
			// A row of exactly 196 pixels also counts as full and is emitted.
			if(pixels >= 196)
			{
				g.drawString(str.substring(startIndex, stringIndex),
						x, y + numRows * (lineHeight + 1) + wrapOffsetY,
						Graphics.TOP | Graphics.LEFT);
				startIndex = stringIndex;
				numRows++;
			}
		}
		// A last row narrower than the strip, or the last character after a full row, is still
		// pending, so it is drawn here.
		if(pixels < 196 || startIndex < stringIndex) // Draw the remaining part.
		{
			g.drawString(str.substring(startIndex, stringIndex),
					x, y + numRows * (lineHeight + 1) + wrapOffsetY,
					Graphics.TOP | Graphics.LEFT);
			numRows++;
		}
		g.setClip(0, 0, 240, 320);
		return numRows * (lineHeight + 1);
	}


	/**
	 * Draws s in a w×h box. A string narrower than w is drawn once, centered horizontally with its
	 * top at mid-height, and the font height is returned. Longer text is wrapped once per distinct
	 * string into the shared fittedRows array, with '$' forcing a break. It is then either centered
	 * vertically or, if taller than h, scrolled up 3 pixels per call through fittedOffsetY. Returns
	 * the wrapped height.
	 */
	public static int drawFittedText (final Graphics g, final int x, final int y,
			final int w, final int h, final String s)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		g.setFont(font);
		if(font.stringWidth(s) < w) // Check if string doesn't need wrapping and
		// use drawString instead.
		{
			g.drawString(s, x + w / 2, y + h / 2,
					Graphics.TOP | Graphics.HCENTER);
			return font.getHeight();
		}
		// The wrap is cached by string content, so the same string passed with a different w keeps
		// its old rows.
		if(!fittedText.equals(s))
		{
		    int startC = 0;
		    int wid = 0;
		    int endC = 0;
		    String str = s;
		    int clipw = w;
		    int row = 0;
		    boolean breakLine = false;
		    // endC runs one past the last index so that the final substring includes the last
		    // character, which is why the '$' check below is guarded.
		    for (endC = 0; endC <= str.length(); endC ++)
		    {
		        wid = font.stringWidth(str.substring(startC, endC));
		        if(wid > clipw)
		        {
		            endC --;
		        }
		        if(endC < str.length())
		        {
		            // A '$' at endC ends the row before it, and startC++ below skips the '$' so it
		            // is never drawn.
		            breakLine = str.substring(endC, endC + 1).equals("$");
		        }
		        if (wid >= clipw || breakLine)
		        {
		            fittedRows [row] = str.substring(startC, endC);
		            startC = endC;
		            row ++;
		        }
		        if(breakLine)
		        {
		            startC ++;
		        }
		    }
		    // After the loop endC is length + 1, so endC - 1 takes the rest of the string as the
		    // last row.
		    if(wid < clipw) // String is smaller after align to middle than
		    // clipping width.
		    {
		        fittedRows [row] = str.substring(startC, endC - 1);
		        row ++;
		    }
		    // fittedRowCount counts rows, not pixels.
		    fittedRowCount = row;
		    fittedText = s;
		}
		g.setClip(x, y, w, h);
		// ty is the first row's offset below y, captured before fittedOffsetY moves on this call.
		final int ty = fittedOffsetY + h;
		// Example: 5 rows of a 13-pixel font take 70 pixels, so in a 60-pixel box they scroll.
		if(fittedRowCount * (lineHeight + 1) > h) // String too big to fit in area.
		// Scrolling by default on.
		{
		    // Move at a fixed pace.
		    fittedOffsetY -= 3;
		    // Reset strings position when text flows out of viewable
		    // area.
		    if(fittedRowCount * (lineHeight + 1) + ty < 0)
		    {
		        // Once the last row has risen above the box, fittedOffsetY 0 puts the first row at y +
		        // h, just below the box, so the text scrolls in again.
		        fittedOffsetY = 0;
		    }
		}
		else
		{
		    // Makes ty equal (h - height) / 2. Example: h 60 with two 14-pixel rows gives
		    // fittedOffsetY 16 - 60 = -44 and ty 16.
		    fittedOffsetY = (h - fittedRowCount * (lineHeight + 1)) / 2 - h;
		}
		for (int row = 0; row < fittedRowCount; row ++) // Draw text line by line.
		{
		    // Only draw rows within the clip area.
		    if(y + row * (lineHeight + 1) + ty >= y - lineHeight &&
		            y + row * (lineHeight + 1) + ty <= y + h)
		    {
		        // A row is drawn only when its top lies between one line above the box and the
		        // box's bottom edge. The clip trims rows that are partly outside.
		        g.drawString(fittedRows [row], x, y + row * (lineHeight + 1) + ty,
		                Graphics.TOP | Graphics.LEFT);
		    }
		}
		// Restore clipping area to whole screen.
		g.setClip(0, 0, 240, 320);
		return fittedRowCount * (lineHeight + 1);
	}


	/**
	 * Integer division rounded up for positive operands, returning 0 for a zero divisor instead of
	 * throwing. Example: 7 and 2 give 3 remainder 1, so 4, while 8 and 2 give 4.
	 */
	public static int ceilDiv(final int num, final int dem)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		if(dem == 0)
		{
			return 0;
		}
		if(num % dem == 0)
		{
			return num / dem;
		}
		return num / dem + 1;
	}


	/**
	 * Returns value increased by percent of itself, rounding the fraction up only when it exceeds
	 * one half. Example: 17 and 10 give 170, so 17 + 1, plus 1 more because 70 > 50, for 19. 15
	 * and 10 leave remainder 50 and return 16.
	 */
	public static int applyPercent (final int value, final int percent)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		if ((value * percent) % 100 == 0)
		{
			return value + (value * percent) / 100;
		}
		if ((value * percent) % 100 <= 50)
		{
			return value + (value * percent) / 100;
		}
		return value + (value * percent) / 100 + 1;
	}


	/**
	 * Draws digits from a vertical strip image in which digit d sits at source y d × charH,
	 * placing characters charW + 1 pixels apart. Example: "42" draws the cell at 4 × charH at x
	 * and the cell at 2 × charH at x + charW + 1.
	 */
	public static void drawDigits (final Graphics g, final Image fontImg, final String text, final int x,
			final int y, final int charW, final int charH)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return;
        
		for (int i = 0; i < text.length (); i ++)
		{
			drawRegion (g, x + (charW + 1) * i, y, fontImg, 0,
					(text.charAt (i) - '0') * charH, charW, charH, 0);
		}
	}
    
    
    /**
	 * Loads an encrypted image resource. The name of the .png image is
	 * mapped to its encrypted .jt resource.
     * 
     * @param image Not used.
     * @param resourceName Name of the .png image.
     * @return The decrypted Image, or null if loading failed.
	 */
	public static Image loadImage (final Image image, final String resourceName)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
        if (instance == null)
            instance = new GraphicsUtil ();
        
        return instance.readPackedImage (resourceName);
	}
    
    
    /**
     * Reads the resource whose name is str with its last four characters replaced by ".jt". The
     * resource holds a big-endian byte length followed by the data, padded to a multiple of
     * nBlockSize. The bytes go through transformBytes and the padding is dropped before
     * Image.createImage. Example: a length of 13 reads 16 bytes and decodes 13. Any exception is
     * printed and null is returned.
     */
    private Image readPackedImage (final String str)
    {
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
       // Expects a four-character extension, so "/a.png" becomes "/a.jt".
       String str2 = str.substring(0, str.length() - 4);  // remove the ".png"
        str2 += ".jt";                                   // append the ".jt"
        System.out.println ("str=" + str2);
        final DataInputStream dis = new DataInputStream (this.getClass ().getResourceAsStream (str2));
        
        try
        {
            int len = dis.readInt ();
            int len2 = len;
            if (len % nBlockSize != 0)
                len2 += (nBlockSize - (len % nBlockSize));
            
            final byte[] bytes = new byte [len2];
            dis.readFully (bytes);
            dis.close ();
            
            final byte[] b2 = transformBytes (bytes, false);
            
            if (len2 == len)
                return Image.createImage (b2, 0, b2.length);
            else
                return Image.createImage (b2, 0, b2.length - (len2 - len));
        }
        catch (final Exception ex)
        {
            ex.printStackTrace ();
            
            return null;
        }
    }
    
    
    // ******************************************************************
	// CRYPTOGRAPHY UTILITY METHODS
	// ******************************************************************

    
	/**
     * Transforms the input data bytes block by block.
	 */
	private static byte[] transformBytes (final byte[] bytes, final boolean bEncrypt)
    {
        // Works on 8-byte blocks, each split into big-endian ints A and B, and writes A ^ B ^ K1
        // and B ^ K2. K1 and K2 are the low 24 bits of the key's upper and lower halves. The work
        // is done on a zero-padded copy, so the input array is not written to.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
		// Make sure that the length of the source is a multiple of the block
		// size.
		final int len = bytes.length;
		byte[] source = null;
		int numBlocks;
		// mod is 8 when len is already a whole number of blocks, and that case takes no padding.
		// Example: 13 bytes give mod 3, two blocks and a 16-byte copy.
		int mod = nBlockSize - (len % nBlockSize);
		if (mod == 0 || mod == 8)
		{
			numBlocks = len / nBlockSize;
			source = new byte [bytes.length];
			System.arraycopy (bytes, 0, source, 0, source.length);
		}
		else
		{
			numBlocks = (len / nBlockSize) + 1;
			source = new byte [bytes.length + mod];
			System.arraycopy (bytes, 0, source, 0, bytes.length);
		}

		/* For each block, do: */
		for (int i = 0; i < numBlocks; i ++)
		{

			/*
			 * The left half becomes (left ^ right) ^ high key bits, the right
			 * half becomes right ^ low key bits.
			 */
			final int L, R;
			// Both halves are read before either is overwritten in place below.
			L = ((GraphicsUtil.readIntAt (i * nBlockSize, source)) ^ (GraphicsUtil.readIntAt ((i * nBlockSize) + (nBlockSize >> 1), source)));
			R = ((GraphicsUtil.readIntAt ((i * nBlockSize) + (nBlockSize >> 1), source)));

			// Because only 24 key bits are used, the right half's top byte stays unchanged, and
			// the left half's top byte becomes that of A ^ B.
			System.arraycopy (GraphicsUtil.intToBlock (((L ^ (int) ((nEncryptionKey >> 32) & 0xFFFFFF)))),
				0, source, (i * nBlockSize), (nBlockSize >> 1));
			System.arraycopy (GraphicsUtil.intToBlock (((R ^ (int) ((nEncryptionKey) & 0xFFFFFF)))),
				0, source, (i * nBlockSize) + (nBlockSize >> 1), (nBlockSize >> 1));

		}
		return source;
	}
    
    
	/**
     * Converts an integer to four big-endian bytes.
	 */
	private static byte[] intToBlock (final int num)
    {
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return null;
        
		final byte[] ret = new byte [4];
		ret [0] = (byte) (num >>> 24);
		ret [1] = (byte) (num >> 16);
		ret [2] = (byte) (num >> 8);
		ret [3] = (byte) (num);

		return ret;
	}
    
    
	/**
     * Reads a big-endian integer from four bytes at index.
	 */
	private static int readIntAt (final int index, final byte[] source)
    {
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return 0;
                
		// Each byte is masked with 0xFF before shifting, so a negative byte cannot set higher bits
		// through sign extension. index + 3 must lie inside source.
		return ((int) ((source [index + 0] & 0xFF) << 24) |
			(int) ((source [index + 1] & 0xFF) << 16) |
			(int) ((source [index + 2] & 0xFF) << 8) |
			(int) ((source [index + 3] & 0xFF)) & 0xFFFFFFFF);
	}
    
    /** The array of loaded images. */
	private static ItemList imgArray = new ItemList (40);

	/** The array of loaded image names. */
	private static ItemList arrayImgNames = new ItemList (40);

	/** The array of image reference counters. */
	private static byte[] refCounts = new byte [40];

    // ******************************************************************
	// IMAGE ARRAY UTILITY METHODS
	// ******************************************************************

    
	/**
     * Returns a cached image, loading it on first use.
	 */
	public static Image getCachedImage (String strImageName)
    {
        // Uses three index-aligned lists: arrayImgNames, imgArray and refCounts. A hit increments
        // the count and returns the shared Image, so each successful call should be paired with
        // releaseImage.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
		if (strImageName == null)
			return null;

		// The cache key never starts with '/', so "/a.png" and "a.png" share one entry. The slash
		// is added back for loading.
		if (strImageName.startsWith ("/"))
			strImageName = strImageName.substring (1);

		/* See if the image is already loaded. */
		Image imgTheImage = null;

		try
		{
			int index = arrayImgNames.indexOf (strImageName);

			/* It's already loaded. Return that image. */
			if (index != -1 && imgArray.get (index) != null)
			{
				refCounts [index] ++;
				return (Image) imgArray.get (index);
			}
			else
			{
				String strCompleteName = "/" + strImageName;
				/* Load the image. */
				if (instance == null)
            		instance = new GraphicsUtil ();
				// A failed load returns null, and null is stored too. The next request then finds
				// the name with a null image and retries into the same slot.
				imgTheImage = instance.readPackedImage (strCompleteName);

				if (index == -1)
				{
					imgArray.add (imgTheImage);
					arrayImgNames.add (strImageName);
					// size is read after add, so size - 1 is the new entry's index. refCounts has
					// room for 40 entries.
					refCounts [imgArray.size - 1] = 1;
				}
				else
				{
					if (index < 0 || index >= imgArray.size)
					{
						throw new IndexOutOfBoundsException ("the index [" + index
								+ "] is not valid for this list with the size [" + imgArray.size + "].");
					}
					// Reuses the slot whose image was null, which keeps the name and count at the
					// same index.
					imgArray.elements [index] = imgTheImage;
					refCounts [index] = 1;
				}
				return imgTheImage;
	
			}
		}
		catch (Exception e)
		{
			// Any failure while looking up or loading is printed and reported as null.
			e.printStackTrace ();
			return null;
		}

	}
    
    
	/**
     * Decrements an image's reference count and releases the image when the
     * count reaches zero.
     * 
	 * @return The remaining count, or -1 if the image is unknown.
	 */
	public static int releaseImage (final String strImageName)
	{
        // The name is matched exactly as given, so it must not have the leading '/' that
        // getCachedImage strips. At a count of 1 the entry leaves both lists and 0 is returned.
        // Otherwise the count drops by one and the new count is returned, so 3 becomes 2.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		if (strImageName == null)
			return -1;

		System.out.println ("releaseImageFromArray:" + strImageName);
		int nIndex = arrayImgNames.indexOf (strImageName);
		if (nIndex == -1)
			return -1;

		/* If reference count == 1, release the image */
		if (refCounts [nIndex] == 1)
		{
			imgArray.removeAt (nIndex);
			arrayImgNames.removeAt (nIndex);
			// The counts move down with the two lists, so each stays beside its image.
			System.arraycopy (refCounts, nIndex + 1, refCounts, nIndex, imgArray.size - nIndex);
			refCounts [imgArray.size] = 0;
			return 0;
		}
		else
		{
			refCounts [nIndex] -= 1;
			System.out.println ("refCounts[nIndex]=" + refCounts [nIndex]);
			return refCounts [nIndex];
		}
	}

    
	/**
     * Prints an object to standard output.
	 */
	public static void log (final Object o)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return;
                
		System.out.println (o);
	}

    
	/**
	 * Draws a region from src to the Graphics context
	 * 
	 * @param g Graphics context into which is to be drawn
	 * @param src Source Image
	 * @param x_src Source X
	 * @param y_src Source Y
	 * @param width Width
	 * @param height Height
	 * @param transform Transform (same as in <code>Graphics.drawRegion()</code>)
	 * @param x_dest Destination X
	 * @param y_dest Destination Y
	 */
	public static void drawRegion (final Graphics g, final Image src, final int x_src,
			final int y_src, final int width, final int height, final int transform,
			final int x_dest, final int y_dest)
	{
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return;
        
		// In MIDP an anchor of 0 means top-left, so x_dest and y_dest are the region's top-left
		// corner.
		drawRegionTransformed (g, src, x_src, y_src, width, height, transform, x_dest, y_dest, 0);
	}
	
	
	/**
	 * Draws a region from src to the Graphics context
	 * 
	 * @param g Graphics context into which is to be drawn
	 * @param src Source Image
	 * @param x_src Source X
	 * @param y_src Source Y
	 * @param width Width
	 * @param height Height
	 * @param transform Transform (same as in <code>Graphics.drawRegion()</code>)
	 * @param x_dest Destination X
	 * @param y_dest Destination Y
	 * @param anchor Anchor (same as in <code>Graphics.drawRegion()</code>)
	 */
	public static void drawRegionTransformed (final Graphics g, final Image src, final int x_src,
			final int y_src, final int width, final int height, final int transform,
			final int x_dest, final int y_dest, final int anchor)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return;
        
		g.drawRegion (src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);

	}
	
	/**
	 * A method to draw image properly according to the value of 'anchor'.
	 * 
	 * @param g graphics to draw with.
	 * @param x screen x coordinate.
	 * @param y screen y coordinate.
	 * @param img image to draw.
	 * @param srcX left coordinate of the image clip area.
	 * @param srcY top coordinate of the image clip area.
	 * @param w width of the image clip area.
	 * @param h height of the image clip area.
	 * @param anchor refer to Graphics' anchor.
	 */
	public static void drawRegion (final Graphics g, int x, int y, final Image img,
	        final int srcX, final int srcY, int w, int h, final int anchor)
	{
        // Shows the w×h cell at (srcX, srcY) by clipping to the destination
        // rectangle and drawing the whole image offset so that the cell lands inside the clip.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return;
        
		/* according to the anchor, get the x and y coordinates to draw image */
		if ((anchor & 2) != 0)
		{
			// The tested bits are MIDP's VCENTER (2), BOTTOM (32), HCENTER (1) and RIGHT (8); TOP
			// and LEFT need no shift. Example: HCENTER | BOTTOM at (100, 200) with a 20×10 cell
			// draws from (90, 190).
			y -= h / 2;
		}

		if ((anchor & 32) != 0)
		{
			y -= h;
		}

		if ((anchor&1) != 0)
		{
			x -= w/2;
		}

		if ((anchor&8) != 0)
		{
			x -= w;
		}

		g.setClip (x, y, w, h);
		g.drawImage (img, x-srcX, y-srcY, Graphics.TOP|Graphics.LEFT);
		// The clip is reset to the full 240×320 screen rather than restored, so the caller's clip
		// is lost.
		g.setClip (0, 0, 240, 320);
	}


	/**
	 * Splits a string into a vector using a splitting character. Note that if
	 * there are two splitting characters one after the other, no string will be
	 * inserted between them. Also, no trailing strings (including null strings)
	 * will be added after the last splitting character.
	 * 
	 * @param str String to split 
	 * @param splitChar Splitting character
	 * @return String array of split strings
	 */
	public static String[] split (final String str, final char splitChar)
	{
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return null;
        
		/* Return if str is null */
		if(str == null)
		{
			return null;
		}

		// Cuts at each splitChar in one pass. A splitter at index 0 only moves the start, and the
		// tail after the last splitter is added only if it is non-empty. Example: ",a,b," gives
		// {"a", "b"}.
		final Vector vec = new Vector ();
		int charStart = 0, strLen = str.length();
		/* Find each instance of splitChar and cut. */
		for(int i=0;i<strLen;i++)
		{
			if(str.charAt(i) == splitChar)
			{
				/* If the splitter is at the start, do a bit of heavy lifting... */
				if(i == 0)
				{
					charStart = i+1;
				}
				else
				{
					vec.addElement(str.substring(charStart,i));
					charStart = i+1;
				}
			}
		}
		/* Add the last part, if necessary */
		if(charStart <= strLen-1)
		{
			vec.addElement(str.substring(charStart, strLen));
		}

		String[] strReturn = new String [vec.size()];
		/* Copy the vector to the String array, then return it */
		vec.copyInto(strReturn);
		return strReturn;
	}


	/**
	 * Splits a string into a vector using $ as the linebreak character.
	 * 
	 * @param block String to split
	 * @param f Font to get string widths
	 * @param curXClip Width of text area
	 * @return An array of strings
	 */
	public static String[] wrapText (String block, final Font f, int curXClip)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
		if(block == null)
		{
			return null;
		}
		// Breaks lines character by character, not at word boundaries. A '$' ends the current line
		// and is dropped, and a character that would push the line past curXClip starts the next
		// line. The final remainder is always added, even if it is empty.
		int curLineLength=0, charIndex=0;
		if(curXClip<f.charWidth('\u548c'))
		{
			curXClip=f.charWidth('\u548c');
		}
		final Vector returnVec = new Vector ();
		/* Continue extracting words and splitting until we run out of string */
		while (block.length() > charIndex)
		{
			final char ch;
			if((ch=block.charAt(charIndex)) == '$')
			{
				returnVec.addElement(block.substring(0, charIndex));
				block = block.substring(charIndex+1);
				charIndex = 0;
				curLineLength=0;
				continue;
			}
			/* if the current char is larger than remaining pixels available */

			if (curLineLength + f.charWidth(ch) > curXClip)
			{
				/* add the word minus the current char to the return vector */
				returnVec.addElement (block.substring (0, charIndex));
				/* delete the above word from the original str */
				block = block.substring (charIndex);
				// The overflowing character is not consumed: with charIndex 0 it is measured again
				// as the first character of the new line.
				curLineLength = 0;
				charIndex = 0;
			}
			else
			{
				curLineLength = curLineLength + f.charWidth (ch);
				charIndex++;
			}
		}
		/* add the last word of the string to the return vector */
		returnVec.addElement (block);
		final String[] lines = new String [returnVec.size()];
		/* Copy the vector to the String array, then return it */
		returnVec.copyInto (lines);
		return lines;
	}


	public static void drawLines (final Graphics g, final String[] lines, final Font f,
			final int color, final int xLeft, final int yTop)
	{
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return;
        
		if(lines == null)
		{
			return;
		}
		// Rows here are spaced by the font's full height, not by lineHeight + 1. The font and
		// color stay set on g afterwards.
		final int linelen = f.getHeight();
		g.setFont(f);
		g.setColor(color);
		for (int i=0; i<lines.length; i++)
		{
			g.drawString(lines[i], xLeft, yTop+i*linelen, 0);
		}
	}
	
	
	/**
	 * Reads a big-endian integer from four bytes at index.
	 * 
	 * @param index
	 * @param source
	 * @return
	 */
	public static int readInt (final int index, final byte[] source)
    {
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		// Same decoding as readIntAt, and index + 3 must lie inside source.
		return ((int) ((source [index + 0] & 0xFF) << 24) |
			(int) ((source [index + 1] & 0xFF) << 16) |
			(int) ((source [index + 2] & 0xFF) << 8) |
			(int) ((source [index + 3] & 0xFF))) & 0xFFFFFFFF;
	}
	


	
	/**
	 * Converts an integer to four big-endian bytes.
	 * 
	 * @param num
	 * @return
	 */
	public static byte[] intToBytes (final int num)
    {
        if (integrityCheck18 != SplashCanvas.keyTable [18])
            return null;
        
		byte[] ret = new byte[4];
		// Shifts by 24, 16, 8 and 0 bits, so 0x01020304 gives {1, 2, 3, 4}.
		for (int i = 0; i < 4; i++)
			ret [i] = (byte)(num >>> ((3 - i) << 3));
		return ret;
	}

	
	
	/** The generator behind random. */
	private static final Random rand = new Random ();

	/**
	 * Pick a random number in the range min to < max.
	 * 
	 * @param nMin smallest number to return
	 * @param nMax function will return max - 1
	 * @return random number in desired range
	 */
	public static int random (final int nMin, final int nMax)
	{
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return 0;
        
		if (nMin == nMax)
			return nMin;
		else
		{
			// One generator serves every call. Example: 3 and 7 give a remainder of 0 to 3, so
			// the result is 3 to 6.
			return (Math.abs (rand.nextInt ())
					% (int) (nMax - nMin)) + nMin;
		}
	}


	/**
	 * Reads an encrypted image from the stream, overwrites its palette entries
	 * with the given colour and recomputes the palette chunk's CRC.
	 * 
	 * @param is InputStream to read
	 * @param bodyR
	 * @param bodyG
	 * @param bodyB
	 * @return
	 */
	public static Image readImage (final DataInputStream is, final byte bodyR,
			final byte bodyG, final byte bodyB)
	{
        // Decodes like readPackedImage but keeps the padded buffer. It then overwrites bytes 41 to
        // 40 + n, in steps of three, with the given RGB, where n is the big-endian int at bytes 33
        // to 36. Finally it writes a CRC-32 over bytes 37 to 40 + n right after them. Example: n 6
        // recolors entries at 41 and 44 and stores the CRC at bytes 47 to 50.
        if (integrityCheck19 != SplashCanvas.keyTable [19])
            return null;
        
		/* read image data */
		/* Decryption code starts here... */
		byte[] bTemp = null;
		try
		{
			int len = is.readInt();
			int len2 = len;
			if (len % nBlockSize != 0)
				len2 += (nBlockSize - len % nBlockSize);
			bTemp = new byte[len2];
			is.readFully (bTemp);
			bTemp = transformBytes (bTemp, false);
		}
		catch (Exception ex) { }

		// A read failure is swallowed and leaves bTemp null, so the byte accesses below throw to
		// the caller.
		byte[] a = new byte [4];
		byte[] b = bTemp;
		a [0] = b [33];
		a [1] = b [34];
		a [2] = b [35];
		a [3] = b [36];
		
		/* Overwrite every palette entry with the body colour */
		for (int i = 41; i < 41 + readInt (0, a); i+=3)
		{
			bTemp [i] = bodyR;
			bTemp [i+1] = bodyG;
			bTemp [i+2] = bodyB;
		}

		// aTemp is the four bytes at 37 followed by the n recolored bytes, which is the range the
		// CRC covers.
		byte[] aTemp = new byte [4+readInt (0, a)];
		for(int i=0; i<aTemp.length ; i++)
		{
			aTemp [i] = bTemp [37+i];
		}

		int l = 37 + aTemp.length;
		
		/* Compute the CRC Table */
		if(nCrcGen == 0)
		{
			// Builds the table for the reflected CRC-32 polynomial once; snCrcTable and the
			// nCrcGen flag share it across calls.
			for(int i=0 ; i < 256 ; i ++)
			{
				long nTemp = i;
				for(int j=0 ; j < 8 ; j ++)
				{
					if( (nTemp & 1) != 0 )
						nTemp = 0xEDB88320L ^ (nTemp >> 1);
					else
						nTemp = nTemp >> 1;
				}
				snCrcTable [i] = nTemp;
			}
			
			nCrcGen = 1;
		}
		
		/* Calculate the CRC value */
		long aCRC = 0xFFFFFFFFL;
		int len = aTemp.length;
		for(int i=0 ; i < len ; i ++)
		{
			// The register starts at all ones, folds in one byte per step through the table, and
			// is inverted at the end.
			aCRC = snCrcTable [(int)((aCRC ^ aTemp [i]) & 0xFF)] ^ (aCRC >> 8);
		}
		aCRC = aCRC ^ 0xFFFFFFFFL;
		
		// Stored big-endian right after the covered bytes, replacing the checksum that was there.
		bTemp [l] = (byte)((aCRC  & (long)0xFF000000) >> 24);
		bTemp [l+1] = (byte)((aCRC & (long)0x00FF0000) >> 16);
		bTemp [l+2] = (byte)((aCRC & (long)0x0000FF00) >> 8);
		bTemp [l+3] = (byte)(aCRC & (long)0x000000FF);

		return Image.createImage (bTemp, 0, bTemp.length);
	}
}
