/*
 * Groups several small callbacks behind one class selected by kind: splash-closed notices,
 * encoding session or report records to bytes, consent reactions, window insets, and providing
 * executors or a DeviceInfoPublisher to a component container. Static helpers throw a given
 * exception type with a message in one call. Each method branches on kind independently, so one
 * kind value can choose different branches in different methods. The ContextHolder constructor
 * ignores its argument and fixes kind at 20, which lands in every default branch.
 */
package unnamed;

import android.util.Log;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.facebook.FacebookException;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.BigAvatarPopup;
import com.taltabex.studio.AdSupportedSplash;

import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public final class SplashHelper implements AdSupportedSplash.AdSplashListener, PayloadEncoder, WindowInsetsHandler, ResultCallback, ToggleCallback {

    public final int kind;
    public SplashHelper(final ContextHolder c) {
        super();
        this.kind = 20;
    }
    public SplashHelper(final int kind) {
        super();
        this.kind = kind;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwIllegalState(final String s) {

        throw new IllegalStateException(s);
    }

    /**
     * The message is s followed directly by the string forms of o, o2 and o3 with no separators.
     * For example, ("bad ", 3, "x", null) gives "bad 3xnull".
     */
    public static void throwFormattedIllegalArgument(final String s, final Object o, final Object o2, final Object o3) {

        throw new IllegalArgumentException(new StringBuilder(s).append(o).append(o2).append(o3).toString());
    }

    public static void throwIllegalArgument(final String s) {

        throw new IllegalArgumentException(s);
    }

    public static void throwIndexOutOfBounds(final String s) {

        throw new IndexOutOfBoundsException(s);
    }

    public static void throwFacebookException(final String s) {

        throw new FacebookException(s);
    }

    @Override
    public void OnSplashClosed() {
        switch (this.kind) {
            case 0:
                AudioSettingsDialog.onSplashClosed();
                break;

            default:
                DiapasonApp.onSplashClosed();
        }
    }

    /**
     * Kind 13 encodes a ReportData and returns its UTF-8 bytes. Every other kind encodes a
     * SessionRecord, logs a session-start debug line and converts with the charset in
     * TextCharsets.
     */
    @Override
    public Object apply(final Object obj) {

        switch (this.kind) {

            default: {

                final String q = SessionEventEncoder.encoder.encode((SessionRecord) obj);

                // getClass throws NullPointerException right away if the encoder returned null.
                q.getClass();
                Log.d("FirebaseSessions", "Session Event Type: SESSION_START");
                final byte[] bytes = q.getBytes(TextCharsets.defaultCharset);
                bytes.getClass();
                return bytes;
            }

            case 13:
                final ReportData report = (ReportData) obj;
                ReportSerializer.instance.getClass();


                final String a = ReportEncoder.encoder.encode(report);

                return a.getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * Only a true value acts, and false does nothing in every branch. Kind 27 also needs reporting
     * enabled before it checks the crash, error and ANR features. Kind 28 installs an
     * error-reporting hook unless that class is marked crashed, and records any failure with
     * CrashGuard. Other kinds set the opt-in flag, which nothing here clears.
     */
    @Override
    public void onConsentChanged(final boolean b) {

        switch (this.kind) {

            default:
                if (b) {

                    CoreSettings.optedIn = true;
                }
                return;
            case 27:
                if (b && ReportingCheck.isReportingEnabled()) {

                    final FeatureManager manager = FeatureManager.INSTANCE;

                    /** Crash Log */

                    FeatureManager.checkFeature(new FeatureSignal(27), ReportFeature.CrashReport);

                    /** Error Report */
                    FeatureManager.checkFeature(new FeatureSignal(28), ReportFeature.ErrorReport);

                    /**  ANR Report */
                    FeatureManager.checkFeature(new FeatureSignal(29), ReportFeature.AnrReport);
                }
                return;
            case 28:
                if (b && !CrashGuard.crashed.contains(ErrorReporting.class)) {

                    try {

                        final ErrorReportingHook hook = new ErrorReportingHook();
                        HookRegistry.hooks.add(hook);
                        HookRegistry.install();
                    }

                    catch (Throwable t) {

                        CrashGuard.handleThrowable(ErrorReporting.class, t);
                    }
                }
                return;
        }
    }

    @Override
    public WindowInsetsCompat applyWindowInsets(final View view, final WindowInsetsCompat windowInsetsCompat) {

        return BigAvatarPopup.applyWindowInsets(view, windowInsetsCompat);
    }

    /**
     * Kinds 21, 22 and 23 return the values of three ExecutorsRegistrar fields cast to
     * ScheduledExecutorService. Kind 14 builds a DeviceInfoPublisher from the set obtained for
     * DeviceInfo.class plus the shared registry. Any other kind returns MainExecutor.INSTANCE.
     */
    @Override
    public Object provide(final ebg componentContainer) {

        switch (this.kind) {

            default:{
            final LazyValue lazy = ExecutorsRegistrar.a;

            return  MainExecutor.INSTANCE;
            }
            case 21:
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 22:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 23:
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            case 14:

                final Set p2 = componentContainer.p(DeviceInfo.class);

                // The registry is created lazily. The unlocked read skips the lock once the
                // instance exists, and the second read inside the lock stops two threads from each
                // creating one.
                GlobalRegistry b;
                if ((b = GlobalRegistry.instance) == null) {
                    synchronized (GlobalRegistry.class) {
                        b = GlobalRegistry.instance;
                        if (b == null) {
                            b = new GlobalRegistry(0);
                            GlobalRegistry.instance = b;
                        }

                    }
                }
                return new DeviceInfoPublisher(p2, b);
        }
    }
}
