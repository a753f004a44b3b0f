/*
 * Loads sprite animations from text resources and draws their frames from one sheet image. The
 * leading text of <path>/<name>.dat names the .frame and .clip files, and the leading text of the
 * .clip file names the PNG. The brace-delimited numbers in each file become short arrays. An
 * animation is made of frame triples whose third value picks a piece group; each piece is seven
 * shorts: four flags, an x and y offset, and a clip row index. In eager mode computeBounds runs
 * once to find the offset that keeps pieces with negative offsets in place.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet implements MissionData {
	private String frameFile; // 帧文件
	private String clipFile; // 剪辑文件
	private String pngFile; // Png文件

	private short[][] animData;// 动画数据
	private short[][] pieceData; // 帧数据
	private short[][] rectData;// 剪切块数据

	private Image sheetImage;// SpriteSheet图片
	private String basePath;// 基本路径
	// 图片边界保存边界值
	private int minX, minY;
	private int maxX, maxY;
	private Image[][] frames;
	private short[][] frameSizes;// 帧大小

	/**
	 * Lazy mode draws at the given point and allocates per-frame size arrays; eager mode computes
	 * the group 0 bounds once in the constructor.
	 */
	private boolean lazyLoad; 

	public SpriteSheet(String path, String file, boolean lazyLoad) {
		this.lazyLoad = lazyLoad;
		loadData(path, file);
		// pngFile is known only after loadData has read the .clip file.
		if (pngFile != null) {
			sheetImage = GraphicsUtil.getCachedImage((new StringBuffer(basePath)).append("/").append(pngFile).toString());
			sheetImage.getHeight();
			sheetImage.getWidth();
		}
		initFrames();
	}

	public SpriteSheet(String path, String dataFile, boolean useMemory, Image spriteSheetImage) {
		// This constructor always uses lazy mode and the supplied image, whatever useMemory is.
		lazyLoad = true;
		loadData(path, dataFile);
		sheetImage = spriteSheetImage;
		initFrames();
	}

	private void initFrames() {
		if (lazyLoad) {
			frames = new Image[animData.length][];
			frameSizes = new short[animData.length][];
			for (int i = 0; i < frames.length; i++) {
				// Three shorts per frame, so an animation of 12 values gets 4 slots.
				frames[i] = new Image[animData[i].length / 3];
				frameSizes[i] = new short[animData[i].length / 3];
			}
		} else {
			computeBounds(0, 0, animData, pieceData, rectData);
		}
	}

	private void loadData(String path, String prefix) {
		// A root path becomes empty so that the joined names start with a single slash.
		if (path.equals("/")) {
			path = "";
		}
		// The .dat file must be read first, because readResource sets frameFile and clipFile from
		// its text and both reads below depend on them.
		animData = parseShortArrays((new StringBuffer(path)).append("/").append(prefix).append(".dat").toString());
		if (frameFile != null) {
			pieceData = parseShortArrays((new StringBuffer(path)).append("/").append(frameFile).toString());
			// For paths containing tower, each piece's y offset (its sixth short) is raised by 12.
			if (path.indexOf("tower") != -1) {
				for (int i = 0; i < pieceData.length; i++) {
					for (int j = 0; j < pieceData[i].length / 7; j++) {
						pieceData[i][j * 7 + 5] += 12;
					}
				}
			}
		}
		if (clipFile != null) {
			rectData = parseShortArrays((new StringBuffer(path)).append("/").append(clipFile).toString());
		}
		basePath = path;
	}

	public final void draw(Graphics g, int animIndex, int frameIndex, int x, int y) {
		drawFrame(g, animIndex, frameIndex, x, y);
	}

	public final void drawFrame(Graphics g, int animId, int frameId, int x, int y) {
		short frameGroup = 0;
		int frameWidth = 0;
		// An animation id past the end falls back to piece group 0.
		if (animId < animData.length) {
			frameGroup = animData[animId][frameId * 3 + 2];
		}
		int pieceCount = pieceData[frameGroup].length / 7;
		int baseX;
		int baseY;
		if (lazyLoad) {
			baseX = x;
			baseY = y;
		} else {
			// Shifts by the size of the negative bounds; a minX of -10 draws every piece 10 pixels
			// further right, so the leftmost piece starts at x.
			baseX = Math.abs(minX) + x;
			baseY = Math.abs(minY) + y;
		}
		// Each piece goes to the first branch whose flag test matches, and a piece that matches
		// none is skipped. The second and third branches subtract a clip entry from x, and the
		// last two pass the extra values 40 and 36.
		for (int i = 0; i < pieceCount; i++) {
			if (pieceData[frameGroup][i * 7 + 2] != -1 && pieceData[frameGroup][i * 7 + 3] != -1 && pieceData[frameGroup][i * 7] != -1
					&& pieceData[frameGroup][i * 7 + 1] != -1) {
				GraphicsUtil.drawRegion(g, baseX + pieceData[frameGroup][i * 7 + 4], baseY + pieceData[frameGroup][i * 7 + 5], sheetImage, rectData[pieceData[frameGroup][i * 7 + 6]][2],
						rectData[pieceData[frameGroup][i * 7 + 6]][3], rectData[pieceData[frameGroup][i * 7 + 6]][1], rectData[pieceData[frameGroup][i * 7 + 6]][0], 0);
			} else if (pieceData[frameGroup][i * 7] == -1 && pieceData[frameGroup][i * 7 + 1] == 0 && pieceData[frameGroup][i * 7 + 2] != -1
					&& pieceData[frameGroup][i * 7 + 3] != -1) {
				GraphicsUtil.drawRegion(g, sheetImage, rectData[pieceData[frameGroup][i * 7 + 6]][2], rectData[pieceData[frameGroup][i * 7 + 6]][3], rectData[pieceData[frameGroup][i * 7 + 6]][1],
						rectData[pieceData[frameGroup][i * 7 + 6]][0], 2, baseX + pieceData[frameGroup][i * 7 + 4] - rectData[pieceData[frameGroup][i * 7 + 6]][1], baseY
								+ pieceData[frameGroup][i * 7 + 5]);
			} else if (pieceData[frameGroup][i * 7 + 2] == -1) {
				GraphicsUtil.drawRegion(g, sheetImage, rectData[pieceData[frameGroup][i * 7 + 6]][2], rectData[pieceData[frameGroup][i * 7 + 6]][3], rectData[pieceData[frameGroup][i * 7 + 6]][1],
						rectData[pieceData[frameGroup][i * 7 + 6]][0], 5, baseX + pieceData[frameGroup][i * 7 + 4] - rectData[pieceData[frameGroup][i * 7 + 6]][0], baseY
								+ pieceData[frameGroup][i * 7 + 5]);
			} else if (pieceData[frameGroup][i * 7 + 3] == -1 && pieceData[frameGroup][i * 7] == -1) {
                GraphicsUtil.drawRegionTransformed(g, sheetImage, rectData[pieceData[frameGroup][i * 7 + 6]][2], rectData[pieceData[frameGroup][i * 7 + 6]][3], rectData[pieceData[frameGroup][i * 7 + 6]][1],
							rectData[pieceData[frameGroup][i * 7 + 6]][0], 3, baseX + pieceData[frameGroup][i * 7 + 4], baseY + pieceData[frameGroup][i * 7 + 5], 40);
			} else if (pieceData[frameGroup][i * 7 + 3] == -1 && pieceData[frameGroup][i * 7 + 2] == 0 && pieceData[frameGroup][i * 7 + 1] == 0 && pieceData[frameGroup][i * 7] == 1) {
				GraphicsUtil.drawRegionTransformed(g, sheetImage, rectData[pieceData[frameGroup][i * 7 + 6]][2], rectData[pieceData[frameGroup][i * 7 + 6]][3], rectData[pieceData[frameGroup][i * 7 + 6]][1],
						rectData[pieceData[frameGroup][i * 7 + 6]][0], 1, baseX + pieceData[frameGroup][i * 7 + 4], baseY + pieceData[frameGroup][i * 7 + 5], 36);
			}
		}
	}

	public final void release() {
		sheetImage = null;
		GraphicsUtil.releaseImage(pngFile);
		frames = null;
		animData = null;
		rectData = null;
		pieceData = null;
	}

	/**
	 * Stores the extents in minX, minY, maxX and maxY and returns width and height; the eager path
	 * reads the pieces of group 0.
	 */
	private int[] computeBounds(int animIndex, int frameIndex, short[][] animData, short[][] pieceData, short[][] rectData) {
		int[] frameSize = {
				0, 0
		};
		int pieceCount = 0;
		short animGroup = 0;
		// Lazy mode measures the requested frame's group; eager mode always measures group 0,
		// whatever indices are passed.
		if (lazyLoad) {
			animGroup = animData[animIndex][frameIndex * 3 + 2];
			pieceCount = pieceData[animData[animIndex][frameIndex * 3 + 2]].length / 7;
		} else {
			animGroup = 0;
			pieceCount = pieceData[0].length / 7;
		}
		int[] pieceX = new int[pieceCount];
		int[] pieceY = new int[pieceCount];
		int[] pieceRight = new int[pieceCount];
		int[] pieceBottom = new int[pieceCount];
		for (int i = 0; i < pieceCount; i++) {
			int idx = i * 7 + 4;
			// With flags 0 and 3 both -1, y becomes minus the clip's entry 0; with only flag 0 at
			// -1, x moves left by entry 1. A flag 0 of 1 keeps the offsets, and any other value
			// moves y up by entry 1.
			if (pieceData[animGroup][idx - 4] == -1) {
				if (pieceData[animGroup][idx - 1] == -1) {
					pieceX[i] = pieceData[animGroup][idx];
					pieceY[i] = -rectData[pieceData[animGroup][idx + 2]][0];
				} else {
					pieceX[i] = pieceData[animGroup][idx] - rectData[pieceData[animGroup][idx + 2]][1];
					pieceY[i] = pieceData[animGroup][idx + 1];
				}
			} else if (pieceData[animGroup][idx - 4] == 1) {
				pieceX[i] = pieceData[animGroup][idx];
				pieceY[i] = pieceData[animGroup][idx + 1];
			} else {
				pieceX[i] = pieceData[animGroup][idx];
				pieceY[i] = pieceData[animGroup][idx + 1] - rectData[pieceData[animGroup][idx + 2]][1];
			}
		}
 		for (int i = 0; i < pieceCount; i++) {
			int idx = (i + 1) * 7 - 1;
			// Entry 1 of a clip row is added as a width and entry 0 as a height.
			pieceRight[i] = pieceX[i] + rectData[pieceData[animGroup][idx]][1];
			pieceBottom[i] = pieceY[i] + rectData[pieceData[animGroup][idx]][0];
		}

		// min and max start from 0, so the bounds always include the origin; pieces at x 5 and 12
		// give a minX of 0.
		minX = min(pieceX);
		minY = min(pieceY);
		maxX = max(pieceRight);
		maxY = max(pieceBottom);
		frameSize[0] = maxX - minX;
		frameSize[1] = maxY - minY;
		return frameSize;
	}

	public final int[] getFrameSize(int animIndex, int frameIndex) {
		int[] frameSize = new int[2];
		if (frames[animIndex][frameIndex] == null) {
			computeBounds(animIndex, frameIndex, animData, pieceData, rectData);
			// Packs the magnitudes into one short, with x in the high byte and y in the low byte.
			// A minX of -10 and a minY of -20 give 10<<8|20 = 2580, which reads back as 10 and 20.
			// x must stay within 0..127 and y within 0..255 to survive the round trip.
			frameSizes[animIndex][frameIndex] = (short) (Math.abs(minX) << 8 | Math.abs(minY));
		}
		frameSize[0] = frameSizes[animIndex][frameIndex] >> 8;
		frameSize[1] = frameSizes[animIndex][frameIndex] & 255;
		return frameSize;
	}

	private static int max(int[] values) {
		int maxVal = 0;
		for (int i = 0; i < values.length; i++) {
			maxVal = values[i] >= maxVal ? values[i] : maxVal;
		}
		return maxVal;
	}

	private static int min(int[] values) {
		int minVal = 0;
		for (int i = 0; i < values.length; i++) {
			minVal = values[i] <= minVal ? values[i] : minVal;
		}
		return minVal;
	}

	/**
	 * Returns width and height, and also overwrites minX, minY, maxX and maxY, which drawFrame's
	 * eager offset reads.
	 */
	public final int[] computeFrameSize(int animIndex, int frameIndex) {
		return computeBounds(animIndex, frameIndex, animData, pieceData, rectData);
	}

	public final int getFrameCount(int idx) {
		return animData[idx].length / 3;
	}

	private String readResource(String path) {
		String text = null;
		try {
			InputStream is = getClass().getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time; new String then decodes the bytes with the platform
			// default encoding.
			while ((b = is.read()) != -1) {
				bytes.write(b);
			}
			byte[] data = bytes.toByteArray();
			text = new String(data);
			bytes.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The companion names come from the text before the first .frame, so a .dat starting with
		// a.frame{ yields a.frame and a.clip.
		if (path.endsWith(".dat")) {
			int index = text.indexOf(".frame");
			frameFile = (new StringBuffer(text.substring(0, index))).append(".frame").toString();
			clipFile = (new StringBuffer(text.substring(0, index))).append(".clip").toString();
		} else if (path.endsWith(clipFile)) {
			pngFile = (new StringBuffer(text.substring(0, text.indexOf(".png")))).append(".png").toString();
		}
		return text;
	}

	private short[][] parseShortArrays(String resourcePath) {
		String data = readResource(resourcePath);
		int ch = 0;
		boolean collecting = false;
		boolean closed = false;
		int commaCount = 0;
		int arrCount = 0;
		Vector lengthList = new Vector();

		// The first pass sizes the arrays: each brace pair gives one array of its comma count plus
		// one, so {1,2,3}{4} gives lengths 3 and 1. Text outside braces, such as the leading file
		// name, is ignored.
		for (int i = 0; i < data.length();) {
			if (data.charAt(i) == '{') {
				collecting = true;
			}
			if (data.charAt(i) == '}') {
				closed = true;
			}
			if (collecting && !closed && data.charAt(i) == ',') {
				commaCount++;
			}
			if (collecting && closed) {
				arrCount++;
				collecting = false;
				closed = false;
				lengthList.addElement(new Integer(commaCount + 1));
				commaCount = 0;
			}
			i++;
		}
		int[] arrLengths = new int[arrCount];
		for (int i = 0; i < lengthList.size(); i++) {
			arrLengths[i] = (Integer) lengthList.elementAt(i);
		}
		lengthList.removeAllElements();
		short[][] result = new short[arrCount][];
		for (int i = 0; i < arrCount; i++) {
			result[i] = new short[arrLengths[i]];
		}

		int openIdx = 0;
		int closeIdx = 0;
		boolean foundOpen = false;
		int arrIndex = 0;
		int valIndex = 0;
		for (int i = 0; i < data.length();) {
			if ((ch = data.charAt(i)) == '{') {
				foundOpen = true;
				openIdx = i + 1;
			}
			if (foundOpen) {
				if (ch == ',') {
					closeIdx = i;
					// Integer.parseInt rejects spaces and empty text, so values must sit right
					// between delimiters, and {} throws; the cast keeps only the low 16 bits.
					result[arrIndex][valIndex] = (short) Integer.parseInt(data.substring(openIdx, closeIdx));
					valIndex++;
					openIdx = closeIdx + 1;
				}
				if (ch == '}') {
					closeIdx = i;
					result[arrIndex][valIndex] = (short) Integer.parseInt(data.substring(openIdx, closeIdx));
					arrIndex++;
					valIndex = 0;
					openIdx = closeIdx + 1;
					foundOpen = false;
				}
			}
			i++;
		}

		return result;
	}
}
