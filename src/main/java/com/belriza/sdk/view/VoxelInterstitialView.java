/*
 * Lays out the interstitial as a stack of views. The session view sits at the bottom; the progress
 * bar, progress text, finish, install and hotspot buttons lie above it; one replaceable overlay
 * sits between the session and those controls. The window is made full-size and black.
 * setContentInfo and size changes letterbox the session view to the app's aspect. The mode setters
 * dim the window and hide the finish button and progress bar, and slideOut animates the whole view
 * away. Static helpers build plain buttons and fetch cached images onto views, including for the
 * preroll overlay.
 */
package com.belriza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.sdk.AssetManager;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;

/**
 * The interstitial dialog's content: the session view, its controls and one overlay slot.
 */
public class VoxelInterstitialView extends FrameLayout {
    private static final int SLIDE_OUT_DURATION = 300;

    private final Window mWindow;
    private final VoxelAppView mVoxelView;
    private final Button mButtonDownload;
    private final Button mButtonFinish;
    private final Button mButtonHotspot;
    private final FrameLayout mButtonFinishGroup;
    private final TextView mProgressText;
    private final View mProgressBar;
    private View mOverlay;
    /**
     * Width over height of the session content, already turned to the device orientation; zero or
     * less means not known, and no fitting is done.
     */
    private float mContentAspect;

    public VoxelInterstitialView(Activity activity, Window window, boolean fullScreen) {
        super(activity);
        mWindow = window;
        // The interstitial covers the whole window, and the window the whole screen.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        mVoxelView = new VoxelAppView(activity);
        addView(mVoxelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mProgressBar = new View(activity);
        mProgressBar.setBackgroundColor(Color.rgb(255, 193, 7));
        // With the pivot at the left edge and scale 0, the bar grows rightward from nothing as
        // setProgress raises its scale.
        mProgressBar.setPivotX(0);
        mProgressBar.setScaleX(0);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));

        mProgressText = new TextView(activity);
        mProgressText.setTextColor(Color.WHITE);
        mProgressText.setPadding(dp(8), dp(8), dp(8), dp(8));
        addView(mProgressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));

        // The finish button sits in its own frame, so rotation, visibility and corner placement
        // are applied to the group.
        mButtonFinishGroup = new FrameLayout(activity);
        mButtonFinish = button(activity, "Finish", Color.rgb(66, 66, 66));
        mButtonFinishGroup.addView(mButtonFinish);
        addView(mButtonFinishGroup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        showStaticAsset(mButtonFinish, StaticAsset.FINISH_BUTTON);

        mButtonDownload = button(activity, "Install", Color.rgb(46, 125, 50));
        addView(mButtonDownload, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));

        mButtonHotspot = button(activity, "Done", Color.rgb(21, 101, 192));
        mButtonHotspot.setVisibility(GONE);
        addView(mButtonHotspot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));

        if (fullScreen) {
            setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public static Button button(Context context, String text, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        return button;
    }

    private int dp(int dp) {
        // Converts density-independent pixels, truncating: 8 at density 2.75 gives 22.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a cached image on the view once it is fetched: an image view shows it, any other view
     * takes it as its background, and a button keeps its word over it.
     */
    public static AssetManager.FetchListener imageLoader(final View view) {
        return new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                // A failed fetch, a missing path or an undecodable file leaves the view as it was.
                Bitmap bitmap = success && item.getPath() != null
                        ? BitmapFactory.decodeFile(item.getPath().getAbsolutePath()) : null;
                if (bitmap == null) {
                    return;
                }
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                }
            }
        };
    }

    public static void showStaticAsset(View view, StaticAsset asset) {
        AssetManager assetManager = VoxelSDK.getAssetManager();
        if (assetManager != null) {
            assetManager.fetchStaticAsset(asset, imageLoader(view));
        }
    }

    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    public Button getButtonDownload() {
        return mButtonDownload;
    }

    public Button getButtonFinish() {
        return mButtonFinish;
    }

    public View getButtonFinishGroup() {
        return mButtonFinishGroup;
    }

    public Button getButtonHotspot() {
        return mButtonHotspot;
    }

    public TextView getProgressText() {
        return mProgressText;
    }

    /**
     * Fits the session view to the app's content, whose aspect is its width over its height.
     */
    public void setContentInfo(boolean landscape, float aspect) {
        // The aspect is inverted when it disagrees with the orientation. Example: landscape with
        // 0.5 gives 2, while landscape with 1.78 stays 1.78.
        mContentAspect = aspect > 0 && landscape != (aspect > 1) ? 1 / aspect : aspect;
        fitContent(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitContent(w, h);
    }

    private void fitContent(int width, int height) {
        if (mContentAspect <= 0 || width == 0 || height == 0) {
            return;
        }
        // Fills the width first, then the height if that overflows. Example: 2000x1000 at aspect
        // 1.5 gives a height of 1333, which is too tall, so the view becomes 1500x1000, centred.
        int w = width;
        int h = (int) (width / mContentAspect);
        if (h > height) {
            h = height;
            w = (int) (height * mContentAspect);
        }
        final LayoutParams params = new LayoutParams(w, h, Gravity.CENTER);
        // Posted so the change applies after the current layout pass, which onSizeChanged runs
        // within.
        post(new Runnable() {
            @Override
            public void run() {
                mVoxelView.setLayoutParams(params);
            }
        });
    }

    /**
     * Interstitial mode shows an overlay over the session, with the background dimmed when asked;
     * the session's own controls are hidden.
     */
    public void setInterstitialMode(boolean interstitial, boolean dim) {
        if (interstitial && dim) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Only the finish group and progress bar follow the mode; the progress text and install
        // button stay visible either way.
        int controls = interstitial ? GONE : VISIBLE;
        mButtonFinishGroup.setVisibility(controls);
        mProgressBar.setVisibility(controls);
    }

    public void setFullScreenMode(boolean fullScreen) {
        // Full-screen is non-interstitial and never dims.
        setInterstitialMode(!fullScreen, false);
    }

    public void setUIRotation(int degrees) {
        // Rotation is about each control's centre; the progress bar and session view are left
        // unrotated.
        mButtonFinishGroup.setRotation(degrees);
        mButtonDownload.setRotation(degrees);
        mButtonHotspot.setRotation(degrees);
        mProgressText.setRotation(degrees);
    }

    /**
     * @param position "left" puts the finish button at the top left, anything else at the top right
     */
    public void setClosePosition(String position) {
        // The cast holds because the group was added with this layout's params; a null or other
        // position means the right corner.
        LayoutParams params = (LayoutParams) mButtonFinishGroup.getLayoutParams();
        params.gravity = Gravity.TOP | ("left".equals(position) ? Gravity.LEFT : Gravity.RIGHT);
        mButtonFinishGroup.setLayoutParams(params);
    }

    /**
     * Puts the overlay over the session, in place of the one before; null leaves none.
     */
    public void setOverlay(View overlay) {
        if (mOverlay != null) {
            // The old overlay is removed before the index is read, so the new one lands directly
            // above the session view, under every control.
            removeView(mOverlay);
        }
        mOverlay = overlay;
        if (overlay != null) {
            addView(overlay, indexOfChild(mVoxelView) + 1);
        }
    }

    public void setProgress(float progress, String text) {
        // Progress is a fraction of the full width, 0 empty and 1 full; 0.25 draws a quarter-width
        // bar.
        mProgressBar.setScaleX(progress);
        mProgressText.setText(text);
    }

    /**
     * Slides the content out, then runs the end action.
     */
    public void slideOut(Runnable endAction) {
        // Moves the view down by its own height, at least one pixel so an unmeasured view still
        // moves. The view stays attached, and the end action runs when the animation ends.
        animate().translationY(Math.max(getHeight(), 1)).setDuration(SLIDE_OUT_DURATION).withEndAction(endAction);
    }
}
