/*
 * Subclass of the AndroidX FileProvider that adds no behavior of its own.
 */
package com.melretia.fddfusync.gbrone.fileprovider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
    //Do nothing
}
