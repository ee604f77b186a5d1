/*
 * Turns a rule string of semicolon-separated "source:target" pairs into a key-renaming map, then
 * applies such a map to MDC entries. Keys with a rule are renamed, and all other keys pass through
 * unchanged.
 */
package com.naver.nelo2.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class ConfigUtils.
 *
 * 
 * 
 */
public class ConfigUtils
{
    
    /**
     * Parses the mdc conversion rule.
     *
     * @param mdcConversionRule the mdc conversion rule
     * @return the map
     */
    public static Map<String, String> parseMdcConversionRule(String mdcConversionRule)
    {
        if (StringUtils.isEmpty(mdcConversionRule))
        {
            return new HashMap<String, String>(0);
        }
        Map<String, String> mdcMap = new HashMap<String, String>();
        
        String[] mdcConvs = mdcConversionRule.split(";");
        for (String kv : mdcConvs)
        {
            String[] tokens = kv.split(":");
            // Only a pair with exactly one colon whose target starts with a letter is kept. For
            // example, "userId:uid" is added, while "a:b:c" and "a:1x" are skipped.
            if (tokens.length == 2 && tokens[1].matches("[\\p{Alpha}]+[\\p{Alnum}-_]*"))
            {
                DebugPrinter.print("New MdcConversionRule added: " + kv);
                // If a source key repeats, the later pair overwrites the earlier one.
                mdcMap.put(tokens[0], tokens[1]);
            }
            else
            {
                DebugPrinter.print("Invalid MdcConversionRule: " + kv);
            }
        }
        return mdcMap;
    }
    
    /**
     * Check conversion rule.
     *
     * @param rules the rules
     * @param mdcMessage the mdc message
     * @return the map
     */
    public static Map<String, String> checkConversionRule(Map<String, String> rules, Map<String, String> mdcMessage)
    {
        if (mdcMessage == null)
        {
            return new HashMap<String, String>(0);
        }
        
        if (rules == null || rules.isEmpty() || mdcMessage.isEmpty())
        {
            // The caller's own map comes back here, not a copy.
            return mdcMessage;
        }
        
        Map<String, String> finalMdcMessage = new HashMap<String, String>();
        
        for (Map.Entry<String, String> kv : mdcMessage.entrySet())
        {
            if (rules.containsKey(kv.getKey()))
            {
                // If two keys end up with the same name, HashMap iteration order decides which
                // value remains.
                finalMdcMessage.put(rules.get(kv.getKey()), kv.getValue());
            }
            else
            {
                finalMdcMessage.put(kv.getKey(), kv.getValue());
            }
        }
        
        return finalMdcMessage;
    }
}
