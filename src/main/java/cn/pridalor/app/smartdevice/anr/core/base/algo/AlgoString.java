/*
 * Static helpers for strings and numbers. They cover null-safe equality and ordering, ASCII case
 * folding, padding to a fixed width, substring search and splitting, and lenient parsing of
 * objects into int, long and double with a fallback default. They also detect emoji in text input.
 * The methods keep no state apart from the shared emojiFilter instance. Time.toString relies on
 * fillLeft to zero-pad its fields.
 */
package cn.pridalor.app.smartdevice.anr.core.base.algo;

import android.text.InputFilter;
import android.text.Spanned;

import cn.pridalor.app.smartdevice.anr.core.base.common.Assert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlgoString {

	// algorithm string
	public static boolean isEqual(String strA, String strB) {
		// Two nulls count as equal and a null never equals a non-null, so callers need no null
		// check before comparing.
		boolean bRet = false;
		if (strA == null && strB == null) {
			bRet = true;
		} else if (strA == null && strB != null) {
			bRet = false;
		} else if (strA != null && strB == null) {
			bRet = false;
		} else {
			bRet = strA.equals(strB);
		}
		return bRet;
	}

	/**
	 * Same null rules as isEqual, but non-null strings are compared with equalsIgnoreCase.
	 */
	public static boolean isEqualIgnoreCase(String strA, String strB) {
		boolean bRet = false;
		if (strA == null && strB == null) {
			bRet = true;
		} else if (strA == null && strB != null) {
			bRet = false;
		} else if (strA != null && strB == null) {
			bRet = false;
		} else {
			bRet = strA.equalsIgnoreCase(strB);
		}
		return bRet;
	}

	public static boolean isEmpty(String str) {
		return (str == null || str.isEmpty());
	}

	/**
	 * Only the 26 ASCII capitals are shifted by the fixed distance between 'A' and 'a'; accented
	 * and other non-ASCII letters come back unchanged.
	 */
	public static char lower(char letter) {
		if ('A' <= letter && letter <= 'Z') {
			letter = (char) (letter - 'A' + 'a');
		}
		return letter;
	}

	/**
	 * Mirror of lower: only ASCII 'a' to 'z' change.
	 */
	public static char upper(char letter) {
		if ('a' <= letter && letter <= 'z') {
			letter = (char) (letter - 'a' + 'A');
		}
		return letter;
	}

	/**
	 * Prepends whole copies of strFiller until the result is exactly nFillStringLength chars long.
	 * It returns null for an empty source, a non-positive width, an empty filler, or a gap that
	 * the filler length does not divide. A source already at or past the width comes back
	 * unchanged. Example: ("7", 4, "0") gives "0007", while ("7", 4, "ab") leaves a gap of 3, 3 %
	 * 2 is 1, so the result is null.
	 */
	public static String fillLeft(String strSourceString,
			int nFillStringLength, String strFiller) {
		String strRet = null;
		if (isEmpty(strSourceString)) {

		} else if (nFillStringLength <= 0) {

		} else if (isEmpty(strFiller)) {

		} else if (strSourceString.length() >= nFillStringLength) {
			strRet = strSourceString;
		} else {
			int nRemainLen = nFillStringLength - strSourceString.length();
			if ((nRemainLen % strFiller.length()) != 0) {

			} else {
				strRet = strSourceString;
				int nFillCount = nRemainLen / strFiller.length();
				for (int x = 0; x < nFillCount; x++) {
					strRet = strFiller + strRet;
				}
			}
		}
		return strRet;
	}

	/**
	 * Same rules and null results as fillLeft, but the copies are appended, so ("7", 4, "0") gives
	 * "7000".
	 */
	public static String fillRight(String strSourceString,
			int nFillStringLength, String strFiller) {
		String strRet = null;
		if (isEmpty(strSourceString)) {

		} else if (nFillStringLength <= 0) {

		} else if (isEmpty(strFiller)) {

		} else if (strSourceString.length() >= nFillStringLength) {
			strRet = strSourceString;
		} else {
			int nRemainLen = nFillStringLength - strSourceString.length();
			if ((nRemainLen % strFiller.length()) != 0) {

			} else {
				strRet = strSourceString;
				int nFillCount = nRemainLen / strFiller.length();
				for (int x = 0; x < nFillCount; x++) {
					strRet = strRet + strFiller;
				}
			}
		}
		return strRet;
	}

	/**
	 * A null sorts before any non-null string and two nulls compare as 0. Otherwise the String
	 * comparison result is passed through, so values other than -1, 0 and 1 can come back.
	 */
	public static int compare(String strA, String strB, boolean bIgnoreCase) {
		int nRet = 0;
		if (strA == null && strB != null) {
			nRet = -1;
		} else if (strA != null && strB == null) {
			nRet = 1;
		} else if (strA == null && strB == null) {
			nRet = 0;
		} else {
			if (bIgnoreCase) {
				nRet = strA.compareToIgnoreCase(strB);
			} else {
				nRet = strA.compareTo(strB);
			}
		}
		return nRet;
	}

	public static int indexOf(String strSource, String strKey, boolean bIgnoreCase) {
		int index = -1;
		// AST only reports when assertions are enabled and never throws, so the explicit null
		// checks below are what actually yield -1 for a null source or key.
		Assert.AST(strSource != null);
		if (strSource == null) {
			index = -1;
		} else {
			Assert.AST(strKey != null);
			if (strKey == null) {
				index = -1;
			} else {
				// Ignoring case lowercases both strings with the default locale before a plain
				// indexOf.
				if(bIgnoreCase) {
					strSource = strSource.toLowerCase();
					strKey = strKey.toLowerCase();
				}
				
				index = strSource.indexOf(strKey);
			}
		}
		return index;
	}

	/**
	 * Cuts strSrcString at every occurrence of strSeparator, keeping empty pieces between adjacent
	 * separators but dropping one leading and one trailing separator. A null argument gives null.
	 * A source shorter than or equal to the separator gives an empty array. A source without the
	 * separator gives a one-element array holding it.
	 */
	public static String[] split(String strSrcString, String strSeparator) {
		String[] strRet = null;
		String[] strEmptyString = new String[0];

		if (strSrcString == null || strSeparator == null) {

		} else if (strSrcString.length() < strSeparator.length()) {
			strRet = strEmptyString;
		} else if (strSrcString.equals(strSeparator)) {
			strRet = strEmptyString;
		} else if (strSrcString.indexOf(strSeparator) == -1) {
			strRet = new String[1];
			strRet[0] = strSrcString;
		} else {
			// First pass only counts separators; nBeginIndex ends just past the last one found.
			int nBeginIndex = 0;
			int nEndIndex;

			int nSeparatorCount = 0;
			while (true) {
				nEndIndex = strSrcString.indexOf(strSeparator, nBeginIndex);
				if (nEndIndex == -1) {
					break;
				}

				nSeparatorCount++;
				nBeginIndex = nEndIndex + strSeparator.length();
			}

			// A separator at the very end would leave an empty last piece, so the copy end moves
			// back and one piece is dropped. Example: "a,b," counts 2, drops to 1, and yields "a"
			// and "b".
			int nLastCopyLength = strSrcString.length();
			if (nBeginIndex == nLastCopyLength) {
				nLastCopyLength -= strSeparator.length();
				nSeparatorCount--;
			}

			// A separator at index 0 is skipped the same way, so ",a" yields just "a".
			nBeginIndex = 0;
			if (strSrcString.indexOf(strSeparator) == 0) {
				nBeginIndex = strSeparator.length();
				nSeparatorCount--;
			}

			// Each loop turn copies the text before the next separator, and the last slot takes
			// the rest up to nLastCopyLength. "a,,b" yields "a", "" and "b".
			strRet = new String[nSeparatorCount + 1];
			for (int x = 0; x < nSeparatorCount; x++) {
				nEndIndex = strSrcString.indexOf(strSeparator, nBeginIndex);
				strRet[x] = strSrcString.substring(nBeginIndex, nEndIndex);
				nBeginIndex = nEndIndex + strSeparator.length();
			}
			strRet[nSeparatorCount] = strSrcString.substring(nBeginIndex,
					nLastCopyLength);
		}
		return strRet;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// algorithm numberic

	// (max precise length)
	public static String precision(String strNumber, int nMaxLength) {
		int nIndex;

		if ((nIndex = strNumber.indexOf("E")) != -1
				|| (nIndex = strNumber.indexOf("e")) != -1) {
			strNumber = "0";
			for (int x = 0; x < nMaxLength; x++) {
				if (strNumber == "0") {
					strNumber = String.valueOf("") + strNumber;
				}
				strNumber += "0";
			}
		} else {
			if ((nIndex = strNumber.indexOf("")) != -1) {
				if (nMaxLength == 0) {
					strNumber = strNumber.substring(0, nIndex);
				} else if (strNumber.length() - nIndex - 1 > nMaxLength) {
					strNumber = strNumber.substring(0, nIndex + 1
							+ nMaxLength);
				}
			}
		}
		return strNumber;
	}

	/**
	 * Parses oValue.toString() as an int; if that fails it parses a double and truncates toward
	 * zero, so "3.9" gives 3 and "-3.9" gives -3. Null, an empty string, or text neither parser
	 * accepts returns nDefault. Doubles outside the int range saturate at the int limits, and
	 * "NaN" gives 0.
	 */
	public static int convertToInt(Object oValue, int nDefault) {
		int nRet = nDefault;
		if (oValue == null) {

		} else if (oValue.toString().isEmpty()) {

		} else {
			try {
				nRet = Integer.valueOf(oValue.toString());
			} catch (Exception e) {
				try {
					nRet = Double.valueOf(oValue.toString()).intValue();
				} catch (Exception e1) {
				}
			}
		}
		return nRet;
	}

	/**
	 * Same two-step parse as convertToInt, with the double fallback truncated to long.
	 */
	public static long convertToLong(Object oValue, long lDefault) {
		long lRet = lDefault;
		if (oValue == null) {

		} else if (oValue.toString().isEmpty()) {

		} else {
			try {
				lRet = Long.valueOf(oValue.toString());
			} catch (Exception e) {
				try {
					lRet = Double.valueOf(oValue.toString()).longValue();
				} catch (Exception e1) {
				}
			}
		}
		return lRet;
	}

	/**
	 * Null, empty or unparsable text returns dDefault; any text Double.valueOf accepts, such as
	 * "1e3" or "NaN", is used as parsed.
	 */
	public static double convertToDouble(Object oValue, double dDefault) {
		double dRet = dDefault;
		if (oValue == null) {

		} else if (oValue.toString().isEmpty()) {

		} else {
			try {
				dRet = Double.valueOf(oValue.toString());
			} catch (Exception e) {
			}
		}
		return dRet;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	public static InputFilter emojiFilter = new InputFilter() {
        // Matches the surrogate-pair ranges U+1F000 to U+1F7FF and the BMP block U+2600 to U+27FF.
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
         
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // The whole source is searched, not just start to end. Returning "" drops the entire
            // inserted text when any match is found, and null accepts it unchanged.
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                return ""; 
            }
            return null;
        }
    };
	 /**
	  * Returns true at the first char outside the ranges isEmojiCharacter accepts. Any surrogate
	  * half of a supplementary character triggers this, as do control chars other than NUL, tab,
	  * LF and CR.
	  */
	 public static boolean containsEmoji(String source) {
	        int len = source.length();
	        for (int i = 0; i < len; i++) {
	            char codePoint = source.charAt(i);
	            if (!isEmojiCharacter(codePoint)) {
	                return true; //发现emoji表情  
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * True for NUL, tab, LF, CR and the listed code ranges.
	     */
	    private static boolean isEmojiCharacter(char codePoint) {
	        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD)
	                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
	                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
	                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
	    }
}
