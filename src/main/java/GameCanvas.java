/*
 * Runs the whole game on one full-screen canvas: a background thread requests a repaint about
 * every 70 ms, and each paint call polls input, updates the current state and then draws it.
 * enterState switches states by running the old state's exit hook and the new state's entry hook
 * before the frame counters restart. A level is loaded over many loading frames from resource
 * files into flat scene arrays. A pool of 80 actor shells, kept in linked active and free lists,
 * is then bound to and released from scene actors as the camera moves, while effects, camera,
 * popups and RMS records share the same static state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public static boolean debugMode = false;
    /**
     * Milliseconds per frame used by computeLevelScore to turn elapsedTime, which counts game
     * frames, into minutes.
     */
    public static long MILLIS_PER_FRAME = 70L;

    public boolean hiddenByPhone = false, hiddenInGame = false;

    /**
     * Target frame period for run: a frame that finishes early busy-waits until this many
     * milliseconds have passed since it began.
     */
    public final static short FRAME_TIME = 70;

    public static short sceneHeader;

    /**
     * Set at the start of every paint so that static helpers taking no Graphics argument, such as
     * drawQueuedLines and the flash effects, draw into the current frame.
     */
    public static Graphics currentGraphics;

    public static DirectGraphics directGraphics;

    public static final int STATE_LOGO = 0;
    public static final int STATE_INTRO = 1;
    public static final int STATE_MAIN_MENU = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_GAME = 4;
    public static final int STATE_BRIEFING = 5;
    public static final int STATE_PAUSE_MENU = 6;
    public static final int STATE_REWARDS = 7;
    public static final int STATE_RESULT = 8;

    /**
     * Base names of the effect images; loadEffectImage reads /bin/<name>.png into the same index
     * of imgs.
     */
    public static String[] imgNames = {
            "red",
            "yellow",
    };
    public static Image[] imgs = new Image[imgNames.length];

    public static boolean running;

    /**
     * state is the state paint dispatches on; enterState stores the old one in prevState and sets
     * nextState before the entry hook runs, so entry hooks still see the old value in state.
     */
    public static int state;
    public static int prevState;
    public static int nextState;
    /**
     * levelId indexes scenes in the resource files; prevLevelId is passed to loadAnimations as the
     * scene whose animations are already loaded, with -1 meaning none.
     */
    public static int prevLevelId;
    public static int levelId;

    public static Image bgImage;
    /**
     * Bits read by drawGame: 2 and 4 open and close the letter box, 8 and 0x10 fade out and in.
     */
    public static int effectFlags;
    /**
     * Frame counter reset by enterState and advanced by tickLogo and updateGame.
     */
    public static int frameClock;

    public static boolean isSoundEnabled, isVibrationEnabled;

    public static int difficulty;
    public static int playCount;

    /**
     * Kept within 0..999999 by addScore; resetProgress puts it back to 3000.
     */
    public static int score = 3000;
    public static int elapsedTime;
    public static long lastFrameTime;
    public static Hero playerHero;
    public static Player player;
    public static int playerActorId = 0;
    /**
     * One slot per animation, sized by the count in config.bin; entries stay null until
     * loadAnimations reads them.
     */
    public static Animation[] animations;
    public static SpriteSheet[] spriteSheets = new SpriteSheet[50];
    public static byte[] actorClasses;
    public static int actorCount;
    /**
     * All actor records of the loaded scene in one array of shorts; sceneOffsets[i] is where actor
     * i starts and sceneOffsets[actorCount] is the end. Within a record, index 2 holds its flags,
     * 10..13 its rectangle and 14..30 the parameters read by readActorParams.
     */
    public static short[] sceneData;
    public static short[] sceneOffsets;
    /**
     * Per actor type, read from config.bin three bytes at a time in the order suitFlags,
     * drawOrders, actorClasses.
     */
    public static byte[] suitFlags;
    public static byte[] drawOrders;
    /**
     * For each scene actor, the shell index it is bound to, or -1 while it is not active.
     */
    public static short[] actorSlots;
    /**
     * For each scene actor, the map-cell mask of its rectangle from getCameraMask, computed once
     * in loadScene and tested against the view's mask every frame before the exact rectangle test.
     */
    public static long[] actorMasks;
    // doubly linked lists of active and free actor shells
    public static int[] nextActor = new int[80];
    /**
     * nextActor and prevActor link shells by index; a shell sits either in the active list headed
     * by firstActive or in the free list headed by firstFree, and -1 ends a list.
     */
    public static int[] prevActor = new int[80];
    public static int firstActive;
    public static int firstFree;
    /**
     * Links of the per-frame draw list that drawActors builds in drawOrder.
     */
    public static int[] sortNext = new int[80];
    /**
     * Head of that draw list while drawing; the update loops also use it to hold the next active
     * shell, read before the current actor runs, because deactivating an actor rewrites its
     * nextActor entry to point into the free list.
     */
    public static int drawHead;
    /**
     * Shells reused for all actors; initActors fills them for the scene's mode and loadScene
     * activates the controlled actor first so it takes shell 0.
     */
    public static GameActor[] actors = new GameActor[80];
    /**
     * Passed to TileMapRenderer.updateView; loadScene sets it and the first actor update clears it
     * after one pass.
     */
    public static boolean mapDirty = true;
    public static boolean needRedraw = true;

    public static byte lastSaveSlot = -1;

    /**
     * Counts paint calls since the last enterState; the curtain and the border flash time
     * themselves against it.
     */
    public static int stateTick;

    /**
     * Play mode taken from the scene flags by loadModeData: 1 plays the Hero, 2 and 4 the Player.
     * Mode 2 also uses enemy groups and updateShooterActors; the other modes use updateActors.
     */
    public static byte gameMode;

    /**
     * Lines drawn by drawIntro, one array per intro step; only step 0 reads it, centring its lines
     * vertically.
     */
    private static final String[][] dialogLines = {{"\u0412\u00e2\u0323t \u00e2m thanh?"}};
    private static int introStep;
    private static int introCounter;
    /**
     * Chosen before loading: 0 makes startGame load scene 0 before entering play, 1 enters play
     * without loading.
     */
    public static byte subMode;
    private static Image loadingImage = null;
    private static int loadingX;
    private static int loadingY;
    private static int loadingW;
    private static int loadingH;
    /**
     * drawOverlay shows the mission briefing for values 0 and 1 and only the game underneath
     * otherwise.
     */
    private static short overlayMode;
    private static boolean missionLost;
    /**
     * Height in pixels of each letter-box bar drawn by drawGame, moved by 2 per frame between 0
     * and 26.
     */
    private static int letterBoxLevel;
    /**
     * Alpha of the black fade overlay, 0..255, moved by fadingSpeed per frame.
     */
    private static int fadingLevel;
    private static int fadingSpeed;
    private static int lifeCount = 5;
    public static int pauseTimer = 0;
    private static boolean gamePaused = false;

    /**
     * State of the single timed bar started by startBar and drawn by drawBar: position and size,
     * fill size and step per frame, colour, and the edge codes that stop it or mark it done.
     */
    private static int barStopEdge;
    private static int barDoneEdge;
    private static int barDirection;
    private static int barHeight;
    private static int barWidth;
    private static int barFillH;
    private static int barFillW;
    private static boolean barScreenSpace;
    private static int barX;
    private static int barY;
    private static int barStepW;
    private static int barStepH;
    private static int barColor;
    private static boolean barActive;
    private static boolean barDone;

    /**
     * World pixel the camera tries to centre on; the defaults are the centre of the 240 by 284
     * view.
     */
    public static int cameraTargetX = 120;
    public static int cameraTargetY = 142;
    /**
     * Top-left corner of the view in world pixels; world drawing subtracts these.
     */
    public static int camx;
    public static int camy;
    /**
     * The view as left, top, right, bottom, rebuilt at the end of updateCamera and used to decide
     * which scene actors are active.
     */
    public static short[] viewRect = new short[4];
    /**
     * The angles are Nokia DirectGraphics manipulation values matching drawImageRotated cases
     * 0..7: rotations in degrees, 8192 and 16384 for horizontal and vertical flips, and 8282 and
     * 8462 for a horizontal flip combined with 90 and 270 degrees.
     */
    public static final int[] transformIndices = {0, 6, 3, 5, 2, 1, 7, 4};
    public static final int[] transformAngles = {0, 90, 180, 270, 8192, 16384, 8282, 8462};
    /**
     * scriptId is -1 while no script runs, which enables the pause and briefing keys and the
     * camera updates; with both scriptId and scriptTrack at 0 or above, actors with a path follow
     * keyframes instead of ticking.
     */
    public static int scriptId;
    public static int scriptTrack;
    public static int spareCounter;
    /**
     * Tile data of the scene, cleared by releaseLevel and unloadScene.
     */
    public static short[] tileMap;
    public static byte[] tileFlags;
    public static short[][] tileGroups;
    public static byte[][][] tileLayers;
    public static int scriptEvent;
    public static GameActor cursorActor;

    /**
     * Loading progress 0..100, shown by drawLoadingBar and advanced by loadProgressStep.
     */
    private static int progressIndex;

    /**
     * Scene pair used by unloadScene(false) to release animations the loaded scene no longer
     * needs.
     */
    public static int previousSceneIndex = -1;
    public static int loadedSceneIndex = 0;
    public static int sceneTotal;
    /**
     * sceneTotal + 1 byte offsets into scenes.bin, one per scene plus the end, read from
     * config.bin.
     */
    public static int[] sceneFileOffsets;
    public static int animationCount;
    public static int actorTypeCount;
    /**
     * Two longs per scene marking its animations: the first for animations 0..63, the second for
     * 64 and up, with animation i at bit 63 - i of its word.
     */
    public static long[] sceneAnimMasks;
    /**
     * sceneFlags bits 1, 2 and 4 pick the play mode and the actor classes; see hasFlag.
     */
    public static int sceneCode;
    public static int sceneFlags;
    /**
     * Copy of sceneData taken by saveCheckpoint; a scene must have at most 4000 shorts for the
     * copy to fit.
     */
    public static short[] sceneDataBackup = new short[4000];
    /**
     * Checkpoint stats: 0..17 are the controlled actor's statValues, 18..24 are stats[0..6].
     */
    public static int[] savedStats = new int[25];
    public static int stageIndex = 1;
    public static int stageOffset = 0;
    public static int lastKeyCode;
    /**
     * Up to six queued lines of five ints each: colour, then start and end in world pixels.
     */
    public static int[] lineQueue = new int[30];
    public static int lineCount;
    /**
     * Letter-box progress used by drawLetterbox, drawn clamped to 0..8.
     */
    public static int letterboxStep;
    /** Slow motion: below 0 normal speed; 0 the hero, 1 everyone, 2 everyone but the hero at a third. */
    public static int speedMode = -1;
    /** The world is drawn; a script may hide it. */
    public static boolean firstFrame = true;
    /** Screen shake: the view moves shakeAmount pixels, turning each frame, while the amount dies down. */
    public static int shakeDirection;
    public static int shakeAmount;
    public static int letterboxDir;
    /**
     * Which of ten simulated steps the dashed trajectory starts at this frame; advances by one and
     * wraps at 10.
     */
    private static int trajectoryPhase;
    public static Image aimImage;
    /**
     * Outer and inset rectangles of the 240 by 284 play area, drawn by drawBorderFlash.
     */
    public static final int[] borderOuterX = {0, 239, 239, 0};
    public static final int[] borderOuterY = {0, 0, 283, 283};
    public static final int[] borderInnerX = {1, 238, 238, 1};
    public static final int[] borderInnerY = {1, 1, 282, 282};
    /**
     * Alpha shared by the border, white and red flashes; flashRising picks its direction.
     */
    public static int flashAlpha;
    public static boolean flashRising = true;
    /**
     * Whole play-area polygon filled by the white and red flashes.
     */
    public static final int[] screenPolyX = {0, 240, 240, 0};
    public static final int[] screenPolyY = {0, 0, 284, 284};
    public static int flashHoldCount;
    /**
     * Set each paint to the same array as effects, indexed by effect id; a positive entry keeps
     * that effect drawing.
     */
    public static int[] effectTimers;
    private static int[] effects = new int[19];
    /**
     * Stats 0..6 belong to the current level and are cleared by resetTimer; 7..13 are saved in
     * RMS_GAME. Indices 1, 3 and 4 are read by getKillCount, getNeutralisedCount and
     * getAlarmCount, and index 2 is counted by startWhiteFlash and startDust.
     */
    public static int[] stats = new int[14];
    /**
     * Frames left in the alarm border flash; when drawEffects counts it down to 0 the alarm effect
     * is cleared.
     */
    public static int threatCount;
    public static int hitCooldown;
    public static int flashCooldown;
    public static int alertTimer;
    public static int dustTimer;
    /**
     * Capacity of the particle arrays shared by dust and rain; rain uses only the first
     * rainDropCount entries.
     */
    public static int particleCount = 120;
    private static int[] particleX = new int[particleCount];
    private static int[] particleY = new int[particleCount];
    private static int[] particleLength = new int[particleCount];
    private static int[] particleDrift = new int[particleCount];
    private static byte[] particleKind = new byte[particleCount];
    /**
     * Sideways step given to dust particles when the wind changes, and frames until it changes
     * next.
     */
    private static int windDrift;
    private static int windTimer;
    /**
     * False until the first frame of each weather effect, which seeds the particles and draws
     * nothing.
     */
    private static boolean dustReady = false;
    private static boolean rainReady = false;
    public static boolean weatherMoving = true;
    public static int weatherDensity = 1;
    public static int weatherOffset = 0;
    public static int rainBaseLength = 10;
    public static int rainBaseSpeed = 3;
    public static int windBaseTime = 20;
    public static int rainDropCount = 30;
    public static int weatherPhase = 0;
    public static int textColor = 16777215;
    public static int highlightColor = 7842559;
    /**
     * Opening and closing steps run per frame by drawPopups, and the number of rows in the popup
     * table.
     */
    public static int popupSteps = 1;
    public static int popupSpeed = 2;
    public static int popupMargin = 2;
    public static int popupCount = 4;
    /**
     * Row of the popup used by showTip, or -1 when no tip is pending.
     */
    public static int popupId = -1;
    public static boolean popupOpen = false;
    /**
     * One row per popup: kind, x, y, width, height, colour, the horizontal and vertical inset
     * counters, and an extra value that a pulsing popup uses as its direction.
     */
    public static int[][] popups = new int[popupCount][9];
    private static int popupOpenFrames;
    public static Vector messageQueue = new Vector(1);
    public static String[] tipLines = {"Ki\u00ea\u0303m tra"};
    public static int tipX;
    public static int tipY;
    public static int tipWidth;
    public static int tipHeight;
    /**
     * Frames the open tip stays up; -1 means the countdown has not started.
     */
    public static int tipTimer = -1;
    /**
     * First 16 bytes of the RMS_GAME record, filled by loadSaveSlots.
     */
    public static byte[][] saveSlotData = new byte[1][16];
    public static boolean[] saveSlotUsed = new boolean[1];
    public static GameActor focusActor;
    /**
     * Frames since the current enemy group was loaded, compared with each member's spawn tick.
     */
    private static short groupTick = 0;
    /**
     * Camera goal for the current group in mode 2; 0,0 means no group has been loaded yet.
     */
    private static short[] groupCameraTarget = new short[2];
    /**
     * Number of group-holding actors; once groupId reaches it the level is won.
     */
    private static short groupCount = 0;
    /**
     * Index of the current group, -1 before the first.
     */
    private static short groupId = -1;
    /**
     * Scene indices of the group-holding actors, stored as strings.
     */
    private static Vector groupActorIds = new Vector();
    /**
     * Scene actor ids of the current group's members; -1 marks a free or released slot.
     */
    public static short[] groupSlots = new short[15];

    /**
     * Clamps the new score before GameMenu gets both old and new values: 3000 - 5000 clamps to 0
     * and the menu animates from 3000 to 0.
     */
    public static final void addScore(int val) {
        int prevScore = score;
        int s = score + val;
        if (s > 999999) s = 999999;
        else if (s < 0) s = 0;
        GameMenu.animateValueTo(prevScore, s);
        score = s;
    }

    /**
     * Tests bits of sceneFlags; bit 1 selects the Hero, bits 2 and 4 the Player.
     */
    public static boolean hasFlag(byte b) {
        return (sceneFlags & b) != 0;
    }

    public static final int getGameMode() {
        return gameMode;
    }

    /**
     * Setting the three state fields to -1 makes the first enterState run no exit hook. loadConfig
     * runs before the logo state so the resource tables are ready, and the thread starts last so
     * the first frame sees a complete state.
     */
    public GameCanvas() {
        TileMapRenderer.initBuffer();

        running = true;

        nextState = -1;
        state = -1;
        prevState = -1;

        loadConfig();
        enterState(STATE_LOGO);

        new Thread(this).start();
    }

    /**
     * Fills all 80 shells with fresh actors for the scene's mode and puts the controlled actor in
     * shell 0; scenes with none of the bits 1, 2 or 4 keep the shells they had. The Hero object is
     * created once and reused across scenes.
     */
    public static void initActors() {
        if (hasFlag((byte) 1)) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = new Enemy();
            }
            if (playerHero == null) playerHero = new Hero();
            actors[0] = playerHero;
        } else {
            if (hasFlag((byte) 2) || hasFlag((byte) 4)) {
                for (int i = 0; i < actors.length; ++i) {
                    actors[i] = new ShooterUnit();
                }
                if (player == null) player = new Player();
                actors[0] = player = new Player();
            }
        }
    }

    /**
     * Loads the logo and, when no config record exists yet, writes one with the current settings
     * so later loads find it.
     */
    private static void loadLogo() {
        bgImage = MathUtil.loadImage("logo", false);

        if (!loadRecord("RMS_CONFIG", 1)) {
            saveRecord("RMS_CONFIG", 1);
        }
    }

    private static void unloadLogo() {
        bgImage = null;
    }

    private static void tickLogo() {
        // frameClock starts at 0 after enterState and the check uses the value before the
        // increment, so the 12th frame switches to the main menu and the logo is drawn on the 11
        // frames before it.
        if (frameClock++ > 10) {
            enterState(STATE_MAIN_MENU);
        }
    }

    private static void drawLogo(Graphics g) {
        clearScreen(g, 0xffffff);
        g.drawImage(bgImage, 240 >> 1, 320 >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void resetIntro() {
        introStep = 0;
        introCounter = 0;
    }

    private static void unloadImage() {
        bgImage = null;
    }

    /**
     * Step 0 waits for one of three keys: two turn sound on and one turns it off, and each loads
     * the background once. Step 1 goes to the main menu on any key.
     */
    private static void updateIntro() {
        switch (introStep) {
            case 0:
                if (Input.isHeld(4096)) {
                    isSoundEnabled = true;
                    introStep++;
                    if (bgImage == null) {
                        bgImage = MathUtil.loadImage("beijing01", false);
                    }
                } else if (Input.isHeld(16384)) {
                    isSoundEnabled = true;
                    introStep++;
                    if (bgImage == null) {
                        bgImage = MathUtil.loadImage("beijing01", false);
                    }
                } else if (Input.isHeld(8192)) {
                    isSoundEnabled = false;
                    introStep++;
                    if (bgImage == null) {
                        bgImage = MathUtil.loadImage("beijing01", false);
                    }
                }
                break;

            case 1:
                if (Input.anyKeyPressed()) {
                    enterState(STATE_MAIN_MENU);
                }
                break;

            default:
                break;
        }
    }

    private static void drawIntro(Graphics g) {
        clearScreen(g, 0);

        switch (introStep) {
            case 0:
                // The lines are centred as a block: y = (320 - lines * lineHeight) / 2.
                int h = dialogLines[introStep].length * Fonts.lineHeight;
                int x = 240 >> 1;
                int y = (320 - h) >> 1;
                g.setColor(0xffffff);
                for (int i = 0; i < dialogLines[introStep].length; i++) {
                    g.drawString(dialogLines[introStep][i], x, y, Graphics.HCENTER | Graphics.TOP);
                    y += Fonts.lineHeight;
                }
                g.setColor(0xffffff);
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the two labels in
                // the bottom corners.
                g.drawString("Co\u0301", 0, 320, 36);
                g.drawString("Kg", 240, 320, 40);

                break;

            case 1:
                g.drawImage(bgImage, 240 >> 1, 320 >> 1, Graphics.HCENTER | Graphics.VCENTER);
                introCounter++;
                // The prompt is hidden on every ninth frame, which makes it blink.
                if (introCounter % 9 != 0) {
                    g.setColor(0xffffff);
                    g.drawString("\u00c2\u0301n phi\u0301m b\u00e2\u0301t ki\u0300", 240 >> 1, 290,
                            Graphics.BASELINE | Graphics.HCENTER);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Entry hook of the main menu: forgets the level, loads menu image set 0 and pushes menu state
     * 0.
     */
    private static void resetLevelState() {
        levelId = -1;
        prevLevelId = -1;
        Input.clear();
        GameMenu.loadMenuImages(0);
        GameMenu.pushState(0);
    }

    private static void onExitMainMenu() {
    }

    private static void updateMainMenu() {
        GameMenu.advanceFrame();
    }

    private static void drawMainMenu(Graphics g) {
        clearScreen(g, 0);
        GameMenu.drawStack(g);
    }

    /**
     * Centres the loading image; the progress bar is drawn over the image itself.
     */
    private static void initLoading() {
        progressIndex = 0;
        loadingImage = MathUtil.loadImage("loading", false);
        loadingW = loadingImage.getWidth();
        loadingH = loadingImage.getHeight();
        loadingX = (240 - loadingW) / 2;
        loadingY = (320 - loadingH) / 2;
    }

    private static void unloadLoadingScreen() {
        loadingImage = null;
    }

    private static void updateLoading() {
        // One loading step per frame; startGame switches state at 100, so paint skips drawing the
        // loading screen on that frame.
        if (loadProgressStep() >= 100) {
            startGame();
        }
    }

    private static void drawLoading(Graphics g) {
        clearScreen(g, 0);
        switch (subMode) {
            default:
                drawLoadingBar(g);
                return;
        }
    }

    private static void drawLoadingBar(Graphics g) {
        // The image is shown whole and the part right of w is darkened: with width 200 and
        // progress 60, w is 120 and the last 80 pixels are covered by 0x80000000, black at alpha
        // 0x80.
        int w = ((progressIndex * loadingW) / 100);
        g.drawImage(loadingImage, loadingX, loadingY, 0);
        MathUtil.fillRectDirect(g, loadingX + w, loadingY, loadingW - w, loadingH, 0x80000000);
        g.setColor(0xFFFFFF);
        g.drawString("\u0110ang ta\u0309i..." + progressIndex, 240 >> 1, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void enterGame() {
        Input.clear();
        GameMenu.setStatsSources(playerHero, player);
    }

    private static void onLeaveGame() {
    }

    /**
     * Runs one game frame: the actors update with the mode's routine, then the script hook, then,
     * when no script runs, the pause and briefing keys.
     */
    private static void updateGame() {
        frameClock++;
        // Read before the actors update, so updateScriptState learns whether a script was running
        // at the start of the frame.
        boolean focused = scriptId >= 0;

        if (gameMode == 2)
            updateShooterActors();
        else
            updateActors();
        updateScriptState(focused);
        if (scriptId == -1) {
            if (Input.isHeld(4096)) {
                GameMenu.popState();
                enterState(STATE_PAUSE_MENU);
                GameMenu.pushState(7);
            } else if (Input.isHeld(8192)) {
                enterState(STATE_BRIEFING);
            }
        }
    }

    /**
     * Layers one frame: the map and actors, queued lines and effects, then the HUD panels only
     * while neither letter box nor fade shows, and last the letter-box bars and the fade overlay
     * over everything.
     */
    public static final void drawGame(Graphics g) {

        clearScreen(g, 0);
        drawWorld(g);

        drawQueuedLines();
        drawEffects(g);

        if (state == STATE_GAME || state == STATE_BRIEFING || state == STATE_PAUSE_MENU) {
            if ((letterBoxLevel <= 0) && (fadingLevel <= 0))
                GameMenu.drawPanels(g, 0);
        }

        // bit 2 opens the letter box, bit 4 closes it
        if ((effectFlags & 2) != 0 || (effectFlags & 4) != 0) {
            // Opening adds 2 per frame until 26, so it takes 13 frames; closing subtracts 2 until
            // 0.
            if ((effectFlags & 2) != 0) {
                letterBoxLevel += 2;
                if (letterBoxLevel >= 26) {
                    effectFlags &= ~2;
                }
            } else {
                letterBoxLevel -= 2;
                if (letterBoxLevel <= 0) {
                    effectFlags &= ~4;
                }
            }
        }
        if (letterBoxLevel > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, letterBoxLevel);
            g.fillRect(0, 320 - letterBoxLevel, 240, letterBoxLevel);
        }
        // bit 8 fades to black, bit 0x10 fades back in
        if ((effectFlags & 8) != 0 || (effectFlags & 0x10) != 0) {
            if ((effectFlags & 8) != 0) {
                // Fade-out adds fadingSpeed per frame up to 255, and fade-in subtracts it down to
                // 0. Bit 8 is never cleared here, so the screen stays black.
                if (fadingLevel < 255) {
                    fadingLevel += fadingSpeed;
                    if (fadingLevel >= 255) {
                        MathUtil.fillRectDirect(g, 0, 0, 240, 320, fadingLevel << 24);
                        fadingLevel = 0xff;
                    }
                }
            } else if (fadingLevel > 0) {
                fadingLevel -= fadingSpeed;
                if (fadingLevel <= 0) {
                    effectFlags &= ~0x10;
                }
            }
        }
        if (fadingLevel > 0) {
            // Shifting the level into the top byte gives black with that alpha, e.g. 128 gives
            // 0x80000000.
            MathUtil.fillRectDirect(g, 0, 0, 240, 320, fadingLevel << 24);
        }
    }

    /**
     * Actors are drawn from the lowest drawOrder up, so higher orders appear on top. Those with a
     * negative order or failing hasFlag(-2147483640) are left out.
     */
    public static void drawActors(Graphics g) {
        int head = -1;
        // insertion sort of the visible actors by draw layer
        for (int i = firstActive; i >= 0; i = nextActor[i]) {
            int lvl = actors[i].drawOrder;
            if (lvl < 0)
                continue;
            if (!actors[i].hasFlag(-2147483640))
                continue;
            int j = head, k = -1;
            // Stops at the first entry whose order is not lower, so an actor goes ahead of
            // earlier-inserted actors of the same order.
            while (j >= 0 && actors[j].drawOrder < lvl) {
                k = j;
                j = sortNext[j];
            }
            if (k < 0)
                head = i;
            else
                sortNext[k] = i;
            sortNext[i] = j;
        }
        drawHead = head;

        // Walking the list consumes drawHead, leaving it at -1.
        while (drawHead >= 0) {
            actors[drawHead].paint(g);
            actors[drawHead].drawEffects(g);
            drawHead = sortNext[drawHead];
        }
    }

    private void paintGame(Graphics g) {
        drawGame(g);
    }

    public static void drawWorld(Graphics g) {
        TileMapRenderer.render(currentGraphics, camx, camy);

        drawActors(g);
    }

    /**
     * Releases mode data, the map and group state and drops tile data; sceneData and animations
     * stay loaded.
     */
    public static void releaseLevel() {
        unloadModeData();

        focusActor = null;
        TileMapRenderer.unloadMap();
        resetGroups();

        tileMap = null;
        tileFlags = null;
        tileGroups = null;
        tileLayers = null;
        cursorActor = null;
    }

    private static void onEnterBriefing() {
        Input.clear();
    }

    private static void onLeaveBriefing() {
    }

    private static void updateBriefing() {

        if (Input.isHeld(8192))
            enterState(STATE_GAME);

    }

    /**
     * Draws the game as a background, then the briefing for overlay modes 0 and 1.
     */
    private final void drawOverlay(Graphics g) {
        drawGame(g);
        switch (overlayMode) {
            case 0:
            case 1:
                GameMenu.drawMissionBriefing(g, GameMenu.getLevelBriefing(), false);
                break;
            default:
                break;
        }
    }

    private static void openPauseMenu() {
        Input.clear();
        GameMenu.pushState(7);
    }

    private static void onExitPauseMenu() {
    }

    private static final void updatePauseMenu() {
        GameMenu.advanceFrame();
    }

    private static final void drawPauseMenu(Graphics g) {
        clearScreen(g, 0);
        drawGame(g);
        GameMenu.drawStack(g);
    }

    /**
     * Entry hook of the rewards screen: loads menu images, pushes menu state 13 and releases the
     * level.
     */
    private static void openRewards() {
        Input.clear();
        GameMenu.loadMenuImages(0);
        GameMenu.pushState(13);
        releaseLevel();
    }

    private static void onExitRewards() {
    }

    private static final void updateRewards() {

        GameMenu.advanceFrame();
    }

    private static final void drawRewards(Graphics g) {
        clearScreen(g, 0);
        drawGame(g);
        GameMenu.drawStack(g);
    }

    /**
     * The menu copies missionLost here, so setMissionLost must be called before entering
     * STATE_RESULT, as updateGroupProgress does.
     */
    private static void startEndScreen() {
        Input.clear();
        GameMenu.setMissionLost(missionLost);
        GameMenu.pushState(14);
    }

    public static final void setMissionLost(boolean lost) {
        missionLost = lost;
    }

    private static void onExitEndScreen() {
    }

    private static final void updateEndScreen() {
        GameMenu.advanceFrame();
    }

    private static final void drawEndScreen(Graphics g) {

        clearScreen(g, 0);
        drawGame(g);
        GameMenu.drawStack(g);
    }

    public static final void resetSession() {
        Input.clear();
        GameMenu.loadMenuImages(0);
    }

    /**
     * Clears the frame count used for the time score and the per-level stats 0..6.
     */
    public static void resetTimer() {
        elapsedTime = 0;
        clearStats();
    }

    /**
     * Sums five parts: up to 10 for time, 40 times the health fraction, kills capped at 40, up to
     * 10 for few alarms, and 20 per difficulty level. Example: 30 for health, 15 neutralised and 5
     * kills giving 35, 1 alarm giving 9, difficulty 0 and 8 for time make 82.
     */
    public static int computeLevelScore() {

        int rs = 0;

        int killScore;

        // Whole minutes from frames, elapsedTime * 70 / 60000: 2000 frames are 140000 ms, 2
        // minutes, giving 8; from the tenth minute on this part is 0.
        int timeScore = (int) (10 - ((elapsedTime * MILLIS_PER_FRAME) / 60000L));

        int utilityScore;

        rs += ((timeScore > 0) ? timeScore : 0);
        rs += computeHealth(40);
        // Neutralised enemies count double and the kill score is capped at 40; each alarm raised
        // reduces the utility score from 10, down to 0 at most.
        rs += ((killScore = stats[3] * 2 + stats[1]) < 40) ? killScore : 40;
        rs += ((utilityScore = 10 - stats[4]) > 0) ? utilityScore : 0;
        rs += difficulty * 20;

        return rs;
    }

    /**
     * Scales current health over maximum, statValues[0] over statValues[1], by healthLev with
     * integer division: 180 of 240 at 40 gives 30. Scenes with only bit 4 score 0 here.
     */
    private final static int computeHealth(final int healthLev) {

        int healthScore = 0;

        if (hasFlag((byte) 1)) healthScore = (playerHero.statValues[0] * healthLev) / playerHero.statValues[1];
        else if (hasFlag((byte) 2)) healthScore = (player.statValues[0] * healthLev) / player.statValues[1];

        return healthScore;
    }

    /**
     * One star plus one per 20 points, capped at 5: 82 gives 5, 45 gives 3, and a negative total
     * such as -25 gives 1 - 1 = 0, raised back to 1.
     */
    public static int computeRating(int totalScore) {
        int rating = 1;
        rating += (totalScore / 20);
        if (rating > 5) rating = 5;
        else if (rating <= 0) rating = 1;

        return rating;
    }

    /**
     * Grants weapon unlocks that are neither state 1 nor 2. A level-gated unlock opens once
     * levelId passes its level; one with level 0 opens once the sum of played level scores,
     * skipping -1 entries, exceeds its threshold. The level field keeps the rules apart, so each
     * index is reported at most once, and the result is empty rather than null when nothing
     * opened.
     */
    public static byte[] collectNewUnlocks() {
        Vector s = new Vector();

        byte[] rs;

        int scoreSum = 0;

        for (int i = 0; i < GameMenu.levelScores.length; ++i) {
            if (GameMenu.levelScores[i] != -1) scoreSum += GameMenu.levelScores[i];
        }

        for (int i = 0; i < GameMenu.weaponUnlocks.length; ++i) {
            int[] unlock = GameMenu.decodeUnlock(GameMenu.weaponUnlocks, i);

            if (unlock[0] == 1 || unlock[0] == 2) continue;

            if (levelId > unlock[1] && unlock[1] > 0) {
                unlock[0] = 1;
                // Repacks as state << 14 | level << 10 | threshold; state 1, level 3 and threshold
                // 200 give 16384 + 3072 + 200 = 19656, so the threshold must fit in 10 bits and
                // the level in 4.
                GameMenu.weaponUnlocks[i] = (short) ((unlock[0] << 14) | (unlock[1] << 10) | unlock[2]);
                s.addElement(String.valueOf(i));
            }

            if (unlock[1] == 0 && scoreSum > unlock[2]) {
                unlock[0] = 1;
                GameMenu.weaponUnlocks[i] = (short) ((unlock[0] << 14) | (unlock[1] << 10) | unlock[2]);
                s.addElement(String.valueOf(i));
            }
        }

        rs = new byte[0];

        if (s.size() > 0) {

            rs = new byte[s.size()];

            for (int j = 0; j < s.size(); ++j) {
                rs[j] = Byte.parseByte(((String) s.elementAt(j)));
            }
        }

        return rs;
    }

    /**
     * Builds the live scene after the loading screen has read the map, animations and scene file,
     * which it needs for the map size and actor records. The lists are reset before any activation
     * so the controlled actor, activated first, lands in shell 0, and each scene actor's slot and
     * mask are set before streaming reads them.
     */
    public static void loadScene(int sceneId) {
        initActors();

        resetActorLists();
        for (int i = 0; i < actorCount; ++i) {
            actorSlots[i] = -1;
            GameActor.readSceneRect(i, GameActor.cellBoundsA);
            actorMasks[i] = getCameraMask(GameActor.cellBoundsA);
        }
        loadModeData();

        if (hasFlag((byte) 2)) {
            activateActor(playerActorId, true);
            player.bindStats(buildStartStats());
            groupActorIds = new Vector();
            initGroups(sceneId);
            // The view is put on the player first: applyActionFlags holds the player inside it.
            setFocusTarget(player);
            updateCamera(false);
            player.applyActionFlags();
            updateCamera(false);
        } else if (hasFlag((byte) 4)) {
            activateActor(playerActorId, true);
            player.bindStats(buildStartStats());
            player.applyActionFlags();
            updateCamera(false);
        } else if (hasFlag((byte) 1)) {
            // The Hero path restarts the effects, sets effect 2, the curtain, and snaps the camera
            // to the hero's target.
            clearEffects();
            activateActor(playerActorId, true);
            playerHero.reset();
            triggerEffect(1, 2);
            playerHero.updateCameraTarget();
            updateCamera(false);
            // Equipment is applied to the Hero only in scene 0.
            if (sceneId == 0)
                applyEquipment();
        }
        mapDirty = true;
        letterboxDir = 0;
        letterboxStep = 0;

        Input.clear();

        TileMapRenderer.updateView(camx, camy, mapDirty);

        System.gc();
    }

    /**
     * Builds 18 starting stats for the Player: 0 and 1 current and maximum health from difficulty,
     * 4 and 8 the two equipped weapons each followed by three WeaponData values in 5..7 and 9..11,
     * 12..14 the remaining equipment, 15 set to 1, and 16 and 17 repeating the second value of
     * each weapon's info.
     */
    private static int[] buildStartStats() {
        int[] data = new int[18];

        data[0] = computeDifficultyHp();
        data[1] = computeDifficultyHp();

        short[] equip = GameMenu.saveEquipmentFull();

        data[4] = equip[0];

        int[] firstWeaponInfo = getWeaponInfo(data[4]);
        data[5] = firstWeaponInfo[0];
        data[6] = firstWeaponInfo[1];
        data[7] = firstWeaponInfo[2];

        data[8] = equip[1];

        data[16] = firstWeaponInfo[1];

        int[] secondWeaponInfo = getWeaponInfo(data[8]);
        data[9] = secondWeaponInfo[0];
        data[10] = secondWeaponInfo[1];
        data[11] = secondWeaponInfo[2];

        data[12] = equip[2];
        data[13] = equip[3];
        data[14] = equip[4];

        data[15] = 1;
        data[17] = secondWeaponInfo[1];

        return data;
    }

    /**
     * Reads columns 10 (plus 1), 4 and 5 of the weapon's WeaponData row; a negative id, an empty
     * slot, gives three zeros.
     */
    private final static int[] getWeaponInfo(final int current) {
        int[] returnValue = new int[3];

        if (current < 0) {
            return returnValue;
        }

        returnValue[0] = WeaponData.weaponStats[current][10] + 1;
        returnValue[1] = WeaponData.weaponStats[current][4];
        returnValue[2] = WeaponData.weaponStats[current][5];

        return returnValue;
    }

    /**
     * Copies the saved equipment into the Hero: weapon count, the slot tables, the selected slot
     * from statValues[4], then full health for the difficulty, current and maximum alike.
     */
    public static final void applyEquipment() {
        short[] equip = GameMenu.saveEquipmentFull();
        playerHero.statValues[12] = countWeapons(equip[0], equip[1]);
        GameActor.slotBytes[0][0] = (byte) equip[0];
        GameActor.slotBytes[1][0] = (byte) equip[1];
        GameActor.slotBytes[2][0] = (byte) equip[2];
        GameActor.slotBytes[2][1] = (byte) equip[3];
        playerHero.loadWeaponSlots();
        playerHero.selectSlot(playerHero.statValues[4]);

        playerHero.statValues[0] = computeDifficultyHp();
        playerHero.statValues[1] = computeDifficultyHp();

        playerHero.loadFixedSlot();
    }

    /**
     * Negative ids are empty slots: (3, -1) gives 1, (3, 5) gives 2 and (-1, -1) gives 0.
     */
    public static final int countWeapons(int firstWeapon, int secondWeapon) {
        int rs = 0;

        if (firstWeapon >= 0 && secondWeapon >= 0) rs = 2;
        else if (firstWeapon >= 0 || secondWeapon >= 0) rs = 1;

        return rs;
    }

    private static final int computeDifficultyHp() {
        final int hpCoefficient = 3;

        // HP is (100 + slot value) times (3 - difficulty); for example, a slot value of 20 at
        // difficulty 1 gives 240.
        int preHp = hpCoefficient - difficulty;
        int hp = (100 + GameMenu.getSlot4Value()) * preHp;
        System.out.println("hp from difficult = " + hp);
        return hp;
    }

    /**
     * Starts a new game: score 3000, level progress and unlocks from defaults, and all 14 stats
     * cleared, the saved ones included.
     */
    public static void resetProgress() {

        score = 3000;
        GameMenu.resetLevelProgress();
        restoreUnlocks();
        clearStatsAll();
    }

    /**
     * Copies the defaults into a new array so that unlocking later does not change the default
     * table.
     */
    private static final void restoreUnlocks() {
        GameMenu.weaponUnlocks = new short[GameMenu.defaultWeaponUnlocks.length];
        System.arraycopy(GameMenu.defaultWeaponUnlocks, 0, GameMenu.weaponUnlocks, 0, GameMenu.weaponUnlocks.length);
    }

    /**
     * subMode 0 makes startGame load scene 0 once loading reaches 100.
     */
    public static void startLevel(int newLevelId) {
        subMode = 0;
        setLevel(newLevelId);
    }

    /**
     * Called once loading finishes. Entering play comes before resetting the timer and saving the
     * checkpoint, so the checkpoint holds the level's starting scene data and stats; the camera
     * then snaps to the controlled actor.
     */
    public static void startGame() {
        switch (subMode) {
            case 0:
                loadScene(0);
                enterState(STATE_GAME);
                break;
            case 1:
                enterState(STATE_GAME);
                break;
            default:
                break;
        }

        GameMenu.loadMenuImages(1);
        resetTimer();
        effectFlags = 0;
        lifeCount = 0;
        pauseTimer = 0;
        // Needs sceneData loaded and the controlled actor's stats set, which loadScene provides.
        saveCheckpoint();

        Input.clear();
        setFocusTarget(gameMode == 1 ? playerHero : player);
        updateCamera(false);
    }

    private static void setLevel(final int newLevelId) {
        prevLevelId = levelId;
        levelId = newLevelId;
        enterState(STATE_LOADING);
    }

    /**
     * Restores the full-screen clip first, since effects leave narrower clips behind.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Two calls end the game: the first, while running, only stops the loop; run calls it again
     * after the loop ends, and with running false it destroys the MIDlet.
     */
    public static void releaseGame() {
        if (running)
            running = false;
        else {
            CMIDlet.instance.destroyApp(true);
            CMIDlet.instance.notifyDestroyed();
        }
    }

    /**
     * Only one bar runs at a time: while one is active a new call prints a message and is ignored.
     * Without screenSpace, x and y are world pixels and drawBar subtracts the camera.
     */
    public static void startBar(
            boolean screenSpace,
            int x,
            int y,
            int stepW,
            int stepH,
            int height,
            int width,
            int fillH,
            int fillW,
            int color,
            int stopEdge,
            int doneEdge,
            int direction
    ) {
        if (barActive) {
            System.out.println("-------------\u5df2\u7ecf\u6709\u4e00\u4e2a\u69fd\u5b58\u5728\uff01--------------");
            return;
        }

        barScreenSpace = screenSpace;
        barX = x;
        barY = y;
        barStepW = stepW;
        barStepH = stepH;
        barHeight = height;
        barWidth = width;
        barFillH = fillH;
        barFillW = fillW;
        barColor = color;

        barActive = true;
        barDone = false;
        barStopEdge = stopEdge;
        barDoneEdge = doneEdge;
        barDirection = direction;
    }

    public static boolean isBarDone() {
        return barDone;
    }

    public static void clearBarActive() {
        barActive = false;
    }

    /**
     * Advances the fill before drawing, so it moves once per drawn frame. The outline is black;
     * the fill grows from the top-left corner inside it for direction 0 and is anchored at the
     * bottom-right corner otherwise.
     */
    private static void drawBar(Graphics g) {
        if (!barActive) return;

        updateBar();
        g.setClip(0, 0, 240, 320);

        g.setColor(0);

        g.drawRect(!barScreenSpace ? barX - camx : barX, !barScreenSpace ? barY - camy : barY, barWidth, barHeight);

        g.setColor(barColor);

        int ox, oy;
        if (barDirection == 0) {
            ox = barX + 1;
            oy = barY + 1;
        } else {
            ox = barX + barWidth - barFillW;
            oy = barY + barHeight - barFillH;
        }

        g.fillRect(!barScreenSpace ? ox - camx : ox, !barScreenSpace ? oy - camy : oy, barFillW, barFillH);
    }

    // grows or shrinks the fill; edges 0..3 stop the bar or mark it done
    private static void updateBar() {

        // Edge codes: 3 when the fill height reaches height - 1, 2 when it reaches 0, 1 when the
        // width reaches width - 1, 0 when it reaches 0. Example: height 20, step 2, direction 0
        // from 0 passes 19 on the 10th frame, is clamped to 19 and, with stop edge 3, ends the bar
        // after that frame is drawn.
        barFillH += barDirection == 0 ? barStepH : -barStepH;
        barFillW += barDirection == 0 ? barStepW : -barStepW;

        if (barFillH > barHeight - 1) {
            barFillH = barHeight - 1;

            if (barStopEdge == 3) barActive = false;
            if (barDoneEdge == 3) barDone = true;
        } else if (barFillH < 0) {
            barFillH = 0;

            if (barStopEdge == 2) barActive = false;
            if (barDoneEdge == 2) barDone = true;
        }

        if (barFillW >= barWidth - 1) {
            barFillW = barWidth - 1;

            if (barStopEdge == 1) barActive = false;
            if (barDoneEdge == 1) barDone = true;
        } else if ((barFillW <= 0)) {
            barFillW = 0;

            if (barStopEdge == 0) barActive = false;
            if (barDoneEdge == 0) barDone = true;
        }
    }

    /**
     * Each frame polls input once, counts elapsedTime only during play, then updates and draws the
     * current state. A state is drawn only if its update left it current, because enterState
     * unloads the old state's data, such as the logo image, before the next draw.
     */
    public void paint(Graphics g) {
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        // Takes the live effects array, not a copy, so effect changes made during the update show
        // on the same frame.
        effectTimers = getEffectTimers();

        stateTick++;

        g.setFont(Fonts.smallFont);

        Input.poll();

        if (state == STATE_GAME) {
            ++elapsedTime;
        }

        switch (state) {
            case STATE_LOGO:
                tickLogo();
                if (STATE_LOGO == state) {
                    drawLogo(g);
                }
                break;

            case STATE_INTRO:
                updateIntro();
                if (STATE_INTRO == state) {
                    drawIntro(g);
                }
                break;

            case STATE_MAIN_MENU:
                updateMainMenu();
                if (STATE_MAIN_MENU == state) {
                    drawMainMenu(g);
                }
                break;

            case STATE_LOADING:
                // Reset on every loading frame, so loadAnimations gets -1 and treats every
                // animation of the new scene as needed; those already loaded are kept by its null
                // check.
                prevLevelId = -1;
                updateLoading();
                if (STATE_LOADING == state) {
                    drawLoading(g);
                }
                break;

            case STATE_GAME:
                updateGame();

                if (STATE_GAME == state) {
                    clearScreen(g, 0);
                    paintGame(g);
                }
                break;

            case STATE_BRIEFING:
                updateBriefing();
                if (STATE_BRIEFING == state) {
                    drawOverlay(g);
                }
                break;

            case STATE_PAUSE_MENU:
                updatePauseMenu();
                if (STATE_PAUSE_MENU == state) {
                    drawPauseMenu(g);
                }
                break;

            case STATE_REWARDS:
                updateRewards();
                if (STATE_REWARDS == state) {
                    drawRewards(g);
                }
                break;

            case STATE_RESULT:
                updateEndScreen();
                if (STATE_RESULT == state) {
                    drawEndScreen(g);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the exit hook of the current state, then the entry hook of the new one, then stores it
     * and resets frameClock and stateTick. Because state changes last, entry hooks still see the
     * old state, and entering the current state again reruns both hooks.
     */
    public static void enterState(int newState) {
        prevState = state;

        switch (prevState) {
            case STATE_LOGO:
                unloadLogo();
                break;
            case STATE_INTRO:
                unloadImage();
                break;
            case STATE_MAIN_MENU:
                onExitMainMenu();
                break;
            case STATE_LOADING:
                unloadLoadingScreen();
                break;
            case STATE_GAME:
                onLeaveGame();
                break;
            case STATE_BRIEFING:
                onLeaveBriefing();
                break;
            case STATE_PAUSE_MENU:
                onExitPauseMenu();
                break;
            case STATE_REWARDS:
                onExitRewards();
                break;
            case STATE_RESULT:
                onExitEndScreen();
                break;
            default:
                break;
        }

        nextState = newState;

        switch (nextState) {
            case STATE_LOGO:
                loadLogo();
                break;
            case STATE_INTRO:
                resetIntro();
                break;
            case STATE_MAIN_MENU:
                resetLevelState();
                break;
            case STATE_LOADING:
                initLoading();
                break;
            case STATE_GAME:
                enterGame();
                break;
            case STATE_BRIEFING:
                onEnterBriefing();
                break;
            case STATE_PAUSE_MENU:
                openPauseMenu();
                break;
            case STATE_REWARDS:
                openRewards();
                break;
            case STATE_RESULT:
                startEndScreen();
                break;
            default:
                break;
        }

        state = newState;
        frameClock = 0;
        stateTick = 0;
    }

    public static final void vibrate() {
        if (isVibrationEnabled) {
            // Vibrates for 1000 ms, only when vibration is enabled.
            Display.getDisplay(CMIDlet.instance).vibrate(1000);
        }
    }

    /**
     * serviceRepaints makes paint finish before the frame is timed out; the loop then yields until
     * 70 ms after the frame began, and a slower frame starts the next one at once.
     */
    public void run() {
        while (running) {
            long next = System.currentTimeMillis() + FRAME_TIME;

            lastFrameTime = System.currentTimeMillis();

            repaint();
            serviceRepaints();

            while (next > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // Reached once running turns false; this second call to releaseGame destroys the MIDlet.
        if (!running) {
            releaseGame();
        }
    }

    /**
     * Streams scene actors each frame: an actor with flag bit 4, or whose rectangle meets the
     * view, is bound to a shell, and any other bound actor is released. Active actors then animate
     * and either follow their path or tick, and finally the script or the camera runs and the map
     * view updates.
     */
    public static void updateActors() {
        long cMask = getCameraMask(viewRect);

        // Scene actors are walked from last to first, so when shells run short the higher indices
        // get them; a failed activation returns null and is retried next frame.
        for (int i = actorCount - 1; i >= 0; --i) {
            short fl = sceneData[2 + sceneOffsets[i]];
            boolean included = (fl & 4) == 4 || ((actorMasks[i] & cMask) != 0 && MathUtil.intersects(viewRect, GameActor.readSceneRect(i, GameActor.cellBoundsA)));
            short slot = actorSlots[i];

            if (included) {

                GameActor actor;
                if (slot < 0 && (actor = activateActor(i, false)) != null) {
                    try {
                        actor.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (!included) {
                GameActor actor;
                if (slot >= 0 && (actor = deactivateActor(slot)) != null)
                    actor.onReset();
                // When bits 0x10 and 2 are both set, attribute 2 of the scene actor is rewritten
                // with bit 2 cleared as it leaves the view.
                if ((fl & 0x12) == 18) {
                    GameActor.writeAttr(i, (short) 2, fl & ~2);
                }
            }
        }

        final boolean followPaths = scriptTrack >= 0 && scriptId >= 0;
        // The next shell is read into drawHead before the actor runs, because a tick that
        // deactivates it would relink nextActor[i] into the free list.
        for (int i = firstActive; i >= 0; i = drawHead) {
            drawHead = nextActor[i];
            GameActor a = actors[i];
            a.advanceAnimation();
            if (followPaths && a.pathId >= 0) a.updateKeyframe();
            else a.tick();
            Trace.register(a);
        }

        if (scriptId >= 0) {
            runScript();
        } else {
            updateCamera(true);
        }

        TileMapRenderer.updateView(camx, camy, mapDirty);
        mapDirty = false;
    }

    /**
     * Clears the first group slot holding this scene actor id; once every slot is clear,
     * updateGroupProgress moves on to the next group.
     */
    public static final void releaseGroupSlot(int index) {

        for (int i = 0; i < groupSlots.length; ++i) {

            if (groupSlots[i] != -1 && index == groupSlots[i]) {
                clearGroupSlot(i);
                System.out.println("release OK\uff01\uff01\uff01\uff01");
                break;
            }
        }
    }

    /**
     * Binds scene actor i, or an unbound shell when i is negative, to the shell at the head of the
     * free list. If initActor refuses, the shell stays free and null is returned. On success the
     * shell moves to the head of the active list, so the newest actor is visited first.
     */
    public static GameActor activateActor(int i, boolean active) {
        Trace.assertTrue(firstFree >= 0, "No available actor shells!");
        Trace.assertTrue(i < 0 || actorSlots[i] < 0, "actor #" + i + " has been already activated.");

        short slot = (short) firstFree;
        if (slot < 0) {
            return null;
        }
        if (actors[slot].initActor(slot, i, active)) {
            if (i >= 0)
                actorSlots[i] = slot;

            firstFree = nextActor[slot];
            if (firstFree >= 0)
                prevActor[firstFree] = -1;

            nextActor[slot] = firstActive;
            if (firstActive >= 0)
                prevActor[firstActive] = slot;

            firstActive = slot;

            Trace.countActor();

            return actors[slot];
        }
        return null;
    }

    /**
     * Unlinks the shell from anywhere in the active list and pushes it onto the free list head,
     * making it the next shell activateActor hands out. If deactivate refuses, nothing changes and
     * null is returned.
     */
    public static GameActor deactivateActor(int slot) {
        int i = actors[slot].actorId;
        Trace.assertTrue(i < 0 || actorSlots[i] >= 0, "actor " + i + " has not been activated yet.");

        if (actors[slot].deactivate()) {
            if (i >= 0)
                actorSlots[i] = -1;

            if (prevActor[slot] >= 0)
                nextActor[prevActor[slot]] = nextActor[slot];
            else
                firstActive = nextActor[slot];
            if (nextActor[slot] >= 0)
                prevActor[nextActor[slot]] = prevActor[slot];
            prevActor[slot] = -1;
            nextActor[slot] = firstFree;
            if (firstFree >= 0)
                prevActor[firstFree] = (short) slot;
            firstFree = (short) slot;

            Trace.activeActorCount--;
            if (Trace.traceEnabled) {
                Trace.trace(" -- _active_actors_count " + Trace.activeActorCount);
            }

            return actors[slot];
        }
        return null;
    }

    /**
     * Chains shells 0, 1, ..., 79 into the free list with none active, without calling any
     * deactivate hook; shell 0 is handed out first.
     */
    private static void resetActorLists() {
        if (Trace.traceEnabled) Trace.activeActorCount = 0;

        for (int i = 0; i < actors.length; ++i) {
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actors[i].actorSlot = -1;
        }
        prevActor[0] = -1;
        nextActor[actors.length - 1] = -1;
        firstActive = -1;
        firstFree = 0;
    }

    // one bit per 256-pixel map cell covered by the rectangle
    public static long getCameraMask(short[] rect) {
        // Example: a 1024 by 768 map has 4 columns and 3 rows of cells; a rectangle over x
        // 300..500 and y 260..600 covers column 1 of rows 1 and 2, bits 1*4+1 = 5 and 2*4+1 = 9,
        // mask 0x220. The map needs at most 64 cells for bits to stay distinct, since Java uses
        // only the low six bits of a long shift count.
        long mask = 0;
        int right = (TileMapRenderer.mapPixelWidth - 1) >> 8;
        int bottom = (TileMapRenderer.mapPixelHeight - 1) >> 8;
        int x2 = rect[2] >> 8;
        if (x2 > right) x2 = right;
        int y2 = rect[3] >> 8;
        if (y2 > bottom) y2 = bottom;
        int y1 = rect[1] >> 8;
        if (y1 < 0) y1 = 0;
        int x1 = rect[0] >> 8;
        if (x1 < 0) x1 = 0;
        long rowBit = 1;
        rowBit <<= y1 * (right + 1);
        for (int y = y1; y <= y2; ++y) {
            for (int x = x1; x <= x2; ++x)
                mask |= rowBit << x;
            rowBit <<= (right + 1);
        }
        return mask;
    }

    /**
     * Copies the scene actor's rectangle, shorts 10..13 of its record, into rect and returns rect.
     */
    public static short[] getActorRect(int i, short[] rect) {
        System.arraycopy(sceneData, sceneOffsets[i] + 10, rect, 0, 4);
        return rect;
    }

    /**
     * Grows r1 in place to cover r2; rectangles are left, top, right, bottom.
     */
    public static void unionRect(short[] r1, short[] r2) {
        r1[0] = r1[0] < r2[0] ? r1[0] : r2[0];
        r1[1] = r1[1] < r2[1] ? r1[1] : r2[1];
        r1[2] = r1[2] > r2[2] ? r1[2] : r2[2];
        r1[3] = r1[3] > r2[3] ? r1[3] : r2[3];
    }

    /**
     * The goal is the top-left corner that centres the target in the 240 by 284 view, clamped to
     * the map: a target x of 100 gives -20, clamped to 0. Scenes without mode bits keep the camera
     * where it is; drawFollow eases toward the goal and false jumps to it.
     */
    public static void updateCamera(boolean drawFollow) {

        final int w = 240;
        final int h = 284;
        int gx = cameraTargetX - (w >> 1);
        if (gx < 0) gx = 0;
        if (gx >= TileMapRenderer.mapPixelWidth - w) gx = TileMapRenderer.mapPixelWidth - w - 1;
        int gy = cameraTargetY - (h >> 1);
        if (gy < 0) gy = 0;
        if (gy >= TileMapRenderer.mapPixelHeight - h) gy = TileMapRenderer.mapPixelHeight - h - 1;

        if (!(hasFlag((byte) 1) || hasFlag((byte) 2) || hasFlag((byte) 4))) {
        } else if (drawFollow) {
            // move halfway towards the target, at most 30 pixels along the major axis
            int x = gx - camx;
            int y = gy - camy;
            int absx = x >= 0 ? x : -x;
            int absy = y >= 0 ? y : -y;
            // Example: a gap of (100, 20) exceeds 30 on x, so ky = (20 << 8) / 100 = 51, x becomes
            // 30 and y = 30 * 51 >> 8 = 5, and the camera moves (15, 2). With equal distances on
            // both axes no clamping applies, so a gap of (80, 80) moves (40, 40).
            if (absx > absy) {
                if (absx > 30) {
                    int ky = (y << 8) / x;
                    x = x > 0 ? 30 : -30;
                    y = (x * ky) >> 8;
                }
            } else if (absx < absy) {
                if (absy > 30) {
                    int kx = (x << 8) / y;
                    y = y > 0 ? 30 : -30;
                    x = (y * kx) >> 8;
                }
            }
            camx += x / 2;
            camy += y / 2;
            if (hasFlag((byte) 2) || hasFlag((byte) 4)) {
                // In Player modes the player is shifted by the same step as the camera.
                player.shiftPosition(x / 2, y / 2);
            }
        } else {
            // Snapping also rewrites the target to the clamped centre, so the next follow does not
            // pull toward an unreachable point.
            camx = gx;
            camy = gy;
            cameraTargetX = gx + (w >> 1);
            cameraTargetY = gy + (h >> 1);
        }
        // After startShake the vertical offsets are 8, 7, 6, down to 1 pixel over eight calls,
        // alternating in direction.
        if (shakeAmount > 0) {
            camy += shakeDirection * shakeAmount--;
            shakeDirection = -shakeDirection;
        }
        // Rebuilt after the shake, so actor streaming uses the shaken view.
        viewRect[0] = (short) camx;
        viewRect[1] = (short) camy;
        viewRect[2] = (short) (camx + w);
        viewRect[3] = (short) (camy + h);
    }

    /**
     * Eight pixels, decreasing by one per updateCamera call.
     */
    public static void startShake() {
        shakeDirection = 1;
        shakeAmount = 8;
    }

    /** The HUD reads the stats every frame, so there is nothing cached to refresh. */
    public static void updateStatus() {
    }

    /**
     * Ends the running mission: the level is released and the canvas only hosts the menus, with
     * the menu stack left empty for the caller's level select, as on the way from the main menu.
     */
    public static void quitMission() {
        releaseLevel();
        enterState(STATE_MAIN_MENU);
        GameMenu.popState();
    }

    public static void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * Draws the w by h region at srcX, srcY of image at destX, destY: the clip is set to the
     * destination, with width and height swapped for the 90 and 270 degree cases, and the whole
     * image is drawn offset so the transformed region lands inside the clip. The offsets assume a
     * top-left anchor, and the clip returns to the full screen afterwards.
     */
    public static void drawImageRotated(Graphics g, Image image, int srcX, int srcY, int w, int h,
            int destX, int destY, int anchor, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0:
                g.setClip(destX, destY, w, h);
                // Example: a region at (16, 8) drawn at (50, 60) places the image at (34, 52)
                // behind a clip starting at (50, 60).
                g.drawImage(image, destX - srcX, destY - srcY, anchor);
                break;
            case 1:
                g.setClip(destX, destY, h, w);
                // Rotated by 90 degrees, the region's distance from the image's right edge, width
                // - srcX - w, becomes its vertical offset.
                dg.drawImage(image, destX - srcY, destY - (image.getWidth() - srcX - w), anchor, 90);
                break;
            case 2:
                g.setClip(destX, destY, w, h);
                dg.drawImage(image, destX - (image.getWidth() - srcX - w), destY - (image.getHeight() - srcY - h),
                        anchor, 180);
                break;
            case 3:
                g.setClip(destX, destY, h, w);
                dg.drawImage(image, destX - (image.getHeight() - srcY - h), destY - srcX, anchor, 270);
                break;
            case 4:
                g.setClip(destX, destY, w, h);
                dg.drawImage(image, destX - (image.getWidth() - srcX - w), destY - srcY, anchor, 8192);
                break;
            case 5:
                g.setClip(destX, destY, w, h);
                dg.drawImage(image, destX - srcX, destY - (image.getHeight() - srcY - h), anchor, 16384);
                break;
            case 6:
                g.setClip(destX, destY, h, w);
                dg.drawImage(image, destX - (image.getHeight() - srcY - h), destY - (image.getWidth() - srcX - w),
                        anchor, 8282);
                break;
            case 7:
                g.setClip(destX, destY, h, w);
                dg.drawImage(image, destX - srcY, destY - srcX, anchor, 8462);
                break;
            default:
                break;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Called by loadSceneFile after the actor records; it reads nothing, so anything after them
     * stays in the stream.
     */
    public static void readExtraData(DataInputStream dis) throws IOException {

    }

    public static void doNothing() {

    }

    /**
     * Called each game frame with whether a script was running at the frame's start; the body is
     * empty.
     */
    public static void updateScriptState(boolean active) {
    }

    /**
     * Runs in place of the camera update while scriptId is 0 or more; the body is empty.
     */
    public static void runScript() {
    }

    /**
     * Spreads loading over 100 frames so the bar keeps repainting: the old scene is unloaded at
     * step 1, the map read at 14, animations at 59 and the scene file at 89, each on its own
     * frame, with plain counting between. At 70 ms a frame that is about 7 seconds; Trace.fastLoad
     * does everything in one frame.
     */
    private static int loadProgressStep() {
        if (Trace.fastLoad) {
            unloadScene(true);
            TileMapRenderer.loadMap(levelId);
            loadAnimations(levelId, prevLevelId);
            loadSceneFile(levelId);
            return 100;
        }
        if (progressIndex < 14) {
            if (progressIndex == 1) {
                unloadScene(true);
            }
            progressIndex++;
        } else if (progressIndex < 15) {
            TileMapRenderer.loadMap(levelId);
            progressIndex = 15;
        } else if (progressIndex < 59) {
            progressIndex++;
        } else if (progressIndex < 60) {
            loadAnimations(levelId, prevLevelId);
            progressIndex = 60;
        } else if (progressIndex < 89) {
            progressIndex++;
        } else if (progressIndex < 90) {
            loadSceneFile(levelId);
            progressIndex = 90;
        } else if (progressIndex < 100) {
            progressIndex++;
        }
        return progressIndex;
    }

    /**
     * Drops the scene arrays and map. With all true every loaded animation is released; otherwise
     * only those the previous scene used and the loaded scene does not. Script ids go back to -1
     * so no script carries into the next scene.
     */
    public static void unloadScene(boolean all) {
        sceneData = null;
        sceneOffsets = null;
        actorSlots = null;
        actorMasks = null;
        TileMapRenderer.unloadMap();
        if (all) {
            for (int i = 0; i < animationCount; i++) {
                if (animations[i] != null) {
                    animations[i].release();
                    animations[i] = null;
                    System.out.println("" + i + "].");
                }
            }
        } else if (sceneAnimMasks != null) {
            unloadAnimations(loadedSceneIndex, previousSceneIndex);
        }
        tileMap = null;
        tileFlags = null;
        tileGroups = null;
        tileLayers = null;
        scriptId = -1;
        scriptTrack = -1;
        scriptEvent = -1;
        System.gc();
    }

    /**
     * Reads config.bin in order: a byte scene count, count + 1 int offsets into scenes.bin, a byte
     * animation count, two longs of animation masks per scene, a byte actor type count, then three
     * bytes per type. Failures are swallowed, traced only when Trace.logLoadErrors is set. The
     * animations array is created once, so loaded animations survive.
     */
    public static void loadConfig() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
            sceneTotal = stream.readByte();
            sceneFileOffsets = new int[sceneTotal + 1];
            for (int i = 0; i < sceneFileOffsets.length; i++) {
                sceneFileOffsets[i] = stream.readInt();
            }
            animationCount = stream.readByte();
            if (animations == null) {
                animations = new Animation[animationCount];
            }
            sceneAnimMasks = new long[sceneTotal << 1];
            for (int i = 0; i < sceneAnimMasks.length; i++) {
                sceneAnimMasks[i] = stream.readLong();
            }
            actorTypeCount = stream.readByte();
            suitFlags = new byte[actorTypeCount];
            drawOrders = new byte[actorTypeCount];
            actorClasses = new byte[actorTypeCount];
            for (int i = 0; i < actorTypeCount; i++) {
                suitFlags[i] = stream.readByte();
                drawOrders[i] = stream.readByte();
                actorClasses[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            if (Trace.logLoadErrors) {
                System.out.println("/bin/config.binis  failing Load");
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads scene sceneIndex: a short code, int flags, short header and short actor count, then
     * actorCount + 1 int byte offsets and all actor data as shorts. Halving the byte offsets gives
     * short indices: offsets 0, 40, 100 give sceneOffsets 0, 20, 50 and 50 shorts of data. Errors
     * print a trace and leave whatever was read.
     */
    private static void loadSceneFile(int sceneIndex) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
            stream.skip(sceneFileOffsets[sceneIndex]);
            sceneCode = stream.readShort();
            sceneFlags = stream.readInt();
            sceneHeader = stream.readShort();
            actorCount = stream.readShort();
            actorSlots = new short[actorCount];
            int[] offsets = new int[actorCount + 1];
            sceneOffsets = new short[actorCount + 1];
            actorMasks = new long[actorCount];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stream.readInt();
                sceneOffsets[i] = (short) (offsets[i] >> 1);
            }
            sceneData = new short[offsets[actorCount] >> 1];
            for (int i = 0; i < sceneData.length; i++) {
                sceneData[i] = stream.readShort();
            }
            readExtraData(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // loads the animations the new scene needs that the previous one did not
    public static void loadAnimations(int sceneIndex, int previousIndex) {
        // XOR marks animations whose use differs between the two scenes; ANDing with the new
        // scene's mask keeps those it needs that the previous one lacked. With no previous scene,
        // -1, every animation of the new scene is needed.
        long changedLow = (previousIndex == -1 ? 0L : sceneAnimMasks[previousIndex << 1]) ^ sceneAnimMasks[sceneIndex << 1];
        long changedHigh = (previousIndex == -1 ? 0L : sceneAnimMasks[(previousIndex << 1) + 1]) ^ sceneAnimMasks[(sceneIndex << 1) + 1];
        long loadLow = changedLow & sceneAnimMasks[sceneIndex << 1];
        long loadHigh = changedHigh & sceneAnimMasks[(sceneIndex << 1) + 1];
        if (loadLow != 0L || loadHigh != 0L) {
            try {
                DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                int[] offsets = new int[stream.readShort() + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = stream.readInt();
                }
                for (int i = 0; i < animationCount; i++) {
                    long bits;
                    if (i < 64) {
                        bits = loadLow;
                    } else {
                        bits = loadHigh;
                    }
                    // Animation i uses bit 63 - i of the low word, or bit 63 - (i - 64) of the
                    // high word: animation 0 is the top bit of the low word and 70 is bit 57 of
                    // the high word. Records are read in file order, so unneeded ones are skipped
                    // by their size from the offset table.
                    if ((bits & 1L << 63 - (i < 64 ? i : i - 64)) != 0L && animations[i] == null) {
                        animations[i] = new Animation();
                        animations[i] = Animation.read(stream);
                        System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
                    } else {
                        stream.skip(offsets[i + 1] - offsets[i]);
                    }
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // releases the animations the previous scene used that the current one does not
    public static void unloadAnimations(int sceneIndex, int previousIndex) {
        long changedLow = (previousIndex == -1 ? 0L : sceneAnimMasks[previousIndex << 1]) ^ sceneAnimMasks[sceneIndex << 1];
        long changedHigh = (previousIndex == -1 ? 0L : sceneAnimMasks[(previousIndex << 1) + 1]) ^ sceneAnimMasks[(sceneIndex << 1) + 1];
        // Keeps changed animations that the previous scene used and the current one does not; each
        // such slot must hold a loaded animation, since release is called on it without a null
        // check. With previousIndex -1 nothing is released.
        long unloadLow = changedLow & (previousIndex == -1 ? 0L : sceneAnimMasks[previousIndex << 1]);
        long unloadHigh = changedHigh & (previousIndex == -1 ? 0L : sceneAnimMasks[(previousIndex << 1) + 1]);
        for (int i = 0; i < animationCount; i++) {
            long bits;
            if (i < 64) {
                bits = unloadLow;
            } else {
                bits = unloadHigh;
            }
            if ((bits & 1L << 63 - (i < 64 ? i : i - 64)) != 0L) {
                animations[i].release();
                animations[i] = null;
                System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
            }
        }
    }

    /**
     * Saves the controlled actor's 18 stats for modes 1, 2 and 4 and the per-level stats, marks
     * each active actor with a flag and writes its masked flags to attribute 2, then copies the
     * scene data into the backup that restoreCheckpoint reads.
     */
    public static void saveCheckpoint() {
        for (int i = 0; i < savedStats.length; i++) {
            if (i < 18) {
                if (gameMode == 1) {
                    savedStats[i] = playerHero.statValues[i];
                } else if (gameMode == 2) {
                    savedStats[i] = player.statValues[i];
                } else if (gameMode == 4) {
                    savedStats[i] = player.statValues[i];
                }
            } else {
                savedStats[i] = stats[i - 18];
            }
        }
        for (int i = firstActive; i >= 0; i = nextActor[i]) {
            actors[i].setFlag(-2147483646);
            actors[i].setAttr((short) 2, actors[i].flags & 0x300000ff);
        }
        System.arraycopy(sceneData, 0, sceneDataBackup, 0, sceneData.length);
    }

    /**
     * Frees every shell without deactivate hooks, then puts back the scene data and stats saved by
     * saveCheckpoint.
     */
    public static void restoreCheckpoint() {
        resetActorLists();
        System.arraycopy(sceneDataBackup, 0, sceneData, 0, sceneData.length);
        for (int i = 0; i < savedStats.length; i++) {
            if (i < 18) {
                if (gameMode == 1) {
                    playerHero.statValues[i] = savedStats[i];
                } else if (gameMode == 2 || gameMode == 4) {
                    player.statValues[i] = savedStats[i];
                }
            } else {
                stats[i - 18] = savedStats[i];
            }
        }
    }

    /**
     * Leaving the screen during play opens the pause menu, so the game does not run on while
     * hidden; in the main menu only a flag is set.
     */
    public void hideNotify() {
        if (state == STATE_MAIN_MENU) {
            hiddenByPhone = true;
        } else if (state == STATE_GAME) {
            hiddenInGame = true;
            enterState(STATE_PAUSE_MENU);
        }
    }

    /**
     * The flags are only cleared, so a game paused by hideNotify stays in the pause menu.
     */
    public void showNotify() {
        if (hiddenByPhone) {
            hiddenByPhone = false;
        } else if (hiddenInGame) {
            hiddenInGame = false;
        }
    }

    /**
     * A failed load prints a trace and raises a Trace assertion naming the image.
     */
    public static final void loadEffectImage(int index) {
        try {
            imgs[index] = Image.createImage("/bin/" + imgNames[index] + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            Trace.assertTrue(false, ">>>>" + imgNames[index] + "<<<<< is created failed");
        }
    }

    /**
     * Clears the image slot; an empty slot returns at once.
     */
    public static final void releaseEffectImage(int index) {
        if (imgs[index] == null) {
            return;
        }
        imgs[index] = null;
        Trace.assertTrue(false, imgNames[index] + "<<<<<<is sucesseful released");
        System.gc();
    }

    /**
     * Adds the key's bit to the held-key mask and passes the whole mask to Input.updateKeys;
     * keyReleased removes the bit the same way.
     */
    public void keyPressed(int keyCode) {
        int mask = Input.getKeyMask(keyCode);
        Input.keyState |= mask;
        lastKeyCode = keyCode;
        if (Trace.logKeys) {
            System.out.print("press -----> ");
        }
        Input.updateKeys(Input.keyState);
    }

    public void keyReleased(int keyCode) {
        lastKeyCode = 0;
        Input.keyState &= ~Input.getKeyMask(keyCode);
        if (Trace.logKeys) {
            System.out.print("release <----- ");
        }
        Input.updateKeys(Input.keyState);
    }

    /**
     * Lines are in world pixels and drawn once, by drawQueuedLines during the next drawGame; past
     * six per frame further lines are dropped.
     */
    public static void queueLine(int color, int x1, int y1, int x2, int y2) {
        if (lineCount < 6) {
            lineQueue[lineCount * 5] = color;
            lineQueue[lineCount * 5 + 1] = x1;
            lineQueue[lineCount * 5 + 2] = y1;
            lineQueue[lineCount * 5 + 3] = x2;
            lineQueue[lineCount * 5 + 4] = y2;
            lineCount++;
        }
    }

    /**
     * Draws newest first and empties the queue; the clip keeps lines out of the 36 rows below the
     * 284-pixel play area.
     */
    public static void drawQueuedLines() {
        while (lineCount > 0) {
            lineCount--;
            currentGraphics.setClip(0, 0, 240, 284);
            currentGraphics.setColor(lineQueue[lineCount * 5]);
            currentGraphics.drawLine(lineQueue[lineCount * 5 + 1] - camx, lineQueue[lineCount * 5 + 2] - camy,
                    lineQueue[lineCount * 5 + 3] - camx, lineQueue[lineCount * 5 + 4] - camy);
        }
    }

    /**
     * Draws 12 black columns 20 pixels apart for stateTick 0..10. With closing true they start 22
     * pixels wide, covering the screen, and shrink by 2 per frame; otherwise they grow from 0.
     * Then effects 2 and 3 are cleared. Because stateTick counts from the last state change, a
     * curtain started later ends on its first frame.
     */
    private static boolean drawCurtain(boolean closing) {
        if (stateTick >= 0 && stateTick < 11) {
            Input.clear();
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.clipRect(0, 0, 240, 320);
            currentGraphics.setColor(0);
            int w = closing ? 11 - stateTick : stateTick;
            for (int i = 0; i < 12; i++) {
                currentGraphics.fillRect(i * 20, 0, w * 2, 320);
            }
            return true;
        }
        triggerEffect(0, 3);
        triggerEffect(0, 2);
        return false;
    }

    /**
     * Joins two bytes big-endian; masking low stops sign extension: 0x01 and (byte) 0xF0 give
     * 0x01F0, 496.
     */
    public static short readShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    /**
     * Direction 1 opens the bars from step 8 down to 0 and then stops; -1 closes them by 2 per
     * frame; 0 holds them at step 0. The bars are 64 and 32 pixels at step 0 and both 161 at step
     * 8, which covers the 320-pixel screen, so the edge lines are drawn only before full closure.
     */
    public static void drawLetterbox() {
        if (letterboxDir == 1) {
            letterboxStep--;
            if (letterboxStep < 0) {
                letterboxStep = 0;
                letterboxDir = 0;
            }
        } else if (letterboxDir == -1) {
            letterboxStep += 2;
        } else {
            letterboxStep = 0;
        }
        int step = letterboxStep > 8 ? 8 : letterboxStep;
        int top = 64 + step * 97 / 8;
        int bottom = 32 + step * 129 / 8;
        currentGraphics.setClip(0, 0, 240, 320);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, top);
        currentGraphics.fillRect(0, 320 - bottom, 240, bottom);
        if (step != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, top, 240, top);
            currentGraphics.drawLine(0, 320 - bottom - 1, 240, 320 - bottom - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, top + 1, 240, top + 1);
            currentGraphics.drawLine(0, 320 - bottom - 2, 240, 320 - bottom - 2);
        }
    }

    // simulates a probe projectile from the hero and marks part of its path
    public static void drawTrajectory() {
        playerHero.getBones(2, GameActor.cellBoundsA);
        // Addition binds tighter than the shift, so this is (left + right) << 7, the box centre
        // times 256, the fixed-point form posX uses.
        int x = GameActor.cellBoundsA[0] + GameActor.cellBoundsA[2] << 7;
        int y = GameActor.cellBoundsA[1] + GameActor.cellBoundsA[3] << 7;
        GameActor probe = GameActor.spawn(9, 44, x, y, playerHero.hasFlag(-2147483647));
        if (probe != null) {
            probe.launch();
            currentGraphics.setClip(0, 0, 240, 284);
            currentGraphics.setColor(16711680);
            // Simulates up to ten steps and marks five from trajectoryPhase on; at phase 7 only
            // steps 7..9 are marked. Advancing the phase each frame makes the marks move along the
            // path, and the probe is despawned afterwards.
            for (int i = 0; i < 10 && i <= trajectoryPhase + 4; i++) {
                probe.tick();
                if (i >= trajectoryPhase) {
                    int px = (probe.posX >> 8) - camx;
                    int py = (probe.posY >> 8) - camy;
                    currentGraphics.drawLine(px, py, probe.velX > 0 ? px - 2 : px + 2, py);
                    currentGraphics.drawLine(px, py, px, probe.velY > 0 ? py - 2 : py + 2);
                }
            }
            trajectoryPhase = (trajectoryPhase + 1) % 10;
            probe.despawn(false);
        }
    }

    /**
     * Runs the effects whose timers are positive, in fixed order, then the bar. Ids: 0 alarm
     * border, 1 scope, 2 and 3 curtain, 4 trajectory, 5 dust, 6 rain, 7 white flash, 11 red flash,
     * 8 and 9 letter box, 10 tip. When the alarm or dust ends, the frame returns early and later
     * effects are skipped.
     */
    public static void drawEffects(Graphics g) {
        if (flashCooldown > 0 && --flashCooldown == 0) {
            flashCooldown = 0;
        }
        if (alertTimer > 0) {
            alertTimer--;
        }
        if (effectTimers[1] > 0) {
            drawScope(g);
        }
        if (effectTimers[0] > 0) {
            if (--threatCount == 0) {
                triggerEffect(0, 0);
                return;
            }
            drawBorderFlash();
        }
        if (effectTimers[2] > 0) {
            drawCurtain(true);
        }
        if (effectTimers[3] > 0) {
            drawCurtain(false);
        }
        if (effectTimers[4] > 0) {
            drawTrajectory();
        }
        if (effectTimers[5] > 0) {
            if (--dustTimer == 0) {
                dustTimer = 0;
                triggerEffect(0, 5);
                return;
            }
            drawDust(g);
        }
        if (effectTimers[6] > 0) {
            drawRain(g);
        }
        if (effectTimers[7] > 0) {
            drawWhiteFlash();
        }
        if (effectTimers[11] > 0) {
            drawRedFlash();
        }
        if (effectTimers[8] > 0 || effectTimers[9] > 0) {
            drawLetterbox();
        }
        if (effectTimers[10] > 0) {
            drawTip(g);
        }
        drawBar(g);
    }

    /**
     * Pulses a red border in steps of 51: 0 to 255 in five frames and back in five. The direction
     * turns only when flashAlpha lands exactly on 0 or 255, which holds while it moves in steps of
     * 51 from one of them. It waits until 11 frames into the state, past the curtain.
     */
    public static void drawBorderFlash() {
        if (stateTick >= 11) {
            if (flashRising) {
                flashAlpha += 51;
            } else {
                flashAlpha -= 51;
            }
            if (flashAlpha == 255 || flashAlpha == 0) {
                flashRising = !flashRising;
            }
            int color = flashAlpha << 24 | 0xff0000;
            currentGraphics.setClip(0, 0, 240, 284);
            currentGraphics.clipRect(0, 0, 240, 284);
            directGraphics.drawPolygon(borderOuterX, 0, borderOuterY, 0, 4, color);
            directGraphics.drawPolygon(borderInnerX, 0, borderInnerY, 0, 4, color);
        }
    }

    /**
     * Rises 21 per frame to 255 in 13 frames, holds while the hold count climbs past 5, falls 17
     * per frame for 15 frames, and then clears effect 7.
     */
    public static void drawWhiteFlash() {
        if (flashRising) {
            flashAlpha += 21;
        } else {
            flashAlpha -= 17;
        }
        if (flashAlpha >= 255) {
            flashAlpha = 255;
            flashHoldCount++;
            if (flashHoldCount > 5) {
                flashRising = false;
                flashHoldCount = 0;
            }
        }
        if (flashAlpha <= 0) {
            flashRising = true;
            flashAlpha = 0;
            triggerEffect(0, 7);
        }
        int color = flashAlpha << 24 | 0xffffff;
        currentGraphics.setClip(0, 0, 240, 284);
        currentGraphics.clipRect(0, 0, 240, 284);
        directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, color);
    }

    /**
     * Same pattern capped at alpha 63: up through 21, 42 and 63, held about three frames, then
     * down 21 per frame to 0, clearing effect 11.
     */
    public static void drawRedFlash() {
        if (flashRising) {
            flashAlpha += 21;
        } else {
            flashAlpha -= 21;
        }
        if (flashAlpha >= 63) {
            flashAlpha = 63;
            flashHoldCount++;
            if (flashHoldCount > 2) {
                flashRising = false;
                flashHoldCount = 0;
            }
        }
        if (flashAlpha <= 0) {
            flashRising = true;
            flashAlpha = 0;
            triggerEffect(0, 11);
        }
        int color = flashAlpha << 24 | 0xff0000;
        currentGraphics.setClip(0, 0, 240, 284);
        currentGraphics.clipRect(0, 0, 240, 284);
        directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, color);
    }

    /**
     * Sets effect id to value; ids outside 0..18 are ignored. Positive values also start some
     * effects: 8 opens the letter box from step 8, 9 closes it, 0 raises the alarm, 7 starts the
     * white flash cooldown, 11 the alert timer and 5 dust for 50 frames. A value of 0 stops the
     * effect.
     */
    public static void triggerEffect(int value, int id) {
        if (id >= 0 && id < 19) {
            if (value > 0) {
                if (id == 8) {
                    letterboxDir = 1;
                    letterboxStep = 8;
                } else if (id == 9) {
                    letterboxDir = -1;
                } else if (id == 0) {
                    raiseAlarm();
                } else if (id == 7) {
                    startWhiteFlash();
                } else if (id == 11) {
                    startAlert();
                } else if (id == 5) {
                    startDust(50);
                }
            }
            effects[id] = value;
            if (value <= 0) {
                return;
            }
        }
    }

    public static final int[] getEffectTimers() {
        return effects;
    }

    public static void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = 0;
        }
    }

    /**
     * Per-level stats 0..6 only.
     */
    private static final void clearStats() {
        for (int i = 0; i < 7; i++) {
            stats[i] = 0;
        }
    }

    /**
     * All stats, including 7..13 saved in RMS_GAME.
     */
    private static final void clearStatsAll() {
        for (int i = 0; i < 14; i++) {
            stats[i] = 0;
        }
    }

    public static final int getKillCount() {
        return stats[1];
    }

    public static final int getNeutralisedCount() {
        return stats[3];
    }

    public static final int getAlarmCount() {
        return stats[4];
    }

    /**
     * A new alarm is counted only when none is running and lasts 150 frames at difficulty 1 or
     * more, 100 otherwise; hitCooldown becomes 20 when it is 0.
     */
    public static void raiseAlarm() {
        if (threatCount == 0) {
            stats[4]++;
            threatCount = difficulty >= 1 ? 150 : 100;
        }
        if (hitCooldown == 0) {
            hitCooldown = 20;
        }
    }

    /**
     * stats[2] counts only when the cooldown has run out; the cooldown then restarts at 20 frames,
     * or 30 at difficulty 0.
     */
    public static void startWhiteFlash() {
        if (flashCooldown == 0) {
            stats[2]++;
        }
        flashCooldown = difficulty >= 1 ? 20 : 30;
    }

    public static void startAlert() {
        alertTimer = difficulty >= 1 ? 5 : 30;
    }

    /**
     * Counted against the same cooldown as the white flash, which this does not restart.
     */
    public static void startDust(int duration) {
        if (flashCooldown == 0) {
            stats[2]++;
        }
        dustTimer = duration;
    }

    /**
     * The first call seeds 120 particles and draws nothing. After that each moves down 5 and
     * sideways by its drift, wrapping within the 240 by 284 view so weather follows the camera.
     * nextInt() % 100 lies in -99..99, so seeds land within about 237 pixels of the view's corner;
     * adding the view size before % keeps the wrapped value non-negative.
     */
    private static void drawDust(Graphics g) {
        Random random = new Random();
        if (!dustReady) {
            for (int i = 0; i < particleCount; i++) {
                particleX[i] = random.nextInt() % 100 * 240 / 100 + camx;
                particleY[i] = random.nextInt() % 100 * 284 / 100 + camy;
                particleDrift[i] = random.nextInt() % 2;
                particleKind[i] = (byte) (random.nextInt() % 2);
            }
            dustReady = true;
            return;
        }
        g.setColor(229, 227, 159);
        if (weatherMoving) {
            if (windTimer > 1) {
                windTimer--;
            } else {
                // A new wind lasts 20 + (-7..7) frames and gives a drift of -51..51, drawn again
                // until it is not 0.
                windTimer = windBaseTime + random.nextInt() % 8;
                windDrift = random.nextInt() % 52;
                while (windDrift == 0) {
                    windDrift = random.nextInt() % 52;
                }
            }
        }
        for (int i = 0; i < particleCount; i++) {
            if (weatherMoving) {
                particleX[i] += particleDrift[i];
                particleY[i] += 5;
                particleX[i] = (particleX[i] - camx + 240) % 240 + camx;
                particleY[i] = (particleY[i] - camy + 284) % 284 + camy;
                if (windTimer <= 1) {
                    // On a wind change, remainders -9..-7 give a particle a random drift of -1 or
                    // 1; the rest take the wind.
                    if (random.nextInt() % 10 < -6) {
                        particleDrift[i] = random.nextInt() % 2;
                        while (particleDrift[i] == 0) {
                            particleDrift[i] = random.nextInt() % 2;
                        }
                    } else {
                        particleDrift[i] = windDrift;
                    }
                }
            }
            g.setClip(0, 0, 240, 320);
            // Kinds -1 and 1 draw a single pixel; kind 0 draws a 2 by 2 outline.
            if (particleKind[i] != 0) {
                g.drawLine(particleX[i] - camx, particleY[i] - camy, particleX[i] - camx, particleY[i] - camy);
            } else {
                g.drawRect(particleX[i] - camx, particleY[i] - camy, 1, 1);
            }
        }
    }

    /**
     * The first call sets drops 8 pixels apart with random heights and kinds and draws nothing.
     * Kind 0, one of the eleven values -5..5, falls 5 down and 3 left as a short diagonal; other
     * kinds fall 7 down and 5 left as a longer streak. Positions wrap within the view like dust.
     */
    private static void drawRain(Graphics g) {
        Random random = new Random();
        if (!rainReady) {
            for (int i = 0; i < rainDropCount; i++) {
                particleX[i] = i * 8;
                particleY[i] = random.nextInt() % 100 * 284 / 100 + camy;
                particleLength[i] = rainBaseLength + random.nextInt() % 6;
                particleDrift[i] = Math.abs(rainBaseSpeed + random.nextInt() % 5);
                particleKind[i] = (byte) (random.nextInt() % 6);
            }
            rainReady = true;
            return;
        }
        g.setColor(167, 167, 167);
        if (weatherMoving && windTimer <= 1) {
            windTimer = windBaseTime + random.nextInt() % 80;
            windDrift = Math.abs(random.nextInt() % 5);
        }
        for (int i = 0; i < rainDropCount; i++) {
            if (weatherMoving) {
                if (particleKind[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }
                particleY[i] = (particleY[i] - camy + 284) % 284 + camy;
                particleX[i] = (particleX[i] - camx + 240) % 240 + camx;
                int roll = random.nextInt() % 10;
                if (roll > 8) {
                    particleDrift[i]++;
                }
                if (roll < 2) {
                    particleDrift[i]--;
                }
                if (particleDrift[i] < 0) {
                    particleDrift[i] = 0;
                }
                if (particleDrift[i] > 5) {
                    particleDrift[i] = 4;
                }
            }
            if (particleKind[i] == 0) {
                g.drawLine(particleX[i] - camx, particleY[i] - camy, particleX[i] - camx - 1, particleY[i] - camy + 1);
            } else {
                g.drawLine(particleX[i] - camx, particleY[i] - camy, particleX[i] - camx - 7, particleY[i] - camy + 13);
            }
        }
    }

    // darkens everything outside a scope centred on the controlled actor
    public static void drawScope(Graphics g) {
        // The scope image is loaded on first use; a failed load is ignored.
        if (aimImage == null) {
            try {
                aimImage = Image.createImage("/bin/aim.png");
            } catch (IOException e) {
            }
        }
        g.setClip(0, 0, 240, 284);
        g.setColor(0);
        int w = 52;
        int h = 52;
        // Screen centre from GameActor.cursorActor, whose position is fixed point with 8 fraction
        // bits.
        int cx = (GameActor.cursorActor.posX >> 8) - camx + 1;
        int cy = (GameActor.cursorActor.posY >> 8) - camy;
        // Four 52 by 52 quarters cut from one image region, with Sprite transforms 0, 2, 6 and 3
        // (none, mirror, 270 and 180 degrees) and anchor 20, TOP|LEFT, meet at the centre.
        g.drawRegion(aimImage, 124, 13, w, h, 0, cx - w, cy - h, 20);
        g.drawRegion(aimImage, 124, 13, w, h, 2, cx, cy - h, 20);
        g.drawRegion(aimImage, 124, 13, w, h, 6, cx - w, cy, 20);
        g.drawRegion(aimImage, 124, 13, w, h, 3, cx, cy, 20);
        // Four black rectangles cover the play area above, left of, right of and below the scope.
        g.fillRect(0, 0, 240, cy - h);
        g.fillRect(0, cy - h, cx - w, h << 1);
        g.fillRect(cx + w, cy - h, 240 - cx - w, h << 1);
        g.fillRect(0, cy + h, 240, 284 - cy - h);
    }

    /**
     * Takes the first row whose kind is 0 and returns its index. Inset counters start at the full
     * inset: a quarter of width and height minus 1 for kind 4, otherwise width / 16 - 1 units of 8
     * pixels, e.g. 9 for a 160-pixel box, a 72-pixel inset each side.
     */
    public static int openPopup(int x, int y, int w, int h, int kind, int color, int extra) {
        int id = -1;
        for (int i = 0; i < 10; i++) {
            if (popups[i][0] == 0) {
                popups[i][0] = kind;
                popups[i][1] = x;
                popups[i][2] = y;
                popups[i][3] = w;
                popups[i][4] = h;
                popups[i][5] = color;
                if (popups[i][0] == 4) {
                    popups[i][6] = w / 4 - 1;
                    popups[i][7] = h / 4 - 1;
                } else {
                    popups[i][6] = w / 2 / 8 - 1;
                    popups[i][7] = h / 2 / 8 - 1;
                }
                popups[i][8] = extra;
                id = i;
                // Setting i to 10 ends the search after the first free row.
                i = 10;
            }
        }
        return id;
    }

    public static void closePopups() {
        if (popups == null) {
            return;
        }
        for (int i = 0; i < popupCount; i++) {
            // Only fully open popups start closing; those still opening are left alone.
            if (popups[i][0] == 1) {
                popups[i][0] = 3;
            }
        }
    }

    // kinds: 1 open, 2 opening, 3 closing, 4 pulsing
    public static void drawPopups(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (popups == null) {
            return;
        }
        for (int i = 0; i < popupCount; i++) {
            // For kind 2 the frame is drawn with the counters before they shrink; a 160 by 80 box
            // starts at 9 and 4 and opens after 9 steps, then counts as open for popupOpen from
            // its fourth drawn frame.
            switch (popups[i][0]) {
                case 1:
                    drawPopupFrame(g, popups[i][1], popups[i][2], popups[i][3], popups[i][4], popups[i][5], 0);
                    popupOpenFrames++;
                    if (popupOpenFrames > 3) {
                        popupOpen = true;
                    }
                    break;
                case 2:
                    popupOpenFrames = 0;
                    popupOpen = false;
                    for (int step = 0; step < popupSteps; step++) {
                        int dx = popups[i][6] * 8;
                        int dy = popups[i][7] * 8;
                        if (step == popupSteps - 1) {
                            drawPopupFrame(g, popups[i][1] + dx, popups[i][2] + dy, popups[i][3] - 2 * dx,
                                    popups[i][4] - 2 * dy, popups[i][5], 0);
                        }
                        if (popups[i][6] > 0) {
                            popups[i][6]--;
                        }
                        if (popups[i][7] > 0) {
                            popups[i][7]--;
                        }
                        if (popups[i][6] == 0 && popups[i][7] == 0) {
                            popups[i][0] = 1;
                        }
                    }
                    break;
                case 3:
                    popupOpenFrames = 0;
                    popupOpen = false;
                    for (int step = 0; step < popupSteps; step++) {
                        int dx = popups[i][6] * 8;
                        int dy = popups[i][7] * 8;
                        if (step == popupSteps - 1) {
                            drawPopupFrame(g, popups[i][1] + dx, popups[i][2] + dy, popups[i][3] - 2 * dx,
                                    popups[i][4] - 2 * dy, popups[i][5], 0);
                        }
                        if (popups[i][6] < popups[i][3] / 2 / 8 - 1) {
                            popups[i][6]++;
                        }
                        if (popups[i][7] < popups[i][4] / 2 / 8 - 1) {
                            popups[i][7]++;
                        }
                        if (popups[i][6] == popups[i][3] / 2 / 8 - 1 && popups[i][7] == popups[i][4] / 2 / 8 - 1) {
                            popups[i][0] = 0;
                        }
                    }
                    break;
                case 4:
                    popupOpenFrames = 0;
                    // Sets the shared step count to 3, which then applies to every popup.
                    popupSteps = 3;
                    // Extra 0 grows the inset toward a quarter of the size, then 1 shrinks it back
                    // to 0, so the frame pulses.
                    if (popups[i][8] == 0) {
                        for (int step = 0; step < popupSteps; step++) {
                            int dx = popups[i][6];
                            int dy = popups[i][7];
                            if (step == popupSteps - 1) {
                                drawPopupFrame(g, popups[i][1] + dx, popups[i][2] + dy, popups[i][3] - 2 * dx,
                                        popups[i][4] - 2 * dy, popups[i][5], popups[i][0]);
                            }
                            if (popups[i][6] < popups[i][3] / 4 - 1) {
                                popups[i][6]++;
                            }
                            if (popups[i][7] < popups[i][4] / 4 - 1) {
                                popups[i][7]++;
                            }
                            if (popups[i][6] == popups[i][3] / 4 - 1 && popups[i][7] == popups[i][4] / 4 - 1) {
                                popups[i][8] = 1;
                            }
                        }
                        break;
                    }
                    for (int step = 0; step < popupSteps; step++) {
                        int dx = popups[i][6];
                        int dy = popups[i][7];
                        if (step == popupSteps - 1) {
                            drawPopupFrame(g, popups[i][1] + dx, popups[i][2] + dy, popups[i][3] - 2 * dx,
                                    popups[i][4] - 2 * dy, popups[i][5], popups[i][0]);
                        }
                        if (popups[i][6] > 0) {
                            popups[i][6]--;
                        }
                        if (popups[i][7] > 0) {
                            popups[i][7]--;
                        }
                        if (popups[i][6] == 0 && popups[i][7] == 0) {
                            popups[i][8] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kind 4 draws nothing. Otherwise fills the box and draws two line frames 4 and 3 pixels
     * outside it; each side is a separate line, so the corners stay open.
     */
    public static void drawPopupFrame(Graphics g, int x, int y, int w, int h, int color, int kind) {
        if (kind != 4) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = x;
            ys[0] = y;
            xs[1] = x + w;
            ys[1] = y;
            xs[2] = x + w;
            ys[2] = y + h;
            xs[3] = x;
            ys[3] = y + h;
            dg.fillPolygon(xs, 0, ys, 0, 4, 1337903564);
            g.setColor(8947848);
            g.drawLine(x, y - 4, x + w, y - 4);
            g.drawLine(x, y + h + 3, x + w, y + h + 3);
            g.drawLine(x - 4, y, x - 4, y + h);
            g.drawLine(x + w + 3, y, x + w + 3, y + h);
            g.setColor(14211288);
            g.drawLine(x, y - 3, x + w, y - 3);
            g.drawLine(x, y + h + 2, x + w, y + h + 2);
            g.drawLine(x - 3, y, x - 3, y + h);
            g.drawLine(x + w + 2, y, x + w + 2, y + h);
        }
    }

    // splits text into lines at '|' and wherever maxWidth would be exceeded
    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector(10, 5);
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        int i;
        for (i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Each '|' ends a line even when it is empty: "ab||cd" gives "ab", "" and "cd".
            if (ch == '|') {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                // The width is measured on the whole buffer each time, so a line breaks before the
                // character that would pass maxWidth.
                if (font.stringWidth(buffer.toString()) + font.charWidth(ch) > maxWidth) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(ch);
            }
        }
        if (i == length && buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        int size = lines.size();
        if (size > 0) {
            String[] result = new String[size];
            for (int j = 0; j < size; j++) {
                result[j] = (String) lines.elementAt(j);
            }
            return result;
        }
        // Empty text returns null, not an empty array.
        return null;
    }

    /**
     * An x of -1 centres the text for the small font, assuming a left anchor; a negative
     * outlineColor skips the four one-pixel offset copies drawn underneath.
     */
    public static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
        if (x == -1) {
            x = (240 - Fonts.smallFont.stringWidth(text)) / 2;
        }
        currentGraphics.setFont(Fonts.smallFont);
        currentGraphics.setClip(0, 0, 240, 320);
        if (outlineColor >= 0) {
            currentGraphics.setColor(outlineColor);
            currentGraphics.drawString(text, x + 1, y, anchor);
            currentGraphics.drawString(text, x - 1, y, anchor);
            currentGraphics.drawString(text, x, y + 1, anchor);
            currentGraphics.drawString(text, x, y - 1, anchor);
        }
        currentGraphics.setColor(color);
        currentGraphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(lines[i], x, y + Fonts.lineHeight * i, color, outlineColor, anchor);
        }
    }

    /**
     * Starts a tip only when no popup is open and none is pending: it opens a popup in the opening
     * kind, keeps the box, replaces the text when lines is not null, and sets effect 10 so
     * drawEffects calls drawTip each frame.
     */
    public static void showTip(String[] lines, int x, int y, int w, int h) {
        if (!popupOpen && popupId == -1) {
            popupId = openPopup(x, y, w, h, 2, 3231359, 3);
            tipX = x;
            tipY = y;
            tipWidth = w;
            tipHeight = h;
            if (lines != null) {
                tipLines = lines;
            }
            triggerEffect(1, 10);
        }
    }

    public static void drawTip(Graphics g) {
        // The tip text is centred in the box.
        int cx = tipX + tipWidth / 2;
        int cy = tipY + 4;
        drawPopups(g);
        if (popupOpen) {
            // Anchor 17 is TOP|HCENTER. The text shows only once the popup counts as open; a
            // 50-frame countdown then closes the popups and clears the tip.
            drawOutlinedLines(tipLines, cx, cy, 65280, 0, 17);
            if (tipTimer == -1) {
                tipTimer = 50;
            }
            if (tipTimer > 0) {
                tipTimer--;
            } else {
                closePopups();
                popupId = -1;
                tipTimer = -1;
            }
        }
    }

    /**
     * Serialises the named record: RMS_GAME holds the score, the level scores as raw bytes, the
     * unlock count and unlocks as shorts, the equipment shorts and stats 7..13; RMS_CONFIG holds
     * play count, sound and vibration flags and difficulty; RMS_PASS_GAME is empty; other names
     * give null. readRecordData must read the same fields in the same order.
     */
    private static byte[] writeRecordData(String name, int recordId, ByteArrayOutputStream bytes, DataOutputStream out) throws Exception {
        byte[] data;
        if (name.equals("RMS_GAME")) {
            System.out.println("-------write DB_NAME_GAME--------");
            out.writeInt(score);
            out.write(GameMenu.levelScores);
            out.writeShort(GameMenu.weaponUnlocks.length);
            for (int i = 0; i < GameMenu.weaponUnlocks.length; i++) {
                out.writeShort(GameMenu.weaponUnlocks[i]);
            }
            short[] equip = GameMenu.saveEquipment();
            for (int i = 0; i < equip.length; i++) {
                out.writeShort(equip[i]);
            }
            for (int i = 0; i < 7; i++) {
                out.writeShort((short) stats[7 + i]);
            }
            data = bytes.toByteArray();
        } else if (name.equals("RMS_CONFIG")) {
            out.writeInt(playCount);
            out.writeBoolean(isSoundEnabled);
            out.writeBoolean(isVibrationEnabled);
            out.writeInt(difficulty);
            data = bytes.toByteArray();
        } else if (name.equals("RMS_PASS_GAME")) {
            data = bytes.toByteArray();
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Reads the fields back in the order writeRecordData wrote them. It reads exactly four
     * equipment shorts, and weaponUnlocks must have room for the stored count.
     */
    private static boolean readRecordData(String name, int recordId, DataInputStream in) throws Exception {
        if (name.equals("RMS_GAME")) {
            score = in.readInt();
            in.read(GameMenu.levelScores);
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                GameMenu.weaponUnlocks[i] = in.readShort();
            }
            short[] equip = new short[4];
            for (int i = 0; i < equip.length; i++) {
                equip[i] = in.readShort();
            }
            GameMenu.loadEquipment(equip);
            for (int i = 0; i < 7; i++) {
                stats[7 + i] = in.readShort();
            }
        } else if (name.equals("RMS_CONFIG")) {
            playCount = in.readInt();
            isSoundEnabled = in.readBoolean();
            isVibrationEnabled = in.readBoolean();
            difficulty = in.readInt();
        } else if (name.equals("RMS_PASS_GAME")) {
        }
        return true;
    }

    /**
     * Handles one save slot: it is marked used and its first 16 bytes copied when RMS_GAME record
     * 1 exists, which then needs at least 16 bytes.
     */
    public static final boolean[] loadSaveSlots() {
        saveSlotUsed[0] = false;
        byte[] data = readRecord("RMS_GAME", 1);
        if (data != null) {
            int slot = 0;
            saveSlotUsed[slot] = true;
            System.arraycopy(data, 0, saveSlotData[slot], 0, saveSlotData[slot].length);
        }
        return saveSlotUsed;
    }

    /**
     * Builds the bytes in memory and writes them as record recordId; returns false when
     * serialisation throws.
     */
    public static boolean saveRecord(String name, int recordId) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeRecord(name, recordId, writeRecordData(name, recordId, stream, new DataOutputStream(stream)));
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False when the record is missing or reading fails, true once parsed.
     */
    public static boolean loadRecord(String name, int recordId) {
        try {
            byte[] data = readRecord(name, recordId);
            if (data == null) {
                return false;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            readRecordData(name, recordId, stream);
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the whole record store; a missing store is ignored.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * RMS gives records ids 1, 2, ... in order, so one-byte placeholders are added until recordId
     * exists before it is overwritten.
     */
    private static boolean writeRecord(String name, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store == null) {
                return false;
            }
            while (store.getNumRecords() < recordId) {
                store.addRecord(new byte[]{0}, 0, 1);
            }
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens with create true, so a missing store is created empty and null comes back, as it does
     * for any error.
     */
    private static byte[] readRecord(String name, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] record = store.getNumRecords() < recordId ? null : store.getRecord(recordId);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            System.out.println(">>readRMSBytes(): " + e.toString());
            return null;
        }
    }

    /**
     * Bit 1 wins over 2 and 2 over 4; with none set gameMode keeps its value. Mode 2 also loads
     * both effect images, which unloadModeData releases.
     */
    private static final void loadModeData() {
        if (hasFlag((byte) 1)) {
            setGameMode((byte) 1);
        } else if (hasFlag((byte) 2)) {
            setGameMode((byte) 2);
        } else if (hasFlag((byte) 4)) {
            setGameMode((byte) 4);
        }
        if (gameMode == 2) {
            loadEffectImages();
        }
    }

    private static final void unloadModeData() {
        if (gameMode == 2) {
            releaseEffectImages();
        }
    }

    private static void setGameMode(byte mode) {
        gameMode = mode;
    }

    private static void loadEffectImages() {
        loadEffectImage(0);
        loadEffectImage(1);
    }

    private static void releaseEffectImages() {
        releaseEffectImage(0);
        releaseEffectImage(1);
    }

    /**
     * Positions are fixed point with 8 fraction bits, so >> 8 gives world pixels; a null actor
     * leaves the target unchanged.
     */
    public static void setFocusTarget(GameActor actor) {
        if (actor == null) {
            return;
        }
        int x = actor.posX >> 8;
        int y = actor.posY >> 8;
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * Collects the group-holding actors and clears the slots; for scene 1 groupId starts one
     * lower, so the first advance in updateGroupProgress selects a group one below the usual.
     */
    private static void initGroups(int sceneId) {
        collectGroupActors();
        clearGroupSlots();
        if (sceneId == 1) {
            decrementGroup();
        }
    }

    private static void decrementGroup() {
        groupId--;
    }

    private static void collectGroupActors() {
        short count = 0;
        // Scene actors of class 78 hold the groups; their indices are added from last to first and
        // groupCount gets their number.
        for (int i = actorCount - 1; i >= 0; i--) {
            if (GameActor.getActorClass(i) == 78) {
                groupActorIds.addElement(Integer.toString(i));
                count++;
            }
        }
        groupCount = count;
    }

    /**
     * Finds the first holder whose extras[0] equals groupId, sets the group camera goal to
     * extras[1..2] plus the holder's scene position, and copies 15 member ids from extras[3] on.
     * With no match the slots stay clear, so the next frame advances again.
     */
    private static void loadNextGroup() {
        int i = 0;
        while (i < groupActorIds.size()) {
            int actorId = Integer.parseInt((String) groupActorIds.elementAt(i));
            short[] group = GameActor.getExtras(actorId);
            if (group[0] != groupId) {
                i++;
                continue;
            }
            System.out.println("CURRENT_GROUP_ID = " + groupId);
            short[] pos = GameActor.readScenePosition(actorId);
            groupCameraTarget[0] = (short) (group[1] + pos[0]);
            groupCameraTarget[1] = (short) (group[2] + pos[1]);
            System.out.println("x, y = " + pos[0] + " " + pos[1]);
            System.arraycopy(group, 3, groupSlots, 0, groupSlots.length);
            break;
        }
    }

    // spawns the current group's actors on their tick; advances when all are released
    private static void updateGroupProgress() {
        boolean allReleased = true;
        for (int i = 0; i < groupSlots.length; i++) {
            if (groupSlots[i] != -1) {
                allReleased = false;
                short id = groupSlots[i];
                short spawnTick = GameActor.readSpawnTick(id);
                // A member spawns on the frame groupTick equals its spawn tick, and only while
                // unbound; groupTick is 1 at the first check after a group loads, so spawn tick 30
                // spawns on the 30th frame after loading.
                if (groupTick == spawnTick && actorSlots[id] < 0) {
                    activateActor(id, false).resetAndSet(readActorParams(id));
                }
            }
        }
        if (allReleased) {
            groupTick = 0;
            groupId++;
            // Passing the last group wins the level: groups reset, missionLost false and the
            // result screen.
            if (groupId >= groupCount) {
                resetGroups();
                setMissionLost(false);
                enterState(STATE_RESULT);
                System.out.println("level over!!!");
                return;
            }
            loadNextGroup();
        }
        groupTick++;
    }

    private static void clearGroupSlots() {
        for (int i = 0; i < groupSlots.length; i++) {
            groupSlots[i] = -1;
        }
    }

    private static void clearGroupSlot(int index) {
        groupSlots[index] = -1;
    }

    /**
     * Clears the slots, camera goal and tick, and puts groupId back to -1.
     */
    private static void resetGroups() {
        clearGroupSlots();
        groupCameraTarget = new short[2];
        groupTick = 0;
        groupId = -1;
    }

    /**
     * Mode 2 returns the first group member that is bound, not in states 4, 5 or 6, and whose box
     * 1 overlaps the player's shot box. Mode 4 scans every active shell with class bit 1, health
     * above 0 and the flag, and keeps the last overlap, the earliest activated since newer shells
     * head the list. Other modes return null.
     */
    public static GameActor findTarget() {
        GameActor target = null;
        short[] attackBox = player.readShotBox();
        if (getGameMode() == 2) {
            for (int i = 0; i < groupSlots.length; i++) {
                short id = groupSlots[i];
                if (id >= 0 && actorSlots[id] >= 0) {
                    GameActor actor = actors[actorSlots[id]];
                    if (actor.currentState != 4 && actor.currentState != 5 && actor.currentState != 6) {
                        short[] box = new short[4];
                        actor.getBones(1, box);
                        if (MathUtil.intersects(box, attackBox)) {
                            return actor;
                        }
                    }
                }
            }
        } else if (getGameMode() == 4) {
            for (int i = firstActive; i != -1; i = nextActor[i]) {
                GameActor actor = actors[i];
                if ((actorClasses[actor.classId] & 1) != 0 && actor.getHealth() > 0 && actor.hasFlag(-2147483640)) {
                    short[] box = new short[4];
                    actor.getBones(1, box);
                    if (MathUtil.intersects(box, attackBox)) {
                        target = actor;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Applies health loss to each bound group member outside states 4, 5 and 6.
     */
    public static final void updateSlotActors() {
        for (int i = 0; i < groupSlots.length; i++) {
            short id = groupSlots[i];
            if (id >= 0 && actorSlots[id] >= 0) {
                GameActor actor = actors[actorSlots[id]];
                if (actor != null && actor.currentState != 4 && actor.currentState != 5 && actor.currentState != 6) {
                    actor.applyHealthLoss();
                }
            }
        }
    }

    /**
     * Same streaming as updateActors, except that scene actors for which ShooterUnit.isAttackType
     * holds are not streamed by the view and are left to group spawning. Group progress runs
     * before the actors tick, so members spawned this frame also tick this frame.
     */
    public static void updateShooterActors() {
        long cMask = getCameraMask(viewRect);
        for (int i = actorCount - 1; i >= 0; i--) {
            if (!ShooterUnit.isAttackType(i)) {
                short fl = sceneData[2 + sceneOffsets[i]];
                boolean included = isActorInView(fl, cMask, i, gameMode);
                short slot = actorSlots[i];
                if (included) {
                    GameActor actor;
                    if (slot < 0 && (actor = activateActor(i, false)) != null) {
                        actor.reset();
                    }
                } else if (!included) {
                    GameActor actor;
                    if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                        actor.onReset();
                    }
                    if ((fl & 0x12) == 18) {
                        GameActor.writeAttr(i, (short) 2, fl & ~2);
                    }
                }
            }
        }
        if (hasFlag((byte) 2)) {
            updateGroupProgress();
        }
        final boolean followPaths = scriptTrack >= 0 && scriptId >= 0;
        for (int i = firstActive; i >= 0; i = drawHead) {
            drawHead = nextActor[i];
            GameActor a = actors[i];
            a.advanceAnimation();
            if (followPaths && a.pathId >= 0) a.updateKeyframe();
            else a.tick();
            Trace.register(a);
        }
        if (scriptId >= 0) {
            runScript();
        } else {
            updateShooterCamera();
        }
        TileMapRenderer.updateView(camx, camy, mapDirty);
        mapDirty = false;
    }

    /**
     * Mode 2 follows the group camera goal, holding still while it is 0,0; mode 4 follows
     * focusActor, and a null actor keeps the previous target.
     */
    public static void updateShooterCamera() {
        if (gameMode == 2) {
            if (groupCameraTarget[0] == 0 && groupCameraTarget[1] == 0) {
                return;
            }
            setCameraTarget(groupCameraTarget[0], groupCameraTarget[1]);
            updateCamera(true);
        } else if (gameMode == 4) {
            setFocusTarget(focusActor);
            updateCamera(true);
        }
    }

    /**
     * Same test as updateActors: flag bit 4, or a shared map cell together with an overlapping
     * rectangle.
     */
    private static boolean isActorInView(int flags, long cameraMask, int index, int mode) {
        long alwaysBit = flags & 4;
        long inMask = actorMasks[index] & cameraMask;
        boolean visible = MathUtil.intersects(viewRect, GameActor.readSceneRect(index, GameActor.cellBoundsA));
        return alwaysBit == 4L || (inMask != 0L && visible);
    }

    /**
     * Copies the 17 parameter shorts that follow the rectangle, record shorts 14..30.
     */
    private static short[] readActorParams(int index) {
        short[] params = new short[17];
        int start = sceneOffsets[index] + 14;
        System.arraycopy(sceneData, start, params, 0, params.length);
        return params;
    }
}
