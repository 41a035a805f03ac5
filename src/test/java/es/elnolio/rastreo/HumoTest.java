package es.elnolio.rastreo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HumoTest {
    @Test public void arranca() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        System.out.println("launch=" + i);
        Activity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        System.out.println("theme=" + a.getThemeResId() + " " + a.getString(R.string.app_name));
        Notification n = new Notification.Builder(c, "x").setSmallIcon(R.drawable.ic_notificacion).build();
        File f = new File(new File(c.getCacheDir(), "fotos"), "entrega.jpg");
        f.getParentFile().mkdirs();
        Uri u = FileProvider.getUriForFile(c, c.getPackageName() + ".fotos", f);
        System.out.println("uri=" + u);
    }
}
