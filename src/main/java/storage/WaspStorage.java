package storage;

import java.util.List;
import java.util.function.Function;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import entity.ModelData;

import su.zenlebex.client305_MVGroupTechnologics.model.Model;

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

    /**
     * Stores the model: what its JSON holds goes onto the record stored under its id, when there
     * is one (wrapped as a model), and the model that was stored is returned.
     */
    protected <M extends Model<T>> M merge(M model, Function<T, M> wrap) {
        synchronized (DatabaseHelper.class) {
            T stored = get(model.getId());
            if (stored != null) {
                M old = wrap.apply(stored);
                old.fromJson(model.toJson());
                model = old;
            }
            save(model.data);
            return model;
        }
    }

    public void removeById(Object id) {
        getHash().remove(id);
    }

    public void clear() {
        getHash().flush();
    }
}
