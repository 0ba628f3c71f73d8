package cn.com.drabevia.commons.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse installation that the build lays out in target/eclipse in this JVM (one start
 * a JVM), and installs client plug-ins into it.
 */
class Equinox {

	static BundleContext context;

	/** Starts Eclipse on a configuration area of its own: config.ini and the given name/text pairs. */
	static void start(String area, String... files) throws Exception {
		Path dir = Files.createDirectories(Path.of(area));
		Files.copy(Path.of("eclipse/configuration/config.ini"), dir.resolve("config.ini"),
				StandardCopyOption.REPLACE_EXISTING);
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
		System.setProperty("osgi.install.area", new File("eclipse").toURI().toString());
		System.setProperty("osgi.syspath", new File("eclipse/plugins").getAbsolutePath());
		context = EclipseStarter.startup(new String[] { "-clean", "-configuration", area }, null);
	}

	static Bundle bundle(String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Installs a plug-in that requires the logging plug-in and holds client.Client and the given
	 * name/text pairs, and returns its Client.
	 */
	@SuppressWarnings("unchecked")
	static Function<String, String> client(String symbolicName, String... files) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.putValue("Manifest-Version", "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", symbolicName);
		attributes.putValue("Bundle-Version", "1.0.0");
		attributes.putValue("Require-Bundle", "cn.com.drabevia.commons.logging");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			jar.putNextEntry(new JarEntry("client/Client.class"));
			jar.write(Equinox.class.getResourceAsStream("/client/Client.class").readAllBytes());
			for (int i = 0; i < files.length; i += 2) {
				jar.putNextEntry(new JarEntry(files[i]));
				jar.write(files[i + 1].getBytes());
			}
		}
		Bundle bundle = context.installBundle(symbolicName, new ByteArrayInputStream(bytes.toByteArray()));
		return (Function<String, String>) bundle.loadClass("client.Client").getDeclaredConstructor()
				.newInstance();
	}

}
