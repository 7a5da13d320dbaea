/*
 * A VideoView whose measured size is whatever setDimensions last stored, ignoring the parent's
 * measure specs and the video's own size; until setDimensions is called it measures as 0 by 0.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ResizedVideoView extends VideoView {
	private int height = 0;
	private int width = 0;
	
	public ResizedVideoView(Context context) {
		super(context);
	}
	
	public ResizedVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ResizedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}
	
	/**
	 * The new size takes effect at the next measure pass, since this method does not request a
	 * layout itself.
	 */
	public void setDimensions(int newWidth, int newHeight) {
		height = newHeight;
		width = newWidth;
	}
}
