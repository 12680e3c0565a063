/*
 * Shows a doctor's patient transfer history in one direction, sent or received, chosen by the
 * PARAMS_TRANSFER_TYPE argument. The direction picks the layout, the request path, the status
 * colour rule and the screen a tapped row opens. Each successful load first updates the badge dots
 * through two UpdateTransferBadgeDotEvent posts and then rebuilds mItems. The first load installs
 * mAdapter; loads triggered by UpdateTransferHistoryListEvent set isRefresh, so the existing
 * adapter is only notified.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.TransferReceivedActivity;
import com.alvitra.activity.TransferSendActivity;
import com.alvitra.event.UpdateTransferBadgeDotEvent;
import com.alvitra.event.UpdateTransferHistoryListEvent;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.model.Transfer;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class TransferHistoryListFragment extends BaseListFragment {

    ComplexListItemCollection<TransferItem> mItems = new ComplexListItemCollection<TransferItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * False for the first load so bindData installs the adapter; onEvent sets it and bindData
     * resets it after a refresh.
     */
    boolean isRefresh;
    /**
     * Expected to be sent or received; any other value keeps the default layout and matches none
     * of the direction branches.
     */
    String transferType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transferType = getArguments().getString("PARAMS_TRANSFER_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults to the sent layout, so only received changes it.
        int layout = R.layout.frag_list_transfer;

        if ("sent".equals(transferType)) {
            layout = R.layout.frag_list_transfer;
        } else if ("received".equals(transferType)) {
            layout = R.layout.frag_list_receive;
        }

        View view = inflater.inflate(layout, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPatientTransferHistory();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Both branches read the Transfer at this position, in the order bindData added the rows.
        Transfer transfer = mItems.getItem(position).getData();
        if ("sent".equals(transferType)) {
            MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Transfer_Select");
            Intent intent = new Intent(getActivity(), TransferSendActivity.class);
            intent.putExtra("PATIENT_PK", transfer.getPatientPk());
            intent.putExtra("PARAMS_TRANSFER_PK", transfer.getTransferPk());

            intent.putExtra("PARAMS_NAME", transfer.getName());
            intent.putExtra("PARAMS_HEADER_PIC", transfer.getHeaderPic());
            intent.putExtra("PARAMS_AGE", transfer.getAge());
            // The address is forwarded under the PARAMS_REGION key, the same key
            // TransferDoctorsFragment uses for the region when it opens TransferSendActivity.
            intent.putExtra("PARAMS_REGION", transfer.getAddress());
            intent.putExtra("PARAMS_SEX", transfer.getSex());
            startActivity(intent);
        } else if ("received".equals(transferType)) {
            MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Receive_Select");
            // Received transfers are passed to KKHHttpRepository.receiveRead before the detail
            // opens; the received screen gets only the transfer pk and getTransferDoctorPk as
            // DOCTOR_ID.
            KKHHttpRepository.receiveRead(transfer.getTransferPk());
            Intent intent = new Intent(getActivity(), TransferReceivedActivity.class);
            intent.putExtra("PARAMS_TRANSFER_PK", transfer.getTransferPk());
            intent.putExtra("DOCTOR_ID", transfer.getTransferDoctorPk());
            startActivity(intent);
        }

    }

    /**
     * Row for one transfer in either direction; the status text colour depends on the fragment's
     * transferType.
     */
    class TransferItem extends GenericListItem<Transfer> {

        static final int LAYOUT = R.layout.frag_transfer_history_item;

        public TransferItem(Transfer transfer) {
            super(transfer, R.layout.frag_transfer_history_item, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Transfer transfer = (Transfer) getData();

            ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);
            ImageView badgeDotImage = (ImageView) view.findViewById(R.id.badge_dot);
            TextView nameShow = (TextView) view.findViewById(R.id.name_show);
            TextView sexAgeRegionShow = (TextView) view.findViewById(R.id.sex_age_region_show);
            TextView diseaseShow = (TextView) view.findViewById(R.id.disease_show);
            TextView dateShow = (TextView) view.findViewById(R.id.date_show);
            TextView statusShow = (TextView) view.findViewById(R.id.status_show);

            ImageManager.imageLoader(transfer.getHeaderPic(), avatarImage, BitmapUtil.createCircularImageByName(transfer.getName(), avatarImage));
            // The dot shows for an unread transfer or one with a new message and is hidden
            // otherwise, so every bind sets it explicitly.
            if (transfer.isUnread() || transfer.isHasNewMessage()) {
                badgeDotImage.setVisibility(View.VISIBLE);
            } else {
                badgeDotImage.setVisibility(View.GONE);
            }

            if (StringUtil.isNotBlank(transfer.getName())) {
                String name = transfer.getName();
                // Names longer than 7 characters show their first 6 plus ..., e.g. 8 characters
                // become 6 and the ellipsis.
                if (transfer.getName().length() > 7) {
                    name = transfer.getName().substring(0, 6) + "...";
                }
                nameShow.setText(name);
            }
            // Blank sex or address and an age of 0 become empty strings, but their separating
            // spaces remain, e.g. blank sex, age 30 and address X give " 30岁 X".
            sexAgeRegionShow.setText(String.format("%s %s %s",
                    StringUtil.isNotBlank(transfer.getSex()) ? transfer.getSex() : "",
                    transfer.getAge() != 0 ? transfer.getAge() + "岁" : "",
                    StringUtil.isNotBlank(transfer.getAddress()) ? transfer.getAddress() : ""));

            // Joins tag names with a full-width comma and no separator after the last, e.g. tags
            // A, B, C give A，B，C; with no tags the text is empty.
            StringBuffer tagDesc = new StringBuffer();
            int tagsSize = transfer.getTags().size();
            for (int i = 0; i < tagsSize; i++) {
                if (i != tagsSize - 1) {
                    tagDesc.append(((Tag) transfer.getTags().get(i)).getName()).append("，");
                } else {
                    tagDesc.append(((Tag) transfer.getTags().get(i)).getName());
                }
            }
            diseaseShow.setText(tagDesc);
            dateShow.setText(DateTimeUtil.convertTimeForArticle(transfer.getTs()));
            statusShow.setText(transfer.getStatusDesc());
            // Sent transfers show PND and DCL in red; received ones show only PND in red;
            // everything else is gray. The status string is compared with the enum constant names.
            if ("sent".equals(transferType)) {
                if (Transfer.TransferType.PND.name().equals(transfer.getStatus()) || Transfer.TransferType.DCL.name().equals(transfer.getStatus())) {
                    statusShow.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                } else {
                    statusShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
            } else if ("received".equals(transferType)) {
                if (Transfer.TransferType.PND.name().equals(transfer.getStatus())) {
                    statusShow.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                } else {
                    statusShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
            }
        }
    }


    /**
     * Picks the history path by direction; for any other transferType the url stays empty.
     */
    private void getPatientTransferHistory() {
        String url = "";
        if ("sent".equals(transferType)) {
            url = String.format("doctors/%d/patient_transfer/history/", DoctorProfile.getPK());
        } else if ("received".equals(transferType)) {
            url = String.format("doctors/%d/patient_receive/history/", DoctorProfile.getPK());
        }

        KKHVolleyClient
                .newConnection(url)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        Transfer mTransfer = new Transfer(json);
                        bindData(mTransfer);
                    }
                });
    }

    private void bindData(Transfer mTransfer) {
        setRedDot(mTransfer);

        // Cleared first so a refresh replaces rows rather than appending to them.
        mItems.clear();
        for (Transfer transfer : mTransfer.getTransfers()) {
            mItems.addItem(new TransferItem(transfer));
        }
        // After the first load the adapter is already set, so a refresh only notifies it and
        // clears the flag.
        if (isRefresh) {
            mAdapter.notifyDataSetChanged();
            isRefresh = false;
        } else {
            setListAdapter(mAdapter);
        }
    }

    /**
     * Posts both dots on every load, index 0 for unread transfers and index 1 for unread receipts,
     * with false when there is none, so a dot switched on earlier gets cleared. Both are posted
     * whichever direction this fragment shows.
     */
    private void setRedDot(Transfer mTransfer) {
        if (mTransfer.isHasUnreadTransfer()) {
            eventBus.post(new UpdateTransferBadgeDotEvent(0, true));
        } else {
            eventBus.post(new UpdateTransferBadgeDotEvent(0, false));
        }

        if (mTransfer.isHasUnreadReceive()) {
            eventBus.post(new UpdateTransferBadgeDotEvent(1, true));
        } else {
            eventBus.post(new UpdateTransferBadgeDotEvent(1, false));
        }
    }

    /**
     * Reloads on an UpdateTransferHistoryListEvent and marks the load as a refresh, so bindData
     * notifies the adapter instead of setting it again.
     */
    public void onEvent(UpdateTransferHistoryListEvent updateTransferHistoryListEvent) {
        isRefresh = true;
        getPatientTransferHistory();
    }
}
