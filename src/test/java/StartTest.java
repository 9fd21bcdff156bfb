import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsSplashesThenTitle() throws Exception {
        Phone.start();
        assertTrue(Phone.current() instanceof RacerCanvas);
        assertEquals(2, GameMain.menuIndex);
        assertEquals(1, GameMain.smsStart.threshold);
        // A fresh start has a count of 0, below the threshold of 1.
        assertEquals(0, GameMain.smsStart.count);
    }
}
