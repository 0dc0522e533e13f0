/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member that
 * GraphicsUtil calls; DirectUtils hands out an implementation that draws with MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws the whole image at (x, y), turned and flipped as manipulation names. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
