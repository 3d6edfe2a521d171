/*
 * Checks that getVmRSS returns a positive multiple of 4096: for example, 12288 passes and 12290
 * fails.
 */
package com.tallalin.androidmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMemoryTest {

    @Test
    public void residentSizeComesInWholePages() {
        long rss = AndroidMemory.getVmRSS();
        assertTrue(rss > 0);
        assertEquals(0, rss % 4096);
    }
}
