/*
 * Adapts WebView chrome events for a host screen by forwarding progress, title, JS prompts and
 * custom (fullscreen) view show and hide to a FullscreenCallback given at construction, while the
 * class itself tracks whether a custom view is showing. onShowCustomView passes the view and its
 * callback to the listener and then sets the fullscreen flag; onHideCustomView clears the flag and
 * asks the listener to tear the view down. exitFullscreen reuses onHideCustomView only while the
 * flag is set, so a host can route back presses through it. Geolocation requests are answered
 * through an OK/Cancel dialog, and every path, a failed dialog included, reports a decision.
 */
package com.ralsalia.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebChromeClient that supports full screen HTML viewing.
 */
public class FullscreenChromeClient extends WebChromeClient {
	
	/**
	 * Receiver for the forwarded events; it must be non-null, since each forwarding method calls
	 * it without a check.
	 */
	public interface FullscreenCallback {
		void onExitFullscreen();
		void onEnterFullscreen(View view, WebChromeClient.CustomViewCallback callback);
		void onProgressChanged(WebView view, int progress);
		void onReceivedTitle(WebView view, String title);
		boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);
	}

	private Context context;
	private View loadingView;
	protected FullscreenCallback listener;
	/**
	 * True from onShowCustomView until onHideCustomView; starts false.
	 */
	private boolean fullscreen;
	
	public FullscreenChromeClient(Context context, FullscreenCallback listener) {
		this.context = context;
		this.listener = listener;
		this.fullscreen = false;
	}
	
	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}
	
	@Override
	public View getVideoLoadingProgressView() {
		// Returns the supplied view made visible, or else a fresh empty full-size FrameLayout, so
		// this method never returns null.
		View loadingView = null;
		if (this.loadingView != null) {
			this.loadingView.setVisibility(View.VISIBLE);
			loadingView = this.loadingView;
		} else {
			FrameLayout layout = new FrameLayout(context);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			loadingView = layout; 
		}
		return loadingView;
	}
	
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceId) {
		// Do nothing
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	protected void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	/**
	 * Returns true when a custom view was showing and has now been hidden, so a back handler can
	 * consume the press; false leaves the press to the caller.
	 */
	public boolean exitFullscreen() {
		if (isFullscreen()) {
			// Hide fullscreen HTML view
			onHideCustomView();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// The listener gets first say; only when it returns false does WebView's default prompt
		// handling run.
		return listener.onJsPrompt(view, url, message, defaultValue, result) || super.onJsPrompt(view, url, message, defaultValue, result);
	}
	
	@Override
	public void onHideCustomView() {
        setFullscreen(false);
        listener.onExitFullscreen();
    }
	
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		// If building or showing the dialog throws, the request is still answered as denied, so
		// the page is not left waiting.
		try {
			new AlertDialog.Builder(context)
					.setTitle(origin)
					.setMessage("This page wants to use your location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);//注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		} catch (Exception e) {
			callback.invoke(origin, false, false);
		}
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		listener.onProgressChanged(view, newProgress);
	}
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		listener.onReceivedTitle(view, title);
	}
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);
		// The listener is told before the flag is set, so isFullscreen still reads false during
		// onEnterFullscreen.
		listener.onEnterFullscreen(view, callback);
		setFullscreen(true);
	}
	
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// This variant only calls the default implementation; it neither notifies the listener nor
		// sets the fullscreen flag.
		super.onShowCustomView(view, requestedOrientation, callback);
	}

}
