/*
 * Records touch gestures as Path strokes and repaints all of them on each invalidate. A touch-down
 * appends a new Path and notifies the optional listener, and later moves and the lift extend the
 * last Path. clear() empties the list and notifies the listener again. Both bitmap getters share
 * drawSignature, which renders the whole view onto a fresh bitmap pre-filled with the chosen
 * background.
 */
package com.zalvetra.sign.pdf.justsign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature canvas: each touch-down starts a stroke of plain dark ink, moves extend it, and
 * the strokes stay drawn until {@link #clear()}.
 */
public class SignaturePadInk extends View {

    public interface OnSignedListener {
        void onStartSign();

        void onClear();
    }

    /**
     * Strokes are kept in drawing order, and the last one is the stroke that the current gesture
     * extends.
     */
    private final List<Path> mStrokes = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener mOnSignedListener;

    public SignaturePadInk(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Three density-independent pixels are converted to pixels here, for example 6 px at a
        // density of 2.0.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mOnSignedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path stroke = new Path();
                stroke.moveTo(event.getX(), event.getY());
                mStrokes.add(stroke);
                if (mOnSignedListener != null) {
                    mOnSignedListener.onStartSign();
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // clear() may have removed the stroke that this gesture began.
                if (mStrokes.isEmpty()) {
                    return false;
                }
                // Each reported point is joined to the previous one by a straight line, so a
                // stroke is a polyline through the move samples.
                mStrokes.get(mStrokes.size() - 1).lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        // Only handled actions reach this point; invalidate schedules onDraw to repaint every
        // stroke.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path stroke : mStrokes) {
            canvas.drawPath(stroke, mPaint);
        }
    }

    public void clear() {
        mStrokes.clear();
        invalidate();
        if (mOnSignedListener != null) {
            mOnSignedListener.onClear();
        }
    }

    /** The signature on an opaque white background. */
    public Bitmap getSignatureBitmap() {
        return drawSignature(Color.WHITE);
    }

    /** The signature's strokes on a transparent background. */
    public Bitmap getTransparentSignatureBitmap() {
        return drawSignature(Color.TRANSPARENT);
    }

    private Bitmap drawSignature(int background) {
        // The size comes from layout, so this must run after the view is laid out; createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        // draw() runs onDraw over the pre-filled background, so pixels outside the strokes keep
        // the background colour.
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
