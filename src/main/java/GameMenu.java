/*
 * Runs the game's menu screens as a stack of numbered states and draws their interface from two
 * data tables. spriteTable cuts regions out of images or names layout boxes, and frameTable groups
 * them into frames. The static block turns every frame's layout boxes into screen rectangles in
 * frameCache, so each screen can look up where its buttons, text and bars go. Each tick
 * advanceFrame sends input only to the top state, while drawStack paints every stacked state from
 * the bottom up, so overlays appear over the screens beneath them. The level, shop and equipment
 * screens share static progress fields that the save calls read and write, and drawPanels slides
 * the in-game status, weapon and timer panels in and out.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
   /**
    * Header label rows for list views. drawShopRow picks row pager[5], so a pager whose header
    * slot is -1, as the shop pager's is, draws no header.
    */
   private static String[][] itemStatLabels;
   /**
    * Least width reserved for the third header label, three character cells. drawShopRow subtracts
    * the larger of this and the label's own width plus one cell.
    */
   private static final int minLabelWidth = 3 * Fonts.charWidth;
   /**
    * Scratch rectangles in the {kind, x, y, width, height} layout the cache uses. drawShopRow and
    * its helpers reuse them on every call, so their contents hold only for the call in progress.
    */
   private static int[] rectBuffer = new int[5];
   private static int[] cellRect = new int[5];
   /**
    * Refilled by drawPagerScrollbar on each call to hand the thumb rectangle to drawFrame.
    */
   private static final int[] rowRect = new int[5];
   /**
    * Scratch state for drawItemSlot. A non-null sideLabels[0] marks that an icon was chosen, and
    * iconSpec holds {icon frame, overlay frame, unlock state}. Both arrays are cleared at the
    * start of each call.
    */
   private static String[] sideLabels = new String[4];
   private static int[] iconSpec = new int[6];
   private static int[] labelRect = new int[5];
   private static boolean labelFlag;
   // Sprite parts: {image index, x, y, width, height[, transform]}; image index -1 marks a layout rectangle
   public static final short[][] spriteTable = new short[][]{
           {9, 0, 0, 240, 320},
           {14, 0, 0, 32, 48},
           {14, 33, 0, 32, 48},
           {14, 66, 0, 32, 48},
           {14, 99, 0, 32, 48},
           {14, 132, 0, 32, 48},
           {10, 0, 0, 240, 121},
           {8, 74, 235, 103, 7},
           {8, 74, 243, 103, 8},
           {8, 74, 251, 103, 7},
           {8, 74, 259, 103, 8},
           {8, 74, 267, 106, 7},
           {8, 89, 138, 106, 8},
           {8, 142, 275, 68, 23},
           {8, 73, 275, 68, 23},
           {8, 142, 275, 68, 23, 4},
           {8, 73, 275, 68, 23, 4},
           {8, 0, 275, 72, 23},
           {8, 0, 275, 72, 23, 4},
           {8, 0, 0, 240, 29},
           {8, 178, 235, 8, 15},
           {8, 11, 123, 68, 21},
           {8, 11, 145, 64, 24},
           {8, 11, 123, 68, 21, 4},
           {8, 39, 173, 180, 10},
           {8, 0, 123, 10, 110},
           {8, 39, 170, 180, 1},
           {8, 0, 123, 10, 110, 4},
           {8, 80, 123, 8, 32},
           {8, 80, 123, 8, 32, 5},
           {8, 80, 123, 8, 32, 4},
           {8, 80, 123, 8, 32, 2},
           {8, 178, 30, 13, 62, 5},
           {8, 178, 30, 13, 62},
           {8, 233, 233, 2, 85},
           {8, 0, 223, 10, 10},
           {8, 233, 233, 2, 38},
           {8, 12, 170, 26, 40, 4},
           {8, 12, 170, 26, 40, 2},
           {8, 214, 30, 21, 62},
           {8, 192, 30, 21, 62, 4},
           {8, 12, 170, 26, 40},
           {8, 214, 30, 21, 62, 4},
           {8, 12, 170, 26, 40, 5},
           {8, 192, 30, 21, 62},
           {8, 92, 126, 9, 9, 5},
           {8, 92, 103, 9, 9},
           {8, 92, 126, 9, 9},
           {8, 92, 103, 9, 9, 5},
           {8, 91, 118, 11, 7},
           {8, 0, 61, 90, 30, 5},
           {8, 0, 92, 90, 30, 5},
           {8, 1, 30, 90, 30, 5},
           {12, 0, 0, 116, 220},
           {8, 0, 198, 10, 35},
           {8, 175, 30, 1, 65},
           {8, 39, 173, 96, 10},
           {8, 0, 198, 10, 35, 4},
           {8, 39, 170, 58, 1},
           {8, 39, 170, 58, 1, 4},
           {8, 0, 123, 10, 27},
           {8, 0, 123, 10, 27, 4},
           {8, 39, 184, 79, 46},
           {8, 119, 184, 83, 50},
           {8, 11, 231, 62, 21},
           {8, 11, 231, 62, 21, 5},
           {8, 11, 253, 62, 21, 5},
           {8, 11, 253, 62, 21},
           {8, 238, 30, 2, 244},
           {8, 236, 30, 1, 244},
           {8, 103, 112, 12, 13},
           {8, 175, 71, 1, 24},
           {8, 0, 123, 10, 25},
           {8, 0, 123, 10, 25, 4},
           {8, 39, 173, 108, 10},
           {8, 39, 170, 54, 1},
           {8, 39, 170, 54, 1, 4},
           {8, 39, 175, 126, 1},
           {8, 0, 206, 10, 27},
           {8, 0, 206, 10, 27, 4},
           {8, 39, 173, 54, 10},
           {8, 0, 299, 65, 15},
           {8, 233, 233, 2, 70},
           {8, 0, 299, 65, 15, 4},
           {8, 228, 124, 7, 66},
           {8, 187, 244, 9, 9},
           {8, 187, 235, 9, 9},
           {8, 187, 244, 9, 9, 4},
           {8, 187, 235, 9, 9, 4},
           {8, 178, 251, 7, 11},
           {8, 76, 156, 72, 8},
           {8, 91, 30, 61, 55},
           {8, 91, 30, 61, 55, 4},
           {8, 92, 86, 60, 2},
           {8, 92, 89, 30, 12},
           {8, 153, 30, 3, 28},
           {8, 89, 147, 102, 7, 4},
           {8, 149, 164, 78, 5, 4},
           {8, 74, 243, 103, 8, 4},
           {8, 89, 147, 102, 7},
           {8, 149, 164, 78, 5},
           {8, 66, 299, 120, 8, 4},
           {8, 66, 299, 120, 8},
           {8, 69, 308, 24, 5},
           {8, 97, 308, 24, 5},
           {8, 70, 308, 24, 5, 4},
           {8, 97, 308, 24, 5, 4},
           {8, 204, 212, 31, 20, 4},
           {8, 204, 212, 31, 20},
           {8, 204, 191, 31, 20, 4},
           {8, 204, 191, 31, 20},
           {8, 39, 173, 28, 10},
           {8, 0, 123, 10, 22},
           {8, 0, 123, 10, 22, 4},
           {8, 39, 170, 104, 1},
           {8, 39, 170, 104, 1, 4},
           {8, 149, 155, 78, 8},
           {8, 149, 155, 78, 8, 4},
           {8, 116, 110, 45, 27},
           {8, 116, 110, 45, 27, 4},
           {8, 137, 110, 24, 27},
           {8, 162, 110, 44, 26},
           {8, 162, 110, 44, 26, 4},
           {8, 182, 110, 24, 26},
           {17, 6, 0, 6, 10},
           {17, 12, 0, 6, 10},
           {17, 18, 0, 6, 10},
           {17, 24, 0, 6, 10},
           {17, 30, 0, 6, 10},
           {17, 36, 0, 6, 10},
           {17, 42, 0, 6, 10},
           {17, 48, 0, 6, 10},
           {17, 54, 0, 6, 10},
           {17, 0, 0, 6, 10},
           {13, 18, 0, 44, 110},
           {13, 0, 0, 17, 38},
           {13, 0, 47, 18, 34},
           {13, 1, 110, 69, 87},
           {8, 187, 254, 44, 17},
           {15, 0, 74, 132, 37},
           {15, 203, 54, 27, 25},
           {15, 232, 54, 8, 20},
           {15, 232, 75, 8, 23},
           {15, 189, 36, 51, 18},
           {15, 150, 61, 18, 17},
           {15, 132, 61, 18, 17},
           {15, 168, 61, 18, 17},
           {15, 132, 78, 27, 21},
           {3, 0, 0, 186, 82},
           {4, 0, 0, 186, 82},
           {5, 0, 0, 186, 82},
           {6, 0, 0, 186, 82},
           {7, 0, 0, 186, 82},
           {18, 0, 0, 186, 82},
           {11, 0, 51, 61, 26},
           {11, 141, 119, 41, 27},
           {11, 0, 0, 51, 26},
           {11, 0, 142, 39, 27},
           {11, 52, 0, 46, 27},
           {11, 183, 119, 38, 23},
           {11, 99, 0, 73, 19},
           {11, 72, 123, 68, 16},
           {11, 155, 28, 67, 25},
           {11, 75, 100, 55, 23},
           {11, 106, 53, 61, 23},
           {11, 65, 51, 40, 31},
           {11, 173, 0, 66, 27},
           {11, 148, 77, 69, 19},
           {11, 131, 96, 72, 22},
           {11, 0, 28, 74, 22},
           {11, 169, 54, 64, 22},
           {11, 0, 78, 75, 17},
           {11, 76, 83, 71, 16},
           {11, 0, 95, 74, 19},
           {11, 0, 115, 71, 17},
           {11, 76, 23, 78, 27},
           {11, 222, 28, 18, 17},
           {11, 0, 133, 55, 8},
           {11, 222, 78, 18, 17},
           {11, 204, 96, 18, 17},
           {11, 89, 140, 22, 30},
           {11, 39, 142, 23, 31},
           {11, 63, 140, 25, 31},
           {11, 153, 144, 1, 1},
           {-1, 0, 0, 0, 240, 320},
           {-1, 1, 0, 0, 10, 10},
           {-1, 0, 0, 0, 106, 28},
           {-1, 2, 0, 0, 60, 20, 5},
           {-1, 2, 0, 0, 60, 20},
           {-1, 0, 0, 0, 32, 48},
           {-1, 0, 0, 0, 104, 25},
           {-1, 0, 0, 0, 68, 25},
           {-1, 2, 0, 0, 200, 24},
           {-1, 2, 0, 0, 200, 234},
           {-1, 0, 0, 0, 26, 80},
           {-1, 1, 18, 0, 180, 100},
           {-1, 1, 18, 0, 177, 114},
           {-1, 1, 0, 0, 9, 9},
           {-1, 0, 0, 0, 9, 92},
           {-1, 1, 0, 0, 60, 20},
           {-1, 2, 0, 0, 100, 20},
           {-1, 2, 0, 0, 240, 29},
           {-1, 0, 0, 0, 103, 22},
           {-1, 1, 0, 0, 8, 15},
           {-1, 2, 0, 21, 116, 230},
           {-1, 2, 0, 0, 90, 30},
           {-1, 0, 0, 0, 80, 25},
           {-1, 0, 0, 21, 80, 25},
           {-1, 1, 0, 21, 90, 30},
           {-1, 0, 0, 21, 70, 87},
           {-1, 1, 0, 21, 44, 110},
           {-1, 1, 0, 21, 18, 35},
           {-1, 1, 0, 21, 17, 33},
           {-1, 2, 0, 21, 240, 260},
           {-1, 0, 0, 0, 62, 20},
           {-1, 0, 0, 21, 204, 225},
           {-1, 1, 0, 0, 12, 225},
           {-1, 1, 0, 0, 40, 20},
           {-1, 2, 0, 21, 228, 248},
           {-1, 0, 0, 0, 138, 27},
           {-1, 0, 0, 0, 80, 30},
           {-1, 1, 0, 0, 120, 25},
           {-1, 0, 25, 145, 200, 173},
           {-1, 2, 0, 0, 80, 15},
           {-1, 2, 0, 0, 50, 15},
           {-1, 1, 0, 0, 50, 15},
           {-1, 1, 0, 0, 80, 15},
           {-1, 2, 0, 21, 228, 122},
           {-1, 1, 25, 145, 197, 60},
           {-1, 2, 0, 21, 138, 27},
           {-1, 2, 0, 0, 212, 55},
           {-1, 1, 0, 0, 62, 20},
           {-1, 0, 0, 0, 63, 22},
           {-1, 2, 0, 0, 79, 46},
           {-1, 1, 0, 0, 79, 46},
           {-1, 1, 0, 0, 4, 244},
           {-1, 0, 0, 0, 4, 200},
           {-1, 0, 0, 0, 128, 254},
           {-1, 1, 0, 0, 8, 8},
           {-1, 1, 0, 0, 94, 6},
           {-1, 2, 0, 0, 40, 18},
           {-1, 1, 0, 0, 72, 7},
           {-1, 1, 0, 0, 72, 8},
           {-1, 2, 0, 0, 60, 16},
           {-1, 2, 45, 98, 124, 120},
           {-1, 2, 0, 0, 70, 50},
           {-1, 2, 0, 0, 240, 320},
           {-1, 0, 0, 0, 240, 121},
           {15, 0, 0, 240, 36},
           {-1, 0, 0, 0, 8, 24},
           {-1, 0, 72, 7, 80, 16},
           {-1, 1, 189, 36, 51, 18},
           {-1, 0, 203, 54, 27, 25},
           {-1, 0, 187, 7, 14, 15},
           {-1, 0, 0, 74, 132, 36},
           {15, 0, 37, 132, 36},
           {-1, 0, 0, 37, 78, 30},
           {-1, 0, 0, 37, 15, 9},
           {15, 133, 36, 50, 25, 4},
           {-1, 0, 143, 36, 38, 14},
           {-1, 0, 0, 0, 197, 224},
           {-1, 1, 0, 0, 80, 30},
           {-1, 1, 0, 0, 140, 30}
   };
   // Frames indexed [id][state][frame]; each frame is a run of {sprite index, dx, dy} triples
   public static final short[][][][] frameTable = new short[][][][]{
           {{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 42}, {7, 0, 8, 8, 0, -8}, {9, 0, 8, 10, 0, -8}, {11, 0, 8, 12, 0, -8}, {13, 0, 0}, {14, 0, 0}, {15, 0, 0}, {16, 0, 0}, {17, 36, 0, 18, -36, 0}, {19, 0, -1}, {20, 0, -1}, {21, -66, 0, 22, 0, 0, 23, 66, 0}, {24, -3, 112, 25, -95, -62, 24, 0, -12, 26, 0, -117, 27, 95, -62, 28, 94, -99, 29, 94, -35, 30, -94, -99, 31, -94, -35, 32, 93, 86, 33, 93, 24, 34, -99, 65, 35, -95, 112, 36, -99, 12}, {37, 0, -20, 38, 0, 20, 39, -3, 0}, {37, 0, -20, 38, 0, 20, 40, -3, 0}, {41, 0, -20, 42, 2, 0, 43, 0, 20}, {41, 0, -20, 43, 0, 20, 44, 2, 0}, {45, 0, 0}, {46, 0, 0}, {47, 0, 0}, {48, 0, 0}, {49, 0, 0}, {50, 0, 0}, {51, 0, 0}, {52, 1, 0}, {53, 0, -5, 54, -53, 97, 55, -58, 47, 56, 0, 110, 55, -58, -83, 55, -58, -18, 55, 57, -18, 55, 57, -83, 55, 57, 47, 57, 53, 97, 58, -29, -116, 59, 29, -116, 60, -53, -103, 61, 53, -103}, {62, -1, 0}, {63, -1, 0}, {64, 0, 0}, {65, 0, 0}, {66, 0, 0}, {67, 0, 0}, {68, -1, 0, 69, 2, 0}, {70, 0, -1}, {54, -59, -61, 71, -64, -90, 72, -59, -115, 73, 59, -115, 71, 63, -90, 57, 59, -61, 74, 0, -48, 75, -26, -127, 76, 28, -127, 77, 0, -126, 78, -32, -30, 79, 32, -30, 80, 0, -21, 81, -33, 119, 34, -63, 69, 82, -63, -8, 83, 31, 119, 82, 63, -8, 34, 63, 69, 84, 58, -88}, {85, 0, 0}, {86, 0, 0}, {87, 0, 0}, {88, 0, 0}, {89, 0, 0}, {90, 0, 0}, {91, -77, 0, 92, 73, 0, 93, -27, 27, 93, 22, 27}, {91, -77, 0, 92, 73, 0, 93, -27, 27, 93, 22, 27, 94, -61, -17, 94, 58, -17, 95, -99, 11, 95, 95, 12}, {96, -51, -110, 8, -52, -130, 97, -63, -109, 98, 51, -130, 99, 51, -110, 100, 63, -109, 68, -106, 9, 68, 107, 9, 101, 58, 134, 102, -59, 134, 103, 14, 134, 104, 41, 134, 105, -14, 134, 106, -41, 134, 69, 103, 9}, {107, -16, 0, 108, 15, 0}, {109, -16, 0, 110, 15, 0}, {54, -109, 108, 24, 14, 121, 111, -90, 121, 57, 109, 108, 55, -114, 58, 55, -114, -7, 55, -114, -72, 112, -109, -115, 113, 109, -115, 55, 113, -72, 55, 113, -7, 55, 113, 60, 114, -52, -126, 115, 52, -126, 116, 39, -116, 99, 51, -94, 96, -51, -94, 117, -39, -116}, {54, -109, 43, 24, 14, 56, 111, -90, 56, 57, 109, 43, 55, -114, -7, 112, -109, -50, 113, 109, -50, 55, 113, -7, 114, -52, -61, 115, 52, -61, 116, 39, -51, 99, 51, -29, 96, -51, -29, 117, -39, -51}, {118, -47, -1, 119, 46, -1, 120, -12, -1, 120, 12, -1}, {118, -47, -1, 119, 46, -1, 120, -12, -1, 120, 12, -1, 121, -46, 0, 122, 46, 0, 123, -12, 0, 123, 12, 0}, {124, 0, -1}, {125, 0, -1}, {126, 0, -1}, {127, 0, -1}, {128, 0, -1}, {129, 0, -1}, {130, 0, -1}, {131, 0, -1}, {132, 0, -1}, {133, 0, -1}, {134, 0, 0}, {135, 0, 0}, {136, 0, 0}, {137, 0, 0}, {138, 0, 0}, {139, 0, 0}, {140, 0, 0}, {141, 0, 0}, {142, 0, 0}, {143, 0, 0}, {144, 0, 0}, {145, 0, 0}, {146, 0, 0}, {147, 0, 0}}, {{148, 0, 0}, {149, 0, 0}, {150, 0, 0}, {151, 0, 0, 151, 0, 0}, {152, 0, 0}, {153, 0, 0}}, {{154, -1, 0}, {155, -1, -1}, {156, -1, 0}, {157, -1, 0}, {158, 0, -1}, {159, 0, 0}, {160, -1, -1}, {161, 0, 0}, {162, 0, 0}, {163, 0, 0}, {164, -1, -1}, {165, 0, 0}, {166, 0, 0}, {167, -1, 0}, {168, 0, 0}, {169, 0, 0}, {170, 0, 0}, {171, -1, 0}, {172, -1, 0}, {173, 0, 0}, {174, -1, 0}, {175, 0, 0}, {176, 0, 0}, {177, 0, 0}, {178, 0, -1}, {179, 0, -1}, {180, 0, 0}, {181, -1, 0}, {182, -1, 0}, {183, -1, 0}, {183, -1, 0}, {183, -1, 0}}, {{184, 1, -1}}, {{185, 0, 0}}, {{185, 0, 0}}, {{185, 0, 0}}},
           {{{186, 67, -80, 186, 67, -54, 186, 67, -28, 186, 67, -2, 186, 67, 24, 186, 67, 50, 186, 67, 76, 187, 70, -80, 187, 69, -54, 187, 70, -29, 187, 69, -2, 187, 68, 24, 187, 68, 51, 188, 68, 76, 189, 89, -127}}},
           {{{190, 0, 147, 191, -86, 147, 191, 86, 147, 188, -85, 148, 188, 86, 148}}},
           {{{192, 0, -117, 193, 0, 13, 194, -107, -54, 194, 107, -54, 195, 0, -53, 196, -3, 64, 197, 93, 13, 197, 93, 122, 198, 93, 67, 199, -65, -117, 199, 0, -117, 199, 65, -117, 200, 40, -13}}},
           {{{201, 0, -146, 202, -62, -146, 203, 29, -148, 203, 42, -148, 203, 55, -148, 203, 68, -148, 203, 81, -148, 203, 94, -148, 203, 107, -148}}},
           {{{204, -52, 0, 205, 63, -100, 205, 63, -53, 205, 63, -5, 205, 63, 42, 205, 63, 99, 206, 63, -100, 206, 63, -53, 206, 63, -5, 206, 63, 42, 207, 62, 99, 208, 28, -97, 208, 50, -49, 208, 51, 2, 208, 45, 47, 209, -33, -7, 210, -16, 31, 211, -45, 12, 212, -103, 86}}},
           {{{213, 0, 8, 214, 87, 151, 215, 0, 21, 216, 106, 19, 217, 87, 152}}},
           {{{218, 0, 2, 219, 0, 104, 220, 0, -102, 221, 0, 104, 222, 0, 2, 223, -40, -56, 223, -40, -34, 223, -40, -10, 223, -40, 14, 223, -40, 35, 224, -55, 56, 225, 53, -56, 225, 53, -34, 225, 53, -10, 225, 53, 13, 225, 53, 35, 226, 38, 56}}},
           {{{227, 0, 61, 206, 0, 19, 214, -81, 101, 214, 80, 101, 199, -81, 101, 228, 2, 72, 199, 80, 101, 229, 0, 99}}},
           {{{205, -2, -103, 205, -1, -65, 205, -3, 12, 230, -1, -75, 230, -1, -38, 230, -1, 39, 214, -67, -64, 214, 62, -64, 214, -67, -27, 214, 63, -27, 214, -67, 50, 231, -2, 50, 214, 64, 50}}},
           {{{232, -75, -111, 232, -76, 114, 233, -77, -74, 233, -77, -24, 233, -77, 26, 233, -77, 76, 234, -77, -74, 235, -28, 3, 236, -24, 3, 237, 47, 3, 238, -9, 122, 238, 102, 122, 239, 46, 122, 240, 5, -114, 240, 5, -95, 240, 5, -76, 240, 5, -57, 241, 64, -115, 242, 64, -95, 242, 64, -76, 242, 64, -58, 243, 47, -30, 244, 47, 54, 245, -77, -78}}},
           {{{246, 0, 0, 247, 0, 29}}},
           {{{248, 0, 142, 249, -61, 145, 250, -8, 139, 251, 6, 139, 252, 50, 143, 253, 74, 138},
             {254, -52, -139, 255, -54, -142, 256, -77, -141, 257, -26, -152, 257, -1, -152},
             {258, 94, -147, 259, 99, -147},
             {260, -3, -4, 54, -96, 100, 24, -1, 113, 111, -77, 113, 57, 92, 100, 55, -101, 50, 55, -101, -14, 55, -101, -63, 112, -96, -106, 113, 92, -106, 55, 96, -63, 55, 96, -14, 55, 96, 52, 114, -39, -117, 115, 45, -117, 116, 32, -107, 99, 42, -85, 96, -42, -85, 117, -36, -107, 261, 0, -95, 262, 0, -45, 262, 0, -9, 262, 0, 26, 262, 0, 63}}}
   };
   /**
    * Maps the decimal string of a packed frame id to that frame's layout rectangles. Frames with
    * no layout parts have no entry here, so a lookup for them gives null.
    */
   private static Hashtable frameCache;
   /**
    * Whole-screen anchor for drawFrameAt. Its centre (120, 160) is the same origin buildFrameCache
    * uses, so image parts drawn against it line up with the cached boxes.
    */
   private static final int[] screenRect = new int[]{0, 0, 0, 240, 320};
   /**
    * Vertical text offset in pixels for scrolling screens. It is zero or negative while text
    * scrolls up, except on the credits screen, which starts it at 280 and counts it down.
    * pushState resets it to 0.
    */
   public static int scrollOffset = 0;
   public static int screenWidth = 240;
   /**
    * Image slots addressed by the first entry of each spriteTable row. loadMenuImages fills slots
    * 3 to 18, and the result screen uses slots 21 and 22.
    */
   public static Image[] images = new Image[25];
   /**
    * curState is the entry at the top of stateStack and prevState the entry just below it, or -1
    * when there is none. Several update methods read prevState to decide where going back leads.
    */
   private static int prevState = -1;
   private static int curState = -1;
   private static int queuedState = -1;
   /**
    * Stack of active state numbers, bottom first. stateStackTop indexes the top entry and is -1
    * when the stack is empty. The array has room for 15 entries, and the static block starts every
    * slot at -1.
    */
   private static int[] stateStack = new int[15];
   private static int stateStackTop = -1;
   /**
    * Stat sources for the HUD. setStatsSources fills one of them depending on GameCanvas.gameMode,
    * and the getters further down read the one that matches the current mode.
    */
   private static Hero primaryStats;
   private static Player secondaryStats;
   /**
    * Packed frame ids for the level pictures. 256 is 1 << 8, meaning id 0, state 1, frame 0, so
    * entry n is frame n of that state.
    */
   private static final int[] menuIconIds;
   /**
    * Packed frame ids for item icons, indexed by item id. 512 is 2 << 8, so item n uses frame n of
    * state 2 of id 0.
    */
   private static final int[] itemIconIds;
   /**
    * Counts update ticks since the last pushState. The drawing code uses it for blinking
    * (frameTick % 4), for the spinner, for the banner slide and for the reward counter roll-up.
    */
   public static int frameTick = 0;
   private static final String[] keyLabels;
   private static byte[] tabPager;
   /**
    * Modal flags for the main menu. While one is set, updateMainMenu handles only that dialog's
    * keys, and drawMainMenu draws its message box over the menu.
    */
   private static boolean confirmNewGame = false;
   private static boolean exitConfirm = false;
   private static boolean notSavedWarning = false;
   /**
    * Vertical list cursor over the six main menu entries. updateMainMenu acts on its cursor value
    * as the index of the chosen entry.
    */
   private static byte[] optionPager;
   private static final String[] mainMenuLabels;
   private static final String[] dialogTexts;
   private static final String[] failDialogTexts;
   private static final String[] yesNoLabels;
   private static final String[] confirmLabels;
   private static boolean gameStarted = false;
   /**
    * Rating per level, -1 while the level has not been completed. updateRewards stores ratings
    * here, and isLevelUnlocked and findFirstUnlocked read them.
    */
   public static byte[] levelScores;
   /**
    * Level id for each list position. It is the identity mapping here, so the list index and the
    * level id agree.
    */
   public static final byte[] levelIds;
   /**
    * Index of the final level. getLevelNeighbors wraps around it, and updateRewards compares
    * against it to branch to the credits.
    */
   public static byte lastLevelIndex;
   private static final String[] levelNames;
   private static final String[] levelBriefings;
   private static final String[] missionResultTexts;
   /**
    * While set, the level select screen shows the locked message box, and either dialog key only
    * closes it.
    */
   private static boolean levelLockedShown = false;
   private static byte[] levelPager;
   private static boolean levelActive = false;
   private static final String[] equipCategories;
   /**
    * Vertical cursor over the five equipment entries. Besides key input, cycleEquipSlot moves it
    * forward after an item is equipped.
    */
   private static byte[] menuPager;
   /**
    * One packed unlock entry per item id, in the layout described at decodeUnlock. The shop
    * filters and updates this array. defaultWeaponUnlocks is a separate array that starts with the
    * same values.
    */
   public static short[] weaponUnlocks;
   public static final short[] defaultWeaponUnlocks;
   /**
    * Shop category chosen in the equipment menu, 1 to 4, computed as the menu cursor plus 1. It
    * selects which offers the shop lists and which slot an equip writes.
    */
   public static byte equipCategory;
   /**
    * While set, the shop shows a message box whose body is purchaseTexts[pendingAction] and waits
    * for a dialog key.
    */
   private static boolean purchasePending;
   /**
    * Level chosen on the level select screen. The equipment menu starts this level, and
    * getLevelBriefing reads its text.
    */
   private static int currentLevelId;
   /**
    * Equipped item ids per category, -1 for an empty slot. Slot 3 also keeps its index among the
    * slot-3 items and a count. Slot 4 keeps an armour value, which the status bar reads as a
    * percentage.
    */
   public static byte weaponSlot1;
   public static byte weaponSlot2;
   public static byte weaponSlot3;
   public static byte weaponSlot3Index;
   public static byte weaponSlot3Value;
   public static byte weaponSlot4;
   public static byte weaponSlot4Value;
   private static final String[][] statNames;
   private static final String[] purchaseTexts;
   /**
    * Offers of the current category, rebuilt by filterOffersByCategory. Absolute offsets from
    * shopPager index into this array.
    */
   private static short[][] equipOffers;
   private static byte[] shopPager;
   /**
    * Which shop dialog is open: 1 when the cost exceeds the score, 2 to buy, 3 to equip, and 0
    * when none is open. The same number indexes purchaseTexts for the dialog body.
    */
   private static byte pendingAction;
   /**
    * State for animateValueTo. valueDirection is 1, -1 or 0, and targetValue is where the counter
    * heads. digitFields holds six digit cells, least significant first, each keeping its digit in
    * element 0.
    */
   public static int cachedValue;
   public static int targetValue;
   public static byte valueDirection;
   public static int[][] digitFields;
   private static final String[] settingsLabels;
   private static final String[] onOffTexts;
   private static final String[] onOffChoices;
   private static final String[] difficultyLabels;
   /**
    * settingsPager is a vertical list of rows. The other three are horizontal choice lists whose
    * cursor is the chosen option.
    */
   private static byte[] settingsPager;
   private static byte[] soundPager;
   private static byte[] vibratePager;
   private static byte[] difficultyPager;
   private static final String[] helpTexts;
   private static final String[] aboutTexts;
   private static final String[] pauseMenuLabels;
   private static final String[] exitDialogTexts;
   private static byte[] pauseMenuPager;
   /**
    * While set, the pause menu shows the exit message box and handles only its two keys.
    */
   private static boolean exitDialogOpen;
   private static final String[] endDialogTexts;
   /**
    * Chooses the loss or win variant of the result screen. It starts true and changes only through
    * setMissionLost.
    */
   private static boolean missionLost;
   /**
    * While set, the reward screen pages through rewardMessages, one key press at a time.
    */
   private static boolean rewardListOpen;
   private static final String[] statHeaders;
   private static final String[] weaponNames;
   private static final String[] achievementHeaders;
   /**
    * Rating computed by initRewards. It sets how many marks the reward screen draws and is later
    * stored into levelScores.
    */
   private static int rewardCount;
   private static Vector rewardMessages;
   /**
    * True while the reward counters roll up. On the reward screen the first key press clears it,
    * and the second commits the result.
    */
   private static boolean rewardFirstPass;
   public static int rewardIndex;
   /**
    * Slide-in HUD panels. The Open flags give each panel's direction of travel, and the offsets
    * are its current slide distance in pixels. panelVisible stays true until a closing panel
    * reaches its full offset.
    */
   public static boolean[] panelVisible;
   public static boolean panel0Open;
   private static byte panel0Offset;
   public static boolean panel1Open;
   private static byte panel1Offset;
   public static boolean panel2Open;
   private static byte panel2Offset;

   // Pager layout: [0] cursor in page, [1] page, [2] page count, [3] page size, [4] size of last page, [5] header row, [6] extra
   private static void initPager(byte[] pager, int count, int pageSize, byte headerRow, byte extra) {
      pager[0] = 0;
      pager[1] = 0;
      // The page count is count / pageSize rounded up. For example, 10 items at 4 per page give 2
      // + 1 = 3 pages.
      byte pages = (byte)(count / pageSize);
      if (count % pageSize != 0) {
         pages++;
      }

      pager[2] = pages;
      pager[3] = (byte)pageSize;
      // The last page holds the remainder, or a full page when count divides evenly. 10 items give
      // 2 and 8 items give 4. 0 items give 0, so an empty list reports no pages and no rows.
      byte lastPageSize = (byte)(count % pageSize);
      if (count != 0 && count % pageSize == 0) {
         lastPageSize = pager[3];
      }

      pager[4] = lastPageSize;
      pager[5] = headerRow;
      pager[6] = extra;
   }

   /**
    * Adjusts a paged pager to a new item count while keeping the cursor on a valid item. Example
    * with 4 per page: the count was 5 (2 pages, last page 1) and the cursor is on offset 4, and
    * the new count is 4. The first test wraps the cursor row to 3, the page test moves back to
    * page 0, and the result is offset 3, the new last item.
    */
   private static void setPagerCount(byte[] pager, int count) {
      // An empty list collapses to page 0, cursor 0 and no pages. The page size and header slots
      // are kept, so a later count can rebuild the pager.
      if (count == 0) {
         pager[0] = 0;
         pager[1] = 0;
         pager[2] = 0;
         pager[4] = 0;
      } else {
         byte oldPages = pager[2];
         // When the cursor sits on the last item of the last page and the list shrinks, the cursor
         // steps back one. It wraps to the bottom row of the previous page when it falls below
         // zero.
         if (pager[1] == pager[2] - 1 && count < (pager[2] - 1) * pager[3] + pager[4] && pager[0] == pager[4] - 1) {
            --pager[0];
            pager[0] = (byte)(pager[0] < 0 ? pager[3] - 1 : pager[0]);
         }

         pager[2] = (byte)(count / pager[3]);
         if (count % pager[3] != 0) {
            pager[2]++;
         }

         // If the page count fell and the cursor's page is gone, move back one page, never below
         // page 0.
         if (pager[2] < oldPages && count < (oldPages - 1) * pager[3] + pager[4]) {
            --pager[1];
            pager[1] = (byte)(pager[1] < 0 ? 0 : pager[1]);
         }

         pager[4] = (byte)(count % pager[3]);
         if (count % pager[3] == 0) {
            pager[4] = pager[3];
         }

         // As a last guard, an offset beyond the item count resets the pager to its first item,
         // keeping the same page size and header settings.
         if (getPagerOffset(pager) > (pager[2] - 1) * pager[3] + pager[4]) {
            initPager(pager, count, pager[3], pager[5], pager[6]);
         }

      }
   }

   /**
    * Moves the cursor of a paged pager and reports the dialog keys: 0 normally, -1 for mask 20480
    * and -2 for mask 8192. Movement crosses page boundaries and wraps from the end back to the
    * start. The row limit used depends on whether the cursor is on the last, possibly shorter,
    * page.
    */
   private static int handlePagerInput(byte[] pager) {
      if (Input.isPressed(2)) {
         // With no pages there is nothing to select, so movement returns 0 at once and leaves the
         // cursor unchanged.
         if (pager[2] <= 0) {
            return 0;
         }

         ++pager[0];
         // Stepping past the current page's last row moves to the first row of the next page, and
         // past the last page back to page 0.
         if (pager[0] > getPagerPageSize(pager) - 1) {
            pager[0] = 0;
            ++pager[1];
            if (pager[1] > pager[2] - 1) {
               pager[1] = 0;
            }
         }
      } else if (Input.isPressed(1)) {
         if (pager[2] <= 0) {
            return 0;
         }

         --pager[0];
         // Stepping above the first row goes to the last row of the previous page. From page 0 it
         // wraps to the last page and that page's last row.
         if (pager[0] < 0) {
            --pager[1];
            if (pager[1] < 0) {
               pager[1] = (byte)(pager[2] - 1);
               pager[0] = (byte)(pager[4] - 1);
            } else {
               pager[0] = (byte)(pager[3] - 1);
            }
         }
      } else if (Input.isPressed(20480)) {
         return -1;
      }
      else if (Input.isPressed(8192))
         return -2;


      return 0;
   }

   /**
    * Rows on the current page: the last-page size on the final page, otherwise the full page size.
    */
   private static byte getPagerPageSize(byte[] pager) {
      return (byte)(pager[1] == pager[2] - 1 ? pager[4] : pager[3]);
   }

   /**
    * Absolute item index of the cursor. For example, page 2 with 4 rows per page and cursor 1
    * gives 9.
    */
   private static byte getPagerOffset(byte[] pager) {
      return (byte)(pager[1] * pager[3] + pager[0]);
   }

   /**
    * Draws a scrollbar thumb in the right-hand strip, width pixels wide, of anchor, sized so each
    * item gets an equal slot of the track. Example: height 100 and 6 items give a thumb 98 / 6 =
    * 16 high and a step of (98 - 16) / 5 = 16. The last item then puts the thumb at y + 1 + 80,
    * which ends inside the track.
    */
   private static final void drawPagerScrollbar(Graphics g, int id, int[] anchor, byte[] pager, int width) {
      int x = anchor[1] + anchor[3] - width;
      int y = anchor[2];
      int height = anchor[4];
      int cnt;
      // An empty pager counts as one item here, so the division for the thumb height below has a
      // non-zero divisor.
      if (pager[2] <= 0) {
         cnt = 1;
      } else {
         cnt = (pager[2] - 1) * pager[3] + pager[4];
      }

      rowRect[1] = x;
      rowRect[2] = y;
      rowRect[3] = width;
      rowRect[4] = height;
      int lineH = (anchor[4] - 2) / cnt;
      int step;
      if (cnt > 1) {
         step = (anchor[4] - 2 - lineH) / (cnt - 1);
      } else {
         step = lineH;
      }

      x += 2;
      y += 1;
      int thumbOffset = getPagerOffset(pager) * step;
      int thumbWidth = width - 2;
      rowRect[1] = x;
      rowRect[2] = y;
      rowRect[3] = thumbWidth;
      // With no items the thumb is a fixed 13 pixels high at the top of the track instead of a
      // scaled one.
      if (pager[2] <= 0) {
         rowRect[3] = thumbWidth;
         rowRect[4] = 13;
      } else {
         rowRect[2] += thumbOffset;
         rowRect[4] = lineH;
      }

      drawFrame(g, id, rowRect);
   }

   // Simple list: [0] cursor, [1] item count, [2] orientation (0 horizontal, 1 vertical)
   private static void resetPager(byte[] pager, int count, int orientation) {
      pager[0] = 0;
      pager[1] = (byte)count;
      pager[2] = (byte)orientation;
   }

   /**
    * Moves a simple list cursor with wraparound and reports the dialog keys. Horizontal lists
    * (pager[2] == 0) move with masks 4 and 8, vertical ones with masks 1 and 2. Moving before the
    * first item goes to the last, and past the last goes back to 0. Returns -1 for mask 20480, -2
    * for mask 8192, else 0. A move and a dialog key in the same tick both take effect.
    */
   private static int handleMenuInput(byte[] pager) {
      int result = 0;
      if (pager[2] == 0 && Input.isPressed(4) || (pager[2] == 1 && Input.isPressed(1))) {
         --pager[0];
         pager[0] = (byte)(pager[0] < 0 ? pager[1] - 1 : pager[0]);
      }

      if (pager[2] == 0 && Input.isPressed(8) || (pager[2] == 1 && Input.isPressed(2))) {
         ++pager[0];
         pager[0] = (byte)(pager[0] > pager[1] - 1 ? 0 : pager[0]);
      }

      if (Input.isPressed(20480))
         result = -1;
      else if (Input.isPressed(8192)) {
         result = -2;
      }

      return result;
   }

   /**
    * Drops every image slot, then loads a set. Mode 0 loads slots 3 to 18. Mode 1 loads only slots
    * 8, 10, 11 and 15 to 17. Any other mode, such as the 2 used before the credits, leaves every
    * slot empty. A failed load is printed and skips the rest of that call's loads, keeping the
    * slots loaded before it.
    */
   public static void loadMenuImages(int mode) {
      try {
         clearImages();
         if (mode == 0) {
            images[3] = Image.createImage("/bin/c1.png");
            images[4] = Image.createImage("/bin/c2.png");
            images[5] = Image.createImage("/bin/c3.png");
            images[6] = Image.createImage("/bin/c4.png");
            images[7] = Image.createImage("/bin/c5.png");
            images[8] = Image.createImage("/bin/UIchaikuai.png");
            images[9] = Image.createImage("/bin/beijing01.png");
            images[10] = Image.createImage("/bin/beijing03.png");
            images[11] = Image.createImage("/bin/UIkuqiku.png");
            images[12] = Image.createImage("/bin/renwutupian.png");
            images[13] = Image.createImage("/bin/liangbian.png");
            images[14] = Image.createImage("/bin/shuzidonghua.png");
            images[15] = Image.createImage("/bin/UI.png");
            images[16] = Image.createImage("/bin/UI002.png");
            images[17] = Image.createImage("/bin/UI001.png");
            images[18] = Image.createImage("/bin/c6.png");
         } else if (mode == 1) {
            images[8] = Image.createImage("/bin/UIchaikuai.png");
            images[10] = Image.createImage("/bin/beijing03.png");
            images[11] = Image.createImage("/bin/UIkuqiku.png");
            images[15] = Image.createImage("/bin/UI.png");
            images[16] = Image.createImage("/bin/UI002.png");
            images[17] = Image.createImage("/bin/UI001.png");
         }
      } catch (Exception ex) {
         System.out.println("GameUI:loadImages():ERROR!");
      }

   }

   /**
    * Loads /bin/<name>.png into slot i only when the slot is empty, so a second call for a loaded
    * slot keeps the existing image.
    */
   private static final void loadImage(int i, String name) {
      try {
         if (images[i] == null)
            images[i] = Image.createImage("/bin/" + name + ".png");
      } catch (Exception ex) {
         System.out.println("GameUI:loadImages():ERROR!");
      }

   }

   private static final void unloadImage(int i) {
      images[i] = null;
   }

   private static final void clearImages() {
      for (int i = 0; i < images.length; ++i) {
         images[i] = null;
      }

   }

   /**
    * Returns the cached rectangles of a packed frame id in the order its layout parts appear.
    * Index n is the n-th layout part; image parts in between are not counted. Returns null when
    * the frame has no layout parts.
    */
   private static int[][] getFrameRects(int frameId) {
      return (int[][]) frameCache.get(String.valueOf(frameId));
   }

   // Caches the layout rectangles of every frame, keyed by id << 16 | state << 8 | frame
   private static void buildFrameCache() {
      // Each frame's layout is computed here once, so screens read ready rectangles instead of
      // walking frameTable on every draw.
      frameCache = new Hashtable();

      Hashtable layoutParts = new Hashtable();

      // Collects the layout rows, those whose first entry is negative, keyed by their spriteTable
      // index.
      for (int part = 0; part < spriteTable.length; ++part) {
         if (spriteTable[part][0] < 0) {
            layoutParts.put(String.valueOf(part), spriteTable[part]);
         }
      }

      if (layoutParts.size() == 0) {
         return;
      }

      for (int id = 0; id < frameTable.length; ++id) {
         for (int state = 0; state < frameTable[id].length; ++state) {
            for (int frame = 0; frame < frameTable[id][state].length; ++frame) {
               Vector rects = new Vector();

               // Each frame is a run of {sprite, dx, dy} triples. Only triples that name layout
               // rows produce a rectangle.
               int partCount = frameTable[id][state][frame].length / 3;
               int loops = partCount == 0 ? 1 : partCount;

               for (int k = 0; k < loops; ++k) {
                  String key = String.valueOf(frameTable[id][state][frame][k * 3]);
                  if (layoutParts.containsKey(key)) {
                     short[] part = (short[]) layoutParts.get(key);
                     short kind = part[0];
                     short width = part[4];
                     short height = part[5];
                     short dx = frameTable[id][state][frame][k * 3 + 1];
                     short dy = frameTable[id][state][frame][k * 3 + 2];
                     // Rectangles are centred on the screen centre (120, 160) plus the part's
                     // offset, using width and height from the row's fifth and sixth entries.
                     // Example: row 186 (106 x 28) at dx 67, dy -80 gives x = 67 - 53 + 120 = 134
                     // and y = -80 - 14 + 160 = 66, so {-1, 134, 66, 106, 28}.
                     rects.addElement(new int[]{kind, dx - (width >> 1) + 120, dy - (height >> 1) + 160, width, height});
                  }
               }

               // Frames without layout parts get no entry, so getFrameRects returns null for them.
               if (rects.size() != 0) {
                  int[][] result = new int[rects.size()][5];
                  int src = 0;
                  int dst = 0;

                  while (dst < result.length) {
                     result[dst] = (int[]) rects.elementAt(src);
                     ++dst;
                     ++src;
                  }

                  // The key packs id, state and frame into one int, so state and frame must each
                  // stay below 256 to avoid colliding with another frame's key.
                  frameCache.put(String.valueOf(id << 16 | state << 8 | frame), result);
               }
            }
         }
      }

   }

   /**
    * Draws each image part of a frame with its centre at the anchor's centre plus the part's
    * offset, skipping layout parts. Example: frame 7 holds sprite 7 (103 x 7) at dy 8. With anchor
    * {-1, 134, 66, 106, 28} the centre is (187, 80), so the sprite's top-left lands at (187 - 51,
    * 80 + 8 - 3) = (136, 85).
    */
   private static void drawFrame(Graphics g, int frameId, int[] anchor) {
      // Unpacks id << 16 | state << 8 | frame. For example, 786435 is id 12, state 0, frame 3, and
      // a small value such as 7 is frame 7 of state 0 of id 0.
      int id = frameId >> 16 & 255;
      int state = frameId >> 8 & 255;
      int frame = frameId >> 0 & 255;
      int centerX = anchor[1] + (anchor[3] >> 1);
      int centerY = anchor[2] + (anchor[4] >> 1);
      short[] parts = frameTable[id][state][frame];
      int length = parts.length;
      int pos = 0;

      while (pos < length) {
         short partIndex = parts[pos++];
         short[] part = spriteTable[partIndex];
         if (part[0] < 0) {
            pos++;
            pos++;
            continue;
         }

         short transform;
         // A sixth row entry is the transform passed to drawImageRotated. Rows with five entries
         // are drawn with transform 0.
         if (part.length > 5) {
            transform = part[5];
         } else {
            transform = 0;
         }

         short dx = parts[pos++];
         short dy = parts[pos++];
         if (images[part[0]] == null) {
            System.out.println("UI image=null! subImgID=" + partIndex);
            System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
         }

         // Subtracting half the part size turns the centred position into a top-left corner,
         // matching the 20 (TOP | LEFT) anchor that is passed.
         GameCanvas.drawImageRotated(g, images[part[0]], part[1], part[2], part[3], part[4], centerX + dx - (part[3] >> 1), centerY + dy - (part[4] >> 1), 20, transform);
      }

   }

   /**
    * Draws each image part of a frame with its top-left at (x, y), passing width and height as the
    * size of the region taken from the part's top-left in the sheet. The shop and status bars use
    * it to show only the left share of a bar sprite; for example, width 36 of a 72-pixel bar shows
    * its left half.
    */
   private static void drawFrameClipped(Graphics g, int frameId, int x, int y, int width, int height) {
      int id = frameId >> 16 & 255;
      int state = frameId >> 8 & 255;
      int frame = frameId >> 0 & 255;
      short[] parts = frameTable[id][state][frame];
      int length = parts.length;
      int pos = 0;

      while (pos < length) {
         short partIndex = parts[pos++];
         short[] part = spriteTable[partIndex];
         if (part[0] < 0) {
            pos++;
            pos++;
            continue;
         }

         short transform;
         if (part.length > 5) {
            transform = part[5];
         } else {
            transform = 0;
         }

         short dx = parts[pos++];
         short dy = parts[pos++];
         if (images[part[0]] == null) {
            System.out.println("UI image=null! subImgID=" + partIndex);
            System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
         }

         // The clip limits drawing to the requested region and is reset to the full 240 x 320
         // screen after each part.
         g.setClip(x, y, width, height);
         GameCanvas.drawImageRotated(g, images[part[0]], part[1], part[2], width, height, x, y, 20, transform);
         g.setClip(0, 0, 240, 320);
      }

   }

   private static void drawFrameAt(Graphics g, int frameId) {
      drawFrame(g, frameId, screenRect);
   }

   /**
    * Picks the point of a box that a drawString anchor refers to. The case values combine the MIDP
    * Graphics constants HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32 and BASELINE 64.
    * For example, 17 gives the top centre and 40 the bottom-right corner. Any other value leaves
    * the point at (0, 0).
    */
   private static int[] getAnchorPoint(int[] anchor, int align) {
      int[] point = new int[2];
      switch (align) {
         case 3:
            point[0] = anchor[1] + (anchor[3] >> 1);
            point[1] = anchor[2] + (anchor[4] >> 1);
            break;
         case 6:
            point[0] = anchor[1];
            point[1] = anchor[2] + (anchor[4] >> 1);
            break;
         case 10:
            point[0] = anchor[1] + anchor[3];
            point[1] = anchor[2] + (anchor[4] >> 1);
            break;
         case 17:
            point[0] = anchor[1] + (anchor[3] >> 1);
            point[1] = anchor[2];
            break;
         case 20:
            point[0] = anchor[1];
            point[1] = anchor[2];
            break;
         case 24:
            point[0] = anchor[1] + anchor[3];
            point[1] = anchor[2];
            break;
         case 33:
            point[0] = anchor[1] + (anchor[3] >> 1);
            point[1] = anchor[2] + anchor[4];
            break;
         case 36:
            point[0] = anchor[1];
            point[1] = anchor[2] + anchor[4];
            break;
         case 40:
            point[0] = anchor[1] + anchor[3];
            point[1] = anchor[2] + anchor[4];
            break;
         // 65 is HCENTER | BASELINE. The baseline goes at the box's vertical centre shifted by
         // Fonts.centeredY.
         case 65:
            point[0] = anchor[1] + (anchor[3] >> 1);
            point[1] = anchor[2] + (anchor[4] >> 1) + Fonts.centeredY;
            break;
         default:
            break;
      }

      return point;
   }

   /**
    * A null text draws nothing. Otherwise the align value both picks the point and serves as the
    * drawString anchor.
    */
   public static void drawAnchoredString(Graphics g, String text, int[] anchor, int align) {
      if (text != null) {
         int[] point = getAnchorPoint(anchor, align);
         g.drawString(text, point[0], point[1], align);
      }

   }

   /**
    * Draws the text four times, one pixel left, right, up and down, in the outline colour, then
    * once on top in the fill colour, which gives a one-pixel outline. The graphics colour is left
    * set to fillColor.
    */
   public static void drawOutlinedString(Graphics g, String text, int[] anchor, int outlineColor, int fillColor, int align) {
      int[] point = getAnchorPoint(anchor, align);
      g.setColor(outlineColor);
      g.drawString(text, point[0] - 1, point[1], align);
      g.drawString(text, point[0] + 1, point[1], align);
      g.drawString(text, point[0], point[1] - 1, align);
      g.drawString(text, point[0], point[1] + 1, align);
      g.setColor(fillColor);
      g.drawString(text, point[0], point[1], align);
   }

   // Wraps text inside the anchor box; '&' forces a line break. Returns the y below the last line.
   public static final int drawWrappedText(Graphics g, String text, int offset, int[] anchor, int align, int outlined) {
      int separator = 38;
      String line = null;
      int lineWidth = 0;
      int x = anchor[1];
      int y = anchor[2];
      int maxWidth = anchor[3];
      int bottom = 0;
      int lineSpacing = 2;
      int lineStart = 0;

      // Widths accumulate per character. Each iteration emits at most one line: at a break mark,
      // at an overflow, or at the last character.
      for (int i = 0; i < text.length(); ++i) {
         lineWidth += g.getFont().charWidth(text.charAt(i));
         if (text.charAt(i) == separator) {
            // The text before the mark becomes a line, and the mark itself is left out of both
            // lines.
            line = text.substring(lineStart, i - 1 + 1);
            lineStart = i + 1;
            lineWidth = 0;
         } else if (lineWidth > maxWidth) {
            // On overflow the index steps back, so the line ends before the character that did not
            // fit, and the loop increment measures that character again as the start of the next
            // line. Example with 6-pixel characters and width 20: 'abcd' reaches 24 at 'd', so
            // 'abc' is emitted and 'd' follows on its own line.
            --i;
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
            lineStart = i + 1;
         } else if (i == text.length() - 1) {
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
         }

         if (line != null) {
            // Each line is clipped to the box, so text moved by a scroll offset is cut off at the
            // box edges.
            g.setClip(anchor[1], anchor[2], anchor[3], anchor[4]);
            // Only 17 (centred on the box) and 20 (from the left edge) draw anything. Any other
            // value still advances y, so the returned bottom still counts every line.
            switch (align) {
               case 17:
                  x = anchor[1] + anchor[3] / 2;
                  if (outlined == 0)
                     g.drawString(line, x, y + offset, align);
                  else
                     drawOutlinedString(g, line, new int[]{0, x, y + offset, 0, 0}, 0, 16777215, align);
                  break;
               case 20:
                  if (outlined == 0)
                     g.drawString(line, x, y + offset, align);
                  else
                     drawOutlinedString(g, line, new int[]{0, x, y + offset, 0, 0}, 0, 16777215, align);
                  break;
               default:
                  break;
            }

            // The returned bottom ignores offset: it is where the text ends unscrolled. Callers
            // subtract the box bottom from it to get their scroll range.
            y += Fonts.lineHeight + lineSpacing;
            bottom = y;
            line = null;
            g.setClip(0, 0, 240, 320);
         }
      }

      return bottom;
   }

   /**
    * Dialog keys only: -1 for mask 20480, -2 for mask 8192, 0 otherwise. Screens without a cursor
    * use it.
    */
   private static int readMenuInput() {
      if (Input.isPressed(20480))
         return -1;
      else if (Input.isPressed(8192)) {
         return -2;
      }
      return 0;
   }

   /**
    * Formats ticks as mm:ss at 70 ms per tick, rounding part seconds up. Example: 15 ticks are
    * 1050 ms, shown as 00:02; 1000 ticks are 70 s, shown as 01:10. Minutes above 99 simply get
    * more digits.
    */
   public static final void drawTimer(Graphics g, Image img, int ticks, int[] anchor, boolean useImageDigits) {
      int millis = ticks * 70;
      int seconds = millis / 1000 + (millis % 1000 > 0 ? 1 : 0);
      int minutes = seconds / 60;
      String minuteText = "" + minutes;
      if (minutes < 10) {
         minuteText = "0" + minutes;
      }

      int restSeconds = seconds % 60;
      String secondText = "" + restSeconds;
      if (restSeconds < 10) {
         secondText = "0" + restSeconds;
      }

      // The leading space takes one empty cell at the left, because drawDigits skips spaces but
      // still counts them for placement.
      if (useImageDigits)
         drawDigits(g, img, " " + minuteText + ":" + secondText, anchor, 4, 0);
      else
         drawOutlinedString(g, " " + minuteText + ":" + secondText, anchor, 0, 4258048, 17);

   }

   // Draws text with a digit strip image holding 0-9 and ':', right aligned
   public static void drawDigits(Graphics g, Image img, String text, int[] anchor, int mode, int spacing) {
      // Each of the 11 cells is an equal share of the strip width. For example, a 66-pixel strip
      // gives 6-pixel cells.
      int digitWidth = img.getWidth() / 11;
      int height = img.getHeight();
      int right = 0;
      int top = 0;
      // Every mode aligns the right edge of the text to the box's right edge (mode 5 to 5 pixels
      // past it); the modes differ mainly in the top. Modes 0 and 4 use the box top, 1 aligns the
      // digits to the box bottom, 2 moves down 5, and 5 moves 5 right and 5 down.
      switch (mode) {
         case 0:
            right = anchor[1] + anchor[3];
            top = anchor[2];
            break;
         case 1:
            right = anchor[1] + anchor[3];
            top = anchor[2] + anchor[4] - height;
            break;
         case 2:
            right = anchor[1] + anchor[3];
            top = anchor[2] + 5;
            break;
         case 4:
            right = anchor[1] + anchor[3];
            top = anchor[2];
            break;
         case 5:
            right = anchor[1] + anchor[3] + 5;
            top = anchor[2] + 5;
            break;
         default:
            break;
      }

      for (int i = text.length() - 1; i >= 0; --i) {
         int digit;
         switch (text.charAt(i)) {
            case ' ':
               continue;
            case ':':
               digit = 10;
               break;
            default:
               digit = text.charAt(i) - 48;
               break;
         }

         // Characters are placed right to left by their index, so the last one ends at right.
         // Example: '12' with 6-pixel cells and right 100 puts '2' at 94 and '1' at 88. For '2'
         // the strip is drawn at 94 - 2 * 6 = 82, so its third cell falls inside the clip.
         int cellX = right - (text.length() - i) * (digitWidth + spacing);
         g.setClip(cellX, top, digitWidth, height);
         g.drawImage(img, cellX - digit * digitWidth, top, 4|16);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Stores the hero when GameCanvas.gameMode is 1 and the player otherwise. The other reference
    * keeps whatever it held before.
    */
   public static void setStatsSources(Hero heroRef, Player playerRef) {
      if (GameCanvas.gameMode == 1) {
         primaryStats = heroRef;
      } else {
         secondaryStats = playerRef;
      }

   }

   /**
    * Only the top state receives input. frameTick advances after the update, so a state pushed
    * during the update, which resets the tick to 0, is left at tick 1.
    */
   public static void advanceFrame() {
      updateState(curState);
      ++frameTick;
   }

   /**
    * Paints every stacked state from the bottom up, so a state pushed over another, such as
    * settings opened from the pause menu, appears on top of the screens below it.
    */
   public static void drawStack(Graphics g) {
      for (int i = 0; i <= stateStackTop; ++i) {
         drawState(g, stateStack[i]);
      }

   }

   /**
    * Pushes a state or, if it is already on the stack, cuts the stack back so that state becomes
    * the top again. Either way the scroll offset and frame tick are reset and enterState runs.
    * Callers often call popState() and then push, which replaces the top. Pushing the state that
    * is already on top just re-enters it.
    */
   public static void pushState(int state) {
      scrollOffset = 0;
      frameTick = 0;
      boolean found = false;
      int i = 0;

      while (i <= stateStackTop) {
         // A match discards every entry above it. prevState becomes the entry below, or -1 at the
         // bottom.
         if (stateStack[i] != state) {
            ++i;
         } else {
            found = true;
            stateStackTop = i;
            curState = stateStack[stateStackTop];
            if (stateStackTop > 0) {
               prevState = stateStack[stateStackTop - 1];
            } else {
               prevState = -1;
            }
            break;
         }
      }

      // A new state goes on top, and the former current state becomes prevState. The array has
      // room for 15 entries, so at most 15 states can be stacked.
      if (!found) {
         prevState = curState;
         curState = state;
         ++stateStackTop;
         stateStack[stateStackTop] = curState;
      }

      enterState(curState);
   }

   /**
    * Removes the top state without calling enterState on the one revealed. When the stack empties,
    * the current state becomes -1, and the top index is held at -1, so further pops change
    * nothing.
    */
   public static void popState() {
      --stateStackTop;
      if (stateStackTop >= 0) {
         curState = stateStack[stateStackTop];
         if (stateStackTop > 0) {
            prevState = stateStack[stateStackTop - 1];
         } else {
            prevState = -1;
         }
      } else {
         curState = -1;
         if (stateStackTop < -1) {
            stateStackTop = -1;
         }
      }

   }

   private static final void enterIdleState() {
   }

   /**
    * An open dialog takes the keys first, in this order: the not-saved warning, the new-game
    * confirmation, then the exit confirmation. Only when no dialog is open does the menu cursor
    * move.
    */
   private static final void updateMainMenu() {
      if (notSavedWarning) {
         if (Input.isPressed(20480)) {
            notSavedWarning = false;
         } else if (Input.isPressed(8192)) {
            notSavedWarning = false;
         }
      } else {
         if (confirmNewGame) {
            // Confirming a new game deletes the RMS_GAME record before resetting progress, then
            // replaces the main menu with the level select screen.
            if (Input.isPressed(20480)) {
               GameCanvas.deleteRecord("RMS_GAME");
               GameCanvas.resetProgress();
               resetLevelPager();
               popState();
               levelActive = false;
               onLevelReset();
               pushState(1);
               confirmNewGame = false;
            } else if (Input.isPressed(8192)) {
               confirmNewGame = false;
            }

            return;
         }

         if (exitConfirm) {
            if (Input.isPressed(20480)) {
               GameCanvas.releaseGame();
            } else if (Input.isPressed(8192)) {
               exitConfirm = false;
            }

            return;
         }

         switch (handleMenuInput(optionPager)) {
            case -1:
               switch (optionPager[0]) {
                  case 0:
                     // A new game asks for confirmation only when loadSaveSlots reports data in
                     // slot 0, because the confirmed path deletes the RMS_GAME record. Otherwise
                     // the game starts at once.
                     if (GameCanvas.loadSaveSlots()[0]) {
                        confirmNewGame = true;
                     } else {
                        GameCanvas.resetProgress();
                        resetLevelPager();
                        popState();
                        levelActive = false;
                        onLevelReset();
                        pushState(1);
                        gameStarted = true;
                     }
                     break;
                  case 1:
                     // Continue loads RMS_GAME when it exists and otherwise opens the not-saved
                     // warning.
                     if (GameCanvas.loadSaveSlots()[0]) {
                        GameCanvas.loadRecord("RMS_GAME", 1);
                        resetLevelPager();
                        popState();
                        levelActive = false;
                        onLevelReset();
                        pushState(1);
                        gameStarted = true;
                     } else {
                        notSavedWarning = true;
                     }
                     break;
                  // Settings and help are pushed over the main menu, so their back action sees
                  // prevState 0. Entry 4 instead replaces the menu with state 6.
                  case 2:
                     pushState(4);
                     break;
                  case 3:
                     pushState(5);
                     break;
                  case 4:
                     popState();
                     pushState(6);
                     break;
                  case 5:
                     exitConfirm = true;
                     break;
                  default:
                     break;
               }
               break;
            default:
         }

      }
   }

   /**
    * Uses layout id 1 (65536). Rectangles 0 to 5 are the six buttons, 7 to 12 their labels (hence
    * labelBase 7), and 14 the 32 x 48 spinner box. All buttons are drawn plain first, then the
    * selected one is drawn again with frame 8 and a different text colour, so the highlight covers
    * the plain version.
    */
   private static final void drawMainMenu(Graphics g) {
      int[][] rects = getFrameRects(65536);
      drawFrameAt(g, 0);
      drawSpinner(g, rects);
      int labelBase = 7;
      for (int i = 0; i < 6; ++i) {
         drawFrame(g, 7, rects[i]);
         g.setColor(16777215);
         drawAnchoredString(g, mainMenuLabels[i], rects[labelBase + i], 17);
      }

      drawFrame(g, 8, rects[optionPager[0]]);
      g.setColor(16776960);
      drawAnchoredString(g, mainMenuLabels[optionPager[0]], rects[labelBase + optionPager[0]], 17);
      drawTopBar(g);
      if (confirmNewGame) {
         drawMessageBox(g, dialogTexts[0], dialogTexts[1], false);
      } else if (exitConfirm) {
         drawMessageBox(g, failDialogTexts[0], failDialogTexts[1], false);
      } else if (notSavedWarning) {
         drawMessageBox(g, dialogTexts[0], dialogTexts[2], false);
      }
   }

   /**
    * Draws a dialog from layout id 8 (524288). Box 0 is 228 x 122 at (6, 160) on screen, box 1 the
    * title, boxes 2 and 3 the button frames with labels in boxes 4 and 6, box 5 the body and box 7
    * the prompt. With waitKey a prompt replaces the buttons; otherwise each button is drawn in its
    * pressed form while its key mask is pressed.
    */
   private static final void drawMessageBox(Graphics g, String title, String body, boolean waitKey) {
      int[][] anchors = getFrameRects(524288);
      g.setColor(0);
      g.fillRect(anchors[0][1], anchors[0][2], anchors[0][3], anchors[0][4]);
      drawFrame(g, 53, anchors[0]);
      if (waitKey) {
         g.setColor(16777215);
         g.setFont(Fonts.smallFont);
         drawFrame(g, 54, anchors[7]);
         // The prompt blinks: it is shown on three of every four ticks.
         if (frameTick % 4 != 0) {
            drawAnchoredString(g, "\u00c2\u0301n phi\u0301m b\u00e2\u0301t ki\u0300", anchors[7], 17);
         }

      } else {
         if (Input.isPressed(4096)) {
            drawFrame(g, 50, anchors[2]);
         } else {
            drawFrame(g, 51, anchors[2]);
         }

         drawOutlinedString(g, yesNoLabels[0], anchors[4], 0, 10657143, 17);
         if (Input.isPressed(8192)) {
            drawFrame(g, 50, anchors[3]);
         } else {
            drawFrame(g, 51, anchors[3]);
         }

         drawOutlinedString(g, yesNoLabels[2], anchors[6], 0, 10657143, 17);
      }

      g.setColor(16711680);
      drawAnchoredString(g, title, anchors[1], 17);
      g.setColor(16777215);
      // The body wraps centred inside box 5 and does not scroll.
      drawWrappedText(g, body, 0, anchors[5], 17, 0);
   }

   /**
    * Cycles frames 1 to 5 in the spinner box over six ticks and draws nothing when tick % 6 is 0.
    */
   private static void drawSpinner(Graphics g, int[][] rects) {
      switch (frameTick % 6) {
         case 1:
            drawFrame(g, 1, rects[14]);
            break;
         case 2:
            drawFrame(g, 2, rects[14]);
            break;
         case 3:
            drawFrame(g, 3, rects[14]);
            break;
         case 4:
            drawFrame(g, 4, rects[14]);
            break;
         case 5:
            drawFrame(g, 5, rects[14]);
            break;
         default:
            break;
      }

   }

   /**
    * Clears the screen to black and restores the caller's colour. Then it draws frame 6 against
    * rectangle 1 of layout id 11 (720896), a 240 x 121 box whose top is at y 129.
    */
   private static final void drawBackground(Graphics g) {
      int[][] rects = getFrameRects(720896);
      int color = g.getColor();
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(color);
      drawFrame(g, 6, rects[1]);
   }

   /**
    * Draws the key bar from layout id 2 (131072), whose boxes lie along the bottom of the screen;
    * box 0 is {-1, 68, 295, 104, 25}. index walks five boxes in order: the bar, the left and right
    * key frames, then the two labels. Each key frame switches to its pressed form while its mask
    * is pressed.
    */
   private static final void drawTopBar(Graphics g) {
      int[][] rects = getFrameRects(131072);
      int index = 0;
      drawFrame(g, 14, rects[index++]);
      if (Input.isPressed(4096)) {
         drawFrame(g, 11, rects[index++]);
      } else {
         drawFrame(g, 10, rects[index++]);
      }

      if (Input.isPressed(8192)) {
         drawFrame(g, 13, rects[index++]);
      } else {
         drawFrame(g, 12, rects[index++]);
      }

      g.setColor(16777215);
      g.setClip(0, 0, 240, 320);
      drawAnchoredString(g, confirmLabels[0], rects[index++], 17);
      drawAnchoredString(g, confirmLabels[1], rects[index++], 17);
   }

   /**
    * Draws the score strip from layout id 4 (262144). Box 0 is the strip and boxes 2 to 8 are
    * seven digit cells. The six digits from splitDigits fill cells 3 to 8. When the score is
    * hidden (isShop false) or negative, all seven cells get the blank frame 16.
    */
   private static final void drawHudScore(Graphics g, boolean isShop) {
      int[][] rects = getFrameRects(262144);
      drawFrame(g, 15, rects[0]);
      boolean showScore = isShop;
      // A negative score is never split, which keeps a '-' sign away from Integer.parseInt in
      // splitDigits.
      if (GameCanvas.score < 0) {
         showScore = false;
      }

      if (showScore) {
         int[] digits = splitDigits(GameCanvas.score);

         for (int i = 0; i < digits.length; ++i) {
            if (digits[i] == -1) {
               drawFrame(g, 16, rects[i + 3]);
            } else {
               drawFrame(g, digitToFrame(digits[i]), rects[i + 3]);
            }
         }
      } else {
         for (int i = 0; i < 7; ++i) {
            drawFrame(g, 16, rects[i + 2]);
         }
      }

   }

   // Six digits, most significant first; -1 for leading empty places
   private static final int[] splitDigits(int value) {
      int[] digits = new int[6];
      String text = String.valueOf(value);

      // Reads the text from its end. 1234 gives {-1, -1, 1, 2, 3, 4}, and a value with more than
      // six digits keeps only its last six.
      for (int i = 5; i >= 0; --i) {
         if (i < text.length()) {
            digits[6 - i - 1] = Integer.parseInt("" + text.charAt(text.length() - 1 - i));
         } else {
            digits[6 - i - 1] = -1;
         }
      }

      return digits;
   }

   /**
    * Digits 1 to 9 map to frames 56 to 64, 0 maps to frame 65 after them, and anything else gives
    * frame 0.
    */
   private static final int digitToFrame(int digit) {
      int frame = 0;
      switch (digit) {
         case 0:
            frame = 65;
            break;
         case 1:
            frame = 56;
            break;
         case 2:
            frame = 57;
            break;
         case 3:
            frame = 58;
            break;
         case 4:
            frame = 59;
            break;
         case 5:
            frame = 60;
            break;
         case 6:
            frame = 61;
            break;
         case 7:
            frame = 62;
            break;
         case 8:
            frame = 63;
            break;
         case 9:
            frame = 64;
            break;
         default:
      }

      return frame;
   }

   public static final String getLevelBriefing() {
      return levelBriefings[currentLevelId];
   }

   /**
    * Marks every level unplayed and empties all four equipment slots.
    */
   public static void resetLevelProgress() {
      for (int i = 0; i < levelScores.length; ++i) {
         levelScores[i] = -1;
      }

      resetEquipment();
   }

   private static int levelIdAt(int index) {
      return levelIds[index];
   }

   private static int getLevelScore(int levelId) {
      return levelScores[levelId];
   }

   /**
    * The first level is always open, and so is any level with a score. An unscored level is open
    * only when the level before it has a score. With scores {2, -1, -1, ...}, level 1 is open
    * because level 0 scored, and level 2 is not. The first branch also keeps levelId - 1 from
    * reaching -1.
    */
   public static boolean isLevelUnlocked(int levelId) {
      if (levelId == levelIds[0]) {
         return true;
      } else {
         int score = getLevelScore(levelId);
         if (score > -1) {
            return true;
         } else {
            return getLevelScore(levelId - 1) > -1 && score == -1;
         }
      }
   }

   /**
    * Finds the first unscored level that follows a scored one, i.e. the next level to play: {3, 1,
    * -1, ...} gives 2. It gives 0 when level 0 is unscored, and also when every level has a score,
    * because the loop then reaches its end.
    */
   private static final int findFirstUnlocked() {
      int result = 0;
      if (levelScores[0] < 0) {
         return result;
      }

      for (int i = 0; i < levelScores.length; ++i) {
         if (i + 1 >= levelScores.length) {
            result = 0;
            break;
         }

         if (levelScores[i] >= 0 && levelScores[i + 1] < 0) {
            result = i + 1;
            break;
         }
      }

      return result;
   }

   /**
    * Called whenever state 1 is entered, so the level list opens on the next level to play.
    */
   private static final void refreshLevelPage() {
      levelPager[0] = (byte)findFirstUnlocked();
   }

   private static final void onLevelReset() {
   }

   /**
    * Draws from layout id 3 (196608). Box 4 holds the level picture, boxes 9 to 11 the previous,
    * current and next names, box 12 the rating marks, box 5 the scrolling briefing and box 8 the
    * scroll thumb. The arrow frames in boxes 2, 3, 6 and 7 are redrawn highlighted while their
    * keys are down.
    */
   private static final void drawLevelSelect(Graphics g) {
      int[][] rects = getFrameRects(196608);
      byte index = levelPager[0];
      drawBackground(g);
      drawFrame(g, menuIconIds[index], rects[4]);
      drawHudScore(g, false);
      drawTopBar(g);
      drawFrame(g, 17, rects[0]);
      drawFrame(g, 18, rects[1]);
      drawFrame(g, 19, rects[2]);
      drawFrame(g, 21, rects[3]);
      drawFrame(g, 23, rects[6]);
      drawFrame(g, 25, rects[7]);
      int[] neighbors = getLevelNeighbors(index);

      for (int i = 0; i < 3; ++i) {
         g.setColor(i == 1 ? 16642676 : 4258048);
         drawAnchoredString(g, levelNames[neighbors[i]], rects[i + 9], 17);
      }

      if (levelScores[index] > 0) {
         // Draws one outlined 'I' per rating point, 20 pixels apart, starting half a box width
         // left of box 12's x.
         for (int i = 0; i < levelScores[index]; ++i) {
            drawOutlinedString(g, "I", new int[]{rects[12][0], rects[12][1] - rects[12][3] / 2 + i * 20, rects[12][2], rects[12][3], rects[12][4]}, 0, 4258048, 17);
         }
      }

      if (levelLockedShown) {
         drawMessageBox(g, dialogTexts[0], missionResultTexts[1], false);
         return;
      }

      String briefing = levelBriefings[index];
      g.setColor(4258048);
      // scrollRange is how far the wrapped text runs past the box bottom. A zero range becomes 1
      // because the thumb position below divides by it.
      int scrollRange = drawWrappedText(g, briefing, scrollOffset, rects[5], 20, 0) - (rects[5][2] + rects[5][4]);
      if (scrollRange == 0) {
         scrollRange = 1;
      }

      // While mask 2 is held the text scrolls up 5 pixels a tick until the offset reaches
      // -scrollRange. Mask 1 scrolls it back, down to 0.
      if (Input.isHeld(2)) {
         if (scrollOffset > -scrollRange) {
            scrollOffset -= 5;
         }
      } else if (Input.isHeld(1) && scrollOffset < 0) {
         scrollOffset += 5;
      }

      // The thumb moves down box 8 in proportion to offset / scrollRange, starting half its height
      // above the box top.
      drawFrame(g, 27, new int[]{0, rects[8][1], rects[8][2] - rects[8][4] / 2 - scrollOffset * rects[8][4] / scrollRange, rects[8][3], rects[8][4]});
      // A press or hold of mask 4 or 8 resets the scroll to 0, so the briefing of whichever level
      // is shown starts at its top.
      if (!Input.isPressed(4) && !Input.isHeld(4)) {
         if (!Input.isPressed(8) && !Input.isHeld(8)) {
            if (!Input.isPressed(1) && !Input.isHeld(1)) {
               if (Input.isPressed(2) || Input.isHeld(2)) {
                  drawFrame(g, 26, rects[7]);
               }
            } else {
               drawFrame(g, 24, rects[6]);
            }
         } else {
            scrollOffset = 0;
            drawFrame(g, 22, rects[3]);
         }
      } else {
         scrollOffset = 0;
         drawFrame(g, 20, rects[2]);
      }

   }

   /**
    * Returns the previous, current and next level indices, wrapping at both ends. With
    * lastLevelIndex 5, index 0 gives {5, 0, 1} and index 5 gives {4, 5, 0}.
    */
   private static final int[] getLevelNeighbors(int levelIndex) {
      if (levelIndex == 0) {
         return new int[]{lastLevelIndex, 0, 1};
      } else {
         return levelIndex == lastLevelIndex ? new int[]{lastLevelIndex - 1, lastLevelIndex, 0} : new int[]{levelIndex - 1, levelIndex, levelIndex + 1};
      }
   }

   /**
    * While the locked message is open, either dialog key only closes it. Otherwise -2 replaces
    * this screen with the main menu. -1 on an unlocked level stores it in currentLevelId and
    * replaces this screen with the equipment menu (state 10); on a locked level it opens the
    * message instead.
    */
   private static final void updateLevelSelect() {
      if (levelLockedShown) {
         if (Input.isPressed(20480)) {
            levelLockedShown = false;
         } else if (Input.isPressed(8192)) {
            levelLockedShown = false;
         }

      } else {
         switch (handleMenuInput(levelPager)) {
            case -2:
               popState();
               pushState(0);
               gameStarted = false;
               break;
            case -1:
               int levelId = levelIdAt(levelPager[0]);
               // With Trace.unlockAll set, the unlock check is skipped and any level can be
               // started.
               if (Trace.unlockAll) {
                  currentLevelId = levelId;
                  System.out.println("level id = " + currentLevelId);
                  popState();
                  pushState(10);
                  return;
               }

               if (isLevelUnlocked(levelId)) {
                  currentLevelId = levelId;
                  popState();
                  pushState(10);
               } else {
                  levelLockedShown = true;
               }
               break;
            default:
         }

      }
   }

   private static final void enterEquipMenu() {
   }

   /**
    * Armour value of slot 4, which drawStatBars reads as a percentage of its bar width.
    */
   public static final int getSlot4Value() {
      return weaponSlot4Value;
   }

   /**
    * The last entry leaves the menu and starts currentLevelId through GameCanvas. Any other entry
    * n opens the shop (state 11) with equipCategory n + 1. The category is set before pushState,
    * so enterShopState builds that category's offers. Going back returns to level select.
    */
   private static final void updateEquipMenu() {
      switch (handleMenuInput(menuPager)) {
         case -2:
            popState();
            pushState(1);
            break;
         case -1:
            if (menuPager[0] == equipCategories.length - 1) {
               popState();
               GameCanvas.startLevel(currentLevelId);
            } else {
               equipCategory = (byte)(menuPager[0] + 1);
               popState();
               pushState(11);
            }
            break;
         default:
      }
   }

   /**
    * After an equip, moves the category cursor one step on when the slot under it is now filled,
    * so the next entry is selected. For example, cursor 0 with weaponSlot1 set moves to 1. When
    * the slot is empty, and on the last entry, the cursor stays.
    */
   private static final void cycleEquipSlot() {
      byte slot = menuPager[0];
      if (slot == 0) {
         if (weaponSlot1 >= 0) {
            menuPager[0]++;
         }
      } else if (slot == 1) {
         if (weaponSlot2 >= 0) {
            menuPager[0]++;
         }
      } else if (slot == 2) {
         if (weaponSlot3 >= 0) {
            menuPager[0]++;
         }
      } else if (slot == 3 && weaponSlot4 >= 0) {
         menuPager[0]++;
      }

   }

   /**
    * Uses layout id 5 (327680). Boxes 1 to 5 are the five entries, 6 to 10 their text boxes, and
    * 15 to 18 the hint boxes. The entry under the cursor uses frame 29 and another text colour.
    * The last entry is text only; the first four go through drawEquipSlot. An exception while
    * drawing is printed and the rest of this screen skipped.
    */
   private static final void drawEquipMenu(Graphics g) {
      try {
         int[][] rects = getFrameRects(327680);
         drawBackground(g);
         drawHudScore(g, true);
         drawTopBar(g);
         drawFrame(g, 31, rects[0]);

         for (int i = 0; i < 5; ++i) {
            if (i == menuPager[0]) {
               drawFrame(g, 29, rects[1 + i]);
               g.setColor(16776960);
            } else {
               drawFrame(g, 28, rects[1 + i]);
               g.setColor(16777215);
            }

            if (i == 4) {
               drawAnchoredString(g, equipCategories[i], rects[6 + i], 17);
            } else {
               drawEquipSlot(g, i, rects);
            }
         }

         drawEquipHint(g, rects, menuPager[0]);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * A filled slot shows its item icon, drawn over frame 30, which flashes on one tick in four
    * while the slot is selected. An empty slot shows its category name instead.
    */
   private static final void drawEquipSlot(Graphics g, int slot, int[][] layout) {
      if (slot == 0) {
         if (weaponSlot1 != -1) {
            if (frameTick % 4 == 0 && slot == menuPager[0]) {
               drawFrame(g, 30, layout[1 + slot]);
            }

            drawFrame(g, itemIconIds[weaponSlot1], layout[1 + slot]);
         } else {
            drawAnchoredString(g, equipCategories[slot], layout[6 + slot], 17);
         }
      } else if (slot == 1) {
         if (weaponSlot2 != -1) {
            if (frameTick % 4 == 0 && slot == menuPager[0]) {
               drawFrame(g, 30, layout[1 + slot]);
            }

            drawFrame(g, itemIconIds[weaponSlot2], layout[1 + slot]);
         } else {
            drawAnchoredString(g, equipCategories[slot], layout[6 + slot], 17);
         }
      } else if (slot == 2) {
         if (weaponSlot3 != -1) {
            if (frameTick % 4 == 0 && slot == menuPager[0]) {
               drawFrame(g, 30, layout[1 + slot]);
            }

            drawFrame(g, itemIconIds[weaponSlot3], layout[1 + slot]);
         } else {
            drawAnchoredString(g, equipCategories[slot], layout[6 + slot], 17);
         }
      } else if (slot == 3) {
         if (weaponSlot4 != -1) {
            if (frameTick % 4 == 0 && slot == menuPager[0]) {
               drawFrame(g, 30, layout[1 + slot]);
            }

            drawFrame(g, itemIconIds[weaponSlot4], layout[1 + slot]);
         } else {
            drawAnchoredString(g, equipCategories[slot], layout[6 + slot], 17);
         }
      }

   }

   /**
    * Draws the selected slot's hint only on ticks divisible by 4, so it flashes. The boxes are not
    * in slot order: slot 0 uses box 16 and slot 3 uses box 15.
    */
   private static final void drawEquipHint(Graphics g, int[][] layout, int slot) {
      if (frameTick % 4 != 0) {
         return;
      }

      switch (slot) {
         case 0:
            drawFrame(g, 66, layout[16]);
            break;
         case 1:
            drawFrame(g, 67, layout[18]);
            break;
         case 2:
            drawFrame(g, 68, layout[17]);
            break;
         case 3:
            drawFrame(g, 69, layout[15]);
            break;
         default:
      }

   }

   // Unlock entry bits: 15-14 state, 13-10 extra, 9-0 value
   public static final int[] decodeUnlock(short[] unlocks, int index) {
      short packed = unlocks[index];
      int[] fields = new int[3];
      // The masks apply after the short is widened to int, so a negative short (state 2 or 3)
      // still decodes. 16384 gives {1, 0, 0}, 3072 gives {0, 3, 0}, and -32768 gives {2, 0, 0}.
      fields[0] = (packed & 0xc000) >> 14;
      fields[1] = (packed & 0x3c00) >> 10;
      fields[2] = packed & 0x3ff;
      return fields;
   }

   private static final int getUnlockLevel(int index) {
      return decodeUnlock(weaponUnlocks, index)[0];
   }

   /**
    * Sets the state field to 2 and keeps the other two fields. For example, 16384 becomes 32768,
    * stored in a short as -32768, which decodeUnlock reads back as state 2.
    */
   private static final void setUnlockState(short[] unlocks, int index) {
      int[] fields = decodeUnlock(unlocks, index);
      fields[0] = 2;
      unlocks[index] = (short)(fields[0] << 14 | fields[1] << 10 | fields[2]);
   }

   /**
    * Empties all four slots (-1) and zeroes the slot-3 and slot-4 extras.
    */
   private static final void resetEquipment() {
      weaponSlot1 = -1;
      weaponSlot2 = -1;
      weaponSlot3 = -1;
      weaponSlot3Index = 0;
      weaponSlot3Value = 0;
      weaponSlot4 = -1;
      weaponSlot4Value = 0;
   }

   /**
    * Save form holding the four slot ids. loadEquipment reads the same four positions and
    * recomputes the extras from them.
    */
   public static final short[] saveEquipment() {
      return new short[]{(short)weaponSlot1, (short)weaponSlot2, (short)weaponSlot3, (short)weaponSlot4};
   }

   public static final void loadEquipment(short[] data) {
      weaponSlot1 = (byte)data[0];
      weaponSlot2 = (byte)data[1];
      weaponSlot3 = (byte)data[2];
      // The slot-3 index is derived from the item id. The count is looked up only for items 22 to
      // 25, indexing itemCounts from 0; for example, id 23 gives index 1 and itemCounts[1].
      weaponSlot3Index = toSlot3Index(data[2]);
      if (weaponSlot3 >= 22 && weaponSlot3 <= 25) {
         weaponSlot3Value = WeaponData.itemCounts[weaponSlot3 - 22];
      } else {
         weaponSlot3Value = 0;
      }

      weaponSlot4 = (byte)data[3];
      // Armour items 26-28 add their protection to the health, as when equipped in the shop.
      weaponSlot4Value = weaponSlot4 >= 26 ? WeaponData.armourValues[weaponSlot4 - 26] : 0;
   }

   /**
    * Five-value form that also carries the slot-3 count, between slot 3 and slot 4.
    */
   public static final short[] saveEquipmentFull() {
      return new short[]{(short)weaponSlot1, (short)weaponSlot2, (short)weaponSlot3, (short)weaponSlot3Value, (short)weaponSlot4};
   }

   /**
    * Items from 22 up map to 0, 1 and so on. A non-positive id, such as -1 for an empty slot, maps
    * to 0.
    */
   private static final byte toSlot3Index(short itemId) {
      if (itemId > 0) {
         return (byte)(itemId - 22);
      }
      return 0;
   }

   /**
    * Builds the offers for equipCategory and a fresh paged pager with 4 rows per page, no header
    * row (-1) and extra value 2. initPager starts the pager empty and setPagerCount then sizes it;
    * for example, 6 offers give 2 pages with 2 rows on the last.
    */
   private static final void enterShopState() {
      equipOffers = filterOffersByCategory(equipCategory);
      shopPager = new byte[7];
      initPager(shopPager, 0, 4, (byte) -1, (byte)2);
      refreshShopPager();
   }

   /**
    * Rebuilds the offers without touching the pager, so the cursor offset is kept.
    */
   private static final void refreshShop() {
      equipOffers = filterOffersByCategory(equipCategory);
   }

   private static final void refreshShopPager() {
      setPagerCount(shopPager, equipOffers.length);
   }

   /**
    * While a dialog is open, mask 20480 carries out pendingAction and mask 8192 closes it. Without
    * a dialog the paged list moves, -2 returns to the equipment menu, and -1 opens a dialog chosen
    * by the selected offer's unlock state.
    */
   private static final void updateShop() {
      if (purchasePending) {
         if (Input.isPressed(20480)) {
            purchasePending = false;
            if (pendingAction != 1) {
               // Buying marks the item owned and rebuilds the offers before the cost is read. The
               // item keeps its position because owned items still pass the filter, so the same
               // offset still yields its cost.
               if (pendingAction == 2) {
                  byte offset = getPagerOffset(shopPager);
                  int itemId = getShopItemId(offset);
                  setUnlockState(weaponUnlocks, itemId);
                  refreshShop();
                  GameCanvas.score -= getShopItemCost(offset);
               } else if (pendingAction == 3) {
                  byte offset = getPagerOffset(shopPager);
                  // Equipping writes the item id into the slot of the current category. For slots
                  // 3 and 4, the list offset indexes itemCounts and armourValues.
                  if (equipCategory == 1) {
                     weaponSlot1 = (byte) equipOffers[offset][0];
                  } else if (equipCategory == 2) {
                     weaponSlot2 = (byte) equipOffers[offset][0];
                  } else if (equipCategory == 3) {
                     weaponSlot3 = (byte) equipOffers[offset][0];
                     weaponSlot3Index = offset;
                     weaponSlot3Value = WeaponData.itemCounts[offset];
                  } else if (equipCategory == 4) {
                     weaponSlot4 = (byte) equipOffers[offset][0];
                     weaponSlot4Value = WeaponData.armourValues[offset];
                  }

                  // Pops the shop, advances the category cursor past the newly filled slot, then
                  // pushes the equipment menu again.
                  popState();
                  cycleEquipSlot();
                  pushState(10);
               }
            }

            pendingAction = 0;
         }

         if (Input.isPressed(8192)) {
            purchasePending = false;
         }
      } else {
         switch (handlePagerInput(shopPager)) {
            case -2:
               popState();
               levelActive = false;
               pushState(10);
               break;
            case -1:
               byte offset = getPagerOffset(shopPager);
               int level = getShopItemLevel(offset);
               // Unlock state 1 means for sale: the dialog is 1 when the cost exceeds
               // GameCanvas.score, else 2. State 2 means owned and opens equip dialog 3. Any other
               // state opens nothing.
               if (level == 1) {
                  purchasePending = true;
                  if (equipOffers[offset][1] > GameCanvas.score) {
                     pendingAction = 1;
                  } else {
                     pendingAction = 2;
                  }
               } else if (level == 2) {
                  purchasePending = true;
                  pendingAction = 3;
               }
               break;
            default:
         }

      }
   }

   /**
    * Draws stat bars by clipping frame 46 to a share of each bar box. Armour (category 4) shows
    * one bar from stat 7. Other items show four bars: stats 7, 4 and 5 as percentages, and stat 10
    * as (10 - value) tenths. For example, a 72-pixel box with a value of 50 draws 36 pixels.
    */
   private static final void drawWeaponStats(Graphics g, int[][] rects, int itemId) {
      if (equipCategory == 4) {
         g.setColor(16777215);
         drawAnchoredString(g, statNames[1][0], rects[13], 17);
         short protection = WeaponData.weaponStats[itemId][7];
         int x = rects[17][1];
         int y = rects[17][2];
         int height = rects[17][4];
         int width = rects[17][3] * protection / 100;
         g.setClip(x, y, width, height);
         drawFrameClipped(g, 46, x, y, width, height);
         g.setClip(0, 0, 240, 320);
      } else {
         for (int i = 0; i < 4; ++i) {
            g.setColor(16777215);
            drawAnchoredString(g, statNames[0][i], rects[13 + i], 17);
            g.setClip(0, 0, 240, 320);
            int x = rects[17 + i][1];
            int y = rects[17 + i][2];
            int height = rects[17 + i][4];
            int width = 0;
            if (i == 0) {
               short value = WeaponData.weaponStats[itemId][7];
               width = rects[17 + i][3] * value / 100;
            } else if (i == 1) {
               short value = WeaponData.weaponStats[itemId][4];
               width = rects[17 + i][3] * value / 100;
            } else if (i == 2) {
               short value = WeaponData.weaponStats[itemId][5];
               width = rects[17 + i][3] * value / 100;
            } else if (i == 3) {
               int steps = 10 - WeaponData.weaponStats[itemId][10];
               width = rects[17 + i][3] * steps / 10;
            }

            g.setClip(x, y, width, height);
            drawFrameClipped(g, 46, x, y, width, height);
            g.setClip(0, 0, 240, 320);
         }
      }
   }

   /**
    * Uses layout id 10 (655360). Boxes 2 to 5 are the four row frames, 8 the scrollbar track, 21
    * the price, 22 the description, 23 the list area, and 13 to 20 the stat labels and bars. An
    * open dialog is drawn and returns early, so the scroll keys are ignored while it is up.
    */
   private static final void drawShop(Graphics g) {
      int[][] rects = getFrameRects(655360);
      drawBackground(g);
      drawHudScore(g, true);
      drawTopBar(g);
      drawFrame(g, 34, rects[0]);
      drawFrame(g, 35, rects[1]);

      for (int i = 0; i < 4; ++i) {
         if (i == shopPager[0]) {
            drawFrame(g, 33, rects[i + 2]);
         } else {
            drawFrame(g, 32, rects[i + 2]);
         }
      }

      drawFrame(g, 38, rects[7]);
      drawFrame(g, 40, rects[9]);
      drawFrame(g, 43, rects[10]);
      drawFrame(g, 41, rects[11]);
      drawShopRow(g, shopPager, rects[23]);
      drawPagerScrollbar(g, 39, rects[8], shopPager, 12);
      byte offset = getPagerOffset(shopPager);
      g.setColor(16777215);
      drawAnchoredString(g, "$" + getShopItemCost(offset), rects[21], 17);
      int itemId = getShopItemId(offset);
      // The description scrolls with masks 8 and 4 held, and the thumb in box 12 moves sideways in
      // proportion to offset / scrollRange.
      int scrollRange = drawWrappedText(g, WeaponData.weaponLabels[itemId], scrollOffset, rects[22], 20, 0) - (rects[22][2] + rects[22][4]);
      drawFrame(g, 45, new int[]{0, rects[12][1] - rects[12][3] / 2 - scrollOffset * rects[12][3] / scrollRange, rects[12][2], rects[12][3], rects[12][4]});
      drawWeaponStats(g, rects, itemId);
      if (purchasePending) {
         drawMessageBox(g, purchaseTexts[0], purchaseTexts[pendingAction], false);
         return;
      }

      if (Input.isHeld(8)) {
         if (scrollOffset > -scrollRange) {
            scrollOffset -= 5;
         }
      } else if (Input.isHeld(4) && scrollOffset < 0) {
         scrollOffset += 5;
      }

      // Presses of masks 1 and 2 move the list cursor in updateShop, so they reset the description
      // scroll. Each arrow frame is drawn highlighted while its key is down.
      if (!Input.isPressed(4) && !Input.isHeld(4)) {
         if (!Input.isPressed(8) && !Input.isHeld(8)) {
            if (!Input.isPressed(1) && !Input.isHeld(1)) {
               if (Input.isPressed(2) || Input.isHeld(2)) {
                  scrollOffset = 0;
                  drawFrame(g, 37, rects[1]);
               }
            } else {
               scrollOffset = 0;
               drawFrame(g, 36, rects[0]);
            }
         } else {
            drawFrame(g, 44, rects[11]);
         }
      } else {
         drawFrame(g, 42, rects[10]);
      }

   }

   /**
    * These three getters each read one column of an offer row: 0 item id, 1 cost, 2 unlock state.
    * With no offer list yet, they give 0.
    */
   private static final int getShopItemId(int index) {
      short id = 0;
      if (equipOffers != null) {
         id = equipOffers[index][0];
      }

      return id;
   }

   private static final int getShopItemCost(int index) {
      short cost = 0;
      if (equipOffers != null) {
         cost = equipOffers[index][1];
      }

      return cost;
   }

   private static final int getShopItemLevel(int index) {
      short level = 0;
      if (equipOffers != null) {
         level = equipOffers[index][2];
      }

      return level;
   }

   // Offers of a category as {item id, cost, unlock state}
   private static final short[][] filterOffersByCategory(byte category) {
      Vector offers = new Vector();

      // Scans the 29 unlock entries. Items in state 0 are left out, and with Trace.unlockAll every
      // item is listed as owned.
      for (int i = 0; i < 29; ++i) {
         int[] unlock = decodeUnlock(weaponUnlocks, i);
         if (Trace.unlockAll) {
            unlock[0] = 2;
         }

         if (unlock[0] != 0) {
            short[] stats = WeaponData.weaponStats[i];
            short[] offer = new short[3];
            // stats[0] is matched against the category. The offer takes stats[1] as item id and
            // stats[3] as cost, in weaponStats order.
            if ((byte)stats[0] == category) {
               offer[0] = stats[1];
               offer[1] = stats[3];
               offer[2] = (short)unlock[0];
               offers.addElement(offer);
            }
         }
      }

      short[][] result = new short[offers.size()][];

      for (int i = 0; i < offers.size(); ++i) {
         result[i] = (short[])offers.elementAt(i);
      }

      return result;
   }

   /**
    * Replaces levelPager with a fresh horizontal list over the level names, cursor 0.
    * refreshLevelPage moves the cursor when state 1 is entered.
    */
   private static final void resetLevelPager() {
      levelPager = new byte[3];
      resetPager(levelPager, levelNames.length, 0);
   }

   /**
    * Starts a counter roll from start to target: direction +1 upward, -1 downward; an equal pair
    * does nothing. While a roll is under way (direction not 0), it continues from cachedValue
    * instead of start. The start goes into the six digit fields least significant first; for
    * example, 305 gives 5, 0, 3, 0, 0, 0.
    */
   public static void animateValueTo(int start, int target) {
      if (valueDirection != 0) {
         start = cachedValue;
      }

      valueDirection = (byte)(start < target ? 1 : (start > target ? -1 : 0));
      if (valueDirection == 0) {
         return;
      }

      targetValue = target;
      String text = String.valueOf(start);

      for (int i = 0; i < 6; ++i) {
         if (i < text.length()) {
            setFieldValue(digitFields[i], Integer.parseInt("" + text.charAt(text.length() - 1 - i)));
         } else {
            setFieldValue(digitFields[i], 0);
         }
      }

   }

   public static void setFieldValue(int[] field, int value) {
      field[0] = value;
   }

   /**
    * Draws the visible page of a paged list into anchor: an optional header row from
    * itemStatLabels, then one row per item of the current page, stacked downward. With no pages it
    * shows a placeholder string centred in the box.
    */
   private static final void drawShopRow(Graphics g, byte[] statsPager, int[] anchor) {
      g.getColor();
      rectBuffer[0] = anchor[0];
      rectBuffer[1] = anchor[1];
      rectBuffer[2] = anchor[2];
      rectBuffer[3] = anchor[3];
      rectBuffer[4] = anchor[4];
      if (statsPager[5] >= 0) {
         if (itemStatLabels != null) {
            String[] labels = itemStatLabels[statsPager[5]];
            labelRect[0] = rectBuffer[0];
            labelRect[1] = rectBuffer[1];
            labelRect[2] = rectBuffer[2];
            labelRect[3] = rectBuffer[3] - 12 - 13;
            labelRect[4] = rectBuffer[4];
            g.setColor(16777215);
            drawAnchoredString(g, labels[0], labelRect, 20);
            drawAnchoredString(g, labels[1], labelRect, 24);
            // The third header label is placed that far left of the right edge: its width plus one
            // cell, or minLabelWidth if that is larger.
            labelRect[3] -= Fonts.smallFont.stringWidth(labels[2]) > minLabelWidth ? Fonts.smallFont.stringWidth(labels[2]) + Fonts.charWidth : minLabelWidth;
            drawAnchoredString(g, labels[2], labelRect, 24);
         }

         // A drawn header takes one text line off the top of the list area.
         rectBuffer[2] += Fonts.lineHeight;
         rectBuffer[4] -= Fonts.lineHeight;
      }

      if (statsPager[2] <= 0) {
         g.setColor(16777215);
         drawAnchoredString(g, "Kh\u00f4ng trung", rectBuffer, 65);
      } else {
         cellRect[1] = rectBuffer[1];
         cellRect[2] = rectBuffer[2];
         cellRect[3] = rectBuffer[3];
         cellRect[4] = rectBuffer[4];
         // first and last are absolute offsets of the current page. For example, page 1 of 4-row
         // pages with 2 rows on it gives 4 to 5.
         int first = statsPager[1] * statsPager[3];
         int last = first + getPagerPageSize(statsPager) - 1;
         int row = 0;

         for (int index = first; index <= last; ++index) {
            int itemId = getShopItemId(index);
            drawItemSlot(g, statsPager, cellRect, itemId, statsPager[0] == row);
            cellRect[2] += cellRect[4];
            ++row;
         }
      }

   }

   /**
    * Draws one list row. For the shop pager it draws the item icon, plus frame 70 over it while
    * the item is only for sale (unlock state 1). For any other pager no icon is chosen or drawn.
    * Rows other than the selected one are covered by a fill two pixels inside the row.
    */
   private static final void drawItemSlot(Graphics g, byte[] pager, int[] anchor, int itemId, boolean selected) {
      labelFlag = false;

      for (int i = iconSpec.length - 1; i >= 0; --i) {
         iconSpec[i] = 0;
      }

      for (int i = sideLabels.length - 1; i >= 0; --i) {
         sideLabels[i] = null;
      }

      int i = 0;
      while (i < shopPager.length) {
         if (pager != shopPager) {
            ++i;
            continue;
         }

         sideLabels[0] = "Su\u0301ng";
         iconSpec[0] = itemIconIds[itemId];
         iconSpec[1] = 70;
         iconSpec[2] = getUnlockLevel(itemId);
         break;
      }

      if (sideLabels[0] != null) {
         drawFrame(g, iconSpec[0], anchor);
         if (iconSpec[2] == 1) {
            drawFrame(g, iconSpec[1], new int[]{anchor[0], anchor[1], anchor[2], anchor[3], anchor[4]});
         }
      }

      if (!selected) {
         g.setColor(1920347);
         MathUtil.fillRectDirect(g, anchor[1] + 2, anchor[2] + 2, anchor[3] - 4, anchor[4] - 4, Integer.MIN_VALUE);
      }

   }

   /**
    * Copies the current settings into the choice cursors (0 for on, 1 for off) and sets the row
    * count. It is 2 when opened from the pause menu and 3 otherwise, so the difficulty row appears
    * only from the main menu.
    */
   private static final void loadSettingsState() {
      soundPager[0] = GameCanvas.isSoundEnabled ? (byte)0 : (byte)1;
      vibratePager[0] = GameCanvas.isVibrationEnabled ? (byte)0 : (byte)1;
      difficultyPager[0] = (byte)GameCanvas.difficulty;
      if (prevState == 7) {
         settingsPager[1] = 2;
      } else {
         settingsPager[1] = 3;
      }

   }

   /**
    * The row list reads its keys first. Then the row under the cursor reads keys for its own
    * choice list, and that result replaces the list's, so the dialog keys come from the choice
    * list. -1 applies and saves the choices, and -2 leaves without applying them. Both return to
    * the main menu or the pause menu, whichever prevState names.
    */
   private static final void updateSettings() {
      int result = handleMenuInput(settingsPager);
      switch (settingsPager[0]) {
         case 0:
            settingsPager[0] = 1;
            result = handleMenuInput(soundPager);
            break;
         case 1:
            result = handleMenuInput(vibratePager);
            break;
         case 2:
            result = handleMenuInput(difficultyPager);
            break;
         default:
            break;
      }

      switch (result) {
         case -2:
            if (prevState == 0) {
               popState();
               pushState(0);
            } else {
               popState();
               pushState(7);
            }
            break;
         case -1:
            GameCanvas.isSoundEnabled = soundPager[0] == 0;
            GameCanvas.isVibrationEnabled = vibratePager[0] == 0;
            GameCanvas.difficulty = difficultyPager[0];
            // When vibration is chosen on, the device vibrates for 1000 ms through
            // Display.vibrate.
            switch (vibratePager[0]) {
               case 0:
                  Display.getDisplay(CMIDlet.instance).vibrate(1000);
                  GameCanvas.isVibrationEnabled = true;
                  break;
               case 1:
                  GameCanvas.isVibrationEnabled = false;
                  break;
               default:
                  break;
            }

            // The settings are saved to the RMS_CONFIG record before leaving.
            GameCanvas.saveRecord("RMS_CONFIG", 1);
            if (prevState == 0) {
               popState();
               pushState(0);
            } else {
               popState();
               pushState(7);
            }
            break;
         default:
      }
   }

   /**
    * Uses layout id 9 (589824). Rows i from 1 to the row count minus one draw a label in box i and
    * a marker in box i + 3, highlighted for the cursor row. Boxes 8 and 9 show the on/off choices
    * marked by vibratePager. Boxes 10 to 12 show the difficulty choices, drawn only when prevState
    * is 0.
    */
   private static final void drawSettings(Graphics g) {
      drawBackground(g);
      drawTopBar(g);
      drawHudScore(g, false);
      int[][] rects = getFrameRects(589824);

      for (int i = 1; i < settingsPager[1]; ++i) {
         if (i == settingsPager[0]) {
            drawFrame(g, 48, rects[i + 3]);
            drawFrame(g, 29, rects[i]);
            drawOutlinedString(g, settingsLabels[i], rects[i], 0, 10657143, 65);
         } else {
            drawFrame(g, 47, rects[i + 3]);
            drawFrame(g, 28, rects[i]);
            drawOutlinedString(g, settingsLabels[i], rects[i], 0, 10657143, 65);
         }
      }

      for (int i = 0; i < onOffChoices.length; ++i) {
         if (i == vibratePager[0]) {
            drawFrame(g, 50, rects[i + 8]);
            drawOutlinedString(g, onOffChoices[i], rects[i + 8], 0, 4258048, 65);
         } else {
            drawFrame(g, 51, rects[i + 8]);
            drawOutlinedString(g, onOffChoices[i], rects[i + 8], 0, 10657143, 65);
         }
      }

      if (prevState == 0) {
         for (int i = 0; i < difficultyLabels.length; ++i) {
            if (i == difficultyPager[0]) {
               drawFrame(g, 50, rects[i + 10]);
               drawOutlinedString(g, difficultyLabels[i], rects[i + 10], 0, 4258048, 65);
            } else {
               drawFrame(g, 51, rects[i + 10]);
               drawOutlinedString(g, difficultyLabels[i], rects[i + 10], 0, 10657143, 65);
            }
         }
      }

   }

   private static final void enterHelp() {
   }

   /**
    * Only the back result (-2) acts, returning to the main menu or the pause menu depending on
    * prevState.
    */
   private static final void updateHelp() {
      switch (readMenuInput()) {
         case -2:
            if (prevState == 0) {
               popState();
               pushState(0);
            } else {
               popState();
               pushState(7);
            }
            break;
         default:
      }
   }

   /**
    * Uses layout id 6 (393216): box 0 is the title, 1 the back button, 2 the scrolling text and 3
    * the scroll thumb. The scroll keys are read while drawing, as on the level select screen.
    */
   private static final void drawHelp(Graphics g) {
      int[][] rects = getFrameRects(393216);
      drawBackground(g);
      drawHudScore(g, false);
      drawFrame(g, 49, rects[0]);
      drawOutlinedString(g, helpTexts[0], rects[0], 0, 4258048, 17);
      if (Input.isPressed(8192)) {
         drawFrame(g, 50, rects[1]);
      } else {
         drawFrame(g, 51, rects[1]);
      }

      drawOutlinedString(g, yesNoLabels[1], rects[1], 0, 10657143, 17);
      g.setColor(4258048);
      int scrollRange = drawWrappedText(g, helpTexts[1], scrollOffset, rects[2], 20, 0) - (rects[2][2] + rects[2][4]);
      if (Input.isHeld(2)) {
         if (scrollOffset > -scrollRange) {
            scrollOffset -= 5;
         }
      } else if (Input.isHeld(1) && scrollOffset < 0) {
         scrollOffset += 5;
      }

      drawFrame(g, 39, new int[]{0, rects[3][1], rects[3][2] - rects[3][4] / 2 - scrollOffset * rects[3][4] / scrollRange, rects[3][3], rects[3][4]});
   }

   private static final void enterAbout() {
   }

   /**
    * Back replaces this screen with the main menu, which it had replaced when this screen opened.
    */
   private static final void updateAbout() {
      switch (readMenuInput()) {
         case -2:
            popState();
            pushState(0);
            break;
         default:
      }
   }

   /**
    * Same layout as the help screen, but the back label sits in box 4, and the thumb position
    * divides the offset by a fixed 25 rather than by the text's scroll range.
    */
   private static final void drawAbout(Graphics g) {
      int[][] rects = getFrameRects(393216);
      drawBackground(g);
      drawHudScore(g, false);
      drawFrame(g, 49, rects[0]);
      drawOutlinedString(g, aboutTexts[0], rects[0], 0, 4258048, 17);
      if (Input.isPressed(8192)) {
         drawFrame(g, 50, rects[1]);
      } else {
         drawFrame(g, 51, rects[1]);
      }

      drawOutlinedString(g, yesNoLabels[1], rects[4], 0, 10657143, 17);
      g.setColor(4258048);
      int scrollRange = drawWrappedText(g, aboutTexts[1], scrollOffset, rects[2], 20, 0) - (rects[2][2] + rects[2][4]);
      if (Input.isHeld(2)) {
         if (scrollOffset > -scrollRange) {
            scrollOffset -= 5;
         }
      } else if (Input.isHeld(1) && scrollOffset < 0) {
         scrollOffset += 5;
      }

      drawFrame(g, 39, new int[]{0, rects[3][1], rects[3][2] - rects[3][4] / 2 - scrollOffset * rects[3][4] / 25, rects[3][3], rects[3][4]});
   }

   /**
    * The mission briefing panel uses layout id 7 (458752). The fill colour passed here includes an
    * alpha byte.
    */
   public static final void drawMissionBriefing(Graphics g, String text, boolean waitKey) {
      int[][] rects = getFrameRects(458752);
      // The panel area is filled through MathUtil.fillRectDirect before frame 52 is drawn over it.
      MathUtil.fillRectDirect(g, rects[0][1], rects[0][2], rects[0][3], rects[0][4], 1431534086);
      drawFrame(g, 52, rects[0]);
      g.setColor(4258048);
      g.setFont(Fonts.largeFont);
      drawOutlinedString(g, "Nhi\u00ea\u0323m vu\u0323", rects[2], 0, 4258048, 17);
      g.setColor(16777215);
      g.setFont(Fonts.smallFont);
      // The body wraps centred and outlined (last argument 1) inside box 4.
      drawWrappedText(g, text, 0, rects[4], 17, 1);
      if (waitKey) {
         drawFrame(g, 54, rects[1]);
         // The prompt shows on three of every four ticks.
         if (frameTick % 4 != 0) {
            drawAnchoredString(g, "\u00c2\u0301n phi\u0301m b\u00e2\u0301t ki\u0300", rects[3], 17);
         }
      }

   }

   private static final void enterPauseMenu() {
   }

   /**
    * With the exit dialog open, mask 20480 reloads the menu images, ends the mission and replaces
    * the pause menu with level select, while mask 8192 only closes the dialog. Otherwise, back or
    * the first entry pops the pause menu and returns GameCanvas to STATE_GAME, and the second
    * entry opens the dialog. Settings and help are pushed over the pause menu, so they return to
    * it via prevState 7.
    */
   private static final void updatePauseMenu() {
      if (exitDialogOpen) {
         if (Input.isPressed(20480)) {
            exitDialogOpen = false;
            loadMenuImages(0);
            popState();
            levelActive = false;
            onLevelReset();
            GameCanvas.quitMission();
            pushState(1);
         } else if (Input.isPressed(8192)) {
            exitDialogOpen = false;
         }
         return;
      }

      switch (handleMenuInput(pauseMenuPager)) {
         case -2:
            popState();
            GameCanvas.enterState(GameCanvas.STATE_GAME);
            break;
         case -1:
            switch (pauseMenuPager[0]) {
               case 0:
                  popState();
                  GameCanvas.enterState(GameCanvas.STATE_GAME);
                  break;
               case 1:
                  exitDialogOpen = true;
                  break;
               case 2:
                  pushState(4);
                  break;
               case 3:
                  pushState(5);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Uses frame 3 of id 12 (786435) both as layout and as artwork: box 0 is the panel, box 1 the
    * title, and boxes 2 to 5 the four entries, with the selected one in another colour. The exit
    * dialog is drawn before the title, so the title stays on top of it.
    */
   private static final void drawPauseMenu(Graphics g) {
      int[][] rects = getFrameRects(786435);
      MathUtil.fillRectDirect(g, rects[0][1], rects[0][2], rects[0][3], rects[0][4], 1431534086);
      drawFrame(g, 786435, rects[0]);
      for (int i = 0; i < pauseMenuLabels.length; ++i) {
         g.setColor(16777215);
         if (i == pauseMenuPager[0]) {
            g.setColor(4258048);
         }
         drawAnchoredString(g, pauseMenuLabels[i], rects[2 + i], 17);
      }

      if (exitDialogOpen) {
         drawMessageBox(g, exitDialogTexts[0], exitDialogTexts[1], false);
      }

      drawOutlinedString(g, "Ta\u0323m ng\u01b0\u0300ng", rects[1], 0, 4258048, 17);
   }

   /**
    * Loads only the banner the result will show, slot 21 for a loss and slot 22 for a win. A slot
    * that is already loaded is kept.
    */
   private static final void enterResultState() {
      if (missionLost) {
         loadImage(21, "lose");
      } else {
         loadImage(22, "win");
      }
   }

   /**
    * After a loss, one key restarts and the other goes to level select; both free image 21.
    * Otherwise any key goes on and frees image 22.
    */
   private static final void updateResult() {
      if (missionLost) {
         if (Input.isPressed(20480)) {
            GameCanvas.enterState(GameCanvas.STATE_GAME);
            GameCanvas.releaseLevel();
            unloadImage(21);
            GameCanvas.startLevel(GameCanvas.levelId);
         } else if (Input.isPressed(8192)) {
            popState();
            unloadImage(21);
            GameCanvas.quitMission();
            pushState(1);
         }
      } else if (Input.anyKeyPressed()) {
         popState();
         GameCanvas.enterState(GameCanvas.STATE_REWARDS);
         unloadImage(22);
      }
   }

   public static final void setMissionLost(boolean value) {
      missionLost = value;
   }

   /**
    * Darkens the whole screen with a fill, then draws the banner. Nothing more is drawn while the
    * banner slot is empty.
    */
   private static final void drawResultScreen(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      MathUtil.fillRectDirect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
      Image image = missionLost ? images[21] : images[22];
      if (image == null) {
         return;
      }

      // Shift binds more loosely than subtraction, so this is (160 - height) >> 1. An 80-pixel
      // banner gets top 40.
      int top = 160 - image.getHeight() >> 1;
      // The banner slides in from the left before the dialog appears
      if (image.getWidth() / 2 - frameTick * 20 > 0) {
         // While half the banner width exceeds tick * 20, the banner is drawn at x = tick * 20 -
         // 240 with anchor 0, which MIDP treats as TOP | LEFT. A 200-pixel banner slides for ticks
         // 0 to 4 (at tick 4, 100 - 80 > 0) and settles at tick 5.
         g.drawImage(image, frameTick * 20 - 240, top, 0);
      } else {
         g.drawImage(image, 120, top, 17);
         int textIndex = missionLost ? 0 : 1;
         // textIndex << 1 picks the text pair: 0 and 1 for a loss, 2 and 3 for a win. On a win
         // waitKey is true, so the box shows the blinking prompt instead of buttons, matching the
         // any-key handling in updateResult.
         drawMessageBox(g, endDialogTexts[textIndex << 1], endDialogTexts[(textIndex << 1) + 1], !missionLost);
      }
   }

   /**
    * rewardCount is the rating that GameCanvas derives from the level score. It is shown as marks
    * and later stored in levelScores.
    */
   private static final void initRewards() {
      rewardIndex = 0;
      rewardCount = GameCanvas.computeRating(GameCanvas.computeLevelScore());
      rewardFirstPass = true;
   }

   /**
    * Runs in two phases. Before the list opens, the first key ends the counter roll-up. The second
    * key stores the rating, builds rewardMessages (a mission line, one line per new unlock and a
    * closing line), saves RMS_GAME and opens the list. With the list open, each key shows the next
    * message. After the last one, the final level goes to the credits (state 15) and any other
    * level to level select.
    */
   private static final void updateRewards() {
      if (rewardListOpen) {
         if (Input.anyKeyPressed()) {
            ++rewardIndex;
            if (rewardIndex == rewardMessages.size()) {
               rewardListOpen = false;
               if (GameCanvas.levelId == lastLevelIndex) {
                  popState();
                  // Mode 2 matches no image set in loadMenuImages, so every slot is cleared before
                  // the text-only credits.
                  loadMenuImages(2);
                  pushState(15);
               } else {
                  popState();
                  onLevelReset();
                  pushState(1);
               }
            }
         }

      } else {
         if (Input.anyKeyPressed()) {
            if (rewardFirstPass) {
               rewardFirstPass = false;
            } else if (!rewardFirstPass) {
               // Storing a rating of 0 or more also opens the next level through isLevelUnlocked.
               levelScores[GameCanvas.levelId] = (byte)rewardCount;
               rewardMessages.removeAllElements();
               if (GameCanvas.levelId < lastLevelIndex) {
                  // levelId + 2 is the 1-based number of the next mission; after level id 0 the
                  // message names mission 2.
                  int nextMission = GameCanvas.levelId + 2;
                  rewardMessages.addElement(" " + nextMission + " Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c nhi\u00ea\u0323m vu\u0323");
               } else {
                  rewardMessages.addElement("No\u0301i \"KH\u00d4NG\" v\u01a1\u0301i khu\u0309ng b\u00f4\u0301! Ch\u01a1\u0300 \u0111\u01a1\u0323i \u0111\u00ea\u0309 ti\u00ea\u0301p tu\u0323c..");
               }

               byte[] newUnlocks = GameCanvas.collectNewUnlocks();
               int count = newUnlocks.length;

               // The new unlocks are listed last to first.
               while (--count >= 0) {
                  rewardMessages.addElement("Khai tr\u01b0\u01a1ng ha\u0300ng m\u01a1\u0301i " + weaponNames[newUnlocks[count]]);
               }

               rewardMessages.addElement("L\u01b0u tro\u0300 ch\u01a1i");
               GameCanvas.saveRecord("RMS_GAME", 1);
               rewardFirstPass = true;
               rewardListOpen = true;
            }
         }

      }
   }

   private static final byte getGameMode() {
      return GameCanvas.gameMode;
   }

   /**
    * Integer percentage of current over maximum. For example, 45 of 60 gives 75.
    */
   private static final int getHealthPercent() {
      return getCurrentValue() * 100 / getMaxValue();
   }

   /**
    * Each of these getters reads a different statValues index depending on the mode: the hero's in
    * mode 1, the player's otherwise.
    */
   private static final int getCurrentValue() {
      if (getGameMode() == 1) {
         return primaryStats.statValues[0];
      }
      return secondaryStats.statValues[0];
   }

   private static final int getMaxValue() {
      if (getGameMode() == 1) {
         return primaryStats.statValues[1];
      }
      return secondaryStats.statValues[1];
   }

   private static final int getSlotVariant() {
      if (getGameMode() == 1) {
         return primaryStats.statValues[4];
      }
      return secondaryStats.statValues[15];
   }

   /**
    * Uses layout id 7 (458752). Boxes 5 to 10 hold the six headers, 11 the time, 12 to 15 the four
    * values, 16 the rating marks and 3 the blinking prompt. The open message list is drawn last,
    * over everything else.
    */
   private static final void drawRewardScreen(Graphics g) {
      int tick = frameTick;
      int[][] rects = getFrameRects(458752);
      MathUtil.fillRectDirect(g, rects[0][1], rects[0][2], rects[0][3], rects[0][4], 1431534086);
      drawFrame(g, 52, rects[0]);
      drawOutlinedString(g, achievementHeaders[0], rects[2], 0, 4258048, 17);

      for (int i = 0; i < statHeaders.length; ++i) {
         drawOutlinedString(g, statHeaders[i], rects[5 + i], 0, 4258048, 17);
      }

      drawTimer(g, images[17], GameCanvas.elapsedTime, rects[11], false);
      // Counters roll up with the frame tick on the first pass
      if (rewardFirstPass) {
         // During the roll-up each value shows the smaller of tick and its final value, so it
         // counts up by one per tick and then stops.
         drawOutlinedString(g, "" + (tick > getHealthPercent() ? getHealthPercent() : tick) + "%", rects[12], 0, 4258048, 17);
         drawOutlinedString(g, "" + (tick > GameCanvas.getNeutralisedCount() ? GameCanvas.getNeutralisedCount() : tick), rects[13], 0, 4258048, 17);
         drawOutlinedString(g, "" + (tick > GameCanvas.getKillCount() ? GameCanvas.getKillCount() : tick), rects[14], 0, 4258048, 17);
         drawOutlinedString(g, "" + (tick > GameCanvas.getAlarmCount() ? GameCanvas.getAlarmCount() : tick), rects[15], 0, 4258048, 17);
      } else {
         drawOutlinedString(g, "" + getHealthPercent() + "%", rects[12], 0, 4258048, 17);
         drawOutlinedString(g, "" + GameCanvas.getNeutralisedCount(), rects[13], 0, 4258048, 17);
         drawOutlinedString(g, "" + GameCanvas.getKillCount(), rects[14], 0, 4258048, 17);
         drawOutlinedString(g, "" + GameCanvas.getAlarmCount(), rects[15], 0, 4258048, 17);
      }

      for (int i = 0; i < rewardCount; ++i) {
         drawOutlinedString(g, "I", new int[]{rects[16][0], rects[16][1] - rects[16][3] / 2 + i * 20, rects[16][2], rects[16][3], rects[16][4]}, 0, 4258048, 17);
      }

      g.setColor(16777215);
      g.setFont(Fonts.smallFont);
      drawFrame(g, 54, rects[1]);
      if (frameTick % 4 != 0) {
         drawAnchoredString(g, "\u00c2\u0301n phi\u0301m b\u00e2\u0301t ki\u0300", rects[3], 17);
      }

      if (rewardListOpen) {
         drawMessageBox(g, achievementHeaders[1], (String)rewardMessages.elementAt(rewardIndex), false);
      }

   }

   /**
    * Starts the text 280 pixels down, at the bottom of its 280-high box at y 20, so the credits
    * scroll in from below.
    */
   private static final void enterCredits() {
      scrollOffset = 280;
   }

   private static final void onCreditsIdle() {
   }

   /**
    * Scrolls the wrapped text up 3 pixels per draw. Once the offset passes -textBottom - 10, where
    * textBottom is the unscrolled bottom, the menu images are reloaded and the credits are
    * replaced by the main menu.
    */
   private static final void drawCredits(Graphics g) {
      int textBottom = drawWrappedText(g, "\u5236\u4f5c\u4eba\u5458 &\u9879\u76ee\u7ecf\u7406:\u5f20\u4e00 &\u4e3b\u7b56\u5212\uff1a\u738b\u4e8c &\u7a0b\u5e8f:\u5f20\u4e00 \u674e\u4e09 \u8d75\u56db &\u7f8e\u672f:\u94b1\u4e94 \u51af\u516d \u9648\u4e03 &\u891a\u516b \u536b\u4e5d &\u6d4b\u8bd5\uff1a\u848b\u5341 \u6c88\u5341\u4e00 &\uff08\u6392\u540d\u4e0d\u5206\u5148\u540e\uff09", scrollOffset, new int[]{0, 20, 20, 200, 280}, 17, 1);
      scrollOffset -= 3;
      if (scrollOffset < -textBottom - 10) {
         loadMenuImages(0);
         popState();
         gameStarted = false;
         pushState(0);
      }

   }

   /**
    * Moves three HUD panels 3 pixels per call. An open panel becomes visible at once and moves its
    * offset toward 0. A closed one moves toward 36 (50 for the timer panel) and is hidden on
    * reaching it. For example, a panel opening from 36 needs 12 calls. Panel 0 is shifted down,
    * panel 1 up and panel 2 right by its offset, and each translation is undone after drawing.
    */
   public static void drawPanels(Graphics g, int canvasWidth) {
      if (panel0Open) {
         panelVisible[0] = true;
         if (panel0Offset > 0) {
            panel0Offset = (byte)(panel0Offset - 3);
            if (panel0Offset < 0) {
               panel0Offset = 0;
            }
         }
      } else if (panel0Offset < 36) {
         panel0Offset = (byte)(panel0Offset + 3);
         if (panel0Offset >= 36) {
            panelVisible[0] = false;
         }
      }

      if (panel1Open) {
         panelVisible[1] = true;
         if (panel1Offset > 0) {
            panel1Offset = (byte)(panel1Offset - 3);
            if (panel1Offset < 0) {
               panel1Offset = 0;
            }
         }
      } else if (panel1Offset < 36) {
         panel1Offset = (byte)(panel1Offset + 3);
         if (panel1Offset >= 36) {
            panelVisible[1] = false;
         }
      }

      if (panel2Open) {
         panelVisible[2] = true;
         if (panel2Offset > 0) {
            panel2Offset = (byte)(panel2Offset - 3);
            if (panel2Offset < 0) {
               panel2Offset = 0;
            }
         }
      } else if (panel2Offset < 50) {
         panel2Offset = (byte)(panel2Offset + 3);
         if (panel2Offset >= 50) {
            panelVisible[2] = false;
         }
      }

      if (panelVisible[0]) {
         g.translate(0, panel0Offset);
         drawStatusBar(g);
         g.translate(0, -panel0Offset);
      }

      if (panelVisible[1]) {
         g.translate(0, -panel1Offset);
         drawWeaponPanel(g);
         g.translate(0, panel1Offset);
      }

      if (panelVisible[2]) {
         g.translate(panel2Offset, 0);
         drawTimerPanel(g);
         g.translate(-panel2Offset, 0);
      }

   }

   /**
    * Draws frame 0 of id 12 (786432) against the whole screen, then the threat meter and the item
    * and health bars into its boxes.
    */
   public static final void drawStatusBar(Graphics g) {
      int[][] rects = getFrameRects(786432);
      drawFrameAt(g, 786432);
      drawProgressFill(g, rects);
      drawStatBars(g, rects);
   }

   private static final void drawProgressFill(Graphics g, int[][] rects) {
      g.setClip(rects[0][1], rects[0][2], rects[0][3], rects[0][4]);
      g.setColor(7401468);
      int pct = GameCanvas.threatCount;
      if (pct > 100) {
         pct = 100;
      }

      // The unfilled part is painted from the top, and threatCount is capped at 100. For example, a
      // height of 200 at 25% paints the top 150 pixels.
      int emptyHeight = rects[0][4] - pct * rects[0][4] / 100;
      g.fillRect(rects[0][1], rects[0][2], rects[0][3], emptyHeight);
      g.setClip(0, 0, 240, 320);
   }

   private static final void drawStatBars(Graphics g, int[][] rects) {
      // Box 3 shows the icon of the slot-3 item by weaponSlot3Index (frames 77, 79, 76 and 78 for
      // 0 to 3) with its count in box 4. When the count is 0 or less, it shows frame 72 instead.
      byte grenades;
      if (getGameMode() == 1) {
         grenades = (byte)primaryStats.statValues[5];
      } else {
         grenades = (byte)secondaryStats.statValues[13];
      }

      if (grenades > 0) {
         String countText = Integer.toString(grenades);
         if (weaponSlot3Index == 0) {
            drawFrame(g, 77, rects[3]);
         } else if (weaponSlot3Index == 1) {
            drawFrame(g, 79, rects[3]);
         } else if (weaponSlot3Index == 2) {
            drawFrame(g, 76, rects[3]);
         } else if (weaponSlot3Index == 3) {
            drawFrame(g, 78, rects[3]);
         }

         drawDigits(g, images[16], countText, rects[4], 2, 0);
      } else {
         drawFrame(g, 72, rects[3]);
      }

      int barX = rects[2][1];
      int barY = rects[2][2];
      int barWidth = rects[2][3];
      int barHeight = rects[2][4];
      // The split point is weaponSlot4Value percent of box 2's width. The part of frame 75 right
      // of it is drawn clipped, or the whole frame when the value is 0 or less.
      int filled = percentOf(getSlot4Value(), barWidth);
      int splitX = barX + filled;
      if (getSlot4Value() > 0) {
         drawFrameClipped(g, 75, splitX, barY, barWidth - filled, barHeight);
      } else {
         drawFrame(g, 75, rects[2]);
      }

      // The black fill covers the missing share of health, measured back from the split point.
      // With box 1 at x 20, split 60, current 30 and max 60: lost = 30 * 40 / 60 = 20, so x 40 to
      // 60 is filled.
      int lost = scaleToBar(splitX - rects[1][1]);
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(splitX - lost, rects[1][2], lost, rects[1][4]);
   }

   /**
    * Multiplies before dividing so small percentages are not rounded away. 72 and 25 give 18.
    */
   private static final int percentOf(int percent, int total) {
      return total * percent / 100;
   }

   private static final int scaleToBar(int value) {
      return (getMaxValue() - getCurrentValue()) * value / getMaxValue();
   }

   /**
    * Frame 1 of id 12 (786433). Box 1 shows the icon of slot 1 or slot 2, chosen by the mode's
    * slot variant (0 or 1). Boxes 2 and 3 show the two display stats with the digit strip in slot
    * 16, aligned to the box bottom.
    */
   private static void drawWeaponPanel(Graphics g) {
      int[][] rects = getFrameRects(786433);
      drawFrame(g, 71, rects[0]);
      drawFrameAt(g, 786433);
      int variant = getSlotVariant();
      if (variant == 0) {
         if (weaponSlot1 != -1) {
            drawFrame(g, itemIconIds[weaponSlot1], rects[1]);
         }
      } else if (variant == 1 && weaponSlot2 != -1) {
         drawFrame(g, itemIconIds[weaponSlot2], rects[1]);
      }

      int[] stats = getDisplayStats();
      drawDigits(g, images[16], Integer.toString(stats[0]), rects[2], 1, 0);
      drawDigits(g, images[16], Integer.toString(stats[1]), rects[3], 1, 0);
   }

   /**
    * In mode 1 it returns the hero's statValues 11 and 10. Otherwise it returns the player's 16
    * and 7 when the player's index 15 is 0, and 17 and 11 when it is not.
    */
   private static final int[] getDisplayStats() {
      int[] result = new int[2];
      if (getGameMode() == 1) {
         result[0] = primaryStats.statValues[11];
         result[1] = primaryStats.statValues[10];
      } else {
         if (secondaryStats.statValues[15] == 0) {
            result[0] = secondaryStats.statValues[16];
            result[1] = secondaryStats.statValues[7];
         } else {
            result[0] = secondaryStats.statValues[17];
            result[1] = secondaryStats.statValues[11];
         }
      }

      return result;
   }

   /**
    * Frame 2 of id 12 (786434), with the elapsed time drawn by the digit strip in slot 17.
    */
   private static final void drawTimerPanel(Graphics g) {
      int[][] rects = getFrameRects(786434);
      drawFrameAt(g, 786434);
      drawTimer(g, images[17], GameCanvas.elapsedTime, rects[0], true);
   }

   /**
    * Setup run by pushState. States 0, 5, 6, 7 and 10 go to empty methods. Unlisted numbers, such
    * as 2, 3, 8, 9 and 12, do nothing.
    */
   private static void enterState(int state) {
      switch (state) {
         case 0:
            enterIdleState();
            break;
         case 1:
            refreshLevelPage();
            break;
         case 4:
            loadSettingsState();
            break;
         case 5:
            enterHelp();
            break;
         case 6:
            enterAbout();
            break;
         case 7:
            enterPauseMenu();
            break;
         case 10:
            enterEquipMenu();
            break;
         case 11:
            enterShopState();
            break;
         case 13:
            initRewards();
            break;
         case 14:
            enterResultState();
            break;
         case 15:
            enterCredits();
            break;
         default:
            break;
      }

   }

   /**
    * Per-tick input for the top state, using the same state numbers as enterState. State 15 does
    * nothing here, because the credits advance while being drawn.
    */
   private static void updateState(int state) {
      switch (state) {
         case 0:
            updateMainMenu();
            break;
         case 1:
            updateLevelSelect();
            break;
         case 4:
            updateSettings();
            break;
         case 5:
            updateHelp();
            break;
         case 6:
            updateAbout();
            break;
         case 7:
            updatePauseMenu();
            break;
         case 10:
            updateEquipMenu();
            break;
         case 11:
            updateShop();
            break;
         case 13:
            updateRewards();
            break;
         case 14:
            updateResult();
            break;
         case 15:
            onCreditsIdle();
            break;
         default:
            break;
      }

   }

   /**
    * drawStack calls this for every stacked state, so the scroll handling inside the level select,
    * shop, help and about draw methods also runs when those screens are not on top.
    */
   private static void drawState(Graphics g, int state) {
      switch (state) {
         case 0:
            drawMainMenu(g);
            break;
         case 1:
            drawLevelSelect(g);
            break;
         case 4:
            drawSettings(g);
            break;
         case 5:
            drawHelp(g);
            break;
         case 6:
            drawAbout(g);
            break;
         case 7:
            drawPauseMenu(g);
            break;
         case 10:
            drawEquipMenu(g);
            break;
         case 11:
            drawShop(g);
            break;
         case 13:
            drawRewardScreen(g);
            break;
         case 14:
            drawResultScreen(g);
            break;
         case 15:
            drawCredits(g);
            break;
         default:
            break;
      }

   }

   static {
      // Static initializers run in text order, so spriteTable, frameTable and the stack array are
      // already filled when this block runs. buildFrameCache must run before any screen asks
      // getFrameRects for a layout.
      for (int i = stateStack.length - 1; i >= 0; i--) {
         stateStack[i] = -1;
      }
      buildFrameCache();
      itemStatLabels = new String[][]{{"T\u00ean", "Gia\u0301", "S\u00f4\u0301"}, {"T\u00ean", "????", "MP"}};
      menuIconIds = new int[]{256, 257, 258, 259, 260, 261, 262, 263, 264};
      itemIconIds = new int[]{512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544};
      keyLabels = new String[]{"xx", "yy"};
      tabPager = new byte[3];
      // Each simple list is sized from its label array, so adding a label also adds a cursor
      // position.
      resetPager(tabPager, keyLabels.length, 0);
      mainMenuLabels = new String[]{"Tro\u0300 ch\u01a1i m\u01a1\u0301i", "Ti\u00ea\u0301p tu\u0323c",
              "Ca\u0300i \u0111\u0103\u0323t", "Tr\u01a1\u0323 giu\u0301p", "Gi\u01a1\u0301i thi\u00ea\u0323u",
              "Thoa\u0301t"};
      dialogTexts = new String[]{"Chu\u0301 y\u0301!",
              "B\u1eaft \u0111\u1ea7u ch\u01a1i m\u01a1\u0301i se\u0303 m\u00e2\u0301t d\u01b0\u0303 li\u00ea\u0323u l\u01b0u",
              "Ch\u01b0a \u0111\u01b0\u01a1\u0323c l\u01b0u!"};
      failDialogTexts = new String[]{"Th\u00e2\u0301t ba\u0323i !!!", "Ta\u0309i th\u00eam game m\u01a1\u0301i?"};
      yesNoLabels = new String[]{"Co\u0301", "Tr\u01a1\u0309 v\u00ea\u0300", "Huy\u0309 bo\u0309"};
      confirmLabels = new String[]{"Co\u0301", "Tr\u01a1\u0309 v\u00ea\u0300"};
      optionPager = new byte[3];
      resetPager(optionPager, mainMenuLabels.length, 1);
      gameStarted = false;
      // Every level starts unplayed (-1). With levelIds 0 to 5, level 0 is the only level open at
      // the start.
      levelScores = new byte[]{-1, -1, -1, -1, -1, -1};
      levelIds = new byte[]{0, 1, 2, 3, 4, 5};
      lastLevelIndex = 5;
      levelNames = new String[]{"Th\u01b0\u0301-1", "Th\u01b0\u0301-2", "Th\u01b0\u0301-3", "Th\u01b0\u0301-4",
              "Th\u01b0\u0301-5", "Th\u01b0\u0301-6"};
      levelBriefings = new String[]{"Cu\u00f4\u0323c n\u00f4\u0303i d\u00e2\u0323y & C\u00e1c n\u01b0\u1edbc ch\u01b0a s\u1eb5n s\u00e0ng cho cu\u1ed9c t\u1ea5n c\u00f4ng kh\u1ee7ng b\u1ed1, n\u1eafm b\u1eaft \u0111\u01b0\u1ee3c \u0111\u00e0i qu\u1ed1c gia h\u1ea1t nh\u00e2n! Nhi\u00ea\u0323m vu\u0323 cu\u0309a ba\u0323n - ti\u00eau di\u00ea\u0323t chu\u0301ng!",
              "Raid & Pha\u0301 huy\u0309 t\u00e2\u0301t ca\u0309 qua\u0309 bom va\u0300 c\u0103n c\u01b0\u0301. Nh\u01a1\u0301 r\u0103\u0300ng, m\u00f4\u0303i l\u00f4\u0301i \u0111i \u0111\u00ea\u0300u bi\u0323 ch\u0103\u0323n b\u01a1\u0309 khu\u0309ng b\u00f4\u0301, vi\u0300 th\u00ea\u0301 t\u00e2\u0300ng \u0111\u00e2\u0300u se\u0303 la\u0300 n\u01a1i \u0111\u01a1\u0323i ma\u0301y bay tr\u01b0\u0323c th\u0103ng",
              "Thoa\u0301t & Ai-Trong ch\u00ednh ph\u1ee7 l\u00e0 m\u1ed9t k\u1ebb ph\u1ea3n b\u1ed9i v\u00e0 m\u1edf c\u00e1c c\u1eeda ra v\u00e0o nh\u00e0 t\u00f9. Nhi\u1ec7m v\u1ee5 c\u1ee7a b\u1ea1n l\u00e0 bat nh\u1eefng k\u1ebb ph\u1ea3n b\u1ed9i sau song s\u1eaft!",
              "S\u00e2n bay & B\u1ecdn kh\u1ee7ng b\u1ed1 chi\u1ebfm gi\u1eef s\u00e2n bay. B\u1ea1n \u0111\u00e3 l\u1ea5y l\u1ea1i quy\u1ec1n ki\u1ec3m so\u00e1t  v\u00e0 \u0111\u1ea3m b\u1ea3o s\u1ef1 an to\u00e0n cho m\u00e1y bay c\u1ee7a t\u1ed5ng th\u1ed1ng.",
              "S\u01b0\u0301 m\u00ea\u0323nh \u0422\u041e\u0420 & C\u01a1 s\u1edf ph\u00f2ng th\u1ee7 \u0111\u00e3 b\u1ecb pha\u0301t hi\u00ea\u0323n! Ti\u00eau di\u1ec7t k\u1ebb th\u00f9 v\u00e0 ba\u0309o v\u00ea\u0323 c\u01a1 s\u1edf d\u1eef li\u1ec7u, tr\u01b0\u01a1\u0301c khi qua\u0301 mu\u00f4\u0323n.",
              "T\u00ean l\u01b0\u0303a & \u0412a\u0323n c\u00e2\u0300n pha\u0309i tra\u0301nh ca\u0301c t\u00ean l\u01b0\u0303a, b\u0103\u0301n va\u0300o ba\u0323n. Ti\u0300m th\u00e2\u0301y g\u00e2\u0300n \u0111o\u0301, \u0111i qua ph\u00f2ng thu\u0309, va\u0300 pho\u0300ng \u0111i\u00ea\u0300u khi\u00ea\u0309n. S\u1ed1 ph\u1eadn c\u1ee7a c\u1ea3 th\u1ebf gi\u1edbi trong tay b\u1ea1n!"};
      missionResultTexts = new String[]{"Nhi\u00ea\u0323m vu\u0323 tha\u0300nh c\u00f4ng!",
              "Nhi\u00ea\u0323m vu\u0323 th\u00e2\u0301t ba\u0323i!"};
      levelPager = new byte[3];
      resetPager(levelPager, levelNames.length, 0);
      equipCategories = new String[]{"Vu\u0303 khi\u0301", "Phu\u0323 ki\u00ea\u0323n.", "Thi\u00ea\u0301t bi\u0323",
              "A\u0301o gia\u0301p", "B\u0103\u0301t \u0111\u00e2\u0300u"};
      menuPager = new byte[3];
      resetPager(menuPager, equipCategories.length, 1);
      // The two arrays start with the same entries but are separate objects, so unlocking in the
      // shop changes only weaponUnlocks.
      weaponUnlocks = new short[]{16384, 16384, 2, 1024, 4, 3072, 1024, 6, 16384, 16384, 8, 1024, 2048, 10, 12, 2048, 14, 3072, 16, 30, 18, 4096, 16384, 16384, 1024, 5120, 16384, 1024, 2048};
      defaultWeaponUnlocks = new short[]{16384, 16384, 2, 1024, 4, 3072, 1024, 6, 16384, 16384, 8, 1024, 2048, 10, 12, 2048, 14, 3072, 16, 30, 18, 4096, 16384, 16384, 1024, 5120, 16384, 1024, 2048};
      equipCategory = 1;
      weaponSlot1 = -1;
      weaponSlot2 = -1;
      weaponSlot3 = -1;
      weaponSlot3Index = 0;
      weaponSlot3Value = 0;
      weaponSlot4 = -1;
      weaponSlot4Value = 0;
      statNames = new String[][]{{"S.Th\u01b0\u01a1ng", "B\u0103ng", "N\u0103\u0323ng", "Ha\u0323n."},
              {"Ba\u0309o v\u00ea\u0323"}};
      purchaseTexts = new String[]{"Th\u00f4ng tin", "Kh\u00f4ng \u0111u\u0309 ti\u00ea\u0300n!", "Mua?",
              "Trang bi\u0323 kh\u00f4ng?"};
      digitFields = new int[6][2];
      settingsLabels = new String[]{"\u00c2m thanh", "Rung", "Ph\u01b0\u0301c ta\u0323p"};
      onOffTexts = new String[]{"B\u00e2\u0323t.", "T\u0103\u0301t."};
      onOffChoices = new String[]{"B\u00e2\u0323t.", "T\u0103\u0301t."};
      difficultyLabels = new String[]{"D\u00ea\u0303", "T. Bi\u0300nh", "Kho\u0301"};
      settingsPager = new byte[3];
      resetPager(settingsPager, settingsLabels.length, 1);
      soundPager = new byte[3];
      resetPager(soundPager, onOffTexts.length, 0);
      vibratePager = new byte[3];
      resetPager(vibratePager, onOffChoices.length, 0);
      difficultyPager = new byte[3];
      resetPager(difficultyPager, difficultyLabels.length, 0);
      helpTexts = new String[]{"Tr\u01a1\u0323 giu\u0301p",
              "\u0110i\u00ea\u0300u khi\u00ea\u0309n: & 4 - tra\u0301i & 6 - pha\u0309i & 2 - nha\u0309y & 8 - ng\u00f4\u0300i & 7 - l\u0103n qua tra\u0301i & 9 - l\u0103n qua pha\u0309i & 3 - \u0111\u00f4\u0309i vu\u0303 khi\u0301 & 1 - na\u0323p \u0111a\u0323n & 0 - du\u0300ng l\u01b0\u0323u \u0111a\u0323n"};
      aboutTexts = new String[]{"Gi\u01a1\u0301i thi\u00ea\u0323u",
              "Di\u0323ch sang ti\u00ea\u0301ng vi\u00ea\u0323t: & MinhAn & portal.example, 2011 & Ti\u00ea\u0301ng g\u00f4\u0301c - China & 01234-567-890 & www.publisher.example&help @ publisher.example & & & Ha\u0303y \u0111\u00ea\u0301n wapsite:portal.example & cu\u0300ng ho\u0323c ho\u0309i: trao \u0111\u00f4\u0309i exp & va\u0300 tr\u01a1\u0309 tha\u0300nh: tay hacker-si\u00eau \u0111\u0103\u0309ng: co\u0300n r\u00e2\u0301t nhi\u00ea\u0300u- r\u00e2\u0301t nhi\u00ea\u0300u game & l\u01a1\u0300i nhu\u0303: anh em ta\u0309i & ch\u01a1i game zu (ngu\u00f4\u0300n portal.example nha)"};
      pauseMenuLabels = new String[]{"Ti\u00ea\u0301p tu\u0323c", "K\u00ea\u0301t thu\u0301c nhi\u00ea\u0323m vu\u0323",
              "Ca\u0300i \u0111\u0103\u0323t", "Tr\u01a1\u0323 giu\u0301p"};
      exitDialogTexts = new String[]{"Thoa\u0301t", "Xem danh sa\u0301ch nhi\u00ea\u0323m vu\u0323?"};
      pauseMenuPager = new byte[3];
      resetPager(pauseMenuPager, pauseMenuLabels.length, 1);
      endDialogTexts = new String[]{"Ti\u00ea\u0301p tu\u0323c", "Ti\u00ea\u0301p tu\u0323c tro\u0300 ch\u01a1i?",
              "Hoa\u0300nh tha\u0300nh", "Xin chu\u0301c m\u01b0\u0300ng!"};
      // missionLost starts true, so the result screen shows the loss variant unless setMissionLost
      // says otherwise.
      missionLost = true;
      statHeaders = new String[]{"Th\u01a1\u0300i gian", "S\u01b0\u0301c khoe\u0309", "V\u00f4 hi\u00ea\u0323u ho\u0301a",
              "Thi\u00ea\u0323t ma\u0323ng", "Th\u00f4ng tin:", "\u0110a\u0301nh gia\u0301:"};
      weaponNames = new String[]{"USP - M\u00f4\u0323t kh\u00e2\u0309u su\u0301ng lu\u0323c v\u01a1\u0301i b\u00f4\u0323 ph\u00e2\u0323n gia\u0309m \u00e2m thanh",
              "Glock", "Shaying", "228 - kh\u00e2\u0309u su\u0301ng lu\u0323c gia\u0309m \u00e2m thanh",
              "Kh\u00e2\u0309u su\u0301ng lu\u0323c bepetta", "FN57 - su\u0301ng", "Shot Gun", "Shot Gun",
              "MP5 - su\u0301ng tr\u01b0\u01a1\u0300ng t\u00e2\u0301n c\u00f4ng", "TMP - su\u0301ng",
              "FN-P90 - su\u0301ng", "MAC-10 - su\u0301ng tr\u01b0\u01a1\u0300ng t\u00e2\u0301n c\u00f4ng",
              "UMP4.5 - su\u0301ng tr\u01b0\u01a1\u0300ng t\u00e2\u0301n c\u00f4ng",
              "AK47 - su\u0301ng tr\u01b0\u01a1\u0300ng li\u00ean thanh",
              "SIG-552 - s\u00fang tr\u01b0\u1eddng li\u00ean thanh",
              "M4A1 - su\u0301ng tr\u01b0\u01a1\u0300ng li\u00ean thanh",
              "AUG - su\u0301ng tr\u01b0\u01a1\u0300ng li\u00ean thanh",
              "SCOUT - su\u0301ng tr\u01b0\u01a1\u0300ng b\u0103\u0301n ti\u0309a",
              "AWP - su\u0301ng tr\u01b0\u01a1\u0300ng b\u0103\u0301n ti\u0309a",
              "G3SG1 - su\u0301ng tr\u01b0\u01a1\u0300ng b\u0103\u0301n ti\u0309a",
              "SIG-550 - su\u0301ng tr\u01b0\u01a1\u0300ng b\u0103\u0301n ti\u0309a", "M249 - su\u0301ng",
              "L\u01b0\u0323u \u0111a\u0323n", "Dao t\u00e2\u0301n c\u00f4ng", "Flash-grenade", "Electro-grenades",
              "Qi Pianzhe", "A\u0301o ch\u00f4\u0301ng \u0111a\u0323n", "A\u0301o gia\u0301p"};
      achievementHeaders = new String[]{"Tha\u0300nh ti\u0301ch", "Nhi\u00ea\u0323m vu\u0323 m\u01a1\u0301i"};
      rewardMessages = new Vector();
      rewardFirstPass = true;
      rewardIndex = 0;
      panelVisible = new boolean[]{false, false, false};
      // The panels start open but at full offset, so the first drawPanels calls slide them into
      // place.
      panel0Open = true;
      panel0Offset = 36;
      panel1Open = true;
      panel1Offset = 36;
      panel2Open = true;
      panel2Offset = 50;
   }
}
