// Stand-in for the ad SDK's ad request and its builder (tg.a; a() builds). It carries nothing.
package unnamed;

public final class tg {

    private tg() {
    }

    public static final class a {

        public tg a() {
            return new tg();
        }
    }
}
