/*
 * Reads and writes settings from two stores: the device's properties file, reread on every get and
 * rewritten whole on every set, and the server's prop table through Connect. Missing device keys
 * give null, missing or unreadable server keys give "", and getPropInt gives 0.
 */
package com.example.manasoftmobile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.Properties;

public class Prop {

    // The device's own settings: a properties file in the app's files dir
    static Properties loadIP() {
        Properties p = new Properties();
        // A missing or unreadable file yields empty Properties, so every key reads as null.
        try (FileInputStream in = new FileInputStream(MU.ipfilepath())) {
            p.load(in);
        } catch (Exception e) {
        }
        return p;
    }

    public static String getIPProp(String nome) {
        return loadIP().getProperty(nome);
    }

    public static void setIPProp(String nome, String valor) {
        Properties p = loadIP();
        // Properties rejects null values, so null is stored as "".
        p.setProperty(nome, valor == null ? "" : valor);
        // The whole set is loaded, changed and written back, so other keys survive.
        try (FileOutputStream out = new FileOutputStream(MU.ipfilepath())) {
            p.store(out, null);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    // The server's settings: the prop table, "" when absent
    public static String getPropGlobal(String nome) {
        try {
            ResultSet rs = Connect.executeQuery("select valor from prop where nome = ?", nome);
            String valor = rs.next() ? rs.getString("valor") : null;
            Connect.closeRS(rs);
            // No row, a NULL value and any failure, including having no connection, all give "".
            return valor == null ? "" : valor;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isPropGlobal(String nome) {
        return getPropGlobal(nome).equals("true");
    }

    public static String getProp(String nome) {
        return getPropGlobal(nome);
    }

    public static int getPropInt(String nome) {
        try {
            // Surrounding spaces are trimmed, so " 13 " gives 13, while "" or other text gives 0.
            return Integer.parseInt(getPropGlobal(nome).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
