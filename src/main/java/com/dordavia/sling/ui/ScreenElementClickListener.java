/*
 * Callback that receives the view clicked on a screen.
 */
package com.dordavia.sling.ui;

import android.view.View;

public interface ScreenElementClickListener {

    public void onScreenElementClicked(View view);

}
