// Tracks which cells of an 8x10 grid over the 128x160 screen need redrawing
class DirtyMap {
   /**
    * 8 by 10 cells of 16 pixels cover the 128x160 screen, which is why a shift by 4 moves between
    * pixels and cells.
    */
   private int gridWidth;
   private int gridHeight;
   private boolean[][] dirtyCells;
   /**
    * dirty says cells may be marked; fullRedraw makes the next collectDirty return the whole
    * screen whatever the cells hold.
    */
   public boolean dirty;
   public boolean fullRedraw;
   private Rect dirtyRect = new Rect();

   DirtyMap() {
      this.gridWidth = 8;
      this.gridHeight = 10;
      this.dirtyCells = new boolean[this.gridWidth][this.gridHeight];
      this.markAllDirty();
   }

   /**
    * Sets only the flags; the cells are cleared when collectDirty hands out the full redraw.
    */
   public final void markAllDirty() {
      this.fullRedraw = true;
      this.dirty = true;
   }

   public final void clearDirty() {
      this.fullRedraw = false;
      this.dirty = false;

      for(int row = 0; row < this.gridHeight; ++row) {
         for(int col = 0; col < this.gridWidth; ++col) {
            this.dirtyCells[col][row] = false;
         }
      }

   }

   public final void markDirty(int x, int y, int width, int height) {
      this.dirtyRect.setBounds(x, y, width, height);
      this.markDirtyRect(this.dirtyRect);
   }

   public final void markDirtyRect(Rect rect) {
      this.dirtyRect.set(rect);
      // Clipping first keeps the cell indices in range; a rect wholly off screen marks nothing.
      this.dirtyRect.intersectSize(0, 0, 128, 160);
      if(!this.dirtyRect.isEmpty()) {
         // Convert screen coordinates to grid cells
         this.dirtyRect.shift(4);
         int left = this.dirtyRect.x;
         int top = this.dirtyRect.y;
         int right = this.dirtyRect.getRight();
         int bottom = this.dirtyRect.getBottom();

         // Right and bottom are inclusive here.
         for(int row = top; row <= bottom; ++row) {
            for(int col = left; col <= right; ++col) {
               this.dirtyCells[col][row] = true;
            }
         }

         this.dirty = true;
      }
   }

   // Takes the next block of dirty cells, clears it and stores its screen area in the given rect
   public final boolean collectDirty(Rect rect) {
      if(this.fullRedraw) {
         this.clearDirty();
         rect.setBounds(0, 0, 128, 160);
         return true;
      } else if(!this.dirty) {
         rect.setBounds(0, 0, 128, 160);
         return false;
      } else {
         int col = 0;
         int row = 0;

         // Finds the first dirty cell, scanning rows top to bottom and columns left to right; the
         // inner loop advances row itself when a row has none.
         while(row < this.gridHeight) {
            col = 0;

            while(true) {
               if(col >= this.gridWidth) {
                  ++row;
                  break;
               }

               if(this.dirtyCells[col][row]) {
                  break;
               }

               ++col;
            }

            if(col < this.gridWidth) {
               break;
            }
         }

         // No cell is marked, so dirty is dropped and later calls return false at once.
         if(row == this.gridHeight) {
            this.dirty = false;
            rect.setBounds(0, 0, 128, 160);
            return false;
         } else {
            int endCol;
            // endCol is exclusive; the block grows right while cells on the first row stay dirty.
            for(endCol = col + 1; endCol < this.gridWidth && this.dirtyCells[endCol][row]; ++endCol) {
               ;
            }

            int endRow = row + 1;

            // Adds rows while all cells from col to endCol-1 are dirty. Example: with
            // (2,3),(3,3),(2,4),(3,4),(2,5) dirty, the block is columns 2-3 and rows 3-4, and
            // (2,5) waits for the next call.
            growRows:
            while(endRow < this.gridHeight) {
               int cell = col;

               while(true) {
                  if(cell >= endCol) {
                     ++endRow;
                     continue growRows;
                  }

                  if(!this.dirtyCells[cell][endRow]) {
                     break;
                  }

                  ++cell;
               }

               break;
            }

            for(int y = row; y < endRow; ++y) {
               for(int x = col; x < endCol; ++x) {
                  this.dirtyCells[x][y] = false;
               }
            }

            // Converts the cell block back to pixels, clipped to the screen.
            rect.setBounds(col, row, endCol - col, endRow - row);
            rect.shift(-4);
            rect.intersectSize(0, 0, 128, 160);
            return true;
         }
      }
   }
}
