/*
 * A content provider that answers license, payment and netplay requests from a fixed set of
 * companion game packages through call(). call first identifies the caller by its uid and the
 * SHA-256 of its signing certificate. It then clears the Binder identity and dispatches on the
 * method name to AccountClient or NetplayGateway, returning either a "json" string or an
 * "error"/"message" pair in a Bundle. Licenses are Ed25519-signed envelopes: access refreshes or
 * activates them, verify checks signature and claims, and validLicense checks expiry against wall
 * and monotonic clocks. Per-product state lives in the "broker_licenses" preferences under the
 * product id and keys suffixed _anchor, _checked, _wall, _boot and _issued.
 */
package ru.zalrimex.market;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

import ru.zalrimex.market.AccountClient.ApiError;

public final class LicenseProvider extends ContentProvider {
    /**
     * Maps each accepted caller package name to its product id. callerProduct looks up by package,
     * and packageFor scans the values and returns the first package whose product id matches.
     */
    private static final Map<String,String> PRODUCTS=new HashMap<>();
    static {
        PRODUCTS.put("ru.zalrimex.mame.market","mame-yookassa");
        PRODUCTS.put("ru.zalrimex.psp.yookassa","psp-yookassa");
        PRODUCTS.put("ru.zalrimex.nintendo64.yookassa","nintendo64-yookassa");
        PRODUCTS.put("ru.zalrimex.gameboyadvance.yookassa","gameboy-advance-yookassa");
        PRODUCTS.put("com.example.dendysegaemu","dendy-sega-yookassa");
        PRODUCTS.put("ru.zalrimex.gameboycolor.yookassa","gameboy-color-yookassa");
        PRODUCTS.put("com.nintendoitpti","super-nintendo-yookassa");
    }

    /**
     * Requests signing certificates on API 28 and up and legacy signatures below it, reading the
     * APK content signers or the signatures array to match. Zero or several signers throw
     * SecurityException. Each digest byte is masked with 255 and formatted as two lowercase hex
     * digits, so byte -1 becomes "ff" and the result is always 64 characters.
     */
    static String certificate(PackageManager pm, String packageName) throws Exception {
        int flags=Build.VERSION.SDK_INT>=28
                ?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
        PackageInfo info=pm.getPackageInfo(packageName,flags);
        Signature[] signatures=
                Build.VERSION.SDK_INT>=28
                        ?info.signingInfo.getApkContentsSigners()
                        :info.signatures;
        if(signatures==null||signatures.length!=1) throw new SecurityException("Single signer required");
        StringBuilder out=new StringBuilder();
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        for(byte value:digest) out.append(String.format(Locale.ROOT,"%02x",value&255));
        return out.toString();
    }

    /**
     * Resolves the Binder caller's uid to exactly one package, which must be a PRODUCTS key; a
     * shared uid with several packages is rejected. The package is accepted if its certificate
     * digest is in the comma-separated list. Otherwise both this app and the caller must be
     * debuggable and the caller must carry this app's own certificate.
     */
    private String callerProduct() throws Exception {
        Context context=getContext();
        PackageManager pm=context.getPackageManager();
        String[] packages=pm.getPackagesForUid(Binder.getCallingUid());
        if(packages==null||packages.length!=1||!PRODUCTS.containsKey(packages[0])) throw new SecurityException("Unknown caller");
        String actual=certificate(pm,packages[0]);
        // The list is lowercased and stripped of colons so that its entries compare equal to the
        // format certificate returns.
        boolean trusted=Arrays.asList("8B09067D28BCEFAE0ACAFDEB03298507F46F57EA152355FB389C01B0D8139519"
                .toLowerCase(Locale.ROOT).replace(":","").split(",")).contains(actual);
        // Debug builds of both apps may share the market's own signing key
        boolean debugPeer=(context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0
                &(pm.getApplicationInfo(packages[0],0).flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        if(!trusted&&(!debugPeer||!actual.equals(certificate(pm,context.getPackageName())))) {
            throw new SecurityException("Untrusted game signature");
        }
        return PRODUCTS.get(packages[0]);
    }

    /**
     * Reverse lookup that verify uses to compare the license's packageName claim. An unknown
     * product id throws SecurityException.
     */
    private String packageFor(String productId) {
        for(Map.Entry<String,String> product:PRODUCTS.entrySet()) {
            if(product.getValue().equals(productId)) return product.getKey();
        }
        throw new SecurityException();
    }

    /**
     * Synchronized, so calls from different games run one at a time and their read-check-write
     * sequences on the shared preferences never interleave.
     */
    @Override public synchronized Bundle call(String method,String arg,
            Bundle extras) {
        Bundle out=new Bundle();
        // identity is only meaningful once cleared is true, so the finally block restores only an
        // identity that was actually cleared.
        long identity=0;
        boolean cleared=false;
        try {
            JSONObject result;
            String productId;
            // callerProduct must run before clearCallingIdentity, because after clearing
            // Binder.getCallingUid reports this process instead of the game. Failures here return
            // the same codes as the outer handlers; finally still runs, but with cleared false.
            try {
                productId=callerProduct();
                identity=Binder.clearCallingIdentity();
                cleared=true;
            } catch(ApiError error) {
                out.putString("error",error.code);
                out.putString("message",error.getMessage());
                return out;
            } catch(SecurityException error) {
                out.putString("error","untrusted");
                out.putString("message",
                        "Подписи Маркета и приложения ещё не согласованы для этого выпуска");
                return out;
            } catch(Exception error) {
                out.putString("error","unavailable");
                out.putString("message","Не удалось связаться с центром аккаунтов. "
                        +"Откройте ZALRIMEX Маркет и проверьте соединение.");
                return out;
            }
            Context context=getContext();
            AccountClient client=new AccountClient(context);
            // This ApiError reaches the outer catch and yields error "login_required".
            if(!client.loggedIn()) {
                throw new ApiError("login_required","Войдите в аккаунт ZALRIMEX Маркета");
            }
            // Netplay calls are bound to the signed-in account. An ownerAccountId in extras must
            // equal the stored accountId, and missing extras default to it. The id is read again
            // after the gateway call, so a logout or account switch during it yields
            // session_changed instead of a result tagged with the wrong account.
            if(method!=null&&method.startsWith("netplay-")) {
                String accountId=context.getSharedPreferences("account",0)
                        .getString("accountId","");
                String requestedOwner=extras==null?accountId
                        :extras.getString("ownerAccountId",accountId);
                if(accountId.isEmpty()||!accountId.equals(requestedOwner)) {
                    throw new ApiError("session_changed",
                            "Аккаунт изменился. Откройте комнату заново.");
                }
                result=NetplayGateway.call(productId,method,extras,
                        (httpMethod,path,payload)->client.callForAccount(
                                accountId,httpMethod,path,payload));
                if(!client.loggedIn()||!accountId.equals(context.getSharedPreferences(
                        "account",0).getString("accountId",""))) {
                    throw new ApiError("session_changed",
                            "Аккаунт изменился. Откройте комнату заново.");
                }
                result.put("ownerAccountId",accountId);
            } else if("sdk-config".equals(method)) {
                result=client.call("POST","/payments/sdk-config",
                        new JSONObject().put("productId",productId),true);
            } else if("sdk-create".equals(method)) {
                if(extras==null) throw new SecurityException();
                result=client.call("POST","/payments/sdk-create",new JSONObject()
                        .put("productId",productId)
                        .put("orderId",extras.getString("orderId",""))
                        .put("paymentToken",extras.getString("paymentToken","")),true);
                // Records the order id as pending once the create request returns without
                // throwing; a missing orderId stores an empty string.
                context.getSharedPreferences("account_orders",0).edit().putString("pending_order",extras.getString("orderId","")).apply();
            } else if("sdk-check".equals(method)) {
                if(extras==null) throw new SecurityException();
                String orderId=extras.getString("orderId","");
                result=client.call("POST","/payments/check",new JSONObject()
                        .put("orderId",orderId).put("productId",productId),true);
                // Only a "succeeded" status triggers a forced license refresh, whose result is
                // nested under "access".
                if("succeeded".equals(result.optString("status"))) {
                    result.put("access",access(client,productId,true));
                }
            } else if("status".equals(method)||"refresh".equals(method)) {
                // "status" may reuse a license checked in the last minute, while "refresh" always
                // goes to the server.
                result=access(client,productId,"refresh".equals(method));
            } else {
                // An unrecognised method is reported to the caller as error "untrusted".
                throw new SecurityException("Unknown method");
            }
            out.putString("json",result.toString());
        } catch(ApiError error) {
            out.putString("error",error.code);
            out.putString("message",error.getMessage());
        } catch(SecurityException error) {
            out.putString("error","untrusted");
            out.putString("message",
                    "Подписи Маркета и приложения ещё не согласованы для этого выпуска");
        } catch(Exception error) {
            out.putString("error","unavailable");
            out.putString("message","Не удалось связаться с центром аккаунтов. "
                    +"Откройте ZALRIMEX Маркет и проверьте соединение.");
        } finally {
            if(cleared) Binder.restoreCallingIdentity(identity);
        }
        return out;
    }

    /**
     * Unless force is set, a cached license checked less than 60000 ms of elapsedRealtime ago is
     * returned if it still validates. Otherwise it asks the server for a refresh and falls back to
     * creating an activation when the server answers activation_required. The new envelope is
     * verified, stored with clock anchors, and then re-checked through validLicense.
     */
    private JSONObject access(AccountClient client,String productId,boolean force) throws Exception {
        Context context=getContext();
        SharedPreferences store=context.getSharedPreferences("broker_licenses",
                Context.MODE_PRIVATE);
        String cached=store.getString(productId,"");
        long now=SystemClock.elapsedRealtime();
        // The default of -60000 skips the cache on first use: with now=5000, elapsed is 65000. A
        // stored value from an earlier boot that exceeds now makes elapsed negative, which also
        // skips the cache.
        long lastChecked=store.getLong(productId+"_checked",-60000);
        long elapsed=now-lastChecked;
        if(!force&&elapsed>=0&&elapsed<60000&&!cached.isEmpty()) {
            JSONObject usable=validLicense(client,productId,cached);
            if(usable!=null) return usable;
        }
        try {
            JSONObject response;
            try {
                response=client.call("POST","/licenses/refresh",
                        new JSONObject().put("productId",productId),true);
            } catch(ApiError error) {
                if(!"activation_required".equals(error.code)) throw error;
                response=client.call("POST","/activations",
                        new JSONObject().put("productId",productId),true);
            }
            String json=response.getJSONObject("license").toString();
            JSONObject claims=verify(client,productId,json);
            // Stores elapsedRealtime, wall time and boot count at the moment of refresh;
            // validLicense reads these back to bound expiry.
            store.edit().putString(productId,json)
                    .putLong(productId+"_anchor",now)
                    .putLong(productId+"_checked",now)
                    .putLong(productId+"_wall",System.currentTimeMillis())
                    .putInt(productId+"_boot",Settings.Global.getInt(
                            context.getContentResolver(),Settings.Global.BOOT_COUNT,-1))
                    .putLong(productId+"_issued",claims.getLong("issuedAt"))
                    .commit();
            JSONObject usable=validLicense(client,productId,json);
            // A freshly verified license that validLicense still rejects, for example because the
            // clock is already past expiresAt, surfaces as "untrusted".
            if(usable==null) throw new SecurityException();
            return usable;
        } catch(ApiError error) {
            // Transient server failures fall back to the cached license
            if("server".equals(error.code)||"internal".equals(error.code)
                    ||"payment_gateway_unavailable".equals(error.code)
                    ||"rate_limited".equals(error.code)) {
                JSONObject usable=validLicense(client,productId,cached);
                if(usable!=null) return usable;
                throw error;
            }
            // Any other API error drops the cached envelope, so later calls cannot fall back to
            // it. The clock keys are left in place.
            store.edit().remove(productId).commit();
            throw error;
        } catch(IOException error) {
            // A network failure also falls back to the cached license if it still validates;
            // otherwise the IOException propagates to call as "unavailable".
            JSONObject usable=validLicense(client,productId,cached);
            if(usable!=null) return usable;
            throw error;
        }
    }

    /**
     * Requires algorithm Ed25519 and keyId market-v1, then checks the signature over the raw
     * decoded payload bytes against the embedded public key. All three base64 values are URL-safe
     * without padding. Only after that are the claims parsed and matched against issuer, product,
     * its package, this device and the stored account. Lifetime must be positive and at most
     * 172800 seconds, so issuedAt 1000 with expiresAt 173801 is rejected.
     */
    private JSONObject verify(AccountClient client,String productId,String licenseJson)
            throws Exception {
        JSONObject envelope=new JSONObject(licenseJson);
        if(!"Ed25519".equals(envelope.getString("algorithm"))||
                !"market-v1".equals(envelope.getString("keyId"))) {
            throw new SecurityException();
        }
        byte[] payload=Base64.decode(envelope.getString("payload"),
                Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        Ed25519Signer verifier=new Ed25519Signer();
        verifier.init(false,new Ed25519PublicKeyParameters(Base64.decode("jgnovzG12L9JZQ9flNB9fwS7fT-zXrVhLCjr9E2ALOY",
                Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING),0));
        verifier.update(payload,0,payload.length);
        if(!verifier.verifySignature(Base64.decode(envelope.getString("signature"),
                Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING))) {
            throw new SecurityException();
        }
        JSONObject claims=new JSONObject(new String(payload,StandardCharsets.UTF_8));
        String accountId=getContext().getSharedPreferences("account",Context.MODE_PRIVATE)
                .getString("accountId","");
        if(!"zalrimex-market-v1".equals(claims.getString("issuer"))||
                !productId.equals(claims.getString("productId"))||
                !packageFor(productId).equals(claims.getString("packageName"))||
                !client.deviceId().equals(claims.getString("deviceId"))||
                !accountId.equals(claims.getString("accountId"))) {
            throw new SecurityException();
        }
        long lifetime=claims.getLong("expiresAt")-claims.getLong("issuedAt");
        if(lifetime<=0||lifetime>48*3600) throw new SecurityException();
        return claims;
    }

    /**
     * Returns null for an empty envelope, a clock turned back, or an expired license, but throws
     * if verify fails. On success it also advances the stored _wall.
     */
    private JSONObject validLicense(AccountClient client,String productId,String licenseJson)
            throws Exception {
        if(licenseJson.isEmpty()) return null;
        JSONObject claims=verify(client,productId,licenseJson);
        Context context=getContext();
        SharedPreferences store=context.getSharedPreferences("broker_licenses",
                Context.MODE_PRIVATE);
        long wallNow=System.currentTimeMillis();
        long monotonicNow=SystemClock.elapsedRealtime();
        // With no stored _wall, maxWall is Long.MAX_VALUE, so the rollback check below returns
        // null. With no stored _anchor, the monotonic branch never applies.
        long anchor=store.getLong(productId+"_anchor",Long.MAX_VALUE);
        long maxWall=store.getLong(productId+"_wall",Long.MAX_VALUE);
        // Reject a wall clock that was turned back since the last check
        if(wallNow<maxWall-2000) return null;
        int bootCount=Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT,-1);
        // A missing boot count reads as -1 and fails the >=0 test. A missing stored value defaults
        // to -2, so it never matches a real count.
        boolean sameBoot=bootCount>=0&&
                bootCount==store.getInt(productId+"_boot",-2);
        long effective=wallNow/1000L;
        // Within the same boot, time since the anchor also counts toward expiry
        if(sameBoot&&monotonicNow>=anchor) {
            // This keeps expiry moving even if the wall clock is wound back less than the 2 s
            // tolerance. For example, with issuedAt 1000, expiresAt 4600, anchor 10000 ms and
            // monotonicNow 3610000 ms, effective is max(wall, 1000+3600) = 4600, so the license is
            // expired.
            effective=Math.max(effective,claims.getLong("issuedAt")
                    +(monotonicNow-anchor)/1000L);
        }
        if(effective>=claims.getLong("expiresAt")) return null;
        // Ratchets _wall up to the latest wall time seen, so setting the clock more than 2000 ms
        // below any earlier successful check rejects the license.
        store.edit().putLong(productId+"_wall",Math.max(wallNow,maxWall)).apply();
        // The reply carries only the access flag, expiry and device id, not the signed claims.
        return new JSONObject().put("fullAccess",true)
                .put("expiresAt",claims.getLong("expiresAt"))
                .put("deviceId",client.deviceId());
    }

    /**
     * No setup is needed because every request is served by call.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * Tables are not exposed; query, insert, delete and update all throw SecurityException.
     */
    @Override public Cursor query(Uri uri,String[] projection,
            String selection,String[] selectionArgs,String sortOrder) {
        throw new SecurityException();
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri,ContentValues values) {
        throw new SecurityException();
    }
    @Override public int delete(Uri uri,String selection,
            String[] selectionArgs) { throw new SecurityException(); }
    @Override public int update(Uri uri,ContentValues values,
            String selection,String[] selectionArgs) {
        throw new SecurityException();
    }
}
