import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
  public GM model;
  public short screenWidth;
  public short height;
  public byte screenState;
  public static byte stage = 1;
  public static short scrollX;
  public static short playerY;
  public static short cellSize2;
  public static byte animStep;
  public static byte lives;
  public static byte[] ammo = {0, 0};
  public static byte levelIndex;
  public static byte effectActive;
  public static byte playerState;
  public static byte fallState = 0;
  public static byte[] flags;
  public static byte chaseState = 0;
  public static String[] dialogLines;
  private short[] pixelBuffer;
  private int cellsWide;
  private int cellsHigh;
  private int bufferWidth;
  private int bufferHeight;
  private int playerX2;
  private int playerY2;
  public int cameraX;
  public int cameraY;
  private short[] dirtyRects;
  private int dirtyCount;
  public byte[][] levelData;
  public byte[] extraData;
  public byte[][] boxes;
  public short[][] animTable;
  public short[] tileMap;
  public int mapWidth;
  public int mapPixelWidth;
  public int mapPixelHeight;

  /**
   * Each trigger fires only while its flags entry is 0, and the first matching range wins. In
   * stage 1, levelIndex equals the flag index checked, and flags needs at least 10 entries.
   */
  public void checkTriggers() {
    if (stage == 1) {
      if (scrollX > 0 && scrollX < 40 && flags[0] == 0) {
        levelIndex = 0;
        effectActive = 1;
      } else if (scrollX > 200 && scrollX < 250 && playerY > 20 && flags[1] == 0) {
        levelIndex = 1;
        effectActive = 1;
      } else if (scrollX > 294 && scrollX < 330 && playerState == 3 && flags[2] == 0) {
        levelIndex = 2;
        effectActive = 1;
      } else if (scrollX > 500 && scrollX < 532 && playerY < -20 && flags[3] == 0) {
        levelIndex = 3;
        effectActive = 1;
      } else if (scrollX > 600 && scrollX < 650 && playerY < 0 && playerState == 0 && flags[5] == 0) {
        levelIndex = 5;
        effectActive = 1;
      } else if (scrollX > 700 && scrollX < 800 && playerY < -10 && playerState == 0 && flags[9] == 0) {
        levelIndex = 9;
        effectActive = 1;
      } 
    } else if (stage == 2) {
      if (scrollX > 505 && scrollX < 535 && flags[0] == 0 && playerY > -10) {
        levelIndex = 0;
        effectActive = 1;
      } 
    } else if (stage == 3) {
      if (scrollX > 540 && scrollX < 570 && flags[0] == 0) {
        levelIndex = 0;
        effectActive = 1;
      } else if (scrollX > 160 && scrollX < 200 && playerY < 120 && playerY > 80 && flags[1] == 0 && fallState == 0) {
        levelIndex = 1;
        effectActive = 1;
      } else if (scrollX > 100 && scrollX < 175 && playerY > 150 && flags[2] == 0 && fallState == 0) {
        levelIndex = 2;
        effectActive = 1;
      } 
    } else if (stage == 5 && lives == 1 && flags[0] == 0 && chaseState == 0) {
      levelIndex = 0;
      effectActive = 1;
      // Setting chaseState stops this branch from firing again.
      chaseState = 1;
    } 
  }

  public void drawTextBox(Graphics g) {
    g.setColor(0);
    g.fillRect(0, getHeight() - 35, getWidth(), 35);
    g.setColor(255, 0, 0);
    g.drawRect(1, getHeight() - 35, getWidth() - 3, 33);
    String s1 = "";
    String s2 = "";
    String s3 = "";
    // up to three '~'-terminated lines
    int i = dialogLines[levelIndex].indexOf("~", 0);
    if (i != -1) {
      s1 = dialogLines[levelIndex].substring(0, i);
      int j = dialogLines[levelIndex].indexOf("~", i + 1);
      if (j != -1) {
        s2 = dialogLines[levelIndex].substring(i + 1, j);
        int k = dialogLines[levelIndex].indexOf("~", j + 1);
        if (k != -1) {
          s3 = dialogLines[levelIndex].substring(j + 1, k);
        } 
      } 
    } 
    drawText(g, s1, screenWidth / 2, height - 30, 17);
    drawText(g, s2, screenWidth / 2, height - 20, 17);
    drawText(g, s3, screenWidth / 2, height - 10, 17);
  }

  public void allocBuffers(int paramInt1, int paramInt2) {
    this.cellsWide = paramInt1 + 2;
    this.cellsHigh = paramInt2 + 2;
    // Adds a one-tile margin on each side. Shift binds looser than +, so 16 gives 18 cells and 144
    // pixels.
    this.bufferWidth = paramInt1 + 2 << 3;
    this.bufferHeight = paramInt2 + 2 << 3;
    this.pixelBuffer = null;
    this.pixelBuffer = new short[this.bufferWidth * this.bufferHeight];
    this.dirtyRects = null;
    // 4 shorts per sprite rectangle.
    this.dirtyRects = new short[256];
  }

  // Renders map tiles into the wrapping pixel buffer; a non-zero last argument skips tiles equal to the one at that offset.
  private void drawTileRows(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    // Buffer cell where the wrap origin (playerX2, playerY2) sits.
    int i = (this.playerX2 >> 3) % this.cellsWide;
    int j = (this.playerY2 >> 3) % this.cellsHigh;
    int k = (this.playerX2 & 0x7) * this.cellsHigh >> 3;
    int m = (this.playerY2 & 0x7) * this.cellsWide >> 3;
    int n = (this.playerX2 >> 3) - i;
    int i1 = (this.playerY2 >> 3) - j;
    short[] arrayOfShort = this.pixelBuffer;
    byte[][] arrayOfByte = this.levelData;
    short[] arrayOfShort1 = this.animTable[0];
    while (paramInt4 > 0) {
      // Work in bands that never cross an 8-pixel tile boundary, so each band reads from exactly
      // one tile. For example, y=13 gives a first band of 3 rows.
      int i2 = 8 - (paramInt2 & 0x7);
      if (i2 > paramInt4)
        i2 = paramInt4; 
      int i3 = paramInt1;
      for (int i4 = paramInt3; i4 > 0; ) {
        int i5 = 8 - (i3 & 0x7);
        if (i5 > i4) {
          i5 = i4;
        }
        int i6 = n + (i3 >> 3);
        int i7 = i1 + (paramInt2 >> 3);
        // Columns left of the wrap origin already hold the next wrap of the map, so they read one
        // wrap further on. In the seam column, rows above k have been redrawn during a partial
        // scroll and also read ahead.
        if (i3 >> 3 < i || (i3 >> 3 == i && paramInt2 >> 3 < k))
          i6 += this.cellsWide; 
        if (paramInt2 >> 3 < j || (paramInt2 >> 3 == j && i3 >> 3 < m))
          i7 += this.cellsHigh; 
        int i8 = i6 + i7 * this.mapWidth;
        short s = this.tileMap[i8];
        // With a non-zero offset, the tile is skipped when it equals the tile one wrap away,
        // because the buffer slot already shows those pixels.
        if (paramInt5 == 0 || s != this.tileMap[i8 + paramInt5]) {
          int i9 = i3 + paramInt2 * this.bufferWidth;
          int i10 = 0;
          // Tile values below extraData.length are single-colour tiles whose palette index is in
          // extraData.
          if (s >= 0 && s < this.extraData.length) {
            // solid-colour tile
            s = arrayOfShort1[this.extraData[s & Short.MAX_VALUE] & 0xFF];
            while (i10 < i2) {
              // Unrolled copy of i5 pixels (1..8). The cases fall through on purpose, and only
              // case 1 breaks.
              switch (i5) {
                case 8:
                  arrayOfShort[i9++] = s;
                case 7:
                  arrayOfShort[i9++] = s;
                case 6:
                  arrayOfShort[i9++] = s;
                case 5:
                  arrayOfShort[i9++] = s;
                case 4:
                  arrayOfShort[i9++] = s;
                case 3:
                  arrayOfShort[i9++] = s;
                case 2:
                  arrayOfShort[i9++] = s;
                case 1:
                  arrayOfShort[i9++] = s;
                  break;
              } 
              ++i10;
              i9 += this.bufferWidth - i5;
            } 
          } else if ((s & 0x8000) == 0) {
            // Non-negative values index 8x8 patterns of palette indices in levelData.
            byte[] arrayOfByte1 = arrayOfByte[s];
            int i11 = (i3 & 0x7) + ((paramInt2 & 0x7) << 3);
            while (i10 < i2) {
              switch (i5) {
                case 8:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 7:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 6:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 5:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 4:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 3:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 2:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                case 1:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11++] & 0xFF];
                  break;
              } 
              ++i10;
              // Skip the rest of the 8-byte source row so the next band row starts in the same
              // column.
              i11 += 8 - i5;
              i9 += this.bufferWidth - i5;
            } 
          } else {
            // high bit set: horizontally mirrored tile
            byte[] arrayOfByte1 = arrayOfByte[s & Short.MAX_VALUE];
            int i11 = 7 - (i3 & 0x7) + ((paramInt2 & 0x7) << 3);
            while (i10 < i2) {
              switch (i5) {
                case 8:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 7:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 6:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 5:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 4:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 3:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 2:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                case 1:
                  arrayOfShort[i9++] = arrayOfShort1[arrayOfByte1[i11--] & 0xFF];
                  break;
              } 
              ++i10;
              // Mirrored rows are read backwards. Adding 8 + i5 undoes the i5 decrements and moves
              // down one row. For example, x&7=2 starts at byte 5 of each row.
              i11 += 8 + i5;
              i9 += this.bufferWidth - i5;
            } 
          } 
        } 
        i3 += i5;
        if (i3 >= this.bufferWidth)
          i3 -= this.bufferWidth;
        i4 -= i5;
      } 
      paramInt2 += i2;
      if (paramInt2 >= this.bufferHeight)
        paramInt2 -= this.bufferHeight; 
      paramInt4 -= i2;
    } 
  }

  public void drawClipped(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Areas are clipped to 16 pixels before the camera through the buffer's right and bottom
    // edges.
    if (paramInt1 < this.cameraX - 16) {
      paramInt3 -= this.cameraX - 16 - paramInt1;
      paramInt1 = this.cameraX - 16;
    } 
    if (paramInt1 + paramInt3 > this.cameraX + this.bufferWidth)
      paramInt3 = this.cameraX + this.bufferWidth - paramInt1; 
    if (paramInt3 <= 0)
      return; 
    if (paramInt2 < this.cameraY - 16) {
      paramInt4 -= this.cameraY - 16 - paramInt2;
      paramInt2 = this.cameraY - 16;
    } 
    if (paramInt2 + paramInt4 > this.cameraY + this.bufferHeight)
      paramInt4 = this.cameraY + this.bufferHeight - paramInt2; 
    if (paramInt4 <= 0)
      return; 
    drawTileRows(paramInt1 % this.bufferWidth, paramInt2 % this.bufferHeight, paramInt3, paramInt4, 0);
  }

  /**
   * The lower bound is checked first.
   */
  private int clamp(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt1 < paramInt2)
      return paramInt2; 
    if (paramInt1 > paramInt3)
      return paramInt3; 
    return paramInt1;
  }

  public void centerView(int paramInt1, int paramInt2) {
    // The camera may run 16 pixels past the buffer span, and the buffer origin trails it by 8.
    // Both are truncated to short.
    this.cameraX = (short)clamp(paramInt1, 0, this.mapPixelWidth - this.bufferWidth + 16);
    this.cameraY = (short)clamp(paramInt2, 0, this.mapPixelHeight - this.bufferHeight + 16);
    this.playerX2 = (short)clamp(paramInt1 - 8, 0, this.mapPixelWidth - this.bufferWidth);
    this.playerY2 = (short)clamp(paramInt2 - 8, 0, this.mapPixelHeight - this.bufferHeight);
    // Full redraw of the whole buffer.
    drawTileRows(0, 0, this.bufferWidth, this.bufferHeight, 0);
  }

  // Scrolls step by step to the target, redrawing only the tiles that come into view.
  public void scrollTo(int paramInt1, int paramInt2) {
    int i = clamp(paramInt1, 0, this.mapPixelWidth - this.bufferWidth + 16);
    while (this.cameraX > i) {
      // A left step moves back to the previous multiple of 8, always 1..8 pixels. For example,
      // cameraX 21 gives 5 and cameraX 16 gives 8. No step crosses a tile boundary.
      int j = this.cameraX - (this.cameraX - 1 & 0xFFFFFFF8);
      if (j > this.cameraX - i)
        j = this.cameraX - i; 
      this.cameraX -= j;
      // The buffer origin moves only while the camera stays inside the map margin. Near the edges,
      // only cameraX changes.
      if (this.cameraX >= 8 && this.cameraX < this.mapPixelWidth - this.bufferWidth + 8) {
        this.playerX2 -= j;
        // A step of j pixels redraws j/8 of the seam column's rows. This spreads a column refresh
        // over eight 1-pixel steps. With cellsHigh 18 and playerX2&7 = 3, rows 48 up to the new
        // bound are drawn.
        int k = (this.playerX2 & 0x7) * this.cellsHigh & 0xFFFFFFF8;
        int n = ((this.playerX2 & 0x7) + j) * this.cellsHigh & 0xFFFFFFF8;
        drawTileRows((this.playerX2 & 0xFFFFFFF8) % this.bufferWidth, k, 8, n - k, this.cellsWide);
      } 
    } 
    while (this.cameraX < i) {
      int j = (this.cameraX + 8 & 0xFFFFFFF8) - this.cameraX;
      if (j > i - this.cameraX)
        j = i - this.cameraX; 
      this.cameraX += j;
      if (this.cameraX > 8 && this.cameraX <= this.mapPixelWidth - this.bufferWidth + 8) {
        int k = (this.playerX2 & 0x7) * this.cellsHigh & 0xFFFFFFF8;
        int n = ((this.playerX2 & 0x7) + j) * this.cellsHigh & 0xFFFFFFF8;
        int i1 = this.playerX2;
        // On a right scroll, the seam column at the old origin gets the tile one wrap ahead, so it
        // is compared with -cellsWide.
        this.playerX2 += j;
        drawTileRows((i1 & 0xFFFFFFF8) % this.bufferWidth, k, 8, n - k, -this.cellsWide);
      } 
    } 
    int m = clamp(paramInt2, 0, this.mapPixelHeight - this.bufferHeight + 16);
    while (this.cameraY > m) {
      int j = this.cameraY - (this.cameraY - 1 & 0xFFFFFFF8);
      if (j > this.cameraY - m)
        j = this.cameraY - m; 
      this.cameraY -= j;
      if (this.cameraY >= 8 && this.cameraY < this.mapPixelHeight - this.bufferHeight + 8) {
        this.playerY2 -= j;
        int k = (this.playerY2 & 0x7) * this.cellsWide & 0xFFFFFFF8;
        int n = ((this.playerY2 & 0x7) + j) * this.cellsWide & 0xFFFFFFF8;
        // Vertically, one wrap is cellsHigh map rows, so the compare offset is mapWidth *
        // cellsHigh.
        drawTileRows(k, (this.playerY2 & 0xFFFFFFF8) % this.bufferHeight, n - k, 8, this.mapWidth * this.cellsHigh);
      } 
    } 
    while (this.cameraY < m) {
      int j = (this.cameraY + 8 & 0xFFFFFFF8) - this.cameraY;
      if (j > m - this.cameraY)
        j = m - this.cameraY; 
      this.cameraY += j;
      if (this.cameraY > 8 && this.cameraY <= this.mapPixelHeight - this.bufferHeight + 8) {
        int k = (this.playerY2 & 0x7) * this.cellsWide & 0xFFFFFFF8;
        int n = ((this.playerY2 & 0x7) + j) * this.cellsWide & 0xFFFFFFF8;
        int i1 = this.playerY2;
        this.playerY2 += j;
        drawTileRows(k, (i1 & 0xFFFFFFF8) % this.bufferHeight, n - k, 8, -(this.mapWidth * this.cellsHigh));
      } 
    } 
  }

  // Draws a sprite with one of eight rotations/flips and records its area for later restoring.
  public void drawTransformedTile(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    byte[] arrayOfByte = this.boxes[paramInt3];
    short[] arrayOfShort = this.animTable[paramInt4];
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    // i1 is the source step per output pixel and i2 the source step per output row. i3 is the
    // source index of the first output pixel. Cases 1, 3, 6 and 7 swap width and height.
    switch (paramInt5) {
      case 0:
        j = arrayOfByte[0];
        k = arrayOfByte[1];
        m = arrayOfByte[2];
        n = arrayOfByte[3];
        i1 = 1;
        i2 = j;
        i3 = 0;
        break;
      case 1:
        j = arrayOfByte[1];
        k = arrayOfByte[0];
        m = arrayOfByte[1] - arrayOfByte[3];
        n = arrayOfByte[2];
        i1 = -k;
        i2 = 1;
        i3 = arrayOfByte[0] * (arrayOfByte[1] - 1);
        break;
      case 2:
        j = arrayOfByte[0];
        k = arrayOfByte[1];
        m = arrayOfByte[0] - arrayOfByte[2];
        n = arrayOfByte[1] - arrayOfByte[3];
        i1 = -1;
        i2 = -j;
        i3 = arrayOfByte[0] * arrayOfByte[1] - 1;
        break;
      case 3:
        j = arrayOfByte[1];
        k = arrayOfByte[0];
        m = arrayOfByte[3];
        n = arrayOfByte[0] - arrayOfByte[2];
        i1 = k;
        i2 = -1;
        i3 = arrayOfByte[0] - 1;
        break;
      case 4:
        j = arrayOfByte[0];
        k = arrayOfByte[1];
        i1 = -1;
        i2 = j;
        m = arrayOfByte[0] - arrayOfByte[2];
        n = arrayOfByte[3];
        i3 = arrayOfByte[0] - 1;
        break;
      case 5:
        j = arrayOfByte[0];
        k = arrayOfByte[1];
        m = arrayOfByte[2];
        n = arrayOfByte[1] - arrayOfByte[3];
        i1 = 1;
        i2 = -j;
        i3 = arrayOfByte[0] * (arrayOfByte[1] - 1);
        break;
      case 6:
        j = arrayOfByte[1];
        k = arrayOfByte[0];
        m = arrayOfByte[3];
        n = arrayOfByte[2];
        i1 = k;
        i2 = 1;
        i3 = 0;
        break;
      case 7:
        j = arrayOfByte[1];
        k = arrayOfByte[0];
        m = arrayOfByte[1] - arrayOfByte[3];
        n = arrayOfByte[0] - arrayOfByte[2];
        i1 = -k;
        i2 = -1;
        i3 = arrayOfByte[0] * arrayOfByte[1] - 1;
        break;
    } 
    int i4 = paramInt1 - m;
    int i5 = paramInt2 - n;
    if (i4 < this.cameraX) {
      // Clipping the left edge skips that many output pixels in the source as well.
      i3 += (this.cameraX - i4) * i1;
      j -= this.cameraX - i4;
      i4 = this.cameraX;
    } 
    if (i4 + j > this.cameraX + this.bufferWidth)
      j = this.cameraX + this.bufferWidth - i4; 
    if (j <= 0)
      return; 
    if (i5 < this.cameraY) {
      i3 += (this.cameraY - i5) * i2;
      k -= this.cameraY - i5;
      i5 = this.cameraY;
    } 
    if (i5 + k > this.cameraY + this.bufferHeight)
      k = this.cameraY + this.bufferHeight - i5; 
    if (k <= 0)
      return; 
    int i6 = i4 % this.bufferWidth;
    int i7 = i5 % this.bufferHeight;
    // Pixel data starts after 4 header bytes: width, height, anchor x, anchor y. A value of 0 is
    // transparent and is not written.
    int i8 = i3 + 4;
    i5 = i7;
    int i9 = 0;
    int i10 = 0;
    // A row that runs past the buffer's right edge is split, and the remainder is drawn from
    // column 0.
    if (i6 + j > this.bufferWidth) {
      i9 = this.bufferWidth - i6;
      i10 = j - i9;
    } else {
      i9 = j;
    } 
    for (int i11 = 0; i11 < k; i11++) {
      if (i5 >= this.bufferHeight)
        i5 -= this.bufferHeight; 
      int i12 = i6 + i5 * this.bufferWidth;
      int i13 = i12 + i9;
      while (i12 < i13) {
        byte b = arrayOfByte[i8];
        if (b != 0)
          this.pixelBuffer[i12] = arrayOfShort[b & 0xFF]; 
        i12++;
        i8 += i1;
      } 
      // part wrapped around the right edge of the buffer
      i12 -= this.bufferWidth;
      i13 = i12 + i10;
      while (i12 < i13) {
        byte b = arrayOfByte[i8];
        if (b != 0)
          this.pixelBuffer[i12] = arrayOfShort[b & 0xFF]; 
        i12++;
        i8 += i1;
      } 
      i5++;
      // Rewind the j pixels just read and take one row step.
      i8 += i2 - j * i1;
    } 
    // Pushed as h, w, y, x so flushDirty pops x, y, w, h, relying on Java's left-to-right argument
    // evaluation. 256 shorts hold 64 sprites between flushes.
    this.dirtyRects[this.dirtyCount++] = (short)k;
    this.dirtyRects[this.dirtyCount++] = (short)j;
    this.dirtyRects[this.dirtyCount++] = (short)i7;
    this.dirtyRects[this.dirtyCount++] = (short)i6;
  }

  /**
   * Restores sprite areas from the tile map, newest first.
   */
  public void flushDirty() {
    while (this.dirtyCount > 0)
      drawTileRows(this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount],
        this.dirtyRects[--this.dirtyCount], 0); 
  }

  public void paintBuffer(DirectGraphics paramDirectGraphics, int paramInt1, int paramInt2) {
    // The buffer wraps, so it is drawn up to twice per axis to unwrap it on screen. Format 444 is
    // 12-bit RGB. With cameraX 20 and bufferWidth 144, copies go at x -20 and 124.
    for (int i = -this.cameraY % this.bufferHeight; i < this.bufferHeight - 16; i += this.bufferHeight) {
      for (int j = -this.cameraX % this.bufferWidth; j < this.bufferWidth - 16; j += this.bufferWidth)
        paramDirectGraphics.drawPixels(this.pixelBuffer, false, 0, this.bufferWidth, paramInt1 + j, paramInt2 + i, this.bufferWidth, this.bufferHeight, 0, 444); 
    } 
  }
}
