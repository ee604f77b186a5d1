/*
 * Registers an appender named HttpAppender with the log4j2 plugin system and builds it from the
 * attributes of its configuration element. The factory copies the collector, project, batching and
 * connection settings onto a new NeloCommonHttpAppender and validates them. Only then does it
 * create the appender and attach that delegate. Sending, batching and retries live in the
 * delegate, while AppenderBase maps the log4j2 lifecycle onto it. A missing name or a
 * NeloException gives log4j2 null instead of an appender.
 */
package com.naver.nelo2.log4j2;

import com.naver.nelo2.Constants;
import com.naver.nelo2.common.NeloCommonAppenderBase;
import com.naver.nelo2.common.NeloCommonHttpAppender;
import com.naver.nelo2.exception.NeloException;
import com.naver.nelo2.utils.ConfigUtils;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The Core category with elementType appender lets configuration files use HttpAppender as an
 * appender element.
 */
@Plugin(name = "HttpAppender", category = "Core", elementType = "appender", printObject = true)
public class HttpAppender extends AppenderBase {
	private int timeout;

	protected HttpAppender(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
	}
	/**
	 * log4j2 calls this once per configured element, passing each named attribute and supplying
	 * the declared defaults, such as Constants.DEFAULT_PORT, when an attribute is absent.
	 */
	@PluginFactory
	public static HttpAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Filter") final Filter filter,
			@PluginAttribute("collectorUrl") String collectorUrl,
			@PluginAttribute(value = "port", defaultInt=Constants.DEFAULT_PORT) int port,
			@PluginAttribute("projectName") String projectName,
			@PluginAttribute("projectKey") String projectKey,
			@PluginAttribute(value = "logType", defaultString="") String logType,
			@PluginAttribute(value = "logSource", defaultString="") String logSource,
			@PluginAttribute(value = "enable", defaultBoolean=true) boolean enable,
			@PluginAttribute(value = "encoding", defaultString="UTF-8") String encoding,
			@PluginAttribute(value = "errorCodeType", defaultString="default") String errorCodeType,
			@PluginAttribute(value = "debug", defaultBoolean=false) String debug,
			@PluginAttribute("version") String version,
			@PluginAttribute("enableAddPhaseToProjectName") String enableAddPhaseToProjectName,
			@PluginAttribute("phase") String phase,
			@PluginAttribute(value = "alwaysIncludeLocation", defaultBoolean=true) boolean alwaysIncludeLocation,
			@PluginAttribute(value = "isBulkEnabled", defaultBoolean=true) boolean isBulkEnabled,
			@PluginAttribute(value = "bulkInterval", defaultInt=Constants.DEFAULT_BULKINTERVAL) int bulkInterval,
			@PluginAttribute(value = "bulkSize", defaultInt=Constants.DEFAULT_BULKSIZE) int bulkSize,
			@PluginAttribute(value = "maxTry", defaultInt=Constants.DEFAULT_MAXTRY) int maxTry,
			@PluginAttribute(value = "timeout", defaultInt=Constants.DEFAULT_TIMEOUT) int timeout,
			@PluginAttribute("mdcConversionRule") String mdcConversionRule,
			@PluginAttribute(value = "keepAlive", defaultInt=Constants.DEFAULT_KEEPALIVE) int keepAlive)
	{
		// The error goes to the log4j2 status logger inherited from the lifecycle base class, and
		// returning null leaves this element without an appender.
		if (name == null) {
			HttpAppender.LOGGER.error("No name provided for MyCustomAppenderImpl");
			return null;
		}
		// Falls back to the default PatternLayout so the superclass constructor never receives a
		// null layout.
		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		try {
			// The delegate receives the whole configuration before validateParams runs at the end
			// of the chain.
			NeloCommonAppenderBase neloCommonAppenderBase = new NeloCommonHttpAppender();
			neloCommonAppenderBase.setCollectorUrl(collectorUrl);
			neloCommonAppenderBase.setPort(port);
			neloCommonAppenderBase.setProjectName(projectName);
			neloCommonAppenderBase.setProjectKey(projectKey);
			neloCommonAppenderBase.setLogType(logType);
			neloCommonAppenderBase.setLogSource(logSource);
			neloCommonAppenderBase.setEnable(enable);
			neloCommonAppenderBase.setEncoding(encoding);
			neloCommonAppenderBase.setErrorCodeType(errorCodeType);
			// debug is taken as text: only "true" in any letter case gives true, and null or any
			// other value gives false.
			neloCommonAppenderBase.setDebug(Boolean.parseBoolean(debug));
			neloCommonAppenderBase.setVersion(version);
			neloCommonAppenderBase.setEnableAddPhaseToProjectName(enableAddPhaseToProjectName);
			neloCommonAppenderBase.setPhase(phase);
			neloCommonAppenderBase.setAlwaysIncludeLocation(alwaysIncludeLocation);
			neloCommonAppenderBase.setBulkEnabled(isBulkEnabled);
			neloCommonAppenderBase.setBulkInterval(bulkInterval);
			neloCommonAppenderBase.setBulkSize(bulkSize);
			neloCommonAppenderBase.setMaxTry(maxTry);
			neloCommonAppenderBase.setTimeout(timeout);
			neloCommonAppenderBase.setKeepAlive(keepAlive);
			// The rule text is parsed by ConfigUtils before being stored, so the delegate keeps
			// the parsed form.
			neloCommonAppenderBase.setMdcConversionRule(ConfigUtils.parseMdcConversionRule(mdcConversionRule));
			neloCommonAppenderBase.setLoggerType("log4j2");
			// Validating at build time rejects a bad configuration here with null, before start()
			// would validate it again.
			neloCommonAppenderBase.validateParams();

			// ignoreExceptions is fixed at true whatever the configuration says, so log4j2
			// suppresses exceptions raised while appending instead of passing them to the logging
			// caller.
			HttpAppender httpAppender = new HttpAppender(name, filter, layout, true);
			httpAppender.setNeloCommonAppenderBase(neloCommonAppenderBase);
			return httpAppender;
		} catch (NeloException e) {
			// The failure is printed to standard error rather than to the status logger, and null
			// tells log4j2 that no appender was built.
			System.err.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
