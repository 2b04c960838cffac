/*
 * Runs every non-hero actor in the level one tick at a time: enemies, shots and effects, ropes,
 * poles, lifts, doors and spawners, triggers, pickups, beams and hint markers. reset prepares an
 * actor, and tick calls exactly one update routine chosen by classId. Most routines load their
 * configuration from getAttr into spriteParams on the first tick while flag 1074266112 is set,
 * then clear that flag. They pass results to the player by writing fields on
 * GameCanvas.playerHero, such as contact latches, targets, pendingFlags, rope and door data. They
 * also share GameActor.tmpBoundsA and tmpBoundsB as scratch rectangles that are refilled right
 * before each use, and paint draws the actor, with ropes drawn segment by segment.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The scratch rectangles hold x edges at indices 0 and 2 and y edges at 1 and 3, in pixels. Any
 * call that refills them between a fill and a read changes what the read sees, so the order of
 * getBones, readSceneRect and getActorRect calls inside a routine matters.
 */
public class Enemy extends GameActor {
    /**
     * Placed actors with class flag 1 (actorId 0 or more) copy attributes 15 to 19 into
     * spriteParams[1..5]. The combat routines use these as the patrol distance (isBlocked and the
     * walk home), the value passed to hitTest, the range for isInRange, the shot wait and the
     * strike wait; both waits are compared with stepCounter after multiplying by 3. Spawned actors
     * (negative actorId) skip this copy and get hard-coded defaults in their own setup branch
     * instead.
     */
    @Override
    public void reset() {
        super.reset();
        if (this.hasClassFlag(1) && this.actorId >= 0) {
            this.spriteParams[1] = this.getAttr(15);
            this.spriteParams[2] = this.getAttr(16);
            this.spriteParams[3] = this.getAttr(17);
            this.spriteParams[4] = this.getAttr(18);
            this.spriteParams[5] = this.getAttr(19);
        }
        if (this.hasClassFlag(2)) {
            // Class flag 2 actors get moveMode bit 0x1000000 set. The combat routines later remove
            // that bit with the mask 0xFEFFFFFF when a fall starts or a hit lands during action 4.
            this.resetMotion();
            this.moveMode |= 0x1000000;
        }
        // Calling tick now lets the class routine's setup branch load its configuration during
        // reset instead of on the first game tick. tick still returns at once outside STATE_GAME,
        // and then the setup waits.
        if (this.hasFlag(1074266112)) {
            this.tick();
        }
    }

    /**
     * Only marks the hit. The class routine reacts on its next tick when it sees flag 1074790400
     * and picks a hurt or death state from the remaining health. A hit is refused, with false,
     * while ticks is positive or health is already 0 or less. This is why routines raise ticks to
     * block damage, to 1000 while walking home and to 1 throughout state 3 of updateRanged. Health
     * can fall below zero: 5 health and 10 damage leave -5, which the routines' <= 0 checks treat
     * as dead.
     */
    @Override
    public boolean receiveHit(final GameActor gameActor, final int n) {
        if (this.ticks <= 0 && this.statValues[0] > 0) {
            this.statValues[0] -= (short) n;
            this.setFlag(1074790400);
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        // Outside STATE_GAME nothing here runs, so menus and result screens freeze every actor
        // handled by this class.
        if (GameCanvas.state != GameCanvas.STATE_GAME) {
            return;
        }
        // spriteParams[8] is the hit cooldown that updateImpact sets to 5 when a player shot hits
        // this actor. Counting it down here lets that same shot hit again once it reaches 0, five
        // ticks later.
        if (this.hasClassFlag(1) && this.spriteParams[8] > 0) {
            --this.spriteParams[8];
        }
        // classId selects exactly one routine per tick. An id with no case does nothing, and the
        // order of the cases has no effect.
        switch (this.classId) {
            case 2: {
                this.updatePushable();
                break;
            }
            case 3: {
                this.updateMover();
                break;
            }
            case 4: {
                this.updateZone();
                break;
            }
            case 5: {
                this.updateRope();
                break;
            }
            case 6: {
                this.updatePole();
                break;
            }
            case 9: {
                this.updateFall();
                break;
            }
            case 10: {
                this.updateImpact();
                break;
            }
            case 11: {
                this.updateBeam();
                break;
            }
            case 12: {
                this.syncFollower();
                break;
            }
            case 20: {
                this.updateCameraZone();
                break;
            }
            case 13: {
                this.updateAi();
                break;
            }
            case 36: {
                this.updatePickup();
                break;
            }
            case 14: {
                this.updateRanged();
                break;
            }
            case 15: {
                this.updateHunter();
                break;
            }
            case 33: {
                this.updateSpecial();
                break;
            }
            case 16: {
                this.updateCharge();
                break;
            }
            case 17: {
                this.updateSeek();
                break;
            }
            case 38: {
                this.updateTrap();
                break;
            }
            case 18: {
                this.updateSpawn();
                break;
            }
            case 75: {
                this.updateHint();
                break;
            }
            case 77: {
                this.updateCursor();
                break;
            }
            case 19: {
                this.updateTrigger();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On the first tick the rope measures itself. spriteParams[3] becomes the height of its own
     * bone-1 box, which is one segment, and spriteParams[1] becomes the scene rectangle's height
     * divided by that, which is the segment count; a 64-pixel rectangle with 16-pixel segments
     * gives 4. On each later tick it flags whether the hero can use it. When the hero first
     * overlaps it in state 5 or 6, it hands over the pivot, grab mode and lengths that the swing
     * code and drawRope read.
     */
    public void updateRope() {
        if (this.hasFlag(1074266112)) {
            this.getBones(1, GameActor.tmpBoundsA);
            this.spriteParams[3] = (short) (GameActor.tmpBoundsA[3] - GameActor.tmpBoundsA[1]);
            readSceneRect(this.actorId, GameActor.tmpBoundsA);
            final int n = GameActor.tmpBoundsA[3] - GameActor.tmpBoundsA[1];
            // Integer division drops the remainder, so a 70-pixel rectangle with 16-pixel segments
            // still gives 4 segments, and drawRope draws only 64 pixels of chain.
            this.spriteParams[1] = (short) (n / this.spriteParams[3]);
            // 64 is the resting angle for the chain. drawRope restores the same value when the
            // hero is not swinging.
            this.spriteParams[0] = 64;
            this.clearFlag(1074266112);
        }
        final Hero playerHero = GameCanvas.playerHero;
        // Flag -2147483392 is cleared only when the hero is idle on a swing and not in state 24.
        // In every other case it is set again on each tick.
        if (playerHero.currentState != 24 && playerHero.swingIdle) {
            this.clearFlag(-2147483392);
        } else {
            this.setFlag(-2147483392);
        }
        // swingContact latches, so after the first contact this block is skipped. When two ropes
        // overlap the hero in one tick, the first rope's data stays, because nothing in this
        // routine clears the latch.
        if (!playerHero.swingContact && this.overlapsBox(playerHero) && (playerHero.currentState == 5 || playerHero.currentState == 6)) {
            playerHero.swingContact = true;
            playerHero.ropeActorId = this.actorId;
            // Attribute 16398 selects the grab mode. A value of 1 makes the rope adjustable.
            // Reset uses 0 for full length, and any other value derives the length from the hero's
            // height.
            playerHero.ropeAdjustable = this.getAttr(16398) == 1;
            // The maximum length is segments times segment length. For example, 4 * 16 = 64.
            playerHero.ropeMaxLength = (short) (this.spriteParams[1] * this.spriteParams[3]);
            // The pivot is the rope's anchor in fixed point, the same posX and posY that drawRope
            // uses for its first segment.
            playerHero.pivotX = this.posX;
            playerHero.pivotY = this.posY;
            // The grab is armed but the length is not reset while the hero is swinging, or has
            // left the swing less than 15 steps ago. This keeps the swing from restarting at once.
            if (playerHero.currentState == 24 || (playerHero.previousState == 24 && playerHero.stepCounter < 15)) {
                return;
            }
            if (this.getAttr(16398) == 0) {
                playerHero.ropeLength = playerHero.ropeMaxLength;
            } else {
                playerHero.getBones(1, GameActor.tmpBoundsA);
                // drop is in pixels, from the anchor (posY >> 8) down to the top of the hero's
                // bone-1 box.
                final int drop = GameActor.tmpBoundsA[1] - (this.posY >> 8);
                // The length snaps down to whole segments. A 40-pixel drop with 16-pixel segments
                // gives 40 / 16 = 2 segments and length 32.
                this.spriteParams[2] = (short) (drop / this.spriteParams[3]);
                playerHero.ropeLength = (short) (this.spriteParams[2] * this.spriteParams[3]);
            }
        }
    }

    /**
     * When the hero's bone-1 box overlaps this zone's scene rectangle, the zone copies that
     * rectangle to the hero together with its type (actionId), facing and position. The edges are
     * stored in fixed point by shifting left 8. On the first tick a type-3 zone moves its own posY
     * one pixel above the rectangle top, so a top at 100 gives 99 << 8.
     */
    public void updateZone() {
        if (this.hasFlag(1074266112)) {
            if (this.actionId == 3) {
                readSceneRect(this.actorId, GameActor.tmpBoundsA);
                this.posY = GameActor.tmpBoundsA[1] - 1 << 8;
            }
            this.clearFlag(1074266112);
        }
        final Hero playerHero = GameCanvas.playerHero;
        readSceneRect(this.actorId, GameActor.tmpBoundsA);
        if (this.actionId == 3) {
            // For type 3 the test rectangle is raised 2 pixels on every tick, so the hero's box
            // counts as overlapping from up to 2 pixels above the real top edge.
            GameActor.tmpBoundsA[1] -= 2;
        }
        playerHero.getBones(1, GameActor.tmpBoundsB);
        // Type 4 ignores the zoneContact latch and triggers only while the hero is in state 20.
        // Every other type triggers only while zoneContact is still false.
        if ((!playerHero.zoneContact && this.actionId != 4) || (this.actionId == 4 && playerHero.currentState == 20)) {
            if (MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
                // A type-3 zone refuses a hero in state 5 or 6 whose box top is more than 20
                // pixels from the zone top. A hero 30 pixels away therefore returns without
                // latching, and only one near the top edge is taken.
                if (this.actionId == 3 && (playerHero.currentState == 5 || playerHero.currentState == 6) && Math.abs(GameActor.tmpBoundsA[1] - GameActor.tmpBoundsB[1]) > 20) {
                    return;
                }
                playerHero.zoneContact = true;
                playerHero.zoneType = (short) this.actionId;
                playerHero.zoneDirection = (short) this.dirSign();
                playerHero.zoneX = this.posX;
                playerHero.zoneY = this.posY;
                playerHero.zoneLeft = GameActor.tmpBoundsA[0] << 8;
                playerHero.zoneMinY = GameActor.tmpBoundsA[1] << 8;
                playerHero.zoneRight = GameActor.tmpBoundsA[2] << 8;
                playerHero.zoneBottom = GameActor.tmpBoundsA[3] << 8;
            }
        }
    }

    /**
     * At setup posX is snapped to the horizontal centre of the scene rectangle: a rectangle from
     * 96 to 112 gives (96 + 112) / 2 = 104 pixels, stored as 104 << 8. The hero receives the
     * rectangle's top and bottom in pixels, but the centred x in fixed point.
     */
    public void updatePole() {
        if (this.hasFlag(1074266112)) {
            readSceneRect(this.actorId, GameActor.tmpBoundsA);
            this.posX = (GameActor.tmpBoundsA[2] + GameActor.tmpBoundsA[0]) / 2 << 8;
            this.clearFlag(1074266112);
        }
        final Hero playerHero = GameCanvas.playerHero;
        playerHero.getBones(1, GameActor.tmpBoundsA);
        readSceneRect(this.actorId, GameActor.tmpBoundsB);
        // poleContact latches: once set, later overlaps are ignored until the hero clears it.
        if (!playerHero.poleContact) {
            if (MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
                playerHero.poleContact = true;
                playerHero.poleTop = GameActor.tmpBoundsB[1];
                playerHero.poleBottom = GameActor.tmpBoundsB[3];
                playerHero.poleX = this.posX;
                playerHero.poleDirection = (short) this.dirSign();
            }
        }
    }

    /**
     * Attributes 16398 to 16408 load once into spriteParams[0..10]. spriteParams[0], [1] and [10]
     * set bits 24, 25 and 27 of the hero's pendingFlags on every tick, wherever the hero is.
     * spriteParams[2], spriteParams[3] and actionId are merged in only while the hero's bone-1 box
     * overlaps this actor's rectangle. This routine only ORs bits in and never clears any.
     */
    public void updateCameraZone() {
        if (this.hasFlag(1074266112)) {
            this.spriteParams[0] = this.getAttr(16398);
            this.spriteParams[1] = this.getAttr(16399);
            this.spriteParams[2] = this.getAttr(16400);
            this.spriteParams[3] = this.getAttr(16401);
            this.spriteParams[4] = this.getAttr(16402);
            this.spriteParams[5] = this.getAttr(16403);
            this.spriteParams[6] = this.getAttr(16404);
            this.spriteParams[7] = this.getAttr(16405);
            this.spriteParams[8] = this.getAttr(16406);
            this.spriteParams[9] = this.getAttr(16407);
            this.spriteParams[10] = this.getAttr(16408);
            this.clearFlag(1074266112);
        }
        // A non-zero spriteParams[4] disables the whole camera zone every tick.
        if (this.spriteParams[4] != 0) {
            return;
        }
        if (this.spriteParams[0] != 0) {
            GameCanvas.playerHero.pendingFlags |= 0x1000000;
        }
        if (this.spriteParams[1] != 0) {
            GameCanvas.playerHero.pendingFlags |= 0x2000000;
        }
        if (this.spriteParams[10] != 0) {
            GameCanvas.playerHero.pendingFlags |= 0x8000000;
        }
        // With spriteParams[5] set, spriteParams[6..9] name up to four linked actors. Entries
        // below 0 are skipped, and the loop stops at the first linked actor found with positive
        // health.
        if (this.spriteParams[5] != 0) {
            boolean noneAlive = true;
            for (int i = 0; i < 4; ++i) {
                if (this.spriteParams[(byte) (6 + i)] >= 0) {
                    final GameActor linked = this.getOrSpawn(this.spriteParams[(byte) (6 + i)], false);
                    if (linked != null && linked.statValues[0] > 0) {
                        noneAlive = false;
                        break;
                    }
                }
            }
            // The first two camera locks switch off only when no linked actor is alive. While any
            // linked actor still has health they stay on.
            if (noneAlive) {
                this.spriteParams[1] = (this.spriteParams[0] = 0);
            }
        }
        GameCanvas.getActorRect(this.actorId, GameActor.tmpBoundsA);
        GameCanvas.playerHero.getBones(1, GameActor.tmpBoundsB);
        if (!MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
            return;
        }
        // The low four bits of spriteParams[2] go to bits 8 to 11, those of spriteParams[3] to
        // bits 0 to 3, and actionId to bit 24 and up. Values 3 and 5 with action 2 add 0x0305 |
        // 0x02000000, and values above 15 in the first two lose their upper bits.
        GameCanvas.playerHero.pendingFlags |= (this.spriteParams[2] & 0xF) << 8;
        GameCanvas.playerHero.pendingFlags |= (this.spriteParams[3] & 0xF);
        GameCanvas.playerHero.pendingFlags |= this.actionId << 24;
    }

    /**
     * Ground enemy that both strikes and shoots, run as a state machine over currentState. Its
     * states are 0 patrol or wait, 1 face the hero and choose, 2 walk back to savedX, 3 run with
     * action 11, 4 strike, 5 fire, 6 react to a hit or fall, 7 die and 9 wait out an alert. After
     * setup, every tick follows one order: leave if spawned and far off view, stop unless flag
     * -2147483640 is set, take the alert, take a pending hit, move, check for a fall, and sample
     * sight and contact. It then registers as a target, runs the state switch and finally calls
     * keepOutOfObstacle.
     */
    public void updateAi() {
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.statValues[0] = this.getAttr(16398);
                // A placed actor that starts in action 7 gets spriteParams[11] = 1. Each time it
                // gives up a chase it then goes back to standing in action 7 instead of patrolling
                // in action 10.
                if (this.actionId == 7) {
                    this.spriteParams[11] = 1;
                }
            } else {
                // A spawned actor has no placed attributes, so it gets fixed values: patrol
                // distance 50, hitTest value 10, range 30, shot wait 30, strike wait 25 and health
                // 30. Multiplied by 3, the two waits become 90 and 75 steps. spriteParams[6] = 1
                // skips the first-sight action 22.
                this.spriteParams[1] = 50;
                this.spriteParams[2] = 10;
                this.spriteParams[3] = 30;
                this.spriteParams[4] = 30;
                this.spriteParams[5] = 25;
                this.statValues[0] = 30;
                this.changeState(0);
                this.startAction(10);
                this.spriteParams[6] = 1;
            }
            this.selectSlot(WeaponData.enemyWeaponRows[0]);
            this.jump();
            this.changeState(0);
            this.clearFlag(1074266112);
            return;
        }
        // Only spawned actors (negative actorId) are removed once outOfBounds reports them beyond
        // the 150 and 100 margins; placed actors stay alive anywhere.
        if (this.actorId < 0 && this.outOfBounds(150, 100)) {
            this.despawn(false);
            return;
        }
        // Until flag -2147483640 is set, the actor does nothing at all, not even move. updateSpawn
        // sets this flag on each actor it releases.
        if (!this.hasFlag(-2147483640)) {
            return;
        }
        final Hero playerHero = GameCanvas.playerHero;
        // For a living actor the alert interrupts any state except 9 and starts action 20. While
        // alertTimer stays positive, the check does not restart the state only because
        // currentState is already 9.
        if (GameCanvas.alertTimer > 0 && this.statValues[0] > 0 && this.currentState != 9) {
            this.changeState(9);
            this.startAction(20);
        }
        // The hit flag from receiveHit is consumed exactly once. Health of 0 or less sends the
        // actor to state 7, with action 16 if it faces the hero or 18 if hit from behind.
        // Otherwise it enters state 6 and sets flag 1107296256, which case 6 clears when the
        // reaction action ends.
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                this.changeState(7);
                if (this.isFacing(playerHero)) {
                    this.startAction(16);
                } else {
                    this.startAction(18);
                }
            } else {
                this.changeState(6);
                this.setFlag(1107296256);
                if (this.actionId == 4) {
                    this.moveMode &= 0xFEFFFFFF;
                }
            }
        }
        this.move();
        // After move, if both flagSolid and flagHazard are false, the fall reaction starts in
        // state 6 with action 5. Actions 4 and 5 are left out so that a fall already under way is
        // not restarted on every tick.
        if (!GameActor.flagSolid && !GameActor.flagHazard && this.actionId != 4 && this.actionId != 5) {
            this.changeState(6);
            this.startAction(5);
            this.moveMode &= 0xFEFFFFFF;
        }
        // stepCounter grows by getSpeedFactor rather than by 1, so every wait below that is
        // measured in steps scales with that factor.
        this.stepCounter += this.getSpeedFactor();
        // During action 8 the actor looks behind itself by passing the reversed direction. The
        // vertical window is three tile heights.
        final boolean hasLineOfSight = this.hasLineOfSight((this.actionId == 8) ? (-this.dirSign()) : this.dirSign(), TileMapRenderer.tileHeight * 3);
        final boolean collidesWith = this.collidesWith(playerHero);
        // actionEnded is sampled once, before the switch. A branch that starts a new action on
        // this tick still sees the old value for the rest of the switch.
        final boolean actionEnded = this.hasFlag(1140850688);
        // Only a living actor offers itself as the hero's front or back target, so a dying actor
        // stops putting itself forward.
        if (this.statValues[0] > 0) {
            this.registerNearest();
        }
        switch (this.currentState) {
            case 0: {
                // When action 21 ends, the actor snaps into patrol facing the hero. If
                // findAtSide(0, -1) returns another actor, minOffset separates the two. The other
                // actor is moved when a ceiling or wall flag is set, and this one is moved
                // otherwise.
                if (this.actionId == 21 && actionEnded) {
                    this.changeState(0);
                    this.startAction(7);
                    this.turnToward(playerHero);
                    this.spriteParams[6] = 1;
                    final GameActor findAtSide = this.findAtSide(0, -1);
                    if (findAtSide != null) {
                        if (GameActor.flagCeiling || GameActor.flagWall) {
                            findAtSide.posX = this.minOffset(this);
                            break;
                        }
                        this.posX = this.minOffset(findAtSide);
                        break;
                    }
                    break;
                }
                // A patrol in action 10 stops where isBlocked reports the limit and waits in
                // action 7 with spriteParams[12] = 1. After 90 steps of waiting it mirrors and
                // patrols back the other way.
                if (this.actionId == 10) {
                    if (this.isBlocked(this.spriteParams[1])) {
                        this.startAction(7);
                        this.spriteParams[12] = 1;
                        this.stepCounter = 0;
                    }
                }
                else if (this.actionId == 7 && this.spriteParams[12] > 0 && actionEnded && this.stepCounter >= 90) {
                    this.mirrorHorizontal();
                    this.startAction(10);
                    this.spriteParams[12] = 0;
                }
                // Engaging needs the current action to have ended plus one trigger: a positive
                // threatCount, contact with the hero, or sight outside action 8. In range, the
                // strike timer starts full (3 * spriteParams[5]), so state 1 strikes on its first
                // check. Out of range, an actor that has seen the hero before starts halfway to a
                // shot, 30 * 3 / 2 = 45 of 90 steps, and a first sighting plays action 22 first.
                if (actionEnded && (GameCanvas.threatCount > 0 || collidesWith || (hasLineOfSight && this.actionId != 8))) {
                    this.turnToward(playerHero);
                    this.changeState(1);
                    if (this.isInRange(this.spriteParams[3])) {
                        this.startAction(7);
                        this.stepCounter = 3 * this.spriteParams[5];
                        this.spriteParams[6] = 1;
                        break;
                    }
                    if (this.spriteParams[6] != 0) {
                        this.startAction(7);
                        this.stepCounter = this.spriteParams[4] * 3 / 2;
                        break;
                    }
                    this.startAction(22);
                    this.spriteParams[6] = 1;
                    break;
                }
                break;
            }
            case 1: {
                // State 1 turns toward the hero on every tick, but it decides only when action 9
                // or 7 ends. The end flag is then cleared so the same end is not handled twice.
                if (!this.isFacing(playerHero)) {
                    this.turnToward(playerHero);
                }
                if (this.actionId == 22 && actionEnded) {
                    this.startAction(9);
                    break;
                }
                if ((this.actionId == 9 || this.actionId == 7) && actionEnded) {
                    this.clearFlag(1140850688);
                    if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                        this.changeState(0);
                        if (this.spriteParams[11] > 0) {
                            this.startAction(7);
                            break;
                        }
                        this.startAction(10);
                        break;
                    }
                    else if (this.isInRange(this.spriteParams[3])) {
                        // Action 9 follows the first-sight action 22, so it strikes at once
                        // without waiting for the timer.
                        if ((this.actionId == 9 || this.stepCounter >= this.spriteParams[5] * 3)) {
                            this.changeState(4);
                            this.startAction(14);
                            break;
                        }
                        break;
                    }
                    else {
                        final boolean outsideBounds = this.isOutsideBounds();
                        // After two finished volleys, counted in spriteParams[10] by state 5, the
                        // actor may run at the hero instead of firing. This needs a roll over 55,
                        // the hero at least 60 pixels away (15360 >> 8), the actor inside its
                        // scene rectangle, no wall flag and flagLeftEdge set.
                        if (this.spriteParams[10] >= 2 && MathUtil.randomRange(0, 100) > 55 && Math.abs(playerHero.posX - this.posX) >= 15360 && !outsideBounds && !GameActor.flagWall && GameActor.flagLeftEdge) {
                            this.changeState(3);
                            this.startAction(11);
                            break;
                        }
                        if ((this.actionId == 9 || this.stepCounter >= this.spriteParams[4] * 3)) {
                            this.changeState(5);
                            // A roll over 50 picks action 13, otherwise 15. Both fire through
                            // state 5 on any frame with a live bone-2 box.
                            if (MathUtil.randomRange(0, 100) > 50) {
                                this.startAction(13);
                                break;
                            }
                            this.startAction(15);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                else {
                    break;
                }
            }
            case 2: {
                // The walk home goes on until the actor is within spriteParams[1] pixels of
                // savedX, compared in fixed point, so 50 pixels means 12800 units. Arriving sets
                // ticks back to 0, and receiveHit then accepts damage again.
                if (Math.abs(this.savedX - this.posX) > this.spriteParams[1] << 8) {
                    break;
                }
                this.changeState(0);
                if (this.spriteParams[11] > 0) {
                    this.startAction(7);
                }
                else {
                    this.startAction(10);
                }
                this.ticks = 0;
                break;
            }
            case 3: {
                // A bone-2 box with zero width or height means the current frame has no attack
                // box, so shots spawn only on frames that define one.
                this.getBones(2, GameActor.tmpBoundsA);
                if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    this.spawnShot();
                }
                // While the actor is inside its rectangle with no wall and flagLeftEdge set, state
                // 3 keeps running. It drops back to patrol if the hero is lost, or turns to the
                // strike wait when the hero comes in range.
                if (!this.isOutsideBounds() && !GameActor.flagWall && GameActor.flagLeftEdge) {
                    if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                        this.changeState(0);
                        if (this.spriteParams[11] > 0) {
                            this.startAction(7);
                            break;
                        }
                        this.startAction(10);
                        break;
                    }
                    if (this.isInRange(this.spriteParams[3])) {
                        this.changeState(1);
                        this.startAction(7);
                        this.stepCounter = this.spriteParams[5] * 3;
                    }
                    break;
                }
                // Leaving the rectangle or reaching a wall or edge with no sight of the hero sends
                // the actor home. It faces savedX, mirroring when savedX lies behind it. ticks =
                // 1000 makes receiveHit refuse damage until case 2 sets it back to 0.
                if (GameCanvas.threatCount <= 0 && !hasLineOfSight) {
                    this.changeState(2);
                    this.startAction(10);
                    if ((this.savedX - this.posX) * this.dirSign() < 0) {
                        this.mirrorHorizontal();
                    }
                    this.ticks = 1000;
                    break;
                }
                this.changeState(1);
                this.startAction(7);
                break;
            }
            case 4: {
                // strikePlayer runs on every tick of state 4, so the hit test follows the
                // animation frame by frame.
                this.strikePlayer(playerHero);
                if (actionEnded) {
                    this.changeState(1);
                    this.startAction(7);
                    break;
                }
                break;
            }
            case 5: {
                this.getBones(2, GameActor.tmpBoundsA);
                if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    this.spawnShot();
                }
                // Each end of the firing action counts one shot in spriteParams[9]. After the
                // second shot the count goes back to 0, spriteParams[10] gains one finished volley
                // and the actor returns to state 1.
                if (actionEnded) {
                    this.clearFlag(1140850688);
                    ++this.spriteParams[9];
                    if (this.spriteParams[9] >= 2) {
                        this.spriteParams[9] = 0;
                        ++this.spriteParams[10];
                        this.changeState(1);
                        this.startAction(7);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // The same despawn check appears again under actionEnded. Either one can remove the
                // actor during a fall once it is out of view.
                if ((this.actionId == 4 || this.actionId == 5) && this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                if (actionEnded) {
                    // spriteParams[6] = 1 marks the hero as already seen, so later engagements
                    // skip the first-sight action.
                    this.spriteParams[6] = 1;
                    // Ended hit and fall actions chain from 2 to 6 and from 6 to 12. Actions 4 and
                    // 5 stay until the actor leaves the view and despawns. Any other ended action
                    // picks the next move: a roll over 40 rejoins state 1. Otherwise the actor
                    // turns to the hero and either strikes if in range, with stepCounter at half
                    // the strike wait, or fires.
                    if (this.actionId == 2) {
                        this.startAction(6);
                    }
                    else if (this.actionId == 6) {
                        this.startAction(12);
                    }
                    else if (this.actionId == 4 || this.actionId == 5) {
                        if (this.outOfBounds(0, 0)) {
                            this.despawn(false);
                        }
                    }
                    else if (MathUtil.randomRange(0, 100) > 40) {
                        this.changeState(1);
                        this.startAction(7);
                    }
                    else {
                        this.turnToward(playerHero);
                        if (this.isInRange(this.spriteParams[3])) {
                            this.changeState(4);
                            this.startAction(14);
                            this.stepCounter = this.spriteParams[5] * 3 / 2;
                        }
                        else {
                            this.changeState(5);
                            if (MathUtil.randomRange(0, 100) > 50) {
                                this.startAction(13);
                            }
                            else {
                                this.startAction(15);
                            }
                        }
                    }
                    // Clearing 1107296256 undoes the flag set when the hit was taken. It happens
                    // only on the tick the reaction action ends.
                    this.clearFlag(1107296256);
                    break;
                }
                break;
            }
            case 7: {
                if (actionEnded) {
                    if (this.actionId == 16) {
                        this.startAction(17);
                        break;
                    }
                    if (this.actionId == 18) {
                        this.startAction(19);
                        break;
                    }
                    // Any death action other than 16 or 18 despawns when its animation ends, and
                    // the routine returns so keepOutOfObstacle never runs on a removed actor.
                    this.despawn(false);
                    return;
                }
                break;
            }
            case 9: {
                // The alert lasts 240 steps of stepCounter. After that the actor stands in state 0
                // with action 7.
                if (this.stepCounter >= 240) {
                    this.changeState(0);
                    this.startAction(7);
                    break;
                }
                break;
            }
        }
        // keepOutOfObstacle runs after every branch that did not return, so overlaps are resolved
        // after each move.
        this.keepOutOfObstacle();
    }

    /**
     * The probe direction is the whole-pixel part of velX, then of bumpX, then the facing. A velX
     * of 300 gives 1. A velX of 100 gives 0 and falls through to bumpX, while -100 gives -1
     * because the shift rounds toward negative infinity. If findAtSide(direction, 19) returns an
     * actor, this actor is placed at minOffset from it.
     */
    public void keepOutOfObstacle() {
        int n = this.velX >> 8;
        if (n == 0) {
            n = this.bumpX >> 8;
        }
        if (n == 0) {
            n = this.dirSign();
        }
        final GameActor findAtSide = this.findAtSide(n, 19);
        if (findAtSide != null) {
            this.posX = this.minOffset(findAtSide);
        }
    }

    /**
     * Spawned actors have no scene rectangle and always count as inside. Placed actors are outside
     * when their pixel x is at or beyond either side edge of their rectangle, so for a rectangle
     * from 32 to 160, an x of 160 already counts.
     */
    public boolean isOutsideBounds() {
        boolean outside;
        if (this.actorId < 0) {
            outside = false;
        }
        else {
            GameActor.readSceneRect(this.actorId, GameActor.tmpBoundsA);
            outside = this.posX >> 8 <= GameActor.tmpBoundsA[0] || this.posX >> 8 >= GameActor.tmpBoundsA[2];
        }
        return outside;
    }

    /**
     * Shooting enemy with the same tick order as updateAi. Its states are 0 patrol or watch, 1 aim
     * and choose, 2 retreat (action 14 then 15), 3 action 27 entered on flagCrossWater, during
     * which hits are refused, 4 a burst through actions 11, 12 and 18, 5 a one-time support call,
     * 6 a standing volley, 7 hit or fall reaction, 8 death and 9 alert. Placed actors also read
     * attributes 16404 to 16411 into spriteParams[9..15] and [19]. spriteParams[16] to [18] are
     * counters kept by the states.
     */
    public void updateRanged() {
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.statValues[0] = this.getAttr(16398);
                this.spriteParams[9] = this.getAttr(16404);
                this.spriteParams[10] = this.getAttr(16405);
                this.spriteParams[11] = this.getAttr(16406);
                this.spriteParams[12] = this.getAttr(16407);
                this.spriteParams[13] = this.getAttr(16408);
                this.spriteParams[14] = this.getAttr(16409);
                this.spriteParams[15] = this.getAttr(16410);
                this.spriteParams[19] = this.getAttr(16411);
                // Starting in action 7 sets spriteParams[21], which makes a watcher. In state 0 it
                // switches between actions 7 and 8 instead of patrolling.
                if (this.actionId == 7) {
                    this.spriteParams[21] = 1;
                }
            }
            else {
                // Spawned defaults: spriteParams[10] = 45 would space a watcher's glances 135
                // steps apart. The value -1 in [11] and [15] means there are no linked actors to
                // wake, and [9] = 0 turns off the support call.
                this.spriteParams[1] = 50;
                this.spriteParams[2] = 10;
                this.spriteParams[3] = 30;
                this.spriteParams[4] = 30;
                this.spriteParams[5] = 25;
                this.statValues[0] = 30;
                this.spriteParams[9] = 0;
                this.spriteParams[10] = 45;
                this.spriteParams[11] = -1;
                this.spriteParams[15] = -1;
                this.changeState(0);
                this.startAction(13);
            }
            // Slot 1 of WeaponData.enemyWeaponRows belongs to this ranged class. The other classes use
            // slots 0, 2 and 3.
            this.selectSlot(WeaponData.enemyWeaponRows[1]);
            this.changeState(0);
            this.jump();
            this.clearFlag(1074266112);
            return;
        }
        if (this.actorId < 0 && this.outOfBounds(150, 100)) {
            this.despawn(false);
            return;
        }
        if (!this.hasFlag(-2147483640)) {
            return;
        }
        if (GameCanvas.alertTimer > 0 && this.statValues[0] > 0 && this.currentState != 9) {
            this.changeState(9);
            this.startAction(26);
        }
        final Hero playerHero = GameCanvas.playerHero;
        // Death here is state 8, with action 21 facing the hero or 23 from behind, and the hit
        // reaction is state 7. The flag handling is otherwise the same as in updateAi.
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                this.changeState(8);
                if (this.isFacing(playerHero)) {
                    this.startAction(21);
                }
                else {
                    this.startAction(23);
                }
            } else {
                this.setFlag(1107296256);
                this.changeState(7);
                if (this.actionId == 4) {
                    this.moveMode &= 0xFEFFFFFF;
                }
            }
        }
        this.move();
        if (!GameActor.flagSolid && !GameActor.flagHazard && this.actionId != 4 && this.actionId != 5) {
            this.changeState(7);
            this.startAction(5);
            this.moveMode &= 0xFEFFFFFF;
        }
        final boolean hasLineOfSight = this.hasLineOfSight((this.actionId == 8) ? (-this.dirSign()) : this.dirSign(), TileMapRenderer.tileHeight * 3);
        this.stepCounter += this.getSpeedFactor();
        final boolean collidesWith = this.collidesWith(playerHero);
        final boolean actionEnded = this.hasFlag(1140850688);
        if (this.statValues[0] > 0) {
            this.registerNearest();
        }
        switch (this.currentState) {
            case 0: {
                // A patrol in action 13 that reaches its limit waits in action 7 with
                // spriteParams[20] = 1 and mirrors back after more than 90 steps. A watcher
                // instead switches to action 8 after spriteParams[10] * 3 steps and returns to 7
                // when 8 ends.
                if (this.actionId == 13) {
                    if (this.isBlocked(this.spriteParams[1])) {
                        this.startAction(7);
                        this.spriteParams[20] = 1;
                        this.stepCounter = 0;
                    }
                }
                else if (this.actionId == 7) {
                    if (this.spriteParams[21] == 1 && actionEnded && this.stepCounter > this.spriteParams[10] * 3) {
                        this.startAction(8);
                        this.stepCounter = 0;
                    }
                    else if (this.spriteParams[21] == 0 && this.spriteParams[20] > 0 && actionEnded && this.stepCounter > 90) {
                        this.mirrorHorizontal();
                        this.startAction(13);
                        this.spriteParams[20] = 0;
                    }
                }
                else if (this.actionId == 8 && actionEnded) {
                    this.startAction(7);
                    this.stepCounter = 0;
                }
                // Unless the current action has just ended, only action 8 looks for the hero on
                // every tick.
                if (!actionEnded && this.actionId != 8) {
                    break;
                }
                // The actor keeps waiting when there is no threat and no contact, and either it
                // sees nothing or it has been in action 8 for 9 steps or fewer. That short window
                // delays the reaction after it starts looking behind.
                if (GameCanvas.threatCount <= 0 && (!hasLineOfSight || (this.actionId == 8 && this.stepCounter <= 9)) && !collidesWith) {
                    break;
                }
                this.turnToward(playerHero);
                this.changeState(1);
                if (this.spriteParams[6] == 0) {
                    this.startAction(28);
                    this.spriteParams[6] = 1;
                    break;
                }
                this.startAction(7);
                break;
            }
            case 1: {
                if (!this.isFacing(playerHero)) {
                    this.turnToward(playerHero);
                }
                if (this.actionId == 28 && actionEnded) {
                    this.startAction(7);
                }
                if (this.actionId == 11 && actionEnded) {
                    this.startAction(12);
                }
                // When the hero is lost, actions 7 and 9 return to state 0. Action 12 does not; it
                // either drops to action 7 or carries on to the attack checks below.
                if ((this.actionId == 7 || this.actionId == 9 || this.actionId == 12) && actionEnded) {
                    if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                        if (this.actionId != 12) {
                            this.changeState(0);
                            if (this.spriteParams[21] > 0) {
                                this.startAction(7);
                                break;
                            }
                            this.startAction(13);
                            break;
                        }
                        // while aiming, keep the shot only if the hero is still level and in front
                        if (Math.abs(playerHero.posY - this.posY) > 4096 || !this.isFacing(playerHero)) {
                            this.startAction(7);
                            break;
                        }
                    }
                    // The support call happens once: state 5 sets spriteParams[16] to 1 when its
                    // action ends, and this test requires 0.
                    if (this.spriteParams[9] != 0 && this.spriteParams[16] == 0 && hasLineOfSight) {
                        this.changeState(5);
                        this.startAction(10);
                        break;
                    }
                    // From an aim in action 12, the shot is action 18 when castSegment between the
                    // two box middles returns -1 and action 19 otherwise. From action 7 or 9 it is
                    // action 16.
                    if (this.stepCounter >= this.spriteParams[4] * 3 || this.actionId == 9) {
                        this.changeState(6);
                        if (this.actionId == 12) {
                            this.getBones(1, GameActor.tmpBoundsA);
                            playerHero.getBones(1, GameActor.tmpBoundsB);
                            // (top + bottom) << 7 is the vertical middle of a box already in fixed
                            // point: a box from 40 to 80 gives 120 << 7 = 15360, which is 60 << 8.
                            if (this.castSegment(this.posX, GameActor.tmpBoundsA[1] + GameActor.tmpBoundsA[3] << 7, playerHero.posX, GameActor.tmpBoundsB[1] + GameActor.tmpBoundsB[3] << 7, false) == -1) {
                                this.startAction(18);
                                break;
                            }
                            this.startAction(19);
                            break;
                        }
                        else {
                            this.startAction(16);
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 2: {
                // flagCrossWater turns the retreat into state 3 with action 27. Flag 1107296256 is
                // set here and cleared when state 3 ends.
                if (GameActor.flagCrossWater) {
                    this.changeState(3);
                    this.startAction(27);
                    this.setFlag(1107296256);
                    break;
                }
                if (this.actionId == 14 && actionEnded) {
                    this.startAction(15);
                }
                final boolean outsideBounds = this.isOutsideBounds();
                // The retreat ends within 5 pixels of either view edge, at a wall, without
                // flagLeftEdge or outside the scene rectangle. The actor then turns back to the
                // hero in state 1.
                if (this.posX >> 8 <= GameCanvas.viewRect[0] + 5 || this.posX >> 8 >= GameCanvas.viewRect[2] - 5 || GameActor.flagWall || !GameActor.flagLeftEdge || outsideBounds) {
                    this.changeState(1);
                    this.startAction(7);
                    this.turnToward(playerHero);
                    break;
                }
                break;
            }
            case 3: {
                // ticks is held at 1 on every tick of state 3, so receiveHit refuses all damage
                // until the action ends and ticks is set back to 0.
                this.ticks = 1;
                if (actionEnded) {
                    this.changeState(4);
                    this.setActionAt(11, 8, -1);
                    // The mirror makes the actor face back the way it came before the burst in
                    // state 4 begins.
                    this.mirrorHorizontal();
                    this.clearFlag(1107296256);
                    this.ticks = 0;
                    break;
                }
                break;
            }
            case 4: {
                this.getBones(2, GameActor.tmpBoundsA);
                // In state 4 only action 18 spawns shots, on frames with a live bone-2 box. Two
                // ends of 18 make one burst: spriteParams[17] goes back to 0, spriteParams[18]
                // gains one, and the actor returns to action 12 with stepCounter 0. The next 18
                // therefore waits spriteParams[5] * 3 steps again, and a hero who is no longer in
                // front ends the state.
                if (this.actionId == 18 && GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    this.spawnShot();
                }
                if (actionEnded) {
                    if (this.actionId == 11) {
                        this.startAction(12);
                        break;
                    }
                    if (this.actionId == 12) {
                        if (!this.isFacing(playerHero)) {
                            this.changeState(1);
                            this.startAction(7);
                            break;
                        }
                        if (this.stepCounter >= this.spriteParams[5] * 3) {
                            this.startAction(18);
                            break;
                        }
                        break;
                    }
                    else if (this.actionId == 18) {
                        this.clearFlag(1140850688);
                        ++this.spriteParams[17];
                        if (this.spriteParams[17] >= 2) {
                            this.startAction(12);
                            this.stepCounter = 0;
                            this.spriteParams[17] = 0;
                            ++this.spriteParams[18];
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 5: {
                // When the support action ends, the actors named in spriteParams[11] and [15] are
                // fetched with getOrSpawn and started in action 5. If flags [13] and [14] are set,
                // spawn is also called with spriteParams[12] at the left and right view edges, at
                // this actor's height.
                if (actionEnded) {
                    this.changeState(1);
                    this.startAction(7);
                    this.spriteParams[16] = 1;
                    if (this.spriteParams[11] >= 0) {
                        final GameActor linked = this.getOrSpawn(this.spriteParams[11], true);
                        if (linked != null) {
                            linked.startAction(5);
                        }
                    }
                    if (this.spriteParams[15] >= 0) {
                        final GameActor linked = this.getOrSpawn(this.spriteParams[15], true);
                        if (linked != null) {
                            linked.startAction(5);
                        }
                    }
                    if (this.spriteParams[13] == 1) {
                        spawn(this.spriteParams[12], -1, GameCanvas.viewRect[0] << 8, this.posY, false);
                    }
                    if (this.spriteParams[14] == 1) {
                        spawn(this.spriteParams[12], -1, GameCanvas.viewRect[2] << 8, this.posY, true);
                    }
                    break;
                }
                break;
            }
            case 6: {
                this.getBones(2, GameActor.tmpBoundsA);
                if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    this.spawnShot();
                }
                if (actionEnded) {
                    this.getBones(1, GameActor.tmpBoundsA);
                    playerHero.getBones(1, GameActor.tmpBoundsB);
                    // castSegment is computed before the action checks so every branch below can
                    // use it. It runs between the vertical middles of the two bone-1 boxes.
                    final int castSegment = this.castSegment(this.posX, GameActor.tmpBoundsA[1] + GameActor.tmpBoundsA[3] << 7, playerHero.posX, GameActor.tmpBoundsB[1] + GameActor.tmpBoundsB[3] << 7, false);
                    // After action 25 the actor stays in state 6 and starts action 7, so the next
                    // end counts as a shot cycle again.
                    if (this.actionId == 25) {
                        this.startAction(7);
                        break;
                    }
                    this.clearFlag(1140850688);
                    ++this.spriteParams[17];
                    // Two ends make one volley in spriteParams[18], and four volleys of action 16
                    // play action 25 and reset the count. Otherwise the actor returns to state 1
                    // with stepCounter 0 and chooses. After 16, a blocked segment (-1) aims with
                    // 11, and else a roll under 35 goes to 7 and the rest aim with 11. After 19, a
                    // roll under 70 goes to 7. After 18, a blocked segment aims again with 12.
                    if (this.spriteParams[17] >= 2) {
                        this.spriteParams[17] = 0;
                        ++this.spriteParams[18];
                        if (this.spriteParams[18] >= 4 && this.actionId == 16) {
                            this.startAction(25);
                            this.spriteParams[18] = 0;
                            break;
                        }
                        this.stepCounter = 0;
                        this.changeState(1);
                        if (this.actionId == 16) {
                            if (castSegment == -1) {
                                this.startAction(11);
                                break;
                            }
                            if (MathUtil.randomRange(0, 100) < 35) {
                                this.startAction(7);
                                break;
                            }
                            this.startAction(11);
                            break;
                        }
                        else {
                            if (this.actionId == 19) {
                                if (MathUtil.randomRange(0, 100) < 70) {
                                    this.startAction(7);
                                    break;
                                }
                                this.startAction(12);
                                break;
                            }
                            else {
                                if (this.actionId == 18) {
                                    if (castSegment == -1) {
                                        this.startAction(12);
                                        break;
                                    }
                                    this.startAction(7);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 7: {
                if ((this.actionId == 4 || this.actionId == 5) && this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                if (actionEnded) {
                    final boolean outsideBounds = this.isOutsideBounds();
                    this.spriteParams[6] = 1;
                    // A hit taken in state 4 goes back to state 4 in action 12 once the reaction
                    // ends, so the burst continues.
                    if (this.previousState == 4) {
                        this.changeState(4);
                        this.startAction(12);
                        break;
                    }
                    if (this.actionId == 2) {
                        this.startAction(6);
                    }
                    else if (this.actionId == 6) {
                        this.startAction(20);
                    }
                    else if (this.actionId == 4 || this.actionId == 5) {
                        if (this.outOfBounds(0, 0)) {
                            this.despawn(false);
                        }
                    }
                    else if ((MathUtil.randomRange(0, 100) <= 35 && this.statValues[0] >= 11 && this.previousState != 2) || GameActor.flagCeiling || !GameActor.flagRightEdge || outsideBounds) {
                        if (MathUtil.randomRange(0, 100) > 65) {
                            this.turnToward(playerHero);
                            this.changeState(6);
                            this.startAction(16);
                        }
                        else {
                            this.changeState(1);
                            this.startAction(7);
                        }
                    }
                    else {
                        this.changeState(2);
                        this.startAction(14);
                        if (this.isFacing(playerHero)) {
                            this.mirrorHorizontal();
                        }
                    }
                    this.clearFlag(1107296256);
                    break;
                }
                break;
            }
            case 8: {
                if (actionEnded) {
                    if (this.actionId == 21) {
                        this.startAction(22);
                        break;
                    }
                    if (this.actionId == 23) {
                        this.startAction(24);
                        break;
                    }
                    this.despawn(false);
                    return;
                }
                break;
            }
            case 9: {
                if (this.stepCounter >= 240) {
                    this.changeState(0);
                    this.startAction(7);
                    break;
                }
                break;
            }
        }
        this.keepOutOfObstacle();
    }

    /**
     * One class covers both a door and a spawner, chosen by spriteParams[0] and [1]. Actions form
     * a cycle: 6 is idle, 5 opens and 4 is active, and an ended 7 returns to 6. In action 4 a door
     * reports itself to the hero on contact. A spawner instead releases the actors listed in
     * spriteParams[3..5], at most one per tick and each after spriteParams[2] * 3 steps.
     */
    public void updateSpawn() {
        if (this.hasFlag(1074266112)) {
            this.spriteParams[0] = this.getAttr(16398);
            this.spriteParams[1] = this.getAttr(16399);
            this.spriteParams[2] = this.getAttr(16400);
            this.spriteParams[3] = this.getAttr(16401);
            this.spriteParams[4] = this.getAttr(16402);
            this.spriteParams[5] = this.getAttr(16403);
            this.spriteParams[6] = this.getAttr(16404);
            this.spriteParams[7] = this.getAttr(16405);
            // count the configured spawn slots
            for (int i = 0; i < 3; ++i) {
                if (this.spriteParams[(byte) (3 + i)] >= 0) {
                    ++this.spriteParams[9];
                }
            }
            this.clearFlag(1074266112);
            return;
        }
        final Hero playerHero = GameCanvas.playerHero;
        this.stepCounter += this.getSpeedFactor();
        if (this.actionId == 6) {
            // Only a door (spriteParams[0] set) opens into action 5 when the hero overlaps it. A
            // spawner waits in action 6.
            if (this.spriteParams[0] != 0 && this.overlapsBox(playerHero)) {
                this.startAction(5);
            }
            return;
        }
        if (this.actionId == 7) {
            if (this.hasFlag(1140850688)) {
                this.startAction(6);
            }
            return;
        }
        if (this.actionId == 4) {
            if (this.spriteParams[0] != 0) {
                if (this.collidesWith(playerHero)) {
                    playerHero.atDoor = true;
                    // spriteParams[7] > 0 marks the door as ending the mission. doorX is this
                    // door's position. A negative spriteParams[6] returns before doorTargetX and
                    // doorTargetY are written, so they keep whatever they held.
                    if (this.spriteParams[7] > 0) {
                        playerHero.doorEndsMission = true;
                    }
                    else {
                        playerHero.doorEndsMission = false;
                    }
                    playerHero.doorX = this.posX;
                    if (this.spriteParams[6] < 0) {
                        return;
                    }
                    final GameActor exitDoor = this.getOrSpawn(this.spriteParams[6], true);
                    if (exitDoor != null) {
                        playerHero.doorTargetX = exitDoor.posX;
                        playerHero.doorTargetY = exitDoor.posY;
                    }
                    else {
                        // When no exit actor can be fetched, the hero's target is this door's own
                        // position.
                        playerHero.doorTargetX = this.posX;
                        playerHero.doorTargetY = this.posY;
                        System.out.println("\u65e0\u6cd5\u6fc0\u6d3bexitDoor!!");
                    }
                }
            }
            else if (this.spriteParams[1] != 0 && this.spriteParams[8] < this.spriteParams[9] && this.stepCounter >= this.spriteParams[2] * 3) {
                // The loop starts at the next unreleased index. The first entry that getOrSpawn
                // returns restarts the timer, advances spriteParams[8] by one and returns, so
                // three listed actors take three timer periods. Each released actor faces the
                // hero, gets flag -2147483640 so that its own routine starts running, and restarts
                // its current action.
                for (int i = this.spriteParams[8]; i < this.spriteParams[9]; ++i) {
                    if (this.spriteParams[(byte) (3 + i)] >= 0) {
                        final GameActor spawned = this.getOrSpawn(this.spriteParams[(byte) (3 + i)], true);
                        if (spawned != null) {
                            spawned.turnToward(playerHero);
                            spawned.setFlag(-2147483640);
                            spawned.startAction(spawned.actionId);
                            this.stepCounter = 0;
                            ++this.spriteParams[8];
                            return;
                        }
                    }
                }
            }
            return;
        }
        if (this.actionId == 5) {
            if (this.hasFlag(1140850688)) {
                this.startAction(4);
                // Setting stepCounter to the full interval makes the first release happen on the
                // next tick in action 4. With spriteParams[2] = 10, later releases come every 30
                // steps.
                this.stepCounter = this.spriteParams[2] * 3;
            }
            return;
        }
    }

    /**
     * An object the hero or shots can knock down. Health comes from attribute 16399. Action 0 is
     * upright, and actions 1 and 3 are falls to either side; when a fall ends the actor moves to
     * action + 1 (2 or 4), which is also written to attribute 7. Damage to zero picks the side
     * from spriteParams[10], which updateImpact sets to 1 for a shot travelling left.
     */
    public void updateTrigger() {
        final Hero playerHero = GameCanvas.playerHero;
        if (this.hasFlag(1074266112)) {
            this.statValues[0] = this.getAttr(16399);
            this.spriteParams[9] = this.getAttr(16398);
            this.clearFlag(1074266112);
        }
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                if (this.spriteParams[10] > 0) {
                    this.startAction(3);
                }
                else {
                    this.startAction(1);
                }
            }
        }
        if (this.actionId == 0) {
            // Any overlap tells the hero it is at a trigger and gives it this actorId. Only a hero
            // in state 46 can knock it over, and only when the hero's bone-2 box meets this
            // actor's bone-1 box.
            if (this.overlapsBox(playerHero)) {
                playerHero.atTrigger = true;
                playerHero.triggerId = this.actorId;
                if (playerHero.currentState == 46) {
                    this.getBones(1, GameActor.tmpBoundsA);
                    playerHero.getBones(2, GameActor.tmpBoundsB);
                    if (MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
                        // It falls away from the hero: a hero to the left starts action 1, and any
                        // other position starts action 3.
                        if (playerHero.posX < this.posX) {
                            this.startAction(1);
                        }
                        else {
                            this.startAction(3);
                        }
                    }
                }
            }
        }
        else if (this.actionId == 1 || this.actionId == 3) {
            // During a fall a class-19 actor tests every living actor whose class entry has bit 1,
            // using attribute 16398 for hitTest, and starts action 2 on each one hit. The scan
            // repeats on every tick of the fall, so the same actor can be restarted in action 2
            // many times.
            if (this.classId == 19) {
                for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
                    final GameActor gameActor = GameCanvas.actors[i];
                    if ((GameCanvas.actorClasses[gameActor.classId] & 1) != 0 && gameActor.statValues[0] > 0 && this.hitTest(gameActor, this.getAttr(16398))) {
                        gameActor.startAction(2);
                    }
                }
            }
            if (this.hasFlag(1140850688)) {
                // startAction runs first, so attribute 7 records the new action, 2 or 4.
                this.startAction(this.actionId + 1);
                this.setAttr((short) 7, this.actionId);
            }
        }
    }

    /**
     * Three kinds of pickup sit in actions 66, 68 and 70. After collection each plays the next
     * action (67, 69 or 71) and despawns when that action ends. 66 refills the hero's
     * statValues[11] and [10] from columns 4 and 5 of the weaponStats row for the hero's weapon
     * (statValues[13]). 68 heals by spriteParams[0], and 70 scores spriteParams[1].
     */
    public void updatePickup() {
        if (this.hasFlag(1074266112)) {
            this.spriteParams[0] = this.getAttr(16398);
            this.spriteParams[1] = this.getAttr(16399);
            this.spriteParams[2] = this.getAttr(16400);
            this.clearFlag(1074266112);
        }
        final Hero playerHero = GameCanvas.playerHero;
        if (this.actionId != 66 && this.actionId != 68 && this.actionId != 70) {
            if ((this.actionId == 67 || this.actionId == 69 || this.actionId == 71) && this.hasFlag(1140850688)) {
                this.despawn(false);
            }
        }
        else if (this.collidesWith(playerHero)) {
            if (this.actionId == 66) {
                // With statValues[12] at 0, the ammo pickup returns before its collect action, so
                // it stays in place and is tested again on the next tick.
                if (playerHero.statValues[12] == 0) {
                    return;
                }
                playerHero.statValues[11] = WeaponData.weaponStats[playerHero.statValues[13]][4];
                playerHero.statValues[10] = WeaponData.weaponStats[playerHero.statValues[13]][5];
            }
            else if (this.actionId == 68) {
                // Healing is capped at statValues[1]: 80 health, a maximum of 100 and 30 healing
                // give min(100, 110) = 100.
                playerHero.statValues[0] = (short) Math.min(playerHero.statValues[1], playerHero.statValues[0] + this.spriteParams[0]);
            }
            else if (this.actionId == 70) {
                GameCanvas.addScore(this.spriteParams[1]);
            }
            this.startAction(this.actionId + 1);
        }
    }

    /**
     * Action 10 ends the level on contact and action 9 is a checkpoint. Any other action tracks
     * whether the hero overlaps it through flag -2147483640.
     */
    public void updateSpecial() {
        final boolean touching = this.overlapsBox(GameCanvas.playerHero);
        if (this.actionId == 10) {
            if (touching) {
                GameCanvas.setMissionLost(false);
                GameCanvas.enterState(GameCanvas.STATE_RESULT);
                this.despawn(false);
                if (GameCanvas.playerHero.statValues[1] > 0) {
                    // Integer division happens before the final * 10, so 45 health of 60 gives
                    // 4500 / 60 = 75 and then a 750 bonus. The bonus is always a multiple of 10
                    // and 1000 at full health, and the guard skips it when the maximum is 0.
                    GameCanvas.addScore(GameCanvas.playerHero.statValues[0] * 100 / GameCanvas.playerHero.statValues[1] * 10);
                }
            }
            return;
        }
        if (touching && this.actionId == 9) {
            if (touching) {
                // The checkpoint's pixel position goes into hero attributes 8 and 9, and the
                // hero's flags masked with 0x300000ff go into attribute 2. All three are written
                // before saveCheckpoint is called.
                GameCanvas.playerHero.setAttr((short) 8, this.posX >> 8);
                GameCanvas.playerHero.setAttr((short) 9, this.posY >> 8);
                GameCanvas.playerHero.setAttr((short) 2, GameCanvas.playerHero.flags & 0x300000ff);
                this.despawn(false);
                GameCanvas.saveCheckpoint();
            }
            return;
        }
        // While the hero overlaps, each ended action adds getSpeedFactor to stepCounter and clears
        // the end flag, so stepCounter counts completed loops only while the hero is present.
        if (this.hasFlag(1140850688) && this.hasFlag(-2147483640)) {
            this.stepCounter += this.getSpeedFactor();
            this.clearFlag(1140850688);
        }
        if (touching) {
            this.setFlag(-2147483640);
        }
        else {
            this.clearFlag(-2147483640);
        }
    }

    /**
     * Contact arms the trap, moving it from action 0 to 1. When action 1 ends it spawns a class-10
     * actor in action 28 with attribute 16398 as spriteParams[2], then removes itself.
     * updateImpact treats action 28 as an area that passes spriteParams[2], or 10 when that is not
     * positive, to receiveHit on each overlapping living actor and the hero.
     */
    public void updateTrap() {
        if (this.actionId == 0) {
            if (this.collidesWith(GameCanvas.playerHero)) {
                this.startAction(1);
            }
        }
        else if (this.actionId == 1 && this.hasFlag(1140850688)) {
            final GameActor shot = spawn(10, 28, this.posX, this.posY, true);
            shot.spriteParams[2] = this.getAttr(16398);
            shot.drawOrder = 100;
            this.despawn(false);
        }
    }

    /**
     * Enemy whose attack is to charge and burst. After sighting it charges in state 2 with action
     * 9 until spriteParams[9] * 3 steps pass (70 gives 210 for spawned actors) or it reaches a
     * wall, an edge, its rectangle's side or the hero. It then sets its health to 0 and spawns a
     * class-10 action-31 burst carrying spriteParams[2], and being killed by damage spawns the
     * same burst. States: 0 wait or patrol, 1 face and prepare, 2 charge, 3 hit reaction, 4 death
     * and 5 alert.
     */
    public void updateCharge() {
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.statValues[0] = this.getAttr(16398);
                this.spriteParams[9] = this.getAttr(16404);
                // A placed actor that starts in action 6 gets spriteParams[10] = 1 and waits in
                // place instead of patrolling in action 8.
                if (this.actionId == 6) {
                    this.spriteParams[10] = 1;
                }
            }
            else {
                this.spriteParams[1] = 50;
                this.spriteParams[2] = 10;
                this.spriteParams[3] = 30;
                this.spriteParams[4] = 30;
                this.spriteParams[5] = 25;
                this.spriteParams[9] = 70;
                this.statValues[0] = 30;
                this.startAction(8);
                this.spriteParams[6] = 1;
            }
            this.jump();
            this.changeState(0);
            this.clearFlag(1074266112);
            return;
        }
        if (this.actorId < 0 && this.outOfBounds(150, 100)) {
            this.despawn(false);
            return;
        }
        if (!this.hasFlag(-2147483640)) {
            return;
        }
        if (GameCanvas.alertTimer > 0 && this.statValues[0] > 0 && this.currentState != 5) {
            this.changeState(5);
            this.startAction(14);
        }
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                this.changeState(4);
                this.startAction(12);
                this.getBones(2, GameActor.tmpBoundsA);
                // The burst is placed at the corner of the bone-2 box given by its first two
                // values. updateImpact lists action 31 among the areas that damage overlapping
                // actors.
                final GameActor burst = spawn(10, 31, GameActor.tmpBoundsA[0] << 8, GameActor.tmpBoundsA[1] << 8, true);
                burst.drawOrder = 100;
                burst.spriteParams[2] = this.spriteParams[2];
            }
            else {
                this.changeState(3);
                this.setFlag(1107296256);
                if (this.actionId == 4) {
                    this.moveMode &= 0xFEFFFFFF;
                }
            }
        }
        this.move();
        if (!GameActor.flagSolid && !GameActor.flagHazard && this.actionId != 4 && this.actionId != 5) {
            this.changeState(3);
            this.startAction(5);
            this.moveMode &= 0xFEFFFFFF;
        }
        this.stepCounter += this.getSpeedFactor();
        final boolean hasLineOfSight = this.hasLineOfSight(this.dirSign(), TileMapRenderer.tileHeight * 3);
        final Hero playerHero = GameCanvas.playerHero;
        final boolean collidesWith = this.collidesWith(playerHero);
        final boolean actionEnded = this.hasFlag(1140850688);
        if (this.statValues[0] > 0) {
            this.registerNearest();
        }
        switch (this.currentState) {
            case 0: {
                if (this.actionId == 8 && this.isBlocked(this.spriteParams[1])) {
                    this.startAction(6);
                    this.spriteParams[11] = 1;
                    this.stepCounter = 0;
                }
                if (this.actionId == 7) {
                }
                if (!actionEnded) {
                    break;
                }
                // For a waiting actor (spriteParams[10] set), each ended loop of action 6 has a
                // roll over 85 to play action 7, which goes back to 6 when it ends. A patroller
                // that was blocked mirrors and patrols again after 90 steps.
                if (this.actionId == 6) {
                    if (this.spriteParams[10] > 0) {
                        this.clearFlag(1140850688);
                        if (MathUtil.randomRange(0, 100) > 85) {
                            this.startAction(7);
                        }
                    }
                    else if (this.spriteParams[11] > 0 && actionEnded && this.stepCounter >= 90) {
                        this.mirrorHorizontal();
                        this.startAction(8);
                        this.spriteParams[11] = 0;
                    }
                }
                else if (this.actionId == 7) {
                    this.startAction(6);
                }
                if (this.actionId == 15) {
                    this.changeState(0);
                    this.startAction(6);
                    this.turnToward(playerHero);
                    this.spriteParams[6] = 1;
                    final GameActor findAtSide = this.findAtSide(0, -1);
                    if (findAtSide != null) {
                        if (!GameActor.flagCeiling && !GameActor.flagWall) {
                            this.posX = this.minOffset(findAtSide);
                            break;
                        }
                        findAtSide.posX = this.minOffset(this);
                    }
                    break;
                }
                if (GameCanvas.threatCount <= 0 && !collidesWith && !hasLineOfSight) {
                    break;
                }
                this.turnToward(playerHero);
                this.changeState(1);
                if (this.spriteParams[6] != 0) {
                    this.startAction(6);
                    break;
                }
                this.startAction(16);
                this.spriteParams[6] = 1;
                break;
            }
            case 1: {
                if (!this.isFacing(playerHero)) {
                    this.turnToward(playerHero);
                }
                if (!actionEnded) {
                    break;
                }
                // First-sight action 16 and the ready action 6 both move on to action 10. When
                // action 10 ends, the charge starts in state 2 with action 9.
                if (this.actionId == 16) {
                    this.startAction(10);
                    break;
                }
                if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                    this.changeState(0);
                    if (this.spriteParams[10] > 0) {
                        this.startAction(6);
                        break;
                    }
                    this.startAction(8);
                    break;
                }
                if (this.actionId == 6) {
                    this.startAction(10);
                    break;
                }
                if (this.actionId == 10) {
                    this.changeState(2);
                    this.startAction(9);
                }
                break;
            }
            case 2: {
                // The charge continues only while all of these hold: inside the rectangle, no wall
                // flag, flagLeftEdge set, stepCounter below spriteParams[9] * 3, and no contact
                // with the hero.
                if (!this.isOutsideBounds() && !GameActor.flagWall && GameActor.flagLeftEdge && this.stepCounter < this.spriteParams[9] * 3 && !collidesWith) {
                    break;
                }
                this.statValues[0] = 0;
                this.changeState(4);
                this.startAction(12);
                this.getBones(2, GameActor.tmpBoundsA);
                final GameActor burst = spawn(10, 31, GameActor.tmpBoundsA[0] << 8, GameActor.tmpBoundsA[1] << 8, true);
                burst.drawOrder = 100;
                burst.spriteParams[2] = this.spriteParams[2];
                // Returning here means keepOutOfObstacle does not run on the tick the actor
                // bursts.
                return;
            }
            case 3: {
                this.spriteParams[6] = 1;
                if ((this.actionId == 4 || this.actionId == 5) && this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                if (!actionEnded) {
                    break;
                }
                this.clearFlag(1107296256);
                // A hit during the charge resumes it in state 2 with action 9 once the reaction
                // ends. A hit in any other state returns to state 1 unless it came during a fall
                // in action 4 or 5.
                if (this.previousState == 2) {
                    this.changeState(2);
                    this.startAction(9);
                    break;
                }
                if (this.actionId != 4 && this.actionId != 5) {
                    this.changeState(1);
                    this.startAction(6);
                    break;
                }
                if (this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                return;
            }
            case 4: {
                if (actionEnded) {
                    if (this.actionId == 12) {
                        this.startAction(13);
                        break;
                    }
                    this.despawn(false);
                    return;
                }
                break;
            }
            case 5: {
                if (this.stepCounter >= 240) {
                    this.changeState(0);
                    this.startAction(6);
                }
                break;
            }
        }
        this.keepOutOfObstacle();
    }

    /**
     * Shooter with a sight window of ten tile heights instead of three. When it fires, it picks
     * one of three actions and one of three consecutive weapon slots starting at
     * enemyWeaponRows[3], based on the angle to the hero. States: 0 wait or patrol, 1 face and
     * decide, 2 retreat, 3 fire, 4 hit reaction, 5 death and 6 alert.
     */
    public void updateSeek() {
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.statValues[0] = this.getAttr(16398);
                if (this.actionId == 7) {
                    this.spriteParams[9] = 1;
                }
            }
            else {
                this.spriteParams[1] = 50;
                this.spriteParams[2] = 10;
                this.spriteParams[3] = 30;
                this.spriteParams[4] = 30;
                this.spriteParams[5] = 25;
                this.statValues[0] = 30;
                this.changeState(0);
                this.startAction(9);
            }
            this.selectSlot(WeaponData.enemyWeaponRows[3]);
            this.changeState(0);
            this.jump();
            this.clearFlag(1074266112);
            return;
        }
        if (this.actorId < 0 && this.outOfBounds(150, 100)) {
            this.despawn(false);
            return;
        }
        if (!this.hasFlag(-2147483640)) {
            return;
        }
        if (GameCanvas.alertTimer > 0 && this.statValues[0] > 0 && this.currentState != 6) {
            this.changeState(6);
            this.startAction(17);
        }
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.statValues[0] <= 0) {
                this.changeState(5);
                this.startAction(15);
                if (!this.isFacing(GameCanvas.playerHero)) {
                    // When killed from behind, velX is negated, so any motion from the death
                    // action runs the other way.
                    this.velX = -this.velX;
                }
            }
            else {
                this.changeState(4);
                this.setFlag(1107296256);
                if (this.actionId == 4) {
                    this.moveMode &= 0xFEFFFFFF;
                }
            }
        }
        this.move();
        if (!GameActor.flagSolid && !GameActor.flagHazard && this.actionId != 4 && this.actionId != 5) {
            this.changeState(4);
            this.startAction(5);
            this.moveMode &= 0xFEFFFFFF;
        }
        final boolean hasLineOfSight = this.hasLineOfSight(this.dirSign(), TileMapRenderer.tileHeight * 10);
        this.stepCounter += this.getSpeedFactor();
        final Hero playerHero = GameCanvas.playerHero;
        final boolean collidesWith = this.collidesWith(playerHero);
        final boolean actionEnded = this.hasFlag(1140850688);
        if (this.statValues[0] > 0) {
            this.registerNearest();
        }
        switch (this.currentState) {
            case 0: {
                if (this.actionId == 9 && this.isBlocked(this.spriteParams[1])) {
                    this.startAction(7);
                    this.spriteParams[10] = 1;
                    this.stepCounter = 0;
                }
                if (!actionEnded) {
                    break;
                }
                this.clearFlag(1140850688);
                if (this.actionId == 7) {
                    if (this.spriteParams[9] > 0) {
                        this.clearFlag(1140850688);
                        if (MathUtil.randomRange(0, 100) > 85) {
                            this.startAction(8);
                        }
                    }
                    else if (this.spriteParams[10] > 0 && actionEnded && this.stepCounter >= 90) {
                        this.mirrorHorizontal();
                        this.startAction(9);
                        this.spriteParams[10] = 0;
                    }
                }
                else if (this.actionId == 8) {
                    this.startAction(7);
                }
                // Any threat, contact or sight sends the actor to state 1. The first sighting
                // plays action 18 once, guarded by spriteParams[6].
                if (GameCanvas.threatCount <= 0 && !hasLineOfSight && !collidesWith) {
                    break;
                }
                this.turnToward(playerHero);
                this.changeState(1);
                if (this.spriteParams[6] == 0) {
                    this.startAction(18);
                    this.spriteParams[6] = 1;
                    break;
                }
                this.startAction(7);
                break;
            }
            case 1: {
                if (!this.isFacing(playerHero)) {
                    this.turnToward(playerHero);
                }
                if (this.actionId == 18 && actionEnded) {
                    this.startAction(7);
                    break;
                }
                if (this.actionId == 7 && actionEnded) {
                    if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                        this.changeState(0);
                        if (this.spriteParams[9] > 0) {
                            this.startAction(7);
                            break;
                        }
                        this.startAction(9);
                        break;
                    }
                    if (this.stepCounter < this.spriteParams[4] * 3 && this.actionId != 9) {
                        break;
                    }
                    this.changeState(3);
                    // pick the shooting pose from the angle towards the hero
                    final int angle = MathUtil.angleOf(playerHero.posX - this.posX, playerHero.posY - this.posY);
                    // The angle decides the pose: above 20 and below 108 picks action 13 with slot
                    // + 2, above 148 and below 236 picks action 12 with slot + 1, and every other
                    // angle fires straight with action 11 and the base slot.
                    if (angle > 20 && angle < 108) {
                        this.startAction(13);
                        this.selectSlot(WeaponData.enemyWeaponRows[3] + 2);
                        break;
                    }
                    if (angle > 148 && angle < 236) {
                        this.startAction(12);
                        this.selectSlot(WeaponData.enemyWeaponRows[3] + 1);
                        break;
                    }
                    this.startAction(11);
                    this.selectSlot(WeaponData.enemyWeaponRows[3]);
                }
                break;
            }
            case 2: {
                final boolean outsideBounds = this.isOutsideBounds();
                // The retreat continues while pixel x stays between 5 pixels left of the view's
                // left edge and 5 pixels right of its right edge, with no wall, flagLeftEdge set
                // and inside the rectangle.
                if (this.posX >> 8 > GameCanvas.viewRect[0] - 5 && this.posX >> 8 < GameCanvas.viewRect[2] + 5 && !GameActor.flagWall && GameActor.flagLeftEdge && !outsideBounds) {
                    break;
                }
                this.changeState(1);
                this.startAction(7);
                this.turnToward(playerHero);
                break;
            }
            case 3: {
                this.getBones(2, GameActor.tmpBoundsA);
                if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    final GameActor shot = this.spawnShot();
                    // velY takes the size of the new velX, negative for action 12 and positive for
                    // 13. Elsewhere in this file a positive velY is the falling direction, so 12
                    // sends the shot upward and 13 downward.
                    if (this.actionId == 12) {
                        shot.velX = MathUtil.cosScaled(shot.velX, 32);
                        shot.velY = -Math.abs(shot.velX);
                    }
                    else if (this.actionId == 13) {
                        shot.velX = MathUtil.cosScaled(shot.velX, 32);
                        shot.velY = Math.abs(shot.velX);
                    }
                }
                if (actionEnded) {
                    this.changeState(1);
                    this.startAction(7);
                    this.clearFlag(1140850688);
                }
                break;
            }
            case 4: {
                if ((this.actionId == 4 || this.actionId == 5) && this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                if (actionEnded) {
                    final boolean outsideBounds = this.isOutsideBounds();
                    this.spriteParams[6] = 1;
                    if (this.actionId == 2) {
                        this.startAction(6);
                        break;
                    }
                    if (this.actionId == 6) {
                        this.startAction(14);
                    }
                    else {
                        if (this.actionId == 4 || this.actionId == 5) {
                            this.despawn(false);
                            return;
                        }
                        // A roll of 75 or less with 11 or more health, after a state other than a
                        // retreat, or a ceiling flag, a missing flagRightEdge or being out of
                        // bounds, returns to state 1. Otherwise the actor retreats in state 2 with
                        // action 10, mirroring first if it faces the hero.
                        if ((MathUtil.randomRange(0, 100) <= 75 && this.statValues[0] >= 11 && this.previousState != 2) || GameActor.flagCeiling || !GameActor.flagRightEdge || outsideBounds) {
                            this.changeState(1);
                            this.startAction(7);
                        }
                        else {
                            this.changeState(2);
                            this.startAction(10);
                            if (this.isFacing(playerHero)) {
                                this.mirrorHorizontal();
                            }
                        }
                    }
                    this.clearFlag(1107296256);
                }
                break;
            }
            case 5: {
                if (actionEnded) {
                    if (this.actionId == 15) {
                        this.startAction(16);
                        break;
                    }
                    this.despawn(false);
                    return;
                }
                break;
            }
            case 6: {
                if (this.stepCounter >= 240) {
                    this.changeState(0);
                    this.startAction(7);
                }
                break;
            }
        }
        this.keepOutOfObstacle();
    }

    /**
     * Melee enemy that also shoots, runs and pounces. Its states are 0 patrol, 1 decide, 3 run
     * with action 11, 4 strike with 16, 5 shoot with 15, 6 pounce (12 take-off, 13 airborne, 14
     * landing), 7 hit reaction, 8 death, 9 alert and 11 walk home. Spawned defaults are like
     * updateAi, except for a hitTest value of 20 and 50 health.
     */
    public void updateHunter() {
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.statValues[0] = this.getAttr(16398);
                if (this.actionId == 7) {
                    this.spriteParams[10] = 1;
                }
            }
            else {
                this.spriteParams[1] = 50;
                this.spriteParams[2] = 20;
                this.spriteParams[3] = 30;
                this.spriteParams[4] = 30;
                this.spriteParams[5] = 25;
                this.statValues[0] = 50;
                this.changeState(0);
                this.startAction(10);
            }
            this.selectSlot(WeaponData.enemyWeaponRows[2]);
            this.jump();
            this.changeState(0);
            this.clearFlag(1074266112);
            return;
        }
        if (this.actorId < 0 && this.outOfBounds(150, 100)) {
            this.despawn(false);
            return;
        }
        if (!this.hasFlag(-2147483640)) {
            return;
        }
        if (GameCanvas.alertTimer > 0 && this.statValues[0] > 0 && this.currentState != 9) {
            // An alert or a hit that arrives during the pounce calls jump before the state
            // changes.
            if (this.currentState == 6) {
                this.jump();
            }
            this.changeState(9);
            this.startAction(20);
        }
        if (this.hasFlag(1074790400)) {
            this.clearFlag(1074790400);
            if (this.currentState == 6) {
                this.jump();
            }
            if (this.statValues[0] <= 0) {
                this.changeState(8);
                this.startAction(18);
                if (!this.isFacing(GameCanvas.playerHero)) {
                    this.velX = -this.velX;
                }
            }
            else {
                this.setFlag(1107296256);
                if (this.actionId == 4) {
                    this.moveMode &= 0xFEFFFFFF;
                }
                this.changeState(7);
            }
        }
        this.move();
        // Action 13 is left out of the fall check, so being airborne during the pounce does not
        // start the hit reaction.
        if (!GameActor.flagSolid && !GameActor.flagHazard && this.actionId != 13 && this.actionId != 4 && this.actionId != 5) {
            this.changeState(7);
            this.startAction(5);
            this.moveMode &= 0xFEFFFFFF;
        }
        this.stepCounter += this.getSpeedFactor();
        final boolean hasLineOfSight = this.hasLineOfSight(this.dirSign(), TileMapRenderer.tileHeight * 3);
        final Hero playerHero = GameCanvas.playerHero;
        final boolean collidesWith = this.collidesWith(playerHero);
        final boolean actionEnded = this.hasFlag(1140850688);
        if (this.statValues[0] > 0) {
            this.registerNearest();
        }
        switch (this.currentState) {
            case 0: {
                if (this.actionId == 10) {
                    if (this.isBlocked(this.spriteParams[1])) {
                        this.startAction(7);
                        this.spriteParams[11] = 1;
                        this.stepCounter = 0;
                    }
                }
                else if (this.actionId == 7 && this.spriteParams[11] > 0 && actionEnded && this.stepCounter >= 90) {
                    this.mirrorHorizontal();
                    this.startAction(10);
                    this.spriteParams[11] = 0;
                }
                if (!actionEnded) {
                    break;
                }
                // In action 8, sight alone does not engage; a positive threatCount or contact with
                // the hero still does.
                if (GameCanvas.threatCount <= 0 && !collidesWith && (!hasLineOfSight || this.actionId == 8)) {
                    break;
                }
                this.turnToward(playerHero);
                this.changeState(1);
                if (this.isInRange(this.spriteParams[3])) {
                    this.startAction(7);
                    this.stepCounter = this.spriteParams[5] * 3;
                    this.spriteParams[6] = 1;
                    break;
                }
                if (this.spriteParams[6] != 0) {
                    this.startAction(7);
                    break;
                }
                this.startAction(21);
                this.spriteParams[6] = 1;
                break;
            }
            case 1: {
                if (!this.isFacing(playerHero)) {
                    this.turnToward(playerHero);
                }
                if (this.actionId == 21 && actionEnded) {
                    this.startAction(7);
                    // After first-sight action 21 the shot timer starts full (spriteParams[4] *
                    // 3), so an out-of-range hero is fired at on the next decision.
                    this.stepCounter = this.spriteParams[4] * 3;
                    break;
                }
                if ((this.actionId != 9 && this.actionId != 7) || !actionEnded) {
                    break;
                }
                this.clearFlag(1140850688);
                if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                    this.changeState(0);
                    if (this.spriteParams[10] > 0) {
                        this.startAction(7);
                        break;
                    }
                    this.startAction(10);
                    break;
                }
                if (this.isInRange(this.spriteParams[3])) {
                    if (this.actionId != 9 && this.stepCounter < this.spriteParams[5] * 3) {
                        break;
                    }
                    this.changeState(4);
                    this.startAction(16);
                    break;
                }
                final boolean outsideBounds = this.isOutsideBounds();
                // The run needs at least two shot volleys in spriteParams[9] and the hero at least
                // 40 pixels away (10240 >> 8), plus either a roll over 30 or the hero at least 90
                // pixels away (23040 >> 8). The actor must also be in bounds with no wall and
                // flagLeftEdge set. Starting the run resets the volley count.
                if (this.spriteParams[9] >= 2 && (MathUtil.randomRange(0, 100) > 30 || Math.abs(playerHero.posX - this.posX) >= 23040) && Math.abs(playerHero.posX - this.posX) >= 10240
                        && !outsideBounds && !GameActor.flagWall && GameActor.flagLeftEdge) {
                    this.changeState(3);
                    this.startAction(11);
                    this.spriteParams[9] = 0;
                    break;
                }
                if (this.actionId != 9 && this.stepCounter < this.spriteParams[4] * 3) {
                    break;
                }
                this.changeState(5);
                this.startAction(15);
                break;
            }
            case 3: {
                if (!this.isOutsideBounds() && !GameActor.flagWall && GameActor.flagLeftEdge) {
                    if (!hasLineOfSight && GameCanvas.threatCount <= 0) {
                        this.changeState(0);
                        if (this.spriteParams[10] > 0) {
                            this.startAction(7);
                            break;
                        }
                        this.startAction(10);
                        break;
                    }
                    if (this.isInRange(this.spriteParams[3])) {
                        this.changeState(1);
                        this.startAction(7);
                        this.stepCounter = this.spriteParams[5] * 3;
                        break;
                    }
                    // Within 50 pixels (12800 >> 8) and with the hero in sight, the run turns into
                    // a pounce: state 6 with action 12.
                    if (Math.abs(playerHero.posX - this.posX) < 12800 && hasLineOfSight) {
                        this.changeState(6);
                        this.startAction(12);
                    }
                    break;
                }
                if (GameCanvas.threatCount <= 0 && !hasLineOfSight) {
                    // The walk home uses state 11 in this class. ticks = 1000 blocks damage until
                    // state 11 comes within spriteParams[1] pixels of savedX and sets ticks back
                    // to 0.
                    this.changeState(11);
                    this.startAction(10);
                    if ((this.savedX - this.posX) * this.dirSign() < 0) {
                        this.mirrorHorizontal();
                    }
                    this.ticks = 1000;
                    break;
                }
                this.changeState(1);
                this.startAction(7);
                break;
            }
            case 4: {
                this.strikePlayer(playerHero);
                if (actionEnded) {
                    this.changeState(1);
                    this.startAction(7);
                }
                break;
            }
            case 5: {
                this.getBones(2, GameActor.tmpBoundsA);
                if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
                    this.spawnShot();
                }
                if (actionEnded) {
                    this.clearFlag(1140850688);
                    this.changeState(1);
                    this.startAction(7);
                    ++this.spriteParams[9];
                }
                break;
            }
            case 6: {
                if (this.actionId == 12) {
                    if (actionEnded) {
                        this.startAction(13);
                    }
                    break;
                }
                if (this.actionId == 13) {
                    // While airborne, a hitTest with a fifth of spriteParams[2] (4 for the spawned
                    // default of 20) pulls the hero along with pullToward. Landing, meaning
                    // flagSolid while velY is positive, starts action 14.
                    if (this.hitTest(playerHero, this.spriteParams[2] / 5)) {
                        this.pullToward(playerHero);
                    }
                    if (GameActor.flagSolid && this.velY > 0) {
                        this.startAction(14);
                    }
                    break;
                }
                if (this.actionId == 14 && actionEnded) {
                    this.changeState(1);
                    this.startAction(7);
                }
                break;
            }
            case 7: {
                if ((this.actionId == 4 || this.actionId == 5) && this.outOfBounds(0, 0)) {
                    this.despawn(false);
                }
                if (actionEnded) {
                    this.spriteParams[6] = 1;
                    if (this.actionId == 2) {
                        this.startAction(6);
                    }
                    else if (this.actionId == 6) {
                        this.startAction(17);
                    }
                    else if (this.actionId != 4 && this.actionId != 5) {
                        // A roll over 45 rejoins state 1. Failing that, the actor strikes if the
                        // hero is in range. Otherwise a second roll over 60 turns and shoots, and
                        // anything else starts a run.
                        if (MathUtil.randomRange(0, 100) > 45) {
                            this.changeState(1);
                            this.startAction(7);
                        }
                        else if (this.isInRange(this.spriteParams[3])) {
                            this.changeState(4);
                            this.startAction(16);
                        }
                        else if (MathUtil.randomRange(0, 100) > 60) {
                            this.turnToward(playerHero);
                            this.changeState(5);
                            this.startAction(15);
                        }
                        else {
                            this.changeState(3);
                            this.startAction(11);
                        }
                    }
                    else if (this.outOfBounds(0, 0)) {
                        this.despawn(false);
                    }
                    this.clearFlag(1107296256);
                }
                break;
            }
            case 8: {
                if (actionEnded) {
                    if (this.actionId == 18) {
                        this.startAction(19);
                        break;
                    }
                    this.despawn(false);
                    return;
                }
                break;
            }
            case 9: {
                if (this.stepCounter >= 240) {
                    this.changeState(0);
                    this.startAction(7);
                }
                break;
            }
            case 11: {
                if (Math.abs(this.savedX - this.posX) <= this.spriteParams[1] << 8) {
                    this.changeState(0);
                    if (this.spriteParams[10] > 0) {
                        this.startAction(7);
                    }
                    else {
                        this.startAction(10);
                    }
                    this.ticks = 0;
                }
                break;
            }
        }
        this.keepOutOfObstacle();
    }

    /**
     * Only frames marked by checkSequenceFlag for the current action and sequenceIndex can hit.
     * The hitTest runs when sequenceIndex differs from lastFrameIdx, and its result is kept in
     * flag 1074003968, so pullToward keeps dragging the hero while that flag is set. A hit spawns
     * effect 25 at the hero's box middle minus 5 pixels: a box from 40 to 80 gives (120 - 10) <<
     * 7, which is 55 << 8.
     */
    public void strikePlayer(final Hero hero) {
        if (GameCanvas.animations[this.animationId].checkSequenceFlag(this.actionId, this.sequenceIndex)) {
            // test the hit only once per animation frame
            if (this.lastFrameIdx != this.sequenceIndex) {
                if (this.hitTest(hero, this.spriteParams[2])) {
                    this.setFlag(1074003968);
                    hero.getBones(1, GameActor.tmpBoundsA);
                    spawn(10, 25, hero.posX, GameActor.tmpBoundsA[3] + GameActor.tmpBoundsA[1] - 10 << 7, hero.dirSign() == -1).drawOrder = 100;
                }
                else {
                    this.clearFlag(1074003968);
                }
            }
            if (this.hasFlag(1074003968)) {
                this.pullToward(hero);
            }
        }
    }

    /**
     * (heroX - x) ^ dirSign() keeps the sign of the distance for a dirSign of 1 and flips it for
     * -1, so a non-negative result means the hero is in front. A hero 20 pixels to the left with
     * dirSign -1 gives -20 ^ -1 = 19, which is in front. A hero at the same x counts only when
     * dirSign is 1, since 0 ^ -1 = -1. The vertical gap must also be at most two tile heights.
     */
    public boolean isInRange(final int range) {
        final int heroX = GameCanvas.playerHero.posX >> 8;
        final int heroY = GameCanvas.playerHero.posY >> 8;
        final int x = this.posX >> 8;
        final int y = this.posY >> 8;
        if ((heroX - x ^ this.dirSign()) >= 0 && Math.abs(heroX - x) <= range && Math.abs(heroY - y) <= TileMapRenderer.tileHeight * 2) {
            return true;
        }
        return false;
    }

    /**
     * A distance of 0 or less turns the check off completely, including the wall and ground tests.
     */
    public boolean isBlocked(final int distance) {
        if (distance <= 0) {
            return false;
        }
        final int x = this.posX >> 8;
        final int homeX = this.savedX >> 8;
        this.getBones(1, GameActor.tmpBoundsA);
        // The probed tile row lies below the one holding the box bottom: a bottom at 47 pixels
        // gives 47 / 16 + 1 = 3. The column is the left box edge when dirSign is -1 and the right
        // edge otherwise, divided by 16.
        final int row = GameActor.tmpBoundsA[3] / 16 + 1;
        final int tile = TileMapRenderer.getAttribute((this.dirSign() == -1 ? GameActor.tmpBoundsA[0] : GameActor.tmpBoundsA[2]) / 16, row);
        // ground ahead unless the tile below the front edge is empty
        final int groundAhead = tile < 10 && tile != 2 && tile != 1 ? 0 : 1;
        // Tiles 1, 2 and 10 or more count as ground, and 0 and 3 to 9 as empty. The actor is also
        // blocked once it is more than distance pixels from savedX while facing away from it: home
        // at 100, x at 160, distance 50 and dirSign 1 gives 60 > 50 and -60 < 0, so it is blocked.
        if (Math.abs(x - homeX) > distance && (homeX - x) * this.dirSign() < 0 || GameActor.flagWall || groundAhead == 0) {
            return true;
        }
        return false;
    }

    /**
     * Each test below can only fail, and all must pass. The hero must not be hiding and must be on
     * the given side. The two box middles must be less than maxDy apart vertically, and the hero
     * less than 240 pixels away horizontally. This actor's box must also overlap the view
     * horizontally.
     */
    public boolean hasLineOfSight(final int direction, final int maxDy) {
        final int x = this.posX >> 8;
        final int y = this.posY >> 8;
        this.getBones(1, GameActor.tmpBoundsA);
        final Hero playerHero = GameCanvas.playerHero;
        final int heroX = playerHero.posX >> 8;
        final int heroY = playerHero.posY >> 8;
        playerHero.getBones(1, GameActor.tmpBoundsB);
        if (playerHero.hiding) {
            return false;
        }
        if ((heroX - x) * direction >= 0 && Math.abs((GameActor.tmpBoundsA[3] + GameActor.tmpBoundsA[1]) / 2 - (GameActor.tmpBoundsB[3] + GameActor.tmpBoundsB[1]) / 2) < maxDy) {
            if (Math.abs(heroX - x) < 240 && GameActor.tmpBoundsA[2] > GameCanvas.viewRect[0] && GameActor.tmpBoundsA[0] < GameCanvas.viewRect[2]) {
                // Either clear line is enough: from this actor's bone-1 offset height to the
                // hero's bone-3 or bone-1 offset height.
                if (!GameActor.clearLine(x, y + this.boneOffsets[1], heroX, heroY + playerHero.boneOffsets[3]) && !GameActor.clearLine(x, y + this.boneOffsets[1], heroX, heroY + playerHero.boneOffsets[1])) {
                    return false;
                }
                // The segment starts at this box's edge facing the hero, at the box top, and ends
                // at the hero's box top. Only a result of 0 or less that is not -1 counts as
                // sight.
                final int hit = this.castSegment((this.posX > playerHero.posX ? GameActor.tmpBoundsA[0] : GameActor.tmpBoundsA[2]) << 8, GameActor.tmpBoundsA[1] << 8, playerHero.posX, GameActor.tmpBoundsB[1] << 8, true);
                if (hit <= 0 && hit != -1) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public void registerNearest() {
        final Hero playerHero = GameCanvas.playerHero;
        // (a + b) << 7 is a box centre offset already in fixed point: offsets 0 and 16 give 16 <<
        // 7 = 2048, which is 8 pixels. Actors whose centre lies left of the hero's go into
        // frontTarget, and all others into backTarget.
        final int leftOfHero = this.posX + (this.boneOffsets[2] + this.boneOffsets[0] << 7) < playerHero.posX + (playerHero.boneOffsets[2] + playerHero.boneOffsets[0] << 7) ? 1 : 0;
        GameActor nearest;
        if (leftOfHero != 0) {
            nearest = playerHero.frontTarget;
        }
        else {
            nearest = playerHero.backTarget;
        }
        // The current target is kept when it is as close or closer by approxLength, so a tie never
        // replaces it.
        if (nearest != null && MathUtil.approxLength(playerHero.posX - nearest.posX, playerHero.posY - nearest.posY) <= MathUtil.approxLength(playerHero.posX - this.posX, playerHero.posY - this.posY)) {
            return;
        }
        if (leftOfHero != 0) {
            playerHero.frontTarget = this;
        }
        else {
            playerHero.backTarget = this;
        }
    }

    /**
     * On the first tick the actor calls jump and does nothing else. In state 0 it offers itself to
     * the hero with onTargetChange code 1 when inReach with 16, and code 2 otherwise. Losing
     * flagSolid switches to state 2 with action 2 and sends code 2, and state 2 returns to state 0
     * once flagSolid is set again.
     */
    public void updatePushable() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.jump();
        }
        else {
            if (this.hasClassFlag(2)) {
                this.move();
            }
            switch (this.currentState) {
                case 0: {
                    this.getCollisionBox(1, GameActor.tmpBoundsB);
                    if (!GameActor.flagSolid) {
                        this.changeState(2);
                        this.startAction(2);
                        GameCanvas.playerHero.onTargetChange(2, this);
                        break;
                    }
                    if (GameCanvas.playerHero.inReach(this.posX, this.posY, GameActor.tmpBoundsB, 16)) {
                        GameCanvas.playerHero.onTargetChange(1, this);
                        break;
                    }
                    GameCanvas.playerHero.onTargetChange(2, this);
                    break;
                }
                case 2: {
                    if (GameActor.flagSolid) {
                        this.changeState(0);
                        this.startAction(0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A lift. spriteParams[0] is the mode, where 1 travels up and 2 travels down, spriteParams[1]
     * is the distance in 16-pixel tiles and spriteParams[2] the speed in pixels per tick.
     * spriteParams[3] and [4] hold the start and end posY in fixed point and are swapped after
     * each ride, so the lift goes back and forth.
     */
    public void updateMover() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.spriteParams[0] = this.getAttr(16398);
            this.spriteParams[1] = this.getAttr(16400);
            this.spriteParams[2] = this.getAttr(16399);
            if (this.spriteParams[0] == 1) {
                this.spriteParams[3] = this.posY;
                // 3 tiles give 3 * 16 << 8 = 12288 units. Mode 1 subtracts, which places the end
                // above the start.
                this.spriteParams[4] = this.posY - (this.spriteParams[1] * 16 << 8);
            }
            else if (this.spriteParams[0] == 2) {
                this.spriteParams[3] = this.posY;
                this.spriteParams[4] = this.posY + (this.spriteParams[1] * 16 << 8);
            }
        }
        else {
            final boolean upHeld = Input.isHeld(1);
            final boolean downHeld = Input.isHeld(2);
            switch (this.currentState) {
                case 0: {
                    this.getCollisionBox(1, GameActor.tmpBoundsB);
                    if (GameCanvas.playerHero.inReach(this.posX, this.posY, GameActor.tmpBoundsB, 4)) {
                        GameCanvas.playerHero.onTargetChange(3, this);
                    }
                    else {
                        GameCanvas.playerHero.onTargetChange(4, this);
                    }
                    if (GameCanvas.playerHero.target != null && GameCanvas.playerHero.target.equals(this)) {
                        // Up is accepted only when the start is below the end (larger y), and down
                        // only in the reverse case, so the key that matches the next trip starts
                        // it. The speed is scaled into fixed point and given a sign: a speed of 2
                        // going up becomes -512 units per tick.
                        if (upHeld && this.spriteParams[3] > this.spriteParams[4]) {
                            this.spriteParams[2] = (short) -(this.spriteParams[2] << 8);
                            this.changeState(1);
                            // The hero is pinned to leapTargetX and to one pixel above this lift's
                            // bone-1 offset on every tick of the ride. Hero.paused stays true
                            // until arrival.
                            GameCanvas.playerHero.posX = GameActor.leapTargetX;
                            GameCanvas.playerHero.posY = this.posY + (this.boneOffsets[1] - 1 << 8);
                            Hero.paused = true;
                            GameCanvas.playerHero.changeState(0);
                            GameCanvas.playerHero.startAction(ActionTable.actionLists[0][0]);
                            break;
                        }
                        if (downHeld && this.spriteParams[3] < this.spriteParams[4]) {
                            this.spriteParams[2] = (short) Math.abs(this.spriteParams[2] << 8);
                            this.changeState(1);
                            GameCanvas.playerHero.posX = GameActor.leapTargetX;
                            GameCanvas.playerHero.posY = this.posY + (this.boneOffsets[1] - 1 << 8);
                            Hero.paused = true;
                            GameCanvas.playerHero.changeState(0);
                            GameCanvas.playerHero.startAction(ActionTable.actionLists[0][0]);
                        }
                    }
                    break;
                }
                case 1: {
                    this.posY += this.spriteParams[2];
                    GameCanvas.playerHero.posX = GameActor.leapTargetX;
                    GameCanvas.playerHero.posY = this.posY + (this.boneOffsets[1] - 1 << 8);
                    // Arrival is an exact equality test, so the ride ends only when the distance
                    // is a multiple of the step. For example, 48 pixels at speed 2 take 24 ticks.
                    if (this.posY == this.spriteParams[4]) {
                        this.changeState(0);
                        // swap start and end so the next ride goes back
                        final int start = this.spriteParams[3];
                        this.spriteParams[3] = this.spriteParams[4];
                        this.spriteParams[4] = start;
                        // The shift right restores the pixel speed with its sign: -512 >> 8 = -2,
                        // and the next ride takes its direction from the key pressed.
                        this.spriteParams[2] = (short) (this.spriteParams[2] >> 8);
                        Hero.paused = false;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Aim cursor. spriteParams[0] switches between action 80 when no actor is under it and 81 when
     * one is, restarting an action only when the state changes. When handleInput sets attacking,
     * the hero's weapon row in weaponStats gives the effect row (column 13 minus 1), the damage
     * (column 7), the knock-back (column 16) and the hit action (column 17).
     */
    public void updateCursor() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            return;
        }
        GameActor.aimTarget = findActorAtPoint();
        if (GameActor.aimTarget != null && this.spriteParams[0] == 1) {
            this.spriteParams[0] = 0;
            this.startAction(81);
        }
        else if (this.spriteParams[0] == 0 && GameActor.aimTarget == null) {
            this.startAction(80);
            this.spriteParams[0] = 1;
        }
        GameActor.handleInput();
        if (GameActor.attacking) {
            GameActor.attacking = false;
            final int weapon = GameCanvas.playerHero.statValues[13];
            final int spawnRow = WeaponData.weaponStats[weapon][13] - 1;
            final short hitAction = WeaponData.weaponStats[weapon][17];
            final short damage = WeaponData.weaponStats[weapon][7];
            // spawnRow indexes spawnPoints with the weapon's field 13 minus 1, so that field must be
            // 1 or more.
            spawn(10, WeaponData.spawnPoints[spawnRow][1], this.posX, this.posY, this.hasFlag(-2147483647)).drawOrder = 100;
            // A set attacking flag implies a target, because aimTarget is dereferenced here without
            // a check.
            GameActor.aimTarget.bumpX = -WeaponData.weaponStats[weapon][16] << 8;
            GameActor.aimTarget.receiveHit(this, damage);
            if (GameActor.aimTarget.statValues[0] > 0) {
                // The hit action starts only if the target survives. tick then runs the target's
                // routine at once, so it reacts to the pending hit within this frame.
                GameActor.aimTarget.startAction(hitAction);
            }
            GameActor.aimTarget.tick();
        }
        if (GameActor.cursorActor != null) {
            GameCanvas.setCameraTarget(GameActor.cursorActor.posX >> 8, GameActor.cursorActor.posY >> 8);
        }
    }

    /**
     * Class-10 shots and effects, grouped by actionId. 34, 36, 74, 39, 40, 41 and 8 move and hit,
     * 27 to 31 damage whatever overlaps them, and 76 and 77 are bouncing debris. Several other
     * lists simply despawn when their action ends. spriteParams[2] is passed on to hitTest,
     * receiveHit and spawned effects, [1] is the action started on a hit actor, [3] keeps a shot
     * alive after a hit when non-zero, and [5] is the effect left on a wall.
     */
    public void updateImpact() {
        if (this.hasFlag(1074266112)) {
            this.resetMotion();
            if (this.actionId != 39 && this.actionId != 40 && this.actionId != 41) {
                this.moveMode |= 0x1000000;
            }
            this.clearFlag(1074266112);
            return;
        }
        if (this.actionId == 34 || this.actionId == 36 || this.actionId == 74 || this.actionId == 39 || this.actionId == 40 || this.actionId == 41 || this.actionId == 8) {
            this.move();
            if ((this.actionId == 74 || this.actionId == 8) && this.hasFlag(1140850688)) {
                this.despawn(false);
            }
            // A wall, low-ceiling or solid flag removes the shot and leaves an effect from
            // spriteParams[5], facing the same way and with the same spriteParams[2]. Actions 74
            // and 39 to 41 pass through.
            if ((GameActor.flagWall || GameActor.flagLowCeiling || GameActor.flagSolid) && this.actionId != 74 && this.actionId != 39 && this.actionId != 40 && this.actionId != 41) {
                this.despawn(false);
                spawn(10, this.spriteParams[5], this.posX, this.posY, this.hasFlag(-2147483647)).spriteParams[2] = this.spriteParams[2];
            }
            // spriteParams[0] == 1 marks a shot aimed at the hero. Any other value makes the shot
            // test living, active actors with class flag 1.
            if (this.spriteParams[0] == 1) {
                if (this.hitTest(GameCanvas.playerHero, this.spriteParams[2])) {
                    // Knockback applies only while the hero has flag 1073750016. The hero's flags
                    // 1509949440 are cleared on every hit, and the hit action starts only if the
                    // hero still has health.
                    if (GameCanvas.playerHero.hasFlag(1073750016)) {
                        GameCanvas.playerHero.applyKnockback(this);
                    }
                    this.spawnHitEffect(this, GameCanvas.playerHero).spriteParams[2] = this.spriteParams[2];
                    GameCanvas.playerHero.clearFlag(1509949440);
                    if (GameCanvas.playerHero.statValues[0] > 0) {
                        GameCanvas.playerHero.startAction(this.spriteParams[1]);
                    }
                    if (this.spriteParams[3] == 0) {
                        this.despawn(false);
                    }
                }
            }
            else {
                for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
                    final GameActor gameActor = GameCanvas.actors[i];
                    if (gameActor.hasClassFlag(1)) {
                        if (gameActor != this && gameActor.hasFlag(-2147483640) && gameActor.statValues[0] > 0 && gameActor != null) {
                            // A target already hit by this same shot (its actorSlot in
                            // spriteParams[7]) is skipped while its spriteParams[8] cooldown is
                            // positive. tick counts that cooldown down from 5, so a shot that
                            // stays inside an enemy does not hit it on every tick.
                            if ((gameActor.spriteParams[7] != this.actorSlot || gameActor.spriteParams[8] <= 0) && this.hitTest(gameActor, this.spriteParams[2])) {
                                final GameActor hitEffect = this.spawnHitEffect(this, gameActor);
                                // Class 19 takes no knockback here; the hit effect plays
                                // spriteParams[5] instead, and the trigger falls once its own
                                // receiveHit path brings its health to zero.
                                if (gameActor.classId != 19) {
                                    gameActor.applyKnockback(this);
                                    gameActor.spriteParams[7] = (short) this.actorSlot;
                                    gameActor.spriteParams[8] = 5;
                                    if (gameActor.statValues[0] > 0) {
                                        gameActor.startAction(this.spriteParams[1]);
                                        if (gameActor.classId == 16 && !gameActor.isFacing(GameCanvas.playerHero)) {
                                            gameActor.mirrorHorizontal();
                                        }
                                    }
                                    else {
                                        // When health is 0 or less after applyKnockback, the kill
                                        // counts in stats[1] and scores 100.
                                        ++GameCanvas.stats[1];
                                        GameCanvas.addScore(100);
                                    }
                                    gameActor.tick();
                                }
                                else {
                                    hitEffect.startAction(this.spriteParams[5]);
                                    if (this.dirSign() == -1) {
                                        // For a class-19 target, spriteParams[10] of 1 records a
                                        // shot travelling left, and updateTrigger reads it to choose
                                        // action 3, the fall to the left.
                                        gameActor.spriteParams[10] = 1;
                                    }
                                }
                                if (this.spriteParams[3] == 0) {
                                    this.despawn(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Any moving shot whose pixel position leaves the view rectangle is removed.
            if (!MathUtil.containsPoint(GameCanvas.viewRect, this.posX >> 8, this.posY >> 8)) {
                this.despawn(false);
            }
        }
        // One-shot effects in this list exist only for one playthrough of their action.
        if ((this.actionId == 22 || this.actionId == 23 || this.actionId == 24 || this.actionId == 47 || this.actionId == 48 || this.actionId == 49 || this.actionId == 58 || this.actionId == 25 || this.actionId == 32 || this.actionId == 33) && this.hasFlag(1140850688)) {
            this.despawn(false);
        }
        if (this.actionId == 27 || this.actionId == 28 || this.actionId == 30 || this.actionId == 29 || this.actionId == 31) {
            if (this.hasFlag(1140850688)) {
                this.despawn(false);
            }
            for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
                final GameActor gameActor = GameCanvas.actors[i];
                // This actor's bone-2 box is tested against each target's bone-1 box on every tick
                // the action lasts, so a long area effect can call receiveHit many times. Enemy
                // targets take damage on each call while their ticks is 0 or less.
                if ((gameActor.hasClassFlag(1) || gameActor == GameCanvas.playerHero) && gameActor != this && gameActor.hasFlag(-2147483640) && gameActor.statValues[0] > 0) {
                    this.getBones(2, GameActor.tmpBoundsA);
                    gameActor.getBones(1, GameActor.tmpBoundsB);
                    if (MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
                        if (this.spriteParams[2] > 0) {
                            gameActor.receiveHit(this, this.spriteParams[2]);
                        }
                        else {
                            gameActor.receiveHit(this, 10);
                        }
                        gameActor.startAction(2);
                    }
                }
            }
        }
        // A second list of one-shot actions that also despawn when their action ends.
        if ((this.actionId == 0 || this.actionId == 12 || this.actionId == 6 || this.actionId == 16 || this.actionId == 17 || this.actionId == 18 || this.actionId == 2 || this.actionId == 4 || this.actionId == 14) && this.hasFlag(1140850688)) {
            this.despawn(false);
        }
        if (this.actionId == 76) {
            this.move();
            if (GameActor.flagWall) {
                this.mirrorHorizontal();
                this.velX /= 2;
            }
            // Each landing with sideways motion reverses and shrinks the vertical speed, picked at
            // random between a third and a quarter, and halves velX. A velY of 768 becomes -256 or
            // -192. Once velX reaches 0, the bounce stops.
            if (this.velY > 0 && GameActor.flagSolid && this.velX != 0) {
                if (MathUtil.randomRange(0, 1) == 1) {
                    this.velY /= -3;
                    this.velX /= 2;
                }
                else {
                    this.velY /= -4;
                    this.velX /= 2;
                }
            }
            // After tickCounter(15) the debris switches to action 77, and tickCounter(10) then
            // removes it.
            if (this.tickCounter(15)) {
                this.startAction(77);
            }
        }
        else if (this.actionId == 77 && this.tickCounter(10)) {
            this.despawn(false);
        }
    }

    /**
     * On-screen hint. The setup reads spriteParams[0] as an anchor actor slot, [1] as a style of
     * 0, 1 or 2, [2] as a button index to wait for (negative for none) and [3] as a dialog string
     * index (-1 for none). State 0 waits for the hero to enter the scene rectangle. State 2 plays
     * the style's intro, state 1 its loop and state 3 its outro, after which the hint despawns.
     */
    public void updateHint() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.spriteParams[0] = this.getAttr(16399);
            this.spriteParams[1] = this.getAttr(16398);
            this.spriteParams[2] = this.getAttr(16400);
            this.spriteParams[3] = this.getAttr(16401);
            if (this.spriteParams[3] != -1) {
                // The text is wrapped once at setup, at width 60, into the static
                // GameCanvas.tipLines, so a later hint's setup replaces it.
                GameCanvas.tipLines = GameCanvas.wrapText(Resources.dialogStrings[this.spriteParams[3]], Resources.dialogFont, 60);
            }
        }
        else {
            switch (this.currentState) {
                case 0: {
                    GameActor.readSceneRect(this.actorId, GameActor.tmpBoundsA);
                    GameCanvas.playerHero.getBones(1, GameActor.tmpBoundsB);
                    if (MathUtil.intersects(GameActor.tmpBoundsA, GameActor.tmpBoundsB)) {
                        if (this.spriteParams[3] != -1 && GameCanvas.tipLines != null) {
                            GameCanvas.showTip(GameCanvas.tipLines, 70, 122, 100, 40);
                        }
                        GameActor gameActor = null;
                        if (this.spriteParams[0] >= 0) {
                            // An actorSlots value of 0 or less counts as absent, and the hint then
                            // stays where it is. Otherwise it moves to the anchor actor's bone
                            // offsets 10 and 11.
                            if (GameCanvas.actorSlots[this.spriteParams[0]] > 0) {
                                gameActor = GameCanvas.actors[GameCanvas.actorSlots[this.spriteParams[0]]];
                            }
                            if (gameActor != null) {
                                this.posX = gameActor.posX + (gameActor.boneOffsets[10] << 8);
                                this.posY = gameActor.posY + (gameActor.boneOffsets[11] << 8);
                            }
                        }
                        if (this.spriteParams[2] >= 0) {
                            Hero.paused = true;
                        }
                        // A style other than 0, 1 or 2 never leaves state 0, so such a hint shows
                        // its tip on every tick of overlap.
                        if (this.spriteParams[1] == 0) {
                            this.changeState(2);
                            this.startAction(0);
                        }
                        else if (this.spriteParams[1] == 1) {
                            this.changeState(2);
                            this.startAction(6);
                        }
                        else if (this.spriteParams[1] == 2) {
                            this.changeState(2);
                            this.startAction(3);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.spriteParams[2] >= 0) {
                        if (Hero.paused) {
                            // The button is tested as a bit mask, so index 3 checks 1 << 3 = 8.
                            // The press unpauses the hero, runs one tickState and sets waitCounter
                            // to 36; while the button is up, waitCounter is held at 0.
                            if (Input.isHeld(1 << this.spriteParams[2])) {
                                Hero.paused = false;
                                GameCanvas.playerHero.tickState();
                                this.waitCounter = 36;
                            }
                            else {
                                this.waitCounter = 0;
                            }
                        }
                    }
                    if (this.tickCounter(36)) {
                        this.changeState(3);
                        if (this.spriteParams[1] == 0) {
                            this.startAction(2);
                            break;
                        }
                        if (this.spriteParams[1] == 1) {
                            this.startAction(8);
                            break;
                        }
                        if (this.spriteParams[1] == 2) {
                            this.startAction(5);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2:
                case 3: {
                    // The intro (state 2) moves to the loop in state 1: action 1 for styles 0 and
                    // 2 and action 7 for style 1. The outro (state 3) ends the hint.
                    if (this.hasFlag(1140850688)) {
                        if (this.currentState == 2) {
                            this.changeState(1);
                            if (this.spriteParams[1] == 0 || this.spriteParams[1] == 2) {
                                this.startAction(1);
                                break;
                            }
                            if (this.spriteParams[1] == 1) {
                                this.startAction(7);
                                break;
                            }
                            break;
                        }
                        else {
                            this.despawn(false);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Beam emitter in three families chosen by spriteParams[0]. Modes 0 and 1 sweep one ray back
     * and forth and trigger an effect when it returns the hero. Mode 2 spins a fan of rays. Modes
     * 3 and 4 fire a straight horizontal or vertical ray that damages the hero. A positive
     * GameCanvas.pauseTimer freezes all of them.
     */
    public void updateBeam() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.spriteParams[0] = this.getAttr(16398);
            this.spriteParams[1] = this.getAttr(16399);
            this.spriteParams[2] = this.getAttr(16400);
            this.spriteParams[5] = this.getAttr(16401);
            this.spriteParams[7] = this.getAttr(16402);
            this.spriteParams[6] = this.getAttr(16403);
            this.spriteParams[8] = this.getAttr(16405);
            this.spriteParams[9] = this.getAttr(16404);
        }
        if (GameCanvas.pauseTimer > 0) {
            return;
        }
        if (this.spriteParams[0] == 0 || this.spriteParams[0] == 1) {
            // spriteParams[4] is the sweep offset and moves one step per tick between
            // -spriteParams[1] and +spriteParams[1]; with 20, one sweep takes 40 ticks. At either
            // end the emitter waits tickCounter(spriteParams[2]) in action 1 and casts no ray.
            if (this.spriteParams[4] != -this.spriteParams[1] && this.spriteParams[4] != this.spriteParams[1]) {
                if (this.castRay(this.spriteParams[4], this.spriteParams[7], true, 65280) == GameCanvas.playerHero) {
                    GameCanvas.triggerEffect(1, 0);
                }
            }
            else {
                if (!this.tickCounter(this.spriteParams[2])) {
                    if (this.actionId != 1) {
                        this.startAction(1);
                    }
                    return;
                }
                if (this.actionId != 0) {
                    this.startAction(0);
                }
                // At the positive end spriteParams[3] becomes 1, so the offset counts down. At the
                // negative end it becomes 0 and counts up.
                this.spriteParams[3] = (short) ((this.spriteParams[4] > 0) ? 1 : 0);
            }
            if (this.spriteParams[3] == 1) {
                --this.spriteParams[4];
            }
            else {
                ++this.spriteParams[4];
            }
        }
        else if (this.spriteParams[0] == 2) {
            if (this.spriteParams[5] <= 0) {
                return;
            }
            // Rays are spaced 360 / count degrees apart: 4 rays give 90. With 7 rays the spacing
            // is 51, leaving a 3-degree larger gap after the last ray.
            final int n = 360 / this.spriteParams[5];
            for (int i = 0; i < this.spriteParams[5]; ++i) {
                this.castRay(MathUtil.approxCos(1, this.spriteParams[4] + n * i), -MathUtil.approxCos(0, this.spriteParams[4] + n * i), true, 16737677);
            }
            this.spriteParams[4] += this.spriteParams[6];
            // The angle is wrapped into 0 to 359: an angle that lands on 0 becomes 360 and then 0
            // again, and 370 becomes 10.
            if (this.spriteParams[4] <= 0) {
                this.spriteParams[4] += 360;
            }
            if (this.spriteParams[4] >= 360) {
                this.spriteParams[4] -= 360;
            }
        }
        else if (this.spriteParams[0] == 3 || this.spriteParams[0] == 4) {
            ++this.stepCounter;
            // With spriteParams[2] at 0 the beam runs in a cycle. It fires during steps 0 to
            // spriteParams[8], is off while threatCount is 0 until step spriteParams[8] +
            // spriteParams[9], and then restarts. With 30 and 60 it fires for 31 steps and rests
            // for about 60. A positive threatCount keeps it firing.
            if (this.spriteParams[2] == 0) {
                if (this.stepCounter > this.spriteParams[9] + this.spriteParams[8]) {
                    this.stepCounter = 0;
                    if (this.actionId != 1) {
                        this.startAction(1);
                    }
                }
                if (GameCanvas.threatCount == 0 && this.stepCounter > this.spriteParams[8]) {
                    if (this.actionId != 0) {
                        this.startAction(0);
                    }
                    return;
                }
            }
            int dirX = 0;
            int dirY = 0;
            if (this.spriteParams[0] == 3) {
                if (this.hasFlag(-2147483647)) {
                    dirX = -256;
                }
                else {
                    dirX = 256;
                }
                dirY = 0;
            }
            else if (this.spriteParams[0] == 4) {
                dirX = 0;
                if (this.hasFlag(-2147483647)) {
                    dirY = -256;
                }
                else {
                    dirY = 256;
                }
            }
            if (this.castRay(this.hasFlag(-2147483647) ? (-dirX) : dirX, dirY, true, ((GameCanvas.lastFrameTime & 0x1) == 0x0) ? -1 : 16711680) == null) {
                if (this.spriteParams[2] == 0 || !this.tickCounter(this.spriteParams[2])) {
                    return;
                }
                return;
            }
            else {
                // Hero.beamHitCooldown throttles beam damage to once per 15 ticks and is shared by
                // all beams.
                if (Hero.beamHitCooldown == 0) {
                    Hero.beamHitCooldown = 15;
                    GameCanvas.playerHero.receiveHit(this, 10);
                    spawn(10, 48, this.hitX, this.hitY, this.hasFlag(-2147483647)).drawOrder = 100;
                    GameCanvas.playerHero.startAction(0);
                }
                // Because the cooldown is set to 15 and then decremented on the same tick, the
                // next hit comes 15 ticks after the current one. It counts down only on ticks when
                // castRay returns an actor.
                if (Hero.beamHitCooldown > 0) {
                    --Hero.beamHitCooldown;
                }
                if (Hero.beamHitCooldown <= 0) {
                    Hero.beamHitCooldown = 0;
                    return;
                }
                return;
            }
        }
    }

    /**
     * A thrown object that rolls and bounces in state 0 and goes off in state 1. After
     * tickCounter(30) it starts action 45 and resets stepCounter.
     */
    public void updateFall() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            return;
        }
        ++this.stepCounter;
        switch (this.currentState) {
            case 0: {
                if (this.hasClassFlag(2)) {
                    this.move();
                }
                if (GameActor.flagWall) {
                    this.mirrorHorizontal();
                    this.velX /= 2;
                }
                if (this.velY > 0 && GameActor.flagSolid) {
                    // A sideways speed under 128 in size, half a pixel per tick, stops the roll
                    // and sets frameTimer to -1. velX 200 bounces to 100, and the next landing
                    // zeroes it.
                    if (this.velX < 128 && this.velX > -128) {
                        this.velX = 0;
                        this.frameTimer = -1;
                    }
                    if (this.velX != 0) {
                        // While velX is non-zero, a landing reverses velY and divides it by 3, so
                        // 600 becomes -200, and halves velX. Once velX is 0, each landing tick
                        // sets velY to -accelY instead.
                        this.velY /= -3;
                        this.velX /= 2;
                    }
                    else {
                        this.velY = -accelY;
                    }
                }
                if (this.tickCounter(30)) {
                    this.changeState(1);
                    this.startAction(45);
                    this.stepCounter = 0;
                    break;
                }
                break;
            }
            case 1: {
                // The grenade goes off 6 steps after it settles in state 1.
                if (this.stepCounter > 6) {
                    GameCanvas.playerHero.spawnEffect(this);
                    this.despawn(false);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Each tick copies the hero's position onto the hero's spawnedSprite. Nothing happens when the
     * hero has none.
     */
    public void syncFollower() {
        final GameActor playerHero = GameCanvas.playerHero;
        final GameActor spawnedSprite = GameCanvas.playerHero.spawnedSprite;
        if (spawnedSprite == null) {
            return;
        }
        spawnedSprite.posX = playerHero.posX;
        spawnedSprite.posY = playerHero.posY;
        // The follower drops to the ground in every hero state other than 0, 1, 2, 4 and 7.
        if (playerHero.currentState != 0 && playerHero.currentState != 1 && playerHero.currentState != 2 && playerHero.currentState != 4 && playerHero.currentState != 7) {
            GameCanvas.playerHero.spawnedSprite.dropToGround();
        }
    }

    /**
     * A negative animationId draws nothing and skips cleanup. Ropes (class 5) are drawn by
     * drawRope, and every other class draws its current action and frame at the camera-relative
     * pixel position, flipped when flag -2147483647 is set.
     */
    public void paint(final Graphics graphics) {
        if (this.animationId < 0) {
            return;
        }
        if (this.classId == 5) {
            this.drawRope(graphics);
        }
        else {
            final Animation animation = GameCanvas.animations[(byte) this.animationId];
            final int x = (this.posX >> 8) - GameCanvas.camx;
            final int y = (this.posY >> 8) - GameCanvas.camy;
            animation.draw(graphics, (byte) this.actionId, this.sequenceIndex, x, y, this.hasFlag(-2147483647));
        }
        this.cleanup();
    }

    /**
     * Angle and visible length come from the hero. While the hero swings on this rope in state 24,
     * the swing angle and ropeLength / segment length are used. While any swing is idle, or the
     * hero swings another rope, the angle rests at 64. When this rope was last grabbed and the
     * hero is not swinging, updateSwing runs first and its angle is used.
     */
    public void drawRope(final Graphics graphics) {
        if (GameCanvas.playerHero.currentState == 24 && GameCanvas.playerHero.ropeActorId == this.actorId) {
            this.spriteParams[0] = GameCanvas.playerHero.swingAngle;
            this.spriteParams[2] = (short) (GameCanvas.playerHero.ropeLength / this.spriteParams[3]);
        }
        else if (GameCanvas.playerHero.swingIdle || GameCanvas.playerHero.currentState == 24) {
            this.spriteParams[0] = 64;
        }
        else if (GameCanvas.playerHero.ropeActorId == this.actorId) {
            GameCanvas.playerHero.updateSwing();
            this.spriteParams[0] = GameCanvas.playerHero.swingAngle;
        }
        final Animation animation = GameCanvas.animations[(byte) this.animationId];
        graphics.setColor(65280);
        // The clip is reset to the whole screen so segments are not cut by a clip left from
        // earlier drawing.
        graphics.setClip(0, 0, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight);
        int x = this.posX;
        int y = this.posY;
        // There are spriteParams[1] + 1 pieces. Piece 0 is the anchor drawn with action 1. Each of
        // the next spriteParams[2] pieces steps one segment length along the angle from the
        // previous one, and the rest hang straight down. With ropeLength 32, 16-pixel segments and
        // 4 segments, two pieces follow the angle and two hang below the second.
        for (int i = 0; i <= this.spriteParams[1]; ++i) {
            int x2;
            int y2;
            if (i == 0) {
                x2 = x;
                y2 = y;
            }
            else if (i <= this.spriteParams[2]) {
                x2 = x + MathUtil.cosScaled(this.spriteParams[3] << 8, this.spriteParams[0]);
                y2 = y + MathUtil.sinScaled(this.spriteParams[3] << 8, this.spriteParams[0]);
            }
            else {
                x2 = x;
                y2 = y + (this.spriteParams[3] << 8);
            }
            animation.draw(graphics, (byte) ((i == 0) ? 1 : 0), 0, (x2 >> 8) - GameCanvas.camx, (y2 >> 8) - GameCanvas.camy, this.hasFlag(-2147483647));
            x = x2;
            y = y2;
        }
    }

    /**
     * Empty in this class. paint calls it after each draw that passes the animationId check.
     */
    @Override
    public void cleanup() {
    }
}
