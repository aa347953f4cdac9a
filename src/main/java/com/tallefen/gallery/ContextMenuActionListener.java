/*
 * Callbacks, one for each context menu action; an implementer may leave the actions it does not
 * support empty.
 */
package com.tallefen.gallery;

public interface ContextMenuActionListener {

    void onSaveClicked();

    void onDownloadClicked();

    void onRemoveClicked();

    void onUnsyncClicked();

    void onSyncClicked();

    void onDeleteClicked();

    void onCloseClicked();

    void onImportClicked();

    void onAddClicked();
}
