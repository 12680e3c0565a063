/*
 * Lists the saved message templates and lets the user pick one, edit or create one, or delete one
 * through a long-press menu. On activity creation it runs two one-time steps guarded by preference
 * flags: re-keying old default templates to new keys, then seeding default templates into an empty
 * store. It then fills mItems, which backs mAdapter. The activity's right header view toggles
 * mIsEdit, and row views read that flag when redrawn. A tap either opens the editor (edit mode) or
 * posts the template text on the event bus and closes the activity.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.ConversationSetTemplateEvent;
import com.alvitra.event.UpdateConversationDetailEvent;
import com.alvitra.greenDao.CommonPhrase;
import com.alvitra.greenDao.repository.CommonPhraseRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class TemplateFragment extends BaseListFragment implements MenuItem.OnMenuItemClickListener {

    /**
     * Backing rows for mAdapter; each row's data is a CommonPhrase, and row indexes match list
     * positions.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    TextView mRightView;
    /**
     * Only created here and in TemplateItem.prepareView when null; no method in this class reads
     * it.
     */
    CommonPhrase mCurrentTemplate;
    /**
     * Read by TemplateItem.prepareView and onListItemClick, so toggling it changes both the row
     * indicators and what a tap does.
     */
    boolean mIsEdit;
    /**
     * Set by onCreateContextMenu and read later by onMenuItemClick and postDeleteTemplate, so the
     * context menu must have opened before either runs.
     */
    int mCurrentPosition;
    Button mNewTemplateBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_template, null);
        mNewTemplateBtn = (Button) view.findViewById(R.id.btn_new_template);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsEdit = false;
        initActionBar();
        registerForContextMenu(getListView());

        mCurrentTemplate = new CommonPhrase();
        mNewTemplateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Template_List_New");
                getFragmentManager().beginTransaction().replace(R.id.main, new TemplateEditFragment()).addToBackStack(null).commit();
            }
        });

        //兼容老版数据
        int[] oldDefaultPk = ResUtil.getIntegerArray(R.array.old_template_pk);
        int[] newDefaultPk = ResUtil.getIntegerArray(R.array.new_template_pk);
        // The flag is set before the loop, so the migration runs at most once even when the loop
        // stops early. Keys are paired by index: the phrase at oldDefaultPk[i] gets
        // newDefaultPk[i], and a lookup whose id is null ends the whole loop.
        if (!Preference.isFlag("PREFERENCE_IS_SET_COMMON_PHRASE_PK")) {
            Preference.setFlag("PREFERENCE_IS_SET_COMMON_PHRASE_PK");
            for (int i = 0; i < oldDefaultPk.length; i++) {
                CommonPhrase commonPhrase = CommonPhraseRepository.getCommonPhraseForPK(oldDefaultPk[i]);
                if (commonPhrase.getId() == null) {
                    break;
                } else {
                    commonPhrase.setPk(newDefaultPk[i]);
                    CommonPhraseRepository.insertOrUpdate(commonPhrase);
                }
            }
        }

        List<CommonPhrase> templates = CommonPhraseRepository
                .getCommonPhrases();
        mItems.clear();
        // Defaults are seeded only while the flag is unset. If the store already holds templates,
        // only the flag is set. Once the flag is set, deleting every template later leaves the
        // list empty instead of re-seeding.
        if (templates.isEmpty() && !Preference.isFlag("TAG_HAVE_ADDED_DEFAULT_TEMPLATES")) {
            CommonPhraseRepository.addDefaultCommonPhrase();
            Preference.setFlag("TAG_HAVE_ADDED_DEFAULT_TEMPLATES");
            templates = CommonPhraseRepository
                    .getCommonPhrases();
        }else if(!templates.isEmpty()&& !Preference.isFlag("TAG_HAVE_ADDED_DEFAULT_TEMPLATES")){
            //说明已经存在了template,旧数据包含了默认值
            Preference.setFlag("TAG_HAVE_ADDED_DEFAULT_TEMPLATES");
        }
        for (CommonPhrase template : templates) {
            mItems.addItem(new TemplateItem(template));
        }
        // Set after the rows are built, so the adapter starts with the full list.
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRightView belongs to the activity, not this fragment's layout, so it is hidden here to
        // keep the header button from outliving the fragment.
        mRightView.setVisibility(View.INVISIBLE);
    }

    /**
     * Wires the activity-level header views: the left one closes the activity, and the right one
     * toggles edit mode.
     */
    private void initActionBar() {
        getActivity().setTitle(R.string.title_my_template);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        if (mIsEdit) {
            mRightView.setText(R.string.done);
        } else {
            mRightView.setText(R.string.edit);
            // Colour and enabled state are only set in the non-edit branch. onActivityCreated
            // clears mIsEdit first, so this branch is the one taken there.
            mRightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            mRightView.setEnabled(true);
        }
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEdit = !mIsEdit;
                if (mIsEdit) {
                    mRightView.setText(R.string.done);
                } else {
                    mRightView.setText(R.string.edit);
                }
                // Redraws every row so prepareView shows or hides the indicators for the new mode.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MobclickAgent.onEvent(myHandler.activity, "Template_List_Delete");
        CommonPhrase template = (CommonPhrase) mItems.getItem(mCurrentPosition).getData();
        // Templates with a pk of zero or below are removed locally right away without a request.
        // Positive keys go to the server, and the row is only removed when the request succeeds.
        if (template.getPk() <= 0) {
            CommonPhraseRepository.deleteCommonPhraseByPk(template.getPk());
            mItems.removeItem(mItems.getItem(mCurrentPosition));
            mAdapter.notifyDataSetChanged();
        } else {
            postDeleteTemplate(template.getPk());
        }
        // Returning false leaves the click unconsumed, so other handling of the menu item may
        // still run.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Records which row was long-pressed so the delete handlers know their target.
        mCurrentPosition = info.position;
        MenuItem item = menu.add(Menu.NONE, 1, 1, "删除");
        item.setOnMenuItemClickListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CommonPhrase template = (CommonPhrase) mItems.getItem(position).getData();
        // In edit mode the template's pk and text go to the editor as arguments. Otherwise the
        // text is posted in two events and the activity closes, which returns the choice to
        // whoever listens on the bus.
        if (mIsEdit) {
            MobclickAgent.onEvent(myHandler.activity, "Template_List_Edit");
            Fragment fragment = new TemplateEditFragment();
            Bundle args = new Bundle();
            args.putLong("pk", template.getPk());
            args.putString("text", template.getText());
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
        } else {
            MobclickAgent.onEvent(myHandler.activity, "Template_List_Select");
            eventBus.post(new UpdateConversationDetailEvent(template.getText()));
            eventBus.post(new ConversationSetTemplateEvent(template.getText()));
            getActivity().finish();
        }
    }

    class TemplateItem extends GenericListItem<CommonPhrase> {
        static final int LAYOUT = R.layout.frag_template_item;

        public TemplateItem(CommonPhrase data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(((CommonPhrase) getData()).getText());
            ImageView imageView = (ImageView) view.findViewById(R.id.indicator);
            // Each redraw re-reads mIsEdit, so notifyDataSetChanged is enough to switch the
            // indicators.
            if (mIsEdit) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            if (mCurrentTemplate == null) {
                mCurrentTemplate = new CommonPhrase();
            }
        }
    }

    private void postDeleteTemplate(final long pk) {
        // Taken before the request starts, while mCurrentPosition still points at the long-pressed
        // row.
        final GenericListItem deletedItem = mItems.getItem(mCurrentPosition);
        // The pk is formatted into the request path, for example pk 42 gives
        // "message_templates/42/delete/".
        KKHVolleyClient.newConnection(String.format("message_templates/%d/delete/", pk)).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject obj) {
                CommonPhraseRepository.deleteCommonPhraseByPk(pk);
                // Removes the row captured when the request was sent, so a context menu opened in
                // between does not change which row gets removed.
                mItems.removeItem(deletedItem);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // After the base failure handling, a short toast reports the failed delete; the
                // row and local record stay in place.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showMidShort(getActivity(), R.string.template_edit_delete_failed);
            }
        });
    }

}
