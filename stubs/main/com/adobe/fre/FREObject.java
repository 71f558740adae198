// Stand-in for the AIR runtime's Java API (the host program), so that the extension builds and runs here.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ActionScript value: a string, a boolean, a number, null, undefined, or an object of named
 * properties.
 */
public class FREObject {
    private static final Object UNDEFINED = new Object();

    private final Object value;
    private final Map<String, FREObject> properties;

    private FREObject(Object value, Map<String, FREObject> properties) {
        this.value = value;
        this.properties = properties;
    }

    /**
     * None of these factories or getters checks the calling thread, whereas the AIR runtime throws
     * FREWrongThreadException when they are called off the thread that is running an extension
     * function call.
     */
    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    /** Host side: an object with the given properties, each a string or null. */
    public static FREObject newObject(Map<String, String> values) {
        Map<String, FREObject> properties = new LinkedHashMap<String, FREObject>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            properties.put(entry.getKey(), new FREObject(entry.getValue(), null));
        }
        return new FREObject(null, properties);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value == null && properties == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new FRETypeMismatchException("not a String");
        }
        return (String) value;
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Number)) {
            throw new FRETypeMismatchException("not a Number");
        }
        return ((Number) value).intValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Boolean)) {
            throw new FRETypeMismatchException("not a Boolean");
        }
        return (Boolean) value;
    }

    public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException, IllegalStateException {
        if (properties == null) {
            throw new FRETypeMismatchException("not an Object");
        }
        FREObject property = properties.get(name);
        return property != null ? property : new FREObject(UNDEFINED, null);
    }
}
