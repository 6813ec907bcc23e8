/*
 * Loads multi-frame sprite entries through DataReader, decodes their run-length pixel data through
 * per-entry remap tables and shared 15-bit palettes into ARGB int arrays, and draws them with
 * Graphics.drawRGB or drawRegion. load must run first: it sizes the static per-entry tables and
 * the 32-slot shared palette cache that every instance indexes by frameIndex. create builds an
 * instance and, by options and detail, either decodes all frames at once or sets flags[2] so each
 * frame is decoded at draw time into a per-instance cache keyed by options and tint. Eager sprites
 * then need finishLoading, which marks pixels, adds flipped variant frames or converts frames to
 * Images. Mirroring, rotation, checkerboard and tint are applied to pixels directly or queued in
 * effects and replayed on each lazy decode. Fixed-point sine, square root and arctangent helpers
 * serve rotated drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
  /**
   * Indexed by the four transform bits of draw options (0x1E00 shifted right by 9), giving the
   * transform argument passed to Graphics.drawRegion; the 16 entries cover every combination of
   * those bits.
   */
  static final int[] flipOrder = { 0, 2, 1, 3, 3, 1, 2, 0, 5, 7, 4, 6, 6, 4, 7, 5 };

  /**
   * Per entry: either frames re-encoded by compress and appended with appendBytes, or the entry's
   * raw frame bytes copied out of DataReader; drawFrame returns without drawing when a lazy
   * entry's array is null.
   */
  private static byte[][] frameBytes = (byte[][])null;
  /**
   * Single scratch buffer shared by all instances for lazy decoding; getPixelBuffer only ever
   * replaces it with a larger one, and pixelBufferSize records its length.
   */
  private static int[] pixelBuffer = null;
  private static int pixelBufferSize = -1;
  /**
   * Added to DataReader.entryCount when loadResource sizes the per-entry tables.
   */
  private static int frameBase = 0;
  /**
   * Per palette, the stored color count after loadResource subtracts one; findOrBuildPalette
   * builds that value plus one colors, with index 0 always transparent.
   */
  private static byte[] frameCodes;
  /**
   * Per entry, a byte remap table read by decodeFrame for formats below 8; decoded values index it
   * and the unsigned result indexes the resolved palette.
   */
  private static byte[][] paletteData = (byte[][])null;
  /**
   * True when decodeFrame allocated the entry's remap table itself, which lets createFrame drop it
   * once an eager sprite no longer needs it.
   */
  private static boolean[] paletteOwned = null;
  /**
   * Byte position in DataReader data where each palette's two-byte color entries start, computed
   * in loadResource.
   */
  private static short[] frameOffsets = null;
  private static int quality = 128;
  /**
   * Width and height pairs: one pair when flags[0] says all frames share a size, otherwise one
   * pair per frame, followed by a bounds pair when flags[12] is set.
   */
  private short[] dimensions = null;
  /**
   * Per entry, the draw offsets read by decodeFrame: two signed bytes per offset, or three bytes
   * holding two 12-bit values when flags[6] is set.
   */
  static byte[][] alphaData = (byte[][])null;
  /**
   * Per entry, where each frame's compressed data starts, either inside frameBytes or relative to
   * the end of the entry header in DataReader.data.
   */
  private static int[][] rowOffsets = (int[][])null;
  /**
   * Per entry, the header length from the entry start to the first frame's data, so lazy draws can
   * find frames in DataReader.data.
   */
  private static short[] dataLengths = null;
  /**
   * 32 resolved ARGB palettes shared by all instances; cacheKeys holds the lookup key for each
   * slot at the same index.
   */
  static int[][] frameCache;
  /**
   * Decoded ARGB frames for eager sprites; finishLoading appends flipped copies after the
   * originals and attributes[8..10] give where each copy block starts.
   */
  private int[][] pixels = (int[][])null;

  /**
   * May be the same arrays as another instance's after copyCacheFrom; findCacheSlot chooses the
   * slot used for each lazy draw.
   */
  private int[][] cacheSlots = (int[][])null;

  static int defaultWidth = 240;

  static int defaultHeight = 320;

  /**
   * Per frameCache slot, six ints: [0] recency stamp from nextCacheStamp, [1..3] red, green and
   * blue tint, [4] alpha packed with the matrix-mode bit, [5] palette number cast to a byte.
   */
  static int[][] cacheKeys;

  /**
   * One Image per frame for eager sprites with flags[4], or one per cache slot when the image
   * cache is in use.
   */
  private Image[] images = null;

  /**
   * Entry number in DataReader; it indexes every static per-entry table here.
   */
  int frameIndex;
  /**
   * Tint as red, green, blue, alpha, applied when palettes are resolved; createFrame clears it for
   * eager sprites once their pixels already carry it.
   */
  private int[] pendingRect = null;

  /**
   * [0] frame count, [1] creation options, [2] compression mode, [3] detail, [4] cache size
   * (negative for the image cache), [5] copied into each cache key, [6] and [11] palette slot
   * hints for normal and masked pixels, [7] cache access counter, [8..10] start of the flipped
   * variant blocks.
   */
  private short[] attributes = new short[12];

  /**
   * [0] shared frame size, [1] image cache, [2] lazy decoding, [4] draw through Images, [5]
   * finishLoading ran, [6] three-byte offsets, [7] mask runs present, [8] remap table used, [9]
   * frames repacked into frameBytes, [10] per-frame offsets, [11] single offset, [12] bounds pair,
   * [13] tested in drawFrame's source choice.
   */
  private boolean[] flags = new boolean[14];

  /**
   * Queued operations; [0] is the type and [1] the target frame or 16384 for all. drawFrame
   * replays types 1, 3 and 4 on each decode, and finishLoading consumes type 5.
   */
  short[][] effects = (short[][])null;

  /**
   * Scratch key shared by all instances and overwritten by every buildCacheKey call, which is why
   * findCacheSlot copies it into the chosen slot.
   */
  static short[] cacheKey = new short[10];

  /**
   * Tint handed to the next create call, which takes it and resets this to null.
   */
  static int[] nextRect = null;

  /**
   * The four clip fields bound the area drawFrame tests against to skip sprites lying wholly
   * outside it; resetClip restores them to the default size.
   */
  static int clipLeft = 0;

  static int clipTop = 0;

  static int clipRight = 240;

  static int clipBottom = 320;

  /**
   * Written by findCacheSlot and read by drawFrame right after; false only on a cache hit.
   */
  static boolean needsRedraw = true;
  /**
   * Palette slot found by scanning or filled by the latest lookup; -1 when the caller's hint slot
   * matched, so callers update their hint only when this is non-negative.
   */
  static int lastCacheSlot = -1;
  /**
   * Byte clock for palette stamps; nextCacheStamp rescales all stamps once it reaches 127.
   */
  static byte cacheClock = 0;

  /**
   * CORDIC step angles added or subtracted by cordicSine, in the same units as its target.
   */
  static int[] atanTable = { 368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229 };

  /**
   * Built on first use with 721 entries one 128-unit step apart, so index 720 is exactly 92160,
   * one right angle.
   */
  static int[] sineTable = null;

  /**
   * Built on first use with sqrtFixed of 0 to 1023; fastSqrt scales larger inputs down into this
   * range.
   */
  static int[] sqrtTable = null;

  static void load(String name)
  {
    loadResource(name, -1);
  }

  /**
   * Reads the resource header: after a 6-byte prefix and 4 bytes per entry comes one count byte
   * per palette, followed by the palettes' two-byte color entries in order. For example with 10
   * entries and 3 palettes the first palette's colors start at 6 + 40 + 3 = 49.
   */
  private static void loadResource(String name, int newQuality) {
    if (newQuality >= 0) {
      quality = newQuality;
    }
    DataReader.open(name);

    DataReader.seek(6 + 4 * DataReader.entryCount);
    frameCodes = new byte[DataReader.paletteCount];
    frameOffsets = new short[DataReader.paletteCount];
    DataReader.readBytes(frameCodes);

    int offset = 6 + (DataReader.entryCount << 2) + DataReader.paletteCount;
    for (int j = 0; j < DataReader.paletteCount; j++)
    {
      // The stored byte is the total color count including transparent index 0, so subtracting one
      // leaves the number of two-byte entries; a stored 17 becomes 16 and moves the next palette
      // 32 bytes on. A stored 0 wraps to 255, meaning 256 colors.
      frameCodes[j] = (byte)(frameCodes[j] - 1);
      frameOffsets[j] = (short)offset;
      offset += (DataReader.toUnsigned(frameCodes[j]) << 1);
    }

    // All per-entry tables are reallocated on every load, so data decoded for an earlier resource
    // is dropped.
    paletteData = new byte[DataReader.entryCount + frameBase][];
    paletteOwned = new boolean[DataReader.entryCount + frameBase];
    frameBytes = new byte[DataReader.entryCount + frameBase][];
    alphaData = new byte[DataReader.entryCount + frameBase][];
    rowOffsets = new int[DataReader.entryCount + frameBase][];
    dataLengths = new short[DataReader.entryCount + frameBase];
    DataReader.close();

    // The palette cache loops in findCachedFrame, findOrBuildPalette and nextCacheStamp are fixed
    // at 32, matching these sizes.
    frameCache = new int[32][];
    cacheKeys = new int[32][];
  }

  /**
   * Drops an entry's frame bytes unless BoxALMidlet.bonusThird is set; later lazy draws of that
   * entry then return without drawing.
   */
  static void releaseFrameData(int index)
  {
    if (!BoxALMidlet.bonusThird)
      frameBytes[index] = null;
  }

  /**
   * Parses one entry: a 16-bit header whose bits pick the format, per-frame sizes, mask runs,
   * offset layout, offset width, compression and bounds, then the optional remap table, frame
   * count, offsets and sizes. Frame data is then kept in place, copied or re-encoded into
   * frameBytes. Lazy sprites stop there; eager ones decode every frame into pixels through the
   * resolved palette and mask runs.
   */
  private void decodeFrame()
  {
    int entryStart = DataReader.entryOffsets[this.frameIndex];
    // entryStart is kept so the header length can be computed later as the distance from it.
    DataReader.seek(DataReader.entryOffsets[this.frameIndex]);

    int header = DataReader.readShort();

    int format = header & 0xF;

    int variableSize = 0;
    if ((header & 0x400) > 0)
    {
      variableSize = 1;
    }
    boolean hasMask = false;
    if ((header & 0x80) > 0)
    {
      hasMask = true;
    }
    boolean perFrameOffsets = false;
    if ((header & 0x20) > 0)
    {
      perFrameOffsets = true;
    }
    boolean singleOffset = false;
    if ((header & 0x10) > 0)
    {
      singleOffset = true;
    }
    boolean wideOffsets = false;
    if ((header & 0x40) > 0)
    {
      wideOffsets = true;
    }
    // Compression mode 0 stores frames raw; in mode 1 the first count byte is read up front and
    // 255 switches decompress to a raw copy.
    int compression = (header & 0x300) >> 8;

    boolean hasBounds = false;
    if ((header & 0x800) > 0)
    {
      hasBounds = true;
    }
    this.attributes[2] = ((short)compression);
    this.flags[0] = (variableSize == 0);
    this.flags[7] = hasMask;
    this.flags[10] = perFrameOffsets;
    this.flags[11] = singleOffset;
    this.flags[6] = wideOffsets;
    this.flags[12] = hasBounds;

    int paletted = 0;
    if (format < 8)
    {
      this.flags[8] = true;
      paletted = 1;
      int paletteSize = DataReader.readUnsignedByte();

      // An existing remap array is refilled in place rather than replaced; paletteOwned records
      // whether this call allocated it, which decides whether createFrame may release it.
      if (paletteData[this.frameIndex] == null)
      {
        paletteData[this.frameIndex] = new byte[paletteSize];
        paletteOwned[this.frameIndex] = true;
      }
      else {
        paletteOwned[this.frameIndex] = false;
      }

      DataReader.readBytes(paletteData[this.frameIndex]);
    }

    int frameCount = DataReader.readShort();
    this.attributes[0] = ((short)frameCount);

    int offsetCount = 0;
    if (perFrameOffsets) {
      offsetCount = frameCount;
    }
    // Tested after the per-frame case, so a single shared offset wins when both header bits are
    // set.
    if (singleOffset) {
      offsetCount = 1;
    }

    if (offsetCount > 0) {
      int offsetBytes;
      // Wide offsets use 3 bytes for two 12-bit values; narrow ones use two signed bytes.
      if (wideOffsets)
        offsetBytes = offsetCount * 3;
      else
        offsetBytes = offsetCount << 1;
      alphaData[this.frameIndex] = new byte[offsetBytes];

      DataReader.readBytes(alphaData[this.frameIndex]);
    }

    int dataStart = 0;
    byte[] source;
    rowOffsets[this.frameIndex] = new int[frameCount];

    if (variableSize == 0)
    {
      // all frames share one size: unpack once and repack each frame separately
      this.flags[0] = true;
      this.dimensions = new short[2];

      short[] size = new short[3];

      DataReader.readUnsignedBytes(size);

      // Sizes are 12 bits: a low byte plus one nibble of the third byte. Bytes 0x40, 0x20, 0x21
      // give width 64 + 256 = 320 and height 32 + 512 = 544.
      this.dimensions[0] = ((short)(size[0] + ((size[2] & 0xF) << 8)));
      this.dimensions[1] = ((short)(size[1] + ((size[2] & 0xF0) << 4)));

      frameBytes[this.frameIndex] = null;
      // Frame data is read straight from DataReader.data unless it is not in memory and
      // BoxALMidlet.bonusFive is clear, in which case the rest of the entry up to getDataEnd is
      // copied out.
      byte[] packed = DataReader.data;
      int packedStart = DataReader.position;
      if (!DataReader.dataInMemory && !BoxALMidlet.bonusFive)
      {
        packed = new byte[getDataEnd() - DataReader.position];
        DataReader.readBytes(packed);
        packedStart = 0;
      }

      int area = this.dimensions[0] * this.dimensions[1];
      int total = area * frameCount;
      // All frames are stored back to back as one stream of area times frameCount values;
      // decompress returns the position after it, where the mask runs of every frame follow in
      // order.
      byte[] unpacked = new byte[total + 1];
      int maskPos = decompress(packed, total, unpacked, packedStart, 0, null, paletted, this.attributes[2]);

      byte[] repacked = new byte[(area >> 1) * 3 + 8];

      int written = 0;

      for (int frame = 0; frame < frameCount; frame++)
      {
        // Each frame is re-encoded on its own so a draw can later decode one frame starting at its
        // rowOffsets entry.
        int length = compress(unpacked, repacked, area * frame, 0, area, paletted);

        rowOffsets[this.frameIndex][frame] = written;
        written += length;

        appendData(this.frameIndex, repacked, length);

        // A frame's mask run list ends with a 0xFF byte; the first byte is never tested as the
        // terminator. Bytes 3, 5, 0xFF at maskPos give maskLength 3, copied right after that
        // frame's pixels so drawFrame finds them where decompress stops.
        if (this.flags[7])
        {
          int maskLength = 0;
          do {
            maskLength++;
          }
          while (packed[(maskLength + maskPos)] != -1);
          maskLength++;
          appendBytes(this.frameIndex, packed, maskPos, maskLength);
          maskPos += maskLength;
        }
      }

      source = frameBytes[this.frameIndex];
      // The repacked data always begins with a count byte from compress, so mode 1 is used from
      // now on, and flags[9] makes decoding read frameBytes.
      this.attributes[2] = 1;
      this.flags[9] = true;
    }
    else {
      int boundsWidth = 0;
      int boundsHeight = 0;
      if (hasBounds)
      {
        int lowWidth = DataReader.readUnsignedByte();
        int lowHeight = DataReader.readUnsignedByte();
        int highBits = DataReader.readUnsignedByte();
        boundsWidth = lowWidth + ((highBits & 0xF) << 8);
        boundsHeight = lowHeight + ((highBits & 0xF0) << 4);
        // Two extra slots at the end hold the bounds pair that widthOf and heightOf return.
        this.dimensions = new short[(frameCount << 1) + 2];
      }
      else {
        this.dimensions = new short[frameCount << 1];
      }
      this.flags[0] = false;

      short[] entry = new short[6];

      int dimPos = 0;
      int offset = 0;
      for (int frame = 0; frame < frameCount; frame++) {
        DataReader.readUnsignedBytes(entry);
        this.dimensions[(dimPos++)] = ((short)(entry[0] + ((entry[2] & 0xF) << 8)));
        this.dimensions[(dimPos++)] = ((short)(entry[1] + ((entry[2] & 0xF0) << 4)));

        // Per-frame data positions are stored as 24-bit little-endian deltas and summed, so deltas
        // 0, 120, 80 give offsets 0, 120, 200.
        offset += entry[3] + (entry[4] << 8) + (entry[5] << 16);
        rowOffsets[this.frameIndex][frame] = offset;
      }

      if (hasBounds) {
        this.dimensions[(dimPos++)] = ((short)boundsWidth);
        this.dimensions[dimPos] = ((short)boundsHeight);
      }

      // Header length, so later decoding can find frame data at entryStart + dataLengths +
      // rowOffsets.
      dataLengths[this.frameIndex] = ((short)(DataReader.position - entryStart));

      if ((!BoxALMidlet.bonusFive && !DataReader.dataInMemory) || this.flags[9])
      {
        frameBytes[this.frameIndex] = null;
        if (frameBytes[this.frameIndex] == null) {
          source = new byte[getDataEnd() - DataReader.position];
          DataReader.readBytes(source);

          // Lazy sprites keep the raw bytes; with compression 0 each frame is instead re-encoded
          // with compress and appended together with its mask runs, and the mode becomes 1.
          if (this.flags[2]) {
            frameBytes[this.frameIndex] = source;
            if (this.attributes[2] == 0) {
              frameBytes[this.frameIndex] = null;

              int written = 0;
              for (int frame = 0; frame < frameCount; frame++) {
                int area = this.dimensions[(frame << 1)] * this.dimensions[(1 + (frame << 1))];

                // Zero-area frames are skipped; drawFrame returns before decoding any frame whose
                // area is zero.
                if (area != 0) {
                  byte[] unpacked = new byte[area + 1];
                  int maskPos = decompress(source, area, unpacked, rowOffsets[this.frameIndex][frame], 0, null, paletted, this.attributes[2]);

                  byte[] repacked = new byte[(area >> 1) * 3 + 8];
                  int length = compress(unpacked, repacked, 0, 0, area, paletted);

                  rowOffsets[this.frameIndex][frame] = written;
                  written += length;

                  appendData(this.frameIndex, repacked, length);
                  if (this.flags[7])
                  {
                    int maskLength = 0;
                    do
                    {
                      maskLength++;
                    }
                    while (source[(maskLength + maskPos)] != -1);
                    maskLength++;

                    appendBytes(this.frameIndex, source, maskPos, maskLength);
                  }
                }
              }

              source = frameBytes[this.frameIndex];
              this.attributes[2] = 1;
            }
          }
        }
        else {
          source = frameBytes[this.frameIndex];
        }
      }
      else {
        // In-memory data is decoded in place, starting just after the entry header.
        dataStart = dataLengths[this.frameIndex] + entryStart;
        source = DataReader.data;
      }
    }

    DataReader.close();

    // Lazy sprites stop here with pixels left null; drawFrame decodes each frame on demand.
    if (this.flags[2]) {
      return;
    }

    this.pixels = new int[frameCount][];

    // The tint is passed on only when pendingRect is set; the slot found is kept in attributes[6]
    // as the hint for the next lookup.
    int[] palette = resolvePalette(this.pendingRect != null);

    if (lastCacheSlot >= 0) {
      this.attributes[6] = ((short)lastCacheSlot);
    }

    for (int frame = 0; frame < frameCount; frame++) {
      int width = frameWidth(frame);
      int height = frameHeight(frame);
      int area = width * height;

      int start = dataStart + rowOffsets[this.frameIndex][frame];
      int pos = start;

      if (area > 0) {
        this.pixels[frame] = new int[area];

        // decompress returns the position just past this frame's pixel data, which is where its
        // mask runs start.
        pos = decompress(source, area, null, start, 0, this.pixels[frame], paletted, this.attributes[2]);
      }

      int index = 0;
      // Remapped values replace the raw indices before the palette lookup below.
      if (this.flags[8]) {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            this.pixels[frame][index] = DataReader.toUnsigned(paletteData[this.frameIndex][this.pixels[frame][index]]);
            index++;
          }
        }
      }

      // Mask runs alternate, beginning with unmasked pixels because masked starts at 1 and the
      // first read flips it. A zero-length run flips the state again without covering pixels: runs
      // 4, 0, 3 leave seven pixels unmasked in a row.
      int pixel = 0;
      int masked = 1;
      int run = 0;
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          int value = this.pixels[frame][pixel];
          this.pixels[frame][pixel] = palette[value];
          if (this.flags[7] && run != 255) {
            // mask runs alternate between unmasked and masked pixels
            do {
              if (run < 1) {
                masked = masked == 0 ? 1 : 0;
                run = DataReader.toUnsigned(source[pos]);
                pos++;
              }
            }
            while (run < 1);
            run--;

            if (masked != 0)
            {
              // Clearing bit 24, the lowest alpha bit, marks a masked pixel; blendPixels skips
              // pixels with that bit clear, while finishLoading sets it again on every non-zero
              // pixel.
              this.pixels[frame][pixel] &= 0xFEFFFFFF;
            }
          }
          pixel++;
        }
      }
    }
  }

  /**
   * Passes -1 for detail and cache size, so no detail-based choices are made and the cache size
   * defaults to a quarter of the frame count.
   */
  static SpriteFrame create(int index, int options)
  {
    return createSized(index, options, -1, -1);
  }

  private static SpriteFrame createSized(int index, int options, int detail, int cacheSize)
  {
    return createFrame(index, options, detail, cacheSize);
  }

  /**
   * Option bit 0x4 makes the sprite lazy and 0x40 selects Images. A detail of 112 or more selects
   * Images unless BoxALMidlet.bonusFour is set; below 80 it makes the sprite lazy unless
   * bonusThird is set, with a full cache from 48 and a quarter cache from 24. Any exception is
   * swallowed and the partly built sprite is returned.
   */
  private static SpriteFrame createFrame(int index, int options, int detail, int cacheSize)
  {
    SpriteFrame sprite = new SpriteFrame();

    // The pending tint applies to this sprite only; clearing nextRect keeps it from reaching the
    // next create.
    sprite.pendingRect = nextRect;
    nextRect = null;

    int missing = 0;

    try
    {
      sprite.flags[13] = false;

      sprite.attributes[3] = (short)detail;
      sprite.attributes[1] = (short)options;

      if ((options & 0x4) > 0)
      {
        if (!BoxALMidlet.bonusThird)
        {
          sprite.flags[2] = true;
        }
      }

      int state = DataReader.entryState(index);
      // For a state of -2 the sprite is returned with flags set but nothing decoded, so its
      // dimensions stay null.
      if (state == -2)
      {
        missing = 1;
      }
      sprite.frameIndex = index;
      boolean useImages = false;
      boolean fullCache = false;
      boolean smallCache = false;

      if ((BoxALMidlet.bonusOn) || ((options & 0x40) > 0)) {
        useImages = true;
      }

      if (detail >= 0)
      {
        if ((!BoxALMidlet.bonusFour) && (detail >= 112)) {
          useImages = true;
        }

        if ((!BoxALMidlet.bonusThird) && (detail < 80))
        {
          sprite.flags[2] = true;

          if (detail >= 48)
          {
            fullCache = true;
          }
          else if (detail >= 24)
          {
            smallCache = true;
          }
        }
      }

      if (useImages) {
        sprite.flags[4] = true;
      }
      if (missing != 0)
      {
        return sprite;
      }

      sprite.decodeFrame();
      sprite.applyFlags(options);

      if (cacheSize == -1)
      {
        // The default cache size is a quarter of the frame count: 10 frames give 2, and the small
        // cache then gets 2 >> 2 = 0, raised to 1.
        cacheSize = sprite.getFrameCount() >> 2;
      }

      if (fullCache)
      {
        sprite.prepareCache(cacheSize);
      }
      if (smallCache)
      {
        int reduced = cacheSize >> 2;
        if (reduced < 1) {
          reduced = 1;
        }
        sprite.prepareCache(reduced);
      }

      // An eager sprite's pixels were already tinted during decodeFrame, so the tint is no longer
      // needed.
      if (!sprite.flags[2])
      {
        sprite.pendingRect = null;
      }

      // Eager sprites no longer index the remap table, so a table this entry allocated is
      // released; lazy sprites keep it for decoding at draw time.
      if ((!sprite.flags[2]) && (paletteOwned[sprite.frameIndex]))
      {
        paletteData[sprite.frameIndex] = null;
      }
    } catch (Exception e) {
    }
    return sprite;
  }

  private void initCache(int size, boolean useImages)
  {
    if (useImages) {
      allocateImageCache(size);
    }
    else
      ensureCache(size);
  }

  /**
   * Only lazy sprites get a cache; BoxALMidlet.bonusAlt selects the Image-based cache over pixel
   * slots.
   */
  final void prepareCache(int size)
  {
    if (this.flags[2])
      initCache(size, BoxALMidlet.bonusAlt);
  }

  /**
   * Slots are sized to the largest frame area so any frame fits in any slot; frames of 10x10 and
   * 8x20 give slots of 160 pixels.
   */
  private void ensureCache(int size)
  {
    int largest = 0;
    int count = getFrameCount();
    for (int frame = 0; frame < count; frame++) {
      int width = frameWidth(frame);
      int height = frameHeight(frame);
      if (largest < width * height) {
        largest = width * height;
      }
    }
    setCacheSize(size, largest);
  }

  private void setCacheSize(int size, int slotLength)
  {
    // A size of 0 removes the cache; findCacheSlot then returns -1 and every lazy draw decodes
    // into the shared scratch buffer.
    if (size == 0) {
      this.cacheSlots = ((int[][])null);
      this.attributes[4] = 0;
      this.images = null;
      return;
    }

    this.attributes[4] = ((short)size);
    allocateCacheSlots(size, slotLength);
  }

  // each slot holds the pixels followed by a stamp and a 10-entry key
  private void allocateCacheSlots(int size, int slotLength)
  {
    this.cacheSlots = new int[size][];
    for (int i = 0; i < size; i++) {
      this.cacheSlots[i] = new int[slotLength + 10 + 1];
      // The first key word is set to -1 to mark the slot empty; findCacheSlot fills empty slots
      // before evicting any.
      this.cacheSlots[i][(slotLength + 1)] = -1;
    }
  }

  /**
   * The slot and Image arrays are shared rather than copied, so both instances hit and evict the
   * same entries.
   */
  final void copyCacheFrom(SpriteFrame other)
  {
    this.attributes[4] = other.attributes[4];
    this.cacheSlots = other.cacheSlots;
    this.images = other.images;
  }

  private void allocateImageCache(int size)
  {
    // A negative size marks the Image cache; its slots hold only a stamp and key, and the pixels
    // live in images.
    this.attributes[4] = ((short)(0 - size));
    this.images = new Image[size];
    allocateCacheSlots(size, 0);
    this.flags[1] = true;
  }

  /**
   * Must run after create; it sets flags[5] and returns early for lazy sprites. Image sprites drop
   * queued variant effects and turn each frame into an Image. Other eager sprites mark every
   * non-zero pixel, grow pixels to hold flipped variant blocks and fill them from the options and
   * queued type-5 effects.
   */
  final void finishLoading()
  {
    this.flags[5] = true;

    if (this.flags[2]) {
      return;
    }
    if (this.flags[4])
    {
      if (this.effects != null) {
        for (int i = 0; i < this.effects.length; i++)
        {
          if ((this.effects[i] != null) && (this.effects[i][0] == 5))
            this.effects[i] = null;
        }
      }
    }
    else if (!this.flags[2]) {
      short frameCount = this.attributes[0];
      for (int frame = 0; frame < frameCount; frame++) {
        try {
          // The catch covers frames whose pixel array was never allocated because their area was
          // zero.
          for (int p = 0; p < this.pixels[frame].length; p++) {
            if (this.pixels[frame][p] != 0)
              this.pixels[frame][p] |= 0x1000000;
          }
        }
        catch (Exception e) {
        }
      }
      short options = this.attributes[1];

      if (!this.flags[4]) {
        short total = frameCount;
        // Each requested variant block is frameCount long and placed after the originals. Because
        // 0x6000 overlaps both bits, options 0x2000 on 5 frames give attributes[8] = 5 and
        // attributes[10] = 10 for 15 arrays in all.
        if (((options & 0x2000) > 0) || (this.attributes[8] == -1))
        {
          this.attributes[8] = total;
          total += frameCount;
        }

        if (((options & 0x4000) > 0) || (this.attributes[9] == -1))
        {
          this.attributes[9] = total;
          total += frameCount;
        }

        if (((options & 0x6000) > 0) || (this.attributes[10] == -1))
        {
          this.attributes[10] = total;
          total += frameCount;
        }

        int[][] grown = new int[total][];

        for (int frame = 0; frame < frameCount; frame++)
          grown[frame] = this.pixels[frame];
        this.pixels = grown;
        for (int frame = 0; frame < frameCount; frame++)
          generateVariants(frame, options);
        if (this.effects != null) {
          for (int i = 0; i < this.effects.length; i++)
          {
            if ((this.effects[i] != null) && (this.effects[i][0] == 5))
            {
              generateVariants(this.effects[i][1], this.effects[i][2]);

              this.effects[i] = null;
            }
          }
        }
      }
    }
    if (this.flags[4]) {
      int count = getFrameCount();
      this.images = new Image[count];

      for (int frame = 0; frame < count; frame++) {
        Image image = null;
        int height = frameHeight(frame);
        int width = frameWidth(frame);
        if ((width > 0) && (height > 0))
        {
          // Each Image is built with alpha processing on, and the pixel array is dropped once it
          // has been converted.
          image = Image.createRGBImage(this.pixels[frame], width, height, true);
          this.pixels[frame] = null;
        }
        this.images[frame] = image;
      }

      this.pixels = ((int[][])null);
    }
  }

  /**
   * 0x2000 fills the mirrored block, 0x4000 the upside-down block, and 0x6000, which matches
   * either bit, the block flipped both ways.
   */
  private void generateVariants(int frame, int options)
  {
    int width = frameWidth(frame);
    int height = frameHeight(frame);

    if ((options & 0x2000) > 0) {
      this.pixels[(this.attributes[8] + frame)] = flipHorizontal(this.pixels[frame], width, height);
    }

    if ((options & 0x4000) > 0) {
      this.pixels[(this.attributes[9] + frame)] = flipVertical(this.pixels[frame], width, height);
    }

    if ((options & 0x6000) > 0) {
      int[] mirrored = flipHorizontal(this.pixels[frame], width, height);
      this.pixels[(this.attributes[10] + frame)] = flipVertical(mirrored, width, height);
    }
  }

  /**
   * Reverses each row into a new array: a row a, b, c becomes c, b, a.
   */
  private static int[] flipHorizontal(int[] source, int width, int height)
  {
    int[] result = new int[width * height];

    int rowStart = 0;
    for (int row = 0; row < height; row++) {
      int from = rowStart;
      int to = rowStart + width - 1;
      for (int col = 0; col < width; col++) {
        result[(to--)] = source[(from++)];
      }

      rowStart += width;
    }

    return result;
  }

  /**
   * Copies rows into a new array in reverse order, starting the target at the last row.
   */
  private static int[] flipVertical(int[] source, int width, int height)
  {
    int area = width * height;

    int[] result = new int[area];

    int rowStart = 0;
    int targetStart = area - width;
    for (int row = 0; row < height; row++) {
      int from = rowStart;
      int to = targetStart;
      for (int col = 0; col < width; col++) {
        result[(to++)] = source[(from++)];
      }

      targetStart -= width;
      rowStart += width;
    }

    return result;
  }

  /**
   * The tint is stored for the next create call rather than for any existing sprite.
   */
  static void setNextRect(int red, int green, int blue, int alpha)
  {
    storeNextRect(red, green, blue, alpha);
  }

  private static void storeNextRect(int red, int green, int blue, int alpha)
  {
    nextRect = new int[4];
    nextRect[0] = red;
    nextRect[1] = green;
    nextRect[2] = blue;
    nextRect[3] = alpha;
  }

  final void setPendingRect(int red, int green, int blue, int alpha)
  {
    setPendingRectWithFlags(red, green, blue, alpha, 0);
  }

  /**
   * Option 0x10 switches blendColor to its matrix mode for this sprite. Lazy sprites store the
   * tint for palette resolution at draw time; eager sprites have their pixels tinted now.
   */
  final void setPendingRectWithFlags(int red, int green, int blue, int alpha, int options)
  {
    if ((options & 0x10) > 0) {
      this.attributes[1] |= 16;
    }
    if (this.flags[2]) {
      this.pendingRect = new int[4];
      this.pendingRect[0] = red;
      this.pendingRect[1] = green;
      this.pendingRect[2] = blue;
      this.pendingRect[3] = alpha;
    }
    else {
      blendPixels(red, green, blue, alpha);
    }
  }

  /**
   * Only pixels with bit 24 set are tinted, so fully transparent zero pixels and pixels marked by
   * the mask stay as they are.
   */
  private void blendPixels(int red, int green, int blue, int alpha)
  {
    int count = getFrameCount();
    for (int frame = 0; frame < count; frame++)
      if (this.pixels[frame] != null) {
        int length = this.pixels[frame].length;
        for (int p = 0; p < length; p++)
        {
          if ((this.pixels[frame][p] & 0x1000000) == 0) continue;
          this.pixels[frame][p] = blendColor(this.pixels[frame][p], this.attributes[1], red, green, blue, alpha);
        }
      }
  }

  /**
   * Mode bit 0x80 replaces the color with the arguments, each clamped to 255. Otherwise each
   * channel is multiplied by its argument over 256, so 256 leaves it unchanged: source red 200
   * with red 128 gives 100, and red 512 clamps to 255. Alpha always scales by the alpha argument
   * in that branch.
   */
  private static int blendColor(int color, int mode, int red, int green, int blue, int alpha)
  {
    int outRed;
    int outGreen;
    int outBlue;
    int outAlpha;
    if ((mode & 0x80) != 0) {
      outRed = red;
      outGreen = green;
      outBlue = blue;
      outAlpha = alpha;
      if (outRed > 255) outRed = 255;
      if (outGreen > 255) outGreen = 255;
      if (outBlue > 255) outBlue = 255;
      if (outAlpha > 255) outAlpha = 255;
    }
    else {
      int sourceBlue = color & 0xFF;
      int sourceGreen = color >> 8 & 0xFF;
      int sourceRed = color >> 16 & 0xFF;
      int sourceAlpha = color >> 24 & 0xFF;
      if ((mode & 0x10) == 0)
      {
        int scaledRed;
        if ((scaledRed = sourceRed * red) > 65280) scaledRed = 65280;
        int scaledGreen;
        if ((scaledGreen = sourceGreen * green) > 65280) scaledGreen = 65280;
        int scaledBlue;
        if ((scaledBlue = sourceBlue * blue) > 65280) scaledBlue = 65280;

        outRed = scaledRed >> 8;
        outGreen = scaledGreen >> 8;
        outBlue = scaledBlue >> 8;
      }
      else {
        // each channel argument carries a bias, a 3x3 mixing row and an invert bit
        int biasedRed = sourceRed + (red >> 21 & 0xF0);
        int biasedGreen = sourceGreen + (green >> 21 & 0xF0);
        int biasedBlue = sourceBlue + (blue >> 21 & 0xF0);
        int sum;
        // Bits 16 to 23 of each argument weight the source channels for output red, in 32nds:
        // weights 32, 0, 0 pass biased red through. Sums above 8160 clamp, since 8160 >> 5 is 255.
        if ((sum = biasedRed * (red >> 16 & 0xFF) + biasedGreen * (green >> 16 & 0xFF) + biasedBlue * (blue >> 16 & 0xFF)) > 8160)
          sum = 8160;
        outRed = sum >> 5;
        if ((red & 0x1000000) > 0) {
          outRed = 255 - outRed;
        }
        if ((sum = biasedRed * (red >> 8 & 0xFF) + biasedGreen * (green >> 8 & 0xFF) + biasedBlue * (blue >> 8 & 0xFF)) > 8160)
          sum = 8160;
        outGreen = sum >> 5;
        if ((green & 0x1000000) > 0) {
          outGreen = 255 - outGreen;
        }
        if ((sum = biasedRed * (red & 0xFF) + biasedGreen * (green & 0xFF) + biasedBlue * (blue & 0xFF)) > 8160)
          sum = 8160;
        outBlue = sum >> 5;
        if ((blue & 0x1000000) > 0) {
          outBlue = 255 - outBlue;
        }
      }
      outAlpha = sourceAlpha * alpha;
    }

    if (outAlpha > 65280) outAlpha = 65280;
    int resultAlpha;
    // Any non-zero result alpha gets bit 24 set, so tinted pixels still count as unmasked for
    // later blending.
    if ((resultAlpha = outAlpha >> 8) > 0) resultAlpha |= 1;
    return (resultAlpha << 24) + (outRed << 16) + (outGreen << 8) + outBlue;
  }

  private void applyFlags(int options)
  {
    applyFlagsToFrames(options, 16384);
  }

  // frame 16384 stands for every frame
  private void applyFlagsToFrames(int options, int frame)
  {
    // Lazy sprites queue the change as a type-1 effect that drawFrame replays after each decode;
    // eager sprites change their pixels now.
    if (this.flags[2])
    {
      short[] effect = new short[3];
      effect[0] = 1;
      effect[1] = ((short)frame);
      effect[2] = ((short)options);

      addEffect(effect);
    }
    else {
      int first = frame;
      int last = frame;
      if (frame == 16384)
      {
        first = 0;
        last = getFrameCount() - 1;
      }
      for (int k = first; k <= last; k++)
        applyFlagsToFrame(options, k, this.pixels[k]);
    }
  }

  /**
   * Bits 0x1800 choose a base transform: 0x800 mirrors both ways, 0x1000 rotates and 0x1800 does
   * both; 0x200 and 0x400 then toggle the horizontal and vertical mirrors. Steps run in order:
   * checkerboard (0x100), horizontal mirror, vertical mirror, rotation.
   */
  private void applyFlagsToFrame(int options, int frame, int[] data)
  {
    int height = frameHeight(frame);
    int width = frameWidth(frame);

    int mirrorX = 0;
    int mirrorY = 0;
    int rotate = 0;

    switch (options & 0x1800)
    {
    case 2048:
      mirrorX = 1;
      mirrorY = 1;
      break;
    case 4096:
      rotate = 1;
      break;
    case 6144:
      mirrorX = 1;
      mirrorY = 1;
      rotate = 1;
      break;
    default:
      break;
    }

    if ((options & 0x200) > 0) {
      mirrorX = mirrorX == 0 ? 1 : 0;
    }
    if ((options & 0x400) > 0) {
      mirrorY = mirrorY == 0 ? 1 : 0;
    }

    if ((options & 0x100) > 0) {
      // checkerboard transparency
      int index = 0;
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          // Pixels where column plus row is odd are cleared, so the top-left pixel is always kept.
          if (((col + row & 0x1) == 1))
            data[index] = 0;
          index++;
        }
      }
    }

    if (mirrorX != 0) {
      int rowStart = 0;
      // Only half the columns are swapped, so the middle column of an odd width stays in place.
      int half = width >> 1;
      for (int row = 0; row < height; row++) {
        int left = rowStart;
        int right = rowStart + width - 1;
        for (int col = 0; col < half; col++) {
          int swap = data[left];
          data[left] = data[right];
          data[right] = swap;
          left++;
          right--;
        }
        rowStart += width;
      }
    }

    if (mirrorY != 0)
    {
      int lastRow = width * (height - 1);
      for (int col = 0; col < width; col++) {
        int rowOffset = 0;
        for (int row = 0; row < height >> 1; row++) {
          int swap = data[(rowOffset + col)];
          data[(rowOffset + col)] = data[(col + lastRow - rowOffset)];

          data[(col + lastRow - rowOffset)] = swap;
          rowOffset += width;
        }
      }
    }
    // Non-square or odd-width frames are rotated through a copy: source column c becomes target
    // row c, read bottom to top, which turns a one-row a, b into a one-column a over b. Width and
    // height are then swapped; with a shared frame size this changes the size of every frame.
    if (rotate != 0)
    {
      int notSquare = 0;
      if (width != height) notSquare = 1;
      if ((width & 0x1) > 0) notSquare = 1;

      if (notSquare != 0)
      {
        int[] rotated = new int[width * height];

        int targetRow = 0;
        for (int col = 0; col < width; col++) {
          int sourceRow = 0;
          for (int row = 0; row < height; row++) {
            rotated[(targetRow + height - 1 - row)] = data[(sourceRow + col)];

            sourceRow += width;
          }
          targetRow += height;
        }
        System.arraycopy(rotated, 0, data, 0, rotated.length);

        setFrameHeight(frame, width);
        setFrameWidth(frame, height);
        return;
      }

      // Even-sized square frames are rotated in place by cycling four pixels at a time over one
      // quadrant.
      int lastRow = width * (height - 1);

      int topRow = 0;
      for (int col = 0; col < width >> 1; col++) {
        int leftRow = 0;
        for (int row = 0; row < height >> 1; row++) {
          int swap = data[(lastRow - topRow + row)];
          data[(lastRow - topRow + row)] = data[(lastRow - leftRow + width - 1 - col)];

          data[(lastRow - leftRow + width - 1 - col)] = data[(topRow + width - 1 - row)];

          data[(topRow + width - 1 - row)] = data[(leftRow + col)];

          data[(leftRow + col)] = swap;

          leftRow += width;
        }

        topRow += width;
      }
    }
  }

  /**
   * Inverse mapping around a center: for each target offset the polar distance comes from fastSqrt
   * and the direction from angleFromScale, the angle is added or subtracted by quadrant, and the
   * turned vector gives a source position with a 10-bit fraction for bilinear sampling. Angles use
   * 92160 per right angle; targets whose source falls outside the frame stay 0.
   */
  private int[] rotatePixels(int angle, int centerX, int centerY, int frame, int[] source)
  {
    int height = frameHeight(frame);
    int width = frameWidth(frame);

    int[] rotated = new int[height * width];

    for (int dx = 0 - centerX; dx < width - centerX; dx++) {
      for (int dy = 0 - centerY; dy < height - centerY; dy++) {
        int sourceX = dx;
        int sourceY = dy;

        int fractionX = 0;
        int fractionY = 0;

        if ((dx != 0) || (dy != 0))
        {
          if ((dx == width - centerX - 2) && (dy == 0 - centerY + 2)) {
            sourceX += 0;
          }

          int wrapped = 0;
          int flipY = 0;
          int flipX = 0;
          int negated = 0;
          int direction = 92160;

          // fastSqrt returns the root times 1024, so the distance carries 10 fraction bits.
          int distance = fastSqrt(dx * dx + dy * dy);
          if (dy < 0) {
            flipY = 1;
            sourceY = 0 - dy;
            negated = 1;
          }
          if (dx < 0) {
            flipX = 1;
            sourceX = 0 - dx;
            negated = negated == 0 ? 1 : 0;
          }

          // When dy is 0 the direction stays at a right angle, avoiding the division by zero.
          if (dy != 0) {
            direction = angleFromScale((sourceX << 10) / sourceY);
          }

          int turned;
          if (negated != 0)
            turned = direction - angle;
          else {
            turned = direction + angle;
          }
          // A turned angle past one right angle is brought back into range, and the swap below
          // rotates the result by the right angle that was removed.
          if (turned > 92160) {
            turned -= 92160;
            wrapped = 1;
          }

          int complement = 92160 - turned;
          int offsetX = distance * cosine(complement) >> 10;
          int offsetY = distance * sine(complement) >> 10;

          if (wrapped != 0) {
            if (negated == 0) {
              int swap = 0 - offsetX;
              offsetX = offsetY;
              offsetY = swap;
            } else {
              int swap = 0 - offsetY;
              offsetY = offsetX;
              offsetX = swap;
            }
          }

          if (flipY != 0) {
            offsetY = 0 - offsetY;
          }
          if (flipX != 0) {
            offsetX = 0 - offsetX;
          }
          // The low 10 bits become the sampling fraction and the rest the whole-pixel source
          // offset.
          fractionX = offsetX & 0x3FF;
          fractionY = offsetY & 0x3FF;
          sourceX = offsetX >> 10;
          sourceY = offsetY >> 10;
        }

        int pixelX = sourceX + centerX;
        int pixelY = sourceY + centerY;

        if ((pixelX < 0) || (pixelY < 0) || (pixelX >= width) || (pixelY >= height)) {
          continue;
        }

        rotated[((dy + centerY) * width + dx + centerX)] = sampleBilinear(pixelX, pixelY, fractionX, fractionY, width, height, source);
      }
    }

    return rotated;
  }

  /**
   * Weights are 10-bit fractions whose four products sum to 1 << 20. Colors are weighted by weight
   * times alpha, so transparent neighbours add no color; if every such factor is 0 the result is
   * fully transparent. At fractions 512, 512 over four opaque pixels each weight is 262144, the
   * alpha is 255 and each factor is 255.
   */
  private static int sampleBilinear(int x, int y, int fractionX, int fractionY, int width, int height, int[] source)
  {
    if (x < 0) return 0;
    if (x >= width) return 0;
    if (y < 0) return 0;
    if (y >= height) { return 0;
    }
    int nextX = x + 1;
    int nextY = y + 1;

    // At the right and bottom edges the neighbour is clamped to the last column or row, so edge
    // pixels are sampled with themselves.
    if (nextX >= width) {
      nextX = width - 1;
    }
    if (nextY >= height) {
      nextY = height - 1;
    }

    int index = y * width + x;

    int topLeft = source[index];
    int topRight = source[(index + nextX - x)];
    if (y != nextY) {
      index += width;
    }
    int bottomLeft = source[index];
    int bottomRight = source[(index + nextX - x)];

    int weightTopLeft = (1024 - fractionX) * (1024 - fractionY);
    int weightBottomLeft = (1024 - fractionX) * fractionY;
    int weightTopRight = fractionX * (1024 - fractionY);
    int weightBottomRight = fractionX * fractionY;

    int alphaTopLeft = topLeft >> 24 & 0xFF;
    int alphaTopRight = topRight >> 24 & 0xFF;
    int alphaBottomLeft = bottomLeft >> 24 & 0xFF;
    int alphaBottomRight = bottomRight >> 24 & 0xFF;
    int partTopLeft = weightTopLeft * alphaTopLeft;
    int partTopRight = weightTopRight * alphaTopRight;
    int partBottomLeft = weightBottomLeft * alphaBottomLeft;
    int partBottomRight = weightBottomRight * alphaBottomRight;
    int alpha;
    if ((alpha = partTopLeft + partTopRight + partBottomLeft + partBottomRight >> 20) > 255) { alpha = 255;
    }
    // Factors drop 18 bits so that channel value times factor, summed over four pixels, stays
    // within int range.
    int factorTopLeft = partTopLeft >> 18;
    int factorTopRight = partTopRight >> 18;
    int factorBottomLeft = partBottomLeft >> 18;
    int factorBottomRight = partBottomRight >> 18;
    int factorSum = factorTopLeft + factorTopRight + factorBottomLeft + factorBottomRight;

    int result = 0;
    if (factorSum > 0) {
      for (int channel = 0; channel < 3; channel++) {
        int shift = channel << 3;
        int value;
        if ((value = ((topLeft >> shift & 0xFF) * factorTopLeft
            + (topRight >> shift & 0xFF) * factorTopRight
            + (bottomLeft >> shift & 0xFF) * factorBottomLeft
            + (bottomRight >> shift & 0xFF) * factorBottomRight) / factorSum) > 255) value = 255;
        result |= value << shift;
      }
      result |= alpha << 24;
    }

    return result;
  }

  /**
   * True when dimensions holds more entries than the frame pairs plus any bounds pair.
   */
  private boolean hasExtraDims()
  {
    int used = 2;
    if (!this.flags[0])
      used = this.attributes[0] << 1;
    if (this.flags[12])
      used += 2;
    if (this.dimensions.length > used)
      return true;
    return false;
  }

  /**
   * Copies the entries at the mirrored position from the end of the array into the frame's pair,
   * width first: with 6 entries and variable sizes, frame 0 takes entries 5 and 4.
   */
  private void mirrorDimension(int frame)
  {
    int i = 0;
    if (!this.flags[0])
      i = frame << 1;
    this.dimensions[i] = this.dimensions[(this.dimensions.length - 1 - i)];
    this.dimensions[(i + 1)] = this.dimensions[(this.dimensions.length - 2 - i)];
  }

  private int[] scaleInto(int targetWidth, int targetHeight, int scaleX, int scaleY, int frame, int[] source)
  {
    int height = frameHeight(frame);
    int width = frameWidth(frame);

    if (targetWidth == -1) {
      // Missing target sizes come from 8.8 scale factors, where 256 is unchanged size: scaleX 128
      // on a width of 40 gives 20.
      targetWidth = scaleX * width >> 8;
    }
    if (targetHeight == -1) {
      targetHeight = scaleY * height >> 8;
    }
    if ((targetWidth == width) && (targetHeight == height)) {
      return source;
    }

    return source;
  }

  final void draw(Graphics graphics, int x, int y, int options)
  {
    drawFrame(graphics, x, y, 0, options);
  }

  static void resetClip() {
    clipLeft = 0;
    clipTop = 0;
    clipRight = defaultWidth;
    clipBottom = defaultHeight;
  }

  static void setDefaultSize(int width, int height)
  {
    defaultWidth = width;
    defaultHeight = height;
  }

  /**
   * Adjusts the position by anchor bits and stored offsets, drops the draw if it lies wholly
   * outside the clip, then draws from one of three sources: lazy decoding through the cache,
   * prebuilt Images, or eager pixels and their variants. Bit 0x40000000 skips stored offsets and
   * prebuilt Images, and 0x8000 skips the clip test.
   */
  final void drawFrame(Graphics graphics, int x, int y, int frame, int options)
  {
    if (frameWidth(frame) * frameHeight(frame) == 0)
    {
      return;
    }

    int[] data = null;

    Image image = null;
    int useImage = 0;

    int width = widthOf(frame);
    int height = heightOf(frame);
    // Bit 0x1000 means the frame is drawn rotated, so width and height swap for anchoring and
    // clipping.
    if ((options & 0x1000) != 0)
    {
      int swap = height;
      height = width;
      width = swap;
    }

    // 0x2B combines the anchor bits: 0x1 centres and 0x8 right-aligns horizontally, 0x2 centres
    // and 0x20 bottom-aligns vertically. A 40-wide frame anchored with 0x1 at x 100 is drawn from
    // x 80.
    if ((options & 0x2B) > 0) {
      if ((options & 0x1) > 0) {
        x -= (width >> 1);
      } else if ((options & 0x8) > 0) {
        x -= width;
      }
      if ((options & 0x2) > 0) {
        y -= (height >> 1);
      } else if ((options & 0x20) > 0) {
        y -= height;
      }
    }
    int offsetIndex = -1;
    if (this.flags[11]) {
      offsetIndex = 0;
    }
    if (this.flags[10]) {
      offsetIndex = frame;
    }
    if (((options & 0x40000000) == 0) && (offsetIndex >= 0)) {
      int offsetX;
      int offsetY;
      if (this.flags[6]) {
        int pos = offsetIndex * 3;
        short lowX = DataReader.toUnsigned(alphaData[this.frameIndex][(pos++)]);
        short lowY = DataReader.toUnsigned(alphaData[this.frameIndex][(pos++)]);
        short highBits = DataReader.toUnsigned(alphaData[this.frameIndex][pos]);

        offsetX = lowX + ((highBits & 0xF) << 8);
        offsetY = lowY + ((highBits & 0xF0) << 4);
        // Wide offsets are 12-bit two's complement, so 4095 becomes -1.
        if (offsetX > 2047) offsetX -= 4096;
        if (offsetY > 2047) offsetY -= 4096;
      }
      else {
        int pos = offsetIndex << 1;
        offsetX = alphaData[this.frameIndex][(pos++)];
        offsetY = alphaData[this.frameIndex][pos];
      }

      // Transforms from the draw options and the creation options toggle one another, and rotation
      // flips the vertical mirror once more. Mirrored offsets are measured inside the bounds box
      // when one exists, otherwise reflected about the origin: offset -5 on a 20-wide frame
      // becomes -15.
      int mirrorX = 0;
      int mirrorY = 0;
      int rotate = 0;
      if ((options & 0x1000) > 0) {
        rotate = 1;
      }
      if ((options & 0x200) > 0) {
        mirrorX = 1;
      }
      if ((options & 0x400) > 0) {
        mirrorY = 1;
      }
      if ((options & 0x800) > 0) {
        mirrorX = mirrorX == 0 ? 1 : 0;
        mirrorY = mirrorY == 0 ? 1 : 0;
      }
      short baseOptions = this.attributes[1];
      if ((baseOptions & 0x1000) > 0)
        rotate = rotate == 0 ? 1 : 0;
      if ((baseOptions & 0x200) > 0)
        mirrorX = mirrorX == 0 ? 1 : 0;
      if ((baseOptions & 0x400) > 0)
        mirrorY = mirrorY == 0 ? 1 : 0;
      if ((baseOptions & 0x800) > 0) {
        mirrorX = mirrorX == 0 ? 1 : 0;
        mirrorY = mirrorY == 0 ? 1 : 0;
      }
      if (rotate != 0)
        mirrorY = mirrorY == 0 ? 1 : 0;
      if (this.flags[12]) {
        if (mirrorX != 0)
          offsetX = width - frameWidth(frame) - offsetX;
        if (mirrorY != 0)
          offsetY = height - frameHeight(frame) - offsetY;
      }
      else {
        if (mirrorX != 0)
          offsetX = 0 - frameWidth(frame) - offsetX;
        if (mirrorY != 0)
          offsetY = 0 - frameHeight(frame) - offsetY;
      }
      if (rotate != 0) {
        int swap = offsetY;
        offsetY = offsetX;
        offsetX = swap;
      }
      x += offsetX;
      y += offsetY;
    }
    if ((options & 0x8000) == 0)
    {
      // Draws that lie wholly outside the clip rectangle return here; with clipRight 240, a sprite
      // at x 240 is skipped.
      if (x + width <= clipLeft) return;
      if (y + height <= clipTop) return;
      if (x >= clipRight) return;
      if (y >= clipBottom) return;
    }
    if (this.flags[2]) {
      int area = -1;
      int cacheOptions = options;

      // The Image cache leaves the transform bits out of the key and out of the pixel transform,
      // since drawRegion applies them through flipOrder instead.
      if (this.flags[1])
        cacheOptions &= ~0x1E00;
      int slot;
      // -1 comes back only when there is no cache; the frame is then decoded into the shared
      // scratch buffer on every draw.
      if ((slot = findCacheSlot(cacheOptions, frame)) == -1)
      {
        if (hasExtraDims())
          mirrorDimension(frame);
        needsRedraw = true;
        area = frameWidth(frame) * frameHeight(frame);
        data = getPixelBuffer(area);
      } else if (this.flags[1])
        useImage = 1;
      else {
        data = this.cacheSlots[slot];
      }

      if (needsRedraw) {
        if (hasExtraDims()) {
          mirrorDimension(frame);
        }
        if (useImage != 0) {
          // The Image cache decodes into the scratch buffer and keeps only the resulting Image in
          // images[slot].
          data = getPixelBuffer(frameWidth(frame) * frameHeight(frame));
        }

        int paletted = 0;
        if (this.flags[8]) {
          // Once the remap table has been released the frame can't be decoded, so nothing is
          // drawn.
          if (paletteData[this.frameIndex] == null) return;
          paletted = 1;
        }

        if (area == -1) area = frameWidth(frame) * frameHeight(frame);

        byte[] source;
        int start;
        // Uses the same source choice as decodeFrame: frameBytes when data was copied or repacked,
        // otherwise DataReader.data just past the entry header.
        if ((!DataReader.dataInMemory && !BoxALMidlet.bonusFive && !this.flags[13]) || this.flags[9])
        {
          if (frameBytes[this.frameIndex] == null) return;
          source = frameBytes[this.frameIndex];
          start = rowOffsets[this.frameIndex][frame];
        } else {
          source = DataReader.data;
          int entryStart = DataReader.entryOffsets[this.frameIndex];
          start = rowOffsets[this.frameIndex][frame] + dataLengths[this.frameIndex] + entryStart;
        }

        int maskPos = decompress(source, area, null, start, 0, data, paletted, this.attributes[2]);

        // Normal pixels use the tinted palette; masked pixels take the untinted colors of the same
        // palette, each lookup with its own slot hint.
        int[] palette = resolvePalette(true);
        if (lastCacheSlot >= 0)
          this.attributes[6] = ((short)lastCacheSlot);
        int[] maskPalette = null;
        if (this.flags[7]) {
          maskPalette = resolvePalette(false);
          if (lastCacheSlot >= 0)
            this.attributes[11] = ((short)lastCacheSlot);
        }
        int columns = frameWidth(frame);
        int rows = frameHeight(frame);

        int index = 0;
        int masked = 1;
        int run = 0;

        if (this.flags[8]) {
          for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
              int value = data[index];
              data[index] = DataReader.toUnsigned(paletteData[this.frameIndex][value]);
              index++;
            }
          }
        }

        int pixel = 0;
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < columns; col++) {
            int value = data[pixel];

            data[pixel] = palette[value];
            if ((this.flags[7]) && (run != 255))
            {
              do {
                if (run < 1) {
                  masked = masked == 0 ? 1 : 0;
                  run = DataReader.toUnsigned(source[maskPos]);
                  maskPos++;
                }
              }
              while (run < 1);
              run--;
              if (masked != 0)
              {
                data[pixel] = maskPalette[value];
              }
            }
            pixel++;
          }
        }
        // Queued effects are replayed in the order they were added; rotation and scaling return
        // new arrays, which replace data for the steps that follow.
        if (this.effects != null)
          for (int e = 0; e < this.effects.length; e++)
          {
            short[] effect;
            if ((effect = this.effects[e]) == null)
              continue;
            if (effect[0] == 1)
            {
              short target;
              if (((target = effect[1]) != 16384) && (target != frame)) continue;
              applyFlagsToFrame(effect[2], frame, data);
            }
            else if (effect[0] == 4)
            {
              short target;
              if (((target = effect[1]) != 16384) && (target != frame)) continue;
              short angle = effect[2];
              data = rotatePixels(angle << 4, effect[3], effect[4], frame, data);
            }
            else
            {
              short target;
              if ((effect[0] != 3) || (
                ((target = effect[1]) != 16384) && (target != frame))) continue;
              short scaleX = effect[2];
              short scaleY = effect[3];
              mirrorDimension(frame);
              data = scaleInto(-1, -1, scaleX, scaleY, frame, data);
            }
          }
        // The draw call's own transform runs last, after any queued effects.
        applyFlagsToFrame(cacheOptions, frame, data);

        if (useImage != 0)
          this.images[slot] = Image.createRGBImage(data, frameWidth(frame), frameHeight(frame), true);
      }
      if (useImage != 0)
        image = this.images[slot];
    }
    else if ((this.flags[4]) && ((options & 0x40000000) == 0)) {
      useImage = 1;
      image = this.images[frame];
    }
    else {
      int variant;
      // Eager sprites pick the variant block for the mirror bits, falling back to the plain frame
      // when that variant is null; with options 0x200, attributes[8] at 5 and frame 2, pixels[7]
      // is drawn. An index past the array leaves data null, and nothing is drawn.
      if ((variant = extraOffset(options) + frame) < this.pixels.length) {
        if (this.pixels[variant] != null)
          data = this.pixels[variant];
        else {
          data = this.pixels[frame];
        }
      }
    }

    if (useImage != 0) {
      if (image != null) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, because the position was already adjusted for
        // anchors and offsets.
        int transform = flipOrder[((options & 0x1E00) >> 9)];

        graphics.drawRegion(image, 0, 0, frameWidth(frame), frameHeight(frame), transform, x, y, 20);
        return;
      }
    }
    else if (data != null) {
      int columns = frameWidth(frame);
      graphics.drawRGB(data, 0, columns, x, y, columns, frameHeight(frame), true);
    }
  }

  /**
   * 0x200 selects attributes[8], 0x400 attributes[9] and both bits attributes[10].
   */
  private int extraOffset(int options)
  {
    short offset = 0;
    if ((options & 0x600) != 0)
      offset = this.attributes[(((options & 0x600) >> 9) + 7)];
    return offset;
  }

  /**
   * Least-recently-used lookup. The access counter in attributes[7] stamps each slot it returns,
   * and the key is copied in after the stamp. On a miss an empty slot is taken first, otherwise
   * the one with the greatest age; the counter wraps as a short, so a negative age gets 65536
   * added and all stamps are then scaled down.
   */
  private int findCacheSlot(int options, int frame)
  {
    int keyStart = 0;
    if (this.cacheSlots != null) {
      // Every slot has the same length, so the stamp and key positions are taken from slot 0.
      keyStart = this.cacheSlots[0].length - 1 - 10;
    }
    needsRedraw = true;
    int slot = -1;
    if (this.attributes[4] != 0) {
      short[] key = buildCacheKey(options, frame);
      int count;
      if ((count = this.attributes[4]) < 0) {
        count = 0 - count;
      }
      this.attributes[7]++;
      for (int i = 0; i < count && slot == -1; i++) {
        if (matchesCacheKey(key, this.cacheSlots[i], keyStart)) {
          slot = i;
        }
      }
      int wrapped = 0;
      if (slot > -1) {
        needsRedraw = false;
      }
      else
      {
        needsRedraw = true;
        int oldest = 0;
        int oldestAge = 0;
        for (int i = 0; i < count && slot == -1; i++) {
          if (slot < 0) {
            if (this.cacheSlots[i][(keyStart + 1)] == -1) slot = i;
            else
            {
              int age;
              if ((age = this.attributes[7] - (this.cacheSlots[i][keyStart] & 0x7FFF)) < 0) {
                wrapped = 1;
                age += 65536;
              }
              if (age > oldestAge) {
                oldestAge = age;
                oldest = i;
              }
            }
          }
        }

        if (slot < 0) slot = oldest;
      }
      // The key is copied because cacheKey is shared scratch that the next lookup overwrites.
      this.cacheSlots[slot][keyStart] = this.attributes[7];
      for (int i = 0; i < 10; i++) {
        this.cacheSlots[slot][(keyStart + 1 + i)] = key[i];
      }
      if (wrapped != 0)
        for (int i = 0; i < this.cacheSlots.length; i++)
        {
          this.cacheSlots[i][keyStart] = ((short)(this.cacheSlots[i][keyStart] >> 2 & 0x3FFF));
        }
    }
    return slot;
  }

  private static boolean matchesCacheKey(short[] key, int[] slot, int keyStart)
  {
    if ((key == null) || (slot == null))
    {
      return false;
    }
    for (int i = 0; i < 10; i++) {
      // Slots keep keys as ints, so each is narrowed back to a short before comparing.
      if ((short)slot[(keyStart + 1 + i)] != key[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The key holds the tint alpha over 4, the low 16 bits of the frame's data offset, the options,
   * attributes[5] and the tint colors. In matrix mode each color is stored as two halves;
   * otherwise colors are divided by 4, so tints of 256 and 257 share an entry.
   */
  private short[] buildCacheKey(int options, int frame)
  {
    int offset = rowOffsets[this.frameIndex][frame];
    cacheKey[0] = 0;
    cacheKey[1] = ((short)(offset & 0xFFFF));

    cacheKey[2] = ((short)options);
    cacheKey[3] = this.attributes[5];
    if (this.pendingRect != null) {
      cacheKey[0] = ((short)(this.pendingRect[3] >> 2 & 0x7FFF));
      if ((this.attributes[1] & 0x10) > 0) {
        cacheKey[4] = ((short)this.pendingRect[0]);
        cacheKey[5] = ((short)(this.pendingRect[0] >> 16));
        cacheKey[6] = ((short)this.pendingRect[1]);
        cacheKey[7] = ((short)(this.pendingRect[1] >> 16));
        cacheKey[8] = ((short)this.pendingRect[2]);
        cacheKey[9] = ((short)(this.pendingRect[2] >> 16));
      } else {
        cacheKey[4] = ((short)(this.pendingRect[0] >> 2));
        cacheKey[5] = ((short)(this.pendingRect[1] >> 2));
        cacheKey[6] = ((short)(this.pendingRect[2] >> 2));
      }
    }
    return cacheKey;
  }

  /**
   * Returns null when BoxALMidlet.bonusThird is set. Callers share one buffer, so a decoded frame
   * stays valid only until the next lazy draw.
   */
  private static int[] getPixelBuffer(int size)
  {
    if (!BoxALMidlet.bonusThird) {
      boolean grow = false;

      if (pixelBuffer == null)
        grow = true;
      else if (pixelBufferSize < size) {
        grow = true;
      }
      if (grow) {
        pixelBuffer = new int[size];
        pixelBufferSize = size;
      }
      return pixelBuffer;
    }

    return null;
  }

  final void clearOverrides() {
    this.effects = ((short[][])null);
  }

  /**
   * Grows the array by one slot per call, keeping earlier effects in order.
   */
  private void addEffect(short[] effect) {
    int i = 0;

    if (this.effects == null) {
      this.effects = new short[1][];
    }
    else {
      int length = this.effects.length;
      short[][] grown = new short[length + 1][];
      System.arraycopy(this.effects, 0, grown, 0, length);
      this.effects = grown;
      i = length;
    }

    this.effects[i] = effect;
  }

  /**
   * 256 in every channel means no tint in blendColor. The normal lookup uses the tint and the hint
   * in attributes[6]; the mask lookup uses attributes[11] and never tints.
   */
  private int[] resolvePalette(boolean primary)
  {
    lastCacheSlot = -1;
    int red = 256;
    int green = 256;
    int blue = 256;
    int alpha = 256;
    int slot = this.attributes[11];
    int mode = 0;

    if (primary) {
      slot = this.attributes[6];
      if (this.pendingRect != null) {
        red = this.pendingRect[0];
        green = this.pendingRect[1];
        blue = this.pendingRect[2];
        alpha = this.pendingRect[3];
        slot = this.attributes[6];

        mode = this.attributes[1] & 0x10;
      }
    }

    return findOrBuildPalette(DataReader.entryPalettes[this.frameIndex], red, green, blue, alpha, slot, mode);
  }

  /**
   * The hint slot is checked first without updating lastCacheSlot; a hit found by scanning records
   * its slot there. Either way the hit's stamp is refreshed.
   */
  private static int[] findCachedFrame(int slotHint, int palette, int red, int green, int blue, int alpha, int mode)
  {
    if ((slotHint >= 0) && (cacheMatches(slotHint, palette, red, green, blue, alpha, mode)))
    {
      cacheKeys[slotHint][0] = nextCacheStamp();
      return frameCache[slotHint];
    }
    for (int i = 0; i < 32; i++) {
      if (cacheMatches(i, palette, red, green, blue, alpha, mode))
      {
        lastCacheSlot = i;
        cacheKeys[i][0] = nextCacheStamp();
        return frameCache[i];
      }
    }

    return null;
  }

  /**
   * On a cache miss, builds the ARGB palette, with index 0 transparent, and stores it in an empty
   * slot or the one with the lowest stamp.
   */
  private static int[] findOrBuildPalette(int palette, int red, int green, int blue, int alpha, int slotHint, int mode)
  {
    int[] colors = findCachedFrame(slotHint, palette, red, green, blue, alpha, mode);
    if (colors != null) {
      return colors;
    }
    int pos = 0;
    byte[] source = null;

    if ((DataReader.dataInMemory) || (BoxALMidlet.bonusFive)) {
      pos = frameOffsets[palette];
      source = DataReader.data;
    }
    if ((source == null) && (!BoxALMidlet.bonusFive)) {
      source = readFrameBytes(palette);
      pos = 0;
    }

    int count = DataReader.toUnsigned(frameCodes[palette]) + 1;
    colors = new int[count];

    boolean tinted = false;
    if ((red != 256) || (green != 256) || (blue != 256) || (alpha != 256) || (mode > 0))
    {
      tinted = true;
    }

    colors[0] = 0;
    for (int i = 1; i < count; i++) {
      // 15-bit entries expanded to opaque 24-bit colors
      int low = DataReader.toUnsigned(source[(pos++)]);
      int packed = low + (DataReader.toUnsigned(source[(pos++)]) << 8);
      // Five bits become eight by shifting left 3 and adding 3, so 31 gives 251. The low five bits
      // give red, bits 5 to 9 green and bits 10 to 14 blue; subtracting 16777216 sets the alpha
      // byte to 0xFF.
      int high = ((packed & 0x1F) << 3) + 3;
      int bottom = ((packed >> 10 & 0x1F) << 3) + 3;
      int color = bottom + (((packed >> 5 & 0x1F) << 3) + 3 << 8) + (high << 16) - 16777216;

      if (tinted)
      {
        colors[i] = blendColor(color, mode, red, green, blue, alpha);
      }
      else
      {
        colors[i] = color;
      }
    }

    int victim = 0;
    int oldest = 2147483647;

    // An empty slot sets the bar below any stamp, so no filled slot can win after it; a later
    // empty slot still replaces the choice. Among filled slots the strict comparison keeps the
    // first of equal lowest stamps.
    for (int i = 0; i < 32; i++) {
      int take = 0;

      if (cacheKeys[i] == null) {
        take = 1;
        oldest = -2147483647;
      }
      else if (cacheKeys[i][0] < oldest) {
        take = 1;
        oldest = cacheKeys[i][0];
      }

      if (take != 0) {
        victim = i;
      }
    }
    if (cacheKeys[victim] == null)
    {
      cacheKeys[victim] = new int[6];
    }
    cacheKeys[victim][0] = nextCacheStamp();
    cacheKeys[victim][5] = DataReader.toByte(palette);
    cacheKeys[victim][1] = red;
    cacheKeys[victim][2] = green;
    cacheKeys[victim][3] = blue;
    int sign = 0;
    if ((mode & 0x10) != 0) {
      sign = -128;
    }
    // Alpha is kept as alpha >> 3 in 7 bits plus -128 for matrix mode, so alphas 256 and 263 both
    // pack to 32 and share an entry.
    cacheKeys[victim][4] = (byte)(sign + (alpha >> 3 & 0x7F));
    frameCache[victim] = colors;
    lastCacheSlot = victim;

    return colors;
  }

  private static byte[] readFrameBytes(int palette)
  {
    DataReader.seek(frameOffsets[palette]);
    byte[] bytes = new byte[(DataReader.toUnsigned(frameCodes[palette]) + 1) * 3];
    DataReader.readBytes(bytes);
    DataReader.close();
    return bytes;
  }

  private static boolean cacheMatches(int slot, int palette, int red, int green, int blue, int alpha, int mode)
  {
    if (frameCache == null)
      return false;
    if (frameCache.length <= slot)
      return false;
    int[] entry;
    if ((entry = cacheKeys[slot]) == null)
      return false;
    if (entry[5] != palette) return false;
    if (entry[1] != red) return false;
    if (entry[2] != green) return false;
    if (entry[3] != blue) return false;
    int sign = 0;
    if ((mode & 0x10) != 0) {
      sign = -128;
    }
    if (entry[4] != (byte)(sign + (alpha >> 3 & 0x7F)))
      return false;
    return true;
  }

  /**
   * When the clock reaches 127, every stamp is divided by 4 and the clock restarts at 32; old
   * stamps end at 31 or less, so entries refreshed afterwards still rank as newer.
   */
  private static byte nextCacheStamp()
  {
    if (cacheClock >= 127)
    {
      for (int j = 0; j < 32; j++) {
        if (cacheKeys[j] == null) continue;
        cacheKeys[j][0] >>= 2;
      }

      cacheClock = 32;
    } else {
      cacheClock = (byte)(cacheClock + 1);
    }
    return cacheClock;
  }

  final int getWidth()
  {
    return widthOf(0);
  }

  final int getHeight() {
    return heightOf(0);
  }

  /**
   * Returns the bounds width when a bounds pair is present, otherwise the frame's own width.
   */
  final int widthOf(int frame) {
    if (this.flags[12]) {
      return this.dimensions[(this.attributes[0] << 1)];
    }
    return frameWidth(frame);
  }

  final int heightOf(int frame) {
    if (this.flags[12]) {
      return this.dimensions[((this.attributes[0] << 1) + 1)];
    }
    return frameHeight(frame);
  }

  private int frameWidth(int frame)
  {
    if (this.flags[0]) {
      return this.dimensions[0];
    }
    return this.dimensions[(frame << 1)];
  }

  private int frameHeight(int frame)
  {
    if (this.flags[0]) {
      return this.dimensions[1];
    }
    return this.dimensions[((frame << 1) + 1)];
  }

  private void setFrameWidth(int frame, int width) {
    int i = 0;
    if (!this.flags[0])
      i = frame << 1;
    this.dimensions[i] = ((short)width);
  }

  private void setFrameHeight(int frame, int height) {
    int i = 1;
    if (!this.flags[0]) {
      i = 1 + (frame << 1);
    }
    this.dimensions[i] = ((short)height);
  }

  private int getFrameCount()
  {
    return this.attributes[0];
  }

  /**
   * An entry ends where the next one starts, and the last entry at the end of the data.
   */
  private int getDataEnd() {
    if (this.frameIndex >= DataReader.entryCount - 1) {
      return DataReader.dataLength;
    }
    return DataReader.entryOffsets[(this.frameIndex + 1)];
  }

  // run-length decoder: a count above the literal base starts a literal span,
  // any other count repeats the next value count + 2 times
  private static int decompress(byte[] source, int count, byte[] bytesOut, int start, int outStart, int[] pixelsOut, int format, int mode) {
    int run = 0;
    int out = outStart;
    int pos = start;
    int literalBase = 127;
    int nibbles;
    if ((nibbles = (format & 0x1) > 0 ? 1 : 0) != 0) {
      pos = 0;
      literalBase = 7;
    }

    int toBytes = bytesOut != null ? 1 : 0;

    if (mode == 1)
    {
      if (nibbles != 0) {
        if ((run = readNibble(source, start, pos++)) == 15) {
          mode = 0;
        }
      }
      else if ((run = DataReader.toUnsigned(source[(pos++)])) == 255)
      {
        mode = 0;
      }
    }

    if (mode == 0) {
      int remaining = count;

      if (toBytes == 0) {
        if (nibbles != 0) {
          // Raw nibbles are read low nibble first; an odd start nibble takes the high half of its
          // byte first.
          int index = start + (pos >> 1);
          if ((pos & 0x1) != 0 && remaining > 0) {
            pixelsOut[(out++)] = source[(index++)] >> 4 & 0xF;
            remaining--;
          }

          for (; remaining > 1; remaining -= 2) {
            int packed = source[(index++)] & 0xFF;
            pixelsOut[(out++)] = packed & 0xF;
            pixelsOut[(out++)] = packed >> 4;
          }

          if (remaining > 0) {
            pixelsOut[out] = source[(index++)] & 0xF;
          }

          return index;
        }
        int end = remaining + out;
        while (out < end)
        {
          pixelsOut[(out++)] = source[(pos++)] & 0xFF;
        }
      }
      else if (nibbles != 0) {
        int end = remaining + out;
        while (out < end)
        {
          bytesOut[(out++)] = readNibble(source, start, pos++);
        }
      } else {
        System.arraycopy(source, pos, bytesOut, outStart, count);
        pos += count;
      }

      if (nibbles != 0) {
        return start + (pos + 1 >> 1);
      }
      return pos;
    }

    decode:
    {
      if (toBytes == 0) {
        if (nibbles != 0) {
          while (true) {
            if (run > literalBase) {
              int index = start + (pos >> 1);
              int literals = run - literalBase;
              if ((pos & 0x1) != 0) {
                pixelsOut[(out++)] = source[(index++)] >> 4 & 0xF;
                literals--;
                pos++;
              }
              pos += literals;

              for (; literals > 1; literals -= 2) {
                int packed = source[(index++)] & 0xFF;
                pixelsOut[(out++)] = packed & 0xF;
                pixelsOut[(out++)] = packed >> 4;
              }

              if (literals > 0) {
                pixelsOut[(out++)] = source[index] & 0xF;
              }
            }
            else {
              byte value = readNibble(source, start, pos++);
              pixelsOut[(out++)] = value;
              pixelsOut[(out++)] = value;

              if ((run & 0x1) > 0) {
                pixelsOut[(out++)] = value;
                run--;
              }

              for (; run > 0; run -= 2) {
                pixelsOut[(out++)] = value;
                pixelsOut[(out++)] = value;
              }
            }
            // The loop ends only when the output count reaches exactly count.
            if (out == count) {
              break decode;
            }
            run = readNibble(source, start, pos++);
          }
        }
        while (true) {
          if (run > literalBase) {
            int literals = run - literalBase;
            do pixelsOut[(out++)] = source[(pos++)] & 0xFF;
            while (--literals > 0);
          }
          else {
            int value = source[(pos++)] & 0xFF;
            pixelsOut[(out++)] = value;
            pixelsOut[(out++)] = value;
            for (; run > 0; run--) {
              pixelsOut[(out++)] = value;
            }
          }
          if (out == count) {
            break;
          }
          run = source[(pos++)] & 0xFF;
        }
      }
      else {
        while (true) {
          if (run > literalBase) {
            int literals = run - literalBase;
            if (nibbles != 0) {
              do bytesOut[(out++)] = readNibble(source, start, pos++);
              while (--literals > 0);
            }
            else {
              System.arraycopy(source, pos, bytesOut, out, literals);
              pos += literals;
              out += literals;
            }
          }
          else {
            // The byte output path adds the 2 up front, matching the two copies written before the
            // loop in the pixel paths.
            run += 2;
            byte value;
            if (nibbles != 0) value = readNibble(source, start, pos++); else
              value = source[(pos++)];
            do bytesOut[(out++)] = value;
            while (--run > 0);
          }
          if (out == count) {
            break;
          }
          if (nibbles != 0) {
            run = readNibble(source, start, pos++);
            continue;
          }
          run = source[(pos++)] & 0xFF;
        }
      }
    }

    if (nibbles != 0) {
      return start + (pos + 1 >> 1);
    }
    return pos;
  }

  /**
   * Encodes values into the format decompress reads: literal spans with header literalBase plus
   * length, and runs written as length minus 2 followed by the value. It returns the end position,
   * which callers use as the length because they pass outStart 0.
   */
  private static int compress(byte[] source, byte[] target, int start, int outStart, int count, int format)
  {
    if (count == 0) {
      return 0;
    }
    int literalBase = 127;
    if ((format & 0x1) > 0) {
      literalBase = 7;
    }
    // Runs stop at literalBase + 2 so a run header never exceeds literalBase; a run of 129 bytes
    // gets header 127.
    int maxRun = literalBase + 2;
    int limit = literalBase + 1;
    int maxLiterals = limit - 1;
    int pos = start;
    int out = outStart;
    int lastRun = 0;
    int end = count + start;
    do
    {
      // Fewer than three values left are always written as one literal span: two values give
      // header 129.
      if (end - pos < 3)
      {
        target[(out++)] = DataReader.toByte(literalBase + end - pos);
        do
          target[(out++)] = source[(pos++)];
        while (pos < end);
        break;
      }

      if (source[pos] != source[(pos + 1)])
      {
        int header;
        int literals;
        if (lastRun == 2) {
          // a preceding two-byte run is merged into this literal span
          header = out - 2;
          target[out] = target[(out - 1)];
          literals = 2;
        }
        else {
          header = out;
          literals = 0;
        }
        lastRun = 0;
        out++;
        // A span continues while the next two values differ, or the pair after them differs, so
        // one repeated pair inside mixed data doesn't split the span.
        do target[(out++)] = source[(pos++)];
        while ((++literals < maxLiterals) && (pos < end) && (source[pos] != source[(pos + 1)]) || ((literals + 1 < maxLiterals) && (pos + 1 < end) && (source[(pos + 1)] != source[(pos + 2)])));

        target[header] = DataReader.toByte(literalBase + literals);
        // The first span is capped one shorter, so a leading header is at most 254 (14 for
        // nibbles) and never matches the raw marker that decompress checks in mode 1.
        maxLiterals = literalBase + 1;
      }
      else {
        int length = 1;
        while ((++length < maxRun) && (pos + length < end) && (source[pos] == source[(pos + length)])) {
        }
        pos += length;
        lastRun = length;

        target[(out++)] = DataReader.toByte(length - 2);
        target[(out++)] = source[(pos - 1)];
      }
    }
    while (pos < end);

    // Until now each nibble took a byte; pairs are packed low nibble first, and the zero written
    // at out pads an odd count, so 3 nibbles become 2 bytes.
    if ((format & 0x1) > 0) {
      // pack pairs of nibbles into bytes
      target[out] = 0;
      int read = outStart;
      int pairs = out - read + 1 >> 1;
      out = read;
      for (int i = 0; i < pairs; i++) {
        target[(out++)] = ((byte)(target[(read + 1)] << 4 | target[read] & 0xF));
        read += 2;
      }
    }

    return out;
  }

  private static void appendData(int index, byte[] bytes, int length)
  {
    appendBytes(index, bytes, 0, length);
  }

  private static void appendBytes(int index, byte[] bytes, int offset, int length)
  {
    int size;

    if (frameBytes[index] != null) {
      size = frameBytes[index].length;
      byte[] grown = new byte[length + size];
      System.arraycopy(frameBytes[index], 0, grown, 0, size);
      frameBytes[index] = grown;
    }
    else {
      size = 0;
      frameBytes[index] = new byte[length];
    }
    for (int j = 0; j < length; j++)
      frameBytes[index][(size++)] = bytes[(j + offset)];
  }

  /**
   * An even index gives the low nibble and an odd one the high nibble. Adding 256 makes a negative
   * byte non-negative before the shift, so 0xF0 gives 15.
   */
  private static byte readNibble(byte[] bytes, int start, int nibble)
  {
    if ((nibble & 0x1) == 0)
      return (byte)(bytes[(start + (nibble >> 1))] & 0xF);
    return (byte)(256 + bytes[(start + (nibble >> 1))] >> 4 & 0xF);
  }

  // polynomial arctangent of a 10-bit fixed point ratio; 92160 is a right angle
  private static int angleFromScale(int ratio)
  {
    // Ratios above 1024, meaning angles past half a right angle, are inverted through 1048576 /
    // ratio and the result is taken from 92160: a ratio of 2048 is evaluated as 512.
    int value = ratio;
    int inverted = 0;
    if (value > 1024) {
      value = 1048576 / value;
      inverted = 1;
    }

    int scaled = value * 100;
    int result = (-3155899 + 6344 * scaled - ((17 * scaled) >> 10) * scaled >> 10) / 10;

    int quarter = 92160;
    if (inverted != 0) {
      result = quarter - result;
    }
    return result;
  }

  /**
   * One Newton step for the square root: the average of the estimate and (value << 10) / estimate.
   * The long keeps the shifted value from overflowing.
   */
  private static int divideFixed(int estimate, long value)
  {
    long shifted = value << 10;

    int quotient = (int)(shifted / estimate);

    return (quotient + estimate) >> 1;
  }

  /**
   * Returns the square root times 1024, starting from a power of two near the root and iterating
   * until a step changes the estimate by at most 1/128 of the start, and never by less than 10.
   * For value 4 the start is 2048, which is already stable.
   */
  private static int sqrtFixed(int value)
  {
    int bits = -1;
    do {
      bits++;
    } while (1 << bits < value);
    int guess = 1 << (bits >> 1);
    int scaled = value << 10;

    int estimate = guess << 10;
    int tolerance = estimate >> 7;
    if (tolerance < 10) tolerance = 10;

    int delta;
    do
    {
      int next = divideFixed(estimate, (long)scaled);

      delta = next - estimate;
      if (delta < 0) delta = 0 - delta;

      estimate = next;
    }
    while (delta > tolerance);

    return estimate;
  }

  /**
   * CORDIC rotation: each of 12 steps turns the vector by atanTable[i] toward the target, which is
   * shifted left 3 to match the table's units, and the result is shifted back by 3.
   */
  private static int cordicSine(int angle)
  {
    int x = 4975;
    int y = 0;

    int target = angle << 3;
    int current = 0;

    for (int i = 0; i < 12; i++) {
      if (target > current) {
        int nextX = x - (y >> i);
        y = (x >> i) + y;
        x = nextX;
        current += atanTable[i];
      } else {
        int nextX = x + (y >> i);
        y = -(x >> i) + y;
        x = nextX;
        current -= atanTable[i];
      }
    }
    return y >> 3;
  }

  /**
   * Cosine is the sine one right angle (92160) further on.
   */
  private static int cosine(int angle)
  {
    return sine(92160 + angle);
  }

  private static void buildSineTable()
  {
    sineTable = new int[721];
    for (int i = 0; i < sineTable.length; i++)
      sineTable[i] = cordicSine(i << 7);
  }

  private static void buildSqrtTable()
  {
    sqrtTable = new int[1024];
    for (int i = 0; i < sqrtTable.length; i++)
      sqrtTable[i] = sqrtFixed(i);
  }

  /**
   * Inputs of 1024 or more are divided by 4 until they fit the table, doubling the result once per
   * division: 4096 becomes 256 after two steps, and the table value 16384 doubled twice gives
   * 65536, which is 64 times 1024.
   */
  private static int fastSqrt(int value)
  {
    if (sqrtTable == null) {
      buildSqrtTable();
    }
    int shift = 0;
    do {
      if (value >= 1024) {
        value >>= 2;
        shift++;
      }
    }
    while (value >= 1024);
    return sqrtTable[value] << shift;
  }

  /**
   * Angles must be non-negative. A full turn is 368640, and values past half a turn or past a
   * right angle fold back by symmetry into the first quadrant: 200000 becomes minus sine(15680),
   * table entry 122.
   */
  private static int sine(int angle)
  {
    if (sineTable == null) {
      buildSineTable();
    }
    if (angle >= 368640) {
      angle %= 368640;
    }
    if (angle >= 184320) {
      return 0 - sine(angle - 184320);
    }
    if (angle > 92160) {
      return sine(184320 - angle);
    }
    return sineTable[(angle >> 7)];
  }

  /**
   * Same as getWidth, which uses frame 0 and the bounds width when there is one.
   */
  final int getFrameWidth()
  {
    return getWidth();
  }

  final int getFrameHeight()
  {
    return getHeight();
  }
}
