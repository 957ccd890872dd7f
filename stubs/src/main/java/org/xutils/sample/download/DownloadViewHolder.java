// Stand-in for org.xutils.sample.download.DownloadViewHolder (from xUtils' sample app, not its
// library): a download callback bound to a row view, with the members ChatMsgViewAdapter uses.
package org.xutils.sample.download;

import android.view.View;

import org.xutils.common.Callback;

import java.io.File;

/** A file download callback; subclasses get progress as (total, current). */
public abstract class DownloadViewHolder implements Callback.ProgressCallback<File> {
    protected final View view;
    protected final Object downloadInfo;

    public DownloadViewHolder(View view, Object downloadInfo) {
        this.view = view;
        this.downloadInfo = downloadInfo;
    }

    public abstract void onLoading(long total, long current);

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        onLoading(total, current);
    }

    @Override
    public void onFinished() {
    }
}
