package com.calterex.mesh;

import com.calterex.mesh.sensor.SensorValue;

/**
 * This class allows the user to control the sensor models.
 */
public final class SensorModelApi {
	/** The model number associated to these models. */
    public static int MODEL_NUMBER = 0x0004;
    
    /** The max length of the sensor value. */
    public static int MAX_LENGTH_SENSOR_VALUES = 4;


    /**
	 * Queues up a request to read the value of one or two sensor types on a remote device.
     *
	 * @param deviceId The address of the device to read from.
     * @param type1 The first type to read. Must not be null.
     * @param type2 The second type to read, or null.
     * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int getValue(int deviceId, SensorValue.SensorType type1, SensorValue.SensorType type2) {
		MeshService.checkDeviceId(deviceId);

        if(type1 == null) {
            throw new IllegalArgumentException("type1 value is mandatory.");
        }
        int size = 8+2 + (type2 == null ? 0 : 2) + 1; // 8=header, 2=type1 uint16, 2=type2 uint16, 1=messId

		Packet p = McpHandler.getInstance().createPacket(size, (byte)0x27, McpHandler.getInstance().getLocalAddress(), deviceId);
		
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setInt(type1.ordinal(), 8, 2, true); 
		if(type2 != null) {
            p.setInt(type2.ordinal(), 10, 2, true);
        }

		p.setByte(McpHandler.getInstance().nextMessageId(), size - 1);

		return McpHandler.getInstance().queueSend(p, 8, null, MeshService.MESSAGE_SENSOR_VALUE);
	}

	/**
	 * Sets the value of the sensor. One or two sensor values can be set.
	 * 
	 * @param deviceId The address of the device to set.
	 * @param value1 This specifies the sensor to set.
	 * @param value2 This specifies the second sensor to set in pair with value1. (could be null).
	 * @param ack If true, the remote device will acknowledge the request. If false, no
	 *            acknowledgement will be sent.
     * @returns A sequence number to provide an identifier for request callbacks, or 0
     * if no acknowledgement was requested.
	 */
	public static int setValue(int deviceId, SensorValue value1, SensorValue value2, boolean ack) {
		MeshService.checkDeviceId(deviceId);

		if(value1 == null || value1.getLength() < 1 || value1.getLength() > MAX_LENGTH_SENSOR_VALUES || value1.getType().length != 2){
			throw new IllegalArgumentException("Sensor value1 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES);
		}
		
		if(value2 != null && (value2.getLength() < 1 || value2.getLength() > MAX_LENGTH_SENSOR_VALUES || value2.getType().length != 2)){
			throw new IllegalArgumentException("Sensor value2 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES + " or null.");
		}
		
		// 8=header, sensortype1 2, sensor1 number bytes transferred, + (sensortype2 2, sensor2 number bytes transferred), 1=messId if ack
		int size = 8 + 2 + value1.getLength() + (value2 == null ? 0 : 2 + value2.getLength()) + (ack ? 1 : 0);
		
		// If ack use the MsgOp otherwise use a MultiOp.
		Packet p = McpHandler.getInstance().createPacket(size, ack ? (byte) 0x25 : (byte) 0x26, McpHandler.getInstance().getLocalAddress(), deviceId);
		
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}
		
		p.setBytes(value1.getType(), 0, 8, 2, false);
		p.setBytes(value1.getValue(), 0, 10, value1.getValue().length, false);
		
		if(value2 != null) {
            p.setBytes(value2.getType(), 0, value1.getValue().length + 10, 2, false);
            p.setBytes(value2.getValue(), 0, value1.getValue().length + 10 + 2, value2.getValue().length, false);
        }
		
		// If ack use queueSend, otherwise no ack needed.
		if (ack) {
			// If ack need to add messId to the end of the packet.
			p.setByte(McpHandler.getInstance().nextMessageId(), 
					10 + value1.getLength() + (value2 == null ? 0 : 2 + value2.getLength()));
			return McpHandler.getInstance().queueSend(p, 8, null, MeshService.MESSAGE_SENSOR_VALUE);
		} else {
			McpHandler.getInstance().storePacket(p);
			return 0;
		}
	}

    /**
     * Queues up a request to read the remote device type(s), starting with the given type.
     *
     * @param deviceId The address of the device to read from.
     * @param type1 The first type to read.
     * @return A sequence number to provide an identifier for request callbacks.
     */
    public static int getTypes(int deviceId, SensorValue.SensorType type1) {
        MeshService.checkDeviceId(deviceId);
        int size = 8+2 + 1; // 8=header, 2=type1 uint16, 1=messId

        Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x20, McpHandler.getInstance().getLocalAddress(), deviceId);
        if (p.getSendsLeft() < 20) {
            p.setSendsLeft(20);
        }

        p.setInt(type1.ordinal(), 8, 2, true);
        p.setInt(McpHandler.getInstance().nextMessageId(), 10, 1, true);

        return McpHandler.getInstance().queueSend(p, 9, null, MeshService.MESSAGE_SENSOR_TYPES);
    }

    /**
	 * Sets the repetition interval for the specified sensor type to the given value.
	 *
	 * @param deviceId The address of the device to write to.
	 * @param type The sensor type to set.
	 * @param repInt The repetition interval for the sensor type.
	 * @returns A sequence number to provide an identifier for request callbacks.
	 */
	public static int setState(int deviceId, 
                               SensorValue.SensorType type,
			       int repInt) {
		MeshService.checkDeviceId(deviceId);
		int size = 8+4; // 8=header, 2=type uint16, 1=repInt, 1=messId
	
		Packet p = McpHandler.getInstance().createPacket(size, (byte)0x22, McpHandler.getInstance().getLocalAddress(), deviceId);
		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		p.setInt(type.ordinal(), 8, 2, true);
		p.setInt(repInt, 10, 1, true);

		p.setInt(McpHandler.getInstance().nextMessageId(), 11, 1, true);

		return McpHandler.getInstance().queueRequest(p, 0x24);
	}

	/**
	 * Queues up a request to read the state of a sensor type on a device.
     *
	 * @param deviceId The address of the device to read from.
	 * @param type The type of sensor on the device to read.
     * @return A sequence number to provide an identifier for request callbacks.
	 */
	public static int getState(int deviceId, SensorValue.SensorType type) {

		MeshService.checkDeviceId(deviceId);

		// 8=header, type 2 bytes uint16, 1 messId
		int size = 8 + 2 + 1;

		Packet p = McpHandler.getInstance().createPacket(size, (byte) 0x23, McpHandler
				                                                                    .getInstance()
				                                                                    .getLocalAddress(), deviceId);

		if (p.getSendsLeft() < 20) {
			p.setSendsLeft(20);
		}

		// Sensor type
		p.setInt(type.ordinal(), 8, 2, true);

		// Acknowledgement transaction identifier
		p.setInt(McpHandler.getInstance().nextMessageId(), 10, 1, true);

		return McpHandler.getInstance().queueRequest(p, 0x24);
    }
}
