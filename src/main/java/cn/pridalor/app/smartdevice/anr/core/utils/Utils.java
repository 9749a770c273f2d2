/*
 * Stateless helpers for unit conversion, readable file sizes, and masking or checking contact
 * strings.
 */
package cn.pridalor.app.smartdevice.anr.core.utils;

import android.util.DisplayMetrics;

import java.text.DecimalFormat;

public class Utils
{
	/**
	 * Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so 28
	 * px.
	 */
	public static int dp2px(int dp, DisplayMetrics displayMetrics)
	{
		return (int) (dp * displayMetrics.density + 0.5f);
	}
	
	public static int px2dp(int px, DisplayMetrics displayMetrics)
	{
		return (int) (px / displayMetrics.density + 0.5f);
	}
	
	/**
	 * Divides while the quotient stays above 1: 1536 gives 1.5KB, but exactly 1024 stays 1024B.
	 */
	public static String transformFileSize(long lSize)
	{
		String[] strFileSizeUnits = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "BB", "NB", "DB"};
		
		int nCount = 0;
		
		double dSize = lSize;
		
		while (dSize / 1024.0 > 1)
		{
			dSize = dSize / 1024.0;
			nCount++;
		}
		
		return new DecimalFormat("###.##").format(dSize) + strFileSizeUnits[nCount];
	}
	
	public static String blurEmailAddress(String strEmailAddress)
	{
		StringBuilder stringBuilder = new StringBuilder(strEmailAddress);
		
		int nIndex = stringBuilder.indexOf("@");
		if (nIndex > 0)
		{
			int nClipStart = 0;
			int nClipEnd = 0;
			
			nClipStart = (nIndex <= 1) ? (1) : (2);
			
			if (nIndex <= 2)
			{
				nClipEnd = 0;
			}
			else
			{
				nClipEnd = (nIndex <= 3) ? (1) : (2);
			}
			
			stringBuilder.replace(nClipStart, nIndex - nClipEnd, "****");
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Replaces the middle four characters, so 13812345678 becomes 138****5678; the input needs at
	 * least four characters.
	 */
	public static String blurPhoneNumber(String strPhoneNumber)
	{
		StringBuilder stringBuilder = new StringBuilder(strPhoneNumber);
		stringBuilder.replace(strPhoneNumber.length() / 2 - 2, strPhoneNumber.length() / 2 + 2, "****");
		return stringBuilder.toString();
	}
	
	public static boolean verifyPhoneNumber(String strPhoneNumber)
	{
		String telRegex = "(1(3[0-9]|5[0-3,5-9]|7[6-8]|8[0-9])\\d{8})|(170[0-1,5,7-9]\\d{7})";
		return strPhoneNumber.matches(telRegex);
	}
	
	public static boolean verifyEmailAddress(String strEmailAddress)
	{
		String regex = "^[A-Za-z0-9]+([-_.][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,}$";
		return strEmailAddress.matches(regex);
	}
}
