/*
 * Connects a BPBaseEngine to Android media and system services. A MediaSessionCompat forwards
 * transport commands to the engine. Audio focus changes pause and resume the engine, optional wake
 * and Wi-Fi locks can be held, and a broadcast receiver tracks Bluetooth headphones and HDMI
 * events for registered listeners. The constructor creates the session with refCount at 1; addRef
 * and release count holders, and the last release frees the session and clears the engine, which
 * is why engine callbacks check for null. The receiver and the headset profile proxy are shared by
 * all listeners: they are built on the first addListener and torn down when removeListener brings
 * receiverRefCount to zero.
 */
package com.nortalix.bsplayeran;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class PlaybackController {
	
	private BPBaseEngine engine;
	private AudioManager audioManager;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener;
	private boolean resumeOnFocus = false;
	private BroadcastReceiver headsetReceiver;
	private BluetoothHeadset headset;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Number of listeners added while the receiver is registered; the receiver and headset proxy
	 * exist only while this is above zero.
	 */
	private int receiverRefCount;
	private ArrayList<PlaybackListener> listeners;
	private String bluetoothAddress;
	private String bluetoothName;

	private MediaSessionCompat mediaSession;
	private PlaybackStateCompat.Builder stateBuilder;
	/**
	 * Holders of this controller; starts at 1 for the creator.
	 */
	private int refCount;
		
	// playback state:
	public int mode;
	public int speedPercent;
	public String title;
	public String resumePath;
	public int volumeBoost;
	public long resumePqId;
	public long durationMs;
	public float rate;
	public long fxState;
	public long resumeItemId;
	public float resumeAspect;

	BroadcastReceiver mediaButtonReceiver;
	/**
	 * Last PlaybackStateCompat state code pushed to the session by setPlaybackState.
	 */
	private int playbackStateCode;
	
	/**
	 * Maps session commands to the engine: play to state 1, pause to 3, stop to 4, seek to an int
	 * position, skip to playNext/playPrevious. Repeat, rating and shuffle only defer to the base
	 * class.
	 */
	private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
		@Override
		public void onPause() {
			if (engine != null)
				engine.setMediaState(3);
		}

		@Override
		public void onPlay() {
			if (engine != null)
				engine.setMediaState(1);
		}

		@Override public void onSeekTo(long pos) {
			if (engine != null)
				engine.setMediaPosition((int)pos);
		}
		@Override public void onSetRepeatMode(int arg0) {	super.onSetRepeatMode(arg0); }
		@Override public void onSetRating(RatingCompat r) { super.onSetRating(r); }
		@Override public void onSetShuffleMode(int arg0) { super.onSetShuffleMode(arg0); }
		@Override public void onSkipToNext() {
			if (engine != null)
				engine.playNext();
		}
		@Override public void onSkipToPrevious() {
			if (engine != null)
				engine.playPrevious();
		}
		@Override public void onStop() {
			if (engine != null)
				engine.setMediaState(4);
		}
	};
	
	PlaybackController(BPBaseEngine engine, AudioManager audioManager)
	{
		this.engine = engine;
		this.audioManager = audioManager;
		receiverRefCount = 0;
		wakeLock = null;
		wifiLock = null;
		headsetReceiver = null;
		resumeOnFocus = false;
		headset= null;
		bluetoothAdapter = null;
		playbackStateCode = 0;
		listeners = null;
		bluetoothAddress = null;
		bluetoothName = null;

		mode = 0;
		speedPercent = 100;
		title = "";
		resumePath = null;
		volumeBoost = 0;
		resumePqId = -1L;
		durationMs = -1L;
		rate = 0;
		fxState = 0;
		
		refCount = 1;
		
		initMediaSession();
	}

	public synchronized void addRef() {
		refCount++;
	}
	
	/**
	 * Only the call that drops refCount to zero or below releases the session; earlier calls just
	 * decrement.
	 */
	public synchronized void release() {
		refCount--;
		if (refCount > 0) return;
		releaseMediaSession();
		audioManager = null;
		engine = null;
	}

	public AudioManager getAudioManager() {
		return audioManager;
	}
	
	public interface PlaybackListener {
		void onBroadcast(Context ctx, Intent i);
		void onStateChanged(int cmd);
	}
	
	/**
	 * Each call appends the listener. Only the first call, when receiverRefCount is 0, builds and
	 * registers the receiver and requests the HEADSET profile proxy; later calls only bump the
	 * count.
	 */
	public synchronized void addListener(PlaybackListener l) {
		if (listeners == null)
			listeners = new ArrayList<PlaybackListener>();
		listeners.add(l);
		// receiver is already registered, only count the listener
		if (receiverRefCount > 0) {
			receiverRefCount++;
			return;
		}

		headsetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				String a = i.getAction();

				if (a != null) {
					// A connect is recorded only for headphones or wearable headsets; any other
					// device returns here without reaching listeners.
					if (a.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
						BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

						if (d == null)
							return;
						BluetoothClass c = d.getBluetoothClass();

						if (c == null)
							return;

						int dc = c.getDeviceClass();

						if (dc != BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES &&
							dc != BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
							return;

						// Colons are stripped so the stored address matches the form compared on
						// disconnect and written by syncHeadsetState.
						String ba = d.getAddress();
						if (ba != null)
							bluetoothAddress = ba.replace(":","");
						bluetoothName = d.getName();
					} else if (a.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
						// Only the stored headphones' disconnect clears them and reaches listeners.
						BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// A disconnect carrying no device or no address does not return here, so
						// it also clears the stored headphones.
						if (d != null && d.getAddress() != null && !d.getAddress().replace(":", "").equals(bluetoothAddress))
							return;
						bluetoothAddress = null;
						bluetoothName = "";
					}
				}
				
				// HDMI events and recorded headset connects and disconnects all reach listeners
				// unchanged.
				dispatchBroadcast(ctx, i);
			}
		};

		IntentFilter i = new IntentFilter();
		if (Build.VERSION.SDK_INT >= 11) {
			i.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			i.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		}
		i.addAction("android.intent.action.HDMI_PLUGGED");
		BPApplication.getAppContext().registerReceiver(headsetReceiver, i);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (Build.VERSION.SDK_INT >= 11 && bluetoothAdapter != null) {
			// The proxy arrives asynchronously; on connect, syncHeadsetState picks up headsets
			// that were already connected before the receiver existed.
			bluetoothAdapter.getProfileProxy(BPApplication.getAppContext(), new BluetoothProfile.ServiceListener() {
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET)
						headset = null;
				}
	
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						headset = (BluetoothHeadset) proxy;
						syncHeadsetState();
					}
				}
			}, BluetoothProfile.HEADSET);
		}
		receiverRefCount++;
	}
	
	/**
	 * A listener that is not in the list is ignored. When the count reaches zero, the receiver is
	 * unregistered and the proxy closed, so the next addListener builds both again.
	 */
	public synchronized void removeListener(PlaybackListener l) {
		if (listeners != null && !listeners.remove(l))
			return;
		if (--receiverRefCount == 0) {
			BPApplication.getAppContext().unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
			if (bluetoothAdapter != null && headset != null)
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			headset = null;
			bluetoothAdapter = null;
		}
	}

	/**
	 * Iterates over a clone so a listener can add or remove listeners from inside its callback
	 * without disturbing the loop.
	 */
	private void dispatchBroadcast(Context ctx, Intent i) {
		if (listeners == null || listeners.size() < 1)
			return;

		@SuppressWarnings("unchecked")
		ArrayList<PlaybackListener> l = (ArrayList<PlaybackListener>) listeners.clone();
		int size = l.size();
		for (int j = 0; j < size; j++)
			l.get(j).onBroadcast(ctx, i);
	}

	private void dispatchState(int cmd) {
		if (listeners == null || listeners.size() < 1)
			return;

		@SuppressWarnings("unchecked")
		ArrayList<PlaybackListener> l = (ArrayList<PlaybackListener>) listeners.clone();
		int size = l.size();
		for (int j = 0; j < size; j++)
			l.get(j).onStateChanged(cmd);
	}

	/**
	 * For each device the proxy reports, stores its address and name and sends listeners a
	 * synthetic ACL_CONNECTED with a null context. With several devices, the last one stays stored
	 * and listeners get one broadcast per device.
	 */
	private void syncHeadsetState() {
		for (BluetoothDevice d: headset.getConnectedDevices()) {
			bluetoothAddress = d.getAddress();
			if (bluetoothAddress != null)
				bluetoothAddress = bluetoothAddress.replace(":", "");
			bluetoothName = d.getName();
			dispatchBroadcast(null, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		}
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	/**
	 * Never returns null; a missing name reads as an empty string.
	 */
	public String getBluetoothName() {
		return bluetoothName == null ? "" : bluetoothName;
	}

	/**
	 * The focus listener is built once and reused until focus is abandoned. A transient loss
	 * pauses only seekable, playing media and remembers that it did; a later gain resumes only in
	 * that case. A permanent loss abandons focus and sends state 1 to listeners.
	 */
	public void requestAudioFocus() {
		if (audioFocusListener == null) {
			audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focus) {

					if (engine == null)
						return;

					if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
						if (engine.isSeekable() && !engine.isMediaPaused()) {
							engine.setMediaState(3);
							resumeOnFocus = true;
						} else resumeOnFocus = false;
					} else if (focus == AudioManager.AUDIOFOCUS_GAIN) {
						if (engine.isSeekable() && engine.isMediaPaused() && resumeOnFocus) {
							engine.setMediaState(1);
						}
						resumeOnFocus = false;
					} else if (focus == AudioManager.AUDIOFOCUS_LOSS) {
						// Abandoning clears audioFocusListener, so the next request builds a new
						// one.
						abandonAudioFocus();
						dispatchState(1);
					}
				}
			};
		}

		// If focus is not granted, the listener is dropped at once.
		if ( audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			abandonAudioFocus();
	}

	public void abandonAudioFocus() {
		if (audioManager != null && audioFocusListener != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
			audioFocusListener = null;
		}
	}

	/**
	 * With hold true, any existing lock is released and replaced, so a new wlevel always takes
	 * effect; with hold false, the lock is released and cleared.
	 */
	public void setWakeLock(boolean hold, int wlevel) {
		if (hold && wakeLock != null) {
			if (wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
		}

		if (hold && wakeLock == null) {
			PowerManager pm = (PowerManager) BPApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(wlevel, "BPlayer:PlaybackWL");
			if (!wakeLock.isHeld())
				wakeLock.acquire();
		} else if (!hold && wakeLock != null) {
			if (wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Acquires only when preference "pwifihpm" is true and no lock is held. The lock is not
	 * reference counted, so one release frees it however often it was acquired.
	 */
	public void setWifiLock(boolean hold) {
		if (hold && wifiLock == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BPApplication.getAppContext());
			if (sp == null || !sp.getBoolean("pwifihpm", false))
				return;
			
			WifiManager wm = (WifiManager) BPApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BPlayer:HPWiFiLock");
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}
		} else if (!hold && wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * The session starts with no actions and STATE_NONE; it becomes active only in updateMetadata.
	 */
	private void initMediaSession() {
		mediaButtonReceiver = new MediaButtonReceiver();
		mediaSession = new MediaSessionCompat(BPApplication.getAppContext(), "BP2MEDIASESS");
		mediaSession.setCallback(mediaSessionCallback);
		mediaSession.setMediaButtonReceiver(null);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		stateBuilder = new PlaybackStateCompat.Builder();
		stateBuilder.setActions(0);
		stateBuilder.setState(PlaybackStateCompat.STATE_NONE, (long)0, 1);

		mediaSession.setPlaybackState(stateBuilder.build());
	}

	private void releaseMediaSession() {
		if (mediaSession != null) {
			stateBuilder = null;
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
	}
	
	/**
	 * Null or empty values are left out of the metadata.
	 */
	private void putMetadataString(String key, String value, MediaMetadataCompat.Builder mb) {
		if (value != null && !value.isEmpty())
			mb.putString(key, value);
	}
	
	/**
	 * Cursor columns 2, 4, 5 and 6 supply title, artist, album and genre, the title also fills the
	 * display title, and the duration comes from the engine.
	 */
	public void updateMetadata(Cursor c) {
		if (mediaSession != null && c != null) {
			
			MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder();

			String title = c.getString(2);

			putMetadataString(MediaMetadataCompat.METADATA_KEY_TITLE, title, mb);
			putMetadataString(MediaMetadataCompat.METADATA_KEY_ARTIST, c.getString(4), mb);
			putMetadataString(MediaMetadataCompat.METADATA_KEY_ALBUM, c.getString(5), mb);
			putMetadataString(MediaMetadataCompat.METADATA_KEY_GENRE, c.getString(6), mb);
			putMetadataString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title, mb);
			
			mb.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, engine.getMediaDuration());
			
			long art = c.getLong(23);
			// For non-negative art, i is art / 10, and the path rebuilds art's decimal digits: art
			// 1234 gives i 123 and remainder 4, so the file is icache_1234.jpg in the cache path.
			long i = (art >>> 1) / 5;
			String artFilename = String.format("%d", i);
			String imgPath = BSPMisc.getCachePath() + "/icache_" + artFilename + (art - i * 10) + ".jpg";
			Bitmap artBmp = BitmapFactory.decodeFile(imgPath);

			if (artBmp != null)
				mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artBmp);
			else {
				// If no cached image decodes, column 21 chooses the fallback icon: 1 gives the
				// video icon, anything else the audio icon.
				mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(BPApplication.getAppContext().getResources(), 
							c.getLong(21) == 1 ? R.drawable.ic_video : R.drawable.ic_pb_audio));
			}

			MediaMetadataCompat metaData = mb.build();

			mediaSession.setMetadata(metaData);
			mediaSession.setActive(true);
		}
	}

	/**
	 * ps 1 maps to playing, 2 to paused, 3 to stopped and 5 to error; any other value gives
	 * STATE_NONE with no actions. The position is always 0 and the speed 1.
	 */
	public void setPlaybackState(int ps) {
		if (mediaSession != null && stateBuilder != null) {
			long actions = 0;
			playbackStateCode = PlaybackStateCompat.STATE_NONE;

			switch(ps) {
			case 1:
				actions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;
				playbackStateCode = PlaybackStateCompat.STATE_PLAYING;
				break;
			case 2:
				actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
				playbackStateCode = PlaybackStateCompat.STATE_PAUSED;
				break;
			case 3:
				actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
				playbackStateCode = PlaybackStateCompat.STATE_STOPPED;
				break;
			case 5:
				playbackStateCode = PlaybackStateCompat.STATE_ERROR;
				break;
			}
			
			// transport actions are only offered while playing, paused or stopped
			if (actions != 0)
				actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
						|  PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;

			stateBuilder.setActions(actions);
			stateBuilder.setState(playbackStateCode, (long)0, 1);
			if (playbackStateCode == PlaybackStateCompat.STATE_ERROR)
				stateBuilder.setErrorMessage(1, "Error");
			mediaSession.setPlaybackState(stateBuilder.build());
		}
	}
	
	/**
	 * The session dispatches the button event to mediaSessionCallback.
	 */
	public void handleMediaButton(Intent i) {
		MediaButtonReceiver.handleIntent(mediaSession, i);
	}
}
