package k2m.koli;

public class Printer {

    public enum REPLACEMENT {

        /**
         * Every constant added here must have a body implementing both abstract methods.
         */
        ;

        public abstract String getReplace();

        public abstract String replace(String input, CarData car);
    }
}
