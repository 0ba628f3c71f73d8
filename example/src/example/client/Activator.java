package example.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Logs through commons-logging: the Log of its own class follows this plug-in's log4j.properties,
 * a Log got by name follows the logging plug-in's.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		Log log = LogFactory.getLog(Activator.class);
		log.debug("example started (debug)");
		log.info("example started (info)");
		log.warn("example started (warn)");
		Log named = LogFactory.getLog("example.named");
		named.debug("named logger (debug)");
		named.info("named logger (info)");
	}

	public void stop(BundleContext context) throws Exception {
		LogFactory.getLog(Activator.class).info("example stopped");
	}

}
