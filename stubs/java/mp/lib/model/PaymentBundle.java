// Stand-in for the Fortumo SDK's PaymentBundle: how a product can be paid for, by type.
package mp.lib.model;

public class PaymentBundle {

    private final int type;

    public PaymentBundle(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
