/*
 * Orders cities or countries by measured latency. Each function gathers the data centers of all
 * entries and drops duplicates by id, so each one is pinged once. It then starts a background
 * coroutine that pings them through PingManager, gives each entry the best response time among its
 * reachable data centers, and hands the re-sorted list to response. The functions return before
 * any ping completes, and each call makes a new coroutine scope that nothing cancels.
 */
package com.lorrovia.core.extensions

import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.City
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.DataCenter
import com.lorrovia.core.ping.IPing
import com.lorrovia.core.ping.PingManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pings every city's data centers in the background and reports the cities through response,
 * fastest reachable first.
 */
@Throws(AtomException::class)
fun List<City>.pingCities(response: (List<City>) -> Unit, exception: (Exception) -> Unit){
    try {
        val dataCenterList = mutableListOf<DataCenter>()
        // A city whose dataCenters is null adds nothing; null entries inside its list are filtered
        // out here.
        this.forEach { city ->
            city.dataCenters?.filterNotNull()?.toMutableList()
                    ?.let { dataCenterList.addAll(it) }
        }

        // Remove duplicate records
        val distinctDataCenterList = dataCenterList.distinctBy { it.id }.toMutableList()

        //Ping units performance, how fast they are.
        val pingManager = PingManager()
        // Runs after this function returns, on an IO thread, so response is called there; failures
        // inside are not caught below but go to exception.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> exception(e as? Exception ?: Exception(e)) }) {
            // doPingAsync returns a Deferred; await suspends this IO coroutine until the result
            // list is ready.
            val result = pingManager.doPingAsync(distinctDataCenterList)
            val cityDataCentersResultList = result.await()
            // Iterates the receiver list itself, so latency is written onto the caller's City
            // objects.
            for (city in this@pingCities){
                val cityResult = mutableListOf<DataCenter>()
                // Matches each of the city's data centers by id against the ping results and keeps
                // only those marked reachable; ids absent from the results are dropped.
                city.dataCenters?.forEach { cityDc ->
                    val dc = cityDataCentersResultList.firstOrNull { dc ->
                        cityDc.id == dc.id &&
                                dc.reachable
                    }
                    dc?.let {
                        cityResult.add(it)
                    }
                }
                // Latency is the lowest response time among reachable data centers, e.g. 40 and 25
                // give 25; none reachable gives 0.
                val cLatency =  cityResult.minByOrNull { dc -> dc.responseTime }?.responseTime
                city.latency = cLatency ?: 0
            }
            // Splits on the latency just written; a city whose data centers were all unreachable
            // or absent has latency 0.
            val zeroLatencies = this@pingCities.filter { city -> city.latency == 0 }
            val notZeroLatencies = this@pingCities.filter { city -> city.latency != 0 }

            // Ascending latency with zero-latency cities appended in input order, e.g. 30, 0, 10
            // becomes 10, 30, 0.
            val sorted = notZeroLatencies.sortedBy { city -> city.latency }.toMutableList()
            sorted.addAll(zeroLatencies)
            // The list passed holds the same City objects as the receiver, not copies.
            response(sorted)
        }

    }
    catch (ex: Exception){
        // Only failures while collecting data centers reach here; they become Ping_Error_7309.
        throw AtomException(Errors.CommonErrorCodes.Ping_Error_7309,
                Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Ping_Error_7309),ex)
    }
}


/**
 * Same flow as pingCities for countries; null data center entries are skipped.
 */
@Throws(AtomException::class)
fun List<Country>.pingCountries(response: (List<Country>) -> Unit, exception: (Exception) -> Unit){
    try {
        val dataCenterList = mutableListOf<DataCenter>()
        this.forEach { country ->
            country.dataCenters?.filterNotNull()?.toMutableList()?.let { dataCenterList.addAll(it) }
        }

        // Remove duplicate records
        val distinctDataCenterList = dataCenterList.distinctBy { it.id }.toMutableList()

        val pingManager: IPing = PingManager()
        // Failures inside the coroutine reach exception through this handler, not the catch below;
        // a Throwable that is not an Exception is wrapped first.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> exception(e as? Exception ?: Exception(e)) }) {
            val result = pingManager.doPingAsync(distinctDataCenterList)
            val countryDataCentersResultList = result.await()
            for (country in this@pingCountries){
                val countryResult = mutableListOf<DataCenter>()
                country.dataCenters?.forEach { countryDc ->
                    if (countryDc == null) return@forEach
                    val dc = countryDataCentersResultList.firstOrNull { dc ->
                        countryDc.id == dc.id &&
                                dc.reachable
                    }
                    dc?.let {
                        countryResult.add(it)
                    }
                }
                // minByOrNull gives null for an empty list, which the next line turns into 0;
                // reachable times 120, 60 and 90 give 60.
                val cLatency =  countryResult.minByOrNull { dc -> dc.responseTime }?.responseTime
                // Writes latency onto the caller's Country objects, so the input list changes too.
                country.latency = cLatency ?: 0
            }
            // Filtered from the receiver after the loop, so zero-latency countries keep their
            // input order.
            val zeroLatencies = this@pingCountries.filter { c -> c.latency == 0 }
            val notZeroLatencies = this@pingCountries.filter { c -> c.latency != 0 }

            // sortedBy is stable, so equal latencies keep input order; e.g. A 50, B 20, C 50 gives
            // B, A, C.
            val sorted = notZeroLatencies.sortedBy { c -> c.latency }.toMutableList()
            sorted.addAll(zeroLatencies)
            // Receives a new list, but the Country objects inside are the caller's, already
            // updated.
            response(sorted)
        }

    }
    catch (ex: Exception){
        // Reached only if gathering data centers throws before launch; the original exception is
        // kept as the cause.
        throw AtomException(Errors.CommonErrorCodes.Ping_Error_7309,
                Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Ping_Error_7309),ex)
    }
}
