/*
 * Shows a non-cancelable dialog over the given activity, with a banner image, feature text, a
 * button that opens the PC-edition screen and a continue button. Tapping continue records the
 * current version code, and the dialog returns on later calls until that record exists. The layout
 * switches at 700dp of screen width: wide screens place the banner and text side by side by
 * weight, narrow ones stack them. showIfNeeded returns the shown dialog, or null when it showed
 * nothing; the dismissed callback runs only after the acknowledgement is written.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One-time "what's new" dialog. It keeps appearing until the stored acknowledgement equals the
 * app's version code.
 */
final class NetplayWelcome {
    /**
     * PREFS names the preferences file and KEY holds the last acknowledged version code; both are
     * package-visible so other code can read the same record.
     */
    static final String PREFS = "welcome", KEY = "acknowledged_market_version";

    /**
     * -1 means never acknowledged. Any other stored value, such as an older acknowledgement, shows
     * the dialog again.
     */
    static boolean needsAcknowledgement(Activity activity) {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .getInt(KEY, -1) != BuildConfig.VERSION_CODE;
    }

    static Dialog showIfNeeded(Activity activity) {
        // Overload with a no-op callback for callers that don't need to know when the dialog
        // closes.
        return showIfNeeded(activity, () -> {});
    }

    static Dialog showIfNeeded(Activity activity, Runnable dismissed) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Showing nothing for a finishing or destroyed activity avoids attaching a dialog window
        // to an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed() || !needsAcknowledgement(activity))
            return null;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        // Example: a 600dp-wide portrait tablet gets the stacked narrow layout; a 720dp landscape
        // screen gets the side-by-side one.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        int pad = GameSkin.dp(activity, wide ? 22 : 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(GameSkin.panel(activity));
        root.setPadding(pad, pad, pad, pad);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        ImageView banner = new ImageView(activity);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setAdjustViewBounds(true);
        banner.setContentDescription("Новое в ZALRIMEX Маркете: MAME, сетевая игра и единый аккаунт для устройств");
        banner.setImageResource(wide ? R.drawable.welcome_mame_20261107
                : R.drawable.welcome_mame_mobile_20261107);
        // Wide: zero width with weights 0.85 against the text's 1.20 gives the banner about 41% of
        // the row (0.85 / 2.05). Narrow: full width (-1) at a fixed 400dp height.
        LinearLayout.LayoutParams bannerParams = wide
                ? new LinearLayout.LayoutParams(0, GameSkin.dp(activity, 240), 0.85F)
                : new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 400));
        content.addView(banner, bannerParams);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        if (wide) text.setPadding(GameSkin.dp(activity, 20), 0, 0, 0);
        text.addView(text(activity, "Больше игр. Больше возможностей!", wide ? 26 : 23,
                0xffffd58b));
        text.addView(text(activity, "MAME уже в Маркете", wide ? 22 : 20, 0xff8fe9dd));
        text.addView(text(activity, "Около 500 аркадных игр. Выбирайте и загружайте любимые игры "
                + "из онлайн-библиотеки.", 16, 0xffe5edf0));
        text.addView(text(activity, "Играйте вместе по сети", wide ? 22 : 20, 0xff8fe9dd));
        text.addView(text(activity, "Sega / Dendy, Super Nintendo / NES "
                + "и Nintendo 64 на Android. "
                + "Выберите игру для двоих и пригласите друга.", 16, 0xffe5edf0));
        text.addView(text(activity, "Один аккаунт — ваши устройства", wide ? 22 : 20, 0xff8fe9dd));
        text.addView(text(activity, "Телефон, планшет, ТВ-бокс, Android TV и ПК. "
                + "Входите с одной почтой и пользуйтесь общим аккаунтом.", 16, 0xffe5edf0));
        text.addView(text(activity, "На Windows доступны Sega / Dendy, Super Nintendo / NES и Nintendo 64. "
                + "Скачать: arcade-portal.example → «Скачать для Windows». Сетевая игра пока доступна только на Android.", 15, 0xffbccdd5));
        LinearLayout.LayoutParams textParams = wide
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.20F)
                : new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(text, textParams);

        // The capped scroll view gets zero height with weight 1, so it fills whatever the two
        // buttons leave and scrolls the rest.
        ScrollView body = new WelcomeScrollView(activity, activity);
        body.setFillViewport(false);
        body.addView(content);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1F));

        Button windows = new Button(activity);
        windows.setText("Подробнее о версии для ПК");
        GameSkin.style(windows, false);
        root.addView(windows, new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 52)));
        // Opening the PC screen neither dismisses nor acknowledges, so the dialog is still there
        // when the user comes back.
        windows.setOnClickListener(ignored ->
                activity.startActivity(new Intent(activity, WindowsEditionActivity.class)));

        Button button = new Button(activity);
        button.setText("Отлично, продолжить!");
        GameSkin.style(button, true);
        button.setTag("welcome:continue");
        root.addView(button, new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 56)));

        // With cancel and outside-touch cancel both off, back presses and taps outside do nothing;
        // the continue button is the only way to close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        button.setOnClickListener(ignored -> {
            // commit writes synchronously and reports success; if it fails, the dialog stays open
            // and dismissed is not run, so the user can tap again.
            if (prefs.edit().putInt(KEY, BuildConfig.VERSION_CODE).commit()) {
                dialog.dismiss();
                dismissed.run();
            }
        });
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background removes the default dialog frame, leaving only
            // root's panel drawable visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94F);
            int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92F);
            // Each side is the smaller of a dp cap and a screen fraction. Example: 1080px wide at
            // density 3 gives min(490dp = 1470px, 94% = 1015px) = 1015px.
            window.setLayout(Math.min(GameSkin.dp(activity, wide ? 900 : 490), width),
                    Math.min(GameSkin.dp(activity, wide ? 540 : 800), height));
        }
        // Focus starts on continue, so D-pad or keyboard input lands there first.
        button.requestFocus();
        return dialog;
    }

    /**
     * Builds one text line at the given sp size and color, with 5dp above and 7dp below.
     */
    private static TextView text(Activity activity, String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, GameSkin.dp(activity, 5), 0, GameSkin.dp(activity, 7));
        return view;
    }
}
