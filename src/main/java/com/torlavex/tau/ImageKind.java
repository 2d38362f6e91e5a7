package com.torlavex.tau;

/*
 * The kind of image
 */
public enum ImageKind {
    /**
     * Passed to generateImage; pick the kind that matches the file name's extension.
     */
    IK_JPEG, IK_BMP, IK_GIF, IK_TIFF, IK_TARGA, IK_DIB, IK_PCX
}
