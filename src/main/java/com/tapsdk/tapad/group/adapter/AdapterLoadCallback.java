package com.tapsdk.tapad.group.adapter;

import java.util.List;

/**
 * One outcome per load. An empty list is a success without fill; the caller treats it as no fill.
 */
public interface AdapterLoadCallback<T> {
    void onSuccess(List<T> sessions);

    void onFailure(int code, String message);
}
