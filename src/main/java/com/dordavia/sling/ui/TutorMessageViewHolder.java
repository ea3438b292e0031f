/*
 * Holds the message text view of a tutor message row, looked up once when the row is created.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

class TutorMessageViewHolder extends RecyclerView.ViewHolder {

	TextView messageText;

	public TutorMessageViewHolder(View v) {
		super(v);
		messageText = (TextView) v.findViewById(R.id.tvTutorMessage);
	}
}
