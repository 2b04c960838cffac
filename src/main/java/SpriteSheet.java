/*
 * Holds a sprite sheet read from a stream: per-frame sizes and source offsets, plus several sets
 * that each have one PNG and several palettes. selectPalette patches the chosen palette into the
 * set's PNG bytes, decodes them, and caches the resulting Image per set and palette. drawFrame
 * then cuts the frame rectangle out of that image. compact can instead pre-cut every frame of
 * every palette into separate Images, which drawFrame then indexes directly. read ends by
 * selecting set 0, palette 0, so a returned sheet can draw right away.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    private short frameCount;
    /**
     * Width and height, two shorts per frame.
     */
    private short[] frameRects;
    /**
     * x and y of each frame inside the set image, two shorts per frame.
     */
    private short[] pixelRects;
    private byte setCount;
    private byte[] paletteCounts;
    private short[] paletteLengths;
    private byte[][] paletteData;
    private byte[][] pngData;
    private Image[][] imageCache;
    /**
     * Per set, frameCount Images for each palette, filled by compact.
     */
    private Image[][] setImages;
    private int currentSet, currentPalette;
    private byte paletteTotal;
    private short paletteLength;
    private byte[] activePalette, activePng;
    private Image activeImage;
    private Image[] frameImages;
    private boolean compacted;

    /**
     * Selects a set and a palette within it. Repeat calls are free. A palette index is checked
     * against the new set's palette count, after switching sets.
     */
    public void selectPalette(int setIndex, int paletteIndex) {
        if (setIndex == currentSet && paletteIndex == currentPalette) {
            return;
        } else if (setIndex < 0 || setIndex >= setCount) {
            throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
        }

        boolean setChanged = false;
        if (setIndex != currentSet) {
            setChanged = true;
            currentSet = setIndex;
            paletteTotal = paletteCounts[currentSet];
            if (!compacted) {
                paletteLength = paletteLengths[currentSet];
                activePalette = paletteData[currentSet];
                activePng = pngData[currentSet];
            }
        }

        if (paletteIndex < 0 || paletteIndex >= paletteTotal) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }

        if (paletteIndex == currentPalette && !setChanged) {
            return;
        }
        currentPalette = paletteIndex;

        // A null activeImage sends drawFrame to the pre-cut frameImages branch.
        activeImage = null;

        if (compacted) {
            frameImages = setImages[currentSet];
            return;
        }

        if (imageCache[currentSet][currentPalette] != null) {
            activeImage = imageCache[currentSet][currentPalette];
            return;
        }

        patchPalette(activePng, activePalette, currentPalette, paletteLength);

        // Decodes the PNG bytes that patchPalette has just rewritten in place. Every palette of a
        // set shares one byte buffer.
        imageCache[currentSet][currentPalette] = Image.createImage(pngData[currentSet], 0, pngData[currentSet].length);
        activeImage = imageCache[currentSet][currentPalette];

        boolean full = true;
        for (int i = 0; i < paletteTotal; i++) {
            if (imageCache[currentSet][i] == null) {
                full = false;
                break;
            }
        }
        // Once every palette of a set is cached, its source bytes are no longer needed and are
        // dropped.
        if (full) {
            paletteData[currentSet] = null;
            pngData[currentSet] = null;
        }
    }

    /**
     * Walks the PNG chunks that follow the 8-byte signature. Each chunk is a 4-byte big-endian
     * length, a 4-byte type, the data and a 4-byte CRC, hence the step of 8 + len + 4. At the
     * chunk whose type matches the four tested bytes, the chosen palette's bytes are copied over
     * its data and its CRC is recomputed, so the chunk stays consistent.
     */
    private void patchPalette(byte[] aImage, byte[] aPalettes, int paletteIndex, int entrySize) {
        int pos = 8;

        while (true) {
            final int len = ((aImage[pos] & 255) << 24) + ((aImage[pos + 1] & 255) << 16)
                    + ((aImage[pos + 2] & 255) << 8) + (aImage[pos + 3] & 255);
            if (aImage[pos + 4] == 80 && aImage[pos + 5] == 76 && aImage[pos + 6] == 84 && aImage[pos + 7] == 69) {
                System.arraycopy(aPalettes, paletteIndex * entrySize, aImage, pos + 4 + 4, len);
                writeCrc(aImage, pos + 4, 4 + len);
                return;
            }
            pos += 8 + len + 4;
        }
    }
    private static int[] crcTable = null;

    /**
     * Lookup table for the CRC-32 used by PNG chunks, built on first use by writeCrc.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int k = 0; k < 8; k++) {
                if ((crc & 1) == 1) {
                    // Shift binds tighter than ^, so the constant is XORed with (crc >>> 1).
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[n] = crc;
        }
    }

    /**
     * The range covers the chunk type and data, and the result is stored big-endian in the four
     * bytes right after them, where the chunk's CRC sits.
     */
    private static void writeCrc(byte[] aImage, int start, int length) {
        int crc = 0xffffffff;
        final int end = length + start;

        if (crcTable == null) {
            buildCrcTable();
        }

        for (int i = start; i < end; i++) {
            // & 255 keeps only the low 8 bits, so the sign extension of the byte does not change
            // the index.
            crc = crcTable[(crc ^ aImage[i]) & 255] ^ crc >>> 8;
        }

        crc ^= 0xffffffff;
        aImage[end] = (byte) ((crc & 0xff000000) >> 24);
        aImage[end + 1] = (byte) ((crc & 0xff0000) >> 16);
        aImage[end + 2] = (byte) ((crc & 0xff00) >> 8);
        aImage[end + 3] = (byte) (crc & 0xff);
    }

    public short getKey() {
        // Packs the set and palette into one short, with the low 8 bits of each.
        return (short) (((currentSet & 0xFF) << 8) | (currentPalette & 0xFF));
    }

    public void drawFrame(Graphics g, int frNo, int x, int y, int anchor, int transform) {
        final short fW = frameRects[frNo << 1];
        final short fH = frameRects[(frNo << 1) + 1];
        if (activeImage == null) {
            // Pre-cut images are laid out frameCount per palette, so the index is frNo +
            // frameCount * currentPalette.
            GameCanvas.drawImageRotated(g, frameImages[frNo + (frameCount * currentPalette)], 0, 0, fW, fH, x, y, anchor, transform);
        } else {
            final short iX = pixelRects[frNo << 1];
            final short iY = pixelRects[(frNo << 1) + 1];
            GameCanvas.drawImageRotated(g, activeImage, iX, iY, fW, fH, x, y, anchor, transform);
        }
    }

    /**
     * Cuts each frame of each palette into its own Image in palette-major order, so index palette
     * * frameCount + frame matches drawFrame. With strip true, compacted is set and the PNG and
     * palette sources and the per-palette cache are dropped. With strip false, drawing keeps using
     * the full cached images. Returns the array the sheet keeps.
     */
    public Image[][] compact(boolean strip) {
        for (int set = 0; set < setCount; set++) {
            int idx = 0;
            // Uses paletteTotal, which selectPalette updates when the set changes. Each set is
            // therefore cut using its own palette count.
            for (int palette = 0; palette < paletteTotal; palette++) {
                selectPalette(set, palette);
                for (int frame = 0; frame < frameCount; frame++) {
                    final short iX = pixelRects[frame << 1];
                    final short iY = pixelRects[(frame << 1) + 1];
                    final short fW = frameRects[frame << 1];
                    final short fH = frameRects[(frame << 1) + 1];
                    // Copies that rectangle of the full palette image with no transform.
                    setImages[set][idx++] = Image.createImage(activeImage, iX, iY, fW, fH, 0);
                }
            }
        }

        compacted = strip;
        if (strip) {
            pixelRects = null;
            paletteData = null;
            paletteLengths = null;
            pngData = null;
            imageCache = null;
            activePalette = null;
            activePng = null;
            activeImage = null;
        }
        // Resetting both to -1 forces the next selectPalette to reload state, not return early.
        currentPalette = currentSet = -1;
        selectPalette(0, 0);
        return setImages;
    }

    public int getFrameWidth(int frNo) {
        return frameRects[frNo << 1];
    }

    public int getFrameHeight(int frNo) {
        return frameRects[(frNo << 1) + 1];
    }

    /**
     * Stream layout in DataInputStream's big-endian order: frame count, width/height per frame,
     * x/y per frame, set count, then for each set its palette count, palette length, count times
     * length palette bytes, an int PNG length and the PNG bytes.
     */
    public static SpriteSheet read(DataInputStream dis) throws Exception {
        SpriteSheet aSheet = new SpriteSheet();
        // Read complete image into memory
        aSheet.frameCount = dis.readShort();
        aSheet.frameRects = new short[aSheet.frameCount << 1];
        for (int i = 0; i < aSheet.frameCount; i++) {
            aSheet.frameRects[i << 1] = dis.readShort();
            aSheet.frameRects[(i << 1) + 1] = dis.readShort();
        }
        aSheet.pixelRects = new short[aSheet.frameCount << 1];
        for (int i = 0; i < aSheet.frameCount; i++) {
            aSheet.pixelRects[i << 1] = dis.readShort();
            aSheet.pixelRects[(i << 1) + 1] = dis.readShort();
        }

        aSheet.setCount = dis.readByte();
        aSheet.paletteCounts = new byte[aSheet.setCount];
        aSheet.paletteLengths = new short[aSheet.setCount];
        aSheet.paletteData = new byte[aSheet.setCount][];
        aSheet.pngData = new byte[aSheet.setCount][];
        aSheet.imageCache = new Image[aSheet.setCount][];
        aSheet.setImages = new Image[aSheet.setCount][];
        for (int i = 0; i < aSheet.setCount; i++) {
            aSheet.paletteCounts[i] = dis.readByte();
            aSheet.imageCache[i] = new Image[aSheet.paletteCounts[i]];
            aSheet.paletteLengths[i] = dis.readShort();
            aSheet.paletteData[i] = new byte[aSheet.paletteCounts[i] * aSheet.paletteLengths[i]];
            dis.readFully(aSheet.paletteData[i]);
            aSheet.pngData[i] = new byte[dis.readInt()];
            dis.readFully(aSheet.pngData[i]);
            aSheet.setImages[i] = new Image[aSheet.frameCount * aSheet.paletteCounts[i]];
        }

        // The -1 values stop selectPalette(0, 0) from returning early, so the first image is
        // decoded.
        aSheet.currentPalette = aSheet.currentSet = -1;
        aSheet.selectPalette(0, 0);

        return aSheet;
    }

    /**
     * Drops every array and image; after this, drawing or selecting a palette on this sheet throws
     * NullPointerException.
     */
    public void release() {
        frameRects = null;
        pixelRects = null;
        paletteCounts = null;
        paletteLengths = null;
        paletteData = null;
        pngData = null;
        imageCache = null;
        setImages = null;
        activePalette = null;
        activePng = null;
        activeImage = null;
        frameImages = null;
    }
}
