/**
 * STAND-IN for the carrier's SMS billing service, which can't be had here. It answers every
 * purchase SMS as unpaid; only a test's own call to setPaid makes it answer paid.
 */
final class SmsBilling {

    private static boolean paid;

    static void setPaid(boolean answer) {
        paid = answer;
    }

    /** Sends the purchase SMS for the given product; true when the carrier charged it. */
    static boolean send(String product) {
        Main.log("SMS purchase: " + product + (paid ? " paid" : " unpaid"));
        return paid;
    }
}
