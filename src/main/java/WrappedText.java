public final class WrappedText extends TextBuffer
{
	public static int ALIGN_LEFT=0;
	public static int ALIGN_CENTER=1;
	public static int ALIGN_RIGHT=2;

	public static int MAX_LINES=20;

	public Rect bounds=new Rect();

	public int align;

	public boolean atTop=true;

	public boolean highlight=false;

	private int startIndex;

	private int endIndex;

	private int scrollY;

	int[] lineStarts=new int[MAX_LINES];

	private boolean layoutDone=false;

	public int lineCount=0;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public WrappedText(int bufferSize)
	{
		// A size of 0 selects the 1000 default.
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
		super.clear();
		this.align=align;
		this.startIndex=0;
		this.layoutDone=false;
		this.atTop=true;
		this.highlight=false;
		this.lineCount=0;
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

		// When not at the top, lines start at the top edge instead of the centred position that
		// layout sets.
		if (!atTop)
		{
			scrollY=bounds.y;
		}

		int y=scrollY;
		int ls;
		int le;
		ls=startIndex;
		le=startIndex;

		while (ls<buffer.length())
		{
			int w=0;
			int sp=-1;

			for (;le<buffer.length();le++)
			{
				char c=buffer.charAt(le);

				// Width is checked before the next character is added, so a line may overrun by
				// one character. Without an earlier space, the line is cut mid-word.
				if (w>bounds.width)
				{
					if (sp>0)
					{
						le=sp;
					}

					break;
				}

				// Both a newline and '|' end a line.
				if ((c=='\n')||(c=='|'))
				{
					break;
				}

				if (c==' ')
				{
					sp=le;
				}

				w+=SpriteCanvas.getCharWidth(c);
			}

			w=SpriteCanvas.getTextWidth(this,ls,le - ls);

			int x=bounds.x;

			if (align==WrappedText.ALIGN_CENTER)
			{
				x+=(bounds.width - w)/2;
			}
			else if (align==WrappedText.ALIGN_RIGHT)
			{
				x=bounds.getRight() - w;
			}

			if (highlight)
			{
				SpriteCanvas.drawShadowText(this,ls,le - ls,x,y,4);
			}
			else
			{
				SpriteCanvas.drawTextRange(this,ls,le - ls,x,y,4);
			}

			// Skip spaces and at most one line break before the next line
			for (;le<buffer.length();le++)
			{
				char c=buffer.charAt(le);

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

				le++;
				break;
			}

			// No progress means nothing more fits; stopping here prevents an endless loop.
			if (ls==le)
			{
				break;
			}

			ls=le;
			y+=SpriteCanvas.getFontHeight() + 2;

			// Drawing stops once another line would reach the bottom edge.
			if ((y + SpriteCanvas.getFontHeight())>=bounds.getBottom())
			{
				break;
			}
		}

		SpriteCanvas.clearScreen();
	}

	public final boolean nextPage()
	{
		// endIndex is only set by layout, so this needs draw to have run for the current page.
		if (endIndex==this.buffer.length())
		{
			return false;
		}

		// The earlier page starts kept for prevPage outgrow the first MAX_LINES slots on long texts.
		if (lineCount==lineStarts.length)
		{
			int[] grown=new int[lineCount*2];
			System.arraycopy(lineStarts,0,grown,0,lineCount);
			lineStarts=grown;
		}
		lineStarts[lineCount++]=startIndex;
		startIndex=endIndex;
		layoutDone=false;

		return true;
	}

	public final boolean prevPage()
	{
		if (lineCount==0)
		{
			return false;
		}

		startIndex=lineStarts[--lineCount];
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
		int ls;
		int le;

		ls=startIndex;
		le=startIndex;

		while (ls<buffer.length())
		{
			int w=0;
			int sp=-1;
			char c;

			// This mirrors the line breaking in draw so endIndex marks where the drawn page stops.
			while (le<buffer.length()&&(c=buffer.charAt(le))!='\n'&&c!='|')
			{
				if (w>bounds.width)
				{
					if (sp>0)
					{
						le=sp;
					}

					break;
				}

				if (c==' ')
				{
					sp=le;
				}

				w=SpriteCanvas.getCharWidth(c)+w;
				le++;
			}

			for (;le<buffer.length();le++)
			{
				c=buffer.charAt(le);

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

				le++;

				break;
			}

			if (ls==le)
			{
				break;
			}

			ls=le;
			y+=SpriteCanvas.getFontHeight() + 2;

			if ((y + SpriteCanvas.getFontHeight())>=bounds.getBottom())
			{
				break;
			}
		}

		endIndex=le;

		scrollY=bounds.y;

		int textHeight=y - scrollY;
		// For example, height 100 and three lines of a 12-pixel font use 42 pixels, so the text
		// starts 29 below the top.
		scrollY+= (bounds.height - textHeight)/2;
	}
}
