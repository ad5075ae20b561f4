/*
 * Seek bar that draws the label "语速" centred above its thumb and, on every redraw, reports an x
 * offset that lets a caller centre its own indicator over the thumb. Padding of half sidePadding
 * on each side leaves a track that spans the width minus sidePadding, and both positions in onDraw
 * are derived from that span. Drag start and stop events arrive through the framework listener set
 * in initView and are forwarded to the SeekListener stored by the overloaded
 * setOnSeekBarChangeListener.
 */
package quavaro.hangqing.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import androidx.appcompat.R;

/**
 *  The enhanced seek bar with an indicator display when the seek bar is dragged.
 */
public class IndicatorSeekBar extends AppCompatSeekBar {

    private Paint textPaint;
    private Rect textBounds;

    private int sidePadding;
    private int indicatorWidth;

    private SeekListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textBounds = new Rect();

        sidePadding = dpToPx(50);
        indicatorWidth = dpToPx(50);
        initView();
    }

    private void initView() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(spToPx(16));

        // Half of sidePadding on each side leaves room for the label to stay centred on the thumb
        // at either end of the track.
        setPadding(sidePadding / 2, 0, sidePadding / 2, 0);

        // This resolves to the framework overload because the argument is an
        // OnSeekBarChangeListener, while the SeekListener overload below only stores the field, so
        // both can coexist.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = "语速";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        float ratio = (float) getProgress() / (float) getMax();
        // Manually place the text's position in an oblique line from sidePadding to width - sidePadding.
        float thumbPos = (float) (ratio * getWidth() + ((sidePadding - textBounds.width()) / 2 - sidePadding * ratio));
        canvas.drawText(text, thumbPos, (float) getHeight() / 2 - textBounds.height(), textPaint);

        if (listener != null) {
            // Manually place indicator popup window's position
            float pos = ratio * getWidth() - (indicatorWidth - sidePadding) / 2 - sidePadding * ratio;
            listener.onIndicatorMoved(this, getProgress(), pos);
        }
    }

    public void setOnSeekBarChangeListener(SeekListener listener) {
        this.listener = listener;
    }

    public interface SeekListener {

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);

        void onIndicatorMoved(SeekBar seekBar, int progress, float distance);
    }

}
