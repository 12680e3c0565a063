/*
 * Shows one tag's patients as a grid of avatar tiles and lets the user rename the tag, delete it,
 * open a patient, add patients or remove them from the tag. onCreate reads the tag id and name
 * from the arguments, and onActivityCreated wires the listeners and loads the tag from the server.
 * That load rebuilds mItems and the list of existing patient ids. The isDelete flag is shared by
 * the click handler and TagDetailItem.prepareView: while it is set, patient tiles show a delete
 * badge and a tap removes that patient. onDestroy posts an UpdateTagsEvent carrying the tag id.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PatientDetailReviewActivity;
import com.alvitra.activity.TagAddActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateTagsEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.TagDetail;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.MyGridView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagEditFragment extends BaseFragment
{
  /**
   * Back-stack name used when TagAddPatientFragment replaces this screen, so Back returns here.
   */
  public final static String TAG_EDIT_FRAGMENT = "TAG_EDIT_FRAGMENT";

  MyGridView mGridView;
  TextView mTagNameView;
  View mTagDeleteLL;
  View mTagNameLL;
  long mTagId;
  String mTagName;
  boolean isDelete;
  /**
   * Filled in getTagDetail with each patient's pk, in server order.
   */
  long[] patientIds;
  /**
   * Kept in the same order as the patient tiles, so a patient tile's grid position is also its
   * index here; deletePatient relies on this.
   */
  ArrayList<Long> mPatientIdsAlreadyExisting = new ArrayList<Long>();
  /**
   * Holds the patient tiles first, then the add tile, then the remove tile, which is present only
   * when the tag has at least one patient.
   */
  ComplexListItemCollection<TagDetailItem> mItems = new ComplexListItemCollection<TagDetailItem>();
  GenericListAdapter mAdapter = new GenericListAdapter(mItems);

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The arguments must carry TAG_ID and TAG_NAME before the fragment is created.
    mTagId = getArguments().getLong("TAG_ID");
    mTagName = getArguments().getString("TAG_NAME");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.frag_edit_tags, null);

    mGridView = (MyGridView)view.findViewById(R.id.grid_view);

    mTagNameView = (TextView)view.findViewById(R.id.tag_name);
    mTagDeleteLL = view.findViewById(R.id.tag_delete_ll);
    mTagNameLL = view.findViewById(R.id.tag_name_ll);


    ThemeUtil.applyTheme(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // initView needs the views found in onCreateView, and getTagDetail then fills the grid that
    // initView wired.
    initActionBar();
    initView();
    getTagDetail();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // The request code is not checked: any OK result is treated as a rename, so the new name is
    // shown and the grid is reloaded.
    if (Activity.RESULT_OK == resultCode)
    {
      String tagName = data.getStringExtra("TAG_NAME");
      mTagNameView.setText(tagName);
      getTagDetail();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Fires on every destroy, including after the tag itself was deleted, so listeners can refresh
    // this tag.
    eventBus.post(new UpdateTagsEvent(mTagId));
  }

  private void initView()
  {
    mTagNameView.setText(mTagName);
    mTagDeleteLL.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        MobclickAgent.onEvent(myHandler.activity, "Tag_Delete");
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setMessage("是否删除");
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Delete_Confirm");
            // deleteTag runs only from the positive button; the negative button just logs the
            // cancel.
            deleteTag();
          }
        });
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Delete_Cancel");
          }
        });
        dialogFragment.setSupportCancel(true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialogFragment, "alert").commit();
      }
    });

    mTagNameLL.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        MobclickAgent.onEvent(myHandler.activity, "Tag_Name_Edit");
        Intent intent = new Intent(getActivity(), TagAddActivity.class);
        intent.putExtra("TAG_ID", mTagId);
        intent.putExtra("TAG_NAME", mTagName);
        // onActivityResult reads TAG_NAME back from this request.
        startActivityForResult(intent, 100);
      }
    });

    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
      {
        // The tile kind is told by the sentinel strings stored in patientPic, not by the position.
        TagDetail tagDetail = mItems.getItem(position).getData();
        // In delete mode, tapping either control tile only leaves delete mode, while tapping a
        // patient removes it at once.
        if (isDelete)
        {
          if ("TAG_PATIENT_ADD_BUTTON".equals(tagDetail.getPatientPic()))
          {
            setDeleteStatus(false);
          } else if ("TAG_PATIENT_DELETE_BUTTON".equals(tagDetail.getPatientPic()))
          {
            setDeleteStatus(false);
          } else
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Patient_Delete_Confirm");
            deletePatient(tagDetail.getPk(), position);
          }
        } else
        {
          if ("TAG_PATIENT_ADD_BUTTON".equals(tagDetail.getPatientPic()))
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Patient_Add");
            setDeleteStatus(false);
            Fragment fragment = new TagAddPatientFragment();
            Bundle newArgs = new Bundle();
            newArgs.putLong("TAG_ID", mTagId);
            // The existing ids go through the application session, not the argument bundle.
            MyApplication.getInstance().session.put("TAG_PATIENT_IDS_ALREADY_EXISTING",
                                                    mPatientIdsAlreadyExisting);
            fragment.setArguments(newArgs);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                .addToBackStack(TAG_EDIT_FRAGMENT).commit();
          } else if ("TAG_PATIENT_DELETE_BUTTON".equals(tagDetail.getPatientPic()))
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Patient_Delete");
            setDeleteStatus(true);
          } else
          {
            MobclickAgent.onEvent(myHandler.activity, "Tag_Patient_Detail");
            Intent intent = new Intent(getActivity(), PatientDetailReviewActivity.class);
            intent.putExtra("PATIENT_PK", tagDetail.getPk());
            startActivity(intent);
          }
        }
      }
    });

    // A touch that lands on no tile leaves delete mode and reports the event handled.
    mGridView.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener()
    {
      @Override
      public boolean onTouchInvalidPosition(int motionEvent)
      {
        setDeleteStatus(false);
        return true;
      }
    });
  }

  /**
   * Passing true flips the flag rather than setting it, which is only reached while the flag is
   * false. Passing false clears it and logs a cancel only if delete mode was on. Each change
   * redraws the tiles because prepareView reads isDelete.
   */
  private void setDeleteStatus(boolean _isDelete)
  {
    if (_isDelete)
    {
      isDelete = isDelete ? false : true;
      mAdapter.notifyDataSetChanged();
    } else
    {
      if (isDelete)
      {
        MobclickAgent.onEvent(myHandler.activity, "Tag_Patient_Delete_Cancel");
        isDelete = false;
        mAdapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * Fetches the tag and rebuilds every tile. For example, 3 patients give 5 tiles (3 patients,
   * add, remove), and 0 patients give 1 tile (add only).
   */
  private void getTagDetail()
  {
    KKHVolleyClient
        .newConnection(
            String.format("doctors/%s/tags/%d/", DoctorProfile.getPK(),
                          mTagId)).doGet(
        new KKHIOAgent(getFragmentManager(), LoadingDialog.class)
        {
          @Override
          public void success(JSONObject json)
          {
            TagDetail ap = new TagDetail(json);
            int length = ap.getList().size();
            patientIds = new long[ap.getList().size()];
            mItems.clear();
            // The list is replaced with a new instance rather than cleared.
            mPatientIdsAlreadyExisting = new ArrayList<Long>();
            for (int i = 0; i < length; i++)
            {
              TagDetail patient = ap.getList().get(i);
              patientIds[i] = patient.getPk();
              mPatientIdsAlreadyExisting.add(patient.getPk());
              mItems.addItem(new TagDetailItem(patient));
            }
            TagDetail addTile = new TagDetail();
            addTile.setPatientPic("TAG_PATIENT_ADD_BUTTON");
            mItems.addItem(new TagDetailItem(addTile));

            if (ap.getList().size() > 0)
            {
              TagDetail removeTile = new TagDetail();
              removeTile.setPatientPic("TAG_PATIENT_DELETE_BUTTON");
              mItems.addItem(new TagDetailItem(removeTile));
            }
            // The adapter is set after the collection is filled, so the grid binds to the rebuilt
            // tiles.
            mGridView.setAdapter(mAdapter);
          }
        }
    );
  }

  private void deleteTag()
  {
    KKHVolleyClient
        .newConnection(
            String.format("doctors/%s/tags/%d/delete/",
                          DoctorProfile.getPK(), mTagId)).doPost(
        new KKHIOAgent(getFragmentManager(), LoadingDialog.class)
        {

          @Override
          public void success(JSONObject json)
          {
            ToastUtil.showMidShort(getActivity(), R.string.delete_success);
            // Leaves the screen through the handler with a result once the server confirms the
            // deletion.
            MyHandlerManager.finishActivityReturnResult(myHandler);
          }

        }
    );
  }

  /**
   * position is the grid index of the tapped tile, and it is reused as the index into
   * mPatientIdsAlreadyExisting. For example, with patients A and B the items are A, B, add, remove
   * (count 4). Deleting A leaves 3 items. Deleting B then leaves 2 items, so the remove tile at
   * index 1 is dropped and delete mode ends, leaving only the add tile.
   */
  private void deletePatient(long patientId, final int position)
  {
    KKHVolleyClient.newConnection(
        String.format("doctors/%d/tags/%d/patients/%d/delete/",
                      DoctorProfile.getPK(), mTagId, patientId))
        .doPost(
            new KKHIOAgent(getFragmentManager(), LoadingDialog.class)
            {

              @Override
              public void success(JSONObject json)
              {
                // position is an int, so List.remove(int) removes by index, not by value.
                mPatientIdsAlreadyExisting.remove(position);
                mItems.removeItem(mItems.getItem(position));
                if (mItems.count() == 2)
                {
                  mItems.removeItem(mItems.getItem(1));
                  isDelete = false;
                }
                mAdapter.notifyDataSetChanged();
              }
            }
        );
  }

  /**
   * Uses the host activity's bar: the left image finishes the activity and the right view is
   * hidden.
   */
  private void initActionBar()
  {
    getActivity().setTitle(R.string.title_edit_tag);

    ImageView left = (ImageView)getActivity().findViewById(R.id.left);
    left.setVisibility(View.VISIBLE);
    getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    left.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        getActivity().finish();
      }
    });
  }


  /**
   * Grid tile bound to one TagDetail; the sentinel patientPic values mark the add and remove
   * control tiles.
   */
  private class TagDetailItem extends GenericListItem<TagDetail>
  {
    static final int LAYOUT = R.layout.tag_patient_item;

    public TagDetailItem(TagDetail data)
    {
      super(data, LAYOUT, true);
    }

    @Override
    public boolean isInteractive()
    {
      return true;
    }

    @Override
    public void prepareView(View view)
    {
      super.prepareView(view);
      TagDetail tagDetail = getData();
      ImageView leftImg = (ImageView)view.findViewById(R.id.avatar_left_img);
      TextView nameTag = (TextView)view.findViewById(R.id.patient_name);
      ImageView deleteImg = (ImageView)view.findViewById(R.id.delete);

      // Every bind sets all three views from scratch, so the result depends only on this tile's
      // data and isDelete.
      nameTag.setVisibility(View.INVISIBLE);
      deleteImg.setVisibility(View.GONE);
      leftImg.setVisibility(View.VISIBLE);
      if ("TAG_PATIENT_ADD_BUTTON".equals(tagDetail.getPatientPic()))
      {
        // Control tiles show no image while delete mode is on.
        if (isDelete)
        {
          leftImg.setVisibility(View.GONE);
        } else
        {
          leftImg.setImageResource(R.drawable.add_patient);
        }
      } else if ("TAG_PATIENT_DELETE_BUTTON".equals(tagDetail.getPatientPic()))
      {
        if (isDelete)
        {
          leftImg.setVisibility(View.GONE);
        } else
        {
          leftImg.setImageResource(R.drawable.remove_patient);
        }
      } else
      {
        if (isDelete)
        {
          deleteImg.setVisibility(View.VISIBLE);
        }
        // Loads the image named by patientPic into leftImg, passing a circular bitmap built from
        // the patient name as the third argument.
        ImageManager.imageLoader(tagDetail.getPatientPic(), leftImg,
                                 BitmapUtil.createCircularImageByName(tagDetail.getPatientName(), leftImg));

        nameTag.setText(tagDetail.getPatientName());
        nameTag.setVisibility(View.VISIBLE);
      }
    }

  }
}
