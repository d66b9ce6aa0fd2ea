/*
 * Keeps drawing state in statics over the MIDP lcdui API: 36 image slots with their paths and
 * sizes, a target Graphics, a clipRect kept in step with its clip, and a DirtyMap. Slot 1 is a
 * 128x160 back buffer. Draw calls paint on graphics and mark what they touched, and renderFrame
 * copies only those blocks of the buffer to graphics. The static initializer creates the arrays
 * and helper rects. setGraphics must give a target before any drawing or clipping, and the buffer
 * must exist before renderFrame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
   public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static Font boldFont;
   public static Graphics graphics;
   private static Image[] images;
   public static String[] imageNames;
   public static int[] imageWidths;
   public static int[] imageHeights;
   public static Graphics bufferGraphics;
   public static DirtyMap dirtyMap;
   public static Rect clipRect;
   public static Rect savedClip;
   private static Rect scratchRect;
   private static TextBuffer textBuffer;
   public static byte[] byteBuffer;

   /**
    * Creates the back buffer only once and records slots 0 and 1 as screen-sized, but forces a
    * full redraw on every call.
    */
   public static final void ensureBuffer() {
      if(images[1] == null) {
         images[1] = Image.createImage(128, 160);
         bufferGraphics = images[1].getGraphics();

         for(int i = 0; i <= 1; ++i) {
            imageWidths[i] = 128;
            imageHeights[i] = 160;
         }
      }

      dirtyMap.markAllDirty();
   }

   /**
    * Forgetting slot 1's path when drawing into the buffer makes the next loadImage into slot 1
    * draw again even for the same path. Copying the clip keeps clipRect in step for drawImage.
    */
   public static final void setGraphics(Graphics g) {
      graphics = g;
      if(g == bufferGraphics) {
         imageNames[1] = null;
      }

      clipRect.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }

   public static final void loadImage(int slot, String path) {
      loadImageAt(slot, path, 0, 0);
   }

   public static final void loadImageAt(int slot, String path, int x, int y) {
      dirtyMap.markAllDirty();
      if(images[1] == null) {
         images[1] = Image.createImage(128, 160);
         bufferGraphics = images[1].getGraphics();
      }

      // A slot already holding this path is skipped, though the screen is still marked for a full
      // redraw.
      if(imageNames[slot] == null || !imageNames[slot].equals(path)) {
         try {
            if(slot == 1) {
               // Slot 1 is the back buffer: the image is drawn into it instead of being kept
               Image image = Image.createImage(path);
               // Slot 1's size becomes the drawn image's size, not the buffer's; gc then lets the
               // decoded copy go.
               imageWidths[slot] = image.getWidth();
               imageHeights[slot] = image.getHeight();
               bufferGraphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
               System.gc();
            } else {
               images[slot] = Image.createImage(path);
               imageWidths[slot] = images[slot].getWidth();
               imageHeights[slot] = images[slot].getHeight();
            }
         } catch (IOException e) {
            System.err.print("Couldn\'t load ");
            System.err.println(path);
            System.err.println(e);
            // Returning before the path is recorded lets a later call with the same path try
            // again.
            return;
         }

         imageNames[slot] = path;
      }
   }

   public static final void loadTiles(int slot, String path, int[][] tiles) {
      dirtyMap.markAllDirty();
      if(imageNames[slot] == null || !imageNames[slot].equals(path)) {
         try {
            // Only slots 3 to 7 load; each also fills slot+5 (8 to 12) with the same image and
            // size. Other slots are left as they were.
            if(slot >= 3 && slot <= 7) {
               // Old references are dropped before gc so their memory can be reclaimed before the
               // new image is decoded.
               images[slot] = null;
               images[slot + 5] = null;
               System.gc();
               // The path is recorded before decoding, so after a failure the same path is skipped
               // later and the slot keeps the fallback.
               imageNames[slot] = path;
               images[slot] = Image.createImage(path);
               imageWidths[slot] = images[slot].getWidth();
               imageHeights[slot] = images[slot].getHeight();
               imageNames[slot + 5] = path;
               images[slot + 5] = images[slot];
               imageWidths[slot + 5] = imageWidths[slot];
               imageHeights[slot + 5] = imageHeights[slot];
            }
         } catch (Exception e) {
            // Any failure gives both slots the image and size held in slot 19.
            images[slot] = images[19];
            images[slot + 5] = images[19];
            imageWidths[slot] = imageWidths[slot + 5] = imageWidths[19];
            imageHeights[slot] = imageHeights[slot + 5] = imageHeights[19];
            System.err.print("Gfx(1) Error loading file: ");
            System.err.println(path);
            System.err.println(e);
         }

      }
   }

   public static final void renderFrame() {
      // Each pass clips to one dirty block and blits the whole buffer at the origin, so only that
      // block is copied; a full redraw gives one screen-sized pass, and nothing dirty gives none.
      while(dirtyMap.collectDirty(scratchRect)) {
         applyClip(scratchRect);
         graphics.drawImage(images[1], 0, 0, Graphics.LEFT | Graphics.TOP);
      }

      resetClip();
   }

   /**
    * Draws straight to graphics without marking the dirty map.
    */
   public static final void fillScreen(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 128, 160);
   }

   public static final void drawImage(int slot, int x, int y, int anchor) {
      int width = imageWidths[slot];
      int height = imageHeights[slot];
      // The anchor-adjusted top-left is taken before trimming to the clip, so the draw position is
      // unchanged while only the visible part is marked dirty.
      scratchRect.setBounds(x, y, width, height);
      scratchRect.nudge(anchor, true);
      x = scratchRect.x;
      y = scratchRect.y;
      scratchRect.intersect(clipRect);
      if(!scratchRect.isEmpty()) {
         graphics.drawImage(images[slot], x, y, Graphics.LEFT | Graphics.TOP);
         dirtyMap.markDirtyRect(scratchRect);
      }
   }

   public static final void drawTile(int slot, int frame, int columns, int rows, int x, int y, int anchor) {
      // Frames form a grid of columns by rows, numbered row by row. Example: a 64x32 image with 4
      // columns and 2 rows has 16x16 frames, and frame 5 starts at (16, 16).
      int frameWidth = imageWidths[slot] / columns;
      int frameHeight = imageHeights[slot] / rows;
      drawImageRegion(slot, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, x, y, anchor);
   }

   public static final void drawImageRegion(int slot, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      scratchRect.setBounds(x, y, width, height);
      scratchRect.nudge(anchor, true);
      // The clip is narrowed to the destination and the whole image is drawn shifted so (srcX,
      // srcY) lands on its corner, which also limits drawImage's dirty marking to the region.
      // savedClip is one shared rect, so a nested call would overwrite it.
      savedClip.set(clipRect);
      clipRect.intersect(scratchRect);
      applyClip(clipRect);
      drawImage(slot, scratchRect.x - srcX, scratchRect.y - srcY, Graphics.LEFT | Graphics.TOP);
      applyClip(savedClip);
   }

   public static final void setFont(Font font) {
      graphics.setFont(font);
   }

   public static final int getFontHeight() {
      return graphics.getFont().getHeight();
   }

   public static final int getCharWidth(char ch) {
      return graphics.getFont().charWidth(ch);
   }

   /**
    * Sums per-character widths in the current font; a count of zero or less, or a start past the
    * end, gives 0.
    */
   public static final int measureText(TextBuffer text, int start, int count) {
      if(count <= 0) {
         return 0;
      } else if(start >= text.length()) {
         return 0;
      } else {
         Font font = graphics.getFont();
         int width = 0;

         for(int i = 0; i < count; ++i) {
            width += font.charWidth(text.charAt(start + i));
         }

         return width;
      }
   }

   public static final void drawString(String text, int x, int y, int align) {
      drawTextAligned(text, 0, text.length(), x, y, align);
   }

   public static final void drawTextAligned(String text, int start, int count, int x, int y, int align) {
      if(count > 0) {
         if(start >= text.length()) {
            return;
         }

         // Copies into the shared textBuffer, which drawOutlinedString also fills.
         textBuffer.set(text);
         drawText(textBuffer, start, count, x, y, align);
      }

   }

   public static final void drawText(TextBuffer text, int start, int count, int x, int y, int align) {
      if(count > 0) {
         if(start >= text.length()) {
            return;
         }

         int width = measureText(text, start, count);
         // HCENTER centres the text on x and RIGHT right-aligns it; when both are set, centring
         // wins.
         if((align & Graphics.HCENTER) != 0) {
            x -= width / 2;
         } else if((align & Graphics.RIGHT) != 0) {
            x -= width;
         }

         String str = text.toString();
         // x is already adjusted, so drawing uses LEFT|TOP; the dirty area is the measured width
         // by the font height.
         graphics.drawString(str.substring(start, start + count), x, y, Graphics.LEFT | Graphics.TOP);
         dirtyMap.markDirty(x, y, width, getFontHeight());
      }

   }

   public static final void drawOutlinedText(TextBuffer text, int start, int count, int x, int y, int align) {
      // Black copies offset one pixel down-right and up-left go first so the white text drawn last
      // sits on top; each pass marks its own dirty area.
      graphics.setColor(0, 0, 0);
      drawText(text, start, count, x + 1, y + 1, align);
      drawText(text, start, count, x - 1, y - 1, align);
      graphics.setColor(16777215);
      drawText(text, start, count, x, y, align);
   }

   public static final void drawOutlinedString(String text, int x, int y, int align) {
      textBuffer.set(text);
      drawOutlinedText(textBuffer, 0, text.length(), x, y, align);
   }

   public static final void resetClip() {
      setClipRect(0, 0, 128, 160);
   }

   public static final void setClipRect(int x, int y, int width, int height) {
      clipRect.setBounds(x, y, width, height);
      applyClip(clipRect);
   }

   /**
    * left, top, right and bottom are percentages of the image, clamped to 0..100. Example: if the
    * clamped rect has x 25 and width 50 on an 80-pixel-wide image at x 10, the clip starts at 10 +
    * 80*25/100 = 30 and is 40 wide.
    */
   public static final void clipToImagePart(int slot, int x, int y, int left, int top, int right, int bottom) {
      scratchRect.setEdges(left, top, right, bottom);
      scratchRect.intersectBounds(0, 0, 100, 100);
      int width = imageWidths[slot];
      int height = imageHeights[slot];
      setClipRect(x + width * scratchRect.x / 100, y + height * scratchRect.y / 100, width * scratchRect.width / 100, height * scratchRect.height / 100);
   }

   public static final void clearImages() {
      // Clearing slot 1 makes ensureBuffer or loadImageAt create a new back buffer; cleared slots
      // decode again on their next load, even for the same path.
      for(int i = 1; i <= 12; ++i) {
         images[i] = null;
         imageNames[i] = null;
      }

   }

   public static final void applyClip(Rect rect) {
      // drawImage intersects with clipRect to decide what to mark dirty, so it is updated together
      // with the device clip.
      clipRect.set(rect);
      graphics.setClip(rect.x, rect.y, rect.width, rect.height);
   }

   static {
      boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
      // 36 slots; loadTiles uses slot 19 as its fallback image.
      images = new Image[36];
      imageNames = new String[36];
      imageWidths = new int[36];
      imageHeights = new int[36];
      dirtyMap = new DirtyMap();
      clipRect = new Rect();
      savedClip = new Rect();
      scratchRect = new Rect();
      textBuffer = new TextBuffer();
      byteBuffer = new byte[1200];
   }
}
