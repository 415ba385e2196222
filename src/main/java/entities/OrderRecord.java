package entities;

import java.util.Date;

import entity.ModelData;
import su.zenlebex.client305_MVGroupTechnologics.model.TaximeterData;

/**
 * An order as stored: its values as the server's JSON (values), the id it is stored under, and the
 * flags and dates the storage queries select and sort by.
 */
public class OrderRecord implements ModelData {
    public int id;
    /** A code of zero or below stands for an order the server has not numbered yet. */
    public Integer code;
    /** The order's JSON text. */
    public String values;
    /** Registered, sent and order time. */
    public Date dateR;
    public Date dateS;
    public Date dateT;
    public boolean active;
    public boolean ready;
    public boolean sent;
    public boolean cancelled;
    public boolean archived;
    public boolean preliminary;
    public boolean independent;
    /** The order's status, as OrderValidator reads it. */
    public Integer validationId;
    /**
     * A self-created order's figures, uploaded for the server to register it: metres, stand
     * seconds and the taximeter's last data.
     */
    public Integer distance;
    public Integer standing;
    public TaximeterData taximeterData;

    @Override
    public Integer getId() {
        return id;
    }
}
