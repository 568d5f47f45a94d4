/*
 * Callback interfaces for ping results. Each extends PingError, so every listener also takes an
 * error message, and they differ only in the success payload they receive.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.core.models.Country;

import java.util.HashMap;
import java.util.List;

interface PingContract {

    interface PingError {

        void onPingError(String errorMessage);

    }
    interface SingleCountryPing extends PingError {

        void onSuccess(int[] sortedDataCenters);

    }

    interface AllCountryPing extends PingError {

        void onSuccess(List<Country> sortedCountryList);

    }

    interface AllDataCentersPing extends PingError {

        void onSuccess(HashMap<Integer, InventoryDataCenter> dataCenterMap);

    }

    interface finishPing extends  PingError {
        void finish();
    }
}
