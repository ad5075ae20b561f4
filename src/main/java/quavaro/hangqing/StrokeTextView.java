/*
 * Text view that draws an outlined copy of its own text beneath itself. A second, unattached
 * TextView built from the same attributes gets a 4-pixel stroke paint and the stroke color. It is
 * kept in step by copying the text and measure specs in onMeasure, the bounds in onLayout, and the
 * layout params. onDraw paints the stroke copy first and the normal fill on top, so the fill
 * covers the inner half of the outline.
 */
package quavaro.hangqing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {
    private TextView strokeView = null;

    public StrokeTextView(Context context) {
        super(context);
        strokeView = new TextView(context);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeView = new TextView(context, attrs);
        applyStrokeStyle();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeView = new TextView(context, attrs, defStyleAttr);
        applyStrokeStyle();
    }

    /**
     * Gravity is copied once here, so a later setGravity on this view does not reach the stroke
     * copy unless this method is called again.
     */
    public void applyStrokeStyle() {
        TextPaint paint = strokeView.getPaint();
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        strokeView.setTextColor(getResources().getColor(R.color.colorTextStroke));
        strokeView.setGravity(getGravity());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke copy is drawn first so that the normal text is painted over it.
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The stroke copy gets the same bounds as this view, so its text lines up with the fill.
        strokeView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = strokeView.getText();
        // setText is not overridden, so the text is synced here instead, and a change triggers a
        // redraw.
        if (text == null ||
                !text.equals(getText())) {
            strokeView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke copy is measured with the same specs, so its lines break at the same width.
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeView.setLayoutParams(params);
    }

}
