package com.calterex.mesh;

/**
 * Provides public access to the Config Model API.
 */
public final class ConfigModelApi {
	/**
	 * The kinds of device information. The ordinal is the info type byte on the wire.
	 * No file in the tree gives these codes; they are chosen here, numbered from 0 in order of
	 * declaration as the package's other wire enums are, in the order the reply handler tests them.
	 */
	public enum DeviceInfo {
		/** Vendor id, product id and version. */
		VID_PID_VERSION,
		/** The device's appearance. */
		APPEARANCE
	}
}
