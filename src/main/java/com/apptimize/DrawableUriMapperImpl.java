/*
 * Gives each Drawable a URI and keeps the two-way mapping in the ImageLoader's shared maps, so
 * drawables can be written out by URI and looked up again later. Every method that touches the
 * maps locks on the ImageLoader instance. That is the same monitor ImageLoader's synchronized
 * methods hold, so assigning a URI here cannot interleave with a load filling the same maps.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMapperImpl implements DrawableUriMapper {
    final ImageLoader imageLoader;

    /**
     * Built by decode when the class loads; s[1] is the scheme of every URI this mapper assigns,
     * and s[0] is the text logged when assigning one fails.
     */
    private static final String[] s = decode(new String[]{
            "", ""
    });

    DrawableUriMapperImpl(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * XORs every character of the given strings with a repeating five-value key.
     */
    private static String[] decode(String[] encoded) {
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The key cycles with the character index, so index 7 takes the case 2 mask and
                // index 10 takes the case 0 mask again.
                switch (i % 5) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (imageLoader) {
            if (imageLoader.uriByDrawable.containsKey(drawable)) {
                return imageLoader.uriByDrawable.get(drawable);
            }
            // The new URI's path is the current size of the reverse map, so the first unseen
            // drawable gets "0" and the next gets "1".
            int index = imageLoader.uriByDrawable.size();

            URI image;
            try {
                image = new URI(s[1], Integer.toString(index), null);
            } catch (URISyntaxException e) {
                // A URISyntaxException becomes a SerializationException, which putDrawable logs
                // and then rethrows.
                throw new SerializationException(e.getMessage());
            }
            imageLoader.uriByDrawable.put(drawable, image);
            return image;
        }
    }

    @Override
    public void putDrawable(Drawable drawable) {
        synchronized (imageLoader) {
            try {
                // getUri assigns or reuses the URI while this thread already holds the monitor.
                // Java monitors are reentrant, so the nested lock does not block.
                imageLoader.drawablesByUri.put(getUri(drawable), drawable);
            } catch (SerializationException e) {
                Logger.error(ImageLoader.TAG, s[0]);
                throw e;
            }
        }
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (imageLoader) {
            // Returns null for a URI that was never stored here or by the loader's own caching.
            return imageLoader.drawablesByUri.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
