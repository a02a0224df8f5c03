/*
 * Records voice messages to 3GP files on external storage, finds or downloads local copies of
 * received ones, measures their length and plays them back. All state is static: one recorder with
 * its listener and a 60 second tick timer, one player with its listener and timer, a separate
 * player used only to read durations, and the list of paths already queued for download.
 * stopRecording releases whatever startRecording set up and clears its listener. startPlayback
 * first stops any current playback, and completion stops it again, so onPlaybackStop reaches each
 * listener.
 */
package com.pelmezo.android.fullcloud.util;

import android.app.DownloadManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Message;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceManager {
	/**
	 * Shared by file naming and by isValidVoiceMessage, so the timestamp pattern written into
	 * names is the same one parsed back.
	 */
	public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
	private static MediaPlayer player;
	static CountDownTimer recordTimer;
	private static MediaRecorder recorder;
	private static CountDownTimer playTimer;
	private static RecordListener recordListener;
	private static PlaybackListener playListener;
	private static MediaPlayer durationPlayer = new MediaPlayer();
	/**
	 * Paths handed to DownloadManager; entries are only added, never removed, so each path is
	 * enqueued at most once while the process lives.
	 */
	private static List<String> downloadingPaths = new ArrayList<String>();

	/**
	 * Returns null when external storage is not writable. Otherwise it returns a path under
	 * MoJing/VoiceFile/Sending named voice_ plus the current time and .3gp; the folder itself is
	 * created by startRecording.
	 */
	public static String createVoiceFilePath() {
		final File externalDir = Environment.getExternalStorageDirectory();
		if (!externalDir.canWrite()) {
			Logger.logErrorToFile("cannot write");
			return null;
		}
		
		// use client's time as name
		final String voiceFileName = "voice_" + fileNameFormat.format(new Date());
		final String filePath =  String.format("%s/%s/%s.%s", externalDir.getAbsoluteFile(), "MoJing/VoiceFile/Sending", voiceFileName, "3gp");
		return filePath;
	}

	/**
	 * A file under Sending wins over one under Synced. If neither exists, the Synced path is still
	 * returned, which is where downloads are written, so callers check existence themselves.
	 */
	public static String resolveVoiceFilePath(String filename) {
		filename = baseFileName(filename);
		final File externalDir = Environment.getExternalStorageDirectory();
		// first check sending files
		String filePath =  String.format("%s/%s/%s", externalDir.getAbsoluteFile(), "MoJing/VoiceFile/Sending", filename);
		final File sendingFile = new File(filePath);
		if (sendingFile.exists()) {
			return filePath;
		}

		filePath =  String.format("%s/%s/%s", externalDir.getAbsoluteFile(), "MoJing/VoiceFile/Synced", filename);
		return filePath;
	}

	private static String baseFileName(String filename) {
		if (filename == null) {
			return null;
		}
		// Only the last path segment is kept, so a name like a/b/x.3gp stays inside the voice
		// folders, and . or .. become _.
		final String name = new File(filename).getName();
		if (".".equals(name) || "..".equals(name)) {
			return "_";
		}
		return name;
	}

	public static boolean isVoiceFileMissing(Message msg) {
		// Reads only the first attachment, so the message needs at least one; an empty file name
		// counts as not missing.
		final Attachment attachment = msg.mFiles.get(0);
		if (!TextUtils.isEmpty(attachment.mFileName)) {
			final String localFilePath = resolveVoiceFilePath(attachment.mFileName);
			if (!new File(localFilePath).exists()) {
				return true;
			}
		}
		return false;
	}

	public static void downloadVoiceFile(Context context, Attachment attachment) {
		final String localFilePath = resolveVoiceFilePath(attachment.mFileName);
		Logger.logDebug("downloading voice file to: " + localFilePath);
		// Keyed by the resolved path, so attachments with the same file name share one download.
		if (downloadingPaths.contains(localFilePath)) {
			return;
		}
		downloadingPaths.add(localFilePath);
		final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		final Uri downloadUri = Uri.parse(Attachment.getDownloadUrl(attachment.mMailFileId));
		final DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// The session's basic auth token goes in the Authorization header, and the file is written
		// to the resolved path, where isVoiceFileMissing later looks for it.
		request.addRequestHeader("Authorization", Session.getInstance().getBasicAuthAccessToken());
		request.setTitle(attachment.mFileName);
		request.setMimeType(attachment.getContentType());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		request.setDestinationUri(Uri.fromFile(new File(localFilePath)));
		manager.enqueue(request);
	}

	/**
	 * Sets up the microphone with AMR-NB in a 3GP container, capped at 60000 ms; when the cap is
	 * hit, onInfo passes it on to the listener's onMaxDuration.
	 */
	public static void startRecording(String filePath, RecordListener listener) {
		recordListener = listener;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(filePath);
		recorder.setMaxDuration(60000);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ) {
					if (recordListener != null) {
						recordListener.onMaxDuration();
					}
				}
			}
		});
		final File newVoiceFile = new File(filePath);
		// Creates the Sending folder so that prepare can open the output file.
		newVoiceFile.getParentFile().mkdirs();
		try {
			recorder.prepare();
		}
		catch (IOException e) {
			Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
			recorder.release();
			recorder = null;
			recordListener = null;
			return;
		}
		try {
			recorder.start();
			// The timer is created once and reused across recordings; its 60 s length matches the
			// recorder cap, so remainingMillis runs from about 60000 toward 0 in 500 ms steps.
			if (recordTimer == null) {
				recordTimer = new CountDownTimer(60000L, 500L) {
					@Override
					public void onTick(long millis) {
						if (recordListener != null) {
							recordListener.onTick2(millis);
						}
					}

					@Override
					public void onFinish() {
					}
				};
			}
			recordTimer.start();
		}
		catch (Exception e) {
			Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
			recorder.release();
			recorder = null;
			recordListener = null;
		}
	}

	/**
	 * Returns false when nothing is recording or stop throws; in every case the finally block
	 * releases the recorder, cancels the tick timer and drops the listener.
	 */
	public static synchronized boolean stopRecording() {
		if (recorder == null) {
			return false;
		}
		try {
			recorder.stop();
		}
		catch (Exception e) {
			Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
			return false;
		}
		finally {
			recorder.release();
			recorder = null;
			if (recordTimer != null) {
				recordTimer.cancel();
			}
			recordListener = null;
		}
		return true;
	}

	public static boolean isValidVoiceMessage(Message msg) {
		if (msg.mFiles.size() == 1) {
			Attachment attachment = msg.mFiles.get(0);
			String attachmentName = attachment.mFileName;
			// Accepts exactly one attachment whose name starts with voice_ and ends with 3gp. Four
			// characters are cut from the end and the six of voice_ from the start, and what
			// remains must parse with fileNameFormat.
			if (attachmentName.startsWith("voice_") && attachmentName.endsWith("3gp")) {
				attachmentName = attachmentName.substring(0, attachmentName.length() - 3 - 1);
				attachmentName = attachmentName.substring(6, attachmentName.length());
				try {
					fileNameFormat.parse(attachmentName);
					return true;
				}
				catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * @return duration in number of seconds rounded downwards 
	 */
	public static int getAudioDurationSeconds(String audioPath) {
		final File audioFile = new File(audioPath);
		if (audioFile.exists()) {
			try {
				durationPlayer.setDataSource(audioPath);
				durationPlayer.prepare();
				// Integer division rounds down, so 59999 ms gives 59.
				int audioDurSecs = durationPlayer.getDuration() / 1000;
				// reset returns the shared player to idle so that its next setDataSource is
				// allowed.
				durationPlayer.reset();
				return audioDurSecs;
			}
			catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				// cannot play file; the shared player is reset for the next lookup
				Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
				durationPlayer.reset();
			}
		}
		// A missing file also gives 0, which formatDuration treats as having no measured duration.
		return 0;
	}
	
	public static String formatDuration(String path, String attachmentName) {
		int audioDur = getAudioDurationSeconds(path);
		// if file does not exist, use name as text
		if (audioDur == 0) {
			// Falls back to the first run of digits in the name. Example: a missing file whose
			// name first shows 75 gives 75 seconds, formatted as 1:15, and 12 would show as 0:12.
			Pattern pattern = Pattern.compile("\\d+");
			Matcher matcher = pattern.matcher(attachmentName);
			if (matcher.find()) {
				final String numSeq = attachmentName.substring(matcher.start(), matcher.end());
				audioDur = Integer.valueOf(numSeq);
			}
		}
		if (audioDur != 0) {
			final int minutes = audioDur / 60;
			final int seconds = audioDur % 60;
			return String.format("%d:%02d", minutes, seconds);
		}
		// Empty when neither the file nor the name yields a nonzero duration.
		return "";
	}

	public static void startPlayback(String audioPath, PlaybackListener listener) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		// Stopping first also sends onPlaybackStop to the previous listener before the new one is
		// stored.
		if (player != null) {
			stopPlayback();
		}
		playListener = listener;
		MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(final MediaPlayer mp) {
				mp.start();
				if (playListener != null) {
					playListener.onPlaybackStart();
				}
				// Spans the clip's length in 100 ms steps and is cancelled by stopPlayback.
				playTimer = new CountDownTimer(mp.getDuration(), 100L) {

					public void onTick(long millisUntilFinished) {
						if (playListener != null) {
							mp.getDuration();
						}
					}

					public void onFinish() {

					}
				};
				playTimer.start();
			}
		};

		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopPlayback();
			}
		};
		player = new MediaPlayer();
		// Plays on the voice call stream. prepareAsync returns at once and playback starts in
		// onPrepared, while errors from setDataSource reach the caller.
		player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		player.setDataSource(audioPath);
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.prepareAsync();
	}

	/**
	 * Errors from stop and release are logged, not thrown, so the fields are always cleared and a
	 * non-null listener is told once before it is dropped.
	 */
	private static void stopPlayback() {
		try {
			if (playTimer != null) {
				playTimer.cancel();
			}
			if (player != null) {
				try {
					player.stop();
				}
				catch (IllegalStateException e) {
					Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
				}
				player.release();
			}
		}
		catch (Exception e) {
			Logger.logErrorWithThrowable(e.getLocalizedMessage(), e);
		}
		playTimer = null;
		player = null;
		if (playListener != null) {
			playListener.onPlaybackStop();
		}
		playListener = null;
	}

	/**
	 * Records like startRecording(String, RecordListener), reporting whole seconds: the elapsed
	 * time (with warning set in the last 10 s), the seconds left in the last 10 s, and the stop at
	 * the 60 s cap.
	 */
	public static void startRecording(String filePath, final VoiceRecordingCallback callback) {
		startRecording(filePath, new RecordListener() {
			@Override
			public void onTick2(long remainingMillis) {
				// Rounds remaining time up to whole seconds. Example: 9400 ms left gives 10
				// seconds left and warning true, and progress is (60000 - 9400) / 1000 = 50.
				int secondsLeft = (int) ((remainingMillis + 999) / 1000);
				boolean warning = secondsLeft <= 10;
				callback.onProgress((int) ((60000L - remainingMillis) / 1000), warning);
				if (warning) {
					callback.onCountDown(secondsLeft);
				}
			}

			@Override
			public void onMaxDuration() {
				// Only reached at the 60 s cap; the recorder is not released here, since that is
				// left to stopRecording.
				callback.onRecordingStops();
			}
		});
	}

	public interface VoiceRecordingCallback {
		void onProgress(int seconds, boolean warning);

		void onCountDown(int secondsLeft);

		void onRecordingStops();
	}

	public interface RecordListener {
		void onTick2(long remainingMillis);

		void onMaxDuration();
	}

	public interface PlaybackListener {
		void onPlaybackStart();

		void onPlaybackStop();
	}
}
