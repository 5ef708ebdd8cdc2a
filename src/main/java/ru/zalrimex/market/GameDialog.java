package ru.zalrimex.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class GameDialog {
    static void notice(Activity activity, String text){
        new Builder(activity).setTitle("Orbit Маркет").setMessage(text).setPositiveButton("Хорошо",null).show();
    }

    static final class Builder {
        private final Activity activity;
        /**
         * Title and message default to empty text; a button label left null means that button is
         * not created.
         */
        private String title = "", message = "", positive, negative;
        /**
         * Listeners for the positive and negative buttons; either may be null, which leaves the
         * button only dismissing.
         */
        private DialogInterface.OnClickListener y, n;
        Builder(Activity activity){this.activity = activity;}
        Builder setTitle(String v){title=v;return this;}
        Builder setMessage(String v){message=v;return this;}
        Builder setPositiveButton(String t,DialogInterface.OnClickListener l){positive=t;y=l;return this;}
        Builder setNegativeButton(String t,DialogInterface.OnClickListener l){negative=t;n=l;return this;}
        Dialog show(){
            Dialog dialog=new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(GameSkin.panel(activity));
            int p=GameSkin.dp(activity,24); root.setPadding(p,p,p,p);
            TextView heading=new TextView(activity);heading.setText(title);heading.setTextSize(25);heading.setTextColor(0xFFFFD28B);heading.setTypeface(null,Typeface.BOLD);root.addView(heading);
            TextView text=new TextView(activity);text.setText(message);text.setTextColor(0xFFEEF2EF);text.setTextSize(17);text.setPadding(0,p,0,p);root.addView(text);
            // The positive button is added first, so it sits above the negative one; only the
            // positive button is kept, for focus.
            Button pos=add(root,positive,true,dialog,y,DialogInterface.BUTTON_POSITIVE);add(root,negative,false,dialog,n,DialogInterface.BUTTON_NEGATIVE);
            ScrollView sv=new ScrollView(activity);sv.addView(root);dialog.setContentView(sv);dialog.show();
            // The transparent window background leaves only the panel drawable visible; width is
            // 560dp capped at 92% of screen width, and height fits the content.
            Window w=dialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setLayout(Math.min(GameSkin.dp(activity,560), (int)(activity.getResources().getDisplayMetrics().widthPixels*.92f)),ViewGroup.LayoutParams.WRAP_CONTENT);} 
            // Returns the shown dialog so callers can dismiss it themselves.
            if(pos!=null)pos.requestFocus();return dialog;
        }
        // Adds a button only when it has a label; returns null otherwise.
        private Button add(LinearLayout root,String t,boolean primary,Dialog dialog,DialogInterface.OnClickListener l,int which){
            if(t==null)return null;Button b=new Button(activity);b.setText(t);GameSkin.style(b,primary);
            // Width -1 is MATCH_PARENT, so each button spans the panel at a fixed 58dp height with
            // 8dp above it.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,GameSkin.dp(activity,58));lp.topMargin=GameSkin.dp(activity,8);root.addView(b,lp);
            // Dismissal comes first, so the listener runs on a closed dialog and receives the
            // BUTTON_POSITIVE or BUTTON_NEGATIVE constant passed in.
            b.setOnClickListener(v->{dialog.dismiss();if(l!=null)l.onClick(dialog,which);});return b;
        }
    }
}
