package com.calterex.mesh;

/**
 * Provides public access to the Switch Model API.
 */
public final class SwitchModelApi {
	/** The model number associated with this model. */
    public static final int MODEL_NUMBER = 0x0015;
}
