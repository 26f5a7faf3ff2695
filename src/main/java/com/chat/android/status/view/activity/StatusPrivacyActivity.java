/*
 * Lets the user pick one of three privacy types and, for the two list types, tick contacts. The
 * type string drives setContactList, which builds a StatusPrivacyContactsAdapter for that type and
 * keeps a reference to its full list. Counts and saved ids are always read from that full list,
 * never from the filtered rows. Done sends the type and the chosen ids through StatusSocketEvents
 * and closes the screen.
 */
package com.chat.android.status.view.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.controller.StatusSocketEvents;
import com.chat.android.status.controller.interfaces.OnListClickListener;
import com.chat.android.status.view.adapter.StatusPrivacyContactsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Status privacy: my contacts, my contacts except..., only share with... (with a contact picker).
 * Done stores the choice and sends it to the server.
 */
public class StatusPrivacyActivity extends CoreActivity implements OnListClickListener, View.OnClickListener {

    private static final String TAG = StatusPrivacyActivity.class.getSimpleName();
    /**
     * These strings are what SharedPrefUtil returns and what is sent to the server; only the two
     * list types show contacts.
     */
    private static final String MY_CONTACTS = "my_contacts";
    private static final String MY_CONTACTS_EXCEPT = "my_contacts_except";
    private static final String ONLY_SHARE = "only_share";

    /**
     * The current type starts from the stored preference and then follows the radio buttons.
     */
    private String type;
    private StatusPrivacyContactsAdapter adapter;
    // the adapter's full list; getData() returns only the filtered rows once a search ran
    private List<ScimboContactModel> allContacts = new ArrayList<>();
    private RecyclerView rvContacts;
    private View contactsLayout;
    private TextView tvCount;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_privacy);
        // SharedPrefUtil is initialised here because getPrivacyType is read from it further down.
        SharedPrefUtil.init(this);

        rvContacts = findViewById(R.id.rv_privacy_contacts);
        rvContacts.setLayoutManager(new LinearLayoutManager(this));
        contactsLayout = findViewById(R.id.contacts_layout);
        tvCount = findViewById(R.id.tv_selected_count);
        etSearch = findViewById(R.id.et_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_select_all).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the adapter again; it is null while my contacts is
                // chosen, so typing then does nothing.
                if (adapter != null) adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        type = SharedPrefUtil.getPrivacyType();
        RadioGroup rgPrivacy = findViewById(R.id.rg_privacy);
        // A null or unknown stored type falls back to my contacts, because equals is called on the
        // constants.
        rgPrivacy.check(MY_CONTACTS_EXCEPT.equals(type) ? R.id.rb_my_contacts_except
                : ONLY_SHARE.equals(type) ? R.id.rb_only_share : R.id.rb_my_contacts);
        // The list is built for the stored type before the change listener is attached, so the
        // initial check() does not trigger setContactList a second time.
        setContactList();
        rgPrivacy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                type = checkedId == R.id.rb_my_contacts_except ? MY_CONTACTS_EXCEPT
                        : checkedId == R.id.rb_only_share ? ONLY_SHARE : MY_CONTACTS;
                setContactList();
            }
        });
    }

    private void setContactList() {
        // Empties the search box; its watcher filters the outgoing adapter with an empty query
        // before that adapter is replaced.
        etSearch.setText("");
        if (MY_CONTACTS.equals(type)) {
            // My contacts needs no list: a null adapter turns off search and select all, and an
            // empty allContacts yields no ids.
            adapter = null;
            allContacts = new ArrayList<>();
            rvContacts.setAdapter(null);
            contactsLayout.setVisibility(View.GONE);
            return;
        }
        adapter = new StatusPrivacyContactsAdapter(this, type, false, this);
        // The full list is captured now, before any search changes what getData returns.
        allContacts = adapter.getData();
        rvContacts.setAdapter(adapter);
        contactsLayout.setVisibility(View.VISIBLE);
        // The count starts from whatever selection flags the adapter's list already carries.
        updateCount();
    }

    private void updateCount() {
        int count = 0;
        // Counting over the full list means ticks hidden by a search still count.
        for (ScimboContactModel contact : allContacts) {
            if (contact.isSelected()) count++;
        }
        tvCount.setText(count + " selected");
    }

    @Override
    public void onItemClick(int position, Object item, boolean isLongPres) {
        // item is the adapter's new count, but the flag flips right after this call and the
        // adapter's count covers only the shown rows after a filtered select-all: recount afterwards.
        rvContacts.post(new Runnable() {
            @Override
            public void run() {
                updateCount();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_select_all:
                if (adapter != null) {
                    // Select all flips according to the adapter's own state, then the count is
                    // taken again from the full list.
                    adapter.setSelectAll(!adapter.getSelectAll());
                    updateCount();
                }
                break;
            case R.id.btn_done:
                savePrivacy();
                break;
        }
    }

    private void savePrivacy() {
        etSearch.setText("");
        List<String> ids = new ArrayList<>();
        // My contacts sends an empty id list and an empty joined string; otherwise ids [a, b]
        // become "a,b".
        if (!MY_CONTACTS.equals(type)) {
            for (ScimboContactModel contact : allContacts) {
                if (contact.isSelected()) ids.add(contact.get_id());
            }
        }
        // the 4th argument is stored and read back as the selected ids
        StatusSocketEvents.setStatusPrivacy(this, type, ids, TextUtils.join(",", ids));
        // Closes as soon as the request is handed over, without waiting for a server reply.
        finish();
    }
}
