/*
 * One extra as set on an order: on or off, its count, BigDecimal prices, and its linked rate and
 * global extra; it is not ModelData.
 */
package entity;

import java.math.BigDecimal;

import su.zenlebex.client305_MVGroupTechnologics.model.GlobalExtra;
import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

public class OrderExtraData {
    public boolean enabled;
    public int extraId;
    public int count;
    public BigDecimal price;
    public BigDecimal pricePercent;
    public BigDecimal ratePrice;
    public BigDecimal totalPrice;
    public Integer rateId;
    public Rate rate;
    public String shortName;
    public String name;
    public GlobalExtra globalExtra;
}
