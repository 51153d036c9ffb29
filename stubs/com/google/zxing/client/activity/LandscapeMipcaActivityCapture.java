// Stand-in for the QR scanner (a camera) in landscape: the code is typed instead of scanned.
package com.google.zxing.client.activity;

/**
 * The scanner stand-in, declared landscape in the manifest.
 */
public class LandscapeMipcaActivityCapture extends MipcaActivityCapture {
}
