package com.zentaria.uhome.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items; the middle one is the current item. Dragging turns
 * it, a fling spins it on, and it always comes to rest on an item. A cyclic wheel wraps around
 * at its ends; otherwise it stops there. Each change of the current item goes to the changing
 * listeners.
 */
public class WheelView extends View {
	/** Text size of the items, in sp. */
	public int TEXT_SIZE = 18;
	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private int visibleItems = 5;
	/** How far the items are dragged down from their rest position, in px. */
	private float offset;
	private int lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final GestureDetector gestures;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				moveBy(-dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastY = 0;
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				postInvalidateOnAnimation();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the items wraps around on a cyclic wheel and is ignored otherwise. */
	public void setCurrentItem(int index) {
		int n = count();
		if (n == 0) {
			return;
		}
		if (index < 0 || index >= n) {
			if (!cyclic) {
				return;
			}
			index = ((index % n) + n) % n;
		}
		scroller.forceFinished(true);
		offset = 0;
		select(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private String item(int index) {
		int n = count();
		if (cyclic && n > 0) {
			index = ((index % n) + n) % n;
		}
		return index >= 0 && index < n ? adapter.getItem(index) : null;
	}

	private void select(int index) {
		int old = currentItem;
		currentItem = index;
		invalidate();
		if (old != index) {
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
	}

	/** Item height in px; also sets the paint's text size. */
	private int itemHeight() {
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE,
				getResources().getDisplayMetrics()));
		return (int) (paint.getFontSpacing() * 1.8f);
	}

	/** Turns the wheel by dy px (down is positive); whole items passed change the current one. */
	private void moveBy(float dy) {
		int n = count(), h = itemHeight();
		if (n == 0) {
			return;
		}
		offset += dy;
		int index = currentItem - Math.round(offset / h);
		if (cyclic) {
			offset -= (currentItem - index) * h;
			index = ((index % n) + n) % n;
		} else {
			index = Math.max(0, Math.min(n - 1, index));
			offset -= (currentItem - index) * h;
			if (index == 0 && offset > 0 || index == n - 1 && offset < 0) {
				offset = 0;
				scroller.forceFinished(true);
			}
		}
		select(index);
	}

	/** Brings the current item back to the middle. */
	private void justify() {
		int d = Math.round(-offset);
		if (d != 0) {
			lastY = 0;
			scroller.startScroll(0, 0, 0, d, 200);
			postInvalidateOnAnimation();
		} else {
			offset = 0;
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			moveBy(y - lastY);
			lastY = y;
			if (scroller.isFinished()) {
				justify();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (!gestures.onTouchEvent(event)
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = itemHeight() * visibleItems;
		int len = adapter == null ? 0 : adapter.getMaximumLength();
		int w = (int) (paint.measureText("0") * (len + 2)) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		float cy = getHeight() / 2f, cx = getWidth() / 2f;
		float base = -(paint.ascent() + paint.descent()) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String s = item(currentItem + i);
			if (s != null) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(s, cx, cy + i * h + offset + base, paint);
			}
		}
		paint.setColor(Color.rgb(58, 160, 224));
		canvas.drawLine(0, cy - h / 2f, getWidth(), cy - h / 2f, paint);
		canvas.drawLine(0, cy + h / 2f, getWidth(), cy + h / 2f, paint);
	}
}
