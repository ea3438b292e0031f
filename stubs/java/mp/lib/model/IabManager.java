// Stand-in for the Fortumo SDK's IabManager: the actions a payment plugin reports.
package mp.lib.model;

public class IabManager {

    public static final String ACTION_IAB_NOTIFICATION = "mp.lib.model.ACTION_IAB_NOTIFICATION";
    public static final String ACTION_IAB_FAILURE = "mp.lib.model.ACTION_IAB_FAILURE";
}
