/*
 * Draws a full-screen mod library on a Canvas and turns touches, wheel scrolls and key presses
 * into Listener callbacks. Each onDraw pass lays out a header, an optional status panel, one card
 * per manifest and a footer panel. While drawing, it records the bounds of every enabled button
 * under an integer action code. The touch and key handlers later search those recorded bounds to
 * find what was hit or focused. The mod list, status text, busy flag and the two pending
 * confirmations live in fields; reload, setBusy, setStatus and activate change them and then
 * invalidate, so the next pass shows the new state. Cover images decode on one background thread
 * and return to the UI thread through post.
 */
package com.valriria;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.OverScroller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Programmatic mods manager drawn on a Canvas.
 *
 * <p>The view keeps the ordinary Android accessibility and input behavior of
 * Views: it publishes a content description and handles touch, mouse wheel
 * and key navigation.
 */
final class ModsView extends View {

    /**
     * Callbacks are made from activate, which runs from the touch and key handlers. The view never
     * edits the mod list itself; it only reports which manifest and which choice the user picked.
     */
    interface Listener {
        void onClose();

        void onImport();

        /**
         * enabled is the requested new state, computed as the negation of manifest.enabled at the
         * moment of activation.
         */
        void onSetEnabled(ModManifest manifest, boolean enabled);

        /**
         * Reached only on a second REMOVE activation for the same mod within 6 seconds of the
         * first one.
         */
        void onRemove(ModManifest manifest);

        /**
         * Reachable only for manifests with no error and a non-empty options list, because the
         * CONFIGURE button is drawn and bound only in that case.
         */
        void onConfigure(ModManifest manifest);
    }

    /**
     * Variant codes passed to button(); each one selects its own fill and stroke colors for the
     * normal, pressed and focused states.
     */
    private static final int BUTTON_NORMAL = 0;
    private static final int BUTTON_PRIMARY = 1;
    private static final int BUTTON_GHOST = 2;

    /**
     * Per-mod actions add the mod's list index to a base, so activate can recover the index by
     * subtraction; for example, REMOVE for the mod at index 3 is 2003. activate tests the highest
     * base first, so each range runs up to the next base. MAX_ACTION is the size of actionBounds,
     * and bind drops any code at or above it.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_BACK = 1;
    private static final int ACTION_IMPORT = 2;
    private static final int ACTION_TOGGLE = 1000;
    private static final int ACTION_REMOVE = 2000;
    private static final int ACTION_DETAILS = 3000;
    private static final int ACTION_CONFIGURE = 4000;
    private static final int MAX_ACTION = 8192;
    private static final float MIN_TOUCH_DP = 48f;

    /**
     * Colors are packed ARGB. PANEL and PANEL_ALT have alpha below FF, so the dimmed backdrop
     * shows faintly through the panels.
     */
    private static final int BONE = 0xFFF0ECE5;
    private static final int DIM = 0xFFBDB7B0;
    private static final int MUTED = 0xFF98929B;
    private static final int OK = 0xFF9AE788;
    private static final int AMBER = 0xFFEDC078;
    private static final int RED = 0xFFC9141A;
    private static final int RED_DARK = 0xFF72121A;
    private static final int RED_HOT = 0xFFFF463F;
    private static final int PANEL = 0xE613151B;
    private static final int PANEL_ALT = 0xF01A1B22;

    private final Listener listener;
    /**
     * Shared by all shape drawing. Methods that change its style or shader set it back to FILL or
     * a null shader afterwards, because later drawers assume those defaults.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * A single TextPaint that configure() rewrites before each single-line draw. Multi-line
     * layouts get their own paint in paragraph().
     */
    private final TextPaint text = new TextPaint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Typeface medium;
    private final Typeface semibold;
    private final Typeface bold;
    private final Bitmap backdrop;
    private final Bitmap icon;
    private final float density;
    private final float fontScale;
    private final int touchSlop;
    private final OverScroller scroller;
    /**
     * Whether animations run. It is read once in the constructor, so changing the setting later
     * has no effect on this view.
     */
    private final boolean motion;
    /**
     * Reused by cutPath, which rewinds it on every call. The returned Path is therefore only valid
     * until the next cutPath call.
     */
    private final Path path = new Path();
    /**
     * Indexed directly by action code. Entries are allocated on first use and emptied at the start
     * of each draw instead of being released.
     */
    private final RectF[] actionBounds = new RectF[MAX_ACTION];
    /**
     * Codes bound during the current pass, in drawing order. This order sets hit-test priority
     * (the last one bound wins) and the keyboard focus order. bind doubles the array when it is
     * full.
     */
    private int[] usedActions = new int[64];
    /**
     * RectF objects handed out by rect(). Because rectPoolUsed is reset at the start of each
     * onDraw, a frame reuses the previous frame's objects, and a rect() result is only valid
     * within the pass that created it.
     */
    private final ArrayList<RectF> rectPool = new ArrayList<>();

    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final Rect coverSource = new Rect();
    private final ArrayList<ModManifest> mods = new ArrayList<>();
    /**
     * The key encodes every layout input. The cache is cleared on a size change and whenever it
     * grows past 220 entries.
     */
    private final Map<String, StaticLayout> paragraphCache = new HashMap<>();
    /**
     * Cover keys whose decode is already queued or running. It is only changed on the UI thread,
     * in requestCover and in the runnable that decode posts back, and it stops the same file from
     * being queued twice.
     */
    private final Set<String> loadingCovers = new HashSet<>();
    /**
     * One daemon thread, so decodes run one at a time and do not keep the process alive. close()
     * shuts it down.
     */
    private final ExecutorService coverExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "mod-cover-decode");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * sizeOf counts kilobytes, so the budget of 12 * 1024 holds about 12 MiB of bitmaps. For
     * example, a 512x340 RGB_565 cover takes 512*340*2 = 348160 bytes, which counts as 340. The
     * minimum of 1 makes every entry count toward the budget.
     */
    private final LruCache<String, Bitmap> covers =
            new LruCache<String, Bitmap>(12 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    /**
     * Reference time for the backdrop's slow breathing scale.
     */
    private final long startedAt = SystemClock.uptimeMillis();

    /**
     * pressedAction is the code under the finger at ACTION_DOWN; it is cleared once the gesture
     * becomes a scroll. focusedAction is the keyboard-focused code; it is cleared on every touch
     * down and on reload.
     */
    private int pressedAction = ACTION_NONE;
    private int focusedAction = ACTION_NONE;
    private int usedActionCount;
    /** Actions bound before this index belong to the header, which the content scrolls under. */
    private int headerActionCount;
    private int rectPoolUsed;
    /**
     * Start time of the content slide-in. It is set to the construction time, so the slide plays
     * once after the view is created.
     */
    private long revealStartedAt;
    /**
     * The unit from the last draw. Input handlers run outside onDraw, so they use it to scale
     * wheel steps and the focus scroll margin.
     */
    private float lastUnit = 1f;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    /**
     * Content offset in pixels, clamped to [0, maxScrollY]. maxScrollY is measured at the end of
     * each draw, so it is 0 before the first draw and scroll input has no effect until then.
     */
    private float scrollY;
    private float maxScrollY;
    private float lastTouchY;
    /**
     * Top and bottom of the scrolling area in view coordinates, recorded in onDraw. actionAt and
     * focusNext use them to tell clipped content from visible content.
     */
    private float contentTop;
    private float contentBottom;
    private VelocityTracker velocityTracker;
    private boolean scrolling;

    private String status =
            "Imports start disabled. Review a mod, enable it, then press Play.";
    private boolean busy;
    private String modsPath = "";
    /**
     * detailsId is the id of the one expanded card, or empty if none is expanded. The two armed
     * ids name the mod awaiting a second confirming activation, or are empty. The armed times let
     * onDraw and activate expire a confirmation after 6 s for removal and 8 s for code.
     */
    private String detailsId = "";
    private String removeArmedId = "";
    private String pluginArmedId = "";
    private long removeArmedAt;
    private long pluginArmedAt;
    /**
     * After close(), reload does nothing and any cover result that arrives later is dropped.
     */
    private boolean closed;

    /**
     * Cached diagonal gradient. drawBackground rebuilds it whenever the view size differs from the
     * recorded width and height; onSizeChanged also nulls it.
     */
    private Shader backgroundShade;
    private int backgroundWidth = -1;
    private int backgroundHeight = -1;

    /**
     * Reads display density and font scale once. A font that fails to load falls back to
     * Typeface.DEFAULT, and a failed image load leaves null, which the draw code checks before
     * use. reload runs last because it needs the executor and the mod fields to be ready.
     */
    ModsView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getConfiguration().fontScale;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);
        motion = LauncherMotion.enabled();
        revealStartedAt = startedAt;

        AssetManager assets = context.getAssets();
        medium = loadFont(assets, "setup/fonts/barlow_condensed_medium.ttf");
        semibold = loadFont(assets, "setup/fonts/barlow_condensed_semibold.ttf");
        bold = loadFont(assets, "setup/fonts/barlow_condensed_bold.ttf");
        backdrop = loadBitmap(assets, "setup/images/bg_3.jpg");
        icon = loadBitmap(assets, "setup/images/valriria_icon.png");

        setBackgroundColor(0xFF000000);
        // Clickable and focusable so the view receives touch events and key events for focus
        // navigation.
        setClickable(true);
        setFocusable(true);
        reload();
    }

    /**
     * createFromAsset throws a RuntimeException when the asset is missing or unreadable; in that
     * case the default typeface is used.
     */
    private static Typeface loadFont(AssetManager assets, String path) {
        try {
            return Typeface.createFromAsset(assets, path);
        } catch (RuntimeException ignored) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * inScaled false keeps the stored pixel size regardless of screen density. RGB_565 stores 2
     * bytes per pixel with no alpha. Returns null on any failure.
     */
    private static Bitmap loadBitmap(AssetManager assets, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = assets.open(path)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Shutting down interrupts queued decodes. A decode that is already running may still post its
     * result, but the posted runnable checks closed and discards it.
     */
    void close() {
        closed = true;
        coverExecutor.shutdownNow();
        recycleVelocityTracker();
    }

    /**
     * Clears keyboard focus and both confirmations, because the new list may hold different mods
     * at the same indices. It requests a cover for every manifest; requestCover skips covers that
     * are already cached or in flight.
     */
    void reload() {
        if (closed) return;
        mods.clear();
        mods.addAll(ModManager.list(getContext()));
        modsPath = ModManager.modsDir(getContext()).getAbsolutePath();
        focusedAction = ACTION_NONE;
        removeArmedId = "";
        pluginArmedId = "";
        for (ModManifest manifest : mods) requestCover(manifest);
        updateContentDescription();
        invalidate();
    }

    /**
     * A null status keeps the previous text. While busy, every button except BACK is drawn
     * disabled, and activate ignores per-mod actions.
     */
    void setBusy(boolean value, String newStatus) {
        busy = value;
        if (newStatus != null) status = newStatus;
        updateContentDescription();
        invalidate();
    }

    /**
     * A null value becomes an empty string, which hides the status panel. Only non-empty text is
     * announced to accessibility services.
     */
    void setStatus(String value, boolean announce) {
        status = value == null ? "" : value;
        updateContentDescription();
        if (announce && !status.isEmpty()) announceForAccessibility(status);
        invalidate();
    }

    /**
     * Performs the view's secondary back behavior. A pending confirmation is
     * more specific than leaving the whole mods manager.
     */
    boolean handleBack() {
        // Returns false when nothing is armed, so the caller goes on to its own back handling.
        if (removeArmedId.isEmpty() && pluginArmedId.isEmpty()) return false;
        removeArmedId = "";
        pluginArmedId = "";
        setStatus("Confirmation cancelled.", false);
        return true;
    }

    /**
     * Rebuilt after every change to the list, status or busy flag, so screen readers hear the
     * current counts and message.
     */
    private void updateContentDescription() {
        int active = ModManager.activeCount(mods);
        StringBuilder summary = new StringBuilder();
        summary.append("Prototype mod library. ")
                .append(mods.size()).append(" installed, ")
                .append(active).append(" active next Play. Mods view. ")
                .append(status);
        if (busy) summary.append(" Mod operation in progress.");
        setContentDescription(summary.toString());
    }

    /**
     * Keyed by absolute path, the same key drawCover uses to look the cover up. loadingCovers.add
     * returns false when a decode is already pending. The decoded bitmap goes into the cache on
     * the UI thread through post. A null result is not cached, so a later reload tries that file
     * again.
     */
    private void requestCover(ModManifest manifest) {
        File cover = manifest.coverFile();
        if (cover == null) return;
        String key = cover.getAbsolutePath();
        if (covers.get(key) != null || !loadingCovers.add(key)) return;
        coverExecutor.execute(() -> {
            Bitmap decoded = decodeCover(cover);
            post(() -> {
                loadingCovers.remove(key);
                if (closed) return;
                if (decoded != null) covers.put(key, decoded);
                invalidate();
            });
        });
    }

    /**
     * Files larger than 24 MiB are rejected before any read. The first pass reads only the
     * dimensions. The sample size then doubles until both sides are at most 512; for example,
     * 1920x1080 needs a sample of 4 and decodes at 480x270. Failures, including OutOfMemoryError,
     * return null.
     */
    private static Bitmap decodeCover(File file) {
        if (!file.isFile() || file.length() > 24 * 1024 * 1024L) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sample = 1;
            while (options.outWidth / sample > 512
                    || options.outHeight / sample > 512) {
                sample *= 2;
            }
            BitmapFactory.Options pixels = new BitmapFactory.Options();
            pixels.inSampleSize = sample;
            pixels.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), pixels);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * For each side, the inset is the larger of the system window inset and, from API 28, the
     * display cutout's safe inset. onDraw uses these values for the margins and the content clip.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            insetLeft = Math.max(insetLeft,
                    insets.getDisplayCutout().getSafeInsetLeft());
            insetTop = Math.max(insetTop,
                    insets.getDisplayCutout().getSafeInsetTop());
            insetRight = Math.max(insetRight,
                    insets.getDisplayCutout().getSafeInsetRight());
            insetBottom = Math.max(insetBottom,
                    insets.getDisplayCutout().getSafeInsetBottom());
        }
        invalidate();
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Cached paragraph layouts depend on widths and on unit(), and both follow the view size, so
     * every cached layout is dropped when the size changes.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
            int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        paragraphCache.clear();
        backgroundShade = null;
    }

    /**
     * In portrait the unit is exactly one dp. In landscape it scales with the usable height
     * relative to 360 dp, clamped to 0.80–2.20. For example, density 2 and height 1080 with no
     * insets give 1080/2/360 = 1.5, so the unit is 3.0 px.
     */
    private float unit() {
        if (getHeight() > getWidth()) return density;
        float available = Math.max(1, getHeight() - insetTop - insetBottom);
        return density * Math.max(0.80f, Math.min(2.20f,
                available / density / 360f));
    }

    /**
     * Button height: never under 48 dp, and larger when a landscape unit exceeds one dp.
     */
    private float touch(float unit) {
        return Math.max(48f * density, 48f * unit);
    }

    /**
     * Weights 700 and up use bold, 600–699 semibold, and everything else medium.
     */
    private Typeface font(int weight) {
        if (weight >= 700) return bold;
        if (weight >= 600) return semibold;
        return medium;
    }

    /**
     * Sizes are given in units; the user's font scale is applied as well, so text grows with both
     * layout scale and accessibility settings. Returns the same paint for chaining.
     */
    private TextPaint configure(TextPaint source, float size, int weight,
            int color, float unit) {
        source.setTypeface(font(weight));
        source.setTextSize(size * unit * fontScale);
        source.setColor(color);
        source.setLetterSpacing(0.015f);
        source.setStyle(Paint.Style.FILL);
        return source;
    }

    /**
     * Centers one line vertically in the box. ascent is negative, so subtracting it moves the
     * baseline down from the top of the centered line.
     */
    private float baseline(float top, float height, TextPaint source) {
        source.getFontMetrics(fontMetrics);
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;
        return top + (height - lineHeight) / 2f - fontMetrics.ascent;
    }

    /**
     * A width of zero or less means no limit; the header passes -1 for this. breakText counts how
     * many characters fit in the width minus the ellipsis width, and the ellipsis is appended
     * after them.
     */
    private String ellipsized(String value, float width) {
        if (value == null) return "";
        if (width <= 0 || text.measureText(value) <= width) return value;
        String suffix = "…";
        float suffixWidth = text.measureText(suffix);
        int end = text.breakText(value, true, Math.max(0, width - suffixWidth),
                null);
        return value.substring(0, Math.max(0, end)) + suffix;
    }

    /**
     * A null value draws nothing.
     */
    private void drawLine(Canvas canvas, String value, float x, float top,
            float height, float size, int weight, int color, float unit,
            float maxWidth) {
        if (value == null) return;
        configure(text, size, weight, color, unit);
        canvas.drawText(ellipsized(value, maxWidth), x,
                baseline(top, height, text), text);
    }

    private void drawRight(Canvas canvas, String value, float right, float top,
            float height, float size, int weight, int color, float unit,
            float maxWidth) {
        configure(text, size, weight, color, unit);
        String visible = ellipsized(value, maxWidth);
        canvas.drawText(visible, right - text.measureText(visible), baseline(top,
                height, text), text);
    }

    /**
     * Leaves 7 units of padding on each side of the label before ellipsizing.
     */
    private void drawCentered(Canvas canvas, String value, RectF bounds,
            float size, int weight, int color, float unit) {
        configure(text, size, weight, color, unit);
        String visible = ellipsized(value,
                Math.max(0f, bounds.width() - 14f * unit));
        float x = bounds.centerX() - text.measureText(visible) / 2f;
        canvas.drawText(visible, x, baseline(bounds.top, bounds.height(), text),
                text);
    }

    /**
     * Each layout gets a fresh TextPaint because a StaticLayout keeps the paint it was built with,
     * while the shared text paint is rewritten before every draw. maxLines of zero or less leaves
     * the line count unlimited. Because the key includes every argument, calling with the same
     * values during measuring and drawing returns the same layout.
     */
    private StaticLayout paragraph(String value, float width, float size,
            int weight, int color, float unit, int maxLines) {
        int wrapWidth = Math.max(1, Math.round(width));
        String key = value + "\n" + wrapWidth + "\n" + size + "\n" + weight
                + "\n" + color + "\n" + unit + "\n" + maxLines;
        StaticLayout cached = paragraphCache.get(key);
        if (cached != null) return cached;
        TextPaint source = configure(new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG),
                size, weight, color, unit);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(value, 0,
                value.length(), source, wrapWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false);
        if (maxLines > 0) builder.setMaxLines(maxLines);
        StaticLayout layout = builder.build();
        if (paragraphCache.size() > 220) paragraphCache.clear();
        paragraphCache.put(key, layout);
        return layout;
    }

    /**
     * Returns the layout height so callers can advance their y position.
     */
    private float drawParagraph(Canvas canvas, String value, float x, float y,
            float width, float size, int weight, int color, float unit,
            int maxLines) {
        StaticLayout layout = paragraph(value, width, size, weight, color,
                unit, maxLines);
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        return layout.getHeight();
    }

    /**
     * A rectangle whose bottom-right corner is cut off diagonally by cut pixels.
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
     * The corner cut is capped at 20% of the height so short panels keep a visible right edge. The
     * same path is filled and then stroked, and the style is set back to FILL for the next drawer.
     */
    private void panel(Canvas canvas, RectF bounds, int fill, int stroke,
            float unit) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        float cut = Math.min(10f * unit, bounds.height() * 0.20f);
        canvas.drawPath(cutPath(bounds, cut), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, 0.7f * unit));
        paint.setColor(stroke);
        canvas.drawPath(cutPath(bounds, cut), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Hands out pooled rectangles and grows the pool only when this pass has used more than any
     * earlier pass.
     */
    private RectF rect(float left, float top, float right, float bottom) {
        RectF value;
        if (rectPoolUsed == rectPool.size()) {
            value = new RectF();
            rectPool.add(value);
        } else {
            value = rectPool.get(rectPoolUsed);
        }
        rectPoolUsed++;
        value.set(left, top, right, bottom);
        return value;
    }

    /**
     * Ignores ACTION_NONE, codes outside actionBounds and empty bounds. The stored copy is shifted
     * by contentShiftX because content is drawn under a canvas translation of that amount, so the
     * stored bounds are in view coordinates. Scroll needs no adjustment, since y positions already
     * include it.
     */
    private void bind(int action, RectF bounds) {
        if (action <= ACTION_NONE || action >= actionBounds.length || bounds.isEmpty()) {
            return;
        }
        if (actionBounds[action] == null) actionBounds[action] = new RectF();
        actionBounds[action].set(bounds);
        if (contentShiftX != 0f) actionBounds[action].offset(contentShiftX, 0f);
        if (usedActionCount == usedActions.length) {
            usedActions = Arrays.copyOf(usedActions, usedActions.length * 2);
        }
        usedActions[usedActionCount++] = action;
    }

    /**
     * Scans from the last bound action to the first, so the one drawn on top wins. Content actions
     * are skipped when y lies outside the clip band, so a card that has scrolled under the header
     * cannot be hit.
     */
    private int actionAt(float x, float y) {
        for (int index = usedActionCount - 1; index >= 0; index--) {
            int action = usedActions[index];
            RectF bounds = actionBounds[action];
            // Content areas count only inside the clip they are drawn in.
            if (index >= headerActionCount && (y < contentTop || y > contentBottom)) continue;
            if (bounds != null && bounds.contains(x, y)) return action;
        }
        return ACTION_NONE;
    }

    /**
     * A disabled button overrides the colors and is never bound, so it can be neither tapped nor
     * focused.
     */
    private void button(Canvas canvas, int action, RectF bounds, String label,
            int variant, boolean enabled, float unit) {
        boolean pressed = pressedAction == action && enabled;
        boolean focused = focusedAction == action && enabled;
        int fill;
        int stroke;
        int color;
        if (variant == BUTTON_PRIMARY) {
            fill = pressed ? 0xFFA91822 : RED_DARK;
            stroke = focused ? BONE : RED_HOT;
            color = BONE;
        } else if (variant == BUTTON_GHOST) {
            fill = 0x6510141B;
            stroke = focused ? BONE : pressed ? RED_HOT : 0xFF51414A;
            color = BONE;
        } else {
            fill = pressed ? 0xFF45232C : 0xFF202027;
            stroke = focused ? BONE : pressed ? RED_HOT : 0xFF51414A;
            color = BONE;
        }
        if (!enabled) {
            fill = 0xFF17181D;
            stroke = 0xFF38353D;
            color = MUTED;
        }
        canvas.save();
        // The press shrink to 98% only runs with motion enabled. The label is drawn after restore,
        // so it is not scaled, and bind stores the unscaled bounds.
        if (pressed && motion) {
            canvas.scale(0.98f, 0.98f, bounds.centerX(), bounds.centerY());
        }
        panel(canvas, bounds, fill, stroke, unit);
        if (pressed && motion) {
            paint.setColor(0x35FFFFFF);
            canvas.drawRect(bounds.left, bounds.bottom - 3f * unit,
                    bounds.right, bounds.bottom, paint);
        }
        canvas.restore();
        if (enabled) bind(action, bounds);
        drawCentered(canvas, label, bounds, 12f, 700, color, unit);
    }

    /**
     * Title line, then a thin full-width rule 27 units below with a short, thicker red accent at
     * its left end.
     */
    private void section(Canvas canvas, String title, float left, float right,
            float top, float unit) {
        drawLine(canvas, title, left, top, 23f * unit, 12.5f, 700,
                RED_HOT, unit, right - left);
        paint.setColor(0xFF543039);
        canvas.drawRect(left, top + 27f * unit, right, top + 28f * unit,
                paint);
        paint.setColor(RED);
        canvas.drawRect(left, top + 27f * unit, left + 46f * unit,
                top + 29f * unit, paint);
    }

    /**
     * Scales the backdrop by the larger of the two size ratios so it covers the whole view, then
     * by 1.035 ± 0.015. The sine term over 9000 ms repeats about every 56.5 seconds. The image is
     * centered and drawn at alpha 190, and the paint alpha is restored to 255 afterwards.
     */
    private void drawBackground(Canvas canvas, long now) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(0xFF000000);
        if (backdrop != null && !backdrop.isRecycled()) {
            float breathe = motion
                    ? (float) Math.sin((now - startedAt) / 9000.0) * 0.015f
                    : 0f;
            float scale = Math.max(width / (float) backdrop.getWidth(),
                    height / (float) backdrop.getHeight()) * (1.035f + breathe);
            RectF destination = rect(0, 0, backdrop.getWidth() * scale,
                    backdrop.getHeight() * scale);
            destination.offset((width - destination.width()) / 2f,
                    (height - destination.height()) / 2f);
            bitmapPaint.setAlpha(190);
            canvas.drawBitmap(backdrop, null, destination, bitmapPaint);
            bitmapPaint.setAlpha(255);
        }
        // Dim the whole backdrop with a diagonal gradient so text stays
        // readable over bright artwork.
        if (backgroundShade == null || backgroundWidth != width
                || backgroundHeight != height) {
            backgroundWidth = width;
            backgroundHeight = height;
            backgroundShade = new LinearGradient(0, 0, width, height,
                    new int[]{0xF208090D, 0xE6111018, 0xF2230E16},
                    null, Shader.TileMode.CLAMP);
        }
        paint.setShader(backgroundShade);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(0x14C9141A);
        paint.setStrokeWidth(1f);
        // Each stripe runs at 45° from (x, 0) to (x - height, height). The loop runs up to width +
        // height so stripes that start right of the view still cross its lower part. The gap is at
        // least 32 px, or a twelfth of the width when that is larger.
        int gap = Math.max(32, width / 12);
        for (int x = -height; x < width + height; x += gap) {
            canvas.drawLine(x, 0, x - height, height, paint);
        }
        paint.setColor(RED);
        canvas.drawRect(0, 0, width, Math.max(2f, 0.6f * density), paint);
    }

    /**
     * The header buttons are placed from the right edge leftward: BACK is 94 units wide, and
     * IMPORT is 148 units wide with an 8-unit gap before BACK. IMPORT is disabled and relabeled
     * while busy.
     */
    private void drawHeader(Canvas canvas, float left, float right, float top,
            float unit) {
        float logoSize = 38f * unit;
        if (icon != null) {
            canvas.drawBitmap(icon, null, rect(left, top, left + logoSize,
                    top + logoSize), bitmapPaint);
        }
        float textLeft = left + logoSize + 8f * unit;
        drawLine(canvas, "[", textLeft, top, logoSize, 25f, 500, RED_HOT,
                unit, -1f);
        drawLine(canvas, "PROTOTYPE", textLeft + 13f * unit, top, logoSize,
                23f, 700, BONE, unit, -1f);

        RectF back = rect(right - 94f * unit, top, right,
                top + touch(unit));
        RectF importButton = rect(back.left - 156f * unit, top,
                back.left - 8f * unit, top + touch(unit));
        button(canvas, ACTION_IMPORT, importButton, busy
                        ? "IMPORTING…" : "+ IMPORT", BUTTON_PRIMARY,
                !busy, unit);
        button(canvas, ACTION_BACK, back, "BACK", BUTTON_GHOST, true, unit);

        drawLine(canvas, "MOD LIBRARY", left, top + 52f * unit, 32f * unit,
                26f, 700, BONE, unit, right - left);
        int active = ModManager.activeCount(mods);
        drawLine(canvas, mods.size() + " installed  /  " + active
                        + " active next Play", left, top + 86f * unit,
                20f * unit, 12f, 500, DIM, unit, right - left);
    }

    /**
     * Returns 0 and draws nothing for an empty status. Otherwise the height is 31 units for the
     * title area, plus the paragraph, plus 12 units of padding, plus 8 more for the progress bar
     * when busy.
     */
    private float drawStatus(Canvas canvas, float left, float top, float width,
            float unit) {
        if (status.isEmpty()) return 0f;
        StaticLayout layout = paragraph(status, width - 28f * unit, 12f, 500,
                BONE, unit, 4);
        float height = 31f * unit + layout.getHeight() + 12f * unit
                + (busy ? 8f * unit : 0f);
        RectF bounds = rect(left, top, left + width, top + height);
        panel(canvas, bounds, PANEL_ALT, busy ? RED : 0xFF51313A, unit);
        drawLine(canvas, busy ? "MOD OPERATION IN PROGRESS" : "LIBRARY STATUS",
                left + 14f * unit, top + 7f * unit, 19f * unit, 11.5f, 700,
                busy ? RED_HOT : DIM, unit, width - 28f * unit);
        drawParagraph(canvas, status, left + 14f * unit, top + 28f * unit,
                width - 28f * unit, 12f, 500, BONE, unit, 4);
        if (busy) {
            // The bar segment covers 28% of the track and sweeps across it every 1100 ms. Without
            // motion it stays at the midpoint, since no continuous redraw would move it.
            float progress = motion ? (now() % 1_100L) / 1_100f : 0.5f;
            float available = width - 28f * unit;
            float segment = available * 0.28f;
            float indicatorLeft = left + 14f * unit
                    + progress * (available - segment);
            paint.setColor(0xFF3C3540);
            canvas.drawRect(left + 14f * unit, bounds.bottom - 8f * unit,
                    left + width - 14f * unit, bounds.bottom - 5f * unit,
                    paint);
            paint.setColor(RED_HOT);
            canvas.drawRect(indicatorLeft, bounds.bottom - 8f * unit,
                    indicatorLeft + segment, bounds.bottom - 5f * unit, paint);
        }
        return height;
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }

    /**
     * The body layout is built first only to measure the panel height; drawParagraph then gets the
     * same arguments and reuses the cached layout.
     */
    private float drawEmpty(Canvas canvas, float left, float top, float width,
            float unit) {
        StaticLayout body = paragraph(
                "Import a ZIP, texture pack, loose game-data file, Lua package, "
                        + "or Android ARM64 plugin. New mods start disabled; "
                        + "original game files and saves stay untouched.",
                width - 28f * unit, 13f, 500, DIM, unit, 5);
        float height = 60f * unit + body.getHeight();
        RectF bounds = rect(left, top, left + width, top + height);
        panel(canvas, bounds, PANEL, 0xFF45363F, unit);
        drawLine(canvas, "NO MODS INSTALLED", left + 14f * unit,
                top + 9f * unit, 25f * unit, 15f, 700, BONE, unit,
                width - 28f * unit);
        drawParagraph(canvas,
                "Import a ZIP, texture pack, loose game-data file, Lua package, "
                        + "or Android ARM64 plugin. New mods start disabled; "
                        + "original game files and saves stay untouched.",
                left + 14f * unit, top + 38f * unit, width - 28f * unit, 13f,
                500, DIM, unit, 5);
        return height;
    }

    /**
     * Center-crops the cover: it scales by the larger ratio so the image fills the bounds, and
     * clips the overflow. Without a decoded cover, a text label is shown instead; plugin is
     * checked before script.
     */
    private void drawCover(Canvas canvas, ModManifest manifest, RectF bounds,
            float unit) {
        paint.setColor(0xFF111218);
        canvas.drawRect(bounds, paint);
        Bitmap cover = manifest.coverFile() == null
                ? null : covers.get(manifest.coverFile().getAbsolutePath());
        if (cover != null && !cover.isRecycled()) {
            float scale = Math.max(bounds.width() / cover.getWidth(),
                    bounds.height() / cover.getHeight());
            float width = cover.getWidth() * scale;
            float height = cover.getHeight() * scale;
            coverSource.set(0, 0, cover.getWidth(), cover.getHeight());
            RectF destination = rect(bounds.centerX() - width / 2f,
                    bounds.centerY() - height / 2f,
                    bounds.centerX() + width / 2f,
                    bounds.centerY() + height / 2f);
            canvas.save();
            canvas.clipRect(bounds);
            canvas.drawBitmap(cover, coverSource, destination, bitmapPaint);
            canvas.restore();
        } else {
            String glyph = !manifest.plugin.isEmpty() ? "[ ARM64 ]"
                    : !manifest.script.isEmpty() ? "[ LUA ]" : "[ P3D ]";
            drawCentered(canvas, glyph, bounds, 17f, 700, RED_HOT, unit);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit));
        // The border is highlighted for enabled mods. A red bar always marks the bottom edge.
        paint.setColor(manifest.enabled ? RED_HOT : 0xFF45363F);
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED);
        canvas.drawRect(bounds.left, bounds.bottom - 3f * unit,
                bounds.right, bounds.bottom, paint);
    }

    /**
     * Every text block is measured first to size the card, then drawn with identical arguments, so
     * the paragraph cache serves both passes. Cards under 560 units wide use a 92-unit cover,
     * wider cards a 148-unit one, always 0.68 as tall. The button row starts below whichever is
     * taller, the cover or the text.
     */
    private float drawModCard(Canvas canvas, ModManifest manifest, int index,
            float left, float top, float width, float unit) {
        int enableAction = ACTION_TOGGLE + index;
        boolean expanded = detailsId.equals(manifest.id);
        float widthInUnits = width / unit;
        float coverWidth = widthInUnits < 560 ? 92f * unit : 148f * unit;
        float coverHeight = coverWidth * 0.68f;
        float contentLeft = left + coverWidth + 26f * unit;
        float contentWidth = width - coverWidth - 40f * unit;

        // The version and author are each added only when non-empty, with separators only between
        // present items. An empty content label reads as "Incompatible package". The priority is
        // always appended.
        StringBuilder meta = new StringBuilder();
        if (!manifest.version.isEmpty()) meta.append(manifest.version);
        if (!manifest.author.isEmpty()) {
            if (meta.length() > 0) meta.append("  •  ");
            meta.append(manifest.author);
        }
        if (meta.length() > 0) meta.append("  •  ");
        meta.append(manifest.contentLabel().isEmpty()
                ? "Incompatible package" : manifest.contentLabel());
        meta.append("  •  Priority ").append(manifest.priority);

        StaticLayout metaLayout = paragraph(meta.toString(), contentWidth, 11.5f,
                500, DIM, unit, 3);
        String description = manifest.description;
        // Dependencies are only listed while the card is expanded; the expanded description also
        // allows 8 lines instead of 2.
        if (expanded && !manifest.dependencies.isEmpty()) {
            if (!description.isEmpty()) description += "\n";
            description += "Requires: " + String.join(", ",
                    manifest.dependencies);
        }
        StaticLayout descriptionLayout = description.isEmpty() ? null
                : paragraph(description, contentWidth, 12.5f, 500,
                BONE, unit, expanded ? 8 : 2);
        // A package error takes precedence over a launch error, both for the heading and for the
        // detail line shown under it.
        String detail = !manifest.error.isEmpty() ? manifest.error
                : manifest.launchError;
        String statusText = !manifest.error.isEmpty()
                ? "INCOMPATIBLE PACKAGE"
                : !manifest.launchError.isEmpty()
                ? (manifest.enabled
                ? "LAST LOAD FAILED / RETRY ON PLAY" : "LAST LOAD FAILED")
                : manifest.enabled ? "ACTIVE ON NEXT PLAY" : "INSTALLED / DISABLED";
        if (!detail.isEmpty()) statusText += "\n" + detail;
        // The extra warning lines appear only while this mod's confirmation is armed, so the card
        // grows while the confirmation is pending.
        if (pluginArmedId.equals(manifest.id)) {
            statusText += manifest.script.isEmpty()
                    ? "\nNative ARM64 code is trusted optional code and can crash the game. Confirm to enable it."
                    : "\nScripts can call the engine and change guest memory. Enable only code you trust; sandbox limits do not make engine calls safe.";
        }
        if (removeArmedId.equals(manifest.id)) {
            statusText += "\nConfirm removal of this mod folder only; saves stay untouched.";
        }
        StaticLayout statusLayout = paragraph(statusText, contentWidth, 11.5f, 600,
                !detail.isEmpty() ? 0xFFFF8C83
                : manifest.enabled ? OK : DIM, unit, 6);
        // 29 units for the name line, then the meta block, the description plus its 5-unit gap
        // when present, and the status block.
        float textHeight = 29f * unit + metaLayout.getHeight()
                + (descriptionLayout == null ? 0f
                : descriptionLayout.getHeight() + 5f * unit)
                + statusLayout.getHeight();
        float cardHeight = 10f * unit + Math.max(coverHeight,
                textHeight + 7f * unit) + 9f * unit + touch(unit)
                + 10f * unit;
        RectF card = rect(left, top, left + width, top + cardHeight);
        int border = !manifest.error.isEmpty() ? 0xFF81505A
                : manifest.enabled ? RED_HOT : 0xFF45363F;
        panel(canvas, card, manifest.enabled ? 0xF02B1B23 : PANEL,
                border, unit);

        drawCover(canvas, manifest, rect(left + 12f * unit, top + 12f * unit,
                        left + 12f * unit + coverWidth,
                        top + 12f * unit + coverHeight), unit);
        drawLine(canvas, manifest.name, contentLeft, top + 9f * unit,
                25f * unit, 17f, 700, BONE, unit, contentWidth);

        float y = top + 36f * unit;
        drawParagraph(canvas, meta.toString(), contentLeft, y, contentWidth,
                11.5f, 500, DIM, unit, 3);
        y += metaLayout.getHeight() + 5f * unit;
        if (descriptionLayout != null) {
            drawParagraph(canvas, description, contentLeft, y, contentWidth,
                    12.5f, 500, BONE, unit, expanded ? 8 : 2);
            y += descriptionLayout.getHeight() + 5f * unit;
        }
        drawParagraph(canvas, statusText, contentLeft, y, contentWidth, 11.5f,
                600, !detail.isEmpty() ? 0xFFFF8C83
                        : manifest.enabled ? OK : DIM, unit, 6);

        float buttonTop = top + 10f * unit + Math.max(coverHeight,
                textHeight + 7f * unit) + 9f * unit;
        // The buttons share the width left after 12-unit side padding and 7-unit gaps. For
        // example, a 600-unit card with 3 buttons gives (600 - 24 - 14) / 3 ≈ 187 units each.
        // REMOVE instead stretches to the right padding edge.
        boolean canConfigure = manifest.error.isEmpty() && !manifest.options.isEmpty();
        int buttonCount = canConfigure ? 4 : 3;
        float buttonWidth = (width - 24f * unit - 7f * unit * (buttonCount - 1))
                / buttonCount;
        RectF details = rect(left + 12f * unit, buttonTop,
                left + 12f * unit + buttonWidth, buttonTop + touch(unit));
        button(canvas, ACTION_DETAILS + index, details,
                expanded ? "LESS" : "DETAILS", BUTTON_GHOST, !busy, unit);
        if (canConfigure) {
            float configureLeft = details.right + 7f * unit;
            // details is reassigned to the CONFIGURE rect so the toggle always starts right after
            // whichever button came last.
            details = rect(configureLeft, buttonTop,
                    configureLeft + buttonWidth, buttonTop + touch(unit));
            button(canvas, ACTION_CONFIGURE + index, details, "CONFIGURE",
                    BUTTON_GHOST, !busy, unit);
        }
        float toggleLeft = details.right + 7f * unit;
        RectF toggle = rect(toggleLeft, buttonTop,
                toggleLeft + buttonWidth, buttonTop + touch(unit));
        RectF remove = rect(toggle.right + 7f * unit, buttonTop,
                left + width - 12f * unit, buttonTop + touch(unit));
        // The toggle stays available for an errored mod that is still enabled, so it can be turned
        // off, but not for an errored disabled one. Primary styling is used only when the button
        // offers ENABLE on a mod without an error.
        button(canvas, enableAction, toggle,
                pluginArmedId.equals(manifest.id)
                        ? (manifest.script.isEmpty()
                        ? "CONFIRM ARM64" : "CONFIRM CODE")
                        : manifest.enabled ? "DISABLE" : "ENABLE",
                !manifest.enabled && manifest.error.isEmpty()
                        ? BUTTON_PRIMARY : BUTTON_GHOST,
                !busy && (manifest.error.isEmpty() || manifest.enabled),
                unit);
        button(canvas, ACTION_REMOVE + index, remove,
                removeArmedId.equals(manifest.id) ? "CONFIRM" : "REMOVE",
                removeArmedId.equals(manifest.id) ? BUTTON_PRIMARY : BUTTON_GHOST,
                !busy, unit);
        return cardHeight;
    }

    /**
     * Like drawEmpty, it measures the body with the same arguments it later draws with, so the
     * cached layout is reused.
     */
    private float drawCompatibility(Canvas canvas, float left, float top,
            float width, float unit) {
        StaticLayout body = paragraph(
                "Lua packages use sandboxed text source. Windows plugins need "
                        + "an Android ARM64 port. DDS replacements keep the "
                        + "original format and dimensions.", width - 28f * unit,
                11.5f, 500, DIM, unit, 2);
        float height = 49f * unit + body.getHeight();
        RectF bounds = rect(left, top, left + width, top + height);
        panel(canvas, bounds, 0xB011141B, 0xFF3F3B43, unit);
        drawLine(canvas, "ORIGINAL GAME FILES STAY UNTOUCHED",
                left + 14f * unit, top + 8f * unit, 21f * unit, 11.5f, 700,
                OK, unit, width - 28f * unit);
        drawParagraph(canvas,
                "Lua packages use sandboxed text source. Windows plugins need "
                        + "an Android ARM64 port. DDS replacements keep the "
                        + "original format and dimensions.", left + 14f * unit,
                top + 31f * unit, width - 28f * unit, 11.5f, 500, DIM, unit, 2);
        return height;
    }

    /**
     * Resets the rect pool, then advances any running fling and keeps redrawing until it ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rectPoolUsed = 0;
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            invalidate();
        }
        long now = now();
        // Expired confirmations are cleared here. activate schedules a delayed redraw just after
        // each timeout so that this check runs even when nothing else triggers a redraw.
        if (!removeArmedId.isEmpty() && now - removeArmedAt >= 6_000L) {
            removeArmedId = "";
        }
        if (!pluginArmedId.isEmpty() && now - pluginArmedAt >= 8_000L) {
            pluginArmedId = "";
        }
        drawBackground(canvas, now);
        // Zero while drawing the background and header, so their bound actions are not shifted.
        contentShiftX = 0f;

        float unit = unit();
        lastUnit = unit;
        // 20-unit margins inside the insets. The content is capped at 980 units and centered in
        // the remaining width.
        float marginX = insetLeft + 20f * unit;
        float usableWidth = Math.max(1f, getWidth() - insetRight - 20f * unit
                - marginX);
        float contentWidth = Math.min(980f * unit, usableWidth);
        float left = marginX + (usableWidth - contentWidth) / 2f;
        float right = left + contentWidth;
        // Empties last frame's hit bounds so buttons that are no longer drawn, such as disabled
        // ones, cannot be hit.
        for (int index = 0; index < usedActionCount; index++) {
            int action = usedActions[index];
            RectF bounds = actionBounds[action];
            if (bounds != null) bounds.setEmpty();
        }
        usedActionCount = 0;

        float y = insetTop + 12f * unit;
        drawHeader(canvas, left, right, y, unit);
        // Everything bound so far belongs to the header; actionAt treats later codes as clipped
        // content.
        headerActionCount = usedActionCount;
        // The scrolling area starts 121 units below the top inset, just under the header's count
        // line.
        contentTop = insetTop + 121f * unit;
        contentBottom = getHeight() - insetBottom - 12f * unit;
        float viewportHeight = Math.max(1f, contentBottom - contentTop);
        y = contentTop - scrollY;
        canvas.save();
        canvas.clipRect(0, contentTop, getWidth(), contentBottom);
        // reveal rises from 0 to 1, so the shift shrinks from 18 units to zero. bind reads
        // contentShiftX so the hit bounds follow the drawn position.
        if (motion) {
            // Content slides in from 18 units right over 420 ms after revealStartedAt.
            float reveal = LauncherMotion.easeOut((now - revealStartedAt) / 420f);
            contentShiftX = (1f - reveal) * 18f * unit;
            canvas.translate(contentShiftX, 0f);
        }

        float statusHeight = drawStatus(canvas, left, y, contentWidth, unit);
        if (statusHeight > 0f) y += statusHeight + 12f * unit;

        section(canvas, "01 / INSTALLED MODS", left, right, y, unit);
        y += 39f * unit;
        if (mods.isEmpty()) {
            y += drawEmpty(canvas, left, y, contentWidth, unit) + 12f * unit;
        } else {
            for (int index = 0; index < mods.size(); index++) {
                y += drawModCard(canvas, mods.get(index), index, left, y,
                        contentWidth, unit) + 10f * unit;
            }
        }
        float compatibilityHeight = drawCompatibility(canvas, left, y,
                contentWidth, unit);
        y += compatibilityHeight + 18f * unit;
        canvas.restore();
        contentShiftX = 0f;

        // y started at contentTop - scrollY, so adding scrollY back gives the full content height.
        // A scroll position now outside the range is clamped and redrawn. A change of more than
        // half a pixel in the maximum also triggers a redraw, so the scrollbar stays in step.
        float contentHeight = y + scrollY - contentTop;
        float oldMax = maxScrollY;
        maxScrollY = Math.max(0f, contentHeight - viewportHeight);
        if (scrollY > maxScrollY || scrollY < 0f) {
            scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));
            invalidate();
        } else if (Math.abs(oldMax - maxScrollY) > 0.5f) {
            invalidate();
        }
        // The thumb length is the visible fraction of the track, with a minimum of 28 units. For
        // example, a 500 px viewport, 2000 px of content and a 484 px track give a 121 px thumb.
        if (maxScrollY > 0f) {
            float trackTop = contentTop + 8f * unit;
            float trackBottom = contentBottom - 8f * unit;
            paint.setColor(0x50513C46);
            canvas.drawRect(right + 5f * unit, trackTop, right + 7f * unit,
                    trackBottom, paint);
            float thumbHeight = Math.max(28f * unit,
                    viewportHeight * (trackBottom - trackTop) / contentHeight);
            float progress = scrollY / maxScrollY;
            float thumbTop = trackTop + (trackBottom - trackTop - thumbHeight)
                    * progress;
            paint.setColor(RED);
            canvas.drawRect(right + 5f * unit, thumbTop,
                    right + 7f * unit, thumbTop + thumbHeight, paint);
        }
        // Continuous redraws for animation run only while the window is visible and the view is
        // attached.
        if (motion && getWindowVisibility() == VISIBLE && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Horizontal translation applied to content during the current pass; bind adds it to the
     * stored bounds.
     */
    private float contentShiftX;

    /**
     * BACK and IMPORT are handled before the busy guard, so BACK still works while busy. Per-mod
     * ranges are tested from the highest base down, and each index is checked against the current
     * list so a stale code is ignored.
     */
    private void activate(int action) {
        if (action == ACTION_NONE) return;
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (action == ACTION_BACK) {
            listener.onClose();
            return;
        }
        if (action == ACTION_IMPORT) {
            if (!busy) listener.onImport();
            return;
        }
        if (busy) return;
        if (action >= ACTION_CONFIGURE) {
            int index = action - ACTION_CONFIGURE;
            if (index >= 0 && index < mods.size()) {
                listener.onConfigure(mods.get(index));
            }
            return;
        }
        if (action >= ACTION_DETAILS) {
            int index = action - ACTION_DETAILS;
            if (index >= 0 && index < mods.size()) {
                String id = mods.get(index).id;
                // Tapping the expanded card's button collapses it. Expanding any card cancels both
                // pending confirmations.
                detailsId = detailsId.equals(id) ? "" : id;
                removeArmedId = "";
                pluginArmedId = "";
                invalidate();
            }
            return;
        }
        if (action >= ACTION_REMOVE && action < ACTION_DETAILS) {
            int index = action - ACTION_REMOVE;
            if (index >= 0 && index < mods.size()) {
                ModManifest manifest = mods.get(index);
                long now = now();
                // The first tap arms the confirmation and only a second tap within 6 seconds
                // removes. Arming removal cancels any pending code confirmation.
                if (removeArmedId.equals(manifest.id)
                        && now - removeArmedAt < 6_000L) {
                    listener.onRemove(manifest);
                } else {
                    removeArmedId = manifest.id;
                    removeArmedAt = now;
                    pluginArmedId = "";
                    setStatus("Removing '" + manifest.name
                            + "' affects only its own mod folder. Tap CONFIRM"
                            + " within 6 seconds.", true);
                    // Redraws just after the 6-second window so onDraw clears the CONFIRM state
                    // even when nothing else redraws.
                    postInvalidateDelayed(6_100L);
                }
            }
            return;
        }
        if (action >= ACTION_TOGGLE && action < ACTION_REMOVE) {
            int index = action - ACTION_TOGGLE;
            if (index >= 0 && index < mods.size()) {
                ModManifest manifest = mods.get(index);
                // A disabled mod with a package error cannot be enabled; disabling an errored mod
                // is still allowed.
                if (!manifest.error.isEmpty() && !manifest.enabled) return;
                boolean enabled = !manifest.enabled;
                long now = now();
                // Enabling a package with executable content first arms a
                // confirmation; only a second activation on the same mod
                // within the time limit is forwarded.
                if (enabled && manifest.hasExecutableContent()
                        && (!pluginArmedId.equals(manifest.id)
                        || now - pluginArmedAt >= 8_000L)) {
                    pluginArmedId = manifest.id;
                    pluginArmedAt = now;
                    removeArmedId = "";
                    setStatus(manifest.script.isEmpty()
                            ? "Only enable native plugins you trust. Windows plugins need an Android ARM64 port. Tap CONFIRM ARM64 within 8 seconds."
                            : "Scripts can access engine memory and calls despite host sandboxing. Enable only trusted code; tap CONFIRM CODE within 8 seconds.", true);
                    // The same delayed redraw pattern as removal, timed just past the 8-second
                    // window.
                    postInvalidateDelayed(8_100L);
                } else {
                    // Disabling, a confirmed enable or enabling a mod without executable content
                    // clears both confirmations and forwards immediately.
                    pluginArmedId = "";
                    removeArmedId = "";
                    listener.onSetEnabled(manifest, enabled);
                }
            }
        }
    }

    /**
     * A tap activates only when the finger lifts on the same action it went down on. Vertical
     * movement beyond touchSlop turns the gesture into a scroll and cancels the press. The parent
     * is told not to intercept so it cannot take the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                focusedAction = ACTION_NONE;
                getParent().requestDisallowInterceptTouchEvent(true);
                scroller.forceFinished(true);
                scrolling = false;
                lastTouchY = y;
                pressedAction = actionAt(event.getX(), y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(y - lastTouchY) > touchSlop) {
                    scrolling = true;
                    pressedAction = ACTION_NONE;
                }
                if (scrolling) {
                    // Moving the finger down by d pixels lowers scrollY by d, and the result is
                    // clamped to the scroll range.
                    scrollY -= y - lastTouchY;
                    scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));
                    lastTouchY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedAction = ACTION_NONE;
                scrolling = false;
                recycleVelocityTracker();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int action = ACTION_NONE;
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1_000,
                            ViewConfiguration.get(getContext())
                                    .getScaledMaximumFlingVelocity());
                    // The velocity is negated because an upward finger motion scrolls the content
                    // forward. The fling is limited to 0..maxScrollY, and onDraw reads its
                    // position each frame.
                    scroller.fling(0, Math.round(scrollY), 0,
                            Math.round(-velocityTracker.getYVelocity()), 0, 0,
                            0, Math.round(maxScrollY));
                } else {
                    action = actionAt(event.getX(), y);
                    if (action != pressedAction) action = ACTION_NONE;
                }
                pressedAction = ACTION_NONE;
                scrolling = false;
                recycleVelocityTracker();
                invalidate();
                if (action != ACTION_NONE) {
                    // performClick first lets accessibility services see the click, then the
                    // action runs.
                    performClick();
                    activate(action);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // One wheel notch moves 48 units. A positive vertical axis value, the wheel turned up,
        // lowers scrollY.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            scrollY = Math.max(0f, Math.min(maxScrollY,
                    scrollY - value * 48f * lastUnit));
            invalidate();
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Cycles through the bound actions in drawing order and wraps around; for example, with 5
     * actions, current index 4 and direction 1 gives (4 + 1 + 5) % 5 = 0. With nothing focused, it
     * starts at the first or last action. It then scrolls so the target's last drawn bounds fit in
     * the content area with a 12-unit margin.
     */
    private void focusNext(int direction) {
        if (usedActionCount == 0) return;
        int current = -1;
        for (int index = 0; index < usedActionCount; index++) {
            if (usedActions[index] == focusedAction) {
                current = index;
                break;
            }
        }
        int next = current < 0
                ? (direction > 0 ? 0 : usedActionCount - 1)
                : (current + direction + usedActionCount) % usedActionCount;
        focusedAction = usedActions[next];
        RectF bounds = actionBounds[focusedAction];
        if (bounds != null && !bounds.isEmpty()) {
            if (bounds.top < contentTop) {
                scrollY = Math.max(0f, scrollY - (contentTop - bounds.top)
                        - 12f * lastUnit);
            }
            if (bounds.bottom > contentBottom) {
                scrollY = Math.min(maxScrollY, scrollY
                        + (bounds.bottom - contentBottom) + 12f * lastUnit);
            }
        }
        invalidate();
    }

    /**
     * TAB, right and down move focus forward; left and up move it back. Page keys scroll by 80% of
     * the content area. The confirm keys activate the focused action only when one is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            focusNext(direction);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            float page = (contentBottom - contentTop) * 0.80f;
            scrollY = Math.max(0f, Math.min(maxScrollY,
                    scrollY + (keyCode == KeyEvent.KEYCODE_PAGE_UP ? -page : page)));
            invalidate();
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A)
                && focusedAction != ACTION_NONE) {
            performClick();
            activate(focusedAction);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the tracker to its pool. A new one is obtained on the next touch event.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker == null) return;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * Stops any fling and frees the tracker so no scrolling state survives detachment.
     */
    @Override
    protected void onDetachedFromWindow() {
        recycleVelocityTracker();
        scroller.forceFinished(true);
        super.onDetachedFromWindow();
    }
}
