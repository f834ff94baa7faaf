/*
 * Keeps key=value settings in a map backed by a text file that FileTool resolves under the app's
 * external files directory. loadConfig replaces the map with the file's entries. setValue writes
 * the whole map back and reloads it, so the value it returns is the one that survived that round
 * trip. getValue reads only the map, so loadConfig must run first for stored values to appear.
 */
package au.com.norraren.zonetouch3.utils;

import android.content.Context;

import java.util.HashMap;

public class ConfigTool {
    private static final String sConfigFile = "/config.dat";
    private FileTool fileTool;
    private final HashMap<String, String> values = new HashMap<>();

    public ConfigTool(Context context) {
        fileTool = new FileTool(context);
    }

    public void loadConfig() {
        values.clear();
        String line;
        fileTool.startReadFile(sConfigFile);
        line = fileTool.readNextLine();
        while (line != null) {
            // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". Lines without
            // '=' are skipped, and a later line with the same name overwrites an earlier one.
            int pos = line.indexOf("=");
            if(pos > -1) {
                String name = line.substring(0, pos);
                String value = line.substring(pos + 1);
                values.put(name, value);
            }
            line = fileTool.readNextLine();
        }
        fileTool.endReadFile();
    }

    private void saveConfig() {
        String content = "";
        // Entries come out in HashMap order, each ended by CRLF.
        for (String key : values.keySet()) {
            content += key + "=" + values.get(key) + "\r\n";
        }

        fileTool.writeToFile(sConfigFile, content);
    }

    public String setValue(String name, String value) {
        values.put(name, value);
        saveConfig();
        loadConfig();
        return values.get(name);
    }

    public String getValue(String name) {
        String value = values.get(name);
        return (value == null ? "" : value);
    }
}
