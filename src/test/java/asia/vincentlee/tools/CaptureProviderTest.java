package asia.vincentlee.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class CaptureProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri capture(String name) {
        return new Uri.Builder().scheme("content").authority("asia.vincentlee.tools.captures").appendPath(name).build();
    }

    @Test public void refusesOtherNamesAndChanges() {
        Uri outside = capture("../x.jpg");
        assertNull(resolver.query(outside, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
        Uri valid = capture("0f8fad5b-d9cb-469f-a165-70867728950e.jpg");
        assertEquals("image/jpeg", resolver.getType(valid));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(valid, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(valid, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(valid, null, null));
    }
}
