package org.renvivel.util.filesystem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;

/**
 * File system helpers.
 */
public class FileSystemOperations {

    /**
     * Adds the names of the entries of a directory to a collection.
     * 
     * @param directory the directory to list
     * @param filter the filter of the names, or null for all
     * @param filenames the collection to which the names are added
     * @return false if the directory could not be listed
     */
    public static boolean listFilenamesInDirectory(File directory, FilenameFilter filter,
            Collection<String> filenames) {
        // Only entry names are added, not full paths. They are appended to what the collection
        // already holds, in the order the system lists them.
        String[] names = directory.list(filter);
        if (names == null) {
            return false;
        }
        for (String name : names) {
            filenames.add(name);
        }
        return true;
    }
}
