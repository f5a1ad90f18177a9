/*
 * Actor holds one level object: its sprite sheet, a position and velocity in fixed point with 8
 * fractional bits, an animation cursor, collision results against the tile map, and kind-specific
 * state. load reads a record and calls setAnimation and initState. Each frame tick first moves the
 * actor (with or without tile collision, by kind) and then runs one behaviour routine chosen by
 * kind. Those routines switch on the current animation number, so the animation doubles as the
 * state of a small state machine, and atFrameEnd tells them a sequence has played through. render
 * draws the frame and is also what advances the animation timing.
 */
package pop2;

public class Actor {

	SpriteSheet sheet;
	int kind;
	/**
	 * Positions are in 1/256 pixel units, so xPos >> 8 is the pixel column and 3 << 8 is three
	 * pixels.
	 */
	int xPos, yPos;
	int velX, velY;
	int accelX, accelY;
	int targetX, targetY;
	/**
	 * flags[2] is read from and written to the saved record and is set or cleared by the
	 * behaviours.
	 */
	boolean[] flags = new boolean[4]; // 0 - flip x, 1 - flip y, 3 - active
	/**
	 * Per-instance bytes from the level record; each behaviour reads its own indices, and a
	 * negative entry is tested as "none".
	 */
	byte[] params;
	/**
	 * Types 3 and above are what the movement code treats as blocking.
	 */
	byte hitLeft, hitUp, hitRight, hitDown; // -1 clear, else tile type, or 2 when blocked by another actor
	int frame;
	int animation;
	int frameIndex;
	byte frameTick;
	boolean holdLast;
	boolean atFrameEnd;
	byte[] hitBox = new byte[4]; // x1,y1,x2,y2
	/**
	 * A linked actor: the one this actor rests against or pushes in standOn, or for some kinds the
	 * projectile it launches.
	 */
	Actor other;
	int strikes;
	int maxStrikes;
	/**
	 * Used as home or patrol limits in the same 8.8 units; for kind 4 a value of exactly 0 is read
	 * as "unset".
	 */
	int rangeMin, rangeMax;
	/**
	 * For kind 4 this is a rest countdown and also a toggle choosing between two attack
	 * animations.
	 */
	int pause;
	/**
	 * Shared by every actor, so the strike box that overlaps puts here is only valid until the
	 * next call.
	 */
	private static byte[] scratchBox = new byte[4];

	/**
	 * Rest length in ticks given to kind 4 after its last strike is used.
	 */
	final int restFrames = 45;

	/**
	 * Record layout from offset: two skipped bytes, kind, animation, flag bits, parameter count, x
	 * and y pixel shorts, eight skipped bytes, then the parameters. The sheet is chosen by kind,
	 * so Level.tileSets must be filled before load runs.
	 */
	public void load(byte[] buf, int offset) {
		offset += 2;
		kind = buf[offset++];
		sheet = Level.tileSets[kind];
		animation = buf[offset++];
		flags[0] = (buf[offset] & 1) != 0;
		flags[1] = (buf[offset] & 2) != 0;
		flags[2] = (buf[offset] & 4) != 0;
		flags[3] = (buf[offset] & 8) != 0;
		offset += 1;
		byte pCount = buf[offset++];
		// Pixel coordinates are shifted into 8.8 fixed point.
		xPos = GameScreen.readShort(buf, offset) << 8;
		offset += 2;
		yPos = GameScreen.readShort(buf, offset) << 8;
		offset += 2;
		offset += 8;
		if (pCount > 0) {
			params = new byte[pCount];
			System.arraycopy(buf, offset, params, 0, pCount);
		}
		// Mode 1 also loads the animation's motion, so the actor starts with its scripted
		// velocity.
		setAnimation(animation, 1);
		initState();
	}

	/**
	 * Writes back into the same record layout that load reads: animation at offset+3, flag bits at
	 * offset+4, and position at offset+6..9 with the high byte first. Kinds 1 and 2 keep their
	 * stored animation and position.
	 */
	public void save(byte[] buf, int offset) {
		offset += 3;
		if (kind != 2 && kind != 1) {
			buf[offset] = (byte) animation;
		}
		offset += 1;
		byte flags2 = 0;
		if (flags[0])
			flags2 += 1;
		if (flags[1])
			flags2 += 2;
		if (flags[2])
			flags2 += 4;
		if (flags[3])
			flags2 += 8;
		buf[offset++] = flags2;
		if (kind != 2 && kind != 1) {
			// Skips the parameter count byte, which save never changes.
			offset += 1;
			int xn = xPos >> 8;
			buf[offset++] = (byte) (xn >> 8);
			buf[offset++] = (byte) (xn);
			int yn = yPos >> 8;
			buf[offset++] = (byte) (yn >> 8);
			buf[offset++] = (byte) (yn);
		}
	}

	/**
	 * Returns false for an inactive actor or one whose animation is -1, so callers can skip it.
	 */
	boolean tick(int cameraX, int cameraY) {
		if (!flags[3])
			return false;
		if (frame == -1)
			return false;
		switch (kind) {
		case 1:
		case 4:
		case 5:
		case 6:
			moveAndCollide(false);
			break;
		case 2:
			xPos += velX;
			yPos += velY;
			break;
		}
		// Acceleration is added after the move, so a new acceleration first affects position on
		// the next tick.
		velX += accelX;
		velY += accelY;
		// Caps falling speed at 4096, which is 16 pixels per tick; rising speed is not capped.
		if (velY > 4096) {
			velY = 4096;
		}
		switch (kind) {
		case 0:
			updatePlate();
			break;
		case 1:
			updateTrap();
			break;
		case 9:
			expireOnEnd();
			break;
		case 2:
			patrolRange();
			break;
		case 3:
			attackPlayer();
			break;
		case 4:
			updateAi();
			break;
		case 6:
			updateCrate();
			break;
		case 7:
			pursue();
			break;
		case 8:
			updateThing();
			break;
		}
		return true;
	}

	/**
	 * Restarts the sequence at frame 0. Mode bit 1 also copies motion from sheet.motion, four
	 * values per animation (velX, velY, accelX, accelY), each only if its groupFlags bit is set,
	 * and negated on the mirrored axis. Sequence -1 hides the actor, which stops tick.
	 */
	void setAnimation(int seq, int mode) {
		atFrameEnd = false;
		animation = seq;
		if (animation == -1) {
			frame = -1;
			frameIndex = -1;
			updateHitBox();
		} else {
			frameIndex = 0;
			frameTick = 0;
			frame = sheet.getFrame(animation, frameIndex);
			holdLast = false;
			updateHitBox();
			if ((mode & 1) > 0) {
				byte gflags = sheet.groupFlags[animation];
				if ((gflags & 1) != 0) {
					velX = sheet.motion[animation * 4 + 0];
					if (this.flags[0])
						velX = -velX;
				}
				if ((gflags & 2) != 0) {
					velY = sheet.motion[animation * 4 + 1];
					if (this.flags[1])
						velY = -velY;
				}
				if ((gflags & 4) != 0) {
					accelX = sheet.motion[animation * 4 + 2];
					if (this.flags[0])
						accelX = -accelX;
				}
				if ((gflags & 8) != 0) {
					accelY = sheet.motion[animation * 4 + 3];
					if (this.flags[1])
						accelY = -accelY;
				}
			}
		}
	}

	/**
	 * true freezes the current frame by making advance(0) stop counting; false lets the sequence
	 * stop on its last frame instead of looping.
	 */
	void setHoldLast(boolean tickHold) {
		if (tickHold) {
			frameTick = -1;
		} else {
			holdLast = true;
		}
	}

	/**
	 * count 0 is one timing tick: the frame only changes once frameTick reaches that frame's tick
	 * length, and then it steps by one. A positive count steps that many frames at once. With a
	 * group of 4 frames at index 3, one step wraps to 0, or stays at 3 when holdLast is set;
	 * either way atFrameEnd becomes true and stays so until setAnimation clears it.
	 */
	int advance(int count) {
		if (frame < 0)
			return -1;
		if (count == 0) {
			if (this.frameTick < 0)
				return -1;
			frameTick++;
			if (frameTick < sheet.getFrameTicks(animation, frameIndex)) {
				return frame;
			}
			count = 1;
		}
		frameIndex += count;
		if (frameIndex >= sheet.groupSize[animation]) {
			if (this.holdLast) {
				frameIndex--;
			} else {
				frameIndex = 0;
			}
			this.atFrameEnd = true;
		}
		frame = sheet.getFrame(animation, frameIndex);
		updateHitBox();
		frameTick = 0;
		return frame;
	}

	/**
	 * Animation time only passes while an actor is drawn and while no message is pending and
	 * gameState is 0, so showHint pauses every sequence.
	 */
	public void render(int xa, int ya) {
		int xp = (xPos >> 8) - xa;
		int yp = (yPos >> 8) - ya;
		sheet.draw(xp, yp, flags[0], flags[1], frame);
		if (GameScreen.pendingMessage < 0 && GameScreen.gameState == 0)
			advance(0);
	}

	/**
	 * pieceExtents holds 8 bytes per frame: the body box first, then the strike box. Mirroring in
	 * x swaps the edges and negates them, so a box from -5 to 7 becomes -7 to 5.
	 */
	void updateHitBox() {
		byte[] boxes = sheet.pieceExtents;
		if (frame != -1 && boxes != null) {
			int offset = frame * 8;
			// y invariant under mirror
			hitBox[1] = boxes[offset + 1];
			hitBox[3] = boxes[offset + 3];
			if (flags[0]) {
				hitBox[0] = (byte) -boxes[offset + 2];
				hitBox[2] = (byte) -boxes[offset + 0];
			} else {
				hitBox[0] = boxes[offset + 0];
				hitBox[2] = boxes[offset + 2];
			}
		}
	}

	byte[] getHitBox() {
		if (hitBox == null) {
			updateHitBox();
		}
		return hitBox;
	}

	/**
	 * Same as updateHitBox but reads the strike box in the second four bytes, and writes it into
	 * the caller's array.
	 */
	byte[] copyStrikeBox(byte[] target) {
		byte[] boxes = sheet.pieceExtents;
		if (frame != -1 && boxes != null) {
			int offset = frame << 3;
			offset += 4;
			// y invariant under mirror
			target[1] = boxes[offset + 1];
			target[3] = boxes[offset + 3];
			if (flags[0]) {
				target[0] = (byte) -boxes[offset + 2];
				target[2] = (byte) -boxes[offset + 0];
			} else {
				target[0] = boxes[offset + 0];
				target[2] = boxes[offset + 2];
			}
		}
		return target;
	}

	void setFacing(boolean face) {
		if (flags[0] == face)
			return;
		flags[0] = face;
		velX = -velX;
		accelX = -accelX;
		updateHitBox();
	}

	/**
	 * True when the other actor's strike box touches this actor's body box.
	 */
	boolean overlaps(Actor other) {
		return overlapsBox(other.xPos, other.yPos, other.copyStrikeBox(scratchBox),
				0);
	}

	boolean overlapsCurrent(Actor other) {
		return overlapsBox(other.xPos, other.yPos, other.getHitBox(), 0);
	}

	/**
	 * Boxes are compared in whole pixels relative to this actor; pad grows this actor's box on
	 * every side, so pad 8 catches anything within 8 pixels. A box of zero width never overlaps.
	 */
	boolean overlapsBox(int xPos, int yPos, byte[] hb, int pad) {
		if (hb[0] == hb[2])
			return false; // no hit box
		byte[] pHitBox = getHitBox();
		// The subtraction binds tighter than the shift, so the 8.8 difference is taken before
		// converting to pixels.
		int xp = xPos - this.xPos >> 8;
		int yp = yPos - this.yPos >> 8;
		if (xp + hb[0] > pHitBox[2] + pad)
			return false;
		if (yp + hb[1] > pHitBox[3] + pad)
			return false;
		if (xp + hb[2] < pHitBox[0] - pad)
			return false;
		if (yp + hb[3] < pHitBox[1] - pad)
			return false;
		return true;
	}

	/**
	 * Splits the move into equal substeps of at most about one tile each, so a fast actor cannot
	 * pass through a tile. With a tile width of 16 and velX of 40 pixels (10240), 10240 / 16 >> 8
	 * is 2, giving 3 substeps. Returns false without moving when standing still unless forced.
	 */
	boolean moveAndCollide(boolean force) {
		if (!force && velX == 0 && velY == 0)
			return false;
		boolean horizOnly = velY == 0;

		int substeps = Math
				.max(Math.abs(velX / GameScreen.tileWidth) >> 8,
						Math.abs(velY / GameScreen.tileHeight) >> 8) + 1;
		int xm = velX / substeps;
		int ym = velY / substeps;
		// Collision results are rebuilt on every move; -1 means nothing was found on that side.
		hitLeft = hitUp = hitRight = hitDown = -1;
		if (horizOnly) {
			checkWallX(0, false);
		}
		// Probes both sides before moving; these probes may snap the actor out of a wall, and the
		// step is dropped only when it points into the blocked side.
		if (this.flags[0]) {
			// facing left
			if (checkWallX(-1, false) && xm < 0)
				xm = 0;
			if (checkWallX(1, false) && xm > 0)
				xm = 0;
		} else {
			// facing right
			if (checkWallX(1, false) && xm > 0)
				xm = 0;
			if (checkWallX(-1, false) && xm < 0)
				xm = 0;
		}
		for (int i = 0; i < substeps; i++) {
			xPos += xm;
			if (velX != 0) {
				boolean blocked = false;
				if (velX > 0)
					blocked = checkWallX(1, false);
				else
					blocked = checkWallX(-1, false);
				if (blocked)
					xm = 0;
			}
			yPos += ym;
			if (velY != 0) {
				boolean blocked = false;
				if (velY > 0)
					blocked = checkWallY(1, false);
				else
					blocked = checkWallY(-1, false);
				if (blocked)
					ym = 0;
			}
			// Collision with the linked actor is checked after every substep; standOn may move
			// this actor.
			if (this.other != null) {
				if (standOn(other)) {
					// stuck on the other actor
					if (velX == 0)
						xm = 0;
					if (velY == 0)
						ym = 0;
				}
			}
		}
		// A vertical step that was zeroed means a landing or a head bump: the speed is cleared,
		// and falling acceleration is cleared only on landing.
		if (ym == 0) {
			if (velY > 0)
				accelY = 0;
			velY = 0;
		}
		// Sides with no contact are probed one pixel beyond the box, so the hit fields also report
		// the tile type next to the actor.
		if (hitLeft == -1)
			checkWallX(-1, true);
		if (hitRight == -1)
			checkWallX(1, true);
		if (hitUp == -1)
			checkWallY(-1, true);
		if (hitDown == -1)
			checkWallY(1, true);
		return true;
	}

	/**
	 * Tests this body box against the other's body box in pixels and, on overlap, moves this
	 * actor, never the other. Falling with a penetration no deeper than one tick's fall lands it
	 * on top (hitDown 2, motion stopped); rising likewise bumps its head; touching the top exactly
	 * counts as resting. Other overlaps are resolved sideways. Returns true for any overlap.
	 */
	boolean standOn(Actor other) {
		int xp = this.xPos - other.xPos >> 8;
		int yp = this.yPos - other.yPos >> 8;
		byte[] otherBox = other.getHitBox();
		// intersect the x box
		if (xp + hitBox[0] > otherBox[2])
			return false;
		if (xp + hitBox[2] < otherBox[0])
			return false;
		// intersect the y box
		if (yp + hitBox[1] > otherBox[3])
			return false;
		if (yp + hitBox[3] < otherBox[1])
			return false;
		if (velY > 0) {
			if (yp + hitBox[3] >= otherBox[1]) {
				int pushY = yp + hitBox[3] - otherBox[1];
				// The overlap is converted to 8.8 so it can be compared with velY; an overlap
				// deeper than a tick's fall is treated as a side hit.
				pushY <<= 8;
				if (pushY <= velY) {
					yPos -= pushY;
					this.hitDown = 2;
					velX = velY = 0;
					accelY = 0;
					return true;
				}
			}
		} else if (velY < 0) {
			if (yp + hitBox[1] <= otherBox[3]) {
				int pushY = yp + hitBox[1] - otherBox[3];
				pushY <<= 8;
				if (pushY >= velY) {
					yPos -= pushY;
					this.hitUp = 2;
					velY = 0;
					return true;
				}
			}
		} else {
			if (yp + hitBox[3] == otherBox[1]) {
				this.hitDown = 2;
				return true;
			}
		}
		// hit the side
		if (xp + hitBox[0] < otherBox[0]) {
			if (xp > otherBox[2]) {
				// this is to the right of other
				this.hitLeft = 2;
			} else {
				this.hitRight = 2;
			}
		} else if (xp + hitBox[2] > otherBox[2]) {
			if (xp < otherBox[0]) {
				this.hitRight = 2;
			} else {
				this.hitLeft = 2;
			}
		} else {
			if (this.flags[0]) {
				this.hitLeft = 2;
			} else {
				this.hitRight = 2;
			}
		}
		if (hitLeft == 2) {
			if (hitRight <= 2) {
				int dist = xp + hitBox[0] - otherBox[2];
				dist <<= 8;
				xPos -= dist;
			}
		} else if (hitRight == 2) {
			if (hitLeft <= 2) {
				int dist = xp + hitBox[2] - otherBox[0];
				dist <<= 8;
				xPos -= dist;
			}
		}
		return true;
	}

	/**
	 * d is -1 for the left edge, 1 for the right, and 0 for the origin column; edge probes one
	 * pixel outside the box. Rows are scanned from the bottom up, starting one pixel below the
	 * top. Type 3 snaps the actor flush against that tile and is reported as 4 when it is not in
	 * the top row. Returns true for type 3 or more.
	 */
	boolean checkWallX(int d, boolean edge) {
		int p = xPos >> 8;
		if (d == -1) {
			p += hitBox[0];
			if (edge)
				p--;
		} else if (d == 1) {
			p += hitBox[2];
			if (edge)
				p++;
		}
		int wx, wTop, wBottom;
		// Columns left of the map are mapped to -1 rather than rounding toward 0.
		if (p < 0) {
			wx = -1;
		} else {
			wx = p / GameScreen.tileWidth;
		}
		wTop = yPos + (hitBox[1] << 8) + (1 << 8);
		wTop >>= 8;
		wTop /= GameScreen.tileHeight;
		wBottom = yPos + (hitBox[3] << 8);
		wBottom >>= 8;
		wBottom /= GameScreen.tileHeight;
		byte hType = 0;
		int wy2 = wBottom;
		while (wy2 >= wTop) {
			hType = GameScreen.tileType(wx, wy2);
			if (hType == 3) {
				if (wy2 != wTop)
					hType = 4;
				if (d == -1 || (d == 0 && this.flags[0])) {
					xPos = ((wx + 1) * GameScreen.tileWidth - hitBox[0]) << 8;
				} else {
					xPos = (wx * GameScreen.tileWidth - 1 - hitBox[2]) << 8;
				}
				edge = true;
				break;
			}
			wy2--;
		}
		if (edge) {
			if (d == -1)
				hitLeft = hType;
			else if (d == 1)
				hitRight = hType;
		}
		return hType >= 3;
	}

	/**
	 * Scans the tile row just above or below the box from left to right and snaps flush on the
	 * first type 3 tile. When nothing blocks, the recorded type is that of the last column
	 * scanned.
	 */
	boolean checkWallY(int d, boolean edge) {
		int wx0 = ((xPos >> 8) + hitBox[0]) / GameScreen.tileWidth;
		int wx2 = ((xPos >> 8) + hitBox[2]) / GameScreen.tileWidth;
		int p = (yPos >> 8);
		int wy;
		if (d == -1) {
			wy = p + hitBox[1];
			if (edge)
				wy--;
		} else {
			wy = p + hitBox[3];
			if (edge)
				wy++;
		}
		wy = wy / GameScreen.tileHeight;
		byte type = 0;
		int wx = wx0;
		while (wx <= wx2) {
			type = GameScreen.tileType(wx, wy);
			if (type == 3) {
				if (d == -1) {
					yPos = ((wy + 1) * GameScreen.tileHeight - hitBox[1]) << 8;
				} else {
					yPos = (wy * GameScreen.tileHeight - 1 - hitBox[3]) << 8;
				}
				edge = true;
				break;
			}
			wx++;
		}
		if (edge) {
			if (d == -1)
				hitUp = type;
			else
				hitDown = type;
		}
		return type == 3;
	}

	/**
	 * Scans the row just below the feet, starting from one box edge and going one column past the
	 * other. It returns 0 when the first column is solid or no solid tile is found. At the first
	 * solid tile after an open one it returns 1 if the tile below the open column is solid;
	 * otherwise it stores in targetX and targetY the pixel beside that solid tile's outer edge and
	 * one pixel above its top, and returns 2.
	 */
	int checkLedge(boolean left) {
		int wy = yPos + (hitBox[3] << 8) + (1 << 8);
		wy >>= 8;
		wy /= GameScreen.tileHeight;
		int wx1, wx2, conv;
		if (left) {
			wx1 = xPos + (hitBox[0] << 8);
			wx2 = xPos + (hitBox[2] << 8);
			conv = 1;
		} else {
			wx1 = xPos + (hitBox[2] << 8);
			wx2 = xPos + (hitBox[0] << 8);
			conv = -1;
		}
		wx1 >>= 8;
		wx2 >>= 8;
		wx1 /= GameScreen.tileWidth;
		wx2 /= GameScreen.tileWidth;
		wx2 += conv;
		byte type, last;
		last = 3;
		for (int wx = wx1; wx != wx2; wx += conv) {
			type = GameScreen.tileType(wx, wy);
			if (type == 3) {
				if (last != 3) {
					int wx3 = wx - conv;
					for (int wy2 = wy + 1; wy2 > wy; wy2--) {
						if (GameScreen.tileType(wx3, wy2) == 3) {
							return 1;
						}
					}
					wx3 += conv;
					if (left) {
						targetX = (wx3 * GameScreen.tileWidth - 1) << 8;
					} else {
						targetX = ((wx3 + 1) * GameScreen.tileWidth) << 8;
					}
					targetY = (wy * GameScreen.tileHeight - 1) << 8;
					return 2;
				}
				break;
			}
			last = type;
		}
		return 0;
	}

	/**
	 * Sets up kind-specific state from the loaded animation and parameters.
	 */
	void initState() {
		switch (kind) {
		case 1:
			// Keeps the starting height so a reset trap can be put back there.
			rangeMax = rangeMin = yPos;
			break;
		case 2:
			switch (animation) {
			case 0:
			case 1:
				// Parameters are unsigned pixel distances on either side of the start; animations
				// 0 and 1 patrol in x, the others in y.
				rangeMin = xPos - ((params[0] & 0xff) << 8);
				rangeMax = xPos + ((params[1] & 0xff) << 8);
				break;
			default:
				rangeMin = yPos - ((params[0] & 0xff) << 8);
				rangeMax = yPos + ((params[1] & 0xff) << 8);
			}
			break;
		case 4:
			pause = 0;
			if (animation == 9)
				rangeMin = rangeMax = xPos;
			else if (animation == 6)
				rangeMin = xPos;
			// Levels below index 3 give two strikes, the others three.
			strikes = maxStrikes = GameScreen.selectedLevel < 3 ? 2 : 3;
			break;
		case 7:
			strikes = maxStrikes = 2;
			break;
		case 8:
			switch (animation) {
			case 11:
			case 12:
				if (Level.hero.cooldown > 50
						&& Level.hero.overlapsCurrent(this)) {
					setAnimation(13 + (animation - 11), 1);
					Level.hero.cooldown = 50;
				}
				break;
			case 13:
			case 14:
				setAnimation(11 + (animation - 13), 1);
				break;
			case 1:
				if (Player.counters[params[0]] > 0) {
					flags[3] = false;
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				setAnimation(animation, 0);
				setHoldLast(true);
				break;
			}
			break;
		}
	}

	/**
	 * Asks Level for an actor touching this one and reports whether it counts as an engaging hit;
	 * kind 2 is also switched to animation 4, which patrolRange removes at its end.
	 */
	boolean tryEngage() {
		Actor other = Level.findTarget(this);
		if (other == null)
			return false;
		switch (other.kind) {
		case 1:
		case 3:
			return true;
		case 4:
		case 5:
			return params[1] > 0;
		case 2:
			other.setAnimation(4, 1);
			return true;
		}
		return false;
	}

	/**
	 * Kind 6 state machine: 0 and 4 rest, 1 and 5 fall, 2 and 6 play out and vanish, 3 offers
	 * itself to the hero's linked actor.
	 */
	void updateCrate() {
		Actor other;
		switch (animation) {
		case 6:
			if (atFrameEnd) {
				flags[3] = false;
			}
			break;
		case 2:
			if (atFrameEnd) {
				flags[3] = false;
			}
			break;
		case 1:
		case 5:
			if (tryEngage()) {
				Level.hero.handleEvent(2, this);
				setAnimation(animation + 1, 0);
			} else if (hitDown >= 2) {
				setAnimation(animation - 1, 1);
			}
			break;
		case 0:
		case 4:
			velX = 0;
			// Unsupported (no actor or solid tile below) starts the fall; the hero events depend
			// on whether the hero is within 8 pixels.
			if (hitDown < 2) {
				Level.hero.handleEvent(2, this);
				setAnimation(animation + 1, 1);
			} else if (Level.hero.overlapsBox(xPos, yPos, getHitBox(), 8)) {
				Level.hero.handleEvent(1, this);
			} else {
				Level.hero.handleEvent(2, this);
			}
			if (tryEngage()) {
				if (params[2] >= 0) {
					byte next;
					// On even ticks the second spawn choice is used when present.
					if (params[3] >= 0 && (GameScreen.now % 2) == 0) {
						next = params[3];
					} else {
						next = params[2];
					}
					if (Level.sprites[next] == null) {
						Level.sprites[next] = Level.createSprite(next);
					}
					other = Level.sprites[next];
					other.flags[3] = true;
					other.flags[2] = true;
					// Summing both box edges and shifting by 7 instead of 8 halves the sum, which
					// places the spawn at the box's horizontal centre, one pixel lower.
					other.xPos = this.xPos + ((this.getHitBox()[0] + this
							.getHitBox()[2]) << 7);
					other.yPos = this.yPos + (1 << 8);
				}
				Level.hero.handleEvent(2, this);
				if (this.animation == 1 || this.animation == 5)
					setAnimation(animation + 1, 0);
				else
					setAnimation(animation + 2, 0);
			}
			break;
		case 3:
			other = Level.hero.other;
			if (other != null) {
				// Among actors at the same height, keeps the one nearest to the hero's linked
				// actor.
				if (other.yPos == this.yPos) {
					if (other.other == null
							|| Math.abs(other.other.xPos - other.xPos) > Math
									.abs(this.xPos - other.xPos)) {
						other.other = this;
					}
				}
			}
			break;
		}
	}

	/**
	 * Negative hints and disabled hints do nothing; otherwise the message starts, the hero is
	 * reset to animation 0 and held input is cleared.
	 */
	void showHint(byte hint) {
		if (hint < 0)
			return;
		if (GameScreen.hintsOn <= 0)
			return;
		GameScreen.sceneLoaded = true;
		GameScreen.pendingMessage = hint;
		GameScreen.messageChar = 0;
		GameScreen.messageTimer = GameScreen.now + 100;
		Level.hero.setAnimation(0, 1);
		GameScreen.resetInput();
	}

	/**
	 * Kind 8 state machine. Cases 3 to 9 are frozen sequences that restart at their end, and 13
	 * and 14 return to 11 and 12. Everything else only reacts while the hero's body overlaps this
	 * actor. The fall-through from 2 to 1 and from 3–5 to 6–9 adds an extra condition before the
	 * shared action.
	 */
	void updateThing() {
		switch (animation) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if (atFrameEnd) {
				setAnimation(animation, 0);
				setHoldLast(true);
				return;
			}
			break;
		case 13:
		case 14:
			if (atFrameEnd) {
				setAnimation(11 + (animation - 13), 1);
			}
			return;
		}
		if (!Level.hero.overlapsCurrent(this))
			return;
		switch (animation) {
		case 0:
			break;
		case 2:
			if (GameScreen.hintsOn == 0)
				return;
		case 1:
			// An airborne hero in most animations is forced into animation 4 and stopped.
			if (Level.hero.animation > 1 && Level.hero.animation != 5
					&& Level.hero.hitDown < 2) {
				Level.hero.setAnimation(4, 1);
				GameScreen.resetInput();
				Level.hero.velX = 0;
				return;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (Player.counters[animation - 1] <= 0
					|| Level.hero.flags[0] != this.flags[0])
				return;
		case 6:
		case 7:
		case 8:
		case 9:
			if (GameScreen.hintsOn == 0)
				return;
			advance(1);
			return;
		case 10:
			if (Level.hero.animation == 1) {
				Level.hero.dropping = true;
				Level.hero.setAnimation(0, 1);
			} else if (Level.hero.animation == 0 && Level.hero.atFrameEnd) {
				GameScreen.finishLevel(true);
			}
			return;
		case 11:
		case 12:
			// The hero's cooldown is refreshed on each overlapping tick, so the event only fires
			// again after the hero leaves for 50 ticks.
			if (Level.hero.cooldown == 0) {
				Level.hero.handleEvent(4, this);
				setAnimation(13 + (animation - 11), 1);
			}
			Level.hero.cooldown = 50;
			return;
		case 15:
			if (Level.hero.tryRefill()) {
				flags[3] = false;
			}
			return;
		case 16:
			if (Level.hero.tryAbility(params[0])) {
				flags[3] = false;
				if (GameScreen.firstPlay) {
					showHint(params[1]);
				}
			}
			return;
		default:
			return;
		}
		// Only animations 0, 1 and 2 reach this point.
		if (animation == 1) {
			if (Level.hero.tryAbility(params[0])) {
				setAnimation(0, 0);
			} else {
				flags[3] = false;
			}
		} else if (atFrameEnd) {
			flags[3] = false;
			if (GameScreen.firstPlay) {
				showHint(params[1]);
			}
		}
	}

	void expireOnEnd() {
		if (atFrameEnd) {
			flags[3] = false;
		}
	}

	void attackPlayer() {
		if (Level.hero.overlaps(this)) {
			Level.hero.handleEvent(3, this);
		}
	}

	/**
	 * A plate is pressed while anything is in contact; pressing it restarts the actor named by
	 * params[0] if it sits in animation 2.
	 */
	void updatePlate() {
		switch (animation) {
		case 0:
			if (Level.hasContact(this)) {
				setAnimation(1, 0);
				if (Level.sprites[params[0]] != null
						&& Level.sprites[params[0]].animation == 2) {
					Level.sprites[params[0]].setAnimation(0, 1);
				}
			}
			break;
		case 1:
			if (!Level.hasContact(this)) {
				setAnimation(0, 0);
			}
			break;
		}
	}

	void updateTrap() {
		switch (animation) {
		// Falls through to case 3, so animation 0 also hurts the hero and checks for landing.
		case 0:
			if (atFrameEnd) {
				setAnimation(3, 1);
				GameScreen.playSound(1, 1);
			}
		case 3:
			if (Level.hero.overlaps(this)) {
				Level.hero.handleEvent(3, this);
			}
			// Landing on a blocking tile starts animation 1.
			if (hitDown >= 3) {
				setAnimation(1, 1);
			}
			break;
		case 1:
			if (atFrameEnd) {
				// A positive params[0] makes the trap rearm at its starting height; otherwise it
				// disappears.
				if (params[0] > 0) {
					yPos = rangeMax;
					setAnimation(2, 1);
					hitDown = 0;
				} else {
					flags[3] = false;
				}
			}
			break;
		case 2:
			yPos = rangeMax;
			break;
		}
	}

	/**
	 * Kind 7 state machine: 3 waits, 4 wakes, 0 and 1 chase, 6 dashes after hitting the hero, 2
	 * recoils after being hit, 5 dies.
	 */
	void pursue() {
		switch (animation) {
		case 0:
		case 1:
		case 6:
			if (Level.target == null)
				Level.target = this;
			// 0x300 is 3 pixels per tick, 0x500 is 5.
			int speed = (animation == 0) ? 0x300 : 0x500;
			if (animation == 6) {
				if (this.flags[0])
					xPos -= speed;
				else
					xPos += speed;
				if (atFrameEnd) {
					setAnimation(0, 1);
					break;
				}
			} else {
				setFacing(xPos > Level.hero.xPos);
				if (xPos > Level.hero.xPos) {
					xPos -= speed;
				} else {
					xPos += speed;
				}
				// Aims at the hero's box centre (edge sum shifted by 7) and clamps so the vertical
				// step never overshoots it.
				int hy = Level.hero.yPos
						+ ((Level.hero.getHitBox()[1] + Level.hero.getHitBox()[3]) << 7);
				if (yPos > hy) {
					yPos -= speed;
					if (yPos < hy)
						yPos = hy;
				} else {
					yPos += speed;
					if (yPos > hy)
						yPos = hy;
				}
			}
			if (Level.hero.overlaps(this)) {
				Level.hero.handleEvent(3, this);
				setAnimation(6, 1);
			} else if (overlaps(Level.hero)) {
				// Losing a strike recoils until the count reaches 0, then dies and releases
				// Level.target.
				strikes--;
				if (strikes > 0) {
					setAnimation(2, 1);
				} else {
					setAnimation(5, 1);
					if (Level.target.equals(this))
						Level.target = null;
				}
			}
			break;
		case 2:
			speed = 0x400;
			// The recoil moves away from the hero at 4 pixels per tick horizontally and 2
			// vertically.
			if (xPos > Level.hero.xPos) {
				xPos += speed;
			} else {
				xPos -= speed;
			}
			int hy = Level.hero.yPos
					+ ((Level.hero.getHitBox()[1] + Level.hero.getHitBox()[3]) << 7);
			if (yPos > hy) {
				yPos += speed >> 1;
			} else {
				yPos -= speed >> 1;
			}
			if (atFrameEnd) {
				setAnimation(1, 1);
			}
			break;
		case 3:
			// Wakes when the hero is within 90 pixels horizontally and 50 vertically.
			if (Math.abs(xPos - Level.hero.xPos) < (90 << 8)
					&& Math.abs(yPos - Level.hero.yPos) < (50 << 8)) {
				flags[2] = true;
				setAnimation(4, 1);
				setFacing(xPos > Level.hero.xPos);
			}
			break;
		case 4:
			if (atFrameEnd) {
				setAnimation(0, 1);
				pause = 0;
			}
			break;
		case 5:
			if (atFrameEnd) {
				flags[2] = false;
				flags[3] = false;
			}
			break;
		}
	}

	/**
	 * A touching kind 5 actor makes this one face it in animation 16 and returns false; any other
	 * touching actor returns true.
	 */
	boolean checkDanger() {
		Actor other = Level.findTarget(this);
		if (other == null)
			return false;
		if (other.kind == 5) {
			setAnimation(16, 1);
			setFacing(other.xPos > this.xPos);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Applies a touching actor to the strike count. A kind 4 actor only counts in animations 15 or
	 * 16 and while not moving away from this one. A kind 5 costs one strike; any other kind
	 * removes all strikes. On a counted hit the state becomes recoil (2, or 11 from animation 6 or
	 * above), or the stun one above it with a rest of restFrames when strikes run out.
	 */
	boolean checkHit() {
		Actor other = Level.findTarget(this);
		if (other == null)
			return false;
		boolean endStrike = true;
		switch (other.kind) {
		case 5:
			strikes--;
			break;
		case 4:
			if ((other.animation == 15)
					|| (other.animation == 16)) {
				// True when the other is right of this and moving right, or left and moving left,
				// that is, moving away.
				if ((other.xPos > xPos) ^ (other.velX < 0)) {
					endStrike = false;
				} else {
					other.setAnimation(17, 1);
					strikes--;
				}
			} else {
				endStrike = false;
			}
			break;
		default:
			strikes = 0;
		}
		if (!endStrike)
			return false;
		if (animation >= 6)
			animation = 11;
		else
			animation = 2;
		if (strikes <= 0) {
			pause = restFrames;
			setAnimation(animation + 1, 1);
		} else {
			setAnimation(animation, 1);
		}
		return true;
	}

	/**
	 * True when facing the hero, less than 106 pixels away horizontally, and overlapping the
	 * hero's rows.
	 */
	boolean inRange() {
		if ((this.xPos > Level.hero.xPos) ^ this.flags[0])
			return false;
		if (Math.abs(this.xPos - Level.hero.xPos) >= (106 << 8))
			return false;
		return overlapsPlayerRow();
	}

	/**
	 * Vertical spans are compared half-open, so touching at the bottom edge does not count.
	 */
	boolean overlapsPlayerRow() {
		byte[] hb = Level.hero.getHitBox();
		if (Level.hero.state == 14)
			return false;
		if ((Level.hero.yPos >> 8) + hb[3] < (this.yPos >> 8) + this.hitBox[1])
			return false;
		if ((Level.hero.yPos >> 8) + hb[1] >= (this.yPos >> 8) + this.hitBox[3])
			return false;
		return true;
	}

	/**
	 * Returns false when no home is set (rangeMin 0), or when already walking home. A set rangeMax
	 * selects animation 9; away from home it walks back in animation 8; at home it waits in
	 * animation 6 facing the hero.
	 */
	boolean seekTarget() {
		if (rangeMin != 0) {
			if (rangeMax != 0) {
				setAnimation(9, 1);
				setFacing(Level.hero.xPos < xPos);
			} else if (rangeMin != xPos) {
				if (animation == 8)
					return false;
				setAnimation(8, 1);
				setFacing(rangeMin < xPos);
			} else {
				setAnimation(6, 1);
				setFacing(Level.hero.xPos < xPos);
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps the hero out of this actor's box horizontally, unless the hero is in animation 14 or
	 * more than this box's height away vertically. A hero blocked on that side makes this actor
	 * back off through standOn; otherwise the hero is pushed 4 pixels, with its own velX
	 * cancelled, or snapped flush when less than 4 pixels inside.
	 */
	void pushPlayer() {
		if (Level.hero.animation == 14)
			return;
		if (Level.hero.velX == 0
				&& (animation == 8 || animation == 7 || animation == 10))
			standOn(Level.hero);
		if (Math.abs(yPos - Level.hero.yPos) > (hitBox[3] - hitBox[1]) << 8)
			return;
		int res;
		if (xPos > Level.hero.xPos) {
			// res is the hero x at which the hero's right edge meets this actor's left edge.
			res = xPos + ((hitBox[0] - Level.hero.getHitBox()[2]) << 8);
			if (Level.hero.xPos > res) {
				if (Level.hero.hitLeft >= 2) {
					standOn(Level.hero);
				} else if (Level.hero.xPos - res > 0x400) {
					Level.hero.xPos -= 0x400 + Level.hero.velX;
				} else {
					Level.hero.xPos = res;
				}
			}
		} else {
			res = xPos + ((hitBox[2] - Level.hero.getHitBox()[0]) << 8);
			if (Level.hero.xPos < res) {
				if (Level.hero.hitRight >= 2) {
					standOn(Level.hero);
				} else if (res - Level.hero.xPos > 0x400) {
					Level.hero.xPos += 0x400 - Level.hero.velX;
				} else {
					Level.hero.xPos = res;
				}
			}
		}
	}

	/**
	 * Starts the hero's finishing move (animation 12) against this stunned actor. It needs a fresh
	 * press of key 4, the hero within 2 pixels vertically, and the hero in animation 0, 1, or 11
	 * at its first frame. A non-negative params[0] presses the key itself and removes the distance
	 * limit.
	 */
	boolean tryFinishingBlow() {
		if (params[0] >= 0) {
			GameScreen.resetInput();
			GameScreen.keyPulse[4] = 1;
		}
		if (GameScreen.keyPulse[4] != 1)
			return false;
		if (Level.hero.yPos > this.yPos + 0x200 || Level.hero.yPos < this.yPos - 0x200)
			return false;
		if (Level.hero.animation > 1
				&& (Level.hero.animation != 11 || Level.hero.frameIndex != 0)) {
			return false;
		}
		int len = hitBox[2] - hitBox[0];
		// p is measured along the hero's facing, and a ledge ahead sets it to len, which gives
		// zero speed.
		int p = (xPos >> 8) + hitBox[2] + hitBox[0] - (Level.hero.xPos >> 8);
		if (Level.hero.flags[0])
			p = -p;
		if ((!Level.hero.flags[0] && checkLedge(true) > 0)
				|| (Level.hero.flags[0] && checkLedge(false) > 0))
			p = len;
		if (params[0] < 0
				&& (p < -len / 2 || p > len * 3 / 2)) {
			return false;
		}
		Level.hero.setAnimation(12, 1);
		Level.hero.setHoldLast(false);
		// Speed closes the gap over three ticks: with len 20 and p 26 it is (6 << 8) / 3 = 512,
		// two pixels per tick.
		Level.hero.velX = ((p - len) << 8) / 3;
		if (Level.hero.flags[0])
			Level.hero.velX = -Level.hero.velX;
		return true;
	}

	/**
	 * Kind 4 state machine. 6 guards, 9 is ready, 7 and 10 attack, 8 walks, 2 and 11 recoil, 3/4/5
	 * and 12/13/14 are stun and death, 0 and 1 throw the linked actor, which then flies in 15 or
	 * 16 and expires in 17. The hero's strike box is checked first, every tick.
	 */
	void updateAi() {
		boolean stab = Level.hero.overlaps(this);
		if (stab) {
			Level.hero.handleEvent(3, this);
		}
		switch (animation) {
		case 11:
		case 2:
			pushPlayer();
			if (atFrameEnd) {
				// Facing away from the hero at the end of the recoil flips and replays it instead
				// of leaving.
				if (flags[0] != xPos > Level.hero.xPos) {
					setFacing(!this.flags[0]);
					atFrameEnd = false;
				} else {
					setAnimation(animation - 1, 1);
				}
			}
			break;
		case 6:
			pushPlayer();
			if (checkHit())
				break;
			if (inRange())
				setAnimation(9, 1);
			break;
		case 9:
		case 10:
		case 7:
			pushPlayer();
			if (checkHit())
				break;
			// The last frame of attack 10 adds two ticks of screen shake.
			if (animation == 10 && frameIndex == sheet.groupSize[animation] - 1) {
				Level.shakeTicks += 2;
			}
			if (atFrameEnd) {
				if (inRange()) {
					if (Math.abs(xPos - Level.hero.xPos) <= (35 << 8)) {
						// With a home set, pause toggles each round so attacks alternate between 7
						// and 10.
						if (rangeMin != 0)
							pause = 1 - pause;
						setAnimation((pause == 1) ? 7 : 10, 1);
						GameScreen.playSound(5, 1);
					} else if (rangeMin == 0 || rangeMax == 0) {
						setAnimation(8, 1);
					} else {
						setAnimation(9, 1);
					}
				} else if (!seekTarget()) {
					setAnimation(8, 1);
				}
			}
			break;
		case 8:
			pushPlayer();
			if (checkHit())
				break;
			if (inRange()) {
				if (Math.abs(xPos - Level.hero.xPos) <= (35 << 8)) {
					if (Level.hero.animation == 12) {
						setAnimation(9, 1);
					} else {
						setAnimation((pause == 1) ? 7 : 10, 1);
						GameScreen.playSound(5, 1);
					}
				}
			} else {
				if (seekTarget())
					break;
			}
			// Turns around at a gap in the floor or a blocking tile ahead.
			if (checkLedge(flags[0]) > 0 || (flags[0] && hitLeft >= 3)
					|| (!flags[0] && hitRight >= 3)) {
				setFacing(!this.flags[0]);
			}
			break;
		case 17:
			if (atFrameEnd) {
				flags[3] = false;
			}
			break;
		case 16:
		case 15:
			// A projectile ends on a wall, on hitting the hero, on touching another actor, or once
			// 128 pixels from where it was launched.
			if (hitLeft >= 3 || hitRight >= 3 || stab || checkDanger()
					|| Math.abs(xPos - rangeMin) >> 8 > 128) {
				setAnimation(17, 1);
			}
			break;
		case 0:
			pushPlayer();
			setHoldLast(false);
			if (checkHit())
				break;
			setFacing(xPos > Level.hero.xPos);
			// Throws only when its linked projectile is not already active.
			if (inRange() && other != null && !other.flags[3]) {
				setAnimation(animation + 1, 1);
			}
			break;
		case 1:
			pushPlayer();
			if (checkHit())
				break;
			if (atFrameEnd) {
				GameScreen.playSound(13, 1);
				// Launches the linked actor from this position, 8 pixels below the box top, facing
				// the same way, and records the launch x for its range check.
				other.flags[3] = true;
				other.xPos = xPos;
				other.rangeMin = xPos;
				other.yPos = yPos + ((getHitBox()[1] + 8) << 8);
				other.setAnimation(15, 1);
				other.setFacing(this.flags[0]);
				setAnimation(animation - 1, 1);
			}
			break;
		case 3:
		case 12:
			if (atFrameEnd) {
				if (GameScreen.firstPlay) {
					showHint(params[0]);
				}
				// With hints off, params[0] becomes negative so tryFinishingBlow no longer
				// triggers itself.
				if (GameScreen.hintsOn == 0)
					params[0] = -1;
				setAnimation(animation + 1, 1);
			}
			break;
		case 14:
		case 5:
			if (Level.hero.animation != 12) {
				// setAnimation clears atFrameEnd, so going back to the stun state also skips the
				// removal below.
				if (rangeMax == 0) {
					pause = restFrames;
					setAnimation(animation - 1, 1);
				}
			} else if (atFrameEnd) {
				GameScreen.resetInput();
				Level.hero.setAnimation(0, 1);
			}
			if (atFrameEnd) {
				flags[3] = false;
				Actor puff = Level.puff;
				puff.xPos = xPos;
				puff.yPos = yPos + (1 << 8);
				puff.setAnimation(0, 1);
				puff.flags[3] = true;
			}
			break;
		case 13:
		case 4:
			if (Level.hero.animation == 12) {
				setAnimation(animation + 1, 1);
			} else if (tryFinishingBlow()) {
				GameScreen.playSound(0, 1);
			} else {
				// With no rangeMax the stun lasts pause ticks, then the strikes refill and it
				// returns to recoil facing the hero; with rangeMax set it moves straight on.
				if (rangeMax == 0) {
					pause--;
					if (pause <= 0) {
						strikes = maxStrikes;
						setFacing(xPos > Level.hero.xPos);
						setAnimation(animation - 2, 1);
						pushPlayer();
					}
				} else {
					setAnimation(animation + 1, 1);
				}
			}
			break;
		}
		if (animation == 11) {
			if (checkLedge(!this.flags[0]) > 0) {
				// no walk over ledge
				velX = 0;
			}
		}
	}

	/**
	 * Kind 2 moves by its scripted velocity and reverses at its range limits: 0 and 1 use x, 2 and
	 * 3 use y. Animation 4 plays out and then removes it.
	 */
	void patrolRange() {
		if (Level.hero.overlaps(this)) {
			Level.hero.handleEvent(3, this);
		}
		switch (animation) {
		case 0:
			if (rangeMin >= xPos)
				setAnimation(1, 1);
			break;
		case 1:
			if (rangeMax <= xPos)
				setAnimation(0, 1);
			break;
		case 2:
			if (rangeMin >= yPos)
				setAnimation(3, 1);
			break;
		case 3:
			if (rangeMax <= yPos)
				setAnimation(2, 1);
			break;
		case 4:
			if (atFrameEnd) {
				flags[3] = false;
			}
			break;
		}
	}
}
