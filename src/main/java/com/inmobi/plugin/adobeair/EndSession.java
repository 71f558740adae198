package com.inmobi.plugin.adobeair;

import com.inmobi.analytics.InMobiAnalytics;

import java.util.Map;

/**
 * Bridge function for "analytics_endSessionManually": the arguments of
 * "analytics_startSessionManually", ending the session.
 */
public class EndSession extends StartSession
{
	@Override
	protected void session(Map<String, String> map)
	{
	    // With no parameters the map is null, and the session ends through the no-argument call.
	    if (map == null)
	    {
	        InMobiAnalytics.endSessionManually();
	    } else {
	        InMobiAnalytics.endSessionManually(map);
	    }
	}
}
