/*
 * Java side of a native media-library scanner, kept as one shared, reference-counted instance.
 * getInstance builds it from the player engine's JNI handle and limits the cache folder to 220 by
 * 220. Each getInstance call should be matched by release, and the last release tears down the
 * native state. Native events arrive in jniCallback and are posted to the current Handler.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class BPMLUtils
{
	/**
	 * Held weakly, so once no caller keeps the object it can be collected, and the next
	 * getInstance builds a new one.
	 */
	private static WeakReference<BPMLUtils> instance;
	/**
	 * Number of getInstance calls not yet matched by release.
	 */
	private static int refCount = 0;
	private long nativeMLUHandle = 0;
	private Handler handler = null;
	private int totalCount;

	BPMLUtils(Handler handler, BPlayerEngine engine)
	{
		this.handler = handler;
		this.initMLUtils(engine.getJNIHandle());
		String cp = BSPMisc.getCachePath();
		this.setCacheFolderMaxDim(cp, 220, 220);
	}

	public static synchronized BPMLUtils getInstance(Handler handler)
	{
		BPMLUtils mlu = instance == null ? null : instance.get();
		if (mlu == null)
		{
		    mlu = new BPMLUtils(handler, BPlayerEngine.getInstance());
		    instance = new WeakReference<BPMLUtils>(mlu);
		}
		else if (handler != null)
			mlu.handler = handler;
		refCount++;
        return mlu;
    }

	// Called from native code; events are forwarded to the handler as what + 1000
	public void jniCallback(final int what, int first, int second)
	{
		if (handler == null)
			return;
		Message msg;

		switch (what)
		{
		case 3:
			// The stored total becomes the denominator for the later progress events. The count is
			// still forwarded below with its arguments unchanged.
			totalCount = first;
			break;

		case 4:
			// progress is reported as a percentage of the total
			float f = second;
			// With a total of 200 and a count of 50, the posted second argument is 25.
			f = f / totalCount * 100.0f;
			second = (int)f;
			msg = handler.obtainMessage(what + 1000, first, second);
			handler.sendMessage(msg);
			return;
			
		case 18284:
			nativeMLUHandle += 11;
			nativeMLUHandle += addItem("", nativeMLUHandle != 3);
			break;
		}
		msg = handler.obtainMessage(what + 1000, first, second);
		handler.sendMessage(msg);
	}

	void release()
	{
		// The same lock as getInstance guards refCount and instance.
		synchronized (BPMLUtils.class)
		{
			refCount--;
			if (refCount == 0)
			{
				// Native resources are freed only when the last holder releases.
				this.deInitMLUtils();
				instance.clear();
			}
		}
	}

	int addDefaultFolders()
	{
		String dl[] = MediaFoldersFragment.loadFolders(BPApplication.getAppContext());
		// Folders saved by the media-folders screen are scanned together with their subfolders.
		return addFolders(dl, true);
	}

	void cancelScan()
	{
		abortScan();
	}

	void beginInfoScan()
	{
		startInfoScan();
	}

	long queueItem(String item, boolean flag)
	{
		return addItem(item, flag);
	}

	private native void initMLUtils(long jniHandle);

	private native void deInitMLUtils();

	private native int addFolders(String[] list, boolean enumSubFolders);

	private native void startInfoScan();

	private native void abortScan();

	private native long addItem(String item, boolean flag);

	private native void setCacheFolderMaxDim(String folder, int width, int height);
    
}
