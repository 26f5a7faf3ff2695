/*
 * Lists the saved contacts as selectable rows for choosing who a status privacy setting applies
 * to, restoring a stored selection when the stored privacy type equals this adapter's type.
 * Selection lives in each contact model's selected flag, while totalSelected keeps a running count
 * that row taps and setSelectAll update and that taps report to the listener. getFilter narrows
 * the displayed rows by first name or device number, and getData hands the displayed models, flags
 * included, back to the caller. The type also picks the color of each row's selection icon.
 */
package com.chat.android.status.view.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.utils.Getcontactname;
import com.chat.android.app.widget.CircleImageView;
import com.chat.android.core.CoreController;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatusPrivacyContactsAdapter extends RecyclerView.Adapter<StatusPrivacyContactsAdapter.MyViewHolder> implements Filterable {

    private static final String TAG = StatusPrivacyContactsAdapter.class.getSimpleName();

    private Context context;
    /**
     * mData holds every saved contact and mDisplayedValues the rows shown. They start as the same
     * list, and filtered lists hold the same model objects, so a selection made while filtered is
     * also set in the full list.
     */
    private ArrayList<ScimboContactModel> mData;
    private ArrayList<ScimboContactModel> mDisplayedValues;
    private ContactDB_Sqlite contactDB_sqlite;
    private Getcontactname getcontactname;
    private OnListClickListener onListClickListener;
    private String type;
    private boolean selectAllClicked = false;
    /**
     * totalSelected is a running count changed by the constructor, row taps and setSelectAll, not
     * recounted from the flags.
     */
    private int totalSelected = 0;
    private List<String> previousSelectedUsers = new ArrayList<>();

    public StatusPrivacyContactsAdapter(Context mContext, String type, boolean selectAllClicked, OnListClickListener onListClickListener) {
        this.context = mContext;
        this.contactDB_sqlite = CoreController.getContactSqliteDBintstance(mContext);
        this.getcontactname = new Getcontactname(mContext);
        this.mData = contactDB_sqlite.getSavedScimboContacts();
        this.mDisplayedValues = mData;
        // type must be set before prevSelectedlist runs, because that method compares it with the
        // stored privacy type.
        this.type = type;
        this.selectAllClicked = selectAllClicked;
        this.onListClickListener = onListClickListener;
        previousSelectedUsers = prevSelectedlist();
        // Each contact whose id is in the stored list is marked and counted: with ids "a" and "b"
        // stored and both contacts present, two rows start selected and totalSelected is 2.
        if (previousSelectedUsers != null && previousSelectedUsers.size() > 0) {
            for (int i = 0; i < mDisplayedValues.size(); i++) {
                String id = mDisplayedValues.get(i).get_id();

                if (id != null && previousSelectedUsers.contains(id)) {
                    mDisplayedValues.get(i).setSelected(true);
                    totalSelected++;
                }
            }
        }
    }

    public List<String> prevSelectedlist() {

        // The stored ids belong to the stored privacy type; for any other type an empty list comes
        // back and no contact starts selected.
        if (SharedPrefUtil.getPrivacyType().equals(type)) {
            String selectedContactIds = SharedPrefUtil.getSelectedContactIds();
            Log.d(TAG, "StatusPrivacyContactsAdapter: " + selectedContactIds);
            Log.d(TAG, "StatusPrivacyContactsAdapter: " + previousSelectedUsers.size());

            // Splitting on commas with any spaces around them turns "a1, b2 ,c3" into a1, b2 and
            // c3. Arrays.asList returns a fixed-size list backed by that array.
            String[] sp = selectedContactIds.split("\\s*,\\s*");

            return Arrays.asList(sp);
        } else {
            return new ArrayList<>();
        }

    }

    /**
     * Returns the displayed list, which after a filter holds only the matches; its selection flags
     * are the ones the rows show.
     */
    public ArrayList<ScimboContactModel> getData() {
        return mDisplayedValues;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.status_listrow_privacy_contacts, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int pos) {

        final int position = pos;

        final ScimboContactModel contact = mDisplayedValues.get(position);

        // The first name is shown, or the phone number when there is no first name.
        if (contact.getFirstName() != null) {
            holder.tvName.setText(contact.getFirstName());
        } else {
            holder.tvName.setText(contact.getMsisdn());
        }

        try {
            String userId = contact.get_id();
            // The picture's update time goes into the URL as a query value, so a changed picture
            // gets a new URL and is not taken from an older cached copy; with no stored time "1"
            // is used. Any failure falls back to the default person drawable.
            String dpUpdatedTime = contactDB_sqlite.getDpUpdatedTime(userId);

            if (dpUpdatedTime == null || dpUpdatedTime.isEmpty())
                dpUpdatedTime = "1";

            String imgName = userId + ".jpg" + "?id=" + dpUpdatedTime;

            String URL = "https://chat.example/uploads/users/" + imgName;

            StatusUtil.setProfileImage(holder.ivProfile, context, URL, userId);
        } catch (Exception e) {
            Picasso.with(context).load(R.drawable.personprofile).into(holder.ivProfile);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The count is adjusted from the flag before the flag flips: with 3 selected,
                // tapping an unselected row makes 4, and the listener receives 4.
                if (!contact.isSelected())
                    totalSelected++;
                else
                    totalSelected--;
                if (onListClickListener != null)
                    onListClickListener.onItemClick(position, totalSelected, false);
                mDisplayedValues.get(position).setSelected(!contact.isSelected());
                // Only this row is rebound, which redraws its selection icon.
                notifyItemChanged(position);
            }
        });

        // The icon is set both ways because the holder may be reused from a row in the other
        // state.
        if (mDisplayedValues.get(position).isSelected()) {
            holder.ivSelectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * This affects only the rows shown now; totalSelected drops each of them that was selected and
     * counts them again when they are, so rows hidden by a filter keep their count. On an empty
     * list nothing changes, including selectAllClicked.
     */
    public void setSelectAll(boolean mSelectAll) {
        if (mDisplayedValues != null && mDisplayedValues.size() > 0) {
            for (int i = 0; i < mDisplayedValues.size(); i++) {
                // Rows already selected are uncounted before being set, so none is counted twice:
                // with 2 of 5 shown rows selected and totalSelected at 2, select all subtracts 2
                // and adds 5, giving 5.
                if (mDisplayedValues.get(i).isSelected()) totalSelected--;
                mDisplayedValues.get(i).setSelected(mSelectAll);
                if (mSelectAll) {
                    totalSelected++;
                }
            }
            this.selectAllClicked = mSelectAll;
            notifyDataSetChanged();
        }
    }

    public boolean getSelectAll() {
        return this.selectAllClicked;
    }

    @Override
    public int getItemCount() {
        if (mDisplayedValues == null)
            return 0;

        return mDisplayedValues.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Selection flags live on the shared models, so rows keep their state across
                // filters.
                mDisplayedValues = (ArrayList<ScimboContactModel>) results.values; // has the filtered values

                if (mDisplayedValues.size() > 0) {

                }

                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<ScimboContactModel> FilteredArrList = new ArrayList<>();

                if (mData == null) {
                    mData = new ArrayList<>(mDisplayedValues); // saves the original data in mData
                }

                /*
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mData(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 */
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mData.size();
                    results.values = mData;
                } else {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mData.size(); i++) {

                        // Search is a case-insensitive substring match on the first name or the
                        // number stored on the device; "ra" matches "Sara". The msisdn shown for
                        // contacts without a first name is not one of the searched fields.
                        String name = mData.get(i).getFirstName();
                        String number = mData.get(i).getNumberInDevice();
                        if (name != null && name.toLowerCase().contains(constraint) || number != null && number.toLowerCase().contains(constraint)) {
                            FilteredArrList.add(mData.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;

                }
                return results;
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView ivProfile;
        private CircleImageView ivSelectIcon;
        private TextView tvName;
        private View rootView;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            ivSelectIcon = (CircleImageView) itemView.findViewById(R.id.iv_selection_icon);
            ivProfile = (CircleImageView) itemView.findViewById(R.id.iv_profile_image);
            rootView = itemView.findViewById(R.id.root_view);

            // "my_contacts_except" colors the selection icon red and "only_share" green; any other
            // type keeps the color from the layout.
            switch (type) {
                case "my_contacts_except": {
                    ivSelectIcon.setCircleBackgroundColor(ContextCompat.getColor(context, R.color.status_red));
                    break;
                }
                case "only_share": {
                    ivSelectIcon.setCircleBackgroundColor(ContextCompat.getColor(context, R.color.status_green));
                    break;
                }
            }
        }
    }

}
