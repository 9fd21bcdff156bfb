final class RunnableTask implements Runnable {

    private final RacerScreens owner;

    RunnableTask(RacerScreens owner) {
        this.owner = owner;
    }

    public final void run() {
        // Waits (6 - difficulty) × 100 ms, for example 400 ms at difficulty 2. State 15 is set on
        // success and 16 otherwise, in both places.
        int delayMs = (6 - GameState.difficulty) * 100;
        if (horizonBase.waitFor(delayMs)) {
            owner.currentState = 15;
            GameMain.mode = 15;
        } else {
            owner.currentState = 16;
            GameMain.mode = 16;
        }
    }
}
