/*
 * Holds and draws a fixed row of ten character cells for text input, each showing one character
 * from CHARSET above an underline. handleAction moves a cursor with LEFT and RIGHT and cycles the
 * cursor cell through CHARSET with UP and DOWN, writing the result into the buffer that paint()
 * draws. init must run first, because it sets the cell count and fills the cells through setText.
 * paint() reads GameCanvas.currentKey to highlight the arrow that matches the held key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class TextEntry {
   /**
    * Cells cycle through these 37 characters in order; paint() leaves any other character in a
    * cell undrawn.
    */
   private static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
   /**
    * 36, the last index into CHARSET; UP wraps to it and DOWN wraps from it.
    */
   private static int lastCharIndex = CHARSET.length() - 1;
   /**
    * Only the first lastIndex + 1 characters act as cells; paint() and handleAction never read
    * past them.
    */
   private StringBuffer text = new StringBuffer();
   private int originX;
   private int originY;
   private int cellWidth;
   /**
    * Index of the last cell, so the row has lastIndex + 1 cells; init sets it to 9.
    */
   private int lastIndex = 0;
   private int color;
   private int cursorPos = 0;
   /**
    * CHARSET index of the character in the cursor cell, kept in step by setText and cursor moves
    * so that UP and DOWN step from the character shown.
    */
   private int charOffset = 0;
   private int repeatCount = 0;
   private int pendingDelta = 0;

   /**
    * Must run before paint() or handleAction, since it sets the cell count and width they use.
    */
   final void init(int x, int y, int color) {
      this.cellWidth = 10;
      this.lastIndex = 9;
      this.color = color;
      this.text.setLength(10);
      this.setText("");
   }

   /**
    * Cell widths plus a gap of a quarter cell between neighbours. Example: 10 cells of width 10
    * with gap 10 >> 2 = 2 give 10 * 10 + 2 * 9 = 118.
    */
   final int getWidth() {
      return this.cellWidth * (this.lastIndex + 1) + (this.cellWidth >> 2) * this.lastIndex;
   }

   final void setPosition(int x, int y) {
      this.originX = x;
      this.originY = 154;
   }

   final void paint(Graphics g) {
      // An empty buffer, as left by clear(), draws nothing.
      if(this.text.length() > 0) {
         g.setColor(this.color);
         int gap = this.cellWidth >> 2;
         int x = this.originX;
         int offsetY = 0;
         if(MenuScreen.arrowSprite != null) {
            // Subtraction binds before the shift, so this centres the arrow on the text line: text
            // height 16 and arrow height 8 give (16 - 8) >> 1 = 4.
            offsetY = App.font.getTextHeight() - MenuScreen.arrowSprite.getHeight() >> 1;
            // The left arrow shows frame 1 while currentKey is -3 and frame 3 otherwise. The other
            // arrows follow the same pattern with -1, -2 and -4.
            if(GameCanvas.currentKey == -3) {
               MenuScreen.arrowSprite.setFrame(1);
            } else {
               MenuScreen.arrowSprite.setFrame(3);
            }

            // Placed one and a half arrow widths left of the first cell.
            MenuScreen.arrowSprite.setPosition(x - MenuScreen.arrowSprite.getWidth() - (MenuScreen.arrowSprite.getWidth() >> 1), this.originY - App.font.getTextHeight() + offsetY);
            MenuScreen.arrowSprite.paint(g);
         }

         for(int i = 0; i <= this.lastIndex; ++i) {
            if(isValidChar(this.text.charAt(i))) {
               // Centres the glyph in its cell and shifts it 2 pixels right: a glyph 6 wide gives
               // ((10 - 6) >> 1) + 2 = 4.
               int charX = (this.cellWidth - App.font.measureWidth((new StringBuffer()).append("").append(this.text.charAt(i)).toString()) >> 1) + 2;
               App.font.drawString(g, (new StringBuffer()).append("").append(this.text.charAt(i)).toString(), x + charX, this.originY - App.font.getTextHeight(), 0);
            }

            // The cursor cell gets one rotated arrow above its glyph and one 10 pixels below the
            // underline.
            if(MenuScreen.sliderSprite != null && this.cursorPos == i) {
               MenuScreen.sliderSprite.getWidth();
               if(GameCanvas.currentKey == -1) {
                  MenuScreen.arrowSprite.setFrame(1);
               } else {
                  MenuScreen.arrowSprite.setFrame(3);
               }

               MenuScreen.arrowSprite.setPosition(x + MenuScreen.arrowSprite.getWidth() - 4, this.originY - App.font.getTextHeight() - MenuScreen.arrowSprite.getHeight() - 7);
               MenuScreen.arrowSprite.setTransform(Sprite.TRANS_ROT90);
               MenuScreen.arrowSprite.paint(g);
               // The arrow sprite is shared, so the transform is reset after each rotated draw to
               // keep the side arrows unrotated.
               MenuScreen.arrowSprite.setTransform(Sprite.TRANS_NONE);
               if(GameCanvas.currentKey == -2) {
                  MenuScreen.arrowSprite.setFrame(0);
               } else {
                  MenuScreen.arrowSprite.setFrame(2);
               }

               MenuScreen.arrowSprite.setPosition(x + MenuScreen.arrowSprite.getWidth() - 4, this.originY + 10);
               MenuScreen.arrowSprite.setTransform(Sprite.TRANS_ROT90);
               MenuScreen.arrowSprite.paint(g);
               MenuScreen.arrowSprite.setTransform(Sprite.TRANS_NONE);
            }

            g.drawLine(x, this.originY, x + this.cellWidth, this.originY);
            // After the last cell, x sits one gap past its end, which is where the right arrow
            // goes.
            x += this.cellWidth + gap;
         }

         if(MenuScreen.arrowSprite != null) {
            offsetY = App.font.getTextHeight() - MenuScreen.arrowSprite.getHeight() >> 1;
            if(GameCanvas.currentKey == -4) {
               MenuScreen.arrowSprite.setFrame(0);
            } else {
               MenuScreen.arrowSprite.setFrame(2);
            }

            MenuScreen.arrowSprite.setPosition(x + (MenuScreen.arrowSprite.getWidth() >> 1), this.originY - App.font.getTextHeight() + offsetY);
            MenuScreen.arrowSprite.paint(g);
         }

      }
   }

   private static boolean isValidChar(char ch) {
      return CHARSET.indexOf(ch) != -1;
   }

   private static int indexOfChar(char ch) {
      return CHARSET.indexOf((new StringBuffer()).append("").append(ch).toString());
   }

   /**
    * UP steps back through CHARSET and DOWN steps forward, both wrapping: from '0', UP gives ' ',
    * and from ' ', DOWN gives '0'. LEFT and RIGHT move the cursor with wrap-around and reload
    * charOffset from the new cell. Every handled action rewrites the cursor cell from charOffset,
    * so a cell holding a character outside CHARSET becomes '0' when the cursor moves onto it.
    * Other actions change nothing.
    */
   final void handleAction(int action) {
      boolean changed = false;
      switch(action) {
      case Canvas.UP:
         this.charOffset += this.pendingDelta;
         this.pendingDelta = 0;
         this.repeatCount = 0;
         if(this.charOffset > 0) {
            this.charOffset = this.charOffset - 1;
         } else {
            this.charOffset = lastCharIndex;
         }

         changed = true;
         break;
      case Canvas.LEFT:
         this.charOffset = 0;
         this.pendingDelta = 0;
         this.repeatCount = 0;
         if(this.cursorPos > 0) {
            this.cursorPos = this.cursorPos - 1;
         } else {
            this.cursorPos = this.lastIndex;
         }

         if(isValidChar(this.text.charAt(this.cursorPos))) {
            this.charOffset = indexOfChar(this.text.charAt(this.cursorPos));
         }

         changed = true;
         break;
      case Canvas.RIGHT:
         this.charOffset = 0;
         this.pendingDelta = 0;
         this.repeatCount = 0;
         if(this.cursorPos < this.lastIndex) {
            this.cursorPos = this.cursorPos + 1;
         } else {
            this.cursorPos = 0;
         }

         if(isValidChar(this.text.charAt(this.cursorPos))) {
            this.charOffset = indexOfChar(this.text.charAt(this.cursorPos));
         }

         changed = true;
         break;
      case Canvas.DOWN:
         this.charOffset += this.pendingDelta;
         this.pendingDelta = 0;
         this.repeatCount = 0;
         if(this.charOffset < lastCharIndex) {
            this.charOffset = this.charOffset + 1;
         } else {
            this.charOffset = 0;
         }

         changed = true;
      }

      if(changed) {
         this.text.setCharAt(this.cursorPos, CHARSET.charAt(this.charOffset + this.pendingDelta));
         int delta;
         if(this.pendingDelta < 0) {
            delta = this.pendingDelta + 1;
         } else {
            delta = 0;
         }

         this.pendingDelta = delta;
      }

   }

   /**
    * insert shifts anything already in the buffer to the right, so the new value and its space
    * padding fill cells 0 to lastIndex. A value longer than the row gets no padding.
    */
   public final void setText(String value) {
      int length = value.length();

      int i;
      // Inserts the value's characters one by one at positions 0 to length - 1.
      for(i = -1; ++i < length; this.text.insert(i, value.charAt(i))) {
         ;
      }

      // pad the remaining cells with blanks
      for(i = length; i <= this.lastIndex; ++i) {
         this.text.insert(i, ' ');
      }

      this.charOffset = indexOfChar(this.text.charAt(this.cursorPos));
   }

   /**
    * Empties the whole buffer, so paint() draws nothing until setText fills it again.
    */
   public final void clear() {
      this.text.delete(0, this.text.length());
   }

   /**
    * trim() drops the blank padding cells at both ends.
    */
   public final String getText() {
      return this.text.toString().trim();
   }
}
