import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartPurchasePaidTest {

    @Test
    public void paidPurchaseEntersGameAndIsKeptForTheNextStart() throws Exception {
        Phone.enterGame();
        // The paid purchase leaves the count at 1, and the next start depends on that value.
        assertEquals(1, GameMain.smsStart.count);
        // the next start: a new title canvas reads the count back and goes straight in
        final RacerCanvas next = new RacerCanvas();
        assertEquals(1, GameMain.smsStart.count);
        // the old game canvas is hidden first and its loop given 500 ms to finish its pass, so it
        // then waits and no longer reads GameCanvas.instance
        final GameCanvas game = GameCanvas.instance;
        PlatformMIDlet.display.setCurrent(next);
        Phone.waitFor("the old game canvas to hide", new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Boolean) Phone.field(game, "visible")).booleanValue();
            }
        });
        Thread.sleep(500);
        // Cleared only after the 500 ms pause, so the old loop, already waiting, never reads it as
        // null.
        GameCanvas.instance = null;
        next.startGame();
        Phone.waitFor("the next title", new Phone.Check() {
            public boolean ok() throws Exception {
                // State 4 is the title, the same state the failed purchase returns to in
                // StartPurchaseTest.
                return Phone.current() == next && ((Number) Phone.field(next, "state")).intValue() == 4;
            }
        });
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game canvas", new Phone.Check() {
            public boolean ok() {
                return Phone.current() instanceof GameCanvas;
            }
        });
    }
}
