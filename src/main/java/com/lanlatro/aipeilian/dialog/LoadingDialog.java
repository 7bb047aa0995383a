/*
 * Builds a loading dialog with the CustomDialog style and dialog_loading layout. The back key can
 * dismiss it, but touches outside it cannot.
 */
package com.lanlatro.aipeilian.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lanlatro.aipeilian.R;

public class LoadingDialog extends Dialog {

    /**
     * loadingdialog的构造函数
     *
     * @param context 上下文
     */
    public LoadingDialog(Context context) {
        super(context,R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        TextView tipTextView = findViewById(R.id.tipTextView);
    }
}
