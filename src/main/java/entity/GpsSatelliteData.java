/*
 * One satellite's id, whether it served the fix, and its signal-to-noise ratio.
 */
package entity;

public class GpsSatelliteData implements ModelData {
    public Integer id;
    public boolean usedInFix;
    public float signalToNoiseRatio;

    @Override
    public Integer getId() {
        return id;
    }
}
