/*
 * Commons-logging factory that gives each instance a private log4j Hierarchy, configured once and
 * bound to the bundle of the first class it serves. newInstance triggers initHierarchy, which
 * merges three property files in order: the logging plugin's log4j.properties, the bundle's own
 * file and the configuration-area file. The merged result then goes to the package's
 * PropertyConfigurator. Loggers are cached by class name. In single-file mode, a daemon watchdog
 * polls the configuration-area file and reconfigures the hierarchy when its timestamp changes.
 */
package cn.com.drabevia.commons.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.RootCategory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Log4JLogFactory extends LogFactoryImpl {

	/**
	 * Loaded once from the logging plugin's log4j.properties and shared by every instance.
	 */
	private static Properties defaultProperties = null;

	private static PropertyConfigurator defaultPropertyConfigurator = null;

	private Hierarchy hierarchy;

	private static Properties getDefaultProperties() {
		if (defaultProperties == null) {
			defaultProperties = new Properties();

			URL url = BundleLogFactory.getLoggingBundle().getResource(
					"/log4j.properties");
			if (url != null) {
				InputStream is = null;
				try {
					is = url.openStream();
					defaultProperties.load(is);
				} catch (IOException e) {
					LogLog.error(e.getMessage());
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return defaultProperties;
	}

	private static PropertyConfigurator getDefaultPropertyConfigurator() {
		if (defaultPropertyConfigurator == null) {
			defaultPropertyConfigurator = new PropertyConfigurator();
		}
		return defaultPropertyConfigurator;
	}

	/**
	 * Loggers are cached by class name in the inherited instances map, so same-named classes from
	 * different loaders share one logger.
	 */
	public Log getInstance(Class clazz) throws LogConfigurationException {
		Log instance = (Log) instances.get(clazz.getName());
		if (instance == null) {
			instance = newInstance(clazz);
			instances.put(clazz.getName(), instance);
		}
		return instance;
	}

	/**
	 * Runs once per factory; the synchronized method and null check make racing callers return
	 * after the first has built the hierarchy.
	 */
	private synchronized void initHierarchy(Bundle bundle) {
		if (hierarchy != null) {
			return;
		}
		hierarchy = new Hierarchy(new RootCategory(Level.DEBUG));

		Properties prop;
		// The logging plugin's factory loads later layers straight into the shared defaults; other
		// bundles copy the defaults first, so their settings stay private.
		if (bundle == BundleLogFactory.getLoggingBundle()) {
			// 如果是在Logging Bundle中
			prop = getDefaultProperties();
		} else {
			prop = new Properties();
			prop.putAll(getDefaultProperties());
		}

		// Each later load overwrites keys from earlier ones, so precedence runs defaults, then the
		// bundle file, then the configuration-area file.
		URL url = bundle.getResource("/log4j.properties");
		if (url == null) {
			url = bundle.getEntry("/log4j.properties");
		}
		InputStream is = null;
		if (url != null) {
			try {
				is = url.openStream();
				prop.load(is);
			} catch (IOException e) {
				LogLog.error(e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		try {
			// The platform: URL names the Eclipse configuration area; a missing file raises
			// IOException, which is ignored.
			url = new URL("platform:config/log4j.properties");
			is = url.openStream();
			if (is != null) {
				prop.load(is);
			}
		} catch (IOException e1) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		if (bundle == BundleLogFactory.getLoggingBundle()) {
			getDefaultPropertyConfigurator().doConfigure(prop, hierarchy);
		} else {
			new PropertyConfigurator(getDefaultPropertyConfigurator())
					.doConfigure(prop, hierarchy);
		}

		// Each factory that initialises a hierarchy in single-file mode starts its own watchdog on
		// the configuration-area file.
		if (LoggingUtil.isByOneFile()) {
			String configFilename =
					Platform.getConfigurationLocation().getURL().getFile()
					+ "log4j.properties";
			PropertyWatchdog dog = new PropertyWatchdog(configFilename);
			dog.setDelay(PropertyWatchdog.DEFAULT_DELAY);
			dog.start();
		}

	}

	protected Log newInstance(Class clazz) throws LogConfigurationException {
		// The hierarchy is bound to the bundle of the first class requested. Later classes get
		// loggers from that same hierarchy. A class outside any bundle gets the logging bundle's.
		if (hierarchy == null) {
			Bundle bundle = BundleLogFactory.getBundle(clazz.getClassLoader());
			initHierarchy(bundle != null ? bundle : BundleLogFactory.getLoggingBundle());
		}
		Logger logger = hierarchy.getLogger(clazz.getName());
		return new Log4JLogger(logger);
	}

	/**
	 * Polls one file on a daemon thread. After a start-up pause, it reloads the file into the
	 * enclosing factory's hierarchy whenever the file's last-modified time differs from the one
	 * seen before.
	 */
	class PropertyWatchdog extends Thread {
		/**
		 * The default delay between every file modification check, set to 60
		 * seconds.
		 */
		static public final long DEFAULT_DELAY = 60000;

		/**
		 * The name of the file to observe to see if it was modified.
		 */
		protected String filename;

		/**
		 * The delay to observe between every check. By default set
		 * {@link #DEFAULT_DELAY}.
		 */
		protected long delay = DEFAULT_DELAY;

		File file;

		long lastModif = 0;

		boolean warnedAlready = false;

		boolean interrupted = false;

		/**
		 * 120000 ms pass before the first baseline timestamp is taken.
		 */
		private static final long START_DELAY = 2 * 60 * 1000;

		PropertyWatchdog(String filename) {
			super("Logging-PropertyWatchdog");
			this.filename = filename;
			file = new File(filename);
			setDaemon(true);
		}

		/**
		 * Set the delay to observe between each check of the file changes.
		 */
		public void setDelay(long delay) {
			this.delay = delay;
		}

		protected void checkAndConfigure() {
			boolean fileExists;
			try {
				fileExists = file.exists();
			} catch (SecurityException e) {
				LogLog.warn("Was not allowed to read check file existance, file:["
						+ filename + "].");
				interrupted = true;
				return;
			}

			if (fileExists) {
				long l = file.lastModified();
				// Any difference triggers a reload, an older timestamp included; a missing file is
				// reported once, until it reappears and changes.
				if (l != lastModif) {
					lastModif = l;
					doOnChange();
					warnedAlready = false;
				}
			} else {
				if (!warnedAlready) {
					LogLog.debug("[" + filename + "] does not exist.");
					warnedAlready = true;
				}
			}
		}

		public void run() {
			if (!interrupted) {
				try {
					sleep(START_DELAY);
					// 设置初始的lastModif为插件开始启动2分钟之后
				} catch (InterruptedException e) {
				}
				// Because the baseline is taken after the pause, edits made before it are not
				// reloaded; with no file, lastModif stays 0, so a file that appears later triggers
				// a reload.
				if (null != file && file.exists()) {
					lastModif = file.lastModified();
				}

			}
			while (!interrupted) {
				try {
					sleep(delay);
				} catch (InterruptedException e) {
					// no interruption expected
				}
				checkAndConfigure();
			}
		}

		// 当配置文件更改以后，需要更新所有loggers的信息
		public void doOnChange() {
			Properties props = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reconfigures from this file's properties alone, without the default or bundle layers
			// that initHierarchy used.
			hierarchy.resetConfiguration();
			new PropertyConfigurator(getDefaultPropertyConfigurator())
					.doConfigure(props, hierarchy);
		}
	}

}
