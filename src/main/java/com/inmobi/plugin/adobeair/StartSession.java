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

public class StartSession  implements FREFunction 
{
	public FREObject call(FREContext context, FREObject[] args)
	{
        Map<String, String> map = new HashMap<String, String>();
	    try {
	    	
	        // With no arguments a plain session starts; otherwise args[0] is a
	        // "key:value,key:value" string.
	        if(args.length==0)
	        {
	            session(null);
	        } else {
	  
	        // A null string starts no session at all.
	        if (args[0].getAsString()!=null )
	        {
	                String[] splitArray = args[0].getAsString().split(",");
	                for(String entry:splitArray)
	                {
	                    // An entry without a colon is skipped, a value keeps any colons of its own,
	                    // and duplicate keys keep the last value.
	                    String[] pair = entry.split(":", 2);
	                    if (pair.length == 2)
	                    {
	                        map.put(pair[0], pair[1]);
	                    }
	        
	                }
	                session(map);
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
		return null;
	}

	/**
	 * Hands the session's parameters, if any, to InMobiAnalytics; "analytics_endSessionManually"
	 * takes the same arguments and ends the session.
	 */
	protected void session(Map<String, String> map)
	{
	    if (map == null)
	    {
	        InMobiAnalytics.startSessionManually();
	    } else {
	        InMobiAnalytics.startSessionManually(map);
	    }
	}
}
