/*
 * Splits a failure into onError and onNetworkError, so a caller can handle the two kinds
 * differently.
 */
package com.lorrovia.sdk.android.data.callbacks;

import com.lorrovia.core.exceptions.AtomException;

/**
 * Result of one request: exactly one method is called. onError may receive null when no
 * exception describes the failure.
 */
public interface Callback<T> {

    void onSuccess(T response);

    void onError(AtomException exception);

    void onNetworkError(AtomException exception);
}
