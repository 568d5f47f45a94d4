/*
 * Pings the given data centers and returns their result list as a Deferred.
 */
package com.lorrovia.core.ping

import com.lorrovia.core.models.DataCenter
import kotlinx.coroutines.Deferred

interface IPing {
    suspend fun doPingAsync(dataCenters: List<DataCenter>): Deferred<List<DataCenter>>
}
