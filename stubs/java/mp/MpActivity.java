// Stand-in for the Fortumo SDK's payment screen: no carrier billing is reachable here, so it closes at once reporting the payment failed (unpaid).
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(PaymentResponse.EXTRA_BILLING_STATUS, MpUtils.MESSAGE_STATUS_FAILED));
        finish();
    }
}
