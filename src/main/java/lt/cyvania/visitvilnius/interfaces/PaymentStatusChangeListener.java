/*
 * Callback reporting a payment result code, 1 for success or 0 for error, with a time difference.
 */
package lt.cyvania.visitvilnius.interfaces;

public interface PaymentStatusChangeListener {
    public static final int SUCCESS_CODE = 1;
    public static final int ERROR_CODE = 0;

    public void onStatusChanged(int code, long timeDiff);
}
