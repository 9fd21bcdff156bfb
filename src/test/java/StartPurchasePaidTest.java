import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartPurchasePaidTest {

    @Test
    public void paidPurchaseEntersGameAndIsKeptForTheNextStart() throws Exception {
        Phone.enterGame();
        assertEquals(1, GameMain.smsStart.count);
        // the next start: a new title canvas reads the count back and goes straight in
        final RacerCanvas next = new RacerCanvas();
        assertEquals(1, GameMain.smsStart.count);
        exitCode.instance = null;
        PlatformMIDlet.display.setCurrent(next);
        next.startGame();
        Phone.waitFor("the next title", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.current() == next && ((Number) Phone.field(next, "state")).intValue() == 4;
            }
        });
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game canvas", new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof exitCode;
            }
        });
    }
}
