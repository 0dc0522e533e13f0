/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Only the member that
 * GraphicsUtil calls: a DirectGraphics that draws through Graphics.drawRegion with the Sprite
 * transform that the manipulation names, under the clip already set on the Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /** Nokia turns counter-clockwise and adds 8192 for a horizontal flip; Sprite turns clockwise. */
    static int transform(int manipulation) {
        switch (manipulation) {
        case 270:
            return Sprite.TRANS_ROT90;
        case 180:
            return Sprite.TRANS_ROT180;
        case 90:
            return Sprite.TRANS_ROT270;
        case 8192:
            return Sprite.TRANS_MIRROR;
        case 8462:
            return Sprite.TRANS_MIRROR_ROT90;
        case 8372:
            return Sprite.TRANS_MIRROR_ROT180;
        case 8282:
            return Sprite.TRANS_MIRROR_ROT270;
        default:
            return Sprite.TRANS_NONE;
        }
    }
}
