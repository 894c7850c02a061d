/*
 * Draws TextView text with an optional stroked outline behind it. When the outline is on, draw()
 * first strokes the text layout in the outline colour and width. It then resets the shared paint
 * to fill style and the current text colour and lets TextView draw on top. Each setter stores its
 * value and calls invalidate() so the next draw uses it.
 */
package k2m.koli.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView
{
	private static final int DEFAULT_OUTLINE_COLOR = Color.WHITE;
	/**
	 * Used directly as the stroke width in pixels and as the horizontal shift in draw().
	 */
	private static final int DEFAULT_OUTLINE_SIZE = 10;
	private static final boolean DEFAULT_OUTLINE_STATE = false;

	private int outlineColor;
	private int outlineSize;
	private boolean outlineState;

	public OutlineTextView(Context context)
	{
		this(context, null);
	}

	public OutlineTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		this.outlineColor = DEFAULT_OUTLINE_COLOR;
		this.outlineSize = DEFAULT_OUTLINE_SIZE;
		this.outlineState = DEFAULT_OUTLINE_STATE;
	}

	public void setOutlineColor(int color)
	{
		this.outlineColor = color;
		invalidate();
	}

	public int getOutlineColor()
	{
		return this.outlineColor;
	}

	public int getOutlineSize()
	{
		return outlineSize;
	}

	public void setOutlineSize(int outlineSize)
	{
		this.outlineSize = outlineSize;
		invalidate();
	}

	public boolean getOutlineState()
	{
		return outlineState;
	}

	public void setOutlineState(boolean outlineState)
	{
		this.outlineState = outlineState;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (outlineState)
		{
			getPaint().setColor(outlineColor);
			getPaint().setStyle(Paint.Style.STROKE);
			getPaint().setStrokeWidth(outlineSize);

			// The stroke pass draws only the text layout, placed at the compound padding as
			// TextView places its own text, plus outlineSize to the right.
			canvas.save();
			canvas.translate(getCompoundPaddingLeft() + outlineSize, getCompoundPaddingTop());
			getLayout().draw(canvas);
			canvas.restore();
		}

		// The paint is shared with TextView, so colour and style must go back to fill before
		// super.draw, or the text itself would come out as an outline.
		getPaint().setColor(getCurrentTextColor());
		getPaint().setStyle(Paint.Style.FILL);

		canvas.save();
		// The shift by outlineSize applies even when the outline is off, and keeps the filled text
		// over the stroke pass.
		canvas.translate(outlineSize, 0);
		super.draw(canvas);
		canvas.restore();
	}
}
