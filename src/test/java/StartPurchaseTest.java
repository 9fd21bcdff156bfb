import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartPurchaseTest {

    /**
     * Reads the "state" field of whatever is shown, so it holds only while such a canvas is
     * current.
     */
    static int state() throws Exception {
        return ((Number) Phone.field(Phone.current(), "state")).intValue();
    }

    static void waitState(final int state) throws Exception {
        Phone.waitFor("state " + state, new Phone.Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        });
    }

    @Test
    public void unpaidPurchaseFailsAndReturnsToTitle() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        waitState(7);
        // The purchase was unpaid, so the count stays 0.
        assertEquals(0, GameMain.smsStart.count);
        Phone.press(Phone.SOFT_RIGHT);
        waitState(4);
    }
}
