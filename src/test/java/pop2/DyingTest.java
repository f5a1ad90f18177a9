/*
 * Plays level 2 from a record marking level 1 finished, so the main menu's Continue loads it, and
 * checks what dying does. The tests share one running game and run in name order. Test a picks up
 * the potion past the save point, then dies once. Test b adds three deaths to reach Level Failed
 * and retries. Test c starts on the reloaded level and dies until Level Failed again.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pop2.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dying on level 2: back at the save point with the level restored, then Level Failed */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DyingTest
{
	/**
	 * The save point's x, read from its sprite record, and the potion's sprite index; both are set
	 * once the level is loaded and read by every test.
	 */
	static int save, potion;

	@BeforeClass
	public static void start()
	{
		boot(progress(1));
		menu(1);
		waitPlaying();
		save = spriteX(sprite(8, 11));
		potion = sprite(8, 15);
	}

	/** Walks before the archer and waits for the next death */
	static void dieOnce()
	{
		final int deaths = Level.hero.deaths;
		walkTo(200);
		// The game-state check lets extra calls return once Level Failed shows, instead of waiting
		// for a death that no longer comes.
		waitFor("death", () -> Level.hero.deaths > deaths || GameScreen.gameState == 13);
	}

	@Test
	public void a_comesBackAtTheSavePointWithTheLevelRestored()
	{
		hold(RIGHT);
		waitFor("the health power's hint", () -> GameScreen.pendingMessage == 3);
		release(RIGHT);
		closeHint();
		hold(RIGHT);
		waitFor("the spikes", () -> GameScreen.hurtPoints == 1);
		// rangeMin keeps the respawn x with 8 fractional bits, so shifting by 8 gives the pixel x
		// that is compared with the save point's.
		waitFor("the save point", () -> Level.hero.rangeMin >> 8 == save);
		waitFor("the potion", () -> Level.hero.strikes == 3);
		release(RIGHT);
		// A cleared flags[3] marks the potion as taken.
		assertTrue(!Level.sprites[potion].flags[3]);

		dieOnce();
		waitFor("the respawn", () -> Level.hero.animation != 21);
		assertEquals(save, heroX());
		assertEquals(3, Level.hero.strikes);
		// The potion's slot can be null while the level is restored, so it is checked before its
		// flags are read.
		waitFor("the potion back", () -> Level.sprites[potion] != null && Level.sprites[potion].flags[3]);
	}

	@Test
	public void b_fourthDeathFailsTheLevelAgainReloadsIt()
	{
		dieOnce();
		dieOnce();
		dieOnce();
		waitFor("Level Failed", () -> GameScreen.gameState == 13);
		press(FIRE);
		waitPlaying();
		assertEquals(1, GameScreen.loadedLevel);
		assertEquals(1, Level.hero.deaths);
		assertEquals(spriteX(sprite(5, 0)), heroX());
	}

	@Test
	public void c_levelFailedMenuGoesBack()
	{
		for(int i = 0; i < 4; i++)
			dieOnce();
		waitFor("Level Failed", () -> GameScreen.gameState == 13);
		press(SOFT_LEFT);
		assertEquals(2, GameScreen.gameState);
	}
}
