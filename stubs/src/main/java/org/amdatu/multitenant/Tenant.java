// Stand-in for the Amdatu multitenant API (not served by any registry): only the member this project calls.
package org.amdatu.multitenant;

public interface Tenant {

	String getPID();
}
