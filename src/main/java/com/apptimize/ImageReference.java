package com.apptimize;

/**
 * A property value that refers to images, which the image loader fetches before it is applied.
 */
public interface ImageReference {
}
