package com.calterex.mesh;

/**
 * Provides a public static API to the Ping Model, which is used to check that a
 * device is responding to commands.
 */
public final class PingModelApi {

    /**
     * The maximum length of ping data.
     */
    public static final int MAX_PING_DATA_LENGTH = 4;
    
    /**
     * The model number.
     */
    public static final int MODEL_NUMBER = 0x000C;

	/**
     * Queues up a ping request to a specified device. When the request is sent, an appropriate
     * callback is issued to indicate the success or failure of the request.
     *
	 * @param deviceId The device id to ping.
	 * @param pingData Arbitrary data, up to {@link #MAX_PING_DATA_LENGTH} bytes in length, that
	 * will be looped back in the ping response.
	 * @param rspTTL Specifies the time-to-live to be applied to ping replies.
	 * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int ping(int deviceId, byte[] pingData, byte rspTTL) {

        MeshService.checkDeviceId(deviceId);

        if (pingData == null || pingData.length == 0 || pingData.length > MAX_PING_DATA_LENGTH) {
            throw new IllegalArgumentException("Invalid data field.");
        }

		Packet p = McpHandler.getInstance().createPacket(14, (byte)0x82, McpHandler.getInstance().getLocalAddress(), deviceId);
		p.setByte((byte)0x00, 8); // modelNo
		p.setBytes(pingData, 0, 9, Math.min(pingData.length, MAX_PING_DATA_LENGTH), true);
		p.setByte(rspTTL, 13);

		return McpHandler.getInstance().queueRequestKey(p, (byte)0x82, (byte)1);
	}
}
