/*
 * Dialog screen that shows a web page whose title, content path and content type come from intent
 * extras, with the type defaulting to 0 when it is absent. JavaScript is enabled, while file URLs
 * get no access to other file or cross-origin content. Any type other than 0 or 1 leaves the view
 * blank.
 */
package k2m.koli;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

public class WebViewActivity extends MainFragmentActivity {

    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_CONTENT_PATH = "KEY_CONTENT_PATH";
    public static final String KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE";

    public static final String TAG = WebViewActivity.class.getSimpleName();

    private String title;
    private String contentPath;
    private int contentType;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getThemeDialog());
        setContentView(R.layout.activity_web_view);

        title = getIntent().getStringExtra(KEY_TITLE);
        contentPath = getIntent().getStringExtra(KEY_CONTENT_PATH);
        contentType = getIntent().getIntExtra(KEY_CONTENT_TYPE, 0);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        Utils.setHeader(findViewById(R.id.header), 0, title);
        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 0: remote URL, 1: local file path
        if (contentType == 0) {
            webView.loadUrl(contentPath);
        } else if (contentType == 1) {
            webView.loadUrl("file://" + contentPath);
        }

    }
}
