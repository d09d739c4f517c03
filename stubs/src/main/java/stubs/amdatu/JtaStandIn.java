// Stand-in for the Amdatu JTA run time: each service registered with the property
// transactional=<interface> is published again under that interface (with the service's
// properties and the tenant's PID) through a proxy that runs each call in a transaction of its
// module's EntityManager: begin, commit, roll back on an exception. A call made while that
// EntityManager's transaction is already active runs inside it.
package stubs.amdatu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class JtaStandIn implements ServiceListener {
	private static final String TRANSACTIONAL = "transactional";

	private final BundleContext context;
	private final String tenantPid;
	private final Map<ServiceReference<?>, ServiceRegistration<?>> published = new ConcurrentHashMap<>();
	private final Map<Object, EntityManager> entityManagers = new ConcurrentHashMap<>();

	public JtaStandIn(BundleContext context, String tenantPid) throws InvalidSyntaxException {
		this.context = context;
		this.tenantPid = tenantPid;
		String filter = "(" + TRANSACTIONAL + "=*)";
		context.addServiceListener(this, filter);
		ServiceReference<?>[] refs = context.getAllServiceReferences(null, filter);
		if (refs != null) for (ServiceReference<?> ref : refs) publish(ref);
	}

	public void serviceChanged(ServiceEvent event) {
		ServiceReference<?> ref = event.getServiceReference();
		if (event.getType() == ServiceEvent.REGISTERED) {
			publish(ref);
		} else if (event.getType() == ServiceEvent.UNREGISTERING) {
			ServiceRegistration<?> reg = published.remove(ref);
			if (reg != null) reg.unregister();
		}
	}

	private void publish(ServiceReference<?> ref) {
		try {
			Class<?> iface = ref.getBundle().loadClass((String) ref.getProperty(TRANSACTIONAL));
			Object target = context.getService(ref);
			Set<Class<?>> types = new LinkedHashSet<>();
			types.add(iface);
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Class<?> i : c.getInterfaces()) types.add(i);
			}
			Object unit = ref.getProperty("osgi.unit.name") != null ? ref.getProperty("osgi.unit.name") : ref.getProperty("module");
			Object proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), types.toArray(new Class[0]),
					(p, method, args) -> invoke(unit, target, method, args));
			Hashtable<String, Object> props = new Hashtable<>();
			for (String key : ref.getPropertyKeys()) props.put(key, ref.getProperty(key));
			props.remove(TRANSACTIONAL);
			props.remove(Constants.OBJECTCLASS);
			props.remove(Constants.SERVICE_ID);
			props.put(TenantStandIn.PID_KEY, tenantPid);
			published.put(ref, context.registerService(iface.getName(), proxy, props));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object invoke(Object unit, Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		EntityManager em = entityManagers.computeIfAbsent(unit, this::entityManager);
		EntityTransaction tx = em == null ? null : em.getTransaction();
		// The TxType of the Transactional annotation is never read. A call made during an active
		// transaction joins it, where JTA's REQUIRES_NEW would suspend that transaction and start
		// another. The transactions are also resource-local EntityTransactions of the
		// EntityManager, not JTA ones.
		boolean own = tx != null && !tx.isActive();
		if (own) tx.begin();
		try {
			Object result = method.invoke(target, args);
			if (own) {
				if (tx.getRollbackOnly()) tx.rollback();
				else tx.commit();
			}
			return result;
		} catch (InvocationTargetException e) {
			if (own && tx.isActive()) tx.rollback();
			throw e.getCause();
		} finally {
			if (own) em.clear();
		}
	}

	/** The unit's EntityManager service, looked up once it is there (each thread has its own behind it). */
	private EntityManager entityManager(Object unit) {
		try {
			ServiceReference<?>[] refs = context.getAllServiceReferences(EntityManager.class.getName(),
					"(&(osgi.unit.name=" + unit + ")(" + TenantStandIn.PID_KEY + "=" + tenantPid + "))");
			return refs == null ? null : (EntityManager) context.getService(refs[0]);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
