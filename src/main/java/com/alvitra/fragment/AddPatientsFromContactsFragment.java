/*
 * Lets a doctor pick phone contacts and add them as patients in one request. The contacts come
 * from IntentUtil as a LinkedHashMap of section key to members, and getContactItems flattens it
 * into mContactItems, one title row per section followed by that section's contact rows, with the
 * keys in mSections. Every search edit rebuilds that list and installs a new ContactAdapter.
 * Tapping a contact row toggles it in selectedItems, and setupRightView keeps the action-bar
 * button in step with the count. The button posts the chosen numbers; on success it opens
 * MyPatientActivity and finishes this activity, and on failure it re-enables itself.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyPatientActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.ContactMember;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringMatcher;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.IGenericListItemCollection;
import com.alvitra.widget.IndexableListView;
import com.alvitra.widget.IndexedListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPatientsFromContactsFragment extends BaseFragment implements View.OnClickListener{
    LinearLayout mEmptyLayout;
    IndexableListView mlist;

    ImageView mClearView;
    EditText mSearchView;
    ContactAdapter mContactAdapter;

    TextView mRightView;
    RelativeLayout mListLayout;

    /**
     * Null or empty when there are no contacts; getContactItems then returns early and leaves the
     * list as it was.
     */
    LinkedHashMap<String, List<ContactMember>> mMap;
    ComplexListItemCollection<GenericListItem> mContactItems = new ComplexListItemCollection<GenericListItem>();
    List<String> mSections=new ArrayList<String>();
    /**
     * Shared by the click listener, ContactListItem.prepareView and postSelectedContacts, so a
     * selection survives list rebuilds caused by searching.
     */
    Set<ContactMember> selectedItems=new HashSet<ContactMember>();



    public AddPatientsFromContactsFragment(){}
    @Override
         public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState){
        View mView = mInflater.inflate(R.layout.frag_add_patients_from_contacts, null);

        initActionBarView();
        initViews(mView);
        bindData();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
    }

    private void initActionBarView() {
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setOnClickListener(this);
        // Starts with a count of zero, so the import button is grey and not clickable until
        // something is picked.
        setupRightView(0);
    }

    private void initViews(View mView) {
        mEmptyLayout = (LinearLayout) mView.findViewById(R.id.empty_ll);
        mListLayout = (RelativeLayout) mView.findViewById(R.id.list_layout);
        mlist= (IndexableListView) mView.findViewById(R.id.list);
        mSearchView=(EditText) mView.findViewById(R.id.search_edit);
        mClearView=(ImageView) mView.findViewById(R.id.search_clear);

        // The empty placeholder is shown by default; bindData swaps in the list only when contacts
        // were found.
        mEmptyLayout.setVisibility(View.VISIBLE);
        mListLayout.setVisibility(View.GONE);

        mClearView.setVisibility(View.INVISIBLE);
        mSearchView.clearFocus();

        mlist.setFastScrollEnabled(true);

        mClearView.setOnClickListener(this);

        mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Title rows carry String data, so only rows holding a ContactMember can be
                // toggled.
                if (mContactItems.getItem(position).getData() instanceof ContactMember) {
                    ContactMember contact = (ContactMember) mContactItems.getItem(position).getData();
                    if (selectedItems.contains(contact)) {
                        selectedItems.remove(contact);
                        setupRightView(selectedItems.size());
                        ((ImageView) view.findViewById(R.id.select_tag)).setImageResource(R.drawable.radio_btn);
                    } else {
                        selectedItems.add(contact);
                        setupRightView(selectedItems.size());
                        ((ImageView) view.findViewById(R.id.select_tag)).setImageResource(R.drawable.state_ok);
                    }
                }
            }

        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mClearView.setVisibility(View.INVISIBLE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
            }
            public void afterTextChanged(Editable s) {
                // Rebuilds from the whole current text, not just the changed part, so clearing the
                // field restores the full list.
                getContactItems(mSearchView.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    private void bindData() {
        mMap=IntentUtil.getAllContacts4AddPatient(getActivity());
        if (mMap!=null&&mMap.size()>0){
            mEmptyLayout.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        }
        // An empty word builds the unfiltered list with every section title.
        getContactItems("");
    }

    /**
     * Matching is a case-sensitive substring test on phoneNum or name. A section's title row is
     * added only before its first match, so sections with no hits vanish. For example, with
     * section A holding Ann and Amy, searching "Am" yields the title A and then Amy. If nothing
     * matches, the adapter is set on an empty list.
     */
    private void getContactItems(String wordToMatch){
        if (!StringUtil.isBlank(wordToMatch)) {
            if (mMap == null||mMap.size() == 0) {
                return;
            }
            mContactItems.clear();mSections.clear();
            for (Map.Entry<String,List<ContactMember>> entry : mMap.entrySet()) {
                // True means this section's title has not been added yet; it turns false after the
                // first matching contact.
                boolean hasAdded=true;
                for (ContactMember value :entry.getValue()){
                    if (value.phoneNum.contains(wordToMatch)||value.name.contains(wordToMatch)){
                        if (hasAdded){
                            mSections.add(entry.getKey().toString());
                            mContactItems.addItem(new TitleNameItem(entry.getKey().toString()));
                        }
                        mContactItems.addItem(new ContactListItem(value));
                        hasAdded=false;
                    }
                }
            }

        }else{
            if (mMap == null||mMap.size() == 0) {
                return;
            }
            mContactItems.clear();mSections.clear();
            for (Map.Entry<String,List<ContactMember>> entry : mMap.entrySet()) {
                mSections.add(entry.getKey().toString());
                mContactItems.addItem(new TitleNameItem(entry.getKey().toString()));
                for (ContactMember value :entry.getValue()){
                    mContactItems.addItem(new ContactListItem(value));
                }
            }
        }
        // A fresh adapter wraps the same mContactItems and mSections objects each time.
        mContactAdapter=new ContactAdapter(mContactItems,mSections);
        mlist.setAdapter(mContactAdapter);
    }

    private void setupRightView(int num) {
        if (num==0){
            mRightView.setText(R.string.contacts_import);
            mRightView.setTextColor(getResources().getColor(R.color.text_gray));
            // Not clickable at zero, so the import request can never be sent with an empty
            // selection.
            mRightView.setClickable(false);
        }else {
            // For example, three selected contacts put 3 into the contacts_import_with_no format
            // and enable the button.
            mRightView.setText(String.format(ResUtil.getStringRes(R.string.contacts_import_with_no), num));
            mRightView.setTextColor(getResources().getColor(R.color.apple_green));
            mRightView.setClickable(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                MobclickAgent.onEvent(getActivity(), "AddPatient_AddressList_Add");
                // Disabled while the request is in flight so repeated taps cannot post the list
                // twice; only the failure path enables it again.
                mRightView.setEnabled(false);
                postSelectedContacts();
                break;
            case R.id.search_clear:
                MobclickAgent.onEvent(getActivity(), "AddPatient_AddressList_Clear");
                clear();
                break;
        }
    }

    private void postSelectedContacts() {
        // The doctor's PK fills the path. The chosen numbers go as a JSON array, and
        // is_from_contact is sent as 1.
        KKHVolleyClient.newConnection(String.format("doctors/%d/add_patients/", DoctorProfile.getPK()))
                .addParameter("phone_num_list", getPhoneNumList(selectedItems)).addParameter("is_from_contact", 1)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        ToastUtil.showMidShortView(R.drawable.tick_white, R.string.add_patient_success);

                        myHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Patients");
                                // Resets the stored new-patients counter before the patient list
                                // is opened.
                                Preference.putInt("PREFERENCE_NEW_PATIENTS_COUNT", 0);
                                Intent mIntent = new Intent(getActivity(), MyPatientActivity.class);
                                startActivity(mIntent);
                                // Closes the hosting activity so going back does not return to the
                                // contact picker.
                                getActivity().finish();
                            }
                        }, 1000);
                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject errorJson) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, errorJson);
                        // The same wrong-number message is shown whatever the error code or
                        // timeout flag.
                        ToastUtil.showMidShortView(R.drawable.convert_error, R.string.wrong_phone_num);
                        mRightView.setEnabled(true);
                    }


                });
    }

        private void clear() {
            // Setting empty text fires the TextWatcher, which hides the clear icon and rebuilds
            // the unfiltered list.
            mSearchView.setText("");
        }

        /**
         * The parameter hides the field of the same name. The order of the numbers follows HashSet
         * iteration, not the order in which contacts were picked.
         */
        private JSONArray getPhoneNumList(Set<ContactMember> selectedItems){
            JSONArray array=new JSONArray();
            for (ContactMember item:selectedItems){
                array.put(item.phoneNum);
            }
            return array;
        }

    /**
     * Not static, so prepareView can read the fragment's selectedItems when a row is drawn.
     */
    class ContactListItem extends GenericListItem<ContactMember> {
        static final int LAYOUT = R.layout.patient_contact_item;

        public ContactListItem(ContactMember contactMember) {
            super(contactMember, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ContactMember contactMember=getData();
            ImageView selectTag=(ImageView) view.findViewById(R.id.select_tag);
            TextView nameView=(TextView) view.findViewById(R.id.name);
            TextView phoneNumView=(TextView)view.findViewById(R.id.phone_num);
            // The icon is derived from selectedItems every time, which keeps recycled views
            // showing the right state.
            selectTag.setImageResource(selectedItems.contains(contactMember) ? R.drawable.state_ok : R.drawable.radio_btn);
            nameView.setText(contactMember.name);
            phoneNumView.setText(contactMember.phoneNum);
        }
    }

    /**
     * Section header row. Its data is the section key, which getPositionForSection reads as a
     * String.
     */
    static class TitleNameItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.group_list_item_tag;

        public TitleNameItem(String title) {
            super(title, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView)view.findViewById(R.id.item);
            textView.setText(getData());
        }
    }

    static class ContactAdapter extends IndexedListAdapter {
        private List<String> sectionList;
        private ComplexListItemCollection<GenericListItem> contactItems;
        public ContactAdapter(IGenericListItemCollection data,List<String> sectionList) {
            super(data);
            this.sectionList = sectionList;
            this.contactItems= (ComplexListItemCollection) data;
        }

        @Override
        public Object[] getSections() {
           // Each section is the first character of its key, in the order the map gave them.
           Object[] sections = new String[sectionList.size()];
            for(int i=0; i < sectionList.size(); i++){
                sections[i] = sectionList.get(i).substring(0,1);
            }
            return sections;
        }

        // Walks back from the requested section until an item starting with its letter
        // (or with a digit, for the first section) is found.
        @Override
        public int getPositionForSection(int sectionIndex) {
            // If no item matches, even after reaching section 0, the loop ends with sectionIndex
            // at -1 and the method returns 0, the top of the list.
            for( ; sectionIndex >= 0; sectionIndex--){
                for(int i=0;i<getCount();i++) {
                    // Section 0 is treated as the digits section: it returns the first item whose
                    // upper-cased key starts with any of 0 to 9.
                    if (sectionIndex== 0) {
                        for (int j = 0; j <= 9; j++) {
                            String sortStr;
                            // Contact rows are matched on their sortKey and title rows on their
                            // title, both upper-cased with the default locale.
                            if (contactItems.getItem(i).getData() instanceof ContactMember){
                                sortStr=((ContactMember) contactItems.getItem(i).getData()).sortKey.toUpperCase(Locale.getDefault());
                            }else{
                                sortStr=((String) contactItems.getItem(i).getData()).toUpperCase(Locale.getDefault());
                            }
                            if (StringMatcher.match(String.valueOf(sortStr.charAt(0)),String.valueOf(j))){
                                return i;
                        }
                        }
                    }else{
                        String sortStr;
                        if (contactItems.getItem(i).getData() instanceof ContactMember){
                            sortStr=((ContactMember) contactItems.getItem(i).getData()).sortKey.toUpperCase(Locale.getDefault());
                        }else{
                            sortStr=((String) contactItems.getItem(i).getData()).toUpperCase(Locale.getDefault());
                        }
                        // Compares each item's first character with the section's first character.
                        // For sections [#, A, B] with no B items, asking for B walks back to A and
                        // returns A's first row.
                        if (StringMatcher.match(String.valueOf(sortStr.charAt(0)),String.valueOf(sectionList.get(sectionIndex).charAt(0)))){
                            return i;
                    }
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Always 0, so a list position never maps back to its own section.
            return 0;
        }
    }
}
