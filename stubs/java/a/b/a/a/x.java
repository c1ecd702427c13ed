package a.b.a.a;

/** Stand-in for the old Play Billing library's SKU details timeout (obfuscated x). */
public class x implements Runnable {
    private final j_2 listener;

    public x(j_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(s.m, null);
    }
}
