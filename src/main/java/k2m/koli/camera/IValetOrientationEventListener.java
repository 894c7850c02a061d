/*
 * Read side of an orientation listener: the current rotation in degrees and whether the listener
 * is enabled.
 */
package k2m.koli.camera;

public interface IValetOrientationEventListener {
    int getDegrees();
    boolean isEnabled();
}
