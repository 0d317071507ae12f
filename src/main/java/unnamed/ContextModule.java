/*
 * Holds an Android Context and a StorageSettings object for a parent CoreComponent, and exposes
 * them through contextProvider, which combines this module with a factory over the storage
 * instance.
 */
package unnamed;

import android.content.Context;

public final class ContextModule {
  public final ContextModule self = this;
  public final CoreComponent parent;
  public final Context context;
  public final StorageSettings settingsHolder;
  public final MemoizedProvider contextProvider;

  public ContextModule(CoreComponent coreModule, Context context, StorageSettings storage) {
    this.parent = coreModule;
    this.context = context;
    this.settingsHolder = storage;
    InstanceProvider selfInstance = InstanceProvider.of(this);
    InstanceProvider storageInstance = InstanceProvider.of(storage);
    this.contextProvider = MemoizedProvider.wrap(new CombiningFactory(selfInstance, new InstanceBackedFactory(storageInstance, 0), 13));
  }
}
