/*
 * A place's coordinates, address parts, and fixed and percent markups; the coordinates are boxed,
 * so either may be null.
 */
package entity;

import java.math.BigDecimal;

public class PlaceData {
    public Double latitude;
    public Double longitude;
    public BigDecimal markupFixed;
    public BigDecimal markupPercent;
    public String name;
    public String street;
    public String cityName;
    public String regionName;
    public String house;
    public String floor;
    public String apartment;
    public String entrance;
}
