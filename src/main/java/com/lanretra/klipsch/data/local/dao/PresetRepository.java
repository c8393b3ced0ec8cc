/*
 * Declares preset storage: insert, lookup by id and last-modified time.
 */
package com.lanretra.klipsch.data.local.dao;

public interface PresetRepository {

    int insert(Preset item);

    Preset findById(String id);

    long lastModified(Preset other);

}
