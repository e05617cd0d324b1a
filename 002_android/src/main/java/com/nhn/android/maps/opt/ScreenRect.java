/*
 * Mutable integer rectangle, made of an origin point and a size, used for the viewport and for
 * tile bounds. Edges are half-open: the right edge x + width and the bottom edge y + height lie
 * outside, and contains, intersects and intersectionArea all follow this rule. Most methods change
 * the rectangle in place; makeCenteredAt and the copy constructor build new objects.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.maps.maplib.NGPoint;

public class ScreenRect
{
	public NGPoint origin;
	public PixelSize size;

	public ScreenRect()
	{
		this( new NGPoint(), new PixelSize() );
	}
	/**
	 * Keeps the given objects rather than copies, so later changes to them show through.
	 */
	public ScreenRect( NGPoint point, PixelSize rect )
	{
		this.origin = point;
		this.size = rect;
	}
	public ScreenRect( int x, int y, int w, int h )
	{
		this( new NGPoint( x, y ), new PixelSize( w, h ) );
	}
	public ScreenRect( ScreenRect rect )
	{
		this( new NGPoint( rect.origin.px, rect.origin.py ), new PixelSize( rect.size.width, rect.size.height ) );
	}

	public void setOrigin( int x, int y )
	{
		this.origin.px = x;
		this.origin.py = y;
	}
	/**
	 * Shares the given point, as setSizeObject shares the size.
	 */
	public void setOriginPoint( NGPoint point )
	{
		this.origin = point;
	}

	public void setSize( int width, int height )
	{
		this.size.width = width;
		this.size.height = height;
	}
	public void setSizeObject( PixelSize size )
	{
		this.size = size;
	}

	public void reset()
	{
		this.setOrigin( 0, 0 );
		this.setSize( 0, 0 );
	}

	public boolean hasSize( int width, int height )
	{
		if( width == this.size.width && height == this.size.height )
		{
			return true;
		}

		return false;
	}

	public int getWidth()
	{
		return this.size.width;
	}
	public int getHeight()
	{
		return this.size.height;
	}

	public int getX()
	{
		return this.origin.px;
	}
	public int getY()
	{
		return this.origin.py;
	}

	public int getRight()
	{
		return this.origin.px + this.size.width;
	}
	public int getBottom()
	{
		return this.origin.py + this.size.height;
	}

	public int getLeft()
	{
		return this.origin.px;
	}

	public int getTop()
	{
		return this.origin.py;
	}

	public int getRightEdge()
	{
		return this.origin.px + this.size.width;
	}

	public int getBottomEdge()
	{
		return this.origin.py + this.size.height;
	}

	/**
	 * Half-open test; for the rectangle (0,0,10,10), the point (9,9) is inside and (10,5) is not.
	 */
	public boolean contains( int px, int py )
	{
		if( px < this.getLeft() || px >= this.getRightEdge() )
		{
			return false;
		}
		if( py < this.getTop() || py >= this.getBottomEdge() )
		{
			return false;
		}

		return true;
	}

	/**
	 * Rectangles that only share an edge do not intersect.
	 */
	public boolean intersects( ScreenRect rect )
	{
		ScreenRect self = this;

		if( self.getRightEdge() <= rect.getLeft()
				|| self.getBottomEdge() <= rect.getTop()
				|| rect.getRightEdge() <= self.getLeft()
				|| rect.getBottomEdge() <= self.getTop() )
		{
			return false;
		}

		return true;
	}

	/**
	 * Zero when the rectangles are disjoint. For example, (0,0,10,10) and (5,5,10,10) overlap in a
	 * 5 by 5 area, giving 25.
	 */
	public int intersectionArea( ScreenRect rect )
	{
		int area = 0;

		if( intersects( rect ) )
		{
			ScreenRect self = this;
			int isectLeft = Math.max( rect.getLeft(), self.getLeft() );
			int isectTop = Math.max( rect.getTop(), self.getTop() );
			int isectRight = Math.min( rect.getRightEdge(), self.getRightEdge() );
			int isectBottom = Math.min( rect.getBottomEdge(), self.getBottomEdge() );

			area = ( isectRight - isectLeft ) * ( isectBottom - isectTop );
		}

		return area;
	}

	/**
	 * Replaces this rectangle with the overlap; when there is none, it is left unchanged and the
	 * result is false.
	 */
	public boolean intersectInto( ScreenRect rect )
	{
		ScreenRect self = this;
		if( self.intersects( rect ) )
		{
			int isectLeft = Math.max( rect.getLeft(), self.getLeft() );
			int isectTop = Math.max( rect.getTop(), self.getTop() );
			int isectRight = Math.min( rect.getRightEdge(), self.getRightEdge() );
			int isectBottom = Math.min( rect.getBottomEdge(), self.getBottomEdge() );

			self.origin.px = isectLeft;
			self.origin.py = isectTop;
			self.size.width = isectRight - isectLeft;
			self.size.height = isectBottom - isectTop;

			return true;
		}

		return false;
	}

	/**
	 * The final zero checks win when the rectangle is larger than the map. For example, width 400
	 * in a 300-wide map with origin 50 becomes -100 and then 0.
	 */
	public void clampTo( PixelSize rect )
	{
		if( this.origin.px < 0 )
		{
			this.origin.px = 0;
		}
		if( this.origin.py < 0 )
		{
			this.origin.py = 0;
		}
		if( this.origin.px + this.size.width >= rect.width )
		{
			this.origin.px = rect.width - this.size.width;
		}
		if( this.origin.py + this.size.height >= rect.height )
		{
			this.origin.py = rect.height - this.size.height;
		}
		if( this.origin.px < 0 )
		{
			this.origin.px = 0;
		}
		if( this.origin.py < 0 )
		{
			this.origin.py = 0;
		}
	}

	public void centerOn( NGPoint point )
	{
		this.origin.px = point.px - this.size.width/2;
		this.origin.py = point.py - this.size.height/2;
	}

	/**
	 * Subtracts the offset, so positive values move the origin toward zero.
	 */
	public void offsetBy( NGPoint point )
	{
		this.origin.px -= point.px;
		this.origin.py -= point.py;
	}

	public ScreenRect makeCenteredAt( NGPoint point )
	{
		return new ScreenRect( point.px - this.size.width / 2, point.py - this.size.height / 2, this.size.width, this.size.height );
	}

	/**
	 * Shrinks by the offset on every side; for example, inset(10,20) on a 320x480 rectangle leaves
	 * 300x440.
	 */
	public void inset( int offsetX, int offsetY )
	{
		this.origin.px += offsetX;
		this.origin.py += offsetY;
		this.size.width -= offsetX * 2;
		this.size.height -= offsetY * 2;
	}

	/**
	 * Integer division rounds down; width 5 at x 0 gives a centre of 2.
	 */
	public int getCenterX()
	{
		return this.origin.px + this.size.width / 2;
	}

	public int getCenterY()
	{
		return this.origin.py + this.size.height / 2;
	}
};
