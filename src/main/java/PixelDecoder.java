/**
 * Decompresses a byte stream whose header holds the output size and the length of a literal
 * section; the literal section is read by literalDecoder and the run codes that follow it by
 * codeDecoder. Each nextByte call either continues a run or reads a flag bit: 0 starts a literal
 * run of 1 to 2^lenWidth bytes, 1 starts a copy of 1 to 2^countWidth bytes taken matchDist back in
 * a 1024-byte ring window. Every output byte goes into the window, and -1 is returned after
 * outputSize bytes; start must be called first.
 */
public final class PixelDecoder {
	public byte window[] = new byte[1024];

	public int windowPos;

	public int outputSize;

	public int lenWidth;

	public int distWidth;

	public int countWidth;

	public int literalRun;

	public int matchRun;

	public int matchDist;

	public HuffmanDecoder literalDecoder = new HuffmanDecoder();

	public HuffmanDecoder codeDecoder = new HuffmanDecoder();

	public final void start(byte[] data, int pos) {
		this.readHeader(data, pos);
	}

	public final int nextByte() {
		if (outputSize == 0)
			return -1;
		outputSize--;
		if (literalRun == 0 && matchRun == 0) {
			// decode next code 
			if (codeDecoder.readBits(1) == 0) {
				// literal run 
				literalRun = codeDecoder.readBits(lenWidth) + 1;
			} else {
				// match run 
				matchDist = codeDecoder.readBits(distWidth);
				matchRun = codeDecoder.readBits(countWidth) + 1;
			}
		}
		// decode symbol 
		final int data;
		if (literalRun > 0) {
			literalRun--;
			data = literalDecoder.readBits(8);
		} else {
			matchRun--;
			data = window[(windowPos - matchDist) & 1023];
		}
		// store symbol in window
		final int sample = data & 255;
		windowPos = (windowPos + 1) & 1023;
		window[windowPos] = (byte) sample;
		return sample;
	}

	public final void readHeader(byte[] data, int pos) {
		outputSize = DataUtil.readInt(data, pos);
		final int literalsSize = DataUtil.readInt(data, pos + 4);
		literalDecoder.setInput(data, pos + 4 + 4);
		codeDecoder.setInput(data, pos + 4 + 4 + literalsSize);
		lenWidth = codeDecoder.readBits(5);
		distWidth = codeDecoder.readBits(5);
		countWidth = codeDecoder.readBits(5);
		codeDecoder.readBits(1);
		windowPos = 0;
		literalRun = 0;
		matchRun = 0;
	}

}
