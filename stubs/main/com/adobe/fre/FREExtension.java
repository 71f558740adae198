// Stand-in for the AIR runtime's Java API (the host program), so that the extension builds and runs here.
package com.adobe.fre;

/**
 * The class that the runtime loads from an extension.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
