/*
 * Runs the launcher home screen. check looks for complete game files in app storage and, with
 * shared-storage access, in a Prototype folder on shared storage; showSetup then turns the
 * findings into a SetupView state and status text. Play re-runs check, and launch writes the
 * diagnostic tour flag, game path and custom driver into process environment variables before
 * starting ProtoActivity and finishing. The driver screen temporarily replaces SetupView as
 * content. The diagnostic tour is toggled from the view or by typing a letter sequence that
 * DiagnosticTourCode recognises, and lifecycle, permission and activity results are forwarded to
 * UpdateManager.
 */
package com.valriria;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

import org.lorvolin.port135176.Entry;

public class SetupActivity extends Activity {
    /**
     * Request code for the storage permission request used before Android 11.
     */
    private static final int REQUEST_STORAGE = 1;

    private SetupView setupView;
    private DriverView driverView;
    private DriverManager driverManager;
    /**
     * Set by check to the folder GameFiles.firstComplete returns from the candidates, or null when
     * it returns none.
     */
    private File foundGame;
    private boolean foundInApp;
    /**
     * Set by check only when no game was found and GameFiles reports a candidate missing
     * proto_uv.dat.
     */
    private boolean missingUv;
    /**
     * Whether the next Play starts the diagnostic tour; flipped by toggleDiagnosticTour and read
     * by showSetup and play.
     */
    private boolean tourArmed;
    /**
     * Receives the characters typed on this screen from dispatchKeyEvent.
     */
    private final DiagnosticTourCode tourCode = new DiagnosticTourCode();
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
        ImmersiveMode.apply(this);
        // The callbacks can arrive before the setup view exists, so each one checks for null
        // first.
        updateManager = new UpdateManager(this, new UpdateManager.Callback() {
            @Override public void onStateChanged(UpdateManager.State state) {
                if (setupView != null) setupView.setUpdateState(state);
            }
            @Override public void onUninstallRequired(String versionName) {
                if (setupView != null) setupView.showUpdateWarning(versionName);
            }
        });
        driverManager = new DriverManager(this);
    }

    private void showSetup(File externalGame, File root) {
        // The view and its listener are built on the first call only; later calls only refresh its
        // state.
        if (setupView == null) {
            setupView = new SetupView(this, new SetupView.Listener() {
                @Override public void onAllowFileAccess() { requestAccess(); }
                @Override public void onCheckAgain() { check(); }
                @Override public void onPlay() { play(); }
                @Override public void onDrivers() { showDrivers(); }
                @Override public void onMods() {
                    startActivity(new Intent(SetupActivity.this,
                            ModsActivity.class));
                    LauncherMotion.transition(SetupActivity.this);
                }
                @Override public void onTouchLayout() {
                    startActivity(new Intent(SetupActivity.this,
                            TouchLayoutActivity.class));
                    LauncherMotion.transition(SetupActivity.this);
                }
                @Override public void onDiagnostics() {
                    startActivity(new Intent(SetupActivity.this,
                            DiagnosticsActivity.class));
                    LauncherMotion.transition(SetupActivity.this);
                }
                @Override public void onExit() { finish(); }
                @Override public void onUpdate() { updateManager.onUpdatePressed(); }
                @Override public void onUpdateConfirm() {
                    setupView.hideUpdateWarning();
                    updateManager.confirmUninstall();
                }
                @Override public void onUpdateCancel() { setupView.hideUpdateWarning(); }
                @Override public void onUpdateReleases() { updateManager.onReleasesPressed(); }
                @Override public void onDiagnosticTourToggle() {
                    toggleDiagnosticTour();
                }
            });
            setContentView(setupView);
        }
        setupView.setUpdateState(updateManager.currentState());
        File sharedGame = new File(root, "game");
        boolean shared = hasSharedAccess();
        // When app storage is unavailable, the expected path is written out from the package name
        // so the user still sees where files belong.
        String expectedPath = externalGame != null ? externalGame.getAbsolutePath() :
                "/storage/emulated/0/Android/data/" + getPackageName() +
                        "/files/game";
        // Base status: game found, else shared storage was searched without success, else access
        // has not been granted yet.
        String status = foundGame != null ? "Ready to play" :
                shared ? "Game files not found. Tap Play to check again" :
                        "Waiting for file access";
        // A missing proto_uv.dat outranks every other message, and the tour text replaces the base
        // status only otherwise. For example, with a game found and the tour armed, the status
        // becomes "Tour: automatic tests, then app closes".
        if (missingUv) {
            status = "Missing proto_uv.dat; copy it from your PC game";
        } else if (tourArmed) {
            status = foundGame != null
                    ? "Tour: automatic tests, then app closes"
                    : "Tour armed; game files required";
        }
        setupView.setTourArmed(tourArmed);
        setupView.setState(new SetupView.State(
                shared,
                foundGame != null,
                false,
                status,
                root.getAbsolutePath(),
                expectedPath,
                sharedGame.getAbsolutePath()
        ));
    }

    private void showDrivers() {
        // Only opens over an existing setup view, and never a second time while one driver view is
        // showing.
        if (driverView != null || setupView == null) return;
        driverView = new DriverView(this, setupView.gameSettings(),
                driverManager, this::closeDrivers);
        setContentView(driverView);
        // The fade lasts 220 ms and is skipped when launcher motion is off; closeDrivers uses the
        // same fade when returning.
        if (LauncherMotion.enabled()) {
            driverView.setAlpha(0f);
            driverView.animate().alpha(1f).setDuration(220).start();
        }
    }

    private void closeDrivers() {
        if (driverView == null) return;
        // The observer is cleared so the manager stops reporting to the discarded driver view.
        driverManager.setObserver(null);
        driverView = null;
        setContentView(setupView);
        if (LauncherMotion.enabled()) {
            setupView.setAlpha(0f);
            setupView.animate().alpha(1f).setDuration(220).start();
        }
    }

    private File appGame() {
        File files = getExternalFilesDir(null);
        // getExternalFilesDir returns null when that storage is unavailable, so callers must
        // handle a null folder.
        return files == null ? null : new File(files, "game");
    }

    private static File sharedGame() {
        return new File(Environment.getExternalStorageDirectory(), "Prototype");
    }

    private static File sharedGameSub() {
        return new File(sharedGame(), "game");
    }

    private boolean hasSharedAccess() {
        // From Android 11, shared folders need all-files access; earlier versions need only the
        // read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveMode.apply(this);
        // check runs on every resume, so returning from system settings or another launcher screen
        // refreshes what was found.
        check();
        updateManager.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveMode.apply(this);
    }

    @Override
    protected void onPause() {
        updateManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        driverManager.close();
        updateManager.close();
        super.onDestroy();
    }

    private void check() {
        File external = appGame();
        // The app folder is created on every check and the mkdirs result is ignored, since an
        // existing folder is fine.
        if (external != null) external.mkdirs();
        File shared = sharedGame();
        File game = sharedGameSub();
        boolean access = hasSharedAccess();
        if (access) shared.mkdirs();
        // Without access only the app folder is searched; with access the order is the app folder,
        // the shared Prototype folder, then its game subfolder.
        File[] candidates = access
                ? new File[]{external, shared, game}
                : new File[]{external};
        foundGame = GameFiles.firstComplete(candidates);
        // A game in app storage is launched with a null path, which clears VALRIRIA_GAME.
        foundInApp = foundGame != null && foundGame.equals(external);
        // The proto_uv.dat check runs only when no candidate was found complete.
        missingUv = foundGame == null && GameFiles.anyMissingUv(candidates);
        showSetup(external, shared);
    }

    private void play() {
        // Play always rechecks first, so the launch decision uses the current folder contents
        // rather than those from the last resume.
        check();
        if (foundGame != null) launch(foundInApp ? null : foundGame, tourArmed);
    }

    private void launch(File selectedGame, boolean diagnosticTour) {
        try {
            // A failure here stops the launch whether arming or clearing, so a leftover tour flag
            // never reaches a normal Play and a requested tour never silently becomes one.
            if (diagnosticTour) {
                Os.setenv("VALRIRIA_DIAGNOSTIC_TOUR", "1", true);
            } else {
                Os.unsetenv("VALRIRIA_DIAGNOSTIC_TOUR");
            }
        } catch (ErrnoException failure) {
            Toast.makeText(this, diagnosticTour
                            ? "Could not arm the diagnostic tour; normal Play was not substituted."
                            : "Could not clear diagnostic-tour mode; Play was cancelled to protect your saves.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A null game path clears VALRIRIA_GAME; errors here are ignored, unlike those for the
            // tour flag.
            if (selectedGame == null) {
                Os.unsetenv("VALRIRIA_GAME");
            } else {
                Os.setenv("VALRIRIA_GAME",
                        selectedGame.getAbsolutePath(), true);
            }
        } catch (ErrnoException ignored) {
        }
        // When a library is returned but no entry is selected, the backend defaults to "turnip".
        // ProtoActivity.onCreate later sets these two driver variables again from
        // DriverManager.selected.
        File driverLibrary = driverManager.driverForLaunch();
        DriverRepository.Entry entry = driverManager.selected();
        try {
            if (driverLibrary == null) {
                Os.unsetenv("VALRIRIA_CUSTOM_DRIVER");
                Os.unsetenv("VALRIRIA_CUSTOM_DRIVER_BACKEND");
            } else {
                Os.setenv("VALRIRIA_CUSTOM_DRIVER",
                        driverLibrary.getAbsolutePath(), true);
                Os.setenv("VALRIRIA_CUSTOM_DRIVER_BACKEND",
                        entry == null ? "turnip" :
                                entry.installed.backend, true);
            }
        } catch (ErrnoException ignored) {
        }
        // The setup screen finishes after starting the game, so it is not left in the back stack
        // beneath it.
        startActivity(new Intent(this, ProtoActivity.class));
        finish();
    }

    private void toggleDiagnosticTour() {
        // Ignored while the driver screen is open or before the setup view exists; the check call
        // then refreshes the status text for the new tour state.
        if (driverView != null || setupView == null) return;
        tourArmed = !tourArmed;
        setupView.setTourArmed(tourArmed);
        check();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a key counts, so holding a key does not feed repeated
        // letters; keys pass through untouched while the driver screen is open.
        if (driverView == null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getRepeatCount() == 0) {
            int character = event.getUnicodeChar();
            // getUnicodeChar returns 0 for keys without a character, which are skipped; a
            // completed sequence toggles the tour and consumes the event.
            if (character > 0 && tourCode.onLetter((char) character)) {
                toggleDiagnosticTour();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void requestAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the all-files access page for this package; if that throws, the general
                // all-files access list is opened instead.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            // The answer arrives in onRequestPermissionsResult, which rechecks the folders.
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_STORAGE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is also handed to UpdateManager, and check runs regardless of
        // which request it answers.
        updateManager.onRequestPermissionsResult(requestCode, grantResults);
        check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The driver manager sees activity results first; only results it does not claim reach
        // UpdateManager.
        if (driverManager.onActivityResult(requestCode, resultCode, data)) return;
        updateManager.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the driver screen, then the update warning, then
        // settings, and only then the activity.
        if (driverView != null) {
            closeDrivers();
        } else if (setupView == null || !setupView.closeUpdateWarning()) {
            if (setupView == null || !setupView.closeSettings()) {
                super.onBackPressed();
            }
        }
    }
}
