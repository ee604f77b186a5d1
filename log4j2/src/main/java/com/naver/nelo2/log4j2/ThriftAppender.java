/*
 * Registers an appender named ThriftAppender with the log4j2 plugin system, built the same way as
 * the HTTP variant but backed by a NeloCommonThriftAppender. The factory loads every configured
 * setting into that delegate and validates it. The appender is created and linked to the delegate
 * only after validation, and AppenderBase then routes start, append and stop to it. A missing name
 * or a NeloException makes the factory return null, so log4j2 gets no appender for the element.
 */
package com.naver.nelo2.log4j2;

import com.naver.nelo2.Constants;
import com.naver.nelo2.common.NeloCommonAppenderBase;
import com.naver.nelo2.common.NeloCommonThriftAppender;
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
 * Core category and appender element type let configuration files declare a ThriftAppender element
 * among their appenders.
 */
@Plugin(name = "ThriftAppender", category = "Core", elementType = "appender", printObject = true)
public class ThriftAppender extends AppenderBase {
	protected ThriftAppender(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
	}

	/**
	 * log4j2 invokes this factory with the element's attributes, layout and filter, filling in the
	 * declared defaults, for example Constants.DEFAULT_BULKSIZE when bulkSize is absent.
	 */
	@PluginFactory
	public static ThriftAppender createAppender(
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
		// Without a name, log4j2 cannot register the appender, so the error is logged to the
		// status logger and null is returned.
		if (name == null) {
			ThriftAppender.LOGGER.error("No name provided for MyCustomAppenderImpl");
			return null;
		}
		// A missing Layout element is replaced by the default PatternLayout, so the superclass
		// always gets a layout.
		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		try {
			// All settings are written into the Thrift delegate first, and validateParams only
			// runs once the last setter has been called.
			NeloCommonAppenderBase neloCommonAppenderBase = new NeloCommonThriftAppender();
			neloCommonAppenderBase.setCollectorUrl(collectorUrl);
			neloCommonAppenderBase.setPort(port);
			neloCommonAppenderBase.setProjectName(projectName);
			neloCommonAppenderBase.setProjectKey(projectKey);
			neloCommonAppenderBase.setLogType(logType);
			neloCommonAppenderBase.setLogSource(logSource);
			neloCommonAppenderBase.setEnable(enable);
			neloCommonAppenderBase.setEncoding(encoding);
			neloCommonAppenderBase.setErrorCodeType(errorCodeType);
			// Boolean.parseBoolean accepts only "true" in any case, so null or any other text
			// turns debug off.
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
			// The mdcConversionRule text is handed to ConfigUtils for parsing, and the delegate
			// stores the parsed result.
			neloCommonAppenderBase.setMdcConversionRule(ConfigUtils.parseMdcConversionRule(mdcConversionRule));
			neloCommonAppenderBase.setLoggerType("log4j2");
			// Checking here makes a bad configuration return null while the configuration is being
			// built, instead of failing only when start() revalidates.
			neloCommonAppenderBase.validateParams();

			// ignoreExceptions is always passed as true, so log4j2 swallows exceptions from
			// appending rather than passing them to the code that logged.
			ThriftAppender thriftAppender = new ThriftAppender(name, filter, layout, true);
			thriftAppender.setNeloCommonAppenderBase(neloCommonAppenderBase);
			return thriftAppender;
		} catch (NeloException e) {
			// The message and stack trace go to standard error, and null means no appender is
			// built for this element.
			System.err.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
