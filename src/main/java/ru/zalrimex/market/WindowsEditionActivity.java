/*
 * Builds, entirely in code, a scrollable screen about a desktop edition: a back button, a title, a
 * banner, five text panels and two buttons aimed at one web address. The site button opens that
 * address in a browser, and if no app can take the intent it falls back to a dialog showing the
 * address as a QR code. onCreate stores a TV flag once, and the layout code reads it to choose
 * larger padding, banner height and text sizes. Small helpers create columns, text views and
 * styled buttons, and convert dp units through GameSkin.dp.
 */
package ru.zalrimex.market;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public final class WindowsEditionActivity extends ControllerActivity {
    /**
     * The browser intent and the QR code both use this constant, so they always point to the same
     * page.
     */
    static final String WEBSITE = "https://license.market.example/pc/";
    /**
     * Set at the start of onCreate, before any panel is built, because panel reads it to pick its
     * text sizes.
     */
    private boolean tv;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv = DeviceProfile.isTv(this);
        LinearLayout root = column();
        // Horizontal padding is 32 dp on a TV and 16 dp elsewhere.
        root.setPadding(dp(tv ? 32 : 16), dp(16), dp(tv ? 32 : 16), dp(24));
        root.setBackground(Retro.background(this));
        // Only on non-TV devices, this padding is replaced with 16 dp plus the status-bar inset at
        // the top and 24 dp plus the bottom inset, so content stays clear of the system bars.
        // Returning the insets passes them on unchanged.
        if (!tv) root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(dp(16), dp(16) + insets.getSystemWindowInsetTop(), dp(16),
                    dp(24) + insets.getSystemWindowInsetBottom()); return insets;
        });
        // fillViewport stretches the column to at least the screen height, and the ScrollView lets
        // the long panels scroll.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root);
        setContentView(scroll);
        Button back = button("‹ Назад", this::finish); root.addView(back);
        root.addView(text("Pixel Маркет · версия для ПК", tv ? 30 : 25, 0xFFFFD58B));
        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.pc_banner);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setAdjustViewBounds(true);
        banner.setContentDescription("Pixel Маркет для Windows: Sega / Dendy, Super Nintendo / NES и Nintendo 64");
        // Full width with a fixed height of 280 dp on a TV or 200 dp elsewhere; FIT_CENTER scales
        // the image to fit inside that box.
        root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tv ? 280 : 200)));
        panel(root, "Доступные приложения",
                "Sega / Dendy, Super Nintendo / NES и Nintendo 64. Управление клавиатурой и геймпадами, сохранения, фильтры изображения и игра вдвоём за одним ПК. Сетевая игра на Windows пока недоступна.");

        panel(root, "Что нужно для запуска",
                "Windows 10 или Windows 11, 64-разрядная система x64. Виртуализация и эмулятор Android не требуются. Установщик с тремя игровыми пакетами занимает 1,74 ГБ; отдельно установленным приложениям потребуется дополнительное место. Скорость Nintendo 64 зависит от мощности компьютера.");

        panel(root, "Аккаунт, покупки и устройства",
                "Войдите на ПК с той же почтой, что и в Android-Маркете. Уже купленные в Маркете приложения доступны по общей лицензии. ПК занимает одно место в лимите устройств соответствующего приложения. Покупка одного приложения не открывает остальные. Покупки из RuStore и других систем не переносятся.");

        panel(root, "Условия скачивания",
                "Скачать ПК-версию можно после подтверждения почты аккаунта, в котором есть хотя бы одна покупка в Pixel Маркете. Если аккаунта или покупки нет — зарегистрируйтесь в Android-Маркете и приобретите приложение внутри него. Просмотр этого раздела доступен всем, без входа.");

        panel(root, "Как скачать",
                "Откройте market.example на компьютере и нажмите «Скачать для Windows». На странице скачивания подтвердите почту кодом из письма. Проверка почты для скачивания не занимает место в лимите устройств. Установите Маркет, войдите в аккаунт и выберите приложение.");

        Button site = button("Открыть страницу ПК-версии", () -> {
            // If no installed app handles the view intent, ActivityNotFoundException is thrown and
            // the QR dialog is shown instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE))); }
            catch (ActivityNotFoundException ignored) { showQr(); }
        });
        root.addView(site);
        root.addView(button("Показать QR-код сайта", this::showQr));
        // Initial focus on the back button, so D-pad or controller navigation starts at the top.
        back.requestFocus();
    }

    private void showQr() {
        Dialog dialog = new Dialog(this); LinearLayout view = column();
        view.setPadding(dp(20), dp(20), dp(20), dp(20)); view.setBackground(GameSkin.panel(this));
        view.addView(text("ПК-версия Pixel Маркета", 23, 0xFFFFD58B));
        view.addView(text("Откройте на компьютере: market.example → Скачать для Windows", 17, 0xFFEDF2F5));
        ImageView qr = new ImageView(this); qr.setBackgroundColor(Color.WHITE); qr.setPadding(dp(8), dp(8), dp(8), dp(8));
        qr.setContentDescription("QR-код страницы ПК-версии");
        // The 600×600-pixel bitmap is scaled into a 220 dp box. If encoding throws, the image
        // stays empty on its white background.
        try { qr.setImageBitmap(new BarcodeEncoder().encodeBitmap(WEBSITE, BarcodeFormat.QR_CODE, 600, 600)); }
        catch (Exception ignored) { }
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(220), dp(220)); qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        view.addView(qr, qrParams);
        Button close = button("Закрыть", dialog::dismiss); view.addView(close);
        dialog.setContentView(view); dialog.show();
        // getWindow may be null, so it is checked first; these settings are applied after show.
        // The width is the smaller of 520 dp and the screen width minus 24 dp. For example, if
        // dp(520) is 1560 px and dp(24) is 72 px on a 1080 px screen, the width is 1008 px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(Math.min(dp(520), getResources().getDisplayMetrics().widthPixels - dp(24)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Focus goes to Close so a controller user can dismiss the dialog right away.
        close.requestFocus();
    }

    /**
     * Each panel is focusable and carries its title and body as one description, so focus moves
     * and announces it as a single unit. The 12 dp top margin spaces panels apart.
     */
    private void panel(LinearLayout root, String title, String body) {
        LinearLayout panel = column(); panel.setBackground(GameSkin.panel(this));
        panel.setPadding(dp(18), dp(16), dp(18), dp(16)); panel.setFocusable(true);
        panel.setContentDescription(title + ". " + body);
        panel.addView(text(title, tv ? 23 : 20, 0xFFFFD58B));
        panel.addView(text(body, tv ? 18 : 16, 0xFFE5EDF0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12); root.addView(panel, params);
    }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * setTextSize with no unit uses sp, and setLineSpacing adds dp(3) of extra space between lines
     * with a multiplier of 1.
     */
    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color);
        t.setPadding(0, dp(5), 0, dp(8)); t.setLineSpacing(dp(3), 1f); return t;
    }
    private Button button(String value, Runnable action) {
        Button b = new Button(this); b.setText(value); GameSkin.style(b, true);
        // A 52 dp minimum height gives a large target, and the click listener just runs the given
        // Runnable.
        b.setMinHeight(dp(52)); b.setOnClickListener(v -> action.run()); return b;
    }
    private int dp(int value) { return GameSkin.dp(this, value); }
}
