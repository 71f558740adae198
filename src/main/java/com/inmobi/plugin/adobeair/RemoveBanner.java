/*
 * Takes the banner's layout out of whatever parent holds it and clears the context's banner
 * references. A later call then finds nothing to remove.
 */
package com.inmobi.plugin.adobeair;

import android.util.Log;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Bridge function for "removeBanner": takes the banner's layout off the activity.
 */
public class RemoveBanner implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Log.d("Banner","Removing the banner");
        NativeContext inmobicontext=(NativeContext)context;
        // Both fields are nulled only inside this block, after the view is detached, so a second
        // removeBanner call skips the block and does nothing.
        if (inmobicontext.linearLayout != null) {
            if (inmobicontext.linearLayout.getParent() != null) {
                ((ViewGroup) inmobicontext.linearLayout.getParent()).removeView(inmobicontext.linearLayout);
            }
            inmobicontext.linearLayout = null;
            inmobicontext.adView = null;
        }
        return null;
    }

}
