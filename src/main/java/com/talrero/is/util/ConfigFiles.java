package com.talrero.is.util;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public class ConfigFiles
{
    private File configDir;
    private Coder coder;
    private String ext;

    public ConfigFiles(File configDir, Coder coder, String ext)
    {
        // Outside a running server the given directory is ignored and the working directory is
        // used.
        if (Server.getResources() == null)
        {
            // Not running within a server, assume testing...
            this.configDir = new File(System.getProperty("user.dir", "."));
        }
        else
        {
            this.configDir = configDir;
        }

        // Ensure the directory exists before anything is written.
        if (!this.configDir.exists())
        {
            this.configDir.mkdirs();
        }

        this.coder = coder;
        // The extension always starts with a dot: "json" and ".json" both become ".json".
        if (ext.startsWith("."))
        {
            this.ext = ext;
        }
        else
        {
            this.ext = ("."+ext);
        }
    }

    private Coder getCoder()
    {
        // Pretty printing is switched on for the shared coder each time it is fetched, so any
        // other user of that coder instance gets it too.
        if (coder instanceof JSONCoder)
        {
            // Pretty printing is only available on the concrete JSONCoder.
            ((JSONCoder)coder).setPrettyPrint(true);
        }
        return coder;
    }

    private String getExtension()
    {
        return ext;
    }

    private String makeFilename(String filename)
    {
        // Stops the extension from being added twice: "a" and "a.json" both map to "a.json".
        if (filename.endsWith(getExtension()))
        {
            return filename;    // Already appended, just use it.
        }
        else
        {
            return ((filename)+getExtension());
        }
    }

    /**
     * Write the configuration to the server config file.
     * @param filename The base filename, without extension.
     * @param data The data to write.
     * @throws IOException On any error.
     */
    public void write(String filename, IData data)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        // Makes sure the file exists before the coder writes to it. If it already exists, nothing
        // changes here.
        f.createNewFile();

        Coder coder = getCoder();
        coder.writeToFile(f, Values.use(data));
    }

    /**
     * Read the configuration from the server configuration file.
     * @param filename The base filename, without extension.
     * @return An IData, never null.
     * @throws IOException On any error.
     */
    public IData read(String filename)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        return read(f);
    }

    /**
     * Read a config file and return its IData.
     * @param file The file to read.
     * @return A valid IData, never null.
     * @throws IOException On any error.
     */
    public IData read(File file)
            throws IOException
    {
        IData data = null;

        if (file.exists())
        {
            Coder coder = getCoder();
            try
            {
                Values vals = coder.readFromFile(file);
                // An empty or unreadable result becomes an empty IData, so callers never get null.
                data = (vals == null) ? IDataFactory.create() : vals.getIData();
            }
            catch (Throwable t)
            {
                // Any failure while decoding, including errors, is wrapped so callers only deal
                // with IOException.
                throw new IOException(t);
            }
        }
        else
        {
            // A missing file reads as empty config, not as an error.
            data = IDataFactory.create();
        }

        return data;
    }

    /**
     * Delete a configuration file.
     * @param filename The base filename, without extension.
     * @throws IOException On any error.
     */
    public void deleteFile(String filename)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        if (f.exists())
        {
            f.delete();
        }
    }

    /**
     * Check if a config file exists.
     * @param filename The base filename, without extension.
     * @return True if the file exists, false otherwise.
     * @throws IOException On error.
     */
    public boolean configExists(String filename)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        return f.exists();
    }

    /**
     * Create a backup copy of a configuration file.
     * @param filename The filename to backup, minus the extension.
     * @throws IOException On any error.
     */
    public void createBackup(String filename)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        Files.backup(f);
    }

    /**
     * Rename a configuration file to its backup name.
     * @param filename The base filename, without backup extension.
     * @throws IOException On any error.
     */
    public void renameBackup(String filename)
            throws IOException
    {
        File f = new File(this.configDir, makeFilename(filename));
        // Any existing backup is deleted first, so the rename takes over the backup name. The
        // result of renameTo is not checked.
        File backup = removeBackup(filename);
        f.renameTo(backup);
    }

    /**
     * Remove an old backup copy of a configuration file.
     * @param filename The base file name, not including any extensions.
     * @return The File representing the backup file.
     */
    public File removeBackup(String filename)
    {
        // The backup name is the full config name plus ".bak", for example "a.json.bak".
        File f = new File(this.configDir, makeFilename(filename)+".bak");
        if (f.exists())
        {
            f.delete();
        }
        return f;
    }

    /**
     * Files that fail to read are logged and skipped, so one bad file does not stop the others.
     * The order follows listFiles and is not sorted.
     */
    public void readAll(final List<IData> list)
    {
        // The filter reads each matching file into the list as a side effect.
        readAll(list, new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        if (pathname.getName().endsWith(getExtension()))
                        {
                            try
                            {
                                list.add(read(pathname));
                                return true;
                            }
                            catch (IOException ex)
                            {
                                Server.logError(ex);
                                return false;
                            }
                        }

                        return false;
                    }
                });
    }

    public void readAll(final List<IData> list, final FileFilter filter)
    {
        // The array that is returned is thrown away; all the work happens inside the filter.
        this.configDir.listFiles(filter);
    }
}
