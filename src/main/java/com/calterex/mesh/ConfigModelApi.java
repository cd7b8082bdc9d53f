package com.calterex.mesh;

/**
 * Provides public access to the Config Model API.
 * <p>
 * A request that has a reply is one below its reply, as the sensor requests are (0x27 for the
 * 0x28 reply): 0x0B asks for one kind of device information (reply 0x0C,
 * MESSAGE_CONFIG_DEVICE_INFO). 0x08 resets a device, which then forgets its device id and the
 * network key; it has no reply.
 */
public final class ConfigModelApi {
	/**
	 * The kinds of device information. The ordinal is the info type byte on the wire.
	 * They are numbered from 0 in order of declaration, as the package's other wire enums are, in
	 * the order the reply handler tests them.
	 */
	public enum DeviceInfo {
		/** Vendor id, product id and version. */
		VID_PID_VERSION,
		/** The device's appearance. */
		APPEARANCE,
		/** The models the device supports, model n as bit n (models 0 to 63). */
		MODEL_LOW
	}

	/**
	 * Queues up a request for one kind of information from a device.
	 *
	 * @param deviceId The address of the device to read from.
	 * @param info The kind of information to read.
	 * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int getInfo(int deviceId, DeviceInfo info) {
		MeshService.checkDeviceId(deviceId);
		int size = 8 + 1 + 1; // 8=header, 1=info type, 1=messId

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x0B, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setByte((byte) info.ordinal(), 8);
		p.setByte(McpHandler.getInstance().nextMessageId(), 9);

		return McpHandler.getInstance().queueSend(p, 7, null, MeshService.MESSAGE_CONFIG_DEVICE_INFO);
	}

	/**
	 * Resets a device: it forgets its device id and the network key, and can be associated again.
	 * No acknowledgement is sent.
	 *
	 * @param deviceId The address of the device to reset.
	 */
	public static void resetDevice(int deviceId) {
		MeshService.checkDeviceId(deviceId);

		Packet p = McpHandler.getInstance().createPacket(8, (byte) 0x08, McpHandler.getInstance().getLocalAddress(), deviceId);

		McpHandler.getInstance().storePacket(p);
	}
}
