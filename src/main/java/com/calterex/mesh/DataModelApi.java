package com.calterex.mesh;

import android.os.Bundle;

/**
 * This class allows the user to send a block of data to a device, for what no model covers.
 * <p>
 * The data goes as a stream in the MCP:DATASTREAM state of McpStateMachine: a stream length of 0
 * (opcode 0x70) opens it, the device asks for each offset (0x72) and gets up to 8 bytes from there
 * (0x71), then the whole length (0x70) closes it, which the device acknowledges (0x72).
 */
public final class DataModelApi {

	/**
	 * Queues up a block of data to send to a device.
	 *
	 * @param deviceId The address of the device to send to.
	 * @param data The bytes to send.
	 * @return A sequence number to provide an identifier for request callbacks; MESSAGE_DATA_SENT
	 *         reports it once the device has the whole block.
	 */
	public static int sendData(int deviceId, byte[] data) {
		MeshService.checkDeviceId(deviceId);
		int size = 8 + 2; // 8=header, 2=stream length (0: the stream starts)

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x70, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		Bundle stream = new Bundle();
		stream.putByteArray("DATASTREAM", data);
		stream.putInt("DEVICEID", deviceId);

		return McpHandler.getInstance().queueSend(p, 3, stream, MeshService.MESSAGE_DATA_SENT);
	}
}
