package com.naver.nelo2.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The Class JsonUtils.
 *
 * 
 * 
 */
public class JsonUtils
{
    
    /** The mapper. */
    private static ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Parses the json to map.
     *
     * @param json the json
     * @return the map
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> parseJsonToMap(String json) throws IOException
    {
        // Jackson keeps each JSON value's own type, so {"a":1} stores an Integer despite the
        // String type parameter.
        return mapper.readValue(json, Map.class);
    }
    
    /**
     * Parses the map to json.
     *
     * @param map the map
     * @return the string
     * @throws JsonProcessingException the json processing exception
     */
    public static String parseMapToJson(Map map) throws JsonProcessingException
    {
        // One static ObjectMapper is shared by all calls. Jackson allows concurrent use once it is
        // no longer being configured.
        return mapper.writeValueAsString(map);
    }
    
    /**
     * Parses the list to json.
     *
     * @param json the json
     * @return the map
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> parseListToJson(String json) throws IOException
    {
        // This reads a JSON object into a map, exactly as parseJsonToMap does.
        return mapper.readValue(json, Map.class);
    }
    
    /**
     * Parses the list to json.
     *
     * @param list the list
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String parseListToJson(List<Map<String, String>> list) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // Jackson writes UTF-8 bytes to an OutputStream by default, which is why the bytes are
        // decoded as UTF-8 below.
        mapper.writeValue(out, list);
        return new String(out.toByteArray(), "UTF-8");
    }
    
}
