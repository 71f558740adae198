package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The rewarded session's countdown, in a corner over the session.
 */
public class CornerTextOverlay extends FrameLayout {
    private final TextView mText;

    /**
     * rotation is in degrees and turns only the text, not the overlay.
     */
    public CornerTextOverlay(Context context, boolean landscape, int rotation) {
        super(context);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Padding is in raw pixels, so it looks smaller on dense screens.
        mText.setPadding(16, 8, 16, 8);
        mText.setRotation(rotation);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                landscape ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.LEFT));
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * Sizes the overlay to the session view; a view not laid out yet gives the whole slot.
     */
    public void setSize(int width, int height) {
        setLayoutParams(sizeParams(width, height));
    }

    /**
     * A width or height of zero or less becomes MATCH_PARENT. For example, sizeParams(0, 720)
     * fills the width and is 720 px high, centred.
     */
    public static LayoutParams sizeParams(int width, int height) {
        return new LayoutParams(width > 0 ? width : LayoutParams.MATCH_PARENT,
                height > 0 ? height : LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }
}
