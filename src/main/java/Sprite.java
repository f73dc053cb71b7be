/*
 * Animated multi-part sprite built from one packed byte table of image parts, frames, frame
 * sequences and collision shape lists. load parses these in that order, then precomputes part
 * geometry and shape lists for each extra transform flagged in a mask, so tables of 8 are indexed
 * by the current transform. The frame-stepping methods keep currentShapes in step with the frame,
 * and the movement methods keep screenX and screenY derived from posX and posY. copy makes another
 * instance that shares all loaded tables.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public int counter = 0;
   public byte cycle;
   public byte delay;
   public ImageList images;
   public byte group;
   /**
    * Bounds start at the byte extremes so the first extendBounds call replaces them.
    */
   public byte minX = 127;
   public byte minY = 127;
   public byte maxX = -128;
   public byte maxY = -128;
   public byte pivotX = 0;
   public byte pivotY = 0;
   public short screenX = 0;
   public short screenY = 0;
   public byte transform = 0;
   public boolean visible = true;
   public boolean active = true;
   public boolean solid = true;
   public boolean onScreen = false;
   public byte drawOrder;
   public byte nextSubState;
   public byte layer;
   public byte subState;
   /**
    * The outer index is the transform 0..7; index 0 comes from the data, and the others are filled
    * only for transforms built by load.
    */
   public byte[][] partWidths = new byte[8][];
   public byte[][] partHeights = new byte[8][];
   public byte[][] partX = new byte[8][];
   public byte[][] partY = new byte[8][];
   public byte[] partImages;
   public byte[] currentPartTransforms;
   public byte[][] partTransforms = new byte[8][];
   public ShapeList currentShapes;
   /**
    * shapes[transform][list]; frames refer to the list index through frameShapes.
    */
   public ShapeList[][] shapes = new ShapeList[8][0];
   /**
    * Per frame, the part indices to draw; frameShapes holds the shape list for each frame, and a
    * negative value keeps the previous list.
    */
   private byte[][] frameParts;
   private byte[] frameShapes;
   /**
    * sequences[sequence][i] is a frame index, read as unsigned.
    */
   public byte[][] sequences = new byte[0][];
   public byte sequence = 0;
   public byte frame = 0;
   /**
    * Per-instance working storage sized by the last bytes of the data; copy duplicates it.
    */
   public byte[] scratchBytes;
   public short[] scratchShorts;
   public int[] scratchInts;
   public int velX;
   public int velY;
   public byte directionX = 1;
   public byte directionY = 1;
   public int posX;
   public int posY;
   // Result of applying transform [column] on top of transform [row]
   public static final byte[][] TRANSFORM_TABLE = new byte[][]{
      {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}
   };

   public final void load(byte[] data) {
      // Skips a header of 2 + 2 * data[1] bytes; data[1] = 3 starts the part count at offset 8.
      // images must be set before load because the part sizes come from it.
      int offset = 2 + ((data[1] & 255) << 1);
      int partCount = data[offset++] & 255;
      this.partImages = new byte[partCount];
      this.partX[0] = new byte[partCount];
      this.partY[0] = new byte[partCount];
      this.partWidths[0] = new byte[partCount];
      this.partHeights[0] = new byte[partCount];
      this.partTransforms[0] = new byte[partCount];

      for(int part = 0; part < partCount; ++part) {
         // Each part record is four bytes: image index, signed x, signed y and transform.
         this.partImages[part] = data[offset++];
         this.partX[0][part] = data[offset++];
         this.partY[0][part] = data[offset++];
         this.partTransforms[0][part] = data[offset++];
         // transforms 4..7 rotate the image, so width and height swap
         if(this.partTransforms[0][part] < 4) {
            this.partWidths[0][part] = (byte)this.images.getWidth(this.partImages[part]);
            this.partHeights[0][part] = (byte)this.images.getHeight(this.partImages[part]);
         } else {
            this.partWidths[0][part] = (byte)this.images.getHeight(this.partImages[part]);
            this.partHeights[0][part] = (byte)this.images.getWidth(this.partImages[part]);
         }

         // The sprite bounds cover every part, not only those in the first frame.
         extendBounds(this.partX[0][part], this.partY[0][part], this.partWidths[0][part] & 255, this.partHeights[0][part] & 255);
      }

      int frameCount = data[offset++] & 255;
      this.frameParts = new byte[frameCount][];
      this.frameShapes = new byte[frameCount];

      for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
         // Frame record: a length byte, that many part indices, then one signed shape list index.
         byte length = data[offset++];
         this.frameParts[frameIndex] = new byte[length];
         System.arraycopy(data, offset, this.frameParts[frameIndex], 0, length);
         offset += length;
         this.frameShapes[frameIndex] = data[offset++];
      }

      // Counts from here on are read as signed bytes, unlike the part and frame counts.
      byte sequenceCount = data[offset++];
      this.sequences = new byte[sequenceCount][];

      for(int sequenceIndex = 0; sequenceIndex < sequenceCount; ++sequenceIndex) {
         byte length = data[offset++];
         this.sequences[sequenceIndex] = new byte[length];
         System.arraycopy(data, offset, this.sequences[sequenceIndex], 0, length);
         offset += length;
      }

      byte shapeListCount = data[offset++];
      this.shapes[0] = new ShapeList[shapeListCount];

      for(int listIndex = 0; listIndex < shapeListCount; ++listIndex) {
         byte shapeCount = data[offset++];
         this.shapes[0][listIndex] = new ShapeList();

         for(int shapeIndex = 0; shapeIndex < shapeCount; ++shapeIndex) {
            // Shape record is five bytes: mask, signed x and y, unsigned width and height.
            byte shapeMask = data[offset++];
            byte shapeX = data[offset++];
            byte shapeY = data[offset++];
            int shapeWidth = data[offset++] & 255;
            int shapeHeight = data[offset++] & 255;
            this.shapes[0][listIndex].add(0, shapeMask, shapeX, shapeY, shapeWidth, shapeHeight);
         }
      }

      // bit n set: precompute the data for transform n
      byte transformMask = data[offset++];

      // Starts at 1 because transform 0 is the data just loaded; buildTransform works around
      // pivotX and pivotY as they stand at this point.
      for(int t = 1; t < 8; ++t) {
         if(Platform.testBit(transformMask, 1 << t)) {
            buildTransform(t);
         }
      }

      // The first shape list comes from the first frame of sequence 0, under the current
      // transform.
      this.currentPartTransforms = this.partTransforms[0];
      if(this.frameShapes[this.sequences[0][0] & 255] >= 0) {
         this.currentShapes = this.shapes[this.transform][this.frameShapes[this.sequences[0][0] & 255]];
      }

      // One byte holds two values: 0x5A gives layer 10 and draw order 5.
      this.layer = (byte)(data[offset] & 15);
      this.drawOrder = (byte)((data[offset++] & 255) >>> 4);
      this.group = data[offset++];
      // The last three bytes give the lengths of the byte, short and int working arrays.
      this.scratchBytes = new byte[data[offset++]];
      this.scratchShorts = new short[data[offset++]];
      this.scratchInts = new int[data[offset]];
   }

   /**
    * Each part keeps its own transform combined with t, and its rectangle is moved around the
    * pivot by Platform.transformRect; results are truncated to bytes. Shape lists are copied
    * before transforming so the index 0 lists stay unchanged.
    */
   private void buildTransform(int t) {
      int length = this.partTransforms[0].length;
      this.partTransforms[t] = new byte[length];
      this.partX[t] = new byte[length];
      this.partY[t] = new byte[length];
      this.partWidths[t] = new byte[length];
      this.partHeights[t] = new byte[length];

      for(int part = 0; part < length; ++part) {
         this.partTransforms[t][part] = combineTransforms(this.partTransforms[0][part], t);
         int[] rect = Platform.transformRect(this.partX[0][part], this.partY[0][part], this.partWidths[0][part] & 255, this.partHeights[0][part] & 255, this.pivotX, this.pivotY, t);
         this.partX[t][part] = (byte)rect[0];
         this.partY[t][part] = (byte)rect[1];
         this.partWidths[t][part] = (byte)rect[2];
         this.partHeights[t][part] = (byte)rect[3];
      }

      int listCount = this.shapes[0].length;
      this.shapes[t] = new ShapeList[listCount];

      for(int listIndex = 0; listIndex < listCount; ++listIndex) {
         this.shapes[t][listIndex] = this.shapes[0][listIndex].copy();
         this.shapes[t][listIndex].transform(t, this.pivotX, this.pivotY);
      }
   }

   // Inserts (delta > 0) or removes (delta < 0) slots at the given index
   public static final Sprite[] insertSprites(Sprite[] sprites, int index, int delta) {
      int length = sprites.length;
      Sprite[] result = new Sprite[length + delta];
      // Example with 5 items and index 2: delta 2 gives 7 slots, with items 2..4 moved to 4..6 and
      // slots 2 and 3 left null; delta -2 gives 3 slots, dropping items 2 and 3 and moving item 4
      // to slot 2.
      System.arraycopy(sprites, 0, result, 0, index);
      if(delta > 0) {
         System.arraycopy(sprites, index, result, index + delta, length - index);
      } else {
         System.arraycopy(sprites, index - delta, result, index, length + delta - index);
      }

      return result;
   }

   /**
    * Bounds are stored as bytes, so edges outside -128..127 wrap.
    */
   private void extendBounds(int left, int top, int width, int height) {
      if(left < minX) {
         minX = (byte)left;
      }

      if(top < minY) {
         minY = (byte)top;
      }

      if(left + width > maxX) {
         maxX = (byte)(left + width);
      }

      if(top + height > maxY) {
         maxY = (byte)(top + height);
      }

   }

   public final void setSequence(int newSequence) {
      // Asking for the running sequence does nothing, so a repeated call does not restart the
      // animation at frame 0.
      if(sequence == newSequence) {
         return;
      }

      sequence = (byte)newSequence;
      frame = 0;
      updateShapes();
   }

   /**
    * Sets both values without checking the frame against the sequence length.
    */
   public final void setSequenceAt(int newSequence, int newFrame) {
      sequence = (byte)newSequence;
      frame = (byte)newFrame;
      updateShapes();
   }

   // Returns true when already at the first frame
   public final boolean previousFrame() {
      if(frame > 0) {
         --frame;
         updateShapes();
         return false;
      } else {
         return true;
      }
   }

   public final void previousFrameWrap() {
      // Going back from frame 0 wraps to the last frame of the sequence.
      --frame;
      if(frame < 0) {
         frame = (byte)(sequences[sequence].length - 1);
      }

      updateShapes();
   }

   // Returns true when already at the last frame
   public final boolean advanceFrame() {
      if(frame < sequences[sequence].length - 1) {
         ++frame;
         updateShapes();
         return false;
      } else {
         return true;
      }
   }

   public final void nextFrame() {
      // Going past the last frame wraps to frame 0.
      ++frame;
      if(frame >= sequences[sequence].length) {
         frame = 0;
      }

      updateShapes();
   }

   private final void updateShapes() {
      // A negative shape index keeps the shape list already in use; the list is taken for the
      // current transform.
      byte shapeIndex = frameShapes[sequences[sequence][frame] & 255];
      if(shapeIndex >= 0) {
         currentShapes = shapes[transform][shapeIndex];
      }

   }

   /**
    * posX and posY are the real position; screenX and screenY are rebuilt from them, so writing
    * screenX or screenY directly is lost on the next move.
    */
   public final void moveBy(int dx, int dy) {
      posX += dx;
      posY += dy;
      // The derived screen values are cast to short.
      screenX = (short)MathUtil.toInt(posX);
      screenY = (short)MathUtil.toInt(posY);
   }

   public final void stopMotion() {
      velX = 0;
      velY = 0;
   }

   public final void applyVelocity() {
      // Moves by one step of velocity per call and rebuilds the screen position in the same way as
      // moveBy.
      posX += velX;
      posY += velY;
      screenX = (short)MathUtil.toInt(posX);
      screenY = (short)MathUtil.toInt(posY);
   }

   public final void setPosition(int newX, int newY) {
      posX = newX;
      posY = newY;
      screenX = (short)MathUtil.toInt(posX);
      screenY = (short)MathUtil.toInt(posY);
   }

   public final int getHeight() {
      // Taken from the bounds set by load and kept up to date by applyTransform.
      return this.maxY - this.minY;
   }

   public final int getWidth() {
      return this.maxX - this.minX;
   }

   // Bounding box {x, y, width, height} of the parts in the current frame
   public final int[] getPartBounds() {
      int frameIndex = this.sequences[this.sequence][this.frame] & 255;
      // Starts from the frame's first part and merges the others from last to index 1, so the
      // frame must list at least one part; geometry comes from the tables for the current
      // transform.
      int part = this.frameParts[frameIndex][0] & 255;
      byte left = this.partX[this.transform][part];
      int right = left + (this.partWidths[this.transform][part] & 255);
      byte top = this.partY[this.transform][part];
      int bottom = top + (this.partHeights[this.transform][part] & 255);

      for(int index = this.frameParts[frameIndex].length - 1; index > 0; --index) {
         int other = this.frameParts[frameIndex][index] & 255;
         byte otherLeft = this.partX[this.transform][other];
         int otherRight = otherLeft + (this.partWidths[this.transform][other] & 255);
         byte otherTop = this.partY[this.transform][other];
         int otherBottom = otherTop + (this.partHeights[this.transform][other] & 255);
         if(otherLeft < left) {
            left = otherLeft;
         }

         if(otherRight > right) {
            right = otherRight;
         }

         if(otherTop < top) {
            top = otherTop;
         }

         if(otherBottom > bottom) {
            bottom = otherBottom;
         }
      }

      return new int[]{left, top, right - left, bottom - top};
   }

   public final void applyTransform(int t) {
      // Transform 0 changes nothing, so the call returns before any work.
      if(t == 0) {
         return;
      }

      // Combines the transforms in order, and reads the tables for the result, so load must have
      // built that transform.
      this.transform = combineTransforms(this.transform, t);
      this.currentPartTransforms = this.partTransforms[this.transform];
      this.currentShapes = this.shapes[this.transform][this.frameShapes[this.sequences[this.sequence][this.frame] & 255]];
      if(t == 2) {
         // Only t == 2 flips directionX.
         this.directionX = (byte)(-this.directionX);
      }

      // The bounds are turned around the pivot by the same t, so getWidth and getHeight follow the
      // new orientation.
      int[] rect = Platform.transformRect(this.minX, this.minY, this.getWidth(), this.getHeight(), this.pivotX, this.pivotY, t);
      this.minX = (byte)rect[0];
      this.minY = (byte)rect[1];
      this.maxX = (byte)(this.minX + rect[2]);
      this.maxY = (byte)(this.minY + rect[3]);
   }

   private static byte combineTransforms(int current, int t) {
      // TRANSFORM_TABLE[4][1] is 6 but [1][4] is 5, so the argument order matters.
      return TRANSFORM_TABLE[current][t];
   }

   public final void drawParts(Graphics graphics, int offsetX, int offsetY) {
      if(this.visible) {
         // Draws the frame's parts from last to first, so the first listed part ends up on top.
         for(int index = this.frameParts[this.sequences[this.sequence][this.frame] & 255].length - 1; index >= 0; --index) {
            int part = this.frameParts[this.sequences[this.sequence][this.frame] & 255][index] & 255;
            this.images.draw(graphics, this.partImages[part] & 255, this.screenX + this.partX[this.transform][part] + offsetX, this.screenY + this.partY[this.transform][part] + offsetY, this.currentPartTransforms[part]);
         }
      }
   }

   public final void drawShapes(Graphics graphics, int offsetX, int offsetY, int colors) {
      if(this.visible) {
         for(int index = 0; index < this.currentShapes.size; ++index) {
            if(this.currentShapes.masks[index] != 0) {
               // colors holds one byte per shape: shape 0 gets the low byte and shape 1 the next,
               // passed as colors >>> 8 * index. Shapes with a zero mask are skipped.
               this.currentShapes.draw(graphics, index, this.screenX + offsetX, this.screenY + offsetY, colors >>> 8 * index);
               // Marks the pivot with a single pixel in whatever colour the shape draw left set.
               graphics.fillRect(this.screenX + offsetX + this.pivotX, this.screenY + offsetY + this.pivotY, 1, 1);
            }
         }
      }
   }

   public static final boolean collidesWithBox(Sprite sprite, int shape, int boxX, int boxY, int boxWidth, int boxHeight) {
      // The shape rectangle is moved by the sprite's screen position and then tested against a box
      // in the same coordinates.
      return ShapeList.boxesOverlap(sprite.currentShapes.getX(shape) + sprite.screenX, sprite.currentShapes.getY(shape) + sprite.screenY, sprite.currentShapes.getWidth(shape), sprite.currentShapes.getHeight(shape), boxX, boxY, boxWidth, boxHeight);
   }

   public static final boolean collidesWith(Sprite first, int firstShape, Sprite second, int secondShape, boolean useMasks) {
      // Both shapes are placed at their sprite's screen position; useMasks is passed on unchanged.
      return ShapeList.collides(first.currentShapes, firstShape, first.screenX, first.screenY, second.currentShapes, secondShape, second.screenX, second.screenY, useMasks);
   }

   public static final boolean collidesWithShapes(Sprite sprite, int shape, ShapeList other, int otherShape, int otherX, int otherY, boolean useMasks) {
      return ShapeList.collides(sprite.currentShapes, shape, sprite.screenX, sprite.screenY, other, otherShape, otherX, otherY, useMasks);
   }

   /**
    * All loaded tables are shared with this sprite, not copied. Only the variable arrays are
    * duplicated. counter, cycle, delay, nextSubState, subState, onScreen and velocity start at their
    * defaults.
    */
   public final Sprite copy() {
      Sprite sprite = new Sprite();
      sprite.images = this.images;
      sprite.group = this.group;
      sprite.drawOrder = this.drawOrder;
      sprite.layer = this.layer;
      sprite.screenX = this.screenX;
      sprite.screenY = this.screenY;
      sprite.posX = this.posX;
      sprite.posY = this.posY;
      sprite.minX = this.minX;
      sprite.maxX = this.maxX;
      sprite.minY = this.minY;
      sprite.maxY = this.maxY;
      sprite.transform = this.transform;
      sprite.pivotX = this.pivotX;
      sprite.pivotY = this.pivotY;
      sprite.visible = this.visible;
      sprite.active = this.active;
      sprite.solid = this.solid;
      sprite.partImages = this.partImages;
      sprite.partTransforms = this.partTransforms;
      sprite.partX = this.partX;
      sprite.partY = this.partY;
      sprite.partWidths = this.partWidths;
      sprite.partHeights = this.partHeights;
      sprite.currentPartTransforms = this.currentPartTransforms;
      sprite.shapes = this.shapes;
      sprite.currentShapes = this.currentShapes;
      sprite.frameParts = this.frameParts;
      sprite.frameShapes = this.frameShapes;
      sprite.sequences = this.sequences;
      sprite.sequence = this.sequence;
      sprite.frame = this.frame;
      // The working arrays are copied element by element so each instance keeps its own state; a
      // null array stays null in the copy.
      if(this.scratchBytes != null) {
         sprite.scratchBytes = new byte[this.scratchBytes.length];
         System.arraycopy(this.scratchBytes, 0, sprite.scratchBytes, 0, this.scratchBytes.length);
      }

      if(this.scratchShorts != null) {
         sprite.scratchShorts = new short[this.scratchShorts.length];
         System.arraycopy(this.scratchShorts, 0, sprite.scratchShorts, 0, this.scratchShorts.length);
      }

      if(this.scratchInts != null) {
         sprite.scratchInts = new int[this.scratchInts.length];
         System.arraycopy(this.scratchInts, 0, sprite.scratchInts, 0, this.scratchInts.length);
      }

      sprite.directionX = this.directionX;
      sprite.directionY = this.directionY;
      return sprite;
   }
}
