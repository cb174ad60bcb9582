/*
 * Integer codes for open and close animation kinds, animation phases (start, processing, end, with
 * -1 for no animation), a return-without-animation request, and name or time sort order.
 */
package com.teltario.story.util;

public class ConstantValue {
    public static final int ANIMATION_KIND_OPEN = 10;
    public static final int ANIMATION_KIND_CLOSE = 11;
    
    public static final int NO_ANIMATION = -1;
    
    public static final int ANIMATION_START = 0;
    public static final int ANIMATION_PROCESSING = 1;
    public static final int ANIMATION_END = 2;
    
    
    public static final int BACK_TO_ALBUMSETPAGE_WITHOUT_ANIM = 100;
    
    public static final int SORT_BY_NAME = 20;
    public static final int SORT_BY_TIME = 21;
}
