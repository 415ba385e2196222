package storage;

import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import entity.ModelData;

/**
 * A table of records in the WaspDb database, each stored under its id.
 */
public abstract class WaspStorage<T extends ModelData> {
    private final WaspDb db;

    public WaspStorage(WaspDb db) {
        this.db = db;
    }

    protected abstract String getTableName();

    public WaspHash getHash() {
        return db.openOrCreateHash(getTableName());
    }

    /**
     * The record stored under the id, or null.
     */
    public T get(Object id) {
        return (T) getHash().get(id);
    }

    public List<T> getAll() {
        return getHash().getAllValues();
    }

    public T save(T record) {
        getHash().put(record.getId(), record);
        return record;
    }

    public void removeById(Object id) {
        getHash().remove(id);
    }

    public void clear() {
        getHash().flush();
    }
}
