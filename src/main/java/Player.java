/*
 * The player-controlled actor: tick reads key state from Input, switches slots or throws an item,
 * then fires, reloads and moves within a 240 by 320 window relative to the camera. Weapon, ammo,
 * health and item counters all live in the aStats array, which is shared with
 * GameActor.statValues. aStats[15] selects the active slot (PRIMARY, BACKUP or -1), and most
 * helpers read or write the pair of entries belonging to that slot. activeWeaponMode,
 * lastShotTime, shotPending and flashTimer are static, so every Player shares them. bindStats must
 * run before tick, since the slot helpers index aStats.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends GameActor {

    public static final byte BACKUP = 1;
    public static final byte PRIMARY = 0;
    public static GameActor currentActor = null;
    /**
     * Fallback bytes for applyActionFlags, set to 1548 (low byte 12, second byte 6) whenever
     * changeState succeeds.
     */
    public int defaultFlags;
    /**
     * Pending request for the next applyActionFlags call, which resets it to 0 afterward.
     */
    public int targetFlags;
    public boolean updateMovement = false;
    public static long lastShotTime = -1L;
    public int[] aStats;
    

    /**
     * aStats and the inherited statValues both refer to the caller's array, so changes here are
     * visible to the caller and to GameActor code. It must be bound before refreshWeaponStats
     * reads entries 4 and 8.
     */
    public void bindStats(int[] aStats) {
        super.reset();
        this.aStats = this.statValues = aStats;
        resetState();
        refreshWeaponStats();
    }

    /**
     * Derives the mode from which slots hold a weapon id (>= 0): 3 for both, 1 for primary only, 2
     * for backup only, 0 for none. It also picks the starting slot in aStats[15], preferring
     * primary. With no weapon the slot is -1, so the slot helpers do nothing or return -1.
     */
    private final void refreshWeaponStats() {
        if (aStats[4] >= 0) {
            if (aStats[8] >= 0) {
                activeWeaponMode = 3;
            } else {
                activeWeaponMode = 1;
            }
            aStats[15] = 0;
        } else {
            if (aStats[8] >= 0) {
                activeWeaponMode = 2;
                aStats[15] = 1;
            } else {
                activeWeaponMode = 0;
                aStats[15] = -1;
            }
        }
    }

    private void resetState() {
        changeState(0);
        startAction(defaultSlots[PRIMARY]);
        flags |= 0x1000001;
    }

    /**
     * Indexed with PRIMARY, so every reset of the action starts action 0.
     */
    private static final byte[] defaultSlots = {PRIMARY, BACKUP};
    
    private static byte activeWeaponMode = 0;

    public static boolean shotPending = false;

    private static byte flashTimer = 0;
    
    private static final byte[][] animFrames = {{19, 20, 21}, {22, 23, 24}};
    
    
    public Player() {
        super();        
    }
    public boolean changeState(int mode) {
        if (!super.changeState(mode)) {
            return false;
        }
        defaultFlags = 1548;
        return true;
    }

    /**
     * Moves the camera target according to the pending action flags, then clamps the player.
     */
    public void applyActionFlags() {
        // Pending flags that have only the low bits set are used as-is. Otherwise each of the two
        // low bytes falls back to defaultFlags when the pending byte is zero. Example with
        // targetFlags 0: fullFlags becomes 0x60C, so targetY is (posY >> 8) - (12 - 8) * 17, which
        // is 68 pixels above the player. targetX is ((0x600 - 2048) >> 8) * 15 = -30, which puts
        // the camera target 30 pixels to the player's right.
        int fullFlags = targetFlags & 0xFF000000;
        if (targetFlags != 0 && fullFlags == 0) {
            fullFlags = targetFlags;
        } else {
            fullFlags |= (targetFlags & 0x000000FF) != 0 ? targetFlags & 0x000000FF : defaultFlags & 0x000000FF;
            fullFlags |= (targetFlags & 0x0000FF00) != 0 ? targetFlags & 0x0000FF00 : defaultFlags & 0x0000FF00;
        }
        
        int targetY;
        // Bit 0x2000000 keeps the current camera target y.
        if ((fullFlags & 0xFF000000 & 0x2000000) != 0) {
            targetY = GameCanvas.cameraTargetY;
        } else {
            targetY = (posY >> 8) - ((fullFlags & 0x000000FF) - 8) * 17;
            // With the sign bit set the target y can only decrease: the smaller of the current and
            // the computed value is kept.
            if ((fullFlags & 0x80000000) != 0) {
                if (GameCanvas.cameraTargetY < targetY) {
                    targetY = GameCanvas.cameraTargetY;
                }
            }
        }
        
        int targetX;
        // Bit 0x1000000 keeps the current camera target x. targetX is the existing gap, so (posX
        // >> 8) - targetX gives back cameraTargetX.
        if ((fullFlags & 0x1000000) != 0) {
            targetX = (posX >> 8) - GameCanvas.cameraTargetX;
        } else {
            targetX = (((fullFlags & 0x0000FF00) - 2048) >> 8) * 15;
        }
        GameCanvas.setCameraTarget((posX >> 8) - targetX, targetY);
        
        clampToBounds(true);
        
        // Cleared last, so each request is applied once.
        targetFlags = 0;
    }

    /**
     * Keeps the player inside the horizontal view bounds.
     */
    public void clampToBounds(boolean hold) {
        // Positions are 8.8, so the pixel bounds viewRect[0] + 10 and viewRect[2] - 10 are shifted
        // left by 8. The velocity test lets a player who is at an edge move back inward; only
        // motion toward the edge, or resting at it, is stopped.
        if (posX <= ((GameCanvas.viewRect[0] + 10) << 8) && velX <= 0) {
            posX = ((GameCanvas.viewRect[0] + 10) << 8);
            accelX = 0;
            velX = 0;
        } else if (posX >= ((GameCanvas.viewRect[2] - 10) << 8) && velX >= 0) {
            posX = ((GameCanvas.viewRect[2] - 10) << 8);
            accelX = 0;
            velX = 0;
        }
    }

    public void tick() {
        // Slot switching (mask 64) takes priority, so in a frame where it is pressed the throw key
        // (mask 16) is ignored.
        if (Input.isPressed(64)) {
            switchSlot();
        } else if (Input.isPressed(16)) {
            // Slot id 23 cannot be thrown. Each use costs one aStats[13], and nothing
            // happens when that count is zero.
            if (aStats[12] != 23 && aStats[13] > 0) {
                aStats[13] -= 1;
                throwItem();
                // Input is cleared after a throw, so the key checks that tickCrosshair makes later
                // in this tick see the cleared state.
                Input.clear();
            }
        }
        tickCrosshair();
    }

    private final void throwItem() {
        // The item spawns at screen x 120 and the camera target y, both converted to 8.8 fixed
        // point.
        GameActor thrown = GameActor.spawn(8, 2, (GameCanvas.camx + 120) << 8, GameCanvas.cameraTargetY << 8, false);
        thrown.setFlag(1241513984);
        thrown.startAction(2);
        thrown.changeState(0);
    }

    private final void switchSlot() {
        // Only mode 3 has both slots, so toggling aStats[15] happens only then.
        if (activeWeaponMode < 3) {
            return;
        }
        if (aStats[15] == PRIMARY) {    // PRIMARY
            aStats[15] = BACKUP;        // BACKUP
        } else if (aStats[15] == BACKUP) { // BACKUP
            aStats[15] = PRIMARY;        // PRIMARY
        }
    }

    /**
     * Any active slot other than PRIMARY reads the backup interval.
     */
    private final int getFireInterval() {
        if (aStats[15] == PRIMARY) {
            return aStats[5];
        } else {
            return aStats[9];
        }
    }

    public boolean receiveHit(GameActor other, int damage) {
        // Health is tested before the damage is subtracted, so the hit that takes aStats[0] to
        // zero or below is still absorbed. The next hit despawns the player and enters the result
        // state. Example: health 10 and damage 15 leave -5, and the call returns true.
        if (aStats[0] <= 0) {
            despawn(false);
            GameCanvas.setMissionLost(true);
            GameCanvas.enterState(GameCanvas.STATE_RESULT);
            return false;
        }
        aStats[0] -= damage;
        return true;
    }
    
    public void paint(Graphics g) {
        if (animationId < 0) {
            return;
        }
        Animation anim = GameCanvas.animations[animationId];
        // Converts the 8.8 position to pixels relative to the camera.
        int drawX = (posX >> 8) - GameCanvas.camx;
        int drawY = (posY >> 8) - GameCanvas.camy;
        anim.draw(g, actionId, sequenceIndex, drawX, drawY, hasFlag(-2147483647), suitInfo);
    }

    private void moveBy(int addX, int addY) {
        // Zero moves, and moves pushing outward from an edge, return before the position changes.
        if (addX == 0 && addY == 0) {
            return;
        }
        if (isBlocked(addX, addY)) {
            return;
        }
        posX += (addX << 8);
        posY += (addY << 8);
        
        final int rx1 = 0;
        final int ry1 = 0;
        final int rx2 = 240;
        final int ry2 = 320;
        
        // After the move, the position is clamped into the window 0..240 by 0..320 relative to the
        // camera and written back in 8.8.
        int relX = (posX >> 8) - GameCanvas.camx;
        int relY = (posY >> 8) - GameCanvas.camy;
        
        if (relX <= rx1) {
            relX = rx1;
        } else if (relX >= rx2) {
            relX = rx2;
        }
        if (relY <= ry1) {
            relY = ry1;
        } else if (relY >= ry2) {
            relY = ry2;
        }

        // Because + binds tighter than <<, this shifts the sum (camx + relX). The fractional
        // part of the position is lost.
        posX = GameCanvas.camx + relX << 8;
        posY = GameCanvas.camy + relY << 8;
    }

    /**
     * Blocks the move only along an axis that already sits at or past the window edge in the
     * direction of motion, so moving back inward is allowed. Example: relX 240 with px > 0 returns
     * true, while px < 0 does not block.
     */
    private boolean isBlocked(int px, int py) {
        final int rx1 = 0;
        final int ry1 = 0;
        final int rx2 = 240;
        final int ry2 = 320;
        
        int relX = (posX >> 8) - GameCanvas.camx;
        int relY = (posY >> 8) - GameCanvas.camy;
        
        if (px < 0) {
            if (relX <= rx1) {
                return true;
            }
        } else if (px > 0) {
            if (relX >= rx2) {
                return true;
            }
        }
        
        if (py < 0) {
            if (relY <= ry1) {
                return true;
            }
        } else if (py > 0) {
            if (relY >= ry2) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Firing and reloading in updateWeapon see this tick's keys before handleKeys may switch to
     * state 1 and move.
     */
    private void tickCrosshair() {
        updateWeapon();
        handleKeys();
        updateFlash();
    }

    /**
     * A pending shot triggers effect (1, 11) once and starts a 20-tick countdown; isFlashing is
     * true while the countdown is between 1 and 20.
     */
    private void updateFlash() {
        if (shotPending) {
            GameCanvas.triggerEffect(1, 11);
            shotPending = false;
            flashTimer = 20;
        } else if (flashTimer > 0) {
            flashTimer--;
        }
    }

    public boolean isFlashing() {
        if (flashTimer > 0) {
            if (flashTimer <= 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * These helpers act on the active slot's entries: 16/17 loaded rounds, 7/11 spare, 4/8 weapon
     * id and 6/10 clip size. With no active slot the setters do nothing and the getters return -1.
     */
    private void addAmmo(int mod) {
        if (aStats[15] == PRIMARY) {
            aStats[16] += mod;
        } else if (aStats[15] == BACKUP) {
            aStats[17] += mod;
        }
    }

    private void addSpare(int mod) {
        if (aStats[15] == PRIMARY) {
            aStats[7] += mod;
        } else if (aStats[15] == BACKUP) {
            aStats[11] += mod;
        }
    }

    private void clearSpare() {
        if (aStats[15] == PRIMARY) {
            aStats[7] = 0;
        } else if (aStats[15] == BACKUP) {
            aStats[11] = 0;
        }
    }

    private int getAmmo() {
        if (aStats[15] == PRIMARY) {
            return aStats[16];
        } else if (aStats[15] == BACKUP) {
            return aStats[17];
        } else {
            return -1;
        }
    }

    /**
     * reloadAmmo sets the loaded rounds from WeaponData column 4 of the active weapon's row;
     * reloadSpare uses column 5 for spare.
     */
    public void reloadAmmo() {
        if (aStats[15] == PRIMARY) {
            aStats[16] = lookupStat(getSlotId(), 4);
        } else if (aStats[15] == BACKUP) {
            aStats[17] = lookupStat(getSlotId(), 4);
        }
    }

    public void reloadSpare() {
        if (aStats[15] == PRIMARY) {
            aStats[7] = lookupStat(getSlotId(), 5);
        } else if (aStats[15] == BACKUP) {
            aStats[11] = lookupStat(getSlotId(), 5);
        }
    }

    /**
     * Health is capped at aStats[1]; a negative value lowers it with no floor.
     */
    public void addHealth(int value) {
        aStats[0] += value;
        if (aStats[0] > aStats[1]) {
            aStats[0] = aStats[1];
        }
    }

    private int getSpare() {
        if (aStats[15] == PRIMARY) {
            return aStats[7];
        } else if (aStats[15] == BACKUP) {
            return aStats[11];
        } else {
            return -1;
        }
    }

    private int getSlotId() {
        if (aStats[15] == PRIMARY) {
            return aStats[4];
        } else if (aStats[15] == BACKUP) {
            return aStats[8];
        } else {
            return -1;
        }
    }

    private int getClipSize() {
        if (aStats[15] == PRIMARY) {
            return aStats[6];
        } else if (aStats[15] == BACKUP) {
            return aStats[10];
        } else {
            return -1;
        }
    }

    /**
     * Example: clip 30 with 30 loaded returns false even when spare remains.
     */
    public boolean canReload() {
        if (getSpare() <= 0) {
            return false;
        }
        if (getAmmo() < getClipSize()) {
            return true;
        }
        return false;
    }

    private void shoot() {
        // With no target, a miss impact is spawned and no damage is dealt.
        GameActor target = GameCanvas.findTarget();
        if (target == null) {
            spawnImpact(0);
            return;
        }
        fireAt(target, getDamage());
    }

    private int getDamage() {
        return WeaponData.weaponStats[getSlotId()][7];
    }
    
    private int lookupStat(int item, int ref) {
        return WeaponData.weaponStats[item][ref];
    }
    
    private final void fireAt(GameActor target, int damage) {
        if (target != null) {
            // The player's bone set 2 is tested against the target's bone set 1. Only a
            // non-negative overlapping part spawns a hit impact and is passed to takeDamage.
            short[] shotBox = readShotBox();
            target.getBones(1, tmpBoundsB);
            int part = MathUtil.findOverlapPart(tmpBoundsB, shotBox);
            if (part >= 0) {
                spawnImpact(1);
                target.takeDamage(this, damage, part);
            }
        }
    }

    /**
     * The damage from column 7 picks the row: under 20, 20–39, or 40 and up. The kind (0 a miss,
     * 1 a hit) picks between the two animFrames rows.
     */
    private final int pickAnimIndex(int kind) {
        int damage = WeaponData.weaponStats[getSlotId()][7];
        int row;
        if (damage < 20) {
            row = 0;
        } else if (damage < 40) {
            row = 1;
        } else {
            row = 2;
        }
        // Example: damage 25 gives row 1, so a hit uses animFrames[1][1] = 23 and a miss uses 20.
        return animFrames[kind][row];
    }
    
    private final void spawnImpact(int kind) {
        // Uses the player's own position in pixels, converted from 8.8.
        addEffect((short) 6, (short) pickAnimIndex(kind), (short)(posX >> 8), (short)(posY >> 8), 0, 0, false, (byte) 1, 90);
    }

    public short[] readShotBox() {
        // A new array on each call, filled by getBones from bone set 2.
        short[] bounds = new short[4];
        getBones(2, bounds);
        return bounds;
    }
    
    public void shiftPosition(int px, int py) {
        posX += (px << 8);
        posY += (py << 8);
    }

    /**
     * Each held direction gives a base of 5 pixels in 8.8 (1280), plus a ramp that grows by 1
     * pixel per frame, up to 9 pixels (2304). For example, holding right for 3 frames gives (1280
     * + 768) >> 8 = 8 pixels. Releasing or reversing an axis resets its ramp. The frame after
     * skipInput is set uses the base speed only and clears the flag.
     */
    private short[] readInput() {
        final boolean goingLeft = Input.isHeld(4);
        final boolean goingRight = Input.isHeld(8);
        final boolean goingUp = Input.isHeld(1);
        final boolean goingDown = Input.isHeld(2);

        short goX = 0, goY = 0;
        if (goingLeft) {
            goX = -1280;
            if (camDx > -2304) {
                camDx -= 256;
            }
        }
        if (goingRight) {
            goX = 1280;
            if (camDx < 2304) {
                camDx += 256;
            }
        }
        if (goingUp) {
            goY = -1280;
            if (camDy > -2304) {
                camDy -= 256;
            }
        }
        if (goingDown) {
            goY = 1280;
            if (camDy < 2304) {
                camDy += 256;
            }
        }

        if (!skipInput) {
            // XOR of two values is negative exactly when their signs differ, so reversing
            // direction resets the ramp. Example: goX 1280 with camDx -256 left over from a left
            // ramp gives a negative XOR, and camDx becomes 0.
            if (goX == 0 || (goX ^ camDx) < 0) {
                camDx = 0;
            } else {
                goX += camDx;
            }

            if (goY == 0 || (goY ^ camDy) < 0) {
                camDy = 0;
            } else {
                goY += camDy;
            }
        } else {
            skipInput = false;
        }
        // Shifting by 8 turns the 8.8 speed into whole pixels for moveBy.
        return new short[]{(short) (goX >> 8), (short) (goY >> 8)};
    }
    private void handleKeys() {
        final short[] disp = readInput();
        final short goX = disp[0];
        final short goY = disp[1];

        if (activeWeaponMode > 0) {
            // Mask 20480 switches to state 1 and takes priority over reload (mask 32). With no
            // weapon both keys are ignored, but movement still applies.
            if (Input.isPressed(20480) || Input.isHeld(20480)) {
                changeState(1);
            } else if (Input.isPressed(32) || Input.isHeld(32)) {
                if (canReload()) {
                    reloadWeapon();
                }
            }
        }
        moveBy(goX, goY);
    }

    private boolean hasAmmo() {
        // Only loaded and spare both exactly zero count as empty.
        if (getAmmo() == 0 && getSpare() == 0) {
            return false;
        }
        return true;
    }

    private void updateWeapon() {
        if (activeWeaponMode == 0) {
            return;
        }
        if (hasAmmo()) {
            // With rounds loaded, a shot fires. With an empty clip but spare left, the empty
            // effect shows and a reload runs instead. With nothing left, the empty effect spawns
            // on each update, and the player returns to idle once the flag test passes.
            if (getAmmo() > 0) {
                // Shots are spaced getFireInterval() * 300 time units apart, measured from the last
                // shot. lastShotTime starts at -1, so the first shot is not delayed.
                if (GameCanvas.lastFrameTime - lastShotTime > (getFireInterval() * 300)) {
                    if (Input.isPressed(16384) || Input.isHeld(16384)) {
                        // The shot time is recorded and the round removed before shoot runs, so a
                        // miss still costs a round and restarts the interval.
                        onFire();
                        lastShotTime = GameCanvas.lastFrameTime;
                        changeState(0);
                        startAction(defaultSlots[PRIMARY]);
                        addAmmo(-1);
                        shoot();
                    }
                }
            } else {
                spawnEmptyEffect();
                reloadWeapon();
            }
        } else {
            spawnEmptyEffect();
            idleWhenActionEnds();
        }
    }

    private void onFire() {
    }

    private void spawnEmptyEffect() {
        // Placed 50, 70 pixels from the camera origin.
        addEffect((short) 4, (short) 4, (short)(GameCanvas.camx + 50), (short)(GameCanvas.camy + 70), 0, 0, false, (byte) 1, 90);
    }

    private void idleWhenActionEnds() {
        if (hasFlag(1140850688)) {
            changeState(0);
            startAction(defaultSlots[PRIMARY]);
        }
    }

    public int getSlot() {
        if (aStats[15] == PRIMARY) {
            return aStats[4];
        } else if (aStats[15] == BACKUP) {
            return aStats[8];
        } else {
            return -1;
        }
    }
    public void reloadWeapon() {
        int weaponId = getSlot();
        // Weapons 6 and 7 reload one round per call. Every other weapon refills the whole clip in
        // one step.
        if (weaponId == 7 || weaponId == 6) {
            if (getSpare() > 0) {
                // Example: loaded 3 and spare 2 become 4 and 1, so filling a clip takes repeated
                // calls.
                addAmmo(1);
                addSpare(-1);
                if (getSpare() < 0) {
                    clearSpare();
                }
            }
        } else if (getSpare() > 0) {
            final int loaded = getAmmo();
            // With at least a full clip in spare, it tops up to the clip size. Otherwise, if spare
            // plus loaded is below the clip size, all spare is loaded and spare is cleared.
            if (getSpare() / getClipSize() > 0) {
                // Example: clip 30, loaded 10, spare 50 loads 20 rounds and leaves 30 spare.
                addAmmo(getClipSize() - loaded);
                addSpare(-(getClipSize() - loaded));
            } else {
                if (getSpare() + getAmmo() < getClipSize()) {
                    // Example: clip 30, loaded 10, spare 15 loads all 15 rounds.
                    addAmmo(getSpare());
                    clearSpare();
                } else {
                    // Example: clip 30, loaded 10, spare 25 loads 20 rounds and leaves 5.
                    addAmmo(getClipSize() - loaded);
                    addSpare(-(getClipSize() - loaded));
                }
            }
            if (getSpare() < 0) {
                clearSpare();
            }
        }

    }
}
