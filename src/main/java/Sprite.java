/*
 * Parses a binary sprite description from a byte array and draws it with MIDP Graphics. The data
 * holds modules (image pieces or coloured shapes), frames built from positioned module entries,
 * and animations built from positioned frame entries; it can also hold palettes with run-length
 * pixel data, or one embedded image with palette blocks. Drawing goes animation entry, then frame,
 * then each module entry, XOR-ing flip and rotate bits at every level. Module pixels are decoded
 * into a shared static buffer and may be cached per palette as Images or int arrays, with an
 * optional static ring pool that evicts older images. Bounds are measured by running the same draw
 * path with a null Graphics and measureMode 1, which only widens static min and max fields. The
 * same data also serves as a bitmap font through setIndexMap and renderString. loadFromBytes must
 * run before any other call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance arrays hold one parsed sprite, while the bound fields, scratch pixel buffers, text
 * metrics results and cache pools are static and shared by every instance.
 */
public final class Sprite
{

/**
 * Drops the references held by this sprite so the arrays can be collected, and takes this sprite's
 * entries out of its cache pool list. Only the cache matching the current flags bit 1 has its rows
 * cleared.
 */
final void release()
{
    moduleOffsetShortY = null;
    moduleOffsetShortX = null;
    moduleWidths = null;
    moduleHeights = null;
    frameModuleCounts = null;
    frameModuleStart = null;
    frameData = null;
    frameIndexTable = null;
    frameOriginXs = null;
    transformTable = null;
    transformXs = null;
    transformOffsets = null;
    frameModuleTypes = null;
    moduleFrames = null;
    moduleOffsets = null;
    frameReserved = null;
    if(frameMappings != null)
    {
        for(int i = 0; i < frameMappings.length; i++)
            frameMappings[i] = null;

    }
    if(palettes != null)
    {
        for(int j = 0; j < palettes.length; j++)
            palettes[j] = null;

    }
    paletteData = null;
    pixelData = null;
    pixelOffsets = null;
    // Bit 1 of flags selects int-array caching, so only that cache is walked here; the other one
    // stays as it is.
    if((flags & 1) != 0)
    {
        if(cachedRgb != null)
        {
            for(int k = 0; k < cachedRgb.length; k++)
                cachedRgb[k] = null;

        }
    } else
    if(cachedImages != null)
    {
        for(int l = 0; l < cachedImages.length; l++)
            cachedImages[l] = null;

    }
    // The pool walk uses images, so it must run before images is set to null further down.
    if(poolId != -1 && cacheLists != null && cacheLists[poolId] != null && images != null)
    {
        // cacheLists entries are stored as triples (sprite, row, column), so the walk starts at
        // the last triple and steps back by 3; walking backwards keeps indexes of unvisited
        // triples unchanged when a triple is removed.
        for(int entry = cacheLists[poolId].size() - 3; entry >= 0; entry -= 3)
        {
            Sprite sprite = (Sprite)cacheLists[poolId].elementAt(entry);
            int row = ((Integer)cacheLists[poolId].elementAt(entry + 1)).intValue();
            int column = ((Integer)cacheLists[poolId].elementAt(entry + 2)).intValue();
            if(sprite == this)
            {
                // Removing at the same index three times takes out the whole triple, because each
                // removal shifts the later elements down by one.
                cacheLists[poolId].removeElementAt(entry);
                cacheLists[poolId].removeElementAt(entry);
                cacheLists[poolId].removeElementAt(entry);
                // The pool's usage is kept as width times height times 2; a 10x8 image gives back
                // 160.
                if(images[row][column] != null)
                    cacheUsed[poolId] -= images[row][column].getWidth() * images[row][column].getHeight() << 1;
            }
        }

    }
    rawFrames = null;
    name = null;
    images = null;
    scratchA = null;
    scratchB = null;
    scratchC = null;
    scratchD = null;
    scratchE = null;
}

/**
 * Reads the sections in a fixed order, where each reader takes the current position and returns
 * the position after its section. All numbers are little-endian. A version or flag mismatch is
 * only logged and reading goes on. Any exception, such as reading past the end of truncated data,
 * is caught and logged, which leaves the sprite partly filled.
 */
final void loadFromBytes(byte data[], int unusedOffset)
{
    int checkValue = 0xffffff;
    int pos = 0;
    try
    {
        if(data == null)
        {
            Display2.logError("Cant load sprite, file[] is null");
            return;
        }
        if(profilingEnabled)
            Display2.checkpoint();
        // Two bytes make one little-endian 16-bit value; bytes 0xDF,0x05 give 0x05DF.
        short fileVersion = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if(fileVersion != 1503)
            Display2.logError((new StringBuffer()).append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(fileVersion)).append(")").toString());
        flagBits = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
        if((flagBits & 0x10) != 0)
            Display2.logError("Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleXYShort is FALSE!");
        if((flagBits & 0x2000) != 0)
            Display2.logError("Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
        if((flagBits & 0x4000) != 0)
            Display2.logError("Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
        if((flagBits & 8) != 0)
            Display2.logError("Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
        pos = readModuleTypes(pos, data);
        pos = readModuleLayout(pos, data);
        pos = readFrameModules(pos, data);
        pos = readPoints(pos, data);
        pos = readModuleOffsets(pos, data);
        // A sprite without modules stops here, so no palettes, pixel data or frame mappings are
        // read for it.
        if(moduleCount <= 0)
        {
            if(profilingEnabled)
                Display2.checkpoint();
            return;
        }
        // Palette and pixel sections are read only when bit 0x1000000 of the file flags is set;
        // the embedded-image section needs bit 0x20000000.
        if((flagBits & 0x1000000) != 0)
            pos = readFrameExtras(pos, data, checkValue, 1);
        if((flagBits & 0x20000000) != 0)
            pos = loadRawAnimation(data, checkValue, pos, this);
        // The trailing mapping table is optional and is read only when at least two bytes remain.
        if(pos + 1 < data.length)
        {
            // The mapping count is one signed byte, so it is at most 127.
            frameCount = data[pos++];
            // Every mapping row first maps each module to itself, and the file then lists only the
            // modules that differ.
            frameMappings = new short[frameCount][moduleCount];
            int i;
            for(i = 0; i < frameMappings[0].length; i++)
                frameMappings[0][i] = (short)i;

            for(i = 1; i < frameMappings.length; i++)
                System.arraycopy(frameMappings[0], 0, frameMappings[i], 0, frameMappings[0].length);

            short follow[] = new short[frameCount];
            for(i = 0; i < frameMappings.length; i++)
                follow[i] = (short)((short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) / 4);

            for(i = 0; i < frameMappings.length; i++)
            {
                for(int j = 0; j < follow[i]; j++)
                {
                    short index = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    short module = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    frameMappings[i][index] = module;
                }

            }

        }
        // -1 switches mapping off, so drawing uses module ids unchanged until setFrame picks a
        // row.
        currentFrame = -1;
        if(profilingEnabled)
            Display2.checkpoint();
    }
    catch(Exception exception)
    {
        Display2.logError((new StringBuffer()).append("Asprite.Load. error while loading sprite : ").append(exception).toString());
        exception.printStackTrace();
    }
    return;
}

/**
 * Reads the module count and then one record per module, whose leading type byte decides which
 * fields follow. Type byte 0 becomes type 0 (image; offset if a flag allows, then size), 255 and
 * 254 become 1 and 2 (colour and size), 253 becomes 5 (size only), 252 and 251 become 3 and 4
 * (colour, size and two params), and 250 and 249 become 6 and 7 (colour and four params).
 */
private int readModuleTypes(int pos, byte data[])
{
    moduleCount = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
    if(moduleCount > 0)
    {
        // Bit 0x20 selects 16-bit module offsets and bit 2 selects 8-bit ones, with 0x20 checked
        // first; with neither bit set no offset arrays are made and no offset bytes are read.
        if((flagBits & 0x20) != 0)
        {
            moduleOffsetShortX = new short[moduleCount];
            moduleOffsetShortY = new short[moduleCount];
        } else
        if((flagBits & 2) != 0)
        {
            moduleOffsetByteX = new byte[moduleCount];
            moduleOffsetByteY = new byte[moduleCount];
        }
        // Width and height are one byte each and are read back unsigned, so sizes run from 0 to
        // 255.
        moduleWidths = new byte[moduleCount];
        moduleHeights = new byte[moduleCount];
        int moduleParamCount = 0;
        int moduleParamTotal = 0;
        // Holds each module's params until all modules are read, so that they can be packed into
        // one flat array afterwards.
        short moduleParamSource[][] = (short[][])null;
        moduleTypes = new byte[moduleCount];
        moduleColors = new int[moduleCount];
        boolean isColorModule = false;
        boolean isPositionModule = false;
        boolean isSizeModule = false;
        for(int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++)
        {
            boolean hasParams = false;
            boolean hasFourParams = false;
            if((data[pos] & 0xff) == 0)
            {
                pos++;
                moduleTypes[moduleIndex] = 0;
                isColorModule = false;
                isPositionModule = true;
                isSizeModule = true;
            } else
            if((data[pos] & 0xff) == 255)
            {
                pos++;
                moduleTypes[moduleIndex] = 1;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = true;
            } else
            if((data[pos] & 0xff) == 254)
            {
                pos++;
                moduleTypes[moduleIndex] = 2;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = true;
            } else
            if((data[pos] & 0xff) == 253)
            {
                pos++;
                moduleTypes[moduleIndex] = 5;
                isColorModule = false;
                isPositionModule = false;
                isSizeModule = true;
            } else
            if((data[pos] & 0xff) == 252)
            {
                pos++;
                moduleTypes[moduleIndex] = 3;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = true;
                hasParams = true;
            } else
            if((data[pos] & 0xff) == 251)
            {
                pos++;
                moduleTypes[moduleIndex] = 4;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = true;
                hasParams = true;
            } else
            if((data[pos] & 0xff) == 250)
            {
                pos++;
                moduleTypes[moduleIndex] = 6;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = false;
                hasFourParams = true;
            } else
            if((data[pos] & 0xff) == 249)
            {
                pos++;
                moduleTypes[moduleIndex] = 7;
                isColorModule = true;
                isPositionModule = false;
                isSizeModule = false;
                hasFourParams = true;
            } else
            {
                Display2.logError((new StringBuffer()).append("Invalid module type : ").append(data[pos] & 0xff).append("   module #").append(moduleIndex).toString());
            }
            if(isColorModule)
                moduleColors[moduleIndex] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            if(isPositionModule)
                if((flagBits & 0x20) != 0)
                {
                    moduleOffsetShortX[moduleIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    moduleOffsetShortY[moduleIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else
                if((flagBits & 2) != 0)
                {
                    moduleOffsetByteX[moduleIndex] = data[pos++];
                    moduleOffsetByteY[moduleIndex] = data[pos++];
                }
            if(isSizeModule)
            {
                moduleWidths[moduleIndex] = data[pos++];
                moduleHeights[moduleIndex] = data[pos++];
            }
            if(hasParams)
            {
                if(moduleParamSource == null)
                    moduleParamSource = new short[moduleCount][];
                short params[] = new short[2];
                params[0] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                params[1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                moduleParamSource[moduleIndex] = params;
                moduleParamCount++;
                moduleParamTotal += 2;
            }
            if(hasFourParams)
            {
                if(moduleParamSource == null)
                    moduleParamSource = new short[moduleCount][];
                short params[] = new short[4];
                params[0] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                params[1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                params[2] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                params[3] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                moduleParamSource[moduleIndex] = params;
                moduleParamCount++;
                moduleParamTotal += 4;
            }
        }

        // Packs the params into moduleParams and writes (module, offset) pairs into
        // moduleParamIndex. With an arc at module 2 and a triangle at module 5 the index becomes
        // [2,0,5,2] and moduleParams holds 6 values.
        if(moduleParamCount > 0)
        {
            moduleParams = new short[moduleParamTotal];
            moduleParamIndex = new short[moduleParamCount << 1];
            int colorModuleIndex = 0;
            short paramOffset = 0;
            for(int m = 0; m < moduleCount; m++)
            {
                int paramCount = -1;
                if(moduleTypes[m] == 3 || moduleTypes[m] == 4)
                    paramCount = 2;
                else
                if(moduleTypes[m] == 6 || moduleTypes[m] == 7)
                    paramCount = 4;
                if(paramCount > 0)
                {
                    moduleParamIndex[colorModuleIndex << 1] = (short)m;
                    moduleParamIndex[(colorModuleIndex << 1) + 1] = paramOffset;
                    for(int count = 0; count < paramCount; count++)
                        moduleParams[paramOffset++] = moduleParamSource[m][count];

                    // Each temporary row is dropped once copied, so only the packed form stays.
                    moduleParamSource[m] = null;
                    colorModuleIndex++;
                }
            }

        }
    }
    return pos;
}

/**
 * Reads the frame module entries, which are shared by all frames: for each one the module id byte,
 * x and y, and a flags byte. Bit 0x400 selects 16-bit coordinates, and without it coordinates are
 * signed bytes from -128 to 127.
 */
private int readModuleLayout(int pos, byte data[])
{
    short frameCount = 0;
    frameCount = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
    if(frameCount > 0)
    {
        frameModuleIds = new byte[frameCount];
        frameModuleXs = new short[frameCount];
        frameModuleYs = new short[frameCount];
        frameModuleFlags = new byte[frameCount];
        for(int frameIndex = 0; frameIndex < frameCount; frameIndex++)
        {
            // Only the low 8 bits of the module id are stored here; flag bits 0xC0 shifted left by
            // 2 add the high bits when drawing, so id byte 5 with flags 0x40 gives module 261.
            frameModuleIds[frameIndex] = data[pos++];
            if((flagBits & 0x400) == 0)
            {
                frameModuleXs[frameIndex] = data[pos++];
                frameModuleYs[frameIndex] = data[pos++];
            } else
            {
                frameModuleXs[frameIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                frameModuleYs[frameIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            frameModuleFlags[frameIndex] = data[pos++];
        }

    }
    return pos;
}

/**
 * Reads the frames: for each one a module count byte and the index of its first entry in the frame
 * module arrays. With bit 0x8000 set, a transform table of 4 bytes per block comes first and each
 * frame carries one extra byte.
 */
private int readFrameModules(int pos, byte data[])
{
    if((flagBits & 0x8000) != 0)
    {
        short transformBlocks = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        transformTable = new byte[transformBlocks << 2];
        System.arraycopy(data, pos, transformTable, 0, transformBlocks << 2);
        pos += transformBlocks << 2;
    }
    short frameCount = 0;
    frameCount = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
    if(frameCount > 0)
    {
        frameModuleCounts = new byte[frameCount];
        frameModuleStart = new short[frameCount];
        if((flagBits & 0x8000) != 0)
            transformOffsets = new short[frameCount + 1];
        short transformOffset = 0;
        for(int frameIndex = 0; frameIndex < frameCount; frameIndex++)
        {
            frameModuleCounts[frameIndex] = data[pos++];
            frameModuleStart[frameIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if((flagBits & 0x8000) != 0 && (flagBits & 0x8000) != 0)
            {
                transformOffsets[frameIndex] = transformOffset;
                // Offsets are kept as a running sum, so frame f covers transformOffsets[f] up to
                // transformOffsets[f+1].
                transformOffset = (short)(transformOffset + data[pos++]);
            }
        }

        // The closing sum in the last slot gives the last frame an end bound too.
        if((flagBits & 0x8000) != 0)
            transformOffsets[transformOffsets.length - 1] = transformOffset;
        // Frame bounding rectangles are present but not kept
        if((flagBits & 0x1000) == 0)
            pos += frameCount << 2;
    }
    return pos;
}

/**
 * Reads animation entries: for each one a frame id, a value byte, an x and y offset (signed bytes,
 * or 16-bit with bit 0x40000) and an attribute byte. Its low 4 bits are flip bits and its bits
 * 0xC0 extend the frame id.
 */
private int readPoints(int pos, byte data[])
{
    short pointCount = 0;
    pointCount = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
    if(pointCount > 0)
    {
        pointIndices = new byte[pointCount];
        pointValues = new byte[pointCount];
        pointXs = new short[pointCount];
        pointYs = new short[pointCount];
        pointAttrs = new byte[pointCount];
        for(int pointIndex = 0; pointIndex < pointCount; pointIndex++)
        {
            pointIndices[pointIndex] = data[pos++];
            pointValues[pointIndex] = data[pos++];
            if((flagBits & 0x40000) == 0)
            {
                pointXs[pointIndex] = data[pos++];
                pointYs[pointIndex] = data[pos++];
            } else
            {
                pointXs[pointIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                pointYs[pointIndex] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            pointAttrs[pointIndex] = data[pos++];
        }

    }
    return pos;
}

/**
 * Reads one (entry count, first entry index) pair per animation into moduleFrames and
 * moduleOffsets; these index into the animation entry arrays read by readPoints.
 */
private int readModuleOffsets(int pos, byte data[])
{
    short pointCount = 0;
    pointCount = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
    if(pointCount > 0)
    {
        moduleFrames = new byte[pointCount];
        moduleOffsets = new short[pointCount];
        // The local count hides the field of the same name, so the field has to be written through
        // this.
        this.pointCount = pointCount;
        for(int i = 0; i < pointCount; i++)
        {
            moduleFrames[i] = data[pos++];
            moduleOffsets[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        }

    }
    return pos;
}

/**
 * Frees the decoded source data once caches are built. After this, decodeModulePixels returns
 * null, so modules not already cached can no longer be decoded; cacheFrameImages has to run first.
 */
final void releaseDecodeData()
{
    if(isRawPaletteFormat())
        paletteData = null;
    pixelData = null;
    spareTable = null;
    palettes = null;
    pixelOffsets = null;
    if(profilingEnabled)
        Display2.checkpoint();
}

/**
 * -1 turns mapping off. Indexes outside -1 to length-1 are ignored, and nothing changes when the
 * file had no mapping table.
 */
final void setFrame(int frameIndex)
{
    if(frameMappings != null && -1 <= frameIndex && frameIndex < frameMappings.length)
        currentFrame = frameIndex;
}

/**
 * side picks an animation and index an entry in it; the entry is moduleOffsets[side] + index in
 * the entry arrays, and the value byte is returned unsigned.
 */
final int getPixelValue(int side, int index)
{
    return pointValues[moduleOffsets[side] + index] & 0xff;
}

/**
 * Returns the low 4 bits of the entry's attribute byte, which drawFrameWithOffset XORs into the
 * flip.
 */
final int getPixelAttr(int side, int index)
{
    return pointAttrs[moduleOffsets[side] + index] & 0xf;
}

/**
 * Returns the entry count of the animation, read unsigned.
 */
final int getModuleFrame(int module)
{
    return moduleFrames[module] & 0xff;
}

final int getModuleWidth(int module)
{
    return moduleWidths[module] & 0xff;
}

private int getModuleHeight(int module)
{
    return moduleHeights[module] & 0xff;
}

final int getPointX(int side, int index)
{
    return pointXs[moduleOffsets[side] + index];
}

final int getPointY(int side, int index)
{
    return pointYs[moduleOffsets[side] + index];
}

/**
 * Each of these frame getters runs a full measure pass at the origin with no flip, and the result
 * sits in the shared static boundsBuffer; a frame with no module entries gives extreme values.
 */
final int getFrameWidth(int frame)
{
    measureBounds(boundsBuffer, frame, 0, 0, 0);
    return boundsBuffer[2] - boundsBuffer[0];
}

final int getFrameHeight(int frame)
{
    measureBounds(boundsBuffer, frame, 0, 0, 0);
    return boundsBuffer[3] - boundsBuffer[1];
}

final int getFrameMinX(int frame)
{
    measureBounds(boundsBuffer, frame, 0, 0, 0);
    return boundsBuffer[0];
}

final int getFrameMinY(int frame)
{
    measureBounds(boundsBuffer, frame, 0, 0, 0);
    return boundsBuffer[1];
}

private int getModuleX(int frame, int moduleIndex)
{
    return frameModuleXs[frameModuleStart[frame] + moduleIndex];
}

private int getModuleY(int frame, int moduleIndex)
{
    return frameModuleYs[frameModuleStart[frame] + moduleIndex];
}

/**
 * Only the low byte of the entry's module id is used, so the 0xC0 extension bits are ignored here.
 */
private int getFirstModuleWidth(int frame, int moduleIndex)
{
    return getModuleWidth(frameModuleIds[frameModuleStart[frame] + moduleIndex] & 0xff);
}

/**
 * Rebuilds the 10-bit frame id of an entry: id 3 with attribute 0x80 gives 3 | 0x200 = 515.
 */
final int getPointFlags(int side, int index)
{
    return (pointIndices[moduleOffsets[side] + index] & 0xff) | (pointAttrs[moduleOffsets[side] + index] & 0xc0) << 2;
}

/**
 * Measures an animation entry by running drawFrame with a null Graphics in measure mode and
 * copying the widened bounds into bounds as minX, minY, maxX, maxY.
 */
final void getFrameBounds(int bounds[], int anim, int frame, int unused1, int unused2, int flip)
{
    // The bounds start at the int extremes so that the first module replaces them; with no modules
    // drawn they stay there.
    boundMinX = 0x7fffffff;
    boundMinY = 0x7fffffff;
    boundMaxX = 0x80000000;
    boundMaxY = 0x80000000;
    measureMode = 1;
    drawFrame(null, anim, frame, 0, 0, flip);
    // measureMode is reset right after, so that later real draws are not taken for measuring.
    measureMode = 0;
    bounds[0] = boundMinX;
    bounds[1] = boundMinY;
    bounds[2] = boundMaxX;
    bounds[3] = boundMaxY;
}

final void getFrameBoundsAt(int bounds[], int frame, int unused1, int unused2, int flip)
{
    measureBounds(bounds, frame, 0, 0, flip);
}

private void measureBounds(int bounds[], int frame, int x, int y, int flip)
{
    boundMinX = 0x7fffffff;
    boundMinY = 0x7fffffff;
    boundMaxX = 0x80000000;
    boundMaxY = 0x80000000;
    measureMode = 1;
    drawFrameAt(null, frame, x, y, flip);
    measureMode = 0;
    bounds[0] = boundMinX;
    bounds[1] = boundMinY;
    bounds[2] = boundMaxX;
    bounds[3] = boundMaxY;
}

/**
 * Measures one module at the origin. In measure mode drawModuleShape uses the module's stored
 * width and height, so the size is not swapped for the rotation bit.
 */
final void measureRotatedBounds(int bounds[], int module, int unused1, int unused2, int flip)
{
    boundMinX = 0x7fffffff;
    boundMinY = 0x7fffffff;
    boundMaxX = 0x80000000;
    boundMaxY = 0x80000000;
    measureMode = 1;
    drawModuleShape(null, module, 0, 0, flip);
    measureMode = 0;
    bounds[0] = boundMinX;
    bounds[1] = boundMinY;
    bounds[2] = boundMaxX;
    bounds[3] = boundMaxY;
}

final int getModuleCount()
{
    return moduleCount;
}

/**
 * Returns the number of animations, or 0 before any have been read.
 */
final int getModuleEntryCount()
{
    return moduleFrames != null ? moduleFrames.length : 0;
}

final int getFrameCount()
{
    return frameModuleCounts != null ? frameModuleCounts.length : 0;
}

/**
 * Returns x,y pairs for the frame's size-only (type 5) module entries, skipping entries whose
 * flags have bit 0x10 set. A first pass counts them so the array can be made at its exact size;
 * with none found the result is null. Two such entries at (4,6) and (9,1) give [4,6,9,1].
 */
final int[] getRectModulePositions(int frame)
{
    int frameModuleCount = frameModuleCounts[frame] & 0xff;
    int rectCount = 0;
    for(int m = 0; m < frameModuleCount; m++)
    {
        int moduleIndex = frameModuleStart[frame] + m;
        int moduleFlags = frameModuleFlags[moduleIndex] & 0xff;
        int moduleId = frameModuleIds[moduleIndex] & 0xff;
        if((moduleFlags & 0x10) == 0 && moduleTypes[moduleId] == 5)
            rectCount++;
    }

    if(rectCount > 0)
    {
        int positions[] = new int[rectCount << 1];
        int index = 0;
        for(int m = 0; m < frameModuleCount; m++)
        {
            int moduleIndex = frameModuleStart[frame] + m;
            int moduleFlags = frameModuleFlags[moduleIndex] & 0xff;
            int moduleId = frameModuleIds[moduleIndex] & 0xff;
            if((moduleFlags & 0x10) == 0 && moduleTypes[moduleId] == 5)
            {
                positions[index] = getModuleX(frame, m);
                positions[index + 1] = getModuleY(frame, m);
                index += 2;
            }
        }

        return positions;
    } else
    {
        return null;
    }
}

/**
 * Returns minX, minY, width, height; each getter runs its own measure pass, so one call measures
 * the frame four times.
 */
final int[] getFrameRect(int frame)
{
    int rect[] = new int[4];
    rect[0] = getFrameMinX(frame);
    rect[1] = getFrameMinY(frame);
    rect[2] = getFrameWidth(frame);
    rect[3] = getFrameHeight(frame);
    return rect;
}

/**
 * Gives out tempBuffer unless the caller passes tempBuffer itself, in which case transformBuffer
 * is returned instead, so that transformPixels never writes over its own source. Both hold 65025
 * ints, which is 255 x 255, the largest module since widths and heights are unsigned bytes.
 */
public static int[] getPixelBuffer(int excludeBuffer[])
{
    if(excludeBuffer == null || excludeBuffer != tempBuffer)
    {
        if(tempBuffer == null)
            tempBuffer = new int[65025];
        synchronized(tempBuffer)
        {
            return tempBuffer;
        }
    }
    if(excludeBuffer != null && excludeBuffer == transformBuffer)
    {
        Display2.logWarning("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
        return null;
    }
    if(transformBuffer == null)
        transformBuffer = new int[65025];
    return transformBuffer;
}

/**
 * Bit 1 of flags switches caching from Images to int arrays. It has to be chosen before caches are
 * built, because cacheFrameImages and release only deal with the cache that matches the bit.
 */
final void enableRgbCache(boolean enabled)
{
    if(enabled)
        flags |= 1;
    else
        flags &= ~1;
}

final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flip)
{
    drawFrameWithOffset(g, anim, frame, x, y, flip, 0, 0);
}

/**
 * Looks up entry frame of animation anim, rebuilds its 10-bit frame id and places the frame at the
 * entry's offset. Without flip, relX is the negated offset, so x - relX places the frame at x +
 * offset; with bit 1 set, offset 5 puts it at x - 5 to mirror it.
 */
final void drawFrameWithOffset(Graphics g, int anim, int frame, int x, int y, int flip, int offsetX, int offsetY)
{
    int moduleEntry = moduleOffsets[anim] + frame;
    int moduleId = pointIndices[moduleEntry] & 0xff;
    int moduleWithFlip = moduleId | (pointAttrs[moduleEntry] & 0xc0) << 2;
    int relX = (flip & 1) != 0 ? (0 + pointXs[moduleEntry]) : (0 - pointXs[moduleEntry]);
    int relY = (flip & 2) != 0 ? (0 + pointYs[moduleEntry]) : (0 - pointYs[moduleEntry]);
    // Because & binds tighter than ^, only the entry's low 4 attribute bits are XORed into the
    // caller's flip.
    drawFrameModules(g, moduleWithFlip, x - relX, y - relY, flip ^ pointAttrs[moduleEntry] & 0xf, relX, relY);
}

final void drawFrameAt(Graphics g, int frame, int x, int y, int flip)
{
    drawFrameModules(g, frame, x, y, flip, 0, 0);
}

/**
 * Draws the frame's module entries in stored order, so later entries are painted over earlier
 * ones.
 */
final void drawFrameModules(Graphics g, int frame, int x, int y, int flip, int offsetX, int offsetY)
{
    int moduleCount = frameModuleCounts[frame] & 0xff;
    for(int f = 0; f < moduleCount; f++)
        drawModuleAt(g, frame, f, x, y, flip, offsetX, offsetY);

}

/**
 * Draws one module entry of a frame with no flip or rotation.
 */
final void drawModuleFlipped(Graphics g, int frame, int moduleIndex, int x, int y, int unused)
{
    drawModuleAt(g, frame, moduleIndex, x, y, 0, 0, 0);
}

/**
 * Places one frame module entry relative to (x, y) and hands it to drawModuleShape.
 */
private void drawModuleAt(Graphics g, int frame, int moduleIndex, int x, int y, int flip, int unused1, int unused2)
{
    int moduleEntry = frameModuleStart[frame] + moduleIndex;
    int flags = frameModuleFlags[moduleEntry] & 0xff;
    // Flag bits 0xC0 moved up by 2 become bits 0x100 and 0x200 of the module id, so ids reach
    // 1023.
    int rawModule = (frameModuleIds[moduleEntry] & 0xff) | (flags & 0xc0) << 2;
    int module = rawModule;
    if(currentFrame >= 0)
        module = frameMappings[currentFrame][module];
    int relX = 0;
    int relY = 0;
    int moduleWidth = getModuleWidth(module);
    int moduleHeight = getModuleHeight(module);
    if((flags & 4) != 0 && (flip & 3) != 0)
        Display2.logWarning("Warning: Applying FLIP to frame that contains a ROTATED module! This will not work correctly, please enable sprite_useTransMappings to have this work properly!");
    int transform;
    // Rotation bit 4 in the combined transform swaps width and height, so that the flip below
    // mirrors about the rotated extent.
    if(((transform = flip ^ flags) & 4) != 0)
    {
        int tmp = moduleWidth;
        moduleWidth = moduleHeight;
        moduleHeight = tmp;
    }
    // A horizontal flip mirrors the entry around the frame origin: offset 3 with width 10 gives
    // relX -13, so it spans -13 to -3 in place of 3 to 13.
    if((flip & 1) != 0)
        relX = -(relX + frameModuleXs[moduleEntry] + moduleWidth);
    else
        relX += frameModuleXs[moduleEntry];
    if((flip & 2) != 0)
        relY = -(relY + frameModuleYs[moduleEntry] + moduleHeight);
    else
        relY += frameModuleYs[moduleEntry];
    // While operation 11 is active, the entry offsets are scaled by its parameter as a percentage;
    // 50 turns an offset of 20 into 10.
    if(Display2.isOperationActive(11))
    {
        int alpha = Display2.getOperationParam(11, 1);
        relX = alpha * relX / 100;
        relY = alpha * relY / 100;
    }
    drawModuleShape(g, rawModule, x + relX, y + relY, transform & 0xf);
}

/**
 * Wraps one frame draw in operation 11 with percent as its parameter, ending the operation
 * afterwards so later draws are not scaled.
 */
final void drawFrameAlpha(Graphics g, int frame, int x, int y, int unused, int percent)
{
    Display2.beginOperation(11);
    Display2.setOperationParam(11, 1, percent);
    drawFrameModules(g, frame, x, y, 0, 0, 0);
    Display2.endOperation(11);
}

/**
 * Reads the palettes and then the per-module pixel data. Each palette starts with a pixel format,
 * a palette count and a colour count, where 0 means 256. Only one of the listed formats is turned
 * into colours; the others are logged and leave their palettes zero-filled.
 */
private int readFrameExtras(int pos, byte data[], int unusedColor, int unusedMode)
{
    if((flagBits & 0x1000000) != 0)
    {
        if(pos >= data.length)
            return pos;
        short pixelFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        paletteCount = data[pos++] & 0xff;
        if(paletteCount > 16)
            Display2.logError("Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
        paletteColors = data[pos++] & 0xff;
        if(paletteColors == 0)
            paletteColors = 256;
        // The palette table always has 16 slots, whatever count the file gives.
        if(palettes == null)
            palettes = new int[16][];
        for(int p = 0; p < paletteCount; p++)
        {
            palettes[p] = new int[paletteColors];
            if(pixelFormat == 21781)
            {
                // 1555 colors: top bit opaque, 5 bits per channel
                for(int c = 0; c < paletteColors; c++)
                {
                    short color16 = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    int alphaBits = 0xff000000;
                    // A clear top bit marks a transparent colour: its alpha stays 0 and hasAlpha
                    // is set for the whole sprite.
                    if((color16 & 0x8000) != 0x8000)
                    {
                        alphaBits = 0;
                        hasAlpha = true;
                    }
                    int color;
                    // Each 5-bit channel goes to the top of its 8-bit channel, so 0xFC00 becomes
                    // 0xFFF80000. A transparent full magenta comes out as 0x00F800F8 and is
                    // changed to 0x00FF00FF, which the 0xff00ff checks in the alpha-editing
                    // methods look for.
                    if((color = alphaBits | (color16 & 0x7c00) << 9 | (color16 & 0x3e0) << 6 | (color16 & 0x1f) << 3) == 0xf800f8)
                        color = 0xff00ff;
                    palettes[p][c] = color;
                }

            }
            if(pixelFormat == -30584)
                Display2.logError("Sprite Pixel Format Error: Using 8888 but it is not enabled! Set sprite_usePixelFormat8888 to TRUE!");
            else
            if(pixelFormat == 17476)
                Display2.logError("Sprite Pixel Format Error: Using 4444 but it is not enabled! Set sprite_usePixelFormat4444 to TRUE!");
            else
            if(pixelFormat != 21781)
                if(pixelFormat == 25861)
                    Display2.logError("Sprite Pixel Format Error: Using 0565 but it is not enabled! Set sprite_usePixelFormat0565 to TRUE!");
                else
                if(pixelFormat == 12803)
                    Display2.logError("Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
        }

        // The encoding chosen here tells decodePixelData how to read each module's bytes.
        encodingFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if(encodingFormat == 25840 || encodingFormat == -22976)
        {
            // Mask and shift that split a byte into palette index and run length
            int bits = paletteColors - 1;
            // Counts the bits needed for a palette index: with 64 colours, bits starts at 63 and
            // the loop runs six times, giving pixelShift 6 and, after the decrement, pixelMask 63.
            pixelMask = 1;
            pixelShift = 0;
            while(bits != 0)
            {
                bits >>= 1;
                pixelMask <<= 1;
                pixelShift++;
            }
            pixelMask--;
        }
        // Two passes over the size-prefixed module blocks: the first sums the sizes to learn each
        // module's offset and the total, and the second rewinds and copies everything into one
        // array. Sizes 10 and 20 give offsets 0 and 10 and a total of 30.
        if(moduleCount > 0)
        {
            pixelOffsets = new int[moduleCount];
            int totalSize = 0;
            int start = pos;
            for(int m = 0; m < moduleCount; m++)
            {
                int size;
                // Bit 0x80 selects 32-bit size prefixes, otherwise they are 16-bit.
                if((flagBits & 0x80) != 0)
                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                else
                if((size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) & 0xffff) < 0)
                    Display2.logError((new StringBuffer()).append("LoadingModules: module ").append(m).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags").toString());
                pixelOffsets[m] = totalSize;
                totalSize += size;
                pos += size;
            }

            // Rewinds to the first size prefix so the copy pass reads the same blocks again.
            pos = start;
            pixelData = new byte[totalSize];
            for(int m = 0; m < moduleCount; m++)
            {
                int size;
                if((flagBits & 0x80) != 0)
                    size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                else
                if((size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) & 0xffff) < 0)
                    Display2.logError((new StringBuffer()).append("LoadingModules: module ").append(m).append(" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags").toString());
                System.arraycopy(data, pos, pixelData, pixelOffsets[m], size);
                pos += size;
            }

        }
    }
    return pos;
}

/**
 * Reads the embedded-image section into the given sprite: a size, the image bytes into pixelData,
 * then a palette count and colour count, then one block per palette into paletteData.
 */
private int loadRawAnimation(byte data[], int unusedValue, int pos, Sprite sprite)
{
    if((sprite.flagBits & 0x20000000) != 0)
    {
        // The 16-bit size may have wrapped; add 64K steps while the byte after the image is not a plausible palette count
        int filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) & 0xfffffff;
        int raw = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 65536 & 0xfffffff;
        int jpg = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x20000 & 0xfffffff;
        if(pos + 2 + raw < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
        {
            filesize = raw;
            if(pos + 2 + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x20000 & 0xfffffff) < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
            {
                filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x20000 & 0xfffffff;
                if(pos + 2 + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x30000 & 0xfffffff) < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
                {
                    filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x30000 & 0xfffffff;
                    if(pos + 2 + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x40000 & 0xfffffff) < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
                    {
                        filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x40000 & 0xfffffff;
                        if(pos + 2 + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x50000 & 0xfffffff) < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
                        {
                            filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x50000 & 0xfffffff;
                            if(pos + 2 + ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x60000 & 0xfffffff) < data.length && ((data[pos + 2 + filesize] & 0xff) >= 5 || (data[pos + 2 + filesize] & 0xff) < 1))
                                filesize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + 0x60000 & 0xfffffff;
                        }
                    }
                }
            }
        }
        pos += 2;
        if(filesize < 0)
            Display2.logError("LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
        sprite.pixelData = new byte[filesize];
        System.arraycopy(data, pos, sprite.pixelData, 0, filesize);
        pos += filesize;
        sprite.paletteCount = data[pos++] & 0xff;
        if(sprite.paletteCount > 16)
            Display2.logError("Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
        sprite.paletteColors = data[pos++] & 0xff;
        if(sprite.paletteColors == 0)
            sprite.paletteColors = 256;
        // Each palette block is colours*3+4 bytes followed by colours+4 bytes; with 16 colours
        // that is 52 + 20 = 72 bytes.
        int size = sprite.paletteColors * 3 + 4 + (sprite.paletteColors + 4);
        sprite.paletteData = new byte[sprite.paletteCount * size];
        System.arraycopy(data, pos, sprite.paletteData, 0, sprite.paletteCount * size);
        pos += sprite.paletteCount * size;
    }
    return pos;
}

/**
 * Fills the cache for palette over modules start to end, where end -1 means the last module. When
 * sourcePalette is 0 or more, the cached objects of that palette are shared by reference and
 * nothing is decoded. Otherwise each image module is decoded with the target palette.
 */
final void cacheFrameImages(int palette, int start, int end, int sourcePalette)
{
    if(tempBuffer == null)
        tempBuffer = new int[65025];
    // Decoding writes into tempBuffer, so the work holds its lock.
    synchronized(tempBuffer)
    {
        // The outer cache gets one row per palette; which array is made depends on flags bit 1.
        if((flags & 1) != 0)
        {
            if(cachedRgb == null)
                cachedRgb = new int[paletteCount][][];
        } else
        if(cachedImages == null)
            cachedImages = new Image[paletteCount][];
        if(moduleCount == 0)
            return;
        if(end == -1)
            end = moduleCount - 1;
        // Either bit 0x1000000 or bit 8 allows per-module decoding.
        if((flagBits & 0x1000008) != 0)
        {
            if((flags & 1) != 0)
            {
                if(cachedRgb[palette] == null)
                    cachedRgb[palette] = new int[moduleCount][];
            } else
            if(cachedImages[palette] == null)
                cachedImages[palette] = new Image[moduleCount];
            if(sourcePalette >= 0)
            {
                for(int i = start; i <= end; i++)
                    if((flags & 1) != 0)
                        cachedRgb[palette][i] = cachedRgb[sourcePalette][i];
                    else
                        cachedImages[palette][i] = cachedImages[sourcePalette][i];

            } else
            {
                // activePalette is switched for the decode and restored afterwards, because
                // decodePixelData reads colours from it.
                int savedPaletteIndex = activePalette;
                activePalette = palette;
                if(profilingEnabled)
                    Display2.checkpoint();
                for(int m = start; m <= end; m++)
                    if(moduleTypes[m] == 0)
                    {
                        int moduleW = getModuleWidth(m);
                        int moduleH = getModuleHeight(m);
                        int size = moduleW * moduleH;
                        int pixels[];
                        if(moduleW > 0 && moduleH > 0 && (pixels = decodeModulePixels(m)) != null)
                        {
                            if((flags & 1) == 0)
                            {
                                // The pixels are scanned for any alpha other than 0xFF, and the
                                // image is made with alpha only when one is found.
                                boolean hasAlpha = false;
                                for(int j = 0; j < size; j++)
                                    if((pixels[j] & 0xff000000) != 0xff000000)
                                    {
                                        hasAlpha = true;
                                        break;
                                    }

                                cachedImages[palette][m] = Display2.createRgbImage(pixels, moduleW, moduleH, hasAlpha);
                            } else
                            {
                                // decodeModulePixels returns the shared tempBuffer, which the next
                                // decode overwrites, so the pixels are copied into an array of
                                // their own; an existing one of the same length is reused.
                                if(cachedRgb[palette][m] == null || cachedRgb[palette][m].length != size)
                                    cachedRgb[palette][m] = new int[size];
                                System.arraycopy(pixels, 0, cachedRgb[palette][m], 0, size);
                            }
                        }
                    }

                if(profilingEnabled)
                    Display2.checkpoint();
                activePalette = savedPaletteIndex;
            }
        }
        // In the embedded-image format, slot 0 of each palette row holds the whole image, and
        // modules are regions of it.
        if((flagBits & 0x20000000) != 0)
            try
            {
                if((flags & 1) != 0)
                {
                    if(cachedRgb[palette] == null)
                        cachedRgb[palette] = new int[1][];
                } else
                if(cachedImages[palette] == null)
                    cachedImages[palette] = new Image[1];
                // Patch the selected palette into the PNG's PLTE and tRNS chunks
                int size = paletteColors * 3 + 4;
                // The two parts of each palette block are size and len bytes long; for palette 2
                // with 16 colours the block starts at 2 * (52 + 20) = 144.
                int len = paletteColors + 4;
                System.arraycopy(paletteData, palette * (size + len), pixelData, 41, size);
                System.arraycopy(paletteData, palette * (size + len) + size, pixelData, size + 41 + 8, len);
                if((flags & 1) != 0)
                {
                    // In int-array mode the decoded image is read back into an array the size of
                    // the whole image.
                    Image rawImage = Display2.createImageFromBytes(pixelData, 0, pixelData.length);
                    int imgW = rawImage.getWidth();
                    int imgH = rawImage.getHeight();
                    cachedRgb[palette][0] = new int[imgW * imgH];
                    rawImage.getRGB(cachedRgb[palette][0], 0, imgW, 0, 0, imgW, imgH);
                } else
                {
                    cachedImages[palette][0] = Display2.createImageFromBytes(pixelData, 0, pixelData.length);
                }
            }
            catch(Exception e)
            {
                // A failed decode is only logged, and the cache slot stays null.
                Display2.logWarning((new StringBuffer()).append("exception ").append(e).toString());
            }
        if(profilingEnabled)
            Display2.checkpoint();
    }
}

/**
 * Clears the cache row of one palette, that is all of its modules; an index at or past the row
 * count is ignored.
 */
final void clearCachedFrame(int index, int unused)
{
    if((flags & 1) != 0)
    {
        if(cachedRgb != null && index < cachedRgb.length)
            cachedRgb[index] = null;
    } else
    if(cachedImages != null && index < cachedImages.length)
        cachedImages[index] = null;
}

/**
 * Searches the (module, offset) pairs one by one and returns the offset into moduleParams, or -1
 * when the module has no params.
 */
private int getModuleParamIndex(int module)
{
    if(moduleParamIndex != null)
    {
        for(int i = 0; i < moduleParamIndex.length; i += 2)
        {
            if(moduleParamIndex[i] != module)
                continue;
            return moduleParamIndex[i + 1];
        }

    }
    return -1;
}

/**
 * Draws one module at (x, y) with transform bits 0 to 15, or widens the static bounds when
 * measuring. Image modules, and every module when g is null, take the first branch; shape modules
 * are drawn with Graphics primitives in the module's colour.
 */
final void drawModuleShape(Graphics g, int module, int x, int y, int transform)
{
    // The current frame mapping swaps the module for another one before anything else is read.
    if(currentFrame >= 0)
        module = frameMappings[currentFrame][module];
    int rotW;
    int rotH;
    int w = rotW = getModuleWidth(module);
    int h = rotH = getModuleHeight(module);
    if(moduleTypes[module] == 0 || g == null)
    {
        // Measuring uses the unrotated size and then returns without drawing.
        if(measureMode == 1)
        {
            if(x < boundMinX)
                boundMinX = x;
            if(y < boundMinY)
                boundMinY = y;
            if(x + rotW > boundMaxX)
                boundMaxX = x + rotW;
            if(y + rotH > boundMaxY)
                boundMaxY = y + rotH;
            return;
        }
        if(rotW > 0 && rotH > 0)
        {
            if(g != null)
            {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                // A module lying wholly outside the clip is skipped; under operation 11 its size
                // is first scaled by the percentage.
                if(Display2.isOperationActive(11))
                {
                    int alpha = Display2.getOperationParam(11, 1);
                    int rot_w = rotW * alpha / 100;
                    int rot_h = rotH * alpha / 100;
                    if(x + rot_w < clipX || y + rot_h < clipY || x >= clipX + clipW || y >= clipY + clipH)
                        return;
                } else
                if(x + rotW < clipX || y + rotH < clipY || x >= clipX + clipW || y >= clipY + clipH)
                    return;
            }
            int argb[] = (int[])null;
            Image img = (Image)(Object)null;
            // In the embedded-image format every module is a region of the one cached image, built
            // on first use.
            if(isRawPaletteFormat())
            {
                if((transform & 4) != 0)
                {
                    w = rotH;
                    h = rotW;
                }
                if(isRawPaletteFormat())
                {
                    if((flags & 1) != 0)
                    {
                        if(cachedRgb == null || cachedRgb[activePalette] == null)
                            cacheFrameImages(activePalette, 0, 0, 0);
                        if(checkOperation(cachedRgb[activePalette][0], x, y, w, h, 0, 0, 0))
                            Display2.drawRgb(g, cachedRgb[activePalette][0], 0, w, x, y, w, h, hasAlpha);
                    } else
                    {
                        if(cachedImages == null || cachedImages[activePalette] == null)
                            cacheFrameImages(activePalette, 0, 0, 0);
                        int dx = 0;
                        int dy = 0;
                        if((flagBits & 0x20) != 0)
                        {
                            // The module offset gives the region's corner in the image; the 8-bit
                            // form is read unsigned, so byte -1 becomes 255.
                            dx = moduleOffsetShortX[module];
                            dy = moduleOffsetShortY[module];
                        } else
                        if((flagBits & 2) != 0)
                        {
                            dx = moduleOffsetByteX[module] & 0xff;
                            dy = moduleOffsetByteY[module] & 0xff;
                        }
                        img = cachedImages[activePalette][0];
                        // transFormMapA turns the transform bits into the Sprite transform codes
                        // that drawRegion takes, for example horizontal flip 1 into mirror code 2.
                        if(checkOperation(img, x, y, w, h, transFormMapA[transform & 7], dx, dy))
                            g.drawRegion(img, dx, dy, w, h, transFormMapA[transform & 7], x, y, 0);
                    }
                }
            }
            if((flagBits & 0x1000008) != 0)
            {
                if((flagBits & 0x1000008) != 0)
                {
                    // Cached objects are looked up by palette and module; either one can be null.
                    if(cachedImages != null && cachedImages[activePalette] != null)
                        img = cachedImages[activePalette][module];
                    if(cachedRgb != null && cachedRgb[activePalette] != null)
                        argb = cachedRgb[activePalette][module];
                    boolean hasAlpha = this.hasAlpha;
                    if((flags & 1) != 0)
                    {
                        // A cache miss decodes into the shared tempBuffer; transformPixels then
                        // writes into the other shared buffer.
                        if(argb == null)
                            argb = decodeModulePixels(module);
                        if(RenderConfig.effectsEnabled && Display2.getEffectMode() != 0)
                        {
                            if((argb = Display2.applyEffect(g, argb, x, y, rotW, rotH, transform, hasAlpha, premultiplied)) == null)
                                return;
                            hasAlpha = Display2.effectHasAlpha;
                            w = Display2.effectWidth;
                            h = Display2.effectHeight;
                        } else
                        if(transform != 0)
                            argb = transformPixels(argb, w, h, transform);
                        if(checkOperation(argb, x, y, w, h, 0, 0, 0))
                        {
                            Display2.drawRgb(g, argb, 0, w, x, y, w, h, hasAlpha);
                            return;
                        }
                    } else
                    {
                        // When no cached image exists, the module is decoded and turned into a new
                        // Image. Without a pool, cachePock does not keep it, so the decode and
                        // image creation happen again on every draw.
                        if(img == null)
                        {
                            if(argb == null)
                                argb = decodeModulePixels(module);
                            if(argb == null)
                                return;
                            if(RenderConfig.effectsEnabled && Display2.getEffectMode() != 0)
                            {
                                if(RenderConfig.effectsEnabled && Display2.getEffectMode() != 0)
                                {
                                    if((argb = Display2.applyEffect(g, argb, x, y, rotW, rotH, transform, hasAlpha, premultiplied)) == null)
                                        return;
                                    hasAlpha = Display2.effectHasAlpha;
                                    w = Display2.effectWidth;
                                    h = Display2.effectHeight;
                                } else
                                if(transform != 0)
                                    argb = transformPixels(argb, w, h, transform);
                                Display2.drawRgb(g, argb, 0, w, x, y, w, h, hasAlpha);
                                return;
                            }
                            if((transform & 4) != 0)
                            {
                                img = Display2.createRgbImage(argb, h, w, this.hasAlpha);
                            } else
                            {
                                if(poolSlot == -1)
                                    Display2.logWarning("Warning:sprite hasn't build and hasn't use pool");
                                img = Display2.createRgbImage(argb, w, h, this.hasAlpha);
                            }
                        }
                        if(RenderConfig.effectsEnabled && Display2.getEffectMode() != 0)
                        {
                            int effectPixels[];
                            if((effectPixels = Display2.applyImageEffect(g, img, x, y, rotW, rotH, transform, hasAlpha, premultiplied)) == null)
                                return;
                            boolean effectAlpha = Display2.effectHasAlpha;
                            int effectW = Display2.effectWidth;
                            Display2.drawRgb(g, effectPixels, 0, effectW, x, y, effectW, Display2.effectHeight, effectAlpha);
                            return;
                        }
                        // Width and height come from the image itself, so an image built with
                        // swapped sizes is drawn at its real extent.
                        w = img.getWidth();
                        h = img.getHeight();
                        // Stores the image in the pool slot, when a pool is set and the cache
                        // entry is empty.
                        cachePock(img, module, activePalette);
                        if(checkOperation(img, x, y, w, h, transFormMapA[transform & 7], 0, 0))
                            if(transFormMapA[transform & 7] == 0)
                                g.drawImage(img, x, y, 0);
                            else
                                g.drawRegion(img, 0, 0, w, h, transFormMapA[transform & 7], x, y, 0);
                    }
                }
            }
            return;
        }
        return;
    }
    // The current colour is saved and put back at the end, so a shape's colour does not leak into
    // later drawing.
    Display2.savedColor = Display2.getColor();
    g.setColor(moduleColors[module]);
    switch(moduleTypes[module])
    {
    case 0:
    default:
        break;

    case 1:
        g.drawRect(x, y, rotW, rotH);
        break;

    case 2:
        // A colour whose alpha is neither 0 nor 0xFF, such as 0x80FF0000, is filled through the
        // alpha fill; all others use a plain fillRect.
        if((moduleColors[module] & 0xff000000) != 0xff000000 && (moduleColors[module] & 0xff000000) != 0)
        {
            Display2.setAlphaColor(moduleColors[module]);
            Display2.fillAlphaRect(g, x, y, rotW, rotH);
        } else
        {
            g.fillRect(x, y, rotW, rotH);
        }
        break;

    case 3:
    case 4:
        int index;
        if((index = getModuleParamIndex(module)) != -1)
        {
            // The two params are passed as drawArc's start angle and arc angle, in degrees.
            short angleStart = moduleParams[index];
            short angleEnd = moduleParams[index + 1];
            if(moduleTypes[module] == 3)
                g.drawArc(x, y, getModuleWidth(module), getModuleHeight(module), angleStart, angleEnd);
            else
                g.fillArc(x, y, getModuleWidth(module), getModuleHeight(module), angleStart, angleEnd);
        }
        break;

    case 6:
    case 7:
        if((index = getModuleParamIndex(module)) != -1)
        {
            // The params are the second and third vertices as offsets from (x, y); type 6 draws
            // the three edges and type 7 fills the triangle.
            short x2 = moduleParams[index];
            short y2 = moduleParams[index + 1];
            short x3 = moduleParams[index + 2];
            short y3 = moduleParams[index + 3];
            if(moduleTypes[module] == 6)
            {
                g.drawLine(x, y, x + x2, y + y2);
                g.drawLine(x + x2, y + y2, x + x3, y + y3);
                g.drawLine(x, y, x + x3, y + y3);
            } else
            {
                g.fillTriangle(x, y, x + x2, y + y2, x + x3, y + y3);
            }
        }
        break;
    }
    g.setColor(Display2.savedColor);
}

/**
 * Sets up tables for pool ids 0 to 3. This must run before initCachePool, setCachePool and
 * resetCachePool, which index these tables.
 */
public static void initCachePools(int count)
{
    poolKeys = new short[4][];
    poolOwners = new Sprite[4][];
    poolCursors = new int[4];
    poolSizes = new int[4];
    cacheLists = new TypedValueList[4];
    cacheUsed = new int[4];
    cacheCapacity = new int[4];
}

/**
 * Empties a pool: every image it holds is dropped from its sprite's cache, and the ring starts
 * over. A pool not set up yet is left alone.
 */
public static void resetCachePool(int poolId)
{
    if(poolKeys == null || poolKeys[poolId] == null)
        return;
    for(int i = 0; i < poolKeys[poolId].length; i++)
    {
        short key = poolKeys[poolId][i];
        Sprite old = poolOwners[poolId][i];
        // A key packs the palette above bit 10 and the module in the low 10 bits: 2053 means
        // palette 2, module 5.
        if(key >= 0 && old != null && old.cachedImages != null && old.cachedImages[key >> 10] != null)
            old.cachedImages[key >> 10][key & 0x3ff] = null;
        poolKeys[poolId][i] = -1;
        poolOwners[poolId][i] = null;
    }
    poolCursors[poolId] = 0;
}

/**
 * Makes a ring of size slots for one pool, all marked empty with -1, and resets the byte
 * accounting that release updates.
 */
public static void initCachePool(int poolId, int size)
{
    poolSizes[poolId] = size;
    poolKeys[poolId] = new short[size];
    poolOwners[poolId] = new Sprite[size];
    for(int i = 0; i < poolKeys[poolId].length; i++)
        poolKeys[poolId][i] = -1;

    cacheLists[poolId] = new TypedValueList();
    cacheUsed[poolId] = 0;
    cacheCapacity[poolId] = size;
}

/**
 * Binds this sprite to a pool. poolSlot is what cachePock uses and poolId is what release uses.
 * Pooling works only with Image caching; in int-array mode a warning is logged but poolSlot is
 * still set.
 */
public final void setCachePool(int poolId)
{
    poolSlot = poolId;
    if((flags & 1) != 0)
    {
        Display2.logWarning("WARNING_SetPool : The cache pool is nonsupport with GLLibConfig.sprite_useCacheRGBArrays src\\ASprite\\ASprite_CachePool.jpp   100");
    } else
    {
        // Every palette row is made ahead of time, so cachePock can index any palette and module
        // without a null check.
        if(cachedImages == null)
            cachedImages = new Image[paletteCount][];
        for(int i = 0; i < paletteCount; i++)
            if(cachedImages[i] == null)
                cachedImages[i] = new Image[moduleCount];

    }
    this.poolId = poolId;
}

/**
 * Returns the shared tempBuffer filled with the module's pixels row by row, so the caller must use
 * or copy it before the next decode. Returns null once the pixel data has been freed.
 */
private int[] decodeModulePixels(int moduleIndex)
{
    if(tempBuffer == null)
        tempBuffer = new int[65025];
    synchronized(tempBuffer)
    {
        if(pixelOffsets == null)
            return null;
        if(pixelData == null)
        {
            return null;
        } else
        {
            decodePixelData(pixelData, pixelOffsets[moduleIndex], getModuleWidth(moduleIndex), getModuleHeight(moduleIndex));
            return tempBuffer;
        }
    }
}

/**
 * Expands one module's compressed bytes through the active palette into tempBuffer, width times
 * height pixels row by row, and stops once that many have been written.
 */
private void decodePixelData(byte input[], int inputOffset, int width, int height)
{
    int pixelCount = 0;
    int w = width;
    int h = height;
    int totalSize = w * h;
    if(tempBuffer == null)
        tempBuffer = new int[65025];
    if(totalSize > tempBuffer.length)
        Display2.logError((new StringBuffer()).append("ERROR: sizeX x sizeY > temp_int.length (").append(w).append(" x ").append(h).append(" = ").append(totalSize).append(" > ").append(tempBuffer.length).append(") !!!").toString());
    // Without palettes nothing is written and the buffer keeps its earlier contents.
    if(palettes == null)
        return;
    int palette[] = palettes[activePalette];
    // Each byte holds a palette index in its low pixelShift bits and a repeat count above them,
    // and the run writes count+1 pixels. With mask 63 and shift 6, byte 197 gives index 5 repeated
    // 4 times.
    if(encodingFormat == 25840)
    {
        while(pixelCount < totalSize) 
        {
            int value = input[inputOffset++] & 0xff;
            int color = palette[value & pixelMask];
            int run = value >> pixelShift;
            while(run-- >= 0) 
                tempBuffer[pixelCount++] = color;
        }
    } else
    if(encodingFormat == 10225)
    {
        while(pixelCount < totalSize) 
        {
            int value = input[inputOffset++] & 0xff;
            if(value > 127)
            {
                int color = palette[input[inputOffset++] & 0xff];
                for(int run = value - 128; run-- > 0;)
                    tempBuffer[pixelCount++] = color;

            } else
            {
                tempBuffer[pixelCount++] = palette[value];
            }
        }
    } else
    if(encodingFormat == 22258)
    {
        while(pixelCount < totalSize) 
        {
            int value = input[inputOffset++] & 0xff;
            if(value > 127)
            {
                for(int run = value - 128; run-- > 0;)
                    tempBuffer[pixelCount++] = palette[input[inputOffset++] & 0xff];

            } else
            {
                int color = palette[input[inputOffset++] & 0xff];
                for(int run = value; run-- > 0;)
                    tempBuffer[pixelCount++] = color;

            }
        }
    } else
    {
        switch(encodingFormat)
        {
        case 512:
            Display2.logWarning("    -. ENCODE_FORMAT_I2");
            break;

        case 1024:
            Display2.logWarning("    -. ENCODE_FORMAT_I4");
            break;

        case 5632: 
            Display2.logWarning("    -. ENCODE_FORMAT_I16");
            break;

        case 22018: 
            Display2.logWarning("    -. ENCODE_FORMAT_I256");
            break;

        case 10225: 
            Display2.logWarning("    -. ENCODE_FORMAT_I127RLE");
            break;

        case 22258: 
            Display2.logWarning("    -. ENCODE_FORMAT_I256RLE");
            break;

        case 25840: 
            Display2.logWarning("    -. ENCODE_FORMAT_I64RLE");
            break;

        case -24281: 
            Display2.logWarning("    -. ENCODE_FORMAT_A256_I127RLE");
            break;

        case -23978: 
            Display2.logWarning("    -. ENCODE_FORMAT_A256_I256RLE");
            break;

        case -22976: 
            Display2.logWarning("    -. ENCODE_FORMAT_A256_I64RLE");
            break;
        }
        Display2.logError((new StringBuffer()).append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(encodingFormat).toString());
    }
}

/**
 * Builds the character-to-frame lookup from a flat table. indexMap[0] is the bucket count, then
 * one (char, frame) head pair per bucket, then overflow groups of bucket, count and pairs. Each
 * overflowing bucket becomes [char, frame, c1, f1, ...]. It then takes line metrics from frame 0's
 * first three module entries.
 */
final void setIndexMap(short indexMap[])
{
    charBucketCount = indexMap[0];
    charMap = new short[charBucketCount][];
    int index = 1;
    for(int i = 0; i < charBucketCount; i++)
    {
        charMap[i] = new short[2];
        charMap[i][0] = indexMap[index++];
        charMap[i][1] = indexMap[index++];
    }

    int i = index;
    while(i < indexMap.length) 
    {
        short mapIndex = indexMap[i++];
        short entryCount = indexMap[i++];
        short src[] = new short[(entryCount << 1) + 2];
        src[0] = charMap[mapIndex][0];
        src[1] = charMap[mapIndex][1];
        for(int j = 0; j < entryCount; j++)
        {
            src[(j << 1) + 2] = indexMap[i++];
            src[(j << 1) + 3] = indexMap[i++];
        }

        charMap[mapIndex] = src;
    }
    // With module entry y values -10, 2 and 5, baseOffset is 10, lineHeight is 12 and lineGap is
    // 3; spaceWidth is the x of the first entry of the space character's frame.
    baseOffset = -getModuleY(0, 0);
    int firstLineY = getModuleY(0, 1);
    lineHeight = baseOffset + firstLineY;
    lineGap = getModuleY(0, 2) - getModuleY(0, 1);
    spaceWidth = getModuleX(lookupIndex(32), 0);
}

/**
 * The bucket is index modulo the bucket count, so 'A' (65) with 4 buckets is bucket 1. The head
 * pair is checked first and then the overflow pairs; an unknown character falls back to frame 1.
 */
private int lookupIndex(int index)
{
    int i = index % charBucketCount;
    if(charMap[i][0] == index)
        return charMap[i][1];
    int j = 2;
    int length = charMap[i].length;
    for(; j < length && charMap[i][j] != index; j += 2);
    if(j >= length)
        return 1;
    else
        return charMap[i][j + 1];
}

private int getLineGap()
{
    // scale is fixed point with 256 meaning 1.0, and a negative value means no scaling: lineGap 6
    // at scale 384 gives 9.
    return scale >= 0 ? (lineGap * scale) >> 8 : lineGap;
}

private int getSpaceWidth()
{
    return scale >= 0 ? (spaceWidth * scale) >> 8 : spaceWidth;
}

private int getCharSpacing()
{
    return scale >= 0 ? (charSpacing * scale) >> 8 : charSpacing;
}

final void setCharSpacing(int spacing)
{
    charSpacing = spacing;
}

private int getLineHeight()
{
    return scale >= 0 ? (lineHeight * scale) >> 8 : lineHeight;
}

/**
 * setIndexMap recomputes lineHeight, so this override only lasts when set after it.
 */
final void setLineHeight(int height)
{
    lineHeight = height;
}

/**
 * Draws the part of the text between the static clipStart and clipEnd, where -1 means the whole
 * string.
 */
final void drawString(Graphics g, String textString, int x, int y, int anchor)
{
    renderString(g, textString, null, x, y, anchor, true, clipStart, clipEnd);
}

/**
 * First measures the text so the anchor can be applied, then draws it character by character. A
 * backslash with a following char toggles underline ('_') or italic ('^') or picks a palette
 * digit. \001 with a following char picks a palette, and \377 restores it. \002 with a following
 * char gives a raw frame index. Newline starts a new line.
 */
private void renderString(Graphics g, String textString, char textChars[], int x, int y, int anchor, boolean resetPalette, 
        int startIndex, int endIndex)
{
    Display2.beginTrace("DrawString");
    if(textString == null && textChars == null)
        return;
    int baseX = x;
    int baseY;
    // baseOffset moves the drawing origin from the top of the line down to the glyph origin.
    if(scale >= 0)
        baseY = y + ((baseOffset * scale) >> 8);
    else
        baseY = y + baseOffset;
    boolean useString = textString != null;
    if(textString != null || textChars != null)
    {
        maxLineWidth = 0;
        totalTextHeight = getLineHeight();
        int lineWidth = 0;
        boolean measureString = textString != null;
        int i = startIndex >= 0 ? startIndex : 0;
        int measureEnd = endIndex >= 0 ? endIndex : (measureString ? textString.length() : textChars.length);
        // The measure pass works on a local copy of italic, while the draw pass changes the italic
        // and underline fields themselves, so those toggles carry over to later calls.
        boolean draw_italic = italic;
        for(; i < measureEnd; i++)
        {
            char c;
            c = measureString ? textString.charAt(i) : textChars[i];
            if(c == '\\')
            {
                c = measureString ? textString.charAt(++i) : textChars[++i];
                if(c == '^')
                    draw_italic = !draw_italic;
                continue;
            }
            int charIndex;
            if(c > ' ')
            {
                charIndex = lookupIndex(c);
            } else
            if(c == ' ')
            {
                lineWidth += getSpaceWidth();
                continue;
            } else
            if(c == '\n')
            {
                if(lineWidth > maxLineWidth)
                    maxLineWidth = lineWidth;
                lineWidth = 0;
                totalTextHeight += getLineGap() + getLineHeight();
                continue;
            } else
            if(c == '\001')
            {
                i++;
                continue;
            } else
            if(c == '\002')
            {
                i++;
                c = measureString ? textString.charAt(i) : textChars[i];
                charIndex = c;
            } else
            {
                continue;
            }
            // Each glyph adds its width plus spacing, plus one pixel when italic, since italic
            // draws the glyph a second time one pixel further right.
            lineWidth += getCharWidth(charIndex) + getCharSpacing();
            if(draw_italic)
                lineWidth++;
        }

        if(lineWidth > maxLineWidth)
            maxLineWidth = lineWidth;
        // The spacing after the last glyph is taken off: glyphs of width 5 and 6 with spacing 1
        // measure 6 + 7 - 1 = 12.
        if(maxLineWidth > 0)
            maxLineWidth -= getCharSpacing();
    }
    // These anchor bits are the Graphics constants RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER
    // (2). Right alignment of a 12-wide text moves it left by 12, and centring moves it left by 6.
    if((anchor & 0x2b) != 0)
    {
        if((anchor & 8) != 0)
            baseX -= maxLineWidth;
        else
        if((anchor & 1) != 0)
            baseX -= maxLineWidth >> 1;
        if((anchor & 0x20) != 0)
            baseY -= totalTextHeight;
        else
        if((anchor & 2) != 0)
            baseY -= totalTextHeight >> 1;
    }
    int dstX = baseX;
    int dstY = baseY;
    if(resetPalette)
        savedPalette = activePalette;
    int i = startIndex >= 0 ? startIndex : 0;
    int drawEnd = endIndex >= 0 ? endIndex : (useString ? textString.length() : textChars.length);
    // clipLimit shortens only the drawing, not the measuring, so an anchored text keeps its
    // position while fewer characters are shown.
    if(clipLimit >= 0 && drawEnd > clipLimit)
        drawEnd = clipLimit;
    for(; i < drawEnd; i++)
    {
        char c = useString ? textString.charAt(i) : textChars[i];
        if(c == '\\')
        {
            char tagChar = useString ? textString.charAt(++i) : textChars[++i];
            if(tagChar == '_')
                underline = !underline;
            else
            if(tagChar == '^')
                italic = !italic;
            else
                setPalette((tagChar & 0xff) - 48);
            continue;
        }
        int charIndex;
        if(c > ' ')
        {
            charIndex = lookupIndex(c);
        } else
        if(c == ' ')
        {
            if(underline)
            {
                int underlineIndex = lookupIndex(95);
                // The underline glyph is centred under the space width.
                drawFrameAt(g, underlineIndex, dstX + ((getSpaceWidth() - getCharWidth(underlineIndex)) >> 1), dstY, 0);
            }
            dstX += getSpaceWidth();
            continue;
        } else
        if(c == '\n')
        {
            dstX = baseX;
            dstY += getLineGap() + getLineHeight();
            continue;
        } else
        if(c == '\001')
        {
            i++;
            if((c = useString ? textString.charAt(i) : textChars[i]) < paletteCount)
                setPalette(c);
            if(c == '\377')
                activePalette = savedPalette;
            continue;
        } else
        if(c == '\002')
        {
            i++;
            c = useString ? textString.charAt(i) : textChars[i];
            charIndex = c;
        } else
        {
            continue;
        }
        drawFrameAt(g, charIndex, dstX, dstY, 0);
        if(underline)
        {
            int underlineIndex = lookupIndex(95);
            drawFrameAt(g, underlineIndex, dstX + ((getCharWidth(charIndex) - getCharWidth(underlineIndex)) >> 1), dstY, 0);
        }
        if(italic)
        {
            dstX++;
            drawFrameAt(g, charIndex, dstX, dstY, 0);
        }
        dstX += getCharWidth(charIndex) + getCharSpacing();
    }

    if(resetPalette)
        activePalette = savedPalette;
    Display2.endTrace();
}

/**
 * A character's width is the width of the first module entry of its frame, scaled like the other
 * metrics.
 */
private final int getCharWidth(int charCode)
{
    return scale >= 0 ? (getFirstModuleWidth(charCode, 0) * scale) >> 8 : getFirstModuleWidth(charCode, 0);
}

final void setPalette(int index)
{
    if(index < paletteCount && index >= 0)
        activePalette = index;
    else
        activePalette = 0;
}

/**
 * Changes the alpha of one palette. If premultiplied, each alpha is scaled by alpha/256 (128 at
 * alpha 255 becomes 127). If hasAlpha, the new alpha goes only to entries that are neither magenta
 * nor fully transparent. Otherwise it goes to every entry. Images already cached keep their old
 * pixels until they are built again.
 */
final void setPaletteAlpha(int palIndex, int alpha)
{
    boolean old_hasAlpha = hasAlpha;
    boolean old_premultiplied = premultiplied;
    if(palIndex < 0)
        Display2.logError("ModifyPaletteAlpha: Trying to modify palette of negative index!");
    if(palIndex >= paletteCount)
        Display2.logError((new StringBuffer()).append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(palIndex).toString());
    if((flagBits & 0x1000000) != 0)
    {
        if(palettes == null)
            Display2.logError("ModifyPaletteAlpha: This palette data is null!");
        int paletteSize = palettes[palIndex].length;
        if(old_premultiplied)
        {
            for(int i = paletteSize - 1; i >= 0; i--)
            {
                int color32 = palettes[palIndex][i] >>> 24;
                int newAlpha = (color32 * alpha >> 8) & 0xff;
                palettes[palIndex][i] = palettes[palIndex][i] & 0xffffff | newAlpha << 24;
            }

        } else
        if(old_hasAlpha)
        {
            int alpha1 = (alpha & 0xff) << 24;
            for(int i = paletteSize - 1; i >= 0; i--)
            {
                if((palettes[palIndex][i] & 0xffffff) != 0xff00ff && palettes[palIndex][i] >> 24 != 0)
                    palettes[palIndex][i] = alpha1 | palettes[palIndex][i] & 0xffffff;
            }

        } else
        {
            int alpha1 = (alpha & 0xff) << 24;
            for(int i = paletteSize - 1; i >= 0; i--)
                palettes[palIndex][i] = alpha1 | palettes[palIndex][i] & 0xffffff;

        }
    } else
    if((flagBits & 0x20000000) != 0)
    {
        if(paletteData == null)
            Display2.logError("ModifyPaletteAlpha: This palette data is null!");
        // In the embedded-image format a palette is read as 4-byte entries with the alpha byte
        // fourth.
        int oneSize = paletteData.length / paletteCount;
        int colorNum = oneSize / 4;
        if((colorNum << 2) != oneSize)
            Display2.logError("ModifyPaletteAlpha: This palette format data is not 8888!");
        int offset = palIndex * oneSize;
        int color32;
        if(old_premultiplied)
        {
            for(int i = colorNum - 1; i >= 0; i--)
            {
                color32 = paletteData[offset + (i << 2) + 3] & 0xff;
                int newAlpha = (color32 * alpha >> 8) & 0xff;
                paletteData[offset + (i << 2) + 3] = (byte)newAlpha;
            }

        } else
        if(old_hasAlpha)
        {
            int alpha1 = (alpha & 0xff) << 24;
            for(int i = colorNum - 1; i >= 0; i--)
            {
                color32 = paletteData[offset + (i << 2) + 3] & 0xff;
                int r = paletteData[offset + (i << 2)] & 0xff;
                int g = paletteData[offset + (i << 2) + 1] & 0xff;
                int b = paletteData[offset + (i << 2) + 2] & 0xff;
                // The first three bytes are packed with the first byte lowest, so the magenta test
                // matches the 0xff00ff used for the palette arrays.
                int rgb = (b & 0xff) << 16 | (g & 0xff) << 8 | r & 0xffffff;
                if(rgb != 0xff00ff && color32 != 0)
                    paletteData[offset + (i << 2) + 3] = (byte)(alpha1 >>> 24);
            }

        } else
        {
            int alpha1 = (alpha & 0xff) << 24;
            for(int i = colorNum - 1; i >= 0; i--)
            {
                paletteData[offset + (i << 2) + 3] = (byte)(alpha1 >>> 24);
            }

        }
    }
}

/**
 * Uses the last palette as an alpha source: for each entry that is not magenta and not
 * transparent, the red channel of the matching alt entry becomes the alpha, so 0x00800000 gives
 * alpha 0x80. Sets hasAlpha and premultiplied, so later setPaletteAlpha calls take the scaling
 * branch.
 */
final void setPaletteAlphaFromAlt(int palIndex)
{
    int altIndex = paletteCount - 1;
    if(palIndex < 0)
        Display2.logError("ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
    if(palIndex >= paletteCount)
        Display2.logError((new StringBuffer()).append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ").append(palIndex).toString());
    if(altIndex < 0)
        Display2.logError("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
    if(altIndex >= paletteCount)
        Display2.logError((new StringBuffer()).append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ").append(altIndex).toString());
    hasAlpha = true;
    premultiplied = true;
    if((flagBits & 0x1000000) != 0)
    {
        for(int i = 0; i < palettes[palIndex].length; i++)
            if((palettes[palIndex][i] & 0xffffff) != 0xff00ff && palettes[palIndex][i] >> 24 != 0)
            {
                palettes[palIndex][i] &= 0xffffff;
                palettes[palIndex][i] |= (palettes[altIndex][i] & 0xff0000) << 8;
            }

    } else
    if((flagBits & 0x20000000) != 0)
    {
        if(paletteData == null)
            Display2.logError("ModifyPaletteAlpha: This palette data is null!");
        int oneSize = paletteData.length / paletteCount;
        int colorNum = oneSize / 4;
        if((colorNum << 2) != oneSize)
            Display2.logError("ModifyPaletteAlpha: This palette format data is not 8888!");
        int offset = palIndex * oneSize;
        int altOffset = altIndex * oneSize;
        for(int i = 0; i < colorNum; i++)
        {
            int alpha = paletteData[offset + (i << 2) + 3] & 0xff;
            int r = paletteData[offset + (i << 2)] & 0xff;
            int g = paletteData[offset + (i << 2) + 1] & 0xff;
            int b = paletteData[offset + (i << 2) + 2] & 0xff;
            int rgb = (b & 0xff) << 16 | (g & 0xff) << 8 | r & 0xffffff;
            if(rgb != 0xff00ff && alpha != 0)
                paletteData[offset + (i << 2) + 3] = paletteData[altOffset + (i << 2) + 3];
        }

    }
}

/**
 * For every palette 0 module image, swaps the alpha of each pixel that is not fully transparent
 * for the low byte of the matching pixel in the other sprite's image. Both sprites need every
 * palette 0 image cached, since a null image throws here.
 */
final void applyAlphaFrom(Sprite alphasprite, boolean isRGB)
{
    for(int i = 0; i < cachedImages[0].length; i++)
    {
        boolean rgbMode = false;
        if(rgbMode)
        {
            int rgblength = cachedRgb[0][i].length;
            for(int j = 0; j < rgblength; j++)
                if((cachedRgb[0][i][j] >> 24) != 0)
                    cachedRgb[0][i][j] = cachedRgb[0][i][j] & 0xffffff | (alphasprite.cachedRgb[0][i][j] & 0xff) << 24;

        } else
        {
            Image image = cachedImages[0][i];
            Image alphaImage = alphasprite.cachedImages[0][i];
            int img1w = image.getWidth();
            int img1h = image.getHeight();
            int img2w = alphaImage.getWidth();
            int img2h = alphaImage.getHeight();
            if(img1w > img2w || img1h > img2h)
                Display2.logWarning("Modify image transparency error!transparency image smaller than source image!");
            int rgb[] = new int[img1w * img1h];
            int rgb2[] = new int[img2w];
            image.getRGB(rgb, 0, img1w, 0, 0, img1w, img1h);
            if(i == 75)
                Display2.logWarning("546");
            for(int j = 0; j < img1h; j++)
            {
                // The alpha image is read one row at a time, so only one row buffer is needed for
                // it.
                alphaImage.getRGB(rgb2, 0, img2w, 0, j, img2w, 1);
                for(int k = 0; k < img1w; k++)
                    if((rgb[j * img1w + k] >> 24) != 0)
                        rgb[j * img1w + k] = (rgb[j * img1w + k] & 0xffffff) | (rgb2[k] & 0xff) << 24;

            }

            cachedImages[0][i] = Image.createRGBImage(rgb, img1w, img1h, true);
        }
    }

}

/**
 * Sets the alpha of every pixel that is not fully transparent in the palette 0 images: with alpha
 * 0x80, 0xFF123456 becomes 0x80123456. Each image is rebuilt as a new Image with alpha.
 */
final void applyAlpha(int alpha, boolean isRGB)
{
    for(int z = 0; z < cachedImages[0].length; z++)
    {
        int img1w;
        int img1h;
        img1w = cachedImages[0][z].getWidth();
        img1h = cachedImages[0][z].getHeight();
        int rgb[] = new int[img1w * img1h];
        cachedImages[0][z].getRGB(rgb, 0, img1w, 0, 0, img1w, img1h);
        for(int i = 0; i < img1h; i++)
        {
            for(int j = 0; j < img1w; j++)
                if((rgb[i * img1w + j] >> 24) != 0)
                    rgb[i * img1w + j] = (rgb[i * img1w + j] & 0xffffff) | (alpha & 0xff) << 24;

        }

        cachedImages[0][z] = Image.createRGBImage(rgb, img1w, img1h, true);
    }

}

// Stores the image in the shared pool slot, evicting the image cached there before
private void cachePock(Image img, int module, int palette)
{
    // The ring cursor walks forward modulo the pool size, so the oldest store is evicted first:
    // with 3 slots the fourth store pushes out the first.
    if(poolSlot >= 0 && cachedImages[activePalette][module] == null)
    {
        int cursor = poolCursors[poolSlot];
        short key = poolKeys[poolSlot][cursor];
        int oldPal = key >> 10;
        int oldMod = key & 0x3ff;
        if(key >= 0)
        {
            Sprite old = poolOwners[poolSlot][cursor];
            if(old != null && old.cachedImages != null && old.cachedImages[oldPal] != null)
                old.cachedImages[oldPal][oldMod] = (Image)(Object)null;
        }
        // The module is masked to 10 bits and the palette moved to bit 10 and up, the same packing
        // that resetCachePool reads back.
        key = (short)((module & 0x3ff) + (activePalette << 10));
        poolKeys[poolSlot][cursor] = key;
        poolOwners[poolSlot][cursor] = this;
        poolCursors[poolSlot] = (poolCursors[poolSlot] + 1) % poolSizes[poolSlot];
        cachedImages[activePalette][module] = img;
    }
}

/**
 * Decides whether drawing should go ahead: a null source is only warned about and skipped,
 * measureMode 0 draws, and other modes do not.
 */
private boolean checkOperation(Object img, int x, int y, int w, int h, int transform, int dx, int dy)
{
    if(img == null)
    {
        Display2.logWarning("ERROR\t\t: CheckOperation img is null");
        return false;
    }
    if(measureMode == 0)
        return true;
    if(measureMode == 2)
    {
        ((Object[])null)[unusedCounter] = img;
        ((short[])null)[unusedCounter] = (short)x;
        ((short[])null)[unusedCounter] = (short)y;
        ((short[])null)[unusedCounter] = (short)w;
        ((short[])null)[unusedCounter] = (short)h;
        ((int[])null)[unusedCounter] = transform;
        unusedCounter++;
        return false;
    }
    return false;
}

/**
 * Returns a copy of argb with transform bits 0 to 7 applied, written into a shared buffer that is
 * never argb itself; transform 0 returns argb unchanged. 1 mirrors each row, 2 reverses the row
 * order and 3 reverses the whole array. Cases 4 to 7 read the source as rows of h pixels, so w and
 * h give the output's size.
 */
static int[] transformPixels(int argb[], int w, int h, int transform)
{
    if((transform & 7) == 0)
        return argb;
    int result[] = getPixelBuffer(argb);
    int offset = 0;
    switch(transform & 7)
    {
    case 1:
    {
        int dst_off = w * h;
        int src = w * (h - 1);
        for(int y = h; --y >= 0;)
        {
            for(int x = w; --x >= 0;)
                result[--dst_off] = argb[src++];

            // After reading one row forward, src moves back two rows to reach the start of the row
            // above.
            src -= w << 1;
        }

        break;
    }

    case 2:
    {
        int dst_off = (h - 1) * w;
        for(int y = h; --y >= 0;)
        {
            System.arraycopy(argb, offset, result, dst_off, w);
            dst_off -= w;
            offset += w;
        }

        break;
    }

    case 3:
    {
        for(int i = w * h - 1; i >= 0;)
            result[offset++] = argb[i--];

        break;
    }

    case 4:
    {
        int dst_off = w * h;
        for(int y = h; --y >= 0;)
        {
            int index = y;
            for(int x = w; --x >= 0;)
            {
                result[--dst_off] = argb[index];
                index += h;
            }

        }

        break;
    }

    case 5:
    {
        int dst_off = w * h;
        for(int y = h; --y >= 0;)
        {
            int index = (h - 1) - y;
            for(int x = w; --x >= 0;)
            {
                result[--dst_off] = argb[index];
                index += h;
            }

        }

        break;
    }

    case 6:
    {
        int dst_off = w * h;
        int src_start = dst_off - 1;
        for(int y = h; --y >= 0;)
        {
            int index = src_start--;
            for(int x = w; --x >= 0;)
            {
                result[--dst_off] = argb[index];
                index -= h;
            }

        }

        break;
    }

    case 7:
    {
        int dst_off = w * h;
        int src_start = dst_off - h;
        for(int y = h; --y >= 0;)
        {
            int index = src_start++;
            for(int x = w; --x >= 0;)
            {
                result[--dst_off] = argb[index];
                index -= h;
            }

        }

        break;
    }

    default:
        break;
    }
    return result;
}

/**
 * Bit 0x20000000 marks the embedded-image format, where modules are regions of one image.
 */
private boolean isRawPaletteFormat()
{
    return (flagBits & 0x20000000) != 0 ? true : false;
}

/**
 * -1 marks an unset value: scale -1 means unscaled, currentFrame -1 means no mapping, and poolSlot
 * and poolId -1 mean no pool.
 */
Sprite()
{
    scale = -1;
    lastCacheIndex = -1;
    images = (Image[][])null;
    rawFrames = (byte[][][])null;
    name = (String)null;
    measureMode = 0;
    currentFrame = -1;
    poolSlot = -1;
    poolId = -1;
    cachedIndexA = -1;
    cachedIndexB = -1;
}

private Image images[][];
private byte rawFrames[][][];
private String name;
private int scale;
private int lastCacheIndex;
/**
 * Estimated bytes held per pool (width times height times 2 per image), taken back down by
 * release.
 */
private static int cacheUsed[] = null;
private static int cacheCapacity[] = null;
/**
 * Per pool, a flat list of (sprite, row, column) triples that release searches.
 */
private static TypedValueList cacheLists[] = null;
private int poolId;
private static byte pngSignature[] = {
    -119, 80, 78, 71, 13, 10, 26, 10
};
private static byte pngIhdrChunk[] = {
    73, 72, 68, 82
};
private static byte pngPlteChunk[] = {
    80, 76, 84, 69
};
private static byte pngTrnsChunk[] = {
    116, 82, 78, 83
};
private static byte pngIdatChunk[] = {
    73, 68, 65, 84
};
private static byte pngIhdrTail[] = {
    8, 3, 0, 0, 0
};
private static byte pngIendChunk[] = {
    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
};
private static byte zlibHeader[] = {
    120, -100, 1
};
private static int crcTable[] = new int[256];
public static boolean verbose = false;
private static boolean debugFlag = false;
private static int loadDepth = 0;
private static int loadCounter = 0;
int poolSlot;
/**
 * Per pool and slot, a packed palette and module key, or -1 when the slot is empty; poolOwners
 * holds the sprite that owns each slot.
 */
private static short poolKeys[][];
/**
 * The next slot to fill in each pool's ring.
 */
private static int poolCursors[];
private static int poolSizes[];
private static Sprite poolOwners[][];
private int cachedIndexA;
private int cachedIndexB;
/**
 * These static text fields are shared by all sprites: the palette to restore after drawing a
 * string, and the width and height of the last measured text.
 */
private static int savedPalette;
private static int maxLineWidth;
private static int totalTextHeight;
private int lineHeight;
private int lineGap;
private int charSpacing;
private int spaceWidth;
private int baseOffset;
private boolean underline = false;
private boolean italic = false;
private byte auxData[] = null;
private short charMap[][];
private short charBucketCount;
private int rectBuffer[] = new int[4];
/**
 * 0 draws and 1 only widens the static bounds.
 */
private int measureMode;
private static int clipStart = -1;
private static int clipEnd = -1;
/**
 * -1 means no limit on the characters drawn.
 */
private static int clipLimit = -1;
private static int unusedCounter = -1;
private static int errorCount = -1;
/**
 * Shared decode output, made with 65025 ints on first use and used as the lock for decoding.
 */
static int tempBuffer[];
private static int transformBuffer[];
private int moduleCount;
private byte moduleOffsetByteX[];
private byte moduleOffsetByteY[];
private short moduleOffsetShortX[];
private short moduleOffsetShortY[];
private byte moduleWidths[];
private byte moduleHeights[];
private short moduleParams[];
private short moduleParamIndex[];
private byte frameModuleCounts[];
private short frameModuleStart[];
byte frameData[];
short frameIndexTable[];
private byte frameOriginXs[];
private byte transformTable[];
private short transformXs[];
private short transformOffsets[];
private byte frameModuleTypes[];
private byte frameModuleIds[];
private short frameModuleXs[];
private short frameModuleYs[];
private byte frameModuleFlags[];
byte moduleFrames[];
short moduleOffsets[];
private byte frameReserved[];
byte pointIndices[];
private byte pointValues[];
short pointXs[];
short pointYs[];
byte pointAttrs[];
/**
 * One row per mapping, each giving the module to draw for every module id.
 */
private short frameMappings[][];
private int frameCount;
private int currentFrame = -1;
private byte pixelData[];
private int pixelOffsets[];
/**
 * Feature bits read from the file header, deciding which sections and field sizes are present.
 */
int flagBits;
int pointCount;
private short spareTable[][];
/**
 * Decoded ARGB colours for up to 16 palettes.
 */
private int palettes[][];
private byte paletteData[];
int paletteCount;
private int paletteColors;
private int activePalette;
private boolean hasAlpha;
private boolean premultiplied;
/**
 * Bit 1 selects int-array caching instead of Image caching.
 */
private int flags;
private short encodingFormat;
private int pixelMask;
private int pixelShift;
/**
 * Cached decoded pixels indexed by palette, then module, then pixel.
 */
private int cachedRgb[][][];
/**
 * Cached images indexed by palette and then module; in the embedded-image format only slot 0 is
 * used.
 */
private Image cachedImages[][];
private int scratchA[];
private int scratchB[];
private int scratchC[];
private int scratchD[];
private int scratchE[];
/**
 * Index is the sprite's own flip and rotate bits, and the value is the matching drawRegion
 * transform code.
 */
private static int transFormMapA[] = {
    0, 2, 1, 3, 5, 7, 4, 6
};
private static int transFormMapB[] = {
    1, 0, 3, 2, 6, 7, 4, 5
};
private static int transFormMapC[] = {
    2, 3, 0, 1, 5, 4, 7, 6
};
private static int transFormMapD[] = {
    4, 5, 6, 7, 3, 2, 1, 0
};
/**
 * One type code per module: 0 image, 1 rect outline, 2 filled rect, 3 and 4 arc, 5 size only, 6
 * and 7 triangle.
 */
private byte moduleTypes[];
private int moduleColors[];
/**
 * Shared bounds that measure passes widen; they are reset at the start of every measure pass.
 */
private static int boundMinX;
private static int boundMinY;
private static int boundMaxX;
private static int boundMaxY;
private static int boundsBuffer[] = new int[4];
private static boolean profilingEnabled = true;
static boolean strictMode = false;

}
