/*
 * Static helpers for validating strings with anchored regular expressions, measuring display
 * width, hashing to hex MD5, and building text in a StringBuilder. The regex checks throw a
 * NullPointerException on null input, while isBlank and isEmpty accept null.
 */
package com.norrilor.lp1.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class StringUtils {
    public static boolean isBlank(String str) {
        // Also true for whitespace-only text and for the literal word null.
        return str == null || str.trim().length() == 0 || str.equals("null");
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNumber(String content) {
        // An empty string fails, since + needs at least one ASCII digit.
        return content.matches("^[0-9]+$");
    }

    public static boolean isNumberOrChar(String content) {
        return content.matches("^[A-Za-z0-9]+$");
    }

    public static boolean isMobile(String mobile) {
        // Exactly eleven digits beginning with 1.
        return mobile.matches("^[1][0-9]{10}$");
    }

    /**
     * 判断中文名字合法性
     */
    public static boolean isChinesName(String realName) {
        return realName.matches("^([\u4E00-\u9FA5]{2,8})$");
    }

    public static int chinaLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            String temp = s.substring(i, i + 1);
            // Each char from U+0391 to U+FFE5 counts 2 and any other counts 1, so "ab中" gives 1 +
            // 1 + 2 = 4.
            if (temp.matches("[\u0391-\uFFE5]")) {
                length += 2;// 按中/日文处理，注意这里算长度要加2
            } else {
                length++;
            }
        }
        return length;
    }

    public static String MD5(String sourceStr) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            System.out.println(ex.toString());
            ex.printStackTrace();
            return "";
        }
        // The digest is of the text's UTF-8 bytes.
        byte[] b = sourceStr.getBytes(StandardCharsets.UTF_8);
        md.update(b);
        byte[] digest = md.digest();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF makes the byte unsigned, and values under 16 get a leading zero,
            // so each byte yields two lowercase hex digits and the result has 32.
            int digestL = digest[i] & 0xFF;
            if (digestL < 16) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(digestL));
        }
        return buf.toString();
    }

    // insert
    public static StringBuilder insertString(String sourceStr, String insertStr, int position) {
        StringBuilder builder = new StringBuilder(sourceStr);
        return insertString(builder, insertStr, position);
    }

    public static StringBuilder insertString(StringBuilder sourceStr, String insertStr, int position) {
        // A position past the end leaves the text unchanged; a negative one makes insert throw.
        if (position <= sourceStr.length()) {
            sourceStr.insert(position, insertStr);
        }
        return sourceStr;
    }

    public static StringBuilder append(String... strings) {
        StringBuilder builder = new StringBuilder();
        return append(builder, strings);
    }

    // str cat
    public static StringBuilder append(StringBuilder builder, String... strings) {
        for (String str : strings) {
            builder.append(str);
        }
        return builder;
    }

    /**
     * 判断返回的code是否为成功的状态
     *
     * @param code        返回的code
     * @param loginStatus 当前的登录状态。可以传null
     */
    public static boolean isSuccessCode(String code, String loginStatus) {
        boolean result = false;
        if (!TextUtils.isEmpty(code)) {
            // Only the exact code success is true; every other code, including noLogin, gives
            // false.
            if ("success".equals(code)) {
                result = true;
            } else if ("noLogin".equals(code)) {
                // 未登录，不视为成功
            }
        }
        return result;
    }

}
