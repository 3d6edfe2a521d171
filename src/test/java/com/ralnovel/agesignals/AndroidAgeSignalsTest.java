/*
 * Drives AndroidAgeSignals through its fake path under Robolectric. Each call passes results::add
 * as its callback. onlyResult then drains the main looper and requires exactly one result, so a
 * missing callback fails the test, and so does a duplicate one. fake keeps every other argument
 * fixed and varies only the access status and the forced change. Together the tests check which
 * fields each access status fills in, and that the access-status-only call fills in no age fields.
 */
package com.ralnovel.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAgeSignalsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity and an empty
     * results list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AndroidAgeSignals ageSignals = new AndroidAgeSignals();
    private final List<AgeSignalsResultData> results = new ArrayList<>();

    private AgeSignalsResultData onlyResult() {
        // Delivers anything posted to the main looper before the results are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private AgeSignalsResultData fake(int accessStatus, int forcedChange) {
        ageSignals.playAgeSignals(activity, true, accessStatus, false, 0, false, 0, forcedChange, results::add);
        return onlyResult();
    }

    @Test
    public void sharedAccessReadsAdultDefaults() {
        // With -1 as the forced change, the test expects a lower bound of 18, no upper bound, no
        // install ID and SIGNIFICANT_CHANGE_NONE.
        AgeSignalsResultData result = fake(AndroidAgeSignals.ACCESS_STATUS_SHARED, -1);
        assertTrue(result.success);
        assertEquals(Integer.valueOf(AndroidAgeSignals.ACCESS_STATUS_SHARED), result.accessStatus);
        assertEquals(Integer.valueOf(18), result.ageLower);
        assertNull(result.ageUpper);
        assertNull(result.installID);
        assertEquals(Integer.valueOf(AndroidAgeSignals.SIGNIFICANT_CHANGE_NONE), result.significantChangeStatus);
    }

    @Test
    public void forcedPendingChangeReadsMinorBounds() {
        // Forcing PENDING is expected to switch the answer to the 13–15 bounds and to add an
        // install ID.
        AgeSignalsResultData result = fake(AndroidAgeSignals.ACCESS_STATUS_SHARED,
                AndroidAgeSignals.SIGNIFICANT_CHANGE_PENDING);
        assertEquals(Integer.valueOf(13), result.ageLower);
        assertEquals(Integer.valueOf(15), result.ageUpper);
        assertEquals("fake_install_id_qa", result.installID);
        assertEquals(Integer.valueOf(AndroidAgeSignals.SIGNIFICANT_CHANGE_PENDING), result.significantChangeStatus);
    }

    @Test
    public void accessNotSharedReportsStatusWithoutSignals() {
        for (int status : new int[] {AndroidAgeSignals.ACCESS_STATUS_NOT_SHARED,
                AndroidAgeSignals.ACCESS_STATUS_VERIFICATION_REQUIRED}) {
            // The clear is needed because the loop reuses the list and onlyResult requires its
            // size to be exactly 1.
            results.clear();
            AgeSignalsResultData result = fake(status, -1);
            assertTrue(result.success);
            assertEquals(Integer.valueOf(status), result.accessStatus);
            assertNull(result.ageLower);
            assertNull(result.significantChangeStatus);
        }
    }

    @Test
    public void accessStatusOnlyReadsNoSignals() {
        ageSignals.playAgeSignalsAccessStatus(activity, true,
                AndroidAgeSignals.ACCESS_STATUS_VERIFICATION_REQUIRED, results::add);
        AgeSignalsResultData result = onlyResult();
        assertEquals(Integer.valueOf(AndroidAgeSignals.ACCESS_STATUS_VERIFICATION_REQUIRED), result.accessStatus);
        assertNull(result.ageLower);
    }

    @Test
    public void withoutPlayStoreTheFailureReachesTheCallback() {
        ageSignals.playAgeSignalsAccessStatus(activity, false, 0, results::add);
        AgeSignalsResultData result = onlyResult();
        assertFalse(result.success);
        // With false as the second argument, the test expects a failure with errorCode -2,
        // delivered through the same callback.
        assertEquals(Integer.valueOf(-2), result.errorCode);
    }
}
