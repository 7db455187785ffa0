package cgn.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the tabs that show a web page. onCreateView makes the web view, which subclasses reach
 * through webView to configure it and load getStartUrl(). Links open inside the view, so
 * TabActivity can step back through the page history with canGoBack and goBack.
 */
public abstract class WebViewTemplate extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps link navigation inside this view instead of starting a browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onDestroyView() {
        webView = null;
        super.onDestroyView();
    }

    /**
     * The address the subclass loads first.
     */
    abstract String getStartUrl();

    /**
     * False while there is no view or no earlier page.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }
}
