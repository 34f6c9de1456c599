/*
 * Loads a packed sprite-and-font resource and draws from it with MIDP Graphics. parseData fills
 * parallel arrays from a little-endian byte buffer by flag bits: slot sizes, compound slots built
 * from positioned sub-parts, animation sequences of frames, palettes with run-length or bit-packed
 * pixels, and an optional PNG atlas. Drawing goes from a sequence frame through drawParts and
 * drawPart down to drawFrame, which draws an atlas region or pixels decoded into a shared static
 * buffer; flip bits are XORed at each level. Text uses slot 0's sub-parts as glyphs, and static
 * fields carry line ranges and paging from drawWrapped into drawText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    /**
     * A character's position in this string is its sub-part index in slot 0; position 0, the
     * space, is advanced over instead of drawn.
     */
    private static final String glyphs = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-ÄÖÜß¡¿ÁÀÃÉÈÊÎÏÍÓÔÕÚÙÑÇÒ©ĞÂÌŞİ…Ë";
    private static final int numGlyphs = glyphs.length();
    /**
     * When set, drawParts skips sub-part i wherever skipFlags[i] is 1, at every nesting level, so
     * skipFlags must then be as long as the largest sub-part count drawn.
     */
    boolean filterFlagged = false;
    /**
     * Indexed [palette][slot], with mirrored variants at partCount + slot; with flag 0x20000000
     * each palette holds one atlas image at index 0.
     */
    private Image[][] frameImages;    //store all the sprite frames
    /**
     * Selects the row of palettes and frameImages; drawText's braces set it to 1 and back to 0.
     */
    private int currentPalette;
    /**
     * Encoded pixel blocks of all slots laid end to end; pixelOffsets[slot] is where each block
     * begins.
     */
    private byte[] pixelData;
    private short[] pixelOffsets;
    /**
     * One ARGB table per palette, each 4-bit source channel widened to a byte.
     */
    private int[][] palettes;
    private int paletteCount;  // number of palettes
    private int indexMask;    /* Mask selecting the palette index bits  */
    private int indexShift;   /* Index shift bits                       */
    private short encoding;     // encoding type to expand pixel data
    /**
     * Frame count per sequence, read unsigned by frameCount.
     */
    private byte[] frameCounts;
    /**
     * Index of each sequence's first entry in frameTable, counted in 5-byte entries.
     */
    private short[] sequenceStart;
    private byte[] frameTable;
    /**
     * Number of slots with a size; also the distance from a slot's image to its mirrored one in
     * frameImages.
     */
    private int partCount;
    private byte[] regionX;  /* X of the element within the image     */
    private byte[] regionY;  /* Y of the element within the image     */
    private byte[] widths;  /* width in pixels of element             */
    private byte[] heights; /* Height in pixels of element            */
    /**
     * Sub-part count of each compound slot, read unsigned.
     */
    private byte[] subPartCounts;
    /**
     * Index of each slot's first entry in partData, counted in 4-short entries.
     */
    private short[] subPartStart;
    /**
     * Running totals with one extra element, so slot s owns partTable entries from
     * frameDataOffsets[s] up to but not including frameDataOffsets[s + 1].
     */
    private short[] frameDataOffsets;
    /**
     * Rectangles of 4 bytes each: signed x and y, unsigned width and height, read by
     * computeBounds.
     */
    private byte[] partTable;
    /**
     * Four shorts per sub-part: slot low byte, dx, dy and an attribute byte whose bits 6-7 are
     * slot bits 8-9, bit 4 marks a compound part and the low nibble holds flip bits.
     */
    private short[] partData;
    /**
     * Section bits from the header; 0x20000000 also switches drawFrame to the atlas image.
     */
    private int flags;
    /**
     * Decode target shared by every instance; one slot's w times h must fit in its 10240 ints, and
     * its contents last only until the next decode.
     */
    private static int[] pixelBuffer = new int[80 * 128];    //10240
    /**
     * Start and end index of the range drawText draws; -1 means the string's start or end.
     * drawWrapped sets them per line and resets both.
     */
    private static int textStart = -1;
    private static int textEnd = -1;
    /**
     * Width of the last text measured by drawText and the height of slot 1, used for alignment and
     * by drawWrapped's return value.
     */
    private static int maxLineWidth;
    private static int maxLineHeight;
    /**
     * Line count of the last drawWrapped layout.
     */
    public static int lineCount;
    /**
     * Paging for drawWrapped: the first line drawn, and at most how many lines when above zero.
     */
    public static int startLine;
    public static int maxLines;
    int[] skipFlags;
    /**
     * Set when any parsed palette color has alpha below full, so drawRGB blends.
     */
    private boolean hasAlpha;
    /**
     * Extra pixels between wrapped lines.
     */
    private int lineGap = 5;

    /**
     * Letters of either case share the upper-case glyphs, digits and ASCII letters are computed
     * from their place in glyphs, the rest are looked up; -1 means no glyph. E.g. 'c' gives 2 + 31
     * = 33 and '5' gives 19.
     */
    private static int glyphIndex(char c) {
        int index;
        if (c >= 'A' && c <= 'Z') {
            index = (c - 'A') + 31;
        } else if (c >= 'a' && c <= 'z') {
            index = (c - 'a') + 31;
        } else if (c >= '0' && c <= '9') {
            index = (c - '0') + 14;
        } else {
            index = glyphs.indexOf(c);
        }
        if (index != -1) {
            return index;
        }
        // Second try at the code minus 32, which turns Latin-1 lower-case accented letters (from
        // 0xE0) into their upper-case form, e.g. 'ä' (0xE4) finds 'Ä' (0xC4).
        index = c >= 0xE0 ? glyphs.indexOf(c - 32) : -1;
        return index;
    }

    /**
     * Draws sub-part i of compound slot frame at (x, y). Transform bit 0 mirrors horizontally and
     * bit 1 vertically, so the sub-part's offset is subtracted instead of added; e.g. dx 6 at x
     * 100 places it at 106, or 94 when mirrored.
     */
    private void drawPart(Graphics g, int frame, int i, int x, int y, int transform, int w, int h) {
        int j, x1, y1;
        // Each partData entry is four shorts, so the entry number is scaled by 4.
        j = (this.subPartStart[frame] + i) << 2;
        int tIndex = this.partData[j + 3] & 0xff;
        // The two top attribute bits extend the slot number past 255, e.g. low byte 0x05 with
        // attribute 0x40 gives slot 0x105.
        int slot = (this.partData[j] & 0xff) | (tIndex & 0xc0) << 2;
        if ((transform & 1) != 0) x1 = x - this.partData[j + 1];
        else x1 = x + this.partData[j + 1];
        if ((transform & 2) != 0) y1 = y - this.partData[j + 2];
        else y1 = y + this.partData[j + 2];
        // Bit 4 marks a nested compound part, drawn by recursing with the flip bits combined;
        // otherwise the part is a leaf.
        if ((tIndex & 0x10) != 0) {
            drawParts(g, slot, x1, y1, transform ^ tIndex & 0xf, w, h);
        } else {
            // When mirrored the offset marks the right or bottom edge, so the leaf's size is
            // subtracted to get its top-left corner.
            x1 = (transform & 1) != 0 ? x1 - (this.widths[slot] & 0xff) : x1;
            y1 = (transform & 2) != 0 ? y1 - (this.heights[slot] & 0xff) : y1;
            drawFrame(g, slot, x1, y1, transform ^ tIndex & 0xf);
        }
    }

    /**
     * Read unsigned, so a sequence holds up to 255 frames.
     */
    final int frameCount(int seq) {
        return this.frameCounts[seq] & 0xFF;
    }

    /**
     * Byte 1 of the frame entry, its duration, read unsigned.
     */
    final int getFrameDuration(int seq, int frame) {
        // Entries are 5 bytes apart; e.g. sequence start 4 and frame 2 read byte 31.
        return this.frameTable[(this.sequenceStart[seq] + frame) * 5 + 1] & 0xFF;
    }

    /**
     * Drops this sheet's references to every array and image parseData built; the counts stay, so
     * drawing afterwards fails on the null arrays.
     */
    final void release() {
        this.frameImages = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        for (int i = this.paletteCount - 1; i >= 0; i--) {
            this.palettes[i] = null;
        }
        this.palettes = null;
        this.sequenceStart = null;
        this.frameCounts = null;
        this.frameTable = null;
        this.frameDataOffsets = null;
        this.subPartStart = null;
        this.subPartCounts = null;
        this.partTable = null;
        this.partData = null;
        this.heights = null;
        this.widths = null;
        this.regionY = null;
        this.regionX = null;
    }

    /**
     * Draws leaf slot with its top-left corner at (x, y): from the atlas region in atlas mode, or,
     * when no Image was found for the slot, by decoding its pixels into pixelBuffer for drawRGB.
     * Zero width or height draws nothing.
     */
    final void drawFrame(Graphics g, int slot, int x, int y, int transform) {

        int w = this.widths[slot] & 0xFF;
        int h = this.heights[slot] & 0xFF;
        int[] rgbData = null;
        if (w > 0 && h > 0) {
            Image image = null;
            if (this.frameImages != null) {
                // In atlas mode the clip is cut to the slot's size at (x, y), so drawing the whole
                // atlas shows only the region; the tile and font sheets set the clip directly
                // instead of through GameCanvas.setClipRect.
                if ((this.flags & 0x20000000) != 0) {
                    image = this.frameImages[this.currentPalette][0];
                    if (this != GameCanvas.tileSprite && this != GameCanvas.fontSprite) {
                        GameCanvas.setClipRect(g, x, y, w, h);
                    } else {
                        g.setClip(x, y, w, h);
                    }
                    if (image == null) {
                        System.out.println("single image null...");
                        return;
                    }
                } else if (this.currentPalette < this.frameImages.length && this.frameImages[this.currentPalette] != null) {
                    // a horizontally mirrored variant, if present, follows the regular images
                    if ((transform & 1) != 0 && this.frameImages[this.currentPalette][this.partCount + slot] != null) {
                        image = this.frameImages[this.currentPalette][this.partCount + slot];
                    } else {
                        image = this.frameImages[this.currentPalette][slot];
                    }
                }
            }

            // drawRegion transforms 3, 2 and 1 are the MIDP Sprite constants for a 180 degree
            // turn, a mirror, and a mirror turned 180 degrees, giving both flips, a horizontal
            // flip and a vertical flip. Unflipped, the atlas is drawn shifted back by the region
            // origin and cut by the clip.
            if ((this.flags & 0x20000000) != 0) {
                if ((transform & 1) != 0) {
                    if ((transform & 2) != 0) {
                        g.drawRegion(image, this.regionX[slot] & 0xFF, this.regionY[slot] & 0xFF, this.widths[slot] & 0xFF, this.heights[slot] & 0xFF, 3, x, y, 0);
                    } else {
                        g.drawRegion(image, this.regionX[slot] & 0xFF, this.regionY[slot] & 0xFF, this.widths[slot] & 0xFF, this.heights[slot] & 0xFF, 2, x, y, 0);
                    }
                } else if ((transform & 2) != 0) {
                    g.drawRegion(image, this.regionX[slot] & 0xFF, this.regionY[slot] & 0xFF, this.widths[slot] & 0xFF, this.heights[slot] & 0xFF, 1, x, y, 0);
                } else {
                    g.drawImage(image, x - (this.regionX[slot] & 0xFF), y - (this.regionY[slot] & 0xFF), 0);
                }
            }
            // Reached when no Image was found for this slot; the pixels are decoded from pixelData
            // instead.
            if (image == null) {

                //<editor-fold desc="process slot data">
                if (this.pixelData != null && this.pixelOffsets != null) {
                    w = this.widths[slot] & 0xFF;
                    h = this.heights[slot] & 0xFF;
                    // A missing palette leaves rgbData null, so nothing is drawn.
                    int[] palette = this.palettes[this.currentPalette];
                    if (palette == null) {
                        rgbData = null;
                    } else {
                        byte[] data = this.pixelData;
                        int offset = this.pixelOffsets[slot];
                        int dataIndex = 0;
                        int pixelCount = w * h;
                        int decoderMove;
                        // Indexed runs: each byte holds a palette index in its low indexShift bits
                        // and a run length minus one above them. E.g. with 16 colors, byte 0x23
                        // writes palette[3] three times.
                        if (this.encoding == 25840) {
                            while (dataIndex < pixelCount) {
                                decoderMove = data[offset++] & 0xFF;
                                int color = palette[decoderMove & this.indexMask];
                                // k-- >= 0 runs k + 1 times, so a zero count still writes one
                                // pixel.
                                for (int k = (decoderMove >> this.indexShift); k-- >= 0;) {
                                    pixelBuffer[dataIndex++] = color;
                                }
                            }
                        } else if (this.encoding == 22258) {
                            while (dataIndex < pixelCount) {
                                decoderMove = data[offset++] & 0xFF;
                                if (decoderMove > 127) {
                                    for (decoderMove -= 128; decoderMove-- > 0;) {
                                        pixelBuffer[dataIndex++] = palette[data[offset++] & 0xFF];
                                    }
                                } else {
                                    int color = palette[data[offset++] & 0xFF];
                                    for (; decoderMove-- > 0;) {
                                        pixelBuffer[dataIndex++] = color;
                                    }
                                }
                            }
                        } else if (this.encoding == 5632) {
                            while (dataIndex < pixelCount) {
                                pixelBuffer[dataIndex++] = palette[data[offset] >> 4 & 0xF];
                                pixelBuffer[dataIndex++] = palette[data[offset] & 0xF];
                                ++offset;
                            }
                        } else if (this.encoding == 1024) {
                            while (dataIndex < pixelCount) {
                                pixelBuffer[dataIndex++] = palette[data[offset] >> 6 & 0x3];
                                pixelBuffer[dataIndex++] = palette[data[offset] >> 4 & 0x3];
                                pixelBuffer[dataIndex++] = palette[data[offset] >> 2 & 0x3];
                                pixelBuffer[dataIndex++] = palette[data[offset] & 0x3];
                                ++offset;
                            }
                        }

                        int h2;
                        // Horizontal flip swaps column pairs from the outside in on every row; the
                        // middle column of an odd width stays put.
                        if ((transform & 1) != 0) {
                            for (dataIndex = 0, h2 = w - 1; dataIndex < h2; ++dataIndex, --h2) {
                                for (int row = 0; row < pixelCount; row += w) {
                                    decoderMove = pixelBuffer[row + dataIndex];
                                    pixelBuffer[row + dataIndex] = pixelBuffer[row + h2];
                                    pixelBuffer[row + h2] = decoderMove;
                                }
                            }
                        }

                        // Vertical flip swaps whole rows from the outside in: h2 starts at the top
                        // row and pixelCount at the bottom row until they meet. E.g. w 4, h 3
                        // swaps the rows at 0 and 8 and leaves the row at 4.
                        if ((transform & 2) != 0) {
                            pixelCount = (h - 1) * w;
                            for (h2 = 0; h2 < pixelCount; pixelCount -= w) {
                                for (int col = 0; col < w; ++col) {
                                    decoderMove = pixelBuffer[h2 + col];
                                    pixelBuffer[h2 + col] = pixelBuffer[pixelCount + col];
                                    pixelBuffer[pixelCount + col] = decoderMove;
                                }

                                h2 += w;
                            }
                        }
                        rgbData = pixelBuffer;
                    }
                }
                //</editor-fold>

                if (rgbData != null && w + x > 0 && h + y > 0) {
                    // Drawn only if part of the image lies right of and below the origin. Rows and
                    // columns above or left of it are skipped by moving the source offset while
                    // the scan length keeps the full width, e.g. x -3 with w 10 starts 3 pixels
                    // into each row and draws 7.
                    int srcOffset = 0;
                    int scanLength = w;
                    if (y < 0) {
                        srcOffset = 0 - y * w;
                        h += y;
                        y = 0;
                    }
                    if (x < 0) {
                        srcOffset -= x;
                        w += x;
                        x = 0;
                    }
                    // hasAlpha decides whether drawRGB blends the alpha bytes.
                    g.setClip(x, y, w, h);
                    g.drawRGB(rgbData, srcOffset, scanLength, x, y, w, h, this.hasAlpha);
                }
            }
        }
    }

    /**
     * Draws each sub-part of compound slot at (x, y) in partData order unless filtered; w and h
     * are only passed along.
     */
    final void drawParts(Graphics g, int slot, int x, int y, int transform, int w, int h) {
        int count = (this.subPartCounts[slot] & 0xFF);
        for (int i = 0; i < count; i++) {
            if (!filterFlagged || skipFlags[i] != 1) {
                drawPart(g, slot, i, x, y, transform, w, h);
            }
        }
    }

    /**
     * A frameTable entry is 5 bytes: slot low byte, the duration read by getFrameDuration, signed
     * dx and dy, and attributes laid out as in partData. The anchor's flip bits reverse the sign of
     * the offset, and the attributes' low nibble toggles the flips passed on.
     */
    final void drawSequenceFrame(Graphics g, int seq, int frame, int x, int y, int anchor, int w, int h) {
        int base = (this.sequenceStart[seq] + frame) * 5;
        int slot = (this.frameTable[base] & 0xff) | (this.frameTable[base + 4] & 0xc0) << 2;
        // The w and h arguments start the offset: e.g. w 0 and dx 5 give -5, so the slot is drawn
        // at x + 5, or at x - 5 with anchor bit 0 set.
        w = (anchor & 1) != 0 ? w + this.frameTable[base + 2] : w - this.frameTable[base + 2];
        h = (anchor & 2) != 0 ? h + this.frameTable[base + 3] : h - this.frameTable[base + 3];
        this.drawParts(g, slot, x - w, y - h, anchor ^ this.frameTable[base + 4] & 0xf, w, h);
    }

    /**
     * Draws the text range left to right, one glyph sub-part of slot 0 per character, advancing by
     * the glyph slot's width plus partData[1], the dx of the first sub-part entry. Characters
     * without a glyph advance by slot 1's width; '{' and '}' switch to palette 1 and back, and the
     * palette stays set after the call.
     */
    final void drawText(Graphics g, String text, int x, int y, int options) {
        // Bit 1 centers and bit 8 right-aligns horizontally, bit 2 centers and bit 32
        // bottom-aligns vertically; right wins over center and bottom over middle. E.g. width 40
        // centered at x 100 starts at 80.
        if ((options & 0x2b) != 0) {
            // Determinate maximum value only when options has 1,2,8,32
            maxLineWidth = 0;
            maxLineHeight = this.heights[1] & 0xFF;
            int gap = 0;
            int start = textStart >= 0 ? textStart : 0;
            int end = textEnd >= 0 ? textEnd : text.length();

            for (int i = start; i < end; i++) {
                char ch = text.charAt(i);
                if (ch != '{' && ch != '}') {
                    int index = glyphIndex(ch);
                    if (index <= 0) {
                        gap += this.widths[1] & 0xFF;
                        continue; // no glyph, only advance
                    }
                    // The glyph's partData entry names the slot whose width gives the advance.
                    index = this.partData[index << 2] & 0xFF;
                    gap += (this.widths[index] & 0xFF) + this.partData[1];
                }
            }
            if (gap > maxLineWidth) {
                maxLineWidth = gap;
            }
            if ((options & 8) != 0) {
                x -= maxLineWidth;
            } else {
                if ((options & 1) != 0) {
                    x -= (maxLineWidth >> 1);
                }
            }

            if ((options & 0x20) != 0) {
                y -= maxLineHeight;
            } else {
                if ((options & 2) != 0) {
                    y -= (maxLineHeight >> 1);
                }
            }
        }

        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();

        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == '{') {
                this.currentPalette = 1;
            } else if (ch == '}') {
                this.currentPalette = 0;
            } else if (ch != ' ' || i != start) {
                int index = glyphIndex(ch);
                if (index <= 0) {
                    x += this.widths[1] & 0xFF;
                    continue; // no glyph, only advance
                }
                // The glyph index is the sub-part index within slot 0, drawn unflipped.
                drawPart(g, 0, index, x, y, 0, 0, 0);
                index = this.partData[index << 2] & 0xFF;
                x += (this.widths[index] & 0xFF) + this.partData[1];
            }
        }

    }

    /**
     * Sections are read in fixed order, each only when its flag is set, with 16-bit counts and
     * values little-endian; dataIndex begins at ptr + 2. Any exception, e.g. from a truncated
     * buffer, is caught and ignored, leaving what was read before it in place.
     */
    final void parseData(byte[] data, int ptr, byte transform) {
        int dataIndex = ptr + 2;
        try {
            // the header fields are taken from fixed positions of the buffer
            this.flags = ((data[2] & 0xFF)
                    + ((data[3] & 0xFF) << 8)
                    + ((data[4] & 0xFF) << 16)
                    + ((data[5] & 0xFF) << 24));
            dataIndex += 4;
            // Flag 1: a slot count from bytes 6 and 7, then per slot region x and y bytes when
            // flag 2 is set, and width and height bytes.
            if ((this.flags & 1) != 0) {
                this.partCount = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
                dataIndex += 2;
                if (this.partCount > 0) {
                    if ((this.flags & 2) != 0) {
                        this.regionX = new byte[this.partCount];
                        this.regionY = new byte[this.partCount];
                    }

                    this.widths = new byte[this.partCount];
                    this.heights = new byte[this.partCount];
                    for (int i = 0; i < this.partCount; i++) {
                        if ((this.flags & 2) != 0) {
                            this.regionX[i] = data[dataIndex++];
                            this.regionY[i] = data[dataIndex++];
                        }
                        this.widths[i] = data[dataIndex++];
                        this.heights[i] = data[dataIndex++];
                    }
                }
            }

            // Flag 0x100: sub-part entries, then partTable rectangles, then the slot table.
            if ((this.flags & 0x100) != 0) {
                int count = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                if (count > 0) {
                    this.partData = new short[count << 2];
                    for (int i = 0; i < count; i++) {
                        this.partData[i << 2] = data[dataIndex++];
                        // Flag 0x400 widens the offsets to signed 16 bits; otherwise they are
                        // signed bytes.
                        if ((this.flags & 0x400) != 0) {
                            this.partData[(i << 2) + 1] = (short) ((data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8));
                            this.partData[(i << 2) + 2] = (short) ((data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8));
                        } else {
                            this.partData[(i << 2) + 1] = data[dataIndex++];
                            this.partData[(i << 2) + 2] = data[dataIndex++];
                        }
                        this.partData[(i << 2) + 3] = data[dataIndex++];
                    }
                }
                int length = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                if (length > 0) {
                    // Each entry is 4 bytes, so length counts rectangles.
                    this.partTable = new byte[length << 2];
                    System.arraycopy(data, dataIndex, this.partTable, 0, this.partTable.length);
                    dataIndex += this.partTable.length;
                }

                int slotCount = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                if (slotCount > 0) {
                    this.subPartCounts = new byte[slotCount];
                    this.subPartStart = new short[slotCount];
                    int total = 0;

                    this.frameDataOffsets = new short[slotCount + 1];
                    this.frameDataOffsets[0] = 0;
                    // Five bytes per slot: sub-part count, an unused byte, a 16-bit start into
                    // partData, and a partTable entry count. frameDataOffsets holds running
                    // totals, e.g. counts 3 and 2 give 0, 3, 5.
                    for (int i = 0; i < slotCount; i++) {
                        this.subPartCounts[i] = data[dataIndex++];
                        dataIndex++; // unused byte
                        this.subPartStart[i] = (short) ((data[dataIndex++] & 255) + ((data[dataIndex++] & 255) << 8));
                        total += data[dataIndex++];
                        this.frameDataOffsets[i + 1] = (short) total;
                    }

                }
            }

            // Flag 0x10000: frame entries of 5 bytes copied as they are, then 4 bytes per
            // sequence: frame count, an unused byte and a 16-bit first frame index.
            if ((this.flags & 0x10000) != 0) {
                int count = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                if (count > 0) {
                    this.frameTable = new byte[count * 5];
                    System.arraycopy(data, dataIndex, this.frameTable, 0, this.frameTable.length);
                    dataIndex += this.frameTable.length;
                }

                count = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                if (count > 0) {

                    this.frameCounts = new byte[count];
                    this.sequenceStart = new short[count];
                    for (int i = 0; i < count; i++) {
                        this.frameCounts[i] = data[dataIndex++];
                        dataIndex++; // unused byte
                        this.sequenceStart[i] = (short) ((data[dataIndex++] & 255) + ((data[dataIndex++] & 255) << 8));
                    }

                }
            }

            // Flag 0x1000000: a 16-bit palette format, palette and color counts, the colors, the
            // encoding, then one size-prefixed pixel block per slot.
            if ((this.flags & 0x1000000) != 0) {
                int formatVersion = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8); // palette format, 0x4444 is 4 bits per channel
                this.paletteCount = data[dataIndex++] & 0xFF;  //number of palettes to read
                int colorCount = data[dataIndex++] & 0xFF; //number of colors per palette

                this.palettes = new int[this.paletteCount][];
                for (int i = 0; i < this.paletteCount; i++) {
                    this.palettes[i] = new int[colorCount];
                    // Other formats leave the palettes zero-filled.
                    if (formatVersion == 0x4444) {
                        for (int j = 0; j < colorCount; j++) {
                            int color = (data[dataIndex++] & 255) + ((data[dataIndex++] & 255) << 8);
                            // 0xFF0F becomes the same color with alpha 0, so those pixels are
                            // fully transparent.
                            if (color == 0xff0f) {
                                color = 0x0f0f;
                            }
                            if ((color & 0xf000) != 0xf000) {
                                this.hasAlpha = true;
                            }

                            // Each 4-bit channel fills both nibbles of its byte, e.g. 0xF48C
                            // becomes 0xFF4488CC.
                            this.palettes[i][j] =
                                    (color & 0xf000) << 16
                                    | (color & 0xf000) << 12
                                    | (color & 0x0f00) << 12
                                    | (color & 0x0f00) << 8
                                    | (color & 0x00f0) << 8
                                    | (color & 0x00f0) << 4
                                    | (color & 0x000f) << 4
                                    | color & 0x000f;
                        }
                    }
                }
                this.encoding = (short) ((data[dataIndex++] & 255) + ((data[dataIndex++] & 255) << 8));

                if (this.encoding == 25840) {   //parse indexed rle shift
                    // indexShift becomes the bit count needed for colorCount - 1 and indexMask
                    // that many one bits, e.g. 16 colors give shift 4 and mask 15, a single color
                    // gives 0 and 0.
                    int bits = colorCount - 1;
                    this.indexMask = 1;
                    for (this.indexShift = 0; bits != 0; ++this.indexShift) {
                        bits >>= 1;
                        this.indexMask <<= 1;
                    }
                    --this.indexMask;
                }

                // Two passes: the first walks the size-prefixed blocks without moving dataIndex to
                // total their sizes and note each block's offset, the second copies each block
                // into the new pixelData.
                if (this.partCount > 0) {
                    this.pixelOffsets = new short[this.partCount];
                    int count = 0;

                    int pos = dataIndex;
                    for (int i = 0; i < this.partCount; i++) {

                        int size = (data[pos++] & 0xFF) + ((data[pos] & 0xFF) << 8);
                        this.pixelOffsets[i] = (short) count;
                        // pos sat on the size's high byte, so it moves one past it and then over
                        // the block.
                        pos = ++pos + size;
                        count += size;
                    }

                    this.pixelData = new byte[count];

                    for (int i = 0; i < this.partCount; i++) {
                        pos = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                        System.arraycopy(data, dataIndex, this.pixelData, this.pixelOffsets[i], pos);
                        dataIndex += pos;
                    }
                }
            }

            // Flag 0x20000000: a size-prefixed PNG, then per palette its colors as RGB triples
            // plus 4 bytes and its alpha bytes plus 4 bytes, patched into the PNG before it is
            // decoded. A color count byte of 0 means 256.
            if ((this.flags & 0x20000000) != 0) {

                int length = (data[dataIndex++] & 0xFF) + ((data[dataIndex++] & 0xFF) << 8);
                byte[] imageData = new byte[length];
                System.arraycopy(data, dataIndex, imageData, 0, length);
                dataIndex += length;
                int paletteCount = data[dataIndex++] & 0xFF;
                length = data[dataIndex++] & 0xFF;
                if (length == 0) {
                    length = 256;
                }

                this.frameImages = new Image[paletteCount][];

                for (int i = 0; i < paletteCount; i++) {
                    // The transform argument sets the length of each palette's image array; only
                    // entry 0 is filled.
                    this.frameImages[i] = new Image[transform];
                    byte[] palData = new byte[length * 3 + 4];
                    System.arraycopy(data, dataIndex, palData, 0, length * 3 + 4);
                    dataIndex += length * 3 + 4;

                    byte[] alphaData = new byte[length + 4];
                    System.arraycopy(data, dataIndex, alphaData, 0, length + 4);
                    dataIndex += length + 4;
                    // The palette goes at byte 41, after the 8-byte signature, the 25-byte header
                    // chunk and the palette chunk's length and type, so the 4 extra bytes land on
                    // its CRC; alpha starts 8 bytes after, past the next chunk's length and type.
                    System.arraycopy(palData, 0, imageData, 41, palData.length);
                    System.arraycopy(alphaData, 0, imageData, 41 + palData.length + 8, alphaData.length);
                    this.frameImages[i][0] = Image.createImage(imageData, 0, imageData.length);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes slot's box as x 0, y 0 and its unsigned width and height.
     */
    final void getPartSize(int[] rect, int slot) {
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = this.widths[slot] & 0xFF;
        rect[3] = this.heights[slot] & 0xFF;
    }

    /**
     * Writes bounds (left, top, right, bottom) into out[0..3] as a box relative to (x, y), flipped
     * by transform. With a box given, it is the box-th partTable rectangle of slot, or all
     * zeros when box is past the slot's entries. E.g. x = 0 and a rectangle at x 2 with width 8
     * give 2..10, or -10..-2 when mirrored.
     */
    final void computeBounds(int[] out, int slot, int box, int transform, int x, int y) {
        if (box != -1) {
            box += this.frameDataOffsets[slot];
            if (this.frameDataOffsets[slot + 1] <= box) {
                out[3] = 0;
                out[2] = 0;
                out[1] = 0;
                out[0] = 0;
            } else {
                int pos = box << 2;
                int x2 = this.partTable[pos++];
                int y2 = this.partTable[pos++];
                int w = (this.partTable[pos++] & 0xFF);
                int h = (this.partTable[pos] & 0xFF);
                // x and y are subtracted, so callers pass negated offsets; a flipped box is
                // measured from its far edge.
                y2 = (transform & 2) != 0 ? y + (y2 + h) : y - y2;
                x2 = (transform & 1) != 0 ? x + (x2 + w) : x - x2;
                out[0] = -x2;
                out[1] = -y2;
                out[2] = out[0] + w;
                out[3] = out[1] + h;
            }
        } else {
            // With box -1, the box is the union of all sub-part rectangles, recursing into
            // nested compound parts. It starts empty at the origin, so the origin is always
            // inside.
            int left = 0;
            int top = 0;
            int w = 0;
            int h = 0;
            int count = (this.subPartCounts[slot] & 0xFF);
            for (int i = 0; i < count; i++) {
                int base = (this.subPartStart[slot] + i) << 2;
                int attr = this.partData[base + 3] & 0xff;
                int part = (this.partData[base] & 0xff) | (attr & 0xc0) << 2;
                if ((attr & 16) != 0) {
                    // The recursive call overwrites out, which then serves as this sub-part's
                    // rectangle, placed at its offset and flipped by its attributes.
                    computeBounds(out, part, -1, attr & 0xf, -this.partData[base + 1], -this.partData[base + 2]);
                } else {
                    out[0] = this.partData[base + 1];
                    out[1] = this.partData[base + 2];
                    out[2] = out[0] + (this.widths[part] & 255);
                    out[3] = out[1] + (this.heights[part] & 255);
                }

                // The union grows left and up by widening w and h so the right and bottom edges
                // stay fixed, then right and down. E.g. a first rectangle (-4, 2) to (6, 10) gives
                // left -4, top 0, w 10, h 10.
                if (out[0] < left) {
                    w = left + w - out[0];
                    left = out[0];
                }

                if (out[1] < top) {
                    h = top + h - out[1];
                    top = out[1];
                }

                if (out[2] > left + w) {
                    w = out[2] - left;
                }

                if (out[3] > top + h) {
                    h = out[3] - top;
                }
            }

            // The union is then placed and flipped by this level's transform the same way as a
            // single rectangle.
            y = (transform & 2) != 0 ? y + (top + h) : y - top;
            x = (transform & 1) != 0 ? x + (left + w) : x - left;
            out[0] = -x;
            out[1] = -y;
            out[2] = out[0] + w;
            out[3] = out[1] + h;
        }

    }

    /**
     * Resolves the frame's slot and offset from its 5-byte entry and hands them to computeBounds.
     * The offset is negated unless flipped because computeBounds subtracts it, e.g. dx 5 moves the
     * box 5 right, or 5 left with transform bit 0 set.
     */
    final void computeFrameBounds(int[] buffer, int seq, int frame, int box, int transform, int options, int max) {
        int base = (this.sequenceStart[seq] + frame) * 5;
        int slot = (this.frameTable[base] & 0xff) | (this.frameTable[base + 4] & 0xc0) << 2;
        int x2 = (transform & 1) != 0 ? this.frameTable[base + 2] : -this.frameTable[base + 2];
        int y2 = (transform & 2) != 0 ? this.frameTable[base + 3] : -this.frameTable[base + 3];
        transform = transform ^ this.frameTable[base + 4] & 0xf;
        this.computeBounds(buffer, slot, box, transform, x2, y2);
    }

    /**
     * Splits msg into lines, breaking before a word that would bring a line to 638 pixels or more,
     * and draws them one below another through drawText. Breaks fall at a space, comma or period,
     * or at '^', which forces one; with g null only the layout and lineCount are computed.
     */
    final int drawWrapped(Graphics g, String msg, int x, int y, int options) {
        // Wrap text over several lines
        int length = msg.length();
        // Pairs of start and end indices, one pair per line, room for 750 lines. offset points at
        // the current line's end slot; each break point rewrites it and the next start
        // provisionally, and moving offset by 2 keeps them.
        int[] positions = new int[1500];
        int extent = 0;     // width since the last possible break
        int lineWidth = 0;  // width of the current line up to that break
        int offset = 1;
        positions[0] = 0;

        // Determinate line breaks
        for (int i = 0; i < length; i++) {
            char ch = msg.charAt(i);
            if (ch != '{' && ch != '}') {
                // A forced break first keeps the last break point if the pending word overflows,
                // so that word gets its own line, then ends the line at '^' and starts the next
                // after it.
                if (ch == '^') {
                    // Break line
                    if (lineWidth + extent >= 638) {
                        offset += 2;
                        positions[offset++] = i;
                        positions[offset++] = i + 1;
                        lineWidth = 0;
                        extent = 0;
                    } else {
                        positions[offset++] = i;
                        positions[offset++] = i + 1;
                        extent = 0;
                        lineWidth = 0;
                    }
                } else {
                    int index = glyphIndex(ch);
                    int pxWidth;
                    if (index <= 0) {
                        pxWidth = this.widths[1] & 0xFF;
                    } else {
                        index = this.partData[index << 2] & 0xFF;
                        pxWidth = (this.widths[index] & 0xFF) + this.partData[1];
                    }

                    extent += pxWidth;
                    // At a break point the pending word is committed; a space ends the line before
                    // itself, a comma or period after itself, and the next line would start after
                    // either.
                    if (ch == ' ' || ch == ',' || ch == '.' || i == length - 1) {
                        // If the word would reach 638 pixels, the previous break point's end and
                        // start are kept and this word begins a new line; e.g. line width 600 plus
                        // a 50-pixel word gives 650, so the word moves down.
                        if (lineWidth + extent >= 638) {
                            // Start a new line with this word
                            offset += 2;
                            lineWidth = 0;
                        }
                        if (ch == ' ') {
                            positions[offset] = i;
                        } else {
                            positions[offset] = i + 1;
                        }
                        positions[offset + 1] = i + 1;
                        lineWidth += extent;
                        extent = 0;
                    }
                }
            }
        }
        // The last line always ends at the string's end, replacing its provisional end.
        positions[offset++] = length;

        // Two entries per line, e.g. offset 6 after the final store gives 3 lines.
        int lineCount = offset >> 1;
        SpriteSheet.lineCount = lineCount;
        // Line pitch is slot 1's height plus lineGap. Bottom alignment lifts the block by all but
        // one line and middle alignment by half that, e.g. 3 lines of 20 lift it by 40 or 20.
        int lineHeight = lineGap + (this.heights[1] & 0xFF);
        if ((options & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((options & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        if (g != null) {  // without graphics only the layout is computed
            int lastLine = SpriteSheet.lineCount;
            // A positive maxLines shows at most that many lines from startLine; the end is clamped
            // to the line count.
            if (maxLines > 0) {
                lastLine = startLine + maxLines;
            }
            if (lastLine > SpriteSheet.lineCount) {
                lastLine = SpriteSheet.lineCount;
            }

            // Draw lines
            for (int i = startLine; i < lastLine; i++) {
                textStart = positions[i << 1];
                textEnd = positions[(i << 1) + 1];
                // drawText also applies options to each line, so horizontal alignment works per
                // line.
                drawText(g, msg, x, y + (i - startLine) * lineHeight, options);
            }
        }

        // Reset so later drawText calls draw whole strings.
        textStart = SpriteSheet.textEnd = -1;
        // Below the last line, e.g. y 100 with 3 lines of 20 gives 160; with bottom alignment it
        // is the adjusted y less maxLineHeight as last set by drawText.
        return ((options & 32) != 0 ? y - maxLineHeight : y + (lineCount * lineHeight));
    }

    /**
     * Used by later draws until drawText meets a brace.
     */
    final void setCurrentPalette(int s) {
        this.currentPalette = s;
    }
}
