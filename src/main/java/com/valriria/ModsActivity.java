/*
 * Lists installed mods through ModsView and carries out what the user picks there: import, enable
 * or disable, configure and remove. Import goes through the system document picker, whose result
 * arrives in onActivityResult. Enable, disable, remove and import each run their ModManager call
 * on a worker thread via runBackground. All of them share the busy flag: it is set before a worker
 * starts and cleared on the UI thread when it ends. While it is set, new actions and the reload in
 * onResume are skipped.
 */
package com.valriria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public final class ModsActivity extends Activity implements ModsView.Listener {
    /**
     * Request code passed to the document picker and matched in onActivityResult; results for any
     * other request code are ignored there.
     */
    private static final int REQUEST_IMPORT = 71;
    /**
     * Work unit for runBackground: the returned string becomes the status shown on success, and a
     * thrown exception is turned into the failure message instead.
     */
    private interface BackgroundAction { String run() throws Exception; }

    private ModsView view;
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        ImmersiveMode.apply(this);
        window.setStatusBarColor(0xff000000);
        window.setNavigationBarColor(0xff000000);
        view = new ModsView(this, this);
        setContentView(view);
        LauncherMotion.transition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveMode.apply(this);
        // Reload is skipped while an operation runs, because runBackground reloads the list itself
        // once the operation ends.
        if (view != null && !busy) view.reload();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveMode.apply(this);
    }

    @Override
    protected void onDestroy() {
        // The view is closed when the activity is destroyed; runBackground checks isDestroyed
        // before touching the view again.
        if (view != null) view.close();
        super.onDestroy();
    }

    @Override public void onClose() { finish(); }
    /**
     * Every exit, including onClose and the default back action, passes through here, so the exit
     * transition always follows finish.
     */
    @Override public void finish() { super.finish(); LauncherMotion.finishTransition(this); }

    @Override
    public void onBackPressed() {
        // The view gets the first chance at back; the activity only performs the default back
        // action when handleBack returns false.
        if (view == null || !view.handleBack()) super.onBackPressed();
    }

    @Override
    public void onImport() {
        if (busy) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; ModManager.importMod decides whether the chosen document is
        // a usable package.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    @Override
    public void onSetEnabled(ModManifest manifest, boolean enabled) {
        if (busy) return;
        runBackground("Updating the mod for the next Play.", "Could not change the mod", () -> {
            ModManager.setEnabled(this, manifest, enabled);
            return (enabled ? "Enabled '" : "Disabled '") + manifest.name +
                    "'. The change applies on the next Play.";
        });
    }

    @Override
    public void onConfigure(ModManifest manifest) {
        // Mods with an empty options list have nothing to configure, so no configuration screen is
        // opened for them.
        if (busy || manifest.options.isEmpty()) return;
        Intent intent = new Intent(this, ModConfigActivity.class);
        intent.putExtra(ModConfigActivity.EXTRA_MOD_ID, manifest.id);
        startActivity(intent);
        LauncherMotion.transition(this);
    }

    @Override
    public void onRemove(ModManifest manifest) {
        if (busy) return;
        runBackground("Removing the private mod copy. Original game data stays untouched.",
                "Could not remove the mod", () -> {
                    ModManager.remove(this, manifest);
                    return "Removed '" + manifest.name +
                            "'. Original game files and shared saves were not touched.";
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, other request codes and results without a URI are dropped without any
        // status message.
        if (request != REQUEST_IMPORT || result != Activity.RESULT_OK ||
                data == null || data.getData() == null) return;
        Uri uri = data.getData();
        runBackground("Importing and validating the local package. Keep ValriRia open.",
                "Import failed", () -> {
                    ModManifest imported = ModManager.importMod(this, uri);
                    // An empty error string is treated as a clean import; a non-empty one is still
                    // reported as installed, with the error text appended.
                    if (imported.error.isEmpty()) {
                        return "Installed '" + imported.name +
                                "' disabled. Review it, then enable it for the next Play.";
                    }
                    return "Installed with a compatibility error: " + imported.error;
                });
    }

    private void runBackground(String pending, String failure, BackgroundAction work) {
        // busy is set here on the UI thread before the worker starts, so a second call made before
        // the worker finishes returns at this check.
        if (busy) return;
        busy = true;
        view.setBusy(true, pending);
        new Thread(() -> {
            String result;
            try {
                result = work.run();
            } catch (Exception error) {
                // For example, a failure text of "Import failed" and an IOException whose message
                // is "No space" gives "Import failed: No space".
                result = failure + ": " + message(error);
            }
            final String finalResult = result;
            // View updates must happen on the UI thread, so the result is posted back there; busy
            // is also cleared there, keeping its reads and writes on one thread.
            runOnUiThread(() -> {
                // After destruction the view has already been closed in onDestroy, so nothing is
                // updated.
                if (isDestroyed()) return;
                busy = false;
                view.setBusy(false, finalResult);
                view.setStatus(finalResult, true);
                view.reload();
            });
        }, "mod-operation").start();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or only whitespace,
     * giving for example "IOException".
     */
    private static String message(Exception error) {
        if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
            return error.getMessage();
        }
        return error.getClass().getSimpleName();
    }
}
