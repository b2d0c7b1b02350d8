/*
 * Base activity that attaches a PageTracker on create, named by the simple class name and given
 * the caller's name from the track_from_page extra. Launching another activity reports a move to
 * it and stamps this class as the new activity's source. finishTracked reports _back or _exit,
 * detaches the tracker and finishes.
 */
package com.sysato.comic.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public abstract class TrackedActivity extends AppCompatActivity {
    private PageTracker pageTracker;

    protected void putTrackBoolean(String key, boolean value) {
        if (pageTracker != null) {
            pageTracker.putBooleanExtra(key, value);
        }
    }

    protected void finishTracked(boolean toExit) {
        if (pageTracker != null) {
            pageTracker.report(toExit ? "_exit" : "_back");
            PageTracker.detach(getLifecycle(), pageTracker);
            // Nulled so that later put calls and launches no longer report.
            pageTracker = null;
        }
        finish();
    }

    protected void putTrackInt(String key, int value) {
        if (pageTracker != null) {
            pageTracker.putIntExtra(key, value);
        }
    }

    protected void close() {
        finishTracked(false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String from = intent != null ? intent.getStringExtra("track_from_page") : null;
        pageTracker = PageTracker.create(getApplicationContext(), getLifecycle(), getClass().getSimpleName(), from);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (pageTracker != null) {
            // Reports before the launch, so this page's stay ends at the moment it hands over; the
            // reported flag keeps ON_STOP from sending a second event.
            pageTracker.report(TrackReporter.getActivityShortName(intent.getComponent()));
        }
        intent.putExtra("track_from_page", getClass().getSimpleName());
        super.startActivityForResult(intent, requestCode);
    }
}
