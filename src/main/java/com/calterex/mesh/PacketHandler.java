package com.calterex.mesh;

import android.os.Bundle;

/**
 * Provides a definition of the interface that handler
 * processing for incoming packets must implement.
 */
abstract class PacketHandler {
	
	/**
	 * Handles an incoming packet and generates an
	 * appropriate response.  The application specific
	 * data is stored in the bundle.
	 * @param incoming the packet, with all ownership
	 * of this packet transferred to this method.
	 * @param configurationData specified application specific
	 * data as required by the outcoming data extraction.  This
	 * allows general pass through of information held in stateful
	 * machines.
	 * @return the response to the incoming packet or
	 * null if there is no response.  It is the callers
	 * job to put this on the wire.
	 */
	abstract Packet handle(Packet incoming, Bundle configurationData);
}
