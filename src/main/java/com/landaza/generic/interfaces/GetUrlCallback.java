/*
 * Passes back either a URL found for a key or an error message with its code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
