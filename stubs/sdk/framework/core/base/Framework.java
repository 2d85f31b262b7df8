// Stand-in for the outside framework's logger (sdk.framework.core.base.Framework): getLogger().log(tag, message) writes the line to System.out.
package sdk.framework.core.base;

public final class Framework {
    private static final Logger LOGGER = new Logger();

    private Framework() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static final class Logger {
        public void log(String tag, String message) {
            System.out.println(tag + ": " + message);
        }
    }
}
