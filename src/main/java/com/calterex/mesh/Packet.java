/*
 * Holds a packet's bytes together with its send metadata: protocol, sends left, timeout, RSSI, TTL
 * and a packet ID. It can be passed through an Android Parcel. Each byte-array constructor copies
 * its input, takes its send count and timeout from MeshTransport when built, and draws its ID from
 * a shared counter unless one is given. Multi-byte reads and writes go to ByteUtils, while single
 * bytes and raw copies go straight to the array.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The packet class is for internal use only. It encapsulates bytes received and sent by
 * the mesh stack and provides helper methods for reading, storing and retrieving data.
 */
final class Packet implements Parcelable {

	/**
	 * Shared by every instance. The first packet built with a counter ID gets 1, because
	 * incrementAndGet runs before use.
	 */
	private static AtomicLong packetCounter = new AtomicLong(0);

	static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {

		@Override
		public Packet createFromParcel(Parcel in) {
			return new Packet(in);
		}

		@Override
		public Packet[] newArray(int size) {
			return new Packet[size];
		}
	};

	/**
	 * The ordinal is what writeToParcel stores and the Parcel constructor indexes back, so
	 * reordering these constants breaks round trips.
	 */
	protected static enum ProtocolId {
		UNKNOWN, MTL, MASP, MCP
	};

	private ProtocolId protocolId;
	private int sendsLeft;
	private long timeoutMillis;
	private int rssi;
	private byte[] data;
	/**
	 * Stays 0 unless the five-argument constructor sets it. There the byte is sign-extended, so
	 * (byte)0xC8 is stored as -56.
	 */
	private int ttl;
	private long packetId;

	Packet(ProtocolId id, int length) {

		protocolId = id;
		data = new byte[length];
		// A snapshot taken at construction; later changes to the transport settings do not reach
		// this packet.
		sendsLeft = MeshTransport.getInstance().getSendCount();
		timeoutMillis = MeshTransport.getInstance().getTimeoutMillis();
		rssi = 0;
		packetId = packetCounter.incrementAndGet();
	}

	Packet(ProtocolId id, byte[] bytes, int rssi) {

		protocolId = id;
		data = new byte[bytes.length];
		// Copied so later changes to the caller's array do not reach the packet.
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		sendsLeft = MeshTransport.getInstance().getSendCount();
		timeoutMillis = MeshTransport.getInstance().getTimeoutMillis();
		this.rssi = rssi;
		packetId = packetCounter.incrementAndGet();
	}

	Packet(ProtocolId id, byte[] bytes, int rssi, byte ttl, long packetId) {

		protocolId = id;
		data = new byte[bytes.length];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		sendsLeft = MeshTransport.getInstance().getSendCount();
		timeoutMillis = MeshTransport.getInstance().getTimeoutMillis();
		this.rssi = rssi;
		this.ttl = ttl;
		// The given ID is used as-is and the counter does not advance, so two packets can share an
		// ID.
		this.packetId = packetId;
	}

	Packet(Parcel in) {

		// Fields must be read in the same order writeToParcel writes them: protocol, data, sends,
		// timeout, RSSI, ID, then TTL.
		protocolId = ProtocolId.values()[in.readInt()];
		data = in.createByteArray();
		sendsLeft = in.readInt();
		timeoutMillis = in.readLong();
		rssi = in.readInt();
		packetId = in.readLong();
		ttl = in.readInt();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(protocolId.ordinal());
		dest.writeByteArray(data);
		dest.writeInt(sendsLeft);
		dest.writeLong(timeoutMillis);
		dest.writeInt(rssi);
		dest.writeLong(packetId);
		dest.writeInt(ttl);
	}

	ProtocolId getProtocolId() {

		return protocolId;
	}

	int getSendsLeft() {

		return sendsLeft;
	}

	void setSendsLeft(int sendsLeft) {

		this.sendsLeft = sendsLeft;
	}

	long getTimeoutMillis() {
		return timeoutMillis;
	}

	int getRssi() {
		return rssi;
	}

	int getTtl() {
		return ttl;
	}

	long getPacketId() {
		return packetId;
	}

	int decrementSendsLeft() {

		// Floors at zero. A packet with 1 send left returns 0, and calling again still returns 0.
		if (sendsLeft > 0) {

			sendsLeft--;
		}

		return sendsLeft;
	}

	int getLength() {

		return data.length;
	}

	void writeBytes(byte[] src, int srcOffset, int targetOffset, int length) {

		// Raw copy with no byte reversal; out-of-range offsets throw IndexOutOfBoundsException.
		System.arraycopy(src, srcOffset, data, targetOffset, length);
	}

	byte[] copyData() {

		byte[] copy = new byte[data.length];
		// Returns a separate array, so changing it does not touch the packet.
		System.arraycopy(data, 0, copy, 0, copy.length);
		return copy;
	}

	void readBytes(int offset, byte[] dest, int destOffset, int length) {

		System.arraycopy(data, offset, dest, destOffset, length);
	}

	byte getByte(int index) {

		return data[index];
	}

	short getShort(int offset, int length, boolean littleEndian) {

		return ByteUtils.readShort(data, offset, length, littleEndian);
	}

	int getInt(int offset, int length, boolean littleEndian) {

		return ByteUtils.readInt(data, offset, length, littleEndian);
	}

	long getLong(int offset, int length, boolean littleEndian) {

		return ByteUtils.readLong(data, offset, length, littleEndian);
	}

	byte[] getBytes(int offset, int length, boolean reverse) {

		byte[] ret = new byte[length];
		System.arraycopy(data, offset, ret, 0, length);

		// Reverses after copying, so bytes 01 02 03 come back as 03 02 01 while the stored data
		// stays unchanged.
		if (reverse) {

			ByteUtils.reverseBytes(ret);
		}

		return ret;
	}

	void setByte(byte value, int index) {

		data[index] = value;
	}

	void setLong(long value, int offset, int length, boolean littleEndian) {

		ByteUtils.writeLong(value, data, offset, length, littleEndian);
	}

	void setInt(int value, int offset, int length, boolean littleEndian) {

		ByteUtils.writeInt(value, data, offset, length, littleEndian);
	}

	void setBytes(byte[] value, int valueOffset, int packetOffset, int length, boolean reverse) {

		ByteUtils.copyBytes(value, valueOffset, data, packetOffset, length, reverse);
	}
}
