/*
 * Dims what lies beneath and shows the campaign's first static preroll image, with a
 * call-to-action button and a dismiss button over it. Images arrive asynchronously through the
 * asset manager and the interstitial view's image loader, so the image area starts as a plain
 * slate colour.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.VoxelInterstitialView;

/**
 * The preroll: the campaign's static preroll creative from the cache, a call-to-action button and
 * a dismiss button.
 */
public class PrerollOverlayView extends FrameLayout {
    private static final int FADE_DURATION = 300;

    private final Button mButtonAction;
    private final Button mButtonDismiss;

    public PrerollOverlayView(Context context, CampaignInfo campaign, boolean landscape) {
        super(context);
        setBackgroundColor(Color.argb(200, 0, 0, 0));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.rgb(55, 71, 79));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Only the first creative marked static preroll is fetched; if there is none, the image
        // area stays blank.
        for (CampaignInfo.Creative creative : campaign.getCreatives()) {
            if (creative.isForStaticPreroll()) {
                VoxelSDK.getAssetManager().fetchCampaignCreative(creative, VoxelInterstitialView.imageLoader(image));
                break;
            }
        }

        mButtonAction = VoxelInterstitialView.button(context, "Play now", Color.rgb(46, 125, 50));
        addView(mButtonAction, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                landscape ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        mButtonDismiss = VoxelInterstitialView.button(context, "Close", Color.rgb(66, 66, 66));
        addView(mButtonDismiss, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        // When the cached dismiss image arrives it becomes the button's background, and the
        // button's text stays drawn over it.
        VoxelInterstitialView.showStaticAsset(mButtonDismiss, StaticAsset.DISMISS_BUTTON);
    }

    /**
     * Only the action button takes this listener; the dismiss button is reached through
     * getButtonDismiss.
     */
    public void setOnButtonClickedListener(View.OnClickListener listener) {
        mButtonAction.setOnClickListener(listener);
    }

    public Button getButtonDismiss() {
        return mButtonDismiss;
    }

    public void setDismissVisible(boolean visible, boolean animate) {
        setVisible(mButtonDismiss, visible, animate);
    }

    public void hideButtons() {
        mButtonAction.setVisibility(GONE);
        mButtonDismiss.setVisibility(GONE);
    }

    /**
     * A running fade is cancelled first so it cannot finish later and undo this call; hidden views
     * are disabled so a half-faded button takes no clicks.
     */
    static void setVisible(View view, boolean visible, boolean animate) {
        view.animate().cancel();
        view.setEnabled(visible);
        if (animate) {
            view.setVisibility(VISIBLE);
            // Both directions keep the view VISIBLE, so a fade-out leaves it laid out but
            // transparent.
            view.animate().alpha(visible ? 1f : 0f).setDuration(FADE_DURATION);
        } else {
            view.setAlpha(1f);
            view.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }
}
