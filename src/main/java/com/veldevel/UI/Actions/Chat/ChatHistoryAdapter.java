package com.veldevel.UI.Actions.Chat;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldevel.Common.App;
import com.veldevel.R;

import java.util.LinkedList;

/**
 * Wraps the activity's list itself, not a copy. After every change to that list,
 * notifyDataSetChanged must be called.
 */
public class ChatHistoryAdapter extends BaseAdapter
{
    private Context context;
    private LinkedList<ChatMessage> chatMessages;

    public ChatHistoryAdapter(LinkedList<ChatMessage> chatMessages) {
        this.context = App.getContext();
        this.chatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when padding rows are inserted at the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage chatMessage = (ChatMessage) this.getItem(position);

        // Inflate the layout for a chat entry if the view isn't recylced
        if (convertView == null)
            // public View inflate (int resource, ViewGroup root, boolean attachToRoot)
            // Inflate a new view hierarchy from the specified xml resource. Throws
            // InflateException if there is an error.
            convertView = LayoutInflater.from(context).inflate(R.layout.msg_row, parent, false);
        else {
            // Otherwise, get the stored information in the view it self
            TextView holder = (TextView) convertView.getTag();
        }


        // A recycled view keeps the visibility left by its last row. Each branch therefore sets
        // all three rows explicitly.
        TextView statusTv = (TextView) convertView.findViewById(R.id.statusMessageContent);

        if (chatMessage.isStatusMessage()) {
            statusTv.setText(chatMessage.getMessage());
            statusTv.setVisibility(View.VISIBLE);

            convertView.findViewById(R.id.othersMessageRow).setVisibility(View.GONE);
            convertView.findViewById(R.id.myMessageRow).setVisibility(View.GONE);
        } else {
            statusTv.setVisibility(View.GONE);

            TextView msgTv;
            // Getting the body of the message
            String sender;
            // Own messages show "me" in place of the sender name. Other people's messages use the
            // name from the message.
            if (chatMessage.isMine()) {
                sender = "me";
                msgTv = (TextView) convertView.findViewById(R.id.mmyMessageContent);

                convertView.findViewById(R.id.othersMessageRow).setVisibility(View.GONE);
                convertView.findViewById(R.id.myMessageRow).setVisibility(View.VISIBLE);
            } else {
                sender = chatMessage.getSender();
                msgTv = (TextView) convertView.findViewById(R.id.othersMessageContent);

                convertView.findViewById(R.id.othersMessageRow).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.myMessageRow).setVisibility(View.GONE);

            }

            // Message text and sender come from other users, so they are escaped before HTML rendering
            msgTv.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(chatMessage.getMessage())) + "</b> <br /><font color='gray'><small><b>" + TextUtils.htmlEncode(String.valueOf(sender)) + "</b>  " + chatMessage.getDateTime() + "</font></small>"));

        }

        return convertView;
    }
}
