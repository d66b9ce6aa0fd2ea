/**
 * Computes the reflected CRC-32 one bit at a time without a lookup table; crcOfInts starts from
 * all ones, feeds each int most significant byte first and inverts the result.
 */
final class HashUtil {
	private static int crcShiftByte(final int initial) {
		int b = 0xff & initial;
		for (int i = 8; i > 0; --i)
			b = (b & 1) == 1 ? (0xedb88320 ^ (b >>> 1)) : (b >>> 1);
		return b;
	}

	public static final int crcUpdate(final int crc, final int b) {
		return 0xffffff & (crc >>> 8) ^ crcShiftByte((crc ^ b));
	}

	public static final int crcOfInts(final int values[], final int start,
			final int length) {
		int crc = ~0;
		for (int i = start; i < start + length; ++i) {
			crc = crcUpdate(crc, values[i] >> 24);
			crc = crcUpdate(crc, values[i] >> 16);
			crc = crcUpdate(crc, values[i] >> 8);
			crc = crcUpdate(crc, values[i]);
		}
		return ~crc;
	}
}
