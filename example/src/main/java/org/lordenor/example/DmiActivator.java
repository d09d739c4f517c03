package org.lordenor.example;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** Registers the DmiGreeter service for the tenant, as the datasource manager looks services up by tenant. */
public class DmiActivator implements BundleActivator {
	private static final String PID = "org.amdatu.tenant.pid";

	public void start(BundleContext context) throws Exception {
		// A Tenant service must already be registered. With none, tenant is null and start fails.
		ServiceReference<?> tenant = context.getServiceReference("org.amdatu.multitenant.Tenant");
		Hashtable<String, Object> props = new Hashtable<>();
		// The tenant pid is copied onto the greeter, so a lookup filtered by that pid finds it.
		props.put(PID, tenant.getProperty(PID));
		context.registerService(DmiGreeter.class, new DmiGreeterImpl(), props);
	}

	public void stop(BundleContext context) {
	}
}
