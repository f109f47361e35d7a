package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Every field of the committed R names the resource aapt put at its value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void everyFieldOfRIsPinned() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int value = field.getInt(null);
                // style names keep their dots, R fields have underscores
                assertEquals(field.getName(), resources.getResourceEntryName(value).replace('.', '_'));
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(value));
            }
        }
    }
}
