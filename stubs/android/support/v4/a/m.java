// Stand-in for the shrunk support library's Fragment (android.support.v4.a.m): an
// android.app.Fragment whose callbacks hand on to the shrunk names the screens override.
package android.support.v4.a;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        e();
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }

    @Override
    public void onPause() {
        super.onPause();
        f();
    }

    @Override
    public void onStop() {
        super.onStop();
        t();
    }

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onStart
    public void e() {
    }

    // onResume
    public void r() {
    }

    // onPause
    public void f() {
    }

    // onStop
    public void t() {
    }

    // getActivity
    public d j() {
        return (d) getActivity();
    }

    // getResources
    public Resources k() {
        return getResources();
    }

    // getArguments
    public Bundle i() {
        return getArguments();
    }

    // setArguments
    public void g(Bundle args) {
        setArguments(args);
    }

    // getChildFragmentManager
    public r m() {
        return new r(getChildFragmentManager());
    }

    // startActivity
    public void a(Intent intent) {
        startActivity(intent);
    }
}
