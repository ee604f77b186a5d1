/*
 * Base for appenders that build the fields of a NELO2 log record from an abstract NeloCommonEvent.
 * Subclasses supply start, append and stop. validateParams checks and clamps the configured
 * settings, and enable ends up true only if every check passes. The per-event getters then take
 * each field from the configured value, the event's context map (read through getValueFromMDC),
 * its message, throwable or source frame, and fall back to fixed defaults. filterLog and
 * checkMDCReserved report events from listed class or logger prefixes and context keys that may
 * not be used.
 */
package com.naver.nelo2.common;

import com.naver.nelo2.Constants;
import com.naver.nelo2.exception.NeloException;
import com.naver.nelo2.utils.DebugPrinter;
import com.naver.nelo2.utils.StringUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NeloCommonAppenderBase {
    /**
     * Created in the constructor, so every instance has one before start is called.
     */
    protected StatusController statusController;

    protected String collectorUrl;
    protected int port = Constants.DEFAULT_PORT;

    protected String projectName;
    protected String projectKey;
    /**
     * An empty value means getLogType falls through to the event context and then to a fixed
     * default.
     */
    protected String logType = "";
    protected String logSource = "";
    protected boolean enable = true;
    protected String encoding = "UTF-8";
    /**
     * Selects how getErrorCode derives the code: "default", "action", "message" or "mdc", compared
     * case-insensitively.
     */
    protected String errorCodeType = "default";
    protected boolean debug = false;
    protected String version;
    /**
     * Kept as a String. Only a case-insensitive "true" turns on the phase suffix in
     * checkEnablePhase.
     */
    protected String enableAddPhaseToProjectName;
    protected String phase;
    protected boolean alwaysIncludeLocation = false;
    protected boolean isBulkEnabled = true;
    /**
     * The bulk, retry, timeout and keep-alive defaults come from Constants. validateParams rejects
     * non-positive values and lowers values above the Constants maxima.
     */
    protected int bulkInterval = Constants.DEFAULT_BULKINTERVAL;
    protected int bulkSize = Constants.DEFAULT_BULKSIZE;
    protected int maxTry = Constants.DEFAULT_MAXTRY;
    protected int timeout = Constants.DEFAULT_TIMEOUT;
    protected int keepAlive = Constants.DEFAULT_KEEPALIVE;
    protected Map<String, String> mdcConversionRule = new HashMap<String, String>(0);

    protected String loggerType;
    /**
     * Derived by setLoggerType; it is not set on its own.
     */
    protected String neloSdk;
    protected boolean isStarted;

    public NeloCommonAppenderBase() {
        isStarted = false;
        statusController = new StatusController();
    }

    public abstract void start();

    public abstract void append(NeloCommonEvent event);

    public abstract void stop();

    /**
     * Sets the debug flag first so the messages below already honour it. If enable is already
     * false, it returns without running any check.
     */
    public void validateParams() throws NeloException {
        DebugPrinter.setDebug(debug);

        if (!enable) {
            DebugPrinter.print("[NELO2] enable is set to false, your logs will not be sent to NELO2");
            return;
        }

        // set temporarily to false
        enable = false;

        // At least one of the two identifiers is required. When both are set, each is checked on
        // its own.
        if (StringUtils.isEmpty(projectName) && StringUtils.isEmpty(projectKey)) {
            throw new NeloException("Either `projectName` or `projectKey` is requiret to send logs to NELO.");
        }

        if (!StringUtils.isEmpty(projectName)) {
            if (!isProjectNameValid(projectName)) {
                throw new NeloException("project name is not valid, should only contain alphanumeric, -, and _ starting with alphanumeric charcter but your projectName is set to " + projectName);
            }
        }

        if (!StringUtils.isEmpty(projectKey)) {
            if (!isProjectNameValid(projectKey)) {
                throw new NeloException("projectKey is not valid, should only contain alphanumeric, -, and _ starting with alphanumeric charcter but your projectKey is set to " + projectKey);
            }
        }

        // A null version passes. Any other value must match the version pattern, so an empty
        // string fails.
        if (!isProjectVersionValid()) {
            throw new NeloException("project version is not valid, should only contain alphanumeric, -, _, and . starting with alphanumeric charcter or _ but your version is set to " + version);
        }

        if (StringUtils.isEmpty(collectorUrl)) {
            throw new NeloException("collectorUrl should be specified");
        }
        
        // The bulk settings are checked only when bulk sending is on.
        if (isBulkEnabled && bulkInterval <= 0) {
            throw new NeloException("bulkInterval should be a positive integer");
        }

        if (isBulkEnabled && bulkSize <= 0) {
            throw new NeloException("bulkSize should be a positive integer");
        }

        if (maxTry <= 0) {
            throw new NeloException("maxTry should be a positive integer");
        }

        if (timeout <= 0) {
            throw new NeloException("timeout should be a positive integer");
        }

        if (keepAlive <= 0) {
            throw new NeloException("keepAlive should be a positive integer");
        }
        
        // Out-of-range values are clamped, not rejected. For example, a bulkSize above
        // Constants.maxBulkSize becomes exactly that maximum, and timeout is also raised to
        // Constants.minTimeout.
        if (bulkSize > Constants.maxBulkSize)  bulkSize = Constants.maxBulkSize;
        if (bulkInterval > Constants.maxBulkInterval) bulkInterval = Constants.maxBulkInterval;
        if (keepAlive > Constants.maxKeepAlive) keepAlive = Constants.maxKeepAlive;
        if (timeout > Constants.maxTimeout) timeout = Constants.maxTimeout;
        if (timeout < Constants.minTimeout) timeout = Constants.minTimeout;
        
        // end of validation
        enable = true;
    }

    /**
     * The first character must be alphanumeric, and the rest alphanumeric, '-' or '_'. matches()
     * tests the whole string, so "my-app_1" passes while "_app" and "app.v2" fail. Empty input
     * returns false.
     */
    private static boolean isProjectNameValid(String projectName) {
        if (StringUtils.isEmpty(projectName)) return false;

        Pattern p = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9-_]*");
        Matcher m = p.matcher(projectName);
        return m.matches();
    }

    private boolean isProjectVersionValid() {
        if (version == null) {
            return true;
        }
        // Like the project-name rule, but '_' may come first and '.' is also allowed after it, so
        // "1.0.3" passes and ".1" fails.
        Pattern p = Pattern.compile("^[a-zA-Z0-9_][a-zA-Z0-9-_.]*");
        Matcher m = p.matcher(version);
        return m.matches();
    }

    /**
     * Returns true when the event's origin starts with a prefix in Constants.AVOID_LOOP. The class
     * of the source frame is checked when location applies to the level (ERROR, or
     * alwaysIncludeLocation). Otherwise the logger name is checked. A missing source frame yields
     * false.
     */
    public boolean filterLog(NeloCommonEvent event) {
        String keyword;
        if (this.enableLocation(event.getErrorLevel())) {
            StackTraceElement source = event.getSource();
            if (source == null)
                return false;
            keyword = source.getClassName();
        } else {
            keyword = event.getLoggerName();
        }
        return filterLog(keyword);
    }

    private boolean filterLog(String keyword) {
        boolean filter = false;
        for (String avoid : Constants.AVOID_LOOP) {
            if (keyword.startsWith(avoid)) {
                filter = true;
                break;
            }
        }
        return filter;
    }

    /**
     * Returns true when the key may not be used: it is empty, it equals a reserved name ignoring
     * case, it is "errorCode" while errorCodeType is not "mdc", or it breaks the pattern. For
     * example, "2nd" is rejected and "user-id" is accepted.
     */
    public boolean checkMDCReserved(String key) {
        if (StringUtils.isEmpty(key)) {
            return true;
        }

        for (String checkValue : Constants.MDC_RESERVED) {
            if (checkValue.equalsIgnoreCase(key)) {
                return true;
            }
        }

        if ("errorCode".equalsIgnoreCase(key) && !this.errorCodeType.equalsIgnoreCase("mdc")) {
            return true;
        }

        if (!key.matches("[\\p{Alpha}]+[\\p{Alnum}-_]*")) {
            return true;
        }

        return false;
    }

    /**
     * A null message goes through getErrorMessage, which uses the throwable's text. If that is
     * also empty, the literal "null" is returned. A non-null empty message comes back from
     * getErrorMessage unchanged, so the result is "".
     */
    public String getBody(NeloCommonEvent event) {
        String message = event.getFormattedMessage();
        boolean nullMessage = (message == null);

        if (StringUtils.isEmpty(message)) {
            message = getErrorMessage(event);
        }

        if (nullMessage && StringUtils.isEmpty(message)) {
            return "null";
        } else {
            return message;
        }
    }

    public long getSendTime(NeloCommonEvent event) {
        long sendTime = event.getTimeMillis();

        // A zero or negative event timestamp is replaced with the current time.
        if (sendTime > 0) {
            return sendTime;
        }

        return System.currentTimeMillis();
    }

    /**
     * Uses the context key "host" (or "host" lower-cased) before the local host name. If that
     * lookup throws, the stack trace is printed and the empty string from getValueFromMDC is
     * returned.
     */
    public String getHost(NeloCommonEvent event) {
        String host = getValueFromMDC(event, "host");
        if (StringUtils.isEmpty(host)) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return host;
    }

    /**
     * The configured logType wins over the context value, and "nelo2-log" is the last fallback.
     */
    public String getLogType(NeloCommonEvent event) {
        if (!StringUtils.isEmpty(this.logType)) {
            return this.logType;
        }

        String logType_mdc = getValueFromMDC(event, "logType");
        if (!StringUtils.isEmpty(logType_mdc)) {
            return logType_mdc;
        }

        return "nelo2-log";
    }

    /**
     * The same order as getLogType, but the last fallback is loggerType, which stays null until
     * setLoggerType is called.
     */
    public String getLogSource(NeloCommonEvent event) {
        if (!StringUtils.isEmpty(this.logSource)) {
            return this.logSource;
        }

        String logSource_mdc = getValueFromMDC(event, "logSource");
        if (!StringUtils.isEmpty(logSource_mdc)) {
            return logSource_mdc;
        }

        return loggerType;
    }

    /**
     * A context projectName is used only if it passes the name pattern. An absent context value
     * comes back as "", which fails, so the configured name is used. The phase suffix is then
     * applied.
     */
    public String getProjectName(NeloCommonEvent event) {
        String projectName = getValueFromMDC(event, "projectName");
        if (!isProjectNameValid(projectName)) {
            projectName = this.projectName;
        }
        return checkEnablePhase(projectName);
    }

    /**
     * The result always comes from the configured projectKey plus any phase suffix, and is null
     * when that key is empty.
     */
    public String getProjectKey(NeloCommonEvent event) {
        getValueFromMDC(event, "projectName");
        return checkEnablePhase(this.projectKey);
    }

    /**
     * Example: project "shop", flag "TRUE" and phase "dev" give "shop-dev". An empty phase leaves
     * "shop" unchanged, and an empty project returns null.
     */
    public String checkEnablePhase(String project) {
        if (StringUtils.isEmpty(project)) {
            return null;
        }

        if (getEnableAddPhaseToProjectName() != null && getEnableAddPhaseToProjectName().equalsIgnoreCase("true")) {
            if (getPhase() != null && getPhase().length() > 0) {
                return project + "-" + getPhase();
            }
        }
        return project;
    }

    public String getProjectVersion(NeloCommonEvent event) {
        if (!StringUtils.isEmpty(this.version)) {
            return this.version;
        }
        return "1.0";
    }

    /**
     * A null level from the event is reported as "DEBUG".
     */
    public String getErrorLevel(NeloCommonEvent event) {
        String errorLevel = "DEBUG";
        if (event.getErrorLevel() != null) {
            errorLevel = event.getErrorLevel();
        }
        return errorLevel;
    }

    /**
     * An empty errorCodeType is written back to the field as "default". An unrecognised type
     * leaves the code "", which counts as blank and goes to the fallbacks below.
     */
    public String getErrorCode(NeloCommonEvent event) {
        if (StringUtils.isEmpty(this.errorCodeType)) {
            this.errorCodeType = "default";
        }

        String errorCode = "";
        if (this.errorCodeType.equalsIgnoreCase("default")) {
            errorCode = getException(event);
        } else if (this.errorCodeType.equalsIgnoreCase("action")) {
            errorCode = getActionName(event);
        } else if (this.errorCodeType.equalsIgnoreCase("message")) {
            errorCode = getMessage(event);
        } else if (this.errorCodeType.equalsIgnoreCase("mdc")) {
            errorCode = getValueFromMDC(event, "errorCode");
        }
        if (this.isBlank(errorCode)) {
            errorCode = getErrorMessage(event); // fall back to the error message
            if (this.isBlank(errorCode)) {
                errorCode = "undefined";
            }
        }
        return errorCode;
    }

    /**
     * Counts '-' as blank as well as whitespace, so "--" and " - " are blank but "-a" is not.
     */
    public boolean isBlank(String text) {
        if (text == null || text.length() == 0)
            return true;

        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(text.charAt(i)) && (text.charAt(i) != '-'))
                return false;
        }
        return true;
    }

    /**
     * Prefers the throwable's message and uses its toString when the message is empty. Without a
     * throwable, the code comes from the formatted message.
     */
    public String getException(NeloCommonEvent event) {
        Throwable throwable = event.getThrowable();
        if (throwable == null) {
            return getErrorMessage(event);
        }
        return StringUtils.defaultIfEmpty(throwable.getMessage(), throwable.toString());
    }

    /**
     * A non-null message is cut to its first 128 characters; a 200-character message keeps 128.
     * With a null message, the throwable's toString is used. When there is no throwable, the call
     * throws and the catch turns that into "".
     */
    public String getErrorMessage(NeloCommonEvent event){
        String message = event.getFormattedMessage();
        String errorMessage = null;
        if (message != null) {
            return (message.length() > 128) ? message.substring(0, 128) : message;
        }
        try {
            errorMessage = event.getThrowable().toString();
        } catch (Exception ignored) {
            errorMessage = "";
        }
        errorMessage = StringUtils.defaultIfEmpty(errorMessage, "");
        return errorMessage;
    }

    public String getThrownInfo(NeloCommonEvent logEvent) {
        return logEvent.getThrownInfo();
    }

    /**
     * Takes the first word of the trimmed error message, so "Timeout while reading" gives
     * "Timeout".
     */
    public String getMessage(NeloCommonEvent logEvent) {
        String message = getErrorMessage(logEvent);
        if (StringUtils.isEmpty(message))
            return "";
        message = message.trim();
        int firstSpace = message.indexOf(' ');
        if (firstSpace != -1 && firstSpace < message.length())
            return message.substring(0, firstSpace);
        return message;
    }

    public String getActionName(NeloCommonEvent event) {
        Map<String, String> context = event.getContextMap();
        String url = context.get("url");
        if (url == null) {
            return "";
        }
        String path = "";
        try {
            path = new URL(url).getPath();
        } catch (MalformedURLException ignored) {
        }
        return path;
    }

    public String getLocation(NeloCommonEvent event) {
        try {
            StackTraceElement location = event.getSource();
            StringBuffer sb = new StringBuffer();
            sb.append(location.getClassName()).append(".").append(location.getMethodName()).append("()")
                .append(":").append(location.getLineNumber() != 0 ? location.getLineNumber() : "?");

            String locationString = sb.toString();
            if (locationString.length() > 100){
                locationString = locationString.substring(0, 100);
            }
            return locationString;
        } catch(Exception e) {
            DebugPrinter.print("[NELO2] Failed to get location information: " + e.getMessage());
            return "Location information is not available";
        }
    }

    /**
     * Tries the exact key, then its lower-case form: "logType" is looked up as "logType" and then
     * "logtype". An absent key returns "", never null.
     */
    public String getValueFromMDC(NeloCommonEvent event, String name) {
        Map<String, String> context = event.getContextMap();
        String result = context.get(name);
        if (result == null) {
            // retry with the lower-case key
            result = context.get(name.toLowerCase());
            if (result == null) {
                return "";
            }
        }
        return result;
    }

    /**
     * The level is compared case-insensitively, so "error" also enables location.
     */
    protected boolean enableLocation(String logLevel) {
        if (this.isAlwaysIncludeLocation()) {
            return true;
        }
        if (logLevel.equalsIgnoreCase("ERROR")) {
            return true;
        }
        return false;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public String getCollectorUrl() {
        return collectorUrl;
    }

    public void setCollectorUrl(String collectorUrl) {
        this.collectorUrl = collectorUrl;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogSource() {
        return logSource;
    }

    public void setLogSource(String logSource) {
        this.logSource = logSource;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getErrorCodeType() {
        return errorCodeType;
    }

    public void setErrorCodeType(String errorCodeType) {
        this.errorCodeType = errorCodeType;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnableAddPhaseToProjectName() { return enableAddPhaseToProjectName; }

    public void setEnableAddPhaseToProjectName(String enableAddPhaseToProjectName) { this.enableAddPhaseToProjectName = enableAddPhaseToProjectName; }

    public String getPhase() { return phase; }

    public void setPhase(String phase) { this.phase = phase; }

    public boolean isAlwaysIncludeLocation() {
        return alwaysIncludeLocation;
    }

    public void setAlwaysIncludeLocation(boolean alwaysIncludeLocation) {
        this.alwaysIncludeLocation = alwaysIncludeLocation;
    }

    public boolean isBulkEnabled() {
        return isBulkEnabled;
    }

    public void setBulkEnabled(boolean isBulkEnabled) {
        this.isBulkEnabled = isBulkEnabled;
    }

    public int getBulkInterval() {
        return bulkInterval;
    }

    public void setBulkInterval(int bulkInterval) {
        this.bulkInterval = bulkInterval;
    }

    public int getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(int bulkSize) {
        this.bulkSize = bulkSize;
    }

    public int getMaxTry() {
        return maxTry;
    }

    public void setMaxTry(int maxTry) {
        this.maxTry = maxTry;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    /**
     * Returns this for chaining, unlike most setters here.
     */
    public NeloCommonAppenderBase setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public Map<String, String> getMdcConversionRule(){
        return mdcConversionRule;
    }

    /**
     * Stores the given map as is; the default is an empty HashMap.
     */
    public NeloCommonAppenderBase setMdcConversionRule(Map<String, String> mdcConversionRule){
        this.mdcConversionRule = mdcConversionRule;
        return this;
    }

    public String getLoggerType() {
        return loggerType;
    }

    /**
     * Also rebuilds neloSdk as "nelo2-", the logger type, "-" and Constants.NELO_SDK_VERSION, so
     * each call keeps the two fields in step.
     */
    public void setLoggerType(String loggerType) {
        this.loggerType = loggerType;
        neloSdk = "nelo2-" + loggerType + "-" + Constants.NELO_SDK_VERSION;
    }
}
