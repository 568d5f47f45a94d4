/*
 * Same three outcomes as Callback, except that success delivers a List rather than one value.
 */
package com.lorrovia.sdk.android.data.callbacks;

import com.lorrovia.core.exceptions.AtomException;

import java.util.List;

/**
 * Like Callback, for a result that is a list.
 */
public interface CollectionCallback<T> {

    void onSuccess(List<T> response);

    void onError(AtomException exception);

    void onNetworkError(AtomException exception);
}
