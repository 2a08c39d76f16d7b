/*
 * Shows a help or policy web page in a WebView, with a progress bar visible while each page loads.
 * The URL comes from the "ARG_URL" extra, falling back to the built help URL. The toolbar title is
 * chosen by comparing that URL with the built privacy URL.
 */
package com.solnelix.tvlistings;

import app.data.ServiceUrls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnelix.constants.ServiceURL;

public class HelpActivity extends AppCompatActivity
{
    private void setTitleForUrl(String url)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            ServiceUrls.buildUrl(ServiceURL.HELP_URL, getBaseContext());
            String privacyUrl = ServiceUrls.buildUrl(ServiceURL.PRIVACY_URL, getBaseContext());

            // Only a case-insensitive exact match with the privacy URL gets the privacy title; any
            // other URL is titled as help.
            if (privacyUrl.equalsIgnoreCase(url))
            {
                actionBar.setTitle(R.string.title_privacy);
            }
            else
            {
                actionBar.setTitle(R.string.title_help);
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find the intent that launched this activity and get the relevant info
        // so that the appropriate help content can be displayed
        Intent intent = getIntent();
        String urlToLoad = intent.getStringExtra("ARG_URL");
        // Without the extra, the built help URL is loaded.
        if(urlToLoad == null)
        {
            urlToLoad = ServiceUrls.buildUrl(ServiceURL.HELP_URL, this.getBaseContext());
        }
        WebView myWebView = (WebView) findViewById(R.id.help_web_view);
        WebSettings webSettings = myWebView.getSettings();
        // LOAD_NO_CACHE fetches from the network on every load instead of using cached copies.
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        // Render the web view with a software layer
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Zoom out so the page content fits the screen width
        webSettings.setLoadWithOverviewMode(true);

        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Hides the progress bar when a page finishes, including pages reached through
                // links.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Shows the progress bar again each time a new page starts loading.
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        myWebView.loadUrl(urlToLoad);

        // Called after loadUrl so the title reflects the starting URL; later navigation does not
        // change it.
        setTitleForUrl(urlToLoad);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android. R.id.home)
        {
            // Up navigation behaves like the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
