/*
 * Stand-in for the outside library com.manateeworks, which no reachable registry serves: the
 * viewfinder laid over the camera preview, a frame round the scanning area and a line across it,
 * drawn with the fields the library sets.
 */
package com.manateeworks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MWOverlay extends View {
    public static int viewportLineColor = Color.WHITE;
    public static float blinkingLineWidth = 1.0f;
    public static float viewportLineWidth = 1.0f;
    public static float viewportLineAlpha = 1.0f;

    private final Paint paint = new Paint();

    public MWOverlay(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = getWidth() * 0.1f;
        float top = getHeight() * 0.1f;
        float right = getWidth() * 0.9f;
        float bottom = getHeight() * 0.9f;
        paint.setColor(viewportLineColor);
        paint.setAlpha((int) (viewportLineAlpha * 255));
        paint.setStrokeWidth(viewportLineWidth * density);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(blinkingLineWidth * density);
        // The line is drawn steady and always red, with no blinking, unlike the library's overlay,
        // whose line blinks.
        canvas.drawLine(left, getHeight() / 2f, right, getHeight() / 2f, paint);
    }
}
