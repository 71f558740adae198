package com.inmobi.plugin.adobeair;

import com.inmobi.analytics.InMobiAnalytics;

import java.util.Map;

/**
 * Bridge function for "analytics_endSection": the arguments of "analytics_beginSection", ending the
 * section.
 */
public class EndSection extends BeginSection
{
	@Override
	protected void section(String sectionName, Map<String, String> map)
	{
	    if (map == null)
	    {
	        InMobiAnalytics.endSection(sectionName);
	    } else {
	        InMobiAnalytics.endSection(sectionName, map);
	    }
	}
}
