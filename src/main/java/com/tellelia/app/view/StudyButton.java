package com.tellelia.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

import com.tellelia.app.util.Img;

/**
 * A key of a study panel. Its view id is the key id. The current key (setMain) gets a frame, a
 * learned key (setStudy) a green dot in its top right corner.
 */
public class StudyButton extends Button {
	public boolean isStudy;
	private boolean isMain;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StudyButton(Context context, Img img, int keyId) {
		super(context);
		setId(keyId);
		setPadding(0, 0, 0, 0);
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
		invalidate();
	}

	public void setStudy(boolean isStudy) {
		this.isStudy = isStudy;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float d = getResources().getDisplayMetrics().density;
		if (isMain) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * d);
			paint.setColor(Color.rgb(255, 128, 0));
			canvas.drawRect(d, d, getWidth() - d, getHeight() - d, paint);
		}
		if (isStudy) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(0, 190, 60));
			canvas.drawCircle(getWidth() - 6 * d, 6 * d, 3 * d, paint);
		}
	}
}
