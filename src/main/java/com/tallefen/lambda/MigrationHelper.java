package com.tallefen.lambda;

/**
 * Migration step of the local video database, made before Realm is set up. The database is at
 * its first schema (version 0) and no older store of video rows exists (GalleryService fills the
 * database from the server), so there is nothing to move yet.
 */
public class MigrationHelper {
}
