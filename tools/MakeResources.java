/*
 * Builds a game's resource files in the directory named by the first argument, or
 * src/main/resources when none is given: flat-colour PNG pictures, 4-bit palette images and the
 * level file o.bin. An Img records a palette, one palette index per pixel and the list of
 * rectangles painted on it. A Sheet joins an Img's rectangle list to frames made of those
 * rectangles and to animation records. levelFile() packs four sections (hint strings, tile maps,
 * sprite placements and one sheet per actor kind), each led by a table of cumulative end offsets.
 * The static dir must be set before png() or write() runs, and the cached images fix the rect
 * numbers that the sheets use.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/*******************************************************************
 * Makes the game's resource files: blank placeholder art in flat
 * colours and the level file /o.bin (hint strings, the tile maps and
 * sprites of the 8 levels, the animation sheet of each actor kind).
 * Run: java tools/MakeResources.java src/main/resources
 *******************************************************************/
public class MakeResources
{
	/**
	 * Output directory shared by png() and write(); main sets it before either is called.
	 */
	static File dir;

	public static void main(String[] args) throws Exception
	{
		// Creates the directory and any missing parents; the result is ignored, and a failure only
		// surfaces when a file is opened.
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		// These pictures are single-colour rectangles of the given size. Only the .bin files carry
		// palettes, rects and frames.
		png("gameloft.png", 64, 32, 0x2050c0);
		png("ubilogo.png", 64, 24, 0x404040);
		png("story.png", 128, 140, 0x302010);
		png("menu.png", 128, 140, 0x805020);
		png("PrinceFace.png", 18, 18, 0x4070ff);

		// Each image is built and cached here first, so the sheets built later inside levelFile()
		// reuse the same Img objects and rect numbers.
		write("misc.bin", misc().bin());
		write("prince.bin", prince().bin());
		write("sandman.bin", sandman().bin());
		write("sand.bin", sand().bin());
		// One tile image per tile set, each with its own background, wall and glide colours.
		write("level1_tile.bin", tiles(0x101830, 0xa08050, 0x304878).bin());
		write("level2_tile.bin", tiles(0x201010, 0x808890, 0x503838).bin());
		write("level3_tile.bin", tiles(0x102010, 0x60a060, 0x305030).bin());

		write("o.bin", levelFile());
	}

	// ----------------------------------------------------------------
	// Images
	// ----------------------------------------------------------------

	static void png(String name, int w, int h, int rgb) throws IOException
	{
		// Every pixel gets the same RGB value, so the PNG is a flat block of colour.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", new File(dir, name));
	}

	// a 4-bit image in PngCodec's format; palette entry 0 is transparent when asked
	static class Img
	{
		/**
		 * Width and height in pixels. bin() packs two pixels per byte, so the width has to be
		 * even.
		 */
		int w, h;
		boolean transparent;
		/**
		 * Palette colours in order of first use. Entry 0 is the background passed to the
		 * constructor, and the list can hold at most 16 colours because each pixel keeps its index
		 * in 4 bits.
		 */
		List<Integer> palette = new ArrayList<Integer>();
		/**
		 * One byte per pixel, row by row, each holding a palette index from 0 to 15.
		 */
		byte[] pixels;
		/**
		 * Painted rectangles as {x, y, width, height}, in paint order. A rect's number is its
		 * position in this list.
		 */
		List<int[]> rects = new ArrayList<int[]>();

		Img(int w, int h, boolean transparent, int background)
		{
			this.w = w;
			this.h = h;
			this.transparent = transparent;
			pixels = new byte[w * h];
			palette.add(background);
		}

		// paints a flat rectangle and returns its number in the sheet's rect list
		int rect(int x, int y, int rw, int rh, int rgb)
		{
			// A colour already in the palette reuses its entry. bladeBroken, for example, shares
			// blade's index, and the misc image ends with exactly 16 entries.
			int c = palette.indexOf(rgb);
			if(c < 0)
			{
				c = palette.size();
				palette.add(rgb);
			}
			// No clipping is done. A rectangle must lie inside the image, or its pixels land in
			// the wrong row or past the end of the array.
			for(int j = y; j < y + rh; j++)
				for(int i = x; i < x + rw; i++)
					pixels[j * w + i] = (byte)c;
			// The rect is recorded even when it repeats an earlier area, so numbers only grow.
			rects.add(new int[] {x, y, rw, rh});
			return rects.size() - 1;
		}

		byte[] bin() throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Header word: bit 31 marks transparency, bits 19 and up hold the width, bits 8 to 18
			// the height, and the low byte the palette size minus one. For the tiles image that is
			// 24 << 19 | 8 << 8 | 2.
			out.writeInt((transparent ? 1 << 31 : 0) | w << 19 | h << 8 | (palette.size() - 1));
			for(int rgb : palette)
			{
				// writeByte keeps only the low 8 bits, so these three shifts emit red, green and
				// blue in turn.
				out.writeByte(rgb >> 16);
				out.writeByte(rgb >> 8);
				out.writeByte(rgb);
			}
			for(int y = 0; y < h; y++)
			{
				// Every row of packed pixels is preceded by a zero byte.
				out.writeByte(0);
				// The left pixel of each pair goes in the high nibble. Indices never exceed 15, so
				// the shift and OR cannot spill into the other nibble.
				for(int x = 0; x < w; x += 2)
					out.writeByte(pixels[y * w + x] << 4 | pixels[y * w + x + 1]);
			}
			return bytes.toByteArray();
		}
	}

	/**
	 * A 24x8 strip of three 8-pixel tiles: background at x 0, wall colour at x 8 and glide colour
	 * at x 16.
	 */
	static Img tiles(int background, int wall, int glide)
	{
		Img img = new Img(24, 8, false, background);
		img.rect(8, 0, 8, 8, wall);
		img.rect(16, 0, 8, 8, glide);
		return img;
	}

	// ----------------------------------------------------------------
	// Sprite sheets: rects of an image, frames of pieces, animations
	// ----------------------------------------------------------------

	static final int NONE = Integer.MIN_VALUE;
	/**
	 * Flag bits for the four motion values of Sheet.anim. Bit i stands for the i-th value, in the
	 * order velX, velY, accelX, accelY.
	 */
	static final int VX = 1, VY = 2, AX = 4, AY = 8;
	static final int GRAVITY = 0x80;

	static class Sheet
	{
		/**
		 * Written as the first short of the sheet's bytes.
		 */
		int code;
		Img img;
		/**
		 * Encoded frames, appended one after another. frameCount gives the number the next frame
		 * will receive.
		 */
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		int frameCount;
		/**
		 * Animation records indexed by animation number. Gaps hold null until filled.
		 */
		List<byte[]> anims = new ArrayList<byte[]>();

		Sheet(int code, Img img)
		{
			this.code = code;
			this.img = img;
		}

		// pieces: rect, dx, dy triples; body and strike: x1, y1, x2, y2 or null
		int frame(int[] pieces, int[] body, int[] strike)
		{
			// Frame layout: a zero byte, a flag byte (0x80 when there is a body box, 0x40 when
			// there is a strike box) and a piece count.
			frames.write(0);
			frames.write((body != null ? 0x80 : 0) | (strike != null ? 0x40 : 0));
			frames.write(pieces.length / 3);
			for(int i = 0; i < pieces.length; i += 3)
			{
				// Each piece takes 4 bytes: rect number, zero, dx, dy. ByteArrayOutputStream keeps
				// only the low 8 bits, so an offset of -6 is stored as 0xFA.
				frames.write(pieces[i]);
				frames.write(0);
				frames.write(pieces[i + 1]);
				frames.write(pieces[i + 2]);
			}
			// The body box is written before the strike box, 4 bytes each, and only when present.
			// The flag bits above tell a reader which boxes follow.
			for(int[] box : new int[][] {body, strike})
				if(box != null)
					for(int v : box)
						frames.write(v);
			// Frames are numbered from 0 in creation order, and callers keep these numbers to
			// build animation steps.
			return frameCount++;
		}

		// steps: frame, ticks pairs; motion: velX, velY, accelX, accelY, NONE where unset
		void anim(int number, int[] steps, int... motion)
		{
			// Grows the list so the number is a valid index. bytes() writes every entry, so each
			// number up to the highest has to be filled by the time the sheet is written.
			while(anims.size() <= number)
				anims.add(null);
			int flags = 0, count = 0;
			// A value other than NONE sets its flag bit, and count becomes the position after the
			// last set value. For NONE, -0x500, NONE, GRAVITY this gives flags 2|8 = 10 and count
			// 4.
			for(int i = 0; i < motion.length; i++)
				if(motion[i] != NONE)
				{
					flags |= 1 << i;
					count = i + 1;
				}
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			// This leading byte counts the bytes that follow it: the step count, the steps, the
			// flag byte and count 16-bit values. Two steps and four values give 1 + 2 + 1 + 8 =
			// 12.
			a.write(1 + steps.length + 1 + count * 2);
			a.write(steps.length / 2);
			// Frame numbers and tick counts are written as single bytes, so each must fit in 0 to
			// 255.
			for(int s : steps)
				a.write(s);
			a.write(flags);
			for(int i = 0; i < count; i++)
			{
				// Unset values that sit before the last set one still take 2 bytes, written as 0.
				// still() sets all four flags with zeros, which differs from passing no motion,
				// where the flags are 0 and no values are written.
				int v = motion[i] == NONE ? 0 : motion[i];
				a.write(v >> 8);
				a.write(v);
			}
			anims.set(number, a.toByteArray());
		}

		byte[] bytes() throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Sheet layout: code, rect count and each rect's four bytes. The rects come from the
			// shared Img, so a sheet built on misc() carries every misc rect, including the menu
			// cursor.
			out.writeShort(code);
			out.writeShort(img.rects.size());
			for(int[] r : img.rects)
				for(int v : r)
					out.writeByte(v);
			out.writeShort(frameCount);
			out.write(frames.toByteArray());
			// Animations are concatenated with no separator. Each one's leading length byte lets a
			// reader step over it.
			out.writeShort(anims.size());
			for(byte[] a : anims)
				out.write(a);
			return bytes.toByteArray();
		}
	}

	/**
	 * Helpers that build the pieces, box and motion arrays passed to frame() and anim().
	 */
	static int[] p(int... v) { return v; }
	static int[] box(int x1, int y1, int x2, int y2) { return new int[] {x1, y1, x2, y2}; }
	static int[] still() { return new int[] {0, 0, 0, 0}; }

	// the images: each holds the rects that its sheets cut from it
	static Img miscImg, princeImg, sandmanImg, sandImg;
	/**
	 * Rect numbers within the misc image. They stay 0 until misc() runs, which is why each misc
	 * sheet calls misc() in its constructor argument before reading them.
	 */
	static int plate, trap, blade, bladeBroken, spikes, crate, crateBroken, door, doorBroken;
	static int potion, power, exit, save, saveLit, prompt, promptLit, puff, puffSmall;

	static Img misc()
	{
		if(miscImg != null)
			return miscImg;
		// The first call paints and caches the image. Later calls return the same object, so rects
		// are never painted twice and the numbers stay fixed.
		Img img = new Img(64, 80, true, 0);
		plate = img.rect(0, 0, 12, 2, 0x606060);
		trap = img.rect(0, 4, 10, 8, 0xa0a0a0);
		blade = img.rect(0, 14, 12, 4, 0xe0e0ff);
		bladeBroken = img.rect(0, 18, 6, 2, 0xe0e0ff);
		spikes = img.rect(0, 20, 16, 4, 0xff8000);
		crate = img.rect(16, 0, 16, 16, 0x8b5a2b);
		crateBroken = img.rect(16, 16, 16, 6, 0x8b5a2b);
		door = img.rect(32, 0, 8, 24, 0x5a3a1a);
		doorBroken = img.rect(32, 24, 8, 6, 0x5a3a1a);
		potion = img.rect(0, 26, 4, 6, 0xff60a0);
		power = img.rect(8, 26, 6, 6, 0xb040ff);
		exit = img.rect(40, 0, 12, 24, 0xffffff);
		save = img.rect(0, 34, 6, 10, 0x00c0c0);
		saveLit = img.rect(8, 34, 6, 10, 0x80ffff);
		prompt = img.rect(16, 34, 6, 6, 0x30c040);
		promptLit = img.rect(24, 34, 6, 6, 0x80ff80);
		puff = img.rect(0, 46, 10, 10, 0xc0c0c0);
		puffSmall = img.rect(12, 46, 6, 6, 0xc0c0c0);
		// the menu cursor, cut by GameScreen.drawMenu
		img.rect(39, 69, 9, 9, 0xffe45f);
		return miscImg = img;
	}

	static Img prince()
	{
		if(princeImg == null)
		{
			// The rects are painted in order 0 to 3, and princeSheet uses these literal numbers as
			// rect numbers.
			princeImg = new Img(40, 32, true, 0);
			princeImg.rect(0, 0, 8, 20, 0x4070ff);		// body
			princeImg.rect(8, 0, 16, 2, 0xffe040);		// sword
			princeImg.rect(8, 4, 20, 6, 0x4070ff);		// lying
			princeImg.rect(28, 0, 8, 26, 0x4070ff);		// hanging
		}
		return princeImg;
	}

	static Img sandman()
	{
		if(sandmanImg == null)
		{
			// Rect numbers 0 to 3 follow this paint order and are used literally by guardSheet.
			sandmanImg = new Img(32, 24, true, 0);
			sandmanImg.rect(0, 0, 8, 22, 0xd03030);		// body
			sandmanImg.rect(8, 0, 14, 2, 0xff9000);		// blade
			sandmanImg.rect(8, 4, 22, 6, 0xd03030);		// lying
			sandmanImg.rect(8, 12, 10, 2, 0xd03030);	// arrow
		}
		return sandmanImg;
	}

	static Img sand()
	{
		if(sandImg == null)
		{
			// Rect numbers 0 to 2 follow this paint order and are used literally by sandSheet.
			sandImg = new Img(32, 16, true, 0);
			sandImg.rect(0, 0, 12, 12, 0xe0b050);		// creature
			sandImg.rect(12, 0, 6, 6, 0xe0b050);		// appearing
			sandImg.rect(12, 8, 10, 4, 0xe0b050);		// dissolving
		}
		return sandImg;
	}

	// kind 0: floor plate
	static Sheet plateSheet()
	{
		// misc() runs as a constructor argument, before the next line reads plate, so plate
		// already holds its rect number.
		Sheet s = new Sheet(24, misc());
		int up = s.frame(p(plate, -6, -2), box(-6, -2, 6, 0), null);
		// The pressed frame draws the plate one pixel lower but keeps the same body box.
		int down = s.frame(p(plate, -6, -1), box(-6, -2, 6, 0), null);
		s.anim(0, p(up, 4));
		s.anim(1, p(down, 4));
		return s;
	}

	// kind 1: falling trap
	static Sheet trapSheet()
	{
		Sheet s = new Sheet(24, misc());
		int hang = s.frame(p(trap, -5, -8), box(-5, -8, 5, 0), null);
		// The same picture as the hanging frame, with a strike box added that matches the body
		// box.
		int falls = s.frame(p(trap, -5, -8), box(-5, -8, 5, 0), box(-5, -8, 5, 0));
		s.anim(0, p(hang, 3, hang, 3), still());
		s.anim(1, p(hang, 8), still());
		s.anim(2, p(hang, 4), still());
		// Only accelY is set among the non-zero values. The three zeros before it are written too,
		// giving flags 0xF.
		s.anim(3, p(falls, 4), 0, 0, 0, GRAVITY);
		return s;
	}

	// kind 2: blade
	static Sheet bladeSheet()
	{
		Sheet s = new Sheet(24, misc());
		int f = s.frame(p(blade, -6, -14), box(-6, -14, 6, -10), box(-6, -14, 6, -10));
		int broken = s.frame(p(bladeBroken, -3, -4), null, null);
		// Animations 0 to 3 each set one axis of velocity to plus or minus 0x100 and the other to
		// 0. Only the two velocity flags are set.
		s.anim(0, p(f, 4), -0x100, 0);
		s.anim(1, p(f, 4), 0x100, 0);
		s.anim(2, p(f, 4), 0, -0x100);
		s.anim(3, p(f, 4), 0, 0x100);
		s.anim(4, p(broken, 6), 0, 0);
		return s;
	}

	// kind 3: fixed hazard
	static Sheet hazardSheet()
	{
		Sheet s = new Sheet(24, misc());
		int f = s.frame(p(spikes, -8, -4), box(-8, -4, 8, 0), box(-8, -4, 8, 0));
		s.anim(0, p(f, 4));
		return s;
	}

	// kind 4: guards (archers below animation 6, swordsmen) and the shared arrow
	static Sheet guardSheet()
	{
		Sheet s = new Sheet(26, sandman());
		int[] body = box(-4, -21, 4, 0);
		// Piece rect 0 is the sandman body. The strike frame adds rect 1, the blade, in front of
		// it, together with a strike box.
		int stand = s.frame(p(0, -4, -22), body, null);
		int strike = s.frame(p(0, -4, -22, 1, 4, -15), body, box(4, -16, 18, -12));
		int lying = s.frame(p(2, -11, -6), box(-10, -5, 10, 0), null);
		int arrow = s.frame(p(3, -5, -1), box(-5, -1, 5, 1), box(-5, -1, 5, 1));
		int broken = s.frame(p(3, -5, 0), null, null);
		s.anim(0, p(stand, 6), 0);
		s.anim(1, p(stand, 8), 0);
		s.anim(2, p(stand, 6), 0);
		s.anim(3, p(lying, 8), 0);
		s.anim(4, p(lying, 4), 0);
		s.anim(5, p(lying, 8), 0);
		s.anim(6, p(stand, 4), 0);
		s.anim(7, p(stand, 3, strike, 4), 0);
		s.anim(8, p(stand, 4), 0x180);
		s.anim(9, p(stand, 4), 0);
		s.anim(10, p(stand, 3, strike, 4), 0);
		s.anim(11, p(stand, 6), 0);
		s.anim(12, p(lying, 8), 0);
		s.anim(13, p(lying, 4), 0);
		s.anim(14, p(lying, 8), 0);
		// Both arrow animations give velX 0x400 and explicit zeros, so all four flags are set.
		s.anim(15, p(arrow, 4), 0x400, 0, 0, 0);
		s.anim(16, p(arrow, 4), 0x400, 0, 0, 0);
		s.anim(17, p(broken, 4), still());
		return s;
	}

	// kind 5: the prince
	static Sheet princeSheet()
	{
		Sheet s = new Sheet(25, prince());
		int[] body = box(-3, -19, 3, 0);
		// The stand frame's body box runs from 19 pixels above the origin down to it, so the
		// origin sits at the prince's feet.
		int stand = s.frame(p(0, -4, -20), body, null);
		int attack = s.frame(p(0, -4, -20, 1, 4, -13), body, box(4, -14, 20, -10));
		int dash = s.frame(p(0, -4, -20, 1, 4, -10), body, box(4, -19, 12, 0));
		int dead = s.frame(p(2, -10, -6), body, null);
		// The hanging frame draws rect 3 below the origin, and its body box lies under and to the
		// left of it.
		int hang = s.frame(p(3, -8, 1), box(-7, 1, -1, 26), null);
		s.anim(0, p(stand, 4), still());
		s.anim(1, p(stand, 4), 0x200, 0);
		// Only velY and accelY are set here (flags 10). velX and accelX are left unset but still
		// written as 0, because they come before the last set value.
		s.anim(2, p(stand, 4), NONE, -0x500, NONE, GRAVITY);
		s.anim(3, p(stand, 4), NONE, -0x500, NONE, GRAVITY);
		s.anim(4, p(stand, 4), NONE, NONE, NONE, GRAVITY);
		s.anim(5, p(stand, 3), 0);
		s.anim(6, p(dash, 4), 0x400);
		s.anim(7, p(dash, 3), 0x300);
		s.anim(8, p(stand, 4), 0);
		s.anim(9, p(stand, 4), 0x180);
		s.anim(10, p(stand, 4), -0x180);
		s.anim(11, p(attack, 4), 0);
		// No motion is passed, so this animation's flag byte is 0, unlike animation 11, which sets
		// velX to 0.
		s.anim(12, p(attack, 6));
		s.anim(13, p(stand, 6), 0);
		s.anim(14, p(dead, 8), 0, NONE, NONE, GRAVITY);
		s.anim(15, p(stand, 4), NONE, 0x80, NONE, 0);
		s.anim(16, p(stand, 2), 0x300, -0x500, NONE, GRAVITY);
		s.anim(17, p(stand, 4), NONE, NONE, NONE, GRAVITY);
		s.anim(18, p(hang, 4), still());
		s.anim(19, p(stand, 6), still());
		s.anim(20, p(hang, 6), still());
		s.anim(21, p(stand, 8), still());
		s.anim(22, p(stand, 8), still());
		return s;
	}

	// kind 6: crate (0-3) and door (4-6)
	static Sheet crateSheet()
	{
		Sheet s = new Sheet(24, misc());
		int c = s.frame(p(crate, -8, -16), box(-8, -15, 8, 0), null);
		int cb = s.frame(p(crateBroken, -8, -6), box(-8, -5, 8, 0), null);
		int d = s.frame(p(door, -4, -24), box(-4, -23, 4, 0), null);
		int db = s.frame(p(doorBroken, -4, -6), box(-4, -5, 4, 0), null);
		// A frame with no pieces, whose only content is a thin body box.
		int stop = s.frame(p(), box(-1, -15, 1, 0), null);
		s.anim(0, p(c, 4), still());
		s.anim(1, p(c, 4), 0, 0, 0, GRAVITY);
		// Two steps: the whole crate for 3 ticks, then the broken crate for 6.
		s.anim(2, p(c, 3, cb, 6), still());
		s.anim(3, p(stop, 4), still());
		s.anim(4, p(d, 4), still());
		s.anim(5, p(d, 4), 0, 0, 0, GRAVITY);
		s.anim(6, p(d, 3, db, 6), still());
		return s;
	}

	// kind 7: sand creature, its origin in its middle
	static Sheet sandSheet()
	{
		Sheet s = new Sheet(23, sand());
		// The strike box is a 4-pixel square inside a 12-pixel body box, both centred on the
		// origin.
		int chase = s.frame(p(0, -6, -6), box(-6, -6, 6, 6), box(-2, -2, 2, 2));
		int hit = s.frame(p(0, -6, -6), box(-6, -6, 6, 6), null);
		int small = s.frame(p(1, -3, -3), null, null);
		int dust = s.frame(p(2, -5, 2), null, null);
		s.anim(0, p(chase, 4));
		s.anim(1, p(chase, 4));
		s.anim(2, p(hit, 6));
		// The empty frame is created while this call's arguments are evaluated. Frames 0 to 3
		// already exist, so it becomes frame 4.
		s.anim(3, p(s.frame(p(), null, null), 4));
		s.anim(4, p(small, 3, hit, 3));
		s.anim(5, p(hit, 3, dust, 6));
		s.anim(6, p(hit, 6));
		return s;
	}

	// kind 8: things
	static Sheet thingSheet()
	{
		Sheet s = new Sheet(24, misc());
		// The taken and zone frames have no pieces and only a body box.
		int taken = s.frame(p(), box(-3, -6, 3, 0), null);
		int pw = s.frame(p(power, -3, -6), box(-3, -6, 3, 0), null);
		int zone = s.frame(p(), box(-12, -24, 12, 0), null);
		int pr = s.frame(p(prompt, -3, -30), box(-8, -24, 8, 0), null);
		int prLit = s.frame(p(promptLit, -3, -30), box(-8, -24, 8, 0), null);
		int ex = s.frame(p(exit, -6, -24), box(-6, -23, 6, 0), null);
		int sv = s.frame(p(save, -3, -10), box(-4, -12, 4, 0), null);
		int svLit = s.frame(p(saveLit, -3, -10), box(-4, -12, 4, 0), null);
		int pot = s.frame(p(potion, -2, -6), box(-3, -8, 3, 0), null);
		s.anim(0, p(taken, 4));
		s.anim(1, p(pw, 4));
		s.anim(2, p(zone, 6));
		// Animations 3 to 9 share the same two-frame blink of the prompt, unlit and then lit.
		for(int n = 3; n <= 9; n++)
			s.anim(n, p(pr, 3, prLit, 3));
		s.anim(10, p(ex, 4));
		s.anim(11, p(sv, 4));
		s.anim(12, p(sv, 4));
		s.anim(13, p(svLit, 6));
		s.anim(14, p(svLit, 6));
		s.anim(15, p(pot, 4));
		s.anim(16, p(pw, 4));
		return s;
	}

	// kind 9: effect
	static Sheet effectSheet()
	{
		Sheet s = new Sheet(24, misc());
		// Arguments are evaluated left to right, so puff becomes frame 0 and puffSmall frame 1.
		s.anim(0, p(s.frame(p(puff, -5, -10), null, null), 3, s.frame(p(puffSmall, -3, -6), null, null), 3));
		return s;
	}

	// ----------------------------------------------------------------
	// Levels: rows of characters, one a tile; a letter is a sprite whose
	// origin is at the middle of the bottom of its tile
	// ----------------------------------------------------------------

	static final String[] HINTS =
	{
		/* 0 */ "Walk with 4 and 6.^Jump with 2.^Climb down with 8.",
		/* 1 */ "The power of the^Dagger! Press 5^to strike.",
		/* 2 */ "He is down: press 5^to finish him.",
		/* 3 */ "Your health grows:^one more hit^to take.",
		/* 4 */ "In the air over the^sands, press and^hold 2 to glide.",
		/* 5 */ "In the air against^a wall, press 2 to^leap off it.",
		/* 6 */ "Tap 4 or 6 twice^and hold it to run^through doors.",
		/* 7 */ "Your stamina grows:^the bar shows it.",
		/* 8 */ "Step on a plate^and a trap falls.",
		/* 9 */ "Walk into a crate to^hold it, 4/6 to move^it, 5 to break it.",
	};

	// a sprite in a level's legend
	static class Spec
	{
		/**
		 * Letter searched for in the rows, sheet kind (an index into the array in animations()),
		 * starting animation number and a flag byte. Each entry of params becomes one byte in
		 * scene().
		 */
		char letter;
		int kind, anim, flags;
		Object[] params;

		Spec(char letter, int kind, int anim, int flags, Object... params)
		{
			this.letter = letter;
			this.kind = kind;
			this.anim = anim;
			this.flags = flags;
			this.params = params;
		}
	}

	static final int MIRROR = 1, KEEP = 4, ACTIVE = 8;

	static class Level
	{
		/**
		 * Written as the first short of the level's playfield block.
		 */
		int tileSet;
		/**
		 * Every row should have the same length, because playfield() takes the width from the
		 * first row but writes every character of each row.
		 */
		String[] rows;
		Spec[] legend;

		Level(int tileSet, String[] rows, Spec... legend)
		{
			this.tileSet = tileSet;
			this.rows = rows;
			this.legend = legend;
		}
	}

	/**
	 * These specs are shared by several levels. scene() finds the prince by object identity, so
	 * every legend must include this exact hero object.
	 */
	static Spec hero = new Spec('P', 5, 0, KEEP | ACTIVE);
	static Spec exitDoor = new Spec('E', 8, 10, ACTIVE);
	static Spec save1 = new Spec('s', 8, 11, ACTIVE);
	static Spec potion1 = new Spec('p', 8, 15, ACTIVE);
	static Spec swordsman = new Spec('g', 4, 6, ACTIVE | MIRROR, -1);
	static Spec archer = new Spec('A', 4, 0, ACTIVE | MIRROR, -1);
	static Spec arrow = new Spec('a', 4, 15, KEEP);
	static Spec hazard = new Spec('x', 3, 0, ACTIVE);
	static Spec creature = new Spec('c', 7, 3, ACTIVE);

	/**
	 * Each level supplies a tile-set number, its rows and a legend of the sprite letters found in
	 * the rows.
	 */
	static final Level[] LEVELS =
	{
		// level 1: hint zone, the attack power, potion, save point, ledges up and down, a guard
		new Level(29, new String[] {
			"################################################################",
			"#..............................................................#",
			"#..............................................................#",
			"#..............................................................#",
			"#..............................................................#",
			"#..............................................................#",
			"#.......................##########.............................#",
			"#.......................##########.............................#",
			"#.......................##########.............................#",
			"#.P...h...1......s....k.##########.......g........p......E.....#",
			"################################################################",
			"################################################################",
		}, hero, exitDoor, save1, potion1,
			new Spec('h', 8, 2, ACTIVE, 0, 0),
			new Spec('1', 8, 16, ACTIVE, 1, 1),
			new Spec('k', 8, 6, ACTIVE),
			new Spec('g', 4, 6, ACTIVE | MIRROR, 2)),

		// level 2: an archer and the arrow, a fixed hazard, the health power
		new Level(29, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.P...0.....x.....s..p......a...A.........E....#",
			"################################################",
			"################################################",
		}, hero, exitDoor, save1, potion1, hazard, archer, arrow,
			new Spec('0', 8, 16, ACTIVE, 0, 3)),

		// level 3: the glide power over the sands, a blade, a floor plate and its trap
		new Level(28, new String[] {
			"################################################",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~..........................#",
			"#..........~~~~~~~~~~...............t..........#",
			"#.P...2.k..~~~~~~~~~~....s.....b....o......E...#",
			"###########~~~~~~~~~~###########################",
			"###########~~~~~~~~~~###########################",
		}, hero, exitDoor, save1,
			new Spec('2', 8, 16, ACTIVE, 2, 4),
			new Spec('k', 8, 3, ACTIVE),
			new Spec('b', 2, 0, ACTIVE, 16, 16),
			new Spec('t', 1, 2, ACTIVE, 1),
			new Spec('o', 0, 0, ACTIVE, 't')),

		// level 4: the boost power and a well behind the start to leap out of, a crate to push and break
		new Level(28, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..P..3.k....s.........Cq.........#.....E......#",
			"#.##############################################",
			"#.##############################################",
			"#.##############################################",
			"#.##############################################",
			"#.##############################################",
			"#.##############################################",
		}, hero, exitDoor, save1,
			new Spec('3', 8, 16, ACTIVE, 3, 5),
			new Spec('k', 8, 4, ACTIVE),
			new Spec('C', 6, 0, ACTIVE, 1, 1, 'q', -1),
			new Spec('q', 8, 15, 0)),

		// level 5: the door power and a door, a sand creature
		new Level(28, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.P...4..k....s.......D..........c.....E.......#",
			"################################################",
			"################################################",
		}, hero, exitDoor, save1, creature,
			new Spec('4', 8, 16, ACTIVE, 4, 6),
			new Spec('k', 8, 5, ACTIVE),
			new Spec('D', 6, 4, ACTIVE, 0, 1, -1, -1)),

		// level 6: the stamina power, taken by walking in; a guard and an archer
		new Level(27, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.P...5......s......g.........a..A.......E.....#",
			"################################################",
			"################################################",
		}, hero, exitDoor, save1, swordsman, archer, arrow,
			new Spec('5', 8, 1, ACTIVE, 5, 7)),

		// level 7: a blade moving up and down, a hazard, a trap, a guard
		new Level(27, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#...................................t..........#",
			"#..............................................#",
			"#.P....s....x...p...b......q......o.g.....E....#",
			"################################################",
			"################################################",
		}, hero, exitDoor, save1, potion1, hazard, swordsman,
			new Spec('q', 8, 15, ACTIVE),
			new Spec('b', 2, 2, ACTIVE, 16, 0),
			new Spec('t', 1, 2, ACTIVE, 0),
			new Spec('o', 0, 0, ACTIVE, 't')),

		// level 8: a guard and a sand creature before the last exit
		new Level(27, new String[] {
			"################################################",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#..............................................#",
			"#.P.....s.........g..........c.........E.......#",
			"################################################",
			"################################################",
		}, hero, exitDoor, save1, swordsman, creature),
	};

	static byte[] levelFile() throws IOException
	{
		// The sections are written in this order, and offset i in the header is where section i
		// ends.
		byte[][] sections = {strings(), playfield(), scene(), animations()};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sections.length);
		// Ends are running sums counted from the first byte after the header, so sections of 10,
		// 20 and 5 bytes give 10, 30 and 35.
		int end = 0;
		for(byte[] s : sections)
			out.writeInt(end += s.length);
		for(byte[] s : sections)
			out.write(s);
		return bytes.toByteArray();
	}

	static byte[] strings() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A count and one int per hint (its index), then each hint as writeUTF data: a 2-byte
		// length followed by modified UTF-8.
		out.writeShort(HINTS.length);
		for(int i = 0; i < HINTS.length; i++)
			out.writeInt(i);
		for(String s : HINTS)
			out.writeUTF(s);
		return bytes.toByteArray();
	}

	// a table of where each level's block ends, then the blocks
	static byte[] table(List<byte[]> blocks) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Same layout as levelFile's header, with block i ending at the i-th offset.
		out.writeShort(blocks.size());
		int end = 0;
		for(byte[] b : blocks)
			out.writeInt(end += b.length);
		for(byte[] b : blocks)
			out.write(b);
		return bytes.toByteArray();
	}

	static byte[] playfield() throws IOException
	{
		List<byte[]> blocks = new ArrayList<byte[]>();
		for(Level level : LEVELS)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Block header: tile set, width and height in tiles, then two 8s, matching the 8-pixel
			// grid that scene() uses for positions. Level 1's 64x12 map gives 10 header bytes plus
			// 1536 cell bytes.
			out.writeShort(level.tileSet);
			out.writeShort(level.rows[0].length());
			out.writeShort(level.rows.length);
			out.writeShort(8);
			out.writeShort(8);
			for(String row : level.rows)
				for(char c : row.toCharArray())
				{
					// first byte: type in bits 1-5 (1 wall, 2 glide); second: the tile number
					if(c == '#') { out.writeByte(1 << 1); out.writeByte(1); }
					else if(c == '~') { out.writeByte(2 << 1); out.writeByte(2); }
					else { out.writeByte(0); out.writeByte(0); }
				}
			blocks.add(bytes.toByteArray());
		}
		return table(blocks);
	}

	static byte[] scene() throws IOException
	{
		List<byte[]> blocks = new ArrayList<byte[]>();
		for(Level level : LEVELS)
		{
			// sprites in the order of the legend, the prince last so that he is drawn on top
			List<int[]> places = new ArrayList<int[]>();
			List<Spec> specs = new ArrayList<Spec>();
			// The legend is walked backwards and each hit is inserted at the front, so the final
			// list follows the legend forward. indexOf finds at most one place per row for each
			// letter.
			for(int n = level.legend.length - 1; n >= 0; n--)
			{
				Spec spec = level.legend[n];
				for(int y = 0; y < level.rows.length; y++)
				{
					int x = level.rows[y].indexOf(spec.letter);
					if(x >= 0)
					{
						specs.add(0, spec);
						// Tile column x and row y become the middle of the tile's bottom pixel
						// row. 'P' in column 2, row 9 gives (20, 79).
						places.add(0, new int[] {x * 8 + 4, y * 8 + 7});
					}
				}
			}
			int heroAt = specs.indexOf(hero);
			// Moves the prince to the end. remove(heroAt) throws if the hero is absent, because
			// indexOf then returns -1.
			specs.add(specs.remove(heroAt));
			places.add(places.remove(heroAt));

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(specs.size());
			for(int i = 0; i < specs.size(); i++)
			{
				Spec spec = specs.get(i);
				int x = places.get(i)[0], y = places.get(i)[1];
				// Record size after this short: 4 bytes and 6 shorts make 16, plus one byte per
				// parameter.
				out.writeShort(16 + spec.params.length);
				out.writeByte(spec.kind);
				out.writeByte(spec.anim);
				out.writeByte(spec.flags);
				out.writeByte(spec.params.length);
				out.writeShort(x);
				out.writeShort(y);
				// A box from 24 left and 40 up to 24 right and 16 down of the sprite. Only the
				// left and top are clamped, so the hero at (20, 79) gets (0, 39) to (44, 95).
				out.writeShort(Math.max(0, x - 24));
				out.writeShort(Math.max(0, y - 40));
				out.writeShort(x + 24);
				out.writeShort(y + 16);
				for(Object param : spec.params)
				{
					// a letter names the sprite of that letter
					int v = 0;
					// A letter becomes the index of the sprite with that letter in the final
					// order, the last match winning. In level 3 the order is E, s, 2, k, b, t, o,
					// P, so the plate's 't' becomes 5. A letter with no match gives 0.
					if(param instanceof Character)
						for(int j = 0; j < specs.size(); j++)
							if(specs.get(j).letter == (Character)param)
								v = j;
					if(param instanceof Integer)
						v = (Integer)param;
					// Only the low 8 bits are kept, so -1 is stored as 0xFF.
					out.writeByte(v);
				}
			}
			blocks.add(bytes.toByteArray());
		}
		return table(blocks);
	}

	static byte[] animations() throws IOException
	{
		// The array position is the kind number that Spec.kind and the sheet comments refer to.
		Sheet[] sheets =
		{
			plateSheet(), trapSheet(), bladeSheet(), hazardSheet(), guardSheet(),
			princeSheet(), crateSheet(), sandSheet(), thingSheet(), effectSheet(),
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sheets.length);
		for(Sheet s : sheets)
		{
			byte[] b = s.bytes();
			// Each sheet is preceded by its byte length as a short, so a reader can skip to the
			// next one.
			out.writeShort(b.length);
			out.write(b);
		}
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException
	{
		// Replaces any existing file of that name in dir with the full array.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}
}
