package com.calterex.mesh;

/**
 * This class allows the user to read the version of a device's firmware.
 * <p>
 * The request opcode is one below its reply, as the sensor requests are (0x27 for the 0x28
 * reply): 0x78 asks for the firmware version (reply 0x79, MESSAGE_FIRMWARE_VERSION, with the
 * major and minor numbers).
 */
public final class FirmwareModelApi {

	/**
	 * Queues up a request for the firmware version of a device.
	 *
	 * @param deviceId The address of the device to read from.
	 * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int getVersionInfo(int deviceId) {
		MeshService.checkDeviceId(deviceId);
		int size = 8 + 1; // 8=header, 1=messId

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x78, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setByte(McpHandler.getInstance().nextMessageId(), 8);

		return McpHandler.getInstance().queueRequest(p, 0x79);
	}
}
