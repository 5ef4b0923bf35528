package com.miretra.mea2.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view's bounds. The size set through
 * setTextSize (or the layout) is the largest size used; the fitted size is reported to the
 * OnTextResizeListener.
 */
public class AutoResizeTextView extends TextView {

	public interface OnTextResizeListener {
		public void onTextResize(AutoResizeTextView textView, float oldSize, float newSize);
	}

	/** Smallest text size, in pixels, the text is shrunk to. */
	private static final float MIN_TEXT_SIZE = 8;

	private OnTextResizeListener resizeListener;
	private float maxTextSize;
	private boolean needsResize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	@Override
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		needsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh)
			needsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Steps the size down from the largest size until the laid out text fits width x height.
	 */
	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0)
			return;
		needsResize = false;

		float oldSize = getTextSize();
		float size = maxTextSize;
		TextPaint paint = new TextPaint(getPaint());
		while (size > MIN_TEXT_SIZE && !fits(text, paint, size, width, height)) {
			size = Math.max(MIN_TEXT_SIZE, size - 1);
		}

		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		if (resizeListener != null)
			resizeListener.onTextResize(this, oldSize, size);
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		if (layout.getHeight() > height)
			return false;
		// A single word wider than the view is broken inside the word: that does not fit either.
		for (int line = 0; line < layout.getLineCount(); line++) {
			int end = layout.getLineEnd(line);
			if (end < text.length() && end > 0
					&& !Character.isWhitespace(text.charAt(end - 1)) && !Character.isWhitespace(text.charAt(end)))
				return false;
		}
		return true;
	}
}
