import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void yesOnTheExitScreenClosesTheApp() throws Exception {
        Phone.enterGame();
        // Five presses move the focus from the first entry to the sixth, the exit entry.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // The left soft key answers yes.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to close", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance;
            }
        });
    }
}
