package cn.com.drabevia.commons.logging;

import java.util.Properties;

import org.apache.log4j.spi.LoggerRepository;

/**
 * A log4j PropertyConfigurator that remembers the properties it was configured with. A copy made
 * from another starts from the other's properties, so what it is given is laid over them without
 * changing the other.
 */
public class PropertyConfigurator extends org.apache.log4j.PropertyConfigurator {

	private Properties properties = new Properties();

	public PropertyConfigurator() {
	}

	public PropertyConfigurator(PropertyConfigurator defaults) {
		properties.putAll(defaults.properties);
	}

	/**
	 * Configures the repository from the remembered properties with props laid on top, and
	 * remembers the result.
	 */
	public void doConfigure(Properties props, LoggerRepository repository) {
		properties.putAll(props);
		super.doConfigure(properties, repository);
	}

}
