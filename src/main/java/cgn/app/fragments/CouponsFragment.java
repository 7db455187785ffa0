/*
 * Web page fragment for coupons. It reuses the view set up by WebViewTemplate, turns on haptic
 * feedback, clicking and zoom, then loads the coupon URL. That URL is tagged with the user's UUID
 * parameter.
 */
package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import cgn.app.R;
import cgn.app.util.UserUtil;

public class CouponsFragment extends WebViewTemplate
{
	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ){
		View rootView = super.onCreateView( inflater, container, savedInstanceState );
		
		webView.setHapticFeedbackEnabled( true );
		webView.setClickable( true );
		
		WebSettings webSettings = webView.getSettings();
		// Zoom support plus the built-in controls allow pinch and control zooming of the page.
		webSettings.setSupportZoom( true );
		webSettings.setBuiltInZoomControls( true );
		
		// The start URL is loaded again each time the view is created.
		webView.loadUrl( getStartUrl() );
		
		return rootView;
	}

    @Override
    String getStartUrl(){
        // The base address comes from a string resource, and UserUtil appends the UUID parameter.
        return UserUtil.appendUUIDParameter( getString( R.string.urlcoupons ), getActivity() );
    }
}
