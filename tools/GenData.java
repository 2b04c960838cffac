/*
 * Builds every output file in memory from the static tables and hands the finished bytes to write.
 * main turns IMAGES into solid-colour PNGs, ANIMS into animation.bin through animations and table,
 * MAPS into map.bin, and SCENES into scenes.bin. config.bin comes last because its scene offsets
 * need the byte length of each scene block. Sprite data for animations and map tiles goes through
 * sheet, which packs modules side by side and encodes them with png, plte and chunk, while table
 * puts a count and an offset index in front of a list of blocks. The static tables are the only
 * state the methods share, and they are only read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the placeholder data of the game into a directory (normally src/main/resources/bin):
 * config.bin, scenes.bin, map.bin, animation.bin and the plain-colour PNGs. Run by hand:
 *   javac -sourcepath src/main/java -d /tmp/gen tools/GenData.java && java -cp /tmp/gen GenData src/main/resources/bin
 * Plain Java SE; of the game it only reads the WeaponData tables.
 */
public class GenData {

    /**
     * ACTIONS is the number of action slots every animation gets (ids 0 to 164) and CLASSES the
     * number of class rows config.bin holds. GROUND is the first tile row that maps fills with
     * ground, and ROWS the height of every map in tiles.
     */
    static final int ACTIONS = 165, CLASSES = 79, GROUND = 16, ROWS = 20;

    // ---- plain images: name, width, height, colour ----
    static final Object[][] IMAGES = {
        {"logo", 120, 60, 0x2050A0}, {"loading", 200, 16, 0x40A040}, {"aim", 176, 65, 0x202020},
        {"red", 46, 20, 0xE02020}, {"yellow", 46, 20, 0xE0E020}, {"win", 200, 60, 0x20A020},
        {"lose", 200, 60, 0xA02020}, {"c1", 186, 82, 0x406080}, {"c2", 186, 82, 0x408060},
        {"c3", 186, 82, 0x604080}, {"c4", 186, 82, 0x806040}, {"c5", 186, 82, 0x608040},
        {"c6", 186, 82, 0x804060}, {"beijing01", 240, 320, 0x303848}, {"beijing03", 240, 121, 0x384050},
        {"UIchaikuai", 240, 318, 0x707070}, {"UIkuqiku", 240, 173, 0x606860}, {"renwutupian", 116, 220, 0x705040},
        {"liangbian", 70, 197, 0x507050}, {"shuzidonghua", 164, 48, 0x909090}, {"UI", 240, 111, 0x505868},
        {"UI002", 88, 10, 0xD0D0D0}, {"UI001", 66, 10, 0xF0F0F0},
    };

    // ---- actor classes: class, animation, draw layer, class flags ----
    static final int[][] CLASS_TABLE = {
        {0, 0, 10, 8}, {1, 3, 20, 0}, {2, 13, 4, 22}, {3, 14, 4, 4}, {5, 15, 4, 0}, {8, 2, 12, 0},
        {9, 2, 12, 2}, {10, 2, 12, 0}, {11, 16, 4, 0}, {12, 2, -1, 0}, {13, 7, 8, 3}, {14, 8, 8, 3},
        {15, 9, 8, 3}, {16, 10, 8, 3}, {17, 11, 8, 3}, {18, 17, 3, 0}, {19, 18, 4, 5}, {36, 1, 6, 0},
        {38, 19, 4, 0}, {40, 12, 8, 1}, {41, 12, 8, 1}, {42, 12, 8, 1}, {43, 12, 8, 1}, {44, 12, 8, 1},
        {75, 20, 6, 0}, {76, 12, 8, 1}, {77, 2, 14, 0}, {6, 21, 4, 0},
    };

    // ---- animations: colour, frames {w, h, dx, dy[, attack box l, t, r, b]}, actions ----
    // A frame {w, h, dx, dy, 0} has no body box: MathUtil.intersects never meets an empty box, so
    // nothing stands in the way of what it shows.
    // Action syntax: ids=entries[@vx,vy,ax,ay]; ids "a,b" or "a-b"; entries "frame.ticks[!]" joined
    // by '+', '!' marking a key frame. A = attack (frame 1 with the attack box, key) then frame 0.
    // Every animation has actions 0..164; those not listed are "0.4".
    static final String FALL = " 4,5=0.30@0,0,0,1 2=0.4@-2";
    /**
     * A frame {w, h, dx, dy} is a block drawn with its top left at dx, dy from the actor, so BODY
     * spans x -8..8 and y -40..0, and boxes turns it into the body box -8, -40, 8, 0. BODY_ATK
     * adds the attack box 8, -30, 22, -18 in front of it.
     */
    static final int[] BODY = {16, 40, -8, -40}, BODY_ATK = {16, 40, -8, -40, 8, -30, 22, -18};
    /**
     * CLIMB reaches 40 pixels below the anchor instead of standing on it, and HANG starts one
     * pixel above it. animations uses them only for hero frames 10 and 11.
     */
    static final int[] CLIMB = {12, 40, -6, 0}, HANG = {16, 40, -8, -1};
    /**
     * The row index is the animation id that CLASS_TABLE column 1 names and that config sets a
     * mask bit for. Only entry 0 has null frames, which animations replaces with the hero's twelve
     * built frames.
     */
    static final Object[][] ANIMS = {
        /* 0 hero, frames made in heroFrames() */ {0x3060E0, null,
            "3=0.30 5=0.4@3 8=0.4@6 11=0.4@2 12=0.6@5 14=0.1@0,-7,0,1 15=0.8@0,-8,0,1"
            + " 16,24,29,30=0.30@0,0,0,1 19=0.1@5,-7,0,1 20=0.8@5,-8,0,1 21=0.30@5,0,0,1 17,23=0.2"
            + " 156,157=1.2!+0.4 158-164=1.2!+0.3 41-47=10.4 59,60,62=11.4 61=11.4@2 83=0.4@2 84=0.4@-2 66=0.4@0,-2 67=0.4@0,2 49,56=0.4@2"},
        /* 1 pickup */ {0x30C030, new int[][] {{16, 16, -8, -16}}, ""},
        /* 2 shots, blasts, sparks */ {0xF0A020, new int[][] {{8, 4, -4, -2, -4, -2, 4, 2},
            {64, 64, -32, -48, -32, -48, 32, 16}, {8, 8, -4, -4}},
            "0-164=2.3 8,34,36,39-41,44,74,80,81=0.4 27,28,30,31=1.3+2.3 2=2.6 45,76,77=2.4"},
        /* 3 crosshair */ {0xFF2020, new int[][] {{16, 16, -8, -8, -4, -4, 4, 4}}, ""},
        /* 4 marker effect */ {0x20E0E0, new int[][] {{24, 24, -12, -12}}, "0-164=0.3"},
        /* 5 muzzle flash */ {0xFFFF80, new int[][] {{12, 12, -6, -6}}, "0-164=0.2"},
        /* 6 puffs and explosion */ {0xC0C0C0, new int[][] {{16, 16, -8, -8}, {48, 48, -24, -24}},
            "0-164=0.3 31=1.6"},
        /* 7 soldier 13 */ {0xA03030, new int[][] {BODY, BODY_ATK}, "10=0.4@1 11=0.4@4 13-15=A" + FALL},
        /* 8 gunman 14 */ {0xA06030, new int[][] {BODY, BODY_ATK},
            "13,27=0.4@1 14,15=0.4@-2 16,18=A" + FALL},
        /* 9 hunter 15 */ {0xA03060, new int[][] {BODY, BODY_ATK},
            "10=0.4@1 11=0.4@4 12=0.4@3 13=1.30@3,-5,0,1 14-16=A" + FALL},
        /* 10 charger 16 */ {0x603030, new int[][] {BODY, BODY_ATK}, "8=0.4@1 9=0.4@5" + FALL},
        /* 11 seeker 17 */ {0x803080, new int[][] {BODY, BODY_ATK}, "9=0.4@1 10=0.4@-2 11-13=A" + FALL},
        /* 12 shooter unit */ {0xB04040, new int[][] {{32, 64, -16, -64}}, "8,10-12=0.3!+0.3"},
        /* 13 crate */ {0x806020, new int[][] {{32, 32, -16, -32}}, "2=0.30@0,0,0,1"},
        /* 14 lift */ {0x606060, new int[][] {{48, 8, -24, -8}}, ""},
        /* 15 rope */ {0xC0A060, new int[][] {{4, 16, -2, 0}}, ""},
        /* 16 searchlight */ {0xFFFFC0, new int[][] {{16, 16, -8, -8}}, ""},
        /* 17 door */ {0x504030, new int[][] {{24, 48, -12, -48}}, ""},
        /* 18 toppling obstacle: action 1 falls to the right (away from a hero on its left), 3 to
           the left, and it lies flat where it can be walked over */ {0x705030, new int[][] {
            {16, 64, -8, -64}, {16, 64, -8, -64, -64, -64, 64, 0}, {64, 16, -64, -16, 0}, {64, 16, 0, -16, 0}},
            "1,3=1.6 2=3.4 4=2.4"},
        /* 19 mine */ {0x404040, new int[][] {{16, 8, -8, -8}}, ""},
        /* 20 hint */ {0x2080FF, new int[][] {{16, 16, -8, -40}}, ""},
        /* 21 pole, hanging from the top of its area to the actor */ {0xA0A0A0, new int[][] {{4, 116, -2, -116}}, ""},
    };

    // The suit sheet each hero weapon action row (WeaponData.weaponActions) draws its gun from
    static final int[] GUN_SHEET = {1, 3, 4, 2, 1, 1};
    // Sets per suit sheet: 1 + the largest WeaponData.weaponStats col 19 among the guns whose col 18
    // names that sheet
    static final int[] SUIT_SETS = {1, 5, 2, 1, 11};

    // ---- maps: width in tiles, then features {x0, y0, x1, y1, tile} (tiles 0 sky, 1 ground, 2 ladder, 3 ledge, 4 hiding place, 5 water) ----
    static final int[] TILE_ATTR = {0, 10, 2, 11, 1, 0}, TILE_COLOUR = {0x80B0E0, 0x706050, 0xC08040, 0x506070, 0x304030, 0x2050C0};
    /**
     * Each feature overwrites an inclusive rectangle after rows GROUND to ROWS - 1 have been
     * filled with ground. So {20, 12, 20, 15, 2} puts a four-tile ladder in column 20 above the
     * ground of map 2, and a sky feature in row 16, such as {61, 16, 63, 16, 0}, cuts a three-tile
     * gap in that ground.
     */
    static final int[][][] MAPS = {
        {{40}},
        {{60}},
        {{60}, {20, 12, 20, 15, 2}, {21, 12, 27, 12, 3}, {45, 16, 45, 16, 4}},
        {{80}, {61, 16, 63, 16, 0}, {64, 12, 68, 12, 3}, {64, 13, 68, 15, 1}, {72, 16, 75, 19, 5}},
        {{30}},
        {{60}, {6, 3, 6, 15, 2}, {7, 3, 9, 3, 1}, {48, 14, 55, 14, 3}, {48, 15, 55, 15, 1}},
    };

    // ---- scenes: flags, then actors {class, flags, action, x, y, l, t, r, b, params from 14...} ----
    // Mode 1 records are 28 shorts, mode 2 records 32 (attr 31 = spawn tick of a wave member).
    static final int F = 8, N = -1;
    /**
     * scene maps the entries of an actor row to record shorts: class to 0, flags to 2, action to 7
     * and every later entry k to k + 5. So x lands in 8, y in 9, the box in 10..13 and params from
     * 14. A row may hold at most 23 entries in mode 1 and 27 in mode 2, or the copy runs past the
     * record; the longest rows here reach exactly those counts.
     */
    static final int[][][] SCENES = {
        {{1},
            {0, 12, 3, 48, 255, 0, 0, 640, 320},
            {13, F | 1, 10, 320, 255, 240, 160, 420, 260, 30, 50, 5, 30, 30, 25},
            {36, F, 68, 180, 255, 160, 200, 200, 260, 20, 0, 0},
            {33, F, 10, 620, 255, 600, 0, 640, 320}},
        {{1},
            {0, 12, 3, 48, 255, 0, 0, 960, 320},
            {2, F, 0, 150, 255, 130, 200, 170, 260},
            {75, F, 0, 100, 255, 80, 200, 140, 260, 0, N, N, 0},
            {36, F, 66, 200, 255, 184, 200, 216, 260, 0, 0, 0},
            {38, F, 0, 280, 255, 264, 240, 296, 260, 10},
            {14, F | 1, 13, 420, 255, 360, 160, 520, 260, 30, 50, 5, 30, 30, 25, 0, 30, N, 13, 0, 0, N, 0},
            {33, F, 9, 700, 255, 690, 200, 710, 260},
            {18, F, 6, 800, 255, 776, 192, 824, 260, 1, 0, 0, N, N, N, N, 1},
            {33, F, 10, 940, 255, 920, 0, 960, 320}},
        {{1},
            {0, 12, 3, 48, 255, 0, 0, 960, 320},
            {19, F, 0, 460, 255, 440, 180, 480, 260, 20, 10},
            {36, F, 70, 250, 255, 234, 200, 266, 260, 0, 100, 0},
            {6, F, 0, 304, 180, 296, 64, 312, 180},
            {15, F | 1, 10, 400, 255, 340, 160, 480, 260, 30, 50, 5, 30, 30, 25},
            {5, F, 0, 500, 64, 496, 64, 504, 224, 0},
            {4, F, 0, 580, 180, 540, 160, 620, 180},
            {16, F | 1, 8, 640, 255, 560, 160, 720, 260, 30, 50, 20, 30, 30, 25, 70},
            {33, F, 10, 940, 255, 920, 0, 960, 320}},
        {{1},
            {0, 12, 3, 48, 255, 0, 0, 1280, 320},
            {11, F, 0, 300, 236, 200, 226, 400, 246, 3, 0, 0, 0, 0, 0, 30, 30},
            {20, F, 0, 480, 255, 400, 0, 560, 320, 1, 0, 0, 0, 0, 0, N, N, N, N, 0},
            {3, F, 0, 1000, 264, 976, 200, 1024, 270, 1, 2, 4},
            {18, F, 4, 700, 255, 680, 160, 720, 260, 0, 1, 30, 5, 6, N, N, 0},
            {13, 0, 10, 760, 255, 720, 160, 840, 260, 30, 50, 5, 30, 30, 25},
            {14, 0, 13, 800, 255, 740, 160, 880, 260, 30, 50, 5, 30, 30, 25, 0, 30, N, 13, 0, 0, N, 0},
            {4, F, 3, 1184, 255, 1152, 256, 1216, 320},
            {33, F, 10, 1260, 255, 1240, 0, 1280, 320},
            {11, F, 0, 200, 120, 120, 100, 280, 260, 0, 16, 10, 0, 32}},
        {{2},
            {1, 12, 0, 120, 142, 0, 0, 480, 320},
            {78, 0, 0, 120, 142, 0, 0, 240, 284, 0, 0, 0, 3, 4, 5, N, N, N, N, N, N, N, N, N, N, N, N},
            {78, 0, 0, 360, 142, 240, 0, 480, 284, 1, 0, 0, 6, 7, 8, N, N, N, N, N, N, N, N, N, N, N, N},
            {40, F, 0, 60, 240, 20, 150, 100, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 0, 0, 0, 0, 5},
            {41, F, 0, 120, 240, 80, 150, 160, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 1, 0, 0, 0, 30},
            {42, F, 0, 190, 240, 150, 150, 230, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 2, 0, 0, 0, 60},
            {43, F, 0, 290, 240, 250, 150, 330, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 4, 0, 0, 0, 5},
            {44, F, 0, 360, 240, 320, 150, 400, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 8, 0, 0, 0, 30},
            {76, F, 0, 430, 240, 390, 150, 470, 260, 100, 0, 0, 3, 0, 0, 0, 5, 1, 30, 0, 0, -32, 9, 0, 0, 0, 60},
            {36, F, 68, 200, 120, 180, 100, 220, 130, 20, 0, 0}},
        {{1},
            {0, 12, 3, 48, 255, 0, 0, 960, 320},
            {36, F, 68, 150, 255, 134, 200, 166, 260, 20, 0, 0},
            {18, F, 6, 200, 255, 176, 192, 224, 260, 1, 0, 0, N, N, N, 3, 0},
            {18, F, 6, 260, 255, 236, 192, 284, 260, 1, 0, 0, N, N, N, 2, 0},
            {13, F | 1, 10, 340, 255, 300, 160, 400, 260, 30, 50, 5, 30, 30, 25},
            {14, F | 1, 13, 440, 255, 400, 160, 500, 260, 30, 50, 5, 30, 30, 25, 1, 30, N, 13, 0, 1, N, 0},
            {15, F | 1, 10, 560, 255, 520, 160, 620, 260, 30, 50, 5, 30, 30, 25},
            {16, F | 1, 8, 680, 255, 540, 160, 740, 260, 30, 50, 20, 30, 30, 25, 70},
            {17, F | 1, 9, 800, 223, 768, 160, 892, 260, 30, 50, 5, 30, 30, 25},
            {33, F, 10, 940, 255, 920, 0, 960, 320}},
    };

    /**
     * The directory comes from the first argument, else the default path relative to the working
     * directory. mkdirs creates it with any missing parents, and files of the same names are
     * overwritten.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources/bin");
        dir.mkdirs();
        for (Object[] im : IMAGES) {
            int w = (Integer) im[1], h = (Integer) im[2];
            // Every pixel byte is 0 and the palette has one colour, so each image is a solid block
            // of its colour.
            write(new File(dir, im[0] + ".png"), png(w, h, new int[] {(Integer) im[3]}, new byte[w * h]));
        }
        // animation.bin counts its blocks in a short, while the map tables use a byte.
        write(new File(dir, "animation.bin"), table(animations(), 2));
        write(new File(dir, "map.bin"), maps());
        List<byte[]> scenes = new ArrayList<byte[]>();
        for (int[][] s : SCENES) {
            scenes.add(scene(s));
        }
        // scenes.bin is the scene blocks back to back with no index; the offsets that locate each
        // scene go into config.bin instead.
        byte[] sceneFile = concat(scenes, null);
        write(new File(dir, "scenes.bin"), sceneFile);
        write(new File(dir, "config.bin"), config(scenes));
    }

    // ---- config.bin ----
    static byte[] config(List<byte[]> scenes) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The scene count is followed by count + 1 int offsets into scenes.bin, the last being its
        // total length, so scene i spans offset i to offset i + 1. Scene 0 is 254 bytes (a 10-byte
        // header, 5 ints, 4 records of 28 shorts), so the offsets begin 0, 254.
        o.writeByte(scenes.size());
        int pos = 0;
        for (int i = 0; i <= scenes.size(); i++) {
            o.writeInt(pos);
            pos += i < scenes.size() ? scenes.get(i).length : 0;
        }
        o.writeByte(ANIMS.length);
        for (int[][] s : SCENES) {
            // Example for scene 0 (mode 1): the extra classes 9, 10, 12 and 77 all use animation
            // 2. The actors add 0, 7 and 1, plus -1 for class 33, which CLASS_TABLE lacks and
            // which adds no bit. The mask therefore holds the bits of animations 0, 1, 2 and 7.
            long mask = 0;
            // spawned classes: mode 1 shots, grenades, shadow and scope cursor; mode 2 the thrown
            // item; the mode-2 effects use the fixed animations 4, 5 and 6
            int[] extra = s[0][0] == 1 ? new int[] {9, 10, 12, 77} : new int[] {8};
            for (int c : extra) {
                mask |= bit(animOf(c));
            }
            // No row of CLASS_TABLE names animations 4, 5 or 6, so mode 2 scenes set their bits
            // directly.
            if (s[0][0] == 2) {
                mask |= bit(4) | bit(5) | bit(6);
            }
            for (int i = 1; i < s.length; i++) {
                mask |= bit(animOf(s[i][0]));
            }
            o.writeLong(mask);
            o.writeLong(0L);
        }
        o.writeByte(CLASSES);
        // One row of three bytes is written for every class id 0 to CLASSES - 1, not just those in
        // CLASS_TABLE. A missing class gets animation and layer -1, which writeByte stores as
        // 0xFF, and flags 0.
        for (int c = 0; c < CLASSES; c++) {
            int[] row = classRow(c);
            o.writeByte(row[1]);
            o.writeByte(row[2]);
            o.writeByte(row[3]);
        }
        return bo.toByteArray();
    }

    static long bit(int anim) {
        // Animation a takes bit 63 - a, so animation 0 is 1L << 63 and animation 7 is 1L << 56. A
        // negative id, as animOf gives for a class without a row, contributes nothing.
        return anim < 0 ? 0 : 1L << (63 - anim);
    }

    /**
     * Linear search in which the first row with the class id wins; a class without a row gets
     * animation and layer -1 and flags 0.
     */
    static int[] classRow(int c) {
        for (int[] r : CLASS_TABLE) {
            if (r[0] == c) {
                return r;
            }
        }
        return new int[] {c, -1, -1, 0};
    }

    static int animOf(int c) {
        return classRow(c)[1];
    }

    // ---- scenes.bin ----
    static byte[] scene(int[][] s) throws Exception {
        // The mode comes from the scene's first row; mode 2 records are 32 shorts, every other
        // mode's 28.
        int len = s[0][0] == 2 ? 32 : 28;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The header is short 0, the mode as an int, short 0 and the actor count. Then comes one
        // int per row of s (actors + 1) giving record i's byte offset i * len * 2 from the first
        // record, the last being the end. For four mode-1 actors that is 0, 56, 112, 168, 224.
        o.writeShort(0);
        o.writeInt(s[0][0]);
        o.writeShort(0);
        o.writeShort(s.length - 1);
        for (int i = 0; i < s.length; i++) {
            o.writeInt(i * len * 2);
        }
        for (int i = 1; i < s.length; i++) {
            int[] a = s[i];
            // Shorts the row does not reach, including 1 and 3 to 6, stay 0.
            short[] rec = new short[len];
            rec[0] = (short) a[0];
            rec[2] = (short) a[1];
            rec[7] = (short) a[2];
            for (int k = 3; k < a.length; k++) {
                rec[k + 5] = (short) a[k];
            }
            for (short v : rec) {
                o.writeShort(v);
            }
        }
        return bo.toByteArray();
    }

    // ---- map.bin ----
    static byte[] maps() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // map.bin starts with a zero byte and a zero int, ahead of three tables: the maps, one
        // sprite set for the tiles and one empty animation set.
        o.writeByte(0);
        o.writeInt(0);
        List<byte[]> maps = new ArrayList<byte[]>();
        for (int[][] m : MAPS) {
            int w = m[0][0], n = w * ROWS;
            byte[] tiles = new byte[n];
            // Rows GROUND..ROWS - 1 (16 to 19) start as ground tile 1 and every row above as sky
            // 0, before the features are drawn over them.
            for (int i = GROUND * w; i < n; i++) {
                tiles[i] = 1;
            }
            for (int k = 1; k < m.length; k++) {
                for (int y = m[k][1]; y <= m[k][3]; y++) {
                    for (int x = m[k][0]; x <= m[k][2]; x++) {
                        // Tiles are row-major at index y * w + x, so a feature's x must stay below
                        // the map width.
                        tiles[y * w + x] = (byte) m[k][4];
                    }
                }
            }
            ByteArrayOutputStream mb = new ByteArrayOutputStream();
            // Each map block holds width and height in tiles, two bytes of 16 matching the 16x16
            // tile modules, and two zero bytes. Then come three layers of w * ROWS bytes: the tile
            // ids, a layer of 0xFF (write(-1) keeps the low byte), and each tile's attribute from
            // TILE_ATTR.
            mb.write(new byte[] {(byte) w, ROWS, 16, 16, 0, 0});
            mb.write(tiles);
            for (int i = 0; i < n; i++) {
                mb.write(-1);
            }
            for (int i = 0; i < n; i++) {
                mb.write(TILE_ATTR[tiles[i]]);
            }
            maps.add(mb.toByteArray());
        }
        o.write(table(maps, 1));
        // one sprite set: the tile sheet, one 16x16 module per tile, then the index tables
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        DataOutputStream so = new DataOutputStream(sb);
        // The single sheet has one 16x16 module per tile id. sheet gives module i palette index i,
        // so tile i is drawn in TILE_COLOUR[i].
        int t = TILE_ATTR.length;
        int[][] mods = new int[t][];
        for (int i = 0; i < t; i++) {
            mods[i] = new int[] {16, 16};
        }
        so.writeByte(1);
        sheet(so, mods, new int[][] {TILE_COLOUR});
        // Two index tables of t byte pairs follow the sheet: the first holds (0, i) for each tile,
        // the second (i, 0).
        for (int k = 0; k < 2; k++) {
            so.writeByte(t);
            for (int i = 0; i < t; i++) {
                so.writeByte(k == 0 ? 0 : i);
                so.writeByte(k == 0 ? i : 0);
            }
        }
        o.write(table(list(sb.toByteArray()), 1));
        // one animation set with no sheets
        o.write(table(list(new byte[] {0, 0, 0}), 1));
        return bo.toByteArray();
    }

    // ---- animation.bin ----
    static List<byte[]> animations() throws Exception {
        List<byte[]> out = new ArrayList<byte[]>();
        // Each ANIMS entry becomes one block: a byte count of sprite sheets and the sheets, then a
        // short frame count and the frames (each a part count, its parts and two boxes), then the
        // ACTIONS actions. table later indexes the blocks by animation id.
        for (int a = 0; a < ANIMS.length; a++) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            int colour = (Integer) ANIMS[a][0];
            int[][] frames = (int[][]) ANIMS[a][1];
            String actions = (String) ANIMS[a][2];
            // Only the hero has null frames. Its body and guns come from separate sheets, so a
            // body frame can carry a gun part.
            if (frames == null) {
                frames = new int[][] {BODY, BODY_ATK};
                // The weapon tokens come after the hero's own, and actions applies tokens in
                // order, so a weapon action replaces a hero entry with the same id.
                actions += heroGunActions();
                o.writeByte(SUIT_SETS.length);
                sheet(o, new int[][] {{16, 40}}, new int[][] {{colour}});
                // Sheets 1 to 4 each hold one 10x4 gun module in SUIT_SETS[s] colour sets. Set k
                // of sheet s is 0x202020 + 0x1C0C00 * k + 0x30 * s, so sheet 1 has 0x202050 as set
                // 0 and 0x3C2C50 as set 1.
                for (int s = 1; s < SUIT_SETS.length; s++) {
                    int[][] sets = new int[SUIT_SETS[s]][];
                    for (int k = 0; k < sets.length; k++) {
                        sets[k] = new int[] {0x202020 + 0x1C0C00 * k + 0x30 * s};
                    }
                    sheet(o, new int[][] {{10, 4}}, sets);
                }
                // frame 2g+k: body, attack box if k = 1, the gun of suit sheet g if g > 0
                o.writeShort(12);
                // The count 12 must match the frames written: these ten plus frames 10 and 11.
                // Here g = f >> 1, so f = 5 gives g = 2 and k = 1: the body, module 0 of sheet 2
                // at 4, -26, and BODY_ATK's attack box. Frames 0 and 1 have no gun, and their part
                // count is 1 instead of 2.
                for (int f = 0; f < 10; f++) {
                    int g = f >> 1;
                    o.writeByte(g > 0 ? 2 : 1);
                    part(o, 0, 0, -8, -40);
                    if (g > 0) {
                        part(o, g, 0, 4, -26);
                    }
                    // The body box always comes from BODY; only odd frames add the attack box.
                    boxes(o, BODY, (f & 1) == 1 ? BODY_ATK : BODY);
                }
                // frame 10: climbing, the body below the hands (the climb code moves the hero by the
                // box height getting on and off) and narrower than a tile, so that a solid tile
                // beside the ladder does not stop the climb
                o.writeByte(1);
                part(o, 0, 0, -8, 0);
                // boxes turns CLIMB into the body box -6, 0, 6, 40, which is narrower than the
                // 16-pixel body module drawn at -8, 0.
                boxes(o, CLIMB, CLIMB);
                // frame 11: hanging from a bar, the body below the hands so that a drop leaves the bar
                o.writeByte(1);
                part(o, 0, 0, -8, -1);
                // HANG gives the body box -8, -1, 8, 39.
                boxes(o, HANG, HANG);
            } else {
                // Every other animation has one sheet whose modules have the frames' sizes, all in
                // its one colour, since sheet caps every module at palette index 0. Frame f is one
                // part showing module f at dx, dy, with its boxes taken from the same entry.
                int[][] mods = new int[frames.length][];
                for (int f = 0; f < frames.length; f++) {
                    mods[f] = new int[] {frames[f][0], frames[f][1]};
                }
                o.writeByte(1);
                sheet(o, mods, new int[][] {{colour}});
                o.writeShort(frames.length);
                for (int f = 0; f < frames.length; f++) {
                    o.writeByte(1);
                    part(o, 0, f, frames[f][2], frames[f][3]);
                    boxes(o, frames[f], frames[f]);
                }
            }
            actions(o, actions);
            out.add(bo.toByteArray());
        }
        return out;
    }

    /**
     * Builds extra action tokens from the first 12 columns of each WeaponData.weaponActions row,
     * drawing with frame g = GUN_SHEET[r] * 2 and needing one GUN_SHEET entry per row. An id seen
     * in an earlier row is skipped, so the first row naming an id decides its frames. Fire columns
     * give a two-tick key frame g + 1, which has the attack box, then two ticks of g: row 1 (sheet
     * 3, g = 6) fires as 7.2!+6.2. Walk columns 2 and 3 add vx 2 or 1.
     */
    static String heroGunActions() {
        StringBuilder sb = new StringBuilder();
        List<Integer> done = new ArrayList<Integer>();
        for (int r = 0; r < WeaponData.weaponActions.length; r++) {
            int g = GUN_SHEET[r] * 2;
            for (int c = 0; c < 12; c++) {
                int id = WeaponData.weaponActions[r][c];
                if (done.contains(id)) {
                    continue;
                }
                done.add(id);
                // columns 4 and 5 fire (standing, crouching), 2 and 3 walk with the gun drawn
                sb.append(' ').append(id).append('=').append(c == 4 || c == 5 ? (g + 1) + ".2!+" + g + ".2" : g + ".4")
                        .append(c == 2 ? "@2" : c == 3 ? "@1" : "");
            }
        }
        return sb.toString();
    }

    /**
     * Each part takes eight bytes: the sheet byte, module, dx and dy as shorts, then a zero byte.
     */
    static void part(DataOutputStream o, int sheet, int module, int dx, int dy) throws Exception {
        o.writeByte(sheet);
        o.writeShort(module);
        o.writeShort(dx);
        o.writeShort(dy);
        o.writeByte(0);
    }

    // box 1 is the drawn block of f, or empty for a frame of five entries; box 2 comes from entries
    // 4..7 of b, or is empty
    static void boxes(DataOutputStream o, int[] f, int[] b) throws Exception {
        // BODY gives -8, -40, 8, 0 then four zeros. The obstacle frame {16, 64, -8, -64, -64, -64,
        // 64, 0} gives body -8, -64, 8, 0 and attack box -64, -64, 64, 0. A five-entry frame
        // passed as both f and b writes eight zeros, since b.length 5 is not above 5.
        int[] v = f.length == 5 ? new int[8] : new int[] {f[2], f[3], f[2] + f[0], f[3] + f[1], 0, 0, 0, 0};
        if (b.length > 5) {
            System.arraycopy(b, 4, v, 4, 4);
        }
        for (int x : v) {
            o.writeShort(x);
        }
    }

    /**
     * Parses the spec into per-action frame sequences and velocities, then writes all ACTIONS
     * actions in id order. Tokens apply left to right, so a later token for an id replaces its
     * sequence and resets its velocity; an id above 164 throws.
     */
    static void actions(DataOutputStream o, String spec) throws Exception {
        String[] seq = new String[ACTIONS];
        int[][] vel = new int[ACTIONS][4];
        for (String tok : spec.trim().split(" +")) {
            if (tok.length() == 0) {
                continue;
            }
            String[] kv = tok.split("=");
            String[] sv = kv[1].split("@");
            for (String ids : kv[0].split(",")) {
                String[] ab = ids.split("-");
                // "a-b" is an inclusive range, and a single id has ab.length 1, so both bounds
                // parse the same number; "0-164" sets every action.
                for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++) {
                    // A becomes frame 1 for two ticks as a key frame, then frame 0 for two ticks.
                    seq[id] = sv[0].equals("A") ? "1.2!+0.2" : sv[0];
                    vel[id] = new int[4];
                    if (sv.length > 1) {
                        String[] vs = sv[1].split(",");
                        for (int k = 0; k < vs.length; k++) {
                            // Missing velocity parts stay 0: "@2" is vx 2 alone and "@0,0,0,1" is
                            // ay 1 alone. More than four parts throws.
                            vel[id][k] = Integer.parseInt(vs[k]);
                        }
                    }
                }
            }
        }
        o.writeShort(ACTIONS);
        for (int a = 0; a < ACTIONS; a++) {
            for (int k = 0; k < 4; k++) {
                // Each action is vx, vy, ax, ay as signed bytes, a zero byte and the entry count,
                // then per entry a packed short and a zero short; an action with no token is frame
                // 0 for 4 ticks.
                o.writeByte(vel[a][k]);
            }
            o.writeByte(0);
            String[] entries = (seq[a] == null ? "0.4" : seq[a]).split("\\+");
            o.writeShort(entries.length);
            for (String e : entries) {
                boolean key = e.endsWith("!");
                String[] fd = e.replace("!", "").split("\\.");
                // Frame goes in bits 0-9, ticks in bits 10-14 and the key flag in bit 15, so
                // frames must stay below 1024 and ticks below 32. "1.2!" becomes 1 | 2 << 10 |
                // 0x8000 = 0x8801, and "0.30" becomes 30 << 10 = 0x7800.
                o.writeShort(Integer.parseInt(fd[0]) | Integer.parseInt(fd[1]) << 10 | (key ? 0x8000 : 0));
                o.writeShort(0);
            }
        }
    }

    // ---- SpriteSheet record: modules side by side in one indexed PNG per set ----
    static void sheet(DataOutputStream o, int[][] mods, int[][] sets) throws Exception {
        // Modules sit left to right in one image as wide as their widths' sum and as tall as the
        // tallest; pixels below a shorter module stay index 0. Every set reuses the same pixel
        // indices with its own palette, so the sets differ only in colour.
        int w = 0, h = 0;
        for (int[] m : mods) {
            w += m[0];
            h = Math.max(h, m[1]);
        }
        o.writeShort(mods.length);
        for (int[] m : mods) {
            o.writeShort(m[0]);
            o.writeShort(m[1]);
        }
        byte[] px = new byte[w * h];
        for (int i = 0, x = 0; i < mods.length; x += mods[i++][0]) {
            // The module's position in the image: x, then y 0.
            o.writeShort(x);
            o.writeShort(0);
            for (int y = 0; y < mods[i][1]; y++) {
                for (int k = 0; k < mods[i][0]; k++) {
                    // Module i gets palette index i, capped at the first palette's last entry.
                    // Single-colour sheets therefore use index 0 throughout, and the six-colour
                    // tile sheet gives tile i colour i.
                    px[y * w + x + k] = (byte) Math.min(i, sets[0].length - 1);
                }
            }
        }
        o.writeByte(sets.length);
        for (int[] pal : sets) {
            // Each set is byte 1, the palette's byte length, the RGB palette, then the PNG's byte
            // length and the PNG, which carries the same palette again.
            o.writeByte(1);
            o.writeShort(pal.length * 3);
            o.write(plte(pal));
            byte[] png = png(w, h, pal, px);
            o.writeInt(png.length);
            o.write(png);
        }
    }

    // ---- PNG, 8-bit indexed ----
    static byte[] plte(int[] pal) {
        // Three bytes per colour, red, green and blue, from bits 16-23, 8-15 and 0-7; any higher
        // bits are dropped.
        byte[] b = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            b[i * 3] = (byte) (pal[i] >> 16);
            b[i * 3 + 1] = (byte) (pal[i] >> 8);
            b[i * 3 + 2] = (byte) pal[i];
        }
        return b;
    }

    static byte[] png(int w, int h, int[] pal, byte[] px) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The standard PNG signature comes first, then IHDR with bit depth 8, colour type 3
        // (palette) and 0 for compression, filter and interlace.
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream io = new DataOutputStream(ih);
        io.writeInt(w);
        io.writeInt(h);
        io.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "PLTE", plte(pal));
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zb);
        // Each of the h rows starts with filter type 0 (none). DeflaterOutputStream produces the
        // zlib stream PNG's IDAT expects.
        for (int y = 0; y < h; y++) {
            z.write(0);
            z.write(px, y * w, w);
        }
        // close finishes the deflate stream, so zb is complete only after it.
        z.close();
        chunk(o, "IDAT", zb.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
        // A chunk is its length, type, data and then a CRC-32 over type and data but not the
        // length, as PNG requires. writeBytes stores one byte per character of the type.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // ---- helpers ----
    // count (byte or short), count+1 int offsets from the end of the table, then the blocks
    static byte[] table(List<byte[]> blocks, int countBytes) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        if (countBytes == 1) {
            o.writeByte(blocks.size());
        } else {
            o.writeShort(blocks.size());
        }
        // Offsets count from the end of the index and block i spans offset i to i + 1. Blocks of
        // 10 and 6 bytes with countBytes 1 give the byte 2, the offsets 0, 10, 16, then the 16
        // bytes.
        int pos = 0;
        for (int i = 0; i <= blocks.size(); i++) {
            o.writeInt(pos);
            pos += i < blocks.size() ? blocks.get(i).length : 0;
        }
        return concat(blocks, bo.toByteArray());
    }

    /**
     * The head, when given, comes first, then the blocks in list order.
     */
    static byte[] concat(List<byte[]> blocks, byte[] head) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (head != null) {
            bo.write(head);
        }
        for (byte[] b : blocks) {
            bo.write(b);
        }
        return bo.toByteArray();
    }

    static List<byte[]> list(byte[] b) {
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(b);
        return l;
    }

    /**
     * Writes the whole array at once, replacing any existing file of that name.
     */
    static void write(File f, byte[] b) throws Exception {
        FileOutputStream o = new FileOutputStream(f);
        o.write(b);
        o.close();
    }
}
