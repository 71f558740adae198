/*
 * Builds the postroll screen in code. A dimmed full frame holds a centred, rotatable row or column
 * with the app icon, the name, a hidden error line and the install button. A dismiss button is
 * pinned to the top right, outside the rotated content. The icon is requested from the SDK's asset
 * manager and filled in through a loader callback. The owner wires behaviour afterwards:
 * setOnButtonClickedListener for install, getButtonDismiss for close, and setUseErrorMessage to
 * reveal the error line. setSize and setDismissVisible handle layout and visibility.
 */
package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.CornerTextOverlay;
import com.belriza.sdk.view.VoxelInterstitialView;

/**
 * The postroll: the app's icon from the cache and its name, an install button, a dismiss button
 * and an error line.
 */
public class PostrollOverlayView extends FrameLayout {
    private final Button mButtonInstall;
    private final Button mButtonDismiss;
    private final TextView mErrorText;

    public PostrollOverlayView(Context context, CampaignInfo campaign, AppInfo appInfo, boolean landscape,
                               int rotation) {
        super(context);
        setBackgroundColor(Color.argb(200, 0, 0, 0));

        LinearLayout content = new LinearLayout(context);
        // In landscape the items sit side by side, otherwise they are stacked. The rotation turns
        // only this inner content.
        content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setRotation(rotation);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView icon = new ImageView(context);
        icon.setBackgroundColor(Color.rgb(120, 144, 156));
        // 96 dp converted to pixels by screen density, so 192 px at density 2.0.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        content.addView(icon, new LinearLayout.LayoutParams(size, size));
        // The icon keeps its grey background as a placeholder until the loader callback fills it.
        VoxelSDK.getAssetManager().fetchAppIcon(appInfo.getIcon(), VoxelInterstitialView.imageLoader(icon));

        TextView name = new TextView(context);
        name.setText(appInfo.getName());
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        content.addView(name);

        mErrorText = new TextView(context);
        mErrorText.setText("The app could not be played");
        mErrorText.setTextColor(Color.rgb(255, 138, 128));
        // Set to GONE so it takes no space until setUseErrorMessage shows it.
        mErrorText.setVisibility(GONE);
        content.addView(mErrorText);

        // The label comes from the campaign, so overrides can change it; it defaults to Install.
        mButtonInstall = VoxelInterstitialView.button(context, campaign.getDownloadButtonText(), Color.rgb(46, 125, 50));
        content.addView(mButtonInstall);

        mButtonDismiss = VoxelInterstitialView.button(context, "Close", Color.rgb(66, 66, 66));
        // Added to the frame rather than to content, so the content's rotation does not turn it.
        addView(mButtonDismiss, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        VoxelInterstitialView.showStaticAsset(mButtonDismiss, StaticAsset.DISMISS_BUTTON);
    }

    public void setUseErrorMessage() {
        mErrorText.setVisibility(VISIBLE);
    }

    public void setOnButtonClickedListener(View.OnClickListener listener) {
        // Only the install button gets this listener; the dismiss button is wired by the caller
        // through getButtonDismiss.
        mButtonInstall.setOnClickListener(listener);
    }

    public Button getButtonDismiss() {
        return mButtonDismiss;
    }

    public void setSize(int width, int height) {
        setLayoutParams(CornerTextOverlay.sizeParams(width, height));
    }

    public void setDismissVisible(boolean visible, boolean animate) {
        PrerollOverlayView.setVisible(mButtonDismiss, visible, animate);
    }
}
