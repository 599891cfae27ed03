/*
 * Lets the user pick a firmware image from a list and runs its upload over a device connection as
 * a chain of handler messages. A click picks the file and the isRhythm flag and posts the open
 * step. The handler then opens an FtdiController, which is given the same handler, shows a
 * progress bar sized to the file, and sends a record command. Later messages carry the step they
 * answer in arg1, and each one moves the transfer on, resends a failed write or ends it. Every
 * ending goes through finishUpdate, which closes the connection and shows a result dialog whose
 * retry button starts again from the open step.
 */
package com.jalnolia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnolia.adapter.ListAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.DeviceCommands;
import com.jalnolia.ftdi.FtdiController;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FirmwareUpdateDialog extends Dialog {

	/**
	 * Message codes for the handler. The write, stop-record and flip-boot codes also travel in
	 * arg1 of accepted and failed messages, where they name the step being answered.
	 */
	private static final int MSG_UPDATE_RESPONSE_FAILURE = 41561;
	private static final int MSG_OPEN_UPDATE_PORT_FAILURE = 41562;
	private static final int MSG_OPEN_UPDATE_PORT = 41563;
	private static final int MSG_WRITE_UPDATE_DATA = 41564;
	private static final int MSG_UPDATE_STOP_RECORD_DATA = 41565;
	private static final int MSG_UPDATE_FLIP_CURRENT_BOOT = 41566;
	private static final int MSG_UPDATE_PACKET_ACCEPTED = 41567;
	private static final int MSG_UPDATE_PACKET_SENT_FAILURE = 41568;
	private static final int MSG_UPDATE_COMPLETE = 41569;
	private static final int MSG_UPDATE_TRANSFER_FAILURE = 41570;

	ListAdapter adapter;
	Context context;
	List<String> items;
	
	private File firmwareFile = null;
	private ProgressDialog progressDialog;
	private FtdiController firmwareUpdater = null;
	private boolean updateSucceeded = false;
	/**
	 * Counts failed sends of the current step in a row. Each accepted packet resets it, and so
	 * does finishUpdate.
	 */
	private byte retryCount = 0;
	// true when the rhythm firmware is being updated
	private boolean isRhythm;
	
	
	public FirmwareUpdateDialog(Context context, List<String> items) {
		super(context);
		this.context = context;
		this.items = items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureWindow();
		setContentView(R.layout.dialog_listview);
		adapter = new ListAdapter(context, items, true);
		setupList();
	}

	private void setupList() {
		ListView lv = (ListView) findViewById(R.id.dialog_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items are matched by their localized text. A click on any other item only closes
				// the list.
				if(items.get(position).equals(BaseApplication.appResources.getString(R.string.update_mi_boot))){
					firmwareFile = new File(PacketParser.getBaseDir() + File.separator + "Mi_Boot.bin");
					isRhythm = false;
					sendUpdateMessage(MSG_OPEN_UPDATE_PORT, 0, null);
				}else if(items.get(position).equals(BaseApplication.appResources.getString(R.string.update_mi_rhythm))){
					firmwareFile = new File(PacketParser.getBaseDir() + File.separator + "Mi_Rhythm.bin");
					isRhythm = true;
					sendUpdateMessage(MSG_OPEN_UPDATE_PORT, 0, null);
				}
				// The list closes right after the open step is posted. The handler belongs to this
				// object, so the queued update still runs after cancel.
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		FirmwareUpdateDialog.this.cancel();
	}

	private void configureWindow() {
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FirmwareUpdateDialog.this.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The last command written. It is kept so that a failed send of the write or stop-record step
	 * can be sent again unchanged.
	 */
	byte[] payload = null;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_OPEN_UPDATE_PORT:
				// If the file is gone, nothing is opened and no result dialog follows, only a
				// toast.
				if(firmwareFile.exists()){
					if(firmwareUpdater != null){
						firmwareUpdater = null;
					}
					if(startUpdater()){
						showProgress(BaseApplication.appResources.getString(R.string.update_device));
						// rhythm firmware gets the start record command, boot firmware the stop record command
						if(isRhythm){
							sendUpdateMessage(MSG_WRITE_UPDATE_DATA, 0, DeviceCommands.startRecordCommand);
						}else{
							sendUpdateMessage(MSG_WRITE_UPDATE_DATA, 0, DeviceCommands.stopRecordCommand);
						}
					}
					else{
						ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.connect_transmission_fail));
					}
				}
				else{
					ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.make_sure_file_exist));
					firmwareFile = null;
				}
				break;
			case MSG_WRITE_UPDATE_DATA:
				payload = (byte[]) msg.obj;
				// The state is set before polling starts and before the first write, so that
				// replies are matched to this step.
				firmwareUpdater.setState(MSG_WRITE_UPDATE_DATA);
				firmwareUpdater.startPolling();
				firmwareUpdater.write(payload);
				break;
			case MSG_UPDATE_STOP_RECORD_DATA:
				payload = (byte[]) msg.obj;
				firmwareUpdater.write(payload);
				break;
			case MSG_UPDATE_FLIP_CURRENT_BOOT:
				updateProgress(msg.arg1);
				break;
			case MSG_UPDATE_PACKET_ACCEPTED:
				retryCount = 0;
				// The arg1 value decides the next step. An accepted record command starts the file
				// transfer. An accepted chunk under the flip-boot step sends the next chunk. An
				// accepted stop-record command ends the update with success.
				if(msg.arg1 == MSG_WRITE_UPDATE_DATA){
					firmwareUpdater.startFromFile(firmwareFile);
				} else if(msg.arg1 == MSG_UPDATE_STOP_RECORD_DATA) {
					onUpdateSuccess();
				} else if(msg.arg1 == MSG_UPDATE_FLIP_CURRENT_BOOT) {
					firmwareUpdater.sendFileChunk(firmwareFile);
				}
				break;
			case MSG_UPDATE_PACKET_SENT_FAILURE:
				// Each step gets two resends. With retryCount at 0 and 1 the step is sent again; a
				// third failure, at 2, ends the update as failed.
				if(2 > retryCount){
					if(msg.arg1 == MSG_UPDATE_FLIP_CURRENT_BOOT) {
						// A failed chunk resumes the file transfer rather than resending payload.
						firmwareUpdater.resumeFromFile(firmwareFile);
					} else if(msg.arg1 == MSG_UPDATE_STOP_RECORD_DATA) {
						firmwareUpdater.write(payload);
					} else if(msg.arg1 == MSG_WRITE_UPDATE_DATA) {
						firmwareUpdater.write(payload);
					}
					retryCount++;
				} else {
					onUpdateFailure();
				}
				break;
			case MSG_UPDATE_RESPONSE_FAILURE:
				onUpdateFailure();
				break;
			case MSG_UPDATE_TRANSFER_FAILURE:
				onUpdateFailure();
				break;
			case MSG_OPEN_UPDATE_PORT_FAILURE:
				ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.open_port_fail));
				onUpdateFailure();
				break;
			case MSG_UPDATE_COMPLETE:
				AlertDialog.Builder updateBuilder = new AlertDialog.Builder(context);
				updateBuilder.setCustomTitle(null);
				// Only a successful update deletes the local firmware file, so a failed one can be
				// retried with the same file.
				if(updateSucceeded){
					firmwareFile.delete();
					updateBuilder.setMessage(BaseApplication.appResources.getString(R.string.update_success));
					updateBuilder.setPositiveButton(BaseApplication.appResources.getString(R.string.ensure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				else{
					updateBuilder.setMessage(BaseApplication.appResources.getString(R.string.update_fail));
					updateBuilder.setPositiveButton(BaseApplication.appResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry reopens the port after 700 ms, with firmwareFile and isRhythm
							// still set from the earlier choice.
							handler.sendEmptyMessageDelayed(MSG_OPEN_UPDATE_PORT, 700);
						}
					});
					updateBuilder.setNegativeButton(BaseApplication.appResources.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				updateBuilder.create().show();
				break;
			}
		}
	};
	
	/**
	 * Sends a message with the given what, arg1 and obj to the handler
	 * @param what
	 * @param arg1
	 * @param payload
	 */
	private void sendUpdateMessage(int what, int arg1, Object payload){
		// arg1 is 0 for steps started from this class, which leaves it free to name a step only in
		// replies.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = payload;
		handler.sendMessage(msg);
	}
	
	/**
	 * Creates the device connection used for the update and opens it
	 * @return whether the connection was opened
	 */
	private boolean startUpdater(){
		// Each open builds a new controller in place of any earlier one. The controller gets the
		// handler, so its results come back as the messages above.
		firmwareUpdater = new FtdiController(context, handler);
		return firmwareUpdater.open();
	}
	
	/**
	 * Shows a progress dialog whose maximum is the size of the firmware file
	 * @param message
	 */
	private void showProgress(final String message){
		// The bar is built once per update. hideProgress clears the field, so the next update gets
		// a new bar sized to its own file.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			FileInputStream is = null;
			try {
				is = new FileInputStream(firmwareFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int available = 0;
			try {
				// available() on this file stream gives its byte count, which becomes the maximum,
				// so progress values are byte positions in the file.
				available = is.available();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			progressDialog.setMax(available);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
	}

	
	/**
	 * Updates the progress bar to the new progress
	 * @param newValue
	 */
	private void updateProgress(int newValue) {
		if (progressDialog != null){
			progressDialog.setProgress(newValue);
		}
	}
	
	/**
	 * Removes the progress dialog
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
		}
		progressDialog = null;
	}


	private void onUpdateSuccess(){
		updateSucceeded = true;
		finishUpdate();
	}
	
	private void onUpdateFailure(){
		updateSucceeded = false;
		finishUpdate();
	}
	
	/**
	 * Every outcome ends here. The retry count is cleared for the next run, the bar and the
	 * connection are closed, and the result dialog follows 300 ms later through the handler.
	 */
	private void finishUpdate(){
		retryCount = 0;
		hideProgress();
		stopUpdater();
		handler.sendEmptyMessageDelayed(MSG_UPDATE_COMPLETE, 300);	
	}
	
	/**
	 * Closes the device connection used for the update
	 */
	private void stopUpdater() {
		if (firmwareUpdater != null) {
			firmwareUpdater.close();
		}
	}
}
