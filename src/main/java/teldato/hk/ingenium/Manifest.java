package teldato.hk.ingenium;

/**
 * Wrapper class for the Manifest file
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cc.megaman.ingeniumblu2.permission.C2D_MESSAGE";
    }
}
