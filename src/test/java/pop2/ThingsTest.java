/*
 * Plays level 4, reached through Continue from a record marking levels 1 to 3 finished. The tests
 * run in name order on one game. Test a turns hints off in the pause menu before picking up a
 * power, so no hint should appear. Test b presses UP again at the top of a jump to boost out of
 * the well. Test c pushes the crate, then breaks it.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pop2.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 4: a power with hints off and its boost, the crate pushed and broken */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThingsTest
{
	@BeforeClass
	public static void start()
	{
		boot(progress(3));
		menu(1);
		waitPlaying();
		// loadedLevel counts from 0, so 3 is level 4.
		assertEquals(3, GameScreen.loadedLevel);
	}

	@Test
	public void a_powerWithHintsOffShowsNoHint()
	{
		pause();
		choose(1);
		assertEquals(0, GameScreen.hintsOn);
		choose(0);

		hold(RIGHT);
		// Animation 22 is the one used when a power is taken.
		waitFor("the power", () -> Level.hero.animation == 22);
		release(RIGHT);
		assertEquals(1, Player.counters[3]);
		waitFor("the power taken", () -> Level.hero.animation == 0);
		assertEquals(-1, GameScreen.pendingMessage);
	}

	@Test
	public void b_boostLeapsOutOfTheWell()
	{
		walkTo(11);
		waitFor("the bottom of the well", () -> heroY() > 120 && Level.hero.animation == 0);
		press(UP);
		// y grows downward, so velY reaching 0 or above marks the top of the jump.
		waitFor("the top of the jump", () -> Level.hero.velY >= 0);
		// Ground level is y 79, so y above 90 means he is still in the well.
		assertTrue("the jump alone does not get him out", heroY() > 90);
		press(UP);
		waitFor("out of the well", () -> heroY() == 79 && Level.hero.animation == 0);
		assertTrue(heroX() > 16);
		assertTrue("the boost took stamina", Level.hero.stamina < Level.hero.maxStamina);
	}

	@Test
	public void c_crateIsPushedThenBrokenLeavingItsPotion()
	{
		int crate = sprite(6, 0), potion = sprite(8, 15);
		hold(RIGHT);
		waitFor("the push", () -> Level.hero.animation == 9);
		final int start = Level.sprites[crate].xPos;
		// Positions keep 8 fractional bits, so 8 << 8 is 8 pixels.
		waitFor("the crate moved", () -> Level.sprites[crate].xPos > start + (8 << 8));
		release(RIGHT);
		waitFor("the hold", () -> Level.hero.animation == 8);
		press(FIRE);
		press(FIRE);
		// A broken crate may leave its slot null or only inactive, so both cases end the wait.
		waitFor("the crate broken", () -> Level.sprites[crate] == null || !Level.sprites[crate].flags[3]);
		assertTrue("the potion in its place", Level.sprites[potion].flags[3]);
		// The potion must appear within 16 pixels of the crate's last x.
		assertTrue(Math.abs(Level.sprites[potion].xPos - Level.sprites[crate].xPos) < (16 << 8));
	}
}
