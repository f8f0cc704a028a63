/*
 * Runs a match game on a 240 by 260 canvas: a loading screen, the main menu, help, about, ranking,
 * a start screen, a HUD screen, credits and the 8 by 8 board. Each frame, update advances the
 * current screen, with updateState for play, and render draws it, while keyPressed sends keys to a
 * handler picked by the same screen number. Play state lives mostly in inherited fields such as
 * playState, moveState, cascadePhase, cells, board and timer, and drawGameBoard changes that state
 * as well as drawing it, so a move passes from handlePlayKey through updateState, drawSlide and
 * the falling and exploding logic of drawGameBoard before updateState ends the cascade. Screen
 * changes that need new content go through screen 17, where update flushes the frame and then
 * handleTransition frees images and builds the screen named by transitionTarget. onCreate has to
 * finish first, since it creates the store, spriteEngine, layout and text layouts that every later
 * screen reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import cylalio.mobile.AppStorage;
import cylalio.mobile.Rng;
import cylalio.mobile.nec.n840.LoopCanvas;

/**
 * Runs the menus and the 8 by 8 match board. During play (screen 5) playState holds the play state:
 * 0 input and cascades, 1 level cleared, 2 level banner, 94 level description, 95 swap animation,
 * 96 time up, 97 description closing, 98 cells blinking out, 99 pieces dropping in.
 */
public final class GameCanvas2 extends Game {

   /**
    * Set by typing 1476 on the main menu; checkLevelGoal then moves to state 98 on each call, so
    * the level ends the next time a move's cascade settles. Nothing in this class clears it again.
    */
   boolean code1476Entered = false;
   /**
    * Created at the 40% step of onCreate and null before it; it holds the text table texts, the
    * clipRects flag rows and the crop fields that the drawing code sets before its draw calls.
    */
   SpriteRenderer spriteEngine;
   /**
    * Index into this table is the number passed to Game.soundPlayer.play.
    */
   public static final String[] soundPaths = {"/snd/banana1", "/snd/fall", "/snd/pass", "/snd/banana2", "/snd/end", "/snd/del"};
   /**
    * Taken from the first Graphics handed to render and kept; every width, height and wrap in this
    * class is measured with it.
    */
   Font font;
   /**
    * Session store opened at the 20% step of onCreate; it keeps the keys snd, vab and bbrank0 to
    * bbrank4.
    */
   AppStorage store;
   /**
    * Loaded at the start of onCreate; drawLoadingScreen paints it once and drops the reference,
    * and onCreate clears it again at its end.
    */
   Image titleImage;
   /**
    * Set while pieces drop in (state 99) and cleared by drawGameBoard in states 0, 1, 2 and 96;
    * while it is set, handlePlayKey skips the cursor moves of all four direction keys.
    */
   boolean directionsLocked = false;
   /**
    * Scroll layout of the help text texts[2], built at the 90% step of onCreate and scrolled by
    * handleHelpKey.
    */
   int[] helpLayout;
   /**
    * Scroll layout of the about text texts[1], built in onCreate; openAbout and openHelp reset its
    * selection slot, and handleAboutKey and handleCreditsKey scroll it.
    */
   int[] aboutLayout;
   /**
    * Main menu entries as Strings, rebuilt from texts[0] by buildMainMenu; the key handlers
    * compare the selected entry's text to decide what it does, and handleLevelMenuKey and both
    * menu draw methods read it too.
    */
   Vector menuItems;
   /**
    * computeTextLayout result for the ranking labels; null means drawRanking rebuilds labels and
    * layout on its next frame.
    */
   int[] scoreLayout;
   /**
    * Five ranking lines, each a rank label from texts[21] followed by the score when that score is
    * above 0.
    */
   String[] scoreLabels;
   /**
    * 0 loading, 1 main menu, 2 about, 3 help, 5 play, 6 ranking, 8 press Select to start, 9
    * slide transition, 13 paused, 14 level menu, 15 HUD, 16 credits, 17 transition step.
    */
   int screen = 0;
   /**
    * Index of the selected menu entry, kept between 0 and itemCount - 1 by the menu key handlers.
    */
   int selectedIndex;
   /**
    * Number of entries in menuItems when buildMainMenu last ran; the key handlers bound
    * selectedIndex with it.
    */
   int itemCount;
   /**
    * How many font lines fit in 260 px; a 16 px font gives 16.
    */
   int visibleRows;
   /**
    * First visible menu entry; it only moves when itemCount exceeds visibleRows.
    */
   int scrollOffset;
   /**
    * Load percentage drawn by drawLoadingScreen, 0 to 100 in steps of 10 as onCreate goes through
    * its loop.
    */
   int loadProgress;
   /**
    * Layout passed together with texts[20] to drawMenuList by drawCredits.
    */
   int[] creditsLayout;
   /**
    * Frames left before drawScrollTextWide drops the next leading banner character.
    */
   int dropDelay;
   /**
    * Leading banner characters already dropped by drawScrollTextWide; updateState resets it to 0
    * when the banner ends.
    */
   int charIndex = 0;

   public GameCanvas2(MIDlet midlet) {
      super(midlet);
      // Starting at 1 means the first frame at or past the left edge only counts down, and the
      // frame after it drops the first character.
      dropDelay = 1;
   }

   // Checks the clear goal of the current level and switches to the level-clear state when it is met.
   private void checkLevelGoal() {
      // Counts the tile types whose tally has reached the level's limit; in levels 2 to 8 types
      // 12, 13 and 14 are left out of this count and must each be strictly above a limit of their
      // own, while levels 0, 1 and 9 count every type alike.
      int kinds = 0;
      // Cheat 1476 ends the level on any check, but the switch below still runs and may set the
      // same state again.
      if(this.code1476Entered) {
         playState = 98;
      }

      // The switch covers level indexes 0 to 9; any other index falls to default and leaves
      // playState unchanged.
      switch(Game.levelIndex) {
      // Level 0 needs two types at 30 or more. Example: tallies 31, 12 and 40 for types 0 to 2
      // make kinds reach 2 at type 2, so playState becomes 98.
      case 0:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            // code1478Entered is set by cheat code 1478 and lowers every limit to 5.
            if(code1478Entered) {
               need = 5;
            } else {
               need = 30;
            }

            // Because of the short-circuit &&, kinds only grows for a type that reached need, and
            // playState is set on the second such type and on every later one.
            if(board.tileCounts[type] >= need && ++kinds >= 2) {
               playState = 98;
            }
         }
         return;
      // Level 1 needs four types at 30 or more, counted the same way as level 0.
      case 1:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            if(code1478Entered) {
               need = 5;
            } else {
               need = 30;
            }

            if(board.tileCounts[type] >= need && ++kinds >= 4) {
               playState = 98;
            }
         }
         return;
      // Level 2 needs six ordinary types at 30 and a type 12 tally strictly above 10, so a tally
      // of exactly 10 is not enough; with code1478Entered both limits are 5.
      case 2:
         for(int type = 0; type < board.tileCounts.length; ++type) {
            int need;
            int need12;
            if(code1478Entered) {
               need = 5;
               need12 = 5;
            } else {
               need = 30;
               need12 = 10;
            }

            // The goal test sits inside this branch, so it is only tried right after a type that
            // reached need; the type 12 tally does not change during the loop, so the test passes
            // as soon as kinds reaches 6 with enough of type 12.
            if(board.tileCounts[type] >= need) {
               if(type != 12 && type != 13 && type != 14) {
                  ++kinds;
               }

               if(kinds >= 6 && board.tileCounts[12] > need12) {
                  playState = 98;
               }
            }
         }
         return;
      // Level 3 needs ten ordinary types at 30 and tallies above 15, 10 and 10 for types 12, 13
      // and 14; with code1478Entered every limit is 5.
      case 3: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 4 needs twelve ordinary types at 30 and tallies above 30, 20 and 20 for types 12, 13
      // and 14.
      case 4: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 5 raises the ordinary limit to 60 but needs only two such types, with types 12, 13
      // and 14 above 40, 30 and 30.
      case 5: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 6 needs four ordinary types at 60 and types 12, 13 and 14 above 50, 40 and 40.
      case 6: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 7 needs six ordinary types at 60 and each of types 12, 13 and 14 above 60.
      case 7: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 8 needs twelve ordinary types at 60 and each of types 12, 13 and 14 above 80.
      case 8: {
         int need;
         int need12;
         int need13;
         int need14;
         if(code1478Entered) {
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
                  playState = 98;
               }
            }
         }
         return;
      }
      // Level 9 needs fifteen types, bonus types included, each at 99 or more, or at 5 with
      // code1478Entered.
      case 9: {
         int need;
         if(code1478Entered) {
            need = 5;
         } else {
            need = 99;
         }

         for(int type = 0; type < board.tileCounts.length; ++type) {
            if(board.tileCounts[type] >= need && ++kinds >= 15) {
               playState = 98;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   private void drawCheckerboard(Graphics graphics) {
      // Paints the HUD backdrop: white over the whole screen, then 20 px light squares where row
      // and column have the same parity, such as (0, 0), (1, 1) and (0, 2). The 14 by 15 grid
      // reaches 280 by 300 px, and the clip cuts it to 240 by 260.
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
      // Keys 1, 4, 6, 7, 8 and 9 map to the ASCII codes of those digits; any other key leaves
      // digit 0 and appends character 0, which appears in no code.
      int digit = 0;
      String code1476 = "1476";
      String code1478 = "1478";
      String code1479 = "1479";
      switch(keyCode) {
      case Canvas.KEY_NUM1:
         digit = 49;
         break;
      case Canvas.KEY_NUM4:
         digit = 52;
         break;
      case Canvas.KEY_NUM6:
         digit = 54;
         break;
      case Canvas.KEY_NUM7:
         digit = 55;
         break;
      case Canvas.KEY_NUM8:
         digit = 56;
         break;
      case Canvas.KEY_NUM9:
         digit = 57;
         break;
      default:
         break;
      }

      // Digits are appended unless all three codes are already in typedDigits; handleMainMenuKey
      // stops calling this as soon as any one code has been found.
      if(typedDigits.indexOf(code1478) == -1 || typedDigits.indexOf(code1479) == -1 || typedDigits.indexOf(code1476) == -1) {
         typedDigits = typedDigits + (char)digit;
         // typedDigits is cleared only when it is found at index 1 of all three codes; a buffer of
         // 4 or 47, for example, sits at index 1 of 1478, 1479 and 1476, so it is cleared.
         if(code1478.indexOf(typedDigits) == 1 && code1479.indexOf(typedDigits) == 1 && code1476.indexOf(typedDigits) == 1) {
            typedDigits = "";
         }
      }
   }

   /**
    * highScores[5] is a scratch slot: the new score goes sixth, all six are sorted high to low and the
    * first five are kept, so a score below all ranks is dropped. Example: 900 700 500 300 100 with
    * 400 give 900 700 500 400 300.
    */
   public final void saveScore(int newScore) {
      highScores[5] = newScore;
      Rng.sort(highScores);

      // All five ranks are written, not only the changed one, under the keys bbrank0 to bbrank4.
      for(int rank = 0; rank < 5; ++rank) {
         this.store.setInt("bbrank" + rank, highScores[rank]);
      }

      // A failing commit is swallowed; scoreLayout then keeps its old value, so the ranking screen
      // still shows the labels built before this call.
      try {
         this.store.commit(true);
         // Nulling the layout makes drawRanking rebuild the labels from highScores.
         this.scoreLayout = null;
      } catch (Exception e) {
      }
   }

   public final String formatToggle(String label, boolean on) {
      // Appends texts[0][6] when on and texts[0][7] when off; drawIconMenu looks for texts[0][7]
      // inside the sound entry to pick the off icon.
      return label + " " + (on ? this.spriteEngine.texts[0][6] : this.spriteEngine.texts[0][7]);
   }

   /**
    * Only the first call reads the ranks from the store; later calls use highScores, which saveScore
    * keeps current.
    */
   public final void buildRankingLabels() {
      // onCreate calls this, so the first call, which loads the stored ranks into highScores,
      // happens before any game can reach saveScore.
      this.scoreLabels = new String[5];

      for(int rank = 0; rank < 5; ++rank) {
         if(!ranksLoaded) {
            highScores[rank] = this.store.getInt("bbrank" + rank, 0);
            // A rank whose score is 0 or less shows only its label, so empty ranks carry no
            // number.
            if(highScores[rank] > 0) {
               this.scoreLabels[rank] = this.spriteEngine.texts[21][rank] + " " + highScores[rank];
            } else {
               this.scoreLabels[rank] = this.spriteEngine.texts[21][rank];
            }
         } else if(highScores[rank] > 0) {
            this.scoreLabels[rank] = this.spriteEngine.texts[21][rank] + " " + highScores[rank];
         } else {
            this.scoreLabels[rank] = this.spriteEngine.texts[21][rank];
         }
      }

      // The layout is centred on the whole 240 by 260 screen; drawRanking draws it through
      // drawSelectableList.
      this.scoreLayout = this.computeTextLayout(this.font, this.scoreLabels, 240, 260);
      // Set after the loop, so all five ranks are read from the store in the same call.
      ranksLoaded = true;
   }

   // Layout slots: 0 selection, 1 min scroll, 2 max scroll, 3 text width, 4 text height, 5 line height,
   // 6 x, 7 y, 8 line count, 9 page count, 10 lines per page, 11 scroll position.
   public final int[] computeTextLayout(Font font, String[] lines, int width, int height) {
      // Tracks the widest line in pixels, which fixes the left x that centres the text block.
      int maxWidth = 0;

      for(int i = 0; i < lines.length; ++i) {
         int lineWidth;
         if((lineWidth = font.stringWidth(lines[i])) > maxWidth) {
            maxWidth = lineWidth;
         }
      }

      int lineCount = lines.length;
      // Whole lines that fit in height. Example: height 260 and a 16 px font give 16 rows, a text
      // height of 256 and a top y of 2.
      int rows = height / font.getHeight();
      int textHeight = rows * font.getHeight();
      int[] textLayout;
      (textLayout = new int[12])[0] = 0;
      textLayout[11] = 0;
      textLayout[1] = 0;
      // Largest scroll position; when every line fits it is 0 or negative, so scrollDown never
      // moves.
      textLayout[2] = lineCount - rows;
      textLayout[8] = lineCount;
      textLayout[3] = maxWidth;
      textLayout[4] = textHeight;
      // Example: width 240 and a widest line of 200 px give x 20.
      textLayout[6] = (width - maxWidth) / 2;
      textLayout[7] = (height - textHeight) / 2;
      // Page count rounded up: 20 lines in 16 rows give 19 / 16 + 1 = 2 pages; an empty list gives
      // -1 / 16 + 1 = 1, since Java integer division truncates toward zero.
      textLayout[9] = (lineCount - 1) / rows + 1;
      textLayout[10] = rows;
      textLayout[5] = font.getHeight();
      return textLayout;
   }

   /**
    * Draws at most textLayout[10] lines from scroll position textLayout[11]; the highlight compares the
    * absolute line index with the selection in textLayout[0].
    */
   public final void drawMenuList(Graphics graphics, String[] lines, int[] textLayout, boolean highlight) {
      // Clears the whole screen white before drawing, unlike drawDescription and drawScrollList,
      // which draw over the board.
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      int y = textLayout[7];

      // Stops at the page size or at the end of lines, whichever comes first, so a short last page
      // draws fewer rows.
      for(int line = 0; line < textLayout[10] && line + textLayout[11] < lines.length; ++line) {
         if(highlight && line + textLayout[11] == textLayout[0]) {
            graphics.setColor(128, 128, 128);
            // The highlight bar spans the full width at the row's y and is one font height tall;
            // the colour goes back to black for the text.
            graphics.fillRect(0, y, 240, this.font.getHeight());
            graphics.setColor(0, 0, 0);
         }

         graphics.drawString(lines[line + textLayout[11]], textLayout[6], y, Graphics.LEFT | Graphics.TOP);
         y += textLayout[5];
      }
   }

   /**
    * Draws the level description inside introTextRect from textLayout's scroll position, then the
    * level title above it; nothing is cleared first, so drawGameBoard draws the board and the
    * panel sprite beforehand in state 94.
    */
   public final void drawDescription(Graphics graphics, String[] lines, int[] textLayout, boolean highlight) {
      graphics.setClip(0, 0, 240, 260);
      // White is the text colour here; no background is filled.
      graphics.setColor(255, 255, 255);
      // this.layout is the screen LevelData; textLayout only supplies line
      // height and scroll.
      int y = this.layout.introTextRect[2];

      for(int line = 0; line < textLayout[10] && line + textLayout[11] < lines.length; ++line) {
         graphics.drawString(lines[line + textLayout[11]], this.layout.introTextRect[1], y, Graphics.LEFT | Graphics.TOP);
         y += textLayout[5];
      }

      // The title sits one font height plus lineGap above the text area, at the titleX that
      // startLevel computes for each level.
      graphics.drawString(this.spriteEngine.texts[17][Game.levelIndex], titleX, this.layout.introTextRect[2] - (this.font.getHeight() + lineGap), Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Scrolls by the descTopLine field, moved by scrollDescription, and shows pageSize lines; textLayout[11] is
    * not used here.
    */
   public final void drawScrollList(Graphics graphics, String[] lines, int[] textLayout, boolean highlight) {
      // Only levelTextRect is clipped, so the panel sprite drawn just before by drawPanel stays
      // visible around the text.
      graphics.setClip(this.layout.levelTextRect[1], this.layout.levelTextRect[2], this.layout.levelTextRect[3], this.layout.levelTextRect[4]);
      graphics.setColor(255, 255, 255);
      int y = this.layout.levelTextRect[2];

      for(int line = this.descTopLine; line < this.descTopLine + pageSize && line < lines.length; ++line) {
         graphics.drawString(lines[line], this.layout.levelTextRect[1], y, Graphics.LEFT | Graphics.TOP);
         y += textLayout[5];
      }
   }

   /**
    * Same loop as drawMenuList, but every line starts at x 0 instead of the centred textLayout[6];
    * drawRanking uses it.
    */
   public final void drawSelectableList(Graphics graphics, String[] lines, int[] textLayout, boolean highlight) {
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      int y = textLayout[7];

      for(int line = 0; line < textLayout[10] && line + textLayout[11] < lines.length; ++line) {
         if(highlight && line + textLayout[11] == textLayout[0]) {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(0, y, 240, this.font.getHeight());
            graphics.setColor(0, 0, 0);
         }

         graphics.drawString(lines[line + textLayout[11]], 0, y, Graphics.LEFT | Graphics.TOP);
         y += textLayout[5];
      }
   }

   /**
    * Moves one line down, never past the maximum in slot 2.
    */
   public final void scrollDown(int[] textLayout) {
      if(textLayout[11] < textLayout[2]) {
         ++textLayout[11];
      }
   }

   /**
    * Moves one line up, never past the minimum in slot 1, which computeTextLayout sets to 0.
    */
   public final void scrollUp(int[] textLayout) {
      if(textLayout[11] > textLayout[1]) {
         --textLayout[11];
      }
   }

   /**
    * Breaks each source string into lines of at most maxWidth pixels by character, not at spaces;
    * every source string starts a new line and an empty one adds none. Example: 12 px characters
    * and maxWidth 240 give 20 characters a line, so a 50 character string makes lines of 20, 20
    * and 10.
    */
   public final String[] wrapText(Font font, String[] texts, int maxWidth) {
      Vector lines = new Vector();

      for(int i = 0; i < texts.length; ++i) {
         String source = texts[i];
         int pos = 0;

         while(pos < source.length()) {
            int lineWidth = 0;
            String line = "";

            // Adds characters until the next one would pass maxWidth; pos is not advanced on the
            // break, so that character starts the next line.
            for(; pos < source.length(); ++pos) {
               char ch = source.charAt(pos);
               int charWidth;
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
      // 99 marks a row that no falling piece reaches; such rows keep their current kind in the
      // loop below.
      byte[] types = new byte[8];
      for(int row = 0; row < types.length; ++row) {
         types[row] = 99;
      }

      for(int row = 0; row < 8; ++row) {
         // Only pieces with a dropCount moved; the others are left where they are.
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

      // Every row's fall state is reset, landed or not, and columnCounts is cleared, so no piece
      // in this column counts as falling afterwards.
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

      // Marking the column keeps updateState's cascade running, since it only ends the move once
      // no entry of markedColumns is set.
      board.markedColumns[col] = true;
   }

   /**
    * Flushes the frame; update calls it on the help screen.
    */
   public final void repaintRequest() {
      flushGraphics();
   }

   /**
    * Flushes the frame; update calls it on the about screen.
    */
   public final void repaintLater() {
      flushGraphics();
   }

   /**
    * Runs each frame on the main menu, so sound 0 starts again whenever it has stopped.
    */
   public final void startMusic() {
      if(!Game.soundPlayer.isPlaying()) {
         Game.soundPlayer.play(0);
      }

      flushGraphics();
   }

   /**
    * Flips entryHidden every frame while editedEntry is 0 or 1; drawHud hides that row's value while it is
    * set, so the value blinks.
    */
   public final void toggleBlink() {
      // For rows 2 to 5 the flag keeps its last value; drawHud does not read it for those rows.
      if(editedEntry < 2) {
         if(!entryHidden) {
            entryHidden = true;
            return;
         }

         entryHidden = false;
      }
   }

   /**
    * Per-frame play logic, called by update on screen 5 before the flush; it pairs with
    * drawGameBoard, which moves pieces and sets cascadePhase, exploding and swapEnded that this
    * method reads. States 94, 95, 97 and 99 have no work here beyond the direction lock of 99;
    * their progress is made while drawing.
    */
   public final void updateState() {
      switch(playState) {
      case 0:
         // moveState 0 with no stats panel and no description open is idle input; only then does the
         // cursor blink and the timer run.
         if(moveState == 0 && !statsOpen && descPanel == 0) {
            // drawGameBoard skips the piece under the cursor while cursorHidden is set, so flipping it
            // every idle frame makes the cursor blink.
            if(!cursorHidden) {
               cursorHidden = true;
            } else {
               cursorHidden = false;
            }

            // The timer loses timerStep once per elapsed second, and not while code1478Entered or code1479Entered is
            // set. Example: timeLimit 100 and timerStep 3 go 100, 97, ..., 1, -2, so time runs out on
            // the 34th second.
            if(!code1479Entered && !code1478Entered && System.currentTimeMillis() - lastTickTime >= 1000L) {
               timer -= timerStep;
               if(timer < 0) {
                  // Time running out switches to state 96 and plays sound 4; state 96 then waits
                  // for that sound to end.
                  playState = 96;
                  Game.soundPlayer.play(4);
               }

               lastTickTime = System.currentTimeMillis();
               // A tick frame returns here, so swap and cascade work waits for the next frame.
               return;
            }
         }

         // swapEnded is set when a swap animation ends; the frame after that only clears the flag.
         if(!swapEnded) {
            // moveState 2 means a direction was chosen: the cursor row, column and direction are
            // copied for drawSlide before the swap is tried.
            if(moveState == 2) {
               slideRow = cursorRow;
               slideCol = cursorCol;
               slideDirection = swapDirection;
               // Each move starts with a combo multiplier of 1.
               board.comboMultiplier = 1;
               // swapTiles sets board.matched, which decides between the slide animation and a
               // move that is simply dropped.
               board.swapTiles(cursorCol, cursorRow, swapDirection);
               // 99 keeps handlePlayKey from taking a new move until the cascade ends, since it
               // only acts on moveState 0 and 1.
               moveState = 99;
               if(!board.matched) {
                  // Without a match nothing slides: the slide clip flag is cleared and the cursor
                  // flag set to 0, which makes drawGameBoard redraw the whole board, and input
                  // opens again.
                  this.spriteEngine.clipRects[2][0] = 0;
                  this.spriteEngine.clipRects[0][0] = 0;
                  moveState = 0;
               } else {
                  // bonusRateState 2 means a kind-13 bonus rate is active; the next matching swap moves it
                  // to 3, so the normal rate returns when that cascade ends.
                  if(bonusRateState == 2) {
                     bonusRateState = 3;
                  }

                  swapEnded = false;
                  // State 95 makes drawGameBoard run drawSlide until the two pieces have traded
                  // places; cascadePhase 1 is then waiting for the resolve.
                  playState = 95;
                  cascadePhase = 1;
               }
            } else if(cascadePhase == 2 && !exploding) {
               int lastPopup;
               if(board.scoreCount > 0) {
                  // With no popups index 0 is read, so board.effects needs at least one slot.
                  lastPopup = board.scoreCount - 1;
               } else {
                  lastPopup = board.scoreCount;
               }

               // Waits for the last popup's ttl to reach 0, so its points were already added at
               // ttl 4 by drawScorePopups.
               if(board.effects[lastPopup].ttl == 0 || board.scoreCount == 0) {
                  // The board resolves its marked cells again, and phase 1 repeats the check for
                  // new matches and marked columns.
                  board.resolveMarked();
                  columnSettled = false;
                  cascadePhase = 1;
               }
            } else {
               // The cascade has settled when nothing matched, nothing is exploding and no column
               // is marked.
               if(cascadePhase == 1 && !board.matched && !exploding) {
                  int col;
                  for(col = 0; col < board.markedColumns.length && !board.markedColumns[col]; ++col) {
                  }

                  if(col >= board.markedColumns.length) {
                     // Each finished move restarts the clock and refills the timer to timeLimit.
                     lastTickTime = System.currentTimeMillis();
                     timer = timeLimit;
                     this.spriteEngine.clipRects[2][0] = 0;
                     this.spriteEngine.clipRects[0][0] = 0;
                     moveState = 0;
                     cursorHidden = false;
                     cascadePhase = 0;
                     barHidden = false;
                     // State 1 comes from a kind-13 popup during this move; it becomes 2 here, so
                     // the bonus rate carries into the next move.
                     if(bonusRateState == 1) {
                        bonusRateState = 2;
                     } else if(bonusRateState == 3) {
                        bonusRateState = 0;
                        // Restores the normal timerStep; resetTimer also refills timer and
                        // recomputes timerWarning.
                        resetTimer(0);
                     }

                     // The level goal is only checked here, after a move has fully settled.
                     this.checkLevelGoal();
                  }

                  return;
               }

               // A match still standing after the drops is resolved at once, starting the next
               // round of the chain.
               if(cascadePhase == 1 && board.matched) {
                  board.resolveMarked();
               }
            }

            return;
         }

         swapEnded = false;
         return;
      case 1:
         // Waits until the sound stops or a key sets waitSkipped, then counts step more
         // frames.
         if(Game.soundPlayer.isPlaying() && !waitSkipped) {
            break;
         }

         if(waitCount >= step) {
            waitSkipped = false;
            // After levels 2, 3, 7 and 9 a banner plays through transition 3 before going on;
            // after the others the next level starts at once.
            if(Game.levelIndex != 2 && Game.levelIndex != 3 && Game.levelIndex != 7 && Game.levelIndex != 9) {
               this.startLevel();
            } else {
               transitionTarget = 3;
               this.screen = 17;
            }

            // waitCount is cleared for the next wait in state 1 or 96.
            waitCount = 0;
         } else {
            ++waitCount;
         }

         return;
      case 2:
         // Sound 3 is restarted whenever it stops, for as long as the banner shows.
         if(!Game.soundPlayer.isPlaying()) {
            Game.soundPlayer.play(3);
         }

         // Transition 3 resets bannerText to the literal ""; this compares references, so only that
         // literal starts a new banner.
         if(bannerText == "") {
            // Only levels 2, 3, 7 and 9 have banner text; drawBanner picks the matching background
            // for the same indexes.
            if(Game.levelIndex == 2) {
               bannerText = this.spriteEngine.texts[3][0];
            } else if(Game.levelIndex == 3) {
               bannerText = this.spriteEngine.texts[4][0];
            } else if(Game.levelIndex == 7) {
               bannerText = this.spriteEngine.texts[5][0];
            } else if(Game.levelIndex == 9) {
               bannerText = this.spriteEngine.texts[6][0];
            }

            // initScrollText measures bannerText to find bannerEndX, so it runs only after the
            // text is chosen.
            this.initScrollText();
            return;
         }

         if("840".indexOf("S670") == -1) {
            // The banner ends once its x has passed the negative text width set by initScrollText,
            // or Select set bannerSkipped.
            if(bannerX < bannerEndX || bannerSkipped) {
               charIndex = 0;
               // Transition 4 then ends the game after level 9 or starts the next level.
               transitionTarget = 4;
               this.screen = 17;
            }
         } else if(charIndex >= bannerText.length() || bannerSkipped) {
            charIndex = 0;
            transitionTarget = 4;
            this.screen = 17;
         }

         return;
      // The level description waits for handleDescriptionKey to switch to state 97.
      case 94:
         return;
      // Time up: waits for sound 4 to end or a key, then step frames, before transition 6 saves
      // the score and returns to the menu.
      case 96:
         if(Game.soundPlayer.isPlaying() && !waitSkipped) {
            break;
         }

         if(waitCount >= step) {
            waitSkipped = false;
            transitionTarget = 6;
            this.screen = 17;
         } else {
            ++waitCount;
         }

         return;
      case 98: {
         // Picks a random visible cell to blink out.
         boolean searching = true;
         while(searching) {
            // The search draws cells until it hits one still present; drawCells marks the chosen
            // cell and removes it on the next frame.
            blinkRow = Rng.nextInt(cells.length);
            blinkCol = Rng.nextInt(cells[0].length);
            if(cells[blinkRow][blinkCol].present) {
               searching = false;
            }
         }

         return;
      }
      case 99:
         // Locks the cursor keys while pieces drop in; drawGameBoard clears the lock in its other
         // states.
         this.directionsLocked = true;
         break;
      default:
         break;
      }
   }

   /**
    * Runs each frame on screen 8; once Select sets startPressed, a new game starts at level index 0, from
    * -1 plus the increment in startLevel.
    */
   public final void updateStartScreen() {
      if(!Game.soundPlayer.isPlaying()) {
         Game.soundPlayer.play(0);
      }

      if(startPressed) {
         Game.levelIndex = -1;
         // Sprite resources are released before the first board is built.
         this.cleanupMemory();
         this.screen = 5;
         score = 0;
         Game.soundPlayer.stop();
         this.startLevel();
      }
   }

   /**
    * Runs on screen 17 after the frame was flushed, so the ending image shows before images are
    * released and the target in transitionTarget is built.
    */
   private void handleTransition() {
      this.cleanupMemory();
      switch(transitionTarget) {
      case 0:
         // Back to the menu from play; the key handler already set resumeScreen and canContinue so
         // the menu offers to continue.
         setFrameDelay(Game.defaultFrameDelay);
         Game.soundPlayer.play(0);
         this.buildMainMenu();
         return;
      case 1:
         // New game: tileTally cleared and the level index set to -1, which startLevel raises to 0.
         for(int i = 0; i < tileTally.length; ++i) {
            tileTally[i] = 0;
         }

         Game.levelIndex = -1;
         if("840".indexOf("S670") == -1) {
            // maxFps is the highest frame rate seen on the main menu; over 30 gives delay 100,
            // over 20 gives 50.
            if(maxFps > 30L) {
               setFrameDelay(100);
            } else if(maxFps > 20L) {
               setFrameDelay(50);
            }
         }

         // The two labels used during play; buildMainMenu sets both to null and the pause paths
         // replace them.
         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         this.screen = 5;
         score = 0;
         Game.soundPlayer.stop();
         // startLevel sets state 94 again for a new level, so the description shows before play.
         playState = 94;
         this.startLevel();
         return;
      case 2:
         // Continue: lastTickTime is reset so time spent in the menu is not charged to the timer.
         lastTickTime = System.currentTimeMillis();
         Game.soundPlayer.stop();
         if("840".indexOf("S670") == -1) {
            if(maxFps > 30L) {
               setFrameDelay(100);
            } else if(maxFps > 20L) {
               setFrameDelay(50);
            }
         }

         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         // resumeScreen was saved by key -256 in play, so this returns to screen 5 with the board
         // and timer kept.
         this.screen = Game.resumeScreen;
         return;
      case 3:
         // Starts the banner in state 2; bannerText must become the literal "" that updateState tests
         // for.
         Game.soundPlayer.play(3);
         playState = 2;
         bannerText = "";
         this.screen = 5;
         return;
      case 4:
         // After the last banner, level index 9 means every level is done: the score is saved and
         // the menu shown without a continue entry.
         if(Game.levelIndex == 9) {
            Game.canContinue = false;
            this.saveScore(score);
            this.buildMainMenu();
            return;
         }

         // Any other banner leads into the next level.
         this.startLevel();
         this.screen = 5;
         return;
      case 6:
         // Time up ends the game; continue is switched off so the menu offers no continue entry.
         waitCount = 0;
         Game.canContinue = false;
         this.saveScore(score);
         setFrameDelay(Game.defaultFrameDelay);
         Game.soundPlayer.play(0);
         this.buildMainMenu();
         return;
      case 7:
         // Target 7 follows a panel toggle made with panelTransition set and only returns to play.
         this.screen = 5;
         break;
      default:
         break;
      }
   }

   /**
    * Screen 9 slides parts 1 to 5 away one at a time: slidePart is the moving part, partX and
    * partY its x and y. A part ends once it leaves 0..240 by 0..260, the next then starts
    * from the slide origin, and after part 5 the main menu opens.
    */
   public final void updateSlide() {
      switch(slidePart) {
      case 1:
         // Part 1 moves up and left and keeps going while both coordinates stay at or above 0.
         partX -= slideSpeeds[0];
         partY -= slideSpeeds[0];
         if(partX >= 0 && partY >= 0) {
            break;
         }

         partX = layout.slideStartX;
         partY = layout.slideStartY;
         ++slidePart;
         return;
      case 2:
         // Part 2 moves down and right until it passes x 240 or y 260.
         partX += slideSpeeds[1];
         partY += slideSpeeds[1];
         if(partX <= 240 && partY <= 260) {
            break;
         }

         partX = layout.slideStartX;
         partY = layout.slideStartY;
         ++slidePart;
         return;
      case 3:
         // Part 3 moves right and up until it passes x 240 or y 0.
         partX += slideSpeeds[2];
         partY -= slideSpeeds[2];
         if(partX <= 240 && partY >= 0) {
            break;
         }

         partX = layout.slideStartX;
         partY = layout.slideStartY;
         ++slidePart;
         return;
      case 4:
         // Part 4 moves left at twice its speed and down; a speed of 5 moves it 10 px left and 5
         // px down each frame.
         partX -= slideSpeeds[3] * 2;
         partY += slideSpeeds[3];
         if(partX >= 0 && partY <= 260) {
            break;
         }

         partX = layout.slideStartX;
         partY = layout.slideStartY;
         ++slidePart;
         return;
      case 5:
         // Part 5 moves left and down; when it leaves, buildMainMenu switches to screen 1.
         partX -= slideSpeeds[4];
         partY += slideSpeeds[4];
         if(partX >= 0 && partY <= 260) {
            break;
         }

         partX = layout.slideStartX;
         partY = layout.slideStartY;
         ++slidePart;
         this.buildMainMenu();
         break;
      default:
         break;
      }
   }

   /**
    * Banner x starts at 240 and scrolls left until it passes bannerEndX, the negative text width; y
    * is a third into the banner when the rest still fits one font height, else 3 px below its top.
    * Example: height 30 and font 16 give 20 > 16, so y is top + 10.
    */
   private void initScrollText() {
      bannerEndX = 0;
      char[] chars = this.bannerText.toCharArray();
      // Example: a 300 px text gives bannerEndX -300, so the banner scrolls until its right end
      // has left the screen.
      bannerEndX = 0 - this.font.charsWidth(chars, 0, chars.length);
      bannerX = 240;
      if(layout.bannerRect[4] - layout.bannerRect[4] / 3 > this.font.getHeight()) {
         bannerY = layout.bannerRect[2] + layout.bannerRect[4] / 3;
         return;
      }

      bannerY = layout.bannerRect[2] + 3;
   }

   /**
    * Called before screen changes that build new content, from handleTransition and
    * updateStartScreen; it releases spriteEngine's resources and asks for garbage collection.
    */
   private void cleanupMemory() {
      if("840".indexOf("SERIES60") == -1) {
         this.spriteEngine.freeResources();
         System.gc();
      }
   }

   /**
    * Per-frame update of the current screen; screen 1 also records the highest frame rate, later used
    * to pick the game speed.
    */
   public final void update() {
      try {
         // On the main menu the frame rate is sampled each frame; handleTransition later uses the
         // highest value to choose a frame delay of 100 or 50.
         if(this.screen == 1) {
            this.startMusic();
            if(fps > maxFps) {
               maxFps = fps;
            }
         } else if(this.screen == 5) {
            // Play logic runs first, then the frame is flushed.
            this.updateState();
            flushGraphics();
         } else if(this.screen == 2) {
            this.repaintLater();
         } else if(this.screen == 3) {
            this.repaintRequest();
         } else if(this.screen == 6) {
            flushGraphics();
         } else if(this.screen == 8) {
            this.updateStartScreen();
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
         lastTickTime = System.currentTimeMillis();
         timer = timeLimit;
         moveState = 0;
         cursorHidden = false;
         cascadePhase = 0;
         barHidden = false;
      }
   }

   /**
    * Only interrupts play: the screen is kept in resumeScreen for handlePauseKey, and clearOnPause
    * makes drawPaused clear the screen first.
    */
   public final void onResume() {
      if(this.screen == 5) {
         this.setPauseLabel(null);
         this.setMenuLabel(new String("繼續"));
         Game.resumeScreen = this.screen;
         this.screen = 13;
         clearOnPause = true;
         Game.soundPlayer.stop();
      }
   }

   public final void openHelp() {
      this.screen = 3;
      this.aboutLayout[0] = 0;
   }

   /**
    * Loads in eleven steps, 0 to 100 by 10, flushing each so the loading bar advances: sounds at
    * 10, the store and the sound and vibration settings at 20, the sprite set and LevelData at 40,
    * wrapped texts at 80 and their layouts at 90. The setup after the loop needs spriteEngine,
    * layout and font, and it ends on the main menu.
    */
   public final void onCreate() {
      this.screen = 0;
      this.titleImage = Rng.loadImage("/png/title.png");
      long splashEnd = System.currentTimeMillis() + 3000L;

      for(int progress = 0; progress <= 100; progress += 10) {
         this.setLoadProgress(progress);
         if(progress == 10) {
            Game.soundPlayer.loadSounds(soundPaths);
         } else if(progress == 20) {
            this.store = this.getSession();
            Game.soundPlayer.setVolume(Game.soundVolume);
            Game.soundPlayer.setEnabled(this.store.getBoolean("snd", true));
            LoopCanvas.vibrationEnabled = this.store.getBoolean("vab", true);
         } else if(progress == 40) {
            this.spriteEngine = new SpriteRenderer(this);
            this.spriteEngine.loadAnimation("/png/240x260.jAni");
            layout = new LevelData(this.spriteEngine, flippedLayout);
            layout.load();
         } else if(progress == 80) {
            // The credits, about and help texts are rewrapped to 240 px here, before their layouts
            // are computed at 90.
            this.spriteEngine.texts[20] = this.wrapText(this.font, this.spriteEngine.texts[20], 240);
            this.spriteEngine.texts[1] = this.wrapText(this.font, this.spriteEngine.texts[1], 240);
            this.spriteEngine.texts[2] = this.wrapText(this.font, this.spriteEngine.texts[2], 240);
         } else if(progress == 90) {
            // creditsLayout and aboutLayout are both measured on texts[1].
            this.creditsLayout = this.computeTextLayout(this.font, this.spriteEngine.texts[1], 240, 260);
            this.aboutLayout = this.computeTextLayout(this.font, this.spriteEngine.texts[1], 240, 260);
            this.helpLayout = this.computeTextLayout(this.font, this.spriteEngine.texts[2], 240, 260);
         }
      }

      // Keeps the title screen up for at least three seconds.
      while(splashEnd > System.currentTimeMillis()) {
      }

      setFrameDelay(Game.defaultFrameDelay);
      // The slide transition starts from the layout's slide origin.
      partX = layout.slideStartX;
      partY = layout.slideStartY;
      // Loads the five stored ranks into highScores now, before any game can call saveScore.
      this.buildRankingLabels();
      // pageSize is how many description lines fit in levelTextRect.
      pageSize = layout.levelTextRect[4] / this.font.getHeight();
      // Each clipRects row holds a flag in slot 0 and x, y, width and height in slots 1 to 4; row
      // 0 is the cursor cell, whose size is fixed here and whose x and y drawGameBoard sets, row 1
      // the status area and row 3 the board.
      this.spriteEngine.clipRects[0][3] = layout.cellWidth;
      this.spriteEngine.clipRects[0][4] = layout.cellHeight;
      this.spriteEngine.clipRects[1][1] = layout.statusRect[1];
      this.spriteEngine.clipRects[1][2] = layout.statusRect[2];
      this.spriteEngine.clipRects[1][3] = layout.statusRect[3];
      this.spriteEngine.clipRects[1][4] = layout.statusRect[4];
      this.spriteEngine.clipRects[3][1] = layout.boardRect[1];
      this.spriteEngine.clipRects[3][2] = layout.boardRect[2];
      this.spriteEngine.clipRects[3][3] = layout.boardRect[3];
      this.spriteEngine.clipRects[3][4] = layout.boardRect[4];
      if("840".indexOf("SERIES60") != -1) {
         this.spriteEngine.preloadAll();
      }

      // buildMainMenu switches to screen 1; the title image is no longer needed after that.
      this.buildMainMenu();
      this.titleImage = null;
   }

   public final void openAbout() {
      this.screen = 2;
      this.aboutLayout[0] = 0;
   }

   /**
    * canContinue means a game was left with the -256 key: the continue entry texts[0][15] is added
    * second and preselected.
    */
   public final void buildMainMenu() {
      // resetLayers(0) clears the partial-redraw flags and panelState, so play starts with a full
      // redraw when it is entered again.
      this.resetLayers(0);
      this.setPauseLabel(null);
      this.setMenuLabel(null);
      this.screen = 1;
      // The list is rebuilt from scratch on every call, so the sound entry shows the current
      // setting.
      this.menuItems = null;
      if(this.menuItems == null) {
         this.menuItems = new Vector();
      }

      // With canContinue the continue entry comes second, at index 1, which is preselected at the
      // end.
      if(Game.canContinue) {
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][0]));
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][15]));
      } else {
         this.menuItems.addElement(new String(this.spriteEngine.texts[0][0]));
      }

      // The sound entry shows the toggle text for the current setting; handleMainMenuKey replaces
      // it in place when toggled.
      this.menuItems.addElement(new String(this.formatToggle(this.spriteEngine.texts[0][1], Game.soundPlayer.isEnabled())));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][13]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][3]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][4]));
      this.menuItems.addElement(new String(this.spriteEngine.texts[0][5]));
      // Example: a 16 px font gives 16 visible rows, more than the six or seven entries, so the
      // menu does not scroll.
      this.visibleRows = 260 / this.font.getHeight();
      this.itemCount = this.menuItems.size();
      // Selection and scroll restart at the first entry.
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      short[] arrowFrame = this.spriteEngine.getRecord(9, 0, 0, 0);
      String firstItem;
      // The two arrows flank the first four characters of the first entry around x 120, 3 px
      // apart. Example: 12 px characters and arrowFrame[6] of 10 give leftArrowX 83 and rightArrowX 147. An
      // entry shorter than four characters leaves them where they were.
      if((firstItem = (String)this.menuItems.elementAt(0)).length() >= 4) {
         char[] chars = firstItem.toCharArray();
         leftArrowX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) + arrowFrame[6]);
         leftArrowX -= 3;
         rightArrowX = 120 + (this.font.charWidth(chars[2]) + this.font.charWidth(chars[3]));
         rightArrowX += 3;
      }

      if(Game.canContinue) {
         this.selectedIndex = 1;
      }
   }

   public final void openRanking() {
      this.screen = 6;
   }

   /**
    * reshuffling marks a reshuffle from key 0 in play: the level stays the same and pieces drop in
    * directly in state 99. Otherwise the level index advances and its description is shown in
    * state 94.
    */
   public final void startLevel() {
      Game.soundPlayer.stop();
      if(!reshuffling) {
         // A new level gets five lives, the normal timer rate and a fresh clock; a reshuffle keeps
         // all three.
         lastTickTime = System.currentTimeMillis();
         lives = 5;
         bonusRateState = 0;
         // The index is raised before anything reads it, so callers set it to one less than the
         // level they want.
         ++Game.levelIndex;
         this.resetTimer(0);
         descLines = null;
         descLayout = null;
         // Example for titleX: introTextRect x 20 and width 200 with a 16 px first character give
         // 220 / 2 - 16 = 94.
         char[] chars = this.spriteEngine.texts[17][Game.levelIndex].toCharArray();
         titleX = (layout.introTextRect[1] + layout.introTextRect[3]) / 2 - this.font.charWidth(chars[0]);
         // Texts row levelIndex + 7 holds the level's description; it is wrapped to the intro area
         // here and rewrapped to levelTextRect when the description closes in state 97.
         descLines = this.wrapText(this.font, this.spriteEngine.texts[Game.levelIndex + 7], layout.introTextRect[3]);
         descLayout = this.computeTextLayout(this.font, descLines, layout.introTextRect[3], layout.introTextRect[4]);
         playState = 94;
         closingSequence = null;
         // closingSequence is rebuilt for each level, since state 97 plays it once to its end.
         closingSequence = this.spriteEngine.createSequence(0, 0, 6, 0, 1, 0, -1, 0);
      } else {
         playState = 99;
      }

      // An index above 9 ends the game: continue is switched off, the score saved and the menu
      // shown.
      if(Game.levelIndex <= 9) {
         moveState = 0;
         cursorRow = 0;
         cursorCol = 0;
         cells = null;
         // A new 8 by 8 array of pieces replaces the old one, on a reshuffle as well.
         cells = new GameState[8][8];

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[0].length; ++col) {
               cells[row][col] = new GameState();
               // Every piece starts a full board height up and state 99 lowers fallOffset to 0.
               // Example: grid[2] 20, cell height 25 and gap 2 give 20 + 27 * 7 = 209.
               cells[row][col].fallOffset = layout.grid[2] + (layout.grid[4] + cellGap) * 7;
            }
         }

         cascadePhase = 0;
         board = null;
         // The same tileTally array goes to every level's board and is only cleared for a new game
         // in handleTransition, target 1.
         board = new GameBoard(cells, null, Game.levelIndex, layout, cellGap, tileTally);
         board.fillBoard(Game.levelIndex);
         dropping = false;
         columnSettled = false;
         reshuffling = false;
         waitCount = 0;
      } else {
         Game.canContinue = false;
         this.saveScore(score);
         this.buildMainMenu();
      }

      // Banner skip, description panel and stats panel are closed for every new board.
      bannerSkipped = false;
      descPanel = 0;
      statsOpen = false;
   }

   public final void handleHelpKey(int keyCode, int gameAction) {
      // Keys -256 and -255 and Select return to the menu; up and down, or 2 and 8, scroll the help
      // text one line.
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.helpLayout);
         return;
      }

      this.scrollUp(this.helpLayout);
   }

   public final void handleDescriptionKey(int keyCode, int gameAction) {
      // Select closes the description through the animation of state 97; up and down scroll it
      // within the intro area.
      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               playState = 97;
            }

            return;
         }

         this.scrollDown(descLayout);
         return;
      }

      this.scrollUp(descLayout);
   }

   public final void handleAboutKey(int keyCode, int gameAction) {
      // Same keys as handleHelpKey, scrolling aboutLayout instead.
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.aboutLayout);
         return;
      }

      this.scrollUp(this.aboutLayout);
   }

   public final void handleMainMenuKey(int keyCode, int gameAction) {
      // Cheat codes typed on the main menu.
      if(!code1478Entered && !code1479Entered && !this.code1476Entered) {
         // Digits are recorded only until one code has been entered; the codes are tested in the
         // order 1478, 1479, 1476.
         this.recordDigit(keyCode);
         if(typedDigits.indexOf("1478") != -1) {
            code1478Entered = true;
         } else if(typedDigits.indexOf("1479") != -1) {
            code1479Entered = true;
         } else if(typedDigits.indexOf("1476") != -1) {
            this.code1476Entered = true;
         }
      }

      try {
         // This menu moves sideways: left or 4 selects the previous entry, right or 6 the next;
         // Select, 5 or key -256 activates the selected one.
         if(keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
            if(keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT) {
               if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == -256) {
                  String item;
                  // Entries are told apart by their text; the exit entry is tested first, then
                  // help, about, new game and continue.
                  if((item = (String)this.menuItems.elementAt(this.selectedIndex)).equals(this.spriteEngine.texts[0][5])) {
                     this.exitGame();
                  } else if(item.equals(this.spriteEngine.texts[0][4])) {
                     this.openHelp();
                  } else if(item.equals(this.spriteEngine.texts[0][3])) {
                     this.openAbout();
                  } else if(item.equals(this.spriteEngine.texts[0][0])) {
                     // Starting a new game goes through screen 17, so the menu's sprite resources
                     // are released before the board is built.
                     transitionTarget = 1;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][17])) {
                     transitionTarget = 1;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][15])) {
                     transitionTarget = 2;
                     this.screen = 17;
                  } else if(item.equals(this.spriteEngine.texts[0][20])) {
                     this.screen = 15;
                  } else if(item.substring(0, this.spriteEngine.texts[0][1].length()).equals(this.spriteEngine.texts[0][1])) {
                     // The new sound setting is saved under snd and the entry relabelled in place;
                     // switching on also starts sound 0.
                     Game.soundPlayer.setEnabled(!Game.soundPlayer.isEnabled());
                     this.store.setBoolean("snd", Game.soundPlayer.isEnabled());
                     this.menuItems.setElementAt(new String(this.formatToggle(this.spriteEngine.texts[0][1], Game.soundPlayer.isEnabled())), this.selectedIndex);
                     if(Game.soundPlayer.isEnabled()) {
                        Game.soundPlayer.play(0);
                     }
                  } else if(item.substring(0, this.spriteEngine.texts[0][2].length()).equals(this.spriteEngine.texts[0][2])) {
                     LoopCanvas.vibrationEnabled = !LoopCanvas.vibrationEnabled;
                     this.store.setBoolean("vab", LoopCanvas.vibrationEnabled);
                     this.menuItems.setElementAt(new String(this.formatToggle(this.spriteEngine.texts[0][2], LoopCanvas.vibrationEnabled)), this.selectedIndex);
                  } else if(item.equals(this.spriteEngine.texts[7][0])) {
                     this.screen = 8;
                  } else if(item.equals(this.spriteEngine.texts[0][13])) {
                     this.openRanking();
                  }
               }
            } else {
               // Scrolling starts when the selection reaches the last visible row, and only while
               // more entries than rows exist.
               if(this.selectedIndex < this.itemCount - 1) {
                  ++this.selectedIndex;
               }

               if(this.selectedIndex >= this.scrollOffset + this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
               }
            }
         } else {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            // Scrolls back when the selection moves above the first visible row.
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
         // getGameAction throws IllegalArgumentException for key codes that are not valid keys;
         // gameAction then stays 0, which matches no game action, so such keys are checked by code
         // alone.
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      try {
         if(this.screen == 1) {
            this.handleMainMenuKey(keyCode, gameAction);
         } else if(this.screen == 2) {
            this.handleAboutKey(keyCode, gameAction);
         } else if(this.screen == 3) {
            this.handleHelpKey(keyCode, gameAction);
         } else if(this.screen == 6) {
            this.handleRankingKey(keyCode, gameAction);
         } else if(this.screen == 8) {
            // While inputLocked is set, keys on the start screen and in play are dropped.
            if(!inputLocked) {
               this.handleStartKey(keyCode, gameAction);
            }
         } else if(this.screen == 5) {
            if(!inputLocked) {
               this.handlePlayKey(keyCode, gameAction);
            }
         } else if(this.screen == 13) {
            this.handlePauseKey(keyCode, gameAction);
         } else if(this.screen == 14) {
            this.handleLevelMenuKey(keyCode, gameAction);
         } else if(this.screen != 15 && this.screen == 16) {
            this.handleCreditsKey(keyCode, gameAction);
         }
      } catch (Exception e) {
         // A key that throws resets play to idle input the same way update does.
         lastTickTime = System.currentTimeMillis();
         timer = timeLimit;
         moveState = 0;
         cursorHidden = false;
         cascadePhase = 0;
         barHidden = false;
      }
   }

   public final void handleRankingKey(int keyCode, int gameAction) {
      // Same keys as the help screen, scrolling the ranking layout.
      if(keyCode == -256) {
         this.buildMainMenu();
         return;
      }

      if(keyCode == -255) {
         this.buildMainMenu();
         return;
      }

      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.buildMainMenu();
            }

            return;
         }

         this.scrollDown(this.scoreLayout);
         return;
      }

      this.scrollUp(this.scoreLayout);
   }

   public final void keyReleased(int keyCode) {
      try {
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   /**
    * In state 0, moveState tracks the move: 0 moving the cursor, 1 Select pressed and waiting for a
    * direction, 2 direction chosen for updateState, 99 a move or cascade in progress.
    */
   public final void handlePlayKey(int keyCode, int gameAction) {
      switch(playState) {
      case 0:
         // Key -256 leaves play for the menu with canContinue set, so buildMainMenu adds the
         // continue entry; board and timer stay for transition 2.
         if(keyCode == -256) {
            Game.resumeScreen = this.screen;
            Game.canContinue = true;
            Game.soundPlayer.stop();
            transitionTarget = 0;
            this.screen = 17;
         } else if(keyCode == -255) {
            this.setPauseLabel(null);
            this.setMenuLabel(new String("繼續"));
            Game.resumeScreen = this.screen;
            this.screen = 13;
            Game.soundPlayer.stop();
         }

         if(moveState == 0) {
            if(!statsOpen && descPanel == 0) {
               // Key 0 reshuffles: it needs at least one life, costs one unless code 1478 or 1479
               // is set, and blinks the board out in state 98 before startLevel deals a new board
               // with reshuffling set.
               if(keyCode == Canvas.KEY_NUM0 && lives >= 1) {
                  this.resetLayers(0);
                  this.spriteEngine.gridMode = false;
                  reshuffling = true;
                  if(!code1478Entered && !code1479Entered) {
                     --lives;
                  }

                  playState = 98;
               } else if(gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 || this.directionsLocked) {
                  if(gameAction != Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || this.directionsLocked) {
                     if(gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2 || this.directionsLocked) {
                        if(gameAction != Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || this.directionsLocked) {
                           // Fire or 5 starts a move on the cursor cell, and moveState 1 waits for
                           // the direction key.
                           if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 && !this.directionsLocked) {
                              cursorHidden = false;
                              moveState = 1;
                              // swapDirection -1 means no direction yet.
                              swapDirection = -1;
                           }
                        } else if(cursorRow < 7) {
                           ++cursorRow;
                        }
                     } else if(cursorRow > 0) {
                        --cursorRow;
                     }
                  } else if(cursorCol > 0) {
                     --cursorCol;
                  }
               } else if(cursorCol < 7) {
                  ++cursorCol;
               }
            }

            // Key 9 toggles the stats panel; closing it restarts lastTickTime so the time it was open
            // is not charged.
            if(keyCode == Canvas.KEY_NUM9 && descPanel == 0) {
               // With panelTransition set, the toggle passes through screen 17, target 7, before
               // returning to play.
               if(panelTransition) {
                  this.screen = 17;
                  transitionTarget = 7;
               }

               // resetLayers sets panelState 0, which the branches below then override.
               this.resetLayers(0);
               if(statsOpen) {
                  lastTickTime = System.currentTimeMillis();
                  cursorHidden = false;
                  statsOpen = false;
                  panelState = 0;
               } else {
                  statsOpen = true;
                  panelState = 2;
               }
            } else if(keyCode == Canvas.KEY_NUM7 && !statsOpen) {
               if(panelTransition) {
                  this.screen = 17;
                  transitionTarget = 7;
               }

               this.resetLayers(0);
               // Key 7 cycles the description panel: 0 closed, 1 scrollable text, 2 the sprite 15
               // frame 2 view, then closed again with the clock restarted.
               if(descPanel == 0) {
                  descTopLine = 0;
                  descPanel = 1;
                  panelState = 2;
               } else if(descPanel == 1) {
                  descPanel = 2;
                  panelState = 2;
               } else if(descPanel == 2) {
                  lastTickTime = System.currentTimeMillis();
                  descPanel = 0;
                  panelState = 0;
               }
            }

            // Up and down scroll the text only while panel 1 is open; with a panel open the cursor
            // does not move.
            if(descPanel == 1) {
               this.scrollDescription(keyCode, gameAction);
            }

            return;
         }

         if(moveState == 1) {
            // Any key moves on to 2; only a direction also arms the slide clip and stores its code
            // in swapDirection.
            moveState = 2;
            if(gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
               if(gameAction != Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                  if(gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                     if(gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                        this.spriteEngine.clipRects[2][0] = 1;
                        swapDirection = swapDown;
                     }
                  } else {
                     this.spriteEngine.clipRects[2][0] = 1;
                     swapDirection = swapUp;
                  }
               } else {
                  this.spriteEngine.clipRects[2][0] = 1;
                  swapDirection = swapLeft;
               }
            } else {
               this.spriteEngine.clipRects[2][0] = 1;
               swapDirection = swapRight;
            }

            return;
         }
         break;
      case 1:
         // Any key in state 1 stops waiting for the clear sound.
         waitSkipped = true;
         return;
      case 2:
         // Only Select or 5 skips the banner.
         if(gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            break;
         }

         bannerSkipped = true;
         return;
      // These states take no keys.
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
         this.handleDescriptionKey(keyCode, gameAction);
         return;
      case 96:
         // Any key stops waiting for the time-up sound.
         waitSkipped = true;
         break;
      default:
         break;
      }
   }

   public final void handleStartKey(int keyCode, int gameAction) {
      // Select or 5 sets startPressed, which updateStartScreen picks up on its next frame.
      if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
         startPressed = true;
      }
   }

   /**
    * Resuming restarts lastTickTime so the paused time is not charged.
    */
   public final void handlePauseKey(int keyCode, int gameAction) {
      // Only key -255 resumes; other keys leave the game paused.
      if(keyCode == -255) {
         this.setPauseLabel(new String("選單"));
         this.setMenuLabel(new String("暫停"));
         // resetLayers(0) forces a full board redraw after the pause screen.
         this.resetLayers(0);
         clearOnPause = false;
         lastTickTime = System.currentTimeMillis();
         this.screen = Game.resumeScreen;
      }
   }

   public final void handleLevelMenuKey(int keyCode, int gameAction) {
      // This menu moves vertically: up and down move the selection, -255 returns to the main menu,
      // and Select, 5 or -256 starts the chosen level.
      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == -255) {
               this.buildMainMenu();
               return;
            }

            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == -256) {
               String item;
               if((item = (String)this.menuItems.elementAt(this.selectedIndex)).equals(this.spriteEngine.texts[7][2])) {
                  // Levels are set one below the target because startLevel raises the index:
                  // texts[7][2] starts level 0, [7][3] level 1, [7][4] level 2 and [7][5] level 3;
                  // any other entry starts the level after the current index.
                  Game.levelIndex = -1;
               } else if(item.equals(this.spriteEngine.texts[7][3])) {
                  Game.levelIndex = 0;
               }

               if(item.equals(this.spriteEngine.texts[7][4])) {
                  Game.levelIndex = 1;
               } else if(item.equals(this.spriteEngine.texts[7][5])) {
                  Game.levelIndex = 2;
               }

               // Switches straight to play without a transition, so no resources are released
               // here.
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
    * Scrolls the description one line, stopping when the last page is shown; panelState 2 asks for a
    * redraw.
    */
   private void scrollDescription(int keyCode, int gameAction) {
      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            panelState = 2;
            if(descTopLine + pageSize < descLines.length) {
               ++descTopLine;
            }
         }

         return;
      }

      panelState = 2;
      if(descTopLine > 0) {
         --descTopLine;
      }
   }

   public final void handleCreditsKey(int keyCode, int gameAction) {
      // Leaving the credits returns to screen 15, not to the main menu.
      if(keyCode == -256) {
         this.screen = 15;
         return;
      }

      if(keyCode == -255) {
         this.screen = 15;
         return;
      }

      // Up and down scroll aboutLayout; Select also returns to screen 15.
      if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
         if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
            if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
               this.screen = 15;
            }

            return;
         }

         this.scrollDown(this.aboutLayout);
         return;
      }

      this.scrollUp(this.aboutLayout);
   }

   public final void drawHelp(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[2], this.helpLayout, false);
   }

   public final void render(Graphics graphics) {
      try {
         // The font is read once, from the first Graphics, and measures every later text.
         if(this.font == null) {
            this.font = graphics.getFont();
         }

         if(this.screen == 0) {
            this.drawLoadingScreen(graphics);
         } else if(this.screen == 1) {
            // labelMenu picks the text menu with arrows; otherwise the sprite menu with icons is
            // drawn.
            if(!labelMenu) {
               this.drawIconMenu(graphics);
            } else {
               this.drawLabelMenu(graphics);
            }
         } else if(this.screen == 5) {
            this.drawGameBoard(graphics);
         } else if(this.screen == 2) {
            this.drawAbout(graphics);
         } else if(this.screen == 6) {
            this.drawRanking(graphics);
         } else if(this.screen == 3) {
            this.drawHelp(graphics);
         } else if(this.screen == 13) {
            this.drawPaused(graphics);
         } else if(this.screen == 8) {
            this.drawStartScreen(graphics);
         } else if(this.screen == 14) {
            if("840".indexOf("SERIES40") == -1) {
               this.drawIconMenu(graphics);
            } else {
               this.drawLabelMenu(graphics);
            }
         } else if(this.screen == 9) {
            this.drawTransition(graphics);
         } else if(this.screen == 15) {
            this.drawHud(graphics);
         } else if(this.screen == 16) {
            this.drawCredits(graphics);
         } else if(this.screen == 17) {
            this.drawTransitionStep(graphics);
         }
      } catch (Exception e) {
         // A drawing exception frees the sprite resources and requests garbage collection, and the
         // rest of the frame is skipped.
         this.spriteEngine.freeResources();
         System.gc();
      }
   }

   public final void drawAbout(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[1], this.aboutLayout, false);
   }

   public final void drawIconMenu(Graphics graphics) {
      // Draws the menu background and its frame before the icon of the selected entry.
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 0);
      String item;
      // Menu entries start with a two-digit id that selects the icon.
      byte[] id = (item = (String)this.menuItems.elementAt(this.selectedIndex)).getBytes();
      // Subtracting 48 turns the ASCII digits into numbers: an id of 16 gives 1 * 10 + 6 = 16 and
      // icon frame 2.
      id[0] -= 48;
      id[1] -= 48;

      switch(id[0] * 10 + id[1]) {
      case 1:
         this.spriteEngine.draw(graphics, null, 0, 0, 0, 1, 1);
         return;
      case 2:
         // The sound entry shows icon 7 when its text contains the off text texts[0][7], else icon
         // 6.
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
      // Ids with no case draw no icon.
      default:
         break;
      }
   }

   public final void drawLabelMenu(Graphics graphics) {
      // labelX stays 0 for entries whose length is not 2, 3 or 4.
      int labelX = 0;
      this.spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      if("840".indexOf("G7") == -1) {
         // The arrows use the x values buildMainMenu worked out from the first entry.
         this.spriteEngine.drawPart(graphics, null, leftArrowX, 130, 9, 0, 0, 0);
         this.spriteEngine.drawPart(graphics, null, rightArrowX, 130, 9, 0, 0, 1);
      } else {
         this.spriteEngine.drawPart(graphics, null, leftArrowX, 145, 9, 0, 0, 0);
         this.spriteEngine.drawPart(graphics, null, rightArrowX, 145, 9, 0, 0, 1);
      }

      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 0);
      String item;
      char[] chars = (item = (String)this.menuItems.elementAt(this.selectedIndex)).toCharArray();
      // The entry text starts left of x 120 by about the width of its first characters. Example: a
      // two-character entry with a 16 px first character starts at 104.
      if(item.length() == 4) {
         if(item.indexOf(" ") != -1) {
            // With a space, half the second character's width and 2 px more are taken; without
            // one, the full second width less 1 px.
            labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) / 2 + 2);
         } else {
            labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) - 1);
         }
      } else if(item.length() == 3) {
         labelX = 120 - (this.font.charWidth(chars[0]) + this.font.charWidth(chars[1]) / 2);
      } else if(item.length() == 2) {
         labelX = 120 - this.font.charWidth(chars[0]);
      }

      if("840".indexOf("G7") == -1) {
         graphics.drawString(item, labelX, 130, Graphics.LEFT | Graphics.TOP);
         return;
      }

      graphics.drawString(item, labelX, 145, Graphics.LEFT | Graphics.TOP);
   }

   public final void drawRanking(Graphics graphics) {
      // The layout is null on the first draw after saveScore, so the labels are rebuilt from
      // highScores.
      if(this.scoreLayout == null) {
         this.buildRankingLabels();
      }

      this.drawSelectableList(graphics, this.scoreLabels, this.scoreLayout, false);
   }

   /**
    * Rows 0 and 1 show a value that blinks when selected; rows 2 to 5 stack upward from the bottom
    * edge in steps of entryHeight and are drawn yellow when selected.
    */
   public final void drawHud(Graphics graphics) {
      this.drawCheckerboard(graphics);
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(0, 0, 0);
      graphics.drawString(firstLabel, 0, 0, Graphics.LEFT | Graphics.TOP);
      // Row 0's value is left out on hidden frames while it is the edited entry and drawn on all
      // other frames.
      if(editedEntry == 0 && !entryHidden) {
         graphics.drawString("" + firstValue, firstValueX, 0, Graphics.LEFT | Graphics.TOP);
      } else if(editedEntry != 0) {
         graphics.drawString("" + firstValue, firstValueX, 0, Graphics.LEFT | Graphics.TOP);
      }

      graphics.drawString(secondLabel, 0, entryHeight, Graphics.LEFT | Graphics.TOP);
      if(editedEntry == 1 && !entryHidden) {
         graphics.drawString("" + secondValue, secondValueX, entryHeight, Graphics.LEFT | Graphics.TOP);
      } else if(editedEntry != 1) {
         graphics.drawString("" + secondValue, secondValueX, entryHeight, Graphics.LEFT | Graphics.TOP);
      }

      // Each lower row's colour is set before it is drawn: editedEntry 2 to 5 highlights
      // texts[19][3] to texts[19][6]. Example: entryHeight 20 places them at y 180, 200, 220 and
      // 240.
      if(editedEntry == 2) {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][3], lowerEntryX, 260 - entryHeight * 4, Graphics.LEFT | Graphics.TOP);
      if(editedEntry != 3) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][4], lowerEntryX, 260 - entryHeight * 3, Graphics.LEFT | Graphics.TOP);
      if(editedEntry != 4) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][5], lowerEntryX, 260 - entryHeight * 2, Graphics.LEFT | Graphics.TOP);
      if(editedEntry != 5) {
         graphics.setColor(0, 0, 0);
      } else {
         graphics.setColor(255, 255, 0);
      }

      graphics.drawString(this.spriteEngine.texts[19][6], lowerEntryX, 260 - entryHeight, Graphics.LEFT | Graphics.TOP);
   }

   public final void drawCredits(Graphics graphics) {
      this.drawMenuList(graphics, this.spriteEngine.texts[20], this.creditsLayout, false);
   }

   /**
    * Draws the play screen for playState and also moves play on: falling and exploding pieces,
    * cascadePhase 2, the blink-out count and the end of the drop-in all change here. exploded,
    * landedAny, justCleared and falling are 0 or 1 flags for this frame only.
    */
   public final void drawGameBoard(Graphics graphics) {
      int exploded = 0;
      int landedAny = 0;
      int justCleared = 0;
      int falling = 0;
      switch(playState) {
      case 0: {
         // panelState 0 is the normal board; panelState 2 redraws the open panel once and moves to 99, and
         // ranks 1 and 99 draw nothing so the panel stays on screen.
         if(panelState == 0) {
            // Cell positions use grid[1] and grid[2] as the origin, grid[3] and grid[4] as the
            // cell size and cellGap between cells. Example: grid[1] 10, width 25, gap 2 and column
            // 3 give x 10 + 27 * 3 = 91.
            int cursorX = layout.grid[1] + (layout.grid[3] + cellGap) * cursorCol;
            int y = layout.grid[2] + (layout.grid[4] + cellGap) * cursorRow;
            int prevX = layout.grid[1] + (layout.grid[3] + cellGap) * prevCursorCol;
            int prevY = layout.grid[2] + (layout.grid[4] + cellGap) * prevCursorRow;
            // While a slide clip is armed, this partial redraw is skipped.
            if(spriteEngine.clipRects[2][0] == 0) {
               // Flag 1 means only the cursor moved: the old cursor cell is redrawn with its
               // piece, then the new one, left out while cursorHidden so it blinks.
               if(spriteEngine.clipRects[0][0] == 1) {
                  spriteEngine.clipRects[0][1] = prevX;
                  spriteEngine.clipRects[0][2] = prevY;
                  if(prevCursorCol != cursorCol || cursorRow != prevCursorRow) {
                     this.drawBoardBase(graphics);
                     spriteEngine.draw(graphics, null, prevX, prevY, 2, cells[prevCursorRow][prevCursorCol].kind, 0);
                  }

                  // The cursor position is remembered for the next frame's partial redraw.
                  prevCursorCol = cursorCol;
                  prevCursorRow = cursorRow;
                  spriteEngine.clipRects[0][1] = cursorX;
                  spriteEngine.clipRects[0][2] = y;
                  this.drawBoardBase(graphics);
                  if(!cursorHidden) {
                     spriteEngine.draw(graphics, null, cursorX, y, 2, cells[cursorRow][cursorCol].kind, 0);
                  }
               } else {
                  this.drawBoardBase(graphics);
               }
            }

            if(spriteEngine.clipRects[0][0] != 1) {
               // gridMode is on during the full redraw and switched off whenever an explosion
               // frame is drawn and after the loop.
               spriteEngine.gridMode = true;
               // exploding is recomputed on each full redraw and stays true only while some piece
               // is not present.
               exploding = false;

               for(int col = 0; col < cells[0].length; ++col) {
                  for(int row = 0; row < cells.length; ++row) {
                     cells[row][col].swapOffset = 0;
                     int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
                     // A falling piece moves fallSpeed px a frame until it has covered dropCount
                     // rows, or columnCounts rows for a piece entering from above.
                     if(cells[row][col].present && cells[row][col].dropCount > 0 && dropping && !cells[row][col].settled) {
                        moveState = 99;
                        cascadePhase = 1;
                        cells[row][col].fallOffset += cells[row][col].fallSpeed;
                        falling = 1;
                        if(cells[row][col].targetY == 999) {
                           // A piece already on the board settles once it has fallen dropCount
                           // cell heights. Example: grid[4] 25 and dropCount 2 settle it at a
                           // fallOffset of 50 or more.
                           if(cells[row][col].fallOffset >= layout.grid[4] * cells[row][col].dropCount) {
                              cells[row][col].settled = true;
                              landedAny = 1;
                           }
                        } else {
                           y = layout.grid[2] + layout.grid[4] * row + cells[row][col].fallOffset;
                           // A piece from above settles after falling columnCounts cell heights.
                           if(cells[row][col].fallOffset >= layout.grid[4] * board.columnCounts[col]) {
                              cells[row][col].settled = true;
                              landedAny = 1;
                           }
                        }
                     }

                     // A landed piece whose dropCount equals columnCounts settles the whole column.
                     if(dropping && landedAny == 1 && cells[row][col].dropCount != 0 && cells[row][col].settled
                           && cells[row][col].dropCount == board.columnCounts[col]) {
                        this.settleColumn(col);
                        columnSettled = true;
                     }

                     // Pieces entering from above are drawn from their own start y, targetY; the
                     // others from their row plus the fall offset.
                     if(cells[row][col].targetY != 999 && cells[row][col].present) {
                        if(cells[row][col].targetY != 999) {
                           y = cells[row][col].targetY + cells[row][col].fallOffset;
                        }
                     } else {
                        y = layout.grid[2] + (layout.grid[4] + cellGap) * row + cells[row][col].fallOffset;
                     }

                     // Kind 99 is drawn as nothing.
                     if(cells[row][col].kind != 99) {
                        if(cells[row][col].targetY == 999) {
                           if(moveState == 0) {
                              // In idle input the cursor piece is left out on hidden frames, which
                              // makes it blink.
                              if(cursorHidden) {
                                 if(col != cursorCol || row != cursorRow) {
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
                        // on the board and marked alive again; exploding stays true meanwhile
                        // and updateState waits on it.
                        if(!cells[row][col].present) {
                           spriteEngine.gridMode = false;
                           if(!cells[row][col].marked) {
                              spriteEngine.draw(graphics, null, cellX, y, 2, 15, 0);
                              cells[row][col].marked = true;
                              exploding = true;
                           } else {
                              exploding = true;
                              spriteEngine.draw(graphics, null, cellX, y, 2, 15, 1);
                              cells[row][col].marked = false;
                              exploded = 1;
                              justCleared = 1;
                              cells[row][col].present = true;
                              // The cleared cell gets a new random kind from the board and counts
                              // as present again.
                              board.randomizeCell(col, row);
                           }
                        }
                     }
                  }
               }

               spriteEngine.gridMode = false;
            }

            // The cursor marker, sprite 7, is drawn over the board on every frame with panelState
            // 0.
            int markX = layout.grid[1] + (layout.grid[3] + cellGap) * cursorCol;
            int markY = layout.grid[2] + (layout.grid[4] + cellGap) * cursorRow;
            spriteEngine.draw(graphics, null, markX, markY, 7, 0, 0);
            this.drawScorePopups(graphics);
            this.drawStatus(graphics);
            // A piece cleared this frame starts the drop of the pieces above it.
            if(exploded == 1) {
               dropping = true;
            }

            // Phase 2 begins on the first frame where nothing fell or cleared and a column has
            // settled; updateState then waits for the popups.
            if(dropping && falling == 0 && justCleared == 0 && cascadePhase == 1 && columnSettled) {
               cascadePhase = 2;
               dropping = false;
            }

            // After a full idle redraw the cursor flag goes to 1, so later idle frames only redraw
            // the two cursor cells.
            if(moveState == 0 && spriteEngine.clipRects[0][0] != 1) {
               spriteEngine.clipRects[0][0] = 1;
            }

            // An open panel moves panelState to 1, so nothing is drawn until a key asks for a
            // redraw with 2.
            if(statsOpen || descPanel > 0) {
               panelState = 1;
            }
         } else if(panelState == 2) {
            this.drawPanel(graphics);
            panelState = 99;
         }

         this.directionsLocked = false;
         break;
      }
      case 1:
         // Level cleared: board base, sprites 1 and 10 and the status area.
         this.drawBoardBase(graphics);
         spriteEngine.draw(graphics, null, 0, 0, 1, 0, 0);
         spriteEngine.draw(graphics, null, 0, 0, 10, 0, 0);
         this.drawStatus(graphics);
         this.directionsLocked = false;
         break;
      case 2:
         this.drawBanner(graphics);
         this.directionsLocked = false;
         break;
      case 94:
         // Draws the description over the board once descLines exists.
         if(descLines != null) {
            this.spriteEngine.gridMode = false;
            this.drawBoardBase(graphics);
            this.spriteEngine.draw(graphics, null, 0, 0, 1, 0, 1);
            this.drawDescription(graphics, descLines, descLayout, false);
            this.drawStatus(graphics);
         }
         break;
      case 95:
         this.drawSlide(graphics);
         break;
      case 96:
         // Time up: the status area in full, the board without the blink marker, then sprite 8 on
         // top.
         this.spriteEngine.clipRects[5][0] = 0;
         this.drawCells(graphics, true);
         this.drawStatus(graphics);
         spriteEngine.draw(graphics, null, 0, 0, 8, 0, 0);
         this.directionsLocked = false;
         break;
      case 97:
         this.drawBoardBase(graphics);
         this.spriteEngine.drawSequence(graphics, closingSequence);
         this.drawStatus(graphics);
         // When the closing animation ends, the description is rewrapped for levelTextRect, where the
         // in-play panel shows it.
         if(SpriteRenderer.isSequenceDone(closingSequence)) {
            playState = 99;
            descLines = this.wrapText(this.font, this.spriteEngine.texts[Game.levelIndex + 7], layout.levelTextRect[3]);
            descLayout = this.computeTextLayout(this.font, descLines, layout.levelTextRect[3], layout.levelTextRect[4]);
         }
         break;
      case 98:
         this.drawCells(graphics, false);
         // clipRects[5][0] set to 1 means only the lives are redrawn; firstRun sets it after the
         // first frame.
         if(this.spriteEngine.clipRects[5][0] == 0) {
            this.drawStatus(graphics);
         } else {
            this.drawLives(graphics);
         }

         if(firstRun) {
            this.spriteEngine.clipRects[5][0] = 1;
         }

         // blinkOutFrame counts frames in this state; after blinkOutFrames frames a reshuffle drops in a new
         // board, otherwise the level is cleared with sound 2.
         if(blinkOutFrame == blinkOutFrames) {
            blinkOutFrame = 0;
            if(reshuffling) {
               this.startLevel();
            } else {
               Game.soundPlayer.play(2);
               playState = 1;
            }

            this.spriteEngine.clipRects[5][0] = 0;
            break;
         }

         ++blinkOutFrame;
         break;
      case 99: {
         int settled = 0;
         this.drawBoardBase(graphics);
         spriteEngine.gridMode = true;

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[0].length; ++col) {
               int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
               // fallOffset is subtracted, so pieces start above their cells and move down.
               int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row - cells[row][col].fallOffset;
               spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
               if(cells[row][col].fallOffset > 0) {
                  // fallOffset drops by fallSpeed each frame. Example: offset 209 and speed 20
                  // reach 9 after ten frames and -11 on the eleventh, which is clamped to 0 and
                  // ends the drop-in; a piece that lands exactly on 0 does not end it.
                  cells[row][col].fallOffset -= cells[row][col].fallSpeed;
                  if(cells[row][col].fallOffset < 0) {
                     cells[row][col].fallOffset = 0;
                     settled = 1;
                  }
               }
            }
         }

         spriteEngine.gridMode = false;
         if(spriteEngine.clipRects[5][0] == 0) {
            this.drawStatus(graphics);
         } else {
            this.drawLives(graphics);
         }

         if(firstRun) {
            spriteEngine.clipRects[5][0] = 1;
         }

         // Play resumes with lastTickTime reset, so the drop-in time is not charged to the timer.
         if(settled == 1) {
            playState = 0;
            spriteEngine.clipRects[5][0] = 0;
            lastTickTime = System.currentTimeMillis();
         }
         break;
      }
      default:
         break;
      }

      // Clip and colour are left as the full screen and red for whatever draws next.
      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 0, 0);
   }

   public final void drawStartScreen(Graphics graphics) {
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 0);
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 2);
      this.spriteEngine.drawPart(graphics, null, 0, 0, 0, 0, 0, 3);
      graphics.setClip(0, 0, 240, 260);
   }

   public final void drawPaused(Graphics graphics) {
      // clearOnPause is set by onResume and cleared on resume; while set, the screen is blacked
      // out under the pause sprite.
      if(clearOnPause) {
         graphics.setClip(0, 0, 240, 260);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 240, 260);
      }

      this.spriteEngine.draw(graphics, null, 0, 0, 5, 0, 0);
   }

   /**
    * The title is drawn once, centred. The bar's inner width is 240 * progress / 100 -
    * 2, so 118 px at 50%; at 0% it is negative and fillRect draws nothing.
    */
   public final void drawLoadingScreen(Graphics graphics) {
      if(this.titleImage != null) {
         graphics.setColor(0, 0, 0);
         graphics.setClip(0, 0, 240, 260);
         graphics.fillRect(0, 0, 240, 260);
         graphics.drawImage(this.titleImage, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
         this.titleImage = null;
      }

      // A white strip 5 px high at y 255 frames the red bar drawn inside it.
      graphics.setColor(16777215);
      graphics.fillRect(0, 255, 240, 5);
      graphics.setColor(16711680);
      graphics.fillRect(1, 256, 240 * this.loadProgress / 100 - 2, 3);
   }

   public final void setLoadProgress(int progress) {
      // Flushing right away shows each step while onCreate is still running.
      this.loadProgress = progress;
      flushGraphics();
   }

   public final void drawBoardBase(Graphics graphics) {
      this.spriteEngine.draw(graphics, null, 0, 0, 1, 0, 0);
   }

   /**
    * Two-frame blink: a cell marked last frame shows explosion frame 1 and is removed, and the
    * cell picked by updateState shows frame 0 and is marked for the next frame; hideMarker skips
    * the picking, as on the time-up screen.
    */
   public final void drawCells(Graphics graphics, boolean hideMarker) {
      this.drawBoardBase(graphics);

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[0].length; ++col) {
            int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
            int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
            if(cells[row][col].marked) {
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, 15, 1);
               cells[row][col].marked = false;
               cells[row][col].present = false;
            }

            if(cells[row][col].present) {
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
            }

            if(!hideMarker && blinkCol == col && blinkRow == row) {
               cells[row][col].marked = true;
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, 15, 0);
            }
         }
      }
   }

   public final void drawStatus(Graphics graphics) {
      this.drawScore(graphics);
      this.drawTimerBar(graphics);
      // The level number is drawn as two digits: indexes 0 to 8 show 0 and index + 1, index 9
      // shows 1 and 0. Example: index 4 shows 05.
      if(Game.levelIndex < 9) {
         this.spriteEngine.draw(graphics, null, layout.levelTensX, layout.levelTensY, 3, 0, 0);
         this.spriteEngine.draw(graphics, null, layout.levelUnitsX, layout.levelUnitsY, 3, 0, Game.levelIndex + 1);
      } else {
         this.spriteEngine.draw(graphics, null, layout.levelTensX, layout.levelTensY, 3, 0, 1);
         this.spriteEngine.draw(graphics, null, layout.levelUnitsX, layout.levelUnitsY, 3, 0, 0);
      }

      this.drawPanel(graphics);
      this.drawLives(graphics);
   }

   /**
    * Each popup shows a sign sprite and its digits, rises speed px and loses one ttl a frame.
    */
   public final void drawScorePopups(Graphics graphics) {
      for(int p = 0; p < board.scoreCount; ++p) {
         if(board.effects[p].ttl > 0) {
            // Popups sit at their cell plus a rising offsetY; the sign sprite goes one digit width
            // to the left of the digits.
            int popupX = layout.grid[1] + (layout.grid[3] + cellGap) * board.effects[p].column;
            int popupY = layout.grid[2] + (layout.grid[4] + cellGap) * board.effects[p].row + board.effects[p].offsetY;
            this.spriteEngine.draw(graphics, null, popupX - layout.digitWidth, popupY, 13, 0, 10);
            byte[] digits = new StringBuffer().append("").append(board.effects[p].points).toString().getBytes();

            for(int d = 0; d < digits.length; ++d) {
               // ASCII digits minus 48 give the digit frames 0 to 9.
               digits[d] -= 48;
               int digitX = popupX + layout.digitWidth * d;
               this.spriteEngine.draw(graphics, null, digitX, popupY, 13, 0, digits[d]);
            }

            board.effects[p].offsetY -= board.effects[p].speed;
            board.effects[p].ttl--;
            // ttl passes 4 exactly once, so the points, the extra life from kind 14 (at most 5)
            // and the bonus rate from kind 13 apply once per popup.
            if(board.effects[p].ttl == 4) {
               // Points are only added while the score is below 99999.
               if(score < 99999) {
                  score += board.effects[p].points;
               }

               if(board.effects[p].kind == 14 && lives < 5) {
                  ++lives;
               }

               if(board.effects[p].kind == 13) {
                  this.resetTimer(1);
                  bonusRateState = 1;
               }

               if(!Game.soundPlayer.isPlaying() && !effectsMuted) {
                  Game.soundPlayer.play(5);
               }
            }
         }
      }
   }

   public final void drawTransition(Graphics graphics) {
      // Clears a 240 by 280 area black before the background and the parts.
      graphics.setClip(0, 0, 240, 280);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 280);
      spriteEngine.draw(graphics, null, 0, 0, 0, 0, 0);
      int offsetX = partX - layout.slideStartX;
      int offsetY = partY - layout.slideStartY;

      // Parts before slidePart have left and are not drawn; the moving part is drawn shifted by
      // its distance from the slide origin, and later parts at rest.
      for(int part = 5; part >= 1; --part) {
         if(part >= slidePart) {
            if(part == slidePart) {
               spriteEngine.drawPart(graphics, null, offsetX, offsetY, 11, 0, part, 0);
            } else {
               spriteEngine.drawPart(graphics, null, 0, 0, 11, 0, part, 0);
            }
         }
      }
   }

   private void drawTransitionStep(Graphics graphics) {
      this.spriteEngine.draw(graphics, null, 0, 0, 19, 0, 0);
   }

   public final void drawLives(Graphics graphics) {
      for(int life = 0; life < lives; ++life) {
         // lifeX and lifeY hold one position per life; lives stays between 0 and 5 through
         // startLevel, key 0 and drawScorePopups.
         this.spriteEngine.draw(graphics, null, layout.lifeX[life], layout.lifeY[life], 17, 0, 0);
      }
   }

   // Animates two cells trading places; direction 0 up, 1 down, 2 left, 3 right.
   private void drawSlide(Graphics graphics) {
      int done = 0;
      int moving = 0;
      // Flag 0 means no direction was armed, so the whole board base is drawn instead of the
      // two-cell clip.
      if(this.spriteEngine.clipRects[2][0] == 0) {
         this.drawBoardBase(graphics);
      } else {
         int slideX = layout.grid[1] + (layout.grid[3] + cellGap) * slideCol;
         int slideY = layout.grid[2] + (layout.grid[4] + cellGap) * slideRow;
         // The clip covers the cursor cell and its neighbour: up and left start one cell before
         // it, down and right at it.
         if(slideDirection == 0) {
            this.spriteEngine.clipRects[2][1] = slideX;
            this.spriteEngine.clipRects[2][2] = slideY - layout.cellHeight;
            this.spriteEngine.clipRects[2][3] = layout.cellWidth;
            this.spriteEngine.clipRects[2][4] = layout.cellHeight * 2;
         } else if(slideDirection == 1) {
            this.spriteEngine.clipRects[2][1] = slideX;
            this.spriteEngine.clipRects[2][2] = slideY;
            this.spriteEngine.clipRects[2][3] = layout.cellWidth;
            this.spriteEngine.clipRects[2][4] = layout.cellHeight * 2;
         } else if(slideDirection == 2) {
            this.spriteEngine.clipRects[2][1] = slideX - layout.cellWidth;
            this.spriteEngine.clipRects[2][2] = slideY;
            this.spriteEngine.clipRects[2][3] = layout.cellWidth * 2;
            this.spriteEngine.clipRects[2][4] = layout.cellHeight;
         } else if(slideDirection == 3) {
            this.spriteEngine.clipRects[2][1] = slideX;
            this.spriteEngine.clipRects[2][2] = slideY;
            this.spriteEngine.clipRects[2][3] = layout.cellWidth * 2;
            this.spriteEngine.clipRects[2][4] = layout.cellHeight;
         }

         this.drawBoardBase(graphics);
      }

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[0].length; ++col) {
            // Both cells draw their neighbour's piece and shift it slideStep px a frame in
            // opposite directions; the swap is done when the shift reaches one cell size.
            // swapOffset is cleared by drawGameBoard's next full redraw.
            switch(slideDirection) {
            case 0:
               if(row == slideRow && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row - 1][col].kind, 0);
                  cells[row][col].swapOffset -= slideStep;
                  break;
               }

               if(row == slideRow - 1 && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row + 1][col].kind, 0);
                  cells[row][col].swapOffset += slideStep;
                  if(cells[row][col].swapOffset >= layout.grid[4]) {
                     done = 1;
                  }
               }
               break;
            case 1:
               if(row == slideRow && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row + 1][col].kind, 0);
                  cells[row][col].swapOffset += slideStep;
                  if(cells[row][col].swapOffset >= layout.grid[4]) {
                     done = 1;
                  }
                  break;
               }

               if(row == slideRow + 1 && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row + cells[row][col].swapOffset;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row - 1][col].kind, 0);
                  cells[row][col].swapOffset -= slideStep;
               }
               break;
            case 2:
               if(row == slideRow && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col + cells[row][col].swapOffset;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col - 1].kind, 0);
                  cells[row][col].swapOffset -= slideStep;
                  break;
               }

               if(row == slideRow && col == slideCol - 1) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col + cells[row][col].swapOffset;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col + 1].kind, 0);
                  cells[row][col].swapOffset += slideStep;
                  if(cells[row][col].swapOffset >= layout.grid[3]) {
                     done = 1;
                  }
               }
               break;
            case 3:
               if(row == slideRow && col == slideCol) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col + cells[row][col].swapOffset;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col + 1].kind, 0);
                  cells[row][col].swapOffset += slideStep;
                  if(cells[row][col].swapOffset >= layout.grid[3]) {
                     done = 1;
                  }
                  break;
               }

               if(row == slideRow && col == slideCol + 1) {
                  moving = 1;
                  int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col + cells[row][col].swapOffset;
                  int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
                  this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col - 1].kind, 0);
                  cells[row][col].swapOffset -= slideStep;
               }
               break;
            default:
               break;
            }

            // Cells outside the swap draw their own piece in place.
            if(moving == 0) {
               int cellX = layout.grid[1] + (layout.grid[3] + cellGap) * col;
               int cellY = layout.grid[2] + (layout.grid[4] + cellGap) * row;
               this.spriteEngine.draw(graphics, null, cellX, cellY, 2, cells[row][col].kind, 0);
            }

            moving = 0;
         }
      }

      // The status area is drawn only on the full-redraw path.
      if(this.spriteEngine.clipRects[2][0] == 0) {
         this.drawStatus(graphics);
      }

      // Back to state 0 with swapEnded set, so updateState skips one frame before resolving
      // matches.
      if(done == 1) {
         this.spriteEngine.clipRects[2][0] = 0;
         this.spriteEngine.clipRects[0][0] = 0;
         this.spriteEngine.clipRects[3][0] = 0;
         this.spriteEngine.gridMode = true;
         playState = 0;
         swapEnded = true;
      }
   }

   private void drawTimerBar(Graphics graphics) {
      int shown;
      // The part of the bar up to timerWarning uses frame 1 and the rest frame 0; when flippedLayout is false
      // the lengths go into the other pair of override slots.
      if(timer <= layout.barLength) {
         shown = timer;
      } else {
         shown = layout.barLength;
      }

      // The bar blinks once the remaining time is below the warning level.
      if(timer <= timerWarning) {
         // barHidden flips each frame below the warning level and the bar is only drawn while
         // it is false.
         if(!barHidden) {
            barHidden = true;
         } else {
            barHidden = false;
         }
      }

      if(!barHidden) {
         this.spriteEngine.cropEnabled = true;
         this.spriteEngine.crop[0] = 0;
         this.spriteEngine.crop[1] = 0;
         this.spriteEngine.crop[2] = 0;
         // The first segment, frame 1, covers up to timerWarning; the rest is frame 0. Example:
         // timerWarning 6 and shown 40 give a 6 px first segment and a 34 px second one starting
         // at 6.
         if(shown >= timerWarning) {
            this.spriteEngine.crop[3] = timerWarning;
         } else {
            this.spriteEngine.crop[3] = shown;
         }

         if(!flippedLayout) {
            this.spriteEngine.crop[2] = this.spriteEngine.crop[3];
            this.spriteEngine.crop[3] = 0;
         }

         this.spriteEngine.draw(graphics, null, 0, 0, 16, 2, 1);
         if(shown > timerWarning) {
            this.spriteEngine.crop[0] = 0;
            this.spriteEngine.crop[1] = timerWarning;
            this.spriteEngine.crop[2] = 0;
            this.spriteEngine.crop[3] = shown - timerWarning;
            if(!flippedLayout) {
               this.spriteEngine.crop[0] = this.spriteEngine.crop[1];
               this.spriteEngine.crop[2] = this.spriteEngine.crop[3];
               this.spriteEngine.crop[1] = 0;
               this.spriteEngine.crop[3] = 0;
            }

            this.spriteEngine.draw(graphics, null, 0, 0, 16, 2, 0);
         }

         // Cropping is switched off so later draws are not cut.
         this.spriteEngine.cropEnabled = false;
      }
   }

   public final void drawScore(Graphics graphics) {
      // Score digits are right-aligned in five slots and padded with digit 0. Example: 347 draws
      // 0, 0, 3, 4, 7 in slots 0 to 4.
      String digitsText = new StringBuffer().append("").append(score).toString();
      byte[] digits;
      int index = (digits = digitsText.getBytes()).length - 1;

      for(int slot = 4; slot >= 0; --slot) {
         if(index >= 0) {
            digits[index] -= 48;
            this.spriteEngine.draw(graphics, null, layout.scoreX[slot], layout.scoreY[slot], 3, digits[index], 0);
         } else {
            this.spriteEngine.draw(graphics, null, layout.scoreX[slot], layout.scoreY[slot], 3, 0, 0);
         }

         --index;
      }
   }

   /**
    * timerStep is the loss per second, timeLimit divided by the step count of the level, so a full bar
    * lasts about that many seconds. Example: 100 / 2 per tick from 100 reaches below 0 after 51
    * seconds. Kind 0 uses the normal table, any other kind the bonus table.
    */
   private void resetTimer(int kind) {
      if(kind == 0) {
         timerStep = timeLimit / timeSteps[Game.levelIndex];
      } else {
         timerStep = timeLimit / bonusTimeSteps[Game.levelIndex];
      }

      barHidden = false;
      timer = timeLimit;
      // The warning level is three ticks; with timerStep 2 it is 6.
      timerWarning = timerStep * 3;
   }

   /**
    * Kind 0 clears the flags of rows 0, 2 and 3, sets row 4's flag, returns row 5 to full status
    * drawing and sets panelState 0; other kinds do nothing.
    */
   private void resetLayers(int kind) {
      switch(kind) {
      case 0:
         this.spriteEngine.clipRects[0][0] = 0;
         this.spriteEngine.clipRects[2][0] = 0;
         this.spriteEngine.clipRects[3][0] = 0;
         this.spriteEngine.clipRects[4][0] = 1;
         this.spriteEngine.clipRects[5][0] = 0;
         panelState = 0;
         break;
      default:
         break;
      }
   }

   private void drawPanel(Graphics graphics) {
      // With no panel open, frame 0 of sprite 15, the closed panel, is drawn.
      if(!statsOpen && descPanel == 0) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 0);
         return;
      }

      if(statsOpen) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 1);
         // Stats: frame 1, then each of the 15 types' icon and two-digit tally.
         for(int type = 0; type < 15; type++) {
            spriteEngine.draw(graphics, null, 0, 0, 15, 1, type);
            byte[] digits = new StringBuffer().append("").append(board.tileCounts[type]).toString().getBytes();
            int index = digits.length - 1;
            // Tallies are drawn right-aligned in two slots with frames 10 + digit; a missing tens
            // digit also uses frame 10, the frame of digit 0, so 7 shows as 07, and tallies over
            // 99 show their last two digits.
            for(int slot = 1; slot >= 0; slot--) {
               if(index < 0) {
                  spriteEngine.draw(graphics, null, layout.countX[type][slot], layout.countY[type][slot], 3, 10, 0);
               } else {
                  digits[index] -= 48;
                  spriteEngine.draw(graphics, null, layout.countX[type][slot], layout.countY[type][slot], 3, 10 + digits[index], 0);
               }

               index--;
            }
         }

         return;
      }

      // Description panel 1 draws frame 3 and the scrolled text; panel 2 draws only frame 2.
      if(descPanel == 1) {
         spriteEngine.draw(graphics, null, 0, 0, 15, 0, 3);
         this.drawScrollList(graphics, descLines, descLayout, false);
         return;
      }

      if(descPanel == 2) {
         this.spriteEngine.draw(graphics, null, 0, 0, 15, 0, 2);
      }
   }

   private void drawBanner(Graphics graphics) {
      // Levels 2, 3, 7 and 9 each have a banner background, frames 1 to 4 of sprite 1; the text is
      // drawn over it.
      if(Game.levelIndex == 2) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 1, 0);
      } else if(Game.levelIndex == 3) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 2, 0);
      }

      if(Game.levelIndex == 7) {
         this.spriteEngine.draw(graphics, null, 0, 0, 1, 3, 0);
      }

      if(Game.levelIndex == 9) {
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
         graphics.setClip(layout.bannerRect[1], layout.bannerRect[2], layout.bannerRect[3], layout.bannerRect[4]);
      } else {
         graphics.setClip(0, 0, 238, 260);
      }

      graphics.drawString(this.bannerText, bannerX, bannerY, Graphics.LEFT | Graphics.TOP);
      // The text moves step px left each frame. Example: step 4 and a 300 px text pass -300 after
      // 136 frames, when updateState ends the banner.
      bannerX -= step;
   }

   private void drawScrollTextWide(Graphics graphics) {
      String visible = this.bannerText;
      // Once characters have been dropped, only the rest of the text is drawn.
      if(this.charIndex != 0) {
         visible = this.bannerText.substring(this.charIndex, this.bannerText.length());
      }

      graphics.setClip(0, 0, 240, 260);
      graphics.setColor(255, 255, 255);
      graphics.drawString(visible, bannerX, bannerY, Graphics.LEFT | Graphics.TOP);
      // The text stops at the left edge instead of leaving the screen.
      if(bannerX > 0) {
         bannerX -= step;
      }

      // Once the text reaches the left edge, drop one leading character every few frames.
      if(bannerX <= 0 && this.charIndex < this.bannerText.length()) {
         // dropDelay counts down 3, 2, 1, 0, so one character drops every fourth frame.
         if(this.dropDelay == 0) {
            this.dropDelay = 3;
            ++this.charIndex;
            return;
         }

         --this.dropDelay;
      }
   }
}
