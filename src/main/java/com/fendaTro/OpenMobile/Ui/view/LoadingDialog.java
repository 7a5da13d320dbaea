/*
 * Shows a dialog styled with the ProgressDialog theme whose content is the progress layout, and
 * keeps a reference to its progress bar.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.lycadigital.lycawifi.R;

public class LoadingDialog extends Dialog {

    private ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialog);
        this.setContentView(R.layout.progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

}
