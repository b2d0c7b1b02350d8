/*
 * An EditText that recovers from ArrayIndexOutOfBoundsException thrown while measuring, setting
 * gravity or setting text by falling back to the plain string. It forwards every text change to
 * registered EmojiTextHandler objects and reports size changes to a single listener.
 */
package com.bravovio.emojikeyboard.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravovio.emojikeyboard.ui.span.EmojiTextHandler;

import java.util.ArrayList;
import java.util.List;

public class EmoticonsEditText extends EditText {

	/**
	 * Single listener set through setOnSizeChangedListener; it is called only after the view has
	 * had a non-zero height.
	 */
	OnSizeChangedListener sizeChangedListener;

	public interface OnSizeChangedListener {
		void onSizeChanged2(int width, int height, int oldwidth, int oldheight);
	}

	/**
	 * Created on the first addTextChangeListener call and null until then; handlers are never
	 * removed.
	 */
	List<EmojiTextHandler> textChangeListeners;

	public EmoticonsEditText(Context context) {
		this(context, null);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addTextChangeListener(EmojiTextHandler textChangeListener) {
		if (textChangeListeners == null)
			textChangeListeners = new ArrayList<EmojiTextHandler>();
		textChangeListeners.add(textChangeListener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If measuring throws, the text is replaced by its plain string, which drops any spans,
		// and measuring runs once more.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Reset the text and measure again when the framework throws
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout has oldh 0, so the listener hears only real resizes, such as the height
		// changing when the keyboard opens.
		if (oldh > 0 && sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged2(w, h, oldw, oldh);
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start,
			int lengthBefore, int after) {
		super.onTextChanged(text, start, lengthBefore, after);
		// Each handler receives this view along with the framework's change arguments, in the
		// order the handlers were added.
		if (textChangeListeners != null)
			for (EmojiTextHandler textChangeListener : textChangeListeners)
				textChangeListener.onTextChanged(this, text, start,
						lengthBefore, after);
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Same recovery as in onMeasure: the text is reduced to a plain string before gravity
			// is applied again.
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}

	public void setOnSizeChangedListener(
			OnSizeChangedListener sizeChangedListener) {
		this.sizeChangedListener = sizeChangedListener;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		try {
			super.setText(text, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			// The retry passes a String, so any spans in the original text are lost.
			setText(text.toString());
		}
	}
}
