package com.calterex.mesh;

/**
 * This provides static methods which allow the user to access the Power Model.
 */
public final class PowerModelApi {
	/**
	 * The 4 states that the power model can be set to.
	 */
	public enum PowerState {
        /** The off state. */
		OFF, 
		/** The on state. */
        ON, 
        /** The standby state. */
        STANDBY, 
        /** The state that the device is set to when it switches on from standby. */
        ON_FROM_STANDBY 
	};

	/** The model number associated with this model. */
    public static final int MODEL_NUMBER = 0x0013;

    /**
	 * Sets the power model state. When the request is sent an appropriate
	 * callback is issued to indicate the success or failure of the request.
	 * 
	 * @param deviceId The address of the device to write to.
	 * @param state The new Power state.
	 * @param ack If true, the remote device will acknowledge the request. If false, no
	 *            acknowledgement will be sent.
	 * @return A sequence number that will be included in any callback responses to identify the request.
	 */
	public static int setState(int deviceId, PowerState state, boolean ack) {

		MeshService.checkDeviceId(deviceId);

		int seqNum = 0;

		if (ack) {

			Packet p = McpHandler.getInstance().createPacket(11, (byte)0x89, McpHandler.getInstance().getLocalAddress(), deviceId);
			p.setByte((byte)0x01, 8); // Operation, 0x01 = set request
			p.setByte((byte)state.ordinal(), 9); // New on/off state
			p.setByte(McpHandler.getInstance().nextMessageId(), 10);

			seqNum = McpHandler.getInstance().queueRequestKey(p, (byte)0x89, (byte)5);

		} else {

			Packet p = McpHandler.getInstance().createPacket(10, (byte)0x89, McpHandler.getInstance().getLocalAddress(), deviceId);
        	p.setByte((byte)0x00, 8); // Operation, 0x00 = write unack
        	p.setByte((byte)state.ordinal(), 9); // New on/off state

			McpHandler.getInstance().storePacket(p);
		}

		return seqNum;
	}

	/**
	 * Gets the power model state. When the request is sent an appropriate
	 * callback is issued to indicate the success or failure of the request.
	 * 
	 * @param deviceId The address of the device to read from. 
	 * @return A sequence number that will be included in any callback responses to identify the request.
	 */
	public static int getState(int deviceId) {

		MeshService.checkDeviceId(deviceId);

		Packet p = McpHandler.getInstance().createPacket(10, (byte)0x89, McpHandler.getInstance().getLocalAddress(), deviceId);
    	p.setByte((byte)0x04, 8); // Operation, 0x04 = read request
    	p.setByte(McpHandler.getInstance().nextMessageId(), 9);

    	return McpHandler.getInstance().queueRequestKey(p, (byte)0x89, (byte)5);
	}
}
