/*
 * Checked exception with a message; without one, the message is the class name.
 */
package teldato.hk.ingenium.model;

class IncorrectImageException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncorrectImageException(String msg) {
        super(msg);
    }

    public IncorrectImageException() {
        super("IncorrectImageException");
    }
}
