/*
 * Stand-in for the SMS billing dialog that MainCanvas.showDialog opens. Billing is not rebuilt
 * here: every charge is refused, so open always answers unpaid.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DialogHelper {
    private DialogHelper() {
    }

    /** Returns whether the charge went through: never, here. */
    public static boolean open(MIDlet midlet, Displayable back, String message, String title, String imageTip, String yesLabel, String noLabel, int forceAction) {
        return false;
    }

    /** Preselects a label of the open dialog; there is none to select here. */
    public static void select(String label, int index) {
    }
}
