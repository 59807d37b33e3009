/*
 * Loads the layout of sprite pieces and figures from a stream and draws a figure as a run of piece
 * draws, either as stored or mirrored left to right. Pieces belong to groups: a group flagged with
 * an image reads full source rectangles and uses its own image from sheet, while other groups read
 * only sizes and take the image at sharedImageCount plus the piece's frame. Each figure entry
 * names a start and a run length in the draw tables, and each draw picks a group, a frame within
 * it, an offset and a transform. load must run before either draw method.
 */
import java.io.DataInputStream;

public final class TileMap {
   public Archive sheet = new Archive('c', 50, 4);
   private int groupCount;
   private int sharedImageCount;
   private int usedMask;
   public int pieceCount;
   public byte[] pieceX;
   public byte[] pieceY;
   public byte[] pieceWidth;
   public byte[] pieceHeight;
   private short[] groupLength;
   private short[] groupStart;
   public byte[] groupIndex;
   public int entryCount;
   public byte[] entryTile;
   public byte[] entryX;
   public byte[] entryY;
   public byte[] entryTimer;
   public byte[] entryRunLength;
   public short[] entryStart;
   public int drawCount;
   public byte[] drawSprite;
   public byte[] drawFrame;
   public byte[] drawDx;
   public byte[] drawDy;
   public byte[] drawTransform;
   public byte[] anchorX;
   public byte[] anchorY;

   public TileMap() throws Exception {
      this.sheet.load();
   }

   public final void load(DataInputStream stream) throws Exception {
      this.pieceCount = stream.readShort();
      this.pieceX = new byte[this.pieceCount];
      this.pieceY = new byte[this.pieceCount];
      this.pieceWidth = new byte[this.pieceCount];
      this.pieceHeight = new byte[this.pieceCount];
      this.groupCount = stream.readUnsignedByte();
      this.usedMask = 0;
      this.sharedImageCount = 0;
      this.groupLength = new short[this.groupCount];
      this.groupStart = new short[this.groupCount];
      this.groupIndex = new byte[this.groupCount];
      short start = 0;

      // groupStart is the running sum of groupLength, so group g owns pieces groupStart[g] to
      // groupStart[g]+groupLength[g]-1.
      for(int group = 0; group < this.groupCount; ++group) {
         this.groupLength[group] = (short)stream.readUnsignedByte();
         this.groupStart[group] = start;
         start += this.groupLength[group];
         boolean hasImage = stream.readByte() == 1;
         if(hasImage) {
            // Bit g of usedMask marks a group with its own image, and groupIndex gives that
            // image's number in reading order.
            this.usedMask |= 1 << group;
            this.groupIndex[group] = (byte)this.sharedImageCount;
            ++this.sharedImageCount;

            for(int piece = this.groupStart[group]; piece < start; ++piece) {
               this.pieceX[piece] = stream.readByte();
               this.pieceY[piece] = stream.readByte();
               this.pieceWidth[piece] = stream.readByte();
               this.pieceHeight[piece] = stream.readByte();
            }
         } else {
            // These groups keep pieceX and pieceY at 0, so their pieces start at the top-left of
            // their images.
            for(int piece = this.groupStart[group]; piece < start; ++piece) {
               this.pieceWidth[piece] = stream.readByte();
               this.pieceHeight[piece] = stream.readByte();
            }
         }
      }

      this.entryCount = stream.readUnsignedShort();
      this.entryTile = new byte[this.entryCount];
      this.entryX = new byte[this.entryCount];
      this.entryY = new byte[this.entryCount];
      this.entryTimer = new byte[this.entryCount];
      this.entryRunLength = new byte[this.entryCount];
      stream.readFully(this.entryTile);
      stream.readFully(this.entryX);
      stream.readFully(this.entryY);
      stream.readFully(this.entryTimer);
      stream.readFully(this.entryRunLength);
      this.entryStart = new short[this.entryCount];

      for(int entry = 0; entry < this.entryCount; ++entry) {
         this.entryStart[entry] = stream.readShort();
      }

      this.drawCount = stream.readUnsignedShort();
      this.drawSprite = new byte[this.drawCount];
      this.drawFrame = new byte[this.drawCount];
      this.drawDx = new byte[this.drawCount];
      this.drawDy = new byte[this.drawCount];
      this.drawTransform = new byte[this.drawCount];
      stream.readFully(this.drawSprite);
      stream.readFully(this.drawFrame);
      stream.readFully(this.drawDx);
      stream.readFully(this.drawDy);
      stream.readFully(this.drawTransform);
      this.anchorX = new byte[this.entryCount];
      stream.readFully(this.anchorX);
      this.anchorY = new byte[this.entryCount];
      stream.readFully(this.anchorY);
   }

   public final void drawFigure(int entry, int x, int y, int hiddenMask) {
      int draw = this.entryStart[entry];

      for(int step = 0; step < this.entryRunLength[entry]; ++step) {
         byte sprite = this.drawSprite[draw];
         int frame = 0xff & this.drawFrame[draw];
         // Bit f of hiddenMask suppresses every draw whose frame is f.
         if((1 << frame & hiddenMask) == 0) {
            int image = (this.usedMask & 1 << sprite) == 0?frame + this.sharedImageCount:this.groupIndex[sprite];
            int piece = this.groupStart[sprite] + frame;

            // Anchor 20 is TOP|LEFT in MIDP Graphics, so the region's top-left lands at x+dx,
            // y+dy; piece fields are read as 0 to 255, and a failing draw is skipped so the rest
            // of the figure still draws.
            try {
               GameCanvas.graphics.drawRegion(this.sheet.getImage(image), this.pieceX[piece] & 0xff, this.pieceY[piece] & 0xff, this.pieceWidth[piece] & 0xff, this.pieceHeight[piece] & 0xff, this.drawTransform[draw], x + this.drawDx[draw], y + this.drawDy[draw], 20);
            } catch (Exception ignored) {
            }
         }

         ++draw;
      }

   }

   /**
    * Mirrors the figure about column x: the horizontal offset is negated and the piece's drawn
    * width subtracted, where transforms of 4 and above turn the piece a quarter, so its height is
    * used. Example: dx 3 and width 10 at x 100 put the left edge at 88, covering 88 to 97 where
    * the unmirrored piece covers 103 to 112.
    */
   public final void drawFigureFlipped(int entry, int x, int y, int hiddenMask) {
      int draw = this.entryStart[entry];

      for(int step = 0; step < this.entryRunLength[entry]; ++step) {
         byte sprite = this.drawSprite[draw];
         int frame = 0xff & this.drawFrame[draw];
         if((1 << frame & hiddenMask) == 0) {
            int image = (this.usedMask & 1 << sprite) == 0?frame + this.sharedImageCount:this.groupIndex[sprite];
            int piece = this.groupStart[sprite] + frame;

            try {
               // The constant maps each transform to its horizontally mirrored counterpart, one nibble per transform.
               GameCanvas.graphics.drawRegion(this.sheet.getImage(image), this.pieceX[piece] & 0xff, this.pieceY[piece] & 0xff, this.pieceWidth[piece] & 0xff, this.pieceHeight[piece] & 0xff, 1732579378 >> (this.drawTransform[draw] << 2) & 15, x - this.drawDx[draw] - (0xff & (this.drawTransform[draw] < 4?this.pieceWidth[piece]:this.pieceHeight[piece])) + 1, y + this.drawDy[draw], 20);
            } catch (Exception ignored) {
            }
         }

         ++draw;
      }

   }
}
