/*
 * Calls Throwable.addSuppressed through reflection; if the method is missing or the call fails,
 * nothing happens.
 */
package app.util;

import java.lang.reflect.Method;

public final class Throwables {
    public static void addSuppressed(Throwable t, Throwable suppressed) {
        try {
            Method addSuppressed = Throwable.class
                    .getDeclaredMethod("addSuppressed", Throwable.class);
            addSuppressed.invoke(t, suppressed);
        } catch (Exception e) {
        }
    }
}
