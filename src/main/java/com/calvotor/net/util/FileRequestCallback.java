package com.calvotor.net.util;

import org.xutils.common.Callback;

/**
 * An upload's handler; the reply body arrives in onSuccess. Callers override what they need.
 */
public abstract class FileRequestCallback implements Callback.ProgressCallback<String> {

	@Override
	public void onWaiting() {
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
	}

	@Override
	public void onCancelled(CancelledException cex) {
	}

	@Override
	public void onFinished() {
	}
}
