package su.zenlebex.client305_MVGroupTechnologics.model;

/**
 * The dispatch server the client is set to: its type ("main" or "second", the backup), host
 * name and port.
 */
public class Server {
    private String type;
    private String name;
    private Integer port;

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
