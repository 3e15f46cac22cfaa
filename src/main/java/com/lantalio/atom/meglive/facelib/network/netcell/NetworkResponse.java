/*
 * Pairs a request's key with the text its request produced.
 */
package com.lantalio.atom.meglive.facelib.network.netcell;

public class NetworkResponse {
    public String key;
    public String result;

    public NetworkResponse(String key) {
        this.key = key;
    }
}
