package su.zenlebex.client305_MVGroupTechnologics;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("Driver", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
