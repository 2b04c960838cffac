/*
 * Drives the player character one tick at a time: tick runs tickState, which resolves a pending
 * hit, reads attack and item input in checkActions, moves the actor, then dispatches on
 * currentState to one handler per state, and finally pushes against blockers before the camera
 * target is updated. Each handler reads Input keys and GameActor's static contact flags, starts
 * actions from ActionTable.actionLists[state][n], and moves on when hasFlag(0x44000000) holds or
 * the input changes. Weapon states take their action ids from the WeaponData row chosen by
 * statValues[13], so one flow serves every weapon. Static fields such as paused, aimOffset,
 * gunWalkLoops and the throw and shot timestamps are shared by all instances and survive state
 * changes.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends GameActor {
	/**
	 * Melee candidates: pickAttackType tests both for reach and facing, and tryStrike in
	 * attackMode 0 picks one of them by the 0x80000001 flag. tick sets both to null after every
	 * tickState, so they must be filled in again before the next tick's handlers read them.
	 */
	public Enemy frontTarget;
	public Enemy backTarget;
	/**
	 * Actor of class 12 spawned at the hero's position, with the hero's 0x80000001 flag, on each
	 * reset.
	 */
	public GameActor spawnedSprite;
	/**
	 * Height in 8.8 recorded by changeState on entering state 5, 6 or 14; handleLand subtracts it
	 * from posY to measure the fall.
	 */
	public int fallStartY;
	public static byte gunWalkLoops;
	/**
	 * True only while handleHide runs in state 36; tickState clears it in any other state before
	 * the handler runs. receiveHit refuses damage while it is set.
	 */
	public boolean hiding = false;
	public static int beamHitCooldown;
	/**
	 * While true, tickState returns right after the off-screen death check, so no hit resolution,
	 * input, movement or handler runs. receiveHit clears it when the hero dies while a cursorActor
	 * exists.
	 */
	public static boolean paused;
	/**
	 * Per-tick camera and off-screen overrides, zeroed by updateCameraTarget at the end of every
	 * tick. A nonzero low byte or second byte replaces that byte of baseFlags, bits 0x1000000,
	 * 0x2000000 and 0x8000000 limit the camera, and 0x8000000 also arms tickState's off-screen
	 * death check.
	 */
	public int pendingFlags;
	/**
	 * Default camera bytes, reset by changeState on every state entry: 1548 (0x060C) normally,
	 * 1545 in state 19 and 2056 in state 28.
	 */
	public int baseFlags;
	public boolean extraFlag = false;
	/**
	 * Grenade aim value, static and shared; checkActions resets it to -1536 on entering aim, and
	 * the two aim handlers step it by 848 per tick.
	 */
	public static int aimOffset = 0;
	/**
	 * Run grace counter in ticks: 20 after forward is released, 5 during a running roll, 0 when
	 * unused. handleRun ends the run when it counts down to 0.
	 */
	public int upTimer;
	/**
	 * Millisecond timestamp of the last grenade throw; -1 means never, so the first 5000
	 * ms cooldown check always passes.
	 */
	public static long lastThrowMillis = -1L;
	/**
	 * Time of the last shot on the GameCanvas.lastFrameTime clock, -1 before the first; the weapon
	 * states measure the fire-rate gap from it.
	 */
	public static long lastAttackMillis = -1L;
	/**
	 * Strike mode for tryStrike: 0 tests the single front or back target, any other value tests
	 * every eligible actor in the active list. It starts at 1.
	 */
	public static int attackMode = 1;
	/**
	 * Door data: handleIdle enters state 45 only while atDoor is set and up is pressed, snapping
	 * posX to doorX; handleDoor later moves the hero to doorTargetX/doorTargetY (8.8) or ends the
	 * mission, as doorEndsMission says. tickState clears atDoor at the end of every tick.
	 */
	public boolean atDoor;
	public boolean doorEndsMission;
	public int doorX;
	public int doorTargetX;
	public int doorTargetY;
	/**
	 * Trigger contact for this tick only; while it is set, checkActions turns an attack press into
	 * state 46. tickState clears it at the end of every tick.
	 */
	public boolean atTrigger;
	public int ropeActorId;
	/**
	 * Pole contact data for checkZones and handleWallRun. poleTop and poleBottom are pixel rows,
	 * shifted by 8 when written to posY, while poleX is already in 8.8.
	 */
	public boolean poleContact;
	public int poleTop;
	public int poleBottom;
	public int poleX;
	public int poleDirection;
	/**
	 * Zone contact data read by checkZones, handleWalk, handleHang, handleZoneRide and handleSwim.
	 * zoneType picks the state (0 hang in 19, 1 state 18, 2 ride in 20, 3 swim in 30, 4 ends a
	 * ride), and the position and bound fields are in 8.8 since they are compared with or copied
	 * to posX and posY.
	 */
	public boolean zoneContact;
	public int zoneType;
	public int zoneX;
	public int zoneY;
	public int zoneDirection;
	public int zoneLeft;
	public int zoneRight;
	public int zoneMinY;
	public int zoneBottom;
	public int triggerId;
	// weapon switch action waiting to play, -1 none
	public int queuedAction = -1;
	// falling speed (8.8) from which entering water splashes
	public int splashSpeed = 1024;
	public int power;
	/**
	 * Rope settings: ropeLength is in pixels (shifted by 8 when used) and never drops below 5
	 * while shortening; reaching ropeMaxLength while lengthening drops the hero; ropeAdjustable
	 * enables both up and down.
	 */
	public int ropeMaxLength;
	public boolean ropeAdjustable;
	public int ropeLength;
	/**
	 * Signed swing velocity in angle units per tick; swingStep is the per-tick change updateSwing
	 * adds to it, its sign flipped on each pass over the bottom.
	 */
	public int swingVel;
	public int swingStep = 2;
	/**
	 * Rope pivot in 8.8; each swing tick places the hero at the pivot plus the rope offset.
	 */
	public int pivotX;
	public int pivotY;
	/**
	 * Rope angle from 0 to 128, clamped by updateSwing; 64 puts the hero straight below the pivot,
	 * as changeState(24) does.
	 */
	public int swingAngle;
	/**
	 * Rope contact for this tick, read by checkZones and cleared at the end of tickState.
	 */
	public boolean swingContact;
	public int landingState;
	/**
	 * True while the rope hangs still; updateSwing does nothing until a push sets it false, and
	 * sets it again when a slow pass over the bottom ends the swing.
	 */
	public boolean swingIdle = true;
	/**
	 * Each push key acts once until updateSwing re-arms both flags at a turn or a stop.
	 */
	public boolean leftPushReady;
	public boolean rightPushReady;
	/**
	 * swingLeft goes with a positive swingVel and false with a negative one; swingTurning marks
	 * that the bottom has not been passed since the last turn.
	 */
	public boolean swingLeft;
	public boolean swingTurning;
	/**
	 * maxSwingSpeed caps the size of swingVel; swingAccel is the size of swingStep set by pushes
	 * and rope entry.
	 */
	public int maxSwingSpeed = 15;
	public int swingAccel = 2;
	public int[] history = new int[400];
	/**
	 * Argument passed to tickCounter before the idle fidget action may start.
	 */
	public int idleLimit = 60;
	/**
	 * Follow-up window for chained melee: startRecovery sets 6, tickState counts it down and sets
	 * -1 when attack is pressed while it is still above zero.
	 */
	public int recoveryTimer;

	/**
	 * Hook with no body, called by reset right after super.reset() and before the state is set, so
	 * an override can clear its own fields first.
	 */
	public void resetExtras() {
	}

	/**
	 * Returns the hero to standing idle: the base reset runs first, then state 0 with action 0/0,
	 * then bit 0x1000000 of moveMode is set again (changeState(24) clears it). It also clears
	 * every link a new life must not inherit: the push target, the weapon walk count, the run
	 * grace timer, door contact and GameActor.flagGoal.
	 */
	public void reset() {
		super.reset();
		resetExtras();
		this.changeState(0);
		this.startAction(ActionTable.actionLists[0][0]);
		moveMode |= 0x1000000;
		jump();
		this.spawnedSprite = GameActor.spawn(12, 0, this.posX, this.posY, this.hasFlag(0x80000001));
		this.target = null;
		gunWalkLoops = 0;
		this.upTimer = 0;
		this.atDoor = false;
		GameActor.flagGoal = false;
	}

	/**
	 * Returns false without touching anything when the base class refuses the state, which callers
	 * use in conditions such as changeState(2) && ... to skip the action start. On success it
	 * first restores the common defaults (flags 0x5A000000 cleared, 0x40002000 set, baseFlags
	 * 1548), then the switch adjusts them for the few states that differ.
	 */
	public boolean changeState(int state) {
		if (!super.changeState(state)) {
			return false;
		}
		clearFlag(0x5A000000);
		baseFlags = 1548;
		setFlag(0x40002000);
		switch (state) {
		case 2:
			// Run entry restarts the grace timer that handleRun counts down.
			upTimer = 0;
			break;
		case 5:
		case 6:
		case 14:
			// The fall distance checked in handleLand is measured from the height at the moment
			// one of these airborne states is entered.
			fallStartY = posY;
			break;
		case 13:
		case 26:
			clearFlag(0x40002000);
			break;
		case 19:
			baseFlags = 1545;
			break;
		case 24:
			// Rope entry: the hero hangs straight below the pivot, ropeLength pixels down, at
			// swingAngle 64. The start velocity and step depend on the facing: facing -1 gives
			// swingVel 8 and swingStep +swingAccel, facing 1 gives -8 and -swingAccel. Bit
			// 0x1000000 of moveMode is cleared and 0x40 set; the rope exits in handlePowerSwing
			// reverse both bits.
			posX = pivotX;
			posY = pivotY + (ropeLength << 8);
			swingLeft = dirSign() == -1;
			swingAngle = 64;
			swingTurning = true;
			swingIdle = false;
			leftPushReady = true;
			rightPushReady = true;
			swingVel = dirSign() == -1 ? 8 : -8;
			swingStep = dirSign() == -1 ? swingAccel : -swingAccel;
			moveMode &= 0xfeffffff;
			moveMode |= 0x40;
			break;
		case 28:
			baseFlags = 2056;
			clearFlag(0x40002000);
			break;
		case 39:
		case 40:
			// Each fresh weapon walk starts counting loops from zero.
			gunWalkLoops = 0;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Chooses where the camera should look this tick, from pendingFlags with per-byte fallback to
	 * baseFlags. While a cursorActor exists it returns at once, leaving the camera target, the
	 * clamp and pendingFlags untouched.
	 */
	public void updateCameraTarget() {
		if (GameActor.cursorActor != null)
			return;
		// pending camera flags fall back to the base flags per byte
		int flags = pendingFlags & ~0xffffff | ((pendingFlags & 0xff) != 0 ? pendingFlags : baseFlags) & 0xff
				| ((pendingFlags & 0xff00) != 0 ? pendingFlags : baseFlags) & 0xff00;
		// Worked example with baseFlags 1548 (0x060C): low byte 12 gives targetY = y - (12 - 8) *
		// 17, 68 pixels above the hero; second byte 0x0600 gives ((1536 - 2048) >> 8) * 15 = -30,
		// so targetX = x + 30 when facing 1. A value of 8 in either byte gives no offset.
		int targetY = (posY >> 8) - ((flags & 0xff) - 8) * 17;
		int offsetX = ((flags & 0xff00) - 2048 >> 8) * 15;
		// Facing -1 mirrors the lead to the other side (x - 30 in the example), but only when the
		// horizontal byte came from baseFlags; a pendingFlags lead is used as given.
		if (dirSign() == -1 && (pendingFlags & 0xff00) == 0)
			offsetX = -offsetX;
		int targetX = (posX >> 8) - offsetX;
		// Bit 0x1000000 stops the target moving left of the current one, 0x2000000 stops it moving
		// right, and 0x8000000 stops it moving to a larger y.
		if ((flags & 0x1000000) != 0)
			targetX = Math.max(targetX, GameCanvas.cameraTargetX);
		if ((flags & 0x2000000) != 0)
			targetX = Math.min(targetX, GameCanvas.cameraTargetX);
		if ((flags & 0x8000000) != 0)
			targetY = Math.min(targetY, GameCanvas.cameraTargetY);
		GameCanvas.setCameraTarget(targetX, targetY);
		// clampX runs after the new target is set, so the hero is held inside this tick's window;
		// pendingFlags is then zeroed, so an override has to be written again every tick.
		clampX();
		pendingFlags = 0;
	}

	/**
	 * Holds the hero inside a 240-pixel-wide window centred on cameraTargetX, with a 9 pixel
	 * margin on each side; only motion toward the edge is stopped, so the hero can still walk away
	 * from it.
	 */
	public void clampX() {
		// With cameraTargetX 500 the left limit is (500 - 120 + 9) << 8, pixel 389, and the right
		// limit pixel 611; the shift binds last, so the whole sum is converted to 8.8.
		if (posX <= GameCanvas.cameraTargetX - 120 + 9 << 8 && velX <= 0) {
			posX = GameCanvas.cameraTargetX - 120 + 9 << 8;
			accelX = 0;
			velX = 0;
		} else if (posX >= GameCanvas.cameraTargetX + 120 - 9 << 8 && velX >= 0) {
			posX = GameCanvas.cameraTargetX + 120 - 9 << 8;
			accelX = 0;
			velX = 0;
		}
	}

	/**
	 * Runs only in GameCanvas.STATE_GAME. The melee candidates are dropped after tickState, so
	 * they live for one tick, and the camera target follows the position the hero has just moved
	 * to.
	 */
	public void tick() {
		if (GameCanvas.state != GameCanvas.STATE_GAME)
			return;
		tickState();
		frontTarget = null;
		backTarget = null;
		updateCameraTarget();
	}

	public void tickState() {
		// Bit 0x8000000 of pendingFlags arms an off-screen check: once the bottom of bones box 1
		// reaches viewRect[3], the hero enters state 11. This runs before the paused test, so it
		// applies even while paused, and it reads pendingFlags before updateCameraTarget zeroes
		// them at the end of tick.
		if ((pendingFlags & 0x8000000) != 0) {
			this.getBones(1, GameActor.tmpBoundsA);
			if (GameActor.tmpBoundsA[3] >= GameCanvas.viewRect[3])
				this.changeState(11);
		}
		if (paused)
			return;
		// hiding is dropped the moment the state is not 36, before any handler runs, so
		// receiveHit's protection lasts only while state 36 holds.
		if (currentState != 36)
			hiding = false;
		// While the recovery window is open, pressing attack again closes it and marks a follow-up
		// request, which handleMelee uses to chain the next melee attack.
		if (recoveryTimer > 0) {
			recoveryTimer--;
			if (Input.isPressed(0x4000)) {
				recoveryTimer = -1;
				setFlag(0x40004000);
			}
		}
		// A hit received in receiveHit is resolved here on the next tick, so the reaction fits
		// the state the hero is in now.
		if (hasFlag(0x40100000)) {
			// With health at or below zero the death state 11 starts with action 11/0 and flag
			// 0x42000000, whatever state the hit landed in; the state checks below apply only to
			// surviving hits.
			if (statValues[0] <= 0) {
				this.changeState(11);
				this.setActionAt(ActionTable.actionLists[11][0], -1, 3);
				setFlag(0x42000000);
			} else if (currentState != 5 && currentState != 6) {
				if (currentState == 13) {
					this.startAction(ActionTable.actionLists[13][2]);
				} else if (currentState == 28) {
					// Flag 0x40008000, recorded by receiveHit for a hit during climb action 28/5,
					// drops the hero out of state 28 into state 5 and 40 pixels down (10240 in
					// 8.8); any other climb action plays 28/6, which returns to 28/0.
					if (hasFlag(0x40008000)) {
						this.changeState(5);
						this.startAction(ActionTable.actionLists[5][11]);
						posY += 10240;
						setFlag(0x42000000);
					} else {
						this.startAction(ActionTable.actionLists[28][6]);
					}
				} else if (currentState == 30) {
					if (hasFlag(0x40020000)) {
						this.startAction(ActionTable.actionLists[30][3]);
					} else {
						this.startAction(ActionTable.actionLists[30][10]);
					}
				} else if (currentState == 19) {
					this.startAction(ActionTable.actionLists[19][3]);
				} else if (currentState == 24) {
					this.startAction(ActionTable.actionLists[24][0]);
				} else if (currentState == 14) {
					this.startAction(ActionTable.actionLists[14][1]);
				} else {
					if (currentState == 4 || currentState == 38) {
						this.startAction(ActionTable.actionLists[4][0]);
					}
					// Any other state gets the hit reaction, which resumes the previous state
					// afterwards.
					if (currentState != 10)
						this.changeState(10);
				}
			} else {
				// Airborne states 5 and 6 keep their state and only switch to action 5/11, which
				// handleJump lands like 5/4 once flagSolid is set.
				this.startAction(ActionTable.actionLists[5][11]);
			}
			// The hit flag is cleared once per resolved hit, so a hit taken while paused waits
			// here until pausing ends.
			clearFlag(0x40100000);
		}

		// Attack and item input is handled before move() and before the handler switch, so a state
		// chosen here already drives this tick's movement and its own handler runs in the switch
		// below.
		this.checkActions();

		// Key 64 swaps the weapon slot in any unpaused state; toggleWeaponSlot itself limits the
		// effect to states 0, 4, 37 and 38.
		if (Input.isPressed(64)) {
			toggleWeaponSlot();
		}

		// stepCounter advances once per tick before the handler; handlers compare it with small
		// thresholds, such as 3, 5 or 10 ticks before re-entering a zone, rope, pole or ledge
		// state, and handleSwim adds getSpeedFactor() on top.
		stepCounter++;
		move();

		// A blocked contact after move() puts the hero into state 11 before dispatch, so
		// handleDeath already runs in this same tick.
		if (GameActor.flagBlocked) {
			this.changeState(11);
		}
		// States without a case (16, 17, 18, 21, 22, 33, 43 and 44) get only move() this tick;
		// checkZones is one way into state 18.
		switch (currentState) {
		case 0:
			handleIdle();
			break;
		case 1:
			handleWalk();
			break;
		case 2:
			handleRun();
			break;
		case 3:
			handleRunStop();
			break;
		case 4:
			handleCrouch();
			break;
		case 5:
			handleJump();
			break;
		case 6:
			handleFall();
			break;
		case 7:
			handleLand();
			break;
		case 8:
		case 9:
			handleMelee();
			break;
		case 10:
			handleHitReaction();
			break;
		case 11:
			handleDeath();
			break;
		case 12:
			handleLedgeClimb();
			break;
		case 13:
			handleLedgeHang();
			break;
		case 14:
			handleWallRun();
			break;
		case 15:
			handleWallCling();
			break;
		case 19:
			handleHang();
			break;
		case 20:
			handleZoneRide();
			break;
		case 23:
			handlePoleClimb();
			break;
		case 24:
			handlePowerSwing();
			break;
		case 25:
			handleStepUp();
			break;
		case 26:
			handlePushPull();
			break;
		case 27:
			handleClimbOnBox();
			break;
		case 28:
			handleClimb();
			break;
		case 29:
			handleRecover();
			break;
		case 30:
			handleSwim();
			break;
		case 31:
			handleFinisher();
			break;
		case 32:
			handleBlock();
			break;
		case 34:
			handleAtWall();
			break;
		case 35:
			handleAim();
			break;
		case 36:
			handleHide();
			break;
		case 37:
			handleGunAim();
			break;
		case 38:
			handleCrouchGunAim();
			break;
		case 39:
			handleGunWalk();
			break;
		case 40:
			handleCrouchGunWalk();
			break;
		case 41:
			handleGrenadeAim();
			break;
		case 42:
			handleCrouchGrenadeAim();
			break;
		case 45:
			handleDoor();
			break;
		case 46:
			handleTrigger();
			break;
		case 47:
			handleWeaponSwitch();
			break;
		default:
			break;
		}
		// push against or get pushed by the actor in the way
		int direction = velX >> 8;
		if (direction == 0)
			direction = dirSign();
		GameActor blocker = findAtSide(direction, -1);
		// Only blockers with health left, or of class 19 or 35, take part.
		if (blocker != null && (blocker.statValues[0] > 0 || blocker.classId == 19 || blocker.classId == 35)) {
			if (!GameActor.flagCeiling && !GameActor.flagWall && currentState != 28 && currentState != 12) {
				// Normally the hero is held back by the overlap, plus one extra pixel so it ends
				// outside. With a wall or ceiling contact, or while climbing (states 28 and 12), the
				// blocker is pushed instead.
				bumpX = minOffset(blocker) - posX;
				bumpX += velX > 0 ? 256 : -256;
			} else {
				blocker.bumpX = blocker.minOffset(this) - blocker.posX;
			}
		}
		// These contact flags describe only the current tick: they are cleared here after the
		// handler used them, so they must be set again before the next tick's handler or they read
		// false.
		zoneContact = false;
		swingContact = false;
		poleContact = false;
		atDoor = false;
		atTrigger = false;
	}

	/**
	 * tickState calls this on the hero, and the blocker's own version on the blocker. During the
	 * roll action 4/1, velocity against the facing is dropped first: (dirSign() ^ velX) < 0
	 * exactly when one of the two is negative, e.g. facing 1 with velX -512. Each actor then
	 * passes 8 to edgeOffset for a side facing the other and 9 otherwise.
	 */
	public int minOffset(GameActor other) {
		if (actionId == ActionTable.actionLists[4][1] && (dirSign() ^ velX) < 0) {
			velX = 0;
		}
		return edgeOffset(isFacing(other) ? (short) 8 : (short) 9, other, other.isFacing(this) ? (short) 8 : (short) 9);
	}

	/**
	 * Applies damage unless the hero is invulnerable (ticks > 0), already dead, or hiding.
	 * Returns true only when the damage was applied.
	 */
	public boolean receiveHit(GameActor attacker, int damage) {
		// Before damage lands, a held push target is released by events 2 and 4, which stops the
		// box, leaves state 26 and reruns move(). Health drops by the full damage with no lower
		// bound, so it can go negative.
		if (ticks <= 0 && statValues[0] > 0 && !hiding) {
			if (target != null) {
				this.onTargetChange(2, target);
				this.onTargetChange(4, target);
			}
			statValues[0] -= damage;
			GameCanvas.triggerEffect(0, 4);
			// When the hero dies while a cursorActor exists, death starts here at once, paused is
			// cleared so tickState runs again, and the cursor actor is despawned and dropped.
			if (statValues[0] <= 0 && GameActor.cursorActor != null) {
				this.changeState(11);
				this.setActionAt(ActionTable.actionLists[11][0], -1, 3);
				setFlag(0x42000000);
				paused = false;
				GameActor.cursorActor.despawn(false);
				GameActor.cursorActor = null;
				GameCanvas.triggerEffect(0, 1);
			}
			// Marks the hit for tickState to choose a reaction animation next frame.
			this.setFlag(0x40100000);
			if (currentState == 30) {
				// Remembers which half of the swim animation the hit came in, so the reaction
				// picks the matching animation.
				if (actionId >= ActionTable.actionLists[30][6])
					clearFlag(0x40020000);
				else
					setFlag(0x40020000);
			} else if (currentState == 28) {
				// tickState's climb reaction reads this flag; it is set only for a hit during
				// action 28/5.
				if (actionId == ActionTable.actionLists[28][5])
					setFlag(0x40008000);
				else
					clearFlag(0x40008000);
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks run in a fixed priority and the first match wins: door, reload key 32, loss of
	 * ground, a back-key turn, then, only while action 0/0 plays, the down-key options, run, walk,
	 * the up-key options and the roll keys.
	 */
	public void handleIdle() {
		if (atDoor && Input.isPressed(1)) {
			posX = doorX;
			this.changeState(45);
			this.startAction(ActionTable.actionLists[45][0]);
			setFlag(0x42000000);
			GameCanvas.triggerEffect(1, 9);
			return;
		}
		if (Input.isPressed(32)) {
			// Column 2 of the weapon's stats row is a 1-based row number into
			// WeaponData.weaponActions: a value of 3 selects row 2.
			int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
			short reloadActionId = WeaponData.weaponActions[attackIndex][6];
			// Reloading from idle needs statValues[10] above zero, hasFlag(0x44000000) and
			// canReload(); it starts the stand reload of column 6 in weapon state 37, where
			// handleGunAim finishes it. Key 32 ends the idle checks for this tick either way.
			if (statValues[10] > 0 && hasFlag(0x44000000) && Input.isPressed(32) && canReload()) {
				this.clearFlag(0x5A000000);
				this.startAction(reloadActionId);
				this.changeState(37);
			}
			return;
		}
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		// Any back-key press or hold skips everything else and turns the hero around at the end of
		// the method.
		if (!Input.isPressed(pickDirBtn(false)) && !Input.isHeld(pickDirBtn(false))) {
			if (actionId == ActionTable.actionLists[0][0]) {
				// The fidget action 0/1 needs tickCounter(idleLimit) to report true with no key
				// held; while 0/1 plays none of the input branches below are read, and once it has
				// the 0x44000000 flag the hero returns to 0/0.
				if (tickCounter(idleLimit) && !Input.anyHeld()) {
					this.startAction(ActionTable.actionLists[0][1]);
				}
				if (Input.isPressed(2)) {
					// Down has three outcomes: with flagHazard the hero enters climb state 28 with
					// action 28/2 at lookAhead and pitY; with flagSideHit it takes state 12 at
					// ledgeX and ledgeY facing dirSide; otherwise it crouches.
					if (GameActor.flagHazard) {
						this.changeState(28);
						posX = GameActor.lookAhead;
						posY = GameActor.pitY;
						setFlag(0x4A000000);
						this.startAction(ActionTable.actionLists[28][2]);
					} else {
						if (GameActor.flagSideHit) {
							this.changeState(12);
							posX = GameActor.ledgeX;
							posY = GameActor.ledgeY;
							setDirection(GameActor.dirSide);
							this.startAction(ActionTable.actionLists[12][1]);
							return;
						}
						if (changeState(4)) {
							this.startAction(ActionTable.actionLists[4][0]);
							// stepCounter 5 lets handleCrouch read the roll keys at once (it needs
							// at least 5), while a double-tap roll needs more than 5, so one tick
							// more.
							stepCounter = 5;
							return;
						}
					}
				}
				if (Input.isDoubleTapped(pickDirBtn(true)) && changeState(2)) {
					this.startAction(ActionTable.actionLists[2][0]);
					this.clearFlag(0x42000000);
					return;
				}
				if (Input.isHeld(pickDirBtn(true)) || Input.isPressed(pickDirBtn(true))) {
					this.changeState(1);
					this.startAction(ActionTable.actionLists[1][0]);
					this.clearFlag(0x42000000);
					return;
				}
				// Up has five outcomes tried in order: climb state 28 with flagRoof, a leap onto a
				// box when canLeap passes (state 27), a step up with flagPit (state 25), hiding
				// with flagGoal (state 36, posX snapped to goalX) and a plain jump.
				if (Input.isPressed(1) && GameActor.flagRoof) {
					this.changeState(28);
					posX = GameActor.lookAhead;
					posY = GameActor.pitY;
					setFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[28][1]);
					return;
				}
				if (Input.isHeld(1) && canLeap()) {
					posX = GameActor.leapTargetX;
					posY = GameActor.leapTargetY;
					this.changeState(27);
					setFlag(0x42000000);
					this.startAction(ActionTable.actionLists[27][0]);
					return;
				}
				if (Input.isPressed(1) && GameActor.flagPit) {
					setFlag(0x42000000);
					this.changeState(25);
					this.setActionAt(ActionTable.actionLists[25][0], 8, -1);
					return;
				}
				if (GameActor.flagGoal && (Input.isPressed(1) || Input.isHeld(1))) {
					this.changeState(36);
					this.startAction(ActionTable.actionLists[36][0]);
					posX = GameActor.goalX;
					return;
				}
				if (Input.isPressed(1)) {
					this.changeState(5);
					this.startAction(ActionTable.actionLists[5][0]);
					setFlag(0x42000000);
					// Clearing 0x40000800 makes handleJump follow 5/0 with 5/3; handleRun sets it
					// to take 5/1 instead. The 512 lift is 2 pixels in 8.8, and event 2 lets go of
					// any push target.
					clearFlag(0x40000800);
					this.posY -= 512;
					this.onTargetChange(2, target);
					return;
				}
				updateDirectionInput();
			} else if (actionId == ActionTable.actionLists[0][1] && hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[0][0]);
			}
			return;
		}
		mirrorHorizontal();
	}

	public void handleCrouch() {
		// ticks is forced to 0 on every crouch tick except during the roll 4/1, which holds it at
		// 1; since receiveHit ignores hits while ticks is above 0, the roll cannot be hit until it
		// ends.
		ticks = 0;
		if (!GameActor.flagSolid) {
			this.changeState(6);
			// On losing ground, facing is flipped when the hero was moving backwards and the edge
			// flag for the facing side (flagRightEdge for 1, flagLeftEdge for -1) is clear. There
			// is no return, so the input checks below still run on the fall tick.
			if (!GameActor.flagRightEdge && dirSign() == 1 && velX < 0) {
				mirrorHorizontal();
			} else if (!GameActor.flagLeftEdge && dirSign() == -1 && velX > 0) {
				mirrorHorizontal();
			}
			this.startAction(ActionTable.actionLists[6][0]);
		}

		if (Input.isPressed(32)) {
			int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
			// The crouch reload uses column 7, needs statValues[11] above zero and enters crouch
			// weapon state 38.
			short reloadActionId = WeaponData.weaponActions[attackIndex][7];
			if (statValues[11] > 0 && hasFlag(0x44000000) && Input.isPressed(32) && canReload()) {
				this.clearFlag(0x5A000000);
				this.startAction(reloadActionId);
				this.changeState(38);
			}
			return;
		}

		// Actions 4/0, 4/2 and 4/1 serve as crouch rest, crawl and roll. From rest: back turns,
		// double-tap forward rolls once stepCounter is above 5, forward crawls, and the roll keys
		// are read from 5 on.
		if (actionId == ActionTable.actionLists[4][0]) {
			if (Input.isPressed(pickDirBtn(false))) {
				mirrorHorizontal();
				return;
			}
			if (Input.isDoubleTapped(pickDirBtn(true)) && stepCounter > 5) {
				this.startAction(ActionTable.actionLists[4][1]);
				return;
			}
			if (Input.isPressed(pickDirBtn(true)) || Input.isHeld(pickDirBtn(true))) {
				clearFlag(0x42000000);
				this.startAction(ActionTable.actionLists[4][2]);
				return;
			}
			if (stepCounter >= 5) {
				updateDirectionInput();
			}
			if (Input.isPressed(2)) {
				if (GameActor.flagHazard) {
					this.changeState(28);
					posX = GameActor.lookAhead;
					posY = GameActor.pitY;
					setFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[28][2]);
				} else if (GameActor.flagSideHit) {
					this.changeState(12);
					posX = GameActor.ledgeX;
					posY = GameActor.ledgeY;
					setDirection(GameActor.dirSide);
					this.startAction(ActionTable.actionLists[12][1]);
					return;
				}
			}
			// Up stands through exitToRest, which keeps the hero crouched if the fresh scan there
			// reports flagLowCeiling.
			if (Input.isPressed(1)) {
				exitToRest();
			}
		} else if (actionId == ActionTable.actionLists[4][2]) {
			// The crawl drops back to rest when hasFlag(0x44000000) holds and forward is no longer
			// held; flagCrossWater while crawling leads to state 34.
			if (hasFlag(0x44000000) && !Input.isHeld(pickDirBtn(true))) {
				this.startAction(ActionTable.actionLists[4][0]);
				return;
			}
			if (Input.isDoubleTapped(pickDirBtn(true)) && stepCounter > 5) {
				this.startAction(ActionTable.actionLists[4][1]);
				return;
			}
			if (GameActor.flagCrossWater) {
				this.changeState(34);
				this.startAction(ActionTable.actionLists[34][0]);
				return;
			}
		} else if (actionId == ActionTable.actionLists[4][1]) {
			// The roll ends in crouch rest with stepCounter 0, so another double-tap roll waits
			// for more than 5 ticks again.
			ticks = 1;
			if (hasFlag(0x44000000)) {
				ticks = 0;
				stepCounter = 0;
				this.startAction(ActionTable.actionLists[4][0]);
			}
		}
	}

	public void handleWalk() {
		// A wall without a slope ends the walk in state 34. Zone contact of any type enters state
		// 30 with action 30/8 at zoneY, but type 3 only after 3 ticks of walking. The fall branch
		// has no return, so a run, jump or stop found later in this call replaces state 6.
		if (GameActor.flagWall && !GameActor.flagSlope) {
			this.changeState(34);
			this.startAction(ActionTable.actionLists[34][0]);
			return;
		}
		if (GameActor.flagGoal && Input.isPressed(1)) {
			this.changeState(36);
			this.startAction(ActionTable.actionLists[36][0]);
			posX = GameActor.goalX;
			return;
		}
		if (zoneContact && (zoneType != 3 || stepCounter >= 3)) {
			posY = zoneY;
			this.changeState(30);
			this.startAction(ActionTable.actionLists[30][8]);
			return;
		}
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
		}
		if (Input.isDoubleTapped(pickDirBtn(true)) && changeState(2)) {
			this.startAction(ActionTable.actionLists[2][0]);
			this.clearFlag(0x42000000);
			return;
		}
		if (Input.isPressed(1)) {
			this.changeState(5);
			this.startAction(ActionTable.actionLists[5][0]);
			setFlag(0x42000000);
			posY -= 512;
			this.onTargetChange(2, target);
			return;
		}
		// Walking stops into idle once forward is not held and more than 3 ticks have passed, so a
		// quick tap still walks a few ticks.
		if (!Input.isHeld(pickDirBtn(true)) && stepCounter > 3) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
			return;
		}
	}

	/**
	 * Run state entered by double-tapping forward. upTimer counts down a short grace window
	 * once forward is released; when it runs out the run ends.
	 */
	public void handleRun() {
		// Attack during a run starts the running attack 8/5 before anything else.
		if (Input.isPressed(0x4000)) {
			this.changeState(8);
			this.startAction(ActionTable.actionLists[8][5]);
			return;
		}
		if (upTimer > 0) {
			// While the window is open and the roll 4/1 is not playing, back stops into state 3
			// and down starts the roll with upTimer 5. During the roll only the countdown runs, so
			// five ticks later exitToRest moves state 2 to run-stop state 3, or to crouch under a
			// low ceiling.
			if (actionId != ActionTable.actionLists[4][1]) {
				if (Input.isPressed(pickDirBtn(false)) || Input.isHeld(pickDirBtn(false))) {
					upTimer = 0;
					this.changeState(3);
					this.startAction(ActionTable.actionLists[3][0]);
					return;
				}
				if (Input.isPressed(2)) {
					upTimer = 5;
					this.startAction(ActionTable.actionLists[4][1]);
					return;
				}
			}
			// Expiry of the window ends the state through exitToRest.
			if (--upTimer <= 0) {
				upTimer = 0;
				exitToRest();
				return;
			}
		}
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (Input.isPressed(1)) {
			this.changeState(5);
			// The running jump tries 5/5 first; if startAction refuses it, the plain 5/0 starts
			// with 0x40000800 set so handleJump continues with 5/1. Only the 5/5 path clears
			// upTimer.
			if (this.startAction(ActionTable.actionLists[5][5])) {
				upTimer = 0;
			} else {
				this.startAction(ActionTable.actionLists[5][0]);
				setFlag(0x40000800);
			}
			posY -= 512;
			this.onTargetChange(2, target);
			setFlag(0x42000000);
			return;
		}
		// Releasing forward arms the 20-tick window and skips the step and wall checks below for
		// as long as forward stays released.
		if (!Input.isHeld(pickDirBtn(true))) {
			if (upTimer == 0) {
				upTimer = 20;
				System.out.println("up--------------");
			}
			return;
		}
		// flagStep while forward is held starts the wall run, state 14, with action 14/0.
		if (GameActor.flagStep && Input.isHeld(pickDirBtn(true))) {
			this.changeState(14);
			// The hero is placed so its sprite edge (boneOffsets[8], in pixels) lines up with
			// stepX.
			posX = GameActor.stepX - (boneOffsets[8] << 8);
			this.setActionAt(ActionTable.actionLists[14][0], 8, -1);
			return;
		}
		if (GameActor.flagWall && !GameActor.flagSlope) {
			this.changeState(34);
			this.startAction(ActionTable.actionLists[34][0]);
			return;
		}
	}

	public void handleLedgeHang() {
		// Up climbs onto the ledge (12/0) and down lets go into a fall with velX 0. Action 13/1
		// drops the hero by itself after 30 ticks, and the reaction 13/2 started by tickState
		// returns to 13/0.
		if (Input.isPressed(1)) {
			this.changeState(12);
			this.startAction(ActionTable.actionLists[12][0]);
			setFlag(0x42000000);
			return;
		}
		if (Input.isPressed(2)) {
			this.changeState(6);
			this.setActionAt(ActionTable.actionLists[6][0], 8, 1);
			velX = 0;
			return;
		}
		if (actionId == ActionTable.actionLists[13][1]) {
			if (stepCounter >= 30) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], 8, 1);
				velX = 0;
			}
		} else if (actionId == ActionTable.actionLists[13][2] && this.hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[13][0]);
		}
	}

	public void handleRecover() {
		// State 29 strikes for 10 each tick until hasFlag(0x44000000) holds, then goes idle and
		// clears 0x40010000, the connect mark tryStrike sets.
		tryStrike(10);
		if (hasFlag(0x44000000)) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
			clearFlag(0x40010000);
		}
	}

	/**
	 * Melee and catch attacks. A finished chained attack advances only if it connected and attack
	 * was pressed again within the recovery window.
	 */
	public void handleMelee() {
		// Losing the ground ends the attack only once hasFlag(0x44000000) holds; until then the
		// attack keeps playing in the air.
		if (!GameActor.flagSolid && hasFlag(0x44000000)) {
			this.changeState(6);
			clearFlag(0x41000000);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}

		// Damage 17 per strike; tryStrike sets 0x40010000 when the frame connects, which the chain
		// test below needs.
		tryStrike(17);

		if (hasFlag(0x44000000)) {
			// Actions 8/0 and 8/1 from startAttack and the running attack 8/5 always end through
			// exitToRest. The chain steps one offset from actionLists[8][2] per link, wrapping
			// with % 3: offset 2 becomes (2 + 1) % 3 = 0. startRecovery then reopens the 6-tick
			// window and clears the re-press mark, so each link needs its own press.
			if (actionId != ActionTable.actionLists[8][2]
					&& actionId != ActionTable.actionLists[8][3]
					&& actionId != ActionTable.actionLists[8][4]) {
				exitToRest();
			} else if (hasFlag(0x40010000) && hasFlag(0x40004000)) {
				// cycle through the three chained melee attacks
				this.startAction((actionId - ActionTable.actionLists[8][2] + 1) % 3 + ActionTable.actionLists[8][2]);
				startRecovery();
			} else {
				exitToRest();
			}
		}
	}

	/**
	 * Standing weapon state. Action ids come from the current weapon's row, so every weapon shares
	 * this one flow. Columns 4/5 are stand and crouch fire, 2 the stand walk, 6 the reload and 8
	 * the holster.
	 */
	public void handleGunAim() {
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short attackActionId = WeaponData.weaponActions[attackIndex][4];
		short crouchAttackId = WeaponData.weaponActions[attackIndex][5];
		short walkActionId = WeaponData.weaponActions[attackIndex][2];
		short reloadActionId = WeaponData.weaponActions[attackIndex][6];
		short holsterActionId = WeaponData.weaponActions[attackIndex][8];
		// Except during reload, losing ground falls, a double-tap forward runs and the roll keys
		// may start a roll, all before the fire logic.
		if (actionId != reloadActionId) {
			if (!GameActor.flagSolid) {
				this.changeState(6);
				this.startAction(ActionTable.actionLists[6][0]);
				return;
			}
			if (Input.isDoubleTapped(pickDirBtn(true)) && changeState(2)) {
				this.clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[2][0]);
				return;
			}
			updateDirectionInput();
		}
		if (actionId == attackActionId) {
			if (statValues[11] > 0) {
				if (hasFlag(0x44000000)) {
					// Fire rate: the time since the last shot must exceed statValues[14] * 300 ms,
					// so a value of 2 allows a shot only after more than 600 ms. Holding the
					// attack key keeps replaying the fire action through applyAction.
					if (GameCanvas.lastFrameTime - lastAttackMillis > statValues[14] * 300
							&& (Input.isPressed(0x4000) || Input.isHeld(0x4000))) {
						lastAttackMillis = GameCanvas.lastFrameTime;
						clearFlag(0x5E000000);
						this.applyAction(attackActionId, 0, 0x42000000);
					}
					// The reload key only acts when hasFlag(0x44000000) holds, between shots.
					if ((Input.isPressed(32) || Input.isHeld(32)) && canReload()) {
						clearFlag(0x5A000000);
						this.startAction(reloadActionId);
					}
				} else {
					// A degenerate bones box 2 (both corners equal) returns from the method at
					// once, skipping every movement check below for this tick; otherwise a shot
					// spawns while frameTimer is not negative.
					getBones(2, GameActor.tmpBoundsA);
					if (GameActor.tmpBoundsA[0] == GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] == GameActor.tmpBoundsA[3]) {
						return;
					}
					if (frameTimer >= 0) {
						spawnShot();
					}
				}
			} else if (statValues[10] > 0) {
				this.clearFlag(0x5A000000);
				this.startAction(reloadActionId);
			} else {
				this.clearFlag(0x5A000000);
				this.startAction(holsterActionId);
			}
			// Forward walks with the weapon drawn (state 39); down tries climb state 28, ledge
			// state 12 or crouch fire in state 38 in that order; up tries the same five options as
			// idle, except that the goal hide leaves posX alone.
			if (Input.isHeld(pickDirBtn(true)) || Input.isPressed(pickDirBtn(true))) {
				this.clearFlag(0x5A000000);
				this.changeState(39);
				setFlag(0x42000000);
				this.startAction(walkActionId);
				return;
			}
			if (Input.isPressed(2)) {
				if (GameActor.flagHazard) {
					this.changeState(28);
					posX = GameActor.lookAhead;
					posY = GameActor.pitY;
					setFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[28][2]);
				} else {
					if (GameActor.flagSideHit) {
						this.changeState(12);
						posX = GameActor.ledgeX;
						posY = GameActor.ledgeY;
						setDirection(GameActor.dirSide);
						this.startAction(ActionTable.actionLists[12][1]);
						return;
					}
					if (this.changeState(38)) {
						this.applyAction(crouchAttackId, 0, 0x50000000);
						return;
					}
				}
			}
			if (Input.isPressed(1) && GameActor.flagRoof) {
				this.changeState(28);
				posX = GameActor.lookAhead;
				posY = GameActor.pitY;
				setFlag(0x4A000000);
				this.startAction(ActionTable.actionLists[28][1]);
				return;
			}
			if (Input.isHeld(1) && canLeap()) {
				posX = GameActor.leapTargetX;
				posY = GameActor.leapTargetY;
				this.changeState(27);
				setFlag(0x42000000);
				this.startAction(ActionTable.actionLists[27][0]);
				return;
			}
			if (Input.isPressed(1) && GameActor.flagPit) {
				setFlag(0x42000000);
				this.changeState(25);
				this.setActionAt(ActionTable.actionLists[25][0], 8, -1);
				return;
			}
			if (GameActor.flagGoal && (Input.isPressed(1) || Input.isHeld(1))) {
				this.changeState(36);
				this.startAction(ActionTable.actionLists[36][0]);
				return;
			}
			if (Input.isPressed(1)) {
				this.changeState(5);
				this.startAction(ActionTable.actionLists[5][0]);
				setFlag(0x42000000);
				clearFlag(0x40000800);
				posY -= 512;
				this.onTargetChange(2, target);
				return;
			}
			if (Input.isPressed(pickDirBtn(false)) || Input.isHeld(pickDirBtn(false))) {
				mirrorHorizontal();
				return;
			}
			if (!GameActor.flagSolid) {
				this.changeState(6);
				this.startAction(ActionTable.actionLists[6][0]);
				return;
			}
		} else if (actionId == holsterActionId) {
			if (hasFlag(0x44000000)) {
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
			}
		} else if (actionId == reloadActionId && hasFlag(0x44000000)) {
			this.applyAction(attackActionId, 0, 0x50000000);
			reloadWeapon();
		}
	}

	/**
	 * Walking with the weapon drawn. Each finished walk loop bumps the shared gunWalkLoops. Holding
	 * forward through the third loop holsters the weapon and resets the count.
	 */
	public void handleGunWalk() {
		// Columns 4, 2 and 8 give the stand fire, walk and holster actions; the fall, run and roll
		// checks come before the loop logic on every tick.
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short attackActionId = WeaponData.weaponActions[attackIndex][4];
		short walkActionId = WeaponData.weaponActions[attackIndex][2];
		short holsterActionId = WeaponData.weaponActions[attackIndex][8];
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (Input.isDoubleTapped(pickDirBtn(true)) && changeState(2)) {
			this.startAction(ActionTable.actionLists[2][0]);
			this.clearFlag(0x42000000);
			return;
		}
		updateDirectionInput();
		if (actionId == walkActionId) {
			if (hasFlag(0x44000000)) {
				// gunWalkLoops is static, so it survives state changes until a state 39/40 entry or
				// reset clears it.
				gunWalkLoops++;
				if (Input.isHeld(pickDirBtn(true))) {
					if (gunWalkLoops == 3) {
						gunWalkLoops = 0;
						this.clearFlag(0x5A000000);
						this.startAction(holsterActionId);
						return;
					}
					this.clearFlag(0x5A000000);
					setFlag(0x42000000);
					this.startAction(walkActionId);
					return;
				}
				// Releasing forward at a loop end resumes standing fire in state 37, and
				// gunWalkLoops keeps its count.
				changeState(37);
				applyAction(attackActionId, 0, 0x50000000);
			}
		} else if (actionId == holsterActionId && hasFlag(0x44000000)) {
			// After the holster the hero keeps walking unarmed in state 1 if forward is held, and
			// idles otherwise.
			if (Input.isHeld(pickDirBtn(true))) {
				this.changeState(1);
				this.startAction(ActionTable.actionLists[1][0]);
			} else {
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
			}
		}
	}

	/**
	 * Crouch weapon state, the counterpart of handleGunAim with columns 5/3/7/9.
	 */
	public void handleCrouchGunAim() {
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short attackActionId = WeaponData.weaponActions[attackIndex][5];
		short walkActionId = WeaponData.weaponActions[attackIndex][3];
		short reloadActionId = WeaponData.weaponActions[attackIndex][7];
		short holsterActionId = WeaponData.weaponActions[attackIndex][9];
		if (actionId != reloadActionId) {
			if (!GameActor.flagSolid) {
				clearFlag(0x5A000000);
				this.changeState(6);
				this.startAction(ActionTable.actionLists[6][0]);
				return;
			}
			// Double-tap forward leaves for crouch state 4 and its roll 4/1 at once, with no
			// stepCounter wait as in handleCrouch.
			if (Input.isDoubleTapped(pickDirBtn(true))) {
				clearFlag(0x5A000000);
				changeState(4);
				this.startAction(ActionTable.actionLists[4][1]);
				return;
			}
			updateDirectionInput();
		}
		if (actionId == attackActionId) {
			if (statValues[11] > 0) {
				if (hasFlag(0x44000000)) {
					if (GameCanvas.lastFrameTime - lastAttackMillis > statValues[14] * 300
							&& (Input.isPressed(0x4000) || Input.isHeld(0x4000))) {
						lastAttackMillis = GameCanvas.lastFrameTime;
						// Only 0x50000000 is cleared before the next crouch shot, unlike the
						// 0x5E000000 of the stand version; the fire-rate rule is the same.
						clearFlag(0x50000000);
						this.applyAction(attackActionId, 0, 0x42000000);
					}
					if ((Input.isPressed(32) || Input.isHeld(32)) && canReload()) {
						clearFlag(0x5A000000);
						this.startAction(reloadActionId);
					}
				} else {
					getBones(2, GameActor.tmpBoundsA);
					if (GameActor.tmpBoundsA[0] == GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] == GameActor.tmpBoundsA[3]) {
						return;
					}
					if (frameTimer >= 0) {
						spawnShot();
					}
				}
			} else if (statValues[10] > 0) {
				this.clearFlag(0x5A000000);
				this.startAction(reloadActionId);
			} else {
				this.clearFlag(0x5A000000);
				this.startAction(holsterActionId);
			}

			// Forward crawls with the weapon drawn (state 40). Down tries only climb state 28 and
			// ledge state 12, and up stands through exitToRest, which turns crouch fire into
			// standing fire unless flagLowCeiling holds.
			if (Input.isHeld(pickDirBtn(true)) || Input.isPressed(pickDirBtn(true))) {
				this.clearFlag(0x52000000);
				this.changeState(40);
				setFlag(0x42000000);
				this.startAction(walkActionId);
				return;
			}
			if (Input.isPressed(2)) {
				if (GameActor.flagHazard) {
					this.changeState(28);
					posX = GameActor.lookAhead;
					posY = GameActor.pitY;
					clearFlag(0x50000000);
					setFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[28][2]);
					return;
				}
				if (GameActor.flagSideHit) {
					this.changeState(12);
					posX = GameActor.ledgeX;
					posY = GameActor.ledgeY;
					setDirection(GameActor.dirSide);
					this.startAction(ActionTable.actionLists[12][1]);
					return;
				}
			}
			if (Input.isDoubleTapped(pickDirBtn(true))) {
				this.clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[4][1]);
				return;
			}
			if (Input.isPressed(1)) {
				exitToRest();
				return;
			}
			if (Input.isPressed(pickDirBtn(false)) || Input.isHeld(pickDirBtn(false))) {
				mirrorHorizontal();
				return;
			}
		} else if (actionId == ActionTable.actionLists[4][1]) {
			if (hasFlag(0x44000000)) {
				this.applyAction(attackActionId, 0, 0x50000000);
			}
		} else if (actionId == holsterActionId) {
			// A finished crouch holster goes to crouch rest with stepCounter 5, the same setup
			// handleIdle uses when crouching.
			if (hasFlag(0x44000000)) {
				changeState(4);
				this.startAction(ActionTable.actionLists[4][0]);
				stepCounter = 5;
			}
		} else if (actionId == reloadActionId && hasFlag(0x44000000)) {
			this.applyAction(attackActionId, 0, 0x50000000);
			reloadWeapon();
		}
	}

	/**
	 * Crouched walk with the weapon drawn, the counterpart of handleGunWalk on the crouch columns.
	 */
	public void handleCrouchGunWalk() {
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short attackActionId = WeaponData.weaponActions[attackIndex][5];
		short walkActionId = WeaponData.weaponActions[attackIndex][3];
		short holsterActionId = WeaponData.weaponActions[attackIndex][9];
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (Input.isDoubleTapped(pickDirBtn(true))) {
			clearFlag(0x5A000000);
			changeState(4);
			this.startAction(ActionTable.actionLists[4][1]);
			return;
		}
		updateDirectionInput();
		if (actionId == walkActionId) {
			if (hasFlag(0x44000000)) {
				gunWalkLoops++;
				if (Input.isHeld(pickDirBtn(true))) {
					if (gunWalkLoops == 3) {
						gunWalkLoops = 0;
						this.clearFlag(0x5A000000);
						this.startAction(holsterActionId);
						return;
					}
					this.clearFlag(0x5A000000);
					setFlag(0x42000000);
					this.startAction(walkActionId);
					return;
				}
				// Releasing forward at a loop end resumes crouch fire in state 38; the loop count
				// is the same static gunWalkLoops the standing walk uses.
				changeState(38);
				this.applyAction(attackActionId, 0, 0x50000000);
			}
		} else if (actionId == holsterActionId && hasFlag(0x44000000)) {
			// After the crouch holster the hero stays crouched: crawling with 4/2 if forward is
			// held, otherwise crouch rest with stepCounter 5.
			if (Input.isHeld(pickDirBtn(true))) {
				changeState(4);
				this.startAction(ActionTable.actionLists[4][2]);
			} else {
				changeState(4);
				this.startAction(ActionTable.actionLists[4][0]);
				stepCounter = 5;
			}
		}
	}

	/**
	 * Remote-aim mode: up and down change the shared aim angle by 2 each tick held.
	 */
	public void handleFinisher() {
		// Only action 31/0 reads input. With up and down both held, up wins and the angle drops by
		// 2; fireProjectile runs every tick of this action, back turns and forward leaves to
		// walking.
		if (actionId == ActionTable.actionLists[31][0]) {
			if (Input.isHeld(1) || Input.isHeld(2)) {
				GameActor.aimAngle += Input.isHeld(1) ? -2 : 2;
			}
			fireProjectile();
			if (Input.isPressed(pickDirBtn(false)) || Input.isHeld(pickDirBtn(false))) {
				mirrorHorizontal();
				return;
			}
			if (Input.isHeld(pickDirBtn(true)) || Input.isPressed(pickDirBtn(true))) {
				changeState(1);
				this.startAction(ActionTable.actionLists[1][0]);
				this.clearFlag(0x42000000);
				return;
			}
		}
	}

	public void handleBlock() {
		// Same aim and fire handling as handleFinisher but without an action check; back turns,
		// and forward leaves to crouch state 4 with the crawl action 4/2.
		if (Input.isHeld(1) || Input.isHeld(2)) {
			GameActor.aimAngle += Input.isHeld(1) ? -2 : 2;
		}
		fireProjectile();
		if (Input.isPressed(0x4000)) {
		}
		if (!Input.isPressed(pickDirBtn(false)) && !Input.isHeld(pickDirBtn(false))) {
			if (!Input.isHeld(pickDirBtn(true)) && !Input.isPressed(pickDirBtn(true))) {
				return;
			}
			changeState(4);
			this.startAction(ActionTable.actionLists[4][2]);
			this.clearFlag(0x42000000);
			return;
		}
		mirrorHorizontal();
	}

	/**
	 * Standing grenade aim. Holding the back key turns (only without a ceiling contact); holding
	 * forward keeps moving.
	 */
	public void handleGrenadeAim() {
		// Keys 4 and 8 are read as fixed left and right, unlike pickDirBtn's facing-relative keys.
		// Losing ground cancels aiming into a fall with the same facing fix as handleCrouch.
		boolean leftHeld = Input.isHeld(4);
		boolean rightHeld = Input.isHeld(8);

		if (!GameActor.flagSolid) {
			this.clearFlag(0x4A000000);
			GameCanvas.triggerEffect(0, 4);
			this.changeState(6);
			if (!GameActor.flagRightEdge && dirSign() == 1 && velX < 0) {
				mirrorHorizontal();
			} else if (!GameActor.flagLeftEdge && dirSign() == -1 && velX > 0) {
				mirrorHorizontal();
			}
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}

		if (actionId == ActionTable.actionLists[41][0]) {
			if (dirSign() == 1 && leftHeld || dirSign() == -1 && rightHeld) {
				if (leftHeld && !GameActor.flagCeiling || rightHeld && !GameActor.flagCeiling) {
					this.applyAction(ActionTable.actionLists[41][1], -1, 0x48000000);
					velX = -velX;
				}
			} else if (dirSign() == -1 && leftHeld || dirSign() == 1 && rightHeld) {
				this.clearFlag(0x4A000000);
				this.startAction(ActionTable.actionLists[41][1]);
			}

			// Up and down move aimOffset by 848 per tick and end the call, so no throw or cancel
			// happens while either is held. The bound is checked before adding, so the value can
			// pass it by one step: from the entry value -1536 it stops at 14576 going up and -4080
			// going down.
			if (Input.isPressed(1) || Input.isHeld(1)) {
				if (aimOffset < 13824)
					aimOffset += 848;
				return;
			}
			if (Input.isPressed(2) || Input.isHeld(2)) {
				if (aimOffset > -3840)
					aimOffset -= 848;
				return;
			}
			// A throw costs one charge of statValues[5] and has a 5000 ms cooldown.
			if (Input.isPressed(0x4000) && GameCanvas.lastFrameTime - lastThrowMillis > 5000L && statValues[5] > 0) {
				statValues[5]--;
				lastThrowMillis = GameCanvas.lastFrameTime;
				this.clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[41][2]);
			}

			// Key 16, the key that opened aiming in checkActions, cancels back to idle.
			if (Input.isPressed(16)) {
				this.clearFlag(0x5A000000);
				GameCanvas.triggerEffect(0, 4);
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
			}
		} else if (actionId == ActionTable.actionLists[41][1]) {
			// When action 41/1 has the 0x44000000 flag, the keys are read again: back turns once
			// more, forward repeats 41/1 and no key returns to 41/0.
			if (hasFlag(0x44000000)) {
				if (dirSign() == 1 && leftHeld || dirSign() == -1 && rightHeld) {
					if (leftHeld && !GameActor.flagCeiling || rightHeld && !GameActor.flagCeiling) {
						this.applyAction(ActionTable.actionLists[41][1], -1, 0x48000000);
						velX = -velX;
					}
				} else if (dirSign() == -1 && leftHeld || dirSign() == 1 && rightHeld) {
					this.clearFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[41][1]);
				} else {
					this.startAction(ActionTable.actionLists[41][0]);
				}
			}
		} else if (actionId == ActionTable.actionLists[41][2]) {
			// tryThrowGrenade spawns the grenade during the throw action; the charge was already
			// taken when 41/2 started.
			tryThrowGrenade();
			if (hasFlag(0x44000000)) {
				clearFlag(0x4A000000);
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
				GameCanvas.triggerEffect(0, 4);
			}
		}
	}

	/**
	 * Crouching grenade aim works like the standing one but returns to crouch-walk instead of idle.
	 */
	public void handleCrouchGrenadeAim() {
		boolean leftHeld = Input.isHeld(4);
		boolean rightHeld = Input.isHeld(8);

		if (!GameActor.flagSolid) {
			this.clearFlag(0x4A000000);
			GameCanvas.triggerEffect(0, 4);
			this.changeState(6);
			if (!GameActor.flagRightEdge && dirSign() == 1 && velX < 0) {
				mirrorHorizontal();
			} else if (!GameActor.flagLeftEdge && dirSign() == -1 && velX > 0) {
				mirrorHorizontal();
			}
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}

		if (actionId == ActionTable.actionLists[42][0]) {
			if (dirSign() == 1 && leftHeld || dirSign() == -1 && rightHeld) {
				if (leftHeld && !GameActor.flagCeiling || rightHeld && !GameActor.flagCeiling) {
					this.applyAction(ActionTable.actionLists[42][1], -1, 0x48000000);
					velX = -velX;
				}
			} else if (dirSign() == -1 && leftHeld || dirSign() == 1 && rightHeld) {
				this.clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[42][1]);
			}

			if (Input.isPressed(1) || Input.isHeld(1)) {
				if (aimOffset < 13824)
					aimOffset += 848;
				return;
			}
			if (Input.isPressed(2) || Input.isHeld(2)) {
				if (aimOffset > -3840)
					aimOffset -= 848;
				return;
			}
			if (Input.isPressed(0x4000) && GameCanvas.lastFrameTime - lastThrowMillis > 5000L && statValues[5] > 0) {
				statValues[5]--;
				lastThrowMillis = GameCanvas.lastFrameTime;
				this.clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[42][2]);
			}
			// Cancel here returns to crouch rest with stepCounter 5, and a finished throw goes on
			// to the crawl action 4/2 in state 4.
			if (Input.isPressed(16)) {
				this.clearFlag(0x5A000000);
				GameCanvas.triggerEffect(0, 4);
				this.changeState(4);
				this.startAction(ActionTable.actionLists[4][0]);
				stepCounter = 5;
			}
		} else if (actionId == ActionTable.actionLists[42][1]) {
			if (hasFlag(0x44000000)) {
				if (dirSign() == 1 && leftHeld || dirSign() == -1 && rightHeld) {
					if (leftHeld && !GameActor.flagCeiling || rightHeld && !GameActor.flagCeiling) {
						this.applyAction(ActionTable.actionLists[42][1], -1, 0x48000000);
						velX = -velX;
					}
				} else if (dirSign() == -1 && leftHeld || dirSign() == 1 && rightHeld) {
					this.clearFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[42][1]);
				} else {
					this.clearFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[42][0]);
				}
			}
		} else if (actionId == ActionTable.actionLists[42][2]) {
			tryThrowGrenade();
			if (hasFlag(0x44000000)) {
				this.clearFlag(0x4A000000);
				this.changeState(4);
				this.startAction(ActionTable.actionLists[4][2]);
				GameCanvas.triggerEffect(0, 4);
			}
		}
	}

	/**
	 * Spawns only on a frame whose sequence flag is set and while frameTimer is 0. The start point
	 * is the centre of bones box 2: (left + right) << 7 is the mean shifted by 8, so a box from
	 * pixel 10 to 20 gives 30 << 7 = 3840, pixel 15. The new class 9 actor takes the hero's
	 * 0x80000001 flag and is launched at once.
	 */
	public void tryThrowGrenade() {
		if (GameCanvas.animations[animationId].checkSequenceFlag(actionId, sequenceIndex) && frameTimer == 0) {
			getBones(2, GameActor.tmpBoundsA);
			GameActor.spawn(9, 44,
					GameActor.tmpBoundsA[0] + GameActor.tmpBoundsA[2] << 7,
					GameActor.tmpBoundsA[1] + GameActor.tmpBoundsA[3] << 7,
					hasFlag(0x80000001)).launch();
		}
	}

	/**
	 * Spawns the blast for a grenade at the grenade's position, chosen by statValues[6]: 24 and 25
	 * spawn class 10 kinds 32 and 33 with an effect each, and 22 spawns kind 27 with
	 * weaponStats[22][7] written to its spriteParams[2]. Any other value spawns nothing; these are
	 * the three values checkActions requires before aiming.
	 */
	public void spawnEffect(GameActor grenade) {
		if (statValues[6] == 24) {
			GameCanvas.triggerEffect(1, 7);
			GameActor.spawn(10, 32, grenade.posX, grenade.posY, hasFlag(0x80000001));
		} else if (statValues[6] == 25) {
			GameCanvas.triggerEffect(1, 5);
			GameActor.spawn(10, 33, grenade.posX, grenade.posY, hasFlag(0x80000001));
		} else if (statValues[6] == 22) {
			short blastDamage = WeaponData.weaponStats[22][7];
			GameActor.spawn(10, 27, grenade.posX, grenade.posY, hasFlag(0x80000001)).spriteParams[2] = blastDamage;
		}
	}

	/**
	 * Deals damage only on frames whose sequence flag is set and while bones box 2 has both a
	 * width and a height. attackMode 0 tests one victim, counting a kill in stats[3] with 500
	 * points; any other mode walks the active actor list and tests each living actor with class
	 * bit 1 and flag 0x80000008, counting kills without points.
	 */
	private void tryStrike(int damage) {
		getBones(2, GameActor.tmpBoundsA);
		if (GameActor.tmpBoundsA[0] != GameActor.tmpBoundsA[2] && GameActor.tmpBoundsA[1] != GameActor.tmpBoundsA[3]) {
			if (!GameCanvas.animations[animationId].checkSequenceFlag(actionId, sequenceIndex)) {
				return;
			}
			if (attackMode == 0) {
				GameActor victim = hasFlag(0x80000001) ? frontTarget : backTarget;
				// hitTest runs only when sequenceIndex differs from lastFrameIdx, and 0x40010000
				// records whether it connected; while it stays set, pullToward keeps drawing the
				// victim in.
				if (lastFrameIdx != sequenceIndex) {
					if (hitTest(victim, damage)) {
						if (victim.statValues[0] <= 0) {
							GameCanvas.stats[3]++;
							GameCanvas.addScore(500);
						}
						victim.getBones(1, GameActor.tmpBoundsA);
						// The spark's y is the bones midpoint 10 pixels up: top 100 and bottom 140
						// give (140 + 100 - 20) << 7 = 110 << 8.
						GameActor.spawn(10, 25, victim.posX,
								GameActor.tmpBoundsA[3] + GameActor.tmpBoundsA[1] - 20 << 7,
								victim.dirSign() == -1).drawOrder = 100;
						setFlag(0x40010000);
					} else {
						clearFlag(0x40010000);
					}
				}
				if (hasFlag(0x40010000))
					pullToward(victim);
			} else {
				int j = GameCanvas.firstActive;
				// The hero's connect mark is cleared when a new frame starts. A victim hit gets
				// 0x40800000 and is pulled on that tick; on later ticks of the same frame the mark
				// is removed and no new hit is tried. lastFrameIdx moves to the new frame only
				// after a connect, so a missed frame is tried again each tick.
				if (lastFrameIdx != sequenceIndex)
					clearFlag(0x40010000);
				for (; j != -1; j = GameCanvas.nextActor[j]) {
					GameActor victim = GameCanvas.actors[j];
					if ((GameCanvas.actorClasses[victim.classId] & 1) != 0
							&& victim.statValues[0] > 0
							&& victim.hasFlag(0x80000008)) {
						if (lastFrameIdx != sequenceIndex) {
							if (hitTest(victim, damage)) {
								if (victim.statValues[0] <= 0) {
									GameCanvas.stats[3]++;
								}
								victim.getBones(1, GameActor.tmpBoundsA);
								GameActor.spawn(10, 25, victim.posX,
										GameActor.tmpBoundsA[3] + GameActor.tmpBoundsA[1] - 20 << 7,
										victim.dirSign() == -1).drawOrder = 100;
								setFlag(0x40010000);
								victim.setFlag(0x40800000);
							}
						} else {
							victim.clearFlag(0x40800000);
						}
						if (victim.hasFlag(0x40800000))
							pullToward(victim);
					}
				}
				if (hasFlag(0x40010000))
					lastFrameIdx = sequenceIndex;
			}
		}
	}

	public void handleLedgeClimb() {
		// Action 12/1, started by pressing down at a ledge, ends hanging in state 13 with 13/0;
		// action 12/0, started by pressing up while hanging, ends through exitToRest, which has
		// its own setup for state 12.
		if (actionId == ActionTable.actionLists[12][1]) {
			if (hasFlag(0x44000000)) {
				this.changeState(13);
				setDirection(dirSign());
				this.startAction(ActionTable.actionLists[13][0]);
			}
		} else if (actionId == ActionTable.actionLists[12][0] && hasFlag(0x44000000)) {
			exitToRest();
		}
	}

	public void handleStepUp() {
		// When the step-up ends, posY snaps to GameActor.pitY as it is at that moment, not as it
		// was when the step began.
		if (actionId == ActionTable.actionLists[25][0] && hasFlag(0x44000000)) {
			this.changeState(0);
			this.setActionAt(ActionTable.actionLists[0][0], 8, 3);
			posY = GameActor.pitY;
			clearFlag(0x42000000);
		}
	}

	public void handleJump() {
		// A roof contact turns the jump into climb state 28: posY is set the body height
		// (boneOffsets[3] - boneOffsets[1]) above pitY, so offsets of -40 and 0 put it 40 pixels
		// (10240) up, and spriteParams[0] = 1 lets the first climb frame take input.
		if (GameActor.flagRoof) {
			this.changeState(28);
			setFlag(0x50000000);
			spriteParams[0] = 1;
			this.startAction(ActionTable.actionLists[28][0]);
			posX = GameActor.lookAhead;
			posY = GameActor.pitY - (boneOffsets[3] - boneOffsets[1] << 8);
			return;
		}
		// checkZones comes next: a zone, rope, pole or ledge grab ends this tick's jump logic.
		if (checkZones()) {
			return;
		}
		if (Input.isPressed(0x4000)) {
		}
		// Mid-air control: back turns, and keys 4 and 8 set velX to -2048 or 2048, 8 pixels in
		// 8.8.
		if (Input.isPressed(pickDirBtn(false))) {
			mirrorHorizontal();
		}
		if (Input.isPressed(4)) {
			velX = -2048;
		}
		if (Input.isPressed(8)) {
			velX = 2048;
		}
		// Ledges can't be grabbed when falling two tile heights a tick or faster.
		if (GameActor.flagPitDrop && (previousState != 13 || stepCounter > 5) && velY < TileMapRenderer.tileHeight << 9) {
			posX = GameActor.lookAhead;
			posY = GameActor.pitY;
			this.changeState(13);
			this.startAction(ActionTable.actionLists[13][0]);
			return;
		}
		// Wall cling needs flagBelow, a velY of zero or less and up or the facing side button
		// held; there is no return, so the jump chain below still runs this tick.
		if (GameActor.flagBelow && Input.isHeld(1 | pickSideBtn(true)) && velY <= 0) {
			this.changeState(15);
			this.startAction(ActionTable.actionLists[15][0]);
			clearFlag(0x42000000);
		}
		// Jump chain: 5/0 leads to 5/1 with flag 0x40000800 or to 5/3, then 5/1 to 5/2 and 5/3 to
		// 5/4; 5/8 leads through 5/9 to 5/10. Actions 5/4, 5/11 and 5/10 land in state 7 with 7/0
		// once flagSolid is set, and the running jump 5/5, 5/6, 5/7 lands with 7/1.
		if (actionId == ActionTable.actionLists[5][0]) {
			if (hasFlag(0x44000000)) {
				if (hasFlag(0x40000800)) {
					this.startAction(ActionTable.actionLists[5][1]);
				} else {
					this.startAction(ActionTable.actionLists[5][3]);
				}
			}
		} else if (actionId == ActionTable.actionLists[5][1]) {
			if (hasFlag(0x44000000)) {
				clearFlag(0x41000000);
				this.startAction(ActionTable.actionLists[5][2]);
			}
		} else if (actionId == ActionTable.actionLists[5][3]) {
			if (hasFlag(0x44000000)) {
				clearFlag(0x41000000);
				this.startAction(ActionTable.actionLists[5][4]);
			}
		} else if (actionId != ActionTable.actionLists[5][4] && actionId != ActionTable.actionLists[5][11]) {
			if (actionId == ActionTable.actionLists[5][8]) {
				if (hasFlag(0x44000000)) {
					this.startAction(ActionTable.actionLists[5][9]);
				}
			} else if (actionId == ActionTable.actionLists[5][9]) {
				if (hasFlag(0x44000000)) {
					clearFlag(0x41000000);
					this.startAction(ActionTable.actionLists[5][10]);
				}
			} else if (actionId == ActionTable.actionLists[5][10] && GameActor.flagSolid) {
				this.changeState(7);
				this.startAction(ActionTable.actionLists[7][0]);
			}
		} else if (GameActor.flagSolid) {
			this.changeState(7);
			this.startAction(ActionTable.actionLists[7][0]);
		}
		if (actionId == ActionTable.actionLists[5][5]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[5][6]);
			}
		} else if (actionId == ActionTable.actionLists[5][6]) {
			if (hasFlag(0x44000000)) {
				clearFlag(0x41000000);
				this.startAction(ActionTable.actionLists[5][7]);
			}
		} else if (actionId == ActionTable.actionLists[5][7] && GameActor.flagSolid) {
			this.changeState(7);
			this.startAction(ActionTable.actionLists[7][1]);
		}
	}

	public void handleFall() {
		// Same roof grab and checkZones as handleJump, then a landing once flagSolid is set.
		if (GameActor.flagRoof) {
			this.changeState(28);
			setFlag(0x50000000);
			spriteParams[0] = 1;
			this.startAction(ActionTable.actionLists[28][0]);
			posX = GameActor.lookAhead;
			posY = GameActor.pitY - (boneOffsets[3] - boneOffsets[1] << 8);
			return;
		}
		if (checkZones()) {
			return;
		}
		if (GameActor.flagSolid) {
			this.changeState(7);
			this.startAction(ActionTable.actionLists[7][0]);
		}
	}

	public void handleHide() {
		// hiding is set on every tick of this state. Action 36/0 leads to 36/1, which holds until
		// down plays 36/3 back to idle; 36/2 also returns to 36/1.
		hiding = true;
		if (actionId == ActionTable.actionLists[36][0]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[36][1]);
			}
		} else if (actionId == ActionTable.actionLists[36][1]) {
			if (!Input.isPressed(2) && !Input.isHeld(2)) {
				if (Input.isPressed(0x4000)) {
				}
			} else {
				this.startAction(ActionTable.actionLists[36][3]);
			}
		} else if (actionId == ActionTable.actionLists[36][2]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[36][1]);
			}
		} else if (actionId == ActionTable.actionLists[36][3] && hasFlag(0x44000000)) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
		}
	}

	public void handleLand() {
		// a fall deeper than 192 pixels is lethal
		if (posY - fallStartY > 49152) {
			// The whole current health is passed as damage, so the fall kills only when receiveHit
			// accepts it; with ticks above 0 or hiding set nothing happens. Example: fallStartY at
			// pixel 1000 and landing at 1200 gives 200 << 8 = 51200, above 49152.
			receiveHit(this, statValues[0]);
			GameCanvas.updateStatus();
		}
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		// The landing ends through exitToRest, which picks idle or crouch from a fresh ceiling
		// scan.
		if (hasFlag(0x44000000)) {
			exitToRest();
		}
	}

	public void handleAtWall() {
		// Action 34/0 leads to 34/1. Back turns; up with flagCrossWater starts state 35, plain up
		// goes idle, and forward walks again only once flagWall is clear.
		if (actionId == ActionTable.actionLists[34][0] && hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[34][1]);
		}
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (!Input.isPressed(pickDirBtn(false)) && !Input.isHeld(pickDirBtn(false))) {
			if (Input.isPressed(1) && GameActor.flagCrossWater) {
				this.changeState(35);
				this.startAction(ActionTable.actionLists[35][0]);
				setFlag(0x42000000);
				return;
			}
			if (Input.isPressed(1)) {
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
				return;
			}
			if (!Input.isHeld(pickDirBtn(true)) && !Input.isPressed(pickDirBtn(true)) || GameActor.flagWall) {
				return;
			}
			this.changeState(1);
			this.startAction(ActionTable.actionLists[1][0]);
			clearFlag(0x42000000);
			return;
		}
		mirrorHorizontal();
	}

	public void handleAim() {
		// ticks is held at 1 for all of state 35, so receiveHit ignores hits, and goes back to 0
		// when action 35/0 ends; each flagged frame strikes for 1000.
		tryStrike(1000);
		ticks = 1;
		if (actionId == ActionTable.actionLists[35][0] && hasFlag(0x44000000)) {
			this.changeState(0);
			this.setActionAt(ActionTable.actionLists[0][0], 8, -1);
			ticks = 0;
		}
	}

	/**
	 * Door transit. At fade step 8 the level either ends (doorEndsMission) or the hero appears at the
	 * door's target (doorTargetX/Y) with the camera snapped to it before the fade back in.
	 */
	public void handleDoor() {
		// Action 45/0 leads to 45/1 while the screen fades; progress is read from
		// GameCanvas.letterboxStep.
		if (actionId == ActionTable.actionLists[45][0] && hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[45][1]);
		}
		if (GameCanvas.letterboxStep == 8) {
			if (doorEndsMission) {
				GameCanvas.setMissionLost(false);
				GameCanvas.enterState(GameCanvas.STATE_RESULT);
			} else {
				this.startAction(ActionTable.actionLists[45][2]);
				GameCanvas.triggerEffect(1, 8);
				posX = doorTargetX;
				posY = doorTargetY;
				jump();
				// After the move to the target, the camera target and camera are updated at once,
				// so the fade back in already shows the new place.
				updateCameraTarget();
				GameCanvas.updateCamera(false);
			}
		}
		// The effects started with first argument 1 (9 on entering in handleIdle, 8 here) get
		// their first-argument-0 counterparts when 45/2 ends.
		if (actionId == ActionTable.actionLists[45][2] && hasFlag(0x44000000)) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
			GameCanvas.triggerEffect(0, 8);
			GameCanvas.triggerEffect(0, 9);
		}
	}

	/**
	 * Hit reaction. When it ends the hero goes back to the state it was hit in; states without a
	 * resume path go through exitToRest.
	 */
	public void handleHitReaction() {
		// Only states 0, 4, 37 and 38 are resumed, the weapon states with their fire action. Any
		// other previous state goes through exitToRest while currentState is still 10, so its
		// state 2 and 38 branches never match and the result is crouch rest under a low ceiling or
		// idle.
		if (hasFlag(0x44000000)) {
			clearFlag(0x5A000000);
			if (previousState == 0) {
				this.changeState(previousState);
				this.startAction(ActionTable.actionLists[0][0]);
			} else if (previousState == 4) {
				this.changeState(previousState);
				this.startAction(ActionTable.actionLists[4][0]);
			} else if (previousState == 38) {
				int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
				short attackActionId = WeaponData.weaponActions[attackIndex][5];
				this.changeState(previousState);
				applyAction(attackActionId, 0, 0x50000000);
			} else if (previousState == 37) {
				int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
				short attackActionId = WeaponData.weaponActions[attackIndex][4];
				this.changeState(previousState);
				applyAction(attackActionId, 0, 0x50000000);
			} else {
				exitToRest();
			}
		}
	}

	public void handleTrigger() {
		if (actionId == ActionTable.actionLists[46][0] && hasFlag(0x44000000)) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
		}
	}

	public void handleDeath() {
		// Action 11/0 waits until hasFlag(0x44000000) holds and the hero is on solid ground before
		// 11/1 plays; when 11/1 ends, the hero is despawned and the result screen opens with the
		// mission marked lost.
		if (actionId == ActionTable.actionLists[11][0]) {
			if (hasFlag(0x44000000) && GameActor.flagSolid) {
				this.startAction(ActionTable.actionLists[11][1]);
			}
		} else if (hasFlag(0x44000000)) {
			despawn(false);
			GameCanvas.setMissionLost(true);
			GameCanvas.enterState(GameCanvas.STATE_RESULT);
		}
	}

	public void handleRunStop() {
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (hasFlag(0x44000000)) {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
		}
	}

	public void handlePoleClimb() {
		// Up with flagPitDrop leaves the pole into ledge climb 12/0. Action 23/0 leads to the rest
		// pose 23/1, where up starts 23/2 and down 23/3, each returning to rest when its key is
		// released.
		if (GameActor.flagPitDrop && (Input.isPressed(1) || Input.isHeld(1))) {
			posX = GameActor.lookAhead;
			posY = GameActor.pitY;
			this.changeState(12);
			this.startAction(ActionTable.actionLists[12][0]);
			setFlag(0x42000000);
		}
		if (actionId == ActionTable.actionLists[23][0] && hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[23][1]);
		}
		if (actionId == ActionTable.actionLists[23][1]) {
			if (Input.isPressed(1)) {
				this.startAction(ActionTable.actionLists[23][2]);
			}
			if (Input.isPressed(2)) {
				this.startAction(ActionTable.actionLists[23][3]);
			}
		} else if (actionId == ActionTable.actionLists[23][2]) {
			if (!Input.isHeld(1)) {
				this.startAction(ActionTable.actionLists[23][1]);
				return;
			}
			getBones(1, GameActor.tmpBoundsA);
			// poleTop and poleBottom are compared in pixels with the bottom of bones box 1:
			// climbing stops with velY 0 once that bottom is above poleTop, and sliding below
			// poleBottom falls off into state 6.
			if (GameActor.tmpBoundsA[3] < poleTop) {
				velY = 0;
			}
		} else if (actionId == ActionTable.actionLists[23][3]) {
			if (!Input.isHeld(2)) {
				this.startAction(ActionTable.actionLists[23][1]);
			}
			getBones(1, GameActor.tmpBoundsA);
			if (GameActor.tmpBoundsA[3] > poleBottom) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
			}
		}
	}

	public void handleWallRun() {
		// Catching a pole during the wall run needs 10 ticks since leaving a pole and the hero within
		// 10 pixels below its bottom.
		if (poleContact && (previousState != 23 || stepCounter > 10) && posY <= poleBottom + 10 << 8) {
			posY = poleBottom << 8;
			setDirection(poleDirection);
			// poleX is kept in 8.8 and gets one extra pixel when facing -1.
			posX = poleX + ((dirSign() == -1 ? 1 : 0) << 8);
			this.setActionAt(ActionTable.actionLists[23][0], -1, 3);
			this.changeState(23);
			clearFlag(0x42000000);
			setDirection(poleDirection);
		}
		// Action 14/0 runs up the wall: up kicks off with 14/2, flagPitDrop grabs the ledge, and
		// releasing forward or the 0x44000000 flag starts 14/1, which lands on solid ground. The
		// kick-off ends in jump action 5/1 with the facing flipped.
		if (actionId == ActionTable.actionLists[14][0]) {
			if (Input.isPressed(1)) {
				this.startAction(ActionTable.actionLists[14][2]);
				return;
			}
			if (GameActor.flagPitDrop) {
				posX = GameActor.lookAhead;
				posY = GameActor.pitY;
				this.changeState(13);
				this.startAction(ActionTable.actionLists[13][0]);
				return;
			}
			if (!Input.isHeld(pickDirBtn(true)) || hasFlag(0x44000000)) {
				setFlag(0x42000000);
				this.startAction(ActionTable.actionLists[14][1]);
			}
		} else if (actionId == ActionTable.actionLists[14][1]) {
			if (Input.isPressed(1)) {
				this.startAction(ActionTable.actionLists[14][2]);
				return;
			}
			if (GameActor.flagSolid) {
				this.changeState(7);
				this.setActionAt(ActionTable.actionLists[7][0], 8, -1);
			}
		} else if (actionId == ActionTable.actionLists[14][2] && hasFlag(0x44000000)) {
			this.changeState(5);
			this.setActionAt(ActionTable.actionLists[5][1], 8, -1);
			mirrorHorizontal();
		}
	}

	public void handleWallCling() {
		// The cling holds only while all four hold: flagBelow set, flagLowCeiling clear,
		// flagLeftEdge clear and up or the facing side button held; otherwise the hero falls.
		if (!GameActor.flagBelow || GameActor.flagLowCeiling || GameActor.flagLeftEdge || !Input.isHeld(1 | pickSideBtn(true))) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
		}
	}

	public void handleHang() {
		// The next position posX + velX is kept inside zoneLeft..zoneRight using the local edges
		// of collision box 1: zoneLeft 25600 with a left edge of -8 puts posX at 25600 + 2048.
		// posY is pinned to zoneY every tick.
		getCollisionBox(1, GameActor.tmpBoundsA);
		if (posX + velX + (GameActor.tmpBoundsA[0] << 8) < zoneLeft) {
			posX = zoneLeft - (GameActor.tmpBoundsA[0] << 8);
			velX = 0;
		} else if (posX + velX + (GameActor.tmpBoundsA[2] << 8) > zoneRight) {
			posX = zoneRight - (GameActor.tmpBoundsA[2] << 8);
			velX = 0;
		}
		posY = zoneY;
		// Action 19/2 is the rest pose: forward moves with 19/1, back moves with 19/1 and velX
		// reversed, attack strikes with 19/4 (damage 10), and down or lost zone contact drops the
		// hero. The reaction 19/3 returns to rest.
		if (actionId == ActionTable.actionLists[19][0]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[19][2]);
			}
		} else if (actionId == ActionTable.actionLists[19][2]) {
			if (!Input.isPressed(pickDirBtn(true)) && !Input.isHeld(pickDirBtn(true))) {
				if (!Input.isPressed(pickDirBtn(false)) && !Input.isHeld(pickDirBtn(false))) {
					if (Input.isPressed(0x4000)) {
						this.startAction(ActionTable.actionLists[19][4]);
					} else if (Input.isPressed(2) || !zoneContact) {
						this.changeState(6);
						this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
					}
				} else {
					this.startAction(ActionTable.actionLists[19][1]);
					velX = -velX;
				}
			} else {
				this.startAction(ActionTable.actionLists[19][1]);
			}
		} else if (actionId == ActionTable.actionLists[19][1]) {
			// While moving, velX takes the sign of the held key 4 or 8 and keeps its size; with
			// neither direction key held the hero rests again.
			if (Input.isHeld(4)) {
				velX = -Math.abs(velX);
			} else if (Input.isHeld(8)) {
				velX = Math.abs(velX);
			}
			if (!Input.isHeld(pickDirBtn(true)) && !Input.isHeld(pickDirBtn(false))) {
				this.startAction(ActionTable.actionLists[19][2]);
			} else if (Input.isPressed(0x4000)) {
				this.startAction(ActionTable.actionLists[19][4]);
			}
		} else if (actionId == ActionTable.actionLists[19][4]) {
			tryStrike(10);
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[19][2]);
			}
		} else if (actionId == ActionTable.actionLists[19][3] && hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[19][2]);
		}
	}

	public void handleZoneRide() {
		// State 20 strikes for 20 on flagged frames; up jumps off into 5/1, and a wall or zoneType
		// 4 ends the ride in a fall.
		tryStrike(20);
		if (Input.isPressed(1)) {
			this.changeState(5);
			this.setActionAt(ActionTable.actionLists[5][1], 0, 1);
			setFlag(0x42000000);
			return;
		}
		if (GameActor.flagWall || zoneType == 4) {
			this.changeState(6);
			this.setActionAt(ActionTable.actionLists[6][0], 8, 3);
		}
	}

	public void handleSwim() {
		// stepCounter advances here by getSpeedFactor() on top of the one step tickState adds each
		// tick.
		stepCounter += getSpeedFactor();
		// Action 30/4 follows a fast entry and runs with the bar started in checkZones: a
		// double-tap up without a low ceiling plays 30/5 (then 30/7) at zoneY and clears the bar,
		// and a finished bar drops the hero into state 6.
		if (actionId == ActionTable.actionLists[30][4]) {
			if (Input.isDoubleTapped(1) && !GameActor.flagLowCeiling) {
				this.startAction(ActionTable.actionLists[30][5]);
				GameCanvas.clearBarActive();
				posY = zoneY;
				return;
			}
			if (GameCanvas.isBarDone()) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
			}
		} else if (actionId == ActionTable.actionLists[30][5]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[30][7]);
			}
		} else if (actionId == ActionTable.actionLists[30][0]) {
			if (!Input.isPressed(pickDirBtn(true)) && !Input.isHeld(pickDirBtn(true))) {
				if (Input.isPressed(pickDirBtn(false))) {
					mirrorHorizontal();
				} else if (!Input.isPressed(2) && zoneContact) {
					if ((Input.isPressed(1) || Input.isHeld(1)) && !GameActor.flagLowCeiling) {
						this.startAction(ActionTable.actionLists[30][2]);
						posY = zoneY;
					}
				} else {
					this.changeState(6);
					this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
				}
			} else {
				this.startAction(ActionTable.actionLists[30][1]);
			}
		} else if (actionId == ActionTable.actionLists[30][1]) {
			if (!zoneContact) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
				return;
			}
			if (!Input.isHeld(pickDirBtn(true))) {
				this.startAction(ActionTable.actionLists[30][0]);
			}
		} else if (actionId == ActionTable.actionLists[30][6]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[30][7]);
			}
		} else if (actionId == ActionTable.actionLists[30][7]) {
			if (!Input.isPressed(pickDirBtn(true)) && !Input.isHeld(pickDirBtn(true))) {
				if (Input.isPressed(pickDirBtn(false))) {
					mirrorHorizontal();
				} else if (!Input.isPressed(2) && !Input.isHeld(2)) {
					if (Input.isPressed(1)) {
						this.changeState(5);
						this.startAction(ActionTable.actionLists[5][0]);
						setFlag(0x42000000);
					}
				} else {
					this.startAction(ActionTable.actionLists[30][9]);
					posY = zoneY + 256;
				}
			} else {
				this.startAction(ActionTable.actionLists[30][8]);
			}
		} else if (actionId == ActionTable.actionLists[30][8]) {
			// flagHeadRoom while moving with 30/8 walks out of the water in state 1.
			if (GameActor.flagHeadRoom) {
				this.changeState(1);
				this.startAction(ActionTable.actionLists[1][0]);
				clearFlag(0x42000000);
				return;
			}
			if (!zoneContact) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
				return;
			}
			if (!Input.isHeld(pickDirBtn(true))) {
				this.startAction(ActionTable.actionLists[30][7]);
			}
		} else if (actionId == ActionTable.actionLists[30][2]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[30][7]);
			}
		} else if (actionId == ActionTable.actionLists[30][9]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[30][0]);
			}
		} else if (actionId == ActionTable.actionLists[30][10]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[30][7]);
			}
		} else if (actionId == ActionTable.actionLists[30][3] && hasFlag(0x44000000)) {
			this.startAction(ActionTable.actionLists[30][0]);
		}
	}

	public void handlePowerSwing() {
		// A push action (24/1, 24/2) or rope-length action (24/3, 24/4) returns to 24/0 once
		// hasFlag(0x44000000) holds and its key is released.
		if (hasFlag(0x44000000) && (actionId == ActionTable.actionLists[24][1] && !Input.isHeld(4)
				|| actionId == ActionTable.actionLists[24][2] && !Input.isHeld(8)
				|| actionId == ActionTable.actionLists[24][4] && !Input.isHeld(2)
				|| actionId == ActionTable.actionLists[24][3] && !Input.isHeld(1))) {
			this.startAction(ActionTable.actionLists[24][0]);
		}
		// Attack lets go of the rope into jump action 5/1, undoing the moveMode changes
		// changeState(24) made.
		if (Input.isPressed(0x4000)) {
			this.changeState(5);
			this.setActionAt(ActionTable.actionLists[5][1], 0, 1);
			setFlag(0x42000000);
			moveMode |= 0x1000000;
			moveMode &= ~0x40;
			return;
		}
		// When ropeAdjustable, up shortens the rope by 2 pixels per tick down to 5, and down
		// lengthens it by 5 per tick; reaching ropeMaxLength drops the hero with the same moveMode
		// restore.
		if (ropeAdjustable && (Input.isPressed(1) || Input.isHeld(1))) {
			ropeLength -= 2;
			if (ropeLength < 5) {
				ropeLength = 5;
			}
			if (actionId != ActionTable.actionLists[24][3]) {
				this.startAction(ActionTable.actionLists[24][3]);
				clearFlag(0x42000000);
			}
		}
		if (ropeAdjustable && (Input.isPressed(2) || Input.isHeld(2))) {
			ropeLength += 5;
			if (actionId != ActionTable.actionLists[24][4]) {
				this.startAction(ActionTable.actionLists[24][4]);
				clearFlag(0x42000000);
			}
			if (ropeLength >= ropeMaxLength) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 3);
				moveMode |= 0x1000000;
				moveMode &= ~0x40;
				return;
			}
		}
		// Both push keys raise the swing speed: key 4 adds half again to a swingVel of zero or
		// less (-6 becomes -9, with integer halving) or 4 to a positive one, and key 8 mirrors
		// this. From rest a push starts the swing, and updateSwing caps the result at
		// maxSwingSpeed.
		if (Input.isHeld(4) && leftPushReady) {
			if (actionId != ActionTable.actionLists[24][1]) {
				this.startAction(ActionTable.actionLists[24][1]);
				setFlag(0x42000000);
			}
			if (swingIdle) {
				swingVel = 8;
				swingIdle = false;
				swingLeft = true;
				swingTurning = false;
				swingStep = -swingAccel;
			} else if (swingVel <= 0) {
				swingVel += -Math.abs(swingVel / 2);
			} else {
				swingVel += 4;
			}
			leftPushReady = false;
		}
		if (Input.isHeld(8) && rightPushReady) {
			if (actionId != ActionTable.actionLists[24][2]) {
				this.startAction(ActionTable.actionLists[24][2]);
				setFlag(0x42000000);
			}
			if (swingIdle) {
				swingVel = -8;
				swingIdle = false;
				swingLeft = false;
				swingTurning = false;
				swingStep = swingAccel;
			} else if (swingVel >= 0) {
				swingVel += Math.abs(swingVel / 2);
			} else {
				swingVel -= 4;
			}
			rightPushReady = false;
		}
		// After updateSwing the position is rebuilt from the pivot: pivotX plus cosScaled and
		// pivotY plus sinScaled of the rope length in 8.8 at swingAngle.
		updateSwing();
		int offsetX = MathUtil.cosScaled(ropeLength << 8, swingAngle);
		int offsetY = MathUtil.sinScaled(ropeLength << 8, swingAngle);
		posX = pivotX + offsetX;
		posY = pivotY + offsetY;
	}

	public void updateSwing() {
		// One pendulum step in angle units from 0 to 128. When swingVel reaches zero or takes the
		// sign opposite to swingLeft, the direction flips, the speed restarts at 0 and both pushes
		// are re-armed. On the first pass over 64 after a turn, swingStep changes sign and the
		// angle snaps to 64.
		if (swingIdle) {
			return;
		}
		if (!swingLeft && swingVel >= 0 || swingLeft && swingVel <= 0) {
			swingLeft = !swingLeft;
			swingVel = 0;
			swingTurning = true;
			rightPushReady = true;
			leftPushReady = true;
		} else if ((swingLeft && swingAngle >= 64 || !swingLeft && swingAngle <= 64) && swingTurning) {
			// passing the lowest point with little speed ends the swing
			if (Math.abs(swingVel) <= 2) {
				swingIdle = true;
				swingVel = 0;
				if (currentState == 24) {
					posX = pivotX;
				}
				rightPushReady = true;
				leftPushReady = true;
				return;
			}
			swingStep = -swingStep;
			swingTurning = false;
			swingAngle = 64;
		}
		// The speed is capped at maxSwingSpeed: 14 plus a step of 2 gives 16, cut to 15. The angle
		// is then clamped to 0..128.
		swingVel += swingStep;
		if (Math.abs(swingVel) >= maxSwingSpeed) {
			swingVel = swingVel > 0 ? maxSwingSpeed : -maxSwingSpeed;
		}
		swingAngle += swingVel;
		if (swingAngle < 0) {
			swingAngle = 0;
		} else if (swingAngle > 128) {
			swingAngle = 128;
		}
	}

	public boolean checkZones() {
		// Tries grabs in a fixed priority, zone contact, rope, pole, then ledge, and returns true
		// when one took over. Each grab is refused for 3, 5 or 10 ticks of stepCounter right after
		// leaving that same state. With zoneContact set it returns true even when type or timing
		// matched nothing, so callers skip their own checks that tick.
		if (zoneContact) {
			// Zone types: 0 hangs in state 19 with posX clamped to zoneLeft..zoneRight, 2 rides in
			// state 20 at zoneX/zoneY facing zoneDirection, 1 enters state 18 at zoneX with posY
			// raised to at least zoneMinY, and 3 enters state 30 one pixel below zoneY.
			if (zoneType == 0 && (previousState != 19 || stepCounter > 3)) {
				posY = zoneY;
				if (posX < zoneLeft) {
					posX = zoneLeft;
				} else if (posX > zoneRight) {
					posX = zoneRight;
				}
				this.changeState(19);
				this.startAction(ActionTable.actionLists[19][0]);
			} else if (zoneType == 2 && (previousState != 20 || stepCounter > 3)) {
				posX = zoneX;
				posY = zoneY;
				setDirection(zoneDirection);
				this.changeState(20);
				this.startAction(ActionTable.actionLists[20][0]);
			} else if (zoneType == 1 && (previousState != 18 || stepCounter > 3)) {
				posX = zoneX;
				this.changeState(18);
				this.setActionAt(ActionTable.actionLists[18][1], -1, 1);
				if (posY < zoneMinY) {
					posY = zoneMinY;
				}
			} else if (zoneType == 3 && (previousState != 30 || stepCounter > 5)) {
				posY = zoneY + 256;
				this.changeState(30);
				if (posX < zoneLeft) {
					posX = zoneLeft;
				} else if (posX > zoneRight) {
					posX = zoneRight;
				}
				// A fast entry, velY at least splashSpeed (1024, 4 pixels per tick), starts action
				// 30/4 and a bar near the hero; slower entries start the rest action 30/0.
				if (velY - splashSpeed >= 0) {
					this.startAction(ActionTable.actionLists[30][4]);
					GameCanvas.startBar(false, (posX >> 8) - 30, posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
				} else {
					this.startAction(ActionTable.actionLists[30][0]);
				}
			}
			clearFlag(0x42000000);
			return true;
		}
		if (swingContact && (previousState != 24 || stepCounter > 5)) {
			this.setActionAt(ActionTable.actionLists[24][0], -1, 1);
			this.changeState(24);
			clearFlag(0x42000000);
			return true;
		}
		if (poleContact && (previousState != 23 || stepCounter > 10)) {
			// A falling hero snaps to whichever pole end is nearer in pixels; any other case snaps
			// to poleBottom. Example: y 100 with top 90 and bottom 150 gives 50 > 10, so the top.
			if (velY > 0 && Math.abs((posY >> 8) - poleBottom) > Math.abs((posY >> 8) - poleTop)) {
				posY = poleTop << 8;
			} else {
				posY = poleBottom << 8;
			}
			setDirection(poleDirection);
			posX = poleX + ((dirSign() == -1 ? 1 : 0) << 8);
			this.setActionAt(ActionTable.actionLists[23][0], -1, 3);
			this.changeState(23);
			clearFlag(0x42000000);
			return true;
		}
		if (GameActor.flagPitDrop && (previousState != 13 || stepCounter > 5)) {
			posX = GameActor.lookAhead;
			posY = GameActor.pitY;
			this.changeState(13);
			this.startAction(ActionTable.actionLists[13][0]);
			return true;
		}
		// Without a grab, a rising hero under a low ceiling loses its upward speed.
		if (GameActor.flagLowCeiling && velY < 0) {
			velY = 0;
		}
		return false;
	}

	public void handlePushPull() {
		// Box handling on the actor in target, set by onTargetChange. Actions 26/0 and 26/1 are
		// the contact and grab poses, 26/3 pushes and 26/2 pulls. A key pointing away from the box
		// (4 with the hero right of it, 8 with the hero left of it) pulls, any other pushes unless
		// canPush refuses under a ceiling contact, and followBox keeps the hero at the box edge.
		if (!GameActor.flagSolid) {
			this.changeState(6);
			this.startAction(ActionTable.actionLists[6][0]);
			return;
		}
		if (actionId == ActionTable.actionLists[26][1]) {
			if (!Input.isHeld(4) && !Input.isHeld(8)) {
				// From the grab pose, attack or down lets go: the box stops and the hero steps 4
				// pixels (1024), to the side set by the 0x80000001 flag. Up with canLeap climbs
				// onto the box.
				if (!Input.isPressed(0x4000) && !Input.isPressed(2)) {
					if (Input.isHeld(1) && canLeap()) {
						posX = GameActor.leapTargetX;
						posY = GameActor.leapTargetY;
						this.changeState(27);
						setFlag(0x42000000);
						this.startAction(ActionTable.actionLists[27][0]);
					}
				} else {
					target.velX = 0;
					posX += hasFlag(0x80000001) ? -1024 : 1024;
					this.changeState(0);
					this.startAction(ActionTable.actionLists[0][0]);
				}
			} else {
				boolean leftHeld = Input.isHeld(4);
				if (leftHeld && posX > target.posX || !leftHeld && posX < target.posX) {
					this.startAction(ActionTable.actionLists[26][2]);
				} else {
					if (!canPush()) {
						return;
					}
					this.startAction(ActionTable.actionLists[26][3]);
				}
				followBox();
			}
		} else if (actionId == ActionTable.actionLists[26][0]) {
			if (!Input.isHeld(4) && !Input.isHeld(8)) {
				if (Input.isHeld(1) && canLeap()) {
					posX = GameActor.leapTargetX;
					posY = GameActor.leapTargetY;
					this.changeState(27);
					setFlag(0x42000000);
					this.startAction(ActionTable.actionLists[27][0]);
				}
			} else {
				boolean leftHeld = Input.isHeld(4);
				if (leftHeld && posX > target.posX || !leftHeld && posX < target.posX) {
					this.startAction(ActionTable.actionLists[26][2]);
				} else {
					if (!canPush()) {
						return;
					}
					this.startAction(ActionTable.actionLists[26][3]);
				}
				followBox();
			}
		} else if (actionId == ActionTable.actionLists[26][2]) {
			followBox();
			// Pulling ends, stopping the box, when velX is 0 or the key for the current facing (4
			// for -1, 8 for 1) is no longer held.
			if (target != null && (velX == 0 || actionId == ActionTable.actionLists[26][2]
					&& (dirSign() == -1 && !Input.isHeld(4) || dirSign() == 1 && !Input.isHeld(8)))) {
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
				target.velX = 0;
			}
		} else if (actionId == ActionTable.actionLists[26][3] && actionId == ActionTable.actionLists[26][3]
				&& (dirSign() == 1 && !Input.isHeld(4) || dirSign() == -1 && !Input.isHeld(8) || !canPush())) {
			// Pushing returns to the grab pose, stopping the box, once the key opposite the facing
			// is released or canPush fails.
			this.startAction(ActionTable.actionLists[26][1]);
			target.velX = 0;
		}
	}

	public void handleClimbOnBox() {
		// The climb onto a box ends with refreshContacts before idle starts, so contacts match the
		// new position.
		if (actionId == ActionTable.actionLists[27][0] && hasFlag(0x44000000)) {
			clearFlag(0x42000000);
			refreshContacts();
			this.changeState(0);
			this.setActionAt(ActionTable.actionLists[0][0], 8, 3);
			clearFlag(0x42000000);
		}
	}

	public void handleClimb() {
		// Roof climb, state 28. Action 28/0 moves with up and down at 1024 per tick (4 pixels) and
		// starts the side move 28/5 with left or right; with no key the frame is frozen
		// (frameTimer -1) and velY is 0. Double-tap down starts the strike 28/4 (damage 100), and
		// attack with a living actor found nearby starts 28/3.
		if (actionId == ActionTable.actionLists[28][0]) {
			boolean upHeld = Input.isHeld(1) | Input.isPressed(1);
			boolean downHeld = Input.isHeld(2) | Input.isPressed(2);
			boolean leftHeld = Input.isHeld(4) | Input.isPressed(4);
			boolean rightHeld = Input.isHeld(8) | Input.isPressed(8);
			if (velY < 0 && !GameActor.flagRoof && !GameActor.flagLowCeiling) {
				getBones(1, GameActor.tmpBoundsA);
				// Aligns to the tile grid: posY becomes the last pixel of the 16-pixel row holding
				// the top of bones box 1, so a top at pixel 37 gives 32 + 15 = 47.
				posY = GameActor.tmpBoundsA[1] / 16 * 16 + 16 - 1 << 8;
				clearFlag(0x4A000000);
				this.startAction(ActionTable.actionLists[28][2]);
				return;
			}
			// Moving down onto solid ground forces the down path and sets 0x44000000 so it is
			// handled this tick; moving down without roof contact falls.
			if (velY > 0 && GameActor.flagSolid) {
				downHeld = true;
				setFlag(0x44000000);
			} else if (velY > 0 && !GameActor.flagRoof) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
			}
			clearFlag(0x50000000);
			if (Input.isDoubleTapped(2)) {
				clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[28][4]);
				return;
			}
			if (Input.isPressed(0x4000)) {
				getCollisionBox(1, GameActor.tmpBoundsA);
				GameActor found = findNearest(-1, 1, 20, 0, -1);
				if (found != null && found.statValues[0] > 0) {
					this.startAction(ActionTable.actionLists[28][3]);
				}
			}
			// spriteParams[0] == 1 is set on grabbing so the first climb frame counts as finished
			// and takes input right away.
			if (spriteParams[0] == 1) {
				setFlag(0x44000000);
				spriteParams[0] = 0;
			}
			if (!hasFlag(0x44000000)) {
				return;
			}
			if (upHeld && velY <= 0 || downHeld && velY >= 0) {
				if (!upHeld || !GameActor.flagLowCeiling) {
					// Flag 0x48000000 records whether the step began at sequence index 0 (cleared)
					// or later (set); when 28/1 or 28/2 ends, this choice decides between 28/0 and
					// idle.
					if (sequenceIndex == 0) {
						setFlag(0x42000000);
						clearFlag(0x48000000);
						this.startAction(ActionTable.actionLists[28][0]);
					} else {
						setFlag(0x42000000);
						setFlag(0x48000000);
						this.startAction(ActionTable.actionLists[28][0]);
					}
					velY = upHeld ? -1024 : 1024;
				}
				if (downHeld) {
					if (GameActor.flagSolid) {
						getBones(1, GameActor.tmpBoundsA);
						posY = GameActor.tmpBoundsA[3] / 16 * 16 + 16 - 1 << 8;
						clearFlag(0x4A000000);
						setFlag(0x42000000);
						this.startAction(ActionTable.actionLists[28][1]);
					}
				} else if (upHeld && !GameActor.flagRoof && !GameActor.flagLowCeiling) {
					getBones(1, GameActor.tmpBoundsA);
					posY = GameActor.tmpBoundsA[1] / 16 * 16 + 16 - 1 << 8;
					clearFlag(0x4A000000);
					this.startAction(ActionTable.actionLists[28][2]);
					return;
				}
			} else if (!leftHeld && !rightHeld) {
				frameTimer = -1;
				velY = 0;
			} else if (leftHeld) {
				setDirection(-1);
				clearFlag(0x5A000000);
				this.startAction(ActionTable.actionLists[28][5]);
			} else {
				clearFlag(0x5A000000);
				setDirection(1);
				this.startAction(ActionTable.actionLists[28][5]);
			}
		} else if (actionId == ActionTable.actionLists[28][1]) {
			// Action 28/1 ends in idle, or with 0x48000000 back on 28/0, raised by boneOffsets[3]
			// + 1 pixels and with spriteParams[0] = 1.
			if (hasFlag(0x44000000)) {
				clearFlag(0x42000000);
				if (!hasFlag(0x48000000)) {
					this.changeState(0);
					this.startAction(ActionTable.actionLists[0][0]);
					return;
				}
				clearFlag(0x48000000);
				setFlag(0x50000000);
				this.startAction(ActionTable.actionLists[28][0]);
				posY -= boneOffsets[3] + 1 << 8;
				spriteParams[0] = 1;
				return;
			}
		} else if (actionId == ActionTable.actionLists[28][2]) {
			if (hasFlag(0x48000000)) {
				if (hasFlag(0x44000000)) {
					setFlag(0x50000000);
					spriteParams[0] = 1;
					this.startAction(ActionTable.actionLists[28][0]);
				}
			} else if (hasFlag(0x44000000)) {
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
				return;
			}
		} else if (actionId == ActionTable.actionLists[28][4]) {
			tryStrike(100);
			if (velY > 0 && !GameActor.flagRoof) {
				this.changeState(6);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
			}
			if (GameActor.flagSolid) {
				getBones(1, GameActor.tmpBoundsA);
				posY = GameActor.tmpBoundsA[3] / 16 * 16 + 16 - 1 << 8;
				this.changeState(0);
				this.startAction(ActionTable.actionLists[0][0]);
				return;
			}
		} else if (actionId == ActionTable.actionLists[28][5]) {
			// The side move 28/5 still allows grabs; when it ends, posY moves down by
			// boneOffsets[3] pixels and action 5/4 plays inside state 28, where the next branch
			// falls when it ends, lands on solid ground or grabs a roof again.
			checkZones();
			if (hasFlag(0x44000000)) {
				posY += boneOffsets[3] << 8;
				setFlag(0x42000000);
				this.startAction(ActionTable.actionLists[5][4]);
			}
		} else if (actionId == ActionTable.actionLists[5][4]) {
			checkZones();
			if (hasFlag(0x44000000)) {
				this.changeState(6);
				clearFlag(0x41000000);
				this.setActionAt(ActionTable.actionLists[6][0], -1, 1);
				return;
			}
			if (GameActor.flagSolid) {
				clearFlag(0x42000000);
				this.changeState(7);
				this.startAction(ActionTable.actionLists[7][0]);
			}
			if (GameActor.flagRoof) {
				this.changeState(28);
				setFlag(0x50000000);
				spriteParams[0] = 1;
				this.startAction(ActionTable.actionLists[28][0]);
				posX = GameActor.lookAhead;
				posY = GameActor.pitY - (boneOffsets[3] - boneOffsets[1] << 8);
				return;
			}
		} else if (actionId == ActionTable.actionLists[28][6]) {
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[28][0]);
			}
		} else if (actionId == ActionTable.actionLists[28][3]) {
			// The strike 28/3 runs tryStrike with damage 0 on each tick, then returns to 28/0.
			tryStrike(0);
			if (hasFlag(0x44000000)) {
				this.startAction(ActionTable.actionLists[28][0]);
			}
		}
	}

	public void paint(Graphics graphics) {
		// Draws at the pixel position minus the camera, flipped by the 0x80000001 flag and with
		// suitInfo; nothing is drawn while animationId is negative. Key 2048 calls the debug
		// painter, which has no body.
		if (animationId < 0) {
			return;
		}
		Animation animation = GameCanvas.animations[animationId];
		int screenX = (posX >> 8) - GameCanvas.camx;
		int screenY = (posY >> 8) - GameCanvas.camy;
		animation.draw(graphics, actionId, sequenceIndex, screenX, screenY, hasFlag(0x80000001), suitInfo);
		if (Input.isPressed(2048)) {
			paintDebug(graphics);
		}
	}

	public void paintDebug(Graphics graphics) {
	}

	// key for the facing direction (forward) or the opposite one
	public int pickDirBtn(boolean forward) {
		return forward ^ hasFlag(0x80000001) ? 8 : 4;
	}

	/**
	 * Side button for the facing side or the opposite one: 64 or 32, the same codes tickState uses
	 * for the weapon toggle and idle uses for reload.
	 */
	public int pickSideBtn(boolean forward) {
		return forward != hasFlag(0x80000001) ? 64 : 32;
	}

	public void onTargetChange(int event, GameActor other) {
		// Event 1 is a contact, 2 a release that stops the box, 3 a contact that may set
		// leapTargetX, 4 a release that reruns move(). Events 1 and 3 take a new target only when
		// the action is not the jump start 5/0.
		switch (event) {
		case 1:
			if ((this.target == null || !this.target.equals(other)) && actionId != ActionTable.actionLists[5][0]) {
				this.target = other;
				refreshContacts();
			}
			if (other != null && isFacing(other)) {
				// Facing a class-flag-16 actor: while walking or running within 4 pixels of height
				// (1024) and without wall or ceiling contact, the hero starts pushing with 26/0;
				// while idle, an attack press within that height grabs with 26/1 and then
				// Input.clear() runs.
				if (currentState != 1 && currentState != 2 || !other.hasClassFlag(16)) {
					if (currentState == 0 && other.hasClassFlag(16) && Input.isPressed(0x4000) && Math.abs(posY - other.posY) < 1024) {
						this.changeState(26);
						this.startAction(ActionTable.actionLists[26][1]);
						followBox();
						Input.clear();
					}
					break;
				}
				if (Math.abs(posY - other.posY) < 1024 && !GameActor.flagWall && !GameActor.flagCeiling) {
					this.changeState(26);
					this.startAction(ActionTable.actionLists[26][0]);
					followBox();
				}
			}
			break;
		case 2:
			// Release: the box stops, the target is dropped and a push in progress returns to
			// idle.
			if (this.target != null && this.target.equals(other)) {
				this.target.velX = 0;
				this.target = null;
				if (currentState == 26) {
					this.changeState(0);
					this.startAction(ActionTable.actionLists[0][0]);
				}
			}
			break;
		case 3:
			if ((this.target == null || !this.target.equals(other)) && actionId != ActionTable.actionLists[5][0]) {
				this.target = other;
				refreshContacts();
			}
			// A target with class flag 4 sets leapTargetX to its x.
			if (this.target != null && this.target.hasClassFlag(4)) {
				GameActor.leapTargetX = this.target.posX;
			}
			break;
		case 4:
			if (this.target != null && this.target.equals(other)) {
				this.target = null;
				move();
			}
			break;
		default:
			break;
		}
	}

	// keeps the hero attached to the side of the box being pushed or pulled
	public void followBox() {
		if (this.target == null) {
			Trace.assertTrue(false, "m_relativeMisc is null(in followBox())");
			return;
		}
		// The box gets the hero's velX, then the hero snaps so the local collision boxes touch:
		// with the 0x80000001 flag the hero's left edge meets the box's right edge (box right 8,
		// hero left -6 puts the hero 14 pixels right of the box); otherwise the hero's right edge
		// meets the box's left. Wall contact outside 26/0 and 26/1 lets go through event 2.
		this.target.velX = velX;
		this.target.getCollisionBox(1, GameActor.tmpBoundsA);
		getCollisionBox(1, GameActor.tmpBoundsB);
		if (hasFlag(0x80000001)) {
			if (!GameActor.flagWall || actionId == ActionTable.actionLists[26][1] || actionId == ActionTable.actionLists[26][0]) {
				posX = this.target.posX + (GameActor.tmpBoundsA[2] - GameActor.tmpBoundsB[0] << 8);
				return;
			}
		} else if (!GameActor.flagWall || actionId == ActionTable.actionLists[26][1] || actionId == ActionTable.actionLists[26][0]) {
			posX = this.target.posX + (GameActor.tmpBoundsA[0] - GameActor.tmpBoundsB[2] << 8);
			return;
		}
		onTargetChange(2, this.target);
	}

	private boolean canPush() {
		if (!GameActor.flagCeiling) {
			return true;
		}
		return false;
	}

	private boolean canLeap() {
		// Checks the tile column by the front edge: edge plus 15 pixels, divided by 16, then one
		// column back toward the hero. Facing 1 at pixel 100 with boneOffsets[2] 8 gives 123 / 16
		// - 1 = 6. Rows from one body height above the top row down to the bottom row are scanned,
		// and attribute 10 in any of them refuses the leap.
		int column = ((posX >> 8) + (dirSign() == -1 ? boneOffsets[0] - 15 : boneOffsets[2] + 15)) / 16 + (dirSign() == -1 ? 1 : -1);
		int bottomRow = ((posY >> 8) + boneOffsets[3]) / 16;
		int topRow = ((posY >> 8) + boneOffsets[1]) / 16;
		for (int row = topRow - (bottomRow - topRow); row <= bottomRow; row++) {
			if (TileMapRenderer.getAttribute(column, row) == 10) {
				return false;
			}
		}
		// The target must have class flag 16, stand at exactly the hero's posY and lie on the side
		// the hero faces; the leap point is the box's near top corner, one pixel above its top
		// edge.
		if (target != null && target.hasClassFlag(16)) {
			target.getCollisionBox(1, GameActor.tmpBoundsA);
			short[] bounds = GameActor.tmpBoundsA;
			if (posY == target.posY) {
				if (hasFlag(0x80000001) && posX > target.posX) {
					GameActor.leapTargetX = target.posX + (bounds[2] << 8);
					GameActor.leapTargetY = target.posY + (bounds[1] << 8) - 256;
					return true;
				}
				if (!hasFlag(0x80000001) && posX < target.posX) {
					GameActor.leapTargetX = target.posX + (bounds[0] << 8);
					GameActor.leapTargetY = target.posY + (bounds[1] << 8) - 256;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Attack and item input shared by the ground states. The trigger (atTrigger) takes priority over
	 * attacking, and in the run state attack does a running melee attack instead.
	 */
	public void checkActions() {
		// Only states 0, 4, 2, 37, 38 and 34 read these keys. Attack goes to state 46 at a
		// trigger, to the running attack 8/5 in state 2 (nothing if target has classId 3), and
		// otherwise to startAttack on press or hold, with no return after it, so the keys 1024 and
		// 16 are still read.
		if (currentState == 0 || currentState == 4 || currentState == 2 || currentState == 37 || currentState == 38 || currentState == 34) {
			if (atTrigger && Input.isPressed(0x4000)) {
				this.changeState(46);
				this.startAction(ActionTable.actionLists[46][0]);
				return;
			}
			if (Input.isPressed(0x4000) && currentState == 2) {
				if (target != null && target.classId == 3) {
					return;
				}
				this.changeState(8);
				this.startAction(ActionTable.actionLists[8][5]);
				return;
			}
			if (Input.isPressed(0x4000) || Input.isHeld(0x4000)) {
				startAttack();
			}
			// Key 1024 in states 0, 37 and 38 with weapon 17 to 20 places a cursor actor: a level
			// segment 40 pixels above the hero is cast from its x to 132 pixels ahead (20480 +
			// 13312), and unless castSegment returns -1, class 77 kind 80 spawns 80 pixels ahead
			// and 40 up and ticks at once. While cursorActor is set, updateCameraTarget leaves the
			// camera alone.
			if (Input.isPressed(1024) && (currentState == 0 || currentState == 37 || currentState == 38)) {
				if (statValues[11] < 0) {
					return;
				}
				if (statValues[13] >= 17 && statValues[13] <= 20) {
					int offsetX = 20480;
					int offsetY = -10240;
					int endX = posX + (hasFlag(0x80000001) ? -offsetX - 13312 : offsetX + 13312);
					int lineY = posY + offsetY;
					if (castSegment(posX, lineY, endX, lineY, false) == -1) {
						return;
					}
					GameActor.cursorActor = spawnNear(77, 80, hasFlag(0x80000001), offsetX, offsetY);
					GameActor.cursorActor.tick();
					return;
				}
			} else if (Input.isPressed(16) && currentState != 2 && (statValues[6] == 22 || statValues[6] == 24 || statValues[6] == 25)
					&& statValues[6] >= 0 && statValues[5] > 0) {
				// Entering grenade aim: Input.clear() runs before the aim handler reads key 16
				// later in this tick; states 0 and 37 enter stand aim 41, states 4 and 38 crouch
				// aim 42, and aimOffset restarts at -1536.
				Input.clear();
				if (currentState != 0 && currentState != 37) {
					if (currentState == 4 || currentState == 38) {
						this.changeState(42);
						clearFlag(0x52000000);
						this.startAction(ActionTable.actionLists[42][0]);
					}
				} else {
					this.changeState(41);
					clearFlag(0x52000000);
					this.startAction(ActionTable.actionLists[41][0]);
				}
				GameCanvas.triggerEffect(1, 4);
				aimOffset = -1536;
			}
		}
	}

	/**
	 * Swaps the weapon slot through statValues[4] bit 0. It needs more than one slot, and in
	 * attack states it plays the switch animation through state 47.
	 */
	public void toggleWeaponSlot() {
		// Needs statValues[12] above 1. statValues[4] = ++statValues[4] & 1 flips between 0 and 1
		// (1 becomes 2, masked to 0). The holster ids are read before swapWeaponSlot, so the
		// animation queued in state 47 is the old weapon's; from states 0 and 4 the swap happens
		// without any animation.
		if (statValues[12] <= 1) {
			return;
		}
		if (currentState == 0 || currentState == 4 || currentState == 37 || currentState == 38) {
			int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
			short crouchHolsterId = WeaponData.weaponActions[attackIndex][9];
			short standHolsterId = WeaponData.weaponActions[attackIndex][8];
			statValues[4] = (short) (++statValues[4] & 1);
			if (statValues[4] != 0) {
				if (currentState == 37 || currentState == 38) {
					queuedAction = currentState == 37 ? standHolsterId : crouchHolsterId;
					this.startAction(queuedAction);
					this.changeState(47);
				}
				swapWeaponSlot(1);
			} else {
				if (currentState == 37 || currentState == 38) {
					queuedAction = currentState == 37 ? standHolsterId : crouchHolsterId;
					this.startAction(queuedAction);
					this.changeState(47);
				}
				swapWeaponSlot(0);
			}
		}
	}

	/**
	 * Weapon switch. The queued switch animation plays first, then a return animation, then the
	 * attack state for the new weapon.
	 */
	public void handleWeaponSwitch() {
		// The row is read every tick, after the swap, so the return (columns 10, 11) and fire
		// actions are the new weapon's. previousState, the weapon state left for 47, picks the
		// stand or crouch return; when that ends, state 37 or 38 starts its fire action.
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short crouchHolsterId = WeaponData.weaponActions[attackIndex][9];
		short standHolsterId = WeaponData.weaponActions[attackIndex][8];
		short standReturnId = WeaponData.weaponActions[attackIndex][10];
		short crouchReturnId = WeaponData.weaponActions[attackIndex][11];
		short crouchAttackId = WeaponData.weaponActions[attackIndex][5];
		short standAttackId = WeaponData.weaponActions[attackIndex][4];
		if (queuedAction != -1 && actionId == queuedAction) {
			if (hasFlag(0x44000000)) {
				queuedAction = -1;
				this.startAction(previousState == 37 ? standReturnId : crouchReturnId);
			}
		} else if ((actionId == standReturnId || actionId == crouchReturnId) && hasFlag(0x44000000)) {
			short nextAction = actionId == standReturnId ? standAttackId : crouchAttackId;
			this.changeState(actionId == standReturnId ? 37 : 38);
			applyAction(nextAction, 0, 0x50000000);
		}
	}

	// 2: catch an unaware target, 1: melee, 3: weapon attack, -1: no attack key
	public byte pickAttackType() {
		getCollisionBox(1, GameActor.tmpBoundsA);
		short[] bounds = GameActor.tmpBoundsA;
		if (Input.isPressed(0x4000)) {
			// A target in reach (16) that the hero faces is caught (2) when it does not face the
			// hero and meleed (1) when it does; catch is tested first, front target before back.
			// With statValues[12] at most 0, any attack press is melee.
			if (frontTarget != null && !frontTarget.isFacing(this) && frontTarget.inReach(posX, posY, bounds, 16) && isFacing(frontTarget)
					|| backTarget != null && !backTarget.isFacing(this) && backTarget.inReach(posX, posY, bounds, 16) && isFacing(backTarget)) {
				return 2;
			}
			if (frontTarget != null && frontTarget.isFacing(this) && frontTarget.inReach(posX, posY, bounds, 16) && isFacing(frontTarget)
					|| backTarget != null && backTarget.isFacing(this) && backTarget.inReach(posX, posY, bounds, 16) && isFacing(backTarget)
					|| statValues[12] <= 0) {
				return 1;
			}
			return 3;
		}
		return -1;
	}

	public void startAttack() {
		// Melee with statValues[6] 23 starts the chain at 8/2; otherwise it starts 8/0 plus
		// MathUtil.randomRange(0, 1). Melee and catch both turn toward frontTarget, or backTarget
		// when there is none.
		byte attackType = pickAttackType();
		if (attackType == 1) {
			this.changeState(8);
			if (statValues[6] == 23) {
				this.startAction(ActionTable.actionLists[8][2]);
			} else {
				this.startAction(ActionTable.actionLists[8][0] + MathUtil.randomRange(0, 1));
			}
			startRecovery();
			if (frontTarget != null) {
				turnToward(frontTarget);
			} else if (backTarget != null) {
				turnToward(backTarget);
			}
		} else if (attackType == 2) {
			this.changeState(9);
			this.startAction(ActionTable.actionLists[9][0]);
			if (frontTarget != null) {
				turnToward(frontTarget);
			} else if (backTarget != null) {
				turnToward(backTarget);
			}
		} else if (attackType == 3) {
			int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
			short standAttackId = WeaponData.weaponActions[attackIndex][4];
			short crouchAttackId = WeaponData.weaponActions[attackIndex][5];
			// Weapon attacks need a non-negative slot and ammo of either type. From crouching they
			// crouch-fire; from idle, running and at a wall they stand-fire.
			if (statValues[4] >= 0 && (statValues[10] > 0 || statValues[11] > 0)) {
				if (currentState != 0 && currentState != 2 && currentState != 34) {
					if (currentState == 4) {
						this.changeState(38);
						setFlag(0x42000000);
						this.startAction(crouchAttackId);
						lastAttackMillis = GameCanvas.lastFrameTime;
					}
				} else {
					if (currentState == 2) {
						upTimer = 0;
					}
					this.changeState(37);
					setFlag(0x42000000);
					this.startAction(standAttackId);
					lastAttackMillis = GameCanvas.lastFrameTime;
				}
			}
		}
	}

	public void exitToRest() {
		// Common way out of a finished action. Idle 0/0 is started first (with setActionAt for
		// ledge state 12) so scanLevel tests the standing bones box 1; flagLowCeiling from that
		// scan then decides: crouch, or crouch fire from 38, under a low ceiling; otherwise
		// run-stop from 2, standing fire from 38 and idle from any other state.
		int attackIndex = WeaponData.weaponStats[statValues[13]][2] - 1;
		short standAttackId = WeaponData.weaponActions[attackIndex][4];
		short crouchAttackId = WeaponData.weaponActions[attackIndex][5];
		if (currentState == 12) {
			this.setActionAt(ActionTable.actionLists[0][0], 8, -1);
		}
		this.startAction(ActionTable.actionLists[0][0]);
		getBones(1, GameActor.tmpBoundsA);
		GameActor.scanLevel(GameActor.tmpBoundsA, dirSign(), 0);
		if (GameActor.flagLowCeiling) {
			if (currentState == 38) {
				if (this.changeState(38)) {
					applyAction(crouchAttackId, 0, 0x50000000);
					return;
				}
			} else {
				this.changeState(4);
				this.startAction(ActionTable.actionLists[4][0]);
				stepCounter = 5;
			}
		} else if (currentState == 2) {
			this.changeState(3);
			this.startAction(ActionTable.actionLists[3][0]);
		} else if (currentState == 38) {
			this.changeState(37);
			applyAction(standAttackId, 0, 0x50000000);
		} else {
			this.changeState(0);
			this.startAction(ActionTable.actionLists[0][0]);
		}
	}

	public void updateDirectionInput() {
		// Keys 256 and 512 roll left and right through crouch state 4 with action 4/1; nothing
		// happens if changeState(4) refuses. For a roll away from the facing, the direction is set
		// to the roll side only while startAction runs, then the old facing is restored and the
		// bones updated, so the roll starts for that side without turning the hero.
		boolean leftRoll = Input.isPressed(256);
		boolean rightRoll = Input.isPressed(512);
		if (!leftRoll && !rightRoll || !changeState(4)) {
			return;
		}
		if (rightRoll && dirSign() == 1) {
			this.startAction(ActionTable.actionLists[4][1]);
			setDirection(1);
		} else if (rightRoll && dirSign() == -1) {
			setDirection(1);
			this.startAction(ActionTable.actionLists[4][1]);
			setDirection(-1);
			updateBones();
		}
		if (leftRoll && dirSign() == 1) {
			setDirection(-1);
			this.startAction(ActionTable.actionLists[4][1]);
			setDirection(1);
			updateBones();
		} else if (leftRoll && dirSign() == -1) {
			this.startAction(ActionTable.actionLists[4][1]);
		}
	}

	public void startRecovery() {
		// Opens the 6-tick window tickState counts down for a follow-up press, clears the previous
		// follow-up mark and restarts stepCounter.
		recoveryTimer = 6;
		clearFlag(0x40004000);
		stepCounter = 0;
	}
}
