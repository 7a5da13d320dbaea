/*
 * Shows the first message as a long toast on the main thread and calls the listener once the
 * builder's timeout has passed. It shows only when the app is in the foreground and the category
 * policy allows it. dismiss cancels the toast, calls the listener and then clears it, so a delayed
 * call after dismissal finds no listener.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.os.Handler;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.List;

class ToastNotification implements NotificationPresenter {

	NotificationBuilder builder = null;
	private Toast		toast	= null;
	NotificationListener listener	= null;

	ToastNotification(NotificationBuilder notificationBuilder) {
		builder = notificationBuilder;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onNotificationDismissed(null);
		}
	}

	@Override
	public boolean canDiscard() {
		return true;
	}

	@Override
	public boolean canShow() {
		boolean result = false;
		if (NotificationPolicy.canShow(builder.getNotificationCategory()) && AppVisibilityHelper.isAppInForeground()) {
			result = true;
        }
		return result;
	}

	@Override
	public void dismiss() {
		if (toast != null) {
			toast.cancel();
		}
		notifyListener();
		listener = null;
	}

	@Override
	public void show(NotificationListener listener) {
		this.listener = listener;
		// Posting to the main looper lets show be called from any thread, because the toast is
		// created and shown on the main thread.
		Handler h = new Handler(App.getContext().getMainLooper());

		h.post(new Runnable() {
			@Override
			public void run() {
                builder.resolveAll();

				// Get the message
				String message = "";
				List<Message2> lMessages = builder.getMessages();
				if (lMessages.size() > 0) {
					message = lMessages.get(0).getText();
				}

				// The timeout only sets the listener delay, while the toast itself always uses
				// LENGTH_LONG. For example, a timeout of 5 calls the listener 5000 ms after the
				// toast is shown, and 0 calls it on the next loop pass.
				int duration = builder.getTimeout();
				toast = Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG);

				toast.show();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						notifyListener();
					}
				}, duration * 1000);
			}
		});
	}
}
