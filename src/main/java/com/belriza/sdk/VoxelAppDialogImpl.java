/*
 * Shows a full-screen streamed interstitial ad in a Dialog over the host activity, moving through
 * the preroll, live session and postroll stages recorded in mState. showInterstitial reads the
 * campaign, sets up the view and any preroll overlay, then calls show. show saves the activity's
 * orientation and volume stream, registers lifecycle callbacks and starts either the preroll or
 * the session. Stream callbacks (SessionListener), taps and the AdTimer countdown lead to
 * showPostroll or stopWithEvent, and both end in close. onStop then restores the activity, stops
 * the stream and reports metrics once, and a static currentDialog tracks the dialog being shown.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.CornerTextOverlay;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.LogHelper;
import com.belriza.util.OrientationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {
    /**
     * Close reasons are kept in mCloseMethod and sent as close_method with preroll and postroll
     * close reports. The user actions are the user_action values of those reports.
     */
    protected static final String CLOSE_REASON_CLOSE_BUTTON = "button";
    protected static final String CLOSE_REASON_BACK = "back";
    protected static final String USER_ACTION_CLICK = "click";
    protected static final String USER_ACTION_CLOSE = "close";
    protected static final String CLOSE_REASON_BACKGROUND = "backgrounded";
    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    private VoxelInterstitialView mAppView;
    /**
     * Guards onStop so teardown runs once, even though close calls onStop and then dismiss, which
     * runs onStop again.
     */
    private boolean mHasStopped;
    private AdListener mAdListener;
    private Activity mActivity;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    /**
     * Zero means the session has not started. startSession uses a value above zero to refuse a
     * second start, and the metrics and timing reports subtract from it.
     */
    private long mSessionStartTime;
    /**
     * Set whenever the stream reports that it finished or failed. Zero means neither has happened
     * yet, which onPrerollClicked and the postroll report rely on.
     */
    private long mSessionFinishTime;
    /**
     * True when the preroll plays a video creative instead of a blurred live stream. It selects
     * stopVideo over stop, and decides how a preroll click starts the session.
     */
    private boolean mBlurredVideo;
    private State mState;
    private int mFailureCode;
    private String mFailureMessage;
    /**
     * Written by the enable and disable runnables and by showPostroll. Back presses are ignored
     * while it is false.
     */
    private boolean mCloseEnabled;
    /**
     * Once set, onStop skips onAdClosed, so a failed display never reports a close.
     */
    private boolean mDisplayFailed;
    private long mPrerollLoadTime;
    private String mCloseMethod;
    private int mSavedOrientation;
    /**
     * Set when stopWithEvent gets INSTALL outside the preroll. close reads it to hand the install
     * to the listener or the store.
     */
    private boolean mHasRequestedInstall;
    /**
     * Fixed at construction from the visible display frame and passed to every overlay created
     * later.
     */
    private boolean mLandscape;
    private int mSavedControlStream;
    private long mPrerollStartTime;
    /**
     * Created only when the campaign has a nonzero duration, so every use checks for null.
     */
    private AdTimer mAdTimer;
    /**
     * Created only for rewarded campaigns. AdTimer writes the remaining seconds into it.
     */
    CornerTextOverlay mTextOverlay;
    /**
     * Cleared by startSession, so the close runnables stop touching it once the session begins.
     */
    PrerollOverlayView mPrerollOverlay;

    private static VoxelAppDialogImpl currentDialog = null;

    /**
     * Only the constructor sets STOPPED. showInterstitial sets PREROLL or SESSION, show and
     * onPrerollClicked set SESSION, and showPostroll sets POSTROLL.
     */
    private enum State {
        STOPPED, PREROLL, SESSION, POSTROLL
    }

    /**
     * Reports true only while the tracked dialog is still on screen. A tracked dialog that is no
     * longer showing is dropped, so the next call starts from null.
     */
    public static synchronized boolean isDialogShowing() {
        boolean showing = false;
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                showing = true;
            } else {
                currentDialog = null;
            }
        }
        return showing;
    }

    public static synchronized void resetDialog() {
        currentDialog = null;
    }

    /**
     * Builds the window and view once. requestFeature must come before setContentView, which is
     * why the content is attached last.
     */
    public VoxelAppDialogImpl(Activity activity) {
        super(activity);
        mActivity = activity;
        mBlurredVideo = false;
        mState = State.STOPPED;

        // determine fullscreen mode
        boolean isFullScreen = (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // Tablets always get the fullscreen window flags, even when the host activity is not
        // fullscreen.
        if (DeviceInfo.getCurrentDevice(activity).getFormFactor() == DeviceInfo.FormFactor.TABLET) {
            isFullScreen = true;
        }

        // configure dialog as fullscreen, even if the parent activity is not
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND leaves the activity behind the dialog undimmed. Dimming is
        // handled by the view's interstitial mode instead.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // FLAG_FULLSCREEN hides the status bar, and the two layout flags let the content cover the
        // whole screen with the decor inset.
        if (isFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
        getWindow().setGravity(Gravity.CENTER);
        // Taps outside never dismiss the dialog. Only the buttons, back (once close is enabled)
        // and the lifecycle callback can end it.
        setCanceledOnTouchOutside(false);

        // The dialog's visible frame decides orientation: a 1920 by 1080 frame gives mLandscape
        // true.
        Rect size = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(size);
        mLandscape = size.width() > size.height();

        // configure view for fullscreen interstitial
        mAppView = new VoxelInterstitialView(activity, getWindow(), isFullScreen);
        // Reports the session as completed with INSTALL, then stops with INSTALL. Outside the
        // preroll this sets mHasRequestedInstall, so close hands the install to the listener or
        // the store.
        mAppView.getButtonDownload().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSessionComplete(VoxelEvent.INSTALL);
                stopWithEvent(VoxelEvent.INSTALL);
            }
        });

        // set up finish button handling
        View.OnClickListener finishSessionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        };
        mAppView.getButtonFinish().setOnClickListener(finishSessionListener);
        mAppView.getButtonHotspot().setOnClickListener(finishSessionListener);
        // Routes the view's stream events (video started, session started, failed, finished) to
        // this dialog.
        getVoxelView().addSessionListener(this);

        setContentView(mAppView);
    }

    /**
     * Hands the config to the view. showInterstitial later writes the campaign overrides into the
     * same config.
     */
    public void setAppConfig(VoxelAppConfig config) {
        getVoxelView().setAppConfig(config);
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Does not call super, so back never dismisses the dialog directly. It only requests a close
     * once mCloseEnabled is set.
     */
    @Override
    public void onBackPressed() {
        if (mCloseEnabled) {
            onCloseRequested(CLOSE_REASON_BACK);
        }
    }

    /**
     * May be called by showInterstitial with mState already set, or directly. Called directly, it
     * falls into the SESSION branch below.
     */
    @Override
    public void show() {
        Activity activity = getActivity();
        if (activity != null) {
            // The saved orientation is restored in onStop. Meanwhile the activity is held to the
            // orientation OrientationUtils computes from this window's manager.
            mSavedOrientation = activity.getRequestedOrientation();

            activity.setRequestedOrientation(new OrientationUtils(getWindow().getWindowManager()).getScreenOrientation());
            // While the dialog is shown, volume keys act on the system stream. onStop puts the
            // saved stream back.
            mSavedControlStream = activity.getVolumeControlStream();
            activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        }

        // pre-emptively set content info, if available
        if (mCampaignInfo != null && mAppInfo != null) {
            mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            mAppView.getButtonDownload().setText(mCampaignInfo.getDownloadButtonText());
        }

        // Runs once the window is on screen. The preroll gets interstitial mode, dimmed unless the
        // campaign says otherwise (dimmed when there is no campaign), and every other state goes
        // straight to full screen mode.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mState == State.PREROLL) {
                    boolean dimMode = true;
                    if (mCampaignInfo != null) {
                        dimMode = mCampaignInfo.shouldDimBackground();
                    }
                    mAppView.setInterstitialMode(true, dimMode);
                } else {
                    mAppView.setFullScreenMode(true);
                }
            }
        });
        // Registered before showing so that backgrounding during the ad is caught. onStop
        // unregisters it.
        getActivity().getApplication().registerActivityLifecycleCallbacks(mLifecycleCallback);
        super.show();

        // set up asset representation on view
        if (mState == State.PREROLL && mCampaignInfo != null) {
            CampaignInfo.Creative video = mCampaignInfo.getCreativeByType("video_preroll");

            if (video != null) {
                mBlurredVideo = true;
                getVoxelView().startVideo(mCampaignInfo, video);
            } else {
                getVoxelView().setBlurEnabled(true);
                getVoxelView().startSession();
            }

            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
            // Start point for the preroll load_time and for the preroll time_to_action.
            mPrerollStartTime = System.currentTimeMillis();
        } else {
            // The stream starts here, but startSession (timer, overlay, close delay) waits for
            // onSessionStarted.
            mState = State.SESSION;
            getVoxelView().startSession();
        }

        if (mAdListener != null) {
            mAdListener.onAdDisplayed(this);
        }

        // Set after super.show, so isDialogShowing sees this dialog as showing from here on.
        currentDialog = this;
    }

    /**
     * campaignInfo is read before any check, so it must not be null. A campaign without AppInfo
     * reports a display failure and dismisses without showing.
     */
    public void showInterstitial(CampaignInfo campaignInfo) {
        mCampaignInfo = campaignInfo;
        mAppInfo = campaignInfo.getAppInfo();
        if (mAppInfo == null || mCampaignInfo == null) {
            onDisplayFailed();
            return;
        }

        // set overrides, if applicable
        VoxelAppConfig config = getVoxelView().getAppConfig();
        // Overrides apply only when a config was set through setAppConfig.
        if (config != null) {
            config.setCampaignOverrides(mCampaignInfo.getOverrides());
        }
        getVoxelView().setAppInfo(mAppInfo, mCampaignInfo);
        
        mAppView.setUIRotation(getVoxelView().getControlRotation());

        // apply any UI overrides
        if (!mCampaignInfo.isRewarded()) {
            mAppView.setClosePosition(mCampaignInfo.getSessionClosePosition());
        }

        mAppView.getButtonHotspot().setVisibility(mCampaignInfo.hasHotspot() ? View.VISIBLE : View.GONE);
        // INVISIBLE hides the store button but keeps its space in the layout.
        if (!mCampaignInfo.shouldDisplayStoreButton()) {
            mAppView.getButtonDownload().setVisibility(View.INVISIBLE);
        }

        // Listeners are wired before show so the preroll buttons work as soon as the overlay
        // appears. Preroll audio follows the campaign setting until startSession turns audio on.
        if (mCampaignInfo.hasPreroll()) {
            // present preroll overlay
            mState = State.PREROLL;
            mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
            mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrerollClicked();
                }
            });
            mPrerollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                }
            });
            getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
            mAppView.setOverlay(mPrerollOverlay);
        } else {
            mState = State.SESSION;
        }
        show();        
    }

    @Override
    public CampaignBasicInfo getCampaignInfo() {
        return mCampaignInfo;
    }

    /**
     * Dialog calls onStop on dismiss, and close also calls it directly, so mHasStopped keeps
     * teardown to one pass.
     */
    @Override
    public void onStop() {
        if (!mHasStopped) {
            mHasStopped = true;
            super.onStop();

            // A dialog never configured or shown stays STOPPED, so there is nothing to restore,
            // stop or report.
            if (mState != State.STOPPED) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallback);
                    activity.setRequestedOrientation(mSavedOrientation);
                    activity.setVolumeControlStream(mSavedControlStream);
                }

                // Drops a pending close-enable so it cannot run against a dismissed view.
                mAppView.removeCallbacks(mEnableCloseRunnable);
                // A close from the host can come while the timer runs and the session streams.
                if (mAdTimer != null) {
                    mAdTimer.cancel();
                }
                getVoxelView().stop();
                logSessionMetrics();

                // Failed displays already sent onDisplayFailed, so they never also send
                // onAdClosed.
                if (mAdListener != null && !mDisplayFailed) {
                    mAdListener.onAdClosed();
                }

                resetDialog();
            }
        }
    }

    protected VoxelAppView getVoxelView() {
        return mAppView.getVoxelView();
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * Runs at most once per dialog, because mSessionStartTime is nonzero after the first run. It
     * needs campaign info and swaps the preroll overlay for the rewarded countdown or for nothing.
     */
    protected void startSession() {
        if (mCampaignInfo == null || mSessionStartTime > 0) {
            return;
        }

        mPrerollOverlay = null;
        if (mCampaignInfo.isRewarded()) {
            mTextOverlay = new CornerTextOverlay(getContext(), mLandscape, getVoxelView().getControlRotation());
            mTextOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
            mAppView.setOverlay(mTextOverlay);
        } else {
            mAppView.setOverlay(null);
        }

        mSessionStartTime = System.currentTimeMillis();
        getVoxelView().setBlurEnabled(false);
        getVoxelView().setAudioEnabled(true);

        // A duration of zero means no countdown, no progress text and no AdTimer. A duration of 30
        // gives a 30000 ms timer ticking every 100 ms, which ends in the postroll.
        if (mCampaignInfo.getDuration() == 0) {
            mAppView.getProgressText().setVisibility(View.GONE);
        } else {
            mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
            mAppView.getProgressText().setVisibility(View.VISIBLE);
            mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
            mAdTimer.start();
        }

        // The session close delay replaces any preroll delay still pending, because
        // configureCloseButtonWithDelay first removes queued enables.
        configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

        mAppView.setUIRotation(getVoxelView().getControlRotation());
        mAppView.setFullScreenMode(true);
        if (mAdListener != null) {
            mAdListener.onSessionStarted();
        }
    }

    /**
     * Takes the delay in seconds. Zero enables close at once, and 5 disables it then enables it
     * after 5000 ms. A negative delay disables it with no re-enable from this method.
     */
    private void configureCloseButtonWithDelay(int delay) {
        mAppView.removeCallbacks(mEnableCloseRunnable);
        if (delay == 0) {
            mEnableCloseRunnable.run();
        } else if (delay > 0) {
            mDisableCloseRunnable.run();
            mAppView.postDelayed(mEnableCloseRunnable, delay * 1000);
        } else {
            mDisableCloseRunnable.run();
        }
    }

    private void launchAppStore() {
        try {
            if (mAppInfo != null) {
                String url = null;
                if (mCampaignInfo != null) {
                    if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0) {
                        url = mCampaignInfo.getSuccessURL();
                    } else if (mCampaignInfo.getStoreId() != null) {
                        url = "market://details?id=" + mCampaignInfo.getStoreId();
                    }
                }
                if (url == null) {
                    url = "market://details?id=" + mAppInfo.getBundleId();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // do nothing
            return;
        }
    }

    /**
     * Cancels the countdown and stops whichever stream is playing. In PREROLL every stop is
     * reported as a preroll close. Elsewhere the event is logged to the session, and INSTALL marks
     * the install for close.
     */
    protected void stopWithEvent(VoxelEvent event) {
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }

        LogHelper.i(TAG, "Stopping session with event: " + event);
        if (event == VoxelEvent.CLOSE) {
            LogHelper.i(TAG, "close method: " + mCloseMethod);
        }

        if (mBlurredVideo && mState == State.PREROLL) {
            getVoxelView().stopVideo();
        } else {
            getVoxelView().stop();
        }

        if (mState == State.PREROLL) {
            onPrerollClosed();
        } else {
            getVoxelView().logSessionEvent(String.format("session finished with %s", event));
            if (event == VoxelEvent.INSTALL) {
                mHasRequestedInstall = true;
            }
        }
        close();
    }

    /**
     * Ends the play phase: the countdown stops and the session's completion is reported before the
     * postroll is even considered.
     */
    protected void showPostroll(VoxelEvent event) {
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }

        VoxelAppView view = getVoxelView();
        CampaignInfo.PostrollType type = CampaignInfo.PostrollType.NONE;

        // notify listeners of session completion
        onSessionComplete(event);

        if (mCampaignInfo != null) {
            type = mCampaignInfo.getPostrollType();
        }

        // With no postroll, a CLOSE still ends as CLOSE. Every other event (TIMER_FINISHED, OTHER,
        // INSTALL) ends as INSTALL, so the install goes to the listener or the store.
        if (type.equals(CampaignInfo.PostrollType.NONE) || mAppInfo == null || mCampaignInfo == null) {
            VoxelEvent postrollEvent = VoxelEvent.INSTALL;
            if (event == VoxelEvent.CLOSE) {
                postrollEvent = VoxelEvent.CLOSE;
            }
            stopWithEvent(postrollEvent);
            return;
        }

        // Close is enabled at once in the postroll, with no delay applied.
        mState = State.POSTROLL;
        mCloseEnabled = true;

        PostrollOverlayView postOverlay = new PostrollOverlayView(getContext(), mCampaignInfo, 
                    mAppInfo, mLandscape, view.getControlRotation());
        // OTHER comes from a failed stream or from a preroll click after the stream ended, so the
        // overlay shows its error message.
        if (event == VoxelEvent.OTHER) {
            postOverlay.setUseErrorMessage();
        }

        postOverlay.setOnButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportPostrollEvent(USER_ACTION_CLICK);
                onPostrollClicked(VoxelEvent.INSTALL);
            }
        });
        postOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportPostrollEvent(USER_ACTION_CLOSE);
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        });

        postOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
        postOverlay.setDismissVisible(true, false);

        // The stream stays visible behind the postroll, blurred, in dimmed interstitial mode.
        view.setBlurEnabled(true);
        mAppView.setOverlay(postOverlay);
        mAppView.setInterstitialMode(true, true);
        if (mAdListener != null) {
            mAdListener.onPostrollDisplayed();
        }
    }

    /**
     * A dialog not on screen is torn down at once. Otherwise the install is handed over first, and
     * teardown waits for the slide-out animation to finish. An IllegalArgumentException from
     * dismiss there is logged and does not propagate.
     */
    @Override
    public void close() {
        if (!isShowing()) {
            onStop();
            dismiss();
        } else {
            if (mHasRequestedInstall) {
                onInstallRequested();
            }
            mAppView.slideOut(new Runnable() {
                @Override
                public void run() {
                    try {
                        onStop();
                        dismiss();
                    } catch (IllegalArgumentException ex) {
                        LogHelper.e(TAG, "Exception during dismiss", ex);
                    }
                }
            });
        }
    }

    /**
     * time_to_action is in milliseconds since the preroll started, and load_time is the value
     * onPrerollDisplayed measured. close_method is sent only with close actions that have a
     * recorded method.
     */
    protected void reportPrerollEvent(String userAction) {
        long timeToAction = System.currentTimeMillis() - mPrerollStartTime;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("user_action", userAction);
        paramMap.put("time_to_action", timeToAction);
        paramMap.put("load_time", mPrerollLoadTime);

        if (USER_ACTION_CLOSE.equals(userAction) && mCloseMethod != null) {
            paramMap.put("close_method", mCloseMethod);
        }
        VoxelSDK.reportEvent("preroll", mCampaignInfo, paramMap);
    }

    /**
     * Maps the event to a user_action label, with anything unlisted reported as "other".
     * time_remaining is in whole seconds from the last tick, so 12345 ms becomes 12.
     */
    protected void reportPlayEvent(VoxelEvent event) {
        long timeToAction = System.currentTimeMillis() - mSessionStartTime;
        Map<String, Object> paramMap = new HashMap<String, Object>();
        String userAction = "other";
        switch (event) {
            case INSTALL:
                userAction = "install_requested";
                break;
            case CLOSE:
                userAction = "user_closed";
                break;
            case TIMER_FINISHED:
                userAction = "timer_finished";
                break;
            default:
                //other
                break;

        }
        paramMap.put("user_action", userAction);
        paramMap.put("time_to_action", timeToAction);

        if (mAdTimer != null) {
            paramMap.put("time_remaining", mAdTimer.timeRemaining / 1000);
        }
        VoxelSDK.reportEvent("play", mCampaignInfo, paramMap);
    }

    /**
     * time_to_action counts from the stream's finish or failure, and stays 0 when the stream has
     * reported neither.
     */
    protected void reportPostrollEvent(String userAction) {
        long timeToAction = 0;
        if (mSessionFinishTime > 0) {
            timeToAction = System.currentTimeMillis() - mSessionFinishTime;
        }
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("user_action", userAction);
        paramMap.put("time_to_action", timeToAction);

        if (USER_ACTION_CLOSE.equals(userAction) && mCloseMethod != null) {
            paramMap.put("close_method", mCloseMethod);
        }
        
        VoxelSDK.reportEvent("postroll", mCampaignInfo, paramMap);
    }

    /**
     * Sends nothing when the session never started. duration is in whole seconds: a 95400 ms
     * difference gives 95, and no finish time gives 0. Failure details are added only when a
     * failure message was recorded.
     */
    protected void logSessionMetrics() {
        if (mSessionStartTime == 0) {
            return;
        }
        int duration = 0;
        if (mSessionFinishTime > 0) {
            duration = (int) (mSessionFinishTime - mSessionStartTime) / 1000;
        }
        SessionStats stats = getVoxelView().getSessionStats();
        stats.put("duration", duration);
        if (mFailureMessage != null) {
            stats.put("failure_code", mFailureCode);
            stats.put("failure_message", mFailureMessage);
        }
        new UpdateMetricsTask().execute(true);
    }

    /**
     * Measures load time from mPrerollStartTime, so show must have started the preroll first.
     */
    protected void onPrerollDisplayed() {
        mPrerollLoadTime = System.currentTimeMillis() - mPrerollStartTime;
        if (mAdListener != null) {
            mAdListener.onPrerollDisplayed();
        }
    }

    /**
     * Marks the failure before dismissing, so the onStop that dismiss triggers skips onAdClosed.
     * An IllegalArgumentException from dismiss is swallowed.
     */
    protected void onDisplayFailed() {
        mDisplayFailed = true;
        if (mAdListener != null) {
            mAdListener.onDisplayFailed();
        }
        try {
            dismiss();
        } catch (IllegalArgumentException ex) {
            // ignored, nothing is logged
        }
    }

    /**
     * Moves to SESSION first, so later close requests go through the postroll. Zero duration
     * installs straight away, and a stream that already ended goes to the error postroll. A video
     * preroll starts the stream and fades its overlay over 500 ms, leaving startSession to
     * onSessionStarted, while a stream already playing blurred starts the session directly.
     */
    protected void onPrerollClicked() {
        mState = State.SESSION;
        reportPrerollEvent(USER_ACTION_CLICK);
        if (mCampaignInfo.getDuration() == 0) {
            stopWithEvent(VoxelEvent.INSTALL);
        } else if (mSessionFinishTime > 0) {
            showPostroll(VoxelEvent.OTHER);
        } else {
            mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
            if (mBlurredVideo) {
                mPrerollOverlay.hideButtons();
                getVoxelView().startSession();
                mAppView.setFullScreenMode(true);
                mPrerollOverlay.animate().setDuration(500).alpha(0);
            } else {
                startSession();
            }
        }
    }

    protected void onPrerollClosed() {
        reportPrerollEvent(USER_ACTION_CLOSE);
    }

    /**
     * Records how the close was asked for. Preroll and postroll close at once, and any other state
     * goes to the postroll first.
     */
    protected void onCloseRequested(String method) {
        mCloseMethod = method;
        if (mState == State.PREROLL || mState == State.POSTROLL) {
            stopWithEvent(VoxelEvent.CLOSE);
        } else {
            showPostroll(VoxelEvent.CLOSE);
        }
    }

    /**
     * The duration passed to the listener is in milliseconds, and 0 if the session never started.
     */
    protected void onSessionComplete(VoxelEvent event) {
        reportPlayEvent(event);
        long duration = 0;
        if (mSessionStartTime > 0) {
            duration = System.currentTimeMillis() - mSessionStartTime;
        }
        if (mAdListener != null) {
            mAdListener.onSessionFinished(event, duration);
        }
    }

    protected void onPostrollClicked(VoxelEvent event) {
        stopWithEvent(event);
    }

    /**
     * Posted to the view's queue so it runs after the current call returns. A listener, when set,
     * takes the install and the store is not opened.
     */
    protected void onInstallRequested() {
        mAppView.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.i(TAG, "Install requested, launching store");
                boolean openStore = true;
                if (mAdListener != null) {
                    mAdListener.onInstallRequested();
                    openStore = false;
                }
                if (openStore) {
                    launchAppStore();
                }
            }
        });
    }

    /**
     * A preroll video start counts as the preroll being displayed, which fixes its load time.
     */
    @Override
    public void onVideoStarted() {
        onPrerollDisplayed();
    }

    /**
     * Ignored during the postroll. AppInfo or campaign info missing so far is taken from the
     * callback. In PREROLL this marks the blurred preroll as displayed; otherwise it starts the
     * session, applying content info only when AppInfo came from this callback.
     */
    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        if (mState == State.POSTROLL) {
            // do not create another session when postroll is visible
            return;
        }

        boolean updateContentInfo = false;
        if (mAppInfo == null) {
            mAppInfo = appInfo;
            updateContentInfo = true;
        }
        if (mCampaignInfo == null) {
            mCampaignInfo = campaignInfo;
        }
        if (mAppInfo == null) {
            return;
        }
        if (mState == State.PREROLL) {
            onPrerollDisplayed();
        } else {
            startSession();
            if (updateContentInfo) {
                mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            }
        }
        // Session metrics are sent whenever the stream starts, even while the preroll is up.
        new UpdateMetricsTask().execute(true);
    }

    /**
     * The finish time is always recorded, so a later preroll click goes to the postroll. The
     * failure is stored and the error postroll shown only during the live session.
     */
    @Override
    public void onSessionFailed(int errorCode, String errorMessage) {
        LogHelper.w(TAG, "streaming session disconnected with code: " + errorCode + ", message: " + errorMessage);
        mSessionFinishTime = System.currentTimeMillis();
        if (mState == State.SESSION) {
            mFailureCode = errorCode;
            mFailureMessage = errorMessage;
            showPostroll(VoxelEvent.OTHER);
        }
    }

    /**
     * Only records the time. The timer or a close request still drives the move to the postroll.
     */
    @Override
    public void onSessionFinished(long duration) {
        LogHelper.i(TAG, "streaming session finished after " + duration);
        mSessionFinishTime = System.currentTimeMillis();
    }

    /**
     * Sends the view's session id, token and stats off the main thread, passing the task argument
     * through. Failures are logged and never rethrown.
     */
    protected class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            VoxelAppView view = getVoxelView();
            try {
                VoxelSDK.getApiClient().updateSessionMetrics(view.mSessionId, view.mSessionToken, params[0],
                        view.getSessionStats().getStats());
            } catch (IOException e) {
                LogHelper.w(TAG, "Could not log session stats");
            } catch (Exception ex) {
                LogHelper.w(TAG, "Exception while recording session data");
            }
            return null;
        }

    }

    /**
     * Counts down the campaign duration in 100 ms ticks, updating progress on each tick. The
     * listener is told the elapsed and total time at most once per 1000 ms.
     */
    protected class AdTimer extends CountDownTimer {
        private long lastListenerUpdate;
        private final static int LISTENER_UPDATE_FREQUENCY = 1000;
        private long duration;
        protected long timeRemaining;

        public AdTimer(long sessionDuration, long updateFrequency) {
            super(sessionDuration, updateFrequency);
            duration = sessionDuration;
        }

        /**
         * Fills the progress to 1 before moving to the postroll with TIMER_FINISHED.
         */
        @Override
        public void onFinish() {
            updateTimer(0);
            showPostroll(VoxelEvent.TIMER_FINISHED);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timeRemaining = millisUntilFinished;
            updateTimer(millisUntilFinished);
            // lastListenerUpdate starts at 0, so the first tick always notifies the listener.
            if (System.currentTimeMillis() - LISTENER_UPDATE_FREQUENCY >= lastListenerUpdate &&
                    mAdListener != null) {
                lastListenerUpdate = System.currentTimeMillis();
                mAdListener.onTimerElapsed(duration - millisUntilFinished, duration);
            }
        }

        /**
         * Seconds are rounded, so 12450 ms shows 12 and 12500 ms shows 13. With a 30000 ms
         * duration and 12000 ms left, progress is 0.6.
         */
        public void updateTimer(long millisUntilFinished) {
            int secondsRemaining = (int) Math.round(millisUntilFinished * 0.001);
            mAppView.setProgress(1.0f * (duration - millisUntilFinished) / duration, 
                    Integer.toString(secondsRemaining));
            if (mTextOverlay != null) {
                mTextOverlay.setText(Integer.toString(secondsRemaining));
            }
        }
    }

    /**
     * Enables close for the current state. The preroll shows its dismiss button, and the session
     * enables the finish button and hotspot at full opacity. The postroll needs nothing, since
     * showPostroll already set the flag.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseEnabled = true;
            switch (mState) {
                case PREROLL:
                    if (mPrerollOverlay != null) {
                        mPrerollOverlay.setDismissVisible(true, true);
                    }
                    break;
                case SESSION:
                    if (mAppView != null && mAppView.getButtonFinishGroup() != null) {
                        mAppView.getButtonFinish().setEnabled(true);
                        mAppView.getButtonHotspot().setEnabled(true);
                        mAppView.getButtonFinishGroup().setAlpha(1f);
                    }
                default:
                    break;
            }
        }
    };

    /**
     * This disables the back key and the hotspot and greys out the finish button. It also hides the
     * preroll dismiss button when a preroll overlay exists.
     */
    private Runnable mDisableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseEnabled = false;
            if (mPrerollOverlay != null) {
                mPrerollOverlay.setDismissVisible(false, false);
            }
            if (mAppView != null && mAppView.getButtonFinish() != null) {
                mAppView.getButtonFinish().setEnabled(false);
                mAppView.getButtonHotspot().setEnabled(false);
                mAppView.getButtonFinishGroup().setAlpha(0.5f);
            }
        }
    };

    /**
     * Only start and stop of the host activity matter here. Events from other activities are
     * ignored.
     */
    private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityResumed(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Audio comes back on restart only once the session has begun, so a muted preroll
            // stays as the campaign set it.
            if (activity == getActivity() && mSessionStartTime > 0) {
                getVoxelView().setAudioEnabled(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Backgrounding mutes the stream. During the live session it also requests a close,
            // which leads to the postroll with the backgrounded reason.
            if (activity == getActivity()) {
                getVoxelView().setAudioEnabled(false);
                if (mState == State.SESSION) {
                    onCloseRequested(CLOSE_REASON_BACKGROUND);
                }
            }
        }
    };
}
