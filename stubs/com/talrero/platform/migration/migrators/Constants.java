// Stand-in for the maker's platform-migration library: constants shared by its migrators.
package com.talrero.platform.migration.migrators;

import java.io.File;

public interface Constants {

    String FILE_SEPARATOR = File.separator;
}
