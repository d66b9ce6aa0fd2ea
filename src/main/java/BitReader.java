/**
 * Reads bit fields from a byte array, most significant bit first: readBits shifts whole bytes into
 * a 64-bit buffer until it holds numBits, then returns the oldest unread bits. setInput discards
 * any leftover bits.
 */
public final class BitReader
{
	private long bitBuffer;

	private int bitCount=0;

	private byte[] data;

	private int pos;

	public final void setInput(byte[] data,int pos)
	{
		this.data=data;
		this.pos=pos;

		this.bitCount=0;
	}

	public final int readBits(int numBits)
	{
		int value;

		while (bitCount<numBits)
		{
			if ((value=data[this.pos++]&255)==-1)
			{
				return -1;
			}

			bitBuffer<<=8;

			bitBuffer|=value;
			bitCount+=8;
		}

		value=(int)(bitBuffer>>bitCount-numBits);

		value&=(1L<<numBits)-1;
		bitCount-=numBits;

		return value;
	}
}
