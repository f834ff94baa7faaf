/*
 * Reads and writes text files whose paths are the given name appended to the app's external files
 * directory, or to an empty root when that directory is unavailable, so names should begin with
 * "/". The whole-file helpers open and close the file within one call. Line-by-line reading keeps
 * one reader in fields and needs startReadFile, repeated readNextLine, then endReadFile. I/O
 * failures are swallowed: reads then give null or empty text, and writes print the stack trace.
 */
package au.com.norraren.zonetouch3.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileTool {
    private BufferedReader readBuf;
    private File readFile;
    private String appRootPath = null;

    public FileTool(Context context) {
        // getExternalFilesDir returns null when shared storage is not available.
        File dir = context.getExternalFilesDir(null);
        if(dir != null)
            appRootPath = dir.getPath();
        else
            appRootPath = "";
    }

    public File createFile(String local) throws IOException {
        // The name is concatenated with no separator added; createNewFile's result is ignored, so
        // an existing file is returned as is.
        File file = new File(appRootPath + local);
        file.createNewFile();
        return file;
    }

    public File createDir(String name) {
        File dir = new File(appRootPath + name);
        dir.mkdir();
        return dir;
    }

    public boolean isFileExist(String name) {
        File file = new File(appRootPath + name);
        return file.exists();
    }

    public void writeToFile(String name, String content) {
        try {
            // FileWriter truncates an existing file, and null content leaves an empty file.
            FileWriter writer = new FileWriter(appRootPath + name);
            writer.write(content != null ? content : "");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readFromFile(String name) {
        String content = "";
        BufferedReader reader = null;
        try {
            File f = new File(appRootPath + name);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            // Lines are rejoined with CRLF and the final line break is dropped. A file that cannot
            // be opened leaves content at "", and a failure partway returns the lines read so far.
            content = reader.readLine();
            if(content == null) return "";
            for(;;) {
                String msg = reader.readLine();
                if(msg == null) break;
                content += "\r\n" + msg;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ignored) { }
        }

        return  content;
    }

    public void startReadFile(String name) {
        try {
            readFile = new File(appRootPath + name);
            readBuf = new BufferedReader(new InputStreamReader(new FileInputStream(readFile)));
        } catch (Exception ignored) { }
    }

    public String readNextLine() {
        String s = null;
        try {
           // If startReadFile failed, readBuf is null; the NullPointerException is caught and null
           // is returned, which ends a loop like ConfigTool's.
           s = readBuf.readLine();
        } catch (Exception ignored) { }
        return s;
    }

    public void endReadFile() {
        try {
            if (readBuf != null) readBuf.close();
        } catch (Exception ignored) { }
        readFile = null;
        readBuf = null;
    }
}
