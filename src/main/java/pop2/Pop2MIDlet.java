package pop2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This is the main class of the game.
 *
 */

public class Pop2MIDlet extends MIDlet {
	static GameScreen gameScreen = null;
	public static long checksumSeed = 5796811593212972884L;
	static Pop2MIDlet app;

	/**
	 * Constructor stores the running instance
	 */
	public Pop2MIDlet() {
		app = this;
	}

	/**
	 * Creates and starts a new game screen on first start
	 */
  	protected void startApp() {
		if (Display.getDisplay(this).getCurrent() == null) {
			gameScreen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(gameScreen);
			new Thread(gameScreen).start();
		}
		GameScreen.suspended = false;
	}
	
	protected void pauseApp() {
		GameScreen.pauseGame();
	}

  	protected void destroyApp(boolean unconditional) {
  		if (gameScreen!=null) GameScreen.saveProgress();
  	}
}
