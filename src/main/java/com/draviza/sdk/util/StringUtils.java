/*
 * Null-tolerant string helpers for encoding, joining, emptiness and format checks, colour
 * formatting, bracket highlighting, width-based truncation, byte-length limits on text input, and
 * query-string parsing. Several methods build on one another: the bracket highlighters feed hex
 * colours from toHexColor into HTML, and ellipsize measures text with displayWidth's width rule.
 * All members are static and keep no shared state.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	/**
	 * Returns null for a null value or an unsupported charset name; the exception is only printed.
	 */
	public static byte[] encode(String value, String charset) {
		byte[] encoded = null;
		if (value != null) {
			try {
				encoded = value.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return encoded;
	}
	
	/**
	 * Two nulls count as equal; one null against a non-null is unequal.
	 */
	public static boolean isEqual(String a, String b) {
		if (a != null) {
			return a.equals(b);
		} else if (b != null) {
			return b.equals(a);
		} else {
			return true;
		}
	}
	
	public static String join(String[] items, String separator) {
		return join(Arrays.asList(items), separator);
	}
	
	public static <T> String join(List<T> items, String separator) {
		return joinEvery(items, 1, separator);
	}

	/**
	 * A separator goes before item i only when i is a multiple of interval, so interval must be
	 * nonzero. Example: [a,b,c,d], interval 2, "-" gives "ab-cd". A null list gives null, an empty
	 * list gives "".
	 */
	public static <T> String joinEvery(List<T> items, int interval, String separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(items.size()*(isEmpty(separator) ? 0 : separator.length()));
		for (int i = 0, il = items.size(); i < il; i++) {
			if (i > 0) {
				if ((i % interval) == 0) {
					sb.append(separator);
				}
			}
			sb.append(items.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * With ignoreSpaces, a string of only whitespace counts as blank.
	 */
	public static boolean isBlank(String string, boolean ignoreSpaces) {
		return string == null || isEmpty( ignoreSpaces ? string.trim() : string );
	}
	
	public static boolean isEmpty(String string) {
		return TextUtils.isEmpty(string);
	}
	
	public static boolean isEmail(String email) {
		return email.matches("\\w+@\\w+\\.\\w+");
	}
	
	public static String toHexColor(int color) {
		// Forcing the top byte makes toHexString always 8 digits, and dropping two removes alpha.
		// Example: 0x80FF0000 gives "#ff0000".
		return "#" + Integer.toHexString(0xff000000 | color).substring(2);
	}
	
	public static String toHexRgb(int color) {
		// The int is sign-extended to long, and the OR fixes the top 32 bits, so 16 digits result;
		// keeping the last 8 retains alpha. Example: 0x80FF0000 gives "#80ff0000".
		return "#" + Long.toHexString(0xffffffff00000000L | color).substring(8);
	}
	
	public static Spanned highlightBracketText(String rawStr, String... colors) {
		if (colors == null || colors.length == 0) {
			return Html.fromHtml(rawStr);
		}
		// Matches a bracketed run that contains no other bracket, so nested brackets are not
		// handled as one unit.
		Pattern p = Pattern.compile("(\\[[^\\[\\]]*\\])");
		StringBuffer sb = new StringBuffer(rawStr.length());
		
		Matcher m = p.matcher(rawStr);
		for (int i = 0; m.find(); i++) {
			// Later matches reuse the last colour. Example: colours {red, green} on "[a][b][c]"
			// colour a red, and b and c green.
			int colorIndex = i < colors.length ? i : (colors.length-1);
			String match = m.group();
			// The replacement is quoted, so '$' or '\' in the bracket text stays literal.
			m.appendReplacement(sb, Matcher.quoteReplacement("<font color=\"" + colors[colorIndex] + "\">" + match.substring(1, match.length() - 1) + "</font>"));
		}
		m.appendTail(sb);
		return Html.fromHtml(sb.toString());
	}
	
	public static Spanned highlightBracketColors(String rawStr, int... colors) {
		if (colors == null || colors.length == 0) {
			return Html.fromHtml(rawStr);
		}
		String[] hexColors = new String[colors.length];
		for (int i = 0; i < colors.length; i++) {
			hexColors[i] = toHexColor(colors[i]);
		}
		return highlightBracketText(rawStr, hexColors);
	}
	
	public static CharSequence colorize(CharSequence text, int color){
		SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
		// The span covers the whole text.
		spannableString.setSpan(new ForegroundColorSpan(color), 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	public static CharSequence getColoredString(Context context, int stringResId, int colorStateId){
		return colorize(context.getString(stringResId),
				context.getResources().getColor(colorStateId));
	}
	
	public static class RegexMatch {
		
		/**
		 * start and end follow Matcher, so end is the index just after the match.
		 */
		public int start;
		public int end;
		public String text;
		
		RegexMatch(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
		
	}
	
	/**
	 * 按字面量查找首个匹配项，可选忽略大小写
	 * @param input 输入字符串
	 * @param regex 要查找的文本（按字面量处理）
	 * @param ignoreCase 是否忽略大小写
	 * @return 未找到时返回null
	 */
	public static RegexMatch findMatch(String input, String regex, boolean ignoreCase) {
		Pattern p = ignoreCase ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : Pattern.compile(regex, Pattern.LITERAL);
		Matcher m = p.matcher(input);
		if (m.find()) {
			return new RegexMatch(m.start(), m.end(), m.group());
		} else {
			return null;
		}
	}

	public static int displayWidth(String s) {
		int ret = 0;
		for (int i = 0; i < s.length(); i++) {
			// A hex form of four digits means a code unit at or above 0x1000, counted as width 2.
			// Example: 'a' (61) is 1 and U+4E2D is 2, while 0x80 to 0xFFF count 1.
			ret += (Integer.toHexString(s.charAt(i)).length() == 4) ? 2 : 1;
		}
		return ret;
	}
	
	/**
	 * Example: "abcdef", maxWidth 4 and "…" (width 2): a fits at 3 and b at 4, then the loop
	 * stops, giving "ab…". A wide character that would overshoot is skipped and ends the loop.
	 */
	public static String ellipsizeWith(String input, int maxWidth, String suffix) {
		if (displayWidth(input) <= maxWidth) {
			return input;
		} else {
			StringBuffer sb = new StringBuffer();
			int size = 0;
			if (suffix == null) {
				suffix = "";
			}
			int suffixLen = displayWidth(suffix);
			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);
				size += (Integer.toHexString(c).length() == 4) ? 2 : 1;
				
				// A character is appended only while it and the suffix still fit.
				if (size + suffixLen <= maxWidth) {
					sb.append(c);
				}
				
				if (size + suffixLen >= maxWidth) {
					break;
				}
			}
			sb.append(suffix);
			return sb.toString();
		}
	}
	
	public static String ellipsize(String input, int maxWidth) {
		return ellipsizeWith(input, maxWidth, "…");
	}
	
	@SuppressWarnings("deprecation")
	public static String stripHtml(String input) {
		Spanned spanned = Html.fromHtml(input);
		return spanned.toString();
	}

	/**
	 * 计算长度：非ASCII字符计为2，其余字符计为1
	 */
	public static int getByteLength(CharSequence charSequence) {
		int length = 0;
		// The count is taken after trimming, so surrounding whitespace adds nothing.
		String valStr = String.valueOf(charSequence).trim();
		valStr.getBytes();
		valStr.length();
		char[] valChar = valStr.toCharArray();
		for (int i = 0; i < valStr.length(); i++) {
			// The last test alone covers every value at or above 0x80, so each such code unit
			// counts 2.
			if ((valChar[i] >= 0x2e80 && valChar[i] <= 0xfe4f)
					|| (valChar[i] >= 0xa13f && valChar[i] <= 0xaa40)
					|| (valChar[i] >= 0x80)) {
				length += 2;
			} else {
				length += 1;
			}
		}
		return length;

	}

	/**
	 * 移除字符串中所有的市字符
	 * 
	 * @param origin
	 */
	public static String removeCityChar(String origin) {
		if (StringUtils.isEmpty(origin)) {
			return "";
		}
		origin = origin.replace("市", "");
		return origin;
	}
	
	/**
	 * 判断是否为整数字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isDigits(String str) {
		// The star also matches the empty string, so "" returns true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	
	/**
	 * 判断字符串长度是否为奇数
	 * @param c
	 * @return
	 */
	public static boolean isOddLength(String c) {
		  // Every branch adds one, so count equals the string length.
		  int count = 0;
		  for(int index = 0; index < c.length(); index ++) {
		   if((c.charAt(index) >='A') && (c.charAt(index) <= 'Z')) {
		    count +=1;
		   } else if((c.charAt(index) >= 'a') && (c.charAt(index) <= 'z')) {
		    count +=1;
		   } else if((c.charAt(index) >= '0') && (c.charAt(index) <= '9')) {
		    count +=1;
		   } else {
		    count +=1;
		   }
		   
		  }
		  if (count % 2 == 0) {
		   return false;
		  } else {
		   return true;
		  }
		 }
	/**
	 * 对EditText 限制输入的字节长度 汉字双字节
	 * 
	 * @param etText
	 * @param context
	 * @param len
	 * @param toastStr
	 */
	public static void limitByteLength(final EditText etText,
			final Context context, final int len, final String toastStr) {
		InputFilter.LengthFilter lengthfilter = new InputFilter.LengthFilter(
				len) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Rejects the whole insertion, with a toast, when the GBK byte sizes of the
				// current text and the inserted text together exceed len; otherwise LengthFilter
				// also caps the character count at len.
				if (source != null && source.length() > 0
						&& (dest.toString().getBytes(Charset.forName("GBK")).length
								+ source.toString().getBytes(Charset.forName("GBK")).length) > len) {
					
					Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
					return "";
				}
				return super.filter(source, start, end, dest, dstart, dend);
			}
		};
		// Existing length filters are dropped and all other filters kept in order, so the new
		// filter is the only length limit and runs last.
		InputFilter filters[] = etText.getFilters();
		int count = 0;
		for (int i = 0; i < filters.length; i++) {
			if (!(filters[i] instanceof InputFilter.LengthFilter)) {
				count++;
			}
		}
		InputFilter[] newFilters = new InputFilter[count + 1];
		int index = 0;
		for (int i = 0; i < filters.length; i++) {
			if (!(filters[i] instanceof InputFilter.LengthFilter)) {
				newFilters[index++] = filters[i];
			}
		}
		newFilters[count] = lengthfilter;
		etText.setFilters(newFilters);

	}

	/**
	 * Repeated keys collect values in order, and keys keep first-seen order. Example: "a=1&a=2&b"
	 * gives {a:[1,2], b:[null]}, and "c=" gives c:[null].
	 */
	public static LinkedHashMap<String, List<String>> parseQueryParams(String rawQueryString) {
		try {
			String[] splitAmps = rawQueryString.split("&");
			LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<String, List<String>>();
			for (String ampVal : splitAmps) {
				int eqIndex = ampVal.indexOf("=");
				// A segment with no '=' or starting with '=' is used whole and undecoded as the
				// key.
				String key = eqIndex > 0 ? URLDecoder.decode(ampVal.substring(0, eqIndex), "UTF-8") : ampVal;
				if (!queryParams.containsKey(key)) {
					queryParams.put(key, new LinkedList<String>());
				}
				String value = (eqIndex > 0 && ampVal.length() > eqIndex + 1) ? URLDecoder.decode(ampVal.substring(eqIndex + 1), "UTF-8") : null;
				queryParams.get(key).add(value);
			}
			return queryParams;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
