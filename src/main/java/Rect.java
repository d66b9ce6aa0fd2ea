/**
 * Integer rectangle held as a top-left corner plus a size, with inclusive right and bottom edges
 * at x+width-1 and y+height-1. Clipping, scaling, 3×3 cell lookup and anchor offsets all change
 * this object in place.
 */
final class Rect
{
	public int x;

	public int y;

	public int width;

	public int height;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public Rect()
	{
	}

	public Rect(int x,int y,int width,int height)
	{
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	public final void setBounds(int x,int y,int width,int height)
	{
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}

	public final void set(Rect r)
	{
		this.x=r.x;
		this.y=r.y;
		this.width=r.width;
		this.height=r.height;
	}

	public final void setEdges(int left,int top,int right,int bottom)
	{
		this.x=left;
		this.y=top;

		// The edges are inclusive, so left 2 and right 5 give width 4.
		this.width=right-left+1;
		this.height=bottom-top+1;
	}

	public final int getRight()
	{
		return this.x + this.width - 1;
	}

	public final int getBottom()
	{
		return this.y + this.height - 1;
	}

	public final int getCenterX()
	{
		return this.x + ( this.width >> 1 );
	}

	public final int getCenterY()
	{
		return this.y + ( this.height >> 1 );
	}

	public final boolean isEmpty()
	{
		return this.width<=0||this.height<=0;
	}

	public final void intersect(Rect r)
	{
		intersectBounds(r.x,r.y,r.x+r.width-1,r.y+r.height-1);
	}

	public final void intersectSize(int x,int y,int width,int height)
	{
		intersectBounds(x,y,x+width-1,y+height-1);
	}

	public final void intersectBounds(int left,int top,int right,int bottom)
	{
		int r=this.x + this.width - 1;
		int b=this.y + this.height - 1;

		if (this.x<left)
		{
			this.x=left;
		}

		if (this.y<top)
		{
			this.y=top;
		}

		if (r>right)
		{
			r=right;
		}

		if (b>bottom)
		{
			b=bottom;
		}

		// No overlap leaves a negative size: x 0 and width 10 clipped to left 20 give -10, which
		// is clamped to 0 below.
		this.width=r-this.x+1;
		this.height=b-this.y+1;

		if (this.width<0)
		{
			this.width=0;
		}

		if (this.height<0)
		{
			this.height=0;
		}
	}

	public final void shift(int shift)
	{
		if (shift>0)
		{
			// Scaling down goes through the edges so partly covered coarse cells stay inside: x 3
			// and width 10 with shift 2 become x 0 and width 4. A zero or negative shift scales up
			// instead.
			setEdges(this.x>>shift,this.y>>shift,(this.x + this.width - 1)>>shift,(this.y + this.height - 1)>>shift);
		}
		else
		{
			shift=-shift;
			this.x<<=shift;
			this.y<<=shift;
			this.width<<=shift;
			this.height<<=shift;
		}
	}

	public final boolean contains(int ptx,int pty)
	{
		if ( (ptx>=this.x)&&(pty>=this.y)&&(ptx<(this.x + this.width))&&
			(pty<(this.y + this.height)) )
		{
			return true;
		}

		return false;
	}

	public final void cellCenter(int cell,Point p)
	{
		int column=cell%3;
		int row=cell/3;
		// Cell centres sit near 1/6, 3/6 and 5/6 in 8-bit fixed point, with factors 42, 128 and
		// 213; width 60 gives offsets 9, 30 and 49.
		int xf=(( (column<<1)+ 1)<< 8)/ 6;
		int yf=(( (row<<1)+ 1)<< 8)/ 6;
		p.x=this.x + ( (this.width * xf)>> 8);
		p.y=this.y + ( (this.height * yf)>> 8);
	}

	public final int cellIndex(int x,int y)
	{
		// For x 0 and width 60, point x 45 is column 135/60 = 2. A zero width or height makes this
		// divide by zero.
		int row=(y - this.y)* 3/this.height;
		int column=(x - this.x)* 3/this.width;

		return row* 3 + column;
	}

	/**
	 * When both bits of a pair are set, neither case matches and that axis stays put; forward
	 * moves left or up, otherwise the rectangle moves right or down.
	 */
	public final void nudge(int anchor,boolean forward)
	{
		// Bits 1 and 8 select a horizontal offset of half or full width
		switch (anchor&9)
		{
			case 1:
				x-=(forward?(width>>1):- (width>>1));

				break;

			case 8:
				x-=(forward?(width):-width);

				break;
		}

		// Bits 2 and 32 select a vertical offset of half or full height
		switch (anchor&0x22)
		{
			case 2:
				y-=(forward?(height>>1):- (height>>1));

				break;

			case 32:
				y-=(forward?height:-height);

				break;
		}
	}
}
