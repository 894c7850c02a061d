/*
 * A SeekBar that behaves as a two-position switch, where progress at or above half the maximum
 * counts as on. updateSwitch() snaps the progress to 0 or the maximum and swaps the thumb and
 * background to match. setChecked() sets the position and then calls updateSwitch(). The theme
 * read from Config picks between dark and light background drawables.
 */
package k2m.koli.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import k2m.koli.R;
import k2m.koli.utils.Config;

public class SeekBarAsSwitch extends SeekBar
{

	private Drawable actualThumb;
	private Drawable thumbNormal;
	private Drawable thumbSelected;
	/**
	 * Static, so every instance shares this maximum; with 10, progress 5 to 10 reads as checked
	 * and 0 to 4 as unchecked.
	 */
	static int max = 10;

	public SeekBarAsSwitch(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();

	}

	public SeekBarAsSwitch(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SeekBarAsSwitch(final Context context)
	{
		super(context);
		init();
	}

	public boolean isChecked()
	{
		return (getProgress() >= getMax() / 2);
	}

	private void init()
	{


		thumbNormal = getResources().getDrawable(R.drawable.switch_thumb);
		thumbNormal.setBounds(0, 0, thumbNormal.getIntrinsicWidth(), thumbNormal.getIntrinsicHeight());
		thumbSelected = getResources().getDrawable(R.drawable.switch_thumb_active);
		thumbSelected.setBounds(0, 0, thumbSelected.getIntrinsicWidth(), thumbSelected.getIntrinsicHeight());
		if (Config.getTheme() == R.style.Theme_Dark)
		{
			setBackgroundResource(R.drawable.switch_bg);
		}
		else
		{
			setBackgroundResource(R.drawable.light_switch_bg);
		}

		setThumb(getResources().getDrawable(R.drawable.switch_thumb));
		setMax(0);
		setMax(max);

		Rect bounds = getBackground().getBounds();

		// The progress track is replaced by a colour drawable given the background's bounds.
		setProgressDrawable(new ColorDrawable(android.R.color.transparent));
		getProgressDrawable().setBounds(bounds);

	}

	public void setChecked(boolean checked)
	{
		// setMax(0) clamps progress to 0, so the position is set again after the maximum is
		// restored, here and in updateSwitch().
		setMax(0);
		setMax(max);
		if (checked)
		{
			setProgress(getMax());
		}
		else
		{
			setProgress(0);
		}
		updateSwitch();
	}

	public void updateSwitch()
	{

		// Uses the same half-way threshold as isChecked(), so the snapped position matches what
		// isChecked() reports.
		if (getProgress() < getMax() / 2)
		{
			setThumb(thumbNormal);
			if (Config.getTheme() == R.style.Theme_Dark)
			{
				setBackgroundResource(R.drawable.switch_bg);
			}
			else
			{
				setBackgroundResource(R.drawable.light_switch_bg);
			}
			setMax(0);
			setMax(max);
			setProgress(0);
		}
		else
		{
			setThumb(thumbSelected);
			if (Config.getTheme() == R.style.Theme_Dark)
			{
				setBackgroundResource(R.drawable.switch_bg_active);
			}
			else
			{
				setBackgroundResource(R.drawable.light_switch_bg_active);
			}
			setMax(0);
			setMax(max);
			setProgress(getMax());
		}
	}

	@Override
	public void setThumb(Drawable thumb)
	{
		super.setThumb(thumb);
		actualThumb = thumb;
	}
}
