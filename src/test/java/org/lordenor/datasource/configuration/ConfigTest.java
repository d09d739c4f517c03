package org.lordenor.datasource.configuration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		System.clearProperty("conx_config.override");
		Config.globalConfig = null;
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Loads the global config, reading server.properties from serverFile instead of the class path. */
	private Config load(final File serverFile) throws Exception {
		ConfigLoader loader = new ConfigLoader() {
			@Override
			protected void loadAndMerge(String fileName, String fileLocation, Map accumulator, boolean suppressLog, boolean useJavaPropertyLoader) throws Exception {
				if (fileName.equals(server)) {
					super.loadAndMerge(serverFile.getPath(), "", accumulator, suppressLog, useJavaPropertyLoader);
				} else {
					super.loadAndMerge(fileName, fileLocation, accumulator, suppressLog, useJavaPropertyLoader);
				}
			}
		};
		Config.initGlobalConfig(loader, new ConfigParser());
		return Config.getGlobal();
	}

	@Test
	public void laterFilesOverrideEarlierOnes() throws Exception {
		File override = write("override.properties", "b=override\nc=override\n");
		File server = write("server.properties", "script.defaultLanguage: server\na: server\nb: server\nloadConfigOverrides: " + override.getPath() + "\n");
		System.setProperty("conx_config.override", write("cli.properties", "c=cli\n").getPath());

		Config config = load(server);
		// framework.properties and providers.properties come from the bundle
		assertEquals("org.lordenor.datasource.FileSystemDSRepo", config.getString("datasources.repo.default"));
		assertEquals("org.lordenor.datasource.jpa2.JPA2DataSource", config.getString("providers.JPA2DataSource.implementer"));
		assertEquals("server", config.getString("script.defaultLanguage"));
		assertEquals("server", config.getString("a"));
		assertEquals("override", config.getString("b"));
		assertEquals("cli", config.getString("c"));
	}

	@Test
	public void interpolatesVariables() throws Exception {
		File server = write("server.properties", "base: /opt/app\ndir: ${base}/ds\nprice: costs \\$5\nlabel: ${price} each\n"
				+ "host: ${jndi:org.lordenor.datasource.configuration.TestDirContext:A:example.org}\n");
		System.setProperty("conx_config.override", write("cli.properties", "base=/srv\nbuiltinTypes=${framework.datasources}/builtinTypes.xml\n").getPath());

		Config config = load(server);
		// values are interpolated when read, against the merged settings
		assertEquals("/srv/ds", config.getString("dir"));
		// an escaped dollar stays literal, also inside a value that another one refers to
		assertEquals("costs $5 each", config.getString("label"));
		// a jndi variable is looked up as an attribute in a directory context of the named class
		assertEquals("example.org/A", config.getString("host"));
		assertEquals("BUNDLE/META-INF/schemas/framework/builtinTypes.xml", config.getString("builtinTypes"));
	}
}

/** A directory context that answers each attribute lookup with the name and the attribute id. */
class TestDirContext extends InitialDirContext {
	public TestDirContext() throws NamingException {
	}

	@Override
	public Attributes getAttributes(String name, String[] attrIds) {
		return new BasicAttributes(attrIds[0], name + "/" + attrIds[0]);
	}
}
