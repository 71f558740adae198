package com.inmobi.plugin.adobeair;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

import org.json.JSONObject;

/**
 * Bridge function for "createBanner": puts a banner over the activity's content at its top or
 * bottom edge, loads it and forwards its listener callbacks to ActionScript as status events.
 */
public class BannerTracker implements FREFunction, IMBannerListener
{
	/**
	 * The context of the latest call. All banner callbacks dispatch their events through it.
	 */
	FREContext eventContext=null;
	public BannerTracker() {}
	public FREObject call(FREContext context, FREObject[] args)
	{
		eventContext=context;
		// The context passed in must be the extension's NativeContext.
		NativeContext inmobicontext=(NativeContext)context;
		try {
			// An empty property id is used when the first argument holds no string.
			String propertyId="";
			if (args[0].getAsString()!=null )
			{
				propertyId=args[0].getAsString();
			}
			// The library is initialised once per NativeContext. Later calls reuse it, even with a
			// different property id.
			if(!inmobicontext.isInmobiInit)
			{
				InMobi.initialize(inmobicontext.getActivity(), propertyId);
				inmobicontext.isInmobiInit= true;
			}
			Log.d("AIR Debug","Inside create banner");
			// Arguments: [0] property id, [1] ad size, [2] position. "bottom", in any case, puts
			// the banner at the bottom edge; anything else puts it at the top.
			int adSize = args[1].getAsInt();
			String position = args[2].getAsString();
			Activity activity = inmobicontext.getActivity();

			// A banner created earlier is taken off first, so only one stands over the content.
			if(inmobicontext.linearLayout!=null && inmobicontext.linearLayout.getParent()!=null)
			{
				((ViewGroup)inmobicontext.linearLayout.getParent()).removeView(inmobicontext.linearLayout);
			}
			// Each call builds a new banner and layout, and this object becomes the listener of
			// the new banner.
			inmobicontext.adView = new IMBanner(activity, propertyId, adSize);
			// A full-screen vertical layout whose gravity pins the banner to the top or bottom
			// edge. It is added over the content without replacing it.
			inmobicontext.linearLayout = new LinearLayout(activity);
			inmobicontext.linearLayout.setOrientation(LinearLayout.VERTICAL);
			inmobicontext.linearLayout.setGravity("bottom".equalsIgnoreCase(position) ? Gravity.BOTTOM : Gravity.TOP);
			inmobicontext.linearLayout.addView(inmobicontext.adView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			activity.addContentView(inmobicontext.linearLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The listener is set before loading, so the load's result reaches this tracker.
			inmobicontext.adView.setIMBannerListener(this);
			inmobicontext.adView.loadBanner();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	//Callback received when the banner is loaded with an ad
	@Override
	public void onBannerRequestSucceeded(IMBanner banner) {
		Log.d("BannerListener", "onBannerRequestSucceeded");
		// The callback's name is the event code and the second argument its level. Dispatching is
		// asynchronous, so it can be called from any thread.
		eventContext.dispatchStatusEventAsync("onBannerRequestSucceeded", "Event");
	}

	//Callback received when loading of the banner fails, with the corresponding error code
	@Override
	public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
		Log.d("BannerListener", "onBannerRequestFailed");
		// The error code is passed along as text in the event's level.
		eventContext.dispatchStatusEventAsync("onBannerRequestFailed", "Loading of ad failed due to " + errorCode);
	}

	//Callback received when the banner's ad page is shown
	@Override
	public void onShowBannerScreen(IMBanner banner) {
		Log.d("BannerListener", "onShowBannerScreen");
		eventContext.dispatchStatusEventAsync("onShowBannerScreen", "Event");
	}

	//Callback received when the banner's ad page is dismissed
	@Override
	public void onDismissBannerScreen(IMBanner banner) {
		Log.d("BannerListener", "onDismissBannerScreen");
		eventContext.dispatchStatusEventAsync("onDismissBannerScreen", "Event");
	}

	//Callback received on User interaction with the banner
	@Override
	public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
		Log.d("BannerListener", "onBannerInteraction");
		// The interaction parameters reach ActionScript as a JSON object string.
		eventContext.dispatchStatusEventAsync("onBannerInteraction", new JSONObject(params).toString());
	}

	//Callback received when the user leaves the Host Application
	@Override
	public void onLeaveApplication(IMBanner banner) {
		Log.d("BannerListener", "onLeaveApplication");
		eventContext.dispatchStatusEventAsync("onLeaveApplication", "Event");
	}
}
