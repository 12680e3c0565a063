/*
 * Supplies the schedule screen's fragment and the list-row classes that bind Task data into rows.
 * The fragment inflates a fixed layout and themes it. Once the activity exists, it retitles the
 * activity and hides four action-bar views that belong to the activity. Each nested item class
 * pairs a row layout with its data, and its prepareView fills an already inflated row from that
 * data. Three of them read the Task's type code (ORD, APT, PHN, VDO or other) to decide what each
 * text view shows.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.Task;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.GenericListItem;

import java.sql.Date;
import java.util.Calendar;

public class ScheduleFragment extends Fragment {

	public static final String TAG_ORDER = "order";
	public static final String TAG_CALL = "call";
	public static final String TAG_APPOINT = "appoint";
	
	public static final String TAG_CURRENT_TAB = "TAG_CURRENT_TAB";
	
	public static final String UNFINISHED_LIST = "UNFINISHED_LIST";
	public static final String FINISHED_LIST = "FINISHED_LIST";
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The layout is inflated without a parent, so container plays no part in it; the view is
    	// themed before it is returned.
    	View view = inflater.inflate(R.layout.todo_null, null);
    	ThemeUtil.applyTheme(view);
        return view;
    }
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initActionBarView reads views from getActivity(), which are in place by
		// onActivityCreated, so it runs here and not in onCreateView.
		initActionBarView();
	}
	  /**
	   * These views are looked up in the hosting activity, not in this fragment's layout, so that
	   * activity must contain left, right, share and avatar views. A missing one comes back null
	   * and its setVisibility call throws.
	   */
	  private void initActionBarView() {
			TextView rightView = (TextView) getActivity().findViewById(R.id.right);
			
			TextView shareView = (TextView) getActivity().findViewById(R.id.share);
			ImageView avatarView = (ImageView) getActivity().findViewById(R.id.avatar);
			View backTextView = getActivity().findViewById(R.id.left);
			
			getActivity().setTitle(R.string.agency_matters);
			
			backTextView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			shareView.setVisibility(View.GONE);
			avatarView.setVisibility(View.GONE);
	  }
	  /**
	   * Section header row: prepareView writes its data string into the diviter text view.
	   */
	  public static class DiviterItem extends GenericListItem<String>{
			static final int LAYOUT = R.layout.frag_diviter_item;
			
			public DiviterItem(String str) {
				super(str, R.layout.frag_diviter_item, true);
				
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				TextView diviterTextView = (TextView) view.findViewById(R.id.diviter);
				diviterTextView.setText(getData());
			}
			
		}
		/**
		 * Row for a pending task: prepareView picks the date source first, then branches on the
		 * task's type code.
		 */
		public static class TodoItem extends GenericListItem<Task> {
			static final int LAYOUT = R.layout.frag_todo_item;
			
			/**
			 * One Calendar per item, reused on every bind to turn the timestamp into month and day
			 * in the device's default time zone.
			 */
			Calendar ca = Calendar.getInstance();

			public TodoItem(Task job) {
				super(job, R.layout.frag_todo_item, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);
				
				TextView dateTextView = (TextView) view.findViewById(R.id.date);
				TextView timeTextView = (TextView) view.findViewById(R.id.time);//只被用在了appointment
				TextView statusTextView = (TextView) view.findViewById(R.id.status_desc);
				TextView infoTextView = (TextView) view.findViewById(R.id.info);
				TextView verify = (TextView)view.findViewById(R.id.verify);
				View ufhLogoImg = view.findViewById(R.id.ufh_logo_icon);
				// Hidden up front so that only the APT branch, which turns it back on, shows a
				// time.
				timeTextView.setVisibility(View.GONE);
				
				int month = 0;
				int day = 0;
				
                // A zero timestamp means the task carries explicit month and day fields instead,
                // and those are used as given.
                if (0 != getData().getTs()) {
                	// The timestamp is in seconds. Widening to long before multiplying by 1000
                	// keeps the millisecond value from overflowing if the getter returns int:
                	// 2,000,000,000 s becomes 2,000,000,000,000 ms.
                	Date date =  new Date((long)getData().getTs() * 1000);
                	ca.setTime(date);
                    // Calendar.MONTH is zero-based, so the third month reads 2 and is shown as 3.
                    month = ca.get(Calendar.MONTH) + 1;
                    day = ca.get(Calendar.DATE);
                } else {
                	month = getData().getMonth();
                	day = getData().getDay();
                }
                // Month and day are printed unpadded with the month and day markers.
                dateTextView.setText(String.format("%d月%d日", month, day));
                /**
                 * set verify visiblity
                 */
				if("NEW".equals(getData().getStatus())){
					verify.setVisibility(View.VISIBLE);
				}else{
					verify.setVisibility(View.GONE);
				}
				if("ORD".equals(getData().getType())) {
					String productName = "";
					int quantity = 0;
                    // The patient alias takes precedence; the real name is used only when the
                    // alias is blank.
                    if(StringUtil.isNotBlank(getData().getPatientAlias())){
                        statusTextView.setText(getData().getPatientAlias());
                    }else{
                        statusTextView.setText(getData().getPatientName());
                    }

					// Only the first order line is summarised, and an empty list leaves the name
					// empty. For example, a first line named A with quantity 2 yields Ax2.
					if (!getData().getOrderLines().getList().isEmpty()) {
						productName = getData().getOrderLines().getList().get(0).getItemName();
						quantity = getData().getOrderLines().getList().get(0).getQuantity();
					}

					// If the product name is blank, the info text is cleared, so a recycled row
					// does not keep its previous text.
					if (StringUtil.isNotBlank(productName))
					    infoTextView.setText(productName + "x" + quantity);
					else
					    infoTextView.setText("");
				}else if ("APT".equals(getData().getType())) {
					statusTextView.setText(getData().getStatusDesc());
					timeTextView.setVisibility(View.VISIBLE);
					// Tasks for which isUfhAppointment is true show the weekday plus an hour
					// converted from the work timestamp; other appointments show the weekday plus
					// the time-slot description.
					if (getData().isUfhAppointment()) {
						timeTextView.setText(String.format("%s %s", getData().getWeekdayDesc(), DateTimeUtil.convertTs2Hour(getData().getWorkTs())));
					}else {
                        timeTextView.setText(String.format("%s %s", getData().getWeekdayDesc(), getData().getTimesLotDesc()));
                    }
					
                    String patientName = getData().getPatientAlias();
                    if(StringUtil.isBlank(patientName)){
                        patientName = getData().getPatientName();
                    }
					infoTextView.setText(String.format("%s %s",patientName, getData().getRegion()));
					// In this branch the UFH logo and the verify badge are always set to opposite
					// states: the logo for isUfhAppointment tasks, the badge otherwise.
					if (getData().isUfhAppointment()) {
						verify.setVisibility(View.GONE);
						ufhLogoImg.setVisibility(View.VISIBLE);
					}else {
						verify.setVisibility(View.VISIBLE);
						ufhLogoImg.setVisibility(View.GONE);
					}
                }else {
                	timeTextView.setVisibility(View.GONE);
					// Any type other than ORD or APT shows the service name, and a line with name,
					// sex and age.
					statusTextView.setText(getData().getServiceName());
					
                    String patientName = getData().getPatientAlias();
                    if(StringUtil.isBlank(patientName)){
                        patientName = getData().getPatientName();
                    }
					infoTextView.setText(String.format("%s %s %s", patientName,  getData().getPatientSex(), getData().getPatientAge()));
				}
				
			}
		}
		/**
		 * Row for a completed task. A ViewHolder stored as the row's tag caches the two text
		 * views, so later binds of the same view skip findViewById.
		 */
		public static class CompletedItem extends GenericListItem<Task> {
			static final int LAYOUT = R.layout.frag_completed_item;
			
			Calendar ca = Calendar.getInstance();
			class ViewHolder {
				TextView dateView;
				TextView contentView;

				public ViewHolder (View v) {
					dateView  = (TextView) v.findViewById(R.id.date_tv);
					contentView = (TextView) v.findViewById(R.id.content_tv);

					// Storing itself as the tag is what lets prepareView recognise this holder and
					// reuse it on the next bind.
					v.setTag(this);
				}

			}
			public CompletedItem(Task job) {
				super(job, R.layout.frag_completed_item, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);

				Task task = getData();

				ViewHolder holder;
				// A tag of any other type, such as another item class's holder, is not reused; a
				// new holder is built and replaces that tag.
				if (view.getTag() != null && view.getTag() instanceof CompletedItem.ViewHolder) {
					holder = (ViewHolder) view.getTag();
				}else {
					holder = new ViewHolder(view);
				}

				String datetime = "";
                // A zero timestamp falls back to the stored month, day and year. Either way the
                // text is month-day-year joined by hyphens, unpadded.
                if (0L != task.getTs()) {
					Date date =  new Date((long)task.getTs() * 1000);
					ca.setTime(date);
					// Java evaluates left to right, so MONTH+1 is added as an int before the first
					// hyphen turns the expression into a string. A month index of 2 therefore
					// prints 3, not 21.
					datetime= ca.get(Calendar.MONTH)+1+ "-" + ca.get(Calendar.DATE) +"-"+ ca.get(Calendar.YEAR);
                }else {
					datetime = task.getMonth() + "-" + task.getDay() + "-" +task.getYear();
				}
				holder.dateView.setText(datetime);

                String patientName = task.getPatientAlias();
                if(StringUtil.isBlank(patientName)){
                    patientName = task.getPatientName();
                }
				// PHN and VDO share one format. ORD appends the first order line as name x
				// quantity after two spaces, APT shows name and region, and any other type puts
				// the service name first.
				if ("PHN".equals(task.getType())||"VDO".equals(task.getType())) {
					holder.contentView.setText(patientName + " " + getData().getRegion());
				} else if ("ORD".equals(task.getType())){
					String productName = "";

					if (!task.getOrderLines().getList().isEmpty()) {
						productName = task.getOrderLines().getList().get(0).getItemName() + "x" + task.getOrderLines().getList().get(0).getQuantity();
					}
					holder.contentView.setText(patientName  + "  " + productName);
				} else if ("APT".equals(task.getType())) {
					holder.contentView.setText(String.format("%s %s", patientName, task.getRegion()));
				} else {
					
                    holder.contentView.setText(task.getServiceName() + " " + patientName + " " + task.getRegion());
				}
			}
		}
		
		/**
		 * Row for a phone or video consultation; like CompletedItem, it caches its views in a
		 * ViewHolder kept as the row's tag.
		 */
		public static class CallItem extends GenericListItem<Task> {
			static final int LAYOUT = R.layout.frag_appoint_item;
			
			Calendar ca = Calendar.getInstance();


			class ViewHolder {
				View serviceView; //视频或电话
				TextView serviceTypeView; //视频或电话
				TextView serviceStatusView; //待处理或已处理

				TextView patientNameAndAddressView;


				public ViewHolder (View v) {
					serviceView = v.findViewById(R.id.service_video_or_phone_layout);
					serviceTypeView = (TextView) v.findViewById(R.id.service_type_tv);
					serviceStatusView = (TextView) v.findViewById(R.id.service_status_tv);
					patientNameAndAddressView = (TextView) v.findViewById(R.id.patient_name_and_address_tv);
					v.setTag(this);
				}

			}
			public CallItem(Task job) {
				super(job, R.layout.frag_appoint_item, true);
			}

			@Override
			public boolean isInteractive() {
				return true;
			}

			@Override
			public void prepareView(View view) {
				super.prepareView(view);

				Task task = getData();

				ViewHolder holder;
				if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) view.getTag();
				}else {
					holder = new ViewHolder(view);

				}
				// The service block is forced visible on every bind.
				holder.serviceView.setVisibility(View.VISIBLE);
				// Only PHN gets the phone label; every other type, a null type included, gets the
				// video label.
				if ("PHN".equals(task.getType())) {
					holder.serviceTypeView.setText("电话");
				}else {
					holder.serviceTypeView.setText("视频");

				}
				// Unlike the other rows, this one uses the patient name directly instead of
				// preferring the alias.
				holder.patientNameAndAddressView.setText(task.getPatientName() + " " + task.getRegion());
				// The status label is a fixed pending text and is not read from the task.
				holder.serviceStatusView.setText("待处理");
			}
		}
}
