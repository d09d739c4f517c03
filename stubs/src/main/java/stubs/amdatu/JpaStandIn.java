// Stand-in for the Amdatu JPA run time: for each persistence unit that a bundle with a Conx-Module
// header ships in META-INF/persistence.xml, builds an EntityManagerFactory with the JPA provider on
// the class path (Hibernate) and registers an EntityManager service with osgi.unit.name and the
// tenant's PID. The service hands each thread its own EntityManager, as a container does.
package stubs.amdatu;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleWiring;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JpaStandIn implements SynchronousBundleListener {
	private final BundleContext context;
	private final String tenantPid;
	private final String providerClass;

	public JpaStandIn(BundleContext context, String tenantPid, String providerClass) {
		this.context = context;
		this.tenantPid = tenantPid;
		this.providerClass = providerClass;
		context.addBundleListener(this);
		for (Bundle b : context.getBundles()) {
			if (b.getState() == Bundle.ACTIVE) register(b);
		}
	}

	public void bundleChanged(BundleEvent event) {
		if (event.getType() == BundleEvent.STARTED) register(event.getBundle());
	}

	private void register(Bundle bundle) {
		URL xml = bundle.getEntry("META-INF/persistence.xml");
		if (bundle.getHeaders().get("Conx-Module") == null || xml == null) return;
		ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		try {
			PersistenceProvider provider = (PersistenceProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
			NodeList units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.openStream())
					.getElementsByTagName("persistence-unit");
			for (int i = 0; i < units.getLength(); i++) {
				Element unit = (Element) units.item(i);
				String name = unit.getAttribute("name");
				thread.setContextClassLoader(loader);
				EntityManagerFactory emf = provider.createContainerEntityManagerFactory(unitInfo(unit, loader), null);
				Hashtable<String, Object> props = new Hashtable<>();
				props.put("osgi.unit.name", name);
				props.put(TenantStandIn.PID_KEY, tenantPid);
				context.registerService(EntityManager.class, threadBound(emf, loader), props);
			}
		} catch (Exception e) {
			throw new IllegalStateException("persistence units of " + bundle.getSymbolicName(), e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	/** An EntityManager that forwards each call to the calling thread's own EntityManager. */
	private static EntityManager threadBound(EntityManagerFactory emf, ClassLoader loader) {
		ThreadLocal<EntityManager> local = new ThreadLocal<>();
		return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(), new Class[] {EntityManager.class},
				(proxy, method, args) -> {
					EntityManager em = local.get();
					if (em == null || !em.isOpen()) {
						em = emf.createEntityManager();
						local.set(em);
					}
					Thread thread = Thread.currentThread();
					ClassLoader previous = thread.getContextClassLoader();
					thread.setContextClassLoader(loader);
					try {
						return method.invoke(em, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					} finally {
						thread.setContextClassLoader(previous);
					}
				});
	}

	private static PersistenceUnitInfo unitInfo(Element unit, ClassLoader loader) throws IOException {
		List<String> classes = new ArrayList<>();
		NodeList nodes = unit.getElementsByTagName("class");
		for (int i = 0; i < nodes.getLength(); i++) classes.add(nodes.item(i).getTextContent().trim());
		Properties props = new Properties();
		nodes = unit.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element p = (Element) nodes.item(i);
			props.put(p.getAttribute("name"), p.getAttribute("value"));
		}
		// the classes are listed: the provider scans an empty root
		URL root = Files.createTempDirectory("unit").toUri().toURL();
		// A JPA container passes the unit's transaction-type, mapping-file, jar-file,
		// shared-cache-mode and validation-mode elements on to the provider. This
		// PersistenceUnitInfo reads only the name, class and property elements: the others get
		// fixed values, and excludeUnlistedClasses is true whatever the file says.
		return (PersistenceUnitInfo) Proxy.newProxyInstance(PersistenceUnitInfo.class.getClassLoader(), new Class[] {PersistenceUnitInfo.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getPersistenceUnitName": return unit.getAttribute("name");
					case "getTransactionType": return PersistenceUnitTransactionType.RESOURCE_LOCAL;
					case "getManagedClassNames": return classes;
					case "excludeUnlistedClasses": return true;
					case "getProperties": return props;
					// The JPA contract has getNewTempClassLoader return a new temporary loader,
					// but this one returns the bundle's own loader.
					case "getClassLoader": case "getNewTempClassLoader": return loader;
					case "getMappingFileNames": case "getJarFileUrls": return new ArrayList<>();
					case "getPersistenceUnitRootUrl": return root;
					case "getPersistenceXMLSchemaVersion": return "2.0";
					case "getSharedCacheMode": return SharedCacheMode.UNSPECIFIED;
					case "getValidationMode": return ValidationMode.NONE;
					default: return null;
					}
				});
	}
}
