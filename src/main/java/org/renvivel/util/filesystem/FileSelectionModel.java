package org.renvivel.util.filesystem;

import java.util.Vector;

/**
 * Defines which files are of interest.
 */
public interface FileSelectionModel {

    /**
     * @return the path names (String) of the selected files
     */
    public Vector getFileList();
}
