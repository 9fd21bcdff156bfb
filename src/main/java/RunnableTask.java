final class RunnableTask implements Runnable {

    private final RacerScreens owner;

    RunnableTask(RacerScreens owner) {
        this.owner = owner;
    }

    public final void run() {
        // Sends the score, (6 - place) x 100, to the ranking server. State 15 is set on success
        // and 16 otherwise, in both places.
        int score = (6 - GameState.racePosition) * 100;
        if (RankingServer.submitScore(score)) {
            owner.state = 15;
            GameMain.mode = 15;
        } else {
            owner.state = 16;
            GameMain.mode = 16;
        }
    }
}
