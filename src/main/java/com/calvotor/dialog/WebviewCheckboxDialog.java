/*
 * Builds a dialog whose layout holds a WebView, a checkbox row and a button row. The constructors
 * chain down to the five-argument one, which sets the content view, sends the sure button's clicks
 * to this dialog, and loads a URL string resource when urlRes is nonzero. Content can then be
 * replaced by a URL, by an HTML string or resource, or by text fetched on a background thread.
 * setAutomaticHeight resizes the main layout once the WebView has been measured. Every lookup goes
 * through findViewById, so the layout must contain the ids these methods use.
 */
package com.calvotor.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotor.watch.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Custom Dialog.
 * 
 */
public class WebviewCheckboxDialog extends MyBaseDialog {
	private static final String TAG = WebviewCheckboxDialog.class.getSimpleName();

	/**
	 * Passes urlRes 0, which the full constructor treats as no initial page.
	 */
	public WebviewCheckboxDialog(Context context,MyDialogCallback onSureListener) {
		this(context,R.layout.widget_dialog_webview_checkbox,R.style.mdialog,onSureListener,0);
	}
	public WebviewCheckboxDialog(Context context,MyDialogCallback onSureListener,int urlRes) {
		this(context,R.layout.widget_dialog_webview_checkbox,R.style.mdialog,onSureListener,urlRes);
	}

	private void init(MyDialogCallback callback) {
		this.callback = callback;
		// Requires the layout to contain dialog_btn_sure; its clicks go to this dialog's own
		// onClick.
		findViewById(R.id.dialog_btn_sure).setOnClickListener(this);
	}
	
	/**
	 * Takes a View visibility constant such as View.GONE; the cast needs ll_checkbox to be a
	 * LinearLayout.
	 */
	public void showCheckBox(int visibility){
		((LinearLayout) this.findViewById(R.id.ll_checkbox)).setVisibility(visibility);
	}
	
	public void showButton(int visibility){
		((LinearLayout) this.findViewById(R.id.ll_buttonGroup_dialogdiglog)).setVisibility(visibility);
	}
	
	public WebviewCheckboxDialog(Context context, int layout,MyDialogCallback onSureListener) {
		this(context, layout, R.style.mdialog,onSureListener,0);
	}
	
	public WebviewCheckboxDialog(Context context, int layout,MyDialogCallback onSureListener,int urlRes) {
		this(context, layout, R.style.mdialog,onSureListener,urlRes);
	}
	
	public WebviewCheckboxDialog(Context context, int layout, int style,MyDialogCallback onSureListener,int urlRes) {
		super(context, style);
		this.setContentView(layout);

		init(onSureListener);
		
		WebView webView = (WebView) this.findViewById(R.id.webview_content_dialog);
		webView.setWebViewClient(new WebViewClient());
		
		// A zero resource id skips loading, leaving the WebView empty until setWebviewUrl,
		// setContent or loadDataFromUrl is called.
		if(urlRes!=0)
			setWebviewUrl(urlRes);
		
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		
	}
	
	/**
	 * Sets main_layout's height to the WebView's measured height plus the bottom panel's once a
	 * nonzero measurement exists, for example 600 + 120 = 720 pixels.
	 */
	public void setAutomaticHeight(){
		WebView webView = (WebView) findViewById(R.id.webview_content_dialog);
		ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
		viewTreeObserver
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// 这里会连续回调
						int height = webView.getMeasuredHeight();
						// A zero height means the WebView has not been laid out yet, so the
						// listener stays registered and tries again on the next pass.
						if(height>0){
							LinearLayout bottom_panel = (LinearLayout)findViewById(R.id.bottom_panel);
							int bottom_height = bottom_panel.getMeasuredHeight();
							RelativeLayout main_layout = (RelativeLayout)findViewById(R.id.main_layout);
							ViewGroup.LayoutParams params = main_layout.getLayoutParams();
							
							
							params.height = height+bottom_height;
							
							main_layout.setLayoutParams(params);
							// Removing the listener after the first resize stops later passes from
							// setting the height again.
							webView.getViewTreeObserver().removeOnPreDrawListener(this);
						}
						// Returning false cancels the current draw pass, so the frame is drawn
						// again after the new layout params take effect.
						return false;
					}
				});
	}
	
	public void setCheckboxContent(String status){
		((TextView)findViewById(R.id.checkbox)).setText(status);
	}
	
	public void setCheckboxContent(int status){
		((TextView)findViewById(R.id.checkbox)).setText(status);
	}
	public void setCheckboxContentColor(int color){
		((TextView)findViewById(R.id.checkbox)).setTextColor(color);
	}
	
	/**
	 * The cast requires the checkbox view to be a CheckBox, while the setCheckboxContent methods
	 * only need it to be a TextView.
	 */
	public boolean isChecked(){
		return ((CheckBox)findViewById(R.id.checkbox)).isChecked();
	}
	
	/**
	 * Reads the page on a worker thread and shows the body as HTML on the UI thread. Any failure,
	 * including a malformed URL, shows "Error connection" instead.
	 */
	public void loadDataFromUrl(int link){
		final WebView webView = (WebView) findViewById(R.id.webview_content_dialog);
		final String urlAddess = getContext().getResources().getString(link);
		new Thread() {
			public void run() {
				String data;
				InputStream inputStream = null;
				try {
					inputStream = new URL(urlAddess).openConnection()
							.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"));
					StringBuilder stringBuilder = new StringBuilder();
					String line = "";
					// readLine strips line terminators, so the lines are joined with no separator
					// between them.
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
					inputStream.close();
					data = stringBuilder.toString();
				} catch (Exception e) {
					data = "Error connection";
				}
				final String page = data;
				// A WebView must be used on the UI thread, so the result is posted back to it
				// instead of being loaded from this worker thread.
				webView.post(new Runnable() {
					public void run() {
						webView.loadData(page, "text/html", "utf-8");
					}
				});
			}
		}.start();
	}
	
	/**
	 * Looks up the string resource and loads it as a URL, unlike setContent, which renders the
	 * string as HTML.
	 */
	public void setWebviewUrl(int urlRes){
		((WebView) findViewById(R.id.webview_content_dialog)).loadUrl( getContext().getResources().getString(urlRes));
	}
	public void setWebviewUrl(String url){
		((WebView) findViewById(R.id.webview_content_dialog)).loadUrl(url);
	}
	
	// method for bind content
	@Override
	public void setContent(String content) {
		((WebView) findViewById(R.id.webview_content_dialog)).loadData(content, "text/html; charset=utf-8", "UTF-8");
	}
	/**
	 * Same as setContent(String), but the HTML comes from a string resource.
	 */
	@Override
	public void setContent(int contentRes) {
		String resource = getContext().getResources().getString(contentRes);
		((WebView) findViewById(R.id.webview_content_dialog)).loadData(resource, "text/html; charset=utf-8", "UTF-8");
	}
	/**
	 * Takes a string resource id for the sure button's label.
	 */
	public void setButtonText(int sureRes){
		((Button) findViewById(R.id.dialog_btn_sure)).setText(sureRes);
	}
	
	
}
