/*
 * Plays the app's notification sounds through three separate MediaPlayer slots: a main slot for
 * single sounds and resource playlists, a forced slot that plays regardless of any playlist, and a
 * loop slot for one repeating sound. Sound keys are turned into URIs by resolveSoundUri, using the
 * stored preference or a bundled default resource. While a playlist runs, playlistActive blocks
 * single plays on the main slot until the list ends or stopMainPlayer clears it. The constructor
 * registers a call-state listener that ducks or restores every playing slot, and release() must be
 * called to unregister it.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import voice.ArmenianVoiceSet;
import voice.DefaultVoiceSet;
import voice.EnglishVoiceSet;
import voice.GeorgianVoiceSet;
import voice.HindiVoiceSet;
import voice.KarakalpakVoiceSet;
import voice.UkrainianVoiceSet;
import voice.UzbekVoiceSet;
import voice.VoiceSet;

import app.ui.LocaleHelper;
import app.ui.Logger;
import app.ui.StringUtils;

import sounds.SoundResources;

import su.zenlebex.client305_MVGroupTechnologics.App;

public class SoundPlayer {
	private final Context context;
	private final SharedPreferences preferences;
	/**
	 * Picked once in the constructor from the stored locale and given this player, so it plays
	 * through the same slots.
	 */
	public VoiceSet voiceSet;
	private MediaPlayer loopPlayer;
	private MediaPlayer mainPlayer;
	/**
	 * Position of the entry now playing; set to 0 when a playlist starts and again when it ends.
	 */
	private int playlistIndex = 0;
	private MediaPlayer forcedPlayer;
	/**
	 * Playlist lock: set by playPlaylist, cleared when the list ends, on a null entry, on a player
	 * creation failure, on a completion error or by stopMainPlayer.
	 */
	private boolean playlistActive = false;
	/**
	 * Entries are cast to Integer resource IDs, and a null entry ends playback early.
	 */
	private List playlist;
	private final PhoneStateListener phoneListener = new CallStateListener(this);

	public SoundPlayer(Context context) {
		this.context = context;

		preferences = App.getDefaultPreferences();
		// The preference wins over the device default language; any code not matched below falls
		// to DefaultVoiceSet.
		String locale = preferences.getString("locale", LocaleHelper.getDefaultLanguage(context));
		switch (locale) {
			case "en":
				voiceSet = new EnglishVoiceSet(context, this);
				break;
			case "hi":
				voiceSet = new HindiVoiceSet(context, this);
				break;
			case "uk":
				voiceSet = new UkrainianVoiceSet(context, this);
				break;
			case "uz":
				voiceSet = new UzbekVoiceSet(context, this);
				break;
			case "kaa":
				voiceSet = new KarakalpakVoiceSet(context, this);
				break;
			case "hy":
				voiceSet = new ArmenianVoiceSet(context, this);
				break;
			case "ka":
				voiceSet = new GeorgianVoiceSet(context, this);
				break;
			default:
				voiceSet = new DefaultVoiceSet(context, this);
		}

		// Get the telephony manager
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// From here on, call-state changes duck or restore volume. The listener holds this
		// instance until release.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Only unregisters the call listener; the players keep running until stopped separately.
	 */
	public void release() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * @return URI of the sound configured for the key, or null if none is set
	 */
	public static String resolveSoundUri(Context context, String soundKey) {

		if (soundKey == null) return null;

		// A key with no stored value reads as "default", so it falls through to the bundled sound
		// lookup.
		String value = App.getPreferences(context).getString(soundKey, "default");

		// Three outcomes: an empty value means silence (null), a value other than "default" is
		// used as the URI unchanged, and "default" maps to a bundled resource if SoundResources
		// has one.
		if (StringUtils.isEmpty(value)) {
			Logger.warning("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is set to empty", soundKey));
			return null;
		} else if (!value.equals("default")) {
			Logger.debug("SoundPlayer", String.format(Locale.US, "Value for sound '%s' from settings is '%s'", soundKey, value));
			return value;
		} else {
			Integer defaultResId = SoundResources.getDefaultSounds().get(soundKey);
			if (defaultResId != null) {
				Logger.debug("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is default", soundKey));
				return "android.resource://" + context.getPackageName() + "/" + defaultResId;
			} else {
				Logger.warning("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is not set", soundKey));
				return null;
			}
		}
	}

	/**
	 * The listener only fires on call-state changes, so players started during an ongoing call
	 * check this to start ducked.
	 */
	private boolean isInCall() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null) {
			return audioManager.getMode() == AudioManager.MODE_IN_CALL;
		} else {
			return false;
		}

	}

	private void lowerVolume(MediaPlayer player) {
		if (player == null) {
			return;
		}
		// A constant gain: 1 - ln(90)/ln(100) = 1 - 4.4998/4.6052 ≈ 0.023 on both channels.
		float finalVolume = (float) (1 - (Math.log(100 - 10) / Math.log(100)));
		player.setVolume(finalVolume, finalVolume);
	}

	private void restoreVolume(MediaPlayer player) {
		if (player == null) {
			return;
		}
		player.setVolume(1.0f, 1.0f);
	}

	/**
	 * Each slot is handled in its own try, so an IllegalStateException from one released player
	 * does not keep the others from being lowered; only players currently playing are touched.
	 */
	public void duckPlayingVolume() {
		try {
			if (mainPlayer != null && mainPlayer.isPlaying()) {
				lowerVolume(mainPlayer);
			}
		} catch (IllegalStateException ex) {
		}

		try {
			if (forcedPlayer != null && forcedPlayer.isPlaying()) {
				lowerVolume(forcedPlayer);
			}
		} catch (IllegalStateException ex) {
		}

		try {
			if (loopPlayer != null && loopPlayer.isPlaying()) {
				lowerVolume(loopPlayer);
			}
		} catch (IllegalStateException ex) {
		}
	}

	public void play(String soundKey) {
		playWithCallback(soundKey, null);
	}

	public void playWithCallback(String soundKey, Runnable onComplete) {
		playSoundWithOptions(soundKey, false, onComplete);
	}

	public void playWithForce(String soundKey, boolean force) {
		playSoundWithOptions(soundKey, force, null);
	}

	/**
	 * A key that resolves to no URI plays nothing. Forced playback ignores the playlist lock;
	 * normal playback goes to the main slot and is dropped while a playlist runs.
	 */
	public void playSoundWithOptions(String soundKey, boolean force, Runnable onComplete) {
		Logger.debug("SoundPlayer", "Play sound " + soundKey + (force ? " force" : ""));
		String uri = resolveSoundUri(context, soundKey);

		if (uri == null) return;
		if (force) {
			playForced(uri, onComplete);
		} else {
			playSingleUriWithCallback(uri, onComplete);
		}
	}

	/**
	 * The previous loop is stopped and released first, so at most one looping sound exists at a
	 * time.
	 */
	public synchronized void playLooped(String soundKey) {
		Logger.debug("SoundPlayer", "Play infinite sound " + soundKey);
		stopLoopPlayer();

		String uri = resolveSoundUri(context, soundKey);

		if (uri == null) return;

		loopPlayer = MediaPlayer.create(context, Uri.parse(uri));

		if (loopPlayer == null) {
			Logger.warning("SoundPlayer", "Infinite player is not created");
			return;
		}
		loopPlayer.setLooping(true);

		if (isInCall()) {
			lowerVolume(loopPlayer);
		}

		loopPlayer.start();
	}

	/**
	 * The lock is taken before the empty check; an empty list releases it at once and plays
	 * nothing.
	 */
	synchronized public void playPlaylist(List playlist) {
		playlistActive = true;
		this.playlist = playlist;
		if (playlist.size() == 0) {
			playlistActive = false;
			return;
		}
		playlistIndex = 0;
		Logger.debug("skat", "Воспроизводим список длиной в " + playlist.size());

		Integer resId = (Integer) playlist.get(playlistIndex);
		playMainResource(resId);
	}

	/**
	 * Replaces any existing main player. A creation failure clears the lock so later single sounds
	 * are not blocked forever.
	 */
	synchronized private void playMainResource(int resId) {
		Logger.debug("skat", "Воспроизводим звук " + (resId));
		if (mainPlayer != null) {
			Logger.debug("skat", "Убиваем старый плеер");
			try {
				mainPlayer.release();
			} catch (Exception ex) {
				Logger.debug("skat", ex.getLocalizedMessage());
			}
			mainPlayer = null;
		}
		mainPlayer = MediaPlayer.create(context, resId);
		if (mainPlayer == null) {
			Logger.debug("skat", "Ошибка создания плеера для " + resId);
			playlistActive = false;
			return;
		}

		if (isInCall()) {
			lowerVolume(mainPlayer);
		}

		// Each finished entry releases its player and starts the next, forming the playlist chain;
		// any exception in that step ends the playlist by clearing the lock.
		mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					if (mainPlayer != null) {
						try {
							mainPlayer.release();
						} catch (Exception ex) {
							Logger.debug("skat", ex.getLocalizedMessage());
						}
					}
					mainPlayer = null;
					playNextInPlaylist();
				} catch (Exception ex) {
					Logger.error("skat", "Проблемы при воспроизведении звука");
					playlistActive = false;
				}
			}
		});
		mainPlayer.start();
	}

	/**
	 * With a three-entry list, indexes 0, 1 and 2 play; after the third, the index becomes 3,
	 * which is not below size 3, so the lock clears and the index resets to 0.
	 */
	synchronized private void playNextInPlaylist() {
		playlistIndex++;
		if (playlistIndex >= playlist.size()) {
			Logger.debug("skat", "Плейлист воспроизведения закончен, снимаем блокировку");
			playlistActive = false;
			playlistIndex = 0;
			return;
		} else {
			Logger.debug("skat", "Проигрываем следующий звук в списке, позиция: " + playlistIndex);
			Integer resId = (Integer) playlist.get(playlistIndex);
			if (resId == null) {
				Logger.debug("skat", "Список воспроизведения закончился");
				playlistActive = false;
				return;
			}
			playMainResource(resId);
		}
	}

	/**
	 * Ignored while a playlist runs; otherwise it replaces the main player, and the player
	 * releases itself when it finishes.
	 */
	public synchronized void playSingleResource(int resId) {
		Logger.debug("skat", "Воспроизводим одиночный звук " + resId);
		if (playlistActive) {
			Logger.debug("skat", "игнорируем воспроизведение, проигрывается список");
			return;
		}
		if (mainPlayer != null) {
			Logger.debug("skat", "Убиваем старый плеер");
			try {
				mainPlayer.release();
			} catch (Exception ex) {
				Logger.debug("skat", ex.getLocalizedMessage());
			}
			mainPlayer = null;
		}
		mainPlayer = MediaPlayer.create(context, resId);
		if (mainPlayer == null) {
			return;
		}

		if (isInCall()) {
			lowerVolume(mainPlayer);
		}

		mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != null) {
					try {
						mp.release();
					} catch (Exception ex) {
						Logger.error("skat", "Проблемы при воспроизведении одиночного звука");
					}
				}
			}
		});
		try {
			mainPlayer.start();
		} catch (Exception ex) {
			Logger.error("skat", "Проблемы при началом воспроизведении одиночного звука");
		}
	}

	public void playSingleUri(String uri) {
		playSingleUriWithCallback(uri, null);
	}

	/**
	 * The callback runs after the finished player is released. It never runs if the call is
	 * ignored for an active playlist or the player cannot be created.
	 */
	synchronized public void playSingleUriWithCallback(String uri, final Runnable onCompletion) {
		Logger.debug("skat", "Воспроизводим одиночный звук " + uri);
		if (playlistActive) {
			Logger.debug("skat", "игнорируем воспроизведение, проигрывается список");
			return;
		}
		if (mainPlayer != null) {
			Logger.debug("skat", "Убиваем старый плеер");
			try {
				mainPlayer.release();
			} catch (Exception ex) {
				Logger.debug("skat", ex.getLocalizedMessage());
			}
			mainPlayer = null;
		}
		try {
			// The old player has already been cleared, so if creation throws or returns null, the
			// main slot stays empty and nothing plays.
			mainPlayer = MediaPlayer.create(context, Uri.parse(uri));
		} catch (IllegalStateException ex) {
			Logger.warning("SoundPlayer", "Проблемы при воспроизведении одиночного звука: " + ex.toString());
		}
		if (mainPlayer == null) {
			return;
		}

		if (isInCall()) {
			lowerVolume(mainPlayer);
		}

		mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != null) {
					try {
						mp.release();
					} catch (Exception ex) {
						Logger.error("skat", "Проблемы при воспроизведении одиночного звука");
					}
				}
				if (onCompletion != null) {
					onCompletion.run();
				}
			}
		});

		try {
			mainPlayer.start();
		} catch (Exception ex) {
			Logger.error("skat", "Проблемы при началом воспроизведении одиночного звука");
		}
	}

	/**
	 * Does not check the playlist lock and does not release an earlier forced player; the field is
	 * simply overwritten, and each player releases itself on completion.
	 */
	synchronized public void playForcedResource(int resId) {
		Logger.debug("skat", "Воспроизводим звук (принудительно) " + (resId));
		forcedPlayer = MediaPlayer.create(context, resId);
		if (forcedPlayer == null) {
			Logger.debug("skat", "Ошибка созднаия плеера");
			return;
		}

		forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != null) {
					try {
						mp.release();
					} catch (Exception ex) {
						ex.printStackTrace();
						Logger.error("skat", "Ошибка при удалении плеера");
					}
				}
			}
		});

		if (isInCall()) {
			lowerVolume(forcedPlayer);
		}

		forcedPlayer.start();
	}

	synchronized private void playForced(String uri, final Runnable onCompletion) {
		Logger.debug("skat", "Воспроизводим звук (принудительно) " + uri);
		forcedPlayer = MediaPlayer.create(context, Uri.parse(uri));

		// lowerVolume returns early on null, so checking the call state before the null test is
		// harmless.
		if (isInCall()) {
			lowerVolume(forcedPlayer);
		}

		if (forcedPlayer == null) {
			Logger.debug("skat", "Ошибка созднаия плеера");
			return;
		}

		forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != null) {
					try {
						mp.release();
					} catch (Exception ex) {
						ex.printStackTrace();
						Logger.error("skat", "Ошибка при удалении плеера");
					}
				}
				if (onCompletion != null) {
					onCompletion.run();
				}
			}
		});

		forcedPlayer.start();
	}

	/**
	 * Stops and releases the main player. The 50 ms sleep happens while this object's lock is
	 * held, so other synchronized calls wait for it.
	 */
	synchronized public void stopMainPlayer() {
		// A stopped playlist never completes, so its lock is cleared here.
		playlistActive = false;
		if (mainPlayer == null) {
			return;
		}
		try {
			if (mainPlayer.isPlaying()) {
				mainPlayer.stop();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (IllegalStateException ex) {
		}
		try {
			mainPlayer.release();
		} catch (Exception ex) {
			Logger.debug("SoundPlayer", ex.getLocalizedMessage());
		}
		mainPlayer = null;
	}

	/**
	 * Unlike stopMainPlayer, isPlaying, stop and release here are not wrapped in try blocks.
	 */
	synchronized public void stopLoopPlayer() {
		if (loopPlayer == null) {
			return;
		}
		if (loopPlayer.isPlaying()) {
			loopPlayer.stop();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		loopPlayer.release();
		loopPlayer = null;
	}

	/**
	 * Sets full volume (1.0) on each slot that is currently playing, and handles each slot's
	 * IllegalStateException separately as duckPlayingVolume does.
	 */
	public void restorePlayingVolume() {
		try {
			if (mainPlayer != null && mainPlayer.isPlaying()) {
				restoreVolume(mainPlayer);
			}
		} catch (IllegalStateException ex) {
		}
		try {
			if (forcedPlayer != null && forcedPlayer.isPlaying()) {
				restoreVolume(forcedPlayer);
			}
		} catch (IllegalStateException ex) {
		}
		try {
			if (loopPlayer != null && loopPlayer.isPlaying()) {
				restoreVolume(loopPlayer);
			}
		} catch (IllegalStateException ex) {
		}
	}

	/**
	 * Any state other than idle, such as ringing or an active call, ducks playback; returning to
	 * idle restores it.
	 */
	private static class CallStateListener extends PhoneStateListener {
		SoundPlayer owner;

		public CallStateListener(SoundPlayer owner) {
			this.owner = owner;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				owner.restorePlayingVolume();
			} else {
				owner.duckPlayingVolume();
			}
		}
	}

	/**
	 * Preference keys for the configurable sounds, each a valid soundKey for resolveSoundUri.
	 */
	public static final List<String> SOUND_KEYS = new ArrayList<String>() {{
		add("orderSound");
		add("foSound");
		add("roSound");
		add("newRoSound");
		add("disconnectSound");
	}};
}
