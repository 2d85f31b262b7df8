// Stand-in for the shrunk Picasso's RequestCreator (returned by t.a(File)): hands on to
// com.squareup.picasso.RequestCreator.
package com.c.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class ImageRequest {

    private final RequestCreator request;

    ImageRequest(RequestCreator request) {
        this.request = request;
    }

    // placeholder
    public ImageRequest a(int placeholderResId) {
        request.placeholder(placeholderResId);
        return this;
    }

    // resize
    public ImageRequest a(int width, int height) {
        request.resize(width, height);
        return this;
    }

    // centerCrop
    public ImageRequest b() {
        request.centerCrop();
        return this;
    }

    // into
    public void a(ImageView target) {
        request.into(target);
    }
}
