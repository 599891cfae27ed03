/*
 * Full-screen list of user names: picking a row writes that name into the shared user profile and
 * passes the row position to the given SelectionListener, and Back cancels the dialog. The names
 * are copied into an inner adapter that draws each row as a styled TextView.
 */
package com.jalnolia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.callback.SelectionListener;
import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;

public class SelectUserDialog extends Dialog {
    private Context context;
    private ListView listView;
    private ArrayList<String> names;
    private UserNameAdapter adapter;

    private SelectionListener listener;

    private SharedPreferences prefs;

    public SelectUserDialog(Context context, ArrayList<String> names, SelectionListener listener) {
        super(context);
        this.names = names;
        this.context = context;
        this.listener = listener;
        this.prefs = context.getSharedPreferences("city_index_special", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the no-title feature can still be
        // requested.
        setFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_selectuser);
        listView = (ListView) findViewById(R.id.selectuser_listview);
        adapter = new UserNameAdapter();
        // Rows are added in list order, so a row position is also an index into names, which the
        // click handler relies on.
        for (int i = 0; i < names.size(); i++) {
            adapter.addName(names.get(i));
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets the global username before notifying, so the listener already sees the new
                // name; the dialog is not closed here.
                BaseApplication.userProfile.username = names.get(position);
                listener.onItemSelected(position);
            }
        });

    }

    public void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancel rather than dismiss, so a cancel listener fires; the default key handling
            // still runs after it.
            this.cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps its own copy of the names; getItem and getItemId return null and 0, so callers work
     * with the position instead.
     */
    class UserNameAdapter extends BaseAdapter {
        private ArrayList<String> names = new ArrayList<String>();

        public UserNameAdapter() {
        }

        public void addName(String name) {
            names.add(name);
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new label is built on every call and convertView is never reused; padding is 30 px
            // on the left and the text size is 20 sp.
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextColor(context.getResources().getColor(R.color.golden));
            label.setPadding(30, 0, 0, 0);
            label.setTextSize(20);
            label.setBackgroundResource(R.drawable.user_list_off);
            String userName = names.get(position);
            label.setText(userName);
            return label;
        }

    }
}
