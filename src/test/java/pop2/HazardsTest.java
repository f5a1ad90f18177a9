package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pop2.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What hurts the prince: the hazard and the arrow on level 2, the blade and the trap on level 3 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardsTest
{
	@BeforeClass
	public static void start()
	{
		boot(progress(2));
		menu(2);
		// Progress 2 lists levels 1 and 2; the keys below pick index 1, the arrow's level.
		waitFor("the level list", () -> GameScreen.gameState == 8);
		press(DOWN);
		press(FIRE);
		waitPlaying();
		assertEquals(1, GameScreen.loadedLevel);
	}

	/** Walks right until hurt, returning where */
	static int walkUntilHurt()
	{
		final int hurt = GameScreen.hurtPoints;
		walk(RIGHT, "a hurt", () -> GameScreen.hurtPoints > hurt);
		return heroX();
	}

	@Test
	public void a_hazardThenArrow()
	{
		int spikes = spriteX(sprite(3, 0));
		// The hurt must come within 12 pixels of the spikes' placed x.
		assertTrue(Math.abs(walkUntilHurt() - spikes) < 12);

		walkTo(200);
		final int hurt = GameScreen.hurtPoints;
		waitFor("the arrow", () -> GameScreen.hurtPoints > hurt);
		waitFor("the arrow breaking on him", () -> Level.arrow.animation == 17);
		// Animation 17 with the arrow within 12 pixels of the prince means it broke on him, not
		// somewhere else.
		assertTrue(Math.abs((Level.arrow.xPos >> 8) - heroX()) < 12);
	}

	@Test
	public void b_bladeThenTrap()
	{
		// Marks level 2 finished in memory, so Continue loads index 2 without a new record.
		GameScreen.levelCompleted[1] = 1;
		LevelsTest.backToMenu();
		menu(1);
		waitPlaying();
		assertEquals(2, GameScreen.loadedLevel);

		int blade = sprite(2, 0), trap = sprite(1, 2), plate = sprite(0, 0);
		// over the sands: down into them and up their far side
		walkTo(164);
		// 95 lies below the floor at 79: the prince has sunk into the sands.
		assertEquals(95, heroY());
		press(UP);
		waitFor("out of the sands", () -> heroY() == 79 && Level.hero.animation == 0);
		assertTrue(Math.abs(walkUntilHurt() - spriteX(blade)) < 30);

		// the plate drops the trap above it
		final int hurt = GameScreen.hurtPoints;
		// Two pixels short of the plate's x is enough to press it.
		walkTo(spriteX(plate) - 2);
		assertEquals(1, Level.sprites[plate].animation);
		waitFor("the trap", () -> GameScreen.hurtPoints > hurt);
		assertEquals(3, Level.sprites[trap].animation);
	}
}
