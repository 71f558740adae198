// Stand-in for the InMobi ad SDK (an ad service, not rebuilt): it logs each call through android.util.Log.
package com.inmobi.commons;

public enum EducationType {
    HIGHSCHOOLORLESS, COLLEGEORGRADUATE, POSTGRADUATEORABOVE, UNKNOWN
}
