/*
 * A single class that works as many small adapters: the int kind chosen at construction decides
 * how target is built and how each interface method casts and uses it. The constructors fill
 * target with a two-factory composite, a counter, a main-thread Handler, a concurrent map, a view
 * holder, a content provider client or a dialog Uri, and one constructor stores a caller-supplied
 * object. Each method must be called on an instance whose target has the type it casts to. Two
 * static helpers create and validate the work database tables, and getInstance keeps one lazily
 * built shared instance.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.internal.util.zzca;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.common.ConnectionResult;
import com.taltabex.studio.R;

import j$.util.Objects;
import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements many unrelated callback interfaces so one object can be passed to any of them.
 * Methods that do not switch on kind still cast target, so they only work for instances built with
 * a target of the matching type.
 */
public class TypedDelegate implements InstanceProvider, ConnectionFailureListener, ProviderQuery, InsetsListener,
        DisplayCallback, MessageInfoSource,
        ResultCallback, EngineErrorReporter, EngineListener, MediationBannerAdCallback, MediationInterstitialAdCallback,
        MediationRewardedAdCallback, MediationNativeAdCallback,
        MediationAppOpenAdCallback, EventDispatcher {

    /**
     * Selects the branch in the constructors and in every method that switches on it, and never
     * changes after construction. The View, Uri and Bundle constructors fix it at 13, 9 and 7.
     */
    public final int kind;

    /**
     * The object this delegate works on; its runtime type depends on kind. A method called with a
     * target of another type fails with ClassCastException. It stays null after the (int, boolean)
     * constructor.
     */
    public Object target;

    public static final OptionsSpec defaultOptions = new OptionsSpec(0, false, false, 0, 0);

    /**
     * Stands in as the second factory in the default constructor branch when the descriptor
     * factory cannot be loaded by reflection.
     */
    public static final TaggedFactory fallback = new TaggedFactory(1);

    /**
     * Second entry of the kind-2 factory array, after MessageFactories.defaultFactory.
     */
    public static final TaggedMessageFactory defaultLimits = new TaggedMessageFactory(29);

    /**
     * Builds target from kind alone. Any kind other than 2, 4, 8 and 10 falls into the default
     * branch, so an unknown kind still ends with a non-null composite factory in target.
     */
    public TypedDelegate(int tag) {
        kind = tag;
        switch (kind) {
            case 2: {
                // Static reads kept so the runtime and charset classes are initialized.
                ProtoRuntime runtime = ProtoRuntime.instance;
                // The array order is the order in which the composite holds its two factories.
                MessageFactory[] factories = {MessageFactories.defaultFactory, defaultLimits};
                CompositeSource source = new CompositeSource(14, factories);
                Charset charset = ProtoCharsets.CHARSET;
                target = source;
                break;
            }

            case 4:
                // A counter starting at zero, reachable by whoever holds this delegate through
                // target.
                target = new AtomicInteger(0);
                break;

            case 8: {
                Looper mainLooper = Looper.getMainLooper();
                Handler handler;
                // API 28 added a public way to create an async Handler, so the reflective path
                // below is only taken on older platforms.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerFactory.createAsync(mainLooper);
                } else {
                    // Older platforms only expose the async constructor through reflection.
                    try {
                        // Calls the hidden three-argument constructor with async set to true, so
                        // messages sent through this handler are not held back by synchronization
                        // barriers on the main looper.
                        handler = (Handler) Handler.class
                                .getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class)
                                .newInstance(mainLooper, null, Boolean.TRUE);
                    } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                        // If the constructor is missing or cannot be called, a plain synchronous
                        // Handler on the main looper is used instead, so target is always set on
                        // this path.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                        handler = new Handler(mainLooper);
                    } catch (InvocationTargetException e) {
                        // An exception thrown inside the constructor arrives wrapped; runtime
                        // exceptions and errors are unwrapped and rethrown as they are.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        // Any other cause goes to ExceptionUtils.propagate. The throw null that
                        // follows ends the branch, so handler never needs a value on this path.
                        ExceptionUtils.propagate(cause);
                        throw null;
                    }
                }
                target = handler;
                break;
            }

            case 10:
                // A thread-safe map from the j$ backport imported above.
                target = new ConcurrentHashMap<>();
                break;

            default: {
                // Static reads kept so the runtime and charset classes are initialized.
                DataStoreRuntime runtime = DataStoreRuntime.instance;
                DataStoreMessageFactory descriptorFactory;
                try {
                    // Looks the factory up by class name so this code still runs when that class
                    // is absent. Any failure is caught here: a missing class or method, an
                    // invocation error, or a failed cast. In each case the fallback factory is
                    // used.
                    descriptorFactory = (DataStoreMessageFactory) Class
                            .forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory")
                            .getDeclaredMethod("getInstance", null).invoke(null, null);
                } catch (Exception e) {
                    descriptorFactory = fallback;
                }
                // TaggedFactory.defaultInstance comes first and the loaded or fallback factory
                // second.
                DataStoreMessageFactory[] factories = {TaggedFactory.defaultInstance, descriptorFactory};
                CompositeFactory composite = new CompositeFactory();
                // factories is assigned after construction, so the composite is only usable once
                // this line has run.
                composite.factories = factories;
                Charset charset = DataStoreCharsets.CHARSET;
                target = composite;
                break;
            }
        }
    }

    /**
     * Stores a caller-supplied object without checks. The caller must pass the type that the
     * methods for this kind cast target to, for example a MediationListener for the ad callbacks
     * or a WindowManager for applyDisplay.
     */
    public TypedDelegate(int tag, Object delegate) {
        kind = tag;
        this.target = delegate;
    }

    /**
     * Kind is fixed at 13 and the view is wrapped in a holder tagged 14. On API 30 and above that
     * holder is an InsetsControllerHolder whose view field is also set directly; below that it is
     * a TaggedHolder.
     */
    public TypedDelegate(View view) {
        kind = 13;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerHolder holder = new InsetsControllerHolder(14, view);
            holder.view = view;
            target = holder;
        } else {
            target = new TaggedHolder(14, view);
        }
    }

    /**
     * Leaves target null; getInstance uses this overload with kind 0. The boolean only selects the
     * overload and is not read.
     */
    public TypedDelegate(int tag, boolean unused) {
        kind = tag;
    }

    private void noOp() {
    }

    private void ignoreError(Throwable e) {
    }

    /**
     * Kind 9 holds an unstable client for the provider that serves uri.
     * acquireUnstableContentProviderClient returns null when no provider matches, and both query
     * and close handle that null. The client must be released through close.
     */
    public TypedDelegate(Context context, Uri uri) {
        kind = 9;
        target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    /**
     * Kind 7 turns an action name and its parameters into a dialog Uri. A null bundle is replaced
     * with an empty one, so the builder always receives a parameter bundle.
     */
    public TypedDelegate(Bundle bundle, String action) {
        kind = 7;
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Collects the raw value of every GamingDialogType, so the check below can test whether
        // action names one of them.
        GamingDialogType[] OutputFragments = GamingDialogType.values();
        ArrayList<String> OutputFragmentsStrings = new ArrayList<>(OutputFragments.length);
        int index = 0;
        int count = OutputFragments.length;
        while (index < count) {
            GamingDialogType f = OutputFragments[index];
            OutputFragmentsStrings.add(f.rawValue);
            ++index;
        }
        Uri uri;
        // Actions in that set go to the fixed host with path /dialog/action; String.format with a
        // single %s returns that host string unchanged. Any other action goes to the resolved
        // dialog host with the API version in front. For example, with version string V the action
        // share becomes the path V/dialog/share.
        if (OutputFragmentsStrings.contains(action)) {
            ServerConfig config = ServerConfig.INSTANCE;
            uri = UriBuilder.build(String.format("%s", Arrays.copyOf(new Object[]{"fb.gg"}, 1)), bundle,
                    "/dialog/" + action);
        } else {
            uri = UriBuilder.build(HostResolver.getDialogHost(), bundle,
                    ServerConfig.getApiVersion() + "/dialog/" + action);
        }
        target = uri;
    }

    /**
     * Builds the shared instance with kind 0 and a null target on the first call, then returns the
     * same object on later calls. The method is synchronized on the class, so concurrent first
     * calls still create only one instance.
     */
    public static synchronized TypedDelegate getInstance() {
        instance = instance != null ? instance : new TypedDelegate(0, false);
        return instance;
    }

    /**
     * Creates every work table and index with IF NOT EXISTS, so running it on a database that
     * already has them only rewrites the master-table row. Dependency is created before WorkSpec
     * even though it references it; SQLite checks foreign key targets when rows are written, not
     * when tables are created.
     */
    public static void createSchema(SqlDatabase db) {
        db.execute("CREATE TABLE IF NOT EXISTS `Dependency` (`work_spec_id` TEXT NOT NULL, `prerequisite_id` TEXT NOT NULL, PRIMARY KEY(`work_spec_id`, `prerequisite_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`prerequisite_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execute("CREATE INDEX IF NOT EXISTS `index_Dependency_work_spec_id` ON `Dependency` (`work_spec_id`)");
        db.execute("CREATE INDEX IF NOT EXISTS `index_Dependency_prerequisite_id` ON `Dependency` (`prerequisite_id`)");
        db.execute("CREATE TABLE IF NOT EXISTS `WorkSpec` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `worker_class_name` TEXT NOT NULL, `input_merger_class_name` TEXT, `input` BLOB NOT NULL, `output` BLOB NOT NULL, `initial_delay` INTEGER NOT NULL, `interval_duration` INTEGER NOT NULL, `flex_duration` INTEGER NOT NULL, `run_attempt_count` INTEGER NOT NULL, `backoff_policy` INTEGER NOT NULL, `backoff_delay_duration` INTEGER NOT NULL, `period_start_time` INTEGER NOT NULL, `minimum_retention_duration` INTEGER NOT NULL, `schedule_requested_at` INTEGER NOT NULL, `run_in_foreground` INTEGER NOT NULL, `out_of_quota_policy` INTEGER NOT NULL, `required_network_type` INTEGER, `requires_charging` INTEGER NOT NULL, `requires_device_idle` INTEGER NOT NULL, `requires_battery_not_low` INTEGER NOT NULL, `requires_storage_not_low` INTEGER NOT NULL, `trigger_content_update_delay` INTEGER NOT NULL, `trigger_max_content_delay` INTEGER NOT NULL, `content_uri_triggers` BLOB, PRIMARY KEY(`id`))");
        db.execute("CREATE INDEX IF NOT EXISTS `index_WorkSpec_schedule_requested_at` ON `WorkSpec` (`schedule_requested_at`)");
        db.execute("CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `WorkSpec` (`period_start_time`)");
        // WorkTag, SystemIdInfo, WorkName and WorkProgress all key back to WorkSpec.id with
        // cascading update and delete, so changing or removing a WorkSpec row carries through to
        // them.
        db.execute("CREATE TABLE IF NOT EXISTS `WorkTag` (`tag` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`tag`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execute("CREATE INDEX IF NOT EXISTS `index_WorkTag_work_spec_id` ON `WorkTag` (`work_spec_id`)");
        db.execute("CREATE TABLE IF NOT EXISTS `SystemIdInfo` (`work_spec_id` TEXT NOT NULL, `system_id` INTEGER NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execute("CREATE TABLE IF NOT EXISTS `WorkName` (`name` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`name`, `work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execute("CREATE INDEX IF NOT EXISTS `index_WorkName_work_spec_id` ON `WorkName` (`work_spec_id`)");
        db.execute("CREATE TABLE IF NOT EXISTS `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`), FOREIGN KEY(`work_spec_id`) REFERENCES `WorkSpec`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Preference stands alone with no foreign keys; long_value may be null.
        db.execute("CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
        db.execute("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single fixed-id row on each run, so the stored identity
        // hash always matches this schema text.
        db.execute("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c103703e120ae8cc73c9248622f3cd1e')");
    }

    /**
     * Builds the expected description of each table and compares it with what TableSchema.read
     * finds in the database, in the same order createSchema creates them. It returns at the first
     * mismatch, with a message that holds both descriptions. The result is valid only when all
     * seven tables match; room_master_table is not checked.
     */
    public static SchemaCheckResult validateDatabase(SqlDatabase _db) {
        HashMap _columnsDependency = new HashMap(2);
        // The first ColumnInfo argument is the column's place in the primary key: 1 and 2 for the
        // two-column key here, and 0 for columns outside it. The final boolean is true exactly for
        // the NOT NULL columns in createSchema.
        _columnsDependency.put("work_spec_id", new ColumnInfo(1, 1, "work_spec_id", "TEXT", null, true));
        _columnsDependency.put("prerequisite_id", new ColumnInfo(2, 1, "prerequisite_id", "TEXT", null, true));
        HashSet _foreignKeysDependency = new HashSet(2);
        // Both keys point at WorkSpec.id with CASCADE on update and delete, matching the CREATE
        // statement. The set ignores insertion order.
        _foreignKeysDependency.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        _foreignKeysDependency.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("prerequisite_id"), Arrays.asList("id")));
        HashSet _indicesDependency = new HashSet(2);
        _indicesDependency.add(new IndexInfo("index_Dependency_work_spec_id", Arrays.asList("work_spec_id"), false));
        _indicesDependency.add(new IndexInfo("index_Dependency_prerequisite_id", Arrays.asList("prerequisite_id"), false));
        TableSchema _infoDependency = new TableSchema("Dependency", _columnsDependency, _foreignKeysDependency, _indicesDependency);
        TableSchema _existingDependency = TableSchema.read(_db, "Dependency");
        if(!_infoDependency.equals(_existingDependency)) {
            // The message names the table and its model class, then prints the expected and found
            // schemas so the difference can be read off.
            return new SchemaCheckResult(false, "Dependency(androidx.work.impl.model.Dependency).\n"
                    + " Expected:\n" + _infoDependency + "\n"
                    + " Found:\n" + _existingDependency, 0);
        }
        // Sized for the 25 WorkSpec columns; each entry must match the CREATE statement in type
        // and nullability, or the check fails.
        HashMap _columnsWorkSpec = new HashMap(25);
        _columnsWorkSpec.put("id", new ColumnInfo(1, 1, "id", "TEXT", null, true));
        _columnsWorkSpec.put("state", new ColumnInfo(0, 1, "state", "INTEGER", null, true));
        _columnsWorkSpec.put("worker_class_name", new ColumnInfo(0, 1, "worker_class_name", "TEXT", null, true));
        // input_merger_class_name, required_network_type and content_uri_triggers are the only
        // nullable WorkSpec columns, so their final flag is false.
        _columnsWorkSpec.put("input_merger_class_name", new ColumnInfo(0, 1, "input_merger_class_name", "TEXT", null, false));
        _columnsWorkSpec.put("input", new ColumnInfo(0, 1, "input", "BLOB", null, true));
        _columnsWorkSpec.put("output", new ColumnInfo(0, 1, "output", "BLOB", null, true));
        _columnsWorkSpec.put("initial_delay", new ColumnInfo(0, 1, "initial_delay", "INTEGER", null, true));
        _columnsWorkSpec.put("interval_duration", new ColumnInfo(0, 1, "interval_duration", "INTEGER", null, true));
        _columnsWorkSpec.put("flex_duration", new ColumnInfo(0, 1, "flex_duration", "INTEGER", null, true));
        _columnsWorkSpec.put("run_attempt_count", new ColumnInfo(0, 1, "run_attempt_count", "INTEGER", null, true));
        _columnsWorkSpec.put("backoff_policy", new ColumnInfo(0, 1, "backoff_policy", "INTEGER", null, true));
        _columnsWorkSpec.put("backoff_delay_duration", new ColumnInfo(0, 1, "backoff_delay_duration", "INTEGER", null, true));
        _columnsWorkSpec.put("period_start_time", new ColumnInfo(0, 1, "period_start_time", "INTEGER", null, true));
        _columnsWorkSpec.put("minimum_retention_duration", new ColumnInfo(0, 1, "minimum_retention_duration", "INTEGER", null, true));
        _columnsWorkSpec.put("schedule_requested_at", new ColumnInfo(0, 1, "schedule_requested_at", "INTEGER", null, true));
        _columnsWorkSpec.put("run_in_foreground", new ColumnInfo(0, 1, "run_in_foreground", "INTEGER", null, true));
        _columnsWorkSpec.put("out_of_quota_policy", new ColumnInfo(0, 1, "out_of_quota_policy", "INTEGER", null, true));
        _columnsWorkSpec.put("required_network_type", new ColumnInfo(0, 1, "required_network_type", "INTEGER", null, false));
        _columnsWorkSpec.put("requires_charging", new ColumnInfo(0, 1, "requires_charging", "INTEGER", null, true));
        _columnsWorkSpec.put("requires_device_idle", new ColumnInfo(0, 1, "requires_device_idle", "INTEGER", null, true));
        _columnsWorkSpec.put("requires_battery_not_low", new ColumnInfo(0, 1, "requires_battery_not_low", "INTEGER", null, true));
        _columnsWorkSpec.put("requires_storage_not_low", new ColumnInfo(0, 1, "requires_storage_not_low", "INTEGER", null, true));
        _columnsWorkSpec.put("trigger_content_update_delay", new ColumnInfo(0, 1, "trigger_content_update_delay", "INTEGER", null, true));
        _columnsWorkSpec.put("trigger_max_content_delay", new ColumnInfo(0, 1, "trigger_max_content_delay", "INTEGER", null, true));
        _columnsWorkSpec.put("content_uri_triggers", new ColumnInfo(0, 1, "content_uri_triggers", "BLOB", null, false));
        // WorkSpec references no other table, so the expected foreign key set is empty and any key
        // found on the real table fails the check.
        HashSet _foreignKeysWorkSpec = new HashSet(0);
        HashSet _indicesWorkSpec = new HashSet(2);
        // These two indices match the two CREATE INDEX statements for WorkSpec; a missing index
        // makes the schemas unequal.
        _indicesWorkSpec.add(new IndexInfo("index_WorkSpec_schedule_requested_at", Arrays.asList("schedule_requested_at"), false));
        _indicesWorkSpec.add(new IndexInfo("index_WorkSpec_period_start_time", Arrays.asList("period_start_time"), false));
        TableSchema _infoWorkSpec = new TableSchema("WorkSpec", _columnsWorkSpec, _foreignKeysWorkSpec, _indicesWorkSpec);
        TableSchema _existingWorkSpec = TableSchema.read(_db, "WorkSpec");
        if(!_infoWorkSpec.equals(_existingWorkSpec)) {
            return new SchemaCheckResult(false, "WorkSpec(androidx.work.impl.model.WorkSpec).\n"
                    + " Expected:\n" + _infoWorkSpec + "\n"
                    + " Found:\n" + _existingWorkSpec, 0);
        }
        HashMap _columnsWorkTag = new HashMap(2);
        _columnsWorkTag.put("tag", new ColumnInfo(1, 1, "tag", "TEXT", null, true));
        _columnsWorkTag.put("work_spec_id", new ColumnInfo(2, 1, "work_spec_id", "TEXT", null, true));
        HashSet _foreignKeysWorkTag = new HashSet(1);
        _foreignKeysWorkTag.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet _indicesWorkTag = new HashSet(1);
        _indicesWorkTag.add(new IndexInfo("index_WorkTag_work_spec_id", Arrays.asList("work_spec_id"), false));
        TableSchema _infoWorkTag = new TableSchema("WorkTag", _columnsWorkTag, _foreignKeysWorkTag, _indicesWorkTag);
        TableSchema _existingWorkTag = TableSchema.read(_db, "WorkTag");
        if(!_infoWorkTag.equals(_existingWorkTag)) {
            return new SchemaCheckResult(false, "WorkTag(androidx.work.impl.model.WorkTag).\n"
                    + " Expected:\n" + _infoWorkTag + "\n"
                    + " Found:\n" + _existingWorkTag, 0);
        }
        HashMap _columnsSystemIdInfo = new HashMap(2);
        _columnsSystemIdInfo.put("work_spec_id", new ColumnInfo(1, 1, "work_spec_id", "TEXT", null, true));
        _columnsSystemIdInfo.put("system_id", new ColumnInfo(0, 1, "system_id", "INTEGER", null, true));
        HashSet _foreignKeysSystemIdInfo = new HashSet(1);
        _foreignKeysSystemIdInfo.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        // SystemIdInfo has no index beyond its primary key, and the same holds for WorkProgress
        // and Preference below.
        HashSet _indicesSystemIdInfo = new HashSet(0);
        TableSchema _infoSystemIdInfo = new TableSchema("SystemIdInfo", _columnsSystemIdInfo, _foreignKeysSystemIdInfo, _indicesSystemIdInfo);
        TableSchema _existingSystemIdInfo = TableSchema.read(_db, "SystemIdInfo");
        if(!_infoSystemIdInfo.equals(_existingSystemIdInfo)) {
            return new SchemaCheckResult(false, "SystemIdInfo(androidx.work.impl.model.SystemIdInfo).\n"
                    + " Expected:\n" + _infoSystemIdInfo + "\n"
                    + " Found:\n" + _existingSystemIdInfo, 0);
        }
        HashMap _columnsWorkName = new HashMap(2);
        _columnsWorkName.put("name", new ColumnInfo(1, 1, "name", "TEXT", null, true));
        _columnsWorkName.put("work_spec_id", new ColumnInfo(2, 1, "work_spec_id", "TEXT", null, true));
        HashSet _foreignKeysWorkName = new HashSet(1);
        _foreignKeysWorkName.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet _indicesWorkName = new HashSet(1);
        _indicesWorkName.add(new IndexInfo("index_WorkName_work_spec_id", Arrays.asList("work_spec_id"), false));
        TableSchema _infoWorkName = new TableSchema("WorkName", _columnsWorkName, _foreignKeysWorkName, _indicesWorkName);
        TableSchema _existingWorkName = TableSchema.read(_db, "WorkName");
        if(!_infoWorkName.equals(_existingWorkName)) {
            return new SchemaCheckResult(false, "WorkName(androidx.work.impl.model.WorkName).\n"
                    + " Expected:\n" + _infoWorkName + "\n"
                    + " Found:\n" + _existingWorkName, 0);
        }
        HashMap _columnsWorkProgress = new HashMap(2);
        _columnsWorkProgress.put("work_spec_id", new ColumnInfo(1, 1, "work_spec_id", "TEXT", null, true));
        _columnsWorkProgress.put("progress", new ColumnInfo(0, 1, "progress", "BLOB", null, true));
        HashSet _foreignKeysWorkProgress = new HashSet(1);
        _foreignKeysWorkProgress.add(new ForeignKeyInfo("WorkSpec", "CASCADE", "CASCADE", Arrays.asList("work_spec_id"), Arrays.asList("id")));
        HashSet _indicesWorkProgress = new HashSet(0);
        TableSchema _infoWorkProgress = new TableSchema("WorkProgress", _columnsWorkProgress, _foreignKeysWorkProgress, _indicesWorkProgress);
        TableSchema _existingWorkProgress = TableSchema.read(_db, "WorkProgress");
        if(!_infoWorkProgress.equals(_existingWorkProgress)) {
            return new SchemaCheckResult(false, "WorkProgress(androidx.work.impl.model.WorkProgress).\n"
                    + " Expected:\n" + _infoWorkProgress + "\n"
                    + " Found:\n" + _existingWorkProgress, 0);
        }
        HashMap _columnsPreference = new HashMap(2);
        _columnsPreference.put("key", new ColumnInfo(1, 1, "key", "TEXT", null, true));
        // long_value is the only nullable Preference column.
        _columnsPreference.put("long_value", new ColumnInfo(0, 1, "long_value", "INTEGER", null, false));
        HashSet _foreignKeysPreference = new HashSet(0);
        HashSet _indicesPreference = new HashSet(0);
        TableSchema _infoPreference = new TableSchema("Preference", _columnsPreference, _foreignKeysPreference, _indicesPreference);
        TableSchema _existingPreference = TableSchema.read(_db, "Preference");
        if(!_infoPreference.equals(_existingPreference)) {
            return new SchemaCheckResult(false, "Preference(androidx.work.impl.model.Preference).\n"
                    + " Expected:\n" + _infoPreference + "\n"
                    + " Found:\n" + _existingPreference, 0);
        }
        // Reached only when all seven tables matched, so no message is needed.
        return new SchemaCheckResult(true, null, 0);
    }

    /**
     * Expects target to be a MessageInfoSource array with at least two entries; only the first two
     * are asked. Returns true as soon as either supports the type.
     */
    @Override
    public boolean supports(Class messageType) {
        for (int i = 0; i < 2; ++i) {
            if (((MessageInfoSource[]) target)[i].supports(messageType)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public MessageLayout createMessageInfo(Class messageType) {
        for (int i = 0; i < 2; i++) {
            MessageInfoSource factory = ((MessageInfoSource[]) target)[i];
            if (factory.supports(messageType)) {
                return factory.createMessageInfo(messageType);
            }
        }
        String name = messageType.getName();
        throw new UnsupportedOperationException("No factory is available for message type: ".concat(name));
    }

    @Override
    public void reportEngineError() {
        switch (kind) {
            case 17:
                break;
            default: {
                EngineException error = new EngineException("Cannot get Javascript Engine", 1);
                ((EngineFailureSink) target).fail(error);
                break;
            }
        }
    }

    @Override
    public void dispatch(Object event) {
        switch (kind) {
            case 21: {
                LoadService service = (LoadService) target;
                LoadState state = (LoadState) event;
                // Kind 21 sets the service status to 1 only when the loaded response's settings
                // are enabled; otherwise the status keeps its current value.
                if (state.response.settings.isEnabled()) {
                    service.status = 1;
                }
                break;
            }
            case 26: {
                // Kind 26 holds a stored RequestException and reports its message to the listener
                // as an error built with code 12.
                RequestException error = (RequestException) target;
                ((ErrorListener) event).onError(Errors.create(
                        12, error.getMessage(), null)
                );
                break;
            }
            case 27: {
                // Kind 27 hands the token of the held session to the consumer.
                SessionHolder activity = (SessionHolder) target;
                TokenConsumer column = (TokenConsumer) event;
                column.accept(activity.session.token);
                break;
            }
            default: {
                // Every other kind treats event as the handler and target as the payload, the
                // reverse of the branches above.
                EventHandler node = (EventHandler) event;
                node.onEvent((EventPayload) target);
                break;
            }
        }
    }

    @Override
    public void handleString(Object result) {
        switch (kind) {
            case 20: {
                // Kind 20 expects a String result and hands it, together with the web view's
                // context and version name, to a new zzca before calling zzb on it.
                AdWebView manager = (AdWebView) target;
                String networkType = (String) result;
                zzca gmsgHandler = new zzca(manager.getContext(), manager.getVersionInfo().versionName, networkType);
                gmsgHandler.zzb();
                break;
            }
            case 24: {
                // Kind 24 builds a click URL from the stored request and response with an empty
                // string, the result string and the response URLs, then pings it. The second ping
                // argument is 2 when zzt.zzo().j(context) is true and 1 otherwise.
                ClickTracker state = (ClickTracker) target;
                String controller = (String) result;
                UrlPinger pinger = state.pinger;
                UrlBuilder run = state.urlBuilder;
                RequestInfo ad = state.request;
                ResponseInfo response = state.response;
                pinger.ping(
                        run.build(ad, response, false, "", controller, response.urls),
                        true == zzt.zzo().j(state.context) ? 2 : 1
                );
                break;
            }
            default: {
                // Other kinds expect a Void result and set the holder's outcome to true; onFailure
                // sets it to false, so the outcome records which callback ran.
                Void webViewController = (Void) result;
                ((ResultHolder) target).outcome.set(true);
                break;
            }
        }
    }

    @Override
    public void onFailure(Throwable e) {
        switch (kind) {
            case 20:
                // Kind 20 passes the throwable to zzt.zzo().h under a fixed tag, kind 24 drops it,
                // and every other kind sets the holder's outcome to false.
                zzt.zzo().h("DefaultGmsgHandlers.attributionReportingManager", e);
                break;
            case 24:
                break;
            default:
                ((ResultHolder) target).outcome.set(false);
                break;
        }
    }

    @Override
    public WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        switch (kind) {
            // Kind 3 fits the top system inset around a shown action mode view. It adds or resizes
            // a guard view of that height and may pass on insets with a smaller top value.
            case 3: {
                InsetsImpl impl = insets.mImpl;
                // topInset is read before anything changes, so the return step can compare it with
                // the adjusted value.
                int topInset = insets.getSystemWindowInsetTop();
                CompatDelegate behavior = (CompatDelegate) target;
                // The guard view covers the top inset above the action mode view.
                boolean showStatusBar = false;
                // Starts equal to topInset, so when no action mode view is shown the insets pass
                // through unchanged.
                int statusBarForegroundHeight = topInset;
                if ((behavior.actionModeView != null)
                        && (behavior.actionModeView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    ViewGroup.MarginLayoutParams lp =
                            (ViewGroup.MarginLayoutParams) behavior.actionModeView.getLayoutParams();
                    if (behavior.actionModeView.isShown()) {
                        // Create the rects used for fitting the insets on first use.
                        if (behavior.insetsRect == null) {
                            behavior.insetsRect = new Rect();
                            behavior.fittedRect = new Rect();
                        }
                        Rect inAppInsets = behavior.insetsRect;
                        Rect outAppInsets = behavior.fittedRect;
                        // Only the top edge is fitted; left, right and bottom stay 0.
                        inAppInsets.set(
                                /* left= */ 0,
                                /* top= */ topInset,
                                /* right= */ 0,
                                /* bottom= */ 0);
                        // Let the sub-decor fit the top inset when the hidden method is available.
                        Method computeFitSystemWindows = ViewReflection.computeFitSystemWindows;
                        // When the reflective method is missing or fails, outAppInsets keeps its
                        // earlier contents (all zero on first use), and the margin below is
                        // computed from those.
                        if (computeFitSystemWindows != null) {
                            try {
                                computeFitSystemWindows.invoke(behavior.subDecor, inAppInsets, outAppInsets);
                            } catch (Exception e) {
                                Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
                            }
                        }
                        boolean updateHeight = true;
                        // If the sub-decor left the top unfitted (top 0), the action mode view
                        // needs a margin; otherwise it needs none. For example, with topInset 24
                        // and fitted top 0, newMarginTop is 24; with fitted top 24, it is 0.
                        int newMarginTop = outAppInsets.top == 0 ? topInset : 0;
                        // Update the top margin of the action mode view if it has changed.
                        if (lp.topMargin != newMarginTop) {
                            lp.topMargin = topInset;
                            if (behavior.statusGuard == null) {
                                // Create the guard view and add it at the top inset's height.
                                behavior.statusGuard = new View(behavior.context);
                                behavior.statusGuard.setBackgroundColor(
                                        behavior
                                                .context
                                                .getResources()
                                                .getColor(R.color.abc_input_method_navigation_guard));
                                behavior.subDecor.addView(
                                        behavior.statusGuard,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, topInset));
                            } else {
                                // Resize the existing guard view to the top inset.
                                ViewGroup.LayoutParams lp2 = behavior.statusGuard.getLayoutParams();
                                if (lp2.height != topInset) {
                                    lp2.height = topInset;
                                    behavior.statusGuard.setLayoutParams(lp2);
                                }
                            }
                        } else {
                            // An unchanged margin means the action mode view is not given new
                            // layout params.
                            updateHeight = false;
                        }

                        // True once a guard exists, even if an earlier pass created it.
                        showStatusBar = behavior.statusGuard != null;
                        // The guard consumes the top inset unless action mode overlays the content.
                        statusBarForegroundHeight = !behavior.overlayActionMode && showStatusBar ? 0 : topInset;
                        if (updateHeight) {
                            behavior.actionModeView.setLayoutParams(lp);
                        }
                    } else {
                        // Otherwise reset the top margin to 0.
                        if (lp.topMargin != 0) {
                            lp.topMargin = 0;
                            behavior.actionModeView.setLayoutParams(lp);
                        }
                    }
                }
                // On the paths where the action mode view is absent or hidden, showStatusBar stays
                // false, so an existing guard is set to GONE.
                if (behavior.statusGuard != null) {
                    behavior.statusGuard.setVisibility(showStatusBar ? View.VISIBLE : View.GONE);
                }
                // New insets are built only when the top value changed, keeping left, right and
                // bottom as they were. Either way the result goes through
                // ViewCompatHelper.onApplyWindowInsets for the view.
                return ViewCompatHelper.onApplyWindowInsets(view, topInset != statusBarForegroundHeight
                        ? insets.replaceSystemWindowInsets(
                                impl.getSystemWindowInsets().left,
                                statusBarForegroundHeight,
                                impl.getSystemWindowInsets().right,
                                insets.getSystemWindowInsetBottom())
                        : insets);
            }
            default: {
                InsetsImpl impl = insets.mImpl;
                // Other kinds treat target as a CoordinatorLayout. It only acts when the insets
                // differ from the last ones it stored, so repeated equal insets cause no relayout.
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) target;
                if (!Objects.equals(coordinatorLayout.mLastInsets, insets)) {
                    coordinatorLayout.mLastInsets = insets;
                    // A status bar background is drawn only for a positive top inset. The layout
                    // skips drawing only when it has neither that background nor its own.
                    coordinatorLayout.mDrawStatusBarBackground = insets.getSystemWindowInsetTop() > 0;
                    coordinatorLayout.setWillNotDraw(
                            !coordinatorLayout.mDrawStatusBarBackground && coordinatorLayout.getBackground() == null);
                    // Walk the children with behaviors until the insets are consumed.
                    if (!impl.isConsumed()) {
                        final int childCount = coordinatorLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            final View child = coordinatorLayout.getChildAt(i);
                            final WeakHashMap viewMap = ViewCompatHelper.viewMap;
                            if (child.getFitsSystemWindows()) {
                                final CoordinatorParams lp = (CoordinatorParams) child.getLayoutParams();
                                if (lp.behavior != null) {
                                    // Stop once the insets are consumed.
                                    if (impl.isConsumed()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Layout is requested after the new insets are stored, so the next layout pass
                    // sees them.
                    coordinatorLayout.requestLayout();
                }
                // The insets are returned unchanged whether or not they were new.
                return insets;
            }
        }
    }

    @Override
    public void reportAdClicked() {
        try {
            ((MediationListener) target).notifyAdClicked();
        } catch (RemoteException ignore) {
        }

    }

    @Override
    public void reportAdImpression() {
        try {
            ((MediationListener) target).notifyAdImpression();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onAdFailedToShow(String error) {
        try {
            // Logs the message before forwarding, so it is recorded even when the forward fails.
            AdLog.warn("Mediated ad failed to show: " + error);
            ((MediationListener) target).notifyAdFailedToShow(error);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onAdOpened() {
        try {
            ((MediationListener) target).notifyAdOpened();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onAdClosed() {
        try {
            ((MediationListener) target).notifyAdClosed();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onAdLeftApplication() {
        try {
            ((MediationListener) target).notifyAdLeftApplication();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onVideoStart() {
        try {
            ((MediationListener) target).notifyVideoStarted();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onVideoPlay() {
        try {
            ((MediationListener) target).notifyVideoPlay();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onVideoPause() {
        try {
            ((MediationListener) target).notifyVideoPaused();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onVideoComplete() {
        try {
            ((MediationListener) target).notifyVideoCompleted();
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        // The reward item is wrapped in RewardItemAdapter before it is forwarded.
        try {
            ((MediationListener) target).notifyUserEarnedReward(new RewardItemAdapter(reward));
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void onAdFailedToShow(AdError error) {
        try {
            // The AdError overload logs code, message and domain, then forwards error.zza()
            // instead of the plain message.
            AdLog.warn("Mediated ad failed to show: Error Code = " + error.getCode()
                    + ". Error Message = " + error.getMessage()
                    + " Error Domain = " + error.getDomain());
            ((MediationListener) target).notifyAdFailedToShowWithError(error.zza());
        } catch (RemoteException ignore) {
        }
    }

    /**
     * Mute and unmute are accepted and not forwarded.
     */
    @Override
    public void onVideoMute() {
    }

    @Override
    public void onVideoUnmute() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionresult) {
        // Kind 16 passes the result on to the handler in target.
        switch (kind) {
            case 16:
                ((ConnectionFailedHandler) target).onConnectionFailed(connectionresult);
                break;
            default:
                // Other kinds clear the waiter's connection and client under its lock, then wake
                // every thread waiting on that lock, so a waiter blocked for a connection wakes
                // and finds null.
                synchronized (((ConnectionWaiter) target).lock) {
                    ((ConnectionWaiter) target).connection = null;

                    if (((ConnectionWaiter) target).client != null) {
                        ((ConnectionWaiter) target).client = null;
                    }

                    ((ConnectionWaiter) target).lock.notifyAll();
                }
                break;
        }
    }

    /**
     * Returns null when the client could not be acquired or the remote call fails, so callers must
     * check for null. The selection has one placeholder, which is filled from selectionArgs.
     */
    @Override
    public Cursor query(Uri url, String[] projection, String[] selectionArgs) {
        ContentProviderClient provider = (ContentProviderClient) target;
        if (provider == null) {
            return null;
        }
        try {
            // Sort order and cancellation signal are both passed as null.
            return provider.query(url, projection, "query = ?", selectionArgs,
                    null, null);
        } catch (RemoteException e) {
            Log.w("FontsProvider", "Unable to query the content provider", e);
            return null;
        }
    }

    @Override
    public void applyDisplay(TaggedHolder holder) {
        WindowManager windowManager = (WindowManager) target;
        DisplayState.update((DisplayState) holder.value, windowManager.getDefaultDisplay());
    }

    @Override
    public Object get() {
        PreferenceStore userPreferences = (PreferenceStore) ((ValueProvider) target).get();
        return new PreferenceStoreHolder(userPreferences);
    }

    /**
     * Releases the provider client held by kind 9, and does nothing when that client is null.
     * ContentProviderClient is AutoCloseable from API 24, so close is used there and release on
     * older platforms.
     */
    @Override
    public void close() {
        try {
            final ContentProviderClient buffer = (ContentProviderClient) target;
            if (buffer != null) {
                if (buffer instanceof AutoCloseable) {
                    ((AutoCloseable) buffer).close();
                    return;
                }
                if (buffer instanceof ExecutorService) {
                    ExecutorUtils.shutdown((ExecutorService) buffer);
                    return;
                }
                buffer.release();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves this method as itself through rethrow, without
            // being wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Set by getInstance on its first call while holding the class lock.
     */
    public static TypedDelegate instance;

}
