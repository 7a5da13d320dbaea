/*
 * Builds a non-cancelable agreement dialog and records which button the user picked when it
 * closes. buildDialog chooses between a native label layout (createView) and an HTML WebView
 * (createWebview), then applies the icon, title and buttons from the base NotificationDialog. Both
 * layouts start from notifyDismissed, which only builds a vertical container at least half the
 * screen tall. On dismissal the selected button's response type is written to the agreements
 * preference store under the notification's response key, and then the base dismissal handling
 * runs.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notification.ResourceStore.ResourceType;
import com.lycadigital.lycawifi.R;

public class AgreementDialog extends NotificationDialog
{
    @Override
    boolean canCancel() {
        // Returning false means the user cannot dismiss the agreement without choosing a button.
        return false;
    }

    private LinearLayout notifyDismissed()
    {
        LinearLayout baseLayout = new LinearLayout(context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(params);

        // The cast requires context to be an Activity; any other Context throws ClassCastException
        // here.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float desiredHeightScale = 0.5F;
        // Half the screen height: 800 px gives 400, and 1600 px gives 800.
        int desiredHeight = (int) (metrics.heightPixels * desiredHeightScale);
        baseLayout.setMinimumHeight(desiredHeight);

        return baseLayout;
    }

    private int getTextSize() {
        // A throwaway TextView supplies the default text size in pixels, and dividing by density
        // converts it for WebSettings; for example, 42 px at density 3.0 gives 14.
        TextView dummy = new TextView(context);
        float baseTextSize = dummy.getTextSize();
        int fontSize = (int) (baseTextSize / context.getResources().getDisplayMetrics().density);

        return fontSize;
    }

    @Override
    protected void buildDialog( android.app.AlertDialog.Builder dlgBuilder)
    {
        View v;
        // The WebView path is taken only on unbranded builds below API 26 (Android O); every other
        // case gets native labels.
        if (App.isBranded() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            v = createView();
        }else{
            v = createWebview();
        }
        dlgBuilder.setView(v);
        setIcon(dlgBuilder);
        setTitle(dlgBuilder);
        initializeButtons(dlgBuilder);
    }

    @Override
    protected View createView()
    {
        LinearLayout baseLayout = notifyDismissed();
        // Labels go into the half-screen container, and the checkbox is appended beneath it in an
        // outer layout so both scroll together.
        super.addLabels(baseLayout);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(baseLayout);

        addCheckBox(linearLayout);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(linearLayout);

        return scrollView;
    }

    protected View createWebview() {

        final LinearLayout baseLayout = notifyDismissed();

        final WebView webView = new WebView(context);
	
        // Use transparent background for webView
        webView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		
        webSettings.setDefaultFontSize(getTextSize());
        // The WebView is attached to the layout only after a page finishes loading. The parent
        // check stops a second addView, which would throw IllegalStateException, when a later load
        // also finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.getParent() == null) {
                    baseLayout.addView(webView);
                }
            }

            // This method allows any links clicked to be opened by a browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from the stored context, and
                // returning true stops the WebView from loading the link itself.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return true;
            }
        });

        // Only messages whose resolved resource type is File are loaded. Each loadData call
        // replaces the previous page, so with several File messages the last one is shown.
        // Text-typed or unresolved messages are skipped in this path.
        for (Message2 notification : notification.getMessages()) {
            if (notification.getType2() == ResourceType.File) {
                String summary = notification.getText();
                webView.loadData(summary, "text/html", "UTF-8");
            }
        }
        return baseLayout;
    }

    //when the agreement is dismissed
    //store the response that was received
    @Override
    public void onDismiss(DialogInterface dialog) {
        storeAgreement();
        super.onDismiss(dialog);
    }
    
    private void storeAgreement()
    {
        // Nothing is written when no notification was set or when selectedButton is null, because
        // writeResponse ignores a null button; a later lookup then finds no stored response.
        if (notification != null) {
            ResponseStores.SharedPrefsResponseStore store = ResponseStores.getResponseStore("AgreementsStore");
            if (store != null){
                store.writeResponse(notification.getResponseKey(), selectedButton);
            }
        }
    }
}
