/*
 * Holds direct references to the views of one row in the list of live chats, so an adapter can
 * fill a row without searching the view tree again. Every view is looked up by its id once, in the
 * constructor, and exposed as a public field. A layout missing one of these ids leaves that field
 * null. A view of another type throws ClassCastException when the constructor runs.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;

public class LiveChatsViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout rlChat;
    public ImageView ivUser;
    public TextView tvUserName;
    public TextView tvText;
    public TextView tvDateTime;
    public ImageView ivPremium;
    public RelativeLayout rlActiveChatContainer;
    public TextView tvActiveTutors;
    public LinearLayout llLimitDesc;
    public TextView tvLimitDesc;
    public TextView tvSortOrder;

    public LiveChatsViewHolder(View view) {
        super(view);
        this.rlChat = (RelativeLayout) view.findViewById(R.id.rlChat);
        this.ivUser = (ImageView) view.findViewById(R.id.ivUser);
        this.tvText = (TextView) view.findViewById(R.id.tvText);
        this.tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
        this.ivPremium = (ImageView) view.findViewById(R.id.ivPremium);
        this.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        this.rlActiveChatContainer = (RelativeLayout) view.findViewById(R.id.rlActiveChatContainer);
        this.tvActiveTutors = (TextView) view.findViewById(R.id.tvActiveTutors);
        this.llLimitDesc = (LinearLayout) view.findViewById(R.id.llLimitDesc);
        this.tvLimitDesc = (TextView) view.findViewById(R.id.tvLimitDesc);
        this.tvSortOrder = (TextView) view.findViewById(R.id.tvSortOrder);
    }

}
