// Stand-in for Fast Android Networking, which no registry serves here: the calls the app makes,
// done over OkHttp (on the class path through socket.io-client) and Gson.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/** Entry point: a request to the given URL, built up and then sent by one of ANRequest's getAs... calls. */
public class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
