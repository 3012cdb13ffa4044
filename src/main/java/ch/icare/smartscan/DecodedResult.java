/*
 * Carries one decode outcome: the preview frame with its size, the raw result bytes, their string
 * form and the code type. Fields are set only in the constructor, and the arrays are stored as
 * passed.
 */
package ch.icare.smartscan;

public class DecodedResult
{
    private byte[] resultBytes;
    private String resultString;
    private byte[] image;
    private int imageWidth;
    private int imageHeight;
    /**
     * This is detections[0] as the native Read left it, which is greater than CODE_NOTHING
     * whenever a result is built.
     */
    private int codeType;

    public DecodedResult(byte[] image, int imageWidth, int imageHeight, byte[] resultBytes, String resultString, int codeType)
    {
        this.resultBytes = resultBytes;
        this.resultString = resultString;
        this.image = image;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.codeType = codeType;
    }

    public int getCodeType() {
        return codeType;
    }

    public byte[] getImage() {
        return image;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public byte[] getResultByte()
    {
        return resultBytes;
    }

    public String getResultString()
    {
        return resultString;
    }

}
