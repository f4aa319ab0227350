/*
 * Checks the Encrypt button flow of VideoRecorderActivity from start to finish. Each test starts
 * from a fresh activity that already holds a recorded video, opens the password dialog and submits
 * a password. Cancelling or giving a short password must leave no output. A valid password must
 * produce an encrypted file in the public Downloads directory, which the test polls for and then
 * decrypts itself with a PBKDF2-derived AES-CBC key. The helpers share the activity, the recorded
 * cache file and the Downloads directory set in setUp.
 */
package com.example.arcanumbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Encriptar el video grabado con una contraseña, desde el botón Encrypt. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private VideoRecorderActivity activity;
    /**
     * Cache file the fake camera wrote; it must be gone after a successful encryption.
     */
    private File recorded;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        // Clears FileProvider's static root cache first, since each Robolectric test gets a new
        // cache directory and stale roots would point at the old one.
        VideoRecorderActivityTest.resetFileProviderCache();
        activity = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        // Recording first enables the Encrypt button, which opening the password dialog depends
        // on.
        recorded = VideoRecorderActivityTest.recordVideo(activity);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private AlertDialog openPasswordDialog() {
        activity.findViewById(R.id.Encrypt).performClick();
        // The title check guards against picking up some other dialog as the latest one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Contraseña de Encriptación", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void submit(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        // The start button lives inside the dialog's own layout rather than being a dialog button,
        // so it is found and clicked through findViewById.
        dialog.findViewById(R.id.btn_start_encryption).performClick();
    }

    private String[] encryptedFiles() {
        String[] names = downloads.list((dir, name) -> name.endsWith(".encrypted"));
        // File.list returns null when the directory does not exist yet, so that case counts as
        // zero encrypted files.
        return names == null ? new String[0] : names;
    }

    @Test
    public void cancelAndShortPasswordWriteNothing() {
        AlertDialog dialog = openPasswordDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismiss run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        dialog = openPasswordDialog();
        // "corta12" has 7 characters, one under the 8-character minimum, so the dialog stays open
        // and nothing is written.
        submit(dialog, "corta12");
        assertEquals("La contraseña debe tener al menos 8 caracteres.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, encryptedFiles().length);
        assertTrue(recorded.exists());
    }

    @Test
    public void validPasswordWritesDecryptableFileToDownloads() throws Exception {
        submit(openPasswordDialog(), "contraseña-segura");

        AlertDialog success = null;
        // Polls up to 1500 times with a 20 ms sleep after each, about 30 seconds in all, idling
        // the main looper so the completion dialog posted by the encryption work can appear.
        for (int i = 0; i < 1500 && success == null; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            success = "¡Encriptación Completada!".equals(shadowOf(latest).getTitle().toString()) ? latest : null;
        }
        assertNotNull("La encriptación no terminó", success);

        String[] files = encryptedFiles();
        assertEquals(1, files.length);
        // The name must be 36 characters of lowercase hex digits and hyphens, the shape of a UUID
        // string, followed by the suffix.
        assertTrue(files[0].matches("[0-9a-f-]{36}\\.encrypted"));
        // The file name must stand on its own line in the success message.
        assertTrue(shadowOf(success).getMessage().toString().contains("\n" + files[0] + "\n"));

        byte[] content = Files.readAllBytes(new File(downloads, files[0]).toPath());
        // Rebuilds the key independently: PBKDF2 with HMAC-SHA256, 65536 iterations and 256-bit
        // output, over the same password and fixed salt string the activity is expected to use.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("contraseña-segura".toCharArray(),
                        "SALT_PLACEHOLDER".getBytes(), 65536, 256))
                .getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the file are the IV and the rest is the CBC ciphertext, so
        // decryption starts at offset 16 and covers length minus 16 bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOf(content, 16)));
        assertArrayEquals(VideoRecorderActivityTest.VIDEO, cipher.doFinal(content, 16, content.length - 16));

        // After success the plaintext cache file is gone and the screen returns to its launch
        // state.
        assertFalse(recorded.exists());
        assertFalse(activity.findViewById(R.id.Encrypt).isEnabled() || activity.findViewById(R.id.VERVIDEO).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_playback).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview_placeholder).getVisibility());
    }
}
