/*
 * Checks that LocationAccuracyAccess sets, reads and clears the bearing, speed and vertical
 * accuracies of a Location, each one on its own. Clearing one accuracy must not clear the others
 * or the speed flag. It also checks that passResult on both suspend-result wrappers returns a
 * plain value unchanged and rethrows the exception held in a Kotlin failure result.
 */
package app.location2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.async.SuspendResultWrapper;
import app.async.SuspendResultWrapperWithArgs;
import coroutineimpl.RestrictedSuspendBlock;

/** Android 8 to 11 keep Location's flag mask in a byte, as LocationAccuracyAccess expects. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class LocationAccuracyAndResultTest {

    @Test
    public void accuraciesAreSetReadAndEachRemovedAlone() {
        Location location = new Location("gps");
        // Speed is set first so the test can later prove that removing the accuracies leaves
        // hasSpeed true.
        location.setSpeed(3f);
        LocationAccuracyAccess.setBearingAccuracy(location, 5f);
        LocationAccuracyAccess.setSpeedAccuracy(location, 0.5f);
        LocationAccuracyAccess.setVerticalAccuracy(location, 7f);
        // A delta of 0 demands exact equality, so each float must read back exactly as it was
        // written.
        assertEquals(5f, LocationAccuracyAccess.getBearingAccuracy(location), 0f);
        assertEquals(0.5f, LocationAccuracyAccess.getSpeedAccuracy(location), 0f);
        assertEquals(7f, LocationAccuracyAccess.getVerticalAccuracy(location), 0f);

        // Only the speed-accuracy flag may go here; the next three asserts prove the bearing and
        // vertical flags and speed itself survive.
        LocationAccuracyAccess.removeSpeedAccuracy(location);
        assertFalse(LocationAccuracyAccess.hasSpeedAccuracy(location));
        assertTrue(LocationAccuracyAccess.hasBearingAccuracy(location));
        assertTrue(LocationAccuracyAccess.hasVerticalAccuracy(location));
        assertTrue(location.hasSpeed());

        LocationAccuracyAccess.removeBearingAccuracy(location);
        assertFalse(LocationAccuracyAccess.hasBearingAccuracy(location));
        assertTrue(LocationAccuracyAccess.hasVerticalAccuracy(location));

        LocationAccuracyAccess.removeVerticalAccuracy(location);
        assertFalse(LocationAccuracyAccess.hasVerticalAccuracy(location));
        assertTrue(location.hasSpeed());
    }

    @Test
    public void passResultReturnsAValueAndThrowsAFailedResultsException() {
        IllegalStateException failure = new IllegalStateException("fallo");
        // Both wrappers are built with null arguments, so passResult is exercised without anything
        // they would wrap.
        for (RestrictedSuspendBlock block : new RestrictedSuspendBlock[]{
                new SuspendResultWrapper(null), new SuspendResultWrapperWithArgs(null, null)}) {
            // A value that is not a failure result comes back as the same object.
            assertEquals("valor", block.passResult("valor"));
            // createFailure wraps the exception in a Kotlin Result failure; assertSame requires
            // passResult to rethrow that exact instance, not just an exception of the same type.
            assertSame(failure, assertThrows(IllegalStateException.class,
                    () -> block.passResult(kotlin.ResultKt.createFailure(failure))));
        }
    }
}
