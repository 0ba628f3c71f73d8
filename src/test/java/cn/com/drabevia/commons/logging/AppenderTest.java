/*
 * Tests the package's two appenders through log4j's global hierarchy, configured from properties
 * as a plug-in's log4j.properties would be. Each test clears files from earlier runs, logs lines
 * and reads back what the appenders wrote, including after a file is deleted while in use.
 */
package cn.com.drabevia.commons.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Test;

/** The two appenders, configured by log4j from properties as a plug-in's log4j.properties does. */
public class AppenderTest {

	private static void configure(String... pairs) {
		Properties properties = new Properties();
		// Arguments are key, value pairs; an odd count fails on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		org.apache.log4j.PropertyConfigurator.configure(properties);
	}

	@Test
	public void rollingFileAppenderWritesGbkRollsAndWritesAgainAfterDeletion() throws Exception {
		// The directory comes last, since deleteIfExists refuses a directory that still holds
		// files.
		for (String name : new String[] { "rolling/a/r.log", "rolling/a/r.log.1", "rolling/a" }) {
			Files.deleteIfExists(Path.of(name));
		}
		File file = new File("rolling/a/r.log");
		configure("log4j.logger.rolling", "INFO, r",
				"log4j.appender.r", RollingFileAppender.class.getName(),
				"log4j.appender.r.File", file.getPath(),
				"log4j.appender.r.MaxFileSize", "1KB",
				"log4j.appender.r.layout", "org.apache.log4j.PatternLayout");
		Logger logger = Logger.getLogger("rolling");
		logger.info("中文");
		assertArrayEquals("中文\n".getBytes("GBK"), Files.readAllBytes(file.toPath()));
		// Each line is 40 characters plus a newline, 41 bytes, so 30 lines add 1230 bytes, past
		// the 1KB limit of 1024, and the file must have rolled to r.log.1.
		for (int i = 0; i < 30; i++) {
			logger.info("0123456789012345678901234567890123456789");
		}
		assertTrue(new File(file.getPath() + ".1").exists());
		file.delete();
		logger.info("again");
		assertEquals("again\n", Files.readString(file.toPath()));
	}

	@Test
	public void loggerNameFileAppenderWritesEachLoggerToItsFile() throws Exception {
		configure("log4j.logger.names", "INFO, n",
				"log4j.appender.n", LoggerNameFileAppender.class.getName(),
				"log4j.appender.n.LoggerNameRegexp", "\\.",
				"log4j.appender.n.LoggerNameReplacement", "/",
				"log4j.appender.n.layout", "org.apache.log4j.PatternLayout",
				"log4j.logger.plain", "INFO, p",
				"log4j.appender.p", LoggerNameFileAppender.class.getName(),
				"log4j.appender.p.LoggerNameRegexp", "\\.",
				"log4j.appender.p.layout", "org.apache.log4j.PatternLayout");
		// setProperty does no unescaping, so the regexp is \. and matches a literal dot: with / as
		// replacement, names.x.A becomes names/x/A.
		for (String name : new String[] { "names/x/A", "names/y/B", "plain.C" }) {
			Files.deleteIfExists(Path.of(name));
		}
		Path a = Path.of("names/x/A");
		Logger.getLogger("names.x.A").info("1");
		Logger.getLogger("names.y.B").info("2");
		Logger.getLogger("names.x.A").info("3");
		assertEquals("1\n3\n", Files.readString(a));
		assertEquals("2\n", Files.readString(Path.of("names/y/B")));
		Files.delete(a);
		Logger.getLogger("names.x.A").info("4");
		assertEquals("4\n", Files.readString(a));
		// Appender p has no replacement, and the test expects the logger name kept as the file
		// name.
		Logger.getLogger("plain.C").info("5");
		assertEquals("5\n", Files.readString(Path.of("plain.C")));
	}

}
