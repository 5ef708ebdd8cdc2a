package ru.zalrimex.market;

import android.app.Activity;

/**
 * Says where the letter with the sign-in code goes and when a new code may be asked for.
 */
final class EmailDeliveryNotice {
    private EmailDeliveryNotice() {}

    static void show(Activity activity, String email) {
        new GameDialog.Builder(activity).setTitle("Где искать письмо")
                .setMessage("Код отправлен на " + email + ". Письмо обычно приходит за минуту: "
                        + "проверьте «Входящие», а также папки «Спам» и «Промоакции». "
                        + "Если письма нет, запросите новый код, когда закончится таймер.")
                .setPositiveButton("Понятно", null).show();
    }
}
