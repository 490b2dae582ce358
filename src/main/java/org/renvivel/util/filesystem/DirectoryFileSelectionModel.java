/*
 * Builds a list of path names from the given entries. Each directory adds its direct non-directory
 * children in sorted name order, with paths joined onto the directory as given. Every other entry,
 * whether a file, a link or a path that does not exist, is passed through unchanged. Directories
 * nested inside a listed directory are skipped, not searched.
 */
package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Selects the files of a root directory, or the files, links and the files of the directories
 * given in a list. Subdirectories are not searched.
 */
public class DirectoryFileSelectionModel implements FileSelectionModel {

    static Logger logger = Logger.getLogger(DirectoryFileSelectionModel.class);

    private final String[] filesAndDirectories;

    public DirectoryFileSelectionModel(String rootDir) {
        this(new String[] { rootDir });
    }

    public DirectoryFileSelectionModel(String[] filesAndDirectories) {
        this.filesAndDirectories = filesAndDirectories;
    }

    public Vector getFileList() {
        Vector<String> result = new Vector<String>();
        for (String name : filesAndDirectories) {
            File file = new File(name);
            if (file.isDirectory()) {
                // list returns null when the directory cannot be read; that entry is logged and
                // skipped so the rest of the list is still built.
                String[] names = file.list();
                if (names == null) {
                    logger.warn("Could not list directory " + name);
                    continue;
                }
                Arrays.sort(names);
                for (String child : names) {
                    File childFile = new File(file, child);
                    if (!childFile.isDirectory()) {
                        result.add(childFile.getPath());
                    }
                }
            } else {
                result.add(name);
            }
        }
        return result;
    }
}
