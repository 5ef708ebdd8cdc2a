/*
 * Derives user-facing Russian labels for an app's main button and license line, and shortens its
 * description, from plain flags and counts without keeping state.
 */
package ru.zalrimex.market;

import java.util.Locale;

final class AppPresentation {
    static String primary(boolean installed, boolean hasUpdate, boolean hasLicense) {
        // Installed apps show Play unless an update exists without a license. Otherwise an update
        // label wins, even when the app is not installed: installed=false, hasUpdate=true gives
        // the update label.
        return installed && (hasLicense || !hasUpdate) ? "Играть"
                : hasUpdate ? "Обновить" : "Скачать";
    }

    static String license(boolean signedIn, boolean capabilitiesFresh,
                          int deviceLimit, int devicesUsed) {
        // Checks run in order: signed out, stale data, no purchase (limit 0 or less), then bought.
        // For example, 1 used of 3 gives "... 1 из 3"; devicesUsed is not clamped to the limit.
        if (!signedIn) {
            return "10 минут бесплатно. Далее требуется покупка · войдите, чтобы проверить её и устройства";
        }
        if (!capabilitiesFresh) {
            return "Статус покупки недоступен · обновите данные аккаунта";
        }
        if (deviceLimit <= 0) {
            return "Для продолжения после пробных 10 минут требуется покупка";
        }
        return "Куплено · привязано устройств: " + devicesUsed + " из " + deviceLimit;
    }

    /** Unless expanded, drops paragraphs about trial, purchase, payment, prices or device counts. */
    static String description(String description, boolean expanded) {
        if (description == null) {
            return "";
        }
        if (expanded) {
            return description;
        }
        StringBuilder visible = new StringBuilder();
        // Paragraphs are separated by blank lines, including lines of only whitespace. Kept
        // paragraphs are rejoined with exactly one empty line.
        for (String paragraph : description.split("\\n\\s*\\n")) {
            String lower = paragraph.toLowerCase(Locale.ROOT);
            if (lower.contains("пробн") || lower.contains("покуп")
                    || lower.contains("оплат") || lower.contains("₽")
                    || lower.matches("(?s).*\\d+\\s*устройств.*")) {
                continue;
            }
            if (visible.length() > 0) {
                visible.append("\n\n");
            }
            visible.append(paragraph);
        }
        return visible.toString();
    }

    private AppPresentation() {
    }
}
