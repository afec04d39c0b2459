/*
 * A Dialog subclass that adds nothing beyond the context constructor.
 */
package com.belterix.dj.view;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
    }
}
