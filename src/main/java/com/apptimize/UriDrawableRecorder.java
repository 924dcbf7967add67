package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of DrawableUriMapper that records URIs passed to
 * getDrawable() for later identification.  It always returns a drawable of
 * negligible (1x1) size.
 */
class UriDrawableRecorder implements DrawableUriMapper {

    // list of all URIs observed
    private List<URI> uris;

    // shared placeholder drawable
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;

    // parent loader providing the resources
    final ImageLoader loader;

    UriDrawableRecorder(ImageLoader loader) {
        this.loader = loader;
        uris = new ArrayList<URI>();
        placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    /**
     * Clear the set of URIs collected.
     */
    public synchronized void clearUris() {
        uris.clear();
    }

    /**
     * Return the set of URIs collected.
     * @return the URIs accumulated so far.
     */
    public synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    @Override
    public void removeDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable getDrawable(URI key) {
        uris.add(key);

        return placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
