/*
 * Lists the doctor's virtual patients as patient rows under group header rows, and lets the user
 * pick, open or delete them. The patient primary keys come from the application session
 * ("patient_pks"), and the mode comes from the "from_type" argument. bindData loads the matching
 * virtual followers from the local repository, groups them, and fills the list with a header row
 * per group followed by its patients. In "mdt" mode a tap posts the chosen patient's id and name
 * on the event bus and closes the activity. Otherwise a tap opens the patient detail screen, and a
 * long press offers deletion, which removes the patient on the server first and then locally. An
 * UpdatePatientListEvent rebuilds the list.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.event.SelectedPatientNameEvent;
import com.alvitra.event.UpdatePatientListEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class MyVirtualPatientFragment extends BaseListFragment implements
		MenuItem.OnMenuItemClickListener {

	/**
	 * The value read from the arguments is replaced when bindData recounts the patients.
	 */
	int mVirtualCount;
	ArrayList<Long> mPatientPks;
	/**
	 * Header rows carry a String as their data and patient rows carry a Follower; the click and
	 * menu handlers tell the two apart by that type.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	LinkedHashMap<Integer, List<Follower>> patientsLinkedHashMap = new LinkedHashMap<Integer, List<Follower>>();
	String mFromType;

	/**
	 * Set when the context menu is built for a long-pressed row and read when its delete item is
	 * chosen.
	 */
	int mCurrentPosition;
	Follower mCurrentFollower;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPatientPks = (ArrayList<Long>) MyApplication.getInstance().session
				.get("patient_pks");
		mVirtualCount = getArguments().getInt("virtual_count");
		mFromType = getArguments().getString("from_type", "");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_list_virtual_patient, null);
		initActionBar();
		ThemeUtil.applyTheme(view);
		return view;
	}

	private void initActionBar() {
		getActivity().setTitle(ResUtil.getStringRes(R.string.virtual_patient));
		TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setVisibility(View.INVISIBLE);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}

	private void bindData() {
		// The count restarts on every bind, so rebinding from events does not add to the previous
		// total.
		mVirtualCount = 0;
		// With an empty key list the items and adapter are left as they were, and the title shows
		// a count of 0.
		if (!mPatientPks.isEmpty()) {
			mItems.clear();
			List<Follower> patients = FollowerRepository.getPatientsByVirtual(
					true, mPatientPks);
			patientsLinkedHashMap = FollowerRepository
					.getPatientLinkedHashMap(patients);
			// LinkedHashMap iteration keeps the group order the repository produced. For example,
			// groups of 2 and 1 patients give five rows (header, 2 patients, header, 1 patient)
			// and a count of 3.
			for (int key : patientsLinkedHashMap.keySet()) {
				String title = FollowerRepository.getTitleByKey(key);
				mItems.addItem(new TagAddPatientFragment.DateItem(title));
				List<Follower> list = patientsLinkedHashMap.get(key);
				for (Follower p : list) {
					mVirtualCount++;
					mItems.addItem(new MyPatientFragment.PatientListItem(p));
				}
			}
			setListAdapter(mAdapter);
		}
		// The list is registered for the context menu on every bind, including when nothing was
		// loaded.
		registerForContextMenu(getListView());
		getActivity()
				.setTitle(
						String.format("%s(%d人)",
								ResUtil.getStringRes(R.string.virtual_patient),
								mVirtualCount));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Taps on header rows are ignored.
		if (!(mItems.getItem(position).getData() instanceof String)) {
			Follower patient = (Follower) mItems.getItem(position).getData();
			if ("mdt".equals(mFromType)) {
				eventBus.post(new SelectedPatientNameEvent(
						patient.getId(), patient.getName()));
				getActivity().finish();
			} else {
				Intent intent = new Intent(getActivity(),
						PatientDetailActivity.class);
				intent.putExtra("PATIENT_PK", patient.getId());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;

		Follower patient;
		if (!(mItems.getItem(position).getData() instanceof String)) {
			patient = (Follower) mItems.getItem(position).getData();

			// Deletion is offered only outside "mdt" mode, and only for patients whose id is
			// neither null nor 0.
			if (!"mdt".equals(mFromType)) {
				if (patient.getId() != null
						&& patient.getId() != 0) {
					mCurrentPosition = position;
					mCurrentFollower = patient;
					addMenuItem(menu, ResUtil.getStringRes(R.string.menu_delete),
							0);
				}
			}
		}
	}

	private void addMenuItem(ContextMenu menu, String itemName, int itemPosition) {
		// Ids start at 1, so the first item gets id 1, which is the case onMenuItemClick handles;
		// the same number also sets the item's order.
		int id = itemPosition + 1;
		menu.add(0, id, id, itemName)
				.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			deletePatient(mCurrentFollower.getId(), mCurrentPosition);
			break;
		}
		// Returning false leaves the click unconsumed, so the normal menu handling still runs.
		return false;
	}

	private void deletePatient(final long patientPk, final int position) {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/followers/%d/delete/", DoctorProfile.getPK(),
				patientPk));
		client.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				// The local record and the row are removed only after the server confirms, using
				// the position captured when the menu was opened.
				FollowerRepository.deleteFollowerWithId(patientPk);
				mItems.removeItem(position);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Event-bus handler; it rebuilds the list from the patient keys read in onCreate.
	 */
	public void onEvent(UpdatePatientListEvent event) {
		bindData();
	}

}
