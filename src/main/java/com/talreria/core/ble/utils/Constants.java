/*
 * Shared formats: a DecimalFormat that keeps at most two fraction digits, and a date-time pattern
 * string.
 */
package com.talreria.core.ble.utils;

import java.text.DecimalFormat;

public class Constants {

    public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
    
}
