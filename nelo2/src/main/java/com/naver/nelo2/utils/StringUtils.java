package com.naver.nelo2.utils;

/**
 * The Class StringUtils.
 */
public class StringUtils
{
    
    /**
     * Checks if the text is null or empty.
     *
     * @param text the text
     * @return true, if it is null or has no characters
     */
    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }
    
    /**
     * Returns the text, or the default when the text is null or empty.
     *
     * @param text the text
     * @param defaultText the default text
     * @return the string
     */
    public static String defaultIfEmpty(String text, String defaultText)
    {
        return isEmpty(text) ? defaultText : text;
    }
}
