/**
 * Records which parts of a 176 by 208 screen need redrawing as a grid of cell flags, plus two
 * summary flags. markRect and markClip set every cell a screen-clipped rectangle touches, and
 * isRectDirty and isClipDirty test those cells. takeDirtyRect hands out one dirty block at a time
 * and clears it, until none remain. fullDirty stands for the whole screen and overrides the grid.
 * All rectangle work goes through the one shared scratchRect.
 */
class DirtyTracker {

  private int cols = 11;
  private int rows = 13;
  /**
   * Indexed [column][row] in cell units, not pixels.
   */
  private boolean[][] cells;
  /**
   * Set by any mark. Cleared only by clearAll or when takeDirtyRect finds no set cell.
   */
  public boolean dirty;
  public boolean fullDirty;
  private Rect scratchRect = new Rect();

  {
    cells = new boolean[cols][rows];
    // A new tracker starts fully dirty, so the first flush copies the whole screen.
    markAllDirty();
  }

  public final void markAllDirty() {
    fullDirty = true;
    dirty = true;
  }

  public final void clearAll() {
    fullDirty = false;
    dirty = false;
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        cells[x][y] = false;
      }
    }
  }

  public final void markRect(int x, int y, int w, int h) {
    scratchRect.setBounds(x, y, w, h);
    markClip(scratchRect);
  }

  public final void markClip(Rect rect) {
    scratchRect.set(rect);
    // The rectangle is clipped to the screen, then shift(4) turns its pixel bounds into cell
    // indices. getRight and getBottom are the last cell covered, so the loops run inclusive.
    scratchRect.intersectSize(0, 0, 176, 208);
    if (scratchRect.isEmpty()) {
      return;
    }
    scratchRect.shift(4);
    int x1 = scratchRect.x;
    int y1 = scratchRect.y;
    int x2 = scratchRect.getRight();
    int y2 = scratchRect.getBottom();
    for (int y = y1; y <= y2; y++) {
      for (int x = x1; x <= x2; x++) {
        cells[x][y] = true;
      }
    }
    dirty = true;
  }

  public final boolean isRectDirty(int x, int y, int w, int h) {
    scratchRect.setBounds(x, y, w, h);
    return isClipDirty(scratchRect);
  }

  public final boolean isClipDirty(Rect rect) {
    // fullDirty reports true for any rectangle, even one off screen.
    if (fullDirty) {
      return true;
    }
    if (!dirty) {
      return false;
    }
    // The cell lookup matches markClip exactly, so a query sees the same cells a mark of that
    // rectangle would set.
    scratchRect.set(rect);
    scratchRect.intersectSize(0, 0, 176, 208);
    if (scratchRect.isEmpty()) {
      return false;
    }
    scratchRect.shift(4);
    int x1 = scratchRect.x;
    int y1 = scratchRect.y;
    int x2 = scratchRect.getRight();
    int y2 = scratchRect.getBottom();
    for (int y = y1; y <= y2; y++) {
      for (int x = x1; x <= x2; x++) {
        if (cells[x][y]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Takes the next dirty block of cells, clears it and stores its screen area in rect.
   */
  public final boolean takeDirtyRect(Rect rect) {
    if (fullDirty) {
      clearAll();
      rect.setBounds(0, 0, 176, 208);
      return true;
    } else if (dirty) {
      // Scans row by row for the first set cell; break outer leaves x1 and y1 on it.
      int x1 = 0;
      int y1 = 0;
      outer:
      for (y1 = 0; y1 < rows; y1++) {
        for (x1 = 0; x1 < cols; x1++) {
          if (cells[x1][y1]) {
            break outer;
          }
        }
      }
      // No set cell remains, so dirty is dropped and the caller's loop ends.
      if (y1 == rows) {
        dirty = false;
        rect.setBounds(0, 0, 176, 208);
        return false;
      }
      // The block grows right while the row stays dirty, then down while every cell in x1 to x2 -
      // 1 is dirty. Example: cells (2,1), (3,1), (2,2) and (3,2) set gives x1 2, x2 4, y1 1, y2 3,
      // a 2 by 2 block.
      int x2 = x1 + 1;
      while (x2<cols&&
      cells[x2][y1]) {
        x2++;
      }
      int y2 = y1 + 1;
      outer:
      while (y2 < rows) {
        for (int x = x1; x < x2; x++) {
          if (!cells[x][y2]) break outer;

        }
        y2++;
      }
      // Clearing the block makes the next call move on to other cells.
      for (int y = y1; y < y2; y++) {
        for (int x = x1; x < x2; x++) {
          cells[x][y] = false;
        }
      }
      rect.setBounds(x1, y1, x2 - x1, y2 - y1);
      // Maps cells back to pixels and clips the result to the screen.
      rect.shift( -4);
      rect.intersectSize(0, 0, 176, 208);
      return true;
    } else {
      rect.setBounds(0, 0, 176, 208);
      return false;
    }
  }

}
