/*
 * Adds nothing to FileProvider; all behavior comes from the androidx superclass.
 */
package com.pe.jkperu.qrondas;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
