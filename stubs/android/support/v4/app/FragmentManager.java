/*
 * Stand-in for the support library's FragmentManager: a() begins a transaction on the
 * framework's android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public n a() {
        return new n(manager.beginTransaction());
    }
}
