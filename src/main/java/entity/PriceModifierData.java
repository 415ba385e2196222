/*
 * A named price modifier with an amount and a percent; stores keep it under its name.
 */
package entity;

import java.math.BigDecimal;

public class PriceModifierData implements ModelData {
    public String name;
    public BigDecimal amount;
    public BigDecimal percent;

    @Override
    public String getId() {
        return name;
    }
}
