package a.b.a.a;

/** Stand-in for the old Play Billing library's acknowledgement timeout (obfuscated b0). */
public class b0 implements Runnable {
    private final b_2 listener;

    public b0(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(s.m);
    }
}
