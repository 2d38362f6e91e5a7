package com.torlavex.tau;

public interface ITtdPresentationElement extends IUnknown {
    /*
     * Generates an EMF file of this presentation element. The size of the EMF file is
     * optimal for the elements and the diagram settings are taken into account.
     * If showBackground is set to true, the EMF file will have the background according to the diagrams settings,
     * otherwise the background color will be set transparent.
     * 
     * Notes:
     * 
     * The file name will be overwritten if it already exists
     * 
     * Only Element Symbols are supported at this point.
     * The color usage may cause problems if viewed in other
     * applications than Word
     * Won't work on any remote machine
     */
    void generateEMF(String fileName, int widthLimit, int heightLimit, boolean scaleToWidth, boolean showBackground) throws APIError;

    /*
     * Similar to GenerateEMF, with an additional parameter:
     * backgroundColor: this color is used as background color for all objects without any shade color,
     * semi transparent objects and colorless objects will blend with this background color.
     * 
     * Do not use any shade colors as background color. Most viewers will use the first palette entry as
     * background and ignore this. The background color will only be interpreted by the image editor in MS Office.
     * 
     * Notes:
     * 
     * * The file name will be overwritten if it already exists
     * * The color usage is known to cause problems if viewed in other applications then Word
     * * Won't work on any remote machine
     */
    void generateEMFEx(String fileName, int widthLimit, int heightLimit, boolean showBackground, int backgroundColor) throws APIError;

    /**
     * Generates an image file of the given kind for this presentation element.
     * The file name will be overwritten if it already exists
     * If the file type doesn’t fit the file extension problem will occur when browsing in Explorer or performing file operations on it like mailing.
     * The color usage is known to cause problems if viewed in other applications like MS Word
     * Taking screenshots is  unreliable.
     * Won't work on any remote machine
     * 
     * @param imageKind
     * @param fileName
     */
    void generateImage(ImageKind imageKind, String fileName) throws APIError;

}
