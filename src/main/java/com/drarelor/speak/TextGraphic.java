package com.drarelor.speak;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

/**
 * Graphic instance for rendering a text block's bounding box within an associated graphic
 * overlay view.
 */
public class TextGraphic extends GraphicOverlay.Graphic {

    private static final String TAG = "TextGraphic";
    private static final float TEXT_SIZE = 54.0f;
    private static final float STROKE_WIDTH = 6.0f;
    private static final int TEXT_COLOR = Color.BLACK;

    private final Paint rectPaint;
    private final Paint textPaint;
    private final Rect boundingBlock;
    TextGraphic(GraphicOverlay overlay, Rect boundingBlock, int color, Boolean fill) {
        super(overlay,boundingBlock);
        this.boundingBlock = boundingBlock;

        rectPaint = new Paint();
        rectPaint.setColor(color);
        // Filled boxes get alpha 50 so the content underneath stays visible; outline-only boxes
        // use 100. Alpha is set after the color, so it overrides the color's own alpha.
        if (fill) {
            rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            rectPaint.setAlpha(50);
        }else{
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setAlpha(100);
        }
        rectPaint.setStrokeWidth(STROKE_WIDTH);


        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TEXT_SIZE);
        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
    }

    /**
     * Draws the bounding box of the text block on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "on draw text graphic");

        // Wraps the Rect in a new RectF on every frame, since drawRect takes float coordinates.
        canvas.drawRect(new RectF(boundingBlock), rectPaint);
    }
}
