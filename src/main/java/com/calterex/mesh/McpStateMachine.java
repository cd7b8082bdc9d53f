/*
 * Drives the client side of MCP transactions for one request. The constructor maps each state to
 * the op-codes it accepts and the PacketHandler that processes them, and the RequestThread base
 * sends each incoming packet, by the key from computeKey, to a handler of the current state.
 * Handlers read fixed packet offsets: a number that onResend rewrites in bytes 0–2, the source
 * device at 3–4, the op-code at 7 and the payload from 8. Each handler posts its result to the
 * reply Handler as a Message whose Bundle carries MESHREQUESTID, then returns either a reply
 * packet for the caller to send or null. Streaming in both directions shares streamOffset and
 * expectedSqn, which configure zeroes for each new request, and notifyFinished ends a transaction.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calterex.mesh.sensor.DesiredAirTemperature;
import com.calterex.mesh.sensor.InternalAirTemperature;
import com.calterex.mesh.sensor.SensorValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An implementation of the mesh state machine to handle
 * replies from the MCP.  Handlers get registered with a state
 * to allow us to evolve the state of the state machine at a
 * wire protocol level as well as providing the entry points
 * to capture the actual underlying data that we want to
 * convey across the mesh.
 * 
 * The streaming data variables are stored as members of this class.
 */
final class McpStateMachine extends RequestThread {
	
	/**
	 * Custom handlers to manage this state machine.
	 */
	private final PacketHandler streamLengthHandler = new StreamLengthHandler();
	private final PacketHandler streamDataHandler = new StreamDataHandler();
	private final PacketHandler receiveDataHandler = new ReceiveDataHandler();
	private final PacketHandler streamSendHandler = new StreamSendHandler();
	private final BundleHandler streamStartHandler = new StreamStartHandler();
	private final PacketHandler streamAckHandler = new StreamAckHandler();
	private final PacketHandler deviceInfoHandler = new DeviceInfoHandler();
	private final PacketHandler sensorValueHandler = new SensorValueHandler();
	private final PacketHandler actuatorValueHandler = new ActuatorValueHandler();
	private final PacketHandler sensorTypesHandler = new SensorTypesHandler();
	private final PacketHandler actuatorTypesHandler = new ActuatorTypesHandler();
	
	/**
	 * Storage for offset pointer maintained by the state
	 * machinery.  This is used for handling buffering/streaming.
	 */
	private int streamOffset;
	
	/**
	 * Storage to persist the sequence number over discrete
	 * accesses to the actual data payload.
	 */
	private int expectedSqn;
	
	McpStateMachine(int rxDeviceId, long machineId, Handler completionHandler) {
		super(2, rxDeviceId, machineId, completionHandler);
		
		// IDLE and STREAM RX both register the same streamLengthHandler and streamDataHandler
		// objects, so incoming stream length and data packets are handled in either state and
		// share one expectedSqn.
		addState(2, "MCP: IDLE").putHandler((byte) 112, streamLengthHandler).putHandler((byte) 115, receiveDataHandler).putHandler((byte) 113, streamDataHandler).putHandler((byte) 38, sensorValueHandler);
		// DATASTREAM is the outgoing-stream state: its bundle handler runs StreamStartHandler with
		// the request data, and each op-code 114 packet is answered with the next chunk by
		// streamSendHandler.
		addState(3, "MCP:DATASTREAM").putHandler((byte) 114, streamSendHandler).setListener(streamStartHandler).markReady();
		// StreamSendHandler enters FLUSH END once every chunk is sent; the same op-code 114 then
		// reaches streamAckHandler instead, because handler lookup depends on the current state.
		addState(6, "MCP:FLUSH END").putHandler((byte) 114, streamAckHandler);
		// Each addStateWithProcessor state accepts a single reply op-code and hands it to a handler
		// that posts one result and calls notifyFinished.
		addStateWithProcessor(7, "MCP:CONFIG GET INFO", MeshService.MESSAGE_CONFIG_DEVICE_INFO).putHandler((byte) 12, deviceInfoHandler);
		addState(4, "MCP: STREAM RX").putHandler((byte) 112, streamLengthHandler).putHandler((byte) 113, streamDataHandler).markReady();
		addStateWithProcessor(8, "MCP: WAIT SENSOR VALUE", MeshService.MESSAGE_SENSOR_VALUE).putHandler((byte) 40, sensorValueHandler);
		addStateWithProcessor(10,  "MCP: WAIT ACTUATOR VALUE", MeshService.MESSAGE_ACTUATOR_VALUE_ACK).putHandler((byte) 52, actuatorValueHandler);
		addStateWithProcessor(9, "MCP: WAIT SENSOR TYPES", MeshService.MESSAGE_SENSOR_TYPES).putHandler((byte) 33, sensorTypesHandler);
		addStateWithProcessor(11, "MCP: WAIT ACTUATOR TYPES", MeshService.MESSAGE_ACTUATOR_TYPES).putHandler((byte) 49, actuatorTypesHandler);
	}

	/**
	 * Override the general state machine config in order
	 * to reset our members.
	 */
	@Override
	void configure(int rxDeviceId, long machineId) {
		// The base reset runs first, then both stream counters are zeroed, so a reused machine
		// does not resume a previous stream's offset or expected sequence.
		super.configure(rxDeviceId, machineId);
		streamOffset = 0;
		expectedSqn = 0;
	}

	/**
	 * Converts a sensor from the byte array form in a packet to our
	 * field form of SensorType.
	 * @param value the byte array to convert.
	 * @return the enum sensor type, or null if the value is not a known type.
	 */
	private SensorValue.SensorType parseSensorType(byte[] value) {
		// The two bytes are read little endian. value[1] is not masked, so a high byte of 0x80 or
		// more sign-extends to a negative number, which the range check rejects. Example: {0x01,
		// 0x00} gives 1 and returns values()[1].
		int intForm = (value[1] << 8) | (value[0] & 0xFF);
		SensorValue.SensorType[] types = SensorValue.SensorType.values();
		// Any value outside the enum's ordinals yields null, which the type-list handlers treat as
		// unknown and skip.
		if (intForm < 0 || intForm >= types.length) {
			return null;
		}
		return types[intForm];
	}

	/**
	 * Handles the raw data and converts it to the appropriate SensorValue.
	 * This returns null if it was unsuccessful.
	 * @param message the packet holding the sensor value.
	 * @param index the offset of the sensor type within the packet.
	 * @return the sensor value, or null.
	 */
	private SensorValue parseSensorValue(Packet message, int index) {
		// Each length check guards the reads that follow, so a short packet yields null instead of
		// reading past the end.
		if (message.getLength() < index + 2 /* 16-bit sensor type identifier. */) {
			return null;
		}
		// Types are matched by ordinal, so the wire value must equal the constant's position in
		// SensorType.
		int type = message.getInt(index, 2, true);
		if (SensorValue.SensorType.INTERNAL_AIR_TEMPERATURE.ordinal() == type) {
			/* Internal air temperature has an integer value. */
			if (message.getLength() < index + 2 /* 16-bit sensor type identifier. */ + 2 /* 16-bit signed temperature value. */) {
				return null;
			}
			// The signed 16-bit value follows the type at index + 2 and is divided by the class's
			// KELVIN_FACTOR before the float conversion.
			short value = message.getShort(index + 2, 2, true);
			return new InternalAirTemperature((float) (value / InternalAirTemperature.KELVIN_FACTOR));
		} else if (SensorValue.SensorType.DESIRED_AIR_TEMPERATURE.ordinal() == type) {
			/* Desired air temperature has an integer value. */
			if (message.getLength() < index + 2 /* 16-bit sensor type identifier. */ + 2 /* 16-bit signed temperature value. */) {
				return null;
			}
			short value = message.getShort(index + 2, 2, true);
			return new DesiredAirTemperature((float) (value / DesiredAirTemperature.KELVIN_FACTOR));
		} else {
			// Sensor types other than the two temperatures are not decoded here, so packets
			// carrying them produce no value.
			return null;
		}
	}

	/**
	 * Computes the key used to identify packets/transactions associated with this state machine.
	 * This is the op-code byte.  In the case of big OPCodes (top bit set), the two op-code
	 * bytes are used instead.
	 * @param message the incoming message
	 * @return the computed key.
	 */
	@Override
	protected int computeKey(Packet message) {
		// Byte 7 holds the op-code. Example: 0x26 gives key 38, which the IDLE state maps to
		// sensorValueHandler.
		int key = message.getByte(7);
		// When the top bit is set, the key becomes the two-byte value starting at offset 7, so the
		// second op-code byte takes part in matching.
		if((key & 0x80) == 0x80) {
			key = message.getInt(7, 2, false);
		}
		return key;
	}

	/**
	 * Specialization of the templated resend routine to invoke a local get
	 * transaction ID.  The MCP isn't like normal mesh, in that the client is
	 * expected to assign the correlation, rather than it occurring through the
	 * mesh.
	 * @param request the outgoing packet
	 */
	@Override
	protected void onResend(Packet request) {
		// Writes a new value from the worker's nextSequence into the first three bytes before each
		// resend, so every attempt carries a fresh correlation number.
		request.setLong(McpHandler.getInstance().nextSequence(), 0, 3, true);
	}

	/**
	 * Tells the client which message was expected when the request expired.
	 */
	@Override
	void onExpired() {
		int expectedMessage;
		// In state 1 the expected op-code is looked up through McpMessageProcessor from
		// getExpectedOp. In any other state it is the client response code set for this request.
		if (getStateId() == 1) {
			expectedMessage = McpMessageProcessor.getHandler(getExpectedOp()).getMessageCode();
		} else {
			expectedMessage = getClientResponse();
		}
		Bundle data = new Bundle();
		// Message code 201 carries the expiry report, with the device and request IDs so the
		// client can match it to its request.
		Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_TIMEOUT);
		data.putInt("EXPECTEDMESSAGE", expectedMessage);
		data.putInt("DEVICEID", getRxDeviceId());
		data.putInt("MESHREQUESTID", getUniqueHandle());
		message.setData(data);
		message.sendToTarget();
	}
	
	/**
	 * Tells the client that the request was cancelled.
	 */
	@Override
	void onCancelled() {
		Bundle data = new Bundle();
		// The cancellation report, code 225, carries only the request ID.
		Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_TRANSACTION_CANCELLED);
		data.putInt("MESHREQUESTID", getUniqueHandle());
		message.setData(data);
		message.sendToTarget();
	}
		
	/**
	 * Handler for the set stream length transactions.
	 * Acknowledges the length, and either starts receiving
	 * the stream or reports that it has been received.
	 */
	private final class StreamLengthHandler extends PacketHandler {
		
		/**
		 * Reads the announced length from offset 8 and the sender from offset 3, and builds an
		 * op-code 114 reply echoing that length. A non-zero length equal to expectedSqn means
		 * every announced byte has arrived. A non-zero length larger than expectedSqn ends the
		 * transaction with no reply. A zero length, or one below expectedSqn, moves to STREAM RX
		 * and is stored in expectedSqn.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			int length = request.getInt(8, 2, true);
			int sourceDeviceId = request.getInt(3, 2, true);
			Packet response = McpHandler.getInstance().createPacket(10, (byte) 114, McpHandler.getInstance().getLocalAddress(), sourceDeviceId);
			response.setInt(length, 8, 2, true);
			if(length != 0 && length >= expectedSqn) {
				if(expectedSqn == length){
					// The whole stream has been received: tell the upper layer.
					notifyFinished();
					// Code 216 reports completion with the total length only; StreamDataHandler
					// has already posted the data chunk by chunk.
					Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_RECEIVE_STREAM_DATA_END);
					Bundle bundle = new Bundle();
					bundle.putInt("MESHREQUESTID", getUniqueHandle());
					bundle.putInt("DEVICEID", sourceDeviceId);
					bundle.putInt("DATALENGTH", length);
					message.setData(bundle);
					message.sendToTarget();
				} else {
					notifyFinished();
					// Returning null means no acknowledgement is sent for this length.
					response = null;
				}
			} else {
				setState(4);
				expectedSqn = length;
			}
			return response;
		}		
	}
	
	/**
	 * Handler for the stream data transactions.
	 * Takes data in - sends it up to the client - 
	 * and sends back an ack.
	 */
	private final class StreamDataHandler extends PacketHandler {

		/**
		 * Only the chunk whose offset at byte 8 equals expectedSqn is accepted; duplicate and
		 * out-of-order chunks are dropped without reaching the client.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			int sqn = request.getInt(8, 2, true);
			int sourceDeviceId = request.getInt(3, 2, true);
			if(sqn == expectedSqn) {
				// The payload runs from offset 10 to the end of the packet. Example: with
				// expectedSqn 0 and an 18-byte packet, 8 bytes are forwarded and expectedSqn
				// becomes 8.
				byte[] rawValue = request.getBytes(10, request.getLength() - 10, false);
				// Each accepted chunk is posted at once under code 214 with its offset as DATASQN,
				// and the client reassembles the stream from these.
				Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_RECEIVE_STREAM_DATA);
				Bundle bundle = new Bundle();
				expectedSqn += rawValue.length;
				bundle.putByteArray("DATA", rawValue);
				bundle.putInt("DATASQN", sqn);
				bundle.putInt("MESHREQUESTID", getUniqueHandle());
				bundle.putInt("DEVICEID", sourceDeviceId);
				message.setData(bundle);
				message.sendToTarget();
			}
			// Always reply to the MCP with the sqn number expected.
			Packet outgoing = McpHandler.getInstance().createPacket(10, (byte) 114, McpHandler.getInstance().getLocalAddress(), sourceDeviceId);
			// expectedSqn only advances on a match, so a dropped chunk produces repeated
			// acknowledgements of the same offset until the sender resends from there.
			outgoing.setInt(expectedSqn, 8, 2, true);
			return outgoing;
		}
	}

	/**
	 * Handler for receive data request.  Sends data
	 * received as a response up to the client.
	 */
	private final class ReceiveDataHandler extends PacketHandler {

		/**
		 * Takes everything from offset 8 to the end in one packet and posts it under code 215.
		 * Unlike stream data, there is no offset check and no acknowledgement packet.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			byte[] rawValue = request.getBytes(8, request.getLength() - 8, false);
			int sourceDeviceId = request.getInt(3, 2, true);
			Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_RECEIVE_BLOCK_DATA);
			Bundle bundle = new Bundle();
			bundle.putByteArray("DATA", rawValue);
			bundle.putInt("DEVICEID", sourceDeviceId);
			bundle.putInt("MESHREQUESTID", getUniqueHandle());
			message.setData(bundle);
			message.sendToTarget();
			notifyFinished();
			return null;
		}
	}
	
	/**
	 * Handler for sending the client data in response to
	 * a StreamAck command.  This sends the next chunk of
	 * data, or the stream length once all data is sent.
	 */
	private final class StreamSendHandler extends PacketHandler {

		/**
		 * The outgoing bytes come from the request bundle under DATASTREAM. Without them nothing
		 * can be sent, so the transaction is finished with no reply.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			Packet response;
			if(data == null || !data.containsKey("DATASTREAM")) {
				Log.e("Mesh:McpStateMachine", "Failed to get state data!");
				response = null;
				notifyFinished();
			} else {
				byte[] bundledData = data.getByteArray("DATASTREAM");
				int sourceDeviceId = request.getInt(3, 2, true);
				// The offset at byte 8 is the position the receiver asks for next, so a repeated
				// request repeats the same chunk.
				int offset = request.getInt(8, 2, true);
				if(offset < bundledData.length) {
					streamOffset = offset;
					// Chunks are at most 8 bytes. Example: with 20 bytes and a requested offset of
					// 16, chunk is 4, the packet is 14 bytes, the offset field holds 16, and bytes
					// 16 to 19 are copied in at offset 10.
					int chunk = Math.min(bundledData.length - streamOffset, 8);
					response = McpHandler.getInstance().createPacket(10 + chunk, (byte) 113, McpHandler.getInstance().getLocalAddress(), sourceDeviceId);
					response.setInt(streamOffset, 8, 2, true);
					response.setBytes(bundledData, streamOffset, 10, chunk, false);
				} else {
					// Once the requested offset reaches the data length, the total length is
					// announced with op-code 112 and the machine moves to FLUSH END, where
					// StreamAckHandler checks the next 114 reply.
					response = McpHandler.getInstance().createPacket(10, (byte) 112, McpHandler.getInstance().getLocalAddress(), sourceDeviceId);
					response.setInt(data.getByteArray("DATASTREAM").length, 8, 2, true);
					setState(6);
				}
			}
			return response;
		}
	}
	
	/**
	 * Handler for the actual data stream initiation.
	 * Resets the send offset and sets the state
	 * machine running.
	 */
	private class StreamStartHandler extends BundleHandler {

		/**
		 * Runs when the outgoing data arrives: sending restarts from offset zero and the machine
		 * is marked running.
		 */
		@Override
		void handle(Bundle data) {
			streamOffset = 0;
			setRunning(true);
		}
	}
	
	/**
	 * Handler for the final ack to flush the stream.  When the
	 * length returned by the MCP matches the sent data, the
	 * write is reported to the client.
	 */
	private class StreamAckHandler extends PacketHandler {

		/**
		 * Completes the write only when the length echoed at offset 8 equals the number of bytes
		 * sent. On a mismatch nothing is posted and this handler leaves the transaction
		 * unfinished.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			int bytesRead = request.getInt(8, 2, true);
			byte[] originalData= data.getByteArray("DATASTREAM");
			if(originalData != null && originalData.length == bytesRead) {
				notifyFinished();
				// The device ID comes from the request bundle, not from the packet, and the
				// original bytes are echoed back under the request's client response code.
				int deviceId = data.getInt("DEVICEID");
				Message reply = Message.obtain(getReplyHandler(), getClientResponse());
				Bundle writeResponse = new Bundle();
				writeResponse.putInt("MESHREQUESTID", getUniqueHandle());
				writeResponse.putInt("DEVICEID", deviceId);
				writeResponse.putByteArray("DATA", originalData);
				reply.setData(writeResponse);
				reply.sendToTarget();
			}
			return null;
		}
	}
	
	/**
	 * Handler for device info reads.  This is one shot - short data - so just copy
	 * it into the bundle, expressed in terms of raw bytes in arrays.
	 */
	private class DeviceInfoHandler extends PacketHandler {

		/**
		 * The info kind at offset 8 sets the layout of the rest: for VID_PID_VERSION, two-byte VID
		 * and PID at 9 and 11 and a four-byte version at 13; for APPEARANCE, a three-byte number
		 * at 9; for any other kind, an eight-byte number at 9.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			byte type = request.getByte(8);
			Bundle infoData = new Bundle();
			infoData.putInt("MESHREQUESTID", getUniqueHandle());
			infoData.putInt("DEVICEID", request.getInt(3, 2, true));
			infoData.putByte("DEVICEINFO", type);
			// Matching is by the ordinal of ConfigModelApi.DeviceInfo, so the wire byte must equal
			// the constant's position.
			if(type == (byte)ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
				byte[] vid = request.getBytes(9, 2, true);
				byte[] pid = request.getBytes(11, 2, true);
				byte[] version = request.getBytes(13, 4, true);
				infoData.putByteArray("VIDINFORMATION", vid);
				infoData.putByteArray("PIDINFORMATION", pid);
				infoData.putByteArray("VERSIONINFORMATION", version);
			} else if(type == (byte)ConfigModelApi.DeviceInfo.APPEARANCE.ordinal()) {
				infoData.putLong("DEVICEINFORMATION", request.getLong(9, 3, true));
			} else {
				infoData.putLong("DEVICEINFORMATION", request.getLong(9, 8, true));
			}
			notifyFinished();
			Message replyMessage = Message.obtain(getReplyHandler(), getClientResponse());
			replyMessage.setData(infoData);
			replyMessage.sendToTarget();
			return null;
		}
	}

	/**
	 * Handler for the sensor value transactions. Reports the sensor value to the
	 * replyer.
	 */
	private class SensorValueHandler extends PacketHandler {

		/**
		 * Values are parsed from offset 8. The second starts after the first's 2-byte type plus
		 * its getLength bytes. Example: a first value of length 2 puts the second type at offset
		 * 12.
		 */
		@Override
		Packet handle(Packet request, Bundle data) {
			SensorValue sensorValue1 = parseSensorValue(request, 8);
			if (sensorValue1 != null) {
				SensorValue sensorValue2 = parseSensorValue(request, 10 + sensorValue1.getLength());
				int deviceId = request.getInt(3, 2, true);

				Bundle bundle = new Bundle();
				Message message = Message.obtain(getReplyHandler(), MeshService.MESSAGE_SENSOR_VALUE);
				bundle.putInt("MESHREQUESTID", getUniqueHandle());
				bundle.putInt("DEVICEID", deviceId);
				bundle.putParcelable("SENSORVALUE1", sensorValue1);
				// The second value is optional and is added only when it parses. When the first
				// value does not parse, nothing is posted.
				if (sensorValue2 != null) {
					bundle.putParcelable("SENSORVALUE2", sensorValue2);
				}
				message.setData(bundle);
				message.sendToTarget();
			}

			// The request ends here whether or not a value was recognised.
			notifyFinished();
			return null;
		}
	}

	/**
	 * Handler for the actuator value transactions. Reports the actuator value
	 * to the replyer.
	 */
	private class ActuatorValueHandler extends PacketHandler {

		@Override
		Packet handle(Packet request, Bundle data) {
			// Only the actuator type at offset 8 is reported; no value bytes are read.
			int type = request.getInt(8, 2, true);
			int deviceId = request.getInt(3, 2, true);

			Bundle bundle = new Bundle();
			Message message = Message.obtain(getReplyHandler(), getClientResponse());
			bundle.putInt("DEVICEID", deviceId);
			bundle.putInt("MESHREQUESTID", getUniqueHandle());
			bundle.putInt("TYPE", type);
			message.setData(bundle);
			message.sendToTarget();
			notifyFinished();
			return null;
		}
	}

	/**
	 * Handler for retrieving supported sensor types.
	 */
	private class SensorTypesHandler extends PacketHandler {

		@Override
		Packet handle(Packet request, Bundle data) {
			// The last byte is excluded as the checksum and the rest is read as 2-byte entries. An
			// odd trailing byte is dropped by the integer division.
			byte[] types = request.getBytes(8, request.getLength() - 8 - 1 /* Checksum */, false);
			final int typesCount = types.length / 2;
			ArrayList<Integer> sensorTypes = new ArrayList<Integer>();
			for (int i = 0; i < typesCount; i++) {
				byte[] typeByte = Arrays.copyOfRange(types, i * 2, (i * 2) + 2);
				// Unknown codes are skipped, so TYPES may hold fewer entries than the packet, and
				// it stores enum ordinals.
				SensorValue.SensorType sensorType = parseSensorType(typeByte);
				if (sensorType != null) {
					sensorTypes.add(sensorType.ordinal());
				}
			}

			Bundle bundle = new Bundle();
			Message message = Message.obtain(getReplyHandler(), getClientResponse());
			bundle.putInt("MESHREQUESTID", getUniqueHandle());
			bundle.putIntegerArrayList("TYPES", sensorTypes);
			message.setData(bundle);
			message.sendToTarget();
			notifyFinished();
			return null;
		}
	}

	/**
	 * Handler for retrieving supported actuator types.
	 */
	private class ActuatorTypesHandler extends PacketHandler {

		@Override
		Packet handle(Packet request, Bundle data) {
			// Same layout as the sensor list. Actuator codes are decoded against the same
			// SensorType enum, so only codes within its range are kept.
			byte[] types = request.getBytes(8, request.getLength() - 8 - 1 /* Checksum */, false);
			final int typesCount = types.length / 2;
			ArrayList<Integer> actuatorTypes = new ArrayList<Integer>();
			for (int i = 0; i < typesCount; i++) {
				byte[] typeByte = Arrays.copyOfRange(types, i * 2, (i * 2) + 2);
				SensorValue.SensorType actuatorType = parseSensorType(typeByte);
				if (actuatorType != null) {
					actuatorTypes.add(actuatorType.ordinal());
				}
			}

			Bundle bundle = new Bundle();
			Message message = Message.obtain(getReplyHandler(), getClientResponse());
			bundle.putInt("MESHREQUESTID", getUniqueHandle());
			bundle.putIntegerArrayList("TYPES", actuatorTypes);
			message.setData(bundle);
			message.sendToTarget();
			notifyFinished();
			return null;
		}
	}
}
