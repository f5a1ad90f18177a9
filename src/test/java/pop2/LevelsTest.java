/*
 * Boots with a record marking levels 1 and 2 finished and checks how the main menu uses that
 * progress. The tests run in name order on one game. Tests a and b return to the main menu after
 * each run, so each test starts there. Test c resets the progress. Test d writes and reads the
 * record directly and checks its offsets: counters from byte 0, finished flags from byte 10, sound
 * at byte 20 and two-byte scores from byte 30.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static pop2.Play.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue and Levels from the progress in the record store, the reset question, the record's layout */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest
{
	@BeforeClass
	public static void start()
	{
		boot(progress(2));
	}

	/**
	 * Pause item 4 leads to the main menu; HazardsTest also calls this to leave a level.
	 */
	static void backToMenu()
	{
		pause();
		choose(4);
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void a_continueLoadsTheFirstUnfinishedLevel()
	{
		// progress(2) sets bytes 10 and 11, so levelCompleted[1] is 1 right after boot.
		assertEquals("the progress is read at start", 1, GameScreen.levelCompleted[1]);
		assertEquals(1, Player.counters[1]);
		assertEquals("Continue", 1, GameScreen.menuIndex);
		press(FIRE);
		waitPlaying();
		// Level index 2, the first one not finished, is level 3.
		assertEquals(2, GameScreen.loadedLevel);
		backToMenu();
	}

	@Test
	public void b_levelsListsTheFinishedOnesAndLoadsTheChosenOne()
	{
		menu(2);
		waitFor("the level list", () -> GameScreen.gameState == 8);
		press(UP);
		assertEquals(1, GameScreen.selectedLevel);
		press(UP);
		press(UP);
		// UP stops at level 0 instead of wrapping to the end of the list.
		assertEquals("only finished levels are listed", 0, GameScreen.selectedLevel);
		press(DOWN);
		press(FIRE);
		waitPlaying();
		assertEquals(1, GameScreen.loadedLevel);
		backToMenu();
	}

	@Test
	public void c_newGameAsksBeforeResettingTheProgress()
	{
		menu(0);
		waitFor("the reset question", () -> GameScreen.gameState == 7);
		// SOFT_LEFT declines the reset, so the finished flags stay.
		press(SOFT_LEFT);
		assertEquals(2, GameScreen.gameState);
		assertEquals(1, GameScreen.levelCompleted[0]);

		menu(0);
		waitFor("the reset question", () -> GameScreen.gameState == 7);
		press(SOFT_RIGHT);
		waitFor("the story", () -> GameScreen.gameState == 9);
		pressWhile(FIRE, 9);
		waitPlaying();
		assertEquals(0, GameScreen.loadedLevel);
		assertEquals(0, GameScreen.levelCompleted[0]);
		assertEquals(0, Player.counters[1]);
	}

	@Test
	public void d_progressRecordLayout() throws Exception
	{
		// Each field gets a distinct value so that its byte can be found: counters[4] at byte 4,
		// levelCompleted[5] at byte 15, soundOn at byte 20, and levelScores[5] at bytes 30 + 2 * 5
		// = 40 and 41.
		Player.counters[4] = 1;
		GameScreen.levelCompleted[5] = 1;
		GameScreen.levelScores[5] = 0x1234;
		GameScreen.soundOn = 0;
		GameScreen.saveProgress();
		byte[] record = RecordStore.openRecordStore("POP2RECORD", false).getRecord(1);
		assertEquals(50, record.length);
		assertEquals(1, record[4]);
		assertEquals(1, record[15]);
		assertEquals(0, record[20]);
		// 0x1234 is stored low byte first, 0x34 then 0x12.
		assertEquals(0x34, record[40]);
		assertEquals(0x12, record[41]);

		// The fields are cleared before loading so that the asserts below can only pass if the
		// values come from the record.
		Player.counters[4] = 0;
		GameScreen.levelCompleted[5] = 0;
		GameScreen.levelScores[5] = 0;
		GameScreen.soundOn = 1;
		GameScreen.loadProgress();
		assertEquals(1, Player.counters[4]);
		assertEquals(1, GameScreen.levelCompleted[5]);
		assertEquals(0x1234, GameScreen.levelScores[5]);
		assertEquals(0, GameScreen.soundOn);
	}
}
