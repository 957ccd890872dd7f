/*
 * Shared state for push-backed Boolean Callable tasks: the application, its push service, an
 * optional listener, and flags for UI broadcasts and callback data.
 */
package com.calvotor.task;

import com.calvotor.watch.PushService;
import com.calvotor.watch.SWApplication;

import java.util.concurrent.Callable;

public abstract class BaseCallabel implements Callable<Boolean> {
	protected SWApplication app;
	protected PushService pushService;
	protected TaskInterface taskListener;
	private String key;
	protected boolean notifyUi = false;
	protected boolean extraData = false;// 回调附带数据
}
