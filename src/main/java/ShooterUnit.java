/*
 * Runs and draws several kinds of actors, chosen by classId in tick: shots, a charging actor, a
 * charge transfer, spawners that aim and fire bullets, the bullets themselves, pickups, and gun
 * units that go through advance. Gun units with unitParams[0] of 100 run a state machine picked by
 * unitParams[6], and their action ids come from frameTable or phaseFrames. paint draws the sprite
 * and then a targeting ring for the full AI. Player.currentActor is set in tickCharge and read by
 * the transfer, spawner and bullet handlers. The static ring, charge and fire counters are shared
 * by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShooterUnit extends GameActor {
    // 动作表：行由 unitParams[13] 选取，列对应状态 0-6
    public static final short[][][] frameTable = {
        {{4},{3},{0},{11},{13,14,15},{17,17,18},{20}},
        {{4},{1},{1},{10},{13,14,15},{17,17,18},{20}},
        {{5},{3},{0},{11},{13,14,15},{17,17,18},{20}},
        {{5},{1},{1},{10},{13,14,15},{17,17,18},{20}},
        {{7},{7},{7},{8},{13,14,15},{17,17,18},{20}},
        {{7},{4},{7},{8},{13,14,15},{17,17,18},{20}},
        {{7},{4},{1},{10},{13,14,15},{17,17,18},{20}},
        {{7},{7},{5},{10},{13,14,15},{17,17,18},{20}},
        {{9},{9},{1},{10},{13,14,15},{17,17,18},{20}},
        {{6},{2},{2},{12},{16,16,16},{19,19,19},{-1}},
    };
    private static final byte[] spawnParams = {2,30};

    /**
     * When flag 1074266112 is still set after the base reset, the handler is run at once, so its
     * first-tick branch reads its attributes and starts its action in this same frame rather than
     * on the next tick.
     */
    public void reset() {
        super.reset();
        if (this.hasFlag(1074266112)){
            this.tick();
        }
    }
    /**
     * Resolves the class from the actor id and accepts the same six classes that tick sends to
     * advance.
     */
    public static boolean isAttackType(int actorId) {
        switch (GameActor.getActorClass(actorId)) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 76:
                return true;
            default:
                return false;
        }
    }
    public void tick() {
        // Outside the game state nothing moves or changes state, and the per-tick counters and
        // timers are not advanced either.
        if (GameCanvas.state!=GameCanvas.STATE_GAME)return;
        switch (classId) {
            case 8: tickShot(); break;
            case 21: tickCharge(); break;
            case 22: transferCharge(); break;
            case 0x1a:
            // Both spawner classes share one handler; they differ only when the death action ends,
            // where 0x1b switches to action 12 and 0x1a despawns.
            case 0x1b: tickSpawn(); break;
            case 0x1f: tickBullet(); break;
            case 0x24: tickPickup(); break;
            case 0x28:
            case 0x29:
            case 0x2a:
            case 0x2b:
            case 0x2c:
            case 0x4c:
                advance();
                break;
            default:
                break;
        }
    }
    public void paint(Graphics g) {
        if (this.animationId < 0) return;
        Animation anim = GameCanvas.animations[this.animationId];
        // Positions are fixed point with 8 fractional bits, so shifting by 8 gives pixels before
        // the camera is subtracted; for example, posX 25600 is 100 px, and with camx 40 the sprite
        // is drawn at x 60.
        int screenX = (this.posX >> 8) - GameCanvas.camx;
        int screenY = (this.posY >> 8) - GameCanvas.camy;
        anim.draw(g, this.actionId, this.sequenceIndex, screenX, screenY, this.hasFlag(-2147483647));
        // The ring overlay is drawn after the sprite so that it appears on top of it.
        drawIfActive(g, screenX, screenY);
    }

    /**
     * Velocity is applied after any state handling, so units whose unitParams[0] is not 100 still
     * drift every tick with their current velocity.
     */
    private void advance() {
        if (this.unitParams == null) return;
        switch (this.unitParams[0]) {
            case 100: handleFrameState(); break;
            default: break;
        }
        this.posX += this.velX;
        this.posY += this.velY;
    }
    public void handleFrameState() {
        // Frame state 0 runs the full AI with the marker and the ring, and 1 runs the plain AI. Any
        // other value leaves the actor idle but still moving.
        short frameState = this.unitParams[6];
        switch (frameState) {
            case 0:
                tickAi(frameState);
                return;
            case 2:
                return;
            case 1:
                tickPlain();
                return;
            default:
                return;
        }
    }
    /**
     * These are static, so every shot actor shares one pending flag and one tick count, and a shot
     * that enters state 1 resets the count for all of them.
     */
    public static boolean pendingFire = false;
    public static int fireTicks = 0;

    /**
     * State 0 waits for flag 1140850688 and then arms the shot; in state 1 the shot effect is
     * spawned on the first tick only, and the actor despawns on the eighth tick, when fireTicks
     * reaches 8.
     */
    private void tickShot() {
        switch (this.currentState) {
            case 0:
                if (this.hasFlag(1140850688)) {
                    this.changeState(1);
                    this.pendingFire = true;
                    this.fireTicks = 0;
                    GameCanvas.updateSlotActors();
                }
                return;
            case 1:
                if (this.pendingFire) {
                    this.pendingFire = false;
                    this.spawnShot(3);
                }
                this.fireTicks++;
                if (this.fireTicks == 8) {
                    this.despawn(false);
                    this.pendingTarget = null;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only one effect is kept per actor. While markerSlot holds a slot, further calls do nothing
     * until releaseMarker() frees it.
     */
    private void spawnMarker(int shotType) {
        // The effect subtype follows the state passed in: state 2 gives subtype 2, state 3 gives
        // subtype 3, and any other value gives 0.
        if (this.markerSlot == -1) {
            int effectType = 4;
            int subType = 0;
            if (shotType == 2) {
                subType = 2;
            } else if (shotType == 3) {
                subType = 3;
            }
            short[] pos = getCentre();
            // This turns the centre into an offset from the actor's own pixel position,
            // then adds the muzzle offset from unitParams[11] and [12].
            pos[0] = (short) (pos[0] - (this.posX >> 8) + this.unitParams[11]);
            pos[1] = (short) (pos[1] - (this.posY >> 8) + this.unitParams[12]);
            // The returned slot is kept so that releaseMarker can pass it to removeEffect later.
            this.markerSlot = addEffect((short) effectType, (short) subType, (short) 0, (short) 0, pos[0], pos[1], true, (byte) -1, 90);
        }
    }

    /**
     * Returns the centre minus the actor's pixel position, which is the centre's offset in
     * screen space.
     */
    private final short[] localPos() {
        short[] pos = getCentre();
        pos[0] = (short) (pos[0] - (this.posX >> 8));
        pos[1] = (short) (pos[1] - (this.posY >> 8));
        return pos;
    }

    /**
     * Does nothing when no marker is held. Setting the slot back to -1 is what lets the next
     * spawnMarker call create a new effect.
     */
    private void releaseMarker() {
        if (this.markerSlot == -1) {
            return;
        }
        removeEffect(this.markerSlot);
        this.markerSlot = -1;
    }

    /**
     * The value -1 means that no hit is pending; takeDamage sets the part and the AI handlers
     * clear it once the hit action has started.
     */
    private byte hitPart = -1;

    public void setHitPart(int part) {
        this.hitPart = (byte) part;
    }

    public void clearHitPart() {
        this.hitPart = -1;
    }
    /**
     * The kill is counted, with 100 points, on the hit that takes unitParams[9] to zero or below.
     */
    public void takeDamage(GameActor source, int damage, int part) {
        // Health is sampled before the base class applies damage, so a unit at 30 hit for 50
        // scores once, while a later hit on the same unit, already at or below zero, scores
        // nothing.
        final boolean alive = this.unitParams[9] > 0;
        super.takeDamage(source, damage, part);
        this.setHitPart(part);
        if (alive && this.unitParams[9] <= 0) {
            GameCanvas.stats[3]++;
            GameCanvas.addScore(100);
        }
    }
    private int getRow() {
        return this.unitParams[13];
    }

    /**
     * Compares bone box 1 with the actor's scene rectangle; when they no longer overlap, the group
     * slot is freed and the unit despawns.
     */
    private final void checkTarget() {
        getBones(1, tmpBoundsA);
        GameActor.readSceneRect(this.actorId, tmpBoundsB);
        if (!MathUtil.intersects(tmpBoundsA, tmpBoundsB)) {
            GameCanvas.releaseGroupSlot(this.actorId);
            this.despawn(false);
        }
    }

    /**
     * The state is kept in currentState: 0 intro, 1 ready, 2 burst, 3 fire loop, 4 hit, 5 dying, 6 death
     * animation. stateFlag is 0 only for the full AI, which also owns the marker effect.
     */
    private void tickAi(int stateFlag) {
        // On the first tick the unit restarts from the intro state with its row's intro action.
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.changeState(0);
            this.startAction(frameTable[getRow()][0][0]);
        }
        // A hit with health at or below zero leads to dying, and only that branch drops the marker
        // here. A hit that leaves the unit alive keeps the marker until the hit action ends in
        // state 4.
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.unitParams[9] <= 0) {
                this.releaseMarker();
                this.changeState(5);
                this.startAction(frameTable[getRow()][5][0]);
            } else {
                this.changeState(4);
                // hitPart must be 0, 1 or 2 when a hit arrives, because the hit column has three
                // entries. takeDamage sets it before this flag is read.
                this.startAction(frameTable[getRow()][4][this.hitPart]);
            }
            this.clearHitPart();
        }
        switch (this.currentState) {
            case 0:
                if (this.hasFlag(1140850688)) {
                    this.changeState(1);
                    this.startAction(frameTable[getRow()][1][0]);
                }
                return;
            case 1:
                if (this.hasFlag(1140850688)) {
                    this.changeState(2);
                    this.startAction(frameTable[getRow()][2][0]);
                }
                return;
            case 2:
                // Only the full AI owns a marker. Passing state 2 gives the effect subtype 2.
                if (stateFlag == 0 && this.markerSlot == -1) {
                    this.spawnMarker(this.currentState);
                }
                // The burst action repeats unitParams[3] times. burstCount counts the plays that
                // end; for example, with a value of 3 the unit moves on to state 3 after the third.
                if (this.burstCount <= this.unitParams[3] - 1) {
                    if (this.hasFlag(1140850688)) {
                        this.startAction(frameTable[getRow()][2][0]);
                        this.burstCount = (short) (this.burstCount + 1);
                    }
                } else {
                    this.releaseMarker();
                    this.changeState(3);
                    this.startAction(frameTable[getRow()][3][0]);
                    if (stateFlag == 0) {
                        this.spawnMarker(this.currentState);
                    }
                }
                // The overlap check runs after any state change on this tick, so a unit can
                // despawn on the same tick it switches to firing.
                checkTarget();
                return;
            case 3:
                // This runs on every tick of the fire loop, so burstCount is always 0 when the
                // unit goes back to state 2, and the ring animation restarts from ringFrame 4.
                this.resetCounters();
                if (this.canAct()) {
                    // A shot fires when the timer is 0, and the timer wraps at unitParams[8].
                    // With a value of 30, that is one shot every 30 ticks, starting on the first
                    // tick. A zero value there would divide by zero.
                    if (this.cooldownTimer % this.unitParams[8] == 0) {
                        // No shot is fired while the player is flashing, but the timer below still
                        // advances, so the next shot waits for the next wrap.
                        Player hero = GameCanvas.player;
                        if (!hero.isFlashing()) {
                            // tickAi is only called with 0, so this shot always uses shotFrames[0]
                            // and effect 5.
                            this.spawnShot(stateFlag);
                            fireAt(hero);
                        }
                    }
                    this.cooldownTimer = (short) (this.cooldownTimer + 1);
                    if (this.cooldownTimer >= this.unitParams[8]) {
                        this.cooldownTimer = 0;
                    }
                }
                // When the fire loop action ends, the unit goes back to the burst and swaps its
                // state 3 marker for a state 2 one.
                if (this.hasFlag(1140850688)) {
                    this.releaseMarker();
                    this.changeState(2);
                    this.startAction(frameTable[getRow()][2][0]);
                    if (stateFlag == 0) {
                        this.spawnMarker(this.currentState);
                    }
                }
                checkTarget();
                return;
            case 4:
                if (this.hasFlag(1140850688)) {
                    this.releaseMarker();
                    this.changeState(2);
                    this.startAction(frameTable[getRow()][2][0]);
                }
                return;
            case 5:
                if (this.hasFlag(1140850688)) {
                    // Either way the group slot is released as soon as the dying action ends, not
                    // when the death action finishes.
                    if (frameTable[getRow()][6][0] == -1) {
                        this.despawn(false);
                    } else {
                        this.changeState(6);
                        this.startAction(frameTable[getRow()][6][0]);
                    }
                    GameCanvas.releaseGroupSlot(this.actorId);
                }
                // The timer is held at 0 while dying, so nothing can carry over into a later fire
                // loop.
                this.cooldownTimer = 0;
                return;
            case 6:
                if (this.hasFlag(1140850688)) {
                    this.despawn(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Frees the unit's group slot whenever it is reset, the same release the dying and
     * out-of-range paths perform.
     */
    public void onReset() {
        GameCanvas.releaseGroupSlot(this.actorId);
    }

    /**
     * This is the plain AI. It takes its action ids from phaseFrames, has no marker and no ring,
     * and sends every hit to state 4, whatever the health. State 4 then despawns the unit when the
     * hit action ends.
     */
    private final void tickPlain() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.changeState(0);
            this.startAction(phaseFrames[0]);
        }
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            this.changeState(4);
            this.startAction(phaseFrames[3]);
            this.clearHitPart();
        }
        switch (this.currentState) {
            case 0:
                if (this.hasFlag(1140850688)) {
                    this.changeState(1);
                    this.startAction(phaseFrames[1]);
                    return;
                }
                return;
            case 1:
                // The burst action replays unitParams[3] times, with flag 1107296256 set on each
                // replay, before moving to the fire state.
                if (this.burstCount <= this.unitParams[3] - 1) {
                    this.setFlag(1107296256);
                    this.startAction(phaseFrames[1]);
                    this.burstCount = (short) (this.burstCount + 1);
                    return;
                } else {
                    this.changeState(2);
                    this.startAction(phaseFrames[2]);
                    return;
                }
            case 2:
                // Counters are reset on every tick here, so burstCount is 0 again when state 1
                // resumes. Shots have no cooldown modulus and fire on each tick that canAct
                // allows.
                this.resetCounters();
                if (this.canAct()) {
                    Player hero = GameCanvas.player;
                    if (!hero.isFlashing()) {
                        this.spawnShot(1);
                        fireAt(hero);
                    }
                }
                if (this.hasFlag(1140850688)) {
                    this.changeState(1);
                    this.startAction(phaseFrames[1]);
                    return;
                }
                return;
            case 3:
                if (this.hasFlag(1140850688)) {
                    this.despawn(false);
                    GameCanvas.releaseGroupSlot(this.actorId);
                }
                this.cooldownTimer = 0;
                return;
            case 4:
                if (this.hasFlag(1140850688)) {
                    this.despawn(false);
                    GameCanvas.releaseGroupSlot(this.actorId);
                }
                this.cooldownTimer = 0;
                return;
            default:
                return;
        }
    }
    /**
     * Action ids for the plain AI, in this order: intro, burst, fire, hit.
     */
    public static final short[] phaseFrames = {0,1,2,3};
    /**
     * Indexed by the shot type given to spawnShot: 0 from tickAi, 1 from tickPlain and 3 from
     * tickShot.
     */
    public static final byte[] shotFrames = {0,1,2,31};

    /**
     * The damage value comes from unitParams[7] or statValues[7], depending on the canvas flags.
     * It is 0 when neither flag is set.
     */
    private void fireAt(Player player) {
        // Canvas flag 2 is checked before flag 4, so when both are set the damage comes from
        // unitParams. The hit is delivered and shotPending is set even when the damage is 0.
        int damage = 0;
        if (GameCanvas.hasFlag((byte) 2)) {
            if (this.unitParams != null) {
                damage = this.unitParams[7];
            }
        } else if (GameCanvas.hasFlag((byte) 4)) {
            damage = this.statValues[7];
        }
        player.receiveHit(this, damage);
        Player.shotPending = true;
    }

    /**
     * The effect is placed at the actor's centre with no velocity; type 3 (from tickShot) uses
     * effect 6, and every other type uses effect 5.
     */
    private void spawnShot(int shotType) {
        short[] pos = getCentre();
        int shotId = 5;
        if (shotType == 3) {
            shotId = 6;
        }
        this.addEffect((short) shotId, shotFrames[shotType], pos[0], pos[1], 0, 0, false, (byte) 1, 100);
    }

    /**
     * Rows are picked by the state whose ring they color: state 0 uses row 0, and state 1 uses row
     * 1.
     */
    private static final int[][] colorTable = {
        {0x4F8FFF},// <- 蓝色
        {0x07FF07},// <- 绿色
        {0xBFFF07,0xFFFF07,0xFFCF07,0xFFA707,0xBFFF07},// <- 黄橙色
        {0xFF0707}// <- 红色
    };
    /**
     * Each row holds source x, y, width and height in the ring image. Row 0 is drawn above and
     * below the centre, row 4 to the left and right, and rows 1 to 3 at four diagonal positions
     * each.
     */
    private static final byte[][] segmentTable = {
        {0,0,5,20},{5,1,8,19},{13,0,14,14},{27,0,19,9},{13,15,20,5}
    };

    /**
     * The clip is reset to the full 240 by 320 area so that no earlier clip cuts the ring. The
     * ring is two circles 4 px apart plus tapered ticks at the top and bottom.
     */
    private void drawRing(Graphics g, int x, int y, int radius, int color) {
        g.setClip(0, 0, 240, 320);
        drawCircle(g, x, y, radius, color);
        drawCircle(g, x, y, radius - 4, color);
        drawTicks(g, x, y, radius, color);
    }
    /**
     * The loop draws only the row whose index equals part, so a part outside 0 to 4 draws nothing.
     * Nothing is drawn at all when the image is not loaded.
     */
    private void drawSegments(Graphics g, int cx, int cy, int radius, int part, int imageIndex) {
        Image img = GameCanvas.imgs[imageIndex];
        if (img == null) return;
        int n = 16;
        int periods = 256;
        for (int i = 0; i < segmentTable.length; i++) {
            if (i == part) {
                byte sx = segmentTable[i][0];
                byte sy = segmentTable[i][1];
                byte sw = segmentTable[i][2];
                byte sh = segmentTable[i][3];
                if (i == 0) {
                    GameCanvas.drawImageRotated(g, img, sx, sy, sw, sh, cx - sw / 2, (cy - radius) - (sh / 2), 0, 0);
                    GameCanvas.drawImageRotated(g, img, sx, sy, sw, sh, cx - sw / 2, (cy + radius) - (sh / 2), 0, 0);
                } else if (i == 4) {
                    GameCanvas.drawImageRotated(g, img, sx, sy, sw, sh, (cx - radius) - (sw / 2), cy - sh / 2, 0, 0);
                    GameCanvas.drawImageRotated(g, img, sx, sy, sw, sh, (cx + radius) - (sw / 2), cy - sh / 2, 0, 0);
                } else {
                    int count = 4;
                    int[] transforms = {5, 0, 5, 0};
                    int[][] rows = {{3, 5, 11, 13}, {2, 6, 10, 14}, {1, 7, 9, 15}};
                    for (int j = 0; j < count; j++) {
                        // A position k out of 16 becomes the angle k * 256 / 16; for example, row
                        // 0 entry 3 gives 48. The rows skip 0, 4, 8 and 12, which row 0 and row 4
                        // cover.
                        int dx = MathUtil.cosScaled(radius, (rows[i - 1][j] * periods) / n);
                        int dy = MathUtil.sinScaled(radius, (rows[i - 1][j] * periods) / n);
                        GameCanvas.drawImageRotated(g, img, sx, sy, sw, sh, (cx + dx) - sw / 2, (cy + dy) - sh / 2, 0, transforms[j]);
                    }
                }
            }
        }
    }
    /**
     * The arc's bounding box is 2 * radius on each side, centred on x and y. The old color is
     * restored only after drawCross, so the notches and dots share the ring color.
     */
    private void drawCircle(Graphics g, int x, int y, int radius, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        drawCross(g, x, y, radius);
        g.setColor(oldColor);
    }
    /**
     * Each end gets five lines with lengths 15, 10 and 5 from the centre line outward, which makes
     * a taper pointing towards the middle.
     */
    private void drawTicks(Graphics g, int x, int y, int radius, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawLine(x, y - radius, x, (y - radius) + 15);
        g.drawLine(x - 1, y - radius, x - 1, (y - radius) + 10);
        g.drawLine(x - 2, y - radius, x - 2, (y - radius) + 5);
        g.drawLine(x + 1, y - radius, x + 1, (y - radius) + 10);
        g.drawLine(x + 2, y - radius, x + 2, (y - radius) + 5);
        g.drawLine(x, y + radius, x, (y + radius) - 15);
        g.drawLine(x - 1, y + radius, x - 1, (y + radius) - 10);
        g.drawLine(x - 2, y + radius, x - 2, (y + radius) - 5);
        g.drawLine(x + 1, y + radius, x + 1, (y + radius) - 10);
        g.drawLine(x + 2, y + radius, x + 2, (y + radius) - 5);
        g.setColor(oldColor);
    }
    private void drawCross(Graphics g, int x, int y, int radius) {
        // Draws 2 px notches at the four axis points of the circle and then the dots between them;
        // it uses whatever color the caller has already set.
        g.drawLine(x, y - radius, x, (y - radius) + 2);
        g.drawLine(x, y + radius, x, (y + radius) + 2);
        g.drawLine(x - radius, y, (x - radius) + 2, y);
        g.drawLine(x + radius, y, (x + radius) + 2, y);
        drawDots(g, x, y, radius);
    }
    /**
     * Draws 12 single-pixel dots at the sixteenths that are not on an axis, using the same 16-unit
     * angle step as drawSegments. Dots where both offsets are negative are moved 1 px to the
     * right.
     */
    private void drawDots(Graphics g, int x, int y, int radius) {
        int steps = 16;
        for (int i = 0; i < steps; i++) {
            if (i != 0 && i != 4 && i != 8 && i != 12) {
                int dx = MathUtil.cosScaled(radius, steps * i);
                int dy = MathUtil.sinScaled(radius, steps * i);
                if (dx < 0) {
                    if (dy < 0) {
                        g.drawLine((x + dx) + 1, y + dy, (x + dx) + 1, y + dy);
                    } else {
                        g.drawLine(x + dx, y + dy, x + dx, y + dy);
                    }
                } else if (dy < 0) {
                    g.drawLine(x + dx, y + dy, x + dx, y + dy);
                } else {
                    g.drawLine(x + dx, y + dy, x + dx, y + dy);
                }
            }
        }
    }

    /**
     * The overlay is drawn only for the full AI (unitParams[0] 100 with frame state 0); x and y
     * are the sprite's screen position, and the muzzle offset is added to them.
     */
    public void paint(Graphics g, int x, int y) {
        if (this.unitParams == null) {
            return;
        }
        if (this.unitParams[0] != 100) {
            return;
        }
        if (this.unitParams[6] != 0) {
            return;
        }
        short[] pos = localPos();
        int px = x + pos[0] + this.unitParams[11];
        int py = y + pos[1] + this.unitParams[12];
        switch (this.currentState) {
            case 0:
                drawRing(g, px, py, chargeRadius, colorTable[0][0]);
                // chargeRadius is static and only decreases in this class: from 100 it falls by 10
                // per paint to 30 after seven paints, and every unit then shares that radius.
                if (chargeRadius > 30) {
                    chargeRadius = (byte) (chargeRadius - 10);
                }
                drawSegments(g, px, py, 30, 0, 0);
                return;
            case 1:
                drawRing(g, px, py, chargeRadius, colorTable[1][0]);
                if (chargeRadius > 30) {
                    chargeRadius = (byte) (chargeRadius - 10);
                }
                drawSegments(g, px, py, 30, 0, 0);
                return;
            case 2:
                // In the burst state, ringFrame picks the segment row, and its parity alternates
                // between image 1 and image 0.
                if (this.ringFrame % 2 == 0) {
                    drawSegments(g, px, py, 30, this.ringFrame, 1);
                } else {
                    drawSegments(g, px, py, 30, this.ringFrame, 0);
                }
                advanceCounter();
                return;
            default:
                return;
        }
    }

    /**
     * burstCount and cooldownTimer belong to each unit, while chargeRadius is shared by all of
     * them.
     */
    private short burstCount = 0;
    private short cooldownTimer = 0;
    private static GameActor pendingTarget;
    /**
     * A value of -1 means that no marker effect is held.
     */
    private int markerSlot = -1;
    private static byte chargeRadius = 100;
    private static byte mode = 0;

    /**
     * With unitParams[3] = 10, quarter is 2 and rem is 2. After tickCounter reaches 2, ringFrame
     * steps down every few paints and wraps from -1 back to 4.
     */
    private void advanceCounter() {
        // With unitParams[3] of 4, quarter is 1 and rem is 0, so ringFrame first steps on the
        // second paint and then on every paint after that. With a value below 4, quarter is 0,
        // ringFrame steps once and then subTick grows past 0.
        int quarter = this.unitParams[3] / 4;
        int rem = this.unitParams[3] % 4;
        tickCounter++;
        if (tickCounter >= rem) {
            tickCounter = rem;
            if (subTick == quarter) {
                ringFrame--;
                subTick = 0;
                if (ringFrame < 0) {
                    ringFrame = 4;
                }
            }
            subTick++;
        }
    }

    /**
     * Called on every tick of each fire state, so re-entering the burst always starts the ring at
     * segment 4 and the burst count at 0.
     */
    private void resetCounters() {
        ringFrame = 4;
        tickCounter = 0;
        subTick = 0;
        this.burstCount = 0;
    }

    /**
     * These are static, so several units in the burst state advance the same ring counters on each
     * paint.
     */
    public static int tickCounter = 0;
    public static int subTick = 0;
    public static int ringFrame = 4;

    private void drawIfActive(Graphics g, int x, int y) {
        // The overlay is skipped when unitParams is missing or holds fewer than two entries.
        if (this.unitParams == null || this.unitParams.length < 2) return;
                paint(g, x, y);
        return;
    }
    public static boolean charging = false;
    /**
     * While charging, the timer counts down from 20; the call that takes it below 0 resets it to
     * 20 and ends charging, so movement stops for 20 ticks. A new hit while charging does not
     * restart the count.
     */
    private void tickCooldown() {
        if (charging) {
            chargeTimer--;
            if (chargeTimer < 0) {
                chargeTimer = 20;
                charging = false;
            }
        }
    }

    public static int chargeTimer = 20;

    public void tickCharge() {
        // On the first tick the actor reads its strength from attribute 0x400E, makes itself
        // Player.currentActor for the other handlers, and starts the bar from a third of that
        // strength.
        if (this.hasFlag(1074266112)) {
            this.statValues[0] = getAttr(0x400E);
            Player.currentActor = this;
            GameCanvas.startBar(true, 1, 313,0,0,6, statValues[0] / 3, 5, statValues[0] / 3 - 1, 255, 4,0,0);

            this.clearFlag(1074266112);
        }
        // The hit flag, which tickBullet sets on this actor, starts the pause in tickCooldown
        // below.
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            charging = true;
            if (this.statValues[0] <= 0) {
            }
        }

        tickCooldown();
        boolean animDone = this.hasFlag(1140850688);

        // Actions come in blocks of four. Blocks 0-3 and 4-7 move up one block when their action
        // ends, and block 12-15 returns to a % 4.
        if (this.actionId >= 0 && this.actionId <= 3) {
            if (animDone) {
                startAction(this.actionId + 4);
            }
        } else if (this.actionId >= 4 && this.actionId <= 7) {
            if (animDone) {
                startAction(this.actionId + 4);
            }
        } else if (this.actionId >= 8 && this.actionId <= 11) {
            // Block 8-11 waits for transferCharge. When spriteParams[8] is 1 it moves up two
            // blocks; otherwise action 8 goes to 20, 9 to 23, 10 to 22 and 11 to 21. The request
            // is then cleared.
            if (this.spriteParams[7] == 1) {
                if (this.spriteParams[8] == 1) {
                    startAction((this.actionId + 4) + 4);
                } else {
                    startAction(20 + ((4 - this.actionId % 4) % 4));
                }
                this.spriteParams[7] = 0;
            }
        } else if (this.actionId >= 12 && this.actionId <= 15) {
            if (animDone) {
                startAction(this.actionId % 4);
            }
        } else if (this.actionId >= 16 && this.actionId <= 19) {
            if (animDone) {
                // Block 16-19 returns to block 8-11 shifted by one: 16 goes to 9, and 19 wraps to
                // 8.
                startAction(((this.actionId - 16 + 1) % 4) + 8);
            }
        } else if (this.actionId >= 20 && this.actionId <= 23) {
            if (animDone) {
                // Block 20-23 returns to block 8-11 in reverse: 20 goes to 11, and 23 goes to 8.
                startAction((3 - (this.actionId - 20)) % 4 + 8);
            }
        }

        // 移动判定（非充能状态）
        if (!this.charging) {
            // Acceleration feeds velocity and velocity feeds position, all in 8-bit fixed point;
            // the camera then follows the pixel position.
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.posX += this.velX;
            this.posY += this.velY;
        }

        GameCanvas.setCameraTarget(this.posX >> 8, this.posY >> 8);
    }
    /**
     * On overlap with the current charging actor, this sets the request that tickCharge handles in
     * block 8-11 and marks whether this actor's action is 0. It then despawns, so it acts at most
     * once.
     */
    public void transferCharge() {
        GameActor target = Player.currentActor;
        if (target != null && this.overlapsBox(target)) {
            target.spriteParams[7] = 1;
            target.spriteParams[8] = (this.actionId == 0) ? 1 : 0;
            despawn(false);
        }
    }
    public void tickSpawn() {
        // On the first tick it reads health, bullet type, step length and bullet speed; a bullet
        // type other than 0 or 1 is only logged. stepCounter starts at the step length.
        if (this.hasFlag(1074266112)) {
            this.statValues[0] = getAttr(0x400E);
            this.spriteParams[0] = getAttr(0x400F);
            this.spriteParams[1] = getAttr(0x4010);
            this.spriteParams[2] = getAttr(0x4011);
            this.clearFlag(1074266112);
            if (spriteParams[0] > 1 || spriteParams[0] < 0)
                System.out.println("---------------子弹编号越界!!!");
            stepCounter = this.spriteParams[1];
        }
        stepCounter += getSpeedFactor();

        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                // The action is kept within its group of three: for action 4, a fatal hit starts
                // 10 and any other hit starts 7.
                this.startAction((this.actionId % 3) + 9);
            } else {
                this.startAction((this.actionId % 3) + 6);
            }
        }
        // lastActionId defaults to the current action, so startAction at the end runs only when a
        // case picks a different one.
        lastActionId = this.actionId;

        boolean animDone = this.hasFlag(1140850688);
        GameActor target = Player.currentActor;
        if (target == null) {
            return;
        }
        switch (this.actionId) {

            case 0:
            case 1:
            case 2:
                spriteParams[4] = MathUtil.angleOf(target.posX - this.posX, target.posY - this.posY);
                // Angles above 128 keep the current action. Otherwise angle / 43 picks the aim
                // action; for example, angle 100 picks 2.
                if (spriteParams[4] > 128) break;
                lastActionId = spriteParams[4] / 43;
                // The aim action switches to its fire action once stepCounter reaches three times
                // the step length. With a step length of 10 and a speed factor of 1, that is 20
                // ticks after the first tick.
                if (stepCounter >= (this.spriteParams[1] * 3)) {
                    lastActionId += 3;
                }
                break;
            case 3:
            case 4:
            case 5:
                this.getBones(2, tmpBoundsB);
                // 检测框不为空时发射
                if (tmpBoundsB[0] != tmpBoundsB[2] && tmpBoundsB[1] != tmpBoundsB[3]) {
                    int angle = this.spriteParams[4] + (MathUtil.random.nextInt() % 5);
                    // The bullet id picks one of 16 variants per bullet type from angle / 16. Its
                    // start is bone box 2's corner, turned into fixed point; its speed is shifted
                    // up the same way and split by angle.
                    GameActor bullet = GameActor.spawn(0x1f, this.spriteParams[0] * 16 + angle / 16, tmpBoundsB[0]<<8, tmpBoundsB[1]<<8, false);
                    if (bullet != null) {
                        bullet.velX = MathUtil.cosScaled(this.spriteParams[2]<<8, angle);
                        bullet.velY = MathUtil.sinScaled(this.spriteParams[2]<<8, angle);
                    }
                }
                if (animDone) {
                    // The flag is cleared so that each play of the fire action counts once. After
                    // the third play the spawner returns to aiming with stepCounter at 0, so the
                    // next burst waits the full three step lengths.
                    this.clearFlag(1140850688);
                    // 攻击次数+1
                    this.spriteParams[3]++;
                    if (this.spriteParams[3] >= 3) {
                        lastActionId = this.actionId % 3;
                        stepCounter = 0;
                        this.spriteParams[3] = 0;
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
                if (animDone) {
                    spriteParams[3] = 0;
                    lastActionId = this.actionId % 3;
                }
                break;
            case 9:
            case 10:
            case 11:
                if (animDone) {
                    // Class 0x1b leaves a piece that moves until it lands on something solid and
                    // then plays action 13 before despawning; class 0x1a simply despawns.
                    if (this.classId == 0x1b) {
                        lastActionId = 12;
                    } else {
                        this.despawn(false);
                        return;
                    }
                }
                break;
            case 12:
                move();
                if (flagSolid) {
                    setActionAt(13, -1, 3);
                } else if (this.outOfBounds(10, 10)) {
                    this.despawn(false);
                    return;
                }
                break;
            case 13:
                if (animDone) {
                    this.despawn(false);
                    return;
                }
                break;
            default:
                break;
        }
        if (lastActionId != this.actionId)
            this.startAction(lastActionId);
    }

    public void tickBullet() {
        // The first tick only clears the flag, so the bullet starts moving on its second tick.
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            return;
        }

        GameActor target = Player.currentActor;

        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX += this.velX;
        this.posY += this.velY;
        if (this.outOfBounds(15, 15)) {
            this.despawn(false);
            return;
        }

        if (target == null) {
            return;
        }

        // A hit sets the hit flag on the charging actor, which tickCharge reads, and removes the
        // bullet, so each bullet hits at most once.
        if (hitTest(target, 10)) {
            target.setFlag(1074790400);
            this.despawn(false);
            return;
        }
    }
    public void tickPickup() {
        // On the first tick it reads the health amount and score amount from attributes 0x400E and
        // 0x400F; spriteParams[2] is read as well.
        if (this.hasFlag(1074266112)) {
            this.spriteParams[0] = getAttr(0x400E);
            this.spriteParams[1] = getAttr(0x400F);
            this.spriteParams[2] = getAttr(0x4010);
            this.clearFlag(1074266112);
        }

        Player hero = GameCanvas.player;

        switch (this.actionId) {
            // 检测碰撞→获取效果→切到下一动作
            case 0x42:
            case 0x44:
            case 0x46:
                if (this.collidesWith(hero)) {
                    if (this.actionId == 0x42) {
                        // The ammo pickup is left in place, still collectable, while the hero's
                        // slot is negative.
                        if (hero.getSlot() < 0) return;
                        hero.reloadAmmo();
                        hero.reloadSpare();
                    } else if (this.actionId == 0x44) {
                        hero.addHealth(this.spriteParams[0]);
                    } else if (this.actionId == 0x46) {
                        GameCanvas.addScore(this.spriteParams[1]);
                    }
                    this.startAction(this.actionId + 1);
                }
                break;
            // 动画结束 → 消失
            case 0x43:
            case 0x45:
            case 0x47:
                if (this.hasFlag(1140850688)) {
                    this.despawn(false);
                }
                break;
            default:
                break;
        }
    }
}
