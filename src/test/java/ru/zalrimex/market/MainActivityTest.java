/*
 * Robolectric tests of the store's main screen: catalog cards and their buttons, the store's own
 * update card, catalog source fallback, section switching and the side menu, settings switches,
 * D-pad focus, and the welcome and notification-offer dialogs. Each test drives MainActivity
 * against the MarketServer from Device.server(), whose failing set lets a test take catalog
 * sources down. What a card offers depends on what the package manager reports, and install()
 * shapes that; EventsTest and RulesTest use it too. The setup marks the what's-new dialog as seen
 * so it does not cover the screen, except in the test that clears that preference.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MarketServer server;

    @Before public void standIns() {
        server = Device.server();
        // The what's-new dialog has been acknowledged on this device.
        Device.context().getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putInt("acknowledged_market_version", 45).commit();
    }

    /**
     * Registers an installed package with Robolectric's shadow package manager. versionName and
     * versionCode are what the store compares with the catalog. Only when launcher is true is a
     * packageName + ".Game" activity added with a MAIN/LAUNCHER filter, so a launch intent for the
     * package resolves; without it the package counts as installed but cannot be started.
     */
    static void install(String packageName, String versionName, long versionCode, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(Device.context().getPackageManager()).installPackage(info);
        if (launcher) {
            ComponentName game = new ComponentName(packageName, packageName + ".Game");
            shadowOf(Device.context().getPackageManager()).addActivityIfNotPresent(game);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(Device.context().getPackageManager()).addIntentFilterForActivity(game, filter);
        }
    }

    private static MainActivity store() {
        // The catalog loads in the background; the appearance of a title from the served catalog
        // signals that the cards are on screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> Device.text(activity, "Nintendo 64") != null);
        return activity;
    }

    /**
     * Each card's main button carries the tag "primary:" plus the catalog id; the cast relies on
     * that view being a Button.
     */
    private static Button primary(MainActivity activity, String id) {
        return (Button) activity.getWindow().getDecorView().findViewWithTag("primary:" + id);
    }

    @Test public void storeShowsEachAppWithItsButtonAndOpensUpdateActivity() throws Exception {
        // The three installs give three states: a launchable 9.9.3 copy, a 9.9.1 copy with no
        // launcher, and a 1.0 copy outside the allowed 9.9 versions, which brings the version
        // warning and a reinstall button.
        install("com.example.dendysegaemu", "9.9.3", 993, true);
        install("com.nintendoitpti", "9.9.1", 991, false);
        install("ru.zalrimex.nintendo64.yookassa", "1.0", 7, false);
        MainActivity activity = store();
        assertNotNull(Device.text(activity, "Сохранения и геймпады"));
        // The price text is absent while the trial line is shown.
        assertEquals(null, Device.text(activity, "99 ₽"));
        assertNotNull(Device.text(activity, "10 минут бесплатно"));
        assertEquals("Играть", primary(activity, "dendy-sega").getText().toString());
        primary(activity, "dendy-sega").performClick();
        assertEquals("com.example.dendysegaemu", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        assertEquals("Обновить", primary(activity, "super-nintendo").getText().toString());
        primary(activity, "super-nintendo").performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("com.nintendoitpti", new JSONObject(update.getStringExtra("app")).getString("packageName"));
        // The default given to getBooleanExtra is the opposite of the expected value, so the
        // assertion only holds if the extra was really set to false; the reinstall check below
        // uses the same approach.
        assertFalse(update.getBooleanExtra("reinstall", true));

        assertNotNull(Device.text(activity, GameVersionPolicy.WARNING));
        Device.click(activity, "Переустановить");
        Intent reinstall = shadowOf(activity).getNextStartedActivity();
        assertTrue(reinstall.getBooleanExtra("reinstall", false));
        assertEquals("ru.zalrimex.nintendo64.yookassa", new JSONObject(reinstall.getStringExtra("app")).getString("packageName"));

        // A game that is not installed is downloaded as a reinstall: there is no older copy to update.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.dendysegaemu");
        // The screen is rebuilt so the cards read the package manager again after the delete.
        activity = store();
        assertEquals("Скачать", primary(activity, "dendy-sega").getText().toString());
        primary(activity, "dendy-sega").performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reinstall", false));
    }

    @Test public void marketUpdateCardOpensUpdateActivityForTheMarket() throws Exception {
        MainActivity activity = store();
        // The served catalog offers store version 0.4.39; its card opens UpdateActivity with that
        // entry as the "app" JSON, whose versionCode is 46.
        assertNotNull(Device.text(activity, "Доступно обновление Маркета 0.4.39"));
        Device.click(activity, "Обновить Маркет");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(46, new JSONObject(update.getStringExtra("app")).getLong("versionCode"));
    }

    @Test public void catalogComesFromTheNextSourceWhenTheFirstFailsAndRetriesWhenAllFail() {
        // Sources are tried in the order S3, PROXY, SITE; with only the first failing, the catalog
        // still loads from the next one.
        server.failing.add(MarketServer.S3 + "catalog.json");
        try {
            assertNotNull(Device.text(store(), "Sega / Dendy"));
            server.failing.add(MarketServer.PROXY + "catalog.json");
            server.failing.add(MarketServer.SITE + "catalog.json");
            // With every source failing, a fresh screen shows the all-sources-unavailable message
            // and a retry button; clearing the failures and pressing retry loads the catalog in
            // the same activity.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Device.waitFor(() -> Device.text(activity, "Все источники каталога недоступны") != null);
            server.failing.clear();
            Device.click(activity, "Повторить");
            Device.waitFor(() -> Device.text(activity, "Nintendo 64") != null);
        } finally {
            // Clearing in finally keeps the failures from outliving this test even when an
            // assertion throws.
            server.failing.clear();
        }
    }

    @Test public void sectionExtraAndMenuSwitchSectionsAndOpenTheOtherScreens() {
        // The "section" extra picks the visible section at start; 3 is settings, which shows the
        // installed store version.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Device.context(), MainActivity.class).putExtra("section", 3)).setup();
        MainActivity activity = controller.get();
        assertNotNull(Device.text(activity, "Версия 0.4.38"));
        // newIntent on the running activity switches to section 1, the installed-apps list, which
        // is empty because nothing was installed.
        controller.newIntent(new Intent(Device.context(), MainActivity.class).putExtra("section", 1));
        Device.waitFor(() -> Device.text(activity, "Приложения из каталога ещё не установлены") != null);
        // Each menu label is paired with the activity it must start; the loop clicks each label
        // and checks the next started activity.
        String[][] screens = {{"Аккаунт", AccountActivity.class.getName()}, {"Друзья", FriendsActivity.class.getName()},
                {"Сетевая игра", NetplayActivity.class.getName()}, {"Розыгрыш", GiveawayActivity.class.getName()}};
        for (String[] screen : screens) {
            Device.click(activity, screen[0]);
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        Button giveaway = activity.getWindow().getDecorView().findViewWithTag("menu:6");
        // The giveaway entry, tagged "menu:6", has an icon in the left compound drawable slot.
        assertNotNull(giveaway.getCompoundDrawables()[0]);
        Device.click(activity, "Магазин");
        Device.waitFor(() -> Device.text(activity, "Nintendo 64") != null);
    }

    @Test public void settingsWriteTheirKeys() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Device.context(), MainActivity.class).putExtra("section", 3)).setup().get();
        // Every Switch is flipped once, so each assertion below checks the reverse of its default:
        // wifi_only goes from true to false, notifications from false to true and sound from true
        // to false.
        for (View view : Device.all(activity.getWindow().getDecorView()))
            if (view instanceof Switch) ((Switch) view).toggle();
        Context context = Device.context();
        assertFalse(context.getSharedPreferences("market", Context.MODE_PRIVATE).getBoolean("wifi_only", true));
        assertTrue(context.getSharedPreferences("community_settings", Context.MODE_PRIVATE).getBoolean("notifications", false));
        assertFalse(context.getSharedPreferences("community_settings", Context.MODE_PRIVATE).getBoolean("sound", true));
        // Turning notifications on also schedules CommunityJob under its ID in JobScheduler.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(CommunityJob.ID));
        Device.click(activity, "Пользовательское соглашение");
        assertEquals(LegalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void dpadMovesBetweenMenuAndSection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Device.context(), MainActivity.class).putExtra("section", 3)).setup().get();
        // Leaving touch mode and draining the main looper makes views focusable as on a D-pad
        // device, so requestFocus can succeed.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        View settings = activity.getWindow().getDecorView().findViewWithTag("menu:3");
        assertTrue(settings.requestFocus());
        // DPAD_RIGHT from the settings menu entry moves into the section, where the first focus
        // target is a Switch.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        View content = activity.getWindow().getDecorView().findFocus();
        assertTrue(content instanceof Switch);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(activity.getWindow().getDecorView().findFocus() != content);
        // DPAD_LEFT from inside the section returns focus to the same menu entry it came from, not
        // just to any menu item.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertSame(settings, activity.getWindow().getDecorView().findFocus());
    }

    @Test public void welcomeDialogComesFirstThenTheNotificationOffer() throws Exception {
        // Clearing the welcome preferences undoes the setup, so the what's-new dialog shows again.
        Device.context().getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().clear().commit();
        Device.signIn("offer@example.com");
        install("com.google.android.gms", "1", 1, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notification offer stays hidden while the welcome dialog is up and appears only
        // after the welcome is confirmed.
        assertEquals(null, Device.text(activity, "Не пропустите приглашение!"));
        Device.click(activity, "Отлично, продолжить!");
        Device.click(activity, "Включить");
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        // Accepting the offer opens EventsActivity with enablePush, the extra that turns
        // notifications on there.
        assertTrue(events.getBooleanExtra("enablePush", false));
    }
}
