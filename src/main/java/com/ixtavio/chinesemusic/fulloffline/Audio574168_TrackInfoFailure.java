package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

/**
 * On failure, dismisses progress dialog 3 and shows a toast. No track info dialog is shown.
 */
final class Audio574168_TrackInfoFailure implements Runnable {

    /*
     * Record values when the listener is created.
     */
    private final Audio574168 owner;

    Audio574168_TrackInfoFailure(Audio574168 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Get rid of the progress dialog.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
