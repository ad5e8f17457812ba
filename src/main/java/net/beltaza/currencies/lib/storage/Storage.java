package net.beltaza.currencies.lib.storage;

import java.util.Map;

/**
 * Rows of text columns under a namespace and a row id. Callers may write from their own save
 * thread and from the main thread.
 */
public interface Storage {

    /** Row id to columns, as last written; empty when the namespace has none. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row's columns. */
    void write(String namespace, String id, Map<String, String> columns);

    /** Makes every written row last across a restart. */
    void flush();

    void close();
}
