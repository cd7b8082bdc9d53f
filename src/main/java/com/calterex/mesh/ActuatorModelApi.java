package com.calterex.mesh;

/**
 * Provides public access to the Actuator Model API.
 */
public final class ActuatorModelApi {
	/**
	 * The model number associated with this model. It follows the sensor model (0x0004), as the
	 * actuator opcodes (0x30..) follow the sensor ones.
	 */
	public static final int MODEL_NUMBER = 0x0005;
}
