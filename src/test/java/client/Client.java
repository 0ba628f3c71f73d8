package client;

import java.util.Collections;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

import cn.com.drabevia.commons.logging.BundleLogFactory;

/**
 * A client plug-in's class, packed by the tests into plug-ins of their own. Logs a line through the
 * Log of this class, or of the given name, and tells where it went: "global" (log4j's own
 * hierarchy), "logging" (the logging plug-in's) or "own" and the hierarchy's identity, then the
 * logger's name and level and the names of the root appenders. "release" first releases the factory;
 * "outside" logs through the Log of a class that no plug-in loads.
 */
public class Client implements Function<String, String> {

	public String apply(String name) {
		if ("release".equals(name)) {
			LogFactory.getFactory().release();
			name = null;
		}
		Log log = name == null ? LogFactory.getLog(Client.class)
				: "outside".equals(name) ? LogFactory.getLog(Thread.class) : LogFactory.getLog(name);
		log.info("line of " + name);
		Logger logger = ((Log4JLogger) log).getLogger();
		LoggerRepository repository = logger.getLoggerRepository();
		Logger logging = ((Log4JLogger) LogFactory.getLog(BundleLogFactory.class)).getLogger();
		String where = repository == LogManager.getLoggerRepository() ? "global"
				: repository == logging.getLoggerRepository() ? "logging"
						: "own" + System.identityHashCode(repository);
		StringBuilder appenders = new StringBuilder();
		for (Object appender : Collections.list(repository.getRootLogger().getAllAppenders())) {
			appenders.append(' ').append(((Appender) appender).getName());
		}
		return where + " " + logger.getName() + " " + logger.getEffectiveLevel() + appenders;
	}

}
