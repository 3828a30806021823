package io.zennenex.guardian.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;

/**
 * Writes keytab entries to a keytab file.
 */
public class KeytabUtil {

    private List<KeytabEntry> keytabEntries = new ArrayList<>();

    public void setKeytabEntries(List<KeytabEntry> keytabEntries) {
        this.keytabEntries = keytabEntries;
    }

    /**
     * Writes the entries to the file, replacing what it held.
     */
    public void write(File file) throws IOException {
        Keytab keytab = Keytab.getInstance();
        keytab.setEntries(keytabEntries);
        keytab.write(file);
    }
}
