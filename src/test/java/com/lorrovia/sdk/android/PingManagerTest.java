/*
 * Feeds PingManager's two sorting methods, one over InventoryDataCenter and one over DataCenter,
 * the same ids and response times and expects the same ranking from both. Each data center has
 * only an id and a response time set.
 */
package com.lorrovia.sdk.android;

import static org.junit.Assert.assertArrayEquals;

import com.lorrovia.core.models.DataCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The ranking of pinged data centers by response time.
 */
public class PingManagerTest {
    private final PingManager ping = new PingManager();

    @Test
    public void tiedResponseTimesAreRanked() {
        List<InventoryDataCenter> inventory = new ArrayList<>();
        List<DataCenter> dataCenters = new ArrayList<>();
        // 32 data centers, every other one unreachable at 0 ms and the rest at 1 ms.
        for (int id = 1; id <= 32; id++) {
            // id % 2 gives odd ids 1 ms and even ids 0 ms; the expected {1, 3, 5} shows that only
            // three ids come back and that tied times keep input order.
            inventory.add(inventory(id, id % 2));
            dataCenters.add(dataCenter(id, id % 2));
        }
        assertArrayEquals(new int[]{1, 3, 5}, ping.getSortedDataCentersFromInventory(inventory));
        assertArrayEquals(new int[]{1, 3, 5}, ping.getSortedDataCenters(dataCenters));
    }

    @Test
    public void unreachableDataCentersAreTheFallback() {
        List<InventoryDataCenter> inventory = new ArrayList<>();
        List<DataCenter> dataCenters = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            inventory.add(inventory(id, 0));
            dataCenters.add(dataCenter(id, 0));
        }
        // When every data center is at 0 ms, they are still returned, in input order.
        assertArrayEquals(new int[]{1, 2}, ping.getSortedDataCentersFromInventory(inventory));
        assertArrayEquals(new int[]{1, 2}, ping.getSortedDataCenters(dataCenters));
    }

    private static InventoryDataCenter inventory(int id, int responseTime) {
        InventoryDataCenter dataCenter = new InventoryDataCenter();
        dataCenter.setId(id);
        dataCenter.setResponseTime(responseTime);
        return dataCenter;
    }

    private static DataCenter dataCenter(int id, int responseTime) {
        DataCenter dataCenter = new DataCenter();
        dataCenter.setId(id);
        dataCenter.setResponseTime(responseTime);
        return dataCenter;
    }
}
