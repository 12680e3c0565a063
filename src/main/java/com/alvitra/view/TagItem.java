/*
 * Binds a patient tag to the tag_show_item layout: its name, a colour swatch from the tag's hex
 * string, and a tick shown only when the tag is selected.
 */
package com.alvitra.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.PatientTag;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.GenericListItem;

public class TagItem extends GenericListItem<PatientTag>{

	static final int LAYOUT = R.layout.tag_show_item;
	
	public TagItem(PatientTag tag) {
		super(tag,LAYOUT,true);
	}
	
	@Override
	public boolean isInteractive() {
		return true;
	}
	
	@Override
	public void prepareView(View view) {
		super.prepareView(view);
		ImageView color=(ImageView) view.findViewById(R.id.color);
		ImageView tick=(ImageView) view.findViewById(R.id.tick);
		TextView name=(TextView) view.findViewById(R.id.name);
		name.setText(getData().getName());
		// A blank hex leaves the swatch background unchanged. A non-blank value must be a form
		// Color.parseColor accepts, or it throws IllegalArgumentException.
		if (StringUtil.isNotBlank(getData().getHex())) {
			color.setBackgroundColor(Color.parseColor(getData().getHex()));
		}
		if (getData().isSelected()) {
			tick.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the tick's space, so the row layout is the same whether or not the
			// tag is selected.
			tick.setVisibility(View.INVISIBLE);
		}
	}
}
