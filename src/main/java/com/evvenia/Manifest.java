/*
 * Exposes one permission name string, grouped under a nested permission class.
 */
package com.evvenia;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.evvenia.permission.MAPS_RECEIVE";
    }
}
