// Stand-in for the Fortumo SDK's Widget: the web payment widget, which is off here.
package mp.lib.model;

public class Widget {

    public static boolean enabled = false;

    public static PaymentBundle createBundle(String serviceId, String productId) {
        throw new IllegalStateException("the Fortumo widget is not available");
    }
}
