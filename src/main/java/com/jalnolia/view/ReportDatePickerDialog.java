/*
 * Lets the user pick a report date, asks the server in the background which report source that
 * date supports, and opens the report screen for the chosen date and source. Each date change
 * posts fetchTask. On the handler, this replaces any running ServerModeChecker with a new thread,
 * and the checker reports back through the handler, which enables the check boxes and selects a
 * source. reportSource is shared by the checker's results, the check boxes and the commit button.
 * It is 0 for machine, 1 for doc, and 2 when no server is available, which blocks opening the
 * report.
 */
package com.jalnolia.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalnolia.activity.ReportActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDatePickerDialog extends Dialog {
	
	StringBuilder selectedDate;
	Context context;
	int year = 0;
	int month = 0;
	int day = 0;
	/**
	 * Index of the selected source, passed to the report screen as the "from" extra.
	 */
	int reportSource = 0;
	
	DatePicker datePicker;
	TextView commitView;
	CheckBox machineCheckBox;
	CheckBox docCheckBox;
	
	AccountChecker reportChecker;
	
	ServerModeChecker serverModeTask;
	
	final int MSG_FETCH = 984;
	final int MSG_DOC_MODE = 985;
	final int MSG_MACHINE_MODE = 987;
	final int MSG_NO_SERVER = 988;
	
	Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		if(msg.what == MSG_FETCH){
    			// cancel any check still in progress before starting a new one
    			if(serverModeTask != null){
    				// cancel only sets a flag. The old thread keeps running but drops its result,
    				// so a reply for an earlier date cannot overwrite the selection for the new
    				// one.
    				serverModeTask.cancel();
    				serverModeTask = null;
    			}
    			// selectedDate is read at this point, so the checker uses the date shown when the
    			// fetch began.
    			serverModeTask = new ServerModeChecker(selectedDate.toString());
    			new Thread(serverModeTask).start();
    		}
    		else if(msg.what == MSG_DOC_MODE){
    			// Doc mode enables both boxes and selects doc.
    			docCheckBox.setEnabled(true);
    			machineCheckBox.setEnabled(true);
    			selectSource(1);
    		}
    		else if(msg.what == MSG_MACHINE_MODE){
    			// Machine mode re-enables only the machine box, so after a no-server date has
    			// disabled both, the doc box stays disabled.
    			machineCheckBox.setEnabled(true);
    			selectSource(0);
    		}
    		else if(msg.what == MSG_NO_SERVER){
    			ToastUtils.showToast(context, selectedDate.toString() + BaseApplication.appResources.getString(R.string.no_base_server));
    			// Index 2 disables both boxes, and commit then refuses to open a report.
    			selectSource(2);
    		}
    	}
    };
    
    Runnable fetchTask = new Runnable() {
    	@Override
    	public void run() {
    		handler.sendEmptyMessage(MSG_FETCH);
    	}
    };
    
    /**
     * Looks up the server mode for the account on the given date
     *
     */
    class ServerModeChecker implements Runnable{
    	boolean cancelled = false;
    	String date;
    	
    	ServerModeChecker(String date){
    		this.date = date;
    	}
    	
    	private void cancel(){
    		cancelled = true;
    	}

		@Override
		public void run() {
			// Any exception, from the request or from parsing the JSON, counts as a failed
			// attempt. After three failures the loop ends with no message, so the boxes keep their
			// current state.
			int failures = 0;
			String[] urlParams = new String[1];
			
			// build post parameters
			urlParams[0] = "[{accountCode:\""+ BaseApplication.userProfile.accountCode + "\",date:\"" + date + "\"}]";
			
			// get mode, given date and account code; up to three attempts
			while(failures < 3){
				try{
					String json = BaseApplication.getDataStore().sendInfo("getCurrentUserPackage", urlParams[0], BaseApplication.getNetworkType());
					// The flag is checked only after sendInfo returns, so a cancelled checker
					// still makes its request but sends nothing.
					if(!cancelled){
						// process JSON
						JSONObject entry = new JSONArray(json).getJSONObject(0);
						// The mode is read from the first dataList entry of the first array
						// element and compared as text.
						String serverMode = ((JSONObject) entry.getJSONArray("dataList").get(0)).get("serverMode").toString();
						// determine if using doc mode
						if(serverMode.equals("2")){
							// signal completion
							ToastUtils.sendMessage(handler, MSG_DOC_MODE);
						}
						else if(serverMode.equals("1")){
							ToastUtils.sendMessage(handler, MSG_MACHINE_MODE);
						}
						else{
							// a server is not available for this date
							ToastUtils.sendMessage(handler, MSG_NO_SERVER);
						}
					}
					// Leaves the loop after any reply that parsed, and after a cancelled one.
					break;
				}
				catch(Exception e){
					failures++;
					e.printStackTrace();
				}
			}
		}
    }

	public ReportDatePickerDialog(Context context, int nYear, int nMonth, int nDay) {
		super(context);
		this.context = context;
		this.year = nYear;
		this.month = nMonth;
		this.day = nDay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_date_picker);
		reportChecker = new AccountChecker(context, BaseApplication.userProfile.account);
		datePicker = (DatePicker)findViewById(R.id.report_date_picker);
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				ReportDatePickerDialog.this.year = year;
				ReportDatePickerDialog.this.month = monthOfYear;
				ReportDatePickerDialog.this.day = dayOfMonth;
				// The picker's month is zero-based, so index 0 becomes "01". A single-digit day
				// gets a leading zero, so 5 becomes "05".
				selectedDate = new StringBuilder().append(ReportDatePickerDialog.this.year)
						   .append("-").append((ReportDatePickerDialog.this.month + 1) < 10 ? "0" + (ReportDatePickerDialog.this.month + 1) : (ReportDatePickerDialog.this.month + 1))
						   .append("-").append((ReportDatePickerDialog.this.day < 10) ? "0" + (ReportDatePickerDialog.this.day) : ReportDatePickerDialog.this.day);
				handler.post(fetchTask);
			}
		});
		commitView = (TextView)findViewById(R.id.report_date_picker_commit_tv);
		machineCheckBox = (CheckBox)findViewById(R.id.report_date_picker_machine_cb);
		docCheckBox = (CheckBox)findViewById(R.id.report_date_picker_doc_cb);
		commitView.setOnClickListener(clickListener);
		machineCheckBox.setOnClickListener(clickListener);
		docCheckBox.setOnClickListener(clickListener);
		// Builds the same yyyy-MM-dd form as onDateChanged, here for the date passed to the
		// constructor.
		selectedDate = new StringBuilder().append(year).append("-").append((month + 1) < 10 ? "0" + (month + 1) : month + 1).append("-").append((day < 10) ? "0" + day : day);
		// Machine is selected by default until the server replies.
		selectSource(0);
		handler.post(fetchTask);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.report_date_picker_commit_tv:
				// A report opens only when the source is not 2, offline mode is off and a network
				// is present. After opening it, the dialog cancels itself.
				if(reportSource == 2){
					ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.do_not_get_report));
					return;
				}
				if(BaseApplication.userProfile.offlineMode == 0){
					if(NetworkUtils.isNetworkAvailable(context)){
						int networkType = BaseApplication.getNetworkType();
						// Types 0 (no network) and 1 (wifi) are handled separately; any other type
						// opens the report only when the account's network policy is not 1.
						if(networkType != 1 && networkType != 0){
							if(reportChecker.getUploadMode() != 1){
								context.startActivity(new Intent(context, ReportActivity.class).putExtra("time", selectedDate.toString()).putExtra("from", reportSource));
								cancel();
							}
							else{
								ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.only_wifi));
							}
						}
						else if(networkType == 1){
							context.startActivity(new Intent(context, ReportActivity.class).putExtra("time", selectedDate.toString()).putExtra("from", reportSource));
							cancel();
						}
						else{
							// Type 0: the network went away after the check above.
							ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.no_network));
						}
					}
					else{
						ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.no_network));
					}
				}
				else{
					ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.in_offline_mode));
				}
				
	    		break;
			case R.id.report_date_picker_machine_cb:
				selectSource(0);
				break;
			case R.id.report_date_picker_doc_cb:
				selectSource(1);
				break;
			}
		}
	};
	
	/**
	 * Both boxes are cleared first, so at most one ends up checked; index 2 checks neither.
	 */
	private void selectSource(int index){
		reportSource = index;
		machineCheckBox.setChecked(false);
		docCheckBox.setChecked(false);
		if(index == 0){
			machineCheckBox.setChecked(true);
		}
		else if(index == 1){
			docCheckBox.setChecked(true);
		}
		else if(index == 2){
			docCheckBox.setEnabled(false);
			machineCheckBox.setEnabled(false);
		}
	}
}
