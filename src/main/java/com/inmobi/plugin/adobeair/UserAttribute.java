/*
 * Passes a name and a value from the AIR call to the analytics SDK as a user attribute, and
 * returns null to the runtime in every case.
 */
package com.inmobi.plugin.adobeair;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.inmobi.analytics.InMobiAnalytics;

public class UserAttribute implements FREFunction
{
	public FREObject call(FREContext context, FREObject[] args)
	{
	    // Only the name is checked for null, and the value is passed on as read. Each of the four
	    // caught exceptions, such as a wrong-type or invalid argument, is printed and swallowed,
	    // so the call still returns null.
	    try {
	        // args[0] is the attribute's name and args[1] its value.
	        if (args[0].getAsString()!=null )
	        {
	            InMobiAnalytics.setUserAttribute(args[0].getAsString(), args[1].getAsString());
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
}
