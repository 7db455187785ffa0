/*
 * Shows the parking page in the web view provided by WebViewTemplate, with zoom controls and
 * haptic feedback enabled. onCreateView lets the template build the view, configures webView, then
 * loads getStartUrl().
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import cgn.app.R;
import cgn.app.util.UserUtil;

public class ParkingFragment extends WebViewTemplate {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, parent, savedInstanceState);

        webView.setHapticFeedbackEnabled(true);
        webView.setClickable(true);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.loadUrl(getStartUrl());

        return content;
    }
    @Override
    String getStartUrl() {
        // Passes the urlparking string resource and the activity to UserUtil.appendUUIDParameter;
        // called from onCreateView, while the activity is attached.
        return UserUtil.appendUUIDParameter(getString(R.string.urlparking), getActivity());
    }
}
