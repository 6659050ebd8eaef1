package bo.gob.agetic.seguimiento.tools;

import android.support.v4.content.FileProvider;

/**
 * FileProvider for the item photo slots' authority: the support library's FileProvider serves one
 * authority per declaration.
 */
public class ItemFileProvider extends FileProvider {
}
