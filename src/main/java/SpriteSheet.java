import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    private short frameCount;
    private short[] frameRects;
    private short[] pixelRects;
    private byte paletteCount;
    private byte[] paletteSizes;
    private short[] paletteOffsets;
    private byte[][] paletteData;
    private byte[][] paletteRaw;
    private Image[][] imageCache;
    private Image[][] setImages;
    private int currentSet, currentFrame;
    private byte frameTotal;
    private short paletteOffset;
    private byte[] activePalette, activeRaw;
    private Image activeImage;
    private Image[] frameImages;
    private boolean compacted;

    /**
     * Selects a palette set and a frame within it. Repeat calls are free. A frame index is checked
     * against the new set's frame count, after switching sets.
     */
    public void setFrame(int paletteIndex, int frameIndex) {
        if (paletteIndex == currentSet && frameIndex == currentFrame) {
            return;
        } else if (paletteIndex < 0 || paletteIndex >= paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
        }

        boolean paletteChanged = false;
        if (paletteIndex != currentSet) {
            paletteChanged = true;
            currentSet = paletteIndex;
            frameTotal = paletteSizes[currentSet];
            if (!compacted) {
                paletteOffset = paletteOffsets[currentSet];
                activePalette = paletteData[currentSet];
                activeRaw = paletteRaw[currentSet];
            }
        }

        if (frameIndex < 0 || frameIndex >= frameTotal) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }

        if (frameIndex == currentFrame && !paletteChanged) {
            return;
        }
        currentFrame = frameIndex;

        activeImage = null;

        // Compacted sheets draw from pre-cut images only. activeImage stays null, which makes
        // drawFrame use frameImages.
        if (compacted) {
            frameImages = setImages[currentSet];
            return;
        }

        if (imageCache[currentSet][currentFrame] != null) {
            activeImage = imageCache[currentSet][currentFrame];
            return;
        }

        patchPalette(activeRaw, activePalette, currentFrame, paletteOffset);

        // Decodes the PNG bytes that patchPalette has just rewritten in place. Every frame of a
        // set shares one byte buffer.
        imageCache[currentSet][currentFrame] = Image.createImage(paletteRaw[currentSet], 0, paletteRaw[currentSet].length);
        activeImage = imageCache[currentSet][currentFrame];

        boolean full = true;
        for (int i = 0; i < frameTotal; i++) {
            if (imageCache[currentSet][i] == null) {
                full = false;
                break;
            }
        }
        // Once every frame of a set is cached, its source bytes are no longer needed and are
        // dropped.
        if (full) {
            paletteData[currentSet] = null;
            paletteRaw[currentSet] = null;
        }
    }

    /**
     * Walks the PNG chunks after the 8-byte signature. Each chunk is length, type, data and CRC.
     * When it finds the PLTE chunk, it overwrites the data with entry paletteIndex and fixes the
     * CRC. The scan has no end check, so the image must contain PLTE.
     */
    private void patchPalette(byte[] aImage, byte[] aPalettes, int paletteIndex, int entrySize) {
        int pos = 8;

        while (true) {
            final int len = ((aImage[pos] & 255) << 24) + ((aImage[pos + 1] & 255) << 16)
                    + ((aImage[pos + 2] & 255) << 8) + (aImage[pos + 3] & 255);
            if (aImage[pos + 4] == 80 && aImage[pos + 5] == 76 && aImage[pos + 6] == 84 && aImage[pos + 7] == 69) {
                System.arraycopy(aPalettes, paletteIndex * entrySize, aImage, pos + 4 + 4, len);
                // The CRC covers the type and the data, as PNG requires, and is written just after
                // them.
                writeCrc(aImage, pos + 4, 4 + len);
                return;
            }
            pos += 8 + len + 4;
        }
    }
    private static int[] crcTable = null;

    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int k = 0; k < 8; k++) {
                if ((crc & 1) == 1) {
                    // Standard reflected CRC-32 (PNG/zlib) polynomial. The table is built lazily
                    // on first use.
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[n] = crc;
        }
    }

    private static void writeCrc(byte[] aImage, int start, int length) {
        int crc = 0xffffffff;
        final int end = length + start;

        if (crcTable == null) {
            buildCrcTable();
        }

        for (int i = start; i < end; i++) {
            crc = crcTable[(crc ^ aImage[i]) & 255] ^ crc >>> 8;
        }

        crc ^= 0xffffffff;
        aImage[end] = (byte) ((crc & 0xff000000) >> 24);
        aImage[end + 1] = (byte) ((crc & 0xff0000) >> 16);
        aImage[end + 2] = (byte) ((crc & 0xff00) >> 8);
        aImage[end + 3] = (byte) (crc & 0xff);
    }

    public short getKey() {
        // Packs the set and frame into one short, with the low 8 bits of each.
        return (short) (((currentSet & 0xFF) << 8) | (currentFrame & 0xFF));
    }

    public void drawFrame(Graphics g, int frNo, int x, int y, int flipX, int flipY) {
        final short fW = frameRects[frNo << 1];
        final short fH = frameRects[(frNo << 1) + 1];
        if (activeImage == null) {
            // Pre-cut images are laid out frameCount per palette frame, so the index is frNo +
            // frameCount * currentFrame.
            GameCanvas.drawImageRotated(g, frameImages[frNo + (frameCount * currentFrame)], 0, 0, fW, fH, x, y, flipX, flipY);
        } else {
            final short iX = pixelRects[frNo << 1];
            final short iY = pixelRects[(frNo << 1) + 1];
            GameCanvas.drawImageRotated(g, activeImage, iX, iY, fW, fH, x, y, flipX, flipY);
        }
    }

    /**
     * Cuts every sub-frame of every set into its own image. With strip, the source data is freed
     * and only the cut images remain.
     */
    public Image[][] compact(boolean strip) {
        for (int set = 0; set < paletteCount; set++) {
            int idx = 0;
            // Uses frameTotal, which setFrame updates when the set changes. Each set is therefore
            // cut using its own frame count.
            for (int frame = 0; frame < frameTotal; frame++) {
                setFrame(set, frame);
                for (int key = 0; key < frameCount; key++) {
                    final short iX = pixelRects[key << 1];
                    final short iY = pixelRects[(key << 1) + 1];
                    final short fW = frameRects[key << 1];
                    final short fH = frameRects[(key << 1) + 1];
                    setImages[set][idx++] = Image.createImage(activeImage, iX, iY, fW, fH, 0);
                }
            }
        }

        compacted = strip;
        if (strip) {
            pixelRects = null;
            paletteData = null;
            paletteOffsets = null;
            paletteRaw = null;
            imageCache = null;
            activePalette = null;
            activeRaw = null;
            activeImage = null;
        }
        // Resetting both to -1 forces the next setFrame to reload state, not return early.
        currentFrame = currentSet = -1;
        setFrame(0, 0);
        return setImages;
    }

    public int getFrameWidth(int frNo) {
        return frameRects[frNo << 1];
    }

    public int getFrameHeight(int frNo) {
        return frameRects[(frNo << 1) + 1];
    }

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

        aSheet.paletteCount = dis.readByte();
        aSheet.paletteSizes = new byte[aSheet.paletteCount];
        aSheet.paletteOffsets = new short[aSheet.paletteCount];
        aSheet.paletteData = new byte[aSheet.paletteCount][];
        aSheet.paletteRaw = new byte[aSheet.paletteCount][];
        aSheet.imageCache = new Image[aSheet.paletteCount][];
        aSheet.setImages = new Image[aSheet.paletteCount][];
        for (int i = 0; i < aSheet.paletteCount; i++) {
            aSheet.paletteSizes[i] = dis.readByte();
            aSheet.imageCache[i] = new Image[aSheet.paletteSizes[i]];
            aSheet.paletteOffsets[i] = dis.readShort();
            aSheet.paletteData[i] = new byte[aSheet.paletteSizes[i] * aSheet.paletteOffsets[i]];
            dis.readFully(aSheet.paletteData[i]);
            final int length = dis.readInt();
            aSheet.paletteRaw[i] = new byte[length];
            dis.readFully(aSheet.paletteRaw[i]);
            aSheet.setImages[i] = new Image[aSheet.frameCount * aSheet.paletteSizes[i]];
        }

        aSheet.currentFrame = aSheet.currentSet = -1;
        aSheet.setFrame(0, 0);

        return aSheet;
    }

    public void release() {
        frameRects = null;
        pixelRects = null;
        paletteSizes = null;
        paletteOffsets = null;
        paletteData = null;
        paletteRaw = null;
        imageCache = null;
        setImages = null;
        activePalette = null;
        activeRaw = null;
        activeImage = null;
        frameImages = null;
    }
}
