/*
 * Holds one constant, the permission name string for this package's C2D messages.
 */
package jp.fenrinia.makapiku;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.fenrinia.makapiku.permission.C2D_MESSAGE";
    }
}
