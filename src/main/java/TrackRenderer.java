/*
 * Draws a horizontally wrapping tiled background into a shared off-screen sky image and copies it
 * to the screen between black bars. initSky must run first: it fixes the view size, fills two
 * 360-entry shade tables from hsvToRgb and creates the buffer that drawEdges and render paint
 * into. startScroll arms a sweep between two bounds. While fx is true, each render call draws
 * hue-cycled lines between curStart and curEnd, splices outerFront tile bytes into the grid over
 * the swept columns and advances both ends by the step until curStart meets the target. setState,
 * setHueIndex and setViewX adjust the edge bands, shade and view position, and createTintStrip is
 * a standalone helper that builds an 8-frame alpha strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TrackRenderer
{
    /**
     * Tile frame grid of 15 rows by 29 columns: columns 0 to 14 are filled from 15-byte rows of
     * outerBack and 15 to 28 from 14-byte rows of innerBack; at 16 pixels a column, 29 columns
     * span 464 pixels.
     */
    byte[][] tiles = new byte[15][29];

    /**
     * Shared buffer, viewWidth wide and skyHeight tall, created by initSky; drawEdges and render
     * paint into it through skyGraphics.
     */
    public static Image skyImage;
    public static Graphics skyGraphics;
    /**
     * Read positions into the 15-stride and 14-stride tile source arrays; render resets both to 0
     * before each row copy loop.
     */
    private int tileOffset = 0;
    private int tileOffsetB = 0;
    private short skyHeight;

    private int viewWidth = 0;
    int viewHeight = 0;
    int forwardStart = 0;
    int backwardStart = 0;
    private int startBound = 0;
    private int endBound = 0;
    /**
     * Horizontal centre of the view in world pixels; render wraps the left edge viewX -
     * viewWidth/2 into 0 to 2*xBase.
     */
    int viewX = 0;
    private int hueIndex = 100;
    /**
     * Set by render once frameCounter reaches frameInterval and cleared when curStart meets
     * targetEnd; isIdle reports its inverse.
     */
    boolean scrolling = false;
    private int targetEnd = 0;
    private int scrollStep = 0;
    /**
     * The two ends of the swept span in world pixels; the end in the step direction leads and the
     * other follows 10 steps later, so with step 12 they end up 120 apart.
     */
    private int curStart = 0;
    private int curEnd = 0;
    private int startA = 0; // saves initial curStart value
    private int startB = 0; // saves initial curEnd value
    int frameCounter = 0;
    private int frameInterval = 1;
    private int accelCounter = 0; // frames before the trailing end starts to follow
    /**
     * Gates edge tracking in render, while leftActive and rightActive gate the bands in drawEdges.
     */
    private boolean anyEdgeActive = false;
    private boolean leftActive = false;
    private boolean rightActive = false;
    private int leftEdge = 0; // (left edge)
    private int rightEdge = 464; // (right edge)
    /**
     * Two shade tables indexed by hue in degrees, both packed as 0xRRGGBB: row 0 is built with
     * value 121 and row 1 with value 247.
     */
    int[][] hueColors = new int[2][360];
    boolean gradientSky = false;

    /**
     * 0 stops edge tracking, 1 and 2 start the left or right edge at forwardStart or backwardStart, and 3 and 4
     * clear one side. Other values are ignored.
     */
    public final void setState(int state)
    {
        switch (state)
        {
            case 0:
                // The side flags are left as they are, so when a scroll finishes render sets
                // anyEdgeActive again if either side is still on.
                anyEdgeActive = false;
                return;

            case 1:
                anyEdgeActive = true;
                leftActive = true;
                leftEdge = forwardStart;
                return;

            case 2:
                anyEdgeActive = true;
                rightActive = true;
                rightEdge = backwardStart;
                return;

            case 3:
                leftActive = false;
                return;

            case 4:
                rightActive = false;
                return;

            default:
                return;
        }
    }

    public final void resetFrameCounter()
    {
        // Lets render step the scroll on its next fx call, since stepping runs only while
        // frameCounter >= frameInterval; render sets frameCounter to 0 when a scroll finishes.
        frameCounter = frameInterval;
    }

    public final boolean isIdle()
    {
        return !scrolling;
    }

    // converts hue, saturation and value to RGB
    private static int hsvToRgb(int hue, int sat, int value)
    {
        int rgb = 0;

        // Zero saturation gives grey with each channel equal to value; sat and value are expected
        // in 0 to 255 so each fits one byte.
        if (sat == 0)
        {
            rgb = (value << 16) + (value << 8) + value;
        }
        else
        {
            // Hue becomes 8.8 fixed point, so hue/60 yields the sector in the high byte and a 0 to
            // 255 fraction in the low byte. E.g. hue 90: 23040/60 = 384, giving sector 1 and frac
            // 128; with sat 255 and value 247, mid = 127, pMid = 123 and pV = 0, so the result is
            // (123<<16)+(247<<8).
            hue <<= 8;

            int hueDiv = hue / 60,
                sectorBase = (hueDiv >> 8) << 8,
                frac = hueDiv - sectorBase,
                mid = (sat << 8) * frac >> 16,
                inv = (sat << 8) * (256 - frac) >> 16,
                pV = value * (255 - sat) / 255,
                pMid = value * (255 - mid) / 255,
                pInv = value * (255 - inv) / 255;

            // Sectors 0 to 5 cover hues 0 to 359; a hue of 360 or more reaches no case and returns
            // 0, and initSky passes only 0 to 359 or the fixed 180 and 300.
            switch (sectorBase >> 8)
            {
                case 0:
                    rgb = (value << 16) + (pInv << 8) + pV;
                    break;

                case 1:
                    rgb = (pMid << 16) + (value << 8) + pV;
                    break;

                case 2:
                    rgb = (pV << 16) + (value << 8) + pInv;
                    break;

                case 3:
                    rgb = (pV << 16) + (pMid << 8) + value;
                    break;

                case 4:
                    rgb = (pInv << 16) + (pV << 8) + value;
                    break;

            	case 5:
                    rgb = (value << 16) + (pV << 8) + pMid;
                    break;
            }
        }

        return rgb;
    }

    /**
     * Ignores both arguments, fixes the view at 240 by 320 and precomputes both shade tables for
     * hues 0 to 359 before creating the 240 by 240 sky buffer, which must exist before drawEdges
     * or render runs.
     */
    public final void initSky(int unusedX, int unusedY)
    {
        viewWidth = 240;
        viewHeight = 320;

        for (int hue = 0; hue < 360; hue++)
        {
            // With gradientSky, hues 181 to 239 reuse hue 180 with saturation falling by 4 per
            // degree, and hues 240 to 299 use hue 300 with saturation rising by 4; so hue 200 gets
            // saturation 175 and hue 240 is grey.
            if (gradientSky)
            {
                // hue fixed at 180, saturation fading out
                if (hue > 180 && hue < 240)
                {
                    hueColors[0][hue] = hsvToRgb(180, 255 - (hue - 180 << 2), 121);
                    hueColors[1][hue] = hsvToRgb(180, 255 - (hue - 180 << 2), 247);
                }
                // hue fixed at 300, saturation fading in
                else if (hue >= 240 && hue < 300)
                {
                    hueColors[0][hue] = hsvToRgb(300, hue - 240 << 2, 121);
                    hueColors[1][hue] = hsvToRgb(300, hue - 240 << 2, 247);
                }
                else
                {
                    hueColors[0][hue] = hsvToRgb(hue, 255, 121); // darker shade
                    hueColors[1][hue] = hsvToRgb(hue, 255, 247); // lighter shade
                }
            }
            else
            {
                hueColors[0][hue] = hsvToRgb(hue, 255, 121); // darker shade
                hueColors[1][hue] = hsvToRgb(hue, 255, 247); // lighter shade
            }
        }

        skyHeight = 240;
        skyImage = Image.createImage(viewWidth, skyHeight);
        skyGraphics = skyImage.getGraphics();
    }

    /**
     * Arms a sweep without drawing: both ends start at one point, the sign of scrollStep sets the
     * direction, and targetEnd is the bound curStart must equal for render to stop. render sets
     * scrolling once frameCounter reaches frameInterval.
     */
    public final void startScroll(boolean forward, int step, int distance)
    {
        // backwardStart - startBound is a multiple of step only when step divides 120 and backwardStart >= 0.
        // Render ends the scroll by testing curStart for equality with this bound.
        startBound = -(step - backwardStart % step) - 120;
        // endBound - forwardStart is a multiple of step whenever distance >= forwardStart, so a forward scroll's
        // curStart lands exactly on it. step must not be zero. E.g. step 4, forwardStart 10, distance
        // 480: 4 - 470 % 4 + 480 = 482, and 482 - 10 = 472 = 118 x 4.
        endBound = step - (distance - forwardStart) % step + distance;

        if (forward)
        {
            // The left edge is raised to at least startBound. The forward sweep starts at
            // forwardStart with curEnd leading, and it ends when the trailing curStart lands on
            // endBound.
            leftEdge = leftEdge < startBound ? startBound : leftEdge;
            targetEnd = endBound;
            scrollStep = step;
            startA = forwardStart;
            startB = forwardStart;
            curStart = startA;
            curEnd = startB;
            accelCounter = 0;
        }
        else
        {
            // Mirror case: the right edge is raised to at least endBound, and curStart leads
            // downward from backwardStart until it reaches startBound.
            rightEdge = rightEdge < endBound ? endBound : rightEdge;
            targetEnd = startBound;
            scrollStep = -step;
            startA = backwardStart;
            startB = backwardStart;
            curStart = startA;
            curEnd = startB;
            accelCounter = 0;
        }
    }

    public final void setViewX(int x, int unused)
    {
        this.viewX = x;
    }

    /**
     * Repaints the whole sky buffer: black when colored is false, otherwise the light shade of
     * hueIndex with dark bands for each active side. A band is drawn only when its tested position
     * (an edge minus base, or edgeX) lies strictly between minX and maxX, and offset shifts every
     * band horizontally; nothing is drawn when enabled is false.
     */
    public final void drawEdges(boolean colored, int base, int edgeX, int minX, int maxX, int edgeB, int offset, boolean enabled)
    {
        if (!enabled)
            return;

        if (!colored)
        {
            skyGraphics.setColor(0x00000000);
            skyGraphics.fillRect(0, 0, 240, 320);
            return;
        }

        skyGraphics.setColor(hueColors[1][hueIndex]); // Background (light color)
        skyGraphics.fillRect(0, 0, 240, 320);

        if (leftActive)
        {
            if (leftEdge - base > minX && leftEdge - base < maxX)
            {
                skyGraphics.setColor(hueColors[0][hueIndex]); // Left edge (darker color)
                skyGraphics.fillRect(-base + offset, 0, leftEdge, 320);
            }

            if (edgeX > minX && edgeX < maxX)
            {
                skyGraphics.setColor(hueColors[0][hueIndex]); // Left edge (darker color)
                skyGraphics.fillRect(edgeX + offset, 0, leftEdge, 320);
            }
        }

        if (rightActive)
        {
            if (edgeB - base > minX && edgeB - base < maxX)
            {
                skyGraphics.setColor(hueColors[0][hueIndex]); // Right edge (darker color)
                skyGraphics.fillRect(rightEdge + offset - base, 0, edgeB - rightEdge, 320);
            }

            if (rightEdge - base > minX && rightEdge - base < maxX)
            {
                skyGraphics.setColor(hueColors[0][hueIndex]); // Right edge (darker color)
                skyGraphics.fillRect(rightEdge - base + offset, 0, edgeB - rightEdge, 320);
            }
        }
    }

    // draws the tiles and the scroll effect into the sky buffer and copies it letterboxed to the screen
    public final void render(Graphics graphics, byte[] outerBack, byte[] innerBack, byte[] outerFront, boolean forward, int xBase, int heightStart, boolean fx, Sprite sprite)
    {
        // Height of each black bar is half of what heightStart leaves of viewHeight; e.g. 320 and
        // 240 give 40, placing the buffer at y 40.
        int drawTop = (viewHeight - heightStart) / 2;
        // World width: horizontal positions wrap modulo 2*xBase.
        int wrap = xBase << 1;
        int leftA = 0;
        int rightA = 0;
        int rightB = 0;
        int leftClip = 1;
        int rightClip = 1;
        int leftOffsetA = viewX - viewWidth / 2;
        int leftOffsetB = viewX + viewWidth / 2;
        int rightClipA = 0;
        int rightClipB = 0;

        // Both view edges are brought into 0 to wrap; e.g. xBase 232 (wrap 464) and viewX 100 give
        // leftOffsetA 444 and leftOffsetB 220.
        if (leftOffsetA < 0)
            leftOffsetA += wrap;

        if (leftOffsetB > wrap)
            leftOffsetB -= wrap;

        // leftClip and rightClip record whether each edge lies at or above xBase. The branches
        // derive rightClipA, the shift from world x to buffer x for a line's first copy, and
        // rightA, rightB, leftA and rightClipB, which place or enable further copies.
        if (leftOffsetA < xBase)
            leftClip = 0;

        if (leftOffsetB < xBase)
            rightClip = 0;

        if (leftClip == 0 && rightClip == 0)
        {
            if (leftOffsetA < leftOffsetB)
            {
                rightB = 0;
                rightA = leftOffsetB - leftOffsetA;
                rightClipA = leftOffsetA;
                rightClipB = leftOffsetB;
            }
            else
            {
                leftA = leftOffsetB;
                rightA = xBase - leftOffsetA;
                rightB = xBase;
                rightClipA = leftOffsetA;
                rightClipB = xBase + 0;
            }
        }
        else if (leftClip == 1 && rightClip == 1)
        {
            if (leftOffsetA < leftOffsetB)
            {
                rightA = 0;
                rightB = leftOffsetB - leftOffsetA - xBase;
                rightClipA = leftOffsetA + xBase;
                rightClipB = leftOffsetA - xBase + xBase;
            }
            else
            {
                leftA = leftOffsetB - xBase;
                rightClipA = leftOffsetA - xBase;
                rightA = xBase - rightClipA;
                rightB = xBase;
                rightClipA += xBase;
                rightClipB = 0;
            }
        }
        else if (leftClip == 0 && rightClip == 1)
        {
            rightA = xBase - leftOffsetA;
            rightB = leftOffsetB - xBase;
            rightClipA = leftOffsetA;
            rightClipB = xBase + 0;
        }
        else if (leftClip == 1 && rightClip == 0)
        {
            // With 444 and 220 this gives rightClipA 444 and rightA 20, so a line at world x 450
            // lands at 6; in a leftward sweep, where rightClipB is 0, one at world x 10 is
            // repeated at 10 + 20 = 30.
            rightClipA = leftOffsetA - xBase;
            rightA = xBase - rightClipA;
            rightB = leftOffsetB;
            rightClipA += xBase;
            rightClipB = 0;
        }

        if (fx)
        {
            if (scrolling) // is the background scrolling now?
            {
                if (scrollStep < 0) // moving left?
                {
                    // Hues start 120 degrees behind hueIndex and advance one degree per line,
                    // wrapping from 359 to 0, so hueIndex 50 starts at 290. Lines run from
                    // curStart, clamped at 0, for at most 120 pixels and never past curEnd.
                    int colorIndex = hueIndex - 120 < 0 ? 360 + (hueIndex - 120) : hueIndex - 120;
                    int x1 = curStart < 0 ? 0 : curStart;
                    int x2 = curStart + 120 < curEnd ? curStart + 120 : curEnd;

                    for (int speedLine = x1; speedLine < x2; speedLine++)
                    {
                        skyGraphics.setColor(hueColors[1][colorIndex]); // Background (light color)
                        skyGraphics.drawLine(speedLine - rightClipA, 0, speedLine - rightClipA, 320);

                        if (rightClipB == 0)
                            skyGraphics.drawLine(speedLine + rightA, 0, speedLine + rightA, 320);

                        if (leftA > 0)
                            skyGraphics.drawLine(speedLine + rightA + rightB, 0, speedLine + rightA + rightB, 320);

                        colorIndex = colorIndex + 1 > 359 ? 0 : colorIndex + 1;
                    }
                }
                else
                {
                    int colorIndex = hueIndex - 120 < 0 ? 360 + (hueIndex - 120) : hueIndex - 120;
                    // The rightward sweep draws from curEnd, capped at wrap, down to but excluding
                    // the larger of curEnd - 120 and curStart.
                    int x1 = curEnd > wrap ? wrap : curEnd;
                    int x2 = curEnd - 120 > curStart ? curEnd - 120 : curStart;

                    for (int speedLine = x1; speedLine > x2; speedLine--)
                    {
                        skyGraphics.setColor(hueColors[1][colorIndex]); // Background (light color)
                        skyGraphics.drawLine(speedLine - rightClipA, 0, speedLine - rightClipA, 320);

                        if (leftA > 0)
                           skyGraphics.drawLine(speedLine + rightA, 0, speedLine + rightA, 320);

                        colorIndex = colorIndex + 1 > 359 ? 0 : colorIndex + 1;
                    }
                }
            }

            if (scrolling)
            {
                if (forward) // are we scrolling into the positive (right) direction?
                {
                    // Forward: once curEnd passes 240, columns from 15 on are overwritten with
                    // outerFront bytes, one column per 16 pixels, so curEnd 320 gives k 5 and
                    // columns 15 to 19; outerFront rows are read with the 14-byte stride.
                    int j = curEnd < wrap ? curEnd : wrap;
                    int k = (j / 16) - 15;

                    if (k < 0)
                        k = 0;

                    tileOffset = 0;
                    tileOffsetB = 0;
                    // copy 15 rows (240 = 16 x 15)
                    for (int i = 0; i < 15; i++)
                    {
                       System.arraycopy(outerBack, tileOffset, tiles[i], 0, 15);
                       System.arraycopy(innerBack, tileOffsetB, tiles[i], 15, 14);
                       // Runs after the innerBack copy so the front tiles replace the back ones in
                       // the first k right-hand columns.
                       System.arraycopy(outerFront, tileOffsetB, tiles[i], 15, k);
                       tileOffset += 15;
                       tileOffsetB += 14;
                    }
                }
                else // scrolling into the negative (left) direction
                {
                    // Backward: k = 14 - curStart/16 columns, ending at column 13, are taken from
                    // outerFront with its 15-byte stride; curStart 96 gives k 8 and columns 6 to
                    // 13, and a curStart of 224 or more replaces none.
                    int j = curStart > 0 ? curStart : 0;
                    int k = 14 - (j / 16);

                    if (k < 0)
                        k = 0;

                    int k2 = 14 - k;
                    tileOffset = 0;
                    tileOffsetB = 0;

                    for (int l = 0; l < 15; l++)
                    {
                        System.arraycopy(outerBack, tileOffset, tiles[l], 0, 15);
                        System.arraycopy(outerFront, tileOffset + k2, tiles[l], k2, k);
                        System.arraycopy(innerBack, tileOffsetB, tiles[l], 15, 14);
                        tileOffset += 15;
                        tileOffsetB += 14;
                    }
                }
            }
            else
            {
                // Idle: the grid is rebuilt from the two back layers only, dropping any spliced
                // front tiles.
                tileOffset = 0;
                tileOffsetB = 0;

                for (int i = 0; i < 15; i++)
                {
                    System.arraycopy(outerBack, tileOffset, tiles[i], 0, 15);
                    System.arraycopy(innerBack, tileOffsetB, tiles[i], 15, 14);
                    tileOffset += 15;
                    tileOffsetB += 14;
                }
            }

            // Tile drawing starts at the view's left edge, wrapped like leftOffsetA; in the
            // earlier example 444 gives column 27 and a 12 pixel shift, so columns 27, 28, 0, 1
            // and onward are painted from x -12.
            int k = viewX - (viewWidth >> 1);

            if (k < 0)
                k += wrap;

            int firstColumn = k / 16;
            int tileAddress = k % 16;
            byte i = 0;
            byte initX = (byte)firstColumn;
            byte j = 0;
            k = 0 - tileAddress;
            int l = 0;

            // Paints 15 rows of 17 tiles of 16 pixels, which covers 240 pixels even after a shift
            // of up to 15; the column index wraps from 28 back to 0.
            while (i < 15)
            {
                while (j < 17)
                {
                    sprite.setFrame(tiles[i][initX]);
                    sprite.setPosition(k, l);
                    sprite.paint(skyGraphics);
                    j++;

                    if (initX < 28)
                    {
                        initX++;
                    }
                    else
                    {
                        initX = 0;
                    }

                    k += 16;
                }

                i++;
                initX = (byte)firstColumn;
                j = 0;
                k = 0 - tileAddress;
                l += 16;
            }

            // Advances the sweep by one step per call while frameCounter >= frameInterval; this
            // runs after drawing, so each frame shows the ends from before the step.
            if (frameCounter >= frameInterval)
            {
                scrolling = true;

                // Equality test: curStart must land exactly on targetEnd. On finishing, both ends
                // return to their start values and frameCounter drops to 0, which halts stepping
                // until it is raised again.
                if (curStart == targetEnd) // target reached?
                {
                    // yes, reset all the scroll parameters
                    scrolling = false;
                    curStart = startA;
                    curEnd = startB;
                    frameCounter = 0;
                    accelCounter = 0;
                    anyEdgeActive = leftActive || rightActive; // reactivate active edge(s)
                }
                else // keep scrolling
                {
                    if (scrollStep < 0) // moving left?
                    {
                        curStart += scrollStep; // advance the leading end

                        // For the first 10 steps only the leading end moves; after that both move,
                        // keeping 10 steps between them.
                        if (accelCounter < 10) // trailing end still waiting?
                            accelCounter++;
                        else // trailing end follows
                            curEnd += scrollStep;

                        if (anyEdgeActive && leftEdge > curStart)
                            leftEdge = curStart; // update left edge
                    }
                    else // moving right
                    {
                        curEnd += scrollStep; // advance the leading end

                        if (accelCounter < 10) // trailing end still waiting?
                            accelCounter++;
                        else // trailing end follows
                            curStart += scrollStep;

                        if (anyEdgeActive && rightEdge < curEnd)
                            rightEdge = curEnd;
                    }
                }
            }
        }

        // The bars are filled even when fx is false, in which case render paints nothing into the
        // buffer before copying it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, drawTop);                 // black letterbox top
        graphics.fillRect(0, viewHeight - drawTop, viewWidth, drawTop); // black letterbox bottom
        graphics.drawImage(skyImage, 0, drawTop, 0);
    }

    /**
     * Accepts hues 0 to 359 only; anything else leaves hueIndex unchanged and returns false. The
     * default hue is 100.
     */
    public final boolean setHueIndex(int index)
    {
        if (index > -1 && index < 360)
        {
            hueIndex = index;
            return true;
        }

        return false;
    }

    // creates a strip of 8 copies of the image with increasing alpha
    public static Image createTintStrip(Image srcImage)
    {
        // Frame f occupies x from f*width in an image 8 widths wide and gets alpha f*32, from 0 to
        // 224. Only pixels with non-zero source alpha are copied, keeping their RGB, and the rest
        // stay 0.
        int imgWidth = srcImage.getWidth();
        int imgHeight = srcImage.getHeight();
        int[] source = new int[imgWidth * imgHeight];
        int[] dest = new int[(imgWidth * 8) * imgHeight];

        srcImage.getRGB(source, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        int srcIndex = 0;
        int destIndex = 0;

        for (int frame = 0; frame < 8; frame++)
        {   
            int alpha = (frame << 5);
            srcIndex = 0;
            destIndex = frame * imgWidth;

            for (int y = 0; y < imgHeight; y++)
            {
                for (int x = 0; x < imgWidth; x++)
                {
                    // The signed shift is non-zero for any non-zero alpha byte, including values
                    // of 0x80 and up, where it is negative.
                    if (source[srcIndex] >> 24 != 0)
                        dest[destIndex] = (alpha << 24) + (source[srcIndex] & 0x00ffffff);

                    srcIndex++;
                    destIndex++;
                }

                // Skips the other seven frames' share of the strip row: rows are 8*width long, so
                // with width 10, row 1 of frame 2 starts at 20 + 80 = 100.
                destIndex += imgWidth * 7;
            }
        }

        // Processing alpha is on, so frame 0 is fully transparent.
        return Image.createRGBImage(dest, imgWidth << 3, imgHeight, true);
    }   
}
