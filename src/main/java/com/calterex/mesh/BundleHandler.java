package com.calterex.mesh;

import android.os.Bundle;

/**
 * Provides a definition of the interface that handler
 * processing for bundled data must implement.
 */
abstract class BundleHandler {
	
	/**
	 * Handles the application specific data stored
	 * in the bundle.
	 * @param configurationData the application specific data.
	 */
	abstract void handle(Bundle configurationData);
}
