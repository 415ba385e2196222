package su.zenlebex.client305_MVGroupTechnologics.service;

/**
 * A region (a line of the regions file, RGNSLST) with its counts of drivers and free orders.
 */
public class RegionInfo {
    private final String name;
    private Integer driverCount = 0;
    private Integer freeOrderCount = 0;

    public RegionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Integer getDriverCount() {
        return driverCount;
    }

    public void setDriverCount(int driverCount) {
        this.driverCount = driverCount;
    }

    public Integer getFreeOrderCount() {
        return freeOrderCount;
    }

    public void setFreeOrderCount(int freeOrderCount) {
        this.freeOrderCount = freeOrderCount;
    }
}
