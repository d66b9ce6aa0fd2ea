// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 16-bit
// pixels (ARGB 4444 or 1555) onto a MIDP Graphics through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public int getNativePixelFormat() {
		return 4444;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		// clipped to the Graphics' clip, as the device does
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		offset += (top - y) * scanlength + (left - x);
		x = left;
		y = top;
		width = right - left;
		height = bottom - top;
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xffff;
				int argb;
				if (format == 1555) {
					argb = ((p >> 15) != 0 ? 0xff000000 : 0) | expand5(p >> 10) << 16
							| expand5(p >> 5) << 8 | expand5(p);
				} else {
					argb = (p >> 12) * 0x11 << 24 | (p >> 8 & 15) * 0x11 << 16
							| (p >> 4 & 15) * 0x11 << 8 | (p & 15) * 0x11;
				}
				rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
			}
		}
		g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
	}

	private static int expand5(int v) {
		v &= 31;
		return v << 3 | v >> 2;
	}
}
