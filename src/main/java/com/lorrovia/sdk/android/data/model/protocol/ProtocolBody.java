/*
 * Gson fills protocols from the reply; a missing key leaves it null, and the getter returns the
 * parsed list itself.
 */
package com.lorrovia.sdk.android.data.model.protocol;

import com.lorrovia.sdk.android.InventoryProtocol;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProtocolBody {

    @SerializedName("protocols")
    private List<InventoryProtocol> protocols;

    public List<InventoryProtocol> getProtocols() {
        return protocols;
    }
}
