/*
 * Shows a high-score table and, when a new score places, first lets the player enter a name on a
 * letter grid. configure stores the request in static fields and finds the rank; the constructor
 * then calls onEnter, which prerenders the current mode into a 176x208 offscreen buffer and, in
 * name entry, shifts the table down to make room for the new score. update reads keys to move the
 * cursor, build the name and save it, then leaves through changeScreen or sendScreenCommand. paint
 * copies the buffer to the screen and draws the parts that pulse each frame: the new table row, or
 * the typed name and cursor box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Screen {
   /**
    * Picked with (column + row) % 2, so neighbouring letter cells alternate and form a
    * checkerboard.
    */
   private static final int[] GRID_COLORS = new int[]{0xff222222, 0xff111111};
   /**
    * One background per table row, indexed by entry index 0 to 4.
    */
   private static final int[] ROW_COLORS = new int[]{0xff000000, 0xff333333, 0xff000000, 0xff333333, 0xff000000};
   /**
    * Makes loadTexts read the pak only once; texts stays in memory after the pak cache is cleared.
    */
   private static boolean textsLoaded = false;
   private static boolean continueAfterEntry;
   private static int nextState;
   private static int entryCount;
   private static int scoreBase;
   private static int nameBase;
   private static int newScoreSlot;
   private static boolean clearNewScore;
   private static boolean formatScores;
   /**
    * Index where the new score goes, or -1 when it does not place; onEnter uses it to insert,
    * update to store the name, paint to highlight the row.
    */
   private static int rank = -1;
   /**
    * 1 is name entry and 0 is the table; for any other value onEnter, update and paint do nothing.
    */
   private static int mode = 1;
   /**
    * Grid cell under the cursor: cursorX wraps within 0..6 and cursorY within 0..3.
    */
   private int cursorX = 0;
   private int cursorY = 0;
   private static String[] texts;
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Name being typed in mode 1, at most six letters long.
    */
   private StringBuffer name;

   private static void loadTexts() {
      if(textsLoaded) {
         return;
      } else {
         textsLoaded = true;
         Platform.loadPak("/highscore.pak");
         texts = Platform.split(Platform.decodeString(Platform.readEntry(0)), '\n');
         Platform.clearCache();
      }
   }

   // Returns the rank reached by the new score, or -1
   public static int configure(boolean continueAfter, int state, int count, int scoreStart, int nameStart, int scoreSlot, boolean clearScore, boolean formatted) {
      // Each call starts in name entry; onEnter falls through to the table when no rank is found.
      mode = 1;
      continueAfterEntry = continueAfter;
      nextState = state;
      entryCount = count;
      scoreBase = scoreStart;
      nameBase = nameStart;
      newScoreSlot = scoreSlot;
      clearNewScore = clearScore;
      formatScores = formatted;
      rank = -1;
      // A negative slot means there is no new score, so rank stays -1. Otherwise the first stored
      // score strictly below the new one gives the rank: stored 500, 300, 100 and new 300 give
      // rank 2, because a tie does not push an entry down.
      if(scoreSlot >= 0) {
         for(int index = 0; index < count; ++index) {
            if(MainCanvas.getSettingInt(scoreSlot) > MainCanvas.getSettingInt(scoreStart + index)) {
               rank = index;
               break;
            }
         }
      }

      return rank;
   }

   public HighScoreScreen() {
      // Renders at once, so configure must have run first.
      this.onEnter();
   }

   public final void onKey(int newMode) {
      // Only records the mode; the buffer is redrawn for it on the next onEnter.
      mode = newMode;
   }

   public final void onEnter() {
      loadTexts();
      // A new buffer is made on every call.
      this.buffer = Image.createImage(176, 208);
      this.bufferGraphics = this.buffer.getGraphics();
      int footerLine;
      String scoreText;
      switch(mode) {
      case 1:
         if(rank >= 0) {
            // Copies from the bottom up so each entry is read before it is overwritten, and the
            // last entry drops off. With entryCount 5 and rank 1, slots 4<-3, 3<-2 and 2<-1 are
            // copied, and slot 1 then takes the new score.
            for(int index = entryCount - 1; index > rank; --index) {
               MainCanvas.setSettingInt(scoreBase + index, MainCanvas.getSettingInt(scoreBase + index - 1));
               MainCanvas.setSettingString(nameBase + index, MainCanvas.getSettingString(nameBase + index - 1));
            }

            // The name at this rank still holds the old one until update stores the typed name.
            MainCanvas.setSettingInt(scoreBase + rank, MainCanvas.getSettingInt(newScoreSlot));
            this.name = new StringBuffer("");
            this.bufferGraphics.setColor(0xff222222);
            this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            Platform.setFont(16);
            Platform.drawText(this.bufferGraphics, texts[0], 0xff00ff00, 0xffffffff, 0, 0, 176, 30, 0, Graphics.HCENTER | Graphics.VCENTER);
            scoreText = formatScores?Platform.formatScore(MainCanvas.getSettingInt(newScoreSlot)):String.valueOf(MainCanvas.getSettingInt(newScoreSlot));
            Platform.setFont(16);
            Platform.drawText(this.bufferGraphics, scoreText, 0xff00ff00, 0xffffffff, 0, 32, 176, 26, 0, Graphics.HCENTER | Graphics.VCENTER);

            // 7x4 letter grid
            for(int column = 0; column < 7; ++column) {
               for(int row = 0; row < 4; ++row) {
                  this.bufferGraphics.setColor(GRID_COLORS[(column + row) % 2]);
                  this.bufferGraphics.fillRect(32 + column * 16, 50 + row * 16, 16, 16);
                  int letter;
                  // Letter index is row * 7 + column, so cells 26 and 27 (row 3, columns 5 and 6)
                  // stay blank; paint places the cursor box on the same 32/50 origin and 16-pixel
                  // step.
                  if((letter = row * 7 + column) < 26) {
                     Platform.setFont(16);
                     Platform.drawText(this.bufferGraphics, String.valueOf((char)('A' + letter)), 0xff00ff00, 0xffffffff, 32 + column * 16, 50 + row * 16, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            }

            Platform.setFont(8);
            Platform.drawText(this.bufferGraphics, texts[1], 0xff00ff00, 0xffffffff, 0, 0, 176, 208, 0, Graphics.BOTTOM | Graphics.LEFT);
            Platform.setFont(8);
            // The index into texts of the footer drawn after the switch, at the bottom right.
            footerLine = 2;
            break;
         }

         // No rank was found, so the mode becomes the table view and execution falls into case 0,
         // rendering the table in this same call.
         mode = 0;
      case 0:
         if(clearNewScore) {
            // Resets the pending score slot to 0 once the table is shown.
            MainCanvas.setSettingInt(newScoreSlot, 0);
         }

         this.bufferGraphics.setColor(0xff222222);
         this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
         Platform.setFont(0);
         Platform.drawText(this.bufferGraphics, texts[3], 0xff00ff00, 0xffffffff, 0, 0, 176, 30, 0, Graphics.HCENTER | Graphics.VCENTER);

         // Rows are 28 pixels tall from y = 31; the name is left-aligned in the first 104 pixels
         // and the score right-aligned in 67 pixels from x = 107.
         for(int index = 0; index < entryCount; ++index) {
            this.bufferGraphics.setColor(ROW_COLORS[index]);
            this.bufferGraphics.fillRect(1, 31 + 28 * index, 174, 28);
            Platform.setFont(0);
            Platform.drawText(this.bufferGraphics, MainCanvas.getSettingString(nameBase + index), 0xffeeeeee, 0xffffffff, 2, 32 + 28 * index, 104, 26, 0, Graphics.BOTTOM | Graphics.LEFT);
            scoreText = formatScores?Platform.formatScore(MainCanvas.getSettingInt(scoreBase + index)):String.valueOf(MainCanvas.getSettingInt(scoreBase + index));
            Platform.setFont(8);
            Platform.drawText(this.bufferGraphics, scoreText, 0xffffff00, 0xffffffff, 107, 32 + 28 * index, 67, 26, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }

         Platform.setFont(8);
         footerLine = 5;
         break;
      default:
         return;
      }

      Platform.drawText(this.bufferGraphics, texts[footerLine], 0xff00ff00, 0xffffffff, 0, 0, 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
   }

   public final void update() {
      switch(mode) {
      case 0:
         // In the table view only this key leaves, through changeScreen(nextState).
         if(MainCanvas.isJustPressed(131072)) {
            break;
         }

         return;
      case 1:
         // Each arrow wraps around the 7x4 grid, so moving left from column 0 goes to column 6.
         if(MainCanvas.isJustPressed(16400)) {
            --this.cursorX;
            if(this.cursorX < 0) {
               this.cursorX = 6;
            }
         } else if(MainCanvas.isJustPressed(32832)) {
            ++this.cursorX;
            if(this.cursorX >= 7) {
               this.cursorX = 0;
            }
         } else if(MainCanvas.isJustPressed(4100)) {
            --this.cursorY;
            if(this.cursorY < 0) {
               this.cursorY = 3;
            }
         } else if(MainCanvas.isJustPressed(8448)) {
            ++this.cursorY;
            if(this.cursorY >= 4) {
               this.cursorY = 0;
            }
         } else if(MainCanvas.isJustPressed(4456480)) {
            // Picking cell 26 or 27, or typing a seventh letter, does nothing.
            int letter = this.cursorX + this.cursorY * 7;
            if(this.name.length() < 6 && letter < 26) {
               this.name.append((char)('A' + letter));
            }
         } else if(MainCanvas.isJustPressed(2228224)) {
            // an empty name is replaced by the default name
            if(this.name.length() == 0) {
               this.name.append("SOTODO");
            } else {
               // Otherwise the key deletes the last letter.
               this.name.setLength(this.name.length() - 1);
            }
         } else if(MainCanvas.isJustPressed(65536)) {
            // Confirming with an empty name only fills in the default, so a second press is needed
            // to save it.
            if(this.name.length() == 0) {
               this.name.append("SOTODO");
               return;
            }

            // Writes the name into the slot opened by onEnter, which completes the insertion, then
            // persists the settings.
            MainCanvas.setSettingString(nameBase + rank, this.name.toString());
            MainCanvas.saveSettings();
            // If continueAfterEntry is set, break reaches changeScreen(nextState); otherwise
            // sendScreenCommand(0) is sent and the screen stays as it is.
            if(continueAfterEntry) {
               break;
            }

            MainCanvas.sendScreenCommand(0);
         }

         return;
      default:
         return;
      }

      MainCanvas.changeScreen(nextState);
   }

   public final void paint(Graphics graphics) {
      switch(mode) {
      case 0:
         // Repaints the new row into the buffer every frame, so the pulse colour stays on it until
         // onEnter redraws the table.
         if(rank >= 0 && rank < entryCount) {
            // A triangle wave over 8 frames: 0,1,2,3 then 3,2,1,0. Pulse 0 gives (255,255,0)
            // yellow and pulse 3 gives (0,0,255) blue; pulse 1 gives (170,170,85).
            int pulse = MainCanvas.getFrameCount() / 4 % 2 == 0?MainCanvas.getFrameCount() % 4:3 - MainCanvas.getFrameCount() % 4;
            this.bufferGraphics.setColor(255 - 255 * pulse / 3, 255 - 255 * pulse / 3, 255 * pulse / 3);
            this.bufferGraphics.fillRect(1, 31 + 28 * rank, 174, 28);
            Platform.setFont(0);
            Platform.drawText(this.bufferGraphics, MainCanvas.getSettingString(nameBase + rank), 0xffeeeeee, 0xffffffff, 2, 32 + 28 * rank, 104, 26, 0, Graphics.BOTTOM | Graphics.LEFT);
            String scoreText = formatScores?Platform.formatScore(MainCanvas.getSettingInt(scoreBase + rank)):String.valueOf(MainCanvas.getSettingInt(scoreBase + rank));
            Platform.setFont(8);
            Platform.drawText(this.bufferGraphics, scoreText, 0xffffff00, 0xffffffff, 107, 32 + 28 * rank, 67, 26, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }

         graphics.drawImage(this.buffer, Platform.offsetX, Platform.offsetY, Graphics.TOP | Graphics.LEFT);
         break;
      case 1:
         graphics.drawImage(this.buffer, Platform.offsetX, Platform.offsetY, Graphics.TOP | Graphics.LEFT);
         Platform.setFont(16);
         String text;
         if(this.name.length() <= 0) {
            text = texts[4];
         } else {
            text = this.name.toString();
         }

         Platform.drawText(graphics, text, 0xff00ff00, 0xffffffff, Platform.offsetX, Platform.offsetY + 172, 176, 20, 0, Graphics.HCENTER | Graphics.VCENTER);
         int pulse = MainCanvas.getFrameCount() / 4 % 2 == 0?MainCanvas.getFrameCount() % 4:3 - MainCanvas.getFrameCount() % 4;
         graphics.setColor(255 - 255 * pulse / 3, 255 - 255 * pulse / 3, 255 * pulse / 3);
         // A 15x15 outline drawn inside the 16-pixel cell, using the same pulse colours as the
         // table highlight.
         graphics.drawRect(Platform.offsetX + 32 + this.cursorX * 16, Platform.offsetY + 50 + this.cursorY * 16, 15, 15);
         return;
      default:
         break;
      }

   }

   public final void hideNotify() {
   }

   public final void showNotify() {
   }
}
