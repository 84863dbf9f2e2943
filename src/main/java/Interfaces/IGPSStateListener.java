/*
 * Single callback with no arguments for a change of GPS state.
 */
package Interfaces;

public interface IGPSStateListener
{
    public void gpsStateChanged();
}
