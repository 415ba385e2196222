/*
 * Plain data for a global extra, kept under its integer id, with its fixed and percent prices as
 * BigDecimal, its limits and flags, and an optional rate.
 */
package entity;

import java.math.BigDecimal;

import su.zenlebex.client305_MVGroupTechnologics.model.Rate;

public class GlobalExtraData implements ModelData {
    public int id;
    public String name;
    public String shortName;
    public String access;
    public String iconName;
    public String iconColor;
    public BigDecimal price;
    public BigDecimal pricePercent;
    public Integer rateId;
    public Integer queueId;
    public Integer maxValue;
    public boolean isDefault;
    public boolean allowMultiple;
    public Rate rate;

    @Override
    public Integer getId() {
        return id;
    }
}
