/* Stand-in for outside library code: reflective access to android.location.Location's private flag mask
 * (mFieldsMask) and to the mask bits of its bearing, speed and vertical accuracy. */
package com.google.android.gms.internal.measurement;

import android.location.Location;

import java.lang.reflect.Field;

public final class C1_2 {
    private C1_2() {
    }

    /** Location's fields-mask field, made accessible. */
    public static Field j() {
        return field("mFieldsMask");
    }

    /** The bearing accuracy bit. */
    public static int k() {
        return mask("HAS_BEARING_ACCURACY_MASK");
    }

    /** The speed accuracy bit. */
    public static int l() {
        return mask("HAS_SPEED_ACCURACY_MASK");
    }

    /** The vertical accuracy bit. */
    public static int m() {
        return mask("HAS_VERTICAL_ACCURACY_MASK");
    }

    private static int mask(String name) {
        try {
            return field(name).getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Field field(String name) {
        try {
            Field field = Location.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new NoSuchFieldError(name);
        }
    }
}
