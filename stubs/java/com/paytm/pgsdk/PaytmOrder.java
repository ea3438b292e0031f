// Stand-in for the Paytm PG SDK's PaytmOrder (com.paytm:pgplussdk not served here): the order parameters.
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    private final HashMap<String, String> requestParamMap;

    public PaytmOrder(HashMap<String, String> requestParamMap) {
        this.requestParamMap = requestParamMap;
    }
}
