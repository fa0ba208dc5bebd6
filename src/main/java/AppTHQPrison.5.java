import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {

	public static int frameDelay = 60;
	public static int elapsedTime;

	public static Graphics graphics;

	public static int currentKey;
	public static int keyMask;

	private static final int[] valueTable = new int[421];

	public static final byte[] byteBuffer;

	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;

	private static byte[][] tileData;

	private static byte[][] fontTable;
	private static byte[][] boardCells;
	private static byte[][] boardMoves;

	private static Image[] images2;

	private static byte[] backupData;

	private static boolean dataCached;

	private static byte[][][] framesA;

	private static byte[][][] mapLayers;

	private static byte[][] chunkData;

	private static byte[][][] fontAdvances;

	private static Font[] fonts;

	// 文本

	public static String statusText;

	public static int helpFontIndex;
	public static int helpScrollStep;

	private static long bitFlags;

	private static long heldKeys;

	private static long clearMask;
	private static byte[] flagArray;

	private static byte[] keyPressBits;

	private static byte[] clearArray;

	private static int frameCounter3;

	private static int lastReleaseTime;

	public static byte[][] animData;

	private static boolean fontsReady;

	private static final Effect[] effects;

	private static char separator;
	public static int screenState;

	private static Thread[] workerThreads;
	public static int frameCounter4;

	private static boolean soundEnabled;

	public static int flashPhase;
	public static volatile int frameCounter5;
	private static boolean paused2;
	private static Effect currentMenu;
	private static String saveName;

	public static int width;
	public static int height;

	public static int gridRows;
	public static int gridCols;

	public static byte keyState;

	public static byte alignByte;

	public static boolean soundOn;

	public static boolean flagQueried;

	public static boolean bitQueried;

	public static boolean hasSound;

	public static int[] slotState;

	public static byte[] flagArray2;

	public static int[] poolPtrA;

	public static byte[] keyStates;

	public static int[] poolPtrB;

	public static int poolBase;

	public static int poolEnd;

	public static final void drawSprite(Graphics g2, int i, int i1, int i2, int i3) {

		byte abyte0[] = tileData[i];

		int dx = i1 + abyte0[4];
		int dy = i2 + abyte0[5];

		int clipW = abyte0[6] & 0xff;
		int clipH = abyte0[7] & 0xff;

		byte flags = abyte0[2];
		byte transform;

		int image_index = 0;
		int colors = abyte0[8] & 0xff;

		int step = readSize(abyte0);

		if (colors > 0) {

			// Frame entries are 4 bytes each from index 9: frame, transform, dx, dy. The entry
			// moves on every step ticks and wraps. For example, step 2, i3 5 and three entries
			// give 9 + 2 * 4 = 17. step must be nonzero here, or the division throws.
			int index = 9 + (i3 / step) % colors * 4;

			transform = abyte0[1 + index];

			dx += (int) abyte0[2 + index];
			dy += (int) abyte0[3 + index];

			// From here on, i3 is the entry's frame index, not the tick.
			i3 = abyte0[0 + index] & 0xff;

		} else {

			transform = 0;
		}

		boolean useFrame = false;
		Image image;

		if (abyte0.length <= 14 + colors * 4) {

			image = images2[getEntryIndex(abyte0, image_index)];

			int imgW = image.getWidth();
			int imgH = image.getHeight();

			if (clipW != 0 && clipH != 0) {

				// A tiled frame is used only when the image exceeds the clip box both as it is and
				// turned 90 degrees.
				if ((imgW > clipW || imgH > clipH) && (imgH > clipW || imgW > clipH)) {

					useFrame = true;
				}
			}

		} else {

			useFrame = false;
			image = null;
		}

		if (useFrame) {

			// Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
			// drawTiledFrame is given the top-left corner.
			if ((flags & 8) > 0) {

				dx -= clipW;

			} else if ((flags & 1) > 0) {

				dx -= clipW >> 1;
			}

			if ((flags & 32) > 0) {

				dy -= clipH;

			} else if ((flags & 2) > 0) {

				dy -= clipH >> 1;
			}

			drawTiledFrame(g2, dx, dy, clipW, clipH, image, i3, transform);

		} else {

			image = images2[getEntryIndex(abyte0, i3)];

			if (transform == 0) {

				g2.drawImage(image, dx, dy, flags);

			} else {

				drawImage(g2, image, dx, dy, flags, transform);
			}
		}
	}

	// Overwrites a PNG "PLTE" chunk at the given offset and recomputes its CRC.
	private static final int replacePalette(boolean skipBackup, int offset, byte[] palette) {

		int length = readInt(offset);
		int typeOffset = offset + 4;
		int chunkType = readInt(typeOffset);
		int dataOffset = typeOffset + 4;
		int next;

		if (chunkType == 0x504C5445) {

			if (!skipBackup) {

				// The backup holds the old palette data followed by its 4-byte CRC, length + 4
				// bytes in all.
				backupData = new byte[length + 4];

				System.arraycopy(byteBuffer, dataOffset, backupData, 0, length + 4);
			}

			// The chunk length is kept, so palette must hold at least length bytes.
			System.arraycopy(palette, 0, byteBuffer, dataOffset, length);

			int crcOffset = dataOffset + length;
			// The chunk is length, type, data, CRC, and the CRC covers type plus data. Here
			// crcOffset - length - 4 equals typeOffset, and the span is length + 4 bytes.
			int crc = (int) computeCrc(byteBuffer, crcOffset - length - 4, length + 4);

			// The CRC is stored big-endian, so the lowest byte goes to crcOffset + 3.
			for (int k = 3; k >= 0; k--) {

				byteBuffer[crcOffset + k] = (byte) crc;
				crc >>>= 8;
			}

			next = crcOffset + 4;

		} else {

			// Other chunks are skipped whole, data plus the 4-byte CRC. The return value always
			// points at the next chunk's length field.
			next = dataOffset + length + 4;
		}

		return next;
	}

	// true when the chunk at offset i is a PNG "IEND" chunk
	private static final boolean checkMagic(int i) {

		if (readInt(i + 4) == 0x49454E44) {

			return true;
		}

		return false;
	}

	private static final int skipChunkHeader(int i) {

		// Skips the 4-byte length and the 4-byte type fields.
		return i + 8;
	}

	/**
	 * Big-endian: bytes 00 00 01 0D give 269.
	 */
	private static final int readInt(int i) {

		int j = 0;

		for (int k = 0; k < 4; k++) {

			j = j << 8 | (int) byteBuffer[i++] & 0xFF;
		}

		return j;
	}

	public static final void initFont(int i, int color) {

		chunkData[i] = new byte[7];

		// Type 0 (system font) with zero spacing and zero y offset. Bytes 2-4 hold the colour.
		chunkData[i][0] = 0;
		chunkData[i][1] = 0;

		chunkData[i][2] = (byte) getRed(color);
		chunkData[i][3] = (byte) getGreen(color);
		chunkData[i][4] = (byte) getBlue(color);

		chunkData[i][5] = 0;
		chunkData[i][6] = 0;

		// Face, style and size 0 mean SYSTEM, PLAIN and MEDIUM.
		fonts[i] = Font.getFont(0, 0, 0);
	}

	public static final int getFontMetric(int i, int field) {

		// Fields 7 and 10 are 16-bit little-endian values spanning bytes 7-8 and 10-11. Every
		// other field is one signed byte.
		if (field == 7) {

			return getFontWidth(chunkData[i]);

		} else if (field == 10) {

			return getFontSpacing(chunkData[i]);

		}

		return (int) chunkData[i][field];
	}

	public static final int drawStringAt(int fontIndex, String text, int x, int y, int flags) {

		return drawString(fontIndex, graphics, text, x, y, flags);
	}

	public static final int drawText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		byte b = chunkData[fontIndex][0];

		// Any other type draws nothing and returns 0.
		switch (b) {

		case 0:
			return drawPlainText(fontIndex, g2, o, start_pos, length, x, y, flags);

		case 1:
			return drawStyledText(fontIndex, g2, o, start_pos, length, x, y, flags);
		}

		return 0;
	}

	public static final int drawString(int fontIndex, Graphics g2, String str, int x, int y, int flags) {

		return drawText(fontIndex, g2, str, 0, str.length(), x, y, flags);
	}

	public static final int getCharAdvance(int fontIndex, char c) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return getCharWidth(fontIndex, c);

		case 1: {
			boolean flag = chunkData[fontIndex][12] != 0;

			return getCharSpacing(chunkData[fontIndex], fontAdvances[fontIndex], c, flag);
		}
		}

		return 0;
	}

	public static final int getCharKern(int fontIndex, char c) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return 0;

		case 1: {
			int i1 = (int) chunkData[fontIndex][13];

			return getGlyphSpacing(chunkData[fontIndex], framesA[i1], c);
		}
		}

		return 0;
	}

	public static final int measureText(int fontIndex, Object o) {

		if (o instanceof String) {

			return measureStyledText(fontIndex, o, 0, ((String) o).length());
		}

		return measureStyledText(fontIndex, o, 0, ((char[]) (char[]) o).length);
	}

	public static final int measureStyledText(int fontIndex, Object o, int start_pos, int length) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0: {
			int i1 = 0;
			int j = start_pos;
			int end = start_pos + length;

			if (length == 0) {

				return i1;
			}

			boolean flag = false;

			boolean flag2;
			char c;

			if (o instanceof String) {

				flag2 = true;
				c = ((String) o).charAt(j);

			} else {

				flag2 = false;
				c = ((char[]) (char[]) o)[j];
			}

			if (c == '{')
				flag = true;
			else
				flag = false;

			// skip leading {...} blocks
			while (j < end && flag) {

				if (flag2)
					c = ((String) o).charAt(++j);
				else
					c = ((char[]) (char[]) o)[++j];

				if (c != '}')
					flag = true;
				else {
					flag = false;
					j++;
				}

				if (!flag) {

					if (j < end) {

						if (flag2)
							c = ((String) o).charAt(j);
						else
							c = ((char[]) (char[]) o)[j];

						if (c == '{')
							flag = true;
						else
							flag = false;
					}
				}
			}

			i1 = end - j;
			// A trailing space is not measured. Only leading {...} blocks are stripped, so "{x}Hi
			// " measures as "Hi" plus one spacing.
			if (flag2 && ((String) o).charAt(j + i1 - 1) == ' ' || !flag2
					&& ((char[]) (char[]) o)[j + i1 - 1] == ' ') {
				i1--;
			}

			int j2 = (int) chunkData[fontIndex][5];
			int j1;

			if (o instanceof String) {

				j1 = fonts[fontIndex].substringWidth((String) o, j, i1);

			} else {

				j1 = fonts[fontIndex].charsWidth((char[]) (char[]) o, j, i1);
			}

			i1 = j1 + j2 * (i1 - 1);

			return i1;
		}

		case 1: {

			return measureHelpText(fontIndex, o, start_pos, length);
		}
		}

		return 0;
	}

	public static final int getBaseline(int fontIndex) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return fonts[fontIndex].getBaselinePosition() + (int) chunkData[fontIndex][6];

		case 1:
			return getFontAscent(fontIndex);
		}

		return 0;
	}

	public static final int getTextHeight(int fontIndex) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return fonts[fontIndex].getHeight();

		case 1:
			return getFontHeight(fontIndex);
		}

		return 0;
	}

	public static final boolean hasUnsupportedChar(String s, int i, int j, int k) {

		int i1 = (int) chunkData[k][13];
		byte abyte0[][] = framesA[i1];

		for (int j1 = i; j1 < i + j; j1++) {

			char c = s.charAt(j1);

			// Markup and break chars are never flagged. A space maps to -1, so it counts as
			// supported.
			if (c != '{' && c != '}' && c != '|' && c != '\u00ad' && c != '\u200b'
					&& getGlyphCode(abyte0, c) == -2) {

				return true;
			}
		}

		return false;
	}

	public static final int getFontType(int i) {

		return (int) chunkData[i][0];
	}

	private static final int readGlyphSet(int i, byte[][][] tables, int offset, int default_width) {

		// Layout is a 2-byte page count, then a length byte per page. A nonzero length is followed
		// by a start byte and that many values, placed from start in a 64-entry page, so start +
		// length must not exceed 64. Page k covers chars k * 64 to k * 64 + 63.
		int num_glyphs = readShort2(byteBuffer, offset);

		offset += 2;

		if (num_glyphs > 0) {

			tables[i] = new byte[num_glyphs][];

			for (int k = 0; k < num_glyphs; k++) {

				int str_len = (int) byteBuffer[offset++] & 0xff;

				if (str_len != 0) {

					int line_height = (int) byteBuffer[offset++] & 0xff;

					tables[i][k] = new byte[64];

					for (int l = 0; l < 64; l++) {

						tables[i][k][l] = (byte) default_width;
					}

					System.arraycopy(byteBuffer, offset, tables[i][k], line_height, str_len);

					offset += str_len;
				}
			}
		}

		return offset;
	}

	public static final void loadFonts() {

		int offset = 0;

		readResource(toAbsolutePath("/fnt"));

		offset += 3;

		int num_font = byteBuffer[offset++]; // Number

		framesA = new byte[num_font][][];
		mapLayers = new byte[num_font][][];

		for (int i = 0; i < num_font; i++) {

			offset += 2;

			// Glyph pages default to -2 (no glyph) and overlay pages default to -1 (no overlay).
			offset = readGlyphSet(i, framesA, offset, -2);
			offset = readGlyphSet(i, mapLayers, offset, -1);

			// per-language glyph entries; only the current language is stored

			int num_lang = getLanguageCount();

			for (int j = 0; j < num_lang; j++) {

				int num_glyph = readByte(byteBuffer, offset);

				offset++;

				for (int k = 0; k < num_glyph; k++) {

					if (j == getLanguageIndex()) {

						// Each entry is 4 bytes: a 2-byte char, a glyph byte and an overlay byte.
						char ch = (char) readChar(byteBuffer, offset); // Unicode

						offset += 2;

						int i16 = readByte(byteBuffer, offset); // Index

						offset++;

						int i17 = readByte(byteBuffer, offset);

						offset++;

						setGlyphEntry(ch, framesA[i], (byte) i16, -2);
						setGlyphEntry(ch, mapLayers[i], (byte) i17, -1);

					} else {

						offset += num_glyph << 2; // 跳过字符
					}
				}
			}
		}

		//
		// createFont
		//

		num_font = byteBuffer[offset++];

		fontAdvances = new byte[num_font][][];

		for (int i = 0; i < num_font; i++) {

			offset += 2;

			short data_size = (short) readShort2(byteBuffer, offset);
			offset += 2;

			// Byte 0 selects a system font (0) or a sprite font (1). The remaining bytes are read
			// according to that type.
			chunkData[i] = new byte[data_size];

			System.arraycopy(byteBuffer, offset, chunkData[i], 0, data_size);
			offset += data_size;

			if (chunkData[i][0] == 1) {

				if (chunkData[i][12] == 1) {

					// Only sprite fonts with byte 12 set carry a per-char advance table, and its
					// default is byte 1.
					offset = readGlyphSet(i, fontAdvances, offset, chunkData[i][1]);
				}
			}
		}

		// All seven fonts must have been read above, or chunkData[i] is null here.
		for (int i = 0; i < 7; i++) {

			if (chunkData[i][0] == 0) {

				int iData = chunkData[i][1];

				// Byte 1 packs the MIDP font fields: mask 96 is face, 7 is style, 24 is size. For
				// example, 0x41 gives a proportional face, bold style and medium size.
				fonts[i] = Font.getFont(iData & 96, iData & 7, iData & 24);
			}
		}
	}

	private static final void setGlyphEntry(char ch, byte[][] dst, byte value, int default_value) {
		// Pages are created on first use and prefilled with the default. For example, 'A' (65)
		// lands in page 1, slot 1. dst must have more than ch >> 6 entries.
		if (dst[ch >> 6] == null) {
			dst[ch >> 6] = new byte[64];
			for (int i = 0; i < 64; i++) {
				dst[ch >> 6][i] = (byte) default_value;
			}
		}
		dst[ch >> 6][ch & 63] = value;
	}

	private static final int drawPlainText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		if (length == 0) {

			return 0;
		}

		int iFontIndex = fontIndex;

		byte abyte0[] = chunkData[iFontIndex];

		setColor(g2, ((int) abyte0[2] & 0xFF) << 16 | ((int) abyte0[3] & 0xFF) << 8
				| ((int) abyte0[4] & 0xFF) << 0);

		Font font0 = fonts[iFontIndex];

		g2.setFont(font0);

		byte spacing = abyte0[5];

		int i3 = y + (int) abyte0[6];
		int j = 0;

		if ((flags & 2) != 0) {

			// MIDP text calls reject VCENTER, so it is swapped for TOP (0x10) and the text is
			// raised by half the font height.
			flags = flags ^ 2 | 0x10;

			i3 -= getTextHeight(iFontIndex) / 2;
		}

		char ch;

		boolean flag1 = false;

		if (o instanceof String) {

			flag1 = true;
		}

		if (spacing != 0) {

			int k = x;

			for (j = start_pos; j < start_pos + length; j++) {

				if (flag1) {

					ch = ((String) o).charAt(j);

				} else {

					ch = ((char[]) (char[]) o)[j];
				}

				g2.drawChar(ch, k, i3, flags);

				k += font0.charWidth(ch) + spacing;
			}

			// The spacing after the last character is not counted.
			return k - x - spacing;
		}

		if (flag1) {

			String tmp = (String) o;

			g2.drawSubstring(tmp, start_pos, length, x, i3, flags);

			return font0.substringWidth(tmp, start_pos, length);
		}

		char tmpchars[] = (char[]) (char[]) o;

		g2.drawChars(tmpchars, start_pos, length, x, i3, flags);

		return font0.charsWidth(tmpchars, start_pos, length);
	}

	private static final int getCharWidth(int i, char c) {

		return fonts[i].charWidth(c);
	}

	private static final int getFontSpacing(byte abyte0[]) {

		// Little-endian: bytes 34 12 give 0x1234.
		return abyte0[10] & 255 | (abyte0[11] & 255) << 8;
	}

	private static final int getFontWidth(byte abyte0[]) {

		return abyte0[7] & 255 | (abyte0[8] & 255) << 8;
	}

	private static final int drawStyledText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		int i1 = 0;

		if (length == 0) {

			return 0;
		}

		byte abyte0[] = chunkData[fontIndex];

		int j1 = y + (int) abyte0[3];
		int k1 = getFontWidth(abyte0);
		int l1 = getFontHeight(fontIndex);

		int i2 = (int) abyte0[6];

		// The width comes from measureHelpText, so both must apply the same advance rules or
		// anchored text shifts. Bit 64 is BASELINE.
		if ((flags & 8) > 0) {

			x -= measureHelpText(fontIndex, o, start_pos, length);

		} else if ((flags & 1) > 0) {

			x -= measureHelpText(fontIndex, o, start_pos, length) >> 1;
		}

		if ((flags & 32) > 0) {

			j1 -= l1;

		} else if ((flags & 2) > 0) {

			j1 -= l1 >> 1;

		} else if ((flags & 64) > 0) {

			j1 -= l1 - (int) abyte0[4];
		}

		i1 = x;

		int j2 = (int) abyte0[13];
		boolean flag = (int) abyte0[12] != 0;

		byte abyte3[][] = framesA[j2];
		byte abyte4[][] = fontAdvances[fontIndex];
		byte abyte5[][] = mapLayers[j2];

		boolean flag1 = (int) abyte0[9] != 0;

		int k2 = flag1 ? getFontSpacing(abyte0) : 0;

		byte spacing = abyte0[14];

		char ch;

		boolean flag2 = false;
		String s = null;
		char ac2[] = null;

		if (o instanceof String) {

			flag2 = true;
			s = (String) o;

		} else {

			ac2 = (char[]) (char[]) o;
		}

		int l2 = -1;
		int k3 = start_pos + length;

		for (int j = start_pos; j < k3; j++) {

			if (flag2) {

				ch = s.charAt(j);

			} else {

				ch = ac2[j];
			}

			// soft hyphens are not drawn
			if (ch != '\u00ad') {

				int i3 = getCharSpacing(abyte0, abyte4, ch, flag);

				int j3 = getGlyphCode(abyte3, ch);

				// -1 means a space and -2 means no glyph.
				switch (j3) {

				default:

					drawSprite(g2, k1, x, j1, j3);

					int k4;

					// The overlay is drawn only where its table holds something other than -1. It
					// is placed byte 6 lower.
					if (flag1 && (k4 = getGlyphCodeOrMissing(abyte5, ch)) != -1) {

						drawSprite(g2, k2, x, j1 + i2, k4);
					}

					// Neighbouring glyphs overlap by byte 14, except after the last one.
					if (j != k3 - 1) {

						x -= spacing;
					}
					break;

				case -1:

					// A space gives back the overlap taken by the glyph before it. A leading space
					// does not.
					if (l2 != -1) {

						x += spacing;
					}
					break;

				case -2:

					// A missing glyph is drawn as a red box, one sprite wide.
					setColor(g2, 0xff0000);
					fillRectangle(g2, x, j1, getOffsetX(k1), l1);
					break;
				}

				x = x + i3 + getGlyphSpacing(abyte0, abyte3, ch);

				l2 = j3;
			}
		}

		i1 = x - i1;

		return i1;
	}

	private static final int getGlyphCode(byte[][] glyphTables, char ch) {

		// A space has no glyph and gives -1. A char in an absent page gives -2, the same as an
		// unset slot in a loaded page.
		if (ch == ' ') {

			return -1;
		}

		int i = ch >> 6;

		if (i < glyphTables.length && glyphTables[i] != null) {

			return glyphTables[i][ch & 63];

		} else {

			return -2;
		}
	}

	private static final int getGlyphCodeOrMissing(byte[][] glyphTables, char ch) {

		// Unlike getGlyphCode, a space is looked up like any other char.
		int i = ch >> 6;

		if (i < glyphTables.length && glyphTables[i] != null) {

			return glyphTables[i][ch & 63];

		} else {

			return -1;
		}
	}

	private static final int getCharSpacing(byte[] abyte0, byte abyte1[][], char ch, boolean flag) {

		// A space advances 0 here. Its width comes from byte 2 via getGlyphSpacing.
		if (ch == ' ') {

			return 0;
		}

		if (flag) {

			int i = ch >> 6;

			if (i < abyte1.length && abyte1[i] != null) {

				return abyte1[i][ch & 63];

			} else {

				return abyte0[1];
			}

		} else {

			return abyte0[1];
		}
	}

	private static final int getGlyphSpacing(byte[] abyte0, byte abyte1[][], char ch) {

		int i = ch >> 6;

		// Byte 2 is added for spaces and for chars in absent pages. Chars in a loaded page add 0.
		if (ch == ' ' || i >= abyte1.length || abyte1[i] == null) {

			return abyte0[2];

		} else {

			return 0;
		}
	}

	private static final int measureHelpText(int i, Object o, int j, int k) {

		if (k == 0) {

			return 0;
		}

		int l = 0;
		int i1 = 0;
		int spacing = (int) chunkData[i][14];

		byte abyte0[] = chunkData[i];

		int j1 = (int) abyte0[13];
		boolean flag = (int) abyte0[12] != 0;

		byte abyte3[][] = fontAdvances[i];
		byte abyte4[][] = framesA[j1];

		char c2 = ' ';
		boolean flag1 = false;
		String s = null;
		char ac2[] = null;

		if (o instanceof String) {

			flag1 = true;
			s = (String) o;

		} else {

			ac2 = (char[]) (char[]) o;
		}

		for (int k1 = 0; k1 < k; k1++) {

			char c1;

			if (flag1) {

				c1 = s.charAt(j + k1);

			} else {

				c1 = ac2[j + k1];
			}

			// '|' takes no width.
			if (c1 == '|') {

				continue;
			}

			// {...} blocks take no width
			if (c1 == '{') {

				do {

					k1++;

					if (flag1) {

						c1 = s.charAt(j + k1);

					} else {

						c1 = ac2[j + k1];
					}

				} while (c1 != '}' && k1 < k);

				continue;
			}

			if (c1 == '\u00ad' || c1 == '\u200b') {

				k1++;
			}

			l += getCharSpacing(abyte0, abyte3, c1, flag) + getGlyphSpacing(abyte0, abyte4, c1);

			// The overlap matches drawStyledText: subtracted after each non-space except the last,
			// and given back at the first space after a non-space.
			if (c1 != ' ' && k1 < k - 1) {

				l -= spacing;

			} else if (c1 == ' ' && c2 != ' ') {

				l += spacing;
			}

			c2 = c1;
		}

		i1 = l;

		return i1;
	}

	private static final int getFontHeight(int iFont) {

		byte abyte0[] = chunkData[iFont];
		int food = getOffsetY(getFontWidth(abyte0));

		food += abyte0[3];
		food += abyte0[4];

		return food;
	}

	private static final int getFontAscent(int iFont) {

		byte abyte0[] = chunkData[iFont];
		int i = getOffsetY(getFontWidth(abyte0));

		i += abyte0[3];
		i += abyte0[5];

		return i;
	}

	public static final void selectNextFont() {

		// Steps through the seven fonts. After the last one the overlay text is cleared and the
		// index is -1, so the next call starts again at font 0.
		helpFontIndex++;
		helpScrollStep = 0;

		if (helpFontIndex >= 7) {

			helpFontIndex = -1;
			statusText = null;

			markDirty(true);

		} else if (chunkData[helpFontIndex][0] == 1
				&& getFrameImage(getFontWidth(chunkData[helpFontIndex]), 0) != null
				&& getFrameImage(getFontSpacing(chunkData[helpFontIndex]), 0) != null) {

			byte abyte3 = chunkData[helpFontIndex][13];
			byte abyte4[][] = framesA[abyte3];

			StringBuffer stringbuffer = new StringBuffer();

			for (int j = 0; j < abyte4.length; j++) {

				if (abyte4[j] == null) {

					continue;
				}

				for (int k = 0; k < 64; k++) {

					int i1 = (int) (j << 6) + k;
					int j1 = getGlyphCode(abyte4, (char) i1);

					// statusText lists every char that has a glyph, in ascending code order.
					if (j1 != -1 && j1 != -2) {

						stringbuffer.append((char) i1);
					}
				}
			}

			statusText = stringbuffer.toString();

		} else {

			// Fonts without both sprite images are skipped. This recurses at most seven times
			// before reaching the reset.
			selectNextFont();
		}
	}

	public static final void drawHelpOverlay(Graphics g2, int screenWidth, int screenHeight) {

		if (statusText != null) {

			setColor(g2, 0x666666);
			fillRectangle(g2, 0, 0, screenWidth, screenHeight);

			int i1 = getTextHeight(helpFontIndex);
			int j1 = (int) ((i1 + 0) * 20);

			int y = 0;

			// Each scroll step moves the text up 110 pixels.
			y -= helpScrollStep * 220;
			y /= 2;

			drawWrappedText(g2, 0, y, screenWidth, j1, statusText, helpFontIndex, helpFontIndex, 6);
		}
	}

	public static final int getSpecialCount() {

		return getKeyState();
	}

	public static final boolean isFlagSet3(int index) {

		if (index >=-255 && index <=255) {

			// Indexes -255..255 map onto 64 bytes. Masking with 511 puts negatives in the upper
			// half: -1 becomes byte 63, bit 7, and 5 becomes byte 0, bit 5. Out-of-range indexes
			// read as clear.
			int bitIndex = (index &511) >>3;
			int bitPos = index &7;

			if ((flagArray[bitIndex] & (1 << bitPos)) != 0) {

				return true;
			}
		}

		return false;
	}

	public static final boolean isBitSet(int bitPos) {

		// Java uses only the low six bits of a long shift count, so bit 64 acts as bit 0.
		if ((bitFlags & (1L << bitPos)) > 0) {

			return true;
		}

		return false;
	}

	public static final void clearBit(int bitIndex) {

		bitFlags &= ~(1L << bitIndex);
	}

	public static final void clearFlag(int index) {

		if (index >=-255 && index <=255) {

			// Uses the same mapping as isFlagSet3. Out-of-range indexes are ignored.
			int bitIndex = (index &511) >>3;
			int bitPos = index &7;

			flagArray[bitIndex] &= ~(1 << bitPos);
		}
	}

	public static final void resetBits() {

		bitFlags = 0L;
	}

	public static final void resetFlags2() {

		int index = 64;

		// 64 bytes hold all 512 flags.
		while (--index >= 0) {

			flagArray[index] = 0;
		}
	}

	public static final int getFrameCounter() {

		return frameCounter3;
	}

	public static final int getTickCounter() {

		return lastReleaseTime;
	}

	public static final void resetCounters() {

		frameCounter3 = 0;
		lastReleaseTime = 0;
	}

	public static final int getScrollOffset(int i, int j) {

		int k = getTicks();
		int elapsed = getFrameCounter();
		int remaining = getTickCounter();

		// Negates frameCounter3 only when it equals i. A counter of 0 stays 0, so that case cannot
		// be told apart.
		if (i == elapsed && (elapsed < remaining || k - elapsed < j)) {

			elapsed = -elapsed;
		}

		return elapsed;
	}

	public static final void clearTransientFlags() {

		// The masks are applied before being zeroed, so every pending clear takes effect exactly
		// once.
		bitFlags &= ~clearMask;
		clearMask = 0;

		heldKeys = 0;

		int i = 64;

		while (--i >= 0) {

			flagArray[i] &= ~clearArray[i];

			clearArray[i] = 0;

			keyPressBits[i] = 0;
		}
	}
}
