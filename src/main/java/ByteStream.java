final class ByteStream {

    // Read 16-bit big-endian value (sign-extended)
    // Formula: (b0 << 8) | (b1 & 0xFF)
    public static final int readShort(byte[] buffer, int offset) {
    	// The high byte is sign-extended, so bytes 0xFF 0xFE read as -2; mask with 0xFFFF when an
    	// unsigned value is needed.
    	return buffer[offset++] << 8 | buffer[offset] & 0xFF;
    }

    // Read 32-bit big-endian value
    // Formula: (readShort(buffer, offset) << 16) | readShort(buffer, offset + 2)
    public static final int readInt(byte[] buffer, int offset) {
    	 // The low half is masked so that its sign bits do not overwrite the high half.
    	 return (readShort(buffer, offset) << 16 | readShort(buffer, offset + 2) & 0xFFFF);
    }

    // Read string from buffer
    // Format: [length (1 byte)] + chars (2 bytes each, big-endian)
    // Returns total bytes consumed: 1 byte for the length + n*2 bytes for chars
    public static final int readString(byte[] buffer, int offset, TextBuffer sb) {
        sb.clear();
        int lengthMarker = buffer[offset++] & 0xFF;
        for (int k = 0; k < lengthMarker; k++) {
        	   sb.append((char)(readShort(buffer, offset) & 0xFFFF));
            offset += 2;
        }
        return (lengthMarker << 1) + 1;
    }

    // Write 16-bit big-endian value
    public static final void writeShort(byte[] buffer, int offset, int value) {
    	buffer[offset++] = (byte)(value >> 8);
        buffer[offset] = (byte)value;
    }

    // Write 32-bit big-endian value
    public static final void writeInt(byte[] buffer, int offset, int value) {
    	writeShort(buffer, offset, value >> 16);
    	writeShort(buffer, offset + 2, value);
    }

    // Write string to buffer
    // Format: byte 0 = length, then 2 bytes per char (big-endian)
    public static final int writeString(byte[] buffer, int offset, TextBuffer sb) {
        int lengthMarker = sb.length();
        // The length is written as a single byte, so strings over 255 chars wrap; the returned
        // size counts the full length and can then disagree with what readString consumes.
        buffer[offset++] = (byte)lengthMarker;
        for (int k = 0; k < lengthMarker; k++) {
        	 writeShort(buffer, offset, sb.charAt(k));
            offset += 2;
        }
        // Return total bytes: 1 (length) + n*2 (chars)
        return (lengthMarker << 1) + 1;
    }
}
