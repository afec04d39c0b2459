/*
 * Stand-in for the support library's FragmentTransaction, called under its shrunken name "n":
 * hands each call on to the framework's android.app.FragmentTransaction.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class n {
    private final FragmentTransaction transaction;

    n(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add */
    public n a(int containerViewId, e fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /** hide */
    public n b(e fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** show */
    public n c(e fragment) {
        transaction.show(fragment);
        return this;
    }

    /** commit */
    public int b() {
        return transaction.commit();
    }
}
