package org.lordenor.datasource.interfaces;

/**
 * Declares success and failure hooks; each receives the request manager that the callback was
 * registered with.
 */
public interface IDataSourceRequestManagerCompletionCallback {
    void onSuccess(IDataSourceRequestManager dsRequestManager)
		      throws Exception;
    void onFailure(IDataSourceRequestManager dsRequestManager, boolean bolFailureHandled)
				      throws Exception;

}
