/*
 * Draws and measures bitmap text and single frames cut from one image, either as a fixed grid of
 * equal cells (kind 0) or as per-glyph rectangles with optional pair kerning (kind 1). loadSheet
 * reads a small binary header from a resource stream, plus the rectangle table for kind 1, and
 * builds an instance through one of the two factories. drawText first clamps the length with
 * clampTextLength, then shifts the start with alignText, which calls measureText, and finally
 * draws glyph by glyph. Text bytes are glyph indices, and a negative byte ends the text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

	private int kind;

	private Image image;

	public int frameHeight;

	public int spacing;

	private int frameWidth;

	private int columns;

	private boolean kerning;

	/**
	 * Rows of {source x, source y, width}, indexed by glyph byte; every rectangle is frameHeight
	 * tall.
	 */
	private int[][] regions;

	public static final MenuItem createGrid(Image image, int frameHeight, int spacing, byte flag, int extra, int frameWidth, int columns) {
		return new MenuItem(0, image, frameHeight, spacing, flag, extra, frameWidth, columns, null, false);
	}

	public static final MenuItem createRegions(Image image, int frameHeight, int spacing, byte flag, int extra, int[][] regions, boolean kerning) {
		return new MenuItem(1, image, frameHeight, spacing, flag, extra, -1, -1, regions, kerning);
	}

	private MenuItem(int kind, Image image, int frameHeight, int spacing, byte flag, int extra, int frameWidth, int columns, int[][] regions, boolean kerning) {
		this.kind = kind;
		this.image = image;
		this.frameHeight = frameHeight;
		this.spacing = spacing;
		// Case 0 falls through into case 1, so a grid also stores the regions and kerning
		// arguments, which createGrid passes as null and false.
		switch(this.kind) {
			case 0:
				this.frameWidth = frameWidth;
				this.columns = columns;
			case 1:
				this.regions = regions;
				this.kerning = kerning;
				break;
			default:
				break;
		}
	}

	public final void drawText(Graphics graphics, byte[] text, int start, int maxLength, int x, int y, int align) {
		int length = this.clampTextLength(text, start, maxLength);
		int index = start >= 0 ? start : 0;
		int startX = this.alignText(text, index, length, x, align);
		// Alignment bits follow the MIDP Graphics anchor values: 1 and 8 (horizontal center,
		// right) are applied by alignText, and 2 and 32 (vertical center, bottom) are applied
		// here.
		if((align & 2) != 0) {
			y -= this.frameHeight >> 1;
		} else if((align & 32) != 0) {
			y -= this.frameHeight;
		}

		if(this.kind == 0) {
			// Grid cells advance by a fixed stride. For example, frameWidth 8 and spacing 1 put
			// the third glyph at startX + 18.
			int stride = this.frameWidth + this.spacing;
			int n = 0;

			while(n < length) {
				this.drawFrame(graphics, text[index], startX + n * stride, y);
				n++;
				index++;
			}
		} else {
			int kern = 0;
			int n = 0;

			while(n < length) {
				byte glyph = text[index];
				// kern keeps its last value between pairs and stays 0 when kerning is off; it
				// shifts both the draw position and the advance of the current glyph.
				if(n > 0 && this.kerning) {
					kern = this.getKerning(text[index - 1], glyph);
				}

				int[] region = this.regions[glyph];
				drawRegion(graphics, region, this.image, this.frameHeight, startX + kern, y);
				startX += region[2] + kern + this.spacing;
				n++;
				index++;
			}
		}

	}

	public final void drawFrame(Graphics graphics, int frame, int x, int y) {
		if(this.kind == 0) {
			int fw = this.frameWidth;
			// Frames are numbered row by row: with 5 columns, frame 13 is column 3, row 2, read
			// from (3*frameWidth, 2*frameHeight).
			int col = frame % this.columns;
			int row = frame / this.columns;
			// Anchor 20 is TOP|LEFT, so x and y are the frame's top-left corner.
			graphics.drawRegion(this.image, fw * col, this.frameHeight * row, fw, this.frameHeight, 0, x, y, 20);
		} else {
			int[] region;
			int w = (region = this.regions[frame])[2];
			graphics.drawRegion(this.image, region[0], region[1], w, this.frameHeight, 0, x, y, 20);
		}
	}

	private static final void drawRegion(Graphics graphics, int[] region, Image image, int h, int x, int y) {
		int w = region[2];
		graphics.drawRegion(image, region[0], region[1], w, h, 0, x, y, 20);
	}

	public final int getFrameWidth(int frame) {
		if(frame < 0) {
			return 0;
		} else {
			return this.kind == 0? this.frameWidth : regionWidth(this, frame);
		}
	}

	private static final int regionWidth(MenuItem item, int frame) {
		return item.regions[frame][2];
	}

	public final int measureText(byte[] text, int start, int maxLength) {
		if(this.kind == 0) {
			// Grid width ignores the text bytes and counts cells minus the trailing gap. For
			// example, 3 cells of width 8 with spacing 1 give 3*9-1 = 26.
			return maxLength == 0 ? 0 : maxLength * (this.frameWidth + this.spacing) - this.spacing;
		} else {
			if(maxLength == 0) {
				return 0;
			} else {
				int kern = 0;
				int gap;
				// Starting at -spacing cancels the gap after the last glyph: widths 5 and 6 with
				// spacing 1 and no kerning give -1+6+7 = 12. The loop also stops at the first
				// negative byte.
				int width = -(gap = this.spacing);

				byte glyph;
				for(int n = 0; n < maxLength && (glyph = text[start]) >= 0; n++) {
					if(n > 0 && this.kerning) {
						int prev = text[start - 1];
						kern = this.getKerning(prev, glyph);
					}

					width += this.regions[glyph][2] + kern + gap;
					start++;
				}

				return width;
			}
		}
	}

	public final int clampTextLength(byte[] text, int start, int maxLength) {
		int n;
		// Counts leading non-negative bytes, stopping at maxLength or at the end of the array.
		for(n = 0; n < maxLength && start + n < text.length && text[start + n] >= 0; ++n) {
			;
		}

		int len;
		if(n < maxLength) {
			len = n;
		} else {
			len = maxLength;
		}

		// When the count reaches the array end, the result is the number of bytes left from start.
		// For example, length 10, start 4 and maxLength 20 give 6.
		if(start + len < text.length) {
			return len;
		} else {
			return text.length - start;
		}
	}

	public final int alignText(byte[] text, int start, int length, int x, int align) {
		if((align & 8) != 0) {
			x -= measureText(text, start, length);
		} else if((align & 1) != 0) {
			x -= measureText(text, start, length) >> 1;
		}

		return x;
	}

	public final int getKerning(int first, int second) {
		// Only kind 1 kerns, and second is never remapped; the result is 0, -1 or -2. For example,
		// first 92 maps to 43, and with second 56 the result is -2.
		int result = 0;
		// glyph codes 81..106 share the kerning of codes 32..57
		if(first >= 81 && first <= 106) {
			first -= 49;
		}

		if(this.kind == 0) {
			result = 0;
		} else if(first != 43 && first != 32) {
			if(first != 35 && first != 50) {
				if((first == 47 || first == 51 || first == 56) && (second == 32 || second == 41 || second == 23 || second == 21)) {
					result = -2;
				}
			} else if(second == 51 || second == 53 || second == 56) {
				result = -1;
			}
		} else if(second != 51 && second != 56) {
			if(second == 34 || second == 38 || second == 53) {
				result = -1;
			}
		} else {
			result = -2;
		}

		return result;
	}

	public static final MenuItem load(ResourceLoader loader, int resourceId, int spacing) {
		// Loads a sheet without kerning.
		return loadSheet(loader, resourceId, spacing, new int[]{0, 0, 0, 0}, false);
	}

	public static final MenuItem loadSheet(ResourceLoader loader, int resourceId, int spacing, int[] defaults, boolean kerning) {
		try {
			DataInputStream stream;
			// The stream is read big-endian: short image index, short type, short height, byte
			// flag, short extra, then two shorts (frame width, columns) for type 0, or extra rows
			// of three shorts for type 1.
			short imageIndex = (stream = new DataInputStream(loader.openStream(resourceId))).readShort();
			// The stored index is mapped through ValueTable.fontImageIds before the image is loaded.
			int imageId = ValueTable.fontImageIds[imageIndex];
			short type = stream.readShort();
			short height = stream.readShort();
			Image image = loader.loadImage(imageId);
			// The image is loaded before the type check, so an unknown type still loads it and
			// then yields null.
			if(type != 0 && type != 1) {
				return null;
			}

			byte flag = stream.readByte();
			short extra = stream.readShort();
			MenuItem item;
			switch(type) {
			case 0:
				item = createGrid(image, height, spacing, flag, extra, stream.readShort(), stream.readShort());
				break;
			case 1:
				int[][] regions = new int[extra][3];

				for(int row = 0; row < extra; row++) {
					for(int col = 0; col < 3; col++) {
						regions[row][col] = stream.readShort();
					}
				}

				item = createRegions(image, height, spacing, flag, extra, regions, kerning);
				break;
			default:
				return null;
			}

			return item;
		} catch (IOException e) {
			// Any read failure yields null rather than a partly built instance.
			return null;
		}
	}
}
