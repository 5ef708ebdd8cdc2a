/*
 * Decides whether a game package may be installed or updated through this app, using its version
 * name and the SHA-256 digests of its signing certificates. installed finds what is on the device,
 * trying older package names for two specific packages. requireRelease and requireCompatible turn
 * the checks into IOExceptions carrying user-facing messages. verifyArchive runs them all on a
 * downloaded archive before install. This app's own package is exempt from the version rule.
 */
package ru.zalrimex.market;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class GameVersionPolicy {
  static final String WARNING =
      "Приложение установлено не через ZALRIMEX Маркет. Требуется переустановка версии для Маркета.";
  static final String SIGNATURE_WARNING =
      "Подпись установленной версии отличается от версии ZALRIMEX Маркета. Обновить её нельзя: "
      + "требуется переустановка. Локальные сохранения могут быть потеряны.";

  private GameVersionPolicy() {}

  static boolean isMarket(String packageName) { return BuildConfig.APPLICATION_ID.equals(packageName); }
  static boolean supported(String version) { return version != null && version.matches("9\\.9\\.[0-9]+(?:\\.[0-9]+)*"); }

  static boolean incompatible(String packageName, PackageInfo installed) {
    // A missing install or this app's own package means no conflict; otherwise an unsupported
    // version or an untrusted signer is enough.
    return installed != null && !isMarket(packageName)
        && (!supported(installed.versionName) || untrustedSigner(installed));
  }

  static PackageInfo installed(PackageManager manager, String packageName) {
    // From API 28 it asks for signingInfo, on older releases for the legacy signatures array,
    // which is what untrustedSigner reads.
    try { return manager.getPackageInfo(packageName, Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
    catch (PackageManager.NameNotFoundException missing) {
      // Only these two package names fall back to older names, the second trying two in order and
      // returning the first found; the result then carries the older name, which requireCompatible
      // rejects as a different package.
      if ("ru.zalrimex.nintendo64.yookassa".equals(packageName)) {
        try { return manager.getPackageInfo("ru.zalrimex.nintendo64", Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
        catch (PackageManager.NameNotFoundException ignored) {}
      }
      if ("ru.zalrimex.psp.yookassa".equals(packageName)) {
        for (String legacy : new String[] { "ru.zalrimex.psp.rustore", "ru.zalrimex.psp" })
          try { return manager.getPackageInfo(legacy, Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
          catch (PackageManager.NameNotFoundException ignored) {}
      }
      return null;
    }
  }

  static void requireRelease(String packageName, String version) throws IOException {
    if (!isMarket(packageName) && !supported(version))
      throw new IOException("Для игр разрешены только версии 9.9.… из ZALRIMEX Маркета");
  }

  static void requireCompatible(String packageName, PackageInfo installed) throws IOException {
    // Checked first so a same-package signer mismatch gets its own message instead of the general
    // one; a null installed passes both checks.
    if (installed != null && packageName.equals(installed.packageName) && untrustedSigner(installed))
      throw new IOException(SIGNATURE_WARNING);
    // Any info found under a different package name throws here, whatever its version or signer.
    if (installed != null && (!packageName.equals(installed.packageName) || incompatible(packageName, installed)))
      throw new IOException(WARNING);
  }

  static void verifyArchive(Catalog.App app, PackageInfo archive, PackageInfo installed) throws IOException {
    requireRelease(app.packageName, app.versionName);
    requireCompatible(app.packageName, installed);
    // A null archive also throws here, before any of its fields are read.
    if (archive == null || !app.versionName.equals(archive.versionName))
      throw new IOException("Версия внутри APK не совпадает с каталогом");
    requireRelease(archive.packageName, archive.versionName);
    // The archive's signers are checked last, after the catalog, installed-state and version
    // checks.
    if (untrustedSigner(archive))
      throw new IOException("Подпись APK не соответствует издателю ZALRIMEX Маркета.");
  }

  // Возвращает true, если хоть одна подпись не входит в доверенный список или проверка не удалась.
  static boolean untrustedSigner(PackageInfo installed) {
    if (installed == null) return false;
    Signature[] signers = Build.VERSION.SDK_INT >= 28 && installed.signingInfo != null
        ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
    // With no signer data at all the package counts as trusted and false is returned.
    if (signers == null || signers.length == 0) return false;
    try {
      // Entries are lowercased and stripped of colons, so "AB:CD" and "abcd" both match the
      // computed hex.
      Set<String> trusted = new HashSet<>(Arrays.asList(
          BuildConfig.TRUSTED_GAME_CERTIFICATES
              .toLowerCase(Locale.ROOT).replace(":", "").split(",")));
      for (Signature signature : signers) {
        StringBuilder hex = new StringBuilder();
        // Each digest is 32 bytes, written as 64 lowercase hex digits.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
          hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Every signer must be in the list; one unknown signer returns true at once.
        if (!trusted.contains(hex.toString())) return true;
      }
      return false;
    } catch (Exception unknown) {
      return true;
    }
  }
}
