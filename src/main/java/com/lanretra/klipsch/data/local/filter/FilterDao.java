/*
 * Declares batch insert and update of Filter rows and lookup by device.
 */
package com.lanretra.klipsch.data.local.filter;

import java.util.List;

public interface FilterDao {
    void insert(List<Filter> filters);

    void update(List<Filter> filters);

    List<Filter> findByDeviceId(String deviceId);
}
