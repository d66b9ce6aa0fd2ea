/*
 * Static drawing layer for a 176 by 208 screen, built on MIDP Graphics and Nokia DirectGraphics.
 * Images live in numbered slots. Slot 1 is an off-screen buffer that loads draw into. Slots 3 to
 * 17 are drawn from raw pixel arrays filled by TextureLoader, and the others from Image objects.
 * Every sprite and text draw records its area in dirtyTracker, and flushDirty copies only those
 * areas of the buffer to the current target. setTarget must come before drawing, since all drawing
 * goes through currentGraphics and directGraphics, and clipRect mirrors the clip set on that
 * target.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCanvas {

  public static Font plainFont;
  public static Font boldFont;
  public static Font italicFont;
  public static Font boldItalicFont;
  public static Graphics currentGraphics;
  /**
   * Slot 1 holds the screen-sized buffer image.
   */
  private static Image[] images = new Image[36];
  private static DirectGraphics directGraphics;
  /**
   * Pixel arrays in pixelFormat, row-major with the slot's width as the row length. The old array
   * is passed back to loadTexture on reload.
   */
  public static short[][] pixelData = new short[36][];
  /**
   * Starts at 4444 and becomes 1555 only when initBuffer finds that native format.
   */
  public static int pixelFormat = 4444;
  /**
   * Path last loaded into each slot, used to skip repeat loads. setTarget clears slot 1's entry
   * when the buffer becomes the target, so the next load into the buffer is drawn again.
   */
  public static String[] imageNames = new String[36];
  /**
   * CRC of the swap table the slot was loaded with, compared together with the path.
   */
  private static int[] imageHashes = new int[36];
  public static int[] imageWidths = new int[36];
  public static int[] imageHeights = new int[36];
  public static Graphics screenGraphics;
  public static Graphics bufferGraphics;
  public static DirtyTracker dirtyTracker = new DirtyTracker();
  /**
   * Kept equal to the clip on currentGraphics by applyClip. savedClip holds the outer clip during
   * drawSpriteRegion.
   */
  public static Rect clipRect = new Rect();
  public static Rect savedClip = new Rect();
  /**
   * Shared scratch rectangle; drawSprite and drawSpriteRegion both overwrite it.
   */
  private static Rect tempRect = new Rect();
  private static TextBuffer textBuffer = new TextBuffer();
  public static byte[] byteBuffer = new byte[2200];

  /**
   * Creates the buffer only once, sets slots 0 and 1 to screen size and always marks the screen
   * for a full redraw.
   */
  public static final void initBuffer() {
    if (images[1] == null) {
      images[1] = Image.createImage(176, 208);
      bufferGraphics = images[1].getGraphics();
      DirectGraphics dg = DirectUtils.getDirectGraphics(bufferGraphics);
      int nativeFormat = dg.getNativePixelFormat();
      if (nativeFormat == 1555) {
        pixelFormat = 1555;
      }
      for (int i = 0; i <= 1; i++) {
        imageWidths[i] = 176;
        imageHeights[i] = 208;
      }
    }
    dirtyTracker.markAllDirty();
  }

  private static void preload(String name) {
    TextureLoader.getOrAddIndex(name);
  }

  /**
   * Group 0 loads one image into slot 24. Groups 1 to 3 register texture paths with TextureLoader,
   * and group 4 or any other value does nothing.
   */
  public static final void preloadGroup(int group) {
    switch (group) {
      case 2:
        preload("/grass_court.zim");
        preload("/grass_preview.zim");
        preload("/menu_bg.zim");
        preload("/menu_female.zim");
        preload("/menu_male.zim");
        break;

      case 0:
        loadImage(24, "/menu_highlight.png");
        break;

      case 1:
        preload("/clay_court.zim");
        preload("/clay_preview.zim");
        preload("/concrete_court.zim");
        preload("/concrete_preview.zim");
        break;

      case 3:
        preload("/player_female_0.zim");
        preload("/player_female_1.zim");
        preload("/player_female_2.zim");
        preload("/player_male_0.zim");
        preload("/player_male_1.zim");
        preload("/player_male_2.zim");
        preload("/player_shadow_0.zim");
        preload("/player_shadow_1.zim");
        preload("/player_shadow_2.zim");
        preload("/publicity.zim");
        preload("/player_female_3.zim");
        preload("/player_female_4.zim");
        preload("/player_male_3.zim");
        preload("/player_male_4.zim");
        preload("/player_shadow_3.zim");
        preload("/player_shadow_4.zim");
        break;

      case 4:
        break;
    }
  }

  public static final void setTarget(Graphics g) {
    currentGraphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);
    if (g == bufferGraphics) {
      imageNames[1] = null;
    }
    // clipRect is taken from the target's own clip, not reset.
    clipRect.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
  }

  public static final void loadImage(int imageIndex, String resourcePath) {
    loadImageAt(imageIndex, resourcePath, 0, 0);
  }

  /**
   * Slots other than 1 hold a loaded Image. Slot 1 draws the resource into the buffer at destX,
   * destY: a known texture is decoded and blitted as pixels, and otherwise an existing resource is
   * drawn as an Image. Any change to the buffer can affect the whole screen, so it is marked fully
   * dirty first.
   */
  public static final void loadImageAt(int imageIndex, String path, int destX, int destY) {
    dirtyTracker.markAllDirty();
    if (images[1] == null) {
      images[1] = Image.createImage(176, 208);
      bufferGraphics = images[1].getGraphics();
    }
    // A slot already holding this path is left as it is.
    if (imageNames[imageIndex] != null && imageNames[imageIndex].equals(path)) {
      return;
    }
    try {
      if (imageIndex != 1) {
        images[imageIndex] = Image.createImage(path);
        imageWidths[imageIndex] = images[imageIndex].getWidth();
        imageHeights[imageIndex] = images[imageIndex].getHeight();
      } else {
        // A plain image resource that is not a known texture is drawn straight into the buffer
        boolean plainImage = false;
        InputStream probe;
        if (TextureLoader.findIndex(path) != -1) {
          plainImage = false;
        }

        else if ((probe = path.getClass().getResourceAsStream(path)) != null) {
          probe.close();
          plainImage = true;
        }

        if (plainImage) {
          Image image = Image.createImage(path);
          imageWidths[imageIndex] =  image.getWidth();
          imageHeights[imageIndex] = image.getHeight();
          bufferGraphics.drawImage(image, destX, destY, Graphics.LEFT | Graphics.TOP);
          // The decoded Image is not kept in any slot.
          System.gc();
        } else if (loadCachedImage(imageIndex, path, null)) {
          DirectGraphics dg = DirectUtils.getDirectGraphics(bufferGraphics);
          int x = destX;
          int y = destY;
          int w = imageWidths[imageIndex];
          int h = imageHeights[imageIndex];
          int offset = 0;
          // Trims the part left of or above the clip and advances offset into the pixel array.
          // Example: width 100 at (-10, -2) with clip at (0, 0) gives w 90, offset 10, then h
          // minus 2 and offset 10 + 2 * 100 = 210.
          int dx = clipRect.x - x;
          if (dx > 0) {
            w -= dx;
            offset += dx;
            x = clipRect.x;
          }
          int dy = clipRect.y - y;
          if (dy > 0) {
            h -= dy;
            offset += dy * imageWidths[imageIndex];
            y = clipRect.y;
          }
          // Right and bottom edges are inclusive, hence the + 1.
          if (x + w <= clipRect.getRight()) {
          } else {
            w = clipRect.getRight() - x + 1;
          }
          if (y + h <= clipRect.getBottom()) {
          } else {
            h = clipRect.getBottom() - y + 1;
          }
          // Nothing is visible, but the path is still recorded so a repeat call returns early.
          if (w <= 0 || h <= 0) {
            imageNames[imageIndex] = path;
            return;
          }
          dg.drawPixels(pixelData[imageIndex], false, offset, imageWidths[imageIndex], x, y, w, h, 0, pixelFormat);
        }
      }
    }
    catch (IOException e) {
      System.err.print("Couldn't load ");
      System.err.println(path);
      System.err.println(e);
      return;
    }
    imageNames[imageIndex] = path;
  }

  /**
   * Hashes each swap pair's first two ints and folds them into one CRC. The texture is reloaded
   * unless the path matches and either swapData is null or the hash matches. Size comes from
   * TextureLoader's static fields, which are read right after the load.
   */
  public static final boolean loadCachedImage(int imageIndex, String path, int[][] swapData) {
    dirtyTracker.markAllDirty();
    int hash = 0;
    if (swapData != null) {
      for (int k = 0; k < swapData.length; k++) {
        int[] pair = swapData[k];
        int pairHash = HashUtil.crcOfInts(pair, 0, 2);
        hash = HashUtil.crcUpdate(hash, pairHash);
      }
    }
    if (imageNames[imageIndex] != null && imageNames[imageIndex].equals(path) && (swapData == null || imageHashes[imageIndex] == hash)) {
      return true;
    }
    imageNames[imageIndex] = path;
    imageHashes[imageIndex] = hash;
    pixelData[imageIndex] = TextureLoader.loadTexture(path, swapData, pixelData[imageIndex], pixelFormat);
    imageWidths[imageIndex] = TextureLoader.textureWidth;
    imageHeights[imageIndex] = TextureLoader.textureHeight;
    return true;
  }

  public static final void flushDirty() {
    // Each block taken becomes the clip, so drawing the whole buffer copies only that block. The
    // loop stops once takeDirtyRect returns false, and the clip is then reset to the full screen.
    while (dirtyTracker.takeDirtyRect(tempRect)) {
      applyClip(tempRect);
      currentGraphics.drawImage(images[1], 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    resetClip();
  }

  /**
   * Does not mark anything dirty.
   */
  public static final void fillScreen(int color) {
    currentGraphics.setColor(color);
    currentGraphics.fillRect(0, 0, 176, 208);
  }

  /**
   * The anchor is resolved into a top-left corner, and only the part inside the clip is drawn and
   * marked dirty. An empty intersection returns without marking.
   */
  public static final void drawSprite(int imageIndex, int destX, int destY, int anchor) {
    int w = imageWidths[imageIndex];
    int h = imageHeights[imageIndex];
    tempRect.setBounds(destX, destY, w, h);
    tempRect.nudge(anchor, true);
    destX = tempRect.x;
    destY = tempRect.y;
    tempRect.intersect(clipRect);
    if (tempRect.isEmpty()) {
      return;
    }
    if (imageIndex >= 3 && imageIndex <= 17) {
      int srcOffset = 0;
      int sw = w;
      int sh = h;

      // Off-screen left and top edges are cut by hand, with srcOffset stepping into the array.
      // Example: width 40 at (-5, -3) gives sw 35 and srcOffset 5 + 3 * 40 = 125.
      if (destX < 0) {
        sw += destX;
        srcOffset = 0 - destX;
        destX = 0;
      }
      if (destY < 0) {
        srcOffset -= destY * w;
        sh += destY;
        destY = 0;
      }
      if (sw <= 0 || sh <= 0) {
        return;
      }

      // true asks drawPixels to use the array's alpha.
      directGraphics.drawPixels(pixelData[imageIndex], true, srcOffset, w, destX, destY, sw, sh, 0, pixelFormat);
    } else {
      currentGraphics.drawImage(images[imageIndex], destX, destY, Graphics.LEFT | Graphics.TOP);
    }
    dirtyTracker.markClip(tempRect);
  }

  /**
   * Frames run row by row across a grid of the given columns and rows. With 4 columns, frame 6
   * is column 2 of row 1.
   */
  public static final void drawSpriteFrame(int sheetIndex, int frameIndex, int columns, int rows, int x, int y, int anchor) {
    int frameW = imageWidths[sheetIndex] / columns;
    int frameH = imageHeights[sheetIndex] / rows;
    int column = frameIndex % columns;
    int srcX = column  * frameW;
    int row = frameIndex / columns;
    int srcY = row  * frameH;
    drawSpriteRegion(sheetIndex, srcX, srcY, frameW, frameH, x, y, anchor);
  }

  public static final void drawSpriteRegion(int imageIndex, int srcX, int srcY, int w, int h, int dstX, int dstY, int anchor) {
    tempRect.setBounds(dstX, dstY, w, h);
    tempRect.nudge(anchor, true);
    // The outer clip is saved, narrowed to the region for the draw, then restored.
    savedClip.set(clipRect);
    clipRect.intersect(tempRect);
    applyClip(clipRect);
    // The whole sheet is drawn shifted so the wanted region lands at the anchored position. The
    // narrowed clip hides the rest.
    drawSprite(imageIndex, tempRect.x - srcX, tempRect.y - srcY, Graphics.LEFT | Graphics.TOP);
    applyClip(savedClip);
  }

  /**
   * clip may be clipRect itself; set copies it before the graphics clip is applied.
   */
  public static final void applyClip(Rect clip) {
    clipRect.set(clip);
    currentGraphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  public static final void setFont(Font font) {
    currentGraphics.setFont(font);
  }

  public static final int getFontHeight() {
    return currentGraphics.getFont().getHeight();
  }

  public static final int getCharWidth(char ch) {
    return currentGraphics.getFont().charWidth(ch);
  }

  public static final int getStringWidth(String str) {
    return getStringWidthRange(str, 0, str.length());
  }

  /**
   * A length of zero or less, or an offset at or past the end, gives 0. The string is copied into
   * the shared textBuffer first.
   */
  public static final int getStringWidthRange(String str, int offset, int length) {
    if (length <= 0) {
      return 0;
    }
    if (offset >= str.length()) {
      return 0;
    }
    textBuffer.set(str);
    return getTextWidth(textBuffer, offset, length);
  }

  public static final int getTextWidth(TextBuffer text, int offset, int length) {
    if (length <= 0) {
      return 0;
    }
    if (offset >= text.length()) {
      return 0;
    }
    Font f = currentGraphics.getFont();
    int width = 0;
    // Sums the width of each character.
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(offset + i);
      width += f.charWidth(ch);
    }
    return width;
  }

  public static final void drawText(TextBuffer text, int x, int y, int anchor) {
    drawTextRange(text, 0, text.length(), x, y, anchor);
  }

  public static final void drawString(String str, int x, int y, int anchor) {
    drawStringRange(str, 0, str.length(), x, y, anchor);
  }

  public static final void drawStringRange(String str, int offset, int length, int x, int y, int anchor) {
    if (length <= 0) {
      return;
    }
    if (offset >= str.length()) {
      return;
    }
    textBuffer.set(str);
    drawTextRange(textBuffer, offset, length, x, y, anchor);
  }

  public static final void drawTextRange(TextBuffer text, int offset, int length, int x, int y, int anchor) {
    if (length <= 0) {
      return;
    }
    if (offset >= text.length()) {
      return;
    }
    // The width is measured before the anchor moves x, so the dirty mark covers the drawn string.
    int width = getTextWidth(text, offset, length);
    // HCENTER centres the text on x and RIGHT ends it at x. The string is then always drawn from
    // its top-left corner.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    String str = text.toString();
    currentGraphics.drawString(str.substring(offset, offset + length), x, y, Graphics.LEFT | Graphics.TOP);
    // The dirty area uses the adjusted x and the font height.
    dirtyTracker.markRect(x, y, width, getFontHeight());
  }

  public static final void drawChar(char ch, int x, int y) {
    Font f = currentGraphics.getFont();
    dirtyTracker.markRect(x, y, f.charWidth(ch), f.getHeight());
    currentGraphics.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Two black copies offset one pixel up-left and down-right go under a white one. The dirty area
   * is grown by a pixel on each side to match.
   */
  public static final void drawShadowChar(char ch, int x, int y) {
    Font f = currentGraphics.getFont();
    dirtyTracker.markRect(x - 1, y - 1, f.charWidth(ch) + 2, f.getHeight() + 2);
    currentGraphics.setColor(0);
    currentGraphics.drawChar(ch, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
    currentGraphics.drawChar(ch, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
    currentGraphics.setColor(0xffffff);
    currentGraphics.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public static final void drawShadowText(TextBuffer text, int offset, int length, int x, int y, int anchor) {
    // Black is set as r, g, b; each drawTextRange call marks its own area.
    currentGraphics.setColor(0x000000, 0x000000, 0x000000);
    drawTextRange(text, offset, length, x + 1, y + 1, anchor);
    drawTextRange(text, offset, length, x - 1, y - 1, anchor);
    currentGraphics.setColor(0xffffff);
    drawTextRange(text, offset, length, x, y, anchor);
  }

  public static final void drawShadowString(String str, int x, int y, int anchor) {
    // drawShadowText does not touch textBuffer, so the copy survives all three draws.
    textBuffer.set(str);
    drawShadowText(textBuffer, 0, str.length(), x, y, anchor);
  }

  public static final void resetClip() {
    setClipRect(0, 0, 176, 208);
  }

  public static final void setClipRect(int x, int y, int w, int h) {
    clipRect.setBounds(x, y, w, h);
    applyClip(clipRect);
  }

  public static final void clipToImagePart(int imageIndex, int destX, int destY, int left, int top, int right, int bottom) {
    // The edges are percentages of the image, clamped to 0 to 100. Example: an 80 by 40 image at
    // (10, 20) with percent rect x 25, y 50, width 50, height 50 clips to (30, 40, 40, 20).
    tempRect.setEdges(left, top, right, bottom);
    tempRect.intersectBounds(0, 0, 100, 100);
    int w = imageWidths[imageIndex];
    int h = imageHeights[imageIndex];
    setClipRect(destX + w * tempRect.x / 100, destY + h * tempRect.y / 100, w * tempRect.width / 100, h * tempRect.height / 100);
  }

  static {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Four medium proportional fonts are cached for callers to pass to setFont.
    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    boldItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
  }
}
