/**
 * STAND-IN for the ranking server that takes a career race's score (the real server can't be had
 * here). It keeps the scores it was sent and answers success; a test's own call may set it to fail.
 */
final class RankingServer {

    static final java.util.Vector scores = new java.util.Vector();
    static boolean failing;

    /** Sends one score; true when the server took it. */
    static boolean submitScore(int score) {
        if (failing) {
            return false;
        }
        scores.addElement(new Integer(score));
        return true;
    }
}
