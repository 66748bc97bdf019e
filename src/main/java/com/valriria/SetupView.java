/*
 * Draws the setup and launcher screen by hand on one Canvas, and turns touch, hover, D-pad and key
 * input into integer action ids. Each action is either forwarded to a Listener or applied to
 * GameSettings. Callers push data in through setState, setUpdateState, setTourArmed and the
 * update-warning methods; each stores the value and invalidates. onDraw then picks the settings,
 * portrait or landscape layout and draws every control, writing its hit rectangle into a RectF
 * field as it goes. actionAt reads those rectangles back, so hit testing follows the last frame
 * drawn. Shared Paint, TextPaint and Path objects are reconfigured on every call, and shaders and
 * StaticLayouts are rebuilt only when their size or unit changes.
 */
package com.valriria;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A single View with no children: every button, tile and setting row is a RectF that this class
 * both draws and hit-tests. Keyboard focus is tracked as an action id in focusedAction rather than
 * through Android view focus.
 */
final class SetupView extends View {
    /**
     * Log tag used only for warnings when a font or image asset fails to load.
     */
    private static final String TAG = "ValriRiaSetup";
    /**
     * Labels drawn as chips under the path panel, in this order. chipsHeight and drawChips walk
     * this array with the same text settings and the same wrapping rule, so both must change
     * together.
     */
    private static final String[] REQUIREMENTS = {
            "prototypeenginef.dll",
            "proto_uv.dat",
            ".rcf",
            ".p3d",
            "art",
            "audio",
            "scripts"
    };

    /**
     * Fixed action ids. ACTION_NONE means no target. The ids also index buttonFill and the
     * gradient caches, and they are the values stored in pressedAction and focusedAction.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_ALLOW = 1;
    private static final int ACTION_CHECK = 2;
    private static final int ACTION_EXIT = 3;
    private static final int ACTION_SETTINGS = 4;
    private static final int ACTION_PLAY = 5;
    private static final int ACTION_PRESET_LOW = 6;
    private static final int ACTION_PRESET_MEDIUM = 7;
    private static final int ACTION_PRESET_HIGH = 8;
    private static final int ACTION_PRESET_CUSTOM = 9;
    private static final int ACTION_SETTINGS_DONE = 10;
    private static final int ACTION_UPDATE = 11;
    private static final int ACTION_UPDATE_CONFIRM = 12;
    private static final int ACTION_UPDATE_CANCEL = 13;
    private static final int ACTION_DRIVERS = 14;
    private static final int ACTION_UPDATE_RELEASES = 15;
    private static final int ACTION_TOUR = 16;
    private static final int ACTION_MODS = 17;
    private static final int ACTION_TOUCH_LAYOUT = 18;
    private static final int ACTION_DIAGNOSTICS = 19;
    /** The failed banner's ALL VERSIONS, which does what VERSIONS does but fills on its own. */
    private static final int ACTION_UPDATE_ALL_VERSIONS = 20;
    /**
     * Setting arrows are encoded as base + index * 2 for the left arrow and + 1 for the right
     * arrow. For example, setting 3 gives 38 and 39, and activate decodes 39 as offset 7, index 3,
     * direction +1. Starting at 32 keeps these ids clear of every fixed action.
     */
    private static final int SETTING_ACTION_BASE = 32;
    /**
     * Each backdrop slide stays for this long; drawBackdrop divides the elapsed time by it to
     * choose the slide and uses the remainder for crossfade and zoom timing.
     */
    private static final long SLIDE_HOLD_MS = 6500L;

    /**
     * Indexed by the value GameSettings.categoryOf returns. Landscape settings put categories 0
     * and 1 in the left column and the rest in the right.
     */
    private static final String[] CATEGORY_NAMES = {
            "GRAPHICS", "GAME VIDEO", "CONTROLS", "INTERFACE", "ENGINE FIXES"
    };

    /**
     * Position matches both ACTION_PRESET_LOW + index and the value graphicsPreset returns, which
     * drawSettings compares to highlight the current preset. Index 3, CUSTOM, is activated through
     * selectCustom rather than applyPreset.
     */
    private static final String[] PRESET_NAMES = {
            "LOW", "MEDIUM", "HIGH", "CUSTOM"
    };

    /**
     * ARGB palette; withAlpha replaces the top byte when a translucent variant is needed.
     */
    private static final int BONE = 0xffece8e1;
    private static final int DIM = 0xffa9a49b;
    private static final int OK = 0xff8fe07a;
    private static final int RED = 0xffc9141a;
    private static final int RED_DARK = 0xff7d0b10;
    private static final int RED_HOT = 0xffff2b2b;

    /**
     * Styles read by drawButton. PRIMARY always shows the red fill while enabled, NORMAL and GHOST
     * are treated alike and fill only when pressed, focused or busy, and DONE never fills and uses
     * the OK tint for its background, border and text.
     */
    private static final int BUTTON_NORMAL = 0;
    private static final int BUTTON_PRIMARY = 1;
    private static final int BUTTON_GHOST = 2;
    private static final int BUTTON_DONE = 3;

    /**
     * activate passes each logo tap's time to onLogoTap and toggles the diagnostic tour only when
     * that call returns true.
     */
    private final DiagnosticTourCode tourCode = new DiagnosticTourCode();

    private final Listener listener;
    private final GameSettings gameSettings;
    /**
     * One rectangle per setting, created in the constructor to match the settings count.
     * drawSettings fills them each frame and empties the arrow rectangles of rows outside the
     * list, so actionAt cannot hit arrows that are scrolled out of view.
     */
    private final RectF[] settingLeftBounds;
    private final RectF[] settingRightBounds;
    private final RectF[] settingRowBounds;
    /**
     * Four backdrop images, bg_1 to bg_4. An entry stays null when loading fails, and drawSlide
     * skips null entries.
     */
    private final Bitmap[] slides = new Bitmap[4];
    /**
     * Shared paint. Each draw routine sets the style, colour and shader it needs and resets the
     * shader to null afterwards, because the next routine inherits whatever state is left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    /**
     * Shared text paint. configure must run before each measureText or drawText so the measured
     * width matches what is drawn; many helpers reconfigure it, so a measurement must not be kept
     * across calls to them.
     */
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Reused buffer that baseline fills from the current text paint.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Shared path returned by cutPath. Each cutPath call rewinds it, so a caller must finish
     * drawing one shape before asking for the next. drawButton applies its clip before reusing the
     * path for the fill wedge.
     */
    private final Path path = new Path();
    /**
     * The two main buttons. What they do depends on launcherMode: ALLOW and CHECK before any
     * access or game data exists, SETTINGS and PLAY after.
     */
    private final RectF allowBounds = new RectF();
    private final RectF checkBounds = new RectF();
    private final RectF exitBounds = new RectF();
    private final RectF[] presetBounds = {
            new RectF(), new RectF(), new RectF(), new RectF()
    };
    /**
     * Settings-screen rectangles: the DONE footer button and the scrollable list area. The list
     * area also gates row hit tests.
     */
    private final RectF settingsDoneBounds = new RectF();
    private final RectF settingsListBounds = new RectF();
    /**
     * Footer DRIVERS and MODS buttons on the settings screen; the header copies below are used on
     * the main screen.
     */
    private final RectF driverBounds = new RectF();
    private final RectF modBounds = new RectF();
    /**
     * Left empty while settings are open or when the header is narrower than 520 units, so
     * actionAt cannot hit hidden buttons.
     */
    private final RectF headerDriverBounds = new RectF();
    private final RectF headerModBounds = new RectF();
    /**
     * The logo rectangle, which doubles as the tap target for ACTION_TOUR.
     */
    private final RectF logoBounds = new RectF();
    /**
     * Update banner buttons. The releases rectangle is set only in the ERROR layout and is empty
     * otherwise.
     */
    private final RectF updateBounds = new RectF();
    private final RectF updateReleasesBounds = new RectF();
    /**
     * VERSIONS and DIAGNOSTICS buttons, placed top-right in landscape and below the main buttons
     * in portrait.
     */
    private final RectF archiveBounds = new RectF();
    private final RectF diagnosticsBounds = new RectF();
    /**
     * Dialog buttons, set while the warning is drawn and emptied by hideUpdateWarning.
     */
    private final RectF updateWarningConfirmBounds = new RectF();
    private final RectF updateWarningCancelBounds = new RectF();
    /**
     * Scratch rectangles reused each frame for slides, tiles, panels, chips and bracket glyphs;
     * none keeps meaning between frames except tileBounds.
     */
    private final RectF slideBounds = new RectF();
    private final RectF[] tileBounds = {new RectF(), new RectF()};
    /**
     * Banner panel bounds. drawSettings also reuses this rectangle for its help box, which is safe
     * to share only because no banner is drawn while settings are open.
     */
    private final RectF updatePanelBounds = new RectF();
    private final RectF warningPanelBounds = new RectF();
    private final RectF pathPanelBounds = new RectF();
    private final RectF chipBounds = new RectF();
    private final RectF settingValueBounds = new RectF();
    private final RectF bracketBounds = new RectF();
    /**
     * Indexed directly by action id, so every action passed to drawButton must be below 24. The
     * fixed actions stop at 20. Setting rows never go through drawButton, so their ids of 32 and
     * up never index this array.
     */
    private final float[] buttonFill = new float[24];
    /**
     * Cached fill gradient per action, rebuilt when the button's left or right edge moves. Only
     * horizontal edges are compared because the gradient runs left to right, so vertical scrolling
     * does not force a rebuild.
     */
    private final LinearGradient[] buttonGradients = new LinearGradient[buttonFill.length];
    private final float[] buttonGradientLeft = new float[buttonFill.length];
    private final float[] buttonGradientRight = new float[buttonFill.length];

    private final Typeface medium;
    private final Typeface semibold;
    private final Typeface bold;
    private final Bitmap icon;
    /**
     * Reference time for every entrance animation, the glitch cycle and slide timing.
     */
    private final long startedAt = SystemClock.uptimeMillis();

    /**
     * Placeholder shown until the first setState call.
     */
    private State state = new State(false, false, false, "INITIALIZING...", "", "", "");
    /**
     * Upper-cased copy of state.status; this is what drawStatusLine draws.
     */
    private String statusMessage = "INITIALIZING...";
    private UpdateManager.State updateState = UpdateManager.State.hidden();
    private String updateWarningVersion = "";
    private boolean updateWarningVisible;
    /**
     * Cached wrapped dialog text, keyed on integer width and unit; -1 forces the first build, and
     * showUpdateWarning nulls the layout so a new version name is laid out again.
     */
    private StaticLayout updateWarningLayout;
    private int updateWarningLayoutWidth = -1;
    private float updateWarningLayoutUnit = -1f;
    /**
     * Backdrop darkening shaders, cached for the view size in shadeWidth and shadeHeight.
     */
    private Shader horizontalShade;
    private Shader verticalShade;
    private int shadeWidth = -1;
    private int shadeHeight = -1;
    private boolean settingsOpen;
    /**
     * When armed, the PLAY button reads START TOUR.
     */
    private boolean tourArmed;
    /**
     * Vignette behind the logo, cached on its centre and radius. In portrait the centre moves with
     * scrolling, which rebuilds it.
     */
    private RadialGradient iconGradient;
    private float iconGradientX;
    private float iconGradientY;
    private float iconGradientRadius;
    /**
     * Uptime of the previous onDraw; 0 before the first frame, which onDraw treats as a 16 ms
     * frame.
     */
    private long lastFrameAt;
    /**
     * Action under a finger that is still down, and the action chosen by keys. Both are cleared
     * whenever the visible screen changes.
     */
    private int pressedAction = ACTION_NONE;
    private int focusedAction = ACTION_NONE;
    /**
     * Setting whose help text is shown, or -1 for none. helpUntil is the uptime at which a help
     * panel with a timeout hides; 0 means it shows only while its setting is focused or pressed.
     */
    private int helpSetting = -1;
    private long helpUntil;
    /**
     * Scroll offset shared by the portrait layout and the settings list; drawLandscape resets it
     * to 0 because that layout never scrolls. Each draw clamps it to 0..maxScrollY.
     */
    private float scrollY;
    private float maxScrollY;
    private boolean scrolling;
    /**
     * touchStartY is compared with touchSlop to start a scroll; lastTouchY drives the per-move
     * scroll delta.
     */
    private float touchStartY;
    private float lastTouchY;
    /**
     * Touch ripple drawn inside the pressed button for 600 ms from the touch point.
     */
    private int splatAction = ACTION_NONE;
    private float splatX;
    private float splatY;
    private long splatStartedAt;
    /**
     * Set by setState so ensurePanelLayouts rebuilds the path text even when the width and unit
     * have not changed.
     */
    private boolean layoutDirty = true;
    private float panelLayoutWidth = -1f;
    private float panelLayoutUnit = -1f;
    private StaticLayout primaryPathLayout;
    private StaticLayout primaryNoteLayout;
    private StaticLayout secondaryPathLayout;
    private StaticLayout secondaryNoteLayout;
    /**
     * Starts at -2, a value helpSetting never holds, so the first visible help always builds a
     * layout.
     */
    private int helpLayoutSetting = -2;
    private int helpLayoutWidth = -1;
    private float helpLayoutUnit = -1f;
    private StaticLayout helpLayout;
    /**
     * Largest of the system window and display cutout insets on each side, from
     * onApplyWindowInsets.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private final float density;
    private final float fontScale;
    private final int touchSlop;
    /**
     * When false, animation stops: slides never advance, button fill jumps to its target, and
     * onDraw does not schedule another frame.
     */
    private final boolean motionEnabled;

    /**
     * Creates GameSettings first, because the per-setting rectangle arrays are sized from its
     * settings. It then reads display metrics and loads fonts and images. Asset failures produce a
     * default typeface or a null bitmap instead of an exception.
     */
    SetupView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        gameSettings = new GameSettings(context);
        settingLeftBounds = new RectF[gameSettings.settings.length];
        settingRightBounds = new RectF[gameSettings.settings.length];
        settingRowBounds = new RectF[gameSettings.settings.length];
        for (int index = 0; index < gameSettings.settings.length; ++index) {
            settingLeftBounds[index] = new RectF();
            settingRightBounds[index] = new RectF();
            settingRowBounds[index] = new RectF();
        }
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getConfiguration().fontScale;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        motionEnabled = LauncherMotion.enabled();

        // Clickable and focusable so the view receives touches and, once it has focus, D-pad and
        // key events.
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Prototype game file setup");

        AssetManager assets = context.getAssets();
        medium = loadFont(assets, "setup/fonts/barlow_condensed_medium.ttf");
        semibold = loadFont(assets, "setup/fonts/barlow_condensed_semibold.ttf");
        bold = loadFont(assets, "setup/fonts/barlow_condensed_bold.ttf");
        for (int index = 0; index < slides.length; ++index) {
            slides[index] = loadBitmap(assets, "setup/images/bg_" + (index + 1) + ".jpg");
        }
        icon = loadBitmap(assets, "setup/images/valriria_icon.png");
    }

    /**
     * Falls back to Typeface.DEFAULT when createFromAsset throws a runtime exception for a missing
     * or unreadable font.
     */
    private static Typeface loadFont(AssetManager assets, String path) {
        try {
            return Typeface.createFromAsset(assets, path);
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to load " + path, error);
            return Typeface.DEFAULT;
        }
    }

    /**
     * inScaled=false keeps the image at its stored pixel size instead of scaling it for screen
     * density; drawSlide does its own scaling. try-with-resources closes the stream on every path.
     * Read or decode failures return null, which every drawing site checks.
     */
    private static Bitmap loadBitmap(AssetManager assets, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream stream = assets.open(path)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException|RuntimeException error) {
            Log.w(TAG, "Unable to load " + path, error);
            return null;
        }
    }

    /** Replaces the factual state displayed by this scene. */
    void setState(State state) {
        this.state = state;
        // Locale.ROOT makes upper-casing independent of the device language, so letters such as i
        // upper-case the same way everywhere. A null status becomes an empty line.
        statusMessage = state.status == null ? "" : state.status.toUpperCase(Locale.ROOT);
        // The path panel text comes from this state, so its cached layouts must be rebuilt.
        layoutDirty = true;
        // Once launcherMode is true, the ALLOW slot shows SETTINGS, and while checking, CHECK is
        // disabled. Clearing focus keeps it from pointing at a control that is not on screen.
        if (focusedAction == ACTION_ALLOW && (state.fileAccess || state.gameFound)) {
            focusedAction = ACTION_NONE;
        }
        if (focusedAction == ACTION_CHECK && state.checking) {
            focusedAction = ACTION_NONE;
        }
        updateContentDescription();
        invalidate();
    }

    void setTourArmed(boolean armed) {
        tourArmed = armed;
        updateContentDescription();
        invalidate();
    }

    void setUpdateState(UpdateManager.State state) {
        // A null state is replaced by a hidden one, so drawing code can always dereference
        // updateState.
        updateState = state == null ? UpdateManager.State.hidden() : state;
        // The warning belongs to the READY (INSTALL) state, and is closed when the update state
        // leaves it.
        if (updateWarningVisible && updateState.status != UpdateManager.State.READY) {
            hideUpdateWarning();
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * Passes the selection to GameSettings and redraws; nothing else in this view stores it.
     */
    void setCustomDriverSelected(boolean selected) {
        gameSettings.setCustomDriverSelected(selected);
        invalidate();
    }

    GameSettings gameSettings() {
        return gameSettings;
    }

    /**
     * Opens the modal dialog. Clearing focus and press means key navigation starts at the first
     * dialog button, and a finger already down cannot activate a control behind the dialog.
     */
    void showUpdateWarning(String versionName) {
        updateWarningVersion = versionName == null ? "" : versionName;
        updateWarningVisible = true;
        updateWarningLayout = null;
        focusedAction = ACTION_NONE;
        pressedAction = ACTION_NONE;
        updateContentDescription();
        invalidate();
    }

    /**
     * Does nothing when the dialog is already hidden. Otherwise it empties both dialog button
     * rectangles so no rectangle from the last drawn dialog is kept.
     */
    void hideUpdateWarning() {
        if (!updateWarningVisible) {
            return;
        }
        updateWarningVisible = false;
        updateWarningConfirmBounds.setEmpty();
        updateWarningCancelBounds.setEmpty();
        focusedAction = ACTION_NONE;
        pressedAction = ACTION_NONE;
        updateContentDescription();
        invalidate();
    }

    /**
     * Returns true only when a dialog was open and has now been hidden.
     */
    boolean closeUpdateWarning() {
        if (!updateWarningVisible) {
            return false;
        }
        hideUpdateWarning();
        return true;
    }

    /**
     * True once storage access is granted or game data is found. From then on both layouts show
     * SETTINGS and PLAY instead of ALLOW and CHECK.
     */
    private boolean launcherMode() {
        return state.fileAccess || state.gameFound;
    }

    /**
     * Picks the spoken description in the same priority as drawing: the dialog first, then
     * settings, then the main screen with its storage and update status.
     */
    private void updateContentDescription() {
        if (updateWarningVisible) {
            setContentDescription("Update " + updateWarningVersion
                    + ". Android requires uninstalling this differently signed copy first. "
                    + "Shared game saves and files in Prototype remain on device. "
                    + "Choose uninstall and install or cancel.");
            return;
        }
        if (settingsOpen) {
            setContentDescription("Prototype settings. Graphics presets and grouped game, control, and interface options. Changes save automatically.");
            return;
        }
        String updateText = updateState.visible() ? ". Update status: " + updateState.detail : "";
        setContentDescription("Prototype setup. " + state.status + ". Storage access "
                + (state.fileAccess ? "granted" : "required") + updateText);
    }

    /**
     * Maps an action to a setting index or returns -1. ACTION_TOUCH_LAYOUT is resolved by
     * searching for the row keyed touch_layout. Other ids are decoded from the arrow encoding, so
     * 41 gives (41 - 32) / 2 = 4 when at least five settings exist, while any fixed id below 32
     * gives -1.
     */
    private int settingForAction(int action) {
        if (action == ACTION_TOUCH_LAYOUT) {
            for (int index = 0; index < gameSettings.settings.length; ++index) {
                if (gameSettings.settings[index].key.equals("touch_layout")) {
                    return index;
                }
            }
            return -1;
        }
        if (action < SETTING_ACTION_BASE) {
            return -1;
        }
        int index = (action - SETTING_ACTION_BASE) / 2;
        return index >= 0 && index < gameSettings.settings.length ? index : -1;
    }

    /**
     * Returns the setting row under a point, or -1. Requiring the point to lie inside
     * settingsListBounds excludes rows whose rectangles lie outside the clipped list.
     */
    private int settingIndexAt(float x, float y) {
        if (!settingsOpen || !settingsListBounds.contains(x, y)) {
            return -1;
        }
        for (int index = 0; index < settingRowBounds.length; ++index) {
            if (settingRowBounds[index].contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A positive duration keeps the help box up until now + duration. The extra delayed
     * invalidate, 20 ms after expiry, removes the box even when motion is off and no animation
     * loop is running. A duration of 0 shows help only while its setting stays focused or pressed.
     */
    private void showHelpForAction(int action, long milliseconds) {
        int index = settingForAction(action);
        helpSetting = index;
        helpUntil = index >= 0 && milliseconds > 0L ? SystemClock.uptimeMillis() + milliseconds : 0L;
        invalidate();
        if (index >= 0 && milliseconds > 0L) {
            postInvalidateDelayed(milliseconds + 20L);
        }
    }

    /**
     * Uses row rectangles from the last drawn frame and returns early for rows never laid out. The
     * view scrolls by exactly the overflow: a row at top 90 in a list starting at 100 lowers
     * scrollY by 10. The result is clamped to 0..maxScrollY.
     */
    private void ensureFocusedSettingVisible(int index) {
        if (index < 0 || index >= settingRowBounds.length || settingRowBounds[index].isEmpty()
                || settingsListBounds.isEmpty()) {
            return;
        }
        RectF row = settingRowBounds[index];
        if (row.top < settingsListBounds.top) {
            scrollY -= settingsListBounds.top - row.top;
        } else if (row.bottom > settingsListBounds.bottom) {
            scrollY += row.bottom - settingsListBounds.bottom;
        }
        scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));
    }

    /**
     * Opens settings scrolled to the top, with no help box and no press or focus carried over from
     * the main screen.
     */
    private void showSettings() {
        settingsOpen = true;
        helpSetting = -1;
        helpUntil = 0L;
        scrollY = 0f;
        focusedAction = ACTION_NONE;
        pressedAction = ACTION_NONE;
        updateContentDescription();
        invalidate();
    }

    /**
     * Returns false when settings are not open; activate uses that to let EXIT fall through to
     * listener.onExit.
     */
    boolean closeSettings() {
        if (!settingsOpen) {
            return false;
        }
        settingsOpen = false;
        helpSetting = -1;
        helpUntil = 0L;
        scrollY = 0f;
        focusedAction = ACTION_NONE;
        pressedAction = ACTION_NONE;
        updateContentDescription();
        invalidate();
        return true;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // On API 28 and above, each side takes the larger of the system window inset and the
        // display cutout safe inset, so content clears both.
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            insetLeft = Math.max(insetLeft, insets.getDisplayCutout().getSafeInsetLeft());
            insetTop = Math.max(insetTop, insets.getDisplayCutout().getSafeInsetTop());
            insetRight = Math.max(insetRight, insets.getDisplayCutout().getSafeInsetRight());
            insetBottom = Math.max(insetBottom, insets.getDisplayCutout().getSafeInsetBottom());
        }
        invalidate();
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Size of one design unit in pixels. Portrait uses plain density. Landscape scales with usable
     * height in dp divided by 360, clamped to 0.8..2.2: 432 dp gives 1.2 × density, and 250 dp
     * gives 0.694, which is raised to 0.8.
     */
    private float unit(boolean portrait) {
        if (portrait) {
            return density;
        }
        float height = Math.max(1f, getHeight() - insetTop - insetBottom) / density;
        float scale = Math.max(0.80f, Math.min(2.20f, height / 360f));
        return density * scale;
    }

    /**
     * Maps CSS-style weights onto the three loaded faces: 700 and up is bold, 600 to 699 is
     * semibold, and anything lower is medium.
     */
    private Typeface font(int weight) {
        if (weight >= 700) {
            return bold;
        }
        if (weight >= 600) {
            return semibold;
        }
        return medium;
    }

    /**
     * Text size is the design size times unit times the system font scale. Letter spacing is in
     * ems, so tracking in design units is divided by size: tracking 2.4 at size 12 gives 0.2 em. A
     * size of 0 gets no spacing, avoiding a division by zero.
     */
    private TextPaint configure(TextPaint paint, float size, int weight, int color, float tracking, float unit) {
        paint.setTypeface(font(weight));
        paint.setTextSize(size * unit * fontScale);
        paint.setColor(color);
        paint.setLetterSpacing(size == 0f ? 0f : tracking / size);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Builds a separate paint for StaticLayouts, which keep the paint they are built with; using
     * the shared text paint would let later configure calls change them.
     */
    private TextPaint newText(float size, int weight, int color, float tracking, float unit) {
        return configure(new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG),
                size, weight, color, tracking, unit);
    }

    /**
     * Converts alpha from 0..1 into the top byte, clamped to 0..255, and keeps the RGB bits. For
     * example, 0.5 gives 128.
     */
    private static int withAlpha(int color, float alpha) {
        int colorAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (color & 0x00ffffff) | (colorAlpha << 24);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Quartic ease-out over a clamped input: 0.5 gives 1 - 0.5⁴ = 0.9375, so motion is mostly
     * finished halfway through.
     */
    private static float easeOut(float value) {
        value = clamp01(value);
        return 1f - (float) Math.pow(1f - value, 4.0);
    }

    /**
     * The horizontal shade darkens the left side, where the main column sits, and the vertical
     * shade darkens the top and bottom bands. Both are rebuilt only when the view size changes.
     */
    private void ensureShaders(int width, int height) {
        if (shadeWidth == width && shadeHeight == height) {
            return;
        }
        shadeWidth = width;
        shadeHeight = height;
        horizontalShade = new LinearGradient(0f, 0f, width, 0f,
                new int[] {
                        withAlpha(0xff000000, 0.90f),
                        withAlpha(0xff000000, 0.65f),
                        withAlpha(0xff000000, 0.18f),
                        withAlpha(0xff000000, 0.08f)
                },
                new float[] {0f, 0.38f, 0.62f, 1f},
                Shader.TileMode.CLAMP);
        verticalShade = new LinearGradient(0f, 0f, 0f, height,
                new int[] {
                        withAlpha(0xff000000, 0.60f),
                        0x00000000,
                        0x00000000,
                        withAlpha(0xff000000, 0.70f)
                },
                new float[] {0f, 0.20f, 0.62f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * Picks the slide as elapsed / 6500 mod 4. At 14000 ms that is slide 2, 1000 ms into its hold.
     * Zoom grows from 1.04 with position / 11000, so it reaches about 1.111 at the 6500 ms switch.
     * With motion off, elapsed stays 0 and slide 0 is held.
     */
    private void drawBackdrop(Canvas canvas, long now) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(Color.BLACK);

        long elapsed = motionEnabled ? Math.max(0L, now - startedAt) : 0L;
        int slideIndex = (int) ((elapsed / SLIDE_HOLD_MS) % slides.length);
        long slidePosition = elapsed % SLIDE_HOLD_MS;
        float slideProgress = slidePosition / 11_000f;
        float zoom = 1.04f + clamp01(slideProgress) * 0.12f;

        // Crossfade for the first 1300 ms of every slide after the first. The previous slide is
        // drawn opaque beneath, and the new one fades in with ease-out alpha.
        if (elapsed / SLIDE_HOLD_MS > 0L && slidePosition < 1_300L) {
            int previous = (slideIndex + slides.length - 1) % slides.length;
            // The previous slide is shown at the zoom it reached at the end of its hold.
            drawSlide(canvas, slides[previous], 1f,
                    1.04f + clamp01(SLIDE_HOLD_MS / 11_000f) * 0.12f);
            drawSlide(canvas, slides[slideIndex],
                    easeOut(slidePosition / 1_300f), zoom);
        } else {
            drawSlide(canvas, slides[slideIndex], 1f, zoom);
        }

        // A red band 40% of the width wide sweeps from -25% to +125% of the width over the first
        // 950 ms after each slide change.
        if (elapsed / SLIDE_HOLD_MS > 0L && slidePosition < 950L) {
            float sweep = easeOut(slidePosition / 950f);
            float sweepWidth = width * 0.40f;
            float x = width * (-0.25f + sweep * 1.50f);
            paint.setShader(new LinearGradient(x - sweepWidth / 2f, 0f, x + sweepWidth / 2f, 0f,
                    new int[] {0, withAlpha(0xffff463c, 0.50f), 0},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, width, height, paint);
            paint.setShader(null);
        }

        // Shades go on last so every slide and sweep is darkened the same way.
        ensureShaders(width, height);
        paint.setShader(horizontalShade);
        canvas.drawRect(0f, 0f, width, height, paint);
        paint.setShader(verticalShade);
        canvas.drawRect(0f, 0f, width, height, paint);
        paint.setShader(null);
    }

    /**
     * Cover scaling: the larger of the two width and height ratios fills the view, then zoom
     * enlarges it and centring crops both sides equally. A 1920×1080 image in a 1000×500 view uses
     * max(0.521, 0.463) = 0.521 × zoom.
     */
    private void drawSlide(Canvas canvas, Bitmap bitmap, float alpha, float zoom) {
        if (bitmap == null || bitmap.isRecycled() || alpha <= 0f) {
            return;
        }
        float base = Math.max((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight()) * zoom;
        float scaledWidth = bitmap.getWidth() * base;
        float scaledHeight = bitmap.getHeight() * base;
        float left = (getWidth() - scaledWidth) / 2f;
        float top = (getHeight() - scaledHeight) / 2f;
        bitmapPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        slideBounds.set(left, top, left + scaledWidth, top + scaledHeight);
        canvas.drawBitmap(bitmap, null, slideBounds, bitmapPaint);
        // bitmapPaint also draws the logo, so its alpha must be restored to opaque.
        bitmapPaint.setAlpha(255);
    }

    /**
     * Centres the ascent-to-descent box in the given height. Ascent is negative, so subtracting it
     * moves from that box's top to the baseline.
     */
    private float baseline(float top, float height, TextPaint paint) {
        paint.getFontMetrics(fontMetrics);
        return top + ((height - (fontMetrics.descent - fontMetrics.ascent)) / 2f) - fontMetrics.ascent;
    }

    /**
     * A maxWidth of 0 or less means no limit, and callers pass -1 for that. Otherwise text that is
     * too wide is cut to as many characters as fit in maxWidth minus the ellipsis width, and an
     * ellipsis is added.
     */
    private void drawText(Canvas canvas, String value, float left, float y, float size,
            int weight, int color, float tracking, float unit, float maxWidth) {
        if (value == null) {
            return;
        }
        configure(text, size, weight, color, tracking, unit);
        if (maxWidth > 0f && text.measureText(value) > maxWidth) {
            float ellipsisWidth = text.measureText("…");
            int count = text.breakText(value, true, Math.max(0f, maxWidth - ellipsisWidth), null);
            value = value.substring(0, Math.max(0, count)) + "…";
        }
        canvas.drawText(value, left, y, text);
    }

    private void drawLine(Canvas canvas, String value, float left, float top, float height,
            float size, int weight, int color, float tracking, float unit, float maxWidth) {
        // Configured before baseline so the font metrics match the size and weight that drawText
        // then applies.
        configure(text, size, weight, color, tracking, unit);
        float y = baseline(top, height, text);
        drawText(canvas, value, left, y, size, weight, color, tracking, unit, maxWidth);
    }

    /**
     * Centres text horizontally inside bounds with padding kept on both sides, ellipsizing the
     * same way drawText does, and centres it vertically through baseline.
     */
    private void drawCentered(Canvas canvas, String value, RectF bounds, float size,
            int weight, int color, float tracking, float unit, float padding) {
        configure(text, size, weight, color, tracking, unit);
        float available = Math.max(0f, bounds.width() - padding * 2f);
        if (text.measureText(value) > available) {
            float ellipsisWidth = text.measureText("…");
            int count = text.breakText(value, true, Math.max(0f, available - ellipsisWidth), null);
            value = value.substring(0, Math.max(0, count)) + "…";
        }
        float width = text.measureText(value);
        canvas.drawText(value, bounds.centerX() - width / 2f,
                baseline(bounds.top, bounds.height(), text), text);
    }

    /**
     * Rectangle with its bottom-right corner cut diagonally by cut pixels; every panel and button
     * uses this shape. It returns the shared path, which the next call rewinds.
     */
    private Path cutPath(RectF bounds, float cut) {
        path.rewind();
        path.moveTo(bounds.left, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.right, bounds.bottom - cut);
        path.lineTo(bounds.right - cut, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.close();
        return path;
    }

    /**
     * The thin divider grows across the width from 700 ms to 1800 ms after start. Before 700 ms
     * the negative input clamps to 0. The red accent over it is at most 44 units long.
     */
    private void drawHud(Canvas canvas, float left, float right, float y, float unit, long now) {
        float progress = motionEnabled ? easeOut((now - startedAt - 700L) / 1_100f) : 1f;
        float width = (right - left) * progress;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(0xffffffff, 0.16f));
        canvas.drawRect(left, y, left + width, y + unit, paint);
        paint.setColor(RED_HOT);
        canvas.drawRect(left, y, left + Math.min(width, 44f * unit), y + 2f * unit, paint);
    }

    /**
     * Lays out the header row: the logo square of 46 units, the bracketed title and right-aligned
     * buttons. It also records the logo, header and exit rectangles for actionAt, which is why it
     * runs even on the settings screen.
     */
    private void drawHeader(Canvas canvas, float left, float right, float top, float unit, long now) {
        float size = 46f * unit;
        logoBounds.set(left, top, left + size, top + size);
        if (icon != null) {
            float centerX = logoBounds.centerX();
            float centerY = logoBounds.centerY();
            float radius = size * 0.58f;
            // Rebuilt only when the logo moves or resizes, which in portrait happens as the page
            // scrolls.
            if (iconGradient == null || iconGradientX != centerX || iconGradientY != centerY
                    || iconGradientRadius != radius) {
                iconGradient = new RadialGradient(centerX, centerY, radius,
                        new int[] {
                                withAlpha(0xff000000, 0.80f),
                                withAlpha(0xff000000, 0.45f),
                                0x00000000
                        },
                        new float[] {0f, 0.66f, 1f}, Shader.TileMode.CLAMP);
                iconGradientX = centerX;
                iconGradientY = centerY;
                iconGradientRadius = radius;
            }
            paint.setShader(iconGradient);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setShader(null);
            canvas.drawBitmap(icon, null, logoBounds, bitmapPaint);
        }

        float x = logoBounds.right + 12f * unit;
        drawLine(canvas, "[", x, top, size, 26f, 500, RED_HOT, 0f, unit, -1f);
        // Each part is measured with the same settings it was drawn with, so the next part starts
        // exactly at the previous one's end.
        configure(text, 26f, 500, RED_HOT, 0f, unit);
        x += text.measureText("[");
        drawGlitch(canvas, "PROTOTYPE", x, top, size, 25f, 700, BONE, 0.8f, unit, now);
        configure(text, 25f, 700, BONE, 0.8f, unit);
        x += text.measureText("PROTOTYPE");
        drawLine(canvas, "]", x, top, size, 26f, 500, RED_HOT, 0f, unit, -1f);

        exitBounds.set(right - 96f * unit, top + 8f * unit,
                right, top + 38f * unit);
        headerDriverBounds.setEmpty();
        headerModBounds.setEmpty();
        // Header MODS and DRIVERS appear only on the main screen and only when the header is at
        // least 520 units wide. The settings screen has its own footer copies.
        if (!settingsOpen && right - left >= 520f * unit) {
            headerDriverBounds.set(exitBounds.left - 102f * unit, top + 8f * unit,
                    exitBounds.left - 8f * unit, top + 38f * unit);
            headerModBounds.set(headerDriverBounds.left - 88f * unit, top + 8f * unit,
                    headerDriverBounds.left - 8f * unit, top + 38f * unit);
            drawButton(canvas, ACTION_MODS, headerModBounds, "MODS",
                    BUTTON_GHOST, true, false, unit, now, 13f);
            drawButton(canvas, ACTION_DRIVERS, headerDriverBounds, "DRIVERS",
                    BUTTON_GHOST, true, false, unit, now, 13f);
        }
        drawButton(canvas, ACTION_EXIT, exitBounds, settingsOpen ? "BACK" : "EXIT",
                BUTTON_GHOST, true, false, unit, now, 16f);
    }

    /**
     * The glitch starts 2400 ms after start and fires for 220 ms out of every 6500 ms. The shift
     * alternates every 55 ms: at 60 ms into a cycle, 60 / 55 = 1 is odd, giving +4 units. A red
     * copy is drawn 1.4 × shift to one side and the main text 0.4 × shift the other way.
     */
    private void drawGlitch(Canvas canvas, String value, float left, float y, float height,
            float size, int weight, int color, float tracking, float unit, long now) {
        long phase = now - startedAt - 2_400L;
        boolean glitching = motionEnabled && phase >= 0L && (phase % 6_500L) < 220L;
        float shift = glitching ? ((phase % 6_500L) / 55L % 2L == 0L ? -5f : 4f) * unit : 0f;
        if (glitching) {
            configure(text, size, weight, RED_HOT, tracking, unit);
            canvas.drawText(value, left + shift * 1.4f, baseline(y, height, text), text);
        }
        configure(text, size, weight, color, tracking, unit);
        canvas.drawText(value, left - shift * 0.4f, baseline(y, height, text), text);
    }

    /**
     * A status tile: tinted cut shape, solid left stripe, round icon, label and value. The icon is
     * a check mark when ok, otherwise a dot pulsing on a 1400 ms sine, with alpha kept within
     * 0.25..1.
     */
    private void drawTile(Canvas canvas, RectF bounds, String label, String value,
            boolean ok, float unit, long now) {
        int accent = ok ? OK : RED_HOT;
        float cut = 8f * unit;
        Path tile = cutPath(bounds, cut);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(accent, 0.14f));
        canvas.drawPath(tile, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        paint.setColor(withAlpha(accent, 0.25f));
        canvas.drawPath(tile, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + 3f * unit, bounds.bottom, paint);

        float iconCenterX = bounds.left + 24f * unit;
        float iconCenterY = bounds.centerY();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * unit);
        paint.setColor(withAlpha(accent, 0.65f));
        canvas.drawCircle(iconCenterX, iconCenterY, 9.5f * unit, paint);
        paint.setStyle(Paint.Style.FILL);
        if (ok) {
            paint.setColor(accent);
            paint.setStrokeWidth(2.2f * unit);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            path.rewind();
            path.moveTo(iconCenterX - 5f * unit, iconCenterY);
            path.lineTo(iconCenterX - 1f * unit, iconCenterY + 4f * unit);
            path.lineTo(iconCenterX + 6f * unit, iconCenterY - 5f * unit);
            canvas.drawPath(path, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        } else {
            float pulse = 0.5f + 0.5f * (float) Math.sin((now / 700.0) * Math.PI);
            pulse = 0.25f + 0.75f * pulse;
            paint.setColor(withAlpha(accent, pulse));
            canvas.drawCircle(iconCenterX, iconCenterY, 3.5f * unit, paint);
            paint.setColor(withAlpha(accent, pulse * 0.25f));
            canvas.drawCircle(iconCenterX, iconCenterY, 6.5f * unit, paint);
        }

        float textX = bounds.left + 45f * unit;
        float maxWidth = bounds.right - textX - 12f * unit;
        drawLine(canvas, label, textX, bounds.top + cut, 12f * unit,
                9.5f, 500, DIM, 2f, unit, maxWidth);
        drawLine(canvas, value, textX, bounds.top + 22f * unit, 20f * unit,
                15.5f, 600, accent, 1.6f, unit, maxWidth);
    }

    /**
     * Draws the prompt, the status message and a blinking block cursor. The cursor follows the
     * drawn message width, clamped to the available space, so it sits just after an ellipsized
     * message. Its alpha is a 1040 ms triangle wave.
     */
    private void drawStatusLine(Canvas canvas, float left, float y, float maxWidth,
            float unit, long now) {
        float lineHeight = 18f * unit;
        drawLine(canvas, ">", left, y, lineHeight, 12f, 600, RED_HOT, 0f, unit, -1f);
        configure(text, 12f, 600, RED_HOT, 0f, unit);
        float x = left + text.measureText(">") + 6f * unit;
        String message = statusMessage;
        // Reconfigured for the message so the measureText below uses the same font as the drawn
        // message.
        configure(text, 12f, 500, BONE, 1.4f, unit);
        float available = maxWidth - (x - left) - 16f * unit;
        drawLine(canvas, message, x, y, lineHeight, 12f, 500, BONE, 1.4f,
                unit, Math.max(0f, available));
        float messageWidth = Math.min(text.measureText(message), Math.max(0f, available));
        float phase = (now % 1_040L) / 1_040f;
        float alpha = phase < 0.5f ? phase * 2f : (1f - phase) * 2f;
        paint.setColor(withAlpha(RED_HOT, alpha));
        canvas.drawRect(x + messageWidth + 4f * unit, y + 3.5f * unit,
                x + messageWidth + 10f * unit, y + 14.5f * unit, paint);
    }

    /**
     * Returns 0 while hidden, so both layouts skip the banner and its 8-unit gap.
     */
    private float updateBannerHeight(float unit) {
        if (!updateState.visible()) {
            return 0f;
        }
        // ERROR needs 30 more units for a second row of buttons below the text.
        return (updateState.status == UpdateManager.State.ERROR ? 94f : 64f) * unit;
    }

    /**
     * Draws the update banner when visible and records its button rectangles. ERROR puts two equal
     * buttons on a second row below the text; every other status puts one button at the right with
     * the text beside it. While hidden, both rectangles are emptied so actionAt cannot hit them.
     */
    private void drawUpdateBanner(Canvas canvas, float left, float top, float maxWidth,
            float unit, long now, float frameMs) {
        if (!updateState.visible()) {
            updateBounds.setEmpty();
            updateReleasesBounds.setEmpty();
            return;
        }
        float panelHeight = updateBannerHeight(unit);
        updatePanelBounds.set(left, top, left + maxWidth, top + panelHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xd0080808);
        canvas.drawPath(cutPath(updatePanelBounds, 9f * unit), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        paint.setColor(withAlpha(RED_HOT, 0.42f));
        canvas.drawPath(cutPath(updatePanelBounds, 9f * unit), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED_HOT);
        canvas.drawRect(left, top, left + 3f * unit, top + panelHeight, paint);

        boolean compactRelease = updateState.status == UpdateManager.State.ERROR;
        float textLeft = left + 14f * unit;
        updateReleasesBounds.setEmpty();
        float textMax;
        if (compactRelease) {
            // Splits the width less 28 units of side padding and an 8-unit gap: a 300-unit banner
            // gives two buttons of 132 units.
            float buttonWidth = (maxWidth - 28f * unit - 8f * unit) / 2f;
            float buttonTop = top + 51f * unit;
            updateBounds.set(textLeft, buttonTop, textLeft + buttonWidth,
                    buttonTop + 35f * unit);
            updateReleasesBounds.set(updateBounds.right + 8f * unit, buttonTop,
                    left + maxWidth - 14f * unit, buttonTop + 35f * unit);
            textMax = Math.max(1f, maxWidth - 28f * unit);
        } else {
            float buttonWidth = Math.min(142f * unit, maxWidth * 0.36f);
            updateBounds.set(left + maxWidth - buttonWidth - 8f * unit,
                    top + 11f * unit, left + maxWidth - 8f * unit,
                    top + 53f * unit);
            textMax = Math.max(1f, updateBounds.left - textLeft - 10f * unit);
        }
        String title;
        String action;
        boolean loading = false;
        switch (updateState.status) {
            case UpdateManager.State.CHECKING:
                title = "UPDATE CHECK";
                action = "CHECKING";
                loading = true;
                break;
            case UpdateManager.State.AVAILABLE:
                title = "UPDATE " + updateState.versionName + " AVAILABLE";
                action = "DOWNLOAD";
                break;
            case UpdateManager.State.DOWNLOADING:
                title = "DOWNLOADING " + updateState.versionName;
                action = updateState.progress >= 0 ? updateState.progress + "%" : "WAIT";
                loading = true;
                break;
            case UpdateManager.State.VERIFYING:
                title = "VERIFYING " + updateState.versionName;
                action = "VERIFY";
                loading = true;
                break;
            case UpdateManager.State.READY:
                title = "UPDATE " + updateState.versionName + " READY";
                action = "INSTALL";
                break;
            case UpdateManager.State.ERROR:
                // An empty version name gives the CHECK FAILED title; a named version gives UPDATE
                // ERROR. Both offer RETRY.
                title = updateState.versionName.isEmpty() ? "UPDATE CHECK FAILED" : "UPDATE ERROR";
                action = "RETRY";
                break;
            default:
                title = "UPDATE";
                action = "UPDATE";
                break;
        }
        drawLine(canvas, title, textLeft, top + 7f * unit, 16f * unit,
                10f, 700, RED_HOT, 1.2f, unit, textMax);
        drawLine(canvas, updateState.detail, textLeft, top + 26f * unit, 22f * unit,
                12f, 500, BONE, 0.2f, unit, textMax);
        int buttonStyle = (updateState.status == UpdateManager.State.AVAILABLE
                || updateState.status == UpdateManager.State.READY)
                ? BUTTON_PRIMARY
                : BUTTON_NORMAL;
        // canPress sets whether the button is enabled and pressable, and the loading statuses add
        // the moving busy shine.
        drawButton(canvas, ACTION_UPDATE, updateBounds, action, buttonStyle,
                updateState.canPress(), loading, unit, now, frameMs);
        if (compactRelease) {
            drawButton(canvas, ACTION_UPDATE_ALL_VERSIONS, updateReleasesBounds, "ALL VERSIONS",
                    BUTTON_PRIMARY, true, false, unit, now, frameMs);
        }
        // Progress bar along the bottom edge, spanning the text area up to the button. A progress
        // of 40 fills 40% of it, and a negative progress means unknown, so no bar is drawn.
        if (updateState.status == UpdateManager.State.DOWNLOADING && updateState.progress >= 0) {
            float barLeft = textLeft;
            float barRight = Math.max(barLeft, updateBounds.left - 10f * unit);
            float barTop = top + panelHeight - 4f * unit;
            paint.setColor(withAlpha(0xffffffff, 0.16f));
            canvas.drawRect(barLeft, barTop, barRight, barTop + 2f * unit, paint);
            paint.setColor(RED_HOT);
            canvas.drawRect(barLeft, barTop,
                    barLeft + (barRight - barLeft) * updateState.progress / 100f,
                    barTop + 2f * unit, paint);
        }
    }

    private String updateWarningMessage() {
        return "Android must uninstall this copy before installing " + updateWarningVersion
                + ".\n\nShared saves/game files: /storage/emulated/0/Prototype (kept).\n"
                + "Private settings may reset. APK: Downloads.\n\n"
                + "If ValriRia closes, open the completed download notification.";
    }

    /**
     * Rebuilt only when the rounded text width or the unit changes, or after showUpdateWarning
     * clears it. The text width leaves 20 units of padding on each side, and at most 12 lines are
     * laid out.
     */
    private void ensureUpdateWarningLayout(float panelWidth, float unit) {
        int width = Math.max(1, Math.round(panelWidth - 40f * unit));
        if (updateWarningLayout != null && updateWarningLayoutWidth == width
                && Math.abs(updateWarningLayoutUnit - unit) < 0.01f) {
            return;
        }
        TextPaint bodyText = newText(12f, 500, BONE, 0.15f, unit);
        String message = updateWarningMessage();
        updateWarningLayout = StaticLayout.Builder
                .obtain(message, 0, message.length(), bodyText, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .setMaxLines(12)
                .build();
        updateWarningLayoutWidth = width;
        updateWarningLayoutUnit = unit;
    }

    /**
     * Modal dialog over everything else. The width is at most 560 units and the screen less 32.
     * The height is the content sum, capped at the usable height less one title height. The panel
     * is centred over an 82% black scrim, and its two buttons are anchored to the panel's bottom
     * edge.
     */
    private void drawUpdateWarning(Canvas canvas, long now, float frameMs) {
        boolean portrait = getHeight() > getWidth();
        float unit = unit(portrait);
        float maxWidth = Math.min(560f * unit,
                getWidth() - insetLeft - insetRight - 32f * unit);
        maxWidth = Math.max(1f, maxWidth);
        ensureUpdateWarningLayout(maxWidth, unit);

        float padding = 14f * unit;
        float titleHeight = 24f * unit;
        float bodyHeight = updateWarningLayout.getHeight();
        float buttonHeight = 38f * unit;
        float contentHeight = padding + titleHeight + 6f * unit + bodyHeight
                + 10f * unit + buttonHeight + padding;
        float height = Math.min(contentHeight,
                Math.max(1f, getHeight() - insetTop - insetBottom - titleHeight));
        float left = (getWidth() - maxWidth) / 2f;
        float top = (getHeight() - height) / 2f;
        float right = left + maxWidth;
        float bottom = top + height;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(0xff000000, 0.82f));
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        warningPanelBounds.set(left, top, right, bottom);
        paint.setColor(0xf0080808);
        canvas.drawPath(cutPath(warningPanelBounds, 12f * unit), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        paint.setColor(withAlpha(RED_HOT, 0.72f));
        canvas.drawPath(cutPath(warningPanelBounds, 12f * unit), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED_HOT);
        canvas.drawRect(left, top, left + 4f * unit, bottom, paint);

        float x = left + 20f * unit;
        float lineWidth = maxWidth - 40f * unit;
        drawLine(canvas, "SIGNATURE CHANGE  /  UPDATE " + updateWarningVersion, x,
                top + 12f * unit, 22f * unit, 16f, 700, BONE, 0.5f, unit, lineWidth);
        drawStatic(canvas, updateWarningLayout, x, top + 44f * unit);

        float buttonTop = bottom - 14f * unit - buttonHeight;
        float buttonWidth = (lineWidth - 8f * unit) / 2f;
        updateWarningCancelBounds.set(x, buttonTop, x + buttonWidth,
                buttonTop + buttonHeight);
        updateWarningConfirmBounds.set(x + buttonWidth + 8f * unit, buttonTop,
                right - 20f * unit, buttonTop + buttonHeight);
        drawButton(canvas, ACTION_UPDATE_CANCEL, updateWarningCancelBounds, "CANCEL",
                BUTTON_GHOST, true, false, unit, now, frameMs);
        drawButton(canvas, ACTION_UPDATE_CONFIRM, updateWarningConfirmBounds,
                "UNINSTALL & INSTALL", BUTTON_PRIMARY, true, false, unit, now, frameMs);
    }

    /**
     * Shrinks the label in 0.5 steps from 13.5 down to 10.5, scaling tracking with size, until it
     * fits the width less 24 units per side reserved for the brackets. If it still does not fit,
     * drawCentered ellipsizes it.
     */
    private void drawButtonLabel(Canvas canvas, RectF bounds, String label,
            int color, float unit) {
        float size = 13.5f;
        float tracking = 2.2f;
        float maxWidth = Math.max(1f, bounds.width() - 48f * unit);
        configure(text, size, 600, color, tracking, unit);
        while (text.measureText(label) > maxWidth && size > 10.5f) {
            size = Math.max(10.5f, size - 0.5f);
            tracking = 2.2f * size / 13.5f;
            configure(text, size, 600, color, tracking, unit);
        }
        drawCentered(canvas, label, bounds, size, 600, color, tracking,
                unit, 24f * unit);
    }

    /**
     * Draws one animated button. The fill fraction in buttonFill[action] eases toward 1 while
     * active and 0 otherwise. Drawing goes in this order: clip to the cut shape, background, red
     * fill wedge, gloss, ripple, busy shine, then the border, brackets and label outside the clip.
     * A pressed button is scaled to 97% around its centre.
     */
    private void drawButton(Canvas canvas, int action, RectF bounds, String label,
            int style, boolean enabled, boolean busy, float unit, long now, float frameMs) {
        boolean active = enabled
                && (style == BUTTON_PRIMARY
                || pressedAction == action
                || focusedAction == action
                || busy);
        if (style != BUTTON_DONE) {
            float target = active ? 1f : 0f;
            if (motionEnabled) {
                // Frame-rate independent smoothing with a 110 ms time constant: a 16 ms frame
                // moves 1 - e^(-16/110) ≈ 13.5% of the remaining distance.
                float alpha = 1f - (float) Math.exp(-Math.max(0f, frameMs) / 110f);
                buttonFill[action] += (target - buttonFill[action]) * alpha;
            } else {
                buttonFill[action] = target;
            }
        } else {
            buttonFill[action] = 0f;
        }
        int saved = canvas.save();
        if (motionEnabled && pressedAction == action) {
            canvas.scale(0.97f, 0.97f, bounds.centerX(), bounds.centerY());
        }
        float cut = Math.min(9f * unit, bounds.height() * 0.25f);
        Path shape = cutPath(bounds, cut);
        // The clip uses the shared path before it is rewound for the wedge below, so the clip must
        // be applied first.
        int clipSave = canvas.save();
        canvas.clipPath(shape);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style == BUTTON_DONE ? withAlpha(OK, 0.12f) : 0xb2080808);
        canvas.drawRect(bounds, paint);
        // Below this fraction the wedge would be invisible, so its path and gradient are skipped.
        if (buttonFill[action] > 0.002f) {
            float fillRight = bounds.left + bounds.width() * buttonFill[action];
            float cutWidth = bounds.height() * 0.30f * buttonFill[action];
            path.rewind();
            path.moveTo(bounds.left, bounds.top);
            path.lineTo(fillRight, bounds.top);
            path.lineTo(fillRight + cutWidth, bounds.top + bounds.height() / 3f);
            path.lineTo(fillRight, bounds.top + bounds.height() * 2f / 3f);
            path.lineTo(fillRight, bounds.bottom);
            path.lineTo(bounds.left, bounds.bottom);
            path.close();
            if (buttonGradients[action] == null || buttonGradientLeft[action] != bounds.left
                    || buttonGradientRight[action] != bounds.right) {
                buttonGradients[action] = new LinearGradient(bounds.left, 0f, bounds.right, 0f,
                        new int[] {RED_DARK, RED, RED_HOT},
                        null, Shader.TileMode.CLAMP);
                buttonGradientLeft[action] = bounds.left;
                buttonGradientRight[action] = bounds.right;
            }
            paint.setShader(buttonGradients[action]);
            canvas.drawPath(path, paint);
            paint.setShader(null);
            if (style == BUTTON_PRIMARY) {
                // A slow white sheen on primary buttons, cycling every 2600 ms, at up to 7% alpha.
                float gloss = (float) Math.sin((now / 1_300.0) * Math.PI) * 0.5f + 0.5f;
                paint.setColor(withAlpha(0xffffffff, gloss * 0.07f));
                canvas.drawPath(path, paint);
            }
        }
        // Ripple grows from the touch point to 80% of the button width over 600 ms while fading
        // out. A new gradient is built each frame because its centre and radius change.
        if (motionEnabled && splatAction == action) {
            float progress = clamp01((now - splatStartedAt) / 600f);
            if (progress < 1f) {
                float radius = 1f + bounds.width() * progress * 0.8f;
                paint.setShader(new RadialGradient(splatX, splatY, radius,
                        new int[] {
                                withAlpha(0xffff4a3d, 1f - progress),
                                withAlpha(RED_HOT, (1f - progress) * 0.65f),
                                0x00000000
                        },
                        new float[] {0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(splatX, splatY, radius, paint);
                paint.setShader(null);
            }
        }
        // A bright strip 35% of the button wide runs along the bottom edge every 900 ms; with
        // motion off it stays centred.
        if (busy) {
            float shinePosition = motionEnabled
                    ? (now % 900L) / 900f
                    : 0.5f;
            float width = bounds.width() * 0.35f;
            float shineX = bounds.left - width + shinePosition * (bounds.width() + width);
            paint.setColor(0xffffffff);
            canvas.drawRect(shineX, bounds.bottom - 3f * unit,
                    shineX + width, bounds.bottom, paint);
        }
        canvas.restoreToCount(clipSave);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        // Border colour priority: DONE style, then disabled, then focused, then primary, then the
        // default faint white.
        paint.setColor(style == BUTTON_DONE
                ? withAlpha(OK, 0.55f)
                : !enabled ? withAlpha(0xffffffff, 0.12f)
                : focusedAction == action ? withAlpha(BONE, 0.85f)
                : style == BUTTON_PRIMARY ? withAlpha(RED_HOT, 0.75f) : withAlpha(0xffffffff, 0.24f));
        canvas.drawPath(cutPath(bounds, Math.min(9f * unit, bounds.height() * 0.25f)), paint);
        paint.setStyle(Paint.Style.FILL);
        int contentColor = style == BUTTON_DONE ? OK : !enabled ? DIM : BONE;
        int bracketColor = style == BUTTON_DONE
                ? OK
                : active ? BONE : withAlpha(RED_HOT, 0.50f);
        // Brackets move inward from 9 to 15 units from each edge when the button is active.
        float bracketInset = active ? 15f * unit : 9f * unit;
        bracketBounds.set(bounds.left + bracketInset - 8f * unit, bounds.top,
                bounds.left + bracketInset + 8f * unit, bounds.bottom);
        drawCentered(canvas, "[", bracketBounds, 22f, 400, bracketColor, 0f, unit, 0f);
        drawButtonLabel(canvas, bounds, label, contentColor, unit);
        bracketBounds.set(bounds.right - bracketInset - 8f * unit, bounds.top,
                bounds.right - bracketInset + 8f * unit, bounds.bottom);
        drawCentered(canvas, "]", bracketBounds, 22f, 400, bracketColor, 0f, unit, 0f);
        canvas.restoreToCount(saved);
    }

    /**
     * Wraps text into at most 4 lines. A null value becomes empty text and the width is at least 1
     * pixel, so building the layout does not fail on empty input.
     */
    private StaticLayout wrapped(String value, float size, int weight, int color,
            float tracking, float unit, int maxWidth) {
        TextPaint textPaint = newText(size, weight, color, tracking, unit);
        String safe = value == null ? "" : value;
        return StaticLayout.Builder.obtain(safe, 0, safe.length(), textPaint,
                        Math.max(1, maxWidth))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .setMaxLines(4)
                .build();
    }

    /**
     * Rebuilds the four path-panel layouts when the state changed, the width moved by half a pixel
     * or more, or the unit changed. Text width removes the panel's 16- and 14-unit paddings and
     * the 38-unit marker column. panelHeight and drawPathPanel read these layouts, so this must
     * run before either.
     */
    private void ensurePanelLayouts(float maxWidth, float unit) {
        if (!layoutDirty && Math.abs(panelLayoutWidth - maxWidth) < 0.5f
                && Math.abs(panelLayoutUnit - unit) < 0.01f) {
            return;
        }
        panelLayoutWidth = maxWidth;
        panelLayoutUnit = unit;
        int textWidth = Math.max(1,
                Math.round(maxWidth - 16f * unit - 14f * unit - 38f * unit));
        primaryPathLayout = wrapped(state.primaryPath, 13f, 600, 0xfff1ece3,
                0.2f, unit, textWidth);
        // The first note reflects storage access and gains a second line only when an alternate
        // shared path is set and not empty.
        String primary = state.fileAccess
                ? "Any file manager. File access granted"
                : "Any file manager. Needs file access";
        if (state.alternateSharedPath != null && !state.alternateSharedPath.isEmpty()) {
            primary += "\nAlso accepted: " + state.alternateSharedPath;
        }
        primaryNoteLayout = wrapped(primary, 10.5f, 500, DIM, 0.6f,
                unit, textWidth);
        secondaryPathLayout = wrapped(state.secondaryPath, 13f, 600, 0xfff1ece3,
                0.2f, unit, textWidth);
        secondaryNoteLayout = wrapped(
                "Android 11 or above: copy via PC/USB\nAndroid 10 or below: use a file manager",
                10.5f, 500, DIM, 0.6f, unit, textWidth);
        layoutDirty = false;
    }

    /**
     * An entry is at least as tall as its 31-unit marker. Otherwise it is the 11-unit label, a
     * unit of gap, the path, another unit and the note.
     */
    private float entryHeight(StaticLayout path, StaticLayout note, float unit) {
        return Math.max(31f * unit, 11f * unit + unit + path.getHeight() + unit
                + note.getHeight());
    }

    /**
     * Total panel height: 13-unit title row, 10 units of spacing, two entries each preceded by an
     * 8-unit gap, and 10 units of bottom padding. It needs the layouts from ensurePanelLayouts.
     */
    private float panelHeight(float unit) {
        float entryGap = 8f * unit;
        return 13f * unit + 10f * unit + entryGap
                + entryHeight(primaryPathLayout, primaryNoteLayout, unit)
                + entryGap + entryHeight(secondaryPathLayout, secondaryNoteLayout, unit)
                + 10f * unit;
    }

    /**
     * StaticLayout draws at the origin, so the canvas is translated and then restored to its saved
     * state.
     */
    private void drawStatic(Canvas canvas, StaticLayout layout, float left, float top) {
        int saved = canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Draws one numbered entry: the marker in a 38-unit left column, the label, the wrapped path
     * 12 units below the label top, and the note one unit under the path.
     */
    private void drawPathEntry(Canvas canvas, float left, float top, float maxWidth,
            String marker, String label, StaticLayout path, StaticLayout note, float unit) {
        float textLeft = left + 38f * unit;
        drawLine(canvas, marker, left, top, 31f * unit, 26f, 700,
                withAlpha(0xffffffff, 0.32f), 0f, unit, 32f * unit);
        drawLine(canvas, label, textLeft, top, 11f * unit, 9f, 500, RED_HOT,
                2.4f, unit, maxWidth - 38f * unit);
        drawStatic(canvas, path, textLeft, top + 12f * unit);
        drawStatic(canvas, note, textLeft, top + 12f * unit + path.getHeight() + unit);
    }

    /**
     * The panel is anchored by its bottom edge and grows upward by panelHeight, so callers pass
     * the bottom edge. The left edge stripe pulses on a 3200 ms sine. It returns the height it
     * used.
     */
    private float drawPathPanel(Canvas canvas, float left, float bottom, float maxWidth,
            float unit, long now) {
        ensurePanelLayouts(maxWidth, unit);
        float height = panelHeight(unit);
        pathPanelBounds.set(left, bottom - height, left + maxWidth, bottom);
        Path shape = cutPath(pathPanelBounds, 12f * unit);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xc0050505);
        canvas.drawPath(shape, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        paint.setColor(withAlpha(0xffffffff, 0.16f));
        canvas.drawPath(shape, paint);
        paint.setStyle(Paint.Style.FILL);
        float pulse = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin((now / 1_600.0) * Math.PI));
        paint.setColor(withAlpha(RED_HOT, pulse));
        canvas.drawRect(left, pathPanelBounds.top, left + 3f * unit, bottom, paint);

        float textLeft = left + 16f * unit;
        float textMax = maxWidth - 30f * unit;
        drawLine(canvas, "PLACE YOUR PC GAME FILES IN", textLeft, pathPanelBounds.top + 10f * unit,
                13f * unit, 10.5f, 500, 0xffd5cfc6, 2.4f, unit, textMax);
        float entryTop = pathPanelBounds.top + 31f * unit;
        drawPathEntry(canvas, textLeft, entryTop, textMax, "01", "RECOMMENDED",
                primaryPathLayout, primaryNoteLayout, unit);
        drawPathEntry(canvas, textLeft,
                entryTop + entryHeight(primaryPathLayout, primaryNoteLayout, unit) + 8f * unit,
                textMax, "02", "APP PRIVATE", secondaryPathLayout, secondaryNoteLayout, unit);
        return height;
    }

    /**
     * Simulates drawChips' wrapping without drawing. A chip wraps only when it is not first on its
     * row. Rows are 18 units tall with 5-unit gaps, so three rows give 54 + 10 = 64 units, which
     * matches drawChips' 23-unit row step.
     */
    private float chipsHeight(float maxWidth, float unit) {
        float x = 0f;
        float rows = 1f;
        for (String name : REQUIREMENTS) {
            configure(text, 10.5f, 500, 0xffcfc9c0, 0.8f, unit);
            float width = text.measureText(name) + 16f * unit;
            if (x > 0f && x + width > maxWidth) {
                rows++;
                x = 0f;
            }
            x += width + 5f * unit;
        }
        return rows * 18f * unit + (rows - 1f) * 5f * unit;
    }

    /**
     * Lays chips left to right, each as wide as its text plus 16 units with 5-unit gaps, moving to
     * a new row when the next chip would pass maxWidth.
     */
    private void drawChips(Canvas canvas, float left, float top, float maxWidth, float unit) {
        float x = left;
        float y = top;
        for (String name : REQUIREMENTS) {
            configure(text, 10.5f, 500, 0xffcfc9c0, 0.8f, unit);
            float width = text.measureText(name) + 16f * unit;
            if (x > left && x + width > left + maxWidth) {
                x = left;
                y += 23f * unit;
            }
            chipBounds.set(x, y, x + width, y + 18f * unit);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x66000000);
            canvas.drawRect(chipBounds, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 0.7f * unit));
            paint.setColor(withAlpha(0xffffffff, 0.20f));
            canvas.drawRect(chipBounds, paint);
            paint.setStyle(Paint.Style.FILL);
            drawCentered(canvas, name, chipBounds, 10.5f, 500, 0xffcfc9c0, 0.8f, unit, 7f * unit);
            x += width + 5f * unit;
        }
    }

    /**
     * Landscape splits the width less one margin into a 54% main column and a 46% path column:
     * 1000 pixels give 540 and 460. The main block is centred vertically below the header, and the
     * path panel and chips are pinned to the bottom of the right column.
     */
    private void drawLandscape(Canvas canvas, long now, float frameMs) {
        float unit = unit(false);
        float margin = 26f * unit;
        float left = insetLeft + margin;
        float right = getWidth() - insetRight - margin;
        float bottom = getHeight() - insetBottom - 12f * unit;
        float headerTop = insetTop + 12f * unit;
        drawHeader(canvas, left, right, headerTop, unit, now);
        float hudY = headerTop + 50f * unit;
        drawHud(canvas, left, right, hudY, unit, now);
        float gap = 10f * unit;
        float sectionY = hudY + gap;
        float width = Math.max(1f, right - left - margin);
        float mainWidth = width * 1.08f / 2f;
        float pathWidth = width * 0.92f / 2f;
        float mainRight = left + mainWidth;
        float pathLeft = mainRight + margin;

        float tileTop = sectionY;
        float updateHeight = updateBannerHeight(unit);
        if (updateHeight > 0f) {
            drawUpdateBanner(canvas, left, sectionY, mainWidth, unit, now, frameMs);
            tileTop += updateHeight + 8f * unit;
        } else {
            updateBounds.setEmpty();
            updateReleasesBounds.setEmpty();
        }
        // The headline grows with height measured in units: below 300 it is 26, below 340 it is
        // 31, otherwise 38.
        float titleSize = 26f;
        if (getHeight() / unit >= 300f) {
            titleSize = getHeight() / unit < 340f ? 31f : 38f;
        }
        float tileHeight = 46f * unit;
        float metadataHeight = titleSize * 2f * unit;
        float buttonHeight = 42f * unit;
        // This sum must match the offsets used below: tiles, 56 units to the headline (46 + gap),
        // the headline, then 28 units to the buttons (18 + gap).
        float blockHeight = tileHeight + gap + metadataHeight
                + gap + 18f * unit + gap + buttonHeight;
        // Centres the block in the space left below the banner, and never moves it above tileTop
        // when space runs out.
        float blockTop = tileTop + Math.max(0f,
                (bottom - tileTop - blockHeight) / 2f);

        float tileGap = 8f * unit;
        float tileRight = left + (mainWidth - tileGap) / 2f;
        tileBounds[0].set(left, blockTop,
                tileRight, blockTop + tileHeight);
        tileBounds[1].set(tileRight + tileGap, blockTop,
                mainRight, blockTop + tileHeight);
        drawTile(canvas, tileBounds[0], "STORAGE ACCESS",
                state.fileAccess ? "GRANTED" : "REQUIRED", state.fileAccess, unit, now);
        drawTile(canvas, tileBounds[1], "GAME DATA",
                state.gameFound ? "DETECTED" : "NOT FOUND", state.gameFound, unit, now);

        float metadataTop = blockTop + 56f * unit;
        float rowHeight = titleSize * unit;
        drawGlitch(canvas, state.gameFound ? "GAME DATA" : "GAME FILES",
                left, metadataTop, rowHeight, titleSize,
                700, BONE, 0.2f, unit, now);
        drawLine(canvas, state.gameFound ? "FOUND" : "NOT FOUND",
                left, metadataTop + rowHeight, rowHeight,
                titleSize, 700,
                state.gameFound ? OK : RED_HOT, 0.2f, unit, mainWidth);
        float statusTop = metadataTop + metadataHeight + gap;
        drawStatusLine(canvas, left, statusTop, mainWidth, unit, now);

        float buttonTop = statusTop + 28f * unit;
        allowBounds.set(left, buttonTop,
                tileRight, buttonTop + buttonHeight);
        checkBounds.set(tileRight + tileGap, buttonTop,
                mainRight, buttonTop + buttonHeight);
        if (launcherMode()) {
            drawButton(canvas, ACTION_SETTINGS, allowBounds, "SETTINGS",
                    BUTTON_NORMAL, true, false, unit, now, frameMs);
            drawButton(canvas, ACTION_PLAY, checkBounds,
                    tourArmed ? "START TOUR" : "PLAY", BUTTON_PRIMARY, true, false, unit, now, frameMs);
        } else {
            drawButton(canvas, ACTION_ALLOW, allowBounds, "ALLOW FILE ACCESS",
                    BUTTON_PRIMARY, true, false, unit, now, frameMs);
            drawButton(canvas, ACTION_CHECK, checkBounds,
                    state.checking ? "CHECKING" : "CHECK AGAIN",
                    BUTTON_NORMAL, !state.checking, state.checking, unit, now, frameMs);
        }

        float controlWidth = Math.max(1f,
                Math.min(128f * unit, (pathWidth - tileGap) / 2f));
        // Top-right controls run from sectionY to hudY + tileHeight, so they are tileHeight minus
        // gap tall: 36 units.
        archiveBounds.set(right - controlWidth, sectionY,
                right, hudY + tileHeight);
        diagnosticsBounds.set(archiveBounds.left - controlWidth - tileGap, sectionY,
                archiveBounds.left - tileGap, hudY + tileHeight);
        drawButton(canvas, ACTION_DIAGNOSTICS, diagnosticsBounds, "DIAGNOSTICS",
                BUTTON_GHOST, true, false, unit, now, frameMs);
        drawButton(canvas, ACTION_UPDATE_RELEASES, archiveBounds, "VERSIONS",
                BUTTON_GHOST, true, false, unit, now, frameMs);
        // Chips sit on the bottom edge, and the path panel ends one tile gap above them.
        float chipsHeight = chipsHeight(pathWidth, unit);
        float panelY = bottom - chipsHeight;
        drawPathPanel(canvas, pathLeft, panelY - tileGap, pathWidth, unit, now);
        drawChips(canvas, pathLeft, panelY, pathWidth, unit);
        // Landscape has no scrolling, so any offset left from portrait or settings is cleared.
        maxScrollY = 0f;
        scrollY = 0f;
    }

    /**
     * Portrait is one scrolling column. contentHeight estimates the page from the same spacing
     * constants used below, and maxScrollY is how far that exceeds the usable height less 32
     * units. Everything is drawn shifted up by scrollY.
     */
    private void drawPortrait(Canvas canvas, long now, float frameMs) {
        float unit = unit(true);
        float inset = 18f * unit;
        float left = insetLeft + inset;
        float right = getWidth() - insetRight - inset;
        float width = Math.max(1f, right - left);
        // Runs before the contentHeight sum because panelHeight reads these layouts.
        ensurePanelLayouts(width, unit);
        // Screens narrower than 380 units use 30-unit headline rows instead of 36.
        boolean compactPortrait = width / unit < 380f;
        float tileHeight = 46f * unit;
        float rowHeight = compactPortrait ? 30f * unit : 36f * unit;
        float metadataHeight = 2f * rowHeight;
        float buttonHeight = 42f * unit;
        float contentHeight = tileHeight + 14f * unit + 2f * unit + 14f * unit
                + tileHeight + 14f * unit + metadataHeight + 14f * unit
                + inset + 14f * unit + buttonHeight + 14f * unit
                + updateBannerHeight(unit)
                + (updateBannerHeight(unit) > 0f ? 8f * unit : 0f)
                + 50f * unit
                + panelHeight(unit) + 14f * unit
                + chipsHeight(width, unit);
        float viewHeight = getHeight() - insetTop - insetBottom;
        maxScrollY = Math.max(0f, contentHeight - (viewHeight - 32f * unit));
        scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));

        float top = insetTop + 16f * unit - scrollY;
        drawHeader(canvas, left, right, top, unit, now);
        float hudY = top + 60f * unit;
        drawHud(canvas, left, right, hudY, unit, now);
        float sectionY = hudY + 16f * unit;

        float updateHeight = updateBannerHeight(unit);
        if (updateHeight > 0f) {
            drawUpdateBanner(canvas, left, sectionY, width, unit, now, frameMs);
            sectionY += updateHeight + 8f * unit;
        } else {
            updateBounds.setEmpty();
            updateReleasesBounds.setEmpty();
        }
        float tileWidth = (width - 8f * unit) / 2f;
        tileBounds[0].set(left, sectionY,
                left + tileWidth, sectionY + tileHeight);
        tileBounds[1].set(left + tileWidth + 8f * unit, sectionY,
                left + width, sectionY + tileHeight);
        drawTile(canvas, tileBounds[0], "STORAGE ACCESS",
                state.fileAccess ? "GRANTED" : "REQUIRED", state.fileAccess,
                unit, now);
        drawTile(canvas, tileBounds[1], "GAME DATA",
                state.gameFound ? "DETECTED" : "NOT FOUND", state.gameFound,
                unit, now);
        float metadataTop = sectionY + 60f * unit;
        drawGlitch(canvas, state.gameFound ? "GAME DATA" : "GAME FILES",
                left, metadataTop, rowHeight, compactPortrait ? 30f : 36f, 700,
                BONE, 0.2f, unit, now);
        drawLine(canvas, state.gameFound ? "FOUND" : "NOT FOUND",
                left, metadataTop + rowHeight, rowHeight,
                compactPortrait ? 30f : 36f, 700,
                state.gameFound ? OK : RED_HOT, 0.2f, unit, width);
        drawStatusLine(canvas, left, metadataTop + metadataHeight + 14f * unit,
                width, unit, now);

        // Buttons start 46 units below the headline: 14 to the status line, then 32 more.
        float buttonTop = metadataTop + metadataHeight + 46f * unit;
        allowBounds.set(left, buttonTop,
                left + tileWidth, buttonTop + buttonHeight);
        checkBounds.set(left + tileWidth + 8f * unit, buttonTop,
                left + width, buttonTop + buttonHeight);
        if (launcherMode()) {
            drawButton(canvas, ACTION_SETTINGS, allowBounds, "SETTINGS",
                    BUTTON_NORMAL, true, false, unit, now, frameMs);
            drawButton(canvas, ACTION_PLAY, checkBounds,
                    tourArmed ? "START TOUR" : "PLAY", BUTTON_PRIMARY, true, false, unit, now, frameMs);
        } else {
            drawButton(canvas, ACTION_ALLOW, allowBounds, "ALLOW FILE ACCESS",
                    BUTTON_PRIMARY, true, false, unit, now, frameMs);
            drawButton(canvas, ACTION_CHECK, checkBounds,
                    state.checking ? "CHECKING" : "CHECK AGAIN",
                    BUTTON_NORMAL, !state.checking, state.checking, unit, now, frameMs);
        }

        float archiveButtonWidth = Math.max(1f, Math.min(128f * unit, tileWidth));
        float archiveY = buttonTop + 56f * unit;
        archiveBounds.set(left + width - archiveButtonWidth,
                archiveY, left + width, archiveY + 36f * unit);
        diagnosticsBounds.set(archiveBounds.left - 8f * unit - archiveButtonWidth,
                archiveY, archiveBounds.left - 8f * unit, archiveY + 36f * unit);
        drawButton(canvas, ACTION_DIAGNOSTICS, diagnosticsBounds, "DIAGNOSTICS",
                BUTTON_GHOST, true, false, unit, now, frameMs);
        drawButton(canvas, ACTION_UPDATE_RELEASES, archiveBounds, "VERSIONS",
                BUTTON_GHOST, true, false, unit, now, frameMs);
        float panelTop = archiveY + 50f * unit;
        float panelHeight = panelHeight(unit);
        // drawPathPanel takes the bottom edge, so the panel top ends up at panelTop.
        drawPathPanel(canvas, left, panelTop + panelHeight, width, unit, now);
        drawChips(canvas, left, panelTop + panelHeight + 14f * unit,
                width, unit);
    }

    /**
     * Draws one setting row. The touch_layout row gets a full-row EDIT control and empty arrow
     * rectangles. Other rows get left and right arrows around the current value: a 400-unit row
     * gives a 164-unit control and 32-unit arrows. Arrow ids follow the base + index × 2 encoding.
     */
    private void drawSettingRow(Canvas canvas, int index, RectF row, float unit) {
        GameSettings.Setting setting = gameSettings.settings[index];
        int leftAction = SETTING_ACTION_BASE + index * 2;
        int rightAction = leftAction + 1;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xa6080808);
        canvas.drawPath(cutPath(row, 7f * unit), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, 0.7f * unit));
        paint.setColor(withAlpha(0xffffffff, 0.13f));
        canvas.drawPath(cutPath(row, 7f * unit), paint);
        paint.setStyle(Paint.Style.FILL);
        // Engine settings get a brighter left stripe than the others.
        paint.setColor(withAlpha(RED_HOT, setting.engine ? 0.42f : 0.20f));
        canvas.drawRect(row.left, row.top + 5f * unit,
                row.left + 2f * unit, row.bottom - 5f * unit, paint);

        if (setting.key.equals("touch_layout")) {
            settingLeftBounds[index].setEmpty();
            settingRightBounds[index].setEmpty();
            if (pressedAction == ACTION_TOUCH_LAYOUT || focusedAction == ACTION_TOUCH_LAYOUT) {
                paint.setColor(withAlpha(RED, 0.28f));
                canvas.drawRect(row, paint);
            }
            float buttonWidth = Math.min(104f * unit, row.width() * 0.34f);
            settingValueBounds.set(row.right - buttonWidth - 8f * unit, row.top,
                    row.right - 8f * unit, row.bottom);
            drawLine(canvas, setting.label, row.left + 12f * unit, row.top, row.height(),
                    12.5f, 600, BONE, 0.4f, unit,
                    Math.max(1f, settingValueBounds.left - row.left - 20f * unit));
            drawCentered(canvas, "EDIT  ›", settingValueBounds,
                    12.5f, 700, RED_HOT, 0.25f, unit, 3f * unit);
            return;
        }

        float controlWidth = Math.min(164f * unit, row.width() * 0.52f);
        float rightArrowLeft = row.right - controlWidth;
        settingLeftBounds[index].set(rightArrowLeft - 4f * unit, row.top + 4f * unit,
                rightArrowLeft - 4f * unit + Math.min(32f * unit, controlWidth * 0.22f),
                row.bottom - 4f * unit);
        settingRightBounds[index].set(row.right - 4f * unit - Math.min(32f * unit, controlWidth * 0.22f),
                row.top + 4f * unit, row.right - 4f * unit, row.bottom - 4f * unit);
        if (pressedAction == leftAction || focusedAction == leftAction) {
            paint.setColor(withAlpha(RED, 0.55f));
            canvas.drawRect(settingLeftBounds[index], paint);
        }
        if (pressedAction == rightAction || focusedAction == rightAction) {
            paint.setColor(withAlpha(RED, 0.55f));
            canvas.drawRect(settingRightBounds[index], paint);
        }

        float labelLeft = row.left + 12f * unit;
        float labelWidth = Math.max(1f, settingLeftBounds[index].left - labelLeft - 8f * unit);
        drawLine(canvas, setting.label, labelLeft, row.top, row.height(), 12.5f,
                500, BONE, 0.4f, unit, labelWidth);
        settingValueBounds.set(settingLeftBounds[index].right + 2f * unit, row.top,
                settingRightBounds[index].left - 2f * unit, row.bottom);
        drawCentered(canvas, setting.names[setting.index], settingValueBounds,
                12.5f, 600, 0xfff3eee7, 0.3f, unit, 3f * unit);
        drawCentered(canvas, "‹", settingLeftBounds[index], 22f, 500, RED_HOT, 0f, unit, 0f);
        drawCentered(canvas, "›", settingRightBounds[index], 22f, 500, RED_HOT, 0f, unit, 0f);
    }

    /**
     * Draws the settings screen: header, a preset grid, a footer with MODS, DRIVERS and DONE, an
     * optional help box, and the scrollable list. The list is measured in a first pass to set
     * maxScrollY and drawn clipped in a second.
     */
    private void drawSettings(Canvas canvas, long now, float frameMs) {
        boolean portrait = getHeight() > getWidth();
        float unit = unit(portrait);
        float margin = (portrait ? 18f : 26f) * unit;
        float left = insetLeft + margin;
        float right = getWidth() - insetRight - margin;
        float width = Math.max(1f, right - left);
        float y = insetTop + (portrait ? 16f : 12f) * unit;
        float edge = 12f * unit;
        float bottom = getHeight() - insetBottom - edge;
        drawHeader(canvas, left, right, y, unit, now);
        y += (portrait ? 60f : 50f) * unit;
        drawHud(canvas, left, right, y, unit, now);
        float sectionGap = 10f * unit;
        y += sectionGap;
        drawLine(canvas, "SETTINGS  /  GRAPHICS PRESET", left, y, 16f * unit,
                14f, 700, BONE, 1.2f, unit, width);

        // Portrait, and any landscape narrower than 560 units, uses a 2×2 preset grid; wider
        // landscape uses one row of 4. rows is the ceiling of 4 / columns.
        int columns = portrait || width / unit < 560f ? 2 : 4;
        int rows = (4 + columns - 1) / columns;
        float gap = 8f * unit;
        float presetHeight = 36f * unit;
        float presetsTop = y + 20f * unit;
        float cellWidth = (width - gap * (columns - 1)) / columns;
        int selectedPreset = gameSettings.graphicsPreset();
        for (int index = 0; index < PRESET_NAMES.length; ++index) {
            int row = index / columns;
            int column = index % columns;
            float presetLeft = left + column * (cellWidth + gap);
            float presetTop = presetsTop + row * (presetHeight + gap);
            presetBounds[index].set(presetLeft, presetTop,
                    presetLeft + cellWidth, presetTop + presetHeight);
            drawButton(canvas, ACTION_PRESET_LOW + index, presetBounds[index],
                    PRESET_NAMES[index], selectedPreset == index
                            ? BUTTON_PRIMARY
                            : BUTTON_NORMAL,
                    true, false, unit, now, frameMs);
        }

        float footerHeight = 38f * unit;
        float listTop = presetsTop + rows * presetHeight + (rows - 1) * gap + edge;
        float doneWidth = Math.min(160f * unit, width * 0.30f);
        float driverWidth = Math.min(150f * unit, width * 0.25f);
        float modWidth = Math.min(120f * unit, width * 0.21f);
        settingsDoneBounds.set(right - doneWidth, bottom - footerHeight, right, bottom);
        driverBounds.set(settingsDoneBounds.left - driverWidth - gap,
                bottom - footerHeight, settingsDoneBounds.left - gap, bottom);
        modBounds.set(driverBounds.left - modWidth - gap,
                bottom - footerHeight, driverBounds.left - gap, bottom);
        drawButton(canvas, ACTION_MODS, modBounds, "MODS",
                BUTTON_NORMAL, true, false, unit, now, frameMs);
        drawButton(canvas, ACTION_DRIVERS, driverBounds, "DRIVERS",
                BUTTON_PRIMARY, true, false, unit, now, frameMs);
        drawButton(canvas, ACTION_SETTINGS_DONE, settingsDoneBounds, "DONE",
                BUTTON_NORMAL, true, false, unit, now, frameMs);

        float helpWidth = Math.max(1f, modBounds.left - left - edge);
        int displayedHelp = settingForAction(focusedAction);
        int pressedHelp = settingForAction(pressedAction);
        // Help shows while its setting is focused or pressed, or until helpUntil runs out.
        boolean helpVisible = helpSetting >= 0
                && (displayedHelp == helpSetting || pressedHelp == helpSetting
                || now < helpUntil);
        // The list ends 48 units above the bottom, or 94 units when the 44-unit help box needs the
        // space.
        float listBottom = bottom - (helpVisible ? 94f : 48f) * unit;
        if (helpVisible) {
            updatePanelBounds.set(left, bottom - 88f * unit,
                    right, bottom - 44f * unit);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xe6121014);
            canvas.drawPath(cutPath(updatePanelBounds, 6f * unit), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 0.7f * unit));
            paint.setColor(withAlpha(RED_HOT, 0.55f));
            canvas.drawPath(cutPath(updatePanelBounds, 6f * unit), paint);
            paint.setStyle(Paint.Style.FILL);
            int helpTextWidth = Math.max(1, Math.round(updatePanelBounds.width() - 20f * unit));
            // Rebuilt when the setting, wrap width or unit changes; otherwise the cached layout is
            // reused every frame.
            if (helpLayout == null || helpLayoutSetting != helpSetting
                    || helpLayoutWidth != helpTextWidth
                    || helpLayoutUnit != unit) {
                String help = gameSettings.settings[helpSetting].label + " — "
                        + GameSettings.helpFor(gameSettings.settings[helpSetting]);
                helpLayout = wrapped(help, 10f, 500, BONE, 0.15f, unit, helpTextWidth);
                helpLayoutSetting = helpSetting;
                helpLayoutWidth = helpTextWidth;
                helpLayoutUnit = unit;
            }
            int helpSaved = canvas.save();
            // Clipped because the help text can reach 4 lines, which may not fit the box.
            canvas.clipRect(updatePanelBounds);
            drawStatic(canvas, helpLayout, updatePanelBounds.left + sectionGap,
                    updatePanelBounds.top + 5f * unit);
            canvas.restoreToCount(helpSaved);
        }
        float noteHeight = 14f * unit;
        drawLine(canvas, "SAVED AUTOMATICALLY", left, bottom - presetHeight,
                noteHeight, 9.5f, 600, DIM, 1.2f, unit, helpWidth);
        drawLine(canvas, "ENGINE OPTIONS APPLY ON PLAY", left, bottom - 19f * unit,
                noteHeight, 9.5f, 500, DIM, 0.8f, unit, helpWidth);
        settingsListBounds.set(left, listTop, right, Math.max(listTop + 1f, listBottom));

        // Portrait lists every category in one column; landscape puts the first two
        // categories on the left and the rest on the right.
        int listColumns = portrait ? 1 : 2;
        float rowHeight = (portrait ? 44f : 38f) * unit;
        float categoryHeight = 28f * unit;
        int lastColumn = listColumns - 1;
        float columnWidth = (width - lastColumn * sectionGap) / listColumns;
        float contentHeight = 0f;
        // First pass: each column's height is its category headers plus a row per setting in those
        // categories. The taller column decides the scroll range.
        for (int column = 0; column < listColumns; ++column) {
            int firstCategory = portrait ? 0 : column * 2;
            int endCategory = !portrait && column != lastColumn
                    ? firstCategory + 2
                    : CATEGORY_NAMES.length;
            float columnHeight = 0f;
            for (int category = firstCategory; category < endCategory; ++category) {
                columnHeight += categoryHeight;
                for (GameSettings.Setting setting : gameSettings.settings) {
                    if (GameSettings.categoryOf(setting) == category) {
                        columnHeight += rowHeight;
                    }
                }
            }
            contentHeight = Math.max(contentHeight, columnHeight);
        }
        maxScrollY = Math.max(0f, contentHeight - settingsListBounds.height());
        scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));

        int listSaved = canvas.save();
        canvas.clipRect(settingsListBounds);
        // Second pass. Every row's rectangle is set even when it is off-screen, so
        // ensureFocusedSettingVisible can scroll to it. Only rows intersecting the list are drawn;
        // the rest have their arrow rectangles emptied.
        for (int column = 0; column < listColumns; ++column) {
            float columnLeft = left + column * (columnWidth + sectionGap);
            float rowTop = settingsListBounds.top - scrollY;
            int firstCategory = portrait ? 0 : column * 2;
            int endCategory = !portrait && column != lastColumn
                    ? firstCategory + 2
                    : CATEGORY_NAMES.length;
            for (int category = firstCategory; category < endCategory; ++category) {
                float headerBottom = rowTop + categoryHeight;
                // Headers outside the visible list are skipped but still advance rowTop.
                if (headerBottom >= settingsListBounds.top && rowTop <= settingsListBounds.bottom) {
                    float indent = 3f * unit;
                    drawLine(canvas, CATEGORY_NAMES[category], columnLeft + indent, rowTop,
                            categoryHeight - indent, 10.5f, 700, RED_HOT, 1.1f, unit,
                            columnWidth - 6f * unit);
                    paint.setColor(withAlpha(RED, 0.32f));
                    canvas.drawRect(columnLeft + indent, headerBottom - 4f * unit,
                            columnLeft + columnWidth - indent, headerBottom - indent, paint);
                }
                rowTop = headerBottom;
                for (int index = 0; index < gameSettings.settings.length; ++index) {
                    if (GameSettings.categoryOf(gameSettings.settings[index]) != category) {
                        continue;
                    }
                    RectF row = settingRowBounds[index];
                    float rowInset = 2f * unit;
                    float rowStart = rowTop + rowInset;
                    rowTop += rowHeight;
                    row.set(columnLeft, rowStart, columnLeft + columnWidth, rowTop - rowInset);
                    if (row.bottom >= settingsListBounds.top && row.top <= settingsListBounds.bottom) {
                        drawSettingRow(canvas, index, row, unit);
                    } else {
                        settingLeftBounds[index].setEmpty();
                        settingRightBounds[index].setEmpty();
                    }
                }
            }
        }
        canvas.restoreToCount(listSaved);

        // Scrollbar thumb: its length is list² / content, at least 24 units, and its position
        // follows scrollY / maxScrollY. A 200-pixel list over 400 pixels of content gives a
        // 100-pixel thumb, which sits 50 pixels down when scrolled halfway.
        if (maxScrollY > 0f) {
            float barWidth = 2f * unit;
            float barLeft = settingsListBounds.right - barWidth;
            paint.setColor(withAlpha(0xffffffff, 0.14f));
            canvas.drawRect(barLeft, settingsListBounds.top,
                    barLeft + barWidth, settingsListBounds.bottom, paint);
            float listHeight = settingsListBounds.height();
            float thumbHeight = Math.min(listHeight,
                    Math.max(24f * unit, listHeight * listHeight / contentHeight));
            float thumbTop = settingsListBounds.top
                    + (listHeight - thumbHeight) * (scrollY / maxScrollY);
            paint.setColor(withAlpha(RED_HOT, 0.75f));
            canvas.drawRect(barLeft, thumbTop, barLeft + barWidth, thumbTop + thumbHeight, paint);
        }
    }

    /**
     * A red vertical wipe 150 ms after start, lasting 1100 ms with cubic ease-in-out: progress
     * 0.25 gives 4 × 0.25³ = 0.0625. It crosses 103% of the width so the line fully leaves the
     * screen, and it fades as it goes.
     */
    private void drawBootCurtain(Canvas canvas, long now) {
        if (!motionEnabled) {
            return;
        }
        float progress = clamp01((now - startedAt - 150L) / 1_100f);
        if (progress >= 1f) {
            return;
        }
        float eased = progress < 0.5f
                ? 4f * progress * progress * progress
                : 1f - (float) Math.pow(-2f * progress + 2f, 3.0) / 2f;
        float x = eased * getWidth() * 1.03f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(x - 90f, 0f, x + 2f, 0f,
                new int[] {
                        0x00000000,
                        withAlpha(RED_HOT, 0.30f * (1f - progress)),
                        0x00000000
                },
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(x - 90f, 0f, x + 2f, getHeight(), paint);
        paint.setShader(null);
        paint.setColor(withAlpha(RED_HOT, 0.85f * (1f - progress)));
        canvas.drawRect(x - 2f, 0f, x + 1f, getHeight(), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Frame time is capped at 50 ms so a long pause, such as when motion is off and frames are
        // rare, does not jump animations, and the first frame counts as 16 ms.
        float frameMs = lastFrameAt == 0L ? 16f : Math.min(50f, now - lastFrameAt);
        lastFrameAt = now;
        drawBackdrop(canvas, now);
        // Layouts record hit rectangles only once the view has a size. The dialog is drawn over
        // whichever screen is shown, and the boot curtain over everything.
        if (getWidth() > 0 && getHeight() > 0) {
            if (settingsOpen) {
                drawSettings(canvas, now, frameMs);
            } else if (getHeight() > getWidth()) {
                drawPortrait(canvas, now, frameMs);
            } else {
                drawLandscape(canvas, now, frameMs);
            }
            if (updateWarningVisible) {
                drawUpdateWarning(canvas, now, frameMs);
            }
            drawBootCurtain(canvas, now);
        }
        // Schedules the next frame only while motion is on and the view is attached and visible,
        // so the loop stops when the window is hidden.
        if (motionEnabled && getWindowVisibility() == VISIBLE && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Hit test in priority order, using rectangles from the last frame drawn. The dialog is modal
     * and returns only its own buttons. Settings then return only header, preset, footer and list
     * targets, so main-screen rectangles from before settings opened are never tested.
     */
    private int actionAt(float x, float y) {
        if (updateWarningVisible) {
            if (updateWarningConfirmBounds.contains(x, y)) {
                return ACTION_UPDATE_CONFIRM;
            }
            if (updateWarningCancelBounds.contains(x, y)) {
                return ACTION_UPDATE_CANCEL;
            }
            return ACTION_NONE;
        }
        if (exitBounds.contains(x, y)) {
            return ACTION_EXIT;
        }
        if (!settingsOpen && logoBounds.contains(x, y)) {
            return ACTION_TOUR;
        }
        if (!settingsOpen && headerDriverBounds.contains(x, y)) {
            return ACTION_DRIVERS;
        }
        if (!settingsOpen && headerModBounds.contains(x, y)) {
            return ACTION_MODS;
        }
        if (settingsOpen) {
            for (int index = 0; index < presetBounds.length; ++index) {
                if (presetBounds[index].contains(x, y)) {
                    return ACTION_PRESET_LOW + index;
                }
            }
            if (settingsDoneBounds.contains(x, y)) {
                return ACTION_SETTINGS_DONE;
            }
            if (driverBounds.contains(x, y)) {
                return ACTION_DRIVERS;
            }
            if (modBounds.contains(x, y)) {
                return ACTION_MODS;
            }
            if (settingsListBounds.contains(x, y)) {
                // The touch_layout row responds anywhere in its row; other rows respond only on
                // their arrows. Arrow rectangles are empty for rows outside the list.
                for (int index = 0; index < gameSettings.settings.length; ++index) {
                    if (gameSettings.settings[index].key.equals("touch_layout")
                            && settingRowBounds[index].contains(x, y)) {
                        return ACTION_TOUCH_LAYOUT;
                    }
                    if (settingLeftBounds[index].contains(x, y)) {
                        return SETTING_ACTION_BASE + index * 2;
                    }
                    if (settingRightBounds[index].contains(x, y)) {
                        return SETTING_ACTION_BASE + index * 2 + 1;
                    }
                }
            }
            return ACTION_NONE;
        }
        // The ALL VERSIONS button exists only in the ERROR layout and is tested before the update
        // button.
        if (updateState.status == UpdateManager.State.ERROR
                && updateReleasesBounds.contains(x, y)) {
            return ACTION_UPDATE_ALL_VERSIONS;
        }
        // The update button is a target only while the banner is visible and pressable.
        if (updateState.visible() && updateState.canPress()
                && updateBounds.contains(x, y)) {
            return ACTION_UPDATE;
        }
        if (archiveBounds.contains(x, y)) {
            return ACTION_UPDATE_RELEASES;
        }
        if (diagnosticsBounds.contains(x, y)) {
            return ACTION_DIAGNOSTICS;
        }
        if (launcherMode()) {
            if (allowBounds.contains(x, y)) {
                return ACTION_SETTINGS;
            }
            if (checkBounds.contains(x, y)) {
                return ACTION_PLAY;
            }
        } else {
            if (allowBounds.contains(x, y)) {
                return ACTION_ALLOW;
            }
            // CHECK is not a target while a check is running, matching its disabled drawing.
            if (checkBounds.contains(x, y) && !state.checking) {
                return ACTION_CHECK;
            }
        }
        return ACTION_NONE;
    }

    /**
     * Tracks one gesture. DOWN records the pressed action, help and ripple. MOVE turns into
     * scrolling past touch slop when the current screen scrolls, which drops the press. UP
     * activates only when it was not a scroll and the same action is still under the finger. Every
     * case returns true to keep the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int selected;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus here lets later D-pad and Enter keys reach this view, and clearing
                // focusedAction stops a key highlight from competing with the touch.
                requestFocus();
                focusedAction = ACTION_NONE;
                pressedAction = selected = actionAt(x, y);
                // A tap on a row's body, not on an arrow, still shows that row's help by using its
                // left-arrow id. pressedAction keeps the real hit result, so nothing is activated.
                if (settingsOpen && settingForAction(selected) < 0) {
                    int row = settingIndexAt(x, y);
                    if (row >= 0) {
                        selected = SETTING_ACTION_BASE + row * 2;
                    }
                }
                showHelpForAction(selected, 3_500L);
                splatAction = motionEnabled ? pressedAction : ACTION_NONE;
                splatX = x;
                splatY = y;
                splatStartedAt = SystemClock.uptimeMillis();
                scrolling = false;
                touchStartY = y;
                lastTouchY = y;
                if (pressedAction != ACTION_NONE) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                // Stops a scrolling parent from taking over the gesture, so this view can run its
                // own scrolling; UP and CANCEL release it.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the settings list and the portrait page scroll, and never while the dialog
                // is open.
                if (!updateWarningVisible && (settingsOpen || getHeight() > getWidth())
                        && !scrolling && Math.abs(y - touchStartY) > touchSlop) {
                    scrolling = true;
                    pressedAction = ACTION_NONE;
                }
                if (scrolling) {
                    // Dragging up scrolls down: a move from y 300 to 270 adds 30 to scrollY,
                    // clamped to 0..maxScrollY.
                    scrollY = Math.max(0f, Math.min(maxScrollY,
                            scrollY + lastTouchY - y));
                    lastTouchY = y;
                } else if (pressedAction != ACTION_NONE
                        && actionAt(x, y) != pressedAction) {
                    pressedAction = ACTION_NONE;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int action = pressedAction;
                pressedAction = ACTION_NONE;
                ViewParent parent = getParent();
                if (!scrolling && action != ACTION_NONE && actionAt(x, y) == action) {
                    activate(action);
                }
                scrolling = false;
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedAction = ACTION_NONE;
                scrolling = false;
                parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Runs an action from touch or keys. performClick comes first for accessibility events. Most
     * actions go to the listener and return. Arrow ids step the setting by -1 or +1 through
     * GameSettings.setIndex and refresh its help. The remaining cases change screens or presets
     * here.
     */
    private void activate(int action) {
        performClick();
        if (action == ACTION_TOUR) {
            if (tourCode.onLogoTap(SystemClock.uptimeMillis())) {
                listener.onDiagnosticTourToggle();
            }
            return;
        }
        if (action == ACTION_DRIVERS) {
            listener.onDrivers();
            return;
        }
        if (action == ACTION_MODS) {
            listener.onMods();
            return;
        }
        if (action == ACTION_TOUCH_LAYOUT) {
            listener.onTouchLayout();
            return;
        }
        if (action == ACTION_DIAGNOSTICS) {
            listener.onDiagnostics();
            return;
        }
        if (action == ACTION_UPDATE) {
            listener.onUpdate();
            return;
        }
        if (action == ACTION_UPDATE_RELEASES || action == ACTION_UPDATE_ALL_VERSIONS) {
            listener.onUpdateReleases();
            return;
        }
        if (action == ACTION_UPDATE_CONFIRM) {
            listener.onUpdateConfirm();
            return;
        }
        if (action == ACTION_UPDATE_CANCEL) {
            listener.onUpdateCancel();
            return;
        }
        // Decodes the arrow id: an even offset is the left arrow, giving -1, and an odd offset is
        // the right arrow, giving +1.
        if (action >= SETTING_ACTION_BASE) {
            int offset = action - SETTING_ACTION_BASE;
            int index = offset / 2;
            int direction = offset % 2 == 0 ? -1 : 1;
            if (index >= 0 && index < gameSettings.settings.length) {
                GameSettings.Setting setting = gameSettings.settings[index];
                gameSettings.setIndex(index, setting.index + direction);
                showHelpForAction(action, 3_500L);
                invalidate();
            }
            return;
        }
        if (action == ACTION_EXIT) {
            // EXIT first closes settings, where the button reads BACK, and leaves through the
            // listener only from the main screen.
            if (!closeSettings()) {
                listener.onExit();
            }
        } else if (action == ACTION_SETTINGS_DONE) {
            closeSettings();
        } else if (action == ACTION_SETTINGS) {
            showSettings();
        } else if (action == ACTION_PLAY) {
            listener.onPlay();
        } else if (action >= ACTION_PRESET_LOW && action <= ACTION_PRESET_HIGH) {
            gameSettings.applyPreset(action - ACTION_PRESET_LOW);
            invalidate();
        } else if (action == ACTION_PRESET_CUSTOM) {
            gameSettings.selectCustom();
            invalidate();
        } else if (action == ACTION_ALLOW && !state.fileAccess) {
            listener.onAllowFileAccess();
        } else if (action == ACTION_CHECK && !state.checking) {
            listener.onCheckAgain();
        }
    }

    /**
     * Always reports the click as handled after the superclass sends its accessibility event.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Returns the next action in this screen's key order, wrapping around. If current is not in
     * the order, it returns the first entry going forward or the last going back. Adding twice the
     * length keeps the index positive for a -1 step: index 0 of 7 stepping back gives (0 - 1 + 14)
     * % 7 = 6. CHECK is skipped while a check is running.
     */
    private int nextFocusable(int current, int step) {
        int[] order;
        if (updateWarningVisible) {
            order = new int[] {ACTION_UPDATE_CONFIRM, ACTION_UPDATE_CANCEL};
        } else if (settingsOpen) {
            // The settings order lists presets, then each row's controls in settings-array order
            // (the touch_layout row's single EDIT, or a pair of arrows for other rows), then the
            // footer buttons and BACK.
            ArrayList<Integer> actions = new ArrayList<>();
            actions.add(ACTION_PRESET_LOW);
            actions.add(ACTION_PRESET_MEDIUM);
            actions.add(ACTION_PRESET_HIGH);
            actions.add(ACTION_PRESET_CUSTOM);
            for (int index = 0; index < gameSettings.settings.length; ++index) {
                if (gameSettings.settings[index].key.equals("touch_layout")) {
                    actions.add(ACTION_TOUCH_LAYOUT);
                } else {
                    actions.add(SETTING_ACTION_BASE + index * 2);
                    actions.add(SETTING_ACTION_BASE + index * 2 + 1);
                }
            }
            actions.add(ACTION_MODS);
            actions.add(ACTION_DRIVERS);
            actions.add(ACTION_SETTINGS_DONE);
            actions.add(ACTION_EXIT);
            order = new int[actions.size()];
            for (int index = 0; index < order.length; ++index) {
                order[index] = actions.get(index);
            }
        } else if (launcherMode()) {
            // UPDATE joins the order only while the banner can be pressed, matching actionAt.
            if (updateState.visible() && updateState.canPress()) {
                order = new int[] {
                        ACTION_UPDATE, ACTION_SETTINGS, ACTION_PLAY,
                        ACTION_UPDATE_RELEASES, ACTION_DIAGNOSTICS,
                        ACTION_MODS, ACTION_DRIVERS, ACTION_EXIT
                };
            } else {
                order = new int[] {
                        ACTION_SETTINGS, ACTION_PLAY, ACTION_UPDATE_RELEASES,
                        ACTION_DIAGNOSTICS, ACTION_MODS,
                        ACTION_DRIVERS, ACTION_EXIT
                };
            }
        } else if (updateState.visible() && updateState.canPress()) {
            order = new int[] {
                    ACTION_UPDATE, ACTION_ALLOW, ACTION_CHECK,
                    ACTION_UPDATE_RELEASES, ACTION_DIAGNOSTICS,
                    ACTION_MODS, ACTION_DRIVERS, ACTION_EXIT
            };
        } else {
            order = new int[] {
                    ACTION_ALLOW, ACTION_CHECK, ACTION_UPDATE_RELEASES, ACTION_DIAGNOSTICS,
                    ACTION_MODS, ACTION_DRIVERS, ACTION_EXIT
            };
        }
        int index = -1;
        for (int candidate = 0; candidate < order.length; ++candidate) {
            if (order[candidate] == current) {
                index = candidate;
            }
        }
        if (index < 0) {
            return step > 0 ? order[0] : order[order.length - 1];
        }
        for (int loop = 1; loop <= order.length; ++loop) {
            int candidate = order[(index + loop * step + order.length * 2) % order.length];
            if (candidate != ACTION_CHECK || !state.checking) {
                return candidate;
            }
        }
        // Reached only if every entry was skipped.
        return ACTION_NONE;
    }

    /**
     * In settings, hovering over a row or its arrows shows that row's help for 3.5 s. Leaving the
     * view clears help unless the key focus is on a setting, whose help should stay. Hover events
     * are consumed while settings are open; elsewhere default handling applies.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (settingsOpen) {
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                int action = actionAt(event.getX(), event.getY());
                int settingIndex = settingForAction(action);
                if (settingIndex < 0) {
                    settingIndex = settingIndexAt(event.getX(), event.getY());
                }
                if (settingIndex >= 0) {
                    showHelpForAction(SETTING_ACTION_BASE + settingIndex * 2, 3_500L);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
                    && settingForAction(focusedAction) < 0) {
                helpSetting = -1;
                helpUntil = 0L;
                invalidate();
            }
            return true;
        }
        return super.onHoverEvent(event);
    }

    /**
     * Arrow keys and Tab move focus through nextFocusable: left and up go backward, right, down
     * and Tab forward. The focused row is scrolled into view, and its help is shown with no
     * timeout so it stays while focused. Enter-like keys activate the focused action; with nothing
     * focused they fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_TAB) {
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            focusedAction = nextFocusable(focusedAction, direction);
            int settingIndex = settingForAction(focusedAction);
            ensureFocusedSettingVisible(settingIndex);
            showHelpForAction(focusedAction, 0L);
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (focusedAction != ACTION_NONE) {
                activate(focusedAction);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callbacks that activate sends for actions this view does not handle itself.
     */
    interface Listener {
        void onAllowFileAccess();

        void onCheckAgain();

        void onPlay();

        void onDrivers();

        void onMods();

        void onTouchLayout();

        void onDiagnostics();

        void onUpdate();

        void onUpdateReleases();

        void onUpdateConfirm();

        void onUpdateCancel();

        void onExit();

        void onDiagnosticTourToggle();
    }

    /**
     * Snapshot passed to setState, with its fields fixed after construction. status may be null,
     * and setState turns that into an empty line. The path strings may be null or empty: wrapped
     * lays out null as empty text, and an empty alternateSharedPath adds no extra note line.
     */
    static final class State {
        final boolean fileAccess;
        final boolean gameFound;
        final boolean checking;
        final String status;
        final String primaryPath;
        final String secondaryPath;
        final String alternateSharedPath;

        State(boolean fileAccess, boolean gameFound, boolean checking, String status,
                String primaryPath, String secondaryPath, String alternateSharedPath) {
            this.fileAccess = fileAccess;
            this.gameFound = gameFound;
            this.checking = checking;
            this.status = status;
            this.primaryPath = primaryPath;
            this.secondaryPath = secondaryPath;
            this.alternateSharedPath = alternateSharedPath;
        }
    }
}
