/*
 * Declares the shared state of a request queue: named attributes, transaction policy, checks for
 * updates queued before a request, and registration of completion callbacks that receive this
 * manager.
 */
package org.lordenor.datasource.interfaces;

import org.lordenor.datasource.DSRequest;

public interface IDataSourceRequestManager {

    public Object getAttribute(String name);

    public int getTransactionPolicy();

    public boolean requestQueueIncludesUpdates();

    public boolean requestQueueIncludesPriorUpdate(DSRequest dsRequest);

    public void setAttribute(String varName, Object constant);

    public void registerCallback(IDataSourceRequestManagerCompletionCallback requestManagerCompletionCallback);

}
