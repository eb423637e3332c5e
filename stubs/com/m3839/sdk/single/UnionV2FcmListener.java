// Stand-in for the 4399 anti-addiction SDK's init listener: the two answers the plugin handles.
package com.m3839.sdk.single;

public abstract class UnionV2FcmListener {
    public abstract void onSucceed(UnionFcmUser user);

    public abstract void onFailed(int code, String message);
}
