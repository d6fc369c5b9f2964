/*
 * Mounts a host folder as the primary volume, launches MainActivity, saves its window as a PNG and
 * prints the tab titles and the texts of each storage row, so the start screen can be checked by
 * eye.
 */
package fm.file.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: mvn test -Dtest=StartApp -Dstorage=DIR. The folder is the device's
 * primary storage, sized from its real file system; a picture of the screen goes to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("storage", ".")).getAbsoluteFile();
        // Sizes go in as 4096-byte block counts, so a 1,048,576,000-byte disk gives 256000 blocks;
        // the int cast holds counts only up to 2147483647, about 8 TiB.
        Host.addVolume("primary", dir, "Internal storage", true,
                (int) (dir.getTotalSpace() / 4096), (int) (dir.getUsableSpace() / 4096));
        MainActivity activity = Host.launch().get();

        View screen = activity.getWindow().getDecorView();
        // With the qualifiers of 360x640 dp at xhdpi, twice the base density, the screen is
        // 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or the stream fails to open.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            System.out.println("tab: " + activity.tabLayout.getTabAt(i).getText());
        }
        RecyclerView storages = activity.findViewById(R.id.storage_list_recycler);
        // Only rows attached as child views are printed, and rows scrolled out of the list are
        // skipped.
        for (int i = 0; i < storages.getChildCount(); i++) {
            View row = storages.getChildAt(i);
            System.out.println("storage: " + text(row, R.id.type) + " | " + text(row, R.id.progress_text)
                    + " | " + text(row, R.id.usage_stat));
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
