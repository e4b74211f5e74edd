/*
 * Displays the properties of one file or folder whose path comes from the data URI of the starting
 * intent. onStart uses isDirectory to choose between the folder and file routines, and both fill a
 * shared layout through findViewById. Each routine hides the rows that do not apply to its kind of
 * entry. For files it also shows a MAC read from an encryption header when isFileEncrypted reports
 * the file as encrypted. For folders it first writes immediate values and blank counts, then
 * computes the total size and counts on a background thread and posts them back to the UI thread,
 * hiding the progress indicators afterwards whether or not the computation succeeded.
 */
package com.jt18565.kyss;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import util.cipher.GostEncrypterImpl;
import util.io.file.FileIOMaster;
import util.io.file.FolderInfo;

/**
 * An activity shows the properties of a file or a folder.
 */
@SuppressWarnings("deprecation")
public class FilePropertiesActivity extends AbstractKyssActivity
{
    @Override
    public void onCreate(final Bundle fsavedInstanceState)
    {
        // create the window
        super.onCreate(fsavedInstanceState);
        setContentView(R.layout.file_properties_activity);
        // The up button is enabled only on Jelly Bean or later; on older releases the action bar
        // call is skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true); // show the up button in the action bar
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Properties are filled only when the base class reports the activity as created;
        // otherwise the views keep their layout defaults.
        if (isCreated())
        {
            final Intent lprm = getIntent();
            // Precondition: the starting intent carries a data URI; only its path part, not the
            // scheme or query, becomes the File.
            final Uri luri = lprm.getData();
            final File lfile = new File(luri.getPath());
            // A path that does not exist is not a directory, so it takes the file branch and shows
            // whatever File reports for a missing entry.
            if (lfile.isDirectory())
            {
                setFolderProps(lfile);
            }
            else
            {
                setFileProps(lfile);
            }
        }
    }

    /**
     * Sets the properties for a file.
     *
     * @param lf a file to set the properties for
     */
    private void setFileProps(final File lf)
    {
        // Grouping separators follow the default locale, so 1234567 bytes shows as "1,234,567
        // bytes" in a US locale.
        final NumberFormat lnf = NumberFormat.getInstance();
        lnf.setGroupingUsed(true);
        // Date and time formats follow the device's user settings; the shown value is the date, a
        // space, then the time.
        final DateFormat ltf = android.text.format.DateFormat.getTimeFormat(this);
        final DateFormat ldf = android.text.format.DateFormat.getDateFormat(this);
        View v = findViewById(R.id.file_props_path);
        if (v != null)
        {
            ((TextView) v).setText(lf.getAbsolutePath());
        }
        v = findViewById(R.id.file_props_date_last_modified);
        if (v != null)
        {
            // File.lastModified returns 0 when the time cannot be read, which displays as the
            // epoch date.
            final Date ld = new Date(lf.lastModified());
            final String ls = ldf.format(ld) + " " + ltf.format(ld);
            ((TextView) v).setText(ls);
        }
        v = findViewById(R.id.file_props_size_value);
        if (v != null)
        {
            ((TextView) v).setText(lnf.format(lf.length()) + " bytes");
        }
        // Visibility of the MAC rows is set in both branches, so the result does not depend on the
        // layout's default visibility.
        if (isFileEncrypted(lf))
        {
            v = findViewById(R.id.file_props_mac);
            if (v != null)
            {
                v.setVisibility(View.VISIBLE);
            }
            v = findViewById(R.id.file_props_mac_value);
            if (v != null)
            {
                v.setVisibility(View.VISIBLE);
                // "n/a" stays when the header length is zero or negative, or when reading the
                // header throws.
                String lsv = "n/a";
                try
                {
                    // A header length of zero or less is treated as having no usable header, and
                    // the MAC is then not read.
                    final GostEncrypterImpl.EFHeader lh = GostEncrypterImpl.EFHeader.checkHeader(lf);
                    if (lh.getHeaderLength() > 0)
                    {
                        // toHexString treats the int as unsigned and drops leading zeros, so
                        // 0x0ABC shows as "ABC"; a fixed locale keeps the case mapping independent
                        // of the device locale.
                        lsv = Integer.toHexString(lh.getMac()).toUpperCase(Locale.US);
                    }
                }
                catch (final Exception le)
                {
                    // Any exception is only logged; the row still shows "n/a" and the rest of the
                    // properties are filled.
                    Log.w(KyssConstants.getLogTag(), "Error while retrieving the MAC", le);
                }
                ((TextView) v).setText(lsv);
            }
        }
        else
        {
            v = findViewById(R.id.file_props_mac);
            if (v != null)
            {
                v.setVisibility(View.GONE);
            }
            v = findViewById(R.id.file_props_mac_value);
            if (v != null)
            {
                v.setVisibility(View.GONE);
            }
        }
        v = findViewById(R.id.file_props_can_execute_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.canExecute());
        }
        v = findViewById(R.id.file_props_can_read_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.canRead());
        }
        v = findViewById(R.id.file_props_can_write_value);
        if (v != null)
        {
            Log.i(KyssConstants.getLogTag(), lf.getName() + ": " + lf.canWrite());
            ((ImageToggleButton) v).setChecked(lf.canWrite());
        }
        v = findViewById(R.id.file_props_is_hidden_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.isHidden());
        }
        // now remove folder specific things
        v = findViewById(R.id.file_props_size_progr);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfiles_progr);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfolders_progr);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_partition_free_space);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_partition_free_space_value);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_partition_size);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_partition_size_value);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfiles);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfiles_number);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfolders);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_subfolders_number);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Up closes this screen and returns to whichever activity started it, instead of navigating to
     * a declared parent activity.
     */
    @Override
    public boolean onNavigateUp()
    {
        finish();
        return false;
    }

    /**
     * Sets the properties for a folder.
     *
     * @param lf a folder to set the properties for
     */
    private void setFolderProps(final File lf)
    {
        final NumberFormat lnf = NumberFormat.getInstance();
        lnf.setGroupingUsed(true);
        final DateFormat ltf = android.text.format.DateFormat.getTimeFormat(this);
        final DateFormat ldf = android.text.format.DateFormat.getDateFormat(this);
        View v = findViewById(R.id.file_props_path);
        if (v != null)
        {
            ((TextView) v).setText(lf.getAbsolutePath());
        }
        v = findViewById(R.id.file_props_date_last_modified);
        if (v != null)
        {
            final Date ld = new Date(lf.lastModified());
            final String ls = ldf.format(ld) + " " + ltf.format(ld);
            ((TextView) v).setText(ls);
        }
        // File.length is not specified for directories, so this first value is provisional; the
        // background thread replaces it with the computed total.
        v = findViewById(R.id.file_props_size_value);
        if (v != null)
        {
            ((TextView) v).setText(lnf.format(lf.length()) + " bytes");
        }
        // Eight spaces act as a placeholder that keeps the row's width until the counts arrive
        // from the background thread.
        v = findViewById(R.id.file_props_subfiles_number);
        if (v != null)
        {
            ((TextView) v).setText("        ");
        }
        v = findViewById(R.id.file_props_subfolders_number);
        if (v != null)
        {
            ((TextView) v).setText("        ");
        }
        // Total and free space refer to the partition holding the folder; File returns 0 for both
        // when the path does not name an existing entry.
        v = findViewById(R.id.file_props_partition_size_value);
        if (v != null)
        {
            ((TextView) v).setText(lnf.format(lf.getTotalSpace()) + " bytes");
        }
        v = findViewById(R.id.file_props_partition_free_space_value);
        if (v != null)
        {
            ((TextView) v).setText(lnf.format(lf.getFreeSpace()) + " bytes");
        }
        v = findViewById(R.id.file_props_can_execute_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.canExecute());
        }
        v = findViewById(R.id.file_props_can_read_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.canRead());
        }
        v = findViewById(R.id.file_props_can_write_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.canWrite());
        }
        v = findViewById(R.id.file_props_is_hidden_value);
        if (v != null)
        {
            ((ImageToggleButton) v).setChecked(lf.isHidden());
        }
        // Folders never carry an encryption header, so both MAC rows are always hidden here.
        v = findViewById(R.id.file_props_mac);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.file_props_mac_value);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        // The size walk can take long, so it runs on a new plain thread; every view update is
        // routed through runOnUiThread because views may only be touched from the UI thread.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The returned size and the file and folder counts feed the three rows that
                    // were given provisional values above.
                    final FolderInfo lfi = FileIOMaster.getSize(lf);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Overwrites the provisional size from File.length and the blank
                            // placeholders with the computed values.
                            View v = findViewById(R.id.file_props_size_value);
                            if (v != null)
                            {
                                ((TextView) v).setText(lnf.format(lfi.size) + " bytes");
                            }
                            v = findViewById(R.id.file_props_subfiles_number);
                            if (v != null)
                            {
                                ((TextView) v).setText(lnf.format(lfi.numberOfFiles));
                            }
                            v = findViewById(R.id.file_props_subfolders_number);
                            if (v != null)
                            {
                                ((TextView) v).setText(lnf.format(lfi.numberOfUniqueFolders));
                            }
                        }
                    });
                }
                catch (final IOException le)
                {
                    // On IOException the counts keep their blank placeholders and the size keeps
                    // its provisional value; the message is shown in a long toast.
                    Log.w(KyssConstants.getLogTag(), "Error while getting folder size", le);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(FilePropertiesActivity.this, "Error while getting folder siz: " + le.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                finally
                {
                    // The finally block runs on success, on IOException and on any other
                    // throwable, so the progress indicators are always hidden; being posted after
                    // the result runnable, it also runs after it on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            View v = findViewById(R.id.file_props_size_progr);
                            if (v != null)
                            {
                                v.setVisibility(View.GONE);
                            }
                            v = findViewById(R.id.file_props_subfiles_progr);
                            if (v != null)
                            {
                                v.setVisibility(View.GONE);
                            }
                            v = findViewById(R.id.file_props_subfolders_progr);
                            if (v != null)
                            {
                                v.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }.start();
    }
}
