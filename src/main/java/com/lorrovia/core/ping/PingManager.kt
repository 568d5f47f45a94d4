/*
 * Starts one PingCallable per data center on the lightweight background pool as soon as
 * doPingAsync runs, before anything awaits it. It then returns a Deferred that, on an IO thread,
 * waits on each Future in turn and gathers the updated DataCenter objects into a list. An empty
 * input yields an empty list.
 */
package com.lorrovia.core.ping

import com.lorrovia.core.models.DataCenter
import com.lorrovia.core.threadPoolExecutor.DefaultExecutorSupplier
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class PingManager : IPing {

    override suspend fun doPingAsync(dataCenters: List<DataCenter>): Deferred<List<DataCenter>> {
        try {
            val defaultExecutorSupplier = DefaultExecutorSupplier.getInstance()
            val pool = defaultExecutorSupplier.forLightWeightBackgroundTasks()
            val pingFutures = ArrayList<Future<DataCenter>>()
            for (dataCenter in dataCenters) {
                pingFutures.add(pool.submit(PingCallable(dataCenter)))
            }
            val dataCenterArrayList = ArrayList<DataCenter>()
            // A new scope is built on each call, so the Deferred has its own Job and is not
            // cancelled along with the caller's coroutine.
            return CoroutineScope(Dispatchers.IO).async {
                for (future in pingFutures) {
                    // future.get() blocks this IO thread until that ping ends. Reading the futures
                    // in submission order keeps the results in input order.
                    dataCenterArrayList.add(future.get())
                }
                dataCenterArrayList
            }
        }catch (ex:Exception)
        {
            throw ex
        }
    }


}
