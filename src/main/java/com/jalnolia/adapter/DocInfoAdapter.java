/*
 * Renders a list of doctors. Each row shows name, title, hospital, department, a skill line and a
 * photo. The list is held by reference, and a null list counts as zero rows. The constructor
 * initialises the shared ImageLoader with default settings and builds display options: the doc
 * drawable is shown while loading, for an empty URI and on failure, and images are cached in
 * memory and on disk. getView reuses rows through a holder kept in the view tag.
 */
package com.jalnolia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.model.DoctorInfo;
import com.jalnolia.llxprofessional.special.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class DocInfoAdapter extends BaseAdapter {
    private Context context;
    private List<DoctorInfo> docs;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public DocInfoAdapter(Context context, List<DoctorInfo> docs) {
        this.context = context;
        this.docs = docs;

        imageLoader = ImageLoader.getInstance();
        // ImageLoader.getInstance() returns a process-wide singleton, and init is called on it
        // every time an adapter is constructed.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory
        // used for each photo.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.doc).showImageOnFail(R.drawable.doc).showImageOnLoading(R.drawable.doc)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        if (docs != null) {
            return docs.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return docs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocInfoViewHolder holder;
        // Only a new row is inflated and has its views looked up. A recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new DocInfoViewHolder();
            convertView = inflater.inflate(R.layout.item_find_doc, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.find_doc_photo);
            holder.nameView = (TextView) convertView.findViewById(R.id.find_doc_name_tv);
            holder.disNameView = (TextView) convertView.findViewById(R.id.find_doc_disname_tv);
            holder.hospitalView = (TextView) convertView.findViewById(R.id.find_doc_hospital_tv);
            holder.departmentView = (TextView) convertView.findViewById(R.id.find_doc_department_tv);
            holder.detailView = (TextView) convertView.findViewById(R.id.find_doc_detail_tv);

            convertView.setTag(holder);
        } else {
            holder = (DocInfoViewHolder) convertView.getTag();
        }

        holder.nameView.setText(docs.get(position).getDoctorName());
        holder.disNameView.setText(docs.get(position).getLevelTitle());
        String hospitalName = docs.get(position).getHospital();
        String departmentName = docs.get(position).getDepartment();
        String goodText = docs.get(position).getGood();

        // A null field is replaced with a tab, so a recycled row never keeps text from the doctor
        // it showed before.
        if (hospitalName != null) {
            holder.hospitalView.setText(hospitalName);
        } else {
            holder.hospitalView.setText("\t");
        }

        if (departmentName != null) {
            holder.departmentView.setText(departmentName);
        } else {
            holder.departmentView.setText("\t");
        }

        if (docs.get(position).getGood() != null) {

            // The skill line is the localized prefix followed by the doctor's text in one string.
            holder.detailView.setText(BaseApplication.appResources.getString(R.string.skill) + goodText);

        } else {
            holder.detailView.setText("\t");
        }

        String photoUrl = docs.get(position).getPhoto();
        // The loader fetches the image asynchronously and shows the placeholder in the meantime. A
        // null photo URL gets the empty-URI image.
        imageLoader.displayImage(photoUrl, holder.photo, options);

        return convertView;
    }

    class DocInfoViewHolder {
        ImageView photo;
        TextView nameView;
        TextView disNameView;
        TextView hospitalView;
        TextView departmentView;
        TextView detailView;
    }

}
