/*
 * Plays level 1 of a New Game started from an empty record store. The tests run in name order on
 * one running game, and each starts where the prince stopped in the one before. Test a records the
 * guard's sprite index for the fight in c. Test e checks the score against the record the game
 * saved on the exit, then lets level 2 load.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pop2.Play.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New Game, then level 1 played through: moving, things, the guard and the exit */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelOneTest
{
	static int guard;

	@BeforeClass
	public static void start()
	{
		boot(null);
	}

	@Test
	public void a_newGameTellsTheStoryThenLoadsLevelOne()
	{
		newGame();
		assertEquals(0, GameScreen.loadedLevel);
		// The first sprite of kind 5 in animation 0 is the one whose recorded x must match the
		// prince's start.
		int hero = sprite(5, 0);
		assertEquals(spriteX(hero), heroX());
		assertEquals(79, heroY());
		assertEquals(3, Level.hero.strikes);
		guard = sprite(4, 6);
	}

	@Test
	public void b_movingWalkTurnJumpClimbFall()
	{
		hold(RIGHT);
		waitFor("the hint zone's message", () -> GameScreen.pendingMessage == 0);
		release(RIGHT);
		closeHint();
		assertTrue("the camera follows", Level.cameraX > 0);

		press(LEFT);
		// flags[0] is set after turning left and cleared after turning right.
		assertTrue(Level.hero.flags[0]);
		press(RIGHT);
		assertFalse(Level.hero.flags[0]);

		press(UP);
		waitFor("the jump", () -> heroY() < 70);
		waitFor("the landing", () -> Level.hero.animation == 0 && heroY() == 79);

		// the attack power and its hint
		hold(RIGHT);
		waitFor("the power's hint", () -> GameScreen.pendingMessage == 1);
		release(RIGHT);
		closeHint();
		assertEquals(1, Player.counters[1]);

		// past the save point to the wall of the block, up onto it
		walkTo(186);
		// Passing the save point moves the respawn x, kept with 8 fractional bits in rangeMin, to
		// the save point's x.
		assertEquals(spriteX(sprite(8, 11)), Level.hero.rangeMin >> 8);
		press(UP);
		// Animation 18 is hanging on the ledge; a second UP climbs from there.
		waitFor("on the ledge", () -> Level.hero.animation == 18);
		press(UP);
		waitFor("on top of the block", () -> Level.hero.animation == 0 && heroY() == 47);

		// off its edge
		hold(LEFT);
		waitFor("the fall", () -> Level.hero.animation == 4);
		release(LEFT);
		waitFor("the landing", () -> Level.hero.animation == 0 && heroY() == 79);

		walkTo(186);
		press(UP);
		waitFor("on the ledge", () -> Level.hero.animation == 18);
		press(UP);
		waitFor("on top of the block", () -> Level.hero.animation == 0 && heroY() == 47);
		int camera = Level.cameraX;
		walkTo(272);
		assertTrue(Level.cameraX > camera);

		// down the ledge on its far side
		press(DOWN);
		waitFor("on the ledge", () -> Level.hero.animation == 18);
		press(DOWN);
		waitFor("down", () -> Level.hero.animation == 0 && heroY() == 79);
	}

	@Test
	public void c_fightingTheGuard()
	{
		Actor foe = Level.sprites[guard];
		hold(RIGHT);
		waitFor("the guard's strike", () -> GameScreen.hurtPoints == 1);
		release(RIGHT);
		assertEquals(2, Level.hero.strikes);
		// FIRE is pressed only while the guard's animation is below 12, so no strike is left over
		// once he is down.
		waitFor("the guard down", () -> {
			if(foe.animation < 12)
				press(FIRE);
			return foe.animation >= 12;
		});
		waitFor("the hint on finishing him", () -> GameScreen.pendingMessage == 2);
		closeHint();
		waitFor("the finishing blow", () -> Level.hero.animation == 12);
		waitFor("the guard gone", () -> !foe.flags[3]);
		assertTrue("his puff", Level.puff.flags[3]);
	}

	@Test
	public void d_potionGivesBackAHit()
	{
		int potion = sprite(8, 15);
		hold(RIGHT);
		waitFor("the potion", () -> Level.hero.strikes == 3);
		release(RIGHT);
		assertFalse(Level.sprites[potion].flags[3]);
	}

	@Test
	public void e_exitShowsTheScoreAndSaves() throws Exception
	{
		hold(RIGHT);
		waitFor("the score screen", () -> GameScreen.gameState == 5);
		release(RIGHT);
		// For example, 60 seconds and one hurt give 500 - 60 - 30 + 50 = 460.
		int score = (int)(500 - GameScreen.elapsedSeconds - 30 * GameScreen.hurtPoints + 50);
		assertEquals(score, GameScreen.levelScores[0]);
		assertEquals(1, GameScreen.levelCompleted[0]);
		byte[] record = RecordStore.openRecordStore("POP2RECORD", false).getRecord(1);
		// Finished flags start at byte 10, one per level, so level 1's is byte 10.
		assertEquals(1, record[10]);
		// The score is stored low byte first, and the low byte is masked because Java bytes are
		// signed: 460 is stored as 0xCC (read back as -52, which & 0xff makes 204) and 1, giving
		// 204 + 256 = 460.
		assertEquals(score, (record[30] & 0xff) + (record[31] << 8));

		press(SOFT_RIGHT);
		waitPlaying();
		// loadedLevel counts from 0, so 1 is level 2.
		assertEquals(1, GameScreen.loadedLevel);
	}
}
