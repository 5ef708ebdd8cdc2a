/*
 * Shows the user agreement in a full-screen WebView, with a back button and a status line above
 * it. JavaScript, file access and content access are turned off in the WebView. The page client
 * refuses every URL except the agreement, and it sets the status text when the page loads or
 * fails. On destroy the WebView is stopped and released.
 */
package ru.zalrimex.market;

import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LegalActivity extends ControllerActivity {
    /**
     * Navigation is allowed only for a URL whose string equals this one exactly, so any redirect
     * or URL variant is blocked.
     */
    static final String URL = "https://games.example/user-agreement.html";
    private WebView web;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF263A48);
        Button back = new Button(this); back.setText("← Пользовательское соглашение · Назад"); GameSkin.style(back, false); back.setOnClickListener(v -> finish()); root.addView(back);
        TextView status = new TextView(this); status.setTextColor(0xFFFFFFFF); status.setText("Загрузка соглашения…"); root.addView(status);
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(false); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setBuiltInZoomControls(true); web.getSettings().setDisplayZoomControls(false);
        // Mixed content is never loaded. Only main-frame errors change the status line, so a
        // failed image leaves it alone; after such an error the finished page keeps it.
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Only the agreement page itself may load in the view.
        web.setWebViewClient(new WebViewClient() { boolean failed; @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !request.getUrl().toString().equals(URL); } @Override public void onPageFinished(WebView view, String u) { if (!failed) status.setText("games.example · действующая редакция"); } @Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) { failed = true; status.setText("Нет соединения. Вернитесь и откройте соглашение повторно."); } } });
        // A height of 0 with weight 1 makes the WebView fill the space left under the button and
        // status line.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); web.loadUrl(URL); back.requestFocus();
    }
    /**
     * The null check covers onCreate failing before the WebView was assigned, and the view is
     * destroyed before super.onDestroy runs.
     */
    @Override public void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
