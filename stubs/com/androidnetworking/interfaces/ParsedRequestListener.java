// Stand-in for Fast Android Networking, which no registry serves here.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Told on the main thread with the answer parsed by Gson into T. */
public interface ParsedRequestListener<T> {
    void onResponse(T response);

    void onError(ANError anError);
}
