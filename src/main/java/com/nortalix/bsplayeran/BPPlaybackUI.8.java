package com.nortalix.bsplayeran;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;

public class BPPlaybackUI extends AppCompatActivity implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        BPBaseEngine.EngineListener,
        PlaybackController.PlaybackListener,
        VideoNotifier.VideoListener
{
	private FrameLayout contentFrame;
	private View rootView;
	private LinearLayout bottomBar;
	private int savedPosition;
	private StringBuffer subtitleBuffer;
	private PlaybackController controller;
	private BPService service;
	private TextView timeView;
	private ArrayList<Chapter> chapterList;
	private byte flingAction;
	private String currentPath;
	SeekBar seekBar;
	boolean shouldResume;
	private final int fadeDelay;
	private BPBaseEngine engine;
	private boolean active;
	private boolean hasMedia;
	private int circleId;
	private boolean expanded;
	private boolean paused;
	private boolean controlsShown;
	private boolean hwPlaybackEnabled;
	private int pendingMode;
	private int activeVideoCount;
	private int brightnessCache;
	private boolean brightnessAuto;
	private boolean hdmiAutoRestore;
	private boolean autoHide;
	private ArrayList<BPBaseEngine.BPSubtitleInfo> subtitleList;
	private boolean mediaWasPaused;
	float screenBrightness;
	int brightnessBase;
	boolean dragging;
	private boolean forcedSubs;
	private int blinkInterval;
	private boolean fromFileManager;
	private long mediaId;
	private long endPosition;
	private DisplayMode displayMode;
	private boolean inPipMode;
	private boolean inDialog;
	private final UiHandler uiHandler;
	final int controlsTimeout;
	private Runnable autoHideTask;
	boolean gestureConsumed;
	boolean fullscreen;

	@Override
	public void onReceive2(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// Events that arrive while the activity is inactive are dropped. The delayed tasks below
		// check the flag again because it may change during the delay.
		if (!this.active) {
			return;
		}

		if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
			// The delay gives the new Bluetooth route time to become active before the route's
			// stored audio delay is read.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!BPPlaybackUI.this.active) {
						return;
					}
					AudioManager manager = controller.getAudioManager();
					// The delay is only applied when audio actually goes to a Bluetooth A2DP or
					// SCO route and the engine is local.
					if ((manager != null) && (manager.isBluetoothA2dpOn() || manager.isBluetoothScoOn()) && !BPPlaybackUI.this.isRemoteEngine()) {
						// 1879048192 marks that no delay is stored for the current audio route
						int delay = BSPMisc.getIntPref(BPPlaybackUI.this, getAudioRouteKey(), 1879048192);
						// When no delay is stored for this route, the delay is reset to 0 so a
						// value from the previous route is not carried over.
						if (delay != 1879048192) {
							engine.setAudioDelay(delay);
							String toastText = String.format("%s, %d%s", new Object[] {controller.getTitle(), Integer.valueOf(delay), getString(R.string.s_msec)});
							showToastText(toastText);
						} else {
							engine.setAudioDelay(0);
							String toastText = String.format("%s, 0%s", new Object[] {controller.getTitle(), getString(R.string.s_msec)});
							showToastText(toastText);
						}
					}
				}
			}, 3000L);
		} else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!BPPlaybackUI.this.active) {
						return;
					}
					// After disconnect the route key refers to the new output, so its own stored
					// delay, or 0, replaces the Bluetooth one.
					int delay = BSPMisc.getIntPref(BPPlaybackUI.this, getAudioRouteKey(), 1879048192);
					if (delay != 1879048192) {
						engine.setAudioDelay(delay);
						String toastText = String.format("%d%s", new Object[] {Integer.valueOf(delay), getString(R.string.s_msec)});
						showToastText(toastText);
					} else {
						engine.setAudioDelay(0);
						String toastText = String.format("0%s", new Object[] {getString(R.string.s_msec)});
						showToastText(toastText);
					}
				}
			}, 1500L);
		} else if (intent != null) {
			if (action.equals("android.intent.action.HDMI_PLUGGED")) {
				boolean plugged = intent.getBooleanExtra("state", false);
				if (plugged) {
					brightnessAuto = true;
					controller.setIconMode(false, 0);
					controller.setIconMode(true, 536870918);
					// The window is dimmed only while the controls are hidden and auto restore is
					// enabled.
					if (!controlsShown && hdmiAutoRestore) {
						setWindowBrightness(0.01f);
					}
				} else if (brightnessAuto) {
					brightnessAuto = false;
					controller.setIconMode(false, 0);
					controller.setIconMode(true, isPlaybackAllowed() ? 536870922 : 536870918);
					if (hdmiAutoRestore) {
						setWindowBrightness(screenBrightness);
					}
				}
			}
		}
	}

	private void setProgressVisible(boolean visible) {
		ProgressBar bar = (ProgressBar) contentFrame.findViewById(R.id.pbopenpg);
		if (bar == null) {
			return;
		}
		setVisibleOrGone(bar, visible);
	}

	private void showCodecError(long timestamp) {
		// A zero timestamp carries no codec information, so no message is shown.
		if (timestamp == 0L) {
			return;
		}
		int codecType = engine.getTimestampAt(timestamp, 22);
		String codecName = "UNKNOWN";
		if (codecType == 1) {
			codecName = "packed B frames";
		} else if (codecType == 4) {
			codecName = "EAC3";
		} else if (codecType == 8) {
			codecName = "TrueHD";
		}
		String errorMsg = String.format(getString(R.string.s_uns_codec), codecName);
		showLongToast(errorMsg);
		// The download dialog is offered only for the three recognised codec types. Other types
		// get just the toast.
		if ((codecType == 1) || (codecType == 4) || (codecType == 8)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.b("Unsupported codec, please download plugin, if it's available for your country, or use custom codec.")
			.a(true)
			.b("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.a("Go to Android Market", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "http://market.android.com/details?id=com.bplayer.android.data.d";
					if (codecType != 1) {
						if (codecType != 4) {
							if (codecType == 8) {
								url = (new StringBuilder()).append("http://market.android.com/details?id=com.bplayer.android.data.d").append("4").toString();
							}
						} else {
							url = (new StringBuilder()).append("http://market.android.com/details?id=com.bplayer.android.data.d").append("3").toString();
						}
					} else {
						url = (new StringBuilder()).append("http://market.android.com/details?id=com.bplayer.android.data.d").append("1").toString();
					}
					// The plugin state is reset so that it is checked again after the user returns
					// from the store.
					BSPMisc.pluginCheckState = -1;
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = dialogBuilder.b();
			dialog.show();
		}
	}

	/**
	 * Dispatches engine events by category (1, 2 or 64) and event type. Event types not listed in
	 * a category are ignored, apart from the seek at the end.
	 */
	private void handleEvent(int category, int eventType, long timestamp) {
		if (category == 2) {
			if (eventType != 207 && eventType != 202) {
				if (eventType != 299) {
					if (eventType != 200) {
						if (eventType != 201) {
							if (eventType != 203) {
								if (eventType == 204) {
									int streamCount = engine.getStreamCount();
									// With no streams the existing subtitle list is left
									// untouched.
									if (streamCount < 1) {
										return;
									}
									// The list is reused rather than replaced, so callers holding
									// the old reference see the refreshed contents. Streams whose
									// info lookup returns a negative value are skipped.
									ArrayList subtitles = this.subtitleList;
									if (subtitles == null) {
										this.subtitleList = new ArrayList();
									} else {
										subtitles.clear();
									}
									for (int i = 0; i < streamCount; i++) {
										BPBaseEngine.BPSubtitleInfo subInfo = engine.createSubtitleInfo();
										if (engine.getSubtitleInfo(i, subInfo) >= 0) {
											this.subtitleList.add(subInfo);
										}
									}
								}
							} else {
								setTextState(false, 0);
								resetVideoFx();
								controller.setPlaybackState(0);
							}
						} else {
							setProgressVisible(false);
							updateMediaInfo(timestamp);
						}
					} else {
						// mediaId is cleared so that a later media-library lookup does not pick up
						// the previous item.
						mediaId = 0L;
						setProgressVisible(true);
					}
				} else {
					showCodecError(timestamp);
				}
			} else {
				setProgressVisible(false);
				String errorMsg = String.format(getString(R.string.s_err_open), controller.title);
				showToast(errorMsg);
				mediaId = 0L;
				controller.setPlaybackState(5);
			}
		} else if (category == 1) {
			if (eventType != 3) {
				if (eventType != 103) {
					if (eventType != 100) {
						if (eventType == 101) {
							LinearLayout bottomBar = this.bottomBar;
							if (bottomBar != null) {
								ImageButton bt = (ImageButton) bottomBar.findViewById(R.id.btnplay);
								if (bt != null) {
									bt.setImageResource(R.drawable.ic_playback_screen_play2);
								}
							}
							setPlayPauseState(true);
							controller.setPlaybackState(2);
						}
					} else {
						LinearLayout bar = this.bottomBar;
						if (bar != null) {
							ImageButton bt = (ImageButton) bar.findViewById(R.id.btnplay);
							if (bt != null) {
								bt.setImageResource(R.drawable.ic_playback_screen_pause2);
							}
						}
						setPlayPauseState(false);
						controller.setPlaybackState(1);
					}
				} else {
					if (fromFileManager) {
						handleCommand(17, true);
					}
					controller.setPlaybackState(3);
				}
			} else {
				setPlayPauseState(true);
				controller.setPlaybackState(3);
			}
		} else if (category == 64) {
			if (eventType != 4000) {
				if (eventType != 4002) {
					if (eventType == 4004) {
						BPBaseEngine.BPSubtitleInfo subInfo = engine.createSubtitleInfo();
						// A negative result means no subtitle is selected, so subtitle text is
						// turned off.
						if (engine.getSubtitleInfo(-1, subInfo) < 0) {
							setTextState(false, 0);
							if (timestamp != 0L) {
								engine.onSeekRequest(timestamp);
							}
							return;
						}
						engine.setVideoStream(forcedSubs ? 1 : 0);
						if (subtitleBuffer == null) {
							subtitleBuffer = new StringBuffer();
						}
						setTextState(true, subInfo.type);
						// Names of three characters or fewer are not shown as a toast, and lng
						// takes precedence over name.
						if ((subInfo.lng != null) && (subInfo.lng.length() > 3)) {
							showToastText(subInfo.lng);
						} else if ((subInfo.name != null) && (subInfo.name.length() > 3)) {
							showToastText(subInfo.name);
						}
					}
				} else {
					showToastRes(R.string.s_subs_not_found);
				}
			} else {
				showOnlineSubs();
			}
		}
		// Every category ends here with a seek when a nonzero timestamp is given. The subtitle
		// branch that returns early does its own seek first, so no event seeks twice.
		if (timestamp != 0L) {
			engine.onSeekRequest(timestamp);
		}
	}

	private void updateMediaInfo(long videoStart) {
		if (!isRemoteEngine()) {
			if (engine.getNumStreams(2) > 0) {
				pauseIfIdle();
			}
			activeVideoCount = engine.getNumStreams(1);
		}
		// -1 in procAmpPacked means no picture adjustment is stored. The adjustment is applied
		// only when a video stream exists.
		if ((activeVideoCount > 0) && (controller.procAmpPacked != -1L)) {
			// hue, saturation, contrast and brightness are packed into one long
			long packedValue = this.controller.procAmpPacked;
			BPBaseEngine.BPVideoPAI videoPai = engine.createVideoPAI();
			// The low 16 bits hold hue shifted up by 180, so a stored 180 gives hue 0 and a stored
			// 0 gives -180.
			videoPai.hue = (int) (packedValue & 0xFFFFL) - 180;
			packedValue >>= 16L;
			videoPai.sat = (int) (packedValue & 0xFFL);
			packedValue >>= 8L;
			videoPai.con = (int) (packedValue & 0xFFL);
			// After the two shifts, bits 32 to 39 hold brightness shifted up by 100, so a stored
			// 100 gives brightness 0. Bits 24 to 31 were read as contrast just above.
			videoPai.bri = (int) ((packedValue >> 8L) & 0xFFL) - 100;
			engine.procAmpOper(videoPai, false);
		}
		// A nonzero saved position means playback resumes there instead of at the start.
		if (this.savedPosition != 0) {
			engine.setMediaPosition(savedPosition);
		}
		if (mediaWasPaused) {
			setMediaStatePlay();
		}
		if (videoStart != 0L) {
			this.mediaId = engine.getPositionAt(videoStart, 12);
			endPosition = engine.getPositionAt(videoStart, 27);
			// With no stored end position, media opened from the file manager gets -1 as its end
			// position.
			if (endPosition == 0L && fromFileManager) {
				endPosition = -1L;
			}
		}
		brightnessCache = engine.getMediaDuration();
		TextView timeA = (TextView) rootView.findViewById(R.id.timea);
		if (timeA != null) {
			timeA.setText(BSPMisc.formatDurationHms((long) brightnessCache));
		}
		if (!controlsShown) {
			uiHandler.removeCallbacks(autoHideTask);
		}
		// While the counter is above 3, each open shows the tips and counts down. From 3 down to
		// 1, the circle animation is shown instead. The counter is stored so the countdown
		// persists between runs.
		if (brightnessBase > 3) {
			brightnessBase--;
			PlaybackTips.show(this);
			BSPMisc.setIntPref(this, "rtprsawosdtu1", brightnessBase);
		} else if (brightnessBase > 0 && !expanded) {
			setControlsVisible(false, 1);
			ImageView circle = (ImageView) findViewById(circleId);
			if (circle != null) {
				Runnable endAction = new Runnable() {
					@Override
					public void run() {
						ImageView view = (ImageView) findViewById(circleId);
						if (view == null) {
							return;
						}
						view.setBackgroundResource(R.drawable.ic_circle);
						view.animate()
						.scaleX(1.0f)
						.scaleY(1.0f)
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.setDuration(1000L);
						uiHandler.removeCallbacks(autoHideTask);
						// Intervals of 60000000 or more disable automatic hiding.
						if (blinkInterval < 60000000) {
							uiHandler.postDelayed(autoHideTask, (long) blinkInterval);
						}
						applyPanelAction(PanelAction.EXAPND);
						brightnessBase--;
						BSPMisc.setIntPref(BPPlaybackUI.this, "rtprsawosdtu1", brightnessBase);
					}
				};
				circle.setBackgroundResource(R.drawable.ic_circle_red);
				circle.animate()
				.scaleX(2.0f)
				.scaleY(2.0f)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(3000L)
				.withEndAction(endAction);
			}
		} else {
			if (autoHide && !inPipMode) {
				setControlsVisible(false, 1);
				if (blinkInterval < 60000000) {
					uiHandler.postDelayed(autoHideTask, (long) blinkInterval);
				}
			} else if (dragging) {
				dragging = false;
				setControlsVisible(false, -1);
			}
			if (inPipMode) {
				updatePipAspectRatio();
			}
		}
		scheduleControlsHide(true, 0xC8);
		String title = engine.mediaGetCurrentTitle();
		if (title != null) {
			this.controller.title = title;
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.a(title);
				int audioFlags = engine.getAudioStreamCount();
				BPBaseEngine.BPItemInfo itemInfo = engine.createItemInfo();
				// Falls back to stream index 1 when the current video stream (-1) has no info.
				int streamInfo = engine.getStreamInfo(1, -1, itemInfo);
				if (streamInfo < 0) {
					streamInfo = engine.getStreamInfo(1, 1, itemInfo);
				}
                String videoInfo;
                if (streamInfo >= 0) {
					videoInfo = itemInfo.codec_name != null ? (itemInfo.codec_name + " ") : "";
					videoInfo += itemInfo.width + "x";
					videoInfo += itemInfo.height + ", ";
					videoInfo += String.format("%.2f", itemInfo.fps) + " " + getString(R.string.s_fps);
                    // Bit 0 of the engine flags marks hardware decoding and bit 1 marks audio
                    // passthrough.
                    if ((audioFlags & 1) == 1) {
                        videoInfo += " (HW)";
                    }
                } else {
					videoInfo = null;
                }
				if (engine.getStreamInfo(2, -1, itemInfo) >= 0) {
					String audioInfo = "";
					if (videoInfo != null) {
						audioInfo = videoInfo + ", ";
					}
					if (itemInfo.codec_name != null) {
						audioInfo += itemInfo.codec_name + " ";
					}
					audioInfo += itemInfo.sample_rate + " Hz, ";
					audioInfo += itemInfo.channels + " " + getString(R.string.s_channels) + ", ";
					// A zero bit rate is omitted instead of being shown as 0. For example, 128000
					// is shown as 128 with the kbit label.
					if (itemInfo.bit_rate != 0) {
						audioInfo += itemInfo.bit_rate / 1000 + " " + getString(R.string.s_kbits);
					}
					if ((audioFlags & 2) == 2) {
						audioInfo += " Passthrough";
					}
					// When audio info exists, the subtitle line becomes "video, audio". Otherwise
					// it shows the video info alone.
					videoInfo = audioInfo;
				}
				if (videoInfo != null) {
					actionBar.b(videoInfo);
				}
			}
		}
        BPMediaLib mediaLib = new BPMediaLib(this);
        mediaLib.open();
       	Cursor cur;
       	if (mediaId > 0) {
			cur = mediaLib.queryItem(mediaId);
       	} else {
       		cur = null;
       	}
       	// An empty cursor is closed and treated as no library entry.
       	if (cur != null && !cur.moveToFirst()) {
       		cur.close();
       		cur = null;
       	}
		loadChapters();
		refreshSubtitles();
		updateAudioInfo(cur);
		processPendingCommands();
		refreshOsd();
		if (controller != null) {
			controller.setMediaCursor(cur);
			controller.setPlaybackState(3);
		}
		// The cursor is closed here after it is passed to the controller, so the controller must
		// not keep using it.
		if (cur != null) {
			cur.close();
		}
		mediaLib.close();
		if (displayMode != DisplayMode.DM_BEST_FIT) {
			applyDisplayMode(true);
		}
		if (this.controller.speedPercent != 100) {
			engine.setSpeed(this.controller.speedPercent / 100.0D);
		}
		// Controls are toggled only when the flag changes. In that mode the seek and transport
		// buttons are hidden and flingAction is fixed at 10. Otherwise it is read from the
		// preference, with 2 as the default.
		if (hasVideoFlag() != inDialog) {
			inDialog = hasVideoFlag();
			SeekBar bar = this.seekBar;
			if (bar != null) {
				bar.setVisibility(inDialog ? View.GONE : View.VISIBLE);
			}
			setVisibleOrGone(bottomBar.findViewById(R.id.btnjmpb), !inDialog);
			setVisibleOrGone(bottomBar.findViewById(R.id.btnplay), !inDialog);
			setVisibleOrGone(bottomBar.findViewById(R.id.btnjmpf), !inDialog);
			setVisibleOrHidden(bottomBar.findViewById(R.id.btnvmode), !inDialog);
			if (inDialog) {
				flingAction = 10;
			} else {
				flingAction = (byte) BSPMisc.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(this).getString("pswpact1", "2"), 2);
			}
		}
	}

	private void setPlayPauseState(boolean shouldHideControls) {
		if (shouldHideControls) {
			scheduleControlsHide(false, 0);
			controller.setIconMode(false, 0);
			controller.setStreamActive(false);
		} else {
			scheduleControlsHide(true, 0xC8);
			controller.setIconMode(true, isPlaybackAllowed() ? 536870922 : 536870918);
			if (engine.isSeekable() && activeVideoCount > 0) {
				String path = this.currentPath;
				// The stream indicator is shown only for seekable video whose path contains a URL
				// scheme.
				if (path != null && path.contains("://")) {
					controller.setStreamActive(true);
				}
			}
		}
	}

	private void loadChapters() {
		ArrayList chapters = this.chapterList;
		if (chapters == null) {
			this.chapterList = new ArrayList();
		} else {
			chapters.clear();
		}
		int streamCount = engine.getNumStreams(4);
		if (streamCount > 0) {
			BPBaseEngine.BPItemInfo itemInfo = engine.createItemInfo();
			for (int i = 0; i < streamCount; i++) {
				// The return value is not checked, so a failed lookup reuses the fields from the
				// previous chapter.
				engine.getStreamInfo(4, i, itemInfo);
				Chapter chapter = new Chapter();
				// A chapter without a title is labelled with its start time in brackets.
				chapter.label = itemInfo.title != null ? itemInfo.title : ("[" + BSPMisc.formatDurationHms((long) itemInfo.start) + "]");
				chapter.start = (int) itemInfo.start;
				chapter.end = (int) itemInfo.end;
				this.chapterList.add(chapter);
			}
		}
	}

	private void refreshSubtitles() {
		if (isRemoteEngine()) {
			return;
		}
	}

	/**
	 * Returns null, never an empty list, when the media is not seekable or no audio stream has a
	 * file path.
	 */
	private ArrayList<String> getAudioFilePaths() {
		if (!engine.isSeekable()) {
			return null;
		}

		int streamCount = engine.getNumStreams(2);
		if (streamCount > 0) {
			BPBaseEngine.BPItemInfo itemInfo = engine.createItemInfo();
			ArrayList paths = new ArrayList();
			for (int i = 0; i < streamCount; i++) {
				engine.getStreamInfo(2, i, itemInfo);
				if (itemInfo.fpath != null) {
					paths.add(itemInfo.fpath);
				}
			}
			if (paths.size() > 0) {
				return paths;
			}
		}
		return null;
	}

	private enum DisplayMode {
		DM_BEST_FIT,
		DM_FILL,
		DM_ORIGINAL,
		DM_STRETCH,
		DM_16_9,
		DM_4_3;

		/**
		 * Cached once, because values() returns a new array on every call.
		 */
		private static DisplayMode[] MODES = values();

		public DisplayMode next() {
			// The modulo wraps the last mode back to the first, so DM_4_3.next() returns
			// DM_BEST_FIT.
			return MODES[(ordinal() + 1) % MODES.length];
		}
	}

	private enum PanelAction {
		SWITCH,
		EXAPND,
		CLOSE;
	}

	private class Chapter {
		public String label;
		public int start;
		public int end;
	}

}
