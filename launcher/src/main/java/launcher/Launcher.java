// The program's start: runs the project bundle in an embedded Apache Felix with the Log,
// ConfigAdmin, Metatype and Dependency Manager bundles, the Amdatu stand-ins and a module bundle,
// pushes the ds.xml files of a folder to ConfigAdmin, then answers service calls read from
// standard input, one per line.
package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.amdatu.multitenant.Tenant;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.amdatu.JpaStandIn;
import stubs.amdatu.JtaStandIn;
import stubs.amdatu.TenantStandIn;

/**
 * Each instance owns one running framework. The constructor returns only after the datasources
 * from the folder are registered, or after 20 seconds.
 */
public class Launcher {
	/**
	 * Services are looked up by these class names and invoked through call(), so the launcher
	 * needs no compile-time link to their interfaces.
	 */
	public static final String HANDLER = "org.lordenor.datasource.api.handler.IDataSourceRequestHandler";
	public static final String IMPORTER = "org.lordenor.datasource.interfaces.IDataImporter";
	public static final String MANAGER = "org.lordenor.datasource.interfaces.IDataSourceManager";
	public static final String FACTORY_PID = "org.lordenor.datasource.factory";

	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly, and a level set
	 * on an unreferenced logger can be lost.
	 */
	private static final java.util.logging.Logger HIBERNATE_LOG = java.util.logging.Logger.getLogger("org.hibernate");

	private final Framework framework;
	private final BundleContext context;

	public Launcher(File dsFolder) throws Throwable {
		HIBERNATE_LOG.setLevel(java.util.logging.Level.WARNING);
		// The folder containing the launcher's code location; the bundles folder and felix-cache
		// sit inside it.
		File target = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File[] jars = new File(target, "bundles").listFiles((d, n) -> n.endsWith(".jar"));
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(target, "felix-cache").getPath());
		// Clears the cache on the first init, so bundles cached by an earlier run are not reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, classPathExports(jars));
		// Uses the first FrameworkFactory found on the class path; with none, next() throws.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();

		String pid = System.getProperty("tenant.pid", "default");
		Hashtable<String, Object> tenantProps = new Hashtable<>();
		tenantProps.put(TenantStandIn.PID_KEY, pid);
		context.registerService(Tenant.class, new TenantStandIn(pid), tenantProps);
		new JtaStandIn(context, pid);
		new JpaStandIn(context, pid, "org.hibernate.ejb.HibernatePersistence");

		List<Bundle> bundles = new ArrayList<>();
		// Installing all bundles before starting any lets their package wiring resolve across the
		// whole set.
		for (File jar : jars) bundles.add(context.installBundle(jar.toURI().toString()));
		for (Bundle b : bundles) b.start();

		// Counts the files pushed, which is the number of datasources the wait loop below expects.
		int count = 0;
		Object configAdmin = service("org.osgi.service.cm.ConfigurationAdmin");
		for (File file : dsFolder.listFiles((d, n) -> n.endsWith(".ds.xml"))) {
			// The whole file text goes into dsContent; it is parsed separately only to copy the
			// root attributes below.
			String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Dictionary<String, Object> props = new Hashtable<>();
			props.put("dsContent", content);
			for (String key : new String[] {"ID", "module", "serverType", "serverConstructor"}) {
				// Absent attributes are left out rather than stored as the empty string
				// getAttribute would return.
				if (root.hasAttribute(key)) props.put(key, root.getAttribute(key));
			}
			// A null location leaves the configuration unbound, so any bundle serving the factory
			// pid can receive it.
			Object configuration = call(configAdmin, "createFactoryConfiguration", FACTORY_PID, null);
			call(configuration, "update", props);
			count++;
		}
		// ConfigAdmin delivers updates asynchronously, so this polls the manager every 50 ms until
		// it reports the count. After 20 seconds it goes on without error; each pass looks the
		// manager up anew.
		long end = System.currentTimeMillis() + 20000;
		while ((Integer) call(service(MANAGER), "countRegisteredDataSources") < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** Runs one input line ("handleRequest {...}", "getDSMetaData id", ...) and gives the result on one line. */
	public String call(String line) {
		// Splits at the first whitespace only: "getDSMetaData Employee" gives the call name and
		// "Employee"; a line without an argument gives arg null.
		String[] parts = line.trim().split("\\s+", 2);
		String arg = parts.length > 1 ? parts[1] : null;
		try {
			Object result;
			switch (parts[0]) {
			case "handleRequest":
			case "handleSingleRequest":
				// The JSON text becomes a Jackson tree, which is the object the handler receives.
				result = call(service(HANDLER), parts[0], new ObjectMapper().readTree(arg));
				break;
			case "getDSMetaData":
			case "getService":
			case "loadClass":
				result = call(service(HANDLER), parts[0], arg);
				break;
			case "getAllDSMetaData":
				result = call(service(HANDLER), parts[0]);
				break;
			case "importToDataSource":
				String[] idFile = arg.split("\\s+", 2);
				try (Reader reader = new FileReader(idFile[1])) {
					result = call(service(IMPORTER), parts[0], reader, idFile[0]);
				}
				break;
			default:
				// An unknown call name is answered here without raising.
				return "ERROR unknown call: " + parts[0];
			}
			// String.valueOf turns a null result into "null".
			return String.valueOf(result);
		} catch (Throwable t) {
			while (t.getCause() != null) t = t.getCause();
			return ("ERROR " + t).replace('\n', ' ');
		}
	}

	public BundleContext getContext() {
		return context;
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Polls every 20 ms for up to 10 seconds, giving bundles time to register, then throws if no
	 * service is found.
	 */
	public Object service(String name) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		ServiceReference<?> ref;
		while ((ref = context.getServiceReference(name)) == null && System.currentTimeMillis() < end) Thread.sleep(20);
		if (ref == null) throw new IllegalStateException("no service " + name);
		return context.getService(ref);
	}

	/** Calls a public method of a service's interface by name, as another bundle would. */
	public static Object call(Object target, String method, Object... args) throws Throwable {
		// Walks the class and its superclasses, looking only at methods declared by interfaces, so
		// a method found only on the class is never matched. The first method whose name, arity
		// and argument types fit is used; for example, passing two arguments to
		// createFactoryConfiguration picks its two-parameter form.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				for (java.lang.reflect.Method m : i.getMethods()) {
					if (m.getName().equals(method) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
						try {
							return m.invoke(target, args);
						} catch (InvocationTargetException e) {
							// Rethrows the service's own exception instead of the reflection
							// wrapper.
							throw e.getCause();
						}
					}
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * A null argument fits any parameter, and primitive parameters are not checked here; invoke
	 * unboxes or rejects them.
	 */
	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) return false;
		}
		return true;
	}

	/**
	 * The packages the bundles import that no installed bundle and not the JDK exports: they are
	 * exported from this class path, at the lowest version each import accepts.
	 */
	static String classPathExports(File[] jars) throws Exception {
		// Keyed by package, so a package imported by several bundles is exported once, with the
		// version of the last import seen.
		Map<String, String> exports = new HashMap<>();
		List<String> bundleExports = new ArrayList<>();
		List<String> exportHeaders = new ArrayList<>();
		List<String> imports = new ArrayList<>();
		for (File jar : jars) {
			try (JarFile jf = new JarFile(jar)) {
				imports.add(jf.getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE));
				exportHeaders.add(jf.getManifest().getMainAttributes().getValue(Constants.EXPORT_PACKAGE));
			}
		}
		// clauses are separated by commas outside quotes: pkg;pkg;version="[1.2,2)";resolution:=optional
		String clauses = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
		for (String header : exportHeaders) {
			// Records each export clause's text up to its first semicolon.
			if (header != null) for (String clause : header.split(clauses)) bundleExports.add(clause.split(";")[0].trim());
		}
		for (String header : imports) {
			if (header == null) continue;
			for (String clause : header.split(clauses)) {
				String version = "";
				List<String> packages = new ArrayList<>();
				for (String part : clause.split(";")) {
					part = part.trim();
					// Keeps digits, dots and commas and takes the part before the first comma, so
					// version="[1.2,2)" becomes ";version=1.2". Other attributes and directives
					// contain '=' and are skipped.
					if (part.startsWith("version=")) version = ";version=" + part.replaceAll("[^0-9.,]", "").split(",")[0];
					else if (!part.contains("=")) packages.add(part);
				}
				for (String pkg : packages) {
					// org.osgi packages come from the framework itself, so they are skipped along
					// with bundle and JDK packages.
					if (pkg.startsWith("org.osgi.") || bundleExports.contains(pkg) || isJdk(pkg)) continue;
					exports.put(pkg, pkg + version);
				}
			}
		}
		return String.join(",", exports.values());
	}

	private static boolean isJdk(String pkg) {
		// A package counts as JDK when any module of the boot layer contains it.
		return ModuleLayer.boot().modules().stream().anyMatch(mod -> mod.getPackages().contains(pkg));
	}

	public static void main(String[] args) throws Throwable {
		// Without an argument, the datasource folder is example/ds under the working directory.
		Launcher launcher = new Launcher(new File(args.length > 0 ? args[0] : "example/ds"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines are skipped; every other line gets exactly one output line. End of input
			// stops the framework.
			if (!line.trim().isEmpty()) System.out.println(launcher.call(line));
		}
		launcher.stop();
	}
}
