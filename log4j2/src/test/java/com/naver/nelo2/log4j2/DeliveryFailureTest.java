/*
 * Runs each test for both elements with maxTry 3 against the RunningCollector rule. System.err is
 * swapped for a buffer before each test and restored after it, so the errors the appenders print
 * can be asserted. logger() keeps the started context in a field so that restoreStderr can stop
 * it, which means every test must call logger() or that stop hits a null context.
 */
package com.naver.nelo2.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naver.nelo2.stubs.RunningCollector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * A send that fails is tried maxTry times and reported on stderr, and the logging call returns. An
 * event with an empty message has no body, which the collector denies. No event is lost to a batch
 * that is being sent.
 */
@RunWith(Parameterized.class)
public class DeliveryFailureTest {
	@Rule
	public RunningCollector collector = new RunningCollector();

	@Parameter
	public String element;

	private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
	private PrintStream realStderr;
	private LoggerContext context;

	@Parameters(name = "{0}")
	public static Object[] appenders() {
		return new Object[] { "HttpAppender", "ThriftAppender" };
	}

	@Before
	public void captureStderr() {
		realStderr = System.err;
		// Autoflush makes each println visible in the buffer at once.
		System.setErr(new PrintStream(stderr, true));
	}

	@After
	public void restoreStderr() {
		System.setErr(realStderr);
		context.stop();
	}

	private Logger logger(String settings) throws Exception {
		context = Log4j2Configs.start("<" + element + " name='nelo' collectorUrl='"
				+ collector.collectorUrl(element) + "' port='" + collector.thriftPort
				+ "' projectName='shop' maxTry='3' " + settings + "/>");
		return context.getLogger("shop");
	}

	@Test
	public void deniedEventIsTriedMaxTryTimes() throws Exception {
		// An empty message is denied. The collector records every attempt, so one event tried
		// three times counts 3.
		logger("isBulkEnabled='false'").info("");
		assertEquals(3, collector.events().size());
		assertTrue(stderr.toString(), stderr.toString().contains("failed after 3 times retrial"));
	}

	@Test
	public void deniedBatchIsTriedMaxTryTimesThenDropped() throws Exception {
		// bulkSize 2 with a long interval means the second event fills the batch and sends it. The
		// empty first event gets the batch denied, so the 2 events are tried 3 times each, for 6
		// records.
		Logger logger = logger("bulkSize='2' bulkInterval='10000'");
		logger.info("");
		logger.info("kept with the denied one");
		assertEquals(6, collector.events().size());
		assertTrue(stderr.toString(), stderr.toString().contains("invokeBulkRequest"));
		// A new batch of two is accepted once, 6 + 2 = 8, which shows the denied batch was dropped
		// and not tried again.
		logger.info("next batch");
		logger.info("next batch");
		assertEquals(8, collector.events().size());
	}

	/**
	 * The timer's batch waits on the collector while a second event fills the queue to bulkSize.
	 */
	@Test
	public void eventLoggedWhileABatchIsSentIsSentAfterIt() throws Exception {
		// The collector holds its answer until release. With bulkInterval 100 the timer sends
		// "first" alone, and awaitFirstEvent waits until it arrives.
		collector.hold();
		Logger logger = logger("bulkSize='2' bulkInterval='100'");
		logger.info("first");
		collector.awaitFirstEvent();
		// "second" is logged on its own thread so the test can still release the collector if that
		// call waits. The 300 ms sleep gives the thread time to fill the queue.
		Thread second = new Thread(() -> logger.info("second"));
		second.start();
		Thread.sleep(300);
		collector.release();
		second.join();
		List<Object> bodies = new ArrayList<>();
		for (Map<String, Object> event : collector.await(2)) {
			bodies.add(event.get("body"));
		}
		// The captured stderr is the failure message, so a delivery error shows up when the order
		// or the count is wrong.
		assertEquals(stderr.toString(), Arrays.asList("first", "second"), bodies);
	}

	@Test
	public void collectorThatIsDownIsReportedAndTheCallReturns() throws Exception {
		// Stopped, the stand-in's ports are closed.
		collector.after();
		// A short timeout bounds each of the three tries, and error() has to return once they all
		// fail.
		logger("isBulkEnabled='false' timeout='1000'").error("lost");
		assertTrue(stderr.toString(), stderr.toString().contains("failed after 3 times retrial"));
	}
}
