/*
 * An activity may implement this. handleDecoderResult passes each decoded result to it.
 */
package ch.icare.smartscan;

public interface OnDecoderResultFoundListener
{
    public void onResultFound(DecodedResult result);
}
