/*
 * Static helpers for the bearing, speed and vertical accuracy of an android.location.Location. The
 * get, has and set methods call the matching Location methods directly. The remove methods instead
 * use reflection to reach Location's private mFieldsMask byte and its HAS_*_ACCURACY_MASK
 * constants, and clear one bit of that mask. Reflection failures surface as unchecked errors
 * through rethrowUnchecked.
 */
package app.location2;

import android.location.Location;

import java.lang.reflect.Field;

public abstract class LocationAccuracyAccess {

    public static float getBearingAccuracy(Location loc) {
        return loc.getBearingAccuracyDegrees();
    }

    public static float getSpeedAccuracy(Location loc) {
        return loc.getSpeedAccuracyMetersPerSecond();
    }

    public static float getVerticalAccuracy(Location loc) {
        return loc.getVerticalAccuracyMeters();
    }

    public static boolean hasBearingAccuracy(Location loc) {
        return loc.hasBearingAccuracy();
    }

    public static boolean hasSpeedAccuracy(Location loc) {
        return loc.hasSpeedAccuracy();
    }

    public static boolean hasVerticalAccuracy(Location loc) {
        return loc.hasVerticalAccuracy();
    }

    // Clears a flag bit in a byte field of the location, accessed through reflection.
    public static void removeBearingAccuracy(Location loc) {
        try {
            try {
                // The field is looked up again for the read and for the write. Clearing ANDs with
                // the inverted mask and cuts the int back to a byte, so flags 7 with a mask of 2
                // become 5 and other bits are kept.
                byte flags = (byte) (getFieldsMaskField().getByte(loc) & ~getBearingAccuracyMask());
                getFieldsMaskField().setByte(loc, flags);
                return;
            } catch (NoSuchFieldException e) {
                // Checked reflection failures become the matching linkage errors, with the
                // original kept as the cause.
                Throwable e1 = new NoSuchFieldError();
                e1.initCause(e);
                throw e1;
            } catch (IllegalAccessException e) {
                Throwable e1 = new IllegalAccessError();
                e1.initCause(e);
                throw e1;
            }
        } catch (Throwable undeclared) {
            // Any throwable, including the errors built above, leaves unchanged; the throw only
            // satisfies the compiler, since rethrowUnchecked never returns.
            throw rethrowUnchecked(undeclared);
        }
    }

    // Clears a flag bit in a byte field of the location, accessed through reflection.
    public static void removeSpeedAccuracy(Location loc) {
        try {
            try {
                // Same read, clear and write as the bearing case, with the speed mask.
                byte flags = (byte) (getFieldsMaskField().getByte(loc) & ~getSpeedAccuracyMask());
                getFieldsMaskField().setByte(loc, flags);
                return;
            } catch (NoSuchFieldException e) {
                Throwable e1 = new NoSuchFieldError();
                e1.initCause(e);
                throw e1;
            } catch (IllegalAccessException e) {
                Throwable e1 = new IllegalAccessError();
                e1.initCause(e);
                throw e1;
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Clears a flag bit in a byte field of the location, accessed through reflection.
    public static void removeVerticalAccuracy(Location loc) {
        try {
            try {
                byte flags = (byte) (getFieldsMaskField().getByte(loc) & ~getVerticalAccuracyMask());
                getFieldsMaskField().setByte(loc, flags);
                return;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Throwable e1 = new IllegalAccessError();
                e1.initCause(e);
                throw e1;
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    public static void setBearingAccuracy(Location loc, float deg) {
        loc.setBearingAccuracyDegrees(deg);
    }

    public static void setSpeedAccuracy(Location loc, float mps) {
        loc.setSpeedAccuracyMetersPerSecond(mps);
    }

    public static void setVerticalAccuracy(Location loc, float meters) {
        loc.setVerticalAccuracyMeters(meters);
    }

    // Location's flag mask field, made accessible.
    private static Field getFieldsMaskField() throws NoSuchFieldException {
        // The field is looked up and made accessible on each call, and nothing is cached.
        return getAccessibleField("mFieldsMask");
    }

    private static int getBearingAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getMask("HAS_BEARING_ACCURACY_MASK");
    }

    private static int getSpeedAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getMask("HAS_SPEED_ACCURACY_MASK");
    }

    private static int getVerticalAccuracyMask() throws NoSuchFieldException, IllegalAccessException {
        return getMask("HAS_VERTICAL_ACCURACY_MASK");
    }

    // Reads one of Location's private static mask bits.
    private static int getMask(String name) throws NoSuchFieldException, IllegalAccessException {
        // getInt(null) reads a static field; a missing field throws NoSuchFieldException to the
        // caller.
        return getAccessibleField(name).getInt(null);
    }

    private static Field getAccessibleField(String name) throws NoSuchFieldException {
        // getDeclaredField searches only Location itself, not its superclasses.
        Field field = Location.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, and T is inferred as RuntimeException at the call
        // sites, so any checked throwable passes through without a throws clause.
        throw (T) thrown;
    }
}
