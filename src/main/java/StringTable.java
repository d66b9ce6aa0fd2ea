/*
 * Loads a fixed table of 202 strings from a text stream, one line per entry, and returns them by
 * index.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	public static final TextBuffer buffer=new TextBuffer(1000);

	private static String[] strings;

	//~ Methods --------------------------------------------------------------------------------------------------------

	public static final String getString(int stringId)
	{
		return strings[stringId];
	}

	public static final void load(InputStream input)
	{
		if (strings==null)
		{
			strings=new String[202];
		}

		try
		{
			// Past the end of the stream, each remaining entry is built from the cleared buffer;
			// an IOException stops loading and leaves later slots as they were.
			for (int i=0;i<202;i++)
			{
				buffer.clear();

				int c=input.read();

				while (c!=-1)
				{
					// Carriage returns are dropped so CRLF and LF files load alike.
					if (c==13)
					{
						c=input.read();
						continue;
					}

					if (c==10)
					{
						break;
					}

					if (c=='|')
					{
						c='\n';
					}

					buffer.append((char)c);
					c=input.read();
				}

				strings[i]=buffer.toString();
			}
		}
		catch (IOException ioe)
		{
			System.err.println("Error loading string table");
		}
	}
}
