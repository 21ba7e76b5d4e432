/*
 * Builds styled dialogs from layout resources and reports button clicks to listeners stored on the
 * WitcherDialog instance. Each open method inflates a layout, binds the header, message and button
 * texts, wires click handlers and returns the dialog without showing it, so callers must call
 * show(). The handlers read the listener fields at click time, not at build time. A listener set
 * after the dialog is created still gets clicks, and all dialogs from one instance share the same
 * listeners. openAlertDialog reports through listener2 with the checkbox state; the confirm
 * variants use listener.
 */
package com.dravinor.witcher.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravinor.witcher.R;
import com.google.android.material.button.MaterialButton;

public class WitcherDialog {

    /**
     * Read at click time by the confirm dialogs; while it is null, their buttons do nothing and
     * the dialog stays open.
     */
    private onClickListener listener;
    /**
     * Used only by openAlertDialog's confirm button; it may be null, and the dialog still closes.
     */
    private onClickListener2 listener2;

    /**
     * Single-button alert whose message accepts HTML and clickable links; cancelable controls
     * whether back press or an outside touch closes it.
     */
    public Dialog openAlertDialog(Context context, String header, String mainMessage, boolean cancelable){
        Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView headerText=dialog.findViewById(R.id.alert_header);
        TextView message= dialog.findViewById(R.id.alert_message);
        MaterialButton confirmBtn=dialog.findViewById(R.id.confirm_button);
        CheckBox checkBox=dialog.findViewById(R.id.dont_show_again);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling back, so the dialog closes even when no listener is
                // set.
                dialog.dismiss();
                if(listener2!=null){
                    listener2.onConfirmClicked(checkBox.isChecked());
                }
            }
        });

        // HTML ignores raw newlines, so they become <br> to keep the caller's line breaks;
        // mainMessage must not be null.
        String htmlMessage = mainMessage.replace("\n", "<br>");

        // The flag overload of Html.fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
        } else {
            message.setText(Html.fromHtml(htmlMessage));
        }

        // Without a movement method, links in the parsed HTML show but do not respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        headerText.setText(header);
        dialog.setCancelable(cancelable);

        if (dialog.getWindow() != null) {
            // Dialog width is 85% of the screen width, e.g. 1080 px gives 918, and the height
            // follows the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }


        return dialog;
    }

    /**
     * Two-button confirm dialog that is always cancelable; the cancel label comes from the layout.
     */
    public Dialog openConfirmDialog(Context context, String header, String mainMessage, String confirmBtnText) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelButton = dialog.findViewById(R.id.cancel_text);


        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning before dismiss means a click with no listener leaves the dialog open.
                if (listener == null) return;
                dialog.dismiss();
                listener.onConfirmClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                dialog.dismiss();
                listener.onCancelClicked();
            }
        });


        headerText.setText(header);
        message.setText(mainMessage);
        confirmBtn.setText(confirmBtnText);

        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * Adds control over whether the cancel button is shown and whether back press or an outside
     * touch can close the dialog.
     */
    public Dialog openConfirmDialog(Context context, String header, String mainMessage, String confirmBtnText, boolean showCancelBtn, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelButton = dialog.findViewById(R.id.cancel_text);


        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                dialog.dismiss();
                listener.onConfirmClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                dialog.dismiss();
                listener.onCancelClicked();
            }
        });

        if (!showCancelBtn) {
            cancelButton.setVisibility(View.GONE);  // also remove its space
        }

        headerText.setText(header);
        message.setText(mainMessage);
        confirmBtn.setText(confirmBtnText);

        dialog.setCancelable(cancelable);

        return dialog;
    }

    /**
     * With willDismiss false, both buttons keep the dialog open and the caller must dismiss it,
     * e.g. after checking input.
     */
    public Dialog openConfirmDialog(Context context, String header, String mainMessage, String confirmBtnText, boolean showCancelBtn, boolean cancelable, boolean willDismiss) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelButton = dialog.findViewById(R.id.cancel_text);


        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (willDismiss) {
                    dialog.dismiss();
                }
                listener.onConfirmClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (willDismiss) {
                    dialog.dismiss();
                }
                listener.onCancelClicked();
            }
        });

        if (!showCancelBtn) {
            cancelButton.setVisibility(View.GONE);  // also remove its space
        }

        headerText.setText(header);
        message.setText(mainMessage);
        confirmBtn.setText(confirmBtnText);

        dialog.setCancelable(cancelable);

        return dialog;
    }

    /**
     * Lets the caller set the cancel label. It differs from the willDismiss overload by taking a
     * String in fifth position, which is how Java picks between the two.
     */
    public Dialog openConfirmDialog(Context context, String header, String mainMessage, String confirmBtnText, String cancel, boolean cancelable, boolean dismissAfterClick) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelButton = dialog.findViewById(R.id.cancel_text);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (dismissAfterClick) {
                    dialog.dismiss();
                }
                listener.onConfirmClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (dismissAfterClick) {
                    dialog.dismiss();
                }
                listener.onCancelClicked();
            }
        });


        headerText.setText(header);
        message.setText(mainMessage);
        confirmBtn.setText(confirmBtnText);
        cancelButton.setText(cancel);

        dialog.setCancelable(cancelable);

        return dialog;
    }

    /**
     * Behaves like the labeled openConfirmDialog but inflates alert_dialog4, which must contain
     * the same four view ids; otherwise findViewById returns null and wiring the handlers throws.
     */
    public Dialog openConfirmDialog4(Context context, String header, String mainMessage, String confirmBtnText, String cancel, boolean cancelable, boolean dismissAfterClick) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog4);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelButton = dialog.findViewById(R.id.cancel_text);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (dismissAfterClick) {
                    dialog.dismiss();
                }
                listener.onConfirmClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) return;
                if (dismissAfterClick) {
                    dialog.dismiss();
                }
                listener.onCancelClicked();
            }
        });


        headerText.setText(header);
        message.setText(mainMessage);
        confirmBtn.setText(confirmBtnText);
        cancelButton.setText(cancel);

        dialog.setCancelable(cancelable);

        return dialog;
    }

    /**
     * Replaces any earlier listener for every dialog this instance has built or will build.
     */
    public void setOnClickListener(onClickListener mListener){
        listener = mListener;
    }


    public void setOnClickListener2(onClickListener2 mListener){
        listener2 = mListener;
    }

    /**
     * Callback for the two-button dialogs; a call comes after dismissal only when that dialog
     * dismisses on click.
     */
    public interface onClickListener{
        void onConfirmClicked();
        void onCancelClicked();
    }

    /**
     * Callback for openAlertDialog; dontShowChecked is the checkbox state at the moment confirm
     * was pressed.
     */
    public interface onClickListener2{
        void onConfirmClicked(boolean dontShowChecked);
        void onCancelClicked();
    }
}
