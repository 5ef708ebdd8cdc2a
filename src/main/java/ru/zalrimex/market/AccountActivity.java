/*
 * Runs the account screen of the market app: sign-in by email code or TV QR code, the profile with
 * purchased apps and bound devices, and profile editing. Each screen is rebuilt from scratch by
 * base(), which swaps in a new page and status view, so callbacks compare against the page they
 * captured to detect that the screen changed. Server calls go through work(), which runs a Work
 * job on the single io thread and posts the update the job passed to deliver() back to the main
 * thread. While a job runs, busy makes every button from buttonInto() ignore clicks, and
 * onActivityResult routes the captcha, QR, payment and image-picker results.
 */
package ru.zalrimex.market;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends ControllerActivity {
  /**
   * onActivityResult tells results apart by these codes and by the literal 0x200 used for the
   * image picker, so the values must stay distinct.
   */
  private static final int REQUEST_CAPTCHA=0x201,REQUEST_QR_LOGIN=0x202;
  private AccountClient client;
  /**
   * One thread runs every network job and every icon load in submission order, so they never
   * overlap; onDestroy shuts it down.
   */
  private final ExecutorService io=Executors.newSingleThreadExecutor();
  private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * Replaced by each base() call; the lambdas in base() and addProductPanel() capture the old
   * value and compare against this field to drop updates meant for a screen that has since been
   * rebuilt.
   */
  private LinearLayout page;
  private TextView status;private ImageView avatarPreview;private EditText nicknameInput;
  /**
   * busy is set and cleared only on the main thread by work(); tv is refreshed by base();
   * resendAfter is an epoch time in milliseconds before which a new code may not be requested.
   */
  private JSONObject currentProfile;private boolean busy,tv;private long resendAfter;
  private String challenge="",email="";
  /**
   * Holds either "preset:N" with N in 0..8 or a PNG data URL from the image picker; it only
   * reaches the server when the profile is saved.
   */
  private String selectedAvatar="preset:0";
  // UI update set by a background Work job, posted to the main thread once the job finishes
  private final ThreadLocal<Runnable> completion=new ThreadLocal<Runnable>();
  /**
   * Must be called from inside a Work job, because work() reads the value on the io thread and
   * clears it in finally; a job that never calls it finishes with no UI update.
   */
  private void deliver(Runnable update){completion.set(update);}
  /**
   * Checked exceptions are allowed, and work() turns any thrown message into the status text.
   */
  interface Work{void run() throws Exception;}
  /**
   * Rounds to the nearest pixel, e.g. dp(20) at density 2.75 gives round(55.0)=55.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}

  @Override public void onCreate(Bundle saved){
    super.onCreate(saved);
    client=new AccountClient(this);
    // The stored login state alone decides the first screen; profile() then loads data from the
    // server.
    if(client.loggedIn())profile();else login();
  }
  /**
   * Removing pending posts first stops queued UI updates; shutdownNow also interrupts a job that
   * is still running.
   */
  @Override public void onDestroy(){main.removeCallbacksAndMessages(null);io.shutdownNow();super.onDestroy();}
  private TextView label(String text,int size,int color){
    TextView view=new TextView(this);view.setText(text);view.setTextColor(color);view.setTextSize(size);
    view.setPadding(0,dp(6),0,dp(6));return view;
  }
  /**
   * Replaces the whole content view, so every screen method calls this first and then appends its
   * views to the new page.
   */
  private void base(String title){
    tv=DeviceProfile.isTv(this);
    ScrollView scroll=new ScrollView(this);scroll.setBackground(Retro.background(this));
    page=new LinearLayout(this);page.setBackground(GameSkin.panel(this));page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(tv?64:20),dp(tv?28:24),dp(tv?64:20),dp(32));
    scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    page.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    scroll.addView(page);setContentView(scroll);
    LinearLayout root=page;
    // The post runs after layout; if another base() call has already replaced page by then, the
    // stale root is skipped and its first field gets no focus.
    page.post(()->{
      if(page!=root)return;
      View first=FocusFinder.getInstance().findNextFocus(root,null,View.FOCUS_DOWN);
      if(first!=null)first.requestFocus();
    });
    // After insets arrive, system bar heights are added to the base padding, e.g. a 66 px status
    // bar makes the top padding dp(24)+66.
    page.setOnApplyWindowInsetsListener((view,insets)->{
      view.setPadding(dp(tv?64:20),dp(24)+insets.getSystemWindowInsetTop(),dp(tv?64:20),dp(32)+insets.getSystemWindowInsetBottom());
      return insets;
    });
    TextView heading=label(title,tv?30:25,0xffffb547);heading.setTypeface(null,android.graphics.Typeface.BOLD);page.addView(heading);
    // The status label is recreated with each screen, so messages written to an older label are no
    // longer visible.
    button("☰ Разделы Маркета",this::showSections);status=label("",15,0xffa2afc4);page.addView(status);
  }

  /**
   * Shows a dimmed, centered section picker; the Account entry reloads this activity's own screen
   * instead of starting another activity.
   */
  private void showSections(){
    Dialog dialog=new Dialog(this);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout menuLayout=new LinearLayout(this);menuLayout.setOrientation(LinearLayout.VERTICAL);
    menuLayout.setPadding(dp(20),dp(16),dp(20),dp(20));menuLayout.setBackground(GameSkin.panel(this));
    TextView title=label("ZALRIMEX Маркет",tv?28:24,0xffffb547);title.setTypeface(null,android.graphics.Typeface.BOLD);title.setGravity(Gravity.CENTER);menuLayout.addView(title);
    TextView hint=label("Выберите раздел",15,0xffbdcdd4);hint.setGravity(Gravity.CENTER);menuLayout.addView(hint);
    CharSequence[] titles=new CharSequence[]{"Магазин","Приложения","Аккаунт","Друзья","Сетевая игра","Розыгрыш","Настройки"};
    // Maps each row to a section id: rows 3, 4 and 5 open the Friends, Netplay and Giveaway
    // activities (ids 5, 4, 6), while ids 0, 1 and 3 return to MainActivity with that id as the
    // "section" extra.
    int[] targets=new int[]{0,1,2,5,4,6,3};
    Button current=null;
    for(int i=0;i<targets.length;i++){
      final int target=targets[i];Button item=new Button(this);item.setText(titles[i]);item.setTextSize(tv?20:18);
      item.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
      // Row 2 is the Account row (target 2), so it alone keeps the highlighted style; the others
      // get the plain menu background.
      GameSkin.style(item,i==2);if(i!=2)item.setBackground(GameSkin.menu(this,false));
      Drawable icon=target==6?GiveawayActivity.menuIcon(this):target==5?FriendsActivity.menuIcon(this):target==4?NetplayActivity.menuIcon(this):Retro.icon(this,target);
      icon.setBounds(0,0,dp(32),dp(32));item.setCompoundDrawables(icon,null,null,null);
      item.setCompoundDrawablePadding(dp(14));item.setFocusable(true);
      LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,dp(62));layout.topMargin=dp(6);menuLayout.addView(item,layout);
      if(target==2)current=item;
      item.setOnClickListener(v->{
        dialog.dismiss();
        if(target==2){if(client.loggedIn())profile();else login();}
        else if(target==5)startActivity(new Intent(this,FriendsActivity.class));
        else if(target==4)startActivity(new Intent(this,NetplayActivity.class));
        else if(target==6)startActivity(new Intent(this,GiveawayActivity.class));
        else {startActivity(new Intent(this,MainActivity.class).putExtra("section",target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}
      });
    }
    Button close=new Button(this);close.setText("Закрыть");close.setTextSize(16);GameSkin.style(close,false);close.setOnClickListener(v->dialog.dismiss());
    LinearLayout.LayoutParams closeLayout=new LinearLayout.LayoutParams(-1,dp(54));closeLayout.topMargin=dp(12);menuLayout.addView(close,closeLayout);
    ScrollView menuScroll=new ScrollView(this);menuScroll.setFillViewport(false);menuScroll.addView(menuLayout);
    dialog.setContentView(menuScroll);dialog.setCanceledOnTouchOutside(true);
    Window window=dialog.getWindow();
    if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams attrs=window.getAttributes();attrs.dimAmount=.65f;window.setAttributes(attrs);}
    dialog.show();
    if(window!=null){
      DisplayMetrics metrics=getResources().getDisplayMetrics();
      // The size is applied after show() and capped by both a dp limit and a screen share; e.g. a
      // 1080 px wide phone at density 2.75 gets min(1155, 993)=993 px.
      window.setLayout(Math.min(dp(tv?520:420),(int)(metrics.widthPixels*.92f)),Math.min(dp(470),(int)(metrics.heightPixels*.86f)));
    }
    // On TV the focus starts on the Account row, so the remote begins at the current section.
    if(tv&&current!=null)current.requestFocus();
  }

  private Button button(String text,Runnable action){return buttonInto(page,text,action);}
  private Button buttonInto(LinearLayout parent,String text,Runnable action){
    Button button=new Button(this);button.setText(text);button.setTextSize(tv?18:16);
    button.setMinHeight(dp(56));
    // Primary styling is chosen by matching the label text, so renaming one of these labels
    // changes how its button looks.
    GameSkin.style(button,text.equals("Получить код")||text.equals("Войти")||text.equals("Сохранить профиль")||text.startsWith("Активировать"));
    // Clicks are dropped while a job is running, which keeps a second request from starting before
    // the first one returns.
    button.setOnClickListener(v->{if(!busy)action.run();});
    LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,dp(58));layout.topMargin=dp(6);
    parent.addView(button,layout);return button;
  }
  /**
   * Moves up or down only through the enabled, visible buttons and text fields of the current page
   * in focus order; image views such as avatars are left out of this list.
   */
  @Override protected boolean moveControllerFocus(int direction){
    if(page==null||(direction!=View.FOCUS_UP&&direction!=View.FOCUS_DOWN))return super.moveControllerFocus(direction);
    java.util.ArrayList<View>items=new java.util.ArrayList<View>();
    java.util.ArrayList<View>all=page.getFocusables(View.FOCUS_FORWARD);
    for(View view:all){if((view instanceof Button||view instanceof EditText)&&view.isEnabled()&&view.getVisibility()==View.VISIBLE)items.add(view);}
    View current=getWindow().getDecorView().findFocus();
    if(current!=null){
      View owner=current;
      while(owner!=page&&owner.getParent() instanceof View)owner=(View)owner.getParent();
      // Focus that sits outside the page is left to the default controller handling.
      if(owner!=page)return super.moveControllerFocus(direction);
    }
    // With no match the first item is chosen; otherwise step by one, e.g. index 3 with DOWN gives
    // 4, and stepping past either end returns false.
    int index=items.indexOf(current);index=index<0?0:index+(direction==View.FOCUS_UP?-1:1);
    return index>=0&&index<items.size()&&items.get(index).requestFocus(direction);
  }
  @Override public boolean dispatchKeyEvent(KeyEvent event){
    int code=event.getKeyCode();
    // Only the TV key-down is intercepted; when moveControllerFocus returns false, the event
    // continues through normal dispatch.
    if(tv&&(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)&&event.getAction()==KeyEvent.ACTION_DOWN&&moveControllerFocus(code==KeyEvent.KEYCODE_DPAD_UP?View.FOCUS_UP:View.FOCUS_DOWN))return true;
    return super.dispatchKeyEvent(event);
  }
  /**
   * Builds a single-line field appended to the current page; a click, or a remote OK or Enter
   * release, focuses it and asks for the soft keyboard.
   */
  private EditText input(String hint,int type){
    EditText edit=new EditText(this);edit.setTextColor(0xffffffff);edit.setHintTextColor(0xffbdcdd4);edit.setTextSize(18);
    edit.setHint(hint);edit.setSingleLine(true);edit.setInputType(type);edit.setFocusable(true);edit.setFocusableInTouchMode(true);edit.setClickable(true);
    edit.setOnClickListener(v->{edit.requestFocus();edit.post(()->{InputMethodManager manager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(manager!=null)manager.showSoftInput(edit,InputMethodManager.SHOW_IMPLICIT);});});
    edit.setOnKeyListener((view,key,keyEvent)->{
      if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER){
        // Both the down and up presses are consumed, but the click fires only on a release that
        // was not canceled, so one press acts once.
        if(keyEvent.getAction()==KeyEvent.ACTION_UP&&!keyEvent.isCanceled())edit.performClick();
        return true;
      }return false;
    });
    edit.setBackground(GameSkin.menu(this,false));edit.setPadding(dp(20),0,dp(20),0);page.addView(edit,new LinearLayout.LayoutParams(-1,dp(60)));return edit;
  }
  /**
   * Does nothing when a job is already running; the busy flag is cleared on the main thread even
   * when the activity is gone, but the update itself runs only if it still exists.
   */
  private void work(Work job){
    if(busy)return;busy=true;status.setText("Подождите…");
    io.execute(()->{
      Runnable success=null;
      try{job.run();success=completion.get();}catch(final Exception error){
        success=()->{
          String reason=error.getMessage();status.setText(reason==null?"Не удалось связаться с центром аккаунтов":reason);
          // An ApiError with code "unauthorized" drops the saved session and offers a fresh login
          // button below the message.
          if(error instanceof AccountClient.ApiError&&"unauthorized".equals(((AccountClient.ApiError)error).code)){client.clear();button("Войти заново",this::login);}
        };
      }finally{completion.remove();}
      final Runnable result=success;
      main.post(()->{busy=false;if(!isDestroyed()&&result!=null)result.run();});
    });
  }

  private void login(){
    base("Аккаунт ZALRIMEX");page.addView(label("Покупки и привязанные устройства доступны с одного аккаунта. Для входа отправим код на почту.",16,0xffa2afc4));
    // The field is prefilled with the last entered email, so returning from the code screen keeps
    // it.
    EditText mail=input("Электронная почта",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);mail.setText(email);
    if(tv)button("Войти по QR-коду",()->startActivityForResult(new Intent(this,QrLoginActivity.class),REQUEST_QR_LOGIN));
    button("Получить код",()->{
      // The email is trimmed before the Patterns check, and on failure no request is sent.
      email=mail.getText().toString().trim();if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){mail.setError("Проверьте почту");return;}
      requestEmailCode();
    });
    button("Вернуться в каталог",()->finish());
    showDevice();
  }

  /**
   * Phones first pass through CaptchaActivity, whose result is handled in onActivityResult; TV
   * requests the code directly.
   */
  private void requestEmailCode(){
    if(!tv){
      startActivityForResult(new Intent(this,CaptchaActivity.class).putExtra("email",email),REQUEST_CAPTCHA);
      return;
    }
    work(()->{
      // resendAfter arrives in seconds, e.g. 60 gives now+60000 ms.
      JSONObject response=client.requestCode(email);challenge=response.getString("challengeId");resendAfter=System.currentTimeMillis()+response.getInt("resendAfter")*1000L;
      deliver(this::codeSent);
    });
  }

  private void scanQr(){
    // Scanning approves a TV sign-in, so it is offered only on a phone that is already signed in.
    if(tv||!client.loggedIn())return;
    new IntentIntegrator(this).setDesiredBarcodeFormats(Collections.singletonList("QR_CODE"))
        .setCaptureActivity(QrCaptureActivity.class).setPrompt("Наведите камеру на QR-код в ZALRIMEX Маркете на TV").setBeepEnabled(false).setBarcodeImageEnabled(false).setOrientationLocked(false).initiateScan();
  }
  private void codeSent(){code();EmailDeliveryNotice.show(this,email);}

  private void code(){
    base("Код из письма");page.addView(label("Отправили на "+email+". Код действует 10 минут.",16,0xffa2afc4));
    // The length filter caps input at 6 characters; the regex check also requires all six to be
    // digits.
    EditText code=input("Шесть цифр",InputType.TYPE_CLASS_NUMBER);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    button("Войти",()->{
      String value=code.getText().toString();if(!value.matches("[0-9]{6}")){code.setError("Введите 6 цифр");return;}
      work(()->{client.verify(challenge,value);deliver(this::profile);});
    });
    button("Отправить повторно",()->{
      // The remaining time is rounded down in seconds with a floor of 1, e.g. 1500 ms left shows 1
      // s and 45900 ms shows 45 s.
      if(System.currentTimeMillis()<resendAfter){status.setText("Повторная отправка через "+Math.max(1,(resendAfter-System.currentTimeMillis())/1000)+" сек.");return;}
      requestEmailCode();
    });
    button("Где искать письмо?",()->EmailDeliveryNotice.show(this,email));
    button("Изменить почту",this::login);
  }

  /**
   * Getting the device id can throw, in which case a status message replaces the id label.
   */
  private void showDevice(){
    try{TextView id=label("ID этого устройства\n"+client.deviceId(),12,0xffa2afc4);id.setTextIsSelectable(!tv);page.addView(id);}
    catch(Exception error){status.setText("Не удалось создать ключ устройства");}
  }

  private void profile(){
    // base() runs first so that work() has a status label and the busy guard before the load
    // starts.
    base("Мой аккаунт");
    work(()->{JSONObject profile=client.getProfile();deliver(()->displayProfile(profile));});
  }

  private void displayProfile(JSONObject response){
    if(isDestroyed())return;
    currentProfile=response;
    // The nickname and avatar are also cached in the "account" preferences, with the same defaults
    // used for display.
    getSharedPreferences("account",MODE_PRIVATE).edit().putString("nickname",response.optString("nickname","Игрок")).putString("avatar",response.optString("avatar","preset:0")).apply();
    // The extra is removed after first use, so later refreshes show the normal profile instead of
    // reopening the editor.
    if(getIntent().getBooleanExtra("editProfile",false)){
      getIntent().removeExtra("editProfile");
      editProfile();
      return;
    }
    base("apps".equals(getIntent().getStringExtra("section"))?"Привязки приложений":"Мой аккаунт");
    status.setText(response.optString("email"));
    if(!tv)button("Сканировать QR для входа на TV",this::scanQr);
    ImageView avatar=new ImageView(this);Retro.avatar(this,avatar,response.optString("avatar","preset:0"));
    avatar.setFocusable(true);avatar.setBackground(GameSkin.menu(this,false));avatar.setContentDescription("Редактировать профиль");
    avatar.setOnClickListener(v->editProfile());
    page.addView(avatar,new LinearLayout.LayoutParams(dp(100),dp(100)));
    LinearLayout identity=new LinearLayout(this);identity.setGravity(Gravity.CENTER_VERTICAL);
    TextView nickname=label(response.optString("nickname","Игрок"),24,0xffffffff);
    nickname.setSingleLine(true);nickname.setEllipsize(TextUtils.TruncateAt.END);
    // Leaves room for padding and the indicator with an 80dp minimum, e.g. a 360dp phone gives
    // 360-40-110=210dp.
    nickname.setMaxWidth(dp(Math.max(80,getResources().getConfiguration().screenWidthDp-(tv?128:40)-110)));
    identity.addView(nickname,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams connectionLayout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    connectionLayout.leftMargin=dp(10);identity.addView(new ConnectionIndicator(this),connectionLayout);
    page.addView(identity,new LinearLayout.LayoutParams(-1,-2));
    button("Изменить никнейм и аватар",this::editProfile);
    showDevice();MarketPreview.observe(this,response);
    page.addView(label("Купленные приложения",tv?24:21,0xffffffff));JSONArray products=response.optJSONArray("products");
    if(products==null||products.length()==0)page.addView(label(MarketPreview.visible(this)?"Покупок пока нет. Для продолжения после 10 минут пробной игры требуется покупка внутри приложения: 99 ₽ за 2 устройства.":"Попробуйте игры бесплатно — выберите приложение в каталоге.",16,0xffa2afc4));
    if(products!=null)for(int i=0;i<products.length();i++){final JSONObject product=products.optJSONObject(i);if(product!=null)addProductPanel(response,product);}
    page.addView(label("Отвязка блокирует продление лицензии сразу. Ранее выданный офлайн-доступ закончится максимум через 48 часов.",14,0xffa2afc4));
    button("Обновить данные",this::profile);
    // The session is cleared only after the server call returns; if the call throws, the error
    // path applies instead.
    button("Выйти из аккаунта",()->work(()->{client.call("POST","/auth/logout",new JSONObject(),true);client.clear();deliver(this::login);}));
    button("Вернуться в каталог",()->finish());
  }
  /**
   * Adds one purchased app with its bound devices, an activate button when this device is not
   * active, and a purchase button.
   */
  private void addProductPanel(JSONObject response,JSONObject product){
    int used=product.optInt("used"),capacity=product.optInt("capacity");
    String productId=product.optString("id");
    String packageName=product.optString("packageName");
    ProductPanel panel=new ProductPanel(this,productId,packageName,
        product.optString("name","Приложение"),used,capacity,tv);
    LinearLayout.LayoutParams panelLayout=new LinearLayout.LayoutParams(-1,-2);
    panelLayout.topMargin=dp(16);panelLayout.bottomMargin=dp(12);
    page.addView(panel,panelLayout);
    LinearLayout myPage=page;
    // The icon loads on the io thread and is shown only if the screen was not rebuilt meanwhile;
    // any failure, such as the package not being installed, leaves the panel's default icon.
    io.execute(()->{
      try{
        Drawable drawable=getPackageManager().getApplicationIcon(packageName);
        main.post(()->{if(!isDestroyed()&&page==myPage)panel.icon.setImageDrawable(drawable);});
      }catch(Exception ignore){}
    });
    JSONArray devices=product.optJSONArray("devices");
    if(devices==null||devices.length()==0)panel.body.addView(label("Устройства ещё не привязаны",15,0xffbdcedc));
    boolean currentActive=false;
    if(devices!=null)for(int i=0;i<devices.length();i++){
      JSONObject device=devices.optJSONObject(i);
      if(device==null)continue;
      String deviceId=device.optString("id");
      // A device counts as bound only when its "active" value is exactly 1.
      boolean active=device.optInt("active")==1;
      boolean thisDevice=deviceId.equals(response.optString("deviceId"));
      // Becomes true only when an active entry's id matches the profile's deviceId, and it decides
      // both the activation text and the activate button.
      currentActive|=thisDevice&&active;
      LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(12),dp(8),dp(12),dp(10));
      android.graphics.drawable.GradientDrawable cardBg=new android.graphics.drawable.GradientDrawable();
      cardBg.setColor(0xff202f43);cardBg.setCornerRadius(dp(12));
      card.setBackground(cardBg);
      LinearLayout.LayoutParams cardLayout=new LinearLayout.LayoutParams(-1,-2);
      cardLayout.topMargin=dp(8);panel.body.addView(card,cardLayout);
      TextView name=label(device.optString("name")+(thisDevice?" · это устройство":""),tv?18:16,0xffffffff);
      name.setTypeface(null,android.graphics.Typeface.BOLD);card.addView(name);
      card.addView(label(active?"Привязано":"Отвязано",14,active?0xff91e0b8:0xffa2afc4));
      TextView id=label("ID: "+deviceId,12,0xff9fb1c7);
      id.setTextIsSelectable(!tv);card.addView(id);
      // Only active devices get a detach button, and its label includes the device name.
      if(active)buttonInto(card,"Отвязать «"+device.optString("name")+"»",()->detach(productId,deviceId));
    }
    panel.activation.setText(currentActive?"Доступ на этом устройстве активирован":"Это устройство ещё не привязано к приложению");
    // The returned license is cached before the profile reloads; since this runs inside the job,
    // any exception while caching is reported through work().
    if(!currentActive)buttonInto(panel.body,"Активировать на этом устройстве",()->work(()->{JSONObject activation=client.call("POST","/activations",new JSONObject().put("productId",productId),true);cacheLicense(productId,activation);deliver(this::profile);}));
    buttonInto(panel.body,"Добавить 2 устройства за 99 ₽",()->GamePayments.open(this,packageName));
  }

  /**
   * Depends on currentProfile, which displayProfile() sets, so it is reached only after a profile
   * has loaded.
   */
  private void editProfile(){
    base("Профиль игрока");selectedAvatar=currentProfile.optString("avatar","preset:0");
    avatarPreview=new ImageView(this);Retro.avatar(this,avatarPreview,selectedAvatar);
    page.addView(avatarPreview,new LinearLayout.LayoutParams(dp(112),dp(112)));
    nicknameInput=input("Никнейм · 2–24 символа",InputType.TYPE_CLASS_TEXT);nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
    nicknameInput.setText(currentProfile.optString("nickname","Игрок"));
    page.addView(label("Выберите игровой портрет",18,0xffffffff));
    // A 3 by 3 grid produces presets 0 to 8, the same range as the random choice below.
    for(int row=0;row<3;row++){final LinearLayout layout=new LinearLayout(this);for(int col=0;col<3;col++){final int avatarIndex=row*3+col;
      ImageButton avatar=new ImageButton(this);Retro.avatar(this,avatar,"preset:"+avatarIndex);avatar.setContentDescription("Игровой аватар "+(avatarIndex+1));avatar.setFocusable(true);avatar.setBackground(GameSkin.menu(this,false));avatar.setPadding(dp(5),dp(5),dp(5),dp(5));
      avatar.setOnClickListener(v->{selectedAvatar="preset:"+avatarIndex;Retro.avatar(this,avatarPreview,selectedAvatar);status.setText("Выбран аватар "+(avatarIndex+1));});
      layout.addView(avatar,new LinearLayout.LayoutParams(dp(tv?90:82),dp(tv?90:82)));}
      page.addView(layout);}
    // nextInt(9) gives 0..8, matching the grid.
    button("Случайный игровой аватар",()->{selectedAvatar="preset:"+new SecureRandom().nextInt(9);Retro.avatar(this,avatarPreview,selectedAvatar);});
    button("Выбрать своё изображение",()->{
      // The picker result returns with code 0x200; devices without a document picker throw and get
      // a hint instead.
      try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),0x200);}
      catch(Exception error){status.setText("На этом ТВ нет выбора файлов. Используйте игровые аватары или установите файловый менеджер.");}
    });
    page.addView(label("Фото будет уменьшено до 512×512 и сохранено в вашем аккаунте на сервере. На ТВ доступны все игровые аватары с пульта.",14,0xffbccdd5));
    button("Сохранить профиль",()->{
      String nickname=nicknameInput.getText().toString().trim();
      // Only the lower bound is checked here, because the length filter already caps the nickname
      // at 24 characters.
      if(nickname.length()<2){nicknameInput.setError("Не менее 2 символов");return;}
      // The avatar is captured before the job starts, so taps made during the save do not change
      // what is sent.
      String avatarValue=selectedAvatar;
      work(()->{
        JSONObject updated=client.call("POST","/profile",new JSONObject().put("nickname",nickname).put("avatar",avatarValue),true);
        deliver(()->displayProfile(updated));
      });
    });
    // Redisplays the cached profile without a network call, discarding the unsaved choice.
    button("Отмена",()->displayProfile(currentProfile));
  }

  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
    super.onActivityResult(requestCode,resultCode,data);
    // This returns non-null only for the scanner's own request, so it must be checked before the
    // codes below.
    IntentResult scan=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
    if(scan!=null){
      if(scan.getContents()!=null&&client.loggedIn()&&!tv)startActivity(new Intent(this,QrApprovalActivity.class).putExtra("qr",scan.getContents()));
      return;
    }
    if(requestCode==REQUEST_QR_LOGIN){if(client.loggedIn())profile();return;}
    if(requestCode==REQUEST_CAPTCHA){
      if(resultCode==RESULT_OK&&data!=null){
        challenge=data.getStringExtra("challengeId");email=data.getStringExtra("email");
        // Defaults to 60 s when the captcha result has no resendAfter.
        resendAfter=System.currentTimeMillis()+data.getIntExtra("resendAfter",60)*1000L;
        codeSent();
      }
      return;
    }
    if(requestCode==GamePayments.REQUEST){if(client.loggedIn())profile();return;}
    // Only a successful pick with a content URI continues; if a job is already running, work()
    // returns and the picked image is not processed.
    if(requestCode!=0x200||resultCode!=RESULT_OK||data==null||data.getData()==null)return;
    final Uri uri=data.getData();
    work(()->{
      BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
      try(InputStream stream=getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(stream,null,bounds);}
      // The first pass decodes only the size, rejecting zero or over 20000 px before any pixels
      // are loaded.
      if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>20000||bounds.outHeight>20000)throw new Exception("Неподдерживаемое или слишком большое изображение");
      // The scale doubles until the longer side fits in 1024, e.g. 4000 px gives 2000 and then
      // 1000, so scale is 4.
      int scale=1;int max=Math.max(bounds.outWidth,bounds.outHeight);while(max/scale>1024)scale*=2;
      bounds.inJustDecodeBounds=false;bounds.inSampleSize=scale;Bitmap source;
      try(InputStream stream=getContentResolver().openInputStream(uri)){source=BitmapFactory.decodeStream(stream,null,bounds);}
      if(source==null)throw new Exception("Не удалось прочитать изображение");
      int side=Math.min(source.getWidth(),source.getHeight());
      // Center-crops to a square using the shorter side, e.g. 1000x750 keeps x 125..875.
      Bitmap square=Bitmap.createBitmap(source,(source.getWidth()-side)/2,(source.getHeight()-side)/2,side,side);
      // Only shrinks: a 300 px square stays 300, while larger squares become 512.
      Bitmap avatar=Bitmap.createScaledBitmap(square,Math.min(512,side),Math.min(512,side),true);
      ByteArrayOutputStream raw=new ByteArrayOutputStream();avatar.compress(Bitmap.CompressFormat.PNG,100,raw);
      // A PNG over 500000 bytes is redone at 256x256; if it is still too big, the job fails with a
      // message.
      if(raw.size()>500_000){avatar=Bitmap.createScaledBitmap(avatar,256,256,true);raw.reset();avatar.compress(Bitmap.CompressFormat.PNG,100,raw);}
      if(raw.size()>500_000)throw new Exception("Изображение слишком большое. Выберите другое.");
      final String encoded="data:image/png;base64,"+Base64.encodeToString(raw.toByteArray(),Base64.NO_WRAP);
      // The preview and selection change locally; the server receives the image only when the
      // profile is saved.
      deliver(()->{selectedAvatar=encoded;Retro.avatar(this,avatarPreview,encoded);status.setText("Изображение готово · нажмите «Сохранить профиль»");});
    });
  }

  private void cacheLicense(String product,JSONObject response){
    // Stores the license JSON as a string under the product id in the "licenses" preferences.
    getSharedPreferences("licenses",MODE_PRIVATE).edit().putString(product,response.optJSONObject("license").toString()).apply();
  }
  /**
   * Asks for confirmation first; the detach call and the profile reload run only on the positive
   * button.
   */
  private void detach(String product,String target){
    new GameDialog.Builder(this).setTitle("Отвязать устройство?")
        .setMessage("Место освободится. На отвязанном устройстве полный доступ завершится при проверке или максимум через 48 часов без интернета.")
        .setNegativeButton("Отмена",null)
        .setPositiveButton("Отвязать",(dialog,which)->work(()->{client.call("POST","/devices/detach",new JSONObject().put("productId",product).put("deviceId",target),true);deliver(this::profile);})).show();
  }

  @Override public void onResume(){
    super.onResume();
    // A pending order id saved elsewhere in "account_orders" makes this screen offer a payment
    // check once the user is signed in.
    String orderId=getSharedPreferences("account_orders",MODE_PRIVATE).getString("pending_order","");
    if(orderId.isEmpty()||!client.loggedIn())return;
    button("Проверить оплату",()->work(()->{
      JSONObject result=client.call("POST","/payments/check",new JSONObject().put("orderId",orderId),true);
      // Only the "succeeded" status clears the pending order and reloads the profile; any other
      // status is just shown.
      if("succeeded".equals(result.optString("status"))){getSharedPreferences("account_orders",MODE_PRIVATE).edit().remove("pending_order").apply();deliver(this::profile);}
      else deliver(()->status.setText("Статус платежа: "+result.optString("status")));
    }));
  }
}
