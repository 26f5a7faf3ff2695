/*
 * Backs a fast-scrolling RecyclerView list of secret chats, where each row shows the sender name,
 * a preview or typing notice, a date label, a mute icon, an unread badge, a profile picture and a
 * selection tick. Rows are always bound from mDisplayedValues. getFilter swaps that list for a
 * sender-name subset of mListData, and updateInfo replaces it outright. While binding, per-row
 * state such as the conversation id, mute status and unread count is looked up through the user
 * session, the contact database and the badge manager, keyed by the receiver id cut from the
 * message id. Clicks go to a ChatListItemClickListener that must be registered before rows are
 * bound.
 */
package com.chat.android.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.utils.Getcontactname;
import com.chat.android.app.utils.TimeStampUtils;
import com.chat.android.app.utils.UserInfoSession;
import com.chat.android.core.CoreController;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.ShortcutBadgeManager;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.model.MuteStatusPojo;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SecretChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, FastScrollRecyclerView.SectionedAdapter {

    private Session session;
    private UserInfoSession userInfoSession;
    private Context mContext;
    /**
     * Unfiltered source that the filter searches; it starts as the same list object as
     * mDisplayedValues.
     */
    private List<MessageItemChat> mListData;
    /**
     * List actually shown and indexed by position; it is replaced by filtering or by updateInfo.
     */
    public List<MessageItemChat> mDisplayedValues;
    private ChatListItemClickListener listener;
    private Getcontactname getcontactname;
    private String currentUserId;
    private ShortcutBadgeManager shortcutBadgeManager;

    /**
     * Both list fields point at the caller's list, so until a filter runs, changes made to that
     * list show up in both.
     */
    public SecretChatListAdapter(Context context, ArrayList<MessageItemChat> data) {
        this.mListData = data;
        this.mDisplayedValues = data;
        this.mListData = data;
        mContext = context;
        session = new Session(mContext);
        userInfoSession = new UserInfoSession(mContext);
        shortcutBadgeManager = new ShortcutBadgeManager(mContext);
        currentUserId = SessionManager.getInstance(context).getCurrentUserID();
        getcontactname = new Getcontactname(context);
    }

    /**
     * Replaces only the displayed list; later filtering still searches mListData, which this
     * leaves unchanged.
     */
    public void updateInfo(List<MessageItemChat> mDisplayedValues) {
        this.mDisplayedValues = mDisplayedValues;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mDisplayedValues.size();
    }


    public MessageItemChat getItem(int position) {
        return mDisplayedValues.get(position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.secret_chat_list_items, parent, false);

        return new ViewHolderChat(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        configureViewHolderChat((ViewHolderChat) holder, position);

        setItemClickListener((ViewHolderChat) holder, position);
    }


    /**
     * Listeners are attached only if a listener is already set at bind time. The position passed
     * on is the one this row was bound with. Taps on the row body and on the picture both report a
     * click, and a long press on either reports the whole itemView.
     */
    private void setItemClickListener(final ViewHolderChat viewHolder, final int position) {

        if (listener != null) {
            viewHolder.rlChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(viewHolder.rlChat, position);

                }
            });

            viewHolder.rlChat.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(viewHolder.itemView, position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            viewHolder.storeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(viewHolder.storeImage, position);

                }
            });

            viewHolder.storeImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(viewHolder.itemView, position);
                    return false;
                }
            });

        }


    }


    private void configureViewHolderChat(final ViewHolderChat viewHolderChat, final int position) {

        MessageItemChat messageItemChat = mDisplayedValues.get(position);

        // Reset first because rows are recycled and the icon could still be visible from an
        // earlier binding.
        viewHolderChat.ivMsgType.setVisibility(View.GONE);

        if (messageItemChat.getMessageType() != null) {

            viewHolderChat.newMessage.setVisibility(View.VISIBLE);
            viewHolderChat.tvTyping.setVisibility(View.GONE);
            // set typing status


            if (messageItemChat.getTypingAt() != 0) {

                viewHolderChat.newMessage.setVisibility(View.GONE);
                viewHolderChat.tvTyping.setVisibility(View.VISIBLE);

                // For message ids containing "-g-", the typing person's name is put in front of "
                // typing..."; otherwise only "typing..." is shown.
                if (messageItemChat.getMessageId().contains("-g-")) {
                    viewHolderChat.tvTyping.setText(messageItemChat.getTypePerson().concat(" typing..."));
                } else {
                    viewHolderChat.tvTyping.setText("typing...");
                }

            }

            // Type "0" shows the message text itself in the list message colour. The other codes
            // handled below each show a fixed word such as "Image" or "Contact" and pick a
            // matching icon.
            if (messageItemChat.getMessageType().equals("0")) {
                viewHolderChat.newMessage.setTextColor(ContextCompat.getColor(mContext, R.color.chatlist_messagecolor));

                viewHolderChat.newMessage.setText(messageItemChat.getTextMessage());
            } else if (messageItemChat.getMessageType().equals("1")) {

                viewHolderChat.newMessage.setText("Image");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.camera);


            } else if (messageItemChat.getMessageType().equals("5")) {
                viewHolderChat.newMessage.setText("Contact");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.contact);


            } else if (messageItemChat.getMessageType().equals("2")) {


                viewHolderChat.newMessage.setText("Video");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.video);


            } else if (messageItemChat.getMessageType().equals("3")) {


                viewHolderChat.newMessage.setText("Audio");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.audio);

            } else if (messageItemChat.getMessageType().equals("6")) {


                viewHolderChat.newMessage.setText("Document");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.document);

            } else if (messageItemChat.getMessageType().equals("4")) {


                viewHolderChat.newMessage.setText("Weblink");
                viewHolderChat.ivMsgType.setVisibility(View.GONE);
                viewHolderChat.ivMsgType.setImageResource(R.drawable.link);

            }


        } else {
            // With no message type, the preview is cleared.
            viewHolderChat.newMessage.setText("");
        }

        viewHolderChat.storeName.setText(messageItemChat.getSenderName());

        try {
            // configureDateLabel parses the timestamp with Long.parseLong, so a malformed value
            // throws. It is caught here so the mute, badge and picture steps still run.
            configureDateLabel(viewHolderChat.newMessageDate, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewHolderChat.newMessageCount.setVisibility(View.GONE);

        // The receiver id is the second dash-separated part of the message id. For an id "a-b-c"
        // it is "b", and the secret key becomes currentUserId + "-b-secret", which looks up the
        // stored conversation id.
        String receiverId = messageItemChat.getMessageId().split("-")[1];
        String secretKey = currentUserId.concat("-").concat(messageItemChat.getMessageId().split("-")[1]).concat("-secret");
        String convId = userInfoSession.getChatConvId(secretKey);

        // The icon is shown only when a mute record exists and its status is "1"; a missing record
        // counts as unmuted.
        MuteStatusPojo muteStatusPojo = CoreController.getContactSqliteDBintstance(mContext).getMuteStatus(currentUserId, receiverId, convId, true);

        if (muteStatusPojo != null && muteStatusPojo.getMuteStatus().equals("1")) {
            viewHolderChat.mute_chatlist.setVisibility(View.VISIBLE);

        } else {
            viewHolderChat.mute_chatlist.setVisibility(View.GONE);
        }

        // The unread count needs a non-empty conversation id. The badge appears only for a count
        // above zero, using the secret-chat badge background.
        if (convId != null && !convId.equals("")) {

            int badgeCount = shortcutBadgeManager.getSingleBadgeCount(convId);

            if (badgeCount > 0) {
                viewHolderChat.newMessageCount.setVisibility(View.VISIBLE);
                viewHolderChat.newMessageCount.setBackgroundResource(R.drawable.ic_msg_count_secret);

                if (badgeCount > 0) {
                    viewHolderChat.newMessageCount.setText("" + badgeCount);
                } else {
                    viewHolderChat.newMessageCount.setText("");

                }

            } else {
                viewHolderChat.newMessageCount.setVisibility(View.GONE);
            }

        } else {
            viewHolderChat.newMessageCount.setVisibility(View.GONE);
        }


        // The picture is loaded for the receiver id, with the default frame image as fallback.
        getcontactname.configProfilepic(viewHolderChat.storeImage, receiverId, false, true, R.mipmap.chat_attachment_profile_default_image_frame);

        // The tick reflects the item's own selected flag, so selection survives recycling.
        if (messageItemChat.isSelected()) {
            viewHolderChat.tick.setVisibility(View.VISIBLE);
        } else {
            viewHolderChat.tick.setVisibility(View.GONE);
        }

    }


    /**
     * Produces the row's date label from the message TS. An empty or null TS, a server timestamp
     * of "0", or a date that cannot be built each leave the label blank.
     */
    private void configureDateLabel(TextView tvDate, int pos) {
        MessageItemChat messageItemChat = mDisplayedValues.get(pos);


        if (messageItemChat.getTS() != null && !messageItemChat.getTS().equals("")) {


            String serverTimeStamp = TimeStampUtils.getServerTimeStamp(mContext, Long.parseLong(messageItemChat.getTS()));


            if (serverTimeStamp.equals("0")) {
                tvDate.setText("");

            } else {

                Date date = TimeStampUtils.getDateFormat(Long.parseLong(serverTimeStamp));

                if (date != null) {

                    // The 12-hour time is built from the raw TS, with dots removed from its text.
                    String time = TimeStampUtils.get12HrTimeFormat(mContext, messageItemChat.getTS()).replace(".", "");
                    setDateText(tvDate, date, serverTimeStamp, time);

                } else {

                    tvDate.setText("");

                }

            }

        } else {
            tvDate.setText("");
        }

    }


    /**
     * Shows the time for today, "Yesterday" for the day before, and otherwise a date with a
     * two-digit day, an English month abbreviation and a four-digit year. The comparisons use
     * Date.equals, so today's date goes through the same TimeStampUtils.getDateFormat as rowDate.
     * rowTime is passed but not read.
     */
    private void setDateText(TextView tvDate, Date rowDate, String rowTime, String time) {

        Date todayDate = TimeStampUtils.getDateFormat(Calendar.getInstance().getTimeInMillis());

        Date yesterday = TimeStampUtils.getYesterdayDate(todayDate);

        if (rowDate.equals(todayDate)) {
            tvDate.setText(time);

        } else if (rowDate.equals(yesterday)) {
            tvDate.setText("Yesterday");
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String strDate = formatter.format(rowDate);
            tvDate.setText(strDate);
        }


    }

    /**
     * A single row type is used, and onCreateViewHolder always inflates the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    @Override
    public Filter getFilter() {

        // Filter runs performFiltering off the main thread and publishResults on it. The displayed
        // list is swapped and the whole list is redrawn.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                mDisplayedValues = (ArrayList<MessageItemChat>) results.values;
                int count = mDisplayedValues.size();
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<MessageItemChat> FilteredArrList = new ArrayList<MessageItemChat>();

                // Snapshots the displayed rows as the source if none exists yet.
                if (mListData == null) {
                    mListData = new ArrayList(mDisplayedValues);
                }

                // An empty or null query restores the full source list itself, not a copy.
                if (constraint == null || constraint.length() == 0) {

                    results.count = mListData.size();
                    results.values = mListData;
                } else {
                    // Matching is a case-insensitive substring test on sender name. The query "AN"
                    // is lowered to "an" and keeps a sender such as "Dana".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mListData.size(); i++) {
                        String data = mListData.get(i).getSenderName();
                        if (data.toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(mListData.get(i));
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };

    }

    /**
     * Must be called before rows are bound, since setItemClickListener only wires listeners when
     * one is present.
     */
    public void setChatListItemClickListener(ChatListItemClickListener listener) {
        this.listener = listener;
    }

    public interface ChatListItemClickListener {

        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the first character of the sender name, so every displayed
        // sender name needs at least one character.
        return mDisplayedValues.get(position).getSenderName().substring(0, 1);
    }
}
