/*
 * Commons-logging factory for Eclipse plugins that gives each plugin class loader its own delegate
 * LogFactory, chosen by that plugin's logging.properties, without changing the global factory
 * defaults. When LoggingUtil reports a single platform-wide log4j.properties, getInstance(Class)
 * routes every class to one shared default factory. Otherwise it looks up the caller's class
 * loader in a synchronized map and builds a factory through newFactory on first use. newFactory
 * maps the loader to its bundle and reads the 'factory' key, and createFactory instantiates that
 * class, falling back to Log4JLogFactory.
 */
package cn.com.drabevia.commons.logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.framework.internal.core.BundleLoader;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;
import org.osgi.framework.Bundle;

/**
 * 用于Plugin中使用commons-logging的日志工厂，支持每个插件用自己的日志配置而不影响日志工厂的全局缺省值
 * 
 */
public class BundleLogFactory extends LogFactoryImpl {

	private static final String CONFIG_LOGGING = "/logging.properties";

	private static final String KEY_FACTORY = "factory";

	private static final String DEFAULT_FACTORY_CLASS = "cn.com.drabevia.commons.logging.Log4JLogFactory";

	/**
	 * 获取一个类加载器所属插件的Bundle
	 * 
	 * @param classLoader
	 *            插件的类加载器
	 * @return 返回插件的Bundle, 无法确定时返回null
	 */
	public static Bundle getBundle(ClassLoader classLoader) {
		// Only Equinox DefaultClassLoaders backed by a BundleLoader are recognised. The text from
		// the last underscore of the delegate's string form is cut off, so
		// "org.example.core_1.0.0" becomes "org.example.core", and that symbolic name goes to
		// Platform.getBundle.
		if (classLoader instanceof DefaultClassLoader) {
			ClassLoaderDelegate delegate = ((DefaultClassLoader) classLoader)
					.getDelegate();
			if (delegate instanceof BundleLoader) {
				String name = delegate.toString();
				int underscoreIndex = name.lastIndexOf('_');
				if (underscoreIndex > 0) {
					name = name.substring(0, underscoreIndex);
				}
				return Platform.getBundle(name);
			}
		}
		return null;
	}

	/**
	 * Returns the logger named loggerName from the same log4j repository as refLogger, so it
	 * shares that hierarchy's configuration; a non-log4j refLogger is returned as is and the name
	 * is ignored.
	 */
	public static Log getLogFromLog4jHierarchy(Log refLogger, String loggerName) {
		if (refLogger instanceof Log4JLogger) {
			Logger logger = ((Log4JLogger) refLogger).getLogger()
					.getLoggerRepository().getLogger(loggerName);
			return new Log4JLogger(logger);
		} else {
			return refLogger;
		}
	}

	private static Bundle loggingBundle = null;

	public static Bundle getLoggingBundle() {
		if (loggingBundle == null) {
			loggingBundle = getBundle(BundleLogFactory.class.getClassLoader());
		}
		return loggingBundle;
	}

	private LogFactory defaultFactory;

	/**
	 * Keyed by class loader, with one delegate factory per loader; filled by getInstance and
	 * emptied by release.
	 */
	private Map factories = Collections.synchronizedMap(new HashMap());

	/**
	 * The logging plugin's own loader is tried first, then the given loader. A missing class, a
	 * failed construction or a class that is not a LogFactory all end in a new Log4JLogFactory.
	 */
	private LogFactory createFactory(ClassLoader loader, String factoryClassName) {
		Class clazz = null;
		try {
			clazz = BundleLogFactory.class.getClassLoader().loadClass(
					factoryClassName);
		} catch (ClassNotFoundException e) {
		}
		if (clazz == null) {
			try {
				clazz = loader.loadClass(factoryClassName);
			} catch (ClassNotFoundException e) {
			}
		}
		if (clazz != null) {
			Object o = null;
			try {
				o = clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (o instanceof LogFactory) {
				return (LogFactory) o;
			}
		}
		System.err.println("日志工程类'" + factoryClassName + "'不合法, 使用Log4JLogFactory.");
		return new Log4JLogFactory();
	}

	public Log getInstance(Class clazz) throws LogConfigurationException {
		if (LoggingUtil.isByOneFile()) {
			if (defaultFactory == null) {
				synchronized (this) {
					if (defaultFactory == null) {
						defaultFactory = createFactory(null,
								DEFAULT_FACTORY_CLASS);
					}
				}
			}
			return defaultFactory.getInstance(clazz);
		} else {
			ClassLoader loader = clazz.getClassLoader();
			// Read without this factory's lock (the map has its own), then checked again inside it,
			// so each class loader gets exactly one factory.
			LogFactory factory = (LogFactory) factories.get(loader);
			if (factory == null) {
				synchronized (this) {
					factory = (LogFactory) factories.get(loader);
					if (factory == null) {
						factory = newFactory(loader);
						factories.put(loader, factory);
					}
				}
			}
			return factory.getInstance(clazz);
		}
	}

	/**
	 * Named loggers ignore the caller's plugin and come from the hierarchy of the logging plugin's
	 * own factory.
	 */
	public Log getInstance(String name) throws LogConfigurationException {
		return getLogFromLog4jHierarchy(this.getInstance(BundleLogFactory.class),
				name);
	}

	protected LogFactory newFactory(ClassLoader classLoader) {
		ClassLoader loggingClassLoader = BundleLogFactory.class.getClassLoader();
		// A nested getInstance call creates the logging plugin's factory before any other
		// plugin's; the monitor held by getInstance is reentrant, so the nested call does not
		// block.
		if (classLoader != loggingClassLoader) {
			if (!factories.containsKey(loggingClassLoader)) {
				// 先初始化日志插件自身的工厂
				getInstance(BundleLogFactory.class);
			}
		}
		Bundle bundle = getBundle(classLoader);
		if (bundle == null) {
			// A loader outside any plugin gets the logging bundle's configuration.
			bundle = getLoggingBundle();
		}
		// getEntry searches only inside the plugin itself; when the file is absent there, the
		// logging plugin's logging.properties is found through getResource.
		URL url = bundle.getEntry(CONFIG_LOGGING);
		if (url == null) {
			url = getLoggingBundle().getResource(CONFIG_LOGGING);
		}
		if (url == null) {
			System.err.println("无法从Bundle获取logging.properties文件: "
					+ bundle.getSymbolicName()
					+ "\n\t\t...默认使用Log4JLogFactory作为日志工厂");
			return createFactory(classLoader, DEFAULT_FACTORY_CLASS);
		}
		Properties prop = new Properties();
		InputStream is = null;
		try {
			is = url.openStream();
			prop.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			return createFactory(classLoader, DEFAULT_FACTORY_CLASS);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		String factory = prop.getProperty(KEY_FACTORY);
		if (factory == null) {
			factory = DEFAULT_FACTORY_CLASS;
		}
		return createFactory(classLoader, factory);
	}

	/**
	 * Releases each per-loader factory and empties the map, so later getInstance calls build fresh
	 * ones.
	 */
	public void release() {
		for (Iterator it = factories.values().iterator(); it.hasNext();) {
			LogFactory factory = (LogFactory) it.next();
			factory.release();
		}
		factories.clear();
		super.release();
	}

}
