/*
 * Shows one banner image and, when tapped, opens BaseWebViewForPayActivity on the banner's link.
 * Arguments are read in onCreate and views are bound in onCreateView. The image load and click
 * listener are attached in onActivityCreated, once both exist.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

/**
 * One banner page of the commodity tab. Arguments: picUrl (image), url and title (page opened on a
 * tap; no url, no action), type.
 */
public class BannerCommodityFragment extends BaseFragmentV4 {

    ImageView mBannerImageView;
    View mOutView;
    String mPicUrl;
    String mUrl;
    String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creator must supply arguments; on Android getArguments returns null when none were
        // set, and this line would then throw.
        mPicUrl = getArguments().getString("picUrl");
        mUrl = getArguments().getString("url");
        mTitle = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root of frag_promotion_image
        // are not applied.
        View rootView = inflater.inflate(R.layout.frag_promotion_image, null);
        mOutView = rootView.findViewById(R.id.out_layout);
        mBannerImageView = (ImageView) rootView.findViewById(R.id.promotion_img);
        ThemeUtil.applyTheme(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageManager.imageLoader(mPicUrl, mBannerImageView, R.drawable.welfare_default);
        // The listener sits on the outer layout, so a tap anywhere on the banner counts, not only
        // a tap on the image.
        mOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or blank url makes the tap do nothing; the title may be null and is
                // passed on unchanged.
                if (StringUtil.isNotBlank(mUrl)) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_url", mUrl);
                    intent.putExtra("arg_title", mTitle);
                    startActivity(intent);
                }
            }
        });
    }
}
