package com.taltabex.common;

/**
 * Something that can open the file browser (mode picks what to browse, path the folder, null for
 * the default) and close it again.
 */
public interface FilebrowserHandler {
    void OpenFilebrowser(int mode, String path);
    void CloseFileBrowser();
}
