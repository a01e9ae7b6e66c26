/*
 * A RemoteCallback that offers no content: every query returns null or index 0, it always reports
 * itself available, and both open requests only bring MainActivity up from the Context it was
 * built with.
 */
package com.belrivio.pp.remote;

import android.content.Context;
import android.content.Intent;

import com.belrivio.pp.MainActivity;
import com.valsano.ppr.server.RemoteCallback;

import java.io.File;
import java.util.List;

public class StandbyCallback implements RemoteCallback {
    private Context context;

    public StandbyCallback(Context context) {
        this.context = context;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context can be a Service rather than an
     * Activity, and startActivity from a non-Activity context needs a new task.
     */
    private void openMainActivity() {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public File getFile(String name) {
        return null;
    }

    @Override
    public List<RemoteCallback.Item> getItems(int index, int count, long value) {
        return null;
    }

    @Override
    public void open(int index, long first, long second, long third) {
        openMainActivity();
    }

    @Override
    public boolean isAvailable() {
        // Reports the callback as available even though every list and file query here returns
        // null.
        return true;
    }

    @Override
    public List<RemoteCallback.Entry> getEntries() {
        return null;
    }

    @Override
    public void open(String name) {
        openMainActivity();
    }

    @Override
    public int getEntryIndex() {
        return 0;
    }

    @Override
    public List<RemoteCallback.Record> getRecords() {
        return null;
    }

    @Override
    public int getRecordIndex() {
        return 0;
    }
}
