/*
 * Holds the state shared by the handlers of one extension context: the banner view and layout, the
 * current interstitial, and whether InMobi has been initialized. It also maps ActionScript
 * function names to their handlers. Each call to getFunctions builds new handler objects, so
 * fields such as InmobiInit's city are kept per map, not per context.
 */
package com.inmobi.plugin.adobeair;

import android.widget.LinearLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMInterstitial;

import java.util.HashMap;
import java.util.Map;

public class NativeContext extends FREContext {
    
       public NativeContext() {}
    
       public IMBanner adView= null;
       /**
        * Replaced on each loadInterstitial call, and read by isInterstitialReady and
        * showInterstitial.
        */
       public IMInterstitial interstitial;
       public LinearLayout linearLayout;
       /**
        * Set by the first init or loadInterstitial call, and reset nowhere in this class.
        */
       public boolean isInmobiInit = false;
       @Override
    public void dispose() {}

       @Override
    public Map<String, FREFunction> getFunctions(){
           
             
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put("init", new InmobiInit());
        functionMap.put("createBanner", new BannerTracker());
        functionMap.put("removeBanner", new RemoveBanner());
        functionMap.put("loadInterstitial", new LoadInterstitial());
        functionMap.put("analytics_setUserAttribute",new UserAttribute());
        functionMap.put("analytics_startSessionManually",new StartSession());
        functionMap.put("analytics_endSessionManually",new EndSession());
        functionMap.put("analytics_beginSection",new BeginSection());
        functionMap.put("analytics_endSection",new EndSection());
        functionMap.put("analytics_tagEvent",new TagEvent());
        functionMap.put("isInterstitialReady",new IsInterstitialReady());
        functionMap.put("showInterstitial",new ShowInterstitial());
             return functionMap;
    }
}
