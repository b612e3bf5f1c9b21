/*
 * Callback reporting that something was switched to checked or unchecked.
 */
package lt.cyvania.visitvilnius.interfaces;

public interface CheckableStateChangeListener {
    void onStateChanged(boolean checked);
}
