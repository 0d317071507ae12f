/*
 * Acts as one callback object for many unrelated interfaces: action continuations, file downloads,
 * SQLite event loading and deletion, login results, session start, event fan-out, dependency
 * providers, task completion, network responses and task continuations. Two untyped slots, first
 * and second, carry whatever each callback needs. Each method casts them to the types it expects,
 * so the constructor arguments must suit both the kind and the method that will be called. Some
 * methods branch on kind and others assume a single pairing. No field changes after construction;
 * only the referenced objects are mutated.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

import com.android.volley.Response;
import com.facebook.login.GetTokenLoginMethodHandler;
import com.facebook.login.LoginClient;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.EnhancedIntentService;
import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.UsbHandler;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.RateApp;
import com.taltabex.studio.PurchaseManagerStudio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/** Shared callback whose behaviour is selected by {@code kind}. */
public final class DeferredAction implements PerformActionOnThread.Result, ResultCallback, OnCompleteListener, LoginCallback, ValueListener, EventDispatcher, Response.Listener, Continuation, TaskCallback, ChangeListener {

    /**
     * Expected types depend entirely on which interface method runs and, where that method
     * switches, on kind. A wrong pairing fails with ClassCastException at call time, not at
     * construction.
     */
    public final Object first;
    public final Object second;



    /**
     * The two-argument constructor fixes kind at 10. No switch here names 10, so those objects
     * take every default branch.
     */
    public final int kind;
    /**
     * Puts the activity in first and the dialog in second, which is the order the default
     * onComplete branch casts them for the rate-app handler.
     */
    public DeferredAction(final ActivityContext dialog, final Activity activity) {
        super();
        this.kind = 10;

        this.second = (dialog);
        this.first = (activity);

        return ;
    }
    public DeferredAction(final int kind, final Object first, final Object second) {
        super();
        this.kind = kind;

        this.first = (first);
        this.second = (second);


    }

    /**
     * Kind 0 forwards to AudioSettingsDialog with first as an Activity and second as the dialog.
     * Every other kind treats first as an nTrackBaseActivity and second as a USB device bundle.
     */
    @Override
    public void Continue(final boolean b) {
        switch (this.kind) {

            case 0: {

                AudioSettingsDialog.onActionContinue((Activity)this.first, (AudioSettingsDialog)this.second, b);
                break;
            }

            default: {

                nTrackBaseActivity.onUsbActionContinue((nTrackBaseActivity)this.first, (UsbHandler.UsbDeviceBundle)this.second, b);
                break;
            }
        }
    }

    /**
     * Stores the download result and the file on the FileDownload in first, then runs its ready
     * callback if one is set. With a null callback the fields are still filled, but nothing is
     * notified.
     */
    @Override
    public void onFileReady(final File file) {

        final FileDownload fileDownload = (FileDownload) this.first;

        final DownloadResult downloadResult = (DownloadResult)this.second;

        // getClass throws NullPointerException on a null file before either field is written.
        file.getClass();
        fileDownload.result = (downloadResult);

        fileDownload.file = (file);

        final Runnable readyCallback = fileDownload.readyCallback;
        if (readyCallback == null) {

            return;
        }
        readyCallback.run();
        return;
    }


    /**
     * Loads up to config.batchSize events for the filter's priority, tops up the batch from the
     * other priorities in enum order, then attaches each event's metadata read in one query.
     * Example: with batchSize 10 and 7 events found, the next priority is asked for 3. The loop
     * stops once the list holds 10.
     */
    @Override
    public Object apply(final Object o) {

        final EventDatabase eventDatabase = (EventDatabase) this.first;
        final EventFilter filter = (EventFilter) this.second;
        final SQLiteDatabase database = (SQLiteDatabase) o;
        final StoreConfig config = eventDatabase.config;
        final ArrayList list = eventDatabase.loadEvents(database, filter, config.batchSize);
        // fill the rest of the batch with events of the other priorities
        for (final EventPriority priority : EventPriority.values()) {
            // Skips the filter's own priority, because its events were loaded first.
            if (priority != filter.priority) {
                final int remaining = config.batchSize - list.size();
                if (remaining <= 0) {
                    break;
                }
                list.addAll(eventDatabase.loadEvents(database, filter.withPriority(priority), remaining));
            }
        }

        final HashMap metadata = new HashMap<>();
        // Builds a selection such as event_id IN (4,9,12) from the loaded ids, with a comma after
        // every id but the last.
        final StringBuilder builder = new StringBuilder("event_id IN (");
        for (int i = 0; i < list.size(); i++) {
            builder.append(((StoredEvent) list.get(i)).id);
            if (i < list.size() - 1) {
                builder.append(',');
            }
        }
        final StringBuilder selection = builder.append(')');
        final Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, selection.toString(), null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final long eventId = cursor.getLong(0);
                // Groups rows into one set per event id and creates the set on the first row seen
                // for that id.
                Set entries = (Set) metadata.get(eventId);
                if (entries == null) {
                    entries = new HashSet<>();
                    metadata.put(eventId, entries);
                }
                entries.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }

        // Replaces each event that has metadata with a copy whose record carries those entries,
        // keeping its id and filter. iterator.set swaps the element in place, so list order is
        // kept, and events without metadata stay as loaded.
        final ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            final StoredEvent event = (StoredEvent) iterator.next();
            final long id = event.id;
            if (!metadata.containsKey(id)) {
                continue;
            }
            final EventRecordBuilder recordBuilder = event.record.toBuilder();
            for (final MetadataEntry entry : (Set<MetadataEntry>) metadata.get(id)) {
                recordBuilder.addMetadata(entry.name, entry.value);
            }
            final EventFilter eventFilter = event.filter;
            final EventRecord record = recordBuilder.build();
            iterator.set(new StoredEvent(id, eventFilter, record));
        }
        return list;
    }


    /**
     * Passes first as the token handler and second as the login request, together with the result
     * bundle.
     */
    @Override
    public void onLoginResult(final Bundle bundle) {

        GetTokenLoginMethodHandler.a((GetTokenLoginMethodHandler) this.first, (LoginClient.Request) this.second, bundle);
    }

    /**
     * Starts reporting only when ReportingState is not marked crashed, the settings in first are
     * non-null and enabled, and ReportingCheck loads and reports its flag as true. The string in
     * second becomes the key of the task queued on the core executor.
     */
    public void initSession() {

        final AppSettings settings = (AppSettings)(this.first);

        final String second = (String)this.second;


        final Set crashed = CrashGuard.crashed;

        // Each guarded block checks CrashGuard.crashed first and sends any Throwable to
        // CrashGuard.handleThrowable, so failures are recorded rather than thrown to the caller.
        if (!crashed.contains(ReportingState.class)) {
            try {

                int n;
                if (settings != null && settings.enabled) {

                    n = 1;
                }
                else {

                    n = 0;
                }

                final CoreSettings coreSettings = CoreSettings.INSTANCE;

                final ReportingCheck reportingCheck = ReportingCheck.INSTANCE;
                boolean b;
                if (!crashed.contains(ReportingCheck.class)) {
                    try {

                        ReportingCheck.INSTANCE.load();

                        b = ReportingCheck.flag.get();
                    }
                    catch (Throwable t) {

                        CrashGuard.handleThrowable(ReportingCheck.class, t);
                        // A failed load counts as disabled, so no task is queued.
                        b = false;
                    }
                }
                else {
                    b = false;
                }
                if (n != 0 && b) {

                    final ReportingState reportingState = ReportingState.INSTANCE;

                    if (!CrashGuard.crashed.contains(reportingState)) {

                        try {

                            // Setting started before queueing means later calls that see it set
                            // queue nothing.
                            if (!ReportingState.started) {
                                ReportingState.started = true;

                                CoreSettings.getExecutor().execute(new KeyedTask(second, 0));
                            }
                        }
                        catch (Throwable t2) {

                            CrashGuard.handleThrowable(reportingState, t2);
                        }
                    }
                }
            }
            catch (Throwable t) {
                CrashGuard.handleThrowable(ReportingState.class, t);
            }
        }

    }

    /**
     * Fans one event out to two dispatchers, first before second. An exception from the first
     * skips the second.
     */
    @Override
    public void dispatch(final SessionEvent sessionEvent) {

        final EventDispatcher eventDispatcher = (EventDispatcher)this.first;

        final EventDispatcher eventDispatcher2 = (EventDispatcher)this.second;


        eventDispatcher.dispatch(sessionEvent);

        eventDispatcher2.dispatch(sessionEvent);
    }

    /**
     * Kind 13 deletes the ids in second with one DELETE statement. Any other kind treats second as
     * a map from key to Integer count and records each count as a loss with reason INVALID_PAYLOD
     * in the metrics store. Both branches return null.
     */
    @Override
    public Object deleteEvents() {

        final EventHolder holder = (EventHolder) this.first;

        switch(kind) {

            case 13 : {
                final Iterable events = (Iterable) this.second;
                final EventDatabase eventDatabase = (EventDatabase) holder.eventStore;
                // No statement runs when there is nothing to delete.
                if (events.iterator().hasNext()) {
                    final String statement = "DELETE FROM events WHERE _id in ".concat(EventDatabase.toIdList(events));
                    eventDatabase.getDatabase().compileStatement(statement).execute();
                }
                return null;
            }

            default:
                for (final Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                    final EventDatabase metricsStore = (EventDatabase) holder.metricsStore;
                    // Widens the Integer count to long for recordLoss. A null count would throw on
                    // unboxing.
                    final long count = ((Integer) entry.getValue()).intValue();
                    final String key = (String) entry.getKey();
                    metricsStore.recordLoss(count, LossReason.INVALID_PAYLOD, key);
                }
                return null;
        }
    }

    /**
     * Kind 2 wraps the inner factory's provide call in a trace section named by first and ends it
     * in finally, even if the factory throws. Other kinds return a DeviceInfo named by first,
     * whose value comes from signal.kind: 5 gives the target SDK, 6 and the default use
     * FirebaseCommonRegistrar helpers, and 7 gives the form factor. The value stays empty when
     * nothing applies.
     */
    @Override
    public Object provide(final ebg container) {

        final String name = (String) this.first;
        switch(this.kind) {
            case 2: {
                final TraceWrapper traceWrapper = (TraceWrapper) this.second;
                try {
                    Trace.beginSection(name);
                    return traceWrapper.factory.provide(container);
                }
                finally {
                    Trace.endSection();
                }
            }
            default: {
                final FeatureSignal signal = (FeatureSignal) this.second;
                final Context context = (Context) container.a(Context.class);
                String value = "";
                switch (signal.kind) {
                    case 5: {
                        final ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        break;
                    }
                    case 6:
                        value = FirebaseCommonRegistrar.a(context);
                        break;
                    case 7:
                        // Checks run in the order television, watch, automotive, then embedded
                        // only on API 26 or later. The first match wins, and a device matching
                        // none keeps the empty string.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            value = "tv";
                            break;
                        }
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            value = "watch";
                            break;
                        }
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            value = "auto";
                            break;
                        }
                        if (Build.VERSION.SDK_INT >= 26
                                && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            value = "embedded";
                        }
                        break;
                    default: {
                        // A null installer name leaves the value empty.
                        final String installerPackageName = context.getPackageManager()
                                .getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            value = FirebaseCommonRegistrar.b(installerPackageName);
                        }
                        break;
                    }
                }
                return new DeviceInfo(name, value);
            }
        }
    }

    /**
     * Kind 3 hands the intent in second to the service in first and ignores the task. Kind 9
     * passes the task to the purchase manager's stored-hash handler. All other kinds, including 10
     * from the two-argument constructor, go to the rate-app handler.
     */
    @Override
    public void onComplete(final Task task) {

        switch(kind) {

            case 3: {
                final EnhancedIntentService service = (EnhancedIntentService) this.first;
                final Intent intent = (Intent) this.second;
                final int serviceFlag = EnhancedIntentService.a;
                service.a(intent);
                break;
            }
            case 9:
                PurchaseManagerStudio.onStoredHashTaskComplete((PurchaseManagerStudio)this.first, (PurchaseManagerStudio.CheckStoredHashContinuation)this.second, task);
                break;
            default:

                RateApp.onRateTaskComplete((ActivityContext)this.second, (Activity)this.first, task);

                break;
        }
    }

    /**
     * Passes first as the purchase manager, second as a request string and the response cast to
     * String.
     */
    @Override
    public void onResponse(final Object o) {

        final String s = (String)this.second;

        PurchaseManagerStudio.onRequestResponse((PurchaseManagerStudio)this.first, s, (String)o);
    }

    /**
     * Removes the pending entry for the key in second from the map held by the object in first,
     * while holding that object's monitor, so the removal serialises with other code locking it.
     * Returns the task unchanged so the chain continues with the same result.
     */
    @Override
    public Object then(final Task task) {

        final TaskLock instance = (TaskLock)(this.first);
        final String key = (String)(this.second);
        synchronized (instance) {
            ((StringKeyMap)instance.requests).remove(key);

            return task;
        }
    }
}
