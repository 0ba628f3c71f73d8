/*
 * Plugin activator that, while the bundle is active, holds a JVM shutdown hook calling log4j's
 * LogManager.shutdown, so appenders are flushed and closed at exit; stopping the bundle removes
 * the hook.
 */
package cn.com.drabevia.commons.logging;

import org.apache.log4j.LogManager;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class PluginActivator extends Plugin {

	private FlushLogHook flushLogHook;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		flushLogHook = new FlushLogHook();
		Runtime.getRuntime().addShutdownHook(flushLogHook);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		Runtime.getRuntime().removeShutdownHook(flushLogHook);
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
				t.printStackTrace();
			}

		}
	}

}
