/*
 * Collects the Nelo field names, SDK identifiers, validation patterns, limits and default settings
 * that the SDK shares as public static constants. Of the code shown, only ThriftConnector uses
 * them: it starts its timeout at DEFAULT_TIMEOUT and lowers any larger keep-alive to maxKeepAlive.
 */
package com.naver.nelo2;

import java.util.HashMap;
import java.util.Map;

/**
 * Nelo2 SDK에서 사용하는 기본 상수값을 보관하는 클래스.
 */
public class Constants {
    // name of fields declared at Nelo
    static public final String NELO_FIELD_PROJECT_NAME = "projectName";
    static public final String NELO_FIELD_PROJECT_KEY = "projectKey";
    static public final String NELO_FIELD_PROJECT_VERSION = "projectVersion";
    static public final String NELO_FIELD_LOG_TYPE = "logType";
    static public final String NELO_FIELD_LOG_SOURCE = "logSource";
    static public final String NELO_FIELD_HOST = "host";
    static public final String NELO_FIELD_SENDTIME = "sendTime";
    static public final String NELO_FIELD_BODY = "body";
    static public final String NELO_FIELD_LOGGER_NAME = "loggerName";
    /**
     * The constant is named for the error level, but the key string it holds is logLevel; DEBUG
     * and ERROR below are level values.
     */
    static public final String NELO_FIELD_ERROR_LEVEL = "logLevel";
    static public final String NELO_FIELD_ERROR_LEVEL_DEBUG = "DEBUG";
    static public final String NELO_FIELD_ERROR_LEVEL_ERROR = "ERROR";
    static public final String NELO_FIELD_ERROR_CODE = "errorCode";
    static public final String NELO_FIELD_LOCATION = "Location";
    static public final String NELO_FIELD_EXCEPTION = "Exception";
    static public final String NELO_FIELD_CHARSET_NAME = "CharsetName";
    static public final String NELO_FIELD_PLATFORM = "Platform";
    static public final String NELO_FIELD_PHASE = "Phase";
    static public final String NELO_FIELD_NELOSDK = "NeloSDK";

    // name of Nelo sdk
    static public final String NELO_SDK_NAME = "nelo2";
    static public final String NELO_SDK_SUPPORT_LOG4J = "log4j";
    static public final String NELO_SDK_SUPPORT_LOGBACK = "logback";
    static public final String NELO_SDK_SUPPORT_LOG4J2 = "log4j2";
    static public final String NELO_SDK_VERSION = "1.6.6";
    static public final String NELO_SDK_DELEMITER = "-";

    static public final String DEFAULT_CHARSET_NAME = "UTF-8";

    static public final String PHASE_ADD_DELIMITER = "-";
    /**
     * Requires one or more letters at the start, followed by letters, digits and the punctuation
     * listed in the second class.
     */
    static public final String regex = "[\\p{Alpha}]+[\\p{Alnum}-_]*";
    /**
     * Package prefixes of the Thrift and Apache HTTP client libraries.
     */
    static public final String[] AVOID_LOOP = new String[]{"org.apache.thrift", "org.apache.http"};
    /**
     * Eleven field names from the list above. The project name, key, version, log type, log source
     * and logger name fields are not among them.
     */
    static public final String[] MDC_RESERVED = new String[]{
            NELO_FIELD_HOST,
            NELO_FIELD_SENDTIME,
            NELO_FIELD_BODY,
            NELO_FIELD_ERROR_LEVEL,
            NELO_FIELD_ERROR_CODE,
            NELO_FIELD_LOCATION,
            NELO_FIELD_EXCEPTION,
            NELO_FIELD_CHARSET_NAME,
            NELO_FIELD_PLATFORM,
            NELO_FIELD_NELOSDK,
            NELO_FIELD_PHASE
    };
    /**
     * Holds the same string as NELO_FIELD_ERROR_CODE.
     */
    static public final String MDC_ERROR_CODE = "errorCode";

    static public final int maxBulkSize = 10000;
    static public final int maxBulkInterval = 10000;
    /**
     * Works out to 175000 ms. ThriftConnector lowers any larger keepAlive to this value before it
     * schedules its delayed dispose.
     */
    static public final int maxKeepAlive = 1000 * 60 * 3 - 5000; //3분에서 5초전;
    /**
     * These are 60000 ms and 1000 ms.
     */
    static public final int maxTimeout = 1000 * 60;
    static public final int minTimeout = 1000;
    static public final int DEFAULT_PORT = 10006;

    /**
     * A project name must begin with an ASCII letter or digit. The version pattern also allows an
     * underscore as the first character and dots after it.
     */
    public static final String VALID_PROJECTNAME_REG = "^[a-zA-Z0-9][a-zA-Z0-9-_]*";
    public static final String VALID_PROJECTVERSION_REG = "^[a-zA-Z0-9_][a-zA-Z0-9-_.]*";

    public static final String DEFAULT_LOGTYPE = "";
    public static final String DEFAULT_LOGSOURCE = "";
    public static final boolean DEFAULT_ENABLE = true;
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFUALT_ERRORCODETYPE = "default";
    public static final boolean DEFAULT_DEBUG = false;
    public static final boolean DEFAULT_ALWAYS_INCLUDE_LOCATION = true;
    public static final boolean DEFAULT_ISBULKENABLED = true;
    public static final int DEFAULT_BULKINTERVAL = 1000;
    /**
     * The default batch of 1000 events and interval of 1000 ms both stay under maxBulkSize and
     * maxBulkInterval, which are 10000 each.
     */
    public static final int DEFAULT_BULKSIZE = 1000;
    public static final int DEFAULT_MAXTRY = 2;
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * 60000 ms is below maxKeepAlive (175000), so ThriftConnector keeps it unchanged.
     */
    public static final int DEFAULT_KEEPALIVE = 60000;
    /**
     * An empty map created with an initial capacity of zero.
     */
    public static final Map<String, String> DEFAULT_MDCCONVERSIONRULE = new HashMap<String, String>(0);
}
