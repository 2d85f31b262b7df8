// Stand-in for the shrunk support library's FragmentTransaction (returned by r.beginTransaction()):
// hands on to android.app.FragmentTransaction.
package android.support.v4.a;

import android.app.FragmentTransaction;

public class FragmentTransactionStandIn {

    private final FragmentTransaction transaction;

    FragmentTransactionStandIn(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // Puts the fragment into the container in place of whatever it holds (replace, see outside-api.md).
    public FragmentTransactionStandIn replace(int containerId, m fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
        return this;
    }

    public FragmentTransactionStandIn remove(m fragment) {
        transaction.remove(fragment);
        return this;
    }

    public FragmentTransactionStandIn setCustomAnimations(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
