package com.taltabex.songtree;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the community's AudioPlayer alive in the background, so playback goes on while the
 * community screens are rebuilt. Fragments bind to it and take the player from the binder.
 */
public class SongtreePlayerService extends Service {
    private final AudioPlayer player = new AudioPlayer();
    private final SongtreePlayerBinder binder = new SongtreePlayerBinder();

    public class SongtreePlayerBinder extends Binder {
        public AudioPlayer getPlayer() { return player; }

        public SongtreePlayerService getService() { return SongtreePlayerService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    // The views that listen to the player are going away.
    public void DetachPlayerListeners() {
        player.ClearListeners();
        player.ClearSongListeners();
    }

    @Override
    public void onDestroy() {
        player.Stop();
        player.Release();
        super.onDestroy();
    }
}
