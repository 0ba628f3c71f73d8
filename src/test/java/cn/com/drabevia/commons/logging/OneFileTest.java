package cn.com.drabevia.commons.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.Test;

/** A log4j.properties in the configuration area puts every plug-in on that one file. */
public class OneFileTest {

	private static final String CONFIG = "log4j.appender.one=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.one.layout=org.apache.log4j.SimpleLayout\n";

	@Test
	public void allPluginsLogThroughTheOneFileAndItsChanges() throws Exception {
		// Without the example, the logging plug-in's own Log is the first, and its configuration the
		// default that a change is laid over.
		String ini = Files.readString(Path.of("eclipse/configuration/config.ini"));
		Equinox.start("configuration-one", "config.ini", ini.replace(", example.client@start", ""),
				"log4j.properties", "log4j.rootLogger=WARN, one\n" + CONFIG);
		Function<String, String> client = Equinox.client("one", "log4j.properties", "log4j.logger.client=DEBUG");
		assertEquals("logging client.named WARN one", client.apply("client.named"));
		assertEquals("logging client.Client WARN one", client.apply(null));

		Thread watchdog = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("Logging-PropertyWatchdog")).findFirst().get();
		// Ends the first sleep, after which the file's time is taken as the baseline.
		watchdog.interrupt();
		Thread.sleep(1000);
		File file = new File("configuration-one/log4j.properties");
		Files.writeString(file.toPath(), "log4j.rootLogger=ERROR, stdout");
		file.setLastModified(file.lastModified() + 10000);
		watchdog.interrupt();
		for (int i = 0; i < 50 && client.apply(null).contains("WARN"); i++) {
			Thread.sleep(200);
		}
		assertEquals("logging client.Client ERROR stdout", client.apply(null));
	}

}
