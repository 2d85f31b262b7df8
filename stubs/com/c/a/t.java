// Stand-in for the shrunk Picasso (com.c.a.t): hands on to com.squareup.picasso.Picasso 2.5.2.
package com.c.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    // Picasso.with
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    // load(File)
    public ImageRequest a(File file) {
        return new ImageRequest(picasso.load(file));
    }
}
