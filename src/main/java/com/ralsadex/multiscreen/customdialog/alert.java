/*
 * Shows a two-button prompt and reports the choice as a Handler message. The constructor climbs to
 * the top-level parent Activity. show() moves to the main thread when needed, and showDialog()
 * builds and wires the dialog. A button press goes through answer(), which sends its what and then
 * dismisses. Back goes through the cancel listener instead, so each way of closing sends one
 * message.
 */
package com.ralsadex.multiscreen.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;

/**
 * A two-button prompt (layout "hmm_msg_dialog", style "Dialog") that answers through a Handler:
 * OK sends okWhat, Cancel (or Back) sends cancelWhat, and either closes the prompt. Callers
 * create it on any thread; it is always shown on the main thread.
 */
public class alert {

	private final Context context;
	private final Handler handler;
	private final String title;
	private final String message;
	private final int okWhat;
	private final int cancelWhat;

	public alert(Context ctx, Handler h, String title, String message, int okWhat, int cancelWhat) {
		// A child of an ActivityGroup has no window of its own; its parent shows the prompt.
		while (ctx instanceof Activity && ((Activity) ctx).getParent() != null) {
			ctx = ((Activity) ctx).getParent();
		}
		this.context = ctx;
		this.handler = h;
		this.title = title;
		this.message = message;
		this.okWhat = okWhat;
		this.cancelWhat = cancelWhat;
	}

	public void show() {
		// On the main thread the dialog is built at once; otherwise the work is posted to a
		// main-looper Handler, because a Dialog must be created and shown on the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showDialog();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showDialog();
				}
			});
		}
	}

	private void showDialog() {
		// A finishing Activity cannot host a new window, so the prompt is dropped and no message
		// is sent for it.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		View layout = LayoutInflater.from(context).inflate(R.layout.hmm_msg_dialog, null);
		((TextView) layout.findViewById(R.id.txt_title)).setText(title);
		((TextView) layout.findViewById(R.id.txt_content)).setText(message);
		layout.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(dialog, okWhat);
			}
		});
		layout.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(dialog, cancelWhat);
			}
		});
		// Back cancels the dialog and ends up here, reporting cancelWhat. dismiss() in answer()
		// does not call this listener, so a button press sends only its own message.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				if (handler != null) {
					handler.sendEmptyMessage(cancelWhat);
				}
			}
		});
		// Touching outside does nothing, so only the two buttons and Back close the prompt.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * With a null handler the buttons still close the prompt but report nothing.
	 */
	private void answer(Dialog dialog, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
		dialog.dismiss();
	}
}
