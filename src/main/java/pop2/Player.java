package pop2;

/****************************************************************
 * Player is the Actor subclass holding the state machine for handling Player actions.
 ****************************************************************/
public class Player extends Actor
{
	/* Variables... */
	// Camera lead
	int        prevState;                       // Previous state for the state machine
	int        state;                           // Current state for the state machine
	static int leadX  = 32;
	static int leadY  = -16;
	static int cameraLeadX;
	static int cameraLeadY;

	/**
	 * These are static, so collected powers are shared by every Player and survive respawns;
	 * initState rebuilds strikes and stamina from them. Only indexes 0 to 9 exist, so ability must
	 * stay below 10.
	 */
	static byte[] counters = new byte[10];      // Which powers have been collected
	int        stamina;						  // How much stamina player has
	int        maxStamina;

	// Respawn when player dies
	boolean    savedFacing;                     // Facing saved for respawn
	int        deaths;                          // Incremented on every spawn; the game ends once it is above three
	int        cooldown;                        // Countdown started after a respawn

	boolean    dropping = false;

	/**
	 * Resets the player for a spawn or respawn. rangeMin and rangeMax hold the respawn x and y,
	 * not a range. Each call raises deaths, so if it runs once at the first spawn, the fourth
	 * death ends the level.
	 */
	void initState() {
		Level.busy = true;
		deaths++;
		rangeMin = xPos;
		rangeMax = yPos;
		savedFacing = flags[0];
		// Calculate how many Strikes / stamina the player has

		// Set number of hitpoints from Counter [0]
		maxStrikes = 3 + counters[0];
		strikes    = maxStrikes;

		// Stamina starts at 60, plus 40 per collected power 5
		maxStamina = 60 + (counters[5] * 40);
		stamina = maxStamina;

		cameraLeadX = leadX;
		cameraLeadY = leadY;

		// Release any followed actor
		other    = null;
		dropping = false;
	}

	/**
	 * Returns false, with no sound or animation, when strikes are already full; otherwise plays
	 * animation 21 and adds one strike.
	 */
	boolean tryRefill() {
		if (strikes >= maxStrikes)
			return false;
		setAnimation(21, 1);
		GameScreen.playSound(3, 1);
		GameScreen.resetInput();
		strikes++;

		return true;
	}

	////////////////////////////////////////////////
	// Main Player Functions: Power management
	// Each element in counters[] stores whether
	// 		each power has been collected:
	// 		[0] - Extra hitpoints
	// 		[1] - Enables state 11
	// 		[2] - Enables state 15
	// 		[3] - Enables the boost
	// 		[4] - Open door
	// 		[5] - More stamina
	// 		[6] and above - Add a hitpoint
	////////////////////////////////////////////////
	boolean tryAbility(int ability) {
		// Counter [0] - Extra hitpoints
		if (ability == 0) {
			// Ability 0 only rebuilds strikes from counters[0] and returns without the collect
			// animation or sound.
			maxStrikes = 3 + counters[0];
			strikes    = maxStrikes;
			return true;
		}
		else if (counters[ability] > 0) {
			// Already collected: only powers 6 and above still refill missing hitpoints
			if (ability < 6 || strikes >= maxStrikes) {
				// An already-collected power below 6, or any repeat when strikes are full, returns
				// false and skips the collect animation.
				strikes = maxStrikes;
				return false;
			}
			// A repeated power 6 or above with strikes missing refills them and plays the collect
			// animation, but leaves counters unchanged.
			strikes = maxStrikes;
		}
		else {
			// Counter [5] - More stamina
			if (ability == 5) {
				maxStamina = 100;
				stamina    = maxStamina;
				strikes    = maxStrikes;
			}
			// Counters [6] and above - Add a hitpoint
			else if (ability >= 6) {
				maxStrikes++;
				strikes = maxStrikes;

				// counters[0] only rises while it is 4 or less, so it stops at 5. The live
				// maxStrikes above has no limit, but after a respawn initState gives at most 8.
				if (counters[0] <= 4)
					counters[0]++;
			}
			counters[ability] = 1;
		}

		// - Animation [22] Collect power
		setAnimation(22, 1);
		GameScreen.playSound(4, 1);
		GameScreen.resetInput();
		strikes = maxStrikes;

		return true;
	}

	/**
	 * Clamps at 0 and returns what is left. Callers treat 0 as failure, so spending the last 6 of
	 * exactly 6 stamina still ends state 15. Example: 10 stamina at cost 6 leaves 4.
	 */
	int spendStamina(int cost) {
		stamina = stamina - cost;
		if (stamina < 0)
			stamina = 0;

		return stamina;
	}

	////////////////////////////////////////////////
	// Main Player Functions: Movement and state handling
	////////////////////////////////////////////////

	void followTarget() {
		// Move the followed actor along with the player
		other.velX = velX;
		// Check if we are touching a wall
		if (flags[0] ?  hitLeft < 3 : hitRight < 3) {
			// Stay attached to the followed actor while not touching a wall
			xPos = other.xPos + ((other.getHitBox()[(flags[0] ? 2 : 0)] - getHitBox()[(flags[0] ? 0 : 2)]) << 8);
			// Stays latched only while the facing side is clear; a wall contact falls through to
			// event 2, which clears other.
			return;
		}
		else
			handleEvent(2, other);
	}

	/**
	 * Events are 1 latch, 2 unlatch, 3 hurt and 4 save respawn point. The parameter other shadows
	 * the field; this.other is the latched actor.
	 */
	void handleEvent(int event, Actor other) {
		switch(event) {
			////////////////////////////////////////////////
			// Event 1: latch
			////////////////////////////////////////////////
			case 1:

				// Latch onto the other actor
				if (this.other == null || !this.other.equals(other))
				{
					// Repeated latch events from the same actor skip standOn, so the player is
					// stood on each actor only once.
					this.other = other;
					standOn(this.other);
				}

				// Start following the other actor when the player is
				//  * Facing it
				//  * In animation 1
				//  * Close to it vertically (less than 512)
				//  * Not blocked on the facing side
				if (flags[0] ^ xPos < other.xPos)
					if (animation == 1 && other.params[0]>0)
						if (Math.abs(yPos - other.yPos) < 512)
							if (flags[0] ? hitLeft < 3 : hitRight < 3)
								if (flags[0] ? true : checkLedge(true) <= 0)
									if (flags[0] ? checkLedge(false) <= 0 : true) {
										// All six checks must pass. 512 is 2 pixels in fixed
										// point, and only one checkLedge call is made, chosen by
										// facing.
										setAnimation(8, 1);
										followTarget();
									}
				break;
			case 2: // Unlatch
				// Only the latched actor can unlatch the player. Its velX is zeroed so it stops
				// once released.
				if (this.other != null && this.other.equals(other)) {
						this.other.velX = 0;
						this.other = null;
						if (animation == 9 || animation == 10 || animation == 8) {
							setAnimation(0, 1);
						}
						else
							checkWallY(1, true);
				}
				break;
			case 3: // Hurt
				// pause doubles as a 30-tick invulnerability window, and the hurt (13) and death
				// (14) animations ignore further hits.
				if (pause == 0 && animation != 13 && animation != 14) {
					if (animation == 8 || animation == 10 || animation == 9) {
						// Animations 8 to 10 are the following states, so the followed actor is
						// released before the hurt animation replaces them.
						this.other.velX = 0;
						this.other = null;
					}
					GameScreen.hurtPoints++;
					if (animation == 18)
						bounceOff(true);
	
					// Decrement strikes unless the flag is set
					if (!GameFlags.invincible)
						strikes--;
					if (strikes > 0) {
						if (animation != 4)
							setAnimation(13, 1);
						// Hits from kinds 2 and 3 leave facing alone; other hits set facing from
						// which side the attacker is on.
						if (other.kind != 2 && other.kind != 3)
							setFacing(xPos > other.xPos);
						pause = 30;
	
						// Player takes damage
						GameScreen.playSound(6, 1);
					} else {
						setAnimation(14, 1);
	
						// Final blow leads to Player death
						GameScreen.playSound(2, 1);
					}
				}
				break;
			case 4: // Save respawn point
				// Here other is the actor that sets the checkpoint. Its position becomes the
				// respawn point, and the level state saved here is restored in case 14.
				rangeMin = other.xPos;
				rangeMax = other.yPos;
				savedFacing = flags[0];

				Level.saveRestoreState(true);
				break;
			default:
				break;
		}
	} // End - handleEvent()


	////////////////////////////////////////////////
	// Player state helper - Begin boost (state 16)
	////////////////////////////////////////////////
	private boolean tryBoost() {
		// Returns true whenever this contact equals 4, even if the boost is refused for lack of
		// power 3 or 24 stamina; case 4 then breaks and skips its landing check that tick.
		if (!flags[0] ?  hitRight == 4 : hitLeft == 4) {
			// Boost if we have enough stamina
			if (counters[3] > 0 && stamina >= 24){
				setFacing(!flags[0]);
				state = 16;
				spendStamina(24);
			}
			return true;
		}
		else
			return false;

	}
	////////////////////////////////////////////////
	// Player state helper - check if player is running into a wall (or facing an enemy)
	////////////////////////////////////////////////
	private boolean checkWallHit() {
		// Positions are 8.8 fixed point: >> 8 gives pixels and << 8 converts back. The probe
		// column is 7 pixels past the front of the hit box.
		int xCheck   = (xPos >> 8) + (flags[0] ? hitBox[0] - 7 : hitBox[2] + 7),
			yCheckLow  = (yPos >> 8) + hitBox[1],
			yCheckHigh = (yPos >> 8) + hitBox[3];
		// Convert to tile coordinates
		yCheckLow  = yCheckLow / GameScreen.tileHeight;
		yCheckHigh = yCheckHigh / GameScreen.tileHeight;
		xCheck     = xCheck / GameScreen.tileWidth;

		// #1: Check if we can hit a wall
		for (int yPos = yCheckLow - (yCheckHigh - yCheckLow); yPos <= yCheckHigh; yPos++) {
			// The first solid tile (type 3) decides. It counts only inside the body rows,
			// excluding the bottom row; a tile above them ends the search with false.
			if (GameScreen.tileType(xCheck, yPos) == 3) {
				// Check if we can roll against wall
				if (yPos < yCheckHigh && yPos >= yCheckLow) {
					// Center upper left hitbox
					if (flags[0])
						targetX = (1 + xCheck) * GameScreen.tileWidth << 8;
					else
						targetX = xCheck * GameScreen.tileWidth - 1 << 8;
					// The target is one pixel outside the tile's side edge and one pixel above its
					// top; checkCeiling and checkFloorLanding use the same rule.
					targetY = yPos * GameScreen.tileHeight - 1 << 8;
					return true;
				}
				// Check if it is even possible to hit a wall ...
				return false;
			}
		}

		// #2: Check if we can hit an Enemy
		// If no wall hit, check if we hit a target
		if (other != null) {
			byte[] box;
			// Check that we are on the same level platform
			box = other.getHitBox();
			// Here yPos is the field again. An enemy counts only at exactly the same y, and the
			// target is the near edge of its hit box.
			if (yPos == other.yPos) {
				// Check (1) if attacking an enemy to the left
				if (flags[0] && xPos > other.xPos) {
					targetX = other.xPos + (box[2] << 8);
					targetY = other.yPos + (box[1] << 8);
					return true;
				}
				// Check (2) if attacking an enemy to the right
				else if (!flags[0] && xPos < other.xPos) {
					targetX = other.xPos + (box[0] << 8);
					targetY = other.yPos + (box[1] << 8);
					return true;
				}
			}
		}
		return false;
	}

	////////////////////////////////////////////////
	// Player state helper - check if player is running into ceiling
	////////////////////////////////////////////////
	private boolean checkCeiling() {
		// Scans two tile rows above the head and three columns forward from the front edge. The
		// local xPos and yPos are tile coordinates that shadow the fields.
		int dist = flags[0] ? -1 : 1;
		byte[] box = getHitBox();
		int startX = ((this.xPos >> 8) + box[(flags[0] ? 0 : 2)]) / GameScreen.tileWidth,
			yPos = ((this.yPos >> 8) + box[1]) / GameScreen.tileHeight - 1;
		for (int row = 0; row < 2; row++, yPos--) {
			int xPos = startX;
			for (int step = 0; step < 3; step++, xPos += dist) {
				if (GameScreen.tileType(xPos, yPos) != 3)
					continue;
				// A solid tile is a grabbable ledge only if the tiles above it and behind it are
				// open; the first solid tile in a row ends that row either way.
				if (GameScreen.tileType(xPos, yPos - 1) != 3) {
					if (GameScreen.tileType(xPos - dist, yPos) != 3) {
						if (flags[0])
							targetX = (1 + xPos) * GameScreen.tileWidth << 8;
						else
							targetX = xPos * GameScreen.tileWidth - 1 << 8;
						targetY = yPos * GameScreen.tileHeight - 1 << 8;
						return true;
					}
				}
				break;
			}
		}
		return false;
	}

	////////////////////////////////////////////////
	// Player state helper - check if player is landing on a floor
	////////////////////////////////////////////////
	private boolean checkFloorLanding() {
		// The probe point is 7 pixels past the front edge and 3 below the top of the hit box. It
		// needs a solid tile whose tile above, neighbour toward the player and that neighbour's
		// upper tile are all open.
		int xPos = (flags[0] ? hitBox[0] - 7 : hitBox[2] + 7),
			yPos = hitBox[1] + 3;
		xPos = (this.xPos >> 8) + xPos;
		yPos = (this.yPos >> 8) + yPos;
		xPos /= GameScreen.tileWidth;
		yPos /= GameScreen.tileHeight;
		if (GameScreen.tileType(xPos, yPos) == 3) {
			if (GameScreen.tileType(xPos, yPos - 1) != 3) {
				if (GameScreen.tileType(xPos - (flags[0] ? -1 : 1), yPos) != 3) {
					if (GameScreen.tileType(xPos - (flags[0] ? -1 : 1), yPos - 1) != 3) {
						if (flags[0])
							targetX = (1 + xPos) * GameScreen.tileWidth << 8;
						else
							targetX = xPos * GameScreen.tileWidth - 1 << 8;
						targetY = yPos * GameScreen.tileHeight - 1 << 8;
						return true;
					}
				}
			}
		}

		return false;
	}

	////////////////////////////////////////////////
	// Player state helper - check for collisions
	////////////////////////////////////////////////
	private boolean tryAdvance() {

		// Trial move to the ledge target. It steps animation 18 twice to get its hit box, then
		// checks the bottom-centre tile, the tile above it and Level.isBlocked. On failure the
		// position and the animation prevState are restored, leaving no lasting change.
		int backupX = xPos,
		backupY = yPos;
		xPos     = targetX;
		yPos     = targetY;
		setAnimation(18, 0);
		advance(2);
		advance(2);
		int xCheck   = (xPos >> 8) + (hitBox[0] + hitBox[2]) / 2,
			yCheck   = (yPos >> 8) + hitBox[3];
		boolean blocked = false;

		// Convert to tile coordinates
		xCheck     = xCheck / GameScreen.tileWidth;
		yCheck     = yCheck / GameScreen.tileHeight;

		if (Level.isBlocked(yPos >> 8, xPos >> 8, flags[0]))
			blocked = true;

		if (GameScreen.tileType(xCheck, yCheck) != 3 && GameScreen.tileType(xCheck, yCheck - 1) != 3 && !blocked) {
			state = 18;
			return true;
		}
		else {
			// Backup player
			xPos = backupX;
			yPos = backupY;

			// Restore frame
			setAnimation(prevState, 0);
		}
		return false;
	}

	////////////////////////////////////////////////
	// Player state helper - bounce off a wall
	//     param:  fromLedge = true   first switch to animation 18 and advance it
	//     param:  fromLedge = false  keep the current animation
	////////////////////////////////////////////////
	private void bounceOff(boolean fromLedge) {
		if (fromLedge) {
			setAnimation(18,0);
			advance(2);
		}

		// Change player position as Prince escapes the wall
		byte[] box = getHitBox();
		// Drops by the hit box height, then pushes half its width plus one pixel away from the
		// facing side.
		yPos += box[3] - box[1] << 8;
		setAnimation(4, 1);
		state    = 4;
		// Setting prevState along with state stops tick from re-entering state 4, which would drop
		// another pixel and halve velX.
		prevState = 4;

		box = getHitBox();
		int shift = (box[2] - box[0]) / 2 + 1 << 8;
		xPos += (flags[0] ? shift : -shift);
		// Check the ground (sticky floor)
		if (checkWallY(1, true)) {
			setAnimation(0, 1);
			state = 0;
			prevState = 0;
		}
	}
	////////////////////////////////////////////////
	// Helper function for determining if the player is free on the side away from facing:
	//     not touching a wall there and no ledge blocking it (checkLedge())
	////////////////////////////////////////////////
	private final boolean isFreeBehind() {
		return  (flags[0] ? true : hitLeft < 3  && checkLedge(true) <= 0)
			  &&(flags[0] ? hitRight < 3  && checkLedge(false) <= 0 : true);

}
	////////////////////////////////////////////////
	// Helper function to open doors with the door power
	////////////////////////////////////////////////
	private boolean tryOpenDoor() {
		// Power 4 plus a pulse value of 3 on either direction key starts opening (state 7).
		// Stamina above 12 is only checked here; state 6 pays per tick.
		if (counters[4] > 0 && (GameScreen.keyPulse[2] == 3 || GameScreen.keyPulse[3] == 3)) {
			// Open the door if there is enough stamina
			if (stamina > 12) {
				state = 7;
				return true;
			}
			else {
				// Lowering the pulse from 3 to 2 keeps the door test from matching the same value
				// again.
				if (GameScreen.keyPulse[2] == 3)
					GameScreen.keyPulse[2] = 2;
				else GameScreen.keyPulse[3] = 2;
			}
		}
		// Unless dropping, a failed attempt still sets state 1, which is how case 0 turns a
		// direction press into the turning state.
		if( !dropping ) state = 1;
		return false;
	}
	////////////////////////////////////////////////
	////////////////////////////////////////////////
	// Main tick routine
	// Routine that runs every tick while standing in
	//    a map room during gameplay
	////////////////////////////////////////////////
	////////////////////////////////////////////////
	public boolean tick(int cameraX, int cameraY) {

		if (!flags[3])
			return false;

		// Has not been spawned
		if (frame == -1) {
			return false;
		}

		// Logic done in the tick:
		//    - Set the state variable to the new animation, do any pre-processing, collision detection to check legal movement
		// ... wrap-up logic changing the animation --or-- the Player's physics

		// Call the on-tick event in Actor
		super.tick(cameraX, cameraY);

		// Regain stamina each frame
		if( stamina < maxStamina ) { stamina++;}

		// Skip every other frame while being drawn.  Pause is also used for hit stun
		if( pause > 0 ) { pause--; }
		if( cooldown > 0 )   { cooldown--; }

		// Set previous state to current frame's animation type, set state to the current (modified below)
		prevState = animation;
		// The state machine is keyed on the animation number; after the switch, a changed state is
		// applied as the new animation.
		state    = prevState;
		switch( prevState ) // Calculate the state
		{
			case 21: ////////////////////////////////////////////////
				// Refill / respawn animation, then continue as standing
				////////////////////////////////////////////////
				Level.frameCounter = 100;
				// Falls through into case 0, so standing input is already handled during the
				// refill animation.
				if (atFrameEnd)
					state = 0;
				// falls through
			case 0:  ////////////////////////////////////////////////
				// Standing
				////////////////////////////////////////////////
				if (hitDown < 2)
				{
					state    = 4;
				}
				else if (GameScreen.keyPulse[1] == 1 && hitDown >= 3)
				{
					// Climb up to the ledge above ...
					if (checkLedge(false) == 2) {
						setFacing(true);
					}
					else if (checkLedge(true) == 2)
						setFacing(false);
					else{
						break;
					}

					// targetX and targetY are taken as left by the checkLedge call that returned
					// 2.
					xPos = targetX;
					yPos = targetY;
					state = 20;
				}
				else if (GameScreen.keyPulse[2] >= 1 || GameScreen.keyPulse[3] >= 1)
				{
					// Face the pressed direction
					setFacing(GameScreen.keyPulse[2] >= 1);
					// The return value is ignored here; tryOpenDoor itself sets state 7 or 1.
					tryOpenDoor();
				}
				else if (GameScreen.keyPulse[0] == 1)
				{
					// Up = Attack
					// Slam into wall if running full speed
					if (checkWallHit()) {
						xPos = targetX;
						yPos = targetY;
						state    = 19;
					}
					// Jump towards the ceiling ledge
					else if (checkCeiling())
						state = 2;
					else
						state = 3;
				}
				else if (counters[1] > 0 && GameScreen.keyPulse[4] == 1)
				{
					state    = 11;
				}

				break; ////////////////////////////////////////////////

			case 1:  ////////////////////////////////////////////////
				// Starting to change facing of Player
				////////////////////////////////////////////////
				if( hitDown < 2 ) {
					state    = 4;
				}
				else if (tryOpenDoor()) //
				{ }		//------ Try to open a door --- Otherwise, use the if-else statements below
				else if (GameScreen.keyPulse[0] == 1) {
					state = 3;
				}
				else if( !(GameScreen.keyPulse[2] >= 1 || GameScreen.keyPulse[3] >= 1) || flags[0] != (GameScreen.keyPulse[2] >= 1))
					state = 0;
				break; ////////////////////////////////////////////////




			case 2:  ////////////////////////////////////////////////
				// Jump up towards the ledge found by checkCeiling()
				////////////////////////////////////////////////

				// Move Player towards the target point
				velX = (targetX - xPos) / 8;

				// Keep rising while there is no floor to land on, otherwise try to get onto the ledge, else fall
				if (!checkFloorLanding() && hitUp < 2 && velY < 0 || tryAdvance())
					break;

				// The player keeps rising while there is no landing ledge, no ceiling contact and
				// velY < 0. Only otherwise is tryAdvance tried, and if it fails the player falls.
				state = 4;
				break; ////////////////////////////////////////////////

			// 17 falls into 3 and 3 falls into 4, so both also run the airborne checks. 768 is 3
			// pixels per tick.
			case 17:  /////////////////////////////////////////////////
				// Follows the boost (state 16)
				///////////////////////////////////////////////
			case 3:  ////////////////////////////////////////////////
				// Jump; switch to falling once moving down fast
				///////////////////////////////////////////////
				if (velY > 768) {
					setAnimation(4, 1);
					state = 4;
					prevState = 4;
				}
			case 4: /////////////////////////////////////////////////
				// General frame routine while in the air.
				/////////////////////////////////////////////////
				Level.frameCounter = 100;

				// Catch yourself on a ledge
				if (checkFloorLanding() && tryAdvance())
					break;

				// Press up to boost or to start state 15
				if (GameScreen.keyPulse[0] == 1){
					if (tryBoost())
						break;
					// spendStamina is tested last, so stamina is charged only when the other
					// conditions hold. From the boost follow-up (17), state 15 cannot start.
					if (animation != 17 && hitDown == 1 && counters[2] > 0 && spendStamina(6) > 0)
  					    state = 15;
				}

				// Land once no longer rising
				if (velY >= 0 && hitDown >= 2)
				{
					state = 5;
				}
				break; ////////////////////////////////////////////////

			case 5:  ////////////////////////////////////////////////
				// Landing
				////////////////////////////////////////////////
				if (atFrameEnd) // Animation complete
					state    = 0; // Advance to standing animation
				break; ////////////////////////////////////////////////

			// Drains 6 per tick after tick has regained 1, a net 5, so 100 stamina lasts about 20
			// ticks.
			case 6:  ////////////////////////////////////////////////
				// Door power active: drain stamina while the direction key is held
				////////////////////////////////////////////////
				if (hitDown < 2) {
					state    = 4; // fall if a wall is taken out from under you
					byte[] box = getHitBox();
					yPos += (box[3] - box[1]) / 2 << 8;
				}
				else if (spendStamina(6) > 0 && (GameScreen.keyPulse[2] == 3 || GameScreen.keyPulse[3] == 3))
				{
					// If Player is still holding the key, and there is stamina, continue draining stamina to open the door
				}
				else if (GameScreen.keyPulse[2] < 1 && GameScreen.keyPulse[3] < 1)
				{
					state    = 0;
				}
				else
				{
					GameScreen.lastKeyIndex = -1;
					setFacing(GameScreen.keyPulse[2] >= 1);
					// Wall blocks you: stop and stand
					if (hitRight == 2 || hitLeft == 2)
						state = 0;
					else
						state = 1;
				}
				break; ////////////////////////////////////////////////

			case 7:  // Open fully
				if (atFrameEnd)
				{
					state    = 6;
				}
				break; ////////////////////////////////////////////////

			case 8: // Following another actor
				if (GameScreen.keyPulse[2] < 1 && GameScreen.keyPulse[3] < 1 ) {
					if (GameScreen.keyPulse[4] >= 1 || GameScreen.keyPulse[1] >= 1) {
						state = 0;
						// Kick Off
						other.velX = 0;
						// Moves the player 2 pixels back from the followed actor on release.
						xPos += flags[0] ? -512: 512;
					}
					// Attacking with jump?
					else if (GameScreen.keyPulse[0] >=1 ) {
						if (checkWallHit()) {
							xPos = targetX;
							yPos = targetY;
							state    = 19;
						}
					}
					break;
				}
				boolean back = (GameScreen.keyPulse[2] >= 1);
				// 9 - Move away from the other actor
				if ((back && xPos>other.xPos) || (!back && xPos<other.xPos)){
					state = 9;
				}
				// 10 - Move towards the other actor
				else if (isFreeBehind())
					state = 10;
				else
					break;
				// Setting prevState here stops tick from setting the animation a second time after
				// the switch.
				setAnimation(state, 1);
				prevState = state;
				followTarget();
				break; ////////////////////////////////////////////////

			case 9:///////////////////////////////////////////////////////
			case 10: //////////////////////////////////////////////////
				// 9 - Move away from the other actor
				// 10 - Move towards the other actor
				followTarget();
				// followTarget can unlatch through event 2 and clear other, hence the null check.
				if (other != null && (velX == 0 ||
						(animation == 9 && (flags[0] ? GameScreen.keyPulse[2] <= 0 : GameScreen.keyPulse[3] <= 0)) ||
						(animation == 10 && ((!flags[0] ? GameScreen.keyPulse[2] <= 0 : GameScreen.keyPulse[3] <= 0) || !isFreeBehind())))) {
					state = 8;
					other.velX = 0;
				}
				break; //////////////////////////////////////////////////

			case 11:
				if (atFrameEnd)
					state = 0;
				break; //////////////////////////////////////////////////

			case 12:
				if (atFrameEnd)
					velX = 0;
				break; //////////////////////////////////////////////////

			case 13: // Hurt
			case 22: // Collect power
				Level.frameCounter = 100;
				if (atFrameEnd)
					state = 0;
				break; //////////////////////////////////////////////////

			case 14: //////////////////////////////////////////////////
				// Death: respawn at the saved point, or end the game
				if (atFrameEnd && velY == 0) {
					// Waits until the death animation ends with velY at 0. The level state is
					// restored before initState, and cooldown is set after it.
					if (deaths > 3) {
						GameScreen.finishLevel(false);
						break;
					}
					Level.saveRestoreState(false);
					xPos = rangeMin;
					yPos = rangeMax;
					setFacing(savedFacing);
					initState();
					cooldown = 100;
					Level.moveCamera(true);
					// Animation 21 is set directly while state and prevState both stay 14, so the
					// change logic after the switch leaves it in place.
					setAnimation(21, 1);
				}
				break; //////////////////////////////////////////////////

			case 15: //////////////////////////////////////////////////
				// Continue while stamina lasts and up is held, otherwise fall
				if (spendStamina(6) != 0 && GameScreen.keyPulse[0] >= 2 && hitDown == 1 && hitLeft < 2 && hitRight < 2)
					break;
				state = 4;
				break; //////////////////////////////////////////////////

			case 19:////////////////////////////////////////////////////
				// ATTACK -+-+-+-+- Slam yourself against the wall and rebound
				if (atFrameEnd) {
					xPos +=  (flags[0] ? -1<<8 : 1<<8);
					state = 0;
				}
				break; //////////////////////////////////////////////////

			case 16: //////////////////////////////////////////////////
				// - Animation [16] boost
				if (atFrameEnd) {
					// With no stamina left, the boost ends in a fall instead of 17.
					state = stamina == 0 ? 4 : 17;
				}
				break; ////////////////////////////////////////////////

			case 18: //////////////////////////////////////////////////
				// - Animation [18]
				//
				if (GameScreen.keyPulse[0] == 1) {
					state = 19;
				}
				else if (GameScreen.keyPulse[1] == 1) {
					bounceOff(true);
				}
				else if (GameScreen.keyPulse[4] == 1) {
					cameraLeadY = -cameraLeadY;
				}
				break; ////////////////////////////////////////////////

			case 20: //////////////////////////////////////////////////
				// Wait until current animation finishes and climb the ledge

				if (atFrameEnd && !tryAdvance())
					bounceOff(false);
				break;
			//////////////////////////////////////////////////////////////
			default:
				break;
		} // End switch()

		// Set the new animation, plus any extra calculations
		//    Check current state VERSUS new state.
		if (prevState != state) {
			// On entering a state, 4 drops one pixel and halves horizontal speed, and 0 runs one
			// collision pass.
			if (state == 11) {
			    GameScreen.playSound(10, 1);
			    setAnimation(state, 1);
			} else if (state == 4) {
			    setAnimation(state, 1);
			    yPos += 1<<8;
			    velX /= 2;
			}
			else if (state == 0) {
			    setAnimation(state, 1);
			    moveAndCollide(true);
			}
			else
			    setAnimation(state, 1);
		}

		if( state == 18 || state == 2 || state == 3 || state == 14 || state == 4 || state == 23)
		    setHoldLast(false);

		// Reset the camera lead as necessary
		if( (state == 20 || state == 4) )
		    cameraLeadY = -leadY;
		else if( state == 18 && prevState == 4 ) {
			// Only a change from falling into 18 resets the vertical lead; staying in 18 keeps any
			// lead flipped by key 4.
			cameraLeadY = leadY;
		}
		else if (state != 18) {
		    if (flags[0])
			cameraLeadX = -leadX;
		    else
			cameraLeadX = leadX;
		    cameraLeadY = leadY;
		}

		// Lead the camera toward the pressed direction
		if (GameScreen.keyPulse[1] >= 1)
			cameraLeadY = -leadY;
		else if (GameScreen.keyPulse[2] >= 1)
			cameraLeadX = -leadX;
		else if (GameScreen.keyPulse[3] >= 1)
			cameraLeadX = leadX;

		return true;
	}



	////////////////////////////////////////////////
	////////////////////////////////////////////////
	// Drawing; the player flickers while the hit pause is running
		////////////////////////////////////////////////

	public void render(int x, int y) {
		// Odd pause values skip drawing and only advance the animation, which gives the hurt
		// flicker; this is suppressed while pendingMessage is 0 or more.
		if (pause % 2 == 1 && GameScreen.pendingMessage < 0)
			advance(0);
		else
			super.render(x, y);
	}
}//End - Player class
