package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The title's "more games" item opens the link and ends the MIDlet. */
public class MoreGamesTest {

    @Test
    public void moreGamesRequestsTheLinkThenExits() {
        Phone.toTitle(Phone.FIRE);
        Phone.select(5);
        assertNull(Phone.requested);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertNotNull(Phone.requested);
        assertFalse(Phone.running());
    }
}
