package com.example.manasoftmobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

// Starts MainActivity as Android would on a fresh device, lets it settle and writes the screen to a PNG.
// With DB_HOST set, the device first gets the database settings that its database screen would save.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void iniciar() throws Exception {
        MU.filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        if (System.getenv("DB_HOST") != null) Base.salvarConexao();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View tela = app.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bmp));
        String arquivo = System.getProperty("tela", "target/tela.png");
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em " + arquivo);
    }
}
