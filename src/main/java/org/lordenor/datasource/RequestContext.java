package org.lordenor.datasource;

/**
 * Per-request context information passed to server object invocations.
 */
public class RequestContext {
}
