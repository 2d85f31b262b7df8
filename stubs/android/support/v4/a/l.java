// Stand-in for the shrunk support library's DialogFragment (android.support.v4.a.l): hands on to
// android.app.DialogFragment.
package android.support.v4.a;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // getActivity
    public d j() {
        return (d) getActivity();
    }

    // getArguments
    public Bundle i() {
        return getArguments();
    }

    // setArguments
    public void g(Bundle args) {
        setArguments(args);
    }

    // getDialog
    public Dialog b() {
        return getDialog();
    }

    // dismiss
    public void a() {
        dismiss();
    }

    // show(manager, tag)
    public void a(r manager, String tag) {
        show(manager.manager, tag);
    }
}
