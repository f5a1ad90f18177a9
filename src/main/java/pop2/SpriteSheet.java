package pop2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Encapsulates the mechanism of frame animation.
 * Animation are composed of frames
 * Frames are composed of pieces
 * Pieces are composed of rectangles
 * 
 */

public class SpriteSheet 
{
	Image[] frames;
	int headerCode = -1;
	byte[] pieceData;
	byte[] pieceExtents;
	byte[][] pieceSprites;
	byte[][] sequences;
	byte[] groupSize;
	byte[] groupFlags;
	short[] motion;

/**
 * Loads the sprite sheet layout from the given input stream
 * @param dis Input stream to read from
 * @return int Length of bytes read
 * */
	public int load(DataInputStream dis) throws Exception {
		int nBytes = 0; //to keep track of the bytes read

		headerCode = dis.readUnsignedShort();
		nBytes += 2;
		final int cols = dis.readUnsignedShort();
		nBytes += 2;
		pieceData = new byte[cols * 4];
		// read may return fewer bytes than asked, so the count adds what it actually returned.
		nBytes += dis.read(pieceData, 0, cols * 4);
		int pieceCount = dis.readUnsignedShort();
		nBytes += 2;
		pieceExtents = new byte[pieceCount * 8];
		pieceSprites = new byte[pieceCount][];
		for(int i = 0; i < pieceCount; i++)
		{
			dis.readUnsignedByte();
			final int flags = dis.readUnsignedByte();
			final int subPieceCount = dis.readUnsignedByte();
			nBytes += 3;
			pieceSprites[i] = new byte[subPieceCount * 4];
			nBytes += dis.read(pieceSprites[i], 0, subPieceCount * 4);
			// Flags 0x80 and 0x40 each bring an optional 4-byte box. An absent box stays zero.
			if((flags & 0x80) != 0)
				nBytes += dis.read(pieceExtents, i * 8, 4);
			if((flags & 0x40) != 0)
				nBytes += dis.read(pieceExtents, i * 8 + 4, 4);
		}

		int groupCount = dis.readUnsignedShort();
		nBytes += 2;
		groupSize = new byte[groupCount];
		sequences = new byte[groupCount][];
		groupFlags = new byte[groupCount];
		motion = new short[groupCount * 4];
		for(int i = 0; i < groupCount; i++)
		{
			int groupDataLen = dis.readUnsignedByte();
			int groupLen = dis.readUnsignedByte();
			nBytes += 2;
			groupSize[i] = (byte) groupLen;
			sequences[i] = new byte[groupLen * 2];
			nBytes += dis.read(sequences[i], 0, groupLen * 2);
			groupFlags[i] = (byte) dis.readUnsignedByte();
			nBytes++;

			// groupDataLen counts the length byte, the frame pairs, the flag byte and the motion
			// shorts. For example, 12 with 3 steps leaves 2 shorts. motion keeps 4 slots per
			// group.
			int motionCount = (groupDataLen - 1 - groupLen * 2 - 1) / 2;
			for (int j = 0; j < motionCount; j++) {
				motion[i * 4 + j] = dis.readShort();
				nBytes += 2;
			}
		}
		return nBytes;
	}

	boolean resolveFrames()
	{
		try
		{
			// Only header codes 23 to 26 get images. Any other code leaves frames null, and draw
			// then does nothing.
			int idx = headerCode - 24;
			if(frames == null)
				switch(idx)
				{
				case -1: 
					frames = GameScreen.sandImages;
					break;

				case 0:
					frames = GameScreen.cursorImages;
					break;

				case 1: 
					frames = GameScreen.princeImages;
					break;

				case 2: 
					frames = GameScreen.sandmanImages;
					break;
				}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

/**
 * Gets how many ticks the given step of an animation is shown
 */
	public int getFrameTicks(int anim, int step)
	{
		if(anim < 0 || anim >= groupSize.length)
			return -1;
		if(step < 0 || step >= groupSize[anim])
			return -1;

		// Each step is a frame index followed by its tick count.
		return sequences[anim][step * 2 + 1];
	}

/**
 * Gets the frame shown at the given step of an animation
 * */
	public int getFrame(int anim, int step)
	{
		if(anim < 0 || anim >= groupSize.length)
			return -1;

		if(step < 0 || step >= groupSize[anim])
			return -1;

		return sequences[anim][step * 2];
	}

/**
 * Draws a suitable sprite from the rect using the coordinates
 * @param x Sprite's x-coordinates
 * @param y Sprite's y-coordinates
 * @param flipH Boolean if the sprite is to be drawn horizontally flipped
 * @param flipV Boolean if the sprite is to be drawn vertically flipped
 * @param frame Index of the frame to draw
 * */
	public void draw(int x, int y, boolean flipH, boolean flipV, int frame) {
		if(GameScreen.graphics == null)
			return;
		if(frames==null) return;
		if(frames[0]==null) return;
		if(frames[1]==null) return;
		
		final byte[] piece = pieceSprites[frame];
		int i = 0;
		final int width = frames[0].getWidth();
		for(int length = piece.length; i < length; i += 4)
		{
			// Each piece entry holds a cell index, a status byte, then signed x and y offsets.
			final int pieceIdx = (piece[i] & 0xff) << 2; //mask off the rest bits
			final int status = piece[i + 1] & 0xff;
			int dx1 = pieceData[pieceIdx] & 0xff;
			int pieceY1 = pieceData[pieceIdx + 1] & 0xff;
			int pieceWidth = pieceData[pieceIdx + 2] & 0xff;
			int pieceHeight = pieceData[pieceIdx + 3] & 0xff;
			boolean xFlipped = flipH;
			int dx2 = x + (flipH ? -piece[i + 2] : piece[i + 2]);
			// flipV negates the y offset but does not mirror the image.
			int dy = y + (flipV ? -piece[i + 3] : piece[i + 3]);
			int imgIdx = 0;
			// Status bit 0 flips this piece against the sprite's own flip.
			if((status & 1) != 0)
				xFlipped = !flipH;
			if(xFlipped)
			{
				imgIdx = 1;
				dx2 -= pieceWidth;
				// frames[1] is the mirrored image, so the source x is mirrored too: image width
				// 100, x 10 and piece width 20 give 70.
				dx1 = width - dx1 - pieceWidth;
			}
			// Pieces are clipped to the view, x 0 to 128 and y 22 to 118. Source offsets move with
			// each cut so the clip shows only the cell.
			if((dy + pieceHeight < 22 || dy >= 118) || (dx2 + pieceWidth < 0 || dx2 >= 128))
				continue;
			if(dy < 22)
			{
				pieceY1 = (pieceY1 + 22) - dy;
				pieceHeight = (pieceHeight - 22) + dy;
				dy = 22;
			} 
			else
				if(dy + pieceHeight > 118)
					pieceHeight = 118 - dy;
			if(dx2 < 0)
			{
				dx1 -= dx2;
				pieceWidth += dx2;
				dx2 = 0;
			} 
			else
				if(dx2 + pieceWidth > 128)
					pieceWidth = 128 - dx2;
			GameScreen.graphics.setClip(dx2, dy, pieceWidth, pieceHeight);
			GameScreen.graphics.drawImage(frames[imgIdx], dx2 - dx1, dy - pieceY1, 20);
		}

	}
}
