package pop2;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game in this JVM as MicroEmulator's Headless does, presses its
 * keys and waits for what a player would see.
 */
class Play
{
	/**
	 * Keypad codes are the digit characters '2', '8', '4', '6' and '5'; the soft keys are
	 * negative.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// the game states seen while booting
	static List<Integer> bootStates = new ArrayList<Integer>();

	/** The progress record as GameScreen.saveProgress lays it out: the attack power and the first levels finished */
	static byte[] progress(int finished)
	{
		// Byte 1 holds the attack power, bytes 10 on the finished levels, 20 the sound and 21 the
		// hints.
		byte[] record = new byte[50];
		record[1] = 1;
		for(int i = 0; i < finished; i++)
			record[10 + i] = 1;
		record[20] = 1;
		record[21] = 1;
		return record;
	}

	/** Starts the game, with the given progress record in its store, and waits for its main menu */
	static void boot(byte[] record)
	{
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<String>();
		// The in-memory store lets a record written before start be read by the game. The system
		// class loader lets the tests read the game's statics directly.
		for(String p : "--rms memory --usesystemclassloader pop2.Pop2MIDlet --propertiesjad target/pop2.jad".split(" "))
			params.add(p);
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The record must be in the store before initMIDlet, because the game reads it at start.
		if(record != null)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore("POP2RECORD", true);
				rs.addRecord(record, 0, record.length);
				rs.closeRecordStore();
			}
			catch(Exception e) { throw new RuntimeException(e); }
		}
		common.initMIDlet(true);
		long end = System.currentTimeMillis() + 30000;
		while(!(GameScreen.initialized && GameScreen.gameState == 2))
		{
			// A state is added only when it differs from the last one seen, so StartTest can
			// compare the whole order.
			if(GameScreen.initialized && (bootStates.isEmpty() || bootStates.get(bootStates.size() - 1) != GameScreen.gameState))
				bootStates.add(GameScreen.gameState);
			if(System.currentTimeMillis() > end)
				fail("no main menu; states seen " + bootStates);
			sleep(2);
		}
		// The loop ends before it can record the menu state itself.
		bootStates.add(2);
	}

	static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch(InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Waits until the condition holds, failing after a generous time-out */
	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 40000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (gameState " + GameScreen.gameState + (Level.hero == null ? "" :
					", prince at " + heroX() + "," + heroY() + " in animation " + Level.hero.animation + ", message " + GameScreen.pendingMessage) + ")");
			sleep(2);
		}
	}

	/** Waits for the given number of game frames */
	static void frames(int n)
	{
		// Compared with >= so that frames skipped between checks still end the wait.
		final long target = GameScreen.frameCount + n;
		waitFor(n + " frames", () -> GameScreen.frameCount >= target);
	}

	// the keys held down now
	static List<Integer> held = new ArrayList<Integer>();

	static void hold(int key)
	{
		// A held key is not sent again, so repeated holds leave one entry in held.
		if(held.contains(key))
			return;
		// a press while the screen locks its input is lost, as on the phone: press again
		final int index = index(key);
		// keyPressed is repeated until keyDown shows the key taken.
		waitFor("the key taken", () -> {
			if(!GameScreen.inputLocked)
				Pop2MIDlet.gameScreen.keyPressed(key);
			return GameScreen.keyDown[index] == 1;
		});
		held.add(key);
		// Two frames make sure the game has acted on the key before the caller goes on.
		frames(2);
	}

	static int index(int key)
	{
		// keyDown slots: UP 0, DOWN 1, LEFT 2, RIGHT 3, FIRE 4, soft left 5, soft right 6. The
		// digit codes index into "28465" as characters.
		return key == SOFT_LEFT ? 5 : key == SOFT_RIGHT ? 6 : "28465".indexOf(key);
	}

	static void release(int key)
	{
		// Only keys taken by hold are released.
		if(held.remove((Integer)key))
		{
			Pop2MIDlet.gameScreen.keyReleased(key);
			frames(2);
		}
	}

	/** A short press, held long enough for the game to see it */
	static void press(int key)
	{
		hold(key);
		release(key);
	}

	/** Presses a key, page after page, while the game shows the given state */
	static void pressWhile(int key, int state)
	{
		waitFor("state " + state + " to end", () -> {
			if(GameScreen.gameState == state)
				press(key);
			return GameScreen.gameState != state;
		});
	}

	/** Moves the main menu's cursor to the item and selects it */
	static void menu(int item)
	{
		waitFor("menu item " + item, () -> {
			if(GameScreen.menuIndex != item)
				press(DOWN);
			return GameScreen.menuIndex == item;
		});
		press(FIRE);
	}

	/** Pauses the game with the soft key */
	static void pause()
	{
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> GameScreen.gameState == 3);
	}

	/** Moves the pause menu's cursor to the item and selects it */
	static void choose(int item)
	{
		waitFor("pause item " + item, () -> {
			if(GameScreen.pauseMenuIndex != item)
				press(DOWN);
			return GameScreen.pauseMenuIndex == item;
		});
		press(FIRE);
	}

	/** From the main menu: New Game through the story into level 1 */
	static void newGame()
	{
		menu(0);
		// State 7, the reset question, appears only with saved progress; SOFT_RIGHT answers yes.
		if(GameScreen.gameState == 7)
			press(SOFT_RIGHT);
		waitFor("the story", () -> GameScreen.gameState == 9);
		pressWhile(FIRE, 9);
		waitPlaying();
	}

	static void waitPlaying()
	{
		// loadStep above 10 means the level has finished loading.
		waitFor("play", () -> GameScreen.gameState == 0 && Level.hero != null && GameScreen.loadStep > 10);
	}

	/** Closes a hint message, one key press a line */
	static void closeHint()
	{
		waitFor("the hint to close", () -> {
			if(GameScreen.pendingMessage >= 0)
				press(DOWN);
			return GameScreen.pendingMessage < 0;
		});
		// the screen then waits a moment and clears the keys
		waitFor("the keys cleared", () -> GameScreen.transitionStart == 0);
		frames(1);
	}

	static int heroX()
	{
		return Level.hero.xPos >> 8;
	}

	static int heroY()
	{
		return Level.hero.yPos >> 8;
	}

	/** The first sprite of the level with the given kind and animation in its record */
	static int sprite(int kind, int animation)
	{
		// In a sprite's record, byte 2 is the kind, byte 3 the animation and the short at 6 the x.
		for(int i = 0; i < Level.spriteCount; i++)
			if(Level.spriteData[Level.spriteOffsets[i] + 2] == kind && Level.spriteData[Level.spriteOffsets[i] + 3] == animation)
				return i;
		fail("no sprite of kind " + kind + " in animation " + animation);
		// Never reached after fail; it is needed to compile.
		return -1;
	}

	/** Where a sprite's record places it */
	static int spriteX(int index)
	{
		return GameScreen.readShort(Level.spriteData, Level.spriteOffsets[index] + 6);
	}

	/** Holds a direction key until the prince's x passes the given one */
	static void walkTo(int x)
	{
		int key = heroX() < x ? RIGHT : LEFT;
		walk(key, "the prince at x " + x, () -> key == RIGHT ? heroX() >= x : heroX() <= x);
		waitFor("the prince to stand", () -> Level.hero.animation == 0);
	}

	/** Holds a direction key until the condition holds, closing hints on the way */
	static void walk(int key, String what, BooleanSupplier done)
	{
		hold(key);
		waitFor(what, () -> {
			if(GameScreen.pendingMessage >= 0)
			{
				release(key);
				closeHint();
			}
			// a potion or a power clears the keys: press again
			if(GameScreen.keyDown[key == RIGHT ? 3 : 2] == 0)
			{
				// Removed first, or hold would return without pressing again.
				held.remove((Integer)key);
				hold(key);
			}
			return done.getAsBoolean();
		});
		release(key);
	}

	/** The nearest active foe within the given distance of the prince, or null */
	static Actor foe(int range)
	{
		Actor near = null;
		for(int i = 0; i < Level.spriteCount; i++)
		{
			Actor a = Level.sprites[i];
			// Foes are kind 4 below animation 15 and kind 7 outside animation 3.
			if(a == null || !a.flags[3] || !(a.kind == 4 && a.animation < 15 || a.kind == 7 && a.animation != 3))
				continue;
			// Distance in pixels, after the shift back.
			int d = Math.abs(a.xPos - Level.hero.xPos) >> 8;
			if(d < range && (near == null || d < Math.abs(near.xPos - Level.hero.xPos) >> 8))
				near = a;
		}
		return near;
	}

	/** Whether an active sprite of the kind is in front of the prince, nearer than the distance */
	static boolean ahead(int kind, int range)
	{
		for(int i = 0; i < Level.spriteCount; i++)
		{
			Actor a = Level.sprites[i];
			// d is signed: only sprites to the right count, the way playToExit walks.
			int d = (a == null ? 0 : a.xPos - Level.hero.xPos >> 8);
			// Kind 4 counts here only from animation 15 on, the animations foe() leaves out.
			if(a != null && a.flags[3] && a.kind == kind && (kind != 4 || a.animation >= 15) && d > 0 && d < range)
				return true;
		}
		return false;
	}

	/** Plays the level as a player would: right to the exit, striking the foes on the way */
	static void playToExit()
	{
		// stuck counts the checks in a row where x did not change while walking or pushing.
		int stuck = 0, lastX = -1;
		while(GameScreen.gameState == 0)
		{
			if(GameScreen.pendingMessage >= 0)
			{
				release(RIGHT);
				closeHint();
			}
			Actor foe = foe(36);
			// Strikes only once the attack power is owned.
			if(foe != null && Player.counters[1] > 0)
			{
				release(RIGHT);
				press(foe.xPos > Level.hero.xPos ? RIGHT : LEFT);
				press(FIRE);
				continue;
			}
			hold(RIGHT);
			frames(1);
			if(ahead(3, 30) || ahead(4, 30) && Level.hero.animation <= 1)
				press(ahead(3, 30) ? UP : FIRE);
			int a = Level.hero.animation;
			stuck = heroX() == lastX && (a == 1 || a >= 8 && a <= 10) ? stuck + 1 : 0;
			lastX = heroX();
			// Animation 18 is hanging on a ledge: UP climbs the rest.
			if(Level.hero.animation == 18)
				press(UP);
			else if(stuck > 3 && (Level.hero.animation >= 8 && Level.hero.animation <= 10 || ahead(6, 24)))
			{
				// a crate or a door: let go of it and strike it
				release(RIGHT);
				press(FIRE);
				press(FIRE);
			}
			else if(stuck > 3)
				press(UP);
		}
		release(RIGHT);
	}
}
