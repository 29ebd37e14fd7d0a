/*
 * Lets any implementing type report its identifier as a long.
 */
package net.caldetra.mea.interfaces;

public interface Id {
    long getId();
}
