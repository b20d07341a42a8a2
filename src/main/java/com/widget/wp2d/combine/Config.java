/*
 * Declares typed settings that register themselves in the static sList when constructed, so a
 * single pass over sList can load every setting from a Properties object. Each item holds a key, a
 * string default and a typed value. read looks up the key through PropertiesHelp.getValueString,
 * supplying the default, and parses the result into value. The value given to the constructor only
 * lasts until read runs.
 */
package com.widget.wp2d.combine;

import java.util.ArrayList;
import java.util.Properties;

public class Config {

	public static ArrayList<CONFIG_ITEM> sList = new ArrayList<CONFIG_ITEM>();
	public static boolean TRY_USE_RESOURCE_FROM_SDCARD = true;

	public static abstract class CONFIG_ITEM {
		protected CONFIG_ITEM(){
			// Registration happens in the constructor, so every item ever created stays in sList,
			// and two items built with the same key are both listed.
			sList.add(this);
		}
		public abstract void read(Properties p);
		public abstract String defaultValue();
		public abstract String key();
	}
	
	public static class FLOAT_CONFIG_ITEM extends CONFIG_ITEM {
		public float value;
		public String key, defaultValue;
		FLOAT_CONFIG_ITEM(float avalue, String akey, String adefaultValue) {
			super();
			value = avalue;
			key = akey;
			defaultValue = adefaultValue;
		}
		public String defaultValue() {return defaultValue;}
		public String key() {return key;}
		public void read(Properties p) {
			// A string that is not a valid float makes read throw NumberFormatException.
			value = Float.parseFloat(PropertiesHelp.getValueString(p, key, defaultValue));
		}
	}
	public static class BOOLEAN_CONFIG_ITEM extends CONFIG_ITEM {
		public boolean value;
		public String key, defaultValue;
		BOOLEAN_CONFIG_ITEM(boolean avalue, String akey, String adefaultValue) {
			super();
			value = avalue;
			key = akey;
			defaultValue = adefaultValue;
		}
		public String defaultValue() {return defaultValue;}
		public String key() {return key;}
		public void read(Properties p) {
			// Boolean.parseBoolean never throws: anything other than true, ignoring case, becomes
			// false.
			value = Boolean.parseBoolean(PropertiesHelp.getValueString(p, key, defaultValue));
		}
	}
	public static class STRING_CONFIG_ITEM extends CONFIG_ITEM {
		public String value;
		public String key, defaultValue;
		STRING_CONFIG_ITEM(String avalue, String akey, String adefaultValue) {
			super();
			value = avalue;
			key = akey;
			defaultValue = adefaultValue;
		}
		public String defaultValue() {return defaultValue;}
		public String key() {return key;}
		public void read(Properties p) {
			value = PropertiesHelp.getValueString(p, key, defaultValue);
		}
	}
	public static class INTEGER_CONFIG_ITEM extends CONFIG_ITEM {
		public int value;
		public String key, defaultValue;
		INTEGER_CONFIG_ITEM(int avalue, String akey, String adefaultValue) {
			super();
			value = avalue;
			key = akey;
			defaultValue = adefaultValue;
		}
		public String defaultValue() {return defaultValue;}
		public String key() {return key;}
		public void read(Properties p) {
			// Integer.parseInt rejects decimals and out-of-range numbers, such as 1.5 or
			// 3000000000, with NumberFormatException.
			value = Integer.parseInt(PropertiesHelp.getValueString(p, key, defaultValue));
		}
	}
	public static class LONG_CONFIG_ITEM extends CONFIG_ITEM {
		public long value;
		public String key, defaultValue;
		LONG_CONFIG_ITEM(long avalue, String akey, String adefaultValue) {
			super();
			value = avalue;
			key = akey;
			defaultValue = adefaultValue;
		}
		public String defaultValue() {return defaultValue;}
		public String key() {return key;}
		public void read(Properties p) {
			value = Long.parseLong(PropertiesHelp.getValueString(p, key, defaultValue));
		}
	}
}
