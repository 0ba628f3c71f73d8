package cn.com.drabevia.commons.logging;

import org.apache.log4j.LogManager;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class PluginActivator extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Flushes and closes log4j appenders at JVM exit, even if the bundle never stops.
		Runtime.getRuntime().addShutdownHook(new FlushLogHook());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	static class FlushLogHook extends Thread {
		
		public FlushLogHook() {
			this.setDaemon(true);
		}
		@Override
		public void run() {
			try {
				LogManager.shutdown();
			} catch (Throwable t) {
				// Logging is shutting down, so report to standard error.
				t.printStackTrace();
			}
		}
	}
}
