/*
 * Keeps no state and does no filtering: every broadcast, whatever its action, goes on unchanged
 * with its Context.
 */
package ru.zalrimex.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Передаёт результат установки в SessionInstaller.
public final class InstallStatusReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent result) {
    SessionInstaller.receive(context, result);
  }
}
