/*
 * Builds the launcher's two-column screen: a menu column and a scrolling section, both handed to
 * SectionLayout. Menu clicks go through select, which launches separate activities for some
 * targets. For the store, installed apps and settings, select sets current and redraws through
 * show. show counts loads, restyles the menu and builds either the settings card or a catalog
 * list. The catalog is fetched on the io thread and posted back to the main thread, where results
 * from a superseded load are dropped. onResume always calls show, so returning rebuilds the
 * section.
 */
package ru.zalrimex.market;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher screen: the section menu beside the store, the installed apps and the settings.
 * The other menu entries open their own activities; the "section" extra picks the section.
 */
public class MainActivity extends ControllerActivity {
    /** Menu entries in AccountActivity.showSections' order; each target is the section it opens. */
    private static final String[] TITLES = {"Магазин", "Приложения", "Аккаунт", "Друзья", "Сетевая игра", "Розыгрыш", "Настройки"};
    /**
     * Index i pairs TITLES[i] with a target. For example, the fourth title, «Друзья», maps to 5
     * and opens FriendsActivity, and the last, «Настройки», maps to 3, the settings section.
     */
    private static final int[] TARGETS = {0, 1, 2, 5, 4, 6, 3};
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the catalog load and the icon downloads run one after another in the
     * order queued; onDestroy interrupts it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private AccountClient account;
    private SectionLayout layout;
    private LinearLayout content;
    private ScrollView section;
    private final Button[] items = new Button[TARGETS.length];
    /**
     * resumed keeps select from drawing before onResume; onResume draws the chosen section itself.
     */
    private boolean tv, resumed;
    /** The shown section: 0 store, 1 installed apps, 3 settings. */
    private int current;
    /** Counts section loads, so a result that arrives after another load started is dropped. */
    private int loads;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        account = new AccountClient(this);
        tv = DeviceProfile.isTv(this);
        // wide is true on TV or at 600 dp and wider. It picks the 230 dp menu, larger text and
        // wider section padding over the 136 dp compact layout.
        boolean wide = tv || getResources().getConfiguration().screenWidthDp >= 600;
        layout = new SectionLayout(this);
        layout.setBackground(Retro.background(this));
        layout.setPadding(dp(tv ? 28 : 8), dp(tv ? 20 : 8), dp(tv ? 28 : 8), 0);
        // Off TV, the padding is recomputed from the system bar insets; the bottom gets only the
        // inset, since content pads its own bottom.
        if (!tv) layout.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(8), dp(8) + insets.getSystemWindowInsetTop(), dp(8), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        ScrollView menuScroll = new ScrollView(this);
        menuScroll.addView(menu);
        layout.addView(menuScroll, new LinearLayout.LayoutParams(dp(wide ? 230 : 136), -1));
        for (int i = 0; i < TARGETS.length; i++) {
            final int target = TARGETS[i];
            Button item = new Button(this);
            item.setText(TITLES[i]);
            item.setTextSize(wide ? 18 : 13);
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            GameSkin.style(item, false);
            // Targets 6, 5 and 4 use their screens' own artwork; the rest take the built-in icon
            // for their target number.
            Drawable icon = target == 6 ? GiveawayActivity.menuIcon(this) : target == 5 ? FriendsActivity.menuIcon(this)
                    : target == 4 ? NetplayActivity.menuIcon(this) : Retro.icon(this, target);
            icon.setBounds(0, 0, dp(wide ? 30 : 22), dp(wide ? 30 : 22));
            item.setCompoundDrawables(icon, null, null, null);
            item.setCompoundDrawablePadding(dp(wide ? 12 : 6));
            item.setFocusable(true);
            item.setTag("menu:" + target);
            item.setOnClickListener(v -> select(target));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(wide ? 60 : 54));
            params.topMargin = dp(4);
            menu.addView(item, params);
            items[i] = item;
        }
        section = new ScrollView(this);
        section.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(wide ? 20 : 8), dp(4), dp(wide ? 12 : 4), dp(24));
        section.addView(content);
        // Zero width with weight 1 lets the section take all the width the menu leaves.
        layout.addView(section, new LinearLayout.LayoutParams(0, -1, 1));
        layout.menu = menu;
        layout.section = section;
        setContentView(layout);
        // resumed is still false here, so for the store, apps or settings this only records
        // current, and onResume draws it. Targets 2, 4, 5 and 6 start their activities and leave
        // current at 0.
        select(getIntent().getIntExtra("section", 0));
        // The notification offer waits for the what's-new dialog, or comes at once without it.
        if (NetplayWelcome.showIfNeeded(this, () -> PushRegistration.offer(this)) == null) PushRegistration.offer(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets later getIntent calls see the new extras. Without a section extra, the
        // shown section is kept.
        setIntent(intent);
        select(intent.getIntExtra("section", current));
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        show();
    }

    @Override public void onPause() { resumed = false; super.onPause(); }

    /**
     * Removing pending callbacks drops any posted catalog or icon results; shutdownNow interrupts
     * the io thread.
     */
    @Override public void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }

    /** Account, Friends, Netplay and the giveaway open their screens; the rest fill the section. */
    private void select(int target) {
        if (target == 2) startActivity(new Intent(this, AccountActivity.class));
        else if (target == 5) startActivity(new Intent(this, FriendsActivity.class));
        else if (target == 4) startActivity(new Intent(this, NetplayActivity.class));
        else if (target == 6) startActivity(new Intent(this, GiveawayActivity.class));
        else {
            current = target;
            if (resumed) show();
        }
    }

    private void show() {
        // Increasing loads invalidates any catalog load in flight. For example, a load that
        // captured 4 sees 5 after the user switches sections, and discards its result.
        loads++;
        content.removeAllViews();
        section.scrollTo(0, 0);
        for (int i = 0; i < TARGETS.length; i++) {
            // The shown section's item gets the selected style and becomes the layout's
            // menuSelection; every other item gets the unselected menu background.
            GameSkin.style(items[i], TARGETS[i] == current);
            if (TARGETS[i] == current) layout.menuSelection = items[i];
            else items[i].setBackground(GameSkin.menu(this, false));
        }
        if (current == 3) settings();
        else catalog(current == 1);
    }

    private void catalog(boolean installedOnly) {
        content.addView(heading(installedOnly ? "Приложения" : "Магазин"));
        TextView status = label("Загружаем каталог…", 16, 0xffc5d5e0);
        content.addView(status);
        // The number of this load, checked again on the main thread before anything is drawn.
        int load = loads;
        io.execute(() -> {
            try {
                // catalog.json is read from the S3 base address as UTF-8. The same text yields
                // both the app list and the Market's own entry, which is used to offer its update.
                String json = new String(Catalog.fetchCatalog(DownloadSources.S3 + "catalog.json"), StandardCharsets.UTF_8);
                List<Catalog.App> apps = Catalog.parse(json);
                Catalog.App self = Catalog.marketUpdate(json);
                // Without a profile the cards show the purchase status as unavailable.
                JSONObject profile = null;
                // A failed profile request is ignored, so the catalog still shows.
                if (account.loggedIn()) try { profile = account.getProfile(); } catch (Exception ignored) {}
                // A final copy, since the posted lambda cannot capture the reassigned profile.
                JSONObject loaded = profile;
                main.post(() -> { if (load == loads && !isDestroyed()) cards(status, apps, self, loaded, installedOnly); });
            } catch (Exception error) {
                // On failure, the exception's message replaces the status, and a focused retry
                // button runs show, which starts a new load.
                main.post(() -> {
                    if (load != loads || isDestroyed()) return;
                    status.setText(error.getMessage());
                    Button retry = button("Повторить", true, this::show);
                    content.addView(retry);
                    retry.requestFocus();
                });
            }
        });
    }

    private void cards(TextView status, List<Catalog.App> apps, Catalog.App self, JSONObject profile, boolean installedOnly) {
        status.setText(installedOnly ? "Приложения из каталога на этом устройстве" : "Игры и приложения ZALRIMEX Маркета");
        // The update card appears only when the catalog's Market version code is above this
        // build's.
        if (self != null && self.versionCode > BuildConfig.VERSION_CODE) {
            LinearLayout card = card();
            card.addView(label("Доступно обновление Маркета " + self.versionName, 20, 0xffffd58b));
            card.addView(label("Установлена версия " + BuildConfig.VERSION_NAME, 15, 0xffc5d5e0));
            card.addView(button("Обновить Маркет", true, () -> update(self, false)));
            content.addView(card);
        }
        boolean expanded = MarketPreview.visible(this);
        int shown = 0;
        for (Catalog.App app : apps) {
            PackageInfo installed = GameVersionPolicy.installed(getPackageManager(), app.packageName);
            // In the installed apps section, catalog apps not installed here are skipped; shown
            // counts the added cards for the empty message below.
            if (installedOnly && installed == null) continue;
            shown++;
            // fresh says whether a profile was loaded at all. product stays null both without a
            // profile and when the profile lacks this app.
            content.addView(card(app, installed, product(profile, app.productId), profile != null, expanded));
        }
        if (shown == 0) content.addView(label(installedOnly ? "Приложения из каталога ещё не установлены. Выберите игру в разделе «Магазин»."
                : "Каталог пуст.", 16, 0xffc5d5e0));
    }

    /**
     * Returns the first product whose id equals productId. It returns null without a profile,
     * without a products array, or when nothing matches.
     */
    private static JSONObject product(JSONObject profile, String productId) {
        JSONArray products = profile == null ? null : profile.optJSONArray("products");
        if (products != null) for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && productId.equals(product.optString("id"))) return product;
        }
        return null;
    }

    private LinearLayout card(Catalog.App app, PackageInfo installed, JSONObject product, boolean fresh, boolean expanded) {
        LinearLayout card = card();
        card.setTag("app:" + app.id);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_market);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        head.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
        // The built-in market icon stays until the downloaded bytes decode to a bitmap; an empty
        // iconUrl skips the download.
        if (!app.iconUrl.isEmpty()) io.execute(() -> {
            try {
                byte[] bytes = Catalog.fetch(app.iconUrl, 1024 * 1024);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) main.post(() -> icon.setImageBitmap(bitmap));
            } catch (Exception ignored) {
                // The market icon stays.
            }
        });
        TextView name = label(app.name, tv ? 24 : 21, 0xffffd58b);
        name.setTypeface(null, Typeface.BOLD);
        name.setPadding(dp(12), 0, 0, 0);
        head.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(head);
        card.addView(label("Версия " + app.versionName + (app.ageRating.isEmpty() ? "" : " · " + app.ageRating), 14, 0xff83cbd1));
        card.addView(label(AppPresentation.description(app.description, expanded), 16, 0xffe5edf0));
        // capacity and used read as 0 when no product matched.
        int capacity = product == null ? 0 : product.optInt("capacity");
        card.addView(label(AppPresentation.license(account.loggedIn(), fresh, capacity,
                product == null ? 0 : product.optInt("used")), 14, 0xffbccdd5));
        // An incompatible installed version gets a warning and a reinstall button instead of the
        // primary action, and the card ends there.
        if (GameVersionPolicy.incompatible(app.packageName, installed)) {
            card.addView(label(GameVersionPolicy.WARNING, 15, 0xffff9898));
            card.addView(button("Переустановить", true, () -> update(app, true)));
            return card;
        }
        // Uses the long version code on API 28 and above and the int one before that; it is 0 when
        // the app is not installed.
        @SuppressWarnings("deprecation") long version = installed == null ? 0 : Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode;
        // For example, installed 12 against catalog 14 means an update; an equal or higher
        // installed version means none.
        boolean hasUpdate = installed != null && version < app.versionCode;
        String primary = AppPresentation.primary(installed != null, hasUpdate, capacity > 0);
        Button button = button(primary, true, () -> {
            // Only the «Играть» label plays the installed package. Any other label opens the
            // update screen, with the reinstall extra true when nothing is installed.
            if ("Играть".equals(primary)) play(installed.packageName); else update(app, installed == null);
        });
        button.setTag("primary:" + app.id);
        card.addView(button);
        return card;
    }

    private void update(Catalog.App app, boolean reinstall) {
        try {
            // The app is passed as the JSON from Catalog.updateJson. Any failure while building
            // the intent or starting the activity shows a toast instead.
            startActivity(new Intent(this, UpdateActivity.class).putExtra("app", Catalog.updateJson(app)).putExtra("reinstall", reinstall));
        } catch (Exception error) {
            Toast.makeText(this, "Не удалось открыть загрузку", Toast.LENGTH_LONG).show();
        }
    }

    /** The launcher intent first, then the leanback one for TV-only apps. */
    private void play(String packageName) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) launch = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launch != null) startActivity(launch);
        else Toast.makeText(this, "Не удалось открыть игру", Toast.LENGTH_LONG).show();
    }

    private void settings() {
        content.addView(heading("Настройки"));
        LinearLayout card = card();
        // These switches reuse EventsActivity.setting, so they share their preference files and
        // keys with the events screen; wifi_only defaults to on.
        EventsActivity.setting(this, card, "Загружать только по Wi‑Fi", "market", "wifi_only", true, null);
        EventsActivity.setting(this, card, "Уведомления о приглашениях и откликах", "community_settings",
                "notifications", false, () -> EventsActivity.notificationsChanged(this));
        EventsActivity.setting(this, card, "Звук событий", "community_settings", "sound", true, null);
        content.addView(card);
        content.addView(button("Пользовательское соглашение", false, () -> startActivity(new Intent(this, LegalActivity.class))));
        content.addView(label("Версия " + BuildConfig.VERSION_NAME, 14, 0xffa2afc4));
    }

    private TextView heading(String text) {
        TextView view = label(text, tv ? 30 : 25, 0xffffb547);
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Each card spans the width with a 12 dp top margin. The params are set on the card itself, so
     * callers can add it without passing params.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(GameSkin.panel(this));
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(tv ? 18 : 16);
        button.setMinHeight(dp(54));
        button.setFocusable(true);
        GameSkin.style(button, primary);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) { return GameSkin.dp(this, value); }
}
