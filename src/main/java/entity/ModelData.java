package entity;

import java.io.Serializable;

/**
 * The plain data a model wraps. Stores keep it under getId(); getKey() is the id that tells two
 * models apart (a "group|id" form for chat data).
 */
public interface ModelData extends Serializable {
    Object getId();

    default Object getKey() {
        return getId();
    }
}
