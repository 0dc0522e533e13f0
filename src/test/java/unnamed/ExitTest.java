package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title's exit item ends the MIDlet; the right soft key at the music question leaves music off. */
public class ExitTest {

    @Test
    public void rightSoftKeyLeavesMusicOffAndExitEndsTheGame() {
        Phone.toTitle(Phone.RIGHT_SOFT);
        assertFalse(GameConfig.musicOn);
        Phone.select(6);
        assertTrue(Phone.running());
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertFalse(Phone.running());
    }
}
