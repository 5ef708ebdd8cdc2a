package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void standIns() { Device.server(); }

    @Test public void storeShowsTheCatalogAndOpensUpdateActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> Device.text(activity, "Super Nintendo / NES") != null);
        Device.click(activity, "Отлично, продолжить!");
        TextView download = (TextView) activity.getWindow().getDecorView().findViewWithTag("primary:dendy-sega");
        assertEquals("Скачать", download.getText().toString());
        download.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("app"));
    }
}
