package cn.com.drabevia.commons.logging;

import org.apache.log4j.LogManager;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class PluginActivator extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Shuts down log4j on JVM exit so appenders are flushed and closed even if the bundle is
		// never stopped.
		Runtime.getRuntime().addShutdownHook(new FlushLogHook());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	static class FlushLogHook extends Thread {

		public FlushLogHook() {
			setDaemon(true);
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
