/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.galmevex.galmevex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galmevex.galmevex.permission.C2D_MESSAGE";
    }
}
