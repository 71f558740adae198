// Stand-in for the AIR runtime's Java API (the host program), so that the extension builds and runs here.
package com.adobe.fre;

/**
 * A function that ActionScript calls by the name that the context maps it to.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
