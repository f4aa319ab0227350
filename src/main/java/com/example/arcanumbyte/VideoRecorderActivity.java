/*
 * Records a video through the system camera app into a private cache file, plays it back, and
 * encrypts it under a user password into the public Downloads folder. Recording starts at the
 * permission check, which leads to startSystemVideoRecorder launching the capture intent.
 * onActivityResult then adopts the output file as the captured video, enables the Encrypt and View
 * buttons and starts playback. Encryption runs encryptVideo on a worker thread and hands the
 * result back through the main-thread Handler to showSuccessModal, which deletes the cache file.
 * The four file and URI fields are cleared together by cleanupTemporaryFiles and carried across
 * activity recreation through the saved state.
 */
package com.example.arcanumbyte;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoRecorderActivity extends AppCompatActivity {

    private static final String TAG = "VideoRecorderActivity";
    /**
     * Content URI of the finished capture; it is set only after a successful RESULT_OK and is what
     * startPlayback plays.
     */
    private Uri recordedVideoUri = null;
    /**
     * Becomes the same File object as cameraOutputFile once a capture succeeds;
     * showEncryptionModal and encryptVideo treat null or a missing file as no video.
     */
    private File privateTempFile = null; // Archivo temporal privado y seguro
    private Handler mainHandler; // Handler para operaciones en UI

    /**
     * Handed to the camera as EXTRA_OUTPUT before the capture finishes, so on its own it does not
     * mean a video exists.
     */
    private Uri cameraOutputUri = null;
    /**
     * Created empty in getCacheDir before the camera opens; the camera app then writes into it
     * through cameraOutputUri.
     */
    private File cameraOutputFile = null; // Archivo temporal en caché

    // Códigos de solicitud
    private static final int VIDEO_CAPTURE_REQUEST = 101;
    private static final int PERMISSIONS_REQUEST_CODE = 102;
    /**
     * Must match the authority under which the app's FileProvider is declared, or getUriForFile
     * throws and the camera is not launched.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.example.arcanumbyte.fileprovider";

    // Claves del estado guardado
    private static final String STATE_OUTPUT_FILE = "camera_output_file";
    private static final String STATE_OUTPUT_URI = "camera_output_uri";
    /**
     * True only when privateTempFile was set, letting onCreate tell a finished capture from one
     * still in progress.
     */
    private static final String STATE_VIDEO_CAPTURED = "video_captured";

    /**
     * CBC needs a 16-byte IV per file, and PKCS5 padding grows the ciphertext to the next multiple
     * of 16 bytes.
     */
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Labels the derived bytes as an AES key so Cipher.init accepts them.
     */
    private static final String AES_ALGORITHM = "AES";

    // Salt fijo para derivación de clave
    private static final byte[] FIXED_SALT = new byte[]{
            'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };

    // Referencias UI
    private VideoView videoPlayback;
    private Button btnRecord;
    private Button btnEncrypt;
    private Button btnViewVideo;
    private TextView previewPlaceholder;

    // --- Métodos de Ciclo de Vida y Seguridad ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);

        // Inicializar el Handler
        mainHandler = new Handler(Looper.getMainLooper());

        // Asegurar el Encuadre (FLAG_SECURE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Inicializar Vistas
        videoPlayback = findViewById(R.id.video_playback);
        btnRecord = findViewById(R.id.GRABAR);
        btnEncrypt = findViewById(R.id.Encrypt);
        btnViewVideo = findViewById(R.id.VERVIDEO);
        previewPlaceholder = findViewById(R.id.camera_preview_placeholder);

        // Configurar Listeners
        btnRecord.setOnClickListener(v -> checkPermissionsAndStartRecording());
        btnEncrypt.setOnClickListener(v -> showEncryptionModal());
        btnViewVideo.setOnClickListener(v -> startPlayback());

        // Nothing can be encrypted or played until onActivityResult or the restore below adopts a
        // capture.
        btnEncrypt.setEnabled(false);
        btnViewVideo.setEnabled(false);

        // Limpieza de archivos temporales residuales al inicio
        cleanupTemporaryFiles();

        // Restaurar la grabación en curso o ya capturada si el sistema recreó la actividad
        if (savedInstanceState != null && savedInstanceState.getString(STATE_OUTPUT_FILE) != null) {
            // A saved path means a camera output file existed when the old instance was torn down;
            // restoring it lets a RESULT_OK that arrives after recreation still find the file.
            cameraOutputFile = new File(savedInstanceState.getString(STATE_OUTPUT_FILE));
            cameraOutputUri = savedInstanceState.getParcelable(STATE_OUTPUT_URI);
            // Only a completed capture becomes the working video and re-enables the buttons;
            // otherwise the references just wait for onActivityResult.
            if (savedInstanceState.getBoolean(STATE_VIDEO_CAPTURED)) {
                privateTempFile = cameraOutputFile;
                recordedVideoUri = cameraOutputUri;
                btnEncrypt.setEnabled(true);
                btnViewVideo.setEnabled(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no capture is pending or held, so onCreate then skips restoration.
        if (cameraOutputFile != null) {
            outState.putString(STATE_OUTPUT_FILE, cameraOutputFile.getAbsolutePath());
            outState.putParcelable(STATE_OUTPUT_URI, cameraOutputUri);
            outState.putBoolean(STATE_VIDEO_CAPTURED, privateTempFile != null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Si el sistema solo recrea la actividad, el archivo sigue en el estado guardado
        if (isFinishing()) {
            // A configuration change destroys without finishing, so the file is kept for the new
            // instance; only a real finish deletes it.
            cleanupTemporaryFiles();
        }
    }

    /**
     * Deriva la clave AES directamente de la contraseña usando PBKDF2.
     */
    private SecretKey deriveKeyFromPassword(String password, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit output yields 32 key bytes, so
        // AES-256 is used; the same password and salt always give the same key, which decryption
        // depends on.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        SecretKey tmp = factory.generateSecret(spec);
        // The factory's key carries the PBKDF2 algorithm name, so its raw bytes are rewrapped as
        // an AES key.
        return new SecretKeySpec(tmp.getEncoded(), AES_ALGORITHM);
    }

    // --- Flujo de Captura (Video Intent) ---

    private void checkPermissionsAndStartRecording() {
        String[] requiredPermissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        // Up to Android 9 (API 28), writing to the public Downloads folder also needs the storage
        // permission, so it joins the request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requiredPermissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // Stops at the first missing permission; any gap re-requests the whole set, and the answer
        // arrives in onRequestPermissionsResult.
        boolean allGranted = true;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            startSystemVideoRecorder();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recording starts only if no result in grantResults is a denial; a single denial shows
        // the toast and leaves all state untouched.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startSystemVideoRecorder();
            } else {
                Toast.makeText(this, "Permisos de Cámara y Audio son necesarios para grabar.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startSystemVideoRecorder() {
        // Limpiamos TODO y reseteamos estados antes de grabar
        cleanupTemporaryFiles();
        // The previous capture was just deleted, so the buttons and preview return to the empty
        // state before the camera opens.
        btnEncrypt.setEnabled(false);
        btnViewVideo.setEnabled(false);
        previewPlaceholder.setVisibility(View.VISIBLE);
        videoPlayback.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // resolveActivity returns null when no installed app handles video capture, in which case
        // no file is created.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // createTempFile makes an empty file with a unique name between the prefix and .mp4 in
            // the cache, and getUriForFile turns it into a content URI the camera app can write.
            try {
                // Generar archivo de salida en el directorio de caché interno de la app
                cameraOutputFile = File.createTempFile(
                        "temp_video_camera_",
                        ".mp4",
                        getCacheDir()
                );

                cameraOutputUri = FileProvider.getUriForFile(
                        this,
                        FILE_PROVIDER_AUTHORITY,
                        cameraOutputFile
                );

                // With EXTRA_OUTPUT the camera writes into this file instead of choosing its own
                // location, so onActivityResult reads cameraOutputFile rather than the returned
                // Intent data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                // Asegura permisos de escritura para la aplicación de cámara.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The result comes back through onActivityResult under VIDEO_CAPTURE_REQUEST.
                startActivityForResult(intent, VIDEO_CAPTURE_REQUEST);

            } catch (Exception e) {
                // On failure the camera is never launched, and the buttons stay disabled from the
                // reset above.
                Log.e(TAG, "Error al crear el archivo de salida para la cámara.", e);
                Toast.makeText(this, "Error al preparar la grabación segura.", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "No se encontró aplicación de cámara.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK adopts the file and RESULT_CANCELED deletes it; results for other request
        // codes are ignored.
        if (requestCode == VIDEO_CAPTURE_REQUEST && resultCode == Activity.RESULT_OK) {

            // All three checks must pass; a null reference or a missing file is treated as a
            // failed capture and cleared.
            if (cameraOutputUri != null && cameraOutputFile != null && cameraOutputFile.exists()) {

                // El video grabado ahora es nuestro privateTempFile.
                privateTempFile = cameraOutputFile;
                // From here privateTempFile and cameraOutputFile are the same object, so one
                // delete in cleanupTemporaryFiles removes the video.
                recordedVideoUri = cameraOutputUri;

                Toast.makeText(this, "Video capturado y asegurado en caché privada.", Toast.LENGTH_SHORT).show();

                btnEncrypt.setEnabled(true);
                btnViewVideo.setEnabled(true);

                // Reproducir automáticamente
                startPlayback();

            } else {
                Log.e(TAG, "El video fue grabado pero el archivo de salida es inválido o no existe.");
                Toast.makeText(this, "Error: No se pudo asegurar el video grabado.", Toast.LENGTH_LONG).show();
                cleanupTemporaryFiles(); // Limpiar el archivo inválido
            }

        } else if (requestCode == VIDEO_CAPTURE_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            // Si se canceló, limpiamos cualquier archivo temporal creado
            cleanupTemporaryFiles();
        }
    }

    private void startPlayback() {
        // recordedVideoUri is null before a capture and after any cleanup, so the button shows a
        // hint instead.
        if (recordedVideoUri != null) {
            previewPlaceholder.setVisibility(View.INVISIBLE);
            videoPlayback.setVisibility(View.VISIBLE);

            // A new MediaController is attached on each call, anchored to the VideoView so its
            // playback controls appear over it.
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoPlayback);
            videoPlayback.setMediaController(mediaController);

            videoPlayback.setVideoURI(recordedVideoUri);
            videoPlayback.start();
        } else {
            Toast.makeText(this, "Primero grabe un video.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Limpia los archivos temporales y resetea el estado.
     */
    private void cleanupTemporaryFiles() {
        // 1. Limpiar el archivo de salida de la cámara (es el mismo que privateTempFile).
        if (cameraOutputFile != null) {
            // delete() is tried only when the file exists; a file that is already gone is logged
            // with the same warning as a failed delete.
            if (cameraOutputFile.exists() && cameraOutputFile.delete()) {
                Log.d(TAG, "Archivo temporal de la cámara eliminado: " + cameraOutputFile.getAbsolutePath());
            } else {
                Log.w(TAG, "No se pudo eliminar el archivo temporal de la cámara: " + cameraOutputFile.getAbsolutePath());
            }
        }

        // 2. Resetear las referencias de URI y archivo
        recordedVideoUri = null;
        // All four references are cleared even if deletion failed, which makes the null checks in
        // startPlayback, showEncryptionModal and encryptVideo report no video.
        privateTempFile = null;
        cameraOutputFile = null;
        cameraOutputUri = null;
    }

    private String getPathFromUri(Uri uri) {
        // Con FileProvider, el URI es el único identificador.
        // Si necesitamos el path real, el privateTempFile es la referencia.
        return uri != null ? uri.toString() : null;
    }

    // --- Lógica de Encriptación y Modales ---

    private void showEncryptionModal() {
        // Solo se puede encriptar si el video fue grabado y asegurado.
        if (privateTempFile == null || !privateTempFile.exists()) {
            // Checked before the dialog so no password is asked for when there is nothing to
            // encrypt.
            Toast.makeText(this, "No hay video asegurado para encriptar.", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Contraseña de Encriptación");

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_input, null);
        final EditText passwordInput = dialogView.findViewById(R.id.edit_password);
        final Button btnStartEncryption = dialogView.findViewById(R.id.btn_start_encryption);

        builder.setView(dialogView);
        // Not cancelable, so the back key or an outside tap does not close it; only Cancelar or a
        // started encryption does.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        btnStartEncryption.setOnClickListener(v -> {
            String password = passwordInput.getText().toString();

            // length counts UTF-16 units: for example, abc12345 (8) passes, while abc1234 (7) is
            // rejected and the dialog stays open.
            if (password.isEmpty() || password.length() < 8) {
                Toast.makeText(this, "La contraseña debe tener al menos 8 caracteres.", Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, "Iniciando encriptación...", Toast.LENGTH_SHORT).show();

            // Encriptación en un hilo secundario
            new Thread(() -> {
                // Key derivation and file I/O run off the main thread, and results and errors
                // return through mainHandler because dialogs and toasts must be shown on the UI
                // thread.
                try {
                    String encryptedFileName = encryptVideo(password);

                    // Usar el Handler para el modal final
                    mainHandler.post(() -> showSuccessModal(encryptedFileName));

                } catch (Exception e) {
                    Log.e(TAG, "Error durante la encriptación.", e);
                    mainHandler.post(() ->
                            Toast.makeText(this, "Error en la encriptación: " + e.getMessage(), Toast.LENGTH_LONG).show()
                    );
                }
            }).start();

            // The dialog closes as soon as the worker starts, without waiting for it to finish.
            dialog.dismiss();
        });

        // Added to the already created dialog before show(); it only dismisses and keeps the
        // captured video.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancelar", (dialogInterface, which) -> dialogInterface.dismiss());
        dialog.show();
    }

    private String encryptVideo(String password) throws Exception {

        // Rechecked on the worker thread in case cleanup removed the file after the dialog opened.
        if (privateTempFile == null || !privateTempFile.exists()) {
            throw new Exception("El archivo de video temporal no existe o fue eliminado.");
        }

        SecretKey secretKey = deriveKeyFromPassword(password, FIXED_SALT);

        // Generar IV aleatorio
        byte[] iv = new byte[16];
        // A fresh random IV per file means encrypting the same video twice with the same password
        // gives different output.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        // A random UUID name keeps repeated encryptions from colliding in Downloads.
        String baseFileName = UUID.randomUUID().toString();
        String extension = ".encrypted";
        String fileName = baseFileName + extension;

        File destinationFile;
        // Guardar en el directorio público Downloads
        File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        destinationFile = new File(publicDownloadsDir, fileName);

        // If the folder still cannot be created, opening the FileOutputStream below throws and the
        // exception reaches the error toast in showEncryptionModal.
        if (!publicDownloadsDir.exists()) {
            publicDownloadsDir.mkdirs();
        }

        // Escribir IV y datos cifrados
        try (InputStream is = new FileInputStream(privateTempFile);
             FileOutputStream fos = new FileOutputStream(destinationFile);
             CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {

            // Guardar IV al inicio del archivo cifrado
            fos.write(iv);

            // The IV goes raw to fos before anything passes through cos, so the file is 16 IV
            // bytes followed by the ciphertext, and closing cos writes the final padded block. A
            // 1000-byte video gives 1008 ciphertext bytes and a 1024-byte file; a 1024-byte video
            // gets a full padding block, giving 1040 + 16 = 1056.
            byte[] buffer = new byte[8192];
            int bytesRead;

            // read returns -1 at end of file, which ends the loop.
            while ((bytesRead = is.read(buffer)) > 0) {
                cos.write(buffer, 0, bytesRead);
            }
        }

        // Notifica al escáner de medios (importante para archivos públicos)
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                new String[]{destinationFile.getAbsolutePath()},
                null,
                null
        );

        // Only the name is returned, for display; the file itself sits in the public Downloads
        // folder.
        return fileName;
    }

    private void showSuccessModal(String fileName) {

        // Runs on the main thread via mainHandler.post, so the UI calls here are allowed.
        new AlertDialog.Builder(this)
                .setTitle("¡Encriptación Completada!")
                .setMessage("El video encriptado ha sido guardado con éxito en la carpeta pública Download como:\n" + fileName +
                        "\n\nEl video temporal original ha sido ELIMINADO de la caché privada.")
                .setPositiveButton("OK", null)
                .show();

        // Eliminar el archivo temporal y resetear la UI
        cleanupTemporaryFiles();
        // Cleanup already cleared the video references; these lines return the buttons and views
        // to the pre-recording state.
        btnEncrypt.setEnabled(false);
        btnViewVideo.setEnabled(false);
        videoPlayback.setVisibility(View.INVISIBLE);
        previewPlaceholder.setVisibility(View.VISIBLE);
    }
}
