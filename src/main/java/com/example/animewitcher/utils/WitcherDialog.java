/*
 * Builds custom confirm dialogs from one shared layout through four openConfirmDialog overloads,
 * which differ in labels, cancel-button visibility, cancelability and dismiss-on-tap behaviour.
 * Each overload inflates the layout, wires the confirm and cancel views to the listener field,
 * fills the texts and returns the dialog without showing it, so callers must call show(). The
 * listener is read at tap time, so setOnClickListener may come before or after building a dialog,
 * and every dialog built from one instance reports to whichever listener is current.
 */
package com.example.animewitcher.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.animewitcher.R;

public class WitcherDialog {
    /**
     * Null until setOnClickListener is called; while null, taps on either button neither notify
     * anyone nor dismiss the dialog.
     */
    private onClickListener listener;

    public WitcherDialog() {
    }

    /**
     * Simplest form: the cancel label keeps its layout text, back or outside touch cancels, and
     * either button dismisses before notifying.
     */
    public Dialog openConfirmDialog(Context context, String header, String message, String positive){
        final Dialog dialog = new Dialog(context);
        // Requesting no title must come before setContentView, since the platform rejects window
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        final TextView alert_header = (TextView)dialog.findViewById(R.id.alert_header);
        final TextView alert_message = (TextView)dialog.findViewById(R.id.alert_message);
        final TextView confirm_text = (TextView)dialog.findViewById(R.id.confirm_text);
        final TextView cancel_text = (TextView)dialog.findViewById(R.id.cancel_text);
        confirm_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    dialog.dismiss();
                    listener.onConfirmClicked();
                }
            }
        });
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    dialog.dismiss();
                    listener.onCancelClicked();
                }
            }
        });
        alert_header.setText(header);
        alert_message.setText(message);
        confirm_text.setText(positive);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Here showCancel only sets whether back or outside touch cancels the dialog; the cancel
     * button stays visible with the negative label. With autoDismiss false a tap leaves the dialog
     * open, so the listener must close it.
     */
    public Dialog openConfirmDialog(Context context, String header,
                                    final String message,
                                    String positive,
                                    String negative,
                                    boolean showCancel,
                                    final boolean autoDismiss) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        final TextView alert_header = (TextView)dialog.findViewById(R.id.alert_header);
        final TextView alert_message = (TextView)dialog.findViewById(R.id.alert_message);
        final TextView confirm_text = (TextView)dialog.findViewById(R.id.confirm_text);
        final TextView cancel_text = (TextView)dialog.findViewById(R.id.cancel_text);
        confirm_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener callbacks get no dialog reference, so with autoDismiss false
                    // the caller must keep the returned Dialog to close it.
                    if (autoDismiss)
                        dialog.dismiss();

                    listener.onConfirmClicked();
                }
            }
        });
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (autoDismiss)
                        dialog.dismiss();

                    listener.onCancelClicked();
                }
            }
        });
        alert_header.setText(header);
        alert_message.setText(message);
        confirm_text.setText(positive);
        cancel_text.setText(negative);
        dialog.setCancelable(showCancel);
        return dialog;
    }

    /**
     * In this overload showCancel hides the cancel button and autoDismiss is passed to
     * setCancelable; when a listener is set, both buttons always dismiss on tap.
     */
    public Dialog openConfirmDialog(Context context, String header, final String message, String positive, boolean showCancel, boolean autoDismiss) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        final TextView alert_header = (TextView)dialog.findViewById(R.id.alert_header);
        final TextView alert_message = (TextView)dialog.findViewById(R.id.alert_message);
        final TextView confirm_text = (TextView)dialog.findViewById(R.id.confirm_text);
        final TextView cancel_text = (TextView)dialog.findViewById(R.id.cancel_text);
        confirm_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    dialog.dismiss();
                    listener.onConfirmClicked();
                }
            }
        });
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    dialog.dismiss();
                    listener.onCancelClicked();
                }
            }
        });
        // GONE removes the cancel view from layout as well as from sight, leaving confirm as the
        // only tappable action.
        if (!showCancel)
            cancel_text.setVisibility(View.GONE);

        alert_header.setText(header);
        alert_message.setText(message);
        confirm_text.setText(positive);
        dialog.setCancelable(autoDismiss);
        return dialog;
    }

    /**
     * Most flexible form: showCancel hides the cancel button, cancelable controls back and outside
     * touch, and autoDismiss decides whether a tap closes the dialog. The cancel label keeps its
     * layout text.
     */
    public Dialog openConfirmDialog(Context context, String header,
                                    final String message,
                                    String positive, boolean showCancel,
                                    boolean cancelable,
                                    final boolean autoDismiss) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        final TextView alert_header = (TextView)dialog.findViewById(R.id.alert_header);
        final TextView alert_message = (TextView)dialog.findViewById(R.id.alert_message);
        final TextView confirm_text = (TextView)dialog.findViewById(R.id.confirm_text);
        final TextView cancel_text = (TextView)dialog.findViewById(R.id.cancel_text);
        confirm_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (autoDismiss)
                        dialog.dismiss();

                    listener.onConfirmClicked();
                }
            }
        });
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (autoDismiss)
                        dialog.dismiss();

                    listener.onCancelClicked();
                }
            }
        });
        if (!showCancel)
            cancel_text.setVisibility(View.GONE);
        alert_header.setText(header);
        alert_message.setText(message);
        confirm_text.setText(positive);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Callback pair for the two buttons; both run on the UI thread from the click handlers, after
     * any automatic dismiss.
     */
    public interface onClickListener {
        void onConfirmClicked();
        void onCancelClicked();
    }

    /**
     * Replaces the single listener for this instance, including for dialogs already built and not
     * yet tapped; passing null makes both buttons do nothing.
     */
    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }
}
