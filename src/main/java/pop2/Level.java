package pop2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds the level's sprites, tilesets and camera.
 * Sprites are created and destroyed as they come near the camera.
 */

public class Level {
	static Player hero;
	static Actor arrow;
	static int spriteCount;
	static Actor[] sprites;
	static int[] spriteOffsets;
	static byte[] spriteData;
	static byte[] backupData;
	static SpriteSheet[] tileSets;
	static boolean busy;
	static Actor puff;
	static byte[] puffData = {0, 0, 9, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static int cameraX;
	static int cameraY;
	static int shakeTicks;
	static Actor target;
	private int barWidth;
	private int subBarWidth;
	private Image barImage;
	private Graphics barGraphics;
	private int cachedMaxStrikes = 0;
	private int cachedMaxStamina = 0;
	private int healthBarWidth;
	private int staminaBarWidth;
	public static int frameCounter = 0;
	private int[] spriteBounds;

/** 
 * Loads sprites
 * @param dataIs Input stream to be used
 * @param bytesToRead Length of the bytes to be read
 * @return int offset just past the last sprite record
 * */
	public int loadSprites(DataInputStream dataIs, int bytesToRead) throws Exception 
	{
		spriteData = new byte[bytesToRead];
		backupData = new byte[bytesToRead];
		dataIs.readFully(spriteData, 0, bytesToRead);
		spriteCount = GameScreen.readShort(spriteData, 0);
		sprites = new Actor[spriteCount];
		spriteOffsets = new int[spriteCount];
		spriteBounds = new int[spriteCount << 2];
		// No actor exists yet, so this only copies the freshly read records into backupData.
		saveRestoreState(true);
		int idx = 2;
		for(int i = 0; i < spriteCount; i++)
		{
			int idx2 = i << 2;
			spriteBounds[idx2++] = GameScreen.readShort(spriteData, idx + 10);
			spriteBounds[idx2++] = GameScreen.readShort(spriteData, idx + 12);
			spriteBounds[idx2++] = GameScreen.readShort(spriteData, idx + 14);
			spriteBounds[idx2] = GameScreen.readShort(spriteData, idx + 16);
			spriteOffsets[i] = idx;
			// Hero and arrow are created here and loaded later by reset. Because reset calls
			// hero.moveAndCollide, the data needs a kind 5 record.
			if(spriteData[idx + 2] == 5){
				hero = new Player();
				sprites[i] = hero;
			} else if((spriteData[idx + 2] == 4) && (spriteData[idx + 3] == 15))
			{
				arrow = new Actor();
				sprites[i] = arrow;
			}
			// Each record starts with its length, which excludes the 2-byte length field itself.
			idx += 2 + GameScreen.readShort(spriteData, idx);
		}

		return idx;
	}

/**
 * Unload resources
 */
	public void unload() {
		if (tileSets==null) return;
		for(int i = 0; i < tileSets.length; i++) {
			tileSets[i].frames = null;
			tileSets[i] = null;
		}
		tileSets = null;
		for(int i = 0; i < spriteCount; i++)
			sprites[i] = null;
		sprites = null;
		spriteOffsets = null;
		spriteCount = 0;
		spriteData = null;
		backupData = null;
	}


/**
 * Creates a new sprite with the given id.
 * @param id Sprite id
 * */
	static Actor createSprite(int id) 
	{
		Actor actor = new Actor();
		sprites[id] = actor;
		actor.load(spriteData, spriteOffsets[id]);
		if(actor.kind == 4)
		{
			actor.other = actor.animation < 6 ? arrow : hero;
		} else if(actor.kind == 6)
		{
			actor.checkWallY(1, true);
		}
		return actor;
	}

/**
 * Destroys a sprite with the given id.
 * @param id Sprite id
 * */
	static void destroySprite(int id) {
		// The record is written back so a recreated sprite resumes its state. In this case
		// flags[3] is cleared before the save, so it is stored that way.
		if(sprites[id].kind == 1 && sprites[id].animation == 3 && sprites[id].params[0] <= 0)
			sprites[id].flags[3] = false;
		sprites[id].save(spriteData, spriteOffsets[id]);
		// The camera must not keep following a discarded actor.
		if(target != null && target.equals(sprites[id]))
			target = null;
		sprites[id] = null;
	}

/**
 * Saves or restores the state of the level's entities
 * @param save If true, level's state is saved. Restored otherwise.
 */
	static void saveRestoreState(boolean save)
	{
		if(save)
		{
			for(int i = 0; i < spriteCount; i++)
				if(sprites[i] != null)
					sprites[i].save(spriteData, spriteOffsets[i]);

			System.arraycopy(spriteData, 0, backupData, 0, spriteData.length);
		} else
		{
			System.arraycopy(backupData, 0, spriteData, 0, spriteData.length);
			// Hero and arrow stay as shared instances. Every other actor is dropped so it is
			// rebuilt from the restored records.
			for(int i = 0; i < spriteCount; i++)
				if(sprites[i] != null && sprites[i].equals(hero) == false && sprites[i].equals(arrow) == false)
					sprites[i] = null;

			target = null;
			System.gc();
		}
	}

/**
 * reset level state variables
 * */
	public void reset() {
		puff = new Actor();
		puff.load(puffData, 0);
		for(int i = 0; i < tileSets.length; i++)
			tileSets[i].resolveFrames();

		for(int i = 0; i < spriteCount; i++)
		{
			Actor sprite = sprites[i];
			if(sprite != null)
				sprite.load(spriteData, spriteOffsets[i]);
		}

		target = null;
		// The camera is placed before the on-screen test so that the sprites around the new view
		// get created.
		moveCamera(true);
		for(int i = 0; i < spriteCount; i++)
			if(isOnScreen(i) && sprites[i] == null)
				createSprite(i);
		barWidth = 0;
		subBarWidth = 0;
		hero.moveAndCollide(true);
	}


	/**
	 * Paint level graphics
	 * */
	public void paint()
	{
		for(int i = 0; i < spriteCount; i++)
			if(sprites[i] != null && sprites[i].flags[3])
				sprites[i].render(cameraX, cameraY - 22);

		if(puff != null && puff.flags[3])
			puff.render(cameraX, cameraY - 22);
		if(hero != null)
			paintBars();
	}

/**
 * Draws graphics for the health bar and others real-time progress bars
 * */
	private void paintBars()
	{
		if(GameScreen.graphics == null)
			return;
		int sx = 22;
		int sy = 8;
		int barHeight = 5;
		// Strikes times 64 over 10; for example, 5 strikes give a 32-pixel fill.
		int healthFill = hero.strikes << 3 << 3;
		healthFill /= 10;
		if
		(cachedMaxStrikes != hero.maxStrikes || cachedMaxStamina != hero.maxStamina)
		{
			healthBarWidth = hero.maxStrikes << 3;
			// Stamina is halved, then scaled by 8/10, so a maximum of 100 gives a 40-pixel bar.
			staminaBarWidth = hero.maxStamina >> 1;
			healthBarWidth = healthBarWidth << 3;
			healthBarWidth /= 10;
			staminaBarWidth = staminaBarWidth << 3;
			staminaBarWidth /= 10;
			// The image is rebuilt only when a maximum changes. Health uses rows 0 to 4 and
			// stamina rows 4 to 8, sharing row 4.
			barImage = Image.createImage(Math.max(healthBarWidth, staminaBarWidth), barHeight * 2 - 1);
			barGraphics = barImage.getGraphics();
			barGraphics.setColor(0x200000);
			barGraphics.fillRect(1, 1, healthBarWidth - 2, barHeight - 2);
			barGraphics.fillRect(1, barHeight + 1, staminaBarWidth - 2, barHeight - 2);
			barWidth = healthFill;
			barGraphics.setColor(0xff0000);
			barGraphics.fillRect(1, 1, healthFill - 2, barHeight - 2);
			subBarWidth = hero.stamina >> 1;
			subBarWidth = subBarWidth << 3;
			subBarWidth = subBarWidth / 10;
			barGraphics.setColor(0x80f0);
			// The stamina fill is right-aligned, so it shrinks toward the right end.
			barGraphics.fillRect((staminaBarWidth - subBarWidth) + 1, barHeight, subBarWidth - 2, barHeight - 2);
			barGraphics.setColor(0xffe400);
			barGraphics.drawRoundRect(0, 0, healthBarWidth - 1, barHeight - 1, 2, 2);
			barGraphics.drawRoundRect(0, barHeight - 1, staminaBarWidth - 1, barHeight - 1, 2, 2);
			cachedMaxStrikes = hero.maxStrikes;
			cachedMaxStamina = hero.maxStamina;
		}
		if(healthFill != barWidth)
		{
			barGraphics.setColor(0x200000);
			barGraphics.fillRect(1, 1, healthBarWidth - 2, barHeight - 2);
			barWidth = healthFill;
			barGraphics.setColor(0xff0000);
			barGraphics.fillRect(1, 1, healthFill - 2, barHeight - 2);
		}
		GameScreen.graphics.setClip(sx, sy, healthBarWidth, barHeight);
		// Anchor 20 is TOP|LEFT.
		GameScreen.graphics.drawImage(barImage, sx, sy, 20);
		if(Player.counters[2] <= 0)
			return;
		// Stamina under a quarter of the maximum, or message 7, makes the bar blink, hidden 3
		// frames in every 6.
		if(GameScreen.frameCount % 6L < 3L && (hero.stamina < hero.maxStamina >> 2 || GameScreen.pendingMessage == 7))
			return;
		int staminaFill = (hero.stamina >> 1) << 3;
		staminaFill /= 10;
		if(staminaFill != subBarWidth)
		{
			barGraphics.setColor(0x200000);
			barGraphics.fillRect(1, barHeight, staminaBarWidth - 2, barHeight - 2);
			subBarWidth = staminaFill;
			barGraphics.setColor(0x80f0);
			barGraphics.fillRect((staminaBarWidth - subBarWidth) + 1, barHeight, subBarWidth - 2, barHeight - 2);
		}
		// The bar is right-aligned to x 125. The image is raised 4 rows so its stamina row lands
		// at sy.
		int staminaX = 125 - staminaBarWidth;
		GameScreen.graphics.setClip(staminaX, sy, staminaBarWidth, barHeight);
		GameScreen.graphics.drawImage(barImage, staminaX, sy - (barHeight - 1), 20);
	}

/**
 * Checks for collision/blocking with level objects of kind 6.
 * Not to be confused with types of collision.
 * @param y Coordinate compared against the sprites' vertical position
 * @param x Coordinate compared against the sprites' horizontal position
 * @param isFlipped Selects which side of the position is checked
 * */
	static boolean isBlocked(int y, int x, boolean isFlipped)
	{
		for(int i = 0; i < spriteCount; i++)
		{
			Actor sprite = sprites[i];
			if(sprite == null || sprite.flags[3] != true || sprite.kind != 6)
				continue;
			int spriteX = sprite.xPos >> 8;
			int spriteY = sprite.yPos >> 8;
			// A kind 6 object fills 24 by 24 pixels ending at its position. It blocks when it
			// meets the 36 pixels below y and the 16-pixel strip left of x, or right of x when
			// flipped.
			if
			((spriteY - 24 >= y + 36 || spriteY <= y) || (isFlipped || spriteX >= x || spriteX + 24 <= x - 16) && (!isFlipped || spriteX >= x + 16 || spriteX + 24 <= x))
				continue;
			return true;
		}

		return false;
	}

/**
 * Finds a target and return it.
 * Look backwards till a sprite is found overlapping
 * @param entity Actor
 * @return Actor Sprite
 */
	static Actor findTarget(Actor entity) {
		// Searching backwards returns the highest-index overlapping actor of kind 1 to 5.
		for(int i = spriteCount - 1; i >= 0; i--) {
			Actor sprite = sprites[i];
			if(sprite != null && sprite.flags[3] && sprite != entity && sprite.kind >= 1 && sprite.kind <= 5 && entity.overlaps(sprite)) {
				return sprite;
			}
		}

		return null;
	}

/**
 * Checks for contact (e.g. overlap) with other level objects.
 * @param entity Actor
 * @return Boolean value indicating contact occured
 */
	static boolean hasContact(Actor entity) {
		for(int i = spriteCount - 1; i >= 0; i--)
		{
			Actor sprite = sprites[i];
			if(sprite != null && sprite.flags[3] && (sprite.kind == 5 || sprite.kind == 6 || sprite.kind == 4)) {
				if(entity.overlapsCurrent(sprite)) return true;
			}
		}

		return false;
	}

/**
 * Creates or destroys sprites around the camera every few ticks,
 * then updates all sprites and the camera
 * */
	public void update()
	{
		// Creation and removal run on every fifth call only, as the counter cycles 0 to 4.
		if(frameCounter++ > 3)
		{
			frameCounter = 0;
			for(int i = spriteCount - 1; i >= 0; i--)
				if(isOnScreen(i))
				{
					if(sprites[i] == null)
						sprites[i] = createSprite(i);
				} else
				if(sprites[i] != null && !sprites[i].flags[2])
					destroySprite(i);

		}
		for(int i = spriteCount - 1; i >= 0; i--)
			if(sprites[i] != null)
				sprites[i].tick(cameraX, cameraY);

		puff.tick(cameraX, cameraY);
		moveCamera(false);
	}

	boolean isOnScreen(int index) {
		// Bit 4 of the record's fifth byte keeps the sprite live wherever the camera is.
		if((spriteData[spriteOffsets[index] + 4] & 4) != 0)
			return true;
		int k = (index << 2) + 3;
		// spriteBounds holds minX, minY, maxX, maxY in map pixels, read from the last entry back.
		// The sprite is live when that box meets the 128 by 96 camera view.
		if(cameraY <= spriteBounds[k--] && cameraX <= spriteBounds[k--] && cameraY + 96 >= spriteBounds[k--] && cameraX + 128 >= spriteBounds[k--])
			return true;
		else
			return false;
	}


/**
 * Moves camera by clamping camera's position with a reduced step
 * @param d Distance offset to move by
 * @param vel Velocity of the object
 * @return int Modified step taken after clamping
 */
	private static int clampStep(int d, int vel) {
		// When the gap exceeds the speed, the step is the same-direction speed plus 1 or 2 pixels
		// (2 beyond 16), so the camera catches up gradually. For example, d=40 and vel=3 give 37,
		// then 2+3=5. A gap no larger than the speed is closed in one step.
		if(Math.abs(d) > Math.abs(vel)) {
			if(vel != 0 && d / vel > 0)
				d -= vel;
			if(d > 0)
			{
				if(d < 16)
					d = 1;
				else
					d = 2;
				if(vel > 0)
					d += vel;
			} 
			else
				{
					if(d > -16)
						d = -1;
					else
						d = -2;
					if(vel < 0)
						d += vel;
				}
		}
		return d;
	}

/**
 * Moves camera to follow the player sprite.
 * Applies the shake offset while shake ticks remain
 * @param fix If true, the camera jumps straight to its destination
 * */
	static void moveCamera(boolean fix)
	{
		int dx = -1;
		int dy = -1;
		if
		(target != null)
		{
			// Positions are 8.8 fixed point, so shifting by 8 gives pixels. The camera frames the
			// hero-target midpoint only while the two stay within 96 by 72 pixels; past that the
			// target is dropped.
			int i = hero.xPos - target.xPos >> 8;
			int k = hero.yPos - target.yPos >> 8;
			if(i < 0)
				i = -i;
			if(k < 0)
				k = -k;
			if(i < 96 && k < 72)
			{
				dx = (hero.xPos + target.xPos >> 1 >> 8) - 64 - cameraX;
				dy = (hero.yPos + target.yPos >> 1 >> 8) + (hero.getHitBox()[3] + hero.getHitBox()[1] >> 1) - 48 - cameraY;
			} else
			{
				target = null;
			}
		}
		if(target == null)
		{
			// 64 and 48 are half the view size, centring the view on the middle of the hero's
			// hitbox.
			int i = (hero.xPos >> 8) - 64;
			int k = (hero.yPos >> 8) + (hero.getHitBox()[3] + hero.getHitBox()[1] >> 1) - 48;
			dx = (i + Player.cameraLeadX) - cameraX;
			dy = (k + Player.cameraLeadY) - cameraY;
		}
		if(fix)
		{
			GameScreen.bufferDirty = true;
			cameraX += dx;
			cameraY += dy;
		} else
		{
			cameraX += clampStep(dx, hero.velX >> 8);
			cameraY += clampStep(dy, hero.velY >> 8);
			if(shakeTicks > 0)
			{
				// The shake alternates 4 pixels up and down and is skipped when the camera jumps.
				cameraY += shakeTicks % 2 != 1 ? -4 : 4;
				shakeTicks--;
			}
		}
		if(cameraX < 0)
			cameraX = 0;
		// Map sizes are in 8-pixel tiles.
		if(cameraX > (GameScreen.mapWidth << 3) - 128)
			cameraX = (GameScreen.mapWidth << 3) - 128;
		if(cameraY < 0)
			cameraY = 0;
		if(cameraY > (GameScreen.mapHeight << 3) - 96)
			cameraY = (GameScreen.mapHeight << 3) - 96;
	}
}
