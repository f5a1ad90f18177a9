/*
 * Opens the pause menu with the right soft key while level 1 of a new game is playing. The tests
 * run in name order on one game. Tests b and c leave the pause menu open for the next test, and d
 * goes to the main menu, from which e starts a new game and quits it.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static pop2.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The soft key pauses play: Resume, Hints, Sound, Exit and its question, Menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	@BeforeClass
	public static void start()
	{
		boot(null);
		newGame();
	}

	@Test
	public void a_softKeyPausesResumeGoesOn()
	{
		pause();
		long ticks = GameScreen.levelTicks;
		frames(5);
		// levelTicks stays the same while five frames pass, so the level clock stops while the
		// screen keeps drawing.
		assertEquals("the level stands still", ticks, GameScreen.levelTicks);
		choose(0);
		assertEquals(0, GameScreen.gameState);
	}

	@Test
	public void b_hintsAndSoundToggle()
	{
		pause();
		int hints = GameScreen.hintsOn, sound = GameScreen.soundOn;
		choose(1);
		// Each option is 0 or 1, so 1 - old is the toggled value.
		assertEquals(1 - hints, GameScreen.hintsOn);
		choose(2);
		assertEquals(1 - sound, GameScreen.soundOn);
	}

	@Test
	public void c_exitAsksNoGoesBack()
	{
		choose(3);
		waitFor("the quit question", () -> GameScreen.gameState == 1);
		press(SOFT_LEFT);
		assertEquals(3, GameScreen.gameState);
	}

	@Test
	public void d_menuGoesToTheMainMenu()
	{
		choose(4);
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void e_exitYesEndsTheGame()
	{
		newGame();
		pause();
		choose(3);
		waitFor("the quit question", () -> GameScreen.gameState == 1);
		// The key is sent straight to the screen rather than through press, which would then wait
		// for the key to register and for two more frames.
		Pop2MIDlet.gameScreen.keyPressed(SOFT_RIGHT);
		waitFor("the end", () -> GameScreen.running == 0);
	}
}
