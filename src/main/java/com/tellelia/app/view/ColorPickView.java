package com.tellelia.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle (clockwise from the right) is the hue, the distance from the centre
 * the saturation, at full brightness. Touching or dragging on it picks a colour, marks it with a
 * ring and passes it as ARGB to the listener.
 */
public class ColorPickView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener listener;
	private float mx, my;
	private boolean picked;

	public interface OnColorChangedListener {
		void onColorChange(int color);
	}

	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f - 8 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		if (r <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new SweepGradient(cx, cy, new int[] { Color.RED, Color.YELLOW, Color.GREEN,
				Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED }, null));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(null);
		if (picked) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			paint.setColor(Color.DKGRAY);
			canvas.drawCircle(mx, my, 6 * getResources().getDisplayMetrics().density, paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		float dx = event.getX() - cx, dy = event.getY() - cy;
		float dist = (float) Math.hypot(dx, dy);
		if (dist > r) {
			dx = dx * r / dist;
			dy = dy * r / dist;
			dist = r;
		}
		mx = cx + dx;
		my = cy + dy;
		picked = true;
		float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
		int color = Color.HSVToColor(new float[] { hue, r > 0 ? dist / r : 0, 1 });
		invalidate();
		if (listener != null) {
			listener.onColorChange(color);
		}
		return true;
	}
}
