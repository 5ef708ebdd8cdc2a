/*
 * Builds one account product card as a vertical view with an accent-colored border. The header
 * shows an icon layered over a fallback of up to two letters, then the name and a subtitle. Below
 * come the device usage count and free slots, a divider and an empty body. The accent comes from
 * color(brand) and is reused for the border, the fallback letters, the subtitle, the count and the
 * divider. The activation text, icon and body are exposed as fields so callers can fill them after
 * construction.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class ProductPanel extends LinearLayout {
    /**
     * Starts empty; callers set its text later.
     */
    final TextView activation;
    final ImageView icon;
    final LinearLayout body;
    final int accent;

    ProductPanel(Context context, String id, String brand, String name,
                 int activations, int maximum, boolean wide) {
        super(context);
        setOrientation(VERTICAL);
        // The "product:" tag plus the id lets the panel be located with findViewWithTag.
        setTag("product:" + id);
        accent = color(brand);
        int padding = dp(18);
        setPadding(padding, padding, padding, padding);
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff1a2c43, 0xff101c2d});
        panel.setCornerRadius(dp(20));
        panel.setStroke(dp(2), accent);
        setBackground(panel);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout mark = new FrameLayout(context);
        GradientDrawable markBackground = new GradientDrawable();
        markBackground.setColor(0xff0b1423);
        markBackground.setCornerRadius(dp(14));
        markBackground.setStroke(dp(1), accent);
        mark.setBackground(markBackground);
        mark.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Up to two leading characters, uppercased with Locale.ROOT so the result does not depend
        // on the device locale; "ab" stays "AB", "x" gives "X", an empty name gives "".
        TextView fallback = text(name.substring(0, Math.min(2, name.length()))
                .toUpperCase(Locale.ROOT), 28, accent);
        fallback.setGravity(Gravity.CENTER);
        mark.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription(name);
        // The icon is added after the fallback in the same frame, so it draws on top and the
        // letters show only where the icon draws nothing.
        mark.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        header.addView(mark, new LinearLayout.LayoutParams(dp(wide ? 86 : 66),
                dp(wide ? 86 : 66)));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setPadding(dp(14), 0, 0, 0);
        TextView title = text(name, wide ? 26 : 22, 0xfff6f5ed);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titles.addView(title);
        TextView subtitle = text("ПРИЛОЖЕНИЕ ВАШЕГО АККАУНТА", wide ? 12 : 10, accent);
        subtitle.setPadding(0, dp(6), 0, 0);
        titles.addView(subtitle);
        // Zero width with weight 1 gives the titles all the width left beside the mark.
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        addView(header);

        TextView devices = text("Устройства: " + activations + " из " + maximum,
                wide ? 21 : 18, accent);
        devices.setTypeface(null, android.graphics.Typeface.BOLD);
        devices.setPadding(0, dp(16), 0, dp(4));
        addView(devices);
        activation = text("", wide ? 16 : 14, 0xffbdcedc);
        addView(activation);
        // Clamped at zero: 5 activations of a maximum of 3 show 0 free rather than -2.
        TextView free = text("Свободных мест: " + Math.max(0, maximum - activations),
                wide ? 15 : 13, 0xffbdcedc);
        free.setPadding(0, dp(4), 0, dp(12));
        addView(free);

        View divider = new View(context);
        // Keeps the accent's RGB and replaces its alpha with 0x66; 0xffffc66e becomes 0x66ffc66e.
        divider.setBackgroundColor(0x66000000 | (0xffffff & accent));
        addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(0, dp(10), 0, 0);
        addView(body, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Two specific brand ids get fixed colors; any other string maps by hash to one of three
     * palette entries. floorMod keeps the index in 0..2 even for negative hashes: -7 gives 2. A
     * null brand passes the equals checks and throws NullPointerException at hashCode.
     */
    static int color(String brand) {
        if ("com.example.dendysegaemu".equals(brand)) return 0xffffc66e;
        if ("com.nintendoitpti".equals(brand)) return 0xff70d8ed;
        int[] palette = {0xffbba5ff, 0xff83dcb6, 0xfff0a9d2};
        return palette[Math.floorMod(brand.hashCode(), palette.length)];
    }

    private int dp(int value) { return GameSkin.dp(getContext(), value); }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
}
