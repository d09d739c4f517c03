package org.lordenor.datasource;

/**
 * An instance of this interface signals that instances of the implementing type
 * should NOT be automatically adapted to other types.
 */

public interface IDoNotAdapt {
	// marker interface
}
