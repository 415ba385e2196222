package su.zenlebex.client305_MVGroupTechnologics.model;

import entity.ModelData;

public abstract class Model<T extends ModelData> extends ParcelableJsonObject {
    public T data;

    /**
     * Null when no data is attached.
     */
    public Object getId() {
        return data != null ? data.getId() : null;
    }

    /**
     * The id that tells two models apart; null when no data is attached.
     */
    public Object getKey() {
        return data != null ? data.getKey() : null;
    }
}
