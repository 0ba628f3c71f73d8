/*
 * Decides once whether a log4j.properties exists in the Eclipse configuration area, which switches
 * all plugins to one shared configuration; after that, the answer is fixed.
 */
package cn.com.drabevia.commons.logging;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class LoggingUtil {
	
	private static Boolean isByOneFile = null;

	public static boolean isByOneFile() {
		if (isByOneFile == null) {
			checkConfigFile();
		}
		return isByOneFile.booleanValue();
	}
	
	private synchronized static void checkConfigFile() {
		if (isByOneFile != null) {
			return;
		}
		String configFilename = Platform.getConfigurationLocation().getURL().getFile() + "log4j.properties";
		File file = new File(configFilename);
		isByOneFile = new Boolean(file.exists());
	}

}
