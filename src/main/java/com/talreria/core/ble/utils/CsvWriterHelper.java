/*
 * Formats values as CSV fields, each wrapped in double quotes and ending in a comma, so a row is
 * built by concatenating calls.
 */
package com.talreria.core.ble.utils;

public class CsvWriterHelper {
	private final static String QUOTE = "\"";
  
	public static String addStuff(Integer text) {
		return QUOTE + text + QUOTE + ",";
	}
	
	public static String addStuff(Long text) {
		return QUOTE + text + QUOTE + ",";
	}
	
	public static String addStuff(boolean value) {
		return QUOTE + value + QUOTE + ",";
	}
	
	public static String addStuff(String text) {
		text = (text == null) ? "<blank>" : text;
        // Inner double quotes become single quotes so the field cannot close early; a null has
        // already become "<blank>".
        text = text.replace(QUOTE, "'");
		return QUOTE + text.trim() + QUOTE + ",";
	}
	
}
