package com.calterex.mesh;

/**
 * Thrown when an association cannot be started, e.g. while another one is in progress.
 */
public class AssociationFailedException extends RuntimeException {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new AssociationFailedException instance with the given message.
	 *
	 * @param message The description of the error that occurred.
	 */
	public AssociationFailedException(String message) {
		super(message);
	}
}
