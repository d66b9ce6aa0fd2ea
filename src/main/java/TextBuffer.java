/**
 * Holds editable text in a StringBuffer that set and the append overloads fill and backspace and
 * finish trim, with integers written one decimal digit at a time through recursion.
 */
public class TextBuffer {
	protected StringBuffer buffer;

	public TextBuffer() {
		buffer = new StringBuffer(40);
	}

	public TextBuffer(int initialCapacity) {
		buffer = new StringBuffer(initialCapacity);
	}

	public void clear() {
		buffer.setLength(0);
	}

	public final void set(String src) {
		clear();
		append(src);
	}

	public final void set(TextBuffer src) {
		clear();
		append(src);
	}

	public final void append(String src) {
		buffer.append(src);
	}

	/**
	 * Copies the given buffer one character at a time onto this one.
	 */
	public final void appendBuffer(StringBuffer sb) {
		for (int i = 0; i < sb.length(); i++)
			buffer.append(sb.charAt(i));
	}

	public final void append(TextBuffer tb) {
		appendBuffer(tb.buffer);
	}

	public final void append(char src) {
		buffer.append(src);
	}

	public final void append(int num) {
		// For example, -42 appends '-', then 42 recurses on 4 to write '4', then writes '2'.
		if (num < 0) {
			buffer.append('-');
			append(-num);
		} else {
			if (num >= 10) append(num / 10);
			buffer.append((char) ((num % 10) + '0'));
		}
	}

	/** Drops the last character, if any. */
	public final void backspace() {
		if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
	}

	/** Trims the spaces at both ends, so a name of spaces alone becomes empty. */
	public final void finish() {
		set(buffer.toString().trim());
	}

	public final char charAt(int index) {
		return buffer.charAt(index);
	}

	public final int length() {
		return buffer.length();
	}

	public final String toString() {
		return buffer.toString();
	}
}
