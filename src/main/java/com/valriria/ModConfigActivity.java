/*
 * Lets the user edit one mod's options and save them for the next play. It reads the mod's
 * manifest using the id passed in the intent and loads stored values. It then shows one card per
 * option in a grid. Every control writes into the shared values map and marks the screen dirty.
 * Done copies the map and writes it on a background thread, while the saving flag blocks edits,
 * reset, back and a second save. Values and the dirty flag are written to and restored from the
 * instance state bundle.
 */
package com.valriria;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Editor for a mod's configurable options. */
public final class ModConfigActivity extends Activity {
    /**
     * The caller must put a mod id here; an id that fails ModManifest.isSafeId closes the screen
     * with a toast.
     */
    static final String EXTRA_MOD_ID = "com.valriria.extra.MOD_ID";
    /**
     * Prefix for one bundle key per option, so option id speed is stored under this prefix
     * followed by speed.
     */
    private static final String STATE_VALUE = "mod-option-value.";
    private static final String STATE_DIRTY = "mod-option-dirty";
    /**
     * ARGB colours: BONE for main text, DIM for help and hint text, RED_HOT for accents and the
     * primary button border.
     */
    private static final int BONE = 0xfff0ece5;
    private static final int DIM = 0xffbd7b70;
    private static final int RED_HOT = 0xffff463f;
    private static final int RED = 0xffc9141a;

    /**
     * Option id to current string value, filled in mod.options order; the controls, save and state
     * saving all read this map.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private ModManifest mod;
    private GridLayout grid;
    private TextView help;
    private Button done;
    /**
     * Set by any user edit or reset; cleared only after a successful save or a confirmed discard.
     */
    private boolean dirty;
    /**
     * True from the start of save() until its result reaches the UI thread; edit handlers return
     * early while it is set.
     */
    private boolean saving;
    private Typeface medium;
    private Typeface semibold;
    /**
     * Set in onCreate before any view is built, since every dp() call depends on it.
     */
    private float density;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ImmersiveMode.apply(this);
        density = getResources().getDisplayMetrics().density;
        medium = font("setup/fonts/barlow_condensed_medium.ttf");
        semibold = font("setup/fonts/barlow_condensed_semibold.ttf");
        String id = getIntent().getStringExtra(EXTRA_MOD_ID);
        // Only an id that passes this check is turned into a directory under the mods folder.
        if (!ModManifest.isSafeId(id)) {
            Toast.makeText(this, "Invalid mod", Toast.LENGTH_LONG).show(); finish(); return;
        }
        mod = ModManifest.read(new File(ModManager.modsDir(this), id));
        // A manifest error or an empty option list both close the screen, with the error text
        // shown in preference.
        if (!mod.error.isEmpty() || mod.options.isEmpty()) {
            Toast.makeText(this, mod.error.isEmpty() ? "This mod has no options" : mod.error,
                Toast.LENGTH_LONG).show(); finish(); return;
        }
        try {
            LinkedHashMap<String, String> loaded = ModConfig.loadValues(mod.directory);
            // Each option resolves its own value from the stored map, so this fills an entry for
            // every option, in manifest order.
            for (ModConfig.Option option : mod.options) values.put(option.id, option.value(loaded));
            // Restored values override stored ones, but only for ids the manifest still declares;
            // dirty keeps false when its key is absent.
            if (saved != null) {
                for (ModConfig.Option option : mod.options) {
                    String value = saved.getString(STATE_VALUE + option.id);
                    if (value != null) values.put(option.id, value);
                }
                dirty = saved.getBoolean(STATE_DIRTY, dirty);
            }
        } catch (Exception error) {
            Toast.makeText(this, "Could not read mod settings: " + message(error),
                Toast.LENGTH_LONG).show(); finish(); return;
        }
        buildContent();
        LauncherMotion.transition(this);
    }

    /**
     * Falls back to the default typeface when the asset cannot be loaded, so a missing font never
     * stops the screen.
     */
    private Typeface font(String path) {
        try { return Typeface.createFromAsset(getAssets(), path); }
        catch (RuntimeException ignored) { return Typeface.DEFAULT; }
    }

    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 makes dp(18) 49.5, rounded to 50.
     */
    private int dp(int value) { return Math.round(value * density); }

    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(3));
        // At least one pixel, so the border still shows on a low-density screen.
        drawable.setStroke(Math.max(1, dp(1)), stroke); return drawable;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setTypeface(medium); view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Primary buttons get a dark red fill with a bright red border, others a grey one; both
     * minimum-height setters are used so the 48dp floor holds.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this); button.setText(label); button.setTextSize(14);
        button.setTextColor(BONE); button.setTypeface(semibold); button.setAllCaps(false);
        button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setBackground(background(primary ? 0xff72121a : 0xff202027,
            primary ? RED_HOT : 0xff51414a));
        return button;
    }

    /**
     * Builds a backdrop layer with a column above it holding the header, caption, help box and
     * scrolling option grid. Must run after mod is loaded, since the title uses its name; it also
     * assigns the help and done fields the handlers use.
     */
    private void buildContent() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        ImageView backdrop = new ImageView(this);
        // If the image cannot be opened or decoded, a flat dark colour is used instead; the stream
        // is closed either way.
        try (InputStream in = getAssets().open("setup/images/bg_3.jpg")) {
            backdrop.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) { backdrop.setBackgroundColor(0xff111218); }
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP); backdrop.setAlpha(.38f);
        backdrop.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
        root.addView(backdrop,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(dp(18), dp(12), dp(18), dp(12));
        root.addView(shell,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        shell.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        // Routes through onBackPressed so the discard prompt and the saving guard apply to this
        // button too.
        Button back = button("BACK", false); back.setOnClickListener(view -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(94), dp(48)));
        TextView title = text(mod.name.toUpperCase(Locale.ROOT), 23, BONE);
        title.setTypeface(semibold); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title whatever the three buttons leave, ellipsizing
        // long names.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        titleParams.setMargins(dp(14), 0, dp(14), 0); header.addView(title, titleParams);
        Button reset = button("RESET", false); reset.setContentDescription("Reset all options to author defaults");
        reset.setOnClickListener(view -> resetDefaults());
        header.addView(reset, new LinearLayout.LayoutParams(dp(94), dp(48)));
        done = button("DONE", true); done.setOnClickListener(view -> save());
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(dp(94), dp(48));
        doneParams.setMargins(dp(8), 0, 0, 0); header.addView(done, doneParams);

        TextView eyebrow = text("MOD OPTIONS  /  SAVED FOR THE NEXT PLAY", 12, RED_HOT);
        eyebrow.setTypeface(semibold); shell.addView(eyebrow,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        help = text("Focus, hover, or hold an option for details.", 14, DIM);
        help.setMaxLines(3); help.setPadding(dp(12), dp(5), dp(12), dp(5));
        help.setBackground(background(0xe613151b, 0xff51313a));
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52));
        helpParams.setMargins(0, 0, 0, dp(7)); shell.addView(help, helpParams);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setClipToPadding(false); shell.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Two columns when the screen is at least 560dp wide, otherwise one.
        grid = new GridLayout(this); grid.setColumnCount(getResources().getConfiguration().screenWidthDp >= 560 ? 2 : 1);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); grid.setUseDefaultMargins(false);
        scroll.addView(grid,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        renderOptions();
        setContentView(root);
        // Starts the column faded and shifted 18dp right, then slides it in over 240ms.
        if (LauncherMotion.enabled()) {
            shell.setAlpha(0); shell.setTranslationX(dp(18));
            shell.animate().alpha(1).translationX(0).setDuration(240).start();
        }
    }

    /**
     * Discards and rebuilds every card from values, which is how a reset shows its new values.
     */
    private void renderOptions() {
        grid.removeAllViews();
        for (ModConfig.Option option : mod.options) grid.addView(optionCard(option));
    }

    /**
     * Width 0 with column weight 1 makes cards in a row share the width equally. The control
     * depends on option.type: toggle, slider and choice each get their own; any other type gets a
     * text field.
     */
    private View optionCard(ModConfig.Option option) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(13), dp(9), dp(13), dp(10));
        card.setBackground(background(0xf013151b, 0xff45363f));
        GridLayout.LayoutParams cardParams = new GridLayout.LayoutParams();
        cardParams.width = 0; cardParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardParams.setMargins(dp(5), dp(5), dp(5), dp(5));
        cardParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
        card.setLayoutParams(cardParams);
        TextView group = text(option.group.toUpperCase(Locale.ROOT), 11, RED_HOT);
        group.setTypeface(semibold); card.addView(group,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        TextView label = text(option.label, 18, BONE); label.setTypeface(semibold);
        label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));

        if (option.type.equals(ModConfig.TOGGLE)) {
            Button toggle = button(display(option, values.get(option.id)), true); attachHelp(toggle, option);
            toggle.setOnClickListener(view -> {
                if (saving) return;
                // Flips "1" to "0" and any other value to "1".
                String next = values.get(option.id).equals("1") ? "0" : "1";
                values.put(option.id, next); toggle.setText(display(option, next)); changed(option); });
            card.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        } else if (option.type.equals(ModConfig.SLIDER)) {
            TextView value = text(display(option, values.get(option.id)), 15, BONE);
            value.setGravity(Gravity.CENTER); card.addView(value,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)));
            // Progress is set before the listener is attached, so placing the initial position
            // does not write back into values.
            SeekBar slider = new SeekBar(this); slider.setMax(option.sliderSteps());
            slider.setProgress(option.sliderProgress(values.get(option.id))); attachHelp(slider, option);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                    // Writes the mapped value for any progress change, but only a user drag marks
                    // the screen dirty.
                    if (saving) return; String next = option.sliderValue(progress);
                    values.put(option.id, next); value.setText(display(option, next));
                    if (fromUser) dirty = true; }
                @Override public void onStartTrackingTouch(SeekBar view) { showHelp(option); }
                @Override public void onStopTrackingTouch(SeekBar view) { } });
            card.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        } else if (option.type.equals(ModConfig.CHOICE)) {
            Button choice = button(display(option, values.get(option.id)) + "  ›", false); attachHelp(choice, option);
            choice.setOnClickListener(view -> {
                // indexOf gives -1 for a value not in the list, so it moves to the first choice;
                // with three choices, index 2 gives (2+1+3)%3 = 0 and wraps to the first.
                if (saving) return; int index = option.choices.indexOf(values.get(option.id));
                String next = option.choices.get((index + 1 + option.choices.size()) % option.choices.size());
                values.put(option.id, next); choice.setText(display(option, next) + "  ›"); changed(option); });
            card.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        } else {
            // Text is set before the watcher is attached, so the initial fill does not mark dirty;
            // LengthFilter caps input at option.maxLength.
            EditText text = new EditText(this); text.setSingleLine(true); text.setText(values.get(option.id));
            text.setTextSize(16); text.setTextColor(BONE); text.setHintTextColor(DIM); text.setTypeface(medium);
            text.setPadding(dp(10), 0, dp(10), 0);
            text.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(option.maxLength) });
            text.setBackground(background(0xff0b0d12, 0xff51414a)); attachHelp(text, option);
            text.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable value) {
                    // While saving, typed text is not copied into values.
                    if (!saving) { values.put(option.id, value.toString()); dirty = true; } } });
            card.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        return card;
    }

    /** Shows the option's description on keyboard focus, hover, or press-and-hold. */
    private void attachHelp(View target, ModConfig.Option option) {
        // The same label-and-description text serves as the content description and as the
        // long-press announcement.
        target.setContentDescription(option.label + ". " + option.description);
        target.setOnFocusChangeListener((view, hasFocus) -> { if (hasFocus) showHelp(option); });
        // Returning false leaves normal hover handling in place; the long press returns true so no
        // click follows it.
        target.setOnHoverListener((view, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_ENTER) showHelp(option);
            return false;
        });
        target.setOnLongClickListener(view -> { showHelp(option);
            help.announceForAccessibility(option.label + ". " + option.description); return true; });
    }

    private String display(ModConfig.Option option, String value) {
        // Toggles show ON for "1" and OFF for anything else; other types show the raw value.
        return option.type.equals(ModConfig.TOGGLE) ? value.equals("1") ? "ON" : "OFF" : value;
    }

    /**
     * Used by toggle and choice clicks: marks dirty, shows that option's help and plays a haptic
     * tick on Done.
     */
    private void changed(ModConfig.Option option) { dirty = true; showHelp(option); done.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    private void showHelp(ModConfig.Option option) {
        // Returns early when help has not been created yet, i.e. before buildContent has run.
        if (help == null) return;
        help.setText(option.label + "  /  Default: " + display(option, option.defaultValue) + "\n"
            + option.description);
    }

    /**
     * Replaces each value with its default and rebuilds the cards; it marks dirty even if nothing
     * changed, and nothing is written until Done.
     */
    private void resetDefaults() {
        if (saving) return; for (ModConfig.Option option : mod.options) values.put(option.id, option.defaultValue);
        dirty = true; renderOptions(); help.setText("Author defaults restored. Tap Done to save.");
    }

    /**
     * Copies values on the UI thread and hands the copy to the worker thread, so the worker never
     * reads the map the UI keeps. The result comes back on the UI thread. A failure leaves the
     * screen open with Done re-enabled for a retry. Success clears dirty before finishing.
     */
    private void save() {
        if (saving) return; saving = true; done.setEnabled(false);
        help.setText("Saving mod options…"); LinkedHashMap<String, String> requested = new LinkedHashMap<>(values);
        new Thread(() -> {
            String failure = null;
            try { ModConfig.saveValues(mod.directory, mod.options, requested); }
            catch (Exception error) { failure = message(error); }
            // failure is reassigned, so it is copied to a final local for use in the lambda.
            String result = failure; runOnUiThread(() -> {
                // Skips all view updates if the activity was destroyed while the write ran.
                if (isDestroyed()) return; saving = false; done.setEnabled(true);
                if (result != null) {
                    help.setText("Save failed: " + result);
                    Toast.makeText(this, "Could not save mod settings: " + result, Toast.LENGTH_LONG).show();
                    return;
                }
                dirty = false; Toast.makeText(this, "Mod options saved for the next Play", Toast.LENGTH_SHORT).show();
                finish(); }); }, "mod-config-save").start();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Writes every value under the prefixed key, which onCreate reads back for the ids the
        // manifest still declares.
        for (Map.Entry<String, String> entry : values.entrySet()) out.putString(STATE_VALUE + entry.getKey(), entry.getValue());
        out.putBoolean(STATE_DIRTY, dirty); super.onSaveInstanceState(out);
    }

    /**
     * Ignored while saving; with no edits it leaves at once, otherwise it asks first. Discard
     * clears dirty and calls the superclass directly, skipping this override's checks.
     */
    @Override public void onBackPressed() {
        if (saving) return;
        if (!dirty) { super.onBackPressed(); return; }
        new AlertDialog.Builder(this).setTitle("Discard unsaved changes?")
            .setMessage("Saved options and game files stay unchanged.")
            .setNegativeButton("KEEP EDITING", null).setPositiveButton("DISCARD", (dialog, which) -> {
                dirty = false; ModConfigActivity.super.onBackPressed(); }).show();
    }

    /**
     * Immersive mode is applied again on resume and when the window regains focus.
     */
    @Override protected void onResume() { super.onResume(); ImmersiveMode.apply(this); }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) ImmersiveMode.apply(this); }
    /**
     * Every finish, including the early error exits in onCreate, also runs the exit transition.
     */
    @Override public void finish() { super.finish(); LauncherMotion.finishTransition(this); }
    /**
     * Uses the exception's simple class name when its message is null or blank, so toasts never
     * show an empty reason.
     */
    private static String message(Exception error) {
        return error.getMessage() == null || error.getMessage().trim().isEmpty()
            ? error.getClass().getSimpleName() : error.getMessage();
    }
}
