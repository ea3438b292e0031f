// Stand-in for the Fortumo SDK's LogConfig: the SDK's logger (none set).
package mp.lib;

public class LogConfig {

    public static Logger logger;
}
