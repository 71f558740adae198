/*
 * Handles "loadInterstitial". It initializes InMobi if no earlier call has, builds request
 * parameters from the version and tp strings, and creates a new interstitial that replaces the one
 * stored in the shared context. With exactly four arguments, optional settings are read from
 * args[3]. The request parameters are then set, loading starts, and this object registers as both
 * listeners. The listener callbacks pass each ad event to ActionScript as a status event whose
 * payload is JSON or text.
 */
package com.inmobi.plugin.adobeair;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LoadInterstitial implements FREFunction,IMInterstitialListener,IMIncentivisedListener
{
	   /**
	    * Set on every call, so callbacks dispatch to the context of the most recent call.
	    */
	   FREContext eventContext=null;
	   /**
	    * A new map is made on each call; setOptionalParams may add to it before it is handed to
	    * the interstitial.
	    */
	   HashMap<String, String> reqParams;
	   int width;
	   int height;
	   NativeContext inmobicontext=null;
	public LoadInterstitial() {}
	public FREObject call(FREContext context, FREObject[] args)
	{
		eventContext=context;
        inmobicontext=(NativeContext)context;
        try {
        	   String propertyId="";
               if (args[0].getAsString()!=null ) 
               {
                   propertyId=args[0].getAsString();
               }
               if(!inmobicontext.isInmobiInit)
               {
                   InMobi.initialize(inmobicontext.getActivity(), propertyId);
                    inmobicontext.isInmobiInit= true;
               }
               	
        	   Log.d("AIR Debug","Inside load interstitial");
   		    String tpVersion = args[1].getAsString();
   			String tp = args[2].getAsString();
   			Log.d("TP version Params", tp+" "+tpVersion);
   			reqParams = new HashMap<String, String>();
   			reqParams.put("tp", tp);
   			reqParams.put("tp-ver", tpVersion);
   			
   			// The new interstitial replaces any earlier one in the context. ShowInterstitial and
   			// IsInterstitialReady act on whichever was created last.
   			inmobicontext.interstitial = new IMInterstitial(inmobicontext.getActivity(), propertyId);
   		    // Optional settings are read only when exactly four arguments are passed. They need
   		    // the interstitial and reqParams, so this must come after both are created.
   		    if(args.length==4)
   		    {
   	    	    ArrayList<String> list = new ArrayList<String>(Arrays.asList("keywords","disableHardwareAcceleration","additionalParams"));
   	    	    Iterator<String> i =list.listIterator();	
				    while(i.hasNext())
				    {
				 
				    	try{
				    		String key = i.next();
				    		String value = args[3].getProperty(key).getAsString();
					    	setOptionalParams(key,value);
				    	  } 
				    	catch (FRETypeMismatchException e) 
					      {
                          System.out.println("Key not found");
					      }
				    	catch (FRENoSuchNameException e) 
					      {
                          System.out.println("Key not found");
					      }
				      }
   			   
               }
			// This comes after the option loop, so any additionalParams pairs are in the map it
			// receives.
			inmobicontext.interstitial.setRequestParams(reqParams);
			inmobicontext.interstitial.loadInterstitial();
			inmobicontext.interstitial.setIMInterstitialListener(this);
	        inmobicontext.interstitial.setIMIncentivisedListener(this);
			
           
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
        } catch (FREASErrorException e) {
            e.printStackTrace();
        }
		return null;
	}

	 /**
	  * A null value is ignored for disableHardwareAcceleration and additionalParams.
	  */
	 public void setOptionalParams(String key,String value)
	    {
	        // Keywords are passed on as read, null included.
	        if("keywords".equals(key))
	        {
	            inmobicontext.interstitial.setKeywords(value);
	        }
	      else if("disableHardwareAcceleration".equals(key))
	        {
	            // Only the exact text "TRUE" disables acceleration; "true" leaves it on.
	            if("TRUE".equals(value))
                {
                    inmobicontext.interstitial.disableHardwareAcceleration();
                }
	        }
	      else if("additionalParams".equals(key) && value!=null)
	      {
	          if(value.contains(","))
	          {
	              String[] splitArray = value.split(",");
	              for(String entry:splitArray)
	              {
	                  // Each pair is "key:value", e.g. "a:1,b:2" adds a=1 and b=2; a pair without
	                  // a colon is skipped, a value keeps any colons of its own, and a later
	                  // duplicate key overwrites the earlier one.
	                  String[] pair = entry.split(":", 2);
	                  if(pair.length==2)
	                  {
	                      reqParams.put(pair[0], pair[1]);
	                  }
	              }
	          } else {
	              // A single pair such as "a:1" adds a=1. Text without a colon adds nothing.
	              String[] pair = value.split(":", 2);
	              if(pair.length==2)
	              {
	                  reqParams.put(pair[0], pair[1]);
	              }
	          }
	      }
	    }
	
	
	//Callback received when Incentivised Ad completes
    @Override
    public void onIncentCompleted(IMInterstitial ad, Map<Object, Object> rewards) 
    {
        Log.d("IntListener", "onIncentCompleted");
        for (Object keyobj : rewards.keySet())
		{
            String key=keyobj.toString();
            String value=rewards.get(key).toString();
            Log.d("testing", key + ":" + value);
		}
        // The reward map is sent as a JSON string, or as "{}" if conversion throws.
        eventContext.dispatchStatusEventAsync("onIncentCompleted", mapToJSONObject(rewards));
    }

    //Callback received when the Ad page is shown
    @Override
    public void onShowInterstitialScreen(IMInterstitial ad) {
        Log.d("IntListener", "onShowInterstitialScreen");
        // Events with no data send the plain text "Event".
        eventContext.dispatchStatusEventAsync("onShowInterstitialScreen", "Event");
             }
    
    
    //Callback received when the user leaves the Host Application
    @Override
    public void onLeaveApplication(IMInterstitial ad) {
        Log.d("IntListener", "onLeaveApplication");
        eventContext.dispatchStatusEventAsync("onLeaveApplication", "Event");
    }
    
    //Callback received when the Ad host is loaded with ads 
    @Override
    public void onInterstitialLoaded(IMInterstitial ad) {
        Log.d("IntListener", "onInterstitialLoaded");
        eventContext.dispatchStatusEventAsync("onInterstitialLoaded", "Event");
    }
    
  //Callback received on User interaction with the Ad page
    @Override
    public void onInterstitialInteraction(IMInterstitial ad,
            Map<String, String> params) {
        Log.d("IntListener", "onInterstitialInteraction");
        // The interaction parameters are sent as a JSON object string.
        eventContext.dispatchStatusEventAsync("onInterstitialInteraction", mapToJSON(params));
    }
    
  //Callback received when loading of the Ad fails, with the corresponding error code
    @Override
    public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode) {
        String errorMsg = "";
        // Each listed code is turned into its name. For NO_FILL the message is "Loading of ad
        // failed due to NO_FILL". Any code not listed is reported as NETWORK_ERROR.
        switch (errorCode)
        {
            case DO_MONETIZE:
                errorMsg="DO_MONETIZE";
                break;
            case  DO_NOTHING:
                errorMsg="DO_NOTHING";
                break;
            case  INTERNAL_ERROR:
                errorMsg="INTERNAL_ERROR";
                break;
            case  INVALID_REQUEST:
                errorMsg="INVALID_REQUEST";
                break;
            case  NETWORK_ERROR:
                errorMsg="NETWORK_ERROR";
                break;
            case NO_FILL:
                errorMsg="NO_FILL";
                break;
            default:
                errorMsg="NETWORK_ERROR";
                break;
            
        }
        Log.d("IntListener", "onInterstitialFailed");
        eventContext.dispatchStatusEventAsync("onInterstitialFailed", "Loading of ad failed due to " +errorMsg);
    }
    
    //Callback received when the Ad page is dismissed
    @Override
    public void onDismissInterstitialScreen(IMInterstitial ad) {
        Log.d("IntListener", "onDismissInterstitialScreen");
        eventContext.dispatchStatusEventAsync("onDismissInterstitialScreen", "Event");
    }
    
    /**
     * Any exception while converting is logged and gives "{}", so the event is still dispatched.
     */
    protected String mapToJSONObject(Map<Object,Object> map){
        String json;
        try {
            json=new JSONObject(map).toString();
          
        } catch (Exception e) {
            Log.i("Json Convert", "Error creating JSON"+e.getMessage());
            json="{}";
        }
               return json;
    }
    
    /**
     * This works like mapToJSONObject but takes String-keyed maps, for the interaction parameters.
     */
    protected String mapToJSON(Map<String,String> map){
        String json;
        try {
            json=new JSONObject(map).toString();
          
        } catch (Exception e) {
            Log.i("Json Convert", "Error creating JSON"+e.getMessage());
            json="{}";
        }
               return json;
    }

}
