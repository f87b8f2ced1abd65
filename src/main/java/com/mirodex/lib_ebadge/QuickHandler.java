/*
 * Wraps Handler.sendMessageDelayed in sendMsg overloads that take a delay in milliseconds and a
 * message code, plus optional arg1, arg2 and obj. Any argument that is left out is sent as 0 or
 * null. Each overload takes a Message from the handler's pool, logs an error when the message
 * cannot be queued (for example when the looper is quitting), and passes back the boolean result.
 */
package com.mirodex.lib_ebadge;

import android.os.Handler;
import android.util.Log;

public class QuickHandler extends Handler {
    private static final String TAG = QuickHandler.class.getSimpleName();

    /**
     * A delay of 0 queues the message to run as soon as the looper reaches it, and the obj
     * reference is delivered as is.
     */
    public boolean sendMsg(long timeMS, int what, int arg1, int arg2, Object obj){
        boolean rc = sendMessageDelayed(this.obtainMessage(what, arg1, arg2, obj), timeMS);
        if (!rc) Log.e(TAG, "sendMsg - failed");
        return rc;
    }

    public boolean sendMsg(long timeMS, int what, int arg1, int arg2){
        boolean rc = sendMessageDelayed(this.obtainMessage(what, arg1, arg2, null), timeMS);
        if (!rc) Log.e(TAG, "sendMsg - failed");
        return rc;
    }

    public boolean sendMsg(long timeMS, int what, int arg1){
        boolean rc = sendMessageDelayed(this.obtainMessage(what, arg1, 0, null), timeMS);
        if (!rc) Log.e(TAG, "sendMsg - failed");
        return rc;
    }

    public boolean sendMsg(long timeMS, int what, Object obj){
        boolean rc = sendMessageDelayed(this.obtainMessage(what, 0, 0, obj), timeMS);
        if (!rc) Log.e(TAG, "sendMsg - failed");
        return rc;
    }

    public boolean sendMsg(long timeMS, int what){
        boolean rc = sendMessageDelayed(this.obtainMessage(what, 0, 0, null), timeMS);
        if (!rc) Log.e(TAG, "sendMsg - failed");
        return rc;
    }
}
