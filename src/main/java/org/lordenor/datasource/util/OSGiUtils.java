package org.lordenor.datasource.util;

import java.util.concurrent.TimeUnit;

import org.apache.felix.dm.tracker.ServiceTracker;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OSGiUtils
{
    
	/**
	 * Wait for the service to register itself.
	 *
	 * @param context bundle context used to look up the service
	 * @param cls class of the service to wait for
	 * @param filter an LDAP filter or null
	 * @param timeoutInMillis maximum service wait time, after which { @code null }
	 *                        reference is returned.
	 * @return started service
	 * @throws Exception
	 */
	public static <T> T waitForService(final BundleContext context, final Class<T> cls, final String filter,
			final long timeoutInMillis) throws Exception
	{
		// Polls every 10 ms and sleeps at least once even with zero timeout; returns null if no
		// service appears in time.
		final long end = System.currentTimeMillis() + timeoutInMillis;
		T sc;
		do
		{
			TimeUnit.MILLISECONDS.sleep(10);
			sc = OSGiUtils.getServiceInstance(context, cls, filter);
		}
		while (sc == null && System.currentTimeMillis() < end);
		return sc;
	}
	
	public static <T> T getServiceInstance(BundleContext context, final Class<T> cls, final String filter)
			throws Exception
	{
		final ServiceReference[] serviceRefs = context.getServiceReferences(cls.getName(), filter);
		if (serviceRefs == null || serviceRefs.length == 0)
		{
			return null;
		}
		// With several matches only the first returned reference is used.
		final T service = (T) context.getService(serviceRefs[0]);
		if (service == null)
		{
			return null;
		}
		return service;
	}

	public static <T> T getService(BundleContext bundleContext, Class<T> klazz, String filter) throws Exception {
		String filter_ = createFilterString(klazz, filter);
		ServiceTracker tracker = new ServiceTracker(bundleContext, bundleContext.createFilter(filter_), null);
		tracker.open();
		// Waits up to 10 seconds; the result is null on timeout, and the tracker is closed either
		// way.
		T bean = (T) tracker.waitForService(10000l);
		tracker.close();
		return bean;
	}

	public static String createFilterString(Class klazz, String filter) throws Exception {
		// The extra filter is appended as is, e.g. "(x=1)" gives (&(objectClass=a.B)(x=1)); a null
		// filter becomes the text "null".
		return String.format("(&(%s=%s)%s)", Constants.OBJECTCLASS, klazz.getName(), filter);
	}

	public static <T> T getService(BundleContext bundleContext, String filter_) throws InvalidSyntaxException, InterruptedException {
		ServiceTracker tracker = new ServiceTracker(bundleContext, bundleContext.createFilter(filter_), null);
		tracker.open();
		T bean = (T) tracker.waitForService(10000l);
		tracker.close();
		return bean;
	}
}
