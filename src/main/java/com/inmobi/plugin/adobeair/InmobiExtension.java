package com.inmobi.plugin.adobeair;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class that the AIR runtime loads: each context it asks for is a NativeContext.
 */
public class InmobiExtension implements FREExtension {
    @Override
    public void initialize() {}

    @Override
    public FREContext createContext(String contextType) {
        // The context type is ignored: every type, the empty one included, gets a NativeContext.
        return new NativeContext();
    }

    @Override
    public void dispose() {}
}
