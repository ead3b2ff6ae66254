package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

final class Audio574161_TrackInfoFailure
implements Runnable {
    final Audio574161 this$0;

    Audio574161_TrackInfoFailure(Audio574161 audio574161) {
        this.this$0 = audio574161;
    }

    /**
     * Removes dialog 3, then tells the user with a long toast.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
