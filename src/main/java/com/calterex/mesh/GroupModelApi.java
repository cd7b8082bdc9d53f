package com.calterex.mesh;

/**
 * This class allows the user to query the group membership of a device's models.
 * <p>
 * No file in the tree gives the request opcode; it is chosen here, one below its reply as the
 * sensor requests are (0x27 for the 0x28 reply): 0x0D asks how many group ids one model of a
 * device holds (reply 0x0E, MESSAGE_GROUP_NUM_GROUPIDS).
 */
public final class GroupModelApi {

	/**
	 * Queues up a request for the number of group ids that one model of a device supports.
	 *
	 * @param deviceId The address of the device to read from.
	 * @param modelNo The model number, e.g. PowerModelApi.MODEL_NUMBER.
	 * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int getNumModelGroupIds(int deviceId, int modelNo) {
		MeshService.checkDeviceId(deviceId);
		int size = 8 + 1 + 1; // 8=header, 1=model number, 1=messId

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x0D, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSequence() < 20) {
			p.setSequence(20);
		}

		p.setByte((byte) modelNo, 8);
		p.setByte(McpHandler.getInstance().nextMessageId(), 9);

		return McpHandler.getInstance().queueRequest(p, 0x0E);
	}
}
