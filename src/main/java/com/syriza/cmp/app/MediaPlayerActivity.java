/*
 * Plays one audio or video source taken from the launching intent's extras, by streaming it,
 * playing a local file, or downloading a missing local file first. Audio uses a MediaPlayer with a
 * MediaController that stays on screen, and video uses a VideoView with a standard controller.
 * mCanDownload turns true only once a local file exists, and it gates the save and share items and
 * the action bar toggle. Saving goes through the document picker on Android 11 and later, and
 * through a storage permission check before that.
 */
package com.syriza.cmp.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;
import android.widget.VideoView;

import com.syriza.cmp.R;
import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.FileUtilities;
import com.syriza.cmp.library.PermissionHelper;

import java.io.File;
import java.io.IOException;

public class MediaPlayerActivity extends Activity {

    /**
     * Request code for the document picker; onActivityResult matches it to finish the save.
     */
    private static final int REQUEST_CODE_SAVE_FILE_TO_EXTERNAL = 6;

    private Uri mSourceUri;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarIndeterminate;

    private boolean mIsAudioOnly = true;
    private boolean mIsStreaming = false;
    /**
     * True only after a local copy of the source is known to exist, whether found at start or just
     * downloaded.
     */
    private boolean mCanDownload = false;

    private ImageView mImageView;
    private VideoView mVideoView;
    private MediaPlayer mMediaPlayer;

    private RelativeLayout mContainer;
    private MediaController mMediaController;
    /**
     * Read by the audio controller's hide() override, which does nothing while this is false.
     */
    private boolean mIsDestroying = false;
    private ShareActionProvider mShareActionProvider;

    /**
     * Non-null only while a download is running; it is cleared on completion and cancelled in
     * onDestroy.
     */
    private DownloadFileTask2 mDownloadFileTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_mediaplayer);

        mContainer = (RelativeLayout) findViewById(R.id.content);

        Bundle data = getIntent().getExtras();
        // Without extras or a source path, the activity returns early: nothing plays and the
        // action bar is left as it is.
        if (data == null) {
            return;
        }

        String strUri = data.getString("sourcePath");

        if (strUri == null || strUri.length() <= 0) {
            return;
        }

        // Only used when a local file is missing and has to be fetched.
        String downloadUrl = data.getString("downloadUrl");

        // Missing booleans read as false, so an intent without isAudioOnly is treated as video.
        mIsAudioOnly = data.getBoolean("isAudioOnly");

        mIsStreaming = data.getBoolean("isStreaming");

        mSourceUri = Uri.parse(strUri);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBarIndeterminate = (ProgressBar) findViewById(R.id.progressBar_indeterminate);

        mImageView = (ImageView) findViewById(R.id.imageView);
        if (mIsAudioOnly) {
            mImageView.setImageResource(R.drawable.upload_icon_music);
            mImageView.setVisibility(View.VISIBLE);
            if (mIsStreaming) {
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                playAudio(mSourceUri);
            } else {
                if ("file".equals(mSourceUri.getScheme())) {
                    // Existence is checked on the path after
                    // FileUtilities.clearPathManipulationOnly, and the same File becomes the
                    // download target when the check fails.
                    File audioFile = new File(FileUtilities.clearPathManipulationOnly(mSourceUri.getPath()));
                    if (audioFile.exists()) {
                        playAudio(mSourceUri);
                        // Save and share open up only here, because the file is already on disk.
                        mCanDownload = true;
                    } else {
                        // Local file missing: fetch it first, then play
                        mProgressBar.setVisibility(View.VISIBLE);
                        downloadFile(downloadUrl, audioFile);
                    }
                } else {
                    // A non-file scheme is played directly behind the indeterminate spinner, and
                    // save and share stay off.
                    mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                    playAudio(mSourceUri);
                }
            }
        } else {
            mImageView.setVisibility(View.GONE);
            if (mIsStreaming) {
                mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                playVideo(mSourceUri);
            } else {
                if ("file".equals(mSourceUri.getScheme())) {
                    File videoFile = new File(FileUtilities.clearPathManipulationOnly(mSourceUri.getPath()));
                    if (videoFile.exists()) {
                        playVideo(mSourceUri);
                        mCanDownload = true;
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        downloadFile(downloadUrl, videoFile);
                    }
                } else {
                    mProgressBarIndeterminate.setVisibility(View.VISIBLE);
                    playVideo(mSourceUri);
                }
            }
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Tapping the content toggles the action bar, but only when a local file exists, since its
        // items are save and share.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCanDownload) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        });
        // Starts in low profile with the action bar hidden, so the first tap reveals it.
        mContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        actionBar.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        // Runs again after invalidateOptionsMenu, so a share intent is also set once a download
        // finishes.
        setShareIntent();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items follow mCanDownload, so the menu is empty until a local file exists.
        menu.findItem(R.id.action_save).setVisible(mCanDownload);
        menu.findItem(R.id.action_share).setVisible(mCanDownload);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_save == item.getItemId() && mCanDownload) {
            if (mIsAudioOnly) {
                // From Android 11 the user picks a destination, with the file's last path segment
                // as the suggested name; for example, /a/b/song.mp3 suggests song.mp3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    saveFileToExternalSAF("audio/*", new File(mSourceUri.getPath()).getName());
                } else {
                    // When the helper returns false, the save runs later in
                    // onRequestPermissionsResult, provided the grant comes back with the helper's
                    // request code.
                    if (PermissionHelper.checkRequestPermission_ExternalStorage(this)) {
                        CommonUtilities.saveFileToExternalDownloadDir(this, mSourceUri.getPath());
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    saveFileToExternalSAF("video/*", new File(mSourceUri.getPath()).getName());
                } else {
                    if (PermissionHelper.checkRequestPermission_ExternalStorage(this)) {
                        CommonUtilities.saveFileToExternalDownloadDir(this, mSourceUri.getPath());
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The audio controller's hide() only acts once the activity is being destroyed.
        mIsDestroying = true;
        if (mMediaController != null) {
            mMediaController.hide();
        }
        if (mMediaPlayer != null) {
            try {
                // stop() can throw in some player states; the exception is ignored so that
                // release() still runs.
                mMediaPlayer.stop();
            } catch (Exception ex) {

            }
            mMediaPlayer.release();
        }
        if (mDownloadFileTask != null) {
            // Clearing the field makes a late completion callback return early instead of starting
            // playback.
            mDownloadFileTask.forceCancel();
            mDownloadFileTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(REQUEST_CODE_SAVE_FILE_TO_EXTERNAL == requestCode) {
            Uri uri = null;
            // A cancelled picker gives no data or no URI, and then nothing is written.
            if (data != null) {
                uri = data.getData();
            }
            if (uri != null) {
                _saveFileToExternalSAF(uri);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE) {
            if(PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                CommonUtilities.saveFileToExternalDownloadDir(MediaPlayerActivity.this, mSourceUri.getPath());
            } else {
                Toast.makeText(this, R.string.alert_no_permission_storage, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The share intent is set only when a local file exists; the stream URI comes from
     * ShareFileProvider, and the read grant lets the receiving app open it.
     */
    private void setShareIntent() {
        if (mCanDownload) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file;
            if (mIsAudioOnly) {
                intent.setType("audio/*");
                file = new File(mSourceUri.getPath());
            } else {
                intent.setType("video/*");
                file = new File(mSourceUri.getPath());
            }
            Uri fileUri = ShareFileProvider.getUriForFile(this, file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mShareActionProvider.setShareIntent(intent);
        }
    }

    private void saveFileToExternalSAF(String mimeType, String filename) {
        // The picker's result, the URI of the new document, reaches onActivityResult with
        // REQUEST_CODE_SAVE_FILE_TO_EXTERNAL.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(intent, REQUEST_CODE_SAVE_FILE_TO_EXTERNAL);
    }

    private void _saveFileToExternalSAF(Uri uri) {
        // Copies from the local source path into the document the user chose.
        CommonUtilities.saveFileToExternal(this, mSourceUri.getPath(), uri);
    }

    private void playAudio(Uri sourcePath) {
        // A fresh player is created on each call, and it is the one released in onDestroy.
        mMediaPlayer = new MediaPlayer();
        // Controller stays visible; back key closes the activity
        mMediaController = new MediaController(this, false) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean result = super.dispatchKeyEvent(event);
                int keyCode = event.getKeyCode();
                boolean notifyShow = (event.getRepeatCount() == 0)
                        && (event.getAction() == KeyEvent.ACTION_DOWN);
                if (keyCode == KeyEvent.KEYCODE_BACK && notifyShow) {
                    super.hide();
                    MediaPlayerActivity.this.onBackPressed();
                    return true;
                }
                return result;
            }

            @Override
            public void hide() {
                if (mIsDestroying) {
                    super.hide();
                }
            }
        };
        // The adapter wraps every player call in try/catch, so the controller never sees state
        // exceptions.
        MediaController.MediaPlayerControl mediaPlayerControl = new MediaPlayerControl(mMediaPlayer);
        mMediaController.setMediaPlayer(mediaPlayerControl);
        mMediaController.setAnchorView(mContainer);

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBarIndeterminate.setVisibility(View.GONE);
                        // show(0) keeps the controller up with no timeout, and posting runs it
                        // from the container's message queue.
                        mMediaController.show(0);
                    }
                });
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mProgressBarIndeterminate.setVisibility(View.GONE);
                Toast.makeText(MediaPlayerActivity.this, R.string.error_readfile, Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // This hide() is the overridden no-op unless the activity is being destroyed; the
                // rewind then leaves the player at the start, ready to play again.
                mMediaController.hide();
                try {
                    mMediaPlayer.seekTo(0);
                } catch (Exception ex) {

                }
                mMediaController.show();
            }
        });

        try {
            mMediaPlayer.setDataSource(this, sourcePath);
            // prepareAsync() returns at once; onPrepared() runs when the source is ready.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from setDataSource or prepareAsync reaches here, and it shows
            // the same read-error toast as the error listener.
            mProgressBarIndeterminate.setVisibility(View.GONE);
            Toast.makeText(this, R.string.error_readfile, Toast.LENGTH_LONG).show();
        }
    }

    private void playVideo(Uri sourcePath) {
        // Video uses the VideoView and its own controller instead of the separate MediaPlayer
        // path, and setup exceptions are swallowed with the view left visible.
        mImageView.setVisibility(View.GONE);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setVisibility(View.VISIBLE);
        try {
            mMediaController = new MediaController(this);
            mMediaController.setAnchorView(mVideoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(sourcePath);
        } catch (Exception ex) {

        }

        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBarIndeterminate.setVisibility(View.GONE);
                // Playback starts as soon as the source is prepared, with no user action needed.
                mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shown again at the end so the user can replay or seek.
                mMediaController.show();
            }
        });
    }

    private void downloadFile(String sourcePathUrl, File targetFile) {
        // A null or empty URL only shows a read-error toast, and no task is created.
        if(sourcePathUrl != null && sourcePathUrl.length() > 0) {
            // One object serves as both the result callback and the progress callback.
            DownloadMediaFileTaskCallBack fileCallBack = new DownloadMediaFileTaskCallBack(this, mProgressBar);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isAudioOnly", mIsAudioOnly);
            // The callback reads these two keys back from the config bundle it receives, to choose
            // the player and the new source path.
            bundle.putString("filePath", targetFile.getPath());
            mDownloadFileTask = new DownloadFileTask2(this, bundle);
            mDownloadFileTask.setDownloadFilePath(targetFile.getPath());
            mDownloadFileTask.setCallBack(fileCallBack);
            mDownloadFileTask.setProgressCallBack(fileCallBack);
            mDownloadFileTask.setMethod(DownloadFileTask2.TaskMethod.GET_TASK);
            // Runs on the task's thread pool with the URL as its only argument.
            mDownloadFileTask.executeOnExecutor(DownloadFileTask2.THREAD_POOL_EXECUTOR, new String[] {
                    sourcePathUrl
            });
        } else {
            Toast.makeText(this, R.string.error_readfile, Toast.LENGTH_LONG).show();
        }
    }

    private class DownloadMediaFileTaskCallBack
            implements DownloadFileTask2.DownloadFileTaskCallBack,
            DownloadFileTask2.DownloadFileProgressCallBack {

        private Context mContext;
        private ProgressBar mProgressBar;

        public DownloadMediaFileTaskCallBack(Context context, ProgressBar progressBar) {
            mContext = context;
            mProgressBar = progressBar;
        }

        public void onDestroy() {
            mProgressBar = null;
        }

        @Override
        public void handleResponse(Pair<Integer, Pair<String, byte[]>> response, Bundle config) {
            // Success needs status 200 and a non-null body with non-null bytes; for example, a 404
            // or a null response shows the failure toast.
            boolean isDownloadSuccess = response != null && response.first == 200 && response.second != null && response.second.second != null;
            onDownloadCompleted(isDownloadSuccess, config);
        }

        private void onDownloadCompleted(boolean success, Bundle config) {
            // A null task means onDestroy cancelled it or this completion was already handled, so
            // the result is dropped.
            if (mDownloadFileTask == null) {
                return;
            }
            mDownloadFileTask = null;
            if (success) {
                boolean isAudioOnly = config.getBoolean("isAudioOnly");
                String filePath = config.getString("filePath");
                if (mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }
                // The downloaded path replaces the source, so later save and share read this file.
                mSourceUri = Uri.parse(filePath);
                if (isAudioOnly) {
                    playAudio(mSourceUri);
                } else {
                    playVideo(mSourceUri);
                }
                mCanDownload = true;
                // Rebuilds the menu so that save and share appear and the share intent is set.
                invalidateOptionsMenu();
            } else {
                Toast.makeText(mContext, R.string.download_file_failed, Toast.LENGTH_LONG).show();
            }
            if (mProgressBar != null) {
                // The bar is hidden 300 ms later on both success and failure, so a full bar stays
                // briefly visible after success.
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadMediaFileTaskCallBack.this.mProgressBar.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }

        @Override
        public void onProgressChanged(int progress, long fileSize, long readBytes) {
            if (mProgressBar != null) {
                // The value from the task goes straight to the bar with no scaling here.
                mProgressBar.setProgress(progress);
            }
        }
    }

    private class MediaPlayerControl implements MediaController.MediaPlayerControl {

        private MediaPlayer mMediaPlayer;

        private MediaPlayerControl(MediaPlayer mediaPlayer) {
            mMediaPlayer = mediaPlayer;
        }

        @Override
        public void start() {
            try {
                mMediaPlayer.start();
            } catch (Exception ex) {

            }
        }

        @Override
        public void pause() {
            try {
                mMediaPlayer.pause();
            } catch (Exception ex) {

            }
        }

        @Override
        public int getDuration() {
            // -1 stands for an unknown duration when the player throws.
            int duration = -1;
            try {
                duration = mMediaPlayer.getDuration();
            } catch (Exception ex) {

            }
            return duration;
        }

        @Override
        public int getCurrentPosition() {
            int position = 0;
            try {
                position = mMediaPlayer.getCurrentPosition();
            } catch (Exception ex) {

            }
            return position;
        }

        @Override
        public void seekTo(int i) {
            try {
                mMediaPlayer.seekTo(i);
            } catch (Exception ex) {

            }
        }

        @Override
        public boolean isPlaying() {
            boolean isPlaying = false;
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (Exception ex) {

            }
            return isPlaying;
        }

        @Override
        public int getBufferPercentage() {
            int bufferPercentage = 0;
            try {
                // Derived from position over duration rather than real buffering; for example,
                // 30000 ms of 120000 ms gives 25, and a zero duration throws ArithmeticException,
                // which is caught, so 0 is returned.
                bufferPercentage = mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
            } catch (Exception ex) {

            }
            return bufferPercentage;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            // Returning false here and for forward seeking makes the controller disable its rewind
            // and fast-forward buttons.
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }
}
