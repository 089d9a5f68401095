/*
 * Draws game graphics with MIDP Graphics and Sprite: wrapped text lines, fans of rays, digit
 * strings, a minutes-and-seconds clock, band-clipped reveals, and dots on circles or wave paths.
 * Circle points scale a radius by 128, multiply it by a sineTable entry and shift right by 14, so
 * an entry of 127 gives about 99% of the radius. sineTable must be assigned before drawRays,
 * drawOrbit or drawParticles run; stepTable and the blink fields persist between calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDrawer {
   
   /**
    * One row per ray in drawRays: column 0 is how far the angle moves back before the next ray and
    * column 1 divides the base length to size it; initStepTable rewrites column 0 only.
    */
   private int[][] stepTable = new int[][]{{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
   /**
    * Signed samples read with an index in 0..255; the code here never assigns it.
    */
   byte[] sineTable;
   /**
    * Blink state for drawClock: blinkOn selects the shifted digit frames and blinkCounter counts
    * toggles during a whole minute.
    */
   private boolean blinkOn;
   private byte blinkCounter;

   // Splits text into trimmed lines no wider than 220 pixels, breaking after spaces, commas and dots.
   static Vector wrapText(BitmapFont font, String text, int width) {
      int length = text.length();
      int lineWidth = 0;
      int lineStart = 0;
      int breakPos = 0;
      Vector lines = new Vector();
      int pos = 0;

      // Stops once a break point sits at the text end or every character has been measured.
      while(breakPos != length && pos < length) {
         char ch = text.charAt(pos);
         if (ch != '\r') {
            // On overflow the line ends at the last break point and pos rewinds there, so the
            // characters after it are measured again; with no break point since lineStart the word
            // is cut at pos.
            if (lineWidth + font.charWidth(ch) > 220) {
               if (lineStart != breakPos) {
                  String line = text.substring(lineStart, breakPos);
                  lines.addElement(line.replace('\n', ' ').trim());
                  lineStart = breakPos;
                  pos = breakPos;
                  lineWidth = 0;
               } else {
                  String line = text.substring(lineStart, pos);
                  lines.addElement(line.replace('\n', ' ').trim());
                  lineStart = pos;
                  breakPos = pos;
                  lineWidth = 0;
               }
               // pos is not advanced, so the current character starts the new line.
               continue;
            }

            if (ch == ' ' || ch == ',' || ch == '.') {
               breakPos = pos + 1;
            }

            lineWidth += font.charWidth(ch);
            if (ch == '\n') {
               // forces a line break at the next character
               lineWidth += 220;
               breakPos = pos + 1;
            }
         }

         ++pos;
      }

      if (pos > breakPos) {
         breakPos = pos;
      }

      // Empty text reaches here with all indices zero and yields one empty line.
      if (lineStart != breakPos) {
         String line = text.substring(lineStart, breakPos);
         lines.addElement(line.replace('\n', ' ').trim());
      } else {
         String line = text.substring(lineStart, pos);
         lines.addElement(line.replace('\n', ' ').trim());
      }

      return lines;
   }

   /**
    * Rows 0 to 2 get fixed steps 1, 4 and 6; rows 3 to 9 add a random amount, so if nextRandom(4)
    * returns 2, row 3 steps 20.
    */
   final void initStepTable() {
      this.stepTable[0][0] = 1;
      this.stepTable[1][0] = 4;
      this.stepTable[2][0] = 6;
      this.stepTable[3][0] = RandomUtil.nextRandom(4) + 18;
      this.stepTable[4][0] = RandomUtil.nextRandom(5) + 17;
      this.stepTable[5][0] = RandomUtil.nextRandom(6) + 16;
      this.stepTable[6][0] = RandomUtil.nextRandom(4) + 4;
      this.stepTable[7][0] = RandomUtil.nextRandom(6) + 4;
      this.stepTable[8][0] = RandomUtil.nextRandom(8) + 4;
      this.stepTable[9][0] = RandomUtil.nextRandom(10) + 4;
   }

   final void drawRays(Graphics g, int centerX, int centerY, int length, int scale, int angle, int level) {
      // Level is clamped to 2..17 and sets a grey: level 2 gives white 255 and level 17 gives 255
      // - 15 * 16 = 15.
      int clamped = level < 2 ? 2 : level;
      clamped = clamped > 17 ? 17 : clamped;
      g.setColor(255 - (clamped - 2) * 16, 255 - (clamped - 2) * 16, 255 - (clamped - 2) * 16);
      // The first ray spans length*scale to 5/4 of it: length 10, scale 2 gives radii 20 to 25
      // pixels.
      int inner = length * scale;
      int extra = length * scale / 4;
      int innerRadius = inner << 7;
      int outerRadius = inner + extra << 7;

      for (int ray = 0; ray < 9; ++ray) {
         // draws the ray and its mirror through the center
         g.drawLine(
            centerX + (outerRadius * this.sineTable[angle + 191 & 255] >> 14),
            centerY + (outerRadius * this.sineTable[angle] >> 14),
            centerX + (innerRadius * this.sineTable[angle + 191 & 255] >> 14),
            centerY + (innerRadius * this.sineTable[angle] >> 14)
         );
         g.drawLine(
            centerX - (outerRadius * this.sineTable[angle + 191 & 255] >> 14),
            centerY - (outerRadius * this.sineTable[angle] >> 14),
            centerX - (innerRadius * this.sineTable[angle + 191 & 255] >> 14),
            centerY - (innerRadius * this.sineTable[angle] >> 14)
         );
         // Sizes the next ray from the base length, not the previous ray: base 20, divisor 2 and
         // level 5 give 10 to 12.
         int nextInner = length * scale / this.stepTable[ray][1];
         int nextExtra = length * scale / (clamped * this.stepTable[ray][1]);
         int nextOuter = nextInner + nextExtra;
         innerRadius = nextInner << 7;
         outerRadius = nextOuter << 7;
         // Wraps below zero by adding 255, so angle 3 with step 6 becomes 252; sineTable is
         // indexed unmasked here, so the angle must start within 0..255.
         angle = angle - this.stepTable[ray][0] < 0 ? angle + 255 - this.stepTable[ray][0] : angle - this.stepTable[ray][0];
      }
   }

   /**
    * Draws exactly digits digits from the least significant, leftwards (modes 0, 2) or upwards
    * (modes 1, 3), one sprite size plus a pixel apart, so 42 with 4 digits shows 0042. Modes 0 and
    * 1 then add frames 11, 10, 1, or 13, 12 when alternate is set; other modes draw nothing.
    */
   static void drawNumberAligned(Graphics g, int x, int y, int value, int digits, Sprite sprite, int mode, boolean alternate) {
      int step;
      if (mode == 0) {
         step = sprite.getWidth() + 1;

         for(int i = 0; i < digits; ++i) {
            int digit = value % 10;
            value /= 10;
            sprite.setPosition(x, y);
            x -= step;
            sprite.setFrame(digit);
            sprite.paint(g);
         }

         int nextX;
         if (!alternate) {
            sprite.setPosition(x, y);
            nextX = x - step;
            sprite.setFrame(11);
            sprite.paint(g);
            sprite.setPosition(nextX, y);
            nextX -= step;
            sprite.setFrame(10);
            sprite.paint(g);
            sprite.setPosition(nextX, y);
            sprite.setFrame(1);
            sprite.paint(g);
         } else {
            sprite.setPosition(x, y);
            nextX = x - step;
            sprite.setFrame(13);
            sprite.paint(g);
            sprite.setPosition(nextX, y);
            sprite.setFrame(12);
            sprite.paint(g);
         }
      } else if (mode == 1) {
         step = sprite.getHeight() + 1;
         int posY = y;

         for(int i = 0; i < digits; ++i) {
            int digit = value % 10;
            value /= 10;
            sprite.setPosition(x, posY);
            posY -= step;
            sprite.setFrame(digit);
            sprite.paint(g);
         }

         // Leaves an extra 9-pixel gap above the digits before the added frames.
         y = posY - 9;
         int nextY;
         if (!alternate) {
            sprite.setPosition(x, y);
            nextY = y - step;
            sprite.setFrame(11);
            sprite.paint(g);
            sprite.setPosition(x, nextY);
            nextY -= step;
            sprite.setFrame(10);
            sprite.paint(g);
            sprite.setPosition(x, nextY);
            sprite.setFrame(1);
            sprite.paint(g);
         } else {
            sprite.setPosition(x, y);
            nextY = y - step;
            sprite.setFrame(13);
            sprite.paint(g);
            sprite.setPosition(x, nextY);
            sprite.setFrame(12);
            sprite.paint(g);
         }
      } else if (mode == 2) {
         step = sprite.getWidth() + 1;

         for(int i = 0; i < digits; ++i) {
            int digit = value % 10;
            value /= 10;
            sprite.setPosition(x, y);
            x -= step;
            sprite.setFrame(digit);
            sprite.paint(g);
         }
      } else if (mode == 3) {
         step = sprite.getHeight() + 1;

         for(int i = 0; i < digits; ++i) {
            int digit = value % 10;
            value /= 10;
            sprite.setPosition(x, y);
            y -= step;
            sprite.setFrame(digit);
            sprite.paint(g);
         }
      }
   }

   /**
    * Lays out the minutes frame, frame 10, tens and ones of seconds, then frame 11, three gaps
    * shrunk to 4/5 of a step; 125 seconds shows frames 2, 10, 0, 5, 11.
    */
   final void drawClock(Graphics g, int x, int y, int seconds, Sprite sprite, int mode) {
      int step = sprite.getWidth() + 1;
      int minutes = seconds / 60;
      int remainder = seconds % 60;
      int posX = x;
      int frameOffset = 0;
      // blinks the digits for a few frames on each full minute
      if (remainder == 0) {
         // At a whole minute, digits switch to frames shifted by 12 on alternate calls for the
         // first 8 calls, then stay plain; any other second resets the count.
         if (this.blinkOn) {
            frameOffset = 12;
         }

         this.blinkOn = this.blinkCounter++ < 8 ? !this.blinkOn : false;
      } else {
         this.blinkOn = false;
         this.blinkCounter = 0;
      }

      sprite.setFrame(minutes + frameOffset);
      sprite.setPosition(posX, y);
      sprite.paint(g);
      posX += step * 4 / 5;
      sprite.setFrame(10);
      sprite.setPosition(posX, y);
      sprite.paint(g);
      posX += step * 4 / 5;
      sprite.setFrame(remainder / 10 + frameOffset);
      sprite.setPosition(posX, y);
      sprite.paint(g);
      posX += step;
      sprite.setFrame(remainder % 10 + frameOffset);
      sprite.setPosition(posX, y);
      sprite.paint(g);
      posX += step * 4 / 5;
      sprite.setFrame(11);
      sprite.setPosition(posX, y);
      sprite.paint(g);
   }

   /**
    * Shows a vertically centered band stage/6 of the sprite's height: height 24 at stage 3 clips
    * rows 6 to 17, stage 6 shows all. The caller's clip is saved and restored.
    */
   static void drawClippedSprite(Graphics g, int x, int y, int stage, Sprite sprite, int mode) {
      if (stage != 0) {
         int height = sprite.getHeight();
         int width = sprite.getWidth();
         int offsetY = height / 2 - height * stage / 12;
         int visibleHeight = height * stage / 6;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(x, y + offsetY, width, visibleHeight);
         sprite.setPosition(x, y);
         sprite.paint(g);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Uses the same centered band, four sprite widths wide, drawing three digits or four above 999
    * leftwards from x + 3 * width; the clip is then set to 0, 0, 240, 320.
    */
   static void drawScaledNumber(Graphics g, int x, int y, int stage, int value, Sprite sprite, int mode) {
      if (stage == 0) {
         return;
      }

      int digits = value > 999 ? 4 : 3;
      int height = sprite.getHeight();
      int width = sprite.getWidth();
      g.setClip(x, y + (height / 2 - height * stage / 12), width << 2, height * stage / 6);
      x += width * 3;

      for(int i = 0; i < digits; ++i) {
         sprite.setFrame(value % 10);
         sprite.setPosition(x, y);
         sprite.paint(g);
         x -= width;
         value /= 10;
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Each call scatters count dots at fresh random angles and at radius plus a small random
    * amount, so the ring changes every frame.
    */
   final void drawOrbit(Graphics g, int centerX, int centerY, int radius, int count, Sprite sprite, int mode) {
      sprite.setFrame(1);

      for(int i = 0; i < count; ++i) {
         int angle = RandomUtil.nextRandom(255);
         int distance = RandomUtil.nextRandom(5) + radius << 7;
         int posX = centerX + (distance * this.sineTable[angle + 191 & 255] >> 14);
         int posY = centerY + (distance * this.sineTable[angle] >> 14);
         sprite.setPosition(posX, posY);
         sprite.paint(g);
      }
   }

   /**
    * Columns 0 and 1 are x and y phases reset to 0, columns 2 and 3 signed amplitudes; columns 4
    * and 5, the phase speeds, are left untouched. Particle 3's y amplitude is always -2 since
    * nextRandom(1) returns 0.
    */
   static void initParticles(byte[][] particles) {
      particles[0][0] = 0;
      particles[0][1] = 0;
      particles[0][2] = (byte)(RandomUtil.nextRandom(6) + 13);
      particles[0][3] = (byte)(RandomUtil.nextRandom(2) + 3);
      particles[1][0] = 0;
      particles[1][1] = 0;
      particles[1][2] = (byte)(RandomUtil.nextRandom(6) + 7);
      particles[1][3] = (byte)(RandomUtil.nextRandom(6) + 10);
      particles[2][0] = 0;
      particles[2][1] = 0;
      particles[2][2] = (byte)(RandomUtil.nextRandom(6) + 7);
      particles[2][3] = (byte)(-(RandomUtil.nextRandom(6) + 10));
      particles[3][0] = 0;
      particles[3][1] = 0;
      particles[3][2] = (byte)(-(RandomUtil.nextRandom(6) + 13));
      particles[3][3] = (byte)(-(RandomUtil.nextRandom(1) + 2));
      particles[4][0] = 0;
      particles[4][1] = 0;
      particles[4][2] = (byte)(-(RandomUtil.nextRandom(6) + 7));
      particles[4][3] = (byte)(RandomUtil.nextRandom(6) + 10);
      particles[5][0] = 0;
      particles[5][1] = 0;
      particles[5][2] = (byte)(-(RandomUtil.nextRandom(6) + 7));
      particles[5][3] = (byte)(-(RandomUtil.nextRandom(6) + 10));
   }

   /**
    * Each axis is center plus amplitude times the sine of its phase; phases then advance by
    * columns 4 and 5, wrapping as bytes, and & 255 maps negative phases to 128..255.
    */
   final void drawParticles(Graphics g, int centerX, int centerY, byte[][] particles, Sprite sprite, int mode) {
      sprite.setFrame(0);

      for(int i = 0; i < 6; ++i) {
         sprite.setPosition(
            centerX + ((particles[i][2] << 7) * this.sineTable[particles[i][0] & 255] >> 14),
            centerY + ((particles[i][3] << 7) * this.sineTable[particles[i][1] & 255] >> 14)
         );
         sprite.paint(g);
         particles[i][0] = (byte)(particles[i][0] + particles[i][4]);
         particles[i][1] = (byte)(particles[i][1] + particles[i][5]);
      }
   }

   /**
    * Draws frame 1 at the first four entries, x shifted left by offsetX.
    */
   static void drawVisibleSprites(Graphics g, int[][] positions, Sprite sprite, int offsetX, int mode) {
      sprite.setFrame(1);

      for(int i = 0; i < 4; ++i) {
         // 127 marks a hidden entry
         if (positions[i][2] != 127) {
            sprite.setPosition(positions[i][0] - offsetX, positions[i][1]);
            sprite.paint(g);
         }
      }
   }
}
