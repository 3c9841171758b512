/*
 * Adds nothing to androidx FileProvider and only supplies a separate provider class.
 */
package com.velnezo.android.manager;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
