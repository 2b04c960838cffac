/*
 * Base class for every actor in a scene. It holds a position, velocity and acceleration in 8.8
 * fixed point, a flag word, an animation binding and per-frame bone offsets for the body box and
 * the second box. It also links each actor to its record in GameCanvas.sceneData through actorId.
 * startAction and advanceAnimation step through the frames and refresh boneOffsets via
 * updateBones. move turns velocity into a displacement, optionally clipped against tiles by
 * moveWithCollision and resolveClip, then runs scanLevel and refreshContacts, which fill the
 * static terrain flags shared by all actors. Those flags are valid only until the next scan.
 * Weapon slots and ammunition live in statValues and slotParams, and static helpers cast rays,
 * spawn actors and read scene records.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameActor
{
	/**
	 * Solid actor that refreshContacts resolves overlap against during move; null skips that step.
	 */
	public GameActor target;

	/**
	 * Result of the ray in fireProjectile; handleInput only runs the fire-button branch while this
	 * is non-null.
	 */
	public static GameActor aimTarget;

	/**
	 * Aiming cursor moved by handleInput; it is despawned and set to null when aiming ends, and
	 * handleInput dereferences it unconditionally, so it must be set whenever handleInput runs.
	 */
	public static GameActor cursorActor;

	/**
	 * Index in the GameCanvas actor pool, or -1 while inactive; initActor refuses a non-negative
	 * value and deactivate resets it to -1.
	 */
	public int actorSlot;

	/**
	 * actorId indexes GameCanvas.sceneOffsets; a negative id means there is no scene record, so
	 * getAttr returns 0 and setAttr writes nothing. classId indexes drawOrders, suitFlags and
	 * actorClasses.
	 */
	public int actorId, classId;

	/**
	 * Position in 8.8 fixed point: posX >> 8 is the pixel, so 0x1280 is pixel 18 plus half a
	 * pixel.
	 */
	public int posX, posY;

	/**
	 * Copy of the position taken by reset and resetAndSet.
	 */
	public int savedX, savedY;

	/**
	 * Per-tick velocity in 8.8; move adds it to the position after scaleDelta.
	 */
	public int velX, velY;

	/**
	 * Per-tick change of velocity in 8.8, loaded with velocity by loadActionVelocity.
	 */
	public int accelX, accelY;

	/**
	 * Taken from GameCanvas.drawOrders on reset; spawnShot and spawnHitEffect force 100 for their
	 * effects.
	 */
	public int drawOrder;

	/**
	 * Zeroed by reset and by every successful changeState.
	 */
	public int stepCounter;

	public int lastActionId;

	/**
	 * changeState copies this into previousState before replacing it.
	 */
	public int currentState;
	public int animationId;
	public int actionId;
	public int spawnSlot = -1;
	/**
	 * Current frame of the current action: 0..count-1, counting down while the reverse bit is set.
	 */
	public int sequenceIndex;
	/**
	 * Ticks spent on the current frame; advanceAnimation moves on once it reaches three times the
	 * frame's duration field. startAction sets -1 when the freeze bit is set.
	 */
	public int frameTimer;
	/**
	 * Relative box edges filled by updateBones: 0..3 body box (left, top, right, bottom), 4..7
	 * second box, 8 the x edge on the facing side, 9 the back x edge, 10 and 11 the centre.
	 */
	public short[] boneOffsets = new short[12];
	/**
	 * Scratch boxes shared by every actor; each call that fills them overwrites the previous
	 * contents, so a result must be used before the next such call.
	 */
	public static short[] tmpBoundsA = new short[4];
	public static short[] tmpBoundsB = new short[4];
	public static short[] cellBoundsA = new short[4];
	// where the hero climbs onto a crate, or rides a lift (8.8)
	public static int leapTargetX, leapTargetY;
	/**
	 * Per-actor scratch parameters zeroed by reset; on projectiles spawnShot stores damage in 2,
	 * pierce in 3, hit action in 1, impact in 5, hit effect in 6 and knockback in 7.
	 */
	public int[] spriteParams = new int[23];
	/**
	 * Index 0 is health, 9 the magazine size, 10 the reserve, 11 the loaded count, 12 the number
	 * of weapon slots, 13 the weapon index and 4 the row of slotParams that swapWeaponSlot loads.
	 */
	public int[] statValues = new int[18];
	/**
	 * Two stored weapon rows, each mirroring statValues 9, 10, 11 and 14 in that order.
	 */
	public int[][] slotParams = new int[2][4];
	public int ticks;
	/**
	 * Shared by all actors: one row per weapon slot, column 0 being the weapon index or -1 for an
	 * empty slot.
	 */
	public static byte[][] slotBytes = new byte[3][3];

	public int previousState;

	/**
	 * Actor flag word; hasFlag, setFlag and clearFlag drop the top two bits of their masks.
	 * despawn persists the low byte and bits 28..29 into scene attribute 2.
	 */
	public int flags;
	/**
	 * Index of the path followed by updateKeyframe, or -1 for none; while it is set and a script
	 * runs, deactivate refuses.
	 */
	public int pathId;

	/**
	 * Current record of the path; kept between calls so the search in updateKeyframe starts near
	 * the last match.
	 */
	public int keyframe;

	/**
	 * Displacement chosen for this tick in 8.8, before move divides it with scaleDelta.
	 */
	public int moveX, moveY;

	/**
	 * World-pixel body box captured by move just before moveWithCollision reads it.
	 */
	public short[] bodyBounds = new short[4];

	/**
	 * Movement limits in world pixels; setClip(null) opens them to ±32767 and clears hasClip.
	 */
	public short[] clipBounds = new short[4];

	public boolean hasClip;

	/**
	 * Movement mode bits read by move and moveWithCollision: 0x1000000 enables tile collision, 1
	 * probes for ground, 4 calls noExtraCollision, 8 cancels a step off a ledge, 0x10 keeps the
	 * direction when blocked and 0x40 suppresses integration.
	 */
	public int moveMode;

	/**
	 * One-shot extra displacement in 8.8, added in moveWithCollision and then zeroed.
	 */
	public int bumpX, bumpY;

	public boolean facingLeft;

	/**
	 * Result bits of moveWithCollision and snapToGround: 1 ground probe, 2 ledge stop, 4 x
	 * blocked, 8 y blocked or snapped, 64 or 128 slope orientation, 256 the second slope kind.
	 */
	public int collisionFlags;
	private int[] newPos = new int[4];

	private int[] oldPos = new int[4];

	private short[] trialPos = new short[4];
	/**
	 * With edgePixelOffset, places a blocked edge beside the tile: left and top edges land on the
	 * first pixel after the tile, right and bottom edges on the last pixel before it.
	 */
	private static final short[] edgeTileOffset = new short[]{1, 1, 0, 0};
	private static final short[] edgePixelOffset = new short[]{0, 0, -1, -1};
	/**
	 * Terrain flags filled by scanLevel for the most recent scanned box and extended by
	 * refreshContacts; every scan clears them first through clearFlags, so they describe only one
	 * actor at a time.
	 */
	public static boolean flagBlocked;
	public static boolean flagWall;
	public static boolean flagBelow;
	public static boolean flagCeiling;
	public static boolean flagLowCeiling;
	public static boolean flagSolid;
	public static boolean flagGroundMid;
	public static boolean flagLeftEdge;
	public static boolean flagRightEdge;
	public static boolean flagActorAhead;

	public static boolean flagSlope;

	public static boolean flagStuck;
	public static boolean flagHeadRoom;
	public static boolean flagPitDrop;
	public static boolean flagPit;
	/**
	 * pitY, lookAhead, ledgeX, ledgeY, stepX and goalX are 8.8 positions that scanLevel stores
	 * with the flag that found them.
	 */
	public static int pitY;
	public static int lookAhead;
	public static int lastSlot;

	public static boolean flagSideHit;

	public static boolean flagGroundFree;
	public static boolean flagRoof;
	public static boolean flagHazard;

	public static int ledgeX;
	public static int ledgeY;
	public static int dirSide;
	public static boolean flagStep;
	public static int stepX;
	public static boolean flagRoomy;
	public static boolean flagCrossWater;
	public static boolean flagGoal;
	public static int goalX;
	/**
	 * Set to -1 or 10 by interactWith to record which side of this actor touched the other one.
	 */
	public byte hitLeftSide;
	public byte hitTop;
	public byte hitRightSide;
	public byte hitBottom;
	/**
	 * -1 means no count is running; changeState resets it so that tickCounter starts over.
	 */
	public int waitCounter = -1;
	/**
	 * End point of the last castSegment in 8.8.
	 */
	public int hitX;
	public int hitY;

	/**
	 * Aim in degrees, clamped to 30..150 by fireProjectile.
	 */
	public static int aimAngle;
	/**
	 * Cursor speed-up in 8.8: grows by one pixel per tick a direction is held, up to nine pixels,
	 * and returns to zero on release.
	 */
	public static int camDx;
	public static int camDy;
	/**
	 * 0 for normal play, 1 while aiming with cursorActor; handleInput toggles it.
	 */
	public static byte controlMode;
	/**
	 * When set, the next handleInput call skips adding camDx and camDy, then clears it.
	 */
	public static boolean skipInput = false;
	/**
	 * Counters of the idle drift in handleInput; they wrap from 9 back to -8.
	 */
	private static short wobblePhaseX;

	private static short wobblePhaseY;

	/**
	 * Pixel where lineHitsWall stopped on a wall, or the end point when the line was clear.
	 */
	public static int[] wallHitPoint = new int[2];
	/**
	 * Set by handleInput when an aimed shot uses a round; not cleared in this class.
	 */
	public static boolean attacking;

	public static int lastDx;

	public static int lastDy;

	/**
	 * Shift used by lineHitsWall to size its steps: 4 gives two steps per 16 pixels.
	 */
	public static byte scaleShift = 4;
	/**
	 * Frame last handled by pullToward; startAction resets it to -1 so the first frame is handled
	 * again.
	 */
	public int lastFrameIdx;
	/**
	 * Per-actor suit table created lazily by setSuitSlot.
	 */
	public short[] suitInfo;

	/**
	 * Up to ten effects attached to this actor; a null slot is free.
	 */
	public Effect[] effects = new Effect[10];

	/**
	 * Holds health at index 9 while scene flag 2 is set; setUnitParams stores the caller's array,
	 * not a copy.
	 */
	public short[] unitParams;

	// loads the parameters of the equipped weapon slots from the weapon table
	public void loadWeaponSlots()
	{
		// Runs over the statValues[12] equipped slots and copies weapon table columns 4, 5, 4 and
		// 10. Columns 0 and 2 both take column 4, so a freshly loaded slot starts with a full
		// magazine.
		for (int i = 0; i < statValues[12]; i++)
		{
			byte weapon = slotBytes[i][0];
			if (weapon != -1)
			{
				slotParams[i][0] = WeaponData.weaponStats[weapon][4];
				slotParams[i][1] = WeaponData.weaponStats[weapon][5];
				slotParams[i][2] = WeaponData.weaponStats[weapon][4];
				slotParams[i][3] = WeaponData.weaponStats[weapon][10];
				statValues[4] = 0;
			}
			else if (statValues[12] == 1)
			{
				byte next = slotBytes[i + 1][0];
				if (next != -1)
				{
					slotParams[i + 1][0] = WeaponData.weaponStats[next][4];
					slotParams[i + 1][1] = WeaponData.weaponStats[next][5];
					slotParams[i + 1][2] = WeaponData.weaponStats[next][4];
					slotParams[i + 1][3] = WeaponData.weaponStats[next][10];
					statValues[4] = i + 1;
				}
			}
		}
	}

	/**
	 * Actors whose class has bit 1 only record the slot number. Others copy that slot's stored row
	 * into the live statValues and update the suit; an empty slot zeroes magazine, reserve and
	 * loaded count and leaves the weapon index unchanged.
	 */
	public void selectSlot(int slot)
	{
		if (!hasClassFlag(1))
		{
			if (slotBytes[slot][0] == -1)
			{
				statValues[9] = 0;
				statValues[10] = 0;
				statValues[11] = 0;
				return;
			}
			statValues[13] = slotBytes[slot][0];
			if (statValues[13] >= 0)
			{
				statValues[9] = slotParams[slot][0];
				statValues[10] = slotParams[slot][1];
				statValues[14] = slotParams[slot][3];
				statValues[11] = slotParams[slot][2];
			}
			applyPaletteSlot();
		}
		else
		{
			statValues[13] = slot;
		}
	}

	// like selectSlot but swaps the current weapon slot with the alternate one
	public void swapWeaponSlot(int slot)
	{
		// statValues[4] chooses the row loaded: non-zero loads row 1 after storing the live values
		// in row 0, zero does the reverse. The live values are stored only when the magazine size
		// is non-zero, so an empty state never overwrites a stored row.
		if (!hasClassFlag(1))
		{
			if (slotBytes[slot][0] == -1)
				return;
			statValues[13] = slotBytes[slot][0];
			if (statValues[13] >= 0)
			{
				// swap current weapon slot with the alternate one
				if (statValues[4] != 0)
				{
					if (statValues[9] != 0)
					{
						slotParams[0][0] = statValues[9];
						slotParams[0][1] = statValues[10];
						slotParams[0][2] = statValues[11];
						slotParams[0][3] = statValues[14];
					}
					statValues[9] = slotParams[1][0];
					statValues[10] = slotParams[1][1];
					statValues[14] = slotParams[1][3];
					statValues[11] = slotParams[1][2];
				}
				else
				{
					if (statValues[9] != 0)
					{
						slotParams[1][0] = statValues[9];
						slotParams[1][1] = statValues[10];
						slotParams[1][2] = statValues[11];
						slotParams[1][3] = statValues[14];
					}
					statValues[9] = slotParams[0][0];
					statValues[10] = slotParams[0][1];
					statValues[14] = slotParams[0][3];
					statValues[11] = slotParams[0][2];
				}
				// The suit is only refreshed in game mode 1.
				if (GameCanvas.getGameMode() == 1)
					applyPaletteSlot();
			}
		}
		else
		{
			statValues[13] = slot;
		}
	}

	// moves the remainder in statValues[10] into statValues[11], at most up to statValues[9]
	public void reloadWeapon()
	{
		// Weapon types 6 and 7 load one round per call. Other types fill the magazine from the
		// reserve; statValues[9] divides here, so it must be non-zero while the reserve is
		// positive.
		int slotType = statValues[13];
		if (slotType != 6 && slotType != 7)
		{
			if (statValues[10] > 0)
			{
				int oldOffset = statValues[11];
				// Example with magazine 10 and 3 loaded: reserve 25 gives 10 loaded and 18 left;
				// reserve 4 takes the next branch (4 + 3 < 10) and gives 7 loaded and 0 left;
				// reserve 8 gives 10 loaded and 1 left.
				if (statValues[10] / statValues[9] > 0)
				{
					statValues[11] += statValues[9] - oldOffset;
					statValues[10] -= statValues[9] - oldOffset;
				}
				else if (statValues[10] + statValues[11] < statValues[9])
				{
					statValues[11] += statValues[10];
					statValues[10] = 0;
				}
				else
				{
					statValues[11] += statValues[9] - oldOffset;
					statValues[10] -= statValues[9] - oldOffset;
				}
				if (statValues[10] < 0)
					statValues[10] = 0;
			}
		}
		else if (statValues[10] > 0)
		{
			statValues[11]++;
			statValues[10]--;
			if (statValues[10] < 0)
				statValues[10] = 0;
		}
	}

	/**
	 * True only when the reserve is positive and the magazine is below its size; a zero or
	 * negative reserve gives false.
	 */
	public boolean canReload()
	{
		if (statValues[10] == 0)
			return false;
		if (statValues[10] > 0 && statValues[11] < statValues[9])
			return true;
		return false;
	}

	/**
	 * Slot row 2 feeds statValues 5 and 6 from its columns 1 and 0; an empty row leaves them as
	 * they were.
	 */
	public void loadFixedSlot()
	{
		if (slotBytes[2][0] == -1)
			return;
		statValues[5] = slotBytes[2][1];
		statValues[6] = slotBytes[2][0];
	}

	/**
	 * Clears motion and per-actor parameters, then restarts the stored action. The velocity bit is
	 * set first because startAction only loads the action's velocity while it is set. classId must
	 * be a valid index into drawOrders.
	 */
	public void reset()
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		ticks = 0;
		drawOrder = GameCanvas.drawOrders[classId];
		stepCounter = 0;
		setFlag(0x41000000);
		savedX = posX;
		savedY = posY;
		for (int i = 0; i < spriteParams.length; i++)
		{
			spriteParams[i] = 0;
		}
		pathId = -1;
		startAction(actionId);
		setFlag(0x40080000);
	}

	// binds this actor to the scene entry actorId and reads its flags, class and position;
	// fails if the actor is already in use or (unless wantParamFlag) the entry is flagged removed
	public boolean initActor(int slot, int actorId, boolean wantParamFlag)
	{
		if (actorSlot >= 0)
			return false;
		this.actorId = actorId;
		if (this.actorId >= 0)
		{
			flags = getAttr(2);
			// Bit 2 is what despawn sets and stores in scene attribute 2, so entries despawned
			// earlier are skipped unless wantParamFlag is true.
			if (!wantParamFlag && hasFlag(0x80000002))
				return false;
			classId = getAttr(0);
			// Scene records store pixels; shifting by 8 converts them to the 8.8 position.
			posX = getAttr(8) << 8;
			posY = getAttr(9) << 8;
			animationId = GameCanvas.suitFlags[classId];
			if (Trace.warnings && hasFlag(0x80000008) && animationId > 0 && GameCanvas.animations[animationId] == null)
			{
				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + classId
						+ "   Animationsi's flag is not seleceted");
			}
			actionId = getAttr(7);
		}
		else
		{
			// Without a scene record, class, position and action are left as they were.
			flags = 0x8000000C;
		}
		actorSlot = slot;
		return true;
	}

	/**
	 * Hook run by despawn only when the pool actually released the actor.
	 */
	public void onDespawn()
	{
	}

	// hook run after the actor was deactivated for leaving the view
	public void onReset()
	{
	}

	// hook run after the actor was drawn
	public void cleanup()
	{
	}

	/**
	 * Flips the actor while keeping its body box at the same place in the world. With left -4 and
	 * right 10, posX moves 6 pixels right and the box becomes -10..4, covering the same pixels
	 * x-4..x+10 as before. Facing, velocity and acceleration are then reversed.
	 */
	public void mirrorHorizontal()
	{
		short left = boneOffsets[0], right = boneOffsets[2];
		posX += (left + right) << 8;
		setBone(0, -right);
		setBone(2, -left);
		short front = boneOffsets[8], back = boneOffsets[9];
		setBone(8, -front);
		setBone(9, -back);
		short lo = boneOffsets[4], ro = boneOffsets[6];
		setBone(4, -ro);
		setBone(6, -lo);
		setDirection(-dirSign());
		velX = -velX;
		accelX = -accelX;
	}

	/**
	 * Base rule: every hit is accepted.
	 */
	public boolean receiveHit(GameActor other, int damage)
	{
		return true;
	}

	/**
	 * Compares this actor's second box (bones 4..7) against the other's body box and lets the
	 * other decide through receiveHit; a null other or no overlap gives false.
	 */
	public boolean hitTest(GameActor other, int damage)
	{
		if (other != null)
		{
			getBones(2, tmpBoundsA);
			other.getBones(1, tmpBoundsB);
			if (MathUtil.intersects(tmpBoundsA, tmpBoundsB))
				return other.receiveHit(this, damage);
		}
		return false;
	}

	/**
	 * -1 means no change and returns false. Otherwise the state is replaced, and waitCounter and
	 * stepCounter restart so that per-state counters begin at zero.
	 */
	public boolean changeState(int newState)
	{
		if (newState == -1)
			return false;
		waitCounter = -1;
		previousState = currentState;
		currentState = newState;
		stepCounter = 0;
		return true;
	}

	// sets the flags, starts the action and optionally overrides its sequence index
	public void applyAction(int action, int sequence, int flag)
	{
		setFlag(flag);
		startAction(action);
		// Must follow startAction, which resets sequenceIndex.
		if (sequence != -1)
			sequenceIndex = sequence;
	}

	// starts an action of the bound animation, forwards or backwards depending on the flags
	public boolean startAction(int action)
	{
		// Restarts the action at its first frame, or its last when bit 0x08000000 asks for reverse
		// play. Bit 0x10000000 sets the timer to -1, which advanceAnimation never raises, freezing
		// the frame. The done bit 0x04000000 is cleared so callers see a fresh end.
		if (animationId < 0 || action < 0)
			return false;
		lastFrameIdx = -1;
		Animation anim = GameCanvas.animations[animationId];
		this.actionId = action;
		lastActionId = action;
		if (hasFlag(0x48000000))
			sequenceIndex = anim.actionCounts[actionId] - 1;
		else
			sequenceIndex = 0;
		if (hasFlag(0x50000000))
			frameTimer = -1;
		else
			frameTimer = 0;
		clearFlag(0x44000000);
		updateBones();
		// velocity set
		if (hasFlag(0x41000000))
		{
			moveY = 0;
			moveX = 0;
			loadActionVelocity();
		}
		setFlag(0x41000000);
		return true;
	}

	/**
	 * Adds getSpeedFactor to the timer each call and moves on once it reaches three times the
	 * frame's duration field (bits 10..14 of the first of the frame's two words). Duration 2 lasts
	 * 2 calls at speed 3, or 6 at speed 1. At the end it sets the done bit and either holds the
	 * last frame, with 0x02000000, or loops.
	 */
	public void advanceAnimation()
	{
		if (animationId < 0 || actionId < 0)
			return;
		Animation anim = GameCanvas.animations[animationId];
		if (!hasFlag(0x48000000))
		{
			if (!hasFlag(0x50000000))
				frameTimer += getSpeedFactor();
			else
				setFlag(0x44000000);
			short offset = anim.actionOffsets[actionId];
			// A bad index only prints diagnostics; the frame still advances below.
			try
			{
				if (frameTimer < 3 * ((anim.sequenceData[offset + (sequenceIndex << 1)] >> 10) & 0x1f))
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("classID===" + classId + "&&&m_animationID="
						+ animationId + "***m_actionID=" + actionId
						+ "$$$m_actorID==" + actorId);
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + anim.actionCounts[actionId]);
			}
			frameTimer = 0;
			sequenceIndex++;
			if (sequenceIndex < anim.actionCounts[actionId])
			{
				updateBones();
				return;
			}
			setFlag(0x44000000);
			if (hasFlag(0x42000000))
			{
				// hold the last frame
				sequenceIndex--;
				return;
			}
			sequenceIndex = 0;
			updateBones();
		}
		else
		{
			// same as above, played backwards
			if (!hasFlag(0x50000000))
				frameTimer += getSpeedFactor();
			else
				setFlag(0x44000000);
			short offset = anim.actionOffsets[actionId];
			try
			{
				if (frameTimer < 3 * ((anim.sequenceData[offset + (sequenceIndex << 1)] >> 10) & 0x1f))
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("classID===" + classId + "&&&m_animationID="
						+ animationId + "***m_actionID=" + actionId
						+ "$$$m_actorID==" + actorId);
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + anim.actionCounts[actionId]);
			}
			frameTimer = 0;
			sequenceIndex--;
			if (sequenceIndex >= 0)
			{
				updateBones();
				return;
			}
			setFlag(0x44000000);
			if (hasFlag(0x42000000))
			{
				sequenceIndex++;
				return;
			}
			// When playing backwards the index restarts at the last frame.
			sequenceIndex = anim.actionCounts[actionId] - 1;
			updateBones();
		}
	}

	/**
	 * Refuses when already inactive, when a running script drives this actor by path, or when bit
	 * 0x100 is set. Here it only clears actorSlot.
	 */
	public boolean deactivate()
	{
		if (actorSlot < 0)
			return false;
		if (GameCanvas.scriptId >= 0 && pathId >= 0)
			return false;
		if (hasFlag(0x80000100))
			return false;
		actorSlot = -1;
		return true;
	}

	/**
	 * A negative turn sets the left-facing bit and a positive one clears it; zero keeps the
	 * current facing.
	 */
	public void setDirection(int turn)
	{
		if (turn < 0)
			setFlag(0x80000001);
		else if (turn > 0)
			clearFlag(0x80000001);
	}

	public void turnToward(GameActor other)
	{
		setDirection(other.posX - posX);
	}

	public int dirSign()
	{
		return hasFlag(0x80000001) ? -1 : 1;
	}

	/**
	 * XOR with -1 flips the sign bit. Facing right, the result is negative when other is to the
	 * right; facing left, ~(posX - other.posX) is negative when other is to the left or at the
	 * same x.
	 */
	public boolean isFacing(GameActor other)
	{
		return ((posX - other.posX) ^ dirSign()) < 0;
	}

	/**
	 * The top two bits of the mask are dropped, so 0x80000001 and 0x40000001 test the same bit; a
	 * mask of several bits needs all of them set.
	 */
	public boolean hasFlag(int mask)
	{
		int bits = mask & 0x3FFFFFFF;
		return (flags & bits) == bits;
	}

	public void setFlag(int mask)
	{
		flags |= mask & 0x3FFFFFFF;
	}

	public void clearFlag(int mask)
	{
		flags &= ~(mask & 0x3FFFFFFF);
	}

	/**
	 * True when any bit of mask is set for this actor's class.
	 */
	public boolean hasClassFlag(int mask)
	{
		if ((GameCanvas.actorClasses[classId] & mask) != 0)
			return true;
		return false;
	}

	/**
	 * Only the low 8 bits of attr select the word in the actor's scene record; the value is cut to
	 * a short.
	 */
	public void setAttr(short attr, int value)
	{
		if (actorId < 0)
			return;
		if (actorId >= 0)
			GameCanvas.sceneData[(attr & 255) + GameCanvas.sceneOffsets[actorId]] = (short) value;
	}

	public short getAttr(int offset)
	{
		if (actorId < 0)
			return 0;

		return (GameCanvas.sceneData[(offset & 255) + GameCanvas.sceneOffsets[actorId]]);
	}

	// follows path pathId of the active map: each 9-byte record holds a time, an action,
	// a direction, a position and flag bits; between records the position is interpolated
	public void updateKeyframe()
	{
		// Each record is 9 bytes: time in bytes 0..1, action in 2, x in 4..5, y in 6..7 and flags
		// in 8. The loop moves keyframe backwards or forwards until its time equals scriptTrack or
		// the track lies between two records.
		byte[] path = GameCanvas.tileLayers[GameCanvas.scriptId][pathId];
		int count = path.length / 9;
		int index;
		while (true)
		{
			index = keyframe * 9;
			byte b = path[index + 8];
			if (GameCanvas.scriptTrack == GameCanvas.readShort(path[index + 0], path[index + 0 + 1]))
			{
				// Record effects are applied only on frames where frameClock is a multiple of 3,
				// the same 3:1 ratio the interpolation below uses between frameClock and track
				// time.
				if (GameCanvas.frameClock % 3 == 0)
				{
					// Flag bit 2 clears bit 8 and its absence sets it; bit 1 faces left.
					if ((b & 2) == 2)
						clearFlag(0x80000008);
					else
						setFlag(0x80000008);
					if ((b & 1) == 1)
						setFlag(0x80000001);
					else
						clearFlag(0x80000001);
					// end of path
					if ((b & 8) == 8)
					{
						pathId = -1;
						return;
					}
					// end of path and despawn
					if ((b & 4) == 4 && actorId != GameCanvas.playerActorId)
					{
						pathId = -1;
						despawn(false);
						return;
					}
					int kind = path[index + 2] & 255;
					posX = GameCanvas.readShort(path[index + 4], path[index + 4 + 1]) << 8;
					posY = GameCanvas.readShort(path[index + 6], path[index + 6 + 1]) << 8;
					// For class 1 the record's action value also drives screen shake and the frame
					// setting in GameCanvas.
					if (classId == 1)
					{
						if (kind != 1)
						{
							if (kind == 2)
							{
							}
							else if (kind == 3)
							{
								GameCanvas.stateTick = 0;
							}
						}
						if (kind == 9)
						{
							GameCanvas.shakeDirection = 1;
							GameCanvas.shakeAmount = 8;
						}
						else if (kind == 10)
						{
							GameCanvas.shakeDirection = -1;
						}
						else if (kind == 11)
						{
							GameCanvas.shakeDirection = -1;
						}
						else if (kind == 12)
						{
							GameCanvas.firstFrame = false;
						}
						else if (kind == 13)
						{
							GameCanvas.firstFrame = true;
						}
						else if (animationId == 3)
						{
							GameCanvas.startShake();
						}
					}
					startAction(kind);
				}
				break;
			}
			else if (GameCanvas.scriptTrack <= (GameCanvas.readShort(path[path.length - 9 + 0], path[path.length - 9 + 0 + 1]) & 0xFFFF)
					&& (GameCanvas.scriptTrack <= GameCanvas.readShort(path[index + 0], path[index + 0
					+ 1]) || GameCanvas.scriptTrack >= GameCanvas.readShort(path[index + 0 + 9],
					path[index + 0 + 1 + 9])))
			{
				if (GameCanvas.scriptTrack < GameCanvas.readShort(path[index + 0],
						path[index + 0 + 1]))
				{
					// Before the first record: bit 8 is cleared and nothing moves.
					keyframe--;
					if (keyframe < 0)
					{
						clearFlag(0x80000008);
						keyframe = 0;
						return;
					}
				}
				else
				{
					if (GameCanvas.scriptTrack >= GameCanvas.readShort(path[index + 0 + 9],
							path[index + 0 + 1 + 9]))
						keyframe++;
				}
			}
			else
			{
				break;
			}
		}
		// between keyframes: linear interpolation by frameClock, or free movement by velocity
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0)
		{
			if (keyframe < count - 1)
			{
				short x0 = GameCanvas.readShort(path[index + 4], path[index + 4 + 1]);
				short y0 = GameCanvas.readShort(path[index + 6], path[index + 6 + 1]);
				short x1 = GameCanvas.readShort(path[index + 4 + 9],
						path[index + 4 + 9 + 1]);
				short y1 = GameCanvas.readShort(path[index + 6 + 9],
						path[index + 6 + 9 + 1]);
				int span = (GameCanvas.readShort(path[index + 0 + 9],
						path[index + 0 + 1 + 9]) - GameCanvas.readShort(path[index + 0],
						path[index + 0 + 1])) * 3;
				int elapsed = GameCanvas.frameClock
						- GameCanvas.readShort(path[index + 0],
						path[index + 0 + 1]) * 3;
				posX = (x0 + (x1 - x0) * elapsed / span) << 8;
				posY = (y0 + (y1 - y0) * elapsed / span) << 8;
			}
		}
		else
		{
			// With any motion set, the path position is replaced by integration.
			velX += accelX;
			velY += accelY;
			posX += velX;
			posY += velY;
		}
	}

	/**
	 * Body box against body box, both in world pixels.
	 */
	public boolean collidesWith(GameActor other)
	{
		getBones(1, tmpBoundsA);
		other.getBones(1, tmpBoundsB);
		return MathUtil.intersects(tmpBoundsA, tmpBoundsB);
	}

	/**
	 * The other's body box is tested against this actor's scene rectangle (attributes 10..13), not
	 * against its body box.
	 */
	public boolean overlapsBox(GameActor other)
	{
		other.getBones(1, tmpBoundsA);
		readSceneRect(actorId, tmpBoundsB);
		return MathUtil.intersects(tmpBoundsA, tmpBoundsB);
	}

	/**
	 * Takes the current frame's two boxes. When facing left their x edges are mirrored, so a box
	 * -3..9 becomes -9..3. Bone 8 is always the x edge on the facing side and bone 9 the back one;
	 * bones 10 and 11 are the centre.
	 */
	public void updateBones()
	{
		Animation anim = GameCanvas.animations[animationId];
		short[] boxA = anim.getBoxes((byte) 1, actionId, sequenceIndex);
		short[] boxB = anim.getBoxes((byte) 2, actionId, sequenceIndex);
		setBone(1, boxA[1]);
		setBone(3, boxA[3]);
		setBone(5, boxB[1]);
		setBone(7, boxB[3]);
		setBone(11, (boxA[1] + boxA[3]) >> 1);
		if (dirSign() == -1)
		{
			setBone(0, -boxA[2]);
			setBone(2, -boxA[0]);
			setBone(4, -boxB[2]);
			setBone(6, -boxB[0]);
			setBone(8, -boxA[2]);
			setBone(9, -boxA[0]);
			setBone(10, -((boxA[2] + boxA[0]) >> 1));
		}
		else
		{
			setBone(0, boxA[0]);
			setBone(2, boxA[2]);
			setBone(4, boxB[0]);
			setBone(6, boxB[2]);
			setBone(8, boxA[2]);
			setBone(9, boxA[0]);
			setBone(10, (boxA[2] + boxA[0]) >> 1);
		}
	}

	public void setBone(int index, int value)
	{
		boneOffsets[index] = (short) value;
	}

	/**
	 * Kind 1 copies the body box, any other kind the second box; both are shifted from relative to
	 * world pixels.
	 */
	public void getBones(int kind, short[] out)
	{
		int offset = kind == 1 ? 0 : 4;
		System.arraycopy(boneOffsets, offset, out, 0, 4);
		MathUtil.translateRect(out, posX >> 8, posY >> 8);
	}

	/**
	 * Same boxes as getBones but left relative to the position.
	 */
	public void getCollisionBox(int kind, short[] out)
	{
		int offset = kind == 1 ? 0 : 4;
		System.arraycopy(boneOffsets, offset, out, 0, 4);
	}

	// loads the initial velocity and acceleration of the current action (5 bytes per entry)
	public void loadActionVelocity()
	{
		// The first four of the entry's five signed bytes are whole pixels per tick, shifted into
		// 8.8; horizontal parts are negated for a left-facing actor.
		Animation anim = GameCanvas.animations[animationId];
		byte[] frames = anim.actionMotion;
		int i = anim.actionStarts[actionId] * 5;
		velX = frames[i + 0] << 8;
		velY = frames[i + 1] << 8;
		accelX = frames[i + 2] << 8;
		accelY = frames[i + 3] << 8;
		if (hasFlag(0x80000001))
		{
			velX = -velX;
			accelX = -accelX;
		}
	}

	// copies the four scene attributes starting at 10 of actor actorId into out
	public static short[] readSceneRect(int actorId, short[] out)
	{
		System.arraycopy(GameCanvas.sceneData, GameCanvas.sceneOffsets[actorId] + 10, out, 0, 4);
		return out;
	}

	// writes only attributes that carry the 0x4000 bit
	public static void writeAttr(int actorId, short attr, int value)
	{
		// Attributes without the 0x4000 bit are ignored; the low byte picks the word.
		if ((attr & 0x4000) == 0x4000)
			GameCanvas.sceneData[(attr & 0xFF) + GameCanvas.sceneOffsets[actorId]] = (short) value;
	}

	/**
	 * Effects are cleared under scene flag 2 even for an inactive actor. Bits 0x20 and 0x2 (plus
	 * 0x10 for a respawn) are set and 0x100 cleared, then the persistent part of the flags is
	 * stored. Bit 2 is what initActor checks to refuse the entry later.
	 */
	public void despawn(boolean respawn)
	{
		if (GameCanvas.hasFlag((byte) 2))
			clearEffects();
		if (actorSlot < 0)
			return;
		setFlag(0x80000020);
		clearFlag(0x80000100);
		setFlag(0x80000002);
		if (respawn)
			setFlag(0x80000010);
		velX = 0;
		if (actorId >= 0)
			setAttr((short) 2, flags & 0x300000FF);
		// The next link is read before deactivation so that drawHead can be moved past this
		// actor when it is unlinked.
		int cur = actorSlot, next = GameCanvas.nextActor[cur];
		if (GameCanvas.deactivateActor(actorSlot) != null)
		{
			onDespawn();
			if (GameCanvas.drawHead == cur)
				GameCanvas.drawHead = next;
		}
		// Stored again so that any flag changes made in onDespawn reach the scene record.
		setAttr((short) 2, flags & 0x300000FF);
	}

	/**
	 * Per-frame update supplied by each subclass.
	 */
	public abstract void tick();

	public abstract void paint(Graphics g);



	/**
	 * Turns tile collision off, drops any pending bump and opens the clip.
	 */
	public void resetMotion()
	{
		moveMode = 0;
		bumpX = 0;
		bumpY = 0;
		collisionFlags = 0;
		setClip(null);
	}

	public void setClip(short[] box)
	{
		if (box == null)
		{
			clipBounds[0] = -32767;
			clipBounds[1] = -32767;
			clipBounds[2] = 32767;
			clipBounds[3] = 32767;
			hasClip = false;
		}
		else
		{
			System.arraycopy(box, 0, clipBounds, 0, 4);
			hasClip = true;
		}
	}

	private void loadBodyBounds()
	{
		getBones(1, bodyBounds);
	}

	/**
	 * With moveMode bit 0x1000000, moveWithCollision picks a clipped displacement; otherwise raw
	 * velocity is used. The predicted body box is scanned by scanLevel, then, only under scene
	 * flag 1, contacts are refreshed and the position is integrated unless bit 0x40 is set.
	 * scaleDelta divides every step by 3 when speedMode is at least 0: velX 768 moves one pixel.
	 */
	public void move()
	{
		if ((moveMode & 0x1000000) != 0)
		{
			loadBodyBounds();
			moveWithCollision();
		}
		else
		{
			collisionFlags = 0;
			moveX = velX;
			moveY = velY;
		}
		getBones(1, tmpBoundsA);
		if (moveX != 0)
		{
			tmpBoundsA[0] += scaleDelta(moveX) >> 8;
			tmpBoundsA[2] += scaleDelta(moveX) >> 8;
		}
		if (moveY != 0)
		{
			tmpBoundsA[1] += scaleDelta(moveY) >> 8;
			tmpBoundsA[3] += scaleDelta(moveY) >> 8;
		}
		scanLevel(tmpBoundsA, dirSign(), 0);
		if (GameCanvas.hasFlag((byte)1))
		{
			refreshContacts();
			if ((moveMode & 0x40) == 0)
			{
				posX += scaleDelta(moveX);
				posY += scaleDelta(moveY);
				velX += scaleDelta(accelX);
				velY += scaleDelta(accelY);
			}
		}
	}

	/**
	 * A body box with zero width or height leaves moveX and moveY unchanged. Otherwise the leading
	 * edges are moved by velocity plus bump and clipped; ix and iy select the right or left edge
	 * and the bottom or top edge by the sign of the motion.
	 */
	public void moveWithCollision()
	{
		collisionFlags = 0;
		if (bodyBounds[0] == bodyBounds[2] || bodyBounds[1] == bodyBounds[3])
			return;
		int dx = velX + bumpX;
		int dy = velY + bumpY;
		// With no vertical speed and mode bit 1, a 20-pixel probe (5120 in 8.8) is made downward,
		// or upward when facingLeft, and marked with bit 1.
		if (velY == 0 && (moveMode & 1) != 0)
		{
			collisionFlags |= 1;
			dy = facingLeft ? -5120 : 5120;
		}
		int ix = dx >= 0 ? 2 : 0;
		int iy = dy >= 0 ? 3 : 1;
		System.arraycopy(bodyBounds, 0, trialPos, 0, 4);
		trialPos[ix] += dx >> 8;
		trialPos[iy] += dy >> 8;
		int flagsA = resolveClip(bodyBounds, trialPos, ix, iy);
		collisionFlags |= flagsA;
		newPos[0] = trialPos[0];
		newPos[1] = trialPos[1];
		newPos[2] = trialPos[2];
		newPos[3] = trialPos[3];
		if ((moveMode & 4) != 0)
		{
			int flagsB = noExtraCollision(bodyBounds, trialPos, ix, iy);
			collisionFlags |= flagsB;
		}
		oldPos[0] = bodyBounds[0];
		oldPos[1] = bodyBounds[1];
		oldPos[2] = bodyBounds[2];
		oldPos[3] = bodyBounds[3];
		newPos[0] = trialPos[0];
		newPos[1] = trialPos[1];
		newPos[2] = trialPos[2];
		newPos[3] = trialPos[3];
		int deltaIx = newPos[ix] - oldPos[ix];
		int deltaIy = newPos[iy] - oldPos[iy];
		// keep the movement direction when one axis got blocked
		if ((moveMode & 0x10) != 0 && (collisionFlags & 60) != 0)
		{
			if (deltaIx == 0)
				deltaIy = 0;
			else if (deltaIy == 0)
				deltaIx = 0;
			else
			{
				int ratioX = dx / deltaIx;
				int ratioY = dy / deltaIy;
				if (ratioX > 256 && ratioY > 256)
				{
					if (ratioX < ratioY)
						deltaIx = dx / ratioY;
					else if (ratioX > ratioY)
						deltaIy = dy / ratioX;
				}
				else
				{
					deltaIx = 0;
					deltaIy = 0;
				}
			}
		}
		// If the whole 20-pixel probe was travelled, no ground was found: mode bit 8 cancels the
		// move and reports bit 2. If the probe was shortened, bit 1 is dropped.
		boolean ratioFlag = (collisionFlags & 1) != 0;
		if (ratioFlag)
		{
			if (deltaIy == dy >> 8)
			{
				if ((moveMode & 8) != 0)
				{
					deltaIx = 0;
					deltaIy = 0;
					collisionFlags &= ~1;
					collisionFlags |= 2;
				}
			}
			else
				collisionFlags &= ~1;
		}
		// When not moving up, the foot point after the move is snapped onto the ground surface and
		// the vertical step adjusted by the difference.
		if (velY >= 0)
		{
			int probeX = (posX >> 8) + deltaIx;
			int probeY = (posY >> 8) + deltaIy;
			int snap = snapToGround(probeX, probeY);
			if (snap >= 0)
			{
				deltaIy += snap - probeY;
				collisionFlags |= 8;
			}
		}
		// When the pixel result matches the request, the full 8.8 value is kept so the fractional
		// part is not lost; otherwise whole pixels are used.
		if ((dx >> 8) == deltaIx)
			moveX = dx;
		else
			moveX = deltaIx << 8;
		if ((dy >> 8) == deltaIy)
			moveY = dy;
		else
			moveY = deltaIy << 8;
		bumpX = 0;
		bumpY = 0;
	}

	// clips the moved box `to` against the clip rectangle and the tiles between `from` and `to`;
	// returns 4 when blocked on the x axis and 8 when blocked on the y axis
	public int resolveClip(short[] from, short[] to, int ix, int iy)
	{
		int result = 0;
		// No motion on either leading edge means nothing to check.
		if (to[ix] == from[ix] && to[iy] == from[iy])
			return result;
		if (hasClip)
		{
			// A leading edge outside the clip is set to the clip edge with the same index, and its
			// axis is reported blocked.
			if (to[ix] < clipBounds[0] || to[ix] > clipBounds[2])
			{
				to[ix] = clipBounds[ix];
				result |= 4;
			}
			if (to[iy] < clipBounds[1] || to[iy] > clipBounds[3])
			{
				to[iy] = clipBounds[iy];
				result |= 8;
			}
		}
		int ixHalf = ix >> 1, iyHalf = iy >> 1;
		short fromX = from[ix], fromY = from[iy];
		short fromOpp = from[2 - ix], fromOppY = from[4 - iy];
		short toX = to[ix], toY = to[iy];
		// Tiles are 16 pixels, so >> 4 turns an edge into a tile column or row.
		int tileFromX = fromX >> 4, tileOppX = fromOpp >> 4, tileToX = toX >> 4;
		int tileFromY = fromY >> 4, tileOppY = fromOppY >> 4, tileToY = toY >> 4;
		int stepX = ix - 1;   // -1 for top/left edges, 1 for bottom/right edges
		int stepY = iy - 2;
		boolean sameRow = tileFromY == tileToY;
		int endX = tileToX + stepX, endY = tileToY + stepY;
		// Columns the box already covers are scanned only in rows the leading y edge enters and
		// count only for vertical blocking. Columns the leading x edge enters are scanned from the
		// trailing row and count for horizontal blocking in every row, and for vertical blocking
		// only in newly entered rows.
		for (int tx = sameRow ? tileFromX + stepX : tileOppX; tx != endX; tx += stepX)
		{
			sameRow = sameRow
					|| tx == tileFromX + stepX;
			boolean lastRow = !sameRow;
			for (int ty = sameRow ? tileOppY : tileFromY + stepY; ty != endY; ty += stepY)
			{
				lastRow = lastRow
						|| ty == tileFromY + stepY;
				int probe = probeTile(tx, ty, moveMode);
				if (lastRow && (probe & 8) != 0)
				{
					result |= 8;
					to[iy] = (short) ((ty + edgeTileOffset[iy] << 4) + edgePixelOffset[iy]);
					endY = ty + stepY;
					break;
				}
				if (sameRow && (probe & 4) != 0)
				{
					result |= 4;
					to[ix] = (short) ((tx + edgeTileOffset[ix] << 4) + edgePixelOffset[ix]);
					return result;
				}
			}
		}
		return result;
	}

	// 4: tile blocks horizontally, 8: tile blocks vertically
	public int probeTile(int tx, int ty, int mode)
	{
		// The tile attribute selects one bit, and two masks decide whether that attribute blocks
		// horizontally, vertically or both; mode does not change the result.
		int bit = 1 << TileMapRenderer.getAttribute(tx, ty);
		int res = 0;
		if ((bit & 0x18c00) != 0)
			res |= 4;
		if ((bit & 0x1ac80) != 0)
			res |= 8;
		return res;
	}

	public int noExtraCollision(short[] from, short[] to, int ix, int iy)
	{
		return 0;
	}

	// returns the ground height below the pixel (px, py) including slopes, or -1
	public int snapToGround(int px, int py)
	{
		// Looks at the tile holding the pixel just above py. When it is not ground, the tile below
		// counts only if py lies exactly on a tile boundary; an attribute carrying bit 128 also
		// tries the tile above.
		int tx = px >> 4;
		int ty = (py - 1) >> 4;
		int attr = TileMapRenderer.getAttribute(tx, ty);
		int bit = 1 << attr;
		if ((bit & 1008) == 0)
		{
			if ((py & 15) != 0)
				return -1;
			ty = py >> 4;
			attr = TileMapRenderer.getAttribute(tx, ty);
			bit = 1 << attr;
			if ((bit & 1008) == 0)
				return -1;
		}
		else if ((bit & 128) != 0)
		{
			ty--;
			attr = TileMapRenderer.getAttribute(tx, ty);
			bit = 1 << attr;
			if ((bit & 1008) == 0)
			{
				ty++;
				attr = TileMapRenderer.getAttribute(tx, ty);
				bit = 1 << attr;
			}
		}
		int result;
		// Slope tiles give a height inside the tile: with (6 - attr) = 2, offX 5 and ty 3 the
		// result is 64 - 37/3 = 52. A flat tile returns its top edge, ty << 4. offX is mirrored
		// when lastAttribute lacks bit 128, with 64 or 128 recording the orientation.
		if ((bit & 880) != 0)
		{
			int offX = px & 15;
			if ((TileMapRenderer.lastAttribute & 128) == 0)
			{
				offX = 16 - offX;
				collisionFlags |= 64;
			}
			else
				collisionFlags |= 128;
			if ((bit & 112) != 0)
				result = ((ty + 1) << 4) - ((((6 - attr) << 4) + offX) / 3);
			else
			{
				result = ((ty + 1) << 4) - ((((9 - attr) << 4) + offX) / 2);
				collisionFlags |= 256;
			}
		}
		else
			result = ty << 4;
		return result;
	}

	/**
	 * Runs one move with a temporary downward velocity of 100 pixels (positive y is down), then
	 * clears velY; after scaleDelta that is 33 pixels of motion.
	 */
	public void jump()
	{
		velY = 25600;
		move();
		velY = 0;
	}

	public static void clearFlags()
	{
		// Every flag becomes false except flagGroundFree, which starts true and is only ever
		// cleared by a scan.
		flagBlocked = flagWall = flagCeiling = flagLowCeiling = flagSolid = flagGroundMid = flagLeftEdge = flagRightEdge = flagHeadRoom
				= flagSideHit = flagPitDrop = flagPit = flagStep = flagRoomy = false;
		flagGroundFree = true;
		flagStuck = flagRoof = flagHazard = flagCrossWater = flagBelow = flagGoal = flagActorAhead
				= flagSlope = false;
	}

	// scans the tiles around the box and sets the static terrain flags for a move in direction dir
	public static void scanLevel(short[] box, int dir, int unused)
	{
		// A bottom edge outside the map sets only flagBlocked. The top is clamped to 1 in the
		// caller's array, so the box passed in is changed.
		clearFlags();
		if (box[3] >= TileMapRenderer.mapPixelHeight - 1
				|| box[3] < 1)
		{
			flagBlocked = true;
			return;
		}
		if (box[1] < 1)
			box[1] = 1;
		// At a map edge the front side sets flagWall and flagBelow and the back side sets
		// flagCeiling, judged by dir.
		if (box[0] <= 1)
		{
			if (dir > 0)
				flagCeiling = true;
			else
			{
				flagWall = true;
				flagBelow = true;
			}
		}
		if (box[2] >= TileMapRenderer.mapPixelWidth - 1)
		{
			if (dir < 0)
				flagCeiling = true;
			else
			{
				flagWall = true;
				flagBelow = true;
			}
		}
		int tx0 = box[0] / 16;
		int tx1 = box[2] / 16;
		int ty0 = box[1] / 16;
		int ty1 = box[3] / 16;
		int txMid = (box[0] + box[2]) / 32;
		int tyMid = (box[1] + box[3]) / 32;
		int txL = (box[0] - 1) / 16;
		int txR = (box[2] + 1) / 16;
		int tyT = (box[1] - 1) / 16;
		int tyB = (box[3] + 1) / 16;
		int tStart, tEnd, tNear, tFar, tDir;
		// tStart and tEnd are the front and back columns of the box, tNear and tFar the columns
		// just beyond its front and back edges. tDir is the pixel of the front column lying on the
		// facing side.
		if (dir > 0)
		{
			tStart = tx1;
			tEnd = tx0;
			tNear = txR;
			tFar = txL;
			tDir = 15;
		}
		else
		{
			tStart = tx0;
			tEnd = tx1;
			tNear = txL;
			tFar = txR;
			tDir = 0;
		}
		// attributeLayer is row-major, so a cell is row * mapWidth + column; rowBase is the top
		// row of the box and rowBaseB its bottom row.
		int rowBase = ty0 * TileMapRenderer.mapWidth;
		int rowBaseB = ty1 * TileMapRenderer.mapWidth;
		int cellFront = rowBaseB + tStart;
		if ((TileMapRenderer.attributeLayer[cellFront] & 63)
				== 3 && (TileMapRenderer.attributeLayer[cellFront + dir]
				& 127) >= 10)
		{
			flagStep = true;
			stepX = (tStart * 16 + tDir) << 8;
		}
		// Column ahead, from the top row to the bottom row: any attribute of 10 or more is a wall.
		// The top row also sets flagBelow and the bottom row flagHeadRoom.
		int scanA = rowBase + tNear;
		int rowY = ty0 - 1;
		while (rowY != ty1)
		{
			rowY++;
			byte cellA = TileMapRenderer.attributeLayer[scanA];
			if ((cellA & 127) >= 10)
			{
				flagWall = true;
				if (rowY == ty0)
					flagBelow = true;
				if (rowY == ty1)
					flagHeadRoom = true;
			}
			if ((cellA & 127) == 13)
				flagCrossWater = true;
			scanA += TileMapRenderer.mapWidth;
		}
		// Column ahead, top half of the box only: two cell kinds count as a drop only when the
		// cell above them is open, and their position goes to lookAhead and pitY.
		int scanB = rowBase + tNear;
		int rowZ = ty0 - 1;
		while (rowZ != tyMid)
		{
			rowZ++;
			byte cellB = TileMapRenderer.attributeLayer[scanB];
			if ((cellB & 63) == 11)
			{
				if ((TileMapRenderer.attributeLayer[scanB - TileMapRenderer.mapWidth]
						& 127) < 10)
				{
					flagPitDrop = true;
					lookAhead = (tStart * 16 + tDir) << 8;
					pitY = (rowZ * 16 - 1) << 8;
				}
			}
			else if ((cellB & 63) == 16)
			{
				if ((TileMapRenderer.attributeLayer[scanB - TileMapRenderer.mapWidth]
						& 127) < 10)
				{
					flagPit = true;
					lookAhead = (tStart * 16 + tDir) << 8;
					pitY = (rowZ * 16 - 1) << 8;
				}
			}
			scanB += TileMapRenderer.mapWidth;
		}
		// Row under the feet, scanned from the front column back. When the bottom edge sits on the
		// last pixel of a tile, (box[3] + 1) / 16 moves to the next row down.
		int edgeRow = rowBaseB + tStart;
		if (tyB > ty1)
			edgeRow += TileMapRenderer.mapWidth;
		int tCur = tStart + dir;
		if ((TileMapRenderer.attributeLayer[edgeRow] & 63) == 11)
			flagGroundFree = false;
		while (tCur != tEnd)
		{
			tCur -= dir;
			byte cellC = TileMapRenderer.attributeLayer[edgeRow];
			if ((cellC & 63) == 11)
			{
				flagSideHit = true;
				dirSide = (TileMapRenderer.attributeLayer[edgeRow + dir] & 63) < 10 ? -dir : dir;
				ledgeY = (tyB * 16 - 1) << 8;
				ledgeX = (tCur * 16 + (dirSide > 0 ? -1 : 16)) << 8;
			}
			if ((cellC & 63) == 2)
			{
				flagHazard = true;
				lookAhead = (tCur * 16 + 8) << 8;
				pitY = (ty1 * 16 + 16 - 1) << 8;
			}
			if ((cellC & 127) >= 10 || isSolid(cellC))
			{
				flagSolid = true;
				if (tCur == tStart)
					flagLeftEdge = true;
				if (tCur == tEnd)
					flagRightEdge = true;
				if (tCur == txMid)
					flagGroundMid = true;
				if ((cellC & 63) == 14)
					flagBlocked = true;
			}
			if ((cellC & 127) == 1 && tCur == txMid)
			{
				flagGoal = true;
				goalX = (tCur * 16 + 8) << 8;
			}
			edgeRow -= dir;
		}
		// Column beyond the back edge: any blocking cell sets flagCeiling.
		int aboveRow = rowBase + tFar;
		int rowW = ty0 - 1;
		while (rowW != ty1)
		{
			rowW++;
			if ((TileMapRenderer.attributeLayer[aboveRow] & 127) >= 10)
			{
				flagCeiling = true;
			}
			aboveRow += TileMapRenderer.mapWidth;
		}
		// Column after the front one: any blocking cell clears flagGroundFree.
		int belowIdx = rowBase + tStart + dir;
		int rowV = ty0 - 1;
		while (rowV != ty1)
		{
			rowV++;
			if ((TileMapRenderer.attributeLayer[belowIdx] & 127) >= 10)
			{
				flagGroundFree = false;
			}
			belowIdx += TileMapRenderer.mapWidth;
		}
		// wallA walks the row above the box when the top edge is on the first pixel of a tile,
		// setting flagLowCeiling; wallB walks the box's top row looking for kind 2.
		int wallA = rowBase + tStart, wallB = rowBase + tStart;
		if (tyT < ty0)
			wallA -= TileMapRenderer.mapWidth;
		int tw = tStart + dir;
		while (tw != tEnd)
		{
			tw -= dir;
			byte cellD = TileMapRenderer.attributeLayer[wallA];
			if ((TileMapRenderer.attributeLayer[wallB] & 63)
					== 2)
			{
				flagRoof = true;
				lookAhead = (tw * 16 + 8) << 8;
				pitY = ((rowV + 1) * 16 - 1) << 8;
			}
			if ((cellD & 127) >= 10)
				flagLowCeiling = true;
			wallA -= dir;
			wallB -= dir;
		}
		// A drop ahead is cancelled when a low ceiling also blocks the cell next to where the scan
		// ended.
		if (flagLowCeiling && flagPitDrop && (TileMapRenderer.attributeLayer[wallA + dir]
				& 127) >= 10)
			flagPitDrop = false;
	}

	/**
	 * Low six bits in 4..9 count as standing ground for flagSolid even below 10.
	 */
	private static boolean isSolid(int cell)
	{
		if ((cell & 63) >= 4 && (cell & 63) <= 9)
			return true;
		else
			return false;
	}

	/**
	 * Returns the posX that lines this actor's edge up with the other's edge. With the other at
	 * pixel 100, its edge at +6 and this edge at -4, the result is pixel 110.
	 */
	public int edgeOffset(short edge, GameActor other, short otherEdge)
	{
		return other.posX + (other.boneOffsets[otherEdge] - boneOffsets[edge] << 8);
	}

	public int dxOffset(GameActor other)
	{
		// Lines up this actor's front edge with the other's back edge when they face the same way,
		// or with its front edge otherwise.
		return edgeOffset((short) 8, other, (short) (dirSign() == other.dirSign() ? 9 : 8));
	}

	public int minOffset(GameActor other)
	{
		return edgeOffset(
				isFacing(other) ? (short) 8 : (short) 9,
				other,
				(short) (other.isFacing(this) ? 8 : 9));
	}

	/**
	 * Walks the active list and returns the first other actor with class bit 1 and flag bit 8,
	 * other than the hero, whose body box contains this actor's position pixel; null when none
	 * does.
	 */
	public GameActor findActorAtPoint()
	{
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i])
		{
			GameActor other = GameCanvas.actors[i];
			if (!other.hasClassFlag(1)
					|| other == this
					|| other == GameCanvas.playerHero)
				continue;
			if (!other.hasFlag(0x80000008))
				continue;
			other.getBones(1, tmpBoundsB);
			if (MathUtil.containsPoint(tmpBoundsB, posX >> 8, posY >> 8))
				return other;
		}
		return null;
	}

	/**
	 * box is relative to the point (x, y) in 8.8; it is tested against this actor's relative body
	 * box grown by margin on every side. A zero-width box never reaches.
	 */
	public boolean inReach(int x, int y, short[] box, int margin)
	{
		if (box[0] == box[2])
			return false;
		getCollisionBox(1, tmpBoundsA);
		short[] bounds = tmpBoundsA;
		int dx = (x - posX) >> 8;
		int dy = (y - posY) >> 8;
		if (dx + box[0] > bounds[2] + margin
				|| dy + box[1] > bounds[3] + margin
				|| dx + box[2] < bounds[0] - margin
				|| dy + box[3] < bounds[1] - margin
		)
			return false;
		return true;
	}

	/**
	 * The sign of reach picks the side: actors on the other side fail the XOR sign test, and an
	 * actor at the same x passes only for a positive reach. This actor's box is then stretched by
	 * reach on that side and tested for overlap.
	 */
	public GameActor findAtSide(int reach, int wantedClass)
	{
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i])
		{
			GameActor other = GameCanvas.actors[i];
			if (!other.hasClassFlag(4)
					|| other == this
					|| (((reach ^ (other.posX - posX)) < 0)))
				continue;
			if (!other.hasFlag(0x80000008))
				continue;
			if (other.classId == wantedClass
					|| wantedClass == -1)
			{
				getBones(1, tmpBoundsA);
				other.getBones(1, tmpBoundsB);
				if (reach > 0)
					tmpBoundsA[2] += reach;
				else
					tmpBoundsA[0] += reach;
				if (MathUtil.intersects(tmpBoundsA, tmpBoundsB))
					return other;
			}
		}
		return null;
	}

	public GameActor spawnNear(int classId, int actionId, boolean faceLeft, int dx, int dy)
	{
		// dx is mirrored for a left-facing spawn; dy is used as given.
		return spawn(classId, actionId, posX + (faceLeft ? -dx : dx), posY + dy, faceLeft);
	}

	/**
	 * Takes a free pool actor, or returns null when none is free. reset already starts the stored
	 * action, so startAction repeats it from its first frame; a negative classId leaves the actor
	 * without animation.
	 */
	public static GameActor spawn(int classId, int actionId, int x, int y, boolean faceLeft)
	{
		GameActor actor = GameCanvas.activateActor(-1, true);
		if (actor == null)
			return null;
		actor.posX = x;
		actor.posY = y;
		actor.classId = classId;
		actor.actionId = actionId;
		actor.animationId = classId < 0 ? -1 : GameCanvas.suitFlags[actor.classId];
		actor.setDirection(faceLeft ? -1 : 1);
		actor.reset();
		if (actionId != -1)
			actor.startAction(actionId);
		actor.setFlag(0x80000008);
		return actor;
	}

	/**
	 * A candidate matches by class or by any class bit in mask. A positive dirX keeps only
	 * candidates strictly to the right, a negative one strictly to the left, zero either side;
	 * dirY works the same way. A maxDist of 0 or less means no limit. Distances are in pixels.
	 */
	public GameActor findNearest(int classId, int mask, int maxDist, int dirX, int dirY)
	{
		GameActor nearest = null;
		int best = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		if (dirX >= 0)
			maxX = Integer.MAX_VALUE;
		if (dirX <= 0)
			minX = Integer.MIN_VALUE;
		if (dirY >= 0)
			maxY = Integer.MAX_VALUE;
		if (dirY <= 0)
			minY = Integer.MIN_VALUE;
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i])
		{
			GameActor candidate = GameCanvas.actors[i];
			if (candidate == this || candidate.classId != classId
					&& (mask & GameCanvas.actorClasses[candidate.classId]) == 0)
			{
				continue;
			}
			int dx = candidate.posX - posX;
			int dy = candidate.posY - posY;
			if ((dx > minX) && (dx < maxX)
					&& (dy > minY)
					&& (dy < maxY))
			{
				int dist = MathUtil.approxLength(dx >> 8, dy >> 8);
				if (dist < best)
				{
					nearest = candidate;
					best = dist;
				}
			}
		}
		return nearest;
	}

	// resolves an overlap with a solid actor: lands on it, bumps its underside or is pushed out sideways
	public boolean interactWith(GameActor other)
	{
		// The overlap test counts touching from above: a bottom edge one pixel above the box still
		// passes.
		if (other == null)
			return false;
		hitLeftSide = -1;
		hitRightSide = -1;
		hitTop = -1;
		hitBottom = -1;
		int dx = (posX - other.posX) >> 8;
		int dy = (posY - other.posY) >> 8;
		other.getCollisionBox(1, tmpBoundsA);
		short[] box = tmpBoundsA;
		if (dx + boneOffsets[0] > box[2] || dx + boneOffsets[2] < box[0]
				|| dy + boneOffsets[1] > box[3] || dy + boneOffsets[3] + 1 < box[1])
			return false;
		// Falling lands only if the overlap fits within this tick's speed. An overlap of 3 pixels
		// (768) with velY 1024 lifts the actor 3 pixels plus one, leaving its bottom one pixel
		// above the box, and stops all motion.
		if (velY > 0)
		{
			if (dy + boneOffsets[3] >= box[1])
			{
				int pushY = (dy + boneOffsets[3] - box[1]) << 8;
				if (pushY <= velY)
				{
					posY -= pushY;
					posY -= 256;
					hitBottom = 10;
					moveX = 0;
					velX = 0;
					moveY = 0;
					velY = 0;
					accelY = 0;
					return true;
				}
			}
		}
		else if (velY < 0)
		{
			if (dy + boneOffsets[1] <= box[3])
			{
				int pushY = (dy + boneOffsets[1] - box[3]) << 8;
				if (pushY >= velY)
				{
					posY -= pushY;
					posY += 256;
					hitTop = 10;
					velY = 0;
					return true;
				}
			}
		}
		else
		{
			// At rest only exact contact above or below counts.
			if (dy + boneOffsets[3] + 1 == box[1])
			{
				hitBottom = 10;
				return true;
			}
			if (dy + boneOffsets[1] == box[3])
			{
				hitTop = 10;
				return true;
			}
		}
		// The side is chosen by which edge overhangs the box, or by facing when neither does.
		// hitLeftSide pushes the actor so its left edge sits one pixel right of the box;
		// hitRightSide puts its right edge one pixel left of it.
		if (dx + boneOffsets[0] < box[0])
		{
			if (dx > box[2])
				hitLeftSide = 10;
			else
				hitRightSide = 10;
		}
		else if (dx + boneOffsets[2] > box[2])
		{
			if (dx < box[0])
				hitRightSide = 10;
			else
				hitLeftSide = 10;
		}
		else if (hasFlag(0x80000001))
			hitLeftSide = 10;
		else
			hitRightSide = 10;
		if (hitLeftSide == 10)
		{
			if (hitRightSide <= 10)
			{
				posX -= (dx + boneOffsets[0] - box[2]) << 8;
				posX += 256;
				moveX = 0;
				velX = 0;
			}
		}
		else if ((hitRightSide == 10))
		{
			if (hitLeftSide <= 10)
			{
				posX -= (dx + boneOffsets[2] - box[0]) << 8;
				posX -= 256;
				moveX = 0;
				velX = 0;
			}
		}
		return true;
	}

	/**
	 * A zero argument leaves that axis's pending bump untouched.
	 */
	public void setVelocityBias(int dx, int dy)
	{
		if (dx != 0)
			bumpX = dx << 8;
		if (dy != 0)
			bumpY = dy << 8;
	}

	public void reduceTimer(int amount)
	{
		frameTimer -= amount;
	}

	/**
	 * Returns true on every limit-th call: with limit 3, calls one and two give false and the
	 * third gives true and restarts the count.
	 */
	public boolean tickCounter(int limit)
	{
		if (waitCounter < 0)
			waitCounter = 0;
		if (++waitCounter < limit)
			return false;
		waitCounter = 0;
		return true;
	}

	// walks from (x, y) towards (targetX, targetY); returns the hit actor id, -1 for a wall or
	// leaving the view, -2 for no hit; the end point is left in hitX/hitY
	public int castSegment(int x, int y, int targetX, int targetY, boolean checkActors)
	{
		int stepX = 0, stepY = 0;
		int lastTx = -1;
		int lastTy = -1;
		int result = -2;  // no hit yet
		// One step per two pixels: a 100-pixel segment is 25600 / 2 >> 8 = 50 steps. A segment
		// under two pixels makes no steps and returns -2 with the start point.
		int steps = Math.max(Math.abs(targetX - x), Math.abs(targetY - y)) / 2 >> 8;
		if (steps > 0)
		{
			stepX = (targetX - x) / steps;
			stepY = (targetY - y) / steps;
		}

		for (int i = 0; i < steps; i++)
		{
			int tx = (x >> 8) / 16, ty = (y >> 8) / 16;
			// Walls and the view (240 by 284 pixels from the camera) are only checked when the
			// step enters a new tile.
			if (tx != lastTx || ty != lastTy)
			{
				if (TileMapRenderer.getAttribute(tx, ty) >= 10
						|| x >> 8 <= GameCanvas.camx
						|| x >> 8 >= GameCanvas.camx + 240
						|| y >> 8 <= GameCanvas.camy
						|| (y >> 8 >= GameCanvas.camy + 284))
				{
					result = -1;  // wall / off-view hit
					break;
				}
				lastTx = tx;
				lastTy = ty;
			}
			if (checkActors)
			{
				// Actors with class bit 8 are tested at every step against their body box, whose
				// bottom is extended by one pixel.
				int idx = GameCanvas.firstActive;
				while (idx >= 0)
				{
					GameActor other = GameCanvas.actors[idx];
					if (other.hasClassFlag(8) && other != this
							&& x >= other.posX + (other.boneOffsets[0] << 8)
							&& x <= other.posX + (other.boneOffsets[2] << 8)
							&& y >= other.posY + (other.boneOffsets[1] << 8)
							&& (y <= (other.posY + (other.boneOffsets[3] + 1 << 8))))
					{
						// a hiding hero is passed through
						if (other == GameCanvas.playerHero && GameCanvas.playerHero.hiding)
						{
							idx = GameCanvas.nextActor[idx];
							continue;
						}
						result = other.actorId;
						hitX = x;
						hitY = y;
						return result;
					}
					idx = GameCanvas.nextActor[idx];
				}
			}
			x += stepX;
			y += stepY;
		}
		hitX = x;
		hitY = y;
		return result;
	}

	public GameActor castRay(int dirX, int dirY, boolean checkActors, int lineColor)
	{
		if (dirX == 0 && dirY == 0)
			return null;
		getBones(1, tmpBoundsA);
		// Summing two edges and shifting by 7 gives their mid-point already in 8.8.
		int cx = (tmpBoundsA[0] + tmpBoundsA[2]) << 7;
		int cy = (tmpBoundsA[1] + tmpBoundsA[3]) << 7;
		int len = MathUtil.approxLength(dirX, dirY);
		// The direction is normalised by approxLength to 256 and shifted by 9, aiming about 512
		// pixels away; castSegment stops earlier at the view edge.
		int hit = castSegment(cx, cy, cx + ((dirX << 8) / len << 9), cy + ((dirY << 8) / len << 9), checkActors);
		if (hit != -2 && lineColor >= 0)
			GameCanvas.queueLine(lineColor, cx >> 8, cy >> 8, hitX >> 8, hitY >> 8);
		// Actor ids from castSegment map to pool slots through actorSlots.
		return hit >= 0 ? GameCanvas.actors[GameCanvas.actorSlots[hit]] : null;
	}

	/**
	 * When the entry has no active actor, one is activated and reset. Its scene rectangle becomes
	 * the union of its own and this actor's, and its camera mask is rebuilt from that rectangle.
	 */
	public GameActor getOrSpawn(int slot, boolean keep)
	{
		if (GameCanvas.actorSlots[slot] < 0)
		{
			GameActor actor = GameCanvas.activateActor(slot, keep);
			if (actor == null)
				return null;
			actor.reset();
			GameCanvas.getActorRect(slot, tmpBoundsA);
			GameCanvas.getActorRect(actorId, tmpBoundsB);
			GameCanvas.unionRect(tmpBoundsA, tmpBoundsB);
			actor.setSceneRect(tmpBoundsA);
			GameCanvas.actorMasks[actor.actorId] = GameCanvas.getCameraMask(tmpBoundsA);
		}
		return GameCanvas.actors[GameCanvas.actorSlots[slot]];
	}

	public void setSceneRect(short[] box)
	{
		setAttr((short) 10, box[0]);
		setAttr((short) 11, box[1]);
		setAttr((short) 12, box[2]);
		setAttr((short) 13, box[3]);
	}

	/**
	 * speedMode 1 gives 1 for everyone; mode 2 gives 1 except for class 0; mode 0 gives 1 only for
	 * class 0; anything else gives 3.
	 */
	public int getSpeedFactor()
	{
		if (GameCanvas.speedMode == 1)
			return 1;
		if (GameCanvas.speedMode == 2)
		{
			if (classId != 0)
				return 1;
		}
		else if (GameCanvas.speedMode == 0 && classId == 0)
			return 1;
		return 3;
	}

	/**
	 * Turns a contact with target into terrain flags, so it must run after scanLevel, which clears
	 * them. Contact above sets flagLowCeiling and contact below flagSolid; for anyone but the
	 * hero, a contact in front sets flagActorAhead and one behind sets flagSlope.
	 */
	public void refreshContacts()
	{
		if (target != null)
		{
			if (interactWith(target))
			{
				if (hitTop == 10)
				{
					flagLowCeiling = true;
				}
				if (hitBottom == 10)
				{
					flagSolid = true;
				}
				if (GameCanvas.playerHero != this)
				{
					if ((hitLeftSide == 10 && dirSign() == -1)
							|| (hitRightSide == 10 && dirSign() == 1))
						flagActorAhead = true;
					if ((hitLeftSide == 10 && dirSign() == 1)
							|| (hitRightSide == 10 && dirSign() == -1))
						flagSlope = true;
				}
			}
		}
	}

	/**
	 * Integer division truncates toward zero: 200 becomes 66 and -200 becomes -66.
	 */
	public int scaleDelta(int value)
	{
		if (GameCanvas.speedMode >= 0)
			return value / 3;
		else
			return value;
	}

	public void fireProjectile()
	{
		if (aimAngle < 30)
			aimAngle = 30;
		if (aimAngle > 150)
			aimAngle = 150;
		// The vertical part is negated because positive y points down; the horizontal part is
		// mirrored when facing left.
		int px = MathUtil.approxCos(0, aimAngle);
		int py = -MathUtil.approxCos(1, aimAngle);
		if (dirSign() == -1)
			px = -px;
		// aimAngle is clamped to 30..150, so the frame index (d - 20) / 20 falls in 0..6.
		applyAction(actionId, (aimAngle - 20) / 20, 0x50000000);
		// The ray ignores actors and draws its line in the given colour when it ends at a wall or
		// the view edge.
		aimTarget = castRay(px << 8, py << 8, false, 16265264);
	}

	public static void handleInput()
	{
		boolean left = Input.isHeld(4);
		boolean right = Input.isHeld(8);
		boolean up = Input.isHeld(1);
		boolean down = Input.isHeld(2);
		int dx = 0, dy = 0;
		// Each held direction moves five pixels (1280) plus the growing camDx or camDy: held right
		// for three ticks gives 1280 + 768, or 8 pixels.
		if (left)
		{
			dx = -1280;
			if (camDx > -2304)
				camDx -= 256;
		}
		if (right)
		{
			dx = 1280;
			if (camDx < 2304)
				camDx += 256;
		}
		if (up)
		{
			dy = -1280;
			if (camDy > -2304)
				camDy -= 256;
		}
		if (down)
		{
			dy = 1280;
			if (camDy < 2304)
				camDy += 256;
		}
		if (!skipInput)
		{
			if (dx == 0)
				camDx = 0;
			else
				dx += camDx;
			if (dy == 0)
				camDy = 0;
			else
				dy += camDy;
		}
		else
			skipInput = false;
		// While aiming with no input the cursor drifts one pixel per tick: back while the phase is
		// 0 or less, forward from 1 to 9, then the phase wraps to -8.
		if (dx == 0 && dy == 0 && controlMode == 1)
		{
			if (++wobblePhaseX <= 0)
				dx = -256;
			else
			{
				dx = 256;
				if (wobblePhaseX > 8)
					wobblePhaseX = -8;
			}
			if (++wobblePhaseY <= 0)
				dy = -256;
			else
			{
				dy = 256;
				if (wobblePhaseY > 8)
					wobblePhaseY = -8;
			}
		}
		// The cursor only moves to a point within isNear(150, 60) of the hero whose line from the
		// hero's top does not hit a wall; afterwards it is kept 52 pixels inside the map's left
		// and right edges.
		int nx = dx + cursorActor.posX, ny = dy + cursorActor.posY;
		if (GameCanvas.playerHero.isNear(nx >> 8, ny >> 8, 150, 60)
				&& !lineHitsWall(
				GameCanvas.playerHero.posX >> 8,
				(GameCanvas.playerHero.posY >> 8)
						+ GameCanvas.playerHero.boneOffsets[1],
				nx >> 8,
				ny >> 8, wallHitPoint))
		{
			cursorActor.posX = nx;
			cursorActor.posY = ny;
		}
		if ((cursorActor.posX >> 8) + 52 >= TileMapRenderer.mapPixelWidth)
			cursorActor.posX = TileMapRenderer.mapPixelWidth - 52 << 8;
		if ((cursorActor.posX >> 8) - 52 < 0)
			cursorActor.posX = 52 * 256;
		boolean hasAim = aimTarget != null;
		// Button 1024 enters aiming and pauses the hero; pressing it again restores the hero,
		// despawns the cursor and returns to mode 0.
		if (controlMode == 0)
		{
			if (Input.isPressed(1024))
			{
				cursorActor.currentState = 0;
				controlMode = 1;
				GameCanvas.triggerEffect(1, 1);
				Hero.paused = true;
				wobblePhaseX = 0;
				wobblePhaseY = -4;
			}
		}
		else if (controlMode == 1)
		{
			cursorActor.currentState = 0;
			if (Input.isPressed(1024))
			{
				GameCanvas.playerHero.changeState(0);
				GameCanvas.playerHero.startAction(ActionTable.actionLists[0][0]);
				GameCanvas.updateCamera(false);
				GameCanvas.needRedraw = true;
				Hero.paused = false;
				Input.clear();
				GameCanvas.triggerEffect(0, 1);
				controlMode = 0;
				cursorActor.despawn(false);
				cursorActor = null;
			}
			else if ((hasAim))
			{
				// A fire press with a target uses one loaded round from the hero.
				if (Input.isPressed(20480))
				{
					if (GameCanvas.playerHero.statValues[11] > 0)
					{
						GameCanvas.playerHero.statValues[11]--;
						attacking = true;
					}
				}
			}
		}

	}

	/**
	 * Horizontal distance must lie in [minDist, maxDist] and vertical distance must not exceed
	 * maxDist, so with minDist 60 a point 40 pixels to the side fails.
	 */
	public boolean isNear(int x, int y, int maxDist, int minDist)
	{
		int dx = (posX >> 8) > x ? (posX >> 8) - x : x - (posX >> 8);
		if (dx <= maxDist && dx >= minDist)
		{
			if (((posY >> 8) > y ? (posY >> 8) - y
					: y - (posY >> 8)) > maxDist)
			{
				return false;
			}
			else
				return true;
		}
		return false;
	}

	// steps along the line in 12-bit fixed point; on a wall the hit pixel is left in result
	public static boolean lineHitsWall(int x0, int y0, int x1, int y1, int[] result)
	{
		lastDx = x1 - x0;
		lastDy = y1 - y0;
		// With scaleShift 4 a 40-pixel line gives 2 << 1 = 4, plus one, so 5 steps of 8 pixels in
		// 12-bit fixed point. Only the first steps - 1 points are tested, so the end point itself
		// is not.
		int steps = Math.max(Math.abs(lastDx) >> scaleShift, Math.abs(lastDy) >> scaleShift) << 1;
		steps++;
		int cx;
		result[0] = cx = x0 << 12;
		int cy;
		result[1] = cy = y0 << 12;
		int stepX = (lastDx << 12) / steps;
		int stepY = (lastDy << 12) / steps;
		for (int i = 0; i < steps - 1; i++)
		{
			cx += stepX;
			cy += stepY;
			result[0]
					+= stepX;
			result[1]
					+= stepY;
			if (TileMapRenderer.getAttribute((cx >> 12) / 16, (cy >> 12) / 16) >= 10)
			{
				result[0] >>= 12;
				result[1] >>= 12;
				return true;
			}
		}
		result[0] = x1;
		result[1] = y1;
		return false;
	}

	public static boolean clearLine(int x0, int y0, int x1, int y1)
	{
		int dx = x1 - x0;
		int dy = y1 - y0;
		// Two steps per 16 pixels, at least one, and the end point is included; attribute 1 blocks
		// here as well as anything from 10 up.
		int tmp = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
		int steps = tmp < 1 ? 1 : tmp;
		int stepX = (dx << 8) / steps;
		int stepY = (dy << 8) / steps;
		int cx = x0 << 8;
		int cy = y0 << 8;
		for (int i = 0; i < steps; i++)
		{
			cx += stepX;
			cy += stepY;
			int attr = TileMapRenderer.getAttribute((cx >> 8) / 16, (cy >> 8) / 16);
			if (attr >= 10 || attr == 1)
				return false;
		}
		return true;
	}

	/**
	 * The current frame supplies a move delta, a duration and a follow-up action. Bias is applied
	 * every call, but the timer cut and the partner's action start only once per frame through
	 * lastFrameIdx. The partner is only moved while its statValues[0] is positive.
	 */
	public void pullToward(GameActor other)
	{
		Animation anim = GameCanvas.animations[animationId];
		int speed = dirSign() * anim.getMoveDelta(actionId, sequenceIndex);
		int dur = anim.getDuration(actionId, sequenceIndex);
		int nextAct = anim.getNextAction(actionId, sequenceIndex);
		if (lastFrameIdx != sequenceIndex)
			reduceTimer(dur);
		setVelocityBias(speed, 0);
		if (other.statValues[0] > 0)
		{
			if (lastFrameIdx != sequenceIndex)
			{
				other.startAction(nextAct);
				other.reduceTimer(dur);
			}
			other.setVelocityBias(speed, 0);
		}
		// For class 0 the frame is only recorded when Hero.attackMode is 0.
		if (classId != 0 || Hero.attackMode == 0)
			lastFrameIdx = sequenceIndex;
	}

	// starts an action while keeping the given bone edges in place
	public void setActionAt(int action, int edgeX, int edgeY)
	{
		// Example: bottom bone 10 before and 14 after moves posY down 10 and back up 14, so the
		// bottom edge stays at the same pixel.
		if (edgeX != -1)
			posX += boneOffsets[edgeX] << 8;
		if (edgeY != -1)
			posY += boneOffsets[edgeY] << 8;
		lastActionId = action;
		startAction(action);
		if (edgeX != -1)
			posX -= boneOffsets[edgeX] << 8;
		if (edgeY != -1)
			posY -= boneOffsets[edgeY] << 8;
	}

	public GameActor spawnShot()
	{
		// Actors without class bit 1 use a round before the muzzle check, so a blocked hero shot
		// still costs one.
		if (!hasClassFlag(1))
			statValues[11]--;
		// Column 13 of the weapon row, minus one, picks the row of spawnPoints that gives
		// projectile, muzzle, impact and hit effect actions.
		int weapon = WeaponData.weaponStats[statValues[13]][13] - 1;
		short projType = WeaponData.spawnPoints[weapon][3];
		short muzzleAction = WeaponData.spawnPoints[weapon][0];
		short impactAction = WeaponData.spawnPoints[weapon][2];
		short hitEffectAction = WeaponData.spawnPoints[weapon][1];
		short pierce = WeaponData.weaponStats[statValues[13]][12];
		short hitAction = WeaponData.weaponStats[statValues[13]][17];
		short dmg = WeaponData.weaponStats[statValues[13]][7];
		short knockback = WeaponData.weaponStats[statValues[13]][16];
		getBones(2, tmpBoundsA);
		// The shot starts at the centre of the second box, in 8.8.
		int sx = (tmpBoundsA[0] + tmpBoundsA[2]) << 7;
		int sy = (tmpBoundsA[1] + tmpBoundsA[3]) << 7;
		if (GameCanvas.playerHero == this
				&& TileMapRenderer.getAttributeAtPixel(sx, sy) >= 10)
			return null;
		GameActor shot = spawn(10, projType, sx, sy, hasFlag(0x80000001));
		shot.spriteParams[2] = dmg;
		shot.spriteParams[3] = pierce;
		shot.spriteParams[1] = hitAction;
		shot.spriteParams[5] = impactAction;
		shot.spriteParams[6] = hitEffectAction;
		shot.spriteParams[7] = knockback;
		// A negative speed in column 11 leaves the shot's action velocity as it is; otherwise it
		// replaces velX in the facing direction.
		if (WeaponData.weaponStats[statValues[13]][11] >= 0)
		{
			if (!hasFlag(0x80000001))
				shot.velX = WeaponData.weaponStats[statValues[13]][11] << 8;
			else
				shot.velX = -WeaponData.weaponStats[statValues[13]][11] << 8;
		}
		applySpread(shot);
		if (hasClassFlag(1))
			shot.spriteParams[0] = 1;
		if (muzzleAction >= 0)
			spawn(10, muzzleAction, sx, sy, hasFlag(0x80000001));
		if (!hasClassFlag(1))
		{
			// Action 76 is spawned with a random backward drift, an upward start of 3 pixels per
			// tick and 2 pixels per tick of gravity.
			GameActor puff = spawn(10, 76, sx, sy, hasFlag(0x80000001));
			puff.drawOrder = 100;
			int rnd = MathUtil.randomRange(0, 2);
			if (!hasFlag(0x80000001))
			{
				if (rnd == 1)
					puff.velX = -256;
				else if (rnd == 2)
					puff.velX = -512;
				else
					puff.velX = -180;
			}
			else
			{
				if (rnd == 1)
					puff.velX = 256;
				else if (rnd == 2)
					puff.velX = 512;
				else
					puff.velX = 180;
			}
			puff.velY = -768;
			puff.accelY = 512;
		}
		return shot;
	}

	public GameActor spawnHitEffect(GameActor a, GameActor b)
	{
		b.getBones(1, tmpBoundsA);
		// x is the edge of b's body box that a runs into: its left edge when a moves right. y is
		// the middle of a's second box.
		int px = a.velX > 0 ? tmpBoundsA[0] << 8 : tmpBoundsA[2] << 8;
		a.getBones(2, tmpBoundsA);
		int py = (tmpBoundsA[1] + tmpBoundsA[3]) << 7;
		GameActor shot = spawn(10, spriteParams[6], px, py, hasFlag(0x80000001));
		shot.drawOrder = 100;
		return shot;
	}

	public void applySpread(GameActor shot)
	{
		// Column 14 is the offset in pixels and column 15 must be positive for any spread.
		short spread = WeaponData.weaponStats[statValues[13]][14];
		short spreadChance = WeaponData.weaponStats[statValues[13]][15];
		if (spreadChance <= 0)
			return;
		if (Input.isHeld(16384))
		{
			// randomRange(0, spreadChance) <= spreadChance passes whenever randomRange stays within
			// its range.
			// The sign of the offset is then picked about evenly.
			if (MathUtil.randomRange(0, spreadChance) <= spreadChance)
			{
				if (MathUtil.randomRange(0, 100) <= 50)
					shot.posY += spread << 8;
				else
					shot.posY -= spread << 8;
			}
		}
	}

	public void applyKnockback(GameActor other)
	{
		// The other's stored knockback, in pixels, becomes a one-shot bump in the other's facing
		// direction, consumed by the next moveWithCollision.
		int span = other.spriteParams[7];
		bumpX = (other.dirSign() == 1 ? span : -span) << 8;
	}

	// moves down in steps of 16 pixels until a blocking tile is reached, then aligns to the tile
	public void dropToGround()
	{
		int cell = TileMapRenderer.getAttributeAtPixel(posX, posY);
		while (!isBlockingTile(cell))
		{
			posY += 4096;
			cell = TileMapRenderer.getAttributeAtPixel(posX, posY);
		}
		if (posY >> 8 >= TileMapRenderer.mapHeight * 16)
			return;
		// Aligns to the top of the tile found: pixel 37 becomes 32.
		posY = (posY >> 8) / 16 * 16 << 8;
	}

	public static boolean isBlockingTile(int cell)
	{
		return cell >= 10;
	}

	/**
	 * Throws in the hero's facing direction at 8 pixels per tick, with a vertical speed from
	 * Hero.aimOffset / 6 and gravity of 2 pixels per tick.
	 */
	public void launch()
	{
		changeState(0);
		velX = GameCanvas.playerHero.hasFlag(0x80000001) ? -2048 : 2048;
		velY = -Hero.aimOffset / 6;
		accelY = 512;
	}

	/**
	 * The view rectangle in pixels, widened by the margins on each side; a point on the widened
	 * border still counts as inside.
	 */
	public boolean outOfBounds(int marginX, int marginY)
	{
		int x
				= posX >> 8;
		int y = posY >> 8;
		if (x < GameCanvas.viewRect[0] - marginX ||
				x > GameCanvas.viewRect[2] + marginX ||
				y < (GameCanvas.viewRect[1] - marginY) ||
				(y
						> (GameCanvas.viewRect[3] + marginY)))
			return true;
		else
			return false;
	}

	public void applyPaletteSlot()
	{
		// Columns 18 and 19 of the weapon row give the suit slot and the set; the palette is
		// always 0.
		short[] suit = getSuitPair(statValues[13]);
		setSuitSlot(suit[0], suit[1], 0);

	}

	private void setSuitSlot(int slotIndex, int set, int palette)
	{
		// The table is created on first use; an actor without animation keeps none and the write
		// is skipped.
		if (suitInfo == null && animationId != -1)
			suitInfo = GameCanvas.animations[animationId].createSuitInfo();
		if (suitInfo == null)
		{
			if (Trace.traceEnabled)
			{
				System.out.println("setSuit() -> suitInfo = null!!");
			}
		}
		else
			suitInfo[slotIndex] = (short) ((set << 8) | (palette & 0xFF));
	}

	public static final short[] getSuitPair(int index)
	{
		// A new array is built on every call.
		short[] pair = new short[2];
		pair[0] = WeaponData.weaponStats[index][18];
		pair[1] = WeaponData.weaponStats[index][19];
		return pair;
	}

	public int addEffect(short animation, short action, short x, short y, int offX, int offY, boolean follow, byte loops, int baseFrame)
	{
		// Uses the first free slot and returns its index, or -1 when all ten are taken.
		for (int slot = 0; slot < effects.length; slot++)
		{
			if (effects[slot] == null)
			{
				effects[slot] = new Effect(animation, action, x, y, offX, offY, follow, loops, baseFrame);
				return slot;
			}
		}
		return -1;
	}

	public void clearEffects()
	{
		for (int slot = 0; slot < effects.length; slot++)
		{
			removeEffect(slot);
		}
	}

	public void removeEffect(int slot)
	{
		if (effects[slot] != null)
			effects[slot] = null;
	}

	public void drawEffects(Graphics graphics)
	{
		for (int slot = 0; slot < effects.length; slot++)
		{
			// An effect whose draw returns true is finished and its slot is freed in the same
			// pass.
			if (effects[slot] != null && effects[slot].draw(graphics, posX, posY))
			{
				removeEffect(slot);
			}
		}
	}

	/**
	 * Same steps as reset, followed by setUnitParams; params must not be null.
	 */
	public void resetAndSet(short[] params)
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		ticks = 0;
		drawOrder = GameCanvas.drawOrders[classId];
		stepCounter = 0;
		setFlag(0x41000000);
		savedX = posX;
		savedY = posY;
		for (int i = 0; i < spriteParams.length; i++)
			spriteParams[i] = 0;
		pathId = -1;
		startAction(actionId);
		setFlag(0x40080000);
		setUnitParams(params);

	}

	public void setUnitParams(short[] params)
	{
		// The new array is replaced straight away, so unitParams ends up sharing the caller's
		// array.
		unitParams = new short[params.length];
		unitParams = params;
	}

	public final boolean canAct()
	{
		// True only on the first tick of a frame that carries the sequence flag.
		boolean ok = GameCanvas.animations[animationId].checkSequenceFlag(actionId, sequenceIndex);
		return (frameTimer == 0) && ok;
	}

	public static final short getActorClass(int actorId)
	{
		if (actorId < 0)
		{
			System.out.println("ERROR! at get actor class id, actor's id is negative!");
			return -1;
		}
		// Word 0 of the scene record; a negative id prints an error and gives -1.
		return GameCanvas.sceneData[GameCanvas.sceneOffsets[actorId] + 0];
	}

	public static final short[] readScenePosition(int actorId)
	{
		short[] pos = new short[2];
		// Words 8 and 9 of the record, in pixels; initActor shifts the same words into 8.8.
		pos[0] = GameCanvas.sceneData[GameCanvas.sceneOffsets[actorId] + 8];
		pos[1] = GameCanvas.sceneData[GameCanvas.sceneOffsets[actorId] + 9];
		return pos;
	}

	public static final short[] getExtras(int actorId)
	{
		// Copies words 14..31, which include the cost word 17 and the spawn tick word 31.
		short[] extras = new short[18];
		System.arraycopy(GameCanvas.sceneData, GameCanvas.sceneOffsets[actorId] + 14, extras, 0, 18);
		return extras;
	}

	// tick of its wave at which a group member appears: the word after its 17 parameters
	public static short readSpawnTick(int actorId)
	{
		return GameCanvas.sceneData[GameCanvas.sceneOffsets[actorId] + 31];
	}

	public static short getActorCost(int actorId)
	{
		// A negative id costs 1000.
		if (actorId < 0)
			return 1000;
		return GameCanvas.sceneData[GameCanvas.sceneOffsets[actorId] + 17];
	}

	public void takeDamage(GameActor attacker, int amount, int mode)
	{
		// Mode 0 triples the amount: 5 becomes 15. When neither scene flag is set, health is
		// unchanged but bit 0x00100000 is still set.
		int dmg = amount;
		if (mode == 0)
			dmg *= 3;
		// Health lives in unitParams[9] while the scene's mode flag 2 is set, and in
		// statValues[0] under flag 4.
		if (GameCanvas.hasFlag((byte) 2))
		{
			unitParams[9] -= dmg;
		}
		else if (GameCanvas.hasFlag((byte) 4))
		{
			System.out.println("decrease!");
			statValues[0] -= dmg;
		}
		setFlag(0x40100000);
	}

	public final void applyHealthLoss()
	{
		// Passes the current health with mode 0, which takeDamage triples, so health 10 ends at
		// -20.
		takeDamage(null, getHealth(), 0);
	}

	public int getHealth()
	{
		// Without scene flag 2 health is always statValues[0].
		if (GameCanvas.hasFlag((byte) 2))
			return unitParams[9];
		else if (GameCanvas.hasFlag((byte) 4))
			return statValues[0];
		else
			return statValues[0];
	}

	public short[] getCentre()
	{
		short[] pos = new short[2];
		// Centre bones 10 and 11 added to the pixel position.
		System.arraycopy(boneOffsets, 10, pos, 0, pos.length);
		pos[0] = (short) ((posX >> 8) + pos[0]);
		pos[1] = (short) ((posY >> 8) + pos[1]);
		return pos;
	}
}
