import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void okOnTheExitScreenOpensTheInfoAddressAndCloses() throws Exception {
        Phone.enterGame();
        // One press moves the focus from the first entry to the more-games entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameMain.mode);
        // The address to open is kept in errorText.
        assertEquals("http://localhost/more", GameMain.instance.errorText);
        // The left soft key opens the address and closes the app.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to close", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance;
            }
        });
    }
}
