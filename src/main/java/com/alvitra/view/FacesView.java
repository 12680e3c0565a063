/*
 * Builds its children in code: a 7-column GridView over the People emoji set and a delete key
 * below it. Taps don't touch any text field; they post a FaceViewEvent on the default EventBus,
 * and the screen that receives it calls the static input or backspace on its own EditText, both of
 * which pass on to EmojiconsFragment.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.event.FaceViewEvent;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.People;

import de.greenrobot.event.EventBus;

/**
 * Emoji panel of the chat screens: a grid of emojis and a delete key. A tap posts a FaceViewEvent
 * (face or delete); the screen then calls input / backspace on its text field.
 */
public class FacesView extends LinearLayout {

    private static final String DELETE_KEY = "\u232b";

    public FacesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // A 40 dp key height in pixels, used for the emoji cells, the grid height and the delete
        // key.
        int keyHeight = (int) (40 * context.getResources().getDisplayMetrics().density);

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        // Resource id 0 is never inflated because getView is overridden and builds its own
        // TextViews.
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, People.DATA) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every view created here is a TextView, so a recycled convertView can be cast
                // back.
                TextView view = convertView == null ? new TextView(getContext()) : (TextView) convertView;
                view.setGravity(Gravity.CENTER);
                view.setMinHeight(keyHeight);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes People.DATA directly, which works because the adapter was
                // built from the same array in the same order.
                EventBus.getDefault().post(new FaceViewEvent(FaceViewEvent.FACE_TYPE, People.DATA[position]));
            }
        });
        // four rows show at a time; the grid scrolls for the rest
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight * 4));

        TextView deleteKey = new TextView(context);
        deleteKey.setGravity(Gravity.CENTER);
        deleteKey.setText(DELETE_KEY);
        deleteKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FaceViewEvent(FaceViewEvent.DELETE_TYPE));
            }
        });
        // The delete key is one key height tall, so the panel is five key heights in all, 200 dp.
        addView(deleteKey, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight));
    }

    /**
     * Puts the emoji into the text field at the cursor (replacing any selection).
     */
    public static void input(EditText editText, Emojicon emojicon) {
        // Passes straight to EmojiconsFragment.input.
        EmojiconsFragment.input(editText, emojicon);
    }

    /**
     * Deletes the character (or emoji) before the cursor, as the keyboard's delete key does.
     */
    public static void backspace(EditText editText) {
        // Passes straight to EmojiconsFragment.backspace.
        EmojiconsFragment.backspace(editText);
    }
}
