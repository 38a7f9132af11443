/*
 * Draws the 27 labels of LETTERS in equal-height rows and maps a touch's height to a row. chosen
 * is the highlighted row, or -1 when none is highlighted. dispatchTouchEvent updates it, notifies
 * only when the row changes, and resets it when the gesture ends.
 */
package com.message.ui.pinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z (and "#") index beside the contact lists. Touching or dragging over a letter tells the
 * listener and shows the letter large in the overlay TextView until the finger lifts.
 */
public class SortListviewSideBar extends View {
    public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView overlay;
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SortListviewSideBar(Context context) {
        super(context);
    }

    public SortListviewSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortListviewSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView overlay) {
        this.overlay = overlay;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row gets an equal share of the height. A 540 px bar gives 20 px rows and text size
        // 16, unless 80% of the width is smaller; row 2's baseline then sits at 40 + 16 = 56.
        float cell = getHeight() / (float) LETTERS.length;
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x66, 0x66, 0x66));
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The row comes from the touch height, truncated toward zero: y = 45 of 540 gives 2.25,
        // which is row 2 ("C"). A touch slightly above the top gives a small negative value that
        // truncates to 0, so it picks "A". Past the bottom the index reaches 27 and is ignored
        // below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (overlay != null) {
                overlay.setVisibility(View.INVISIBLE);
            }
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            // Moving within the same row changes nothing, so a drag notifies once per letter.
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (overlay != null) {
                overlay.setText(LETTERS[index]);
                overlay.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        // Consuming every event keeps the whole gesture, including its moves and final up, coming
        // to this view.
        return true;
    }
}
