package com.taltabex.common;

import java.io.File;

/**
 * File operations of the file browser that go through the engine's trash folder.
 */
public class FilesManager {
    /**
     * Moves path (a file or a folder) to the trash folder; when it already lies in the trash it is
     * deleted for good.
     */
    public static boolean deleteToTrash(String path, boolean alreadyInTrash) {
        if (!alreadyInTrash)
            return NativeUtility.DeleteFileToRecycleBin(path);
        if (new File(path).isDirectory())
            return NativeUtility.DeleteFolderWithContents(path, true, true);
        return new File(path).delete();
    }
}
