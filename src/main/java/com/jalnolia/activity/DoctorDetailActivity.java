/*
 * Shows one doctor's profile. onCreate reads the DoctorInfo passed as the serializable extra
 * "data" and prepares the shared image loader with its display options. bindViews then copies each
 * field of that record into the layout's views and starts loading the photo. Both the record and
 * the loader must be set before bindViews runs, because it reads them directly.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolia.model.DoctorInfo;
import com.jalnolia.llxprofessional.special.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class DoctorDetailActivity extends Activity{
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	private DoctorInfo doctorInfo;
	private ImageView photoView ;
	private TextView nameView ;
	private TextView hospitalView ;
	private TextView departmentView ;
	private TextView disnameView ;
	private TextView skillView ;
	private TextView experienceView ;
	private TextView addressView ;
	private TextView timeView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws,
		// so this order is fixed.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doc_detail);
		doctorInfo= (DoctorInfo) getIntent().getSerializableExtra("data");
		
		// ImageLoader is a process-wide singleton, and it is initialised here with the default
		// configuration before bindViews first calls displayImage.
		imageLoader = ImageLoader.getInstance();
    	ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
    	imageLoader.init(config);
    	// One placeholder drawable covers an empty URL, a failed load and the time spent loading.
    	// RGB_565 stores two bytes per pixel, half the memory of ARGB_8888.
    	displayOptions = new DisplayImageOptions.Builder()
    		.showImageForEmptyUri(R.drawable.doc)
    		.showImageOnFail(R.drawable.doc)
    		.showImageOnLoading(R.drawable.doc)
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
		bindViews();
	}

	private void bindViews() {
		photoView = (ImageView) findViewById(R.id.doc_detail_photo);
		nameView = (TextView) findViewById(R.id.doc_detail_name_tv);
		hospitalView = (TextView) findViewById(R.id.doc_detail_hospital_tv);
		departmentView = (TextView) findViewById(R.id.doc_detail_department_tv);
		disnameView = (TextView) findViewById(R.id.doc_detail_disname_tv);
		skillView = (TextView) findViewById(R.id.doc_detail_skill_tv);
		experienceView = (TextView) findViewById(R.id.doc_detail_expirence_tv);
		addressView = (TextView) findViewById(R.id.doc_detail_address_tv);
		timeView = (TextView) findViewById(R.id.doc_detail_time_tv);
		
		
		String photo_url = doctorInfo.getPhoto();
		
		// The photo loads asynchronously, so the text fields below are filled without waiting for
		// it.
		imageLoader.displayImage(photo_url, photoView, displayOptions);
		nameView.setText(doctorInfo.getDoctorName());
		hospitalView.setText(doctorInfo.getHospital());
		departmentView.setText(doctorInfo.getDepartment());
		disnameView.setText(doctorInfo.getLevelTitle());
		skillView.setText(doctorInfo.getGood());
		experienceView.setText(doctorInfo.getExperience());
		addressView.setText(doctorInfo.getHospitalAddress());
		timeView.setText(doctorInfo.getWorkTime());
	}
	

}
