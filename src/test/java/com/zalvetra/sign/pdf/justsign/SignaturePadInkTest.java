/*
 * Tests SignaturePadInk on its own, sized 200 by 100 through measure and layout. A listener
 * appends each callback's name to a string, so the order of callbacks can be asserted.
 */
package com.zalvetra.sign.pdf.justsign;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignaturePadInkTest {

    private SignaturePadInk mPad;
    private final StringBuilder mCalls = new StringBuilder();

    @Before
    public void setUp() {
        // A null AttributeSet is enough, since the constructor reads no attributes.
        mPad = new SignaturePadInk(RuntimeEnvironment.getApplication(), null);
        mPad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Layout gives getWidth and getHeight their values of 200 and 100, which the bitmap
        // getters need.
        mPad.layout(0, 0, 200, 100);
        mPad.setOnSignedListener(new SignaturePadInk.OnSignedListener() {
            @Override
            public void onStartSign() {
                mCalls.append("start ");
            }

            @Override
            public void onClear() {
                mCalls.append("clear ");
            }
        });
    }

    private void touch(int action, float x, float y) {
        // Calls onTouchEvent directly, skipping dispatch; every event has a down time and event
        // time of 0.
        mPad.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void eachTouchDownStartsSignAndClearTellsListener() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 50, 20);
        touch(MotionEvent.ACTION_UP, 50, 20);
        touch(MotionEvent.ACTION_DOWN, 80, 80);
        mPad.clear();
        // The gesture that clear() cut short goes on without a stroke to extend.
        touch(MotionEvent.ACTION_MOVE, 90, 90);
        // Two touch-downs give two starts and clear gives one; the move after clear finds the
        // empty list and adds nothing.
        assertEquals("start start clear ", mCalls.toString());
    }

    @Test
    public void bitmapsHaveViewSizeWithWhiteOrTransparentBackground() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 50, 20);
        Bitmap opaque = mPad.getSignatureBitmap();
        Bitmap transparent = mPad.getTransparentSignatureBitmap();
        assertEquals(200, opaque.getWidth());
        assertEquals(100, transparent.getHeight());
        // Point (150,90) lies far from the stroke from (10,10) to (50,20), so it shows only the
        // background.
        assertEquals(Color.WHITE, opaque.getPixel(150, 90));
        assertEquals(Color.TRANSPARENT, transparent.getPixel(150, 90));
    }
}
