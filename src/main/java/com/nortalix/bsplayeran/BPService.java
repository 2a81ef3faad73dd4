/*
 * Keeps media playback running in the background around a shared engine and playback controller.
 * It shows a foreground media notification whose buttons come back as broadcasts, and can float a
 * draggable, pinch-resizable video window over other apps. onCreate sets up the handler and the
 * static instance, and attach must run afterwards to hook the service to the engine and
 * controller. Engine timing events, notification buttons, the sleep timer and the close button are
 * all turned into handler message codes (1000, 20000 to 20004, 30000), so they run on the
 * handler's thread. The overlay geometry fields (zoom, margins, cached screen size, orientation)
 * are shared by showOverlay, layoutOverlay, the touch handlers and onConfigurationChanged.
 */
package com.nortalix.bsplayeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

/**
 * The service registers itself directly for gesture, surface, touch, engine and controller
 * callbacks rather than through separate listener objects.
 */
public class BPService extends Service implements GestureDetector.OnDoubleTapListener,
												  GestureDetector.OnGestureListener,
												  SurfaceHolder.Callback,
												  View.OnTouchListener,
												  BPBaseEngine.EngineListener,
												  PlaybackController.PlaybackListener {

	/**
	 * Created in onCreate and set to null in onDestroy, so posting is only possible between those
	 * two calls.
	 */
	private ServiceHandler handler;
	private final IBinder binder = new LocalBinder();
	private BPBaseEngine engine;
	private PlaybackController playback;
	
	/**
	 * Set in onCreate and cleared first in onDestroy; engine and broadcast callbacks return early
	 * when it is false.
	 */
	private boolean running = false;
	/**
	 * Set in onCreate and cleared only by shutdown; isRunning and getInstance read it.
	 */
	private static BPService instance;
	
	final String CHANNEL_ID = "bpnchanpback";
	/**
	 * Set before the SDK check, so createChannel does its work at most once per service object.
	 */
	boolean channelCreated = false;
	
	private NotificationManager notificationManager = null;
	private boolean receiverRegistered = false;
	private GestureDetector gestureDetector = null;
	
	/**
	 * Recorded when the overlay is shown, so onConfigurationChanged relayouts only on a real
	 * change.
	 */
	private int orientation;
	private FrameLayout overlayLayout = null;
    BPPBView videoView = null;
    private float touchStartX = 0;
    private float touchStartY = 0;
    
    private boolean panning = false;
    private float lastRawX = 0;
    private float lastRawY = 0;
    
    boolean pinching = false;
    float pinchStartDistance = 0;
    
    private boolean dragging = false;
    /**
     * Overlay size as a fraction of the display; zoomBase holds the value at the start of a drag
     * or pinch.
     */
    private float zoom = .75f;
    private float zoomBase = 0;
    /**
     * Cached display size, used as the divisor that turns pixel moves into screen fractions.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int videoWidth;
    private int videoHeight; 
    
    private TextView osdText = null;
    /**
     * Counts one-second OSD refreshes; the controls hide once it passes 3.
     */
    int osdTicks = 0;
    
    /**
     * Last window margins as screen fractions, reapplied when the overlay is shown again.
     */
    private float marginX = 0;
    private float marginY = 0;
    
    /**
     * Gates onLongPress showing the resize button; ACTION_DOWN sets it to true.
     */
    private boolean osdVisible = true;
    private SleepTimerTask sleepTimer;
    
    /**
     * Runs when the saved sleep deadline is reached. It removes the stored deadline so a later
     * attach will not schedule it again, then asks the handler to close.
     */
    private class SleepTimerTask implements Runnable {

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BPService.this);
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.remove("savslptimer");
				e.apply();
			}
			Message msg = handler.obtainMessage(30000);
			handler.sendMessage(msg);
		}
    	
    }
 
    /**
     * True between onCreate and shutdown, whether or not attach has run.
     */
    public static boolean isRunning() {
    	return instance != null;
    }

    public static BPService getInstance() {
    	return instance;
    }
    
    public BPBaseEngine getEngine() {
    	return engine;
    }
    
    /**
     * Built with the no-argument constructor in onCreate, so it uses the looper of the thread that
     * called onCreate.
     */
    private final class ServiceHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {

    		switch(msg.what) {
    		
    		// engine event posted from onTimeChanged
    		case 1000:
    			// msg.obj is the Long boxed by onTimeChanged; it is unboxed back into the metadata
    			// handle.
    			handleEngineEvent(msg.arg1, msg.arg2, (Long)msg.obj);
    			break;
    			
    		// close the player and stop the service
    		case 30000:
               	handler.removeMessages(30000);
            	handler.removeMessages(20000);
            	handler.removeMessages(20001);
            	// Drops every queued message and posted runnable, the sleep timer included, so
            	// nothing queued runs against the closed media.
            	handler.removeCallbacksAndMessages(null);
            	// The media is closed before the listeners are removed.
            	engine.mediaClose(false);
                playback.removeListener(BPService.this);
                engine.removeListener(BPService.this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BPService.this);
                SharedPreferences.Editor e = prefs != null?prefs.edit():null;
                if(e != null) {
                	// The stored id lets a later session resume; it is 0 after media closed or
                	// ended events.
                	e.putLong("rtprflastitid", playback.resumeItemId);
                	e.apply();
                }
                stopSelf();
                // Other components learn of the close through this broadcast after the service has
                // asked to stop.
                BPService.this.sendBroadcast(new Intent("com.bplayer.android/close"));
               	break;
    		// notification play button
    		case 20002:
    			// Makes the same engine call as the overlay play button, then rebuilds the
    			// notification so its play or pause icon follows the new state.
    			engine.setMediaState(2);
    			updateNotification(playback.title);
    			break;
    		// notification previous button
    		case 20003:
    			if(engine != null) {
    				engine.playPrevious();
    			}
    			break;
    		// notification next button
    		case 20004:
    			if(engine != null) {
    				engine.playNext();
    			}
    			break;
    		// hide the overlay resize button
    		case 20000:
    			setRsButtonVisible(false);
    			break;
    		// refresh the overlay time display
    		case 20001:
    			updateOsdTime();
    			break;
    		}
        } 
    }

	@Override
	public void onStateChanged(int state, int flags) {
		// Ignores this callback beyond the running check.
		if(!running) return;
	}

	@Override
	public void onTimeChanged(int type, int track, long value) {
		if(!running) return;
		// Routed through the handler, so the event is handled on the handler's thread and not the
		// engine's.
		Message msg = handler.obtainMessage(1000, type,
											track, value);
		handler.sendMessage(msg);
	}

	@Override
	public void onStreamTimeChanged(int type, int track, long v) {
	
		if(!running) return;
		
		// Unlike onTimeChanged, this handles the event at once on the calling thread.
		handleEngineEvent(type, track, v);
	}
	
	/**
	 * Type 2 holds media lifecycle events (200 closed, 201 opened, 202 and 203 ended) and type 1
	 * holds play, pause and stop. Any non-zero metadata handle v is then freed.
	 */
	private void handleEngineEvent(int type, int track, long v) {
		
		if(type == 2) {
			switch(track) {
			case 200:
				playback.resumeItemId = 0;
				break;
			case 201:
				// Audio focus is requested only when the engine reports at least one stream of
				// type 2.
				if(engine.getNumStreams(2) > 0) {
					playback.requestAudioFocus();
				}
				playback.title = engine.mediaGetCurrentTitle();
				// Item id is read from key 12 of handle v while v is still valid; v is freed at
				// the end of this method.
				playback.resumeItemId = engine.getMetadataLong(v, 12);
				updateNotification(playback.title);
				Cursor cr = null;
				BPMediaLib medialib = new BPMediaLib(BPService.this);
				medialib.open();
				// Only positive ids are looked up. An empty cursor is closed and set to null, so
				// updateMetadata gets either a row that is already positioned or null.
				if(playback.resumeItemId > 0) {
					cr = medialib.queryItemViewById(playback.resumeItemId);
					if(cr != null && !cr.moveToFirst()) {
						cr.close();
						cr = null;
					}
				}
				playback.updateMetadata(cr);
				if(cr != null) {
					cr.close();
					cr = null;
				}
				// The media library is opened and closed around each open event.
				medialib.close();
				break;
			case 202:
				
				playback.resumeItemId = 0;
				playback.setPlaybackState(5);
				
				break;
			case 203:
				
				if(playback != null) {
					playback.abandonAudioFocus();
					playback.resumeItemId = 0;
					playback.setPlaybackState(0);
				}
				break;
			}
		} else if(type == 1){
			switch(track) {
			case 100:
				// Flag word is 0x20000000 | 10 = 0x2000000A when there is a video stream, else
				// 0x20000001.
				int newflags = 0x20000000;
				newflags |= engine.getNumStreams(1) > 0 ? 
						10 : 1;
				playback.setWakeLock(true, newflags);
				playback.setPlaybackState(1);
				break;
			case 101:
				playback.setWakeLock(false, 0);
				playback.setPlaybackState(2);
				break;
			case 3:
				playback.setWakeLock(false, 0);
				playback.setPlaybackState(3);
				break;
			}
		}
		
		// Must stay after the switch because case 201 reads from v.
		if(v != 0) {
			engine.freeMetadata(v);
		}
	}
	
	@Override
	public void onStateChanged(int state) {
		
		if(!running) {
			return;
		}
		
		if(state == 1) {
			engine.mediaClose(false);
            playback.removeListener(this);
            engine.removeListener(this);                
            stopSelf();
		}
	}
	
	/**
	 * Builds the preference key for the stored audio delay. The Bluetooth address is appended only
	 * when A2DP or SCO is on, engine type is 1 and the controller returns an address. Otherwise
	 * the base key alone is returned, so every other output shares one value.
	 */
	private final String getSessionTag() {
		
    	String tag = "rtprfaofs";
    	
		AudioManager audioManager = playback.getAudioManager();
		if(audioManager != null) {
			if((audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) &&
					engine.getEngineType() == 1) {		
				String devtag = playback.getBluetoothAddress();
	    		if(devtag != null) {
	    			tag += devtag;
	    		}
			}
    	}
		return tag;		
	} 
	
	@Override
	public void onBroadcast(Context ctx, Intent intnt) {
		if(!running) {
			return;
		}
		
		String action = intnt.getAction();
		if(action == null) {
			return;
		}
		
		if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			
			// The check runs 1000 ms after the connect broadcast; if Bluetooth audio is not on by
			// then, the delay is left unchanged.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					AudioManager audioManager = playback.getAudioManager();
					if(audioManager != null) {
						if((audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) &&
								engine.getEngineType() == 1) {
							// 0x70000000 marks a missing preference, and a missing value resets
							// the delay to 0.
							int delay = BSPMisc.getIntPref(BPService.this, getSessionTag(), 0x70000000);
				    		if(delay != 0x70000000) {
				    			engine.setAudioDelay(delay);
				    		} else {
				    			engine.setAudioDelay(0);
				    		}
						}
			    	}
				}
			}, 1000);
			
		} else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			
			// Applies the stored delay 1500 ms after the disconnect with no routing check. The key
			// is built at run time, so it holds the address only if Bluetooth audio still reports
			// on.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					int delay = BSPMisc.getIntPref(BPService.this, getSessionTag(), 0x70000000);
		    		if(delay != 0x70000000) {
		    			engine.setAudioDelay(delay);
		    		} else {
		    			engine.setAudioDelay(0);
		    		}
				}
			}, 1500);
			
		}
	}
	
	/**
	 * Connects this service to an engine and controller after onCreate. The controller's addRef
	 * pairs with release in teardown. Both listeners are added, the foreground notification starts
	 * with its button receiver, any saved sleep timer is restored, and the overlay may be shown.
	 */
	public void attach(BPBaseEngine eng, PlaybackController ctrl) {
		engine = eng;
		playback = ctrl;
		playback.addRef();
		engine.addListener(this);
		playback.addListener(this);
		startForegroundNotification(playback.title);
		boolean showControls = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved value is a wall-clock deadline in milliseconds; -1 means no timer.
		long savedTimer = -1;
		if(prefs != null) {
			savedTimer = prefs.getLong("savslptimer", -1);
	    }
		if(savedTimer >= 0) {
			
			long currentTime = System.currentTimeMillis();
			// When the deadline has passed, the timer is not posted: a pending one is cancelled
			// and the stored deadline removed.
			if(currentTime >= savedTimer) {
				if(sleepTimer != null) {
					handler.removeCallbacks(sleepTimer);
				} else {
					sleepTimer = new SleepTimerTask();
				}
				SharedPreferences.Editor e = prefs.edit();
				if(e != null) {
					e.remove("savslptimer");
					e.apply();
				}
			} else {
				if(sleepTimer == null) {
					sleepTimer = new SleepTimerTask();
				} else  {
					handler.removeCallbacks(sleepTimer);
				}
				// postAtTime uses the uptime clock, so the remaining wall time is added to the
				// current uptime. Example: deadline 30000 ms ahead and uptime 500000 give a
				// trigger of 530000.
				long secondsUpTime = SystemClock.uptimeMillis();
				long delay = savedTimer - System.currentTimeMillis();
				long triggerTime = secondsUpTime + delay;
				handler.postAtTime(sleepTimer, triggerTime);
			}
		}
		
		// The overlay is shown only when the controller mode is 3 and a video stream exists.
		if(playback.mode != 3) {
			showControls = false;
		}
		if(showControls && engine.getNumStreams(1) > 0) {
	    	showOverlay(); 
	    } 
		
	}
	
	public PlaybackController getPlayback() {
		return playback;
	}
	
	/**
	 * Undoes attach in reverse. It removes the overlay, cancels the sleep timer and all queued
	 * work, stops the foreground notification and receiver, and drops the controller reference.
	 * The engine reference itself is kept.
	 */
	public void teardown() {
		if(instance == null) {
			return;
		}
		hideOverlay();
		if(sleepTimer != null) {
			handler.removeCallbacks(sleepTimer);
			// All queued handler work is cleared only when a sleep timer exists.
			handler.removeCallbacksAndMessages(null);
			sleepTimer = null;
		}
		stopNotification();
		if(playback != null) {
			playback.removeListener(this);
			playback.release();
			playback = null;
		}
		if(engine != null) {
			engine.removeListener(this);
		}
	}
	
	/**
	 * A second call does nothing because instance is already null.
	 */
	public void shutdown() {
		if(instance == null) {
			return;
		}
		teardown();
		instance = null;
	}
	
	/**
	 * Does nothing after onDestroy, which nulls the handler.
	 */
	public void sendCloseMessage() {
		if(handler != null) {
			Message msg = handler.obtainMessage(30000);
			handler.sendMessage(msg); 
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new ServiceHandler();
		// Set here so getInstance works even before attach.
		instance = this;
		running = true;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Only media-button intents that carry a key event are handled, and the service stops
		// itself if no controller is attached yet.
		if(intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                if(playback == null) {
                	stopSelf();
                } else {
                	playback.handleMediaButton(intent);
                }
		}

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Running is cleared first so callbacks during shutdown return early. The handler is
		// nulled last because shutdown still uses it.
		running = false;
		handler.removeCallbacksAndMessages(null);
		shutdown();
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(overlayLayout == null) {
			return;
		}
		// Only a real orientation change refreshes the cached screen size and relayouts the
		// overlay.
		int newOrientation = newConfig.orientation;
		if(orientation == newOrientation) {
			return;
		}
		orientation = newOrientation;
		
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);  
		screenWidth = size.x;
		screenHeight = size.y;
		
		// A zoom of 0 falls back to .75 in layoutOverlay, so a rotation resets the overlay size;
		// offsets of 0 keep the current margins.
		layoutOverlay(0, 0, 0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	private void createChannel(NotificationManager nm) {
		if(channelCreated){
			return;
		} else {
			channelCreated = true;
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		
		// An existing channel is left untouched, so its user-changed settings survive.
		if(nm.getNotificationChannel(CHANNEL_ID) != null) {
			return;
		}
		
		CharSequence name = getString(R.string.s_notify_chan_name_pb);
		String description = getString(R.string.s_notify_chan_name_pb_desc);
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
		channel.setDescription(description);
		nm.createNotificationChannel(channel);
	}
	
	/**
	 * Builds the media notification. Tapping it reopens the main activity with the same intent
	 * onDoubleTap uses, and its four buttons send the broadcasts that startForegroundNotification
	 * filters for. The compact view shows only action index 1, the play or pause button.
	 */
	private Notification buildNotification(String filename) {
		PendingIntent pendingIntent;
		Intent intent;
		    	
		intent = new Intent("com.nortalix.action.wasFromBGSrv");
		intent.setClass(getApplicationContext(), BSPMain_new.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_RECEIVER_REPLACE_PENDING |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("bp_uireopen", 2222);
		
		// All PendingIntents here use request code 0; the four button intents are told apart by
		// their distinct actions.
		pendingIntent = PendingIntent.getActivity
                (this, 0, intent,
                 PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
	    // The pause icon is shown only for seekable media that is not paused.
	    boolean showPause = (engine.isSeekable() && 
	    		!(engine.isMediaPaused()));
	    	   	
	    // Non-seekable media shows "/" instead of a duration.
	    String duration = engine.isSeekable() ? BSPMisc.formatDurationHms((long)engine.getMediaDuration()) : "/";
	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
	    		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
	    		.setSmallIcon(R.drawable.ic_stat_bp)
	    		.setColor(ContextCompat.getColor(this, R.color.bpColorPrimaryL))
	    		.addAction(R.drawable.bsp_ic_media_previous, "", PendingIntent.getBroadcast
	    				(this, 0, new Intent("com.nortalix.action.bgctrlprev"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	    		.addAction(showPause ? R.drawable.bsp_ic_media_pause : 
	    			R.drawable.bsp_ic_media_play , "", PendingIntent.getBroadcast
	    				(this, 0, new Intent("com.nortalix.action.bgctrlplay"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	    		.addAction(R.drawable.bsp_ic_media_next, "",   PendingIntent.getBroadcast
	    				(this, 0, new Intent("com.nortalix.action.bgctrlnext"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	    		.addAction(R.drawable.ic_closed, "", PendingIntent.getBroadcast
	    				(this, 0, new Intent("com.nortalix.action.bgctrlclose"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	    		.setContentTitle(filename)
	    		.setContentText(duration)
	    		.setAutoCancel(false)
	    		.setOngoing(true)
	    		.setContentIntent(pendingIntent)
	    		.setWhen(0L)
	    		.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1))
	    		.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
	    		.setPriority(NotificationCompat.PRIORITY_DEFAULT);
	    
	
	    BPMediaLib medialib = new BPMediaLib(this);
	    
    	medialib.open();
    	
    	// The large icon comes from the library row of the current item, if there is one.
    	Cursor cr = medialib.queryItemViewById(playback.resumeItemId);
	    if(cr != null) {
	    	if(cr.moveToFirst()) {
	    		long extid = cr.getLong(23);
	    		// For a non-negative id the file name is just its decimal value: 47 gives 23, then
	    		// aid 4, remainder 47 - 40 = 7, so "icache_47.jpg".
	    		long aid = (extid >>> 1) / 5;
	    		String bitmapFullPath = BSPMisc.getCachePath() + "/icache_" + String.format("%d", aid) + (extid - aid * 10) + ".jpg";
	    		Bitmap bitmap = BitmapFactory.decodeFile(bitmapFullPath);
	    		if(bitmap != null) {
	    			notificationBuilder.setLargeIcon(bitmap);
	    		} else {
	    			// Falls back to the bundled audio image when the cached file cannot be
	    			// decoded.
	    			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pb_audio);
	    			if(bitmap != null) {
	    				notificationBuilder.setLargeIcon(bitmap);
	    			}
	    		}
	    	}
	    	cr.close();
	    }
    	medialib.close();
    	
	    return notificationBuilder.build();
	}
	
	private void startForegroundNotification(String filename) {
		// The receiver is registered once, not exported, and before the notification exists, so
		// the buttons have a target.
		if(!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.nortalix.action.bgctrlplay");
			intentFilter.addAction("com.nortalix.action.bgctrlnext");
			intentFilter.addAction("com.nortalix.action.bgctrlprev");
			intentFilter.addAction("com.nortalix.action.bgctrlclose");
			ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			receiverRegistered = true;
		}
        Notification notification = buildNotification(filename);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  
        		createChannel(notificationManager);
        	}
        	
        	// The same id 1000 is used for notify and startForeground, so both refer to one
        	// notification.
        	notificationManager.notify(1000, notification);
        }
        startForeground(1000, notification);
	}
	
	private void updateNotification(final String filename) {
		// Only updates between startForegroundNotification and stopNotification; before or after
		// that it is a no-op.
		if(receiverRegistered && notificationManager != null) {
			Notification notification = buildNotification(filename);
			if(notificationManager != null) {
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
	        		createChannel(notificationManager);
	        	}
	        	notificationManager.notify(1000, notification);
	        }
		}
	}
	
	public void stopNotification() {
		if(notificationManager == null) {
			return;
		}
		// Unregisters the button receiver and drops any queued button messages.
		if(receiverRegistered) {
			unregisterReceiver(actionReceiver);
		}
		receiverRegistered = false;
		notificationManager = null;
		handler.removeMessages(20002);
		handler.removeMessages(20003);
		handler.removeMessages(20004);
		// Passing false leaves the notification posted while the service leaves the foreground.
		stopForeground(false);
	}
	
	/**
	 * Shows the floating video window only for a seekable engine with at least one stream of type
	 * 1. It reads the video size from that stream, adds the window, then sizes and places it
	 * through layoutOverlay. The 200 by 150 size in the params is replaced there.
	 */
	private void showOverlay() {
		
		if(engine == null || !engine.isSeekable() || engine.getNumStreams(1) < 1) {
			return;
		}

		BPBaseEngine.BPItemInfo imp = engine.createItemInfo();
		engine.getStreamInfo(1, 1, imp);
		
        videoWidth = imp.width;
        videoHeight = imp.height; 
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// With this preference on, FLAG_LAYOUT_NO_LIMITS lets the window be dragged partly off
    	// screen.
    	boolean allowOffscreen = prefs != null ? prefs.getBoolean("paofscr", false) : false;
    	
    	orientation = getResources().getConfiguration().orientation;
 
    	int layout_flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
    		WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    	
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(200, 150,
                layout_flags, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | (allowOffscreen ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0),
                PixelFormat.TRANSLUCENT);
    	params.gravity = Gravity.TOP | Gravity.LEFT;
    	
    	gestureDetector = new GestureDetector(this, this);
    	gestureDetector.setOnDoubleTapListener(this);
    	
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	overlayLayout = (FrameLayout)inflater.inflate(R.layout.fslv, null);
     	
    	videoView = new BPPBView(this);
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.CENTER);
    	layoutParams.topMargin = 0;
    	videoView.setLayoutParams(layoutParams);
    	videoView.getHolder().addCallback(this);
    	videoView.setOnTouchListener(this);
    	// Inserted at index 0 so it sits below the buttons of the inflated layout.
    	overlayLayout.addView(videoView, 0);
    	
    	AppCompatImageView oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.rsbtn);
    	
    	// Dragging the resize button sideways changes zoom by the moved fraction of screen width.
    	// Example: 270 px right on a 1080 px screen adds 0.25.
    	oButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case  MotionEvent.ACTION_DOWN: 	
					// Cancels the pending auto-hide so the button stays visible while dragging.
					handler.removeMessages(20000);
					touchStartX = event.getRawX();
					touchStartY = event.getRawY();
					zoomBase = zoom;
					dragging = true;
					break;
				case  MotionEvent.ACTION_UP:
					dragging = false;
					setRsButtonVisible(false);
					break;
				case  MotionEvent.ACTION_MOVE:
					if(dragging) {
						float offsX = event.getRawX() - touchStartX;
						float pec = offsX / screenWidth;
						zoom = zoomBase + pec;
						layoutOverlay(zoom, 0, 0);
					}
					break;
				default:
					break;
				}
		    	return true;
			}
		});
    	
    	oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.mvcbtn);
    	
    	oButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(30000);
				handler.sendMessage(msg);
			}
		});
    	
    	oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.rsbtn1);
    	
    	oButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After the engine call, state 2 releases the wake lock; any other state
				// reacquires it with the same flags as engine event 100.
				if(engine != null && engine.isSeekable()) {
					engine.setMediaState(2);
					showControls();	
					if(engine.getMediaState() == 2) {
						playback.setWakeLock(false, 0);
					} else {
						int flags = (engine != null && engine.getNumStreams(1) > 0)?
	    						10 : 1;
						flags |= 0x20000000;
	        			playback.setWakeLock(true, flags);
					}
				}
			}
		});
    	
    	osdText = (TextView)overlayLayout.findViewById(R.id.mvosd);
    	
    	WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);  
		screenWidth = size.x;
		screenHeight = size.y;
		
    	wm.addView(overlayLayout, params);
    	
    	// Restores the last margins. New window params start at 0, so adding the saved offsets
    	// reproduces them.
    	layoutOverlay(zoom, marginX, marginY);    
	}
	
	/**
	 * Fits the video aspect into mWidth by mHeight, preferring playback.resumeAspect when it is
	 * positive. Mode 1 fills the box instead, cropping the longer side. A videoHeight of 0 gives
	 * an infinite ratio when no aspect is set.
	 */
	private void computeSize(int videoWidth, int videoHeight, int mWidth, int mHeight, Point out, int resizeMode) {
		
		// Example: 1920 by 1080 into 810 by 1440 gives a ratio of 1.777 and resize1 of 455, which
		// fits, so 810 by 455. In mode 1 the height is short, so the result is 2560 by 1440.
		double videoAspectRatio = playback.resumeAspect > 0 ? playback.resumeAspect : ((double) videoWidth / videoHeight);
		
		int new1 = mWidth;
		int new2 = mHeight;
		
		int resize1 = (int) (mWidth / videoAspectRatio);
		if (resize1 > mHeight) {
			new1 = (int) (mHeight * videoAspectRatio);
			new2 = mHeight;
		} else {
			new1 = mWidth;
			new2 = resize1;
		}
		
		if(resizeMode == 1) {
			if(new1 < mWidth) {
				new2 = resize1;
				new1 = mWidth;
			} else if(new2 < mHeight) {
				new1 = (int) (mHeight * videoAspectRatio);
				new2 = mHeight;
			}
		}

		out.x = new1;
		out.y = new2;
	} 
	
	/**
	 * Detaches the overlay: touch handlers are cleared, stream 1 is deselected (surfaceCreated
	 * selects it again), and the window is removed.
	 */
	public void hideOverlay() {
       
		if(overlayLayout != null) {
			AppCompatImageView oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.rsbtn);
			if(oButton != null) {
				oButton.setOnTouchListener(null);
			}
			
			if(engine != null && engine.isSeekable()) {
		    	engine.selectStream(1, -1);
	        }
			
			videoView.setOnTouchListener(null);
			videoView = null;
			
			WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(overlayLayout);
			overlayLayout = null;
			
			gestureDetector.setOnDoubleTapListener(null);
	    	gestureDetector = null;
		}
	}
	
	/**
	 * Sizes the window to zoom times the display, fitted to the video aspect, and moves it by the
	 * given fractions of the screen. In landscape the display width and height are swapped before
	 * scaling. A zoom of 0 means .75.
	 */
	private void layoutOverlay(float newZoom, float offsX, float offsY) {
	
		if(overlayLayout == null) {
			return;
		}
		
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		float zoomFactor = newZoom != 0 ? newZoom: .75f;
		Point outd = new Point();
		display.getSize(outd);
		int w = outd.x;
		int h = outd.y;
		
		// keep the overlay at least 260 pixels wide
		if(zoomFactor * w < 260f) {
			zoomFactor = 260f / screenWidth;
		}
		
		int maxw, maxh, nw, nh;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxw = h;
			maxh = w;
		} else {
			maxw = w;
			maxh = h;
		}
		
		nw = (int)(maxw * zoomFactor);
		nh = (int)(maxh * zoomFactor);
		
		Point outp = new Point();
		// Example: portrait 1080 by 2400 at .75 gives a box of 810 by 1800; 16:9 video becomes 810
		// by 455.
		computeSize(videoWidth, videoHeight, nw, nh, outp, 0);
		
		int nd1 = outp.x;
		int nd2 = outp.y;
		
		WindowManager.LayoutParams lparams = (WindowManager.LayoutParams)overlayLayout.getLayoutParams();
		
		lparams.width = nd1;
		lparams.height = nd2;
		// Margins are screen fractions and a zero offset leaves them as they are. Left movement
		// stops once only 5% of the overlay's width share remains, and right movement is capped at
		// .95. Example: 810 px on 1080 gives boundL .70.
		if(offsX != 0) {
			float nv = lparams.horizontalMargin + offsX;
			float boundL = (nd1 / (float)w) - .05f;
			if(nv < 0 && nv <= -boundL) {
				nv = -boundL;
			} else if(nv > 0 && nv > .95f) {
				nv = .95f;
			}
			lparams.horizontalMargin = nv;
			marginX = nv;
		}
		if(offsY != 0) {
			float nv = lparams.verticalMargin + offsY;
			float boundT = (nd2/ (float)h) - .05f;
			if(nv < 0 && nv <=  -boundT) {
				nv = -boundT;
			} else if(nv > 0 && nv > .95f) {
				nv = .95f;
			}
			lparams.verticalMargin = nv;
			marginY = nv;
		}
		
		FrameLayout.LayoutParams vLp = (FrameLayout.LayoutParams)videoView.getLayoutParams();
		
		// Flips between 0 and 1 on every call.
		vLp.topMargin = 1 - vLp.topMargin;
		vLp.width = nd1;
		vLp.height = nd2;
		videoView.setLayoutParams(vLp);
		
		wm.updateViewLayout(overlayLayout, lparams);
	}
	
	/**
	 * Gives clients in the same process direct access to the service object.
	 */
	public class LocalBinder extends Binder {
    	BPService getService() {
    		return BPService.this;
        }
    }

 	/**
 	 * Maps the four notification button actions onto handler codes (play 20002, next 20004,
 	 * previous 20003, close 30000), so their work runs on the handler's thread.
 	 */
 	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
 		
 		@Override
 		public void onReceive(	Context context, Intent intent) {
 	
 			if(intent == null) {
 				return  ;
 			}
 			
 			String action = intent.getAction();
 			
 			if(action != null && action.equals("com.nortalix.action.bgctrlplay")) {
 				Message msg = handler.obtainMessage(20002);
 				handler.sendMessage(msg);
			} else
			if(action != null && action.equals("com.nortalix.action.bgctrlnext")) {
 				Message msg = handler.obtainMessage(20004);
 				handler.sendMessage(msg);
			} else
			if(action != null && action.equals("com.nortalix.action.bgctrlprev")) {
 				Message msg = handler.obtainMessage(20003);
 				handler.sendMessage(msg);
			} else
			if(action != null && action.equals("com.nortalix.action.bgctrlclose")) {
				Message msg = handler.obtainMessage(30000);
 				handler.sendMessage(msg);
			}
 		} 
 	};

 	private void setRsButtonVisible(boolean visible) {
		if(overlayLayout == null) {
			return;
		}
		AppCompatImageView oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.rsbtn);
		if(oButton == null) return;
		oButton.setVisibility(visible?View.VISIBLE:View.GONE);
				
	}
	
 	
	/**
	 * The play or pause image follows the engine state: 2 shows play. That button is shown or
	 * hidden only for a seekable engine.
	 */
	private void setOverlayControlsVisible(boolean visible) {
		if(overlayLayout == null) {
			return;
		}
		if(osdText != null) {
			osdText.setVisibility(visible?View.VISIBLE: View.GONE);
		}
		AppCompatImageView oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.mvcbtn);
		if(oButton != null) {
			oButton.setVisibility(visible?View.VISIBLE: View.GONE);
		}
		oButton = (AppCompatImageView)overlayLayout.findViewById(R.id.rsbtn1);
		if(oButton != null && engine != null && engine.isSeekable()) {
    		if(engine.getMediaState() == 2) {
    			oButton.setImageResource(R.drawable.ic_playback_screen_play);
    		} else {
    			oButton.setImageResource(R.drawable.ic_playback_screen_pause);
    		}
			
			oButton.setVisibility(visible?View.VISIBLE: View.GONE);
		}
	}
	
	/**
	 * Restarts the OSD cycle: it drops any pending refresh, shows the controls, resets the tick
	 * count and refreshes at once.
	 */
	private void showControls() {
		
		if(overlayLayout == null) {
			return;
		}
		
		handler.removeMessages(20001);
		
		setOverlayControlsVisible(true);
		
		osdTicks = 0;
		updateOsdTime();
	}

	/**
	 * Reschedules itself every 1000 ms. After a reset, calls at ticks 1, 2 and 3 post again and
	 * call 4 hides the controls, so the OSD shows for about three seconds.
	 */
	private void updateOsdTime() {
		
		++osdTicks;

		if(engine == null || osdText == null) {
			return;
		}
		
		int duration = engine.getMediaDuration();
		int pos = engine.getMediaPosition();
		
		String s = BSPMisc.formatDurationHms((long)pos) 
				+ "/" + BSPMisc.formatDurationHms((long)duration);
		
		osdText.setText(s);
		
		if(osdTicks > 3) {
			setOverlayControlsVisible(false);
		} else {
    		Message msg = handler.obtainMessage(20001);
    		handler.sendMessageDelayed(msg, 1000);
		}
	}
	
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {}
	
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		
		handler.removeMessages(20001);
		// Clears all queued work before handing video back to the main activity through the same
		// intent the notification opens.
		handler.removeCallbacksAndMessages(null);
				
		if(engine != null && engine.isSeekable()) {
			engine.selectStream(1, -1);
		}
		
		Intent intent = new Intent("com.nortalix.action.wasFromBGSrv");
    	
    	intent.setClass(getApplicationContext(), BSPMain_new.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_RECEIVER_REPLACE_PENDING |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bp_uireopen", 2222);
        startActivity(intent);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

    @Override
    public boolean onSingleTapUp(MotionEvent e) { 
    	return false;
    }

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// The button is hidden again 2000 ms after the touch ends, unless its own drag cancels
		// that.
		if(osdVisible) {
			setRsButtonVisible(true);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	/**
	 * Needs at least two pointers; returns the view-space distance between the first two.
	 */
	private float pointerDistance(MotionEvent event) {
		
		float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Handles pinch and pan itself, then passes every event to the gesture detector so taps,
	 * double taps and long presses are still seen.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
            pinchStartDistance = pointerDistance(event);
            // A pinch starts only when the fingers are more than 10 px apart.
            if(pinchStartDistance > 10f) {
            	zoomBase = zoom;
            	pinching = true;
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if(event.getPointerCount() > 0) {
            }
            
            if(pinching && event.getPointerCount() >= 2) {
	        	float newDistance = pointerDistance(event);
	        	if(newDistance > 10f) {
	        		// The change in spread over screen width is added to zoom, and the base values
	        		// advance on each step. Example: spreading 108 px more on 1080 adds 0.1.
	        		zoom = (newDistance - pinchStartDistance) / screenWidth;
	        		pinchStartDistance = newDistance;
	            	zoom = zoomBase + zoom;
	            	zoomBase = zoom;
	            	layoutOverlay(zoom, 0, 0);
	        	}
	        	return true;
            }
        	
        	float x = event.getRawX();
    		float y = event.getRawY();
    		    		
            float dx = x - lastRawX;
            float dy = y - lastRawY;
            
        	// Raw pixel moves become screen fractions, and the last position is updated only while
        	// panning.
        	if(panning) {
        		dx = dx / screenWidth;
        		dy = dy / screenHeight;
        		
        		lastRawX = event.getRawX();
        		lastRawY = event.getRawY();
        		layoutOverlay(zoom, dx, dy);
        	}
        	break;  
        case MotionEvent.ACTION_CANCEL:
        	panning = false;
        	break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        	// Resetting the ticks keeps the OSD up longer if its refresh loop is running, and the
        	// resize button hide is scheduled 2000 ms later.
        	osdTicks = 0;
        	pinching = false;
        	panning = false;
        	
        	Message msg = handler.obtainMessage(20000);
    		handler.sendMessageDelayed(msg, 2000);
        	break;
        // Starts a pan and shows the controls for seekable media; it then falls through to
        // default.
        case MotionEvent.ACTION_DOWN:
        	lastRawX = event.getRawX();
        	lastRawY = event.getRawY();
        	panning = true;
        	osdVisible = true;
        	
        	handler.removeMessages(20001);
        	handler.removeMessages(20000);
        	
        	if(engine != null && engine.isSeekable()) {
        		showControls();
        	}
        default:
            break;
        }
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// The surface is attached only while the engine is initialized, with video output on stream 1 re-enabled;
		// surfaceDestroyed detaches it with a size of 0.
		if(engine == null || !engine.isInitialized()) return;
		
		if(holder == null) {
			return;
		}
		if(engine.isSeekable() && engine.getNumStreams(1) > 0) {
        	Rect bounds = holder.getSurfaceFrame();
        	engine.setSurface(holder.getSurface(), bounds.width(), bounds.height(), true);
        	engine.selectStream(1, 1);
        }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		float ratio = playback.resumeAspect;
    	if(!engine.isInitialized()) return;
		// Passes the new surface size to the initialized engine.
		engine.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(engine != null && engine.isInitialized()) {
			// A size of 0 with false detaches the surface from the engine.
			engine.setSurface(holder.getSurface(), 0, 0, false);
		}
	}

	/**
	 * Stream changes need no handling here.
	 */
	@Override
	public void onStreamChanged(int type, int track) {
		
	}
}
