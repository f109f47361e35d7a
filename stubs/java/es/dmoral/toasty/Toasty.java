package es.dmoral.toasty;

// Stand-in for Toasty (not served): only the configuration the app sets.
public class Toasty {

    public static class Config {
        private static final Config INSTANCE = new Config();

        public static Config getInstance() {
            return INSTANCE;
        }

        public Config allowQueue(boolean allowQueue) {
            return this;
        }

        public void apply() {
        }
    }
}
