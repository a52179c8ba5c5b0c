package com.mivorio.dev335074.app381999;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One item of the detail screen: its title, its elapsed date and its content in a web view. Its
 * link opens in that web view when links open in the app, else in the browser.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String link, String content, String date,
            boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        Fragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the page in view receives the activity's open_link and refresh items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        webView = (ExtendedWebView) view.findViewById(R.id.web_view);
        if (args.getBoolean("openLinkInApp")) {
            // Links followed in the page stay in the web view.
            webView.setWebViewClient(new WebViewClient());
        }
        webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html",
                "utf-8", null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String link = getArguments().getString("link");
        if (item.getItemId() == R.id.open_link) {
            if (getArguments().getBoolean("openLinkInApp")) {
                webView.loadUrl(link);
            } else {
                try {
                    BrowserLauncher.openUrl(getActivity(), link);
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
