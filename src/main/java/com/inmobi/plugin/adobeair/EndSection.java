package com.inmobi.plugin.adobeair;

import com.inmobi.analytics.InMobiAnalytics;

import java.util.Map;

/**
 * Bridge function for "analytics_endSection": a section name and optionally "key:value,key:value"
 * parameters, as "analytics_tagEvent" takes them.
 */
public class EndSection extends TagEvent
{
	@Override
	protected void tag(String name, Map<String, String> map)
	{
	    // With no parameters the map is null, and the section ends through the one-argument call.
	    if (map == null)
	    {
	        InMobiAnalytics.endSection(name);
	    } else {
	        InMobiAnalytics.endSection(name, map);
	    }
	}
}
