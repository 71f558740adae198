/*
 * Handles the "init" call from ActionScript. It initializes InMobi with the property id in
 * args[0], but only once per context, because the isInmobiInit flag on NativeContext is shared
 * with LoadInterstitial. When a second argument object is passed, each key in a fixed list is read
 * from it and handed to setOptionalParams, which turns non-blank strings into InMobi settings or
 * enum constants. City, state and country are held in fields of this object and sent in one call
 * only once all three are non-empty.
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
import com.inmobi.commons.EducationType;
import com.inmobi.commons.EthnicityType;
import com.inmobi.commons.GenderType;
import com.inmobi.commons.HasChildren;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.MaritalStatus;
import com.inmobi.commons.SexualOrientation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

public class InmobiInit implements FREFunction
{
    /**
     * City, state and country belong to this object and are never reset, so a value set in an
     * earlier call still counts toward a later location call on the same instance.
     */
    String optionalParams = "";
    String city="";
    String state="";
    String country="";
	public InmobiInit() {}
	public FREObject call(FREContext context, FREObject[] args)
	{	
	    String propertyId="";
	    NativeContext inmobicontext=(NativeContext)context;
		Log.d("AIR Debug", "Inmobi initalisation");
			try{
			// When args[0] gives a null string, propertyId stays "".
			if (args[0].getAsString()!=null ) 
			{
			    propertyId=args[0].getAsString();
			}
			// Whichever of init or loadInterstitial runs first does the one initialization, so a
			// property id passed in any later call is not used here.
			if(!inmobicontext.isInmobiInit)
	        {
	        InMobi.initialize(inmobicontext.getActivity(), propertyId);
	        inmobicontext.isInmobiInit= true;
	        }
		/*
		 Setting the optional parameter provided as the value of the key/value pair
		 */
			ArrayList<String> list = new ArrayList<String>(Arrays.asList("logLevel","gender","education","ethnicity","dob","income","maritalStatus","hasChildren","deviceIdMasks","areacode","interests","age","language","postalCode","sexualOrientation","city","state","country"));
			// Optional parameters are read only when exactly two arguments are passed; with any
			// other count, the key loop and the location call are both skipped.
			if(args.length ==2)
			{
			    Iterator<String> i =list.listIterator();	
			    while(i.hasNext())
			    {
			 
			    	// A type mismatch or a missing name on one key is swallowed so the loop moves on
			    	// to the next key; other failures leave the loop and reach the outer handlers,
			    	// skipping the remaining keys and the location call.
			    	try{
			    		String key = i.next();
			    		String value = args[1].getProperty(key).getAsString();
				    	setOptionalParams(key,value);
			    	  } 
			    	catch (FRETypeMismatchException e) 
				      {
                      }
			    	catch (FRENoSuchNameException e) 
				      {
                      }
			      }
			    // All three parts must be set, in this call or an earlier one. With city "Pune"
			    // and country "IN" but no state, nothing is sent.
			    if(!city.equals("")&&!state.equals("")&&!country.equals(""))
			    {
			    	InMobi.setLocationWithCityStateCountry(city, state, country);
			    }
			}
			// This runs after initialization whether or not optional parameters were given, but an
			// exception caught below skips it.
			com.inmobi.commons.internal.Log.setInternalLogLevel(com.inmobi.commons.internal.Log.INTERNAL_LOG_LEVEL.INTERNAL);

		}catch (IllegalStateException e) {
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
        // The ActionScript caller always gets null; failures show only as printed stack traces.
        return null;
	}
	
	/**
	 * Each block tests its own key, so only the block that matches acts. Null or blank values are
	 * ignored. A non-numeric income or age makes Integer.parseInt throw NumberFormatException,
	 * which call catches as IllegalArgumentException, and that ends the key loop.
	 */
	public void setOptionalParams(String key,String value)
	{
		if ("logLevel".equals(key))
		{
			
			if(value!=null&& !value.trim().equals(""))
			{
			    InMobi.setLogLevel(getLogLevel(value));
			}
		}
		 //Gender
		if("gender".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
			InMobi.setGender(getGenderType(value));
			}
		}
		
		 //Income
		if("income".equals(key))
		{
		    if(value!=null&& !value.trim().equals(""))
		    {
			// The value is parsed once for the log and again for the setter.
			Log.d("income",""+Integer.parseInt(value));
			InMobi.setIncome(Integer.parseInt(value));
			}
		}
		
		if("areacode".equals(key))
		{
		    if(value!=null&& !value.trim().equals(""))
		    {
		    InMobi.setAreaCode(value);
		    }
		}
		
		if("interests".equals(key))
		{
			if(value!=null)
			{
			if(!value.trim().equals(""))
			{
			InMobi.setInterests(value);
			}
		 }
		}
		
		//Ethnicity
		if("ethnicity".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
			InMobi.setEthnicity(getEthnicityType(value));
			}
		}		
			//Age
		if("age".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
			InMobi.setAge(Integer.parseInt(value));
			}
		}
		
		if("language".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
			InMobi.setLanguage(value);
			}
		}
			
		 //Marital status
		if("maritalStatus".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
				Log.d("Marriage",value);
			InMobi.setMaritalStatus(getMaritalStatus(value));
			}
		}
		
			if("postalCode".equals(key))
			{
				if(value!=null&& !value.trim().equals(""))
				{
                InMobi.setPostalCode(value);
				}
			}
			
			
			//Sexual Orientation 
		 if("sexualOrientation".equals(key))
		 {
			 if(value!=null&& !value.trim().equals(""))
			 {
				 InMobi.setSexualOrientation(getSexualOrientation(value));
			 }
		 }
		 
		 
			
			//Children 
		 if("hasChildren".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
                InMobi.setHasChildren(getHasChildren(value));
			}
				
        }
				
				 // City, state and country are only stored here; call sends them together after
				 // the loop.
				 if("city".equals(key))
				 {
				     if(value!=null&& !value.trim().equals(""))
				     {
				        city=value;
				     }
				 }
				 if("state".equals(key))
				 {
				     if(value!=null&& !value.trim().equals(""))
				     {
				        state=value;
				     }
				 }
				 if("country".equals(key))
				 {
				     if(value!=null&& !value.trim().equals(""))
				     {
				        country=value;
				     }
				 }
		 
		 		//Education
	 if("education".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
                 InMobi.setEducation(getEducationType(value));
			}
				
		}		
	//Device_id mask
		if("deviceIdMasks".equals(key))
		{
		    if(value!=null&& !value.trim().equals(""))
		    {
		        // The first and last characters are removed, so "[EXCLUDE_UM5,EXCLUDE_ODIN1]"
		        // becomes "EXCLUDE_UM5,EXCLUDE_ODIN1". A one-character value becomes "".
		        value=value.length()>1 ? value.substring(1,value.length()-1) : "";
		        String deviceIdStringArray[];
		        if(value.contains(","))
		        {
		             // The pieces are not trimmed, so a space after a comma makes that name match
		             // nothing, and it adds 0 to the mask.
		             deviceIdStringArray = value.split(",");	
		             InMobi.setDeviceIDMask(getDeviceIdMask(deviceIdStringArray));
		        } else {
		             // A single name maps straight to its value, and an unknown name gives 0.
		             InMobi.setDeviceIDMask(getDeviceIdValue(value));
		        }
		    }
		}
		
		if("dob".equals(key))
		{
			if(value!=null&& !value.trim().equals(""))
			{
			// The date must be in yyyy-MM-dd form; see getCalendarDate for what happens when
			// parsing fails.
			InMobi.setDateOfBirth(getCalendarDate(value));
			}
		}
			
		}
	
	
	/**
	 * Matching ignores case, so "true" gives TRUE. Any other string gives null, and
	 * setOptionalParams passes that null to the setter as is.
	 */
	private static HasChildren getHasChildren(String haschildren)
	{
		if(haschildren.equalsIgnoreCase("TRUE")) return HasChildren.TRUE;
		if(haschildren.equalsIgnoreCase("FALSE")) return HasChildren.FALSE;
		if(haschildren.equalsIgnoreCase("UNKNOWN")) return HasChildren.UNKNOWN;
		return null;
	}
/**
 * Only the full prefixed names match, ignoring case; "STRAIGHT" on its own gives null.
 */
private SexualOrientation getSexualOrientation(String sexualOrientation)
	{
		if(sexualOrientation.equalsIgnoreCase("SEXUAL_ORIENTATION_STRAIGHT")) return SexualOrientation.STRAIGHT;
		if(sexualOrientation.equalsIgnoreCase("SEXUAL_ORIENTATION_BISEXUAL")) return SexualOrientation.BISEXUAL;
		if(sexualOrientation.equalsIgnoreCase("SEXUAL_ORIENTATION_GAY")) return SexualOrientation.GAY;
		if(sexualOrientation.equalsIgnoreCase("SEXUAL_ORIENTATION_UNKNOWN")) return SexualOrientation.UNKNOWN;
		return null;
	}

	/**
	 * Names such as "ethnicity_asian" match because case is ignored. An unlisted name returns
	 * null.
	 */
	private EthnicityType getEthnicityType(String ethType){
		if(ethType.equalsIgnoreCase("ETHNICITY_ASIAN")) return EthnicityType.ASIAN;
		if(ethType.equalsIgnoreCase("ETHNICITY_HISPANIC")) return EthnicityType.HISPANIC;
		if(ethType.equalsIgnoreCase("ETHNICITY_AFRICAN_AMERICAN")) return EthnicityType.AFRICANAMERICAN;
		if(ethType.equalsIgnoreCase("ETHNICITY_CAUCASIAN")) return EthnicityType.CAUCASIAN;
		if(ethType.equalsIgnoreCase("ETHNICITY_OTHER")) return EthnicityType.OTHER;
		if(ethType.equalsIgnoreCase("ETHNICITY_UNKNOWN")) return EthnicityType.UNKNOWN;		
		return null;
	}
	
	
	/**
	 * Five names are recognized, and anything else returns null.
	 */
	private MaritalStatus getMaritalStatus(String maritalStatus){
		if(maritalStatus.equalsIgnoreCase("MARITAL_STATUS_SINGLE")) return MaritalStatus.SINGLE;
		if(maritalStatus.equalsIgnoreCase("MARITAL_STATUS_ENGAGED")) return MaritalStatus.ENGAGED;
		if(maritalStatus.equalsIgnoreCase("MARITAL_STATUS_RELATIONSHIP")) return MaritalStatus.RELATIONSHIP;
		if(maritalStatus.equalsIgnoreCase("MARITAL_STATUS_DIVORCED")) return MaritalStatus.DIVORCED;
		if(maritalStatus.equalsIgnoreCase("MARITAL_STATUS_UNKNOWN")) return MaritalStatus.UNKNOWN;
		return null;
	}
	
	
	/**
	 * The values of the names are ORed together. For "EXCLUDE_ODIN1" and "EXCLUDE_FB_ATTR_ID" the
	 * result is 2|4 = 6. A repeated name does not change the result, and unknown names add 0.
	 */
	private int getDeviceIdMask(String[] names)
	{
	    int maskID = 0;
	    for(int i=0;i<names.length;i++)
	    {
	        if(names[i] !=null)
	        {
	            maskID = maskID | getDeviceIdValue(names[i]);
	        }
	    }
	    return maskID;
	}
	
	  /**
	   * Each recognized name sets its own bit, so any combination can be told apart after
	   * getDeviceIdMask ORs them.
	   */
	  private int getDeviceIdValue(String name)
	    {
	        if(name.equalsIgnoreCase("EXCLUDE_ODIN1"))        return 2;
	        if(name.equalsIgnoreCase("EXCLUDE_UM5"))          return 8;
	        if(name.equalsIgnoreCase("EXCLUDE_FB_ATTR_ID"))   return 4;
	        return 0;
	    }
	  
	  /**
	   * Case is ignored, and an unrecognized name returns null.
	   */
	  private EducationType getEducationType(String eduType) {
        if(eduType.equalsIgnoreCase("EDUCATION_HIGHSCHOOLORLESS")) return EducationType.HIGHSCHOOLORLESS;
        if(eduType.equalsIgnoreCase("EDUCATION_COLLEGEORGRADUATE")) return EducationType.COLLEGEORGRADUATE;
        if(eduType.equalsIgnoreCase("EDUCATION_POSTGRADUATEORABOVE")) return EducationType.POSTGRADUATEORABOVE;
        if(eduType.equalsIgnoreCase("EDUCATION_UNKNOWN")) return EducationType.UNKNOWN;
        return null;
    }
	  
	/**
	 * A new Calendar is made on every call. When the text does not parse, the stack trace is
	 * printed and the Calendar keeps the current date and time.
	 */
	private Calendar getCalendarDate(String dob) {	
		Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            cal.setTime(sdf.parse(dob));
        }
        catch (ParseException e) {
			e.printStackTrace();
		}
       return cal;
	
	}

	/**
	 * Case is ignored, and an unrecognized name returns null.
	 */
	private GenderType getGenderType(String gendertype) {
		if(gendertype.equalsIgnoreCase("GENDER_MALE")) 	  return GenderType.MALE;
		if(gendertype.equalsIgnoreCase("GENDER_FEMALE")) return GenderType.FEMALE;
		if(gendertype.equalsIgnoreCase("GENDER_UNKNOWN")) return GenderType.UNKNOWN;
		return null;
	}


	/**
	 * Unlike the other mappers, an unrecognized level gives NONE instead of null.
	 */
	private InMobi.LOG_LEVEL getLogLevel(String logLevel) {
		if(logLevel.equalsIgnoreCase("LOGLEVEL_DEBUG"))   return InMobi.LOG_LEVEL.DEBUG;
		if(logLevel.equalsIgnoreCase("LOGLEVEL_VERBOSE")) return InMobi.LOG_LEVEL.VERBOSE;
		return InMobi.LOG_LEVEL.NONE;
	}
}
