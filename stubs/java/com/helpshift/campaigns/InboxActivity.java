// Stand-in for the Helpshift SDK's campaigns inbox (not served here): a plain inbox, empty as no campaign service is reached.
package com.helpshift.campaigns;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavia.sling.expert.R;

public class InboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_title_inbox);
        TextView empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.hs__inbox_empty);
        setContentView(empty);
    }
}
