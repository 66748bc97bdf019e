/*
 * Draws a full-screen settings page on a Canvas where the player picks how graphics drivers are
 * chosen and manages optional custom driver packages. Every onDraw lays out the page from scratch
 * and records each clickable rectangle under an integer action code. Touch, mouse-wheel and key
 * handlers hit-test those rectangles from the latest frame and pass the winning code to activate.
 * activate changes GameSettings, calls the DriverManager, or flips local view state, then calls
 * refresh to redraw. refresh copies the installed list and the GPU-filtered catalog from the
 * manager, and the manager reports changes back through onDriverStateChanged. Content scrolls
 * under a fixed header by scrollY, which is clamped against a maxScrollY worked out at the end of
 * each draw.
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DriverView extends View implements DriverManager.Observer {
    /**
     * Callback to the host; onClose runs only when the BACK action is activated.
     */
    interface Listener {
        void onClose();
    }

    /**
     * Action codes for hit-testing. Single controls use fixed small values. Families add an offset
     * to a base: ACTION_MODE plus mode 0–3, ACTION_TAB plus tab 0–1, and SELECT, REMOVE, DOWNLOAD
     * and DETAILS plus a list index. activate gives each list family 500 slots, so REMOVE + 3 is
     * 2003 and maps back to installed index 3.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_BACK = 1;
    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_IMPORT = 3;
    private static final int ACTION_CLEAR_STATUS = 4;
    private static final int ACTION_PACKAGES = 5;
    private static final int ACTION_SHOW_ALL = 6;
    private static final int ACTION_BROWSE_DOWNLOADS = 7;
    private static final int ACTION_MODE = 10;
    private static final int ACTION_TAB = 20;
    private static final int ACTION_SELECT = 1_000;
    private static final int ACTION_REMOVE = 2_000;
    private static final int ACTION_DOWNLOAD = 3_000;
    private static final int ACTION_DETAILS = 3_500;
    /**
     * Size of actionBounds and exclusive upper limit accepted by bind; codes at or above it are
     * silently not bound.
     */
    private static final int MAX_ACTION = 4_096;

    /**
     * Button styles; button() maps each one to a fill and stroke, and disabled buttons override
     * both.
     */
    private static final int BUTTON_NORMAL = 0;
    private static final int BUTTON_PRIMARY = 1;
    private static final int BUTTON_GHOST = 2;
    /**
     * Minimum touch target height in dp, enforced by touch() even when landscape scaling shrinks
     * unit below density.
     */
    private static final float MIN_TOUCH_DP = 48f;

    private static final int BONE = 0xFFF0ECE5;
    private static final int MUTED = 0xFF98929B;
    private static final int DIM = 0xFFBD77B0;
    private static final int RED = 0xFFC9141A;
    private static final int RED_HOT = 0xFFFF463F;
    private static final int RED_DARK = 0xFF72121A;
    private static final int AMBER = 0xFFEDC078;
    private static final int OK = 0xFF9AE788;
    private static final int PANEL = 0xE613151B;
    private static final int PANEL_ALT = 0xF01A1B22;

    private final GameSettings settings;
    private final DriverManager manager;
    private final Listener listener;
    private final float density;
    private final float fontScale;
    private final int touchSlop;
    private final OverScroller scroller;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    private final Path path = new Path();
    private final Typeface medium;
    private final Typeface semibold;
    private final Typeface bold;
    private final Bitmap backdrop;
    private final Bitmap icon;
    private final boolean motion;
    private final long startedAt = SystemClock.uptimeMillis();

    /**
     * Indexed directly by action code. Each RectF is created once and reused, and onDraw empties
     * it before the next layout.
     */
    private final RectF[] actionBounds = new RectF[MAX_ACTION];
    /**
     * Action codes in the order they were bound this frame. actionAt scans it newest first, and
     * focusNext walks it in drawing order. It doubles when full.
     */
    private int[] usedActions = new int[64];
    private int usedActionCount;
    /** Actions bound before this index belong to the header, which the content scrolls under. */
    private int headerActionCount;
    private final ArrayList<RectF> rectPool = new ArrayList<>();
    private int rectPoolUsed;
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Cached text layouts keyed by text plus every styling input; cleared on resize and once it
     * grows past 180 entries.
     */
    private final Map<String, StaticLayout> paragraphCache = new HashMap<>();
    /**
     * Diagonal gradient overlay, rebuilt only when the view size differs from backgroundWidth and
     * backgroundHeight.
     */
    private Shader backgroundShade;
    private int backgroundWidth = -1;
    private int backgroundHeight = -1;

    /**
     * Catalog ids of installed packages, used to label a catalog button REINSTALL instead of
     * DOWNLOAD.
     */
    private final Set<String> catalogInstalledIds = new HashSet<>();
    private final ArrayList<DriverRepository.Entry> installed = new ArrayList<>();
    /**
     * Catalog entries passing the GPU filter. Download action codes index into this list, so
     * changing the filter changes what each code means.
     */
    private final ArrayList<DriverCatalog.Entry> visibleCatalog = new ArrayList<>();
    private boolean showAllPackages;
    /**
     * Detected from device nodes.  Adreno is only reported when no Mali node exists.
     */
    private final boolean maliDevice;
    private final boolean adrenoDevice;
    /**
     * Action under the finger since ACTION_DOWN, or ACTION_NONE. It is cleared once a drag starts,
     * so a scroll never activates a control.
     */
    private int pressedAction;
    /**
     * Keyboard or controller focus, moved by focusNext and reset to none on touch.
     */
    private int focusedAction;
    /**
     * Vertical content offset in pixels, kept between 0 and maxScrollY by every input path and by
     * onDraw.
     */
    private float scrollY;
    private float maxScrollY;
    /**
     * Screen-space limits of the clipped content area, set in onDraw and used for hit-testing and
     * for keeping focus visible.
     */
    private float contentTop;
    private float contentBottom;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * unit from the latest draw, so input handlers outside onDraw can scale their scroll steps.
     */
    private float lastUnit = 1f;
    private float lastTouchY;
    private boolean scrolling;
    private VelocityTracker velocityTracker;
    /**
     * Id of the manager's selected package, or empty when there is none.
     */
    private String selectedId = "";
    private boolean showPackages;
    /**
     * Tab shown inside the packages section: 0 installed, 1 downloads.
     */
    private int packageTab;
    /**
     * Id of the installed card whose details are expanded; empty means none. Only one card can be
     * expanded at a time.
     */
    private String detailsId = "";
    /**
     * First REMOVE tap arms this id. A second tap on the same card within 6000 ms removes it, and
     * onDraw clears the arm after the window passes.
     */
    private String removeArmedId = "";
    private long removeArmedAt;
    /**
     * Last status title and busy flag seen in onDriverStateChanged, used to tell a real state
     * change from a progress tick.
     */
    private String observedStatus = "";
    private boolean observedBusy;

    /**
     * Reads the display scale, loads fonts and images with fallbacks, detects the GPU family from
     * device nodes, and derives the starting filter and section state. It then registers as the
     * manager's observer and fills the lists. The packages section starts open only when custom
     * mode (3) is already saved.
     */
    DriverView(Context context, GameSettings settings, DriverManager manager, Listener listener) {
        super(context);
        this.settings = settings;
        this.manager = manager;
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getConfiguration().fontScale;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);

        AssetManager assets = context.getAssets();
        medium = loadFont(assets, "setup/fonts/barlow_condensed_medium.ttf");
        semibold = loadFont(assets, "setup/fonts/barlow_condensed_semibold.ttf");
        bold = loadFont(assets, "setup/fonts/barlow_condensed_bold.ttf");
        backdrop = loadBitmap(assets, "setup/images/bg_2.jpg");
        icon = loadBitmap(assets, "setup/images/valriria_icon.png");
        // When motion is on, the backdrop slowly zooms, pressed buttons shrink, and onDraw asks
        // for a new frame on every animation tick.
        motion = LauncherMotion.enabled();
        maliDevice = new File("/dev/mali0").exists()
            || new File("/dev/mali").exists()
            || new File("/dev/mali_kbase").exists();
        adrenoDevice = !maliDevice && new File("/dev/kgsl-3d0").exists();
        showAllPackages = DriverScreenPolicy.showAllByDefault(maliDevice, adrenoDevice);
        showPackages = settings.driverMode() == 3;

        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setFocusable(true);
        manager.setObserver(this);
        refresh();
    }

    /**
     * Falls back to Typeface.DEFAULT when the asset cannot be read, so font() never returns null.
     */
    private static Typeface loadFont(AssetManager assets, String path) {
        try {
            return Typeface.createFromAsset(assets, path);
        } catch (RuntimeException failure) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Decodes without density scaling, so the bitmap keeps its pixel size, and in RGB_565, which
     * has no alpha channel. Returns null on any failure; drawBackground and drawHeader check for
     * null before drawing.
     */
    private static Bitmap loadBitmap(AssetManager assets, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = assets.open(path)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Rebuilds every list snapshot from the manager and the current filter, then updates the
     * accessibility text and redraws. Anything that changes the selection, the installed set,
     * showAllPackages or the mode should end with this call, because drawing and hit-testing read
     * only these copies.
     */
    private void refresh() {
        installed.clear();
        installed.addAll(manager.installed());
        DriverRepository.Entry selected = manager.selected();
        selectedId = selected == null ? "" : selected.id;
        catalogInstalledIds.clear();
        visibleCatalog.clear();
        // Entries with an empty catalogId are skipped, so imported packages never mark a catalog
        // entry as installed.
        for (DriverRepository.Entry entry : installed) {
            if (!entry.catalogId().isEmpty()) catalogInstalledIds.add(entry.catalogId());
        }
        // Unless everything is shown, keep only packages the policy accepts for the detected GPU family.
        for (DriverCatalog.Entry entry : DriverCatalog.ENTRIES) {
            if (showAllPackages
                || DriverScreenPolicy.supportsBackend(
                    maliDevice, adrenoDevice, entry.backend)) {
                visibleCatalog.add(entry);
            }
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * Called by the manager. A new status title or busy state rebuilds the lists, because
     * installs, removals and selections finish with a status change. Any other notification, such
     * as a progress update, only refreshes the description and redraws.
     */
    @Override public void onDriverStateChanged() {
        String status = manager.statusTitle();
        boolean busy = manager.isBusy();
        if (!status.equals(observedStatus) || busy != observedBusy) {
            observedStatus = status;
            observedBusy = busy;
            // Rebuild the lists only when the status title or busy state changes.
            refresh();
            return;
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * Builds a single spoken summary of the mode, custom selection, section state and current
     * status. Accessibility services read it instead of the custom-drawn text.
     */
    private void updateContentDescription() {
        String status = manager.statusTitle();
        String custom = settings.driverMode() == 3
            ? (selectedId.isEmpty()
                ? " No valid custom package is selected."
                : " A custom package is selected.")
            : "";
        setContentDescription("Prototype graphics drivers. Current choice: "
            + DriverScreenPolicy.modeName(settings.driverMode()) + "." + custom + " "
            + "Changes apply the next time you play. "
            + (showPackages ? "Driver packages are open. " : "Driver packages are collapsed. ")
            + (status.isEmpty() ? "Automatic is recommended for most people."
            : status + ". " + manager.statusMessage()));
    }

    /**
     * Keeps the larger of the system window inset and the display cutout safe inset for each side.
     * Cutout data exists only from API 28, so older devices use window insets alone.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && insets.getDisplayCutout() != null) {
            insetLeft = Math.max(insetLeft, insets.getDisplayCutout().getSafeInsetLeft());
            insetTop = Math.max(insetTop, insets.getDisplayCutout().getSafeInsetTop());
            insetRight = Math.max(insetRight, insets.getDisplayCutout().getSafeInsetRight());
            insetBottom = Math.max(insetBottom, insets.getDisplayCutout().getSafeInsetBottom());
        }
        invalidate();
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Cached layouts depend on widths derived from the view size, and the gradient spans the whole
     * view, so both are dropped here and rebuilt on the next draw.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        paragraphCache.clear();
        backgroundShade = null;
    }

    /**
     * Portrait uses plain density. Landscape (including square) scales density by safe height over
     * 360 dp, clamped to 0.8–2.2. For example, with density 2 and a safe height of 1080 px,
     * 1080/2/360 is 1.5, giving unit 3. With 500 px it is 0.69, clamped to 0.8, giving unit 1.6.
     */
    private float unit() {
        if (getHeight() > getWidth()) return density;
        float safeHeight = Math.max(1f, getHeight() - insetTop - insetBottom);
        return density * Math.max(.8f, Math.min(2.2f, safeHeight / density / 360f));
    }

    /**
     * Touch height in pixels: the larger of 48 dp and 48 units. With density 2 and unit 1.6 that
     * is max(96, 76.8), so 96 px.
     */
    private float touch(float unit) {
        return Math.max(density * MIN_TOUCH_DP, unit * MIN_TOUCH_DP);
    }

    /**
     * Maps a CSS-like weight to a loaded face: 700 and up bold, 600–699 semibold, anything lower
     * medium.
     */
    private Typeface font(int weight) {
        return weight >= 700 ? bold : weight >= 600 ? semibold : medium;
    }

    /**
     * Text size is scaled by both unit and the user's system font scale, so large-font settings
     * enlarge every label and make cards taller.
     */
    private TextPaint configure(TextPaint target, float size, int weight, int color, float unit) {
        target.setTypeface(font(weight));
        target.setTextSize(unit * size * fontScale);
        target.setColor(color);
        target.setLetterSpacing(size == 0f ? 0f : .015f);
        target.setStyle(Paint.Style.FILL);
        return target;
    }

    /**
     * Puts the font's ascent-to-descent box in the middle of the band. For top 0, height 40,
     * ascent -20 and descent 5, the text height is 25 and the baseline is 0 + 7.5 + 20 = 27.5.
     */
    private float baseline(float top, float height, TextPaint target) {
        target.getFontMetrics(fontMetrics);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        return top + (height - textHeight) / 2f - fontMetrics.ascent;
    }

    /**
     * Measures with the shared text paint, so callers must configure it first. A width of zero or
     * less means no limit; drawHeader passes -1 for that. Otherwise it keeps as many leading
     * characters as fit in the width minus the ellipsis width and appends the ellipsis.
     */
    private String ellipsized(String value, float width) {
        if (value == null) return "";
        if (width <= 0f || text.measureText(value) <= width) return value;
        float ellipsisWidth = text.measureText("…");
        int count = text.breakText(value, true, Math.max(0f, width - ellipsisWidth), null);
        return value.substring(0, Math.max(0, count)) + "…";
    }

    private void drawLine(Canvas canvas, String value, float x, float top, float height,
                          float size, int weight, int color, float unit, float width) {
        if (value == null) return;
        configure(text, size, weight, color, unit);
        canvas.drawText(ellipsized(value, width), x,
            baseline(top, height, text), text);
    }

    /**
     * Leaves 8 units of padding on each side before ellipsizing, then centers the result
     * horizontally.
     */
    private void drawCentered(Canvas canvas, String value, RectF bounds, float size,
                              int weight, int color, float unit) {
        configure(text, size, weight, color, unit);
        String label = ellipsized(value, Math.max(0f, bounds.width() - unit * 16f));
        float width = text.measureText(label);
        canvas.drawText(label, bounds.centerX() - width / 2f,
            baseline(bounds.top, bounds.height(), text), text);
    }

    /**
     * Wraps text to a width, rounded to whole pixels and at least 1. Each new layout gets its own
     * TextPaint because a StaticLayout keeps the paint it was built with; sharing the text paint
     * would let later configure calls restyle cached layouts. Callers often call this first to
     * measure height, then drawParagraph with identical arguments hits the cache.
     */
    private StaticLayout paragraph(String value, float width, float size, int weight,
                                   int color, float unit) {
        int wrapWidth = Math.max(1, Math.round(width));
        String key = value + "\n" + wrapWidth + "\n" + size + "\n" + weight + "\n" + color + "\n" + unit;
        StaticLayout cached = paragraphCache.get(key);
        if (cached != null) return cached;
        TextPaint paragraph = configure(new TextPaint(TextPaint.ANTI_ALIAS_FLAG
            | TextPaint.SUBPIXEL_TEXT_FLAG), size, weight, color, unit);
        StaticLayout layout = StaticLayout.Builder
            .obtain(value, 0, value.length(), paragraph, wrapWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false).build();
        // Simple bound on cache growth: the whole cache is discarded rather than evicting entries
        // one by one.
        if (paragraphCache.size() > 180) paragraphCache.clear();
        paragraphCache.put(key, layout);
        return layout;
    }

    /**
     * Returns the drawn height so callers can move their cursor down the page.
     */
    private float drawParagraph(Canvas canvas, String value, float x, float y, float width,
                                float size, int weight, int color, float unit) {
        StaticLayout layout = paragraph(value, width, size, weight, color, unit);
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        return layout.getHeight();
    }

    /**
     * Outlines a rectangle with its bottom-right corner cut diagonally by cut pixels. It reuses
     * the single shared path, so the result is valid only until the next call.
     */
    private Path cutPath(RectF b, float cut) {
        path.rewind();
        path.moveTo(b.left, b.top);
        path.lineTo(b.right, b.top);
        path.lineTo(b.right, b.bottom - cut);
        path.lineTo(b.right - cut, b.bottom);
        path.lineTo(b.left, b.bottom);
        path.close();
        return path;
    }

    /**
     * Fills and then strokes the same cut-corner outline. The cut is the smaller of 9 units and
     * 20% of the height: with unit 2 and height 60 it is min(18, 12), so 12.
     */
    private void panel(Canvas canvas, RectF b, int fill, int edge, float unit) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        float cut = Math.min(9f * unit, b.height() * .2f);
        canvas.drawPath(cutPath(b, cut), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit * .7f));
        paint.setColor(edge);
        canvas.drawPath(cutPath(b, Math.min(9f * unit, b.height() * .2f)), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Hands out pooled rectangles, growing the pool only when every existing one is in use this
     * frame. Nothing is freed; onDraw simply resets the index.
     */
    private RectF rect(float left, float top, float right, float bottom) {
        if (rectPoolUsed == rectPool.size()) rectPool.add(new RectF());
        RectF result = rectPool.get(rectPoolUsed++);
        result.set(left, top, right, bottom);
        return result;
    }

    /**
     * Ignores ACTION_NONE, codes outside the table and empty rectangles. The bounds are copied, so
     * the pooled rectangle can be reused afterwards.
     */
    private void bind(int action, RectF bounds) {
        if (action <= ACTION_NONE || action >= MAX_ACTION || bounds.isEmpty()) return;
        if (actionBounds[action] == null) actionBounds[action] = new RectF();
        actionBounds[action].set(bounds);
        if (usedActionCount == usedActions.length)
            usedActions = Arrays.copyOf(usedActions, usedActions.length * 2);
        usedActions[usedActionCount++] = action;
    }

    private void bind(int action, float left, float top, float right, float bottom) {
        bind(action, rect(left, top, right, bottom));
    }

    /**
     * Scans newest first, so a control bound later in the frame wins over one bound earlier at the
     * same point.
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
     * Disabled buttons are drawn but never bound, so they cannot be tapped or focused. The stroke
     * is highlighted for primary style, enabled focus or press. With motion on, a pressed button
     * is scaled to 97% around its center inside save and restore.
     */
    private void button(Canvas canvas, int action, RectF b, String label, int style,
                        boolean enabled, float unit) {
        boolean pressed = pressedAction == action && enabled;
        int stroke = style == BUTTON_PRIMARY || focusedAction == action && enabled || pressed
            ? RED_HOT : 0xFF51414A;
        int fill = style == BUTTON_PRIMARY
            ? (pressed ? 0xFFA91822 : RED_DARK)
            : style == BUTTON_GHOST ? 0x5010141B
            : (pressed ? 0xFF352027 : 0xFF202027);
        if (!enabled) {
            stroke = 0xFF38353D;
            fill = 0xFF17181D;
        }
        if (enabled) bind(action, b);
        canvas.save();
        if (motion && pressed) canvas.scale(.97f, .97f, b.centerX(), b.centerY());
        panel(canvas, b, fill, stroke, unit);
        drawCentered(canvas, label, b, 12.5f, 700, enabled ? BONE : MUTED, unit);
        canvas.restore();
    }

    private void radio(Canvas canvas, float x, float y, boolean selected, float unit) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.8f);
        paint.setColor(selected ? RED_HOT : MUTED);
        canvas.drawCircle(x, y, unit * 9f, paint);
        if (selected) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(RED_HOT);
            canvas.drawCircle(x, y, unit * 4.5f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the section title, a thin full-width rule and a short accent bar beneath it; the
     * caller advances 39 units past it.
     */
    private void section(Canvas canvas, String title, float left, float right,
                         float y, float unit) {
        drawLine(canvas, title, left, y, 23f * unit, 12.5f, 700, RED_HOT, unit,
            right - left);
        paint.setColor(0xFF543039);
        canvas.drawRect(left, y + 27f * unit, right, y + 28f * unit, paint);
        paint.setColor(RED);
        canvas.drawRect(left, y + 27f * unit, left + 46f * unit, y + 29f * unit, paint);
    }

    /**
     * Cover-scales the backdrop: the ratio is the larger of the width and height ratios, so the
     * image fills both axes, then it is centered. With motion on, the zoom factor swings between
     * about 1.023 and 1.047 with the sine of elapsed milliseconds over 10000. A gradient, diagonal
     * lines and a thin top bar are layered on top.
     */
    private void drawBackground(Canvas canvas, long now) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(Color.BLACK);
        if (backdrop != null && !backdrop.isRecycled()) {
            float motionScale = motion
                ? 1.035f + (float) Math.sin((now - startedAt) / 10_000d) * .012f
                : 1.035f;
            float ratio = Math.max(width / (float) backdrop.getWidth(),
                height / (float) backdrop.getHeight()) * motionScale;
            RectF destination = rect(0f, 0f, backdrop.getWidth() * ratio,
                backdrop.getHeight() * ratio);
            destination.offset((width - destination.width()) / 2f,
                (height - destination.height()) / 2f);
            bitmapPaint.setAlpha(175);
            canvas.drawBitmap(backdrop, null, destination, bitmapPaint);
            bitmapPaint.setAlpha(255);
        }
        if (backgroundShade == null || backgroundWidth != width
            || backgroundHeight != height) {
            backgroundWidth = width;
            backgroundHeight = height;
            backgroundShade = new LinearGradient(0, 0, width, height,
                new int[]{0xF208090D, 0xEA111018, 0xF2230E16}, null,
                Shader.TileMode.CLAMP);
        }
        paint.setShader(backgroundShade);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        paint.setColor(0x16C9141A);
        paint.setStrokeWidth(1f);
        // Diagonal line spacing is one twelfth of the width but never below 32 px; a 1080 px wide
        // view gives 90 px. Starting at -height lets the slanted lines cover the left edge.
        int spacing = Math.max(32, width / 12);
        for (int x = -height; x < width + height; x += spacing)
            canvas.drawLine(x, 0, x - height, height, paint);
        paint.setColor(RED);
        canvas.drawRect(0, 0, width, Math.max(2f, density * .6f), paint);
    }

    /**
     * Draws the logo row, the BACK button and two title lines. The block's height (112 units) is
     * hard-coded in onDraw, so moving these lines needs a matching change there.
     */
    private void drawHeader(Canvas canvas, float left, float right, float y, float unit) {
        float logo = 38f * unit;
        if (icon != null)
            canvas.drawBitmap(icon, null, rect(left, y, left + logo, y + logo), bitmapPaint);
        float textLeft = left + logo + 8f * unit;
        drawLine(canvas, "[", textLeft, y, logo, 25f, 500, RED_HOT, unit, -1f);
        drawLine(canvas, "PROTOTYPE", textLeft + 14f * unit, y, logo, 23f, 700, BONE,
            unit, -1f);
        // Places the closing bracket after the measured width of the word drawn just before it, at
        // the same size and weight.
        float prefix = textLeft + 14f * unit
            + configure(text, 23f, 700, BONE, unit).measureText("PROTOTYPE")
            + 4f * unit;
        drawLine(canvas, "]", prefix, y, logo, 25f, 500, RED_HOT, unit, -1f);
        // BACK is the only action bound in the header, before onDraw records headerActionCount, so
        // it stays tappable outside the content clip.
        button(canvas, ACTION_BACK, rect(right - 104f * unit, y, right,
            y + touch(unit)), "BACK", BUTTON_GHOST, true, unit);
        float titleWidth = right - left;
        drawLine(canvas, "GRAPHICS DRIVERS", left, y + 52f * unit, 32f * unit,
            26f, 700, BONE, unit, titleWidth);
        drawLine(canvas, "Choose once. Your choice applies the next time you play.",
            left, y + 86f * unit, 20f * unit, 12.5f, 500, DIM, unit, titleWidth);
    }

    // Modes: 1 phone driver, 2 bundled Adreno driver, 3 custom package, anything else automatic.
    private String modeBody(int mode) {
        switch (mode) {
            case 1:
                return "Uses the Vulkan driver already installed by your phone maker. "
                    + "No package is loaded.";
            case 2:
                return "Uses ValriRia's bundled Adreno driver. Nothing to download.";
            case 3:
                return "Uses one installed package you choose below. Best left to advanced testing.";
            default:
                return "Chooses a compatible path for this device. Best for most people.";
        }
    }

    /**
     * The second line of each mode card reflects device detection and the live selection, so it
     * changes as the state changes.
     */
    private String modeNote(int mode) {
        DriverRepository.Entry selected = manager.selected();
        switch (mode) {
            case 1:
                return "Useful for comparison or recovering from a custom-driver problem.";
            case 2:
                return maliDevice ? "Not for Mali — the phone driver is used instead."
                    : !adrenoDevice ? "Adreno only — other devices safely use the phone driver."
                    : "For Adreno devices. Your phone's global driver is not replaced.";
            case 3:
                if (settings.driverMode() != 3)
                    return "Opens Driver packages so you can make an explicit selection.";
                return selected == null
                    ? "No valid package selected. Open Driver packages to choose one."
                    : "Selected: " + selected.installed.name + " • applies next Play.";
            default:
                return "Recommended • " + DriverScreenPolicy.deviceFamily(
                    maliDevice, adrenoDevice)
                    + ((maliDevice || adrenoDevice) ? " detected." : ".");
        }
    }

    /**
     * Height is the wrapped body and note plus fixed margins, never less than 88 units. The whole
     * card is one tap target for its mode. The note turns amber when the bundled Adreno mode is
     * shown on a Mali device, or when custom mode is active with no selection.
     */
    private float drawModeCard(Canvas canvas, int mode, float left, float top,
                               float width, float unit) {
        boolean selected = settings.driverMode() == mode;
        String body = modeBody(mode);
        String note = modeNote(mode);
        float bodyWidth = width - 66f * unit;
        StaticLayout bodyLayout = paragraph(body, bodyWidth, 12.5f, 500, BONE, unit);
        int noteColor = mode == 2 && maliDevice
            || mode == 3
            && settings.driverMode() == 3
            && selectedId.isEmpty()
            ? AMBER : DIM;
        StaticLayout noteLayout = paragraph(note, bodyWidth, 11.5f, 600, noteColor, unit);
        float height = Math.max(42f * unit + bodyLayout.getHeight()
            + 6f * unit + noteLayout.getHeight() + 13f * unit, 88f * unit);

        RectF card = rect(left, top, left + width, top + height);
        panel(canvas, card, selected ? 0xF02C1B23 : PANEL,
            selected ? RED_HOT : 0xFF45363F, unit);
        bind(ACTION_MODE + mode, card);
        radio(canvas, left + 24f * unit, top + 23f * unit, selected, unit);
        drawLine(canvas, DriverScreenPolicy.modeName(mode), left + 50f * unit,
            top + 10f * unit, 25f * unit, 16f, 700, selected ? BONE : DIM, unit,
            bodyWidth);
        float textY = top + 39f * unit;
        drawParagraph(canvas, body, left + 50f * unit, textY, bodyWidth, 12.5f, 500, BONE, unit);
        drawParagraph(canvas, note, left + 50f * unit, textY + bodyLayout.getHeight()
            + 6f * unit, bodyWidth, 11.5f, 600, noteColor, unit);
        return height;
    }

    /**
     * Summary card at the top of the content. When custom mode has no valid package, the border,
     * label and detail text switch to the amber warning case; otherwise the label adds the package
     * name.
     */
    private float drawCurrent(Canvas canvas, float left, float top, float width, float unit) {
        int mode = settings.driverMode();
        String label = DriverScreenPolicy.modeName(mode);
        DriverRepository.Entry selected = manager.selected();
        if (mode == 3 && selected != null)
            label += " • " + selected.installed.name;
        String detail = mode == 3 && selected == null
            ? "Custom mode needs a valid selection. Automatic is restored at launch if none is available."
            : "This affects ValriRia only. Your phone's global Vulkan driver and your saves are not changed.";
        float inner = width - 28f * unit;
        StaticLayout detailLayout = paragraph(detail, inner, 12f, 500, DIM, unit);
        float height = 34f * unit + detailLayout.getHeight() + 13f * unit;
        panel(canvas, rect(left, top, left + width, top + height), PANEL_ALT,
            mode == 3 && selected == null ? AMBER : 0xFF51313A,
            unit);
        drawLine(canvas, "CURRENT CHOICE  /  " + label, left + 14f * unit, top + 8f * unit,
            20f * unit, 12.5f, 700, mode == 3
                && selected == null ? AMBER : OK, unit, inner);
        drawParagraph(canvas, detail, left + 14f * unit, top + 31f * unit, inner,
            12f, 500, DIM, unit);
        return height;
    }

    /**
     * Returns 0 when there is no status title, and onDraw then skips both the card and its
     * spacing. A card can be dismissed when idle, and cancelled only while a running operation's
     * title starts with "Downloading". Space for the button row is always reserved.
     */
    private float drawStatus(Canvas canvas, float left, float top, float width, float unit) {
        String title = manager.statusTitle();
        if (title.isEmpty()) return 0f;
        String message = manager.statusMessage();
        boolean running = manager.isBusy();
        boolean cancellable = !running || manager.operationTitle().startsWith("Downloading");
        float inner = width - 28f * unit;
        StaticLayout messageLayout = paragraph(message, inner, 12f, 500, BONE, unit);
        boolean progress = manager.progressTotal() > 0;
        float height = 35f * unit + messageLayout.getHeight()
            + (progress ? 38f * unit : 0f) + touch(unit) + 22f * unit;
        RectF card = rect(left, top, left + width, top + height);
        // Success styling is chosen by words in the title, so a title without one of these words
        // is shown in the neutral or running colours.
        boolean ok = title.contains("installed") || title.contains("selected")
            || title.contains("removed");
        panel(canvas, card, PANEL_ALT, ok ? 0xFF5D8154 : running ? RED : 0xFF81505A, unit);
        drawLine(canvas, title.toUpperCase(java.util.Locale.ROOT), left + 14f * unit,
            top + 8f * unit, 21f * unit, 12.5f, 700, ok ? OK : RED_HOT, unit, inner);
        float y = top + 32f * unit;
        drawParagraph(canvas, message, left + 14f * unit, y, inner, 12f, 500, BONE, unit);
        y += messageLayout.getHeight() + 8f * unit;
        if (progress) {
            // Ratio clamped to 0–1. With 5242880 of 10485760 bytes done, it is 0.5, the bar is
            // half full, and the label reads 5.0 / 10.0 MiB and 50%.
            float ratio = Math.max(0f, Math.min(1f, manager.progressDone()
                / (float) manager.progressTotal()));
            paint.setColor(0xFF3C3540);
            canvas.drawRect(left + 14f * unit, y + 8f * unit, left + width - 14f * unit,
                y + 13f * unit, paint);
            paint.setColor(RED_HOT);
            canvas.drawRect(left + 14f * unit, y + 8f * unit,
                left + 14f * unit + inner * ratio, y + 13f * unit, paint);
            drawLine(canvas, String.format(java.util.Locale.ROOT,
                    "%.1f / %.1f MiB  •  %d%%", manager.progressDone() / 1_048_576d,
                    manager.progressTotal() / 1_048_576d, Math.round(ratio * 100f)),
                left + 14f * unit, y + 16f * unit, 18f * unit, 11f, 600, DIM, unit, inner);
            y += 38f * unit;
        }
        // While running it shows a cancel button, otherwise a dismiss button.
        if (cancellable) {
            button(canvas, running ? ACTION_CANCEL : ACTION_CLEAR_STATUS,
                rect(left + width - 150f * unit, y, left + width - 14f * unit,
                    y + touch(unit)), running ? "CANCEL DOWNLOAD" : "DISMISS",
                BUTTON_GHOST, true, unit);
        } else {
            // Only downloads can be cancelled; keep redrawing until the operation finishes.
            drawLine(canvas, "VALIDATING — KEEP VALRIRIA OPEN", left + 14f * unit,
                y, touch(unit), 11.5f, 600, DIM, unit, inner);
            postInvalidateDelayed(180L);
        }
        return height;
    }

    /**
     * Card that opens and closes the package section; the whole card is bound to ACTION_PACKAGES,
     * and its height is at least 76 units.
     */
    private float drawPackageToggle(Canvas canvas, float left, float top, float width,
                                    float unit) {
        String description = showPackages
            ? "Hide package downloads, imports, and technical details."
            : "Only needed for a specific custom build. Automatic does not need a download.";
        float bodyWidth = width - 102f * unit;
        StaticLayout descriptionLayout = paragraph(description, bodyWidth, 12f, 500, DIM, unit);
        float height = Math.max(76f * unit, 38f * unit
            + descriptionLayout.getHeight() + 12f * unit);
        RectF card = rect(left, top, left + width, top + height);
        panel(canvas, card, showPackages ? 0xF0251921 : PANEL, showPackages ? RED : 0xFF45363F,
            unit);
        bind(ACTION_PACKAGES, card);
        drawLine(canvas, "DRIVER PACKAGES", left + 14f * unit, top + 9f * unit,
            23f * unit, 14f, 700, BONE, unit, bodyWidth);
        drawParagraph(canvas, description, left + 14f * unit, top + 35f * unit,
            bodyWidth, 12f, 500, DIM, unit);
        drawCentered(canvas, showPackages ? "−" : "+", rect(left + width - 72f * unit,
            top, left + width - 14f * unit, top + height), 26f, 500, RED_HOT, unit);
        return height;
    }

    /**
     * Any backend other than the kbase one is labelled as the Adreno backend.
     */
    private String backendLabel(String backend) {
        if ("panvk-kbase".equals(backend)) {
            return "PanVK-kbase • Mali • experimental";
        }
        return "Turnip • Adreno";
    }

    /**
     * A package counts as selected only while custom mode (3) is active, even if the manager still
     * holds a selection.
     */
    private boolean isSelected(DriverRepository.Entry entry) {
        return settings.driverMode() == 3
            && selectedId.equals(entry.id);
    }

    /**
     * The select tap area covers only the top selectHeight part of the card. The Details and
     * Remove buttons sit below it, so the regions never overlap. Selection is not bound when the
     * card is already selected or the manager is busy.
     */
    private float drawInstalledCard(Canvas canvas, DriverRepository.Entry entry, int index,
                                    float left, float top, float width, float unit) {
        DriverPackage.Installed meta = entry.installed;
        boolean selected = isSelected(entry);
        boolean expanded = detailsId.equals(entry.id);
        String summary = (meta.version.isEmpty() ? "Custom package" : meta.version)
            + "\n" + backendLabel(meta.backend);
        float bodyWidth = width - 76f * unit;
        StaticLayout summaryLayout = paragraph(summary, bodyWidth, 12f, 500, DIM, unit);
        String status = selected
            ? "SELECTED FOR NEXT PLAY" : "Tap the card to use this driver • Custom mode turns on";
        StaticLayout statusLayout = paragraph(status, bodyWidth, 11.5f, 600,
            selected ? OK : DIM, unit);
        String detailText = expanded
            ? "Source: " + meta.source + "\nPackage ID: " + entry.id
                + "\nThe package was validated before installation. A separate probe checks it again on the next Play."
            : "";
        StaticLayout detailLayout = expanded
            ? paragraph(detailText, width - 28f * unit, 11.5f, 500, DIM, unit) : null;
        // The details block and the button row are added to the height separately, so expanding a
        // card pushes every later card down.
        float selectHeight = 43f * unit + summaryLayout.getHeight() + 5f * unit
            + statusLayout.getHeight() + 12f * unit;
        float height = selectHeight
            + (expanded ? detailLayout.getHeight() + 10f * unit : 0f)
            + touch(unit) + 14f * unit;

        panel(canvas, rect(left, top, left + width, top + height),
            selected ? 0xF02B1B23 : PANEL, selected ? RED_HOT : 0xFF45363F, unit);
        if (!selected && !manager.isBusy())
            bind(ACTION_SELECT + index, left, top, left + width, top + selectHeight);
        radio(canvas, left + 25f * unit, top + 23f * unit, selected, unit);
        float textWidth = width - 66f * unit;
        drawLine(canvas, meta.name, left + 50f * unit, top + 10f * unit,
            25f * unit, 15.5f, 700, BONE, unit, textWidth);
        float y = top + 39f * unit;
        drawParagraph(canvas, summary, left + 50f * unit, y, textWidth, 12f, 500, DIM, unit);
        y += summaryLayout.getHeight() + 5f * unit;
        drawParagraph(canvas, status, left + 50f * unit, y, textWidth, 11.5f, 600,
            selected ? OK : DIM, unit);
        if (expanded) {
            drawParagraph(canvas, detailText, left + 14f * unit, top + selectHeight + 3f * unit,
                width - 28f * unit, 11.5f, 500, DIM, unit);
        }
        float right = left + width - 14f * unit;
        float gap = 8f * unit;
        // Two equal buttons share the inner width after 14 units of margin on each side and an
        // 8-unit gap, which is 36 units in total.
        float halfWidth = (width - 36f * unit) / 2f;
        float buttonTop = top + height - touch(unit) - gap;
        RectF details = rect(left + 14f * unit, buttonTop, left + 14f * unit + halfWidth,
            buttonTop + touch(unit));
        RectF remove = rect(details.right + gap, buttonTop, right, buttonTop + touch(unit));
        button(canvas, ACTION_DETAILS + index, details,
            expanded ? "HIDE DETAILS" : "DETAILS", BUTTON_GHOST, !manager.isBusy(), unit);
        // The confirm state is time-based, so the label reverts without input once 6000 ms pass;
        // activate schedules the redraw that shows it.
        boolean removeConfirm = removeArmedId.equals(entry.id)
            && SystemClock.uptimeMillis() - removeArmedAt < 6_000L;
        button(canvas, ACTION_REMOVE + index, remove,
            removeConfirm ? "CONFIRM REMOVE" : "REMOVE",
            removeConfirm ? BUTTON_PRIMARY : BUTTON_GHOST, !manager.isBusy(), unit);
        return height;
    }

    /**
     * Below 580 units of width the download button moves under the text at full width, and the
     * card grows by one touch row. Otherwise a 158-unit button sits at the top right, and the text
     * column gives up 174 units so it cannot run under the button. The card is at least 104 units
     * tall before any compact row.
     */
    private float drawCatalogCard(Canvas canvas, DriverCatalog.Entry entry, int index,
                                  float left, float top, float width, float unit) {
        boolean compact = width / unit < 580f;
        float buttonMinWidth = 158f * unit;
        float bodyWidth = width - 28f * unit - (compact ? 0f : 174f * unit);
        String meta = entry.compatibility + "\n" + entry.source + " • "
            + String.format(java.util.Locale.ROOT, "%.2f MiB",
                entry.size / 1_048_576d);
        StaticLayout descriptionLayout = paragraph(entry.description, bodyWidth, 12f, 500, BONE, unit);
        StaticLayout metaLayout = paragraph(meta, bodyWidth, 11f, 600, DIM, unit);
        boolean experimental = "panvk-kbase".equals(entry.backend);
        StaticLayout warningLayout = experimental
            ? paragraph("EXPERIMENTAL — exact GPU and kernel support still matters",
                bodyWidth, 11f, 700, AMBER, unit)
            : null;
        float infoHeight = 41f * unit + descriptionLayout.getHeight() + 6f * unit
            + metaLayout.getHeight()
            + (experimental ? 5f * unit + warningLayout.getHeight() : 0f) + 13f * unit;
        float height = Math.max(104f * unit, infoHeight)
            + (compact ? touch(unit) + 10f * unit : 0f);

        panel(canvas, rect(left, top, left + width, top + height), PANEL,
            experimental ? 0xFF6B5037 : 0xFF45363F, unit);
        drawLine(canvas, entry.title, left + 14f * unit, top + 10f * unit,
            25f * unit, 15.5f, 700, BONE, unit, bodyWidth);
        float y = top + 39f * unit;
        drawParagraph(canvas, entry.description, left + 14f * unit, y, bodyWidth,
            12f, 500, BONE, unit);
        y += descriptionLayout.getHeight() + 6f * unit;
        drawParagraph(canvas, meta, left + 14f * unit, y, bodyWidth, 11f, 600, DIM, unit);
        if (experimental)
            drawParagraph(canvas, "EXPERIMENTAL — exact GPU and kernel support still matters",
                left + 14f * unit, y + metaLayout.getHeight() + 5f * unit, bodyWidth,
                11f, 700, AMBER, unit);
        float actionWidth = compact ? width - 28f * unit : buttonMinWidth;
        float actionLeft = compact ? left + 14f * unit : left + width - 14f * unit - actionWidth;
        float actionTop = compact ? top + height - touch(unit) - 8f * unit : top + 16f * unit;
        RectF button = rect(actionLeft, actionTop, actionLeft + actionWidth,
            actionTop + touch(unit));
        button(canvas, ACTION_DOWNLOAD + index, button,
            catalogInstalled(entry) ? "REINSTALL" : "DOWNLOAD", BUTTON_PRIMARY,
            !manager.isBusy(), unit);
        return height;
    }

    private boolean catalogInstalled(DriverCatalog.Entry entry) {
        return catalogInstalledIds.contains(entry.id);
    }

    /**
     * The import button is disabled while the manager is busy, and the card's height always
     * includes its row.
     */
    private float drawImport(Canvas canvas, float left, float top, float width, float unit) {
        String body = "Already have an AdrenoTools ZIP, .adpkg ZIP, or ARM64 "
            + "Android .so? Import it here. It is checked before installation and "
            + "never selected automatically.";
        float inner = width - 28f * unit;
        StaticLayout bodyLayout = paragraph(body, inner, 12f, 500, DIM, unit);
        float height = 40f * unit + bodyLayout.getHeight() + touch(unit) + 18f * unit;
        panel(canvas, rect(left, top, left + width, top + height), PANEL_ALT, 0xFF45363F, unit);
        drawLine(canvas, "IMPORT YOUR OWN", left + 14f * unit, top + 9f * unit,
            22f * unit, 12.5f, 700, RED_HOT, unit, inner);
        drawParagraph(canvas, body, left + 14f * unit, top + 34f * unit, inner,
            12f, 500, DIM, unit);
        RectF button = rect(left + 14f * unit, top + height - touch(unit) - 10f * unit,
            left + width - 14f * unit, top + height - 10f * unit);
        button(canvas, ACTION_IMPORT, button, "IMPORT ZIP OR .SO", BUTTON_NORMAL,
            !manager.isBusy(), unit);
        return height;
    }


    /**
     * Explains which catalog entries are listed. The show-all toggle appears only when a GPU
     * family was detected, and the card height reserves a button row only in that case.
     */
    private float drawCompatibility(Canvas canvas, float left, float top, float width,
                                    float unit) {
        String family = DriverScreenPolicy.deviceFamily(maliDevice, adrenoDevice);
        String body = !maliDevice && !adrenoDevice
            ? "GPU family was not detected from the device nodes. All pinned packages are shown; "
                + "read each compatibility line and use Automatic if unsure."
            : showAllPackages
            ? family + " detected. Showing every package, including ones for other GPU families. "
                + "Check compatibility before downloading."
            : family + " detected. Showing only packages built for that family. "
                + "This is a compatibility filter, not a guarantee for every GPU or kernel.";
        float inner = width - 28f * unit;
        StaticLayout bodyLayout = paragraph(body, inner, 12f, 500, DIM, unit);
        boolean button = maliDevice || adrenoDevice;
        float height = 35f * unit + bodyLayout.getHeight()
            + (button ? touch(unit) + 10f * unit : 12f * unit) + 12f * unit;
        RectF card = rect(left, top, left + width, top + height);
        panel(canvas, card, PANEL_ALT, 0xFF45363F, unit);
        drawLine(canvas, "COMPATIBILITY", left + 14f * unit, top + 8f * unit,
            21f * unit, 12f, 700, DIM, unit, inner);
        drawParagraph(canvas, body, left + 14f * unit, top + 32f * unit, inner,
            12f, 500, DIM, unit);
        if (button) {
            RectF toggle = rect(left + 14f * unit, top + height - touch(unit)
                - 10f * unit, left + width - 14f * unit, top + height - 10f * unit);
            button(canvas, ACTION_SHOW_ALL, toggle, showAllPackages
                ? "SHOW COMPATIBLE ONLY" : "SHOW ALL PACKAGES", BUTTON_GHOST,
                !manager.isBusy(), unit);
        }
        return height;
    }

    /**
     * Empty-state card. Its button switches to the downloads tab and stays enabled even while the
     * manager is busy.
     */
    private float drawEmptyInstalled(Canvas canvas, float left, float top, float width,
                                     float unit) {
        String body = "No custom packages are installed. You do not need one for "
            + "Automatic or Phone driver.";
        float inner = width - 28f * unit;
        StaticLayout bodyLayout = paragraph(body, inner, 12.5f, 500, DIM, unit);
        float height = 39f * unit + bodyLayout.getHeight() + touch(unit) + 20f * unit;
        panel(canvas, rect(left, top, left + width, top + height), PANEL, 0xFF45363F, unit);
        drawLine(canvas, "NOTHING TO MANAGE YET", left + 14f * unit, top + 9f * unit,
            22f * unit, 12.5f, 700, DIM, unit, inner);
        drawParagraph(canvas, body, left + 14f * unit, top + 34f * unit, inner,
            12.5f, 500, DIM, unit);
        RectF browse = rect(left + 14f * unit, top + height - touch(unit) - 10f * unit,
            left + width - 14f * unit, top + height - 10f * unit);
        button(canvas, ACTION_BROWSE_DOWNLOADS, browse, "BROWSE DOWNLOADS",
            BUTTON_NORMAL, true, unit);
        return height;
    }

    private float drawRecovery(Canvas canvas, float left, float top, float width, float unit) {
        String body = "If a driver causes trouble, choose Automatic or Phone driver. "
            + "A failed custom probe uses System and records the reason. Packages "
            + "are private to ValriRia and never replace the phone's global driver.";
        float inner = width - 28f * unit;
        StaticLayout bodyLayout = paragraph(body, inner, 12f, 500, DIM, unit);
        float height = bodyLayout.getHeight() + 43f * unit;
        panel(canvas, rect(left, top, left + width, top + height), 0xB011141B, 0xFF3F3B43, unit);
        drawLine(canvas, "SAFE RECOVERY", left + 14f * unit, top + 8f * unit,
            22f * unit, 12f, 700, OK, unit, inner);
        drawParagraph(canvas, body, left + 14f * unit, top + 32f * unit, inner,
            12f, 500, DIM, unit);
        return height;
    }

    /**
     * One pass draws the frame and rebuilds all hit areas. It resets the rectangle pool, advances
     * any fling, expires the remove arm, and draws the background. It then clears the previous
     * bindings, draws the header, and draws the scrolled content inside a clip. Finally it
     * measures the content to update maxScrollY and the scrollbar.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rectPoolUsed = 0;
        // A running fling moves scrollY and asks for another frame until the scroller stops.
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            invalidate();
        }
        long now = SystemClock.uptimeMillis();
        if (!removeArmedId.isEmpty() && now - removeArmedAt >= 6_000L) removeArmedId = "";
        drawBackground(canvas, now);

        float unit = unit();
        lastUnit = unit;
        float pageLeft = insetLeft + 20f * unit;
        // Usable width after the side insets and 20 units of margin on each side; the page column
        // is capped at 920 units.
        float available = Math.max(1f, getWidth() - insetRight - pageLeft - 20f * unit);
        float width = Math.min(920f * unit, available);
        // Center the page column within the space left by the side insets.
        float left = pageLeft + (available - width) / 2f;
        float right = left + width;
        // Empties last frame's rectangles so codes not bound again this frame, such as disabled
        // buttons or hidden cards, leave no stale bounds behind.
        for (int index = 0; index < usedActionCount; index++)
            if (actionBounds[usedActions[index]] != null)
                actionBounds[usedActions[index]].setEmpty();
        usedActionCount = 0;

        float y = insetTop + 12f * unit;
        drawHeader(canvas, left, right, y, unit);
        // Bindings before this index came from the header; actionAt skips the clip test for them.
        headerActionCount = usedActionCount;
        y += 112f * unit;
        contentTop = y;
        contentBottom = getHeight() - insetBottom - 12f * unit;
        float viewHeight = Math.max(1f, contentBottom - contentTop);
        // Cards are laid out from contentTop shifted up by scrollY, so each card's bounds are
        // already in screen coordinates for hit-testing.
        float top = contentTop - scrollY;
        canvas.save();
        canvas.clipRect(0f, contentTop, getWidth(), contentBottom);
        top += drawCurrent(canvas, left, top, width, unit) + 14f * unit;
        float statusHeight = drawStatus(canvas, left, top, width, unit);
        if (statusHeight > 0f) top += statusHeight + 14f * unit;

        section(canvas, "01 / DRIVER MODE", left, right, top, unit);
        top += 39f * unit;
        // Two columns when the page is at least 600 units wide. Cards 0 and 1 share a row, then 2
        // and 3, and each row advances by the taller card.
        boolean two = width / unit >= 600f;
        float gap = 10f * unit;
        if (two) {
            float cardWidth = (width - gap) / 2f;
            for (int index = 0; index < 4; index += 2) {
                float first = drawModeCard(canvas, index, left, top, cardWidth, unit);
                float second = drawModeCard(canvas, index + 1, left + cardWidth + gap,
                    top, cardWidth, unit);
                top += Math.max(first, second) + gap;
            }
        } else for (int index = 0; index < 4; index++)
            top += drawModeCard(canvas, index, left, top, width, unit) + gap;

        top += 5f * unit;
        section(canvas, "02 / OPTIONAL CUSTOM PACKAGES", left, right, top, unit);
        top += 39f * unit;
        top += drawPackageToggle(canvas, left, top, width, unit) + 12f * unit;
        // Package tabs and cards are drawn only while the section is open, so their actions are
        // unbound and cannot be hit when it is closed.
        if (showPackages) {
            float halfWidth = (width - gap) / 2f;
            RectF installedTab = rect(left, top, left + halfWidth, top + touch(unit));
            RectF catalogTab = rect(left + halfWidth + gap, top, right, top + touch(unit));
            button(canvas, ACTION_TAB, installedTab, "INSTALLED (" + installed.size() + ")",
                packageTab == 0 ? BUTTON_PRIMARY : BUTTON_GHOST, !manager.isBusy(), unit);
            button(canvas, ACTION_TAB + 1, catalogTab, "DOWNLOADS",
                packageTab == 1 ? BUTTON_PRIMARY : BUTTON_GHOST, !manager.isBusy(), unit);
            top += touch(unit) + 12f * unit;
            if (packageTab == 0) {
                top += drawImport(canvas, left, top, width, unit) + 12f * unit;
                if (installed.isEmpty()) {
                    top += drawEmptyInstalled(canvas, left, top, width, unit) + 12f * unit;
                } else for (int index = 0; index < installed.size(); index++)
                    top += drawInstalledCard(canvas, installed.get(index), index,
                        left, top, width, unit) + gap;
            } else {
                top += drawCompatibility(canvas, left, top, width, unit) + 12f * unit;
                for (int index = 0; index < visibleCatalog.size(); index++)
                    top += drawCatalogCard(canvas, visibleCatalog.get(index), index,
                        left, top, width, unit) + gap;
            }
            top += 4f * unit;
        }
        top += drawRecovery(canvas, left, top, width, unit) + 18f * unit;
        canvas.restore();
        // Adding scrollY back cancels the shift, giving the full content height. With contentTop
        // 300, scrollY 100 and a final top of 1500, the height is 1300; in an 800 px viewport,
        // maxScrollY becomes 500.
        float contentHeight = top + scrollY - contentTop;
        float previousMax = maxScrollY;
        maxScrollY = Math.max(0f, contentHeight - viewHeight);
        // If content shrank below the current offset, it is clamped and redrawn. A changed maximum
        // alone also triggers a redraw so the scrollbar matches the new length.
        if (scrollY > maxScrollY || scrollY < 0f) {
            scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));
            invalidate();
        } else if (Math.abs(previousMax - maxScrollY) > .5f) {
            invalidate();
        }
        if (maxScrollY > 0f) {
            float trackTop = contentTop + 8f * unit;
            float trackBottom = contentBottom - 8f * unit;
            paint.setColor(0x50513C46);
            canvas.drawRect(right + 5f * unit, trackTop, right + 7f * unit,
                trackBottom, paint);
            float trackHeight = trackBottom - trackTop;
            // Handle length is proportional to the visible share of the content, but at least 28
            // units. Its top moves linearly with scrollY over maxScrollY, which is positive inside
            // this branch.
            float handle = Math.max(28f * unit, viewHeight * trackHeight / contentHeight);
            float handleTop = trackTop + (trackHeight - handle) * scrollY / maxScrollY;
            paint.setColor(RED);
            canvas.drawRect(right + 5f * unit, handleTop, right + 7f * unit,
                handleTop + handle, paint);
        }
        // Continuous frames drive the backdrop motion, requested only while visible and attached.
        if (motion && getWindowVisibility() == VISIBLE && isAttachedToWindow())
            postInvalidateOnAnimation();
    }

    /**
     * Mode, tab, section, filter, import, status and back actions run at any time. Select, remove,
     * download and details run only while the manager is idle, and each checks its offset against
     * the current list size. Most branches clear the armed removal and the expanded details.
     */
    private void activate(int action) {
        if (action == ACTION_NONE) return;
        if (action == ACTION_BACK) listener.onClose();
        else if (action == ACTION_CANCEL) manager.cancel();
        else if (action == ACTION_CLEAR_STATUS) manager.clearStatus();
        else if (action == ACTION_IMPORT) {
            removeArmedId = "";
            manager.openPicker();
        } else if (action == ACTION_PACKAGES) {
            showPackages = !showPackages;
            removeArmedId = "";
            detailsId = "";
            updateContentDescription();
            invalidate();
        } else if (action == ACTION_BROWSE_DOWNLOADS) {
            packageTab = 1;
            refresh();
        } else if (action == ACTION_SHOW_ALL) {
            showAllPackages = !showAllPackages;
            refresh();
        } else if (action >= ACTION_MODE && action < ACTION_MODE + 4) {
            int mode = action - ACTION_MODE;
            removeArmedId = "";
            detailsId = "";
            settings.setDriverMode(mode);
            // Choosing custom mode opens the packages section, on the downloads tab when nothing
            // is installed yet.
            if (mode == 3) {
                showPackages = true;
                packageTab = installed.isEmpty() ? 1 : 0;
            }
            refresh();
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } else if (action >= ACTION_TAB && action < ACTION_TAB + 2) {
            packageTab = action - ACTION_TAB;
            removeArmedId = "";
            detailsId = "";
            refresh();
        } else if (!manager.isBusy()) {
            if (action >= ACTION_SELECT && action < ACTION_SELECT + 500) {
                int position = action - ACTION_SELECT;
                if (position >= 0 && position < installed.size()) {
                    DriverRepository.Entry entry = installed.get(position);
                    // Tapping a package card both turns on custom mode and asks the manager to
                    // select that package.
                    settings.setDriverMode(3);
                    showPackages = true;
                    packageTab = 0;
                    manager.select(entry.id);
                    removeArmedId = "";
                    detailsId = "";
                    refresh();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
            } else if (action >= ACTION_REMOVE && action < ACTION_REMOVE + 500) {
                int position = action - ACTION_REMOVE;
                if (position >= 0 && position < installed.size()) {
                    DriverRepository.Entry entry = installed.get(position);
                    long now = SystemClock.uptimeMillis();
                    // Second tap inside the 6000 ms window. If the removed package was the
                    // manager's selection and the removal reports success, the mode falls back to
                    // 0 (automatic).
                    if (removeArmedId.equals(entry.id) && now - removeArmedAt < 6_000L) {
                        DriverRepository.Entry before = manager.selected();
                        boolean wasSelected = before != null && before.id.equals(entry.id);
                        if (manager.remove(entry.id) && wasSelected)
                            settings.setDriverMode(0);
                        removeArmedId = "";
                        detailsId = "";
                        refresh();
                    } else {
                        // First tap only arms the removal and clears the status. The delayed
                        // redraw after the window lets the label return to REMOVE without input.
                        removeArmedId = entry.id;
                        removeArmedAt = now;
                        manager.clearStatus();
                        invalidate();
                        postInvalidateDelayed(6_100L);
                    }
                }
            } else if (action >= ACTION_DOWNLOAD && action < ACTION_DETAILS) {
                int position = action - ACTION_DOWNLOAD;
                if (position >= 0 && position < visibleCatalog.size()) {
                    removeArmedId = "";
                    manager.download(visibleCatalog.get(position));
                }
            } else if (action >= ACTION_DETAILS && action < ACTION_DETAILS + 500) {
                int position = action - ACTION_DETAILS;
                if (position >= 0 && position < installed.size()) {
                    String id = installed.get(position).id;
                    detailsId = detailsId.equals(id) ? "" : id;
                    removeArmedId = "";
                    invalidate();
                }
            }
        }
    }

    /**
     * Tap or drag tracking. DOWN records the control under the finger. Moving more than touchSlop
     * vertically turns the gesture into a scroll and cancels the press. UP either starts a fling
     * or activates the control, but only if it is the same one pressed at DOWN.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps ancestors from intercepting the gesture, since this view handles its own
                // scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                scroller.forceFinished(true);
                scrolling = false;
                lastTouchY = y;
                requestFocus();
                focusedAction = ACTION_NONE;
                pressedAction = actionAt(event.getX(), y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(y - lastTouchY) > touchSlop) {
                    scrolling = true;
                    pressedAction = ACTION_NONE;
                }
                if (scrolling) {
                    // Dragging up increases scrollY, and the offset is clamped on every move.
                    scrollY += lastTouchY - y;
                    scrollY = Math.max(0f, Math.min(scrollY, maxScrollY));
                    lastTouchY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int action = ACTION_NONE;
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1_000,
                        ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                    // Velocity is negated because a downward swipe must reduce scrollY. The fling
                    // range is 0 to maxScrollY and is played back through onDraw.
                    scroller.fling(0, Math.round(scrollY), 0,
                        Math.round(-velocityTracker.getYVelocity()), 0, 0, 0,
                        Math.round(maxScrollY));
                } else {
                    action = actionAt(event.getX(), y);
                    if (action == ACTION_NONE || action != pressedAction) action = ACTION_NONE;
                }
                pressedAction = ACTION_NONE;
                scrolling = false;
                recycleVelocityTracker();
                invalidate();
                if (action != ACTION_NONE) {
                    performClick();
                    activate(action);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedAction = ACTION_NONE;
                scrolling = false;
                recycleVelocityTracker();
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Returns true after the base click handling, so accessibility sees the click as handled; the
     * actual work is in activate.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Mouse wheel: each notch moves 48 units, and a positive vertical axis value scrolls toward
     * the top.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float amount = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            scrollY = Math.max(0f, Math.min(maxScrollY,
                scrollY - amount * 48f * lastUnit));
            invalidate();
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Moves focus through the bound actions in drawing order, wrapping at both ends. With no
     * current focus, forward lands on the first action and backward on the last; for example, with
     * 5 actions, floorMod(-1, 5) is 4.
     */
    private void focusNext(int direction) {
        if (usedActionCount == 0) return;
        int current = -1;
        for (int index = 0; index < usedActionCount; index++)
            if (usedActions[index] == focusedAction) { current = index; break; }
        if (current < 0) current = direction >= 0 ? -1 : 0;
        focusedAction = usedActions[Math.floorMod(current + direction, usedActionCount)];
        ensureFocusedVisible();
        invalidate();
    }

    /**
     * Bounds are stored in the last frame's screen coordinates, so adding scrollY gives content
     * positions. The offset is then changed just enough to bring the control 12 units inside the
     * content area. This uses the previous frame's layout.
     */
    private void ensureFocusedVisible() {
        if (focusedAction < 0 || focusedAction >= actionBounds.length
            || actionBounds[focusedAction] == null) return;
        RectF c = actionBounds[focusedAction];
        float top = c.top + scrollY;
        float bottom = c.bottom + scrollY;
        if (c.top < contentTop) scrollY = Math.max(0f, top - contentTop - lastUnit * 12f);
        else if (c.bottom > contentBottom)
            scrollY = Math.min(maxScrollY, bottom - contentBottom + lastUnit * 12f);
    }

    /**
     * Page keys scroll 64 units. Up and left move focus back; down, right and tab move it forward.
     * The confirm keys activate the focused action only when something is focused.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            scrollY = Math.max(0f, scrollY - lastUnit * 64f);
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            scrollY = Math.min(maxScrollY, scrollY + lastUnit * 64f);
            invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            focusNext(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_TAB) {
            focusNext(1);
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            || keyCode == KeyEvent.KEYCODE_BUTTON_A) && focusedAction != ACTION_NONE) {
            performClick();
            activate(focusedAction);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the tracker to the system pool; onTouchEvent obtains a new one on the next event.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker == null) return;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * Releases the tracker and stops any fling so nothing keeps running after the view leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        recycleVelocityTracker();
        scroller.forceFinished(true);
        super.onDetachedFromWindow();
    }
}
