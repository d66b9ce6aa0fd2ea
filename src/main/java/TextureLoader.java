/*
 * Decodes palettised texture files into 16-bit pixel arrays. loadTexture fetches the cached file
 * bytes through getOrAddIndex and converts the palette into the shared palette array in 4444 or
 * 1555 form. It then maps each byte from decoder through that palette. textureWidth and
 * textureHeight hold the size of the last texture loaded.
 */
import java.util.Vector;

public final class TextureLoader
{
	public static int textureWidth;

	public static int textureHeight;

	public static int[] palette=new int[256];
	
	/**
	 * names and textureData are parallel, so the file bytes for names[i] are at textureData[i].
	 */
	public static Vector names=new Vector(40);
	
	public static Vector textureData=new Vector(40);
	public static PixelDecoder decoder=new PixelDecoder();

	//~ Methods --------------------------------------------------------------------------------------------------------

	public static final short[] loadTexture(String textureName,int[][] swapTable,short[] pixels,int pixelFormat)
	{
		// Files are cached by name and never dropped. The file read is the name with its last
		// three characters replaced by zim, e.g. a.png becomes a.zim.
		int index=getOrAddIndex(textureName);

		byte[] fileData=(byte[])textureData.elementAt(index);

		// Byte 4 holds the palette size minus one, followed by 4-byte ARGB entries from offset 5;
		// with 16 colours, width is read at 69, height at 71, and pixel data starts at 73.
		int paletteSize=(fileData[4] & 0xff) + 1;
		int dataOffset=(5 + (paletteSize * 4));

		textureWidth=DataUtil.readShort(fileData,dataOffset);
		dataOffset+=2;
		textureHeight=DataUtil.readShort(fileData,dataOffset);
		dataOffset+=2;

		for (int i=0;i<paletteSize;i++)
		{
			int argb=DataUtil.readInt(fileData,(5 +
					(i * 4)));

			int a=argb>>24&255;
			int rgb=argb&0xffffff;

			// Magenta is the transparent colour
			if (rgb==0xff00ff)
			{
				a=0;
			}

			// Swapping runs after the transparency check, so alpha depends on the colour before
			// replacement; the first matching row wins.
			if (swapTable!=null)
			{
				for (int j=0;j<swapTable.length;j++)
				{
					if (rgb==swapTable[j][0])
					{
						rgb=swapTable[j][1];

						break;
					}
				}
			}

			int r=rgb>>16&255;
			int g=rgb>>8&255;
			int b=rgb&255;

			switch(pixelFormat)
			{
			case 4444:
				palette[i]=a>>4<<12|r>>4<<8|g>>4<<4|b>>4;
			break;
			case 1555:
				// 1555 keeps only the top alpha bit, so any alpha of 128 or more is opaque.
				palette[i]=a>>7<<15|r>>3<<10|g>>3<<5|b>>3;
			break;
			}
		}

		if (pixels==null)
		{
			pixels=new short[textureWidth * textureHeight];
		}

		decoder.start(fileData,dataOffset);

		int numPixels=textureWidth * textureHeight;

		for (int i=0;i<numPixels;i++)
		{
			pixels[i]=(short)palette[decoder.nextByte()];
		}

		return pixels;
	}
	
	public static final int getOrAddIndex(String name)
	{
		int index=findIndex(name);

		if (index==-1)
		{
			index=names.size();
			names.addElement(name);
			String zimName=name.substring(0,name.length() - 3) +
				"zim";
			textureData.addElement(DataUtil.readResource(zimName));
		}
		return index;
	}
	
	public static final int findIndex(String name)
	{
		for (int i=0;i<names.size();i++)
		{
			if ((names.elementAt(i)).equals(name))
			{
				return i;
			}
		}
		return -1;
	}
}
