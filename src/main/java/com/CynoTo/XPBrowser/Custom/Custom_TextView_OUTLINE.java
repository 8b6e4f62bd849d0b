/*
 * Paints the text twice per frame: first as a stroke in outlineColor, then filled in the view's
 * own colours, so the fill sits on top of the outline. The colour swaps go through setTextColor,
 * which would request another draw. The drawingOutline flag blocks that during onDraw.
 */
package com.CynoTo.XPBrowser.Custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws its text with a dark outline around it (the quick-link letter).
 */
public class Custom_TextView_OUTLINE extends AppCompatTextView {
    public int outlineColor = Color.BLACK;
    /**
     * In pixels; the constructor sets 2 dp, e.g. 6 px at density 3.
     */
    public float outlineWidth;
    private boolean drawingOutline;

    public Custom_TextView_OUTLINE(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineWidth = 2 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void invalidate() {
        // The colour swaps in onDraw must not schedule another draw.
        if (!drawingOutline) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole colour list is kept, so the fill pass restores state-dependent colours and not
        // just the current one.
        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();
        drawingOutline = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth);
        setTextColor(outlineColor);
        super.onDraw(canvas);
        // The Paint is the TextView's own, so its style must go back to FILL before the second
        // pass.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        // Cleared only after the colours are restored, so the restoring setTextColor doesn't
        // schedule a redraw either.
        drawingOutline = false;
        super.onDraw(canvas);
    }
}
