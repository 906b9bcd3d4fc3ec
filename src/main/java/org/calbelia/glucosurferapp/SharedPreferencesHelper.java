/*
 * Wraps the app's default SharedPreferences with typed getters that fall back to a given default.
 * It also offers static conversions between stored norm values and the user's chosen glucose and
 * carbohydrate scales. The scale ids passed to the converters are the SETTING_ constants declared
 * below, and any other id yields 0.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesHelper 
{
	/**
	 * Public, so callers can also read or write keys directly; it is filled in the constructor.
	 */
	public SharedPreferences sharedPreferences;
	
	public SharedPreferencesHelper(Context context) 
	{
		super();
		sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(context); 				

	}
	
	/**
	 * Doubles are kept as strings. A missing or empty entry, or text that fails to parse, leaves
	 * the default, so "5.5" gives 5.5 while "abc" gives defaultValue.
	 */
	Double getDouble(String key, Double defaultValue)
	{
		double result = defaultValue;
		try
		{
			String tmpString = sharedPreferences.getString(key, "");
			if (tmpString.length() > 0)
				result = Double.parseDouble(tmpString);
		}
		catch (Exception e) { }
		return result;
	}

	/**
	 * Same as the Double overload, but the int default is widened, so a missing key with default 3
	 * returns 3.0.
	 */
	Double getDouble(String key, int defaultValue)
	{
		double result = defaultValue;
		try
		{
			String tmpString = sharedPreferences.getString(key, "");
			if (tmpString.length() > 0)
				result = Double.parseDouble(tmpString);
		}
		catch (Exception e) { }
		return result;
	}

	float getFloat(String key, float defaultValue)
	{
		return sharedPreferences.getFloat(key, defaultValue);
	}

	float getFloat(String key, int defaultValue)
	{
		return sharedPreferences.getFloat(key, defaultValue);
	}

	int getInt(String key, int defaultValue)
	{
		return sharedPreferences.getInt(key, defaultValue);
	}

	long getLong(String key, long defaultValue)
	{
		return sharedPreferences.getLong(key, defaultValue);
	}

	boolean getBoolean(String key, boolean defaultValue)
	{
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	float getBoolean(String key, float defaultValue)
	{
		return sharedPreferences.getFloat(key, defaultValue);
	}

	String getString(String key, String defaultValue)
	{
		return sharedPreferences.getString(key, defaultValue);
	}
	
	
	public static final int SETTING_GLUCOSESCALE_MDGL = 1;
	public static final int SETTING_GLUCOSESCALE_MMOLL = 2;
	public static final double SETTING_MMOLL_FACTOR = 0.0555;
	
	public static final int SETTING_CARBOHYDRATESCALE_BU = 1;
	public static final int SETTING_CARBOHYDRATESCALE_CU = 2;
	public static final int SETTING_CARBOHYDRATESCALE_GR = 3;

	public static final int SETTING_GENDER_MALE = 1;
	public static final int SETTING_GENDER_FEMALE = 2;
	
	/**
	 * Norm values match the gram scale, which passes through unchanged; for example norm 2 gives
	 * 24 on the BU scale and 20 on the CU scale.
	 */
	public static double CarbohydrateNormToScale(double fCarbohydrateNorm, int lScaleCarbohydrateId)
	{
		switch(lScaleCarbohydrateId)
		{
			case SETTING_CARBOHYDRATESCALE_BU:
				return fCarbohydrateNorm* 12;
			case SETTING_CARBOHYDRATESCALE_CU:
				return fCarbohydrateNorm* 10;
			case SETTING_CARBOHYDRATESCALE_GR:
				return fCarbohydrateNorm;
			default:
				// unknown scale -> 0
				return 0;
		}

	}
	
	/**
	 * Inverse of CarbohydrateNormToScale: 24 on BU gives norm 2. An unknown scale returns 0, which
	 * callers cannot tell apart from a real zero.
	 */
	public static double CarbohydrateScaleToNorm(double fCarbohydrateScale, int lScaleCarbohydrateId)
	{
		switch(lScaleCarbohydrateId)
		{
			case SETTING_CARBOHYDRATESCALE_BU:
				return fCarbohydrateScale / 12;
			case SETTING_CARBOHYDRATESCALE_CU:
				return fCarbohydrateScale / 10;
			case SETTING_CARBOHYDRATESCALE_GR:
				return fCarbohydrateScale;
			default:
				// unknown scale -> 0
				return 0;
		}
		
	}	
	
	/**
	 * Norm values are on the mg/dl scale; for mmol/l they are multiplied by SETTING_MMOLL_FACTOR,
	 * so 100 becomes 5.55.
	 */
	public static double GlucoseNormToScale(double fGlucoseNorm, int lScaleGlucoseId)
	{
		switch(lScaleGlucoseId)
		{
			case SETTING_GLUCOSESCALE_MDGL:
				return fGlucoseNorm;
			case SETTING_GLUCOSESCALE_MMOLL:
				return fGlucoseNorm * SETTING_MMOLL_FACTOR;
			default:
				// unknown scale -> 0
				return 0;
		}
		
	}
	
	
	/**
	 * Divides by the same factor, so 5.55 mmol/l gives back 100; unknown scale ids give 0.
	 */
	public static double GlucoseScaleToNorm(double fGlucoseScale, int lScaleGlucoseId)
	{
		switch(lScaleGlucoseId)
		{
			case SETTING_GLUCOSESCALE_MDGL:
				return fGlucoseScale;
			case SETTING_GLUCOSESCALE_MMOLL:
				return fGlucoseScale / SETTING_MMOLL_FACTOR;
			default:
				// unknown scale -> 0
				return 0;
		}
	}
	
}
