import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Screen {
   private static final int[] GRID_COLORS = new int[]{-14540254, -15658735};
   /**
    * Rows are indexed by entry, so entryCount must not exceed 5.
    */
   private static final int[] ROW_COLORS = new int[]{-16777216, -13421773, -16777216, -13421773, -16777216};
   private static boolean textsLoaded = false;
   private static boolean continueAfterEntry;
   private static int nextState;
   private static int entryCount;
   private static int scoreBase;
   private static int nameBase;
   private static int newScoreSlot;
   private static boolean clearNewScore;
   private static boolean formatScores;
   private static int rank = -1;
   private static int mode = 1;
   private int cursorX = 0;
   private int cursorY = 0;
   private static String[] texts;
   private Image buffer;
   private Graphics bufferGraphics;
   private StringBuffer name;

   private static void loadTexts() {
      if(textsLoaded) {
         return;
      } else {
         textsLoaded = true;
         Util.openPack("/highscore.pak");
         texts = Util.split(Util.toText(Util.readEntry(0)), '\n');
         Util.closePack();
      }
   }

   // Returns the rank reached by the new score, or -1
   public static int configure(boolean continueAfter, int state, int count, int scoreStart, int nameStart, int scoreSlot, boolean clearScore, boolean formatted) {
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
      if(scoreSlot >= 0) {
         for(int index = 0; index < count; ++index) {
            if(Game.getIntRecord(scoreSlot) > Game.getIntRecord(scoreStart + index)) {
               rank = index;
               break;
            }
         }
      }

      return rank;
   }

   public HighScoreScreen() {
      this.prepare();
   }

   public final void setMode(int newMode) {
      mode = newMode;
   }

   public final void prepare() {
      loadTexts();
      this.buffer = Image.createImage(176, 208);
      this.bufferGraphics = this.buffer.getGraphics();
      Graphics target;
      int footerLine;
      String scoreText;
      switch(mode) {
      case 1:
         // Every call in mode 1 with a rank shifts the table again and writes the new score.
         if(rank >= 0) {
            // Copying from the bottom up moves each entry before it is overwritten; the last entry
            // is dropped. The name at rank keeps the shifted name until entry is confirmed.
            for(int index = entryCount - 1; index > rank; --index) {
               Game.setIntRecord(scoreBase + index, Game.getIntRecord(scoreBase + index - 1));
               Game.setStringRecord(nameBase + index, Game.getStringRecord(nameBase + index - 1));
            }

            Game.setIntRecord(scoreBase + rank, Game.getIntRecord(newScoreSlot));
            this.name = new StringBuffer("");
            this.bufferGraphics.setColor(-14540254);
            this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            Util.setFont(16);
            Util.drawText(this.bufferGraphics, texts[0], -16711936, -1, 0, 0, 176, 30, 0, 3);
            scoreText = formatScores?Util.formatScore(Game.getIntRecord(newScoreSlot)):String.valueOf(Game.getIntRecord(newScoreSlot));
            Util.setFont(16);
            Util.drawText(this.bufferGraphics, scoreText, -16711936, -1, 0, 32, 176, 26, 0, 3);

            // 7x4 letter grid
            for(int column = 0; column < 7; ++column) {
               for(int row = 0; row < 4; ++row) {
                  this.bufferGraphics.setColor(GRID_COLORS[(column + row) % 2]);
                  this.bufferGraphics.fillRect(32 + column * 16, 50 + row * 16, 16, 16);
                  int letter;
                  // Cells are numbered row by row, so row 3, column 4 is 25, 'Z'. The last two of
                  // the 28 cells stay empty.
                  if((letter = row * 7 + column) < 26) {
                     Util.setFont(16);
                     Util.drawText(this.bufferGraphics, String.valueOf((char)(65 + letter)), -16711936, -1, 32 + column * 16, 50 + row * 16, 16, 16, 0, 3);
                  }
               }
            }

            Util.setFont(8);
            Util.drawText(this.bufferGraphics, texts[1], -16711936, -1, 0, 0, 176, 208, 0, 36);
            Util.setFont(8);
            target = this.bufferGraphics;
            footerLine = 2;
            break;
         }

         // Without a rank, execution falls through to the table view.
         mode = 0;
      case 0:
         if(clearNewScore) {
            Game.setIntRecord(newScoreSlot, 0);
         }

         this.bufferGraphics.setColor(-14540254);
         this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
         Util.setFont(0);
         Util.drawText(this.bufferGraphics, texts[3], -16711936, -1, 0, 0, 176, 30, 0, 3);

         for(int index = 0; index < entryCount; ++index) {
            this.bufferGraphics.setColor(ROW_COLORS[index]);
            this.bufferGraphics.fillRect(1, 31 + 28 * index, 174, 28);
            Util.setFont(0);
            Util.drawText(this.bufferGraphics, Game.getStringRecord(nameBase + index), -1118482, -1, 2, 32 + 28 * index, 104, 26, 0, 36);
            scoreText = formatScores?Util.formatScore(Game.getIntRecord(scoreBase + index)):String.valueOf(Game.getIntRecord(scoreBase + index));
            Util.setFont(8);
            Util.drawText(this.bufferGraphics, scoreText, -256, -1, 107, 32 + 28 * index, 67, 26, 0, 40);
         }

         Util.setFont(8);
         target = this.bufferGraphics;
         footerLine = 5;
         break;
      default:
         return;
      }

      // The footer line is texts[2] while entering a name and texts[5] in the table view.
      Util.drawText(target, texts[footerLine], -16711936, -1, 0, 0, 176, 208, 0, 40);
   }

   public final void update() {
      switch(mode) {
      case 0:
         // In the table view only this key leaves, through changeState(nextState).
         if(Game.isKeyPressed(131072)) {
            break;
         }

         return;
      case 1:
         if(Game.isKeyPressed(16400)) {
            --this.cursorX;
            if(this.cursorX < 0) {
               this.cursorX = 6;
            }
         } else if(Game.isKeyPressed(32832)) {
            ++this.cursorX;
            if(this.cursorX >= 7) {
               this.cursorX = 0;
            }
         } else if(Game.isKeyPressed(4100)) {
            --this.cursorY;
            if(this.cursorY < 0) {
               this.cursorY = 3;
            }
         } else if(Game.isKeyPressed(8448)) {
            ++this.cursorY;
            if(this.cursorY >= 4) {
               this.cursorY = 0;
            }
         } else if(Game.isKeyPressed(4456480)) {
            int letter = this.cursorX + this.cursorY * 7;
            // Names hold at most 6 letters, and the two empty cells add nothing.
            if(this.name.length() < 6 && letter < 26) {
               this.name.append((char)(65 + letter));
            }
         } else if(Game.isKeyPressed(2228224)) {
            // an empty name is replaced by the default name
            if(this.name.length() == 0) {
               this.name.append("SOTODO");
            } else {
               this.name.setLength(this.name.length() - 1);
            }
         } else if(Game.isKeyPressed(65536)) {
            // Confirming an empty name only fills in the default; a second press stores it.
            if(this.name.length() == 0) {
               this.name.append("SOTODO");
               return;
            }

            Game.setStringRecord(nameBase + rank, this.name.toString());
            Game.saveRecords();
            // Otherwise state 0 is entered and nextState is not used.
            if(continueAfterEntry) {
               break;
            }

            Game.enterState(0);
         }

         return;
      default:
         return;
      }

      Game.changeState(nextState);
   }

   public final void paint(Graphics graphics) {
      switch(mode) {
      case 0:
         // The highlighted row is redrawn into the buffer every frame over the static table.
         if(rank >= 0 && rank < entryCount) {
            // pulse runs 0,1,2,3,3,2,1,0 over eight frames. The colour moves from (255,255,0) at 0
            // through (170,170,85) at 1 to (0,0,255) at 3.
            int pulse = Game.getFrameCount() / 4 % 2 == 0?Game.getFrameCount() % 4:3 - Game.getFrameCount() % 4;
            this.bufferGraphics.setColor(255 + -255 * pulse / 3, 255 + -255 * pulse / 3, 0 + 255 * pulse / 3);
            this.bufferGraphics.fillRect(1, 31 + 28 * rank, 174, 28);
            Util.setFont(0);
            Util.drawText(this.bufferGraphics, Game.getStringRecord(nameBase + rank), -1118482, -1, 2, 32 + 28 * rank, 104, 26, 0, 36);
            String scoreText = formatScores?Util.formatScore(Game.getIntRecord(scoreBase + rank)):String.valueOf(Game.getIntRecord(scoreBase + rank));
            Util.setFont(8);
            Util.drawText(this.bufferGraphics, scoreText, -256, -1, 107, 32 + 28 * rank, 67, 26, 0, 40);
         }

         // Anchor 20 is TOP | LEFT.
         graphics.drawImage(this.buffer, Util.offsetX, Util.offsetY, 20);
         break;
      case 1:
         graphics.drawImage(this.buffer, Util.offsetX, Util.offsetY, 20);
         Util.setFont(16);
         Graphics target;
         String text;
         // An empty name shows the prompt texts[4] instead.
         if(this.name.length() <= 0) {
            target = graphics;
            text = texts[4];
         } else {
            target = graphics;
            text = this.name.toString();
         }

         Util.drawText(target, text, -16711936, -1, Util.offsetX + 0, Util.offsetY + 172, 176, 20, 0, 3);
         int pulse = Game.getFrameCount() / 4 % 2 == 0?Game.getFrameCount() % 4:3 - Game.getFrameCount() % 4;
         graphics.setColor(255 + -255 * pulse / 3, 255 + -255 * pulse / 3, 0 + 255 * pulse / 3);
         // A 15 by 15 outline sits inside the 16 by 16 cell.
         graphics.drawRect(Util.offsetX + 32 + this.cursorX * 16, Util.offsetY + 50 + this.cursorY * 16, 15, 15);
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
