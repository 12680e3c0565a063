/*
 * Shows the doctor's saved exchange addresses as a single-choice list and reports the chosen one
 * through an AddressSelectedEvent before closing. onCreate reads the incoming address, builds the
 * action bar and list, then fetches. The reply fills two parallel collections with the same
 * Address objects, and checkSelect marks the selected one before the adapter is attached. A row
 * tap or the back button posts the selection and finishes, the right and edit buttons open
 * AddAddressActivity, and an UpdateAddressListEvent triggers a fresh fetch.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.AddressSelectedEvent;
import com.alvitra.event.UpdateAddressListEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Address;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts as the "data" extra, is replaced by the matching fetched Address in checkSelect, and
     * becomes null when a fetch returns no addresses.
     */
    Address mAddress;
    /**
     * Holds the same Address instances as mItems in the same order, so selection flags set through
     * either collection are seen by both.
     */
    ArrayList<Address> mAddressList = new ArrayList<Address>();

    ListView mListView;

    ComplexListItemCollection<AddressItem> mItems = new ComplexListItemCollection<AddressItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_4_simple_list);
        initData();
        initActionBar();
        initViews();
        getDoctorExchangAddress();
    }

    private void initData() {
        mAddress = this.getIntent().getParcelableExtra("data");

        // A missing extra or a pk of 0 is replaced by a blank Address, so mAddress is not null
        // before the first fetch reply.
        if (mAddress == null || mAddress.getPk() == 0) {
            mAddress = new Address();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("选择地址");

        TextView rightView = (TextView) findViewById(R.id.right);

        rightView.setText("新增地址");
        rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        findViewById(R.id.left).setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) this.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address address = mItems.getItem(position).getData();
                // Every row is cleared before the tapped one is set, keeping a single tick;
                // tapping an already selected row skips this but still posts and closes.
                if (!address.isSelect()) {

                    for (int i = 0; i < mItems.count(); i++) {
                        mItems.getItem(i).getData().setSelect(false);
                    }

                    address.setSelect(true);
                    mAdapter.notifyDataSetChanged();
                }
                eventBus.post(new AddressSelectedEvent(address));
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // Before any fetch reply this posts the intent's address or the blank one;
                // afterwards it posts what checkSelect settled on, which is null for an empty
                // list.
                eventBus.post(new AddressSelectedEvent(mAddress));
                finish();
                break;
            case R.id.right:
                Intent intent = new Intent(this, AddAddressActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Matches the previous selection against the fresh list by pk. For example with fetched pks 3
     * and 7, an mAddress with pk 7 ticks that entry and is replaced by it; with pk 9 nothing
     * matches, so the first entry, pk 3, is selected.
     */
    private void checkSelect() {
        if (mAddressList.size() == 0) {
            mAddress = null;
            eventBus.post(new AddressSelectedEvent(null));
        } else {

            boolean found = false;

            for (int i = 0; i < mAddressList.size(); i++) {

                Address address = mAddressList.get(i);
                if (mAddress != null && address.getPk() == mAddress.getPk()) {
                    address.setSelect(true);
                    mAddress = address;
                    found = true;
                } else {
                    address.setSelect(false);
                }
            }

            if (!found) {
                Address address = mAddressList.get(0);
                address.setSelect(true);
                mAddress = address;
            }
        }
    }

    //获取医生在积分兑换中填写过的地址
    private void getDoctorExchangAddress() {

        KKHVolleyClient.newConnection(String.format("exchange/address/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject jsonObject) {
                JSONArray array = jsonObject.optJSONArray("objects");

                // Both collections are cleared before refilling so repeated fetches don't
                // duplicate rows; a missing or empty "objects" array leaves them empty.
                mItems.clear();
                mAddressList.clear();

                if (array != null && array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {
                        Address address = new Address(array.optJSONObject(i));
                        mAddressList.add(address);
                        mItems.addItem(new AddressItem(address));
                    }
                }
                checkSelect();

                // When the "flag_4_add_address" flag is set and no address came back, the flag is
                // consumed and the screen closes without showing the list.
                if (Preference.isFlag("flag_4_add_address") && mItems.count() == 0) {
                    Preference.clearFlag("flag_4_add_address");
                    AddressListActivity.this.finish();
                } else {
                    mListView.setAdapter(mAdapter);
                }

            }
        });

    }

    public void onEvent(UpdateAddressListEvent event) {
        getDoctorExchangAddress();
    }

    class AddressItem extends GenericListItem<Address> {

        static final int LAYOUT = R.layout.item_4_address_list;

        public AddressItem(Address data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final Address address = getData();
            // Only the row at position 0 shows the first_item_gap spacer.
            int position = mItems.getPosition(this);

            final ViewHolder holder;
            // Recycled views carry their ViewHolder as a tag, so view lookups happen once per
            // inflated row.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }


            if (position == 0) {
                holder.firstItemGap.setVisibility(View.VISIBLE);
            } else {
                holder.firstItemGap.setVisibility(View.GONE);
            }

            if (address.isSelect()) {
                holder.tickIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the tick's space in the row layout.
                holder.tickIcon.setVisibility(View.INVISIBLE);
            }

            holder.nameAndPhoneNumView.setText(address.getName() + " " + address.getPhoneNum());
            holder.addressView.setText(address.getRegion() + " " + address.getAddress());

            // The listener is reset on every bind because a recycled row may now show a different
            // address.
            holder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddressListActivity.this, AddAddressActivity.class);
                    intent.putExtra("data", address);
                    startActivity(intent);
                }
            });
        }

        class ViewHolder {

            View firstItemGap;

            TextView nameAndPhoneNumView;
            ImageView tickIcon;
            TextView addressView;
            View editBtn;

            public ViewHolder(View view) {

                firstItemGap = view.findViewById(R.id.first_item_gap);

                nameAndPhoneNumView = (TextView) view.findViewById(R.id.name_and_phone_num_tv);
                tickIcon = (ImageView) view.findViewById(R.id.tick_icon);
                addressView = (TextView) view.findViewById(R.id.address_tv);
                editBtn = view.findViewById(R.id.edit_layout);

                view.setTag(this);
            }
        }
    }


    public void onEvent() {
    }
}
