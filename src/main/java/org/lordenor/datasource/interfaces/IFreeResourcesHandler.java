package org.lordenor.datasource.interfaces;

import org.lordenor.datasource.DSRequest;

/**
 * Declares two resource-release hooks, each taking a DSRequest: one per request, one per queue.
 */
public interface IFreeResourcesHandler {
  void freeResources(DSRequest dsRequest)
    throws Exception;
  
  void freeQueueResources(DSRequest dsRequest)
    throws Exception;
}
