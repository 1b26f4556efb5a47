// Stand-in for the SMS billing service, which is not rebuilt: every message is answered unpaid.
// Only a test's own call may set paid.
final class SmsBilling {
    static boolean paid;

    static boolean send(String number, String text) {
        return paid;
    }
}
