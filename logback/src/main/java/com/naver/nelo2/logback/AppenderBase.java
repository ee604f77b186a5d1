/*
 * Holds the logback-configurable settings shared by the HTTP and Thrift appenders, and forwards
 * logging to a NeloCommonAppenderBase delegate. Logback fills the fields through the setters
 * during configuration. A subclass's start() then copies them into a newly built delegate, so
 * setter calls made after start do not reach it. Each event given to append is wrapped in a
 * NeloEvent and handed to the delegate, and stop and isStarted also act on the delegate. All three
 * therefore need start or setNeloCommonAppenderBase to have assigned a delegate first.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.naver.nelo2.Constants;
import com.naver.nelo2.common.NeloCommonAppenderBase;
import com.naver.nelo2.common.NeloCommonEvent;
import com.naver.nelo2.utils.ConfigUtils;

import java.util.Map;

/**
 * Extends logback's unsynchronized base, so logback takes no appender-level lock around append and
 * concurrent logging calls reach the delegate at the same time.
 */
public abstract class AppenderBase extends UnsynchronizedAppenderBase<ILoggingEvent> {

    protected String collectorUrl;
    protected int port = Constants.DEFAULT_PORT;
    protected String projectName;
    protected String projectKey;
    /**
     * Defaults to an empty string rather than null, and like logSource it has no getter; the value
     * only reaches the delegate when start copies it.
     */
    protected String logType = "";
    protected String logSource = "";
    protected boolean enable = true;
    protected String encoding = "UTF-8";
    protected String errorCodeType = "default";
    protected boolean debug = false;
    protected String version;
    protected String enableAddPhaseToProjectName;
    protected String phase;
    protected boolean alwaysIncludeLocation = true;
    protected boolean isBulkEnabled = true;
    protected int bulkInterval = Constants.DEFAULT_BULKINTERVAL;
    protected int bulkSize = Constants.DEFAULT_BULKSIZE;
    protected int maxTry = Constants.DEFAULT_MAXTRY;
    protected int timeout = Constants.DEFAULT_TIMEOUT;
    protected int keepAlive = Constants.DEFAULT_KEEPALIVE;
    /**
     * Starts as the default map from Constants; setMdcConversionRule replaces this reference
     * instead of changing that map.
     */
    protected Map<String, String> mdcConversionRule = Constants.DEFAULT_MDCCONVERSIONRULE;
    /**
     * Null until a subclass's start or setNeloCommonAppenderBase assigns it; append, stop and
     * isStarted all dereference it, so calling them earlier throws a NullPointerException.
     */
    protected NeloCommonAppenderBase neloCommonAppenderBase;

    @Override
    public void append(ILoggingEvent event) {
        NeloCommonEvent neloCommonEvent = new NeloEvent(event);
        neloCommonAppenderBase.append(neloCommonEvent);
    }

    public void stop() {
        neloCommonAppenderBase.stop();
    }

    /**
     * Answers from the delegate rather than from the started field that start sets, so the result
     * is whatever the delegate reports.
     */
    public boolean isStarted() {
        return neloCommonAppenderBase.isStarted();
    }

    public NeloCommonAppenderBase getNeloCommonAppenderBase() {
        return neloCommonAppenderBase;
    }

    public void setNeloCommonAppenderBase(NeloCommonAppenderBase neloCommonAppenderBase) {
        this.neloCommonAppenderBase = neloCommonAppenderBase;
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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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

    public String getEnableAddPhaseToProjectName() {
        return enableAddPhaseToProjectName;
    }

    public void setEnableAddPhaseToProjectName(String enableAddPhaseToProjectName) {
        this.enableAddPhaseToProjectName = enableAddPhaseToProjectName;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public boolean isAlwaysIncludeLocation() {
        return alwaysIncludeLocation;
    }

    public void setAlwaysIncludeLocation(boolean alwaysIncludeLocation) {
        this.alwaysIncludeLocation = alwaysIncludeLocation;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setLogSource(String logSource) {
        this.logSource = logSource;
    }

    /**
     * Both accessors carry the Is prefix, so logback configuration sets this value through the
     * property name isBulkEnabled.
     */
    public boolean getIsBulkEnabled() {
        return isBulkEnabled;
    }

    public void setIsBulkEnabled(boolean isBulkEnabled) {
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

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Map<String, String> getMdcConversionRule() {
        return mdcConversionRule;
    }

    /**
     * Takes the rule as text from configuration and stores the map that ConfigUtils parses from
     * it, so getMdcConversionRule returns that map and not the string given here.
     */
    public void setMdcConversionRule(String mdcConversionRule) {
        this.mdcConversionRule = ConfigUtils.parseMdcConversionRule(mdcConversionRule);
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

}
