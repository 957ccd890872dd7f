package com.calvotor.net.util;

import org.xutils.common.Callback;

/**
 * An HTTP reply handler: callers give onSuccess and onError; cancel and finish need nothing.
 */
public abstract class RequestCallback<T> implements Callback.CommonCallback<T> {

	@Override
	public void onCancelled(CancelledException cex) {
	}

	@Override
	public void onFinished() {
	}
}
