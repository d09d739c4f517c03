/*
 * Checks that a CNXObjectPool set to block at maxActive 1 makes a second borrower wait, then hands
 * it the very object the first borrower returns. The factory makes plain Objects and accepts every
 * one as valid.
 */
package org.lordenor.datasource.pool;

import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.lordenor.datasource.interfaces.IDataSourceManager;

public class CNXObjectPoolTest {

	/** An exhausted pool that blocks hands an object returned meanwhile to the waiting borrower. */
	@Test(timeout = 10000)
	public void blockedBorrowerGetsAReturnedObject() throws Exception {
		Map config = new HashMap();
		config.put("whenExhaustedAction", "block");
		config.put("maxActive", 1);
		final CNXObjectPool pool = new CNXObjectPool(new CNXPoolableObjectFactory() {
			public Object makeObject() { return new Object(); }
			public Object makeUnpooledObject() { return new Object(); }
			public void destroyObject(Object obj) {}
			public boolean validateObject(Object obj) { return true; }
			public void activateObject(Object obj) {}
			public void passivateObject(Object obj) {}
			public IPoolableObjectFactory newInstance(IDataSourceManager dataSourceManager, Object config) { return this; }
		}, config);
		Object first = pool.borrowObject();
		// The one-element array lets the thread publish its result, and join() makes that write
		// visible to this thread.
		final Object[] second = new Object[1];
		Thread borrower = new Thread() {
			public void run() {
				try {
					second[0] = pool.borrowObject();
				} catch (Exception e) {
				}
			}
		};
		// The following loop polls until the borrower blocks, so the return lands while it waits;
		// an exception in the thread leaves second[0] null and fails the assert.
		borrower.start();
		while (borrower.getState() != Thread.State.WAITING && borrower.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		pool.returnObject(first);
		borrower.join();
		assertSame(first, second[0]);
	}
}
