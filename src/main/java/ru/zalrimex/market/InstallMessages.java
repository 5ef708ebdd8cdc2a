/*
 * Turns an install-result Intent into a user-facing Russian message, with three specific failure
 * codes and one general text.
 */
package ru.zalrimex.market;

import android.content.Intent;

final class InstallMessages {
  static String failure(Intent result) {
    // A null Intent or a missing extra gives 0, which reaches the general message.
    int status = result == null ? 0
        : result.getIntExtra(Intent.EXTRA_INSTALL_RESULT, 0);
    // Коды ошибок установки: -4 нехватка места, -7 несовместимое обновление, -12 устаревший SDK.
    if (status == -4)
      return "Недостаточно свободного места для установки. Освободите память и повторите.";
    if (status == -7)
      return "Подпись установленного приложения отличается. Обновление не установлено.";
    if (status == -12)
      return "Версия Android не поддерживает этот APK.";
    return "Установка отменена или не завершена. Дождитесь закрытия установщика Android "
        + "и нажмите «Установить» ещё раз. Если сбой повторяется, проверьте свободное место "
        + "или перезапустите устройство.";
  }
}
