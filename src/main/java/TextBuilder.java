public class TextBuilder {
	protected StringBuffer buffer;

	public TextBuilder() {
		buffer = new StringBuffer(40);
	}

	public TextBuilder(int initialCapacity) {
		buffer = new StringBuffer(initialCapacity);
	}

	public void clear() {
		buffer.setLength(0);
	}

	public final void set(String src) {
		clear();
		append(src);
	}

	public final void set(TextBuilder src) {
		clear();
		appendBuilder(src);
	}

	public final void append(String src) {
		buffer.append(src);
	}

	public final void appendBuffer(StringBuffer sb) {
		for (int i = 0; i < sb.length(); i++)
			buffer.append(sb.charAt(i));
	}

	public final void appendBuilder(TextBuilder tb) {
		appendBuffer(tb.buffer);
	}

	public final void appendChar(char src) {
		buffer.append(src);
	}

	/**
	 * Recursion emits digits from the most significant first, so 305 is written as '3', '0', '5'.
	 */
	public final void appendInt(int num) {
		if (num < 0) {
			buffer.append('-');
			appendInt(-num);
		} else {
			if (num >= 10) appendInt(num / 10);
			buffer.append((char) ((num % 10) + '0'));
		}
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
