/*
 * Maps the three network-play product ids to the package that runs each one and to a display name;
 * supported tells which ids the other two methods know. packageFor throws IllegalArgumentException
 * for any other id, while name falls back to "Sega / Dendy".
 */
package ru.zalrimex.market;

final class NetplayApps {
    static final String DENDY = "dendy-sega-yookassa";
    static final String SNES = "super-nintendo-yookassa";
    static final String N64 = "nintendo64-yookassa";
    static boolean supported(String productId) {
        return DENDY.equals(productId) || SNES.equals(productId) || N64.equals(productId);
    }
    static String packageFor(String productId) {
        if (DENDY.equals(productId)) return "com.example.dendysegaemu";
        if (SNES.equals(productId)) return "com.nintendoitpti";
        if (N64.equals(productId)) return "ru.zalrimex.nintendo64.yookassa";
        throw new IllegalArgumentException("Unsupported network product");
    }
    static String name(String productId) {
        return N64.equals(productId) ? "Nintendo 64"
                : SNES.equals(productId) ? "Super Nintendo / NES" : "Sega / Dendy";
    }
}
