package pop2;

import static org.junit.Assert.assertEquals;
import static pop2.Play.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every level played to its exit and its score screen; after level 8 the ending story, then the menu */
public class FinishTest
{
	@BeforeClass
	public static void start()
	{
		boot(null);
	}

	@Test
	public void allEightLevelsThenTheEnding()
	{
		newGame();
		for(int level = 0; level < 8; level++)
		{
			// loadedLevel counts from 0, while the score screens count from 1.
			assertEquals(level, GameScreen.loadedLevel);
			playToExit();
			assertEquals("the score screen of level " + (level + 1), 5, GameScreen.gameState);
			assertEquals(1, GameScreen.levelCompleted[level]);
			press(SOFT_RIGHT);
			// After the score screen of level 8 the ending story comes instead of play, so there
			// is nothing to wait for.
			if(level < 7)
				waitPlaying();
		}
		assertEquals("the ending story", 10, GameScreen.gameState);
		pressWhile(FIRE, 10);
		assertEquals(2, GameScreen.gameState);
		assertEquals(2, GameScreen.menuIndex);
	}
}
