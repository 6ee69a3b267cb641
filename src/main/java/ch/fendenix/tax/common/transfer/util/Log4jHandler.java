/*
 * Forwards java.util.logging records to log4j by publishing each record through the log4j logger
 * of the same name. The record's level is mapped to a log4j level, filtered against that logger's
 * effective level, and handed to its appenders as a LoggingEvent.
 */
package ch.fendenix.tax.common.transfer.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jHandler extends Handler {

    /**
     * Integer values of the java.util.logging levels, used by decode as inclusive upper bounds.
     */
    private final static int TRACE = Level.FINER.intValue();
    private final static int DEBUG = Level.FINE.intValue();
    private final static int INFO = Level.INFO.intValue();
    private final static int WARN = Level.WARNING.intValue();
    private final static int ERROR = Level.SEVERE.intValue();
    
    /**
     * Empty constructor.
     */
    public Log4jHandler() {
		
	}
    
	@Override
	public void publish(LogRecord record) {
        Logger LOG = Logger.getLogger(record.getLoggerName());
        org.apache.log4j.Level level = decode(record.getLevel().intValue());
        // Records below the log4j logger's effective level are dropped here, before any event is
        // built.
        if (level.isGreaterOrEqual(LOG.getEffectiveLevel())) {
            String message = record.getMessage();
            Throwable thrown = record.getThrown();
            long timestamp = record.getMillis();
            String fqcn = record.getSourceClassName();
            LoggingEvent event = new LoggingEvent(fqcn, LOG, timestamp, level, message, thrown);
            LOG.callAppenders(event);
        }
    }

	@Override
	public void flush() {
	}
	
	@Override
	public void close() {
	}
	
	// maps a java.util.logging level value to the matching log4j level
	private org.apache.log4j.Level decode(int javaLevel) {
        // FINER, FINEST and FINE all become DEBUG; CONFIG (700) passes this check and the next,
        // then reaches INFO because 700 is at most 800.
        if (javaLevel <= TRACE ) return org.apache.log4j.Level.DEBUG;        
        if (javaLevel <= DEBUG ) return org.apache.log4j.Level.DEBUG;
        if (javaLevel <= INFO  ) return org.apache.log4j.Level.INFO;
        if (javaLevel <= WARN  ) return org.apache.log4j.Level.WARN;
        if (javaLevel <= ERROR ) return org.apache.log4j.Level.ERROR;
        // Values above SEVERE, such as custom higher levels, are logged as INFO.
        return org.apache.log4j.Level.INFO;
    }
}
