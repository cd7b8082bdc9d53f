package com.calterex.mesh;

/**
 * This class allows the user to query the group membership of a device's models.
 * <p>
 * The request opcodes are one below their reply, as the sensor requests are (0x27 for the 0x28
 * reply): 0x0D asks how many group ids one model of a device holds (reply 0x0E,
 * MESSAGE_GROUP_NUM_GROUPIDS); 0x10 sets the group id in one slot of a model (reply 0x11,
 * MESSAGE_GROUP_MODEL_GROUPID, laid out as the request).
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
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setByte((byte) modelNo, 8);
		p.setByte(McpHandler.getInstance().nextMessageId(), 9);

		return McpHandler.getInstance().queueRequest(p, 0x0E);
	}

	/**
	 * Queues up a request that sets the group id in one slot of a device's model; the device then
	 * answers to that group address for that model. Group id 0 empties the slot.
	 *
	 * @param deviceId The address of the device to configure.
	 * @param modelNo The model number, e.g. PowerModelApi.MODEL_NUMBER.
	 * @param groupIndex The slot, from 0 to one below the model's number of group ids.
	 * @param groupId The group address to put in the slot.
	 * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int setModelGroupId(int deviceId, int modelNo, int groupIndex, int groupId) {
		MeshService.checkDeviceId(deviceId);
		int size = 8 + 1 + 1 + 1 + 2 + 1; // 8=header, 1=model number, 1=slot, 1=instance (0), 2=group id, 1=messId

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x10, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setByte((byte) modelNo, 8);
		p.setByte((byte) groupIndex, 9);
		p.setInt(groupId, 11, 2, true);
		p.setByte(McpHandler.getInstance().nextMessageId(), 13);

		return McpHandler.getInstance().queueRequest(p, 0x11);
	}
}
