// Stand-in for the Amdatu multitenant run time: one tenant, registered as a Tenant service with its PID.
package stubs.amdatu;

import org.amdatu.multitenant.Tenant;

public class TenantStandIn implements Tenant {
	public static final String PID_KEY = "org.amdatu.tenant.pid";

	private final String pid;

	public TenantStandIn(String pid) {
		this.pid = pid;
	}

	public String getPID() {
		return pid;
	}
}
