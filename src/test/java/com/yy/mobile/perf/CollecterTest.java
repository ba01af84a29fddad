/*
 * Checks that PerfSDK.getCollecter throws until init has run, and afterwards returns the same
 * non-null object on every call.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollecterTest {

    @Test
    public void collecterThrowsBeforeInitAndIsOneAfter() {
        PerfSDK sdk = PerfSDK.instance();
        // Must come before init, because after init getCollecter no longer throws.
        assertThrows(RuntimeException.class, sdk::getCollecter);

        sdk.init(RuntimeEnvironment.getApplication(), "app", "1.0");

        assertNotNull(sdk.getCollecter());
        assertSame(sdk.getCollecter(), sdk.getCollecter());
    }
}
