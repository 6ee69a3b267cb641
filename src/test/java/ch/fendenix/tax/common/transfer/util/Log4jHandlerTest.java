/*
 * Sends java.util.logging records through Log4jHandler into the log4j logger of the same name,
 * where an in-memory appender collects them. The test checks the level mapping: FINER and FINE
 * become DEBUG, INFO stays INFO, WARNING becomes WARN and SEVERE becomes ERROR. It also checks
 * that the message text arrives as logged and that the throwable is passed through as the same
 * instance. Finally it shows that the log4j logger's level, not the JUL one, decides what is kept.
 */
package ch.fendenix.tax.common.transfer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class Log4jHandlerTest {

	@Test
	void passesJulRecordsToLog4jAtTheMatchingLevel() {
		List<LoggingEvent> events = new ArrayList<>();
		Logger target = Logger.getLogger("integ.log4jhandler");
		// Without additivity and without JUL parent handlers, each record reaches only this
		// appender, once.
		target.setAdditivity(false);
		target.setLevel(Level.DEBUG);
		target.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		});
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger("integ.log4jhandler");
		jul.setUseParentHandlers(false);
		// ALL lets every record through the JUL logger, so any filtering is left to the log4j
		// side.
		jul.setLevel(java.util.logging.Level.ALL);
		jul.addHandler(new Log4jHandler());

		IllegalStateException failure = new IllegalStateException("kaputt");
		jul.finer("finer");
		jul.fine("fine");
		jul.info("info");
		jul.warning("warning");
		jul.log(java.util.logging.Level.SEVERE, "severe", failure);

		assertEquals(List.of(Level.DEBUG, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR),
			events.stream().map(LoggingEvent::getLevel).toList());
		assertEquals(List.of("finer", "fine", "info", "warning", "severe"),
			events.stream().map(LoggingEvent::getRenderedMessage).toList());
		assertSame(failure, events.get(4).getThrowableInformation().getThrowable());

		// the log4j logger's level decides
		target.setLevel(Level.WARN);
		// At WARN level the info record is dropped and the warning kept: five earlier events plus
		// one make six.
		jul.info("dropped");
		jul.warning("kept");
		assertEquals("kept", events.get(events.size() - 1).getRenderedMessage());
		assertEquals(6, events.size());
	}
}
