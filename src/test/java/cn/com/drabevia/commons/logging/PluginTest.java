/*
 * Runs the logging plug-in inside one Eclipse started for the whole class, then installs small
 * client plug-ins that report which log4j hierarchy their Log landed in. Each client's result
 * reads as where, logger name, effective level and root appender names, so the tests check each
 * plug-in's factory and configuration by matching that string.
 */
package cn.com.drabevia.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The logging plug-in in Eclipse, with the example and client plug-ins of the tests. */
public class PluginTest {

	@BeforeClass
	public static void start() throws Exception {
		// Old logs are removed before Eclipse starts, so the example's startup lines read later
		// come from this run.
		for (String log : new String[] { "logs/example.log", "logs/example.client.Activator.log" }) {
			Files.deleteIfExists(Path.of(log));
		}
		Equinox.start("configuration-plugins");
	}

	@Test
	public void pluginsStartAndTheExampleLogs() throws Exception {
		assertEquals(Bundle.ACTIVE, Equinox.bundle("cn.com.drabevia.commons.logging").getState());
		assertEquals(Bundle.ACTIVE, Equinox.bundle("example.client").getState());
		String log = Files.readString(Path.of("logs/example.log"));
		assertTrue(log.contains("DEBUG example.client.Activator - example started (debug)"));
		// The named logger follows the logging plug-in's configuration, not the example's.
		assertFalse(log.contains("named logger"));
		assertTrue(Files.readString(Path.of("logs/example.client.Activator.log"))
				.contains("example started (warn)"));
	}

	@Test
	public void eachPluginGetsTheFactoryItsLoggingPropertiesNames() throws Exception {
		// Naming commons-logging's own LogFactoryImpl puts the client on log4j's global hierarchy;
		// with no logging.properties it gets an own one.
		assertTrue(Equinox.client("factory.own", "logging.properties",
				"factory=org.apache.commons.logging.impl.LogFactoryImpl").apply(null).startsWith("global "));
		assertTrue(Equinox.client("factory.default").apply(null).startsWith("own"));
		String outside = Equinox.client("factory.outside").apply("outside");
		// Thread is loaded by no plug-in, yet its Log still comes from an own hierarchy at INFO
		// with the stdout appender.
		assertTrue(outside, outside.matches("own\\d+ java.lang.Thread INFO stdout"));
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// System.err is captured to read the reports of bad factory names, and restored in finally
		// so a failed assertion leaves it as it was.
		System.setErr(new PrintStream(errors, true));
		try {
			assertTrue(Equinox.client("factory.unknown", "logging.properties", "factory=no.Such")
					.apply(null).startsWith("own"));
			assertTrue(Equinox.client("factory.nofactory", "logging.properties", "factory=java.lang.String")
					.apply(null).startsWith("own"));
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString().contains("'no.Such'"));
		assertTrue(errors.toString().contains("'java.lang.String'"));
	}

	@Test
	public void pluginLog4jPropertiesLieOverTheDefaultsOfThatPluginOnly() throws Exception {
		// Only config.own carries log4j.logger.client=DEBUG, so only its level differs; both keep
		// the stdout root appender.
		String own = Equinox.client("config.own", "log4j.properties", "log4j.logger.client=DEBUG").apply(null);
		String plain = Equinox.client("config.plain").apply(null);
		assertTrue(own, own.matches("own\\d+ client.Client DEBUG stdout"));
		assertTrue(plain, plain.matches("own\\d+ client.Client INFO stdout"));
	}

	@Test
	public void namedLogsLiveInTheLoggingPluginsHierarchy() throws Exception {
		Function<String, String> client = Equinox.client("named", "log4j.properties", "log4j.logger.client=DEBUG");
		assertEquals("logging client.named INFO stdout", client.apply("client.named"));
	}

	@Test
	public void releasedFactoriesAreMadeAfresh() throws Exception {
		// After release the client still gets its DEBUG configuration, yet the result differs from
		// the one before release.
		Function<String, String> client = Equinox.client("release", "log4j.properties", "log4j.logger.client=DEBUG");
		String before = client.apply(null);
		String after = client.apply("release");
		assertNotEquals(before, after);
		assertTrue(after, after.matches("own\\d+ client.Client DEBUG stdout"));
	}

}
