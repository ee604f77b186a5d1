package com.naver.nelo2.utils;

import com.naver.nelo2.thrift.ThriftNeloEvent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;

import org.apache.thrift.TBaseHelper;

/**
 * The Class LogUtils.
 *
 * 
 * 
 */
public class LogUtils
{
    
    /**
     * Sets the field.
     *
     * @param evt the evt
     * @param key the key
     * @param value the value
     * @param encoding the encoding
     */
    public static void setField(ThriftNeloEvent evt, String key, String value, String encoding)
    {
        // A null or empty key or value skips the call, and no field is stored.
        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value))
        {
            try
            {
                evt.putToFields(key, toByteBuffer(toMessage(value, encoding)));
            }
            catch (CharacterCodingException e)
            {
                // An encoding failure only prints the stack trace, and the field is left unset.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * To byte buffer.
     *
     * @param value the value
     * @return the byte buffer
     * @throws CharacterCodingException the character coding exception
     */
    public static ByteBuffer toByteBuffer(String value) throws CharacterCodingException
    {
        Charset charset = Charset.forName("UTF-8");
        CharsetEncoder encoder = charset.newEncoder();
        
        encoder.onMalformedInput(CodingErrorAction.IGNORE);
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
        // The returned buffer is ready to read, with position 0 and limit at the encoded
        // length.
        return encoder.encode(CharBuffer.wrap(value));
    }
    
    /**
     * To message. The encoding is not applied; the value is returned as is.
     *
     * @param value the value
     * @param encoding the encoding
     * @return the string
     */
    public static String toMessage(String value, String encoding)
    {
        // Both null and "" become "".
        if (value == null || value.length() == 0)
        {
            return "";
        }
        return value;
    }
    
    /**
     * Builds a multi-line text dump of the event, decoding the body and field values as UTF-8.
     */
    public static String evtToString(ThriftNeloEvent evt)
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            sb.append("ThriftNeloEvent [\n");
            sb.append("\t").append("projectName=" + evt.getProjectName() + ",\n");
            sb.append("\t").append("projectlVersion=" + evt.getProjectVersion() + ",\n");
            sb.append("\t").append("logType=" + evt.getLogType() + ",\n");
            sb.append("\t").append("logSource=" + evt.getLogSource() + ",\n");
            sb.append("\t").append("host=" + evt.getHost() + ",\n");
            // The event body must be non-null, or the String constructor throws
            // NullPointerException.
            sb.append("\t").append("body=" + new String(evt.getBody(), "UTF-8") + ",\n");
            
            Map<String, ByteBuffer> fields = evt.getFields();
            if (fields != null)
            {
                for (Map.Entry<String, ByteBuffer> entry : fields.entrySet())
                {
                    sb.append("\t").append(entry.getKey() + "=" + new String(TBaseHelper.byteBufferToByteArray(entry.getValue()), "UTF-8") + "\n");
                }
            }
            sb.append("\t").append("]");
        }
        catch (UnsupportedEncodingException e)
        {
            
        }
        
        // UTF-8 is a charset every Java platform must support, so the empty catch above does not
        // run in practice.
        return sb.toString();
    }
}
