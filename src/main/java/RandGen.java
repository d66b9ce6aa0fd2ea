import java.util.Random;

final class RandGen 
{
	static Random random = new Random(); // seeded from the current time

	public static final int nextInt() 
	{
		return random.nextInt();
	}

	/**
	 * Returns a value in 0..range-1 for a positive range, and 0 when the range is zero or
	 * negative.
	 */
	public static final int getInt(int range) 
	{
		if (range == 0) return 0;
		else if (range < 0) 
		{
			// This is an error
			System.err.println("Negative cap given to RandGen.get_int()!");
			return 0;
		}

		return Math.abs(random.nextInt()) % range;
	}
}
