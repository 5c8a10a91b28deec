/*
 * Runnable posted on the scroll view's Handler that fades the thumb out. Its first run starts a
 * 200 ms fade and sets fading; currentAlpha then falls linearly from 200 to 0, and
 * CustomFastScrollView.draw reads it on each frame. run either invalidates the thumb rectangle or,
 * at alpha 0, clears fading and hides the view; the view cancels a fade by clearing fading.
 */
package com.lorvitix.craigslist.utils;

import android.os.SystemClock;

public final class ScrollFadeTask implements Runnable
{
	final CustomFastScrollView scrollView;
	boolean fading;
	long duration;
	long startTime;
	
	public ScrollFadeTask(CustomFastScrollView scrollView)
	{
		this.scrollView = scrollView;
	}
	
	final int currentAlpha()
	{
		int result = 200;
		
		if (fading)
		{
			final long ALPHA_MAX = 200;
			long now = SystemClock.uptimeMillis(), 
				 scrollStartTime = this.startTime;
			
			boolean hasDurationEnded = (now > scrollStartTime + duration);			
			if (hasDurationEnded)
			{
				result = 0; //	Set to 0 if we've passed the fade out time span.
			}
			else
			{
				// Example: 50 ms into the 200 ms fade gives 200 - 50*200/200 = 150.
				result = (int)(ALPHA_MAX - (now - scrollStartTime) * ALPHA_MAX / duration);
			}
		}

		return result;
	}
	
	@Override
	public final void run()
	{
		CustomFastScrollView scrollView = this.scrollView;
		
		if (!fading) 
		{
			final long duration = 200; // ms			
			this.duration = duration;
			this.startTime = SystemClock.uptimeMillis();
			fading = true;
			scrollView.invalidate();
		}
		if (currentAlpha() > 0)
		{
			int y = scrollView.thumbY;
			int viewWidth = scrollView.getWidth();
			int scrollHandleWidth = scrollView.handleWidth;
			
			scrollView.invalidate(viewWidth - scrollHandleWidth, y, viewWidth, y + scrollView.handleHeight);
		} 
		else
		{
			fading = false;
			scrollView.hide();
		}
	}
};
