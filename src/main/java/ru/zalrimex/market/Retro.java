/*
 * Turns pixel-art images from the app assets into avatar images, a full-screen background drawable
 * and menu icons. Each asset sheet is decoded on its first use and kept in a static field, and
 * avatar and icon images are cut from those sheets as equal grid cells. Each method catches any
 * exception and falls back to a resource icon, a flat colour or shapes drawn in code, so callers
 * get something to show even when loading fails.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * The three static bitmaps stay cached after their first decode and are reused by all later calls,
 * whatever Context is passed.
 */
final class Retro {
    // Avatars are a 3×3 atlas, menu icons a 2×2 atlas.
    static Bitmap portraits, world, menuIcons;

    // Accepts either a PNG data URI or an "avatar_N" key into the avatar atlas.
    static void avatar(Context context, ImageView view, String key) {
        try {
            Bitmap bitmap;
            // Everything after the first comma is base64-decoded; a malformed payload throws and
            // ends in the catch below.
            if (key.startsWith("data:image/png;base64,")) {
                byte[] bytes = Base64.decode(key.substring(key.indexOf(',') + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                if (portraits == null) try (InputStream stream = context.getAssets().open("avatars.png")) { portraits = BitmapFactory.decodeStream(stream); }
                // The number after the prefix is clamped to cells 0..8, so "avatar_12" gives 8 and
                // "avatar_-1" gives 0. A non-numeric suffix throws NumberFormatException and falls
                // back.
                int actor = Math.max(0, Math.min(8, Integer.parseInt(key.substring("avatar_".length()))));
                int width = portraits.getWidth() / 3, height = portraits.getHeight() / 3;
                // Cells are numbered row by row, so cell 5 is column 5 % 3 = 2 and row 5 / 3 = 1,
                // cut at x = 2 × width and y = height.
                bitmap = Bitmap.createBitmap(portraits, width * (actor % 3), height * (actor / 3), width, height);
            }
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (Exception ignored) {
            // Any failure, including a null key or an unreadable asset, shows the market icon
            // instead.
            view.setImageResource(R.drawable.ic_market);
        }
    }

    // Draws the artwork cover-scaled and dimmed.
    static Drawable background(Context context) {
        try {
            if (world == null) try (InputStream stream = context.getAssets().open("world.png")) { world = BitmapFactory.decodeStream(stream); }
            return new Drawable() {
                private final Paint paint = new Paint();
                @Override public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    // Taking the larger ratio makes the image cover both dimensions, and the
                    // overflow is cropped evenly on both sides. For example, with 1920×1080 bounds
                    // and a 960×720 image the ratios are 2 and 1.5, so the image is drawn at
                    // 1920×1440 with top = -180.
                    float scale = Math.max((float) bounds.width() / world.getWidth(), (float) bounds.height() / world.getHeight());
                    float width = world.getWidth() * scale, height = world.getHeight() * scale;
                    float left = bounds.left + (bounds.width() - width) / 2f, top = bounds.top + (bounds.height() - height) / 2f;
                    canvas.drawBitmap(world, null, new RectF(left, top, left + width, top + height), paint);
                    // Drawn after the image so that the translucent colour lies over it.
                    canvas.drawColor(0xb31c2945);
                }
                // Alpha and colour filters are ignored, and the drawable reports OPAQUE because
                // the cover scaling fills the whole bounds.
                @Override public void setAlpha(int alpha) {}
                @Override public void setColorFilter(ColorFilter colorFilter) {}
                @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
            };
        } catch (Exception ignored) {
            return new ColorDrawable(0xff1c2945);
        }
    }

    static Drawable icon(Context context, int index) {
        try {
            if (menuIcons == null) try (InputStream stream = context.getAssets().open("menu-icons-painted.png")) { menuIcons = BitmapFactory.decodeStream(stream); }
            int width = menuIcons.getWidth() / 2, height = menuIcons.getHeight() / 2;
            // Icon 3 is column 1, row 1. An index past 3 puts the cell outside the sheet,
            // createBitmap throws, and the drawn fallback is used instead.
            Bitmap bitmap = Bitmap.createBitmap(menuIcons, width * (index % 2), height * (index / 2), width, height);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Filtering smooths the small cell when the view scales it up.
            drawable.setFilterBitmap(true);
            return drawable;
        } catch (Exception ignored) {
            // Drawn fallback on a 24×24 grid when the icon asset cannot be loaded.
            return new Drawable() {
                private final Paint paint = new Paint();
                @Override public void draw(Canvas canvas) {
                    // The canvas is mapped so that 24 units span the bounds. save/restore undo the
                    // translate and scale for the caller.
                    Rect bounds = getBounds(); canvas.save(); canvas.translate(bounds.left, bounds.top);
                    // The colour is reset on every draw because earlier branches leave the shared
                    // paint set to another colour.
                    canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.setColor(0xffefcb83);
                    // Indexes 0 to 2 get their own shapes; any other index, including a negative
                    // one, draws the last shape.
                    if (index == 0) { rect(canvas, 3, 8, 21, 20); paint.setColor(0xff65b9b1); rect(canvas, 2, 4, 22, 8); paint.setColor(0xff263a48); rect(canvas, 7, 12, 11, 20); rect(canvas, 14, 11, 18, 15); }
                    else if (index == 1) { rect(canvas, 2, 3, 10, 11); rect(canvas, 14, 3, 22, 11); rect(canvas, 2, 15, 10, 23); rect(canvas, 14, 15, 22, 23); }
                    else if (index == 2) { rect(canvas, 8, 2, 16, 10); rect(canvas, 5, 12, 19, 16); rect(canvas, 3, 16, 21, 22); }
                    else { rect(canvas, 9, 2, 15, 22); rect(canvas, 2, 9, 22, 15); rect(canvas, 5, 5, 19, 19); paint.setColor(0xff263a48); rect(canvas, 9, 9, 15, 15); }
                    canvas.restore();
                }
                void rect(Canvas canvas, int left, int top, int right, int bottom) { canvas.drawRect(left, top, right, bottom, paint); }
                // Unlike the background, this fallback applies alpha and colour filters through
                // its paint and reports TRANSLUCENT because the shapes leave gaps.
                @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
                @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
            };
        }
    }
}
