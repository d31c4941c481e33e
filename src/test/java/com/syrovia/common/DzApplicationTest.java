package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DzApplicationTest {

    @Test
    public void hostCreatesTheApplicationWithItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DzApplication);
        assertTrue(DzApplication.getApplication() instanceof DzApplication);
        // res/values/strings.xml: default_language ENGLISH and the ';'-separated supported list.
        assertEquals("ISO8859-1", DzApplication.getCharsetName());
        DzApplication.AppLanguage[] languages = DzApplication.getSupportedLanguages();
        assertEquals(8, languages.length);
        assertEquals(DzApplication.AppLanguage.SIMPLIFIED_CHINESE, languages[0]);
        assertEquals(DzApplication.AppLanguage.ENGLISH, languages[2]);
    }

    @Test
    public void toastShowsItsText() {
        ToastUtils.show("Hello label");
        ShadowLooper.idleMainLooper();
        assertEquals("Hello label", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateFilesKeepAndDropTheirText() {
        assertTrue(DzApplication.writeFile("note.txt", "标签 label"));
        assertEquals("标签 label", DzApplication.readFile("note.txt"));
        assertTrue(DzApplication.deleteFile2("note.txt"));
        assertNull(DzApplication.readFile("note.txt"));
        assertFalse(DzApplication.deleteFile2("note.txt"));
    }

    @Test
    public void nowIsInSecondsFormat() {
        assertTrue(TimeUtils.now().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }
}
