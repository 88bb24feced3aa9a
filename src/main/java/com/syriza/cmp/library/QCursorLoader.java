package com.syriza.cmp.library;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that gets its cursor from a listener and keeps it across stop/start cycles. By default it
 * reloads when the cursor's content changes.
 */
@SuppressWarnings("unused")
public class QCursorLoader extends AsyncTaskLoader<Cursor>
{
	// Cached cursor.  Used to retain the cursor
	// across stop/start cycles.
	private Cursor mCursor;
	private boolean mIsCanceled = false;
	private boolean mIsAutoReQuery = true;
	final ForceLoadContentObserver mObserver;
	private OnLoadDataFromDataBaseListener mOnLoadDataFromDataBaseListener;
	private Bundle mArgs;

	public QCursorLoader(Context context)
	{
		super(context);
		mObserver = new ForceLoadContentObserver();
	}

	public QCursorLoader(Context context, OnLoadDataFromDataBaseListener l, Bundle args)
	{
		super(context);
		mObserver = new ForceLoadContentObserver();
		mOnLoadDataFromDataBaseListener = l;
		mArgs = args;
	}

	public QCursorLoader(Context context, OnLoadDataFromDataBaseListener l, Bundle args, boolean autoReQuery)
	{
		super(context);
		mObserver = new ForceLoadContentObserver();
		mOnLoadDataFromDataBaseListener = l;
		mArgs = args;
		mIsAutoReQuery = autoReQuery;
	}

	/**
	 * This function is called on a background thread and should generate a
	 * new cursor.
	 */
	@Override
	public Cursor loadInBackground()
	{
		Cursor cursor = null;
		if (mOnLoadDataFromDataBaseListener != null) {
			// With no listener the result is a null cursor, and no observer is registered.
			cursor = mOnLoadDataFromDataBaseListener.OnLoadDataFromDataBase(getContext(), mArgs);
			if (cursor != null) {

				// Ensure the cursor window is filled
				try {
					// Counting forces the cursor window to fill here on the background thread
					// rather than on first access from the UI thread. On failure the cursor is
					// closed and the error is rethrown.
					cursor.getCount();
				} catch (RuntimeException e) {
					cursor.close();
					throw e;
				}

				// With autoReQuery off, content changes on the cursor do not trigger a reload.
				if (mIsAutoReQuery)
					registerContentObserver(cursor, mObserver);
			}
		}
		return cursor;
	}

    void registerContentObserver(Cursor cursor, ContentObserver observer)
    {
        cursor.registerContentObserver(mObserver);
    }

    /* Runs on the UI thread */
	@Override
	public void deliverResult(Cursor cursor)
	{
		if (isReset()) {
			// An async query came in while the invoker was paused
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		// The new cursor is delivered before the old one is closed, so the consumer never holds a
		// closed cursor. The same cursor delivered again is not closed.
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	/**
	 * Starts an asynchronous load of the QCursorLoader. When the result is ready the callbacks
	 * will be called on the UI thread. If a previous load has been completed and is still
	 * valid the result may be passed to the callbacks immediately.
	 * <p>
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStartLoading()
	{
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// A load canceled by a stop leaves the flag set, so the next start reloads even when a
		// cached cursor exists.
		if (takeContentChanged() || mCursor == null || mIsCanceled) {
			forceLoad();
			mIsCanceled = false;
		}
	}

	/**
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStopLoading()
	{
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * When the current request is canceled, try to close the cursor
	 * and free the cursor.
	 */
	@Override
	public void onCanceled(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Makes the next onStartLoading force a fresh load.
		mIsCanceled = true;
	}

	/* Runs on the UI thread */
	@Override
	protected void onReset()
	{
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Stops first so no running load delivers into a reset loader. Late deliveries are closed
		// in deliverResult.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}

	public interface OnLoadDataFromDataBaseListener
	{
		Cursor OnLoadDataFromDataBase(Context cxt, Bundle args);
	}

}
