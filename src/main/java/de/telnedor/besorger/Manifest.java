/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package de.telnedor.besorger;

public final class Manifest {
    
    public static final class permission {

        public static final String C2D_MESSAGE = "de.telnedor.besorger.permission.C2D_MESSAGE";

    }

}
