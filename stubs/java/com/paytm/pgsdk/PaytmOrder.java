// Stand-in for the Paytm PG SDK's PaytmOrder (com.paytm:pgplussdk not served here): the order parameters,
// which no gateway reads here.
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    public PaytmOrder(HashMap<String, String> requestParamMap) {
    }
}
