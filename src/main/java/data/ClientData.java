package data;

import entity.ModelData;

public class ClientData implements ModelData {
    public String name;
    public String phone;
    public String counterpartyName;
    public boolean counterparty;

    /** A client has no id of its own. */
    @Override
    public Object getId() {
        return null;
    }
}
