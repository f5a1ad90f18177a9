/*
 * Checks game rules by calling GameScreen, Player and PngCodec directly, without the emulator. The
 * class setup loads level 1 into the static Level and loads the prince from his sprite record. All
 * the tests share that prince. The strike and stamina tests zero Player.counters and call
 * initState first, so that powers taken earlier do not change the limits under test.
 */
package pop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, without the emulator: the image codec, the score, the prince's strikes and stamina */
public class RulesTest
{
	static Player hero;

	@BeforeClass
	public static void loadLevelOne()
	{
		GameScreen.level = new Level();
		GameScreen.selectedLevel = 0;
		assertTrue(GameScreen.loadLevel());
		hero = Level.hero;
		// The prince's sprite index is needed to find where his record starts in spriteData.
		for(int i = 0; i < Level.spriteCount; i++)
			if(Level.sprites[i] == hero)
				hero.load(Level.spriteData, Level.spriteOffsets[i]);
	}

	static BufferedImage png() throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(PngCodec.buffer));
	}

	@Test
	public void pngCodecMakesTheImageAndItsMirror() throws Exception
	{
		byte[] data = new byte[GameScreen.resourceSizes[0]];
		new DataInputStream(String.class.getResourceAsStream("/misc.bin")).read(data);

		PngCodec.decodePlain(data, 1);
		BufferedImage plain = png();
		assertEquals(64, plain.getWidth());
		assertEquals(80, plain.getHeight());
		assertEquals("the menu cursor", 0xffffe45f, plain.getRGB(39, 69));
		// The alpha channel is the top byte of the ARGB value; the unsigned shift keeps it in the
		// range 0 to 255.
		assertEquals("palette entry 0 is transparent", 0, plain.getRGB(63, 79) >>> 24);

		PngCodec.decodeMirrored(data, 1, 80);
		BufferedImage mirror = png();
		// The mirror must be flipped left to right, so column x of the plain image matches column
		// 63 - x.
		for(int x = 0; x < 64; x++)
			assertEquals(plain.getRGB(x, 70), mirror.getRGB(63 - x, 70));
	}

	@Test
	public void scoreFallsWithTimeAndHurtsButNotBelowZero()
	{
		GameScreen.selectedLevel = 0;
		GameScreen.levelTicks = 1000;
		GameScreen.hurtPoints = 2;
		GameScreen.finishLevel(true);
		// 1000 ticks count as 100 seconds here, and 2 hurts cost 60, giving 500 - 100 - 60 + 50 =
		// 390.
		assertEquals(500 - 100 - 60 + 50, GameScreen.levelScores[0]);
		assertEquals(5, GameScreen.gameState);

		GameScreen.hurtPoints = 30;
		GameScreen.finishLevel(true);
		// With 30 hurts, 500 - 100 - 900 + 50 = -450, which is held at 0.
		assertEquals(0, GameScreen.levelScores[0]);

		GameScreen.finishLevel(false);
		assertEquals("Level Failed", 13, GameScreen.gameState);
	}

	@Test
	public void strikesAndPowers()
	{
		for(int i = 0; i < 10; i++)
			Player.counters[i] = 0;
		hero.initState();
		assertEquals(3, hero.maxStrikes);

		assertFalse("no potion at full health", hero.tryRefill());
		hero.strikes = 1;
		assertTrue(hero.tryRefill());
		assertEquals(2, hero.strikes);
		assertEquals(21, hero.animation);

		assertTrue(hero.tryAbility(1));
		assertEquals(1, Player.counters[1]);
		assertEquals(22, hero.animation);
		assertEquals(3, hero.strikes);
		hero.strikes = 1;
		assertFalse("a power is taken once", hero.tryAbility(1));
		assertEquals("but it heals", 3, hero.strikes);

		hero.strikes = 1;
		assertTrue("the health power only heals", hero.tryAbility(0));
		assertEquals(3, hero.strikes);

		// Ability 6 raises maxStrikes from 3 to 4 and sets counters[0].
		assertTrue(hero.tryAbility(6));
		assertEquals(4, hero.maxStrikes);
		assertEquals(1, Player.counters[0]);
		assertFalse(hero.tryAbility(6));
		hero.strikes = 2;
		assertTrue("powers 6 and above heal again", hero.tryAbility(6));
		assertEquals(4, hero.strikes);
	}

	@Test
	public void stamina()
	{
		Player.counters[5] = 0;
		hero.initState();
		assertEquals(60, hero.maxStamina);
		// spendStamina returns what is left: 60 - 24 = 36.
		assertEquals(36, hero.spendStamina(24));
		// 36 - 40 would be -4, so the result is held at 0.
		assertEquals("never below zero", 0, hero.spendStamina(40));

		assertTrue(hero.tryAbility(5));
		// Ability 5 leaves stamina at 100, above the 60 that initState gave.
		assertEquals(100, hero.stamina);
	}
}
