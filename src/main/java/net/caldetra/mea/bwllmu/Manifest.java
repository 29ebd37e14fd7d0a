/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package net.caldetra.mea.bwllmu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.caldetra.mea.bwllmu.permission.C2D_MESSAGE";
    }
}
