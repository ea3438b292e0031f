/*
 * Callback that receives an event id along with an untyped parameter object.
 */
package com.dordavia.sling.ui;

public interface ItemEventListener {

    void onItemEvent(int eventId, Object params);

}
