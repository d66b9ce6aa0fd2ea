/*
 * Reads and writes big-endian 16-bit and 32-bit values and length-prefixed UTF-16 strings at given
 * offsets in byte arrays. String helpers return the number of bytes used so callers can advance
 * their offset. readResource loads a whole resource into a new array, using the shared
 * SpriteCanvas.byteBuffer as scratch space.
 */
import java.io.IOException;
import java.io.InputStream;

final class DataUtil {
	public static final int readShort(final byte[] buf, int pos) {
		// The high byte is sign-extended, so results range from -32768 to 32767; bytes 0xFF, 0xFE
		// give -2.
		return ((buf[pos++] << 8) | (buf[pos] & 255));
	}

	public static final int readInt(final byte[] buf, final int pos) {
		// The low half is masked so its sign does not spill into the high half.
		return ((readShort(buf, pos) << 16) | (readShort(buf, pos + 2) & 65535));
	}

	public static final int readString(final byte[] buf, int pos,
			final TextBuffer s) {
		s.clear();
		// One length byte (0 to 255), then two bytes per char; returns 2·len + 1, e.g. 7 bytes for
		// 3 chars.
		final int len = buf[pos++] & 255;
		for (int i = 0; i < len; ++i) {
			s.append((char) (readShort(buf, pos) & 65535));
			pos += 2;
		}
		return (len << 1) + 1;
	}

	public static final void writeShort(final byte[] buf, int pos,
			final int val) {
		buf[pos++] = (byte) (val >> 8);
		buf[pos] = (byte) (val);
	}

	public static final void writeInt(final byte[] buf, final int pos,
			final int val) {
		writeShort(buf, pos, val >> 16);
		writeShort(buf, pos + 2, val);
	}

	public static final int writeString(final byte[] buf, int pos,
			final TextBuffer s) {
		final int len = s.length();
		// Only the low 8 bits of the length are stored.
		buf[pos++] = (byte) len;
		for (int i = 0; i < len; ++i) {
			writeShort(buf, pos, s.charAt(i));
			pos += 2;
		}
		return (len << 1) + 1;
	}

	public static final byte[] readResource(final String filename) {
		try {
			final InputStream is = filename.getClass()
					.getResourceAsStream(filename);
			// Reads until the shared buffer is full or the resource ends; if it ends first, what was
			// read is the whole resource.
			int size = 0;
			int n;
			while (size < SpriteCanvas.byteBuffer.length
					&& (n = is.read(SpriteCanvas.byteBuffer, size, SpriteCanvas.byteBuffer.length - size)) != -1) {
				size += n;
			}
			// fits in the buffer
			if (size < SpriteCanvas.byteBuffer.length) {
				is.close();
				byte arr[] = new byte[size];
				for (int i = 0; i < size; i++) {
					arr[i] = SpriteCanvas.byteBuffer[i];
				}
				return arr;
			}
			// read it in pieces
			int count = 0;
			// Otherwise the remaining bytes are counted, then the resource is reopened and copied
			// one byte at a time into an exact-size array; an IOException yields null.
			while (count != -1) {
				size += count;
				count = is.read(SpriteCanvas.byteBuffer);
			}
			is.close();
			// re-open
			final InputStream is2 = filename.getClass().getResourceAsStream(
					filename);
			// make array of correct size
			byte arr[] = new byte[size];
			for (int i = 0; i < size; i++) {
				arr[i] = (byte) is2.read();
			}
			is2.close();
			return arr;
		} catch (IOException ioe) {
			return null;
		}
	}
}
