/*
 * Builds painted backgrounds for panels and buttons from bundled image assets, and styles Button
 * widgets to use them. Each asset is decoded once, trimmed to its visible pixels and kept in a
 * shared static cache, so every Painted drawable made for the same asset draws from one Bitmap.
 * Painted cuts that bitmap into a three-by-three grid whose edges and centre stretch around the
 * corners. It reacts to focus, press and enabled states for buttons only. style wires a custom
 * touch listener, the button drawable, text colours and padding together.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class GameSkin {
  /**
   * Keyed by asset path, shared by all callers and never cleared; only successful crops are
   * stored, so a missing or fully transparent asset is loaded again on each call.
   */
  private static final Map<String, Bitmap> bitmaps = new HashMap<>();

  /**
   * Synchronized so concurrent callers never use the HashMap at once; any exception while opening
   * or decoding yields null.
   */
  private static synchronized Bitmap load(Context context, String asset) {
    Bitmap cached = bitmaps.get(asset);
    if (cached != null) return cached;
    try (InputStream input = context.getAssets().open(asset)) {
      Bitmap source = BitmapFactory.decodeStream(input);
      if (source == null) return null;
      int width = source.getWidth(), height = source.getHeight();
      int[] pixels = new int[width * height];
      source.getPixels(pixels, 0, width, 0, 0, width, height);
      // Starts as an inverted box so the first visible pixel sets all four edges; a pixel counts
      // as visible when its alpha is above 20. Example: in a 100x50 image whose visible pixels
      // span x 10..89 and y 5..44, the crop is 80x40 taken from (10,5).
      int left = width, top = height, right = 0, bottom = 0;
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if ((pixels[y * width + x] >>> 24) > 20) {
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
          }
        }
      }
      // With no visible pixel, left stays at width and right at 0, so the box is still inverted
      // and null is returned.
      if (left > right) return null;
      Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
      bitmaps.put(asset, cropped);
      return cropped;
    } catch (Exception ignored) {
      return null;
    }
  }

  static Drawable panel(Context context) { return new Painted(context, false, false, false); }
  static Drawable button(Context context, boolean primary) { return new Painted(context, true, primary, false); }

  static Drawable menu(Context context, boolean primary) { return new Painted(context, true, primary, true); }

  /**
   * Replaces any touch listener and background the button already had.
   */
  static void style(Button button, boolean primary) {
    // Нажатие засчитывается, только если палец отпущен в пределах кнопки.
    button.setOnTouchListener((view, event) -> {
      // A disabled view gets false back, so its own touch handling runs as usual.
      if (!view.isEnabled()) return false;
      boolean inside = event.getX() >= 0 && event.getY() >= 0
          && event.getX() < view.getWidth() && event.getY() < view.getHeight();
      switch (event.getActionMasked()) {
        // Because the listener consumes the gesture, the button's own onTouchEvent never sees it,
        // and the performClick below is the only click path.
        case MotionEvent.ACTION_DOWN:
          view.setPressed(true);
          return true;
        case MotionEvent.ACTION_MOVE:
          // Leaving the bounds clears pressed and coming back sets it again, so a finger that
          // wanders out and returns before lifting still clicks.
          view.setPressed(inside);
          return true;
        case MotionEvent.ACTION_UP:
          boolean click = view.isPressed() && inside;
          view.setPressed(false);
          if (click) view.performClick();
          return true;
        case MotionEvent.ACTION_CANCEL:
          view.setPressed(false);
          return true;
        default:
          // Other actions, such as a second pointer going down, are passed on unhandled.
          return false;
      }
    });
    button.setBackground(button(button.getContext(), primary));
    // With no state list animator the default press animation is off, leaving the drawable's own
    // 2dp downward shift as the press feedback.
    button.setStateListAnimator(null);
    button.setAllCaps(false);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // The disabled row must come first: a ColorStateList takes the first row that matches, and the
    // empty row matches every state.
    button.setTextColor(new ColorStateList(new int[][] {
        new int[] { -android.R.attr.state_enabled },
        new int[] {}
    }, new int[] { 0xffaab5b9, primary ? 0xff382d22 : 0xfff5f3df }));
    button.setShadowLayer(1, 0, 1, primary ? 0x33ffffff : 0x66000000);
    // At density 2 this gives 32px on each side, 10px on top and 14px at the bottom.
    button.setPadding(dp(button.getContext(), 16), dp(button.getContext(), 5), dp(button.getContext(), 16), dp(button.getContext(), 7));
  }

  static int dp(Context context, int value) {
    // Rounds to the nearest pixel: at density 1.5, dp(5) is 7.5 and becomes 8.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static final class Painted extends Drawable {
    final Bitmap image;
    /**
     * One Paint is reused for every draw; alpha and colour filter are reset at the start of each
     * draw so a previous frame's settings never carry over.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed at construction: button turns on state tracking and a 4dp inset, primary picks the
     * filter and fallback colour, and menu without primary picks the menu asset.
     */
    final boolean button, primary, menu;
    final float density;
    /**
     * Changed only in onStateChange, which runs only when isStateful is true, that is for buttons;
     * panels keep enabled true and pressed and focus false.
     */
    boolean pressed, enabled = true, focus;
    int opacity = 255;

    Painted(Context context, boolean button, boolean primary, boolean menu) {
      this.button = button;
      this.primary = primary;
      this.menu = menu;
      density = context.getResources().getDisplayMetrics().density;
      // A primary menu item uses the button asset; when load fails image stays null and draw falls
      // back to a plain rounded rectangle.
      image = load(context, menu && !primary ? "menu-painted.png"
          : button ? "button-painted.png" : "panel-painted.png");
    }

    @Override public boolean isStateful() { return button; }
    /**
     * All three flags are rebuilt from the full state array each time, so a state absent from it
     * reads as off; returning true reports a change even when nothing differs.
     */
    @Override protected boolean onStateChange(int[] states) {
      boolean focused = false, down = false, active = false;
      for (int state : states) {
        if (state == android.R.attr.state_focused) focused = true;
        if (state == android.R.attr.state_pressed) down = true;
        if (state == android.R.attr.state_enabled) active = true;
      }
      focus = focused;
      pressed = down;
      enabled = active;
      invalidateSelf();
      return true;
    }

    @Override public void draw(Canvas canvas) {
      Rect source = getBounds();
      RectF target = new RectF(source);
      // Buttons draw their image 4dp inside the bounds, leaving that margin for the focus ring,
      // which uses the full bounds.
      float inset = (button ? 4 : 0) * density;
      target.inset(inset, inset);
      paint.setColorFilter(null);
      paint.setAlpha(opacity);
      paint.setStyle(Paint.Style.FILL);
      if (button && focus) {
        paint.setColor(0x5558DBCF);
        canvas.drawRoundRect(new RectF(source), 18 * density, 18 * density, paint);
        paint.setColor(0xFFFFE2A0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        RectF focusArc = new RectF(source);
        focusArc.inset(density, density);
        canvas.drawRoundRect(focusArc, 16 * density, 16 * density, paint);
        paint.setStyle(Paint.Style.FILL);
      }
      // Only the image rectangle moves down 2dp; the focus ring was already drawn in place.
      if (pressed) target.offset(0, 2 * density);
      // Disabled draws at 48% of the set opacity: with opacity 255 that is round(122.4) = 122.
      paint.setAlpha(enabled ? opacity : Math.round(opacity * 0.48f));
      // The two filter branches never both apply: panels and non-primary menu items get this
      // matrix, plain non-primary buttons the next one, and primary buttons draw unfiltered.
      if (!button || (menu && !primary)) {
        android.graphics.ColorMatrix painted = new android.graphics.ColorMatrix(new float[] {
            0.64f, 0, 0, 0, 3,
            0, 0.57f, 0, 0, 3,
            0, 0, 0.68f, 0, 11,
            0, 0, 0, 1, 0
        });
        paint.setColorFilter(new ColorMatrixColorFilter(painted));
      }
      if (button && !primary && !menu) {
        android.graphics.ColorMatrix brush = new android.graphics.ColorMatrix(new float[] {
            0.12f, 0.16f, 0.04f, 0, 24,
            0.19f, 0.24f, 0.06f, 0, 40,
            0.22f, 0.29f, 0.07f, 0, 52,
            0, 0, 0, 1, 0
        });
        paint.setColorFilter(new ColorMatrixColorFilter(brush));
      }
      if (image == null) {
        // setColor replaces the alpha chosen above, so it is put back.
        int alpha = paint.getAlpha();
        paint.setColor(primary ? 0xFFE7BB68 : 0xFF344E60);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(target, 14 * density, 14 * density, paint);
        return;
      }
      int width = image.getWidth(), height = image.getHeight();
      // Both values come out as the smaller third of the image. Example: a 90x60 image gives 20
      // for each, so source columns are 0, 20, 70, 90 and rows 0, 20, 40, 60.
      int corner = Math.min(width / 3, height / 3);
      int thickness = Math.min(height / 3, width / 3);
      // Capped at half the target's width and height so opposite corners never overlap. Example at
      // density 2: a 200x80 button target gets min(36, 40) = 36, and a 200x50 one gets 25.
      float radius = Math.min((button ? 18 : 22) * density, Math.min(target.width() / 2, target.height() / 2));
      int[] sourceX = { 0, corner, width - corner, width };
      int[] sourceY = { 0, thickness, height - thickness, height };
      float[] targetX = { target.left, target.left + radius, target.right - radius, target.right };
      float[] targetY = { target.top, target.top + radius, target.bottom - radius, target.bottom };
      // Nine drawBitmap calls map each source cell to the matching target cell; corner cells
      // become radius-sized squares while edge and centre cells stretch to fill the rest.
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 3; x++) {
          canvas.drawBitmap(image,
              new Rect(sourceX[x], sourceY[y], sourceX[x + 1], sourceY[y + 1]),
              new RectF(targetX[x], targetY[y], targetX[x + 1], targetY[y + 1]), paint);
        }
      }
    }

    /**
     * The stored value is the base for the next draw, including the reduced disabled alpha.
     */
    @Override public void setAlpha(int alpha) {
      opacity = alpha;
      invalidateSelf();
    }
    /**
     * Outside colour filters are ignored; the only filters are the matrices chosen in draw.
     */
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
