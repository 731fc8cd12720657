/*
 * Builds a styled dialog from a layout with a title, a message and two buttons. Builder collects
 * the texts, an icon and the listeners. create inflates the layout, hides whatever was not set,
 * wires each shown button to its listener or to dismiss, and installs the view as the dialog's
 * content. Each call to create builds a new dialog from the same settings.
 */
package com.ralsadex.multiscreen.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;

/**
 * The app's own two-button dialog (layout "dialog", style "Dialog"). Built like an AlertDialog
 * through {@link Builder}; the button listeners get the dialog and dismiss it themselves.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		/**
		 * Only one of icon and iconId is in effect, because each setIcon clears the other; create
		 * prefers the drawable.
		 */
		private Drawable icon;
		private int iconId;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			// Resolved at once through the builder's context.
			this.title = context.getString(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			this.icon = null;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			this.icon = icon;
			this.iconId = 0;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Inflates the layout and fills it. A button without text is hidden; the title row is
		 * hidden when there is neither title nor icon. The icon sits at the left of the title.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			Drawable iconDrawable = icon;
			// The id is loaded only when no drawable was given, and 0 means no icon.
			if (iconDrawable == null && iconId != 0) {
				iconDrawable = context.getResources().getDrawable(iconId);
			}
			// An icon alone keeps the title row visible, with null text.
			if (title == null && iconDrawable == null) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
				titleView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}

			setButton(dialog, (TextView) layout.findViewById(R.id.positiveButton),
					positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (TextView) layout.findViewById(R.id.negativeButton),
					negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);

			// The MATCH_PARENT width lets the content fill the dialog's width, while the height
			// follows the content.
			dialog.setContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		private void setButton(final CustomDialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text hides the button. A shown button without a listener just dismisses the
			// dialog; with a listener, the listener gets the dialog and which (BUTTON_POSITIVE or
			// BUTTON_NEGATIVE) and must dismiss it itself.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
