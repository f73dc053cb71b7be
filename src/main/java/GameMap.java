/*
 * Loads a game's tile map, sprite layers and views, moves sprites against tiles and other sprites,
 * and runs a small bytecode script interpreter over them. A static block reads the shared
 * configuration, base tile shapes and all tile images once. Each instance then loads a level
 * through loadMap, which fills tileGrid, the sprite prototypes, frame images and tile attributes
 * and returns spawn bytes that spawnObjects turns into sprite copies on layers. moveSprite
 * advances a sprite by its velocity in 8.8 fixed point, testing collidesWithTiles and collidesAny
 * on the way, and returns result bits. runScript walks the stacked frames in scriptFrames, whose
 * opcodes change variables, sprites, views or load another map; loadScripts and initScripts must
 * run before startScript or runScript.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
  // globals
  public static boolean ready = false;
  /**
   * Prefix sums of the per-group image counts, so tileBaseIndex[g] is the position of group g's
   * first image in tileImages; counts 3, 5, 2 give 0, 3, 8 and 10 images in all.
   */
  public static short[] tileBaseIndex;
  /**
   * Index 1 is the first graphics block in mapData, index 2 the first attribute block and index 3
   * the first sprite config block.
   */
  public static byte[] configData;
  /**
   * Slot 0 holds the base shapes read from gameconfig; slots 1 to 3 are transformed copies made by
   * applyTileSetFlags, or null when the current level does not ask for them.
   */
  public static ShapeList[] tileSets;
  public static Image[] tileImages;
  /**
   * Level blocks are indexed by map number; graphics blocks sit at configData[1] plus a reference,
   * attribute blocks at configData[2] plus a reference, and sprite configs run from configData[3]
   * to the end.
   */
  public static byte[][] mapData;
  public static int spriteCount;
  private int cachedGraphicsIndex = -1; // graphics index for which frames and tileTypes were loaded
  private int cachedAttrIndex = -1; // attribute index for which tileAttrs and altImages were loaded
  // sprites and tiles
  public Sprite[] sprites;
  /**
   * Eight per-layer arrays that are replaced on every add or remove, so a held reference to one of
   * them goes stale after any change.
   */
  public Sprite[][] layerSprites;
  private TileMapView[] layers = new TileMapView[0];
  public int tileWidth, tileHeight, columns, rows;
  public ImageList frameImages;
  public short[][] tileGrid; // bits: effect[15] tileSet[14-13] type[12-9] flag[8] marked[7] tile[6-0]
  public byte[] tileTypes;
  public int mapPixelWidth, mapPixelHeight;
  public ImageList altImages;
  public int[] tileAttrs; // imageSet[30-27] imageOffset[26-19] width[18-16] height[15-13] type[4-0]
  public byte marginLeft, marginRight, marginTop, marginBottom;
  // scripting
  private static byte[][] scriptData;
  private Vector cachedScripts;
  public Sprite selectedSprite;
  public short[][] scriptFrames; // per frame: [0]:target kind [1]:cached script [2]:target [3]:position [4]:steps [5]:wait [6]:result...
  public String[][] scriptStrings;
  /**
   * Number of script frames above the two fixed frames, so live script frames are indices 2 to
   * scriptDepth + 1.
   */
  private int scriptDepth;
  /**
   * Destination picked by readScriptOperand; the opcode that called it reads these right away,
   * before another operand read can change them.
   */
  private int varFrame, varIndex;

  static // load the map data
  {
    // Layout: a shape count and 9-byte shape records, a config byte count and its bytes, then a
    // group count and one image count per group.
    byte[] data = Platform.readResource("/gameconfig");
    int index = 0, count = data[index++]&0xff;

    tileSets = new ShapeList[4];
    tileSets[0] = new ShapeList();

    for (int i = 0; i < count; ++i)
    {
      // Each record passes a byte, a 4-byte int and four more bytes to ShapeList.add in stored
      // order.
      tileSets[0].add(data[index], Platform.readInt(data, index + 1), data[index + 5], data[index + 6], data[index + 7], data[index + 8]);
      index += 9;
    }

    configData = new byte[data[index++]&0xff];
    for (int i = 0; i < configData.length; ++i)
      configData[i] = data[index++];

    tileBaseIndex = new short[data[index++]&0xff];
    int base = 0;
    for (int i = 0; i < tileBaseIndex.length; ++i)
    {
      tileBaseIndex[i] = (short)base;
      // Each group's start is the sum of all earlier counts, and base ends as the total number of
      // tile images.
      base += data[index++]&0xff;
    }

    tileImages = new Image[base];
    Platform.loadPak("/imgmain.pak");
    for (int i = 0; i < base; ++i)
      tileImages[i] = Platform.loadImage(i);

    mapData = Platform.loadPak("/config.pak");
    scriptData = Platform.loadPak("/scripts.pak");
    Platform.clearCache();
    // Every block from configData[3] onward is a sprite config, so 40 blocks with configData[3] =
    // 30 give 10 sprites.
    spriteCount = mapData.length - configData[3];
  }

  public GameMap()
  {
    // Entries stay null until loadMap finds the sprite active in a level.
    sprites = new Sprite[spriteCount];
    resetLayers();
  }

  // map loader

  private byte[] loadMap(int mapIndex)
  {
    // The global frame records the current map index, so loadScripts must have created
    // scriptFrames before any map loads.
    scriptFrames[0][0] = (short)mapIndex;

    // Views and all sprite layers are emptied, so every sprite copy and view from the previous
    // level is dropped.
    clearLayers();
    resetLayers();

    byte[] graphicsData, levelData;

    // load the tile images, if necessary
    levelData = GameMap.mapData[mapIndex];
    // The low five bits of byte 10 select the graphics block; the high four bits are tile set
    // flags used at the end of the load. Byte 11 is the attribute reference, where -1 means none.
    int imgRef = levelData[10]&0x1F;
    // Frames and types are kept from the previous load while the graphics reference is unchanged
    // and rebuilt further down otherwise.
    if (cachedGraphicsIndex != imgRef) { frameImages = null; tileTypes = null; }
    graphicsData = GameMap.mapData[GameMap.configData[1] + imgRef];
    int attrRef = levelData[11];
    if (cachedGraphicsIndex != imgRef) { tileAttrs = null; altImages = null; cachedAttrIndex = -1; }
    // With no attribute block, tileAttrs and altImages stay as they were left by earlier steps.
    byte[] altConfigData = attrRef != -1 ? GameMap.mapData[GameMap.configData[2] + attrRef] : null;

    // clone the sprite configs
    int index, count;
    byte[][] spriteConfigs = new byte[spriteCount][];
    System.arraycopy(GameMap.mapData, GameMap.configData[3], spriteConfigs, 0, spriteConfigs.length);

    // load the active sprites
    index = Platform.readShort(levelData, 8);
    count = levelData[index++]&0xff;
    boolean[] active = new boolean[spriteCount];
    for (int i = 0; i < count; ++i) active[levelData[index++]] = true;
    // Prototypes not active in this level are dropped, while active ones already built are kept
    // without reloading.
    for (int i = 0; i < spriteCount; ++i) if (sprites[i] != null && !active[i]) sprites[i] = null;
    for (int i = 0; i < spriteCount; ++i)
    {
      if (active[i] && sprites[i] == null)
      {
        // Config layout: byte 0 is the image group, byte 1 a run count, then (first image, length)
        // pairs before the data Sprite.load reads. In group 2 with base 8, a run (4, 3) adds
        // tileImages 12, 13 and 14.
        count = spriteConfigs[i][1]&0xff;
        ImageList spriteImages = new ImageList();
        index = 2;
        while (count-- > 0)
        {
          int tileIndex = spriteConfigs[i][index++]&0xff, length = spriteConfigs[i][index++]&0xff;
          for (int j = 0; j < length; ++j)
            spriteImages.add(tileImages[tileBaseIndex[spriteConfigs[i][0]] + tileIndex + j]);
        }
        sprites[i] = new Sprite();
        sprites[i].images = spriteImages;
        sprites[i].load(spriteConfigs[i]);
      }
      // The local reference is dropped once the config has been used or skipped.
      spriteConfigs[i] = null;
    }

    // load the tile frames and types, if changed
    if (cachedGraphicsIndex != imgRef)
    {
      index = 1;
      // Byte 0 is the frame count; 3-byte runs of (group, first image, length) follow until that
      // many frames are added, and the packed tile types come next.
      int length = graphicsData[0]&0xff;
      frameImages = new ImageList();

      // load the frames
      for (int i = 0; i < length; )
      {
        for (int j = 0; j < (graphicsData[index + 2]&0xff); ++j)
          frameImages.add(tileImages[tileBaseIndex[graphicsData[index]&0xff] + (graphicsData[index + 1]&0xff) + j]);
        // The counter advances by a whole run, so the run lengths must add up to the frame count
        // or the loop reads past it.
        i += graphicsData[index + 2]&0xff;
        index += 3;
      }

      // load the types
      tileTypes = new byte[length];
      for (int i = 0; i < tileTypes.length; ++i)
        tileTypes[i] = (byte)((i&1) == 0 ? (graphicsData[index]&0xFF)>>>4 : (graphicsData[index++]&0x0F));

      cachedGraphicsIndex = imgRef;
    }

    // load the tile attributes, if changed
    if (altConfigData != null && cachedAttrIndex != attrRef)
    {
      // Layout: a count byte, then one 4-byte attribute per tile attribute.
      int length = altConfigData[0];
      index = 1;

      // load the tile attributes
      tileAttrs = new int[length];
      altImages = new ImageList();
      for (int i = 0; i < length; ++i)
      {
        tileAttrs[i] = Platform.readInt(altConfigData, index);
        // Each attribute also names its image: imageSet 2 with imageOffset 5 adds
        // tileImages[tileBaseIndex[2] + 5].
        altImages.add(tileImages[tileBaseIndex[(tileAttrs[i]&0x78000000)>>>27] + ((tileAttrs[i]&0x07F80000)>>>19)]);
        index += 4;
      }
      cachedAttrIndex = attrRef;
    }

    // set the basic map properties
    marginBottom = (byte)((levelData[12] & 0xF0)>>>4);
    marginTop = (byte)(levelData[12] & 0xF);
    marginRight = (byte)((levelData[13] & 0xF0)>>>4);
    marginLeft = (byte)(levelData[13] & 0xF);
    // Bytes 16 to 19 give the map size in cells and the cell size in pixels, each read unsigned.
    columns = levelData[16]&0xFF;
    rows = levelData[17]&0xFF;
    tileWidth = levelData[18]&0xFF;
    tileHeight = levelData[19]&0xFF;
    mapPixelWidth = tileWidth * columns;
    mapPixelHeight = tileHeight * rows;

    // load the map layout
    index = 20;
    tileGrid = new short[rows][columns];
    for (int y = 0; y < rows; ++y)
    {
      for (int x = 0; x < columns; ++x)
      {
        tileGrid[y][x] = (short)(levelData[index]&0x7F);
        if (Platform.testBit(levelData[index], 0x80)) tileGrid[y][x] |= 0x100;
        ++index;
        tileGrid[y][x] |= tileTypes[tileGrid[y][x]&0x7F]<<9;
      }
    }

    // mark the listed tiles
    int offset = Platform.readShort(levelData, 0);
    count = Platform.readShort(levelData, offset); offset += 2;
    for (int i = 0; i < count; ++i)
    {
      tileGrid[levelData[offset+1]&0xFF][levelData[offset]&0xFF] |= 0x80;
      offset += 2;
    }

    // apply the main tile effects
    offset = Platform.readShort(levelData, 2);
    count = Platform.readShort(levelData, offset); offset += 2;
    for (int i = 0; i < count; )
    {
      int value = levelData[offset++];
      int width = (value&0x80) != 0 ? levelData[offset++]&0xFF : 1;
      int height = (value&0x40) != 0 ? levelData[offset++]&0xFF : 1;
      int x0 = levelData[offset++]&0xFF, y = levelData[offset++] & 0xFF;
      // Bit 7 of value means an explicit width follows and bit 6 an explicit height. Bit 5 gives
      // transform 0 or 2, and the low nibble is the attribute index. Copies repeat at the footprint
      // size: width 3 with incX 2 places tiles at x0, x0+2 and x0+4.
      int transform = ((value>>>4)&2), incX = (tileAttrs[value&0xF]&0x70000)>>>16, incY = (tileAttrs[value&0xF]&0xE000)>>>13, x;
      // Each copy calls setTile, so an earlier effect whose origin is overwritten is cleared
      // before the new one is written.
      for (int v = 0, u; v < height; ++v, y += incY)
        for (x = x0, u = 0; u < width; ++u, x += incX)
        {
          setTile(x, y, value&0xF, transform);
          ++i;
        }
    }

    // record the sprite locations
    int beginsAt = Platform.readShort(levelData, 4), endsAt = Platform.readShort(levelData, 6);
    byte[] spawnData = new byte[endsAt - beginsAt];
    System.arraycopy(levelData, offset, spawnData, 0, spawnData.length);

    // prepare the transformed tile sets
    applyTileSetFlags((levelData[10]&0xFF)>>>4);

    return spawnData;
  }

  /**
   * Layout: a total object count, then groups of (sprite index, count) with three bytes per
   * object: column, row and flags. The loop ends once the group counts have used up the total, so
   * a count of 2 then 1 consumes a total of 3.
   */
  private void spawnObjects(byte[] objects)
  {
    int length = objects[0]&0xFF;
    int index = 1;
    while (length > 0)
    {
      int spriteIndex = objects[index++]&0xFF;
      int count = objects[index++]&0xFF;
      for (int i = 0; i < count; ++i)
      {
        Sprite sprite = sprites[spriteIndex].copy();
        // Positions are 8.8 fixed point: x is the cell centre and y puts the bottom of shape 0 on
        // the bottom of the cell. With 16-pixel cells, column 3 gives x 56 << 8.
        sprite.setPosition(((objects[index++]&0xFF)*tileWidth + (tileWidth >> 1))<<8, (((objects[index++]&0xFF) + 1)*tileHeight - (sprite.currentShapes.getY(0) + sprite.currentShapes.getHeight(0)))<<8);
        // Copies always face positive x unless both low flag bits are set, which applies transform
        // 2; the remaining bits become the cycle value.
        int flags = objects[index++]; sprite.directionX = 1;
        if ((flags&0x3) == 0x3) sprite.applyTransform(2);
        sprite.cycle = (byte)(flags>>2);
        // The copy keeps the layer stored in its prototype.
        addToLayer(sprite.layer, sprite);
      }
      length -= count;
    }
  }

  /**
   * An existing transformed set is kept as it is, while a set whose bit is clear is dropped. New
   * copies are transformed about the centre of one cell in 8.8 units.
   */
  private void applyTileSetFlags(int setFlags)
  {
    for (int i = 1; i < 4; ++i)
    {
      if (Platform.testBit(setFlags, 1 << i))
      {
        if (tileSets[i] == null)
        {
          tileSets[i] = tileSets[0].copy();
          tileSets[i].transform(i, (tileWidth<<8)>>1, (tileHeight<<8)>>1);
        }
      }
      else tileSets[i] = null;
    }
  }

  public final void addToLayer(int layer, Sprite sprite)
  {
    // Appends, and records the layer as the sprite's layer.
    int index = layerSprites[layer].length;
    // The layer array is replaced by the one insertSprites returns, grown by one slot at the end.
    layerSprites[layer] = Sprite.insertSprites(layerSprites[layer], index, 1);
    sprite.layer = (byte)layer;
    layerSprites[layer][index] = sprite;
  }

  /**
   * A count of -1 removes one entry; patchTargets in runScript lowers stored targets above the
   * removed index to match.
   */
  private void removeSpriteAt(int layer, int index)
  {
    layerSprites[layer] = Sprite.insertSprites(layerSprites[layer], index, -1);
  }

  /**
   * Searches from the end and removes only the first match found; an absent sprite changes
   * nothing.
   */
  public final void removeFromLayer(int layer, Sprite sprite)
  {
    for (int i = layerSprites[layer].length - 1; i >= 0; --i)
    {
      if (sprite == layerSprites[layer][i])
      {
        removeSpriteAt(layer, i);
        return;
      }
    }
  }

  private void resetLayers()
  {
    layerSprites = null;
    // Always eight layers, each starting empty.
    layerSprites = new Sprite[8][0];
  }

  private void addLayer(TileMapView layer)
  {
    int length = layers.length;
    TileMapView[] old = layers;
    layers = new TileMapView[length + 1];
    System.arraycopy(old, 0, this.layers, 0, length);
    layers[length] = layer;
    // The view is linked back to this map before it is used.
    layer.attachMap(this);
  }

  private void removeLayerAt(int layer)
  {
    int length = layers.length;
    TileMapView[] old = layers;
    layers = new TileMapView[length-1];
    // Later views move down one place, so view indices held by scripts must be corrected through
    // patchTargets.
    System.arraycopy(old, 0, layers, 0, layer);
    System.arraycopy(old, layer + 1, layers, layer, length - layer - 1);
  }

  private void clearLayers()
  {
    layers = new TileMapView[0];
  }

  private void refreshTile(int x, int y)
  {
    // Only an origin cell carrying bit 15 owns a footprint. Clearing bits above 8 and reapplying
    // the layout type gives the cells back the type they had from the map layout.
    if (!Platform.testBit(tileGrid[y][x], 1<<15)) return;

    // refresh the target tile
    int attrIndex = ((tileGrid[y][x]&0x1E00)>>>9);
    int incX = (tileAttrs[attrIndex]&0x70000)>>>16;
    int incY = (tileAttrs[attrIndex]&0xE000)>>>13;
    // The footprint is clipped at the right and bottom map edges.
    int endX = x + incX > columns ? columns : x + incX;
    int endY = y + incY > rows ? rows : y + incY;
    for (int i = y; i < endY; ++i)
      for (int j = x; j < endX; ++j)
      {
        tileGrid[i][j] &= 0x01FF;
        tileGrid[i][j] |= tileTypes[tileGrid[i][j]&0x7F]<<9;
      }

    // repaint the affected tile area
    for (int i = 0; i < layers.length; ++i)
      layers[i].repaintRegion(x - marginLeft, y - marginTop, x + marginRight, y + marginBottom);
  }

  /**
   * Places a tile attribute's footprint with its origin at (x, y), first clearing any footprint
   * that this same cell owned; cells covered by a different origin are simply overwritten.
   */
  private void setTile(int x, int y, int attrIndex, int transform)
  {
    refreshTile(x, y);

    // Keeps the tile, marked bit and flag in bits 8 to 0.
    tileGrid[y][x] &= 0x01FF;
    // The origin cell gets the effect bit 15, the tile attribute index in bits 12-9 and the
    // transform in bits 14-13. getTileType resolves bits 12-9 through tileAttrs only while bit 15 is
    // set.
    tileGrid[y][x] |= (1<<15)|(attrIndex<<9)|(transform<<13);

    // Width 2 and height 3 at (5, 4) cover columns 5 to 6 and rows 4 to 6, less any part past the
    // map edge.
    int incX = (tileAttrs[attrIndex]&0x70000)>>>16;
    int incY = (tileAttrs[attrIndex]&0xE000)>>>13;
    int endX = x + incX > columns ? columns : x + incX;
    int endY = y + incY > rows ? rows : y + incY;

    for (int i = y; i < endY; ++i)
      for (int j = x; j < endX; ++j)
        if (i != y || j != x)
          tileGrid[i][j] = (short)(tileGrid[i][j]&0x01FF | (tileAttrs[attrIndex]&0x1F)<<9 |(transform<<13));
  }

  /**
   * For an origin cell the type comes from the low five bits of the referenced attribute; every
   * other cell returns bits 12 to 9 as stored.
   */
  public final int getTileType(int x, int y)
  {
    return Platform.testBit(tileGrid[y][x], 1<<15) ? (tileAttrs[(tileGrid[y][x]&0x1E00)>>>9]&0x1F) : (tileGrid[y][x]&0x1E00)>>>9;
  }

  public final TileMapView getLayer(int index)
  {
    return layers[index];
  }

  // motion

  public final int moveSprite(Sprite sprite, int collisionLayer, boolean strict)
  {
    int result = 0;

    // check for solid floors as a special case
    if (sprite.velY > 0 && MathUtil.toInt(sprite.posY + sprite.velY) > sprite.screenY)
    {
      ++sprite.screenY;
      if (collidesWithTiles(sprite, 0, 1, true) || collidesAny(sprite, 0, layerSprites[0], 0, true) || collidesWithTiles(sprite, 1, 2, true) || collidesAny(sprite, 1, layerSprites[0], 1, true))
      {
        result = 0x2;
        if (strict) sprite.velX = 0;
        sprite.velY = 0;
      }
      --sprite.screenY;
    }

    // test the movement path
    if (MathUtil.toInt(sprite.posX + sprite.velX) == sprite.screenX && MathUtil.toInt(sprite.posY + sprite.velY) == sprite.screenY) return result;
    int oldX = sprite.posX, oldY = sprite.posY;
    int velX = sprite.velX, velY = sprite.velY;
    // The larger component decides the step count: length >>> 8 whole steps plus a remainder step
    // when its low byte is nonzero.
    int length = Math.max(Math.abs(velX), Math.abs(velY));
    int moveX = MathUtil.scaleFraction(velX, length);
    int moveY = MathUtil.scaleFraction(velY, length);
    boolean subPixel = (length&0xFF) != 0;
    int subX = 0, subY = 0;
    if (subPixel)
    {
      subX = velX - ((length>>>8)*moveX);
      subY = velY - ((length>>>8)*moveY);
    }
    // Whether frame 2 already touches mask 3 tiles before moving; a sprite that starts there skips
    // the platform checks below.
    boolean stopped = false, onGround = collidesWithTiles(sprite, 2, 3, true);

    // largest number of steps that cannot skip over a frame
    int stepLimit = moveX != 0 ? (sprite.currentShapes.getWidth(0)<<8)/Math.abs(moveX) : Integer.MAX_VALUE;
    if (moveY != 0) stepLimit = Math.min(stepLimit, (sprite.currentShapes.getHeight(0)<<8)/Math.abs(moveY));
    // Each pass jumps a batch of j steps and tests once with coarse checks; only a hit causes a
    // step-by-step replay from the batch start.
    for (int i = (length>>>8) + 1, j; i > 0; i -= j)
    {
      j = Math.min(stepLimit, i);
      boolean last = i - j == 0;
      if (last)
      {
        // The last batch moves j - 1 whole steps plus the remainder, and a lone final step with no
        // remainder has nothing left to move.
        if (i == 1 && !subPixel) return result;
        sprite.setPosition(sprite.posX + (j - 1)*moveX + subX, sprite.posY + (j - 1)*moveY + subY);
      }
      else
        sprite.setPosition(sprite.posX + j*moveX, sprite.posY + j*moveY);
      if (collidesWithTiles(sprite, 0, -1, false) || collidesAny(sprite, 0, layerSprites[0], 0, false) || collisionLayer != -1 && collidesAny(sprite, 0, layerSprites[collisionLayer], 0, false))
      {
        // The replay starts from the batch start, one step at a time, with mask-level checks.
        sprite.setPosition(oldX, oldY);
        for (int k = 0; k < j; ++k)
        {
          // The final step of the last batch moves by the remainder instead of a whole step.
          if (last && k == j - 1)
          {
            if (!subPixel) break;
            moveX = subX;
            moveY = subY;
          }
          int oldScreenX = sprite.screenX, oldScreenY = sprite.screenY;
          sprite.moveBy(moveX, moveY);
          boolean movedX = sprite.screenX != oldScreenX, movedY = sprite.screenY != oldScreenY;
          if (movedX || movedY)
          {
            // Moving along an axis clears that axis's blocked bits from earlier steps.
            if (movedX) result &= ~(0x8|0x4);
            if (movedY) result &= ~(0x80|0x2);
            boolean areaCheck = collisionLayer != -1 && collidesAny(sprite, 0, layerSprites[collisionLayer], 0, true);
            if (areaCheck)
              result |= 1<<8;
            // Mask 2 tiles block only while the sprite is moving down a pixel.
            if (areaCheck || collidesWithTiles(sprite, 0, 1, true) || collidesAny(sprite, 0, layerSprites[0], 0, true) || 
            	sprite.screenY > oldScreenY && (collidesWithTiles(sprite, 1, 2, true) || collidesAny(sprite, 1, layerSprites[0], 1, true)))
            {
              // Undoing x first: if the sprite is then clear, only x was blocked; otherwise x is
              // restored, y is undone instead and x is tested again.
              sprite.moveBy(-moveX, 0);
              if (movedX && !(collisionLayer != -1 && collidesAny(sprite, 0, layerSprites[collisionLayer], 0, true)) && !collidesWithTiles(sprite, 0, 1, true) && !collidesAny(sprite, 0, layerSprites[0], 0, true) && !(sprite.screenY > oldScreenY && (collidesWithTiles(sprite, 1, 2, true) || collidesAny(sprite, 1, layerSprites[0], 1, true))))
              {
                if (velX > 0) result |= 0x8;
                else result |= 0x4;
                sprite.posX = oldScreenX<<8;
              }
              else
              {
                sprite.moveBy(moveX, -moveY);
                sprite.posY = oldScreenY<<8;
                if (velY > 0) result |= 0x2;
                else result |= 0x80;
                if (movedX && (collisionLayer != -1 && collidesAny(sprite, 0, layerSprites[collisionLayer], 0, true) || collidesWithTiles(sprite, 0, 1, true) || collidesAny(sprite, 0, layerSprites[0], 0, true)))
                {
                  sprite.moveBy(-moveX, 0);
                  if (velX > 0) result |= 0x8;
                  else result |= 0x4;
                  sprite.posX = oldScreenX<<8;
                }
              }
              stopped = strict;
            }
          }
          // Blocked axes lose their velocity; free axes get their original velocity back.
          if ((result&(0x8|0x4)) != 0) sprite.velX = 0; else sprite.velX = velX;
          if ((result&(0x80|0x2)) != 0) sprite.velY = 0; else sprite.velY = velY;
          if (sprite.velX == 0 && sprite.velY == 0 || stopped) break;
        }
      }
      if (stopped) break;
      // The platform checks compare against the pixel row this batch started on.
      int startScreenY = MathUtil.toInt(oldY);

      // check if the sprite is standing on a one-way platform
      checkFloor:
      if (!onGround && sprite.screenY > startScreenY && collidesWithTiles(sprite, 2, 1, true))
      {
        int lastY = sprite.posY;
        do
        {
          --sprite.screenY;
          if (sprite.screenY < startScreenY) { sprite.setPosition(sprite.posX, lastY); break checkFloor; }
        }
        while (collidesWithTiles(sprite, 2, 1, true));
        result |= 0x10;
        sprite.posY = sprite.screenY << 8;
        sprite.velY = 0;
        
        // The landed sprite is pushed a whole pixel at a time against its x direction while frame
        // 0 still hits mask 1 tiles.
        while (collidesWithTiles(sprite, 0, 1, true))
        	sprite.moveBy(velX > 0 ? -256 : 256, 0);
      }
      
      // check for ceiling platform
      checkCeiling:
      if (!onGround && sprite.screenY > startScreenY && collidesWithTiles(sprite, 2, 2, true))
      {
        int lastY = sprite.posY;
        do
        {
          --sprite.screenY;
          if (sprite.screenY < startScreenY) { sprite.setPosition(sprite.posX, lastY); break checkCeiling; }
        }
        while (collidesWithTiles(sprite, 2, 2, true));
        result |= 0x20;
        sprite.posY = sprite.screenY << 8;
        sprite.velY = 0;
      }
      
      // The next batch starts from where this one ended.
      oldX = sprite.posX; oldY = sprite.posY;
    }
    return result;
  }

  // collision

  public static boolean collides(Sprite sprite1, int frame1, Sprite sprite2, int frame2, boolean useMasks)
  {
    // An inactive sprite or a frame beyond a sprite's shape count never collides.
    if (!sprite1.active || !sprite2.active || frame1 >= sprite1.currentShapes.size || frame2 >= sprite2.currentShapes.size) return false;
    return Sprite.collidesWith(sprite1, frame1, sprite2, frame2, useMasks);
  }

  public static boolean collidesAny(Sprite sprite, int frame, Sprite sprites[], int otherFrame, boolean useMasks)
  {
    if (frame >= sprite.currentShapes.size || !sprite.active) return false;

    // The sprite itself and inactive entries in the array are skipped.
    for (int i = sprites.length - 1; i >= 0; --i)
      if (sprite != sprites[i] && sprites[i].active && Sprite.collidesWith(sprite, frame, sprites[i], otherFrame, useMasks))
        return true;

    return false;
  }

  public final boolean collidesWithTiles(Sprite sprite, int frame, int mask, boolean useMasks)
  {
    // No hit when the frame does not exist, the sprite is not solid or the frame's mask is 0.
    if (frame >= sprite.currentShapes.size || !sprite.solid || sprite.currentShapes.masks[frame] == 0) return false;
    int x1 = sprite.screenX + sprite.currentShapes.getX(frame);
    int y1 = sprite.screenY + sprite.currentShapes.getY(frame);
    // The frame's rectangle becomes a cell range clamped to the map: screenX 30, shape x 2 and
    // width 10 with 16-pixel cells give columns 2 to 2.
    int tx1 = x1 / tileWidth, ty = y1 / tileHeight;
    int tx2 = (x1 + sprite.currentShapes.getWidth(frame) - 1) / tileWidth;
    int ty2 = (y1 + sprite.currentShapes.getHeight(frame) - 1) / tileHeight;
    if (tx1 < 0) tx1 = 0;
    if (tx2 >= columns) tx2 = columns - 1;
    if (ty < 0) ty = 0;
    if (ty2 >= rows) ty2 = rows - 1;
    int x, y = ty * tileHeight;
    for (int i = ty, j, tileType, transform; i <= ty2; ++i)
    {
      x = tx1 * tileWidth;
      for (j = tx1; j <= tx2; ++j)
      {
        tileType = getTileType(j, i);
        if ((tileSets[0].masks[tileType]&mask) != 0)
        {
          // Bit 14 picks transformed set 2. Without it, only cells with no effect use flag bit 8
          // to pick set 2. tileSets[0].masks filters tile types by mask first.
          transform = (tileGrid[i][j]>>13)&0x2;
          if (transform == 0 && !Platform.testBit(tileGrid[i][j], 0x8000)) transform = (tileGrid[i][j]>>7)&0x2;
          // The shape is tested against the chosen set at the cell's pixel origin.
          if (Sprite.collidesWithShapes(sprite, frame, tileSets[transform], tileType, x, y, useMasks))
            return true;
        }
        x += tileWidth;
      }
      y += tileHeight;
    }
    return false;
  }

  // rendering

  public final void paint(Graphics g)
  {
    // Views paint in order, each one's tiles before its sprites, so later views draw over earlier
    // ones.
    for (int i = 0; i < layers.length; ++i)
    {
      // Every sprite in the view gets onScreen false before the layer is painted.
      Sprite[] viewSprites = getLayerSprites(i);
      for (int j = viewSprites.length - 1; j >= 0; --j)
        viewSprites[j].onScreen = false;
      layers[i].paint(g);
      layers[i].paintSprites(g);
    }
  }

  public final Sprite[] getLayerSprites(int index)
  {
    // An index with no view gives an empty array.
    return index < layers.length ? layers[index].sprites : new Sprite[0];
  }

  // scripting

  public final void initScripts()
  {
    // Holds script byte arrays by position; positions shift when an entry is removed.
    cachedScripts = new Vector(0, 1);
  }

  /**
   * Each script ends with three trailer bytes: its id, its frame length and its string count. A
   * cached script is found by id from the end; otherwise it is appended and its new position
   * returned.
   */
  private int findScript(int script)
  {
    for (int i = cachedScripts.size() - 1; i >= 0; --i)
      if (((byte[])cachedScripts.elementAt(i))[((byte[])cachedScripts.elementAt(i)).length - 3] == script)
        return i;
    cachedScripts.addElement(scriptData[script]);
    return cachedScripts.size() - 1;
  }

  private void removeScript(int position)
  {
    cachedScripts.removeElementAt(position);
    cachedScripts.trimToSize();
  }

  /**
   * Frame 0 holds four global slots with slot 3 set to -3, and frame 1 is the caller's map
   * variables and strings, stored without copying.
   */
  public final void loadScripts(short[] mapVars, String[] mapStrings)
  {
    scriptFrames = new short[2][];
    scriptStrings = new String[2][];
    scriptFrames[0] = new short[4];
    scriptFrames[0][3] = -3;
    scriptStrings[0] = Platform.emptyStrings(0);
    scriptFrames[1] = mapVars;
    scriptStrings[1] = mapStrings;
    scriptDepth = 0;
  }

  public final Object[] startScript(int script, int targetKind)
  {
    // The new frame's index equals the frame count before growing, which is scriptDepth + 1 after
    // the increment below.
    int index = findScript(script), length = scriptFrames.length;
    byte[] data = (byte[])cachedScripts.elementAt(index);
    short[][] oldFrames = scriptFrames;
    scriptFrames = new short[length + 1][];
    System.arraycopy(oldFrames, 0, scriptFrames, 0, length);
    // The second argument lands in slot 0, which patchTargets and endTargetingFrames read as the
    // frame's target kind. Slot 5 starts at 0, so the frame runs on the next pass.
    scriptFrames[length] = new short[data[data.length - 2]];
    scriptFrames[length][1] = (short)index;
    scriptFrames[length][0] = (short)targetKind;
    length = scriptStrings.length;
    String[][] oldStrings = scriptStrings;
    scriptStrings = new String[length + 1][];
    System.arraycopy(oldStrings, 0, scriptStrings, 0, length);
    scriptStrings[length] = Platform.emptyStrings(data[data.length - 1]);
    ++scriptDepth;
    // The caller gets the new frame and its strings so it can seed them before the frame runs.
    return new Object[]{scriptFrames[length], scriptStrings[length]};
  }

  private void replaceScript(int frameID, int script)
  {
    // The target kind survives the swap; every other variable, including the target, starts again
    // at 0.
    short index = scriptFrames[frameID][1], targetKind = scriptFrames[frameID][0];
    // Marking the frame released keeps releaseScript from finding this frame still using the old
    // script.
    scriptFrames[frameID][1] = -1;
    releaseScript(index);
    index = (short)findScript(script);
    byte[] data = (byte[])cachedScripts.elementAt(index);
    scriptFrames[frameID] = new short[data[data.length - 2]];
    scriptStrings[frameID] = Platform.emptyStrings(data[data.length - 1]);
    scriptFrames[frameID][1] = index;
    scriptFrames[frameID][0] = targetKind;
  }

  /**
   * Removes a cached script only when no live frame uses its position, then lowers every position
   * above it; frames on 1 and 3 releasing 2 end up on 1 and 2.
   */
  private void releaseScript(int position)
  {
    for (int i = scriptDepth + 1; i >= 2; --i)
      if (scriptFrames[i][1] == position)
        return;
    for (int i = scriptDepth + 1; i >= 2; --i)
      if (scriptFrames[i][1] > position)
        --scriptFrames[i][1];
    removeScript(position);
  }

  private void popScript(int frameID)
  {
    short position = scriptFrames[frameID][1];
    int length = scriptFrames.length;
    short[][] oldFrames = scriptFrames;
    scriptFrames = new short[length - 1][];
    System.arraycopy(oldFrames, 0, scriptFrames, 0, frameID);
    System.arraycopy(oldFrames, frameID + 1, scriptFrames, frameID, length - 1 - frameID);
    length = scriptStrings.length;
    String[][] oldStrings = scriptStrings;
    scriptStrings = new String[length - 1][];
    System.arraycopy(oldStrings, 0, scriptStrings, 0, frameID);
    System.arraycopy(oldStrings, frameID + 1, scriptStrings, frameID, length - 1 - frameID);
    // The depth drops before releasing so the removed frame is no longer checked.
    scriptDepth--;
    releaseScript(position);
  }

  /**
   * Sprite targets are (layer << 8) | index. A frame of the given kind aimed at the removed target
   * is ended, and one aimed higher in the same layer moves down one; removing 0x0203 turns 0x0205
   * into 0x0204.
   */
  private void patchTargets(int kind, int removed)
  {
    for (int i = 2; i < scriptDepth + 2; ++i)
    {
      if (scriptFrames[i][0] != kind) continue;
      if (scriptFrames[i][2] == removed)
      {
        scriptFrames[i][5] = -1;
        continue;
      }
      if ((scriptFrames[i][2]&0xFF00) != (removed&0xFF00)) continue;
      if ((scriptFrames[i][2]&0xFF) > (removed&0xFF))
        scriptFrames[i][2] = (short)((scriptFrames[i][2]&0xFF00) | ((scriptFrames[i][2]&0xFF) - 1));
    }
  }

  private void endTargetingFrames()
  {
    // Ends every frame whose target kind is nonzero, including the calling frame when its kind is
    // nonzero.
    for (int i = 2; i < scriptDepth + 2; ++i)
      if (scriptFrames[i][0] != 0)
        scriptFrames[i][5] = -1;
  }

  /**
   * An operand byte's top two bits pick the source: fixed frames 0 or 1, the current frame, or an
   * immediate whose size comes from bits 5 and 4 (1, 2 or 4 bytes). 0xC0 0x05 reads 5, and 0x43
   * reads map variable 3. vars[3] moves past what was read.
   */
  private int readScriptValue(byte[] data, short[] vars)
  {
    short index = vars[3];
    int source = (data[index]>>6)&0x3, res = 0;
    ++index;
    switch (source)
    {
      case 0:
      case 1:
        res = scriptFrames[source][data[index - 1]&0x3F];
        break;
      case 2:
        res = vars[data[index - 1]&0x3F];
        break;
      case 3:
        switch ((data[index - 1]>>4)&0x3)
        {
          case 0:
            res = data[index];
            ++index;
            break;
          case 1:
            res = Platform.readShort(data, index);
            index += 2;
            break;
          case 2:
            res = Platform.readInt(data, index);
            index += 4;
            break;
        }
        break;
    }
    vars[3] = index;
    return res;
  }

  private String readScriptString(byte[] data, short[] vars, String[] local)
  {
    short index = vars[3];
    int source = (data[index]>>6)&0x3;
    String res = "";
    ++index;
    switch (source)
    {
      case 0:
      case 1:
        res = scriptStrings[source][data[index - 1]&0x3F];
        break;
      case 2:
        res = local[data[index - 1]&0x3F];
        break;
      case 3:
        // A literal's length takes 14 bits, the low six of the operand byte then the next byte;
        // 0xC0 0x03 is followed by 3 bytes.
        byte[] str = new byte[((data[index - 1]&0x3F)<<8) | (data[index]&0xFF)];
        System.arraycopy(data, index + 1, str, 0, str.length);
        index += 1 + str.length;
        res = Platform.decodeString(str);
        break;
    }
    vars[3] = index;
    return res;
  }

  private void readScriptOperand(int frameID, byte[] data, short[] vars)
  {
    short index = vars[3];
    varFrame = (data[index]>>6)&0x3;
    varIndex = data[index]&0x3F;
    ++index;
    // Source 2 means the running frame; sources 0, 1 and 3 name frame 0, 1 or 3 directly.
    if (varFrame == 2) varFrame = frameID;
    vars[3] = index;
  }

  private Sprite spriteAt(int val)
  {
    // High byte picks the layer and low byte the index within it.
    return layerSprites[(val>>8)&0xFF][val&0xFF];
  }

  /**
   * Frame 0 is rebuilt with its first four slots kept, slot 1 set to kind and length extra slots;
   * global strings become a new array of strLength nulls.
   */
  private void initScriptFrame(int kind, int length, int strLength)
  {
    int keptSlots = 4;
    short[] dst = new short[keptSlots + length];
    System.arraycopy(scriptFrames[0], 0, dst, 0, keptSlots);
    dst[1] = (short)kind;
    scriptFrames[0] = dst;
    String[] sdst = new String[strLength];
    System.arraycopy(scriptStrings[0], 0, sdst, 0, 0);
    scriptStrings[0] = sdst;
  }

  /**
   * Each pass walks frames 2 onward: a frame with slot 5 at 0 runs until it yields, a negative one
   * is popped and a positive one counts down. The loop bound is read each time, so frames started
   * during the pass run in it.
   */
  public final int runScript()
  {
    byte[] data = null;
    for (int i = 2, op; i < scriptDepth + 2; ++i)
    {
      if (scriptFrames[i][5] == 0)
      {
        short[] vars = scriptFrames[i];
        data = (byte[])cachedScripts.elementAt(vars[1]);
        // execute instructions until the script yields
        for (boolean wait = false; !wait;)
        {
          // vars[3] is the program counter and passes the opcode before operands are read.
          op = data[vars[3]++];
          if (op < 4)
          {
            readScriptOperand(i, data, vars);
            short[] dest = scriptFrames[varFrame];
            switch (op)
            {
              case 0:
                dest[varIndex]++;
                break;
              case 1:
                dest[varIndex]--;
                break;
              case 2:
                dest[varIndex] = (short)-dest[varIndex];
                break;
              case 3:
                dest[varIndex] = (short)~dest[varIndex];
                break;
            }
          }
          else if (op < 9)
          {
            readScriptOperand(i, data, vars);
            short[] dest = scriptFrames[varFrame];
            int a = readScriptValue(data, vars);
            switch (op)
            {
              case 5:
                dest[varIndex] = (short)a;
                break;
              case 6:
                // Compound shifts narrow the result back to 16 bits.
                dest[varIndex] <<= a;
                break;
              case 7:
                dest[varIndex] >>= a;
                break;
              case 8:
                // Treats the value as unsigned 16 bits: -2 (0xFFFE) shifted by 1 gives 0x7FFF.
                dest[varIndex] = (short)((dest[varIndex] & 0xFFFF) >>> a);
                break;
            }
          }
          else if (op < 18)
          {
            readScriptOperand(i, data, vars);
            short[] dest = scriptFrames[varFrame];
            int a = readScriptValue(data, vars);
            int b = readScriptValue(data, vars);
            switch (op)
            {
              case 10:
                dest[varIndex] = (short)(a + b);
                break;
              case 11:
                dest[varIndex] = (short)(a - b);
                break;
              case 12:
                dest[varIndex] = (short)(a * b);
                break;
              case 13:
                // A b of 0 throws ArithmeticException out of runScript.
                dest[varIndex] = (short)(a / b);
                break;
              case 14:
                dest[varIndex] = (short)(a & b);
                break;
              case 15:
                dest[varIndex] = (short)(a | b);
                break;
              case 16:
                dest[varIndex] = (short)(a ^ b);
                break;
              case 17:
                dest[varIndex] = (short)Platform.applyOp(dest[varIndex], a != 0, b);
                break;
            }
          }
          else if (op < 25)
          {
            switch (op)
            {
              case 19:
                // 19 restarts the script from offset 0 and yields, 20 ends the frame, and 22 and
                // 23 remove the target sprite or view and correct other frames' targets.
                vars[3] = 0;
                wait = true;
                break;
              case 20:
                vars[5] = -1;
                wait = true;
                break;
              case 21:
                endTargetingFrames();
                break;
              case 22:
                removeSpriteAt((vars[2]>>8)&0xFF, vars[2]&0xFF);
                patchTargets(1, vars[2]);
                break;
              case 23:
                removeLayerAt(vars[2]);
                patchTargets(2, vars[2]);
                break;
              case 24:
                initScriptFrame(0, 0, 0);
                break;
            }
          }
          else if(op < 40)
          {
            int res = readScriptValue(data, vars);
            switch (op)
            {
              // Conditional jumps test the compare result in vars[6], set by opcodes 42 and 58.
              case 26:
                vars[3] = (short)res;
                break;
              case 27:
                if (vars[6] == 0) vars[3] = (short)res;
                break;
              case 28:
                if (vars[6] != 0) vars[3] = (short)res;
                break;
              case 29:
                if (vars[6] > 0) vars[3] = (short)res;
                break;
              case 30:
                if (vars[6] <= 0) vars[3] = (short)res;
                break;
              case 31:
                if (vars[6] < 0) vars[3] = (short)res;
                break;
              case 32:
                if (vars[6] >= 0) vars[3] = (short)res;
                break;
              case 33:
                // 33 waits res passes and 34 jumps and yields.
                vars[5] = (short)res;
                wait = true;
                break;
              case 34:
                vars[3] = (short)res;
                wait = true;
                break;
              case 35:
                // res is an absolute frame index, so a frame can end another one.
                scriptFrames[res][5] = -1;
                break;
              case 36:
                data = null;
                // After the swap, vars and data no longer belong to frame i, so the frame must
                // yield at once.
                replaceScript(i, res);
                wait = true;
                break;
              case 37:
                selectedSprite = null;
                endTargetingFrames();
                // Loading a map drops every layer and view, so targeting frames are ended first
                // because their stored targets would point at nothing.
                spawnObjects(loadMap(res));
                break;
              case 38:
                endTargetingFrames();
                loadMap(res);
                break;
              case 39:
                scriptFrames[0][3] = (short)res;
                break;
            }
          }
          else if (op < 56)
          {
            int a = readScriptValue(data, vars), b = readScriptValue(data, vars);
            switch (op)
            {
              case 41:
                // Fills b consecutive variables of this frame from index a with further values.
                for (int k = 0; k < b; ++k) vars[a + k] = (short)readScriptValue(data, vars);
                break;
              case 42:
                vars[6] = (short)(a - b);
                break;
              case 43:
                scriptFrames[a][3] = (short)b;
                break;
              case 44:
                // vars[6] gets the new frame's index, and that frame runs later in this same pass.
                startScript(a, b); vars[6] = (short)(scriptDepth + 1);
                break;
              case 45:
                addToLayer(b, sprites[a].copy());
                // vars[6] gets only the index within layer b; a sprite target needs (b << 8)
                // combined with it.
                vars[6] = (short)(layerSprites[b].length - 1);
                break;
              case 46:
                Sprite spr = spriteAt(vars[2]);
                switch (a)
                {
                  case 0:
                    spr.setSequence(b);
                    break;
                  case 1:
                    spr.advanceFrame();
                    break;
                  case 2:
                    spr.applyTransform(b);
                    break;
                }
                break;
              case 47:
                spr = spriteAt(vars[2]);
                // Puts the target at cell (a, b) as spawnObjects does for spawned objects.
                spr.setPosition(((a*tileWidth) + (tileWidth >> 1))<<8, (((b + 1)*tileHeight) - (spr.currentShapes.getY(0) + spr.currentShapes.getHeight(0)))<<8);
                break;
              case 48:
                spr = spriteAt(vars[2]);
                // 0 when the target sits exactly at pixel (a, b), else -1.
                vars[6] = (short)(spr.screenX == a && spr.screenY == b ? 0 : -1);
                break;
              case 49:
                // a and b pack (column << 8) | row and are scaled to pixels before the box test;
                // the result is 0 on overlap, else -1.
                vars[6] = (short)(Sprite.collidesWithBox(spriteAt(vars[2]), 0, ((a>>8)&0xFF)*tileWidth, (a&0xFF)*tileHeight, ((b>>8)&0xFF)*tileWidth, (b&0xFF)*tileHeight) ? 0 : -1);
                break;
              case 50:
                // Nonpositive sizes are offsets from 176 and 208, so a of -16 gives width 160;
                // vars[6] gets the new view's index.
                addLayer(new TileMapView(Platform.offsetX, Platform.offsetY, a <= 0 ? 176 + a : a, b <= 0 ? 208 + b : b, 0xFF000000, true));
                vars[6] = (short)(layers.length - 1);
                break;
              case 51:
                // 51 places the target view relative to the platform offset, and 52 to 54 scroll
                // or centre it, 54 on a sprite's pixel.
                layers[vars[2]].viewX = Platform.offsetX + a;
                layers[vars[2]].viewY = Platform.offsetY + b;
                break;
              case 52:
                layers[vars[2]].scrollTo(a, b);
                break;
              case 53:
                layers[vars[2]].centerOn(a, b);
                break;
              case 54:
                layers[vars[2]].centerOn(layerSprites[a][b].screenX, layerSprites[a][b].screenY);
                break;
              case 55:
                selectedSprite = layerSprites[a][b];
                break;
            }
          }
          else if (op < 65)
          {
            String[] local = scriptStrings[i];
            switch (op)
            {
              case 57:
                readScriptOperand(i, data, vars);
                // 57 assigns, 58 compares with compareTo, 59 appends, 60 stores a number as text
                // and 61 fills b local strings from index a.
                scriptStrings[varFrame][varIndex] = readScriptString(data, vars, local);
                break;
              case 58:
                String str = readScriptString(data, vars, local);
                String str2 = readScriptString(data, vars, local);
                vars[6] = (short)str.compareTo(str2);
                break;
              case 59:
                readScriptOperand(i, data, vars);
                scriptStrings[varFrame][varIndex] += readScriptString(data, vars, local);
                break;
              case 60:
                readScriptOperand(i, data, vars);
                scriptStrings[varFrame][varIndex] = String.valueOf(readScriptValue(data, vars));
                break;
              case 61:
                int a = readScriptValue(data, vars), b = readScriptValue(data, vars);
                for (int k = 0; k < b; ++k) local[a + k] = readScriptString(data, vars, local);
                break;
              case 62:
                // 62 rebuilds frame 0 as kind 1 holding two strings.
                initScriptFrame(1, 0, 2);
                String[] globalStrings = scriptStrings[0];
                globalStrings[0] = readScriptString(data, vars, local);
                globalStrings[1] = readScriptString(data, vars, local);
                break;
              case 63:
                b = (short)readScriptValue(data, vars);
                // Kind 2 holds b entries of two values and one string: b = 2 gives nine slots,
                // count in slot 4 and values in slots 5 to 8.
                initScriptFrame(2, b*2 + 1, b);
                short[] globals = scriptFrames[0];
                globalStrings = scriptStrings[0];
                globals[4] = (short)b;
                for (int k = 0; k < b; ++k)
                {
                  globals[5 + k*2] = (short)readScriptValue(data, vars);
                  globals[6 + k*2] = (short)readScriptValue(data, vars);
                  globalStrings[k] = readScriptString(data, vars, local);
                }
                break;
              case 64:
                b = (short)readScriptValue(data, vars);
                // Kind 3 keeps a count in slot 4, one value in slot 2 and two strings followed by
                // b more.
                initScriptFrame(3, 1, b + 2);
                globals = scriptFrames[0];
                globalStrings = scriptStrings[0];
                globals[4] = (short)b;
                globals[2] = (short)readScriptValue(data, vars);
                globalStrings[0] = readScriptString(data, vars, local);
                globalStrings[1] = readScriptString(data, vars, local);
                for (int k = 0; k < b; ++k)
                  globalStrings[2 + k] = readScriptString(data, vars, local);
                break;
            }
          }
          // Every executed instruction is counted in slot 4, including one that yields.
          ++vars[4];
        }
      }
      else if (scriptFrames[i][5] < 0)
        popScript(i--);
      else
        --scriptFrames[i][5];
    }
    return 0;
  }
}
