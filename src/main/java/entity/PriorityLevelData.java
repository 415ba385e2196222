/*
 * A priority level's code, name, numeric value, colours and description.
 */
package entity;

public class PriorityLevelData {
    public String code;
    public String name;
    public double value;
    public String bgColor;
    public String fgColor;
    public String description;
}
