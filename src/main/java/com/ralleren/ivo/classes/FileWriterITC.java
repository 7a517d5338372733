/*
 * Writes log messages to text files on a background thread. Callers queue messages with
 * WriteinLogFile, which stores "type^time\tmessage" strings in a static list and wakes the thread.
 * run drains that list while holding its lock, sends each entry to writeLogFile, then waits for
 * more. Each type goes to its own <type>_Logs.txt under the cache directory's IVOLogs folder, and
 * a file past 2,000,000 bytes is cut back to its tail. The static getAllFiles lists those files;
 * it returns null until a first write has set the directory.
 */
package com.ralleren.ivo.classes;

import android.util.Log;

import com.ralleren.ivo.MyApplication;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Objects;

public class FileWriterITC extends Thread
{
    /**
     * Static and reassigned on every write. It stays null until the first write, so the static
     * helpers do nothing before that.
     */
    private static File FileDocDirectoryPath;
    /**
     * Shared by producer threads and the writer thread. It serves as the queue, the lock and the
     * wait/notify monitor.
     */
    private static final ArrayList<String> msgs_to_log = new ArrayList<>();


    @Override
    public void run()
    {

        // An interrupt during wait re-sets the interrupt flag in the catch, so this loop then
        // exits.
        while (!Thread.interrupted())
        {
            synchronized (msgs_to_log)
            {
                // The whole batch is written under the lock, so callers of WriteinLogFile block
                // until the pending file writes finish.
                if (!msgs_to_log.isEmpty())
                {
                    try
                    {
                        for (String msg : msgs_to_log)
                        {
                            // The limit of 2 splits only at the first '^', so carets inside the
                            // message survive. Example: "App^12:00:00.000\tx^y" gives "App" and
                            // "12:00:00.000\tx^y".
                            String[] s = msg.split("\\^", 2);
                            writeLogFile(s[0], s[1]);
                        }
                        // Clearing happens only after the full batch. If the loop throws, the
                        // entries stay queued and are written again on the next pass.
                        msgs_to_log.clear();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {

                    try
                    {
                        msgs_to_log.notifyAll();
                        // wait releases the lock until WriteinLogFile adds an entry and calls
                        // notifyAll.
                        msgs_to_log.wait();
                    }
                    catch (final InterruptedException e)
                    {
                       Log.w("FileWriter", "wait on msgs_to_log interrupted");
                       Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    public void WriteinLogFile(String msgType, String pMessage)
    {
        try
        {
            synchronized (msgs_to_log)
            {
                // The type comes before the first '^', so a type containing '^' would shift the
                // split in run.
                msgs_to_log.add(msgType + "^" + MyApplication.getInstance().getUtils().getHHMMSSms() + "\t" + pMessage);
                msgs_to_log.notifyAll();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void writeLogFile(String msgType, String pMessage)
    {
        // The directory is resolved on every write, which also recreates it if it has been
        // removed.
        SetDirectoryPath();

        String fileName = msgType + "_Logs.txt";
        File LogFile = new File(FileDocDirectoryPath, fileName);
        FileWriter writer;
        try
        {
            if (LogFile.exists())
            {
                // The threshold is in bytes. Below 2,000,000 the file is simply appended to.
                if (LogFile.length() < 2000000)
                {
                    //Writing new logs at the end
                    writer = new FileWriter(LogFile, true);
                }
                else
                {
                    // File too large: rewrite it, keeping only the newest part of the old content
                    int size = (int)LogFile.length();
                    char[] buffer = new char[size];
                    FileReader reader = new FileReader(LogFile);
                    // The buffer is sized by the byte length, and read returns the number of chars
                    // actually read, which size then holds.
                    size = reader.read(buffer, 0, size);
                    reader.close();
                    // Opening in overwrite mode empties the file. The kept tail is then written,
                    // with the new message after it.
                    writer = new FileWriter(LogFile,false);
                    //Keeping the last 700000 chars
                    writer.write(buffer,size - 700000,700000);
                }
            }
            else
                writer = new FileWriter(LogFile,false);

            // Every entry is preceded by two newlines, so entries in the file are separated by a
            // blank line.
            writer.write("\n\n" + pMessage);
            writer.flush();
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void SetDirectoryPath()
    {
        try
        {
            // Log files live in the app's private cache directory under IVOLogs. mkdir creates
            // only that one level.
            FileDocDirectoryPath = new File(MyApplication.getContext().getCacheDir()+"/IVOLogs/");
            if (!FileDocDirectoryPath.exists() || !FileDocDirectoryPath.isDirectory())
            {
                FileDocDirectoryPath.mkdir();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Files whose names contain spaces are removed first, so the returned array leaves them out.
     * Null is returned when the directory is unset, unreadable or empty.
     */
    public static File[] getAllFiles()
    {
        removeFilesWithSpacesInName();
        if (FileDocDirectoryPath != null && FileDocDirectoryPath.list() != null && Objects.requireNonNull(FileDocDirectoryPath.list()).length > 0)
        {
            return FileDocDirectoryPath.listFiles();
        }
        return null;
    }

    static void removeFilesWithSpacesInName()
    {
        try
        {
            if (FileDocDirectoryPath != null && FileDocDirectoryPath.list() != null && Objects.requireNonNull(FileDocDirectoryPath.list()).length > 0)
            {
                // The filter matches any name that contains a space character.
                FilenameFilter fileNameFilter = (f, name) -> name.contains(" ");

                File[] filesListToBeRemoved = Objects.requireNonNull(FileDocDirectoryPath.listFiles(fileNameFilter));
                for (File fileToBeRemoved : filesListToBeRemoved)
                {
                    fileToBeRemoved.delete();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
