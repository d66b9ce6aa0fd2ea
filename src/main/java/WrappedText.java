/*
 * Word-wraps the buffered text inside a rectangle and draws it one page at a time. layout measures
 * the page that begins at startIndex, recording where it ends and the y that centres it
 * vertically, and draw repeats the same wrapping to paint the lines. nextPage moves startIndex to
 * the recorded end and prevPage pops it from the pageStarts stack. Because of this, draw must run
 * on the current page before nextPage.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends TextBuffer
{
	public static int ALIGN_LEFT=0;
	public static int ALIGN_CENTER=1;
	public static int ALIGN_RIGHT=2;

	public static int INITIAL_PAGE_SLOTS=20;

	public Rect bounds=new Rect();

	public int align;

	public boolean centered=true;

	public boolean outlined=false;

	private int startIndex;

	private int endIndex;

	private int firstLineY;

	int[] pageStarts=new int[INITIAL_PAGE_SLOTS];

	/**
	 * Being private, this flag is cleared only by reset, nextPage and prevPage; changing bounds or
	 * centered alone does not run layout again.
	 */
	private boolean layoutDone=false;

	public int pageCount=0;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public WrappedText(int bufferSize)
	{
		super(bufferSize==0?1000:bufferSize);
	}

	public final void setBounds(int x,int y,int width,int height)
	{
		bounds.setBounds(x,y,width,height);
	}

	public final void setBounds(Rect r)
	{
		bounds.setBounds(r.x,r.y,r.width,r.height);
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	public final void clear()
	{
		reset(WrappedText.ALIGN_LEFT);
	}
	
	public final void reset(int align)
	{
		// This calls the superclass clear, because this class's clear calls reset and would
		// recurse.
		super.clear();
		this.align=align;
		this.startIndex=0;
		this.layoutDone=false;
		this.centered=true;
		this.outlined=false;
		this.pageCount=0;
	}

	public final void draw()
	{
		if (buffer.length()==0)
		{
			return;
		}

		SpriteCanvas.currentGraphics.setColor(0xffffff);
		SpriteCanvas.setFont(SpriteCanvas.plainFont);
		layout();
		SpriteCanvas.applyClip(bounds);

		// When not centred, lines start at the top edge instead of the centred position that
		// layout sets.
		if (!centered)
		{
			firstLineY=bounds.y;
		}

		int y=firstLineY;
		int lineStart;
		int lineEnd;
		lineStart=startIndex;
		lineEnd=startIndex;

		while (lineStart<buffer.length())
		{
			int w=0;
			int lastSpace=-1;

			for (;lineEnd<buffer.length();lineEnd++)
			{
				char c=buffer.charAt(lineEnd);

				// The width test runs before the next character is added, so a line can end one
				// character wider than bounds.width. Without a recorded space, the line breaks at
				// the overflow point, in mid-word.
				if (w>bounds.width)
				{
					if (lastSpace>0)
					{
						lineEnd=lastSpace;
					}

					break;
				}

				if ((c=='\n')||(c=='|'))
				{
					break;
				}

				if (c==' ')
				{
					lastSpace=lineEnd;
				}

				w+=SpriteCanvas.getCharWidth(c);
			}

			// The line is measured again as a whole for alignment; centring a 60-wide line in
			// width 100 puts it at x+20.
			w=SpriteCanvas.getTextWidth(this,lineStart,lineEnd - lineStart);

			int x=bounds.x;

			if (align==WrappedText.ALIGN_CENTER)
			{
				x+=(bounds.width - w)/2;
			}
			else if (align==WrappedText.ALIGN_RIGHT)
			{
				x=bounds.getRight() - w;
			}

			if (outlined)
			{
				SpriteCanvas.drawShadowText(this,lineStart,lineEnd - lineStart,x,y,Graphics.LEFT);
			}
			else
			{
				SpriteCanvas.drawTextRange(this,lineStart,lineEnd - lineStart,x,y,Graphics.LEFT);
			}

			// Skip spaces and at most one line break before the next line
			for (;lineEnd<buffer.length();lineEnd++)
			{
				char c=buffer.charAt(lineEnd);

				if ((c!='\n')&&(c!='|'))
				{
					if (c==' ')
					{
						continue;
					}
					else
					{
						break;
					}
				}

				// Consuming only one break keeps the blank lines that come from consecutive
				// breaks.
				lineEnd++;
				break;
			}

			// Stops when no character was consumed, so the loop cannot spin forever.
			if (lineStart==lineEnd)
			{
				break;
			}

			lineStart=lineEnd;
			y+=SpriteCanvas.getFontHeight() + 2;

			// With bounds y 0, height 100 and a 12-pixel font, lines fall at 0, 14 and so on up to
			// 84; the next y, 98, plus 12 reaches bottom 99, so seven lines fit. The first line is
			// always drawn.
			if ((y + SpriteCanvas.getFontHeight())>=bounds.getBottom())
			{
				break;
			}
		}

		SpriteCanvas.resetClip();
	}

	public final boolean nextPage()
	{
		if (endIndex==this.buffer.length())
		{
			return false;
		}

		// On long texts the page starts kept for prevPage outgrow the INITIAL_PAGE_SLOTS slots.
		if (pageCount==pageStarts.length)
		{
			int[] grown=new int[pageCount*2];
			System.arraycopy(pageStarts,0,grown,0,pageCount);
			pageStarts=grown;
		}
		// pageStarts is a stack of earlier page starts, and pageCount is its depth.
		pageStarts[pageCount++]=startIndex;
		startIndex=endIndex;
		layoutDone=false;

		return true;
	}

	public final boolean prevPage()
	{
		if (pageCount==0)
		{
			return false;
		}

		startIndex=pageStarts[--pageCount];
		layoutDone=false;

		return true;
	}

	// Finds where the visible page ends and centres the text vertically
	private void layout()
	{
		if (layoutDone)
		{
			return;
		}

		layoutDone=true;

		int y=bounds.y;
		int lineStart;
		int lineEnd;

		lineStart=startIndex;
		lineEnd=startIndex;

		while (lineStart<buffer.length())
		{
			int w=0;
			int lastSpace=-1;
			char c;

			while (lineEnd<buffer.length()&&(c=buffer.charAt(lineEnd))!='\n'&&c!='|')
			{
				if (w>bounds.width)
				{
					if (lastSpace>0)
					{
						lineEnd=lastSpace;
					}

					break;
				}

				if (c==' ')
				{
					lastSpace=lineEnd;
				}

				w=SpriteCanvas.getCharWidth(c)+w;
				lineEnd++;
			}

			for (;lineEnd<buffer.length();lineEnd++)
			{
				c=buffer.charAt(lineEnd);

				if ((c!='\n')&&(c!='|'))
				{
					if (c==' ')
					{
						continue;
					}
					else
					{
						break;
					}
				}

				lineEnd++;

				break;
			}

			if (lineStart==lineEnd)
			{
				break;
			}

			lineStart=lineEnd;
			y+=SpriteCanvas.getFontHeight() + 2;

			if ((y + SpriteCanvas.getFontHeight())>=bounds.getBottom())
			{
				break;
			}
		}

		// Where the next page would begin, after the skipped spaces and break.
		endIndex=lineEnd;

		firstLineY=bounds.y;

		int textHeight=y - firstLineY;
		firstLineY+= (bounds.height - textHeight)/2;
	}
}
