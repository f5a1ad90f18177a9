/*
 * Boots with an empty record store and walks through the main menu. boot records each game state
 * it sees before the menu, so test a can check the start sequence. The tests run in name order on
 * one game, and d ends the game and checks the record written on exit. Sound is checked through
 * AudioClip.playing, which holds the last clip played.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pop2.Play.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.samsung.util.AudioClip;

/** Start, the main menu, Controls and About, Exit */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@BeforeClass
	public static void start()
	{
		boot(null);
	}

	@Test
	public void a_splashThenLegalTextThenMenu()
	{
		assertEquals(Arrays.asList(6, 14, 2), bootStates);
		assertEquals(0, GameScreen.menuIndex);
	}

	@Test
	public void b_menuMovesTogglesAndSounds()
	{
		press(DOWN);
		// Items 1 and 2 need progress, so DOWN from item 0 jumps to item 3.
		assertEquals("Continue and Levels are skipped without progress", 3, GameScreen.menuIndex);
		press(UP);
		press(UP);
		// UP from item 3 skips back to item 0, then wraps to the last item, 7.
		assertEquals(7, GameScreen.menuIndex);

		int hints = GameScreen.hintsOn;
		menu(3);
		assertEquals(1 - hints, GameScreen.hintsOn);

		menu(4);
		// Selecting item 4 turns sound off, so it was on after boot.
		assertEquals(0, GameScreen.soundOn);
		// Cleared so that any clip played by the next key press shows up.
		AudioClip.playing = null;
		press(DOWN);
		assertNull("no clip plays with sound off", AudioClip.playing);

		menu(4);
		assertEquals(1, GameScreen.soundOn);
		assertEquals("/Browse_the_options.mmf", AudioClip.playing.file);
		press(DOWN);
		assertEquals("/select_an_option.mmf", AudioClip.playing.file);
	}

	@Test
	public void c_controlsAndAboutTurnTheirPagesBackToTheMenu()
	{
		menu(5);
		waitFor("the controls", () -> GameScreen.gameState == 11);
		press(FIRE);
		// One FIRE moves the controls text on by 8.
		assertEquals(8, GameScreen.pageOffset);
		pressWhile(FIRE, 11);
		assertEquals(2, GameScreen.gameState);

		menu(6);
		waitFor("about", () -> GameScreen.gameState == 12);
		assertEquals("1.0.0", GameScreen.midlet.getAppProperty("MIDlet-Version"));
		pressWhile(FIRE, 12);
		assertEquals(2, GameScreen.gameState);
	}

	@Test
	public void d_exitAsksThenSavesAndEnds() throws Exception
	{
		menu(7);
		waitFor("the quit question", () -> GameScreen.gameState == 1);
		press(SOFT_LEFT);
		assertEquals(2, GameScreen.gameState);

		menu(7);
		waitFor("the quit question", () -> GameScreen.gameState == 1);
		// Sent straight to the screen, because press would wait for frames after the game has
		// stopped.
		Pop2MIDlet.gameScreen.keyPressed(FIRE);
		waitFor("the end", () -> GameScreen.running == 0);
		// records() gives -1 until the store can be opened, so this waits until the exit has
		// written its one record.
		waitFor("the progress saved", () -> records() == 1);
		byte[] record = RecordStore.openRecordStore("POP2RECORD", false).getRecord(1);
		assertEquals(GameScreen.hintsOn, record[21]);
	}

	static int records()
	{
		try { return RecordStore.openRecordStore("POP2RECORD", false).getNumRecords(); }
		catch(Exception e) { return -1; }
	}
}
