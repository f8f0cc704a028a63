import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import cylalio.mobile.AppStorage;
import cylalio.mobile.Rng;
import cylalio.mobile.nec.n840.LoopCanvas;

/**
 * Runs the menus and the 8 by 8 match board. During play (screen 5) checksum holds the play state:
 * 0 input and cascades, 1 level cleared, 2 level banner, 94 level description, 95 swap animation,
 * 96 time up, 97 description closing, 98 cells blinking out, 99 pieces dropping in.
 */
public final class GameCanvas2 extends Game {

   /**
    * Cheat code 1476; makes the level goal met at once.
    */
   boolean key1476Found = false;
   SpriteRenderer spriteEngine;
   /**
    * Index into this table is the number passed to Game.display.play.
    */
   public static final String[] soundPaths = {"/snd/banana1", "/snd/fall", "/snd/pass", "/snd/banana2", "/snd/end", "/snd/del"};
   Font font;
   AppStorage store;
   Image titleImage;
   /**
    * True during state 99 so cursor keys are ignored.
    */
   boolean unlockAll = false;
   int[] menuBounds;
   int[] listBounds;
   Vector menuItems;
   int[] listLayout;
   String[] menuLabels;
   /**
    * 0 loading, 1 main menu, 2 and 3 text lists, 5 play, 6 ranking, 8 press Select to start, 9
    * slide transition, 13 paused, 14 level menu, 15 HUD, 16 about, 17 transition step.
    */
   int screen = 0;
   int selectedIndex;
   int itemCount;
   int visibleRows;
   int scrollOffset;
   int loadProgress;
   int[] aboutLayout;
   int blinkCounter;
   /**
    * Leading characters already dropped from the banner by drawScrollTextWide; reset to 0 before
    * each new banner.
    */
   int charIndex = 0;

   public GameCanvas2(MIDlet midlet) {
      super(midlet);
      blinkCounter = 1;
   }

   // Checks the clear goal of the current level and switches to the level-clear state when it is met.
   private void destroyApp() {
      // kinds counts piece types that reached need; from level 2 on, types 12, 13 and 14 are left
      // out of it and must instead pass their own limits.
      int kinds = 0;
      // Cheat code 1476 meets every goal at once.
      if(this.key1476Found) {
         checksum = 98;
      }

      // Game.noSelection is the current level index, 0 to 9.
      switch(Game.noSelection) {
      case 0:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            // paused is set by cheat code 1478 and lowers every limit to 5.
            if(paused) {
               need = 5;
            } else {
               need = 30;
            }

            // ++kinds only runs when the type reached need, so two qualifying types are needed; 30
            // of one type and 12 of another is not enough.
            if(board.tileCounts[type] >= need && ++kinds >= 2) {
               checksum = 98;
            }
         }
         return;
      case 1:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            if(paused) {
               need = 5;
            } else {
               need = 30;
            }

            if(board.tileCounts[type] >= need && ++kinds >= 4) {
               checksum = 98;
            }
         }
         return;
      case 2:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            int need12;
            if(paused) {
               need = 5;
               need12 = 5;
            } else {
               need = 30;
               need12 = 10;
            }

            // The special types use a strict limit: with need12 at 10 the goal needs 11 of type
            // 12.
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               // The goal is only tested while visiting a type that reached need, after kinds has
               // been updated for it.
               if(kinds >= 6 && board.tileCounts[12] > need12) {
                  checksum = 98;
               }
            }
         }
         return;
      case 3: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 30;
            need12 = 15;
            need13 = 10;
            need14 = 10;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 10 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 4: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 30;
            need12 = 30;
            need13 = 20;
            need14 = 20;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 12 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 5: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 60;
            need12 = 40;
            need13 = 30;
            need14 = 30;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 2 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 6: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 60;
            need12 = 50;
            need13 = 40;
            need14 = 40;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 4 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 7: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 60;
            need12 = 60;
            need13 = 60;
            need14 = 60;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 6 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 8: {
         int need;
         int need12;
         int need13;
         int need14;
         if(paused) {
            need = 5;
            need12 = 5;
            need13 = 5;
            need14 = 5;
         } else {
            need = 60;
            need12 = 80;
            need13 = 80;
            need14 = 80;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 12 && board.tileCounts[12] > need12 && board.tileCounts[13] > need13 && board.tileCounts[14] > need14) {
                  checksum = 98;
               }
            }
         }
         return;
      }
      case 9: {
         int need;
         if(paused) {
            need = 5;
         } else {
            need = 99;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            // The last level counts all types, 12 to 14 included, each at 99.
            if(board.tileCounts[type] >= need && ++kinds >= 15) {
               checksum = 98;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   private void drawCheckerboard(Graphics graphics) {
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 260);
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(220, 220, 200);

      for(int col = 0; col < 14; ++col) {
         for(int row = 0; row < 15; ++row) {
            if(row % 2 == 0 && col % 2 == 0 || row % 2 == 1 && col % 2 == 1) {
               graphics.fillRect(20 * col - 0, 20 * row - 0, 20, 20);
            }
         }
      }
   }

   // Collects pressed digits for the cheat codes.
   public final void recordDigit(int keyCode) {
      int digit = 0;
      String code1476 = "1476";
      String code1478 = "1478";
      String code1479 = "1479";
      // Only 1, 4, 6, 7, 8 and 9 are kept as their digit; any other key leaves digit 0 and appends
      // the character with code zero, which is in no code.
      switch(keyCode) {
      case 49:
         digit = 49;
         break;
      case 52:
         digit = 52;
         break;
      case 54:
         digit = 54;
         break;
      case 55:
         digit = 55;
         break;
      case 56:
         digit = 56;
         break;
      case 57:
         digit = 57;
         break;
      default:
         break;
      }

      // Appending stops once all three codes have been typed.
      if(text.indexOf("1478") == -1 || text.indexOf("1479") == -1 || text.indexOf("1476") == -1) {
         text = text + (char)digit;
         if(code1478.indexOf(text) == 1 && code1479.indexOf(text) == 1 && code1476.indexOf(text) == 1) {
            text = "";
         }
      }
   }

   /**
    * counts[5] is a scratch slot: the new score goes sixth, all six are sorted high to low and the
    * first five are kept, so a score below all ranks is dropped. Example: 900 700 500 300 100 with
    * 400 give 900 700 500 400 300.
    */
   public final void saveScore(int newScore) {
      counts[5] = newScore;
      Rng.sort(counts);

      for(int rank = 0; rank < 5; ++rank) {
         this.store.setInt("bbrank" + rank, counts[rank]);
      }

      try {
         this.store.commit(true);
         // Nulling the layout makes drawRanking rebuild the labels from counts.
         this.listLayout = null;
      } catch (Exception e) {
      }
   }

   public final String formatToggle(String label, boolean on) {
      return label + " " + (on ? this.spriteEngine.texts[0][6] : this.spriteEngine.texts[0][7]);
   }

   /**
    * Only the first call reads the ranks from the store; later calls use counts, which saveScore
    * keeps current.
    */
   public final void buildRankingMenu() {
      this.menuLabels = new String[5];

      for(int rank = 0; rank < 5; ++rank) {
         if(!confirmed) {
            counts[rank] = this.store.getInt("bbrank" + rank, 0);
            if(counts[rank] > 0) {
               this.menuLabels[rank] = this.spriteEngine.texts[21][rank] + " " + counts[rank];
            } else {
               this.menuLabels[rank] = this.spriteEngine.texts[21][rank];
            }
         } else if(counts[rank] > 0) {
            this.menuLabels[rank] = this.spriteEngine.texts[21][rank] + " " + counts[rank];
         } else {
            this.menuLabels[rank] = this.spriteEngine.texts[21][rank];
         }
      }

      this.listLayout = this.computeTextLayout(this.font, this.menuLabels, 240, 260);
      confirmed = true;
   }

   // Layout slots: 0 selection, 1 min scroll, 2 max scroll, 3 text width, 4 text height, 5 line height,
   // 6 x, 7 y, 8 line count, 9 page count, 10 lines per page, 11 scroll position.
   public final int[] computeTextLayout(Font font, String[] lines, int width, int height) {
      int maxWidth = 0;

      for(int i = 0; i < lines.length; ++i) {
         int lineWidth;
         if((lineWidth = font.stringWidth(lines[i])) > maxWidth) {
            maxWidth = lineWidth;
         }
      }

      int lineCount = lines.length;
      // Example: font height 20 and height 260 give 13 rows and text height 260; 20 lines give max
      // scroll 7 and (20 - 1) / 13 + 1 = 2 pages.
      int rows = height / font.getHeight();
      int textHeight = rows * font.getHeight();
      int[] layout;
      (layout = new int[12])[0] = 0;
      layout[11] = 0;
      layout[1] = 0;
      // With fewer lines than rows this is negative, so scrollDown never moves.
      layout[2] = lineCount - rows;
      layout[8] = lineCount;
      layout[3] = maxWidth;
      layout[4] = textHeight;
      layout[6] = (width - maxWidth) / 2;
      layout[7] = (height - textHeight) / 2;
      // height must be at least one font height, or rows is 0 and this divides by zero.
      layout[9] = (lineCount - 1) / rows + 1;
      layout[10] = rows;
      layout[5] = font.getHeight();
      return layout;
   }

   /**
    * Draws at most layout[10] lines from scroll position layout[11]; the highlight compares the
    * absolute line index with the selection in layout[0]. Anchor 20 is TOP | LEFT.
    */
   public final void drawMenuList(Graphics graphics, String[] lines, int[] layout, boolean highlight) {
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      int y = layout[7];

      for(int line = 0; line < layout[10] && line + layout[11] < lines.length; ++line) {
         if(highlight && line + layout[11] == layout[0]) {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(0, y, 240, this.font.getHeight());
            graphics.setColor(0, 0, 0);
         }

         graphics.drawString(lines[line + layout[11]], layout[6], y, 20);
         y += layout[5];
      }
   }

   public final void drawScoreBoard(Graphics graphics, String[] lines, int[] layout, boolean highlight) {
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      // this.layout is the screen LevelData; the int[] parameter of the same name only supplies line
      // height and scroll.
      int y = this.layout.palette[2];

      for(int line = 0; line < layout[10] && line + layout[11] < lines.length; ++line) {
         graphics.drawString(lines[line + layout[11]], this.layout.palette[1], y, 20);
         y += layout[5];
      }

      graphics.drawString(this.spriteEngine.texts[17][Game.noSelection], dim, this.layout.palette[2] - (this.font.getHeight() + lives), 20);
   }

   /**
    * Scrolls by the lineCount field, moved by moveCursor, and shows pageSize lines; layout[11] is
    * not used here.
    */
   public final void drawScrollList(Graphics graphics, String[] lines, int[] layout, boolean highlight) {
      graphics.setClip(this.layout.timing[1], this.layout.timing[2], this.layout.timing[3], this.layout.timing[4]);
      graphics.setColor(255, 255, 255);
      int y = this.layout.timing[2];

      for(int line = this.lineCount; line < this.lineCount + pageSize && line < lines.length; ++line) {
         graphics.drawString(lines[line], this.layout.timing[1], y, 20);
         y += layout[5];
      }
   }

   public final void drawSelectableList(Graphics graphics, String[] lines, int[] layout, boolean highlight) {
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      int y = layout[7];

      for(int line = 0; line < layout[10] && line + layout[11] < lines.length; ++line) {
         if(highlight && line + layout[11] == layout[0]) {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(0, y, 240, this.font.getHeight());
            graphics.setColor(0, 0, 0);
         }

         graphics.drawString(lines[line + layout[11]], 0, y, 20);
         y += layout[5];
      }
   }

   public final void scrollDown(int[] layout) {
      if(layout[11] < layout[2]) {
         ++layout[11];
      }
   }

   public final void scrollUp(int[] layout) {
      if(layout[11] > layout[1]) {
         --layout[11];
      }
   }

   /**
    * Breaks each text greedily by character width; every source string starts a new line and an
    * empty one yields no line. Example: 12 px characters and maxWidth 240 split 45 characters into
    * 20, 20 and 5.
    */
   public final String[] wrapText(Font font, String[] texts, int maxWidth) {
      Vector lines = new Vector();

      for(int i = 0; i < texts.length; ++i) {
         String source = texts[i];
         int pos = 0;

         while(pos < source.length()) {
            int lineWidth = 0;
            String line = "";

            for(; pos < source.length(); ++pos) {
               char ch = source.charAt(pos);
               int charWidth;
               // Every character must be at most maxWidth wide, since a line only ends after at
               // least one character fits.
               if((charWidth = font.charWidth(ch)) + lineWidth > maxWidth) {
                  break;
               }

               lineWidth += charWidth;
               line = line + ch;
            }

            lines.addElement(new String(line));
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = new String((String)lines.elementAt(i));
      }

      return result;
   }

   // Moves the fruit of a column to where it landed and resets the column's fall state.
   private void settleColumn(int col) {
      // 99 marks a row that receives no moved piece and keeps its type.
      byte[] types = new byte[8];
      for(int row = 0; row < types.length; ++row) {
         types[row] = 99;
      }

      for(int row = 0; row < 8; ++row) {
         if(cells[row][col].dropCount != 0) {
            // targetY 999 marks a piece already on the board, which drops dropCount rows; other
            // pieces enter from above and land at columnCounts minus dropCount, so with 3 drops the
            // ones with dropCount 3, 2 and 1 land in rows 0, 1 and 2.
            if(cells[row][col].targetY == 999) {
               types[row + cells[row][col].dropCount] = cells[row][col].kind;
            } else {
               types[board.columnCounts[col] - cells[row][col].dropCount] = cells[row][col].kind;
            }
         }
      }

      for(int row = 0; row < 8; ++row) {
         if(types[row] != 99) {
            cells[row][col].kind = types[row];
         }

         cells[row][col].targetY = 999;
         cells[row][col].dropCount = 0;
         cells[row][col].fallOffset = 0;
         cells[row][col].settled = false;
         board.columnCounts[col] = 0;
      }

      // updateState ends the turn only once no column carries this flag.
      board.markedColumns[col] = true;
   }

   public final void repaintRequest() {
      flushGraphics();
   }

   public final void repaintLater() {
      flushGraphics();
   }

   /**
    * Restarts track 0 whenever it has stopped, so the menu music keeps playing.
    */
   public final void startMusic() {
      if(!Game.display.isPlaying()) {
         Game.display.play(0);
      }

      flushGraphics();
   }

   /**
    * Flips showHelp every frame while hudRow is 0 or 1; drawHud hides that row's value while it is
    * set, so the value blinks.
    */
   public final void toggleBlink() {
      if(hudRow < 2) {
         if(!showHelp) {
            showHelp = true;
            return;
         }

         showHelp = false;
      }
   }

   public final void updateState() {
      switch(checksum) {
      case 0:
         // lastKey 0 with no stats panel and no description open is idle input; only then does the
         // cursor blink and the timer run.
         if(lastKey == 0 && !paintPending && icon == 0) {
            // drawGameBoard skips the piece under the cursor while flipped is set, so flipping it
            // every idle frame makes the cursor blink.
            if(!flipped) {
               flipped = true;
            } else {
               flipped = false;
            }

            // The timer loses tmp once per elapsed second, and not while paused or gameOver is
            // set. Example: timeLimit 100 and tmp 3 go 100, 97, ..., 1, -2, so time runs out on
            // the 34th second.
            if(!gameOver && !paused && System.currentTimeMillis() - startTime >= 1000L) {
               timer -= tmp;
               if(timer < 0) {
                  checksum = 96;
                  Game.display.play(4);
               }

               startTime = System.currentTimeMillis();
               // A frame that takes a timer tick does nothing else.
               return;
            }
         }

         // netReady is set when a swap animation ends; the frame after that only clears the flag.
         if(!netReady) {
            // lastKey 2 means a direction was chosen: the cursor row, column and direction are
            // copied for drawSlide before the swap is tried.
            if(lastKey == 2) {
               misses = hits;
               blinkTick = pieceCount;
               attempts = elapsed;
               board.comboMultiplier = 1;
               board.swapTiles(pieceCount, hits, elapsed);
               lastKey = 99;
               // A swap that makes no match is dropped and input reopens; one that matches starts
               // the slide in state 95 and the cascade in phase 1.
               if(!board.matched) {
                  this.spriteEngine.layerState[2][0] = 0;
                  this.spriteEngine.layerState[0][0] = 0;
                  lastKey = 0;
               } else {
                  // mode 2 means a kind-13 bonus rate is active; the next matching swap moves it
                  // to 3, so the normal rate returns when that cascade ends.
                  if(mode == 2) {
                     mode = 3;
                  }

                  netReady = false;
                  checksum = 95;
                  phase = 1;
               }
            } else if(phase == 2 && !musicPlaying) {
               int lastPopup;
               if(board.scoreCount > 0) {
                  // With no popups index 0 is read, so board.effects needs at least one slot.
                  lastPopup = board.scoreCount - 1;
               } else {
                  lastPopup = board.scoreCount;
               }

               if(board.effects[lastPopup].ttl == 0 || board.scoreCount == 0) {
                  board.resolveMarked();
                  soundEnabled = false;
                  phase = 1;
               }
            } else {
               if(phase == 1 && !board.matched && !musicPlaying) {
                  int col;
                  // Finds the first column still flagged as settled; the turn ends only if there
                  // is none.
                  for(col = 0; col < board.markedColumns.length && !board.markedColumns[col]; ++col) {
                  }

                  if(col >= board.markedColumns.length) {
                     startTime = System.currentTimeMillis();
                     // Every finished move refills the timer, so timeLimit is a limit per move.
                     timer = timeLimit;
                     this.spriteEngine.layerState[2][0] = 0;
                     this.spriteEngine.layerState[0][0] = 0;
                     lastKey = 0;
                     flipped = false;
                     phase = 0;
                     confirmDialog = false;
                     if(mode == 1) {
                        mode = 2;
                     } else if(mode == 3) {
                        mode = 0;
                        resetTimer(0);
                     }

                     // The level goal is checked only after a cascade has fully ended.
                     this.destroyApp();
                  }

                  return;
               }

               if(phase == 1 && board.matched) {
                  board.resolveMarked();
               }
            }

            return;
         }

         netReady = false;
         return;
      case 1:
         // Waits until the sound stops or a key sets directionFlag, then counts step more
         // frames.
         if(Game.display.isPlaying() && !directionFlag) {
            break;
         }

         if(direction >= step) {
            directionFlag = false;
            // After level indexes 2, 3, 7 and 9 a banner runs through transition 3 before the next
            // level starts.
            if(Game.noSelection != 2 && Game.noSelection != 3 && Game.noSelection != 7 && Game.noSelection != 9) {
               this.startLevel();
            } else {
               fill = 3;
               this.screen = 17;
            }

            direction = 0;
         } else {
            ++direction;
         }

         return;
      case 2:
         if(!Game.display.isPlaying()) {
            Game.display.play(3);
         }

         // Transition 3 resets title to the literal ""; this compares references, so only that
         // literal starts a new banner.
         if(title == "") {
            if(Game.noSelection == 2) {
               title = this.spriteEngine.texts[3][0];
            } else if(Game.noSelection == 3) {
               title = this.spriteEngine.texts[4][0];
            } else if(Game.noSelection == 7) {
               title = this.spriteEngine.texts[5][0];
            } else if(Game.noSelection == 9) {
               title = this.spriteEngine.texts[6][0];
            }

            this.initScrollText();
            return;
         }

         if("840".indexOf("S670") == -1) {
            // The banner ends once its x has passed the negative text width set by initScrollText,
            // or Select set dragging.
            if(selRow < selected || dragging) {
               charIndex = 0;
               fill = 4;
               this.screen = 17;
            }
         } else if(charIndex >= title.length() || dragging) {
            charIndex = 0;
            fill = 4;
            this.screen = 17;
         }

         return;
      case 94:
         return;
      case 96:
         if(Game.display.isPlaying() && !directionFlag) {
            break;
         }

         if(direction >= step) {
            directionFlag = false;
            fill = 6;
            this.screen = 17;
         } else {
            ++direction;
         }

         return;
      case 98: {
         // Picks a random visible cell to blink out.
         boolean searching = true;
         // Loops until it hits an alive cell, so at least one must remain while this state runs.
         while(searching) {
            penalty = Rng.nextInt(cells.length);
            bonus = Rng.nextInt(cells[0].length);
            if(cells[penalty][bonus].present) {
               searching = false;
            }
         }

         return;
      }
      case 99:
         // Blocks cursor keys while pieces drop in; drawGameBoard clears it every frame in states
         // 0, 1, 2 and 96.
         this.unlockAll = true;
         break;
      default:
         break;
      }
   }

   /**
    * Runs each frame on screen 8; once Select sets won, a new game starts at level index 0, from
    * -1 plus the increment in startLevel.
    */
   public final void resetToMenu() {
      if(!Game.display.isPlaying()) {
         Game.display.play(0);
      }

      if(won) {
         Game.noSelection = -1;
         this.cleanupMemory();
         this.screen = 5;
         score = 0;
         Game.display.stop();
         this.startLevel();
      }
   }

   /**
    * Runs on screen 17 after the frame was flushed, so the ending image shows before images are
    * released and the target in fill is built.
    */
   private void handleTransition() {
      this.cleanupMemory();
      switch(fill) {
      case 0:
         // Back to the menu from play; the key handler already set frameCounter and debugMode so
         // the menu offers to continue.
         setSpeed(Game.defaultSpeed);
         Game.display.play(0);
         this.buildMainMenu();
         return;
      case 1:
         // New game: totals cleared and the level index set to -1, which startLevel raises to 0.
         for(int i = 0; i < totals.length; ++i) {
            totals[i] = 0;
         }

         Game.noSelection = -1;
         if("840".indexOf("S670") == -1) {
            // maxFrameTime is the longest frame seen on the main menu; over 30 gives speed 100,
            // over 20 gives 50.
            if(maxFrameTime > 30L) {
               setSpeed(100);
            } else if(maxFrameTime > 20L) {
               setSpeed(50);
            }
         }

         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         this.screen = 5;
         score = 0;
         Game.display.stop();
         checksum = 94;
         this.startLevel();
         return;
      case 2:
         // Continue: startTime is reset so time spent in the menu is not charged to the timer.
         startTime = System.currentTimeMillis();
         Game.display.stop();
         if("840".indexOf("S670") == -1) {
            if(maxFrameTime > 30L) {
               setSpeed(100);
            } else if(maxFrameTime > 20L) {
               setSpeed(50);
            }
         }

         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         this.screen = Game.frameCounter;
         return;
      case 3:
         // Starts the banner in state 2; title must become the literal "" that updateState tests
         // for.
         Game.display.play(3);
         checksum = 2;
         title = "";
         this.screen = 5;
         return;
      case 4:
         // The banner after the last level ends the game.
         if(Game.noSelection == 9) {
            Game.debugMode = false;
            this.saveScore(score);
            this.buildMainMenu();
            return;
         }

         this.startLevel();
         this.screen = 5;
         return;
      case 6:
         direction = 0;
         Game.debugMode = false;
         this.saveScore(score);
         setSpeed(Game.defaultSpeed);
         Game.display.play(0);
         this.buildMainMenu();
         return;
      case 7:
         this.screen = 5;
         break;
      default:
         break;
      }
   }

   /**
    * Screen 9 slides parts 1 to 5 away one at a time: difficulty is the moving part, tickCount and
    * pauseCount its x and y. A part ends once it leaves 0..240 by 0..260, the next then starts
    * from the slide origin, and after part 5 the main menu opens.
    */
   public final void updateSlide() {
      switch(difficulty) {
      case 1:
         tickCount -= slideSpeeds[0];
         pauseCount -= slideSpeeds[0];
         if(tickCount >= 0 && pauseCount >= 0) {
            break;
         }

         tickCount = layout.mapWidth;
         pauseCount = layout.mapHeight;
         ++difficulty;
         return;
      case 2:
         tickCount += slideSpeeds[1];
         pauseCount += slideSpeeds[1];
         if(tickCount <= 240 && pauseCount <= 260) {
            break;
         }

         tickCount = layout.mapWidth;
         pauseCount = layout.mapHeight;
         ++difficulty;
         return;
      case 3:
         tickCount += slideSpeeds[2];
         pauseCount -= slideSpeeds[2];
         if(tickCount <= 240 && pauseCount >= 0) {
            break;
         }

         tickCount = layout.mapWidth;
         pauseCount = layout.mapHeight;
         ++difficulty;
         return;
      case 4:
         // Part 4 moves twice as fast horizontally.
         tickCount -= slideSpeeds[3] * 2;
         pauseCount += slideSpeeds[3];
         if(tickCount >= 0 && pauseCount <= 260) {
            break;
         }

         tickCount = layout.mapWidth;
         pauseCount = layout.mapHeight;
         ++difficulty;
         return;
      case 5:
         tickCount -= slideSpeeds[4];
         pauseCount += slideSpeeds[4];
         if(tickCount >= 0 && pauseCount <= 260) {
            break;
         }

         tickCount = layout.mapWidth;
         pauseCount = layout.mapHeight;
         ++difficulty;
         this.buildMainMenu();
         break;
      default:
         break;
      }
   }

   /**
    * Banner x starts at 240 and scrolls left until it passes selected, the negative text width; y
    * is a third into the banner when the rest still fits one font height, else 3 px below its top.
    * Example: height 30 and font 16 give 20 > 16, so y is top + 10.
    */
   private void initScrollText() {
      selected = 0;
      char[] chars = this.title.toCharArray();
      selected = 0 - this.font.charsWidth(chars, 0, chars.length);
      selRow = 240;
      int textSpace;
      if((textSpace = layout.flags[4] - layout.flags[4] / 3) > this.font.getHeight()) {
         selCol = layout.flags[2] + layout.flags[4] / 3;
         return;
      }

      selCol = layout.flags[2] + 3;
   }

   private void cleanupMemory() {
      if("840".indexOf("SERIES60") == -1) {
         this.spriteEngine.freeResources();
         System.gc();
      }
   }

   /**
    * Per-frame update of the current screen; screen 1 also records the longest frame, later used
    * to pick the game speed.
    */
   public final void update() {
      try {
         if(this.screen == 1) {
            this.startMusic();
            if(frameTime > maxFrameTime) {
               maxFrameTime = frameTime;
            }
         } else if(this.screen == 5) {
            this.updateState();
            flushGraphics();
         } else if(this.screen == 2) {
            this.repaintLater();
         } else if(this.screen == 3) {
            this.repaintRequest();
         } else if(this.screen == 6) {
            flushGraphics();
         } else if(this.screen == 8) {
            this.resetToMenu();
            flushGraphics();
         } else if(this.screen == 13) {
            flushGraphics();
         } else if(this.screen == 9) {
            this.updateSlide();
            flushGraphics();
         } else if(this.screen == 15) {
            this.toggleBlink();
            flushGraphics();
         } else if(this.screen == 16) {
            flushGraphics();
         } else if(this.screen == 17) {
            flushGraphics();
            this.handleTransition();
         } else {
            flushGraphics();
         }
      } catch (Exception e) {
         // Any failure returns the turn to idle input with a full timer.
         startTime = System.currentTimeMillis();
         timer = timeLimit;
         lastKey = 0;
         flipped = false;
         phase = 0;
         confirmDialog = false;
      }
   }

   /**
    * Only interrupts play: the screen is kept in frameCounter for handleHelpKey, and hasMoved
    * makes drawIntro clear the screen first.
    */
   public final void onResume() {
      if(this.screen == 5) {
         this.setPauseLabel((String)null);
         this.setMenuLabel(new String("繼續"));
         Game.frameCounter = this.screen;
         this.screen = 13;
         hasMoved = true;
         Game.display.stop();
      }
   }

   public final void openHelp() {
      this.screen = 3;
      this.listBounds[0] = 0;
   }

   /**
    * Loads in ten steps with a progress bar. The store is opened before the sound switch is read,
    * and texts exist from step 40 before they are wrapped at 80 and laid out at 90.
    */
   public final void onCreate() {
      this.screen = 0;
      this.titleImage = Rng.loadImage("/png/title.png");
      long splashEnd = System.currentTimeMillis() + 3000L;

      for(int progress = 0; progress <= 100; progress += 10) {
         this.setLoadProgress(progress);
         if(progress == 10) {
            Game.display.loadSounds(soundPaths);
         } else if(progress == 20) {
            this.store = this.getSession();
            Game.display.configure(Game.maxSpeed);
            Game.display.setEnabled(this.store.getBoolean("snd", true));
            LoopCanvas.flushEnabled = this.store.getBoolean("vab", true);
         } else if(progress == 40) {
            this.spriteEngine = new SpriteRenderer(this);
            this.spriteEngine.loadAnimation("/png/240x260.jAni");
            layout = new LevelData(this.spriteEngine, victory);
            layout.load();
         } else if(progress == 80) {
            // this.font is only assigned in render, so a frame must have been painted before this
            // step.
            this.spriteEngine.texts[20] = this.wrapText(this.font, this.spriteEngine.texts[20], 240);
            this.spriteEngine.texts[1] = this.wrapText(this.font, this.spriteEngine.texts[1], 240);
            this.spriteEngine.texts[2] = this.wrapText(this.font, this.spriteEngine.texts[2], 240);
         } else if(progress == 90) {
            this.aboutLayout = this.computeTextLayout(this.font, this.spriteEngine.texts[1], 240, 260);
            this.listBounds = this.computeTextLayout(this.font, this.spriteEngine.texts[1], 240, 260);
            this.menuBounds = this.computeTextLayout(this.font, this.spriteEngine.texts[2], 240, 260);
         }
      }

      // Keeps the title screen up for at least three seconds.
      while(splashEnd > System.currentTimeMillis()) {
      }

      setSpeed(Game.defaultSpeed);
      tickCount = layout.mapWidth;
      pauseCount = layout.mapHeight;
      this.buildRankingMenu();
      // pageSize is how many description lines fit in timing.
      pageSize = layout.timing[4] / this.font.getHeight();
      // Each layerState row holds a flag in slot 0 and x, y, width, height in slots 1 to 4; row 0
      // is the cursor cell, 1 the board, 3 the status area.
      this.spriteEngine.layerState[0][3] = layout.spriteHeight;
      this.spriteEngine.layerState[0][4] = layout.spriteWidth;
      this.spriteEngine.layerState[1][1] = layout.walls[1];
      this.spriteEngine.layerState[1][2] = layout.walls[2];
      this.spriteEngine.layerState[1][3] = layout.walls[3];
      this.spriteEngine.layerState[1][4] = layout.walls[4];
      this.spriteEngine.layerState[3][1] = layout.enemies[1];
      this.spriteEngine.layerState[3][2] = layout.enemies[2];
      this.spriteEngine.layerState[3][3] = layout.enemies[3];
      this.spriteEngine.layerState[3][4] = layout.enemies[4];
      if("840".indexOf("SERIES60") != -1) {
         this.spriteEngine.preloadAll();
      }

      this.buildMainMenu();
      this.titleImage = null;
   }

   public final void openOptions() {
      this.screen = 2;
      this.listBounds[0] = 0;
   }

   /**
    * debugMode means a game was left with the -256 key: the continue entry texts[0][15] is added
    * second and preselected.
    */
   public final void buildMainMenu() {
      this.resetInput(0);
      this.setPauseLabel((String)null);
      this.setMenuLabel((String)null);
      this.screen = 1;
      this.menuItems = null;
      if(this.menuItems == null) {
         this.menuItems = new Vector();
      }

      if(Game.debugMode) {
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][0]));
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][15]));
      } else {
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][0]));
      }

      this.menuItems.addElement(new String(this.formatToggle(this.spriteEngine.texts[0][1], Game.display.isEnabled())));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][13]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][3]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][4]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][5]));
      this.visibleRows = 260 / this.font.getHeight();
      this.itemCount = this.menuItems.size();
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      short[] arrowFrame = this.spriteEngine.getRecord(9, 0, 0, 0);
      String firstItem;
      // The two arrows flank the first four characters of the first entry around x 120, 3 px
      // apart. Example: 12 px characters and arrowFrame[6] of 10 give turn 83 and count 147. An
      // entry shorter than four characters leaves them where they were.
      if((firstItem = (String)this.menuItems.elementAt(0)).length() >= 4) {
         char[] chars = firstItem.toCharArray();
         turn = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) + arrowFrame[6]);
         turn -= 3;
         count = 120 + (this.font.charWidth(chars[2]) + this.font.charWidth(chars[3]));
         count += 3;
      }

      if(Game.debugMode) {
         this.selectedIndex = 1;
      }
   }

   public final void openGameOver() {
      this.screen = 6;
   }

   /**
    * frozen marks a reshuffle from key 0 in play: the level stays the same and pieces drop in
    * directly in state 99. Otherwise the level index advances and its description is shown in
    * state 94.
    */
   public final void startLevel() {
      Game.display.stop();
      if(!frozen) {
         startTime = System.currentTimeMillis();
         // Lives return to 5 at each new level.
         newRecord = 5;
         mode = 0;
         ++Game.noSelection;
         this.resetTimer(0);
         labels = null;
         tally = null;
         char[] chars = this.spriteEngine.texts[17][Game.noSelection].toCharArray();
         dim = (layout.palette[1] + layout.palette[3]) / 2 - this.font.charWidth(chars[0]);
         labels = this.wrapText(this.font, this.spriteEngine.texts[Game.noSelection + 7], layout.palette[3]);
         tally = this.computeTextLayout(this.font, labels, layout.palette[3], layout.palette[4]);
         checksum = 94;
         scores = null;
         scores = this.spriteEngine.createSequence(0, 0, 6, 0, 1, 0, -1, 0);
      } else {
         checksum = 99;
      }

      // Past the last index, 9, the game is over: the score is saved and the menu shown.
      if(Game.noSelection <= 9) {
         lastKey = 0;
         hits = 0;
         pieceCount = 0;
         cells = null;
         cells = new GameState[8][8];

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[0].length; ++col) {
               cells[row][col] = new GameState();
               // Every piece starts a full board height up and state 99 lowers fallOffset to 0.
               // Example: header[2] 20, cell height 25 and gap 2 give 20 + 27 * 7 = 209.
               cells[row][col].fallOffset = layout.header[2] + (layout.header[4] + round) * 7;
            }
         }

         phase = 0;
         board = null;
         board = new GameBoard(cells, null, Game.noSelection, layout, round, totals);
         board.fillBoard(Game.noSelection);
         musicEnabled = false;
         soundEnabled = false;
         frozen = false;
         direction = 0;
      } else {
         Game.debugMode = false;
         this.saveScore(score);
         this.buildMainMenu();
      }

      dragging = false;
      icon = 0;
      paintPending = false;
   }

   public final void handlePauseKey(int keyCode, int gameAction) {
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      // 2 or UP scrolls up, 8 or DOWN scrolls down, 5 or FIRE returns to the menu, as do the codes
      // -256 and -255.
      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == 53 || gameAction == 8) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.menuBounds);
         return;
      }

      this.scrollUp(this.menuBounds);
   }

   /**
    * State 94 description: Select starts the closing animation in state 97.
    */
   public final void handleOverlayKey(int keyCode, int gameAction) {
      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == 53 || gameAction == 8) {
               checksum = 97;
            }

            return;
         }

         this.scrollDown(tally);
         return;
      }

      this.scrollUp(tally);
   }

   public final void handleOptionsKey(int keyCode, int gameAction) {
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == 53 || gameAction == 8) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.listBounds);
         return;
      }

      this.scrollUp(this.listBounds);
   }

   public final void handleMainMenuKey(int keyCode, int gameAction) {
      // Cheat codes typed on the main menu.
      if(!paused && !gameOver && !this.key1476Found) {
         this.recordDigit(keyCode);
         // Only the first code found takes effect: once any flag is set, digits are no longer
         // recorded.
         if(text.indexOf("1478") != -1) {
            paused = true;
         } else if(text.indexOf("1479") != -1) {
            gameOver = true;
         } else if(text.indexOf("1476") != -1) {
            this.key1476Found = true;
         }
      }

      try {
         if(keyCode != 52 && gameAction != 2) {
            if(keyCode != 54 && gameAction != 5) {
               if(keyCode == 53 || gameAction == 8 || keyCode == -256) {
                  String item;
                  // Entries are matched by their text, and the toggle entries by their label
                  // prefix, since their text ends with the on or off word.
                  if((item = (String)this.menuItems.elementAt(this.selectedIndex)).equals(this.spriteEngine.texts[0][5])) {
                     this.exitGame();
                  } else if(item.equals(this.spriteEngine.texts[0][4])) {
                     this.openHelp();
                  } else if(item.equals(this.spriteEngine.texts[0][3])) {
                     this.openOptions();
                  } else if(item.equals(this.spriteEngine.texts[0][0])) {
                     fill = 1;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][17])) {
                     fill = 1;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][15])) {
                     fill = 2;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][20])) {
                     this.screen = 15;
                  } else if(item.substring(0, this.spriteEngine.texts[0][1].length()).equals(this.spriteEngine.texts[0][1])) {
                     // The sound switch is kept under "snd"; turning it on restarts the menu
                     // music.
                     Game.display.setEnabled(!Game.display.isEnabled());
                     this.store.setBoolean("snd", Game.display.isEnabled());
                     this.menuItems.setElementAt(new String(this.formatToggle(this.spriteEngine.texts[0][1], Game.display.isEnabled())), this.selectedIndex);
                     if(Game.display.isEnabled()) {
                        Game.display.play(0);
                     }
                  } else if(item.substring(0, this.spriteEngine.texts[0][2].length()).equals(this.spriteEngine.texts[0][2])) {
                     LoopCanvas.flushEnabled = !LoopCanvas.flushEnabled;
                     this.store.setBoolean("vab", LoopCanvas.flushEnabled);
                     this.menuItems.setElementAt(new String(this.formatToggle(this.spriteEngine.texts[0][2], LoopCanvas.flushEnabled)), this.selectedIndex);
                  } else if(item.equals(this.spriteEngine.texts[7][0])) {
                     this.screen = 8;
                  } else if(item.equals(this.spriteEngine.texts[0][13])) {
                     this.openGameOver();
                  }
               }
            } else {
               if(this.selectedIndex < this.itemCount - 1) {
                  ++this.selectedIndex;
               }

               // The list scrolls once the selection reaches the last visible row and never when
               // all items fit, e.g. 7 items in 13 rows.
               if(this.selectedIndex >= this.scrollOffset + this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
               }
            }
         } else {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            if(this.selectedIndex <= this.scrollOffset - 1 && this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         }
      } catch (Throwable t) {
      }
   }

   public final void keyPressed(int keyCode) {
      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      try {
         if(this.screen == 1) {
            this.handleMainMenuKey(keyCode, gameAction);
         } else if(this.screen == 2) {
            this.handleOptionsKey(keyCode, gameAction);
         } else if(this.screen == 3) {
            this.handlePauseKey(keyCode, gameAction);
         } else if(this.screen == 6) {
            this.handleRankingKey(keyCode, gameAction);
         } else if(this.screen == 8) {
            // inputLocked blocks only play and the screen-8 Select.
            if(!inputLocked) {
               this.handleSelectKey(keyCode, gameAction);
            }
         } else if(this.screen == 5) {
            if(!inputLocked) {
               this.handlePlayKey(keyCode, gameAction);
            }
         } else if(this.screen == 13) {
            this.handleHelpKey(keyCode, gameAction);
         } else if(this.screen == 14) {
            this.handleLevelMenuKey(keyCode, gameAction);
         } else if(this.screen != 15 && this.screen == 16) {
            this.handleGameOverKey(keyCode, gameAction);
         }
      } catch (Exception e) {
         // Same recovery as in update.
         startTime = System.currentTimeMillis();
         timer = timeLimit;
         lastKey = 0;
         flipped = false;
         phase = 0;
         confirmDialog = false;
      }
   }

   public final void handleRankingKey(int keyCode, int gameAction) {
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == 53 || gameAction == 8) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.listLayout);
         return;
      }

      this.scrollUp(this.listLayout);
   }

   public final void keyReleased(int keyCode) {
      try {
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   /**
    * In state 0, lastKey tracks the move: 0 moving the cursor, 1 Select pressed and waiting for a
    * direction, 2 direction chosen for updateState, 99 a move or cascade in progress.
    */
   public final void handlePlayKey(int keyCode, int gameAction) {
      switch(checksum) {
      case 0:
         // -256 leaves to the menu keeping the game for continue; -255 pauses. Both still fall
         // through to the handling below.
         if(keyCode == -256) {
            Game.frameCounter = this.screen;
            Game.debugMode = true;
            Game.display.stop();
            fill = 0;
            this.screen = 17;
         } else if(keyCode == -255) {
            this.setPauseLabel((String)null);
            this.setMenuLabel(new String("繼續"));
            Game.frameCounter = this.screen;
            this.screen = 13;
            Game.display.stop();
         }

         if(lastKey == 0) {
            if(!paintPending && icon == 0) {
               // Key 0 reshuffles the board through state 98; it needs a life and costs one unless
               // cheat 1478 or 1479 is active.
               if(keyCode == 48 && newRecord >= 1) {
                  this.resetInput(0);
                  this.spriteEngine.gridMode = false;
                  frozen = true;
                  if(!paused && !gameOver) {
                     --newRecord;
                  }

                  checksum = 98;
               } else if(gameAction != 5 && keyCode != 54 || this.unlockAll) {
                  if(gameAction != 2 && keyCode != 52 || this.unlockAll) {
                     if(gameAction != 1 && keyCode != 50 || this.unlockAll) {
                        if(gameAction != 6 && keyCode != 56 || this.unlockAll) {
                           if(gameAction == 8 || keyCode == 53 && !this.unlockAll) {
                              flipped = false;
                              lastKey = 1;
                              // elapsed -1 means no direction yet.
                              elapsed = -1;
                           }
                        } else if(hits < 7) {
                           ++hits;
                        }
                     } else if(hits > 0) {
                        --hits;
                     }
                  } else if(pieceCount > 0) {
                     --pieceCount;
                  }
               } else if(pieceCount < 7) {
                  ++pieceCount;
               }
            }

            // Key 9 toggles the stats panel; closing it restarts startTime so the time it was open
            // is not charged.
            if(keyCode == 57 && icon == 0) {
               if(darkflag) {
                  this.screen = 17;
                  fill = 7;
               }

               this.resetInput(0);
               if(paintPending) {
                  startTime = System.currentTimeMillis();
                  flipped = false;
                  paintPending = false;
                  rank = 0;
               } else {
                  paintPending = true;
                  rank = 2;
               }
            } else if(keyCode == 55 && !paintPending) {
               if(darkflag) {
                  this.screen = 17;
                  fill = 7;
               }

               this.resetInput(0);
               if(icon == 0) {
                  lineCount = 0;
                  icon = 1;
                  rank = 2;
               } else if(icon == 1) {
                  icon = 2;
                  rank = 2;
               } else if(icon == 2) {
                  startTime = System.currentTimeMillis();
                  icon = 0;
                  rank = 0;
               }
            }

            if(icon == 1) {
               this.moveCursor(keyCode, gameAction);
            }

            return;
         }

         if(lastKey == 1) {
            // Any key moves on to 2; only a direction also arms the slide clip and stores its code
            // in elapsed.
            lastKey = 2;
            if(gameAction != 5 && keyCode != 54) {
               if(gameAction != 2 && keyCode != 52) {
                  if(gameAction != 1 && keyCode != 50) {
                     if(gameAction == 6 || keyCode == 56) {
                        this.spriteEngine.layerState[2][0] = 1;
                        elapsed = playerOne;
                     }
                  } else {
                     this.spriteEngine.layerState[2][0] = 1;
                     elapsed = lastAction;
                  }
               } else {
                  this.spriteEngine.layerState[2][0] = 1;
                  elapsed = playerTwo;
               }
            } else {
               this.spriteEngine.layerState[2][0] = 1;
               elapsed = playerThree;
            }

            return;
         }
         break;
      case 1:
         // Any key in states 1 and 96 ends the wait for the sound.
         directionFlag = true;
         return;
      case 2:
         if(gameAction != 8 && keyCode != 53) {
            break;
         }

         dragging = true;
         return;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 19:
      case 20:
      case 21:
      case 30:
         return;
      case 94:
         this.handleOverlayKey(keyCode, gameAction);
         return;
      case 96:
         directionFlag = true;
         break;
      default:
         break;
      }
   }

   public final void handleSelectKey(int keyCode, int gameAction) {
      if(gameAction == 8 || keyCode == 53) {
         won = true;
      }
   }

   /**
    * Resuming restarts startTime so the paused time is not charged.
    */
   public final void handleHelpKey(int keyCode, int gameAction) {
      if(keyCode == -255) {
         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         this.resetInput(0);
         hasMoved = false;
         startTime = System.currentTimeMillis();
         this.screen = Game.frameCounter;
      }
   }

   /**
    * Each entry stores one less than the wanted level index, since startLevel increments it.
    */
   public final void handleLevelMenuKey(int keyCode, int gameAction) {
      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == -255) {
               this.buildMainMenu();
               return;
            }

            if(keyCode == 53 || gameAction == 8 || keyCode == -256) {
               String item;
               if((item = (String)this.menuItems.elementAt(this.selectedIndex)).equals(this.spriteEngine.texts[7][2])) {
                  Game.noSelection = -1;
               } else if(item.equals(this.spriteEngine.texts[7][3])) {
                  Game.noSelection = 0;
               }

               if(item.equals(this.spriteEngine.texts[7][4])) {
                  Game.noSelection = 1;
               } else if(item.equals(this.spriteEngine.texts[7][5])) {
                  Game.noSelection = 2;
               }

               this.startLevel();
               this.screen = 5;
            }

            return;
         }

         if(this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
         }

         if(this.selectedIndex >= this.scrollOffset + this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
            ++this.scrollOffset;
         }

         return;
      }

      if(this.selectedIndex > 0) {
         --this.selectedIndex;
      }

      if(this.selectedIndex <= this.scrollOffset - 1 && this.scrollOffset > 0) {
         --this.scrollOffset;
      }
   }

   /**
    * Scrolls the description one line, stopping when the last page is shown; rank 2 asks for a
    * redraw.
    */
   private void moveCursor(int keyCode, int gameAction) {
      if(keyCode != 50 && gameAction != 1) {
         if(keyCode == 56 || gameAction == 6) {
            rank = 2;
            if(lineCount + pageSize < labels.length) {
               ++lineCount;
            }
         }

         return;
      }

      rank = 2;
      if(lineCount > 0) {
         --lineCount;
      }
   }

   public final void handleGameOverKey(int keyCode, int gameAction) {
      if(keyCode == -256) {
         this.screen = 15;
         return;
      }

      if(keyCode == -255) {
         this.screen = 15;
         return;
      }

      if(keyCode != 50 && gameAction != 1) {
         if(keyCode != 56 && gameAction != 6) {
            if(keyCode == 53 || gameAction == 8) {
               this.screen = 15;
            }

            return;
         }

         this.scrollDown(this.listBounds);
         return;
      }

      this.scrollUp(this.listBounds);
   }

   public final void drawMainMenu(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[2], this.menuBounds, false);
   }

   /**
    * The font is taken from the first Graphics and kept.
    */
   public final void render(Graphics graphics) {
      try {
         if(this.font == null) {
            this.font = graphics.getFont();
         }

         if(this.screen == 0) {
            this.drawLoadingScreen(graphics);
         } else if(this.screen == 1) {
            if(!animating) {
               this.drawItemIcon(graphics);
            } else {
               this.drawSelectedLabel(graphics);
            }
         } else if(this.screen == 5) {
            this.drawGameBoard(graphics);
         } else if(this.screen == 2) {
            this.drawPauseMenu(graphics);
         } else if(this.screen == 6) {
            this.drawRanking(graphics);
         } else if(this.screen == 3) {
            this.drawMainMenu(graphics);
         } else if(this.screen == 13) {
            this.drawIntro(graphics);
         } else if(this.screen == 8) {
            this.drawBackdrop(graphics);
         } else if(this.screen == 14) {
            if("840".indexOf("SERIES40") == -1) {
               this.drawItemIcon(graphics);
            } else {
               this.drawSelectedLabel(graphics);
            }
         } else if(this.screen == 9) {
            this.drawTransition(graphics);
         } else if(this.screen == 15) {
            this.drawHud(graphics);
         } else if(this.screen == 16) {
            this.drawAbout(graphics);
         } else if(this.screen == 17) {
            this.drawEnding(graphics);
         }
      } catch (Exception e) {
         // A drawing failure releases the sprite images to free memory.
         this.spriteEngine.freeResources();
         System.gc();
      }
   }

   public final void drawPauseMenu(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[1], this.listBounds, false);
   }

   public final void drawItemIcon(Graphics graphics) {
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 0);
      String item;
      // Menu entries start with a two-digit id that selects the icon.
      byte[] id = (item = (String)this.menuItems.elementAt(this.selectedIndex)).getBytes();
      id[0] -= 48;
      id[1] -= 48;

      // An entry starting with "05" gives 5.
      switch(id[0] * 10 + id[1]) {
      case 1:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 1);
         return;
      case 2:
         if(item.indexOf(this.spriteEngine.texts[0][7]) != -1) {
            this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 7);
            return;
         }

         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 6);
         return;
      case 4:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 4);
         return;
      case 5:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 5);
         return;
      case 6:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 3);
         return;
      case 14:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 8);
         return;
      case 16:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 2);
         break;
      default:
         break;
      }
   }

   public final void drawSelectedLabel(Graphics graphics) {
      int labelX = 0;
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      if("840".indexOf("G7") == -1) {
         this.spriteEngine.drawPart(graphics, null, turn, 130, 9, 0, 0, 0);
         this.spriteEngine.drawPart(graphics, null, count, 130, 9, 0, 0, 1);
      } else {
         this.spriteEngine.drawPart(graphics, null, turn, 145, 9, 0, 0, 0);
         this.spriteEngine.drawPart(graphics, null, count, 145, 9, 0, 0, 1);
      }

      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 0);
      String item;
      char[] chars = (item = (String)this.menuItems.elementAt(this.selectedIndex)).toCharArray();
      if(item.length() == 4) {
         if(item.indexOf(" ") != -1) {
            labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) / 2 + 2);
         } else {
            labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) - 1);
         }
      } else if(item.length() == 3) {
         labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) / 2);
      } else if(item.length() == 2) {
         labelX = 120 - this.font.charWidth(chars[0]);
      }

      item.length();
      if("840".indexOf("G7") == -1) {
         graphics.drawString(item, labelX, 130, 20);
         return;
      }

      graphics.drawString(item, labelX, 145, 20);
   }

   public final void drawRanking(Graphics graphics) {
      if(this.listLayout == null) {
         this.buildRankingMenu();
      }

      this.drawSelectableList(graphics, this.menuLabels, this.listLayout, false);
   }

   /**
    * Rows 0 and 1 show a value that blinks when selected; rows 2 to 5 stack upward from the bottom
    * edge in steps of stage and are drawn yellow when selected.
    */
   public final void drawHud(Graphics graphics) {
      this.drawCheckerboard(graphics);
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      graphics.drawString(status, 0, 0, 20);
      if(hudRow == 0 && !showHelp) {
         graphics.drawString("" + hint, moves, 0, 20);
      } else if(hudRow != 0) {
         graphics.drawString("" + hint, moves, 0, 20);
      }

      graphics.drawString(message, 0, stage, 20);
      if(hudRow == 1 && !showHelp) {
         graphics.drawString("" + secondary, combo, stage, 20);
      } else if(hudRow != 1) {
         graphics.drawString("" + secondary, combo, stage, 20);
      }

      if(hudRow == 2) {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][3], level, 260 - stage * 4, 20);
      if(hudRow != 3) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][4], level, 260 - stage * 3, 20);
      if(hudRow != 4) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][5], level, 260 - stage * 2, 20);
      if(hudRow != 5) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][6], level, 260 - stage, 20);
   }

   public final void drawAbout(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[20], this.aboutLayout, false);
   }

   public final void drawGameBoard(Graphics graphics) {
      int exploded = 0;
      int landedAny = 0;
      int justCleared = 0;
      int falling = 0;
      switch(checksum) {
      case 0: {
         // rank 0 is the normal board; rank 2 redraws the open panel once and moves to 99, and
         // ranks 1 and 99 draw nothing so the panel stays on screen.
         if(rank == 0) {
            int cursorX = layout.header[1] + (layout.header[3] + round) * pieceCount;
            int y = layout.header[2] + (layout.header[4] + round) * hits;
            int prevX = layout.header[1] + (layout.header[3] + round) * pointer;
            int prevY = layout.header[2] + (layout.header[4] + round) * bestScore;
            if(spriteEngine.layerState[2][0] == 0) {
               // Flag 1 means only the cursor moved: the old cursor cell is redrawn with its
               // piece, then the new one, left out while flipped so it blinks.
               if(spriteEngine.layerState[0][0] == 1) {
                  spriteEngine.layerState[0][1] = prevX;
                  spriteEngine.layerState[0][2] = prevY;
                  if(pointer != pieceCount || hits != bestScore) {
                     this.drawBoardBase(graphics);
                     spriteEngine.draw(graphics, null, prevX, prevY, 2, cells[bestScore][pointer].kind, 0);
                  }

                  pointer = pieceCount;
                  bestScore = hits;
                  spriteEngine.layerState[0][1] = cursorX;
                  spriteEngine.layerState[0][2] = y;
                  this.drawBoardBase(graphics);
                  if(!flipped) {
                     spriteEngine.draw(graphics, null, cursorX, y, 2, cells[hits][pieceCount].kind, 0);
                  }
               } else {
                  this.drawBoardBase(graphics);
               }
            }

            // Full redraw that also advances falls and explosions.
            if(spriteEngine.layerState[0][0] != 1) {
               spriteEngine.gridMode = true;
               musicPlaying = false;

               for(int col = 0; col < cells[0].length; ++col) {
                  for(int row = 0; row < cells.length; ++row) {
                     // Clears any shift left by drawSlide.
                     cells[row][col].swapOffset = 0;
                     int cellX = layout.header[1] + (layout.header[3] + round) * col;
                     // A falling piece moves fallSpeed px a frame until it has covered dropCount
                     // rows, or columnCounts rows for a piece entering from above.
                     if(cells[row][col].present && cells[row][col].dropCount > 0 && musicEnabled && !cells[row][col].settled) {
                        lastKey = 99;
                        phase = 1;
                        cells[row][col].fallOffset += cells[row][col].fallSpeed;
                        falling = 1;
                        if(cells[row][col].targetY == 999) {
                           if(cells[row][col].fallOffset >= layout.header[4] * cells[row][col].dropCount) {
                              cells[row][col].settled = true;
                              landedAny = 1;
                           }
                        } else {
                           y = layout.header[2] + layout.header[4] * row + cells[row][col].fallOffset;
                           if(cells[row][col].fallOffset >= layout.header[4] * board.columnCounts[col]) {
                              cells[row][col].settled = true;
                              landedAny = 1;
                           }
                        }
                     }

                     // A landed piece whose dropCount equals columnCounts settles the whole column.
                     if(musicEnabled && landedAny == 1 && cells[row][col].dropCount != 0 && cells[row][col].settled
                           && cells[row][col].dropCount == board.columnCounts[col]) {
                        this.settleColumn(col);
                        soundEnabled = true;
                     }

                     if(cells[row][col].targetY != 999 && cells[row][col].present) {
                        if(cells[row][col].targetY != 999) {
                           y = cells[row][col].targetY + cells[row][col].fallOffset;
                        }
                     } else {
                        y = layout.header[2] + (layout.header[4] + round) * row + cells[row][col].fallOffset;
                     }

                     if(cells[row][col].kind != 99) {
                        if(cells[row][col].targetY == 999) {
                           if(lastKey == 0) {
                              if(flipped) {
                                 if(col != pieceCount || row != hits) {
                                    spriteEngine.draw(graphics, null, cellX, y, 2, cells[row][col].kind, 0);
                                 }
                              } else {
                                 spriteEngine.draw(graphics, null, cellX, y, 2, cells[row][col].kind, 0);
                              }
                           } else {
                              spriteEngine.draw(graphics, null, cellX, y, 2, cells[row][col].kind, 0);
                           }
                        } else if(cells[row][col].present) {
                           spriteEngine.draw(graphics, null, cellX, y, 2, cells[row][col].kind, 0);
                        }

                        // A dead piece shows two explosion frames over two draws, then is cleared
                        // on the board and marked alive again; musicPlaying stays true meanwhile
                        // and updateState waits on it.
                        if(!cells[row][col].present) {
                           spriteEngine.gridMode = false;
                           if(!cells[row][col].marked) {
                              spriteEngine.draw(graphics, null, cellX, y, 2, 15, 0);
                              cells[row][col].marked = true;
                              musicPlaying = true;
                           } else {
                              musicPlaying = true;
                              spriteEngine.draw(graphics, null, cellX, y, 2, 15, 1);
                              cells[row][col].marked = false;
                              exploded = 1;
                              justCleared = 1;
                              cells[row][col].present = true;
                              board.randomizeCell(col, row);
                           }
                        }
                     }
                  }
               }

               spriteEngine.gridMode = false;
            }

            int markX = layout.header[1] + (layout.header[3] + round) * pieceCount;
            int markY = layout.header[2] + (layout.header[4] + round) * hits;
            spriteEngine.draw(graphics, null, markX, markY, 7, 0, 0);
            this.drawFallingScores(graphics);
            this.drawFrame(graphics);
            // Falls begin in the frame after an explosion finishes.
            if(exploded == 1) {
               musicEnabled = true;
            }

            // Nothing falling, nothing exploding and a column settled: phase 2 now waits for the
            // popups.
            if(musicEnabled && falling == 0 && justCleared == 0 && phase == 1 && soundEnabled) {
               phase = 2;
               musicEnabled = false;
            }

            // After the first full idle draw, only the cursor is repainted.
            if(lastKey == 0 && spriteEngine.layerState[0][0] != 1) {
               spriteEngine.layerState[0][0] = 1;
            }

            if(paintPending || icon > 0) {
               rank = 1;
            }
         } else if(rank == 2) {
            this.drawHints(graphics);
            rank = 99;
         }

         this.unlockAll = false;
         break;
      }
      case 1:
         this.drawBoardBase(graphics);
         spriteEngine.draw(graphics, null, 0, 0, 1, 0, 0);
         spriteEngine.draw(graphics, null, 0, 0, 10, 0, 0);
         this.drawFrame(graphics);
         this.unlockAll = false;
         break;
      case 2:
         this.drawLevelIcons(graphics);
         this.unlockAll = false;
         break;
      case 94:
         if(labels != null) {
            this.spriteEngine.gridMode = false;
            this.drawBoardBase(graphics);
            this.spriteEngine.draw(graphics, null, 0, 0, 1, 0, 1);
            this.drawScoreBoard(graphics, labels, tally, false);
            this.drawFrame(graphics);
         }
         break;
      case 95:
         this.drawSlide(graphics);
         break;
      case 96:
         this.spriteEngine.layerState[5][0] = 0;
         this.drawCells(graphics, true);
         this.drawFrame(graphics);
         spriteEngine.draw(graphics, null, 0, 0, 8, 0, 0);
         this.unlockAll = false;
         break;
      case 97:
         this.drawBoardBase(graphics);
         this.spriteEngine.drawSequence(graphics, scores);
         this.drawFrame(graphics);
         // When the closing animation ends, the description is rewrapped for timing, where the
         // in-play panel shows it.
         if(SpriteRenderer.isSequenceDone(scores)) {
            checksum = 99;
            labels = this.wrapText(this.font, this.spriteEngine.texts[Game.noSelection + 7], layout.timing[3]);
            tally = this.computeTextLayout(this.font, labels, layout.timing[3], layout.timing[4]);
         }
         break;
      case 98:
         this.drawCells(graphics, false);
         if(this.spriteEngine.layerState[5][0] == 0) {
            this.drawFrame(graphics);
         } else {
            this.drawLives(graphics);
         }

         if(firstRun) {
            this.spriteEngine.layerState[5][0] = 1;
         }

         // speed counts frames in this state; after maxLives frames a reshuffle drops in a new
         // board, otherwise the level is cleared with sound 2.
         if(speed == maxLives) {
            speed = 0;
            if(frozen) {
               this.startLevel();
            } else {
               Game.display.play(2);
               checksum = 1;
            }

            this.spriteEngine.layerState[5][0] = 0;
            break;
         }

         ++speed;
         break;
      case 99: {
         int settled = 0;
         this.drawBoardBase(graphics);
         spriteEngine.gridMode = true;

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[0].length; ++col) {
               int cellX = layout.header[1] + (layout.header[3] + round) * col;
               // fallOffset is subtracted, so pieces start above their cells and move down.
               int cellY = layout.header[2] + (layout.header[4] + round) * row - cells[row][col].fallOffset;
               spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
               if(cells[row][col].fallOffset > 0) {
                  cells[row][col].fallOffset -= cells[row][col].fallSpeed;
                  if(cells[row][col].fallOffset < 0) {
                     cells[row][col].fallOffset = 0;
                     settled = 1;
                  }
               }
            }
         }

         spriteEngine.gridMode = false;
         if(spriteEngine.layerState[5][0] == 0) {
            this.drawFrame(graphics);
         } else {
            this.drawLives(graphics);
         }

         if(firstRun) {
            spriteEngine.layerState[5][0] = 1;
         }

         // Play resumes with startTime reset, so the drop-in time is not charged to the timer.
         if(settled == 1) {
            checksum = 0;
            spriteEngine.layerState[5][0] = 0;
            startTime = System.currentTimeMillis();
         }
         break;
      }
      default:
         break;
      }

      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 0, 0);
   }

   public final void drawBackdrop(Graphics graphics) {
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 0);
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 2);
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 3);
      graphics.setClip(0, 0, 240, 260);
   }

   public final void drawIntro(Graphics graphics) {
      if(hasMoved) {
         graphics.setClip(0, 0, 240, 260);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 240, 260);
      }

      this.spriteEngine.draw(graphics, null, 0, 0, 5, 0, 0);
   }

   /**
    * The title is drawn once, centred by anchor 3. The bar's inner width is 240 * progress / 100 -
    * 2, so 118 px at 50%; at 0% it is negative and fillRect draws nothing.
    */
   public final void drawLoadingScreen(Graphics graphics) {
      if(this.titleImage != null) {
         graphics.setColor(0, 0, 0);
         graphics.setClip(0, 0, 240, 260);
         graphics.fillRect(0, 0, 240, 260);
         graphics.drawImage(this.titleImage, 120, 130, 3);
         this.titleImage = null;
      }

      graphics.setColor(16777215);
      graphics.fillRect(0, 255, 240, 5);
      graphics.setColor(16711680);
      graphics.fillRect(1, 256, 240 * this.loadProgress / 100 - 2, 3);
   }

   public final void setLoadProgress(int progress) {
      this.loadProgress = progress;
      flushGraphics();
   }

   public final void drawBoardBase(Graphics graphics) {
      this.spriteEngine.draw(graphics, null, 0, 0, 1, 0, 0);
   }

   /**
    * The cell picked in state 98 draws the first explosion frame; the next draw shows the second
    * and marks it dead. hideMarker skips the picking.
    */
   public final void drawCells(Graphics graphics, boolean hideMarker) {
      this.drawBoardBase(graphics);

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[0].length; ++col) {
            int cellX = layout.header[1] + (layout.header[3] + round) * col;
            int cellY = layout.header[2] + (layout.header[4] + round) * row;
            if(cells[row][col].marked) {
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, 15, 1);
               cells[row][col].marked = false;
               cells[row][col].present = false;
            }

            if(cells[row][col].present) {
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
            }

            if(!hideMarker && bonus == col && penalty == row) {
               cells[row][col].marked = true;
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, 15, 0);
            }
         }
      }
   }

   public final void drawFrame(Graphics graphics) {
      this.drawScore(graphics);
      this.drawTimerBar(graphics);
      // The last level index, 9, uses another label frame and no number.
      if(Game.noSelection < 9) {
         this.spriteEngine.draw(graphics, null, layout.startX, layout.startY, 3, 0, 0);
         this.spriteEngine.draw(graphics, null, layout.endX, layout.endY, 3, 0, Game.noSelection + 1);
      } else {
         this.spriteEngine.draw(graphics, null, layout.startX, layout.startY, 3, 0, 1);
         this.spriteEngine.draw(graphics, null, layout.endX, layout.endY, 3, 0, 0);
      }

      this.drawHints(graphics);
      this.drawLives(graphics);
   }

   /**
    * Each popup shows a sign sprite and its digits, rises speed px and loses one ttl a frame.
    */
   public final void drawFallingScores(Graphics graphics) {
      for(int p = 0; p < board.scoreCount; ++p) {
         if(board.effects[p].ttl > 0) {
            int popupX = layout.header[1] + (layout.header[3] + round) * board.effects[p].column;
            int popupY = layout.header[2] + (layout.header[4] + round) * board.effects[p].row + board.effects[p].offsetY;
            this.spriteEngine.draw(graphics, null, popupX - layout.frame, popupY, 13, 0, 10);
            byte[] digits = new StringBuffer().append("").append(board.effects[p].points).toString().getBytes();

            for(int d = 0; d < digits.length; ++d) {
               digits[d] -= 48;
               int digitX = popupX + layout.frame * d;
               this.spriteEngine.draw(graphics, null, digitX, popupY, 13, 0, digits[d]);
            }

            board.effects[p].offsetY -= board.effects[p].speed;
            board.effects[p].ttl--;
            // ttl passes 4 exactly once, so the points, the extra life from kind 14 (at most 5)
            // and the bonus rate from kind 13 apply once per popup.
            if(board.effects[p].ttl == 4) {
               if(score < 99999) {
                  score += board.effects[p].points;
               }

               if(board.effects[p].kind == 14 && newRecord < 5) {
                  ++newRecord;
               }

               if(board.effects[p].kind == 13) {
                  this.resetTimer(1);
                  mode = 1;
               }

               if(!Game.display.isPlaying() && !repaintNeeded) {
                  Game.display.play(5);
               }
            }
         }
      }
   }

   /**
    * Parts after the moving one are drawn at rest, the moving one at its offset and earlier ones
    * not at all; drawing from 5 down puts lower numbers on top.
    */
   public final void drawTransition(Graphics graphics) {
      graphics.setClip(0, 0, 240, 280);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 280);
      spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      int offsetX = tickCount - layout.mapWidth;
      int offsetY = pauseCount - layout.mapHeight;

      for(int part = 5; part >= 1; --part) {
         if(part >= difficulty) {
            if(part == difficulty) {
               spriteEngine.drawPart(graphics, null, offsetX, offsetY, 11, 0, part, 0);
            } else {
               spriteEngine.drawPart(graphics, null, 0, 0, 11, 0, part, 0);
            }
         }
      }
   }

   private void drawEnding(Graphics graphics) {
      this.spriteEngine.draw(graphics, null, 0, 0, 19, 0, 0);
   }

   public final void drawLives(Graphics graphics) {
      for(int life = 0; life < newRecord; ++life) {
         this.spriteEngine.draw(graphics, null, layout.pathX[life], layout.pathY[life], 17, 0, 0);
      }
   }

   // Animates two cells trading places; direction 0 up, 1 down, 2 left, 3 right.
   private void drawSlide(Graphics graphics) {
      int done = 0;
      int moving = 0;
      // layerState[2] limits the redraw to the two cells: up spans the cell above and this one,
      // down this one and the one below, and left and right do the same in width.
      if(this.spriteEngine.layerState[2][0] == 0) {
         this.drawBoardBase(graphics);
      } else {
         int slideX = layout.header[1] + (layout.header[3] + round) * blinkTick;
         int slideY = layout.header[2] + (layout.header[4] + round) * misses;
         if(attempts == 0) {
            this.spriteEngine.layerState[2][1] = slideX;
            this.spriteEngine.layerState[2][2] = slideY - layout.spriteWidth;
            this.spriteEngine.layerState[2][3] = layout.spriteHeight;
            this.spriteEngine.layerState[2][4] = layout.spriteWidth * 2;
         } else if(attempts == 1) {
            this.spriteEngine.layerState[2][1] = slideX;
            this.spriteEngine.layerState[2][2] = slideY;
            this.spriteEngine.layerState[2][3] = layout.spriteHeight;
            this.spriteEngine.layerState[2][4] = layout.spriteWidth * 2;
         } else if(attempts == 2) {
            this.spriteEngine.layerState[2][1] = slideX - layout.spriteHeight;
            this.spriteEngine.layerState[2][2] = slideY;
            this.spriteEngine.layerState[2][3] = layout.spriteHeight * 2;
            this.spriteEngine.layerState[2][4] = layout.spriteWidth;
         } else if(attempts == 3) {
            this.spriteEngine.layerState[2][1] = slideX;
            this.spriteEngine.layerState[2][2] = slideY;
            this.spriteEngine.layerState[2][3] = layout.spriteHeight * 2;
            this.spriteEngine.layerState[2][4] = layout.spriteWidth;
         }

         this.drawBoardBase(graphics);
      }

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[0].length; ++col) {
            // Both cells draw their neighbour's piece and shift it maxPlayers px a frame in
            // opposite directions; the swap is done when the shift reaches one cell size.
            // swapOffset is cleared by drawGameBoard's next full redraw.
            switch(attempts) {
            case 0:
               if(row == misses && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row - 1][col].kind, 0);
                  cells[row][col].swapOffset -= maxPlayers;
                  break;
               }

               if(row == misses - 1 && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row + 1][col].kind, 0);
                  cells[row][col].swapOffset += maxPlayers;
                  if(cells[row][col].swapOffset >= layout.header[4]) {
                     done = 1;
                  }
               }
               break;
            case 1:
               if(row == misses && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row + 1][col].kind, 0);
                  cells[row][col].swapOffset += maxPlayers;
                  if(cells[row][col].swapOffset >= layout.header[4]) {
                     done = 1;
                  }
                  break;
               }

               if(row == misses + 1 && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row - 1][col].kind, 0);
                  cells[row][col].swapOffset -= maxPlayers;
               }
               break;
            case 2:
               if(row == misses && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col + cells[row][col].swapOffset;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col - 1].kind, 0);
                  cells[row][col].swapOffset -= maxPlayers;
                  break;
               }

               if(row == misses && col == blinkTick - 1) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col + cells[row][col].swapOffset;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col + 1].kind, 0);
                  cells[row][col].swapOffset += maxPlayers;
                  if(cells[row][col].swapOffset >= layout.header[3]) {
                     done = 1;
                  }
               }
               break;
            case 3:
               if(row == misses && col == blinkTick) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col + cells[row][col].swapOffset;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col + 1].kind, 0);
                  cells[row][col].swapOffset += maxPlayers;
                  if(cells[row][col].swapOffset >= layout.header[3]) {
                     done = 1;
                  }
                  break;
               }

               if(row == misses && col == blinkTick + 1) {
                  moving = 1;
                  int cellX = layout.header[1] + (layout.header[3] + round) * col + cells[row][col].swapOffset;
                  int cellY = layout.header[2] + (layout.header[4] + round) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col - 1].kind, 0);
                  cells[row][col].swapOffset -= maxPlayers;
               }
               break;
            default:
               break;
            }

            if(moving == 0) {
               int cellX = layout.header[1] + (layout.header[3] + round) * col;
               int cellY = layout.header[2] + (layout.header[4] + round) * row;
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
            }

            moving = 0;
         }
      }

      if(this.spriteEngine.layerState[2][0] == 0) {
         this.drawFrame(graphics);
      }

      // Back to state 0 with netReady set, so updateState skips one frame before resolving
      // matches.
      if(done == 1) {
         this.spriteEngine.layerState[2][0] = 0;
         this.spriteEngine.layerState[0][0] = 0;
         this.spriteEngine.layerState[3][0] = 0;
         this.spriteEngine.gridMode = true;
         checksum = 0;
         netReady = true;
      }
   }

   private void drawTimerBar(Graphics graphics) {
      int shown;
      // The part of the bar up to cursor uses frame 1 and the rest frame 0; when victory is false
      // the lengths go into the other pair of override slots.
      if(timer <= layout.offsetY) {
         shown = timer;
      } else {
         shown = layout.offsetY;
      }

      // The bar blinks once the remaining time is below the warning level.
      if(timer <= cursor) {
         // confirmDialog flips each frame below the warning level and the bar is only drawn while
         // it is false.
         if(!confirmDialog) {
            confirmDialog = true;
         } else {
            confirmDialog = false;
         }
      }

      if(!confirmDialog) {
         this.spriteEngine.cropEnabled = true;
         this.spriteEngine.crop[0] = 0;
         this.spriteEngine.crop[1] = 0;
         this.spriteEngine.crop[2] = 0;
         if(shown >= cursor) {
            this.spriteEngine.crop[3] = cursor;
         } else {
            this.spriteEngine.crop[3] = shown;
         }

         if(!victory) {
            this.spriteEngine.crop[2] = this.spriteEngine.crop[3];
            this.spriteEngine.crop[3] = 0;
         }

         this.spriteEngine.draw(graphics, null, 0, 0, 16, 2, 1);
         if(shown > cursor) {
            this.spriteEngine.crop[0] = 0;
            this.spriteEngine.crop[1] = cursor;
            this.spriteEngine.crop[2] = 0;
            this.spriteEngine.crop[3] = shown - cursor;
            if(!victory) {
               this.spriteEngine.crop[0] = this.spriteEngine.crop[1];
               this.spriteEngine.crop[2] = this.spriteEngine.crop[3];
               this.spriteEngine.crop[1] = 0;
               this.spriteEngine.crop[3] = 0;
            }

            this.spriteEngine.draw(graphics, null, 0, 0, 16, 2, 0);
         }

         this.spriteEngine.cropEnabled = false;
      }
   }

   /**
    * Right-aligned over five slots with zeros in front; 345 shows 0 0 3 4 5.
    */
   public final void drawScore(Graphics graphics) {
      String digitsText = new StringBuffer().append("").append(score).toString();
      byte[] digits;
      int index = (digits = digitsText.getBytes()).length - 1;

      for(int slot = 4; slot >= 0; --slot) {
         if(index >= 0) {
            digits[index] -= 48;
            this.spriteEngine.draw(graphics, null, layout.spawnX[slot], layout.spawnY[slot], 3, digits[index], 0);
         } else {
            this.spriteEngine.draw(graphics, null, layout.spawnX[slot], layout.spawnY[slot], 3, 0, 0);
         }

         --index;
      }
   }

   /**
    * tmp is the loss per second, timeLimit divided by the step count of the level, so a full bar
    * lasts about that many seconds. Example: 100 / 2 per tick from 100 reaches below 0 after 51
    * seconds. Kind 0 uses the normal table, any other kind the bonus table.
    */
   private void resetTimer(int kind) {
      if(kind == 0) {
         tmp = timeLimit / delays[Game.noSelection];
      } else {
         tmp = timeLimit / lengths[Game.noSelection];
      }

      confirmDialog = false;
      timer = timeLimit;
      // The warning level is three ticks; with tmp 2 it is 6.
      cursor = tmp * 3;
   }

   private void resetInput(int kind) {
      switch(kind) {
      case 0:
         this.spriteEngine.layerState[0][0] = 0;
         this.spriteEngine.layerState[2][0] = 0;
         this.spriteEngine.layerState[3][0] = 0;
         this.spriteEngine.layerState[4][0] = 1;
         this.spriteEngine.layerState[5][0] = 0;
         rank = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Stats panel: two digits for each of 15 types as frame 10 plus the digit; a missing tens digit
    * draws frame 10.
    */
   private void drawHints(Graphics graphics) {
      if(!paintPending && icon == 0) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 0);
         return;
      }

      if(paintPending) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 1);
         for(int type = 0; type < 15; type++) {
            spriteEngine.draw(graphics, null, 0, 0, 15, 1, type);
            byte[] digits = new StringBuffer().append("").append(board.tileCounts[type]).toString().getBytes();
            int index = digits.length - 1;
            for(int slot = 1; slot >= 0; slot--) {
               if(index < 0) {
                  spriteEngine.draw(graphics, null, layout.slotKeys[type][slot], layout.slotValues[type][slot], 3, 10, 0);
               } else {
                  digits[index] -= 48;
                  spriteEngine.draw(graphics, null, layout.slotKeys[type][slot], layout.slotValues[type][slot], 3, 10 + digits[index], 0);
               }

               index--;
            }
         }

         return;
      }

      if(icon == 1) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 3);
         this.drawScrollList(graphics, labels, tally, false);
         return;
      }

      if(icon == 2) {
         this.spriteEngine.draw(graphics, null, 0, 0, 15, 0, 2);
      }
   }

   private void drawLevelIcons(Graphics graphics) {
      if(Game.noSelection == 2) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 1, 0);
      } else if(Game.noSelection == 3) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 2, 0);
      }

      if(Game.noSelection == 7) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 3, 0);
      }

      if(Game.noSelection == 9) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 4, 0);
      }

      if("840".indexOf("S670") == -1) {
         this.drawScrollText(graphics);
         return;
      }

      this.drawScrollTextWide(graphics);
   }

   private void drawScrollText(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      if("840".indexOf("G7") == -1) {
         graphics.setClip(layout.flags[1], layout.flags[2], layout.flags[3], layout.flags[4]);
      } else {
         graphics.setClip(0, 0, 238, 260);
      }

      graphics.drawString(this.title, selRow, selCol, 20);
      selRow -= step;
   }

   private void drawScrollTextWide(Graphics graphics) {
      String visible = this.title;
      if(this.charIndex != 0) {
         visible = this.title.substring(this.charIndex, this.title.length());
      }

      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.drawString(visible, selRow, selCol, 20);
      if(selRow > 0) {
         selRow -= step;
      }

      // Once the text reaches the left edge, drop one leading character every few frames.
      if(selRow <= 0 && this.charIndex < this.title.length()) {
         // blinkCounter counts down 3, 2, 1, 0, so one character drops every fourth frame.
         if(this.blinkCounter == 0) {
            this.blinkCounter = 3;
            ++this.charIndex;
            return;
         }

         --this.blinkCounter;
      }
   }
}
