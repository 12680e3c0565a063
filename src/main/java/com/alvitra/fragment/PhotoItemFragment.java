/*
 * Shows one photo at full size with a tick icon that toggles whether that photo is selected. The
 * photo, position and limit come from the constructor or from the arguments in onCreate. The host
 * PhotoDetailActivity is captured in onAttach and dropped in onDetach. onCreateView loads the
 * image and paints the tick from the photo's checked flag. A tap on the tick flips that flag,
 * swaps the icon and posts two events on eventBus, but selecting is refused with a dialog when the
 * activity reports that the limit is reached.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.activity.PhotoDetailActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.PhotoSelectChangeEvent;
import com.alvitra.event.PhotoSelectStatusChangeEvent;
import com.alvitra.model.PhotoLocal;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;

public class PhotoItemFragment extends BaseFragmentV4 implements View.OnClickListener {
    ImageView mPhotoImg;
    ImageView mSelectIcon;
    /**
     * mPosition goes into PhotoSelectStatusChangeEvent so listeners can tell which position
     * changed, while mMaxPhotoCount only fills the limit message.
     */
    int mPosition = 0;
    PhotoLocal mPhoto;
    int mMaxPhotoCount;
    PhotoDetailActivity activity;

    public PhotoItemFragment() {
    }

    /**
     * Also keeps the photo, position and limit in the arguments, so a system re-creation through the
     * empty constructor gets them back in onCreate, and the activity again in onAttach.
     */
    public PhotoItemFragment(PhotoLocal photo, int position, int maxPhotoCount, PhotoDetailActivity photoDetailActivity) {
        mPhoto = photo;
        mPosition = position;
        mMaxPhotoCount = maxPhotoCount;
        activity = photoDetailActivity;
        Bundle args = new Bundle();
        args.putParcelable("photo", photo);
        args.putInt("position", position);
        args.putInt("max_photo_count", maxPhotoCount);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only attach to a PhotoDetailActivity, and onClick
        // relies on that instance for notReachMax.
        this.activity = (PhotoDetailActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read even when the full constructor already set the fields, so both
        // creation paths end with the same values. getArguments must be non-null here, so the
        // empty constructor needs setArguments before the fragment is created.
        mPhoto = getArguments().getParcelable("photo");
        mPosition = getArguments().getInt("position");
        mMaxPhotoCount = getArguments().getInt("max_photo_count");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_4_photo_item, null);
        initViews(view);
        // bindData needs the views found by initViews and the mPhoto restored in onCreate, so this
        // order is required.
        bindData();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null)
            activity = null;
    }

    private void initViews(View view) {
        mPhotoImg = (ImageView) view.findViewById(R.id.photo_item_img);
        mSelectIcon = (ImageView) view.findViewById(R.id.select_icon);

        mSelectIcon.setOnClickListener(this);
    }

    private void bindData() {
        ImageManager.imageLoader(mPhoto.getPath(), mPhotoImg, true);
        // The tick is painted from the photo's checked flag each time the view is built, so it
        // matches whatever onClick last set on that same mPhoto.
        if (mPhoto.isChecked()) {
            mSelectIcon.setImageResource(R.drawable.tick_selected_big_icon);
        } else {
            mSelectIcon.setImageResource(R.drawable.tick_unselected_big_icon);
        }
    }

    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(errorMsg);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know2));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Cancel support is turned off. The positive button's listener has an empty body, so
        // pressing it adds no action of its own.
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_icon:
                if (mPhoto.isChecked()) {
                    mPhoto.setChecked(false);
                    mSelectIcon.setImageResource(R.drawable.tick_unselected_big_icon);
                    // Deselecting needs no limit check. The status event carries the position and
                    // the change event carries the file path, so listeners keyed by either one can
                    // update.
                    eventBus.post(new PhotoSelectStatusChangeEvent(false, mPosition));
                    eventBus.post(new PhotoSelectChangeEvent(mPhoto.getPath(), false));
                } else {
                    // Only the select direction asks the activity whether the limit is reached. On
                    // refusal the flag, the icon and the events are all left untouched, and the
                    // message is formatted with mMaxPhotoCount as its single argument.
                    if (activity.notReachMax()) {
                        mPhoto.setChecked(true);
                        mSelectIcon.setImageResource(R.drawable.tick_selected_big_icon);
                        eventBus.post(new PhotoSelectStatusChangeEvent(true, mPosition));
                        eventBus.post(new PhotoSelectChangeEvent(mPhoto.getPath(), true));
                    } else {
                        showAlertDialog(String.format(ResUtil.getStringRes(R.string.no_more_than_six_photos), mMaxPhotoCount));
                    }
                }
        }
    }
}
