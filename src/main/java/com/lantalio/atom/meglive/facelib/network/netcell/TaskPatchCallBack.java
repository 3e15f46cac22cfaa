package com.lantalio.atom.meglive.facelib.network.netcell;

/**
 * Receives a request's outcome on the main thread.
 */
public abstract class TaskPatchCallBack {
    /**
     * Called for an HTTP 200 answer. Any other status, or an IOException, goes to onNetError
     * instead.
     */
    public abstract void onMsgSearchComplete(NetworkResponse response);

    public abstract void onNetError(NetworkResponse response);
}
