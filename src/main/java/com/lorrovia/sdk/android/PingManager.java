/*
 * Pings sets of data centers in parallel and turns the measured response times into orderings. The
 * three do* methods each wrap their caller's callback in a finishPing and pass a map of id to data
 * center to proceedPing. proceedPing submits one PingCallable per entry and, on a new thread,
 * waits for all of them before calling finish. Results therefore arrive on that background thread,
 * after the do* method has already returned. The sorting helpers order by response time ascending,
 * treat a time above 0 as reachable and exactly 0 as unreachable, and return at most three ids.
 */
package com.lorrovia.sdk.android;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.models.Country;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.threadPoolExecutor.DefaultExecutorSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

class PingManager {

    private static final String TAG = PingManager.class.getSimpleName();

    /**
     * Pings every data center in the map. Then, on the waiting thread, it rewrites each country's
     * data-center list to the mapped centers that answered, fastest first, sets the country's
     * latency from the fastest, and passes the sorted country list to the callback. The map's keys
     * must match the ids in each country's mapping, since lookup is by id.
     */
    void doPingOnAllDataCenters( AtomManager atomManager ,HashMap<Integer, InventoryDataCenter> dataCenterMap,List<InventoryCountry> countryList,PingContract.AllCountryPing callback ) {

        final PingContract.finishPing finishCallback = new PingContract.finishPing() {
            @Override
            public void finish() {

                for (InventoryCountry country:countryList){
                    List<InventoryDataCenter> list = new ArrayList<>();
                    if (country.getDataCentersMapping()!=null){
                        for (InventoryDataCenter dataCenter:country.getDataCentersMapping()){
                            if (dataCenterMap.get(dataCenter.getId())!=null){
                                // A mapped center counts only if the map has an entry for its id
                                // and that entry's response time is above 0. For example, times
                                // 30, 0 and 12 keep the 30 and 12 entries, which sort to 12, 30,
                                // so the latency becomes 12.
                                if (dataCenterMap.get(dataCenter.getId()).getResponseTime()>0){
                                    list.add(dataCenterMap.get(dataCenter.getId()));
                                }
                            }

                        }
                        // Countries with no responding center, or with a null mapping, keep their
                        // existing mapping and latency untouched.
                        if (!list.isEmpty()){
                            List<InventoryDataCenter> sortedList = sortInventoryDataCenters(list);
                            country.setDataCentersMapping(sortedList);
                            country.setLatency(sortedList.get(0).getResponseTime());
                        }
                    }
                }

                // Runs after every country has been updated, so the provider receives the new
                // latencies.
                List<Country> sortedCountries = atomManager.offlineInventoryProvider.getSortedCountriesList(countryList);

                callback.onSuccess(sortedCountries);
            }

            @Override
            public void onPingError(String errorMessage) {
                callback.onPingError("");
            }
        };

        proceedPing(dataCenterMap,finishCallback);


    }

    /**
     * Pings the given centers and reports up to three ids, chosen as
     * getSortedDataCentersFromInventory picks them. The list is first keyed by id, so two centers
     * with the same id collapse to the one that appears last, and only that one is pinged.
     */
    void doPingOnSingleCountry(final List<InventoryDataCenter> dataCenters , final PingContract.SingleCountryPing callback) {

        HashMap<Integer, InventoryDataCenter> dataCenterModelHashMap = new HashMap<>();

        for (InventoryDataCenter dataCenter : dataCenters) {
            dataCenterModelHashMap.put(dataCenter.getId(), dataCenter);
        }

        final PingContract.finishPing finishCallback = new PingContract.finishPing() {
            @Override
            public void finish() {
                try {

                    List<InventoryDataCenter> hashMapList = new ArrayList<>();

                    // Order here follows the HashMap, not the input list; the sort that follows
                    // sets the final order.
                    for (Map.Entry<Integer, InventoryDataCenter> entry : dataCenterModelHashMap.entrySet()) {
                        hashMapList.add(entry.getValue());
                    }

                    callback.onSuccess((getSortedDataCentersFromInventory(hashMapList)));
                }catch (Exception e){
                    callback.onPingError(e.getMessage());
                }

            }

            @Override
            public void onPingError(String errorMessage) {
                callback.onPingError(errorMessage);
            }
        };

        proceedPing(dataCenterModelHashMap,finishCallback);
    }

    /**
     * Overload that only pings. The same map instance passed in is handed back to the callback
     * once its entries are updated, with no sorting or filtering.
     */
    void doPingOnAllDataCenters (HashMap<Integer, InventoryDataCenter> dataCenterMap, PingContract.AllDataCentersPing callback ) {

        final PingContract.finishPing finishCallback = new PingContract.finishPing() {
            @Override
            public void finish() {
                callback.onSuccess(dataCenterMap);
            }

            @Override
            public void onPingError(String errorMessage) {
                callback.onPingError("");
            }
        };

        proceedPing(dataCenterMap,finishCallback);

    }



    /**
     * Fans the pings out on the shared lightweight background executor. It then starts a plain
     * thread that blocks on each future in submission order, so finish runs only after every task
     * has completed or failed. The callables change the map's data-center objects directly, and
     * the thread also writes each returned object back under its id.
     */
    private void proceedPing (HashMap<Integer, InventoryDataCenter> dataCenterModelMap, PingContract.finishPing finishCallback){
        ThreadPoolExecutor executor = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks();
        List<Future<InventoryDataCenter>> futures = new ArrayList<>();

        for (Map.Entry<Integer, InventoryDataCenter> entry : dataCenterModelMap.entrySet()) {
            Callable<InventoryDataCenter> callable = new PingCallable(entry.getValue());
            Future<InventoryDataCenter> future = executor.submit(callable);
            futures.add(future);
        }

        try {
            // Waiting happens on a separate thread, so the caller is not blocked while the pings
            // run.
            new Thread(){
                @Override
                public void run() {

                    for (Future<InventoryDataCenter> future : futures) {
                        try {
                            InventoryDataCenter dataCenter = future.get();
                            dataCenterModelMap.put(dataCenter.getId(), future.get());
                        } catch (InterruptedException | ExecutionException e) {
                            // a failed ping leaves the map entry as it was
                        }
                    }
                    // Called on this background thread, not the caller's, so callbacks that touch
                    // UI state have to switch threads themselves.
                    finishCallback.finish();

                };
            }.start();
        }catch (Exception e){
            finishCallback.onPingError(e.getMessage());
        }

    }


    /**
     * Non-static inner class pairing an address with a result code; constructing it needs an
     * enclosing PingManager instance.
     */
    public class PingResult {

        private String ipAddress;
        private int resultCode;

        public PingResult(String ipAddress, int resultCode) {
            this.ipAddress = ipAddress;
            this.resultCode = resultCode;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        public String toString() {
            return "IpAddress :: " + ipAddress + " Result Code : " + resultCode;
        }
    }


    /**
     * Sorts the list in place by response time ascending, then returns ids from the first
     * non-empty group: reachable (time above 0), else unreachable (exactly 0), else the whole
     * sorted list. Each group is cut to its first three. For example, times 0, 45, 20, 80, 10 sort
     * to 0, 10, 20, 45, 80; the reachable group is 10, 20, 45, 80, and the result is the ids of
     * 10, 20 and 45. A null or empty list returns null.
     */
    int[] getSortedDataCentersFromInventory (List<InventoryDataCenter> dataCenterModelList){

        if (dataCenterModelList!=null&&!dataCenterModelList.isEmpty()){
            List<InventoryDataCenter> sortedDataCenters = sortInventoryDataCenters(dataCenterModelList);
            List<InventoryDataCenter> reachedDataCenters = Linq.stream(sortedDataCenters).where(reachableDataCenter -> isInventoryReachable(reachableDataCenter)).toList();
            List<InventoryDataCenter> unreachedDataCenters = Linq.stream(sortedDataCenters).where(unReachableDataCenter -> isInventoryUnreachable(unReachableDataCenter)).toList();
            if (!reachedDataCenters.isEmpty()){
                int size, index;
                if (reachedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = reachedDataCenters.size();
                }

                // A slot stays 0 when its element fails the id or response-time checks below.
                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (reachedDataCenters.get(index) != null) {
                        InventoryDataCenter dataCenterModel = reachedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() > 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }
                return dataCenterIds;
            }else if (!unreachedDataCenters.isEmpty()){
                int size, index;
                if (unreachedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = unreachedDataCenters.size();
                }

                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (unreachedDataCenters.get(index) != null) {
                        InventoryDataCenter dataCenterModel = unreachedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() == 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }

                return dataCenterIds;
            }else {
                int size, index;
                if (sortedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = sortedDataCenters.size();
                }

                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (sortedDataCenters.get(index) != null) {
                        InventoryDataCenter dataCenterModel = sortedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() > 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }

                return dataCenterIds;
            }
        }else {
            return null;
        }
    }

    /**
     * Same selection as getSortedDataCentersFromInventory, applied to core DataCenter models; it
     * also sorts the passed list in place.
     */
    int[] getSortedDataCenters (List<DataCenter> dataCenterList){
        if (dataCenterList!=null&&!dataCenterList.isEmpty()){
            List<DataCenter> sortedDataCenters = sortDataCenters(dataCenterList);
            List<DataCenter> reachedDataCenters = Linq.stream(sortedDataCenters).where(reachableDataCenter -> isDataCenterReachable(reachableDataCenter)).toList();
            List<DataCenter> unreachedDataCenters = Linq.stream(sortedDataCenters).where(unReachableDataCenter -> isDataCenterUnreachable(unReachableDataCenter)).toList();
            if (!reachedDataCenters.isEmpty()){
                int size, index;
                if (reachedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = reachedDataCenters.size();
                }

                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (reachedDataCenters.get(index) != null) {
                        DataCenter dataCenterModel = reachedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() > 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }
                return dataCenterIds;
            }else if (!unreachedDataCenters.isEmpty()){
                int size, index;
                if (unreachedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = unreachedDataCenters.size();
                }

                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (unreachedDataCenters.get(index) != null) {
                        DataCenter dataCenterModel = unreachedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() == 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }

                return dataCenterIds;
            }else {
                int size, index;
                if (sortedDataCenters.size() > 3) {
                    size = 3;
                } else {
                    size = sortedDataCenters.size();
                }

                int[] dataCenterIds = new int[size];

                for (index = 0; index < size; index++) {

                    if (sortedDataCenters.get(index) != null) {
                        DataCenter dataCenterModel = sortedDataCenters.get(index);
                        if (dataCenterModel != null && dataCenterModel.getId() != null) {
                            if (dataCenterModel.getResponseTime() > 0) {
                                dataCenterIds[index] = dataCenterModel.getId();
                            }
                        }
                    }
                }

                return dataCenterIds;
            }
        }else {
            return null;
        }
    }


    /**
     * Collections.sort reorders the caller's list itself and this returns that same list, so
     * callers see the new order. The sort is stable, so equal times keep their input order.
     */
    private List<DataCenter> sortDataCenters ( List<DataCenter> dataCenterModels) {
        Collections.sort(dataCenterModels, (dataCenterModel1, dataCenterModel2) -> compareDataCentersByResponseTime(dataCenterModel1, dataCenterModel2));
        return dataCenterModels;
    }

    private List<InventoryDataCenter> sortInventoryDataCenters ( List<InventoryDataCenter> dataCenterModels) {
        Collections.sort(dataCenterModels, (dataCenterModel1, dataCenterModel2) -> compareInventoryByResponseTime(dataCenterModel1, dataCenterModel2));
        return dataCenterModels;
    }

    /**
     * Ascending comparator: -1 when the first time is smaller, 0 when equal, 1 otherwise. For
     * example, 12 against 30 gives -1, which puts 12 first.
     */
    private static int compareDataCentersByResponseTime(DataCenter dataCenterModel1, DataCenter dataCenterModel2) {
        if (dataCenterModel1.getResponseTime() < dataCenterModel2.getResponseTime()) {
            return -1;
        }
        return dataCenterModel1.getResponseTime() == dataCenterModel2.getResponseTime() ? 0 : 1;
    }

    private static int compareInventoryByResponseTime( InventoryDataCenter dataCenterModel1, InventoryDataCenter dataCenterModel2){
        if (dataCenterModel1.getResponseTime() < dataCenterModel2.getResponseTime()) {
            return -1;
        }
        return dataCenterModel1.getResponseTime() == dataCenterModel2.getResponseTime() ? 0 : 1;
    }
    /**
     * The reachable and unreachable tests split on response time, above 0 versus exactly 0; a
     * negative time fits neither.
     */
    private static boolean isInventoryReachable(InventoryDataCenter dataCenterModel) {
        return dataCenterModel.getResponseTime() > 0;
    }
    private static boolean isDataCenterReachable(DataCenter dataCenterModel) {
        return dataCenterModel.getResponseTime() > 0;
    }
    private static boolean isDataCenterUnreachable(DataCenter dataCenterModel) {
        return dataCenterModel.getResponseTime() == 0;
    }
    private static boolean isInventoryUnreachable(InventoryDataCenter dataCenterModel){
        return dataCenterModel.getResponseTime() == 0;
    }
}
