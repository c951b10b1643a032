package com.gardemex.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.gardemex.openvpn.OpenVpn;

/**
 * Lists the VPN log that OpenVpn keeps, oldest line first. Lines logged while the window is open
 * are appended as they come.
 */
public class LogWindow extends ListActivity implements OpenVpn.LogListener {

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (OpenVpn.LogItem item : OpenVpn.getLogBuffer()) {
            mAdapter.add(item.getString(this));
        }
        setListAdapter(mAdapter);
        // New lines scroll into view while the list is at its end.
        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        OpenVpn.addLogListener(this);
    }

    @Override
    protected void onDestroy() {
        OpenVpn.removeLogListener(this);
        super.onDestroy();
    }

    /** Lines may be logged on any thread; the list is changed on the UI thread. */
    @Override
    public void newLog(final OpenVpn.LogItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.add(item.getString(LogWindow.this));
            }
        });
    }
}
