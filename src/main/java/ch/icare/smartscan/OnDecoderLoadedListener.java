/*
 * An activity may implement this. initCamera calls it after each attempt to open the camera.
 */
package ch.icare.smartscan;

public interface OnDecoderLoadedListener
{
    public void onDecoderLoaded();
}
