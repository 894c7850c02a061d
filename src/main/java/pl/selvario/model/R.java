package pl.selvario.model;

public final class R {

    private R() { }

    @SuppressWarnings("all")
    public final static class string {
        public static final int app_name = 2131558511;
        private string() { }
    }

    @SuppressWarnings("all")
    public final static class drawable {
        // model drawables
        public static final int cross_red = 2131165388;
        public static final int cross_red_active = 2131165389;
        public static final int cross_yellow = 2131165390;
        public static final int cross_yellow_active = 2131165391;
        private drawable() { }
    }
}
