/*
 * Builds a complete PNG file in memory from a compact asset record and hands it to
 * Image.createImage. An asset is one packed 32-bit header word, then the palette bytes, then the
 * already-filtered pixel rows. Decoding runs in a fixed order through shared static fields:
 * readHeader fills the image fields, computeLayout sizes the output, writeHeader allocates buffer
 * and writes everything up to the pixels, the pixels are copied (optionally mirrored), and
 * writeDataChunk appends the checksums and the end chunk. Because the whole pipeline shares static
 * state, only one image can be built at a time.
 */
package pop2;

import javax.microedition.lcdui.Image;

// Customized PNG encoder-decoder
public class PngCodec
{
	/**
	 * Layout values from readHeader and computeLayout; each decode overwrites them.
	 */
	static int imageWidth       = 0,
		imageHeight       = 0,
		bitDepth       = 0,
		paletteSize  = 0,
		transparent = 0,
		rawLength   = 0,
		transparencyChunkSize = 0,
		outputSize = 0,
		trailerOffset  = 0;
	static boolean oddWidth    = true;
	static int writePos       = 0;
	static int[] crcTable        = new int[256];
	static boolean crcReady       = false;
	/**
	 * Output PNG bytes; writePos is the next write index into it.
	 */
	static byte buffer[]     = null;

	static Image createImage(byte chunk[])
	{
		decodePlain(chunk, 1);
		Image img = Image.createImage(buffer, 0, buffer.length);
		buffer = null;
		return img;
	}

	/**
	 * The height argument replaces the height stored in the header word.
	 */
	static Image createMirroredImage(byte chunk[], int height)
	{
		buffer = null;
		decodeMirrored(chunk, 1, height);
		Image img = Image.createImage(buffer, 0, buffer.length);
		buffer = null;
		return img;
	}

	static void writeBytes(int a, int b)
	{
		switch(b)
		{
			case 1:
			buffer[writePos++] = (byte)a;
			break;

			case 2:
			buffer[writePos++] = (byte)(a >> 8);
			buffer[writePos++] = (byte)a;
			break;

			case 3:
			buffer[writePos++] = (byte)(a >> 16);
			buffer[writePos++] = (byte)(a >> 8);
			buffer[writePos++] = (byte)a;
			break;

			case 4:
			buffer[writePos++] = (byte)(a >> 24);
			buffer[writePos++] = (byte)(a >> 16);
			buffer[writePos++] = (byte)(a >> 8);
			buffer[writePos++] = (byte)a;
			break;
		}
	}

	static int readInt(byte chunk[], int offset)
	{
		return (chunk[offset++] & 255) << 24 |
			(chunk[offset++] & 255) << 16 |
			(chunk[offset++] & 255) << 8 |
			chunk[offset++] & 255;
	}

	static void initCrcTable()
	{
		crcReady = true;
		for(int i = 0; i < 256; i++)
		{
			int crc = i;
			for(int j = 0; j < 8; j++)
				if((crc & 1) != 0)
				{
					// Shifting right and then clearing the sign bit when it is set gives an
					// unsigned shift by one.
					crc = 0xedb88320 ^ (crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000);
				} else
				{
					crc = crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000;
				}
			crcTable[i] = crc;
		}
	}

	static int crc32(int crc, byte b[], int offset, int len)
	{
		int retVal = crc;
		if(!crcReady)
			initCrcTable();
		for(int index = 0; index < len; index++)
		{
			int h;
			if(retVal >= 0)
				h = retVal >> 8;
			else
				h = (retVal ^ 0x80000000) >> 8 | 0x800000;
			int l = (retVal ^ b[offset + index]) & 0xff;
			retVal = crcTable[l] ^ h;
		}

		return ~retVal;
	}

	static int updateAdler32(byte b[], int offset, int len)
	{
		int s1 = 1;
		int s2 = 0;
		for(int index = 0; index < len; index++)
		{
			int c = b[index + offset];
			if(c < 0)
				c += 256;
			s1 = (s1 + c) % 65521;
			s2 = (s2 + s1) % 65521;
		}

		return (s2 << 16) + s1;
	}

	/**
	 * The chunk is 4 length + 4 type + len bytes + 4 CRC, so with len 1 it takes 13 bytes, the
	 * size computeLayout reserves. The last entry is written as 0 and every earlier one as 255;
	 * the CRC covers the type field and the data.
	 */
	static void writeTransparencyChunk(int len)
	{
		writeBytes(len, 4);
		int pos = writePos;
		writeBytes(0x74524e53, 4);
		for(int j = 0; j < len - 1; j++)
			writeBytes(255, 1);

		writeBytes(0, 1);
		int check = crc32(-1, buffer, pos, len + 4);
		writeBytes(check, 4);
	}

	/**
	 * Bit 31 is the transparency flag and bit 30 chooses 8-bit over 4-bit pixels. Width and height
	 * are 11 bits each, and the low byte is the palette entry count minus one, so a low byte of 15
	 * gives 16 entries and 48 palette bytes.
	 */
	static void readHeader(byte data[], int pos)
	{
		int a = readInt(data, pos);
		transparent = a >> 31 & 1;

		if((a >> 30 & 1) == 0)
			bitDepth = 4;
		else
			bitDepth = 8;

		paletteSize = ((a & 255) + 1) * 3;
		imageHeight = a >> 8 & 0x7ff;
		imageWidth = a >> 19 & 0x7ff;
	}

	static int computeLayout(int width, int height, int bitDepth, int paletteSize, int transparent)
	{
		if(width % 2 == 0)
			oddWidth = false;
		else
			oddWidth = true;
		// At 4 bits two pixels share a byte, so width 5 needs 3 bytes and rawLength becomes 4
		// bytes per row, counting the filter byte.
		int rowBytes = width;
		if(bitDepth == 4)
			if(oddWidth)
				rowBytes = (width >> 1) + 1;
			else
				rowBytes = width >> 1;
		transparencyChunkSize = transparent == 0 ? 0 : 13;
		rawLength = (rowBytes + 1) * height;
		// The fixed numbers are: 33 bytes of signature plus header chunk; 12 bytes of overhead for
		// each chunk; 11 bytes for the zlib header, the stored-block header and the Adler-32.
		outputSize = 33 + (paletteSize + 12) + transparencyChunkSize + (rawLength + 11 + 12) + 12;
		// Points at the data chunk's type field, where its CRC starts.
		trailerOffset = 33 + paletteSize + 12 + transparencyChunkSize + 4;
		return rowBytes;
	}

	static void writeHeader(byte data[], int width, int height, int bitDepth, int paletteSize, int pos, int transparent, int len)
	{
		buffer = new byte[outputSize];
		writePos = 0;
		writeBytes(0x89504e47, 4);
		writeBytes(0xd0a1a0a, 4);
		writeBytes(13, 4);
		writeBytes(0x49484452, 4);
		writeBytes(width, 4);
		writeBytes(height, 4);
		switch(bitDepth)
		{
			case 4:
			writeBytes(4, 1);
			break;

			case 8:
			writeBytes(8, 1);
			break;
		}
		writeBytes(0x3000000, 4);
		// The CRC covers the header chunk's type and its 13 data bytes, starting at offset 12.
		int crc = crc32(-1, buffer, 12, 17);
		writeBytes(crc, 4);
		writeBytes(paletteSize, 4);
		writeBytes(0x504c5445, 4);
		System.arraycopy(data, pos, buffer, writePos, paletteSize);
		writePos += paletteSize;
		crc = crc32(-1, buffer, 37, paletteSize + 4);
		writeBytes(crc, 4);
		if(transparent != 0)
			writeTransparencyChunk(1);
		writeBytes(len + 11, 4);
		writeBytes(0x49444154, 4);
		// Pixel data goes into one uncompressed stored deflate block, so its length must fit in 16
		// bits.
		writeBytes(0x789c01, 3);
		// The stored-block length is little-endian, so its bytes are swapped before the two-byte
		// big-endian write; its complement follows.
		int blockLen = (len << 8 | len >> 8 & 0xff) & 0xffff;
		writeBytes(blockLen, 2);
		writeBytes(~blockLen, 2);
	}

	static void writeDataChunk(int pos, int len)
	{
		// Data was already placed at writePos, so Adler-32 is taken in place before the cursor
		// skips it.
		int sum = updateAdler32(buffer, writePos, len);
		writePos += len;
		writeBytes(sum, 4);
		int checkLen = writePos - pos;
		int checkSum = crc32(-1, buffer, pos, checkLen);
		writeBytes(checkSum, 4);
		writeBytes(0, 4);
		writeBytes(0x49454e44, 4);
		writeBytes(0xae426082, 4);
	}

	static void decodeMirrored(byte data[], int transparent, int height)
	{
		int pos = 0;
		readHeader(data, pos);
		int rowBytes = computeLayout(imageWidth, height, bitDepth, paletteSize, PngCodec.transparent);
		pos += 4;
		writeHeader(data, imageWidth, height, bitDepth, paletteSize, pos, PngCodec.transparent, rawLength);
		pos += paletteSize;
		int ptr = 0;
		int halfWidth = imageWidth >> 1;
		switch(bitDepth)
		{
			case 4:
			for(int row = 0; row < height; row++)
			{
				// Each row's first byte is the filter type, copied unchanged.
				buffer[writePos + ptr] = data[pos + ptr];
				ptr++;
				for(int col = 0; col < halfWidth; col++)
				{
					int writeOffset = writePos + ptr + col;
					int srcIndex = pos + ptr + (halfWidth - col) - 1;
					int pixel;
					if(!oddWidth)
						pixel = data[srcIndex] << 4 & 0xf0 | data[srcIndex] >> 4 & 0xf;
					else
						pixel = data[srcIndex + 1] & 0xf0 | data[srcIndex] & 0xf;
					buffer[writeOffset] = (byte)pixel;
				}

				if(oddWidth)
				{
					int endPixel = data[pos + ptr] & 0xf0;
					buffer[writePos + ptr + halfWidth] = (byte)endPixel;
				}
				ptr += rowBytes;
			}

			break;

			case 8:
			for(int row = 0; row < height; row++)
			{
				buffer[writePos + ptr] = data[pos + ptr];
				ptr++;
				for(int col = 0; col < halfWidth; col++)
				{
					int mirrorCol = imageWidth - col - 1;
					buffer[writePos + ptr + col] = data[pos + ptr + mirrorCol];
					buffer[writePos + ptr + mirrorCol] = data[pos + ptr + col];
				}

				if(oddWidth)
					buffer[writePos + ptr + halfWidth] = data[pos + ptr + halfWidth];
				ptr += rowBytes;
			}

			break;
		}
		writeDataChunk(trailerOffset, rawLength);
	}

	static void decodePlain(byte data[], int transparent)
	{
		int pos = 0;
		readHeader(data, pos);
		computeLayout(imageWidth, imageHeight, bitDepth, paletteSize, PngCodec.transparent);
		pos += 4;
		writeHeader(data, imageWidth, imageHeight, bitDepth, paletteSize, pos, PngCodec.transparent, rawLength);
		pos += paletteSize;
		System.arraycopy(data, pos, buffer, writePos, rawLength);
		writeDataChunk(trailerOffset, rawLength);
	}
}
