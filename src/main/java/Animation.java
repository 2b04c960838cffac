import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One record of /bin/animation.bin: the sprite sheets it owns, its frames (parts and two boxes)
 * and its actions (a movement record and a list of sequence entries).
 *
 * Record: byte S, S SpriteSheet records; short F, F frames of {byte P, P parts of {byte sheet,
 * short module, short dx, short dy, byte transform}, short box1[4], short box2[4]}; short A, A
 * actions of {byte vx, vy, ax, ay, spare; short K; K entries of {short word0, short word1}}.
 * word0: bits 0-9 frame, bits 10-14 duration in ticks, bit 15 key frame. word1: bits 0-3 next
 * action, bits 4-7 duration, bits 8-11 move delta (the pull values of pullToward).
 */
public class Animation {

    /**
     * Per action, the number of sequence entries; each entry is two shorts of sequenceData,
     * starting at actionOffsets.
     */
    public short[] actionCounts;
    public short[] actionOffsets;
    /**
     * Each action's own index, set once at read.
     */
    public short[] actionStarts;
    public short[] sequenceData;
    /**
     * Five bytes per action: vx, vy, ax, ay and the spare byte.
     */
    public byte[] actionMotion;

    private SpriteSheet[] sheets;
    // Per frame: runs of {sheet, module, dx, dy, transform}
    private short[][] frameParts;
    // Per frame: box1 l,t,r,b then box2 l,t,r,b
    private short[] frameBoxes;
    /**
     * getBoxes returns these arrays, so the next call of the same kind overwrites what an earlier
     * call returned.
     */
    private short[] bodyBox = new short[4];
    private short[] attackBox = new short[4];

    // Transform composed with a horizontal flip, in the drawImageRotated numbering
    private static final byte[] flipTransform = {4, 7, 5, 6, 0, 2, 3, 1};

    public Animation() {
    }

    public static Animation read(DataInputStream dis) throws Exception {
        Animation anim = new Animation();
        // The count is a signed byte, so a record holds at most 127 sheets.
        anim.sheets = new SpriteSheet[dis.readByte()];
        for (int i = 0; i < anim.sheets.length; i++) {
            anim.sheets[i] = SpriteSheet.read(dis);
        }
        int frameCount = dis.readShort();
        anim.frameParts = new short[frameCount][];
        // Eight shorts per frame, so frame i's boxes start at i * 8.
        anim.frameBoxes = new short[frameCount << 3];
        for (int i = 0; i < frameCount; i++) {
            // Five shorts per part; the part count is a signed byte, so a frame holds at most 127
            // parts.
            short[] parts = new short[dis.readByte() * 5];
            for (int j = 0; j < parts.length; j += 5) {
                parts[j] = dis.readByte();
                parts[j + 1] = dis.readShort();
                parts[j + 2] = dis.readShort();
                parts[j + 3] = dis.readShort();
                parts[j + 4] = dis.readByte();
            }
            anim.frameParts[i] = parts;
            for (int j = 0; j < 8; j++) {
                anim.frameBoxes[(i << 3) + j] = dis.readShort();
            }
        }
        int actionCount = dis.readShort();
        anim.actionCounts = new short[actionCount];
        anim.actionOffsets = new short[actionCount];
        anim.actionStarts = new short[actionCount];
        anim.actionMotion = new byte[actionCount * 5];
        // Sized for two entries (four words) per action to begin with, and grown below when an
        // action needs more.
        short[] seq = new short[actionCount << 2];
        int used = 0;
        for (int a = 0; a < actionCount; a++) {
            // readFully fills all five bytes even when the stream delivers fewer per read (see
            // DataTest).
            dis.readFully(anim.actionMotion, a * 5, 5);
            anim.actionStarts[a] = (short) a;
            anim.actionCounts[a] = dis.readShort();
            anim.actionOffsets[a] = (short) used;
            int words = anim.actionCounts[a] << 1;
            if (used + words > seq.length) {
                // Doubles the size needed so growth stays rare: with used 40 and words 20 the new
                // array holds 120.
                short[] grown = new short[(used + words) << 1];
                System.arraycopy(seq, 0, grown, 0, used);
                seq = grown;
            }
            for (int j = 0; j < words; j++) {
                seq[used++] = dis.readShort();
            }
        }
        // Trimmed to exactly the words read.
        anim.sequenceData = new short[used];
        System.arraycopy(seq, 0, anim.sequenceData, 0, used);
        return anim;
    }

    /**
     * After this the object holds no tables; a second call skips the sheets, since sheets is then
     * null.
     */
    public void release() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].release();
            }
        }
        sheets = null;
        frameParts = null;
        frameBoxes = null;
        actionCounts = null;
        actionOffsets = null;
        actionStarts = null;
        sequenceData = null;
        actionMotion = null;
    }

    // index of the entry's first word; seq is clamped into the action's range
    private int entry(int action, int seq) {
        // Example: offset 10 and count 3 with seq 5 clamps to entry 2, the first word at 14.
        if (seq >= actionCounts[action]) {
            seq = actionCounts[action] - 1;
        }
        if (seq < 0) {
            seq = 0;
        }
        return actionOffsets[action] + (seq << 1);
    }

    private int frameOf(int action, int seq) {
        // The low ten bits are the frame index, 0-1023.
        return sequenceData[entry(action, seq)] & 0x3FF;
    }

    // kind 1 is the body box, kind 2 the attack box; each kind has its own result array
    public short[] getBoxes(byte kind, int action, int seq) {
        short[] out = kind == 1 ? bodyBox : attackBox;
        // Frame f's boxes start at f * 8: the body box is the first four shorts, the attack box
        // the next four. Any kind other than 1 reads the attack box.
        System.arraycopy(frameBoxes, (frameOf(action, seq) << 3) + (kind == 1 ? 0 : 4), out, 0, 4);
        return out;
    }

    public boolean checkSequenceFlag(int action, int seq) {
        return (sequenceData[entry(action, seq)] & 0x8000) != 0;
    }

    public int getMoveDelta(int action, int seq) {
        // The shift sign-extends a negative short, but the mask keeps only bits 8-11.
        return (sequenceData[entry(action, seq) + 1] >> 8) & 15;
    }

    public int getDuration(int action, int seq) {
        return (sequenceData[entry(action, seq) + 1] >> 4) & 15;
    }

    public int getNextAction(int action, int seq) {
        return sequenceData[entry(action, seq) + 1] & 15;
    }

    /**
     * One palette key per sheet, all zero to start; draw splits each key into a high byte and a
     * low byte for selectPalette.
     */
    public short[] createSuitInfo() {
        return new short[sheets.length];
    }

    /**
     * Advances an effect's playback state: st[0] is the entry, st[1] the ticks spent in it. It is
     * back at {0,0} once per complete loop.
     */
    public void advance(int action, short[] st) {
        st[1]++;
        // Bits 10-14 give the duration. A duration of 0 counts as 1, so each entry lasts at least
        // one call.
        int duration = (sequenceData[entry(action, st[0])] >> 10) & 0x1F;
        if (st[1] >= (duration < 1 ? 1 : duration)) {
            st[1] = 0;
            st[0]++;
            if (st[0] >= actionCounts[action]) {
                st[0] = 0;
            }
        }
    }

    public void draw(Graphics g, int action, int seq, int x, int y, boolean flipX) {
        draw(g, action, seq, x, y, flipX, null);
    }

    public void draw(Graphics g, int action, int seq, int x, int y, boolean flipX, short[] suit) {
        short[] parts = frameParts[frameOf(action, seq)];
        for (int i = 0; i < parts.length; i += 5) {
            SpriteSheet sheet = sheets[parts[i]];
            // A null suit draws every sheet with key 0.
            int key = suit == null ? 0 : suit[parts[i]];
            // The sheets are shared by every actor of this animation, so the set is always chosen.
            sheet.selectPalette((key >> 8) & 0xFF, key & 0xFF);
            int module = parts[i + 1];
            int dx = parts[i + 2];
            int transform = parts[i + 4];
            if (flipX) {
                // Transforms 1, 3, 6 and 7 turn the module, so its height is the drawn width.
                boolean turned = transform == 1 || transform == 3 || transform >= 6;
                // Mirrors the part about x: dx 5 with width 20 becomes -25, so the part then ends
                // 5 pixels left of x.
                dx = -dx - (turned ? sheet.getFrameHeight(module) : sheet.getFrameWidth(module));
                transform = flipTransform[transform];
            }
            // 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
            sheet.drawFrame(g, module, x + dx, y + parts[i + 3], 20, transform);
        }
    }
}
