/*
 * Wraps one MediaPlayer that plays each song's filename, optionally walks through a queue, and
 * reports events to two sets of listeners. Two kinds of state drive it. State follows preparation,
 * and requestedPlayState holds what the caller wants, so play, pause or stop requests made while
 * preparing are applied in onPrepared. Starting may first seek, either to a pending position or
 * past leading silence. onSeekComplete then starts and pauses the player until onBufferingUpdate
 * reports enough buffer. A Handler sends Progress events every 250 ms while playing, and playcount
 * updates return through the song service callbacks.
 */
package com.taltabex.songtree;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltabex.common.QuickAlert;
import com.taltabex.common.nTrackLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AudioPlayer implements OnBufferingUpdateListener, OnCompletionListener,
                                    OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener 
{
   private static final String TAG="Audio Player";
   
   /**
    * Number of retries after a failed prepare before the player gives up and reports Error.
    */
   private static final int MAX_PREPARE_ATTEMPTS=3;
   
   enum State
   {
      Released,
      Idle,
      Preparing,
      Prepared
   }
   
   enum PlayState
   {
      Stopped,
      Playing,
      Paused
   }
   
   enum Event
   {
      Destroying,
      Started,
      Stopping,
      Pausing,
      Error,
      Reset,
      Progress,
      Playcount
   }
   
   public interface Listener
   {
      void SetPlayer(AudioPlayer player);
      AudioPlayer GetPlayer();
      void OnAudioPlayerEvent(AudioPlayer player,Event event,SongInfo song);
   }
   
   public interface SongListener
   {
      SongInfo GetListenedSong();
      void SetPlayer(AudioPlayer player);
      AudioPlayer GetPlayer();
      void OnAudioPlayerSongEvent(AudioPlayer player,Event event,SongInfo song);
   }
   
   private MediaPlayer mp=null;
   private SongInfo playingSong=null;
   
   private ArrayList<SongInfo> playQueue=null;
   private int playQueuePos=-1;
   
   private State theState=State.Released;
   private PlayState requestedPlayState=PlayState.Stopped;
   private PlayState currentPlayState=PlayState.Stopped;
   
   /**
    * Hash sets, so adding the same listener twice has no effect and the second add returns false.
    */
   private Set<Listener> listeners=new HashSet<Listener>();
   private Set<SongListener> songListeners=new HashSet<SongListener>();
   
   public AudioPlayer()
   {
      mp=new MediaPlayer();
      SetState(State.Idle);
      mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mp.setOnBufferingUpdateListener(this);
      mp.setOnCompletionListener(this);
      mp.setOnErrorListener(this);
      mp.setOnInfoListener(this);
      mp.setOnPreparedListener(this);
      mp.setOnSeekCompleteListener(this);
   }
   
   private void CallListeners(Event event,SongInfo song)
   {
      // Events without a song are dropped, so nothing is reported once playingSong has been reset.
      if(song==null)
         return;
      
      for(Listener t:listeners)
         t.OnAudioPlayerEvent(this,event,song);
      
      // Each song listener hears only events for the song it returns from GetListenedSong.
      for(SongListener l:songListeners)
      {
         SongInfo listend_song_info=l.GetListenedSong();
         
         if(SongInfo.IsSameSong(song,listend_song_info)==true)
            l.OnAudioPlayerSongEvent(this,event,song);
      }
   }
   
   private void ClearPlayQueue()
   {
      playQueue=null;
      playQueuePos=-1;
   }
   
   private boolean DoPlay(SongInfo song)
   {
      return DoPlay(song,true);
   }


   /**
    * reset_favourite_song is handed to Stop: false keeps the play queue when switching songs, as
    * queued playback does.
    */
   private boolean DoPlay(SongInfo song,boolean reset_favourite_song)
   {
      if(song==null)
         return false;
      
      Log.d(TAG,"PLAYA - DoPlay "+song.name +" (id: "+song.id+")");
      
      // While the same song prepares only the wanted state changes, and onPrepared starts
      // playback. The method returns false because no new prepare began. A different song stops
      // the one being prepared and is prepared in its place.
      if(IsPreparing()==true)
      {
         Log.d(TAG,"  PLAYA - player already preparing "+playingSong.name);
         if(HasThisSong(song)==true)
         {
            RequestPlayState(PlayState.Playing);
            return false;
         }
         CallListeners(Event.Stopping,GetPlayingSong());
         Reset();
      }
      else if(IsPlaying()==true)
      {
         Log.d(TAG,"  PLAYA - player already playing "+playingSong.name);
         // If the same song is already playing, nothing happens. A different song is stopped
         // first, which resets the player to Idle for the new source.
         if(HasThisSong(song)==true)
            return false;
         else
            Stop(reset_favourite_song);
      }
      else if(IsPaused()==true)
      {
         Log.d(TAG,"  PLAYA - player is paused on "+playingSong.name);
         
         if(HasThisSong(song)==true)
         {
            RequestPlayState(PlayState.Playing);
            StartPlaying();
            return false;
         }
         else
         {
            Stop(reset_favourite_song);
         }
      }
      
      RequestPlayState(PlayState.Playing);
      
      // Returns true only when prepareAsync was issued, possibly after retries.
      return PreparePlayer(song);
   }
   
   /**
    * Set after a seek so that playback resumes from onBufferingUpdate once 20 percent is buffered.
    */
   boolean postSeekBuffering=false;
   
   private boolean DoSeekTo(double seek_percentage)
   {
      // Cleared first, so a pending seek is consumed even when it cannot be performed.
      seekPending=false;

      int duration = mp.getDuration();
      
      if (-1 == duration)
      {
         Log.d("", "PLAYA - will not SEEK to, duration is -1");
         return false;
      }

      try
      {
         // Scales the fraction by the duration in milliseconds: in a 200000 ms song, 0.25 seeks to
         // 50000 ms. Completion arrives in onSeekComplete.
         double seek_time = duration * seek_percentage;
         Log.d("", "PLAYA - seeking to " + seek_time);
         mp.seekTo((int) seek_time);
         return true;
      }
      catch (IllegalStateException e)
      {
         Log.e("", "PLAYA - seeking exception");
         return false;
      }
   }
   
   private State GetState()
   {
      return theState;
   }

   private boolean HasThisSong(SongInfo song)
   {
      return SongInfo.IsSameSong(song, playingSong);
   }

   private void IncreaseSongPlaycount()
   {
      SongInfo playing_song=GetPlayingSong();

      // The result comes back asynchronously through apiListener.
      SongtreeApi.IncreasePlaycount(playing_song.id,apiListener);
   }
   
   private boolean IsInRequestedState()
   {
      return requestedPlayState==currentPlayState;
   }
   
   private boolean IsPrepared()
   {
      return GetState() == State.Prepared;
   }
   
   private boolean IsPreparing()
   {
      return GetState()==State.Preparing;
   }
   
   private boolean PreparePlayer(SongInfo song)
   {
      Log.d(TAG,"  PLAYA - prepare player for "+song.name);
      
      // Stored before setDataSource so that RetryPlayback can prepare the same song again.
      playingSong=song;
      
      try
      {
         mp.setDataSource(song.filename);
         
         SetState(State.Preparing);
         mp.prepareAsync();
         
         // Reset only once prepareAsync has been issued, so the count covers consecutive failures.
         prepareAttempts=0;
         
         return true;
      }
      catch(IllegalArgumentException e)
      {
         e.printStackTrace();
         
         return RetryPlayback();
      }
      catch(SecurityException e)
      {
         
         return RetryPlayback();
      }
      catch(IllegalStateException e)
      {
         e.printStackTrace();
         
         return RetryPlayback();
      }
      catch(IOException e)
      {
         e.printStackTrace();
         
         return RetryPlayback();
      }
   }
   
   private void RequestPlayState(PlayState state)
   {
      requestedPlayState=state;
   }
   
   private void ResetPlayingSong()
   {
      playingSong=null;
   }
   
   private int prepareAttempts=0;

   private boolean RetryPlayback()
   {
      // Failures 1 to 3 reset the player and prepare again through a nested PreparePlayer call.
      // The fourth failure gives up through StopOnError.
      ++prepareAttempts;
      
      if(prepareAttempts>MAX_PREPARE_ATTEMPTS)
      {
         StopOnError();
         return false;
      }
      
      // reset returns MediaPlayer to its uninitialized state, which setDataSource needs. The
      // stream type is applied again afterwards.
      mp.reset();
      mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
      
      RequestPlayState(PlayState.Playing);
      
      return PreparePlayer(GetPlayingSong());
   }
   
   
   private void SetPlayState(PlayState state)
   {
      currentPlayState=state;
   }
   
   private void SetState(State state)
   {
      theState=state;
   }
   
   private void StartMediaPlayer()
   {
      Log.d(TAG,"     PLAYA - start the mediaplayer!");
      
      SetPlayState(PlayState.Playing);
      mp.start();
      
      CallListeners(Event.Started,GetPlayingSong());
      
      StartProgressTimer();
   }
   
   private void StartPlaying()
   {

      if(IsPrepared()==false)
      {
         return;
      }
      
      Log.v(TAG,"     PLAYA - start playing (check if need to seek)");
      
      // A seek stored before preparation runs first, and playback then starts from onSeekComplete
      // instead of here.
      if(seekPending == true)
      {
         if(DoSeekTo(requestedNormalizedSeek)==false)
            StartPlaying();
         Log.e(TAG,"      PLAYA - requested seek to "+requestedNormalizedSeek);
         return;
      }
      
      // At the very start of the song, jump past the leading silence first
      if(GetPlayingSong().skipSilenceMs>0 && GetPlayingSong().length>0)
      {
         // Only at position 0, so resuming a paused song does not jump forward again.
         if(mp.getCurrentPosition()==0)
         {
            // Divides skipSilenceMs by length times 1000 to get a fraction: 1500 ms of silence
            // with a length of 180 gives 1500/180000, about 0.0083.
            double l=GetPlayingSong().skipSilenceMs/(GetPlayingSong().length*1000.0);
            
            Log.e(TAG,"      PLAYA - skip silence: "+GetPlayingSong().skipSilenceMs+" of "+GetPlayingSong().length*1000.0+"(norm: "+l+")");
            
            if(DoSeekTo(l)==false)
               StartMediaPlayer();
            
            return;
         }
      }
      
      StartMediaPlayer();
      
   }
   
   private void StopOnError()
   {
      StopProgressTimer();
      ClearPlayQueue();
      // Captured before Reset clears it, so the Error event still carries the song.
      SongInfo playing_song=GetPlayingSong();
      Reset();
      
      CallListeners(Event.Error,playing_song);
   }
   
   public boolean AddListener(Listener l)
   {
      return listeners.add(l);
   }

   public boolean AddSongListener(SongListener l)
   {
      return songListeners.add(l);
   }
   
   public void ClearListeners()
   {
      listeners.clear();
   }

   public void ClearSongListeners()
   {
      songListeners.clear();
   }
   
   public SongInfo GetPlayingSong()
   {
      return playingSong;
   }
   
   public double GetProgress()
   {
        // Played fraction: 30000 of 120000 ms gives 0.25.
        return (double)mp.getCurrentPosition() / mp.getDuration();
   } 
   
   public boolean IsPaused()
   {
      return IsPrepared()==true && currentPlayState==PlayState.Paused && playingSong!=null;
   }
   
   public boolean IsPaused(SongInfo song)
   {
      return IsPaused()==true && HasThisSong(song)==true;
   }
   
   public boolean IsPlaying()
   {
      return IsPrepared()==true && currentPlayState==PlayState.Playing && mp.isPlaying()==true;
   }
   
   public boolean IsPlaying(SongInfo song)
   {
      return song!=null && IsPlaying()==true && playingSong!=null && HasThisSong(song)==true;
   }
   
   public boolean IsStopped()
   {
      // Either condition counts, so a player that is preparing while its play state is Stopped
      // also reports stopped.
      return GetState()==State.Idle || currentPlayState==PlayState.Stopped;
   }
   
   public void NextSong()
   {
      // Increments only after the checks pass, then plays without clearing the queue.
      if(playQueuePos+1>=0 && playQueue!=null && playQueuePos+1 < playQueue.size())
         DoPlay(playQueue.get(++playQueuePos), false);
   }
   
   public void Pause()
   {
      Log.v(TAG,"   PLAYA - asked to pause...");
      
      if(IsPreparing()==true)
      {
         Log.w(TAG,"PLAYA - asked to pause too early, request status...");
         RequestPlayState(PlayState.Paused);
         return;
      }
      
      if(postSeekBuffering==true)
      {
         postSeekBuffering=false;
         RequestPlayState(PlayState.Paused);
         StopProgressTimer();
         CallListeners(Event.Pausing,GetPlayingSong());
         return;
      }
      
      if(IsPlaying()==false)
      {
         Log.e(TAG,"     PLAYA - not playing, nothing to pause");
         return;
      }
      
      SetPlayState(PlayState.Paused);
      
      Log.v("","     PLAYA - actually pausing the player");
      RequestPlayState(PlayState.Paused);
      
      StopProgressTimer();
      
      CallListeners(Event.Pausing,GetPlayingSong());
      
      mp.pause();
   }
   
   boolean Play()
   {
      return DoPlay(playingSong);
   }
   
   public boolean Play(SongInfo song)
   {
      if(HasThisSong(song)==false)
         ClearPlayQueue();
      
      Log.i(TAG,"PLAYA - asked to play "+song.name);
      return DoPlay(song);
   }
   
   public boolean Play(ArrayList<SongInfo> songs,int position)
   {
      if(songs.size()<=position)
         return false;
      
      Log.i(TAG,"PLAYA - asked to play song: "+position);
      // Keeps a reference to the caller's list, so later changes to that list affect the queue.
      playQueue=songs;
      playQueuePos=position;
      
      return DoPlay(songs.get(position), false);
   }
   
   public void PreviousSong()
   {
      // Within the first 4 seconds go to the previous queued song, otherwise restart the current one
      if(mp != null)
         if(mp.getCurrentPosition() < 4000)
         {
            if(playQueue!=null && playQueuePos > 0 && playQueuePos <= playQueue.size())
            {
               DoPlay(playQueue.get(--playQueuePos), false);
               return;
            }
         }

      // Past the first 4 seconds, or when no earlier queued song exists, the current song restarts
      // from its beginning.
      DoSeekTo(0);
   }
   
   public void Release()
   {
      Log.v(TAG,"     PLAYA - release player...");
      // A released MediaPlayer cannot be reused, and TransferListenersFrom can move listeners to a
      // new AudioPlayer.
      mp.release();
      apiListener.CancelAllRequests();
      SetState(State.Released);
   }
   
   public boolean RemoveListener(Listener l)
   {
      return listeners.remove(l);
   }

   public boolean RemoveSongListener(SongListener l)
   {
      return songListeners.remove(l);
   }
   
   public void Reset()
   {
      Log.v(TAG,"       PLAYA - reset player state");
      SetState(State.Idle);
      // Clears everything tied to the previous song, including a pending seek and the retry count.
      requestedNormalizedSeek=0;
      seekPending=false;
      postSeekBuffering=false;
      prepareAttempts=0;
      mp.reset();
      mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
      
      ResetPlayingSong();
   }
   
   private boolean seekPending=false;
   private double requestedNormalizedSeek=0.0f;
   
   public boolean SeekTo(double seek_percentage)
   {
      // Before preparation, the seek is stored for StartPlaying to apply, and false means it has
      // not happened yet.
      if(IsPrepared()==false)
      {
         seekPending=true;
         requestedNormalizedSeek=seek_percentage;
         return false;
      }
      
      return DoSeekTo(seek_percentage);
   }
   
   public static final int START_PROGRESS=1;
   
   private static long PROGRESS_UPDATE_INTERVAL_MS=250;
   
   /**
    * Uses the default constructor, so messages run on the looper of the thread that built the
    * AudioPlayer. Each message reposts itself while playing, so the chain ends on its own after a
    * pause or stop.
    */
   protected Handler progressHandler = new Handler()
   {
      public void handleMessage(Message msg) 
      {  
         try
         {
            if(msg.what == START_PROGRESS) 
            {
               if(mp.isPlaying()==true)
               {
                  CallListeners(Event.Progress,GetPlayingSong());
                  sendEmptyMessageDelayed(START_PROGRESS,PROGRESS_UPDATE_INTERVAL_MS);
               }
            }
         }
         catch(IllegalStateException e)
         {
            nTrackLog.d("AudioPlayer","Exception in handleMessage: "+e);
         }
      }
   };
   
   void StartProgressTimer()
   {
      progressHandler.sendEmptyMessage(START_PROGRESS);
   }
   
   public void Stop()
   {
      Stop(true);
   }
   
   public void Stop(boolean reset_favourite_song)
   {
      Log.v(TAG,"   PLAYA - asked to stop...");
      
      // During preparation only the wish is stored, and onPrepared later calls Stop.
      if(IsPreparing()==true)
      {
         Log.w(TAG,"PLAYA - asked to stop too early, request status...");
         RequestPlayState(PlayState.Stopped);
         return;
      }
      
      SetPlayState(PlayState.Stopped);
      
      Log.v("","     PLAYA  - actually STOPPING the player");
      
      StopProgressTimer();
      
      if(reset_favourite_song==true)
         ClearPlayQueue();
      
      CallListeners(Event.Stopping,GetPlayingSong());
      
      // When the player is not prepared there is nothing to stop, so it is not reset here.
      if(IsPrepared() == false)
         return;
      
      mp.stop();
      Reset();   
   }
   
   void StopProgressTimer()
   {
      progressHandler.removeMessages(START_PROGRESS);
   }
   
   
   public void TransferListenersFrom(AudioPlayer player)
   {
      // Listeners are copied, not moved, because the old player keeps its sets. Every listener now
      // held is pointed at this player.
      if(this!=player)
      {
         listeners.addAll(player.listeners);
         
         for(Listener l:listeners)
            l.SetPlayer(this);
         
         songListeners.addAll(player.songListeners);
         
         for(SongListener l:songListeners)
            l.SetPlayer(this);
      }
   }

   private SongtreeApi.RequestListener apiListener=new SongtreeApi.RequestListener()
   {
      @Override
      public void OnSongPlaycountIncreased(int song_id,int played_times)
      {
         // A count of -1 ends the chain. Otherwise the song info is fetched again and reported as
         // a Playcount event.
         if(played_times==-1)
            return;


         SongtreeApi.RetrieveSongInfo(song_id,this);
      }

      @Override
      public void OnSongInfoRetrieved(SongInfo song_info)
      {
         if(song_info!=null && song_info.valid==true)
            CallListeners(Event.Playcount,song_info);
      }
   };
   
   @Override
   public void onBufferingUpdate(MediaPlayer mp, int percent) 
   {
      if(postSeekBuffering==true)
      {
         // The flag is cleared after starting, so later buffering updates do nothing.
         if(percent>=20)
         {
            Log.d(TAG,"            PLAYA - Audio player buffering... start player!");
            
            StartMediaPlayer();
            postSeekBuffering=false;
         }
      }
   }

   @Override
   public void onCompletion(MediaPlayer mp) 
   {
      StopProgressTimer();
      CallListeners(Event.Stopping,GetPlayingSong());
      
      Reset();
      
      // Advances only when a next index exists: in a queue of 3 at position 1, index 2 plays; at
      // position 2 the queue ends.
      if(playQueue != null && playQueuePos != -1)
      {
         if(playQueue.size() > playQueuePos + 1)
         {
            playQueuePos++;
            DoPlay(playQueue.get(playQueuePos));
         }
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) 
   {
      // A toast appears for these two codes only, but every error stops the player. Returning true
      // marks the error handled, so MediaPlayer does not also call onCompletion.
      if(what == 1 || what == 100)
         QuickAlert.Toast("Can't play song, check connection and retry");

      StopOnError();
      
      return true;
   }

   @Override
   public boolean onInfo(MediaPlayer mp, int what, int extra) 
   {
      return false;
   }
   
   @Override
   public void onPrepared(MediaPlayer mp) 
   {
      Log.v(TAG,"  PLAYA - mediaplayer prepared!!!");
      
      SetState(State.Prepared);
      
      // The state requested while preparing decides what happens now. Play and pause requests both
      // count a play.
      if(requestedPlayState==PlayState.Playing)
      {
         Log.v(TAG,"   PLAYA - ... requested play while preparing for "+playingSong.name);
         IncreaseSongPlaycount();
         
         StartPlaying();
         return;
      }
      
      if(requestedPlayState==PlayState.Stopped)
      {
         Log.v(TAG,"   PLAYA - .... requested STOP while preparing!");
         Stop();
         return;
      }
      
      // The remaining case is Paused: playback is started and then paused at once.
      Log.v(TAG,"   PLAYA - requested PAUSE while preparing. start and pause "+playingSong.name);
      IncreaseSongPlaycount();
      StartPlaying();
      Pause();
      return;
      
   }

   @Override
   public void onSeekComplete(MediaPlayer mp) 
   {
      Log.w(TAG," PLAYA - on seek completed");
      
      // Runs when a seek made before starting finishes and play is still wanted. The player is
      // started so that listeners get Started and progress runs. It is then paused and marked
      // Paused until onBufferingUpdate restarts it.
      if(IsPrepared()==true && IsPlaying()==false && requestedPlayState==PlayState.Playing)
      {
         Log.w(TAG,"  PLAYA - on seek completed... postSeekBuffering=true");
         postSeekBuffering=true;
         StartMediaPlayer();
         SetPlayState(PlayState.Paused);
         Log.w(TAG,"  PLAYA - on seek completed... pause to allow buffering");
         mp.pause();
      }
   }

}
