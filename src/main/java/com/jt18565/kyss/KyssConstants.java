package com.jt18565.kyss;

import com.jt18565.aAdv.prop.ListNamedProperty;
import com.jt18565.aAdv.prop.NamedProperty;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.fs.search.SearchConditionsModified;
import com.jt18565.kyss.widget.WidgetProperty_Retain;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

import util.InvalidArgumentException;

/**
 * Application constants class.
 */
public class KyssConstants extends AAdvConstants {

    /** Name of the package */
    public static final String PACKAGE_NAME = "com.jt18565.kyss";

    /** Help name */
    public static final String HELP_PATH = "Help";

    /**
     * Name of help html file.
     */
    public static final String HELP_FILE_NAME = "html/UserGuide.html";

    /**
     * Returns tag used for logging.
     * 
     * @return tag used for logging
     */
    public String logTag() {
        return LOG_TAG;
    }

    /**
     * Code to distinguish loading file with file browser output - directory.
     */
    public static final int RESULT_CODE_GET_FOLDER = 2;

    /**
     * Code to distinguish loading file with file browser output - directory or
     * file.
     */
    public static final int RESULT_CODE_GET_FILE_OR_FOLDER = 3;

    /**
     * Extra to adjust both choosing files and folders when browsing file system.
     */
    public static final String EXTRA_CHOOSE_FILES_OR_FOLDERS = PACKAGE_NAME
            + ".ChoseFilesOrFolders";

    /**
     * Extra to adjust choosing only folders when browsing file system.
     */
    public static final String EXTRA_CHOOSE_ONLY_FOLDERS = PACKAGE_NAME
            + ".ChoseOnlyFolders";

    /**
     * Extra telling whether to hide new button.
     */
    public static final String EXTRA_HIDE_NEW = PACKAGE_NAME + ".HideNewButton";

    /** Extra telling whether to hide Find menu entry */
    public static final String EXTRA_HIDE_FIND_MENU_ITEM = PACKAGE_NAME
            + ".HideFindMenuItem";

    /**
     * Extra telling which document to load initially.
     */
    public static final String EXTRA_DOCUMENT_ID = PACKAGE_NAME
            + ".DocumentId";

    /**
     * Extra telling whether to check if there is a retained password.
     */
    public static final String EXTRA_PRIVATE_PASSWORD = PACKAGE_NAME
            + ".PrivatePassword";

    /** Extra telling whether to retain password */
    public static final String EXTRA_RETAIN_PASSWORD = PACKAGE_NAME
            + ".RetainPassword";

    /**
     * Extra telling key code page.
     */
    public static final String EXTRA_KEY_CODE_PAGE = PACKAGE_NAME
            + ".KeyCodePage";

    /**
     * Extra telling file code page.
     */
    public static final String EXTRA_FILE_CODE_PAGE = PACKAGE_NAME
            + ".FileCodePage";

    /** Extra telling whether to support going back. */
    public static final String EXTRA_PROVIDE_GOING_BACK = PACKAGE_NAME
            + ".ProvideGoingBack";

    /**
     * Extra telling to allow only one file (could be folder) selection.
     */
    public static final String EXTRA_SINGLE_FILE_SELECTION = PACKAGE_NAME
            + ".SingleFileSelection";

    /** @see com.jt18565.aAdv.util.AAdvConstants#getInstance() */
    public static AAdvConstants getInstance() {
        // This returns the same shared instance as getKyssInstance, typed as the base class for
        // callers of AAdvConstants.
        return getKyssInstance();
    }

    /**
     * Returns instance of this object.
     * 
     * @return instance of this object
     */
    public static KyssConstants getKyssInstance() {
        AAdvConstants instance = AAdvConstants.getInstance();
        // A missing shared instance, or one that is only the base class, is replaced by a
        // KyssConstants. Every later caller then gets this subclass and its overrides, such as the
        // log tag and the private store name.
        if (instance == null || !(instance instanceof KyssConstants)) {
            instance = new KyssConstants();
            AAdvConstants.setInstance(instance);
        }
        // The cast cannot fail, because the check above guarantees the shared instance is a
        // KyssConstants.
        return (KyssConstants) instance;
    }

    /**
     * Returns log tag.
     * 
     * @return log tag object
     */
    public static String getLogTag() {
        return KyssConstants.getKyssInstance().logTag();
    }

    /** Name of private property storage */
    public static final String PRIVATE_PROPERTY_STORE = "KYSS.properties";

    /** @see com.jt18565.aAdv.util.AAdvConstants#privateStorage() */
    public String privateStorage() {
        // The base class uses this name to open the private property store, so changing it makes
        // previously stored settings unreachable.
        return PRIVATE_PROPERTY_STORE;
    }

    /** @see com.jt18565.aAdv.util.AAdvConstants#eULAStateProperty() */
    @Override
    public NamedProperty<Boolean> eULAStateProperty() {
        return EULA_WAS_ACCEPTED;
    }

    /** Key to memorize document start dir. */
    public static final NamedProperty<String> START_DIR = new NamedProperty<String>(
            "start_dir", String.class, null);

    /** Key to memorize key phrase code page. */
    public static final NamedProperty<String> KEY_PHRASE_CODE_PAGE = new NamedProperty<String>(
            "key_phrase_code_page", String.class, null);

    /** Application shared key phrase retention time. */
    public static final NamedProperty<Short> SHARED_KEY_PHRASE_RETENTION = 
    		new WidgetProperty_Retain(0, (short) 15);

    /**
     * Setting for stacking file browser in when opening new activity.
     */
    public static final NamedProperty<Boolean> STACk_FILEBROWSER_IN = new NamedProperty<Boolean>(
            "stack_file_browser_in", Boolean.class, Boolean.FALSE);

    /**
     * Setting deciding whether back key behaves as exit (close application)
     * key.
     */
    public static final NamedProperty<Boolean> SETTING_RETURN_CLOSES_APP = new NamedProperty<Boolean>(
            "setting_return_closes_app", Boolean.class, Boolean.TRUE);

    /** Setting deciding whether to show hidden files. */
    public static final NamedProperty<Boolean> SETTING_SHOW_HIDDEN_FILES = new NamedProperty<Boolean>(
            "setting_show_hidden_files", Boolean.class, Boolean.FALSE);

    /** Setting deciding whether only one file may be selected. */
    public static final NamedProperty<Boolean> SETTING_SINGLE_FILE_SELECTION = new NamedProperty<Boolean>(
            "setting_single_file_selection", Boolean.class, Boolean.TRUE);

    /**
     * Setting deciding whether to open file once it is touched.
     */
    public static final NamedProperty<Boolean> SETTING_OPEN_ON_TOUCH = new NamedProperty<Boolean>(
            "setting_open_on_touch", Boolean.class, Boolean.TRUE);

    /** Setting identifying fields for sorting file system view content. */
    public static final ListNamedProperty<Integer, UniqueIntList> SETTING_SORT_BY = new ListNamedProperty<Integer, UniqueIntList>(
            "setting_sort_by", UniqueIntList.class, Integer.class);

    /** Setting for file system view content case sensitive sorting. */
    public static final NamedProperty<Boolean> SETTING_SORT_CASE_SENSITIVE = new NamedProperty<Boolean>(
            "setting_sort_case_sensitive", Boolean.class, Boolean.FALSE);

    /** Setting for file system view content ascending sorting. */
    public static final NamedProperty<Boolean> SETTING_SORT_ASCENDING = new NamedProperty<Boolean>(
            "setting_sort_asc", Boolean.class, Boolean.TRUE);

    /**
     * Setting for folders placing compared to files in file system view
     * content.
     */
    public static final NamedProperty<Integer> SETTING_FOLDERS_PLACE = new NamedProperty<Integer>(
            "setting_folders_place", Integer.class, FoldersPlace.TOP);

    /** Setting for zip entries compression. */
    public static final NamedProperty<Integer> SETTING_ZIP_COMPRESSION = new NamedProperty<Integer>(
            "setting_zip_compression", Integer.class, Compression.NORMAL);

    /** Minimum key length. */
    public static final NamedProperty<Integer> SETTING_MIN_KEY_LEN = new NamedProperty<Integer>(
            "setting_min_key_len", Integer.class, 24);

    /**
     * Help resource check sum.
     */
    public static final NamedProperty<Long> HELP_RESOURCE_CHECK_SUM = new NamedProperty<Long>(
            "help_resource_check_sum", Long.class, null);

    /**
     * Property holding EULA state.
     * 
     * @see com.jt18565.aAdv.util.AAdvConstants#eULAStateProperty()
     */
    public static final NamedProperty<Boolean> EULA_WAS_ACCEPTED = new NamedProperty<Boolean>(
            "EULA_v5_state", Boolean.class, Boolean.FALSE);

    /** Key for storing search conditions. */
    public static final NamedProperty<SearchConditionsModified> SEARCH_CONDITIONS = new NamedProperty<SearchConditionsModified>(
            "search_conditions", SearchConditionsModified.class, null);

    /** Folders placing types. */
    public static class FoldersPlace {

        /** Folder placed on top. */
        public static final Integer TOP = Integer.valueOf(0);

        /** Folder placed on bottom. */
        public static final Integer BOTTOM = Integer.valueOf(1);

        /** Undefined placing. */
        public static final Integer UNDEFINED = Integer.valueOf(2);
    }

    /** Sort by types. */
    public static class SortBy {

        /** Sort by name. */
        public static final Integer NAME = Integer.valueOf(0);

        /** Sort by modification. */
        public static final Integer MODIFICATION = Integer.valueOf(1);

        /** Sort by size. */
        public static final Integer SIZE = Integer.valueOf(2);
    }

    /** Compression levels */
    public static class Compression {

        /** Best compression level. */
        public static final Integer BEST = Integer.valueOf(0);

        /** Normal compression level. */
        public static final Integer NORMAL = Integer.valueOf(1);

        /** Least compression. */
        public static final Integer LEAST = Integer.valueOf(2);

        /**
         * Returns level corresponding to passed constant.
         * 
         * @param compressionLevel
         *            compression level constant
         * @return deflater compression level
         */
        public static int toDeflaterLevel(int compressionLevel) {
            int result = Deflater.DEFAULT_COMPRESSION;
            // The comparison unboxes BEST and LEAST, so it compares values, not Integer identity.
            // NORMAL and any unknown value fall through to DEFAULT_COMPRESSION.
            if (compressionLevel == BEST) {
                result = Deflater.BEST_COMPRESSION;
            } else if (compressionLevel == LEAST) {
                result = Deflater.BEST_SPEED;
            } // else normal compression level
            return result;
        }
    }

    /**
     * Evaluates whether encryption can be done on passed files, that is all
     * files are generic files.
     * 
     * @param files
     *            files to evaluate
     * @return true for the case of files could be encrypted, false otherwise
     */
    public static boolean canEncrypt(List<File> files) {
        // A null or empty list yields false, so an empty selection never enables encryption.
        boolean result = files != null && !files.isEmpty();
        if (result) {
            for (File file : files) {
                // Once result is false it stays false. A single directory or missing path in the
                // list, for which isFile is false, disables encryption for the whole list.
                if (result && file.isFile()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Evaluates whether unzip could be done on passed files, that is all files
     * are zip files.
     * 
     * @param files
     *            files to evaluate
     * @return true for the case of files could be unzipped, false otherwise
     */
    public static boolean canUnzip(List<File> files) {
        // A null or empty list yields false, just as in canEncrypt.
        boolean result = files != null && !files.isEmpty();
        if (result) {
            for (File file : files) {
                // Only the name is checked, case-insensitively in the root locale; for example
                // "DATA.ZIP" matches. The file content is never inspected, and one non-matching
                // name makes the whole result false.
                if (result
                        && file.getName().toLowerCase(
                                Locale.ROOT).endsWith(".zip")) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns whether key phrase is set.
     * 
     * @param widgetId
     *            widget id the key phrase belongs to
     * @return true for the case key phrase is set, false otherwise
     */
    public static boolean isKeyPhraseSet(int widgetId) {
        boolean result;
        try {
            // An absent phrase reads as the empty default, so "not stored" and "stored empty" both
            // count as not set.
            String key = PropertiesProvider.getValue(
                    KeyPhraseProperty.getInstance(widgetId), "");
            result = key.length() > 0;
        } catch (InvalidArgumentException iae) {
            // A failed lookup is treated as "not set" rather than passed on to the caller.
            Log.w(KyssConstants.getLogTag(), "Error while getting key phrase",
                    iae);
            result = false;
        }
        return result;
    }

    /** Tag used for logging. */
    private static final String LOG_TAG = "KYSS_event";

    /**
     * Code to distinguish loading file with file browser output - file.
     */
    public static final int RESULT_CODE_GET_FILE = 1;
}
