/*
 * Declares the app's two custom permission names as string constants for use in code.
 */
package lt.cyvania.visitvilnius;

public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION = "lt.cyvania.visitvilnius.PAYMENT_BROADCAST_PERMISSION";
        public static final String MAPS_RECEIVE = "lt.cyvania.visitvilnius.permission.MAPS_RECEIVE";
    }
}
