/*
 * Runs the whole game on one canvas. A loop thread paces frames and asks for repaints, and each
 * paint first advances a state machine keyed on gameState, then draws the screen for whatever
 * state it left. The states cover the splash, legal pages, menus, story pages, staged level
 * loading, play, pause and results. Key events and soft-key commands only set flags in keyDown,
 * which updateKeys turns into per-frame pulses that the states read. Levels come from one packed
 * resource read section by section, and the tile map reaches the screen through a wrapping
 * off-screen buffer. Progress, scores and settings persist in one 50-byte record.
 */
package pop2;

import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for drawing and key events, runs the frame loop as a Runnable and receives the
 * two soft-key commands as a CommandListener.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener
{
	/**
	 * The portrait drawn in the top-left corner of the HUD by drawIcon(1); stays null if its image
	 * fails to load, and drawIcon then skips it.
	 */
	static Image princeFace = null;
	/**
	 * Current step of the level-loading state, advanced by one per frame and reset to 0 by every
	 * state that starts a load.
	 */
	static int loadStep = 0;

	/**
	 * True when the level just loaded had no completion mark; set at the last loading step.
	 */
	static boolean firstPlay = true;
    /**
     * Indexed by the id passed to loadImagePair; entries 4 to 6 are the tile sheets chosen through
     * tileSet. The last entry has no size in resourceSizes and is not read through loadImagePair.
     */
    public static final String[] resourcePaths =
    {
    	/* 00 */ "/misc.bin", /* 6555 */
    	/* 01 */ "/prince.bin", /* 7592 */
    	/* 02 */ "/sandman.bin", /* 6740 */
    	/* 03 */ "/sand.bin", /* 2752 */
    	/* 04 */ "/level1_tile.bin", /* 7900 */
    	/* 05 */ "/level2_tile.bin", /* 8272 */
    	/* 06 */ "/level3_tile.bin", /* 6313 */
		/* 07 */ "/story.png",
    };
    /**
     * Byte counts for the first seven paths; loadImagePair allocates exactly this many bytes, so a
     * resource that changes size needs its entry here changed too.
     */
    public static final int[] resourceSizes =
    {
    	6555, 7592, 6740, 2752, 7900, 8272, 6313,
    };
	
    /**
     * When set during play, the next frame ends the level as won, sets all ten Player.counters to
     * 1 and shows the results screen.
     */
    static boolean newGameRequested;
	
	// set while a hint message is shown, so the borders and the icon get redrawn
	static boolean hudDirty;	
		
	/**
	 * The single Level instance created by initGame; it is updated during play, painted over the
	 * level view, and fed sprite data by readScene.
	 */
	static Level level = null;
	
	// pseudo keypad variables
	static byte[] keyPulse = new byte[7];
	/**
	 * pressedKey is the index of a key updateKeys found down this frame, or -1; frameCounter
	 * counts updateKeys calls since the last resetInput and times the automatic page turns of the
	 * legal screen.
	 */
	static byte pressedKey = -1, frameCounter;
	/**
	 * While true, keyPressed and commandAction drop events. updateState clears it at the start of
	 * each frame, so on its own it lasts one frame; with transitionStart also set, paint keeps it
	 * and skips whole frames for 70 ms.
	 */
	static boolean inputLocked = false;
	static long transitionStart = 0;
	static byte[] prevKeyDown = new byte[7];		// Was the key down last frame?
	static byte[] keyDown = new byte[7];			// Is the key currently down?
	static long keyTime, prevKeyTime;			// System time when key was last pressed.	
	/**
	 * Indexes of the last two keys pressed; with keyTime and prevKeyTime they let updateKeys spot
	 * a quick double tap of left or right.
	 */
	static byte lastKeyIndex, prevKeyIndex;
	
	// reference to the graphics context passed to paint() that is valid only during paint()
	static Graphics graphics;
	
	/* 0 - logo / story background, 1 - second logo, 2 - menu.png */
	static Image[] images = new Image[3];
	/**
	 * Each array holds a sheet in [0] and its mirrored copy in [1], loaded as a pair. The loaders
	 * skip arrays that are already set, so these sheets stay loaded across levels.
	 */
	static Image[] cursorImages, princeImages, sandmanImages, sandImages;
	
	/**
	 * Both fonts start as the same bold medium system font; smallFont is swapped for a small
	 * proportional font around some drawing and put back afterwards.
	 */
	static Font smallFont, largeFont;
	/**
	 * Vertical step between text lines; each screen sets it before drawing text.
	 */
	static short lineHeight;
	
	/**
	 * tileImages holds the current level's tile sheet and its mirror. In tileMap the first byte of
	 * a cell carries flag bits, the type bits and the ninth bit of the tile number, and the second
	 * byte the low eight bits; a first byte of -1 marks an empty cell.
	 */
	static Image[] tileImages;
	static byte[] tileMap;
	// map size in tiles; the map is stored row by row, two bytes per tile
	static int mapWidth, mapHeight;
	/**
	 * Start at 8 and are replaced by each level's record header; updateCamera and drawTiles still
	 * step in fixed 8-pixel units.
	 */
	static int tileWidth = 8, tileHeight = 8;

	// set when the level buffer has to be redrawn completely
	static boolean bufferDirty;
	
	/**
	 * Picks the tile sheet loadTileImages reads: 29, 28 and 27 select resources 4, 5 and 6, and
	 * any other value loads none.
	 */
	static int tileSet;
	/**
	 * Tile set for each level by zero-based index, copied into tileSet at loading step 3: levels 0
	 * and 1 use 29, levels 2 to 4 use 28, and levels 5 to 7 use 27.
	 */
	static byte[] tileSetIds = {29, 29, 28, 28, 28, 27, 27, 27};
	
	/**
	 * Strings from the first section of the level file, read once and kept; pendingMessage indexes
	 * it, and '^' separates the lines of each entry.
	 */
	static String[] texts;	
	static boolean sceneLoaded;

	// hint message shown in game, the line of it that is shown and its timer
	static int pendingMessage, messageChar;
	/**
	 * While nonzero, key presses do not advance the hint message; paint zeroes it once now passes
	 * it.
	 */
	static long messageTimer;

	/**
	 * drawMenu shows one entry at a time; entries 3 and 4 get "On" or "Off" appended from hintsOn
	 * and soundOn.
	 */
	final String[] mainMenuItems = {
		"New Game",
		"Continue",
		"Levels",
		"Hints: ",
		"Sound: ",
		"Controls",
		"About",
		"Exit",
	};
	
	/**
	 * Order matches the cases of the pause state in updateState; entries 1 and 2 get "On" or "Off"
	 * appended.
	 */
	final String[] pauseMenuItems = {	
		"Resume",
		"Hints: ",
		"Sound: ",
		"Exit",
		"Menu",
	};
	
	/**
	 * '^' ends a line for drawWrappedText, which shows this text 13 lines a page on the legal
	 * screen; runs of '^' add blank lines that pad out pages.
	 */
	final String legalText =
		"(c) 2004 ExampleSoft.^" + 
		"^Based on^" + 
		"Prince of Persia^" +
		"created by^" + 
		"Alex Example.^" + 
		"All Rights Reserved.^" + 
		"ExampleSoft and^" + 
		"the ExampleSoft logo^" + 
		"are trademarks of^" +
		"ExampleSoft in the US^" +
		"and/or^" +
		"other countries." +
		"^^^^^" +

		"Prince of Persia^" + 
		"The Sands of Time^" +
		"is a trademark of^" +
		"Alex Example used^" +
		"under license by^" +
		"ExampleSoft.^" +
		"^^^^" + 

		"Available on^" +
		"PlayStation 2,^" +
		"PC CD-ROM and^" +
		"GameBoyAdvance:^" + 		
		"www^.game-info.^example";
	
	/**
	 * Ends with a label after which paint inserts the MIDlet-Version property, followed by
	 * creditsText, to form the about screen.
	 */
	final String supportText =
		"^^Info and support:^" +
		"www.examplesoft.example^" +
		"support@examplesoft.^example^" +
		"^^^^Prince of Persia^The Sands of Time^Version ";

	final String creditsText =
		"^Copyright 2004^" +
		"ExampleSoft^" +
		"^^^Credits^^Producer^" +
		"Alan Price^^" +

		"Design^" +
		"Ben Carter^^" +

		"Programming^" +
		"Carl Dunn^" +
		"Dan Ellis^" +
		"Ed Foster^^" +

		"Sound Designer^" +
		"Fred Grant^" +
		"^^" +

		"Artist^" +
		"Gary Hale^" +
		"Hugh Irwin^" +
		"Ian Jones^" +
		"^^^" +

		"Tester^" +
		"Jack Kent^" +
		"Karl Lane^" +
		"Leo Marsh^" +
		"Matt Nolan^" +
		"Neil-Oscar^" +
		"Parker^" +
		"^^Tester(cont)^" +
		"Owen Quinn^" +
		"Paul-Roy Stevens^" +
		"Quentin Tate^" +
		"Ray Underwood^" +
		"Sean Quinn^" +
		"Tom Vance^" +
		"^^" +

		"Producer China^" +
		"Uma West^^" +

		"Game Designer^" +
		"Vic Young^^" +

		"Programmer^" +
		"Will Zane^^" +

		"Graphic^" +
		"Xavier Abbott";
		
	/**
	 * Shown eight lines a page; the digits listed match the keyPressed mapping of '2', '8', '4',
	 * '6' and '5'.
	 */
	final String controlsText =
		"Controls^" +
		"^" +
		"2: Jump, Climb Up^" +
		"8: Climb Down^" +
		"4: Move Left^" +
		"6: Move Right^" +
		"^^^^" +
		"Left Soft: Cancel^" +
		"Right Soft: Select^" +
		"Pause In Game^" +
		"5: Select In Menu^" +
		"Attack In Game";
		
	/**
	 * Shown before the first level of a new game; a key on its last page clears progress and
	 * starts loading level 0.
	 */
	final String introStory =
		"Many moons ago,^" +
		"in the ancient^" +
		"kingdom of Persia,^" +
		"King Shahraman^" +
		"and his young son,^" +
		"the Prince,^" +
		"were at war with^" +
		"Maharajah of India.^" +
		"They were helped^" +
		"by a Vizier who^" +
		"betrayed the^" +
		"Maharajah and^" +
		"allowed the Persian^" +
		"army to sack^" +
		"the palace. When^" +
		"the palace was^" +
		"plundered, the^" +
		"Vizier asked the^" +
		"Prince to steal a^" +
		"magic Dagger which^" +
		"was locked up in^" +
		"the Maharajah's^" +
		"vaults, under^" +
		"heavy guard. Little^" +
		"did the prince^" +
		"know, however, that^" +
		"the Vizier had his^" +
		"greedy eye on quite^" +
		"another prize: ^" +
		"the Sands of Time!";
	
	/**
	 * Shown after the results of the last level; a key on its last page returns to the main menu.
	 */
	final String endingText =
		"And so it was that^" +
		"the Prince's Dagger^" +
		"struck home and the^" +
		"Vizier breathed his^" +
		"last. The Sands of^" +
		"Time came back to^" +
		"bless the people of^" +
		"India. And long may^" +
		"those good souls^" +
		"continue to live in^" +
		"peace and felicity,^" +
		"for our hero, the^" +
		"Prince, dwells on,^" +
		"forever in their^" +
		"hearts!";

	/**
	 * Indexed by the score divided by 100 and capped at 4, so 250 gives "Expert" and anything from
	 * 400 up gives "Grand Master".
	 */
	final String[] rankNames =
	{
		"Qualified",
		"Skilled",
		"Expert",
		"Master",
		"Grand Master",
	};
	
	// are we in the process of drawing the screen?
	static byte paintDone;
	/**
	 * True while paint runs; the loop thread asks for no repaint meanwhile.
	 */
	static boolean painting = false;

	// graphics of the scrolling level buffer
	private static Graphics bufferGraphics;	
	
	// game state
	static long elapsedSeconds = 0, levelTicks = 0;
	/**
	 * Time the pause menu opened; Resume adds the span since then to totalPausedTime.
	 */
	static long pauseStart = 0;
	/**
	 * The loop runs while this is nonzero. "Yes" in the quit dialog and key code -11 set it to 0,
	 * after which run tells the MIDlet it is destroyed.
	 */
	static byte running = 1;
	/**
	 * 0 play, 1 quit dialog, 2 main menu, 3 pause menu, 4 loading, 5 level won, 6 splash, 7 reset
	 * dialog, 8 level select, 9 intro story, 10 ending story, 11 controls, 12 about, 13 level
	 * failed, 14 legal pages. nextState is where the quit dialog returns on "No".
	 */
	static int gameState, nextState;	
	/**
	 * selectedLevel is zero-based; loadedLevel is -1 when no level is loaded; pauseMenuIndex is -1
	 * outside the pause menu.
	 */
	static int selectedLevel, loadedLevel, menuIndex,
		pauseMenuIndex = -1;
	/**
	 * Each point costs 30 points of score in finishLevel; cleared when a level starts.
	 */
	static int hurtPoints;
	
	/**
	 * Set to the level start time when play begins, then increased by the length of each pause.
	 */
	static long totalPausedTime = 0;
	public static long lastFpsTime = 0;
	static long currentTime = 0;
	static long fps = 0;
	static long frameLimitMs = 80; 
	
	/**
	 * One byte per level, 1 once the level has been won; the menu, Continue and level select read
	 * it, and it is saved in bytes 10 to 17.
	 */
	static byte[] levelCompleted = new byte[8];
	
	/**
	 * pageOffset counts the '^'-separated lines already paged past; pagesShown counts page turns;
	 * lastPage is set by drawWrappedText when the text ends on the page just drawn.
	 */
	static int pageOffset, pagesShown = 0;
	static boolean lastPage;
	
	// sound
	private static AudioClip[] sounds;	
	/**
	 * Index of the last clip started, or -1 after a stop; begins at 0, so the first playSound
	 * calls stop on clip 0.
	 */
	private static int playingSound;	
	
	// settings
	static byte soundOn = 1, hintsOn = 1;
	
	// ------------------------------------------------------------------------
	static byte[] saveBuffer = new byte[50];
	
	// best score of each of the 8 levels
	static short[] levelScores = new short[8];

	// frame timing
	static long prevTime, now;
	/**
	 * Start time of the current frame; run waits until frameDelay ms have passed since it.
	 */
	static long lastFrameTime;

	// intro
	static long introStart;
	/**
	 * Frames painted since the splash began; drawMenu blinks the cursor from it.
	 */
	static long frameCount;
	
	/**
	 * Frames each legal page stays before it turns by itself; raised from 20 to 30 after the
	 * second turn.
	 */
	static int frameLimit = 20;
	/**
	 * frameDelay is the minimum gap between frames in ms, so 70 allows about 14 frames a second.
	 */
	static int frameRate = 20, frameDelay = 70;
	/**
	 * Per-level points added to each level's score.
	 */
	final static int timeBonus[] = {50, 60, 60, 70, 100,160,160, 220}; 
	/**
	 * paint draws nothing until initGame has finished.
	 */
	static boolean initialized;

	/**
	 * Current soft-key commands; commandAction maps them to key codes -6 and -7.
	 */
	static Command leftCommand = null, rightCommand = null;
	/**
	 * Labels of those commands, null once cleared so the next setSoftKeys call always rebuilds.
	 */
	static String leftLabel = null, rightLabel = null;
	static Pop2MIDlet midlet;

	/**
	 * When true the loop sleeps 20 ms per pass and paints nothing; pauseGame sets it outside play.
	 */
	static boolean suspended = false;

	// scrolling level buffer
	static Image levelBuffer;
	/**
	 * Tiles across one row of the tile sheet; drawTiles splits a tile number into sheet row and
	 * column with it.
	 */
	static int tilesPerRow;
	/**
	 * Range of tile columns and rows the level buffer now holds, inclusive: first column, last
	 * column, first row, last row.
	 */
	static int bufferScrollX, bufferRight, bufferScrollY, bufferBottom;
	/**
	 * Pixel size of the level buffer: 144 by 112 with 8-pixel tiles.
	 */
	static int bufferWidth, bufferHeight;
	
	// ------------------------------------------------------------------------
	public GameScreen(Pop2MIDlet passed)
	{
		midlet = passed;

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		lineHeight = 14;
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		initialized = false;

		// Soft-key commands added later by setSoftKeys reach commandAction through this listener.
		this.setCommandListener(this);
	}
	
	// ------------------------------------------------------------------------
	static void initGame()
	{
		newGameRequested = false;
		hudDirty = false;
		
		// The Level must exist before loading, because unloadLevel and readScene call into it.
		level = new Level();
		resetInput();

		// Only the cursor sheet and the portrait load now; sprite and tile sheets wait for the
		// first level load.
		loadImages(true);

		loadSounds();
		System.gc();
		// Reads the saved record, or creates the record store and clears progress when none is
		// stored; it has to run before menuIndex is chosen below.
		loadProgress();

		System.gc();

		loadedLevel = -1;
		// The first logo goes into images[0]; the splash state draws it once and drops it.
		loadImage(0, "/gameloft.png");
		gameState = 6;

		introStart = System.currentTimeMillis();
		frameCount = 0;
		
		// Starting entry: New Game with no progress, Levels once the last level is completed
		// (Continue is hidden then), and Continue otherwise.
		if(levelCompleted[0] == 0) { menuIndex = 0; }
		else if(levelCompleted[7] > 0) { menuIndex = 2; }
		else { menuIndex = 1; }
		
		initialized = true;
	}

	// ------------------------------------------------------------------------
	public void run()
	{
		Thread t = Thread.currentThread();
		
		gameState = 6;

		initGame();

		suspended = false;
		lastFrameTime = System.currentTimeMillis();

		// Each pass either sleeps or makes one frame. Game logic runs inside paint, so repaint
		// followed by serviceRepaints performs a full update and draw before the loop goes on.
		while(running != 0)
		{			
			try {
				// flag indicates the game is stopped
				if(suspended == true) { Thread.yield(); Thread.sleep(20); continue; }
				
				prevTime = now;
				long time = System.currentTimeMillis();
				
				// wait until the frame delay has passed
				if((time - lastFrameTime) < frameDelay)
				{
					Thread.yield(); Thread.sleep(5); 
					continue;
				}
				else
				{
					// The next frame is due frameDelay ms after this one began; with 70 ms, a
					// frame starting at 1000 lets the next run at 1070 or later.
					lastFrameTime = time;
				}

				now = time;
				
				if(painting == false)
				{
					this.repaint();
					this.serviceRepaints();

					++frameCount;
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		// Reached only after running drops to zero.
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}
	 
	// -------------------------------------------------------------------------
	static void pauseGame()
	{
		// In play, opens the pause menu on its first entry and records when, so Resume can add the
		// pause length to totalPausedTime.
		if(gameState == 0)
		{
			pauseMenuIndex = 0;		
			gameState = 3;
			pauseStart = now;
		}
		// outside the game the main loop is suspended instead
		else
		{
			suspended = true;
		}
	}

	static void finishLevel(boolean won)
	{
		// On a win, marks the level done, turns levelTicks into seconds and scores it, replacing
		// any stored score. Example: level 0 in 1200 ticks with 2 hurt points gives 120 s and 500
		// - 120 - 60 + 50 = 370 points.
		if(won)
		{
			levelCompleted[selectedLevel] = 1;
			elapsedSeconds = (levelTicks / 10);
			levelScores[selectedLevel] = (short)(500 - elapsedSeconds - (30 * hurtPoints) + timeBonus[selectedLevel]);
			
			// clamping the score
			if(levelScores[selectedLevel] < 0) { levelScores[selectedLevel] = 0; }
			playSound(8, 1);
			// Saved only on a win, so a failed level leaves the record unchanged.
			saveProgress();
			gameState = 5;
		}
		else
		{
			gameState = 13;
		}
	}
	
	// method to interpret the various input methods and update 'keyPulse'
	//  so all input still works as expected for slow and fast machines
	static void updateKeys()
	{
		long timeDiff;
    	++frameCounter;
    	// keyPulse per key: 0 not down, 1 first frame down, 2 held, 3 held after a quick second
    	// tap of left or right.
    	pressedKey = -1;
    	
    	// accept all new simulated presses
        for(byte index = 0; index < 7; ++index)
        {
        	// button down?
            if(keyDown[index] == 1)  
            {
            	// and were we pressing it last frame?
            	if(prevKeyDown[index] == 1)
            	{
            		// always a hold, except for left and right which can be double tapped
            		if(index != 2 && index != 3)
            		{
            			keyPulse[index] = 2;
            		}
            		else
            		{
                        // A double tap needs the last two presses both on this key, with press
                        // times 100 to 350 ms apart. Presses at 1000 and 1200 ms give 3 on the
                        // held frames of the second press; presses at 1000 and 1050 ms give a
                        // plain hold.
                        timeDiff = keyTime - prevKeyTime;

                    // pressed same key
                        if(lastKeyIndex == index && prevKeyIndex == index &&
                            timeDiff < 350 && timeDiff > 100)
                        {
                            keyPulse[index] = 3;    // tap
                        }
                        else
                        {
                            keyPulse[index] = 2;    // hold
                        }
            		}
                }
            	else
            	{
            		// new press
                    keyPulse[index] = 1;
            	}
                        
            	// Later indexes overwrite earlier ones, so with several keys down pressedKey ends
            	// as the highest index among them.
            	pressedKey = index;
            }
            else 
            { 
            	// key not pressed
            	keyPulse[index] = 0; 
            }
            
        	// store whether this key was down this frame for next update
            prevKeyDown[index] = keyDown[index];
        }
	}

	// -------------------------------------------------------------------------
    static void updateState() 
    {    
    	// A lock from the previous frame ends here; states that need it again, such as the legal
    	// pages, set it anew.
    	if(inputLocked) { inputLocked = false; }
    	
        // Pulses are worked out once per frame, before any state reads them.
        updateKeys();
        
        switch(gameState) 
        {
        	case 0:
        		if(newGameRequested)
		        {
		        	// finishLevel saves progress before the counters below are set to 1.
		        	finishLevel(true);
		        	gameState = 5;
		        	for(int index = 0; index < 10; ++index) { Player.counters[index] = 1; }
		        	newGameRequested = false;
		        }
		        else
		        {
        			// The right soft key pauses even while a hint is up; while a hint is shown
        			// (pendingMessage >= 0) the level is frozen.
        			if(keyPulse[6] >= 1) { pauseGame(); }
        			else
        			{
        				// no player notification?  update level
        				if(pendingMessage < 0) { level.update(); }
        			}
		        }
        		break;

        	case 1: // quit dialog
                // Left soft ("No") returns to the state that opened the dialog; right soft or
                // center ("Yes") stops the main loop.
                if(keyPulse[5] >= 1)
                { 
					clearSoftKeys();
                	gameState = nextState; 
                }
                else if(keyPulse[6] >= 1 || keyPulse[4] >= 1) { running = 0; }
        		break;
        		
        	case 2: // main menu
				// Called every frame, but setSoftKeys rebuilds the commands only when a label
				// changes.
				setSoftKeys("", "Select");

                if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
                {
                	switch(menuIndex)
                	{
	                	case 0: // new game
                    		// With progress on record, a new game first asks to reset data;
                    		// otherwise it goes straight to the intro story, whose last page
                    		// clears progress.
                    		if(levelCompleted[0] > 0) 
                    		{ 
                    			gameState = 7; 
                    		}
                    		else
                    		{
								pageOffset = 0;
                    			gameState = 9; 
							}

                        	// The highlight moves to the next entry, jumping from 1 to 3 while no
                        	// level is completed, because Continue and Levels are hidden then.
                        	menuIndex++;
                        	if(levelCompleted[0] == 0)
                        	{
	                            switch (menuIndex)
	                            {
	                                // skip 1(continue) and 2(levels)
	                            	case 1:
	                            		menuIndex = 3;
	                            		break;
	                            		
	                            	case 2:
	                            		menuIndex = 3;
	                            		break;
	                            }
                        	}
                            break;
                            
	                	case 1: // continue
                    		// Picks the first level without a completion mark; if all eight are
                    		// completed, selectedLevel keeps its old value.
                    		for(int index = 0; index < 8; ++index) { if(levelCompleted[index] == 0) { selectedLevel = index; break; } }
	                    	gameState = 4;
	                        // Starting the loader at step 0 makes it unload the current level
	                        // first.
	                        loadStep = 0;
	                        break;
	                        
	                	case 2: // levels
	                		gameState = 8;
	                		break;
	                		
	                	// Flips between 1 and 0; the setting is written only by the next
	                	// saveProgress call.
	                	case 3: hintsOn = (byte)(1 - hintsOn); break;
	                	case 4: soundOn = (byte)(1 - soundOn); break;
	                	
	                	case 5: // controls
	                		pageOffset = 0;
	                		gameState = 11;	                		
	                		break;
	                		
	                	case 6: // about
		                    pageOffset = 0;
	                		gameState = 12;	                		
	                		break;
	                		
	                	case 7: // exit
			                // "No" in the quit dialog comes back to the main menu.
			                nextState = 2; 
        			    	gameState = 1;
			                break;
	                }

			    	// Clearing input after an action keeps the same press from being read again by
			    	// the next state.
			    	playSound(11, 1);
	                resetInput();
                	break;
                }
                
                // Only fresh presses move the highlight, not holds. Up or left steps back with
                // wrap-around and then skips hidden entries: from Hints (3) with no progress it
                // reaches 2, which is hidden, so it lands on New Game (0).
                if(keyPulse[0] == 1 || keyPulse[2] == 1) 
                { 
			    	playSound(9, 1);
                	menuIndex = (menuIndex + 8 - 1) % 8; 
                    if(levelCompleted[0] == 0) { switch (menuIndex) { case 1 : menuIndex = 0; break;     case 2 : menuIndex = 0; break;} }                        
                    if(menuIndex == 1 && levelCompleted[7] > 0) { menuIndex = 0; }
                }
                else if(keyPulse[1] == 1 || keyPulse[3] == 1) 
                { 
			    	playSound(9, 1);
                	// Down or right steps forward the same way: from New Game with no progress it
                	// reaches 1, which is hidden, so it jumps to Hints (3).
                	menuIndex = (menuIndex + 1) % 8; 
                    if(levelCompleted[0] == 0) { switch (menuIndex) { case 1 : menuIndex = 3; break;     case 2 : menuIndex = 3; break;} }                        
                    if(menuIndex == 1 && levelCompleted[7] > 0) { menuIndex = 2; }
                }
        		break;
        		
        	case 3: // pauseMenu
				setSoftKeys("", "Select");

                if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
                {
                	switch(pauseMenuIndex)
                	{
	                	case 0: // resume
	                        pauseMenuIndex = -1;
	                        gameState = 0;
							setSoftKeys("", "Menu");
	                        // Adds how long the game sat paused.
	                        totalPausedTime += (now - pauseStart);
	                		break;

	                	case 1: hintsOn = (byte)(1 - hintsOn); break;
	                	case 2: soundOn = (byte)(1 - soundOn); break;
	                	case 3: // exit
				                // "No" brings back the pause menu, and the level stays drawn
				                // behind the dialog because pauseMenuIndex is still set.
				                nextState = 3; 
		        			    gameState = 1;
				                break;

	                	case 4: // menu
			                // The level data stays loaded; the next load frees it at step 0.
			                pauseMenuIndex = -1;
	                        gameState = 2;
			                break;
	                }

			    	playSound(11, 1);
	                resetInput();
                	break;
                }
                
                if(keyPulse[0] == 1 || keyPulse[2] == 1) 
                { 
			    	playSound(9, 1);
                	// Adding 4 before the modulo steps back without going negative, so 0 becomes
                	// 4.
                	pauseMenuIndex = (pauseMenuIndex + 5 - 1) % 5; 
                }
                else if(keyPulse[1] == 1 || keyPulse[3] == 1) 
                { 
			    	playSound(9, 1);
                	pauseMenuIndex = (pauseMenuIndex + 1) % 5; 
                }
        		break;
        		
        	case 4: // level loading, one step per frame
				// Each step runs in its own frame, so the loading screen and its bar redraw
				// between steps; paint shows loadStep * 2 out of 20.
				switch(loadStep)
				{
				case 0:
					// Frees the previous map and level data before anything new is allocated.
					unloadLevel();
					System.gc();
				    try{Thread.yield(); } catch (Exception e) { e.printStackTrace(); }

					++loadStep;
					break;

				case 1:
					// Drops the menu and story images and the level buffer to make room for the
					// sprite sheets.
					loadImageSet(0);
					++loadStep;
					break;
					
				case 2:
					System.gc();
				    try{Thread.yield(); } catch (Exception e) { e.printStackTrace(); }

					++loadStep;
					break;
					
				case 3:
					// Must be set before step 8, which picks the tile sheet from it.
					tileSet = tileSetIds[selectedLevel];
					
					loadCursorImages(false);
					++loadStep;
					break;						

				case 4:
					loadPrinceFace(false);
					++loadStep;
					break;						
					
				case 5:
					loadPrinceImages(false);
					++loadStep;
					break;
					
				case 6:	
					loadSandmanImages(false);
					++loadStep;
					break;
					
				case 7:
					loadSandImages(false);
					++loadStep;
					break;
					
				case 8:
					loadTileImages(false);					
					++loadStep;
					break;
					
				case 9:
					// A failed load returns to the menu; loadLevel has already asked the MIDlet to
					// be destroyed.
					if(loadLevel() == false)
					{
						gameState = 2;
					}
					else
					{
						++loadStep;
					}
					break;
					
				case 10:				
					// loadLevel sets loadedLevel after any clamping of selectedLevel, so the two
					// match after a successful load.
					if(loadedLevel == selectedLevel)
					{
						// Creates the level buffer now that the map and tile sheet exist; it is
						// marked dirty, so the first frame of play draws all of it.
						loadImageSet(1);
						level.reset();

						clearBorders();
						drawIcon(1);
	
						gameState = 0;
						
						setSoftKeys("", "Menu");
						pendingMessage = -1;
						messageChar = -1;
						messageTimer = 0;
						
						hurtPoints = 0;
						totalPausedTime = now;
						levelTicks = 0;
						resetInput();

						playSound(7, 1);
					}
					else
					{
						gameState = 2;
					}
					
					// firstPlay ends true only when the selected level has no completion mark.
					firstPlay = true;
					
					switch(selectedLevel)
					{
					case 0: if(levelCompleted[0] > 0) { firstPlay = false; } break;
					case 1: if(levelCompleted[1] > 0) { firstPlay = false; } break;
					case 2: if(levelCompleted[2] > 0) { firstPlay = false; } break;
					case 3: if(levelCompleted[3] > 0) { firstPlay = false; } break;
					case 4: if(levelCompleted[4] > 0) { firstPlay = false; } break;
					case 5: if(levelCompleted[5] > 0) { firstPlay = false; } break;
					case 6: if(levelCompleted[6] > 0) { firstPlay = false; } break;
					case 7: if(levelCompleted[7] > 0) { firstPlay = false; } break;
					}					
					++loadStep;
					break;
					
				// Any step past the end starts the sequence again.
				default:
					loadStep = 0;
					break;
				}
        		break;
        	
        	case 5: // level finished "select" menu
                if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
                {
            		// After the last level, Next plays the ending story and moves selectedLevel
            		// back to the first level.
            		if(selectedLevel == 7) 
	                { 
            		    selectedLevel = 0;
						pageOffset = 0;
        			    resetInput();
		            	gameState = 10;
					    playSound(14, 1);
                	}
                	else
                	{
	                    System.gc();
                		// Otherwise Next loads the following level.
                		++selectedLevel; 
                		
	                	gameState = 4;
		                loadStep = 0;
                	}
                }
                else if(keyPulse[5] >= 1)
                { 
                	// Left soft ("Menu") also advances selectedLevel before going to the menu;
                	// after the last level no Menu label is shown and it does nothing.
                	if(selectedLevel != 7) 
	                { 
                		++selectedLevel; 
					
       					clearSoftKeys();
                    	gameState = 2; 
                	}
                }
        		break;

        	case 6: // splash screen, handled in paint()
        		break;
        		
        	case 7: // reset data? dialog
				
                // "Yes" shows the intro story; progress is cleared only when its last page is
                // passed.
                if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
                {
                	pageOffset = 0;
		    		gameState = 9;
		    		resetInput();
					clearSoftKeys();
                }
                else if(keyPulse[5] >= 1)
                {
					clearSoftKeys();
                	gameState = 2;
                }
        		break;

        	case 8: // level selection
				// With progress, only completed levels can be highlighted or started; without any,
				// every key goes back to the menu.
				if(levelCompleted[0] > 0)
				{
					if(keyPulse[5] >= 1)
					{
				    	playSound(11, 1);
						clearSoftKeys();
						gameState = 2;
					}
					else if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
					{
						// Choosing a level without a completion mark does nothing but clear input.
						if(levelCompleted[selectedLevel] > 0)
						{
					    	playSound(11, 1);
							gameState = 4;
							loadStep = 0;
						}
						resetInput();
					}
					else if(keyPulse[0] == 1)
					{
				    	playSound(9, 1);
						// Moves up one level, wrapping from the first to the eighth, but only onto
						// a completed level.
						int index = (selectedLevel + 8 - 1) % 8;
						if(levelCompleted[index] > 0)
						{
							selectedLevel = index;
						}
					}
					else if(keyPulse[1] == 1)
					{
				    	playSound(9, 1);
						int index = (selectedLevel + 1) % 8;
						if(levelCompleted[index] > 0)
						{
							selectedLevel = index;
						}
					}
				}
				else
				{
					if(keyPulse[5] >= 1)
					{
				    	playSound(11, 1);
						clearSoftKeys();
						gameState = 2;
					}
					else if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
					{
				    	playSound(11, 1);
						clearSoftKeys();
						gameState = 2;
					}
					else if(keyPulse[0] == 1)
					{
				    	playSound(11, 1);
						clearSoftKeys();
						gameState = 2;
					}
					else if(keyPulse[1] == 1)
					{
				    	playSound(11, 1);
						clearSoftKeys();
						gameState = 2;
					}
				}
        		break;
        		
        	case 9: // story part 1
				setSoftKeys("","Next");

				// lastPage comes from the previous paint of this screen, so the key must be
				// pressed while the last page is on show.
				if(lastPage && pressedKey != -1)
				{
					// Clears completion marks and counters before level 0 loads; scores and
					// settings are kept.
					resetProgress();
					selectedLevel = 0;
					gameState = 4;
					loadStep = 0;
				}
        		break;
        		
        	case 10: // story part 2
	        	if(lastPage && pressedKey != -1)
	        	{
					resetInput();
		    		clearSoftKeys();
			    	gameState = 2;
			    	// Back to the menu with the highlight on Levels.
			    	menuIndex = 2;
			    }
        		break;
        		
        	case 11: // controls
        	case 12: // about
				if(12 == gameState)
				{
					if(lastPage == false)
					{
						setSoftKeys("","Next");
					}
					else
					{
						setSoftKeys("","Back");
					}
				}
				else
				{
					if(lastPage == false)
					{
						setSoftKeys("","Next");
					}
					else
					{
						setSoftKeys("","Back");
					}				
				}
				
	        	// Leaving locks input and starts the 70 ms skip in paint, so the key that closed
	        	// the page does not also act in the menu.
	        	if(lastPage && pressedKey != -1)
	        	{
					resetInput();
					inputLocked = true;
					transitionStart = System.currentTimeMillis();
					gameState = 2;
			    }
        		break;

        	case 13: // level failed
                if(keyPulse[6] >= 1 || keyPulse[4] >= 1)
                {
                	gameState = 4;
			    	loadStep = 0;
                }
                else if(keyPulse[5] >= 1)
                { 
					resetInput();
					clearSoftKeys();
					gameState = 2; 
                }
        		break;
        		
        	case 14: // legal text and second logo
	        	// Keeps key events out while the legal pages turn by themselves.
	        	inputLocked = true;

				// resetInput runs on every page turn and zeroes frameCounter, so each page stays
				// frameLimit frames.
				if(frameCounter > frameLimit)
				{
					frameCounter = 0;
					
					if(lastPage)
					{
						images[1] = null;
						resetInput();
						gameState = 2;
				    	playSound(12, 1);
					}
					else
					{
						// turn the page automatically
						pressedKey = 4;
					}

					// From the second page turn onward, pages stay 30 frames instead of 20.
					if(pagesShown > 1)
					{
						frameLimit = 30;
					}
				}
        		break;
        }

        // reset keys after trigger
    	keyDown[6] = 0; keyDown[5] = 0;
    }

	// -------------------------------------------------------------------------
	public void paint(Graphics g) 
	{
		if(GameFlags.showFps) 
		{ 
			currentTime = System.currentTimeMillis();
			
			// fps is 1000 divided by the ms since the previous paint, so an 80 ms gap gives 12.
			if(currentTime != lastFpsTime) { fps = (1000 / (currentTime - lastFpsTime)); }
			
			lastFpsTime = currentTime;
		}

		// Nothing is drawn before initGame finishes.
		if(null == g || initialized == false) { return; }

		// skip painting for 70 ms after a screen change
		if(inputLocked == true && transitionStart != 0)
		{
			// After 70 ms from the transition, input unlocks and keys pressed meanwhile are
			// dropped; until then the whole frame is skipped, state update included.
			if((System.currentTimeMillis() - transitionStart) > 70)
			{
				inputLocked = false;
				transitionStart = 0;
				resetInput();
			}
			
			return;
		}
		
		int x = 0, y = 0;
		
		painting = true;

		// graphics is only valid during paint()
	    graphics = g;

		// State logic runs first and the drawing below uses the state it leaves, so a change made
		// there is drawn in this same frame.
		updateState();
        switch(gameState) 
        {
        	case 0: // in game
        	case 1: // quit dialog
        	case 3: // pause menu

        		// hudDirty stays set while a hint is shown, so the top and bottom bars and the
        		// portrait are redrawn each frame and hint text does not pile up.
        		if(hudDirty)
                { 
                    clearBorders();
                    drawIcon(1); 
                }
				
                // Only frames of actual play count towards the level time.
                if(gameState == 0) { ++levelTicks; }
				
                // A quit dialog opened from the main menu has no level behind it and gets the
                // plain background; from the pause menu the level is drawn.
                if(gameState == 1 && pauseMenuIndex < 0)
                {
					drawBackground(1);
				}
				else
				{
					// update camera coordinates first if we're drawing the level
					updateCamera(Level.cameraX, Level.cameraY);
					level.paint();
				} 
        		
        		if(gameState == 1)
        		{
					graphics.setFont(largeFont);
					lineHeight = 18;
					drawText("Do you want to", 64, 50 - lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
					drawText("quit game?", 64, 50, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
					setSoftKeys("No", "Yes");
        		}
        		// draw level overlay
        		else if(gameState == 0)
        		{
                	if(pendingMessage >= 0)
                	{
						hudDirty = true;
                		Font font = smallFont;
                		// The hint uses a small proportional font, and smallFont is put back right
                		// after.
                		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                		graphics.setFont(smallFont);
                		
                    	// Draws line messageChar of the hint at the bottom; returns true once
                    	// messageChar is past the last line.
                    	boolean complete = drawTextPage(texts[pendingMessage], messageChar);
                		smallFont = font;
                		graphics.setFont(smallFont);
                        
                    	if(complete == true)
                    	{						
							// A finished hint lets the level update again and locks input for 70
							// ms, so the last press does not also act in play.
							hudDirty = false;
                    		
                    		if(pendingMessage == 6)
                    		{
                    			playSound(11, 1);
                    		}
                    		
                        	pendingMessage = -1;
                        	messageChar = -1;
                        
							inputLocked = true;
							transitionStart = System.currentTimeMillis();
						}
						else if(messageTimer == 0 && pressedKey > -1 && pressedKey != 6)
						{
							messageChar++;
						}
						else if(now > messageTimer)
						{
							// Passing the timer clears it, so the next key can advance the hint.
							messageTimer = 0;
						}

                    	// Input is cleared on every hint frame, so each advance needs a new press.
                    	resetInput();
                	} 
        		}
        		// draw pause overlay
        		else
        		{
        			graphics.setFont(largeFont);
					lineHeight = 18;
					drawText("LEVEL " + (selectedLevel + 1), 64, 50 - lineHeight, 0xfefefe, 0, Graphics.TOP | Graphics.HCENTER);
					drawText("PAUSE", 64, 52, 0xfefefe, 0, Graphics.TOP | Graphics.HCENTER);
                    drawMenu(80, pauseMenuIndex, 0xfefefe);        			
        		}
        		break;
        		
        	case 2: // main menu
        		
                // fix glitches
                if(menuIndex == 1 && levelCompleted[7] > 0) { menuIndex = 2; }

                drawBackground(2);
                // The main menu shows only the highlighted entry, at y 100.
                drawMenu(100, menuIndex, 0xffe45f);
        		break;
        		
        	case 4: // loading
                drawBackground(2);
        		graphics.setFont(smallFont);
				lineHeight = 14;

				drawText("Level " + (selectedLevel + 1), 64, 70, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
				drawText("Loading...", 64, 90, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
				// Swaps in blank soft keys and clears them again, pausing about 100 ms on every
				// loading frame.
				showLoadingScreen();
                // Steps 0 to 10 map to 0 to 20 out of 20, so the bar is full at step 10; step 5
                // gives 10 * 96 / 20 = 48 pixels.
                drawProgressBar(loadStep * 2, 20);
        		break;
        		
        	case 5: // level finished
                drawBackground(1);
        		graphics.setFont(smallFont);
				lineHeight = 14;
				x = 30;

				drawText("TIME:  ", x, 40 - lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.LEFT);
				drawText("HURT:  ", x, 40, 0xfefefe, -1, Graphics.TOP | Graphics.LEFT);
				drawText("SCORE: ", x, 40 + lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.LEFT);

				
				// Values are right-aligned at x 98, facing the labels at x 30.
				drawText(elapsedSeconds + "s", 128 - x, 40 - lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.RIGHT);
				drawText(hurtPoints + "", 128 - x, 40, 0xfefefe, -1, Graphics.TOP | Graphics.RIGHT);
				drawText(levelScores[selectedLevel] + "", 128 - x, 40 + lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.RIGHT);

				// Rank index is the score in hundreds, capped at 4; 370 gives 3, "Master".
				y = (levelScores[selectedLevel] / 100);
				
				if(y > 4) { y = 4; }
				
				// The rank blinks, shown during the later half of each second.
				if((now % 1000) > 500)
				{
					drawText(rankNames[y], 64, 40 + (lineHeight * 2), 0xfefe00, -1, Graphics.TOP | Graphics.HCENTER);
				}
				
				if(selectedLevel == 7)
				{
        			setSoftKeys("","Next");
				}
				else
				{
        			setSoftKeys("Menu","Next");
				}
        		break;
        		
        	case 6: // splash screen
                // The logo is drawn once and released; later splash frames draw only the footer.
                if(images[0] != null)
                {
              		g.setClip(0, 0, 128, 140);
                	
                  	g.setColor(0xffffff);
                  	g.fillRect(0, 0, 128, 140);
                  	g.drawImage(images[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                  	
                  	images[0] = null;
                }
                  	
				// After any key or two seconds, the second logo loads and the legal pages start
				// with a fresh page count.
				if(pressedKey != -1 || (System.currentTimeMillis() - introStart) > 2000)
				{
					resetInput();
					
					images[0] = null;
					loadImage(1, "/ubilogo.png");
					introStart = System.currentTimeMillis();
					pagesShown = 0;
					gameState = 14;
					
				}
				
				drawFooter();
        		break;
        		
        	case 7: // reset data? screen
                drawBackground(1);
        		graphics.setFont(smallFont);
				lineHeight = 14;

				drawText("Do you want to", 64, 50 - lineHeight, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
				drawText("reset data?", 64, 50, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
				setSoftKeys("No","Yes");
        		break;
  
        	case 8: // level selection
                drawBackground(1);
                
                if(levelCompleted[0] == 0)
                {
                	drawLevelList(0);
			    	setSoftKeys("Menu","Back");
                }
                else
                {
                	drawLevelList(0);
			    	setSoftKeys("Menu","Select");
                }
        		break;
        		
        	case 9: // story part 1
                drawBackground(1);

                // back up the font then use a smaller font
        		Font font = smallFont;
        		// drawText sets no font, so the font set on graphics here is the one the page text
        		// uses; smallFont is swapped only meanwhile.
        		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        		graphics.setFont(smallFont);
				lineHeight = 14;
				
				drawWrappedText(introStory);
				
                // restore original font
        		smallFont = font;
        		break;
        		
        	case 10: // story part 2
                drawBackground(1);

                // back up the font then use a smaller font
        		font = smallFont;
        		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        		graphics.setFont(smallFont);
				lineHeight = 14;
				
				drawWrappedText(endingText);
				
                // restore original font
        		smallFont = font;
        		break;
        		
        	case 11: // controls
                drawBackground(1);

                // back up the font then use a smaller font
        		font = smallFont;
        		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        		graphics.setFont(smallFont);
				lineHeight = 14;
				
				drawWrappedText(controlsText);
				
                // restore original font
        		smallFont = font;
        		break;

        	case 12: // about
                drawBackground(1);

                // The version is inserted between the support text and the credits.
                String version = midlet.getAppProperty("MIDlet-Version");
                
                // back up the font then use a smaller font
        		font = smallFont;
        		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        		graphics.setFont(smallFont);
				lineHeight = 14;
				
        		// smallFont is put back before drawing, but graphics keeps the small proportional
        		// font, which the page text uses.
        		smallFont = font;

                drawWrappedText(supportText + version + creditsText);
        		break;
        		
        	case 13: // Level Failed screen

                drawBackground(1);

        		graphics.setFont(largeFont);
				lineHeight = 18;
				drawText("Level Failed", 64, 50, 0xfefefe, -1, Graphics.TOP | Graphics.HCENTER);
				setSoftKeys("Menu","Again");
        		break;


        	case 14: // legal text and second logo
				drawBackground(0);
				
				// The legal pages use a 9-pixel line step and 13 lines a page; the defaults are
				// set back afterwards.
				smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				lineHeight = 9;
        		graphics.setFont(smallFont);
				
				drawWrappedText(legalText);

				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				lineHeight = 14;
        		graphics.setFont(smallFont);

				if(lastPage)
				{
					// The second logo appears under the last page.
					drawIcon(2);
				}
				
        		break;        		        		
        }

        if(GameFlags.showFps) 
        { 
	        graphics.setClip(0, 0, 128, 140);
        	graphics.setFont(smallFont);
        	x = graphics.getColor();
        	graphics.setColor(0xffffff);
        	graphics.drawString("FPS:" + fps, 0, 22, 0); 
        	graphics.setColor(x);
        }

        // signal complete and release the graphics
        paintDone = 1;
        // Cleared so drawing helpers called outside paint, such as drawFooter from clearSoftKeys,
        // do nothing.
        graphics = null;
		painting = false;		
	}

	// -------------------------------------------------------------------------
	static void drawText(String str, int x, int y, int fill, int outline, int anchor)
	{
		if(graphics == null) { return; }

		// Clip reset to the full 128 by 140 play area, since tile, buffer and cursor drawing leave
		// narrow clips behind.
		graphics.setClip(0, 0, 128, 140);

		// no draw outline?
		if(outline >= 0)
		{
			// draw the outline first
			graphics.setColor(outline);
			// An outline of -1 skips this; otherwise four copies offset by one pixel form a border
			// around the fill.
			graphics.drawString(str, x + 1, y, anchor);
			graphics.drawString(str, x - 1, y, anchor);
			graphics.drawString(str, x, y + 1, anchor);
			graphics.drawString(str, x, y - 1, anchor);
		}
		
		graphics.setColor(fill);
		graphics.drawString(str, x, y, anchor);
	}
	
	// 0 = black screen, 1 = story background, 2 = story background and menu parts
	// -------------------------------------------------------------------------
	private void drawBackground(int mode)
	{
		if(graphics == null) { return; }
		
		// Above 0 the story image is drawn; mode 2 adds a 128 by 31 band of the menu image at y 10
		// and a 65 by 10 piece at (31, 125).
		if(mode > 0) 
		{ 
			// Loads on demand; loadImageSet(3) does nothing when the story image is already
			// present.
			loadImageSet(3);
			graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			
			if(mode > 1) 
			{ 
				loadImageSet(2);
				
				graphics.setClip(0, 10, 128, 31);
		    	graphics.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
		    		
				graphics.setClip(31, 125, 65, 10);
				graphics.drawImage(images[2], 31, 125, Graphics.TOP | Graphics.LEFT);		
			}
		}
		else
		{
			graphics.setClip(0, 0, 128, 140);
		
			int color = graphics.getColor();
			graphics.setColor(0); 
		    graphics.fillRect(0, 0, 128, 140); 
			graphics.setColor(color);
		}
	}

	// -------------------------------------------------------------------------
	private void drawMenu(int y, int index, int color) 
    {
        // Draws only the highlighted entry at y - 5, with On or Off added to the toggles and a
        // black outline in the pause menu. index is wrapped first, so -1 shows the last entry.
        String textCurrent = "";
        
		graphics.setFont(largeFont);
		lineHeight = 14;

		// main game menu
		if(gameState == 2)
		{
			index = (index + 8) % 8;			
			textCurrent = mainMenuItems[index];
			    	
            // if its a "boolean choice" than add the "On"/"Off" to the string
            if (index == 3) { textCurrent += (hintsOn != 0 ? "On" : "Off"); }
                else if (index == 4) { textCurrent += (soundOn != 0 ? "On" : "Off"); }

			drawText(textCurrent, 64, y - 5, color, -1, Graphics.TOP | Graphics.HCENTER);			                
        }
        else
		{
			index = (index + 5) % 5;
			textCurrent = pauseMenuItems[index];

            // if its a "boolean choice" than add the "On"/"Off" to the string
            if (index == 1) { textCurrent += (hintsOn != 0 ? "On" : "Off"); }
                else if (index == 2) { textCurrent += (soundOn != 0 ? "On" : "Off"); }
			
			drawText(textCurrent, 64, y - 5, color, 0, Graphics.TOP | Graphics.HCENTER);			                
        }

		// The two cursor halves blink, five frames out of every ten, each clipped to a 5 by 9 box
		// on either side of the text.
		if((frameCount % 10) < 5)
		{
			//draw cursor
			graphics.setClip(17, y + 1 - 4, 5, 9);
           	graphics.drawImage(cursorImages[0], -22, (y + 1 - 69) - 4, Graphics.TOP | Graphics.LEFT);           	
			graphics.setClip(107, y + 1 - 4, 5, 9);
           	graphics.drawImage(cursorImages[0], 64, (y + 1 - 69) - 4, Graphics.TOP | Graphics.LEFT);           	
		}
	}
	
	// -------------------------------------------------------------------------
	private void drawLevelList(int y) 
    {
    	if(graphics == null) { return; }
    	
		String levelText;
		graphics.setFont(smallFont);
		int color, offset, count;
		lineHeight = 14;

		if(levelCompleted[0] == 0)
		{
			color = 0xfefe00;
			
			drawText("No Level Finished", 64, 50, color, -1, Graphics.TOP | Graphics.HCENTER);	                
			drawText("Please", 64, 50 + lineHeight, color, -1, Graphics.TOP | Graphics.HCENTER);	                
			drawText("Make a Try", 64, 50 + lineHeight + lineHeight, color, -1, Graphics.TOP | Graphics.HCENTER);	                
		}
		else
		{
			// find how many levels are done
			count = 0;
            // Counts completed levels from the first up to the first gap.
            for(int index = 0; index < 8; ++index) 
            { 
            	if(levelCompleted[index] == 0) { break; }
            	++count;
            }
            
            // Half the list height, so the list centres on y 70; three levels give offset 21 and
            // rows at 49, 63 and 77.
            offset = (lineHeight * count) >> 1;
            
            for(int index = 0; index < 8; ++index) 
            {
            	color = index == selectedLevel ? 0xfefe00 : 0x00fefe;
            	
            	if(levelCompleted[index] == 0) { break; }
				levelText = "Level " + (index + 1);
				
				drawText(levelText, 64, 70 - offset + (index * lineHeight), color, -1, Graphics.TOP | Graphics.HCENTER);	                
            }	
		}
    }

	// -------------------------------------------------------------------------
	private static void setSoftKeys(String leftKey, String rightKey)
	{
		// Input is locked while the commands are swapped, so keyPressed and commandAction drop
		// events; the earlier lock state is restored at the end.
		boolean locked = inputLocked;
		inputLocked = true;
		Displayable screen = Pop2MIDlet.gameScreen;

		try
		{
			// the labels are literals, so comparing references is enough
			if(leftKey != leftLabel || rightKey != rightLabel)
			{
				// remove if necessary
				if(leftCommand != null)
				{
					// Removing and re-adding both commands, with short sleeps between, happens
					// only when a label changed, so calling this every frame costs little.
					screen.removeCommand(leftCommand);

					leftLabel = null;
					leftCommand = null;
					
			    	System.gc();
		    		Thread.yield();
					Thread.sleep(10);
				}

				if(rightCommand != null)
				{
					screen.removeCommand(rightCommand);

					rightLabel = null;
					rightCommand = null;
					
			    	System.gc();
		    		Thread.yield();
					Thread.sleep(10);
				}

				leftLabel = leftKey;
				rightLabel = rightKey;
						
				// then add		
				leftCommand = new Command(leftKey, Command.SCREEN, 1);
				rightCommand = new Command(rightKey, Command.SCREEN, 1);			
	    		Thread.yield();
				Thread.sleep(10);

				screen.addCommand(leftCommand);
				screen.addCommand(rightCommand);
	    		Thread.yield();
				Thread.sleep(10);
			}
		}
		catch (Exception e){ e.printStackTrace(); }

		// restore the previous lock state
		inputLocked = locked;
	}
	
	// -------------------------------------------------------------------------
	private static void clearSoftKeys()
	{
		boolean locked = inputLocked;
		inputLocked = true;
		Displayable screen = Pop2MIDlet.gameScreen;

		// remove if necessary
		if(leftCommand != null) { screen.removeCommand(leftCommand); }
			
		if(rightCommand != null) { screen.removeCommand(rightCommand); }			
			
		// With the labels cleared, the next setSoftKeys call rebuilds even for the same labels.
		leftLabel = null;
		rightLabel = null;
		leftCommand = null;
		rightCommand = null;

		try {System.gc(); Thread.yield();} catch (Exception e){ e.printStackTrace(); }

		System.out.println("clearOption()");
   
		// Repaints the footer bar under the removed labels; does nothing outside paint.
		drawFooter();
		
		// restore the previous lock state
		inputLocked = locked;
	}
	
	// -------------------------------------------------------------------------
	private static void showLoadingScreen()
	{
		setSoftKeys(" ", " ");

		try
		{System.gc();Thread.yield();Thread.sleep(100);}
		catch (Exception e){ e.printStackTrace(); }

		clearSoftKeys();                        
	}	
	
	// -------------------------------------------------------------------------
	static void drawIcon(int id)
	{
		if(graphics == null) { return; }
 
		// Id 1 is the portrait in the top-left HUD corner, id 2 the second logo bottom-centred at
		// y 130; other ids and unloaded images draw nothing.
		switch(id)
		{
		case 1:
    		if(princeFace != null) 
            {
        		graphics.setClip(1, 1, 18, 18);                            
            	graphics.drawImage(princeFace, 1, 1, Graphics.TOP | Graphics.LEFT);                        	
            }
			break;
		
		case 2:
            if(images[1] != null) 
            {
        		graphics.setClip(0, 0, 128, 140);
            	graphics.drawImage(images[1], 64, 130, Graphics.BOTTOM | Graphics.HCENTER);
            }
			break;
		}
	}

	// -------------------------------------------------------------------------
	private void drawProgressBar(int pos, int max)
	{
		System.out.println("pos: " + pos + ", max: " + max);
		System.out.println("time: " + System.currentTimeMillis());
		if(graphics == null) { return; }

		graphics.setClip(0, 0, 128, 140);
		int color = graphics.getColor();
		
		// draw progress bar
		graphics.setColor(0xffffff);		
    	graphics.drawRect(16, 116, 96, 5);
		// Fill width is pos out of max across the 96-pixel bar.
		if(pos > 0) { graphics.fillRect(17, 117, pos * 96 / max, 4); }

		graphics.setColor(color);
	}
	
	// -------------------------------------------------------------------------
	private void drawWrappedText(String string)
	{
		// Shows up to lines lines of '^'-separated text, skipping pageOffset lines, each with a
		// grey shadow one pixel right and down, from y 10. For "A^B" at pageOffset 0 it draws "A"
		// and "B", and begin passes the length after "B", so lastPage becomes true.
		int begin = 0, end = 0, y = 10, lines = 8;
		
		if(pageOffset > 0) { begin = -1; }
		
		// skip the lines of the previous pages
		for(int index = pageOffset; index > 0; --index)
		{
			// Each pass moves begin just past the next '^'.
			begin = string.indexOf('^', begin);
			begin++;
		}

		// Legal pages hold 13 lines; every other screen holds 8.
		if(gameState == 14) { lines = 13; }
		
		lastPage = false;

		for(int index = 0; index < lines; ++index)
		{
			end = string.indexOf('^', begin);
        	
        	// The last line runs to the end of the string.
        	if(end == -1) { end = string.length(); }
			
			String line = string.substring(begin, end);
			
			if(y >= 5)
			{
				drawText(line, 65, y + 1, 0x444444, -1, Graphics.TOP | Graphics.HCENTER);
				drawText(line, 64, y, 0xffe45f, -1, Graphics.TOP | Graphics.HCENTER);
			}

			y += lineHeight;
        	begin = end + 1;
        	
            // begin passes the length only after the final line, so text ending in '^' still shows
            // one empty last line.
            if(begin > string.length())
            {
        		lastPage = true;
        		break;
            }
		}
		
		// Any key turns the page and clears input, so one press turns one page.
		if(pressedKey != -1)
		{
			pageOffset += lines;
			pagesShown++;
			resetInput();
		}		
	}

	// -------------------------------------------------------------------------
	static final int readShort(byte[] input, int index)
	{
        // Reads a big-endian unsigned 16-bit value; bytes 0x01, 0xF4 give 256 plus -12 for the
        // signed low byte plus 256, which is 500.
        int value = input[index++];
        
        if(value < 0) { value += 256; }
                         
        value = (value << 8) + input[index];

		if(input[index] < 0) { value += 256; }
	
		return value;
	}	

	// draws line 'stage' of the message; returns true once the message is done
	static boolean drawTextPage(String string, int stage)
	{
		int begin = 0, end = 0;
		
		// Walks lines until the one numbered stage; a stage past the last line, or a negative one,
		// runs off the end and returns true without drawing.
		for(int index = 0; ; ++index)
		{
			end = string.indexOf('^', begin);
        	
        	if(end == -1) { end = string.length(); }
			
        	if(index == stage)
        	{
				// Drawn with a black outline just above the bottom of the play area.
				drawText(string.substring(begin, end), 64, (140 - lineHeight) - 3, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
				
				return false;
        	}

			begin = end + 1;
        	
            if(begin > string.length()) { break; }
		}
		
		return true;
	}	

	// clear the bars above and below the level view
// -------------------------------------------------------------------------
	static void clearBorders()
	{
		if(graphics == null) { return; }

		int color = graphics.getColor();

		graphics.setColor(0, 0, 0);
		// Black bars over the top 22 rows and the 22 rows below the 96-pixel level view.
		graphics.fillRect(0, 0, 128, 22);
		graphics.fillRect(0, 118, 128, 22);
		
		graphics.setColor(color);
	}
	
// -------------------------------------------------------------------------
	static void drawFooter()
	{
		if(graphics == null) { return; }

		int color = graphics.getColor();

        graphics.setColor(0x253b94);
        // Fills the 20-pixel band below the 140-pixel play area, where the soft-key labels sit.
        graphics.fillRect(0, 140, 128, 20);

		graphics.setColor(color);
	}
	
	// 0 = no screen images, 1 = level buffer, 2 = menu, 3 = story background
// -------------------------------------------------------------------------
	static void loadImageSet(int id)
	{
		// Works out the live set from which images exist, checking the level buffer first, then
		// the menu image, then the story image.
		int current = 0;

		if(levelBuffer != null)
		{ 
			current = 1;
		}
		else if(images[2] != null)
		{
			current = 2;		
		}
		else if(images[0] != null)
		{
			current = 3;		
		}
		
		// Asking for the live set does nothing; while the menu image is loaded the set counts as 2
		// even if the story image is loaded too.
		if(current == id) { return; }


		// Leaving the level set drops the buffer and its graphics before the new images are
		// created.
		if(current == 1)
		{ 
			levelBuffer = null;
			bufferGraphics = null;
			System.gc(); 
		}

		switch(id)
		{
		case 0:
		case 1:
           	images[2] = null;
           	images[0] = null;

           	System.gc();

           	if(id == 1)
           	{
           		// Needs tileImages loaded; set 1 is requested at loading step 10, after step 8
           		// loaded the sheet.
           		tilesPerRow = tileImages[0].getWidth() / tileWidth;
           		
	            // + binds before &, so this is (128 + 16) & ~7 = 144 with 8-pixel tiles: the view
	            // plus two tiles, rounded down to whole tiles; the height gives (96 + 16) & ~7 =
	            // 112.
	            bufferWidth = 128 + (tileWidth << 1) & ~(tileWidth - 1);
	            bufferHeight = 96 + (tileHeight << 1) & ~(tileHeight - 1);        	

	            levelBuffer = Image.createImage(bufferWidth, bufferHeight);
	            bufferGraphics = levelBuffer.getGraphics();		

	            // Makes the next updateCamera call draw the whole new buffer.
	            bufferDirty = true;
           	}
           	
			break;
		
		case 2:
           	// The menu image is added without dropping the story image, since mode 2 backgrounds
           	// draw both.
           	if(images[2] == null)
           	{
           		loadImage(2, "/menu.png");
           	}
			break;
			
		case 3:
           	if(images[0] == null)
           	{
           		loadImage(0, "/story.png");
           		// Clip reset after the load; graphics is set here because this set is requested
           		// only from drawBackground during paint.
           		graphics.setClip(0, 0, 128, 140);
           	}
			break;
		}
	}

// -------------------------------------------------------------------------
	static void loadImage(int index, String resource)
	{
		try
        {
			// A failed load leaves the slot holding its previous value.
			images[index] = Image.createImage(resource);
		}
		catch (Exception e)
		{
		}	
	}
// -------------------------------------------------------------------------
	static void loadProgress()
	{
		try
		{
			// open (or maybe create) the player record store
	    	RecordStore rs = RecordStore.openRecordStore("POP2RECORD", true); 

	    	// Record 1 must fill the 50-byte buffer exactly, or progress is cleared. Layout: bytes
	    	// 0 to 9 Player.counters, 10 to 17 completion marks, 20 sound, 21 hints, 30 to 45
	    	// scores.
	    	if((rs.getNumRecords() > 0) &&
	    		rs.getRecord(1, saveBuffer, 0) == saveBuffer.length)
	    	{
		        for(int index = 0; index < 10; ++index)
		        {
			        Player.counters[index] = saveBuffer[index];
		        }
		    	
		    	// 8 levels completed this game
		    	for(int index = 0; index < 8; ++index)
		    	{
					levelCompleted[index] = saveBuffer[index + 10];
		    	}
		    	
	            soundOn = saveBuffer[20];
	            hintsOn = saveBuffer[21];	            
				
		    	// 8 level scores, two bytes each, low byte first
		    	for(int index = 0; index < 8; ++index)
		    	{
		    		// Low byte masked to 0..255 and high byte kept signed, so negative shorts
		    		// round-trip too; 0x72, 0x01 give 114 + 256 = 370.
		    		levelScores[index] = (short)((saveBuffer[(index << 1) + 30] & 0xff) + 
		    			(saveBuffer[(index << 1) + 31] << 8));
		    	}
	    	}
	    	else
	    	{
	    		// Leaves scores and both settings as they are.
	    		resetProgress();
	    	}
	    	
    		// Opening with create set to true means the store exists for saveProgress, which opens
    		// it without creating it.
    		rs.closeRecordStore();	
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}
// -------------------------------------------------------------------------
	static void resetProgress()
	{
		// clear progress data
		for(int index = 0; index < 10; ++index) { Player.counters[index] = 0; }
    	// Scores, settings and texts are left alone.
    	for(int index = 0; index < 8; ++index) { levelCompleted[index] = 0; }	    	
	}
// -------------------------------------------------------------------------
	static void saveProgress()
	{
		try
		{
			// open the existing player record store
	    	RecordStore rs = RecordStore.openRecordStore("POP2RECORD", false); 
	    	
	    	// Same layout as loadProgress; each counter keeps only its low byte.
	    	for(int index = 0; index < 10; ++index) { saveBuffer[index] = (byte)(Player.counters[index]); }
	    	
	    	// 8 levels completed this game
	    	for(int index = 0; index < 8; ++index) { saveBuffer[index + 10] = levelCompleted[index]; }

            saveBuffer[20] = soundOn;
            saveBuffer[21] = hintsOn;            
	    	// 8 level scores, two bytes each, low byte first
	    	for(int index = 0; index < levelScores.length; ++index)
	    	{
	    		saveBuffer[(index * 2) + 30] = (byte)(levelScores[index]);
	    		saveBuffer[(index * 2) + 31] = (byte)(levelScores[index] >> 8);
	    	}
	    	
	    	// don't store a dupe record
	    	if(rs.getNumRecords() > 0)
	    	{
        		// Overwrites record 1, the id loadProgress reads.
        		rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
	    	}
	    	else
	    	{
        		// The first record added to an empty store gets id 1.
        		rs.addRecord(saveBuffer, 0, saveBuffer.length);
	    	}
		    	
    		rs.closeRecordStore();	
    	}
    	catch (Exception e)
    	{
    	}
	}
	
	// -------------------------------------------------------------------------
	static int readInt(byte[] input, int index)
	{
		// Big-endian 32-bit read of the four bytes at index; 00 00 01 2C gives 300.
		return((input[index] & 0xff) << 24) |
			((input[index + 1] & 0xff) << 16) |
			((input[index + 2] & 0xff) << 8) |
			(input[index + 3] & 0xff);
	}
	
	// -------------------------------------------------------------------------
	static boolean loadLevel()
	{
		try
		{
			// offset counts bytes read from the start of the file. The file opens with a count N
			// and N four-byte end offsets for the strings, playfield, scene and animation
			// sections, measured from the end of this 2 + 4N byte header.
			int size, offset = 0;
			DataInputStream in;
			
			String name = "/o.bin";
			
			in = new DataInputStream(name.getClass().getResourceAsStream(name));

			size = in.readUnsignedShort();

			// header: end offset of each section
			byte[] buffer = new byte[size * 4];
			in.readFully(buffer, 0, (size * 4));
			
			offset += (2 + ((size * 4)));

			// read and create strings
			if(texts == null)
			{
				// Strings are parsed only on the first load and kept in texts.
				offset += readStrings(in);
			}
			else
			{
				// Later loads skip the string section by its end offset, which is also its length
				// because it comes first.
				offset += in.skipBytes(readInt(buffer, 0));
			}

			// After each section the running total must equal its end offset plus the header
			// length; with N = 4 and strings ending at 500, offset must be 518.
			if(offset != readInt(buffer, 0) + (2 + (size * 4)))
            {
				throw new Exception("error string size");            	
            }
			
	    	// read playField
			offset += readPlayfield(in);
			
			if(offset != readInt(buffer, 4) + (2 + (size * 4)))
            {
				throw new Exception("error playfield size");            	
            }

	    	// read the scene
			offset += readScene(in);
			
			if(offset != readInt(buffer, 8) + (2 + (size * 4)))
            {
				throw new Exception("error scene size");            	
            }
            
	    	// read animations
			offset += readAnimations(in);
			
			if(offset != readInt(buffer, 12) + (2 + (size * 4)))
            {
				throw new Exception("error animation size");            	
            }
            
			// Set only after every section checks out, so loading step 10 can tell a failure.
			loadedLevel = selectedLevel;
						
			in.close();
		}
		catch (Exception e)
		{	
			e.printStackTrace();
			// An error or size mismatch prints the trace, asks the MIDlet to be destroyed and
			// reports failure.
			midlet.notifyDestroyed();
			return false;
		}
		
		return true;
	}
	
	static int readStrings(DataInputStream in)
	{
		try
		{
			int offset = 0;
			int size;

			size = in.readUnsignedShort();

			// The section has its own count and four bytes per string, skipped here because the
			// strings are read in order.
			in.skipBytes(size << 2);
			
			offset += (2 + (size << 2));

			// has the string collection been constructed?
			if(texts == null)
			{
				texts = new String[size];
			}

        	for(int index = 0; index < size; ++index)
        	{
        		texts[index] = in.readUTF();
        		// Counts two length bytes plus one byte per character; the size check in loadLevel
        		// holds only if every character takes one byte in the stream.
        		offset += (2 + texts[index].length());
        	}
        	
        	return offset;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Returning 0 on failure makes the size check in loadLevel throw.
		return 0;
	}
	
	static int readPlayfield(DataInputStream in)
	{
		try
		{
			byte[] header = null;
			int size, start, end, offset = 0;
			
			// The playfield section holds a count of levels and each level's end offset within the
			// section, then the level records back to back.
			size = in.readUnsignedShort();

			header = new byte[size << 2];
			in.readFully(header, 0, size << 2);
				    
        	// An out-of-range level falls back to the first; loadLevel then records the clamped
        	// value.
        	if(selectedLevel >= size || selectedLevel < 0) 
        	{
        		selectedLevel = 0;
        	}

			start = 0;
            
        	// the header holds the end offset of each level
            if (selectedLevel > 0) { start = readInt(header, (selectedLevel - 1) << 2); }

			// start is where this level's record begins and end becomes its length; end offsets
			// 100, 250, 400 and level 1 give start 100 and length 150.
			end = readInt(header, selectedLevel << 2) - start;
			offset += (2 + (size << 2));

			offset += in.skipBytes(start);
	
			// start is reused for the bytes after this record, 400 - 150 - 100 = 150 in that
			// example, skipped once the map is read.
			start = readInt(header, (size - 1) << 2) - end - start;

			// The record header is five unsigned shorts, replacing tileSet and the tile size set
			// before.
			tileSet = in.readUnsignedShort();
			mapWidth = in.readUnsignedShort();
			mapHeight = in.readUnsignedShort();
			tileWidth = in.readUnsignedShort();
			tileHeight = in.readUnsignedShort();
				
			offset += 10;
			end -= 10;

			// The rest of the record is the tile map, two bytes per cell.
			tileMap = new byte[end]; 

			// read may return fewer bytes; the count feeds offset, so a short read fails the size
			// check.
			offset += in.read(tileMap, 0, end);

	        offset += in.skipBytes(start);								
	        
			return offset;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
    
	static int readScene(DataInputStream in)
	{
		try
		{
			int size, start, end, offset = 0;
			byte[] header = null;
			
			// read in scene details
			size = in.readUnsignedShort();

			header = new byte[size << 2];
			in.readFully(header, 0, size << 2);

			start = 0;
                        
            // Same per-level layout as the playfield section; this level's slice of end bytes goes
            // to level.loadSprites, which returns how much it consumed.
            if (selectedLevel > 0) { start = readInt(header, (selectedLevel - 1) << 2); }

			end = readInt(header, selectedLevel << 2) - start;

			offset = 0;
			offset += (2 + (size << 2));
			
			offset += in.skipBytes(start);
			
			offset += level.loadSprites(in, end);
			
			// Bytes of later levels' scenes, skipped so the stream reaches the animation section.
			start = readInt(header, (size - 1) << 2) - end - start;
			
			offset += in.skipBytes(start);

			return offset;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return 0;
	}
	
	static int readAnimations(DataInputStream in)
	{
		try
		{
   			int size, offset = 0;

			// load spriteAnimation definitions
			byte[] buffer = new byte[2];
    		
			// read the size of the collection first (2 bytes)
			size = in.readUnsignedShort();
			offset += 2;

            // Replaces the shared SpriteSheet table on every load.
            Level.tileSets = new SpriteSheet[size];

            for(int index = 0; index < size; ++index)
            {
            	// skip size
            	in.readUnsignedShort();
            	// Each entry's two-byte length is read and ignored; SpriteSheet.load returns the
            	// bytes it consumed.
            	offset += 2;
            	
            	// read actual data
            	SpriteSheet sprite = new SpriteSheet();
            	Level.tileSets[index] = sprite;
            	offset += sprite.load(in);
            }
            
        	return offset;
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return 0;
	}

	// -------------------------------------------------------------------------
	static void unloadLevel()
	{
		// Marks no level loaded, so a failed reload is caught at loading step 10.
		loadedLevel = -1;
		tileMap = null;
		level.unload();
	}


	// -------------------------------------------------------------------------
	static void loadImages(boolean cursorsOnly)
	{
		// load misc cursors
   		if(cursorImages == null) 
   		{
   			// Each pair loads only when its array is null, so later calls keep sheets already
   			// present.
   			cursorImages = new Image[2];
   			loadImagePair(cursorImages, 0, false, true, true);
   		}
   		
   		if(princeFace == null) 
   		{
   			try
   			{
   				princeFace = Image.createImage("/PrinceFace.png");
   			}
   			catch(Exception e)
   			{
   				princeFace = null;
   			}

   		}
   		
   		// initGame stops here; the rest loads the full set.
   		if(cursorsOnly) { return; }
   		// -----------------------------------------------------
   		// load all the images we'll need;
   		if(princeImages == null) 
   		{
   			princeImages = new Image[2];
			loadImagePair(princeImages, 1, false, true, true);
    	}
   		
   		if(sandmanImages == null) 
   		{
   			sandmanImages = new Image[2];		
   			loadImagePair(sandmanImages, 2, false, true, true);

   		}
   		
   		if(sandImages == null) 
   		{
   			sandImages = new Image[2];		
   			loadImagePair(sandImages, 3, false, true, true);
   		
   		}
   		   		
		// The tile sheet reloads on every call, replacing the previous level's.
		if(tileSet == 29)
        {
			if(tileImages == null) { tileImages = new Image[2]; }
			loadImagePair(tileImages, 4, false, true, true);            	
		}
		else if(tileSet == 28)
        {
			if(tileImages == null) { tileImages = new Image[2]; }
			loadImagePair(tileImages, 5, false, true, true);
		}
		else if(tileSet == 27)
        {
			if(tileImages == null) { tileImages = new Image[2]; }
			loadImagePair(tileImages, 6, false, true, true);
		}
	}

	// -------------------------------------------------------------------------
	static void loadCursorImages(boolean stateActive)
	{
		// Loads the cursor sheet only when it is not already present.
		if(cursorImages == null) 
   		{
   			cursorImages = new Image[2];
   			loadImagePair(cursorImages, 0, false, true, true);
   		}
	}

	// -------------------------------------------------------------------------
	static void loadPrinceFace(boolean stateActive)
	{
		if(princeFace == null) 
		{
			try
			{
				princeFace = Image.createImage("/PrinceFace.png");
			}
			catch(Exception e)
			{
				princeFace = null;
			}

		}	
	}

	// -------------------------------------------------------------------------
	static void loadPrinceImages(boolean stateActive)
	{
   		// Loaded once and kept across levels; stateActive true skips loading.
   		if(!stateActive && princeImages == null) 
   		{
   			princeImages = new Image[2];
			loadImagePair(princeImages, 1, false, true, true);
    	}
	}

	// -------------------------------------------------------------------------
	static void loadSandmanImages(boolean stateActive)
	{
   		if(!stateActive && sandmanImages == null) 
   		{
   			sandmanImages = new Image[2];		
   			loadImagePair(sandmanImages, 2, false, true, true);
   		}
	}

	// -------------------------------------------------------------------------
	static void loadSandImages(boolean stateActive)
	{
   		if(!stateActive && sandImages == null) 
   		{
   			sandImages = new Image[2];		
   			loadImagePair(sandImages, 3, false, true, true);
   		}
	}

	// -------------------------------------------------------------------------
	static void loadTileImages(boolean stateActive)
	{
		if(!stateActive)
		{
			// Unlike the sprite sheets, the tile pair is reloaded on every level load, since
			// loadImagePair replaces both entries.
			if(tileSet == 29)
	        {
				if(tileImages == null) { tileImages = new Image[2]; }
				loadImagePair(tileImages, 4, false, true, true);
			}
			else if(tileSet == 28)
	        {
				if(tileImages == null) { tileImages = new Image[2]; }
				loadImagePair(tileImages, 5, false, true, true);
			}
			else if(tileSet == 27)
	        {
				if(tileImages == null) { tileImages = new Image[2]; }
				loadImagePair(tileImages, 6, false, true, true);
			}
		}
	}
	
	// -------------------------------------------------------------------------
    static void loadSounds() 
    {
        try 
        {
            // Fifteen clips, indexed by the numbers passed to playSound; a failure leaves the
            // clips after it null.
            sounds = new AudioClip[15];
			
            sounds[0] = new AudioClip(3, "/enemy_dies.mmf");
            sounds[1] = new AudioClip(3, "/spike_fall.mmf");
            sounds[2] = new AudioClip(3, "/GameOver_song.mmf");
            sounds[3] = new AudioClip(3, "/Get_Potion.mmf");
            sounds[4] = new AudioClip(3, "/get.mmf");
            sounds[5] = new AudioClip(3, "/HammerStrike.mmf");
            sounds[6] = new AudioClip(3, "/Prince_is_hurt.mmf");
            sounds[7] = new AudioClip(3, "/Level_Begin.mmf");
            sounds[8] = new AudioClip(3, "/Level_Cleared.mmf");
            sounds[9] = new AudioClip(3, "/select_an_option.mmf");
            sounds[10] = new AudioClip(3, "/Prince_strike.mmf");
            sounds[11] = new AudioClip(3, "/Browse_the_options.mmf");
            sounds[12] = new AudioClip(3, "/title.mmf");
            sounds[13] = new AudioClip(3, "/Shoot_an_arrow.mmf");
            sounds[14] = new AudioClip(3, "/death.mmf");

        } 
        catch (Exception e) 
        {
            System.out.println("error in soundinit():" + e.toString());
            e.printStackTrace();
        }
    }	
	
	// -------------------------------------------------------------------------
    static void playSound(int value, int mode) 
    {
        try 
        {
	    	// With sound off or an index past the table, nothing happens and the current clip
	    	// keeps playing.
	    	if(soundOn == 0 || value >= 15) { return; }
    		
        	// One clip at a time: the previous one is stopped first.
        	if(playingSound >= 0) 
        	{
        		sounds[playingSound].stop();
        		
        		playingSound = -1; 
        	}

        	// A negative value only stops the current clip.
        	if(value >= 0) 
        	{ 
       			sounds[value].play(mode, 100); 
       			
       			playingSound = value; 
        	}
        } 
        catch (Exception e) 
        {
            System.out.println("error in playSound():" + e.toString());
            e.printStackTrace();
        }
    }
    
	// -------------------------------------------------------------------------
	static void loadImagePair(Image[] dest, int id, boolean flipHorizontal, boolean flipVertical, boolean fixed)
	{
		try
		{
			// close and null the reference
			dest[1] = null;
			// The old pair is released before reading, so its memory can be reclaimed during the
			// load.
			dest[0] = null;

			InputStream stream = Pop2MIDlet.gameScreen.getClass().getResourceAsStream(resourcePaths[id]);
			
			// The buffer is sized from resourceSizes and filled in one read call.
			byte[] source = new byte[resourceSizes[id]];
			stream.read(source);
			stream.close();
				
			// the resource holds the image and its flipped copy
			dest[0] = PngCodec.createImage(source);
			// The mirrored copy goes in [1]; drawTiles uses it for tiles flagged 0x40.
			dest[1] = PngCodec.createMirroredImage(source, dest[0].getHeight());
				
		} catch (Exception e){ System.out.println("makeFlippedImage: " + e.toString()); }
	}

	// -------------------------------------------------------------------------
	// redraws the uncovered tiles into the wrapping level buffer and copies
	//  the visible part of it to the screen
	// -------------------------------------------------------------------------
	static void updateCamera(int cameraX, int cameraY) 
    {
        // Tile coordinates of the view's top-left in fixed 8-pixel tiles; endX and endY are
        // inclusive, so 18 columns by 14 rows fill the 144 by 112 buffer exactly.
        int srcX = cameraX >> 3;
        int endX = srcX + (128 >> 3) + 1;  
        int srcY = cameraY >> 3;
        int endY = srcY + (96 >> 3) + 1;
        
        // A fresh buffer is drawn in full and its held range recorded.
        if(bufferDirty == true) 
        {
        	// refresh the full level image
	        bufferDirty = false;

        	drawTiles(bufferGraphics, srcX, srcY, endX, endY);

            bufferScrollX = srcX;
        	bufferScrollY = srcY;
            bufferRight = endX;
            bufferBottom = endY;
        }
        
        // horizontal shift?
        if(bufferScrollX != srcX) 
        {
            int startX, endColumn;

            // moving right?
            if(bufferScrollX < srcX) 
            {
                // Moving right fills the columns past the old right edge; they reuse the slots
                // freed on the left, since tile column c always sits at (c * 8) % bufferWidth.
                startX = bufferRight + 1;
                endColumn = endX;
            }
            // moving left?
            else 
            {
                // Moving left fills from the new left edge to just before the old one.
                startX = srcX;
                endColumn = bufferScrollX - 1;
            }
            
            // New columns are drawn for the current rows, before rows are handled, so a diagonal
            // move still covers the corner.
            drawTiles(bufferGraphics, startX, srcY, endColumn, endY);

            // we validated an entire vertical edge
            bufferScrollX = srcX;
            // The held column range now matches the view.
            bufferRight = endX;
        }

        // vertical shift
        if(bufferScrollY != srcY) 
        {
            int y = 0, endRow = 0;

            // moving down
            if(bufferScrollY < srcY) 
            {
                y = bufferBottom + 1;
                endRow = endY;
            }
            // moving up
            else 
            {                
                y = srcY;
                endRow = bufferScrollY - 1;
            }

            // New rows are drawn across the new column range.
            drawTiles(bufferGraphics, srcX, y, endX, endRow);
            
            bufferScrollY = srcY;
            bufferBottom = endY;
       	}

        // draw regions of the buffer
        srcX = cameraX % bufferWidth;
        srcY = cameraY % bufferHeight;
        endX = (cameraX + 128) % bufferWidth;
        endY = (cameraY + 96) % bufferHeight;
        
        // the simple case: no wrap around of level data
        if(endX > srcX) 
        {
            if(endY > srcY) 
            { 
            	// No wrap: one copy of the 128 by 96 view to the screen at y 22.
            	drawBuffer(srcX, srcY, 128, 96, 0, 22);
            } 
            // wrap around in Y: 2 regions
            else 
            {
            	// Y wrap: the bottom of the buffer goes first and its top continues below it.
            	// cameraY 50 gives srcY 50 and endY 146 % 112 = 34, so 62 rows go to y 22 and 34
            	// rows from the buffer top to y 84.
            	drawBuffer(srcX, srcY, 128, 96 - endY, 0, 22);
            	drawBuffer(srcX, 0, 128, endY, 0, 118 - endY);
            }
        } 
        // wrap around in X
        else 
        {
            // 2 regions
            if (endY > srcY) 
            {
            	// X wrap: cameraX 100 gives srcX 100 and endX 228 % 144 = 84, so 44 columns from
            	// buffer x 100 go to screen x 0 and 84 columns from buffer x 0 to screen x 44.
            	drawBuffer(srcX, srcY, 128 - endX, 96, 0, 22);
            	drawBuffer(0, srcY, endX, 96, 128 - endX, 22);
            }
            // wrap around in both: 4 regions
            else 
            {
            	// Wrap in both: the two splits combined into four corner copies.
            	drawBuffer(srcX, srcY, 128 - endX, 96 - endY, 0, 22);
            	drawBuffer(srcX, 0, 128 - endX, endY, 0, 118 - endY);
            	drawBuffer(0, srcY, endX, 96 - endY, 128 - endX, 22);
            	drawBuffer(0, 0, endX, endY, 128 - endX, 118 - endY);
            }
        }
    }

    // fill the wrapping level buffer with the tiles of the given range
//  ---------------------------------------------------------------------------
    static void drawTiles(Graphics g, int startX, int startY, int endX, int endY)
    {
        int hFlip = 0;
        int y, x;
        
        if(null == g) { return; }
        // Nothing is drawn until both tile sheets are loaded.
        if(null == tileImages || null == tileImages[0] ||  null == tileImages[1]) { return; }
		
        // wrap around
        y = (startY * 8) % bufferHeight;
        
        // wrap around
        x = (startX * 8) % bufferWidth;
        
        // Sheet width, used to mirror source columns for flipped tiles.
        int w = tileImages[0].getWidth();

        for(int row = startY; row <= endY; ++row) 
        {
            // drawX starts at the buffer slot of startX and wraps to 0 at bufferWidth, keeping
            // each column in its fixed slot.
            for(int column = startX, drawX = x; column <= endX; ++column) 
            {
        		int index = tileIndex(column, row);
        		// Clipped to one 8 by 8 cell; the whole sheet is drawn offset so only the wanted
        		// tile shows.
        		g.setClip(drawX, y, 8, 8);
        		byte flags;
        		
                // Off-map cells and cells whose first byte is -1 are filled black.
                if(index >= 0 && (flags = tileMap[index]) != -1) 
                {
                	// 9-bit tile number: lowest bit of the first byte and the second byte
                	int value = (tileMap[index + 1] & 0xff) + ((flags & 1) << 8);
                    // With 16 tiles per row, tile 37 sits in sheet row 2, column 5: sourceY 16 and
                    // sourceX 40.
                    int sourceY = (value / tilesPerRow) * 8, sourceX = (value % tilesPerRow) * 8;
					
                    // Flag bits 6 and 7 both clear: drawn from the normal sheet.
                    if((flags & 0xc0) == 0) 
                    { 
                        g.drawImage(tileImages[0], drawX - sourceX, y - sourceY, 
                        		Graphics.LEFT | Graphics.TOP);
                    }
                    else 
                    {
                		// need to flip?
                    	hFlip = 0;
                    	
                        // Only bit 6 selects the mirrored sheet; bit 7 alone draws the tile
                        // unmirrored.
                        if((flags & 0x40) != 0) 
                        { 
                        	hFlip = 1;
	                		// The mirrored sheet has its columns reversed; sheet width 128 and
	                		// sourceX 40 become 128 - 40 - 8 = 80.
	                		sourceX = w - sourceX - 8;
	                	}
                        
                        g.drawImage(tileImages[hFlip], drawX - sourceX, y - sourceY, 
                        		Graphics.LEFT | Graphics.TOP);
                    }
                }
                else 
                {
                	// empty tile
                	g.setColor(0);
            		g.fillRect(drawX, y, 8, 8);
                }
                
                drawX += 8;
                
                if(drawX >= bufferWidth) { drawX -= bufferWidth; }
            }
            
            y += 8;
            
            if(y >= bufferHeight) { y -= bufferHeight; }
        }
    }

// -------------------------------------------------------------------------
    static int tileIndex(int x, int y) 
    {
        // Off-map coordinates give -1, which drawTiles tests before reading tileMap.
        if(x < 0 || x >= mapWidth || 
        	y < 0 || y >= mapHeight) { return -1; }
        
        // two bytes are stored per tile
        return ((y * mapWidth + x) << 1);
    }

	// -------------------------------------------------------------------------
    static byte tileType(int x, int y) 
    {
        // Off-map cells report type 3, the same as a stored type 1.
        if(x < 0 || x >= mapWidth || 
        	y < 0 || y >= mapHeight) { return 3; }

        // the type is stored in bits 1 to 5 of the tile's first byte
        byte value = (byte)((tileMap[((y * mapWidth) + x) << 1] & 0x3e) >> 1);

        // Types 2 and 1 are remapped to 1 and 3, others pass through; a first byte of 0x05 gives
        // 0x05 & 0x3e = 4, shifted to 2, returned as 1.
        if(value == 2) { return 1; }
        if(value == 1) { return 3; }
        
        return value;
    }

	// -------------------------------------------------------------------------
    static void drawBuffer(int srcX, int srcY, int width, int height, int dstX, int dstY) 
    {
		if(graphics == null) { return; }
		
		// Clips to the target rectangle and offsets the whole buffer so buffer pixel (srcX, srcY)
		// lands at (dstX, dstY).
		graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(levelBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }
    
    // -------------------------------------------------------------------------
    static void resetInput()
    {
    	// Clears every key so nothing pressed before the call is read afterwards; a key still held
    	// counts again only after a new keyPressed.
    	for(int index = 0; index < keyDown.length; ++index)
    	{
    		keyDown[index] = 0;
    		prevKeyDown[index] = 0;
    		keyPulse[index] = 0;
    	}
    	
    	// -1 keeps a double tap from spanning the reset; zeroing frameCounter restarts the legal
    	// page timer.
    	lastKeyIndex = -1;
    	pressedKey = -1;
    	frameCounter = 0;
    }

    // -------------------------------------------------------------------------
    protected void keyPressed(int keyCode) 
    {
    	// Presses during a lock are lost, not queued.
    	if(inputLocked) { return; }
    	
        int index = -1;
        
        // Negative codes are device keys; 50, 52, 53, 54 and 56 are the digit keys '2', '4', '5',
        // '6' and '8'.
        switch(keyCode)
        {
        	case -6: index = 5; break; // LSK
        	case -7: index = 6; break; // RSK
        	case -1: case 50: index = 0; break; // up
        	case -2: case 56: index = 1; break; // down
        	case -3: case 52: index = 2; break; // left
        	case -4: case 54: index = 3; break; // right
        	case -5: case 53: index = 4; 
				pressedKey = -1;
			break; // center
        	// Ends the main loop at once.
        	case -11: running = 0; break;
        }
        
        if(index > -1) 
        { 
            keyDown[index] = 1; 
            // Press history for double-tap detection in updateKeys.
            prevKeyIndex = lastKeyIndex;
            lastKeyIndex = (byte)index;
            prevKeyTime = keyTime;
            keyTime = System.currentTimeMillis(); 
        }
    }

	// -------------------------------------------------------------------------
    public void commandAction(Command c, Displayable d) 
    {
    	if(inputLocked) { return; }
    	
    	if(c == null) { return; }

    	// Commands have no release event, so these only set keyDown; updateState clears keyDown[5]
    	// and keyDown[6] after every frame.
    	if(c == leftCommand) { keyPressed(-6); }
    	else if(c == rightCommand) { keyPressed(-7); }
    }

	// -------------------------------------------------------------------------
    protected  void keyReleased(int keyCode) 
    {
    	int index = -1;

        switch(keyCode)
        {
        	case -6: index = 5; break; // LSK
        	case -7: index = 6; break; // RSK
        	case -1: case 50: index = 0; break; // up
        	case -2: case 56: index = 1; break; // down
        	case -3: case 52: index = 2; break; // left
        	case -4: case 54: index = 3; break; // right
        	// Outside play the center key is not released here; it stays down until resetInput
        	// clears it, which each menu action runs.
        	case -5: case 53: if(gameState == 0) { index = 4; }
        		break; // center
        }

        if(index > -1) { keyDown[index] = 0; }
    }

    protected void hideNotify() 
    { 
    	// When the canvas is hidden, play moves to the pause menu and any other screen suspends
    	// the frame loop.
    	pauseGame(); 
    }

    protected void showNotify() 
    { 
    }
}
