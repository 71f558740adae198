/*
 * Handles "analytics_tagEvent". With one argument it tags the event named in args[0] with no
 * parameters. With more arguments, args[1] is read as comma-separated key:value pairs that are
 * tagged together with the name.
 */
package com.inmobi.plugin.adobeair;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.inmobi.analytics.InMobiAnalytics;

import java.util.HashMap;
import java.util.Map;

public class TagEvent implements FREFunction
{


	public FREObject call(FREContext context, FREObject[] args)
	{
	    String eventName = "";
	    Map<String, String> map = new HashMap<String, String>();
	    try {
	        if (args.length==1)
	        {
	            // A null name means nothing is tagged at all.
	            if (args[0].getAsString()!=null )
	            {
	                eventName = args[0].getAsString();
	                tag(eventName, null);
	            }
	        } else {
	            
	            
	            // With two or more arguments, nothing is tagged when the parameter string is null.
	            // "level:3,mode:hard" gives {level=3, mode=hard}.
	            if (args[1].getAsString()!=null )
	            {
	                String[] splitArray = args[1].getAsString().split(",");
	                for(String entry:splitArray)
	                {
	                    // A pair without a colon is skipped; a value keeps any colons of its own.
	                    String[] pair = entry.split(":", 2);
	                    if (pair.length == 2)
	                    {
	                        // For a duplicate key, the later value replaces the earlier one.
	                        map.put(pair[0], pair[1]);
	                    }
	        
	                }
	                // If the name is null, eventName stays "" and the event is still tagged with
	                // the parameters.
	                if (args[0].getAsString()!=null )
	                {
	                    eventName = args[0].getAsString();
	                }
	                tag(eventName,map);
	           }
	       } 	    
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
	    
		// The caller always gets null; errors are only printed.
		return null;
	}

	/**
	 * Hands the name and its parameters, if any, to InMobiAnalytics; "analytics_beginSection" and
	 * "analytics_endSection" take the same arguments and hand them on as sections.
	 */
	protected void tag(String name, Map<String, String> map)
	{
	    if (map == null)
	    {
	        InMobiAnalytics.tagEvent(name);
	    } else {
	        InMobiAnalytics.tagEvent(name, map);
	    }
	}
}
