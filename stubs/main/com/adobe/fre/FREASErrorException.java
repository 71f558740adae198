// Stand-in for the AIR runtime's Java API (the host program), so that the extension builds and runs here.
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException(String message) {
        super(message);
    }
}
