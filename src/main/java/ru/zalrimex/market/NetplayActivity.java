/*
 * Builds a scrollable screen of game panels whose buttons launch installed emulator apps, or open
 * MainActivity when an app is missing, followed by a guide image, three step cards, info panels
 * and a button back to the top. onCreate builds the whole view tree once. Along the way it
 * registers every focusable control through navigationRow, so navigationRows ends up in
 * top-to-bottom visual order. dispatchKeyEvent takes over the D-pad arrows and hands them to
 * moveControllerFocus, which walks those rows, keeps a preferred column for vertical moves and
 * calls focusAndReveal to focus and scroll. Sizes depend on whether the device is a TV and on a
 * wide-screen flag computed in onCreate.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ZALRIMEX Маркет · раздел «Сетевые игры».
 *
 * Готовая инструкция закрывает пустой стартовый экран: сразу видно, что подключено уже
 * сейчас, как начать матч и что появится в следующих ядрах.
 */
public final class NetplayActivity extends ControllerActivity {
    /** Список систем для сетевой игры. */
    static final String SYSTEMS = "Sega • Dendy • Nintendo • Super Nintendo • Game Boy • Game Boy Color";
    /** Правило покупки и активации для обоих игроков. */
    static final String PURCHASE_RULE =
            "Для сетевой игры у обоих игроков должны быть покупка и активация выбранного " +
            "приложения в ZALRIMEX Маркете.";
    /**
     * Set once at the start of onCreate; text(), button() and the size choices read it, so none of
     * them may run before that assignment.
     */
    private boolean tv;
    /**
     * focusAndReveal uses its height to limit the revealed rectangle, and scrolls it to the top
     * when focus returns to the back button.
     */
    private ScrollView scroll;
    /**
     * Holds everything below the "more" button: the guide image, step cards, info panels and the
     * return button.
     */
    private LinearLayout details;
    /** Логические ряды фокуса в визуальном порядке. */
    private final List<List<View>> navigationRows = new ArrayList<>();
    /**
     * The step cards in creation order. feature() only collects them; onCreate registers them as
     * navigation rows after all three exist.
     */
    private final List<View> featureViews = new ArrayList<>();
    /** Запоминает выбранную колонку для вертикальных переходов. */
    private int preferredColumn;
    private View backControl;
    private View moreControl;
    private View overviewControl;
    /**
     * Target of the "more" button; assigned in onCreate before any click can reach its handler.
     */
    private View guideControl;
    /** Счётчик добавленных панелей. */
    private int panelCount;

    /**
     * Makes each view focusable, also in touch mode, and gives it a generated id if it has none.
     * It then appends all the views as one row. Call order alone defines the vertical order used
     * by moveControllerFocus. A view registered twice would be found in its last row, because the
     * lookup loop keeps overwriting its match.
     */
    private void navigationRow(View ... views) {
        for (View view : views) {
            if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
        navigationRows.add(Arrays.asList(views));
    }

    /** Иконка раздела; без PNG используется стандартная иконка. */
    static Drawable menuIcon(Context context) {
        // When art returns null (missing asset or a decode error), this falls back to
        // Retro.icon(context, 1).
        Bitmap bitmap = art(context, "netplay-icon.png", 128);
        return bitmap == null
                ? Retro.icon(context, 1)
                : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Декодирует asset, уменьшая его степенью двойки, пока ширина не меньше maxWidthPx. */
    static Bitmap art(Context context, String asset, int maxWidthPx) {
        // The first pass only reads the image bounds, so no pixels are allocated. The stream is
        // then reopened because that decode has consumed it. Any exception, including a missing
        // asset, yields null, and callers either hand null to setImageBitmap or check for it as
        // menuIcon does. Callers in this class pass positive widths (128 to 1920).
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open(asset)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving would still keep the width at or
            // above the limit. For example, width 4000 with limit 1600: 4000/2=2000 ≥ 1600 gives
            // 2, then 4000/4=1000 < 1600 stops, so the image is decoded 2000 px wide.
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidthPx) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = context.getAssets().open(asset)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        tv = DeviceProfile.isTv(this);
        // Only TV goes fullscreen; phones keep the system bars and instead get inset padding from
        // the listener below.
        if (tv) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // True on TV, on screens at least 600dp wide, or in landscape. It selects the larger
        // icons, the taller hero image, side-by-side step cards and the wide guide asset.
        boolean side = tv
                || getResources().getConfiguration().screenWidthDp >= 600
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = column();
        root.setBackground(Retro.background(this));
        root.setPadding(dp(tv ? 28 : 14), dp(tv ? 16 : 12), dp(tv ? 28 : 14), dp(8));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Adds the system bar insets to the phone base padding; these base values repeat the
            // phone values of the line above and must stay in step with them. On TV the padding is
            // left as set.
            if (!tv) view.setPadding(dp(14), dp(12) + insets.getSystemWindowInsetTop(),
                    dp(14), dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Кнопка «‹ Назад» фиксированной ширины, заголовок занимает остаток строки.
        backControl = button("‹ Назад", () -> finish());
        backControl.setTag("netplay:back");
        navigationRow(backControl);
        top.addView(backControl, new LinearLayout.LayoutParams(
                dp(116), dp(52)));
        // Нажатие срабатывает, только если палец отпущен внутри кнопки.
        backControl.setOnTouchListener((view, event) -> {
            boolean inside = event.getX() >= 0 && event.getY() >= 0
                    && event.getX() < view.getWidth() && event.getY() < view.getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    view.setPressed(inside);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Example: pressing, dragging outside (pressed becomes false), then returning
                    // inside (true again) and lifting still clicks; lifting while outside does
                    // nothing.
                    boolean perform = view.isPressed() && inside;
                    view.setPressed(false);
                    if (perform) view.performClick();
                    return true;
                default: return true;
            }
        });
        TextView title = text("Сетевая игра", tv ? 28 : 23, 0xffeac17a);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take whatever the 116dp back button leaves.
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = column();
        content.setPadding(0, dp(12), 0, dp(24));
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view all the height left under the top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ImageView hero = new ImageView(this);
        hero.setTag("netplay-hero-v2.webp");
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.setContentDescription("Сетевая игра. Играйте вместе — где бы вы ни были");
        // A failed decode leaves the hero empty rather than stopping the screen.
        hero.setImageBitmap(art(this, "netplay-hero-v2.webp", 1600));
        int heroHeight = side ? 156 : 128;
        // На низких экранах hero-кадр ниже.
        if (getResources().getConfiguration().screenHeightDp < 420) heroHeight = 96;
        content.addView(hero, new LinearLayout.LayoutParams(-1, dp(heroHeight)));

        LinearLayout available = column();
        available.setBackground(GameSkin.panel(this));
        available.setPadding(dp(22), dp(18), dp(22), dp(18));
        available.setTag("netplay:available-game");
        LinearLayout availableRow = new LinearLayout(this);
        availableRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView gameLogo = new ImageView(this);
        try {
            // getApplicationIcon throws when the package is not installed, so the catch shows the
            // section icon instead.
            gameLogo.setImageDrawable(getPackageManager().getApplicationIcon(
                    "com.example.dendysegaemu"));
        } catch (Exception e) { gameLogo.setImageDrawable(menuIcon(this)); }
        gameLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        gameLogo.setContentDescription("Sega / Dendy");
        LinearLayout.LayoutParams headerIconParams = new LinearLayout.LayoutParams(
                dp(side ? 86 : 68), dp(side ? 86 : 68));
        availableRow.addView(gameLogo, headerIconParams);
        LinearLayout availableText = column();
        availableText.setPadding(dp(14), 0, 0, 0);
        TextView availableTitle = text("Sega / Dendy", tv ? 28 : 24, 0xffffd58b);
        availableTitle.setTypeface(null, Typeface.BOLD);
        availableText.addView(availableTitle);
        availableText.addView(text("● Доступно для сетевой игры", tv ? 17 : 14, 0xff83e1b0));
        availableText.addView(text("Поединки и совместное прохождение вдвоём",
                tv ? 16 : 14, 0xffc3d7e1));
        availableRow.addView(availableText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        available.addView(availableRow);
        Button openSega = button("Выбрать игру и пригласить друга", this::openSega);
        GameSkin.style(openSega, true);
        openSega.setTag("netplay:rooms");
        // Each panel button gets a row of its own, so up and down step from panel to panel.
        navigationRow(openSega);
        LinearLayout.LayoutParams availableButton = new LinearLayout.LayoutParams(-1, dp(60));
        availableButton.topMargin = dp(12);
        available.addView(openSega, availableButton);
        LinearLayout.LayoutParams availableParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        availableParams.topMargin = dp(12);
        content.addView(available, availableParams);

        LinearLayout nintendoPanel = column();
        nintendoPanel.setTag("netplay:snes-game");
        nintendoPanel.setBackground(GameSkin.panel(this));
        nintendoPanel.setPadding(dp(22), dp(18), dp(22), dp(18));
        LinearLayout nintendoRow = new LinearLayout(this);
        nintendoRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView nintendoLogo = new ImageView(this);
        nintendoLogo.setImageBitmap(art(this, "netplay-snes-icon.webp", 192));
        nintendoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nintendoLogo.setContentDescription("Super Nintendo / NES");
        nintendoRow.addView(nintendoLogo, new LinearLayout.LayoutParams(
                dp(side ? 86 : 68), dp(side ? 86 : 68)));
        LinearLayout nintendoText = column();
        nintendoText.setPadding(dp(14), 0, 0, 0);
        TextView nintendoTitle = text("Super Nintendo / NES", tv ? 28 : 24, 0xffffd58b);
        nintendoTitle.setTypeface(null, Typeface.BOLD);
        nintendoText.addView(nintendoTitle);
        nintendoText.addView(text("● Доступно для сетевой игры", tv ? 17 : 14, 0xff83e1b0));
        nintendoText.addView(text("Поединки и совместное прохождение вдвоём",
                tv ? 16 : 14, 0xffc3d7e1));
        nintendoRow.addView(nintendoText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nintendoPanel.addView(nintendoRow);
        Button openNintendo = button("Выбрать игру и пригласить друга", () -> {
            try {
                // Tries the normal launcher intent first, then the TV launcher intent. If neither
                // exists, it opens MainActivity with an install hint.
                String pkg = NetplayApps.packageFor(NetplayApps.SNES);
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent == null) intent = getPackageManager()
                        .getLeanbackLaunchIntentForPackage(pkg);
                if (intent == null) {
                    startActivity(new Intent(this, MainActivity.class));
                    Toast.makeText(this, "Установите Super Nintendo / NES из Маркета",
                            Toast.LENGTH_LONG).show();
                } else startActivity(intent);
            } catch (Exception e) {
                // Any failure while starting the activity ends in this toast instead of a crash.
                Toast.makeText(this, "Не удалось открыть Super Nintendo / NES",
                        Toast.LENGTH_LONG).show();
            }
        });
        GameSkin.style(openNintendo, true);
        openNintendo.setTag("netplay:snes-rooms");
        navigationRow(openNintendo);
        LinearLayout.LayoutParams nintendoButton = new LinearLayout.LayoutParams(-1, dp(60));
        nintendoButton.topMargin = dp(12);
        nintendoPanel.addView(openNintendo, nintendoButton);
        LinearLayout.LayoutParams nintendoParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nintendoParams.topMargin = dp(12);
        content.addView(nintendoPanel, nintendoParams);

        LinearLayout n64Panel = column();
        n64Panel.setTag("netplay:n64-game");
        n64Panel.setBackground(GameSkin.panel(this));
        n64Panel.setPadding(dp(22), dp(18), dp(22), dp(18));
        LinearLayout n64Row = new LinearLayout(this);
        n64Row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView n64Logo = new ImageView(this);
        n64Logo.setImageBitmap(art(this, "netplay-n64-icon.webp", 192));
        n64Logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        n64Logo.setContentDescription("Nintendo 64");
        n64Row.addView(n64Logo, new LinearLayout.LayoutParams(
                dp(side ? 86 : 68), dp(side ? 86 : 68)));
        LinearLayout n64Text = column();
        n64Text.setPadding(dp(14), 0, 0, 0);
        TextView n64Title = text("Nintendo 64", tv ? 28 : 24, 0xffffd58b);
        n64Title.setTypeface(null, Typeface.BOLD);
        n64Text.addView(n64Title);
        n64Text.addView(text("● Доступно для сетевой игры", tv ? 17 : 14, 0xff83e1b0));
        n64Text.addView(text("Поединки и совместное прохождение вдвоём",
                tv ? 16 : 14, 0xffc3d7e1));
        n64Row.addView(n64Text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        n64Panel.addView(n64Row);
        Button openN64 = button("Выбрать игру и пригласить друга", () -> {
            try {
                // Same launch flow as the previous panel, with the package resolved from
                // NetplayApps.N64.
                String pkg = NetplayApps.packageFor(NetplayApps.N64);
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent == null) intent = getPackageManager()
                        .getLeanbackLaunchIntentForPackage(pkg);
                if (intent == null) {
                    startActivity(new Intent(this, MainActivity.class));
                    Toast.makeText(this, "Установите Nintendo 64 из Маркета",
                            Toast.LENGTH_LONG).show();
                } else startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Не удалось открыть Nintendo 64", Toast.LENGTH_LONG).show();
            }
        });
        GameSkin.style(openN64, true);
        openN64.setTag("netplay:n64-rooms");
        navigationRow(openN64);
        LinearLayout.LayoutParams n64Button = new LinearLayout.LayoutParams(-1, dp(60));
        n64Button.topMargin = dp(12);
        n64Panel.addView(openN64, n64Button);
        LinearLayout.LayoutParams n64Params = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        n64Params.topMargin = dp(12);
        content.addView(n64Panel, n64Params);

        LinearLayout lobbyRow = new LinearLayout(this);
        // Turns off baseline alignment so the button and the bell line up by their boxes rather
        // than by text baselines.
        lobbyRow.setBaselineAligned(false);
        Button openLobby = button("Гостевая · найти напарника",
                () -> startActivity(new Intent(this, LobbyActivity.class)));
        openLobby.setTag("netplay:lobby");
        lobbyRow.addView(openLobby, new LinearLayout.LayoutParams(0, dp(56), 1));
        EventBell bell = new EventBell(this);
        bell.setTag("netplay:events");
        lobbyRow.addView(bell, new LinearLayout.LayoutParams(dp(138), dp(56)));
        // The only row in onCreate with two views, so left and right move between these two and
        // update preferredColumn.
        navigationRow(openLobby, bell);
        content.addView(lobbyRow);
        // Кнопка перехода к пояснениям ниже.
        moreControl = button("Как начать матч ↓",
                () -> focusAndReveal(guideControl, View.FOCUS_DOWN));
        moreControl.setTag("netplay:more");
        navigationRow(moreControl);
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                -1, dp(54));
        moreParams.topMargin = dp(12);
        content.addView(moreControl, moreParams);

        details = column();
        details.setPadding(0, dp(12), 0, 0);
        content.addView(details);
        // The wide asset is decoded for 1920 px, the phone asset for 900 px.
        String guideAsset = side
                ? "netplay-guide-tv-v2.webp"
                : "netplay-guide-phone-v2.webp";
        ImageView guide = new ImageView(this);
        guideControl = guide;
        guide.setTag("netplay:guide");
        guide.setScaleType(ImageView.ScaleType.FIT_CENTER);
        guide.setAdjustViewBounds(true);
        guide.setImageBitmap(art(this, guideAsset, side ? 1920 : 900));
        guide.setContentDescription("1. Выберите игру. 2. Пригласите друга. 3. Играйте вместе.");
        // A focus frame plus its own row let the D-pad stop on the guide image even though it is
        // not clickable.
        focusPanel(guide);
        navigationRow(guide);
        details.addView(guide, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout features = new LinearLayout(this);
        features.setOrientation(side ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        features.setBaselineAligned(false);
        LinearLayout.LayoutParams featureRowParams = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        featureRowParams.topMargin = dp(12);
        details.addView(features, featureRowParams);
        // The last argument becomes the card's tag suffix and decides its left margin in the wide
        // layout.
        feature(features, "01  Выберите игру",
                "Откройте карточку игры с режимом двух игроков в Sega / Dendy, "
                        + "Super Nintendo / NES или Nintendo 64 и нажмите "
                        + "«Сетевая игра».", side, 0);
        feature(features, "02  Пригласите друга",
                "Добавьте друг друга в Маркете. Выберите друга в комнате; "
                        + "он сможет открыть её из приглашения.", side, 1);
        feature(features, "03  Играйте вместе",
                "Друг принимает приглашение. После автоматической проверки "
                        + "синхронизации начинается матч.", side, 2);
        // Wide: one row of three cards, navigated left and right. Narrow: the stacked cards get
        // one row each, so up and down step through them.
        if (side) {
            navigationRow(featureViews.toArray(new View[0]));
        } else {
            for (View view : featureViews) navigationRow(view);
        }

        // panel() registers each panel as its own row, so these keep their place in the vertical
        // order.
        panel(details, "Что нужно для матча",
                PURCHASE_RULE + " Оба игрока используют одинаковый файл игры. "
                        + "Приглашение видно в открытом Маркете или библиотеке эмулятора.");
        panel(details, "Следующие системы · в разработке",
                SYSTEMS + ". Sega / Dendy, Super Nintendo / NES и Nintendo 64 уже "
                        + "подключены. Другие ядра и чат появятся позже.");
        // Sends focus back to the top bar; focusAndReveal then scrolls the content to its start.
        Button overview = button("↑ К доступным играм",
                () -> focusAndReveal(backControl, View.FOCUS_UP));
        overviewControl = overview;
        overview.setTag("netplay:overview");
        navigationRow(overview);
        details.addView(overview, new LinearLayout.LayoutParams(-1, dp(54)));
        setContentView(root);
        // Only TV gets an initial focus; on touch devices the first D-pad press lands on the back
        // button through moveControllerFocus.
        if (tv) backControl.requestFocus();
    }

    /** Запускает Sega / Dendy или открывает Маркет, если приложение не установлено. */
    private void openSega() {
        try {
            String packageName = "com.example.dendysegaemu";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) intent = getPackageManager()
                    .getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) {
                Toast.makeText(this, "Установите Sega / Dendy в разделе «Магазин»",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                return;
            }
            startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть Sega / Dendy", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both key down and key up of an arrow are consumed, so the default focus search never runs.
     * Focus moves only on down events, and a held key repeats them. Every other key goes to the
     * superclass.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // D-pad перемещает фокус по собственным рядам навигации.
        int direction = 0;
        if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            direction = View.FOCUS_DOWN;
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            direction = View.FOCUS_UP;
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            direction = View.FOCUS_LEFT;
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            direction = View.FOCUS_RIGHT;
        }
        if (direction != 0 && !navigationRows.isEmpty()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) moveControllerFocus(direction);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Finds the focused view's row and column by a full scan; if a view occurs twice, the last
     * match wins.
     */
    @Override protected boolean moveControllerFocus(int direction) {
        if (navigationRows.isEmpty()) return super.moveControllerFocus(direction);
        View focused = getWindow().getDecorView().findFocus();
        int row = -1;
        int column = 0;
        for (int r = 0; r < navigationRows.size(); r++) {
            for (int c = 0; c < navigationRows.get(r).size(); c++) {
                if (navigationRows.get(r).get(c) == focused) {
                    row = r;
                    column = c;
                }
            }
        }
        // Стартовый переход именно в Назад, а не в первый view дерева/лобби.
        if (row < 0) {
            focusAndReveal(backControl, direction);
            return true;
        }
        List<View> currentRow = navigationRows.get(row);
        // Horizontal moves are clamped inside the row. preferredColumn changes only in rows with
        // several views, so passing through single-view rows keeps the column.
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            int nextColumn = constrain(column + (direction == View.FOCUS_RIGHT ? 1 : -1),
                    currentRow.size());
            if (currentRow.size() > 1) preferredColumn = nextColumn;
            column = nextColumn;
        } else {
            // Vertical moves stop at the first and last rows without wrapping. The column becomes
            // the preferred one, limited by the new row's size. Example: from the bell (column 1)
            // down to "more" gives min(1,0)=0, and moving back up gives min(1,1)=1, returning to
            // the bell.
            int nextRow = constrain(row + (direction == View.FOCUS_UP ? -1 : 1),
                    navigationRows.size());
            column = Math.min(preferredColumn, navigationRows.get(nextRow).size() - 1);
            row = nextRow;
        }
        focusAndReveal(navigationRows.get(row).get(column), direction);
        return true;
    }

    /**
     * Clamps into 0..count-1; callers pass the sizes of non-empty lists, so the result is a valid
     * index.
     */
    private static int constrain(int value, int count) {
        if (value < 0) return 0;
        if (value >= count) return count - 1;
        return value;
    }

    private void focusAndReveal(View view, int direction) {
        // Guards the case where the target field has not been assigned yet.
        if (view == null) return;
        view.requestFocus(direction);
        // The back button sits above the scroll view, so asking for its rectangle would not scroll
        // the content; scrolling to 0 shows the top instead.
        if (view == backControl) scroll.scrollTo(0, 0);
        else view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(),
                Math.min(view.getHeight(), scroll.getHeight())), true);
    }

    /**
     * Builds a step card and adds it to featureViews without registering a navigation row;
     * onCreate does that once all cards exist.
     */
    private void feature(LinearLayout parent, String title, String body, boolean wide, int order) {
        LinearLayout item = column();
        item.setBackground(GameSkin.panel(this));
        item.setPadding(dp(16), dp(16), dp(16), dp(18));
        focusPanel(item);
        item.setContentDescription(title + ". " + body);
        item.setTag("netplay:feature:" + order);
        featureViews.add(item);
        TextView head = text(title, tv ? 20 : 19, 0xffeac17a);
        head.setTypeface(null, Typeface.BOLD);
        item.addView(head);
        TextView bodyText = text(body, tv ? 17 : 16, 0xfff3f6ec);
        bodyText.setPadding(0, dp(10), 0, 0);
        item.addView(bodyText);
        // В узкой раскладке карточки идут друг под другом во всю ширину,
        // в широкой — в один ряд равными долями.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                wide ? 0 : -1, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0);
        // Wide example: card 0 gets no gap, cards 1 and 2 get 12dp each to their left. Narrow
        // cards get a bottom gap instead.
        if (wide && order > 0) params.leftMargin = dp(12);
        if (!wide) params.bottomMargin = dp(10);
        parent.addView(item, params);
    }

    /**
     * Unlike feature(), this registers the panel as a navigation row at once, so calling order
     * sets its vertical position.
     */
    private void panel(LinearLayout parent, String title, String body) {
        LinearLayout item = column();
        item.setBackground(GameSkin.panel(this));
        item.setPadding(dp(18), dp(16), dp(18), dp(18));
        focusPanel(item);
        item.setContentDescription(title + ". " + body);
        // Numbering starts at 3, after the card tags 0 to 2: the first panel becomes 3, the second
        // 4.
        item.setTag("netplay:panel:" + (panelCount++ + 3));
        navigationRow(item);
        TextView head = text(title, tv ? 22 : 19, 0xffeac17a);
        head.setTypeface(null, Typeface.BOLD);
        item.addView(head);
        TextView bodyText = text(body, tv ? 18 : 16, 0xfff3f6ec);
        bodyText.setPadding(0, dp(8), 0, 0);
        item.addView(bodyText);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(item, params);
    }

    /** Рамка появляется только у панели в фокусе. */
    private void focusPanel(View panel) {
        panel.setFocusable(true);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setCornerRadius(dp(18));
        normal.setStroke(dp(2), 0xffffe2a0);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, normal);
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        panel.setForeground(states);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * setTextSize with one argument takes sp. The extra line spacing is the dp value converted to
     * pixels.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    /**
     * Minimum width 0 lets the fixed 116dp back button be narrower than a default button. Panel
     * buttons get a second GameSkin.style call with true after this one.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(tv ? 17 : 15);
        button.setMinimumWidth(0);
        GameSkin.style(button, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 14dp is 38.5 and becomes 39.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
