/*
 * Hands the user over to an installed game's own screen for adding devices. Before launching, the
 * game must pass a version compatibility check and have a signing certificate on the fixed list.
 * The package must also contain an activity for the add-devices action, which is then started
 * explicitly for a result. Any failure along the way ends in a dialog showing the exception's
 * message.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class GamePayments {
    /**
     * Custom intent action that the game's payment activity must handle for resolveActivity to
     * find it.
     */
    static final String ACTION = "ru.zalrimex.market.action.ADD_DEVICES";
    /**
     * Request code for startActivityForResult; the result returns to the calling activity's
     * onActivityResult with this code.
     */
    static final int REQUEST = 0x0154;
    private GamePayments() {}

    static void open(Activity activity, String packageName) {
        try {
            PackageManager pm = activity.getPackageManager();
            GameVersionPolicy.requireCompatible(packageName, GameVersionPolicy.installed(pm, packageName));
            String certificate = LicenseProvider.certificate(pm, packageName);
            // Only games signed with a trusted certificate may receive the payment intent.
            List<String> trusted = Arrays.asList("8B09067D28BCEFAE0ACAFDEB03298507F46F57EA152355FB389C01B0D8139519".toLowerCase(Locale.ROOT).replace(":", "").split(","));
            // The list is lowercased, stripped of colons and split on commas, so the certificate
            // string must equal one entry exactly in that lowercase hex form.
            if (!trusted.contains(certificate)) throw new SecurityException("Подпись приложения не соответствует доверенной версии");
            Intent payment = new Intent(ACTION).setPackage(packageName);
            // setPackage limits resolution to the game itself; no match means the installed game
            // has no such activity, and the update hint is shown.
            ResolveInfo target = pm.resolveActivity(payment, 0);
            if (target == null || target.activityInfo == null) throw new IllegalStateException("Обновите игру через её страницу в Маркете. Оплата дополнительных устройств открывается внутри новой версии игры.");
            // Pins the component to the activity that was resolved, making the intent explicit.
            payment.setComponent(new ComponentName(packageName, target.activityInfo.name));
            activity.startActivityForResult(payment, REQUEST);
        } catch (Exception e) {
            // A missing package, or an exception without a message, gives the install prompt;
            // other errors show their own message.
            new GameDialog.Builder(activity).setTitle("Добавить устройства").setMessage(e.getMessage()==null || e instanceof PackageManager.NameNotFoundException ? "Сначала установите приложение" : e.getMessage()).setPositiveButton("Понятно", null).show();
        }
    }
}
