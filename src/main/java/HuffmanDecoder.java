/**
 * Decodes a block-structured bit stream read from a BitReader into 8-bit values, which readBits
 * repacks MSB first into a bit buffer of any width; -1 signals the end. Each block starts with a
 * 3-bit type: 6 is a raw block of 1 to 256 bytes read 8 bits at a time, 7 ends the stream, and the
 * other values start a coded block whose header gives distBits, length, codeLen and an optional
 * codeBase. In a coded block, prefix 0 picks slot 0, prefix 10 plus blockType bits picks a low
 * slot and prefix 11 plus distBits bits a higher one; a slot's value is read once as codeLen bits
 * plus codeBase and reused for the rest of the block. setInput must be called first.
 */
public final class HuffmanDecoder {
	public short table[] = new short[256];

	private BitReader bits = new BitReader();

	private int blockType;

	private int distBits;

	private int blockLen;

	private int codeLen;

	private int codeBase;

	private boolean rawMode = false;

	private boolean streamDone = false;

	public long bitBuffer;

	public int bitCount = 0;

	public final void setInput(final byte[] data, final int start) {
		bits.setInput(data, start);
		streamDone = false;
		blockLen = 0;
		bitCount = 0;
	}

	public final int readBits(final int count) {
		while (bitCount < count) {
			final int b = readSymbol();
			if (b == -1) {
				return -1;
			}
			bitBuffer <<= 8;
			bitBuffer |= b;
			bitCount += 8;
		}
		final int result = ((int) (bitBuffer >> (bitCount - count)) & (int) ((1L << count) - 1L));
		bitCount -= count;
		return result;
	}

	private int readSymbol() {
		if (blockLen == 0) {
			readBlockHeader();
		}
		if (streamDone) {
			return -1;
		}
		blockLen--;
		if (rawMode) {
			return bits.readBits(8);
		}
		// decode symbol
		int slot = 0;
		if (bits.readBits(1) == 1) {
			if (bits.readBits(1) == 0)
				slot = 1 + bits.readBits(blockType);
			else {
				slot = 1 + (1 << blockType) + bits.readBits(distBits);
			}
		}
		if (table[slot] == -1) {
			table[slot] = (short) (bits.readBits(codeLen) + codeBase);
		}
		return table[slot];
	}

	public final void readBlockHeader() {
		if (streamDone) {
			return;
		}
		for (int i = 0; i < table.length; ++i) {
			table[i] = -1;
		}
		rawMode = false;
		blockType = bits.readBits(3);
		if (blockType == 6) {
			// raw block
			blockLen = bits.readBits(8) + 1;
			rawMode = true;
		} else if (blockType == 7) {
			// stream end
			streamDone = true;
		} else {
			// coded block
			distBits = bits.readBits(3);
			blockLen = bits.readBits(8) + 1;
			codeLen = bits.readBits(3) + 1;
			if (bits.readBits(1) != 0)
				codeBase = bits.readBits(8);
			else
				codeBase = 0;
		}
	}
}
