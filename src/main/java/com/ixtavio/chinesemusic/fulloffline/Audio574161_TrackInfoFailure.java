/*
 * Removes the activity's dialog with id 3, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

final class Audio574161_TrackInfoFailure
implements Runnable {
    final Audio574161 activity;

    Audio574161_TrackInfoFailure(Audio574161 audio574161) {
        this.activity = audio574161;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
