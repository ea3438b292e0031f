// Stand-in for the Fortumo SDK's Logger: the type of LogConfig.logger.
package mp.lib;

public interface Logger {
}
